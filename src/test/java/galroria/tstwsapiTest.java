/*
 * Drives the console program through tstwsapi.main with scripted commands, checking its printed
 * replies for startup, help, run info, session list, snapshot and unknown requests.
 */
package galroria;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

/** Each console job through tstwsapi.main, against the stand-in in stubs/. */
class tstwsapiTest {
	/**
	 * Swaps stdin and stdout, runs main on newline-separated commands ending in exit, and restores
	 * both in finally before returning what was printed.
	 */
	private static String run(String commands) {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(commands.getBytes()));
			System.setOut(new PrintStream(buf, true));
			tstwsapi.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	void startConnectAndExit() {
		String out = run("exit\n");
		assertTrue(out.contains("Create success, handle = 0, connect to wss://server.example success!"), out);
		assertTrue(out.endsWith(">>exit success.\n"), out);
		// Exiting leaves handle 0 disconnected.
		assertEquals(jniwsapi.ST_DISCONNECT, jniwsapi.getStatus(0));
	}

	@Test
	void help() {
		String out = run("help\nexit\n");
		// Three pieces means the rdb_listsession line appears twice.
		assertEquals(3, out.split("  rdb_listsession\n").length, out);
	}

	@Test
	void getRunInfo() {
		String out = run("rdb_getruninfo\nexit\n");
		// The first request is numbered seqno 1.
		assertTrue(out.contains("{\"response\":\"rdb_getruninfo\",\"seqno\":1,\"status\":0,"), out);
		assertTrue(out.contains("\"sessions\": 1,\n\"tags\": 3"), out);
	}

	@Test
	void listSession() {
		String out = run("rdb_listsession\nexit\n");
		assertTrue(out.contains("\"handle\": 0,\n    \"user\": \"USERNAME\",\n    \"code\": \"udp://127.0.0.1:999/tstwsapi\","), out);
	}

	@Test
	void getSnap() {
		String out = run("rdb_getsnap\nexit\n");
		// Timestamps are matched only by their digit layout.
		String time = "Time=\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d; Quality=0; Value=";
		// The (?s) flag lets .* span newlines.
		assertTrue(out.matches("(?s).*js.getNodeVal\\(\"seqno\"\\) = 1\n.*"), out);
		assertTrue(out.matches("(?s).*\nName=d0.f01.pv; " + time + "25.5\nName=d0.i01.pv; " + time
				+ "100\nName=d0.str01.pv; " + time + "running normally\n.*"), out);
	}

	@Test
	void unknownCommand() {
		// Must match the program's reply text exactly.
		assertTrue(run("rdb_nothing\nexit\n").contains(">>unkown request!\n"));
	}
}
