/*
 * Keeps a grid of ClipPlayers in which each row serves one audio format and holds lineNum players,
 * so up to that many sounds of one format can overlap. Rows are filled in order, so the first row
 * whose slot 0 is null marks the end of the used rows, and the scans stop there. Playing a clip
 * takes an idle player from the row matching its format and moves it to slot 0. Slots therefore
 * run from most to least recently handed out, and the last slot is the one stopped when all are
 * busy. Per-clip queries find a clip's players by comparing data arrays by identity.
 */
package jp.ac.selnovo.s1041154.kfa;

import javax.sound.sampled.AudioFormat;

/* このクラスは，AlphaClipオブジェクトを元に，
 * 各々オーディオフォーマットに一致する複数のClipPlayerオブジェクトを管理して，
 * それらを再生・反復再生・音量調節・音声データ検索を行います．
 * なお，検出した特定の音声データのうち，全てのインスタンスを検出します．
 * 
 * オブジェクトの破棄時に，全てのClipPlayerを閉じます．
 */

public class AlphaClipPlayer{
	/**
	 * lineNum is the number of players per format row. initFormatNum is the starting row count,
	 * which addPlayer grows one row at a time.
	 */
	static final int lineNum = 10,initFormatNum = 5;
	ClipPlayer[][] clipPlayer;
	
	public AlphaClipPlayer(){
		clipPlayer = new ClipPlayer[initFormatNum][lineNum];
	}
	
	/**
	 * Fills the first empty row with lineNum players for afmt, or returns at once if a used row
	 * already matches it. When every row is used and none matches, it copies the grid into one
	 * with an extra row and calls itself, which fills that new row. For example, with 5 used rows
	 * the grid becomes 6 rows and row 5 takes the format.
	 */
	public void addPlayer(AudioFormat afmt,float volume){
		int formats;
		for(formats = 0;clipPlayer.length > formats;formats++){
			if(clipPlayer[formats][0] == null){
				try{
					for(int i = 0;i < clipPlayer[formats].length;i++){
						clipPlayer[formats][i] = new ClipPlayer(afmt,volume);
					}
				}catch(Exception e){clipPlayer[formats][0] = null;}
				return;
			}
			if(clipPlayer[formats][0].audioFormat.matches(afmt)) return;
		}
		ClipPlayer[][] temp = new ClipPlayer[formats + 1][lineNum];
		for(int i = 0;i < clipPlayer.length;i++){
			for(int j = 0;j < clipPlayer[i].length;j++){
				temp[i][j] = clipPlayer[i][j];
			}
		}
		clipPlayer = temp;
		System.gc();
		addPlayer(afmt,volume);
	}	
	
