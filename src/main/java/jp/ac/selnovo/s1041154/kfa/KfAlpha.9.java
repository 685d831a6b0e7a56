/*
 * Runs the frame-driven screens of a two-player game: a pause menu over scrollable per-player
 * command lists, a challenger interrupt, a continue countdown and an ending credit roll. Each view
 * loops while gameState keeps its value. On every pass it reads input through updateInput, draws
 * into offGraphics[0] on the 320x240 offSrn, then calls sleep and drawScreen. It leaves once
 * gameState changes and, where there is one, the sprite transition has arrived. The sprite-driven
 * views build a PaintObj list sized by systemSprite.getMaxPaintObj, refill it each frame through
 * setPaintObj, and draw and clear every node. createStringImage renders the outlined gradient text
 * used for menus, credits and scores.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

/**
 * Shares gameState, pauseflag, the per-player arrays and revFPS between its views; the public run
 * method comes from Runnable.
 */
public final class KfAlpha extends Frame implements Runnable {
	//config
	Config config;

	/** bgm player */
	BGMPlayer bgmPlayer;

	/**
	 * One Input per player, indexed like chara; the views read its button, key and second key flag
	 * words.
	 */
	Input[] input;

	/** chara */
	Chara[] chara;

	/** charaFile[0] = player one, charaFile[1] = player two */
	CharaFile[] charaFile;

	SystemSprite systemSprite;

	/**
	 * endingView sets it to 0.25 while fast-forwarding the credits and back to 1.0 afterwards.
	 */
	volatile double revFPS;

	/**
	 * Volatile, so every loop condition reads the latest write; the views shown here use 4 (pause
	 * and continue hand-off), 5 (challenger), 6 (continue) and 7 (ending).
	 */
	volatile int gameState;

	//offline image size = 320*240
	VolatileImage offSrn;
	/**
	 * Index 0 draws the visible frame; pauseView draws unselected menu items through index 8.
	 */
	Graphics2D[] offGraphics;

	/** text color */
	Color textColor;
	/** background color */
	Color bagColor;

	/**
	 * Per-player command lines for the pause screen; a line starting with '*' is drawn in the hide
	 * colour.
	 */
	String[][] commandStr;

	/**
	 * Per-player value passed to getContinueClip to pick the continue voice.
	 */
	int[] colorNum;

	/** scroll position of the command lists */
	int[] commandY;

	/**
	 * When it is -1 the pause menu offers CHARA SELECT, otherwise that slot is a blank placeholder
	 * the cursor skips.
	 */
	int enemycount;

	/**
	 * A player with this set is ignored for input in the continue and ending screens and is
	 * dropped in challengerView.
	 */
	boolean[] isEnemy;

	boolean pauseflag;

