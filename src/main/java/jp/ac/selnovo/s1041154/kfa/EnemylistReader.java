/*
 * Parses an enemy command list file into the table of integer rows that EnemyInput consumes, and
 * falls back to one idle row when the file is missing or yields nothing. The constructor resolves
 * the file once through CharaFile. read() walks the file line by line with the tokenizer calls
 * inherited from ListReader. It turns each line's frame, order and command string into a row of
 * frame in 16.16 fixed point, scaled order, and one int per input step. checkFile() uses the same
 * tokenizer calls to test quickly whether any line looks usable, and both methods end with
 * close().
 */
package jp.ac.selnovo.s1041154.kfa;

import java.io.File;
import java.io.IOException;

/*--------------------*/
/* リスト読み込み */
/*--------------------*/
final class EnemylistReader extends ListReader {

	File enemyFile;


	EnemylistReader(CharaFile cFile,int level) {
		enemyFile = cFile.getFile("enemy",".lst",level);

	}

	final EnemyInput read(Chara chara,int enemyLv) {
		// KFM互換ファイル読み取り
		int frameCount=0;
		int timeStr=0;
		String comStr;

		int frame;
		int order;

		int i,j,k;

		int[][] kfmData;

		// One row slot per file line, as counted by getFileLineLength; rows are filled from index
		// 0 upward and trimmed to the used count at the end.
		kfmData = new int[getFileLineLength(enemyFile,32)][];

		// Scales the level into int range: enemyLv 1 gives 134217727, and enemyLv 16 gives
		// 2147483647, because a double-to-int cast saturates at Integer.MAX_VALUE.
		int lvNo = (int)(134217727.9375*enemyLv);

		if(enemyFile.exists()) {
			try {
				getTokenizer(enemyFile);

				do {
					lineScanReady();
					// Frame becomes 16.16 fixed point, so 1.5 becomes 0x18000.
					frame = (int)(getDoubleToken()*0x10000);

					// Order is scaled so that 100.0 maps to 2147483647; 1.0 gives 21474836 and 0.4
					// gives 8589934.
					order = (int)(getDoubleToken()*21474836.47);

					comStr = getStrToken();

					if(checkScanLine()) {
						// 1行分の入力データ数を数える
						j=comStr.length()+2;
						// Row length starts as the command length plus the two header slots, then
						// each symbol corrects for the slots it really fills: '+' merges
						// neighbours (-2), '!', '_' and '~' prefix the next letter (-1), 'n' and
						// 'N' expand to 5 and 10 slots (+4, +9), and c/C/e/E swallow three
						// following digits into one slot (-3); "236P" gives 6 slots and "6+P"
						// gives 3.
						for(i=0;(i=comStr.indexOf('+',i))!=-1;i++) j-=2;
						for(i=0;(i=comStr.indexOf('!',i))!=-1;i++) j-=1;
						for(i=0;(i=comStr.indexOf('_',i))!=-1;i++) j-=1;
						for(i=0;(i=comStr.indexOf('~',i))!=-1;i++) j-=1;
						for(i=0;(i=comStr.indexOf('n',i))!=-1;i++) j+=4;
						for(i=0;(i=comStr.indexOf('N',i))!=-1;i++) j+=9;
						for(i=0;(i=comStr.indexOf('e',i))!=-1;i++) j-=3;
						for(i=0;(i=comStr.indexOf('E',i))!=-1;i++) j-=3;
						for(i=0;(i=comStr.indexOf('c',i))!=-1;i++) j-=3;
						for(i=0;(i=comStr.indexOf('C',i))!=-1;i++) j-=3;

						// Fewer than three slots means there is no input step, so nothing is
						// stored and frameCount does not advance.
						if(j < 3) continue;

						kfmData[frameCount] = new int[j];
						kfmData[frameCount][0] = frame;
						kfmData[frameCount][1] = order;
						if(0 < frameCount) {
							// A row whose frame is earlier than the previous stored row is not
							// kept: frameCount stays, so the next accepted line overwrites this
							// slot.
							if(kfmData[frameCount][0] < kfmData[frameCount-1][0]) continue;
							// Within one frame the orders must rise, so a non-increasing order is
							// made cumulative: two lines of 0.5 (10737418 each) leave the second
							// at 21474836, and a sum that wraps to zero or below is clamped to
							// Integer.MAX_VALUE.
							if(kfmData[frameCount][0] == kfmData[frameCount-1][0] && kfmData[frameCount][1] <= kfmData[frameCount-1][1]) {
								kfmData[frameCount][1] += kfmData[frameCount-1][1];
								if(kfmData[frameCount][1] <= 0) kfmData[frameCount][1] = Integer.MAX_VALUE;
							}
						}


						try {
							timeStr = 2;
							for(i=0;i<comStr.length();i++) {
								if(comStr.charAt(i) == '1') kfmData[frameCount][timeStr] = Input.lstkey1;
								else if(comStr.charAt(i) == '2') kfmData[frameCount][timeStr] = Input.lstkey2;
								else if(comStr.charAt(i) == '3') kfmData[frameCount][timeStr] = Input.lstkey3;
								else if(comStr.charAt(i) == '4') kfmData[frameCount][timeStr] = Input.lstkey4;
								else if(comStr.charAt(i) == '6') kfmData[frameCount][timeStr] = Input.lstkey6;
								else if(comStr.charAt(i) == '7') kfmData[frameCount][timeStr] = Input.lstkey7;
								else if(comStr.charAt(i) == '8') kfmData[frameCount][timeStr] = Input.lstkey8;
								else if(comStr.charAt(i) == '9') kfmData[frameCount][timeStr] = Input.lstkey9;
								else if(comStr.charAt(i) == '0') kfmData[frameCount][timeStr] = Input.rollingkey;

								else if(comStr.charAt(i) == 'n') {
									// 'n' fills five consecutive slots with the neutral key and
									// 'N' fills ten; the final decrement offsets the shared
									// timeStr++ at the end of the loop.
									for(j=0;j<5;j++) {
										kfmData[frameCount][timeStr] = Input.lstkeyN;
										timeStr++;
									}
									timeStr--;
								}
									else if(comStr.charAt(i) == 'N') {
									for(j=0;j<10;j++) {
										kfmData[frameCount][timeStr] = Input.lstkeyN;
										timeStr++;
									}
									timeStr--;
								}

								else if(comStr.charAt(i) == 'd' || comStr.charAt(i) == 'D') kfmData[frameCount][timeStr] = Input.lstkey2;
								else if(comStr.charAt(i) == 'u' || comStr.charAt(i) == 'U') kfmData[frameCount][timeStr] = Input.lstkey8;
								else if(comStr.charAt(i) == 'l' || comStr.charAt(i) == 'L') kfmData[frameCount][timeStr] = Input.lstkey4;
								else if(comStr.charAt(i) == 'r' || comStr.charAt(i) == 'R') kfmData[frameCount][timeStr] = Input.lstkey6;

								else if(comStr.charAt(i) == '#') kfmData[frameCount][timeStr] = Input.lstcpu_wait;													// 1Ｆ後再スキャン
								else if(comStr.charAt(i) == '(') kfmData[frameCount][timeStr] = Input.lstcpu_1frm;														// (#)	1Ｆブロック
								else if(comStr.charAt(i) == ')') kfmData[frameCount][timeStr] = Input.lstcpu_1frmend;													// 同 (1Ｆブロック終了)
								else if(comStr.charAt(i) == '[') kfmData[frameCount][timeStr] = Input.lstcpu_block;													// [#]	再スキャンブロック
								else if(comStr.charAt(i) == ']') kfmData[frameCount][timeStr] = Input.lstcpu_blockend;													// 同 (再スキャンブロック終了)
								else if(comStr.charAt(i) == '@' || comStr.charAt(i) == ';') kfmData[frameCount][timeStr] = Input.lstcpu_lineend;											// @／; (同行再スキャン)
								else if(comStr.charAt(i) == 'c' || comStr.charAt(i) == 'C') {
									// c/C packs the next three characters into one slot: the first
									// digit goes to bits 16-19, the second to bits 20-23 and the
									// third to the low byte, so "C123" gives lstcpu_state | 1<<16
									// | 2<<20 | 3; if the string ends early the whole loop stops
									// with the slot partly filled.
									kfmData[frameCount][timeStr] = Input.lstcpu_state;
									i++;
									if(i >= comStr.length()) break;
									kfmData[frameCount][timeStr] |= ((comStr.charAt(i)-'0') & 15) << 16;
									i++;
									if(i >= comStr.length()) break;
									kfmData[frameCount][timeStr] |= ((comStr.charAt(i)-'0') & 15) << 20;
									i++;
									if(i >= comStr.length()) break;
									kfmData[frameCount][timeStr] |= (comStr.charAt(i)-'0') & 255;
								}			// C1[fg][hf]
								else if(comStr.charAt(i) == 'e' || comStr.charAt(i) == 'E') {
									// Same three-digit packing as the c/C case, tagged
									// lstcpu_e_state instead.
									kfmData[frameCount][timeStr] = Input.lstcpu_e_state;
									i++;
									if(i >= comStr.length()) break;
									kfmData[frameCount][timeStr] |= ((comStr.charAt(i)-'0') & 15) << 16;
									i++;
									if(i >= comStr.length()) break;
									kfmData[frameCount][timeStr] |= ((comStr.charAt(i)-'0') & 15) << 20;
									i++;
									if(i >= comStr.length()) break;
									kfmData[frameCount][timeStr] |= (comStr.charAt(i)-'0') & 255;
								}				// E1[fg][hf]

								else {

									// Any other character is button syntax, so the slot first gets
									// the sign-bit flag; the guard matters because a trailing '+'
									// can leave timeStr one past the row, as in "6+P".
									if(timeStr < kfmData[frameCount].length) kfmData[frameCount][timeStr] |= Input.lstisbutton;
									// '_' is only a prefix: it is skipped and the following letter
									// is read into the same slot.
									if(comStr.charAt(i) == '_') {
										i++;
										if(i >= comStr.length()) break;
									}
									if(comStr.charAt(i) == 'k') kfmData[frameCount][timeStr] = kfmData[frameCount][timeStr] | Input.button1 | Input.button1_hold;							//k a nK
									else if(comStr.charAt(i) == 'K') kfmData[frameCount][timeStr] = kfmData[frameCount][timeStr] | Input.button2 | Input.button2_hold;						//s b nS
									else if(comStr.charAt(i) == 'p') kfmData[frameCount][timeStr] = kfmData[frameCount][timeStr] | Input.button3 | Input.button3_hold;						//d c nP
									else if(comStr.charAt(i) == 'P') kfmData[frameCount][timeStr] = kfmData[frameCount][timeStr] | Input.button4 | Input.button4_hold;						//f d nD

									else if(comStr.charAt(i) == '+') {
										// '+' joins the previous entry and the next letter into
										// one slot: stepping back two here and forward one at the
										// loop end lands the next letter on the previous slot, so
										// in "6+P" the 'P' is OR-ed into the slot that holds '6';
										// otherwise it steps back one and skips the next
										// character.
										if(2 < timeStr && i < comStr.length()-1) timeStr -= 2;
										else {
											timeStr--;
											i++;
										}
									}
									else if(comStr.charAt(i) == '!' || comStr.charAt(i) == '~') {
										// '!' or '~' turns the following button letter into its
										// n-variant with the n-hold bit.
										i++;
										if(i >= comStr.length()) break;
										if(comStr.charAt(i) == 'k') kfmData[frameCount][timeStr] = kfmData[frameCount][timeStr] | Input.nbutton1 | Input.button1_nhold;			//j' a nK
										else if(comStr.charAt(i) == 'K') kfmData[frameCount][timeStr] = kfmData[frameCount][timeStr] | Input.nbutton2 | Input.button2_nhold;	//h s nS
										else if(comStr.charAt(i) == 'p') kfmData[frameCount][timeStr] = kfmData[frameCount][timeStr] | Input.nbutton3 | Input.button3_nhold;	//g d nP
										else if(comStr.charAt(i) == 'P') kfmData[frameCount][timeStr] = kfmData[frameCount][timeStr] | Input.nbutton4 | Input.button4_nhold;	//f d nD
										else {
											// If no button letter follows, both indexes back up so
											// that character is parsed again on its own in the
											// same slot.
											i--;
											timeStr--;
										}
									}
									else kfmData[frameCount][timeStr] = Input.lstkeyN;
								}
								// Each character advances one slot here; the branches above
								// pre-adjust timeStr so this single increment suits them all.
								timeStr++;
							}
						}
						catch(ArrayIndexOutOfBoundsException e) {
							// 例外スローは未実装（これが出たときは文法が間違っている）
						}
						// A row still counts when parsing stopped early through the caught
						// exception, keeping whatever slots were filled.
						frameCount++;
						// Stops once every preallocated row is used, because the table cannot
						// grow.
						if(frameCount >= kfmData.length) break;

					}
					jumpThisLine();
				}while(noLstEnd());

			}
			catch(IOException e) {
			}
			// ファイルを閉じる
			close();

		}
		else {
			// No file gives a single idle row at frame 0x1900000 (400.0 in 16.16), order 100,
			// holding the neutral key.
			kfmData[0] = new int[3];
			kfmData[0][0] = 0x1900000;
			kfmData[0][1] = 100;
			kfmData[0][2] = Input.lstkeyN;
			frameCount=1;
		}



		// Same fallback when the file existed but no line produced a stored row.
		if(kfmData[0] == null) {
			kfmData[0] = new int[3];
			kfmData[0][0] = 0x1900000;
			kfmData[0][1] = 100;
			kfmData[0][2] = Input.lstkeyN;
			frameCount=1;
		}

		// Copies into an array of exactly frameCount rows, at least one, so EnemyInput gets no
		// unused trailing rows.
		int[][] kfmData2 = new int[Math.max(frameCount,1)][];

		for(k=0;k<kfmData2.length;k++) kfmData2[k] = kfmData[k];



		return new EnemyInput(chara,lvNo,kfmData2);


	}

	final boolean checkFile() {
		// A missing file returns false without opening the tokenizer.
		if(!enemyFile.exists()) return false;

		boolean check=false;
		try {
			getTokenizer(enemyFile);

			do {
				/* 1 0.4 6/23/66/236P #通常必殺 */
				lineScanReady();
				int frame = getNumToken();
				double order = getDoubleToken();
				String comStr = getStrToken();
				jumpThisLine();
				// A line counts as usable when it parsed fully, its frame is an integer from 0 to
				// 320, its order is positive, and its command holds at least one of k, K, p or P;
				// the first such line ends the scan with true.
				if(checkScanLine() && 0<=frame && frame<=320 && 0<order && (comStr.indexOf("p")!=-1 || comStr.indexOf("P")!=-1 || comStr.indexOf("k")!=-1 || comStr.indexOf("K")!=-1)) {
					check=true;
					break;
				}
			}while(noLstEnd());

		}
		catch(IOException e) {
		}
		// Reached both after a normal end and after a caught IOException.
		close();
		return check;

	}

}
