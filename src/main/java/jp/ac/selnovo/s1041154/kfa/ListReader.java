/*
 * Reads whitespace-separated number and word tokens line by line from a file or stream through one
 * shared StreamTokenizer, and can also scan whole files beforehand to size tables. A getTokenizer
 * overload must run first. On the first token of the wrong kind, a get method clears correctline,
 * so later gets on that line return -1, -1.0 or null. Callers find line and list ends with
 * noLineEnd and noLstEnd, drop the rest of a line with jumpThisLine, and re-arm with lineScanReady
 * before the next line.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;

/**
 * {@link StreamTokenizer} を利用した1行毎のトークン入力を提供する。
 * <br>規定外のトークンが検出された場合、以後のその行への入力要求は
 * すべて無視される。
 */
abstract
class ListReader {
  StreamTokenizer tokenizer = null;
  BufferedReader  reader    = null; // close用
  /**
   * Set false by falseScanLine or a failed get and set true only by lineScanReady, so one bad
   * token silences the rest of the line.
   */
  boolean correctline       = true;

  // ファイルオープン
  final void getTokenizer(final File file)
  throws IOException{
    if(reader != null)
      reader.close();
    // A missing file leaves tokenizer null instead of throwing; the get, jump and end-check
    // methods dereference it, so callers must check it first.
    if(file == null || !file.exists()){
      tokenizer = null;
      return;
    }
    reader    = new BufferedReader(new FileReader(file));
    tokenizer = new StreamTokenizer(reader);
    tokenizer.eolIsSignificant(true);
  }

  // ストリームオープン
  final void getTokenizer(final InputStream ins)
  throws IOException{
   if(reader != null)
      reader.close();
    if(ins == null){
      tokenizer = null;
      return;
    }
    reader    = new BufferedReader(new InputStreamReader(ins));
    tokenizer = new StreamTokenizer(reader);
    tokenizer.eolIsSignificant(true);
  }

  /**
   * Opens its own reader and does not touch the tokenizer. Example: lines "3 a", " -12 b" and "x"
   * give values 3, 12 and 0, so with num 5 the result is max(5, 4, 13, 1) = 13.
   */
  final int getFileLength(File file, final int num){
    // fileの各行先頭の整数値+1の最大値を基準値numと比較して
    // 大きいほうの値を返す。(失敗時には基準値を返す)
    int ret = num;
    try{
      BufferedReader strReader = null;
      strReader = new BufferedReader(new FileReader(file));
      String ln;
      while((ln = strReader.readLine()) != null){
        int value = 0;
        int plc   = 0;
        while(plc < ln.length()){
          // 空白と'-'を読み飛ばす
          if(!Character.isWhitespace(ln.charAt(plc))
          && ln.charAt(plc) != '-')
            break;
          plc++;
        }
        // Stops at the first non-digit; a line with no leading digits yields 0 and still raises
        // the result to at least 1.
        while(plc < ln.length()){
          // numberは必ず自然数とする
          final char cStr = ln.charAt(plc);
          if(cStr < '0' || '9' < cStr)
            break;
          value = value * 10 + (((int)cStr) - '0');
          plc ++;
        }
        ret = Math.max(ret, value + 1);
      }
      strReader.close();
    }catch(IOException r){
      // ファイル取得失敗
      return num;
    }
    return ret;
  }

  /**
   * Example: a three-line file returns 5 with num 5 and 3 with num 2.
   */
  final int getFileLineLength(File file, final int num){
    // fileの行数を数えて基準値numと比較して
    // 大きいほうの値を返す。(失敗時には基準値を返す)
    int ret = 0;
    try{
      BufferedReader strReader = null;
      strReader = new BufferedReader(new FileReader(file));
      while(strReader.readLine() != null)
        ret++;
      strReader.close();
    }catch(IOException r){
      // ファイル取得失敗
      return num;
    }
    return Math.max(num, ret);
  }

  // スキャン制御フラグの設定
  final void lineScanReady(){ correctline = true; }
  final void falseScanLine(){ correctline = false;}

  // 入力行を捨てる
  final void jumpThisLine()
  throws IOException{
    // If the current token is already TT_EOL, as after a get that failed on a line end, nothing
    // more is consumed.
    while(noLineEnd())
      tokenizer.nextToken();
  }

  final boolean checkScanLine(){return correctline;}

  // ストリームの状態確認
  final boolean noLstEnd(){ return tokenizer.ttype != StreamTokenizer.TT_EOF;}
  final boolean noLineEnd(){
    return tokenizer.ttype != StreamTokenizer.TT_EOL
        && tokenizer.ttype != StreamTokenizer.TT_EOF;
  }

  // １行からトークン（数値）を読み取る
  final int getNumToken()
  throws IOException{
    if(correctline){
      // Each getter re-applies its own syntax because getStrToken turns digits into word
      // characters on the shared tokenizer; here ':' and ';' also become separators.
      tokenizer.parseNumbers();
      tokenizer.whitespaceChars(':', ';');
      tokenizer.whitespaceChars(0x3000, 0x3000);
      // The wrong token is still consumed. The int cast truncates nval toward zero, so 2.9 gives
      // 2.
      if(tokenizer.nextToken() != StreamTokenizer.TT_NUMBER){
        correctline = false;
        return -1;
      }
      return (int)tokenizer.nval;
    }else
      return -1;
  }

  final double getDoubleToken()
  throws IOException{
    if(correctline){
      tokenizer.parseNumbers();
      tokenizer.whitespaceChars(':', ';');
      tokenizer.whitespaceChars(0x3000, 0x3000);
      if(tokenizer.nextToken() != StreamTokenizer.TT_NUMBER){
        correctline = false;
        return -1.0;
      }
      return tokenizer.nval;
    }else
      return -1.0;
  }

  // １行からトークン（文字列）を読み取る
  final String getStrToken()
  throws IOException{
    if(correctline){
      // ordinaryChars clears the number parsing and the ':' and ';' separators set by the number
      // getters, and wordChars then puts every character in the range into words, so "12:ab" reads
      // as one word.
      tokenizer.ordinaryChars('!', '\u00FF');
      tokenizer.wordChars('!', '\u00FF');
      tokenizer.whitespaceChars(0x3000, 0x3000);
      if(tokenizer.nextToken() != StreamTokenizer.TT_WORD){
        correctline = false;
        return null;
      }
      return tokenizer.sval;
    }else
      return null;
  }

  // １行からトークン（文字列）を読み取る（拡張）
  final String getStrTokenOpt(final int num)
  throws IOException{
    if(correctline){
      tokenizer.ordinaryChars('!', '\u00FF');
      tokenizer.wordChars('!', '\u00FF');
      // Applied after wordChars so the separator num, for example ',' (44), splits words; it stays
      // a separator until a later getStrToken resets that character.
      tokenizer.whitespaceChars(num, num);
      tokenizer.whitespaceChars(0x3000, 0x3000);
      if(tokenizer.nextToken() != StreamTokenizer.TT_WORD){
        correctline = false;
        return null;
      }
      return tokenizer.sval;
    }else
      return null;
  }

  // ファイルクローズ
  final void close(){
    if(reader != null)
      try{
        reader.close();
      }catch(IOException r){
        System.err.println(r.getMessage());
      }
  }
}
