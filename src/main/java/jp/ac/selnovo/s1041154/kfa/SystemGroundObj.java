/*
 * Keeps a static pool of ground effect objects and the animations they play, with animations
 * grouped by key offset from DOWN into three slots. addImages registers an animation and grows the
 * pool. setAlive later hands each animation of a key to a free pooled object, frameUp advances
 * live ones each tick, and setAllPaintObj passes drawing data to the whole pool. All state is
 * static, so addImages (or init) must run before the other methods touch the arrays.
 */
package jp.ac.selnovo.s1041154.kfa;

final class SystemGroundObj extends SystemObj{

  static SystemImage [][] [] images = null;
  static SystemGroundObj [] groundObj = null;


  SystemGroundObj(){
    super( null , DOWN );
  }//

  public static void init(){
    images = new SystemImage[3][0][];
    groundObj = new SystemGroundObj[0];
    for( int i = 0 ; i < images.length ; i++){
      for( int j = 0 ; j < images[i].length ; j++ )
        images[i][j] = new SystemImage[0];
    }

  }//


  public static void addImages( SystemImage [] newimages ,int key ){
    if( images == null )init();
    // Keys are stored relative to DOWN, so only DOWN, DOWN+1 and DOWN+2 fit the three slots.
    key -= DOWN;
    SystemImage [][] temp = new SystemImage[ images[key].length + 1][];
    System.arraycopy( images[key] , 0 , temp , 0 , images[key].length );
    temp[ temp.length - 1 ] = newimages;
    images[key] = temp;

    int count = 0;
    int totalNum = 0;
    int i;

    for( i = 0 ; i < newimages.length ; i++)
      count += newimages[i].time;
    for( i = 0 ; i < images.length ; i++)
      totalNum += images[i].length;
    // The pool size is the new animation's total frame time times the number of animations under
    // all keys. For example, frames timed 2 and 3, with two animations registered in all, give 10.
    // The pool only grows and keeps its existing objects.
    count *= totalNum;

    if(  groundObj.length < count ){
      SystemGroundObj [] temp2;
      temp2 = new SystemGroundObj[count];
      System.arraycopy( groundObj , 0 , temp2 , 0 , groundObj.length );
      for( i = groundObj.length ; i < temp2.length ; i++)
        temp2[i] = new SystemGroundObj();
      groundObj = temp2;
    }

  }//

  public static void killAll(){
    for( int i = 0 ; i < groundObj.length ; i++)
      groundObj[i].setAlive( false );

  }//
  public static void setAlive( int x , int y , boolean flipped , int key ){
    // Searches from the end downward for dead objects, one per animation of the key; once none
    // remain, the rest of the animations are not started.
    int index = groundObj.length - 1;
    key -= DOWN;
    for( int j = 0 ; j < images[key].length ; j++){
      while( 0 <= index ){
        if( groundObj[index].isAlive ){
          index--;
          continue;
        }
        groundObj[index].systemImage = images[key][j];
        groundObj[index].setAlive( true , x , y , flipped );

        // 使用したオブジェクトを配列の末尾へ移す
        SystemGroundObj temp = groundObj[index];
        for( int k = index + 1 ; k < groundObj.length ; k++)
          groundObj[k - 1] = groundObj[k];
        groundObj[ groundObj.length - 1 ] = temp;
        // Every object above index was already alive or just used, so the search resumes one
        // lower.
        index--;
        break;
      }
    }


  }//
  public static void frameUp(){
    for( int i = 0 ; i < groundObj.length ; i++)
      if( groundObj[i].isAlive )
        groundObj[i].frame++;
  }//

  public static void setAllPaintObj( PaintObj po , Chara c1 , Chara c2 , int [] color , int absColor  ){
    for( int i = 0 ; i < groundObj.length ; i++)
      groundObj[i].setPaintObj( po , c1 , c2 , color , absColor );

  }//
  public static int getMaxGroundPaintObj(){
    return groundObj.length;

  }//
}//
