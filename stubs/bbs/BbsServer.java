/*
 * Stand-in for the page's server (the BBS script at the applet's "cgi" address) that takes the
 * uploaded picture. It takes the body apart in the order DrawingCanvas.submitPicture writes it:
 * 37 fields, each a one-byte length and its text (name, action count, minutes, seconds, the three
 * counts, max layers, 18 tool counts, 11 brush counts); two "Content-type:string" strings; an
 * optional "Content-type:catalog/F" image; the "Content-type:image/F" image (F 0 is PNG, 1 JPEG);
 * an optional "Content-type:animation/" archive. It stores the picture as FOLDER/N.png or N.jpg,
 * the catalog image as FOLDER/N-catalog.png or .jpg, the archive as FOLDER/N.oeb, and one line of
 * the fields in FOLDER/posts.txt, and answers 200. A body it can't take apart gets 400 and nothing
 * is written.
 *
 * java stubs/bbs/BbsServer.java PORT FOLDER     (listens on localhost only)
 */
package bbs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BbsServer {

	static final int FIELDS = 8 + 18 + 11;
	static final Charset SJIS = Charset.forName("Shift_JIS");

	final File folder;
	HttpServer server;

	public static void main(String[] args) throws IOException {
		new BbsServer(new File(args[1])).start(Integer.parseInt(args[0]));
	}

	public BbsServer(File folder) {
		this.folder = folder;
	}

	/** Starts listening on localhost; port 0 takes a free one. Returns the port. */
	public int start(int port) throws IOException {
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		int status = 405;
		if (exchange.getRequestMethod().equals("POST")) {
			byte[] body = exchange.getRequestBody().readAllBytes();
			status = store(body) ? 200 : 400;
		}
		byte[] answer = (status == 200 ? "ok\n" : "error\n").getBytes(SJIS);
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/** Takes the body apart; writes the post and returns true only if every part is there. */
	synchronized boolean store(byte[] body) throws IOException {
		List<String> fields = new ArrayList<>();
		int pos = 0;
		for (int i = 0; i < FIELDS; i++) {
			if (pos >= body.length) return false;
			int length = body[pos++] & 0xFF;
			if (pos + length > body.length) return false;
			String text = new String(body, pos, length, SJIS);
			if (i > 0 && !text.matches("-?[0-9]+")) return false;
			fields.add(text);
			pos += length;
		}
		String marker = "Content-type:string\r\n\r\n";
		if (indexOf(body, marker, pos) != pos) return false;
		int second = indexOf(body, marker, pos + marker.length());
		if (second < 0) return false;
		int next = indexOf(body, "Content-type:", second + marker.length());
		if (next < 0) return false;
		fields.add(new String(body, pos + marker.length(), second - pos - marker.length(), SJIS));
		fields.add(new String(body, second + marker.length(), next - second - marker.length(), SJIS));

		byte[] catalog = null;
		int catalogFormat = 0;
		if (indexOf(body, "Content-type:catalog/", next) == next) {
			catalogFormat = body[next + 21] - '0';
			int start = next + "Content-type:catalog/F\r\n\r\n".length();
			next = indexOf(body, "Content-type:image/", start);
			if (next < 0 || start > body.length) return false;
			catalog = Arrays.copyOfRange(body, start, next);
		}
		String image = "Content-type:image/F\r\n\r\n";
		if (indexOf(body, "Content-type:image/", next) != next || next + image.length() > body.length) return false;
		int format = body[next + image.length() - 5] - '0';
		if (format < 0 || format > 1 || catalogFormat < 0 || catalogFormat > 1) return false;
		int start = next + image.length();
		String animation = "\r\nContent-type:animation/\r\n\r\n";
		int end = indexOf(body, animation, start);
		byte[] archive = null;
		if (end >= 0) {
			archive = Arrays.copyOfRange(body, end + animation.length(), body.length);
		} else {
			end = body.length; // without the archive the "\r\n" after the picture stays in the writer, unsent
		}
		byte[] picture = Arrays.copyOfRange(body, start, end);

		File posts = new File(folder, "posts.txt");
		int number = posts.exists() ? Files.readAllLines(posts.toPath(), SJIS).size() + 1 : 1;
		String[] endings = {".png", ".jpg"};
		write(new File(folder, number + endings[format]), picture);
		if (catalog != null) write(new File(folder, number + "-catalog" + endings[catalogFormat]), catalog);
		if (archive != null) write(new File(folder, number + ".oeb"), archive);
		try (FileOutputStream out = new FileOutputStream(posts, true)) {
			out.write((number + "\t" + String.join("\t", fields) + "\n").getBytes(SJIS));
		}
		return true;
	}

	static void write(File file, byte[] data) throws IOException {
		Files.write(file.toPath(), data);
	}

	static int indexOf(byte[] data, String text, int from) {
		byte[] pattern = text.getBytes(SJIS);
		for (int i = Math.max(from, 0); i + pattern.length <= data.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) j++;
			if (j == pattern.length) return i;
		}
		return -1;
	}
}
