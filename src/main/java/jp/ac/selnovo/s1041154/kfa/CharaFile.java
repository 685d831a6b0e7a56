/*
 * Wraps one character directory and finds files in it by case-insensitive name, falling back to
 * the skin directory and then the working directory, and picking numbered variants by level. From
 * those files it loads stages, face images, music, sound clips, command text and full Chara
 * objects, whose readers run in a fixed order. The static currentDir, config and systemSprite are
 * shared by every instance; config must be set before getStage, getChara or getSkinFile2 are
 * called. The data array keeps cumulative records, which are zeroed whenever command, motion or
 * enemy list files turn out newer than installDate.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.SoftReference;

/**
 * Instances sort by one record column chosen through the static sortRule, or by directory path
 * when no valid column is selected.
 */
final class CharaFile implements Serializable, Comparable {
	
	/**
	 * Indices into data; dataLENGTH is the array size that the two constructors taking a directory
	 * allocate.
	 */
	static final int PLAY_COUNT = 0;
	static final int CLEAR_COUNT = 1;
	static final int ROUND_COUNT = 2;
	static final int ROUND_WIN_COUNT = 3;
	static final int ENEMY_ROUND_COUNT = 4;
	static final int ENEMY_ROUND_WIN_COUNT = 5;
	static final int DEMO_ROUND_COUNT = 6;
	static final int DEMO_ROUND_WIN_COUNT = 7;
	static final int HISCORE = 8;
	static final int dataLENGTH = 9;

	/**
	 * Built with the no-argument constructor, so it points at the working directory with data left
	 * null; it is the last fallback for file lookups.
	 */
	static transient CharaFile currentDir = new CharaFile();
	static transient SystemSprite systemSprite;
	static transient Config config;
	/**
	 * Soft cache of the skin face, shared by all instances and rebuilt by getSkinFaceData once it
	 * is cleared.
	 */
	static transient SoftReference defaultFaceBuffer;
	
	/**
	 * Any value outside 0 to dataLENGTH-1, such as this -1, makes compareTo order by directory
	 * path.
	 */
	static transient int sortRule = -1;
	
