/*
 * Holds the changing state of one character, or of one shot object spawned from a character, and
 * advances it frame by frame. goNextMot counts down the current Motion and, when the count runs
 * out, switches to the queued one and sets velocities. turn applies the facing rule, and move
 * updates the position according to the Motion's xReset and yReset modes. backupHistory records
 * position, facing, picture and motion into ring buffers; move, turn and the drawing code read the
 * slot at turn as the last recorded state. setDef converts the position into pixel boxes, which
 * the hit and screen checks compare.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Arrays;

/**
 * キャラクタデータの中でインスタンスになる必要のあるデータ.<br>
 */
final class CharaObj implements Serializable {
    /** 親オブジェクト. */
    CharaObj parentObj = null;
    /** 画像データ. */
    Sprite sprite;
    /** 動作情報. */
    Motion nowMot;
    /** 次回動作. */
    Motion nextMot;
    /** 残り時間. */
    int frame;
    /** キャラクタ座標. */
    Point pos;
    /** Ｘ座標の移動量. */
    int vx = 0;
    /** Ｙ座標の移動量. */
    int vy = 0;
    /** キャラクタの向き. */
    boolean direct;
    /** 向きを変更して１フレーム目. */
    boolean turned;
    /** 動いている状態. */
    boolean moved;
    /** 重力(１フレーム毎の速度変化量). */
    int gravity;
    /** 重力による初速の補正量. */
    int gravityD;
    /** 描画位置履歴. */
    Point[] posHistory;
    /** 画像枚数履歴. */
    int[] picHistory;
    /** 向き履歴. */
    boolean[] directHistory;
    /** 動作履歴. */
    Motion[] motHistory;
    /** 画像の種類. */
    int nowPicType;
    /** 履歴の現在位置. */
    int turn;
    /** 防御範囲１. */
    Rectangle def1;
    /** 防御範囲２. */
    Rectangle def2;
    /** キャラクターの攻撃範囲の四角. */
    Rectangle att1;
    /** 弾フラグ. */
    boolean isShot;
    /** 自分の動作を行っているフラグ. */
    boolean isOwnMot;
    /** 向きの変更設定. */
    int turnflag;
    /** 動作切り替え毎に減る残りカウント. */
    int systemEnable;

    /**
     * キャラクタデータの生成.
     *
     * @param spr 画像データ
     * @param mot 動作データ
     * @param spd 重力
     */
    public CharaObj(final Sprite spr, final Motion mot, final double spd) {

        // The constructor copies the motion's frame count, facing rule and follow-up motion, so
        // the first goNextMot call counts down this motion rather than switching straight away.
        this.nowMot = mot;
        this.sprite = spr;
        this.frame = mot.frame;

        this.turnflag = nowMot.turnflag;

        this.nextMot = mot.nextMot;

        this.nowPicType = 0;

        // Positions are fixed point with 16 fractional bits, as the >> 16 conversions below show,
        // so gravity is spd scaled by 65536 and divided by 10 * fpsRATE². For example, with spd
        // 2.0 and an fpsRATE of 4, gravity is (int)(131072 / 160) = 819 per frame.
        this.gravity =
                (int) (spd * 65536.0 / (10 * KfAlpha.fpsRATE * KfAlpha.fpsRATE));
        // gravityD is added to every new vertical speed in goNextMot. With the numbers above it is
        // -(3 * 3 * 819) / 2 = -3685, because integer division truncates toward zero.
        this.gravityD =
                (-(KfAlpha.fpsRATE - 1) * (KfAlpha.fpsRATE - 1) * this.gravity
                        / 2);
        this.moved = false;
        this.turned = false;

        // The boxes are copied rather than shared because setDef rewrites them every frame;
        // sharing them would move the Motion's own templates.
        this.def1 = new Rectangle(mot.def1);
        this.def2 = new Rectangle(mot.def2);
        this.att1 = new Rectangle(mot.att1);

        this.isShot = false;
        this.isOwnMot = true;

        // Each history array has 16 slots. All index arithmetic masks with length - 1, so the
        // length must stay a power of two and every history array must have the same length.
        this.pos = new Point();
        this.posHistory = new Point[16];
        for (int i = 0; i < this.posHistory.length; i++) {
            this.posHistory[i] = new Point(this.pos);
        }
        // motHistory starts full of nulls and only backupHistory fills it. The painting methods
        // read motHistory[turn], so backupHistory must run before the first paint.
        this.motHistory = new Motion[16];

        this.picHistory = new int[16];
        // Every picture slot starts at the first motion's picture, so a backupHistory that copies
        // the previous slot still finds a real picture number.
        Arrays.fill(this.picHistory, mot.picNum);
        this.direct = true;
        this.directHistory = new boolean[16];
        Arrays.fill(this.directHistory, this.direct);
    }

    /**
     * ショットオブジェクトの構築.
     *
     * @param parent オリジナルオブジェクト
     */
    public CharaObj(final CharaObj parent) {
        // A shot shares its parent's sprite and current motion but starts inactive. isShot stays
        // false and nextMot null until setShotObj queues a motion, so isAliveShot reports false
        // for a fresh shot.
        this.parentObj = parent;
        this.sprite = parent.sprite;
        this.nowMot = parent.nowMot;
        this.nextMot = null;
        this.nowPicType = 0;
        this.frame = 0;
        this.turnflag = 0;
        this.gravity = 0;
        this.moved = false;
        this.turned = false;
        this.def1 = new Rectangle();
        this.def2 = new Rectangle();
        this.att1 = new Rectangle();
        this.isShot = false;
        this.isOwnMot = true;
        this.pos = new Point();
        // A shot keeps only two history slots; two is still a power of two, so the masking below
        // works unchanged.
        this.posHistory = new Point[2];
        for (int i = 0; i < this.posHistory.length; i++) {
            this.posHistory[i] = new Point();
        }
        this.motHistory = new Motion[2];

        this.picHistory = new int[2];
        // clearPicNum in every slot makes the shot draw nothing until real pictures are recorded.
        Arrays.fill(this.picHistory, Motion.clearPicNum);
        this.direct = parent.direct;

        this.directHistory = new boolean[2];
        Arrays.fill(this.directHistory, true);
    }

    /**
     * 次の動作を設定.
     *
     * @param mot 動作データ
     * @param reset フレーム数のリセットフラグ
     */
    public final void setNextMot(final Motion mot, final boolean reset) {
        // This overload marks the motion as the object's own, which lets getVoice return a sound
        // and keeps the plain vertical-speed rule in goNextMot.
        this.setNextMot(mot, reset, true);
    }

