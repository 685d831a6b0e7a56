/*
 * Holds one background stage: an optional floor, an array of ordinary objects, the stage size and
 * a view height, plus a per-channel colour mean and spread computed from their pictures at
 * construction. Stages come from a 256-colour bitmap, or from a zip file holding one serialised
 * entry named stage, which save writes and load reads back with a stream that resolves only
 * allowlisted classes. Construction and both load methods end with init, which resets each
 * object's transient animation state and builds the pictures' images. For each frame, setPaintObj
 * hands a PaintObj to each object and to the floor, and getMaxPaintObj sizes that pool.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * ステージデータ
 */
class StageData implements Serializable{
  int width, height;
  /**
   * Passed to every object and to the floor as the perspective divisor when they place themselves.
   */
  int viewHeight;
  /**
   * Depth of the floor, or -400 when the stage has no floor; read through getFloorDepth.
   */
  int floorDepth;
  /**
   * Per-channel mean and standard deviation, with index 0 red, 1 green and 2 blue, since
   * StagePicture takes bits 16, 8 and 0 of each palette entry.
   */
  int[] average;
  int[] dist;
  StageFloorObj floorObj;
  StageObj[] stageObj;

  /**
   * コンストラクタ
   * @param floor ステージ上の床オブジェクト
   * @param stage ステージ上の通常オブジェクト
   * @param w,h ステージの大きさ(画面外も含め全体のサイズ)
   * @param vh 画面の高さ
   */
  StageData(StageFloorObj floor,StageObj[] stage,int w,int h,int vh){
    floorObj = floor;
    stageObj = stage;
    width = w;
    height = h;
    viewHeight = vh;
    if(floor==null) floorDepth = -400;
    else floorDepth = floor.depth;
    
    /* 画像の平均と分散を求める */
    average = new int[3];
    dist = new int[3];
    calcAverage();
    
    // init builds the pictures' images and resets each object's animation, so the stage can be
    // drawn straight after construction.
    init();
  }
  
  
  /**
   * ステージ平均・分散計算メソッド(コンストラクタ内のみで呼び出し)
   */
  final void calcAverage(){
    // The fixed grey values are used only when both floor and objects are null.
    if(floorObj==null && stageObj==null){
      /* 何もないときはグレー */
      average[0] = average[1] = average[2] = 127;
      dist[0] = dist[1] = dist[2] = 48;
    }else{
      // ave first gathers weighted colour sums and total the matching weight; the variance pass
      // needs the mean, so the sum loops must finish first.
      double ave[] = new double[3];
      double varience[] = new double[3];
      double total = 0; // 重み付きの総画素数
      
      if(floorObj!=null){
        // 床オブジェクトの平均値
        total += floorObj.addAverageVal(ave);
      }
      if(stageObj!=null){
        // ステージ上のオブジェクトの平均値
        for(int i=0;i<stageObj.length;i++){
          total += stageObj[i].addAverageVal(ave);
        }
      }
      for(int i=0;i<ave.length;i++){
        // The division writes back into ave, so the variance pass measures deviations from the
        // mean and not from the raw sums; e.g. a sum of 2550 over weight 10 gives 255.
        average[i] = (int)(ave[i] /= total);
      }
      if(floorObj!=null){
        // 床オブジェクトの分散値
        floorObj.addDistVal(ave,varience);
      }
      if(stageObj!=null){
        // ステージ上のオブジェクトの分散値
        for(int i=0;i<stageObj.length;i++){
          stageObj[i].addDistVal(ave,varience);
        }
      }
      for(int i=0;i<varience.length;i++){
        // Standard deviation is the square root of the weighted variance; e.g. squared deviations
        // summing to 4000 over weight 10 give sqrt(400)=20.
        dist[i] = (int)Math.sqrt(varience[i]/total);
      }
    }
  }
  
  
  
  
  /**
   * bmpファイルの読み込み
   */
  static final StageData loadBmpStage(File file) throws IOException{
    // BmpData256 decodes the file, and the image then goes through the BufferedImage overload.
    BmpData256 bmp = new BmpData256(file);
    return loadBmpStage(bmp.getImage());
  }
  /**
   * bmpファイルの読み込み(BufferedImage変換)
   */
  static final StageData loadBmpStage(BufferedImage bmp) throws IOException{
    // Needs at least 160 by 480 pixels and an indexed colour model, because the model is cast to
    // IndexColorModel.
    if(bmp.getWidth()<160){
      throw new IOException("ステージ画像の大きさが不正です");
    }
    if(bmp.getHeight() < 480){
      throw new IOException("ステージ画像の大きさが不正です");
    }
    // 背景画像の上半分と下半分を横に並べる
    BufferedImage img = new BufferedImage(bmp.getWidth()*2,bmp.getHeight()/2,
                                          BufferedImage.TYPE_BYTE_INDEXED, (IndexColorModel)bmp.getColorModel());
    // 上半分を左側へ
    img.createGraphics().drawImage(bmp,0,0,null);
    // 下半分を右側へ
    img.createGraphics().drawImage(bmp,bmp.getWidth(),-bmp.getHeight()/2,null);
    // Example: a 320x480 bitmap becomes a 640x240 strip. It is wrapped in one StageObj at depth
    // -1024, which StageObj folds to 0 (no parallax), and loopback 1 on a single image makes it
    // repeat forever. Its keyframe has y 0x100000, alpha 0 and time 1.
    StageObj[] obj = new StageObj[1];
    obj[0] = new StageObj(
            new StageImage(new StagePicture(img),
                           0,0x100000,0,0,1),
            -1024,1);
    // No floor is given, so floorDepth becomes -400; the view height is 224.
    return new StageData(null, obj, bmp.getWidth()*2,bmp.getHeight()/2,224);
  }
  
