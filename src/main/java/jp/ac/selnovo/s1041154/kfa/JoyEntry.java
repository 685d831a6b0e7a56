/*
 * Builds a default button mapping for one joypad, where each JoyEntry ties a joypad number and a
 * single-bit button mask to an input code, with the layout chosen by how many buttons the pad
 * reports.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.io.Serializable;

final class JoyEntry implements Serializable {

	final int joyNumber;
	final int joyCode;
	final int inputCode;

	JoyEntry(int joyNumber, int joyCode, int inputCode) {

		this.joyNumber = joyNumber;
		this.joyCode = joyCode;
		this.inputCode = inputCode;

	}

	/**
	 * If the button count query throws, seven buttons are assumed, and pads with fewer than four
	 * buttons get no entries.
	 */
	final static JoyEntry[] getDefaultJoyEntry(WinUtil winUtil, int joyNumber) {

		int max_buttons = 7;

		try {

			max_buttons = winUtil.getMaxJoypadButtons(joyNumber);

		}
		catch(Exception e) {}


		if(max_buttons < 4) return(new JoyEntry[0]);


		final JoyEntry[] newEntry = new JoyEntry[max_buttons];


		// Button i gets mask 1<<i, and every button starts as button4 before the first few are
		// reassigned.
		for(int i=0; i<newEntry.length; i++) {

			newEntry[i] = new JoyEntry(joyNumber, 1<<i, Input.button4);
		}



		// With six or more buttons, index 2 stays button4 and the last button becomes start, so
		// seven buttons put start on mask 64. Four or five buttons map the first three masks to
		// button1 through button3.
		if(5 < max_buttons) {

			newEntry[0] = new JoyEntry(joyNumber, 1   , Input.button1);
			newEntry[1] = new JoyEntry(joyNumber, 2   , Input.button2);
			newEntry[3] = new JoyEntry(joyNumber, 1<<3, Input.button3);


			// 最後のボタンをスタートボタンに割り当てる
			newEntry[newEntry.length - 1] = new JoyEntry(joyNumber, 1<<(max_buttons-1), Input.startbutton);


		} else {

			newEntry[0] = new JoyEntry(joyNumber, 1   , Input.button1);
			newEntry[1] = new JoyEntry(joyNumber, 2   , Input.button2);
			newEntry[2] = new JoyEntry(joyNumber, 1<<2, Input.button3);
		}



		return(newEntry);


	}

}
