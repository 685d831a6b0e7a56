package jp.ac.selnovo.s1041154.kfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Host and client both bind the game's UDP port, so each runs in its own JVM inside its own
 * network namespace (10.200.6.1 host, 10.200.6.2 client, joined by a veth pair). The namespaces
 * are made and removed here; without root the tests are skipped.
 */
class NetSyncronizerTest {

	static final int PORT = 47624;
	static final int ROUNDS = 10;
	static final String HOST_NS = "kfa6h" + ProcessHandle.current().pid();
	static final String CLIENT_NS = "kfa6c" + ProcessHandle.current().pid();
	static boolean made;

	static void ip(String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add("ip");
		for (String a : args)
			cmd.add(a);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IllegalStateException(cmd + ": " + out);
	}

	@BeforeAll
	static void makeNamespaces() throws Exception {
		assumeTrue("root".equals(System.getProperty("user.name")), "network namespaces need root");
		ip("netns", "add", HOST_NS);
		made = true;
		ip("netns", "add", CLIENT_NS);
		ip("link", "add", HOST_NS, "netns", HOST_NS, "type", "veth", "peer", "name", CLIENT_NS, "netns", CLIENT_NS);
		ip("-n", HOST_NS, "addr", "add", "10.200.6.1/24", "dev", HOST_NS);
		ip("-n", CLIENT_NS, "addr", "add", "10.200.6.2/24", "dev", CLIENT_NS);
		for (String ns : new String[] { HOST_NS, CLIENT_NS }) {
			ip("-n", ns, "link", "set", "lo", "up");
			ip("-n", ns, "link", "set", ns, "up");
		}
	}

	@AfterAll
	static void removeNamespaces() throws Exception {
		if (!made)
			return;
		try {
			ip("netns", "del", HOST_NS);
		} finally {
			ip("netns", "del", CLIENT_NS);
		}
	}

