/*
 * Builds a Sprite from a 256-color bitmap and a pattern file, where each 600-byte pattern record
 * lays out a grid of 16×16 bitmap blocks. The constructor only resolves the two files and the
 * config; read does the work in one pass. It derives recolored palette variants, scans the command
 * list for one picture number, then assembles one indexed image per record with placement
 * coordinates. All variants share that image's raster. The first assembled page, and the page
 * matching the picture number, feed a stance estimate that goes into the returned Sprite with
 * getAverage's color statistics.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds only the two resolved files and the config, so one instance can be read more than once;
 * read keeps no state between calls.
 */
final class SpriteReader {
    final File bmpFile;
    final File patFile;
    /**
     * Taken from the static CharaFile.config at construction, so useAlpha is fixed for this reader
     * even if that static field changes later.
     */
    final Config config;

    /**
     * Both files come from the same spriteNumber, with prefix and extension differing
     * ("chara"/".bmp" and "pattern"/".pat"), so the bitmap and its block layout stay paired.
     */
    SpriteReader(final CharaFile character, final int spriteNumber) {
        this.config = CharaFile.config;
        this.bmpFile = character.getFile("chara", ".bmp", spriteNumber);
        this.patFile = character.getFile("pattern", ".pat", spriteNumber);
    }

