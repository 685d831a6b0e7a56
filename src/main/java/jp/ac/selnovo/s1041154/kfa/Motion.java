/*
 * Holds one frame of a character animation: image number and draw offsets, hit and hurt
 * rectangles, damage, sound and behaviour flags, linked to other frames through nextMot, hitMot
 * and secretMot. stateNum falls in numeric bands (0–2 standing, 10–12 crouching, 20–23 airborne,
 * 30–32 guarding, 40–48 attacking, 50–53 damaged). The is* predicates test those bands, and some
 * also consult a CharaObj's vertical speed and height. The get*Mot methods walk the secretMot
 * chain to choose another frame by flag or by a random draw.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.Rectangle;
import java.io.Serializable;

// モーションデータ
final
class Motion
implements Serializable{
  static Motion refrectMot;
  // ■CONSTANTS
  // 攻撃用データ状態定数
  static final int stateSTAND     = 0,
                   stateBACK      = 1,
                   stateFORWARD   = 2,
                   stateSIT       = 10,
                   stateBackSIT   = 11,
                   stateForwardSIT= 12,
                   stateJUMP      = 20,
                   stateBackJUMP  = 21,
                   stateForwardJUMP
                                  = 22,
                   stateFALL      = 23,
                   stateGUARD     = 30,
                   stateSitGUARD  = 31,
                   stateJumpGUARD = 32,
                   stateATTACK    = 40,
                   stateSitATTACK = 41,
                   stateJmpATTACK = 42,
                   stateV_ATTACK  = 43,
                   stateV_ATTACK_X= 44,
                   stateS_ATTACK  = 45,
                   stateS_ATTACK_X= 46,
                   stateDAMAGE    = 50,
                   stateSitDAMAGE = 51,
                   stateJmpDAMAGE = 52,
                   stateDAMAGE_X  = 53,

                   // ガード攻撃状態
                   stateGuardATTACK
                                  = 47,
                   stateGuardATTACK_X
                                  = 48;

  // 攻撃種類フラグ
  static final int attackXX   = 0,
                   attackU    = 1,
                   attackM    = 2,
                   attackD    = 3,
                   attackX    = 4,
                   attackH    = 5,
                   attackTG   = 6,
                   attackTA   = 7,
                   attackTX   = 8,
                   attackN    = 9,
                   attackN2   = 10;
  // 攻撃対象フラグ
  static final int targetSELF = 		1,
                   targetOTHER =	2,
                   targetSELF_SHOT =	4,
                   targetOTHER_SHOT =	8;
  // 描写フラグ
  static final int drawNormal  = 0, // 通常描写
                   drawAdd     = 1, // 加算合成
                   drawSub     = 2, // 減算合成
                   drawLighten = 3, // 比較(明)
                   drawDarken  = 4; // 比較(暗)
  // ■fields

  // 物を表示しない場合の画像番号
  static final int clearPicNum  = 2147483646;
  // フレーム・画像番号・状態・キャンセルフラグ
  int frame, picNum, stateNum, cancelflag;
  // 次のモーション
  Motion nextMot;
  // ヒット時のモーション
  Motion hitMot;
  // 連鎖する別のモーション（無ければnull）
  Motion secretMot;
  // 接触判定の矩形
  final Rectangle def1 , def2, att1;
  // 描写時における深度と変位
  final int depth, xVal, xReset, yVal, yReset;

  // 各種フラグ
  final int randomflag, clNum, guard, hitNum, shotflag, turnflag, jumpflag,
            throwflag, crashflag, guardgaugeflag, powergaugeflag, attacktargetflag;
  final long damage;
  final byte specialflag;
  final AlphaClip voice;
  final int drawType, drawAlpha;
  final boolean defOverable, attOverable, movableSpDark;

  /**
   * The argument order differs from the field order: crs_flag sets crashflag, msdFlag sets
   * movableSpDark, and derow and arow set defOverable and attOverable. nextMot and hitMot stay
   * null until they are linked afterwards, which lets motions point at each other.
   */
  Motion(
      final int           i_frame,
      final int           i_picNum,   final int depth,
      final int           num,        final AlphaClip voice,
      // 画像描写とその変位
      final int xVal,      final int xReset, final int yVal, final int yReset,
      final int           cflag,     final int i_clNum,   final int i_guard,
      final boolean       msdFlag,   final long i_damage,
      final int           h_flag,    final int s_flag,
      final int j_flag,       final int thw_flag, final int trn_flag,
      final int rnd_flag,     final int crs_flag, final byte spc_flag,
      final int guggage_flag, final int pggage_flag, final int attgtt_flag,
      // 接触判定
      final Rectangle i_def1,  final Rectangle i_def2, final Rectangle i_att1,
      final boolean derow,  final boolean arow,
      final Motion sMot,
      // (drawType, drawAlpha)
      final int drwTp, final int drwA){

    frame = i_frame;      picNum = i_picNum;    this.depth = depth;
    stateNum = num;       this.voice  = voice;
    this.xVal  = xVal;    this.xReset = xReset; this.yVal = yVal;
    this.yReset = yReset; cancelflag = cflag;   clNum = i_clNum;
    guard  = i_guard;
    damage = i_damage;    hitNum = h_flag;      shotflag = s_flag;
    jumpflag = j_flag;    throwflag = thw_flag; turnflag = trn_flag;
    randomflag = rnd_flag;               crashflag = crs_flag;
    specialflag = spc_flag;
    guardgaugeflag = guggage_flag;
    powergaugeflag = pggage_flag;
    attacktargetflag = attgtt_flag;
    def1   = i_def1;      def2   = i_def2;      att1   = i_att1;
    secretMot = sMot;
    defOverable = derow;  attOverable = arow;
    // (drawType, drawAlpha)
    drawType = drwTp;     drawAlpha = drwA;
    movableSpDark = msdFlag;
  }

  /**
   * Returns null when the motion has no sound.
   */
  final AlphaClip getVoice(){return voice;}
  final void          playVoice(){
                              // A null voice means a silent motion, so both overloads then do
                              // nothing.
                              if(voice != null) voice.play();
                          }
  final void          playVoice(float i){
                              if(voice != null) voice.play(i);
                          }
  // ■空中状態
  final boolean isAir(){
    // Checks the state number alone: the jump states, fall, jump guard, jump attack and jump
    // damage (20–23, 32, 42, 52).
    return   (stateNum == stateJUMP)
          || (stateNum == stateBackJUMP)
          || (stateNum == stateForwardJUMP)
          || (stateNum == stateFALL)
          || (stateNum == stateJumpGUARD)
          || (stateNum == stateJmpATTACK)
          || (stateNum == stateJmpDAMAGE);
  }
  // ■地上状態
  final boolean isGround(){
    return   (stateNum == stateSTAND)
          || (stateNum == stateBACK)
          || (stateNum == stateFORWARD)
          || (stateNum == stateSIT)
          || (stateNum == stateBackSIT)
          || (stateNum == stateForwardSIT)
          || (stateNum == stateGUARD)
          || (stateNum == stateATTACK)
          || (stateNum == stateDAMAGE)
          || (stateNum == stateSitGUARD)
          || (stateNum == stateSitATTACK)
          || (stateNum == stateSitDAMAGE);
  }
  /**
   * Any nonzero vy counts as airborne whatever the state. Special attacks (43–48), damage-X (53)
   * and state 33 count only while pos.y is less than KfAlpha.groundHEIGHT. Example: stateS_ATTACK
   * with vy 0 and pos.y under groundHEIGHT is airborne, and at exactly groundHEIGHT isGround(sta)
   * reports it grounded instead.
   */
  final boolean isAir(final CharaObj sta){
    return   (sta.vy != 0)
          || (stateNum == stateJUMP)
          || (stateNum == stateBackJUMP)
          || (stateNum == stateForwardJUMP)
          || (stateNum == stateFALL)
          || (stateNum == stateJumpGUARD)
          || (stateNum == stateJmpATTACK)
          || (stateNum == stateJmpDAMAGE)
          || ((sta.pos.y < KfAlpha.groundHEIGHT)
              && (   (stateNum == stateV_ATTACK)
                  || (stateNum == stateV_ATTACK_X)
                  || (stateNum == stateS_ATTACK)
                  || (stateNum == stateS_ATTACK_X)
                  || (stateNum == stateGuardATTACK)
                  || (stateNum == stateGuardATTACK_X)
                  || (stateNum == 33)
                  || (stateNum == stateDAMAGE_X)));
  }
  final boolean isGround(final CharaObj sta){
    // Every case needs vy == 0, so a moving character is not grounded even in a standing state;
    // the special and damage-X states count only at exactly KfAlpha.groundHEIGHT.
    return   (sta.vy == 0)
          && ((stateNum == stateSTAND)
          || (stateNum == stateBACK)
          || (stateNum == stateFORWARD)
          || (stateNum == stateSIT)
          || (stateNum == stateBackSIT)
          || (stateNum == stateForwardSIT)
          || (stateNum == stateGUARD)
          || (stateNum == stateATTACK)
          || (stateNum == stateDAMAGE)
          || (stateNum == stateSitGUARD)
          || (stateNum == stateSitATTACK)
          || (stateNum == stateSitDAMAGE)
          // 陸上接触
          || ((sta.pos.y == KfAlpha.groundHEIGHT)
            && ((stateNum == stateV_ATTACK)
            || (stateNum == stateV_ATTACK_X)
            || (stateNum == stateS_ATTACK)
            || (stateNum == stateS_ATTACK_X)
            || (stateNum == stateGuardATTACK)
            || (stateNum == stateGuardATTACK_X)
            || (stateNum == 33)
            || (stateNum == stateDAMAGE_X))));
  }
  /**
   * The standing posture: the three move states plus stand guard, attack and damage (0–2, 30, 40,
   * 50).
   */
  final boolean isStand(){
    return   (stateNum == stateSTAND)
          || (stateNum == stateBACK)
          || (stateNum == stateFORWARD)
          || (stateNum == stateGUARD)
          || (stateNum == stateATTACK)
          || (stateNum == stateDAMAGE);
  }
  /**
   * The crouching posture: 10–12 plus crouch guard, attack and damage (31, 41, 51).
   */
  final boolean isCrouch(){
    return   (stateNum == stateSIT)
          || (stateNum == stateBackSIT)
          || (stateNum == stateForwardSIT)
          || (stateNum == stateSitGUARD)
          || (stateNum == stateSitATTACK)
          || (stateNum == stateSitDAMAGE);
  }
  /**
   * Unlike isAir, jump damage (52) is left out.
   */
  final boolean isLandingReady(){
    return   (stateNum == stateJUMP)
          || (stateNum == stateBackJUMP)
          || (stateNum == stateForwardJUMP)
          || (stateNum == stateJumpGUARD)
          || (stateNum == stateJmpATTACK)
          || (stateNum == stateFALL);
  }
  final boolean isCommandingReady(){
    // True for the standing and crouching bands (0–12); every jump, fall, guard, attack and damage
    // state is 20 or higher.
    return stateNum < stateJUMP;
  }
  final boolean isCommandingReady2(){
    // Also accepts the three jump states (20–22); fall (23) and everything above are refused.
    return stateNum < stateFALL;
  }
  final boolean isAttack(){
    // Covers 40–49, so the guard attacks 47 and 48 count as attacks even though they are declared
    // after the damage states.
    return stateNum >= stateATTACK && stateNum < stateDAMAGE;
  }
  final boolean isGuard(){
    // Covers 30–39: stand, crouch and jump guard.
    return stateNum >= stateGUARD  && stateNum < stateATTACK;
  }
  final boolean isCrash(){
    // Guard and damage states in every posture plus damage-X; the CharaObj overloads below split
    // them by height.
    return (stateNum == stateGUARD)
          || (stateNum == stateSitGUARD)
          || (stateNum == stateJumpGUARD)
          || (stateNum == stateDAMAGE)
          || (stateNum == stateSitDAMAGE)
          || (stateNum == stateJmpDAMAGE)
          || (stateNum == stateDAMAGE_X);
  }
  final boolean isAirCrash(final CharaObj sta){
    return   (stateNum == stateJumpGUARD)
          || (stateNum == stateJmpDAMAGE)
          || ((sta.pos.y < KfAlpha.groundHEIGHT) && (stateNum == stateDAMAGE_X));
  }
  final boolean isGroundCrash(final CharaObj sta){
    // Damage-X counts here only at exactly ground height and in isAirCrash only above it, so with
    // pos.y greater than groundHEIGHT it counts for neither.
    return   (stateNum == stateGUARD)
          || (stateNum == stateSitGUARD)
          || (stateNum == stateDAMAGE)
          || (stateNum == stateSitDAMAGE)
          || ((sta.pos.y == KfAlpha.groundHEIGHT) && (stateNum == stateDAMAGE_X));
  }
  /**
   * Without a CharaObj, damage-X is never a ground crash.
   */
  final boolean isGroundCrash(){
    return   (stateNum == stateGUARD)
          || (stateNum == stateSitGUARD)
          || (stateNum == stateDAMAGE)
          || (stateNum == stateSitDAMAGE);
  }
  final boolean isDamage(){
    // Everything from 50 upward, damage-X included.
    return stateNum >= stateDAMAGE;
  }
  final boolean isNoHit(){
    // The X variants of the vertical attack, super attack and damage states.
    return   (stateNum == stateV_ATTACK_X)
          || (stateNum == stateS_ATTACK_X)
          || (stateNum == stateDAMAGE_X);
  }
  final boolean isSpecial(){
    // States 43–48.
    return   (stateNum == stateV_ATTACK)
          || (stateNum == stateV_ATTACK_X)
          || (stateNum == stateS_ATTACK)
          || (stateNum == stateS_ATTACK_X)
          || (stateNum == stateGuardATTACK)
          || (stateNum == stateGuardATTACK_X);
  }

  final boolean isGuardAttack(){
    return   (stateNum == stateGuardATTACK)
          || (stateNum == stateGuardATTACK_X);
  }

  final boolean isSuper(){
    // States 45 and 46 only.
    return   (stateNum == stateS_ATTACK)
          || (stateNum == stateS_ATTACK_X);
  }

  // フラグが合致するモーションをsecretMotの連鎖から
  // 取得し、無ければnullを返す。
  final Motion getJumpMot(final int type){
    // Returns the first motion in the chain, starting with this one, whose jumpflag shares a set
    // bit with type. Example: flags 2 then 1 with type 1 return the second motion. Recursion ends
    // only at a match or a null secretMot.
    if((jumpflag & type) != 0)
                        return this;
    if(secretMot == null)
       return null;
    else
      return secretMot.getJumpMot(type);
  }
  final Motion getThrowMot(final int type){
    // The same walk as getJumpMot, but matching throwflag bits.
    if((throwflag & type) != 0)
                        return this;
    if(secretMot == null)
       return null;
    else
      return secretMot.getThrowMot(type);
  }
  final Motion getShotMot(){
    // A negative shotflag marks a motion without a shot, so the walk moves on to secretMot.
    if(shotflag >= 0)
                  return this;
    if(secretMot == null)
       return null;
    else
      return secretMot.getShotMot();
  }
  final Motion getNextMot(){
    Motion mt  = this;
    // One draw per call, used at every step of the walk.
    final int rnd = KFutil.random();
    // s is reset to mt after every step, so it always names the motion being tested.
    for(Motion s = mt;;s = mt){
      // randomflagが乱数以下の間はsecretMotをたどる
      if(mt.randomflag <= rnd){
        // The fallback is always the nextMot of the motion called on, never that of the chain
        // member reached.
        if(mt.secretMot == null)
             return nextMot;
        else
          mt = mt.secretMot;
      }else
        return s.hitMot != null ? s.hitMot : nextMot;
    }
  }
}
