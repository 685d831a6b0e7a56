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
package jp.ac.selnovo.s1041154.kfa;

import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.Arrays;

public final class KfAlpha extends Frame implements Runnable{

	NetSyncronizer netSyncronizer;

	WinUtil winUtil;


	Config   config;
	BGMPlayer bgmPlayer;

	Input[] input;

  Chara[] chara;


	CharaFile[] charaFile;


  SystemSprite systemSprite;


  /**
   * Indexed [side][slot], where slot 0 holds the loader for the previous face page and slot 1 the
   * loader for the next page; clearing or replacing a slot makes that loader exit at its next
   * element.
   */
  volatile Thread[][] tmpThreadArray;



	volatile int gameState;//4対戦中,8冴機モード

	VolatileImage offSrn;
	Graphics2D[] offGraphics;

	/**
	 * Every branch ends with both Input objects applied or reset, so callers can read input[0] and
	 * input[1] right after the call.
	 */
	private final void updateInput(){

    if(winUtil != null)
      winUtil.updateJoypadData();

		if(gameState == 4 && netSyncronizer != null){


			// The server host always plays side 0, so each peer writes its received data into the
			// other side's Input.
			int side = (netSyncronizer.isServerHost()) ? 0 : 1;

        // Busy-waits with yield until the previous exchange finishes, an error is raised or the
        // game leaves state 4; this blocks the frame loop for as long as the peer takes.
        while(gameState == 4 && !netSyncronizer.checkClearingEnd(false) && !netSyncronizer.checkError()){
        	Thread.yield();
        }

       	// On a link error the state drops to 2 and the method returns before any input is applied
       	// or sent.
       	if(netSyncronizer.checkError()){//Check Error

        		gameState = 2;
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

			new Thread(){

				public void run(){
					for(int i = 0;i<faceDataLst11P.length;i++){

	         	if(gameState != 2)
	         		break;
	         	if(page11P + i >= config.charaFileList.length)
	         		break;

	         	faceDataLst11P[i]     = config.charaFileList[page11P + i].getFaceData();


	         }
				}
			}.start();
		}

		if(faceDataLst31P[0] == null){

			new Thread(){

				public void run(){
					for(int i = 0;i<faceDataLst31P.length;i++){

	         	if(gameState != 2)
	         		break;
	         	if(page31P + i >= config.charaFileList.length)
	         		break;

	         	faceDataLst31P[i]     = config.charaFileList[page31P + i].getFaceData();

	         }
				}
			}.start();

		}

		if(faceDataLst12P[0] == null){

			new Thread(){
				public void run(){
					for(int i = 0;i<faceDataLst12P.length;i++){

	         	if(gameState != 2)
	         		break;
	         	if(page12P + i >= config.charaFileList.length)
	         		break;

	         	faceDataLst12P[i]     = config.charaFileList[page12P + i].getFaceData();


	         }
				}
			}.start();
		}

		if(faceDataLst32P[0] == null){

			new Thread(){

				public void run(){
					for(int i = 0;i<faceDataLst32P.length;i++){

	         	if(gameState != 2)
	         		break;
	         	if(page32P + i >= config.charaFileList.length)
	         		break;

	         	faceDataLst32P[i]     = config.charaFileList[page32P + i].getFaceData();

	         }
				}
			}.start();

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
			// is null and a loader is started for it below.
			FaceData[] a = faceData1P[0];
    	Arrays.fill(a,null);
    	faceData1P[0] = faceData1P[1];
    	faceData1P[1] = faceData1P[2];
    	faceData1P[2] = a;

    	// b is the same array as tmpThreadArray[side], so both slots become null and both running
    	// loaders stop at their next check.
    	Thread[] b     = tmpThreadArray[side];
    	tmpThreadArray[side][1] = null;
    	b[0] = null;


		}
		else if(dir == -1){

    	FaceData[] a = faceData1P[2];
    	Arrays.fill(a,null);
    	faceData1P[2] = faceData1P[1];
    	faceData1P[1] = faceData1P[0];
    	faceData1P[0] = a;

    	Thread[] b     = tmpThreadArray[side];
    	tmpThreadArray[side][1] = null;
    	b[0] = null;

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

	         	faceDataLst1[i]     = config.charaFileList[page1 + i].getFaceData();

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

	         	faceDataLst2[i]     = config.charaFileList[page3 + i].getFaceData();

	         }
				}
			};
			tmpThreadArray[side][1].start();

		}

	}


//セレクト
int[] colorNum;
/**
 * Opponents already chosen, by order of appearance, with their colours in colorNumHistory; indexes
 * 0 to 7 are used while enemycount is in that range.
 */
CharaFile[] enemyHistory;
int[] colorNumHistory;
int maxPage;
int enemycount;
boolean[] isEnemy;
/**
 * Number of true entries in eLst; eLst marks the characters still allowed as opponents and is
 * built on the first selection call.
 */
