package com.melsalio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Shared by the tests: the phone's storage, the stand-in server, waiting for callbacks. */
public class TestSupport {

	/** A file under external storage, mounted as on a phone. */
	public static File sd(String path) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	/** Writes text to a file, making its folder. */
	public static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	/** A file's text (UTF-8). */
	public static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** The data folder of the last server started. */
	public static File data;

	/** The stand-in server on a fresh data folder (data); stop it in @After. */
	public static StubServer server() throws Exception {
		data = Files.createTempDirectory("stubdata").toFile();
		return StubServer.start(data);
	}

	/** In the stand-in's place: data's files under path, sent whole (200) whatever Range asks; stop(0) it. */
	public static HttpServer wholeFiles(String path) throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		s.createContext(path, ex -> {
			byte[] b = Files.readAllBytes(new File(data, ex.getRequestURI().getPath()).toPath());
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		return s;
	}

	/** How many app broadcasts of this type were sent (read through a copy: worker threads send too). */
	public static int broadcasts(int type) {
		int n = 0;
		for (Intent i : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()))
			if (i.getIntExtra("com.melsalio.SQ.BroadcastActivity.BROADCAST_TYPE", 0) == type) n++;
		return n;
	}

	/** Runs what is posted to the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds (loopj, AsyncTask and threads post back there), 30 s at most. */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			Thread.sleep(20);
		}
	}
}