    /**
     * 次の動作を設定.
     *
     * @param mot 動作データ
     * @param reset フレーム数のリセットフラグ
     * @param owning 自分の動作を行っているフラグ
     */
    public final void setNextMot(final Motion mot, final boolean reset,
                                 final boolean owning) {
        // Without reset the queued motion waits until the current countdown ends. With reset,
        // frame becomes 0, and goNextMot does not decrement a zero frame, so it switches on its
        // very next call.
        this.nextMot = mot;
        this.isOwnMot = owning;
        if (reset) {
            this.frame = 0;
        }
    }

    /**
     * ショットオブジェクトのリセット.
     *
     * @param owner ショットの所有者
     */
    public final void resetShotObj(final CharaObj owner) {
        // This reattaches a pooled shot to a new owner and clears its flags and picture history.
        // Position, velocity and motHistory are left as they are; setShotObj replaces those when
        // the shot is fired.
        this.parentObj = owner;
        this.sprite = owner.sprite;
        this.nowMot = owner.nowMot;
        this.nextMot = null;
        this.moved = false;
        this.turned = false;
        this.isShot = false;
        this.isOwnMot = true;
        this.direct = owner.direct;
        Arrays.fill(this.picHistory, Motion.clearPicNum);
        Arrays.fill(this.directHistory, true);
    }

    /**
     * ショットオブジェクトの設定.
     *
     * @param owner ショットの所有者
     * @param mot 開始動作
     */
    public final void setShotObj(final CharaObj owner, final Motion mot) {
        // The motion's hitMot is queued with a frame reset, so the following goNextMot switches to
        // it. isOwnMot is then overwritten with the owner's flag, replacing the true that
        // setNextMot stored.
        this.setNextMot(mot.hitMot, true);
        this.isOwnMot = owner.isOwnMot;
        this.direct = owner.direct;
        this.isShot = true;
        this.vy = 0;
        this.vx = 0;
        // The position and every history slot are set to the owner's position. Displacement-based
        // velocity in move therefore starts at zero, and mode-6 anchoring starts from the owner.
        this.pos.setLocation(owner.pos);
        // Clearing motHistory removes the entries that the afterimage loop in setPaintObj tests
        // for null.
        Arrays.fill(this.motHistory, null);
        Arrays.fill(this.picHistory, Motion.clearPicNum);
        for (int i = 0; i < this.posHistory.length; i++) {
            this.posHistory[i].setLocation(owner.pos);
        }
        this.moved = false;
    }

    /**
     * ショットオブジェクトの削除.
     */
    public final void deleteShotObj() {
        // Clearing nextMot is what makes isAliveShot return false; the shot object itself stays
        // available for reuse by resetShotObj and setShotObj.
        this.isShot = false;
        this.nextMot = null;
    }

    /**
     * 弾の生存確認.
     *
     * @return 次が指定されていたらtrue
     */
    public final boolean isAliveShot() {
        return null != this.nextMot;
    }

    /**
     * 履歴を更新.
     *
     * @param muteki 移動していなくても履歴位置を進めるフラグ
     */
    public final void backupHistory(final boolean muteki) {
        // The slot index only advances when move has run since the last backup, or when muteki
        // forces it. Otherwise the same slot is overwritten, so a stationary object does not fill
        // the ring with duplicates.
        if (this.moved || muteki) {
            this.turn++;
            // The mask wraps the index. For example, with 16 slots, 15 + 1 = 16 & 15 = 0.
            this.turn &= this.picHistory.length - 1;
        }
        this.posHistory[this.turn].setLocation(this.pos);
        this.directHistory[this.turn] = this.direct;
        // A picture number of Integer.MAX_VALUE means keep the previous picture, which is copied
        // from the slot before this one. For example, when turn is 0 the source is (0 - 1) & 15 =
        // 15.
        if (this.nowMot.picNum == Integer.MAX_VALUE) {
            this.picHistory[this.turn] =
                    this.picHistory[(this.turn - 1)
                            & (this.picHistory.length - 1)];
        } else {
            this.picHistory[this.turn] = this.nowMot.picNum;
        }
        // Recording the motion here is what later supplies drawType, drawAlpha and the super check
        // to the painting methods.
        this.motHistory[this.turn] = this.nowMot;
        this.moved = false;
    }

