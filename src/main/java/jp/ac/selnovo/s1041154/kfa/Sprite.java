/*
 * Keeps a character's frames as indexed-color images, indexed by frame, palette group and palette
 * variant, and places them on screen. The constructor or readObject fills images, pallete and
 * offset. setNewPallete then rebuilds the images with recolored color models. setPaintObj hands a
 * chosen image and its position to a PaintObj, drawShadow draws a sheared shadow through the
 * shared AffineTransform, and draw paints a scaled copy directly. The turn field, kept across
 * setPaintObj calls, cycles the palette variants. writeObject and readObject store group 0's
 * pixels and every palette, and loading rebuilds the other images on one shared raster per frame.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

final class Sprite implements Serializable{

	/**
	 * These constants name palette groups, the second index of images and pallete: group 4 is read
	 * by the second setPaintObj, and group 6 by drawShadow and the alpha step of setNewPallete.
	 */
	static final int normal = 0;
	static final int fire = 1;
	static final int bluefire = 2;
	static final int thunder = 3;
	static final int shadow = 4;
	static final int blocking = 5;
	static final int floorShadow = 6;

	/**
	 * Indexed as images[frame][group][variant]; a null frame is skipped by every draw method.
	 */
	BufferedImage[][][] images;
	IndexColorModel[][] pallete;
	AffineTransform affineTransform;

	double shadowOffsetY;
	double shadowSlant;
	/**
	 * Per frame, [0] and [1] are the x and y drawing offsets, and [3] divides shadowSlant to set
	 * the shadow's vertical shear.
	 */
	int[][] offset;
	/**
	 * Stays in 0..15; masked by the variant count to pick the palette variant.
	 */
	int turn;

	/**
	 * Per-channel (red, green, blue) statistics of the current colors that setNewPallete recolors
	 * from; the constructor and readObject replace these arrays.
	 */
	int average[] = new int[3];
	int dist[] = new int[3];










	Sprite(){}

	/**
	 * Frames missing from the list stay null with zero offsets; av and d are kept by reference,
	 * not copied.
	 */
	Sprite(int size, IndexColorModel[][] p, ArrayList frame, double sSl, double sOY, int av[], int d[]) {
		turn = 0;

		pallete = p;
		images = new BufferedImage[size][][];
		offset = new int[size][4];


		// Each entry is Object[]{int[]{n, four offsets}, BufferedImage[][]}; n must be below size,
		// and a later entry with the same n overwrites an earlier one.
		for(int i = 0; i < frame.size(); i++){
			Object obj[] = (Object[])frame.get(i);

			int n = ((int[])obj[0])[0];
			offset[n][0] = ((int[])obj[0])[1];
			offset[n][1] = ((int[])obj[0])[2];
			offset[n][2] = ((int[])obj[0])[3];
			offset[n][3] = ((int[])obj[0])[4];

			images[n] = (BufferedImage[][])obj[1];
		}





		shadowSlant  = sSl;
		shadowOffsetY = sOY;

		average = av;
		dist = d;

		affineTransform = new AffineTransform();

	}

	/**
	 * Recolors groups 0 to 5 toward new per-channel statistics and swaps every frame's images onto
	 * the new color models over their existing rasters. The pallete entries are left unchanged, so
	 * each call starts from them.
	 */
	final void setNewPallete(int nAve[], int nDist[]){
		double red, green, blue;
		double nR, nG, nB, gammar, gammag, gammab;
		double aveR, aveG, aveB;
		int outr, outg, outb;

		// Exponent applied to each channel's distance from the old average; when nDist equals dist
		// the log ratio is 1 and the gamma is 1, e.g. dist = nDist = 40 gives 1.
		gammar = (Math.sqrt(dist[0] * nDist[0]) + Math.log((dist[0] + nDist[0]) / 2) / Math.log(dist[0]) * 48.12) / (Math.sqrt(dist[0] * nDist[0]) + 48.12);
		gammag = (Math.sqrt(dist[1] * nDist[1]) + Math.log((dist[1] + nDist[1]) / 2) / Math.log(dist[1]) * 48.12) / (Math.sqrt(dist[1] * nDist[1]) + 48.12);
		gammab = (Math.sqrt(dist[2] * nDist[2]) + Math.log((dist[2] + nDist[2]) / 2) / Math.log(dist[2]) * 48.12) / (Math.sqrt(dist[2] * nDist[2]) + 48.12);

		// Target value for the old average; with equal spreads it becomes the mean of old and
		// geometric mean, e.g. average 100 and nAve 144 give (100 + 120) / 2 = 110.
		aveR = (average[0] * ((dist[0] + nDist[0]) / 2) + Math.sqrt(nAve[0] * average[0]) * dist[0]) / ((dist[0] + nDist[0]) / 2 + dist[0]);
		aveG = (average[1] * ((dist[1] + nDist[1]) / 2) + Math.sqrt(nAve[1] * average[1]) * dist[1]) / ((dist[1] + nDist[1]) / 2 + dist[1]);
		aveB = (average[2] * ((dist[2] + nDist[2]) / 2) + Math.sqrt(nAve[2] * average[2]) * dist[2]) / ((dist[2] + nDist[2]) / 2 + dist[2]);

		nR = average[0];
		nG = average[1];
		nB = average[2];

		IndexColorModel tmp;
		byte r[] = new byte[256];
		byte g[] = new byte[256];
		byte b[] = new byte[256];
		byte a[] = new byte[256];

		for(int i = 0; i < 6; i++){
			for(int j = 0; j < pallete[i].length; j++){
				pallete[i][j].getAlphas(a);
				pallete[i][j].getReds(r);
				pallete[i][j].getGreens(g);
				pallete[i][j].getBlues(b);

				for(int k = 0; k < a.length; k++){

					red = r[k] & 0xff;
					green = g[k] & 0xff;
					blue = b[k] & 0xff;

					// Values above the average move by distance^gamma above it, values below move
					// by the same rule below it.
					if(nR < red) red = nR + Math.pow(red - nR, gammar);
					else red = nR - Math.pow(nR - red, gammar);

					if(nG < green) green = nG + Math.pow(green - nG, gammag);
					else green = nG - Math.pow(nG - green, gammag);

					if(nB < blue) blue = nB + Math.pow(blue - nB, gammab);
					else blue = nB - Math.pow(nB - blue, gammab);

					// Quadratic through (0, 0), (nR, aveR) and (255, 255), so black and white stay
					// fixed while the old average moves to aveR; results are clamped to 0..255.
					outr = Math.max(0, Math.min(255, (int)(0 * (red - nR) / (0 - nR) * (red - 255) / -255 + aveR * (red - 0) / (nR - 0) * (red - 255) / (nR - 255) + 255 * (red - 0) / 255 * (red - nR) / (255 - nR))));
					outg = Math.max(0, Math.min(255, (int)(0 * (green - nG) / (0 - nG) * (green - 255) / -255 + aveG * (green - 0) / (nG - 0) * (green - 255) / (nG - 255) + 255 * (green - 0) / 255 * (green - nG) / (255 - nG))));
					outb = Math.max(0, Math.min(255, (int)(0 * (blue - nB) / (0 - nB) * (blue - 255) / -255 + aveB * (blue - 0) / (nB - 0) * (blue - 255) / (nB - 255) + 255 * (blue - 0) / 255 * (blue - nB) / (255 - nB))));

					r[k] = (byte)outr;
					g[k] = (byte)outg;
					b[k] = (byte)outb;
				}

				tmp = new IndexColorModel(8, 256, r, g, b, a);

				for(int k = 0; k < images.length; k++){
					if(images[k] != null)images[k][i][j] = new BufferedImage(tmp, images[k][i][j].getRaster(), false, null);
				}


			}
		}

		// **シャドウにアルファを使う場合
		if(CharaFile.config.useAlpha){

			pallete[6][0].getAlphas(a);
			pallete[6][0].getReds(r);
			pallete[6][0].getGreens(g);
			pallete[6][0].getBlues(b);

			// Luma-weighted brightness of the new spreads, used only to scale shadow alpha.
			double brightness = nDist[0] * 0.299 + (nDist[1] & 0xff) * 0.587 + (nDist[2] & 0xff) * 0.114;

			// Quadratic through (0, 0.25), (48.12, 1) and (127, 4), with 255 / 2 being integer
			// 127, clamped to 0.25..2; brightness 48.12 leaves alpha unchanged.
			double scale = Math.max(0.25, Math.min(2.00, 0.250 * (brightness - 48.12) / (0 - 48.12) * (brightness - 255 / 2) / (0 - 255 / 2) + 1.000 * (brightness - 0) / (48.12 - 0) * (brightness - 255 / 2) / (48.12 - 255 / 2) + 4.000 * (brightness - 0) / (255 / 2 - 0) * (brightness - 48.12) / (255 / 2 - 48.12)));

			for(int i = 0; i < a.length; i++){
				a[i] = (byte)Math.max(0, Math.min(255, (a[i] & 0xff) * scale));
			}

			tmp = new IndexColorModel(8, 256, r, g, b, a);
			for(int i = 0; i < images.length; i++){
				if(images[i] != null)images[i][6][0] = new BufferedImage(tmp, images[i][6][0].getRaster(), false, null);
			}
		}
	}




	/**
	 * Non-negative n draws frame n with the last PaintObj flag true. Negative n draws frame -n
	 * eight pixels lower with that flag false. Facing left mirrors the x placement by subtracting
	 * the offset and the image width.
	 */
	final void setPaintObj(PaintObj obj, int n, int pal, int s, int x, int y, boolean right, int smooth, int convert){

		if(0 <= n){
			if(n < images.length && images[n] != null){
				// The variant is turn masked by the variant count minus one; with 4 variants and
				// turn 13 this picks 13 & 3 = 1, and a single variant always gives 0.
				if(right) obj.set(images[n][pal][turn & (pallete[pal].length - 1)], x + offset[n][0], y + offset[n][1], s, true, true, smooth, convert);
				else obj.set(images[n][pal][turn & (pallete[pal].length - 1)], x - offset[n][0]  - images[n][pal][turn & (pallete[pal].length - 1)].getWidth(), y + offset[n][1], s, false, true, smooth, convert);
			}
		}
		else{
			if(-n < images.length && images[-n] != null){
				if(right) obj.set(images[-n][pal][turn & (pallete[pal].length - 1)], x + offset[-n][0], y + offset[-n][1] + 8, s, true, false, smooth, convert);
				else obj.set(images[-n][pal][turn & (pallete[pal].length - 1)], x - offset[-n][0] -  images[-n][pal][turn & (pallete[pal].length - 1)].getWidth(), y + offset[-n][1] + 8, s, false, false, smooth, convert);
			}
		}

		// Only palette groups above 0 advance the cycle, wrapping 15 back to 0.
		if(0 < pal) turn = (turn + 1) & 0xf;
	}

	/**
	 * Same placement as the other setPaintObj, but always group 4 with the caller's variant f;
	 * turn is not touched.
	 */
	final void setPaintObj(PaintObj obj, int n, int s, int x, int y, boolean right, int f, int smooth, int convert){

		if(0 <= n){
			if(n < images.length && images[n] != null){
				if(right) obj.set(images[n][4][f], x + offset[n][0], y + offset[n][1], s, true, true, smooth, convert);
				else obj.set(images[n][4][f], x - offset[n][0] - (images[n][4][f].getWidth()), y + offset[n][1], s, false, true, smooth, convert);
			}
		}
		else{
			if(-n < images.length && images[-n] != null){
				if(right) obj.set(images[-n][4][f], x + offset[-n][0], y + offset[-n][1] + 8, s, true, false, smooth, convert);
				else obj.set(images[-n][4][f], x - offset[-n][0] - (images[-n][4][f].getWidth()), y + offset[-n][1] + 8, s, false, false, smooth, convert);
			}
		}
	}


	final void drawShadow(Graphics2D g2D, int n, int x, int y, int scrollX, boolean right){
		// Slant is 0 when x + scrollX is 320 and 0.5 when it is 0.
		double slant = (320 - x - scrollX) / (double)(320 * 2);


		if(0 <= n){

			if(n < images.length && images[n] != null){

				double translateY = -offset[n][1] / 4 + shadowOffsetY;
				double behindY = (y - (240 - 16)) * 4 - offset[n][1];

				// The matrix keeps x (mirrored when facing left), squashes height to a quarter and
				// flips it, shears x by slant per row and y by shadowSlant / offset[n][3] per
				// column. The translation subtracts slant * behindY so the shear is measured from
				// the floor line.
				if(right) affineTransform.setTransform(1.0, shadowSlant / offset[n][3], slant, -0.25, x + offset[n][0] - slant * behindY, y + translateY);
				else affineTransform.setTransform(-1.0, shadowSlant / offset[n][3], slant, -0.25, x - offset[n][0] - slant * behindY, y + translateY);

				g2D.drawImage(images[n][6][0], affineTransform, null);
			}

		}
		else{

			if(-n < images.length && images[-n] != null){

				// Negative frames keep the image upright (+0.25) with reversed shears, and
				// translateY cancels the vertical drift the shear adds across the image width.
				double shearY = -shadowSlant / offset[-n][3];
				double behindY = (y - (240 - 16)) * 4;


				double translateY = shadowOffsetY - images[-n][6][0].getWidth() * shearY - 16;
				if(right) affineTransform.setTransform(1.0, shearY, -slant, 0.25, x + offset[-n][0] - slant * behindY, y + translateY);
				else affineTransform.setTransform(-1.0, shearY, -slant, 0.25, x - offset[-n][0] - slant * behindY, y + translateY);

				g2D.drawImage(images[-n][6][0], affineTransform, null);
			}

		}
	}




	/**
	 * Draws group 0, variant 0 of frame n, grown by f sixteenths of its size on the left and top
	 * and by the same amount plus full size on the right and bottom; negative n draws nothing.
	 */
	final void draw(Graphics g2D, int n, int x, int y, int f, boolean right){

		if(!(0 <= n && n < images.length && images[n] != null)) return;

		// For width 32 and f = 8, x spans offset - 16 to offset + 48, doubling the width; facing
		// left swaps the edges, so drawImage mirrors it.
		if(right) g2D.drawImage(images[n][0][0], x + offset[n][0] - ((images[n][0][0].getWidth() * f) >> 4), y + offset[n][1] - ((images[n][0][0].getHeight() * f) >> 4), x + offset[n][0] + ((images[n][0][0].getWidth() * (f + 16)) >> 4), y + offset[n][1] + ((images[n][0][0].getHeight() * (f + 16)) >> 4),  0, 0, images[n][0][0].getWidth(), images[n][0][0].getHeight(), null);
		else g2D.drawImage(images[n][0][0], x - offset[n][0] + ((images[n][0][0].getWidth() * f) >> 4), y + offset[n][1] - ((images[n][0][0].getHeight() * f) >> 4), x - offset[n][0] - ((images[n][0][0].getWidth() * (f + 16)) >> 4), y + offset[n][1] + ((images[n][0][0].getHeight() * (f + 16)) >> 4),  0, 0, images[n][0][0].getWidth(), images[n][0][0].getHeight(), null);
	}














