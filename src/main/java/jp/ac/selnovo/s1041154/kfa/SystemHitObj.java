/*
 * Manages a static pool of hit-mark objects and a table of hit animations indexed by player number
 * (0–1), color (0–2) and count (0–6). addImage appends a frame to one slot and copies the result
 * to every slot with equal or higher color and count, then grows the pool to that animation's
 * total frame time. setAlive starts one slot's animation on the highest-indexed free object and
 * moves that object to the end of the pool. frameUp and setAllPaintObj act on the whole pool.
 */
package jp.ac.selnovo.s1041154.kfa;

final class SystemHitObj extends SystemObj{

  static SystemImage [][] [] [] images = new SystemImage[2][3][7][];
  static SystemHitObj [] hitObj = new SystemHitObj[0];


  SystemHitObj(){
    super( null , HIT_MARK );
  }//

  public static void init(){
    for( int i = 0 ; i < images.length ; i++)
      for( int j = 0 ; j < images[i].length ; j++)
        for( int k = 0 ; k < images[i][j].length ; k++)
          images[i][j][k] = new SystemImage[0];

  }//


  public static void addImage( SystemImage newimage , int playerNo , int color , int count ){
    // A null first slot means the table was never filled, so every slot first gets an empty array.
    if( images[0][0][0] == null )init();
    SystemImage [] tempI = null;
    for( int l = 0  ; l <= color ;l++)
      for( int k = 0 ; k <= count ; k++)
        // 手前の枠と配列を共有している場合は新しい配列を作る
        if(!( ( l == color ) && ( k == count )) )
          if( images[ playerNo ][ l ][k] == images[ playerNo ][color][count] ){
            tempI = new SystemImage[1];
            tempI[0] = newimage;
            break;
          }
    // After addImage(a,0,0,0), every slot of player 0 holds {a}. A call to addImage(b,0,1,2) then
    // finds [0][0][0] sharing that array and starts fresh with {b}. A later addImage(c,0,1,2)
    // finds no earlier slot holding {b}, so it reaches this branch and appends, giving {b,c}.
    if( tempI == null ){
      tempI = new SystemImage[ images[ playerNo ][color][count].length + 1];
      System.arraycopy( images[ playerNo ][color][count] , 0 , tempI , 0 , images[ playerNo ][color][count].length );
      tempI[ tempI.length - 1 ] = newimage;
    }
    // The result overwrites every slot at this color or above and this count or above, replacing
    // anything set there earlier.
    for( int l = color ; l < images[ playerNo ].length ;l++)
      for( int k = count ; k < images[ playerNo ][l].length ; k++)
        images[ playerNo ][l][k] = tempI;

    int totalNum = 0;
    int i;
    for( i = 0 ; i < tempI.length ; i++)
      totalNum += tempI[i].time;

    // The pool only grows, to the summed frame time of this slot's animation.
    if(  hitObj.length < totalNum ){
      SystemHitObj [] temp2;
      temp2 = new SystemHitObj[totalNum];
      System.arraycopy( hitObj , 0 , temp2 , 0 , hitObj.length );
      for( i = hitObj.length ; i < temp2.length ; i++)
        temp2[i] = new SystemHitObj();
      hitObj = temp2;
    }

  }//

  public static void killAll(){
    for( int i = 0 ; i < hitObj.length ; i++)
      hitObj[i].setAlive( false );

  }//
  public static void setAlive( int playerNo , int color , int count , int x , int y , boolean flipped ){
    // Takes the highest-indexed dead object; when every object is alive, the call does nothing.
    int index = hitObj.length - 1;
    while( 0 <= index ){
      if( hitObj[index].isAlive ){
        index--;
        continue;
      }
      hitObj[index].systemImage = images[playerNo][color][count];
      hitObj[index].setAlive( true , x , y , flipped );

      // 使用したオブジェクトを配列の末尾へ移す
      SystemHitObj temp = hitObj[index];
      for( int k = index + 1 ; k < hitObj.length ; k++)
        hitObj[k - 1] = hitObj[k];
      hitObj[ hitObj.length - 1 ] = temp;
      break;
    }

  }//
  public static void frameUp(){
    for( int i = 0 ; i < hitObj.length ; i++)
      if( hitObj[i].isAlive )
        hitObj[i].frame++;
  }//

  public static void setAllPaintObj( PaintObj po , Chara c1 , Chara c2 , int [] color , int absColor  ){
    for( int i = 0 ; i < hitObj.length ; i++)
      hitObj[i].setPaintObj( po , c1 , c2 , color , absColor );

  }//
  public static int getMaxHitPaintObj(){
    return hitObj.length;

  }//

}//
