package jp.ac.selnovo.s1041154.kfa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import sun.misc.Unsafe;

class ConfigHostPortTest {

	@AfterEach
	void clearKfa() {
		KfAlpha.kfa = null;
	}

	@Test
	void newConfigOffersPort47624ForHosting() throws Exception {
		// Config() reads KfAlpha.kfa.winUtil; a KfAlpha without its window (winUtil null) stands in
		// for the game as it runs where no WinUtil loads.
		Field f = Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		KfAlpha.kfa = (KfAlpha) ((Unsafe) f.get(null)).allocateInstance(KfAlpha.class);
		Config config = new Config();
		assertEquals(47624, config.numberReserve[1]);
	}
}
