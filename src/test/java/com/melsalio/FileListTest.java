/*
 * Robolectric tests of the file list screen ActivityFileList: first start, the tabs (drawings,
 * documents, collects, history), storage scans, opening by file type, the long-press menu,
 * sharing, the slide menu, finished downloads and its static helper rules. Its state lives in the
 * SharedPreferences "files", "collect", "FDocList" and "sp_pc" and in
 * MiniCAD/font/browshistory.txt, which the tests seed and check directly. The list's position 0 is
 * a header, so row(i) reads adapter index i+1, rows() stops one short of the count, and
 * tap()/menu() add one to a title's index. Each test must call start() before using a, list or
 * ctl.
 */
package com.melsalio;

import static com.melsalio.TestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.*;
import android.widget.*;

import com.melsalio.activitys.*;
import com.melsalio.data.FileDownload;

import java.io.File;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The file list (ActivityFileList) and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class FileListTest {
	private ActivityController<ActivityFileList> ctl;
	private ActivityFileList a;
	private ListView list;
	private File simple, help;

	@Before
	public void setUp() {
		simple = TestSupport.sd("MiniCAD/dwg/simple.dwg");
		help = TestSupport.sd("MiniCAD/dwg/MiniCADHelp.docx");
		// A static field, set before each test so every test starts on the same tab whatever an
		// earlier one left.
		ActivityFileList.selectedITtem = "allimg";
	}

	private void start() {
		ctl = Robolectric.buildActivity(ActivityFileList.class).setup();
		a = ctl.get();
		list = (ListView) a.findViewById(R.id.ID_LIST_FILE);
	}

	/** A file of n bytes under external storage, modified at second t. */
	private static File file(String path, int n, long t) throws Exception {
		// The file holds n 'x' characters; setLastModified takes milliseconds, hence t * 1000.
		File f = TestSupport.write(TestSupport.sd(path), new String(new char[n]).replace('\0', 'x'));
		f.setLastModified(t * 1000);
		return f;
	}

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	/** Kept in "files" by an earlier run. */
	private static void store(File... fs) {
		for (File f : fs) {
			// "files" maps a full path to its file name.
			prefs("files").edit().putString(f.getPath(), f.getName()).commit();
		}
	}

	private View row(int i) {
		return list.getAdapter().getView(i + 1, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int icon(View row) {
		// The icon is compared by the resource id its background drawable was created from.
		return shadowOf(row.findViewById(R.id.file_icon).getBackground()).getCreatedFromResId();
	}

	/** The rows' titles, top down. */
	private List<String> rows() {
		// Pending work runs first, so the titles reflect the latest scan or tab change.
		idle();
		List<String> r = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			r.add(text(row(i), R.id.ID_IMG_TITLE));
		}
		return r;
	}

	private void tap(String name) {
		// A title not in the list gives indexOf -1, so p becomes 0 and the click lands on the
		// header.
		int p = rows().indexOf(name) + 1;
		list.performItemClick(list.getChildAt(p), p, p);
		idle();
	}

	/** Long press on the row, then the context menu's entry. */
	private void menu(String name, String entry) {
		// The row must already be laid out, as getChildAt only returns children on screen.
		list.getChildAt(rows().indexOf(name) + 1).performLongClick();
		idle();
		ListView m = dialog().getListView();
		for (int i = 0; i < m.getCount(); i++) {
			// Entries are matched by their shown text, so the tests use the menu's Chinese labels.
			if (m.getItemAtPosition(i).toString().equals(entry)) {
				m.performItemClick(null, i, i);
			}
		}
		idle();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void ok() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** An entry of the slide strip (all drawings, all documents, collects). */
	private void strip(int i) {
		((ViewGroup) ((ViewGroup) a.findViewById(R.id.slideMenu1)).getChildAt(0)).getChildAt(i).performClick();
		idle();
	}

	private String tab() {
		return text(a.getWindow().getDecorView(), R.id.allImg);
	}

	private void click(int id) {
		a.findViewById(id).performClick();
	}

	private void assertRows(String... names) {
		assertEquals(Arrays.asList(names), rows());
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private Intent next() {
		return shadowOf(a).getNextStartedActivity();
	}

	/** The screen a click starts, with its extras. */
	private String open(int id) {
		click(id);
		Intent i = next();
		// substring(11) strips ".activitys." from the short class name, e.g. "ActivitySetting";
		// extras print as "null" when there are none.
		return i.getComponent().getShortClassName().substring(11) + " " + i.getExtras();
	}

	private void waitScan() throws Exception {
		final View bar = a.findViewById(R.id.ID_REF_PRGRSSBAR);
		// The refresh bar must be showing right after the trigger, then the scan is waited out
		// until it is gone.
		assertEquals(View.VISIBLE, bar.getVisibility());
		TestSupport.idleUntil(() -> bar.getVisibility() == View.GONE);
	}

	@Test
	public void firstStartListsMiniCadDwgWithSizeAndIcon() throws Exception {
		for (String d : "dwg font share".split(" ")) {
			assertTrue(TestSupport.sd("MiniCAD/" + d).isDirectory());
		}
		// First start creates the MiniCAD folders and copies the bundled simple.dwg and
		// MiniCADHelp.docx.
		assertTrue(simple.length() > 0 && help.length() > 0);
		file("MiniCAD/dwg/p.png", 3000, 1);
		file("MiniCAD/dwg/n.txt", 10, 1);
		start();
		List<String> r = rows();
		assertEquals(2, r.size());
		View p = row(r.indexOf("p.png"));
		// 3000 bytes show as "2kb": 3000/1024 is about 2.93, cut down to 2; n.txt is not listed at
		// all.
		assertEquals("2kb", text(p, R.id.ID_IMG_SIZE));
		assertEquals(R.drawable.icon_list_img, icon(p));
		assertEquals(R.drawable.dwg_icon, icon(row(r.indexOf("simple.dwg"))));
	}

	@Test
	public void tabsShowDocumentsCollectsHistoryAndDrawings() throws Exception {
		prefs("collect").edit().putString(simple.getPath(), "simple.dwg").commit();
		File p = file("MiniCAD/dwg/p.png", 10, 1);
		start();
		strip(1);
		assertEquals("所有文档", tab());
		assertRows("MiniCADHelp.docx");
		assertEquals(R.drawable.icon_list_doc, icon(row(0)));
		strip(2);
		assertEquals("我的收藏", tab());
		assertRows("simple.dwg");
		// two files opened on another screen while the list waits behind it
		ctl.pause();
		ActivityPicture other = Robolectric.buildActivity(ActivityPicture.class,
				new Intent().putExtra("com.melsalio.SQ.PIC_FILE", p.getPath())).setup().get();
		other.saveSPStringValueHis(simple.getPath(), "simple.dwg");
		other.saveSPStringValueHis(p.getPath(), "p.png");
		ctl.resume();
		click(R.id.lastOpen);
		// The most recently opened file comes first.
		assertRows("p.png", "simple.dwg");
		strip(0);
		assertEquals("所有图纸", tab());
		assertEquals(2, rows().size());
	}

	@Test
	public void refreshButtonAndPullScanStorageNewestFirst() throws Exception {
		start();
		simple.setLastModified(1000);
		File b = file("plans/b.dxf", 10, 3000);
		file("plans/a.dwg", 10, 2000);
		file("c.dwg", 10, 4000);
		click(R.id.ID_REF_BTN);
		waitScan();
		// Modification times are 1 s, 2000 s, 3000 s and 4000 s, so the newest-first order is c,
		// b, a, simple.
		assertRows("c.dwg", "b.dxf", "a.dwg", "simple.dwg");
		assertEquals("b.dxf", prefs("files").getString(b.getPath(), null));
		// documents tab, pull on the list
		help.setLastModified(1000);
		File r = file("plans/r.pdf", 10, 2000);
		file("s.xlsx", 10, 3000);
		strip(1);
		for (int act : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			// Action 0 is ACTION_DOWN at y=10; move and up at y=400 make the pull that starts a
			// scan.
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, 10, act == 0 ? 10 : 400, 0));
		}
		waitScan();
		// Document times 1 s, 2000 s, 3000 s give s, r, help; the scan records the documents in
		// "FDocList".
		assertRows("s.xlsx", "r.pdf", "MiniCADHelp.docx");
		assertEquals("r.pdf", prefs("FDocList").getString(r.getPath(), null));
	}

	@Test
	public void clickOpensFileByTypeAndKeepsHistory() throws Exception {
		File p = file("MiniCAD/dwg/p.png", 10, 2000);
		File q = file("MiniCAD/dwg/q.png", 10, 1000);
		simple.setLastModified(3000 * 1000);
		store(simple, p, q);
		start();
		// Starting an activity no app can handle now throws, as on a device.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		list.performItemClick(list.getChildAt(0), 0, 0); // the header
		assertEquals(null, next());
		list.performItemClick(list.getChildAt(1), 1, 1); // the first row
		Intent i = next();
		assertEquals(ActivityDrawDwg.class.getName(), i.getComponent().getClassName());
		assertEquals(simple.getPath(), i.getStringExtra("com.melsalio.SQ.DWG_FILE"));
		// The viewer gets the path and a listcode of "0".
		assertEquals("0", i.getStringExtra("com.melsalio.listcode"));
		tap("p.png");
		i = next();
		assertEquals(ActivityPicture.class.getName(), i.getComponent().getClassName());
		assertEquals(p.getPath(), i.getStringExtra("com.melsalio.SQ.PIC_FILE"));
		q.delete();
		tap("q.png");
		// A listed file that is gone from disk only gives a toast with its path; nothing starts.
		assertEquals("文件不存在：" + q.getPath(), toast());
		assertEquals(null, next());
		ctl.pause();
		// Pausing writes the history as path TAB name lines, oldest first; the missing q.png is
		// not in it.
		assertEquals(simple + "\tsimple.dwg\n" + p + "\tp.png\n",
				TestSupport.read(TestSupport.sd("MiniCAD/font/browshistory.txt")));
		ctl.resume();
		strip(1);
		tap("MiniCADHelp.docx"); // ACTION_VIEW, no app for it here
		assertEquals("手机上没有能打开此文件的应用", toast());
	}

	@Test
	public void longPressRenamesCollectsDeletesButNotTheBundledFiles() throws Exception {
		File f = file("MiniCAD/dwg/a.dwg", 10, 1000);
		store(simple, f);
		start();
		menu("simple.dwg", "删除");
		// The bundled example file refuses delete with a toast.
		assertEquals("示例文件不能删除或重命名", toast());
		menu("simple.dwg", "重命名");
		// Rename of the bundled file shows no edit field.
		assertEquals(null, dialog().findViewById(android.R.id.edit));
		menu("a.dwg", "重命名");
		((EditText) dialog().findViewById(android.R.id.edit)).setText("b.dwg");
		ok();
		File b = TestSupport.sd("MiniCAD/dwg/b.dwg");
		// Renaming moves the file on disk and re-keys its row and its "files" entry.
		assertTrue(b.exists() && !f.exists());
		assertTrue(rows().contains("b.dwg") && !rows().contains("a.dwg"));
		assertTrue(prefs("files").contains(b.getPath()) && !prefs("files").contains(f.getPath()));
		menu("b.dwg", "收藏");
		assertEquals("b.dwg", prefs("collect").getString(b.getPath(), null));
		menu("b.dwg", "删除");
		ok();
		assertFalse(b.exists() || rows().contains("b.dwg"));
		// Delete removes the file, its row, and its entries in "files" and "collect".
		assertFalse(prefs("files").contains(b.getPath()) || prefs("collect").contains(b.getPath()));
	}

	@Test
	public void historyDropsEntriesWhoseFileIsGone() throws Exception {
		File x = file("MiniCAD/dwg/x.dwg", 10, 1), z = file("MiniCAD/dwg/z.dwg", 10, 1);
		TestSupport.write(TestSupport.sd("MiniCAD/font/browshistory.txt"),
				x + "\tx.dwg\n" + TestSupport.sd("MiniCAD/dwg/gone.dwg") + "\tgone.dwg\n" + z + "\tz.dwg\n");
		start();
		click(R.id.lastOpen);
		// The missing gone.dwg is dropped, and the last line of the history file comes first.
		assertRows("z.dwg", "x.dwg");
	}

	@Test
	public void longPressRemovesFromCollectsAndHistory() throws Exception {
		prefs("collect").edit().putString(simple.getPath(), "simple.dwg").commit();
		TestSupport.write(TestSupport.sd("MiniCAD/font/browshistory.txt"), simple + "\tsimple.dwg\n");
		start();
		strip(2);
		menu("simple.dwg", "取消收藏");
		ok();
		// Uncollecting, once confirmed, empties both the tab and the "collect" preferences.
		assertTrue(rows().isEmpty() && prefs("collect").getAll().isEmpty());
		click(R.id.lastOpen);
		menu("simple.dwg", "删除浏览记录");
		ok();
		assertTrue(rows().isEmpty());
		strip(1);
		menu("MiniCADHelp.docx", "重命名");
		// The bundled help document refuses rename too, and stays on disk.
		assertEquals("示例文件不能删除或重命名", toast());
		assertTrue(help.exists());
	}

	@Test
	public void shareRowShareAppAndBackHint() throws Exception {
		start();
		row(0).findViewById(R.id.ID_SHARE).performClick();
		Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("file://" + simple, send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		click(R.id.ID_S_MENU_WEBCHAT);
		send = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(a.getString(R.string.file_shareText), send.getStringExtra(Intent.EXTRA_TEXT));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first back press only warns with a toast instead of leaving.
		assertEquals("再按一次退出程序 ", toast());
	}

	@Test
	public void slideMenuEntriesOpenTheirScreens() {
		start();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(R.id.ID_DOWN_BTN);
		assertTrue(a.findViewById(R.id.ID_S_MENU_OPEN).isShown());
		assertEquals("ActivityFileExplorer null", open(R.id.ID_S_MENU_OPEN));
		// The two scan entries open the same capture screen, told apart by SCAN=1 and SCAN=2.
		assertEquals("CaptureActivity Bundle[{SCAN=1}]", open(R.id.ID_S_MENU_SCAN));
		assertEquals("ActivityDownFile Bundle[{com.melsalio.CODESTATE=true}]", open(R.id.ID_S_ED_DRAW));
		assertEquals("CaptureActivity Bundle[{SCAN=2}]", open(R.id.ID_S_CS_DRAW));
		assertEquals("ActivityFontDown null", open(R.id.ID_S_MENU_FONT));
		assertEquals("ActivitySetting null", open(R.id.ID_S_MENU_SETTING));
		assertEquals("ActivityOpinion null", open(R.id.ID_S_MENU_FEEDBACK));
		prefs("sp_pc").edit().putString("xml", "s1").commit(); // a PC session is kept
		// With a PC session saved under "sp_pc"/"xml", the same entry opens the transfer screen
		// instead of the scanner.
		assertEquals("ConnectTransferActivity null", open(R.id.ID_S_CS_DRAW));
		click(R.id.ID_S_MENU_FILE);
		assertFalse(a.findViewById(R.id.ID_S_MENU_OPEN).isShown());
	}

	@Test
	public void finishedDownloadGoesOnTopAndIntoFiles() throws Exception {
		start();
		ctl.pause().stop(); // a download screen on top
		File d = file("MiniCAD/dwg/d.dwg", 2048, 1);
		// Two type-1005 broadcasts for the same path, with statu 2 and then 3, arrive while the
		// list is stopped.
		for (int statu : new int[] { 2, 3 }) {
			FileDownload fd = new FileDownload("123456");
			fd.setStatu(statu);
			fd.setFileName(statu + d.getName());
			fd.setFilePath(d.getPath());
			fd.setSize(2048);
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.melsalio.SQ.BROADCAST_MESSAGE")
					.putExtra("com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE", 1005)
					.putExtra("com.melsalio.SQ.DOWNLOAD_INFO", fd));
		}
		ctl.restart().resume();
		// Only the statu 3 entry shows, on top of the list, sized 2048 bytes as "2kb" and stored
		// in "files".
		assertRows("3d.dwg", "simple.dwg");
		assertEquals("2kb", text(row(0), R.id.ID_IMG_SIZE));
		assertEquals("3d.dwg", prefs("files").getString(d.getPath(), null));
	}

	@Test
	public void rulesFileTypesAndHistoryString() {
		start();
		String[] names = "a.dwg b.DXF c.jpg d.docx e.xls f.pptx g.pdf h.txt dwg".split(" ");
		for (int i = 0; i < names.length; i++) {
			// The first seven types map to 0..6 without regard to case; h.txt and a bare "dwg"
			// give -1, and the dot in the folder "/x.y/" is not taken as the extension.
			assertEquals(names[i], i < 7 ? i : -1, a.getFileTypeNum("/x.y/" + names[i]));
		}
		assertTrue(a.checkFileType("b.DXF") && !a.checkFileType("c.jpg") && ActivityFileList.isImage("c.png"));
		assertTrue(a.isDocFile("e.xlsx") && !a.isDocFile("c.jpg") && !ActivityFileList.isImage("a.dwg"));
		Map<String, String> m = new LinkedHashMap<>();
		m.put("/s/z 1.dwg", "z 1.dwg");
		m.put("/s/图.png", "图.png");
		Map<String, String> back = a.transStringToMapHis(a.transMapToStringBrowsHis(m));
		// The history string round-trips keeping order, spaces and non-ASCII names; an empty
		// string gives an empty map.
		assertEquals(new ArrayList<>(m.entrySet()), new ArrayList<>(back.entrySet()));
		assertTrue(a.transStringToMapHis("").isEmpty());
	}

	@Test
	public void scanSkipsDirPassHiddenEmptyAndTooDeep() throws Exception {
		start();
		String deep = "";
		for (int i = 1; i <= 14; i++) {
			deep += "d" + i + "/";
			file(deep + "f" + i + ".dwg", 10, 1);
		}
		file("Android/x.dwg", 10, 1);
		file("DCIM/x2.dwg", 10, 1);
		file("sub/.hide/y.dwg", 10, 1);
		file("sub/e.dwg", 0, 1);
		file("sub/p.png", 10, 1);
		file("MiniCAD/dwg/q.png", 10, 1);
		click(R.id.ID_REF_BTN);
		waitScan();
		List<String> r = rows();
		// Depth 13 is still scanned; PNGs count only under MiniCAD/dwg.
		assertTrue(r.containsAll(Arrays.asList("f1.dwg", "f13.dwg", "q.png", "simple.dwg")));
		// Depth 14, the Android and DCIM folders, hidden folders, empty files and PNGs elsewhere
		// are all skipped.
		for (String n : "f14.dwg x.dwg x2.dwg y.dwg e.dwg p.png".split(" ")) {
			assertFalse(n, r.contains(n));
		}
	}
}
