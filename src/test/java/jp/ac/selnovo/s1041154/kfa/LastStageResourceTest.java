/*
 * Loads the last stage's data, its bitmap background and its MIDI from the resources beside
 * KfAlpha, and checks that each is usable without a window or a sound device.
 */
package jp.ac.selnovo.s1041154.kfa;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectInputStream;
import java.net.URL;

import javax.sound.midi.MidiSystem;

import org.junit.jupiter.api.Test;

/**
 * The last CPU stage's three resources, loaded the way KfAlpha.battle loads them.
 */
class LastStageResourceTest {

	@Test
	void lastStageResourcesLoad() throws Exception {
		StageData data = StageData.load(KfAlpha.class.getResourceAsStream("laststagedata"));
		assertTrue(0 < data.stageObj.length && 320 <= data.width && 240 <= data.height);

		// The bitmap resource is a serialized BmpData256, and its image is turned into a stage
		// whose size must cover at least 320 by 240.
		StageData bmp = StageData.loadBmpStage(((BmpData256)new ObjectInputStream(KfAlpha.class.getResourceAsStream("laststage")).readObject()).getImage());
		assertTrue(320 <= bmp.width && 240 <= bmp.height);

		URL mid = KfAlpha.class.getResource("laststage.mid");
		assertNotNull(mid);
		// A positive tick length shows that the sequence parsed and holds events past its start.
		assertTrue(0 < MidiSystem.getSequence(mid).getTickLength());
	}
}
