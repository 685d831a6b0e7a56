/*
 * An ordinary stage layer that steps through keyframe images, moving position and alpha between
 * them in fixed point with 16 fractional bits, and places the current image with a depth-based
 * parallax. Loop handling and editing follow StageFloorObj: loopback marks the repeating tail, and
 * init must run before drawing. Each draw uses at most one PaintObj, and addDistVal needs the mean
 * that follows addAverageVal.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * 背景画像の通常オブジェクト
 */
class StageObj implements Serializable{
  /**
   * Depths below -512 are folded by adding 1024 before parallax and weighting, so -1024 acts as 0
   * and -600 as 424.
   */
  int depth;             // 深さ(スクリーンの奥行き、手前が≦0、奥が＞0)
  /**
   * After the last image playback returns to length-loopback; 0 means play once.
   */
  int loopback;          // アニメーションループの戻り位置
  transient int progress,nextprogress,frame; // アニメーション進行度
  transient int x,y,alpha;   // アニメーション座標・透明度
  /**
   * Per-frame steps, recomputed at each keyframe.
   */
  transient int vx,vy,valpha; // アニメーション変化量(fixed値)
  transient boolean isAlive=true; // 存在フラグ
  StageImage[] stageImage; // アニメーション画像
  
  /** コンストラクタ */
  StageObj(StageImage s,int d,int l){
    depth = d;
    loopback = l;
    if(s==null){
      stageImage = new StageImage[0];
    }else{
      stageImage = new StageImage[1];
      stageImage[0] = s;
    }
  }
  
  /** ステージ画像を追加 */
  public void addImage(int p,StageImage s){
    /* 挿入位置が負、あるいは配列数を超えるなら除外 */
    if(p<0 || stageImage.length < p)return;
    /* ループ範囲内に挿入する場合 */
    if(loopback != 0 && stageImage.length - loopback <= p) loopback++;
    
    // Images from p onward shift up; the loop tail grows when p lies in it or at the end (four
    // images, loopback 2: p 3 or 4 gives 3). Valid p is 0..length.
    StageImage[] backup = new StageImage[stageImage.length+1];
    for(int i=0;i<stageImage.length;i++){
      backup[(i<p) ? i : i+1] = stageImage[i];
    }
    backup[p] = s;
    
    stageImage = backup;
  }
  /** ステージ画像を削除 */
  public void deleteImage(int p){
    /* 削除位置が負、あるいは配列数以上なら除外 */
    if(p<0 || stageImage.length <= p)return;
    /* ループ範囲内から削除する場合 */
    if(stageImage.length - loopback <= p) loopback--;
    
    // Removing from the loop tail shortens it; valid p is 0..length-1.
    StageImage[] backup = new StageImage[stageImage.length-1];
    for(int i=0;i<backup.length;i++){
      backup[i] = stageImage[(i<p) ? i : i+1];
      
    }
    stageImage = backup;
  }
  
  
  /** 初期化処理 */
  public void init(){
    // Transient fields hold defaults after deserialisation, isAlive false included, until init
    // runs.
    isAlive = true;
    progress = 0;
    nextprogress = 0;
    frame = 0;
    valpha = 0;
    vy = vx = 0;
    for(int i=0;i<stageImage.length;i++){
      stageImage[i].init();
    }
  }
  /** アニメーション進行度から設定 */
  public void setProgress(int pro){
    if(pro<0 || stageImage.length <= pro) return;
    progress = pro;
    nextprogress = pro;
    frame = 0;
    // Position and alpha jump to the chosen image, so drawing is right before the next advance.
    x = stageImage[progress].x;
    y = stageImage[progress].y;
    alpha = stageImage[progress].alpha;
  }
  
  
  /**
   * 画像セット処理
   * @param o セットするPaintObj
   * @param viewHeight 透視投影の奥行き
   * @param pos プレイヤーの中心位置
   * @param advance 進行フラグ(更新処理)
   * @param hitbox trueならヒットボックスを表示する
   */
  public void setPaintObj(PaintObj o,int viewHeight,int pos[],boolean advance,boolean hitbox){
    if(!isAlive) return;
    int dpt = (depth<-512)?depth+1024:depth;
    /* アニメーション進行に関する司る部分 */
    if(advance){
      if(frame <=0){                 // 適用する
        progress = nextprogress;     // カウンタ
        
        nextprogress = progress + 1;
        // Past the end, loopback 0 kills the object until init; otherwise playback wraps to
        // length-loopback.
        if(stageImage.length <= nextprogress){
          if(loopback == 0){
            isAlive = false;
            return;
          }
          nextprogress -= loopback;
        }
        frame = stageImage[progress].time * KfAlpha.fpsRATE;
        if(frame==0)frame=1;
        // Steps come from integer division, so movement may stop short; x, y and alpha are set
        // exactly at each keyframe, so the error never builds up. Example: 10<<16 over 3 frames
        // steps 218453.
        vx = (stageImage[nextprogress].x - stageImage[progress].x)/frame;
        vy = (stageImage[nextprogress].y - stageImage[progress].y)/frame;
        valpha = (stageImage[nextprogress].alpha - stageImage[progress].alpha)/frame;
        
        x = stageImage[progress].x;
        y = stageImage[progress].y;
        alpha = stageImage[progress].alpha;
      }else{
        x += vx;
        y += vy;
        alpha = Math.max(0,alpha + valpha);
      }
      frame--;
    }
    
    // 透過値が0x100000以上の場合は表示しない
    if(0x100000<=alpha) return;
    
    // Alpha of 0x100000 or more is skipped. The scroll term pos[2]-stageWIDTH/2 is scaled by
    // 1+dpt/400: dpt 0 gives factor 1, 400 gives 2, -400 gives 0. Vertically
    // (viewHeight-pos[1])*dpt/400 adds a depth-scaled shift, and images are centred in 320x240
    // less 16 rows.
    BufferedImage showImage = stageImage[progress].getImage(hitbox);
    o.set(showImage,  
          (int)((x>>16) + (320-showImage.getWidth())/2 + ((pos[2]-pos[0]) - 160) - (pos[2]-KfAlpha.stageWIDTH/2)*(1+(dpt/(double)400))), 
          (int)((y>>16) + (240-showImage.getHeight()-16) - pos[1] + (viewHeight - pos[1])*dpt/400.0),
          depth,
          true,
          true,
          stageImage[progress].drawType,
          alpha>>16);
  }
  