	/**
	 * pause view.
	 */
	private final void pauseView() {
		// Remembers which offGraphics[0] textGraphics was derived from, so the derived context is
		// rebuilt only when that reference changes.
		Graphics2D graphics = null;
		Graphics2D textGraphics = null;
		int page = 0;
		// Per-player scroll speed; commandY moves by half of it each frame.
		int[] scroll = new int[2];
		int[] scrollMax = new int[] { 120, 120 };

		// Snapshot of the frame at pause entry, tinted with textColor at alpha 170 and redrawn as
		// the background on every pass.
		Image vImg = createImage(320, 240);
		Graphics2D vGrp = (Graphics2D) vImg.getGraphics();
		vGrp.drawImage(offSrn, 0, 0, null);
		vGrp.setColor(new Color(textColor.getRed(), textColor.getGreen(),
				textColor.getBlue(), 170));
		vGrp.fillRect(0, 0, 320, 240);

		// Slot 1 holds a blank 4x16 image when CHARA SELECT is unavailable, so slots 0 and 2 keep
		// their positions.
		Image[] menu = new BufferedImage[3];
		menu[0] = createStringImage("CANCEL", 16, null);
		menu[2] = createStringImage("RESET", 16, null);
		if (enemycount != -1) {
			menu[1] = new BufferedImage(4, 16, BufferedImage.TYPE_INT_ARGB);
		} else {
			menu[1] = createStringImage("CHARA SELECT", 16, null);
		}
		// Compares references, so only the Color.black constant picks the dark palette.
		Color smallText = (bagColor == Color.black) ? Color.black : Color.white;
		Color hide = (bagColor == Color.black) ? new Color(0x8b0000)
				: new Color(0xffc0cb);

		offGraphics[0].drawImage(vImg, 0, 0, null);
		drawScreen();
		if (commandStr[0] != null) {
			// Lets the list scroll until its last line sits 24 px above the bottom; 30 lines give
			// 30*12-240+24 = 144, while 10 lines give -96, raised to the floor of -24.
			scrollMax[0] = Math.max(-12 * 2, commandStr[0].length * 12 - 240
					+ 12 * 2);
		}
		if (commandStr[1] != null) {
			scrollMax[1] = Math.max(-12 * 2, commandStr[1].length * 12 - 240
					+ 12 * 2);
		}
		// Runs until a choice is made, the cancel bit clears pauseflag, or other code changes
		// gameState.
		while (gameState == 4 && pauseflag) {
			// decide the selected item
			if ((input[0].getButtonflag() & 0xf) != 0
					|| (input[1].getButtonflag() & 0xf) != 0) {
				// Page 0 (CANCEL) only clears pauseflag, so the game resumes in state 4.
				if (page == 1) {
					disposeChara(0);
					disposeChara(1);
					charaFile[1] = charaFile[0] = null;
					gameState = 2;
				} else if (page == 2) {
					gameState = 0;
				}
				pauseflag = false;
				break;
			}
			// leave the pause without a selection
			if ((input[0].getButtonflag() & 0x1000000) != 0
					|| (input[1].getButtonflag() & 0x1000000) != 0) {
				// No break here; the frame is still drawn, and the loop condition ends the pause
				// on the next check.
				pauseflag = false;
			}

			// The decrement runs only when a key bit matched; from page 2 with CHARA SELECT
			// unavailable it gives 1, which is forced back to 0.
			if (((input[0].getKeyflag() & 0x9429) != 0 || (input[1]
					.getKeyflag() & 0x9429) != 0)
					&& (--page < 0 || (page == 1 && enemycount != -1))) {
				page = 0;
			}
			// Mirror of the step above, for example page 0 goes to 1, which becomes 2 when CHARA
			// SELECT is unavailable; overrunning the last slot also gives 2.
			if (((input[0].getKeyflag() & 0x2994) != 0 || (input[1]
					.getKeyflag() & 0x2994) != 0)
					&& (++page >= menu.length || (page == 1 && enemycount != -1))) {
				page = 2;
			}
			offGraphics[0].drawImage(vImg, 0, 0, null);
			// Holding the key jumps the speed to at least 16 and then adds 1 per frame; e.g. 0
			// becomes -16 (commandY -8), then -17 (commandY -8 again by integer division). The
			// speed keeps its value between frames until the 0x10000 bit resets it.
			if ((input[0].getKeyflag2() & 0xe0e0) != 0)
				scroll[0] = Math.min(0, Math.min(-16, scroll[0] - 1));
			if ((input[0].getKeyflag2() & 0x0707) != 0)
				scroll[0] = Math.max(0, Math.max(16, scroll[0] + 1));
			if ((input[0].getKeyflag2() & 0x10000) != 0)
				scroll[0] = 0;
			// commandY is clamped to [-24, scrollMax[0]] whatever the speed.
			commandY[0] = Math.max(-12 * 2, Math.min(commandY[0] + scroll[0]
					/ 2, scrollMax[0]));
			if ((input[1].getKeyflag2() & 0xe0e0) != 0)
				scroll[1] = Math.min(0, Math.min(-16, scroll[1] - 1));
			if ((input[1].getKeyflag2() & 0x0707) != 0)
				scroll[1] = Math.max(0, Math.max(16, scroll[1] + 1));
			if ((input[1].getKeyflag2() & 0x10000) != 0)
				scroll[1] = 0;
			commandY[1] = Math.max(-12 * 2, Math.min(commandY[1] + scroll[1]
					/ 2, scrollMax[1]));
			int counter = 0;
			// recreate the text graphics when the screen graphics changed
			if (graphics != offGraphics[0]) {
				graphics = offGraphics[0];
				textGraphics = (Graphics2D) offGraphics[0].create();
				textGraphics.setFont(new Font("Monospaced", Font.BOLD, 12));
				textGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
			}
			// With two lists the left column starts at x 12 and the right at x 172; a single list
			// is centred more, at x 52 or x 40.
			if (commandStr[0] != null) {
				if (commandStr[1] != null) {
					textGraphics.setClip(0, 12, 148, 204);
					counter = 12;
				} else {
					textGraphics.setClip(0, 12, 308, 204);
					counter = 52;
				}
				// y starts at -(commandY % 12) and n at commandY / 12 so rows scroll per pixel;
				// commandY 30 gives y -6 and first row 2, commandY -24 gives y 0 and row -2. Rows
				// outside the list or with empty text are skipped.
				for (int y = -commandY[0] % 12, n = commandY[0] / 12; y < 240 + 24
						- 12; y += 12, n++) {
					if (0 < n && n < commandStr[0].length && 0 < commandStr[0][n].length()) {
						textGraphics.setColor(textColor);
						// A one-pixel shadow in textColor goes under the text, which is then drawn
						// in hide for '*' lines or smallText otherwise.
						textGraphics.drawString(commandStr[0][n],
								counter + 1, y + 1);
						if (commandStr[0][n].charAt(0) == '*') {
							textGraphics.setColor(hide);
						} else {
							textGraphics.setColor(smallText);
						}
						textGraphics.drawString(commandStr[0][n], counter, y);
					}
				}
			}
			if (commandStr[1] != null) {
				if (commandStr[0] != null) {
					textGraphics.setClip(160, 12, 308, 204);
					counter = 172;
				} else {
					textGraphics.setClip(0, 12, 284, 204);
					counter = 40;
				}
				for (int y = -commandY[1] % 12, n = commandY[1] / 12; y < 240 + 24 - 12; y += 12, n++) {
					if (0 < n && n < commandStr[1].length && 0 < commandStr[1][n].length()) {
						textGraphics.setColor(textColor);
						textGraphics.drawString(commandStr[1][n],
								counter + 1, y + 1);
						if (commandStr[1][n].charAt(0) == '*') {
							textGraphics.setColor(hide);
						} else {
							textGraphics.setColor(smallText);
						}
						textGraphics.drawString(commandStr[1][n], counter, y);
					}
				}

			}

			(page == 0 ? offGraphics[0] : offGraphics[8]).drawImage(menu[0],
					320 - (menu[0].getWidth(null) + 4)
							- (menu[1].getWidth(null) + 4)
							- (menu[2].getWidth(null) + 4),
							240 - (menu[0].getHeight(null) + 4), null);
			(page == 1 ? offGraphics[0] : offGraphics[8]).drawImage(menu[1],
					320 - (menu[1].getWidth(null) + 4)
							- (menu[2].getWidth(null) + 4),
							240 - (menu[0].getHeight(null) + 4), null);
			(page == 2 ? offGraphics[0] : offGraphics[8]).drawImage(menu[2],
					320 - (menu[2].getWidth(null) + 4),
					240 - (menu[0].getHeight(null) + 4), null);

			// Input is read after the frame, so the next pass decides with fresh flags before
			// drawing.
			sleep();
			updateInput();
			drawScreen();
		}
	}