    /**
     * pnum, level and syokui drive the tint palette icms[4], and commandlist selects a second page
     * for stance analysis. A missing bitmap or pattern file surfaces as an IOException from the
     * constructors, while read errors on the pattern stream just end the page loop.
     */
    final Sprite read(final int pnum, final int level, final int syokui, final Commandlist commandlist)
            throws IOException {
        final BmpData256 b256 = new BmpData256(this.bmpFile, this.config.useAlpha);
        final int bmpWidth = b256.getWidth();
        final byte[] pixels = b256.getPix();
        final IndexColorModel icm = b256.getIndexColorModel();
        final FileInputStream fis;

        fis = new FileInputStream(this.patFile);

        // Number of 16-pixel blocks per bitmap row; block indices in the pattern are counted
        // row-major over this grid.
        final int widthBlock = bmpWidth / 16;
        // Scratch buffer reused for every page. 240×320 covers the largest possible page: 15 block
        // rows of 16 pixels, and at most 18 usable block columns.
        final byte[] img = new byte[240 * 320];
        // One pattern record: 15 rows × 40 bytes, each row being 20 little-endian 16-bit entries.
        // Entries 0 and 1 hold the row's start and end column in their low bytes, and entries 2–19
        // hold block indices.
        final byte[] pat = new byte[600];
        final byte[] alphas = new byte[256];
        final byte[] reds = new byte[256];
        final byte[] greens = new byte[256];
        final byte[] blues = new byte[256];

        icm.getAlphas(alphas);
        icm.getReds(reds);
        icm.getGreens(greens);
        icm.getBlues(blues);
        // The arrays are filled from the original palette just above, so the averages describe the
        // unmodified bitmap colors.
        final int[][] average = getAverage(pixels, reds, greens, blues, alphas);

        final ArrayList<Object[]> sprites = new ArrayList<Object[]>(256);
        // Palette families, one per index. 0 holds the original. 1 and 2 hold eight shifted color
        // ramps. 3 holds original plus inverted gray. 4 holds three tint strengths. 5 is
        // blue-tinted gray and 6 is black.
        final IndexColorModel[][] icms = new IndexColorModel[7][];

        icms[0] = new IndexColorModel[1];
        icms[0][0] = icm;

        icms[1] = new IndexColorModel[8];

        // Built from the same ramp as icms[1] but with the red and blue arrays swapped at
        // construction.
        icms[2] = new IndexColorModel[8];

        // Luminance-based color ramps, each step shifted along the ramp
        for (int k = 0; k < icms[1].length; k++) {
            // Re-fetched each pass because the loop body overwrites reds, greens and blues in
            // place; without this, step k would ramp the previous step's output.
            icm.getAlphas(alphas);
            icm.getReds(reds);
            icm.getGreens(greens);
            icm.getBlues(blues);
            for (int i = 0; i < 256; i++) {
                // Standard luma weights turn the palette entry into gray 0–255.
                final int gra = (int) (0.299 * (reds[i] & 0xFF) + 0.587
                        * (greens[i] & 0xFF) + 0.114 * (blues[i] & 0xFF));
                // Maps gray into 0–511, advanced 64 per step k and wrapped by the mask. For
                // example, gray 255 with k=7 gives 510+448=958, and 958 & 511 = 446, so bright
                // entries wrap back toward the dark end on later steps.
                final int lev = (gra * 2 + 64 * k) & 0x1ff;
                // Quadratic through the points (0,188), (196,221) and (511,255), written in
                // Lagrange form: the constants are 1/196, 1/511 and 1/315. The result is clamped
                // to 0–255 before the byte cast.
                reds[i] = (byte) Math.max(
                        0.0,
                        Math.min(
                                255.0,
                                188.0
                                        * ((lev - 196) * -0.00510204081632653)
                                        * ((lev - 511) * -0.0019569471624266144)
                                        + 221.0
                                        * (lev * 0.00510204081632653)
                                        * ((lev - 511) * -0.0031746031746031746)
                                        + 255.0
                                        * (lev * 0.0019569471624266144)
                                        * ((lev - 196) * 0.0031746031746031746)));
                // Same form through (0,127), (320,207) and (511,255), using 1/320, 1/511 and
                // 1/191.
                greens[i] = (byte) Math.max(
                        0.0,
                        Math.min(
                                255.0,
                                127.0
                                        * ((lev - 320) * -0.003125)
                                        * ((lev - 511) * -0.0019569471624266144)
                                        + 207.0
                                        * (lev * 0.003125)
                                        * ((lev - 511) * -0.005235602094240838)
                                        + 255.0
                                        * (lev * 0.0019569471624266144)
                                        * ((lev - 320) * 0.005235602094240838)));
                // Same form through (0,127), (446,187) and (511,255), using 1/446, 1/511 and 1/65.
                blues[i] = (byte) Math.max(
                        0.0,
                        Math.min(
                                255.0,
                                127.0
                                        * ((lev - 446) * -0.002242152466367713)
                                        * ((lev - 511) * -0.0019569471624266144)
                                        + 187.0
                                        * (lev * 0.002242152466367713)
                                        * ((lev - 511) * -0.015384615384615385)
                                        + 255.0
                                        * (lev * 0.0019569471624266144)
                                        * ((lev - 446) * 0.015384615384615385)));
            }
            icms[1][k] = new IndexColorModel(8, 256, reds, greens, blues,
                    alphas);
            icms[2][k] = new IndexColorModel(8, 256, blues, greens, reds,
                    alphas);
        }

        // Index 0 reuses the original palette, and index 1 is an inverted gray with blue raised by
        // 4.
        icms[3] = new IndexColorModel[2];
        icm.getAlphas(alphas);
        icm.getReds(reds);
        icm.getGreens(greens);
        icm.getBlues(blues);
        for (int j = 0; j < 256; j++) {
            final int d = (int) (0.299 * (reds[j] & 0xFF) + 0.587
                    * (greens[j] & 0xFF) + 0.114 * (blues[j] & 0xFF));
            reds[j] = (byte) (255 - d);
            greens[j] = (byte) (255 - d);
            // Capped because 255−d+4 exceeds 255 when gray d is below 4; for d=0 the sum is 259
            // and becomes 255.
            blues[j] = (byte) (Math.min(255, 255 - d + 4));
        }
        icms[3][0] = icm;
        icms[3][1] = new IndexColorModel(8, 256, reds, greens, blues, alphas);

        icms[4] = new IndexColorModel[3];

        // Alphas are not re-fetched here. They still hold the original values loaded just before
        // icms[3], which matters when useAlpha is off.
        icm.getReds(reds);
        icm.getGreens(greens);
        icm.getBlues(blues);
        // Together with the multiplier in the loop, each parameter maps 0→black, 255→unchanged and
        // 511→white. For pnum=255 the multiplier is (255/255)·(256/256)=1 and the offset is 0. For
        // pnum=511 the multiplier is 0 and the offset is 255·1·1=255.
        final double redOffset = 255.0 * (pnum * 0.0019569471624266144) * ((pnum - 255) * 0.00390625);
        final double greenOffset = 255.0 * (level * 0.0019569471624266144) * ((level - 255) * 0.00390625);
        final double blueOffset = 255.0 * (syokui * 0.0019569471624266144) * ((syokui - 255) * 0.00390625);
        for (int j = 0; j < 256; j++) {
            if (this.config.useAlpha)
                alphas[j] = (byte) (icm.getAlpha(j) / 2);
            // Channel is scaled by (p/255)·((511−p)/256), then the offset is added and the result
            // is clamped. Red follows pnum, green follows level and blue follows syokui.
            reds[j] = (byte) Math.max(0, Math.min(255,
                    (int) ((reds[j] & 0xFF) * (pnum * 0.00392156862745098) * ((pnum - 511) * -0.00390625)
                            + redOffset)));
            greens[j] = (byte) Math.max(0, Math.min(255,
                    (int) ((greens[j] & 0xFF) * (level * 0.00392156862745098) * ((level - 511) * -0.00390625)
                            + greenOffset)));
            blues[j] = (byte) Math.max(0, Math.min(255,
                    (int) ((blues[j] & 0xFF) * (syokui * 0.00392156862745098) * ((syokui - 511) * -0.00390625)
                            + blueOffset)));
        }
        // Strongest tint; with useAlpha, opacity is halved.
        icms[4][2] = new IndexColorModel(8, 256, reds, greens, blues, alphas);

        // The arrays still hold the full tint here, so this blend is 1 part original to 3 parts
        // tint, with alpha at 5/8 of the original.
        for (int j = 0; j < 256; j++) {
            if (this.config.useAlpha)
                alphas[j] = (byte) (icm.getAlpha(j) * 5 / 8);
            reds[j] = (byte) ((icm.getRed(j) + (reds[j] & 0xFF) * 3) / 4);
            greens[j] = (byte) ((icm.getGreen(j) + (greens[j] & 0xFF) * 3) / 4);
            blues[j] = (byte) ((icm.getBlue(j) + (blues[j] & 0xFF) * 3) / 4);
        }
        icms[4][1] = new IndexColorModel(8, 256, reds, greens, blues, alphas);

        // The arrays now hold icms[4][1]'s colors, not the full tint, so this is (original +
        // 2·[4][1]) / 3. Running these two loops in the other order would change both results.
        for (int j = 0; j < 256; j++) {
            if (this.config.useAlpha)
                alphas[j] = (byte) (icm.getAlpha(j) * 6 / 8);
            reds[j] = (byte) ((icm.getRed(j) + (reds[j] & 0xFF) * 2) / 3);
            greens[j] = (byte) ((icm.getGreen(j) + (greens[j] & 0xFF) * 2) / 3);
            blues[j] = (byte) ((icm.getBlue(j) + (blues[j] & 0xFF) * 2) / 3);
        }
        icms[4][0] = new IndexColorModel(8, 256, reds, greens, blues, alphas);

        icms[5] = new IndexColorModel[1];// Monochrome Blueprint

        icm.getAlphas(alphas);
        icm.getReds(reds);
        icm.getGreens(greens);
        icm.getBlues(blues);
        // Red and green become gray/1.228. Blue is three times that, so any gray above about 104
        // saturates blue at 255.
        for (int j = 0; j < 256; j++) {
            final double gryscale = 0.299 * (reds[j] & 0xFF) + 0.587
                    * (greens[j] & 0xFF) + 0.114 * (blues[j] & 0xFF);
            reds[j] = greens[j] = (byte) (Math.max(0,
                    Math.min(255, gryscale / 1.228)));
            blues[j] = (byte) (Math.max(0, Math.min(255,
                    3.0 * gryscale / 1.228)));
        }
        icms[5][0] = new IndexColorModel(8, 256, reds, greens, blues, alphas);

        icms[6] = new IndexColorModel[1];// Translucent black
        icm.getAlphas(alphas);
        icm.getReds(reds);
        icm.getGreens(greens);
        icm.getBlues(blues);
        // All colors become black. With useAlpha, each alpha is shifted right and masked to 7
        // bits, so 255 becomes 127.
        for (int j = 0; j < 256; j++) {
            if (this.config.useAlpha)
                alphas[j] = (byte) (alphas[j] >> 1 & 0x7f);
            reds[j] = 0;
            greens[j] = 0;
            blues[j] = 0;
        }
        icms[6][0] = new IndexColorModel(8, 256, reds, greens, blues, alphas);

        double centerY = 0;
        double minleft = 0;

        double standyofs = 0;
        // Stays −1 when no command matches, which no page index equals, so only the first
        // assembled page is analyzed.
        int pichandrop = -1;
        boolean normal = true;

        // When several commands match, the last one's picNum wins.
        for (int i = 0; i < commandlist.keyCommand.length; i++) {
            if (commandlist.keyCommand[i].command[0] == 65536
                    && commandlist.keyCommand[i].command.length == 1
                    && commandlist.keyCommand[i].stateflag[0]
                    && commandlist.keyCommand[i].motion != null)
            {
                pichandrop = commandlist.keyCommand[i].motion.picNum;
            }
        }

        // Kept as a double but used as a whole page index. After the loop it holds the index at
        // which reading stopped, and page+1 is passed to Sprite.
        double page = 0d;
        loop: for (;; page++) {
            try {
                // A short read is not detected; only end of stream (−1) or an IOException ends the
                // loop.
                int read = fis.read(pat);
                if (read == -1)
                    break;
            } catch (final IOException ioe) {
                break loop;
            }
            // The bounding box starts inverted (stx 19 > endx 0), so a record with no qualifying
            // row leaves stx > endx and produces no image. The page index still advances.
            int stx = 19;
            int sty = 14;
            int endx = 0;
            int endy = 0;
            int i = 0;
            for (int y = 0; y < 15; y++) {
                // A row counts only when its end column exceeds 1. Column bytes are read signed
                // here, unlike in the copy loop.
                if (pat[i + 2] > 1) {
                    stx = Math.min(stx, pat[i]);
                    sty = Math.min(sty, y);
                    endx = Math.max(endx, pat[i + 2]);
                    endy = Math.max(endy, y);
                }
                i += 40;
            }
            if (stx <= endx) {
                // Columns 0 and 1 are taken by the row start/end entries, so block columns start
                // at 2.
                final int x = Math.max(stx, 2);
                // Each grid cell is 16 pixels. For example, stx=3 and endx=6 give width
                // (7−3)·16=64.
                final int width = ((endx + 1) - x) << 4;
                final int height = ((endy + 1) - sty) << 4;
                try {
                    int pos = 0;
                    // Each pattern row holds 20 two-byte block indices
                    for (i = 40 * sty; i < 600; i += 40) {
                        for (int cx = 2 * x; cx < 2 * (endx + 1); cx += 2) {
                            final int p = (pat[i + cx] & 0xFF)
                                    | ((pat[i + cx + 1] & 0xFF) << 8);
                            // A cell is blank when its index is 0xFFFF or it lies outside that
                            // row's own start..end columns. Blank cells are filled with bitmap
                            // pixel 0's palette index.
                            if (p == 0xFFFF || cx < 2 * (pat[i] & 0xFF)
                                    || 2 * (pat[i + 2] & 0xFF) < cx) {
                                for (int dy2 = 0; dy2 < 16; dy2++) {
                                    img[pos++] = pixels[0];
                                    img[pos++] = pixels[0];
                                    img[pos++] = pixels[0];
                                    img[pos++] = pixels[0];
                                    img[pos++] = pixels[0];
                                    img[pos++] = pixels[0];
                                    img[pos++] = pixels[0];
                                    img[pos++] = pixels[0];
                                    img[pos++] = pixels[0];
                                    img[pos++] = pixels[0];
                                    img[pos++] = pixels[0];
                                    img[pos++] = pixels[0];
                                    img[pos++] = pixels[0];
                                    img[pos++] = pixels[0];
                                    img[pos++] = pixels[0];
                                    img[pos++] = pixels[0];
                                    // Skips to the same column on the next pixel row of the page
                                    // image.
                                    pos += (width) - 16;
                                }
                                // After 16 rows, this returns to the top row of the cell and moves
                                // 16 pixels right to the next cell.
                                pos -= ((width) << 4) - 16;
                                continue;
                            }
                            // Row-major block address. With bmpWidth 256 (16 blocks per row), p=35
                            // is block row 2, column 3: 2·4096 + 48 = 8240.
                            final int srcpos = (p / widthBlock) * (bmpWidth << 4)
                                    + ((p % widthBlock) << 4);
                            for (int dy2 = 0; dy2 < 16; dy2++) {
                                System.arraycopy(pixels, srcpos + dy2
                                        * bmpWidth, img, pos, 16);
                                pos += width;
                            }
                            pos -= ((width) << 4) - 16;
                        }
                        // pos has reached the end of the cell's top pixel row, one width past the
                        // row start. Adding 16·width−width lands on the first pixel of the next
                        // cell row.
                        pos += ((width) << 4) - width;
                    }
                } catch (final IndexOutOfBoundsException ignore) {
                    // A block index past the bitmap or page buffer drops this page. Continuing the
                    // labeled loop still increments page, so later indices are unaffected.
                    continue loop;
                }
                // Per-page data: [0] page index, [1] left edge, [2] top edge, [3] horizontal
                // center and [4] horizontal extent, all in pixels. x positions are relative to the
                // middle of the 320-pixel grid.
                final int[] coordinates = new int[5];
                coordinates[0] = (int) page;
                coordinates[1] = (x << 4) - 160;
                // Negative distance from the grid bottom. For example, sty=5 gives (5−15)·16 =
                // −160.
                coordinates[2] = (sty - 15) << 4;

                int dx = 0;
                int dy = 0;
                // Only when the first row's end entry, read as 16 bits, is below 18 are entries 18
                // and 19 read as offsets, each plus one. The high byte is not masked, so the
                // offsets can be negative.
                if (((0xFF & pat[2]) | ((0xFF & pat[3]) << 8)) < 18) {
                    dx = (0xFF & pat[36]) | (pat[37] << 8);
                    dx++;
                    dy = (0xFF & pat[38]) | (pat[39] << 8);
                    dy++;
                }
                // A nonzero dy on any page sets the sentinel for good. The stance code only writes
                // minleft while it is not the sentinel, so the bottom adjustment stays off.
                if (dy != 0)
                    minleft = -Integer.MAX_VALUE;
                // Only pages 221–239 without offsets whose image is at least 1.5 times as wide as
                // tall are considered.
                if (dy == 0 && dx == 0 && 220 < page && page < 240 && height * 3 <= width * 2) {
                    int max = 0;
                    int my = 15;
                    // Finds the widest row from sty down; the <= makes the lowest row win ties.
                    for (int y = sty; y < 15; y++) {
                        final int dif = pat[2 * (y * 20 + 0) + 2]
                                - pat[2 * (y * 20 + 0)];
                        if (max <= dif) {
                            max = dif;
                            my = y;
                        }
                    }
                    // Applies only when that row spans the full image width; the page is then
                    // shifted down by the rows below it.
                    if (((max + 1) << 4) == width) {
                        dy = ((endy - my) << 4);
                    }
                }
                coordinates[1] += dx;
                coordinates[2] += dy;

                // Starts from the last row's column span, converted to pixels relative to the grid
                // middle.
                int left = (pat[(endy) * 2 * 20] << 4) - 160;
                int right = ((pat[(endy) * 2 * 20 + 2] + 1) << 4) - 160;

                for (int cx = 2; cx < 20; cx++) {
                    int vertical = 0;
                    for (int y = 0; y < 15; y++) {
                        if (pat[2 * (y * 20 + 0)] <= cx
                                && cx <= pat[2 * (y * 20 + 0) + 2]) {
                            vertical++;
                        }
                    }
                    // Widens left to the first column covered by rows totaling over two thirds of
                    // the height. For height 96 the threshold is 64, so 5 rows are needed.
                    if (2 * height / 3 < ((vertical) << 4)) {
                        left = Math.min(left, (cx << 4) - 160);
                        break;
                    }
                }
                // Same scan from the right; the pair gives the center stored in [3].
                for (int cx = 19; 2 <= cx; cx--) {
                    int vertical = 0;
                    for (int y = 0; y < 15; y++) {
                        if (pat[2 * (y * 20 + 0)] <= cx
                                && cx <= pat[2 * (y * 20 + 0) + 2]) {
                            vertical++;
                        }
                    }
                    if (2 * height / 3 < ((vertical) << 4)) {
                        right = Math.max(right, (cx + 1 << 4) - 160);
                        break;
                    }
                }
                coordinates[3] = (left + right) / 2 + dx;

                int top = (pat[(endy) * 2 * 20] << 4) - 160;
                int bottom = ((pat[(endy) * 2 * 20 + 2] + 1) << 4) - 160;

                // Same column scan as above with a lower threshold: height 96 gives 96>>5=3, so 4
                // rows are needed. The difference is therefore a horizontal width.
                for (int cx = 2; cx < 20; cx++) {
                    int vertical = 0;
                    for (int y = 0; y < 15; y++) {
                        if (pat[2 * (y * 20 + 0)] <= cx
                                && cx <= pat[2 * (y * 20 + 0) + 2]) {
                            vertical++;
                        }
                    }
                    if (height >> 5 < vertical) {
                        top = Math.min(top, (cx << 4) - 160);
                        break;
                    }
                }
                for (int cx = 19; 2 <= cx; cx--) {
                    int vertical = 0;
                    for (int y = 0; y < 15; y++) {
                        if (pat[2 * (y * 20 + 0)] <= cx
                                && cx <= pat[2 * (y * 20 + 0) + 2]) {
                            vertical++;
                        }
                    }
                    if (height >> 5 < vertical) {
                        bottom = Math.max(bottom, (cx + 1 << 4) - 160);
                        break;
                    }
                }
                coordinates[4] = bottom - top;

                // Mirrors the shape of icms so covers[j][k] pairs with palette icms[j][k].
                final BufferedImage[][] covers = new BufferedImage[icms.length][];
                for (int j = 0; j < icms.length; j++) {
                    covers[j] = new BufferedImage[icms[j].length];
                }

                covers[0][0] = new BufferedImage(width, height,
                        BufferedImage.TYPE_BYTE_INDEXED, icms[0][0]);
                covers[0][0].getRaster().setDataElements(0, 0, width, height,
                        img);
                // Every other variant wraps this same raster with its own palette. Pixel data is
                // stored once per page, and any write to the raster shows in all variants.
                final WritableRaster wr = covers[0][0].getRaster();
                for (int j = 1; j < icms.length; j++) {
                    for (int k = 0; k < icms[j].length; k++) {
                        covers[j][k] = new BufferedImage(icms[j][k], wr, false,
                                null);
                    }
                }
                sprites.add(new Object[] { coordinates, covers });

                // Runs for the first page that gets this far and for the page matching pichandrop.
                // normal is cleared only when an opaque pixel is found.
                if (normal || page == pichandrop) {
                    int minx = 0;
                    int miny = 0;
                    int maxx = 0;
                    int maxy = 0;
                    int find = 1;
                    // Lowest opaque pixel
                    dyn: for (int y = covers[0][0].getHeight() - 1; find != 0
                            && 0 <= y; y--) {
                        for (int sx = 0; sx < covers[0][0].getWidth(); sx++) {
                            if ((covers[0][0].getRGB(sx, y) & 0xFF000000) != 0) {
                                maxx = sx;
                                maxy = y;
                                find = 0;
                                break dyn;
                            }
                        }
                    }
                    if (find == 0) {
                        find = 1;
                        // Tries band widths b from the larger side distance down to 3, searching
                        // left and then right of the lowest point for a second support point
                        // separated by a transparent gap.
                        for (int b = Math.max(maxx,
                                covers[0][0].getWidth() - maxx); find != 0
                                && 2 < b; b--) {
                            boolean brk = false;
                            int px = maxx;
                            int py = maxy;
                            int w = 0;
                            // Steps left, climbing one row each time more than b steps are taken
                            // in the current row. px is not reset, so the path slants up and left.
                            while (find != 0 && 0 <= px && 0 <= py) {
                                if (b < w) {
                                    py--;
                                    w = 0;
                                }
                                if (py < 0) break;
                                if ((covers[0][0].getRGB(px, py) & 0xFF000000) != 0) {
                                    // An opaque pixel only counts after a transparent one has been
                                    // crossed, so the first point's own run is skipped.
                                    if (brk) {
                                        if (py < covers[0][0].getHeight() - 1) {
                                            if ((covers[0][0].getRGB(px,
                                                    py + 1) & 0xFF000000) != 0)
                                            {
                                                py++;
                                            }
                                        }
                                        // Moves maxx to the right end of the first point's opaque
                                        // run. That end, minus one, becomes the other point, and
                                        // the found pixel replaces maxx/maxy.
                                        while (maxx < covers[0][0].getWidth() - 1) {
                                            if ((covers[0][0].getRGB(maxx,
                                                    maxy) & 0xFF000000) != 0)
                                            {
                                                maxx++;
                                            } else {
                                                break;
                                            }
                                        }
                                        minx = maxx - 1;
                                        miny = maxy;
                                        maxx = px;
                                        maxy = py;
                                        find = 0;
                                        break;
                                    }
                                } else {
                                    brk = true;
                                }
                                px--;
                                w++;
                            }
                            brk = false;
                            px = maxx;
                            py = maxy;
                            w = 0;
                            // Mirror search to the right. Here a row change also counts as a gap,
                            // so the opaque pixel reached after climbing a row can be taken.
                            while (find != 0
                                    && px < covers[0][0].getWidth()
                                    && 0 <= py) {
                                if (b < w) {
                                    py--;
                                    w = 0;
                                    brk = true;
                                }
                                if (py < 0) break;
                                if ((covers[0][0].getRGB(px, py) & 0xFF000000) != 0) {
                                    if (brk) {
                                        if (py < covers[0][0].getHeight() - 1) {
                                            if ((covers[0][0].getRGB(px,
                                                    py + 1) & 0xFF000000) != 0)
                                            {
                                                py++;
                                            }
                                        }
                                        minx = px;
                                        miny = py;
                                        find = 0;
                                        break;
                                    }
                                } else {
                                    brk = true;
                                }
                                px++;
                                w++;
                            }
                        }
                        // No second point was found, so the stance collapses to a single point and
                        // the slope is treated as flat.
                        if (find != 0) {
                            minx = maxx;
                            miny = maxy;
                        }
                        if (maxx == minx) {
                            standyofs = 0;
                            centerY = maxy + coordinates[2];
                        } else {
                            // The slope between the two points, scaled by the horizontal extent.
                            // For example, points (10,90) and (50,80) give −10/40 = −0.25, and
                            // with extent 64 that is −16.
                            standyofs = (double) (miny - maxy) / (minx - maxx)
                                    * coordinates[4];
                            // Starts from the higher of the two points (smaller y) and subtracts
                            // half the slope times its x, then one pixel.
                            if (maxy > miny) {
                                centerY = miny + coordinates[2]
                                        - (double) (miny - maxy) * minx / (minx - maxx) / 2.0
                                        - 1.0;
                            } else {
                                centerY = maxy + coordinates[2]
                                        - (double) (miny - maxy) * maxx / (minx - maxx) / 2.0
                                        - 1.0;
                            }
                        }
                        if (-Integer.MAX_VALUE != minleft) {
                            // Gap between the image bottom and the mean height of the two points.
                            // It shifts centerY, and later every page with a positive top offset.
                            minleft = covers[0][0].getHeight() - (maxy + miny)
                                    / 2;
                            centerY += (minleft);
                        }
                        normal = false;
                    }
                }
            }
        }
        fis.close();
        // minleft is still 0 if no stance was measured, in which case this adds nothing.
        if (-Integer.MAX_VALUE != minleft) {
            for (int i = 0; i < sprites.size(); i++) {
                final Object[] o = sprites.get(i);
                if (0 < ((int[]) o[0])[2]) {
                    ((int[]) o[0])[2] += minleft;
                }
            }
        }
        // average[0] holds the mean RGB and average[1] the RGB standard deviations.
        return new Sprite((int) (page + 1), icms, sprites, standyofs, centerY,
                average[0], average[1]);
    }

