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
package jp.ac.selnovo.s1041154.kfa;
import java.awt.AlphaComposite;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.MemoryImageSource;
import java.awt.image.VolatileImage;
import java.io.IOException;

/**
 * Acts as both the AWT frame and the Runnable, and suspend and resume coordinate through its own
 * monitor and suspendflag.
 */
public final class KfAlpha extends Frame implements Runnable {
	
	/**
	 * Shared by all instances; applyConfig sets it from config.fpsRate but never below 1, so a
	 * zero or negative setting becomes 1.
	 */
	static int fpsRATE = 1;
	
	// データ系
	/** ネットワーク同期 */
	NetSyncronizer netSyncronizer;
	/** ウィンドウユーティリティ */
	WinUtil winUtil;
	/** コンフィグファイル */
	Config config;
	/** バックアップ用コンフィグ */
	Config backupconfig;
	/** コントローラ */
	Input[] input;
	/** プレイヤーキャラ */
	Chara[] chara;
	/** プレイヤーキャラのデータ */
	CharaFile[] charaFile;
	/** システムスプライト */
	SystemSprite systemSprite;
	/** ディスプレイデバイス */
	GraphicsDevice device;
	/** ディスプレイ構成 */
	GraphicsConfiguration gc;
	/** 元のディスプレイモード */
	DisplayMode orgMode;
	/** フルスクリーンのウィンドウ */
	Window window;
	/** ウィンドウのキャンバス */
	Canvas canvas;
	/** ウィンドウ位置(フレーム) */
	int framePosX, framePosY;
	/** 画面の幅 */
	int srnWIDTH;
	/** 画面の高さ */
	int srnHEIGHT;
	/** フルスクリーン時の画面の幅 */
	int fullSrnWIDTH;
	/** フルスクリーン時の画面の高さ */
	int fullSrnHEIGHT;
	/** フルスクリーン時のウィンドウ位置 */
	int fullWindowPosX, fullWindowPosY;
	/** スレッド */
	volatile Thread tmpThread;
	/** ゲームの状態 */
	volatile int gameState;
	/** オフスクリーン */
	VolatileImage offSrn;
	/** オフスクリーン */
	VolatileImage offSrn2;
	/** アイコン画像 */
	Image iconimg;
	/** グラフィクス */
	Graphics2D graphics;
	/** オフスクリーンのグラフィクス */
	Graphics2D[] offGraphics;
	/** オフスクリーンのグラフィクス２ */
	Graphics2D offGraphics2;
	/** 敵キャラのデータ履歴 */
	CharaFile[] enemyHistory;
	/** 色の番号 */
	int[] colorNum;
	/** 色の番号の履歴 */
	int[] colorNumHistory;
	/** 手動選択コマンドの高さ */
	int[] commandY;
	/** キャラファイルのページ最大数(charaFileList.length / 32 の切り上げ) */
	int maxPage;
	/** キャラファイルの敵選択数 */
	int enemycount;
	/** 敵か味方か(true:敵,false:味方) */
	boolean[] isEnemy;
	/** サスペンドフラグ */
	boolean suspendflag;
	/** フルスクリーン化フラグ */
	boolean fullScreen;
	/** 画面描画準備完了フラグ */
	boolean isSrnReady;
	/** ドロップキャラのデータ */
	CharaFile[] dropCharaFile;
	/** ドロップキャラの色 */
	int[] dropCharaColor;
	/** ドロップする状態 */
	int dropState;
	/** ドロップ後に取る行動 */
	int dropAction;
	/** ドロップデータ取得 */
	private final void getDropChara(){
		// With no dropped files the drop is abandoned: the back screen is reset and gameState goes
		// to 0 before any player slot is touched.
		if(dropCharaFile == null){
			// ここは来ないはずだけど
			systemSprite.setBackScreen(offSrn);
			gameState = 0;
			return;
		}
		
		tmpThread = null;
		
		// With dropState 0, enemycount is forced negative and both sides become non-enemies, so
		// the history branch below cannot run and every later enemycount >= 0 check is skipped.
		if(dropState == 0){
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
			
			if(dropState == 4){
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
					if(dropState == 4 && chara[1-player] != null && !isEnemy[1-player]){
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
			if(dropCharaFile[1] != null || (charaFile[1-player] == null && dropState == 0)){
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
			gameState = 2;
		} else {
			gameState = 3;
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
				if(screen.width <= 320*scale || screen.height <= 240*scale){
					continue;
				}
				break;
			}
			srnWIDTH = 320 * scale;
			srnHEIGHT = 240 * scale;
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
			// Buffers come from the full-screen window when one exists, otherwise from the canvas,
			// so a mode switch must set or clear window before forcing a rebuild.
			if(window == null){
				graphics = (Graphics2D)(canvas.getGraphics());
				offSrn = canvas.createVolatileImage(320,240);
				offSrn2 = canvas.createVolatileImage(320,240);
			} else {
				graphics = (Graphics2D)(window.getGraphics());
				offSrn = window.createVolatileImage(320,240);
				offSrn2 = window.createVolatileImage(320,240);
			}
			gc = device.getDefaultConfiguration();
			
			offGraphics[0] = (Graphics2D)(offSrn.getGraphics());
			// 透明度の異なるグラフィクスを用意
			for (int i = 1; i < offGraphics.length; i++) {
				offGraphics[i] = (Graphics2D)offGraphics[0].create();
				// Each derived context draws with SRC_OVER at alpha (length - i) / length; with
				// length 4, indices 1 to 3 get 0.75, 0.5 and 0.25, while index 0 stays opaque.
				offGraphics[i].setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)(offGraphics.length - i) / (float)offGraphics.length));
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
				g.drawImage(offSrn, 0, 0, srnWIDTH, srnHEIGHT, 0, 0, 320, 240, null);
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
				graphics.drawImage(offSrn, 0, 0, srnWIDTH, srnHEIGHT, 0, 0, 320, 240, null);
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
			// config.fullScreen are cleared and nothing else changes.
			if(!device.isFullScreenSupported() || (mode = searchDisplayMode(orgMode)) == null){
				System.err.println("Full Screen Mode Change Error!!\n"
						+"利用できるディスプレイモードがみつかりませんでした。");
				fullScreen = false;
				config.fullScreen = false;
				return;
			}
					
			// Uses the largest integer scale that fits both sides; e.g. 800x600 gives min(2, 2) =
			// 2, a 640x480 picture at offset (80, 60).
			int scale = Math.min(mode.getWidth()/320, mode.getHeight()/240);
			fullSrnWIDTH = 320*scale;
			fullSrnHEIGHT = 240*scale;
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
			setSize(320*Math.max(1, config.windowScale)+(insets.left+insets.right),240*Math.max(1, config.windowScale)+(insets.top+insets.bottom));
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
				if( modes[i].getWidth()==320 && modes[i].getHeight()==240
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
				if( modes[i].getWidth()>=320 && modes[i].getHeight()>=240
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

}
