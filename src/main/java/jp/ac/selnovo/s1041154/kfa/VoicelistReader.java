/*
 * Builds a Voicelist for a character from an optional voice list file plus fixed-name sound clips.
 * One header line may give a firstse number; each later line pairs a voice number with a sound
 * file name, and the clip is stored at the converted index. The four fixed clips are then loaded
 * by name, each left null when its file is absent or fails to load.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.io.File;
import java.io.IOException;

final class VoicelistReader extends ListReader {
  File vFile;
  CharaFile charafile;

  VoicelistReader(CharaFile charafile, int ver) {
    this.charafile = charafile;
    vFile = charafile.getFile("voice", ".lst", ver);
  }

  Voicelist read() throws IOException {
    AlphaClip lst[] = new AlphaClip[getFileLength(vFile, 0) + 20];
    int firstse = -1;
    File cf;

    {
      if (vFile.exists()) {
        getTokenizer(vFile);
        String sbuf;
        int phono;

        while(true) {
          lineScanReady();
          sbuf = getStrTokenOpt(':'); // missing source is ok.
          if(checkScanLine()) {
            if (sbuf.toLowerCase().endsWith("firstse")) { // *firstse:nnn
              phono = getNumToken();
              if(checkScanLine()) {
                firstse = Voicelist.convertVoiceNum(phono);
              }
            } // とりあえず一つしか定義がない。

            // A header line that scans is consumed even when it is not firstse, so entries start
            // on the next line.
            jumpThisLine();
          } else { // 今のところ、firstse:nnn 形式は複数指定されていても動作する。
            jumpThisLine();
            // A line that fails to scan is skipped and the next is retried as a header; otherwise
            // the outer loop runs once.
            if(noLstEnd()) continue;
          }

          while(noLstEnd()) {
            lineScanReady();
            phono = getNumToken();
            sbuf = getStrToken();
            if (checkScanLine()) { // 音声番号の後にWAVファイル名
              phono = Voicelist.convertVoiceNum(phono);
              // Negative converted numbers and missing files leave the slot null; a clip that
              // fails to load is logged and skipped.
              if ((0 <= phono) && (cf = charafile.getFile(sbuf)).exists()) {
                try {
                  lst[phono] = new AlphaClip(cf.toURL());
                } catch (Exception e) {
                  System.err.println(e.getMessage());
                  e.printStackTrace();
                }
              }
            } // 音声番号のみのとき読み込まない。

            jumpThisLine();
          }
          break;
        }
      }
    }

    AlphaClip hit = null;
    AlphaClip guard = null;
    AlphaClip block = null;
    AlphaClip down = null;

    try {
      cf = charafile.getFile(Voicelist.wavName[Voicelist.HIT]);
      if (cf.exists()) hit = new AlphaClip(cf.toURL());
    } catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }

    try {
      cf = charafile.getFile(Voicelist.wavName[Voicelist.GUARD]);
      if (cf.exists()) guard = new AlphaClip(cf.toURL());
    } catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }

    try {
      // DOWN is read before BLOCKING, matching the constructor's argument order.
      cf = charafile.getFile(Voicelist.wavName[Voicelist.DOWN]);
      if (cf.exists()) down = new AlphaClip(cf.toURL());
    } catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }

    try {
      cf = charafile.getFile(Voicelist.wavName[Voicelist.BLOCKING]);
      if (cf.exists()) block = new AlphaClip(cf.toURL());
    } catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }

    close();
    return new Voicelist(lst, hit, guard, down, block, firstse);
  }
}
