/*
 * Holds a player's direction and button input as two 512-frame ring buffers of bit flags, plus the
 * bit layouts shared with the enemy list parser. Each frame, update() seeds the pending values,
 * setUpdateKey and setUpdateButton may replace them, and apply() commits them as the new current
 * frame. The getters then read the current frame or earlier frames counted back from now. reset()
 * refills the history with no input and, when a character is attached, resets its command list and
 * feeds it this input.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;

/*--------------*/
/* キー入力検知 */
/*--------------*/
class Input implements KeyListener {      // オペレーション自体


    /*--------------------------------------
    定数	(無入力は65536)
    --------------------------------------*/

    //キー入力 //12346789 横8方向＋状態1＋x2＋連打マスク2＝13bit,上25,下27,左29,右31
	static final int key1 = 0x401;
	static final int key2 = 0x202;
	static final int key3 = 0x104;
	static final int key4 = 0x1008;
	static final int key6 = 0x810;
	static final int key7 = 0x8020;
	static final int key8 = 0x4040;
	static final int key9 = 0x2080;
	static final int keyN = 0x10000;
	static final int keyup = 0xE0E0;
	/**
	 * Direction groups are unions of three keys: keydown = key1|key2|key3 = 0x401|0x202|0x104 =
	 * 0x707, and keyup = key7|key8|key9 = 0xE0E0.
	 */
	static final int keydown = 0x707;
	static final int keyleft = 0x9429;
	static final int keyright = 0x2994;
	// リストキー入力 //12346789 横8方向＋状態1＋x2＋連打マスク2＝13bit,上25,下27,左29,右31
	static final int lstkey1 = 0x101;
	/**
	 * List-file directions set the same bit in both bytes, such as lstkey1 = 0x101 and lstkey6 =
	 * 0x1010, so lstkeyleft = lstkey1|lstkey4|lstkey7 = 0x2929.
	 */
	static final int lstkey2 = 0x202;
	static final int lstkey3 = 0x404;
	static final int lstkey4 = 0x808;
	static final int lstkey6 = 0x1010;
	static final int lstkey7 = 0x2020;
	static final int lstkey8 = 0x4040;
	static final int lstkey9 = 0x8080;
	static final int lstkeyN = 0x10000;
	static final int lstkeyup = 0xE0E0;
	static final int lstkeydown = 0x707;
	static final int lstkeyleft = 0x2929;
	static final int lstkeyright = 0x9494;

	/**
	 * Bits 17 to 19, just above the neutral bit 16.
	 */
	static final int guardkey = 65536<<1; // ガードキー１
	static final int blockkey = 65536<<2; // ガードキー２
	static final int rollingkey = 65536<<3; // ムーブキー

	//ボタン入力 //ABXY
	static final int button1 = 1<<0;
	static final int button2 = 1<<1;
	static final int button3 = 1<<2;
	static final int button4 = 1<<3;
	static final int nbutton1 = 1<<4;
	static final int nbutton2 = 1<<5;
	static final int nbutton3 = 1<<6;
	static final int nbutton4 = 1<<7;
	static final int button1_hold = 1<<8;
	static final int button2_hold = 1<<9;
	static final int button3_hold = 1<<10;
	static final int button4_hold = 1<<11;
	static final int button1_nhold = 1<<12;
	static final int button2_nhold = 1<<13;
	static final int button3_nhold = 1<<14;
	static final int button4_nhold = 1<<15;
	static final int startbutton = 1<<24;
	static final int startbutton_hold = 1<<25;

	//コマンド処理コード	( 最大 0x7FFFFFFF )
	static final int lstcpu_wait = 1<<24;
	static final int lstcpu_1frm = 2<<24;
	static final int lstcpu_1frmend = 3<<24;
	static final int lstcpu_block = 4<<24;
	static final int lstcpu_blockend = 5<<24;
	static final int lstcpu_lineend = 6<<24;
	static final int lstcpu_state = 7<<24;
	static final int lstcpu_e_state = 8<<24;

