/*
 * Runs one fighter in a two-fighter match: a main CharaObj, fixed pools of shot objects grouped in
 * rows, the life, power and guard gauges, combo counters, win and lose flags, and score. Input is
 * matched through the Commandlist to pick the next Motion for the main object and for live shots,
 * and goNextFrame and move advance positions, landings and gauge decay. The hit checks store the
 * attacker through crash in crashChara, crashObj and crashmotion; jumpMotionCheck turns that
 * record into a block, guard or hit reaction, and goNextFrame clears it again. The static scroll
 * places both fighters and the camera using shared static fields. init and initRound accept a
 * missing enemy, but the input, movement and hit methods call getEnemy() without a null check, so
 * setEnemy must run first.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Default serialization skips the transient fields enemy, standCount, flashImage and crashChara.
 * writeObject and readObject store flashImage by hand, so after reading, enemy and crashChara are
 * null until setEnemy and the next crash.
 */
final class Chara implements Serializable {

    /**
     * Life starts at this value (16777216) in init and initRound, and getDamage clamps life into
     * 0..maxLIFE.
     */
    static final int maxLIFE = 0x1000000;
    static final int maxPOWER = 0x1000000;
    /**
     * guardGaugeUp saturates the guard gauge here and at that point marks the fighter as unable to
     * guard.
     */
    static final int maxGUARD = 0x1000000;

    static final int NOCOUNT = 0; // モードの定義
    static final int NORMALKO = 1;
    static final int PERFECT = 2;
    static final int DRAW = 3;
    static final int SPECIAL = 4;
    static final int TIMEUP = 5;

    /**
     * Facing flags for CharaObj.direct: init turns fighter 0 to the right and fighter 1 to the
     * left, so at the start they face each other.
     */
    static final boolean DIRECT_LEFT = false; // 向きの定義
    static final boolean DIRECT_RIGHT = true;

    /**
     * Shared by both fighters and set once through setSystemSprite. Display entries are chosen by
     * a base index plus charaNum, so each fighter toggles its own copy.
     */
    static SystemSprite systemSprite;
    /**
     * Transient, so it is null after deserialization until setEnemy runs again.
     */
    transient Chara enemy;

    // コンボ数に応じたダメージ・スコアの倍率
    static final int[] range = {0x20, 0x1C, 0x18, 0x14,
            0x10, 0xE, 0xC, 0xA,
            0x09, 0x8, 0x7, 0x6,
            0x5, 0x4, 0x3, 0x2};

    /**
     * Upper bound for power in the three power-gauge methods, which also keep power at zero or
     * above. 0x2000000 is 33554432, twice maxLIFE, and being static it applies to both fighters.
     */
    static int maxPowerGAUGE = 0x2000000;

    /**
     * Passed unchanged to commandlist.catchInput on every input check.
     */
    static boolean isGohkiMode = false;
    /**
     * When set, guarded special and super moves cost life through getGuardDamage, a guard break
     * shows no sprite, and jumpMotionCheck ends a broken guard on the next crash command.
     */
    static boolean isGuardDamageMode; // ガードダメージモードの定義

    /**
     * Length of the window that standCount counts down; with fpsRATE 2 it lasts 6 calls of
     * goNextFrame. init and initRound set it again.
     */
    static int standCountMAX = 3 * KfAlpha.fpsRATE;
    /**
     * -1 means no window is open. A value of zero or more stops attacks whose guard value is 4
     * from hitting this fighter in the enemy's checkHit.
     */
    transient int standCount;
    /**
     * Indexed-colour images kept with the fighter; they are transient and stored by the custom
     * writeObject and readObject.
     */
    transient BufferedImage[] flashImage;
    /**
     * Fighter whose object hit this one during the current frame; crash sets it and goNextFrame
     * clears it.
     */
    transient Chara crashChara;

    /**
     * One row per shot type, indexed by a motion's shotflag, and each row is a fixed pool. Live
     * shots are kept packed at the start of a row, because the loops stop at the first slot that
     * is not alive and deleteShotObj moves a freed slot to the end.
     */
    CharaObj[][] shotObj;
    /**
     * crashObj is the object that hit this fighter. spareObj is an extra pooled object: when a
     * shot hits, it is swapped into the attacker's row and the hitting shot becomes the new spare.
     */
    CharaObj mainCharaObj,
            crashObj, spareObj;
    /**
     * Row index of the shot that most recently hit this fighter; rebornShotObj uses it to put that
     * shot back into the attacker's row.
     */
    int spareNo;

    /**
     * Per row, how far live shots survive a reset: 1 or more keeps them through initRound, 2 or
     * more also through init. The array needs an entry for each row of shotObj.
     */
    int[] shotObjRemainLevel;
    Commandlist commandlist;

    Voicelist voicelist;
    /**
     * Motion of crashObj at the moment of the hit. jumpMotionCheck reads it; goNextFrame and the
     * per-frame goNextShotMove clear it.
     */
    Motion crashmotion;

    /**
     * damageRate is fixed-point with 16 fractional bits: 65536 means 1.0, and the constructor
     * gives 6553600 for a rateScale of 1.
     */
    final int charaNum,
            damageRate; // ダメージの算出倍率

    /**
     * lifedamage is a display value that backupHistory moves toward life. damagetemp is life when
     * the current combo began, and combodamage is what the combo has taken since. damagecombo
     * scales damage in getDamage, and scorecombo scales score.
     */
    int winmark,
            wincount,
            life, lifedamage,
            power,
            guard,
            combo, // コンボ数
            lastcombo,
            scorecombo, // スコア計算用コンボ数
            damagecombo,
            uppercombo,
            damagetemp,
            combodamage, lastcombodamage,
            isHit,
            markpointX, markpointY,
            score,
            shockcount, blockingcount;

    /**
     * hitflag records that this fighter landed a hit this frame; checkShothitShot clears it for
     * both fighters. crashdirect is the side the hit came from, and crashbyShot tells whether the
     * hit came from a shot object.
     */
    boolean hitflag,
            hitable, // ヒット判定をとるときにtrue
            crashdirect,
            crashbyShot,
            upperable,
            guardable,
            win, lose, superfinish, guardfinish, zoomingfinish, isActCanceled,
            isActed,
            guardableUp, guardableDown, guardableAir,
            blockableUp, blockableDown;

    /**
     * Last horizontal scroll in pixels for a 320-pixel view. It starts centred, so a 640-wide
     * stage gives 160. setMark and move read it to pan sounds.
     */
    static int srnXback = (KfAlpha.stageWIDTH - 320) / 2;

    static int srnYback = 0;
    /**
     * Distance in pixels that a fighter may come to either screen edge before scroll moves the
     * camera. init and initRound lower it to min(64, (stageWIDTH - 320) / 2).
     */
    static int movableWIDTH = 64;

    /**
     * Height range that scroll maps onto the vertical scroll range of stageHEIGHT - 240.
     */
    static int movableHEIGHT = KfAlpha.stageHEIGHT - 192;
    /**
     * Camera speeds carried from one scroll call to the next, so the camera speeds up and slows
     * down by ACCELERATION per call.
     */
    static int scrollSpeedX;

    static int scrollSpeedY;
    /**
     * Which fighter stood to the left at the last scroll call. Equal x positions keep the previous
     * value.
     */
    static boolean isP1left;

    /**
     * Time from KfAlpha.kfa.prevTime when motion tracking began; checkMotionOverlap measures
     * elapsed time from it.
     */
    long histSetTime;

    /**
     * Motions the main object has entered since tracking began. Null means no tracking is running.
     */
    ArrayList histVtr;

    /**
     * Builds the main object from the last system command's motion, gives every shot row
     * shotCount[i] objects made from it, and computes the damage scale. shotObjRemainLevel is kept
     * by reference, not copied.
     */
    public Chara(Sprite sprite,
                 Commandlist commandlist,
                 Voicelist voicelist,
                 int charaNum,
                 double gravity,
                 double rateScale,
                 int[] shotCount,
                 int[] shotObjRemainLevel,
                 BufferedImage[] flashImage) {

        this.flashImage = flashImage;
        this.commandlist = commandlist;
        this.voicelist = voicelist;
        this.charaNum = charaNum;
        // Clamps rateScale to 1/256..256 and divides 100 in fixed point by it: a scale of 1 gives
        // 6553600, and a scale of 2 gives 3276800, which halves damage in getDamage.
        damageRate =
                (int) (6553600d / Math.max(1d / 256d,
                        Math.min(256d,
                                rateScale)));
        // The last system command supplies the starting motion; init and initRound use the same
        // entry for the entrance command.
        mainCharaObj = new CharaObj(sprite,
                this.commandlist.sysCommand[this.commandlist.sysCommand.length - 1].motion,
                gravity);
        // Each row gets shotCount[i] objects built by the CharaObj copy constructor from the main
        // object; a count of 0 leaves an empty row that the shot loops skip.
        shotObj = new CharaObj[shotCount.length][];
        for (int i = 0; i < shotObj.length; i++) {
            shotObj[i] = new CharaObj[shotCount[i]];
            for (int j = 0; j < shotCount[i]; j++) shotObj[i][j] = new CharaObj(mainCharaObj);
        }
        this.shotObjRemainLevel = shotObjRemainLevel;
        // The spare is one extra pooled object beyond the row counts; it takes part in the hit
        // swaps in checkHit and checkHitSelf.
        spareObj = new CharaObj(mainCharaObj);
    }

    /**
     * Full reset for a new match: unlike initRound it also clears power, wincount and winmark,
     * clears the score when resetScore is set, and keeps only shots whose row has a remain level
     * of 2 or more.
     */
    public void init(boolean resetScore) {
        // -1 in isHit, as in initRound, sets the field back to its starting value.
        isHit = -1;
        standCountMAX = 3 * KfAlpha.fpsRATE;
        standCount = -1;

        crashChara = null;
        crashObj = null;
        crashmotion = null;
        // lifedamage equals life so the display bar starts full and does not animate.
        lifedamage = life = maxLIFE;
        lastcombo = damagecombo = scorecombo = combo = 0;
        guard = power = lastcombodamage = combodamage = damagetemp = 0;
        hitable = hitflag = false;
        guardable = true;
        upperable = true;
        uppercombo = 0;
        wincount = shockcount = blockingcount = 0;
        // These scroll fields are static and shared, so resetting either fighter resets the camera
        // for both.
        srnXback = (KfAlpha.stageWIDTH - 320) / 2;
        srnYback = 0;
        // Keeps the edge margin within half the spare stage width: a 400-wide stage gives min(64,
        // 40) = 40.
        movableWIDTH = Math.min(64, (KfAlpha.stageWIDTH - 320) / 2);
        movableHEIGHT = KfAlpha.stageHEIGHT - 192;
        scrollSpeedX = scrollSpeedY = 0;
        isP1left = true;
        winmark = 0;
        // Shots that may survive are moved forward into the first dead slot before them, and the
        // others are reset. For a row [dead, alive], j = 1 swaps with k = 0 to give [alive, dead],
        // so the row stays packed.
        for (int i = 0; i < shotObj.length; i++) {
            for (int j = 0; j < shotObj[i].length; j++) {
                if (shotObjRemainLevel[i] >= 2 && shotObj[i][j].isAliveShot() && shotObj[i][j].isOwnMot) {
                    for (int k = 0; k < j; k++) {
                        if (!shotObj[i][k].isAliveShot()) {
                            CharaObj tmp = shotObj[i][j];
                            shotObj[i][j] = shotObj[i][k];
                            shotObj[i][k] = tmp;
                            break;
                        }
                    }
                } else {
                    shotObj[i][j].resetShotObj(mainCharaObj);
                }
            }
        }
        spareObj.resetShotObj(mainCharaObj);
        // A score of -1 blocks score gains, since getDamage adds score only when the attacker's
        // score is 0 or more.
        if (resetScore) score = -1;
        zoomingfinish = guardfinish = superfinish = lose = win = false;
        guardableAir = guardableUp = guardableDown = blockableUp = blockableDown = false;

        mainCharaObj.nowPicType = 0;
        // Positions are fixed-point with 16 fractional bits. Fighter 0 starts 60 pixels left of
        // stage centre facing right, fighter 1 starts 60 pixels right facing left, and any other
        // charaNum keeps its position.
        if (charaNum == 0) {
            mainCharaObj.pos.setLocation((KfAlpha.stageWIDTH / 2 - 60) << 16,
                    KfAlpha.groundHEIGHT);
            mainCharaObj.direct = Chara.DIRECT_RIGHT;
        } else if (charaNum == 1) {
            mainCharaObj.pos.setLocation((KfAlpha.stageWIDTH / 2 + 60) << 16,
                    KfAlpha.groundHEIGHT);
            mainCharaObj.direct = Chara.DIRECT_LEFT;
        }

        // Clearing the command state before raising DEBUT makes checkCrash return the entrance
        // command for the starting motion.
        commandlist.reset();
        commandlist.setOn(Commandlist.DEBUT);
        Command tmpCommand = commandlist
                .checkCrash(
                        commandlist.sysCommand[commandlist.sysCommand.length - 1],
                        mainCharaObj.nowMot, hitflag, shotObj, power);
        // With an enemy, the main object steps once into the chosen motion against the enemy and
        // then queues its current motion again. Without an enemy the chosen motion becomes current
        // directly.
        mainCharaObj.setNextMot(tmpCommand.motion, true);
        if (getEnemy() != null) {
            mainCharaObj.goNextMot(getEnemy().mainCharaObj);
            mainCharaObj.setNextMot(mainCharaObj.nowMot, true);
        } else
            mainCharaObj.nowMot = mainCharaObj.nextMot;
        mainCharaObj.vy = mainCharaObj.vx = 0;
        // An initial backup fills the object histories and skips the lifedamage easing.
        backupHistory(true);
        voicelist.stopAll();
        voicelist.stopAll();
    }

    public void initRound() {
        initRound(false);
    }

