package jp.ac.selnovo.s1041154.kfa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JoyInputTest {

	@AfterEach
	void clearWinUtil() {
		JoyInput.setWinUtil(null);
	}

	@Test
	void padWordsReachKeyflagAndButtonflag() throws Exception {
		// WinUtil loads only on Windows; one made without its constructor carries the pad words
		// that updateJoypadData would have stored.
		WinUtil winUtil = (WinUtil) StandInKfAlpha.unsafe().allocateInstance(WinUtil.class);
		winUtil.key = Input.key6;
		winUtil.buttonDown = winUtil.buttonHold = 1;
		JoyInput.setWinUtil(winUtil);
		JoyInput input = new JoyInput(0, new JoyEntry[] { new JoyEntry(0, 1, Input.button1) });
		input.reset();
		// As KfAlpha.updateInput runs a frame off the network: update, then apply(true).
		input.update();
		input.apply(true);
		assertEquals(Input.key6, input.getKeyflag());
		assertEquals(Input.button1, input.getButtonflag());
		assertEquals(0xE000 | Input.button1_hold, input.getButtonflag2() & 0xFF00);
	}
}
