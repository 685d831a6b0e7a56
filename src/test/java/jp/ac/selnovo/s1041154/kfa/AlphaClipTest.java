package jp.ac.selnovo.s1041154.kfa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Loads clips as the skin and character readers do, and plays them on a ClipPlayer whose line
 * (this machine has no sound card) takes 800 bytes a step, 0.1 s at 8000 bytes a second, and
 * logs each write.
 */
/** ClipPlayer.run reads KfAlpha.kfa.winUtil, which the stand-in leaves null. */
class AlphaClipTest extends StandInKfAlpha {

	@Test
	void aClipFromAURLThatArrivesInPartsKeepsAllItsSound() throws Exception {
		byte[] pcm = new byte[40000];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (byte) (i % 200 + 20);
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length), AudioFileFormat.Type.WAVE, wav);
		byte[] file = wav.toByteArray();
		// the second half of the file comes a moment after the first, as over a network
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, file.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(file, 0, file.length / 2);
				out.flush();
				Thread.sleep(200);
				out.write(file, file.length / 2, file.length - file.length / 2);
			} catch (InterruptedException e) {
			}
		});
		server.start();
		try {
			AlphaClip clip = new AlphaClip(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/voice.wav"), false);
			assertArrayEquals(pcm, clip.audioData);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void playingAClipAgainWhileItPlaysRestartsItOnOneThread() throws Exception {
		List<Object[]> writes = new CopyOnWriteArrayList<>();
		ClipPlayer player = player(writes);
		AlphaClip clip = clip(8000);
		player.play(clip);
		Thread.sleep(350);
		player.play(clip);
		waitWhilePlaying(player);
		// From the restart's first write on, only the restart writes, and it writes the whole clip.
		int from = 0;
		while (writes.get(from)[0] == writes.get(0)[0])
			from++;
		int written = 0;
		for (Object[] w : writes.subList(from, writes.size())) {
			assertEquals(writes.get(from)[0], w[0], "an earlier play still writes");
			written += (Integer) w[1];
		}
		assertEquals(8000, written);
	}

	@Test
	void aLoopRepeatsUntilClosedAndClosingReleasesTheLine() throws Exception {
		List<Object[]> writes = new CopyOnWriteArrayList<>();
		ClipPlayer player = player(writes);
		player.loop(clip(1600));
		Thread.sleep(700);
		assertTrue(player.isPlaying(), "the loop ended");
		player.close();
		assertFalse(player.isPlaying());
		int written = 0;
		for (Object[] w : writes)
			written += w[1] == null ? 0 : (Integer) w[1];
		assertTrue(written > 1600 * 2, written + " bytes written");
		assertTrue(writes.stream().anyMatch(w -> w[1] == null), "line left open");
	}

	private static AlphaClip clip(int length) {
		AlphaClip clip = new AlphaClip();
		clip.audioData = new byte[length];
		return clip;
	}

	/** A player on a line that logs {thread, length} for each write and {thread, null} when closed. */
	private static ClipPlayer player(List<Object[]> log) throws Exception {
		SourceDataLine line = (SourceDataLine) Proxy.newProxyInstance(AlphaClipTest.class.getClassLoader(),
				new Class<?>[] { SourceDataLine.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "available":
						return 800;
					case "write":
						log.add(new Object[] { Thread.currentThread(), args[2] });
						return args[2];
					case "close":
						log.add(new Object[] { Thread.currentThread(), null });
						return null;
					default:
						return null;
					}
				});
		// The constructor asks AudioSystem for a line; the fields it sets are set here instead.
		ClipPlayer player = (ClipPlayer) unsafe().allocateInstance(ClipPlayer.class);
		set(player, "audioLine", line);
		set(player, "audioFormat", new AudioFormat(8000, 8, 1, true, false));
		set(player, "byteRate", 8000);
		return player;
	}

	private static void waitWhilePlaying(ClipPlayer player) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (player.isPlaying() && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
	}

	private static void set(Object o, String name, Object value) throws ReflectiveOperationException {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