    /**
     * Reset between rounds: power, score, wincount and winmark carry over, and shots in rows with
     * a remain level of 1 or more survive.
     */
    public void initRound(boolean isTest) {
        isHit = -1;
        standCountMAX = 3 * KfAlpha.fpsRATE;
        standCount = -1;
        crashChara = null;
        crashObj = null;
        crashmotion = null;
        lifedamage = life = maxLIFE;
        lastcombo = damagecombo = scorecombo = combo = 0;
        // power is left out on purpose here, so the gauge carries into the next round.
        guard = lastcombodamage = combodamage = damagetemp = 0;
        hitable = hitflag = false;
        guardable = true;
        upperable = true;
        uppercombo = shockcount = blockingcount = 0;
        srnXback = (KfAlpha.stageWIDTH - 320) / 2;
        srnYback = 0;
        movableWIDTH = Math.min(64, (KfAlpha.stageWIDTH - 320) / 2);
        movableHEIGHT = KfAlpha.stageHEIGHT - 192;
        scrollSpeedX = scrollSpeedY = 0;
        isP1left = true;
        // Same packing as in init, but the threshold is 1, so more rows keep their live shots.
        for (int i = 0; i < shotObj.length; i++) {
            for (int j = 0; j < shotObj[i].length; j++) {
                if (shotObjRemainLevel[i] >= 1 && shotObj[i][j].isAliveShot() && shotObj[i][j].isOwnMot) {
                    for (int k = 0; k < j; k++) {
                        if (!shotObj[i][k].isAliveShot()) {
                            CharaObj tmp = shotObj[i][j];
                            shotObj[i][j] = shotObj[i][k];
                            shotObj[i][k] = tmp;
                            break;
                        }
                    }
                } else {
                    shotObj[i][j].resetShotObj(mainCharaObj);
                }
            }
        }
        spareObj.resetShotObj(mainCharaObj);
        zoomingfinish = guardfinish = superfinish = lose = win = false;
        guardableAir = guardableUp = guardableDown = blockableUp = blockableDown = false;
        mainCharaObj.nowPicType = 0;
        if (charaNum == 0) {
            mainCharaObj.pos.setLocation((KfAlpha.stageWIDTH / 2 - 60) << 16,
                    KfAlpha.groundHEIGHT);
            mainCharaObj.direct = Chara.DIRECT_RIGHT;
        } else if (charaNum == 1) {
            mainCharaObj.pos.setLocation((KfAlpha.stageWIDTH / 2 + 60) << 16,
                    KfAlpha.groundHEIGHT);
            mainCharaObj.direct = Chara.DIRECT_LEFT;
        }
        commandlist.reset();
        Command tmpCommand = null;
        // First choice: a single-entry lstkeyN key command allowed by the current motion's
        // cancelflag (above 2 and inside the command's table), whose shot row has no active shot.
        for (int i = 0; i < commandlist.keyCommand.length && tmpCommand == null; i++) {
            if (commandlist.keyCommand[i].command[0] == Input.lstkeyN
                    && commandlist.keyCommand[i].command.length == 1
                    && 2 < mainCharaObj.nowMot.cancelflag
                    && mainCharaObj.nowMot.cancelflag < commandlist.keyCommand[i].cancelflag.length
                    && commandlist.keyCommand[i].cancelflag[mainCharaObj.nowMot.cancelflag]
                    && (commandlist.keyCommand[i].shotflag < 0 || !shotObj[commandlist.keyCommand[i].shotflag][0].isShot)
                    && commandlist.keyCommand[i].motion != null)
                tmpCommand = commandlist.keyCommand[i];
        }
        // Second choice: a single lstkeyN key command whose first stateflag is set, under the same
        // shot-row and non-null-motion rules as the first loop.
        for (int i = 0; i < commandlist.keyCommand.length && tmpCommand == null; i++) {
            if (commandlist.keyCommand[i].command[0] == Input.lstkeyN
                    && commandlist.keyCommand[i].command.length == 1
                    && commandlist.keyCommand[i].stateflag[0]
                    && (commandlist.keyCommand[i].shotflag < 0 || !shotObj[commandlist.keyCommand[i].shotflag][0].isShot)
                    && commandlist.keyCommand[i].motion != null)
                tmpCommand = commandlist.keyCommand[i];
        }
        // If neither key command fits, falls back to the entrance command from DEBUT as init does.
        if (tmpCommand == null) {
            commandlist.setOn(Commandlist.DEBUT);
            tmpCommand = commandlist
                    .checkCrash(commandlist.sysCommand[commandlist.sysCommand.length - 1],
                            mainCharaObj.nowMot, hitflag, shotObj, power);
        }
        mainCharaObj.setNextMot(tmpCommand.motion, true);
        if (getEnemy() != null) {
            mainCharaObj.goNextMot(getEnemy().mainCharaObj);
            mainCharaObj.setNextMot(mainCharaObj.nowMot, true);
        } else
            mainCharaObj.nowMot = mainCharaObj.nextMot;
        mainCharaObj.vy = mainCharaObj.vx = 0;
        backupHistory(true);
        voicelist.stopAll();
        voicelist.stopAll();
    }

    /**
     * Sets only this side of the link; the other fighter needs its own call.
     */
    public void setEnemy(Chara enemy) {
        this.enemy = enemy;
    }

    public static void setSystemSprite(SystemSprite systemSprite) {
        Chara.systemSprite = systemSprite;
    }


    /**
     * Commands are read in the direction the main object would turn to face the enemy, so the
     * enemy must be set.
     */
    public boolean getCommandDirect() {
        return mainCharaObj.getTurnDirect(getEnemy().mainCharaObj);
    }


    /**
     * Outside a real frame, the current button entry is cleared and standCount is put at its
     * maximum, which keeps guard-4 attacks from hitting this fighter until the count drops below
     * zero.
     */
    public void inputCheckCommand(Input input, boolean onFrame) {
        if (!onFrame) {
            input.buttonHist[input.now] = 0;
            standCount = standCountMAX;
        }
        commandlist.catchInput(input, getCommandDirect(), isGohkiMode);
    }

    /**
     * Works like catchInput but only queues next motions: nothing is advanced or turned, and the
     * hitflag overloads of the command checks are used. It returns true as soon as a command with
     * positive spflag is queued for the main object.
     */
    public boolean catchInputCancel(int[] srn) {
        Command tmp;
        tmp = null;
        // Only live shots that run their own motion take commands; the inner loop stops at the
        // first dead slot, because the live shots are packed at the start of the row.
        for (int i = 0; i < shotObj.length; i++) {
            for (int j = 0; j < shotObj[i].length && shotObj[i][j].isAliveShot(); j++) {
                if (shotObj[i][j].isOwnMot) {
                    tmp = commandlist.check(shotObj[i][j].nowMot,
                            hitflag, shotObj, power, i, j);
                    if (tmp != null && tmp.motion != null) {
                        shotObj[i][j].setNextMot(tmp.motion, true);
                        powerGaugeDown(tmp.spflag);
                        if (tmp.spflag > 0) {

                        }
                    }
                }
            }
        }
        // Key commands apply only while systemEnable is 0; the ready-motion case below sets it to
        // 2, which blocks key commands until something resets it.
        if (mainCharaObj.systemEnable == 0) {
            tmp = commandlist.checkKey(mainCharaObj.nowMot,
                    hitflag, shotObj, power);
            if (tmp != null && tmp.motion != null) {
                mainCharaObj.setNextMot(tmp.motion, true);
                powerGaugeDown(tmp.spflag);
                if (tmp.spflag > 0) {
                    return true;
                }
                if (tmp.isActiveCommand()) {
                    scorecombo = 0;
                }
            }
        }
        // This general check runs even when a key command was queued above without spflag, so a
        // match here replaces that queued motion.
        tmp = commandlist.check(mainCharaObj.nowMot, hitflag, shotObj, power);

        if (tmp != null && tmp.motion != null) {
            if (tmp.motion.isCommandingReady()) {
                mainCharaObj.systemEnable = 2;
            }
            mainCharaObj.setNextMot(tmp.motion, true);
            powerGaugeDown(tmp.spflag);
            if (tmp.spflag > 0) {
                return true;
            }
            if (tmp.isActiveCommand()) {
                scorecombo = 0;
            }
        }
        return false;
    }

    /**
     * Same as catchInput(srn, true): turn toward the enemy and advance at once.
     */
    public boolean catchInput(int[] srn) {
        return catchInput(srn, true);
    }

    // spflag が正のコマンドが出たら true
    public boolean catchInput(int[] srn, boolean turn) {
        // With turn set, a matched command is applied at once through goNextMot; without it, the
        // motion is only queued for a later step.
        Command tmp = null;
        // Matched shot commands are advanced at once through goNextShotMove, and the shot's spflag
        // still costs power.
        for (int i = 0; i < shotObj.length; i++) {
            for (int j = 0; j < shotObj[i].length && shotObj[i][j].isAliveShot(); j++) {
                if (shotObj[i][j].isOwnMot) {
                    tmp = commandlist.check(shotObj[i][j].nowMot, shotObj, power, i, j);
                    if (tmp != null && tmp.motion != null) {
                        shotObj[i][j].setNextMot(tmp.motion, true);
                        goNextShotMove(i, j, srn);
                        powerGaugeDown(tmp.spflag);
                        if (tmp.spflag > 0) {

                        }
                    }
                }
            }
        }
        if (mainCharaObj.systemEnable == 0) {
            tmp = commandlist.checkKey(mainCharaObj.nowMot, shotObj, power);
            if (tmp != null && tmp.motion != null) {
                // Turning toward the enemy happens only when the object's frame counter equals its
                // motion's frame value, the same point where goNextMot handles hit windows and
                // shot spawning.
                if (turn && mainCharaObj.nowMot != null && mainCharaObj.frame == mainCharaObj.nowMot.frame) {
                    mainCharaObj.turn(getEnemy().mainCharaObj, srn);
                }
                mainCharaObj.setNextMot(tmp.motion, true);

                powerGaugeDown(tmp.spflag);
                if (tmp.spflag > 0) {
                    goNextMot(srn);
                    return true;
                }
                // A positive spflag has already advanced and returned above; this covers the
                // ordinary command when turning is allowed.
                if (turn) {
                    goNextMot(srn);
                }
                if (tmp.isActiveCommand()) {
                    scorecombo = 0;
                }
            }
        }
        // As in catchInputCancel, the general check can replace a key command that was applied
        // above without spflag.
        tmp = commandlist.check(mainCharaObj.nowMot, shotObj, power);

        if (tmp != null && tmp.motion != null) {
            if (tmp.motion.isCommandingReady()) {
                mainCharaObj.systemEnable = 2;
            }
            if (turn && mainCharaObj.nowMot != null && mainCharaObj.frame == mainCharaObj.nowMot.frame) {
                mainCharaObj.turn(getEnemy().mainCharaObj, srn);
            }
            mainCharaObj.setNextMot(tmp.motion, true);
            powerGaugeDown(tmp.spflag);
            if (tmp.spflag > 0) {
                goNextMot(srn);
                return true;
            }
            if (turn) {
                goNextMot(srn);
            }
            if (tmp.isActiveCommand()) {
                scorecombo = 0;
            }
        }
        return false;
    }

    /**
     * Per-frame step: it drops the previous crash record so jumpMotionCheck cannot process it
     * twice, caches guard and block permissions, runs the standCount and guard gauge timers, and
     * then returns move's landing shock.
     */
    public int goNextFrame(int[] srn) {
        crashChara = null;
        crashObj = null;
        crashmotion = null;
        isActCanceled = false;
        isActed = true;

        // Guard flags come straight from the command state. Blocking also needs a current motion
        // that is neither a guard nor a guard attack.
        guardableUp = commandlist.isGuardableUp();
        guardableDown = commandlist.isGuardableDown();
        guardableAir = commandlist.isGuardableAir();
        blockableUp = !mainCharaObj.nowMot.isGuard()
                && !mainCharaObj.nowMot.isGuardAttack()
                && commandlist.isBlockableUp();
        blockableDown = !mainCharaObj.nowMot.isGuard()
                && !mainCharaObj.nowMot.isGuardAttack()
                && commandlist.isBlockableDown();

        // While a crash motion plays, the window stays at its maximum; it counts down only
        // afterwards, and stops at -1.
        if (mainCharaObj.nowMot.isCrash()) {
            standCount = standCountMAX;
        } else if (0 <= standCount) {
            standCount--;
        }

        // ガードゲージの自然回復。ガードクラッシュ中は速く減り、0 で復帰する
        if (guardable) {
            // Recovery of 41943 per call drains a full gauge of 16777216 in 401 calls, with the
            // floor at 0.
            if (guard > 0) {
                guard -= 41943;
                if (guard < 0) guard = 0;
            }
        } else {
            // Broken guard drains four times faster, 167772 per call. It recovers only when guard
            // would go below 0, so a full gauge needs 101 calls; the recovery also hides the
            // guard-break sprite.
            guard -= 167772;
            if (guard < 0) {
                guard = 0;
                guardable = true;
                systemSprite.setAlive(false, 242 + charaNum);
            }
        }
        return move(srn);
    }


    /**
     * Advances the main object. When CharaObj.goNextMot returns false, the combo or damage combo
     * ends and the fighter either freezes on zero life or switches to a standing command. At the
     * motion's frame mark it opens or closes the hit window, ends combos for non-crash motions and
     * plays voices, and then spawns shots.
     */
    public void goNextMot(int[] srn) {
        if (!mainCharaObj.goNextMot(getEnemy().mainCharaObj)) {
            crashbyShot = true;
            if (mainCharaObj.isOwnMot) {
                comboSet(false);
            } else {
                damageComboSet(false);
            }
            guardfinish = superfinish = false;
            upperable = true;
            uppercombo = 0;
            mainCharaObj.nowPicType = 0;
            // At zero life, tracking stops and the body loses velocity, so move can let it rest.
            if (life == 0) {
                histVtr = null;
                mainCharaObj.vy = mainCharaObj.vx = 0;
            } else {
                commandlist.setOn(Commandlist.STANDING);
                Command tmpCommand = commandlist.checkStanding(mainCharaObj.nowMot,
                        hitflag, shotObj, power);
                // No standing command means an early return: the hit-window, voice and shot-spawn
                // steps below are skipped for this call.
                if (tmpCommand == null) return;
                mainCharaObj.setNextMot(tmpCommand.motion, true);
                mainCharaObj.goNextMot(getEnemy().mainCharaObj);
                isActCanceled = true;
            }
        }
        // hitNum 1 opens the hit window that checkHit and checkHitSelf read; hitNum 9 closes it
        // and credits power for the motion at the full rate.
        if (mainCharaObj.frame == mainCharaObj.nowMot.frame) {
            if (mainCharaObj.nowMot.hitNum == 1) {
                hitable = true;
            } else if (mainCharaObj.nowMot.hitNum == 9) {
                hitable = false;
                powerGaugeUp(mainCharaObj.nowMot, true);
            }
            if (!mainCharaObj.nowMot.isCrash()) {
                crashbyShot = true;
                mainCharaObj.nowPicType = 0;
                if (mainCharaObj.isOwnMot) {
                    comboSet(false);
                } else {
                    damageComboSet(false);
                }
                superfinish = false;
                upperable = true;
                uppercombo = 0;
            }
            voicelist.checkCancelVoice(mainCharaObj.getVoice());
            mainCharaObj.playVoice();
        }
        // The shot is tagged with the main object's last button time; checkHit compares shot times
        // to it to set zoomingfinish.
        setShotObj(mainCharaObj, srn, commandlist.lastbuttontime);
    }


