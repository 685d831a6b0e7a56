/*
 * Animates one graphic as a sequence of keyframe pages held in a SystemImage array, one frame per
 * setPaintObj call. When the frame counter runs out, the next page's position, scale, alpha,
 * rotation and image key are loaded, and per-frame steps towards the following page are derived.
 * Between pages only those steps are added. Each call writes the image, depth, draw type, alpha
 * and an AffineTransform into a PaintObj. setAlive(true) must be called before painting, and the
 * link code picks which runtime value drives the image key.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.geom.AffineTransform;

class SystemObj {

/**
 * Link codes: the link passed to the constructor is compared against these in the setPaintObj
 * overloads to choose the value that becomes the image key.
 */
static final int TITLE               = 0;
static final int TITLE_MENU1P        = 1;
static final int TITLE_MENU2P        = 2;
static final int TITLE_MENUOPTION    = 3;
static final int TITLE_MENU2COM      = 4;
static final int TITLE_MENU1P1COM    = 5;
static final int TITLE_MENUEXIT      = 6;
static final int TITLE_MENU1P_ON     = 11;
static final int TITLE_MENU2P_ON     = 12;
static final int TITLE_MENUOPTION_ON = 13;
static final int TITLE_MENU2COM_ON   = 14;
static final int TITLE_MENU1P1COM_ON = 15;
static final int TITLE_MENUEXIT_ON   = 16;
static final int TITLE_MENU1P_END     = 21;
static final int TITLE_MENU2P_END     = 22;
static final int TITLE_MENUOPTION_END = 23;
static final int TITLE_MENU2COM_END   = 24;
static final int TITLE_MENU1P1COM_END = 25;
static final int TITLE_MENUEXIT_END   = 26;
static final int TITLE_FADE_IN = 30;
static final int TITLE_FADE_OUT = 31;

static final int CONFIG = 50;
static final int CONFIG_FADE_IN = 51;
static final int CONFIG_FADE_OUT = 52;

static final int CHARA_SELECT   = 100;
static final int SELECT_CURSOL1p = 101;
static final int SELECT_CURSOL2p = 102;
static final int SELECT_CURSOL_END1p = 103;
static final int SELECT_CURSOL_END2p = 104;
static final int SELECT_FACE1p = 110;
static final int SELECT_FACE2p = 111;
static final int SELECT_FACE_END1p = 112;
static final int SELECT_FACE_END2p = 113;
static final int SELECT_FACES1p  = 120;
static final int SELECT_FACES2p  = 121;
static final int SELECT_FADE_IN  = 130;
static final int SELECT_FADE_OUT = 131;

static final int CHARA_LOAD   = 150;
static final int VERSUS_ROUND = 151;
static final int ENEMY_ENTRY1p = 160;
static final int ENEMY_ENTRY2p = 161;
static final int VERSUS1p  = 170;
static final int VERSUS2p  = 171;
static final int LOAD_FADE_IN  = 180;
static final int LOAD_FADE_OUT = 181;

static final int BATTLE         = 200;
static final int LIFE1p         = 201;
static final int LIFE2p         = 202;
static final int LIFE_DAMAGE1p  = 203;
static final int LIFE_DAMAGE2p  = 204;
static final int GUARD1p        = 205;
static final int GUARD2p        = 206;
static final int POWER1p        = 209;
static final int POWER2p        = 210;
static final int POWER_LEVEL1p  = 211;
static final int POWER_LEVEL2p  = 212;
static final int WIN_MARK1p     = 215;
static final int WIN_MARK2p     = 216;
static final int TIME           = 217;
static final int COMBO1p        = 220;
static final int COMBO2p        = 221;
static final int COMBO_END1p    = 222;
static final int COMBO_END2p    = 223;
static final int COMBO_DAMAGE1p     = 225;
static final int COMBO_DAMAGE2p     = 226;
static final int COMBO_DAMAGE_END1p = 227;
static final int COMBO_DAMAGE_END2p = 228;
static final int SCORE1p        = 230;
static final int SCORE2p        = 231;
static final int SCORE_CPU1p    = 232;
static final int SCORE_CPU2p    = 233;
static final int BATTLE_DEMO    = 235;
static final int SHADOW1p       = 240;
static final int SHADOW2p       = 241;
static final int GUARD_BREAK1p  = 242;
static final int GUARD_BREAK2p  = 243;
static final int SPECIAL_RING1p = 244;
static final int SPECIAL_RING2p = 245;
static final int DOWN = 246;
static final int JUMP = 247;
static final int LANDING = 248;
static final int HIT_MARK   = 250;
static final int GUARD_MARK = 251;
/**
 * ROUND through FINAL_ROUND are tested as a range in the battle overload, so every code from 260
 * to 265 takes roundNum as its key.
 */
