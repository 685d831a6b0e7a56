/*
 * Holds one move's input sequence and tracks whether it was just entered. command, delay and iskey
 * describe the steps, each a button mask or a key mask with a frame window before it, and check()
 * runs once per frame, scanning the Input history back from the newest frame to find the steps in
 * reverse order. okcount[0] counts frames since the sequence matched (0 means no match), and
 * okcount[1] limits how far back the scan may reach. The copy constructor shares this array, so
 * copies match together. The result overloads add cancel, state, shot and spflag conditions to the
 * match.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.io.Serializable;

//********************************************************
//************ Commandクラス *************************
//********************************************************
final class Command implements Serializable{

    final Motion motion;

    // コマンド通知フラグ
    final int[] command;
    final int[] delay;
    final int spflag,shotflag;
    final boolean[] iskey,cancelflag,stateflag;

    final int[] okcount;
    Command( int[] command, int[] delay, boolean[] iskey,
    boolean[] cancelflag, boolean[] stateflag,
    int shotflag, int spflag, Motion motion ) {

        okcount = new int[2];
        this.command=command;this.delay=delay;
        this.iskey=iskey; this.cancelflag = cancelflag;
        this.stateflag = stateflag; this.shotflag = shotflag;
        this.spflag = spflag;	this.motion = motion;
    }
    Command( Command com, boolean[] cancelflag,
    boolean[] stateflag, int shotflag, int spflag, Motion motion ) {

        okcount = com.okcount;
        this.command = com.command; this.delay = com.delay;
        this.iskey = com.iskey; this.cancelflag = cancelflag;
        this.stateflag = stateflag; this.shotflag = shotflag;
        this.spflag = spflag; this.motion = motion;
    }
    /**
     * True only when delay is set and some step has a nonzero low byte.
     */
    final boolean isActiveCommand() {

        if ( delay!=null )
        for ( int i=command.length-1; 0<=i; i-- )
        if ( (command[i]&0xff)!=0 ) return true;

        return false;
    }
    final void setOff( int min ) {

        // Clears the match and limits the next scan to min frames of history.
        okcount[1]=min;okcount[0] = 0;
    }
    final void setOff() {

        // Limits the scan to as many frames as have passed since the last match, then clears the
        // match.
        okcount[1]=okcount[0];okcount[0]=0;
    }
    final void setOn() {

        // Marks a fresh match and empties the history window.
        okcount[0]=1;okcount[1]=0;
    }
    final void check(Input input, boolean isRight) {

        okcount[1]++;
        if (0<okcount[0]) {

            okcount[0]++;
            // A match expires once its age passes the last delay entry; with a last delay of 10,
            // okcount[0] reaches 11 and drops to 0.
            if ( okcount[0]>delay[delay.length-1] ) okcount[0]=0;
        }

        // i1 walks the steps from last to first, and i0 is the frames left in the current step's
        // window. Because i0 starts at 0, the last step must appear in the newest frame (min 0),
        // or the loop ends after one pass.
        int i0=0, i1=command.length-1,keyflag, prevkeyfrag = 0;
        for ( int min = 0; 0 <= i0 && min < okcount[1]; min++, i0-- ) {

            if ( !iskey[i1] &&
            ( input.getButtonflag2(min) & command[i1] ) ==command[i1] )
            {

                if ( -- i1 < 0) {

                    okcount[0] = 1; return;
                }
                // The earlier step must then appear within delay[i1] frames of this one.
                i0 = delay[i1];
            }
            if ( iskey[i1] ) 
            if ( command[i1] == Input.rollingkey ) {

                keyflag = input.getKeyflag2(min);
                // A single low bit in the key flag selects a fixed mask that is ORed into
                // prevkeyfrag. The step completes once the masks gathered across frames cover all
                // eight low bits, or at once when the flag equals rollingkey.
                if ( (keyflag&0xff)==1 ) { 

                    keyflag = 0xb;
                    prevkeyfrag |= 0xb;
                } else if ( (keyflag&0xff)==2 ) { 

                    keyflag = 0x7;
                    prevkeyfrag |= 0x7;
                } else if ( (keyflag&0xff)==4 ) { 

                    keyflag = 0x16;
                    prevkeyfrag |= 0x16;
                } else if ( (keyflag&0xff)==8 ) { 

                    keyflag = 0x29;
                    prevkeyfrag |= 0x29;
                } else if ( (keyflag&0xff)==16 ) { 

                    keyflag = 0x94;
                    prevkeyfrag |= 0x94;
                } else if ( (keyflag&0xff)==32 ) { 

                    keyflag = 0x68;
                    prevkeyfrag |= 0x68;
                } else if ( (keyflag&0xff)==64 ) { 

                    keyflag = 0xe0;
                    prevkeyfrag |= 0xe0;
                } else if ( (keyflag&0xff)==128 ) { 

                    keyflag = 0xd0;
                    prevkeyfrag |= 0xd0;
                } else if ( keyflag == Input.rollingkey ) {

                    prevkeyfrag = 0xff;
                }

                if ( prevkeyfrag == 0xff )
                {
                    // skip the frames that keep holding the same direction
                    do {
                        // After the do-while, min is the last frame that still shares a bit with
                        // keyflag, so the for loop's min++ resumes just past that run.
                        min++;
                    } while ( 0 <= --i0 && min < okcount[1] && ( keyflag & input.getKeyflag2(min) )!=0 );
                    min--;
                    if ( -- i1 < 0) {

                        okcount[0] = 1;
                        return;
                    }
                    prevkeyfrag = 0;
                    i0 = delay[i1];
                }

            } else if ( ( command[i1]&input.getKeyflag2(min)&
            (isRight?0x100ff:0x1ff00) )!=0 )
            {
                if ( -- i1 < 0) {

                    okcount[0] = 1;
                    return;
                }
                i0 = delay[i1];
            }
        }
    }
    final boolean result() { return okcount[0]!=0; }
    final boolean result(CharaObj[][]   chara, int maxspkey) {

        // The move must be matched, the shotflag character must not be shooting (or shotflag is
        // negative), and spflag must lie within ±maxspkey.
        return okcount[0]!=0 &&
        (shotflag < 0 || !chara[shotflag][0].isShot) &&
        -maxspkey<= spflag && spflag <= maxspkey;
    }
    final boolean result(CharaObj[][]   chara, int maxspkey, int cancel) {

        return 0<=cancel 
        && cancel<cancelflag.length && cancelflag[cancel]
        && okcount[0]!=0 &&
        (shotflag < 0 || !chara[shotflag][0].isShot ) &&
        -maxspkey<= spflag && spflag <= maxspkey;
    }
    final boolean result(CharaObj[][]   chara, int maxspkey, int cancel,
    int state) { 
        // Either the state (below 3) or the cancel index must allow the move; cancel is
        // bounds-checked against cancelflag.
        return ( state<3 && stateflag[state] ||
        0<=cancel && cancel<cancelflag.length && cancelflag[cancel] )
        && (shotflag < 0 || !chara[shotflag][0].isShot ) && 
        okcount[0]!=0 && -maxspkey<= spflag && spflag <= maxspkey;
    }
    final boolean result(int frame, CharaObj[][]   chara, int maxspkey,
    int cancel, boolean canNextmove
    ){

        // okcount[0] < frame keeps only fresh matches: with frame 3, a match aged 1 or 2 passes
        // and one aged 3 fails.
        return ( canNextmove || 
        0<=cancel && cancel<cancelflag.length && cancelflag[cancel] ) &&
        okcount[0]!=0 && okcount[0]<frame &&
        (shotflag < 0 || !chara[shotflag][0].isShot) &&
        -maxspkey<= spflag && spflag <= maxspkey;
    }
    final boolean result(int frame, CharaObj[][]   chara, int maxspkey, 
    int cancel, int state){ 
        return ( state<3 && stateflag[state] ||
        0<=cancel && cancel<cancelflag.length && cancelflag[cancel] ) &&
        (shotflag < 0 || !chara[shotflag][0].isShot) && okcount[0]<frame &&
        okcount[0]!=0 && -maxspkey<= spflag && spflag <= maxspkey;
    }
    final boolean result(CharaObj[][]   chara, int maxspkey, 
    int cancel, int state, int command){

        // Here command[0] must equal the given value instead of a recorded match, and okcount is
        // not consulted.
        return ( state<3 && stateflag[state] ||
        0<=cancel && cancel<cancelflag.length && cancelflag[cancel] )&&
        (shotflag < 0 || !chara[shotflag][0].isShot) &&
        this.command[0]==command &&
        -maxspkey<= spflag && spflag <= maxspkey;
    }
    final boolean result(CharaObj[][]   chara, int maxspkey, int cancel, 
    boolean canNext, int command){

        // Only cancel indices above 2 count here.
        return (canNext || 2<cancel && cancel<cancelflag.length && cancelflag[cancel]) &&
        (shotflag < 0 || !chara[shotflag][0].isShot) &&
        this.command[0]==command && -maxspkey<= spflag && spflag <= maxspkey;
    }
}
