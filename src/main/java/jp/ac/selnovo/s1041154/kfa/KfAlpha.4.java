/*
 * Runs the settings menu as one blocking loop that reads both players' input, edits the shared
 * Config and redraws every frame. Each menu row has a list of pre-rendered text images, and the
 * sel array holds the chosen index for each row. Most rows write into Config as soon as they
 * change; the MIDI device and skin directory are applied only on exit. Input is handled only while
 * gameState is 1 and the system sprite's state 51 has arrived. A button press on most rows sets
 * gameState to 0 and starts state 52; once that arrives, settings are applied, sprites are
 * reloaded if needed, Config is saved and the method returns.
 */
package jp.ac.selnovo.s1041154.kfa;
import java.awt.Canvas;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.io.IOException;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;

final public class KfAlpha extends Frame implements Runnable
{
	/**
	 * Divisor applied to the frame rate computed from config.weight when the menu opens.
	 */
	static int fpsRATE = 1;
	WinUtil winUtil;
	Config config;
	BGMPlayer bgmPlayer;
	Input[] input;
	SystemSprite systemSprite;
	Canvas canvas;
	/**
	 * Target frame rate, volatile so writes here are seen by any other thread that reads it.
	 */
	volatile double setFPS;
	volatile double revFPS;
	/**
	 * The menu loop accepts input only while this is 1, and finishes once it holds any other
	 * value.
	 */
	volatile int gameState;
	VolatileImage offSrn;
	Image iconimg;
	/**
	 * Indexed 0 to 15 by the help text fade below; index 0 draws the selected row and index 8
	 * draws the other rows.
	 */
	Graphics2D[] offGraphics;
	/**
	 * Set to null whenever the character directory is reread or searched again.
	 */
	boolean[] eLst;

