/*
 * Robolectric tests for code downloads, the daily drawing, update and daily notifications, the
 * usage ping and the version parser. up() gives each test a fresh local server and storage. The
 * screen under test binds one shared ServiceOdaCad built by open(), and tests read that service's
 * download list directly. Helpers type a code and press download, wait for the latest dialog and
 * clear it, and press OK to see which activity starts.
 */
package com.melsalio;

import static com.melsalio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.view.View;
import android.widget.*;

import com.melsalio.activitys.*;
import com.melsalio.data.FileDownload;
import com.melsalio.data.UpdateCheckEntity;
import com.melsalio.services.ServiceOdaCad;
import com.melsalio.utils.DataParser;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.nio.file.Files;
import java.time.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	StubServer server;
	/**
	 * Built on the first open in a test, so a reopened screen binds the same service and sees its
	 * download list.
	 */
	ServiceOdaCad svc;
	ActivityController<ActivityDownFile> screen;
	Application app;
	/**
	 * The "pushcheck" preferences, holding the keys SharedPreferencesUtil uses, such as isPush,
	 * Ncode and NCheckdate.
	 */
	SharedPreferences push;
	/**
	 * Intent extra keys: TIQU opens the screen in code entry mode, TYPE selects the service
	 * command and DWG carries a drawing path.
	 */
	static final String TIQU = "com.melsalio.CODETIQU", TYPE = "com.melsalio.SQ.START_SERVICE_TYPE",
			DWG = "com.melsalio.SQ.DWG_FILE";

	@Before
	public void up() throws Exception {
		app = RuntimeEnvironment.getApplication();
		push = app.getSharedPreferences("pushcheck", 0);
		server = server();
		sd("");
	}

	@After
	public void down() {
		if (server != null) server.stop();
		// Restores the default time zone that hour() replaced.
		TimeZone.setDefault(null);
	}

	/** share/CODE.txt (the real name, GB2312), CODE.dwg */
	byte[] share(String code, String name, int size) throws Exception {
		File txt = new File(data, "share/" + code + ".txt");
		txt.getParentFile().mkdirs();
		Files.write(txt.toPath(), (name + "\n").getBytes("GB2312"));
		byte[] dwg = new byte[size];
		// A zero-filled body marked only in its first byte, returned for comparing with the saved
		// file.
		dwg[0] = 'A';
		Files.write(new File(data, "share/" + code + ".dwg").toPath(), dwg);
		return dwg;
	}

	ServiceOdaCad start(int type) {
		// Runs one start command with the given type on a new service instance, separate from svc.
		return Robolectric.buildService(ServiceOdaCad.class, new Intent(app, ServiceOdaCad.class)
				.putExtra(TYPE, type)).create().startCommand(0, 1).get();
	}

	/** bound to one running service, as bindService gives it */
	ActivityDownFile open(Intent i) throws Exception {
		if (svc == null) {
			// Registering the binder makes the activity's bindService connect to this instance
			// instead of creating one.
			svc = Robolectric.buildService(ServiceOdaCad.class).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceOdaCad.class), svc.onBind(null));
		}
		screen = Robolectric.buildActivity(ActivityDownFile.class, i).setup();
		// Lets the main looper deliver the bind callback before the screen is used.
		idle();
		return screen.get();
	}

	ActivityDownFile open(String mode) throws Exception {
		return open(new Intent(app, ActivityDownFile.class).putExtra(mode, true));
	}

	/** types the code, presses download */
	static void type(Activity a, String code) {
		((TextView) a.findViewById(R.id.ID_EDIT_CODE)).setText(code);
		a.findViewById(R.id.ID_BTN_DOWN).performClick();
	}

	static String hint(Activity a) {
		return "" + ((TextView) a.findViewById(R.id.ID_EDIT_CODE)).getHint();
	}

	static AlertDialog dialog() throws Exception {
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Reset so the next dialog() waits for a new dialog instead of returning this one again.
		ShadowAlertDialog.reset();
		return d;
	}

	static String msg(AlertDialog d) {
		return "" + shadowOf(d).getMessage();
	}

	/** OK on the dialog; the activity it opens. */
	static Intent ok(Activity a, AlertDialog d) throws Exception {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return shadowOf(a).getNextStartedActivity();
	}

	static View row(Activity a) {
		ListView list = a.findViewById(R.id.ID_LIST_DOWN);
		// Builds row 0 straight from the adapter, so no layout pass is needed.
		return list.getAdapter().getView(0, null, list);
	}

	@Test
	public void downloadByCode() throws Exception {
		byte[] dwg = share("K1", "plan", 300000);
		// An existing plan.dwg forces the saved name to plan1.dwg.
		write(sd("MiniCAD/dwg/plan.dwg"), "taken");
		Robolectric.buildActivity(ActivityFileList.class).setup();// the file list, told by 1005
		ActivityDownFile a = open(TIQU);
		type(a, "K1");
		FileDownload fd = svc.getDownloadList().get(0);
		// Polls up to 2000 x 10 ms for the service thread to settle the final name.
		for (int i = 0; i < 2000 && !"plan1.dwg".equals(fd.getFileName()); i++) {
			Thread.sleep(10);// the service's thread; the screen not yet told
		}
		View row = row(a);
		assertEquals("plan1.dwg", ((TextView) row.findViewById(R.id.ID_TXT_FILE)).getText());
		// 300000 bytes is 292.97 KB: the row shows 292KB and the hint 293K, and the progress
		// counts bytes.
		assertEquals("292KB", ((TextView) row.findViewById(R.id.ID_TXT_SIZE)).getText());
		assertEquals(300000, ((ProgressBar) row.findViewById(R.id.ID_PRGRSSBAR)).getProgress());
		AlertDialog d = dialog();
		File got = sd("MiniCAD/dwg/plan1.dwg");
		assertTrue(msg(d).contains(got.getPath()));
		assertTrue(hint(a).endsWith(" : 293K"));
		assertArrayEquals(dwg, Files.readAllBytes(got.toPath()));
		// The saved file is recorded in the "files" preferences under its path.
		assertTrue(app.getSharedPreferences("files", 0).contains(got.getPath()));
		Intent draw = ok(a, d);
		assertEquals(ActivityDrawDwg.class.getName(), draw.getComponent().getClassName());
		assertEquals(got.getPath(), draw.getStringExtra(DWG));
	}

	@Test
	public void pauseReopenResumeWithRange() throws Exception {
		byte[] dwg = share("K2", "part", 5000);
		List<Runnable> held = new ArrayList<Runnable>();
		// Background tasks are held instead of run, so the pause and start clicks act on queued
		// tasks.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityDownFile a = open(TIQU);
		type(a, "K2");
		// pause and resume five times over, then pause
		for (int i = 0; i < 11; i++) {
			// Even i pauses and odd i starts: six pauses and five starts, ending paused.
			row(a).findViewById(i % 2 == 0 ? R.id.ID_BTN_PAUSE : R.id.ID_BTN_START).performClick();
			idle();
		}
		ShadowPausedAsyncTask.reset();
		held.forEach(Runnable::run);// the stopped tasks do not run
		assertFalse(sd("MiniCAD/dwg/K2.txt").exists());
		// The entry is at status 4 after the final pause.
		assertEquals(4, svc.getDownloadList().get(0).getStatu());
		// what the stopped download had written
		write(sd("MiniCAD/dwg/K2.dwg.sdl"), "XY");
		// The reopened screen binds the same svc and shows the paused row with its start button.
		screen.pause().stop().destroy();
		a = open(TIQU);
		View start = row(a).findViewById(R.id.ID_BTN_START);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();
		assertTrue(msg(dialog()).contains("part.dwg"));
		// Expected file: the two kept bytes XY followed by bytes 2 to 4999 of the shared drawing.
		dwg[0] = 'X';
		dwg[1] = 'Y';
		assertArrayEquals(dwg, Files.readAllBytes(sd("MiniCAD/dwg/part.dwg").toPath()));
	}

	/** A server that ignores the range sends the whole file: it replaces what was there, not follows it. */
	@Test
	public void resumeWhenRangeIgnored() throws Exception {
		byte[] dwg = share("K6", "whole", 5000);
		write(sd("MiniCAD/dwg/K6.txt.sdl"), "XY");
		write(sd("MiniCAD/dwg/K6.dwg.sdl"), "XY");
		server.stop();
		server = null;
		// Answers /share/ with whole files whatever range is asked. Appending would give 5002
		// bytes starting XY, but the assertion wants exactly the 5000-byte file.
		HttpServer whole = wholeFiles("/share/");
		try {
			ActivityDownFile a = open(TIQU);
			type(a, "K6");
			File got = sd("MiniCAD/dwg/whole.dwg");
			assertTrue(msg(dialog()).contains(got.getPath()));
			assertArrayEquals(dwg, Files.readAllBytes(got.toPath()));
		} finally {
			whole.stop(0);
		}
	}

	/** Opened with no mode: a typed code downloads and a toast tells. */
	@Test
	public void plainScreenDownloads() throws Exception {
		share("K5", "bare", 10);
		ActivityDownFile a = open(new Intent(app, ActivityDownFile.class));
		type(a, "K5");
		// The toast text is the name, the download_ok string and a trailing space.
		String done = "bare.dwg" + a.getString(R.string.download_ok) + " ";
		idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void badCodes() throws Exception {
		share("K3", "nodwg", 10);
		// K3 keeps its name file but has no drawing.
		new File(data, "share/K3.dwg").delete();
		ActivityDownFile a = open(TIQU);
		String[] codes = { "", "NOPE", "K3" };
		// Empty code, unknown code and a code with no drawing, each paired with its message.
		int[] says = { R.string.down_file_hiti, R.string.code_error, R.string.download_fail };
		for (int i = 0; i < 3; i++) {
			type(a, codes[i]);
			assertEquals(a.getString(says[i]), msg(dialog()));
		}
		assertTrue(svc.getDownloadList().isEmpty());
		// five at a time; the sixth waits (5); a code in the list is not added twice
		ShadowPausedAsyncTask.overrideExecutor(r -> { });
		for (int i = 0; i < 6; i++) {
			svc.startDownload("Q" + i);
		}
		assertNull(svc.startDownload("Q0"));
		assertEquals(1, svc.getDownloadList().get(0).getStatu());
		assertEquals(5, svc.getDownloadList().get(5).getStatu());
	}

	@Test
	public void dailyDrawing() throws Exception {
		share("D7", "每日图", 100);
		ActivityDownFile a = open("com.melsalio.CODESTATE");
		// 100 bytes shows as 1K, so the hint size rounds up.
		idleUntil(() -> hint(a).equals("每日图:1K"));
		a.findViewById(R.id.ID_BTN_DOWN).performClick();
		assertEquals(ActivityDrawDwg.class.getName(), ok(a, dialog()).getComponent().getClassName());
		// the same day: the stored code, no fetch; the saved file, no second download
		server.stop();
		server = null;
		ActivityDownFile b = open("com.melsalio.CODESTATE");
		assertEquals("每日图:1K", hint(b));
		b.findViewById(R.id.ID_BTN_DOWN).performClick();
		assertTrue(msg(dialog()).contains(sd("MiniCAD/dwg/每日图.dwg").getPath()));
		assertTrue(svc.getDownloadList().isEmpty());
		// another day, server down
		push.edit().putString("NCheckdate", "2000-01-01").commit();
		ActivityDownFile c = open("com.melsalio.CODESTATE");
		idleUntil(() -> app.getString(R.string.networkerror).equals(("" + ShadowToast.getTextOfLatestToast()).trim()));
		// After the failed fetch, the download button stays disabled.
		assertFalse(c.findViewById(R.id.ID_BTN_DOWN).isEnabled());
	}

	@Test
	public void pushCheckBox() throws Exception {
		ActivityDownFile a = open(TIQU);
		View box = a.findViewById(R.id.ID_CHECKBOX);
		box.performClick();
		// Unchecking turns push off with the dclose toast; checking again turns it back on.
		assertEquals(a.getString(R.string.id_downfile_dclose) + " ", ShadowToast.getTextOfLatestToast());
		assertFalse(push.getBoolean("isPush", true));
		box.performClick();
		assertEquals(a.getString(R.string.id_downfile_dopen) + " ", ShadowToast.getTextOfLatestToast());
		assertTrue(push.getBoolean("isPush", false));
	}

	ShadowNotificationManager nm() {
		return shadowOf(app.getSystemService(NotificationManager.class));
	}

	Notification notification(int id) throws Exception {
		// Waits until a notification with this id has been posted.
		idleUntil(() -> nm().getNotification(id) != null);
		return nm().getNotification(id);
	}

	@Test
	public void updateNotification() throws Exception {
		// Lines read as version code, name, apk URL and description, matching the UpdateActivity
		// texts checked below.
		write(new File(data, "version.txt"), "99\n2.0\nhttp://www.drawhub.example/app.apk\nfaster\n");
		start(1004);
		Intent i = shadowOf(notification(0).contentIntent).getSavedIntent();
		Activity u = Robolectric.buildActivity(UpdateActivity.class, i).setup().get();
		assertEquals("2.0", ((TextView) u.findViewById(R.id.ID_UPDATE_INFO)).getText());
		assertEquals("faster", ((TextView) u.findViewById(R.id.ID_UPDATE_DESC)).getText());
		u.findViewById(R.id.ID_UPDATE_OK).performClick();
		assertEquals(Uri.parse("http://www.drawhub.example/app.apk"), shadowOf(u).getNextStartedActivity().getData());
		u = Robolectric.buildActivity(UpdateActivity.class, i).setup().get();
		u.findViewById(R.id.ID_UPDATE_SKIP).performClick();
		// a skipped version is not offered again
		app.getSystemService(NotificationManager.class).cancelAll();
		// Clears the checking flag so the second start(1004) runs a new check.
		MainApp.getApp().setUpdateChecking(false);
		start(1004);
		// Waits for the check to end so that the missing notification is meaningful.
		idleUntil(() -> !MainApp.getApp().isUpdateChecking());
		assertNull(nm().getNotification(0));
	}

	void wifi() {
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The local hour is h: the zone is chosen from the clock, the rule sees h whatever the hour. */
	static void hour(int h) {
		// Example: UTC hour 3 and h=10 give GMT+7, and UTC hour 20 with h=10 gives GMT-10; either
		// way the local time reads 10.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", h - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
	}

	@Test
	public void dailyNotification() throws Exception {
		share("D9", "today", 3000);
		wifi();
		hour(10);
		start(1004);
		Intent i = shadowOf(notification(1).contentIntent).getSavedIntent();
		ActivityDownFile a = open(i);
		assertEquals("today:3K", hint(a));
		a.findViewById(R.id.ID_BTN_DOWN).performClick();
		assertTrue(msg(dialog()).contains(sd("MiniCAD/dwg/today.dwg").getPath()));
	}

	boolean checks() {
		start(1004);
		// Read right after the start, so it shows whether the check began, not what it found.
		return MainApp.getApp().isEverydayChecking();
	}

	/** Push on, Wi-Fi up, 8-22 h, not yet checked today: only then the daily check runs. */
	@Test
	public void dailyCheckRule() throws Exception {
		hour(10);
		assertFalse(checks());// no Wi-Fi
		wifi();
		hour(23);
		// 23 h falls outside the allowed hours.
		assertFalse(checks());
		hour(10);
		push.edit().putBoolean("isPush", false).commit();
		assertFalse(checks());
		push.edit().putBoolean("isPush", true).commit();
		SharedPreferences cfg = app.getSharedPreferences("com.melsalio.SQ.oda_config", 0);
		// A check recorded now counts as already checked today.
		cfg.edit().putLong("draw_update_time", System.currentTimeMillis()).commit();
		assertFalse(checks());
		cfg.edit().clear().commit();
		// the code already known gives no notification
		share("D8", "known", 10);
		// Ncode matches the server's daily code, so the check runs but finds nothing new.
		push.edit().putString("Ncode", "D8").commit();
		assertTrue(checks());
		idleUntil(() -> !MainApp.getApp().isEverydayChecking());
		assertNull(nm().getNotification(1));
	}

	String stats() throws Exception {
		File f = new File(data, "stats.log");
		// Empty until the server logs a ping.
		return f.exists() ? read(f) : "";
	}

	@Test
	public void usagePing() throws Exception {
		// yesterday's ping failed: it counts in pcount
		push.edit().putString("SplashCheckD12", "2000-01-01").putInt("SplashCheckNum12", 1).commit();
		// With one failed day stored, the type 0 start sends the version=12 ping reporting
		// pcount=2.
		start(0);
		idleUntil(() -> stats().contains("version=12"));
		assertTrue(stats().contains("pcount=2"));
		start(1007);// once a day
		BroadcastActivity.bOpenDwgFromSelf = false;// a drawing opened from outside, closed
		Robolectric.buildActivity(ActivityDrawDwg.class, new Intent().putExtra(DWG, sd("MiniCAD/dwg/simple.dwg").getPath()))
				.setup().destroy();
		Intent s;
		// Skips other started services until it reaches the 1005 one started by the closed drawing
		// screen.
		while ((s = shadowOf(app).getNextStartedService()).getIntExtra(TYPE, 0) != 1005) {
		}
		Robolectric.buildService(ServiceOdaCad.class, s).create().startCommand(0, 1);
		idleUntil(() -> stats().contains("version=13"));
		// Pieces after the split minus one counts the occurrences: exactly one version=12 ping
		// despite two starts.
		assertEquals(1, stats().split("version=12").length - 1);
	}

	static UpdateCheckEntity parse(String xml) {
		return DataParser.parseXml(new ByteArrayInputStream(xml.getBytes()), UpdateCheckEntity.class);
	}

	@Test
	public void parser() {
		// The parser decodes &amp; and ignores the unknown <x> tag.
		UpdateCheckEntity e = parse("<root><result>1</result><versionCode>7</versionCode><desc>a &amp; b</desc><x>?</x></root>");
		assertEquals(7, e.getVersionCode());
		assertEquals("a & b", e.getDesc());
		// A cut-off document and a non-numeric int field both give null.
		assertNull(parse("<root><result>1</res"));
		assertNull(parse("<root><result>x</result></root>"));// not a number
	}
}
