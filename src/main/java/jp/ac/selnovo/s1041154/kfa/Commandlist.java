/*
 * Holds one fighter's command tables and the input history that decides which command fires next.
 * Each tick, catchInput lets every command in allCommand read the input, updates the two block
 * state machines when asked, recomputes the guard flags for the current facing, forgets remembered
 * keys that are no longer held, and ages all timers toward a cap of 512. The check methods then
 * scan sysCommand, keyCommand or buttonCommand in array order and return the first match. On a
 * match they record its last key and time so the same key command does not fire again at once.
 * Shot state is kept per shooter and per shot, and readObject only sizes those arrays, so reset
 * fills them with their starting values.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Command ids below are compared with command[0] of system commands and passed as the last
 * argument of Command.result, so a sysCommand entry is found by its id, not by its index.
 */
final
class Commandlist implements Serializable {
	// コマンド定義
	static final int DEBUT = 0;
	static final int STAND = 1;
	static final int BACK = 2;
	static final int FORWARD = 3;
	static final int SIT = 4;
	static final int SIT1 = 5;
	static final int SIT2 = 6;
	static final int JUMP = 7;
	static final int JMP_BACK = 8;
	static final int JMP_FORWARD = 9;
	static final int LANDING = 10;
	static final int STANDING = 11;
	static final int STA_G = 12;
	static final int STA_S_G = 13;
	static final int STA_B_G = 14;
	static final int SIT_G = 15;
	static final int SIT_S_G = 16;
	static final int SIT_B_G = 17;
	static final int STA_JS_G = 18;
	static final int STA_JB_G = 19;
	static final int WIN = 20;
	static final int LOSE = 21;
	static final int STA_S_C = 22;
	static final int STA_B_C = 23;
	static final int STA_SS_C = 24;
	static final int STA_SB_C = 25;
	static final int STA_JS_C = 26;
	static final int STA_JB_C = 27;
	static final int SIT_S_C = 28;
	static final int SIT_B_C = 29;
	static final int SIT_SS_C = 30;
	static final int SIT_SB_C = 31;
	static final int SIT_JS_C = 32;
	static final int SIT_JB_C = 33;
	static final int JMP_C2 = 34;
	static final int JMP_C1 = 35;
	static final int JMP_C3 = 36;
	static final int JMP_C4 = 37;
	static final int JMP_C5 = 38;
	static final int JMP_C6 = 39;
	static final int TRN = 40;
	static final int JMP_G = 41;
	static final int JMP_S_G = 42;
	static final int JMP_B_G = 43;

	/**
	 * Every command in this array reads the input in catchInput. reset zeroes both okcount slots
	 * of each one, and setOff and keySetOff turn off each entry that shares the matched command's
	 * motion.
	 */
	final Command[] allCommand;

	/**
	 * Found by command[0]. checkStanding falls back to entry 0, and the constructor may replace
	 * the last entry. reset, setOn and the scans read fields of each entry, so every slot must be
	 * non-null when they run.
	 */
	final Command[] sysCommand;

	/**
	 * The last element of each command array is the key that gets stored in lastkey. A match whose
	 * last key equals lastkey is rejected.
	 */
	final Command[] keyCommand;

	final Command[] buttonCommand;

	/**
	 * Rebuilt on each catchInput from key2 ANDed with facing-dependent masks. They are true when
	 * any masked bit is held.
	 */
	transient boolean guardableUp;
	transient boolean guardableDown;
	transient boolean guardableAir;

	/**
	 * Written only by blockcheckUp and blockcheckDown, so they keep their old values on ticks
	 * where catchInput runs with checkguard false.
	 */
	transient boolean blockableUp;
	transient boolean blockableDown;

	/**
	 * One row per shooter, sized from the players argument. Each slot holds the last key matched
	 * for that shot, or -1 for none.
	 */
	transient int[][] shotlastkey;

	/**
	 * Ticks since each shot's last match. Aged by one per catchInput and capped at 512. A match
	 * sets the slot to the command's okcount[0].
	 */
	transient int[][] shotlasttime;

	/**
	 * A positive count is an open block window that counts down. A negative count is a lockout
	 * that counts up to 0.
	 */
	transient int blockcountUp;
	transient int blockcountDown;
	transient int blockstateUp;
	transient int blockstateDown;

	/**
	 * lastkey is -1 when no key is remembered. laststate is the stateNum of the motion of the last
	 * key command, so checkKey can tell when the state changes.
	 */
	transient int lastkey;
	transient int laststate;
	/**
	 * Ticks since the last key and button command, capped at 512. Both are passed to
	 * Command.result.
	 */
	transient int lastkeytime;
	transient int lastbuttontime;

	/**
	 * Not transient, so they are serialized. initMotionBlock builds them only when motionBlock is
	 * null.
	 */
	Motion motionBlock;
	Motion motionSitBlock;
	Motion motionAirBlock;