/**
 * Writes scalars, offset, turn, average and dist, then each palette as 256 ARGB ints, then each
 * frame's size and group-0 pixel bytes; readObject must read in this order.
 */
private void writeObject(ObjectOutputStream out) throws IOException{

	out.writeDouble(shadowOffsetY);
	out.writeDouble(shadowSlant);
	out.writeObject(offset);
	out.writeInt(turn);
	out.writeObject(average);
	out.writeObject(dist);


	out.writeInt(pallete.length);
	for(int i = 0; i < pallete.length; i++){
		out.writeInt(pallete[i].length);
		for(int j = 0; j < pallete[i].length; j++){
			int tmp[] = new int[256];

			pallete[i][j].getRGBs(tmp);

			out.writeObject(tmp);
		}
	}

	out.writeInt(images.length);
	for(int i = 0; i < images.length; i++){

		int width = 0, height = 0;

		if(images[i] == null){
			width = 0;
			height = 0;
		}
		else{
			width = images[i][0][0].getWidth();
			height = images[i][0][0].getHeight();
		}

		out.writeInt(width);
		out.writeInt(height);

		// A null frame is written as size 0 by 0 with no pixel data.
		if(width != 0 || height != 0){
			byte[] bytes = (byte[])images[i][0][0].getRaster().getDataElements(0, 0, width, height, null);

			out.writeObject(bytes);
		}
	}
}

