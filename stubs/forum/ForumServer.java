/*
 * Stand-in for the story forum's web site, which can't be reached here. It is a small HTTP server
 * (JDK only) that serves, from a data folder, the forum list pages and thread pages that the app's
 * parsers read. The app reaches it with no change to its URLs: the JVM that runs the app sets
 * http.proxyHost=127.0.0.1 and http.proxyPort=<port>, so requests arrive in absolute form
 * ("GET http://www.tangthuvien.vn/forum/showthread.php?t=1"). It listens on 127.0.0.1 only.
 *
 * Run: java stubs/forum/ForumServer.java <port> <data folder>
 *
 * The data folder is read afresh on each request, so posts added to a thread while it runs are
 * served at once. It holds plain text files in UTF-8:
 *
 *   forums.txt    one forum a line: "<forum id> <name>". A forum not listed answers 404.
 *   prefixes.txt  one genre prefix a line: "<key> = <label>", e.g. "tien_hiep = [Tiên Hiệp]".
 *                 The key is what forumdisplay.php's prefixid= filters by, the label what a
 *                 thread's prefix link shows.
 *   t<id>.txt     one thread. Header lines "name: value" up to the first blank line:
 *                   forum:  the forum id (required)
 *                   title:  the thread's title
 *                   prefix: a key of prefixes.txt (optional)
 *                   sticky: yes, for a sticky thread (optional)
 *                   time:   the last post's time text, e.g. "Hôm nay, 10:20" or "05-03-2014, 08:15"
 *                 Then its posts, separated by lines "---". A post's lines are its HTML text; a
 *                 line "== <title>" starts a section (a button with that title and the hidden
 *                 text that follows it, up to the next section or the post's end).
 *
 * Pages: forumdisplay.php?f=F[&prefixid=K][&page=N] lists THREADS_PER_PAGE threads a page, the
 * stickies on page 1; showthread.php?t=ID[&page=N] shows POSTS_PER_PAGE posts a page.
 */
