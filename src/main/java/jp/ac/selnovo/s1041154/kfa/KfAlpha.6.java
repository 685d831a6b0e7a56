/*
 * Runs the two-sided character select screen. charaSelectView builds scaled icon panels from
 * FaceData pages, then loops once per frame: it reads Input, moves cursors, confirms picks into
 * charaFile and colorNum, and paints through SystemSprite's PaintObj chain onto offSrn. Picking
 * happens only while gameState is 2. It sets 3 once both sides hold a CharaFile, 5 on an
 * enemy-mode button press, and 0 when the list is empty. config.selectNo keeps each cursor's
 * absolute list index across pages. The loop returns only after the closing sprites have arrived,
 * nulling all four tmpThreadArray slots on the way out.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.AlphaComposite;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.VolatileImage;
import java.util.Arrays;

/**
 * Frame holding the match state that the select screen reads and writes; in every per-side array,
 * index 0 and index 1 are the two sides.
 */
public final class KfAlpha extends Frame implements Runnable {
   
   /**
    * When non-null, only the side matching isServerHost (side 0 on the host) is picked locally,
    * and the other side counts as done without a CharaFile.
    */
   NetSyncronizer netSyncronizer;
   Config config;
   BGMPlayer bgmPlayer;
   /** 両対戦台でのキー入力を処理する */
   Input[] input;
   CharaFile[] charaFile;
   AlphaClip[] selectClip;
   SystemSprite systemSprite;
   volatile Thread[][] tmpThreadArray;
   /**
    * Volatile, so writes from the select loop are visible to other threads; the values used here
    * are 0, 2, 3 and 5.
    */
   volatile int gameState;
   VolatileImage offSrn;
   Image iconimg;
   Graphics2D[] offGraphics;
   /**
    * Indexed by enemycount; a null entry means the enemy for that count is still unset, which
    * triggers setRandomCharaFile.
    */
   CharaFile[] enemyHistory;
   /**
    * Palette per side, from 0 to 4, chosen by the button that confirmed the pick.
    */
   int[] colorNum;
   int[] commandY;
   /**
    * Negative turns off all enemy-slot handling; zero or more also enables the play counters on
    * confirm.
    */
   int enemycount;
   boolean[] isEnemy;
   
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
         gameState = 0;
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
         if(gameState == 2 && systemSprite.isArrived(130)){
            // A side counts as done if it has a CharaFile, or, under a NetSyncronizer, if it is
            // the remote side.
            if((charaFile[0] != null || netSyncronizer != null && !netSyncronizer.isServerHost()) &&
                  (charaFile[1] != null || netSyncronizer != null && netSyncronizer.isServerHost())){
               gameState = 3;
               continue;
            }
            // Visits each side once, starting at side 0 if it is an enemy slot, else at side 1;
            // e.g. isEnemy[0] false gives the order 1, then 0.
            for (int i = isEnemy[0] ? 0 : 1, k = 0; k < 2; i = i == 0 ? 1 : 0, k++) {
               
               // In enemy mode, any button on an enemy slot's own pad switches to state 5 and ends
               // this frame's picking.
               if(isEnemy[i] && enemycount >= 0 && input[i].getButtonflag() != 0){
                  gameState = 5;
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
               systemSprite.isArrived(104) &&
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
}
