/*
 * Starts and owns the game's single window: builds one KfAlpha frame, loads the shared Config, and
 * wires window, key, resize and drag-and-drop handlers that change the game through shared fields.
 * Most of that talk goes through the volatile gameState; handlers set it to TITLE, CHARA_LOAD,
 * GOHKIMODE or -1 from the event thread. Full screen, suspend and resume follow window activation
 * and iconify. Setup order matters: config first, then the sprite, components, frame and
 * off-screen buffers, then the listeners. Last comes a new thread running this object's run
 * method.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.AWTException;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.MemoryImageSource;
import java.awt.image.VolatileImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public final class KfAlpha extends Frame implements Runnable
{

	static final int			WIDTH				= 320;
	static final int			HEIGHT				= 240;

	/**
	 * Unlike WIDTH and HEIGHT these are not final; as set here the stage is twice the 320-pixel
	 * screen width and the same height.
	 */
	static int					stageWIDTH			= 640;
	static int					stageHEIGHT			= 240;
	static int					groundHEIGHT		= 14680064;

	/**
	 * Values for gameState; the key and drop handlers switch between them, and the drop handler
	 * also uses -1, which none of these names.
	 */
	static final int			TITLE				= 0;
	static final int			CONFIG				= 1;
	static final int			CHARA_SELECT		= 2;
	static final int			CHARA_LOAD			= 3;
	static final int			BATTLE				= 4;
	static final int			CHALLENGER			= 5;
	static final int			CONTINUE			= 6;
	static final int			ENDING				= 7;
	static final int			GOHKIMODE			= 8;
	static final int			GAME_END			= Integer.MAX_VALUE;
	/**
	 * Used as a value of enemycount, not of gameState: while it is set, the key handler sends
	 * almost any key back to TITLE and window deactivation does not suspend.
	 */
	static final int			DEMO_PLAYING		= -2;

	/**
	 * Indexed by config.time and multiplied by 30 * fpsRATE to give the round length in frames,
	 * e.g. index 1 gives 60 * 30 = 1800 frames at fpsRATE 1. The negative entry makes roundTime
	 * negative, so roundFrame starts below zero, keeps counting down and never meets the time-up
	 * test at roundFrame == 0.
	 */
	static final int			ROUND_TIME[]		= { 30, 60, 90, -100 };

	/**
	 * Divisor of the frame period in framePeriod; F5 on the title raises it by one with no upper bound
	 * and F6 resets it to 1.
	 */
	static int					fpsRATE				= 1;

	static final int			flagReserveLENGTH	= 0;
	static final int			numberReserveLENGTH	= 3;

	static final int			configBgmType		= 0;
	static final int			configBgmTypeMIDI	= 0x01;
	static final int			configBgmTypeRAW	= 0x02;
	static final int			configLocalPort		= 1;
	static final int			configConnectPort	= 2;
	static final int			configConnectPortDefault	= 47624;

	static final int			stringReserveLENGTH	= 2;

	static final int			configConnectAddress	= 0;
	static final String			configConnectAddressDefault	= "localhost";

	static final int			configMIDISequencer		= 1;

	double						prevTime			= 0;

   /**
    * When non-null, only the side matching isServerHost (side 0 on the host) is picked locally,
    * and the other side counts as done without a CharaFile.
    */
	NetSyncronizer				netSyncronizer;

	static final int			enemyLENGTH			= 8;

	static KfAlpha				kfa					= null;

	/**windowsのAPIを叩くためのクラス */
	WinUtil						winUtil;

	/** コンフィグファイル */
	Config						config;

	/** バックアップ用コンフィグ */
	Config						backupconfig;

	/** bgm player */
	BGMPlayer					bgmPlayer;

	/**
	 * One Input per player, indexed like chara; the views read its button, key and second key flag
	 * words.
	 */
	Input[]						input;

	/** プレイヤーキャラ */
	Chara[]						chara;

	/** charaFile[0] = player one, charaFile[1] = player two */
	CharaFile[]					charaFile;

    /* キャラクタ選択ボイス */
	AlphaClip[]					selectClip;

	/** システム画面系のスプライトを扱うクラス */
	SystemSprite				systemSprite;

	/** ディスプレイデバイス */
	GraphicsDevice				device;

	/** ディスプレイ構成 */
	GraphicsConfiguration		gc;

	/** 元のディスプレイモード */
	DisplayMode					orgMode;

	/** フルスクリーンのウィンドウ */
	Window						window;

	/** ウィンドウのキャンバス */
	Canvas						canvas;
	Robot						robot;

	/** ウィンドウ位置(フレーム) */
	int							framePosX;
	int							framePosY;

	/** 画面の幅 */
	int							srnWIDTH;

	/** 画面の高さ */
	int							srnHEIGHT;

	/** フルスクリーン時の画面の幅 */
	int							fullSrnWIDTH;

	/** フルスクリーン時の画面の高さ */
	int							fullSrnHEIGHT;

	/** フルスクリーン時のウィンドウ位置 */
	int							fullWindowPosX;
	int							fullWindowPosY;

  /**
   * Indexed [side][slot], where slot 0 holds the loader for the previous face page and slot 1 the
   * loader for the next page; clearing or replacing a slot makes that loader exit at its next
   * element.
   */
	volatile Thread				tmpThreadArray[][];

	/**キャラ読み込み中に一時的に設定されるスレッド */
	volatile Thread				tmpThread;
	/**
	 * Frame period in milliseconds, e.g. 1000 / 30 ≈ 33.3 at start; the key handler recomputes it
	 * from config.weight and fpsRATE.
	 */
	volatile double				framePeriod;

	/**
	 * Volatile, so writes made in battle() are visible to other threads. battle() sets framePeriod once
	 * per match and switches revFPS between 1 and 2 around a KO.
	 */
	volatile double				revFPS;
	/**
	 * Volatile because the AWT event thread writes it in listeners while the game thread started
	 * at the end of init reads it.
	 */
	volatile int				gameState;

	/**
	 * In battle(), offSrn2 only receives the scaled copy made for the KO zoom, which is then
	 * copied back onto offSrn.
	 */
	VolatileImage				offSrn;
	VolatileImage				offSrn2;

	/**ウィンドウアイコンイメージ */
	Image						iconimg;

	/** グラフィクス */
	Graphics2D					graphics;

	/**
	 * Layers passed to every PaintObj.draw call. Index 0 draws the selected item and index 1<<3
	 * draws the other items. Indices 0 to 15 and 8+pos are used for fades.
	 */
	Graphics2D					offGraphics[];

	/** オフスクリーンのグラフィクス２ */
	Graphics2D					offGraphics2;

	/** text color */
	Color						textColor;

	/** background color */
	Color						backColor;

	/**
	 * Per-player command lines for the pause screen; a line starting with '*' is drawn in the hide
	 * colour.
	 */
	String						commandStr[][];

	/**
	 * Opponents of the COM ladder, indexed by enemycount. A null entry makes battle() load a
	 * random character file instead, and the last index is the final stage.
	 */
	CharaFile					enemyHistory[];

   /**
    * Palette per side, from 0 to 4, chosen by the button that confirmed the pick.
    */
	int							colorNum[];

	/** 色の番号の履歴 */
	int							colorNumHistory[];

	/** scroll position of the command lists */
	int							commandY[];

	/** キャラファイルのページ最大数(charaFileList.length / 32 の切り上げ) */
	int							maxPage;

	/**
	 * Mode selector read throughout battle(): 0 and up indexes enemyHistory, -2 is practice with
	 * new random characters after each match, -1 leads to state 2 when abandoned or finished, and
	 * below -2 leads to state 0 when finished.
	 */
	int							enemycount;

	/**Gohkiモードのカウンタ */
	int							gohkicount;

	/**
	 * A player with this set is ignored for input in the continue and ending screens and is
	 * dropped in challengerView.
	 */
	boolean						isEnemy[];
	boolean						debugflag;
	boolean						pauseflag;

	/** サスペンドフラグ */
	boolean						suspendflag;

	/** フルスクリーン化フラグ */
	boolean						fullScreen;
	boolean						areaVisible;
	boolean						isShiftDown;

	/** 画面描画準備完了フラグ */
	boolean isSrnReady;

	/**
	 * dropStageData is a preset stage taken into stageData at the start of an offline battle and
	 * always cleared afterwards. stageData is the live stage.
	 */
	StageData					stageData;
	StageData					dropStageData;

	/** ドロップキャラのデータ */
	CharaFile					dropCharaFile[];

	/** ドロップキャラの色 */
	int							dropCharaColor[];

	/** ドロップする状態 */
	int							dropState;

	/** ドロップ後に取る行動 */
	int							dropAction;

