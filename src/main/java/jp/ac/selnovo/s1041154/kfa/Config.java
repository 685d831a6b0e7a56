/*
 * Keeps the game's saved settings and finds character and skin folders on disk. A Config is either
 * built with defaults or read by load from a zip file with one serialized entry named "config",
 * which is the layout save writes. After reading, load grows the reserve arrays to the lengths
 * KfAlpha expects and replaces missing joypad tables and unusable skins. searchCharaPath walks
 * charaPath to rebuild charaFileList, and setCharaPath asks for a directory when there is no
 * usable path. getInput turns each player's control value into an input object built from the
 * stored key or joypad tables.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;

final class Config implements Serializable{
    /**
     * Speed levels run from slowest up to no weight; weight starts at NOMAL.
     */
    static final int
	SLOWEST=0,SLOW2=1,SLOW1=2,NOMAL=3,
	FAST1=4,FAST2=5,FAST3=6,FAST4=7,NO_WEIGHT=8;
    /**
     * These are the values stored in control[player]; getInput also uses KEYBOARD1 and KEYBOARD2
     * directly as indexes into keyEntry.
     */
    static final int
	KEYBOARD1=0,KEYBOARD2=1,JOYPAD1=2,JOYPAD2=3;
    static final int
	STAGE_RASTER=0, STAGE_OBJ=1, STAGE_BMP=2;

    CharaFile[] charaFileList;
    JoyEntry[][] joyEntry=new JoyEntry[2][];
    KeyEntry[][] keyEntry=new KeyEntry[2][];
    File charaPath;
    CharaFile skinDir;
    /**
     * selectNo is each player's index into charaFileList; control holds one of the KEYBOARD/JOYPAD
     * constants for each player.
     */
    int[] selectNo=new int[2],control=new int[2];
    int stageType,weight=NOMAL,winset=2,time=2,difficulty=1;
    int windowScale,fpsRate;
    boolean useAlpha,fullScreen, gohkiMode, guardDamage,cutEffect;
    long installDate;
    int  playCount, battleCount;
    String fontName;

    //reserve
    String[] stringReserve;
    /**
     * The reserve arrays are sized by KfAlpha's LENGTH constants, and load pads shorter saved
     * arrays up to those sizes.
     */
    int[] numberReserve;
    boolean[] flagReserve;

    Config(){
	selectNo[0]=selectNo[1]=0;
	control[0]=KEYBOARD1;control[1]=KEYBOARD2;
	stageType=STAGE_RASTER;
	useAlpha =true;
	fullScreen=false;
	installDate=System.currentTimeMillis();
	fontName="Impact";
	gohkiMode =false;
	fpsRate  =1;
	windowScale=1;
	guardDamage =true;
	cutEffect=false;
	playCount=battleCount=0;

	numberReserve=new int[KfAlpha.numberReserveLENGTH];
	flagReserve=new boolean[KfAlpha.flagReserveLENGTH];
	stringReserve=new String[KfAlpha.stringReserveLENGTH];

	numberReserve[KfAlpha.configBgmType]=3;
	numberReserve[KfAlpha.configLocalPort]=KfAlpha.configConnectPortDefault;
	numberReserve[KfAlpha.configConnectPort]=KfAlpha.configConnectPortDefault;
	stringReserve[KfAlpha.configConnectAddress]=KfAlpha.configConnectAddressDefault;

	keyEntry[0]=KeyEntry.getDefaultKeyEntry(0);
	keyEntry[1]=KeyEntry.getDefaultKeyEntry(1);
	// Joypad tables are only built when winUtil exists; player 0 switches to JOYPAD1 only if
	// joypad 0 reports at least one button.
	if(KfAlpha.kfa.winUtil!=null){
	    if(0<KfAlpha.kfa.winUtil.getMaxJoypadButtons(0))
		control[0]=JOYPAD1;
	    joyEntry[0]=JoyEntry.getDefaultJoyEntry(KfAlpha.kfa.winUtil,0);
	    joyEntry[1]=JoyEntry.getDefaultJoyEntry(KfAlpha.kfa.winUtil,1);
	}
	// skinDir is still null here, so getSkinDirs returns the sorted skin folders, or only
	// CharaFile.currentDir when none are found.
	setSkinDir(getSkinDirs()[0]);
    }

    static final Config load(){
	// kfalpha15.cfg is read first and kfalpha14.cfg is the fallback; save always writes the 15
	// name.
	File file=new File("kfalpha15.cfg");
	if(!file.exists()){
	    file=new File("kfalpha14.cfg");
	    if(!file.exists()){
		System.err.println("設定ファイルが見つかりません、新規に作成します。");
		return new Config();
	    }
	}

	// Any exception while reading ends in the catch, and a default Config is returned.
	try(ZipFile zipFile=new ZipFile(file)){
	    ObjectInputStream in=new ObjectInputStream(
		zipFile.getInputStream(zipFile.getEntry("config")));
	    Config newObject=(Config)in.readObject();
	    in.close();

	    //予約領域チェック
	    if(newObject.numberReserve.length<KfAlpha.numberReserveLENGTH){
		int[] num=new int[KfAlpha.numberReserveLENGTH];
		System.arraycopy(newObject.numberReserve,0, num,0,
				 newObject.numberReserve.length);
		if(newObject.numberReserve.length<=0) num[0]=3;
		if(newObject.numberReserve.length<=1) num[1]=KfAlpha.configConnectPortDefault;
		if(newObject.numberReserve.length<=2) num[2]=KfAlpha.configConnectPortDefault;
		newObject.numberReserve=num;
	    }
	    if(newObject.flagReserve.length<KfAlpha.flagReserveLENGTH){
		boolean[] flag=new boolean[KfAlpha.flagReserveLENGTH];
		System.arraycopy(newObject.flagReserve,0, flag,0,
				 newObject.flagReserve.length);
		newObject.flagReserve=flag;
	    }
	    if(newObject.stringReserve.length<KfAlpha.stringReserveLENGTH){
		String[] str=new String[KfAlpha.stringReserveLENGTH];
		System.arraycopy(newObject.stringReserve,0, str,0,
				 newObject.stringReserve.length);
		if(newObject.stringReserve.length<=0)
		    str[0]=KfAlpha.configConnectAddressDefault;
		newObject.stringReserve=str;
	    }

	    // Keeps only the low two bits, so slot 0 stays in 0..3; a stored 7 becomes 3 and a stored
	    // 4 becomes 0.
	    newObject.numberReserve[0]&=0x03;
	    if(newObject.joyEntry[0]==null || newObject.joyEntry[0].length==0)
		newObject.joyEntry[0]=JoyEntry.getDefaultJoyEntry(KfAlpha.kfa.winUtil,0);
	    if(newObject.joyEntry[1]==null || newObject.joyEntry[1].length==0)
		newObject.joyEntry[1]=JoyEntry.getDefaultJoyEntry(KfAlpha.kfa.winUtil,1);
	    // The skin is reset to the first found one when it is null, has no skin.lst, or is the
	    // current directory itself.
	    if(newObject.skinDir==null
	       || !newObject.skinDir.getFile("skin.lst").exists()
	       || newObject.skinDir.charaDir
	       .equals(CharaFile.currentDir.charaDir))
		newObject.setSkinDir(newObject.getSkinDirs()[0]);
	    return newObject;
	}catch(Exception e){
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	}
	return new Config();
    }

    final void save(){
	// try-with-resources closes the zip stream, which also ends the "config" entry.
	try(ZipOutputStream zipOutputStream=new ZipOutputStream(
		new FileOutputStream("kfalpha15.cfg"))){
	    try{
		// If the level is refused, the stream keeps its default compression.
		zipOutputStream.setLevel(Deflater.BEST_COMPRESSION);
	    }catch(IllegalArgumentException e){}
	    zipOutputStream.putNextEntry(new ZipEntry("config"));
	    ObjectOutputStream out=new ObjectOutputStream(zipOutputStream);
	    out.writeObject(this);
	    out.flush();
	    out.close();
	}catch(Exception e){
	    System.err.println(e.getMessage());
	    e.printStackTrace();
	}
    }

    /**
     * player is 0 or 1; a control value that matches no constant gives a plain Input.
     */
    Input getInput(int player){
	if(control[player]==KEYBOARD1)
	    return new KeyInput(keyEntry[KEYBOARD1]);
	if(control[player]==KEYBOARD2)
	    return new KeyInput(keyEntry[KEYBOARD2]);
	if(control[player]==JOYPAD1)
	    return new JoyInput(0,joyEntry[0]);
	if(control[player]==JOYPAD2)
	    return new JoyInput(1,joyEntry[1]);
	return new Input();
    }

    public final void setCharaPath(){
	// retry records that there was no usable path before the dialog, and it decides whether a
	// cancel ends the program.
	boolean retry=(charaPath==null || !charaPath.exists());
	if(retry)
	    charaPath=new File(System.getProperty("user.dir"));
	File dir=charaPath.getParentFile();
	if(dir==null) dir=charaPath;
	JFileChooser chooser=new JFileChooser();
        chooser.setDialogTitle("キャラクタサーチするディレクトリを選択");
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	chooser.setCurrentDirectory(dir);
	chooser.setSelectedFile(charaPath);
	if(chooser.showOpenDialog(null)
	   ==JFileChooser.APPROVE_OPTION){
	    charaPath=chooser.getSelectedFile().getAbsoluteFile();
	    searchCharaPath();
	    // After the user picks a directory and the list is rebuilt, every entry is marked as not
	    // new.
	    if(charaFileList!=null && 0<charaFileList.length){
		for(int i=0;i<charaFileList.length;i++)
		    charaFileList[i].isNewComer=false;
	    }
	}else{
	    if(retry || charaFileList==null || charaFileList.length<=0){
		System.err.println("検索用パスが指定されませんでした。");
		System.exit(0);
	    }
	}
    }

    final void searchCharaPath(){
	if(charaPath==null || !charaPath.exists()){
	    setCharaPath();
	    return;
	}
	// Only selections above index 0 are remembered; a selection of 0 stays 0 after the rescan.
	CharaFile[] oldSearchFile=new CharaFile[2];
	if(charaFileList!=null){
	    if(0<selectNo[0] && selectNo[0]<charaFileList.length)
		oldSearchFile[0]=charaFileList[selectNo[0]];
	    if(0<selectNo[1] && selectNo[1]<charaFileList.length)
		oldSearchFile[1]=charaFileList[selectNo[1]];
	}
	// All CharaFile objects created in one scan share this one timestamp as tmpID.
	Vector searchEndDirs=new Vector(100,50);
	searchPath(charaPath,searchEndDirs,System.currentTimeMillis());
	charaFileList=new CharaFile[searchEndDirs.size()];
	for(int i=0;i<searchEndDirs.size();i++)
	    charaFileList[i]=(CharaFile)searchEndDirs.elementAt(i);
	Arrays.sort(charaFileList);
	if(oldSearchFile[0]!=null)
	    for(int i=0;i<charaFileList.length;i++){
		// The first entry that compares at or after the old selection is chosen, so the same entry
		// is kept when it is still present. If no entry matches, selectNo keeps its old value.
		if(0<=charaFileList[i].compareTo(oldSearchFile[0])){
		    selectNo[0]=i;
		    break;
		}
	    }
	if(oldSearchFile[1]!=null)
	    for(int i=0;i<charaFileList.length;i++){
		if(0<=charaFileList[i].compareTo(oldSearchFile[1])){
		    selectNo[1]=i;
		    break;
		}
	    }
    }

    /**
     * Recurses into every subfolder and skips names starting with "_". A folder counts when it
     * holds face.bmp (case ignored). The existing CharaFile for that folder is reused if there is
     * one; otherwise chara.bmp, pattern.pat, command.lst and motion.lst must all exist.
     */
    private final void searchPath(File dir,Vector endDirs, long tmpID){
	File[] charaFile=dir.listFiles();
	if(charaFile==null) return;
	boolean reEntry=false;
	for(int i=0;i<charaFile.length;i++){
	    if(charaFile[i].getName().startsWith("_"))
		continue;
	    if(charaFile[i].isDirectory()){
		searchPath(charaFile[i],endDirs,tmpID);
	    }else if(!reEntry
		     && charaFile[i].getName().toLowerCase()
		     .equals("face.bmp")){
		dir=dir.getAbsoluteFile();
		if(charaFileList!=null){
		    int j=0;
		    for(j=0;j<charaFileList.length;j++)
			if(charaFileList[j].charaDir.equals(dir)){
			    endDirs.add(charaFileList[j]);
			    // reEntry stops any later face.bmp match in this folder from adding the same
			    // reused entry again, while subfolders are still searched.
			    reEntry=true;
			    break;
			}
		    if(reEntry) continue;
		}
		CharaFile tmp=new CharaFile(dir,tmpID);
		if(!tmp.getFile("chara.bmp").exists()
		   || !tmp.getFile("pattern.pat").exists()
		   || !tmp.getFile("command.lst").exists()
		   || !tmp.getFile("motion.lst").exists()) continue;
		endDirs.add(tmp);
	    }
	}
    }

    public final void setSkinDir(CharaFile skin){
	skinDir=skin;
	// A null skin, or one whose folder no longer exists, falls back to CharaFile.currentDir; the
	// chosen skin is marked as not new.
	if(skin==null || !skinDir.charaDir.exists())
	    skinDir=CharaFile.currentDir;
	skinDir.isNewComer=false;
    }

    public final CharaFile[] getSkinDirs(){
	Vector skinDirList=new Vector(10,5);
	File list=new File("skin");
	searchSkinDirs(list,skinDirList, System.currentTimeMillis());
	if(skinDirList.size()==0)
	    return new CharaFile[]{CharaFile.currentDir};
	CharaFile[] result;
	// If the current skin is not among those found, it is put in front so it can still be chosen;
	// the array is then sorted.
	if(skinDir==null || skinDirList.contains(skinDir)){
	    result=new CharaFile[skinDirList.size()];
	    for(int i=0;i<skinDirList.size();i++)
		result[i]=(CharaFile)skinDirList.elementAt(i);
	}else{
	    result=new CharaFile[skinDirList.size()+1];
	    result[0]=skinDir;
	    for(int i=0;i<skinDirList.size();i++)
		result[i+1]=(CharaFile)skinDirList.elementAt(i);
	}
	Arrays.sort(result);
	return result;
    }

    public final void searchSkinDirs(File dir,Vector dest, long tmpID){
	File[] charaFile=dir.listFiles();
	if(charaFile==null) return;
	for(int i=0;i<charaFile.length;i++){
	    if(charaFile[i].getName().startsWith("_"))
		continue;
	    if(charaFile[i].isDirectory()){
		searchSkinDirs(charaFile[i], dest, tmpID);
	    }else if(charaFile[i].getName().toLowerCase().equals("skin.lst")){
		// The existing skinDir object is added for its own folder, so the list holds that same
		// object.
		if(skinDir!=null
		   && skinDir.charaDir.equals(dir.getAbsoluteFile())){
		    dest.add(skinDir);
		}else{
		    dest.add(new CharaFile(dir,tmpID));
		}
	    }
	}
    }

    /**
     * sortRule is a static field, set only for this sort and then reset to -1; sorting a copy
     * leaves charaFileList in its own order.
     */
    public final synchronized
    CharaFile[] getSortCharaFileList(int sortMode){
	CharaFile[] result=new CharaFile[charaFileList.length];
	System.arraycopy(charaFileList,0, result,0, charaFileList.length);
	CharaFile.sortRule=sortMode;
	Arrays.sort(result);
	CharaFile.sortRule=-1;
	return result;
    }
}
