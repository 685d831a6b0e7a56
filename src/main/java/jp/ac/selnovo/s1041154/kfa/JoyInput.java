/*
 * Turns the pad state held in a shared static WinUtil into the key and button words staged by
 * Input.update, using the first pad's fields when joyNum is 0 and the second pad's otherwise. Each
 * JoyEntry maps pad bits to an input code, placed at bit shift 0 for down, 4 for up and 8 for
 * hold.
 */
package jp.ac.selnovo.s1041154.kfa;

final class JoyInput extends Input {
	static WinUtil winUtil;
	final int joyNum;
	final JoyEntry[] joyEntry;
	boolean startflag;
	JoyInput(int joyNum, JoyEntry[] joyEntry) {
		super();
		this.joyNum = joyNum;
		this.joyEntry = joyEntry;
	}
	static final void setWinUtil(WinUtil winUtil) {
		JoyInput.winUtil = winUtil;
	}
	final void update() {
		super.update();
		// Without WinUtil the staged words keep what Input.update left: zero keys and carried hold bits.
		if(winUtil == null) return;
		updateKey =  joyNum == 0 ? winUtil.key : winUtil.key2;
		updateButton = 0xF000;
		
		int downFlags = joyNum == 0 ? winUtil.buttonDown : winUtil.buttonDown2;
		for(int i=0; i<joyEntry.length; i++) {
			if((downFlags & joyEntry[i].joyCode) != 0) {
				updateButton |= joyEntry[i].inputCode;
			}
		}
		int upFlags = joyNum == 0 ? winUtil.buttonUp : winUtil.buttonUp2;
		for(int i=0; i<joyEntry.length; i++) {
			if((upFlags & joyEntry[i].joyCode) != 0) {
				updateButton |= joyEntry[i].inputCode<<4;
			}
		}
		int holdFlags = joyNum == 0 ? winUtil.buttonHold : winUtil.buttonHold2;
		for(int i=0; i<joyEntry.length; i++) {
			if((holdFlags & joyEntry[i].joyCode) != 0) {
				// The top nibble starts fully set and each held entry clears its code there, so a
				// held code 0x2 turns 0xF000 into 0xD200.
				updateButton = (updateButton | joyEntry[i].inputCode<<8) & ~(joyEntry[i].inputCode<<12);
			}
		}
	}
	void check(boolean cpureaction) {
		update();
		if(chara != null) {
			if(! cpureaction) {
				// Unless the CPU reaction flag is set, the history slot for this tick is cleared
				// before the command list reads input.
				buttonHist[now] = 0;
			}
			chara.commandlist.catchInput(this, chara.mainCharaObj.direct, Chara.isGohkiMode);
		}
	}
}