	/**
	 * challenger view.
	 */
	private final void challengerView() {
		// Stops the music and drops every player slot marked isEnemy, together with its Chara.
		bgmPlayer.stop();
		for (int i = 0; i < 2; i++) {
			if (isEnemy[i]) {
				isEnemy[i] = false;
				charaFile[i] = null;
				disposeChara(i);
			}
		}

		// background screen
		BufferedImage backImg;
		// Uses the shared SystemSprite.backSrn when set, otherwise a copy of the current frame.
		if (SystemSprite.backSrn == null) {
			backImg = new BufferedImage(320, 240,
					BufferedImage.TYPE_INT_ARGB);
			backImg.createGraphics().drawImage(offSrn, 0, 0, null);
		} else {
			backImg = SystemSprite.backSrn;
		}

		// depth set
		PaintObj paintHead = new PaintObj();
		PaintObj paintTail = paintHead;
		// A head node plus getMaxPaintObj nodes; setPaintObj fills this chain every frame.
		for (int i = systemSprite.getMaxPaintObj(); 0 < i; --i) {
			paintTail.next = new PaintObj();
			paintTail = paintTail.next;
		}

		// When sprite 300 arrives the state moves to 2, but the current frame is still drawn
		// before the loop exits.
		while (gameState == 5) {
			if (systemSprite.isArrived(300)) {
				gameState = 2;
			}

			offGraphics[0].drawImage(backImg, 0, 0, null);

			//repaint
			systemSprite.setPaintObj(paintHead);
			// Each node is cleared after drawing, so the next setPaintObj starts from empty nodes.
			for (PaintObj pctr = paintHead.next; pctr != null; pctr = pctr.next) {
				pctr.draw(offSrn, offGraphics, 0);
				pctr.clear();
			}

			sleep();
			drawScreen();
		}
	}

