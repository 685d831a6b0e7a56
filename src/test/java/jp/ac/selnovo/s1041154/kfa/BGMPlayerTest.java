package jp.ac.selnovo.s1041154.kfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.SourceDataLine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.reflect.ReflectionFactory;

class BGMPlayerTest {

	/** Writes a .mid of ten short notes (240 ticks, 0.25 s at 120 bpm) plus a tail of the given length. */
	private static File writeMidi(Path path, int tail) throws Exception {
		Sequence seq = new Sequence(Sequence.PPQ, 480);
		Track track = seq.createTrack();
		for (int i = 0; i < 10; i++) {
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60 + i, 90), i * 24));
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60 + i, 0), i * 24 + 24 + tail));
		}
		File file = path.toFile();
		MidiSystem.write(seq, 0, file);
		return file;
	}

	@Test
	void midiIntroHandsOverToMainTrackThatPlaysOnceAndStops(@TempDir Path dir) throws Exception {
		// Config's constructor needs the game window; a Config is made the way Config.load's
		// deserialization makes one, with MIDI (bit 1) as the only music path.
		Config config = (Config) ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(Config.class, Object.class.getDeclaredConstructor())
				.newInstance();
		config.numberReserve = new int[] { 1, 47624, 47624 };
		config.stringReserve = new String[] { "localhost", "Real Time Sequencer" };
		BGMPlayer.config = config;
		File intro = writeMidi(dir.resolve("intro1.mid"), 0);
		File main = writeMidi(dir.resolve("bgm1.mid"), 48);
		long mainTicks = MidiSystem.getSequence(main).getTickLength();

		BGMPlayer player = new BGMPlayer();
		// slot 0 holds the main track and slot 1 its intro, as CharaFile.getBGMFiles gives them
		player.play(new File[] { main, intro, null, null, null, null, null, null }, true);
		long deadline = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < deadline
				&& (player.sequence == null || player.sequence.getTickLength() != mainTicks || player.isPlaying()))
			Thread.sleep(5);
		assertEquals(mainTicks, player.sequence.getTickLength());
		// after the main track's end the sequencer must stay stopped (the VS screen waits for this)
		for (int i = 0; i < 100; i++) {
			assertFalse(player.isPlaying());
			Thread.sleep(5);
		}
		player.sequencer.close();
	}

	@Test
	void pausedSampledMusicResumesWhileAnIdleSequencerExists() throws Exception {
		// As loadplay leaves a non-looping WAV with MIDI enabled: the MIDI attempt made a
		// sequencer and failed, and a line (here one that logs the calls the player makes on it)
		// plays the file. The window is iconified (pause) and restored (start).
		BGMPlayer player = new BGMPlayer();
		player.sequencer = MidiSystem.getSequencer(false);
		List<String> calls = new ArrayList<>();
		player.audioLine = (SourceDataLine) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SourceDataLine.class }, (proxy, method, args) -> {
					calls.add(method.getName());
					return method.getName().equals("isActive") ? Boolean.TRUE : null;
				});
		player.audioStream = new AudioInputStream(new ByteArrayInputStream(new byte[8000]), new AudioFormat(8000, 8, 1, true, false), 8000);
		player.pause();
		player.start();
		assertEquals(List.of("isActive", "stop", "start"), calls);
	}
}