    /**
     * フレームを進め、必要なら次の動作へ切り替える.
     *
     * @return 動作中の場合true
     */
    public final boolean goNextMot(final CharaObj target) {

        // A frame already at zero is not decremented. That is how a reset to zero in setNextMot
        // turns into an immediate switch on this call.
        if (0 != this.frame) {
            this.frame--;
        }

        if (this.frame == 0) {
            if (this.nextMot == null) {

                // systemEnable drops by one on every expired countdown, whether or not a next
                // motion exists, and never goes below zero.
                if (0 < systemEnable) {
                    this.systemEnable--;
                }

                // With nothing queued, the motion idles for another fpsRATE calls before checking
                // again, and false tells the caller that no motion advanced.
                this.frame = KfAlpha.fpsRATE;
                return false;
            }

            if (0 < systemEnable) {
                this.systemEnable--;
            }

            this.nowMot = this.nextMot;

            this.frame = this.nowMot.frame;

            // The follow-up is taken from the new motion's getNextMot, so a chain of motions
            // advances one link per switch.
            this.nextMot = nowMot.getNextMot();

            // xReset chooses how the horizontal speed starts. Mode 0 sets xVal signed by facing,
            // but only when xVal is nonzero, so a zero keeps the previous speed. Mode 2 adds to
            // the speed. Modes 4 and 5 aim at a recorded position. Other modes leave vx for move
            // to handle.
            switch (nowMot.xReset) {
            case 0:
                if (nowMot.xVal != 0) {
                    this.vx = (this.direct) ? nowMot.xVal : -nowMot.xVal;
                }
                break;
            case 2:
                this.vx += (this.direct) ? nowMot.xVal : -nowMot.xVal;
                break;
            case 4:
                // Mode 4 aims at the last recorded position: the object's own for a character, its
                // parent's for a shot. The gap is scaled by xVal / 256. For example, a gap of 512
                // with an xVal of 128 gives (512 * 128) >> 8 = 256 per frame. The long cast keeps
                // the product from overflowing an int.
                if (this.parentObj == null) {
                    this.vx =
                            (int) ((((long) (this.posHistory[(this.turn)
                                    & (this.picHistory.length - 1)].x - this.pos.x)) * nowMot.xVal) >> 8);
                } else {
                    this.vx =
                            (int) ((((long) (this.parentObj.posHistory[(this.parentObj.turn)
                                    & (this.parentObj.picHistory.length - 1)].x - this.pos.x)) * nowMot.xVal) >> 8);
                }
                break;
            case 5:
                // Mode 5 works the same way but aims at the target's last recorded x position.
                this.vx =
                        (int) ((((long) (target.posHistory[(target.turn)
                                & (target.picHistory.length - 1)].x - this.pos.x))
                                * nowMot.xVal) >> 8);
                break;
            default:
                break;
            }
            switch (nowMot.yReset) {
            case 0:
                if (nowMot.yVal != 0) {
                    // Own motions, shots, and cases where the target's gravity >> 8 is zero take
                    // yVal directly, with the sign flipped for shots. The zero test also prevents
                    // a division by zero in the other branch.
                    if ((this.isOwnMot || this.isShot) || target.gravity >> 8 == 0) {
                        this.vy =
                                ((this.isShot ? -nowMot.yVal : nowMot.yVal))
                                        + this.gravityD;
                    } else {
                        // A motion imposed by the target scales yVal by this object's gravity
                        // relative to the target's. For example, with yVal 4096 and both gravities
                        // 512, the result is (256 * 32) / 2 = 4096, which is unchanged when the
                        // gravities are equal.
                        this.vy =
                                (((nowMot.yVal >> 4) * (this.gravity >> 4)) / (target.gravity >> 8))
                                        + this.gravityD;
                    }
                }
                break;
            case 2:
                // Mode 2 adds to the current vertical speed instead of replacing it, with the sign
                // flipped for shots as elsewhere.
                this.vy += (this.isShot ? -nowMot.yVal : nowMot.yVal);
                break;
            case 4:
                if (this.parentObj == null) {
                    this.vy =
                            ((int) ((((long) (this.posHistory[(this.turn)
                                    & (this.picHistory.length - 1)].y - this.pos.y)) * nowMot.yVal) >> 8))
                                    + this.gravityD;
                } else {
                    this.vy =
                            ((int) ((((long) (this.parentObj.posHistory[(this.parentObj.turn)
                                    & (this.parentObj.picHistory.length - 1)].y - this.pos.y)) * nowMot.yVal) >> 8))
                                    + this.gravityD;
                }
                break;
            case 5:
                this.vy =
                        ((int) ((((long) (target.posHistory[(target.turn)
                                & (target.picHistory.length - 1)].y - this.pos.y))
                                * nowMot.yVal) >> 8)) + this.gravityD;
                break;
            default:
                break;
            }

            // Clearing turned lets the next turn() call apply the new motion's flip rule once
            // more.
            this.turned = false;
            // A stored flag of -1 becomes 1 when the new motion's flag is 0; otherwise the flag
            // takes the new motion's value.
            if (turnflag == -1 && (nowMot.turnflag == 0 || turnflag == 10)) {
                turnflag = 1;
            } else {
                turnflag = nowMot.turnflag;
            }
        } else {
            // While the motion continues, the flag is reloaded from it every frame, so a 1 set at
            // the switch lasts only until the next call.
            this.turnflag = nowMot.turnflag;
        }
        return true;
    }

    /**
     * カウンタ(回避)ヒット実装.
     *
     * @param kind 状態種類
     */
    public final void hitJump(final int kind) {

        // The jump motion for this state kind is queued without a frame reset, so its hitMot takes
        // over only when the current countdown ends. If either lookup is null, nothing changes.
        Motion nextjump = nowMot.getJumpMot(kind);
        if (nextjump != null && nextjump.hitMot != null) {
            this.setNextMot(nextjump.hitMot, false);
        }
    }

    /**
     * 向き変更の方向を判定する.<br>
     *
     * @return 変更予定の方向
     */
    public final boolean getTurnDirect(final CharaObj op) {
        // This predicts the facing that the next motion's rule will produce, using the same cases
        // as turn, but only when a switch is one or zero frames away and something is queued. In
        // all other cases it returns the current facing.
        if ((this.frame == 0 || this.frame == 1) && null != this.nextMot) {
            switch (this.nextMot.turnflag) {
            case 1:
                // Rule 1 faces toward op, giving true when op is further right. Rule 2 faces away.
                // Equal x positions fall through to the current facing.
                if (this.pos.x != op.pos.x) {
                    return (this.pos.x < op.pos.x) ? true : false;
                }
                break;
            case 2:
                if (this.pos.x != op.pos.x) {
                    return (this.pos.x > op.pos.x) ? true : false;
                }
                break;
            case 3:
                // Rule 3 flips the facing unless a turn has already been applied since the last
                // switch.
                if (!this.turned) {
                    return this.direct ? false : true;
                }
                break;
            case 4:
                // Rules 4 and 5 copy op's recorded facing or its opposite. They also apply after a
                // turn, unless the current motion's frame count equals fpsRATE.
                if (!this.turned
                        || KfAlpha.fpsRATE != this.nowMot.frame) {
                    return op.directHistory[(op.turn)
                            & (op.picHistory.length - 1)];
                }
                break;
            case 5:
                if (!this.turned
                        || KfAlpha.fpsRATE != this.nowMot.frame) {
                    return op.directHistory[(op.turn)
                            & (op.picHistory.length - 1)]
                            ? false : true;
                }
                break;
            case 6:
                return true;
            case 7:
                return false;
            default:
                break;
            }
        }

        return this.direct;
    }

