/*
 * Parses a skin-level command list and then a per-slot command list into one array indexed by
 * command id, and splits the result into the four arrays a Commandlist takes. The constructor only
 * records the two files, the motion set and map, and the shot limits. read() sizes the array and
 * runs fileRead() once per file over that same array, so a later line with the same id replaces an
 * earlier one; it then builds the grouped arrays. fileRead() turns each line's key string into
 * slot codes, key flags and per-slot delays, then works out cancel flags, state flags, motion,
 * shot type and priority.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

//コマンドを読み込むクラス。
final class CommandlistReader extends ListReader {

    /**
     * Shared one-slot cancel array meaning no cancel flags were given. fileRead() compares against
     * it by reference, so it must not be replaced by an equal copy and must not be written to.
     */
    static final boolean[] nocancel = {false};
    /**
     * Rows are shared by every command that picks them. The row index is a 3-bit value: bit 1 sets
     * element 0, bit 2 sets element 1 and bit 4 sets element 2, so row 5 is {true, false, true}.
     */
    static final boolean[][] stateflags = {
            {false, false, false},
            {true, false, false},
            {false, true, false},
            {true, true, false},
            {false, false, true},
            {true, false, true},
            {false, true, true},
            {true, true, true},
    };

    /**
     * Read first, so entries from the slot file, read second, replace skin entries with the same
     * id.
     */
    File comFile1 = CharaFile.getSkinFile("command.lst");
    File comFile2;
    /**
     * Iterated by read() to clear nextMot links. motMap is looked up by id, and its largest key
     * bounds the motion ids a line may give.
     */
    final Set motSet;
    final IntMap motMap;
    /**
     * Indexed by command id, with null where no line defined that id. fileRead() fills it and
     * read() splits it.
     */
    Command[] command;
    /**
     * Limit per shot type: a plain time value n selects shot type n-1 only while maxShotNum[n-1]
     * is positive.
     */
    final int[] maxShotNum;

    /**
     * Only records its inputs; nothing is parsed until read() is called.
     */
    CommandlistReader(MotionlistReader ml, CharaFile cf, int[] shot, int slotNum) {
        comFile2 = cf.getFile("command", ".lst", slotNum);
        motSet = ml.getMotionSet();
        motMap = ml.getMotionMap();
        maxShotNum = shot;
    }

    //コマンドファイルを開いて読み込み、Commandlistにする
    final Commandlist read() throws IOException {
        // The inner getFileLength result, seeded with 100, feeds the outer call. The final size
        // bounds the ids fileRead() accepts, and lines with larger ids are skipped.
        command = new Command[getFileLength(comFile1, getFileLength(comFile2, 100))];
        getTokenizer(comFile1);
        fileRead();
        getTokenizer(comFile2);
        fileRead();
        close();
        int count = 0;
        for (int i = 0; i < command.length; i++) {
            // Only sequence entries (non-null delay) go into allCommand. The inner scan compares
            // command arrays by reference, so an entry is counted only when no lower id holds the
            // very same array object.
            if (command[i] != null && command[i].delay != null) {
                int n = 0;
                while (n < i && !(command[i] != null && command[n] != null &&
                        command[i].command == command[n].command)) {
                    n++;
                }
                if (i == n) {
                    count++;
                }
            }
        }
        Command[] allCommand = new Command[count];
        // Because i rises while j falls, the lowest kept id lands in the last slot and the highest
        // in slot 0; kept ids 3, 5 and 9 give {9, 5, 3}.
        int j = count - 1;
        // This must use the same test as the counting loop above, or allCommand is overfilled or
        // left with nulls. Filling from the end puts the highest id last.
        for (int i = 0; i < command.length; i++) {
            if (command[i] != null && command[i].delay != null) {
                int n = 0;
                while (n < i && !(command[i] != null && command[n] != null &&
                        command[i].command == command[n].command)) {
                    n++;
                }
                if (i == n) {
                    allCommand[j--] = command[i];
                }
            }
        }
        // Starts at 2 to leave room for the two built-in entries placed in the last two slots.
        count = 2;
        for (int i = 0; i < command.length; i++) {
            // Counts system entries, made from a bracketed key string, which carry a command but
            // no delay.
            if (command[i] != null && command[i].command != null && command[i].delay == null) {
                count++;
            }
        }
        Command[] sysCommand = new Command[count];
        // A built-in DEBUT entry bound to motion 0, with no cancel, no flags and no shot type.
        sysCommand[sysCommand.length - 2] = new Command(new int[]{Commandlist.DEBUT}, null, null,
                nocancel, stateflags[0], -1, 0, (Motion)(motMap.get(0)));
        // A built-in JMP_G entry with no motion, placed last.
        sysCommand[sysCommand.length - 1] = new Command(new int[]{Commandlist.JMP_G}, null, null,
                nocancel, stateflags[0], -1, 0, null);
        j = 0;
        // Walking ids downward puts the highest system id at index 0, ahead of the two built-in
        // entries.
        for (int i = command.length - 1; i >= 0; i--) {
            if (command[i] != null && command[i].command != null && command[i].delay == null) {
                sysCommand[j] = command[i];
                j++;
            }
        }
        // keyCommand holds sequences ending on a key and buttonCommand holds those ending on a
        // non-key slot. Both are filled from the highest id down.
        count = 0;
        for (int i = 0; i < command.length; i++) {
            // The last iskey slot tells whether a sequence ends on a key. System entries have null
            // iskey and fall into neither list.
            if (command[i] != null && command[i].iskey != null && command[i].iskey[command[i].iskey.length - 1]) {
                count++;
            }
        }
        Command[] keyCommand = new Command[count];
        j = 0;
        for (int i = command.length - 1; i >= 0; i--) {
            if (command[i] != null && command[i].iskey != null && command[i].iskey[command[i].iskey.length - 1]) {
                keyCommand[j] = command[i];
                j++;
            }
        }
        count = 0;
        for (int i = 0; i < command.length; i++) {
            if (command[i] != null && command[i].iskey != null && !command[i].iskey[command[i].iskey.length - 1]) {
                count++;
            }
        }
        Command[] buttonCommand = new Command[count];
        j = 0;
        for (int i = command.length - 1; i >= 0; i--) {
            if (command[i] != null && command[i].iskey != null && !command[i].iskey[command[i].iskey.length - 1]) {
                buttonCommand[j] = command[i];
                j++;
            }
        }
        // For each STANDING command, this clears nextMot on every motion whose nextMot is that
        // command's motion.
        for (int i = 0; i < sysCommand.length; i++) {
            // The count and copy loops above use the same test, so every slot is filled and
            // command[0] can be read without a null check. Motions are matched against the
            // STANDING entry's motion by reference.
            if (sysCommand[i].command[0] == Commandlist.STANDING) {
                Motion mot = null;
                Iterator iMotSet = motSet.iterator();
                while (iMotSet.hasNext()) {
                    mot = (Motion)(iMotSet.next());
                    if (mot != null && sysCommand[i].motion == mot.nextMot) {
                        mot.nextMot = null;
                    }
                }
            }
        }
        return new Commandlist(allCommand, sysCommand, keyCommand, buttonCommand, maxShotNum);
    }

    public void fileRead() throws IOException {
        // With no tokenizer open for this file, nothing is parsed and the command array keeps its
        // current entries.
        if (tokenizer == null) {
            return;
        }
        // Marks ids given a colon time field in this file only, because the array is made anew on
        // each call. Marked ids are left out of the priority count below.
        boolean[] timed = new boolean[command.length];
        Arrays.fill(timed, false);

        // Each pass reads one line's six fields in order: id, key string, cancel string, state
        // flags, motion id and time field.
        do {
            lineScanReady();
            int comId = getNumToken();
            int[] encodedcommand;
            int[] delay;
            boolean[] iskey;
            String keyStr = getStrToken();
            String nocancelStr = getStrToken();
            String stateflagStr = getStrToken();
            int motId;
            try {
                // A motion field that is not an integer means no motion (-1), not a rejected line.
                motId = Integer.parseInt(getStrToken());
            }
            catch (NumberFormatException exc) {
                motId = -1;
            }
            String timeStr = getStrToken();
            // A continue in this do-while goes straight to the noLstEnd() test. Unlike this
            // rejection, the skips further down therefore end a line without calling
            // jumpThisLine().
            if (!checkScanLine() || comId < 0 ||
                    comId >= command.length || motId < -1 || motId > motMap.getMaxKey()) {
                jumpThisLine();
                continue;
            }
            int preIndex = -1;
            int stateflagIndex = 0;
            // Strings shorter than three characters leave row 0. The first character maps to bit
            // 4, so "100" gives row 4, {false, false, true}, and "011" gives row 3, {true, true,
            // false}.
            if (stateflagStr.length() > 2) {
                if (stateflagStr.charAt(0) == '1') {
                    stateflagIndex |= 4;
                }
                if (stateflagStr.charAt(1) == '1') {
                    stateflagIndex |= 2;
                }
                if (stateflagStr.charAt(2) == '1') {
                    stateflagIndex |= 1;
                }
            }
            boolean[] stateflag = stateflags[stateflagIndex];
            // A '-' key string keeps the sequence, delays and key flags of the entry already at
            // this id, for example one from the skin file. With no such entry, the line is
            // dropped.
            if (keyStr.startsWith("-")) {
                if (command[comId] == null) {
                    continue;
                }
                encodedcommand = command[comId].command;
                delay = command[comId].delay;
                iskey = command[comId].iskey;
            }
            else if (keyStr.startsWith("[")) {
                // Needs at least four characters so that positions 1 and 2 exist.
                if (keyStr.length() <= 3) {
                    continue;
                }
                // The two characters after '[' are read as decimal digits, so "[05]" gives 0 * 10
                // + 5 = 5. The null delay and iskey set below mark the result as a system entry.
                encodedcommand = new int[1];
                encodedcommand[0] =
                        10 * (keyStr.charAt(1) - '0') +
                                (keyStr.charAt(2) - '0');
                // STANDING requires a motion, because read() later uses that motion to clear
                // nextMot links.
                if (encodedcommand[0] == Commandlist.STANDING &&
                        motId == -1) {
                    continue;
                }
                delay = null;
                iskey = null;
            }
            else {
                //キー文字列を入力コードの列に変換する
                int length = keyStr.length();
                // Slot count: each '+' removes two characters, itself and the one merged into the
                // previous slot. Each '!', '_' or '~' removes one, since its modifier shares its
                // slot. "6+k" gives 3 - 2 = 1 slot and "6!k" gives 3 - 1 = 2.
                int index = 0;
                while ((index = keyStr.indexOf('+', index)) != -1) {
                    index++;
                    length -= 2;
                }
                index = 0;
                while ((index = keyStr.indexOf('!', index)) != -1) {
                    index++;
                    length--;
                }
                index = 0;
                while ((index = keyStr.indexOf('_', index)) != -1) {
                    index++;
                    length--;
                }
                index = 0;
                while ((index = keyStr.indexOf('~', index)) != -1) {
                    index++;
                    length--;
                }
                if (length <= 0) {
                    continue;
                }
                // The new arrays start at zero and false, which the |= branches below rely on.
                encodedcommand = new int[length];
                delay = new int[length];
                iskey = new boolean[length];
                int p = 0;
                // p counts slots and advances with j. The '+', '!', '_' and '~' branches step p
                // back or j forward so that several characters fill one slot.
                for (int j = 0; j < keyStr.length(); j++, p++) {
                    if (Character.isDigit(keyStr.charAt(j))) {
                        iskey[p] = true;
                        if (keyStr.charAt(j) == '1') {
                            encodedcommand[p] = Input.lstkey1;
                        }
                        else if (keyStr.charAt(j) == '2') {
                            // A lone "2" is coded as lstkeydown, while a 2 inside a longer string
                            // is lstkey2.
                            if (keyStr.length() == 1)
                                encodedcommand[p] = Input.lstkeydown;
                            else
                                encodedcommand[p] = Input.lstkey2;
                        }
                        else if (keyStr.charAt(j) == '3') {
                            encodedcommand[p] = Input.lstkey3;
                        }
                        else if (keyStr.charAt(j) == '4') {
                            encodedcommand[p] = Input.lstkey4;
                        }
                        else if (keyStr.charAt(j) == '6') {
                            encodedcommand[p] = Input.lstkey6;
                        }
                        else if (keyStr.charAt(j) == '7') {
                            encodedcommand[p] = Input.lstkey7;
                        }
                        else if (keyStr.charAt(j) == '8') {
                            encodedcommand[p] = Input.lstkey8;
                        }
                        else if (keyStr.charAt(j) == '9') {
                            encodedcommand[p] = Input.lstkey9;
                        }
                        else if (keyStr.charAt(j) == '0') {
                            encodedcommand[p] = Input.rollingkey;
                        }
                        else {
                            // Digit 5, and any other digit without its own case, falls to lstkeyN.
                            encodedcommand[p] = Input.lstkeyN;
                        }
                    }
                    else if (keyStr.charAt(j) == 'n' || keyStr.charAt(j) == 'N') {
                        iskey[p] = true;
                        encodedcommand[p] = Input.lstkeyN;
                    }
                    else if (keyStr.charAt(j) == 'd' || keyStr.charAt(j) == 'D') {
                        iskey[p] = true;
                        encodedcommand[p] = Input.lstkeydown;
                    }
                    else if (keyStr.charAt(j) == 'u' || keyStr.charAt(j) == 'U') {
                        iskey[p] = true;
                        encodedcommand[p] = Input.lstkeyup;
                    }
                    else if (keyStr.charAt(j) == 'l' || keyStr.charAt(j) == 'L') {
                        iskey[p] = true;
                        encodedcommand[p] = Input.lstkeyleft;
                    }
                    else if (keyStr.charAt(j) == 'r' || keyStr.charAt(j) == 'R') {
                        iskey[p] = true;
                        encodedcommand[p] = Input.lstkeyright;
                    }
                    else if (keyStr.charAt(j) == '?') {
                        iskey[p] = false;
                        encodedcommand[p] = 0;
                    }
                    else if (keyStr.charAt(j) == 'k') {
                        iskey[p] = false;
                        // Button letters OR their bit into the slot, so after '+' they add to what
                        // the previous character wrote: "k+p" yields one slot of 1 | 4 = 5. A
                        // letter also sets iskey false, so a key followed by '+' and a letter
                        // becomes a button slot.
                        encodedcommand[p] |= 1;
                    }
                    else if (keyStr.charAt(j) == 'K') {
                        iskey[p] = false;
                        encodedcommand[p] |= 2;
                    }
                    else if (keyStr.charAt(j) == 'p') {
                        iskey[p] = false;
                        encodedcommand[p] |= 4;
                    }
                    else if (keyStr.charAt(j) == 'P') {
                        iskey[p] = false;
                        encodedcommand[p] |= 8;
                    }
                    else if (keyStr.charAt(j) == '+') {
                        // Inside the string, p -= 2 plus the loop's p++ sends the next character
                        // to the previous slot. At the start or the end of the string, '+' and the
                        // character after it are dropped: p stays put and j skips one.
                        if (0 < p && j < keyStr.length() - 1) {
                            p -= 2;
                        }
                        else {
                            p -= 1;
                            j += 1;
                        }
                    }
                    else if (keyStr.charAt(j) == '!') {
                        // A recognised character after '!' adds a bit to this slot, and both
                        // characters share it. Any other character is unread by j -= 1 and parsed
                        // on its own in this same slot, so the '!' is dropped. A trailing '!' sets
                        // the slot to Integer.MAX_VALUE.
                        if (++j < keyStr.length()) {
                            if (keyStr.charAt(j) == 'k') {
                                encodedcommand[p] |= 0x10;
                            }
                            else if (keyStr.charAt(j) == 'K') {
                                encodedcommand[p] |= 0x20;
                            }
                            else if (keyStr.charAt(j) == 'p') {
                                encodedcommand[p] |= 0x40;
                            }
                            else if (keyStr.charAt(j) == 'P') {
                                encodedcommand[p] |= 0x80;
                            }
                            else {
                                p -= 1;
                                j -= 1;
                            }
                        }
                        else {
                            encodedcommand[p] = Integer.MAX_VALUE;
                        }
                    }
                    else if (keyStr.charAt(j) == '_') {
                        // Same pattern as '!', with each bit four places higher.
                        if (++j < keyStr.length()) {
                            if (keyStr.charAt(j) == 'k') {
                                encodedcommand[p] |= 0x100;
                            }
                            else if (keyStr.charAt(j) == 'K') {
                                encodedcommand[p] |= 0x200;
                            }
                            else if (keyStr.charAt(j) == 'p') {
                                encodedcommand[p] |= 0x400;
                            }
                            else if (keyStr.charAt(j) == 'P') {
                                encodedcommand[p] |= 0x800;
                            }
                            else {
                                p -= 1;
                                j -= 1;
                            }
                        }
                        else {
                            encodedcommand[p] = Integer.MAX_VALUE;
                        }
                    }
                    else if (keyStr.charAt(j) == '~') {
                        // Same pattern again: a key character after '~' replaces the slot with a
                        // fixed negative code and sets iskey, while a button letter ORs in a bit
                        // from 0x1000 to 0x8000.
                        if (++j < keyStr.length()) {
                            if (Character.isDigit(keyStr.charAt(j))) {
                                iskey[p] = true;
                                if (keyStr.charAt(j) == '1') {
                                    encodedcommand[p] = -258;
                                }
                                else if (keyStr.charAt(j) == '2') {
                                    encodedcommand[p] = -515;
                                }
                                else if (keyStr.charAt(j) == '3') {
                                    encodedcommand[p] = -1029;
                                }
                                else if (keyStr.charAt(j) == '4') {
                                    encodedcommand[p] = -2057;
                                }
                                else if (keyStr.charAt(j) == '6') {
                                    encodedcommand[p] = -4113;
                                }
                                else if (keyStr.charAt(j) == '7') {
                                    encodedcommand[p] = -8225;
                                }
                                else if (keyStr.charAt(j) == '8') {
                                    encodedcommand[p] = -16449;
                                }
                                else if (keyStr.charAt(j) == '9') {
                                    encodedcommand[p] = -32897;
                                }
                                else {
                                    encodedcommand[p] = -65537;
                                }
                            }
                            else if (keyStr.charAt(j) == 'n' || keyStr.charAt(j) == 'N') {
                                iskey[p] = true;
                                encodedcommand[p] = -65537;
                            }
                            else if (keyStr.charAt(j) == 'd' || keyStr.charAt(j) == 'D') {
                                iskey[p] = true;
                                encodedcommand[p] = -1800;
                            }
                            else if (keyStr.charAt(j) == 'u' || keyStr.charAt(j) == 'U') {
                                iskey[p] = true;
                                encodedcommand[p] = -57569;
                            }
                            else if (keyStr.charAt(j) == 'l' || keyStr.charAt(j) == 'L') {
                                iskey[p] = true;
                                encodedcommand[p] = -10538;
                            }
                            else if (keyStr.charAt(j) == 'r' || keyStr.charAt(j) == 'R') {
                                iskey[p] = true;
                                encodedcommand[p] = -38037;
                            }
                            else if (keyStr.charAt(j) == 'k') {
                                encodedcommand[p] |= 0x1000;
                            }
                            else if (keyStr.charAt(j) == 'K') {
                                encodedcommand[p] |= 0x2000;
                            }
                            else if (keyStr.charAt(j) == 'p') {
                                encodedcommand[p] |= 0x4000;
                            }
                            else if (keyStr.charAt(j) == 'P') {
                                encodedcommand[p] |= 0x8000;
                            }
                            else {
                                p -= 1;
                                j -= 1;
                            }
                        }
                        else {
                            encodedcommand[p] = Integer.MAX_VALUE;
                        }
                    }
                    else {
                        // Any other character fills its slot with Integer.MAX_VALUE.
                        encodedcommand[p] = Integer.MAX_VALUE;
                    }
                }
            }
            // Looks for a lower id with the same slot codes and key flags. Arrays.equals treats
            // two nulls as equal, so system entries with the same bracket code also match. A match
            // skips the delay computation and is reused through the copy constructor.
            for (int j = 0; j < comId; j++) {
                if (command[j] != null && Arrays.equals(encodedcommand, command[j].command) &&
                        Arrays.equals(iskey, command[j].iskey)) {
                    preIndex = j;
                    break;
                }
            }
            if (delay != null && preIndex == -1) {
                // Handles a two-step sequence made of a key other than rollingkey followed by a
                // non-key slot. The key step gets 1 and the button gets 8 * fpsRATE.
                if (encodedcommand.length == 2 && iskey[0] &&
                        encodedcommand[0] != Input.rollingkey && !iskey[1]) {
                    delay[0] = 1;
                    delay[1] = 8 * KfAlpha.fpsRATE;
                }
                else{
                    // Otherwise every slot starts at 8 * fpsRATE, and a final key slot at 1. The
                    // pair loop below then adjusts slot j by comparing it with slot j + 1.
                    Arrays.fill(delay, 8 * KfAlpha.fpsRATE);
                    if (iskey[iskey.length - 1]) {
                        delay[delay.length - 1] = 1;
                    }

                    // notCanSign starts at 1 << 20 and rises by that step for each repeat in a run
                    // of the same key, so the slots of a run get distinct marks. Any other pair
                    // resets it.
                    int notCanSign = 1048576;
		    for(int j = 0; j < encodedcommand.length - 1; j++) {
		    	// Any rollingkey slot gets twice the default, 16 * fpsRATE.
		    	if(iskey[j] && encodedcommand[j] == Input.rollingkey) {
		    		delay[j] = 8 * KfAlpha.fpsRATE * 2;
		    		if(iskey[j + 1] && encodedcommand[j + 1] == Input.rollingkey){
		    			delay[j + 1] = 8 * KfAlpha.fpsRATE * 2;
		    		}
		    	}
		    	else if(iskey[j + 1] && encodedcommand[j + 1] == Input.rollingkey) {
		    		delay[j + 1] = 8 * KfAlpha.fpsRATE * 2;
		    	}
		    	else if(iskey[j] && iskey[j + 1]) {
                                // Same key twice, compared without the bits above bit 16 that hold
                                // the marks. "666" gives slot 1 | (1 << 20) and slot 2 | (2 <<
                                // 20), with delay 1 on slots 0 and 1.
                                if ((encodedcommand[j] & 0x1ffff) ==
                                        (encodedcommand[j + 1] & 0x1ffff)) {
                                    delay[j] = 1;
                                    //同じキーの連続入力を区別する印を付ける
                                    encodedcommand[j + 1] |= notCanSign;
                                    notCanSign += 1048576;
                                }
                                else {
                                    // Different keys: the slot codes are tested with fixed masks
                                    // and constants. The first group of matches sets 6 * fpsRATE,
                                    // the second test sets 12 * fpsRATE, and a pair matching
                                    // neither keeps the default.
                                    if ((encodedcommand[j] & encodedcommand[j + 1] & 0xffff) ==
                                            5129 ||
                                            (encodedcommand[j] & encodedcommand[j + 1] & 0xffff) ==
                                                    1539 ||
                                            (encodedcommand[j] & encodedcommand[j + 1] & 0xffff) ==
                                                    774 ||
                                            (encodedcommand[j] & encodedcommand[j + 1] & 0xffff) ==
                                                    2324) {
                                        delay[j] = 6 * KfAlpha.fpsRATE;
                                    }
                                    else if ((encodedcommand[j + 1] & 0x10000) == 0 &&
                                            (encodedcommand[j + 1] | 0xe0e0) ==
                                                    57568 ||
                                            (encodedcommand[j] & encodedcommand[j + 1] | 0x160b) !=
                                                    5643 &&
                                            (encodedcommand[j] & encodedcommand[j + 1] | 0x707) !=
                                                    1799 &&
                                            (encodedcommand[j] & encodedcommand[j + 1] | 0xb16) !=
                                                    2838) {
                                        delay[j] = 12 * KfAlpha.fpsRATE;
                                    }
                                    notCanSign = 1048576;
                                }
		    	}
		    	else if(!iskey[j] && !iskey[j + 1]) {
                            // Two button slots get delay 1 when they are equal with a bit in
                            // 0xff00, or when one equals the other shifted right by one under the
                            // 0xf00 or 0xf000 checks.
                            if (encodedcommand[j] == encodedcommand[j + 1] &&
                                    (encodedcommand[j] & 0xff00) != 0 ||
                                    encodedcommand[j] == (encodedcommand[j + 1] >> 1) &&
                                    (encodedcommand[j] & 0xf00) != 0 ||
                                    (encodedcommand[j] >> 1) == encodedcommand[j + 1] &&
                                    (encodedcommand[j] & 0xf000) != 0) {
                                delay[j] = 1;
                            }
                            else {
                                if (encodedcommand[j] == encodedcommand[j + 1] &&
                                        (encodedcommand[j] & 0xff) != 0) {
                                    // A repeated plain button shortens by one frame per repeat,
                                    // never below 2 * fpsRATE. With f = fpsRATE, "kkk" gives
                                    // delays 8f - 1, 8f - 2 and 8f; the last slot is a button and
                                    // keeps the default.
                                    if (1 <= j) {
                                        delay[j] = Math.max(delay[j - 1] - 1, 2 * KfAlpha.fpsRATE);
                                    }
                                    else {
                                        delay[j] = Math.max(delay[j] - 1, 2 * KfAlpha.fpsRATE);
                                    }
                                }
                                notCanSign = 1048576;
                            }
                        }
		    	else {
		    		// A key next to a button breaks any run of repeats.
		    		notCanSign = 1048576;
		    	}
		    }
		    // This runs again because the doubling for rollingkey may have overwritten the final
		    // key step.
		    if(iskey[iskey.length - 1]) {
		    	delay[delay.length - 1] = 1;
		    }
                }
            }
            boolean[] cancelable;
            // A '-' or a string with no '1' shares the nocancel array. Otherwise the array ends at
            // the last '1': "0101" gives {false, true, false, true} and "0100" gives {false,
            // true}.
            if (nocancelStr.startsWith("-")) {
                cancelable = nocancel;
            }
            else {
                int s = nocancelStr.lastIndexOf('1') + 1;
                if (s == 0) {
                    cancelable = nocancel;
                }
                else {
                    cancelable = new boolean[s];
                    for (int j = 0; j < cancelable.length; j++) {
                        cancelable[j] = (nocancelStr.charAt(j) == '1');
                    }
                }
            }
            // A sequence with no state flags and no cancel flags is dropped if it ends on a
            // button, and given row 3, {true, true, false}, if it ends on a key. The reference
            // test on nocancel is what detects that no cancel flags were given.
            if (stateflagIndex == 0 && cancelable == nocancel && delay != null) {
                if (!iskey[iskey.length - 1]) {
                    continue;
                }
                else {
                    stateflag = stateflags[3];
                }
            }
            // An id within the accepted range that the map lacks falls back to motion 0, while -1
            // stays as no motion.
            if (motId != -1 && !motMap.containsKey(motId)) {
                motId = 0;
            }
            int timeStamp = 0;
            int useShotType = -1;
            // An "a:b" field sets a fixed priority of a * 2^24, with fractions allowed, and shot
            // type b - 1: "1.5:2" gives 25165824 and shot type 1. The id is marked timed before
            // parsing, so it stays marked even when a part fails and keeps its default.
            if (timeStr.indexOf(":") != -1) {
                try {
                    timed[comId] = true;
                    timeStamp = (int)(Double.parseDouble(timeStr.substring(0, timeStr.indexOf(":"))) * 0x1000000);
                }
                catch (NumberFormatException exc) {
                }
                try {
                    useShotType = Integer.parseInt(timeStr.substring(timeStr.indexOf(":") + 1)) - 1;
                }
                catch (NumberFormatException exc) {
                }
            }
            else {
                // A plain field that is not an integer leaves priority 0 and no shot type.
                try {
                    timeStamp = Integer.parseInt(timeStr);
                    // Zero asks for a computed priority: 1 plus one for each lower, untimed id
                    // with positive spflag that this command matches, then shifted left by 24.
                    if (timeStamp == 0) {
                        //同じ入力で成立する先行コマンドの数から優先度を決める
                        timeStamp = 1;
                        for (int j = 0; j < comId; j++) {
                            // An earlier command is skipped when this one sets a state flag it
                            // lacks, or when exactly one of the two is a system entry.
                            if (command[j] == null ||
                                    timed[j] ||
                                    command[j].spflag <= 0 ||
                                    (!command[j].stateflag[0] && stateflag[0]) ||
                                    (!command[j].stateflag[1] && stateflag[1]) ||
                                    (!command[j].stateflag[2] && stateflag[2]) ||
                                    (delay == null) != (command[j].delay == null)) {
                                continue;
                            }
                            // Walks both code arrays from the end. The earlier command matches
                            // when all its slots, as a suffix, have equal key flags (checked only
                            // for sequences) and every bit of each of its slots is also set here.
                            // A shorter command here runs out before k reaches the earlier
                            // command's last slot and never matches.
                            for (int k = 0;
                                    encodedcommand.length - k - 1 >= 0 &&
                                            (delay == null ||
                                                    command[j].iskey[command[j].command.length - k - 1] ==
                                                            iskey[encodedcommand.length - k - 1]) &&
                                            (command[j].command[command[j].command.length - k - 1] &
                                                    encodedcommand[encodedcommand.length - k - 1]) ==
                                                    command[j].command[command[j].command.length - k - 1];
                                    k++) {
                                // The earlier command is counted only if it is cancelable at every
                                // index where this one is; indexes past its cancelflag array count
                                // as not cancelable. With nocancel, the check always reaches the
                                // end and counts.
                                if (k == command[j].command.length - 1) {
                                    int l = 0;
                                    while (true) {
                                        if ((l >= command[j].cancelflag.length || !command[j].cancelflag[l]) &&
                                                cancelable[l]) {
                                            break;
                                        }
                                        if (l == cancelable.length - 1) {
                                            timeStamp++;
                                            break;
                                        }
                                        l++;
                                    }
                                    break;
                                }

                            }
                        }
                        // Two matching earlier commands give 3, stored as 3 << 24 = 50331648.
                        timeStamp <<= 24;
                    }
                    else {
                        // Other values pick a shot type only within maxShotNum and with a positive
                        // limit; the priority is then 0.
                        if (1 <= timeStamp && timeStamp - 1 < maxShotNum.length &&
                                0 < maxShotNum[timeStamp - 1]) {
                            useShotType = timeStamp - 1;
                        }
                        timeStamp = 0;
                    }
                }
                catch (NumberFormatException exc) {
                }
            }
            // When preIndex found a match, that entry goes to the copy constructor in place of the
            // arrays parsed from this line.
            if (motId != -1) {
                if (preIndex == -1) {
                    command[comId] = new Command(encodedcommand, delay, iskey,
                            cancelable, stateflag, useShotType, timeStamp,
                            (Motion)motMap.get(motId));
                }
                else {
                    command[comId] = new Command(command[preIndex],
                            cancelable, stateflag, useShotType, timeStamp,
                            (Motion)motMap.get(motId));
                }
            }
            else {
                if (preIndex == -1) {
                    command[comId] = new Command(encodedcommand, delay, iskey,
                            cancelable, stateflag, useShotType, timeStamp,
                            null);
                }
                else {
                    command[comId] = new Command(command[preIndex],
                            cancelable, stateflag, useShotType, timeStamp,
                            null);
                }
            }
            // Called after a stored line, before noLstEnd() tests for another line.
            jumpThisLine();
        } while (noLstEnd());
    }
}
