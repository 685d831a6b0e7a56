/*
 * Holds a shared 1024-entry table of non-negative random ints filled from one Random, so peers
 * seeded alike read the same sequence.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.util.Random;

final class KFutil {


	static Random random;

	static int[] randomArray = new int[1024];
	static int randomIndex = 0;


/**
 * 初期化。
 */
	public static final void init() {setRandom();}


/**
 * 乱数表を生成する
 */
	static final void setRandom() {


		// The Random is created only when absent, so setRandom(seed) fills the table from its
		// freshly seeded generator.
		if(random == null) random = new Random();



		for(int i=0; i<randomArray.length; i++) {

			// Masking off the sign bit keeps every entry non-negative.
			randomArray[i] = random.nextInt() & Integer.MAX_VALUE;
		}

	}

/**
 * 通信相手と同じ種で乱数表を作り直し、添字を最初に戻す
 */
	static final void setRandom(long seed) {

		random = new Random(seed);
		setRandom();
		randomIndex = 0;
	}

/**
 * 乱数表から次の値を得る
 */
	static final int random() {


		// The index advances before the read and wraps at 1024, so after a reseed the first value
		// comes from slot 1.
		randomIndex = (randomIndex+1) & 0x3FF;


		return(randomArray[ randomIndex ]);


	}


/**
 * 0以上bound未満の乱数を得る
 */
	static final int random(int bound) {

		// Draws from Random directly, not from the table. bound must be positive.
		return(random.nextInt(bound));

	}

/**
 * 0以上bound未満のlongの乱数を得る
 */
	static final long randomLong(long bound) {

		return(random.nextLong(bound));
	}

}
