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
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Robot;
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
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.awt.image.VolatileImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import javax.swing.JFrame;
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
	/**
	 * Used as a value of enemycount, not of gameState: while it is set, the key handler sends
	 * almost any key back to TITLE and window deactivation does not suspend.
	 */
	static final int			GAME_END			= Integer.MAX_VALUE;
	static final int			DEMO_PLAYING		= -2;

	static final int			ROUND_TIME[]		= { 30, 60, 90, -100 };

	/**
	 * Divisor of the frame period in setFPS; F5 on the title raises it by one with no upper bound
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

	NetSyncronizer				netSyncronizer;

	static final int			enemyLENGTH			= 8;

	static KfAlpha				kfa					= null;
	WinUtil						winUtil;

	Config						config;
	Config						backupconfig;

	BGMPlayer					bgmPlayer;

	Input[]						input;
	Chara[]						chara;
	CharaFile[]					charaFile;
	AlphaClip[]					selectClip;
	SystemSprite				systemSprite;

	GraphicsDevice				device;
	GraphicsConfiguration		gc;
	DisplayMode					orgMode;

	Window						window;
	Canvas						canvas;
	Robot						robot;

	int							framePosX;
	int							framePosY;
	int							srnWIDTH;
	int							srnHEIGHT;
	int							fullSrnWIDTH;
	int							fullSrnHEIGHT;
	int							fullWindowPosX;
	int							fullWindowPosY;
	volatile Thread				tmpThreadArray[][];
	volatile Thread				tmpThread;
	/**
	 * Frame period in milliseconds, e.g. 1000 / 30 ≈ 33.3 at start; the key handler recomputes it
	 * from config.weight and fpsRATE.
	 */
	volatile double				setFPS;
	volatile double				revFPS;
	/**
	 * Volatile because the AWT event thread writes it in listeners while the game thread started
	 * at the end of init reads it.
	 */
	volatile int				gameState;

	VolatileImage				offSrn;
	VolatileImage				offSrn2;
	Image						iconimg;
	Graphics2D					graphics;
	Graphics2D					offGraphics[];
	Graphics2D					offGraphics2;
	Color						textColor;
	Color						bagColor;

	String						commandStr[][];
	CharaFile					enemyHistory[];

	int							colorNum[];
	int							colorNumHistory[];
	int							commandY[];
	int							maxPage;
	int							enemycount;
	int							gohkicount;
	boolean						isEnemy[];
	boolean						debugflag;
	boolean						pauseflag;
	boolean						suspendflag;
	boolean						fullScreen;
	boolean						areaVisible;
	boolean						isShiftDown;
	boolean isSrnReady;

	StageData					stageData;
	StageData					dropStageData;
	CharaFile					dropCharaFile[];
	int							dropCharaColor[];
	int							dropState;
	int							dropAction;

	int							eLstCount;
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
		bagColor = Color.white;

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
		setFPS = 1000.0 / 30.0;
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
						setFPS = 1000.0 / (15 + 5 * --config.weight) / fpsRATE;
					}
				}
				else if (e.getKeyCode() == KeyEvent.VK_2)
				{
					if (config.weight < 8 && gameState == BATTLE
							&& !pauseflag && !suspendflag)
					{
						setFPS = 1000.0 / (15 + 5 * ++config.weight) / fpsRATE;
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
				Toolkit.getDefaultToolkit().getScreenSize();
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
										dropStageData = StageData.load(file);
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

}