    /**
     * 回転する.
     *
     * @param op 操作対象
     *
     * @return 向きが変わったらtrue
     */
    public final boolean turn(final CharaObj op, final int[] scroll) {
        // The facing before the change is kept so that only a real change re-anchors the position
        // and returns true.
        final boolean beforeDirect = this.direct;

        // The rules match getTurnDirect: 1 faces op, 2 faces away from op, 3 flips, 4 and 5 follow
        // or oppose op's recorded facing, 6 forces true, 7 forces false, and any other value keeps
        // the facing.
        switch (this.turnflag) {
        case 1:
            if (this.pos.x != op.pos.x) {
                this.direct = (this.pos.x < op.pos.x) ? true : false;
            }
            break;
        case 2:
            if (this.pos.x != op.pos.x) {
                this.direct = (this.pos.x > op.pos.x) ? true : false;
            }
            break;
        case 3:
            if (!this.turned) {
                this.direct = this.direct ? false : true;
            }
            break;
        case 4:
            if (!this.turned
                    || KfAlpha.fpsRATE != this.nowMot.frame) {
                this.direct = op.directHistory[(op.turn)
                        & (op.picHistory.length - 1)];
            }
            break;
        case 5:
            if (!this.turned
                    || KfAlpha.fpsRATE != this.nowMot.frame) {
                this.direct =
                        op.directHistory[(op.turn) & (op.picHistory.length - 1)]
                                ? false
                                : true;
            }
            break;
        case 6:
            this.direct = true;
            break;
        case 7:
            this.direct = false;
            break;
        default:
            break;
        }

        // Setting turned stops rule 3 from flipping again in the same motion, because goNextMot
        // only clears it at the next switch.
        this.turned = true;
        if (beforeDirect != this.direct) {
            // move2 recomputes the positions of modes that are anchored to facing, so a mirrored
            // offset takes effect in the same frame as the turn.
            move2(op, scroll);
            return true;
        }
        return false;
    }