static final int ROUND       = 260;
static final int ROUND1      = 261;
static final int ROUND2      = 262;
static final int ROUND3      = 263;
static final int ROUND4      = 264;
static final int FINAL_ROUND = 265;
static final int FIGHT             = 270;
static final int WIN               = 271;
static final int LOSE              = 272;
static final int DRAW              = 273;
static final int KNOCK_OUT         = 274;
static final int DOUBLE_KNOCK_OUT  = 275;
static final int PERFECT           = 276;
static final int TIME_OVER         = 277;
static final int BATTLE_FADE_IN    = 278;
static final int BATTLE_FADE_OUT   = 279;

static final int CHALLENGER    = 300;

/**
 * Every link from CONTINUE up to but not including ENDING (350–399) takes continueNum as its key
 * in the first setPaintObj.
 */
static final int CONTINUE = 350;
static final int CONTINUE1p = 351;
static final int CONTINUE2p = 352;
static final int COUNT0 = 360;
static final int COUNT1 = 361;
static final int COUNT2 = 362;
static final int COUNT3 = 363;
static final int COUNT4 = 364;
static final int COUNT5 = 365;
static final int COUNT6 = 366;
static final int COUNT7 = 367;
static final int COUNT8 = 368;
static final int COUNT9 = 369;
static final int REBORN = 370;
static final int GAME_OVER = 371;
static final int CONTINUE_FADE_IN  = 380;
static final int CONTINUE_FADE_OUT = 381;

static final int ENDING = 400;
static final int ENDING1p = 401;
static final int ENDING2p = 402;
static final int ENDING_FADE_IN = 410;
static final int ENDING_FADE_OUT = 411;
static final int GOHKIMODE = 450;

/**
 * Shared by all instances with 256 steps per full turn, so an angle's upper 16 bits index it
 * directly and adding 64 (a quarter turn) reads the cosine.
 */
static double[] sinTable;
/**
 * While false, both setPaintObj overloads return at once without advancing.
 */
boolean isAlive = false;
/**
 * Set once the last page's frames have run out, or when the object is killed, so callers can poll
 * for the end of the animation.
 */
boolean isArrived = false;
/**
 * When false, pages marked flipable are mirrored horizontally about offX.
 */
boolean direct = true;
int offX, offY;
/**
 * progress is the page being shown; nextprogress is the page loaded the next time frame reaches
 * zero.
 */
int progress, nextprogress;
int link;
/**
 * Frames left on the current page; zero or less makes the next paint load a new page.
 */
int frame;
/**
 * alpha is 16.16 fixed point clamped to 0..983040, so alpha >> 16 is 0..15. The angles are 16.16
 * with 256 units per turn, so 16777216 is one full turn.
 */
int alpha,thetax,thetay;
int valpha,thetavx,thetavy;
/**
 * prevkey is the image key produced last frame; nextkey is the key of the page being approached,
 * or -1 when that page sets none.
 */
int prevkey ,nextkey;
double x,y,sx,sy,vx,vy,svx,svy;
SystemImage systemImage[];
/**
 * Static, so a value set here is seen by every instance.
 */