	/**
	 * continue view.
	 */
	private final void continueView() {
		// The playing continue voice, polled so the hand-off waits for it to finish.
		ClipPlayer c = null;
		// Counts down 30 frames per displayed digit: 300 shows 9, 270 shows 8, and so on down to 0
		// for timeout.
		int frame = 300;
		// ready next
		systemSprite.setAlive(true, 380);

		// depth set
		PaintObj paintHead = new PaintObj();
		PaintObj paintTail = paintHead;
		for (int maxCount = systemSprite.getMaxPaintObj(); 0 < maxCount; --maxCount) {
			paintTail.next = new PaintObj();
			paintTail = paintTail.next;
		}

		// count down
		SystemObj.continueNum = -1;
		if (!isEnemy[0])
			systemSprite.setAlive(true, 351);
		if (!isEnemy[1])
			systemSprite.setAlive(true, 352);

		updateInput();
		while (true) {
			updateInput();
			if (gameState == 6 && systemSprite.isArrived(380)) {
				// skip to the next count
				if (0 <= frame
						&& ((!isEnemy[0] && input[0].getKeyflag() != 0) || (!isEnemy[1] && input[1]
								.getKeyflag() != 0))) {
					for (int i = 0; i < 10; i++) {
						systemSprite.setAlive(false, 360 + i);
						systemSprite.stopSound(360 + i);
					}
					frame = frame / 30 * 30;
				}
				if (0 < frame) {
					// count
					if (frame % 30 == 0) {
						// Adding one here cancels the decrement at the end of the pass, so frame
						// stays on the boundary and the check repeats until that sprite arrives.
						if (frame < 300 && !systemSprite.isArrived(360 + frame / 30 + 1)) {
							// wait for the previous count
							frame++;
						} else {
							// continue count
							for (int i = 0; i < 10; i++) {
								systemSprite.setAlive(false, 360 + i);
								systemSprite.stopSound(360 + i);
							}
							// frame 300 gives continueNum 9, sprite 369 and tempo 1.0; frame 150
							// gives 4, sprite 364 and tempo 0.5.
							SystemObj.continueNum = frame / 30 - 1;
							systemSprite.setAlive(true, 360 + frame / 30 - 1);
							bgmPlayer.setTempo(frame / 300.0f);
						}
					}
					// check push
					if (30 <= frame
							&& ((!isEnemy[0] && input[0].getButtonflag() != 0) || (!isEnemy[1] && input[1]
									.getButtonflag() != 0))) {
						// se and return
						for (int i = 0; i < 10; i++) {
							systemSprite.setAlive(false, 360 + i);
							systemSprite.stopSound(360 + i);
						}
						// Only the first eligible player scores and plays a clip, because of the
						// else-if.
						if (!isEnemy[0] && charaFile[0] != null) {
							chara[0].score++;
							AlphaClip audio = charaFile[0]
									.getContinueClip(colorNum[0]);
							if (audio != null) {
								c = audio.play();
							}
						} else if (!isEnemy[1] && charaFile[1] != null) {
							chara[1].score++;
							AlphaClip audio = charaFile[1]
									.getContinueClip(colorNum[1]);
							if (audio != null) {
								c = audio.play();
							}
						}
						bgmPlayer.setTempo(1.0f);
						systemSprite.setAlive(true, 370);
						// From here the loops below run while state 4 holds; a button breaks the
						// wait for the voice and sprite 370.
						gameState = 4;
						// wait for the voice and the effect, a button skips
						while (gameState == 4
								&& ((c != null && c.isPlaying()) || !systemSprite.isArrived(370))) {
							updateInput();
							if (input[0].getButtonflag() != 0 || input[1].getButtonflag() != 0) {
								break;
							}
							systemSprite.setPaintObj(paintHead);
							for (PaintObj pctr = paintHead.next; pctr != null; pctr = pctr.next) {
								pctr.draw(offSrn, offGraphics, 0);
								pctr.clear();
							}
							sleep();
							drawScreen();
						}
						// setBackScreen and sprite 381 start the transition out; the view returns
						// once 381 arrives.
						systemSprite.setBackScreen(offSrn);
						systemSprite.setAlive(true, 381);
						while (gameState == 4 && !systemSprite.isArrived(381)) {
							systemSprite.setPaintObj(paintHead);
							for (PaintObj pctr = paintHead.next; pctr != null; pctr = pctr.next) {
								pctr.draw(offSrn, offGraphics, 0);
								pctr.clear();
							}
							sleep();
							drawScreen();
						}
						return;
					}
					// next frame
					frame--;
				} else if (frame == 0) {
					// timeout
					for (int i = 0; i < 10; i++) {
						systemSprite.setAlive(false, 360 + i);
						systemSprite.stopSound(360 + i);
					}
					systemSprite.setAlive(true, 371);
					frame = -1;
				} else if (gameState == 6
						&& (systemSprite.isArrived(371)
								|| (!isEnemy[0] && input[0].getButtonflag() != 0) || (!isEnemy[1] && input[1]
								.getButtonflag() != 0))) {
					systemSprite.setBackScreen(offSrn);
					systemSprite.setAlive(true, 381);
					// check score
					if (!isEnemy[0] && chara[0].score % 100 == 0
							&& charaFile[0].data[8] < chara[0].score)
						charaFile[0].data[8] = chara[0].score;
					if (!isEnemy[1] && chara[1].score % 100 == 0
							&& charaFile[1].data[8] < chara[1].score)
						charaFile[1].data[8] = chara[1].score;
					gameState = 0;
				}
			} else if (gameState != 6 && systemSprite.isArrived(381)) {
				break;
			}

			// repaint
			systemSprite.setPaintObj(paintHead);
			for (PaintObj pctr = paintHead.next; pctr != null; pctr = pctr.next) {
				pctr.draw(offSrn, offGraphics, 0);
				pctr.clear();
			}

			sleep();
			drawScreen();
		}
	}