	/**
	 * players[i] gives the number of shot slots for shooter i. For example, {2, 3} gives rows of
	 * length 2 and 3. The constructor does not call reset, so the transient fields stay zero until
	 * reset runs.
	 */
	Commandlist(Command[] allCommand, Command[] sysCommand, Command[] keyCommand, Command[] buttonCommand, int[] players) {
		this.allCommand = allCommand;
		this.sysCommand = sysCommand;
		this.keyCommand = keyCommand;
		this.buttonCommand = buttonCommand;
		this.shotlastkey = new int[players.length][];
		for(int i = 0; i < players.length; i++) {
			shotlastkey[i] = new int[players[i]];
		}
		this.shotlasttime = new int[players.length][];
		for(int i = 0; i < players.length; i++) {
			shotlasttime[i] = new int[players[i]];
		}

		// Must run before the replacement below, since the new command takes motionAirBlock.
		initMotionBlock();

		// A JMP_G entry in the last slot with no motion is replaced by a JMP_G command that uses
		// motionAirBlock, the reader's nocancel flags, stateflags[0], shot flag -1 and sp flag 0.
		if(this.sysCommand[this.sysCommand.length - 1] != null && this.sysCommand[this.sysCommand.length - 1].command[0] == JMP_G && this.sysCommand[this.sysCommand.length - 1].motion == null) {
			int[] command = new int[] {JMP_G};
			boolean[] cancel = CommandlistReader.nocancel;
			boolean[] state = CommandlistReader.stateflags[0];
			int shotflag = -1;
			int spflag = 0;
			this.sysCommand[this.sysCommand.length - 1] = new Command(command, null, null, cancel, state, shotflag, spflag, motionAirBlock);
		}
	}

	/**
	 * All three motions share one body rectangle, 36 wide and 96 tall, spanning x -18 to 18 and y
	 * -96 to 0. The standing and crouching blocks loop on themselves through nextMot. The air
	 * block moves to a second motion, and that motion then loops on itself. Only motionBlock is
	 * tested, so the three are assumed to be set together.
	 */
	final void initMotionBlock() {
		if(motionBlock == null) {
			Rectangle bodyRect = new Rectangle(-18, -96, 36, 96);
			Rectangle nullRect = new Rectangle();
			motionBlock = new Motion(0, 200, 0, -1, null, 0, 1, 0, 1, -1, -1, 9, false, 0, 9, -1, 0, 0, 1, 0, 0, (byte)(0), 0, 0, 0, bodyRect, nullRect, nullRect, false, false, null, 0, 0);
			motionBlock.nextMot = motionBlock;

			motionSitBlock = new Motion(0, 201, 0, -1, null, 0, 1, 0, 1, -1, -1, 9, false, 0, 9, -1, 0, 0, 1, 0, 0, (byte)(0), 0, 0, 0, bodyRect, nullRect, nullRect, false, false, null, 0, 0);
			motionSitBlock.nextMot = motionSitBlock;

			motionAirBlock = new Motion(0, 201, 0, 20, null, 0, 0, 0, 0, -1, -1, 9, false, 0, 9, -1, 0, 0, 1, 0, 0, (byte)(0), 0, 0, 0, bodyRect, nullRect, nullRect, false, false, null, 0, 0);
			motionAirBlock.nextMot = new Motion(-1, 240, 0, 20, null, 0, 0, 0, 0, -1, -1, 9, false, 0, 9, -1, 0, 0, 1, 0, 0, (byte)(0), 0, 0, 0, bodyRect, nullRect, nullRect, false, false, null, 0, 0);
			motionAirBlock.nextMot.nextMot = motionAirBlock.nextMot;
		}
	}

	/**
	 * Puts every command and all per-round input state back to its starting values. Timers start
	 * at the 512 cap, so nothing counts as recently pressed.
	 */
	final void reset() {
		for(int i = 0; i < allCommand.length; i++) {
			allCommand[i].okcount[1] = allCommand[i].okcount[0] = 0;
		}
		for(int i = 0; i < sysCommand.length; i++) {
			sysCommand[i].okcount[1] = sysCommand[i].okcount[0] = 0;
		}

		blockableUp = blockableDown = guardableAir = guardableUp = guardableDown = false;
		blockstateUp = blockstateDown = blockcountUp = blockcountDown = 0;

		lastkey = -1;
		laststate = -1;
		// Every shot slot forgets its key. The next loop reads shotlastkey.length as the row
		// count, and it matches shotlasttime because both are built with the same shape.
		for(int i = 0; i < shotlastkey.length; i++) {
			Arrays.fill(shotlastkey[i], -1);
		}
		for(int i = 0; i < shotlastkey.length; i++) {
			Arrays.fill(shotlasttime[i], 512);
		}
		lastkeytime = 512;
		lastbuttontime = 512;
	}

	/**
	 * Removes slot shot from the shooter's shot history by shifting later slots left and clearing
	 * the last one. For a row [a, b, c] and shot 0 the result is [b, c, -1], and the times move
	 * the same way. A shot at or past the last index only clears the last slot.
	 */
	final void reset(int shooter, int shot) {
		// Each row is a list ordered by slot, so removing one slot keeps the later entries in
		// order.
		for(int i = shot + 1; i < shotlasttime[shooter].length; i++) {
			shotlastkey[shooter][i - 1] = shotlastkey[shooter][i];
			shotlasttime[shooter][i - 1] = shotlasttime[shooter][i];
		}
		shotlastkey[shooter][shotlastkey[shooter].length - 1] = -1;
		shotlasttime[shooter][shotlasttime[shooter].length - 1] = 512;
	}

