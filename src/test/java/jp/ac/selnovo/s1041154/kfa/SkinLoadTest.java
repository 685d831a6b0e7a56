package jp.ac.selnovo.s1041154.kfa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads skin.lst rows the way SystemSprite does (the battle range, links 200 to 300), from a skin
 * folder that holds the given rows and copies of the kfa skin's images.
 */
class SkinLoadTest extends StandInKfAlpha {

    @BeforeEach
    void setUp() {
        KfAlpha.kfa.config = CharaFile.config = new Config();
    }

    private static SystemObj[] readSkin(Path dir, String... rows) throws Exception {
        for (String name : new String[] {"life.bmp", "power.bmp", "gauge.bmp", "digits.bmp"}) {
            Files.copy(Path.of("skin", "kfa", name), dir.resolve(name));
        }
        Files.write(dir.resolve("skin.lst"), Arrays.asList(rows));
        CharaFile.config.skinDir = new CharaFile(dir.toFile());
        return new SkinlistReader().read(200, 300);
    }

    @Test
    void maskFileKeepsItsOwnPixelsWhenAnotherRowUsesItAsColour(@TempDir Path dir) throws Exception {
        SystemObj[] objs = readSkin(dir,
                "l1 0 1 1 250 80 10 1 1 0 0 power.bmp life.bmp - 0 0",
                "l2 0 1 1 250 240 10 1 1 0 0 life.bmp gauge.bmp - 0 0",
                "p1 0 1 1 250 80 230 1 1 0 0 gauge.bmp life.bmp - 0 0");
        assertEquals(3, objs.length);
        // Rows 1 and 3 both mask with life.bmp.
        assertArrayEquals(((SystemKeyImage) objs[0].systemImage[0]).maskpix,
                ((SystemKeyImage) objs[2].systemImage[0]).maskpix);
    }

    @Test
    void timerWithFlagOneShowsTheSecondsGoneOfTheConfiguredRound(@TempDir Path dir) throws Exception {
        // The row's time column is 1; the configured round is ROUND_TIME[2], 90 seconds.
        KfAlpha.kfa.config.time = 2;
        SystemObj timer = readSkin(dir, "t 0 1 1 250 155 12 1 1 0 0 digits.bmp num99 - 0 1")[0];
        timer.setAlive(true);
        // As KfAlpha.battle: the frames left, here 20 seconds of 30 frames.
        timer.setPaintObj(new PaintObj(), null, null, new int[2], 20 * 30);
        assertEquals(70, ((SystemNumberImage) timer.systemImage[0]).getKey());
    }

    @Test
    void objectStartedWithoutAPageTakesAddedPages(@TempDir Path dir) throws Exception {
        SystemObj timer = new SystemObj(null, SystemObj.TIME);
        timer.addImage(readSkin(dir, "t 0 1 1 250 155 12 1 1 0 0 digits.bmp num99 - 0 0")[0].systemImage[0]);
        assertEquals(1, timer.systemImage.length);
    }
}