package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ForumServer {
	static final int THREADS_PER_PAGE = 10;
	static final int POSTS_PER_PAGE = 5;
	static final String FILTER = "Click to Filter Forum by this Prefixid";

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Forum stand-in on 127.0.0.1:" + args[0] + ", data " + args[1]);
	}

	public static HttpServer start(int port, File dataDir) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> handle(exchange, dataDir));
		server.start();
		return server;
	}

	static class ForumThread {
		int id;
		Map<String, String> header = new HashMap<>();
		List<String> posts = new ArrayList<>();
	}

	static void handle(HttpExchange exchange, File dataDir) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String body = null;
		try {
			int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
			if (path.endsWith("/forumdisplay.php"))
				body = forumPage(dataDir, query.get("f"), query.get("prefixid"), page);
			else if (path.endsWith("/showthread.php"))
				body = threadPage(dataDir, query.get("t"), page);
		} catch (NumberFormatException e) {
			body = null;
		}
		byte[] bytes = (body == null ? "<html><body>404 Not Found</body></html>" : body)
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> parseQuery(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw == null)
			return query;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return query;
	}

	static List<String> lines(File file) throws IOException {
		return file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)
				: new ArrayList<>();
	}

	static Map<String, String> prefixes(File dataDir) throws IOException {
		Map<String, String> labels = new HashMap<>();
		for (String line : lines(new File(dataDir, "prefixes.txt"))) {
			int eq = line.indexOf('=');
			if (eq > 0)
				labels.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
		}
		return labels;
	}

	static ForumThread readThread(File file, int id) throws IOException {
		ForumThread thread = new ForumThread();
		thread.id = id;
		List<String> lines = lines(file);
		int i = 0;
		for (; i < lines.size() && !lines.get(i).isBlank(); i++) {
			String line = lines.get(i);
			int colon = line.indexOf(':');
			if (colon > 0)
				thread.header.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		StringBuilder post = new StringBuilder();
		for (i++; i <= lines.size(); i++) {
			if (i == lines.size() || lines.get(i).trim().equals("---")) {
				if (post.length() > 0)
					thread.posts.add(post.toString());
				post.setLength(0);
			} else {
				post.append(lines.get(i)).append('\n');
			}
		}
		return thread;
	}

	/** The data folder's threads by id, in id order. */
	static TreeMap<Integer, ForumThread> threads(File dataDir) throws IOException {
		TreeMap<Integer, ForumThread> threads = new TreeMap<>();
		File[] files = dataDir.listFiles();
		if (files == null)
			return threads;
		for (File file : files) {
			String name = file.getName();
			if (name.matches("t\\d+\\.txt")) {
				int id = Integer.parseInt(name.substring(1, name.length() - 4));
				threads.put(id, readThread(file, id));
			}
		}
		return threads;
	}

	static boolean forumExists(File dataDir, String forum) throws IOException {
		for (String line : lines(new File(dataDir, "forums.txt")))
			if (line.trim().split("\\s+")[0].equals(forum))
				return true;
		return false;
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta http-equiv=\"Content-Type\" "
				+ "content=\"text/html; charset=utf-8\"><title>" + escape(title)
				+ "</title></head>\n<body>\n" + body + "</body></html>\n";
	}

	static String pageControl(int page, int total) {
		return "<a class=\"popupctrl\" href=\"#\">Trang " + page + " của " + total + "</a>";
	}

	static String forumPage(File dataDir, String forum, String prefixKey, int page)
			throws IOException {
		if (forum == null || !forumExists(dataDir, forum))
			return null;
		Map<String, String> labels = prefixes(dataDir);
		List<ForumThread> stickies = new ArrayList<>();
		List<ForumThread> normal = new ArrayList<>();
		for (ForumThread thread : threads(dataDir).values()) {
			if (!forum.equals(thread.header.get("forum")))
				continue;
			if (prefixKey != null && !prefixKey.equals(thread.header.get("prefix")))
				continue;
			if ("yes".equals(thread.header.get("sticky")))
				stickies.add(thread);
			else
				normal.add(thread);
		}
		if (stickies.isEmpty() && normal.isEmpty())
			return page("Forum " + forum, "<div id=\"content\"></div>\n");
		int total = Math.max(1, (normal.size() + THREADS_PER_PAGE - 1) / THREADS_PER_PAGE);
		StringBuilder body = new StringBuilder("<div id=\"content\">\n");
		body.append("<div id=\"below_threadlist\" class=\"threadlist\"><div class=\"pagination\">")
				.append(pageControl(page, total)).append("</div></div>\n");
		body.append("<ol id=\"stickies\" class=\"stickies\">\n");
		if (page == 1)
			for (ForumThread thread : stickies)
				body.append(threadItem(thread, forum, labels));
		body.append("</ol>\n<ol id=\"threads\" class=\"threads\">\n");
		int from = (page - 1) * THREADS_PER_PAGE;
		for (int i = from; i < Math.min(normal.size(), from + THREADS_PER_PAGE); i++)
			body.append(threadItem(normal.get(i), forum, labels));
		body.append("</ol>\n</div>\n");
		return page("Forum " + forum, body.toString());
	}

	static String threadItem(ForumThread thread, String forum, Map<String, String> labels) {
		StringBuilder li = new StringBuilder("<li class=\"threadbit\" id=\"thread_" + thread.id
				+ "\">\n<div class=\"threadinfo\"><h3 class=\"threadtitle\">");
		String key = thread.header.get("prefix");
		if (key != null && labels.containsKey(key))
			li.append("<span class=\"prefix understate\"><a title=\"").append(FILTER)
					.append("\" href=\"forumdisplay.php?f=").append(forum).append("&amp;prefixid=")
					.append(key).append("\">").append(escape(labels.get(key))).append("</a></span> ");
		li.append("<a class=\"title\" href=\"showthread.php?t=").append(thread.id).append("\">")
				.append(escape(thread.header.getOrDefault("title", ""))).append("</a></h3></div>\n");
		int replies = Math.max(0, thread.posts.size() - 1);
		// Here the view count is computed from the reply count as replies * 7 + 3 (4 replies give
		// 31), and the last poster is always the fixed text "thành viên". A real forum shows the
		// views it counted and the last poster's name.
		li.append("<ul class=\"threadstats td alt\"><li>Trả lời: <a href=\"#\">")
				.append(String.format(Locale.US, "%,d", replies)).append("</a></li><li>Xem: ")
				.append(replies * 7 + 3).append("</li></ul>\n");
		li.append("<dl class=\"threadlastpost td\"><dt>Bài cuối</dt><dd>bởi thành viên</dd><dd>")
				.append(escape(thread.header.getOrDefault("time", ""))).append("</dd></dl>\n</li>\n");
		return li.toString();
	}

	static String threadPage(File dataDir, String id, int page) throws IOException {
		if (id == null || !id.matches("\\d+"))
			return null;
		File file = new File(dataDir, "t" + id + ".txt");
		if (!file.isFile())
			return null;
		ForumThread thread = readThread(file, Integer.parseInt(id));
		int total = Math.max(1, (thread.posts.size() + POSTS_PER_PAGE - 1) / POSTS_PER_PAGE);
		StringBuilder body = new StringBuilder("<div id=\"pagination_top\" class=\"pagination_top\">"
				+ "<form action=\"showthread.php\"><span>" + pageControl(page, total)
				+ "</span></form></div>\n<ol id=\"posts\" class=\"posts\">\n");
		int from = (page - 1) * POSTS_PER_PAGE;
		for (int i = from; i < Math.min(thread.posts.size(), from + POSTS_PER_PAGE); i++) {
			body.append("<li class=\"postbit\" id=\"post_").append(i + 1).append("\">\n")
					.append("<div class=\"posthead\"><div class=\"postdate\"><span class=\"nodecontrols\">")
					.append("<a class=\"postcounter\" href=\"#post").append(i + 1).append("\">#")
					.append(i + 1).append("</a></span></div></div>\n")
					.append("<div class=\"postdetails\"><div class=\"postbody\"><div class=\"content\">")
					.append("<div id=\"post_message_").append(i + 1).append("\"><blockquote class=\"postcontent\">\n")
					.append(postHtml(thread.posts.get(i)))
					.append("</blockquote></div></div></div></div>\n</li>\n");
		}
		body.append("</ol>\n");
		return page(thread.header.getOrDefault("title", ""), body.toString());
	}

	/** A post's text, each section as a button and its hidden text inside one wrapper. */
	static String postHtml(String post) {
		StringBuilder html = new StringBuilder();
		boolean inSection = false;
		for (String line : post.split("\n")) {
			if (line.startsWith("== ")) {
				if (inSection)
					html.append("</div></div></div>\n");
				html.append("<div class=\"spoiler\"><div class=\"spoiler-head\"><input type=\"button\" value=\"")
						.append(escape(line.substring(3).trim()))
						.append("\"></div><div class=\"spoiler-body\"><div style=\"display: none;\">\n");
				inSection = true;
			} else {
				html.append(line).append('\n');
			}
		}
		if (inSection)
			html.append("</div></div></div>\n");
		return html.toString();
	}
}
