/*
 * Drives KeyInput with built AWT key events under player 0's default keys and checks the flags
 * each frame reports. A frame right after a press reports it in getKeyflag and getButtonflag. A
 * following frame with the keys still held reports nothing there but keeps the hold bit. Releasing
 * shows up in the flag2 words.
 */
package jp.ac.selnovo.s1041154.kfa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Canvas;
import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

class KeyInputTest {

	private static KeyEvent key(int id, int code) {
		return new KeyEvent(new Canvas(), id, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
	}

	/** A frame as KfAlpha.updateInput runs it off the network: update, then apply(true). */
	private static void frame(Input input) {
		input.update();
		input.apply(true);
	}

	@Test
	void pressedKeysReachKeyflagAndButtonflag() {
		KeyInput input = new KeyInput(KeyEntry.getDefaultKeyEntry(0));
		input.reset();
		input.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_N));
		input.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_Z));
		frame(input);
		assertEquals(Input.key2, input.getKeyflag());
		assertEquals(Input.button1, input.getButtonflag());

		// Still held: no new key, no new press, but the hold stays in the history.
		frame(input);
		assertEquals(0, input.getKeyflag());
		assertEquals(0, input.getButtonflag());
		// Masking with button1_hold checks only that bit, so other bits set in the history word do
		// not matter.
		assertEquals(Input.button1_hold, input.getButtonflag2() & Input.button1_hold);

		input.keyReleased(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_N));
		input.keyReleased(key(KeyEvent.KEY_RELEASED, KeyEvent.VK_Z));
		frame(input);
		assertEquals(Input.keyN, input.getKeyflag2());
		assertEquals(Input.nbutton1, input.getButtonflag2() & Input.nbutton1);
	}

	@Test
	void downAndLeftTogetherGiveDownLeftOnly() {
		KeyInput input = new KeyInput(KeyEntry.getDefaultKeyEntry(0));
		input.reset();
		input.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_N));
		input.keyPressed(key(KeyEvent.KEY_PRESSED, KeyEvent.VK_G));
		frame(input);
		// In the default entry N is down and G is left; flag2 holds exactly key1, with no separate
		// down or left bit beside it.
		assertEquals(Input.key1, input.getKeyflag2());
	}
}