	//条件処理
		// 相手の状態条件
	static final int lstcpu_attack = 1<<20;
	static final int lstcpu_guard = 2<<20;
	static final int lstcpu_damage = 3<<20;
	static final int lstcpu_hitable = 4<<20;
	static final int lstcpu_attackA = 5<<20;
	static final int lstcpu_attackU = 6<<20;
	static final int lstcpu_attackD = 7<<20;
	static final int lstcpu_s_cancel = 8<<20;
	static final int lstcpu_c_cancel = 9<<20;
		// 地上空中
	static final int lstcpu_ground = 0x1<<16;
	static final int lstcpu_air = 0x2<<16;
		// しゃがみ立ち
	static final int lstcpu_stand = 0x3<<16;
	static final int lstcpu_crouch = 0x4<<16;

	//ボタン入力フラグ	( 0x8000_0000のbit )
	static final int lstisbutton = 1<<31;

	// 履歴の長さ
	static final int histLENGTH = 512;

	/*--------------------------------------
	クラス変数
	--------------------------------------*/
	Chara chara;

	int[] keyHist; // 履歴のリングバッファ。[now] が現在フレームのフラグ
	/**
	 * Button flags per frame, parallel to keyHist and indexed by the same now.
	 */
	int[] buttonHist;
	int updateKey;
	int updateButton;
	/**
	 * now stays within 0 to 511 because every index is masked with 511, so histLENGTH must remain
	 * 512.
	 */
	int now = 0;

    /*------------------------------
    constructor
    ------------------------------*/
	Input() {
		keyHist = new int[histLENGTH];
		buttonHist = new int[histLENGTH];

	}

	Input(Chara chara) {
		keyHist = new int[histLENGTH];
		buttonHist = new int[histLENGTH];
		this.chara = chara;
	}

	final void setChara(Chara chara) {
		this.chara = chara;
	}

	void reset() {
		// keyN (bit 16) is the no-input value for keys, while buttons clear to 0.
		Arrays.fill(keyHist,keyN);
		Arrays.fill(buttonHist,0);
		if(chara!=null) {
			chara.commandlist.reset();
			chara.commandlist.catchInput(this,chara.mainCharaObj.direct,false);
		}
	}

	/*----------------------------------------*/
	// ゲット関数等
	/*----------------------------------------*/

	final int getKeyflag() { // 前フレームから新たに入ったキーのみ
		// Precedence makes now-1&511 mean (now-1)&511, so at now 0 the previous frame is slot 511;
		// only keys held now but not in the previous frame survive, limited to the low 16 bits.
		return (keyHist[now]&~keyHist[now-1&511]) & 0x0000FFFF;
	}

	final int getKeyflag2() {
		return keyHist[now];
	}

	final int getKeyflag2(int i) {
		// Reads the frame i steps back; an i above 511 wraps round onto newer frames.
		return keyHist[now-i&511];
	}

	final int getButtonflag() { 										// 読み出し専用
		// Keeps only the press bits of the four buttons and start, dropping hold and n-flags.
		return buttonHist[now] & (button1+button2+button3+button4+startbutton);
	}
	final int getButtonflag2() { 										// 読み出し専用
		return buttonHist[now];
	}

	final int getButtonflag2(int i) { 										// 読み出し専用
		return buttonHist[now-i&511];
	}

	final int getUpdateKey() {
		return updateKey;
	}

	final int getUpdateButton() {
		return updateButton;
	}

	final void setUpdateKey(int inputKey) {
		updateKey = inputKey;
	}

	final void setUpdateButton(int inputButton) {
		updateButton = inputButton;
	}

	final void apply(boolean flag) {
		// Advances the ring by one slot, overwriting the oldest frame.
		int next = (now+1)&511;
		if(flag) {
			keyHist[next] = updateKey;
			buttonHist[next] = updateButton;
		}
		else {
			// With flag false the frame records no keys and keeps only the previous frame's bits
			// 8-15, the hold and n-hold flags, so fresh presses are dropped.
			keyHist[next] = 0;
			buttonHist[next] = buttonHist[now] & 0xFF00;
		}
		now = next;
	}

	void update() {
		updateKey = 0;
		// Pending buttons start from the current frame's four hold bits, so holds carry forward
		// unless setUpdateButton replaces them.
		updateButton = buttonHist[now] & (button1_hold+button2_hold+button3_hold+button4_hold);
	}

    /*--------------------
	keylistener定型文
	--------------------*/
	public void keyPressed (KeyEvent e) {
	}
	public void keyReleased (KeyEvent e) {
	}
	public void keyTyped (KeyEvent e) {
	}
}
