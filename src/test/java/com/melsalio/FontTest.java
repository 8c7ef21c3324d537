/*
 * Robolectric tests of font downloading: the ActivityFontDown screen, the ServiceOdaCad download
 * queue, fonts a drawing lacks, and saving a newer font list. Each test puts fonts in the
 * StubServer data folder through onServer and local files under external storage through sd. It
 * then clicks a screen or starts the service, and polls the main looper with idleUntil until a
 * toast, broadcast or file shows up. The service is built once per test in start, and every later
 * Intent goes to that same instance through startCommand, so the fonts queued by several starts
 * build up in one queue. Type 1001 carries one font name, and queue follows such starts with a
 * 1002.
 */
package com.melsalio;

import static com.melsalio.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.melsalio.activitys.*;
import com.melsalio.services.ServiceOdaCad;
import com.melsalio.utils.DataParser;
import com.melsalio.utils.SharedPreferencesUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Font download screen, fonts a drawing lacks, the font-list version. */
@RunWith(RobolectricTestRunner.class)
public class FontTest {
	/**
	 * A folder path relative to external storage. Every font file in these tests is reached as
	 * sd(FONT + name).
	 */
	static final String FONT = "MiniCAD/font/";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by server(), which also points TestSupport.data at a fresh temporary folder. It stays
	 * null in tests that need no server, which is why stop() checks it.
	 */
	StubServer server;
	/**
	 * Built on the first start call and kept for the rest of the test, so every start intent
	 * reaches one service instance.
	 */
	ServiceController<ServiceOdaCad> svc;
	/**
	 * Pre-incremented in start, so the first startCommand gets id 1 and each later one gets the
	 * next id.
	 */
	int startId;

	@After
	public void stop() {
		if (server != null) server.stop();
	}

	String text(int id) {
		return app.getString(id);
	}

	void onServer(String... names) throws Exception {
		// Each served font's content is its upper-cased name, so "b.shx" arrives as "B.SHX". That
		// tells a downloaded file apart from a local one written as "mine".
		for (String n : names) write(new File(data, "fonts/" + n), n.toUpperCase());
	}

	int type(Intent i) {
		// Returns 0 when the intent has no type extra.
		return i.getIntExtra("com.melsalio.SQ.START_SERVICE_TYPE", 0);
	}

	// each start of the service, as Android would deliver it
	void start(Intent i) {
		// Only the first call builds and creates the service, using its intent. Later calls reuse
		// svc.
		if (svc == null) svc = Robolectric.buildService(ServiceOdaCad.class, i).create();
		svc.withIntent(i).startCommand(0, ++startId);
	}

	Intent svcIntent(int type) {
		return new Intent(app, ServiceOdaCad.class).putExtra("com.melsalio.SQ.START_SERVICE_TYPE", type);
	}

	void queue(String... fonts) {
		// The name starts have to come before the 1002 start, which follows them in the same call.
		for (String f : fonts) start(svcIntent(1001).putExtra("com.melsalio.SQ.SERVICE_FONT_FILE", f));
		start(svcIntent(1002));
	}

	ActivityFontDown screen(Intent i) throws Exception {
		// A null intent opens the screen with no extras. The wait lets the screen finish its
		// start-up work, so callers click the update button only once it is enabled.
		final ActivityFontDown a = Robolectric.buildActivity(ActivityFontDown.class, i).setup().get();
		idleUntil(() -> a.findViewById(R.id.ID_FONT_UPDATE).isEnabled());
		return a;
	}

