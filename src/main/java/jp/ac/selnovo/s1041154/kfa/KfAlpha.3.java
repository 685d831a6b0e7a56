/*
 * Runs the game as a window whose run loop hands control to one screen method per gameState value,
 * and each of those loops over frames and returns once it sets a different state. Frames are drawn
 * into offSrn through offGraphics, and sleep paces them against a millisecond clock; drawScreen
 * then presents them. titleView clears the players, the histories and any network link. It then
 * moves a six-entry cursor, and the entry chosen decides enemycount, isEnemy and the next state.
 * If the title sits idle long enough it starts a demo, and a networked choice has both sides swap
 * configs before character select.
 */
package jp.ac.selnovo.s1041154.kfa;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.util.Arrays;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class KfAlpha extends Frame implements Runnable
{

	/**コンフィグ */
	Config config;
	/**windowsのAPIを叩くためのクラス */
	WinUtil winUtil;
	BGMPlayer bgmPlayer;
	/**インプット*/
	Input[] input;
	/**キャラ*/
	Chara[] chara;
	/**キャラデータ */
	CharaFile[] charaFile;
	AlphaClip[] selectClip;
	/** システム画面系のスプライトを扱うクラス */
	SystemSprite systemSprite;
	/**ネットワーククラス */
	NetSyncronizer netSyncronizer;
	/**キャラ読み込み中に一時的に設定されるスレッド */
	volatile Thread tmpThread;
	volatile double setFPS;
	volatile double revFPS;
	/** ゲームの状態を表す数値
	 * -1 : キャラ取得(getDropChara)
	 * 0 : タイトル画面
	 * 1 : config
	 * 2 : キャラ選択
	 * 3 : キャラ読み込み
	 * 4 : 対戦
	 * 5 : 挑戦者表示
	 * 6 : コンティニュー
	 * 7 : エンディング
	 * 8 : Gohkiモード初期化
	 * Integer.MAX_VALUE : 終了*/
	volatile int gameState;
	boolean debugflag;
	boolean pauseflag;
	boolean isShiftDown;
	/**オフスクリーン描画用画像 */
	VolatileImage offSrn;
	/**ウィンドウアイコンイメージ */
	Image iconimg;
	Graphics2D[] offGraphics;
	/**過去に相手にしたキャラ */
	CharaFile[] enemyHistory;
	/**カラー番号 */
	int[] colorNum;
	/**カラー番号の履歴 */
	int[] colorNumHistory;
	/**相手モードの状態を表す番号
	 * 	0 以上の数 : CPU戦
	 * -1 : CPU戦以外の対戦
	 * -2 : デモ */
	int enemycount;
	/**Gohkiモードのカウンタ */
	int gohkicount;
	/**各プレイヤーがCPU操作かどうか */
	boolean[] isEnemy;
	/**ポーズ処理 */
	boolean suspendflag;
	double prevTime=0;
	boolean isSrnReady;

	/**
	 * Shuts down in a fixed order: the ending state is set first, music stops and full screen is
	 * left before the config is restored and saved, then the JVM terminates, so this never
	 * returns.
	 */
	private final void exit()
	{
		gameState=Integer.MAX_VALUE;
		bgmPlayer.stop();
		setFullScreen(false);
		restreBackupConfig();
		config.save();
		if (isShiftDown==true) {
			playLogDump();
		}
		System.exit(0);
	}
	static int fpsRATE=1;

	/**速度調整をする メソッド
	 * */
	private final void sleep()
	{
		// isSrnReady is true only while this method runs.
		isSrnReady=true;
		try {
			// Frame pacing is skipped only in battle when a NetSyncronizer exists and reports
			// itself server host; the suspend wait below still runs.
			if(gameState!=4||netSyncronizer==null||netSyncronizer.isServerHost()==false)
			{
				// With both debug and shift set, every frame waits a flat 500 ms and the clock
				// restarts from now.
				if(debugflag==true&&isShiftDown==true){
					Thread.currentThread().sleep(500);
					prevTime = winUtil==null?(double)System.currentTimeMillis():winUtil.timeGetTime();
				}
				else if(gameState!=4||config.weight!=8)//対戦中でweightが8のときは待たない
				{
					/** nextTimeは次フレーム終了時間を示す*/
					final double nextTime;
					// Battle frames last setFPS*revFPS ms, the ending lasts 1000/30*revFPS, and
					// everything else lasts 33.3 ms. For example, on the title with prevTime 1000
					// and curTime 1010, nextTime is 1033.3, the thread sleeps 23 ms and prevTime
					// becomes 1033.3.
					if(gameState==4&&pauseflag==false)
					{
						nextTime=prevTime+setFPS*revFPS;
					}
					else if(gameState==7)
					{
						nextTime=prevTime+(1000/30d)*revFPS;
					}
					else
					{
						nextTime=prevTime+1000/30d;
					}
					// The clock here must come from the same source as prevTime, so that their
					// difference is meaningful.
					double curTime = winUtil==null?(double)System.currentTimeMillis():winUtil.timeGetTime();
					// prevTime moves to the scheduled time rather than the wake time, so fractions
					// and truncated sleeps don't pile up. A late frame resets the schedule to now,
					// so later frames are not shortened to make up the time.
					if(curTime<nextTime)
					{
						Thread.currentThread().sleep((long)(nextTime-curTime));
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
			while(gameState==4&&tmpState==gameState&&enemycount!=-2&&isFocusOwner()==false)
				sleep();
			if(tmpState!=gameState)
				continue;
			switch(tmpState)
			{
			case 0://タイトル画面
				titleView();
				break;
			case -1:
				getDropChara();
				break;
			case 1:
				configView();
				break;
			case 2:
				charaSelectView();
				break;
			case 3:
				charaLoad();
				break;
			case 4:
				battle();
				AlphaClip.stopAll();
				break;
			case 5:
				challengerView();
				break;
			// States with no screen, including the exit value, just pace one frame and loop again.
			default:
				sleep();
				break;
			case 6:
				continueView();
				break;
			case 7:
				endingView();
				break;
			case 8:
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
		for(i=0;i<8;i++)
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
		BufferedImage yType=null;
		BufferedImage xType=null;
		if(iconimg!=null)
			setIconImage(iconimg);
		AlphaClip.stopAll();
		updateInput();
		while(true)
		{
			// After a choice, frames keep drawing until sprites 31 and 21 to 26 all report
			// arrived.
			if(gameState!=0||menuflag!=0)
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
						gameState=2;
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
							JTextField aIPField=new JTextField(config.stringReserve[0],20);
							JTextField aPortField;
							if(input[0].getButtonflag()!=0)
								aPortField=new JTextField(Integer.toString(config.numberReserve[1]),8);
							else
								aPortField=new JTextField(Integer.toString(config.numberReserve[2]),8);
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
									config.numberReserve[1]=port;
								}
								else
								{
									config.stringReserve[0]=aIPField.getText();
									int port=Integer.parseInt(aPortField.getText());
									netSyncronizer=new NetSyncronizer(config.stringReserve[0],port,8);
									config.numberReserve[2]=port;
								}
							}
							catch(Exception e)
							{
								System.err.println(e.getMessage());
								e.printStackTrace();
								config.stringReserve[0]="localhost";
								config.numberReserve[2]=47624;
								netSyncronizer=null;
							}
						}
						enemycount=-1;
						isEnemy[0]=isEnemy[1]=false;
						gameState=2;
						break;
					case 2:
						gameState=1;
						break;
					case 3:
						enemycount=-1;
						isEnemy[0]=isEnemy[1]=true;
						gameState=2;
						break;
					case 4:
						enemycount=-1;
						isEnemy[0]=!(input[0].getButtonflag()!=0);
						isEnemy[1]=!isEnemy[0];
						gameState=2;
						break;
					case 5:
						gameState=Integer.MAX_VALUE;
						break;
					}
				}
				// The current frame becomes the backdrop, the chosen entry swaps sprite 11+m for
				// 21+m, and menuflag ends the loop after the transition.
				if(gameState!=0)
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
				if(yType==null)
					yType=createStringImage("Smoothing x",12,new Font("monospace",Font.PLAIN,9));
				if(xType==null||k!=fpsRATE)
				{
					xType=createStringImage(Integer.toString(fpsRATE),12,new Font("monospace",Font.PLAIN,9));
					k=fpsRATE;
					l=60;
				}
				offGraphics[Math.max(0,offGraphics.length-l)].drawImage(yType,320-yType.getWidth()-yType.getHeight()*3,240-yType.getHeight()*3/2,null);
				offGraphics[Math.max(0,offGraphics.length-l)].drawImage(xType,320-yType.getHeight()*3,240-yType.getHeight()*3/2,null);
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
				enemycount=-2;
				isEnemy[0]=isEnemy[1]=true;
				setRandomCharaFile(0);
				setRandomCharaFile(1);
				gameState=menuflag=3;
				// With shift held, player 1 becomes human with enemycount 8. tmpThread marks the
				// loading thread, and once a Chara loads, score is set to -1, the eight enemy
				// faces cycle through the file list from index 1, and the state jumps to 7.
				if(isShiftDown==true)
					if(config.charaFileList!=null&&0<config.charaFileList.length)
					{
						enemycount=8;
						isEnemy[0]=false;
						tmpThread=Thread.currentThread();
						charaFile[0]=config.charaFileList[0];
						for(i=0;i<config.charaFileList.length&&chara[0]==null;i++)
							chara[0]=charaFile[i].getChara(0,0);
						tmpThread=null;
						if(chara[0]!=null)
						{
							chara[0].score=-1;
							for(i=0;i<8;i++)
							{
								systemSprite.setEnemyFaceData(config.charaFileList[(i+1)%config.charaFileList.length].getFaceData(),i);
								systemSprite.setKoData(offSrn,i);
							}
							gameState=menuflag=7;
						}
					}
			}
		}
		if(menuflag==Integer.MAX_VALUE)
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
			while(gameState==2&&netSyncronizer.checkSync(false)==false)
			{
				offGraphics[0].fillRect(0,0,320,240);
				// ((++i)/15)&3 steps through frames 0 to 3 every 15 frames: i=45 gives 3, i=60
				// gives 0.
				offGraphics[0].drawImage(conLogo[(((++i)/15)&3)],320-conLogo[3].getWidth()-conLogo[3].getHeight(),240-conLogo[3].getHeight()*3/2,null);
				sleep();
				drawScreen();
			}
			if(netSyncronizer.checkError()==true)
			{
				gameState=0;
				return;
			}
			setNetConfig((Config)netSyncronizer.popObj());
		}
	}

}
