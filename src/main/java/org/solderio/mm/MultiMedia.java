/*
 * Wraps a Windows-only native library for joystick input and display mode. The constructor loads
 * the library once per class, and Java code here never writes the public joystick fields, which
 * are left to the native methods.
 */
package org.solderio.mm;

/**
 * マルチメディアクラス
 */
public class MultiMedia {
	// ネイティブライブラリを読み込み済みかどうか
	static boolean ready = false;
	// JoyStickの座標とボタン(スティック1つ目)
	public int joyx;
	public int joyy;
	public int joybtns;
	// JoyStickの座標とボタン(スティック2つ目)
	public int joyx2;
	public int joyy2;
	public int joybtns2;
	/**
	 * コンストラクタ
	 */
	public MultiMedia()
		throws MultiMediaException
	{
		super();
		// Because ready is static, later instances skip both the OS check and the library load.
		if(!ready){
			String os = System.getProperty("os.name");
			// An os.name such as "Windows 10" lowercases to a "win" prefix and passes; any other
			// system throws here, before any load is attempted.
			if(!os.toLowerCase().startsWith("win")){
				throw new MultiMediaException("Win用DLLが使用できません。");
			}
			System.loadLibrary("org_solderio_mm_MultiMedia");
			// This is set only after loadLibrary returns, so a failed load leaves it false and the
			// next constructor tries again.
			ready = true;
		}
	}
	/**
	 * JoyStickの状態をjoyx,joyy,joybtns等にセットする
	 */
	public native void updateJoyStick();
	/**
	 * JoyStickのボタンの数を返す
	 */
	public native int getMaxJoyStickButtons(int joyID)
		throws MultiMediaException;
	/**
	 * フレームごとの処理を行う関数
	 */
	public native void frameFunction();
	/**
	 * 終了処理を行う関数
	 */
	public native void quitFunction();
	/**
	 * フルスクリーンモードにする。
	 */
	public native boolean setDisplaySize(int w, int h, int bpp);
	/**
	 * 画面サイズを元に戻す
	 */
	public native void restoreDisplaySize();
}
