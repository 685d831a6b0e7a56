/*
 * Builds a frame whose visible pixels depend on a key. A colour image (datapix) is combined with a
 * per-pixel mask (maskpix), and getImage writes the result straight into the int buffer behind the
 * BufferedImage, so the returned image changes in place. The constructors load or accept the two
 * pixel sets, check that their sizes match, and record the range of mask thresholds in minkey and
 * maxkey. Each one runs the parameter-only constructor first, which also fills the shared
 * maskArray lookup. trancerateKey turns a raw value into key scale by link code, and getImage
 * recomposes only when that key changes in a way the mask can show.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;

public class SystemKeyImage extends SystemImage{

  /** 合成結果の画素 */
  int [] pix;

  /** 合成前の画像 */
  int [] datapix;

  /** マスク画像 */
  int [] maskpix;

  /** 前回のアルファの値 */
  int [] prevkey;

  /** 属性 */
  boolean maskDirect;
  /**
   * Lowest and highest value of 255 minus each mask entry; getImage skips recomposing when the old
   * and new keys both fall outside this range on the same side.
   */
  int minkey,maxkey;

  /**
   * Lookup of 512 words: the first 256 are zero and the rest all ones. maskArray[key + mask] &
   * pixel therefore keeps the pixel only when key + mask is at least 256.
   */
  final static int [] maskArray = new int[0x200];

  /**
     合成用画像を指定して生成
  */
  public SystemKeyImage( String image , String mask , AlphaClip alphaClip ,
                         boolean flipable, boolean maskDirect, double x , double y  , double sx , double sy , int thetax , int thetay , int depth , int key ,
                         int drawType , int alpha , int loopback , int time )throws IOException{
    this( alphaClip ,  flipable,  maskDirect,  x ,  y  ,  sx ,  sy ,  thetax ,  thetay ,  depth ,  key ,
          drawType , alpha ,  loopback ,  time );
    // Held in a one-element array so that instances made by the copy constructor share the last
    // key along with the pixel buffers.
    prevkey = new int[1];
    prevkey[0] = 0;

    int width = setdatapix( image );
    setmaskpix( mask );

    // Height is the pixel count divided by the width. pix below is the image's own raster data, so
    // writing into pix changes the image.
    this.image = new BufferedImage( width , datapix.length / width , BufferedImage.TYPE_INT_ARGB );
    pix = ( (DataBufferInt)this.image.getRaster().getDataBuffer()).getData();

    // Starting values outside the 0–255 range make the first mask entry set both bounds.
    minkey = 256;
    maxkey = 0;
    for( int i = 0 ; i < maskpix.length ; i++ ){
      minkey = Math.min( minkey , 255 - maskpix[i] );
      maxkey = Math.max( maxkey , 255 - maskpix[i] );
    }//
   }//

  /**
     合成用画像を指定して生成
  */
  public SystemKeyImage( int [] datapix , String mask , AlphaClip alphaClip ,
                         boolean flipable, boolean maskDirect, double x , double y  , double sx , double sy , int thetax , int thetay , int depth , int key ,
                         int drawType , int alpha , int loopback , int time )throws IOException{
    this( alphaClip ,  flipable,  maskDirect,  x ,  y  ,  sx ,  sy ,  thetax ,  thetay ,  depth ,  key ,
          drawType , alpha ,  loopback ,  time );
    prevkey = new int[1];
    prevkey[0] = 0;

    this.datapix = datapix;
    // datapix must be assigned before setmaskpix, which checks the mask size against it; the width
    // is taken from the mask file.
    int width = setmaskpix( mask );

    this.image = new BufferedImage( width , datapix.length / width , BufferedImage.TYPE_INT_ARGB );
    pix = ( (DataBufferInt)this.image.getRaster().getDataBuffer()).getData();

    minkey = 256;
    maxkey = 0;
    for( int l = 0 ; l < maskpix.length ; l++ ){
      minkey = Math.min( minkey , 255 - maskpix[l] );
      maxkey = Math.max( maxkey , 255 - maskpix[l] );
    }//
  }//

  /**
     合成用画像を指定して生成
  */
  public SystemKeyImage( String image , int [] maskpix , AlphaClip alphaClip ,
                         boolean flipable, boolean maskDirect, double x , double y  , double sx , double sy , int thetax , int thetay , int depth , int key ,
                         int drawType , int alpha , int loopback , int time )throws IOException{
    this( alphaClip ,  flipable,  maskDirect,  x ,  y  ,  sx ,  sy ,  thetax ,  thetay ,  depth ,  key ,
          drawType , alpha ,  loopback ,  time );
    prevkey = new int[1];
    prevkey[0] = 0;

    int width = setdatapix( image );

    // The given mask is stored without the conversion that setmaskpix applies to mask files.
    if( datapix.length != maskpix.length ) throw new IOException( "マスクＢＭＰの サイズが不正です" );
    this.maskpix = maskpix;

    this.image = new BufferedImage( width , datapix.length / width , BufferedImage.TYPE_INT_ARGB );
    pix = ( (DataBufferInt)this.image.getRaster().getDataBuffer()).getData();

    minkey = 256;
    maxkey = 0;
    for( int l = 0 ; l < maskpix.length ; l++ ){
      minkey = Math.min( minkey , 255 - maskpix[l] );
      maxkey = Math.max( maxkey , 255 - maskpix[l] );
    }//
  }//


  /**
     合成用画像を指定して生成
  */
  public SystemKeyImage( int [] datapix , int [] mask , int width , AlphaClip alphaClip ,
                         boolean flipable, boolean maskDirect, double x , double y  , double sx , double sy , int thetax , int thetay , int depth , int key ,
                         int drawType , int alpha , int loopback , int time )throws IOException{
    this( alphaClip ,  flipable,  maskDirect,  x ,  y  ,  sx ,  sy ,  thetax ,  thetay ,  depth ,  key ,
          drawType , alpha ,  loopback ,  time );
    prevkey = new int[1];
    prevkey[0] = 0;
    if( datapix.length != mask.length )
      throw new IOException( "マスクＢＭＰの サイズが不正です" );
    this.datapix = datapix;
    this.maskpix = mask;


    // Width comes from the caller, and the height is datapix.length / width rounded down.
    this.image = new BufferedImage( width , datapix.length / width , BufferedImage.TYPE_INT_ARGB );
    pix = ( (DataBufferInt)this.image.getRaster().getDataBuffer()).getData();

    minkey = 256;
    maxkey = 0;
    for( int l = 0 ; l < maskpix.length ; l++ ){
      minkey = Math.min( minkey , 255 - maskpix[l] );
      maxkey = Math.max( maxkey , 255 - maskpix[l] );
    }//

  }//

  /**
     合成用画像を指定して生成
  */
  public SystemKeyImage( SystemKeyImage mask ,  AlphaClip alphaClip ,
                         boolean flipable, boolean maskDirect, double x , double y  , double sx , double sy , int thetax , int thetay , int depth , int key ,
                         int drawType , int alpha , int loopback , int time )throws IOException{
    this( alphaClip ,  flipable,  maskDirect,  x ,  y  ,  sx ,  sy ,  thetax ,  thetay ,  depth ,  key ,
          drawType , alpha ,  loopback ,  time );

    // Shares the image, buffers and prevkey with the source, so getImage on either instance
    // recomposes the same pixels that both return.
    this.image = mask.image;
    this.prevkey = mask.prevkey;
    this.datapix = mask.datapix;
    this.maskpix = mask.maskpix;
    this.pix = mask.pix;
    this.minkey = mask.minkey;
    this.maxkey = mask.maxkey;

  }//

  /**
     合成用画像なしで生成
  */
  public SystemKeyImage( AlphaClip alphaClip ,
                         boolean flipable,boolean maskDirect, double x , double y  , double sx , double sy , int thetax , int thetay , int depth , int key ,
                         int drawType , int alpha , int loopback , int time )throws IOException{
    // The last entry is still 0 only before the first fill, which sets it to all ones.
    if( maskArray[ maskArray.length - 1 ] == 0 ){
      for( int i = 0 ; i < 256 ; i++)
        maskArray[i] = 0x00000000;
      for( int i = 256 ; i < maskArray.length ; i++)
        maskArray[i] = 0xffffffff;
    }//

    this.alphaClip = alphaClip;
    this.flipable = flipable;
    this.maskDirect = maskDirect;
    this.x = x;
    this.y = y;
    this.sx = sx;
    this.sy = sy;
    this.thetax = thetax;
    this.thetay = thetay;
    this.depth = depth;
    this.drawType = drawType;
    this.alpha = alpha;
    this.loopback = loopback;
    this.time = time;
    this.key = key;

  }//

  private int setdatapix( String name )throws IOException{
    BmpData256 bmpData = new BmpData256( new File( name ) , true );
    byte [] pixels = bmpData.getPix();
    int [] palette = bmpData.getPaletteRGBs();
    datapix = new int[ bmpData.getWidth() * bmpData.getHeight() ];
    for( int i = 0 ; i < datapix.length ; i++)
      datapix[i] = palette[ 0xff & pixels[i] ];
    return bmpData.getWidth();
  }//
  private int setmaskpix( String name )throws IOException{
    BmpData256 bmpData = new BmpData256( new File( name ) );
    byte [] pixels = bmpData.getPix();
    int [] palette = bmpData.getPaletteRGBs();
    // Needs datapix already set; a mask with a different pixel count is rejected.
    if( datapix.length != bmpData.getWidth() * bmpData.getHeight() )
      throw new IOException( "マスクＢＭＰ："+name+" の サイズが不正です" );
    maskpix = new int[ bmpData.getWidth() * bmpData.getHeight() ];
    // Turns each palette colour into 255 minus its luminance, weighted 299/587/114 per thousand.
    // White becomes 0 and black becomes 255.
    for( int l = 0 ; l < palette.length ; l++)
      palette[l] = 255 -
        ( ( ( palette[l] & 0xff0000 ) >> 16 ) * 299 +
          ( ( palette[l] & 0x00ff00 ) >> 8 ) * 587 +
          ( ( palette[l] & 0x0000ff ) >> 0 ) * 114 ) / 1000;
    for( int l = 0 ; l < maskpix.length ; l++)
      maskpix[l] = palette[ 0xff & pixels[l] ];
    return bmpData.getWidth();
  }//

  /**
   * Rescales a raw value into the 0–256 key range used by getImage, by link code; other codes pass
   * through unchanged. For example, codes 220–223 treat the value as a percentage capped at 256
   * (50 gives 128, 150 gives 256), and code 151 scales by 256/8 (4 gives 128).
   */
  public int trancerateKey( int alpha , int link ){
    switch( link ){
    case 201:case 203: case 202: case 204: case 205:
    case 242: case 206: case 243: case 225: case 227:
    case 226: case 228:case 209: case 210:
      // Keeps only the bits above the low 16, so 0x800000 becomes 128.
      alpha = alpha >> 16;
      break;
    case 211 : case 212 :
      alpha = ( alpha / 10 ) >> 16;
      break;
    case 217:
      alpha *= 256;
      alpha /= 30;
      // Scales by 256 over 30, then divides by the ROUND_TIME entry chosen by the config's time
      // setting.
      alpha /= KfAlpha.ROUND_TIME[ KfAlpha.kfa.config.time ];
      break;
    case 220:  case 222:
    case 221 : case 223 :
      alpha = Math.min( 256 , alpha*256 / 100 );
      break;
    case 151 :
      alpha = ( alpha * 256 ) / 8;
      break;
    case 265 :
      alpha = 256;
      break;
    }
    return alpha;
  }//
  public BufferedImage getImage( int alpha ){
    int key = 0;
    // When alpha - 1 is a nonnegative int with low byte 255 (for example alpha 256 or 512), the
    // key is 256. Any other value keeps its low byte, so 300 gives 44 and 0 gives 0.
    if( ( ( alpha - 1 ) & 0x800000ff ) == 255 ) key = 256;
    else key = 0xff & alpha;

    // Inverts the key when maskDirect is false: 256 becomes 0 and 44 becomes 212.
    if( !maskDirect ) key = 256 - key;

    // 値が変わり、かつマスクの範囲にかかる場合のみ再合成する
    if( ( key != prevkey[0] ) &&
      !( minkey > prevkey[0] && minkey > key ) &&
      !( maxkey < prevkey[0] && maxkey < key ) ){
      int [] px = pix;
      int [] mpx = maskpix;
      int [] dpx = datapix;
      for( int i = 0 ; i < dpx.length ; i++ ){
        // A pixel with luminance L has mask 255 - L and shows when key + 255 - L >= 256, that is
        // when key > L. Key 101 shows a pixel of luminance 100 but blanks one of 101, and the
        // index key + mask never exceeds 511.
        px[i] = maskArray[ key + mpx[i] ] & dpx[i];
      }//
    }//
    prevkey[0] = key;

    return this.image;
  }//

  public int[] getDatapix(){
    return this.datapix;
  }//

  public int getKey(){
    return prevkey[0];
  }//

  public void resetKey(){
    // -1 differs from every key that getImage derives, so the key-change test passes on the next
    // call.
    prevkey[0] = -1;
  }//

}//
