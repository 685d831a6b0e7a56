package jp.ac.selnovo.s1041154.kfa;

import java.awt.event.KeyEvent;
import java.io.Serializable;

/**
 * Binds one key code to an input bit mask. iskey true means a held key folded into
 * KeyInput.keyflag; false means a button tracked for press and release edges.
 */
final class KeyEntry implements Serializable{
/**
 * Sets 0 and 1 fill all 16 slots; any other value returns an array of 16 nulls.
 */
static final KeyEntry[] getDefaultKeyEntry(int set){
  KeyEntry[] entrys = new KeyEntry[16];
  
  //default
  if( set == 0 ){
    //keys
    entrys[ 0] = new KeyEntry(KeyEvent.VK_N ,  514 ,true );
    // Key masks each pair two bits: 514=0x202, 4104=0x1008, 2064=0x810, 16448=0x4040. These are
    // the pairs KeyInput.update tests.
    entrys[ 1] = new KeyEntry(KeyEvent.VK_G , 4104 ,true );
    entrys[ 2] = new KeyEntry(KeyEvent.VK_J , 2064 ,true );
    entrys[ 3] = new KeyEntry(KeyEvent.VK_Y ,16448 ,true );
    // A key listed twice ORs both masks on one press, and update then folds the pair into a
    // combined code.
    entrys[ 4] = new KeyEntry(KeyEvent.VK_B ,  514 ,true );
    entrys[ 5] = new KeyEntry(KeyEvent.VK_B , 4104 ,true );
    entrys[ 6] = new KeyEntry(KeyEvent.VK_M ,  514 ,true );
    entrys[ 7] = new KeyEntry(KeyEvent.VK_M , 2064 ,true );
    entrys[ 8] = new KeyEntry(KeyEvent.VK_T , 4104 ,true );
    entrys[ 9] = new KeyEntry(KeyEvent.VK_T ,16448 ,true );
    entrys[10] = new KeyEntry(KeyEvent.VK_U , 2064 ,true );
    entrys[11] = new KeyEntry(KeyEvent.VK_U ,16448 ,true );
    //buttons
    entrys[12] = new KeyEntry(KeyEvent.VK_Z ,    1 ,false);
    entrys[13] = new KeyEntry(KeyEvent.VK_X ,    2 ,false);
    entrys[14] = new KeyEntry(KeyEvent.VK_A ,    4 ,false);
    entrys[15] = new KeyEntry(KeyEvent.VK_S ,    8 ,false);
  }
  if( set == 1){
    //keys
    entrys[ 0] = new KeyEntry(KeyEvent.VK_NUMPAD2,  514 ,true );
    entrys[ 1] = new KeyEntry(KeyEvent.VK_NUMPAD4, 4104 ,true );
    entrys[ 2] = new KeyEntry(KeyEvent.VK_NUMPAD6, 2064 ,true );
    entrys[ 3] = new KeyEntry(KeyEvent.VK_NUMPAD8,16448 ,true );
    entrys[ 4] = new KeyEntry(KeyEvent.VK_NUMPAD1,  514 ,true );
    entrys[ 5] = new KeyEntry(KeyEvent.VK_NUMPAD1, 4104 ,true );
    entrys[ 6] = new KeyEntry(KeyEvent.VK_NUMPAD3,  514 ,true );
    entrys[ 7] = new KeyEntry(KeyEvent.VK_NUMPAD3, 2064 ,true );
    entrys[ 8] = new KeyEntry(KeyEvent.VK_NUMPAD7, 4104 ,true );
    entrys[ 9] = new KeyEntry(KeyEvent.VK_NUMPAD7,16448 ,true );
    entrys[10] = new KeyEntry(KeyEvent.VK_NUMPAD9, 2064 ,true );
    entrys[11] = new KeyEntry(KeyEvent.VK_NUMPAD9,16448 ,true );
    //buttons
    entrys[12] = new KeyEntry(KeyEvent.VK_DOWN  ,    1 ,false);
    entrys[13] = new KeyEntry(KeyEvent.VK_RIGHT ,    2 ,false);
    entrys[14] = new KeyEntry(KeyEvent.VK_LEFT  ,    4 ,false);
    entrys[15] = new KeyEntry(KeyEvent.VK_UP    ,    8 ,false);
  }
  return entrys;
}
  final int keyCode;
  final int inputCode;
  final boolean iskey;
  //---------------
  //- constructor -
  //---------------
  KeyEntry(final int k, final int i, final boolean jk){
    keyCode   = k;
    inputCode = i;
    iskey     = jk;
  }
}