	/**
	 * Command checks run before the guard and key-memory updates, so they see the previous tick's
	 * lastkey. Timers age at the end, so a match made this tick is one tick older by the next
	 * call.
	 */
	final void catchInput(Input input, boolean onRight, boolean checkguard) {
		int key2 = input.getKeyflag2();
		for(int i = 0; i < allCommand.length; i++) {
			allCommand[i].check(input, onRight);
		}
		if(checkguard) {
			blockcheckUp(key2, onRight);
			blockcheckDown(key2, onRight);
		}

		if(onRight) {
			// The masks are swapped by facing, so the same physical keys guard in either
			// direction.
			guardableAir = (key2 & 0x29429) != 0;
			guardableUp = (key2 & 0x21008) != 0;
			guardableDown = (key2 & 0x20401) != 0;

			// lastkey is dropped once none of its bits within the mask are still held in key2.
			// That lets the same key command fire again. The shot keys below are handled the same
			// way.
			if(lastkey != -1 && (lastkey & key2 & 0x100ff) == 0) {
				lastkey = laststate = -1;
			}
			for(int i = 0; i < shotlastkey.length; i++) {
				for(int j = 0; j < shotlastkey[i].length; j++) {
					if(shotlastkey[i][j] != -1 && (shotlastkey[i][j] & key2 & 0x100ff) == 0) {
						shotlastkey[i][j] = -1;
					}
				}
			}
		} else {
			guardableAir = (key2 & 0x22994) != 0;
			guardableUp = (key2 & 0x20810) != 0;
			guardableDown = (key2 & 0x20104) != 0;

			if(lastkey != -1 && (lastkey & key2 & 0x1ff00) == 0) {
				lastkey = laststate = -1;
			}
			for(int i = 0; i < shotlastkey.length; i++) {
				for(int j = 0; j < shotlastkey[i].length; j++) {
					if(shotlastkey[i][j] != -1 && (shotlastkey[i][j] & key2 & 0x1ff00) == 0) {
						shotlastkey[i][j] = -1;
					}
				}
			}
		}


		// Aging saturates. For example, 511 becomes 512 and then stays at 512, so a long-idle
		// timer never overflows.
		if(this.lastkeytime < 512) {
			lastkeytime++;
		}
		if(this.lastbuttontime < 512) {
			lastbuttontime++;
		}
		for(int i = 0; i < this.shotlasttime.length; i++) {
			for(int j = 0; j < this.shotlasttime[i].length; j++) {
				if(this.shotlasttime[i][j] < 512) {
					this.shotlasttime[i][j]++;
				}
			}
		}
	}

	final boolean isGuardableAir() {
		return guardableAir;
	}

	final boolean isGuardableUp() {
		return guardableUp;
	}

	final boolean isGuardableDown() {
		return guardableDown;
	}

	final boolean isBlockableUp() {
		return blockableUp;
	}

	final boolean isBlockableDown() {
		return blockableDown;
	}

	/**
	 * Clears both block machines, forgets the last key, and resets both timers to 0. Every key
	 * command then gets okcount[1] = 1.
	 */
	final void blockCommandSetOff() {
		blockcountDown = blockcountUp = blockstateDown = blockstateUp = 0;
		lastkey = laststate = -1;
		this.lastkeytime = this.lastbuttontime = 0;
		for(int i = 0; i < keyCommand.length; i++) {
			keyCommand[i].okcount[1] = 1;
		}
	}

	/**
	 * Only the first system command with a matching id is switched on. An unknown id does nothing.
	 */
	final void setOn(int command) {
		for(int i = 0; i < sysCommand.length; i++) {
			if(sysCommand[i].command[0] == command) {
				sysCommand[i].setOn();
				break;
			}
		}
	}



