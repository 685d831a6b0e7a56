/*
 * Round-trips stages through StageData's save and load and its BMP-stage reader, then counts what
 * setPaintObj puts into a chain of PaintObj nodes, the way a battle draws the stage. Each picture
 * comes from bmp, which writes a real 8-bit file into the JUnit temp folder. The last test checks
 * how addImage on StageObj and StageFloorObj treats the loop setting given to their constructors.
 */
package jp.ac.selnovo.s1041154.kfa;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StageDataTest {

	/** An 8-bit uncompressed BMP with a few colours, as a user would make it. */
	static File bmp(File f, int w, int h) throws Exception {
		int[] pal = new int[256];
		// Opaque palette whose colour changes with the index; the pixels below use indexes 1 to
		// 200, so index 0 never appears in the image.
		for (int i = 0; i < 256; i++) pal[i] = 0xff000000 | (i << 16) | ((255 - i) << 8) | (i * 7 & 0xff);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(8, 256, pal, 0, false, -1, java.awt.image.DataBuffer.TYPE_BYTE));
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) img.getRaster().setSample(x, y, 0, 1 + (x + y) % 200);
		// ImageIO.write returns false when no writer takes the format, which would leave no file
		// for the stage to read.
		assertTrue(ImageIO.write(img, "bmp", f));
		return f;
	}

	/** Paints the stage the way KfAlpha.battle does: setPaintObj with its int[4] effectXY. */
	static int paintedCount(StageData st) {
		KfAlpha.stageWIDTH = st.width;
		KfAlpha.stageHEIGHT = st.height;
		PaintObj head = new PaintObj(), o = head;
		// Gives setPaintObj getMaxPaintObj()+1 free nodes after the head to fill; only the nodes
		// it gives an image are counted below.
		for (int i = st.getMaxPaintObj() + 1; 0 < i; i--) o = o.next = new PaintObj();
		// For a 640-wide stage this is {160, 0, 320, 120}: the left edge that centres a 320-wide
		// view, then a point 160 and 120 further in.
		int[] effectXY = {(st.width - 320) / 2, 0, (st.width - 320) / 2 + 160, 120};
		st.setPaintObj(head, effectXY, 0, true, false);
		int n = 0;
		for (o = head.next; o != null; o = o.next) if (o.image != null) n++;
		return n;
	}

	@Test
	void editorSavedStageIsReadBackAndDrawnByTheGame(@TempDir Path dir) throws Exception {
		StageFloorObj floor = new StageFloorObj(new StageImage(new StagePicture(bmp(dir.resolve("floor.bmp").toFile(), 64, 32)), 0, 0, 0, 0, 10), -400, 1);
		StageObj sprite = new StageObj(new StageImage(new StagePicture(bmp(dir.resolve("s.bmp").toFile(), 32, 32)), 40 << 16, -20 << 16, 0, 419431, 10), 0, 1);
		File dat = dir.resolve("stage.dat").toFile();
		new StageData(floor, new StageObj[] {sprite}, 640, 240, 104).save(dat);

		StageData st = StageData.load(dat);
		// 419431 is the value StageEditorTest stores for 60%; it and the shifted x must come back
		// from the file unchanged.
		assertEquals(419431, st.stageObj[0].stageImage[0].alpha);
		assertEquals(40 << 16, st.stageObj[0].stageImage[0].x);
		// One for the floor and one for the sprite.
		assertEquals(2, paintedCount(st));
	}

	@Test
	void aSaveThatCannotWriteTellsItsCaller(@TempDir Path dir) {
		StageData st = new StageData(null, new StageObj[0], 640, 240, 104);
		// The parent folder does not exist, so the write fails and save must throw instead of
		// returning quietly.
		assertThrows(IOException.class, () -> st.save(dir.resolve("missing").resolve("stage.dat").toFile()));
	}

	@Test
	void droppedStageBmpIsReadAsABmpStage(@TempDir Path dir) throws Exception {
		// the reader the drop handler now uses for stage*.bmp
		StageData st = StageData.loadBmpStage(bmp(dir.resolve("stage.bmp").toFile(), 160, 480));
		assertEquals(320, st.width);
		assertEquals(240, st.height);
		assertEquals(1, paintedCount(st));
	}

	@Test
	void addingAFrameKeepsTheLoopState() throws Exception {
		StagePicture p = new StagePicture(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_INDEXED));
		StageObj noLoop = new StageObj(new StageImage(p, 0, 0, 0, 0, 1), 0, 0);
		noLoop.addImage(1, new StageImage(p, 0, 0, 0, 0, 1));
		// The third constructor argument is 0 here, and appending a second frame must leave
		// loopback at 0.
		assertEquals(0, noLoop.loopback);
		StageFloorObj noLoopFloor = new StageFloorObj(new StageImage(p, 0, 0, 0, 0, 1), -400, 0);
		noLoopFloor.addImage(1, new StageImage(p, 0, 0, 0, 0, 1));
		assertEquals(0, noLoopFloor.loopback);
		// a looping object still takes an appended frame into its loop
		StageObj loop = new StageObj(new StageImage(p, 0, 0, 0, 0, 1), 0, 1);
		loop.addImage(1, new StageImage(p, 0, 0, 0, 0, 1));
		// With 1 as that argument, loopback goes from 1 to 2.
		assertEquals(2, loop.loopback);
	}
}