	transient boolean isNewComer = false;	//new or updated character
	final File charaDir;		//character data directory
	long installDate;			//installation date with modified date
	int data[];					//cumulative records
	transient SoftReference faceBuffer;
	
	
	public CharaFile(){
		charaDir = new File(".");
	}

	
	public CharaFile(File charaDir){
		this.charaDir = charaDir.getAbsoluteFile();
		data = new int[dataLENGTH];
	}
	
	
	public CharaFile(File charaDir, long installDate){
		this.charaDir = charaDir.getAbsoluteFile();
		this.installDate = installDate;
		this.isNewComer = true;
		data = new int[dataLENGTH];
	}
	
	
	/**
	 * Returns the difference of the two records: with sortRule 8 and hiscores 500 and 300 the
	 * result is 200, so the first sorts after the second.
	 */
	public int compareTo(Object c){
		if(0 <= sortRule && dataLENGTH > sortRule){
			return data[sortRule] - ((CharaFile)c).data[sortRule];
		}else{
			return charaDir.compareTo(((CharaFile)c).charaDir);
		}
	}
	
	
	/**
	 * Uses the skin directory when one is configured; without one, names resolve against the
	 * working directory.
	 */
	public static final File getSkinFile(String filename){
		if(config != null && config.skinDir != null){
			return config.skinDir.getFile(filename);
		}else{
			return currentDir.getFile(filename, false);
		}
	}

	
	public final String getPath(){
		return charaDir.getAbsolutePath();
	}
	
	
	public final File getFile(String filename){
		return getFile(filename, false);
	}

	
	/**
	 * Unlike getFile, this returns null on any failed step instead of a fallback path, and it
	 * needs config.skinDir to be set.
	 */
	public static final File getSkinFile2(String filename){
		int i;
		File dir = config.skinDir.charaDir;
		String fn = filename.toLowerCase().replace('/', File.separatorChar).replace('\\', File.separatorChar);
		
		// Each pass matches one path component against the current directory's listing. For
		// "bgm1.mp3" an entry "bgm" is a prefix, but the next character '1' is not a separator, so
		// the search moves on; an entry "bgm1.mp3" matches in full and is returned if it is a
		// regular file.
		while(fn != null){
			String[] fl = dir.list();
			if(fl == null || fl.length == 0){
				return null;
			}
			for(i=0; i!=fl.length; i++){
				if(fn.startsWith(fl[i].toLowerCase())){
					if(fn.length() == fl[i].length()){
						dir = new File(dir, fl[i]);
						if(dir.isFile()){
							return dir;
						}else{
							return null;
						}
					}else if(fn.charAt(fl[i].length()) == File.separatorChar){
						dir = new File(dir, fl[i]);
						fn = fn.substring(fl[i].length() + 1);
						break;
					}
				}
			}
			// No entry matched the remaining path, so the file is absent.
			if(i == fl.length){
				return null;
			}
		}
		return null;
	}
	
	
	/**
	 * Walks the path the same way as getSkinFile2, but a failed step only ends the walk so that
	 * the fallback below can run. When fromDefault is false and this is not the skin directory,
	 * the result is charaDir plus filename as given, which may not exist; callers test exists().
	 */
	public final File getFile(String filename, boolean fromDefault){
		File dir = this.charaDir;
		String fn = filename.toLowerCase().replace('/', File.separatorChar).replace('\\', File.separatorChar);
		
		while(fn != null){
			String[] fl = dir.list();
			if(fl == null || fl.length == 0){
				break;
			}
			int i;
			for(i=0; i!=fl.length; i++){
				if(fn.startsWith(fl[i].toLowerCase())){
					if(fn.length() == fl[i].length()){
						dir = new File(dir, fl[i]);
						if(dir.isFile()){
							return dir;
						}else{
							// The full name matched but is a directory, so the search stops here.
							fn = null;
							break;
						}
					}else if(fn.charAt(fl[i].length()) == File.separatorChar){
						dir = new File(dir, fl[i]);
						fn = fn.substring(fl[i].length() + 1);
						break;
					}
				}
			}
			if(i == fl.length){
				fn = null;
			}
		}

		// The skin directory falls back to the working directory rather than getSkinFile, which
		// would resolve to the skin directory again and recurse; the working directory itself
		// has nowhere further to fall back to.
		if(config != null && this == config.skinDir && this != currentDir){
			return currentDir.getFile(filename , false);
		}else if(fromDefault){
			return getSkinFile(filename);
		}else{
			return new File(this.charaDir, filename);
		}
	}
	
	
	/**
	 * Level 0 to 3 becomes 1 to 4. If a "3" or "4" variant exists, level 3 or 4 takes its own
	 * variant and the other levels try their own number. Otherwise levels pair up through
	 * (level+1)/2. With no 3 or 4 file, input 0 becomes level 1 and reads "stage1.dat", and input
	 * 3 becomes level 4 and reads "stage2.dat". A missing numbered file falls back to the
	 * unnumbered name.
	 */
	public final File getFile(String preffix, String suffix, int level){
		if(0 <= level && 3 >= level){
			level++;
			File f;
			
			f = getFile(preffix + 3 + suffix);
			File f2 = getFile(preffix + 4 + suffix);
			if(f.exists() || f2.exists()){
				if(level == 3 && f.exists()){
					return f;
				}
				if(level == 4 && f2.exists()){
					return f2;
				}
				f = getFile(preffix + level + suffix);
			}else{
				f = getFile(preffix + ((level+1)/2) + suffix);
			}
			if(f.exists()){
				return f;
			}else{
				return getFile(preffix + suffix);
			}
		}else{
			return getFile(preffix + suffix);
		}
	}

	
	public final File getDir(){
		return charaDir;
	}
	
	
	public final String getName(){
		return charaDir.getName();
	}
	
	
	/**
	 * Tries these in order: the character's level-numbered .dat (only when stageType is 0), then
	 * its .bmp, then the skin stage.dat and stage.bmp. An IOException at one step moves on to the
	 * next.
	 */
	public final StageData getStage(){
		if(config.stageType == 0){
			File f = getFile("stage", ".dat", 0);
			if(f.exists()){
				try{
					return StageData.load(f);
				}catch(IOException e){}
			}
		}
		File f = getFile("stage", ".bmp", 0);
		if(f.exists()){
			try{
				return StageData.loadBmpStage(f);
			}catch(IOException e){}
		}
		if(config.stageType == 0){
			f = CharaFile.getSkinFile("stage.dat");
			if(f.exists()){
				try{
					return StageData.load(f);
				}catch(IOException e){}
			}
		}
		f = CharaFile.getSkinFile("stage.bmp");
		if(f.exists()){
			try{
				return StageData.loadBmpStage(f);
			}catch(IOException e){}
		}
		try{
			// Last resort is a blank 320x480 indexed image whose palette holds a single grey
			// entry. If even that fails, the program exits.
			return StageData.loadBmpStage(new BufferedImage(320, 480, BufferedImage.TYPE_BYTE_INDEXED, 
				new IndexColorModel(8, 1, new int[]{0xff888888}, 0, false, -1, DataBuffer.TYPE_BYTE)));
		}catch(IOException e){
			e.printStackTrace();
			System.err.println(e.getMessage());
			System.err.println("デフォルトステージを作成できませんでした");
			System.exit(0);
		}
		return null;
	}
	
	
	/**
	 * Looks only for the character's stage file with this number, in the same .dat then .bmp
	 * order, and returns def when neither loads.
	 */
	public final StageData getStage(StageData def, int stageCount){
		
		if(config.stageType == 0){
			File f = getFile("stage" + stageCount + ".dat");
			if(f.exists()){
				try{
					return StageData.load(f);
				}catch(IOException e){}
			}
		}
		File f = getFile("stage" + stageCount + ".bmp");
		if(f.exists()){
			try{
				return StageData.loadBmpStage(f);
			}catch(IOException e){
				return def;
			}
		}
		return def;
	}
	
	
	/**
	 * Serves the soft-cached face if it is still held. Otherwise, for a character not already
	 * marked new, this first rescans the directory exactly as getChara does, so that changed list
	 * files reset the records before the face is loaded.
	 */
	public final FaceData getFaceData(){
		FaceData f;
		if(faceBuffer != null){
			f = (FaceData)faceBuffer.get();
			if(f != null){
				return f;
			}
		}
		if(!isNewComer){
			try{
				File[] list = charaDir.listFiles();
				if(list != null){
					long date = installDate;
					long modified = installDate;
					for(int i = 0; i<list.length; i++){
						// Only files changed since installDate count. Names like command.lst, or
						// the same name with a digit 1 to 5 before ".lst", mark the character as
						// updated. Names starting with motion or enemy of the matching lengths
						// count the same way. Any other file only advances the modified time.
						if(!list[i].isDirectory() && installDate < list[i].lastModified()){
							String fn = list[i].getName().toLowerCase(); 
							if((fn.endsWith(".lst") && fn.startsWith("command") && (fn.length() == "command.lst".length()
								|| (fn.length() == "command.lst".length()+1 && '1' <= fn.charAt(fn.length()-(".lst".length()+1)) && fn.charAt(fn.length()-(".lst".length()+1)) <= '5')
							))||(fn.startsWith("motion") && (fn.length() == "motion.lst".length()
								|| (fn.length() == "motion.lst".length()+1 && '1' <= fn.charAt(fn.length()-(".lst".length()+1)) && fn.charAt(fn.length()-(".lst".length()+1)) <= '5')
							))||(fn.startsWith("enemy") && (fn.length() == "enemy.lst".length()
								|| (fn.length() == "enemy.lst".length()+1 && '1' <= fn.charAt(fn.length()-(".lst".length()+1)) && fn.charAt(fn.length()-(".lst".length()+1)) <= '5')
							))){
								date = Math.max(date, list[i].lastModified());
							}else{
								modified = Math.max(modified, list[i].lastModified());
							}
						}
					}
					// List changes are applied first and zero every record. The later check then
					// moves installDate forward for other files without a reset.
					if(installDate < date){
						installDate = date;
						isNewComer = true;
						for(int i=0; i<data.length; i++){
							data[i] = 0;	//reset data
						}
					}
					if(installDate < modified){
						installDate = modified;
					}
				}
			}catch(SecurityException e){
			}

		}
		try{
			faceBuffer = new SoftReference(f = new FaceData(getFile("face" + ".bmp"), true));
		}catch(IOException e){
			// A missing or unreadable face.bmp gives the shared skin face, which is not stored in
			// faceBuffer.
			return getSkinFaceData();
		}
		return f;
	}
	
	
	/**
	 * Only level 4 uses the cached plain face.bmp. Other levels load an uncached level variant
	 * each call.
	 */
	public final FaceData getFaceData(int level){
		if(level == 4){
			return getFaceData();
		}
		try{
			return new FaceData(getFile("face", ".bmp", level), true);
		}catch(IOException e){
			return getSkinFaceData();
		}
	}
	
	
	/**
	 * Returns null when the skin face cannot be read.
	 */
	public static final FaceData getSkinFaceData(){
		FaceData f;
		if(defaultFaceBuffer != null){
			f = (FaceData)defaultFaceBuffer.get();
			if(f != null){
				return f;
			}
		}
		try{
			defaultFaceBuffer = new SoftReference(f = new FaceData(CharaFile.getSkinFile("face" + ".bmp"), true));
		}catch(IOException e){
			return null;
		}
		return f;
	}
	
	
	/**
	 * Returns eight slots that pair music with intro for each format in order mp3, ogg, wav, mid:
	 * [bgm.mp3, intro.mp3, bgm.ogg, ...]. Slots for missing files are null.
	 */
	public final File[] getBGMFiles(int round){			// null is okay
		
		File[] f = {
			getFile("bgm"+round+".mp3"),
			getFile("bgm"+round+".ogg"),
			getFile("bgm"+round+".wav"),
			getFile("bgm"+round+".mid"),
			getFile("intro"+round+".mp3"),
			getFile("intro"+round+".ogg"),
			getFile("intro"+round+".wav"),
			getFile("intro"+round+".mid"),
		};
		
		// No numbered music exists for this round. Only round 1 falls back, first to the
		// character's unnumbered files and then to the skin; any other round returns null.
		if(!f[0].exists() && !f[1].exists() && !f[2].exists() && !f[3].exists()){
			if(round == 1){
				File[] g = {
					getFile("intro"+".mp3"),
					getFile("intro"+".ogg"),
					getFile("intro"+".wav"),
					getFile("intro"+".mid"),
					getFile("bgm"+".mp3"),
					getFile("bgm"+".ogg"),
					getFile("bgm"+".wav"),
					getFile("bgm"+".mid"),
				};
				if(!g[4].exists() && !g[5].exists() && !g[6].exists() && !g[7].exists()){
					return getSkinBGMFiles(-1);
				}else{
					g = new File[]{
						g[4].exists() ? g[4] : null,
						g[0].exists() ? g[0] : null,
						g[5].exists() ? g[5] : null,
						g[1].exists() ? g[1] : null,
						g[6].exists() ? g[6] : null,
						g[2].exists() ? g[2] : null,
						g[7].exists() ? g[7] : null,
						g[3].exists() ? g[3] : null,
					};
					return g;
				}
			}else{
				return null;
			}
		}
		// An intro is kept only when its music file of the same format exists and both resolve to
		// the same parent directory.
		f = new File[]{
			f[0].exists() ? f[0] : null,
			f[0].exists() && f[4].exists() && f[0].getParent().equals(f[4].getParent()) ? f[4] : null,
			f[1].exists() ? f[1] : null,
			f[1].exists() && f[5].exists() && f[1].getParent().equals(f[5].getParent()) ? f[5] : null,
			f[2].exists() ? f[2] : null,
			f[2].exists() && f[6].exists() && f[2].getParent().equals(f[6].getParent()) ? f[6] : null,
			f[3].exists() ? f[3] : null,
			f[3].exists() && f[7].exists() && f[3].getParent().equals(f[7].getParent()) ? f[7] : null,
		};
		return f;
	}
	
	
	/**
	 * A negative stage selects the unnumbered names. Skin files found through getSkinFile2 win;
	 * otherwise the working directory is tried. The result uses the same music/intro pair layout
	 * as getBGMFiles, and is null when no music file exists.
	 */
	public static final File[] getSkinBGMFiles(int stage){		//null is okay
		String st = stage < 0 ? "" : stage + "";
		File[] sf = {
			CharaFile.getSkinFile2("bgm" + st + ".mp3"),
			CharaFile.getSkinFile2("bgm" + st + ".ogg"),
			CharaFile.getSkinFile2("bgm" + st + ".wav"),
			CharaFile.getSkinFile2("bgm" + st + ".mid"),
			CharaFile.getSkinFile2("intro" + st + ".mp3"),
			CharaFile.getSkinFile2("intro" + st + ".ogg"),
			CharaFile.getSkinFile2("intro" + st + ".wav"),
			CharaFile.getSkinFile2("intro" + st + ".mid"),
		};
		if(sf[0] == null && sf[1] == null && sf[2] == null && sf[3] == null){
			File[] f = {
				currentDir.getFile("bgm" + st + ".mp3"),
				currentDir.getFile("bgm" + st + ".ogg"),
				currentDir.getFile("bgm" + st + ".wav"),
				currentDir.getFile("bgm" + st + ".mid"),
				currentDir.getFile("intro" + st + ".mp3"),
				currentDir.getFile("intro" + st + ".ogg"),
				currentDir.getFile("intro" + st + ".wav"),
				currentDir.getFile("intro" + st + ".mid"),
			};
			if(!f[0].exists() && !f[1].exists() && !f[2].exists() && !f[3].exists()){
				return null;
			}else{
				f = new File[]{
					f[0].exists() ? f[0] : null,
					f[4].exists() ? f[4] : null,
					f[1].exists() ? f[1] : null,
					f[5].exists() ? f[5] : null,
					f[2].exists() ? f[2] : null,
					f[6].exists() ? f[6] : null,
					f[3].exists() ? f[3] : null,
					f[7].exists() ? f[7] : null,
				};
				return f;
			}
		}else{
			return new File[]{
				sf[0],
				sf[4],
				sf[1],
				sf[5],
				sf[2],
				sf[6],
				sf[3],
				sf[7],
			};
		}
	}