int eLstCount;
boolean[] eLst;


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

    if(isEnemy[side] == false && 0<=enemycount && enemycount<8){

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
      long dameaimati = KFutil.randomLong(val) + config.selectNo[0] + config.selectNo[1];
      val = dameaimati%val;

      for(int i = 0;i<config.charaFileList.length;i++){


    	  long weight= (pc < config.charaFileList[i].data[0]<<8)?8:minval/((pc+(config.charaFileList[i].data[0]<<8))*(pc+(config.charaFileList[i].data[0]<<8) ) );

    	val -= weight;
  	    if(0 >= (val)        ) {
				idx = i;
  	        break;
  	    }
      }
}else if(isEnemy[side] && 8<=eLstCount&&0<=enemycount && enemycount < 8){

      	// Opponent draw: characters already in enemyHistory and those with eLst false are skipped,
      	// and yy is the highest data[4] among the rest.
      	long xx = 0;
      	long yy = 1;

      	for(int i = 0;i<config.charaFileList.length;i++){
      		int j;
      			for(j = 0;j<enemycount;j++){
      				if(config.charaFileList[i].compareTo(enemyHistory[j])==0)
      					{

      					break;


      				}

      		}
      		if(j==enemycount&&eLst[i]){
      			yy = Math.max(yy,config.charaFileList[i].data[4]);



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
	      		xx += 4095L*(8-enemycount<<3)*yy /(config.charaFileList[i].data[4]+1)
	      				+0xFFFFL-0xFFFFL*(config.charaFileList[i].data[5]*3+config.charaFileList[i].data[7]+1)/(config.charaFileList[i].data[4]+config.charaFileList[i].data[6]+1);
      			}else{
      				xx += 4095L*(8-enemycount<<3)*yy /(config.charaFileList[i].data[4]+1)
      	      				+0xFFFFL*(config.charaFileList[i].data[5]*3+config.charaFileList[i].data[7]+1)/(config.charaFileList[i].data[4]+config.charaFileList[i].data[6]+1);

      			}

      		}
      	}
      	long dameaimati = KFutil.randomLong(xx) + config.selectNo[0] + config.selectNo[1];

      	xx = dameaimati%xx;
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
      			xx -= 4095L*(8-enemycount<<3)*yy /(config.charaFileList[i].data[4]+1)
  	      				+0xFFFFL-0xFFFFL*(config.charaFileList[i].data[5]*3+config.charaFileList[i].data[7]+1)/(config.charaFileList[i].data[4]+config.charaFileList[i].data[6]+1);
      			}else{
          			xx -= 4095L*(8-enemycount<<3)*yy /(config.charaFileList[i].data[4]+1)
          	      				+0xFFFFL*(config.charaFileList[i].data[5]*3+config.charaFileList[i].data[7]+1)/(config.charaFileList[i].data[4]+config.charaFileList[i].data[6]+1);

      			}
      			if(0 >= (xx)        ) {
      				idx = i;
      	  	        break;
      	  	    }
      		}

      	}


    	}else if( enemycount <= -1){
      long val = 0;

      // When enemycount is negative, characters that appear less often are favoured; for example
      // with yy 9 a character with 9 appearances weighs 0xFFFF*9/10 = 58981 and one with none
      // weighs 589815.
      long yy = 1;
      for(int i = 0;i<config.charaFileList.length;i++){
    	  if(eLst[i]){
			yy = Math.max(yy,config.charaFileList[i].data[6]+config.charaFileList[i].data[4]);

    	  }
      }
      for(int i = 0;i<config.charaFileList.length;i++){
    	  if(eLst[i]){
			val +=  0xFFFF*(yy)/(config.charaFileList[i].data[6]+config.charaFileList[i].data[4]+1);

    	  }
      }

      long dameaimati = KFutil.randomLong(val) + config.selectNo[0] + config.selectNo[1];
      val = dameaimati%val;

      for(int i = 0;i<config.charaFileList.length;i++){
    	  if(eLst[i]){

    	val -= 0xFFFF*(yy)/(config.charaFileList[i].data[6]+config.charaFileList[i].data[4]+1);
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
    if(isEnemy[side] && 0 <= enemycount && enemycount < 8){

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

    while(loop && gameState==8 && (bgmPlayer.isPlaying() || !systemSprite.isArrived(450))  ){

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
          	offGraphics[0].drawImage(titleLogo,320- titleLogo.getWidth() - titleLogo.getHeight(),240- (titleLogo.getHeight()*3)/2,null);
          	initCount++;
        	}else{
        		initCount = 60;

        	}


        }


    	sleep();





        drawScreen();

    }
  


	 //終了時
    gameState = 0;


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


		DateFormat.getDateInstance(DateFormat.FULL);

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