	private final void configView()
	{
		//カーソル位置
		int i, cur = 0, n = 0;
		//フォントID
		int fontID = 0;
		//全てのフォント名を取得
		Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
		//現在のフォント名のIDを検索
		for (i = 0; i < fonts.length; i++)
			{
				// Compares against the frame's current font; if no installed font has that name,
				// fontID stays 0.
				if (getFont().getName().equals(fonts[i].getName()))
					{
						fontID = i;
						break;
					}
			}
		MidiDevice.Info[] midiDev = MidiSystem.getMidiDeviceInfo();
		//MIDIデバイスID
		//Java音源を検索、なければ一番後ろ
		int midiID = midiDev.length -1;
		// Scanning from the end means the last device whose name contains "java" in any case wins.
		// With no match the last device is kept, and with no devices at all midiID is -1.
		for (i = midiDev.length -1; 0 <= i; i--)
			{
				if (midiDev[i].getName().toLowerCase().indexOf("java") != -1)
					{
						midiID = i;
						break;
					}
			}
		//設定済みのデバイスがあればそれを優先
		for (i = 0; i < midiDev.length; i++)
			{
				// A device whose name equals the saved name in stringReserve[1] overrides the
				// choice above.
				if (midiDev[i].getName().equals(config.stringReserve[1]))
					{
						midiID = i;
						break;
					}
			}
		// Taken on entry so the exit step can tell whether winset or the alpha setting changed and
		// the sprites must be rebuilt.
		final int winset = config.winset;
		//スキンディレクトリ
		final CharaFile[] skinDir = config.getSkinDirs();
		int skinDirID = 0;
		//スキンディレクトリのIDを取得
		for (i = 0; i < skinDir.length; i++)
			{
				// The first directory not flagged isNewComer is taken as current; if every
				// directory is flagged, index 0 is used.
				if (skinDir[i].isNewComer == false)
					{
						skinDirID = i;
						break;
					}
			}
		final boolean useAlpha = config.useAlpha;
		// There are 18 rows, but only the first 16 get a value list in imageArray, so Character
		// Import and Exit respond only to a button press.
		final String[] itemName = { "Game Speed", "Enemy Level", "Round Set", "Round Time", "Guard", "1P Control", "2P Control", "Alpha Color", "Stage", "BGM", "Effect", "Screen", "MIDI Device", "Font", "Skin Directory", "Character Directory", "Character Import", "Exit", };
		//項目イメージ生成
		final BufferedImage[] itemImage = new BufferedImage[itemName.length];
		for (i = 0; i < itemImage.length; i++)
			{
				itemImage[i] = createStringImage(itemName[i], 16, null);
			}
		//ヘルプイメージ
		final BufferedImage[] helpImage = new BufferedImage[itemName.length];
		helpImage[0] = createStringImage("left & right select Item, push button to return Title.", 12, null);
		for (i = 1; i < helpImage.length; i++)
			{
				helpImage[i] = helpImage[0];
			}
		helpImage[4] = helpImage[5] = createStringImage("left & right select Item, push button to enter KeyConfig.", 12, null);
		// Indexes counted from the end map to rows 14 to 17: Skin Directory, Character Directory,
		// Character Import and Exit.
		helpImage[helpImage.length -4] = createStringImage("push button to chenge Skin Directory.", 12, null);
		helpImage[helpImage.length -3] = createStringImage("push button to chenge Character Directory.", 12, null);
		helpImage[helpImage.length -2] = createStringImage("push button to search Character again.", 12, null);
		helpImage[helpImage.length -1] = createStringImage("push button to return Title.", 12, null);

		//各種設定イメージ生成
		final String[][] imageName = { { "SLOWEST", "SLOW2",  "SLOW1",  "NORMAL", "FAST1", "FAST2",  "FAST3",  "FASTEST", "NO WAIT" }, { "EASY", "NORMAL", "HARD"   }, { "1",  "2",    "3"    },  { "30", "60", "90", "INFINITY" }, { "DAMAGE", "BREAK" }, { "KEYBOARD1", "KEYBOARD2", "JOYPAD1", "JOYPAD2" }, {  "KEYBOARD1", "KEYBOARD2", "JOYPAD1", "JOYPAD2" }, { "USE", "NO USE" }, { "DAT", "BIT MAP" }, {  "OFF", "MIDI only" , "RAW only", "ON" }, { "CUT", "NORMAL" }, { "FULL SCREEN", "WINDOW" } };
		//各種設定項目イメージ
		final BufferedImage[][] imageArray = new BufferedImage[imageName.length +4][];
		// Rows 0 to 11 come from fixed labels; rows 12 to 15 (MIDI device, font, skin and
		// character directory) are filled from runtime lists below.
		for (i = 0; i < imageName.length; i++)
			{
				//イメージの配列を指定の数だけ生成
				imageArray[i] = new BufferedImage[imageName[i].length];
				for (n = 0; n < imageArray[i].length; n++)
					{
						//イメージを生成
						imageArray[i][n] = createStringImage(imageName[i][n], 16, null);
					}
			}
		//Appletだったら
		if (winUtil == null)
			{
				//コントロール
				imageName[5]  = new String[2];
				imageName[5][0]  = "KEYBOARD1";
				imageName[5][1]  = "KEYBOARD2";
				imageName[6]  = new String[2];
				imageName[6][0]  = "KEYBOARD1";
				imageName[6][1]  = "KEYBOARD2";
			}

		//MIDIデバイス
		imageArray[imageArray.length -4] = new BufferedImage[midiDev.length];
		for (i = 0; i < midiDev.length; i++)
			{
				imageArray[imageArray.length -4][i] = createStringImage(midiDev[i].getName(), 16, null);
			}
		//Font
		imageArray[imageArray.length -3] = new BufferedImage[1];
		// The font row holds a single image that is re-rendered when the font changes, so its sel
		// entry stays 0.
		imageArray[imageArray.length -3][0] = createStringImage(fonts[fontID].getName(), 16, null);
		//スキンディレクトリ
		imageArray[imageArray.length -2] = new BufferedImage[skinDir.length];
		for (i = 0; i < skinDir.length; i++)
			{
				imageArray[imageArray.length -2][i] = createStringImage(skinDir[i].getName(), 16, null);
			}
		//キャラクターディレクトリ
		imageArray[imageArray.length -1] = new BufferedImage[1];
		String str = config.charaPath.getPath();
		// getPath is the fallback, and each later call replaces it only if it returns, so the most
		// resolved form that does not throw is shown.
		try
			{
				str = config.charaPath.getAbsolutePath();
				str = config.charaPath.getCanonicalPath();
			}
		catch (Exception err)
			{
			}
		imageArray[imageArray.length -1][0] = createStringImage(str, 14, null);

		//選択した項目
		int[] sel = new int[imageArray.length];
		// The modulo keeps a stored value inside the option list; for example, weight 10 with 9
		// speeds selects index 1.
		sel[0] = config.weight % imageArray[0].length;
		sel[1] = config.difficulty % imageArray[1].length;
		sel[2] = config.winset -1 % imageArray[2].length;
		sel[3] = config.time % imageArray[3].length;
		sel[4] = config.guardDamage ? 0 : 1;
		sel[5] = config.control[0] % imageArray[5].length;
		sel[6] = config.control[1] % imageArray[6].length;
		sel[7] = config.useAlpha ? 0 : 1;
		// Stage and BGM values are used without wrapping, so they must already lie within 0 to 1
		// and 0 to 3.
		sel[8] = config.stageType;
		sel[9] = config.numberReserve[0];
		sel[10] = config.cutEffect ? 0 : 1;
		sel[11] = config.fullScreen ? 0 : 1;
		// Compared with sel[12] on exit to detect a new device choice.
		sel[12] = midiID;
		sel[13] = 0;
		sel[14] = skinDirID;
		//入力を取得
		updateInput();
		//ゲームスピード
		setFPS = ((double)1000 / (15 + 5 * config.weight)) / fpsRATE;
		revFPS = 1;
		//画面の明るさ
		systemSprite.setAlive(true, 51);
		//描画オブジェクト
		PaintObj last, obj = new PaintObj();
		// Builds a head node plus getMaxPaintObj further nodes, which setPaintObj fills each
		// frame; drawing always starts at obj.next.
		for (last = obj, i = systemSprite.getMaxPaintObj(); 0 < i; i--)
			{
				last.next = new PaintObj();
				last = last.next;
			}
		//カーソル
		int anm = 4;
		while (true)
			{
				//コンフィグ画面の操作中か
				if (gameState == 1 && systemSprite.isArrived(51) == true)
					{
						//入力を取得
						updateInput();
						// Masks on getKeyflag pick up and down moves from either player. Moving up
						// from row 0 wraps to row 17 through (0 + 18 - 1) % 18. Setting anm back
						// to 4 restarts the help text fade.
						if ((input[0].getKeyflag() & 0xe0e0) != 0 || (input[1].getKeyflag() & 0xe0e0) != 0)
							{
								//上にカーソル移動
								cur = (cur + itemImage.length -1) % itemImage.length;
								anm = 4;
							}
						if ((input[0].getKeyflag() & 0x707) != 0 || (input[1].getKeyflag() & 0x707) != 0)
							{
								//下にカーソル移動
								cur = (cur + 1) % itemImage.length;
								anm = 4;
							}
						//左右で値を変更
						int add = 0;
						// If left and right are both reported, add ends as 1 because the right
						// check runs second.
						if ((input[0].getKeyflag() & 0x1008) != 0 || (input[1].getKeyflag() & 0x1008) != 0)
							{
								add = -1;
							}
						if ((input[0].getKeyflag() & 0x810) != 0 || (input[1].getKeyflag() & 0x810) != 0)
							{
								add = 1;
							}
						// Rows 16 and 17 have no entry in imageArray, so left and right do nothing
						// there.
						if (add != 0 && cur < imageArray.length)
							{
								if (0 < imageArray[cur].length)
									{
										// Adding the length before the modulo keeps the result
										// non-negative: sel 0 with 9 options and add -1 gives (0 +
										// 9 - 1) % 9 = 8. Rows with a single image, such as Font
										// and Character Directory, keep sel at 0.
										sel[cur] = (sel[cur] + imageArray[cur].length + add) % imageArray[cur].length;
									}
								//選択した項目によって条件分岐
								switch (cur)
									{
									case 0:
										//ウェイト
										config.weight = sel[cur];
										// Weight 0 gives 1000 / 15, about 66.7, and weight 8 gives
										// 1000 / 55, about 18.2.
										setFPS = (double)1000 / (15 + (5 * config.weight));
										break;
									case 1:
										config.difficulty = sel[cur];
										break;
									case 2:
										//ウィンセット
										config.winset = sel[cur] +1;
										break;
									case 3:
										//ラウンドタイム
										config.time = sel[cur];
										break;
									case 4:
										//ガード
										config.guardDamage = sel[cur] == 0;
										break;
									case 5:
										//P1コントロール
										config.control[0] = sel[cur];
										break;
									case 6:
										//P2コントロール
										config.control[1] = sel[cur];
										break;
									case 7:
										//アルファ
										config.useAlpha = sel[cur] == 0;
										break;
									case 8:
										//ステージ
										config.stageType = sel[cur];
										break;
									case 9:
										//BGM
										config.numberReserve[0] = sel[cur];
										break;
									case 10:
										//Cut
										config.cutEffect = sel[cur] == 0;
										break;
									case 11:
										//画面
										config.fullScreen = sel[cur] == 0;
										break;
									// Because the font row has one image, add cycles fontID over
									// all installed fonts instead, re-renders the label in that
									// font and stores the name in config.fontName at once.
									case 13:
										//フォント
										fontID = (fontID + fonts.length + add) % fonts.length;
										imageArray[imageArray.length -3][0] = createStringImage(fonts[fontID].getName(), 16, fonts[fontID]);
										config.fontName = fonts[fontID].getName();
										break;
									}
							}
						// A button from either player acts on the current row.
						if (input[0].getButtonflag() != 0 || input[1].getButtonflag() != 0)
							{
								switch (cur)
									{
									case 5:
										//キーコンフィグ
										//一度リスナーを外し
										removeKeyListener(input[0]);
										canvas.removeKeyListener(input[0]);
										// The Input is swapped for a fresh one from
										// config.getInput before the config screen and again after
										// it, so the frame and the canvas both feed the Input that
										// Config returns at that moment.
										input[0] = config.getInput(0);
										addKeyListener(input[0]);
										canvas.addKeyListener(input[0]);
										// Control values 0 and 1 go to keyConfigView; values 2 and
										// 3 go to joyConfigView as pad index 0 or 1.
										if (config.control[0] < 2)
											{
												keyConfigView(obj, config.control[0]);
											}
										else
											{
												joyConfigView(obj, config.control[0] -2);
											}
										//リスナーをまた取り付け
										removeKeyListener(input[0]);
										canvas.removeKeyListener(input[0]);
										input[0] = config.getInput(0);
										addKeyListener(input[0]);
										canvas.addKeyListener(input[0]);
										break;
									// Same steps as case 5, for player 2.
									case 6:
										//キーコンフィグ
										//一度リスナーを外し
										removeKeyListener(input[1]);
										canvas.removeKeyListener(input[1]);
										input[1] = config.getInput(1);
										addKeyListener(input[1]);
										canvas.addKeyListener(input[1]);
										if (config.control[1] < 2)
											{
												keyConfigView(obj, config.control[1]);
											}
										else
											{
												joyConfigView(obj, config.control[1] -2);
											}
										//リスナーをまた取り付け
										removeKeyListener(input[1]);
										canvas.removeKeyListener(input[1]);
										input[1] = config.getInput(1);
										addKeyListener(input[1]);
										canvas.addKeyListener(input[1]);
										break;
									// Leaves full screen while config.setCharaPath runs, then
									// rebuilds the directory label and restores the saved screen
									// mode.
									case 15:
										//ファイル選択
										//スクリーンを元に戻し
										setFullScreen(false);
										//キャラクターのディレクトリを読み直す
										eLst = null;
										config.setCharaPath();
										updateInput();
										//キャラクターディレクトリ
										str = config.charaPath.getPath();
										try
											{
												str = config.charaPath.getAbsolutePath();
												str = config.charaPath.getCanonicalPath();
											}
										catch (Exception err)
											{
											}
										imageArray[imageArray.length -1][0] = createStringImage(str, 14, null);
										//フルスクリーンに戻す
										setFullScreen(config.fullScreen);
										break;
									// Same as case 15, but it calls searchCharaPath and does not
									// leave full screen first.
									case 16:
									    //再検索
										//キャラクターのディレクトリを読み直す
										eLst = null;
										config.searchCharaPath();
										updateInput();
										//キャラクターディレクトリ
										str = config.charaPath.getPath();
										try
											{
												str = config.charaPath.getAbsolutePath();
												str = config.charaPath.getCanonicalPath();
											}
										catch (Exception err)
											{
											}
										imageArray[imageArray.length -1][0] = createStringImage(str, 14, null);
										//フルスクリーンに戻す
										setFullScreen(config.fullScreen);
										break;
									// Every other row, Exit included, starts the return to the
									// title: the current frame becomes the back screen, state 52
									// starts, and gameState leaves 1, which stops input handling
									// here.
									default:
										//タイトル画面
										systemSprite.setBackScreen(offSrn);
										systemSprite.setAlive(true, 52);
										gameState = 0;
										break;
									}
							}
					}
				else if (gameState != 1 && systemSprite.isArrived(52) == true )
					{
						//設定を反映
						applyConfig();
						//MIDIデバイスが変われば
						if (sel[imageArray.length -4] != midiID)
							{
								// Reached once state 52 has arrived after gameState left 1. The
								// new device name is saved and tested by asking bgmPlayer for a
								// sequencer; if that throws, the name reverts to the device found
								// on entry.
								config.stringReserve[1] = midiDev[sel[imageArray.length -4]].getName();
								//BGMを鳴らしてみる
								try
									{
										bgmPlayer.getSequencer();
									}
								catch (Exception err)
									{
										config.stringReserve[1] = midiDev[midiID].getName();
										System.err.println(err.getMessage());
										err.printStackTrace();
									}
							}
						//スキンディレクトリかウィンドウセットが変われば
						if (sel[imageArray.length -2] != skinDirID || config.winset != winset || useAlpha != config.useAlpha)
							{
								//スキンディレクトリ変更
								config.setSkinDir(skinDir[sel[imageArray.length -2]]);
								//再度スプライトを読み込み
								CharaFile.systemSprite = systemSprite = new SystemSprite(this, config.useAlpha);
								Chara.setSystemSprite(systemSprite);
								//アイコン変更
								try
									{
										// A missing or unreadable icon.bmp leaves iconimg null
										// instead of ending the exit step.
										setIconImage(iconimg = new BmpData256(CharaFile.getSkinFile("icon.bmp"), false).getImage());
									}
								catch (IOException err)
									{
										iconimg = null;
									}
							}
						//最後にセーブ
						config.save();
						// The only way out of the loop, reached after Config has been saved.
						return;
					}
				// Objects with negative depth are drawn and cleared before the menu text and the
				// rest after it, so the menu sits between background and foreground sprites.
				systemSprite.setPaintObj(obj);
				//オブジェクト描画
				for (last = obj.next; last != null && last.depth < 0; last = last.next)
					{
						last.draw(offSrn, offGraphics, 0);
						last.clear();
					}
				//項目描画
				int y = (192 * cur / itemImage.length) - (16 * cur) + 16;
				for (i = 0; i < itemImage.length; i++)
					{
						if (i == cur )
							{
								offGraphics[0].drawImage(itemImage[i], 16, y, null);
							}
						else
							{
								offGraphics[8].drawImage(itemImage[i], 16, y, null);
							}
						y += 16;
					}
				//現在の設定描画
				y = (192 * cur / itemImage.length) - (16 * cur) + 32;
				// Values start 16 lower and are drawn at y minus their height, so each one's
				// bottom sits on its row's line; x centres them in the column from 160 to 320.
				for (i = 0; i < imageArray.length; i++)
					{
						//設定値があれば
						if (0 < imageArray[i].length)
							{
								// The character directory path is always drawn with
								// offGraphics[0].
								if (i == cur || i == imageArray.length -1)
									{
										offGraphics[0].drawImage(imageArray[i][sel[i]], 160 + (160 - imageArray[i][sel[i]].getWidth()) / 2, y - imageArray[i][sel[i]].getHeight(), null);
									}
								else
									{
										offGraphics[8].drawImage(imageArray[i][sel[i]], 160 + (160 - imageArray[i][sel[i]].getWidth()) / 2, y - imageArray[i][sel[i]].getHeight(), null);
									}
							}
						y += 16;
					}
				//説明
				if ((((anm >> 1) & 0x20) != (anm & 0x20)))
					{
						//点滅中の場合
						offGraphics[0].drawImage(helpImage[cur], (320 - helpImage[cur].getWidth()) / 2, 240 - itemImage[0].getHeight(), null);
					}
				//点灯
				else if ( (anm & 0x20) != 0 )
					{
						// anm follows a 128-frame cycle. Frames 32 to 95 use index 0 in the branch
						// above, and frames 96 to 127 step from index 0 up to 15 here. Since anm
						// restarts at 4, a cursor move first shows the help with index 13.
						offGraphics[(anm >> 1) & 0xf].drawImage(helpImage[cur], (320 - helpImage[cur].getWidth()) / 2, 240 - itemImage[0].getHeight(), null);
					}
				//消灯
				else
					{
						// Frames 0 to 31 of the cycle step from index 15 down to 0.
						offGraphics[15 - ((anm >> 1) & 0xf)].drawImage(helpImage[cur], (320 - helpImage[cur].getWidth()) / 2, 240 - itemImage[0].getHeight(), null);
					}
				anm++;
				for (last = obj.next; last != null; last = last.next)
					{
						last.draw(offSrn, offGraphics, 0);
						last.clear();
					}
				// The frame is fully composed before sleep paces the loop and drawScreen shows it.
				sleep();
				drawScreen();
			}
	}
}