	/**
	 * ending view.
	 */
	private final void endingView() {
		int i, frame = 0;
		boolean isEndEvent = false;
		// more than 90 days after installation
		boolean afterGame = config.installDate + (90 * 24 * 60 * 60 * 1000L) < System
				.currentTimeMillis();

		bgmPlayer.play(CharaFile.getSkinBGMFiles(4), true);

		// check score
		if (!isEnemy[0] && chara[0].score % 100 == 0
				&& charaFile[0].data[8] < chara[0].score)
			charaFile[0].data[8] = chara[0].score;
		if (!isEnemy[1] && chara[1].score % 100 == 0
				&& charaFile[1].data[8] < chara[1].score)
			charaFile[1].data[8] = chara[1].score;

		final String[] EVENT = { "CONGLATULATIONS",
				"Thank you for playing!!", "", "", "", "", "", "",
				"KF-Alpha  STAFF", "", "Base Game Project", "Project KFX",
				"%kfx21", "", "Planing", "Member A", "", "Programming", "Member A",
				"", "JLayer Library", "JavaZOOM", "",
				"Graphic", "Member B", "Member C", "Member D", "",
				"Music Compose", "Member B", "", "Voice Actor",
				"Member E & ???", "", "Special Thanks", "Member B", "Member C",
				"Member F", "Member G", "Member H", "Member I", "Member J",
				"Member K", "Member L", "Member D", "Member M", "Member N", "Member O", "Member P",
				"Member Q", "Member R", "Member S", "Member T", "",
				"&", "", "Example Software", "",
				"", "", "", "", "", "", "Produced by Member A", "",
				"", "", "", "", "", "" };
		// event[64] is the producer line and event[32] is swapped when gohkiMode is set; indices 0
		// and 1 are the header.
		Image[] event = new BufferedImage[EVENT.length];
		for (i = 0; i < EVENT.length; i++) {
			if (!EVENT.equals("")) {
				event[i] = createStringImage(EVENT[i], 16, null);
			}
		}
		// score
		Image scoreImg;
		// Shows player 0's score when player 1 is an enemy, otherwise player 1's.
		if (isEnemy[1]) {
			scoreImg = createStringImage(new StringBuffer().append("Your Score: ")
					.append(chara[0].score).toString(), 16, null);
		} else {
			scoreImg = createStringImage(new StringBuffer().append("Your Score: ")
					.append(chara[1].score).toString(), 16, null);
		}
		if (config.gohkiMode) {
			event[32] = createStringImage("Member E & GOHKI", 16, null);
		}
		//usage image
		final String USAGE[] = {
				"Are you Ready?",
				"for next generation KF-X, 2X, XX.",
				"Are you Ready?",
				"for next game KFjX",
				"Please type \"GOHKI\" & RETURN by Title"};
		Image[] usage = new BufferedImage[USAGE.length];
		for (i = 0; i < USAGE.length; i++) {
			usage[i] = createStringImage(USAGE[i], 16, null);
		}
		systemSprite.setAlive(true, 410);
		if (!isEnemy[0])
			systemSprite.setAlive(true, 401);
		if (!isEnemy[1])
			systemSprite.setAlive(true, 402);

		// depth set
		PaintObj paintHead = new PaintObj();
		PaintObj paintTail = paintHead;
		for (int count = systemSprite.getMaxPaintObj(); 0 < count; --count) {
			paintTail.next = new PaintObj();
			paintTail = paintTail.next;
		}

		// Normal speed at the start; a press during the roll lowers it to 0.25.
		revFPS = 1.0;

		System.runFinalization();
		System.gc();

		updateInput();
		while (true) {
			// Only the first press counts; isEndEvent then makes the odd frames undrawn until
			// frame 2208.
			if (gameState == 7 && !isEndEvent) {
				updateInput();
				if ((!isEnemy[0] && input[0].getButtonflag() != 0)
						|| (!isEnemy[1] && input[1].getButtonflag() != 0)) {
					// fast forward
					if (frame < 2208) {
						revFPS = 0.25;
					}
					isEndEvent = true;
				}
			}
			systemSprite.setPaintObj(paintHead);
			// Stops at the first node with depth 0 or more, so only nodes with negative depth are
			// drawn behind the credit text.
			if (!isEndEvent || (frame & 1) == 0) {
				for (PaintObj pctr = paintHead.next; pctr != null
						&& pctr.depth < 0; pctr = pctr.next) {
					pctr.draw(offSrn, offGraphics, 0);
					pctr.clear();
				}
			}

			// Timeline: frames 0-63 header, 64-2111 staff roll, 2112-2207 producer and score, then
			// the final screen.
			if (frame < 64) {
				if (!isEndEvent || (frame & 1) == 0) {
					offGraphics[0].drawImage(event[0],
							(320 - event[0].getWidth(null)) / 2, 240 - 128, null);
					offGraphics[0].drawImage(event[1],
							(320 - event[1].getWidth(null)) / 2, 240 - 112, null);
				}
			} else if (frame < 2112) {
				// staff roll
				if (!isEndEvent || (frame & 1) == 0) {
					// Sixteen 16 px rows rise half a pixel per frame; at frame 64 index is -7, so
					// row 7 shows event[0] at y 112, matching the header above.
					int index = (frame - 64 >> 5) - 7;
					for (i = 0; i < 16; ++i, ++index) {
						if (0 <= index && event[index] != null) {
							// Indices 2-53 are left-aligned at x 100, section titles at x 80, and
							// the rest are centred.
							if (index != 0 && index != 1 && index <= 53) {
								if (index != 8 && index != 10 && index != 14
										&& index != 17 && index != 20
										&& index != 23 && index != 28
										&& index != 31 && index != 34) {
									offGraphics[0].drawImage(event[index], 100,
											(i << 4) - ((frame & 0x1f) >> 1), null);
								} else {
									// section title
									offGraphics[0].drawImage(event[index], 80,
											(i << 4) - ((frame & 0x1f) >> 1), null);
								}
							} else {
								offGraphics[0]
										.drawImage(
												event[index],
												(320 - event[index]
														.getWidth(null)) / 2,
												(i << 4) - ((frame & 0x1f) >> 1),
												null);
							}
						}
					}
				}
			} else if (frame < 2208) {
				// producer
				if (!isEndEvent || (frame & 1) == 0) {
					offGraphics[0].drawImage(event[64],
							(320 - event[64].getWidth(null)) / 2,
							240 - 128, null);
					offGraphics[0].drawImage(scoreImg,
							320 - scoreImg.getWidth(null) - 32, 240 - 32, null);
				}
			} else if (afterGame) {
				// Frames 2208-2211 reset the fast-forward, so a new press is needed to leave the
				// final screen.
				if (frame < 2212) {
					isEndEvent = false;
					revFPS = 1.0;
				}
				// usage
				for (i = 0; i < usage.length - 1; i++) {
					offGraphics[0]
							.drawImage(usage[i],
									(320 - usage[i].getWidth(null)) / 2,
									16 * (5 + i), null);
				}
				offGraphics[0].drawImage(usage[usage.length - 1],
						(320 - usage[4].getWidth(null)) / 2, 160, null);
				// show score
				offGraphics[0].drawImage(scoreImg,
						320 - scoreImg.getWidth(null) - 32,
						240 - 32, null);
				// to title
				if (gameState == 7 && isEndEvent) {
					// The loop keeps drawing until sprite 411 arrives, then breaks.
					gameState = 0;
					systemSprite.setBackScreen(offSrn);
					systemSprite.setAlive(true, 411);
				}
			} else {
				if (frame < 2212) {
					isEndEvent = false;
					revFPS = 1.0;
				}
				// thanks
				offGraphics[0].drawImage(event[64],
						(320 - event[64].getWidth(null)) / 2,
						240 - 128, null);
				offGraphics[0].drawImage(scoreImg,
						320 - scoreImg.getWidth(null) - 32,
						240 - 32, null);
				// to title
				if (gameState == 7 && isEndEvent) {
					gameState = 0;
					systemSprite.setBackScreen(offSrn);
					systemSprite.setAlive(true, 411);
				}
			}

			// repaint
			if (!isEndEvent || 2208 <= frame || (frame & 1) == 0) {
				for (PaintObj pctr = paintHead.next; pctr != null; pctr = pctr.next) {
					pctr.draw(offSrn, offGraphics, 0);
					pctr.clear();
				}
				sleep();
				drawScreen();
			}
			frame++;

			if (gameState != 7 && systemSprite.isArrived(411))
				break;
		}
	}

