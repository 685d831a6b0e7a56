/*
 * Decodes an uncompressed 8-bit palette BMP into a width, a height, a 256-entry ARGB palette and a
 * row-major array of palette indices with the top row first. Each constructor sets the two
 * transparency flags and then runs read, which checks the headers, builds the palette and flips
 * the file's bottom-up rows. The flags decide each palette entry's alpha: opaque, taken from the
 * palette's reserved bytes, or cleared for the colour of the top-left pixel. getImage and
 * getIndexColorModel use that palette as it is, while getRuleImage turns each pixel into black
 * whose alpha is the pixel's brightness scaled by its alpha.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;

/**
 * BMP パレット形式の画像ファイルをインポートするクラス
 *
 * インポート対象は限られている。
 * 非圧縮(BI_RGB)の256色パレット形式のもののみをサポート。
 */

public class BmpData256 implements Serializable{
	
	/* BMPFILEHEADER */
	static final int pbfType = 0;
	static final int pbfSize = 2;
	static final int pbfReserved1 = 6;
	static final int pbfReserved2 = 8;
	static final int pbfOffBits = 10;
	/**
	 * Length of the file header. read takes exactly this many bytes first.
	 */
	static final int bf_size = 14;

	
	/* BMPINFOHEADER */
	static final int pbiSize = 0;
	static final int pbiWidth = 4;
	static final int pbiHeight = 8;
	static final int pbiPlanes = 12;
	static final int pbiBitCount = 14;
	static final int pbiCompression = 16;
	static final int pbiSizeImage = 20;
	static final int pbiXPelsPerMeter = 24;
	static final int pbiYPelsPerMeter = 28;
	static final int pbiClrUsed = 32;
	static final int pbiClrImportant = 36;
	/**
	 * Length of the only info header accepted. The offsets above are positions within it.
	 */
	static final int bi_size = 40;

	/**
	 * Shared palette in which index n is black with alpha n. The first getRuleImage call builds
	 * it.
	 */
	static IndexColorModel maskIndex;
	
	private int width;
	private int height;
	private int[] rgbquad;
	/**
	 * One byte per pixel, width bytes per row, with rows running top to bottom and the file's row
	 * padding removed.
	 */
	private byte[] pix;
	private boolean hasAlpha;
	private boolean hasbgcolor;
	
	/**
	 * Constructors without the alpha flag leave both flags false, so every palette entry is
	 * opaque.
	 */
	public BmpData256(InputStream inpStream) throws IOException{
		this.hasAlpha = false;
		this.hasbgcolor = false;
		read(inpStream);
	}

	/**
	 * Constructors taking alpha set hasbgcolor. alpha then chooses whether the palette's reserved
	 * bytes give each entry's alpha.
	 */
	public BmpData256(InputStream inpStream, boolean alpha) throws IOException{
		this.hasbgcolor = true;
		this.hasAlpha = alpha;
		read(inpStream);
	}

	public BmpData256(File file) throws IOException{
		this.hasAlpha = false;
		this.hasbgcolor = false;
		try(BufferedInputStream inpStream = new BufferedInputStream(new FileInputStream(file))){
			read(inpStream);
		}
	}

	public BmpData256(File file,boolean alpha) throws IOException{
		this.hasbgcolor = true;
		this.hasAlpha = alpha;
		try(BufferedInputStream inpStream = new BufferedInputStream(new FileInputStream(file))){
			read(inpStream);
		}
	}	

	public BmpData256(URL url) throws IOException {
		this.hasAlpha = false;
		this.hasbgcolor = false;
		try(BufferedInputStream inpStream = new BufferedInputStream(url.openStream())){
			read(inpStream);
		}
	}
	
	public BmpData256(URL url,boolean alpha) throws IOException {
		this.hasbgcolor = true;
		this.hasAlpha = alpha;
		try(BufferedInputStream inpStream = new BufferedInputStream(url.openStream())){
			read(inpStream);
		}
	}
	
	public byte[] getPix(){
		return pix;
	}
	
	public int[] getPaletteRGBs(){
		return rgbquad;
	}
	
	public int getWidth(){
		return width;
	}
	
