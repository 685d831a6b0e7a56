/*
 * Turns keyboard events into bitmask input for a character. Direction keys set bits in keyflag
 * while held; button keys record a press edge in buttonflag's low bits and a release edge four
 * bits higher, with holdflag tracking which buttons are down. Each frame, update() copies these
 * into updateKey and updateButton and clears the edges, and check() runs update() before handing
 * the input to the character's command list.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.event.KeyEvent;

final class KeyInput extends Input {

    final KeyEntry[] keyEntry;
    int keyflag = 0;
    int buttonflag = 0;
    int holdflag = 0; //押下状態(リリース検出用)

    KeyInput(KeyEntry[] e) {
        keyEntry = e;
    }

    /**
     * holdflag is kept, so a button still held across a reset reports no new press.
     */
    final void reset() {
        super.reset();
        buttonflag = 0;
        keyflag = 0;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        for (int i = 0; i < keyEntry.length;i++) {
            if(e.getKeyCode() == keyEntry[i].keyCode) {
                if(keyEntry[i].iskey)
                {
                    keyflag |= keyEntry[i].inputCode;
                }
                else
                {
                    // Repeated keyPressed events for a held key add no second press edge.
                    if((holdflag & keyEntry[i].inputCode) == 0)
                    {
                        buttonflag |= keyEntry[i].inputCode;
                    }
                    holdflag |= keyEntry[i].inputCode;
                }
            }
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        for (int i = 0; i < keyEntry.length; i++) {
            if (e.getKeyCode() == keyEntry[i].keyCode) {
                if (keyEntry[i].iskey) {
                    keyflag &= ~keyEntry[i].inputCode;
                }
                else {
                    if ((holdflag & keyEntry[i].inputCode) != 0) {
                        // Release bit sits four bits above the press bit: code 0x1 sets 0x10.
                        buttonflag |= (keyEntry[i].inputCode << 4);
                    }
                    holdflag &= ~keyEntry[i].inputCode;
                }
            }
        }
    }

    final void update() {
        super.update();
        
        updateKey = keyflag;

        //縦と横の入力が同時にある場合、斜めの入力を生成する。
        if( (updateKey & key2) != 0 &&
            (updateKey & key4) != 0 ) {

            updateKey |= key1;
        }
        if( (updateKey & key2) != 0 &&
            (updateKey & key6) != 0 ) {

            updateKey |= key3;
        }
        if( (updateKey & key4) != 0 &&
            (updateKey & key8) != 0 ) {

            updateKey |= key7;
        }
        if( (updateKey & key6) != 0 &&
            (updateKey & key8) != 0 ) {

            updateKey |= key9;
        }

        //斜めの入力があれば、それだけを残す。
        if ((updateKey & key1) != 0) {
            updateKey &= key1;
        }
        if ((updateKey & key3) != 0) {
            updateKey &= key3;
        }
        if ((updateKey & key7) != 0) {
            updateKey &= key7;
        }
        if ((updateKey & key9) != 0) {
            updateKey &= key9;
        }
        if(updateKey == 0x0000)
        {
            updateKey = keyN;
        }
        
        // With holdflag 0x1 and buttonflag 0x1 this gives 0xE000 | 0x100 | 0x1 = 0xE101.
        updateButton = (~holdflag << 12 & 0xf000) | (holdflag << 8) | buttonflag;
        // Clearing edges reports each press or release in one update only.
        buttonflag = 0;
    }

    
    
    void check(boolean b) {
        update();
        if (chara == null) {
            return;
        }
        // When b is false, the current history slot is zeroed before command matching.
        if(!b)
        {
            buttonHist[now] = 0;
        }
        chara.commandlist.catchInput(this, chara.mainCharaObj.direct, Chara.isGohkiMode);
    }
}