    /**
     * Advances shot [n][m] one step, lets it spawn child shots tagged with its own button time,
     * refreshes its boxes and plays its voice at the motion's frame mark.
     */
    public void goNextShotMove(int n, int m, int[] srn) {
        int lastbuttontime = commandlist.shotlasttime[n][m];
        CharaObj tmp = shotObj[n][m];
        // systemEnable 0 lets the shot take part in shot-versus-shot checks again after
        // refrectShotObj or deleteJumpShotObj set it to 1.
        tmp.systemEnable = 0;
        tmp.goNextMot(getEnemy().mainCharaObj);
        setShotObj(tmp, srn, lastbuttontime);
        tmp.setDef();
        if (tmp.frame == tmp.nowMot.frame) {
            tmp.playVoice();
        }
    }

    /**
     * Clears the crash record and advances live shots that have not moved this frame: those whose
     * motion sets movableSpDark, or every such shot when saishinmode is true.
     */
    public void goNextShotMove(int[] srn, boolean saishinmode) {
        crashChara = null;
        crashObj = null;
        crashmotion = null;
        // The row scan stops at the first shot that is dead or already moved, so later shots in
        // that row are not reached in this call.
        for (int i = 0; i < shotObj.length; i++) {
            for (int j = 0; j < shotObj[i].length
                    && shotObj[i][j].isAliveShot() && !shotObj[i][j].moved;
                 j++) {
                if (shotObj[i][j].nowMot.movableSpDark || saishinmode) {
                    goNextShotMove(i, j, srn);
                }
            }
        }
    }

    // 移動と着地の処理。着地時の衝撃の大きさ(0から4)を返す
    public int move(int[] srn) {
        // Only 0, 3 or 4 come back: landings with a landing command, non-damage landings and
        // damage landings of shock 2 or less all reset it to 0.
        int returndamage = 0;
        // A fighter with zero life, no queued motion and no velocity is skipped, so a still KO
        // body stays where it lies.
        if (life != 0 || mainCharaObj.nextMot != null
                || mainCharaObj.vx != 0 || mainCharaObj.vy != 0) {
            // y at or below ground level means the fighter starts on the ground, and only then can
            // take-off smoke appear.
            if (KfAlpha.groundHEIGHT <= mainCharaObj.pos.y) {
                mainCharaObj.move(getEnemy().mainCharaObj, srn);
                // 地上からの跳び上がりに煙を出す
                if (mainCharaObj.vy < 0
                        && !mainCharaObj.nowMot.isCrash()
                        && mainCharaObj.nowMot.yReset == 0
                        && mainCharaObj.nowMot.isAir(mainCharaObj)) {
                    // The history index masks turn with length - 1, which works as a modulo only
                    // when the history length is a power of two.
                    SystemGroundObj.setAlive(
                            mainCharaObj.posHistory[mainCharaObj.turn & mainCharaObj.picHistory.length - 1].x >> 16,
                            mainCharaObj.posHistory[mainCharaObj.turn & mainCharaObj.picHistory.length - 1].y >> 16,
                            mainCharaObj.direct, 247);
                }
            } else {
                mainCharaObj.move(getEnemy().mainCharaObj, srn);
            }

            // Motions with yReset of 8 or more are placed by scroll and skip landing.
            if (mainCharaObj.nowMot.yReset < 8
                    && mainCharaObj.checkDawnedStage()) {
                // Shock is (vy * fpsRATE >> 18) + 1 clamped to 0..4; for example vy 0x60000 with
                // fpsRATE 1 gives 1 + 1 = 2.
                returndamage = Math.max(0, Math.min(4,
                        (mainCharaObj.vy * KfAlpha.fpsRATE >> 18) + 1));
                mainCharaObj.nowPicType = 0;
                mainCharaObj.pos.y = KfAlpha.groundHEIGHT;
                mainCharaObj.vy = 0;
                // Landing-ready motions switch to the LANDING command; if none matches, the frame
                // restarts. Either way the landing shows smoke and returns no shock.
                if (commandlist.checkLandingReady(mainCharaObj.nowMot)) {
                    commandlist.setOn(Commandlist.LANDING);
                    Command tmpCommand = commandlist.checkCrash(
                            mainCharaObj.nowMot, hitflag, shotObj, power);
                    if (tmpCommand != null) {
                        mainCharaObj.setNextMot(tmpCommand.motion, true);
                    } else {
                        mainCharaObj.frame = 0;
                    }
                    returndamage = 0;
                    SystemGroundObj
                            .setAlive(mainCharaObj.pos.x >> 16,
                                    KfAlpha.groundHEIGHT >> 16,
                                    mainCharaObj.direct,
                                    248);
                } else {
                    // Landings in jump-damage and DAMAGE_X states play the fall sound; other
                    // landings return 0.
                    mainCharaObj.frame = 0;
                    if (mainCharaObj.nowMot.stateNum == Motion.stateJmpDAMAGE
                            || mainCharaObj.nowMot.stateNum == Motion.stateDAMAGE_X) {
                        // Pan maps the fighter's screen position to -1..1: 20971520 is 320 << 16
                        // and 10485760 is 160 << 16, so x at screen pixel 80 gives -0.5.
                        Voicelist.setDownPan((Math
                                .min(20971520,
                                        Math.max(0, mainCharaObj.pos.x - (srnXback << 16))) - 10485760)
                                / 10485760f);
                        voicelist.playDownSound();
                        // Only shocks of 3 or 4 keep their value and spawn the heavy-landing
                        // effect.
                        if (2 < returndamage) {
                            SystemGroundObj.setAlive(mainCharaObj.pos.x >> 16,
                                    KfAlpha.groundHEIGHT >> 16,
                                    mainCharaObj.direct,
                                    246);
                        } else {
                            returndamage = 0;
                        }
                    } else {
                        returndamage = 0;
                    }
                }
                // The landing motion, or the restarted frame, takes effect at once.
                goNextMot(srn);
            }
        }
        // ShotObjの移動

        for (int i = 0; i < shotObj.length; i++) {
            // Shots already advanced this frame, marked by moved, are not moved again.
            for (int j = 0; j < shotObj[i].length
                    && shotObj[i][j].isAliveShot(); j++) {
                if (!shotObj[i][j].moved) {
                    shotObj[i][j].move(getEnemy().mainCharaObj, srn);
                    shotObj[i][j].setDef();
                }
            }
        }
        return returndamage;
    }

    // 向きかえ
    public boolean turn(int[] srn) {
        // Returns true only when the main object's turn picks a command with positive spflag.
        boolean subst = false;
        // CharaObj.turn reports whether the object turned to face the enemy; only then is a turn
        // command looked for.
        if (mainCharaObj.turn(getEnemy().mainCharaObj, srn)) {
            Command tmpCommand = commandlist
                    .checkTurn(mainCharaObj.nowMot, hitflag, shotObj, power);
            if (tmpCommand != null && tmpCommand.motion != null) {
                powerGaugeDown(tmpCommand.spflag);
                if (tmpCommand.spflag > 0) {
                    subst = true;
                }
                mainCharaObj.setNextMot(tmpCommand.motion, true);
                goNextMot(srn);
            }
        }
        mainCharaObj.setDef();

        // Live shots turn as well, and a turn command on a shot is advanced at once; its spflag
        // costs power but does not change the result.
        for (int i = 0; i < shotObj.length; i++) {
            for (int j = 0; j < shotObj[i].length
                    && shotObj[i][j].isAliveShot(); j++) {
                if (shotObj[i][j].turn(getEnemy().mainCharaObj, srn)) {
                    Command tmpCommand = commandlist.checkTurn(
                            shotObj[i][j].nowMot, hitflag, shotObj, power);
                    if (tmpCommand != null && tmpCommand.motion != null) {
                        powerGaugeDown(tmpCommand.spflag);
                        if (tmpCommand.spflag > 0) {

                        }
                        shotObj[i][j].setNextMot(tmpCommand.motion, true);
                        goNextShotMove(i, j, srn);
                    }
                }
                shotObj[i][j].setDef();
            }
        }
        return subst;
    }

    // 飛び道具返し。x を軸に反転させた tmp を自分のショットとして [n][m] に置き、元の [n][m] を返す
    private CharaObj refrectShotObj(int n, int m, int x, CharaObj tmp) {
        // The object now in slot [n][m] takes over tmp's old parent and is marked as running its
        // own motion; the caller stores the returned object where tmp used to be.
        CharaObj charaobj = shotObj[n][m];

        charaobj.parentObj = tmp.parentObj;
        charaobj.isOwnMot = true;

        // tmp becomes this fighter's shot: it changes parent, faces and moves the other way, and
        // its x is mirrored about pixel x. With x 200 and pos.x at 210 pixels, the new pos.x is
        // 190 pixels.
        tmp.parentObj = mainCharaObj;
        tmp.direct = !tmp.direct;
        tmp.vx = -tmp.vx;
        tmp.pos.x = (x << 16) - (tmp.pos.x - (x << 16));
        // Parsed as ((tmp.sprite == mainCharaObj.sprite) == tmp.isOwnMot): the flag stays true
        // when the sprite matches and it was true, and it also ends up true when the sprite
        // differs and it was false.
        tmp.isOwnMot = tmp.sprite == mainCharaObj.sprite == tmp.isOwnMot;
        shotObj[n][m] = tmp;
        // systemEnable 1 keeps the reflected shot out of further clash checks until goNextShotMove
        // sets it back to 0.
        shotObj[n][m].systemEnable = 1;
        return charaobj;
    }

    // 相殺時の後処理。削除した場合 true
    private boolean deleteJumpShotObj(int n, int m, Motion hitmot, int[] srn) {
        // No jump motion for the clash means the shot is removed. The caller must then look at
        // index m again, because later shots slide down.
        if (hitmot == null) {
            deleteShotObj(n, m);
            return true;
        } else {
            // With a clash motion, the shot jumps to it at once, moves, may turn, and is held out
            // of further checks with systemEnable 1. A jump motion whose hitMot is null leaves the
            // shot unchanged.
            if (hitmot.hitMot != null) {
                shotObj[n][m].setNextMot(hitmot.hitMot, true);
                goNextShotMove(n, m, srn);
                shotObj[n][m].move(getEnemy().mainCharaObj, srn);
                if (shotObj[n][m].turn(getEnemy().mainCharaObj, srn)) {
                    Command tmpCommand = commandlist.checkTurn(
                            shotObj[n][m].nowMot, hitflag, shotObj, power);
                    if (tmpCommand != null && tmpCommand.motion != null) {
                        powerGaugeDown(tmpCommand.spflag);
                        if (tmpCommand.spflag > 0) {

                        }
                        shotObj[n][m].setNextMot(tmpCommand.motion, true);
                        goNextShotMove(n, m, srn);
                    }
                }
                shotObj[n][m].setDef();
                shotObj[n][m].systemEnable = 1;
            }
            return false;
        }
    }