    /**
     * 移動する.
     *
     * @param op 操作対象
     */
    public final void move(final CharaObj op, final int[] scroll) {

        // xReset also decides how the position moves each frame. Several cases deliberately fall
        // through, so a case may end in the code of the case below it.
        switch (this.nowMot.xReset) {
        case 0:
            // Mode 0 uses stepping rules only for shots. A character in mode 0 falls through to
            // case 2 and just adds vx.
            if (this.isShot) {
                // Per-frame stepping applies when the motion has a nonzero length and either its
                // length is not fpsRATE, nothing follows, or the next motion continues in the same
                // direction with a nonzero xVal whose fpsRATE multiple lies within the bounds
                // checked here. In every other case the whole distance is applied at once below.
                if (this.nowMot.frame != 0
                        && ((KfAlpha.fpsRATE != this.nowMot.frame)
                                || (null == this.nextMot)
                                || ((0 != this.nextMot.xVal)
                                        && -20971520 <= (this.nextMot.xVal * KfAlpha.fpsRATE)
                                        && (this.nextMot.xVal * KfAlpha.fpsRATE) <= 20971520
                                        && ((0 < this.nowMot.xVal) ? true
                                        : false) == ((0 < this.nextMot.xVal) ? true
                                : false)))) {
                    this.pos.x +=
                            (this.direct) ? this.nowMot.xVal : -nowMot.xVal;
                } else {
                    // The lump-sum move happens only on the first frame of the motion and before
                    // any other move, so xVal * fpsRATE is added exactly once.
                    if (this.nowMot.frame == this.frame && !this.moved) {
                        this.pos.x +=
                                (this.direct) ?
                                        this.nowMot.xVal * KfAlpha.fpsRATE
                                        : -this.nowMot.xVal * KfAlpha.fpsRATE;
                    }
                }
                break;
            }
        // Case 2 also serves non-shot mode 0, moving by the speed that goNextMot set.
        case 2:
            this.pos.x += this.vx;
            break;
        case 1:
            if (this.nowMot.frame != 0
                    && ((KfAlpha.fpsRATE != this.nowMot.frame)
                            || (null == this.nextMot)
                            || ((0 != this.nextMot.xVal)
                                    && -20971520 <= (this.nextMot.xVal * KfAlpha.fpsRATE)
                                    && (this.nextMot.xVal * KfAlpha.fpsRATE) <= 20971520
                                    && ((0 < this.nowMot.xVal) ? true
                                    : false) == ((0 < this.nextMot.xVal) ? true
                            : false)))) {
                this.pos.x +=
                        (this.direct) ? this.nowMot.xVal : -nowMot.xVal;
            } else {
                if (this.nowMot.frame == this.frame && !this.moved) {
                    this.pos.x +=
                            (this.direct) ?
                                    this.nowMot.xVal * KfAlpha.fpsRATE
                                    : -this.nowMot.xVal * KfAlpha.fpsRATE;
                }
            }
            break;
        case 3:
            // Mode 3 adds one step on the motion's first frame and then falls through to also add
            // vx, which move leaves untouched later.
            if (this.frame == this.nowMot.frame) {
                this.pos.x += (this.direct) ? this.nowMot.xVal : -nowMot.xVal;
            }
        case 4:
        case 5:
            this.pos.x += this.vx;
            break;
        case 6:
            // Mode 6 places the object at the last recorded x position, its own or its parent's,
            // plus a facing-signed offset. For zero-length non-shot motions or fpsRATE-length
            // motions, this happens only on the first frame.
            if ((0 == this.nowMot.frame && !this.isShot)
                    || (KfAlpha.fpsRATE == this.nowMot.frame)) {
                if (this.nowMot.frame == this.frame && !this.moved) {
                    this.pos.x =
                            ((this.parentObj == null) ? this.posHistory[(this.turn)
                                    & (this.picHistory.length - 1)].x : this.parentObj.posHistory[(this.parentObj.turn)
                                    & (this.parentObj.picHistory.length - 1)].x);
                    this.pos.x += (this.direct) ? this.nowMot.xVal : -nowMot.xVal;
                }
            } else {
                this.pos.x =
                        ((this.parentObj == null) ? this.posHistory[(this.turn)
                                & (this.picHistory.length - 1)].x : this.parentObj.posHistory[(this.parentObj.turn)
                                & (this.parentObj.picHistory.length - 1)].x);
                this.pos.x += (this.direct) ? this.nowMot.xVal : -nowMot.xVal;
            }
            break;
        case 7:
            // Mode 7 anchors to op's last recorded x position plus the offset, mirrored by facing.
            this.pos.x =
                    op.posHistory[(op.turn)
                            & (op.picHistory.length - 1)].x
                            + ((this.direct) ? this.nowMot.xVal : -nowMot.xVal);
            break;
        case 8:
            // Mode 8 positions relative to the scroll origin. When the facing is false, the offset
            // is measured back from a fixed distance instead of added.
            this.pos.x =
                    (scroll[0] << 16)
                            + ((this.direct) ?
                            this.nowMot.xVal
                            : 20971520 - nowMot.xVal);
            break;
        case 9:
            // Mode 9 uses absolute stage coordinates. When the facing is false, it mirrors from
            // the right edge at stageWIDTH.
            this.pos.x =
                    ((this.direct) ?
                            this.nowMot.xVal
                            : ((KfAlpha.stageWIDTH << 16) - nowMot.xVal));
            break;
        default:
            break;
        }

        // The vertical rules mirror the horizontal ones, but their sign depends on isShot instead
        // of facing. A shot's yVal is subtracted and a character's is added.
        switch (this.nowMot.yReset) {
        case 0:
            if (this.isShot) {
                if (this.nowMot.frame != 0
                        && ((KfAlpha.fpsRATE != this.nowMot.frame)
                                || (null == this.nextMot)
                                || ((0 != this.nextMot.yVal)
                                        && -15728640 <= (this.nextMot.yVal * KfAlpha.fpsRATE)
                                        && (this.nextMot.yVal * KfAlpha.fpsRATE) <= 15728640
                                        && ((0 < this.nowMot.yVal) ? true
                                        : false) == ((0 < this.nextMot.yVal) ? true
                                : false)))) {
                    this.pos.y -= nowMot.yVal;
                } else {
                    if (this.nowMot.frame == this.frame && !this.moved) {
                        this.pos.y -= this.nowMot.yVal * KfAlpha.fpsRATE;
                    }
                }
                break;
            }
        // Non-shot mode 0 falls through here and adds vy, just as in the horizontal case.
        case 2:
            this.pos.y += this.vy;
            break;
        case 1:
            if (this.nowMot.frame != 0
                    && ((KfAlpha.fpsRATE != this.nowMot.frame)
                            || (null == this.nextMot)
                            || ((0 != this.nextMot.yVal)
                                    && -15728640 <= (this.nextMot.yVal * KfAlpha.fpsRATE)
                                    && (this.nextMot.yVal * KfAlpha.fpsRATE) <= 15728640
                                    && ((0 < this.nowMot.yVal) ? true
                                    : false) == ((0 < this.nextMot.yVal) ? true
                            : false)))) {
                this.pos.y +=
                        (this.isShot) ? -nowMot.yVal : nowMot.yVal;
            } else {
                if (this.nowMot.frame == this.frame && !this.moved) {
                    this.pos.y +=
                            (this.isShot) ? -this.nowMot.yVal * KfAlpha.fpsRATE
                                    : this.nowMot.yVal * KfAlpha.fpsRATE;
                }
            }
            break;
        // Mode 3 adds one step on the first frame, then falls through to add vy.
        case 3:
            if (this.frame == this.nowMot.frame) {
                this.pos.y += (this.isShot) ? -nowMot.yVal : nowMot.yVal;
            }
        case 4:
        case 5:
            this.pos.y += this.vy;
            break;
        case 6:
            if ((0 == this.nowMot.frame && !this.isShot)
                    || (KfAlpha.fpsRATE == this.nowMot.frame)) {
                if (this.nowMot.frame == this.frame && !this.moved) {
                    this.pos.y =
                            ((this.parentObj == null) ? this.posHistory[(this.turn)
                                    & (this.picHistory.length - 1)].y : this.parentObj.posHistory[(this.parentObj.turn)
                                    & (this.parentObj.picHistory.length - 1)].y);
                    this.pos.y +=
                            (this.isShot) ? -nowMot.yVal : nowMot.yVal;
                }
            } else {
                this.pos.y =
                        ((this.parentObj == null) ? this.posHistory[(this.turn)
                                & (this.picHistory.length - 1)].y : this.parentObj.posHistory[(this.parentObj.turn)
                                & (this.parentObj.picHistory.length - 1)].y);
                this.pos.y +=
                        (this.isShot) ? -nowMot.yVal : nowMot.yVal;
            }
            break;
        case 7:
            this.pos.y =
                    op.posHistory[(op.turn)
                            & (op.picHistory.length - 1)].y
                            + ((this.isShot) ? -nowMot.yVal : nowMot.yVal);
            break;
        case 8:
            // Modes 8 and 9 place y relative to groundHEIGHT, with mode 8 also offset by the
            // vertical scroll.
            this.pos.y =
                    KfAlpha.groundHEIGHT
                            + (scroll[1] << 16) + ((this.isShot) ? -nowMot.yVal
                            : nowMot.yVal);

            break;
        case 9:
            this.pos.y =
                    KfAlpha.groundHEIGHT
                            + ((this.isShot) ? -nowMot.yVal : nowMot.yVal);

            break;
        default:
            break;
        }

        // A downward move that ends at or below groundHEIGHT gets one more unit. A fall ending
        // exactly on groundHEIGHT therefore passes the strict test in checkDawnedStage.
        if (this.posHistory[(this.turn)
                & (this.picHistory.length - 1)].y < this.pos.y
                && KfAlpha.groundHEIGHT <= this.pos.y) {
            this.pos.y++;
        }
        // Velocity-carrying modes measure vx as the distance moved since the recorded slot. For
        // example, with pos.x 1000 and a recorded 800, vx becomes 200. Mode 3 keeps its vx, and
        // the remaining modes zero it.
        if (this.nowMot.xReset == 0
                || this.nowMot.xReset == 2
                || this.nowMot.xReset == 4
                || this.nowMot.xReset == 5) {
            this.vx =
                    this.pos.x - this.posHistory[(this.turn)
                            & (this.picHistory.length - 1)].x;
        } else {
            if (this.nowMot.xReset != 3) {
                this.vx = 0;
            }
        }
        // 重力は空中にいて速度を引き継ぐ動作の時だけ加える
        if ((this.isShot) || ((this.pos.y == KfAlpha.groundHEIGHT)
                && (this.vy == 0))
                || (this.nowMot.yReset != 0
                        && this.nowMot.yReset != 2
                        && this.nowMot.yReset != 3
                        && this.nowMot.yReset != 4
                        && this.nowMot.yReset != 5)) {
            // Shots, objects resting on the ground with no vertical speed, and modes that do not
            // carry speed take vy from the displacement or zero it, with no gravity added. Mode 3
            // keeps its vy unchanged in this branch.
            if (this.nowMot.yReset == 0
                    || this.nowMot.yReset == 2
                    || this.nowMot.yReset == 4
                    || this.nowMot.yReset == 5) {
                this.vy =
                        this.pos.y - this.posHistory[(this.turn)
                                & (this.picHistory.length - 1)].y;
            } else {
                if (this.nowMot.yReset != 3) {
                    this.vy = 0;
                }
            }
        } else {
            // An airborne character in a speed-carrying mode gets the displacement plus one frame
            // of gravity. Mode 3 instead accumulates gravity onto its vy.
            if (this.nowMot.yReset != 3) {
                this.vy =
                        this.pos.y - this.posHistory[(this.turn)
                                & (this.picHistory.length - 1)].y
                                + this.gravity;
            } else {
                this.vy += this.gravity;
            }
        }
        // The moved flag lets the next backupHistory advance to a new slot.
        this.moved = true;
    }

