/*
 * A floor layer that cycles through a list of keyframe images, fading alpha between them, and
 * draws the current one through an AffineTransform whose shear and vertical scale follow the
 * player position. addImage and deleteImage keep the repeating tail counted by loopback aligned
 * with the array. init must run before the first setPaintObj to reset the transient counters and
 * build images. addAverageVal and addDistVal feed StageData's colour statistics; the second needs
 * the mean that the first helps produce.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.Serializable;

/** 背景画像の床オブジェクト(擬似的に実装) */
class StageFloorObj implements Serializable{
  int depth;             // 深さ(スクリーンの奥行き、手前が≦0、奥が＞0)
  /**
   * After the last image playback returns to index length-loopback; 0 means play once and then
   * stop.
   */
  int loopback;          // アニメーションループの戻り位置
  /**
   * frame counts down the frames left for the current image.
   */
  transient int progress,nextprogress,frame; // アニメーション進行度
  transient int alpha,valpha; // アニメーション透明度
  transient boolean isAlive = true; // 存在フラグ
  StageImage[] stageImage; // アニメーション画像
  
  /**
   * Serialised with the floor, and StageData's class allowlist accepts AffineTransform.
   */
  AffineTransform xform = new AffineTransform();
  
  /** コンストラクタ */
  StageFloorObj(StageImage s,int d,int l){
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
    
    // Images from p onward shift up by one; the loop tail grows when p lies in it or at the end.
    // Example: four images with loopback 2 loop over 2..3; inserting at 3 or 4 gives loopback 3,
    // at 1 leaves 2. Valid p is 0..length.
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
    
    // Valid p is 0..length-1. Removing from the loop tail shortens it: four images with loopback 2
    // and p 2 leave three images looping over index 2 only.
    StageImage[] backup = new StageImage[stageImage.length-1];
    for(int i=0;i<backup.length;i++){
      backup[i] = stageImage[(i<p) ? i : i+1];
      
    }
    stageImage = backup;
  }
  
  
  /** 初期化処理 */
  public void init(){
    // These fields are transient, so after deserialisation they hold defaults (isAlive false)
    // until init runs.
    isAlive = true;
    progress = 0;
    nextprogress = 0;
    frame = 0;
    valpha = 0;
    for(int i=0;i<stageImage.length;i++){
      stageImage[i].init();
    }
  }
  /** アニメーション進行度から設定 */
  public void setProgress(int pro){
    // Out-of-range values are ignored; frame 0 makes the next advancing draw load this image's
    // timing.
    if(pro<0 || stageImage.length <= pro) return;
    progress = pro;
    nextprogress = pro;
    frame = 0;
    alpha = stageImage[progress].alpha;
  }
  
  
  /**
   * 画像セット処理
   * @param o セットするPaintObj
   * @param viewHeight 透視投影の奥行き
   * @param pos プレイヤーの中心位置
   * @param offset 縦方向のオフセット
   * @param advance 進行フラグ(更新処理)
   * @param hitbox trueならヒットボックスを表示する
   */
  public void setPaintObj(PaintObj o,int viewHeight,int pos[],int offset,boolean advance,boolean hitbox){
    if(!isAlive) return;
    /* アニメーション進行に関する司る部分 */
    if(advance){
      // At a keyframe the next image becomes current; it is held for time*KfAlpha.fpsRATE frames,
      // at least 1, and valpha spreads the alpha change across them.
      if(frame <=0){
        progress = nextprogress;
        nextprogress = progress + 1;
        // Past the end, loopback 0 kills the floor until init; otherwise playback wraps to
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
        alpha = stageImage[progress].alpha;
        // Integer division truncates, so a fade may stop short; the next keyframe sets alpha
        // exactly.
        valpha = (stageImage[nextprogress].alpha - alpha)/frame;
      }else{
        alpha = Math.max(0,alpha + valpha);
      }
      frame--;
    }
    
    // 透過値が0x100000以上の場合は表示しない
    if(0x100000<=alpha) return;
    
    // Alpha is fixed point: 0x100000 is 16 in the integer part, which alpha>>16 hands to PaintObj.
    // hitbox true picks the half-brightness image.
    BufferedImage showImage = stageImage[progress].getImage(hitbox);
    int width = showImage.getWidth();
    int height= showImage.getHeight();
    // X座標計算
    double x=(pos[2] - KfAlpha.stageWIDTH/2)/(double)viewHeight;
    // Y座標計算(寄り目)
    double y=(viewHeight - pos[1])/(double)viewHeight;
    
    // The arguments are m00, m10, m01, m11, m02, m12: rows keep their width, shift sideways by -x
    // per row and shrink vertically by y. With viewHeight 224, pos[1] 0 gives y 1 and 112 gives
    // 0.5; pos[2] at half of stageWIDTH gives no shear.
    xform.setTransform( 1, 0, -x, y,
                        -(width-KfAlpha.stageWIDTH)/2 + (stageImage[progress].x>>16) - pos[0] + (height-16)*x,
                        224-pos[1] + offset + (-height+16+(stageImage[progress].y>>16))*y);
    
    o.set(showImage,
          depth,
          stageImage[progress].drawType,
          alpha>>16,
          xform);
  }
  
  /**
   * ステージ画像の平均値を計算し、加算する
   */
  public double addAverageVal(double[] ave){
      /** 総表示時間 */
      int totalFrame = 0;
      // Each image's weight and colour sums are scaled by its share of total display time and by
      // the floor weight 640/(stageWIDTH*3); times 1 and 3 give shares 1/4 and 3/4. Total time
      // below 1 adds nothing.
      double takeageByOne = 0.0;
      for(int i=0;i<stageImage.length;i++){
        totalFrame += stageImage[i].time;
      }
      if(totalFrame < 1) return 0.0;
      // 床画像1枚の重み
      double pertakage = 640.0/(KfAlpha.stageWIDTH*3);
      
      double[] average  = new double[3];
      // 静止画から平均を呼び出す
      for(int i=0;i<stageImage.length;i++){
        // Cleared for each image because StagePicture adds into it.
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
      /** 総表示時間 */
      int totalFrame = 0;
      for(int i=0;i<stageImage.length;i++){
        totalFrame += stageImage[i].time;
      }
      if(totalFrame < 1) return;
      
      double pertakage = 640.0/(KfAlpha.stageWIDTH*3);
      
      // Uses the same time shares and floor weight as addAverageVal; ave must already hold the
      // mean.
      double[] avoi = new double[3];
      for(int i=0;i<stageImage.length;i++){
        avoi[2] = avoi[1] = avoi[0] = 0.0;
        stageImage[i].addDistVal(ave,avoi);
        voi[0] += avoi[0]*pertakage*stageImage[i].time/totalFrame;
        voi[1] += avoi[1]*pertakage*stageImage[i].time/totalFrame;
        voi[2] += avoi[2]*pertakage*stageImage[i].time/totalFrame;
      }
  }
}
