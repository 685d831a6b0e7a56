package jp.ac.selnovo.s1041154.kfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

/**
 * Runs motions and shot commands the way a battle does (CharaObj.goNextMot, Commandlist.check for
 * a shot), on motions and commands built as the list readers build them.
 */
class CharaMotionTest {

    /** A one-frame motion with no boxes, no damage and no voice. */
    private static Motion motion(int xVal, int xReset, int yVal, int yReset, int randomflag) {
        Rectangle none = new Rectangle();
        return new Motion(1, 0, 0, 0, null, xVal, xReset, yVal, yReset, 0, -1, 9, false, 0L, 9, -1, 0, 0, 1,
                randomflag, 0, (byte) 0, 0, 0, 0, none, none, none, false, false, null, 0, 0);
    }

    @Test
    void speedToTheAnchorIsThatFractionOfAFarDistance() {
        // Reset type 4 at 100% (xVal 256 in 1/256) with the last recorded position 200 px away.
        CharaObj obj = new CharaObj(null, motion(0, 0, 0, 0, 0), 10);
        obj.posHistory[obj.turn].setLocation(200 << 16, 200 << 16);
        obj.setNextMot(motion(256, 4, 256, 4, 0), true);
        obj.goNextMot(obj);
        assertEquals(200 << 16, obj.vx);
        assertEquals((200 << 16) + obj.gravityD, obj.vy);
    }

    @Test
    void randomBranchTakesTheHitMotionOfTheMotionThatStopsTheWalk() {
        // The head's rate 0 never stops the walk; the alternative's rate stops it on any draw.
        Motion next = motion(0, 0, 0, 0, 0);
        Motion branch = motion(0, 0, 0, 0, 0);
        Motion head = motion(0, 0, 0, 0, 0);
        head.nextMot = next;
        head.secretMot = motion(0, 0, 0, 0, Integer.MAX_VALUE);

        head.secretMot.hitMot = branch;
        assertSame(branch, head.getNextMot());

        head.secretMot.hitMot = null;
        head.hitMot = branch;
        assertSame(next, head.getNextMot());
    }

    @Test
    void shotKeyCommandWithoutMotionStillLetsTheButtonsBeChecked() {
        boolean[] cancel = {true};
        Command key = new Command(new int[] {4112}, new int[] {1}, new boolean[] {true}, cancel,
                CommandlistReader.stateflags[0], -1, 0, null);
        Command button = new Command(new int[] {1}, new int[] {1}, new boolean[] {false}, cancel,
                CommandlistReader.stateflags[0], -1, 0, motion(0, 0, 0, 0, 0));
        Command stand = new Command(new int[] {Commandlist.STANDING}, null, null, CommandlistReader.nocancel,
                CommandlistReader.stateflags[0], -1, 0, motion(0, 0, 0, 0, 0));
        Commandlist cl = new Commandlist(new Command[] {key, button}, new Command[] {stand},
                new Command[] {key}, new Command[] {button}, new int[] {1});
        cl.reset();
        key.setOn();

        assertSame(key, cl.check(motion(0, 0, 0, 0, 0), false, null, 0, 0, 0));
    }
}
