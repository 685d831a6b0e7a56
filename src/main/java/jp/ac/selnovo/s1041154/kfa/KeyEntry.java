/*
 * Builds the default keyboard bindings as arrays of immutable KeyEntry records, each tying an AWT
 * key code to an Input code and a flag that separates direction keys from buttons. A caller picks
 * one of two preset layouts by number and gets back a fresh 16-slot array.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.event.KeyEvent;
import java.io.Serializable;

final class KeyEntry implements Serializable{
/**
 * Layout 0 uses letter keys and layout 1 the numeric keypad. Any other value matches neither
 * branch, so the method returns 16 null slots, which callers must not dereference.
 */
static final KeyEntry[] getDefaultKeyEntry(int set){
  KeyEntry[] entrys = new KeyEntry[16];
  
  //default
  if( set == 0 ){
    //keys
    entrys[ 0] = new KeyEntry(KeyEvent.VK_N , Input.key2 ,true );
    // Key masks each pair two bits, as Input.key2 is 0x202. These are the pairs KeyInput.update
    // tests.
    entrys[ 1] = new KeyEntry(KeyEvent.VK_G , Input.key4 ,true );
    entrys[ 2] = new KeyEntry(KeyEvent.VK_J , Input.key6 ,true );
    entrys[ 3] = new KeyEntry(KeyEvent.VK_Y , Input.key8 ,true );
    // A single key can drive two directions by appearing in two entries with the same key code,
    // e.g. B gives key2 and key4 together. Slots 4 to 11 hold these four paired keys.
    entrys[ 4] = new KeyEntry(KeyEvent.VK_B , Input.key2 ,true );
    entrys[ 5] = new KeyEntry(KeyEvent.VK_B , Input.key4 ,true );
    entrys[ 6] = new KeyEntry(KeyEvent.VK_M , Input.key2 ,true );
    entrys[ 7] = new KeyEntry(KeyEvent.VK_M , Input.key6 ,true );
    entrys[ 8] = new KeyEntry(KeyEvent.VK_T , Input.key4 ,true );
    entrys[ 9] = new KeyEntry(KeyEvent.VK_T , Input.key8 ,true );
    entrys[10] = new KeyEntry(KeyEvent.VK_U , Input.key6 ,true );
    entrys[11] = new KeyEntry(KeyEvent.VK_U , Input.key8 ,true );
    //buttons
    entrys[12] = new KeyEntry(KeyEvent.VK_Z , Input.button1 ,false);
    // Buttons take iskey false, and that flag is the only field marking them apart from the
    // direction entries.
    entrys[13] = new KeyEntry(KeyEvent.VK_X , Input.button2 ,false);
    entrys[14] = new KeyEntry(KeyEvent.VK_A , Input.button3 ,false);
    entrys[15] = new KeyEntry(KeyEvent.VK_S , Input.button4 ,false);
  }
  // The keypad digits line up with the keyN names, so NUMPAD1 yields key2 plus key4, mirroring the
  // B pair in layout 0.
  if( set == 1){
    //keys
    entrys[ 0] = new KeyEntry(KeyEvent.VK_NUMPAD2, Input.key2 ,true );
    entrys[ 1] = new KeyEntry(KeyEvent.VK_NUMPAD4, Input.key4 ,true );
    entrys[ 2] = new KeyEntry(KeyEvent.VK_NUMPAD6, Input.key6 ,true );
    entrys[ 3] = new KeyEntry(KeyEvent.VK_NUMPAD8, Input.key8 ,true );
    entrys[ 4] = new KeyEntry(KeyEvent.VK_NUMPAD1, Input.key2 ,true );
    entrys[ 5] = new KeyEntry(KeyEvent.VK_NUMPAD1, Input.key4 ,true );
    entrys[ 6] = new KeyEntry(KeyEvent.VK_NUMPAD3, Input.key2 ,true );
    entrys[ 7] = new KeyEntry(KeyEvent.VK_NUMPAD3, Input.key6 ,true );
    entrys[ 8] = new KeyEntry(KeyEvent.VK_NUMPAD7, Input.key4 ,true );
    entrys[ 9] = new KeyEntry(KeyEvent.VK_NUMPAD7, Input.key8 ,true );
    entrys[10] = new KeyEntry(KeyEvent.VK_NUMPAD9, Input.key6 ,true );
    entrys[11] = new KeyEntry(KeyEvent.VK_NUMPAD9, Input.key8 ,true );
    //buttons
    entrys[12] = new KeyEntry(KeyEvent.VK_DOWN  , Input.button1 ,false);
    entrys[13] = new KeyEntry(KeyEvent.VK_RIGHT , Input.button2 ,false);
    entrys[14] = new KeyEntry(KeyEvent.VK_LEFT  , Input.button3 ,false);
    entrys[15] = new KeyEntry(KeyEvent.VK_UP    , Input.button4 ,false);
  }
  return entrys;
}
  final int keyCode;
  final int inputCode;
  /**
   * Set true for direction entries and false for buttons.
   */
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
