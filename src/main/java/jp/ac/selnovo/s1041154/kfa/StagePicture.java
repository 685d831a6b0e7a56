/*
 * Keeps a 256-colour picture as a palette plus one index byte per pixel, which is what gets
 * serialised. init builds two drawable images from them: the normal one and a half-brightness copy
 * sharing the same raster. It also supplies alpha-weighted colour sums and squared deviations for
 * StageData's statistics. The images are transient, so init must run before getImage; the file and
 * URL constructors call it, the BufferedImage one does not.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;

/**
 * ステージ画像を保存するクラス(同時にパレットの操作も行う)
 * 256色ビットマップのみ扱う
 */
public class StagePicture implements Serializable{
  /**
   * image[0] uses the stored palette, image[1] the halved one.
   */
  private transient BufferedImage[] image;
  private int[] rgbquad;
  private byte[] pix;
  private int width;
  private int height;
  
  /** コンストラクタ */
  public StagePicture(File file) throws IOException{
    BmpData256 b = new BmpData256(file,true);
    
    width = b.getWidth();
    height = b.getHeight();
    /* パレットのカラーデータを取得 */
    rgbquad = b.getPaletteRGBs();
    /* 画像データ部取得 */
    pix = b.getPix();
    init();
  }
  /** URLから呼び出すためのコンストラクタ */
  public StagePicture(URL file,boolean bump)throws IOException{
    BmpData256 b = new BmpData256(file,true);
    
    width = b.getWidth();
    height = b.getHeight();
    /* パレットのカラーデータを取得 */
    rgbquad = b.getPaletteRGBs();
    /* 画像データ部取得 */
    pix = b.getPix();
    init();
  }
  /**
   * コンストラクタ
   */
  public StagePicture(BufferedImage bmp){
    width = bmp.getWidth();
    height = bmp.getHeight();
    rgbquad = new int[256];
    ((IndexColorModel)bmp.getColorModel()).getRGBs(rgbquad);
    // The image's backing array is used as pix rather than copied; the images are built later when
    // StageData's init reaches this picture.
    pix = ((DataBufferByte)bmp.getRaster().getDataBuffer()).getData();
  }
  
  
  /**
   * パレット操作
   */
  public void init(){
    // Images already built are kept, so repeated calls change nothing.
    if(image != null) return;
    /* パレットのアルファ値ON/OFF */
    if(CharaFile.config != null && !CharaFile.config.useAlpha){
      for(int i=0;i<rgbquad.length;i++){
        // With alpha off, entries whose top bit is clear become fully transparent black and the
        // rest fully opaque.
        if((rgbquad[i]&0x80000000)==0) rgbquad[i] = 0x00000000;
        else rgbquad[i] |= 0xff000000;
      }
    }
    
    // 明るさを半分にしたパレット
    int[] nq = new int[rgbquad.length];
    for(int i=0;i<rgbquad.length;i++){
      // Masking with 0x00fefefe clears each channel's low bit before the shift, so no bit spills
      // into the channel below, and alpha is kept: 0xff8181ff becomes 0xff40407f.
      nq[i] = (rgbquad[i]&0xff000000) | ((rgbquad[i]&0x00fefefe)>>1);
    }
    
    /* BufferedImageオブジェクト構築 */
    image = new BufferedImage[2];
    image[0] = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED,
                                 new IndexColorModel(8,256,
                                                     rgbquad,
                                                     0,true,-1,DataBuffer.TYPE_BYTE));
    WritableRaster ras = image[0].getRaster();
    ras.setDataElements(0, 0, width, height, pix);
    // setDataElements copied pix into the raster; pix then becomes the raster's own array.
    pix = ((DataBufferByte)ras.getDataBuffer()).getData();
    // Wraps the same raster, so its pixels always match image[0] and only the palette differs.
    image[1] = new BufferedImage(new IndexColorModel(8, 256,
        nq,
        0,
        true, -1, DataBuffer.TYPE_BYTE),
        ras, false, null);
  }
  
  /** 幅を取得 */
  public int getWidth(){
    return width;
  }
  /** 高さを取得 */
  public int getHeight(){
    return height;
  }
  /**
   * 画像の取得
   */
  public BufferedImage getImage(boolean hitbox){
    // true selects the half-brightness image; both are null before init.
    return (hitbox) ? image[1] : image[0];
  }
  /**
   * 画像の総画素を平均する
   * @return 透明度で重み付けした画素数
   */
  public double addAverageVal(double ave[]){
    double totle = 0.0;
    // Each pixel's channels are weighted by palette alpha/255 and the weights are summed, so
    // transparent pixels count for nothing; entry 0x80ff0000 adds 128 to red and about 0.502 to
    // the total.
    for(int i=0;i<pix.length;i++){
      ave[0] += ((rgbquad[pix[i]&0xff]>>16)&0xff)*((rgbquad[pix[i]&0xff]>>24)&0xff)/(double)255;
      ave[1] += ((rgbquad[pix[i]&0xff]>>8)&0xff)*((rgbquad[pix[i]&0xff]>>24)&0xff)/(double)255;
      ave[2] += (rgbquad[pix[i]&0xff]&0xff)*((rgbquad[pix[i]&0xff]>>24)&0xff)/(double)255;
      totle += ((rgbquad[pix[i]&0xff]>>24)&0xff)/(double)255;
    }
    return totle;
  }
  /**
   * 分散の計算
   * @param ave 平均のベクトル
   * @param voi 分散値
   */
  public void addDistVal(double ave[],double voi[]){
    // ave must hold the mean, not raw sums; each squared deviation gets the same alpha weight as
    // in addAverageVal.
    for(int i=0;i<pix.length;i++){
      voi[0] += (ave[0]-((rgbquad[pix[i]&0xff]>>16)&0xff))*(ave[0]-((rgbquad[pix[i]&0xff]>>16)&0xff))*((rgbquad[pix[i]&0xff]>>24)&0xff)/(double)255;
      voi[1] += (ave[1]-((rgbquad[pix[i]&0xff]>>8)&0xff))*(ave[1]-((rgbquad[pix[i]&0xff]>>8)&0xff))*((rgbquad[pix[i]&0xff]>>24)&0xff)/(double)255;
      voi[2] += (ave[2]-(rgbquad[pix[i]&0xff]&0xff))*(ave[2]-(rgbquad[pix[i]&0xff]&0xff))*((rgbquad[pix[i]&0xff]>>24)&0xff)/(double)255;
    }
  }
}
