/*
 * Keeps sprites in a depth-ordered singly linked list, with the instance on which set is called as
 * the head. Each node is drawn into one of several target Graphics2D objects, picked by drawAlpha.
 * drawType 0 draws straight to the target. drawTypes 1 to 4 first render the sprite into a shared
 * 320x240 scratch image and render a second image into another. They then combine the two pixel
 * arrays channel by channel (add, subtract, lighter, darker) and copy the touched rectangle to the
 * target. The scratch images are static, made by the first constructor call and shared by every
 * node, and clear empties a node so that set can refill it.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

final class PaintObj{

    static BufferedImage offImg1;
    static BufferedImage offImg2;
    static Graphics2D offGraphics1;
    static Graphics2D offGraphics2;

    /**
     * These arrays are the images' own pixel storage, so the blend loops in draw change offImg1
     * directly, row-major with a stride of 320.
     */
    static int[] offbuffer1;
    static int[] offbuffer2;

    /**
     * Read by draw for drawType 0 and by setAntiAliasing when it rebuilds offGraphics1.
     */
    static boolean isAntiAliasing;

    BufferedImage image;
    AffineTransform xform;
    int x;
    int y;
    int depth;
    /**
     * 0 draws directly; 1, 2, 3 and 4 pick a blend loop in draw; any other value renders to
     * scratch and copies it without blending.
     */
    int drawType;
    /**
     * Index into the Graphics2D array passed to draw, so it must lie within that array's bounds.
     */
    int drawAlpha;
    boolean directX;
    boolean directY;

    /**
     * Successor in the list; null marks the tail.
     */
    PaintObj next;

    public PaintObj(){

        // Only the first construction allocates the shared scratch images; later nodes reuse them.
        if (offImg1 == null){

            offImg1      = new BufferedImage(320, 240, BufferedImage.TYPE_INT_ARGB);
            offbuffer1   = ((DataBufferInt)(offImg1.getRaster().getDataBuffer() )).getData();
            offGraphics1 = (Graphics2D)offImg1.getGraphics();
            // Src replaces destination pixels including alpha, so inside the drawn area nothing of
            // the old scratch content survives.
            offGraphics1.setComposite(AlphaComposite.Src);
            offGraphics1.setColor(new Color(0, 0, 0, 0));

            offImg2      = new BufferedImage(320, 240, BufferedImage.TYPE_INT_ARGB);
            offbuffer2   = ((DataBufferInt)(offImg2.getRaster().getDataBuffer() )).getData();
            offGraphics2 = (Graphics2D)offImg2.getGraphics();
            offGraphics2.setComposite(AlphaComposite.Src);
            offGraphics2.setColor(new Color(0, 0, 0, 0));
        }

        x      = 0;
        y      = 0;
        // Equals 268435455, the same value clear writes, so fresh and cleared nodes sort alike.
        depth  = Integer.MAX_VALUE >> 3;
        directX = true;
        directY = true;
    }

    /**
     * Walks from this head until the next node's depth exceeds the new depth, then moves the
     * current tail into that gap and fills it, replacing the tail's old content. Example: with
     * H(5)→A(10)→B(20)→C(30) and depth 8, it stops at H, fills C, links H→C→A→B and cuts B's link,
     * giving H→C(8)→A→B. The head itself never moves.
     */
    public final void set(BufferedImage image, int x, int y, int depth, boolean directX, boolean directY, int drawType, int drawAlpha){

        PaintObj temp1 = this;
        PaintObj temp2;

        while (true){

            // A node is filled in place when it is a non-head node without an image, or when it is
            // the last node; an empty head with a successor is passed over.
            if ((temp1.image != null || temp1 == this) && temp1.next != null){
                // Strict less-than places the new entry after existing entries of equal depth.
                if (depth < temp1.next.depth) break;
                temp1 = temp1.next;
            }else{
                temp1.image     = image;
                temp1.drawType  = drawType;
                temp1.drawAlpha = drawAlpha;
                temp1.x         = x;
                temp1.y         = y;
                temp1.depth     = depth;
                temp1.xform     = null;
                temp1.directX   = directX;
                temp1.directY   = directY;

                return;
            }
        }

        // Only reached when temp1 has a successor, so temp1.next is non-null here.
        temp2 = temp1;

        while (temp2.next != null) temp2 = temp2.next;
        temp2.image     = image;
        temp2.drawType  = drawType;
        temp2.drawAlpha = drawAlpha;
        temp2.x         = x;
        temp2.y         = y;
        temp2.depth     = depth;
        temp2.xform     = null;
        temp2.directX   = directX;
        temp2.directY   = directY;

        // Splicing the tail after temp1 briefly forms a cycle, because the tail's old predecessor
        // still points at it.
        temp2.next = temp1.next;
        temp1.next = temp2;

        // Finds the node whose next is the moved tail and cuts the link there; if the tail was
        // already temp1.next, the loop runs zero times and its self-link is cleared.
        temp2 = temp2.next;
        while (temp2.next != temp1.next) temp2 = temp2.next;
        temp2.next = null;
    }

    /**
     * Same insertion as the other set, but it stores a transform and leaves x, y and the flip
     * flags untouched; draw then places the image with xform instead of x and y.
     */
    public final void set(BufferedImage image, int depth, int drawType, int drawAlpha, AffineTransform xform){

        PaintObj temp1 = this;
        PaintObj temp2;

        while (true){

            if ((temp1.image != null || temp1 == this) && temp1.next != null){
                if (depth < temp1.next.depth) break;
                temp1 = temp1.next;
            }else{
                temp1.image     = image;
                temp1.drawType  = drawType;
                temp1.drawAlpha = drawAlpha;
                temp1.depth     = depth;
                temp1.xform     = xform;
                return;
            }
        }

        temp2 = temp1;

        while (temp2.next != null) temp2 = temp2.next;

        temp2.image     = image;
        temp2.drawType  = drawType;
        temp2.drawAlpha = drawAlpha;
        temp2.depth     = depth;
        temp2.xform     = xform;

        temp2.next = temp1.next;
        temp1.next = temp2;

        temp2 = temp2.next;
        while (temp2.next != temp1.next) temp2 = temp2.next;
        temp2.next = null;
    }

    /**
     * The flag is stored even before any instance exists; offGraphics1 is rebuilt only once the
     * scratch images do. A fresh graphics object starts with default hints, so turning the flag
     * off drops the quality hints. offGraphics2 is not changed.
     */
    public static final void setAntiAliasing(boolean value){

        isAntiAliasing = value;

        if (offGraphics1 == null) return;

        if (isAntiAliasing){

            offGraphics1 = (Graphics2D)offImg1.getGraphics();
            offGraphics1.setComposite(AlphaComposite.Src);
            offGraphics1.setColor(new Color(0x0, 0x0, 0x0, 0x0));
            offGraphics1.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            offGraphics1.setRenderingHint(RenderingHints.KEY_ANTIALIASING       , RenderingHints.VALUE_ANTIALIAS_ON);
            offGraphics1.setRenderingHint(RenderingHints.KEY_INTERPOLATION      , RenderingHints.VALUE_INTERPOLATION_BICUBIC);

        }else{

            offGraphics1 = (Graphics2D)offImg1.getGraphics(); 
            offGraphics1.setComposite(AlphaComposite.Src);
            offGraphics1.setColor(new Color(0x0, 0x0, 0x0, 0x0));
        }
    }

    public final void draw(Image image, Graphics2D[] offGraphics){
        draw(image, offGraphics, 0, 0);
    }

    public final void draw(Image image, Graphics2D[] offGraphics, int offY){
        draw(image, offGraphics, 0, offY);
    }

    /**
     * Returns without drawing when the node or the image argument is null, even for drawType 0,
     * which otherwise ignores the argument. For blends the argument becomes the B side of every
     * pixel pair. The offsets apply only to the untransformed path.
     */
    public final void draw(Image image, Graphics2D[] offGraphics, int offX, int offY){

        final int[] bitA = offbuffer1;
        final int[] bitB = offbuffer2;

        int position = 0;
        int rgbA = 0;
        int height = 0;

        int tempA;
        int tempB;
        int width;

        if (this.image == null || image == null) return;

        if (drawType == 0){

            // Quality hints surround just this drawImage; afterwards the target is set to speed,
            // no antialiasing and nearest-neighbour, whatever it held before.
            if (isAntiAliasing){

                offGraphics[drawAlpha].setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                offGraphics[drawAlpha].setRenderingHint(RenderingHints.KEY_ANTIALIASING       , RenderingHints.VALUE_ANTIALIAS_ON);
                offGraphics[drawAlpha].setRenderingHint(RenderingHints.KEY_INTERPOLATION      , RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            }

            if (xform != null){

                offGraphics[drawAlpha].drawImage(this.image, xform, null);

            }else{

                // Destination is the image's size at x, y plus the offsets. Swapping the source
                // corners when a direct flag is false mirrors that axis: directX false with width
                // 32 reads source x from 32 down to 0.
                offGraphics[drawAlpha].drawImage(this.image,

                    x + offX, y + offY, x + this.image.getWidth() + offX, y + this.image.getHeight() + offY,
                    (directX ? 0 : this.image.getWidth()), (directY ? 0 : this.image.getHeight()),
                    (directX ? this.image.getWidth() : 0), (directY ? this.image.getHeight() : 0),
                null);
            }

            if (isAntiAliasing){

                offGraphics[drawAlpha].setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
                offGraphics[drawAlpha].setRenderingHint(RenderingHints.KEY_ANTIALIASING       , RenderingHints.VALUE_ANTIALIAS_OFF);
                offGraphics[drawAlpha].setRenderingHint(RenderingHints.KEY_INTERPOLATION      , RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            }

        }else{

            if (xform != null){

                // Bounding box of the transformed image, from the matrix terms. With scaleX -1, no
                // shear, width 40 and translateX 100, width is 40 and x is 100 - 40 = 60. The
                // results overwrite the x and y fields.
                width  = (int)(Math.abs(xform.getScaleX() * this.image.getWidth())  + Math.abs(xform.getShearX() * this.image.getHeight()));
                height = (int)(Math.abs(xform.getShearY() * this.image.getWidth())  + Math.abs(xform.getScaleY() * this.image.getHeight()));
                x      = (int)(xform.getTranslateX() + Math.min(0.0, xform.getScaleX() * this.image.getWidth()) + Math.min(0.0, xform.getShearX() * this.image.getHeight()));
                y      = (int)(xform.getTranslateY() + Math.min(0.0, xform.getShearY() * this.image.getWidth()) + Math.min(0.0, xform.getScaleY() * this.image.getHeight()));

                // Clips the box to the 320x240 scratch area: x -10 with width 40 becomes x 0,
                // width 30. A box lying wholly outside ends with zero or negative size, so the
                // blend loops do not run.
                if (x < 0){
                    width += x;
                    x = 0;
                }

                if (y < 0){
                    height += y;
                    y = 0;
                }

                if (320 < x + width) width = 320 - x;
                if (240 < y + height) height = 240 - y;


                // A transformed image need not cover its whole box, so the scratch is cleared
                // first to keep earlier pixels out of the blend.
                Arrays.fill(bitA, 0);
                offGraphics1.drawImage(this.image, xform, null);

            }else{

                // The offsets are added into the stored x and y fields.
                x += offX;
                y += offY;

                width = this.image.getWidth();
                height = this.image.getHeight();

                // With Src the whole destination rectangle is overwritten, transparent pixels
                // included, so this path needs no clearing.
                offGraphics1.drawImage(this.image,

                    x, y, x + width, y + height,
                    (directX ? 0 : width), (directY ? 0 : height),
                    (directX ? width : 0), (directY ? height : 0),
                null);

                if (x < 0){
                    width += x;
                    x = 0;
                }

                if (y < 0){
                    height += y;
                    y = 0;
                }

                if (320 < x + width) width = 320 - x;
                if (240 < y + height) height = 240 - y;
            }

            // Only the blend rectangle of the second scratch receives the argument image, drawn
            // from the top-left corner.
            offGraphics2.setClip(x, y, width, height);
            offGraphics2.drawImage(image, 0, 0, null);

            // Row-major index of the rectangle's top-left pixel.
            position += y * 320 + x;

            if (drawType == 1){

                // per-channel saturating addition
                for(int tempHeight=height; 0 < tempHeight; tempHeight--){
                    for(int tempWidth=width; 0 < tempWidth; tempWidth--){

                        tempA = bitA[position] & bitB[position];
                        // A+B equals (A xor B) + 2(A and B). Dropping each channel's lowest xor
                        // bit keeps it out of the carry positions, so bits 8, 16 and 24 flag
                        // overflow. The next line widens each flag to 0xFF: 0x1 + 0x7F = 0x80, xor
                        // 0x7F = 0xFF.
                        rgbA  = (((bitA[position] ^ bitB[position]) & 0xfefefe) + (tempA << 1)) & 0x1010100;
                        rgbA  = ((rgbA >> 8) + 0x7f7f7f) ^ 0x7f7f7f;

                        // Subtracting the mask cancels the carry an overflowing channel pushed
                        // upward (blue 0xC0 + 0x80 = 0x140, minus 0xFF gives 0x41, no carry). The
                        // next line then forces those channels to 0xFF, and A's alpha is kept.
                        bitA[position] = bitA[position] + (bitB[position] & 0x00ffffff) - rgbA;
                        bitA[position] = ((bitA[position] | rgbA) & ~rgbA) | rgbA;

                        position++;
                    }

                    // Skips the rest of the 320-wide row.
                    position += 320 - width;
                }

            }else if (drawType == 2){

                // per-channel saturating subtraction
                for(int tempHeight=height; 0 < tempHeight; tempHeight--){
                    for(int tempWidth=width; 0 < tempWidth; tempWidth--){

                        tempA = bitA[position] & ~bitB[position];
                        // A + ~B overflows exactly where A's channel exceeds B's, so rgbA becomes
                        // 0xFF in those channels.
                        rgbA  = (((bitA[position] ^ ~bitB[position]) & 0xfefefe) + (tempA << 1)) & 0x1010100;
                        rgbA  = ((rgbA >> 8) + 0x7f7f7f) ^ 0x7f7f7f;

                        // Yields B minus A per channel with A's alpha; in flagged channels both
                        // sides become 0xFF, giving 0. B 0x50 with A 0x30 gives 0x20, with A 0x60
                        // gives 0.
                        bitA[position] = (bitA[position] & 0xff000000) | ((rgbA | (bitB[position] & 0x00ffffff)) - ((bitA[position] | rgbA) & 0x00ffffff));

                        position++;
                    }

                    position += 320 - width;
                }

            }else if (drawType == 3){

                // per-channel comparison, keeps the brighter channel
                for(int tempHeight=height; 0 < tempHeight; tempHeight--){
                    for(int tempWidth=width; 0 < tempWidth; tempWidth--){

                        // Setting bits 8, 16 and 24 in A and clearing bits 8 and 16 in B leaves
                        // each channel's flag bit set only where A's channel is not smaller. Green
                        // and red give their lowest bit to the flag below, so values differing
                        // only there count as equal, and ties keep A.
                        tempA = (bitA[position] | 0x1010100) - (bitB[position] & 0x00fefeff);
                        tempA = (tempA & 0x1010100) >> 1;
                        // Each flag 0x80 becomes 0x7F and is ORed back with 0xFF000000, so tempB
                        // is 0xFF over the channels A keeps and over alpha.
                        tempB = tempA - (tempA >> 7);
                        tempB = tempB | tempA | 0xff000000;

                        bitA[position] = (bitA[position] & tempB) | (bitB[position] & ~tempB);

                        position++;
                    }

                    position += 320 - width;
                }

            }else if (drawType == 4){

                // per-channel comparison, keeps the darker channel
                for(int tempHeight=height; 0 < tempHeight; tempHeight--){
                    for(int tempWidth=width; 0 < tempWidth; tempWidth--){

                        tempA = (bitA[position] | 0x1010100) - (bitB[position] & 0x00fefeff);
                        tempA = (tempA & 0x1010100) >> 1;
                        // Same flags, but B is taken where A is not smaller, keeping the darker
                        // channel; tempB has no alpha bits, so alpha comes from A.
                        tempB = tempA | (tempA - (tempA >> 7));

                        bitA[position] = (bitA[position] & ~tempB) | (bitB[position] & tempB);

                        position++;
                    }

                    position += 320 - width;
                }
            }

            // Copies only the blend rectangle of the first scratch to the target, then removes the
            // clip.
            offGraphics[drawAlpha].setClip(x, y, width, height);
            offGraphics[drawAlpha].drawImage(offImg1, 0, 0, null);
            offGraphics[drawAlpha].setClip(null);
        }

    }

    /**
     * Marks the node empty: draw skips it and set may fill it in place, while its next link keeps
     * it in the list.
     */
    public final void clear(){

        depth  = 268435455;
        image  = null;
        xform  = null;
    }
}