    // 飛び道具同士の当たりチェック
    public void checkShothitShot(int[] srn) {
        // Both hit flags are cleared here, so this must run before checkHit and checkHitSelf in a
        // frame for their hitflag to survive.
        hitflag = false;
        getEnemy().hitflag = false;
        // First pass: the enemy's shots against each other, using attack-target bit 4 on both.
        for (int i = 0; i < getEnemy().shotObj.length; i++) {
            for (int j = 0; j < getEnemy().shotObj[i].length
                    && getEnemy().shotObj[i][j].isAliveShot(); j++) {
                if ((0 >= getEnemy().shotObj[i][j].systemEnable)
                        && (getEnemy().shotObj[i][j].nowMot.attacktargetflag & 4) != 0) {
                    // outordone ends the search for shot [i][j] after its first clash. The inner
                    // loops pair it only with shots in earlier rows or earlier in its own row, so
                    // each pair is checked once.
                    boolean outordone = false;
                    for (int i2 = 0; i2 <= i && !outordone; i2++) {
                        for (int j2 = 0; j2 < getEnemy().shotObj[i2].length
                                && !(i2 == i && j == j2)
                                && getEnemy().shotObj[i2][j2].isAliveShot()
                                && !outordone; j2++) {
                            if ((0 >= getEnemy().shotObj[i2][j2].systemEnable)
                                    && (getEnemy().shotObj[i2][j2].nowMot.attacktargetflag & 4) != 0) {
                                // A clash gives the enemy's main object a jump-table step; the
                                // numeric keys passed to hitJump and getJumpMot choose entries in
                                // the motion data.
                                if (getEnemy().shotObj[i][j].checkAttHit(getEnemy().shotObj[i2][j2])) {
                                    outordone = true;
                                    getEnemy().mainCharaObj
                                            .hitJump(32);
                                    Motion hitmot1 = getEnemy().shotObj[i][j]
                                            .nowMot
                                            .getJumpMot(16416);
                                    Motion hitmot2 = getEnemy().shotObj[i2][j2]
                                            .nowMot
                                            .getJumpMot(16416);
                                    // If exactly one side reflects, the other shot is taken over.
                                    // If both reflect or neither does, both shots follow their
                                    // clash motions through deleteJumpShotObj.
                                    if (hitmot1 != null
                                            && hitmot1.hitMot == Motion.refrectMot) { // 自分が反射
                                        if (hitmot2 == null
                                                || hitmot2.hitMot != Motion.refrectMot) { // 相手が反射しない

                                            getEnemy().mainCharaObj
                                                    .hitJump(16384);
                                            // Reflection axis is the middle of the horizontal
                                            // overlap of the two attack boxes: boxes at x 100
                                            // width 20 and x 110 width 30 give (min(120, 140) +
                                            // max(100, 110)) / 2 = 115.
                                            int hitX = ((Math
                                                    .min(
                                                            getEnemy().shotObj[i][j].att1.x
                                                                    + getEnemy().shotObj[i][j].att1.width,
                                                            getEnemy().shotObj[i2][j2].att1.x
                                                                    + getEnemy().shotObj[i2][j2].att1.width) + Math
                                                    .max(
                                                            getEnemy().shotObj[i][j].att1.x,
                                                            getEnemy().shotObj[i2][j2].att1.x)) / 2);
                                            // The reflected shot replaces the reflector in [i][j],
                                            // and the reflector, now in [i2][j2], is deleted. If
                                            // both are in the same row, the shift moves [i][j] one
                                            // slot down, hence the j--.
                                            getEnemy().shotObj[i2][j2] = getEnemy().refrectShotObj(
                                                    i, j, hitX,
                                                    getEnemy().shotObj[i2][j2]);
                                            getEnemy().deleteShotObj(i2, j2);
                                            if (i == i2)
                                                j--;
                                        } else {
                                            // Each j-- makes the outer loop look at slot j again
                                            // after deleteShotObj shifts the row left.
                                            if (getEnemy().deleteJumpShotObj(i,
                                                    j, hitmot1, srn)) {
                                                j--;
                                            }
                                            if (getEnemy().deleteJumpShotObj(i2,
                                                    j2, hitmot2, srn)
                                                    && i == i2) {
                                                j--;
                                            }
                                        }
                                    } else if (hitmot2 != null
                                            && hitmot2.hitMot == Motion.refrectMot) { // 相手が反射
                                        getEnemy().mainCharaObj
                                                .hitJump(16384);
                                        int hitX = ((Math
                                                .min(
                                                        getEnemy().shotObj[i][j].att1.x
                                                                + getEnemy().shotObj[i][j].att1.width,
                                                        getEnemy().shotObj[i2][j2].att1.x
                                                                + getEnemy().shotObj[i2][j2].att1.width) + Math
                                                .max(
                                                        getEnemy().shotObj[i][j].att1.x,
                                                        getEnemy().shotObj[i2][j2].att1.x)) / 2);
                                        getEnemy().shotObj[i][j] = getEnemy().refrectShotObj(
                                                i2, j2, hitX,
                                                getEnemy().shotObj[i][j]);
                                        getEnemy().deleteShotObj(i, j);
                                        j--;
                                    } else {
                                        if (getEnemy().deleteJumpShotObj(i, j,
                                                hitmot1, srn)) {
                                            j--;
                                        }
                                        if (getEnemy().deleteJumpShotObj(i2, j2,
                                                hitmot2, srn)
                                                && i == i2) {
                                            j--;
                                        }
                                    }
                                    outordone = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Second pass: this fighter's shots against each other (bit 4), then against the enemy's
        // shots (bit 8).
        for (int i = 0; i < shotObj.length; i++) {
            for (int j = 0; j < shotObj[i].length
                    && shotObj[i][j].isAliveShot(); j++) {

                // A positive systemEnable marks a shot that was just reflected or jumped this
                // pass, and it is skipped.
                if ((0 >= shotObj[i][j].systemEnable)) {
                    // 自分のショット同士で相殺したら相手ショットとの判定はしない
                    boolean outordone = false;
                    if ((shotObj[i][j].nowMot.attacktargetflag & 4) != 0) {
                        // The labelled break leaves both inner loops after the first own-shot
                        // clash for [i][j].
                        search:
                        for (int i2 = 0; i2 <= i; i2++) {
                            for (int j2 = 0; j2 < shotObj[i2].length
                                    && !(i2 == i && j == j2)
                                    && shotObj[i2][j2].isAliveShot(); j2++) {
                                if ((0 >= shotObj[i2][j2].systemEnable)
                                        && (shotObj[i2][j2].nowMot.attacktargetflag & 4) != 0) {
                                    // Same three outcomes as the enemy pass, but the jump steps go
                                    // to this fighter's main object.
                                    if (shotObj[i][j].checkAttHit(shotObj[i2][j2])) {
                                        mainCharaObj.hitJump(32);
                                        Motion hitmot1 = shotObj[i][j].nowMot.getJumpMot(16416);
                                        Motion hitmot2 = shotObj[i2][j2].nowMot.getJumpMot(16416);
                                        if (hitmot1 != null
                                                && hitmot1.hitMot == Motion.refrectMot) { // 自分が反射
                                            if (hitmot2 == null
                                                    || hitmot2.hitMot != Motion.refrectMot) { // 相手が反射しない
                                                mainCharaObj.hitJump(16384);
                                                int hitX = ((Math.min(
                                                                shotObj[i][j].att1.x
                                                                        + shotObj[i][j].att1.width,
                                                                shotObj[i2][j2].att1.x
                                                                        + shotObj[i2][j2].att1.width) + Math.max(shotObj[i][j].att1.x,
                                                                shotObj[i2][j2].att1.x)) / 2);
                                                // After a reflection inside one's own pool, the
                                                // replaced shot is deleted; a j-- is needed only
                                                // when both shots share a row.
                                                shotObj[i2][j2] = refrectShotObj(
                                                        i, j, hitX,
                                                        shotObj[i2][j2]);
                                                deleteShotObj(i2, j2);
                                                if (i == i2) j--;
                                                break search;
                                            } else {
                                                // Both shots run their clash motions; only deleted
                                                // shots change the index.
                                                if (deleteJumpShotObj(i, j,hitmot1, srn)) j--;
                                                if (deleteJumpShotObj(i2, j2,hitmot2, srn)
                                                        && i == i2) {
                                                    j--;
                                                }
                                            }
                                        } else if (hitmot2 != null
                                                && hitmot2.hitMot == Motion.refrectMot) { //相手が自分のを反射
                                            mainCharaObj.hitJump(16384);
                                            int hitX = ((Math.min(
                                                            shotObj[i][j].att1.x
                                                                    + shotObj[i][j].att1.width,
                                                            shotObj[i2][j2].att1.x
                                                                    + shotObj[i2][j2].att1.width) + Math
                                                    .max(
                                                            shotObj[i][j].att1.x,
                                                            shotObj[i2][j2].att1.x)) / 2);
                                            // The reflector sits in slot [i2][j2], so this
                                            // fighter's shot [i][j] is replaced, and the reflector
                                            // moved into [i][j] is deleted.
                                            shotObj[i][j] = refrectShotObj(i2,
                                                    j2, hitX, shotObj[i][j]);
                                            deleteShotObj(i, j);
                                            j--;
                                        } else {
                                            if (deleteJumpShotObj(i, j,
                                                    hitmot1, srn))
                                                j--;
                                            if (deleteJumpShotObj(i2, j2,
                                                    hitmot2, srn)
                                                    && i == i2)
                                                j--;
                                        }

                                        outordone = true;
                                        break search;
                                    }
                                }
                            }
                        }
                    }
                    // Shots that already clashed with one of their own skip the enemy pass, and
                    // both shots need bit 8.
                    if (!outordone
                            && (shotObj[i][j].nowMot.attacktargetflag & 8) != 0) {
                        for (int i2 = 0; i2 < getEnemy().shotObj.length
                                && !outordone; i2++) {
                            for (int j2 = 0; j2 < getEnemy().shotObj[i2].length
                                    && getEnemy().shotObj[i2][j2]
                                    .isAliveShot()
                                    && !outordone; j2++) {
                                if ((0 >= getEnemy().shotObj[i2][j2].systemEnable)
                                        && (getEnemy().shotObj[i2][j2].nowMot.attacktargetflag & 8) != 0) {
                                    if (shotObj[i][j]
                                            .checkAttHit(getEnemy().shotObj[i2][j2])) {
                                        mainCharaObj.hitJump(32);
                                        getEnemy().mainCharaObj
                                                .hitJump(32);
                                        Motion hitmot1 = shotObj[i][j].nowMot
                                                .getJumpMot(16416);
                                        Motion hitmot2 = getEnemy().shotObj[i2][j2].nowMot
                                                .getJumpMot(16416);
                                        if (hitmot1 != null
                                                && hitmot1.hitMot == Motion.refrectMot) { // 自分が反射
                                            if (hitmot2 == null
                                                    || hitmot2.hitMot != Motion.refrectMot) { // 相手が反射しない
                                                mainCharaObj.hitJump(16384);
                                                int hitX = ((Math
                                                        .min(
                                                                shotObj[i][j].att1.x
                                                                        + shotObj[i][j].att1.width,
                                                                getEnemy().shotObj[i2][j2].att1.x
                                                                        + getEnemy().shotObj[i2][j2].att1.width) + Math
                                                        .max(
                                                                shotObj[i][j].att1.x,
                                                                getEnemy().shotObj[i2][j2].att1.x)) / 2);
                                                // This fighter's shot reflects the enemy's: the
                                                // enemy's shot moves into this pool at [i][j], and
                                                // the displaced object goes into the enemy's pool
                                                // and is deleted there. Objects thus move between
                                                // the two pools while row sizes stay fixed.
                                                getEnemy().shotObj[i2][j2] = refrectShotObj(
                                                        i, j, hitX,
                                                        getEnemy().shotObj[i2][j2]);
                                                getEnemy().deleteShotObj(i2, j2);
                                            } else {
                                                if (deleteJumpShotObj(i, j,
                                                        hitmot1, srn)) j--;
                                                getEnemy()
                                                        .deleteJumpShotObj(
                                                                i2, j2,
                                                                hitmot2, srn);
                                            }
                                        } else if (hitmot2 != null
                                                && hitmot2.hitMot == Motion.refrectMot) { //相手が自分のを反射
                                            getEnemy().mainCharaObj
                                                    .hitJump(16384);
                                            int hitX = ((Math.min(
                                                            shotObj[i][j].att1.x + shotObj[i][j].att1.width,
                                                            getEnemy().shotObj[i2][j2].att1.x + getEnemy().shotObj[i2][j2].att1.width)
                                                            + Math.max(
                                                            shotObj[i][j].att1.x,
                                                            getEnemy().shotObj[i2][j2].att1.x)) / 2);
                                            // The enemy's shot reflects this fighter's: this shot
                                            // goes into the enemy's slot [i2][j2], and the
                                            // reflector lands in [i][j] here and is deleted.
                                            shotObj[i][j] = getEnemy()
                                                    .refrectShotObj(i2, j2,
                                                            hitX, shotObj[i][j]);
                                            deleteShotObj(i, j);
                                            j--;
                                        } else {
                                            if (deleteJumpShotObj(i, j,
                                                    hitmot1, srn))
                                                j--;
                                            getEnemy()
                                                    .deleteJumpShotObj(i2, j2,
                                                            hitmot2, srn);
                                        }
                                        // Once a cross-clash happens, the enemy rows are not
                                        // searched again for this shot.
                                        outordone = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 自分自身への当たりチェック
    public int checkHitSelf(int[] srn) {
        // First step: shots whose attack box reaches the ground either jump to their ground
        // motion, snapped to ground level, or are deleted with the index stepped back.
        for (int i = 0; i < shotObj.length; i++) {
            for (int j = 0; j < shotObj[i].length
                    && shotObj[i][j].isAliveShot(); j++) {
                if (shotObj[i][j].checkAttDawnedStage()) {
                    mainCharaObj.hitJump(16);
                    Motion hitMot = null;
                    // getJumpMot returns null when the motion has no entry for this key, and then
                    // the shot is deleted.
                    if ((hitMot = shotObj[i][j].nowMot
                            .getJumpMot(9234)) != null) {
                        getEnemy().mainCharaObj.hitJump(8192);
                        shotObj[i][j].pos.y = KfAlpha.groundHEIGHT;
                        shotObj[i][j].setNextMot(hitMot.hitMot, true);
                        goNextShotMove(i, j, srn);
                    } else {
                        deleteShotObj(i, j);
                        j--;
                    }
                }
            }
        }

        // Second step: the first shot with target bit 1 that hits this fighter's own main object
        // is handled, and the method returns at once.
        for (int i = 0; i < shotObj.length; i++) {
            for (int j = 0; j < shotObj[i].length
                    && shotObj[i][j].isAliveShot(); j++) {
                if ((shotObj[i][j].nowMot.attacktargetflag & 1) != 0) {
                    Rectangle att = shotObj[i][j].checkHit(mainCharaObj);
                    if (att != null) {
                        // The hit point is the centre of the overlap between the defence box
                        // returned by checkHit and the shot's attack box, in pixels.
                        int attX = (Math.min(att.x + att.width, shotObj[i][j].att1.x + shotObj[i][j].att1.width) + Math
                                .max(att.x, shotObj[i][j].att1.x)) / 2;
                        int attY = (Math.min(att.y + att.height, shotObj[i][j].att1.y + shotObj[i][j].att1.height) + Math
                                .max(att.y, shotObj[i][j].att1.y)) / 2;
                        // The hitting shot stays usable as crashObj: the spare takes its slot, the
                        // shot becomes the new spare, spareNo remembers its row for rebornShotObj,
                        // and deleteShotObj clears the old spare and moves it to the row end.
                        hitflag = true;
                        crash(this, shotObj[i][j], attX,
                                commandlist.shotlasttime[i][j] >= commandlist.lastbuttontime);
                        shotObj[i][j] = spareObj;
                        spareObj = crashObj;
                        spareNo = i;
                        deleteShotObj(i, j);
                        // The hit class is returned only for damaging hits with guard 5 or lower,
                        // which also place the hit mark; other hits return -1.
                        if (crashObj.nowMot.damage != 0
                                && crashObj.nowMot.guard <= 5) {
                            setMark(attX, attY);
                            return crashObj.nowMot.clNum;
                        }
                        return -1;
                    }
                }
            }
        }
        // Main-object self hits need an open hit window, and the window closes after the first
        // hit.
        if (hitable // ヒット判定をとるとき
                && (mainCharaObj.nowMot.attacktargetflag & 1) != 0) {
            Rectangle att = mainCharaObj.checkHit(mainCharaObj);
            if (att != null) {
                int attX = (Math.min(att.x + att.width, mainCharaObj.att1.x + mainCharaObj.att1.width) + Math
                        .max(att.x, mainCharaObj.att1.x)) / 2;
                int attY = (Math.min(att.y + att.height, mainCharaObj.att1.y + mainCharaObj.att1.height) + Math
                        .max(att.y, mainCharaObj.att1.y)) / 2;
                hitflag = true;
                hitable = false;
                crash(this, mainCharaObj, attX, false);
                if (mainCharaObj.nowMot.damage != 0
                        && mainCharaObj.nowMot.guard <= 5) {
                    setMark(attX, attY);
                    return mainCharaObj.nowMot.clNum;
                }
            }
            return -1;
        }
        return -1;
    }

    // 相手への当たりチェック
    public int checkHit() {
        // If the enemy already holds a crash record this frame, no new hit is taken, so each
        // defender registers at most one hit between goNextFrame calls.
        if (getEnemy().crashObj != null)
            return -1;
        for (int i = 0; i < shotObj.length; i++) {
            for (int j = 0; j < shotObj[i].length
                    && shotObj[i][j].isAliveShot(); j++) {
                if ((shotObj[i][j].nowMot.attacktargetflag & 2) != 0) {
                    Rectangle att = shotObj[i][j]
                            .checkHit(getEnemy().mainCharaObj);
                    // Attacks with guard value 4 cannot hit while the enemy's standCount window is
                    // open.
                    if (!(0 <= getEnemy().standCount && shotObj[i][j].nowMot.guard == 4)) {
                        if (att != null) {
                            int attX = (Math
                                    .min(
                                            att.x + att.width,
                                            shotObj[i][j].att1.x + shotObj[i][j].att1.width) + Math
                                    .max(att.x, shotObj[i][j].att1.x)) / 2;
                            int attY = (Math
                                    .min(
                                            att.y + att.height,
                                            shotObj[i][j].att1.y + shotObj[i][j].att1.height) + Math
                                    .max(att.y, shotObj[i][j].att1.y)) / 2;
                            hitflag = true;
                            getEnemy()
                                    .crash(this, shotObj[i][j], attX,
                                            commandlist.shotlasttime[i][j] >= commandlist.lastbuttontime);
                            // Same pool swap as checkHitSelf, but with the enemy's spare: this row
                            // receives the enemy's spare object, and the hitting shot becomes the
                            // enemy's spare, so the defender can bring it back later in
                            // rebornShotObj.
                            shotObj[i][j] = getEnemy().spareObj;
                            getEnemy().spareObj = getEnemy().crashObj;
                            getEnemy().spareNo = i;
                            deleteShotObj(i, j);
                            if (getEnemy().crashObj.nowMot.damage != 0
                                    && getEnemy().crashObj.nowMot.guard <= 5) {
                                getEnemy().setMark(attX, attY);
                                return getEnemy().crashObj.nowMot.clNum;
                            }
                            return -1;
                        }
                    }
                }
            }

        }
        // Main attacks need an open hit window and target bit 2; hitable is cleared after a hit,
        // so one window lands one hit.
        if (hitable // ヒット判定をとるとき
                && (mainCharaObj.nowMot.attacktargetflag & 2) != 0) {
            Rectangle att = mainCharaObj.checkHit(getEnemy().mainCharaObj);
            // While the enemy's standCount window is open, a guard-4 main attack returns -1
            // without touching the hit window.
            if (0 <= getEnemy().standCount
                    && mainCharaObj.nowMot.guard == 4) {
                return -1;
            } else if (att != null) {
                int attX = (Math.min(att.x + att.width, mainCharaObj.att1.x + mainCharaObj.att1.width) + Math
                        .max(att.x, mainCharaObj.att1.x)) / 2;
                int attY = (Math.min(att.y + att.height, mainCharaObj.att1.y + mainCharaObj.att1.height) + Math
                        .max(att.y, mainCharaObj.att1.y)) / 2;
                hitflag = true;
                hitable = false;
                getEnemy().crash(this, mainCharaObj, attX, false);
                if (mainCharaObj.nowMot.damage != 0
                        && mainCharaObj.nowMot.guard <= 5) {
                    getEnemy().setMark(attX, attY);
                    return mainCharaObj.nowMot.clNum;
                }
            }
            return -1;
        }
        return -1;
    }

    // クラッシュ時の処理
    public boolean jumpMotionCheck(int[] srn) {
        // Returns true when the applied reaction or turn command has positive spflag. Without a
        // crash record it only looks for a pending crash command, such as one raised by move or a
        // previous setOn.
        Command tmpCommand = null;
        boolean subst = false;

        if (crashmotion != null) {
            // checkGuardable returns the command number of the guard or block, or -1 when the hit
            // cannot be defended.
            int commandnum = commandlist.checkGuardable(guardable,
                            lose, guardableUp, guardableDown,guardableAir,
                            blockableUp, blockableDown,
                            crashmotion,mainCharaObj.nowMot,
                            shotObj, power,
                            crashmotion.isAir(crashObj),
                            mainCharaObj.nowMot.isAir(mainCharaObj),
                            crashbyShot);
            // On a defended shot, the shot may come back to its owner and the owner's main object
            // takes a jump step unless the owner's own action was cancelled; a defended melee
            // attack makes the attacking object jump instead.
            if (commandnum != -1) { // 防げた場合
                if (crashbyShot) {
                    rebornShotObj(5130);
                    if (!crashChara.isActCanceled)
                        crashObj.parentObj.hitJump(10);
                } else {
                    crashObj.hitJump(5130);
                }
                Motion tmp;
                // Block-capable hits read throw entry 2 and plain guards read entry 10, both from
                // the attacking motion.
                if (blockableUp || blockableDown) {
                    tmp = crashmotion.getThrowMot(2);
                } else {
                    tmp = crashmotion.getThrowMot(10);
                }
                // A guard-attack state stops the shake from the hit.
                if (mainCharaObj.nowMot.stateNum == Motion.stateGuardATTACK
                        || mainCharaObj.nowMot.stateNum == Motion.stateGuardATTACK_X)
                    shockcount = 0;
                // The throw reaction applies unless the attacker is locked in a melee clash of its
                // own whose throw-6 entry has a hitMot. If the chosen entry has no hitMot, no
                // guard command is raised.
                if (tmp != null
                        && (crashbyShot
                                || crashChara.crashmotion == null
                                || !crashObj.isOwnMot
                                || crashObj.sprite == mainCharaObj.sprite
                                || (crashChara.crashmotion.getThrowMot(6) != null && crashChara.crashmotion
                                        .getThrowMot(6).hitMot == null))) {
                    // A shot from another object that is not the defender's own cancels the
                    // defender's current action and voice.
                    if (tmp.hitMot != null) {
                        if (crashObj.isOwnMot && crashObj != mainCharaObj
                                && crashObj.parentObj != mainCharaObj) {
                            isActCanceled = true;
                            voicelist.cancelVoice();
                        }
                        if (mainCharaObj.pos.y == KfAlpha.groundHEIGHT)
                            mainCharaObj.vy = 0;
                        upperable = true;
                        uppercombo = 0;
                        mainCharaObj.setNextMot(tmp.hitMot, true,
                                crashObj.sprite == mainCharaObj.sprite);
                        goNextMot(srn);
                        if (mainCharaObj.turn(getEnemy().mainCharaObj, srn)) {
                            tmpCommand = commandlist
                                    .checkTurn(mainCharaObj.nowMot, hitflag, shotObj, power);
                            if (tmpCommand != null && tmpCommand.motion != null) {
                                powerGaugeDown(tmpCommand.spflag);
                                if (tmpCommand.spflag > 0) {
                                    subst = true;
                                }
                                mainCharaObj.setNextMot(tmpCommand.motion, true);
                                goNextMot(srn);
                            }
                        }
                    }
                } else {
                    // Blocks raise the block command, copy the current cancel flag into the
                    // matching air, crouch or stand block motion, face the attacker and give at
                    // least 1048576 power. blockingcount is set to 8 * fpsRATE.
                    if (blockableDown) {
                        commandlist.blockCommandSetOff();
                        if (mainCharaObj.pos.y < KfAlpha.groundHEIGHT) {
                            commandlist.setOn(commandnum);
                            commandlist.motionAirBlock.cancelflag = mainCharaObj.nowMot.cancelflag;
                        } else {
                            commandlist.setOn(commandnum);
                            commandlist.motionSitBlock.cancelflag = mainCharaObj.nowMot.cancelflag;
                        }
                        goNextMot(srn);
                        mainCharaObj.direct = crashdirect;
                        blockingcount = 8 * KfAlpha.fpsRATE;
                        // The power gain is the larger of 1048576 and the motion's powergaugeflag.
                        powerGaugeUp(Math.max(1048576,
                                crashmotion.powergaugeflag));
                        voicelist.playBlockSound();
                    } else if (blockableUp) {
                        commandlist.blockCommandSetOff();
                        if (mainCharaObj.pos.y < KfAlpha.groundHEIGHT) {
                            commandlist.setOn(commandnum);
                            commandlist.motionAirBlock.cancelflag = mainCharaObj.nowMot.cancelflag;
                        } else {
                            commandlist.setOn(commandnum);
                            commandlist.motionBlock.cancelflag = mainCharaObj.nowMot.cancelflag;
                        }
                        goNextMot(srn);
                        mainCharaObj.direct = crashdirect;
                        blockingcount = 8 * KfAlpha.fpsRATE;
                        powerGaugeUp(Math.max(1048576,
                                crashmotion.powergaugeflag));
                        voicelist.playBlockSound();
                    } else {
                        // Plain guard outside a guard attack: the defender gains 0x80000 power,
                        // the guard gauge fills, guard damage mode may cost life, the attacker
                        // gains half its motion's power value, and the damage combo grows.
                        commandlist.setOn(commandnum);
                        if (mainCharaObj.nowMot.stateNum != Motion.stateGuardATTACK
                                && mainCharaObj.nowMot.stateNum != Motion.stateGuardATTACK_X) {
                            powerGaugeUp((0x80000));
                            guardGaugeUp(crashmotion);
                            getGuardDamage(crashmotion.damage, crashmotion);
                            crashChara.powerGaugeUp(crashmotion,false);
                            damageComboSet(true);
                        }
                        voicelist.playGuardSound();
                    }
                }
                // Defended hits with damage show the block variant of the hit effect.
                if (crashmotion.damage != 0) {
                    setMarkType(true);
                }
            } else {
                // On an undefended hit, the defender's picture type follows the attack's
                // crashflag.
                mainCharaObj.nowPicType = crashmotion.crashflag; // 画像対応
                if (crashbyShot) {
                    rebornShotObj(3078);
                    if (!crashChara.isActCanceled)
                        crashObj.parentObj.hitJump(6);
                } else {
                    crashObj.hitJump(3078);
                }
                Motion tmp;
                // A throw-6 entry of the attacking motion replaces the normal hit reaction under
                // the same attacker conditions as the guarded branch.
                if ((tmp = crashmotion.getThrowMot(6)) != null
                        && (crashbyShot
                                || !crashObj.isOwnMot
                                || crashObj.sprite == mainCharaObj.sprite
                                || crashChara.crashmotion == null
                                || (crashChara.crashmotion
                                        .getThrowMot(6) != null && crashChara.crashmotion
                                        .getThrowMot(6).hitMot == null))) {
                    if (tmp.hitMot != null) {
                        if (crashObj.isOwnMot && crashObj != mainCharaObj
                                && crashObj.parentObj != mainCharaObj) {
                            isActCanceled = true;
                            voicelist.cancelVoice();
                        }
                        if (mainCharaObj.pos.y == KfAlpha.groundHEIGHT)
                            mainCharaObj.vy = 0;
                        upperable = true;
                        uppercombo = 0;
                        mainCharaObj.setNextMot(tmp.hitMot, true,
                                crashObj.sprite == mainCharaObj.sprite);
                        goNextMot(srn);
                        if (mainCharaObj.turn(getEnemy().mainCharaObj, srn)) {
                            tmpCommand = commandlist
                                    .checkTurn(mainCharaObj.nowMot, hitflag, shotObj, power);
                            if (tmpCommand != null && tmpCommand.motion != null) {
                                powerGaugeDown(tmpCommand.spflag);
                                if (tmpCommand.spflag > 0) {
                                    subst = true;
                                }
                                mainCharaObj.setNextMot(tmpCommand.motion, true);
                                goNextMot(srn);
                            }
                        }
                    }
                } else {
                    // Hit classes pick the reaction: 6 resets juggle state, and 3 starts a juggle
                    // at uppercombo 2. During a juggle, uppercombo 1 moves to JMP_C5 at 2.
                    if (crashmotion.clNum == 6) {
                        upperable = true;
                        uppercombo = 0;
                        commandlist.setOn(Commandlist.JMP_C6);
                    } else if (crashmotion.clNum == 3) {
                        upperable = false;
                        uppercombo = 2;
                        commandlist.setOn(Commandlist.JMP_C3);
                    } else if (uppercombo > 0) {
                        if (uppercombo == 1) {
                            upperable = false;
                            uppercombo = 2;
                            commandlist.setOn(Commandlist.JMP_C5);
                        } else {
                            // With uppercombo at 2, clNum 5 hits alternate between JMP_C5 and
                            // JMP_C2 through upperable.
                            if (upperable && crashmotion.clNum == 5) {
                                upperable = false;
                                commandlist.setOn(Commandlist.JMP_C5);
                            } else {
                                upperable = true;
                                commandlist.setOn(Commandlist.JMP_C2);
                            }
                        }
                    } else if (crashmotion.clNum == 0
                            && damagecombo < 16) {
                        // Classes 0 and 1 pick a crouch, air or standing reaction from the
                        // defender's stance and the height of the attack. Standing reactions zero
                        // vy. From 16 damage-combo hits on, these classes fall through to JMP_C2.
                        if (mainCharaObj.nowMot.isCrouch()) {
                            if (crashmotion.isAir(crashObj)) {
                                commandlist.setOn(Commandlist.SIT_JS_C);
                            } else if (crashmotion.isCrouch()) {
                                commandlist.setOn(Commandlist.SIT_SS_C);
                            } else {
                                commandlist.setOn(Commandlist.SIT_S_C);
                            }
                        } else if (mainCharaObj.nowMot.isAir(mainCharaObj)) {
                            commandlist.setOn(Commandlist.JMP_C1);
                        } else if (crashmotion.isAir(crashObj)) {
                            mainCharaObj.vy = 0;
                            commandlist.setOn(Commandlist.STA_JS_C);
                        } else if (crashmotion.isCrouch()) {
                            mainCharaObj.vy = 0;
                            commandlist.setOn(Commandlist.STA_SS_C);
                        } else {
                            mainCharaObj.vy = 0;
                            commandlist.setOn(Commandlist.STA_S_C);
                        }
                    } else if (crashmotion.clNum == 1
                            && damagecombo < 16) {
                        if (mainCharaObj.nowMot.isCrouch()) {
                            if (crashmotion.isAir(crashObj)) {
                                commandlist.setOn(Commandlist.SIT_JB_C);
                            } else if (crashmotion.isCrouch()) {
                                commandlist.setOn(Commandlist.SIT_SB_C);
                            } else {
                                commandlist.setOn(Commandlist.SIT_B_C);
                            }
                        } else if (mainCharaObj.nowMot.isAir(mainCharaObj)) {
                            upperable = true;
                            uppercombo = 2;
                            commandlist.setOn(Commandlist.JMP_C1);
                        } else if (crashmotion.isAir(crashObj)) {
                            mainCharaObj.vy = 0;
                            commandlist.setOn(Commandlist.STA_JB_C);
                        } else if (crashmotion.isCrouch()) {
                            mainCharaObj.vy = 0;
                            commandlist.setOn(Commandlist.STA_SB_C);
                        } else {
                            mainCharaObj.vy = 0;
                            commandlist.setOn(Commandlist.STA_B_C);
                        }
                    } else if (crashmotion.clNum == 4) {
                        upperable = false;
                        uppercombo = 1;
                        commandlist.setOn(Commandlist.JMP_C4);
                    } else if (crashmotion.clNum == 5) {
                        upperable = false;
                        uppercombo = 2;
                        commandlist.setOn(Commandlist.JMP_C5);
                    } else {
                        upperable = true;
                        uppercombo = 2;
                        commandlist.setOn(Commandlist.JMP_C2);
                    }
                }
                // Damaging hits play the attacker's hit sound, take life, and extend the combo;
                // hits with guard 5 or lower also give the defender 0x40000 power and show the hit
                // effect.
                if (crashmotion.damage != 0) {
                    crashChara.voicelist.playHitSound();
                    getDamage(crashmotion.damage, crashmotion);
                    comboSet(true);
                    if (crashmotion.guard <= 5) {
                        powerGaugeUp((0x40000));
                        setMarkType(false);
                    }
                } else if (crashmotion.guard <= 4
                        && (tmp == null || crashmotion.hitMot != null)) {
                    // Damage-free hits with guard 4 or lower end the damage combo and give the
                    // same power, provided no throw reaction was used or the attack has its own
                    // hitMot.
                    damageComboSet(false);
                    if (crashmotion.guard <= 4) {
                        powerGaugeUp((0x40000));
                    }
                }
                // The attacker gains its motion's full power value on every undefended hit.
                crashChara.powerGaugeUp(crashmotion,true);
            }
        }

        // Applies whichever crash command the steps above, or earlier calls, raised in the command
        // list.
        tmpCommand = commandlist
                .checkCrash(mainCharaObj.nowMot, hitflag, shotObj, power);

        if (tmpCommand != null && tmpCommand.motion != null) {
            isActCanceled = true;
            voicelist.cancelVoice();
            if (mainCharaObj.pos.y == KfAlpha.groundHEIGHT)
                mainCharaObj.vy = 0; // 立っている場合は落下しない
            // Crash commands WIN and LOSE keep the current facing; all others face crashdirect.
            if (tmpCommand.command[0] == Commandlist.WIN
                    || tmpCommand.command[0] == Commandlist.LOSE) {
                mainCharaObj.nowPicType = 0;
            } else {
                mainCharaObj.direct = crashdirect;
                // In guard damage mode a broken guard ends on the next crash command: the gauge
                // resets, and the reaction is replaced by JMP_C6 on the ground or JMP_C2 in
                // the air.
                if (!guardable && isGuardDamageMode) {
                    guard = 0;
                    guardable = true;
                    upperable = true;
                    uppercombo = 0;
                    if (mainCharaObj.pos.y == KfAlpha.groundHEIGHT) {
                        commandlist.setOn(Commandlist.JMP_C6);
                    } else {
                        commandlist.setOn(Commandlist.JMP_C2);
                    }
                    tmpCommand = commandlist.checkCrash(tmpCommand, mainCharaObj.nowMot, hitflag, shotObj, power);
                } else if (lose) {
                    // A fighter who has lost is not left in a guard pose: jump or air reactions
                    // become JMP_C2, standing guards become STA_SB_C, crouch guards become
                    // SIT_SB_C, and the B guards become JMP_C2.
                    if (tmpCommand.command[0] == Commandlist.JMP_C1
                            || (mainCharaObj.nowMot.isAir(mainCharaObj) && tmpCommand.command[0] == Commandlist.JMP_C6)) {
                        commandlist.setOn(Commandlist.JMP_C2);
                        tmpCommand = commandlist.checkCrash(tmpCommand, mainCharaObj.nowMot, hitflag, shotObj, power);
                    } else if (tmpCommand.command[0] == Commandlist.STA_G
                            || tmpCommand.command[0] == Commandlist.STA_S_G
                            || tmpCommand.command[0] == Commandlist.STA_JS_G) {
                        commandlist.setOn(Commandlist.STA_SB_C);
                        tmpCommand = commandlist.checkCrash(tmpCommand, mainCharaObj.nowMot, hitflag, shotObj, power);
                    } else if (tmpCommand.command[0] == Commandlist.SIT_G
                            || tmpCommand.command[0] == Commandlist.SIT_SB_C) {
                        commandlist.setOn(Commandlist.SIT_SB_C);
                        tmpCommand = commandlist.checkCrash(tmpCommand, mainCharaObj.nowMot, hitflag, shotObj, power);
                    } else if (tmpCommand.command[0] == Commandlist.SIT_B_G
                            || tmpCommand.command[0] == Commandlist.STA_B_G
                            || tmpCommand.command[0] == Commandlist.STA_JB_G) {
                        commandlist.setOn(Commandlist.JMP_C2);
                        tmpCommand = commandlist.checkCrash(tmpCommand, mainCharaObj.nowMot, hitflag, shotObj, power);
                    }
                }
            }
            // Costs power by the absolute spflag, and a positive spflag makes the method return
            // true.
            powerGaugeDown(tmpCommand.spflag);
            if (tmpCommand.spflag > 0) {
                subst = true;
            }
            mainCharaObj.setNextMot(tmpCommand.motion, true);
            goNextMot(srn);
        }
        return subst;

    }

    /**
     * Resolves both fighters for one frame: attached positions, the push-apart, horizontal and
     * vertical camera movement in srn[0] and srn[1], screen-locked positions, keeping the fighters
     * on screen, and then moving and culling shots. The static scroll fields carry speed and
     * position between calls.
     */
    public final static void scroll(Chara chara1, Chara chara2, boolean isEnemy1,
            boolean isEnemy2, int srn[], boolean isOnclick) {
        int targetX = 0;
        int targetY = 0;
        // 当たり判定の最小点最大点の保持
        int minPoint = srn[0] + 160;
        // Start values are the view centre, so a fighter placed by the screen (xReset 8) does not
        // widen the span.
        int maxPoint = srn[0] + 160;
        int overlap = 0;
        // With fpsRATE 1 or less the camera speed changes by 2 per call, otherwise by 1.
        int ACCELERATION = (KfAlpha.fpsRATE <= 1 ? 2 : 1);
        // standscroll means both fighters can be pushed and scrolled; amix means neither is
        // attached (xReset 7) and their defence boxes overlap vertically.
        boolean standscroll = chara1.mainCharaObj.nowMot.xReset < 8
                && chara2.mainCharaObj.nowMot.xReset < 8; // 両者とも画面外にいかない
        boolean amix = chara1.mainCharaObj.nowMot.xReset != 7
                && chara2.mainCharaObj.nowMot.xReset != 7
                && chara1.mainCharaObj.def1.y <= chara2.mainCharaObj.def1.y
                        + chara2.mainCharaObj.def1.height
                && chara2.mainCharaObj.def1.y <= chara1.mainCharaObj.def1.y
                        + chara1.mainCharaObj.def1.height;
        boolean limleft = false;
        boolean limright = false;
        // xReset 7 attaches a fighter to the other at offset xVal in its facing direction,
        // provided the other has xReset below 5; yReset 7 does the same vertically.
        if (chara1.mainCharaObj.nowMot.xReset == 7
                && chara2.mainCharaObj.nowMot.xReset < 5) {
            chara1.mainCharaObj.pos.x = chara2.mainCharaObj.pos.x
                    + (chara1.mainCharaObj.direct ? chara1.mainCharaObj.nowMot.xVal
                            : -chara1.mainCharaObj.nowMot.xVal);
        }
        if (chara2.mainCharaObj.nowMot.xReset == 7
                && chara1.mainCharaObj.nowMot.xReset < 5) {
            chara2.mainCharaObj.pos.x = chara1.mainCharaObj.pos.x
                    + (chara2.mainCharaObj.direct ? chara2.mainCharaObj.nowMot.xVal
                            : -chara2.mainCharaObj.nowMot.xVal);
        }
        if (chara1.mainCharaObj.nowMot.yReset == 7
                && chara2.mainCharaObj.nowMot.yReset < 5) {
            chara1.mainCharaObj.pos.y = chara2.mainCharaObj.pos.y
                    + chara1.mainCharaObj.nowMot.yVal;
        }
        if (chara2.mainCharaObj.nowMot.yReset == 7
                && chara1.mainCharaObj.nowMot.yReset < 5) {
            chara2.mainCharaObj.pos.y = chara1.mainCharaObj.pos.y
                    + chara2.mainCharaObj.nowMot.yVal;
        }
        // Equal x positions leave isP1left unchanged, so the push direction stays stable when the
        // fighters stand on the same spot.
        if (chara1.mainCharaObj.pos.x < chara2.mainCharaObj.pos.x) {
            isP1left = true;
        } else if (chara1.mainCharaObj.pos.x > chara2.mainCharaObj.pos.x) {
            isP1left = false;
        }
        if (amix) {
            if (isP1left) { // chara1左chara2右
                // A negative overlap is the horizontal intrusion in fixed point. Boxes ending at x
                // 140 and starting at x 130 give -10 pixels, and with standscroll each fighter
                // moves 5 pixels away.
                overlap = (chara2.mainCharaObj.def1.x - (chara1.mainCharaObj.def1.x + chara1.mainCharaObj.def1.width)) << 16;
                if (overlap < 0
                        && chara1.mainCharaObj.def1.x < chara2.mainCharaObj.def1.x
                                + chara2.mainCharaObj.def1.width) {
                    // If only one fighter can be pushed, it takes the whole correction.
                    if (standscroll) {
                        chara1.mainCharaObj.pos.x = chara1.mainCharaObj.pos.x - ((-overlap) >> 1);
                        chara2.mainCharaObj.pos.x = chara2.mainCharaObj.pos.x + ((-overlap) >> 1);
                    } else if (chara1.mainCharaObj.nowMot.xReset < 8) {
                        chara1.mainCharaObj.pos.x = chara1.mainCharaObj.pos.x - (-overlap);
                    } else if (chara2.mainCharaObj.nowMot.xReset < 8) {
                        chara2.mainCharaObj.pos.x = chara2.mainCharaObj.pos.x + (-overlap);
                    }
                    // Once resolved, overlap is zeroed; a positive gap is kept and later limits
                    // how far the on-screen correction moves the partner.
                    overlap = 0;
                }
            } else { // chara2左chara1右
                overlap = (chara1.mainCharaObj.def1.x - (chara2.mainCharaObj.def1.x + chara2.mainCharaObj.def1.width)) << 16;
                if (overlap < 0
                        && chara2.mainCharaObj.def1.x < chara1.mainCharaObj.def1.x
                                + chara1.mainCharaObj.def1.width) {
                    if (standscroll) {
                        chara1.mainCharaObj.pos.x = chara1.mainCharaObj.pos.x + ((-overlap) >> 1);
                        chara2.mainCharaObj.pos.x = chara2.mainCharaObj.pos.x - ((-overlap) >> 1);
                    } else if (chara1.mainCharaObj.nowMot.xReset < 8) {
                        chara1.mainCharaObj.pos.x = chara1.mainCharaObj.pos.x + (-overlap);
                    } else if (chara2.mainCharaObj.nowMot.xReset < 8) {
                        chara2.mainCharaObj.pos.x = chara2.mainCharaObj.pos.x - (-overlap);
                    }
                    overlap = 0;
                }
            }
        }
        // 当たり判定の左右の位置の計算
        chara1.mainCharaObj.setDef();
        chara2.mainCharaObj.setDef();
        // Span covers the defence boxes of fighters not placed by the screen, clamped to
        // 0..stageWIDTH.
        if (chara1.mainCharaObj.nowMot.xReset != 8)
            minPoint = chara1.mainCharaObj.def1.x;
        if (chara2.mainCharaObj.nowMot.xReset != 8
                && chara2.mainCharaObj.def1.x < minPoint)
            minPoint = chara2.mainCharaObj.def1.x;
        if (minPoint < 0)
            minPoint = 0;
        if (chara1.mainCharaObj.nowMot.xReset != 8)
            maxPoint = chara1.mainCharaObj.def1.x
                    + chara1.mainCharaObj.def1.width;
        if (chara2.mainCharaObj.nowMot.xReset != 8
                && maxPoint < chara2.mainCharaObj.def1.x
                        + chara2.mainCharaObj.def1.width)
            maxPoint = chara2.mainCharaObj.def1.x
                    + chara2.mainCharaObj.def1.width;
        if (KfAlpha.stageWIDTH < maxPoint)
            maxPoint = KfAlpha.stageWIDTH;

        // The camera scrolls unless isOnclick is set, and only when a box edge is within
        // movableWIDTH of a screen edge and either the span fits in 320 pixels or, with a gap
        // between the fighters, one edge is inside the view and the other outside.
        if (!isOnclick
                && (minPoint - srn[0] < movableWIDTH || srn[0]
                        + 320 - maxPoint < movableWIDTH)
                && (maxPoint - minPoint < 320 || (0 < overlap
                        && (srn[0] < minPoint) != (maxPoint < srn[0]
                                + 320)))) {
            // With srn[0] 100, minPoint 120, maxPoint 260 and movableWIDTH 64: ot is 90, the left
            // side is nearer, the margin is min(60, 64) = 60, which is below 90, so limleft is set
            // and targetX is 120 - 100 - 60 = -40.
            int ot = (320 - maxPoint + minPoint) / 2;
            if (minPoint - srn[0] <= srn[0] + 320 - maxPoint) {
                int margin = Math.min(minPoint / 2, movableWIDTH);
                if (margin < ot) {
                    limleft = true;
                    targetX = minPoint - srn[0] - margin;
                } else
                    targetX = minPoint - srn[0] - ot;
            } else {
                // On the right, the margin is limited by half the stage space beyond maxPoint.
                int margin = Math.min((KfAlpha.stageWIDTH - maxPoint) / 2,
                        movableWIDTH);
                if (margin < ot) {
                    limright = true;
                    targetX = maxPoint - (srn[0] + 320) + margin;
                } else
                    targetX =
                            maxPoint - (srn[0] + 320) + ot;
            }
            // Speed moves toward targetX by ACCELERATION per call, first dropping to 0 when it
            // points the other way; once the target is within one step, the speed equals it. From
            // speed 0 with target -40 and step 1, the next speed is -1.
            if (targetX < 0 && targetX < scrollSpeedX - ACCELERATION) {
                scrollSpeedX = 0 < scrollSpeedX ? 0
                        : scrollSpeedX - ACCELERATION;
            } else if (0 < targetX && targetX > scrollSpeedX + ACCELERATION) {
                scrollSpeedX = 0 > scrollSpeedX ? 0
                        : scrollSpeedX + ACCELERATION;
            } else {
                scrollSpeedX = targetX;
            }
            srn[0] += scrollSpeedX;
        } else {
            // Without a scroll reason the horizontal speed resets, so the next scroll starts
            // slowly again.
            scrollSpeedX = 0;
        }

        // With isOnclick and the camera at the vertical rest position, vertical scroll stays off.
        if (isOnclick && srn[1] == 0) {
            scrollSpeedY = 0;
        } else { // verticalscroll
            // If exactly one fighter is in a damage motion, the camera tracks the higher fighter
            // but goes no more than 24 pixels (0x180000) above the undamaged one. The isEnemy
            // flags choose in the same way when neither or both are damaged.
            if (!chara1.mainCharaObj.nowMot.isDamage()
                    && chara2.mainCharaObj.nowMot.isDamage()) {
                targetY = (Math.max(chara1.mainCharaObj.pos.y - (0x180000),
                        Math.min(chara1.mainCharaObj.pos.y,
                                chara2.mainCharaObj.pos.y)) >> 16)
                        - 224
                        + 48;
            } else if (chara1.mainCharaObj.nowMot.isDamage()
                    && !chara2.mainCharaObj.nowMot.isDamage()) {
                targetY = (Math.max(chara2.mainCharaObj.pos.y - (0x180000),
                        Math.min(chara1.mainCharaObj.pos.y,
                                chara2.mainCharaObj.pos.y)) >> 16)
                        - 224
                        + 48;
            } else if (isEnemy1 && !isEnemy2) {
                targetY = (Math.max(chara2.mainCharaObj.pos.y - (0x180000),
                        Math.min(chara1.mainCharaObj.pos.y,
                                chara2.mainCharaObj.pos.y)) >> 16)
                        - 224
                        + 48;
            } else if (!isEnemy1 && isEnemy2) {
                targetY = (Math.max(chara1.mainCharaObj.pos.y - (0x180000),
                        Math.min(chara1.mainCharaObj.pos.y,
                                chara2.mainCharaObj.pos.y)) >> 16)
                        - 224
                        + 48;
            } else {
                targetY = (Math
                        .min(chara1.mainCharaObj.pos.y, chara2.mainCharaObj.pos.y) >> 16)
                        - 224
                        + 48;
            }
            int tmpScrollSpeed;
            // Target is scaled from movableHEIGHT to the scroll range and clamped to -(stageHEIGHT
            // - 240)..0. The change per call is limited to the current speed plus or minus
            // ACCELERATION, so vertical motion also speeds up and slows down.
            if (scrollSpeedY < 0) {
                tmpScrollSpeed = Math
                        .max(
                                -KfAlpha.stageHEIGHT + 240,
                                Math
                                        .max(
                                                srnYback + scrollSpeedY - ACCELERATION,
                                                Math
                                                        .min(
                                                                0,
                                                                Math.min(
                                                                        srnYback + 0 + ACCELERATION,
                                                                        (KfAlpha.stageHEIGHT - 240)
                                                                                * targetY / movableHEIGHT))));

            } else {
                tmpScrollSpeed = Math
                        .max(
                                -KfAlpha.stageHEIGHT + 240,
                                Math
                                        .max(
                                                srnYback + 0 - ACCELERATION,
                                                Math
                                                        .min(
                                                                0,
                                                                Math.min(
                                                                        srnYback + scrollSpeedY + ACCELERATION,
                                                                        (KfAlpha.stageHEIGHT - 240)
                                                                                * targetY / movableHEIGHT))));

            }
            // Speed is the actual change, and srn[1] is stored as 0 or negative.
            scrollSpeedY = tmpScrollSpeed - srnYback;
            srnYback = tmpScrollSpeed;
            srn[1] = tmpScrollSpeed;
        }
        // xReset 8 places a fighter relative to the screen: xVal from the left edge when facing
        // right, or from the right edge (320 << 16 is 20971520) when facing left.
        if (chara1.mainCharaObj.nowMot.xReset == 8) {
            chara1.mainCharaObj.pos.x = (srn[0] << 16)
                    + (chara1.mainCharaObj.direct ? chara1.mainCharaObj.nowMot.xVal
                            : 20971520 - chara1.mainCharaObj.nowMot.xVal);
        }
        if (chara2.mainCharaObj.nowMot.xReset == 8) {
            chara2.mainCharaObj.pos.x = (srn[0] << 16)
                    + (chara2.mainCharaObj.direct ? chara2.mainCharaObj.nowMot.xVal
                            : 20971520 - chara2.mainCharaObj.nowMot.xVal);
        }
        // yReset 8 places a fighter at xVal-like offset yVal from ground level plus the current
        // vertical scroll.
        if (chara1.mainCharaObj.nowMot.yReset == 8) {
            chara1.mainCharaObj.pos.y = KfAlpha.groundHEIGHT + (srn[1] << 16)
                    + chara1.mainCharaObj.nowMot.yVal;
        }
        if (chara2.mainCharaObj.nowMot.yReset == 8) {
            chara2.mainCharaObj.pos.y = KfAlpha.groundHEIGHT + (srn[1] << 16)
                    + chara2.mainCharaObj.nowMot.yVal;
        }

        // scroll limit
        if (standscroll) {
            int ins;
            // getOverScreen gives how far a fighter is outside the allowed area. When the partner
            // is attached, or the fighter suffers a ground crash from a non-shot hit while the
            // partner stands on the ground, the partner moves by the same amount so their spacing
            // is kept.
            ins = chara1.mainCharaObj.getOverScreen(srn[0], limleft, limright);
            if (ins != 0) {
                if (chara2.mainCharaObj.nowMot.xReset == 7
                        || (!chara1.crashbyShot
                        && chara2.mainCharaObj.nowMot.isGround(chara2.mainCharaObj)
                        && chara1.mainCharaObj.nowMot.isGroundCrash())) {
                    chara2.mainCharaObj.pos.x = chara2.mainCharaObj.pos.x
                            - ins;
                } else if (0 <= overlap && amix) {
                    // Otherwise, with a gap between boxes at the same height, the partner moves
                    // only by the part of the correction that exceeds the gap.
                    if (overlap < -ins) {
                        chara2.mainCharaObj.pos.x = chara2.mainCharaObj.pos.x
                                + (-ins - overlap);
                    } else if (overlap < ins) {
                        chara2.mainCharaObj.pos.x = chara2.mainCharaObj.pos.x
                                - (ins - overlap);
                    }
                }
            }
            ins = chara2.mainCharaObj.getOverScreen(srn[0], limleft, limright);
            if (ins != 0) {
                if (chara1.mainCharaObj.nowMot.xReset == 7
                        || (!chara2.crashbyShot
                        && chara1.mainCharaObj.nowMot.isGround(chara1.mainCharaObj)
                        && chara2.mainCharaObj.nowMot.isGroundCrash())) {
                    chara1.mainCharaObj.pos.x = chara1.mainCharaObj.pos.x
                            - ins;
                } else if (0 <= overlap && amix) {
                    if (overlap < -ins) {
                        chara1.mainCharaObj.pos.x = chara1.mainCharaObj.pos.x
                                + (-ins - overlap);
                    } else if (overlap < ins) {
                        chara1.mainCharaObj.pos.x = chara1.mainCharaObj.pos.x
                                - (ins - overlap);
                    }
                }
            }
        }
        // Finally each pushable fighter is clamped inside the screen by its own overrun, after its
        // boxes are refreshed.
        if (chara1.mainCharaObj.nowMot.xReset < 8) {
            chara1.mainCharaObj.setDef();
            chara1.mainCharaObj.pos.x = chara1.mainCharaObj.pos.x
                    - chara1.mainCharaObj.getOverScreen(srn[0], limleft, limright);
        }
        if (chara2.mainCharaObj.nowMot.xReset < 8) {
            chara2.mainCharaObj.setDef();
            chara2.mainCharaObj.pos.x = chara2.mainCharaObj.pos.x
                    - chara2.mainCharaObj.getOverScreen(srn[0], limleft, limright);
        }
        // Shots move for the second time this frame against the other fighter; those whose attack
        // box leaves the screen are deleted and the index is stepped back for the shifted row.
        for (int i = 0; i < chara1.shotObj.length; i++) {
            for (int j = 0; j < chara1.shotObj[i].length
                    && chara1.shotObj[i][j].isAliveShot(); j++) {
                chara1.shotObj[i][j].move2(chara2.mainCharaObj, srn);
                if (chara1.shotObj[i][j].checkAttOverScreen(srn)) {
                    chara1.deleteShotObj(i, j);
                    j--;
                } else {
                    chara1.shotObj[i][j].setDef();
                }
            }
        }
        for (int i = 0; i < chara2.shotObj.length; i++) {
            for (int j = 0; j < chara2.shotObj[i].length
                    && chara2.shotObj[i][j].isAliveShot(); j++) {
                chara2.shotObj[i][j].move2(chara1.mainCharaObj, srn);
                if (chara2.shotObj[i][j].checkAttOverScreen(srn)) {
                    chara2.deleteShotObj(i, j);
                    j--;
                } else {
                    chara2.shotObj[i][j].setDef();
                }
            }
        }
        // Stores the camera position for sound panning in setMark and move.
        srnXback = srn[0];
    }

    // t のモーションがショットを出すなら、空いているショット枠に生成する
    private void setShotObj(CharaObj t, int[] srn, int lastbuttontime) {
        // Spawning happens only at the motion's frame mark, and the shot row is given by the shot
        // motion's shotflag.
        if (t.nowMot != null && t.frame == t.nowMot.frame) {
            Motion tmpMot = t.nowMot.getShotMot();
            if (tmpMot != null
                    && shotObj.length > tmpMot.shotflag) {
                // The first free slot in the row is used, so one call spawns at most one shot, and
                // a full row spawns none.
                for (int i = 0; i < shotObj[tmpMot.shotflag].length; i++) {
                    if (!shotObj[tmpMot.shotflag][i].isAliveShot()) {
                        shotObj[tmpMot.shotflag][i].parentObj = this.mainCharaObj;
                        shotObj[tmpMot.shotflag][i].sprite = t.sprite;
                        shotObj[tmpMot.shotflag][i].setShotObj(t, tmpMot);
                        // The button time stored with the shot lets checkHit compare it against
                        // the latest button time.
                        commandlist.shotlasttime[tmpMot.shotflag][i] = lastbuttontime;

                        // The new shot is advanced, moved and turned at once, so it acts in the
                        // frame it appears.
                        goNextShotMove(tmpMot.shotflag, i, srn);
                        shotObj[tmpMot.shotflag][i].move(getEnemy().mainCharaObj, srn);
                        if (shotObj[tmpMot.shotflag][i].turn(this.getEnemy().mainCharaObj, srn)) {
                            Command tmpCommand = commandlist.checkTurn(shotObj[tmpMot.shotflag][i].nowMot, hitflag, shotObj, power);
                            if (tmpCommand != null && tmpCommand.motion != null) {
                                powerGaugeDown(tmpCommand.spflag);
                                if (tmpCommand.spflag > 0) {

                                }
                                shotObj[tmpMot.shotflag][i].setNextMot(tmpCommand.motion, true);
                                goNextShotMove(tmpMot.shotflag, i, srn);
                            }
                        }
                        shotObj[tmpMot.shotflag][i].setDef();
                        break;
                    }
                }
            }
        }
    }


    public final void rebornShotObj(int reference) {
        // Brings back a shot that hit this fighter. It is called in jumpMotionCheck with a crash
        // record from a shot, since it reads crashmotion, crashChara and spareNo.
        Motion tmpMot = crashmotion.getJumpMot(reference);

        if (tmpMot != null && tmpMot.hitMot != null) {
            // Finds the first slot in the attacker's row with isShot false; if none is found, the
            // shot is not brought back.
            for (int i = 0; i < crashChara.shotObj[spareNo].length; i++) {
                if (!crashChara.shotObj[spareNo][i].isShot) {
                    // The found slot is moved forward past dead slots before it, so the returned
                    // shot keeps the row's live shots packed.
                    int spareNo2 = i;
                    // 空き枠を前詰めする
                    while (0 < spareNo2
                            && !crashChara.shotObj[spareNo][spareNo2 - 1].isAliveShot()) {
                        CharaObj tmp = crashChara.shotObj[spareNo][spareNo2 - 1];
                        crashChara.shotObj[spareNo][spareNo2 - 1] = crashChara.shotObj[spareNo][spareNo2];
                        crashChara.shotObj[spareNo][spareNo2] = tmp;
                        spareNo2--;
                    }
                    // spareObj holds the hitting shot after the pool swap in checkHit, and it
                    // restarts with the jump motion's hitMot and gains one extra frame.
                    spareObj.setNextMot(tmpMot.hitMot,true);
                    spareObj.goNextMot(crashChara.getEnemy().mainCharaObj);
                    spareObj.frame++;
                    spareObj.setDef();
                    // The object that gave up the slot becomes this fighter's spare.
                    CharaObj displaced = crashChara.shotObj[spareNo][spareNo2];
                    crashChara.shotObj[spareNo][spareNo2] = spareObj;
                    spareObj = displaced;
                    return;
                }
            }
        }
    }

    // ショット削除。削除した枠は末尾に回す
    private void deleteShotObj(int n, int m) {
        // Clears the command state kept for slot [n][m] before the object is cleared.
        commandlist.reset(n, m);
        shotObj[n][m].deleteShotObj();
        // Row [A, B, C, D] with m = 1 becomes [A, C, D, B]; callers walking the row step back with
        // j-- to look at C.
        CharaObj freed = shotObj[n][m];
        for (int i = m + 1; i < shotObj[n].length; i++) {
            shotObj[n][i - 1] = shotObj[n][i];
        }
        shotObj[n][shotObj[n].length - 1] = freed;
    }

    private void crash(Chara crashChara, CharaObj crashObj,
            int posX, boolean zooming) {
        // Only records the hit; the reaction comes later in jumpMotionCheck, and goNextFrame
        // clears the record.
        this.crashChara = crashChara;
        this.crashObj = crashObj;
        crashmotion = crashObj.nowMot;
        // A hit counts as a shot hit when the hitting object has a parent object.
        crashbyShot = crashObj.parentObj != null;
        // After a loss the zoom flag is no longer changed, so the finishing hit keeps its value.
        if (!lose) zoomingfinish = zooming;

        // true when the hit point lies left of the enemy's x in pixels; jumpMotionCheck turns the
        // defender to this direction.
        crashdirect = posX < (this.getEnemy().mainCharaObj.pos.x >> 16);
        // Starts the 2 * fpsRATE shake that setPaintObj plays.
        shockcount = 2 * KfAlpha.fpsRATE;
    }

    private void setMark(int posX, int posY) {
        // Mark coordinates are reused by setMarkType to place the hit effect.
        markpointX = posX;
        markpointY = posY;
        // Pan is (clamp(x - camera, 0, 320) - 160) / 160: a hit 80 pixels into the view gives
        // -0.5.
        Voicelist.setHitPan((Math.min(320, Math.max(0, posX - srnXback)) - 160)
                / 160.0F);
    }
    private void setMarkType(final boolean block) {
        // Super moves are checked before special ones; the tier 2, 1 or 0 and the block or hit
        // variant pick the effect.
        if (crashmotion.isSuper()) {
            SystemHitObj.setAlive(block ? 0 : 1, 2, crashmotion.clNum,
                    markpointX, markpointY, mainCharaObj.direct);
        } else if (crashmotion.isSpecial()) {
            SystemHitObj.setAlive(block ? 0 : 1, 1, crashmotion.clNum,
                    markpointX, markpointY, mainCharaObj.direct);
        } else {
            SystemHitObj.setAlive(block ? 0 : 1, 0, crashmotion.clNum,
                    markpointX, markpointY, mainCharaObj.direct);
        }
    }

    private void getGuardDamage(final long t, Motion motion)
    {
        // Guard damage applies only in guard damage mode: a super passes 1/8 of its damage (t >>
        // 3), a special 1/4 (t >> 2), and other moves none.
        if (isGuardDamageMode) {
            if (motion.isSuper()) {
                getDamage(t >> 3, motion);
            } else if (motion.isSpecial()) {
                getDamage(t >> 2, motion);
            }
            // If the guard damage ended the fight, the finish counts as a guard finish.
            if (lose) guardfinish = true;
        }
    }
    private void getDamage(final long t, Motion motion)
    {
        // After either fighter's win or loss this fighter takes no further damage.
        if (!lose && !win) {
            // With damageRate 6553600 and t = 10, t2 = 10 * 6553600 >> 16 = 1000.
            long t2 = t * damageRate >> 16;
            // The first hit of a combo runs with damagecombo 0 and multiplier 0x20 = 32, so t2
            // 1000 takes 32000 life. From 15 hits on the multiplier stays at the last entry, 2.
            life -= t2 * range[Math.min(damagecombo, range.length - 1)];
            // Life below zero is set to 0 and ends the fight; a super finishing hit sets
            // superfinish. Negative damage heals up to maxLIFE.
            if (life < 0) {
                life = 0;
                lose = true;
                superfinish = motion.isSuper();
            } else if (life > maxLIFE) {
                life = maxLIFE;
            }
            // Score is added only when the attacker's score is 0 or more. The score multiplier
            // index grows twice as fast as scorecombo, so t2 4096 at scorecombo 0 scores (4096 *
            // 32 >> 16) * 100 = 200.
            if (0 < t2 && 0 <= crashChara.score) {
                crashChara.score += (t2 * range[Math.min(scorecombo * 2, range.length - 1)] >> 16) * 100;
            }
        }
    }
    public void getDamage(int t) {
        // Raw life change without rate, combo scaling or lose flag: t = 100 removes 100 << 5 =
        // 3200.
        life -= t << 5;
        if (life < 0) {
            life = 0;
        } else if (life > maxLIFE) {
            life = maxLIFE;
        }
    }

    public int getMaxPaintObj() {
        // A base of 4 plus one paint slot per shot object in every row.
        int maxPaint = 4;
        for (int i = 0; i < shotObj.length; i++) {
            maxPaint += shotObj[i].length;
        }
        return maxPaint;
    }

    public Chara getEnemy() {
        return enemy;
    }

    private void guardGaugeUp(int t) {
        // While the guard is broken, the gauge does not grow.
        if (guardable) {
            // Overfill saturates at maxGUARD and breaks the guard; the break sprite is shown
            // except in guard damage mode.
            guard += t;
            if (guard < 0) {
                guard = 0;
            } else if (guard > maxGUARD) {
                guard = maxGUARD;
                guardable = false;
                if (!isGuardDamageMode) {
                    systemSprite.setAlive(true, 242 + charaNum);
                }
            }

        }
    }

    private void guardGaugeUp(Motion t) {
        // Same rule as the int version, using the motion's guardgaugeflag as the amount.
        if (guardable) {
            guard += t.guardgaugeflag;
            if (guard < 0) {
                guard = 0;
            } else if (guard > maxGUARD) {
                guard = maxGUARD;
                guardable = false;
                if (!isGuardDamageMode) {
                    systemSprite.setAlive(true, 242 + charaNum);
                }
            }
        }
    }

    public void powerGaugeDown(int t) {
        // The absolute value makes the sign of spflag irrelevant: power 100 with t = -300 becomes
        // -200 and is clamped to 0.
        power -= Math.abs(t);
        if (maxPowerGAUGE < power) {
            power = maxPowerGAUGE;
        } else if (power < 0) {
            power = 0;
        }
    }

    public void powerGaugeUp(int t) {
        // Negative t lowers power, and the result is clamped into 0..maxPowerGAUGE.
        power += t;
        if (maxPowerGAUGE < power) {
            power = maxPowerGAUGE;
        } else if (power < 0) {
            power = 0;
        }
    }

    private void powerGaugeUp(Motion t, boolean crash) {
        // Undefended hits credit the full powergaugeflag; guarded ones credit half, and >> 1
        // rounds negative values down.
        power += crash ? (t.powergaugeflag) : (t.powergaugeflag >> 1);
        if (maxPowerGAUGE < power) {
            power = maxPowerGAUGE;
        } else if (power < 0) {
            power = 0;
        }
    }

    private void comboSet(boolean bl) {
        // A hit adds to the combo, damage combo and, from the eighth hit on, the score combo. It
        // measures damage since the combo began, and from the second hit on swaps the display to
        // the running-combo entries.
        if (bl) {
            combo++;
            damagecombo++;
            if (7 < combo)
                scorecombo++;
            // combodamage is damagetemp - life: 16777216 at the combo start and 16000000 now gives
            // 777216.
            combodamage = damagetemp - life;
            if (combodamage < 0)
                combodamage = 0;
            if (1 < combo) { // コンボ中はコンボ表示
                systemSprite.setAlive(false, 222 + charaNum);
                systemSprite.setAlive(false, 227 + charaNum);
                systemSprite.setAlive(true, 220 + charaNum);
                systemSprite.setAlive(true, 225 + charaNum);
            }
        } else {
            // Ending a combo moves the display to the result entries and stores the combo as the
            // last combo only if it had more than one hit.
            if (systemSprite.isAlive(220 + charaNum)) {
                if(1 < combo) {
                    lastcombo = combo;
                    lastcombodamage = combodamage;
                }
                systemSprite.setAlive(false, 220 + charaNum);
                systemSprite.setAlive(false, 225 + charaNum);
                systemSprite.setAlive(true, 222 + charaNum);
                systemSprite.setAlive(true, 227 + charaNum);
            }
            // Counters reset and life becomes the baseline for the next combo's damage.
            scorecombo = damagecombo = combo = combodamage = 0;
            damagetemp = life;
        }
    }

    private void damageComboSet(boolean bl) {
        // Counts a hit that scales damage without adding a visible combo hit; ending clears the
        // damage and score combo only.
        if (bl) {
            damagecombo++;
            if (7 < combo)
                scorecombo++;
        } else {
            // combo and combodamage are left as they are here; only comboSet ends the visible
            // combo.
            scorecombo = damagecombo = 0;
        }
    }

    public final void backupHistory() {
        backupHistory(false);
    }

    public final void backupHistory(boolean initial) {
        // Initial backups skip the easing, so init shows lifedamage equal to life at once.
        if (!initial) {
            // 表示用の体力を実際の体力へ徐々に近づける
            if(lifedamage > life) {
                // Each call lowers lifedamage by max(16384, gap / 16) / fpsRATE: a gap of 1600000
                // at fpsRATE 1 drops 100000. If a step overshoots below life, the else branch sets
                // it equal on the next call.
                lifedamage -= Math.max(16384,(lifedamage - life) / 16) / KfAlpha.fpsRATE;
            } else {
                lifedamage = life;
            }
        }
        // Histories of the main object and live shots are recorded in the same call.
        mainCharaObj.backupHistory(initial);
        for (int i = 0; i < shotObj.length; i++) {
            for (int j = 0; j < shotObj[i].length
                    && shotObj[i][j].isAliveShot(); j++) {
                shotObj[i][j].backupHistory(initial);
            }
        }
    }

    public void setPaintObj(PaintObj paintObj, boolean isNotice, int[] srn) {
        // num is the horizontal draw offset that makes the fighter shake after a hit.
        int num = 0;

        // 被弾後の揺れ
        if (0 < shockcount) {
            // With isNotice set, odd counts shift the fighter 2 pixels against its facing, -2 when
            // facing right.
            if (isNotice && (shockcount & 1) == 1) {
                num = mainCharaObj.direct ? -2 : 2;
            }
            // The count drops even when isNotice is false, so the shake time passes either way.
            shockcount--;
        }
        mainCharaObj.setPaintObj(paintObj, num, srn);
        for (int i = 0; i < shotObj.length; i++) {
            for (int j = 0; j < shotObj[i].length
                    && shotObj[i][j].isAliveShot(); j++) {
                shotObj[i][j].setPaintObj(paintObj, srn);
            }
        }
    }

    public void drawArea(int[] srn, Graphics[] g) {
        // The main object's boxes are drawn, then a blue vertical line at its x position in screen
        // pixels, 240 pixels tall.
        mainCharaObj.drawArea(srn, g);
        g[0].setColor(Color.blue);
        g[0].drawLine((mainCharaObj.pos.x >> 16) - srn[0], 0,
                (mainCharaObj.pos.x >> 16) - srn[0], 240);

        for (int i = 0; i < shotObj.length; i++) {
            for (int j = 0; j < shotObj[i].length
                    && shotObj[i][j].isAliveShot(); j++) {
                shotObj[i][j].drawArea(srn, g);
            }
        }
    }


    public void setRing() {
        // The ring is placed at the centre of the main defence box.
        systemSprite.setAlive(true, mainCharaObj.def1.x
                + ((0 == mainCharaObj.def1.width) ? 0 : mainCharaObj.def1.width / 2), mainCharaObj.def1.y
                + ((0 == mainCharaObj.def1.height) ? 0 : mainCharaObj.def1.height / 2), mainCharaObj.direct, 244 + charaNum);
    }
    public void dispose() {
        // Voices stop before the references are dropped; afterwards the other methods would hit
        // null fields.
        voicelist.stopAll();
        flashImage = null;
        enemy = null;
        crashChara = null;
        shotObj = null;
        spareObj = null;
        crashObj = null;
        mainCharaObj = null;
        commandlist = null;
        crashmotion = null;
    }

    public void checkMotionOverlapSet(boolean on) {
        // Turning tracking on starts an empty history and stamps the start time.
        if (on) {
            histVtr = new ArrayList(32);
            histSetTime = (long) KfAlpha.kfa.prevTime;
        } else {
            histVtr = null;
        }
    }

    public boolean checkMotionOverlap(boolean onClientFrame) {
        // Outside a client frame, true means tracking has already ended.
        return onClientFrame ? checkMotionOverlap() : histVtr == null;
    }

    // 同じモーションの繰り返しを検出したら履歴を破棄する
    public boolean checkMotionOverlap() {
        // passed is measured in the units of KfAlpha.kfa.prevTime since tracking began.
        long passed = (long) KfAlpha.kfa.prevTime - histSetTime;
        // voiceRefresh is true whenever a network synchronizer exists, otherwise when the voice
        // list's play-time check over that window fails.
        boolean voiceRefresh = KfAlpha.kfa.netSyncronizer != null
                || ! voicelist.checkPlayTime(passed - 5000L, Math.min(10000L, passed));
        // If tracking has already ended, only the voice result is returned.
        if (histVtr == null) return voiceRefresh;
        // Frames where the main object did not move return false without any check.
        if (! mainCharaObj.moved) return false;
        // Checks run once per motion, at the motion's frame mark.
        if (mainCharaObj.frame == mainCharaObj.nowMot.frame) {
            // Tracking ends, returning voiceRefresh, on a negative stateNum, a missing nextMot, a
            // frame count outside 0..90 * fpsRATE while vy is 0, the single lstkeyN key command, a
            // repeated motion, or more than 128 entries. Otherwise the result is false, including
            // frames where the main object has not moved.
            if (  mainCharaObj.nowMot.stateNum < 0 || mainCharaObj.nextMot == null
                    || ((mainCharaObj.nowMot.frame < 0
                        || (6 * 15) * KfAlpha.fpsRATE < mainCharaObj.nowMot.frame)
                    && mainCharaObj.vy == 0)) {
                histVtr = null;
                return voiceRefresh;
            }
            // Reaching the neutral single-key motion ends tracking.
            for (int i = 0; i < commandlist.keyCommand.length; i++) {
                if (commandlist.keyCommand[i].motion == mainCharaObj.nowMot
                        && commandlist.keyCommand[i].command.length == 1
                        && commandlist.keyCommand[i].command[0] == Input.lstkeyN) {
                    histVtr = null;
                    return voiceRefresh;
                }
            }
            // Entering a motion already in the history, either as current or as queued, ends
            // tracking.
            for (int i = 0; i < histVtr.size(); i++) {
                if (mainCharaObj.nowMot == histVtr.get(i)
                    || mainCharaObj.nextMot == histVtr.get(i)) {
                    histVtr = null;
                    return voiceRefresh;
                }
            }
            // The size check runs before the add, so the history holds at most 130 entries.
            if (128 < histVtr.size()) {
                histVtr = null;
                return voiceRefresh;
            }
            // Raw ArrayList storing Motion references; get(i) is compared by identity.
            histVtr.add(mainCharaObj.nowMot);
        }
        return false;
    }

    // flashImage はパレットと画素データに分けて直列化する
    private void writeObject(ObjectOutputStream objectOutputStream)
            throws IOException {
        // flashImage is transient. Each image is written as 256 palette ints, width, height and
        // width * height index bytes. The casts require an IndexColorModel and byte pixel data;
        // palette entries past the model's size are written as 0. No image (null) is written as -1.
        objectOutputStream.defaultWriteObject();
        // -1 stands for a null array so readObject can restore null.
        objectOutputStream.writeInt(flashImage == null ? -1 : flashImage.length);
        for (int i = 0; flashImage != null && i < flashImage.length; i++) {
            // The cast and the later byte[] cast require an 8-bit indexed image; other image types
            // would throw here.
            IndexColorModel indexColorModel = (IndexColorModel) flashImage[i].getColorModel();
            int colors[] = new int[256];
            // getRGBs fills as many entries as the colour model has, and the rest of the 256 stay
            // 0.
            indexColorModel.getRGBs(colors);
            objectOutputStream.writeObject(colors);
            int width = flashImage[i].getWidth();
            int height = flashImage[i].getHeight();
            objectOutputStream.writeInt(width);
            objectOutputStream.writeInt(height);
            // getDataElements fills the array with one palette index per pixel, row by row, and
            // returns it.
            byte indexes[] = new byte[width*height];
            indexes = (byte[])(flashImage[i].getRaster().getDataElements(
                        0, 0, width, height, indexes));
            objectOutputStream.writeObject(indexes);
        }
    }

    private void readObject(ObjectInputStream objectInputStream)
            throws IOException, ClassNotFoundException {
        objectInputStream.defaultReadObject();
        // Fields are read in the order writeObject wrote them: count, then per image the palette,
        // width, height and index bytes.
        int length = objectInputStream.readInt();
        // A negative count brings back a null array.
        flashImage = length < 0 ? null : new BufferedImage[length];
        for (int i = 0; flashImage != null && i < flashImage.length; i++) {
            int colors[] = (int[])objectInputStream.readObject();
            // Rebuilds an 8-bit palette with alpha and no transparent index from the stored
            // colours.
            IndexColorModel indexColorModel = new IndexColorModel(8,
                colors.length, colors, 0, true, -1, DataBuffer.TYPE_BYTE);
            int width = objectInputStream.readInt();
            int height = objectInputStream.readInt();
            byte indexes[] = (byte[])objectInputStream.readObject();
            flashImage[i] = new BufferedImage(width, height,
                        BufferedImage.TYPE_BYTE_INDEXED, indexColorModel);
            // Writing the index bytes back restores the pixels, since the new raster uses the same
            // byte layout.
            flashImage[i].getRaster().setDataElements(0, 0, width, height, indexes);
        }
    }
}