	@Test
	public void fontScreenDownloadsTheMissingFonts() throws Exception {
		server = server();
		// Three fonts are on the server and a.shx is already local, so the screen should count 2
		// missing fonts.
		onServer("a.shx", "b.shx", "c.shx");
		write(sd(FONT + "a.shx"), "mine");
		ActivityFileList list = Robolectric.buildActivity(ActivityFileList.class).setup().get();
		list.findViewById(R.id.ID_S_MENU_FONT).performClick();
		Intent next;
		// The menu click may start other activities first, so intents are skipped until the one
		// for ActivityFontDown.
		do next = shadowOf(list).getNextStartedActivity();
		while (!ActivityFontDown.class.getName().equals(next.getComponent().getClassName()));
		ActivityFontDown a = screen(next);
		TextView hint = a.findViewById(R.id.ID_FONT_UPDATE_HITI);
		assertEquals(text(R.string.id_fontdown_checkfont0) + 2 + text(R.string.id_fontdown_checkfont1), hint.getText().toString());
		// Records every hint text in order. It is compared as a set because the order of b.shx and
		// c.shx is not checked.
		final List<String> shown = new ArrayList<String>();
		hint.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		a.findViewById(R.id.ID_FONT_UPDATE).performClick();
		// The down_over toast marks the end of the whole run.
		idleUntil(() -> text(R.string.down_over).equals(ShadowToast.getTextOfLatestToast()));
		String down = text(R.string.id_fontdown_down);
		assertEquals(new HashSet<String>(Arrays.asList(down + "b.shx", down + "c.shx", text(R.string.font_update_over))), new HashSet<String>(shown));
		assertEquals(text(R.string.font_update_over), hint.getText().toString());
		// A font already present keeps its local content and is not fetched again.
		assertEquals("mine", read(sd(FONT + "a.shx")));
		assertEquals("B.SHX", read(sd(FONT + "b.shx")));
		assertEquals("C.SHX", read(sd(FONT + "c.shx")));
		a.findViewById(R.id.ID_FONT_UPDATE).performClick();// again, on the same screen
		assertEquals(text(R.string.font_update_over), ShadowToast.getTextOfLatestToast());
		// A fresh screen finds nothing missing either, so its button gives the same
		// font_update_over toast.
		screen(null).findViewById(R.id.ID_FONT_UPDATE).performClick();
		assertEquals(text(R.string.font_update_over), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fontScreenWithoutNetwork() {
		// With no active network, the screen toasts networkerror during its setup.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(ActivityFontDown.class).setup();
		assertEquals(text(R.string.networkerror), ShadowToast.getTextOfLatestToast());
	}

	/** A listed font the server can't send stops the run; a second tap tells of the stop. */
	@Test
	public void aFontTheServerLacksStopsTheRun() throws Exception {
		server = server();
		onServer("a.shx");
		new File(data, "fonts/gone.shx").mkdirs();// listed, but no file: 404
		sd(FONT).mkdirs();
		ActivityFontDown a = screen(null);
		a.findViewById(R.id.ID_FONT_UPDATE).performClick();
		// The 404 stops the run with the network_hiti toast, and no file is created for the font.
		idleUntil(() -> text(R.string.network_hiti).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(sd(FONT + "gone.shx").exists());
		a.findViewById(R.id.ID_FONT_UPDATE).performClick();
		assertEquals(text(R.string.id_fontdown_restop), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backDuringADownloadStopsIt() throws Exception {
		server = server();
		onServer("a.shx", "b.shx");
		sd(FONT).mkdirs();
		ActivityFontDown a = screen(null);
		// getFontList gives the font order, so index 0 is the first file the run writes.
		List<String> fonts = ActivityFontDown.getFontList();
		File fifo = sd(FONT + fonts.get(0));// holds the first download till read
		// Needs a mkfifo command on the machine running the tests.
		new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
		a.findViewById(R.id.ID_FONT_UPDATE).performClick();
		InputStream in = new FileInputStream(fifo);// returns once that font is being written
		// Back is clicked while the first font's file is still held open by the pipe.
		a.findViewById(R.id.ID_BACK_BTN).performClick();
		while (in.read() >= 0);
		in.close();
		idleUntil(() -> text(R.string.network_hiti).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(a.isFinishing());
		// The stop means the second font is never written.
		assertFalse(sd(FONT + fonts.get(1)).exists());
	}

	@Test
	public void aNameLeadingOutOfTheFontFolderIsNeverWritten() throws Exception {
		server = server();
		onServer("a.shx", "ok.shx");// the stand-in serves ../fonts/a.shx: its folder is fonts/
		// MiniCAD/fonts sits beside MiniCAD/font, so "../fonts/a.shx" taken from FONT would land
		// there.
		File outside = sd("MiniCAD/fonts/a.shx");
		outside.getParentFile().mkdirs();
		sd(FONT).mkdirs();
		// Called directly, downFont refuses the name and returns false.
		assertFalse(screen(null).downFont("../fonts/a.shx"));
		// Through the service queue, ok.shx comes after the bad name, so the run goes on and ends
		// with one 1006 broadcast.
		queue("../fonts/a.shx", "ok.shx");
		idleUntil(() -> broadcasts(1006) == 1);
		assertEquals(0, outside.getParentFile().list().length);
	}

	@Test
	public void openingADrawingFetchesTheFontsItLacks() throws Exception {
		server = server();
		onServer("a.shx", "c.shx", "h.shx");// b.shx: the server lacks it
		// The list file name uses the same number as the drawing's listcode extra, "5".
		write(sd(FONT + ".font5.xml"), "<fonts><font>a.shx</font><font>b.shx</font><font>c.shx</font><font>h.shx</font></fonts>");
		write(sd(FONT + "h.shx"), "mine");
		File dwg = write(sd("MiniCAD/dwg/p.dwg"), "AC1015");
		Robolectric.buildActivity(ActivityDrawDwg.class, new Intent(app, ActivityDrawDwg.class)
				.putExtra("com.melsalio.SQ.DWG_FILE", dwg.getPath()).putExtra("com.melsalio.listcode", "5")).setup();
		final List<Integer> types = new ArrayList<Integer>();
		idleUntil(() -> {
			// Drains the service starts the drawing screen makes and delivers each one to the
			// service, recording its type, until the 1002 start has come.
			for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; start(s)) types.add(type(s));
			return types.contains(1002);
		});
		idleUntil(() -> text(R.string.font_updated).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("A.SHX", read(sd(FONT + "a.shx")));
		assertEquals("C.SHX", read(sd(FONT + "c.shx")));
		assertEquals("mine", read(sd(FONT + "h.shx")));
		// The listed b.shx is absent from the server, so nothing is saved for it.
		assertFalse(sd(FONT + "b.shx").exists());
	}

	@Test
	public void aNewDrawingStopsAndClearsTheQueue() throws Exception {
		server = server();
		onServer("a.shx", "b.shx", "c.shx");
		queue("a.shx", "b.shx");
		// Sent after a.shx and b.shx were queued. Only b.shx is checked afterwards.
		start(svcIntent(1003));
		queue("c.shx");
		// Downloads run one at a time, so by the time c.shx exists, b.shx would exist too had it
		// stayed queued.
		idleUntil(() -> sd(FONT + "c.shx").exists());// downloads run one after another
		assertFalse(sd(FONT + "b.shx").exists());
	}

	@Test
	public void appStartSavesANewerFontList() throws Exception {
		server = server();
		onServer("a.shx");
		// The server reports list version 3, newer than the local .font1 and .font2 lists.
		write(new File(data, "fontlist-version.txt"), "3");
		write(sd(FONT + ".font1.xml"), "<fonts/>");
		write(sd(FONT + ".font2.xml"), "<fonts/>");
		// The first pending service start, sent when the application was created, is expected to
		// be the 1004 type.
		Intent appStart = shadowOf(app).getNextStartedService();// MainApp's
		assertEquals(1004, type(appStart));
		start(appStart);
		final SharedPreferencesUtil push = new SharedPreferencesUtil("pushcheck", app);
		// The pushcheck preferences take on the new version once the list is saved.
		idleUntil(() -> "3".equals(push.getVersion()));
		assertEquals(Arrays.asList("a.shx"), ActivityFontDown.parseXML(new FileInputStream(sd(FONT + ".font3.xml"))));
		assertFalse(sd(FONT + ".font1.xml").exists());
		assertTrue(sd(FONT + ".font2.xml").exists());
	}

	// results: 0 unzipped (r resumes its .sdl with Range), 3 bad gzip, 5 not on the server, 6 already there
	@Test
	public void resumeAndUnzipResults() throws Exception {
		server = server();
		onServer("r.shx", "h.shx");
		byte[] gz = gzip("R.SHX");
		File sdl = write(sd(FONT + "r.shx.gz.sdl"), "");
		// The .sdl part holds the first half of the archive, for example 12 bytes of a 25-byte
		// gzip. Resuming must fetch the rest from that offset.
		Files.write(sdl.toPath(), Arrays.copyOf(gz, gz.length / 2));
		write(sd(FONT + "bad.shx.gz"), "not gzip");
		write(sd(FONT + "h.shx"), "mine");
		queue("r.shx", "bad.shx", "lost.shx", "h.shx");
		idleUntil(() -> broadcasts(1006) == 1);// once, when the queue is done
		assertEquals("R.SHX", read(sd(FONT + "r.shx")));
		assertEquals("mine", read(sd(FONT + "h.shx")));
		// Only the two finished fonts are left. The partial file, the bad archive and its result
		// are all gone.
		assertEquals(new HashSet<String>(Arrays.asList("r.shx", "h.shx")), new HashSet<String>(Arrays.asList(sd(FONT).list())));
	}

	static byte[] gzip(String text) throws IOException {
		// Encodes with the platform default charset.
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		GZIPOutputStream z = new GZIPOutputStream(gz);
		z.write(text.getBytes());
		// Closing writes the gzip trailer. Without it the bytes would not be a complete archive.
		z.close();
		return gz.toByteArray();
	}

	/** A server that ignores the range sends the whole archive: it replaces the part, not follows it. */
	@Test
	public void resumeWhenRangeIgnored() throws Exception {
		// server() is called only to get a fresh data folder. The StubServer is stopped at once so
		// wholeFiles can bind its own port.
		server().stop();
		// wholeFiles reads the file at the request path, so every font request under
		// /mobile_phone/ gets this archive.
		File php = new File(data, "mobile_phone/word_stock.php");
		php.getParentFile().mkdirs();
		Files.write(php.toPath(), gzip("W.SHX"));
		// A two-byte partial file. If the whole archive were appended to it, the result would not
		// unzip.
		write(sd(FONT + "w.shx.gz.sdl"), "XY");
		HttpServer whole = wholeFiles("/mobile_phone/");
		try {
			queue("w.shx");
			idleUntil(() -> broadcasts(1006) == 1);
			assertEquals("W.SHX", read(sd(FONT + "w.shx")));
		} finally {
			// Frees the port even when an assertion fails.
			whole.stop(0);
		}
	}

	@Test
	public void missingFontListAndParseXml() throws Exception {
		write(sd(FONT + ".font7.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fonts>\n<font>x.shx</font>\n<font>y.shx</font>\n</fonts>");
		write(sd(FONT + "x.shx"), "X");
		while (shadowOf(app).getNextStartedService() != null);
		// Returns every name in .font7.xml. Because y.shx is missing locally, it also starts a
		// 1001 for y.shx followed by a 1002.
		assertArrayEquals(new String[] { "x.shx", "y.shx" }, DataParser.parseFontFileList("7", app));
		Intent s = shadowOf(app).getNextStartedService();
		assertEquals(1001, type(s));
		assertEquals("y.shx", s.getStringExtra("com.melsalio.SQ.SERVICE_FONT_FILE"));
		assertEquals(1002, type(shadowOf(app).getNextStartedService()));
		write(sd(FONT + "y.shx"), "Y");
		assertEquals(2, DataParser.parseFontFileList("7", app).length);
		// With no .font8.xml the result is an empty array, and no service start follows.
		assertEquals(0, DataParser.parseFontFileList("8", app).length);
		assertNull(shadowOf(app).getNextStartedService());
		// An empty fonts element parses to an empty list.
		assertEquals(0, ActivityFontDown.parseXML(new ByteArrayInputStream("<fonts></fonts>".getBytes())).size());
	}
}