    /**
     * 移動する.
     *
     * @param op 操作対象
     */
    public final void move2(final CharaObj op, final int[] scroll) {
        // move2 is called only from turn. It re-anchors modes 6 to 9 from current positions, not
        // recorded ones, so a facing change shows up immediately. Modes 0 to 5 are left alone.
        switch (this.nowMot.xReset) {
        case 6:
            // Mode 6 re-anchors only shots, to the parent's current position. A shot in this mode
            // therefore needs a non-null parentObj.
            if (this.isShot) {
                this.pos.x =
                        this.parentObj.pos.x
                                + ((this.direct) ? this.nowMot.xVal : -nowMot.xVal);

            }
            break;
        case 7:
            this.pos.x =
                    op.pos.x
                            + ((this.direct) ? this.nowMot.xVal : -nowMot.xVal);
            break;
        case 8:
            this.pos.x =
                    (scroll[0] << 16)
                            + ((this.direct) ?
                            this.nowMot.xVal
                            : 20971520 - nowMot.xVal);
            break;
        case 9:
            this.pos.x =
                    ((this.direct) ?
                            this.nowMot.xVal
                            : ((KfAlpha.stageWIDTH << 16) - nowMot.xVal));
            break;
        default:
            break;
        }

        switch (this.nowMot.yReset) {
        case 6:
            if (this.isShot) {
                this.pos.y =
                        this.parentObj.pos.y
                                + ((this.isShot) ? -nowMot.yVal : nowMot.yVal);
            }
            break;
        case 7:
            this.pos.y =
                    op.pos.y + ((this.isShot) ? -nowMot.yVal : nowMot.yVal);
            break;
        case 8:
            this.pos.y =
                    KfAlpha.groundHEIGHT
                            + (scroll[1] << 16) + ((this.isShot) ? -nowMot.yVal
                            : nowMot.yVal);

            break;
        case 9:
            this.pos.y =
                    KfAlpha.groundHEIGHT
                            + ((this.isShot) ? -nowMot.yVal : nowMot.yVal);

            break;
        default:
            break;
        }
    }

    /**
     * ＤＥＦの更新.
     */
    final void setDef() {
        // The boxes are built in pixels: the position is shifted down by 16 and the motion's
        // template offsets are added.
        if (this.direct) {
            def1.setBounds((pos.x >> 16) + nowMot.def1.x, (pos.y >> 16)
                    + nowMot.def1.y, nowMot.def1.width, nowMot.def1.height);
            def2.setBounds((pos.x >> 16) + nowMot.def2.x, (pos.y >> 16)
                    + nowMot.def2.y, nowMot.def2.width, nowMot.def2.height);
            att1.setBounds((pos.x >> 16) + nowMot.att1.x, (pos.y >> 16)
                    + nowMot.att1.y, nowMot.att1.width, nowMot.att1.height);
        } else {
            // When the facing is false, each box is mirrored around the position. For example, a
            // pixel x of 100 with a template x of 10 and width 20 spans 110 to 130 when facing
            // true, and 80 to 100 here, since 100 - 10 - 20 = 70.
            def1.setBounds((pos.x >> 16) - nowMot.def1.x - nowMot.def1.width,
                    (pos.y >> 16) + nowMot.def1.y, nowMot.def1.width,
                    nowMot.def1.height);
            def2.setBounds((pos.x >> 16) - nowMot.def2.x - nowMot.def2.width,
                    (pos.y >> 16) + nowMot.def2.y, nowMot.def2.width,
                    nowMot.def2.height);
            att1.setBounds((pos.x >> 16) - nowMot.att1.x - nowMot.att1.width,
                    (pos.y >> 16) + nowMot.att1.y, nowMot.att1.width,
                    nowMot.att1.height);
        }
    }

    /**
     * 攻撃が当たったかのチェック.
     *
     * @param target 判定相手
     *
     * @return 当たった攻撃のＤＥＦ
     */
    public final Rectangle checkHit(final CharaObj target) {
        // Certain combinations of this motion's guard value and the target's state rule out a hit
        // entirely. Any guard of 9 or more never hits.
        if ((nowMot.guard == 4 && target.nowMot
                .isCrash())
                || ((nowMot.guard == 4 || nowMot.guard == 6) && target.nowMot
                .isAir(target))
                || (nowMot.guard == 7 && target.nowMot
                .isGround(target))
                || (nowMot.guard != 5 && target.nowMot
                .isNoHit())
                || nowMot.guard >= 9) {
            return null;
        }
        // The overlap test uses <= on every edge, so boxes that only touch still count as a hit.
        // def1 is tested first and takes priority.
        if ((this.att1.x <= target.def1.x + target.def1.width)
                && (target.def1.x <= this.att1.x + this.att1.width)
                && (this.att1.y <= target.def1.y + target.def1.height)
                && (target.def1.y <= this.att1.y + this.att1.height)) {
            // The target's own Rectangle is returned, not a copy, so the next setDef on the target
            // changes it.
            return target.def1;
        }
        // def2 is tested only for guard values below 6 other than 4.
        if (nowMot.guard < 6 && nowMot.guard != 4
                && (this.att1.x <= target.def2.x + target.def2.width)
                && (target.def2.x <= this.att1.x + this.att1.width)
                && (this.att1.y <= target.def2.y + target.def2.height)
                && (target.def2.y <= this.att1.y + this.att1.height)) {
            return target.def2;
        }
        return null;
    }

    /**
     * 攻撃が当たったかのチェック.
     *
     * @param target 判定相手
     *
     * @return 当たったかどうか
     */
    public final boolean checkAttHit(final CharaObj target) {
        // Attack boxes clash only when both guard values are below 4. Rectangle.intersects needs a
        // real overlap, so touching edges do not count here, unlike in checkHit.
        return (4 > nowMot.guard && 4 > target.nowMot.guard)
                && this.att1.intersects(target.att1);
    }