	/**
	 * charaNo serves as the variant level for select.wav. Any failure, including a missing file,
	 * gives null.
	 */
	public final AlphaClip getSelectClip(int charaNo){
		try {
			return new AlphaClip(getFile("select", ".wav", charaNo).toURL());
		}catch(Exception e) {
			return null;
		}
	}


	public final AlphaClip getContinueClip(int charaNo){
		try {
			return new AlphaClip(getFile("continue", ".wav", charaNo).toURL());
		}catch(Exception e) {
			return null;
		}
	}


	public final String[] getCommandStr(int cmdLevel){
		try{
			return new CommandlistNoteReader(this, cmdLevel).read();
		}catch(IOException e){
			return null;
		}
	}


	public final EnemyInput getEnemyInput(Chara chara, int enemyLv, int dullness) {
		return new EnemylistReader(this, dullness).read(chara, enemyLv);
	}
	

	/**
	 * Rescans list-file dates like getFaceData, then builds the parts in dependency order:
	 * voicelist, motion (needs voicelist), commandlist (needs motion and its maxShotNum), and
	 * sprite (needs the shadow colour and commandlist).
	 */
	public final Chara getChara(int charaNo, int cmdLevel){
		int shadowR, shadowG, shadowB;
		int[] maxShotNum;
		int[] remainShotLv;
		double gravity;
		double lifeRate;
		Voicelist voicelist;
		Sprite sprite;
		Commandlist commandlist;
		BufferedImage[] finish;
		
		shadowB = 255;
		shadowG = shadowR = 0;
		gravity = 10;
		lifeRate = 100;
		maxShotNum = null;
		remainShotLv = null;
		voicelist = null;


		try{
			File[] list = charaDir.listFiles();
			if(list != null){

				long date = installDate;
				long modified = installDate;

				for(int i = 0; i<list.length; i++){
					if(!list[i].isDirectory() && installDate < list[i].lastModified()){
						String fn = list[i].getName().toLowerCase();
						if((fn.endsWith(".lst") && fn.startsWith("command")
							&& (fn.length() == "command.lst".length()
								|| (fn.length() == "command.lst".length()+1
									&& '1' <= fn.charAt(fn.length()-(".lst".length()+1))
									&& fn.charAt(fn.length()-(".lst".length()+1)) <= '5'
								)
							)
						)||(fn.startsWith("motion")
							&& (fn.length() == "motion.lst".length()
								|| (fn.length() == "motion.lst".length()+1
									&&'1' <= fn.charAt(fn.length()-(".lst".length()+1))
									&& fn.charAt(fn.length()-(".lst".length()+1)) <= '5'
								)
							)
						)||(fn.startsWith("enemy")
							&& (fn.length() == "enemy.lst".length()
								|| (fn.length() == "enemy.lst".length()+1 && '1' <= fn.charAt(fn.length()-(".lst".length()+1)) && fn.charAt(fn.length()-(".lst".length()+1)) <= '5'
								)
							)
						)){
							date = Math.max(date, list[i].lastModified());
						}else{
							modified = Math.max(modified, list[i].lastModified());
						}
					}
				}
				if(installDate < date){	//キャラリストの更新
					installDate = date;
					isNewComer = true;
					for(int i=0; i<data.length; i++){
						data[i] = 0;	//データリセット
					}
				}
				if(installDate < modified){
					installDate = modified;
				}
			}
		}catch(SecurityException e){
		}


		// Loading returns null as soon as KfAlpha.kfa or its tmpThread is null, so it stops
		// between steps once either is cleared. Any IOException also gives null.
		try{
			if(KfAlpha.kfa == null || KfAlpha.kfa.tmpThread == null){
				return null;
			}
			voicelist = new VoicelistReader(this, cmdLevel).read();
			if(KfAlpha.kfa == null || KfAlpha.kfa.tmpThread == null){
				return null;
			}
			MotionlistReader motion = new MotionlistReader(voicelist, this, cmdLevel);
			motion.read();
			if(KfAlpha.kfa == null || KfAlpha.kfa.tmpThread == null){
				return null;
			}

			// These replace the defaults set above. Because every failure returns null, Chara is
			// always built from the motion values.
			shadowR = motion.getShadowR();
			shadowG = motion.getShadowG();
			shadowB = motion.getShadowB();
			remainShotLv = motion.getRemainShotLv();
			gravity = motion.getGravity();
			lifeRate = motion.getLifeRate();
			maxShotNum = motion.getMaxShotNum();
			CommandlistReader cl = new CommandlistReader(motion, this, maxShotNum, cmdLevel);
			if(KfAlpha.kfa == null || KfAlpha.kfa.tmpThread == null){
				return null;
			}
			commandlist = cl.read();
			if(KfAlpha.kfa == null || KfAlpha.kfa.tmpThread == null){
				return null;
			}
			sprite = new SpriteReader(this, cmdLevel).read(
				shadowR, shadowG, shadowB, commandlist
			);
		}catch(IOException e){
			System.err.println(e.getMessage());
			e.printStackTrace();
			return null;
		}
		try{
			// Uses the level-variant finish.bmp when it can be read, and otherwise the system
			// sprite's shared finish image, so systemSprite must be set first.
			finish = systemSprite.getFinishImage(getFile("finish", ".bmp", cmdLevel));
		}catch(IOException e){
			finish = systemSprite.finish;
		}

		return new Chara(sprite, commandlist, voicelist, charaNo, gravity, lifeRate, maxShotNum, remainShotLv, finish);
	}
}
