/*
 * Reads a player's command list file into display lines for a move list. Each line's tokens give a
 * command string, an xy field, a time and a note. Invalid lines are skipped, and each run of them
 * after a valid line becomes one empty string. Valid commands are rewritten character by character
 * into a shorter form, then prefixed with a '*' flag and a two-character marker taken from xy.
 * read() closes the reader in the finally block once a tokenizer exists.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

final class CommandlistNoteReader extends ListReader {

    File comFile;
    CommandlistNoteReader( CharaFile file, int player ) {

        comFile = file.getFile( "command", ".lst", player );
    }

    final String[] read()
    throws IOException{

        getTokenizer( comFile );
        if( tokenizer == null ) return null;
        try {

        // データの読み込み=======================
        int i,j,addcom,repeat; 
        boolean isFirstLine = true;
        String com, note, time, xy, lower;
        ArrayList data = new ArrayList(256); 
        do {
            lineScanReady();
            // Token order is: number, command, an ignored string, xy, number, time, note.
            getNumToken();

            com = getStrToken();
            getStrToken();

            xy = getStrToken();
            getNumToken();

            time = getStrToken();
            note = getStrToken();
            // Rejects lines whose scan failed, whose note has '-' second, whose command starts
            // with '-' or '[' or is one character, two characters not led by a digit, or whose xy
            // is under three characters.
            if ( !checkScanLine() || note.length() >= 2 && note.charAt(1) == '-' || com.charAt(0) == '-'
            || com.charAt(0)=='[' || com.length() <= 1 || ( com.length() == 2 && 
            !Character.isDigit( com.charAt(0)) ) || xy.length() < 3 ) {

                // isFirstLine makes a run of rejected lines add a single separator, and none
                // before the first valid line.
                if ( !isFirstLine ) {
                    data.add("");
                    isFirstLine = true;
                }
                jumpThisLine();
                continue;
            }
            isFirstLine = false;
            lower = com.toLowerCase();

            // i indexes the lower-case original, j the rewritten string
            for ( i = 0, j = 0; i < lower.length(); i++,j++ )
            switch( lower.charAt(i) ) 
            {
                case 'k':
                case 'p':
                    // addcom comes from com, not lower, so the run compare is case-sensitive. A
                    // run of two or more extra copies or '?' that reaches the end becomes 連打:
                    // "kkk" gives "k連打", and i and j are set so the next i++ ends the loop.
                    addcom = com.charAt(j);
                    repeat = 0;
                    for ( ; j+1 != com.length() &&
                    ( com.charAt(j+1) == '?' || com.charAt(j+1) == addcom ); j++,i++ ) repeat++;
                    if ( 2 <= repeat && j+1 == com.length() ) {
                        com = com.substring( 0, j+1-repeat ) + "連打";
                        i = j = Integer.MAX_VALUE-1;
                    }
                    break;
                case '?':
                    // Deletes the '?' and steps j back so the next character lands at the same j.
                    com = com.substring( 0, j-- )+com.substring( j+2 );
                    break;

                case '~':
                    // A '~' followed by a doubled direction drops the '~' and one copy: "~22"
                    // becomes "2".
                    if ( i+2 < lower.length() &&
                    lower.charAt(i+1)==lower.charAt(i+2) &&
                    ( '1' <= lower.charAt(i+1) && lower.charAt(i+1) <= '9' || 
                    lower.charAt(i+1)=='u' || lower.charAt(i+1)=='d' || 
                    lower.charAt(i+1)=='l' || lower.charAt(i+1)=='r' ) )
                    {
                        i++;
                        com = com.substring( 0, j-- )+com.substring( j+3 );
                    }
                    break;
                case 'n':
                case '5':
                case 'u':
                case 'd':
                case 'l':
                case 'r':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '6':
                case '7':
                case '8':
                case '9':
                    addcom = lower.charAt(i);
                    // The letters become 上, 下, 後ろ, 前 and '0' becomes 前; 後ろ is two characters, so j
                    // advances one more.
                    if ( addcom=='u' )         com = com.substring( 0, j ) +      "上" + com.substring( j+1 );
                    else if ( addcom=='d' )    com = com.substring( 0, j ) +      "下" + com.substring( j+1 );
                    else if ( addcom=='l' )  { com = com.substring( 0, j ) +    "後ろ" + com.substring( j+1 );j++; }
                    else if ( addcom=='r' )    com = com.substring( 0, j ) +      "前" + com.substring( j+1 );
                    else if ( addcom=='0' )    com = com.substring( 0, j ) +      "前" + com.substring( j+1 );

                    // Counts the following copies of the same character or '?'.
                    repeat = 0;
                    for ( ; i+1 != lower.length() &&
                    ( lower.charAt(i+1) == '?' || lower.charAt(i+1) == addcom ); j++,i++ ) repeat++;
                    if ( addcom=='0' ) {

                        // A '0' run becomes its count plus 回転: "000" gives "3回転".
                        com = com.substring( 0, j-repeat ) + (repeat+1) +
                        "回転" + com.substring( j+1 );
                        j = j-repeat-1 + ((repeat+1)+"回転").length();
                    }
                    else if ( 2 < repeat ) {

                        // Three or more extra copies keep one and add 溜め: "2222" gives "2溜め", and
                        // the break skips the 'n' handling.
                        com = com.substring( 0, j+1-repeat ) + "溜め" + com.substring( j+1 );
                        j = j-repeat+"溜め".length();
                        break;
                    }
                    else if ( 0 < repeat ) {

                        // One or two extra copies collapse to one: "22" gives "2".
                        com = com.substring( 0, j+1-repeat )       + com.substring( j+1 );
                        j -= repeat;
                    }
                    if ( addcom == 'n' || addcom == '5' ) {

                        // 'n' or '5' is dropped when a direction follows and it starts the
                        // command, follows p or k, or sits between equal characters; otherwise it
                        // becomes a lower-case 'n'.
                        if ( i+1 < lower.length() && ( i == 0 ||
                        lower.charAt(i-1)=='p' || lower.charAt(i-1)=='k' || 
                        lower.charAt(i-1)==lower.charAt(i+1) ) && 
                        ( '1' <= lower.charAt(i+1) && lower.charAt(i+1) <= '9' ||
                        lower.charAt(i+1)=='u' || lower.charAt(i+1)=='d' || 
                        lower.charAt(i+1)=='l' || lower.charAt(i+1)=='r' ) )
                        {
                            com = com.substring( 0, j )+com.substring( j+1 );
                            j--;
                        } else
                        com = com.substring( 0, j )+"n"+com.substring( j+1 );
                    }
            }

            // A '1' in the first xy character gives A, and one in the second or third gives G.
            if ( xy.charAt(0)=='1' && ( xy.charAt(1)=='1'||xy.charAt(2)=='1' ) )  xy = "AG";
            else if ( xy.charAt(0)=='1' )   xy = "A "; 
            else if ( xy.charAt(1)=='1'||xy.charAt(2)=='1' )  xy = " G";
            else                                xy = "  ";

            int slashpt = 0;
            // The number before ':' decides the flag; a non-numeric prefix leaves slashpt at 0.
            if ( time.indexOf(":") != -1 )
            try { slashpt = Integer.parseInt( time.substring( 0, time.indexOf(":")) ); }
            catch( NumberFormatException e ) { }

            // '*' marks lines whose time is "0" or has a positive prefix. The first char of note is
            // dropped.
            if ( time.equals("0") || 0 < slashpt )
            data.add("*"+xy+" "+com+" "+note.substring(1));
            else
            data.add(" "+xy+" "+com+" "+note.substring(1));

            jumpThisLine();
        } while( noLstEnd() );

        // Copies the list into a String array in order.
        String[] buffer = new String[data.size()];
        for ( i = 0; i < buffer.length; i++ ) buffer[i]=(String)data.get(i);

        return buffer;
        } finally {
            close();
        }
    }
}