    /**
     * 地面を越えたか検査する.
     *
     * @return 地面を越えていたらtrue
     */
    public final boolean checkDawnedStage() {
        // For a negative frame count with no upward speed, the check looks one unit lower, so a
        // position exactly on groundHEIGHT also counts.
        if (this.frame < 0 && 0 <= this.vy) {
            return KfAlpha.groundHEIGHT < this.pos.y + 1;
        } else {
            return KfAlpha.groundHEIGHT < this.pos.y;
        }
    }

    /**
     * 出てはいけない領域に出たかチェック.
     *
     * @param scrollX スクロールのＸ座標
     * @param half 画面左側の余裕の有効
     * @param noFail 画面右側の余裕の有効
     *
     * @return 出た領域
     */
    public final int getOverScreen(final int scrollX, final boolean half,
                                   final boolean noFail) {
        // Motions marked defOverable are never pushed back.
        if (nowMot.defOverable) {
            return 0;
        }
        int n = 0;
        int l = 0;
        int r = 0;
        if (half) {
            // The optional left margin is half of scrollX, capped at Chara.movableWIDTH. It
            // narrows the allowed area, so the box is pushed earlier.
            l = Math.min(scrollX / 2, Chara.movableWIDTH);
        }
        // A negative n is how far def1 pokes out past the left limit of the 320-pixel span that
        // starts at scrollX.
        n += Math.min(0, this.def1.x - scrollX - l);
        if (noFail) {
            // The optional right margin is half the stage width remaining beyond the span, capped
            // at movableWIDTH. It narrows the right limit in the same way.
            r = Math.min((KfAlpha.stageWIDTH - (scrollX + 320)) / 2,
                    Chara.movableWIDTH);
        } else {
            r = 0;
        }
        // A positive amount is added when def1 passes the right limit. If the box exceeds both
        // sides, the two amounts partly cancel.
        n +=
                Math.max(0, this.def1.x + this.def1.width
                        - (scrollX + 320) + r);
        // The result is returned in fixed point. When the box is wider than the usable span, only
        // half the amount is returned (<< 15). For example, n = -5 normally gives -5 << 16.
        if (320 - l - r < this.def1.width) {
            return n << 15;
        } else {
            return n << 16;
        }
    }

    /**
     * 攻撃の画面オーバーチェック.
     *
     * @param scroll スクロールの座標
     *
     * @return オーバーしたらtrue
     */
    public final boolean checkAttOverScreen(final int[] scroll) {
        // This is true when the attack box lies entirely left or right of the 320-pixel span, or
        // entirely above scroll[1], unless the motion allows attacks off screen. Nothing is tested
        // below the screen.
        return !this.nowMot.attOverable
                && (320 + scroll[0] < this.att1.x
                || this.att1.x + this.att1.width < scroll[0] || this.att1.y
                + this.att1.height < scroll[1]);
    }

    /**
     * 攻撃の地面オーバーチェック.
     *
     * @return オーバーしたらtrue
     */
    public final boolean checkAttDawnedStage() {
        // This compares the attack box's bottom edge in pixels against a fixed limit of 224.
        return 224 < this.att1.y + this.att1.height;
    }

    /**
     * 画像開始Ｘ.
     *
     * @return 座標
     */
    public final int getPicPositionX() {
        // A negative picture number uses the sprite of its absolute value. Numbers outside the
        // offset table, such as Motion.clearPicNum, fall back to the bare position.
        final int n = Math.abs(this.picHistory[this.turn]);
        // The returned x is the pixel position plus the picture's x offset and half its width,
        // with both negated when the facing is false.
        if (n < this.sprite.offset.length
                && null != this.sprite.images[n]) {
            return (pos.x >> 16)
                    + (this.direct ?
                    this.sprite.offset[n][0]
                            + this.sprite.images[n][0][0].getWidth()
                            / 2 : -this.sprite.offset[n][0]
                            - this.sprite.images[n][0][0].getWidth()
                            / 2);
        }
        return pos.x >> 16;
    }

    /**
     * 画像開始Ｙ.
     *
     * @return 座標
     */
    public final int getPicPositionY() {
        // Negative picture numbers index the sprite by their absolute value and are placed 8
        // pixels lower, while non-negative ones are placed 8 pixels higher. Numbers outside the
        // table fall back to 48 pixels above the position.
        if (0 <= this.picHistory[this.turn]) {
            if (this.picHistory[this.turn] < this.sprite.offset.length
                    && null != this.sprite.images[this.picHistory[this.turn]]) {
                return (this.pos.y >> 16)
                        + this.sprite.offset[this.picHistory[this.turn]][1]
                        + this.sprite.images[this.picHistory[this.turn]][0][0].getHeight()
                        / 2 - 8;
            }
        } else {
            if (-this.picHistory[this.turn] < this.sprite.offset.length
                    && null != this.sprite.images[-this.picHistory[this.turn]]) {
                return (this.pos.y >> 16)
                        + this.sprite.offset[-this.picHistory[this.turn]][1]
                        + this.sprite.images[-this.picHistory[this.turn]][0][0].getHeight()
                        / 2 + 8;
            }
        }
        return (this.pos.y >> 16) - 48;
    }

    /**
     * 画像書き込みオブジェクトのセット.
     *
     * @param obj オブジェクトの格納先
     * @param scroll スクロール座標
     */
    public final void setPaintObj(final PaintObj obj, final int[] scroll) {
        // A picNum of Motion.clearPicNum draws nothing. secretMot chains draw at the same
        // position. Depth here is nowMot.depth + 40, where the other overload uses the plain
        // depth.
        if (nowMot.picNum != Motion.clearPicNum) {
            // The draw type and alpha come from motHistory[turn], while the visibility test uses
            // nowMot, so the two can refer to different motions until the next backupHistory.
            this.sprite.setPaintObj(obj, this.picHistory[this.turn],
                    0, nowMot.depth + 40,
                    (this.pos.x >> 16) - scroll[0],
                    (this.pos.y >> 16) - scroll[1], this.direct,
                    motHistory[turn].drawType, motHistory[turn].drawAlpha);

            Motion mot = nowMot.secretMot;
            while (mot != null) {
                this.sprite.setPaintObj(obj, mot.picNum, 0,
                        mot.depth + 40,
                        (this.pos.x >> 16) - scroll[0],
                        (this.pos.y >> 16) - scroll[1], this.direct,
                        mot.drawType, mot.drawAlpha);
                mot = mot.secretMot;
            }
        }
    }