static int battleNum, roundNum, continueNum;
AffineTransform xform;

/**
 * The sine table is filled on the first construction only. A null image leaves an empty page array
 * for addImage to fill; painting with no pages kills the object on its first frame.
 */
SystemObj(SystemImage systemImage, int link) {
    // shared 256-step sine table
    if(sinTable == null) {
	sinTable = new double[256];
	for(int i=0; i<sinTable.length; i++) {
	    sinTable[i] = Math.sin(2 * Math.PI * i / sinTable.length );
	}
    }
    this.link = link;
    xform = new AffineTransform();
    if(systemImage != null) {
	this.systemImage = new SystemImage[1];
	this.systemImage[0] = systemImage;
    } else {
	this.systemImage = new SystemImage[0];
    }
}

/**
 * Appends by copying into an array one longer on each call, so pages play in the order they were
 * added.
 */
public void addImage(SystemImage systemImage) {
    SystemImage swap[] = new SystemImage[this.systemImage.length +1];
    System.arraycopy(this.systemImage, 0, swap, 0, this.systemImage.length);
    swap[swap.length -1] = systemImage;
    this.systemImage = swap;
}

/**
 * Repositions and re-orients without touching the animation state.
 */
public void move(int offX, int offY, boolean direct) {
    this.offX = offX;
    this.offY = offY;
    this.direct = direct;
}

/**
 * true restarts from page 0 with frame 0, so the next paint loads page 0. x, y, scale, alpha and
 * the angles are not reset here, so a first page that leaves one unset (Integer.MAX_VALUE)
 * continues from the previous run's value.
 */
public void setAlive(boolean isAlive, int offX, int offY, boolean direct) {
    this.isAlive = isAlive;
    if(isAlive) {
	progress = 0;
	nextprogress = 0;
	isArrived = false;
	frame = 0;
	this.offX = offX;
	this.offY = offY;
	this.direct = direct;
	valpha = thetavx = thetavy = 0;
	vx = vy = svx = svy = 0;
    }                       
    else {
	isArrived = true;
    }
}

/**
 * Same as the other overload, but with offsets 0 and direct true.
 */
public void setAlive(boolean isAlive)  {
    this.isAlive = isAlive;
    if(isAlive) {
	progress = 0;
	nextprogress = 0;
	isArrived = false;
	frame = 0;
	offX = offY = 0;
	direct = true;
	valpha = thetavx = thetavy = 0;
	vx = vy = svx = svy = 0;
    }
    else {
	isArrived = true;
    }
}

/**
 * Jumps ahead to the first page at or after nextprogress with a positive loopback. It makes that
 * page current and points nextprogress at its loop target with frame 0, so the next paint starts
 * the loop. The pages passed over are never drawn. For example, with five pages and loopback 2 on
 * page 3, progress becomes 3 and nextprogress 1. With no looping page, the object is killed.
 */
public void skip() {
    while(nextprogress <systemImage.length) {
            if(0 < systemImage[nextprogress].loopback) {
                progress = nextprogress;
                // Math.max keeps a loop target that would fall before page 0 at page 0.
                nextprogress = Math.max(0, progress+1 - systemImage[progress].loopback);
                if(systemImage.length <= nextprogress) {
                    break;
                }

                frame = 0;
                isArrived = true;
                return;
            } else {
                progress = nextprogress;
                nextprogress++;
            }
    }
    setAlive(false);
    isArrived = true;
}

