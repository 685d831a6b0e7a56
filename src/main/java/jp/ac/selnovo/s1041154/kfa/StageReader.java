/*
 * Builds a 640×240 indexed stage image and a darkened copy from a 256-colour bitmap whose pixels
 * form 320-wide rows. Both overloads get pixel bytes and palette from a BmpData256 and fold its
 * 480 rows into 240 rows. They then build a second image that shares the same raster but uses a
 * palette with every colour halved.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;

/**
 * ステージの画像を読み込んで Image 配列に代入します。
 * 
 * 配列の内容は次の通りです。
 *                   [0] ・・・ 通常のステージ
 *                   [1] ・・・ 暗くしたステージ
 */
final class StageReader
{
	/**
	 * 画像ファイルから読み込みます。
	 * 
	 * @param f 画像ファイル
	 * @return ステージの画像（配列）
	 */
	static Image[] read(final File f) throws IOException
	{
		final BufferedImage[] stg = new BufferedImage[2];
		int index;
		final int[] rgb = new int[256];
		final IndexColorModel model;
		final byte[] pix;
		final byte[] pixels = new byte[320 * 480];

		// Only the file's existence is checked here; a missing file throws IOException before any
		// pixel work.
		if (f.exists())
		{
			final BmpData256 data = new BmpData256(f);
			pix = data.getPix();
			model = data.getIndexColorModel();
		}
		else
		{
			throw new IOException("ファイルを読み取れません");
		}
		index = 0;
		// Each 640-byte output row y is source row y followed by source row y+240. For example,
		// output index 320 takes pix[320*240] and output index 640 takes pix[320].
		for (int y = 0; y < 240; y++)
		{
			for (int x = 0; x < 320; x++)
			{
				// If the source data is short, the remaining bytes stay zero and so show palette
				// entry 0.
				try
				{
					pixels[index] = pix[320 * y + x];
				}
				catch (final ArrayIndexOutOfBoundsException e)
				{
					// 画像のデータが足りない部分は読み飛ばします。
				}
				index++;
			}
			for (int x = 0; x < 320; x++)
			{
				try
				{
					pixels[index] = pix[320 * (y + 240) + x];
				}
				catch (final ArrayIndexOutOfBoundsException e)
				{
					// 画像のデータが足りない部分は読み飛ばします。
				}
				index++;
			}
		}
		stg[0] = new BufferedImage(640, 240, BufferedImage.TYPE_BYTE_INDEXED, model);
		stg[0].getRaster().setDataElements(0, 0, 640, 240, pixels);

		model.getRGBs(rgb);
		for (int i = 0; i < rgb.length; i++)
		{
			// Masking with 0xfefefe clears each channel's low bit, so the shift halves red, green
			// and blue without bits spilling into the next channel. For example, 0xff8040 becomes
			// 0x7f4020, and alpha is forced opaque.
			rgb[i] = 0xff000000 | (rgb[i] & 0xfefefe) >> 1;
		}
		final IndexColorModel darkModel = new IndexColorModel(8, 256, rgb, 0, false, -1, DataBuffer.TYPE_BYTE);
		// The dark image reuses stg[0]'s raster, so a pixel change in one appears in both.
		stg[1] = new BufferedImage(darkModel, stg[0].getRaster(), false, null);

		return stg;
	}

	/**
	 * 画像データオブジェクトから読み込みます。
	 * 
	 * @param data 画像データ
	 * @return ステージの画像（配列）
	 */
	static Image[] read(final BmpData256 data) throws IOException
	{
		final BufferedImage[] stg = new BufferedImage[2];
		int index;
		final int[] rgb = new int[256];
		final IndexColorModel model;
		final byte[] pix;
		final byte[] pixels = new byte[320 * 480];

		// Null data throws IOException, like a missing file in the other overload.
		if (data != null)
		{
			pix = data.getPix();
			model = data.getIndexColorModel();
		}
		else
		{
			throw new IOException("ファイルを読み取れません");
		}
		index = 0;
		for (int y = 0; y < 240; y++)
		{
			for (int x = 0; x < 320; x++)
			{
				try
				{
					pixels[index] = pix[320 * y + x];
				}
				catch (final ArrayIndexOutOfBoundsException e)
				{
					// 画像のデータが足りない部分は読み飛ばします。
				}
				index++;
			}
			for (int x = 0; x < 320; x++)
			{
				try
				{
					pixels[index] = pix[320 * (y + 240) + x];
				}
				catch (final ArrayIndexOutOfBoundsException e)
				{
					// 画像のデータが足りない部分は読み飛ばします。
				}
				index++;
			}
		}
		stg[0] = new BufferedImage(640, 240, BufferedImage.TYPE_BYTE_INDEXED, model);
		stg[0].getRaster().setDataElements(0, 0, 640, 240, pixels);

		model.getRGBs(rgb);
		for (int i = 0; i < rgb.length; i++)
		{
			rgb[i] = 0xff000000 | (rgb[i] & 0xfefefe) >> 1;
		}
		final IndexColorModel darkModel = new IndexColorModel(8, 256, rgb, 0, false, -1, DataBuffer.TYPE_BYTE);
		stg[1] = new BufferedImage(darkModel, stg[0].getRaster(), false, null);

		return stg;
	}
}
