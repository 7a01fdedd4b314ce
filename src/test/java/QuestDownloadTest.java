/*
 * Serves a one-byte body and a redirect to it from a local HTTP server, then runs script action op
 * 8 against those paths, a missing file and a closed port. It checks the status of the download
 * thread and the byte left in MainGameCanvas.downloadedQuest, which EventCheck kind 6 reads back.
 * The server runs once for the class. Each test starts in state 9 with the stored byte at -1, and
 * download() waits on Requirement.questDownload before it reads the status.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Script action op 8 fetches the quest file with QuestDownloader from ScriptCommand.questUrl;
 * state 25 shows the outcome, and EventCheck kind 6 reads the digit that came back.
 */
public class QuestDownloadTest {
	private static HttpServer server;
	private static String base;

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 has the system pick a free port, and base is built from the bound port after
		// start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/OTA/quest.txt", exchange -> {
			byte[] body = "2".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.createContext("/OTA/moved", exchange -> {
			// base is read when a request arrives, after serve has set it, not when the handler is
			// created.
			exchange.getResponseHeaders().add("Location", base + "/OTA/quest.txt");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Before
	public void setUp() throws Exception {
		Phone.start();
		MainGameCanvas.state = 9;
		MainGameCanvas.downloadedQuest = new byte[] {-1, 0};
	}

	/** Runs op 8 from a script to the end of the download; returns its status. */
	private static int download(String url) throws Exception {
		ScriptCommand.questUrl = url;
		ScriptCommand command = new ScriptCommand(new Requirement());
		command.kind = 2;
		command.op = 8;
		// One update leaves op 8 unfinished and switches to state 25 at once, while the fetch goes
		// on in Requirement.questDownload.
		assertFalse(command.update());
		assertEquals(25, MainGameCanvas.state);
		// Waits at most 10 seconds, and the status is read even if the thread has not ended.
		Requirement.questDownload.join(10000);
		return Requirement.questDownload.getStatus();
	}

	private static boolean fetched(int digit) {
		EventCheck check = new EventCheck(new Requirement());
		check.kind = 6;
		check.expected = digit;
		return check.evaluate();
	}

	@Test
	public void theServedFileReplacesTheSettingAndKind6ReadsItsDigit() throws Exception {
		assertTrue(fetched(-1));
		assertEquals(1, download(base + "/OTA/quest.txt"));
		// The stored byte is the character '2' (50), yet kind 6 with expected 2 matches it.
		assertEquals('2', MainGameCanvas.downloadedQuest[0]);
		assertTrue(fetched(2));
		assertFalse(fetched(1));
		assertFalse(fetched(-1));
		// a redirect is followed to its location
		MainGameCanvas.downloadedQuest = new byte[] {-1, 0};
		assertEquals(1, download(base + "/OTA/moved"));
		assertTrue(fetched(2));
	}

	@Test
	public void aMissingFileOrNoServerFails() throws Exception {
		assertEquals(-1, download(base + "/OTA/none.txt"));
		// A port that was just bound and released has no listener, so the connection is refused.
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		assertEquals(-1, download("http://127.0.0.1:" + port + "/OTA/quest.txt"));
	}
}
