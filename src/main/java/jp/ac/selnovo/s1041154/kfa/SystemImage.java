/*
 * Holds one animation frame: a bitmap plus the placement, scale, angle, depth, blend and timing
 * values that the drawing code reads from its fields. The file constructor loads a 256-color BMP
 * and keeps going with a null image if loading fails; the size and centre getters report 0 for
 * that null image. The key methods here are defaults that ignore the key. SystemKeyImage overrides
 * them to build the bitmap from a mask.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class SystemImage{

  public SystemImage(){

  }//
  BufferedImage image;
  /**
   * Frame duration; the pool classes sum it over an animation to size their object pools.
   */
  int time;
  int depth;
  int key;
  int drawType;
  int alpha;
  int thetax;
  int thetay;
  int loopback;
  double x;
  double y;
  double sx;
  double sy;
  AlphaClip alphaClip;
  boolean flipable;

  public SystemImage( String filename , AlphaClip alphaClip ,
                      boolean flipable , double x , double y  , double sx , double sy , int thetax , int thetay , int depth , int key ,
                      int drawType , int alpha , int loopback , int time )throws IOException{
    try{

      image = new BmpData256( new File( filename ) , true  ).getImage();
    }catch( IOException e ){
      this.image = null;
      System.err.println( e.getMessage() );
      e.printStackTrace();
    }//
    this.alphaClip = alphaClip;
    this.flipable = flipable;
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

  public SystemImage( BufferedImage image , AlphaClip alphaClip ,
                      boolean flipable , double x , double y  , double sx , double sy , int thetax , int thetay , int depth , int key ,
                      int drawType , int alpha , int loopback , int time )throws IOException{
    this.image = image;
    this.alphaClip = alphaClip;
    this.flipable = flipable;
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


  public  int getWidth(){
    if( image == null )return 0;
    return image.getWidth();
  }//
  public int getHeight(){
    if( image == null )return 0;
    return image.getHeight();
  }//
  public int getCenterX(){
    if( image == null )return 0;
    // Integer division rounds down, so an image 5 pixels wide has centre 2.
    return image.getWidth() / 2;
  }//
  public int getCenterY(){
    if( image == null )return 0;
    return image.getHeight() / 2;
  }//


  /**
   * Returns alpha unchanged whatever the link.
   */
  public int trancerateKey( int alpha , int link ){
    return alpha;
  }
  public int[] getDatapix(){
    return null;
  }//

  public int getKey(){
    // Fixed value; the subclass instead returns the last key it composed with.
    return 127;
  }//
  public void resetKey(){

  }//

  public BufferedImage getImage( int key ){
    return this.image;
  }//

}//
