/*
 * Starts one loopback target that answers each chunk in upper case, then drives Main.main in this
 * JVM for forwarding, dump files and log output, and in a child JVM for argument errors that end
 * the process. Each test takes fresh local ports from freePort, and connect retries while Main is
 * still starting to listen.
 */
package de.oblelor.netapps.portfw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Runs the jobs through Main.main against a target on loopback that answers each chunk in upper case.
 */
@Timeout(60)
public class MainTest {

	/**
	 * Set once in startTarget before any test runs; every forwarding specification points here.
	 */
	private static int targetPort;

	@BeforeAll
	static void startTarget() throws IOException {
		ServerSocket target = new ServerSocket(0);
		targetPort = target.getLocalPort();
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket s = target.accept();
					Thread worker = new Thread(() -> {
						try (s) {
							byte[] buf = new byte[8192];
							for (int len; (len = s.getInputStream().read(buf)) != -1;) {
								// Upper-casing ASCII keeps the length, so exchange can read
								// exactly as many bytes as it sent.
								s.getOutputStream().write(new String(buf, 0, len).toUpperCase().getBytes());
							}
						} catch (IOException e) {
							// client gone
						}
					});
					// Daemon threads, so they never hold the test JVM open.
					worker.setDaemon(true);
					worker.start();
				} catch (IOException e) {
					// A failed accept ends the acceptor loop.
					return;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private static int freePort() throws IOException {
		// The socket is closed on return, so the port is free for Main to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Connects to a local port that Main has just been asked to listen on. */
	private static Socket connect(int port) throws Exception {
		for (int i = 0;; ++i) {
			try {
				Socket s = new Socket("127.0.0.1", port);
				// A reply that never arrives fails the read after 5 s instead of hanging the test.
				s.setSoTimeout(5000);
				return s;
			} catch (IOException e) {
				// Attempts i = 0 to 101 with 101 sleeps of 50 ms, about 5 s, before the last
				// IOException is rethrown.
				if (i > 100)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	private static String exchange(Socket s, String message) throws IOException {
		s.getOutputStream().write(message.getBytes());
		// readNBytes blocks until that many bytes arrive or the stream ends, so a short reply
		// shows up as a shorter string.
		return new String(s.getInputStream().readNBytes(message.length()));
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 100 polls, about 5 s; it returns quietly on timeout and leaves the failure to
		// the caller's assertions.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); ++i)
			Thread.sleep(50);
	}

	/** Runs Main in a child JVM, so that System.exit is reached; returns its exit code and output. */
	private static String runMain(String... args) throws Exception {
		// Same Java installation, with classes from target/classes relative to the working
		// directory.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", "target/classes", Main.class.getName()));
		cmd.addAll(List.of(args));
		// Standard error is merged into the captured output, where the usage and error messages
		// are printed.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		return "exit " + p.exitValue() + "\n" + out;
	}

	@Test
	void forwardsSeveralSpecificationsBothWays() throws Exception {
		int first = freePort();
		int second = freePort();
		// The second specification uses a host name, so name resolution is exercised along with a
		// literal address.
		Main.main(new String[] { first + ":127.0.0.1:" + targetPort, second + ":localhost:" + targetPort });
		try (Socket a = connect(first); Socket b = connect(second)) {
			assertEquals("HELLO", exchange(a, "hello"));
			assertEquals("WORLD", exchange(b, "world"));
			assertEquals("AGAIN", exchange(a, "again"));
			assertEquals("MORE", exchange(b, "more"));
		}
	}

	@Test
	void dumpsEachDirection() throws Exception {
		int port = freePort();
		// The dump file names are built from the local port, target host and target port, in the
		// working directory.
		Path fromOriginator = Path.of(port + "_127.0.0.1_" + targetPort + "_from_originator.dump");
		Path fromTarget = Path.of(port + "_127.0.0.1_" + targetPort + "_from_target.dump");
		try {
			Main.main(new String[] { "-dump", port + ":127.0.0.1:" + targetPort });
			try (Socket s = connect(port)) {
				assertEquals("DUMP ME", exchange(s, "dump me"));
			}
			assertEquals("dump me", Files.readString(fromOriginator));
			assertEquals("DUMP ME", Files.readString(fromTarget));
		} finally {
			Files.deleteIfExists(fromOriginator);
			Files.deleteIfExists(fromTarget);
		}
	}

	private static String logOf(String... options) throws Exception {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream old = System.err;
		// Auto-flush is on, so err.toString() sees each line as soon as it is printed.
		System.setErr(new PrintStream(err, true));
		try {
			int port = freePort();
			List<String> args = new ArrayList<>(List.of(options));
			args.add(port + ":127.0.0.1:" + targetPort);
			Main.main(args.toArray(new String[0]));
			try (Socket s = connect(port)) {
				assertEquals("LOG", exchange(s, "log"));
			}
			// Without options nothing is logged, so waiting would only spend the full 5 s.
			if (options.length > 0)
				await(() -> err.toString().contains("EOF on"));
			return err.toString();
		} finally {
			System.setErr(old);
		}
	}

	@Test
	void logsEventsAndChunksByOption() throws Exception {
		String verbose = logOf("-logverbose");
		assertTrue(verbose.contains("LSTN INFO: Opened ServerSocket"), verbose);
		assertTrue(verbose.contains("LSTN INFO: Accepted Socket"), verbose);
		assertTrue(verbose.contains("CONN INFO: Opened Socket"), verbose);
		// 3 is the byte count of "log".
		assertTrue(verbose.contains("CONN FINE: Forwarded 3 bytes to"), verbose);
		String log = logOf("-log");
		assertTrue(log.contains("CONN INFO: Opened Socket"), log);
		assertFalse(log.contains("Forwarded"), log);
		assertEquals("", logOf());
	}

	@Test
	void unreachableTargetDropsOnlyThatClient() throws Exception {
		int port = freePort();
		// The port from freePort has no listener, so each forwarded connection to the target
		// fails.
		Main.main(new String[] { port + ":127.0.0.1:" + freePort() });
		// A second client shows that the listener still accepts after the first failure.
		for (int i = 0; i < 2; ++i) {
			try (Socket s = connect(port)) {
				assertEquals(-1, s.getInputStream().read());
			} catch (SocketException e) {
				// a reset drops the client too
			}
		}
	}

	@Test
	void reportsUsageAndArgumentErrors() throws Exception {
		String none = runMain();
		assertTrue(none.startsWith("exit 1\n"), none);
		assertTrue(none.contains("Usage: java -jar Portfw.jar"), none);
		assertTrue(runMain("-x").contains("Unknown argument -x"));
		// -log after a specification is rejected as a pattern, so options are expected before
		// specifications.
		String late = runMain("foo:bar", "-log");
		assertTrue(late.contains("Error processing argument: foo:bar"), late);
		assertTrue(late.contains("Illegal pattern specification: -log"), late);
	}

	@Test
	void reportsLocalPortInUse() throws Exception {
		// busy stays open while the child runs, so Main's bind on that port fails.
		try (ServerSocket busy = new ServerSocket(0)) {
			String out = runMain(busy.getLocalPort() + ":127.0.0.1:" + targetPort);
			assertTrue(out.contains("Error opening socket"), out);
		}
	}

}