	public int getHeight(){
		return height;
	}
	
	/**
	 * Builds a new model from the palette on each call. Passing -1 means there is no single
	 * transparent index, so alpha comes from each entry.
	 */
	public IndexColorModel getIndexColorModel(){
		return new IndexColorModel(8, 256, rgbquad, 0, true, -1, DataBuffer.TYPE_BYTE);
	}
	
	/**
	 * Brightness uses the integer weights 299, 587 and 114 per thousand, then is scaled by
	 * alpha/255. Opaque white gives 255000/1000 = 255, times 255 and divided by 255 = 255. Opaque
	 * (128,128,128) gives 128. White at alpha 128 gives 255*128/255 = 128.
	 */
	public BufferedImage getRuleImage(){
		byte[] miniRgbquad = new byte[rgbquad.length];
		byte[] miniPix = new byte[pix.length];
		
		for(int cnt = 0;cnt < rgbquad.length;cnt++){
			miniRgbquad[cnt] = (byte) ((
					((rgbquad[cnt] & 0xff0000) >> 16) * 299 +
					((rgbquad[cnt] & 0xff00) >> 8) * 587 + 
					((rgbquad[cnt] & 0xff)) * 114) / 1000 *
					((rgbquad[cnt] >> 24) & 0xff) / 255);
		}
		
		for(int cnt = 0;cnt < pix.length;cnt ++){
			miniPix[cnt] = miniRgbquad[pix[cnt] & 0xff];
		}
		
		if(maskIndex == null){
			int[] opaqueRgbquad = new int[256];
			for(int cnt = 0;cnt < 256;cnt ++){
				// Index cnt gets alpha cnt and black RGB.
				opaqueRgbquad[cnt] = cnt << 24;
			}
			maskIndex = new IndexColorModel(8, 256, opaqueRgbquad, 0, true, -1, DataBuffer.TYPE_BYTE);
		}

		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, maskIndex);
		WritableRaster raster = bi.getRaster();
		raster.setDataElements(0, 0, width, height, miniPix);
		return bi;
	}
	
	public BufferedImage getImage(){
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 256, rgbquad, 0, true, -1, DataBuffer.TYPE_BYTE));
		WritableRaster raster = bi.getRaster();
		raster.setDataElements(0, 0, width, height, pix);
		return bi;
	}
	
	/**
	 * Reads in a fixed order: the 14-byte file header, the 40-byte info header, the palette up to
	 * the pixel offset, then the rows. Any short read or unsupported field throws IOException.
	 */
	private void read(InputStream inpStream) throws IOException{
		int cnt;
		int x;
		byte[] rawdata = new byte[1024];
		rgbquad = new int[256];
		
		/* ファイルヘッダを取得 */
		if (inpStream.readNBytes(rawdata, 0, bf_size) < bf_size) {
			throw new IOException("ファイルヘッダが読み取れませんでした。");
		}
		if(((rawdata[0]&0xff) != 0x42) || ((rawdata[1]&0xff) != 0x4d)){
			throw new IOException("これは bmpファイルではありません。");
		}

		getInt(rawdata, pbfSize, 4);
		int offBits = getInt(rawdata, pbfOffBits, 4);
		

		if (inpStream.readNBytes(rawdata, 0, bi_size) < bi_size) {
			throw new IOException("情報ヘッダが読み取れませんでした。");
		}
		int biBitCount = getInt(rawdata, pbiBitCount, 2);
		if(biBitCount != 8){
			throw new IOException("256色以外はサポートしません。");
		}
		
		/* pbi*** は、informationheaderの各項目のオフセット */
		int biSize = getInt(rawdata, pbiSize, 4);
		if(biSize != bi_size){
			throw new IOException("ヘッダが不正です。");
		}
		int biCompression = getInt(rawdata, pbiCompression, 2);
		if(biCompression != 0){
			throw new IOException("圧縮形式はサポートしません。");
		}

		int biWidth = width = getInt(rawdata, pbiWidth, 4);
		int biHeight = height = getInt(rawdata, pbiHeight, 4);
		// Only positive sizes pass, so files with a negative height are rejected. The width bound
		// keeps width*8+31 inside int, and the product bound keeps the length of pix inside int.
		if(biWidth <= 0 || biHeight <= 0
				|| biWidth > (Integer.MAX_VALUE - 31) / biBitCount
				|| (long) biWidth * biHeight > Integer.MAX_VALUE){
			throw new IOException("画像サイズが不正です。");
		}
		// Row length rounded up to 4 bytes. For example, width 10 gives (80+31)&~31 = 96 bits,
		// which is 12 bytes.
		int linesize = ((biWidth*biBitCount+31) & ~31) >>> 3;
		int buffersize = biWidth;

		// Bytes between the headers and the pixels. For a pixel offset of 1078 this is 1024, four
		// bytes for each of 256 entries. More than 1024 is rejected because rawdata holds only
		// that much.
		int paletteSize = offBits - bf_size - bi_size;
		if(offBits < bf_size + bi_size || paletteSize > rawdata.length){
			throw new IOException("ヘッダが不正です。");
		}

		if (inpStream.readNBytes(rawdata, 0, paletteSize) < paletteSize){
			throw new IOException("カラーテーブルが読みこめませんでした。");
		}
		
		/* パレットの予約バイトにalpha値が入っているか調べる */
		boolean paletteAlpha = false;
		for (cnt = 0;cnt < rgbquad.length; cnt++) {
			// Any nonzero reserved byte means the palette carries alpha.
			if(rawdata[(cnt << 2) + 3] != 0){
				paletteAlpha = true;
				break;
			}
		}
		
		for (cnt = 0;cnt < rgbquad.length; cnt++) {
			rgbquad[cnt] = getInt(rawdata, (cnt << 2), 3);
			if(this.hasAlpha){
				// Shifting the byte left by 24 puts the reserved byte in the alpha position, and
				// its sign-extended high bits shift out of the int.
				rgbquad[cnt] |= paletteAlpha ? rawdata[(cnt << 2) + 3] << 24 : 0xff000000;
			}
			else{
				// Without hasAlpha, an entry whose reserved byte is zero becomes fully transparent
				// only when hasbgcolor is set and the palette carries alpha. All other entries are
				// opaque.
				rgbquad[cnt] |= (this.hasbgcolor && paletteAlpha && rawdata[(cnt << 2) + 3] == 0) ? 0 : 0xff000000;
			}
		}

		pix = new byte[buffersize * biHeight];	//画素数の合計の長さ
		int xsize = linesize;
		byte[] pixelData = new byte[xsize];
		// File rows run bottom up, so the first row read goes into the last row of pix.
		for (int i = pix.length - buffersize;i >= 0;i -= buffersize) {
			// A full padded row is requested, but only width bytes are required, so a final row
			// that lacks its padding still loads. Copying only width bytes drops the padding.
			if(inpStream.readNBytes(pixelData, 0, xsize) < buffersize){
				throw new IOException("ピクセルデータが読みこめませんでした。");
			}
			System.arraycopy(pixelData, 0, pix, i, buffersize);
		}

		/* パレットにalpha値が無ければ、左上の画素の色を背景色としてalpha値0にする */
		if(this.hasbgcolor && !paletteAlpha){
			for(x = 0;x < rgbquad.length;x ++){
				// Compares only the top five bits of each channel, so colours that are equal after
				// dropping the low three bits also lose their alpha. For example, 0x101010 and
				// 0x171717 both match. pix[0] is the top-left pixel because rows were stored top
				// first.
				if((rgbquad[x] & 0xf8f8f8) == (rgbquad[pix[0] & 0x000000ff] & 0xf8f8f8)){
					rgbquad[x] &= 0xffffff;
				}
			}
		}
	}
	
	/**
	 * Joins size bytes as an unsigned little-endian value. The bytes 0x36 0x04 0 0 give 0x436 =
	 * 1078, and a three-byte palette entry stored as blue, green, red becomes 0x00RRGGBB.
	 */
	int getInt(byte[] data, int offset, int size) {
		int rc = 0;
		for (int cnt = 0, k = 0;cnt < size;cnt++,k += 8) {
			rc |= (data[offset + cnt]&0xff) << k;
		}
		return rc;
	}
	
}