  /**
   * ステージデータの読み込み
   */
  static final StageData load(InputStream in) throws IOException{
    StageData st = null;
    try{
      // A class outside the allowlist raises InvalidClassException, which, like any other failure,
      // is printed and turned into an IOException.
      ObjectInputStream is = openStageStream(in);
      st = (StageData)is.readObject();
      is.close();
    }catch(InvalidClassException ex){
      System.err.println(ex.getMessage());
      ex.printStackTrace();
      throw new IOException("ストリームからのステージデータ読み取りに失敗しました。");
    }catch(Exception ex){
      System.err.println(ex.getMessage());
      ex.printStackTrace();
      throw new IOException("ストリームからのステージデータ読み取りに失敗しました。");
    }
    // Animation counters and images are transient, so init must rebuild them after reading.
    st.init();
    return st;
  }
  /**
   * ステージデータの読み込み
   */
  static final StageData load(File file) throws IOException{
    StageData st = null;
    ZipFile zip = null;
    try{
      // The entry named stage holds the serialised object that save writes; the zip is closed in
      // finally whether or not reading succeeds.
      zip = new ZipFile(file);
      ObjectInputStream is
        = openStageStream(zip.getInputStream(zip.getEntry("stage")));
        st = (StageData)is.readObject();
      is.close();
    }catch(InvalidClassException ex){
      System.err.println(ex.getMessage());
      ex.printStackTrace();
      throw new IOException(file.getName()+"の読み取りに失敗しました。");
    }catch(Exception ex){
      System.err.println(ex.getMessage());
      ex.printStackTrace();
      throw new IOException(file.getName()+"の読み取りに失敗しました。");
    }finally{
      if(zip!=null) zip.close();
    }
    st.init();
    return st;
  }
  
  /**
   * ステージデータを構成するクラスのみを読み込むストリームを生成
   */
  private static ObjectInputStream openStageStream(InputStream in) throws IOException{
    // resolveClass runs for each class descriptor in the stream, so a name failing isStageClass
    // stops reading before that class is loaded.
    return new ObjectInputStream(in){
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException{
        if(!isStageClass(desc.getName())){
          throw new InvalidClassException(desc.getName(), "ステージデータに含まれないクラスです");
        }
        return super.resolveClass(desc);
      }
    };
  }
  
