/*
 * Drives a computer-controlled character by stepping through a table of encoded entries and
 * writing the chosen input into the inherited keyHist and buttonHist ring buffers, which have 512
 * slots indexed by now. check is the per-frame entry point: it either repeats the last frame while
 * fpsturn counts down, or it calls update. update picks a table row by distance and a random roll,
 * then walks that row from time onward. On the way it handles wait, section, condition and block
 * markers against its own and the enemy's motions, until it writes an input or has to stop for the
 * frame. dist and time persist between calls, so one row plays out over many frames.
 */
package jp.ac.selnovo.s1041154.kfa;

final class EnemyInput extends Input{

	/**
	 * Each row holds a distance threshold at index 0, a random threshold at index 1, and encoded
	 * entries from index 2 on; entries whose bits 24-27 are zero are plain key or button values.
	 */
	final int[][] inputlist;
	/**
	 * dist is the current row and time is the position in it; Integer.MAX_VALUE in either fails
	 * the length check in update, so the next call selects a new row.
	 */
	int dist;
	int time;
	int difficulty;
	/**
	 * While set, update reselects a row every call, and the wait test at the loop head holds back
	 * input.
	 */
	boolean waiting;
	boolean nomove;
	/**
	 * Frames left during which check repeats the previous input instead of calling update.
	 */
	int fpsturn;

