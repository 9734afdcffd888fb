/*
 * Stand-in for the book shop server, which cannot be had: on the JDK's HTTP server at 127.0.0.1.
 * GET /booklist lists the book packages (*.vsc) of its folder as
 * {"url": its own address, "list": [{"id", "name", "size", "preview", "path"}, ...]} with
 * non-ASCII written as \\uXXXX; any other path serves the file of that name from the folder.
 * A book's name is the NAME record of its package and its preview is the PNG of the same base name.
 */
package shopstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class ShopServer {

	private final HttpServer mServer;
	private final File mFolder;

	private ShopServer(File folder) throws IOException {
		mFolder = folder;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String name = exchange.getRequestURI().getPath().substring(1);
				File file = new File(mFolder, name);
				if (name.equals("booklist"))
					send(exchange, 200, bookList().getBytes(StandardCharsets.US_ASCII));
				else if (!name.contains("/") && file.isFile())
					send(exchange, 200, Files.readAllBytes(file.toPath()));
				else
					send(exchange, 404, new byte[0]);
			}
		});
		mServer.start();
	}

	/**
	 * Serves folder on a free port of 127.0.0.1.
	 */
	public static ShopServer start(File folder) throws IOException {
		return new ShopServer(folder);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	private String bookList() throws IOException {
		File[] books = mFolder.listFiles((dir, name) -> name.endsWith(".vsc"));
		Arrays.sort(books);
		StringBuilder json = new StringBuilder("{\"url\":\"" + getUrl() + "\",\"list\":[");
		for (int i = 0; i < books.length; i++) {
			String base = books[i].getName().substring(0, books[i].getName().length() - 4);
			json.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1)
					.append(",\"name\":\"").append(escape(packName(books[i])))
					.append("\",\"size\":\"").append(books[i].length())
					.append("\",\"preview\":\"").append(base).append(".png")
					.append("\",\"path\":\"").append(books[i].getName()).append("\"}");
		}
		return json.append("]}").toString();
	}

	/**
	 * The NAME record that follows the package's first line: "NAME <n>", then n bytes of UTF-8.
	 */
	private static String packName(File book) throws IOException {
		byte[] data = Files.readAllBytes(book.toPath());
		int lineStart = indexOf(data, 0) + 1;
		int lineEnd = indexOf(data, lineStart);
		String line = new String(data, lineStart, lineEnd - lineStart, StandardCharsets.US_ASCII);
		int length = Integer.parseInt(line.substring("NAME ".length()));
		return new String(data, lineEnd + 1, length, StandardCharsets.UTF_8);
	}

	private static int indexOf(byte[] data, int from) {
		for (int i = from; i < data.length; i++)
			if (data[i] == '\n')
				return i;
		throw new IllegalArgumentException("no line at " + from);
	}

	private static String escape(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c < 0x80)
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