	/**
	 * Returns null when the format has no row. For example, if slots 0 to 2 are playing and slot 3
	 * is idle, the row [a,b,c,d,...] becomes [d,a,b,c,...] and d is returned.
	 */
	public ClipPlayer getAvailableClipPlayer(AudioFormat afmt){
		for(int i = 0 ;i < clipPlayer.length;i++){
			if(clipPlayer[i][0] == null) return null;
			if(clipPlayer[i][0].audioFormat.matches(afmt)){
				for(int j = 0;j < clipPlayer[i].length;j++){
					// The last slot is stopped for reuse only when the scan reaches it and every
					// slot is busy.
					if(clipPlayer[i][j].isPlaying() && j == clipPlayer[i].length - 1){
						clipPlayer[i][j].stop();
					}
					if(clipPlayer[i][j].isPlaying() == false){
						ClipPlayer temp = clipPlayer[i][j];
						for(int k = j;0 < k;k--){
							clipPlayer[i][k] = clipPlayer[i][k - 1]; 
						}
						clipPlayer[i][0] = temp;
						return temp;
					}
				}
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Returns the player used, or null when the clip's format has no row.
	 */
	public ClipPlayer play(AlphaClip alphaClip){
		ClipPlayer clipPlayer = getAvailableClipPlayer(alphaClip.audioFormat);
		if(clipPlayer != null) clipPlayer.play(alphaClip);
		return clipPlayer;
	}
	
	public ClipPlayer play(AlphaClip alphaClip,float initialVolume){
		ClipPlayer clipPlayer = getAvailableClipPlayer(alphaClip.audioFormat);
		if(clipPlayer != null) clipPlayer.play(alphaClip, initialVolume);
		return clipPlayer;
	}
	
	public ClipPlayer loop(AlphaClip alphaClip){
		ClipPlayer clipPlayer = getAvailableClipPlayer(alphaClip.audioFormat);
		if(clipPlayer != null) clipPlayer.loop(alphaClip);
		return clipPlayer;
	}
	
	public ClipPlayer loop(AlphaClip alphaClip,float initialVolume){
		ClipPlayer clipPlayer = getAvailableClipPlayer(alphaClip.audioFormat);
		if(clipPlayer != null) clipPlayer.loop(alphaClip, initialVolume);
		return clipPlayer;
	}
	
	/**
	 * Only the first matching row is searched. A player counts only if it holds this clip's exact
	 * data array and is playing.
	 */
	public boolean isPlaying(AlphaClip alphaClip){
		for(int i = 0 ;i < clipPlayer.length && clipPlayer[i][0] != null;i++){
			if(clipPlayer[i][0].audioFormat.matches(alphaClip.audioFormat)){
				for(int j = 0;j < clipPlayer[i].length;j++){
					if(clipPlayer[i][j].audioData == alphaClip.audioData
						&& clipPlayer[i][j].isPlaying()) return true;
				}
				return false;
			}
		}
		return false;
	}
	
	public boolean isPlaying(){
		for(int i = 0 ;i < clipPlayer.length && clipPlayer[i][0] != null;i++){
			for(int j = 0;j < clipPlayer[i].length;j++){
				if(clipPlayer[i][j].isPlaying()) return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the largest play time among the players holding this clip's data array, or 0 when
	 * none do or the format has no row.
	 */
	public long getMaxPlaytime(AlphaClip alphaClip){
		for(int i = 0 ;i < clipPlayer.length && clipPlayer[i][0] != null;i++){
			if(clipPlayer[i][0].audioFormat.matches(alphaClip.audioFormat)){
				long maxTime = 0;
				for(int j = 0;j < clipPlayer[i].length;j++){
					if(clipPlayer[i][j].audioData == alphaClip.audioData){
						maxTime = Math.max(maxTime, clipPlayer[i][j].getPlayTime());
					}
				}
				return maxTime;
			}
		}
		return 0;
	}
	
	/**
	 * True when some player holding this clip's data has a play time above zero and within the
	 * inclusive bounds. For example, with bounds 0 and 500, a time of 0 still gives false.
	 */
	public boolean checkPlayTime(AlphaClip alphaClip,long minMicroSec,long maxMicroSec){
		for(int i = 0 ;i < clipPlayer.length && clipPlayer[i][0] != null;i++){
			if(clipPlayer[i][0].audioFormat.matches(alphaClip.audioFormat)){
				for(int j = 0;j < clipPlayer[i].length;j++){
					if(clipPlayer[i][j].audioData != alphaClip.audioData) continue;
					long playtime = clipPlayer[i][j].getPlayTime();
					if(0 < playtime && minMicroSec <= playtime && playtime <= maxMicroSec) return true;
				}
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Reads slot 0 of the matching row, the player most recently handed out. Returns 0 when the
	 * format has no row.
	 */
	public float getVolume(AlphaClip alphaClip){
		for(int i = 0 ;i < clipPlayer.length && clipPlayer[i][0] != null;i++){
			if(clipPlayer[i][0].audioFormat.matches(alphaClip.audioFormat)){
				return clipPlayer[i][0].getVolume();
			}
		}
		return 0;
	}
	
	public void setVolume(AlphaClip alphaClip,float volume){
		for(int i = 0 ;i < clipPlayer.length && clipPlayer[i][0] != null;i++){
			if(clipPlayer[i][0].audioFormat.matches(alphaClip.audioFormat)){
				for(int j = 0;j < clipPlayer[i].length;j++){
					if(clipPlayer[i][j].audioData == alphaClip.audioData){
						clipPlayer[i][j].setVolume(volume);
					}
				}
				return;
			}
		}
	}
	
	public void setVolume(float volume){
		for(int i = 0 ;i < clipPlayer.length && clipPlayer[i][0] != null;i++){
			for(int j = 0;j < clipPlayer[i].length;j++){
				clipPlayer[i][j].setVolume(volume);
			}
		}
	}
	
	/**
	 * Stops each playing player holding this clip's data, moves it to the last slot and shifts the
	 * rest left. j-- makes the loop recheck the slot that now holds the shifted player.
	 */
	public void stop(AlphaClip alphaClip){
		for(int i = 0 ;i < clipPlayer.length && clipPlayer[i][0] != null;i++){
			if(clipPlayer[i][0].audioFormat.matches(alphaClip.audioFormat)){
				for(int j = 0;j < clipPlayer[i].length;j++){
					if(clipPlayer[i][j].audioData == alphaClip.audioData && clipPlayer[i][j].isPlaying()){
						clipPlayer[i][j].stop();
						ClipPlayer temp = clipPlayer[i][j];
						for(int k = j;k < clipPlayer[i].length - 1;k++){
							clipPlayer[i][k] = clipPlayer[i][k + 1];
						}
						clipPlayer[i][clipPlayer[i].length - 1] = temp;
						j--;
					}
				}
				return;
			}
		}
	}
	
	public void stop(){
		for(int i = 0 ;i < clipPlayer.length && clipPlayer[i][0] != null;i++){
			for(int j = 0;j < clipPlayer[i].length;j++){
					clipPlayer[i][j].stop();
			}
		}
	}
	
	/**
	 * Closes the players in used rows. finalize calls this when the garbage collector reclaims
	 * this object.
	 */
	public void close(){
		for(int i = 0 ;i < clipPlayer.length && clipPlayer[i][0] != null;i++){
			for(int j = 0;j < clipPlayer[i].length;j++){
				clipPlayer[i][j].close();
			}
		}
	}
	
	public void finalize(){
		close();
	}
}
