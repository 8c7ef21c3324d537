/*
 * Robolectric tests that drive ActivityDrawDwg's network features against a local server from
 * TestSupport: Tianzheng conversion (upload, poll, download) and the device list, which matches
 * the drawing's TEXT strings against goods tables. open() writes the goods tables, builds a
 * minimal DXF holding the given strings, starts the server and launches the screen with the file
 * path extra. The helpers click through the drawing's popup menu and the device dialog, and read
 * back rows and toasts. Each test must call open() first, because stop() runs after every test and
 * dereferences the server that open() sets.
 */
package com.melsalio;

import static com.melsalio.TestSupport.broadcasts;
import static com.melsalio.TestSupport.data;
import static com.melsalio.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalio.activitys.ActivityDrawDwg;
import com.melsalio.activitys.ActivityFileList;
import com.melsalio.activitys.DwgDeviceList;
import com.melsalio.data.FileItem;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** ActivityDrawDwg's network work: Tianzheng conversion and the device list. */
@RunWith(RobolectricTestRunner.class)
public class DrawingNetworkTest {
	/**
	 * Set by open() and stopped after each test, so a test that never calls open() fails in
	 * stop().
	 */
	private StubServer server;

	@After
	public void stop() {
		server.stop();
	}

	/** Opens MiniCAD/dwg/plan.dxf holding these TEXT strings; the server serves goodsN.txt from the lines given. */
	private ActivityDrawDwg open(String[] texts, String... goods) throws Exception {
		// A fresh server for each screen opened.
		server = TestSupport.server();
		for (int i = 0; i < goods.length; i++) {
			// Argument i is written to goods(i+1).txt, so the first varargs line is table 1;
			// failedTableAnswersMoveOnToTheNextTable passes three, giving goods1..goods3.
			TestSupport.write(new File(data, "goods" + (i + 1) + ".txt"), goods[i]);
		}
		// DXF is group-code/value line pairs: code 0 starts an entity or section, code 2 names the
		// section, and each TEXT entity carries its string under code 1.
		StringBuilder dxf = new StringBuilder("0\nSECTION\n2\nENTITIES\n");
		for (String t : texts) {
			dxf.append("0\nTEXT\n1\n").append(t).append('\n');
		}
		// ENDSEC closes ENTITIES and EOF ends the file; it is written under MiniCAD/dwg on
		// external storage.
		File f = TestSupport.write(TestSupport.sd("MiniCAD/dwg/plan.dxf"), dxf + "0\nENDSEC\n0\nEOF\n");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityDrawDwg.class)
				.putExtra("com.melsalio.SQ.DWG_FILE", f.getPath());
		// setup() runs create, start, resume and visible, so the drawing begins loading at once.
		return Robolectric.buildActivity(ActivityDrawDwg.class, i).setup().get();
	}

	/** The drawing's menu (popup), opened. */
	private static View menu(ActivityDrawDwg a) {
		a.findViewById(R.id.id_other_menu).performClick();
		// The popup's content is read from the private popupView field after the click, since the
		// test has no other handle on it.
		return ReflectionHelpers.getField(a, "popupView");
	}

	/** The device dialog's list, opened from the menu. */
	private static ListView devices(ActivityDrawDwg a) {
		menu(a).findViewById(R.id.id_dwgtoobar_device).performClick();
		// The device dialog is taken as the most recent dialog shown, so nothing else may open a
		// dialog between the click and this line.
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_remain_item);
	}

	/** The rows' texts: name + price;... */
	private static String rows(ListView lv) {
		// Each row is built fresh (null convertView); name and price text are joined and each row
		// ends with ';', e.g. "配电箱XL-21" + price prefix + "1200;".
		String s = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			s += ((TextView) row.findViewById(R.id.textView)).getText() + ""
					+ ((TextView) row.findViewById(R.id.textViewMuch)).getText() + ";";
		}
		return s;
	}

	/** Taps the menu's Tianzheng item. */
	private static void convert(ActivityDrawDwg a) {
		menu(a).findViewById(R.id.id_dwgtoobar_tzzh).performClick();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void tianzhengConversion() throws Exception {
		// The file list is started first so that, after conversion, its list can be checked for
		// the new _t3 file.
		ActivityFileList list = Robolectric.buildActivity(ActivityFileList.class).setup().get();
		final ActivityDrawDwg a = open(new String[] { "配电箱" });
		// An empty file at data/share stands where the server needs a directory, so the first
		// request that reaches it fails.
		final File share = TestSupport.write(new File(data, "share"), "");// a file where the folder goes: uploads fail
		// The Tianzheng item only shows after the drawing's version check, so the popup is
		// reopened on each poll until it is visible.
		idleUntil(() -> menu(a).findViewById(R.id.id_dwgtoobar_tzzh).getVisibility() == View.VISIBLE);

		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network the screen answers network_abnormal from the toast alone; the
		// original info is put back afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		convert(a);
		assertEquals(a.getString(R.string.network_abnormal), toast());
		shadowOf(cm).setActiveNetworkInfo(net);

		convert(a);
		// The second try reaches the server, which fails on the blocked share folder and yields
		// the networkerror toast.
		idleUntil(() -> a.getString(R.string.networkerror).equals(toast()));

		share.delete();
		convert(a);// tried again
		// Once the blocker is removed the server can create share as a directory, and the upload
		// lands there.
		idleUntil(() -> share.isDirectory() && share.list().length == 3);// UUID.dwg, UUID_t3.dwg, UUID.txt
		final String done = a.getString(R.string.convert_success) + "plan_t3.dwg";
		idleUntil(() -> done.equals(toast()));// polled after 15 s, then downloaded
		File t3 = TestSupport.sd("MiniCAD/dwg/plan_t3.dwg");
		// The downloaded _t3 file must match the source drawing byte for byte, as the server hands
		// back what it received.
		assertEquals(TestSupport.read(TestSupport.sd("MiniCAD/dwg/plan.dxf")),
				TestSupport.read(t3));
		assertEquals("100%", ((TextView) a.findViewById(R.id.ID_TXT_PRGRSS)).getText().toString());
		ListView files = (ListView) list.findViewById(R.id.ID_LIST_FILE);
		// Position 1 is the first file row; position 0 of the file list is its header.
		assertEquals(t3.getPath(), ((FileItem) files.getItemAtPosition(1)).getPathName());

		int shown = ShadowToast.shownToastCount();
		// A plan_t3.dwg already on disk short-circuits the conversion: exactly one toast is added
		// and the share folder still holds three files, so no new upload happened.
		convert(a);// the _t3 file exists: only the toast
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		assertEquals(done, toast());
		assertEquals(3, share.list().length);
	}

	@Test
	public void deviceListDialog() throws Exception {
		// Goods lines are name TAB price; the drawing's "配电箱AL1" is expected to match "配电箱XL-21"
		// from table 1, while "说明" matches nothing.
		ActivityDrawDwg a = open(new String[] { "配电箱AL1", "说明" }, "配电箱XL-21\t1200");
		// vars.txt sets VAR_Show_MP2688 to 0, and the row click below is expected to start an
		// activity whose bLinkBaiDuSearch extra is false.
		TestSupport.write(new File(data, "vars.txt"), "VAR_Show_MP2688=0\n");
		ListView lv = devices(a);
		// Before the lookup answers, the list holds a single row with the loading text.
		assertEquals(a.getString(R.string.device_list_pro_load) + ";", rows(lv));
		// The test treats a broadcast of type 1015 as the signal that the lookup has finished and
		// the adapter has rows.
		idleUntil(() -> broadcasts(1015) > 0);
		assertEquals("配电箱XL-21" + a.getString(R.string.device_list_pro_price_p) + "1200;", rows(lv));
		shadowOf(lv).performItemClick(0);
		// The default of true means the assertion needs the extra to be present and false.
		assertFalse(shadowOf(a).getNextStartedActivity().getBooleanExtra("bLinkBaiDuSearch", true));
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.id_colose_device_list).performClick();
		// The close button dismisses the dialog, so it is no longer showing.
		assertFalse(d.isShowing());
	}

	@Test
	public void productOpensDetailWithSearch() throws Exception {
		ActivityDrawDwg a = open(new String[] { "离心水泵", "说明" }, "卧式离心水泵\t800");
		// With VAR_Show_MP2688=1 the row click opens the DwgDeviceList detail screen instead.
		TestSupport.write(new File(data, "vars.txt"), "VAR_Show_MP2688=1\n");
		idleUntil(() -> broadcasts(1015) > 0);
		shadowOf(devices(a)).performItemClick(0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(DwgDeviceList.class.getName(), i.getComponent().getClassName());
		DwgDeviceList d = Robolectric.buildActivity(DwgDeviceList.class, i).setup().get();
		assertEquals("卧式离心水泵", ((TextView) d.findViewById(R.id.ID_DEVICE_NAME)).getText().toString());
		assertEquals(a.getString(R.string.device_list_pro_price_p) + "800",
				((TextView) d.findViewById(R.id.ID_DEVICE_PRICE)).getText().toString());
		d.findViewById(R.id.ID_DEVICE_SEARCH).performClick();
		// The search button opens a Baidu search URL whose query is the product name, URL-encoded
		// as UTF-8.
		assertEquals("https://www.baidu.com/s?wd=" + URLEncoder.encode("卧式离心水泵", "UTF-8"),
				shadowOf(d).getNextStartedActivity().getDataString());
	}

	// rules

	@Test
	public void nameFilterDropsAsciiRepeatsAndOneLetterNames() throws Exception {
		// Texts are chosen to hit each rule of the name filter: embedded ASCII, pure ASCII, a
		// repeat, and markup around a name.
		ActivityDrawDwg a = open(new String[] { "配电箱AL1", "A", "7", "配电箱", "电箱", "<水泵>&2", "风机b" });
		ListView lv = devices(a);
		String none = a.getString(R.string.device_list_pro_no) + ";";
		// None of the names matches a goods entry (no tables were written), so the dialog ends on
		// the single "no products" row.
		idleUntil(() -> none.equals(rows(lv)));
		// The expected list shows ASCII removed ("配电箱AL1" becomes "配电箱", "<水泵>&2" becomes "水泵",
		// "风机b" becomes "风机"), the repeated "配电箱" kept once, the names "A", "7" and "电箱" absent,
		// and first-seen order kept.
		assertEquals(Arrays.asList("配电箱", "水泵", "风机"), ActivityDrawDwg.dwgDeviceList);
	}

	@Test
	public void eachNameKeepsItsFirstMatchAcrossTables() throws Exception {
		// Tables overlap: 配电箱 matches in tables 1 and 2, 水泵 in tables 2 (离心水泵) and 3 (潜水泵), and 风机
		// only in table 3.
		ActivityDrawDwg a = open(new String[] { "配电箱", "水泵", "风机" }, "配电箱XL-21\t1200",
				"配电箱B型\t900\n离心水泵\t800", "潜水泵\t300\n轴流风机\t500");
		ListView lv = devices(a);
		idleUntil(() -> rows(lv).contains("轴流风机"));
		String p = a.getString(R.string.device_list_pro_price_p);
		// Each name keeps the first table's match: XL-21 from table 1 over B型, 离心水泵 from table 2
		// over 潜水泵, and rows follow the names' order.
		assertEquals("配电箱XL-21" + p + "1200;离心水泵" + p + "800;轴流风机" + p + "500;", rows(lv));
	}

	@Test
	public void failedTableAnswersMoveOnToTheNextTable() throws Exception {
		// table 1: the server fails (not UTF-8), table 2: ret 0 (no goods), table 3: the match
		ActivityDrawDwg a = open(new String[] { "水泵" }, "", "", "离心水泵\t800");
		// goods1.txt is overwritten with two bytes that are not valid UTF-8, so table 1's answer
		// fails while table 2 is empty.
		Files.write(new File(data, "goods1.txt").toPath(), new byte[] { (byte) 0xff, (byte) 0xfe });
		ListView lv = devices(a);
		idleUntil(() -> rows(lv).contains("离心水泵"));
		// Neither failure ends the lookup: the only row is table 3's match.
		assertEquals("离心水泵" + a.getString(R.string.device_list_pro_price_p) + "800;", rows(lv));
	}
}