  /**
   * ステージデータを構成するクラスかどうかを判定
   */
  private static boolean isStageClass(String name){
    // Arrays are unwrapped: "[[I" reduces to the one-letter code "I" and passes;
    // "[Ljava.lang.String;" reduces to "java.lang.String" and is checked like a plain name; any
    // other array form is refused.
    String n = name;
    if(n.startsWith("[")){
      while(n.startsWith("[")) n = n.substring(1);
      if(n.length()==1) return true;
      if(n.startsWith("L") && n.endsWith(";")) n = n.substring(1, n.length()-1);
      else return false;
    }
    String own = StageData.class.getName();
    // pkg ends with a dot, so only classes in this package pass, plus AffineTransform (the floor's
    // xform field) and String.
    String pkg = own.substring(0, own.lastIndexOf('.')+1);
    return n.startsWith(pkg)
        || n.equals("java.awt.geom.AffineTransform")
        || n.equals("java.lang.String");
  }
  
  /** 
   * ファイル保存 
   */
  final void save(File file) throws IOException{
    ZipOutputStream zo = null;
    try{
      // Writes the single "stage" entry that load(File) reads. A failure is printed and thrown to
      // the caller as an IOException.
      zo = new ZipOutputStream(new FileOutputStream(file));
      try{
        // Level 9 is the strongest Deflater setting; if it is refused, the exception is ignored
        // and the default level stays.
        zo.setLevel(9);
      }catch(IllegalArgumentException i){}
      zo.putNextEntry(new ZipEntry("stage"));
      ObjectOutputStream out = new ObjectOutputStream(zo);
      out.writeObject(this);
      out.flush();
      out.close();
    }catch(Exception ex){
      System.err.println(ex.getMessage());
      ex.printStackTrace();
      throw new IOException(file.getName()+"の保存に失敗しました。");
    }finally{
      if(zo!=null) zo.close();
    }
  }
  
  
  
  
  /**
   * Called by the constructor and after both load methods; the objects' init also builds their
   * pictures' images.
   */
  void init(){
    if(floorObj!=null){
      floorObj.init();
    }
    if(stageObj!=null){
      for(int i=0;i<stageObj.length;i++){
        stageObj[i].init();
      }
    }
  }
  
  
  /**
   * 床の深度を転送
   */
  final int getFloorDepth(){
    return floorDepth;
  }
  
  /**
   * 背景PaintObjをセットする
   * @param o セットするPaintObj
   * @param pos プレイヤーの中心点
   * @param advance 進行フラグ
   * @param hitbox ヒットボックスまで表示させるかを決める(-1=表示しない、0~n=番号に対応)
   */
  final void setPaintObj(PaintObj o,int[] pos,boolean advance,int hitbox){
    // Each object gets hitbox!=i, so only the object at index hitbox receives false; the floor
    // receives true unless hitbox is -1, with offset 0. Example: hitbox 1 with three objects
    // passes true, false, true.
    for(int i=0;i<stageObj.length;i++){
      stageObj[i].setPaintObj(o,viewHeight,pos,advance,hitbox!=i);
    }
    if(floorObj!=null){
      floorObj.setPaintObj(o,viewHeight,pos,0,advance,hitbox!=-1);
    }
  }
  /**
   * 背景PaintObjをセットする
   * @param o セットするPaintObj
   * @param pos プレイヤーの中心点
   * @param offset 床の縦方向のオフセット
   * @param advance 進行フラグ
   * @param hitbox ヒットボックスまで表示させるかを決める(false=表示しない)
   */
  final void setPaintObj(PaintObj o,int[] pos,int offset,boolean advance,boolean hitbox){
    // Unlike the overload above, one flag goes to every object and to the floor, and the floor
    // gets the caller's vertical offset.
    for(int i=0;i<stageObj.length;i++){
      stageObj[i].setPaintObj(o,viewHeight,pos,advance,hitbox);
    }
    if(floorObj!=null){
      floorObj.setPaintObj(o,viewHeight,pos,offset,advance,hitbox);
    }
  }
  /**
   * 空きのあるPaintObjの最大値を返す
   */
  final int getMaxPaintObj(){
    // Each object asks for one slot and one more is added for the player; the floor is not
    // counted.
    int num=0;
    for(int i=0;i<stageObj.length;i++){
      num += stageObj[i].getMaxPaintObj();
    }
    /* プレイヤーの空きを追加 */
    num ++;
    return num;
  }
}
