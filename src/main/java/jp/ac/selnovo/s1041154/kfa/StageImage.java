/*
 * One keyframe of an animated stage layer: a picture plus its fixed-point offset, alpha, draw type
 * and display time, which StageObj and StageFloorObj read directly. Image access and colour
 * statistics pass straight to the StagePicture, so it must be set first.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * 背景画像の各ステージイメージ
 */
public class StageImage implements Serializable{
  StagePicture stagePicture;
  int time;
  int drawType;
  int x;
  int y;
  int alpha;
  
  /** コンストラクタ */
  public StageImage(){}
  
  /**
   * ステージイメージ生成コンストラクタ
   */
  public StageImage(StagePicture p,int x,int y,int drawType,int alpha,int time){
    this.stagePicture = p;
    this.x = x;
    this.y = y;
    this.drawType = drawType;
    this.alpha = alpha;
    this.time = time;
  }
  
  
  /**
   * 初期化処理(アルファ無効時は描画方法と透明度を戻す)
   */
  public void init(){
    // With alpha turned off in the configuration, the keyframe gets draw type 0 and alpha 0; with
    // no configuration loaded, the stored values stay.
    if(CharaFile.config!=null && !CharaFile.config.useAlpha){
      drawType = 0;
      alpha = 0;
    }
    stagePicture.init();
  }
  
  /** 幅を取得 */
  public int getWidth(){
    return stagePicture.getWidth();
  }
  /** 高さを取得 */
  public int getHeight(){
    return stagePicture.getHeight();
  }
  /**
   * 画像の取得
   */
  public BufferedImage getImage(boolean hitbox){
    return stagePicture.getImage(hitbox);
  }
  /**
   * 画像の総画素を平均する
   * @return 透明度で重み付けした画素数
   */
  public double addAverageVal(double ave[]){
    return stagePicture.addAverageVal(ave);
  }
  /**
   * 分散の計算
   * @param ave 平均のベクトル
   * @param voi 分散値
   */
  public void addDistVal(double ave[],double voi[]){
    stagePicture.addDistVal(ave,voi);
  }
}
