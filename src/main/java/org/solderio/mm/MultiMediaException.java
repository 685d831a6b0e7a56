/*
 * A checked exception holding only a message, which MultiMedia throws on non-Windows systems.
 */
package org.solderio.mm;

/**
 * マルチメディアクラスの例外
 */
public class MultiMediaException
	extends Exception
{
	/**
	 * コンストラクタ
	 */
	public MultiMediaException(String msg){
		super(msg);
	}
}
