/*
 * Maps non-negative int keys to objects by indexing a growable array directly with the key; maxKey
 * records the largest key stored, so get rejects any key beyond it.
 */
package jp.ac.selnovo.s1041154.kfa;

/**
 * intをキーにするマップ。キーを添字にして配列に持ち、足りなくなれば広げる。
 */
final class IntMap {

	Object[] table;
	int maxKey = -1;

	IntMap(int initialCapacity) {
		table = new Object[initialCapacity];
	}

	/**
	 * keyの値を返す。無ければ(負のキーや最大のキーより大きいキーも)null。
	 */
	final Object get(int key) {
		if(key < 0 || maxKey < key) return(null);
		return(table[key]);
	}

	/**
	 * keyに値を置く。既にあれば置き換える。
	 */
	final void put(int key, Object value) {
		if(table.length <= key) {
			// The new array holds at least key+1 slots: with length 4, putting key 10 makes 11
			// slots, while key 5 makes 8.
			Object[] newTable = new Object[Math.max(key+1, table.length*2)];
			System.arraycopy(table, 0, newTable, 0, table.length);
			table = newTable;
		}
		table[key] = value;
		if(maxKey < key) maxKey = key;
	}

	final boolean containsKey(int key) {
		return(get(key) != null);
	}

	/**
	 * これまでに置かれた最大のキー。空なら負。
	 */
	final int getMaxKey() {
		return(maxKey);
	}
}
