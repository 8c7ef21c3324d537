/*
 * Stand-in for the maker's servers (www.cad-vendor.example, cad-service.example, (www./tuku.)drawhub.example,
 * devices.example, convert.example, (www.)cad-share.example), which are gone. One JDK HttpServer on
 * 127.0.0.1:80 tells the hosts apart by the Host header (stubs/hosts points the names here). Every answer is
 * computed from the request and the files in the data folder; uploads are stored there:
 *   feedback.txt, stats.log, fonts/NAME, fontlist-version.txt, version.txt (code, name, url, desc lines),
 *   share/CODE.txt (the name, GB2312 as the app reads it), share/CODE.dwg and uploads,
 *   goodsN.txt (name<TAB>price lines), vars.txt (NAME=value lines).
 * Run: java -cp target/test-classes com.melsalio.StubServer DATA_DIR
 * (In the app's package because a class in the default package cannot be used from the tests' package.)
 */
package com.melsalio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class StubServer implements HttpHandler {
	private final File data;
	private final File share;
	private HttpServer server;
	private ExecutorService executor;

	private StubServer(File dataDir) {
		data = dataDir;
		share = new File(dataDir, "share");
	}

	public static StubServer start(File dataDir) throws IOException {
		StubServer s = new StubServer(dataDir);
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		s.server.createContext("/", s);
		s.executor = Executors.newCachedThreadPool();
		s.server.setExecutor(s.executor);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]));// the server's threads keep the JVM up
		System.out.println("StubServer on 127.0.0.1:80, data " + new File(args[0]).getAbsolutePath());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase().replaceFirst(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			switch (host) {
			case "www.cad-vendor.example": vendor(ex, path); break;
			case "www.drawhub.example": drawhub(ex, path, q); break;
			case "cad-service.example":
			case "tuku.drawhub.example": daily(ex, path); break;
			case "drawhub.example":
			case "www.cad-share.example":
			case "cad-share.example":
			case "convert.example": shareFiles(ex, host, path); break;
			case "devices.example": devices(ex, path, q); break;
			default: send(ex, 404, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "");
		} finally {
			ex.close();
		}
	}

	// www.cad-vendor.example: feedback, font list, font files
	private void vendor(HttpExchange ex, String path) throws IOException {
		if (path.equals("/api/save_ajax.php")) {
			String msg = query(new String(body(ex), StandardCharsets.UTF_8)).get("messages");
			if (msg == null || msg.isEmpty()) {
				send(ex, 200, "n");
			} else {
				append("feedback.txt", msg + "\n");
				send(ex, 200, "y");
			}
		} else if (path.equals("/mobilefont/mobilefont.xml")) {
			send(ex, 200, fontListXml());
		} else if (path.startsWith("/mobilefont/")) {
			sendFile(ex, inside(new File(data, "fonts"), path.substring(12)));
		} else {
			send(ex, 404, "");
		}
	}

	// www.drawhub.example: gzip font files, font-list version, update check, stats ping
	private void drawhub(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		if (path.equals("/mobile_phone/word_stock.php")) {
			String name = String.valueOf(q.get("file")).replaceFirst("\\.gz$", "");
			File font = inside(new File(data, "fonts"), name);
			if (font == null || !font.isFile()) {
				send(ex, 404, "");
				return;
			}
			ByteArrayOutputStream gz = new ByteArrayOutputStream();
			GZIPOutputStream out = new GZIPOutputStream(gz);
			out.write(Files.readAllBytes(font.toPath()));
			out.close();
			sendBytes(ex, gz.toByteArray());
		} else if (path.equals("/version/fontlist.php")) {
			List<String> v = lines("fontlist-version.txt");
			sendRoot(ex, "mVersion", v.isEmpty() ? "0" : v.get(0).trim(),
					"mUrl", "http://www.drawhub.example/version/fontlist.xml");
		} else if (path.equals("/version/fontlist.xml")) {
			send(ex, 200, fontListXml());
		} else if (path.equals("/version/get_version.php")) {
			List<String> v = lines("version.txt");
			if (v.size() < 4) {
				sendRoot(ex, "result", "0");
				return;
			}
			int code = Integer.parseInt(v.get(0).trim());
			boolean newer = code > Integer.parseInt(String.valueOf(q.get("ver_code")));
			sendRoot(ex, "result", newer ? "1" : "0", "versionCode", "" + code, "versionName", v.get(1),
					"updateUrl", v.get(2), "desc", v.get(3));
		} else if (path.equals("/stat/webservice.php")) {
			append("stats.log", ex.getRequestURI().getRawQuery() + "\n");
			send(ex, 200, "");
		} else {
			send(ex, 404, "");
		}
	}

	// cad-service.example, tuku.drawhub.example: the daily drawing = the newest CODE.dwg in share/
	private void daily(HttpExchange ex, String path) throws IOException {
		if (!path.equals("/minicad/phone_cad.php")) {
			send(ex, 404, "");
			return;
		}
		File newest = null;
		File[] files = share.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().endsWith(".dwg") && (newest == null || files[i].lastModified() > newest.lastModified())) {
				newest = files[i];
			}
		}
		if (newest == null) {
			send(ex, 404, "");
			return;
		}
		String code = newest.getName().substring(0, newest.getName().length() - 4);
		File txt = new File(share, code + ".txt");
		String name = txt.isFile() ? new String(Files.readAllBytes(txt.toPath()), "GB2312").split("\r?\n")[0] : code;
		sendRoot(ex, "code", code, "name", name, "size", (newest.length() / 1024 + 1) + "K");
	}

	// drawhub.example, (www.)cad-share.example, convert.example: share/ files; the last two store uploads there.
	// Converting needs the CAD engine: convert.example copies the upload to UUID_t3.dwg and writes UUID.txt = 1
	private void shareFiles(HttpExchange ex, String host, String path) throws IOException {
		if (path.equals("/upload_sharefile.php") && !host.equals("drawhub.example")) {
			Map<String, byte[]> parts = multipart(ex);
			File stored = inside(share, new String(parts.get("clientfile"), StandardCharsets.UTF_8));
			if (stored == null || parts.get("message") == null) {
				send(ex, 400, "");
				return;
			}
			share.mkdirs();
			Files.write(stored.toPath(), parts.get("message"));
			if (host.equals("convert.example")) {
				String uuid = stored.getName().replaceFirst("\\.dwg$", "");
				Files.write(new File(share, uuid + "_t3.dwg").toPath(), parts.get("message"));
				Files.write(new File(share, uuid + ".txt").toPath(), "1\n".getBytes(StandardCharsets.UTF_8));
			}
			send(ex, 200, "1");
		} else if (path.startsWith("/share/")) {
			sendFile(ex, inside(share, path.substring(7)));
		} else {
			send(ex, 404, "");
		}
	}

	// devices.example: goods tables (goodsN.txt) and settings (vars.txt)
	private void devices(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		if (!path.equals("/gsinf/fl.php")) {
			send(ex, 404, "");
		} else if ("control".equals(q.get("m"))) {
			String reqxml = String.valueOf(query(new String(body(ex), StandardCharsets.UTF_8)).get("reqxml"));
			Matcher m = Pattern.compile("<goods_name op='like'>(.*?)</goods_name>").matcher(reqxml);
			StringBuilder goods = new StringBuilder();
			while (m.find()) {
				for (String line : lines("goods" + q.get("tb") + ".txt")) {
					String[] np = line.split("\t");
					if (np.length == 2 && !m.group(1).isEmpty() && np[0].contains(m.group(1))
							&& goods.indexOf(xml("proName", np[0])) < 0) {
						goods.append("<goods>").append(xml("proName", np[0], "proPrice", np[1])).append("</goods>");
					}
				}
			}
			String ret = goods.length() > 0 ? "1" : "0";
			send(ex, 200, "<root>" + xml("mRet", ret) + goods + "</root>");
		} else if ("var".equals(q.get("m"))) {
			String name = String.valueOf(q.get("c"));
			for (String line : lines("vars.txt")) {
				if (line.startsWith(name + "=")) {
					sendRoot(ex, name, line.substring(name.length() + 1));
					return;
				}
			}
			send(ex, 404, "");
		} else {
			send(ex, 404, "");
		}
	}

	// ---- helpers ----

	/** The file NAME in dir, or null when NAME leads out of it. */
	private static File inside(File dir, String name) throws IOException {
		File f = new File(dir, name);
		return f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator) ? f : null;
	}

	private String fontListXml() {
		StringBuilder sb = new StringBuilder("<fonts>");
		File[] fonts = new File(data, "fonts").listFiles();
		for (int i = 0; fonts != null && i < fonts.length; i++) {
			sb.append(xml("font", fonts[i].getName()));
		}
		return sb.append("</fonts>").toString();
	}

	/** name1, value1, name2, value2 ... as <name>value</name>, the values escaped. */
	private static String xml(String... nv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nv.length; i += 2) {
			String v = nv[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			sb.append('<').append(nv[i]).append('>').append(v).append("</").append(nv[i]).append('>');
		}
		return sb.toString();
	}

	private List<String> lines(String name) throws IOException {
		File f = new File(data, name);
		return f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : Arrays.<String>asList();
	}

	private synchronized void append(String name, String text) throws IOException {
		data.mkdirs();
		OutputStream out = new FileOutputStream(new File(data, name), true);
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String kv : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
			int eq = kv.indexOf('=');
			map.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private static byte[] body(HttpExchange ex) throws IOException {
		return ex.getRequestBody().readAllBytes();
	}

	/** multipart/form-data parts by field name (loopj RequestParams: "message" file, "clientfile" text). */
	private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] delim = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write('\r');
		all.write('\n');
		all.write(body(ex));
		byte[] b = all.toByteArray();
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		for (int at = indexOf(b, delim, 0), next; at >= 0; at = next) {
			next = indexOf(b, delim, at + delim.length);
			int head = indexOf(b, crlf2, at + delim.length);
			if (next < 0 || head < 0 || head > next) {
				break;
			}
			Matcher m = Pattern.compile("; name=\"([^\"]*)\"").matcher(new String(b, at, head - at, StandardCharsets.UTF_8));
			if (m.find()) {
				parts.put(m.group(1), Arrays.copyOfRange(b, head + 4, next));
			}
		}
		return parts;
	}

	private static int indexOf(byte[] b, byte[] sub, int from) {
		outer: for (int i = from; i <= b.length - sub.length; i++) {
			for (int j = 0; j < sub.length; j++) {
				if (b[i + j] != sub[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void send(HttpExchange ex, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		if (text.startsWith("<")) {
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		}
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
	}

	/** An entity in the plainest XML: <root><name>value</name>...</root>. */
	private static void sendRoot(HttpExchange ex, String... nv) throws IOException {
		send(ex, 200, "<root>" + xml(nv) + "</root>");
	}

	private static void sendFile(HttpExchange ex, File f) throws IOException {
		if (f == null || !f.isFile()) {
			send(ex, 404, "");
		} else {
			sendBytes(ex, Files.readAllBytes(f.toPath()));
		}
	}

	/** 200 with the bytes, or 206 from N on for "Range: bytes=N-". */
	private static void sendBytes(HttpExchange ex, byte[] bytes) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = Pattern.compile("bytes=(\\d+)-").matcher(range == null ? "" : range);
		int from = m.find() ? (int) Math.min(Long.parseLong(m.group(1)), bytes.length) : -1;
		if (from >= 0) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
			bytes = Arrays.copyOfRange(bytes, from, bytes.length);
		}
		ex.sendResponseHeaders(from >= 0 ? 206 : 200, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
	}
}