  /**
   * ステージ画像の平均値を計算し、加算する
   */
  public double addAverageVal(double[] ave){
      // pertakage = 1+|depth|*((320-stageWIDTH)/400)/stageWIDTH after folding, so depth 0 weighs
      // 1; each image is further scaled by its share of total display time. Total time below 1
      // adds nothing.
      int depth = this.depth;
      if(depth < -512) depth+=1024;
      /** 総表示時間 */
      int totalFrame = 0;
      double takeageByOne = 0.0;
      for(int i=0;i<stageImage.length;i++){
        totalFrame += stageImage[i].time;
      }
      if(totalFrame < 1) return 0.0;
      // 深さに応じた画像1枚の重み
      double pertakage = 1+Math.abs(depth)*((320-KfAlpha.stageWIDTH)/400d)/KfAlpha.stageWIDTH;
      
      double[] average  = new double[3];
      // 静止画から平均を呼び出す
      for(int i=0;i<stageImage.length;i++){
        average[2] = average[1] = average[0] = 0.0;
        takeageByOne += stageImage[i].addAverageVal(average)*pertakage*stageImage[i].time/totalFrame;
        ave[0] += average[0]*pertakage*stageImage[i].time/totalFrame;
        ave[1] += average[1]*pertakage*stageImage[i].time/totalFrame;
        ave[2] += average[2]*pertakage*stageImage[i].time/totalFrame;
      }
      return takeageByOne;
  }
  /**
   * ステージ画像の分散を計算し、加算する
   * 平均処理の後に呼び出すべし
   */
  public void addDistVal(double[] ave,double[] voi){
      // Same folding and weights as addAverageVal; ave must already hold the mean.
      int depth = this.depth;
      if(depth < -512) depth+=1024;
      /** 総表示時間 */
      int totalFrame = 0;
      for(int i=0;i<stageImage.length;i++){
        totalFrame += stageImage[i].time;
      }
      if(totalFrame < 1) return;
      
      double pertakage = 1+Math.abs(depth)*((320-KfAlpha.stageWIDTH)/400d)/KfAlpha.stageWIDTH;
      
      double[] avoi = new double[3];
      for(int i=0;i<stageImage.length;i++){
        avoi[2] = avoi[1] = avoi[0] = 0.0;
        stageImage[i].addDistVal(ave,avoi);
        voi[0] += avoi[0]*pertakage*stageImage[i].time/totalFrame;
        voi[1] += avoi[1]*pertakage*stageImage[i].time/totalFrame;
        voi[2] += avoi[2]*pertakage*stageImage[i].time/totalFrame;
      }
  }
  
  /**
   * 使用するPaintObjの数
   * @return 常に1
   */
  public int getMaxPaintObj(){
    return 1;
  }
}