public void setPaintObj(PaintObj paintObj) {
    // With camX fixed at 0, only offX and x place the image horizontally.
    final int camX = 0;
    // 127 is the key used when neither the loaded page nor the link sets one.
    int key = 127;
    if(!isAlive) return;

    // Mid-page: only the precomputed steps are added, and alpha is clamped to its 0..15<<16 range.
    if(0 < frame) {
        x += vx;
        y += vy;
        sx += svx;
        sy += svy;
        thetax += thetavx;
        thetay += thetavy;
        alpha = Math.min(983040, Math.max(0, alpha + valpha));
    } else {
        // advance to the next page
        progress = nextprogress;
        if(systemImage.length <= progress) {
            setAlive(false);
            isArrived = true;
            return;
        }
        // A loopback of 0 moves on by one page; a positive loopback jumps back, e.g. page 5 with
        // loopback 3 loops to page 3.
        nextprogress = progress +1 -systemImage[progress].loopback;
        // index of the page to interpolate towards
        int next = nextprogress;
        // A target before page 0 is clamped to page 0 both for loading and for interpolation.
        if(next < 0) {
            nextprogress = 0;
            next = 0;
        } else {
            // Past the last page, the page interpolates towards itself, so every step becomes
            // zero. The next page change then finds progress past the end and kills the object.
            if(systemImage.length <= next) next = progress;
        }
        frame = systemImage[progress].time;
        // A page time of 0 would divide by zero below, so it is treated as one frame.
        if(frame == 0) frame = 1;

        nextkey = systemImage[next].key;
        if(systemImage[progress].key != -1) key = prevkey = systemImage[progress].key;
        // Integer.MAX_VALUE marks a value the page leaves unset; the object then keeps moving with
        // the previous step. Otherwise the step spreads the gap to the next page over the frames,
        // e.g. x 0 to 100 over 10 frames gives vx 10.
        if(systemImage[progress].x != Integer.MAX_VALUE) {
            x = systemImage[progress].x;
            vx = (systemImage[next].x - x )/frame;
        } else x += vx;

        if(systemImage[progress].y != Integer.MAX_VALUE) {
            y = systemImage[progress].y;
            vy = (systemImage[next].y - y )/frame;
        } else y += vy;

        if(systemImage[progress].sx != Integer.MAX_VALUE) {
            sx = systemImage[progress].sx;
            svx = (systemImage[next].sx - sx )/frame;
        } else sx += svx;

        if(systemImage[progress].sy != Integer.MAX_VALUE) {
            sy = systemImage[progress].sy;
            svy = (systemImage[next].sy - sy )/frame;
        } else sy += svy;

        if(systemImage[progress].alpha != Integer.MAX_VALUE) {
            alpha = systemImage[progress].alpha;
            // Integer division truncates the step, so alpha may stop short of the next page's
            // value.
            valpha = (systemImage[next].alpha - alpha )/frame;
        } else alpha = Math.min(983040, Math.max(0, alpha + valpha));

        if(systemImage[progress].thetax != Integer.MAX_VALUE) {
            thetax = systemImage[progress].thetax;
            // A difference beyond 127 units is wrapped by a full turn so rotation takes the short
            // way, e.g. from 250 to 2 units, -248 becomes +8.
            thetavx = systemImage[next].thetax - thetax;
            if(thetavx < -8323072) thetavx += 16777216;
            else if(8323072 < thetavx) thetavx -= 16777216;
            thetavx /= frame;
        } else thetax += thetavx;

        if(systemImage[progress].thetay != Integer.MAX_VALUE) {
            thetay = systemImage[progress].thetay;
            thetavy = systemImage[next].thetay - thetay;
            if(thetavy < -8323072) thetavy += 16777216;
            else if(8323072 < thetavy) thetavy -= 16777216;
            thetavy /= frame;
        } else thetay += thetavy;

        if(systemImage[progress].alphaClip != null) {
            // Passes the horizontal position as a float where 160 maps to 0, 0 to -1 and 320 to
            // +1.
            systemImage[progress].alphaClip.play((float)((offX + x - camX - 160.0) / 160.0));
        }
        
    } // if frame

    // The object stays alive after arriving; only the next page change past the end kills it.
    frame--;
    if(frame <= 0 && systemImage.length-1 == progress) {
        isArrived = true;
    }

    // affine matrix
    double mat[] = new double[4];
    // The first column is the x scale rotated by thetax and the second the y scale rotated by
    // thetay, so unequal angles shear the image.
    mat[0] = sx *sinTable[ (thetax >> 16) + 64 &0xff ];
    mat[1] = sx *sinTable[ thetax >> 16 &0xff ];
    mat[2] = -sy *sinTable[ thetay >> 16 &0xff ];
    mat[3] = sy *sinTable[ (thetay >> 16) + 64 &0xff ];

    // nothing to draw for a degenerate matrix
    if(mat[0] == 0 && mat[1] == 0 || mat[2] == 0 && mat[3] == 0) return;

    // Mirroring negates the x column and the x position, so the image flips about offX.
    if(systemImage[progress].flipable && !direct) {
        xform.setTransform(-mat[0],mat[1],
                           -mat[2],mat[3],
                           offX-camX + -x - (-mat[0] * systemImage[progress].getWidth() + -mat[2] * systemImage[progress].getHeight())/2.0,
                           offY + y - (mat[1] * systemImage[progress].getWidth() + mat[3] * systemImage[progress].getHeight())/2.0);
    } else {
        // The translation subtracts half the transformed width and height vectors, so the image's
        // centre lands on (offX + x, offY + y).
        xform.setTransform(mat[0],mat[1],
                           mat[2],mat[3],
                           offX-camX + x - (mat[0] * systemImage[progress].getWidth() + mat[2] * systemImage[progress].getHeight())/2.0,
                           offY + y - (mat[1] * systemImage[progress].getWidth() + mat[3] * systemImage[progress].getHeight())/2.0);
    }

    // VERSUS_ROUND
    if(link == VERSUS_ROUND) {
        key  = battleNum;
    }

    if(CONTINUE <= link && link < ENDING) {
        key  = continueNum;
    }
    // The key chosen above is passed with the link to the current page's trancerateKey, whose
    // result is the image index used when no key interpolation applies.
    int image = systemImage[progress].trancerateKey(key,link);
    // interpolate key
    if(nextkey != -1) {
        image = prevkey + (nextkey - prevkey)/(frame +1);
    } else if(systemImage[progress].key != -1) {
        image = prevkey + (image - prevkey)/(frame +1);
    }
    prevkey = image;
    // alpha >> 16 hands the PaintObj a level from 0 to 15.
    paintObj.set(systemImage[progress].getImage(image), systemImage[progress].depth, systemImage[progress].drawType, alpha >>16, xform);
    return;
}

