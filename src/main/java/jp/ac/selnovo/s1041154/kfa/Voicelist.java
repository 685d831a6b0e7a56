/*
 * Holds one character's sound clips and plays them, splitting indices at maxSeNo: indices up to
 * maxSeNo are effects, and higher ones are voices. Starting a voice first stops any of this
 * character's voices that are playing. The hit, guard, down and block sounds fall back to the
 * static system clips when the character supplies none. These four sounds are played with static
 * pan values set from the partner's offset. Two helpers convert between voice numbers and motion
 * numbers.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.io.Serializable;

final class Voicelist implements Serializable{
	/**
	 * Matches the 30 index constants below and the 30 entries of wavName.
	 */
	final static int systemSoundLENGTH = 30;

	final static int HIT = 0;
	final static int GUARD = 1;
	final static int BLOCKING = 2;
	final static int DOWN = 3;
	final static int ROUND1 = 4;
	final static int ROUND2 = 5;
	final static int ROUND3 = 6;
	final static int ROUND4 = 7;
	final static int FINALROUND = 8;
	final static int KO = 9;
	final static int DOUBLEKO = 10;
	final static int FIGHT = 11;
	final static int TIMEOVER = 12;
	final static int PERFECT = 13;
	final static int DRAW = 14;
	final static int Y_WIN = 15;
	final static int Y_LOSE = 16;
	final static int CHALLENGER = 17;
	final static int COUNT0 = 18;
	final static int COUNT1 = 19;
	final static int COUNT2 = 20;
	final static int COUNT3 = 21;
	final static int COUNT4 = 22;
	final static int COUNT5 = 23;
	final static int COUNT6 = 24;
	final static int COUNT7 = 25;
	final static int COUNT8 = 26;
	final static int COUNT9 = 27;
	final static int CONTINUE = 28;
	final static int GAMEOVER = 29;

	/**
	 * Indexed by the constants above; for example, wavName[KO] is ko.wav.
	 */
	final static String[] wavName = { "made0000.wav", "made0001.wav",//システム音声
			"blocking.wav", "down.wav",//ヒット系音声
			"r_1.wav", "r_2.wav", "r_3.wav", "r_4.wav", "f_r.wav",//ラウンド音声
			"ko.wav", "d_ko.wav",//KO音声, ダブルKO音声
			"fight.wav", "t_o.wav", "perfect.wav", "d_game.wav", "y_win.wav", "y_lose.wav", "challenger.wav",//フェイズ音声
			"c_0.wav", "c_1.wav", "c_2.wav", "c_3.wav", "c_4.wav", "c_5.wav", "c_6.wav", "c_7.wav", "c_8.wav", "c_9.wav", "continue.wav", "gameover.wav"};//カウント音声
	/**
	 * Shared by every character and created lazily by the first constructor call.
	 */
	static AlphaClip[] systemSounds = null;
	static float hitPan = 0.0F;
	static float downPan = 0.0F;

	AlphaClip[] sounds;
	AlphaClip hitsound, guardsound, downsound, blocksound;
	int maxSeNo;//効果音の最大番号 これより後の番号はボイスで、新しく再生すると再生中のボイスは止まる

	Voicelist(AlphaClip[] _clips, AlphaClip _hitsound, AlphaClip _guardsound, AlphaClip _downsound, AlphaClip _blocksound, int _maxSeNo) {
		if(systemSounds == null) {
			loadSystemSound();
		}
		if(_clips != null) {
			sounds = _clips;
		}
		hitsound = (_hitsound != null)? _hitsound:systemSounds[HIT];
		guardsound = (_guardsound != null)? _guardsound:systemSounds[GUARD];
		downsound = (_downsound != null)? _downsound:systemSounds[DOWN];
		blocksound = (_blocksound != null)? _blocksound:systemSounds[BLOCKING];
		maxSeNo = _maxSeNo;
	}

	/**
	 * Loads only the blocking clip, and a failed load leaves that slot null.
	 */
	final static void loadSystemSound(Class charaData) {
		systemSounds = new AlphaClip[wavName.length];
		try {
			systemSounds[BLOCKING] = new AlphaClip(CharaFile.getSkinFile(wavName[BLOCKING]).toURL());
		} catch(Exception e) {
		}
	}

	/**
	 * Allocates empty slots, so each fallback sound and playSystemSound stay null until a slot is
	 * filled.
	 */
	final static void loadSystemSound() {
		systemSounds = new AlphaClip[wavName.length];
	}

	final AlphaClip getAudioClip(int soundNo) {
		if(0 <= soundNo && soundNo < sounds.length) {
			return sounds[soundNo];
		}
		return null;
	}

	final ClipPlayer play(int soundNo) {
		// A negative maxSeNo turns off voice cancelling; with maxSeNo 5, playing sound 6 first
		// stops voices 6 and up.
		if(0 <= maxSeNo && maxSeNo < soundNo) {
			cancelVoice();
		}
		if(0 <= soundNo && sounds[soundNo] != null) {
			return sounds[soundNo].play();
		} else {
			return null;
		}
	}

	final void stop(int soundNo) {
		if(0 <= soundNo && sounds[soundNo] != null) {
			sounds[soundNo].stop();
		}
	}

	final void stopAll() {
		for(int i = 0; i < sounds.length; i++) {
			if(sounds[i] != null) {
				sounds[i].stop();
			}
		}
		if(hitsound != null) {
			hitsound.stop();
		}
		if(guardsound != null) {
			guardsound.stop();
		}
		if(downsound != null) {
			downsound.stop();
		}
		if(blocksound != null) {
			blocksound.stop();
		}
	}

	/**
	 * Only voices, the indices above maxSeNo, are measured, and the result is 0 when there are
	 * none.
	 */
	final long getMaxPlaytime() {
		long max = 0;
		for(int i = maxSeNo + 1; i < sounds.length; i++) {
			if(sounds[i] != null) {
				max = Math.max(max, sounds[i].getMaxPlaytime());
			}
		}
		return max;
	}

	final boolean checkPlayTime(long startTime, long endTime) {
		// A reversed range or one that ends at or before 0 never matches.
		if(endTime < startTime || endTime <= 0) {
			return false;
		}
		for(int i = maxSeNo + 1; i < sounds.length; i++) {
			if(sounds[i] != null && sounds[i].checkPlayTime(startTime, endTime)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Voices are stopped only when the given clip is one of this character's own voices, so
	 * another character's voice does not cut them off.
	 */
	final void checkCancelVoice(AlphaClip playerSound) {
		if(0 <= maxSeNo && playerSound != null) {
			for(int i = maxSeNo + 1; i < sounds.length; i++) {
				if(sounds[i] == playerSound) {//指定のボイスが自分のものなら全ボイスを止める
					for(int j = maxSeNo + 1; j < sounds.length; j++) {
						if(sounds[j] != null) {
							sounds[j].stop();
						}
					}
					return;
				}
			}
		}
	}

	final void cancelVoice() {
		for(int i = maxSeNo + 1; i < sounds.length; i++) {
			if(sounds[i] != null) {
				sounds[i].stop();
			}
		}
	}

	final ClipPlayer playHitSound() {
		if(hitsound != null) {
			return hitsound.play(hitPan);
		} else {
			return null;
		}
	}

	final ClipPlayer playGuardSound() {
		if(guardsound != null) {
			return guardsound.play(hitPan);
		} else {
			return null;
		}
	}

	final ClipPlayer playBlockSound() {
		if(blocksound != null) {
			return blocksound.play(hitPan);
		} else {
			return null;
		}
	}

	final ClipPlayer playDownSound() {
		if(downsound != null) {
			return downsound.play(downPan);
		} else {
			return null;
		}
	}

	/**
	 * Static, so it is shared by every character and the last call wins.
	 */
	final static void setHitPan(float partnerXSub) {
		hitPan = partnerXSub;
	}

	final static void setDownPan(float partnerXSub) {
		downPan = partnerXSub;
	}

	final static ClipPlayer playSystemSound(int soundNo) {
		if(systemSounds[soundNo] != null) {
			return systemSounds[soundNo].play();
		} else {
			return null;
		}
	}

	final static boolean stopSystemSound(int soundNo) {
		if(systemSounds[soundNo] != null) {
			systemSounds[soundNo].stop();
			return true;
		} else {
			return false;
		}
	}

	final int convertVoiceNumForMotion(int soundNo) {//ボイスからモーションにしたもの
		// Numbers below 9 map to 19 - n, and 10 through 20 map to 20 - n. For example, 0 gives 19,
		// 8 gives 11, 10 gives 10, and 20 gives 0. Number 9, anything above 20 and an index past
		// sounds give -1.
		if(soundNo == KO || sounds.length <= (soundNo < KO ? 19 - soundNo : 20 - soundNo) || 20 < soundNo) {
			return -1;
		}
		if(soundNo < KO) {
			return (19 - soundNo);
		} else {
			return (20 - soundNo);
		}
	}

	/**
	 * Uses the same mapping as convertVoiceNumForMotion but without the bounds check against
	 * sounds; for example, 3 gives 16 and 12 gives 8.
	 */
	final static int convertVoiceNum(int motionNo) {//モーションからボイスにしたもの
		if(motionNo == KO || 20 < motionNo) {
			return -1;
		}
		if(motionNo < KO) {
			return (19 - motionNo);
		} else {
			return (20 - motionNo);
		}
	}
}