	/**
	 * cancelflag is used as an index only when it is above 2 and below the command's cancelflag
	 * length. Any LANDING system command whose flag at that index is set makes the motion ready.
	 */
	final boolean checkLandingReady(Motion mot) {
		if(mot.isLandingReady()) {
			return true;
		}
		for(int i = 0; i < sysCommand.length; i++) {
			if(2 < mot.cancelflag && mot.cancelflag < sysCommand[i].cancelflag.length) {
				if(sysCommand[i].cancelflag[mot.cancelflag]) {
					if(sysCommand[i].command[0] == LANDING) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns the guard command id to enter, or -1. State 48 and state 47 (unless byShot is set)
	 * force all three guard flags on. Otherwise guardable is required: lose clears the flags, and inAir
	 * copies g1 into c and s. Checks run in priority order and the first hit wins: JMP_G, SIT_G or
	 * STA_G, then the jump guards, then the guard type's own standing and crouching guards.
	 */
	final int checkGuardable(boolean guardable, boolean lose, boolean s, boolean c, boolean g1, boolean blockUp, boolean blockDown, Motion motion1, Motion motion2, CharaObj[][] chara, int power, boolean attackerAir, boolean inAir, boolean byShot) {
		if(motion2.stateNum == Motion.stateGuardATTACK_X) {
			g1 = true;
			c = true;
			s = true;
		} else if(motion2.stateNum == Motion.stateGuardATTACK) {
			if(byShot) {
				return -1;
			}
			g1 = true;
			c = true;
			s = true;
		} else {
			if(!guardable) {
				return -1;
			}
			if(lose) {
				g1 = false;
				c = false;
				s = false;
			} else if(inAir) {
				c = g1;
				s = g1;
			}
		}

		// First priority is an instant guard: JMP_G in the air, SIT_G for guard type 3, and STA_G
		// for guard types 1 and 2. Each needs the matching block window.
		if(inAir && (motion1.guard == 1 || motion1.guard == 2 || motion1.guard == 3)) {
			if(blockUp || blockDown) {
				// process is true for states below 23 in the air and below 20 on the ground. It is
				// passed to result together with cancelflag.
				boolean process = motion2.stateNum < 23;
				for(int j = 0; j < sysCommand.length; j++) {
					if(sysCommand[j].result(chara, power, motion2.cancelflag, process, JMP_G)) {
						return JMP_G;
					}
				}
			}
		} else if(motion1.guard != 1 && motion1.guard != 2) {
			if(motion1.guard == 3 && blockDown) {
				boolean process = motion2.stateNum < 20;
				for(int j = 0; j < sysCommand.length; j++) {
					if(sysCommand[j].result(chara, power, motion2.cancelflag, process, SIT_G)) {
						return SIT_G;
					}
				}
			}
		} else {
			// Reached only for guard 1 or 2 with inAir unset.
			if(blockUp) {
				boolean process = motion2.stateNum < 20;
				for(int j = 0; j < sysCommand.length; j++) {
					if(sysCommand[j].result(chara, power, motion2.cancelflag, process, STA_G)) {
						return STA_G;
					}
				}
			}
		}

		if(inAir) {
			if(attackerAir || byShot) {
				if(motion1.guard == 1 || motion1.guard == 2 || motion1.guard == 3) {
					if(g1 || motion2.isGuard()) {
						// process is true for states below 23 or from 30 to 39. Outside that
						// range, result has only cancelflag to go on.
						boolean process = motion2.stateNum < 23 || (30 <= motion2.stateNum && motion2.stateNum < 40);
						// clNum 0 selects the S variants and any other value the B variants.
						// attackerAir picks the J forms further down.
						if(motion1.clNum == 0) {
							for(int i = 0; i < sysCommand.length; i++) {
								if(sysCommand[i].result(chara, power, motion2.cancelflag, process, JMP_S_G)) {
									return JMP_S_G;
								}
							}
						} else {
							for(int i = 0; i < sysCommand.length; i++) {
								if(sysCommand[i].result(chara, power, motion2.cancelflag, process, JMP_B_G)) {
									return JMP_B_G;
								}
							}
						}
					}
				}
			}
		}

		// Guard type 1 tries a standing guard first and then a crouching one. State 32 opens both
		// paths. State 30 opens the standing path only when c is unset, and state 31 opens the
		// crouching path only when s is unset.
		if(motion1.guard == 1) {
			int value = -1;
			if(s || (!c && motion2.stateNum == 30) || motion2.stateNum == 32) {
				boolean process = motion2.stateNum < 20 || (30 <= motion2.stateNum && motion2.stateNum < 40);

				if(motion1.clNum == 0) {
					if(attackerAir) {
						for(int i = 0; i < sysCommand.length; i++) {
							if(sysCommand[i].result(chara, power, motion2.cancelflag, process, STA_JS_G)) {
								value = STA_JS_G;
								break;
							}
						}
					} else {
						for(int i = 0; i < sysCommand.length; i++) {
							if(sysCommand[i].result(chara, power, motion2.cancelflag, process, STA_S_G)) {
								value = STA_S_G;
								break;
							}
						}
					}
				} else {
					if(attackerAir) {
						for(int i = 0; i < sysCommand.length; i++) {
							if(sysCommand[i].result(chara, power, motion2.cancelflag, process, STA_JB_G)) {
								value = STA_JB_G;
								break;
							}
						}
					} else {
						for(int i = 0; i < sysCommand.length; i++) {
							if(sysCommand[i].result(chara, power, motion2.cancelflag, process, STA_B_G)) {
								value = STA_B_G;
								break;
							}
						}
					}
				}
			}

			// A guard-attack state keeps the standing result even when it is -1. Otherwise a found
			// standing guard wins when crouching is not wanted, or when the motion is standing. In
			// the remaining cases the crouching guard gets a chance before falling back to value.
			if(motion2.isGuardAttack()) {
				return value;
			} else if(s && value != -1) {
				if(!c) {
					return value;
				}
				if(motion2.isStand()) {
					return value;
				}
			}

			if(c || (!s && motion2.stateNum == 31) || motion2.stateNum == 32) {
				boolean process = motion2.stateNum < 20 || (30 <= motion2.stateNum && motion2.stateNum < 40);
				if(motion1.clNum == 0) {
					for(int i = 0; i < sysCommand.length; i++) {
						// When process is false, a command is tried only if its cancel flag at
						// motion2.cancelflag is set. The index must be above 2 and inside the
						// array.
						if(process || (2 < motion2.cancelflag && motion2.cancelflag < sysCommand[i].cancelflag.length && sysCommand[i].cancelflag[motion2.cancelflag])) {
							if(sysCommand[i].result(chara, power, motion2.cancelflag, process, SIT_S_G)) {
								return SIT_S_G;
							}
						}
					}
				} else {
					for(int i = 0; i < sysCommand.length; i++) {
						if(process || (2 < motion2.cancelflag && motion2.cancelflag < sysCommand[i].cancelflag.length && sysCommand[i].cancelflag[motion2.cancelflag])) {
							if(sysCommand[i].result(chara, power, motion2.cancelflag, process, SIT_B_G)) {
								return SIT_B_G;
							}
						}
					}
				}
			}

			return value;
		} else if(motion1.guard == 2) {
			// Guard type 2 offers only standing guards. Unlike type 1, it returns the first match
			// at once and -1 when none match.
			if(s || (!c && motion2.stateNum == 30) || motion2.stateNum == 32) {
				boolean process = motion2.stateNum < 20 || (30 <= motion2.stateNum && motion2.stateNum < 40);

				if(motion1.clNum == 0) {
					if(attackerAir) {
						for(int i = 0; i < sysCommand.length; i++) {
							if(process || (2 < motion2.cancelflag && motion2.cancelflag < sysCommand[i].cancelflag.length && sysCommand[i].cancelflag[motion2.cancelflag])) {
								if(sysCommand[i].result(chara, power, motion2.cancelflag, process, STA_JS_G)) {
									return STA_JS_G;
								}
							}
						}
					} else {
						for(int i = 0; i < sysCommand.length; i++) {
							if(process || (2 < motion2.cancelflag && motion2.cancelflag < sysCommand[i].cancelflag.length && sysCommand[i].cancelflag[motion2.cancelflag])) {
								if(sysCommand[i].result(chara, power, motion2.cancelflag, process, STA_S_G)) {
									return STA_S_G;
								}
							}
						}
					}
				} else {
					if(attackerAir) {
						for(int i = 0; i < sysCommand.length; i++) {
							if(process || (2 < motion2.cancelflag && motion2.cancelflag < sysCommand[i].cancelflag.length && sysCommand[i].cancelflag[motion2.cancelflag])) {
								if(sysCommand[i].result(chara, power, motion2.cancelflag, process, STA_JB_G)) {
									return STA_JB_G;
								}
							}
						}
					} else {
						for(int i = 0; i < sysCommand.length; i++) {
							if(process || (2 < motion2.cancelflag && motion2.cancelflag < sysCommand[i].cancelflag.length && sysCommand[i].cancelflag[motion2.cancelflag])) {
								if(sysCommand[i].result(chara, power, motion2.cancelflag, process, STA_B_G)) {
									return STA_B_G;
								}
							}
						}
					}
				}
			}
			return -1;
		} else if(motion1.guard == 3) {
			// Guard type 3 offers only crouching guards, with the same entry test as the crouching
			// half of type 1.
			if(c || (!s && motion2.stateNum == 31) || motion2.stateNum == 32) {
				boolean process = motion2.stateNum < 20 || (30 <= motion2.stateNum && motion2.stateNum < 40);

				if(motion1.clNum == 0) {
					for(int i = 0; i < sysCommand.length; i++) {
						if(process || (2 < motion2.cancelflag && motion2.cancelflag < sysCommand[i].cancelflag.length && sysCommand[i].cancelflag[motion2.cancelflag])) {
							if(sysCommand[i].result(chara, power, motion2.cancelflag, process, SIT_S_G)) {
								return SIT_S_G;
							}
						}
					}
				} else {
					for(int i = 0; i < sysCommand.length; i++) {
						if(process || (2 < motion2.cancelflag && motion2.cancelflag < sysCommand[i].cancelflag.length && sysCommand[i].cancelflag[motion2.cancelflag])) {
							if(sysCommand[i].result(chara, power, motion2.cancelflag, process, SIT_B_G)) {
								return SIT_B_G;
							}
						}
					}
				}
			}

			return -1;
		}

		return -1;
	}

	/**
	 * Runs two passes. The first uses the motion's cancel flag when that flag is above 2, or when
	 * it is at least 0 and on is set. The second ignores the cancel flag. WIN and LOSE pass only
	 * when the motion is ready for commands. A match is turned off and returned, and it clears
	 * lastkey when it has a motion. With no match the result is null.
	 */
	final Command checkCrash(Motion motion, boolean on, CharaObj[][] chara, int power) {
		if(motion.cancelflag > 2 || (motion.cancelflag >= 0 && on)) {
			for(int i = 0; i < sysCommand.length; i++) {
				if(sysCommand[i].result(chara, power, motion.cancelflag)) {
					if(sysCommand[i].motion != null) {
						lastkey = -1;
					}
					sysCommand[i].setOff();
					return sysCommand[i];
				}
			}
		}

		for(int i = 0; i < sysCommand.length; i++) {
			if(sysCommand[i].result(chara, power)) {
				if(sysCommand[i].command[0] != WIN && sysCommand[i].command[0] != LOSE || motion.isCommandingReady()) {
					if(sysCommand[i].motion != null) {
						lastkey = -1;
					}
					sysCommand[i].setOff();
					return sysCommand[i];
				}
			}
		}

		return null;
	}

	/**
	 * Same two passes as the other overload, but it returns c when nothing matches. The WIN and
	 * LOSE test comes before result here, so result is not called for those entries until the
	 * motion is ready.
	 */
	final Command checkCrash(Command c, Motion motion, boolean on, CharaObj[][] chara, int power) {
		if(motion.cancelflag > 2 || (motion.cancelflag >= 0 && on)) {
			for(int i = 0; i < sysCommand.length; i++) {
				if(sysCommand[i].result(chara, power, motion.cancelflag)) {
					if(sysCommand[i].motion != null) {
						lastkey = -1;
					}
					sysCommand[i].setOff();
					return sysCommand[i];
				}
			}
		}

		for(int i = 0; i < sysCommand.length; i++) {
			if((sysCommand[i].command[0] != WIN && sysCommand[i].command[0] != LOSE) || motion.isCommandingReady()) {
				if(sysCommand[i].result(chara, power)) {
					if(sysCommand[i].motion != null) {
						lastkey = -1;
					}
					sysCommand[i].setOff();
					return sysCommand[i];
				}
			}
		}
		return c;
	}

	/**
	 * stateNum is grouped as 0 to 2 → 0, 10 to 12 → 1, 20 to 22 → 2, and anything else →
	 * MAX_VALUE. For example, 11 gives group 1. The cancel flag becomes -1 when on is unset and
	 * the flag is at most 2. The match is returned without being turned off.
	 */
	final Command checkTurn(Motion motion, boolean on, CharaObj[][] chara, int power) {
		int temp = motion.cancelflag;
		int state = Integer.MAX_VALUE;

		if(!on && motion.cancelflag <= 2) {
			temp = -1;
		}

		if(motion.stateNum <= 2) {
			state = 0;
		} else if(10 <= motion.stateNum && motion.stateNum <= 12) {
			state = 1;
		} else if(20 <= motion.stateNum && motion.stateNum <= 22) {
			state = 2;
		}

		for(int i = 0; i < sysCommand.length; i++) {
			if(sysCommand[i].result(chara, power, temp, state, TRN)) {
				return sysCommand[i];
			}
		}

		return null;
	}

	/**
	 * Same two passes as checkCrash, but only STANDING commands count. It falls back to
	 * sysCommand[0], so it returns null only if that slot is null.
	 */
	final Command checkStanding(Motion motion, boolean on, CharaObj[][] chara, int power) {
		if(motion.cancelflag > 2 || (motion.cancelflag >= 0 && on)) {
			for(int i = 0; i < sysCommand.length; i++) {
				if(sysCommand[i].command[0] == STANDING) {
					if(sysCommand[i].result(chara, power, motion.cancelflag)) {
						if(sysCommand[i].motion != null) {
							lastkey = -1;
						}
						sysCommand[i].setOff();
						return sysCommand[i];
					}
				}
			}
		}

		for(int i = 0; i < sysCommand.length; i++) {
			if(sysCommand[i].command[0] == STANDING) {
				if(sysCommand[i].result(chara, power)) {
					if(sysCommand[i].motion != null) {
						lastkey = -1;
					}
					sysCommand[i].setOff();
					return sysCommand[i];
				}
			}
		}

		return sysCommand[0];
	}

	/**
	 * Only the first matching key command is considered. If its last key equals lastkey, the scan
	 * stops and returns null, so a later command cannot fire on the same tick.
	 */
	final Command checkKey(Motion motion, boolean on, CharaObj[][] chara, int power) {
		if(!on || motion.cancelflag > 2) {
			return null;
		}

		for(int i = 0; i < keyCommand.length; i++) {
			if(keyCommand[i].result(lastkeytime, chara, power, motion.cancelflag, Integer.MAX_VALUE)) {
				if(keyCommand[i].command[keyCommand[i].command.length - 1] != lastkey) {
					keySetOff(keyCommand[i]);
					return keyCommand[i];
				} else {
					return null;
				}
			}
		}
		return null;

	}

	/**
	 * When no key is remembered, or the state changed since the last key command, lastkey is
	 * seeded from stateNum. States 0 to 2 and 10 to 12 map to Input constants, and every other
	 * state clears it. A command ending in the key that matches the current stance is then
	 * rejected.
	 */
	final Command checkKey(Motion motion, CharaObj[][] chara, int power) {
		int temp = motion.cancelflag;
		int state = Integer.MAX_VALUE;

		if(motion.cancelflag <= 2) {
			temp = -1;
		}

		if(motion.stateNum <= 2) {
			state = 0;
		} else if(10 <= motion.stateNum && motion.stateNum <= 12) {
			state = 1;
		} else if(20 <= motion.stateNum && motion.stateNum <= 22) {
			state = 2;
		}

		if(0 <= state && (lastkey == -1 || motion.stateNum != laststate)) {
			if(motion.stateNum == 0) {
				lastkey = Input.lstkeyN;
			} else if(motion.stateNum == 1) {
				lastkey = Input.lstkey4;
			} else if(motion.stateNum == 2) {
				lastkey = Input.lstkey6;
			} else if(motion.stateNum == 10) {
				lastkey = Input.lstkeydown;
			} else if(motion.stateNum == 11) {
				lastkey = Input.lstkey1;
			} else if(motion.stateNum == 12) {
				lastkey = Input.lstkey3;
			} else {
				lastkey = -1;
			}
		}

		for(int i = 0; i < keyCommand.length; i++) {
			if(keyCommand[i].result(lastkeytime, chara, power, temp, state)) {
				if(keyCommand[i].command[keyCommand[i].command.length - 1] != lastkey) {
					keySetOff(keyCommand[i]);
					return keyCommand[i];
				} else {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Button commands are matched only when on is set and cancelflag is at most 2. When nothing
	 * matches, lastbuttontime is set back to lastkeytime, so the two timers stay in step.
	 */
	final Command check(Motion motion, boolean on, CharaObj[][] chara, int power) {
		if(on && motion.cancelflag <= 2) {
			for(int i = 0; i < buttonCommand.length; i++) {
				if(buttonCommand[i].result(lastbuttontime, chara, power, motion.cancelflag, Integer.MAX_VALUE)) {
					setOff(buttonCommand[i]);
					return buttonCommand[i];
				}
			}
		}

		lastbuttontime = lastkeytime;
		return null;
	}

	final Command check(Motion motion, CharaObj[][] chara, int power) {
		int temp = motion.cancelflag;
		int state = Integer.MAX_VALUE;

		if(motion.cancelflag <= 2) {
			temp = -1;
		}

		if(motion.stateNum <= 2) {
			state = 0;
		} else if(10 <= motion.stateNum && motion.stateNum <= 12) {
			state = 1;
		} else if(20 <= motion.stateNum && motion.stateNum <= 22) {
			state = 2;
		}

		for(int i = 0; i < buttonCommand.length; i++) {
			if(buttonCommand[i].result(lastbuttontime, chara, power, temp, state)) {
				setOff(buttonCommand[i]);
				return buttonCommand[i];
			}
		}
		return null;
	}

	/**
	 * Matches a command for one shot using that shot's own history. The time is read once, before
	 * either loop updates it. A button match replaces a key match and clears the shot's key. After
	 * a key match, the button loop tests the cancel flag of the matched command's motion, or of
	 * the shot's own motion when that command has none.
	 */
	final Command check(Motion motion, boolean on, CharaObj[][] chara, int power, int shooter, int shot) {
		// Proceeds only when on is unset or cancelflag is above 2.
		if(on && motion.cancelflag <= 2) {
			return null;
		}

		int time = shotlasttime[shooter][shot];
		Command found = null;
		int j;
		for(j = 0; j < keyCommand.length; j++) {
			if(keyCommand[j].result(time, chara, power, motion.cancelflag, false)) {
				int count = keyCommand[j].command.length - 1;
				if(keyCommand[j].command[count] != shotlastkey[shooter][shot]) {
					found = keyCommand[j];
					shotlastkey[shooter][shot] = found.command[found.command.length - 1];
					// The shot timer restarts from the command's okcount[0], and catchInput ages
					// it from there.
					shotlasttime[shooter][shot] = found.okcount[0];
					if(found.motion != null) {
						motion = found.motion;
					}
				}
				break;
			}
		}

		for(j = 0; j < buttonCommand.length; j++) {
			if(buttonCommand[j].result(time, chara, power, motion.cancelflag, false)) {
				found = buttonCommand[j];
				shotlastkey[shooter][shot] = -1;
				shotlasttime[shooter][shot] = found.okcount[0];
				motion = found.motion;
				break;
			}
		}

		return found;
	}

	/**
	 * Same matching as the overload above, but it runs only when cancelflag is above 2.
	 */
	final Command check(Motion motion, CharaObj[][] chara, int power, int shooter, int shot) {
		if(motion.cancelflag <= 2) {
			return null;
		}

		int time = shotlasttime[shooter][shot];
		Command found = null;
		int j;
		for(j = 0; j < keyCommand.length; j++) {
			if(keyCommand[j].result(time, chara, power, motion.cancelflag, false)) {
				int count = keyCommand[j].command.length - 1;
				if(keyCommand[j].command[count] != shotlastkey[shooter][shot]) {
					found = keyCommand[j];
					shotlastkey[shooter][shot] = found.command[found.command.length - 1];
					shotlasttime[shooter][shot] = found.okcount[0];
					if(found.motion != null) {
						motion = found.motion;
					}
				}
				break;
			}
		}

		for(j = 0; j < buttonCommand.length; j++) {
			if(buttonCommand[j].result(time, chara, power, motion.cancelflag, false)) {
				found = buttonCommand[j];
				shotlastkey[shooter][shot] = -1;
				shotlasttime[shooter][shot] = found.okcount[0];
				motion = found.motion;
				break;
			}
		}

		return found;
	}

	/**
	 * Stores the matched command's last key and its okcount[0] time. A command with a motion
	 * records that motion's state and turns off every allCommand entry holding the same motion
	 * object (compared by reference). A command without one turns off only itself.
	 */
	private final void keySetOff(Command command) {
		lastkey = command.command[command.command.length - 1];
		lastkeytime = command.okcount[0];
		if(command.motion != null) {
			laststate = command.motion.stateNum;
			for(int i = 0; i < allCommand.length; i++) {
				if(allCommand[i].motion == command.motion) {
					allCommand[i].setOff(lastkeytime);
				}
			}
		} else {
			command.setOff();
		}
	}

	/**
	 * Both timers take the command's okcount[0], so key and button timing restart together.
	 * lastkey is cleared only when the command has a motion.
	 */
	private final void setOff(Command command) {
		lastbuttontime = lastkeytime = command.okcount[0];
		if(command.motion != null) {
			lastkey = -1;
			for(int i = 0; i < allCommand.length; i++) {
				if(allCommand[i].motion == command.motion) {
					allCommand[i].setOff(lastbuttontime);
				}
			}
		} else {
			command.setOff();
		}
	}

	/**
	 * Block input state machine: 0 is idle, 1 means bit 16 is held, 2 means a side key (key6 or
	 * key4 by facing) was pressed after it, and 3 means bit 16 was pressed again. States 2 and 3
	 * open a window of 2*RATE ticks, counted down on each call. A side key in state 3, or in state
	 * 1 during a lockout, sets both counters to -3*RATE, which then count back up to 0. With RATE
	 * 30 that gives a 60-tick window and a 90-tick lockout.
	 */
	private final void blockcheckUp(int key, boolean onRight) {
		int RATE = KfAlpha.fpsRATE;
		// This branch covers lockout or idle. A lockout count rises by one per call until 0,
		// unless a side key arrives in state 1, which restarts the lockout. When idle and not
		// locked out, the count is forced to 0. The state then follows keyN alone.
		if(0 > blockcountUp || blockstateUp == 0) {
			if(blockcountUp < 0) {
				if((key & ((onRight) ? Input.key6 : Input.key4)) != 0 && blockstateUp == 1) {
					blockcountDown = blockcountUp = -3 * RATE;
				} else {
					blockcountUp++;
				}
			} else {
				blockcountUp = 0;
			}
			blockstateUp = (key & Input.keyN) != 0 ? 1 : 0;
		} else {
			if(blockstateUp == 1) {
				if((key & ((onRight) ? Input.key6 : Input.key4)) != 0) {
					// Entering state 2 here resets the down machine to idle, so only one machine
					// holds an open window at a time.
					blockstateDown = 0;
					blockstateUp = 2;
					blockcountUp = 2 * RATE;
				} else {
					if((key & Input.keyN) == 0) {
						blockstateUp = 0;
					}
				}
			} else {
				blockcountUp--;
				if(blockstateUp == 2) {
					if((key & Input.keyN) != 0) {
						blockstateUp = 3;
						blockcountUp = 2 * RATE;
					} else {
						if((key & ((onRight) ? Input.key6 : Input.key4)) == 0) {
							blockstateUp = 0;
						}
					}
				} else {
					if((key & ((onRight) ? Input.key6 : Input.key4)) != 0) {
						blockcountDown = blockcountUp = -3 * RATE;
					} else {
						if((key & Input.keyN) == 0) {
							blockstateUp = 0;
						}
					}
				}
			}
		}

		// Blocking is allowed while blockkey is held or while the window count is still positive.
		blockableUp = (key & Input.blockkey) != 0 || 0 < blockcountUp;
	}

	/**
	 * Same machine using key2 and a 3*RATE window. The lockout is shared with the up side.
	 */
	private final void blockcheckDown(int key, boolean onRight) {
		int RATE = KfAlpha.fpsRATE;
		if(0 > blockcountDown || blockstateDown == 0) {
			if(blockcountDown < 0) {
				if((key & Input.key2) != 0 && blockstateDown == 1) {
					blockcountDown = blockcountUp = -3 * RATE;
				} else {
					blockcountDown++;
				}
			} else {
				blockcountDown = 0;
			}
			blockstateDown = (key & Input.keyN) != 0 ? 1 : 0;
		} else {
			if(blockstateDown == 1) {
				if((key & Input.key2) != 0) {
					// Entering state 2 here resets the up machine to idle, as the up side does for
					// this one.
					blockstateUp = 0;
					blockstateDown = 2;
					blockcountDown = 3 * RATE;
				} else {
					if((key & Input.keyN) == 0) {
						blockstateDown = 0;
					}
				}
			} else {
				blockcountDown--;
				if(blockstateDown == 2) {
					if((key & Input.keyN) != 0) {
						blockstateDown = 3;
						blockcountDown = 3 * RATE;
					} else {
						if((key & Input.key2) == 0) {
							blockstateDown = 0;
						}
					}
				} else {
					if((key & Input.key2) != 0) {
						blockcountDown = blockcountUp = -3 * RATE;
					} else {
						if((key & Input.keyN) == 0) {
							blockstateDown = 0;
						}
					}
				}
			}
		}
		// Same rule as blockableUp, using the down counter.
		blockableDown = (key & Input.blockkey) != 0 || 0 < blockcountDown;
	}

	/**
	 * The transient arrays are not written by defaultWriteObject. Only their shape is saved, as
	 * the row count followed by each row length. The stored keys and times are not saved.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		int size = shotlastkey.length;
		out.writeInt(size);
		for(int i = 0; i < size; i++) {
			out.writeInt(shotlastkey[i].length);
		}
	}

	/**
	 * Rebuilds both shot arrays zero-filled with the saved shape. Other transient fields come back
	 * as zero or false. initMotionBlock builds the block motions only if motionBlock was read back
	 * as null.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int size = in.readInt();
		shotlastkey = new int[size][];
		for(int i = 0; i < size; i++) {
			int shotsize = in.readInt();
			shotlastkey[i] = new int[shotsize];
		}
		shotlasttime = new int[shotlastkey.length][];
		for(int i = 0; i < shotlastkey.length; i++) {
			shotlasttime[i] = new int[shotlastkey[i].length];
		}

		initMotionBlock();
	}
}
