/*
 * Loads the kfalpha native library on Windows and exposes native timing, joypad and window calls,
 * registering itself with JoyInput.
 */
package jp.ac.selnovo.s1041154.kfa;

public class WinUtil {
  public int key, buttonUp, buttonDown, buttonHold;
  public int key2, buttonUp2, buttonDown2, buttonHold2;

  public WinUtil() throws Exception {
    // On any other OS the constructor throws, so callers must handle that failure.
    if(0 <= System.getProperty("os.name").toLowerCase().indexOf("windows")) {
      System.loadLibrary("kfalpha");
      JoyInput.setWinUtil(this);
    } else {
      throw new Exception("Windows用DLL読み込み中止");
    }
  }

  public native long timeGetTime();
  public native int getMaxJoypadButtons(int joyNum);
  public native void updateJoypadData();
  public native void storeWindow();
  public native void restoreWindow();
}
