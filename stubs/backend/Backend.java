/*
 * Stand-in for the app's own backend and for the video sites it reads, which cannot be reached
 * here. One HTTP server on 127.0.0.1:80 answers for every host name the app names (stubs/hosts
 * points them here); it dispatches on the path alone and computes every answer from its catalog
 * (stubs/backend/catalog.txt): channels, videos, the newest app version and its APK.
 */
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class Backend {
	public static final String MEDIA_HOST = "media.videosite.example";

	/** The query strings of the play reports (mvv.php) received, oldest first. */
	public static final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

	static String version = "";
	static final List<String> scriptSites = new ArrayList<String>();
	static final Map<String, String[]> channels = new LinkedHashMap<String, String[]>();
	static final List<String[]> videos = new ArrayList<String[]>();
	private static ServerSocket server;
	private static Thread acceptor;

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
		System.out.println("backend stand-in on 127.0.0.1:" + server.getLocalPort());
		Thread.currentThread().join();
	}

	/** Starts the server once in this class loader; a port already taken is left to its owner. */
	public static synchronized void start(int port) throws IOException {
		if (server != null)
			return;
		if (videos.isEmpty())
			load("stubs/backend/catalog.txt");
		ServerSocket socket = new ServerSocket();
		socket.setReuseAddress(true);
		try {
			socket.bind(new InetSocketAddress("127.0.0.1", port));
		} catch (BindException e) {
			socket.close();
			return;
		}
		server = socket;
		final ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		acceptor = new Thread(() -> {
			while (true) {
				try {
					final Socket s = socket.accept();
					pool.execute(() -> handle(new Exchange(s)));
				} catch (IOException e) {
					return;
				}
			}
		}, "backend");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** One request on its own connection: the request line and headers in, one answer out. */
	static class Exchange {
		final Socket socket;
		String target = "/";
		final Map<String, String> headers = new HashMap<String, String>();
		final Map<String, String> responseHeaders = new LinkedHashMap<String, String>();

		Exchange(Socket socket) {
			this.socket = socket;
			try {
				InputStream in = new BufferedInputStream(socket.getInputStream());
				// The method, the first word of the request line, is dropped: a HEAD or POST gets
				// the same answer as a GET, body included. Under HTTP, a HEAD answer carries the
				// headers only.
				String[] request = line(in).split(" ");
				if (request.length > 1)
					target = request[1];
				for (String h = line(in); !h.isEmpty(); h = line(in))
					if (h.indexOf(':') > 0)
						headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
			} catch (IOException e) {
				// answered with the defaults
			}
		}

		static String line(InputStream in) throws IOException {
			StringBuilder sb = new StringBuilder();
			for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
				if (c != '\r')
					sb.append((char) c);
			return sb.toString();
		}

		void send(int code, byte[] body) throws IOException {
			StringBuilder head = new StringBuilder("HTTP/1.1 " + code + (code == 206 ? " Partial Content" : code < 300 ? " OK" : code < 400 ? " Found" : " Not Found") + "\r\n");
			for (Map.Entry<String, String> h : responseHeaders.entrySet())
				head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
			head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(head.toString().getBytes(StandardCharsets.UTF_8));
			out.write(body);
			out.flush();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already gone
			}
		}
	}

	/** Closes the port: the app's requests are refused, as when the network is down. */
	public static synchronized void stop() throws IOException {
		if (server == null)
			return;
		server.close();
		try {
			acceptor.join(); // the port is let go only once its accept() has returned
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		server = null;
	}

	static void load(String file) throws IOException {
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (f[0].equals("version"))
				version = f[1];
			else if (f[0].equals("script"))
				scriptSites.add(f[1]);
			else if (f[0].equals("channel"))
				channels.put(f[1], f);
			else if (f[0].equals("video"))
				videos.add(f);
		}
	}

	// video fields
	static final int ID = 1, CH = 2, SITE = 3, VID = 4, TITLE = 5, TEXT = 6, MP4 = 7, NICE = 8, TIME = 9, SIZE = 10;

	static void handle(Exchange ex) {
		try {
			// dispatch on the raw target: the app asks "//channel.php" too
			String target = ex.target;
			int qi = target.indexOf('?');
			String path = (qi < 0 ? target : target.substring(0, qi)).replaceAll("/+", "/");
			Map<String, String> q = query(qi < 0 ? null : target.substring(qi + 1));
			String name = path.substring(path.lastIndexOf('/') + 1);
			String stem = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
			String[] parts = path.split("/");
			if (path.equals("/channel.php")) {
				List<String> l = new ArrayList<String>();
				for (String[] c : channels.values())
					l.add(obj("id", c[1], "name", c[2], "icon_url", "http://img.videosite.example/icon/" + c[1] + ".png",
							"flag", c[3]));
				text(ex, 200, "{\"info\":[" + String.join(",", l) + "]}");
			} else if (path.equals("/getvideo.php")) {
				List<String[]> l = inChannel(q.get("type"), "1".equals(q.get("onlymp4")));
				int i = indexOf(l, q.get("id"));
				if (l.isEmpty() || i < 0) {
					text(ex, 404, "");
					return;
				}
				String[] v = l.get(Math.floorMod(i + ("n".equals(q.get("flag")) ? -1 : 1), l.size()));
				text(ex, 200, obj("id", v[ID], "type", v[CH], "site", v[SITE], "vid", v[VID], "title", v[TITLE],
						"weibo_text", v[TEXT], "ismp4", v[MP4], "bsh", scriptSites.contains(v[SITE]) ? "need" : ""));
			} else if (path.equals("/getplaylist.php")) {
				List<String> l = new ArrayList<String>();
				for (String[] v : inChannel(q.get("channel"), "1".equals(q.get("onlymp4"))))
					l.add(obj("id", v[ID], "channel_id", v[CH], "video_site", v[SITE], "video_id", v[VID],
							"nice_weibo_video_id", v[NICE], "video_title", v[TITLE], "weibo_text", v[TEXT],
							"ismp4", v[MP4], "time", v[TIME]));
				text(ex, 200, "[" + String.join(",", l) + "]");
			} else if (path.equals("/getniceid.php")) {
				String[] v = byField(ID, q.get("id"));
				text(ex, v == null ? 404 : 200, v == null ? "" : v[NICE]);
			} else if (path.startsWith("/data/d/") && name.equals("440x0.jpg")) {
				String[] v = byField(NICE, parts[4]);
				if (v == null)
					text(ex, 404, "");
				else
					send(ex, 200, "image/jpeg", image(v[NICE], "jpg"));
			} else if (path.startsWith("/icon/") && channels.containsKey(stem)) {
				send(ex, 200, "image/png", image(stem, "png"));
			} else if (path.equals("/checkversion.php")) {
				if (newer(version, q.get("ver")))
					text(ex, 200, "{\"status\":200,\"data\":"
							+ obj("download_url", "http://apk.videoapp.example/apk/kudou-" + version + ".apk") + "}");
				else
					text(ex, 200, "{\"status\":304,\"data\":{}}");
			} else if (path.equals("/apk/kudou-" + version + ".apk")) {
				send(ex, 200, "application/vnd.android.package-archive", apk());
			} else if (path.equals("/getbsh.php")) {
				text(ex, 200, scriptSites.contains(q.get("site")) ? "bsh/" + q.get("site") + ".bsh" : "");
			} else if (path.startsWith("/bsh/") && scriptSites.contains(stem)) {
				text(ex, 200, "url = \"http://" + MEDIA_HOST + "/media/\" + site + \"_\" + vid + \".mp4\";\n");
			} else if (path.equals("/mvv.php")) {
				reports.add(target.substring(qi + 1));
				text(ex, 200, "ok");
			} else if (path.equals("/list.php")) {
				html(ex, listPage(q.get("channel")));
			} else if (path.equals("/pvs") || path.startsWith("/m3u8/") || path.equals("/v_play_ipad.php")
					|| path.startsWith("/uploads/videos/common/") || path.startsWith("/sohu/")) {
				// youku, 56, sina, yinyuetai's file and sohu's redirect to the media file
				String vid = q.containsKey("id") ? q.get("id") : q.containsKey("vid") ? q.get("vid")
						: path.startsWith("/m3u8/") ? parts[2] : stem;
				redirect(ex, vid);
			} else if (path.startsWith("/video/")) {
				// yinyuetai: the file's address stands in the page's player settings
				html(ex, "<script>\nvar player = {\n\"url\":\"http://www.yinyuetai.com/uploads/videos/common/" + name
						+ ".mp4\",\n\"w\":640 };\n</script>");
			} else if (path.equals("/v")) {
				// tudou: an XML answer whose text is the file's address
				text(ex, 200, "<v><f w=\"10\">http://" + MEDIA_HOST + "/media/" + q.get("it") + ".mp4?a=1&amp;b=2</f></v>");
			} else if (path.equals("/getvideourl.aspx")) {
				text(ex, 200, "stream_name=" + q.get("flvid") + "&host=" + MEDIA_HOST);
			} else if (path.equals("/videinfo.jhtml")) {
				text(ex, 200, "{\"allot\":\"" + MEDIA_HOST + "\",\"data\":{\"su\":[\"/sohu/" + q.get("vid") + ".mp4\"]}}");
			} else if (path.startsWith("/media/") || path.startsWith("/pomoho_video/")) {
				String vid = stem.contains("_") ? stem.substring(stem.indexOf('_') + 1) : stem;
				String[] v = byField(VID, vid);
				if (v == null)
					text(ex, 404, "");
				else
					media(ex, v);
			} else {
				text(ex, 404, "");
			}
		} catch (IOException e) {
			// the client went away, as the app's header check does after reading the length
		} finally {
			ex.close();
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	static String[] byField(int field, String value) {
		for (String[] v : videos)
			if (v[field].equals(value))
				return v;
		return null;
	}

	static List<String[]> inChannel(String ch, boolean onlyMp4) {
		List<String[]> l = new ArrayList<String[]>();
		for (String[] v : videos)
			if (v[CH].equals(ch) && (!onlyMp4 || !v[MP4].equals("0")))
				l.add(v);
		return l;
	}

	static int indexOf(List<String[]> l, String id) {
		for (int i = 0; i < l.size(); i++)
			if (l.get(i)[ID].equals(id))
				return i;
		return -1;
	}

	/** A channel's videos as a JSON array of pages of six. */
	static String pages(String ch) {
		List<String> pages = new ArrayList<String>();
		List<String> page = new ArrayList<String>();
		List<String[]> l = inChannel(ch, false);
		for (int i = 0; i < l.size(); i++) {
			String[] v = l.get(i);
			page.add(obj("id", v[ID], "channel_id", v[CH], "video_site", v[SITE], "video_title", v[TITLE],
					"video_id", v[VID], "weibo_text", v[TEXT], "ismp4", v[MP4]));
			if (page.size() == 6 || i == l.size() - 1) {
				pages.add("[" + String.join(",", page) + "]");
				page.clear();
			}
		}
		return "[" + String.join(",", pages) + "]";
	}

	static String listPage(String ch) {
		String[] c = channels.get(ch);
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + (c == null ? "" : c[2]) + "</title></head>\n"
				+ "<body><h3>" + (c == null ? "" : c[2]) + "</h3><ul id=\"list\"></ul>\n<script>\n"
				+ "var local = window.jsn ? jsn.loadLocalJson(" + Integer.parseInt(ch) + ", 1) : \"\";\n"
				+ "var pages = local ? JSON.parse(local) : " + pages(ch) + ";\n"
				+ "var ul = document.getElementById(\"list\");\n"
				+ "pages.forEach(function (page) { page.forEach(function (v) {\n"
				+ "  var li = document.createElement(\"li\"), a = document.createElement(\"a\");\n"
				+ "  a.href = \"#\"; a.textContent = v.video_title;\n"
				+ "  a.onclick = function () { jsn.startPlayer(v.video_id, String(v.id), String(v.channel_id), v.video_site,"
				+ " v.video_title, v.weibo_text || \"\", String(v.ismp4 || 0)); return false; };\n"
				+ "  li.appendChild(a); ul.appendChild(li);\n"
				+ "}); });\n</script></body></html>\n";
	}

	static boolean newer(String mine, String theirs) {
		String[] a = mine.split("\\."), b = (theirs == null ? "" : theirs).split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
			if (x != y)
				return x > y;
		}
		return false;
	}

	static String obj(String... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2)
			sb.append(i == 0 ? "" : ",").append('"').append(kv[i]).append("\":\"")
					.append(kv[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		return sb.append('}').toString();
	}

	static byte[] image(String seed, String format) throws IOException {
		BufferedImage img = new BufferedImage(88, 66, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((seed.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
		g.fillRect(0, 0, 88, 66);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}

	static byte[] apk() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("version.txt"));
		zip.write(version.getBytes(StandardCharsets.UTF_8));
		zip.close();
		return out.toByteArray();
	}

	static void redirect(Exchange ex, String vid) throws IOException {
		ex.responseHeaders.put("Location", "http://" + MEDIA_HOST + "/media/" + vid + ".mp4");
		ex.send(302, new byte[0]);
	}

	/** The video's bytes, made from its entry; "Range: bytes=N-" gets 206 and the rest. */
	static void media(Exchange ex, String[] v) throws IOException {
		int size = Integer.parseInt(v[SIZE]);
		byte[] body = new byte[size];
		for (int i = 0; i < size; i++)
			body[i] = (byte) (v[VID].charAt(i % v[VID].length()) + i / 256);
		String range = ex.headers.get("range");
		// Only an open range of the form bytes=N- is honored here, and one starting at or past the
		// end is not. A closed range such as bytes=0-99, or a start of 5000 on a 4000-byte video,
		// falls to the whole body with 200. A server that honors ranges under HTTP would send 206
		// with just bytes 0 to 99 for the first, and 416 for the second.
		int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.replaceAll("\\D", "")) : -1;
		if (from >= 0 && from < size) {
			ex.responseHeaders.put("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
			byte[] rest = new byte[size - from];
			System.arraycopy(body, from, rest, 0, rest.length);
			send(ex, 206, "video/mp4", rest);
		} else {
			send(ex, 200, "video/mp4", body);
		}
	}

	static void html(Exchange ex, String page) throws IOException {
		send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	static void text(Exchange ex, int code, String s) throws IOException {
		send(ex, code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	static void send(Exchange ex, int code, String type, byte[] body) throws IOException {
		ex.responseHeaders.put("Content-Type", type);
		ex.send(code, body);
	}
}