    /**
     * Alpha-weighted mean and standard deviation of each color channel over all pixels, each
     * clamped to 0–255. If every pixel is fully transparent, suma is 0 and the results are NaN,
     * which the int cast turns into 0.
     */
    int[][] getAverage(final byte[] pixels, final byte[] reds,
            final byte[] greens, final byte[] blues, final byte[] alphas) {
        double sumr = 0;
        double sumg = 0;
        double sumb = 0;
        double suma = 0;
        double averager;
        double averageg;
        double averageb;
        double varr = 0.0;
        double varg = 0.0;
        double varb = 0.0;

        // Each pixel weighs alpha/255. For example, red 100 at alpha 255 plus red 200 at alpha 0
        // gives mean 100.
        for (int i = 0; i < pixels.length; i++) {
            sumr += (reds[pixels[i] & 0xFF] & 0xFF)
                    * (alphas[pixels[i] & 0xFF] & 0xFF) / 255.0;
            sumg += (greens[pixels[i] & 0xFF] & 0xFF)
                    * (alphas[pixels[i] & 0xFF] & 0xFF) / 255.0;
            sumb += (blues[pixels[i] & 0xFF] & 0xFF)
                    * (alphas[pixels[i] & 0xFF] & 0xFF) / 255.0;
            suma += (alphas[pixels[i] & 0xFF] & 0xFF) / 255.0;
        }
        averager = sumr / suma;
        averageg = sumg / suma;
        averageb = sumb / suma;
        // Second pass: needs the means from the first, so it cannot be folded into it.
        for (int i = 0; i < pixels.length; i++) {
            varr += (averager - (reds[pixels[i] & 0xFF] & 0xFF))
                    * (averager - (reds[pixels[i] & 0xFF] & 0xFF))
                    * (alphas[pixels[i] & 0xFF] & 0xFF) / 255.0;
            varg += (averageg - (greens[pixels[i] & 0xFF] & 0xFF))
                    * (averageg - (greens[pixels[i] & 0xFF] & 0xFF))
                    * (alphas[pixels[i] & 0xFF] & 0xFF) / 255.0;
            varb += (averageb - (blues[pixels[i] & 0xFF] & 0xFF))
                    * (averageb - (blues[pixels[i] & 0xFF] & 0xFF))
                    * (alphas[pixels[i] & 0xFF] & 0xFF) / 255.0;
        }
        // Weighted variance divided by total weight, then square root, gives the standard
        // deviation.
        varr = Math.sqrt(varr / suma);
        varg = Math.sqrt(varg / suma);
        varb = Math.sqrt(varb / suma);
        final int[][] ret = new int[2][3];
        ret[0][0] = (int) Math.max(0, Math.min(255, averager));
        ret[0][1] = (int) Math.max(0, Math.min(255, averageg));
        ret[0][2] = (int) Math.max(0, Math.min(255, averageb));
        ret[1][0] = (int) Math.max(0, Math.min(255, varr));
        ret[1][1] = (int) Math.max(0, Math.min(255, varg));
        ret[1][2] = (int) Math.max(0, Math.min(255, varb));
        return ret;
    }
}