	/**
	 * Runs host and client with the given side leaving after the rounds and the client pushing
	 * its usual string, nothing or a date; returns {host, client} output.
	 */
	static String[] runPair(Path dir, String leaver, String clientPush) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String cp = System.getProperty("java.class.path");
		Process[] ps = new Process[2];
		File[] outs = new File[2];
		String[] sides = { "host", "client" };
		String[] nss = { HOST_NS, CLIENT_NS };
		for (int i = 0; i < 2; i++) {
			outs[i] = dir.resolve(sides[i] + ".txt").toFile();
			ps[i] = new ProcessBuilder("ip", "netns", "exec", nss[i], java, "-cp", cp, Peer.class.getName(),
					sides[i], Boolean.toString(sides[i].equals(leaver)), clientPush)
					.redirectErrorStream(true).redirectOutput(outs[i]).start();
		}
		String[] result = new String[2];
		boolean[] ended = new boolean[2];
		// Both sides are ended before any check, so that a side left running cannot hold the port.
		for (int i = 0; i < 2; i++) {
			ended[i] = ps[i].waitFor(20, TimeUnit.SECONDS);
			if (!ended[i])
				ps[i].destroyForcibly().waitFor();
			result[i] = Files.readString(outs[i].toPath());
		}
		for (int i = 0; i < 2; i++)
			assertTrue(ended[i], sides[i] + " never ended:\n" + result[i]);
		return result;
	}

	@Test
	void hostAndClientSwapObjectsAndInputWordsAndHostStopsWaitingWhenClientLeaves(@TempDir Path dir) throws Exception {
		String[] out = runPair(dir, "client", "object");
		StringBuilder host = new StringBuilder("object from client\n");
		StringBuilder client = new StringBuilder("object from host\n");
		for (int r = 0; r < ROUNDS; r++) {
			host.append(Peer.words(1, r)).append('\n');
			client.append(Peer.words(0, r)).append('\n');
		}
		assertEquals(host + "peer left\n", out[0]);
		assertEquals(client + "left\n", out[1]);
	}

	@Test
	void clientStopsWaitingWhenHostLeaves(@TempDir Path dir) throws Exception {
		String[] out = runPair(dir, "host", "object");
		assertTrue(out[0].endsWith("left\n"), out[0]);
		assertTrue(out[1].endsWith("\npeer left\n"), out[1]);
	}

	@Test
	void objectsFromOneSideAloneStillReachTheOther(@TempDir Path dir) throws Exception {
		String[] out = runPair(dir, "client", "nothing");
		assertTrue(out[0].startsWith("null\n" + Peer.words(1, 0) + "\n"), out[0]);
		assertTrue(out[1].startsWith("object from host\n" + Peer.words(0, 0) + "\n"), out[1]);
	}

	@Test
	void anObjectOfAClassTheGameNeverSendsIsRefused(@TempDir Path dir) throws Exception {
		String[] out = runPair(dir, "client", "date");
		assertTrue(out[0].endsWith("sync failed\n"), out[0]);
		assertTrue(out[1].endsWith("sync failed\n"), out[1]);
	}

	@Test
	void leavingMidExchangeEndsTheThread() throws Exception {
		// No peer: the host's thread waits in CLEARING for a request when the title screen disposes.
		NetSyncronizer net = new NetSyncronizer(0, 8);
		net.startClearing();
		Thread.sleep(100);
		net.dispose();
		net.join(2000);
		assertFalse(net.isAlive(), "thread still running on the closed socket");
	}

	@Test
	void leavingWhileConnectingEndsTheThread() throws Exception {
		// Nobody on the other side: the host waits for a client, the client sends to a port
		// where nobody hosts, and End on "Connecting" disposes.
		NetSyncronizer host = new NetSyncronizer(0, 8);
		int free;
		try (java.net.DatagramSocket probe = new java.net.DatagramSocket(0)) {
			free = probe.getLocalPort();
		}
		NetSyncronizer client = new NetSyncronizer("127.0.0.1", free, 8);
		for (NetSyncronizer net : new NetSyncronizer[] { host, client })
			net.startSync();
		Thread.sleep(100);
		for (NetSyncronizer net : new NetSyncronizer[] { host, client }) {
			net.dispose();
			net.join(2000);
			assertFalse(net.isAlive(), (net == host ? "host" : "client") + " thread still running on the closed socket");
		}
	}

	/**
	 * One side: swaps an object as the title screen swaps configs, then exchanges the key and
	 * button words for some frames the way KfAlpha.updateInput packs them. The leaver then
	 * disposes as the title screen does; the other starts the next frame's exchange and reports
	 * whether it ended in an error.
	 */
	static final class Peer {
		static String words(int side, int round) {
			return Integer.toHexString(0x81000000 | side << 16 | round) + " " + Integer.toHexString(0x4200 + side * 16 + round);
		}

		static int word(byte[] b, int at) {
			return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
		}

		static void put(byte[] b, int at, int v) {
			b[at] = (byte) (v >> 24);
			b[at + 1] = (byte) (v >> 16);
			b[at + 2] = (byte) (v >> 8);
			b[at + 3] = (byte) v;
		}

		public static void main(String[] args) throws Exception {
			boolean isHost = args[0].equals("host");
			boolean leaves = Boolean.parseBoolean(args[1]);
			int side = isHost ? 0 : 1;
			NetSyncronizer net = isHost ? new NetSyncronizer(PORT, 8) : new NetSyncronizer("10.200.6.1", PORT, 8);
			if (isHost || args[2].equals("object"))
				net.pushObj("object from " + args[0]);
			else if (args[2].equals("date"))
				net.pushObj(new java.util.Date(0));
			net.startSync();
			if (!net.checkSync(true)) {
				System.out.println("sync failed");
				return;
			}
			System.out.println(net.popObj());
			for (int r = 0; r < ROUNDS; r++) {
				String[] mine = words(side, r).split(" ");
				put(net.getSendData(), 2, (int) Long.parseLong(mine[0], 16));
				put(net.getSendData(), 6, Integer.parseInt(mine[1], 16));
				net.startClearing();
				net.checkClearingEnd(true);
				if (net.checkError() || net.checkClearingError()) {
					System.out.println("exchange failed");
					return;
				}
				byte[] in = net.getReceiveData();
				System.out.println(Integer.toHexString(word(in, 2)) + " " + Integer.toHexString(word(in, 6)));
			}
			if (leaves) {
				net.dispose();
				System.out.println("left");
				return;
			}
			net.startClearing();
			net.checkClearingEnd(true);
			System.out.println(net.checkError() ? "peer left" : "no error");
		}
	}
}