/**
 * Battle variant of the frame step: page times are scaled by KfAlpha.fpsRATE, and the key comes
 * from the two Chara objects, the round time or the shared counters.
 */
public void setPaintObj(PaintObj paintObj, Chara chara1, Chara chara2, int[] offSet, int time) {
    if(!isAlive) return;
    int key = 127 , offsetX = 0, offsetY = 0;
    // Only these links subtract offSet[0] and offSet[1] from their position; all other links keep
    // their plain screen position. offSet needs at least two entries for these links.
    if(link == SHADOW1p || link == SHADOW2p || link == HIT_MARK || link == GUARD_MARK || link == SPECIAL_RING1p || link == SPECIAL_RING2p || link == DOWN || link == JUMP || link == LANDING) {
        offsetX = offSet[0];
        offsetY = offSet[1];
    }

    if(0 < frame) {
        x += vx;
        y += vy;
        sx += svx;
        sy += svy;
        thetax += thetavx;
        thetay += thetavy;
        alpha = Math.min(983040, Math.max(0, alpha + valpha));
    } else {
        // advance to the next page
        progress = nextprogress;
        if(systemImage.length <= progress) {
            setAlive(false);
            isArrived = true;
            return;
        }
        nextprogress = progress +1 -systemImage[progress].loopback;
        // index of the page to interpolate towards
        int next = nextprogress;
        if(next < 0) {
            nextprogress = 0;
            next = 0;
        } else {
            if(systemImage.length <= next) next = progress;
        }
        // Page times are multiplied by KfAlpha.fpsRATE, unlike the first overload.
        frame = systemImage[progress].time * KfAlpha.fpsRATE;
        if(frame == 0) frame = 1;

        nextkey = systemImage[next].key;
        if(systemImage[progress].key != -1) key = prevkey = systemImage[progress].key;
        if(systemImage[progress].x != Integer.MAX_VALUE) {
            x = systemImage[progress].x;
            vx = (systemImage[next].x - x )/frame;
        } else x += vx;

        if(systemImage[progress].y != Integer.MAX_VALUE) {
            y = systemImage[progress].y;
            vy = (systemImage[next].y - y )/frame;
        } else y += vy;

        if(systemImage[progress].sx != Integer.MAX_VALUE) {
            sx = systemImage[progress].sx;
            svx = (systemImage[next].sx - sx )/frame;
        } else sx += svx;

        if(systemImage[progress].sy != Integer.MAX_VALUE) {
            sy = systemImage[progress].sy;
            svy = (systemImage[next].sy - sy )/frame;
        } else sy += svy;

        if(systemImage[progress].alpha != Integer.MAX_VALUE) {
            alpha = systemImage[progress].alpha;
            valpha = (systemImage[next].alpha - alpha )/frame;
        } else alpha = Math.min(983040, Math.max(0, alpha + valpha));

        if(systemImage[progress].thetax != Integer.MAX_VALUE) {
            thetax = systemImage[progress].thetax;
            thetavx = systemImage[next].thetax - thetax;
            if(thetavx < -8323072) thetavx += 16777216;
            else if(8323072 < thetavx) thetavx -= 16777216;
            thetavx /= frame;
        } else thetax += thetavx;

        if(systemImage[progress].thetay != Integer.MAX_VALUE) {
            thetay = systemImage[progress].thetay;
            thetavy = systemImage[next].thetay - thetay;
            if(thetavy < -8323072) thetavy += 16777216;
            else if(8323072 < thetavy) thetavy -= 16777216;
            thetavy /= frame;
        } else thetay += thetavy;

        if(systemImage[progress].alphaClip != null) {
            // Same pan mapping as the first overload, measured after subtracting offsetX.
            systemImage[progress].alphaClip.play((float)((offX + x - offsetX - 160.0) / 160.0));
        }

    } // if frame

    frame--;
    if(frame <= 0 && systemImage.length-1 == progress) {
        isArrived = true;
    }

    double mat[] = new double[4];
    mat[0] = sx *sinTable[ (thetax >> 16) + 64 &0xff ];
    mat[1] = sx *sinTable[ thetax >> 16 &0xff ];
    mat[2] = -sy *sinTable[ thetay >> 16 &0xff ];
    mat[3] = sy *sinTable[ (thetay >> 16) + 64 &0xff ];

    if(mat[0] == 0 && mat[1] == 0 || mat[2] == 0 && mat[3] == 0) return;

    if(systemImage[progress].flipable && !direct) {
        xform.setTransform(-mat[0],mat[1],
                           -mat[2],mat[3],
                           offX-offsetX + -x - (-mat[0] * systemImage[progress].getWidth() + -mat[2] * systemImage[progress].getHeight())/2.0,
                           offY-offsetY + y - (mat[1] * systemImage[progress].getWidth() + mat[3] * systemImage[progress].getHeight())/2.0);
    } else {
        xform.setTransform(mat[0],mat[1],
                           mat[2],mat[3],
                           offX-offsetX + x - (mat[0] * systemImage[progress].getWidth() + mat[2] * systemImage[progress].getHeight())/2.0,
                           offY-offsetY + y - (mat[1] * systemImage[progress].getWidth() + mat[3] * systemImage[progress].getHeight())/2.0);
    }

    // Life1p
    if(link == LIFE1p) {
        key  = chara1.life;
    }
    // Life2p
    else if(link == LIFE2p) {
        key  = chara2.life;
    }
    // Life damage1p
    else if(link == LIFE_DAMAGE1p) {
        key  = chara1.lifedamage;
    }
    // Life damage2p
    else if(link == LIFE_DAMAGE2p) {
        key  = chara2.lifedamage;
    }
    // Guard1p
    else if(link == GUARD1p) {
        key  = chara1.guard;
    }
    // Guard2p
    else if(link == GUARD2p) {
        key  = chara2.guard;
    }
    // Guard break1p
    else if(link == GUARD_BREAK1p) {
        key  = chara1.guard;
    }
    // Guard break2p
    else if(link == GUARD_BREAK2p) {
        key  = chara2.guard;
    }
    // Power1p
    else if(link == POWER1p) {
        key  = chara1.power;
    }
    // Power2p
    else if(link == POWER2p) {
        key  = chara2.power;
    }
    // Power level1p
    else if(link == POWER_LEVEL1p) {
        key  = chara1.power;
    }
    // Power level2p
    else if(link == POWER_LEVEL2p) {
        key  = chara2.power;
    }
    // Time
    else if(link == TIME) {
        // A non-positive configured round time shows key 0 instead of the countdown.
        if(0 < KfAlpha.ROUND_TIME[KfAlpha.kfa.config.time]) {
            key = time;
        } else {
            key = 0;
        }
    }
    // Score1p
    else if(link == SCORE1p) {
        key  = chara1.score;
    }
    // Score2p
    else if(link == SCORE2p) {
        key  = chara2.score;
    }
    // Combo1p
    else if(link == COMBO1p) {
        key  = chara1.combo;
    }
    // Combo2p
    else if(link == COMBO2p) {
        key  = chara2.combo;
    }
    // Last combo1p
    else if(link == COMBO_END1p) {
        key  = chara1.lastcombo;
    }
    // Last combo2p
    else if(link == COMBO_END2p) {
        key  = chara2.lastcombo;
    }
    // Combo Damage1p
    else if(link == COMBO_DAMAGE1p) {
        key  = chara1.combodamage;
    }
    // Combo Damage2p
    else if(link == COMBO_DAMAGE2p) {
        key  = chara2.combodamage;
    }
    // Last combo damage1p
    else if(link == COMBO_DAMAGE_END1p) {
        key  = chara1.lastcombodamage;
    }
    // Last combo damage2p
    else if(link == COMBO_DAMAGE_END2p) {
        key  = chara2.lastcombodamage;
    }

    // Win1P
    else if(link == WIN_MARK1p) {
        key  = chara1.winmark;
    }
    // Win2p
    else if(link == WIN_MARK2p) {
        key  = chara2.winmark;
    }

    // VERSUS_ROUND
    if(link == VERSUS_ROUND) {
        key  = battleNum;
    }
    // ROUND number
    else if(ROUND <= link && link <= FINAL_ROUND) {
        key  = roundNum;
    }

    int image = systemImage[progress].trancerateKey(key,link);

    // interpolate key
    if(nextkey != -1) {
        image = prevkey + (nextkey - prevkey)/(frame +1);
    } else if(systemImage[progress].key != -1) {
        image = prevkey + (image - prevkey)/(frame +1);
    }
    prevkey = image;

    paintObj.set(systemImage[progress].getImage(image), systemImage[progress].depth, systemImage[progress].drawType, alpha >>16, xform);
    return;
}

/**
 * Stops the clip of every page, not only the current one.
 */
public void stopSound() {
    for(int i=0; i<systemImage.length; i++) {
	if(systemImage[i].alphaClip != null) {
	    systemImage[i].alphaClip.stop();
	}
    }
}

/**
 * Each setPaintObj call fills exactly one PaintObj.
 */
public int getMaxPaintObj() {
    return 1;
}

}
