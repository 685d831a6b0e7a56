/*
 * Drives the stage editor's Swing panels and StageEditor window against StageData built in memory
 * or saved to a temp folder. Panel tests check that spinners show the stored alpha and frame time
 * and write their steps back into the first StageImage. Window tests, skipped without a display,
 * open a saved stage, run the editor's non-public file actions by reflection on the event thread,
 * and read the off-screen image under the offGraphics lock the render thread draws with. Two of
 * them put KfAlpha.stageWIDTH and stageHEIGHT back to 640 and 240.
 */
package jp.ac.selnovo.s1041154.kfa;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StageEditorTest {

	/** One of the editor's file actions, as its menu item runs it on the event thread. */
	static Runnable action(StageEditor ed, String name, Object... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) types[i] = args[i].getClass();
		// Parameter types come from the arguments' runtime classes, so the method must declare
		// exactly those classes: a File argument finds save(File), not a method taking a
		// superclass or a primitive.
		Method m = StageEditor.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return () -> {
			// InvocationTargetException is a ReflectiveOperationException, so an exception thrown
			// by the action itself also leaves wrapped in a RuntimeException, which makes
			// invokeAndWait fail in the test.
			try { m.invoke(ed, args); } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
		};
	}

	@Test
	void storedAlphaShowsAndStaysAsSaved() throws Exception {
		// 60% as the spinners store it
		int alpha = 0x100000 - 60 * 0x100000 / 100;
		StagePicture p = new StagePicture(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_INDEXED));
		StageData sd = new StageData(new StageFloorObj(new StageImage(p, 0, 0, 0, alpha, 10), -400, 1),
				new StageObj[] {new StageObj(new StageImage(p, 0, 0, 0, alpha, 10), 0, 1)}, 640, 240, 104);
		ObjPanel op = new ObjPanel(sd, sd.stageObj[0]);
		// 0x100000 is 1048576 and 60% of it rounds down to 629145, so alpha is 419431, which the
		// spinner must show as 60.
		assertEquals(60, ((Number)op.alphaSpinner.getValue()).intValue());
		// Showing the value must leave the stored 419431 as it was, for the object panel here and
		// the floor panel below.
		assertEquals(alpha, sd.stageObj[0].stageImage[0].alpha);
		FloorPanel fp = new FloorPanel();
		fp.setStageData(sd);
		assertEquals(60, ((Number)fp.alphaSpinner.getValue()).intValue());
		assertEquals(alpha, sd.floorObj.stageImage[0].alpha);
	}

	@Test
	void timeSpinnersStepTheFrameTime() throws Exception {
		StagePicture p = new StagePicture(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_INDEXED));
		StageData sd = new StageData(new StageFloorObj(new StageImage(p, 0, 0, 0, 0, 10), -400, 1),
				new StageObj[] {new StageObj(new StageImage(p, 0, 0, 0, 0, 10), 0, 1)}, 640, 240, 104);
		FloorPanel fp = new FloorPanel();
		fp.setStageData(sd);
		ObjPanel op = new ObjPanel(sd, sd.stageObj[0]);
		// the spinner's up step, as assistive technology runs it
		fp.timeSpinner.getAccessibleContext().getAccessibleAction().doAccessibleAction(0);
		op.timeSpinner.getAccessibleContext().getAccessibleAction().doAccessibleAction(0);
		assertEquals(11, sd.floorObj.stageImage[0].time);
		assertEquals(11, sd.stageObj[0].stageImage[0].time);
	}

	@Test
	void stageGivenOnTheCommandLineOpensAndPreviews(@TempDir Path dir) throws Exception {
		// StageEditor opens a window, so the test is skipped when headless.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		StagePicture p = new StagePicture(StageDataTest.bmp(dir.resolve("s.bmp").toFile(), 32, 32));
		// No1 is drawn behind (depth -200 stored shifted by -1024)
		StageData sd = new StageData(new StageFloorObj(new StageImage(p, 0, 0, 0, 0, 10), -400, 1),
				new StageObj[] {new StageObj(new StageImage(p, 0, 0, 0, 0, 10), 0, 1),
						new StageObj(new StageImage(p, 0, 0, 0, 0, 10), -200 - 1024, 1)}, 960, 480, 104);
		File dat = dir.resolve("stage.dat").toFile();
		sd.save(dat);
		AtomicReference<Throwable> died = new AtomicReference<>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions on other threads, such as the preview thread, are recorded here so the checks
		// below see them; the old handler is put back in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.set(e));
		// Runs the constructor on a separate thread and fails after 30 seconds instead of hanging
		// if loading the .dat blocks.
		StageEditor ed = assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> new StageEditor(new String[] {dat.getPath()}), "editor froze loading a .dat");
		try {
			// Gives the preview thread time to draw the loaded stage before the checks.
			Thread.sleep(500);
			assertNull(died.get(), "preview thread died");
			SwingUtilities.invokeAndWait(() -> {
				assertEquals(4, ed.tabbedpane.getTabCount());
				// scroll bar in step with the view of the loaded 960-wide stage
				assertEquals(960, ed.horizontalbar.getMaximum());
				// 320 matches (960 - 320) / 2, the left edge of a 320-wide view centred on the
				// stage.
				assertEquals(320, ed.viewX);
				assertEquals(ed.viewX, ed.horizontalbar.getValue());
				// Selects the fourth tab and moves the vertical bar so the next preview frame is
				// drawn with that view.
				ed.tabbedpane.setSelectedIndex(3);
				ed.verticalbar.setValue(-100);
			});
			Thread.sleep(500);
			assertNull(died.get(), "preview thread died");
			BufferedImage shot;
			// Holding the lock keeps the render thread from drawing into the off-screen image
			// while the snapshot is taken.
			synchronized (ed.offGraphics) { shot = ed.offSrn.getSnapshot(); }
			// ground line of a back-drawn sprite: 224 + 104*(-200)/400 + 100*(1 - 200/400) = 222
			int rgb = shot.getRGB(8, 222);
			assertTrue((rgb >> 16 & 0xff) > 200 && (rgb >> 8 & 0xff) > 100, Integer.toHexString(rgb));
		} finally {
			ed.dispose();
			Thread.setDefaultUncaughtExceptionHandler(old);
			// Puts the shared static stage size back for the tests that follow.
			KfAlpha.stageWIDTH = 640;
			KfAlpha.stageHEIGHT = 240;
		}
	}

	@Test
	void saveAsThenReopenReadsTheNewFile(@TempDir Path dir) throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		File first = dir.resolve("stage.dat").toFile(), other = dir.resolve("other.dat").toFile();
		new StageData(null, new StageObj[0], 640, 240, 104).save(first);
		StageEditor ed = new StageEditor(new String[] {first.getPath()});
		try {
			// Changes the view height from the saved 104 to 150 before saving to the second file.
			SwingUtilities.invokeAndWait(() -> ed.floorPanel.viewHeightSpinner.setValue(150));
			SwingUtilities.invokeAndWait(action(ed, "save", other)); // Save as
			// load with no argument rereads the current file; reading 150 shows that is now
			// other.dat, since stage.dat still holds 104.
			SwingUtilities.invokeAndWait(action(ed, "load")); // Reopen
			assertEquals(150, ed.stageData.viewHeight);
		} finally {
			ed.dispose();
		}
	}

	@Test
	void newDataAndOpenWaitForTheFrameBeingDrawn(@TempDir Path dir) throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		File dat = dir.resolve("stage.dat").toFile();
		new StageData(null, new StageObj[0], 960, 480, 104).save(dat);
		// Started with no command-line arguments.
		StageEditor ed = new StageEditor(null);
		try {
			for (Runnable fileAction : new Runnable[] {action(ed, "newData"), action(ed, "load", dat)}) {
				StageData before = ed.stageData;
				// the render thread draws a frame under this lock
				synchronized (ed.offGraphics) {
					SwingUtilities.invokeLater(fileAction);
					// While the test holds the lock, the queued action must wait rather than
					// replace stageData; 300 ms gives it time to reach that point.
					Thread.sleep(300);
					assertSame(before, ed.stageData, "stage replaced while a frame is drawn");
				}
				// The event thread runs tasks in order, so once this empty task has run, the file
				// action has finished.
				SwingUtilities.invokeAndWait(() -> {});
				assertNotSame(before, ed.stageData);
			}
		} finally {
			ed.dispose();
			KfAlpha.stageWIDTH = 640;
			KfAlpha.stageHEIGHT = 240;
		}
	}
}