/**
 * Rebuilds in writeObject's order, recreating the AffineTransform, which is not stored.
 */
private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

	affineTransform = new AffineTransform();


	shadowOffsetY = in.readDouble();
	shadowSlant = in.readDouble();
	offset = (int[][])in.readObject();
	turn = in.readInt();
	average = (int[])in.readObject();
	dist = (int[])in.readObject();


	pallete = new IndexColorModel[in.readInt()][];
	for(int i = 0; i < pallete.length; i++){
		pallete[i] = new IndexColorModel[in.readInt()];
		for(int j = 0; j < pallete[i].length; j++){
			int tmp[] = (int[])in.readObject();

			// Each palette is rebuilt with alpha from its saved ARGB ints and no transparent
			// index.
			pallete[i][j] = new IndexColorModel(8, tmp.length, tmp, 0, true, -1, DataBuffer.TYPE_BYTE);
		}
	}

	images = new BufferedImage[in.readInt()][][];
	for(int i = 0; i < images.length; i++){

		int width = in.readInt();
		int height = in.readInt();

		if(width != 0 || height != 0){

			images[i] = new BufferedImage[pallete.length][];
			for(int j = 0; j < pallete.length; j++)images[i][j] = new BufferedImage[pallete[j].length];

			byte bytes[] = (byte[])in.readObject();


			// The frame's pixels go into a new indexed image on palette 0, variant 0, whose raster
			// is then shared by every group from 1 up; in group 0 only that first variant is
			// built.
			images[i][0][0] = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, pallete[0][0]);

			images[i][0][0].getRaster().setDataElements(0, 0, width, height, bytes);

			WritableRaster ra = images[i][0][0].getRaster();

			for(int j = 1; j < pallete.length; j++){
				for(int k = 0; k < pallete[j].length; k++){

					images[i][j][k] = new BufferedImage(pallete[j][k], ra, false, null);
				}
			}
		}
	}
}

}