/**
 * Number of true entries in eLst; eLst marks the characters still allowed as opponents and is
 * built on the first selection call.
 */
	int							eLstCount;

	/**
	 * Set to null whenever the character directory is reread or searched again.
	 */
	boolean						eLst[];

	/**
	 * A second call while an instance exists only focuses and raises that window, so one process
	 * never builds two frames.
	 */
	public static void main(String[] args)
	{
		if (kfa != null)
		{
			kfa.requestFocusInWindow();
			kfa.toFront();
			return;
		}

		// Missing any one of the three properties is enough to redirect stderr to a log file; if
		// the file cannot be opened, stderr stays as it was.
		if (System.getProperty("java.application.path") == null
				|| System.getProperty("java.application.name") == null
				|| System.getProperty("java.application.version") == null)
		{
			try
			{
				System.setErr(new PrintStream(new FileOutputStream("KfAlpha15.log")));
			}
			catch (IOException e)
			{
			}
		}

		try
		{
			// Must be set before any window or graphics are created for the Java2D pipeline choice
			// to take effect.
			System.setProperty("sun.java2d.d3d", "true");
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
			e.printStackTrace();
		}

		// A failure to set the system look and feel is ignored, and the default one stays in use.
		JFrame.setDefaultLookAndFeelDecorated(true);
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (ClassNotFoundException e)
		{
		}
		catch (InstantiationException e)
		{
		}
		catch (IllegalAccessException e)
		{
		}
		catch (UnsupportedLookAndFeelException e)
		{
		}

		kfa = new KfAlpha();
	}

	/**
	 * Private, so main is the only entry; it grabs the default screen device and keeps its current
	 * display mode in orgMode so the shutdown hook can restore it.
	 */
	private KfAlpha()
	{
		super("Knuckle Fighter Alpha");

		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

		orgMode = device.getDisplayMode();

		gc = device.getDefaultConfiguration();
		try
		{
			robot = new Robot();
		}
		catch (AWTException ex)
		{
			// A null robot means the environment refused one; the game goes on without it.
			robot = null;
		}
		// Set here as well as in main, because init creates the DropTarget on the static kfa
		// before the constructor has returned.
		kfa = this;

		textColor = Color.black;
		backColor = Color.white;

		input = new Input[2];
		chara = new Chara[2];
		charaFile = new CharaFile[2];

		selectClip = new AlphaClip[2];

		commandStr = new String[2][];

		offGraphics = new Graphics2D[16];
		enemyHistory = new CharaFile[enemyLENGTH];
		fpsRATE = 1;
		srnWIDTH = WIDTH;
		srnHEIGHT = HEIGHT;
		// 30 frames per second: 1000 / 30 ≈ 33.3 ms per frame.
		framePeriod = 1000.0 / 30.0;
		colorNum = new int[2];
		colorNumHistory = new int[enemyLENGTH];
		commandY = new int[2];
		// Starts in GOHKIMODE rather than TITLE; the same state is entered again when the key
		// sequence toggles the mode.
		gameState = GOHKIMODE;
		isEnemy = new boolean[2];
		debugflag = false;
		pauseflag = false;
		suspendflag = false;
		fullScreen = false;
		areaVisible = false;
		gohkicount = 0;
		isShiftDown = false;

		tmpThreadArray = new Thread[2][2];

		init();
	}

	/**
	 * Runs all setup once from the constructor; winUtil may end up null, and the later calls that
	 * use it check for that.
	 */
	private final void init()
	{
		try
		{
			winUtil = new WinUtil();
		}
		catch (Exception e)
		{
			winUtil = null;
		}

		bgmPlayer = new BGMPlayer();

		config = Config.load();
		// backupconfig gets the same reference, not a copy, and the static config of BGMPlayer and
		// CharaFile points to the same object, so changes through any of them are shared.
		backupconfig = config;
		BGMPlayer.config = config;
		CharaFile.config = config;

		// Searches for a character folder again when none is stored or the stored one no longer
		// exists on disk.
		if (this.config.charaPath == null || !this.config.charaPath.exists())
			this.config.searchCharaPath();

		WindowListener windowListener = new WindowListener()
		{
			public void windowOpened(WindowEvent e)
			{
				requestFocusInWindow();
				toFront();
			}

			public void windowClosing(WindowEvent e)
			{
				exit();
			}

			public void windowClosed(WindowEvent e)
			{
			}

			public void windowActivated(WindowEvent e)
			{
				// Activation reapplies the saved full-screen choice and rereads the device
				// configuration, which can change after a display-mode switch.
				setFullScreen(config.fullScreen);
				gc = device.getDefaultConfiguration();
				resume();
			}

			public void windowDeactivated(WindowEvent e)
			{
				setFullScreen(false);
				isShiftDown = false;
				// Only a live local battle is suspended; demo play and networked play keep running
				// when the window loses focus.
				if (gameState == BATTLE && enemycount != DEMO_PLAYING
						&& netSyncronizer == null)
				{
					suspend();
				}
			}

			public void windowIconified(WindowEvent e)
			{
				setFullScreen(false);
				bgmPlayer.pause();
				suspend();
			}

			public void windowDeiconified(WindowEvent e)
			{
				setFullScreen(config.fullScreen);
				gc = device.getDefaultConfiguration();
				resume();
				bgmPlayer.start();
			}
		};

		// 最大化されたらフルスクリーンに切り替えるリスナ
		WindowStateListener windowStateListener = new WindowStateListener()
		{
			public void windowStateChanged(WindowEvent e)
			{
				// Maximizing is turned into full screen: the frame is put back to normal size at
				// the current scale plus insets, and config.fullScreen is saved as true.
				if (e.getNewState() == Frame.MAXIMIZED_BOTH)
				{
					setExtendedState(Frame.NORMAL);
					Insets insets = getInsets();
					setSize(srnWIDTH + (insets.left + insets.right), srnHEIGHT
							+ (insets.top + insets.bottom));
					setFullScreen(config.fullScreen = true);
				}
			}
		};

		KeyListener keyListener = new KeyListener()
		{
			// Counts the letters g, o, h, k, i typed in order on the title screen; a wrong letter
			// resets the count, and Enter after all five toggles the mode, e.g. "gohki" then Enter
			// gives count 5 and the toggle, while "gohx" resets to 0.
			public void keyTyped(KeyEvent e)
			{
				if (gameState != TITLE)
					return;
				if (e.getKeyChar() == 'g' || e.getKeyChar() == 'G')
				{
					gohkicount = 1;
				}
				else if (e.getKeyChar() == 'o' || e.getKeyChar() == 'O')
				{
					gohkicount = (gohkicount == 1) ? 2 : 0;
				}
				else if (e.getKeyChar() == 'h' || e.getKeyChar() == 'H')
				{
					gohkicount = (gohkicount == 2) ? 3 : 0;
				}
				else if (e.getKeyChar() == 'k' || e.getKeyChar() == 'K')
				{
					gohkicount = (gohkicount == 3) ? 4 : 0;
				}
				else if (e.getKeyChar() == 'i' || e.getKeyChar() == 'I')
				{
					gohkicount = (gohkicount == 4) ? 5 : 0;
				}
				else if (e.getKeyChar() == '\n')
				{
					if (gohkicount != 5)
					{
						gohkicount = 0;
						return;
					}
					config.gohkiMode = Chara.isGohkiMode = !config.gohkiMode;
					systemSprite.setBackScreen(offSrn);
					gameState = GOHKIMODE;
				}
				else
				{
					gohkicount = 0;
				}
			}

			public void keyReleased(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_SHIFT)
					isShiftDown = false;
			}

			public void keyPressed(KeyEvent e)
			{
				// Alt and Control pressed alone are ignored; keys handled above the demo check
				// work in every state, and keys below it are reached only outside demo play.
				if (e.getKeyCode() == KeyEvent.VK_ALT || e.getKeyCode() == KeyEvent.VK_CONTROL)
				{
					return;
				}
				else if (e.getKeyCode() == KeyEvent.VK_SHIFT)
				{
					isShiftDown = true;
				}
				else if (e.getKeyCode() == KeyEvent.VK_ESCAPE
						|| (e.isAltDown() && e.getKeyCode() == KeyEvent.VK_F4))
				{
					exit();
				}
				else if (e.isAltDown() && e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					setFullScreen(config.fullScreen = !fullScreen);
				}
				else if (e.getKeyCode() == KeyEvent.VK_HOME)
				{
					areaVisible = !areaVisible;
				}
				else if (e.getKeyCode() == KeyEvent.VK_END)
				{
					systemSprite.setBackScreen(offSrn);
					gameState = TITLE;
				}
				else if (e.getKeyCode() == KeyEvent.VK_1)
				{
					if (0 < config.weight && gameState == BATTLE && !pauseflag
							&& !suspendflag)
					{
						// The frame period follows config.weight (0 to 8) as 1000 / (15 +
						// 5·weight) / fpsRATE; with weight 3 and fpsRATE 1 it is 1000 / 30 ≈ 33.3
						// ms, key 1 gives weight 2 and 40 ms, key 2 gives weight 4 and about 28.6
						// ms.
						framePeriod = 1000.0 / (15 + 5 * --config.weight) / fpsRATE;
					}
				}
				else if (e.getKeyCode() == KeyEvent.VK_2)
				{
					if (config.weight < Config.NO_WEIGHT && gameState == BATTLE
							&& !pauseflag && !suspendflag)
					{
						framePeriod = 1000.0 / (15 + 5 * ++config.weight) / fpsRATE;
					}
				}
				else if (enemycount == DEMO_PLAYING)
				{
					systemSprite.setBackScreen(offSrn);
					gameState = TITLE;
				}
				else if (e.getKeyCode() == KeyEvent.VK_PAUSE)
				{
					pauseflag = !pauseflag;
				}
				else if (e.getKeyCode() == KeyEvent.VK_F1)
				{
					// A negative enemycount other than the demo value allows reloading characters
					// mid-battle, but only when not networked.
					if (enemycount < 0 && gameState == BATTLE && netSyncronizer == null)
					{
						systemSprite.setBackScreen(offSrn);
						gameState = CHARA_LOAD;
					}
				}
				else if (e.getKeyCode() == KeyEvent.VK_F3)
				{
					if (enemycount < 0 && netSyncronizer == null)
					{
						debugflag = !debugflag;
					}
				}
				else if (e.getKeyCode() == KeyEvent.VK_F5)
				{
					if (gameState == TITLE)
					{
						config.fpsRate = ++fpsRATE;
					}
				}
				else if (e.getKeyCode() == KeyEvent.VK_F6)
				{
					if (gameState == TITLE)
					{
						fpsRATE = config.fpsRate = 1;
					}
				}
			}
		};

		ComponentListener componentListener = new ComponentListener()
		{
			public void componentShown(ComponentEvent e)
			{
			}

			public void componentHidden(ComponentEvent e)
			{
			}

			public void componentMoved(ComponentEvent e)
			{
				// The position is saved only in windowed mode and only while the frame is smaller
				// than the screen, so a full-screen or oversized frame never overwrites the saved
				// place.
				KfAlpha kfa = (KfAlpha) e.getComponent();
				Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
				if (!fullScreen && screen.width > kfa.getWidth()
						&& screen.height > kfa.getHeight())
				{
					framePosX = kfa.getX();
					framePosY = kfa.getY();
				}
			}

			public void componentResized(ComponentEvent e)
			{
				Insets insets = getInsets();
				if (window == null)
				{
					// Snaps the windowed size to a whole multiple of 320×240: with zero insets a
					// 700×500 frame gives scale min(2, 2) = 2 and becomes 640×480, and a 300×200
					// frame gives scale 0, raised to 1, so 320×240.
					config.windowScale = Math.max(1, Math.min(
							(getWidth() - (insets.left + insets.right)) / WIDTH,
							(getHeight() - (insets.top + insets.bottom)) / HEIGHT));
					srnWIDTH = Math.max(1, config.windowScale) * WIDTH;
					srnHEIGHT = Math.max(1, config.windowScale) * HEIGHT;
					setSize(srnWIDTH + (insets.left + insets.right), srnHEIGHT
							+ (insets.top + insets.bottom));
				}
			}
		};

		// Turns a drop of files or folders into characters and optional stage data; processing
		// stops at the first item that does not exist or resolves to no character, so only the
		// leading run of good items is used.
		new DropTarget(kfa, new DropTargetAdapter()
		{
			public void drop(DropTargetDropEvent dtde)
			{
				CharaFile dropCharaFile[] = null;
				int dropCharaColor[] = null;
				try
				{
					Transferable transferable = dtde.getTransferable();
					if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
					{
						// Not a file list
						dtde.rejectDrop();
						return;
					}
					dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
					List fileList = (List) transferable.getTransferData(DataFlavor.javaFileListFlavor);
					if (0 < fileList.size())
					{
						// At least two slots so both player sides have one even when a single item
						// is dropped.
						dropCharaFile = new CharaFile[Math.max(2, fileList.size())];
						dropCharaColor = new int[Math.max(2, fileList.size())];
						int fileCount = 0;
						for (int i = 0; i < fileList.size(); i++)
						{
							File file = (File) fileList.get(i);
							File charSearchBase;
							if (!file.exists())
							{
								break;
							}
							else if (file.isDirectory())
							{
								dropCharaColor[fileCount] = 0;
								charSearchBase = file.getAbsoluteFile();
							}
							else
							{
								// A file named stage*.bmp or any .dat is first tried as stage
								// data; if it loads, it adds no character entry, and if it fails
								// it is treated like a character file.
								if ((file.getName().toLowerCase().startsWith("stage") && file.getName()
										.toLowerCase()
										.endsWith(".bmp"))
										|| file.getName().toLowerCase().endsWith(".dat"))
								{
									try
									{
										dropStageData = file.getName().toLowerCase().endsWith(".bmp") ? StageData.loadBmpStage(file) : StageData.load(file);
										continue;
									}
									catch (IOException e)
									{
									}
								}
								charSearchBase = file.getParentFile().getAbsoluteFile();
								if (0 < file.getName().lastIndexOf(".")
										&& (file.getName().endsWith(".lst") || file.getName()
												.endsWith(".bmp")))
								{
									// The digit before the extension picks the color index, e.g.
									// name2.bmp gives index 1; without name3 and name4 in the same
									// folder, index 1 doubles to 2 and index 0 stays 0.
									if ('1' <= file.getName().charAt(file.getName().lastIndexOf(".") - 1)
											&& '4' >= file.getName()
													.charAt(file.getName()
															.lastIndexOf(".") - 1))
									{
										dropCharaColor[fileCount] = file.getName()
												.charAt(file.getName()
														.lastIndexOf(".") - 1)
												- '1';
										// Without files for colors 3 and 4, color 2 takes the third slot
										if (dropCharaColor[fileCount] < 2)
											if (!new File(file.getAbsolutePath()
													.substring(0, file.getAbsolutePath()
															.lastIndexOf(".") - 1) + "3" + file.getAbsolutePath()
													.substring(file.getAbsolutePath()
															.lastIndexOf(".")))
													.exists())
												if (!new File(file.getAbsolutePath()
														.substring(0, file.getAbsolutePath()
																.lastIndexOf(".") - 1) + "4" + file.getAbsolutePath()
														.substring(file.getAbsolutePath()
																.lastIndexOf(".")))
														.exists())
													dropCharaColor[fileCount] *= 2;
									}
									else
									{
										// A name with no digit 1 to 4 before the extension gets
										// color 4 only when the same name with "1" added exists;
										// otherwise it keeps 0.
										if (new File(file.getAbsolutePath()
												.substring(0, file.getAbsolutePath()
														.lastIndexOf(".")) + "1" + file.getAbsolutePath()
												.substring(file.getAbsolutePath()
														.lastIndexOf(".")))
												.exists())
											dropCharaColor[fileCount] = 4;
									}
								}
							}

							// The loop stops at the first entry whose directory compares equal or
							// greater, so it finds a match only if charaFileList is sorted by
							// directory.
							if (config.charaFileList != null
									&& 0 < config.charaFileList.length)
								for (int idx = 0; idx < config.charaFileList.length; idx++)
								{
									int compared = config.charaFileList[idx].charaDir.compareTo(charSearchBase);
									if (compared == 0)
										dropCharaFile[fileCount] = config.charaFileList[idx];
									if (compared >= 0)
										break;
								}
							// A folder not in the list is still accepted when it holds the four
							// files a character needs.
							if (dropCharaFile[fileCount] == null)
							{
								CharaFile newCharaFile = new CharaFile(charSearchBase);
								if (newCharaFile.getFile("chara.bmp").exists()
										&& newCharaFile.getFile("pattern.pat").exists()
										&& newCharaFile.getFile("command.lst").exists()
										&& newCharaFile.getFile("motion.lst").exists())
								{
									dropCharaFile[fileCount] = newCharaFile;
								}
							}
							if (dropCharaFile[fileCount] == null)
								break;
							fileCount++;
						}
					}
				}
				catch (IOException ex)
				{
					System.err.println(ex.getMessage());
					ex.printStackTrace();
				}
				catch (UnsupportedFlavorException ex)
				{
					System.err.println(ex.getMessage());
					ex.printStackTrace();
				}
				dtde.dropComplete(true);

				// A character drop is taken only in title, select, load or battle; gameState
				// becomes -1, with dropState holding the state the drop arrived in and dropAction
				// the drop action.
				if (dropCharaFile != null
						&& dropCharaFile[0] != null
						&& (gameState == TITLE || gameState == CHARA_SELECT
								|| gameState == CHARA_LOAD || gameState == BATTLE))
				{
					dropAction = dtde.getDropAction();
					KfAlpha.this.dropCharaFile = dropCharaFile;
					KfAlpha.this.dropCharaColor = dropCharaColor;
					dropState = gameState;
					gameState = -1;
					requestFocusInWindow();
					toFront();
				}
				else if (enemycount < 0 && gameState == BATTLE)
				{
					if (dropStageData != null)
					{
						requestFocusInWindow();
						toFront();
						systemSprite.setBackScreen(offSrn);
						gameState = CHARA_LOAD;
					}
				}
				else
				{
					dropStageData = null;
				}

			}
		});

		// Runs at JVM exit and does anything only in full screen: it brings back the original
		// display mode, leaves full-screen mode, and restores the window through winUtil when
		// present.
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				if (!fullScreen)
					return;
				device.setDisplayMode(orgMode);
				device.setFullScreenWindow(null);
				if (winUtil != null)
					winUtil.restoreWindow();
			}
		});

		KFutil.init();
		CharaFile.defaultFaceBuffer = null;
		// The one SystemSprite is shared through static fields of CharaFile and Chara and must
		// exist before components, frame and off-screen buffers are set up.
		CharaFile.systemSprite = systemSprite = new SystemSprite(this, config.useAlpha);
		Chara.setSystemSprite(systemSprite);
		setupComponent();
		showFrame();

		setupOffScreen(true);
		applyConfig();
		requestFocusInWindow();
		toFront();

		// Listeners are added only after setup, because their handlers call systemSprite and pass
		// offSrn, which the steps above prepare.
		addWindowListener(windowListener);
		addWindowStateListener(windowStateListener);
		addKeyListener(keyListener);
		addComponentListener(componentListener);

		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		new Thread(this).start();
	}

	/*
	 * Hosts a two-player game in an AWT frame, drawing each frame into a 320x240 volatile back buffer
	 * that is stretched onto a canvas or centred in a full-screen display mode. setupComponent must
	 * run before showFrame and setupOffScreen, because the buffers come from the canvas or the
	 * full-screen window, and setupOffScreen also needs device and the offGraphics array already set.
	 * applyConfig pushes config into the inputs, page count, speed and Chara flags, then calls
	 * setFullScreen, which suspends play, switches modes and rebuilds the buffers. For network play
	 * setNetConfig backs up and overwrites config and restreBackupConfig undoes it, while getDropChara
	 * fills the player slots from dropped character files.
	 */
	/*
	 * Acts as both the AWT frame and the Runnable, and suspend and resume coordinate through its own
	 * monitor and suspendflag.
	 */
	/** ドロップデータ取得 */
	private final void getDropChara(){
		// With no dropped files the drop is abandoned: the back screen is reset and gameState goes
		// to 0 before any player slot is touched.
		if(dropCharaFile == null){
			// ここは来ないはずだけど
			systemSprite.setBackScreen(offSrn);
			gameState = TITLE;
			return;
		}
		
		tmpThread = null;
		
		// With dropState 0, enemycount is forced negative and both sides become non-enemies, so
		// the history branch below cannot run and every later enemycount >= 0 check is skipped.
		if(dropState == TITLE){
			// 選択されないようにする
			enemycount = -5;
			isEnemy[0] = isEnemy[1] = false;
		}
		
		// Taken only when history recording is on, exactly one side is the enemy and dropAction is
		// 1; player is then the index of the enemy side, which receives the first dropped file.
		if(0 <= enemycount && isEnemy[0] != isEnemy[1] && dropAction == 1){
			
			int player = isEnemy[0]?0:1;
			
			disposeChara(player);
			
			colorNum[player] = dropCharaColor[0];
			charaFile[player] = dropCharaFile[0];
			
			// ドロップしたキャラを敵の履歴に積む
			int count = enemycount;
			// Copies as many dropped files as fit, starting at enemycount; e.g. enemycount 3, a
			// history of length 5 and four drops write drops 0 and 1 to slots 3 and 4, and the
			// rest are not recorded.
			for(int i = 0; count < enemyHistory.length && i < dropCharaFile.length; count++, i++){
				colorNumHistory[count] = dropCharaColor[i];
				enemyHistory[count] = dropCharaFile[i];
			}
			
			if(dropState == BATTLE){
				// Under dropState 4 the opponent's score rises by one, except when enemycount is
				// 0, where it is reset to 0.
				chara[1-player].score = (enemycount!=0)?chara[1-player].score+1:0;
			}
			
		} else {
			
			// Picks the slot by comparing two flags; e.g. dropAction 2 with only side 0 an enemy
			// gives 1 vs 0, so player 1; dropAction 1 with no enemies gives 0 vs 1, so player 1;
			// dropAction 0 with only side 0 an enemy gives 0 vs 0, so player 0.
			int player = (((dropAction==2)?1:0) == ((isEnemy[0] && isEnemy[0] != isEnemy[1])?0:1))?0:1;
			
			disposeChara(player);
			
			colorNum[player] = dropCharaColor[0];
			charaFile[player] = dropCharaFile[0];
			commandY[player] = -24;
			
			if(enemycount>=0){
				if(isEnemy[player]){
					enemyHistory[enemycount] = charaFile[player];
					if(dropState == BATTLE && chara[1-player] != null && !isEnemy[1-player]){
						chara[1-player].score = (enemycount!=0)?chara[1-player].score+1:0;
					}
				} else {
					// A non-enemy side counts the drop in data[0] of its file instead of writing
					// to the history.
					charaFile[player].data[0]++;
				}
			}
			
			// The other slot is filled when a second file was dropped, or under dropState 0 when
			// that slot is empty; in the latter case the first drop is copied into index 1, so
			// both players get the same file.
			if(dropCharaFile[1] != null || (charaFile[1-player] == null && dropState == TITLE)){
				if(dropCharaFile[1] == null){
					dropCharaColor[1] = dropCharaColor[0];
					dropCharaFile[1] = dropCharaFile[0];
					commandY[1] = -24;
				}
				disposeChara(1-player);
				
				colorNum[1-player] = dropCharaColor[1];
				charaFile[1-player] = dropCharaFile[1];
				commandY[1-player] = -24;
				
				if(enemycount>=0){
					if(isEnemy[1-player]){
						enemyHistory[enemycount] = charaFile[1-player];
					} else {
						charaFile[1-player].data[0]++;
					}
				}
			}
		}
		
		// Clearing the drop arrays makes a repeated call take the early null branch instead of
		// applying the same drop twice.
		dropCharaColor = null;
		dropCharaFile = null;
		
		systemSprite.setBackScreen(offSrn);

		// gameState becomes 2 while either slot still lacks a file, and 3 once both are filled.
		if(charaFile[0]==null || charaFile[1]==null){
			gameState = CHARA_SELECT;
		} else {
			gameState = CHARA_LOAD;
		}
	}
	/** 画面の初期化 */
	private final void setupComponent(){
		// A windowScale of 0 or less leaves srnWIDTH and srnHEIGHT at whatever values they already
		// hold.
		if(0 < config.windowScale){
			int scale = config.windowScale;
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			// 画面に収まる倍率まで下げる
			for(;1<scale;scale--){
				// The scale drops while either screen side is not strictly larger than the scaled
				// size, stopping at 1; on a 1280x1024 screen, scale 4 gives a width of 1280, which
				// is not smaller, so scale 3 and a 960x720 canvas are used.
				if(screen.width <= WIDTH*scale || screen.height <= HEIGHT*scale){
					continue;
				}
				break;
			}
			srnWIDTH = WIDTH * scale;
			srnHEIGHT = HEIGHT * scale;
		}

		try {
			// A missing or unreadable icon is ignored and the frame keeps its default icon.
			iconimg = new BmpData256(CharaFile.getSkinFile("icon.bmp"),false).getImage();
			setIconImage(iconimg);
		} catch(IOException e){
		}
		
		// The canvas reports the scaled size so that pack() in showFrame sizes the frame to it,
		// and update skips AWT's usual background clear by going straight to restoreDrawScreen.
		canvas = new Canvas(){
			/** 画面サイズ */
			public final Dimension getPreferredSize(){
				return new Dimension(srnWIDTH, srnHEIGHT);
			}
			/** 画面に描画 */
			public final void update(Graphics g){
				restoreDrawScreen(g);
			}
			public final void paint(Graphics g){
				update(g);
			}
		};
		setBackground(Color.black);
		canvas.setBackground(Color.black);
		// The canvas takes no focus, so key focus stays on the frame; applyConfig still registers
		// the input listeners on both.
		canvas.setFocusable(false);
		add(canvas);
	}

	/** 画面表示 */
	private final void showFrame(){
		pack();
		Dimension size = getSize();
		
		Point point;
		try {
			// getCenterPoint throws HeadlessException when there is no display, in which case the
			// midpoint of the screen size is used.
			point = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
		} catch (HeadlessException e) {
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			point = new Point(screen.width/2, screen.height/2);
		}
		
		// The centred position is kept in fields so that setFullScreen can put the frame back
		// there when leaving full screen.
		framePosX = point.x - size.width/2;
		framePosY = point.y - size.height/2;
		setLocation(framePosX, framePosY);
		setVisible(true);
	}
	
	/**
	 * オフスクリーンの構築
	 * @return 構築できたらtrue
	 */
	private final boolean setupOffScreen(){
		return setupOffScreen(false);
	}
	
	/**
	 * オフスクリーンの構築
	 * @param force 判定を無視する
	 * @return 構築できたらtrue
	 */
	private final boolean setupOffScreen(final boolean force){
		// Returns false without rebuilding when every buffer and graphics object exists, no
		// contents were lost and validate does not report an incompatible image; true means fresh
		// buffers were made that hold no frame yet.
		if(!force && graphics != null && offSrn != null && !offSrn.contentsLost()
				&& offGraphics[0] != null && offSrn.validate(gc) != VolatileImage.IMAGE_INCOMPATIBLE
				&& offSrn2 != null && !offSrn2.contentsLost() && offGraphics2 != null
				&& offSrn2.validate(gc) != VolatileImage.IMAGE_INCOMPATIBLE){
			return false;
		}
		
		try {
			
			if(offSrn != null){
				offSrn.flush();
				offSrn2.flush();
			}
			// The old contexts are released before new ones replace them.
			if(graphics != null)
				graphics.dispose();
			for (int i = 0; i < offGraphics.length; i++)
				if(offGraphics[i] != null)
					offGraphics[i].dispose();
			if(offGraphics2 != null)
				offGraphics2.dispose();
			// Buffers come from the full-screen window when one exists, otherwise from the canvas,
			// so a mode switch must set or clear window before forcing a rebuild.
			if(window == null){
				graphics = (Graphics2D)(canvas.getGraphics());
				offSrn = canvas.createVolatileImage(WIDTH,HEIGHT);
				offSrn2 = canvas.createVolatileImage(WIDTH,HEIGHT);
			} else {
				graphics = (Graphics2D)(window.getGraphics());
				offSrn = window.createVolatileImage(WIDTH,HEIGHT);
				offSrn2 = window.createVolatileImage(WIDTH,HEIGHT);
			}
			gc = device.getDefaultConfiguration();
			
			offGraphics[0] = (Graphics2D)(offSrn.getGraphics());
			// 透明度の異なるグラフィクスを用意
			for (int i = 1; i < offGraphics.length; i++) {
				offGraphics[i] = (Graphics2D)offGraphics[0].create();
				// Each derived context draws with SRC_OVER at alpha (length - i) / length; with
				// length 4, indices 1 to 3 get 0.75, 0.5 and 0.25, while index 0 stays opaque.
				offGraphics[i].setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)(offGraphics.length - i) / offGraphics.length));
			}
			
			offGraphics2 = (Graphics2D)(offSrn2.getGraphics());
			
		} catch(NullPointerException e){
			System.err.println(e.getMessage());
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * 画面を描画する
	 * @param g 描画場所
	 */
	private final void restoreDrawScreen(Graphics g){
		// Repaints draw nothing until isSrnReady is set, or while the buffer's contents are lost.
		if(isSrnReady && offSrn != null && !offSrn.contentsLost()){
			if(window == null){
				// In a window the 320x240 buffer is stretched to srnWIDTH x srnHEIGHT; in full
				// screen it is drawn at the centred offset, at the integer-scaled size from
				// setFullScreen.
				g.drawImage(offSrn, 0, 0, srnWIDTH, srnHEIGHT, 0, 0, WIDTH, HEIGHT, null);
			} else {
				g.drawImage(offSrn, fullWindowPosX, fullWindowPosY, fullSrnWIDTH, fullSrnHEIGHT, null);
			}
		}
	}
	/**
	 * 画面に描画する
	 */
	private final void drawScreen(){
		// A frame is shown only when setupOffScreen reports no rebuild; just-recreated buffers
		// hold nothing, so that frame is skipped.
		if(!setupOffScreen()) {
			if(window == null){
				graphics.drawImage(offSrn, 0, 0, srnWIDTH, srnHEIGHT, 0, 0, WIDTH, HEIGHT, null);
			} else {
				graphics.drawImage(offSrn, fullWindowPosX, fullWindowPosY, fullSrnWIDTH, fullSrnHEIGHT, null);
			}
		}
	}

	/** コンフィグファイルの内容を適用 */
	private void applyConfig(){
		
		try {
			// If the configured font cannot be set, 9-point Helvetica is used and its name is
			// written back to config.
			setFont(new Font(config.fontName, 0, 9));
		} catch(Exception e){
			System.err.println(e.getMessage());
			e.printStackTrace();
			setFont(new Font("Helvetica", Font.PLAIN, 9));
			config.fontName = getFont().getName();
		}
		
		// コントローラー設定
		removeKeyListener(input[0]);
		// Old listeners are removed from both frame and canvas before the new ones are added, so
		// repeated calls leave no duplicate handlers on either component.
		canvas.removeKeyListener(input[0]);
		removeKeyListener(input[1]);
		canvas.removeKeyListener(input[1]);
		input[0] = config.getInput(0);
		addKeyListener(input[0]);
		canvas.addKeyListener(input[0]);
		input[1] = config.getInput(1);
		addKeyListener(input[1]);
		canvas.addKeyListener(input[1]);
		// キャラファイルのページ数
		maxPage = (config.charaFileList.length+31)/32;
		// ゲームスピード変更
		fpsRATE = Math.max(1, config.fpsRate);

		// These flags are static on Chara, so they apply to every character at once.
		Chara.isGohkiMode = config.gohkiMode;
		Chara.isGuardDamageMode = config.guardDamage;
		
		// Runs last; setFullScreen returns at once if the mode is unchanged.
		setFullScreen(config.fullScreen);
		
	}
	
	/** ネット対戦のためにコンフィグを設定 */
	private Config getNetConfig(){
		// サーバホストの場合
		if(netSyncronizer.isServerHost()){
			// Only the match-rule fields are copied; skinDir, font and input settings are not
			// included, and a client gets null.
			Config returnconfig = new Config();
			returnconfig.weight = config.weight;
			returnconfig.winset = config.winset;
			returnconfig.time = config.time;
			returnconfig.guardDamage = config.guardDamage;
			returnconfig.cutEffect = config.cutEffect;
			returnconfig.fpsRate = config.fpsRate;
			returnconfig.gohkiMode = config.gohkiMode;
			return returnconfig;
		} else {
			return null;
		}
	}
	/**
	 * 送られてきたコンフィグデータを設定
	 * @param netconfig 送られてきたコンフィグデータ
	 */
	private void  setNetConfig(Config netconfig){
		// ネット対戦でない場合
		if(netSyncronizer == null){
			return;
		}
		// コンフィグをバックアップ
		backupconfig = new Config();
		backupconfig.weight = config.weight;
		backupconfig.winset = config.winset;
		backupconfig.time = config.time;
		backupconfig.guardDamage = config.guardDamage;
		backupconfig.cutEffect = config.cutEffect;
		backupconfig.fpsRate = config.fpsRate;
		backupconfig.gohkiMode = config.gohkiMode;
		backupconfig.skinDir = config.skinDir;
		// サーバホストでない場合netconfigから設定
		if(!netSyncronizer.isServerHost() && netconfig != null){
			config.weight = netconfig.weight;
			config.winset = netconfig.winset;
			config.time = netconfig.time;
			config.guardDamage = netconfig.guardDamage;
			config.cutEffect = netconfig.cutEffect;
			config.fpsRate = netconfig.fpsRate;
			config.gohkiMode = netconfig.gohkiMode;
		}
		// KFAスキンを適用
		CharaFile[] skinDirs = config.getSkinDirs();
		for (int i = 0; i < skinDirs.length; i++) {
			// The first skin directory named kfa, ignoring case, is selected and the sprite set
			// and icon are rebuilt from it; with no such directory the current skin stays.
			if(skinDirs[i].charaDir.getName().toLowerCase().equals("kfa")){
				config.setSkinDir(skinDirs[i]);
				// システムスプライトの再設定
				CharaFile.systemSprite = systemSprite = new SystemSprite(this, config.useAlpha);
				Chara.setSystemSprite(systemSprite);
				// アイコン再設定
				try {
					iconimg = new BmpData256(CharaFile.getSkinFile("icon.bmp"),false).getImage();
					setIconImage(iconimg);
				} catch(IOException e){
					iconimg = null;
				}
				break;
			}
		}
		
		// applyConfig runs in every case, so the changed fpsRate and mode flags take effect.
		applyConfig();
	}
	/** 
	 * コンフィグをもとに戻す
	 * @return 設定が戻されたらtrue
	 */
	private boolean restreBackupConfig(){
		// backupconfig being the same object as config marks that nothing is pending; after
		// restoring it is set to config, so a second call returns false and changes nothing.
		if(backupconfig != config){
			// コンフィグをもとに戻す
			config.weight = backupconfig.weight;
			config.winset = backupconfig.winset;
			config.time = backupconfig.time;
			config.guardDamage = backupconfig.guardDamage;
			config.cutEffect = backupconfig.cutEffect;
			config.fpsRate = backupconfig.fpsRate;
			config.gohkiMode = backupconfig.gohkiMode;
			// Restoring the skin also rebuilds the system sprite and the icon, since both were
			// built from the network skin.
			config.setSkinDir(backupconfig.skinDir);
			// システムスプライトの再設定
			CharaFile.systemSprite = systemSprite = new SystemSprite(this, config.useAlpha);
			Chara.setSystemSprite(systemSprite);
			// アイコン再設定
			try {
				iconimg = new BmpData256(CharaFile.getSkinFile("icon.bmp"),false).getImage();
				setIconImage(iconimg);
			} catch(IOException e){
				iconimg = null;
			}
			backupconfig = config;
			return true;
		} else {
			return false;
		}
	}
	/** バックアップしてたコンフィグを適用 */
	private void applyBackupConfig(){
		// もとに戻った場合
		if(restreBackupConfig()){
			// Config is reapplied only when values were actually restored.
			applyConfig();
		}
	}
	
	/**
	 * フルスクリーン変更
	 * @param isFull フルスクリーンならtrue
	 */
	private final synchronized void setFullScreen(boolean isFull){

		// Returns before suspending when the mode already matches, so the call applyConfig always
		// makes costs nothing.
		if(fullScreen == isFull){
			return;
		}
		
		// サスペンド
		suspend();
		
		fullScreen = isFull;
		
		if(fullScreen){
						
			orgMode = device.getDisplayMode();
			
			DisplayMode mode = null;
			
			// If full screen is unsupported or no mode qualifies, both the field and
			// config.fullScreen are cleared and play resumes as at the end below.
			if(!device.isFullScreenSupported() || (mode = searchDisplayMode(orgMode)) == null){
				System.err.println("Full Screen Mode Change Error!!\n"
						+"利用できるディスプレイモードがみつかりませんでした。");
				fullScreen = false;
				config.fullScreen = false;
				if(isFocusOwner())
					resume();
				return;
			}
					
			// Uses the largest integer scale that fits both sides; e.g. 800x600 gives min(2, 2) =
			// 2, a 640x480 picture at offset (80, 60).
			int scale = Math.min(mode.getWidth()/WIDTH, mode.getHeight()/HEIGHT);
			fullSrnWIDTH = WIDTH*scale;
			fullSrnHEIGHT = HEIGHT*scale;
			fullWindowPosX = (mode.getWidth()-fullSrnWIDTH)/2;
			fullWindowPosY = (mode.getHeight()-fullSrnHEIGHT)/2;
			// ウィンドウの設定
			window = new Window(this){
				/** 画面に描画 */
				public void update(Graphics g){
					restoreDrawScreen(g);
				}
				public void paint(Graphics g){
					update(g);
				}
			};
			window.setFocusable(false);
			window.setBackground(Color.black);
			window.setLocation(0, 0);
			window.setSize(mode.getWidth(), mode.getHeight());
			window.setVisible(true);
			
			// カーソルを透明にする
			try {
				int[] pixels = {0};
				window.setCursor(Toolkit.getDefaultToolkit().createCustomCursor(window.createImage(new MemoryImageSource(1,1,pixels,0,0)), new Point(), "NONE"));
			} catch(Exception e){
				System.err.println(e.getMessage());
			}
			
			try {
				if(winUtil != null){
					// The frame's window state is stored before the switch so the return to window
					// mode can restore it.
					winUtil.storeWindow();
				}
				device.setFullScreenWindow(window);
				device.setDisplayMode(mode);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				
				if(mode.getRefreshRate() == 0){
					System.err.println("[Full Screen Mode ("
							+mode.getWidth()+"x"+mode.getHeight()
							+") "+mode.getBitDepth()+"bpp  Unknown Refresh Rate]");
				} else {
					System.err.println("[Full Screen Mode ("
							+mode.getWidth()+"x"+mode.getHeight()
							+") "+mode.getBitDepth()+"bpp "+mode.getRefreshRate()+"Hz]");
				}
				
				// Forcing the rebuild makes the buffers come from the new window; a failure
				// becomes an exception so the recovery path below runs.
				if(!setupOffScreen(true)){
					throw new Exception("フルスクリーンのバックバッファ取得失敗");
				}

			} catch(Exception e){
				System.err.println("Full Screen Mode Change Error!!");
				System.err.println(e.getMessage());
				e.printStackTrace();
				// Recovery restores the saved mode, leaves full screen, and disposes and clears
				// the window before rebuilding, so setupOffScreen falls back to the canvas.
				device.setDisplayMode(orgMode);
				device.setFullScreenWindow(null);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e2) {
				}
				fullScreen = false;
				config.fullScreen = false;
				if(window != null){
					window.setVisible(false);
					window.dispose();
					window = null;
				}
				requestFocusInWindow();
				toFront();
				setupOffScreen(true);
			}
			
		} else {
			
			// orgMode was saved on entering full screen and is put back before the window is
			// dropped.
			device.setDisplayMode(orgMode);
			device.setFullScreenWindow(null);

			System.err.println("[Window Mode]");
			
			window.setVisible(false);
			window.dispose();
			window = null;
			Insets insets = getInsets();
			
			setLocation(framePosX, framePosY);
			// The frame is sized to windowScale (at least 1) times 320x240 plus its insets; the
			// scale-down from setupComponent is not reapplied here.
			setSize(WIDTH*Math.max(1, config.windowScale)+(insets.left+insets.right),HEIGHT*Math.max(1, config.windowScale)+(insets.top+insets.bottom));
			if(winUtil != null){
				winUtil.restoreWindow();
			}
			requestFocusInWindow();
			toFront();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e2) {
			}

			// With window now null, the forced rebuild takes its buffers from the canvas.
			setupOffScreen(true);
		}

		System.runFinalization();
		System.gc();
		// リジューム
		if(isFocusOwner()){
			// Play resumes only if the frame holds focus; otherwise suspendflag stays set until
			// resume is called.
			resume();
		}
	}
	/**
	 * ディスプレイモード探索
	 * @param compMode 比較用ディスプレイモード
	 */
	private DisplayMode searchDisplayMode(DisplayMode compMode){
		// Searches in three passes, each run only if the earlier ones found nothing: exactly
		// 320x240, then exactly 640x480, then any mode at least 320x240; all require 16 or more
		// bits (or multi depth) and 60 Hz or more (or unknown).
		int n = -1;
		DisplayMode[] modes = device.getDisplayModes();
		if(n==-1){
			for (int i = 0; i < modes.length; i++) {
				if( modes[i].getWidth()==WIDTH && modes[i].getHeight()==HEIGHT
						&& (modes[i].getBitDepth()>=16 || modes[i].getBitDepth()==DisplayMode.BIT_DEPTH_MULTI)
						&& (modes[i].getRefreshRate() >= 60 || modes[i].getRefreshRate()==DisplayMode.REFRESH_RATE_UNKNOWN)){
					// Within a pass, a mode matching compMode's bit depth and refresh rate is
					// taken at once; otherwise a same-depth mode with a higher refresh rate
					// replaces the pick, and any qualifying mode is kept only while nothing is
					// picked.
					if(modes[i].getBitDepth() == compMode.getBitDepth() && modes[i].getRefreshRate() == compMode.getRefreshRate()){
						n = i;
						break;
					} else if(modes[i].getBitDepth() == compMode.getBitDepth() && (n==-1 || modes[n].getRefreshRate() < modes[i].getRefreshRate())){
						n = i;
					} else if(modes[i].getBitDepth() == compMode.getBitDepth() && (n==-1 || modes[n].getBitDepth() != compMode.getBitDepth())){
						n = i;
					} else if(n==-1){
						n = i;
					}
				}
			}
		}
		if(n==-1){
			for (int i = 0; i < modes.length; i++) {
				if( modes[i].getWidth()==640 && modes[i].getHeight()==480
						&& (modes[i].getBitDepth()>=16 || modes[i].getBitDepth()==DisplayMode.BIT_DEPTH_MULTI)
						&& (modes[i].getRefreshRate() >= 60 || modes[i].getRefreshRate()==DisplayMode.REFRESH_RATE_UNKNOWN)){
					if(modes[i].getBitDepth() == compMode.getBitDepth() && modes[i].getRefreshRate() == compMode.getRefreshRate()){
						n = i;
						break;
					} else if(modes[i].getBitDepth() == compMode.getBitDepth() && (n==-1 || modes[n].getRefreshRate() < modes[i].getRefreshRate())){
						n = i;
					} else if(modes[i].getBitDepth() == compMode.getBitDepth() && (n==-1 || modes[n].getBitDepth() != compMode.getBitDepth())){
						n = i;
					} else if(n==-1){
						n = i;
					}
				}
			}
		}
		if(n==-1){
			for (int i = 0; i < modes.length; i++) {
				if( modes[i].getWidth()>=WIDTH && modes[i].getHeight()>=HEIGHT
						&& (modes[i].getBitDepth()>=16 || modes[i].getBitDepth()==DisplayMode.BIT_DEPTH_MULTI)
						&& (modes[i].getRefreshRate() >= 60 || modes[i].getRefreshRate()==DisplayMode.REFRESH_RATE_UNKNOWN)){
					// The last pass lets a candidate compete only if the current pick is at least
					// as wide or at least as tall, so modes larger than the pick in both
					// dimensions are passed over.
					if(n==-1 || modes[n].getWidth() >= modes[i].getWidth() || modes[n].getHeight() >= modes[i].getHeight()){
						if(modes[i].getBitDepth() == compMode.getBitDepth() && modes[i].getRefreshRate() == compMode.getRefreshRate()){
							n = i;
							break;
						} else if(modes[i].getBitDepth() == compMode.getBitDepth() && (n==-1 || modes[n].getRefreshRate() < modes[i].getRefreshRate())){
							n = i;
						} else if(modes[i].getBitDepth() == compMode.getBitDepth() && (n==-1 || modes[n].getBitDepth() != compMode.getBitDepth())){
							n = i;
						} else if(n==-1){
							n = i;
						}
					}
				}
			}
		}
		// null means no usable mode, which setFullScreen treats as failure.
		return (n!=-1)?modes[n]:null;
	}
	
	/** ゲーム一時停止 */
	private final void suspend(){
		synchronized(this){
			// The flag is set under the object's monitor, the same lock that resume and the
			// synchronized setFullScreen hold.
			suspendflag = true;
		}
	}
	/** ゲーム再開 */
	private final void resume(){
		synchronized(this){
			suspendflag = false;
			// notify wakes one thread waiting on this object's monitor once the flag is cleared.
			notify();
		}
	}

	/*
	 * Runs the game as a window whose run loop hands control to one screen method per gameState value,
	 * and each of those loops over frames and returns once it sets a different state. Frames are drawn
	 * into offSrn through offGraphics, and sleep paces them against a millisecond clock; drawScreen
	 * then presents them. titleView clears the players, the histories and any network link. It then
	 * moves a six-entry cursor, and the entry chosen decides enemycount, isEnemy and the next state.
	 * If the title sits idle long enough it starts a demo, and a networked choice has both sides swap
	 * configs before character select.
	 */

	/**
	 * Shuts down in a fixed order: the ending state is set first, music stops and full screen is
	 * left before the config is restored and saved, then the JVM terminates, so this never
	 * returns.
	 */
	private final void exit()
	{
		gameState=GAME_END;
		bgmPlayer.stop();
		setFullScreen(false);
		restreBackupConfig();
		config.save();
		if (isShiftDown==true) {
			playLogDump();
		}
		System.exit(0);
	}

	/**速度調整をする メソッド
	 * */
	private final void sleep()
	{
		// isSrnReady is true only while this method runs.
		isSrnReady=true;
		try {
			// Frame pacing is skipped only in battle when a NetSyncronizer exists and reports
			// itself server host; the suspend wait below still runs.
			if(gameState!=BATTLE||netSyncronizer==null||netSyncronizer.isServerHost()==false)
			{
				// With both debug and shift set, every frame waits a flat 500 ms and the clock
				// restarts from now.
				if(debugflag==true&&isShiftDown==true){
					Thread.sleep(500);
					prevTime = winUtil==null?System.currentTimeMillis():winUtil.timeGetTime();
				}
				else if(gameState!=BATTLE||config.weight!=Config.NO_WEIGHT)//対戦中でweightが8のときは待たない
				{
					/** nextTimeは次フレーム終了時間を示す*/
					final double nextTime;
					// Battle frames last framePeriod*revFPS ms, the ending lasts 1000/30*revFPS, and
					// everything else lasts 33.3 ms. For example, on the title with prevTime 1000
					// and curTime 1010, nextTime is 1033.3, the thread sleeps 23 ms and prevTime
					// becomes 1033.3.
					if(gameState==BATTLE&&pauseflag==false)
					{
						nextTime=prevTime+framePeriod*revFPS;
					}
					else if(gameState==ENDING)
					{
						nextTime=prevTime+(1000/30d)*revFPS;
					}
					else
					{
						nextTime=prevTime+1000/30d;
					}
					// The clock here must come from the same source as prevTime, so that their
					// difference is meaningful.
					double curTime = winUtil==null?System.currentTimeMillis():winUtil.timeGetTime();
					// prevTime moves to the scheduled time rather than the wake time, so fractions
					// and truncated sleeps don't pile up. A late frame resets the schedule to now,
					// so later frames are not shortened to make up the time.
					if(curTime<nextTime)
					{
						Thread.sleep((long)(nextTime-curTime));
						prevTime=nextTime;
					}
					else
						prevTime=curTime;
				}
			}
			/**ポーズ処理 */
			if(suspendflag)
			{
				// Waits on this object's monitor in 33 ms slices, so a cleared suspendflag is
				// noticed even without a notify; input is re-read after resuming.
				synchronized(this)
				{
					while(suspendflag==true)
						this.wait(33);
				}
				updateInput();
			}
		}
		catch(InterruptedException e){}
		isSrnReady=false;
	}

	public final void run()
	{
		int tmpState;
		while(true)
		{
			// The state is captured before the skin loads; if another thread changes gameState
			// meanwhile, the loop restarts instead of running the old screen.
			tmpState=gameState;
			// The backup config is restored on entry to every state except 2 through 5.
			if(!(1<tmpState&&tmpState<6))
				restreBackupConfig();
			bgmPlayer.setTempo(1.0f);
			systemSprite.loadSkinData(config.skinDir,tmpState,enemycount,isEnemy);
			// A non-demo battle only paces frames while the window lacks focus, and starts once
			// focus returns or the state changes.
			while(gameState==BATTLE&&tmpState==gameState&&enemycount!=DEMO_PLAYING&&isFocusOwner()==false)
				sleep();
			if(tmpState!=gameState)
				continue;
			switch(tmpState)
			{
			case TITLE://タイトル画面
				titleView();
				break;
			case -1:
				getDropChara();
				break;
			case CONFIG:
				configView();
				break;
			case CHARA_SELECT:
				charaSelectView();
				break;
			case CHARA_LOAD:
				charaLoad();
				break;
			case BATTLE:
				battle();
				AlphaClip.stopAll();
				break;
			case CHALLENGER:
				challengerView();
				break;
			// States with no screen, including the exit value, just pace one frame and loop again.
			default:
				sleep();
				break;
			case CONTINUE:
				continueView();
				break;
			case ENDING:
				endingView();
				break;
			case GOHKIMODE:
				initGohkiMode();
				break;
			}
		}
	}

	/**タイトル画面
	 * */
	private final void titleView()
	{
		// m is the cursor over entries 0 to 5, menuflag holds the chosen state and ends the loop
		// once transition sprites arrive, and unusedCount counts idle frames toward the demo.
		int i,k,l,m=0,menuflag=0,unusedCount=0;
		PaintObj firstPaintObj,tmpPaintObj;
		bgmPlayer.loop(CharaFile.getSkinBGMFiles(1),true);
		enemycount=0;
		gohkicount=0;
		tmpThread=null;
		// Both players, the enemy history, the colours (history filled with 4), the eight enemy
		// face and KO slots and any network link are cleared, so every visit starts from a clean
		// slate.
		input[0].setChara(null);
		input[1].setChara(null);
		disposeChara(0);
		disposeChara(1);
		Arrays.fill(enemyHistory,null);
		Arrays.fill(colorNumHistory,4);
		Arrays.fill(colorNum,0);
		Arrays.fill(charaFile,null);
		Arrays.fill(selectClip,null);
		systemSprite.setFaceData(null,0);
		systemSprite.setFaceData(null,1);
		for(i=0;i<enemyLENGTH;i++)
		{
			systemSprite.setEnemyFaceData(null,i);
			systemSprite.setKoData(null,i);
		}
		if(netSyncronizer!=null)
		{
			netSyncronizer.dispose();
			netSyncronizer=null;
		}
		systemSprite.setAlive(true,30);
		systemSprite.skip(11);
		firstPaintObj=new PaintObj();
		tmpPaintObj=firstPaintObj;
		// Builds a chain of getMaxPaintObj()+1 nodes; the first is only the head given to
		// setPaintObj, and drawing starts at its next node.
		i=systemSprite.getMaxPaintObj();
		while(0<i--)
			tmpPaintObj=(tmpPaintObj.next=new PaintObj());
		k=1;
		l=0;
		BufferedImage smoothingImage=null;
		BufferedImage fpsImage=null;
		if(iconimg!=null)
			setIconImage(iconimg);
		AlphaClip.stopAll();
		updateInput();
		while(true)
		{
			// After a choice, frames keep drawing until sprites 31 and 21 to 26 all report
			// arrived.
			if(gameState!=TITLE||menuflag!=0)
			{
				if(!systemSprite.isArrived(31)||!systemSprite.isArrived(21)||!systemSprite.isArrived(22)||!systemSprite.isArrived(23)||!systemSprite.isArrived(24)||!systemSprite.isArrived(25)||!systemSprite.isArrived(26))
				{

				}else
					break;
			}
			else if(systemSprite.isArrived(30))
			{
				updateInput();
				if(input[0].getButtonflag()!=0||input[1].getButtonflag()!=0)
				{
					switch(m)
					{
					// The side whose button was pressed is human: if only player 1 pressed,
					// isEnemy is {false,true}. Entry 0 starts the CPU series at enemycount 0,
					// while entry 4 uses -1.
					case 0:
						enemycount=0;
						isEnemy[0]=!(input[0].getButtonflag()!=0);
						isEnemy[1]=!isEnemy[0];
						gameState=CHARA_SELECT;
						break;
					case 1:
						// With shift held, a dialog opens: player 1's button hosts on the entered
						// port, otherwise it connects to the entered address and port. Cancel
						// leaves gameState at 0.
						if(isShiftDown==true)
						{
							isShiftDown=false;
							JLabel label;
							if(input[0].getButtonflag()==0)
								label=new JLabel("1Pとなる接続先アドレスを入力してください");
							else
								label=new JLabel("2Pを受け付けるポート番号を入力してください");
							JTextField aIPField=new JTextField(config.stringReserve[configConnectAddress],20);
							JTextField aPortField;
							if(input[0].getButtonflag()!=0)
								aPortField=new JTextField(Integer.toString(config.numberReserve[configLocalPort]),8);
							else
								aPortField=new JTextField(Integer.toString(config.numberReserve[configConnectPort]),8);
							BorderLayout layout=new BorderLayout();
							layout.setHgap(2);
							layout.setVgap(2);
							JPanel panel=new JPanel(layout);
							panel.setFont(getFont());
							panel.add(label,BorderLayout.NORTH);
							if(input[0].getButtonflag()==0)
								panel.add(aIPField,BorderLayout.CENTER);
							panel.add(aPortField,BorderLayout.EAST);
							if(JOptionPane.showConfirmDialog(this,panel,"ネット接続",JOptionPane.OK_CANCEL_OPTION,JOptionPane.INFORMATION_MESSAGE)!=JOptionPane.OK_OPTION)
								break;
							try
							{
								if(input[0].getButtonflag()!=0)
								{
									int port=Integer.parseInt(aPortField.getText());
									netSyncronizer=new NetSyncronizer(port,8);
									config.numberReserve[configLocalPort]=port;
								}
								else
								{
									config.stringReserve[configConnectAddress]=aIPField.getText();
									int port=Integer.parseInt(aPortField.getText());
									netSyncronizer=new NetSyncronizer(config.stringReserve[configConnectAddress],port,8);
									config.numberReserve[configConnectPort]=port;
								}
							}
							catch(Exception e)
							{
								System.err.println(e.getMessage());
								e.printStackTrace();
								config.stringReserve[configConnectAddress]=configConnectAddressDefault;
								config.numberReserve[configConnectPort]=configConnectPortDefault;
								netSyncronizer=null;
							}
						}
						enemycount=-1;
						isEnemy[0]=isEnemy[1]=false;
						gameState=CHARA_SELECT;
						break;
					case 2:
						gameState=CONFIG;
						break;
					case 3:
						enemycount=-1;
						isEnemy[0]=isEnemy[1]=true;
						gameState=CHARA_SELECT;
						break;
					case 4:
						enemycount=-1;
						isEnemy[0]=!(input[0].getButtonflag()!=0);
						isEnemy[1]=!isEnemy[0];
						gameState=CHARA_SELECT;
						break;
					case 5:
						gameState=GAME_END;
						break;
					}
				}
				// The current frame becomes the backdrop, the chosen entry swaps sprite 11+m for
				// 21+m, and menuflag ends the loop after the transition.
				if(gameState!=TITLE)
				{
					systemSprite.setBackScreen(offSrn);
					systemSprite.setAlive(false,11+m);
					systemSprite.setAlive(true,21+m);
					systemSprite.setAlive(true,31);
					menuflag=gameState;
				}
				else if((input[0].getKeyflag()&0xe0e0)!=0||(input[1].getKeyflag()&0xe0e0)!=0||(input[0].getKeyflag()&0Xff)==8||(input[1].getKeyflag()&0xff)==8)
				{
					// Cursor moves wrap around: from m=0 upward, (0+6-1)%6 is 5. The idle count is
					// capped at 150, so the demo needs over 150 further idle frames.
					unusedCount=Math.min(150,unusedCount);
					systemSprite.setAlive(false,11+m);
					systemSprite.setAlive(true,1+m);
					m=(m+6-1)%6;
					systemSprite.setAlive(false,1+m);
					systemSprite.setAlive(true,11+m);
				}
				if((input[0].getKeyflag()&0x707)!=0||(input[1].getKeyflag()&0x707)!=0||(input[0].getKeyflag()&0xff)==16||(input[1].getKeyflag()&0xff)==16)
				{
					unusedCount=Math.min(150,unusedCount);
					systemSprite.setAlive(false,11+m);
					systemSprite.setAlive(true,1+m);
					m=(m+1)%6;
					systemSprite.setAlive(false,1+m);
					systemSprite.setAlive(true,11+m);
				}
			}
			// setPaintObj fills the chain; each node is drawn, then cleared for reuse next frame.
			systemSprite.setPaintObj(firstPaintObj);
			tmpPaintObj=firstPaintObj.next;
			while(tmpPaintObj!=null)
			{
				tmpPaintObj.draw(offSrn,offGraphics,0);
				tmpPaintObj.clear();
				tmpPaintObj=tmpPaintObj.next;
			}
			// A change in fpsRATE rebuilds the text images and shows them for 60 frames; l counts
			// down only while sprite 30 has arrived.
			if(k!=fpsRATE||0<l)
			{
				if(smoothingImage==null)
					smoothingImage=createStringImage("Smoothing x",12,new Font("monospace",Font.PLAIN,9));
				if(fpsImage==null||k!=fpsRATE)
				{
					fpsImage=createStringImage(Integer.toString(fpsRATE),12,new Font("monospace",Font.PLAIN,9));
					k=fpsRATE;
					l=60;
				}
				offGraphics[Math.max(0,offGraphics.length-l)].drawImage(smoothingImage,WIDTH-smoothingImage.getWidth()-smoothingImage.getHeight()*3,HEIGHT-smoothingImage.getHeight()*3/2,null);
				offGraphics[Math.max(0,offGraphics.length-l)].drawImage(fpsImage,WIDTH-smoothingImage.getHeight()*3,HEIGHT-smoothingImage.getHeight()*3/2,null);
				unusedCount=Math.min(150,unusedCount);
				if(systemSprite.isArrived(30))
					l--;
			}
			sleep();
			drawScreen();
			// The demo starts after more than 300 idle frames, with at least one character file
			// and every listed menu sprite arrived. Both sides become CPU with random characters,
			// and the state moves to 3.
			if(menuflag==0&&300<++unusedCount&&0<config.charaFileList.length&&systemSprite.isArrived(0)&&systemSprite.isArrived(30)&&systemSprite.isArrived(1)&&systemSprite.isArrived(2)&&systemSprite.isArrived(3)&&systemSprite.isArrived(4)&&systemSprite.isArrived(5)&&systemSprite.isArrived(6)&&systemSprite.isArrived(11)&&systemSprite.isArrived(12)&&systemSprite.isArrived(13)&&systemSprite.isArrived(14)&&systemSprite.isArrived(15)&&systemSprite.isArrived(16))
			{
				systemSprite.setBackScreen(offSrn);
				systemSprite.setAlive(true,31);
				enemycount=DEMO_PLAYING;
				isEnemy[0]=isEnemy[1]=true;
				setRandomCharaFile(0);
				setRandomCharaFile(1);
				gameState=menuflag=CHARA_LOAD;
				// With shift held, player 1 becomes human with enemycount 8. tmpThread marks the
				// loading thread, and once a Chara loads, score is set to -1, the eight enemy
				// faces cycle through the file list from index 1, and the state jumps to 7.
				if(isShiftDown==true)
					if(config.charaFileList!=null&&0<config.charaFileList.length)
					{
						enemycount=enemyLENGTH;
						isEnemy[0]=false;
						tmpThread=Thread.currentThread();
						charaFile[0]=config.charaFileList[0];
						for(i=0;i<config.charaFileList.length&&chara[0]==null;i++)
							chara[0]=config.charaFileList[i].getChara(0,0);
						tmpThread=null;
						if(chara[0]!=null)
						{
							chara[0].score=-1;
							for(i=0;i<enemyLENGTH;i++)
							{
								systemSprite.setEnemyFaceData(config.charaFileList[(i+1)%config.charaFileList.length].getFaceData(),i);
								systemSprite.setKoData(offSrn,i);
							}
							gameState=menuflag=ENDING;
						}
					}
			}
		}
		if(menuflag==GAME_END)
			exit();
		// Each side pushes its config and starts sync while a connecting animation runs. An error
		// returns to the title; otherwise the peer's config is applied.
		if(netSyncronizer!=null)
		{
			Font tmpFont=new Font("monospace",Font.PLAIN,9);
			BufferedImage[] conLogo=new BufferedImage[4];
			i=0;
			conLogo[i++]=createStringImage("Connecting .",3*4,tmpFont);
			conLogo[i++]=createStringImage("Connecting . .",3*4,tmpFont);
			conLogo[i++]=createStringImage("Connecting . . .",3*4,tmpFont);
			conLogo[i++]=createStringImage("Connecting . . . .",3*4,tmpFont);
			netSyncronizer.pushObj(getNetConfig());
			netSyncronizer.startSync();
			i=0;
			offGraphics[0].setColor(Color.black);
			while(gameState==CHARA_SELECT&&netSyncronizer.checkSync(false)==false)
			{
				offGraphics[0].fillRect(0,0,WIDTH,HEIGHT);
				// ((++i)/15)&3 steps through frames 0 to 3 every 15 frames: i=45 gives 3, i=60
				// gives 0.
				offGraphics[0].drawImage(conLogo[(((++i)/15)&3)],WIDTH-conLogo[3].getWidth()-conLogo[3].getHeight(),HEIGHT-conLogo[3].getHeight()*3/2,null);
				sleep();
				drawScreen();
			}
			if(netSyncronizer.checkError()==true)
			{
				gameState=TITLE;
				return;
			}
			setNetConfig((Config)netSyncronizer.popObj());
		}
	}

	/*
	 * Runs the settings menu as one blocking loop that reads both players' input, edits the shared
	 * Config and redraws every frame. Each menu row has a list of pre-rendered text images, and the
	 * sel array holds the chosen index for each row. Most rows write into Config as soon as they
	 * change; the MIDI device and skin directory are applied only on exit. Input is handled only while
	 * gameState is 1 and the system sprite's state 51 has arrived. A button press on most rows sets
	 * gameState to 0 and starts state 52; once that arrives, settings are applied, sprites are
	 * reloaded if needed, Config is saved and the method returns.
	 */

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
				if (midiDev[i].getName().equals(config.stringReserve[configMIDISequencer]))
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
		helpImage[5] = helpImage[6] = createStringImage("left & right select Item, push button to enter KeyConfig.", 12, null);
		// Indexes counted from the end map to rows 14 to 17: Skin Directory, Character Directory,
		// Character Import and Exit.
		helpImage[helpImage.length -4] = createStringImage("push button to chenge Skin Directory.", 12, null);
		helpImage[helpImage.length -3] = createStringImage("push button to chenge Character Directory.", 12, null);
		helpImage[helpImage.length -2] = createStringImage("push button to search Character again.", 12, null);
		helpImage[helpImage.length -1] = createStringImage("push button to return Title.", 12, null);

		//各種設定イメージ生成
		final String[][] imageName = { { "SLOWEST", "SLOW2",  "SLOW1",  "NORMAL", "FAST1", "FAST2",  "FAST3",  "FASTEST", "NO WAIT" }, { "EASY", "NORMAL", "HARD"   }, { "1",  "2",    "3"    },  { "30", "60", "90", "INFINITY" }, { "DAMAGE", "BREAK" }, { "KEYBOARD1", "KEYBOARD2", "JOYPAD1", "JOYPAD2" }, {  "KEYBOARD1", "KEYBOARD2", "JOYPAD1", "JOYPAD2" }, { "USE", "NO USE" }, { "DAT", "BIT MAP" }, {  "OFF", "MIDI only" , "RAW only", "ON" }, { "CUT", "NORMAL" }, { "FULL SCREEN", "WINDOW" } };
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
		sel[9] = config.numberReserve[configBgmType];
		sel[10] = config.cutEffect ? 0 : 1;
		sel[11] = config.fullScreen ? 0 : 1;
		// Compared with sel[12] on exit to detect a new device choice.
		sel[12] = midiID;
		sel[13] = 0;
		sel[14] = skinDirID;
		//入力を取得
		updateInput();
		//ゲームスピード
		framePeriod = ((double)1000 / (15 + 5 * config.weight)) / fpsRATE;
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
				if (gameState == CONFIG && systemSprite.isArrived(51) == true)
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
										framePeriod = (double)1000 / (15 + (5 * config.weight));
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
										config.numberReserve[configBgmType] = sel[cur];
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
										if (config.control[0] < Config.JOYPAD1)
											{
												keyConfigView(obj, config.control[0]);
											}
										else
											{
												joyConfigView(obj, config.control[0] - Config.JOYPAD1);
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
										if (config.control[1] < Config.JOYPAD1)
											{
												keyConfigView(obj, config.control[1]);
											}
										else
											{
												joyConfigView(obj, config.control[1] - Config.JOYPAD1);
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
										gameState = TITLE;
										break;
									}
							}
					}
				else if (gameState != CONFIG && systemSprite.isArrived(52) == true )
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
								config.stringReserve[configMIDISequencer] = midiDev[sel[imageArray.length -4]].getName();
								//BGMを鳴らしてみる
								try
									{
										bgmPlayer.getSequencer();
									}
								catch (Exception err)
									{
										config.stringReserve[configMIDISequencer] = midiDev[midiID].getName();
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
						offGraphics[0].drawImage(helpImage[cur], (WIDTH - helpImage[cur].getWidth()) / 2, HEIGHT - itemImage[0].getHeight(), null);
					}
				//点灯
				else if ( (anm & 0x20) != 0 )
					{
						// anm follows a 128-frame cycle. Frames 32 to 95 use index 0 in the branch
						// above, and frames 96 to 127 step from index 0 up to 15 here. Since anm
						// restarts at 4, a cursor move first shows the help with index 13.
						offGraphics[(anm >> 1) & 0xf].drawImage(helpImage[cur], (WIDTH - helpImage[cur].getWidth()) / 2, HEIGHT - itemImage[0].getHeight(), null);
					}
				//消灯
				else
					{
						// Frames 0 to 31 of the cycle step from index 15 down to 0.
						offGraphics[15 - ((anm >> 1) & 0xf)].drawImage(helpImage[cur], (WIDTH - helpImage[cur].getWidth()) / 2, HEIGHT - itemImage[0].getHeight(), null);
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

	/*
	 * Runs two modal setup screens inside the game frame: one binds each of 32 joypad buttons to a
	 * combination of attack and kick inputs or Start, and the other binds keyboard keys to nine game
	 * inputs. Each screen loops for as long as gameState allows. Every frame it polls updateInput,
	 * edits its own local copy of the bindings, draws through the systemSprite PaintObj list and fixed
	 * text images into the offGraphics layers, then calls sleep and drawScreen. Edits reach
	 * config.joyEntry or config.keyEntry only through Save & Return Config; leaving any other way
	 * discards them.
	 */
	/*
	 * Holds the state that both views share: the input pollers, the config they write to, the sprite
	 * list and the offscreen drawing layers.
	 */

	/**
	 * Edits one player's joypad bindings. The three cursor positions are the button list, the
	 * defaults action and the save action.
	 */
	private final void joyConfigView(PaintObj paintObj, int playerIndex) {
		int cursor = 0; //(0:List, 1:Set Default Button, 2:Save & Return Config)
		int blink = 0, setCursor = -1;
		// Row 0, column 0 means the button is unbound. The grid starts zeroed, so every button
		// starts as (None) until a match is found.
		int setBit[][] = new int[32][2]; // row, column in setBitTable for each pad button

		// input codes grouped by number of buttons pressed together
		// ([p]: 4, [P]: 8, [k]: 1, [K]: 2)
		int setBitTable[][] = {
			{ 0 },
			{ 4, 8, 1, 2 },
			{ 12, 3, 5, 10, 6, 9 },
			{ 13, 14, 7, 11 },
			{ 15 },
			{ 16777216 },
		};
		// Must keep exactly the same shape as setBitTable, because both are indexed with the same
		// row and column.
		String setBitName[][] = {
			{ "(None)" },
			{ "[p]", "[P]", "[k]", "[K]" },
			{ "[p+P]", "[k+K]", "[p+k]", "[P+K]", "[p+K]", "[P+k]" },
			{ "[p+P+k]", "[p+P+K]", "[p+k+K]", "[P+k+K]" },
			{ "[p+P+k+K]" },
			{ "[START]" },
		};

		// The "i: " labels are right-aligned to the widest label, so the binding names line up in
		// a column.
		int maxIndexWidth = 0;

		BufferedImage index[] = new BufferedImage[setBit.length];
		for( int i=0; i<index.length; i++ ) {
			index[i]
				= createStringImage(new StringBuffer().append( i ).append(": ").toString(), 16, null);
			if( maxIndexWidth < index[i].getWidth() ) maxIndexWidth = index[i].getWidth();
		}

		// Each name is rendered small for the list and large (48) for the carousel shown while a
		// button is held.
		int maxTextWidth = 0;
		int maxImageWidth = 0;
		BufferedImage itemName[][] = new BufferedImage[setBitName.length][];
		BufferedImage itemNameBig[][] = new BufferedImage[setBitName.length][];
		for( int i=0; i<setBitName.length; i++ ) {
			itemName[i] = new BufferedImage[setBitName[i].length];
			itemNameBig[i] = new BufferedImage[setBitName[i].length];
			for( int j=0; j<setBitName[i].length; j++ ) {
				itemName[i][j] = createStringImage( setBitName[i][j], 16, null);
				if( maxTextWidth < itemName[i][j].getWidth() ) maxTextWidth = itemName[i][j].getWidth();
				itemNameBig[i][j] = createStringImage( setBitName[i][j], 48, null );
				if( maxImageWidth < itemNameBig[i][j].getWidth() ) maxImageWidth = itemNameBig[i][j].getWidth();
			}
		}

		BufferedImage titleString = (playerIndex==0) ? createStringImage( "JOYPAD 1", 16, null ) : createStringImage( "JOYPAD 2", 16, null );
		BufferedImage setBtnKeyString = createStringImage( "Push and Hold Pad Button to Setting by Key", 12, null );
		BufferedImage defaultString = createStringImage( "Set Default Button", 16, null );
		BufferedImage saveString = createStringImage( "Save & Return Config", 16, null );

		JoyEntry joyEntry[] = (playerIndex==0) ? config.joyEntry[0] : config.joyEntry[1];
		// For pad button i, ORs together the inputCode of every entry whose joyCode is exactly
		// 1<<i, then finds that sum in the table. For example, entries 4 and 8 on the same button
		// give 12, which is row 2, column 0, "[p+P]". A sum that is not in the table leaves the
		// slot as it was. The break leaves only the inner loop, which is harmless because the
		// table values are unique.
		for( int i=0; i<setBit.length; i++ ) {
			int tmp = 0;
			for( int j=0; j<joyEntry.length; j++ ) {
				if( joyEntry[j].joyCode == 1<<i ) tmp |= joyEntry[j].inputCode;
			}
			for( int j=0; j<setBitTable.length; j++ ) {
				for( int k=0; k<setBitTable[j].length; k++ ) {
					if( tmp == setBitTable[j][k] ) {
						setBit[i][0] = j;
						setBit[i][1] = k;
						break;
					}
				}
			}
		}
		updateInput();
		while( gameState==CONFIG ) {
			updateInput();
			// Each player index reads its own held-button bitmask.
			int buttonCode = (playerIndex==0) ? winUtil.buttonHold : winUtil.buttonHold2 ;

			setCursor = -1;
			// A slot is chosen only when exactly one pad button is held; a mask such as 0b101
			// matches no 1<<i and leaves setCursor at -1. For example, 0b100 selects slot 2.
			if( cursor==0 && buttonCode != 0 ) {
				for(int i=0; i<setBit.length; i+=1) {
					if( buttonCode == (1<<i) ) setCursor = i;
				}
			}

			// While a button is held, the keys on either keyboard edit that button's row and
			// column. The column is clamped to the row's bounds.
			if( 0<=setCursor && setCursor<setBit.length ) {
				if( 0 < setBit[setCursor][1]
				&& (( ( input[0].getKeyflag() & 0x9429 ) != 0 )
				 || ( ( input[1].getKeyflag() & 0x9429 ) != 0 )) ) {
					setBit[setCursor][1] -= 1;
				}
				if( setBit[setCursor][1] < setBitTable[setBit[setCursor][0]].length-1
				&& (( ( input[0].getKeyflag() & 0x2994 ) != 0 )
				 || ( ( input[1].getKeyflag() & 0x2994 ) != 0 )) ) {
					setBit[setCursor][1] += 1;
				}
				if( 0<setBit[setCursor][0]
				&& (( ( input[0].getKeyflag() & 0xe0e0 ) != 0 )
				 || ( ( input[1].getKeyflag() & 0xe0e0 ) != 0 )) ) {
					// The column is rescaled to the new row before the row changes, because the
					// formula needs the old row length. The rule is max(0,
					// (col+1)*(newLen+1)/(oldLen+1)-1). For example, row 2, column 3 moves up as
					// 4*5/7-1 = 1.
					setBit[setCursor][1] = Math.max(0, (setBit[setCursor][1]+1)*(setBitTable[setBit[setCursor][0]-1].length+1)/(setBitTable[setBit[setCursor][0]].length+1)-1);
					setBit[setCursor][0] -= 1;
				}
				if( setBit[setCursor][0] < setBitTable.length-1
				&& (( ( input[0].getKeyflag() & 0x707 ) != 0 )
				 || ( ( input[1].getKeyflag() & 0x707 ) != 0 )) ) {
					// Same rescaling going down. For example, row 1, column 3 becomes 4*7/5-1 = 4
					// in row 2.
					setBit[setCursor][1] = Math.max(0, (setBit[setCursor][1]+1)*(setBitTable[setBit[setCursor][0]+1].length+1)/(setBitTable[setBit[setCursor][0]].length+1)-1);
					setBit[setCursor][0] += 1;
				}
				blink = 0;
			} else {
				// Cursor Up
				if( ( ( input[0].getKeyflag() & 0xe0e0 ) != 0 )
				 || ( ( input[1].getKeyflag() & 0xe0e0 ) != 0 ) ) {
					// Adding 3 before the modulo keeps the result non-negative, so position 0
					// wraps to 2.
					cursor = (cursor+3-1) % 3;
					blink = 0;
				}
				// Cursor Down
				if( ( ( input[0].getKeyflag() & 0x707 ) != 0 )
				 || ( ( input[1].getKeyflag() & 0x707 ) != 0 ) ) {
					cursor = (cursor+1) % 3;
					blink = 0;
				}

				// Active Enter Key
				if( ( input[0].getButtonflag() != 0 )
				 || ( input[1].getButtonflag() != 0 ) ) {
					// A button press on cursor 0 does nothing. Only the two actions react.
					if( cursor == 1 ) {
						// Reset Default Button
						JoyEntry joyDefault[] = JoyEntry.getDefaultJoyEntry(winUtil, playerIndex);
						for( int i=0; i<setBit.length; i++ ) {
							int tmp = 0;
							for( int j=0; j<joyDefault.length; j++ ) {
								if( joyDefault[j].joyCode == 1<<i ) tmp |= joyDefault[j].inputCode;
							}
							for( int j=0; j<setBitTable.length; j++ ) {
								for( int k=0; k<setBitTable[j].length; k++ ) {
									if( tmp == setBitTable[j][k] ) {
										setBit[i][0] = j;
										setBit[i][1] = k;
										break;
									}
								}
							}
						}
					} else if( cursor == 2 ) {
						// Save Config & Return Window
						int setCount = 0;
						// Two passes, one to count and one to fill, so the array is sized exactly.
						// Unbound slots are left out, and returning here ends the view.
						for( int i=0; i<setBit.length; i++ ) if( setBit[i][0] != 0 ) setCount++;
						JoyEntry entry[] = new JoyEntry[setCount];
						setCount = 0;
						for( int i=0; i<setBit.length; i++ ) if( setBit[i][0] != 0 ) {
							entry[setCount++] = new JoyEntry( playerIndex, 1<<i, setBitTable[setBit[i][0]][setBit[i][1]] );
						}
						if( playerIndex==0 ) {
							config.joyEntry[0] = entry;
						} else {
							config.joyEntry[1] = entry;
						}
						return;
					}
				}
			}

			systemSprite.setPaintObj(paintObj);

			// Draws only the leading run of negative-depth objects, so they sit beneath the menu
			// text. The loop stops at the first depth of 0 or more.
			for( PaintObj obj=paintObj.next; obj!=null && obj.depth<0; obj=obj.next ) {
				obj.draw(offSrn, offGraphics, 0);
				obj.clear();
			}

			// WIDTH (320) is the screen width used for centering throughout; HEIGHT (240) is the height.
			offGraphics[0].drawImage(titleString, (WIDTH-titleString.getWidth())/2, titleString.getHeight()/2, null);
			Graphics2D offGr;
			// n counts only bound buttons and lays them out in columns of 8, each 106 px wide,
			// starting on the third text line. For example, n=9 goes in column 1, line (9&7)+2 =
			// 3.
			for( int i=0, n=0; i<setBit.length; i++ ) {
				// The whole list is highlighted only when the list is selected and no pad button
				// is held.
				offGr = (cursor==0&&setCursor==-1) ? offGraphics[0] : offGraphics[1<<3];
				if( setBit[i][0] != 0 ) {
					offGr.drawImage(index[i],  16+106*(n>>3)                   +(maxIndexWidth-index[i].getWidth()),  index[i].getHeight()*((n&7)+2), null);
					offGr.drawImage(itemName[setBit[i][0]][setBit[i][1]]
							                                                   ,  16+106*(n>>3)+maxIndexWidth         ,  index[i].getHeight()*((n&7)+2), null);
					n++;
				}
			}

			offGr = (cursor==1) ? offGraphics[0] : offGraphics[1<<3];
			offGr.drawImage(defaultString,  16, index[0].getHeight()*11, null);

			offGr = (cursor==2) ? offGraphics[0] : offGraphics[1<<3];
			offGr.drawImage(saveString  ,  16, index[0].getHeight()*12, null);


			if( cursor==0&&setCursor==-1 ) {
				// A 128-frame cycle built from bits 5 and 6 of blink. Frames 0–31 fade through
				// layers 15 down to 0. Frames 32–95 hold on layer 0. Frames 96–127 step through
				// layers 0 to 15.
				if( ( (blink>>1)&(1<<5) ) != (blink&(1<<5)) ) {
					offGraphics[0].drawImage( setBtnKeyString, (WIDTH-setBtnKeyString.getWidth())/2, index[0].getHeight()*13+setBtnKeyString.getHeight()/2, null );
				} else if( ( blink&(1<<5) ) != 0 ) {
					offGraphics[(blink>>1) & 0xF].drawImage( setBtnKeyString, (WIDTH-setBtnKeyString.getWidth())/2, index[0].getHeight()*13+setBtnKeyString.getHeight()/2, null );
				} else {
					offGraphics[0xF-((blink>>1) & 0xF)].drawImage( setBtnKeyString, (WIDTH-setBtnKeyString.getWidth())/2, index[0].getHeight()*13+setBtnKeyString.getHeight()/2, null );
				}
			}

			// Blink Cursor
			blink++;

			// Draws the remaining objects over the text.
			for( PaintObj obj=paintObj.next; obj!=null; obj=obj.next ) {
				obj.draw(offSrn, offGraphics, 0);
				obj.clear();
			}
			if( 0<=setCursor && setCursor<setBit.length ) {
				// Gives the selected column's place in its row as a 16.16 fixed-point fraction,
				// (col+1)/(len+1). For example, row 1, column 0 gives 65536/5 = 13107.
				int setPixel = (setBit[setCursor][1]+1)*(1<<16)/(setBitTable[setBit[setCursor][0]].length+1);
				for( int i=0; i<setBitName.length; i++ ) {
					for( int j=0; j<setBitName[i].length; j++ ) {
						// Shifts each item so that the selected one lands near x = 160. Its offset
						// (col+1) - (len+1)*fraction is about zero. The other items are spaced by
						// half the widest large image.
						int xpos = 160+(maxImageWidth/2*((j+1)*(1<<16)-(setBitName[i].length+1)*setPixel)>>16);
						// Rows are stacked one large-text height apart relative to the selected
						// row, centred on y = 120.
						int ypos = HEIGHT/2+itemNameBig[0][0].getHeight()*(i-setBit[setCursor][0]);
						// A distance from the centre in which vertical offsets weigh four times as
						// much. It picks a fade layer: for example, dx = 80 and dy = 0 give
						// 80*16/1280 = 1, which is layer 9. Items at pos 0 are not drawn in this
						// loop, and neither are items too far away for the layer array.
						int pos = (Math.abs(xpos-WIDTH/2)+Math.abs(ypos-HEIGHT/2)*4)*16/1280;
						if( 0<pos && pos<offGraphics.length/2 ) offGraphics[(1<<3)+pos].drawImage( itemNameBig[i][j], xpos-itemNameBig[i][j].getWidth()/2, ypos-itemNameBig[i][j].getHeight()/2, null );
					}
				}
				// The selected binding is drawn on top, full strength and centred on the 320x240
				// screen.
				offGraphics[0].drawImage( itemNameBig[setBit[setCursor][0]][setBit[setCursor][1]], (WIDTH-itemNameBig[setBit[setCursor][0]][setBit[setCursor][1]].getWidth())/2, (HEIGHT-itemNameBig[setBit[setCursor][0]][setBit[setCursor][1]].getHeight())/2, null );
			}//? end highlight view

			sleep();
			drawScreen();
		}//? while
	}//? end joyConfigView

	private final void keyConfigView(PaintObj paintObj, int playerIndex) {
		// local inner class
		final int tmpCode[] = new int[1];
		// Cursor values are 0–10. blink starts at 4, so the hint's first frames are already
		// partway through the fade.
		int cursor = 0, blink = 4; // 10: Save & Return Config,  9: Set Default Key,  0~8: Game Input
		// Its index matches the first nine menuString entries. Saved entries are grouped only when
		// their inputCode equals one of these values exactly.
		int keyCodeTable[] = {
			// Up, Down, Left, Right, Attack, Attack Hard, Kick, Kick Hard, Start
			16448, 514, 4104, 2064, 4, 8, 1, 2, 16777216
		};
		StringBuffer keyNameBuffer[] = new StringBuffer[keyCodeTable.length];
		String menuString[] = {
			"UP", "Down", "Left", "Right", "Panch", "Hard Panch", "kick", "Hard Kick", "Start", "Set Default Key", "Save & Return Config",
		};

		BufferedImage titleString = null;
		BufferedImage itemString[] = new BufferedImage[menuString.length];
		BufferedImage keyNameString[] = new BufferedImage[keyCodeTable.length];
		BufferedImage hintString;

		// keyBuffer[i] holds the entries currently bound to input i. Saving flattens these arrays,
		// so this structure, not keyEntry, is what gets written back.
		KeyEntry keyBuffer[][] = null;
		KeyEntry keyEntry[] = null;
	
		final int fontSize = 16, hintFontSize = 16, keyNameFontSize = 14;

		// Only player indices 0 and 1 set keyEntry and keyBuffer.
		switch( playerIndex ) {
		case 0: // PLAYER 1
			titleString = createStringImage( "KEYBOARD 1", fontSize, null );
			keyEntry = config.keyEntry[0];
			keyBuffer = new KeyEntry[keyCodeTable.length][];
			break;
		case 1: // PLAYER 2
			titleString = createStringImage( "KEYBOARD 2", fontSize, null );
			keyEntry = config.keyEntry[1];
			keyBuffer = new KeyEntry[keyCodeTable.length][];
			break;
		default:
			break;
		}

		for( int i=0; i<itemString.length; i++ ) itemString[i] = createStringImage( menuString[i], fontSize, null );

		hintString = createStringImage( "Push Button & \"End\" Key", hintFontSize, null );
		
		// For each input, builds the "[key][key]" label from KeyEvent.getKeyText and copies the
		// matching entries, counting first and then filling. Entries whose inputCode is not in
		// keyCodeTable are never copied, so saving drops them.
		for( int i=0; i<keyCodeTable.length; i++ ) {
			int keyEntryLength = 0;
			keyNameBuffer[i] = new StringBuffer();
			for( int j=0; j<keyEntry.length; j++ ) {
				if( keyCodeTable[i] == keyEntry[j].inputCode ) {
					keyNameBuffer[i].append("[");
					keyNameBuffer[i].append( KeyEvent.getKeyText( keyEntry[j].keyCode ));
					keyNameBuffer[i].append("]");
					keyEntryLength++;
				}
			}
			keyBuffer[i] = new KeyEntry[keyEntryLength];
			for( int j=0, k=0; j<keyEntry.length; j++ ) {
				if( keyCodeTable[i] == keyEntry[j].inputCode ) {
					keyBuffer[i][k++] = keyEntry[j];
				}
			}
		}
		for( int i=0; i<keyNameString.length; i++ ) {
			if( keyNameBuffer[i] != null ) {
				keyNameString[i] = createStringImage( keyNameBuffer[i].toString(), keyNameFontSize, null );
			} else {
				keyNameString[i] = createStringImage( "", keyNameFontSize, null );
			}
		}

		// The listener writes into the one-element array because an anonymous class can only
		// capture final locals. The main loop reads the value and resets it each frame.
		KeyAdapter keyListener = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				tmpCode[0] = e.getKeyCode();
			}
		};
		addKeyListener( keyListener );
		// Registered on both the frame and the canvas. Both exits (save, and after the loop) must
		// remove it from both.
		canvas.addKeyListener( keyListener );

		// Key Wait State Flag (0: OK(Not Wait), 1: Not Yet Inputed)
		int keyWait = 0;

		updateInput();
		while( gameState==CONFIG || gameState==TITLE ) {

			updateInput();

			if( keyWait==0 ) { 
				if( ( ( input[0].getKeyflag() & 0xe0e0 ) != 0 )
				|| ( ( input[1].getKeyflag() & 0xe0e0 ) != 0 ) ) {
					// Wraps over all 11 items. Adding the length first keeps the result
					// non-negative.
					cursor = (cursor+itemString.length-1) % itemString.length;
				}
				if( ( ( input[0].getKeyflag() & 0x707 ) != 0 )
				|| ( ( input[1].getKeyflag() & 0x707 ) != 0 ) )  {
					cursor = (cursor+1) % itemString.length;
				}
			}
			if( ( ( input[0].getButtonflag() != 0 )
			|| ( input[1].getButtonflag() != 0 ) ) && keyWait==0 ) {
				// Save: detaches the listener, then flattens keyBuffer in table order into the
				// config.
				if( cursor == 10 ) {

					removeKeyListener(keyListener);
					canvas.removeKeyListener(keyListener);
					tmpCode[0] = -1;
					if( keyEntry != null ) {
						int keyEntryGroupLength = 0;
						for( int i=0; i<keyBuffer.length; i++ ) keyEntryGroupLength += keyBuffer[i].length;
						KeyEntry keyEntryGroup[] = new KeyEntry[keyEntryGroupLength];

						for( int i=0, k=0; i<keyBuffer.length; i++ ) {
							for( int j=0; j<keyBuffer[i].length; j++ ) {
								keyEntryGroup[k++] = keyBuffer[i][j];
							}
						}
						if( playerIndex == 0 ) {
							config.keyEntry[0] = keyEntryGroup;
						} else {
							config.keyEntry[1] = keyEntryGroup;
						}
					}
					return;

				} else if( cursor == 9 ) {  

					// Reloads the defaults and rebuilds the labels and groups exactly as on entry.
					// delete empties each buffer in place so the array slots stay non-null.
					keyEntry = KeyEntry.getDefaultKeyEntry(playerIndex==0 ? 0 : 1);
					keyBuffer = new KeyEntry[keyCodeTable.length][];
					for( int i=0; i<keyCodeTable.length; i++ ) {
						int keyEntryLength = 0;
						keyNameBuffer[i] = keyNameBuffer[i].delete(0, keyNameBuffer[i].length());
						for( int j=0; j<keyEntry.length; j++ ) {
							if( keyCodeTable[i] == keyEntry[j].inputCode ) {
								keyNameBuffer[i].append("[");
								keyNameBuffer[i].append( KeyEvent.getKeyText(keyEntry[j].keyCode) );
								keyNameBuffer[i].append("]");
								keyEntryLength++;
							}
						}
						keyBuffer[i] = new KeyEntry[keyEntryLength];
						for( int j=0, k=0; j<keyEntry.length; j++ ) {
							if( keyCodeTable[i] == keyEntry[j].inputCode ) {
								keyBuffer[i][k++] = keyEntry[j];
							}
						}
					}
					for( int i=0; i<keyNameString.length; i++ ) {
						if( keyNameBuffer[i] != null ) {
							keyNameString[i] = createStringImage( keyNameBuffer[i].toString(), keyNameFontSize, null );
						} else {
							keyNameString[i] = createStringImage( "", keyNameFontSize, null );
						}
					}
				} else {
					// set the input keyCode
					keyBuffer[cursor] = new KeyEntry[0];
					keyWait = 1;
					for( int i=0; i<20; i++ ) sleep();
					blink = 4;
					tmpCode[0] = 0;
				}
			}

			// gameState 0: leave the view, or finish the key capture
			if( gameState == TITLE ) {
				gameState = CONFIG;
				if( keyWait == 0 ) {
					break;
				} else {
					keyNameBuffer[cursor].delete(0, keyNameBuffer[cursor].length());
					for( int i=0; i<keyBuffer[cursor].length; i++ ) {
						keyNameBuffer[cursor].append("[");
						keyNameBuffer[cursor].append( KeyEvent.getKeyText(keyBuffer[cursor][i].keyCode) );
						keyNameBuffer[cursor].append("]");
					}
					keyNameString[cursor] = createStringImage( keyNameBuffer[cursor].toString(), keyNameFontSize, null );
					keyWait = 0;
				}
			}

			// Read and then cleared, so each frame handles at most one key code.
			int keyCode = tmpCode[0];
			tmpCode[0] = 0;
			if( keyCode != 0 && keyWait != 0 ) {
				{
					int i;
					// Linear search for a duplicate. A key already bound to this input is not
					// added again, so pressing it twice still yields one entry.
					for( i=0; i<keyBuffer[cursor].length && keyCode!=keyBuffer[cursor][i].keyCode; i++ );
					if( i==keyBuffer[cursor].length ) {
						KeyEntry keyTmp[] = keyBuffer[cursor];
						keyBuffer[cursor] = new KeyEntry[keyTmp.length+1];
						System.arraycopy(keyTmp, 0, keyBuffer[cursor], 0, keyTmp.length);
						// Grows the row by one. The third argument is true only for the first four
						// rows, which are Up, Down, Left and Right.
						keyBuffer[cursor][keyTmp.length] = new KeyEntry( keyCode, keyCodeTable[cursor], cursor<4 );
					}
				}
			}

			systemSprite.setPaintObj(paintObj);

			for( PaintObj obj=paintObj.next; obj!=null && obj.depth<0; obj=obj.next ) {
				obj.draw(offSrn, offGraphics, 0);
				obj.clear();
			}

			// Menu Strings Draw
			offGraphics[0].drawImage(titleString, (WIDTH-titleString.getWidth())/2, titleString.getHeight()/2, null);

			// The selected row is drawn on layer 0 unless a capture is running. Key labels exist
			// only for rows 0–8; they start at x = 160 and their bottom edge is aligned with the
			// bottom of their row.
			for( int i=0; i<itemString.length; i++ ) {
				if( i==cursor && keyWait==0 ) {
					offGraphics[0].drawImage(itemString[i], 16, itemString[i].getHeight()*(i+2), null);
					{
						if( i < 9 )
							offGraphics[0].drawImage(
								keyNameString[i],   160, itemString[i].getHeight()*(i+3)-keyNameString[i].getHeight(), null);
					}
				} else {
					offGraphics[1<<3].drawImage(itemString[i], 16, itemString[i].getHeight()*(i+2), null);
					{
						if( i < 9 ) 
							offGraphics[1<<3].drawImage(
								keyNameString[i],   160, itemString[i].getHeight()*(i+3)-keyNameString[i].getHeight(), null);
					}
				}
			}
			// The hint uses the same 128-frame blink cycle as the joypad view, and it advances
			// only during a capture.
			if( keyWait!=0 ) {
				// Blinking Effect(Cursor)
				if( ( (blink >> 1) & (1<<5) )
						!= (blink & (1<<5)) ) {
					offGraphics[0].drawImage( hintString,
							(WIDTH-hintString.getWidth())/2, hintString.getHeight()*0x0B/2, null );
				} else if( (blink & (1<<5)) != 0 ) {
					offGraphics[(blink >> 1) & 0xF].drawImage( hintString,
							(WIDTH-hintString.getWidth())/2, hintString.getHeight()*0x0B/2, null );
				} else {
					offGraphics[0xF-((blink >> 1) & 0xF)].drawImage( hintString, 
							(WIDTH-hintString.getWidth())/2, hintString.getHeight()*0x0B/2, null );
				}
				// Tic
				blink++;
			}

			for( PaintObj obj=paintObj.next; obj!=null; obj=obj.next ) {
				obj.draw( offSrn, offGraphics, 0 );
				obj.clear();
			}

			sleep();
			drawScreen();
		}
		// Reached only when gameState leaves 0 and 1, or through the break. No config is written
		// on these paths.
		removeKeyListener(keyListener);
		canvas.removeKeyListener(keyListener);
	}//? end keyConfigView

	/*
	 * Runs the two-sided character select screen. charaSelectView builds scaled icon panels from
	 * FaceData pages, then loops once per frame: it reads Input, moves cursors, confirms picks into
	 * charaFile and colorNum, and paints through SystemSprite's PaintObj chain onto offSrn. Picking
	 * happens only while gameState is 2. It sets 3 once both sides hold a CharaFile, 5 on an
	 * enemy-mode button press, and 0 when the list is empty. config.selectNo keeps each cursor's
	 * absolute list index across pages. The loop returns only after the closing sprites have arrived,
	 * nulling all four tmpThreadArray slots on the way out.
	 */
	/*
	 * Frame holding the match state that the select screen reads and writes; in every per-side array,
	 * index 0 and index 1 are the two sides.
	 */
   
   /**
    * Shows the select screen until both sides have a character and the closing sprites have
    * arrived, drawing every frame into offGraphics and ending each one with sleep and drawScreen.
    */
   private final void charaSelectView(){
      
      int blinkTime = 0;	// 新キャラアイコンの点滅用カウンタ
      // [i][0] ページ送り量, [i][1] 選択中のアイコン番号
      int[][] iconNo = new int[2][2];
      BufferedImage[] smallCels = new BufferedImage[2];
      FaceData[][][] faceDatas = new FaceData [2][3][];
      Graphics2D[] faceG = new Graphics2D[2];
      // Shared by both sides: an 8 by 4 grid of 32-pixel icons, later scaled to 192 by 96 so each
      // icon takes 24 pixels.
      BufferedImage ctmp32x32 = new BufferedImage(256, 128, BufferedImage.TYPE_INT_ARGB);	// アイコンを描く
      Graphics2D ctmp32x32G = (Graphics2D)ctmp32x32.getGraphics();
      Graphics2D ctmp32x32GZ = (Graphics2D)ctmp32x32G.create();		// 消去用
      ctmp32x32GZ.setComposite(AlphaComposite.Clear);
      
      // With nothing to choose from, the screen is skipped before any BGM or sprite starts.
      if(config.charaFileList == null || config.charaFileList.length == 0){
         gameState = TITLE;
         return;
      }
      
      bgmPlayer.loop(CharaFile.getSkinBGMFiles(2), true);
      
      BufferedImage sprtImg;
      Graphics2D sprtImgG;
      int[] sprtImgW;
      
      // A single 24 by 24 cell for the blinking new-comer overlay; its int pixel array is filled
      // directly each frame.
      sprtImg = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
      
      sprtImgW = ((DataBufferInt) sprtImg
            .getRaster().getDataBuffer()).getData();
      sprtImgG = sprtImg.createGraphics();
      // DstIn keeps the destination colour and multiplies its alpha by the drawn image's alpha, so
      // the fill ends up in the icon's shape.
      sprtImgG.setComposite(AlphaComposite.DstIn);
      
      // Offline with both sides unpicked, both face pages load in one call; otherwise each side
      // loads its own below.
      if(netSyncronizer == null && charaFile[0] == null && (!isEnemy[0] || enemycount < 0)
            && charaFile[1] == null && (!isEnemy[1] || enemycount < 0)){
         loadFaceData(faceDatas[0], faceDatas[1]);
      }
      
      // A page holds 32 icons, so this is the index within the page; e.g. selectNo 37 gives icon
      // 5, column 5 of row 0.
      iconNo[0][1] = config.selectNo[0] % 32;
      iconNo[1][1] = config.selectNo[1] % 32;
      
      for (int i = 0; i < 2; i++) {
         
         // Only sides needing a manual pick get an icon panel; under a NetSyncronizer that is just
         // the local side.
         if(charaFile[i] == null && (!isEnemy[i] || enemycount < 0)
               && (netSyncronizer == null || netSyncronizer.isServerHost() == (i == 0))){
            
            if(faceDatas[i][1] == null){
               loadFaceData(faceDatas[i], i, 0);
            }
            
            smallCels[i] = new BufferedImage(192, 96, BufferedImage.TYPE_INT_ARGB);
            faceG[i] = smallCels[i].createGraphics();
            if(config.useAlpha){
               faceG[i].setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.75f));
            }
            faceG[i].setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            
            // The Clear composite wipes the whole shared sheet, since the rectangle covers all 256
            // by 128, so the other side's icons do not remain.
            ctmp32x32GZ.fillRect(0, 0, 320, 240);
            
            for (int j = 0; j < faceDatas[i][1].length; j++) {
               
               if(faceDatas[i][1][j] == null){
                  continue;
               }
               
               final int d = 32;
               
               final int x = d * (j % 8);
               final int y = d * (j / 8);
               
               ctmp32x32G.drawImage(faceDatas[i][1][j].getIcon(), x, y, null);
            }
            
            // Scales the sheet from 256 by 128 to 192 by 96; with useAlpha, the SRC composite at
            // 0.75 stores the icons partly transparent.
            faceG[i].drawImage(ctmp32x32, 0, 0, 192, 96,
                  0, 0, 256, 128, null);
            systemSprite.setFaceData(faceDatas[i][1][iconNo[i][1]], i);
            commandY[i] = -24;
         }
         
         // An unset enemy slot gets a random character at once.
         if(isEnemy[i] && 0 <= enemycount && enemyHistory[enemycount] == null){
            setRandomCharaFile(i);
         }
      }
      
      
      systemSprite.setAlive(true, 130);
      PaintObj myObj = new PaintObj();
      PaintObj pot = myObj;
      // Links getMaxPaintObj() extra nodes behind the head, and the chain is handed to setPaintObj
      // every frame.
      for (int i = systemSprite.getMaxPaintObj(); 0 < i; i--) {
         pot.next = new PaintObj();
         pot = pot.next;
      }
      
      int[] faceX = new int[2];
      int[] faceY = new int[2];
      for(int i = 0 ; i < 2 ; i++){
         if(faceDatas[i][1] == null){
            continue;
         }
         
         systemSprite.setFaceData(faceDatas[i][1][iconNo[i][1]], i);
         // Read as (i == 0) == (other side has a panel). With both panels, side 0 sits at x 8 and
         // side 1 at x 120. A lone panel sits at 120 for side 0 but at 8 for side 1.
         if(i == 0 == (faceDatas[i == 0 ? 1 : 0][1] != null)){
            faceX[i] = 8;
         }else{
            faceX[i] = 120;
         }
         // Side 0's panel is the lower one (y 136); side 1's is the upper one (y 8).
         faceY[i] = i == 0 ? 136 : 8;
         
         systemSprite.setAlive(true,     // アイコンカーソル
               faceX[i] + 12 + iconNo[i][1] % 8 * 24,
               faceY[i] + 12 + (iconNo[i][1] / 8 & 3) * 24,
               i == 0,
               101 + i);
         
         systemSprite.setAlive(true,
               faceX[i] + 96,
               faceY[i] + 96,
               i == 0,
               120 + i);
         
         systemSprite.setAlive(true, 110 + i);
         systemSprite.skip(101 + i);
         systemSprite.skip(120 + i);
         systemSprite.skip(110 + i);
      }
      
      if(iconimg != null && enemycount < 0){
         setIconImage(iconimg);
      }
      
      updateInput();
      while (true) {
         
         updateInput();
         
         // Picking runs only after sprite 130 has arrived; until then, the branch below checks for
         // the exit instead.
         if(gameState == CHARA_SELECT && systemSprite.isArrived(130)){
            // A side counts as done if it has a CharaFile, or, under a NetSyncronizer, if it is
            // the remote side.
            if((charaFile[0] != null || netSyncronizer != null && !netSyncronizer.isServerHost()) &&
                  (charaFile[1] != null || netSyncronizer != null && netSyncronizer.isServerHost())){
               gameState = CHARA_LOAD;
               continue;
            }
            // Visits each side once, starting at side 0 if it is an enemy slot, else at side 1;
            // e.g. isEnemy[0] false gives the order 1, then 0.
            for (int i = isEnemy[0] ? 0 : 1, k = 0; k < 2; i = i == 0 ? 1 : 0, k++) {
               
               // In enemy mode, any button on an enemy slot's own pad switches to state 5 and ends
               // this frame's picking.
               if(isEnemy[i] && enemycount >= 0 && input[i].getButtonflag() != 0){
                  gameState = CHALLENGER;
                  break;
               }
               
               if(charaFile[i] != null || faceDatas[i][1] == null){
                  continue;
               }
               // Pad that steers side i. Once the other side has picked and i is an enemy slot,
               // the other side's pad chooses the enemy; e.g. side 0 chosen and side 1 an enemy
               // gives j = 0.
               final int j = charaFile[i == 0 ? 1 : 0] != null && isEnemy[i] ? i == 0 ? 1 : 0 : i;
               
               // Saved so a cursor move can be spotted after all keys are applied; iconNo[i][0]
               // collects this frame's page step.
               int l = iconNo[i][1];
               iconNo[i][0] = 0;
               
               // Up on the top row wraps to the bottom row of the previous page (+24, page step
               // -1). selectNo moves in step, so it stays the absolute list index.
               if((input[j].getKeyflag() & 0xe0e0) != 0){
                  if(iconNo[i][1] < 8){	// 上段
                     iconNo[i][0]--;
                     config.selectNo[i] += 24;
                     iconNo[i][1] += 24;
                  }else{
                     config.selectNo[i] -= 8;
                     iconNo[i][1] -= 8;
                  }
               }
               
               // Down on the bottom row wraps to the top row of the next page (-24, page step +1).
               if((input[j].getKeyflag() & 0x707) != 0){
                  if(24 <= iconNo[i][1]){	// 下段
                     iconNo[i][0]++;
                     config.selectNo[i] -= 24;
                     iconNo[i][1] -= 24;
                  }else{
                     config.selectNo[i] += 8;
                     iconNo[i][1] += 8;
                  }
               }
               
               // Left and right wrap within the row: column 0 plus 7 is column 7, and column 7
               // minus 7 is column 0.
               if((input[j].getKeyflag() & 0x9429) != 0){
                  if(iconNo[i][1] % 8 == 0){	// 左端
                     config.selectNo[i] += 7;
                     iconNo[i][1] += 7;
                  }else{
                     config.selectNo[i]--;
                     iconNo[i][1]--;
                  }
               }
               
               if((input[j].getKeyflag() & 0x2994) != 0){
                  if(iconNo[i][1] % 8 == 7){	// 右端
                     config.selectNo[i] -= 7;
                     iconNo[i][1] -= 7;
                  }else{
                     config.selectNo[i]++;
                     iconNo[i][1]++;
                  }
               }
               
               if(input[j].getButtonflag() != 0){
                  // Pressing the first two buttons together picks at random and sets the cursor to
                  // -1, which hides it and skips the cursor sprites below.
                  if((((input[j].getButtonflag2() & 0x300) == 0x300) || (((input[j].getButtonflag() & 3) == 3)))){
                     setRandomCharaFile(i);
                     iconNo[i][1] = -1;
                  }else if(config.selectNo[i] < config.charaFileList.length) {
                     charaFile[i] = config.charaFileList[config.selectNo[i]];
                     
                     // Button bits map to palettes: 4 gives 0, 8 gives 1, 1 gives 2, 2 gives 3,
                     // anything else gives 4.
                     if((input[j].getButtonflag() & 4) != 0){
                        colorNum[i] = 0;
                     }else if((input[j].getButtonflag() & 8) != 0){
                        colorNum[i] = 1;
                     }else if((input[j].getButtonflag() & 1) != 0){
                        colorNum[i] = 2;
                     }else if((input[j].getButtonflag() & 2) != 0){
                        colorNum[i] = 3;
                     }else{
                        colorNum[i] = 4;
                     }
                     
                     // In a mirror match with equal palettes, this side shifts by two: 0 becomes
                     // 2, 3 becomes 1, and 4 becomes 2.
                     if(charaFile[i] == charaFile[i == 0 ? 1 : 0] && colorNum[i] == colorNum[i == 0 ? 1 : 0]){
                        colorNum[i] = (colorNum[i] + 2) % 4;
                     }
                     
                     selectClip[i] = charaFile[i].getSelectClip(colorNum[i]);
                     systemSprite.setFaceData(charaFile[i].getFaceData(colorNum[i]), i);
                     if(selectClip[i] != null){
                        selectClip[i].play();
                     }
                  }
               }
               
               if(charaFile[i] != null){	// キャラ確定状態
                  input[j].reset();
                  // If the other side is an enemy slot still unset for this enemycount, it is
                  // filled at random now.
                  if(isEnemy[i == 0 ? 1 : 0] && 0 <= enemycount && enemyHistory[enemycount] == null){
                     setRandomCharaFile(i == 0 ? 1 : 0);
                  }
                  
                  systemSprite.setAlive(false, 101 + i);
                  systemSprite.setAlive(false, 110 + i);
                  
                  if(iconNo[i][1] != -1){// != auto rand.
                     systemSprite.setAlive(true,	// カーソル止まる
                           faceX[i] + 12 + iconNo[i][1] % 8 * 24,
                           faceY[i] + 12 + (iconNo[i][1] / 8 & 3) * 24,
                           i == 0,
                           103 + i);
                     
                     systemSprite.setAlive(true,
                           112 + i);
                  }
                  
                  // Once both sides have picked, offSrn becomes SystemSprite's back screen and
                  // closing sprite 131 starts.
                  if(charaFile[i == 0 ? 1 : 0] != null){
                     systemSprite.setBackScreen(offSrn);
                     systemSprite.setAlive(true, 131);
                  }
                  
                  // Counted only for non-enemy sides when enemycount is not negative. Math.max
                  // keeps data[0] at least 1, so a result of 0 or below, including a wrap past
                  // Integer.MAX_VALUE, becomes 1.
                  if(!isEnemy[i] && 0 <= enemycount){
                     config.playCount++;
                     charaFile[i].data[0] = Math.max(1, charaFile[i].data[0] + 1);
                  }
               }
               
               // A page step reloads that side's FaceData page and rebuilds its panel: smallCels
               // is zeroed pixel by pixel, then the shared sheet is cleared, refilled and scaled
               // again.
               if(iconNo[i][0] != 0){	// ページ切り替え
                  loadFaceData(faceDatas[i], i, iconNo[i][0]);
                  for (int y = 0; y < 96; y++) {
                     for (int x = 0; x < 192; x++) {
                        smallCels[i].setRGB(x, y, 0);
                     }
                  }
                  
                  ctmp32x32GZ.fillRect(0, 0, 320, 240);
                  
                  for (int m = 0; m < faceDatas[i][1].length; m++) {
                     
                     if(faceDatas[i][1][m] == null){
                        continue;
                     }
                     
                     final int x = 32 * (m % 8);
                     final int y = 32 * (m / 8);
                     
                     ctmp32x32G.drawImage(faceDatas[i][1][m].getIcon(), x, y, null);
                  }
                  
                  faceG[i].drawImage(ctmp32x32, 0, 0, 192, 96,
                        0, 0, 256, 128, null);
               }
               
               // After a move, the side's preview face follows the cursor, or is cleared for a
               // random pick (-1).
               if(l != iconNo[i][1]){	// アイコンカーソルを移動
                  if(0 <= iconNo[i][1]){
                     systemSprite.setFaceData(faceDatas[i][1][iconNo[i][1]], i);
                  }else{
                     systemSprite.setFaceData(null, i);
                  }
                  
                  if(charaFile[i] == null){
                     systemSprite.setAlive(false, 101 + i);
                     systemSprite.setAlive(false, 110 + i);
                     
                     if(iconNo[i][1] != -1){// != auto rand.
                        systemSprite.setAlive(true,
                              faceX[i] +  12 + iconNo[i][1] % 8 * 24,
                              faceY[i] + (12 + (iconNo[i][1] / 8 & 3) * 24),
                              i == 0,	// 左
                              101 + i);
                        systemSprite.setAlive(true, 110 + i);
                     }
                  }
               }
            }
         }else if(systemSprite.isArrived(130) &&
               systemSprite.isArrived(131) &&
               systemSprite.isArrived(103) &&
               systemSprite.isArrived(104) &&
               systemSprite.isArrived(112) &&
               systemSprite.isArrived(113)){
            tmpThreadArray[0][1] = tmpThreadArray[0][0] = tmpThreadArray[1][1] = tmpThreadArray[1][0] = null;
            return;
         }
         
         // Paints in three layers: first PaintObj entries with negative depth, stopping at the
         // first non-negative one; then the icon panels and new-comer overlays; then a full walk
         // of the chain.
         systemSprite.setPaintObj(myObj);
         for (PaintObj q = myObj.next;q != null; q = q.next) {
            if(q.depth < 0){
               q.draw(offSrn, offGraphics, 0);
               q.clear();
            }else{
               break;
            }
         }
         
         if(faceDatas[0][1] != null){
            offGraphics[0].drawImage(smallCels[0], faceX[0], faceY[0], null);
         }
         
         if(faceDatas[1][1] != null){
            offGraphics[0].drawImage(
                  smallCels[1],
                  faceX[1],
                  faceY[1],
                  null);
         }
         
         for(int i = 0 ; i < 2; i++){
            // White, with alpha rising and falling as a triangle: blinkTime 100 gives 100, 400
            // gives 111, and the peak is 255 at blinkTime 255 or 256.
            final int a = Math.min(blinkTime, 511 - blinkTime) << 24 | 0x00ffffff;
            if(charaFile[i] == null && faceDatas[i][1] != null){
               // Start of the cursor's page in the list; e.g. selectNo 37 gives 32, so entries 32
               // to 63 are checked, stopping at the list's end.
               int j = config.selectNo[i] / 32 * 32;
               for(int k = 0;
                     k < 32 && j < config.charaFileList.length;
                     k++, j++){
                  // Each new-comer other than the one under the cursor gets an icon-shaped white
                  // overlay: the cell is filled with the blink colour, and the panel is drawn
                  // offset so cell k lands at 0,0 and DstIn cuts it to shape.
                  if(j != config.selectNo[i] && config.charaFileList[j].isNewComer){
                     Arrays.fill(sprtImgW, a);
                     sprtImgG.drawImage(smallCels[i], -24 * (k % 8), -24 * (k / 8), null);
                     
                     offGraphics[0].drawImage(
                           sprtImg,
                           faceX[i] + 24 * (k % 8),
                           faceY[i] + 24 * (k / 8),
                           null);
                  }
               }
            }
         }
         // Steps by 4 per frame and wraps at 512, so one blink cycle lasts 128 frames.
         blinkTime = blinkTime + 4 & 511;
         
         for (PaintObj q = myObj.next; q != null; q = q.next) {
            q.draw(offSrn, offGraphics, 0);
            q.clear();
         }
         
         sleep();
         drawScreen();
      }
   }


    private final void charaLoad(){

        if(chara[0]!=null && chara[1]!=null){
            disposeChara(0);
            disposeChara(1);
        }

        /* ネットワーク対戦時の自分の番号 スタンドアロンでは-1 */
        final NetSyncronizer syncronizer = netSyncronizer;
        int comClnNo = syncronizer==null?-1:syncronizer.isServerHost()?0:1;
        FaceData[] faceData = new FaceData[2];

        if(comClnNo==-1){
            /* スタンドアロン */
            commandStr[0] = isEnemy[0]?null:charaFile[0].getCommandStr(colorNum[0]);
            commandStr[1] = isEnemy[1]?null:charaFile[1].getCommandStr(colorNum[1]);
            faceData[0] = charaFile[0].getFaceData(colorNum[0]);
            faceData[1] = charaFile[1].getFaceData(colorNum[1]);

        }else{
            /* ネットワーク対戦 */
            /*自分の情報を送信*/
            commandStr[comClnNo] = charaFile[comClnNo].getCommandStr(colorNum[comClnNo]);
            faceData[comClnNo] = charaFile[comClnNo].getFaceData(colorNum[comClnNo]);
            syncronizer.pushObj(commandStr[comClnNo]);
            syncronizer.pushObj(faceData[comClnNo]);
            syncronizer.startSync();
            int frameCount = 0;
            /*相手の情報を受信*/
            Font font = new Font("monospace",Font.PLAIN,9);
            BufferedImage waitLogo[] = new BufferedImage[4];
            waitLogo[0] = createStringImage("Waiting .",12,font);
            waitLogo[1] = createStringImage("Waiting . .",12,font);
            waitLogo[2] = createStringImage("Waiting . . .",12,font);
            waitLogo[3] = createStringImage("Waiting . . . .",12,font);
            final int posx = WIDTH-waitLogo[3].getWidth() - waitLogo[3].getHeight();
            final int posy = HEIGHT-waitLogo[3].getHeight()*3/2;

            offGraphics[0].setColor(Color.black);
            while(gameState==CHARA_LOAD&&!syncronizer.checkSync(false)){
                offGraphics[0].fillRect(0,0,WIDTH,HEIGHT);
                offGraphics[0].drawImage(waitLogo[++frameCount/15&3], posx, posy, null);
                sleep(); drawScreen();
            }
            if(syncronizer.checkError()){
                gameState = CHARA_SELECT;
                return;
            }
            faceData[1-comClnNo] = (FaceData)syncronizer.popObj();
            commandStr[1-comClnNo] = (String[])syncronizer.popObj();
        }

        systemSprite.setAlive(true, 180);
        if(0<=enemycount && isEnemy[0]!=isEnemy[1] ){
            SystemObj.battleNum = enemycount + 1;
            systemSprite.setAlive(true, 151);
        }else{
            SystemObj.battleNum = -1;
        }

                                        /*画面要素を追加*/
        PaintObj tmp = new PaintObj();
        PaintObj paintObj = tmp;
        int maxPaintObj = systemSprite.getMaxPaintObj();
        while(0<maxPaintObj--){
            paintObj.next = new PaintObj();
            paintObj = paintObj.next;
        }




        systemSprite.setFaceData(faceData[0], 0);
        systemSprite.setFaceData(faceData[1], 1);
        if(0<=enemycount && isEnemy[0] && !isEnemy[1]){
            systemSprite.setEnemyFaceData(
                charaFile[0].getFaceData(colorNumHistory[enemycount]), enemycount);
            systemSprite.setAlive(true, 160);
        }else{
            systemSprite.setAlive(true, 170);
        }
        if(0<=enemycount && isEnemy[1] && !isEnemy[0]){
            systemSprite.setEnemyFaceData(
                charaFile[1].getFaceData(colorNumHistory[enemycount]), enemycount);
            systemSprite.setAlive(true, 161);
        }else{
            systemSprite.setAlive(true, 171);
        }

        if(isEnemy[0]==isEnemy[1]){
            setIconImage(SystemSprite.faceicon[0]);
        }else if(!isEnemy[0]){
            setIconImage(SystemSprite.faceicon[0]);
        }else if(!isEnemy[1]){
            setIconImage(SystemSprite.faceicon[1]);
        }

        if(tmpThreadArray[0][0]!=null){
            Thread thread = tmpThreadArray[0][0];
            tmpThreadArray[0][0]=null;
            try{
                thread.join();
            }catch(InterruptedException e){}
        }

        if(tmpThreadArray[0][1]!=null){
            Thread thread = tmpThreadArray[0][1];
            tmpThreadArray[0][1]=null;
            try{
                thread.join();
            }catch(InterruptedException e){}
        }


        if(tmpThreadArray[1][0]!=null){
            Thread thread = tmpThreadArray[1][0];
            tmpThreadArray[1][0]=null;
            try{
                thread.join();
            }catch(InterruptedException e){}
        }

        if(tmpThreadArray[1][1]!=null){
            Thread thread = tmpThreadArray[1][1];
            tmpThreadArray[1][1]=null;
            try{
                thread.join();
            }catch(InterruptedException e){}
        }

        if(tmpThread!=null){
            Thread thread = tmpThread;
            tmpThread=null;
            try{
                thread.join();
            }catch(InterruptedException e){}
        }




        (tmpThread = new Thread(){
            public void run(){
                Thread thread = Thread.currentThread();
                if(comClnNo!=-1){
                    stageData = comClnNo==0?null:
                        charaFile[comClnNo].getStage();
                    chara[comClnNo] = charaFile[comClnNo].getChara(
                                                comClnNo, colorNum[comClnNo]);
                    syncronizer.pushObj(stageData);
                    syncronizer.pushObj(chara[comClnNo]);
                    try{
                        syncronizer.startSync();
                        syncronizer.checkSync(true);
                        chara[1-comClnNo] = (Chara)syncronizer.popObj();
                        if(comClnNo==0){
                            stageData = (StageData)syncronizer.popObj();
                            if(stageData!=null)
                                stageData.init();
                        }
                    }catch(Exception e){
                        System.err.println(e.getMessage());
                        e.printStackTrace();
                        stageData = null;
                    }
                    if(tmpThread!=thread){
                        return;
                    }
                    if(syncronizer.checkError() || stageData==null ||
                                            chara[0]==null || chara[1] == null ){
                        charaFile[1] = charaFile[0] = null;
                        chara[1] = chara[0] = null;
                        gameState = CHARA_SELECT;

                        return;
                    }
                }else{
                    for(int i=0;i<2;++i)
                    while(tmpThread==thread && chara[i]==null) {
                        Chara tmpChara = charaFile[i].getChara(i, colorNum[i]);
                        if(tmpChara==null){
                            if(tmpThread!=thread){
                                return;
                            }else if(isEnemy[i]&& enemycount!=-1){
                                /* 読み込めなかった敵キャラは別のキャラに差し替える */
                                setRandomCharaFile(i);
                                systemSprite.setFaceData(
                                    charaFile[i].getFaceData(colorNum[i]), i);
                                systemSprite.setEnemyFaceData(
                                    charaFile[i].getFaceData(colorNumHistory[enemycount]), enemycount);
                            }else{
                                chara[i]= null;
                                charaFile[i] =null;
                                gameState = enemycount<-2?TITLE:CHARA_SELECT;

                                return;
                            }
                        }else if(tmpThread==thread){
                            chara[i] = tmpChara;
                        }
                    }


                }
            }
        }).start();

        ClipPlayer[] selectVoice = new ClipPlayer[2];
        bgmPlayer.stop();
        if(enemycount!=DEMO_PLAYING){
            bgmPlayer.play(CharaFile.getSkinBGMFiles(3),true);
        }



        if(0<=enemycount && isEnemy[0]!=isEnemy[1]){
            if(isEnemy[0]){
                        /*キャラクタの選択ボイス設定*/
                if(selectClip[0]==null){
                    selectClip[0] = charaFile[0].getSelectClip(colorNum[0]);
                }
                if(selectClip[0]!=null)
                    selectVoice[0] = selectClip[0].play();
            }else{
                if(selectClip[1]==null){
                    selectClip[1] = charaFile[1].getSelectClip(colorNum[1]);
                }
                if(selectClip[1]!=null)
                    selectVoice[1] = selectClip[1].play();
            }
        }

        /*イベントループ*/
        boolean keyflag = false;
        while(true){
            /*キーチェック*/
            if(gameState==CHARA_LOAD &&  systemSprite.isArrived(180)){
                updateInput();
                for(int i=0;i<2;++i)
                    if( isEnemy[i] && 0 <= enemycount ){
                        if(input[i].getButtonflag()!=0){
                            gameState=CHALLENGER;
                            break;
                        }
                    }else{
                        if(!keyflag && input[i].getButtonflag()!=0){
                            keyflag=true;
                        }
                    }
            }
            if(gameState==CHARA_LOAD &&chara[0]!=null && chara[1]!=null && (keyflag ||
                (!bgmPlayer.isPlaying() &&
                 ((selectVoice[0]==null || !selectVoice[0].isPlaying()) &&
                  (selectVoice[1]==null || !selectVoice[1].isPlaying())) &&

                (systemSprite.isArrived(180)) &&
                (systemSprite.isArrived(150)) &&
                (systemSprite.isArrived(160)) &&
                (systemSprite.isArrived(161)) &&
                (systemSprite.isArrived(170)) &&
                (systemSprite.isArrived(171)) )
            )){

                gameState = BATTLE;
                /*画面要素の初期化*/
                systemSprite.setBackScreen(offSrn);
                systemSprite.setAlive(true, 181);
            }

            /*画面要素の描画*/
            systemSprite.setPaintObj(tmp);
            PaintObj paintObj2 = tmp.next;
            while(paintObj2!=null){
                /* 一つずつ描画してクリアする */
                paintObj2.draw(offSrn, offGraphics,0);
                paintObj2.clear();
                paintObj2 = paintObj2.next ;

            }
            sleep();drawScreen();
            if(gameState==CHARA_LOAD ||  !systemSprite.isArrived(181)){
                continue;
            }

            break;
        }
        tmpThread = null;
        if(selectClip[0]!=null){
            selectClip[0].stop();
            selectClip[0]=null;
        }
        if(selectClip[1]!=null){
            selectClip[1].stop();
            selectClip[1]=null;
        }

        if(netSyncronizer==null)
            KFutil.setRandom();
        if(netSyncronizer!=null && gameState!=TITLE){
            syncronizer.startSync();
            syncronizer.checkSync(true);
        }
    }

	/*
	 * Runs one whole match between two characters as a fixed-step frame loop. battle() first picks the
	 * stage and music for the mode set by enemycount and sizes a reusable PaintObj list. It then loops
	 * while gameState is 4; each pass reads input, steps both Chara objects, runs the round intro and
	 * end-of-round timelines, paints into the off-screen images and presents the frame. chara,
	 * charaFile, input, isEnemy and config are shared with the rest of the KfAlpha frame and must be
	 * set before battle() runs. gameState is left at the next state when a match ends or is abandoned.
	 */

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
				if (enemycount == DEMO_PLAYING) {//対戦練習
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
							try (ObjectInputStream in = new ObjectInputStream(getClass().getResourceAsStream("laststage"))) {
								stageData = StageData.loadBmpStage(((BmpData256)in.readObject()).getImage());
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
			// shownWeight remembers the speed setting last shown; when config.weight changes during
			// the battle, its label from weightValues is drawn for 60 frames.
			int shownWeight = config.weight;
			String[] weightValues = new String[] { "SLOWEST", "SLOW2", "SLOW1", "NORMAL", "FAST1", "FAST2", "FAST3", "FASTEST", "NO WAIT" };
			BufferedImage speedInfo = null;
			int speedInfoTime = 0;
			// Frames above roundTime are the intro, and from roundTime down roundFrame is the
			// round clock. endTime's -8 only marks a live round. winType records how the last
			// round ended: 1 normal, 2 winner's life still 65536 * 256, 3 both lost, 4 loser's
			// superfinish set, 5 time up.
			int roundFrame = roundTime + 96 * fpsRATE, timeSlow = 0, endTime = -8, winType = 0, i, j, k, hp0, hp1, hp;
			boolean updateFlg, notRising0, notRising1;
			for (i = 0; i < 2; i++) {
				chara[i].init(isEnemy[i]);
				input[i].reset();
				chara[i].winmark = 0;
			}
			// Practice starts both power gauges at 65536 * 256.
			if (enemycount == DEMO_PLAYING) {
				chara[0].power = 65536 * 256;
				chara[1].power = 65536 * 256;
			}
			// Centres the 320-pixel view on the stage, e.g. a 640-wide stage gives (640 - 320) / 2
			// = 160.
			effectXY[0] = (stageWIDTH - WIDTH) / 2;
			int roundCount = 0;
			roundFlg : {
				// Builds a pool of PaintObj nodes after a dummy head, one for each paint object
				// the stage, both characters and the system sprites may need at once. Painting
				// then reuses these nodes every frame. The pool is rebuilt larger whenever a new
				// stage needs more.
				PaintObj head = new PaintObj();
				PaintObj temp = head;
				int paintObjCount = stageData.getMaxPaintObj() + chara[0].getMaxPaintObj() + chara[1].getMaxPaintObj() + systemSprite.getMaxPaintObj();
				for (; 0 < paintObjCount; paintObjCount--) {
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
				framePeriod = 1000.0 / (15 + 5 * config.weight) / fpsRATE;
				revFPS = 1;
				updateInput();
				// The order within each pass is input, simulation (srnCALC), intro (roundCALC), KO
				// and end timeline (endCALC), painting (koFlg), end of match, hit stop, then
				// present. Leaving state 4 ends the loop after the current pass, while continue
				// save ends it at once.
				save : while (gameState == BATTLE) {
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
									gameState = CHALLENGER;
								} else {
									disposeChara(0);
									disposeChara(1);
									charaFile[0] = charaFile[1] = null;
									enemyInputs[0] = enemyInputs[1] = null;
									bgmPlayer.stop();
									if (enemycount == -1) {
										gameState = CHARA_SELECT;
									} else {
										gameState = TITLE;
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
										effectXY[0] = (stageWIDTH - WIDTH) / 2;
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
							notRising0 = 0 <= chara[0].mainCharaObj.vy;
							notRising1 = 0 <= chara[1].mainCharaObj.vy;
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
								notRising0 &= chara[0].mainCharaObj.isOwnMot;
								notRising1 &= chara[1].mainCharaObj.isOwnMot;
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
									if (chara[0].mainCharaObj.nowMot.isDamage() && notRising0 && 16 <= chara[0].damagecombo || chara[1].mainCharaObj.nowMot.isDamage() && notRising1 && 16 <= chara[1].damagecombo) {
										effectTime = Math.max(effectTime, 1 * FRAME_COUNT);
									}
								} else if (chara[0].mainCharaObj.nowMot.isDamage() && notRising0 || chara[1].mainCharaObj.nowMot.isDamage() && notRising1) {//吸い込みカウンター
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
							notRising0 = 0 <= chara[0].mainCharaObj.vy;
							notRising1 = 0 <= chara[1].mainCharaObj.vy;
							hp = Math.max(chara[0].checkHitSelf(effectXY), Math.max(chara[1].checkHitSelf(effectXY), Math.max(chara[0].checkHit(), chara[1].checkHit())));
							if (chara[0].jumpMotionCheck(effectXY)) {
								shotHitChara[0] = 25 * FRAME_COUNT;
							}
							if (chara[1].jumpMotionCheck(effectXY)) {
								shotHitChara[1] = 25 * FRAME_COUNT;
							}
							Chara.scroll(chara[0], chara[1], isEnemy[0], isEnemy[1], effectXY, roundFrame > roundTime && attentionRound == 0 || 60 * FRAME_COUNT < endTime);
							if (0 <= hp) {//ヒットがあったら停止
								notRising0 &= chara[0].mainCharaObj.isOwnMot;
								notRising1 &= chara[1].mainCharaObj.isOwnMot;
								timeSlow = 2 * FRAME_COUNT;
								if (hp == 6) {//スーパーブエスリヒット
									if (chara[0].mainCharaObj.nowMot.isDamage() && chara[0].combo <= 4 || chara[1].mainCharaObj.nowMot.isDamage() && chara[1].combo <= 4) {
										effectTime = Math.max(effectTime, 1 * FRAME_COUNT);
									}
								} else if (hp == 3) {//ヘビーカウンター
									effectTime = Math.max(effectTime, 3 * FRAME_COUNT);
								} else if (hp < 2) {//通常カウンター
									if (chara[0].mainCharaObj.nowMot.isDamage() && notRising0 && 16 <= chara[0].damagecombo || chara[1].mainCharaObj.nowMot.isDamage() && notRising1 && 16 <= chara[1].damagecombo) {
										effectTime = Math.max(effectTime, 1 * FRAME_COUNT);
									}
								} else {//通常ヒット
									if (chara[0].mainCharaObj.nowMot.isDamage() && notRising0 || chara[1].mainCharaObj.nowMot.isDamage() && notRising1) {//吸い込みカウンター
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
										if ((config.winset - 1) * 2 > chara[0].wincount + chara[1].wincount && roundCount <= 5 && enemycount != DEMO_PLAYING) {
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
						boolean koZoom = 0 <= endTime && endTime <= 45 * FRAME_COUNT && !config.cutEffect && hp != 0 && chara[0].lose != chara[1].lose;
						int zoomWidth = 80;
						int zoomHeight = 60;
						if (koZoom) {
							// zoomStep falls from 4 * FRAME_COUNT - 1 to 0 over the first frames,
							// stays 0, and rises again in the last ones, e.g. at fpsRATE 1 it is 3
							// at endTime 0, 0 from 3 to 42, and 3 again at 45.
							int zoomStep = 4 * FRAME_COUNT - (Math.min(4 * FRAME_COUNT - 1, Math.min(endTime, 45 * FRAME_COUNT - endTime)) + 1);
							// These are half the source rectangle. At step 0 they give 160 by 120,
							// a two-times zoom of the 320 by 240 view; at step 3 with fpsRATE 1
							// they give 80 + 60 = 140 and 60 + 45 = 105.
							zoomWidth = 80 + zoomStep * WIDTH / (16 * FRAME_COUNT);
							zoomHeight = 60 + zoomStep * HEIGHT / (16 * FRAME_COUNT);
							// The speed is 2 pixels per frame at fpsRATE 1 and 1 otherwise, plus
							// 320 / (16 * FRAME_COUNT) while the zoom is changing, e.g. 2 + 20 =
							// 22 at fpsRATE 1.
							int speedX = (1 < FRAME_COUNT ? 1 : 2) + (zoomStep == 0 ? 0 : WIDTH / (16 * FRAME_COUNT));
							int speedY = (1 < FRAME_COUNT ? 1 : 2) + (zoomStep == 0 ? 0 : HEIGHT / (16 * FRAME_COUNT));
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
							} else if (WIDTH - zoomWidth + effectXY[0] < historyX) {
								historyXAdd = 0;
								historyX = WIDTH - zoomWidth + effectXY[0];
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
							} else if (HEIGHT - zoomHeight + effectXY[1] < historyY) {
								historyYAdd = 0;
								historyY = HEIGHT - zoomHeight + effectXY[1];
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
						if (updateFlg || koZoom) {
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
						if (koZoom) {
							offGraphics2.drawImage(offSrn, 0, 0, WIDTH, HEIGHT, historyX - effectXY[0] - zoomWidth, historyY - effectXY[1] - zoomHeight, historyX - effectXY[0] + zoomWidth, historyY - effectXY[1] + zoomHeight, null);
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
							if (enemycount == DEMO_PLAYING) {//練習戦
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
								gameState = CHARA_LOAD;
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
										StageData prevStage = stageData;
										stageData = enemyHistory[enemycount].getStage(stageData, roundCount + 1);
										if (prevStage != stageData) {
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
										gameState = CHARA_SELECT;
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
									StageData prevStage = stageData;
									stageData = charaFile[i].getStage(stageData, roundCount + 1);
									if (prevStage != stageData) {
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
								effectXY[0] = (stageWIDTH - WIDTH) / 2;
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
										charaFile[1].data[2]++;
										isEnemy[1] = true;
									}
									disposeChara(1);
									enemyInputs[1] = null;
									if (enemycount >= enemyHistory.length) {
										charaFile[0].data[1]++;
										gameState = ENDING;
										continue save;
									} else {
										if (enemyHistory[enemycount] == null) {
											setRandomCharaFile(1);
										} else {
											charaFile[1] = enemyHistory[enemycount];//状態を引き継ぐ必要がない
										}
										gameState = CHARA_LOAD;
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
											gameState = ENDING;
											continue save;
										} else {
											if (enemyHistory[enemycount] == null) {
												setRandomCharaFile(0);
											} else {
												charaFile[0] = enemyHistory[enemycount];//状態を引き継ぐ必要がない
											}
											gameState = CHARA_LOAD;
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
										gameState = CONTINUE;
									}
								}
							} else if (enemycount < -2) {
								// Both character files are dropped, so the next state starts
								// without characters.
								disposeChara(0);
								disposeChara(1);
								charaFile[0] = charaFile[1] = null;
								enemyInputs[0] = enemyInputs[1] = null;
								gameState = TITLE;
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
								gameState = CHARA_SELECT;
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
											effectXY[0] = (stageWIDTH - WIDTH) / 2;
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
					// offGraphics entry is max(0, length - speedInfoTime), so it stays on entry 0
					// until the last frames; e.g. with 3 entries, counts 2 and 1 use entries 1 and
					// 2.
					if (shownWeight != config.weight || 0 < speedInfoTime) {
						if (speedInfo == null || shownWeight != config.weight) {
							speedInfo = createStringImage(weightValues[config.weight], 12, new Font("monospace", Font.PLAIN, 9));
							shownWeight = config.weight;
							speedInfoTime = 60;
						}
						offGraphics[Math.max(0, offGraphics.length - speedInfoTime)].drawImage(speedInfo, WIDTH - speedInfo.getWidth() - speedInfo.getHeight(), HEIGHT - speedInfo.getHeight() * 3 / 2, null);
						speedInfoTime--;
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
	/*
	 * Shares gameState, pauseflag, the per-player arrays and revFPS between its views; the public run
	 * method comes from Runnable.
	 */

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
		Image vImg = createImage(WIDTH, HEIGHT);
		Graphics2D vGrp = (Graphics2D) vImg.getGraphics();
		vGrp.drawImage(offSrn, 0, 0, null);
		vGrp.setColor(new Color(textColor.getRed(), textColor.getGreen(),
				textColor.getBlue(), 170));
		vGrp.fillRect(0, 0, WIDTH, HEIGHT);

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
		Color smallText = (backColor == Color.black) ? Color.black : Color.white;
		Color hide = (backColor == Color.black) ? new Color(0x8b0000)
				: new Color(0xffc0cb);

		offGraphics[0].drawImage(vImg, 0, 0, null);
		drawScreen();
		if (commandStr[0] != null) {
			// Lets the list scroll until its last line sits 24 px above the bottom; 30 lines give
			// 30*12-240+24 = 144, while 10 lines give -96, raised to the floor of -24.
			scrollMax[0] = Math.max(-12 * 2, commandStr[0].length * 12 - HEIGHT
					+ 12 * 2);
		}
		if (commandStr[1] != null) {
			scrollMax[1] = Math.max(-12 * 2, commandStr[1].length * 12 - HEIGHT
					+ 12 * 2);
		}
		// Runs until a choice is made, the cancel bit clears pauseflag, or other code changes
		// gameState.
		while (gameState == BATTLE && pauseflag) {
			// decide the selected item
			if ((input[0].getButtonflag() & 0xf) != 0
					|| (input[1].getButtonflag() & 0xf) != 0) {
				// Page 0 (CANCEL) only clears pauseflag, so the game resumes in state 4.
				if (page == 1) {
					disposeChara(0);
					disposeChara(1);
					charaFile[1] = charaFile[0] = null;
					gameState = CHARA_SELECT;
				} else if (page == 2) {
					gameState = TITLE;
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
			int textX = 0;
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
					textX = 12;
				} else {
					textGraphics.setClip(0, 12, 308, 204);
					textX = 52;
				}
				// y starts at -(commandY % 12) and n at commandY / 12 so rows scroll per pixel;
				// commandY 30 gives y -6 and first row 2, commandY -24 gives y 0 and row -2. Rows
				// outside the list or with empty text are skipped.
				for (int y = -commandY[0] % 12, n = commandY[0] / 12; y < HEIGHT + 24
						- 12; y += 12, n++) {
					if (0 <= n && n < commandStr[0].length && 0 < commandStr[0][n].length()) {
						textGraphics.setColor(textColor);
						// A one-pixel shadow in textColor goes under the text, which is then drawn
						// in hide for '*' lines or smallText otherwise.
						textGraphics.drawString(commandStr[0][n],
								textX + 1, y + 1);
						if (commandStr[0][n].charAt(0) == '*') {
							textGraphics.setColor(hide);
						} else {
							textGraphics.setColor(smallText);
						}
						textGraphics.drawString(commandStr[0][n], textX, y);
					}
				}
			}
			if (commandStr[1] != null) {
				if (commandStr[0] != null) {
					textGraphics.setClip(160, 12, 308, 204);
					textX = 172;
				} else {
					textGraphics.setClip(0, 12, 284, 204);
					textX = 40;
				}
				for (int y = -commandY[1] % 12, n = commandY[1] / 12; y < HEIGHT + 24 - 12; y += 12, n++) {
					if (0 <= n && n < commandStr[1].length && 0 < commandStr[1][n].length()) {
						textGraphics.setColor(textColor);
						textGraphics.drawString(commandStr[1][n],
								textX + 1, y + 1);
						if (commandStr[1][n].charAt(0) == '*') {
							textGraphics.setColor(hide);
						} else {
							textGraphics.setColor(smallText);
						}
						textGraphics.drawString(commandStr[1][n], textX, y);
					}
				}

			}

			(page == 0 ? offGraphics[0] : offGraphics[8]).drawImage(menu[0],
					WIDTH - (menu[0].getWidth(null) + 4)
							- (menu[1].getWidth(null) + 4)
							- (menu[2].getWidth(null) + 4),
							HEIGHT - (menu[0].getHeight(null) + 4), null);
			(page == 1 ? offGraphics[0] : offGraphics[8]).drawImage(menu[1],
					WIDTH - (menu[1].getWidth(null) + 4)
							- (menu[2].getWidth(null) + 4),
							HEIGHT - (menu[0].getHeight(null) + 4), null);
			(page == 2 ? offGraphics[0] : offGraphics[8]).drawImage(menu[2],
					WIDTH - (menu[2].getWidth(null) + 4),
					HEIGHT - (menu[0].getHeight(null) + 4), null);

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
			backImg = new BufferedImage(WIDTH, HEIGHT,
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
		while (gameState == CHALLENGER) {
			if (systemSprite.isArrived(300)) {
				gameState = CHARA_SELECT;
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
			if (gameState == CONTINUE && systemSprite.isArrived(380)) {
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
						gameState = BATTLE;
						// wait for the voice and the effect, a button skips
						while (gameState == BATTLE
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
						while (gameState == BATTLE && !systemSprite.isArrived(381)) {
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
				} else if (gameState == CONTINUE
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
					gameState = TITLE;
				}
			} else if (gameState != CONTINUE && systemSprite.isArrived(381)) {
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
			if (!EVENT[i].equals("")) {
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
			if (gameState == ENDING && !isEndEvent) {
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
							(WIDTH - event[0].getWidth(null)) / 2, HEIGHT - 128, null);
					offGraphics[0].drawImage(event[1],
							(WIDTH - event[1].getWidth(null)) / 2, HEIGHT - 112, null);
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
												(WIDTH - event[index]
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
							(WIDTH - event[64].getWidth(null)) / 2,
							HEIGHT - 128, null);
					offGraphics[0].drawImage(scoreImg,
							WIDTH - scoreImg.getWidth(null) - 32, HEIGHT - 32, null);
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
									(WIDTH - usage[i].getWidth(null)) / 2,
									16 * (5 + i), null);
				}
				offGraphics[0].drawImage(usage[usage.length - 1],
						(WIDTH - usage[4].getWidth(null)) / 2, 160, null);
				// show score
				offGraphics[0].drawImage(scoreImg,
						WIDTH - scoreImg.getWidth(null) - 32,
						HEIGHT - 32, null);
				// to title
				if (gameState == ENDING && isEndEvent) {
					// The loop keeps drawing until sprite 411 arrives, then breaks.
					gameState = TITLE;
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
						(WIDTH - event[64].getWidth(null)) / 2,
						HEIGHT - 128, null);
				offGraphics[0].drawImage(scoreImg,
						WIDTH - scoreImg.getWidth(null) - 32,
						HEIGHT - 32, null);
				// to title
				if (gameState == ENDING && isEndEvent) {
					gameState = TITLE;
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

			if (gameState != ENDING && systemSprite.isArrived(411))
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
		GlyphVector vect = gg.getFont().createGlyphVector(
				gg.getFontRenderContext(), text);
		// The glyph outline is offset by 0.1 of the size on x, with its baseline at 0.8; at size
		// 16 that is x 1.6 and y 12.8.
		Shape textOutline = vect.getOutline((float) (text_size * 0.1),
				(float) (text_size * 0.8));
		// The width adds 0.4 of the size, and the height equals text_size, leaving room for the
		// border stroke.
		BufferedImage ret = new BufferedImage(
				((int) (textOutline.getBounds().getWidth() + text_size * 0.4)),
				text_size, BufferedImage.TYPE_INT_ARGB);
		gg = (Graphics2D) ret.getGraphics();
		gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		// The stroke is 0.2 of the size and centred on the outline, so 0.1 of the size shows
		// outside the glyph as a border in backColor.
		gg.setStroke(new BasicStroke((float) (text_size * 0.2),
				BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		gg.setColor(backColor);
		gg.draw(textOutline);
		// The fill runs from textColor at the top to backColor at 1.5 times the size and repeats;
		// it covers the inner half of the stroke.
		gg.setPaint(new GradientPaint(0, 0, textColor, 0, text_size * 3 / 2,
				backColor, true));
		gg.fill(textOutline);

		return ret;
	}

	/*
	 * Gathers the per-frame input for both players, creates the selection-screen face pages, picks
	 * random characters, runs the intro loop and writes a statistics log. When a network link is
	 * present, updateInput exchanges one frame of key and button words with the peer before either
	 * side's input is applied. The shared field gameState controls the work: the network wait and the
	 * intro loop end when it changes, and the face-loading threads keep running only while it is 2.
	 * The per-character counters in config.charaFileList[i].data feed both the random selection
	 * weights and the log. tmpThreadArray holds one pair of face loaders per side, and a loader stops
	 * as soon as its slot no longer refers to it.
	 */

	/**
	 * Every branch ends with both Input objects applied or reset, so callers can read input[0] and
	 * input[1] right after the call.
	 */
	private final void updateInput(){

    if(winUtil != null)
      winUtil.updateJoypadData();

		if(gameState == BATTLE && netSyncronizer != null){


			// The server host always plays side 0, so each peer writes its received data into the
			// other side's Input.
			int side = (netSyncronizer.isServerHost()) ? 0 : 1;

        // Busy-waits with yield until the previous exchange finishes, an error is raised or the
        // game leaves state 4; this blocks the frame loop for as long as the peer takes.
        while(gameState == BATTLE && !netSyncronizer.checkClearingEnd(false) && !netSyncronizer.checkError()){
        	Thread.yield();
        }

       	// On a link error the state drops to 2 and the method returns before any input is applied
       	// or sent.
       	if(netSyncronizer.checkError()){//Check Error

        		gameState = CHARA_SELECT;
        		return;
        }
        if(!netSyncronizer.checkClearingError()){

        	byte[] receiveData = netSyncronizer.getReceiveData();


        	// Bytes 2 to 5 and 6 to 9 carry the remote key and button words big-endian; for
        	// example bytes 12 34 56 78 rebuild 0x12345678, and the & 0xFF stops sign extension of
        	// negative bytes.
        	int receiveKey = ((receiveData[2] & 0xFF) << 24)
                         |  ((receiveData[3] & 0xFF) << 16)
                         |  ((receiveData[4] & 0xFF) <<  8)
                         |  ((receiveData[5] & 0xFF) <<  0);


        	int receiveButton = ((receiveData[6] & 0xFF) << 24)
                         |  ((receiveData[7] & 0xFF) << 16)
                         |  ((receiveData[8] & 0xFF) <<  8)
                         |  ((receiveData[9] & 0xFF) <<  0);



        	input[ 1 - side ].setUpdateKey(receiveKey);
        	input[ 1 - side ].setUpdateButton(receiveButton);


        	input[0].apply(true);
        	input[1].apply(true);




        }else{



        	// A failed exchange still calls apply, but with false, on both sides, so the two peers
        	// stay in step frame by frame.
        	input[0].apply(false);
        	input[1].apply(false);


        }



			// Local input is sampled only after both sides have been applied, so the words packed
			// below are the ones used on the next exchange.
			input[side].update();

        int key    =  input[side].getUpdateKey();
        int button =  input[side].getUpdateButton();

        byte[] sendData = netSyncronizer.getSendData();

        // Packs in the same big-endian layout that the receiving code above reads.
        sendData[2] = (byte)(0xFF & (key >> 24));
        sendData[3] = (byte)(0xFF & (key >> 16));
        sendData[4] = (byte)(0xFF & (key >>  8));
        sendData[5] = (byte)(0xFF & (key >>  0));

        sendData[6] = (byte)(0xFF & (button >> 24));
        sendData[7] = (byte)(0xFF & (button >> 16));
        sendData[8] = (byte)(0xFF & (button >>  8));
        sendData[9] = (byte)(0xFF & (button >>  0));

        // Starts the next exchange, whose completion the wait loop above checks on the next call.
        netSyncronizer.startClearing();

	}else{

		if(isActive()){

      input[0].update();
      input[1].update();

      input[0].apply(true);
      input[1].apply(true);



		}else if(input[0].getKeyflag2()    !=  0x10000
           || input[0].getButtonflag2() !=  0x00000
           || input[1].getKeyflag2()    !=  0x10000
           || input[1].getButtonflag2() !=  0x00000){

			input[0].reset();
      input[1].reset();
		}

	}
	}
//キャラインスタンス破棄処理
	private final void disposeChara(int side){

		if(chara[side] == null)
			return;

		// Clears every enemy link and every input binding, not only those for this side, so
		// nothing keeps a reference to the disposed instance and the caller must link the
		// survivors again.
		for(int i = 0;i<chara.length;i++)
			if(chara[i] !=null)
				chara[i].setEnemy(null);

		for(int i = 0;i<input.length;i++)
			if(input[i] !=null)
				input[i].setChara(null);


		chara[side].dispose();
		chara[side] = null;

	}
//表情再読み込み
	private final void loadFaceData(FaceData[][] faceData1P,FaceData[][] faceData2P){


		faceData1P[0] = new FaceData[32];
		faceData1P[1] = new FaceData[32];
		faceData1P[2] = new FaceData[32];
		faceData2P[0] = new FaceData[32];
		faceData2P[1] = new FaceData[32];
		faceData2P[2] = new FaceData[32];

		FaceData[] faceDataLst11P = faceData1P[0];
		FaceData[] faceDataLst21P = faceData1P[1];
		FaceData[] faceDataLst31P = faceData1P[2];
		FaceData[] faceDataLst12P = faceData2P[0];
		FaceData[] faceDataLst22P = faceData2P[1];
		FaceData[] faceDataLst32P = faceData2P[2];

		// Page starts wrap around maxPage; for example with maxPage 3 and selectNo 70 the current
		// page starts at 64, the previous at 32 and the next at 0.
		int page11P = (config.selectNo[0]/32 + maxPage - 1)%maxPage*32;
		int page21P = config.selectNo[0]/32*32;
		int page31P = (config.selectNo[0]/32 + 1)%maxPage*32;


		int page12P = (config.selectNo[1]/32 + maxPage - 1)%maxPage*32;
		int page22P = config.selectNo[1]/32*32;
		int page32P = (config.selectNo[1]/32 + 1)%maxPage*32;

		if(faceDataLst21P[0] == null){
			for(int i = 0;i<faceDataLst21P.length;i++){

         	// The last page may be short, so loading stops at the end of charaFileList and the
         	// remaining slots stay null.
         	if(page21P + i >= config.charaFileList.length)
         		break;

         	faceDataLst21P[i]     = config.charaFileList[page21P + i].getFaceData();



         }

		}
		if(faceDataLst22P[0] == null){
			for(int i = 0;i<faceDataLst22P.length;i++){

         	if(page22P + i >= config.charaFileList.length)
         		break;

         	faceDataLst22P[i]     = config.charaFileList[page22P + i].getFaceData();


         }

		}



		if(faceDataLst11P[0] == null){

			tmpThreadArray[0][0] = new Thread(){

				public void run(){
					Thread current = Thread.currentThread();
					for(int i = 0;i<faceDataLst11P.length;i++){

	         	if(gameState != CHARA_SELECT)
	         		break;
	         	if(page11P + i >= config.charaFileList.length)
	         		break;

	         	FaceData face = config.charaFileList[page11P + i].getFaceData();
	         	synchronized(tmpThreadArray[0]){
	         		if(tmpThreadArray[0][0] != current)
	         			break;
	         		faceDataLst11P[i] = face;
	         	}


	         }
				}
			};
			tmpThreadArray[0][0].start();
		}

		if(faceDataLst31P[0] == null){

			tmpThreadArray[0][1] = new Thread(){

				public void run(){
					Thread current = Thread.currentThread();
					for(int i = 0;i<faceDataLst31P.length;i++){

	         	if(gameState != CHARA_SELECT)
	         		break;
	         	if(page31P + i >= config.charaFileList.length)
	         		break;

	         	FaceData face = config.charaFileList[page31P + i].getFaceData();
	         	synchronized(tmpThreadArray[0]){
	         		if(tmpThreadArray[0][1] != current)
	         			break;
	         		faceDataLst31P[i] = face;
	         	}

	         }
				}
			};
			tmpThreadArray[0][1].start();

		}

		if(faceDataLst12P[0] == null){

			tmpThreadArray[1][0] = new Thread(){
				public void run(){
					Thread current = Thread.currentThread();
					for(int i = 0;i<faceDataLst12P.length;i++){

	         	if(gameState != CHARA_SELECT)
	         		break;
	         	if(page12P + i >= config.charaFileList.length)
	         		break;

	         	FaceData face = config.charaFileList[page12P + i].getFaceData();
	         	synchronized(tmpThreadArray[1]){
	         		if(tmpThreadArray[1][0] != current)
	         			break;
	         		faceDataLst12P[i] = face;
	         	}


	         }
				}
			};
			tmpThreadArray[1][0].start();
		}

		if(faceDataLst32P[0] == null){

			tmpThreadArray[1][1] = new Thread(){

				public void run(){
					Thread current = Thread.currentThread();
					for(int i = 0;i<faceDataLst32P.length;i++){

	         	if(gameState != CHARA_SELECT)
	         		break;
	         	if(page32P + i >= config.charaFileList.length)
	         		break;

	         	FaceData face = config.charaFileList[page32P + i].getFaceData();
	         	synchronized(tmpThreadArray[1]){
	         		if(tmpThreadArray[1][1] != current)
	         			break;
	         		faceDataLst32P[i] = face;
	         	}

	         }
				}
			};
			tmpThreadArray[1][1].start();

		}

	}



	/**
	 * Moves one side's selection by one page (dir 1 or -1) and rotates the three cached pages so
	 * only the newly exposed page is reloaded; any other dir rebuilds all three pages.
	 */
	private final void loadFaceData(FaceData[][] faceData1P, int side, int dir){


		// Adds maxPage+dir pages so the sum never goes negative, then wraps; for example with
		// maxPage 3 and selectNo 70, dir 1 gives 198 % 96 = 6 and dir -1 gives 134 % 96 = 38,
		// which keeps the offset inside the page.
		config.selectNo[side] = (config.selectNo[side] + (maxPage+dir)*32)%(maxPage*32);


		if(dir == 1){
			// The array that scrolls out is cleared and reused as the new far page, so its slot 0
			// is null and a loader is started for it below. The loaders write under the same lock,
			// so none can put a face of the old page into it after the clear.
			synchronized(tmpThreadArray[side]){
			FaceData[] a = faceData1P[0];
    	Arrays.fill(a,null);
    	faceData1P[0] = faceData1P[1];
    	faceData1P[1] = faceData1P[2];
    	faceData1P[2] = a;

    	// Both slots become null, so both running loaders stop at their next check, dropping any
    	// face they are still loading.
    	tmpThreadArray[side][1] = null;
    	tmpThreadArray[side][0] = null;
			}


		}
		else if(dir == -1){

			synchronized(tmpThreadArray[side]){
    	FaceData[] a = faceData1P[2];
    	Arrays.fill(a,null);
    	faceData1P[2] = faceData1P[1];
    	faceData1P[1] = faceData1P[0];
    	faceData1P[0] = a;

    	tmpThreadArray[side][1] = null;
    	tmpThreadArray[side][0] = null;
			}

		}else{

			faceData1P[0] = new FaceData[32];
			faceData1P[1] = new FaceData[32];
			faceData1P[2] = new FaceData[32];
		}

		// Index 2 holds the next page and index 1 the current page, although the local names
		// suggest otherwise.
		final FaceData[] faceDataLst1 = faceData1P[0];
		final FaceData[] faceDataLst2 = faceData1P[2];
		final FaceData[] faceDataLst3 = faceData1P[1];

		final int page1 = (config.selectNo[side]/32 + maxPage - 1)%maxPage*32;
		final int page2 = config.selectNo[side]/32*32;
		final int page3 = (config.selectNo[side]/32 + 1)%maxPage*32;

		// The current page loads on the calling thread and skips slots that are already filled,
		// which after a rotation are all of them.
		for(int i = 0;i<faceDataLst3.length;i++){

         	if(page2 + i >= config.charaFileList.length)
         		break;
         	if(faceDataLst3[i] == null)
         	faceDataLst3[i]     = config.charaFileList[page2 + i].getFaceData();

		}

		if(faceDataLst1[0] == null){

			tmpThreadArray[side][0]  = new Thread(){

				public void run(){
					Thread current = Thread.currentThread();
					for(int i = 0;i<faceDataLst1.length;i++){


	         	// Stops as soon as a newer loader has replaced this one in its slot or the slot
	         	// has been cleared.
	         	if(tmpThreadArray[side][0] != current)
	         		break;
	         	if(page1 + i >= config.charaFileList.length)
	         		break;

	         	FaceData face = config.charaFileList[page1 + i].getFaceData();
	         	synchronized(tmpThreadArray[side]){
	         		if(tmpThreadArray[side][0] != current)
	         			break;
	         		faceDataLst1[i] = face;
	         	}

	         }
				}
			};
			tmpThreadArray[side][0].start();

		}

		if(faceDataLst2[0] == null){

			tmpThreadArray[side][1] = new  Thread(){

				public void run(){

					Thread current = Thread.currentThread();

					for(int i = 0;i<faceDataLst2.length;i++){

	         	if(tmpThreadArray[side][1] != current)
	         		break;
	         	if(page3 + i >= config.charaFileList.length)
	         		break;

	         	FaceData face = config.charaFileList[page3 + i].getFaceData();
	         	synchronized(tmpThreadArray[side]){
	         		if(tmpThreadArray[side][1] != current)
	         			break;
	         		faceDataLst2[i] = face;
	         	}

	         }
				}
			};
			tmpThreadArray[side][1].start();

		}

	}


/**
 * Chooses a CharaFile and colour for the side and records it in charaFile[side]; the branches
 * weight the draw by play statistics, and the sum of both selectNo values is added to each random
 * draw.
 */
private final void setRandomCharaFile(int side){

      int idx = 0;

      if(eLst==null){
    	  eLstCount = config.charaFileList.length;
    	  eLst = new boolean[config.charaFileList.length];
 			Arrays.fill(eLst,true);


      }



  	disposeChara(side);

    colorNum[side] = KFutil.random(5);

    if(isEnemy[side] == false && 0<=enemycount && enemycount<enemyLENGTH){

      // pc is the average use count scaled by 256, floored at 128.
      long pc = (0<config.charaFileList.length) ? ((long)config.playCount<<8)/config.charaFileList.length : 128;
      	  pc= Math.max(128,pc);
      long minval = pc*pc*16;




      long val = 0;
      for(int i = 0;i<config.charaFileList.length;i++){


  	    // A character with data[0] << 8 above pc weighs 8, otherwise minval/(pc + (data[0] <<
  	    // 8))²; for example with pc 128 a character with data[0] 0 weighs 262144/16384 = 16, so
  	    // unplayed characters are drawn about twice as often.
  	    val += (pc < config.charaFileList[i].data[0]<<8)?8:minval/((pc+(config.charaFileList[i].data[0]<<8))*(pc+(config.charaFileList[i].data[0]<<8) )      )     ;

      }

      // Subtracts the weights in list order until the remainder reaches zero or below; a remainder
      // of 0 after the modulo picks the first character.
      val = (KFutil.randomLong(val) + config.selectNo[0] + config.selectNo[1])%val;

      for(int i = 0;i<config.charaFileList.length;i++){


    	  long weight= (pc < config.charaFileList[i].data[0]<<8)?8:minval/((pc+(config.charaFileList[i].data[0]<<8))*(pc+(config.charaFileList[i].data[0]<<8) ) );

    	val -= weight;
  	    if(0 >= (val)        ) {
				idx = i;
  	        break;
  	    }
      }
}else if(isEnemy[side] && 8<=eLstCount&&0<=enemycount && enemycount < enemyLENGTH){

      	// Opponent draw: characters already in enemyHistory and those with eLst false are skipped,
      	// and maxCount is the highest data[4] among the rest.
      	long val = 0;
      	long maxCount = 1;

      	for(int i = 0;i<config.charaFileList.length;i++){
      		int j;
      			for(j = 0;j<enemycount;j++){
      				if(config.charaFileList[i].compareTo(enemyHistory[j])==0)
      					{

      					break;


      				}

      		}
      		if(j==enemycount&&eLst[i]){
      			maxCount = Math.max(maxCount,config.charaFileList[i].data[4]);



      		}

      	}



      	for(int i = 0;i<config.charaFileList.length;i++){
      		int j;
      			for(j = 0;j<enemycount;j++){
      				if(config.charaFileList[i].compareTo(enemyHistory[j])==0)
      					{

      					break;


      				}

      		}
      		if(j==enemycount&&eLst[i]){

      			if(enemycount<4){

	      		// The first term favours characters with low data[4] and grows as fewer opponents
	      		// have appeared, since (8 - enemycount) << 3 is computed first; the second term
	      		// favours a low data[5]*3 + data[7] ratio against data[4] + data[6] for the first
	      		// four opponents and a high ratio after that.
	      		val += 4095L*(8-enemycount<<3)*maxCount /(config.charaFileList[i].data[4]+1)
	      				+0xFFFFL-0xFFFFL*(config.charaFileList[i].data[5]*3+config.charaFileList[i].data[7]+1)/(config.charaFileList[i].data[4]+config.charaFileList[i].data[6]+1);
      			}else{
      				val += 4095L*(8-enemycount<<3)*maxCount /(config.charaFileList[i].data[4]+1)
      	      				+0xFFFFL*(config.charaFileList[i].data[5]*3+config.charaFileList[i].data[7]+1)/(config.charaFileList[i].data[4]+config.charaFileList[i].data[6]+1);

      			}

      		}
      	}

      	val = (KFutil.randomLong(val) + config.selectNo[0] + config.selectNo[1])%val;
      	for(int i = 0;i<config.charaFileList.length;i++){
      		int j;
      			for(j = 0;j<enemycount;j++){
      				if(config.charaFileList[i].compareTo(enemyHistory[j])==0)
      					{

      					break;


      				}

      		}
      		if(j==enemycount&&eLst[i]){
      			if(enemycount<4){

      			// This must stay identical to the summing loop above, or the drawn remainder will
      			// not land on the intended character.
      			val -= 4095L*(8-enemycount<<3)*maxCount /(config.charaFileList[i].data[4]+1)
  	      				+0xFFFFL-0xFFFFL*(config.charaFileList[i].data[5]*3+config.charaFileList[i].data[7]+1)/(config.charaFileList[i].data[4]+config.charaFileList[i].data[6]+1);
      			}else{
          			val -= 4095L*(8-enemycount<<3)*maxCount /(config.charaFileList[i].data[4]+1)
          	      				+0xFFFFL*(config.charaFileList[i].data[5]*3+config.charaFileList[i].data[7]+1)/(config.charaFileList[i].data[4]+config.charaFileList[i].data[6]+1);

      			}
      			if(0 >= (val)        ) {
      				idx = i;
      	  	        break;
      	  	    }
      		}

      	}


    	}else if( enemycount <= -1){
      long val = 0;

      // When enemycount is negative, characters that appear less often are favoured; for example
      // with maxCount 9 a character with 9 appearances weighs 0xFFFF*9/10 = 58981 and one with none
      // weighs 589815.
      long maxCount = 1;
      for(int i = 0;i<config.charaFileList.length;i++){
    	  if(eLst[i]){
			maxCount = Math.max(maxCount,config.charaFileList[i].data[6]+config.charaFileList[i].data[4]);

    	  }
      }
      for(int i = 0;i<config.charaFileList.length;i++){
    	  if(eLst[i]){
			val +=  0xFFFF*(maxCount)/(config.charaFileList[i].data[6]+config.charaFileList[i].data[4]+1);

    	  }
      }

      val = (KFutil.randomLong(val) + config.selectNo[0] + config.selectNo[1])%val;

      for(int i = 0;i<config.charaFileList.length;i++){
    	  if(eLst[i]){

    	val -= 0xFFFF*(maxCount)/(config.charaFileList[i].data[6]+config.charaFileList[i].data[4]+1);
  	    if(0 >= (val)        ) {
				idx = i;
  	        break;
  	    }
    	  }
      }
    }else if(isEnemy[side] && 8<=eLstCount){
      // Draws a rank among the enabled entries and then steps past disabled ones; for example eLst
      // T,F,T with a draw of 1 moves idx from 1 to 2.
      idx = (KFutil.random(eLstCount) + config.selectNo[0] + config.selectNo[1])%eLstCount;
      for(int i = 0;i<=idx;i++)
    	  if(!eLst[i])
    		  idx++;


    }else
      idx = (KFutil.random(config.charaFileList.length) + config.selectNo[0] + config.selectNo[1])%config.charaFileList.length;



    charaFile[side] = config.charaFileList[idx];


    // The same file with the same colour on both sides shifts this side's colour by two modulo 4,
    // so 1 becomes 3.
    if(charaFile[side] == charaFile[1 - side] && (colorNum[side] == colorNum[1-side]))
 	 		 colorNum[side] = (colorNum[side] + 2)%4;

    // A character whose EnemylistReader check fails is disabled, its statistics in data[4] to
    // data[7] are zeroed and the draw is repeated; each retry lowers eLstCount, and below 8 this
    // check no longer applies.
    if(isEnemy[side] && 8<= eLstCount && !new EnemylistReader(config.charaFileList[idx],colorNum[side]).checkFile()){

    	eLst[idx] = false;
    	eLstCount--;
    	config.charaFileList[idx].data[4] = 0;
    	config.charaFileList[idx].data[5] = 0;
    	config.charaFileList[idx].data[6] = 0;
    	config.charaFileList[idx].data[7] = 0;

    	setRandomCharaFile(side);
     return ;

    }
    // The pick is recorded only after it has passed the check above, so enemyHistory never holds a
    // disabled character.
    if(isEnemy[side] && 0 <= enemycount && enemycount < enemyLENGTH){

    	enemyHistory[enemycount] = config.charaFileList[idx];
    	colorNumHistory[enemycount] = colorNum[side];

    }



  }


	//冴機起動
	private final void initGohkiMode(){


		boolean loop = true;
		int initCount = 0;


		bgmPlayer.play(CharaFile.getSkinBGMFiles(0),true);

    // head is a sentinel: setPaintObj fills the list behind it and drawing starts at head.next, so
    // the list has maxPaintobj nodes after the head.
    PaintObj head = new PaintObj();
    PaintObj paintObj = head;

    int maxPaintobj = systemSprite.getMaxPaintObj();


    for(int i = 0;i<maxPaintobj;i++){

    	paintObj.next = new PaintObj();
      paintObj = paintObj.next;

    }


    BufferedImage titleLogo = null;

    if(config.gohkiMode){
      titleLogo = createStringImage("GOHKI MODE",12,new Font("monospace",Font.PLAIN,9));
      // The gauge maximum is set before the loop, and the mode chooses both that value and the
      // system sound set that is loaded.
      Chara.maxPowerGAUGE = 256*256*2304;
      Voicelist.loadSystemSound(getClass());
    }else{
      Chara.maxPowerGAUGE = 256*256*512;
      Voicelist.loadSystemSound();
    }



    // A first update before the loop keeps a button already held at entry from ending the loop on
    // its first frame.
    updateInput();

    while(loop && gameState==GOHKIMODE && (bgmPlayer.isPlaying() || !systemSprite.isArrived(450))  ){

    	updateInput();

    	if(input[0].getButtonflag() != 0 || input[1].getButtonflag() != 0)
    		loop = false;

      systemSprite.setPaintObj(head);

        paintObj = head.next;

        while(paintObj != null){

            paintObj.draw(offSrn,offGraphics,0);
            // Each node is cleared right after it is drawn so that setPaintObj can refill it on
            // the next frame.
            paintObj.clear();
            paintObj = paintObj.next;

        }

        // The logo shows for the first 60 frames only; without a logo the counter jumps to 60 so
        // the check is skipped from then on.
        if(initCount < 60){
        	if(titleLogo!=null){
          	offGraphics[0].drawImage(titleLogo,WIDTH- titleLogo.getWidth() - titleLogo.getHeight(),HEIGHT- (titleLogo.getHeight()*3)/2,null);
          	initCount++;
        	}else{
        		initCount = 60;

        	}


        }


    	sleep();





        drawScreen();

    }
  


	 //終了時
    gameState = TITLE;


	}

	/**
	 * Writes the overall counters and one block per character that has any rounds in data[2],
	 * data[4] or data[6]; any exception is printed, and the method returns nothing.
	 */
	private final void playLogDump(){
		try{
			if(config.charaFileList == null)
				return;
			FileWriter fileWriter = new FileWriter("CharaLog15.txt");



		String linesep = "\n";

		try{
			// Falls back to "\n" when reading the line separator property is denied.
			linesep = System.getProperty("line.separator");
		}catch(SecurityException e){}

		fileWriter.write(			"ゲーム情報" + linesep
				+"登録キャラクタ数： " + config.charaFileList.length + "体" + linesep
				+ "1Pモード プレイ回数： " + config.playCount + "回" + linesep
				+ "ゲーム全体 総ラウンド数： " + config.battleCount + "ラウンド" + linesep
		);

		fileWriter.write(
				 linesep
				+ linesep

				);
		for(int i = 0;i<config.charaFileList.length;i++){
		if(	config.charaFileList[i].data[2]>=1 ||
			config.charaFileList[i].data[4]>=1 ||
			config.charaFileList[i].data[6]>=1){

			fileWriter.write(								config.charaFileList[i].getPath() + linesep
					);

			// Each group of lines is written only when its base counter is positive; the
			// percentages use integer division, so 2 wins in 3 rounds prints 66.
			if(0<config.charaFileList[i].data[0])
				fileWriter.write(
				"\tクリア回数：" + config.charaFileList[i].data[1]+ "回" +linesep
				+ "\t使用回数： " + config.charaFileList[i].data[0] + "回" + linesep
				);


			if(0<config.charaFileList[i].data[2])
				fileWriter.write(
			 "\t試合ラウンド数： " + config.charaFileList[i].data[2]+ "ラウンド" + linesep
			+ "\t勝利ラウンド数： " + config.charaFileList[i].data[3] +"ラウンド" + linesep
			+ "\t勝利ラウンド確率： " + ((0 != config.charaFileList[i].data[2]) ? config.charaFileList[i].data[3]*100/config.charaFileList[i].data[2]:0)  +"％" + linesep
				);

			if(0<config.charaFileList[i].data[4])
				fileWriter.write(
			 "\t敵出現ラウンド数： " + config.charaFileList[i].data[4]+ "ラウンド" + linesep
			+ "\t敵勝利ラウンド数： " + config.charaFileList[i].data[5] +"ラウンド" + linesep
			+ "\t敵勝利ラウンド確率： " + ((0 != config.charaFileList[i].data[4]) ? config.charaFileList[i].data[5]*100/config.charaFileList[i].data[4]:0)  +"％" + linesep

				);
			if(0<config.charaFileList[i].data[6])
				fileWriter.write(
			 "\tデモ出現ラウンド数： " + config.charaFileList[i].data[6]+ "ラウンド" + linesep
			+ "\tデモ勝利ラウンド数： " + config.charaFileList[i].data[7] +"ラウンド" + linesep
			+ "\tデモ勝利ラウンド確率： " + ((0 != config.charaFileList[i].data[6]) ? config.charaFileList[i].data[7]*100/config.charaFileList[i].data[6]:0)  +"％" + linesep

				);

			fileWriter.write(linesep

					);
		}
	}
		fileWriter.flush();
		fileWriter.close();

		}catch(Exception e){
			System.err.println(e.getMessage());
			e.printStackTrace();
		}

	}
}
