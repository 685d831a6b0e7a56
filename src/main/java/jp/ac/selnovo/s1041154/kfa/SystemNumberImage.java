/*
 * Draws a non-negative integer as a row of digit glyphs onto one cached ARGB canvas, held in the
 * inherited image field. The constructors get ten glyphs, either cut from a strip or passed in,
 * and size the canvas. trancerateKey turns a raw key into the number to show, based on a link
 * code. getImage redraws the canvas only when that number changes. The last-drawn key is kept in a
 * one-element array, so an instance built from another shares its canvas, Graphics2D and cache.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class SystemNumberImage extends SystemImage {

	/**
	 * Values for format: RIGHT, CENTER and LEFT set where the digits sit in the canvas, and
	 * FILL_ZERO always draws digit glyphs, padding with zero glyphs.
	 */
	static final int RIGHT = 0;
	static final int CENTER = 1;
	static final int LEFT = 2;
	static final int FILL_ZERO = 3;

	BufferedImage[] numberImage;
	Graphics2D graphics;
	long max;

	int offset;
	int digit;
	int format;
	/**
	 * Last key drawn, or -1 when none. It is an array so instances made by the third constructor
	 * read and update the same cache.
	 */
	int[] prevkey;
	boolean maskDirect;

	public SystemNumberImage(String path, AlphaClip alphaClip, boolean flipable, boolean maskDirect,
			double x, double y, double sx, double sy, int thetax, int thetay, int depth, int key,
			int drawType, int alpha, int loopback, int time, int offset, int digit, int format, long max) throws IOException {
		this.alphaClip = alphaClip;
		this.flipable = flipable;
		this.maskDirect = maskDirect;
		this.x = x;
		this.y = y;
		this.sx = sx;
		this.sy = sy;
		this.thetax = thetax;
		this.thetay = thetay;
		this.depth = depth;
		this.drawType = drawType;
		this.alpha = alpha;
		this.loopback = loopback;
		this.time = time;
		// Stored negated. A positive argument gives a negative step, so each digit after the ones
		// digit is drawn one step further left. Zero becomes one glyph width leftwards.
		this.offset = -offset;
		this.digit = digit;
		this.format = format;
		this.key = key;
		this.max = max;

		prevkey = new int[1];
		prevkey[0] = -1;

		BufferedImage img = new BmpData256(new File(path), true).getImage();

		// The strip holds ten equal-width glyphs side by side, with digit i starting at column
		// w*i.
		int w = img.getWidth() / 10;
		int h = img.getHeight();

		if (this.offset == 0) {
			this.offset = -w;
		}

		numberImage = new BufferedImage[10];
		for(int i=0; i<numberImage.length; i++) {
			numberImage[i] = img.getSubimage(w * i, 0, w, h);
		}

		// The canvas is one glyph wide plus |offset| per digit. For example, w 8, offset 0 and
		// digit 3 give 8+8*3 = 32.
		image = new BufferedImage(
				w + Math.abs(this.offset) * digit,
				h, BufferedImage.TYPE_INT_ARGB);

		graphics = image.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
		graphics.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_SPEED);
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
		graphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_SPEED);
		graphics.setRenderingHint(RenderingHints.KEY_DITHERING,RenderingHints.VALUE_DITHER_DISABLE);
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		// The colour is transparent so the fillRect in getImage, under the Src composite, clears
		// the canvas.
		graphics.setColor(new Color(0, 0, 0, 0));

	}

	public SystemNumberImage(
			BufferedImage[] image, AlphaClip alphaClip, boolean flipable, boolean maskDirect,
			double x, double y, double sx, double sy, int thetax, int thetay, int depth, int key,
			int drawType, int alpha, int loopback, int time, int offset, int digit, int format, int max) throws IOException {
		this.alphaClip = alphaClip;
		this.flipable = flipable;
		this.maskDirect = maskDirect;
		this.x = x;
		this.y = y;
		this.sx = sx;
		this.sy = sy;
		this.thetax = thetax;
		this.thetay = thetay;
		this.depth = depth;
		this.drawType = drawType;
		this.alpha = alpha;
		this.loopback = loopback;
		this.time = time;
		this.offset = -offset;
		this.digit = digit;
		this.format = format;
		this.key = key;
		this.max = max;

		prevkey = new int[1];
		prevkey[0] = -1;

		numberImage = image;

		// Glyph width and height are taken from glyph 0 alone.
		int w = image[0].getWidth();
		int h = image[0].getHeight();

		if (this.offset == 0) {
			this.offset = -w;
		}

		this.image = new BufferedImage(
				w + Math.abs(this.offset) * digit,
				h, BufferedImage.TYPE_INT_ARGB);

		graphics = this.image.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
		graphics.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_SPEED);
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
		graphics.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_SPEED);
		graphics.setRenderingHint(RenderingHints.KEY_DITHERING,RenderingHints.VALUE_DITHER_DISABLE);
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		graphics.setColor(new Color(0, 0, 0, 0));

	}

	public SystemNumberImage(
			SystemNumberImage sni, AlphaClip alphaClip, boolean flipable, boolean maskDirect,
			double x, double y, double sx, double sy, int thetax, int thetay, int depth, int key,
			int drawType, int alpha, int loopback, int time, int offset, int digit, int format, int max) throws IOException {
		this.alphaClip = alphaClip;
		this.flipable = flipable;
		this.maskDirect = maskDirect;
		this.x = x;
		this.y = y;
		this.sx = sx;
		this.sy = sy;
		this.thetax = thetax;
		this.thetay = thetay;
		this.depth = depth;
		this.drawType = drawType;
		this.alpha = alpha;
		this.loopback = loopback;
		this.time = time;
		this.key = key;
		this.max = max;

		// Layout comes from sni; the offset, digit and format arguments are not used here.
		this.offset = sni.offset;
		this.digit = sni.digit;
		this.format = sni.format;

		// Shares sni's cache array, glyphs, canvas and Graphics2D, so a redraw through either
		// instance changes the picture both return.
		prevkey = sni.prevkey;
		numberImage = sni.numberImage;

		image = sni.image;
		graphics = sni.graphics;
	}

	/**
	 * Maps a raw key to the number to display, based on link. The scaling cases treat key as a
	 * fraction of 0x1000000 and scale it to 0..max using long arithmetic. Without maskDirect the
	 * result counts down as max-key. For example, max 100 and key 0x400000 give 25, or 75
	 * inverted. Link 265 yields -1, which makes getImage return null. Other negative results clamp
	 * to 0.
	 */
	public int trancerateKey(int key, int link) {

		switch (link) {
		case 201: case 202:
		case 225: case 227:
		case 226: case 228:
			key = (int) (key * max / 0x1000000);
			if (! maskDirect) {
				key = (int) (max - key);
			}
			break;

		case 205:
		case 242:
		case 206:
		case 243:
			key = (int) (key * max / 0x1000000);
			if (! maskDirect) {
				key = (int) (max - key);
			}
			break;

		case 209:
		case 210:
			// Only the low 24 bits are scaled here.
			key = (int) ((key % 0x1000000) * max / 0x1000000);
			if (! maskDirect) {
				key = (int) (max - key);
			}
			break;

		case 211:
		case 212:
			// Keeps only the part above the low 24 bits, with no scaling or inversion.
			key /= 0x1000000;
			break;

		case 217:
			// Without maskDirect, and with a positive ROUND_TIME for the configured time, the
			// result is that time minus key/30.
			key /= 30;
			if (! maskDirect) {
				if (0 < KfAlpha.ROUND_TIME[KfAlpha.kfa.config.time]) {
					key = KfAlpha.ROUND_TIME[KfAlpha.kfa.config.time] - key;
				}
			}
			break;

		case 265:
			return -1;

		default:
			break;
		}

		if (key < 0) {
			return 0;
		}

		return key;
	}

	public BufferedImage getImage(int key) {
		int w;

		if (key < 0) {
			return null;
		}

		// The canvas keeps the last picture until the key changes.
		if (key != prevkey[0]) {
			prevkey[0] = key;

			// Src writes the transparent colour over every pixel; SrcOver is then restored so
			// glyphs blend onto the canvas.
			graphics.setComposite(AlphaComposite.Src);
			graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
			graphics.setComposite(AlphaComposite.SrcOver);

			int digit = 1;
			int x = 0;
			if (format == FILL_ZERO) {
				digit = this.digit;
			} else {
				// Counts the decimal digits of key, capped at this.digit; x is the width they
				// span. For key 45, digit 3, w 8 and offset -8, this gives two digits and x =
				// 8+8*1 = 16.
				for (int i=10; digit<this.digit && key >= i; i*=10) {
					digit++;
				}
				x = numberImage[0].getWidth() + Math.abs(offset) * (digit - 1);
			}
			int sx = 0;
			if (format == CENTER) {
				if (offset < 0) {
					// Centres the drawn span. With width 32, x 16 and w 8, sx is 16, so 5 is drawn
					// at 16 and 4 at 8.
					sx = image.getWidth() - (image.getWidth() - x) / 2 - numberImage[0].getWidth();
				} else {
					sx = (image.getWidth() - x) / 2;
				}
			} else if (format == RIGHT) {
				if (offset < 0) {
					sx = image.getWidth() - numberImage[0].getWidth();
				} else {
					sx = image.getWidth() - x;
				}
			} else if (format == LEFT) {
				if (offset < 0) {
					sx = x - numberImage[0].getWidth();
				} else {
					sx = 0;
				}
			} else {
				if (offset < 0) {
					sx = image.getWidth() - numberImage[0].getWidth();
				} else {
					sx = 0;
				}
			}

			// Draws from the ones digit outwards, and higher digits are dropped, so 1234 with
			// three digits shows 234.
			for (int i=0; i<digit; i++) {
				w = key % 10;

				graphics.drawImage(numberImage[w], sx, 0, null);

				sx += offset;
				key /= 10;
			}
		}

		return image;
	}

	/**
	 * Returns the x of the centre of one glyph cell: the leftmost for LEFT, the rightmost for
	 * RIGHT and FILL_ZERO, otherwise the middle of the canvas.
	 */
	public int getCenterX() {
		if (image == null) {
			return 0;
		}
		if (format == LEFT) {
			return numberImage[0].getWidth() / 2;
		} else if (format == RIGHT || format == FILL_ZERO) {
			return image.getWidth() - numberImage[0].getWidth() / 2;
		}

		return image.getWidth() / 2;
	}

	public int getKey() {
		return prevkey[0];
	}

	/**
	 * Makes the next getImage redraw, for every instance sharing this cache.
	 */
	public void resetKey() {
		prevkey[0] = -1;
	}

}
