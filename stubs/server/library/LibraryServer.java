// Stand-in for the online library website and the app's update site, which cannot be reached
// from here. A small local HTTP server that renders the library's pages from the data files in
// stubs/server/data, in the shapes that WolContentLoader, WolBibleContentLoader and
// LoadOnlineContentInCache parse:
//   library.txt  the publication tree: each indented level is a list page, "title = file" a
//                chapter page whose paragraph containers are in chapters/<file>
//   bible.txt    "<book number> <chapter> <verse> <text>" per verse
//   img/         the images, update/ the update site's files
package library;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class LibraryServer {
	public static final int PORT = 18480;
	static final String ROOT_LIST = "/de/wol/pref/r10/lp-x";
	static final String LIST = "/de/wol/lv/r10/lp-x/0";
	static final String CHAPTER = "/de/wol/d/r10/lp-x/";
	static final String BIBLE_LIST = "/de/wol/binav/r10/lp-x/Rbi8/X/1986/";
	static final String BIBLE_CHAPTER = "/de/wol/b/r10/lp-x/Rbi8/X/1986/";
	static final File DATA = new File("stubs/server/data");

	private static HttpServer server;

	/** One node of library.txt: a list page with its entries, or a chapter page's file. */
	static class Node {
		String title;
		String file;
		List<Node> children = new ArrayList<Node>();
	}

	/** Starts the server once per process on 127.0.0.1:PORT (a test sandbox of its own finds it running). */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		} catch (BindException alreadyServing) {
			return;
		}
		server.createContext("/", LibraryServer::handle);
		server.start();
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		try {
			body = route(path);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	static byte[] route(String path) throws IOException {
		if (path.startsWith("/jw_helper/"))
			return read(new File(DATA, "update/" + path.substring(11)));
		if (path.startsWith("/img/"))
			return read(new File(DATA, "img/" + path.substring(5)));
		if (path.equals(ROOT_LIST))
			return listPage(library().children, LIST);
		if (path.startsWith(LIST)) {
			Node node = library();
			String position = path.substring(LIST.length());
			for (String index : position.split("/"))
				if (!index.isEmpty())
					node = node.children.get(Integer.parseInt(index));
			return listPage(node.children, path);
		}
		if (path.startsWith(CHAPTER))
			return page("<div id=\"content\">\n" + new String(read(new File(DATA, "chapters/" + path.substring(CHAPTER.length()))), StandardCharsets.UTF_8) + "</div>");
		if (path.startsWith(BIBLE_LIST))
			return bibleChapterList(Integer.parseInt(path.substring(BIBLE_LIST.length())));
		if (path.startsWith(BIBLE_CHAPTER)) {
			String[] bookChapter = path.substring(BIBLE_CHAPTER.length()).split("/");
			return bibleChapter(Integer.parseInt(bookChapter[0]), Integer.parseInt(bookChapter[1]));
		}
		return null;
	}

	static byte[] read(File file) throws IOException {
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	static byte[] page(String content) {
		return ("<html><body>\n" + content + "\n</body></html>\n").getBytes(StandardCharsets.UTF_8);
	}

	/** The entries of a list page; an entry links to its own list, or to its chapter page. */
	static byte[] listPage(List<Node> entries, String url) {
		StringBuilder html = new StringBuilder("<div id=\"content\"><ul class=\"directory\">\n");
		for (int i = 0; i < entries.size(); i++) {
			Node entry = entries.get(i);
			String href = entry.file != null ? CHAPTER + entry.file : url + "/" + i;
			html.append("<li role=\"presentation\"><a href=\"").append(href).append("\"><ul><li class=\"title\">")
					.append(entry.title).append("</li></ul></a></li>\n");
		}
		return page(html.append("</ul></div>").toString());
	}

	static Node library() throws IOException {
		Node root = new Node();
		List<Node> levels = new ArrayList<Node>();
		levels.add(root);
		for (String line : Files.readAllLines(new File(DATA, "library.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			int level = (line.length() - line.replaceAll("^ +", "").length()) / 2;
			Node node = new Node();
			String[] titleFile = line.trim().split(" = ");
			node.title = titleFile[0];
			node.file = titleFile.length > 1 ? titleFile[1] : null;
			levels.get(level).children.add(node);
			while (levels.size() > level + 1)
				levels.remove(levels.size() - 1);
			levels.add(node);
		}
		return root;
	}

	/** chapter number to its verses (verse number to text) of one Bible book */
	static TreeMap<Integer, TreeMap<Integer, String>> bibleBook(int book) throws IOException {
		TreeMap<Integer, TreeMap<Integer, String>> chapters = new TreeMap<Integer, TreeMap<Integer, String>>();
		for (String line : Files.readAllLines(new File(DATA, "bible.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.split(" ", 4);
			if (fields.length == 4 && Integer.parseInt(fields[0]) == book)
				chapters.computeIfAbsent(Integer.parseInt(fields[1]), c -> new TreeMap<Integer, String>())
						.put(Integer.parseInt(fields[2]), fields[3]);
		}
		return chapters;
	}

	static byte[] bibleChapterList(int book) throws IOException {
		StringBuilder html = new StringBuilder("<div id=\"content\"><ul class=\"chapters\">\n");
		for (int chapter : bibleBook(book).keySet())
			html.append("<li class=\"chapter\"><a href=\"").append(BIBLE_CHAPTER).append(book).append('/').append(chapter)
					.append("\">").append(chapter).append("</a></li>\n");
		return page(html.append("</ul></div>").toString());
	}

	static byte[] bibleChapter(int book, int chapter) throws IOException {
		StringBuilder html = new StringBuilder("<div class=\"document bible\">\n");
		TreeMap<Integer, String> verses = bibleBook(book).get(chapter);
		if (verses != null)
			for (int verse : verses.keySet())
				html.append("<div class=\"par\"><p class=\"sb\"><span class=\"dv\" id=\"v").append(book).append('_').append(chapter)
						.append('_').append(verse).append("\">").append(verse).append(" </span>").append(verses.get(verse)).append("</p></div>\n");
		return page(html.append("</div>").toString());
	}
}