	EnemyInput(Chara chara,int difficulty,int[][] inputlist){
		super(chara);
		this.difficulty=difficulty;
		this.inputlist=inputlist;
		time=Integer.MAX_VALUE;
		dist=Integer.MAX_VALUE;
		waiting=false;
		nomove=false;
		fpsturn=0;
	}
	final void update(){
		int xDist = 0;
		Motion nowMot=chara.mainCharaObj.nowMot,enemyMot;
		// At frame 0 or 1 with a pending nextMot, the motion about to start is tested instead of
		// the one ending; the same is done for the enemy below.
		if(chara.mainCharaObj.nextMot!=null && (chara.mainCharaObj.frame==0||chara.mainCharaObj.frame==1)){
			nowMot=chara.mainCharaObj.nextMot;
		}
		Motion enemyNowMot=chara.getEnemy().mainCharaObj.nowMot;
		enemyMot=enemyNowMot;
		if(chara.getEnemy().mainCharaObj.nextMot!=null && (chara.getEnemy().mainCharaObj.frame==0||chara.getEnemy().mainCharaObj.frame==1)){
			enemyMot=chara.getEnemy().mainCharaObj.nextMot;
		}
		boolean inSection=false;
		boolean blockSec=false;
		boolean resetCommand=false;
		if(nomove){
			if(nowMot.isAttack()||nowMot.isAir())nomove=false;
			if(nowMot.isCommandingReady2())waiting=true;
		}
		   if(
		   (inputlist.length<=dist||inputlist[dist].length<=time)||
		   ((inputlist[dist][time]&0xf000000)==lstcpu_lineend)||
		   (waiting)||
		   (chara.isActCanceled)
		   ){
			// pick a new input row by distance to the enemy and a random roll
			int rand=KFutil.random();
			dist=Integer.MAX_VALUE;
			// xDist is the gap measured in the facing direction, so a negative value means the
			// enemy is behind; outside this branch it stays 0.
			xDist = chara.mainCharaObj.direct?
					chara.getEnemy().mainCharaObj.pos.x - chara.mainCharaObj.pos.x:
					chara.mainCharaObj.pos.x - chara.getEnemy().mainCharaObj.pos.x;
			for(int i=0;i<inputlist.length;i++){
				// The first row covering both values wins: with thresholds (100,…) and (300,…) and
				// xDist 200, row 0 fails (100<200), so row 1 is taken if its second value is at
				// least rand.
				if(inputlist[i][0]>=xDist && inputlist[i][1]>=rand){
					dist=i;break;
				}
			}
			// If no row matched, dist is still Integer.MAX_VALUE and clamps to the last row.
			dist=Math.max(0,Math.min(dist,inputlist.length-1));
			// Index 2 skips the two threshold columns.
			time=2;
			if(chara.isActCanceled||waiting){
				waiting=true;
				nomove=true;
				resetCommand=true;
			}
		}
		// ltime and lnow let a wait reached inside a failed condition rewind to the start, and let
		// the end of update tell whether any input was written.
		int ltime=time;
		int lnow=now;
		// the opcode of each entry is stored in bits 24-27
		do{
			if(waiting||(inputlist[dist][time]&0xf000000)==lstcpu_wait){
				if(inSection)continue;
				if(blockSec){
					time=ltime;
					break;
				}
				// While waiting, the frame stops until the own motion accepts commands or
				// cancelflag exceeds 2, or it also stops when the enemy is close and attacking and
				// the entry is a plain key with no button following; a wait entry alone stops only
				// until the motion accepts commands.
				if(waiting?
						(!nowMot.isCommandingReady2()&&nowMot.cancelflag<=2)||
						(xDist<6990506 && enemyNowMot.isAttack()&&(
						(chara.getEnemy().hitable&&((enemyNowMot.guard==1)||(enemyNowMot.guard==2)||(enemyNowMot.guard==3)))||
						enemyNowMot.hitNum==9)&&(inputlist[dist][time]&0xff00000)==0&&time<inputlist[dist].length-1&&(inputlist[dist][time]&0x1818)==0&&(inputlist[dist][time+1]&lstisbutton)==0)
						:!nowMot.isCommandingReady2()){
					break;
				}
				waiting=false;
				if(nowMot.isCommandingReady2())nomove=false;
				// A released wait entry is consumed; if only waiting was set, the current entry is
				// processed next.
				if((inputlist[dist][time]&0xf000000)==lstcpu_wait)continue;
			}
			// Inside a section, plain entries do not end the frame, so each one writes its own
			// history slot during this single call.
			if((inputlist[dist][time]&0xf000000)==lstcpu_1frm){
				inSection=true;
				resetCommand=true;
			}else if((inputlist[dist][time]&0xf000000)==lstcpu_1frmend){
				if(!blockSec){
					resetCommand=true;
					time++;
					break;
				}
				inSection=false;
				blockSec=false;
			}else if((inputlist[dist][time]&0xf000000)==lstcpu_block){
				if(blockSec){
					// skip to the matching end entry
					int inIf=1;
					// Only exact lstcpu_block and lstcpu_blockend values nest, so the skip stops at the
					// matching end entry.
					while(0<inIf&&++time<inputlist[dist].length){
						if((inputlist[dist][time])==lstcpu_block){inIf++;}
						else if((inputlist[dist][time])==lstcpu_blockend){inIf--;}
					}
					// After the skip, time rests on the matching end entry and the loop's
					// increment steps past it.
					blockSec=false;
				}
				resetCommand=true;
			}else if((inputlist[dist][time]&0xf000000)==lstcpu_blockend){
				resetCommand=true;
			}else if((inputlist[dist][time]&0xf000000)==lstcpu_lineend){
				// Jumping past the row length makes the next update select a new row; inside a
				// failed condition only the marker itself is passed.
				if(!blockSec)time=inputlist[dist].length;
				time++;
				break;
			}else if((inputlist[dist][time]&0xf000000)==lstcpu_e_state){
				resetCommand=true;
				if(!blockSec){
					if((inputlist[dist][time]&0xf0000)==lstcpu_ground){
						if(!enemyMot.isGround(chara.getEnemy().mainCharaObj)){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf0000)==lstcpu_air){
						if(!enemyMot.isAir(chara.getEnemy().mainCharaObj)){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf0000)==lstcpu_stand){
						if(!enemyMot.isStand()){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf0000)==lstcpu_crouch){
						if(!enemyMot.isCrouch()){
							blockSec=true;
							continue;
						}
					}
					if((inputlist[dist][time]&0xf00000)==lstcpu_attack){
						if(!enemyMot.isAttack()){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf00000)==lstcpu_guard){
						if(!(enemyMot.isGuard()||enemyMot.isGuardAttack())){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf00000)==lstcpu_damage){
						if(!(enemyMot.isDamage())){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf00000)==lstcpu_hitable){
						if(enemyMot.isNoHit()){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf00000)==lstcpu_attackA){
						if(!(chara.getEnemy().hitable&&((enemyMot.guard==1)||(enemyMot.guard==2)||(enemyMot.guard==3)))){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf00000)==lstcpu_attackU){
						if(!(chara.getEnemy().hitable&&((enemyMot.guard==1)||(enemyMot.guard==2)))){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf00000)==lstcpu_attackD){
						if(!(chara.getEnemy().hitable&&(enemyMot.guard==3))){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf00000)==lstcpu_s_cancel){
						if(!(enemyMot.isCommandingReady2()||(chara.getEnemy().mainCharaObj.nowMot.cancelflag>=0&&2>=chara.getEnemy().mainCharaObj.nowMot.cancelflag&&chara.getEnemy().hitflag))){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf00000)==lstcpu_c_cancel){
						if(!(enemyMot.isCommandingReady2()||enemyMot.cancelflag>2)){
							blockSec=true;
							continue;
						}
					}
					// When all tests pass, a wait entry directly after the condition is skipped by
					// the extra increment.
					if(chara.getEnemy().power>>24<(inputlist[dist][time]&0xff))blockSec=true;
					else if(time<inputlist[dist].length-1&&(inputlist[dist][time+1]&0xf000000)==lstcpu_wait)time++;
				}
			}else if((inputlist[dist][time]&0xf000000)==lstcpu_state){
				resetCommand=true;
				if(!blockSec){
					if((inputlist[dist][time]&0xf0000)==lstcpu_ground){
						if(!nowMot.isGround(chara.mainCharaObj)){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf0000)==lstcpu_air){
						if(!nowMot.isAir(chara.mainCharaObj)){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf0000)==lstcpu_stand){
						if(!nowMot.isStand()){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf0000)==lstcpu_crouch){
						if(!nowMot.isCrouch()){
							blockSec=true;
							continue;
						}
					}
					if((inputlist[dist][time]&0xf00000)==lstcpu_attack){
						if(!nowMot.isAttack()){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf00000)==lstcpu_guard){
						if(!(nowMot.isGuard()||nowMot.isGuardAttack())){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf00000)==lstcpu_damage){
						if(!(nowMot.isDamage())){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf00000)==lstcpu_hitable){
						if(nowMot.isNoHit()){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf00000)==lstcpu_attackA){
						if(!(chara.hitable&&((nowMot.guard==1)||(nowMot.guard==2)||(nowMot.guard==3)))){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf00000)==lstcpu_attackU){
						if(!(chara.hitable&&((nowMot.guard==1)||(nowMot.guard==2)))){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf00000)==lstcpu_attackD){
						if(!(chara.hitable&&(nowMot.guard==3))){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf00000)==lstcpu_s_cancel){
						if(!(nowMot.isCommandingReady2()||(chara.mainCharaObj.nowMot.cancelflag>=0&&2>=chara.mainCharaObj.nowMot.cancelflag&&chara.hitflag))){
							blockSec=true;
							continue;
						}
					}else if((inputlist[dist][time]&0xf00000)==lstcpu_c_cancel){
						if(!(nowMot.isCommandingReady2()||nowMot.cancelflag>2)){
							blockSec=true;
							continue;
						}
					}
					if(chara.power>>24<(inputlist[dist][time]&0xff))blockSec=true;
					else if(time<inputlist[dist].length-1&&(inputlist[dist][time+1]&0xf000000)==lstcpu_wait)time++;
				}
			}else if(blockSec){
					if(!inSection)blockSec=false;
			}else{
				// Advancing now wraps: from 511 the new slot is 0; the new slot keeps only the
				// button high byte and key bits 0-16 of the previous frame.
				buttonHist[now+1&511]=buttonHist[now]&0xff00;
				keyHist[now+1&511]=keyHist[now]&131071;
				now=now+1&511;
				if((inputlist[dist][time]&lstisbutton)!=0){
					buttonHist[now]=inputlist[dist][time];
				}else{
					keyHist[now]=inputlist[dist][time];
					
					// A plain button entry right after a key entry is merged into the same frame
					// and consumed.
					if(time+1<inputlist[dist].length&&(inputlist[dist][time+1]&0xf000000)==0&&(inputlist[dist][time+1]&lstisbutton)!=0){
						buttonHist[now]=inputlist[dist][time+1];
						time++;
					}
				}
				
				if(!inSection){
					time++;
					// The next check calls repeat this frame while fpsturn stays positive.
					if(time<inputlist[dist].length-1&&(inputlist[dist][time+1]&0xf000000)==0){
						fpsturn=KfAlpha.fpsRATE;
					}
					break;
				}
			}
		}while(++time<inputlist[dist].length);
		// If nothing was written, a carried-over frame is still pushed so now advances on every
		// call.
		if(lnow==now){
			buttonHist[now+1&511]=buttonHist[now]&0xff00;
			keyHist[now+1&511]=keyHist[now]&131071;
			now=now+1&511;
		}else if(resetCommand){
			// After a marker or a new row, the stored progress of every command is cleared.
			for(int i=0;i<chara.commandlist.allCommand.length;i++){
				chara.commandlist.allCommand[i].okcount[0]=0;
				chara.commandlist.allCommand[i].okcount[1]=512;
			}
		}
		// Guard is forced while waiting, and otherwise added at random with a chance that grows
		// with difficulty.
		if(waiting||(difficulty>KFutil.random())){
			keyHist[now]|=guardkey;
			if(difficulty>KFutil.random()){
				keyHist[now]|=blockkey;
			}
		}
		// The higher the difficulty, the less often this fires. When it does, the frame's keys are
		// replaced by lstkeyN and only the button high byte is kept.
		if(1073741823-difficulty>KFutil.random()){keyHist[now]=lstkeyN;buttonHist[now]&=0xff00;}
	}
	void check(){
		// With fpsturn at 3, the next two calls repeat the previous frame and the third calls
		// update; a canceled action skips the repeat at once.
		fpsturn--;
		if(fpsturn>0&&!chara.isActCanceled){
			buttonHist[now+1&511]=buttonHist[now]&0xff00;
			keyHist[now+1&511]=keyHist[now];
			now=now+1&511;
		}else{
			fpsturn=0;
			update();
		}
	}
	void reset(){
		super.reset();
		// The Integer.MAX_VALUE markers make the next update select a fresh row.
		time=Integer.MAX_VALUE;
		dist=Integer.MAX_VALUE;
		waiting=false;
		fpsturn=0;
	}
}
