package jp.ac.selnovo.s1041154.kfa;

import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Base of the tests that need KfAlpha.kfa: Config's constructor, CharaFile and the players read
 * it, and its real constructor opens a frame. An instance made without running any constructor
 * stands in for it: winUtil stays null, as it does on a machine without the Windows helper.
 * KfAlpha.kfa, CharaFile.config and CharaFile.systemSprite are put back after each test.
 */
abstract class StandInKfAlpha {

    private KfAlpha savedKfa;
    private Config savedConfig;
    private SystemSprite savedSystemSprite;

    @BeforeEach
    final void standIn() throws Exception {
        savedKfa = KfAlpha.kfa;
        savedConfig = CharaFile.config;
        savedSystemSprite = CharaFile.systemSprite;
        KfAlpha.kfa = (KfAlpha) unsafe().allocateInstance(KfAlpha.class);
    }

    @AfterEach
    final void putBack() {
        KfAlpha.kfa = savedKfa;
        CharaFile.config = savedConfig;
        CharaFile.systemSprite = savedSystemSprite;
    }

    static sun.misc.Unsafe unsafe() throws ReflectiveOperationException {
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        return (sun.misc.Unsafe) f.get(null);
    }
}
