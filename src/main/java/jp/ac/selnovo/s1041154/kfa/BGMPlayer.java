/*
 * Plays background music either as MIDI through a Sequencer, optionally wired to a MIDI device
 * picked by name, or as sampled audio copied from an AudioInputStream into a SourceDataLine, with
 * an optional intro before the main track and optional looping. Public play and loop overloads
 * turn Files into URLs, call stop(), and start a loader thread recorded in activeThread; loadplay
 * and setNextURL do nothing unless called from that thread, so a newer call supersedes older
 * loaders. loadplay starts the first track, and for sampled audio also starts a feeder thread that
 * copies bytes into the line. setNextURL fills the next* fields with the following track, and
 * goNextBGM promotes them when a track ends, called from the MIDI end-of-track listener or from a
 * feeder. State is shared between threads through volatile fields and this object's monitor, and
 * feeders stop once they see audioStream replaced or cleared.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public final class BGMPlayer {

	/**
	 * Size in bytes of the buffer each feeder pass allocates; each read moves up to this many
	 * bytes from the stream to the line.
	 */
	static final int EXTERNAL_BUFFER_SIZE = 128000;
	/**
	 * Shared by all players and read without a null check: stringReserve[1] names the MIDI device
	 * to open, and bits 1 and 2 of numberReserve[0] enable the MIDI and sampled playback paths.
	 */
	static Config config;
	/**
	 * Line that sampled audio is currently written to; a feeder compares it with its own snapshot
	 * to tell whether it still owns the line.
	 */
	volatile SourceDataLine audioLine;
	/**
	 * Line opened by setNextURL for the queued track, not yet started; it becomes audioLine at the
	 * handover.
	 */
	volatile SourceDataLine nextLine;
	volatile Sequencer sequencer = null;
	/**
	 * URL of the current sampled track, kept so a feeder can reopen it to play it again.
	 */
	volatile URL audioURL = null;
	volatile URL nextURL = null;
	/**
	 * Stream the feeder reads from; replacing or clearing it ends a running feeder's copy loop
	 * after its current write.
	 */
	volatile AudioInputStream audioStream = null;
	volatile AudioInputStream nextStream = null;
	/**
	 * A non-null value means MIDI playback is in use; start() and pause() ignore the sequencer
	 * while it is null.
	 */
	volatile Sequence sequence = null;
	volatile Sequence nextSequence = null;
	private MidiDevice synthesizer;
	volatile Receiver receiver = null;
	/**
	 * Filled in by getSequencer and sent by midiReset after the per-channel resets.
	 */
	volatile SysexMessage resetMessage = new SysexMessage();
	/**
	 * One message per MIDI channel, filled in by getSequencer.
	 */
	volatile ShortMessage[] mesResetAllControllers = new ShortMessage[16];
	/**
	 * When set, the end of a track restarts the current track unless a queued track takes over
	 * first.
	 */
	volatile boolean isLoop = false;
	float volume = 0.0f;
	/**
	 * Loader thread started by the latest play or loop call; loadplay and setNextURL compare it
	 * with the current thread.
	 */
	volatile Thread activeThread = null;

	/**
	 * Closes any existing sequencer (stopping playback first) and device, then searches the
	 * installed devices for one named config.stringReserve[1], opens it, and connects a sequencer
	 * without a default synthesizer to its receiver. If no device matches or the connection fails,
	 * the system default sequencer is used instead. It then builds and sends the reset messages,
	 * adds the end-of-track listener and opens the sequencer.
	 */
	public final void getSequencer() throws MidiUnavailableException {
		MidiDevice.Info[] minfo;
		if (sequencer != null) {
			stop();
			sequencer.close();
			sequencer = null;
		}
		if (synthesizer != null) {
			synthesizer.close();
			synthesizer = null;
		}
		minfo = MidiSystem.getMidiDeviceInfo();
		for (int i = 0; i < minfo.length; ++i) {
			try {
				MidiSystem.getMidiDevice(minfo[i]);
				if (minfo[i].getName().equals(config.stringReserve[1])) {
					synthesizer = MidiSystem.getMidiDevice(minfo[i]);
					synthesizer.open();
					try {
						// Waits half a second after opening the device before using it.
						Thread.sleep(500);
					} catch (InterruptedException ie) {
					}
					System.err.println("Open MIDI Device \"" + minfo[i] + "\"");
					break;
				}
			} catch (MidiUnavailableException me) {
				// A device that can't be opened is dropped and the search moves on to the next
				// entry.
				synthesizer = null;
				System.err.println(me.getMessage());
				me.printStackTrace();
			}
		}
		if (synthesizer != null) {
			try {
				// Passing false keeps the sequencer off the default synthesizer, so its only
				// output is the device receiver set below.
				sequencer = MidiSystem.getSequencer(false);
				receiver = synthesizer.getReceiver();
				sequencer.getTransmitter().setReceiver(
						receiver);
			} catch (NoSuchMethodError noMethodError) {
				// A NoSuchMethodError leaves both fields null, so the default sequencer is taken
				// below.
				sequencer = null;
				receiver = null;
				System.err.println("MIDIデバイスとの接続エラー");
				System.err.println(noMethodError.getMessage());
				noMethodError.printStackTrace();
			}
		}
		// Reached when no device was connected.
		if (sequencer == null)
			sequencer = MidiSystem.getSequencer();
		try {
			// Control change 121 (reset all controllers) on every channel
			for (int i = 0; i < 16; ++i) {
				mesResetAllControllers[i] = new ShortMessage();
				// Adding i to CONTROL_CHANGE puts the channel in the status byte, e.g. channel 3
				// gives 0xB0 + 3 = 0xB3.
				mesResetAllControllers[i].setMessage(
						ShortMessage.CONTROL_CHANGE + i, 121, 0);
			}
		} catch (InvalidMidiDataException imde) {
			imde.printStackTrace();
		}
		try {
			// GM System On
			resetMessage.setMessage(
					new byte[] { (byte) 240, (byte) 126, (byte) 127, (byte) 9,
							(byte) 1, (byte) 247 },
					6);
		} catch (InvalidMidiDataException imde) {
			imde.printStackTrace();
		}
		// Must come after both messages are built, since midiReset sends them as they stand.
		midiReset();
		sequencer.addMetaEventListener(new MetaEventListener() {

			public void meta(MetaMessage mm) {
				// 47: end of track
				if (mm.getType() == 47) {
					// goNextBGM runs first, so a queued track wins over looping; only when none
					// starts and isLoop is set is the same sequence rewound to tick 0 and
					// restarted.
					if (!goNextBGM() && isLoop)
						if (sequencer != null) {
							sequencer.setTickPosition(0L);
							sequencer.start();
						}
				}
			}
		});
		// Opened last, after the transmitter is wired and the listener is added.
		sequencer.open();
	}

	/**
	 * Sends reset-all-controllers on all 16 channels and then the reset message to the connected
	 * device, pausing 100 ms and 500 ms after; with no receiver it does nothing. The timestamp -1
	 * asks for immediate delivery.
	 */
	private void midiReset() {
		if (receiver == null)
			return;
		for (int i = 0; i < 16; ++i)
			receiver.send(mesResetAllControllers[i], -1L);
		try {
			Thread.sleep(100);
		} catch (InterruptedException ie) {
		}
		receiver.send(resetMessage, -1L);
		try {
			Thread.sleep(500);
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Opens url and stores the URL and stream as the current track. If no line supports the file's
	 * format, the stream is converted to signed 16-bit little-endian PCM with the same sample rate
	 * and channels; for stereo the frame size is 2 × 2 = 4 bytes. The line is opened for the final
	 * format but not started. A null url throws a plain Exception, which callers treat as a load
	 * failure.
	 */
	private final void getAudioLine(final URL url) throws Exception {
		if (url != null) {
			audioURL = url;
			audioStream = AudioSystem.getAudioInputStream(url);
			AudioFormat format = audioStream.getFormat();
			if (!AudioSystem.isLineSupported(new DataLine.Info(
					SourceDataLine.class, format, AudioSystem.NOT_SPECIFIED))) {
				format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
						format.getSampleRate(), 16, format.getChannels(), format
								.getChannels() * 2, format.getSampleRate(), false);
				audioStream = AudioSystem.getAudioInputStream(format,
						audioStream);
				format = audioStream.getFormat();
			}
			audioLine = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(
					SourceDataLine.class, format));
			audioLine.open(format);
		} else {
			throw new Exception();
		}
	}

	/**
	 * Same steps as getAudioLine, but stores into the queued fields so the current track keeps
	 * playing.
	 */
	private final void getNextLine(final URL url) throws Exception {
		if (url != null) {
			nextURL = url;
			nextStream = AudioSystem.getAudioInputStream(url);
			AudioFormat format = nextStream.getFormat();
			if (!AudioSystem.isLineSupported(new DataLine.Info(
					SourceDataLine.class, format, AudioSystem.NOT_SPECIFIED))) {
				format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
						format.getSampleRate(), 16, format.getChannels(), format
								.getChannels() * 2, format.getSampleRate(), false);
				nextStream = AudioSystem.getAudioInputStream(format,
						nextStream);
				format = nextStream.getFormat();
			}
			nextLine = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(
					SourceDataLine.class, format));
			nextLine.open(format);
		} else {
			throw new Exception();
		}
	}

	/**
	 * Resumes whatever is already loaded: the current line if it has a stream, and the sequencer
	 * after a MIDI reset if a sequence is set. Nothing is loaded here.
	 */
	public final synchronized void start() {
		if (audioLine != null && audioStream != null)
			audioLine.start();
		if (sequencer != null && sequence != null)
			try {
				midiReset();
				sequencer.start();
			} catch (Exception e) {
				System.err.println(e.getMessage());
				e.printStackTrace();
			}
	}

	public final synchronized void play() {
		// The flag decides what happens at track end; start() only resumes.
		isLoop = false;
		start();
	}

	public final synchronized void loop() {
		isLoop = true;
		start();
	}

	/**
	 * Reads main tracks from even indices 0, 2, 4, 6 and intros from odd indices 1, 3, 5, 7, in
	 * that order, so it indexes up to 7 whenever the array is non-empty. URLs are taken only for
	 * files that exist and are longer than 64 bytes. For example {a, null, b, i, null, null, null,
	 * null} gives main [a, b] and intro [i]. With a null or empty array or no main tracks,
	 * playback is stopped only when exitNULL is true.
	 */
	public final synchronized void play(File bgm[], boolean exitNULL) {
		if (bgm == null || bgm.length == 0) {
			if (exitNULL)
				stop();
			return;
		}
		int n = (bgm[0] != null ? 1 : 0) + (bgm[2] != null ? 1 : 0)
				+ (bgm[4] != null ? 1 : 0) + (bgm[6] != null ? 1 : 0);
		int p = (bgm[1] != null ? 1 : 0) + (bgm[3] != null ? 1 : 0)
				+ (bgm[5] != null ? 1 : 0) + (bgm[7] != null ? 1 : 0);
		if (n == 0) {
			if (exitNULL)
				stop();
			return;
		}
		URL bgmurl[] = new URL[n];
		int j = 0;
		if (bgm[0] != null && bgm[0].exists() && bgm[0].length() > 64L)
			try {
				bgmurl[j++] = bgm[0].toURL();
			} catch (MalformedURLException mue) {
			}
		if (bgm[2] != null && bgm[2].exists() && bgm[2].length() > 64L)
			try {
				bgmurl[j++] = bgm[2].toURL();
			} catch (MalformedURLException mue) {
			}
		if (bgm[4] != null && bgm[4].exists() && bgm[4].length() > 64L)
			try {
				bgmurl[j++] = bgm[4].toURL();
			} catch (MalformedURLException mue) {
			}
		if (bgm[6] != null && bgm[6].exists() && bgm[6].length() > 64L)
			try {
				bgmurl[j++] = bgm[6].toURL();
			} catch (MalformedURLException mue) {
			}
		// Without intros the main list goes straight to play(URL[]).
		if (p == 0) {
			play(bgmurl);
			return;
		}
		URL introurl[] = new URL[p];
		j = 0;
		if (bgm[1] != null && bgm[1].exists() && bgm[1].length() > 64L)
			try {
				introurl[j++] = bgm[1].toURL();
			} catch (MalformedURLException mue) {
			}
		if (bgm[3] != null && bgm[3].exists() && bgm[3].length() > 64L)
			try {
				introurl[j++] = bgm[3].toURL();
			} catch (MalformedURLException mue) {
			}
		if (bgm[5] != null && bgm[5].exists() && bgm[5].length() > 64L)
			try {
				introurl[j++] = bgm[5].toURL();
			} catch (MalformedURLException mue) {
			}
		if (bgm[7] != null && bgm[7].exists() && bgm[7].length() > 64L)
			try {
				introurl[j++] = bgm[7].toURL();
			} catch (MalformedURLException mue) {
			}
		play(bgmurl, introurl);
	}

	/**
	 * Same layout and filtering as play(File[], boolean), but hands the lists to the loop variants
	 * so the main track repeats.
	 */
	public final synchronized void loop(File bgm[], boolean exitNULL) {
		if (bgm == null || bgm.length == 0) {
			if (exitNULL)
				stop();
			return;
		}
		int n = (bgm[0] != null ? 1 : 0) + (bgm[2] != null ? 1 : 0)
				+ (bgm[4] != null ? 1 : 0) + (bgm[6] != null ? 1 : 0);
		int p = (bgm[1] != null ? 1 : 0) + (bgm[3] != null ? 1 : 0)
				+ (bgm[5] != null ? 1 : 0) + (bgm[7] != null ? 1 : 0);
		if (n == 0) {
			if (exitNULL)
				stop();
			return;
		}
		URL bgmurl[] = new URL[n];
		int j = 0;
		if (bgm[0] != null && bgm[0].exists() && bgm[0].length() > 64L)
			try {
				bgmurl[j++] = bgm[0].toURL();
			} catch (MalformedURLException mue) {
			}
		if (bgm[2] != null && bgm[2].exists() && bgm[2].length() > 64L)
			try {
				bgmurl[j++] = bgm[2].toURL();
			} catch (MalformedURLException mue) {
			}
		if (bgm[4] != null && bgm[4].exists() && bgm[4].length() > 64L)
			try {
				bgmurl[j++] = bgm[4].toURL();
			} catch (MalformedURLException mue) {
			}
		if (bgm[6] != null && bgm[6].exists() && bgm[6].length() > 64L)
			try {
				bgmurl[j++] = bgm[6].toURL();
			} catch (MalformedURLException mue) {
			}
		if (p == 0) {
			loop(bgmurl);
			return;
		}
		URL introurl[] = new URL[p];
		j = 0;
		if (bgm[1] != null && bgm[1].exists() && bgm[1].length() > 64L)
			try {
				introurl[j++] = bgm[1].toURL();
			} catch (MalformedURLException mue) {
			}
		if (bgm[3] != null && bgm[3].exists() && bgm[3].length() > 64L)
			try {
				introurl[j++] = bgm[3].toURL();
			} catch (MalformedURLException mue) {
			}
		if (bgm[5] != null && bgm[5].exists() && bgm[5].length() > 64L)
			try {
				introurl[j++] = bgm[5].toURL();
			} catch (MalformedURLException mue) {
			}
		if (bgm[7] != null && bgm[7].exists() && bgm[7].length() > 64L)
			try {
				introurl[j++] = bgm[7].toURL();
			} catch (MalformedURLException mue) {
			}
		loop(bgmurl, introurl);
	}

	/**
	 * The intro is used only when it exists. Without one, a main file whose URL can't be made
	 * stops playback.
	 */
	public final synchronized void play(File bgm, File intro) {
		URL bgmurl;
		URL introurl;
		bgmurl = introurl = null;
		if (intro != null && intro.exists())
			try {
				introurl = intro.toURL();
				bgmurl = bgm.toURL();
			} catch (Exception e) {
			}
		else
			try {
				bgmurl = bgm.toURL();
			} catch (Exception e) {
				stop();
				return;
			}
		play(bgmurl, introurl);
	}

	public final synchronized void loop(File bgm, File intro) {
		URL bgmurl;
		URL introurl;
		bgmurl = introurl = null;
		if (intro != null && intro.exists())
			try {
				introurl = intro.toURL();
				bgmurl = bgm.toURL();
			} catch (Exception e) {
			}
		else
			try {
				bgmurl = bgm.toURL();
			} catch (Exception e) {
				stop();
				return;
			}
		loop(bgmurl, introurl);
	}

	public final synchronized void play(File bgm) {
		// Any failure, including a null file, is swallowed and current playback is left as it was.
		try {
			play(bgm.toURL(), null);
		} catch (Exception e) {
		}
	}

	public final synchronized void loop(File bgm) {
		try {
			loop(bgm.toURL(), null);
		} catch (Exception e) {
		}
	}

	public final synchronized void play(final URL bgm) {
		play(bgm, null);
	}

	public final synchronized void loop(final URL bgm) {
		loop(bgm, null);
	}

	/**
	 * Stops current playback, then loads on a new thread so the caller doesn't wait for file and
	 * device opening. With an intro, the intro plays once and bgm is queued to follow; otherwise
	 * bgm plays once and any queue is cleared.
	 */
	public final synchronized void play(final URL bgm, final URL intro) {
		stop();
		(activeThread = new Thread() {

			public void run() {
				if (intro != null) {
					loadplay(intro, false);
					setNextURL(bgm);
				} else if (loadplay(bgm, false)) {
					// A superseded loader loads nothing and leaves the newer call's queue alone.
					nextSequence = null;
					nextStream = null;
					nextLine = null;
				}
			}
		}).start();
	}

	/**
	 * Like play(URL, URL) with isLoop set. The intro plays once because at its end goNextBGM or
	 * the feeder's handover switches to bgm before the loop check, and from then on bgm repeats.
	 * bgm is queued only if the intro loaded.
	 */
	public final synchronized void loop(final URL bgm, final URL intro) {
		stop();
		(activeThread = new Thread() {

			public void run() {
				if (intro != null) {
					if (loadplay(intro, true))
						setNextURL(bgm);
				} else if (loadplay(bgm, true)) {
					nextSequence = null;
					nextStream = null;
					nextLine = null;
				}
			}
		}).start();
	}

	public final synchronized void play(final URL bgm[]) {
		play(bgm, null);
	}

	public final synchronized void loop(final URL bgm[]) {
		loop(bgm, null);
	}

	/**
	 * Plays the first intro that loads and queues the first main entry setNextURL accepts. Without
	 * intros, it plays the first main entry that loads.
	 */
	public final synchronized void play(final URL bgm[], final URL intro[]) {
		stop();
		(activeThread = new Thread() {

			public void run() {
				boolean loaded = false;
				if (intro != null) {
					for (int i = 0; i < intro.length
							&& !(loaded = loadplay(intro[i], false)); i++)
						;
					if (loaded) {
						for (int i = 0; i < bgm.length && !setNextURL(bgm[i]); i++)
							;
					}
				} else {
					for (int i = 0; i < bgm.length
							&& !(loaded = loadplay(bgm[i], false)); i++)
						;
				}
				// If no entry could be loaded, the current audio fields are cleared so start() has
				// nothing to resume; a superseded loader leaves them to the newer call.
				if (!loaded && activeThread == Thread.currentThread()) {
					nextSequence = null;
					audioStream = null;
					audioLine = null;
					nextStream = null;
					nextLine = null;
				}
			}
		}).start();
	}

	public final synchronized void loop(final URL bgm[], final URL intro[]) {
		stop();
		(activeThread = new Thread() {

			public void run() {
				if (intro != null) {
					boolean loaded = false;
					for (int i = 0; i < intro.length
							&& !(loaded = loadplay(intro[i], true)); i++)
						;
					if (loaded) {
						for (int i = 0; i < bgm.length && !setNextURL(bgm[i]); i++)
							;
					}
				} else {
					// Tries main entries in order and stops at the first that loads or at the end
					// of the list.
					int i = 0;
					do {
						if (i >= bgm.length || loadplay(bgm[i], true))
							break;
						i++;
					} while (true);
					// Nothing is queued after a plain list; the loop comes from isLoop on the
					// loaded entry. A superseded loader leaves the newer call's queue alone.
					if (activeThread == Thread.currentThread()) {
						nextSequence = null;
						nextStream = null;
						nextLine = null;
					}
				}
			}
		}).start();
	}

	/**
	 * A running line or sequencer is stopped in place so start() can resume it. If it is already
	 * inactive and not looping, stop() is called instead, which clears all loaded state.
	 */
	public final synchronized void pause() {
		if (audioLine != null && audioStream != null)
			if (audioLine.isActive())
				audioLine.stop();
			else if (!isLoop)
				stop();
		// As in start(), only a loaded sequence counts: the idle sequencer left by a MIDI attempt
		// that fell back to sampled audio must not stop that audio.
		if (sequencer != null && sequence != null)
			try {
				if (sequencer.isRunning())
					sequencer.stop();
				else if (!isLoop)
					stop();
			} catch (Exception e) {
				System.err.println(e.getMessage());
				e.printStackTrace();
			}
	}

	/**
	 * Clears the loop flag, the queue and the current stream and line before halting the old line,
	 * so a running feeder sees the change and leaves its loops. The line is stopped and flushed
	 * here; a running feeder closes it once it sees audioLine changed. The sequencer is stopped
	 * but stays open.
	 */
	public final synchronized void stop() {
		SourceDataLine audio;
		isLoop = false;
		nextSequence = null;
		nextStream = null;
		nextLine = null;
		audio = audioLine;
		audioStream = null;
		audioLine = null;
		if (audio != null) {
			audio.stop();
			audio.flush();
		}
		if (sequencer != null) {
			try {
				if (sequencer.isRunning())
					sequencer.stop();
			} catch (Exception e) {
				System.err.println(e.getMessage());
				e.printStackTrace();
			}
		}
		sequence = null;
	}

	/**
	 * Returns false when no MIDI sequence is loaded. Otherwise the tempo factor is set on another
	 * thread that waits for this object's lock, so true means only that the change was scheduled.
	 */
	public final boolean setTempo(final float tempo) {
		final BGMPlayer player;
		if (sequencer == null || sequence == null)
			return false;
		player = this;
		(new Thread() {

			public void run() {
				synchronized (player) {
					sequencer.setTempoFactor(tempo);
				}
			}
		}).start();
		return true;
	}

	/**
	 * True if either output is active; reads the fields without taking the lock.
	 */
	public final boolean isPlaying() {
		return audioLine != null && audioLine.isActive()
				|| sequencer != null && sequencer.isRunning();
	}

	/**
	 * Returns false at once for a superseded loader. When bit 1 is set it tries MIDI first,
	 * creating the sequencer lazily; any failure, such as a file that isn't MIDI, falls through to
	 * sampled audio when bit 2 is set. On the sampled path it returns true once the feeder thread
	 * has started, not when the track finishes.
	 */
	private final synchronized boolean loadplay(final URL bgm, boolean isloop) {
		if (activeThread != Thread.currentThread())
			return false;
		isLoop = isloop;
		if ((config.numberReserve[0] & 1) != 0)
			try {
				if (sequencer == null)
					getSequencer();
				sequence = MidiSystem.getSequence(bgm);
				sequencer.setSequence(sequence);
				sequencer.start();
				return true;
			} catch (Exception e) {
			}
		if ((config.numberReserve[0] & 2) != 0)
			try {
				// Cleared so start() and pause() ignore a sequencer left idle by a failed MIDI
				// attempt.
				sequence = null;
				getAudioLine(bgm);
				final BGMPlayer bgmplayer = this;
				// Started before the feeder writes; each write blocks while the line's buffer is
				// full, which paces the feeder.
				audioLine.start();
				(new Thread() {

					// Each pass snapshots the loop flag and the current and queued stream and
					// line, then copies the current stream into the line until it ends or
					// audioStream is replaced.
					public void run() {
						boolean looping;
						AudioInputStream stream;
						SourceDataLine line;
						AudioInputStream queuedStream;
						do {
							int bytesRead = 0;
							boolean drain = false;
							byte abData[] = new byte[BGMPlayer.EXTERNAL_BUFFER_SIZE];
							looping = bgmplayer.isLoop;
							stream = bgmplayer.audioStream;
							line = bgmplayer.audioLine;
							queuedStream = bgmplayer.nextStream;
							SourceDataLine queuedLine = bgmplayer.nextLine;
							// stop() cleared the fields, so there is nothing left to play.
							if (stream == null || line == null)
								return;
							do {
								try {
									bytesRead = stream.read(abData, 0,
											abData.length);
									if (bytesRead >= 0)
										line.write(abData, 0, bytesRead);
								} catch (IOException ioe) {
								}
							} while (bytesRead != -1
									&& stream == bgmplayer.audioStream);
							// continue with the queued stream, if any
							if (queuedStream != null && queuedStream == bgmplayer.nextStream) {
								bgmplayer.audioStream = bgmplayer.nextStream;
								bgmplayer.audioURL = bgmplayer.nextURL;
								bgmplayer.nextStream = null;
								try {
									stream.close();
								} catch (IOException e) {
								}
								// The queued track gets its own line; after its first read the old
								// line is drained once, so the old track's tail plays out before
								// the new data is written. The old line is closed after the queued
								// stream ends.
								if (queuedLine != null
										&& queuedLine == bgmplayer.nextLine) {
									synchronized (bgmplayer) {
										bgmplayer.audioLine = queuedLine;
										bgmplayer.nextLine = null;
									}
									queuedLine.start();
									drain = false;
									do {
										try {
											bytesRead = queuedStream.read(abData, 0,
													abData.length);
											if (!drain)
												line.drain();
											drain = true;
											if (bytesRead >= 0)
												queuedLine.write(abData, 0, bytesRead);
										} catch (IOException ioe) {
										}
									} while (bytesRead != -1
											&& queuedStream == bgmplayer.audioStream);
									line.close();
								} else if (queuedLine == bgmplayer.nextLine) {
									do
										try {
											bytesRead = queuedStream.read(abData, 0,
													abData.length);
											if (bytesRead >= 0)
												line.write(abData, 0, bytesRead);
										} catch (IOException ioe) {
										}
									while (bytesRead != -1
											&& queuedStream == bgmplayer.audioStream);
								}
							}
							// Promotes anything queued since; goNextBGM starts its own feeder for
							// sampled audio, so this one ends.
							if (bgmplayer.goNextBGM())
								break;
							// Ends when not looping, when the loop flag changed during the pass,
							// or when audioStream is neither this pass's stream nor the
							// handed-over queued stream. After a handover audioURL is the queued
							// track's URL, so the reopen below repeats the main track, not the
							// intro.
							if (!looping || looping != bgmplayer.isLoop
									|| stream != bgmplayer.audioStream
									&& queuedStream != bgmplayer.audioStream)
								break;
							// reopen the current URL to loop it
							synchronized (bgmplayer) {
								// Reopens under the lock so stop() can't run in between; uses the
								// same format fallback as getAudioLine.
								try {
									stream.close();
									bgmplayer.audioStream = AudioSystem
											.getAudioInputStream(bgmplayer.audioURL);
									AudioFormat format = audioStream
											.getFormat();
									if (!AudioSystem.isLineSupported(new DataLine.Info(
											SourceDataLine.class,
											format,
											AudioSystem.NOT_SPECIFIED))) {
										format = new AudioFormat(
												AudioFormat.Encoding.PCM_SIGNED,
												format.getSampleRate(),
												16,
												format.getChannels(),
												format.getChannels() * 2,
												format.getSampleRate(), false);
										bgmplayer.audioStream = AudioSystem
												.getAudioInputStream(format,
														audioStream);
									}
								} catch (Exception ex) {
									return;
								}
							}
						} while (true);
						// The line stays open only when this feeder was looping and still owns it.
						if (line != bgmplayer.audioLine || !looping) {
							line.drain();
							line.close();
						}
						// Closes streams that are no longer current, leaving one that was promoted
						// or is being read elsewhere open.
						if (stream != null && stream != bgmplayer.audioStream)
							try {
								stream.close();
							} catch (IOException e) {
							}
						if (queuedStream != null && queuedStream != bgmplayer.audioStream)
							try {
								queuedStream.close();
							} catch (IOException e) {
							}
					}
				}).start();
				return true;
			} catch (Exception e) {
				return false;
			}
		return false;
	}

	/**
	 * Queues bgm as a MIDI sequence when bit 1 is set and it parses, clearing any sampled queue.
	 * Otherwise, when bit 2 is set, it opens an unstarted line and stream for it. If neither
	 * works, it clears the queue and returns false.
	 */
	private final synchronized boolean setNextURL(URL bgm) {
		// As in loadplay, a loader superseded by a newer play or loop call queues nothing.
		if (activeThread != Thread.currentThread())
			return false;
		if ((config.numberReserve[0] & 1) != 0)
			try {
				if (sequencer == null)
					getSequencer();
				nextSequence = MidiSystem.getSequence(bgm);
				nextLine = null;
				nextStream = null;
				return true;
			} catch (Exception e) {
			}
		nextSequence = null;
		if ((config.numberReserve[0] & 2) != 0)
			try {
				getNextLine(bgm);
				return true;
			} catch (Exception e) {
			}
		nextLine = null;
		nextStream = null;
		return false;
	}

	/**
	 * Called when a track ends; it starts the queued track and returns true, or returns false so
	 * the caller can loop or finish. A queued MIDI sequence takes priority, and clearing the audio
	 * fields makes any feeder stop.
	 */
	private final synchronized boolean goNextBGM() {
		if (sequencer != null && nextSequence != null) {
			audioLine = null;
			audioStream = null;
			try {
				sequencer.setSequence(nextSequence);
				sequencer.start();
			} catch (Exception e) {
				return false;
			}
			sequence = nextSequence;
			nextSequence = null;
			return true;
		}
		if (nextStream != null) {
			audioStream = nextStream;
			audioURL = nextURL;
			// The queued stream reuses the current line when it has none of its own; with neither,
			// nothing can be played.
			if (nextLine != null)
				audioLine = nextLine;
			if (audioLine == null)
				return false;
			nextLine = null;
			nextStream = null;
			final BGMPlayer bgmplayer = this;
			audioLine.start();
			(new Thread() {

				// Same copy-and-reopen loop as the loadplay feeder, but without queue handling: at
				// track end it either reopens audioURL to loop or finishes.
				public void run() {
					boolean looping;
					AudioInputStream stream;
					SourceDataLine line;
					do {
						int bytesRead = 0;
						byte abData[] = new byte[BGMPlayer.EXTERNAL_BUFFER_SIZE];
						looping = bgmplayer.isLoop;
						stream = bgmplayer.audioStream;
						line = bgmplayer.audioLine;
						do
							try {
								bytesRead = stream.read(abData, 0, abData.length);
								if (bytesRead >= 0)
									line.write(abData, 0, bytesRead);
							} catch (IOException ioe) {
							}
						while (bytesRead != -1
								&& stream == bgmplayer.audioStream);
						if (!looping || looping != bgmplayer.isLoop
								|| stream != bgmplayer.audioStream)
							break;
						// reopen the current URL to loop it
						synchronized (bgmplayer) {
							try {
								stream.close();
								bgmplayer.audioStream = AudioSystem
										.getAudioInputStream(bgmplayer.audioURL);
								AudioFormat format = audioStream.getFormat();
								if (!AudioSystem
										.isLineSupported(new DataLine.Info(SourceDataLine.class,
												format, AudioSystem.NOT_SPECIFIED))) {
									format = new AudioFormat(
											AudioFormat.Encoding.PCM_SIGNED,
											format.getSampleRate(), 16,
											format.getChannels(),
											format.getChannels() * 2,
											format.getSampleRate(), false);
									bgmplayer.audioStream = AudioSystem
											.getAudioInputStream(format,
													audioStream);
								}
							} catch (Exception ex) {
								return;
							}
						}
					} while (true);
					if (line != bgmplayer.audioLine || !looping) {
						line.drain();
						line.close();
					}
					if (stream != null && stream != bgmplayer.audioStream)
						try {
							stream.close();
						} catch (IOException e) {
						}
				}
			}).start();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Releases the line, sequencer and streams still held when the object is collected.
	 */
	protected void finalize() throws Throwable {
		if (audioLine != null)
			audioLine.close();
		if (sequencer != null)
			sequencer.close();
		if (nextLine != null)
			nextLine.close();
		if (audioStream != null)
			audioStream.close();
		if (nextStream != null)
			nextStream.close();
	}

}