	public final BufferedImage createStringImage(final String text,
			final int text_size, Font font) {
		// The frame's own graphics supply the font and render context used for measuring.
		Graphics2D gg = (Graphics2D) this.getGraphics();
		if (font != null) {
			gg.setFont(font
					.deriveFont((float) (text_size * 0.8))
					.deriveFont(Font.PLAIN));
		} else {
			gg.setFont(gg.getFont().deriveFont((float) (text_size * 0.8)));
		}
		gg.getFontMetrics();
		GlyphVector vect = gg.getFont().createGlyphVector(
				gg.getFontRenderContext(), text);
		// The glyph outline is offset by 0.1 of the size on x, with its baseline at 0.8; at size
		// 16 that is x 1.6 and y 12.8.
		Shape textOutline = vect.getOutline((float) (text_size * 0.1),
				(float) (text_size * 0.8));
		// The width adds 0.4 of the size, and the height equals text_size, leaving room for the
		// border stroke.
		BufferedImage ret = new BufferedImage(
				((int) (textOutline.getBounds().getWidth() + (double) text_size * 0.4)),
				text_size, BufferedImage.TYPE_INT_ARGB);
		gg = (Graphics2D) ret.getGraphics();
		gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		// The stroke is 0.2 of the size and centred on the outline, so 0.1 of the size shows
		// outside the glyph as a border in bagColor.
		gg.setStroke(new BasicStroke((float) (text_size * 0.2),
				BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		gg.setColor(bagColor);
		gg.draw(textOutline);
		// The fill runs from textColor at the top to bagColor at 1.5 times the size and repeats;
		// it covers the inner half of the stroke.
		gg.setPaint(new GradientPaint(0, 0, textColor, 0, text_size * 3 / 2,
				bagColor, true));
		gg.fill(textOutline);

		return ret;
	}

}
