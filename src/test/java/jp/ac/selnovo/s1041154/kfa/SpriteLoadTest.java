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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads images the way the game does: an 8-bit BMP through BmpData256, a character's chara.bmp
 * and pattern.pat through CharaFile.getChara and SpriteReader (the test character alpha with
 * pages of its own), and a sprite blended by PaintObj.
 */
class SpriteLoadTest extends StandInKfAlpha {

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

    @Test
    void shortWideAndSteppedPagesLoad(@TempDir Path dir) throws Exception {
        Path alpha = Path.of(getClass().getResource("/chara/alpha").toURI());
        try (var files = Files.list(alpha)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, dir.resolve(p.getFileName()));
            }
        }
        byte[] pat = Arrays.copyOf(Files.readAllBytes(alpha.resolve("pattern.pat")), 7 * 600);
        ShortBuffer s = ByteBuffer.wrap(pat).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        for (int i = 0; i < 300; i++) {
            s.put(i, (short) (i % 20 < 2 ? 0 : -1));
            s.put(6 * 300 + i, (short) (i % 20 < 2 ? 0 : -1));
        }
        // Page 0, the standing picture the ground line is measured on: one block tall, tile 1 at
        // column 2 and empty blocks up to column 10.
        block(s, 0, 14, 2, 10, 1);
        // Page 6: three blocks stepping down to the right, columns 9, 10 and 11.
        block(s, 6, 12, 9, 9, 5);
        block(s, 6, 13, 10, 10, 5);
        block(s, 6, 14, 11, 11, 5);
        Files.write(dir.resolve("pattern.pat"), pat);

        Config config = new Config();
        KfAlpha.kfa.config = CharaFile.config = config;
        CharaFile.systemSprite = new SystemSprite(KfAlpha.kfa, config.useAlpha);
        KfAlpha.kfa.tmpThread = Thread.currentThread();
        Sprite sprite = new CharaFile(dir.toFile()).getChara(0, 0).mainCharaObj.sprite;

        assertNotNull(sprite.images[0]);
        // No column is covered by all three rows, so the centre is the bottom block's: pixels
        // 176 to 191 of the 320-wide page, 24 right of its middle.
        assertEquals(24, sprite.offset[6][2]);
    }

    private static void block(ShortBuffer s, int page, int row, int first, int last, int tile) {
        int at = page * 300 + row * 20;
        s.put(at, (short) first);
        s.put(at + 1, (short) last);
        s.put(at + first, (short) tile);
    }

    @Test
    void subtractedSoftEdgeKeepsItsAlpha() {
        // Draw type 2 subtracts the sprite from the background; this pixel is a quarter opaque.
        BufferedImage sprite = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        sprite.setRGB(0, 0, 0x40202020);
        BufferedImage back = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        back.setRGB(10, 10, 0x808080);
        BufferedImage screen = new BufferedImage(320, 240, BufferedImage.TYPE_INT_ARGB);
        PaintObj obj = new PaintObj();
        obj.set(sprite, 10, 10, 0, true, true, 2, 0);
        obj.draw(back, new Graphics2D[] {screen.createGraphics()});
        assertEquals(0x40, screen.getRGB(10, 10) >>> 24);
    }
}
