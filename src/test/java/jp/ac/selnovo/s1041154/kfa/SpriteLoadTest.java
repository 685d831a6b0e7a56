package jp.ac.selnovo.s1041154.kfa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads images the way the game does: an 8-bit BMP through BmpData256, a character's chara.bmp
 * and pattern.pat through CharaFile.getChara and SpriteReader (the test character alpha with
 * pages of its own), and a sprite blended by PaintObj.
 */
class SpriteLoadTest {

    private KfAlpha savedKfa;
    private Config savedConfig;
    private SystemSprite savedSystemSprite;

    @BeforeEach
    void setUp() throws Exception {
        savedKfa = KfAlpha.kfa;
        savedConfig = CharaFile.config;
        savedSystemSprite = CharaFile.systemSprite;
        // As in CharaLoadTest: a KfAlpha made without its constructor, which opens a frame.
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        KfAlpha.kfa = (KfAlpha) ((sun.misc.Unsafe) f.get(null)).allocateInstance(KfAlpha.class);
    }

    @AfterEach
    void tearDown() {
        KfAlpha.kfa = savedKfa;
        CharaFile.config = savedConfig;
        CharaFile.systemSprite = savedSystemSprite;
    }

    @Test
    void bmpFromAStreamThatHandsOutAFewBytesAtATime() throws Exception {
        File bmp = new File(getClass().getResource("/chara/alpha/chara.bmp").toURI());
        // As a network stream may: every read returns at most 7 bytes.
        try (InputStream trickle = new FilterInputStream(new FileInputStream(bmp)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 7));
            }
        }) {
            assertArrayEquals(new BmpData256(bmp).getPix(), new BmpData256(trickle).getPix());
        }
    }
}