    /**
     * 画像書き込みオブジェクトのセット.
     *
     * @param obj オブジェクトの格納先
     * @param scroll スクロール座標
     * @param offsetX スーパーモーション時の座標のズレ
     */
    public final void setPaintObj(final PaintObj obj, final int offsetX,
                                  final int[] scroll) {
        // b starts at the history length and shrinks by 5 per pass, so the three afterimages come
        // from the current slot, 5 slots back and 10 slots back. For example, with 16 slots and
        // turn 3, the slots are 3, 14 and 9.
        int b = this.picHistory.length;

        Motion mot;
        // Afterimages are drawn only while the most recently recorded motion is a super motion.
        // Each one must also be super and visible, and the pass index i is passed to the sprite.
        if (this.motHistory[this.turn].isSuper()) {
            for (int i = 0; i < 3; i++) {
                int t = (this.turn + b) & (this.picHistory.length - 1);
                if (null != this.motHistory[t] && this.motHistory[t].isSuper()
                        && this.motHistory[t].picNum != Motion.clearPicNum) {
                    this.sprite.setPaintObj(obj, this.picHistory[t],
                            this.motHistory[t].depth, (this.posHistory[t].x >> 16)
                                    - scroll[0], (this.posHistory[t].y >> 16)
                                    - scroll[1], this.directHistory[t], i,
                            this.motHistory[t].drawType, this.motHistory[t].drawAlpha);

                    mot = this.motHistory[t].secretMot;
                    while (mot != null) {
                        sprite.setPaintObj(obj, mot.picNum, mot.depth,
                                (this.posHistory[t].x >> 16) - scroll[0],
                                (this.posHistory[t].y >> 16) - scroll[1],
                                this.directHistory[t], i, mot.drawType, mot.drawAlpha);
                        mot = mot.secretMot;
                    }
                }
                b = b - 5;
            }
        }
        // The current frame is drawn last, shifted by offsetX, with nowPicType as the picture
        // variant, and then its secretMot chain is drawn at the same place.
        if (nowMot.picNum != Motion.clearPicNum) {
            this.sprite.setPaintObj(obj, this.picHistory[this.turn],
                    this.nowPicType, nowMot.depth,
                    (this.pos.x >> 16) - scroll[0] + offsetX,
                    (this.pos.y >> 16) - scroll[1], this.direct,
                    motHistory[turn].drawType, motHistory[turn].drawAlpha);

            mot = nowMot.secretMot;
            while (mot != null) {
                this.sprite.setPaintObj(obj, mot.picNum,
                        this.nowPicType, mot.depth,
                        (this.pos.x >> 16) - scroll[0] + offsetX,
                        (this.pos.y >> 16) - scroll[1], this.direct,
                        mot.drawType, mot.drawAlpha);
                mot = mot.secretMot;
            }
        }
    }

    /**
     * 影の描画.
     *
     * @param scroll スクロール座標
     * @param shadows グラフィックオブジェクト
     */
    public final void drawShadow(final int[] scroll, final Graphics2D[] shadows) {
        // With alpha enabled, one of 16 shadow graphics is chosen, clamped to 0 to 15 from
        // drawAlpha and pos.y. When drawAlpha is 15 the product is zero, so index 15 is used at
        // any height. The shadow's screen y falls as pos.y rises, using pos.y >> 18.
        if (CharaFile.config.useAlpha) {
            this.sprite.drawShadow(
                    shadows[Math.max(
                            0,
                            Math.min(
                                    15,
                                    15
                                            - ((15 - nowMot.drawAlpha)
                                            * (this.pos.y - 10747904)) / 3932160))],
                    this.picHistory[this.turn],
                    (this.pos.x >> 16) - scroll[0], 280
                            - (this.pos.y >> 18) - scroll[1], scroll[0],
                    this.direct);
        } else {
            // Without alpha, the first shadow graphic is always used.
            this.sprite.drawShadow(shadows[0],
                    this.picHistory[this.turn],
                    (this.pos.x >> 16) - scroll[0], 280
                            - (this.pos.y >> 18) - scroll[1], scroll[0],
                    this.direct);
        }
    }

    /**
     * 効果音ファイル.
     *
     * @return 効果音ファイル
     */
    public final AlphaClip getVoice() {
        // Sound is returned only for motions the object runs itself. A motion imposed through
        // setNextMot with owning false stays silent.
        if (!this.isOwnMot) {
            return null;
        }
        return nowMot.getVoice();
    }

    /**
     * 効果音の発音.
     */
    public final void playVoice() {
        // The argument clamps the x position relative to Chara.srnXback into a fixed range and
        // then centres and scales it. It is -1 at the lower clamp and +1 at the upper clamp.
        nowMot.playVoice((Math.min(20971520, Math.max(0, this.pos.x
                - (Chara.srnXback << 16))) - 10485760)
                / 1.048576E07F);
    }

    /**
     * エリア表示.
     *
     * @param scroll スクロール座標
     * @param graphicses グラフィックオブジェクト
     */
    public final void drawArea(final int[] scroll, final Graphics[] graphicses) {
        // Defence boxes are drawn only for non-shots: green while the motion is no-hit, blue
        // otherwise. Graphics 0 gets the outlines and graphics 12 the fills.
        if (!this.isShot) {
            if (this.nowMot.isNoHit()) {
                graphicses[0].setColor(Color.green);
                graphicses[12].setColor(Color.green);
            } else {
                graphicses[0].setColor(Color.blue);
                graphicses[12].setColor(Color.blue);
            }
            graphicses[0].drawRect(this.def1.x - scroll[0],
                    this.def1.y - scroll[1], this.def1.width, this.def1.height);
            graphicses[0].drawRect(this.def2.x - scroll[0],
                    this.def2.y - scroll[1], this.def2.width, this.def2.height);
            graphicses[12].fillRect(this.def1.x - scroll[0],
                    this.def1.y - scroll[1], this.def1.width, this.def1.height);
            graphicses[12].fillRect(this.def2.x - scroll[0],
                    this.def2.y - scroll[1], this.def2.width, this.def2.height);
        }

        // The attack box is drawn in red for every object, shots included.
        graphicses[0].setColor(Color.red);
        graphicses[0].drawRect(this.att1.x - scroll[0],
                this.att1.y - scroll[1], this.att1.width, this.att1.height);
        graphicses[12].setColor(Color.red);
        graphicses[12].fillRect(this.att1.x - scroll[0],
                this.att1.y - scroll[1], this.att1.width, this.att1.height);
    }
}
