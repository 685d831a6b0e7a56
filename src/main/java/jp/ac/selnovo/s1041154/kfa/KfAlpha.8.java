/*
 * Runs one whole match between two characters as a fixed-step frame loop. battle() first picks the
 * stage and music for the mode set by enemycount and sizes a reusable PaintObj list. It then loops
 * while gameState is 4; each pass reads input, steps both Chara objects, runs the round intro and
 * end-of-round timelines, paints into the off-screen images and presents the frame. chara,
 * charaFile, input, isEnemy and config are shared with the rest of the KfAlpha frame and must be
 * set before battle() runs. gameState is left at the next state when a match ends or is abandoned.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.io.ObjectInputStream;

public final class KfAlpha extends Frame implements Runnable {
	/**
	 * Static, so every KfAlpha shares them. battle() overwrites both from each stage it loads, so
	 * the 640 by 240 starting values only last until the first stage is set.
	 */
	static int stageWIDTH = 640;
	static int stageHEIGHT = 240;
	/**
	 * Indexed by config.time and multiplied by 30 * fpsRATE to give the round length in frames,
	 * e.g. index 1 gives 60 * 30 = 1800 frames at fpsRATE 1. The negative entry makes roundTime
	 * negative, so roundFrame starts below zero, keeps counting down and never meets the time-up
	 * test at roundFrame == 0.
	 */
	static final int[] ROUND_TIME = { 30, 60, 90, -100 };
	/**
	 * battle() copies this into FRAME_COUNT and scales every timer by it, so each "N *
	 * FRAME_COUNT" mark below keeps its place in the timeline as the rate changes.
	 */
	static int fpsRATE = 1;
	NetSyncronizer netSyncronizer;
	Config config;
	BGMPlayer bgmPlayer;
	Input[] input;
	Chara[] chara;
	CharaFile[] charaFile;
	SystemSprite systemSprite;
	/**
	 * Volatile, so writes made in battle() are visible to other threads. battle() sets setFPS once
	 * per match and switches revFPS between 1 and 2 around a KO.
	 */
	volatile double setFPS, revFPS;
	/**
	 * battle() loops only while this is 4 and stores the next state (0, 2, 3, 5, 6 or 7) when a
	 * match ends or is abandoned.
	 */
	volatile int gameState;
	/**
	 * In battle(), offSrn2 only receives the scaled copy made for the KO zoom, which is then
	 * copied back onto offSrn.
	 */
	VolatileImage offSrn, offSrn2;
	Graphics2D[] offGraphics;
	Graphics2D offGraphics2;
	/**
	 * Opponents of the COM ladder, indexed by enemycount. A null entry makes battle() load a
	 * random character file instead, and the last index is the final stage.
	 */
	CharaFile[] enemyHistory;
	int[] colorNum;
	/**
	 * Mode selector read throughout battle(): 0 and up indexes enemyHistory, -2 is practice with
	 * new random characters after each match, -1 leads to state 2 when abandoned or finished, and
	 * below -2 leads to state 0 when finished.
	 */
	int enemycount;
	/**
	 * True for a side driven by the computer; battle() can flip a losing human side to true after
	 * a COM-ladder match.
	 */
	boolean[] isEnemy;
	boolean debugflag, pauseflag, areaVisible;
	/**
	 * dropStageData is a preset stage taken into stageData at the start of an offline battle and
	 * always cleared afterwards. stageData is the live stage.
	 */
	StageData stageData, dropStageData;

	/**
	 * Each iteration of the save loop is one frame, and locals carry all round state. roundFrame
	 * counts down from roundTime + 96 * FRAME_COUNT, first through the intro and then as the round
	 * clock. endTime stays negative while a round is live and counts up from 0 through the end
	 * timeline. timeSlow and effectTime hold hit stop, and shotHitChara freezes one side while the
	 * other acts.
	 */
	private final void battle() {
		// attentionRound is 0 while characters ignore commands (first intro, after the end
		// timeline takes control) and nonzero while the fight takes input.
		int attentionRound = 0, c;
		final int FRAME_COUNT = fpsRATE;
		// effectXY[0] and [1] are the view's left and top offset on the stage; [2] and [3] are the
		// zoom centre handed to the painters.
		int[] effectXY = new int[4];
		// effectX is the shake passed to PaintObj.draw and is halved every frame, e.g. -4, -2, -1,
		// 0, because integer division truncates toward zero. effectTime counts extra hit-stop
		// frames, and lastHitTime is 1 while the music runs at tempo 1.5.
		int effectX = 0, effectXBack = 0, effectTime = 0, lastHitTime = 0;
		bgmPlayer.setTempo(1.0f);
		findLoop : {
			// The history values are the KO zoom's centre and per-frame step. Integer.MAX_VALUE
			// means not yet placed, so the zoom's first frame jumps straight to its target.
			int roundTime = ROUND_TIME[config.time] * 30 * fpsRATE, historyX = Integer.MAX_VALUE, historyY = Integer.MAX_VALUE, historyXAdd = 0, historyYAdd = 0;
			SystemObj.roundNum = -1;
			EnemyInput[] enemyInputs = new EnemyInput[2];
			for (int cNum = 0; cNum < 2; cNum++) {
				if (isEnemy[cNum]) {
					if (enemycount < 0) {
						// AI strength is config.difficulty * 4 plus the ladder index, so later
						// opponents get a higher value, e.g. difficulty 1 at index 2 gives 6.
						// Outside the ladder the offset is fixed at 4.
						enemyInputs[cNum] = charaFile[cNum].getEnemyInput(chara[cNum], config.difficulty * 4 + 4, colorNum[cNum]);
					} else {
						enemyInputs[cNum] = charaFile[cNum].getEnemyInput(chara[cNum], config.difficulty * 4 + enemycount, colorNum[cNum]);
					}
				} else {
					input[cNum].setChara(chara[cNum]);
				}
				// Each character keeps a reference to the other; the abort path clears both links
				// again.
				chara[cNum].setEnemy(chara[1 - cNum]);
			}
			// Online matches keep the stageData already set and never take dropStageData.
			if (netSyncronizer == null) {
				stageData = dropStageData;
			}
			dropStageData = null;
			// Picks the first round's stage. Every branch that sets a stage also copies its size
			// into the statics and recolours both characters' sprite palettes from the stage's
			// average and dist, so those steps must stay together.
			end : {
				if (enemycount == -2) {//対戦練習
					if (stageData == null) {
						// Asks the second character file for a stage with a round number from
						// KFutil.random(3) + 1; when that gives null, its plain getStage() is used
						// below.
						stageData = charaFile[1].getStage(stageData, KFutil.random(3) + 1);
					}
					if (stageData == null) {
						stageData = charaFile[1].getStage();//別ファイルのstageに
					}
					stageWIDTH = stageData.width;
					stageHEIGHT = stageData.height;
					chara[0].mainCharaObj.sprite.setNewPallete(stageData.average, stageData.dist);
					chara[1].mainCharaObj.sprite.setNewPallete(stageData.average, stageData.dist);
				} else if (enemycount >= 0 && enemyHistory[enemycount] != null) {//COM
					// The last ladder stage is used when gohkiMode is on or when more than a fixed
					// interval in milliseconds has passed since config.installDate. The same test
					// returns below for its music and between rounds.
					if (enemycount == enemyHistory.length - 1 && (config.gohkiMode || config.installDate + 7776000000L < System.currentTimeMillis())) {//最終ステージ
						if (config.stageType == 0) {
							// A failed load is printed and swallowed, leaving stageData null, so
							// the bitmap stage and then the opponent's own stage are tried next.
							try {
								if (stageData == null) {
									stageData = StageData.load(getClass().getResourceAsStream("laststagedata"));
								}
								stageWIDTH = stageData.width;
								stageHEIGHT = stageData.height;
								chara[0].mainCharaObj.sprite.setNewPallete(stageData.average, stageData.dist);
								chara[1].mainCharaObj.sprite.setNewPallete(stageData.average, stageData.dist);
							} catch (Exception e) {
								System.err.println(e.getMessage());
								e.printStackTrace();
							}
						}
						if (stageData == null) {//laststage
							try {
								stageData = StageData.loadBmpStage(((BmpData256)new ObjectInputStream(getClass().getResourceAsStream("laststage")).readObject()).getImage());
								stageWIDTH = stageData.width;
								stageHEIGHT = stageData.height;
								chara[0].mainCharaObj.sprite.setNewPallete(stageData.average, stageData.dist);
								chara[1].mainCharaObj.sprite.setNewPallete(stageData.average, stageData.dist);
							} catch (Exception e) {
								System.err.println(e.getMessage());
								e.printStackTrace();
							}
						}
					}
					if (stageData == null) {//普通のCOM戦ステージ
						stageData = enemyHistory[enemycount].getStage();
						stageWIDTH = stageData.width;
						stageHEIGHT = stageData.height;
						chara[0].mainCharaObj.sprite.setNewPallete(stageData.average, stageData.dist);
						chara[1].mainCharaObj.sprite.setNewPallete(stageData.average, stageData.dist);
					}
					// When two humans play the ladder, both scores gain 1. Every score increase in
					// this method is a multiple of 100, so this leaves score % 100 non-zero, the
					// value the record checks below test.
					if (!isEnemy[0] && !isEnemy[1]) {
						chara[0].score++;
						chara[1].score++;
					}
				} else {
					if (stageData == null) {//強制ステージ指定がない場合
						if (isEnemy[0] && !isEnemy[1]) {
							stageData = charaFile[0].getStage();//別ファイルのstageに
						} else {
							stageData = charaFile[1].getStage();//別ファイルのstageに
						}
					}
					stageWIDTH = stageData.width;
					stageHEIGHT = stageData.height;
					chara[0].mainCharaObj.sprite.setNewPallete(stageData.average, stageData.dist);
					chara[1].mainCharaObj.sprite.setNewPallete(stageData.average, stageData.dist);
				}
				// こっから音声のロード。
				if (!bgmPlayer.isLoop) {
					if (enemycount == enemyHistory.length - 1 && (config.gohkiMode || config.installDate + 7776000000L < System.currentTimeMillis())) {//最終ステージ
						bgmPlayer.loop(getClass().getResource("laststage.mid"));
					} else if (enemycount >= 0 && enemyHistory[enemycount] != null) {//COM
						bgmPlayer.loop(enemyHistory[enemycount].getBGMFiles(1), !bgmPlayer.isLoop);
					} else if (netSyncronizer != null) {//通信戦
						bgmPlayer.loop((netSyncronizer.isServerHost() ? charaFile[0] : charaFile[1]).getBGMFiles(1), true);
					} else {
						bgmPlayer.loop((isEnemy[0] && !isEnemy[1] ? charaFile[0] : charaFile[1]).getBGMFiles(1), true);
					}
				}
			}
			// Per-side freeze counters. A side's counter is set to 25 * FRAME_COUNT when its
			// catch, turn or jump check fires. While any counter is positive, only sides with a
			// positive counter advance. Values of 5 * FRAME_COUNT or more also stop the round
			// clock and put the stage painter in its frozen mode.
			final int[] shotHitChara = new int[] { 0, 0 };
			// weightSol remembers the speed setting last shown; when config.weight changes during
			// the battle, its label from weightValues is drawn for 60 frames.
			int weightSol = config.weight;
			String[] weightValues = new String[] { "SLOWEST", "SLOW2", "SLOW1", "NORMAL", "FAST1", "FAST2", "FAST3", "FASTEST", "NO WAIT" };
			BufferedImage speedInfo = null;
			int koMessageTime = 0;
			// Frames above roundTime are the intro, and from roundTime down roundFrame is the
			// round clock. endTime's -8 only marks a live round. winType records how the last
			// round ended: 1 normal, 2 winner's life still 65536 * 256, 3 both lost, 4 loser's
			// superfinish set, 5 time up.
			int roundFrame = roundTime + 96 * fpsRATE, timeSlow = 0, endTime = -8, winType = 0, i, j, k, hp0, hp1, hp;
			boolean updateFlg, srnChk, timeSlowCancel, siHitX, siHitY;
			for (i = 0; i < 2; i++) {
				chara[i].init(isEnemy[i]);
				input[i].reset();
				chara[i].winmark = 0;
			}
			// Practice starts both power gauges at 65536 * 256.
			if (enemycount == -2) {
				chara[0].power = 65536 * 256;
				chara[1].power = 65536 * 256;
			}
			// Centres the 320-pixel view on the stage, e.g. a 640-wide stage gives (640 - 320) / 2
			// = 160.
			effectXY[0] = (stageWIDTH - 320) / 2;
			int roundCount = 0;
			roundFlg : {
				// Builds a pool of PaintObj nodes after a dummy head, one for each paint object
				// the stage, both characters and the system sprites may need at once. Painting
				// then reuses these nodes every frame. The pool is rebuilt larger whenever a new
				// stage needs more.
				PaintObj head = new PaintObj();
				PaintObj temp = head;
				int long0 = stageData.getMaxPaintObj() + chara[0].getMaxPaintObj() + chara[1].getMaxPaintObj() + systemSprite.getMaxPaintObj();
				for (; 0 < long0; long0--) {
					temp.next = new PaintObj();
					temp = temp.next;
				}
				pauseflag = false;
				debugflag = false;
				areaVisible = false;
				setupOffScreen(true);
				// Run before the loop, so any pause from finalization or collection falls before
				// the first frame.
				System.runFinalization();
				System.gc();
				// E.g. weight 3 at fpsRATE 1 gives 1000 / 30 ≈ 33.3; it is computed once, from the
				// weight in force when the battle starts.
				setFPS = 1000.0 / (15 + 5 * config.weight) / fpsRATE;
				revFPS = 1;
				updateInput();
				// The order within each pass is input, simulation (srnCALC), intro (roundCALC), KO
				// and end timeline (endCALC), painting (koFlg), end of match, hit stop, then
				// present. Leaving state 4 ends the loop after the current pass, while continue
				// save ends it at once.
				save : while (gameState == 4) {
					for (i = 0; i < 2; i++) {
						if (isEnemy[i]) {
							// COM commands are fed only while a round is live and the side has
							// control.
							if (attentionRound != 0 && endTime < 0) {
								enemyInputs[i].check();
								chara[i].inputCheckCommand(enemyInputs[i], roundFrame <= roundTime);
							}
							// While the window is not active, stray input on a COM side's device
							// is discarded. This happens when the key flags differ from 1 << 16 or
							// any button flag is set, so stray input cannot trigger the abort
							// below.
							if (!isActive() && (input[i].getKeyflag2() != (1 << 16) || input[i].getButtonflag2() != 0)) {
								input[i].reset();
							}
							// Any button on a COM side's device abandons the battle. Human against
							// COM goes to state 5 with the character files kept. Otherwise both
							// characters are disposed, and the state becomes 2 when enemycount is
							// -1, else 0.
							if (input[i].getButtonflag() != 0) {//途中終了
								input[0].setChara(null);
								input[1].setChara(null);
								chara[0].setEnemy(null);
								chara[1].setEnemy(null);
								chara[0].init(isEnemy[0]);
								chara[1].init(isEnemy[1]);
								systemSprite.setBackScreen(offSrn);
								if (isEnemy[0] != isEnemy[1]) {
									bgmPlayer.stop();
									gameState = 5;
								} else {
									disposeChara(0);
									disposeChara(1);
									charaFile[0] = charaFile[1] = null;
									enemyInputs[0] = enemyInputs[1] = null;
									bgmPlayer.stop();
									if (enemycount == -1) {
										gameState = 2;
									} else {
										gameState = 0;
									}
								}
								return;
							}
						} else {
							if (attentionRound != 0) {
								if (!chara[i].lose) {
									chara[i].inputCheckCommand(input[i], roundFrame <= roundTime);
									// Bit 24 of the button flags requests pause; pauseView runs at
									// the end of the pass, after drawScreen.
									if ((input[i].getButtonflag() & 1 << 24) != 0) {
										pauseflag = true;
									}
								}
							} else {
								// Outside live play, any button skips ahead. During the intro,
								// roundFrame drops to one below its starting value with input
								// already on, so the round call follows at once. Between 90 and
								// 180 * FRAME_COUNT of the end timeline, endTime jumps to the fade
								// at 180.
								if (input[i].getButtonflag() != 0) {
									if (roundTime + FRAME_COUNT * 30 < roundFrame && roundFrame < roundTime + FRAME_COUNT * 96) {
										systemSprite.setBackScreen(offSrn);
										systemSprite.setAlive(false, 278);
										systemSprite.setAlive(true, 278);
										chara[0].initRound();
										chara[1].initRound();
										roundFrame = roundTime + FRAME_COUNT * 96 - 1;
										attentionRound = 1;
										chara[0].blockingcount = 0;
										chara[1].blockingcount = 0;
										timeSlow = 0;
										shotHitChara[0] = 0;
										shotHitChara[1] = 0;
										effectXY[0] = (stageWIDTH - 320) / 2;
									} else if (FRAME_COUNT * 90 < endTime && endTime < FRAME_COUNT * 180) {
										endTime = FRAME_COUNT * 180;
									}
								}
							}
						}
					}
					// A counter at 5 * FRAME_COUNT or less drops to 0 once that side's motion has
					// specialflag 0, ending the freeze for it.
					if (0 < shotHitChara[0] && shotHitChara[0] <= 5 * FRAME_COUNT && chara[0].mainCharaObj.nowMot.specialflag == 0) {
						shotHitChara[0] = 0;
					}
					if (0 < shotHitChara[1] && shotHitChara[1] <= 5 * FRAME_COUNT && chara[1].mainCharaObj.nowMot.specialflag == 0) {
						shotHitChara[1] = 0;
					}
					srnCALC : {
						// Guard stun: only projectiles move. Each positive blockingcount counts
						// down, showing picture type 5, and switches to type 0 on its last frame.
						if (0 < chara[0].blockingcount || 0 < chara[1].blockingcount) {//ガードの硬直中。
							chara[0].goNextShotMove(effectXY, false);
							chara[1].goNextShotMove(effectXY, false);
							if (0 < timeSlow) {
								timeSlow--;
							}
							if (0 < chara[0].blockingcount) {
								chara[0].blockingcount--;
								if (0 < chara[0].blockingcount) {
									chara[0].mainCharaObj.nowPicType = 5;
								} else {
									chara[0].mainCharaObj.nowPicType = 0;
								}
							}
							if (0 < chara[1].blockingcount) {
								chara[1].blockingcount--;
								if (0 < chara[1].blockingcount) {
									chara[1].mainCharaObj.nowPicType = 5;
								} else {
									chara[1].mainCharaObj.nowPicType = 0;
								}
							}
						} else if (0 < timeSlow) {
							chara[0].goNextShotMove(effectXY, false);
							chara[1].goNextShotMove(effectXY, false);
							if (0 < shotHitChara[0]) {
								shotHitChara[0] = 20 * FRAME_COUNT;
							}
							if (0 < shotHitChara[1]) {
								shotHitChara[1] = 20 * FRAME_COUNT;
							}
							if (--timeSlow == 0 && (0 < shotHitChara[0] || 0 < shotHitChara[1])) {
								if (systemSprite.isArrived(244) && systemSprite.isArrived(245)) {
									if (0 < shotHitChara[0]) {
										shotHitChara[0] = 5 * FRAME_COUNT;
									}
									if (0 < shotHitChara[1]) {
										shotHitChara[1] = 5 * FRAME_COUNT;
									}
								} else {
									timeSlow = 1;
								}
							}
						} else if (shotHitChara[0] <= 0 && shotHitChara[1] <= 0) {//止まってる
							// Full step for both sides. Movement, turning and jump checks run
							// before the camera scroll, so the scroll sees the frame's final
							// positions, and any check returning true starts that side's freeze.
							if (chara[0].catchInputCancel(effectXY)) {
								shotHitChara[0] = 25 * FRAME_COUNT;
							}
							if (chara[1].catchInputCancel(effectXY)) {
								shotHitChara[1] = 25 * FRAME_COUNT;
							}
							chara[0].goNextShotMove(effectXY, true);
							chara[1].goNextShotMove(effectXY, true);
							chara[0].goNextMot(effectXY);
							chara[1].goNextMot(effectXY);
							if (chara[0].catchInput(effectXY)) {
								shotHitChara[0] = 25 * FRAME_COUNT;
							}
							if (chara[1].catchInput(effectXY)) {
								shotHitChara[1] = 25 * FRAME_COUNT;
							}
							// goNextFrame results can only raise effectX, and a hit shake below
							// can only lower it.
							effectX = Math.max(effectX, Math.max(chara[0].goNextFrame(effectXY), chara[1].goNextFrame(effectXY)));
							if (chara[0].turn(effectXY)) {
								shotHitChara[0] = 25 * FRAME_COUNT;
								timeSlow = 0;
							}
							if (chara[1].turn(effectXY)) {
								shotHitChara[1] = 25 * FRAME_COUNT;
								timeSlow = 0;
							}
							chara[0].checkShothitShot(effectXY);
							// vy >= 0 is sampled before the hit checks. After them each flag is
							// kept only if the side is still in its own motion, and the pair feeds
							// the counter tests below.
							siHitX = 0 <= chara[0].mainCharaObj.vy;
							siHitY = 0 <= chara[1].mainCharaObj.vy;
							// Each side's result is the larger of its self-hit and hit checks, and
							// hp is the larger of the two sides. hp >= 0 below means something
							// connected.
							hp0 = chara[0].checkHitSelf(effectXY);
							hp1 = chara[1].checkHitSelf(effectXY);
							hp0 = Math.max(hp0, chara[0].checkHit());
							hp1 = Math.max(hp1, chara[1].checkHit());
							hp = Math.max(hp0, hp1);
							if (chara[0].jumpMotionCheck(effectXY)) {
								shotHitChara[0] = 25 * FRAME_COUNT;
								timeSlow = 0;
							}
							if (chara[1].jumpMotionCheck(effectXY)) {
								shotHitChara[1] = 25 * FRAME_COUNT;
								timeSlow = 0;
							}
							Chara.scroll(chara[0], chara[1], isEnemy[0], isEnemy[1], effectXY, roundFrame > roundTime && attentionRound == 0 || 60 * FRAME_COUNT < endTime);
							// A hit of level 3, 4 or 5 on a side not guarding shakes the screen by
							// 2, doubled to 4 when that side's crashmotion is a super, e.g.
							// effectX 3 becomes min(3, -4) = -4.
							if (!chara[0].mainCharaObj.nowMot.isGuard() && (hp0 == 3 || hp0 == 4 || hp0 == 5)) {
								updateFlg = true;
								k = 2;
								if (chara[0].crashmotion != null && chara[0].crashmotion.isSuper()) {
									k *= 2;
								}
								effectX = Math.min(effectX, -k);
							}
							if (!chara[1].mainCharaObj.nowMot.isGuard() && (hp1 == 3 || hp1 == 4 || hp1 == 5)) {
								updateFlg = true;
								k = 2;
								if (chara[1].crashmotion != null && chara[1].crashmotion.isSuper()) {
									k *= 2;
								}
								effectX = Math.min(effectX, -k);
							}
							// Any connected hit starts 2 * FRAME_COUNT of hit stop and may request
							// extra stop frames in effectTime, which the sleep loop at the bottom
							// of the pass spends. Heavy counter gives 3. A damaged side hit from
							// vy >= 0 in its own motion gives 2 when hp is 2, else 3. The
							// remaining listed cases give 1. All are times FRAME_COUNT, and
							// effectTime keeps the largest request.
							if (0 <= hp) {
								siHitX &= chara[0].mainCharaObj.isOwnMot;
								siHitY &= chara[1].mainCharaObj.isOwnMot;
								timeSlow = 2 * FRAME_COUNT;
								if (hp == 6) {//スーパーブエスリ
									if (chara[0].mainCharaObj.nowMot.isDamage() && chara[0].combo <= 4 || chara[1].mainCharaObj.nowMot.isDamage() && chara[1].combo <= 4) {
										effectTime = Math.max(effectTime, 1 * FRAME_COUNT);
									}
								} else if (hp == 3) {//ヘビーカウンター
									effectTime = Math.max(effectTime, 3 * FRAME_COUNT);
								} else if (hp < 2) {//通常カウンター
									//ダメージ、チェーンなしとかはカウンター扱いにはならない。
									//その状態でガードされた時に空中カウンターとかになる。
									if (chara[0].mainCharaObj.nowMot.isDamage() && siHitX && 16 <= chara[0].damagecombo || chara[1].mainCharaObj.nowMot.isDamage() && siHitY && 16 <= chara[1].damagecombo) {
										effectTime = Math.max(effectTime, 1 * FRAME_COUNT);
									}
								} else if (chara[0].mainCharaObj.nowMot.isDamage() && siHitX || chara[1].mainCharaObj.nowMot.isDamage() && siHitY) {//吸い込みカウンター
									if (hp == 2) {
										effectTime = Math.max(effectTime, 2 * FRAME_COUNT);
									} else {
										effectTime = Math.max(effectTime, 3 * FRAME_COUNT);
									}
								} else {
									effectTime = Math.max(effectTime, 1 * FRAME_COUNT);
								}
							}
							// Only one ring starts per frame: side 1's waits while side 0's freeze
							// was just started. If the other side is still in shock and not
							// freshly frozen, its counter is set to 1, giving it one more step in
							// the freeze branch.
							if (shotHitChara[0] == 25 * FRAME_COUNT) {//0のモーション停止とスノッリングか、ショット衝突
								chara[0].setRing();
								timeSlow = Math.max(timeSlow, 20 * FRAME_COUNT);
								if (0 < chara[1].shockcount && shotHitChara[1] != 25 * FRAME_COUNT && chara[0].mainCharaObj.nowMot.specialflag != 1) {
									shotHitChara[1] = 1;//時先に空振りmotionに戻っている場合はnoshot側は実行される。
								}
							} else if (shotHitChara[1] == 25 * FRAME_COUNT) {
								chara[1].setRing();
								timeSlow = Math.max(timeSlow, 20 * FRAME_COUNT);
								if (0 < chara[0].shockcount && chara[1].mainCharaObj.nowMot.specialflag != 1) {
									shotHitChara[0] = 1;//時先に空振りmotionに戻っている場合はnoshot側は実行される。
								}
							}
						} else {//画面の色どめ
							if (chara[0].catchInputCancel(effectXY)) {
								shotHitChara[0] = 25 * FRAME_COUNT;
							}
							if (chara[1].catchInputCancel(effectXY)) {
								shotHitChara[1] = 25 * FRAME_COUNT;
							}
							chara[0].goNextShotMove(effectXY, 0 < shotHitChara[0]);
							chara[1].goNextShotMove(effectXY, 0 < shotHitChara[1]);
							if (0 < shotHitChara[0]) {
								chara[0].goNextMot(effectXY);
							}
							if (0 < shotHitChara[1]) {
								chara[1].goNextMot(effectXY);
							}
							if (chara[0].catchInput(effectXY, 0 < shotHitChara[0])) {
								shotHitChara[0] = 25 * FRAME_COUNT;
							}
							if (chara[1].catchInput(effectXY, 0 < shotHitChara[1])) {
								shotHitChara[1] = 25 * FRAME_COUNT;
							}
							if (0 < shotHitChara[0]) {
								effectX = Math.max(effectX, chara[0].goNextFrame(effectXY) * FRAME_COUNT);
							}
							if (0 < shotHitChara[1]) {
								effectX = Math.max(effectX, chara[1].goNextFrame(effectXY) * FRAME_COUNT);
							}
							if (0 < shotHitChara[0] && chara[0].turn(effectXY)) {
								shotHitChara[0] = 25 * FRAME_COUNT;
							}
							if (0 < shotHitChara[1] && chara[1].turn(effectXY)) {
								shotHitChara[1] = 25 * FRAME_COUNT;
							}
							chara[0].checkShothitShot(effectXY);
							srnChk = 0 <= chara[0].mainCharaObj.vy;
							timeSlowCancel = 0 <= chara[1].mainCharaObj.vy;
							hp = Math.max(chara[0].checkHitSelf(effectXY), Math.max(chara[1].checkHitSelf(effectXY), Math.max(chara[0].checkHit(), chara[1].checkHit())));
							if (chara[0].jumpMotionCheck(effectXY)) {
								shotHitChara[0] = 25 * FRAME_COUNT;
							}
							if (chara[1].jumpMotionCheck(effectXY)) {
								shotHitChara[1] = 25 * FRAME_COUNT;
							}
							Chara.scroll(chara[0], chara[1], isEnemy[0], isEnemy[1], effectXY, roundFrame > roundTime && attentionRound == 0 || 60 * FRAME_COUNT < endTime);
							if (0 <= hp) {//ヒットがあったら停止
								srnChk &= chara[0].mainCharaObj.isOwnMot;
								timeSlowCancel &= chara[1].mainCharaObj.isOwnMot;
								timeSlow = 2 * FRAME_COUNT;
								if (hp == 6) {//スーパーブエスリヒット
									if (chara[0].mainCharaObj.nowMot.isDamage() && chara[0].combo <= 4 || chara[1].mainCharaObj.nowMot.isDamage() && chara[1].combo <= 4) {
										effectTime = Math.max(effectTime, 1 * FRAME_COUNT);
									}
								} else if (hp == 3) {//ヘビーカウンター
									effectTime = Math.max(effectTime, 3 * FRAME_COUNT);
								} else if (hp < 2) {//通常カウンター
									if (chara[0].mainCharaObj.nowMot.isDamage() && srnChk && 16 <= chara[0].damagecombo || chara[1].mainCharaObj.nowMot.isDamage() && timeSlowCancel && 16 <= chara[1].damagecombo) {
										effectTime = Math.max(effectTime, 1 * FRAME_COUNT);
									}
								} else {//通常ヒット
									if (chara[0].mainCharaObj.nowMot.isDamage() && srnChk || chara[1].mainCharaObj.nowMot.isDamage() && timeSlowCancel) {//吸い込みカウンター
										if (hp == 2) {
											effectTime = Math.max(effectTime, 2 * FRAME_COUNT);
										} else {
											effectTime = Math.max(effectTime, 3 * FRAME_COUNT);
										}
									} else {
										effectTime = Math.max(effectTime, 1 * FRAME_COUNT);
									}
								}
							}
							if (shotHitChara[0] == 25 * FRAME_COUNT) {//0のモーション停止とスノッリングか、ショット衝突
								chara[0].setRing();
								timeSlow = Math.max(timeSlow, 20 * FRAME_COUNT);
								if (0 < chara[1].shockcount && shotHitChara[1] != 25 * FRAME_COUNT && chara[0].mainCharaObj.nowMot.specialflag != 1) {
									shotHitChara[1] = 1;//時先に空振りmotionに戻っている場合はnoshot側は実行される。
								}
							} else if (shotHitChara[1] == 25 * FRAME_COUNT) {
								chara[1].setRing();
								timeSlow = Math.max(timeSlow, 20 * FRAME_COUNT);
								if (0 < chara[0].shockcount && chara[1].mainCharaObj.nowMot.specialflag != 1) {
									shotHitChara[0] = 1;//時先に空振りmotionに戻っている場合はnoshot側は実行される。
								}
							} else {
								if (0 < shotHitChara[0] && (shotHitChara[0] != 5 * FRAME_COUNT || chara[0].mainCharaObj.nowMot.specialflag != 1)) {
									if (0 < chara[1].shockcount) {//被弾と衝突した側も両方ショック
										shotHitChara[1] = 0;
										shotHitChara[0] = 0;
									} else {
										shotHitChara[0]--;
									}
								}
								if (0 < shotHitChara[1] && (shotHitChara[1] != 5 * FRAME_COUNT || chara[1].mainCharaObj.nowMot.specialflag != 1)) {
									if (0 < chara[0].shockcount) {
										shotHitChara[1] = 0;
										shotHitChara[0] = 0;
									} else {
										shotHitChara[1]--;
									}
								}
							}
						}
						// Debug play changes four things each frame. A side whose life equals
						// lifedamage, with no combo, in its own non-crash motion, regains life. A
						// side without a freeze gains power. Scores are pinned to 1, and the clock
						// holds. At fpsRATE 1 getDamage receives -16777216 >> 10 = -16384 and
						// powerGaugeUp receives 16777216 >> 4 = 1048576.
						if (debugflag) {
							if (chara[0].life == chara[0].lifedamage && chara[0].combo == 0 && chara[0].mainCharaObj.isOwnMot && !chara[0].mainCharaObj.nowMot.isCrash()) {
								chara[0].getDamage(-(256 * 65536 / fpsRATE) >> 10);
							}
							if (chara[1].life == chara[1].lifedamage && chara[1].combo == 0 && chara[1].mainCharaObj.isOwnMot && !chara[1].mainCharaObj.nowMot.isCrash()) {
								chara[1].getDamage(-(256 * 65536 / fpsRATE) >> 10);
							}
							if (shotHitChara[0] == 0) {
								chara[0].powerGaugeUp((256 * 65536 / fpsRATE) >> 4);
							}
							if (shotHitChara[1] == 0) {
								chara[1].powerGaugeUp((256 * 65536 / fpsRATE) >> 4);
							}
							// 1 is not a multiple of 100, so a debug battle fails the score % 100
							// record checks at the end of the match.
							if (0 <= chara[0].score) {
								chara[0].score = 1;
							}
							if (0 <= chara[1].score) {
								chara[1].score = 1;
							}
							// Holds the clock. One frame before a 30 * FRAME_COUNT boundary
							// roundFrame is raised by one, and the countdown below lowers it
							// again, e.g. at fpsRATE 1 it goes 1799, 1800, 1799 every frame.
							if (roundFrame % (FRAME_COUNT * 30) == FRAME_COUNT * 30 - 1 && roundFrame < roundTime) {//残り時間を減らさない
								roundFrame++;
							}
						}
					}
					// From here on hp is reused as the time left, in frames divided by
					// FRAME_COUNT. It feeds the tempo test, the KO zoom test and the system sprite
					// painters.
					hp = Math.min(roundTime, roundFrame) / FRAME_COUNT;
					roundCALC : {
						// Runs only during the intro. From the second round on, attentionRound is
						// set at once, so characters take input during the intro and the wait for
						// sprite 278 and the overlap checks is skipped.
						if (roundFrame > roundTime) {
							if (0 < roundCount) {
								attentionRound = 1;
							}
							if (roundFrame >= roundTime + FRAME_COUNT * 80) {
								if (roundFrame == roundTime + FRAME_COUNT * 96) {
									systemSprite.setAlive(true, 278);
									if (attentionRound == 0) {
										chara[0].checkMotionOverlapSet(true);
										chara[1].checkMotionOverlapSet(true);
									}
								}
								if (attentionRound == 0) {
									chara[0].checkMotionOverlap();
									chara[1].checkMotionOverlap();
								}
								// The round call is chosen once. A numbered call uses sprites 260
								// and 261 + roundCount, and needs (winset - 1) * 2 above the total
								// wins, at most 5 prior rounds and no practice. Otherwise roundNum
								// is 0 with sprites 260 and 265. E.g. with winset 2 the first
								// round has 2 > 0 and is numbered; at 1 to 1, 2 > 2 fails and
								// roundNum is 0.
								if (SystemObj.roundNum < 0) {
									if ((attentionRound != 0) || (systemSprite.isArrived(278) && chara[0].checkMotionOverlap(false) && chara[1].checkMotionOverlap(false))) {
										if ((config.winset - 1) * 2 > chara[0].wincount + chara[1].wincount && roundCount <= 5 && enemycount != -2) {
											SystemObj.roundNum = roundCount + 1;
											systemSprite.setAlive(true, 260);
											systemSprite.setAlive(true, 261 + roundCount);
										} else {
											SystemObj.roundNum = 0;
											systemSprite.setAlive(true, 260);
											systemSprite.setAlive(true, 265);
										}
										chara[0].checkMotionOverlapSet(false);
										chara[1].checkMotionOverlapSet(false);
									} else if (roundFrame == roundTime + FRAME_COUNT * 80) {
										roundFrame = roundTime + FRAME_COUNT * 80 + 1;
									}
								}
							}
							// After the call, the intro holds one frame below the 80 mark until
							// sprites 260, 265 and 261 + roundCount all report arrived. It then
							// jumps straight to the 30 mark, skipping the frames between.
							if (roundFrame == roundTime + FRAME_COUNT * 80 - 1) {
								if (systemSprite.isArrived(260) && systemSprite.isArrived(265) && systemSprite.isArrived(261 + roundCount)) {
									roundFrame = roundTime + FRAME_COUNT * 30;
									winType = 0;
								} else {
									roundFrame = roundTime + FRAME_COUNT * 80;
								}
							}
							// Play starts: sprite 270, input on, and the clock set to the full
							// roundTime.
							if (roundTime + FRAME_COUNT * 30 == roundFrame) {
								systemSprite.setAlive(true, 270);
								SystemObj.roundNum = -1;
								attentionRound = 1;
								roundFrame = roundTime;
							}
						}
					}
					endCALC : {
						// Tempo rises to 1.5 when either life is at or below 4194304 or hp is
						// between 0 and 300. It returns to 1.0 only once both lives are above that
						// and hp is outside the range. A ROUND_TIME unit is 30 hp, so 300 covers
						// the last 10 units.
						if (endTime < 0) {
							if (lastHitTime != 0) {
								if (4194304 < chara[0].life && 4194304 < chara[1].life && (hp < 0 || hp > 300)) {
									bgmPlayer.setTempo(1.0f);
									lastHitTime = 0;
								}
							} else {
								if (4194304 >= chara[0].life || 4194304 >= chara[1].life || 0 <= hp && hp <= 300) {
									bgmPlayer.setTempo(1.5f);
									lastHitTime = 1;
								}
							}
							// A freeze at 5 * FRAME_COUNT or more stops the clock and postpones KO
							// handling.
							if (shotHitChara[0] >= 5 * FRAME_COUNT || shotHitChara[1] >= 5 * FRAME_COUNT) {
								break endCALC;
							}
							// At time up the lower life loses, and equal lives make both lose.
							// Otherwise the clock drops one per frame outside hit stop and stays
							// at 0 once reached.
							if (roundFrame == 0) {
								chara[0].win = chara[1].lose = false;
								chara[1].win = chara[0].lose = false;
								if (chara[0].life < chara[1].life) {
									chara[0].lose = true;

								} else if (chara[0].life > chara[1].life) {
									chara[1].lose = true;
								} else {
									chara[1].lose = chara[0].lose = true;
								}
							} else if (timeSlow == 0) {//普通にloop
								roundFrame--;
							}//0の時に、ゲームが終了してれば、動き始めない。
							// In debug play a loss is undone and a zero life raised to 1, so
							// rounds never end. Otherwise endTime starts the end timeline at 0,
							// hit stop is set to 20 * FRAME_COUNT and COM inputs are cleared.
							if (chara[0].lose || chara[1].lose) {
								if (debugflag) {
									if (chara[0].life == 0) {//ドローは発生しない。
										chara[0].life = 1;
									}
									if (chara[1].life == 0) {
										chara[1].life = 1;
									}
									chara[0].win = chara[1].lose = false;
									chara[1].win = chara[0].lose = false;
								} else {
									bgmPlayer.setTempo(1.0f);
									endTime = 0 * FRAME_COUNT;
									timeSlow = 20 * FRAME_COUNT;
									for (i = 0; i < 2; i++) {
										if (enemyInputs[i] != null) {
											enemyInputs[i].reset();
										}
									}
									if (roundFrame % 30 == 29) {
										roundFrame--;
									}
								}
								// After time up nobody keeps control. After a KO, attentionRound
								// stays set until the end timeline turns it off.
								if (roundFrame == 0 && (chara[0].lose || chara[1].lose)) {
									attentionRound = 0;
									for (i = 0; i < 2; i++) {
										(isEnemy[i] ? enemyInputs[i] : input[i]).reset();
									}
								}
								if (chara[0].lose) {
									input[0].reset();
									if (!chara[1].lose) {
										chara[1].win = true;
									}
									// winmark holds one decimal digit per won round: the digit at
									// 10 to the power of the winner's prior wins stores winType.
									// E.g. a side with 1 win that ends the round with full life
									// adds 10 * 2 = 20.
									for (c = 1, k = 0; k < chara[1].wincount; k++) {
										c *= 10;
									}
									if (roundFrame == 0) {
										chara[1].winmark += c * 5;
										winType = 5;
									} else {
										// revFPS is 2 from a KO until endTime reaches 45 *
										// FRAME_COUNT + 1.
										revFPS = 2;
										if (chara[1].lose) {
											chara[1].winmark += c * 3;
											winType = 3;
										} else if (chara[1].life == 65536 * 256) {
											chara[1].winmark += c * 2;
											winType = 2;
										} else if (chara[0].superfinish) {
											chara[1].winmark += c * 4;
											winType = 4;
										} else {
											chara[1].winmark += c;
											winType = 1;
										}
									}
								}
								if (chara[1].lose) {
									input[1].reset();
									if (!chara[0].lose) {
										chara[0].win = true;
									}
									for (c = 1, k = 0; k < chara[0].wincount; k++) {
										c *= 10;
									}
									if (roundFrame == 0) {
										chara[0].winmark += c * 5;
										winType = 5;
									} else {
										revFPS = 2;
										if (chara[0].lose) {
											chara[0].winmark += c * 3;
											winType = 3;
										} else if (chara[0].life == 65536 * 256) {
											chara[0].winmark += c * 2;
											winType = 2;
										} else if (chara[1].superfinish) {
											chara[0].winmark += c * 4;
											winType = 4;
										} else {
											chara[0].winmark += c;
											winType = 1;
										}
									}
								}
							}
						} else {
							// End timeline, from 0 to 196 * FRAME_COUNT. At several marks it waits
							// by resetting endTime until the named system sprites report arrived,
							// then moves on. Tempo returns to 1.0 after 45 * FRAME_COUNT, or with
							// effects cut after 60 or once hit stop ends.
							if (lastHitTime != 0) {
								if ((!config.cutEffect && 45 * FRAME_COUNT < endTime) || ((config.cutEffect || endTime == 0) && (60 * FRAME_COUNT < endTime || timeSlow == 0))) {
									bgmPlayer.setTempo(1.0f);
									lastHitTime = 0;
								}
							}
							// From 60 * FRAME_COUNT control is taken away once one of these holds:
							// both combos have ended, a score combo reaches twice
							// Chara.range.length, a COM side has won, or the loser's motion has no
							// next step.
							if (attentionRound != 0 && 60 * FRAME_COUNT <= endTime) {
								if ((chara[0].combo == 0 && chara[1].combo == 0) || Chara.range.length * 2 <= chara[0].scorecombo || Chara.range.length * 2 <= chara[1].scorecombo || (chara[0].win && isEnemy[0]) || (chara[1].win && isEnemy[1]) || (chara[0].lose ? chara[0] : chara[1]).mainCharaObj.nowMot == (chara[0].lose ? chara[0] : chara[1]).mainCharaObj.nextMot || (chara[0].lose ? chara[0] : chara[1]).mainCharaObj.nextMot == null) {
									attentionRound = 0;
									for (i = 0; i < 2; i++) {
										(isEnemy[i] ? enemyInputs[i] : input[i]).reset();
									}
								}
							}
							// At 0 the KO sprite for winType appears (277 time up, 275 both lost,
							// 274 otherwise). From 30 to 40 the timeline waits for those sprites,
							// and 45 + 1 jumps to 60.
							if (endTime == 0 * FRAME_COUNT) {
								if (winType == 5) {
									systemSprite.setAlive(true, 277);
								} else if (winType == 3) {
									systemSprite.setAlive(true, 275);
								} else {
									systemSprite.setAlive(true, 274);
								}
							}
							if (30 * FRAME_COUNT <= endTime && endTime < 40 * FRAME_COUNT) {
								if (systemSprite.isArrived(277) && systemSprite.isArrived(275) && systemSprite.isArrived(274)) {
									endTime = 43 * FRAME_COUNT;
								} else {
									endTime = 30 * FRAME_COUNT;
								}
							}
							if (endTime == 45 * FRAME_COUNT + 1) {
								revFPS = 1;
								endTime = 60 * FRAME_COUNT;
							}
							// At 60 * FRAME_COUNT the result sprite is shown and scores are added
							// once; during the hold at 60 + 1 below, endTime is past 60, so this
							// block does not repeat. The time bonus scales the remaining time to a
							// 90-unit round, e.g. roundFrame 900 in a 60-unit round at fpsRATE 1
							// gives 900 / 30 * 90 / 60 * 200 = 9000. The life bonus is (life >>
							// 16) * 100.
							if (endTime == 60 * FRAME_COUNT) {
								if (winType == 3) {
									systemSprite.setAlive(true, 273);
								} else {
									// With one human, one COM and no time up, sprite 271 appears
									// when the human side won and 272 when the COM side won.
									if (isEnemy[0] != isEnemy[1] && winType != 5) {
										if (chara[0].win != isEnemy[0]) {
											systemSprite.setAlive(true, 271);
										} else {
											systemSprite.setAlive(true, 272);
										}
									}
									if (!chara[0].lose && 0 <= chara[0].score) {
										if (0 < roundFrame) {
											chara[0].score += (roundFrame / 30 * 90 / ROUND_TIME[config.time]) * 200;
										}
										chara[0].score += (chara[0].life >> 16) * 100;
										if (winType == 2) {
											chara[0].score += 30000;
										}
									}
									if (!chara[1].lose && 0 <= chara[1].score) {
										if (0 < roundFrame) {
											chara[1].score += (roundFrame / 30 * 90 / ROUND_TIME[config.time]) * 200;
										}
										chara[1].score += (chara[1].life >> 16) * 100;
										if (winType == 2) {
											chara[1].score += 30000;
										}
									}
								}
							}
							// Holds at the 60 mark while any side still has control.
							if (endTime == 60 * FRAME_COUNT + 1 && attentionRound != 0) {
								endTime = 60 * FRAME_COUNT;
							}
							// At 90, once sprites 271, 272 and 273 report arrived, the win and
							// lose commands (20 and 21) are switched on. Until then endTime steps
							// back one, so the increment returns it to 90.
							if (endTime == 90 * FRAME_COUNT) {
								if (systemSprite.isArrived(271) && systemSprite.isArrived(272) && systemSprite.isArrived(273)) {
									endTime = 90 * FRAME_COUNT;
								} else {
									endTime--;
								}
							}
							if (endTime == 90 * FRAME_COUNT) {
								chara[0].checkMotionOverlapSet(true);
								chara[1].checkMotionOverlapSet(true);
								if (chara[0].win) {
									chara[0].commandlist.setOn(20);
								}
								if (chara[0].lose) {
									chara[0].commandlist.setOn(21);
								}
								if (chara[1].win) {
									chara[1].commandlist.setOn(20);
								}
								if (chara[1].lose) {
									chara[1].commandlist.setOn(21);
								}
							}
							// At 90 + 1 the timeline waits until both characters' motion-overlap
							// checks pass.
							if (90 * FRAME_COUNT + 1 == endTime) {
								chara[0].checkMotionOverlap();
								chara[1].checkMotionOverlap();
								if (chara[0].checkMotionOverlap(false) && chara[1].checkMotionOverlap(false)) {
									chara[0].checkMotionOverlapSet(false);
									chara[1].checkMotionOverlapSet(false);
								} else {
									endTime = 90 * FRAME_COUNT;
								}
							}
							// From 120 to 150 the timeline waits for sprite 276, which starts only
							// for winType 2. At 180 the back screen is captured and sprite 279
							// starts, and reaching 196 ends the round.
							if (endTime == 120 * FRAME_COUNT) {
								if (winType == 2) {
									systemSprite.setAlive(true, 276);
								}
							} else if (120 * FRAME_COUNT < endTime && endTime < 150 * FRAME_COUNT) {
								if (systemSprite.isArrived(276)) {
									endTime = 150 * FRAME_COUNT;
								} else {
									endTime = 120 * FRAME_COUNT;
								}
							}
							if (endTime == 180 * FRAME_COUNT) {
								systemSprite.setBackScreen(offSrn);
								systemSprite.setAlive(true, 279);
							} else if (180 * FRAME_COUNT < endTime && endTime < 196 * FRAME_COUNT) {
								if (systemSprite.isArrived(279)) {
									endTime = 196 * FRAME_COUNT;
								} else {
									endTime = 180 * FRAME_COUNT;
								}
							}
							endTime++;
						}
					}
					chara[0].backupHistory();
					chara[1].backupHistory();
					koFlg : {
						// Recomputed here: the flash KO background is drawn only in the end
						// timeline of a round not ended by time up, when one side's superfinish is
						// set and the other side has a flashImage.
						updateFlg = (0 != roundFrame) && (0 <= endTime) && (chara[0].superfinish && chara[1].flashImage != null || chara[1].superfinish && chara[0].flashImage != null); // ko背景を書くかどうか
						// The KO zoom runs while endTime is from 0 to 45 * FRAME_COUNT, unless
						// config.cutEffect is set, time ran out or both sides lost.
						boolean kaikoroeffect = 0 <= endTime && endTime <= 45 * FRAME_COUNT && !config.cutEffect && hp != 0 && chara[0].lose != chara[1].lose;
						int zoomWidth = 80;
						int zoomHeight = 60;
						if (kaikoroeffect) {
							// zoomStep falls from 4 * FRAME_COUNT - 1 to 0 over the first frames,
							// stays 0, and rises again in the last ones, e.g. at fpsRATE 1 it is 3
							// at endTime 0, 0 from 3 to 42, and 3 again at 45.
							int zoomStep = 4 * FRAME_COUNT - (Math.min(4 * FRAME_COUNT - 1, Math.min(endTime, 45 * FRAME_COUNT - endTime)) + 1);
							// These are half the source rectangle. At step 0 they give 160 by 120,
							// a two-times zoom of the 320 by 240 view; at step 3 with fpsRATE 1
							// they give 80 + 60 = 140 and 60 + 45 = 105.
							zoomWidth = 80 + zoomStep * 320 / (16 * FRAME_COUNT);
							zoomHeight = 60 + zoomStep * 240 / (16 * FRAME_COUNT);
							// The speed is 2 pixels per frame at fpsRATE 1 and 1 otherwise, plus
							// 320 / (16 * FRAME_COUNT) while the zoom is changing, e.g. 2 + 20 =
							// 22 at fpsRATE 1.
							int speedX = (1 < FRAME_COUNT ? 1 : 2) + (zoomStep == 0 ? 0 : 320 / (16 * FRAME_COUNT));
							int speedY = (1 < FRAME_COUNT ? 1 : 2) + (zoomStep == 0 ? 0 : 240 / (16 * FRAME_COUNT));
							int targetX, targetY;
							// The zoom targets side 0 when it lost with zoomingfinish set or when
							// side 1 lost without it, otherwise side 1. The target point is 18
							// pixels toward the opponent.
							if (chara[0].lose && chara[0].zoomingfinish || chara[1].lose && !chara[1].zoomingfinish) {
								targetX = chara[0].mainCharaObj.getPicPositionX() + (chara[0].mainCharaObj.getPicPositionX() < chara[1].mainCharaObj.getPicPositionX() ? 9 * 2 : -9 * 2);
								targetY = chara[0].mainCharaObj.getPicPositionY();
							} else {
								targetX = chara[1].mainCharaObj.getPicPositionX() + (chara[1].mainCharaObj.getPicPositionX() < chara[0].mainCharaObj.getPicPositionX() ? 9 * 2 : -9 * 2);
								targetY = chara[1].mainCharaObj.getPicPositionY();
							}
							if (historyX == Integer.MAX_VALUE) {//最初の瞬間は直接見に行く
								historyX = targetX;
							}
							// The centre rests while fully zoomed with the target inside the inner
							// half of the window. Otherwise it steps toward the target, growing by
							// speedX per frame without passing the target or reversing. E.g. a
							// step of -2 with the target 10 to the left becomes max(-4, -10) = -4.
							if (zoomStep == 0 && historyX - effectXY[0] - zoomWidth / 2 <= targetX && targetX <= historyX - effectXY[0] + zoomWidth / 2) {
								historyXAdd = 0;
							} else if (historyXAdd == 0) {//フレームの中心にいることが直接的な目的だとするとこっちの式なのだが、画面中心に追従してるだけなら、横幅を使った方が良い
								historyXAdd = Math.min(speedX, Math.max(-speedX, targetX - historyX));
							} else if (historyXAdd < 0) {
								historyXAdd = Math.min(0, Math.max(historyXAdd - speedX, targetX - historyX));
							} else {
								historyXAdd = Math.min(historyXAdd + speedX, Math.max(0, targetX - historyX));
							}
							historyX = historyX + historyXAdd;
							// Clamps the centre so the source rectangle stays inside the current
							// view, e.g. effectXY[0] 160 and zoomWidth 80 allow 240 to 400, giving
							// a source left edge from 0.
							if (historyX < zoomWidth + effectXY[0]) {
								historyXAdd = 0;
								historyX = zoomWidth + effectXY[0];
							} else if (320 - zoomWidth + effectXY[0] < historyX) {
								historyXAdd = 0;
								historyX = 320 - zoomWidth + effectXY[0];
							}
							if (historyY == Integer.MAX_VALUE) {//最初の瞬間は直接見に行く
								historyY = targetY;
							}
							if (zoomStep == 0 && historyY - effectXY[1] - zoomHeight / 2 <= targetY && targetY <= historyY - effectXY[1] + zoomHeight / 2) {
								historyYAdd = 0;
							} else if (historyYAdd == 0) {//フレームの中心にいることが直接的な目的だとするとこっちの式なのだが、画面中心に追従してるだけなら、横幅を使った方が良い
								historyYAdd = Math.min(speedY, Math.max(-speedY, targetY - historyY));
							} else if (historyYAdd < 0) {
								historyYAdd = Math.min(0, Math.max(historyYAdd - speedY, targetY - historyY));
							} else {
								historyYAdd = Math.min(historyYAdd + speedY, Math.max(0, targetY - historyY));
							}
							historyY = historyY + historyYAdd;
							if (historyY < zoomHeight + effectXY[1]) {
								historyYAdd = 0;
								historyY = zoomHeight + effectXY[1];
							} else if (240 - zoomHeight + effectXY[1] < historyY) {
								historyYAdd = 0;
								historyY = 240 - zoomHeight + effectXY[1];
							}
							effectXY[2] = historyX;
							effectXY[3] = historyY;
						} else {
							// Without the zoom, the effect centre is the middle of the view.
							effectXY[2] = effectXY[0] + 160;
							effectXY[3] = effectXY[1] + 120;
						}
						if (updateFlg && chara[0].superfinish) {//KO時背景
							// The KO background cycles the other side's flashImage through 8
							// frames, at half speed from 60 * FRAME_COUNT on.
							offGraphics[0].drawImage(chara[1].flashImage[endTime >= 60 * FRAME_COUNT ? endTime / 2 & 7 : endTime & 7], 0, 0, null);
						} else if (updateFlg && chara[1].superfinish) {
							offGraphics[0].drawImage(chara[0].flashImage[endTime >= 60 * FRAME_COUNT ? endTime / 2 & 7 : endTime & 7], 0, 0, null);
						} else if (5 * FRAME_COUNT > shotHitChara[0] && 5 * FRAME_COUNT > shotHitChara[1]) {
							stageData.setPaintObj(head, effectXY, effectX, timeSlow == 0 && chara[0].blockingcount <= 0 && chara[1].blockingcount <= 0, false);
						} else {
							stageData.setPaintObj(head, effectXY, effectX, false, true);
						}
						chara[0].setPaintObj(head, 0 < timeSlow, effectXY);
						chara[1].setPaintObj(head, 0 < timeSlow, effectXY);
						// With the KO background or the zoom, the system layer is painted without
						// its KO parts, which are painted afterwards on top.
						if (updateFlg || kaikoroeffect) {
							systemSprite.setNoKOPaintObj(head, chara[0], chara[1], effectXY, hp);
						} else {
							systemSprite.setPaintObj(head, chara[0], chara[1], effectXY, hp);
						}
						SystemHitObj.setAllPaintObj(head, chara[0], chara[1], effectXY, hp);
						SystemGroundObj.setAllPaintObj(head, chara[0], chara[1], effectXY, hp);
						// Paints in two passes over the pool. The first pass draws the nodes up to
						// the stage's floor depth, then both shadows go down, then the second pass
						// walks the whole list, so shadows lie on the floor under everything above
						// it. The first loop stops at the first deeper node, so it depends on the
						// nodes being in depth order. Every drawn node is cleared for reuse next
						// frame.
						temp = head.next;
						for (;temp != null && temp.depth <= stageData.getFloorDepth();temp = temp.next) {
							temp.draw(offSrn, offGraphics, effectXBack, effectX);
							temp.clear();
						}
						chara[0].mainCharaObj.drawShadow(effectXY, offGraphics);
						chara[1].mainCharaObj.drawShadow(effectXY, offGraphics);
						temp = head.next;
						while (temp != null) {
							temp.draw(offSrn, offGraphics, effectXBack, effectX);
							temp.clear();
							temp = temp.next;
						}
						if (areaVisible) {
							chara[0].mainCharaObj.setDef();
							chara[1].mainCharaObj.setDef();
							chara[0].drawArea(effectXY, offGraphics);
							chara[1].drawArea(effectXY, offGraphics);
						}
						// Scales the source rectangle of offSrn into offSrn2 at 320 by 240 and
						// copies it back, then paints the KO layer at normal scale on top.
						if (kaikoroeffect) {
							offGraphics2.drawImage(offSrn, 0, 0, 320, 240, historyX - effectXY[0] - zoomWidth, historyY - effectXY[1] - zoomHeight, historyX - effectXY[0] + zoomWidth, historyY - effectXY[1] + zoomHeight, null);
							offGraphics[0].drawImage(offSrn2, 0, 0, null);
							systemSprite.setKOPaintObj(head, chara[0], chara[1], effectXY, hp);
							temp = head.next;
							while (temp != null) {
								temp.draw(offSrn, offGraphics, effectXBack, effectX);
								temp.clear();
								temp = temp.next;
							}
						} else {
							// Outside the zoom the tracking resets, so the next zoom starts placed
							// on its target.
							historyX = Integer.MAX_VALUE;
							historyY = Integer.MAX_VALUE;
							historyXAdd = 0;
							historyYAdd = 0;
							if (updateFlg) {
								systemSprite.setKOPaintObj(head, chara[0], chara[1], effectXY, hp);
								temp = head.next;
								while (temp != null) {
									temp.draw(offSrn, offGraphics, effectXBack, effectX);
									temp.clear();
									temp = temp.next;
								}
							}
						}
					}
					// A round's timeline has ended. If one double KO brings both sides to winset,
					// one win is taken back from each and that round's digit is erased from
					// winmark. E.g. wincount 2 becomes 1, so c is 10 and winmark 31 becomes 31 /
					// 100 * 100 + 31 % 10 = 1.
					if (endTime >= 196 * FRAME_COUNT) {//クリアイベント
						end : {
							config.battleCount++;
							if (chara[0].lose) {
								chara[1].wincount++;
							}
							if (chara[1].lose) {
								chara[0].wincount++;
							}
							if (chara[0].wincount >= config.winset && chara[1].wincount >= config.winset) {
								chara[0].wincount--;
								chara[1].wincount--;
								for (c = 1, j = 0; j < chara[0].wincount; j++) {
									c *= 10;
								}
								chara[0].winmark = chara[0].winmark / (c * 10) * (c * 10) + chara[0].winmark % c;
								for (c = 1, j = 0; j < chara[1].wincount; j++) {
									c *= 10;
								}
								chara[1].winmark = chara[1].winmark / (c * 10) * (c * 10) + chara[1].winmark % c;
							}
							// Practice: data[6] grows for both files and data[7] for the winner.
							// New random characters are loaded, and state 3 follows.
							if (enemycount == -2) {//練習戦
								charaFile[0].data[6]++;
								if (chara[0].win) {
									charaFile[0].data[7]++;
								}
								charaFile[1].data[6]++;
								if (chara[1].win) {
									charaFile[1].data[7]++;
								}
								disposeChara(0);
								disposeChara(1);
								charaFile[0] = charaFile[1] = null;
								enemyInputs[0] = enemyInputs[1] = null;
								setRandomCharaFile(0);
								setRandomCharaFile(1);
								gameState = 3;
								break end;
							}
							// Match not decided yet. For a human against a COM, the COM file's
							// data[4] grows, and data[5] too if it won; the human file's data[2]
							// and data[3] grow the same way. Then the end sprites and system
							// objects are cleared and the next round is set up.
							if (chara[0].wincount < config.winset && chara[1].wincount < config.winset) {
								if (0 <= enemycount) {
									if ((isEnemy[0] || isEnemy[1]) && isEnemy[0] != isEnemy[1]) {
										if (isEnemy[0]) {
											charaFile[0].data[4]++;
											if (chara[0].win) {
												charaFile[0].data[5]++;
											}
											charaFile[1].data[2]++;
											if (chara[1].win) {
												charaFile[1].data[3]++;
											}
										} else {
											charaFile[1].data[4]++;
											if (chara[1].win) {
												charaFile[1].data[5]++;
											}
											charaFile[0].data[2]++;
											if (chara[0].win) {
												charaFile[0].data[3]++;
											}
										}
									}
								} else {
									// Outside the ladder, a round is recorded only when each human
									// side's score is a multiple of 100.
									if (isEnemy[0] != isEnemy[1] && (chara[0].score % 100 == 0 || isEnemy[0]) && (chara[1].score % 100 == 0 || isEnemy[1])) {//記録を残すべき
										if (isEnemy[0]) {
											charaFile[0].data[4]++;
											if (chara[0].win) {
												charaFile[0].data[5]++;
											}
											charaFile[1].data[2]++;
											if (chara[1].win) {
												charaFile[1].data[3]++;
											}
										} else {
											charaFile[1].data[4]++;
											if (chara[1].win) {
												charaFile[1].data[5]++;
											}
											charaFile[0].data[2]++;
											if (chara[0].win) {
												charaFile[0].data[3]++;
											}
										}
									}
								}
								systemSprite.setAlive(false, 277);
								systemSprite.setAlive(false, 275);
								systemSprite.setAlive(false, 274);
								systemSprite.setAlive(false, 273);
								systemSprite.setAlive(false, 271);
								systemSprite.setAlive(false, 272);
								systemSprite.setAlive(false, 276);
								systemSprite.setAlive(false, 279);
								systemSprite.setAlive(false, 242);
								systemSprite.setAlive(false, 243);
								systemSprite.setAlive(false, 220);
								systemSprite.setAlive(false, 221);
								systemSprite.setAlive(false, 225);
								systemSprite.setAlive(false, 226);
								systemSprite.setAlive(false, 222);
								systemSprite.setAlive(false, 223);
								systemSprite.setAlive(false, 227);
								systemSprite.setAlive(false, 228);
								SystemHitObj.killAll();
								SystemGroundObj.killAll();
								roundCount++;
								// The next round's stage comes from getStage(stageData, roundCount
								// + 1), and the same object back means no change. On a change the
								// size and palettes are refreshed. If the new stage needs more
								// paint objects, the pool is rebuilt from head with the new total.
								// The final ladder stage keeps its stage and music.
								if (enemycount >= 0 && enemyHistory[enemycount] != null) {
									if (enemycount != enemyHistory.length - 1 || (!config.gohkiMode && config.installDate + 7776000000L >= System.currentTimeMillis())) {
										c = stageData.getMaxPaintObj();
										StageData dummy = stageData;
										stageData = enemyHistory[enemycount].getStage(stageData, roundCount + 1);
										if (dummy != stageData) {
											stageWIDTH = stageData.width;
											stageHEIGHT = stageData.height;
											chara[0].mainCharaObj.sprite.setNewPallete(stageData.average, stageData.dist);
											chara[1].mainCharaObj.sprite.setNewPallete(stageData.average, stageData.dist);
											if (c < stageData.getMaxPaintObj()) {
												temp = head;
												j = stageData.getMaxPaintObj() + chara[0].getMaxPaintObj() + chara[1].getMaxPaintObj() + systemSprite.getMaxPaintObj();
												for (; 0 < j; j--) {
													temp.next = new PaintObj();
													temp = temp.next;
												}
											}
										}
										bgmPlayer.loop(enemyHistory[enemycount].getBGMFiles(roundCount + 1), false);
									}
								} else if (netSyncronizer != null) {//通信戦: サーバーでない側が選んだステージを両者で使う
									c = stageData.getMaxPaintObj();
									i = netSyncronizer.isServerHost() ? 0 : 1;
									StageData obj = null;
									if (i == 1) {
										obj = charaFile[i].getStage(stageData, roundCount + 1);
										if (obj == stageData) {
											obj = null;
										}
									}
									netSyncronizer.checkClearingEnd(true);
									netSyncronizer.clearObj();
									netSyncronizer.pushObj(obj);
									netSyncronizer.startSync();
									netSyncronizer.checkSync(true);
									if (netSyncronizer.checkError()) {
										stageData = null;
										gameState = 2;
										break findLoop;
									} else {
										if (i == 0) {
											obj = (StageData)netSyncronizer.popObj();
										} else {
											netSyncronizer.popObj();
										}
										if (obj != null) {
											stageData = obj;
											stageData.init();
											stageWIDTH = stageData.width;
											stageHEIGHT = stageData.height;
											chara[0].mainCharaObj.sprite.setNewPallete(stageData.average, stageData.dist);
											chara[1].mainCharaObj.sprite.setNewPallete(stageData.average, stageData.dist);
											if (c < stageData.getMaxPaintObj()) {
												temp = head;
												j = stageData.getMaxPaintObj() + chara[0].getMaxPaintObj() + chara[1].getMaxPaintObj() + systemSprite.getMaxPaintObj();
												for (; 0 < j; j--) {
													temp.next = new PaintObj();
													temp = temp.next;
												}
											}
										}
										bgmPlayer.loop(charaFile[i].getBGMFiles(roundCount + 1), false);
									}
								} else {
									i = (isEnemy[0] && !isEnemy[1]) ? 0 : 1;
									c = stageData.getMaxPaintObj();
									StageData dummy = stageData;
									stageData = charaFile[i].getStage(stageData, roundCount + 1);
									if (dummy != stageData) {
										stageWIDTH = stageData.width;
										stageHEIGHT = stageData.height;
										chara[0].mainCharaObj.sprite.setNewPallete(stageData.average, stageData.dist);
										chara[1].mainCharaObj.sprite.setNewPallete(stageData.average, stageData.dist);
										if (c < stageData.getMaxPaintObj()) {
											temp = head;
											j = stageData.getMaxPaintObj() + chara[0].getMaxPaintObj() + chara[1].getMaxPaintObj() + systemSprite.getMaxPaintObj();
											for (; 0 < j; j--) {
												temp.next = new PaintObj();
												temp = temp.next;
											}
										}
									}
									bgmPlayer.loop(charaFile[i].getBGMFiles(roundCount + 1), false);
								}
								// Round reset: the intro restarts at roundTime + 96 * FRAME_COUNT,
								// hit stop and freezes clear, endTime goes negative again, the
								// view recentres and all inputs reset.
								roundFrame = roundTime + FRAME_COUNT * 96;
								attentionRound = 0;
								effectTime = 0;
								timeSlow = 0;
								shotHitChara[0] = 0;
								shotHitChara[1] = 0;
								endTime = -FRAME_COUNT * 9;
								effectXY[0] = (stageWIDTH - 320) / 2;
								for (i = 0; i < 2; i++) {
									chara[i].initRound(true);
									if (isEnemy[i]) {
										enemyInputs[i].reset();
									} else {
										input[i].reset();
									}
								}
								AlphaClip.stopAll();
								break end;
							}
							// Ladder match decided. A human who beat a COM advances enemycount,
							// while beating another human makes the loser's side a COM without
							// advancing. Past the last opponent the state becomes 7, and continue
							// save leaves the loop before hit stop and drawScreen. Otherwise the
							// next opponent comes from enemyHistory, or from a random file for a
							// null entry, and state 3 follows.
							if (0 <= enemycount) {//COMとの対戦カード
								if (chara[0].wincount >= config.winset && !isEnemy[0]) {//COMに勝利
									charaFile[0].data[2]++;
									charaFile[0].data[3]++;
									if (isEnemy[1]) {
										charaFile[1].data[4]++;
										enemycount++;
									} else {
										charaFile[1].data[4]++;
										isEnemy[1] = true;
									}
									disposeChara(1);
									enemyInputs[1] = null;
									if (enemycount >= enemyHistory.length) {
										charaFile[0].data[1]++;
										gameState = 7;
										continue save;
									} else {
										if (enemyHistory[enemycount] == null) {
											setRandomCharaFile(1);
										} else {
											charaFile[1] = enemyHistory[enemycount];//状態を引き継ぐ必要がない
										}
										gameState = 3;
									}
								} else {
									if (chara[1].wincount >= config.winset && !isEnemy[1]) {//COMに勝利
										charaFile[1].data[2]++;
										charaFile[1].data[3]++;
										if (isEnemy[0]) {
											charaFile[0].data[4]++;
											enemycount++;
										} else {
											charaFile[0].data[2]++;
											isEnemy[0] = true;
										}
										disposeChara(0);
										enemyInputs[0] = null;
										if (enemycount >= enemyHistory.length) {
											charaFile[1].data[1]++;
											gameState = 7;
											continue save;
										} else {
											if (enemyHistory[enemycount] == null) {
												setRandomCharaFile(0);
											} else {
												charaFile[0] = enemyHistory[enemycount];//状態を引き継ぐ必要がない
											}
											gameState = 3;
										}
									} else {//COMの勝利
										// The COM side won: the files are updated, both characters
										// are reinitialised, and state 6 follows.
										if (isEnemy[0]) {
											charaFile[0].data[4]++;
											charaFile[0].data[5]++;
											charaFile[1].data[2]++;
										} else {
											charaFile[1].data[4]++;
											charaFile[1].data[5]++;
											charaFile[0].data[2]++;
										}
										chara[0].init(isEnemy[0]);
										chara[1].init(isEnemy[1]);
										gameState = 6;
									}
								}
							} else if (enemycount < -2) {
								// Both character files are dropped, so the next state starts
								// without characters.
								disposeChara(0);
								disposeChara(1);
								charaFile[0] = charaFile[1] = null;
								enemyInputs[0] = enemyInputs[1] = null;
								gameState = 0;
							} else {
								if (isEnemy[0] && isEnemy[1]) {
									charaFile[0].data[6]++;
									if (chara[0].win) {
										charaFile[0].data[7]++;
									}
									charaFile[1].data[6]++;
									if (chara[1].win) {
										charaFile[1].data[7]++;
									}
								} else if (isEnemy[0] != isEnemy[1] && (chara[0].score % 100 == 0 || isEnemy[0]) && (chara[1].score % 100 == 0 || isEnemy[1])) {
									if (isEnemy[0]) {
										charaFile[0].data[4]++;
										if (chara[0].win) {
											charaFile[0].data[5]++;
										}
										charaFile[1].data[2]++;
										if (chara[1].win) {
											charaFile[1].data[3]++;
										}
									} else {
										charaFile[1].data[4]++;
										if (chara[1].win) {
											charaFile[1].data[5]++;
										}
										charaFile[0].data[2]++;
										if (chara[0].win) {
											charaFile[0].data[3]++;
										}
									}
								}
								disposeChara(0);
								disposeChara(1);
								charaFile[0] = charaFile[1] = null;
								enemyInputs[0] = enemyInputs[1] = null;
								gameState = 2;
							}
						}
					}
					// Shakes decay by halving once per frame.
					effectXBack /= 2;
					effectX /= 2;
					// Hit stop: when timeSlow reaches 1, effectTime extra frames pass with only
					// input and sleep, so nothing is simulated or drawn. Human commands are still
					// read, and the pause and skip buttons still work during them.
					if (timeSlow == 1) {//ヒットストップ
						for (i = 0; i < effectTime; i++) {
							updateInput();
							sleep();
							for (c = 0; c < 2; c++) {
								if (isEnemy[c]) {
									continue;
								}
								if (attentionRound != 0) {
									if (!chara[c].lose && (!chara[c].win || chara[1 - c].combo > 0)) {
										chara[c].inputCheckCommand(input[c], roundFrame <= roundTime);
										if ((input[c].getButtonflag() & 1 << 24) != 0) {
											pauseflag = true;
										}
									}
								} else {
									if (input[c].getButtonflag() != 0) {
										if (roundTime + FRAME_COUNT * 30 < roundFrame && roundFrame < roundTime + FRAME_COUNT * 96) {
											systemSprite.setBackScreen(offSrn);
											systemSprite.setAlive(false, 278);
											systemSprite.setAlive(true, 278);
											chara[0].initRound();
											chara[1].initRound();
											roundFrame = roundTime + FRAME_COUNT * 96 - 1;
											attentionRound = 1;
											effectTime = 0;
											timeSlow = 0;
											shotHitChara[0] = 0;
											shotHitChara[1] = 0;
											effectXY[0] = (stageWIDTH - 320) / 2;
										} else if (FRAME_COUNT * 90 < endTime && endTime < FRAME_COUNT * 180) {
											endTime = FRAME_COUNT * 180;
										}
									}
								}
							}
						}
						effectTime = 0;
					}
					// On the first intro frame, the current off-screen image becomes
					// systemSprite's back screen.
					if (roundFrame == roundTime + FRAME_COUNT * 96) {
						systemSprite.setBackScreen(offSrn);
					}
					// At endTime max(3 * FRAME_COUNT, 15) of a human-against-COM ladder round, the
					// KO frame goes to setKoData, e.g. at 15 for fpsRATE 1 and 24 for fpsRATE 8.
					if (endTime == Math.max(3 * FRAME_COUNT, 15)) {
						if (0 <= enemycount && isEnemy[0] != isEnemy[1]) {
							systemSprite.setKoData(offSrn, enemycount);
						}
					}
					// The speed label draws for 60 frames after config.weight changes. Its target
					// offGraphics entry is max(0, length - koMessageTime), so it stays on entry 0
					// until the last frames; e.g. with 3 entries, counts 2 and 1 use entries 1 and
					// 2.
					if (weightSol != config.weight || 0 < koMessageTime) {
						if (speedInfo == null || weightSol != config.weight) {
							speedInfo = createStringImage(weightValues[config.weight], 12, new Font("monospace", Font.PLAIN, 9));
							weightSol = config.weight;
							koMessageTime = 60;
						}
						offGraphics[Math.max(0, offGraphics.length - koMessageTime)].drawImage(speedInfo, 320 - speedInfo.getWidth() - speedInfo.getHeight(), 240 - speedInfo.getHeight() * 3 / 2, null);
						koMessageTime--;
					}
					// Frame end: sleep, read input for the next pass, present, and on a pause
					// request run pauseView and read input again.
					sleep();
					updateInput();
					drawScreen();
					if (pauseflag) {
						pauseView();
						updateInput();
					}
				}
			}
		}
		// Reached when the loop ends or the online sync fails; the abort path returns before this
		// line.
		stageData = null;
	}
}
