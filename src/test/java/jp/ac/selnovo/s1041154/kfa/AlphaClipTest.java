package jp.ac.selnovo.s1041154.kfa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Loads clips as the skin and character readers do.
 */
class AlphaClipTest {

	private KfAlpha savedKfa;

	@BeforeEach
	void setUp() throws Exception {
		// ClipPlayer.run reads KfAlpha.kfa.winUtil; an instance made without its constructor
		// (which opens a frame) has none, as on a machine without the Windows helper.
		savedKfa = KfAlpha.kfa;
		KfAlpha.kfa = (KfAlpha) unsafe().allocateInstance(KfAlpha.class);
	}

	@AfterEach
	void tearDown() {
		KfAlpha.kfa = savedKfa;
	}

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

	private static sun.misc.Unsafe unsafe() throws ReflectiveOperationException {
		Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		return (sun.misc.Unsafe) f.get(null);
	}
}
