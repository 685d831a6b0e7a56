/*
 * Cuts a character's face.bmp into three indexed-colour images (portrait, icon and name plate) and
 * serializes them by hand as palette plus raw pixel bytes. The constructor loads the bitmap
 * through BmpData256 and takes subimages. writeObject and readObject handle the three images in
 * the fixed order face, icon, name, so that order must match on both sides.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/*------------------------*/
/* face.bmp形式のデータ */
/*------------------------*/

final class FaceData implements Serializable {

	static final int faceWIDTH = 160;
	static final int faceHEIGHT = 176;
	static final int iconWIDTH =32;
	static final int iconHEIGHT = 32;
	static final int nameWIDTH =64;
	static final int nameHEIGHT = 16;
	BufferedImage faceImg;
	BufferedImage iconImg;
	BufferedImage nameImg;

	FaceData(File faceFile,boolean useAlphaFilter) throws IOException {

		// ↓ファイルが存在しない
		if(!faceFile.exists()) throw new IOException("\"face.bmp\" not exist.");
		BmpData256 bmpData = new BmpData256(faceFile,useAlphaFilter);
		// ↓指定のサイズより小さい画像
		if(bmpData.getWidth()<faceWIDTH || bmpData.getHeight()<240) throw new IOException("\"face.bmp\"'s size illegal.");
		BufferedImage fullFaceImg = bmpData.getImage();
		faceImg=fullFaceImg.getSubimage(0,0,faceWIDTH,faceHEIGHT);
		iconImg=fullFaceImg.getSubimage(0,208,iconWIDTH,iconHEIGHT);
		// The name plate is the 64x16 block at the right edge, x 96 to 159 and y 224 to 239.
		nameImg=fullFaceImg.getSubimage(faceWIDTH-nameWIDTH,224,nameWIDTH,nameHEIGHT);
	}

	// 読み出し用外部クラス要求メソッド
	final BufferedImage getFace() {
		return faceImg;
	}
	final BufferedImage getIcon() {
		return iconImg;
	}
	final BufferedImage getName() {
		return nameImg;
	}


	// ObjectOutputStream 用シリアライズメソッド
	private void writeObject(ObjectOutputStream s) throws IOException {

		int i;
		BufferedImage[] sub = new BufferedImage[3];
		sub[0] = faceImg;
		sub[1] = iconImg;
		sub[2] = nameImg;
		for(i=0;i<sub.length;i++) {
			// Assumes each image has an indexed colour model and a byte-backed raster; any other
			// image fails on these casts.
			IndexColorModel colorModel = (IndexColorModel)sub[i].getColorModel();
			int[] color = new int[256];

			colorModel.getRGBs(color);
			s.writeObject(color);

			int width = sub[i].getWidth();
			int height = sub[i].getHeight();
			// A subimage raster starts at 0,0, so this reads only the cropped pixels, one palette
			// index byte per pixel.
			byte[] byteData = (byte[])sub[i].getRaster().getDataElements(0,0,width,height,null);

			s.writeInt(width);
			s.writeInt(height);
			s.writeObject(byteData);
		}
	}


	// ObjectInputStream 用デシリアライズメソッド
	private void readObject(ObjectInputStream s) throws IOException,ClassNotFoundException {
		int i;
		BufferedImage[] sub = new BufferedImage[3];

		for(i=0;i<sub.length;i++) {
			int[] color = (int[])s.readObject();
			// Rebuilds an 8-bit palette from the stored ARGB entries; because hasalpha is true,
			// each entry's alpha is kept.
			IndexColorModel colorModel = new IndexColorModel(8,color.length,color,0,true,0xFFFFFFFF,DataBuffer.TYPE_BYTE);
			int width = s.readInt();
			int height = s.readInt();
			byte[] byteData = (byte[])s.readObject();

			sub[i] = new BufferedImage(width,height,BufferedImage.TYPE_BYTE_INDEXED,colorModel);
			sub[i].getRaster().setDataElements(0,0,width,height,byteData);
		}
		faceImg = sub[0];
		iconImg = sub[1];
		nameImg = sub[2];
	}
}
