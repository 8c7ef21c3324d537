/*
 * Robolectric tests of scanning codes and of moving files between the phone and a PC through the
 * StubServer's share folder. setUp gives each test a fresh server and an empty local share folder,
 * and clears the static REQUEST_DATA so nothing carries over between tests. scan drives
 * CaptureActivity with fake camera frames. FileTransferActivity gets its session name in the "xml"
 * extra and trades session-named xml files with the server's share folder, which the tests write
 * and read through srv.
 */
package com.melsalio;

import static com.melsalio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melsalio.activitys.*;
import com.melsalio.data.FileItem;
import com.melsalio.services.ServiceOdaCad;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.zip.CRC32;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Scanning a QR code, file transfer with a PC. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = server();
		sd("MiniCAD/share").mkdirs();
		// REQUEST_DATA is static, so it would keep another test's paths without this clear.
		IConstants.REQUEST_DATA.clear();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A 640x480 NV21 camera frame showing a QR code of text. */
	static byte[] frame(String text) throws Exception {
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// An NV21 frame is a 640x480 Y plane followed by half as many chroma bytes: 307200 +
		// 153600 = 460800. Filling with 128 gives neutral chroma.
		byte[] f = new byte[640 * 480 * 3 / 2];
		Arrays.fill(f, (byte) 128);
		for (int p = 0; p < 640 * 480; p++) {// the code in the middle of the Y plane
			// The offsets centre the 300x300 code: (640 - 300) / 2 = 170 and (480 - 300) / 2 = 90.
			// Dark modules get Y 0 and everything else gets 255.
			int x = p % 640 - 170, y = p / 640 - 90;
			f[p] = (byte) (x >= 0 && x < 300 && y >= 0 && y < 300 && m.get(x, y) ? 0 : 255);
		}
		return f;
	}

	/** The file list after a click on its slide menu's item. */
	static Activity menu(int item) {
		Activity list = Robolectric.buildActivity(ActivityFileList.class).setup().get();
		list.findViewById(item).performClick();
		return list;
	}

	/** Slide menu item, then the scanner's camera sees text; the screen it opens. */
	static Intent scan(int item, String text) throws Exception {
		// The menu item opens CaptureActivity, built here from the intent the file list started.
		CaptureActivity cap = next(menu(item), CaptureActivity.class);
		SurfaceView view = cap.findViewById(R.id.ID_CAPTURE_PREVIEW);
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			// The test fires surfaceCreated itself so the screen opens its camera.
			c.surfaceCreated(view.getHolder());
		}
		// The camera is read from the private field so its preview callback can be driven.
		Field f = CaptureActivity.class.getDeclaredField("camera");
		f.setAccessible(true);// the camera the screen opened
		ShadowCamera camera = shadowOf((Camera) f.get(cap));
		camera.invokePreviewCallback(new byte[640 * 480 * 3 / 2]);// no code: goes on
		assertFalse(cap.isFinishing());
		// Once a code decodes, the scanner finishes and starts the next screen.
		camera.invokePreviewCallback(frame(text));
		assertTrue(cap.isFinishing());
		return shadowOf(cap).getNextStartedActivity();
	}

	static <T extends Activity> T next(Activity from, Class<T> c) {
		// Builds the activity that from started last, using that exact intent.
		return Robolectric.buildActivity(c, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	static String str(int id) {
		return getApplication().getString(id);
	}

	static void toast(String text) throws Exception {
		idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static ActivityController<FileTransferActivity> transfer(String xml) {
		return Robolectric.buildActivity(FileTransferActivity.class,
				new Intent().putExtra("xml", xml)).setup();
	}

	static View row(ListView list, int row) {
		return list.getAdapter().getView(row, null, list);
	}

	static void tap(ListView list, int row) {
		// The row view comes from the adapter, since these list views are not laid out in the
		// test.
		list.performItemClick(row(list, row), row, row);
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** A file in the server's share folder. */
	static File srv(String name) {
		return new File(data, "share/" + name);
	}

	static ShadowLooper looper() {
		return shadowOf(Looper.getMainLooper());
	}

	@Test
	public void scannedShareCodeDownloads() throws Exception {
		write(srv("123456.txt"), "plan");
		// 123456.txt gives the drawing's name, and 123456.dwg its content, which the phone saves
		// as plan.dwg.
		write(srv("123456.dwg"), "AC1015 plan");
		Intent i = scan(R.id.ID_S_MENU_SCAN, "123456");
		assertTrue(i.getBooleanExtra("com.melsalio.CODESCAN", false));
		ServiceOdaCad service = Robolectric.buildService(ServiceOdaCad.class).create().get();
		// ActivityDownFile's bindService call receives this service instance's binder.
		shadowOf(getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(service, ServiceOdaCad.class), service.onBind(i));
		ActivityDownFile down = Robolectric.buildActivity(ActivityDownFile.class, i).setup().get();
		idle();
		// The scanned code appears as the hint of the code field.
		assertEquals("123456", ((TextView) down.findViewById(R.id.ID_EDIT_CODE)).getHint().toString());
		down.findViewById(R.id.ID_BTN_DOWN).performClick();
		File got = sd("MiniCAD/dwg/plan.dwg");
		// Eleven is the length of the served content "AC1015 plan", so the wait ends once the
		// whole file is written.
		idleUntil(() -> got.length() == 11);
	}

	@Test
	public void typeCodeInstead() {
		CaptureActivity cap = Robolectric.buildActivity(CaptureActivity.class,
				new Intent().putExtra("SCAN", "1")).setup().get();
		// The input button opens ActivityDownFile with the CODETIQU flag.
		cap.findViewById(R.id.ID_CAPTURE_INPUT).performClick();
		Intent i = shadowOf(cap).getNextStartedActivity();
		assertEquals(ActivityDownFile.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("com.melsalio.CODETIQU", false));
	}

	@Test
	public void pcSessionScannedThenReconnected() throws Exception {
		Intent i = scan(R.id.ID_S_CS_DRAW, "S1");
		assertEquals(FileTransferActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("S1", i.getStringExtra("xml"));
		for (int button : new int[] { R.id.ID_CONNECT_BTN, R.id.ID_CONNECT_RESCAN }) {
			// Opening the menu item again now shows ConnectTransferActivity with the scanned
			// session S1.
			Activity con = next(menu(R.id.ID_S_CS_DRAW), ConnectTransferActivity.class);
			assertEquals("S1", text(con.findViewById(R.id.ID_CONNECT_SESSION)));
			con.findViewById(button).performClick();
			i = shadowOf(con).getNextStartedActivity();
			// The connect button reuses session S1. The rescan button sends no session.
			assertEquals(button == R.id.ID_CONNECT_BTN ? "S1" : null, i.getStringExtra("xml"));
		}
		// The loop ends with the rescan button, so i is the intent for a new scan with SCAN "2".
		assertEquals(CaptureActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("2", i.getStringExtra("SCAN"));
	}

	@Test
	public void listsPcFilesAndDownloads() throws Exception {
		String plan = "<root><file><dwg id=\"77\" size=\"9\">plan</dwg>";
		write(srv("S2_pc.xml"), plan + "</file></root>");
		write(srv("77.dwg"), "AC1015 pc");
		FileTransferActivity fta = transfer("S2").get();
		toast(str(R.string.id_filetran_link));
		// On connecting, the screen writes its own phone xml to the server.
		assertTrue(srv("S2_phone.xml").exists());
		ListView list = fta.findViewById(R.id.ID_FILE_TRANSTER_LIST);
		// Advancing the looper clock lets a delayed refresh of the PC list run.
		looper().idleFor(Duration.ofSeconds(5));
		idleUntil(() -> list.getAdapter().getCount() == 1);
		write(srv("S2_pc.xml"), plan + "<dwg id=\"88\" size=\"9\">gone</dwg><dwg id=\"99\" size=\"9\">../out</dwg></file></root>");
		looper().idleFor(Duration.ofSeconds(10));
		// Ids 88 and 99 are added. Id 77 is already listed and is not added twice.
		idleUntil(() -> list.getAdapter().getCount() == 3);// new ids only
		tap(list, 0);
		// The first tap on a row downloads the file into MiniCAD/share under its listed name.
		toast("plan" + str(R.string.id_filetran_setdown));
		File got = sd("MiniCAD/share/plan.dwg");
		assertEquals("AC1015 pc", read(got));
		// Once the file is local, a tap opens it in the drawing screen.
		tap(list, 0);
		assertEquals(got.getPath(), shadowOf(fta).getNextStartedActivity().getStringExtra("com.melsalio.SQ.DWG_FILE"));
		tap(list, 1);
		// The server has no 88.dwg, so this download fails.
		toast("gone" + str(R.string.id_filetran_downerror));
		tap(list, 2);// a name leading out of MiniCAD/share
		toast("../out" + str(R.string.id_filetran_downerror));
		assertFalse(sd("MiniCAD/out.dwg").exists());
	}

	@Test
	public void addedDrawingsUpload() throws Exception {
		File a = write(sd("MiniCAD/dwg/a.dwg"), "AC1015 a"), b = write(sd("MiniCAD/dwg/b.dxf"), "0\nSECTION");
		// The "files" preferences map a path to a name. The png is there but not listed, because
		// the add screen shows drawings only.
		getApplication().getSharedPreferences("files", 0).edit().putString(a.getPath(), "a.dwg")
				.putString(b.getPath(), "b.dxf").putString(sd("MiniCAD/dwg/p.png").getPath(), "p.png").commit();
		ActivityController<FileTransferActivity> c = transfer("S3");
		FileTransferActivity fta = c.get();
		toast(str(R.string.id_filetran_link));
		fta.findViewById(R.id.ID_FILE_TRANSTER_ADD).performClick();
		FileAddActivity add = next(fta, FileAddActivity.class);
		ListView adds = add.findViewById(R.id.ID_FILE_ADD_LIST);
		assertEquals(2, adds.getCount());// drawings only
		shadowOf(adds).performItemClick(0);
		shadowOf(adds).performItemClick(1);
		add.findViewById(R.id.ID_FILE_ADD_OK).performClick();
		// Pausing and resuming lets the transfer screen pick up the files just added.
		c.pause().resume();
		ListView list = fta.findViewById(R.id.ID_FILE_TRANSTER_LIST);
		assertEquals(2, list.getAdapter().getCount());
		File share = srv(""), kept = new File(data, "kept");
		assertTrue(share.renameTo(kept));
		// With a plain file in place of the share folder, the upload fails.
		write(share, "");// the server refuses: its share folder is a file
		// The upload button sits inside the row and is clicked there. A tap on a whole row, as for
		// row 1, uploads too.
		row(list, 0).findViewById(R.id.ID_FILE_YUN_DL).performClick();
		toast("a.dwg" + str(R.string.id_filetran_seterror));
		assertTrue(share.delete() && kept.renameTo(share));
		row(list, 0).findViewById(R.id.ID_FILE_YUN_DL).performClick();
		toast("a.dwg" + str(R.string.id_filetran_setup));
		tap(list, 1);
		toast("b.dxf" + str(R.string.id_filetran_setup));
		// The row's status text changes to id_filetran_setup.
		assertEquals(str(R.string.id_filetran_setup), text(row(list, 1).findViewById(R.id.ID_TXT_HITI)));
		// updataXML: <xml>_phone.xml lists each uploaded file by id (CRC32 of its path) and size
		String phone = read(srv("S3_phone.xml"));
		for (File f : new File[] { a, b }) {
			CRC32 id = new CRC32();
			// The CRC32 is taken over the path's bytes in the default charset. The file is stored
			// as that value plus ".dwg", even for b.dxf.
			id.update(f.getPath().getBytes());
			assertEquals(read(f), read(srv(id.getValue() + ".dwg")));
			assertTrue(phone, phone.contains("<dwg id=\"" + id.getValue() + "\" size=\"" + f.length() + "\">" + f.getName()));
		}
	}

	/** Apps targeting 24 and up may not open world-readable stores: the screen still opens there. */
	@Test
	public void opensWhenTargetingNewerPlatforms() throws Exception {
		// This changes the shared ApplicationInfo seen by the screen opened next.
		getApplication().getApplicationInfo().targetSdkVersion = 24;
		transfer("S6");
		toast(str(R.string.id_filetran_link));
	}

	@Test
	public void backAsksThenDisconnects() throws Exception {
		IConstants.REQUEST_DATA.add(write(sd("MiniCAD/dwg/a.dwg"), "AC1015 a").getPath());
		FileTransferActivity fta = transfer("S4").get();
		File phone = sd("MiniCAD/share/S4_phone.xml");
		// The phone xml is written to the local share folder when the screen opens.
		assertTrue(phone.exists());
		fta.findViewById(R.id.ID_BACK_UP).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.id_filetran_linkfa), shadowOf(d).getMessage().toString());
		// The negative button keeps the screen open.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(fta.isFinishing());
		// A back key press, as down then up, asks again with a new dialog.
		fta.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		fta.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());// asked again
		// Confirming finishes the screen, deletes the phone xml and empties REQUEST_DATA.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(fta.isFinishing());
		assertFalse(phone.exists());
		assertTrue(IConstants.REQUEST_DATA.isEmpty());
	}

	@Test
	public void parseXmlReadsThePcList() throws Exception {
		// parseXML is static and reads the list of the session opened last, S5 here.
		transfer("S5");
		assertNull(FileTransferActivity.parseXML());// no PC list yet
		write(srv("S5_pc.xml"), "<root><file><dwg id=\"5\" size=\"2048\">图纸</dwg><x/>"
				+ "<dwg id=\"6\" size=\"1\">b</dwg></file></root>");
		List<FileItem> items = FileTransferActivity.parseXML();
		assertEquals(2, items.size());
		FileItem one = items.get(0);
		// Unknown elements such as <x/> are skipped. Each item keeps the name, size and id from
		// its dwg element, and isYun is true.
		assertEquals("图纸 2048 5 true", one.getFileName() + " " + one.getSize() + " " + one.getmCode() + " " + one.isYun());
	}
}
