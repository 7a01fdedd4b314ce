/*
 * Stand-in for the quest download server (http://downloads.example/OTA/quest.txt), which can't be
 * had here. A plain HTTP server on this machine: GET /<path> answers 200 with the file
 * <folder>/<path> and its Content-Length (QuestDownloader reads exactly that many bytes), or 404.
 *
 * Run: java stubs/QuestServer.java [port] [folder]     (defaults: 8080, stubs/files)
 */
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class QuestServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		final File root = new File(args.length > 1 ? args[1] : "stubs/files").getCanonicalFile();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
			boolean found = file.isFile() && file.getPath().startsWith(root.getPath());
			byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + (found ? 200 : 404));
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		System.out.println("Quest server on http://127.0.0.1:" + port + "/ serving " + root);
	}
}
