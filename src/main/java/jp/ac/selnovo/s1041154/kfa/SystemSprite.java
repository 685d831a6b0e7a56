/*
 * Builds and manages the skin graphics shared by every screen: static 320x240 ARGB buffers for a
 * back screen and KO images, eleven face, icon and name slots, an optional eight-frame finish
 * fade, and the SystemObj arrays read from the skin list. Each buffer is kept together with its
 * int pixel array, so code can either write pixels directly or draw through Graphics. loadSkinData
 * chooses which SystemObj set is current and revives the links that screen needs. The set* methods
 * repaint a shared buffer and then call resetKey on each system image that refers to it, while
 * most other methods pass one action to every object with a matching link.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

final class SystemSprite {
	/**
	 * Static, so all instances and other classes share one set of buffers; each run of the
	 * constructor replaces them.
	 */
	static BufferedImage[] face, faceicon, facename, ko;
	/**
	 * Each row is the backing array of the image at the same index, so writing into it changes
	 * that image directly.
	 */
	static int[][] facePix, faceiconPix, facenamePix, koPix;
	static BufferedImage backSrn;
	static int[] backSrnPix;
	/**
	 * systemBattleObj is read once in the constructor; systemObj is the active set, either that
	 * battle set or a range read by loadSkinData.
	 */
	SystemObj[] systemObj, systemBattleObj;
	BufferedImage[] finish;

	SystemSprite(KfAlpha applet, boolean allReadFlag) {
		SkinlistReader skinReader;
		boolean[][] canPix = null;

		skinReader = new SkinlistReader();

		try {
			// KOの初期化
			canPix = skinReader.readKOPixFlags();
		} catch (java.io.IOException e) {
			// All flags are false here, so no back screen is made and all eight KO slots stay
			// null.
			canPix = new boolean[2][8];

			System.err.println(e.getMessage());
			e.printStackTrace();
		}
		// Only the first flag of row 0 is used, for the back screen; row 1 holds one flag per KO
		// slot.
		if (canPix[0][0]) {
			backSrn = new BufferedImage(320, 240,
					BufferedImage.TYPE_INT_ARGB);
			// The cast holds because TYPE_INT_ARGB images are backed by a DataBufferInt, and
			// getData returns the live backing array.
			backSrnPix = ((java.awt.image.DataBufferInt) backSrn.getRaster()
					.getDataBuffer()).getData();
		}
		ko = new BufferedImage[canPix[1].length];
		koPix = new int[canPix[1].length][];
		for (int i = 0; i < canPix[1].length; i++) {
			if (canPix[1][i]) {
				ko[i] = new BufferedImage(320, 240,
						BufferedImage.TYPE_INT_ARGB);
				koPix[i] = ((java.awt.image.DataBufferInt) ko[i].getRaster()
						.getDataBuffer()).getData();
			}
		}

		// 顔画像の初期化
		final int faceNum = 11;
		// Enemy faces start at slot 2 (setEnemyFaceData adds 2), and the last slot, 10, holds the
		// skin's own extra face.
		face = new BufferedImage[faceNum];
		faceicon = new BufferedImage[faceNum];
		facename = new BufferedImage[faceNum];
		for (int i = 0; i < faceNum; i++) {
			face[i] = new BufferedImage(160,
					176, BufferedImage.TYPE_INT_ARGB);
			faceicon[i] = new BufferedImage(32,
					32, BufferedImage.TYPE_INT_ARGB);
			facename[i] = new BufferedImage(64,
					16, BufferedImage.TYPE_INT_ARGB);
		}
		facePix = new int[faceNum][];
		faceiconPix = new int[faceNum][];
		facenamePix = new int[faceNum][];
		for (int i = 0; i < faceNum; i++) {
			facePix[i] = ((java.awt.image.DataBufferInt) face[i].getRaster()
					.getDataBuffer()).getData();
			faceiconPix[i] = ((java.awt.image.DataBufferInt) faceicon[i]
					.getRaster().getDataBuffer()).getData();
			facenamePix[i] = ((java.awt.image.DataBufferInt) facename[i]
					.getRaster().getDataBuffer()).getData();
		}

		// 追加顔画像データの読み込み
		FaceData faceData = CharaFile.getSkinFaceData();
		if (faceData != null) {
			// The skin face goes into the last slot, which setFaceData copies from when an enemy
			// has no face of its own.
			face[face.length - 1].createGraphics().drawImage(
					faceData.faceImg, 0, 0, null);
			faceicon[faceicon.length - 1].createGraphics().drawImage(
					faceData.iconImg, 0, 0, null);
			facename[facename.length - 1].createGraphics().drawImage(
					faceData.nameImg, 0, 0, null);
		}

		try {
			finish = getFinishImage(CharaFile.getSkinFile("finish.bmp"));
		} catch (IOException e) {
			// ファイルが無ければfinishは使用しない
			finish = null;
		}

		// 静的フィールドの初期化
		SystemHitObj.init();
		SystemGroundObj.init();

		try {
			// The battle range is read once here; loadSkinData reuses this set whenever the battle
			// screen is chosen rather than reading it again.
			systemBattleObj = skinReader.read(200, 300);
			systemObj = systemBattleObj;
		} catch (java.io.IOException e) {
			// Empty arrays make every later loop run zero times instead of failing on null.
			systemObj = systemBattleObj = new SystemObj[0];

			System.err.println(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Each SKINNUM_TO_LINK entry and the one after it bound the link range read for a screen, and
	 * the trailing MAX_VALUE is only the upper bound for GOHKIMODE.
	 */
	public final void loadSkinData(CharaFile cFileX, int skinNum, int vsNum,
			boolean[] isStartFinish) {

		final int[] SKINNUM_TO_LINK = { SystemObj.TITLE, SystemObj.CONFIG,
				SystemObj.CHARA_SELECT, SystemObj.CHARA_LOAD, SystemObj.BATTLE,
				SystemObj.CHALLENGER, SystemObj.CONTINUE, SystemObj.ENDING,
				SystemObj.GOHKIMODE, Integer.MAX_VALUE };

		// Valid screens are 0 to 8; for example, 9 equals length - 1, so the method returns with
		// nothing changed.
		if (skinNum < 0 || SKINNUM_TO_LINK.length - 1 <= skinNum) {
			return;
		}

		try {
			if (SKINNUM_TO_LINK[skinNum] == SystemObj.BATTLE) {
				systemObj = systemBattleObj;
			} else {
				systemObj = new SkinlistReader().read(
						SKINNUM_TO_LINK[skinNum],
						SKINNUM_TO_LINK[skinNum + 1]);
			}
		} catch (java.io.IOException e) {
			systemObj = new SystemObj[0];

			System.err.println(e.getMessage());
			e.printStackTrace();
		}
		// Anti-aliasing is turned off only for the battle screen, skinNum 4.
		PaintObj.setAntiAliasing(skinNum != 4);

		// Everything is killed first so that objects from the previous screen do not stay alive
		// beside the new ones.
		killAll();
		switch (skinNum) {
		case 0:
			for (int i = 0; i < systemObj.length; i++) {
				// The title screen revives link 0 and links 2 to 11, while link 1 stays dead.
				if (systemObj[i].link == 0
						|| 1 < systemObj[i].link && systemObj[i].link <= 11)
					systemObj[i].setAlive(true);
			}
			break;
		case 1:
			for (int i = 0; i < systemObj.length; i++) {
				if (systemObj[i].link == SystemObj.CONFIG)
					systemObj[i].setAlive(true);
			}
			break;
		case 2:
			for (int i = 0; i < systemObj.length; i++) {
				if (systemObj[i].link == SystemObj.CHARA_SELECT)
					systemObj[i].setAlive(true);
			}
			break;
		case 3:
			for (int i = 0; i < systemObj.length; i++) {
				if (systemObj[i].link == SystemObj.CHARA_LOAD)
					systemObj[i].setAlive(true);
			}
			break;
		case 4:
			for (int i = 0; i < systemObj.length; i++) {
				if (SystemObj.BATTLE <= systemObj[i].link
						&& systemObj[i].link <= SystemObj.TIME) {
					systemObj[i].setAlive(true);
				}
			}
			// A vsNum of -2 also shows the battle demo objects.
			if (vsNum == -2)
				setAlive(true, SystemObj.BATTLE_DEMO);
			// Each side picks either its CPU or its player score objects; for example, {true,
			// false} shows SCORE_CPU1p and SCORE2p.
			setAlive(
					true,
					isStartFinish[0] ? SystemObj.SCORE_CPU1p
							: SystemObj.SCORE1p);
			setAlive(
					true,
					isStartFinish[1] ? SystemObj.SCORE_CPU2p
							: SystemObj.SCORE2p);
			break;
		case 5:
			for (int i = 0; i < systemObj.length; i++) {
				if (systemObj[i].link == SystemObj.CHALLENGER)
					systemObj[i].setAlive(true);
			}
			break;
		case 6:
			for (int i = 0; i < systemObj.length; i++) {
				if (systemObj[i].link == SystemObj.CONTINUE)
					systemObj[i].setAlive(true);
			}
			break;
		case 7:
			for (int i = 0; i < systemObj.length; i++) {
				if (systemObj[i].link == SystemObj.ENDING)
					systemObj[i].setAlive(true);
			}
			break;
		case 8:
			for (int i = 0; i < systemObj.length; i++) {
				if (systemObj[i].link == SystemObj.GOHKIMODE)
					systemObj[i].setAlive(true);
			}
			break;

		}
	}

	/**
	 * When the file can't be read, both loaders return a blank 320x240 indexed image whose single
	 * palette entry is the transparent index, so callers always get an image.
	 */
	private final BufferedImage getBmpImage(String fileName) {
		try {
			return new BmpData256(new File(fileName)).getImage();
		} catch (IOException e) {
			return new BufferedImage(320, 240,
					BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 1,
							new int[1], 0, true, 0, DataBuffer.TYPE_BYTE));
		}
	}

	private final BufferedImage getBmpImage(String fileName, boolean useAlpha) {
		try {
			return new BmpData256(new File(fileName), useAlpha).getImage();
		} catch (IOException e) {
			return new BufferedImage(320, 240,
					BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 1,
							new int[1], 0, true, 0, DataBuffer.TYPE_BYTE));
		}
	}

	public void killAll() {
		for (int i = 0; i < systemObj.length; i++)
			systemObj[i].setAlive(false);
		SystemHitObj.killAll();
		SystemGroundObj.killAll();
	}

	/**
	 * Returns true only when every object with this link has arrived, so a link with no objects
	 * gives true.
	 */
	public boolean isArrived(int link) {
		for (int i = 0; i < systemObj.length; i++) {
			if (systemObj[i].link == link && !systemObj[i].isArrived) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true if any object with this link is alive; a link with no objects gives false.
	 */
	public boolean isAlive(int link) {
		for (int i = 0; i < systemObj.length; i++) {
			if (systemObj[i].link == link && systemObj[i].isAlive) {
				return true;
			}
		}
		return false;
	}

	public void setAlive(boolean isAlive) {
		for (int i = 0; i < systemObj.length; i++)
			systemObj[i].setAlive(isAlive);
	}

	public void setAlive(boolean isAlive, int link) {
		for (int i = 0; i < systemObj.length; i++) {
			if (systemObj[i].link == link)
				systemObj[i].setAlive(isAlive);
		}
	}

	public void setAlive(boolean isAlive, int x, int y, boolean direct,
			int link) {
		for (int i = 0; i < systemObj.length; i++) {
			if (systemObj[i].link == link)
				systemObj[i].setAlive(isAlive, x, y, direct);
		}
	}

	public void skip(int link) {
		for (int i = 0; i < systemObj.length; i++) {
			if (systemObj[i].link == link)
				systemObj[i].skip();
		}
	}

	public void move(int offX, int offY, boolean direct, int link) {
		for (int i = 0; i < systemObj.length; i++) {
			if (systemObj[i].link == link)
				systemObj[i].move(offX, offY, direct);
		}
	}

	public void stopSound(int link) {
		for (int i = 0; i < systemObj.length; i++) {
			if (systemObj[i].link == link)
				systemObj[i].stopSound();
		}
	}

	/**
	 * Clears all three buffers of slot num, then draws the new images into them. For an enemy slot
	 * (2 and up) with no data, it copies the spare last slot instead, and slots 0 and 1 stay
	 * blank.
	 */
	public void setFaceData(FaceData faceData, int num) {
		java.util.Arrays.fill(facePix[num], 0);
		java.util.Arrays.fill(faceiconPix[num], 0);
		java.util.Arrays.fill(facenamePix[num], 0);
		if (faceData != null) {
			face[num].createGraphics().drawImage(faceData.faceImg, 0, 0, null);
			faceicon[num].createGraphics().drawImage(faceData.iconImg, 0, 0,
					null);
			facename[num].createGraphics().drawImage(faceData.nameImg, 0, 0,
					null);
		} else if (2 <= num) {
			// 敵データを描画するとき、敵顔画像が指定されなかったら予備のフェイスチャンネルにコピー
			System.arraycopy(facePix[facePix.length - 1], 0, facePix[num], 0,
					facePix[num].length);
			System.arraycopy(faceiconPix[facePix.length - 1], 0,
					faceiconPix[num], 0, faceiconPix[num].length);
			System.arraycopy(facenamePix[facePix.length - 1], 0,
					facenamePix[num], 0, facenamePix[num].length);
		}
		// Images can refer to a buffer either as an image or as a raw pixel array, so both are
		// compared by identity.
		for (int i = 0; i < systemObj.length; i++) {
			for (int j = 0; j < systemObj[i].systemImage.length; j++) {
				if (systemObj[i].systemImage[j].image == face[num]
						|| systemObj[i].systemImage[j].image == faceicon[num]
						|| systemObj[i].systemImage[j].image == facename[num]
						|| systemObj[i].systemImage[j].getDatapix() == facePix[num]
						|| systemObj[i].systemImage[j].getDatapix() == faceiconPix[num]
						|| systemObj[i].systemImage[j].getDatapix() == facenamePix[num])
					systemObj[i].systemImage[j].resetKey();
			}
		}
		// The battle set is checked too, because systemObj may currently hold another screen's
		// objects.
		for (int i = 0; i < systemBattleObj.length; i++) {
			for (int j = 0; j < systemBattleObj[i].systemImage.length; j++) {
				if (systemBattleObj[i].systemImage[j].image == face[num]
						|| systemBattleObj[i].systemImage[j].image == faceicon[num]
						|| systemBattleObj[i].systemImage[j].image == facename[num]
						|| systemBattleObj[i].systemImage[j].getDatapix() == facePix[num]
						|| systemBattleObj[i].systemImage[j].getDatapix() == faceiconPix[num]
						|| systemBattleObj[i].systemImage[j].getDatapix() == facenamePix[num])
					systemBattleObj[i].systemImage[j].resetKey();
			}
		}
	}

	public void setKoData(Image img, int num) {
		// A slot whose KO flag was false has no buffer and is ignored.
		if (ko[num] == null) {
			return;
		}
		if (img != null) {
			ko[num].createGraphics().drawImage(img, 0, 0, null);
		} else {
			// With no image, the slot is filled with zeros, which are transparent in ARGB.
			java.util.Arrays.fill(koPix[num], 0);
		}
		for (int i = 0; i < systemObj.length; i++) {
			for (int j = 0; j < systemObj[i].systemImage.length; j++) {
				if (systemObj[i].systemImage[j].image == ko[num])
					systemObj[i].systemImage[j].resetKey();
			}
		}
		for (int i = 0; i < systemBattleObj.length; i++) {
			for (int j = 0; j < systemBattleObj[i].systemImage.length; j++) {
				if (systemBattleObj[i].systemImage[j].image == ko[num])
					systemBattleObj[i].systemImage[j].resetKey();
			}
		}
	}

	public void setEnemyFaceData(FaceData face, int num) {
		// Enemy 0 maps to face slot 2, enemy 1 to slot 3, and so on.
		setFaceData(face, num + 2);
	}

	public void setBackScreen(Image img) {
		if (SystemSprite.backSrn == null) {
			return;
		}
		SystemSprite.backSrn.createGraphics().drawImage(img, 0, 0, null);
		for (int i = 0; i < systemObj.length; i++) {
			for (int j = 0; j < systemObj[i].systemImage.length; j++) {
				if (systemObj[i].systemImage[j].image == SystemSprite.backSrn
						|| systemObj[i].systemImage[j].getDatapix() == SystemSprite.backSrnPix)
					systemObj[i].systemImage[j].resetKey();
			}
		}
	}

	/**
	 * All eight frames share the raster of the loaded bitmap and differ only in palette. Frame i
	 * blends each colour toward white by i/8 and sets alpha to 255*(i+1)/8. For example, red 64 in
	 * frame 4 gives 64 + 191*4/8 = 159, with alpha 1275/8 = 159; frame 0 has alpha 31 and frame 7
	 * has alpha 255.
	 */
	final BufferedImage[] getFinishImage(File file) throws IOException {
		BufferedImage[] img = new BufferedImage[8];
		BmpData256 finish = new BmpData256(file);
		IndexColorModel icm = finish.getIndexColorModel();
		byte[] reds = new byte[256];
		byte[] greens = new byte[256];
		byte[] blues = new byte[256];
		byte[] alpha = new byte[256];

		img[0] = finish.getImage();
		WritableRaster ref = img[0].getRaster();
		for (int i = 0; i < img.length; i++) {
			// The palette is read again on each pass because the arrays still hold the previous
			// frame's blended values.
			icm.getReds(reds);
			icm.getGreens(greens);
			icm.getBlues(blues);
			for (int j = 0; j < reds.length; j++) {
				reds[j] = (byte) ((reds[j] & 0xFF) + (0xFF - (reds[j] & 0xFF))
						* i / 8);
				greens[j] = (byte) ((greens[j] & 0xFF)
						+ (0xFF - (greens[j] & 0xFF)) * i / 8);
				blues[j] = (byte) ((blues[j] & 0xFF)
						+ (0xFF - (blues[j] & 0xFF)) * i / 8);
				alpha[j] = (byte) (0xFF * (i + 1) / 8);
			}
			img[i] = new BufferedImage(new IndexColorModel(8, 256, reds,
					greens, blues, alpha), ref, false, null);
		}
		return img;
	}

	final void setPaintObj(PaintObj p) {
		for (int i = 0; i < systemObj.length; i++) {
			systemObj[i].setPaintObj(p);
		}
	}

	final void setPaintObj(PaintObj p, Chara frontChara, Chara targetChara,
			int[] offSet, int time) {
		for (int i = 0; i < systemObj.length; i++) {
			systemObj[i].setPaintObj(p, frontChara, targetChara, offSet, time);
		}
	}

	/**
	 * Only the two special ring objects are painted in the pass that runs without KO.
	 */
	final void setNoKOPaintObj(PaintObj p, Chara frontChara, Chara targetChara,
			int[] offSet, int time) {
		for (int i = 0; i < systemObj.length; i++) {
			if (systemObj[i].link == SystemObj.SPECIAL_RING1p
					|| systemObj[i].link == SystemObj.SPECIAL_RING2p) {
				systemObj[i].setPaintObj(p, frontChara, targetChara, offSet,
						time);
			}
		}
	}

	final void setKOPaintObj(PaintObj p, Chara frontChara, Chara targetChara,
			int[] offSet, int time) {
		// The KO pass paints the battle demo and every link from ROUND upward.
		for (int i = 0; i < systemObj.length; i++) {
			if (systemObj[i].link == SystemObj.BATTLE_DEMO
					|| SystemObj.ROUND <= systemObj[i].link) {
				systemObj[i].setPaintObj(p, frontChara, targetChara, offSet,
						time);
			}
		}
	}

	/**
	 * Sums the maximum of each active object and adds the hit and ground object maxima.
	 */
	public int getMaxPaintObj() {
		int num = 0;
		for (int i = 0; i < systemObj.length; i++) {
			num += systemObj[i].getMaxPaintObj();
		}
		return num + SystemHitObj.getMaxHitPaintObj()
				+ SystemGroundObj.getMaxGroundPaintObj();
	}
}
