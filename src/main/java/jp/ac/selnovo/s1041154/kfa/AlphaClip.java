/*
 * Loads a whole audio resource into memory as raw bytes plus its AudioFormat, and forwards
 * playback, volume and stop requests to one AlphaClipPlayer held in a static field that all
 * instances share. The URL constructor and readObject create that player on first use and register
 * the clip's format with it, so a bank of players exists for that format before play is called.
 * The static volume is the gain given to each newly registered format, and setVolumeAll pushes it
 * to all players. Serialization writes the sample bytes and the format fields in a fixed order,
 * and readObject reads them back in the same order.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

/* このクラスは，音声データをURLより読み込んで，
 * 音声書式の解析・読み込みを行います．
 *
 * 再生・停止・音量の管理は，
 * 共有のAlphaClipPlayerオブジェクトを通して行います．
 */

public class AlphaClip implements Serializable{
	AudioFormat audioFormat;
	/**
	 * Holds the whole stream. AlphaClipPlayer finds the players holding this clip by comparing
	 * this array's identity, not its contents.
	 */
	byte[] audioData;
	/**
	 * Shared by all clips. It stays null until a URL constructor or deserialization runs.
	 */
	static AlphaClipPlayer alphaClipPlayer;
	/**
	 * Gain given to each format registered after it is set, and pushed to all players by
	 * setVolumeAll. It starts at 0.
	 */
	static float volume = 0;
	
	/**
	 * Leaves the format and data null and creates no player.
	 */
	public AlphaClip(){}
	
	public AlphaClip(URL url) throws Exception{
		this(url, true);
	}
	
	/**
	 * When initPlayer is false, no players are created for this format. If the format was not
	 * registered elsewhere, play and loop then find no player and return null.
	 */
	public AlphaClip(URL url, boolean initPlayer) throws Exception {
		if (url == null) {
			throw new Exception();
		}
		if(alphaClipPlayer == null){
			alphaClipPlayer = new AlphaClipPlayer();
		}
		AudioInputStream ais  = AudioSystem.getAudioInputStream(url);
		AudioFormat afmt = ais.getFormat();
		try {
			// A format that no SourceDataLine can play is converted to signed PCM first.
			if(!AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class, afmt,AudioSystem.NOT_SPECIFIED))){
				ais = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED,ais);
				afmt = ais.getFormat();
			}
			// The buffer holds the whole stream, read to its end however many reads that takes,
			// so a stream of unknown length (frame length -1) loads too.
			audioData = ais.readAllBytes();
		} finally {
			// Closes the stream even when reading or conversion throws.
			ais.close();
		}
		// Assigned after any conversion, so the format describes the bytes actually stored.
		audioFormat = afmt;
		if(initPlayer){
			alphaClipPlayer.addPlayer(audioFormat,volume);
		}
	}
	
	/**
	 * Returns the ClipPlayer that took the clip, or null when its format has no players.
	 */
	ClipPlayer play(){
		return alphaClipPlayer.play(this);
	}
	
	ClipPlayer play(float initialVolume){
		return alphaClipPlayer.play(this,initialVolume);
	}
	
	ClipPlayer loop(){
		return alphaClipPlayer.loop(this);
	}
	
	ClipPlayer loop(float initialVolume){
		return alphaClipPlayer.loop(this,initialVolume);
	}
	
	boolean isPlaying(){
		return alphaClipPlayer.isPlaying(this);
	}
	
	long getMaxPlaytime(){
		return alphaClipPlayer.getMaxPlaytime(this);
	}
	
	boolean checkPlayTime(long minTime,long maxTime){
		return alphaClipPlayer.checkPlayTime(this, minTime, maxTime);
	}
	
	float getVolume(){
		return alphaClipPlayer.getVolume(this);
	}
	
	static float getVolumeAll(){
		return volume;
	}
	
	/**
	 * Changes only the players currently holding this clip's data array.
	 */
	void setVolume(float gain){
		alphaClipPlayer.setVolume(this, gain);
	}
	
	static void setVolumeAll(float gain){
		volume = gain;
		if(alphaClipPlayer != null) alphaClipPlayer.setVolume(volume);
	}
	
	void stop(){
		alphaClipPlayer.stop(this);
	}
	
	static void stopAll(){
		if(alphaClipPlayer != null) alphaClipPlayer.stop();
	}
	
	/**
	 * Writes the data array, then an encoding code (ALAW 1, PCM_SIGNED 2, PCM_UNSIGNED 3, ULAW 4),
	 * then the format fields. readObject must read them back in exactly this order and with these
	 * types. For example, a signed PCM clip writes code 2 and then its sample rate as a float.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException{
		s.writeObject(audioData);
		if(audioFormat == null) throw new IOException("オーディオフォーマットが不明です");
		int encodingType;
		AudioFormat.Encoding encoding = audioFormat.getEncoding();
		if(encoding.equals(AudioFormat.Encoding.ALAW)){
			encodingType = 1;
		}
		else if(encoding.equals(AudioFormat.Encoding.PCM_SIGNED)){
			encodingType = 2;
		}
		else if(encoding.equals(AudioFormat.Encoding.PCM_UNSIGNED)){
			encodingType = 3;
		}
		else if(encoding.equals(AudioFormat.Encoding.ULAW)){
			encodingType = 4;
		}
		else{
			// readObject can rebuild only these four encodings, so any other encoding throws here.
			throw new IOException("適切なエンコードが検出されませんでした");
		}
		s.writeInt(encodingType);
		s.writeFloat(audioFormat.getSampleRate());
		s.writeInt(audioFormat.getSampleSizeInBits());
		s.writeInt(audioFormat.getChannels());
		s.writeInt(audioFormat.getFrameSize());
		s.writeFloat(audioFormat.getFrameRate());
		s.writeBoolean(audioFormat.isBigEndian());
	}

	/**
	 * Rebuilds the format from the stored code and fields, then registers it with the shared
	 * player at the current static volume, so a deserialized clip can play without going through a
	 * URL constructor.
	 */
	private void  readObject(ObjectInputStream s)throws IOException,ClassNotFoundException{
		audioData = (byte[])s.readObject();
		AudioFormat.Encoding encoding = null;
		int encodingType = s.readInt();
		if(encodingType == 1){
			encoding = AudioFormat.Encoding.ALAW;
		}
		else if(encodingType == 2){
			encoding = AudioFormat.Encoding.PCM_SIGNED;
		}
		else if(encodingType == 3){
			encoding = AudioFormat.Encoding.PCM_UNSIGNED;
		}
		else if(encodingType == 4){
			encoding = AudioFormat.Encoding.ULAW;
		}
		else{
			throw new IOException("適切なエンコードが検出されませんでした");
		}
		float sampleRate = s.readFloat();
		int bits = s.readInt();
		int channels = s.readInt();
		int frameSize = s.readInt();
		float frameRate = s.readFloat();
		boolean bigEndian = s.readBoolean();
		audioFormat = new AudioFormat(encoding,sampleRate,bits,channels,frameSize,frameRate,bigEndian);
		if(alphaClipPlayer == null){
			alphaClipPlayer = new AlphaClipPlayer();
		}
		alphaClipPlayer.addPlayer(audioFormat, volume);
	}
}
