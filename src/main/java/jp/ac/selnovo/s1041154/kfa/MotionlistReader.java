/*
 * Builds the table of character motions from two list files: first the shared skin list, then the
 * character's own, where a numbered entry replaces the same number from before. fileRead parses
 * each file in three parts: a header line of life and shot-count settings, one line of shadow
 * colour and gravity, then one motion per line. A numbered line starts a motion, a "-" line
 * appends a frame to its next chain, and a "+" line layers an extra frame over its latest frame.
 * Next and hit motion numbers go into two side maps keyed by Motion and become references only
 * after both files are read, so a line may name a motion that is defined later. Header values,
 * shadow, gravity and the motion map are read back through getters once read() returns.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class MotionlistReader extends ListReader{
  final static int initialCapacity = 2000;
  final static int depthRate = 4;

  /**
   * Skin-wide list and the character's own list, read in that order by read().
   */
  File motFile1,motFile2;
  /**
   * Motion number to the head Motion of that number; a later file or line with the same number
   * overwrites the entry.
   */
  IntMap motMap;
  /**
   * Each created Motion mapped to its raw next or hit number, kept until read() turns the numbers
   * into Motion references.
   */
  HashMap nextmotMap,hitmotMap;
  /**
   * Motion numbers already seen in the file being parsed; it is cleared between the two files, so
   * a second definition counts as a duplicate only within one file.
   */
  HashSet chkOvrSet;
  Voicelist voicelist;
  /**
   * Shared empty rectangle that getRectValue returns for an all-zero field.
   */
  Rectangle nullRect;

  /**
   * One entry per shot slot, filled from the header; shot digit n on a motion line is valid only
   * if slot n-1 exists here with a count above zero.
   */
  int[] maxShotNum = new int[]{5};
  int[] remainShotLv = new int[]{0};
  int shadowR,shadowG,shadowB;
  /**
   * lifeRate is a percentage; it stays 100 unless the header or shadow line sets it.
   */
  double gravity,lifeRate = 100.0;

  MotionlistReader(Voicelist voicelist,CharaFile file,int charaNo){
    // The reflect motion is built once and shared; hit motions written with a leading "e" point to
    // it instead of a numbered motion.
    if(Motion.refrectMot==null){
      Rectangle nullRect = new Rectangle();
      Rectangle bodyrect = new Rectangle(-18,-96,36,96);
      Motion.refrectMot = new Motion(0,20,0,-1,null,0,1,0,1,-1,-1,9,false,0L,9,-1,0,0,1,0,0,(byte)0,0,0,0,bodyrect,nullRect,nullRect,false,false,null,0,0);
    }

    this.voicelist = voicelist;

    motFile1 = CharaFile.getSkinFile("motion.lst");
    motFile2 = file.getFile("motion",".lst",charaNo);
    nullRect = new Rectangle();
  }

  /**
   * Creates fresh maps, so each call rebuilds the table from both files.
   */
  final IntMap read()throws IOException{
    motMap = new IntMap(initialCapacity);
    nextmotMap = new HashMap(initialCapacity);
    hitmotMap = new HashMap(initialCapacity);
    chkOvrSet = new HashSet(initialCapacity);

    getTokenizer(motFile1);
    fileRead();

    // Clearing here makes redefining a skin number in the character file a plain replacement, not
    // a duplicate.
    chkOvrSet.clear();

    getTokenizer(motFile2);
    fileRead();
    close();

    // Resolves only the links that parsing left unset; hit links of reflect motions and next links
    // made by "-" or "+" lines are left as they are.
    Iterator it = nextmotMap.keySet().iterator();
    while(it.hasNext()){
      Motion motion = (Motion)it.next();
      if(motion.nextMot == null){
        int key = ((Integer)nextmotMap.get(motion)).intValue();
        Motion mot = null;
        while((mot = (Motion)motMap.get(key)) == null && 0 <= key && key <= motMap.getMaxKey())key++;
        // If nothing is found, the motion's next is itself, so it repeats.
        motion.nextMot = mot!=null ? mot : motion;
      }
        
      if(motion.hitMot == null){
        int key = ((Integer)hitmotMap.get(motion)).intValue();
        Motion mot = null;
        while((mot = (Motion)motMap.get(key)) == null && 0 <= key && key <= motMap.getMaxKey())key++;
        // Unlike next, a hit number that finds nothing leaves hitMot null.
        motion.hitMot = mot;
      }
    }
    return motMap;
  }

  /**
   * Parses one list file from the tokenizer prepared by getTokenizer; does nothing when no
   * tokenizer is set.
   */
  final void fileRead()throws IOException{
    if(tokenizer==null)return;
    //LIFE
    boolean flag;
    // Skips lines until one yields a token; that first such line is the header.
    do{
      lineScanReady();
      flag = false;
      String lifestr = getStrTokenOpt(':');
      while(checkScanLine()){
        flag = true;
        // A "life" key takes the next token as the value: a plain number is scaled so 135 becomes
        // 100, while "75%" sets 75 directly.
        if(lifestr.toLowerCase().endsWith("life")){
          double life = 0;
          double exp = 1;
          lifestr = getStrTokenOpt(':');
          if(!checkScanLine())break;
          for(int i=0;i<lifestr.length();i++){
            char c = lifestr.charAt(i);
            if('0'<=c && c<='9'){
              // After a dot exp is 0.1, so "1.5" runs 1, then (10+5)*0.1 = 1.5.
              life = (life*10+(c-'0'))*exp;
              if(i == lifestr.length()-1){
                lifeRate = life*100/135.0;
                lifestr = getStrTokenOpt(':');
                break;
              }
            }else if(c!='.' || exp==0.1 || i==lifestr.length()-1){
              if(0<i){
                if(c=='%')lifeRate = life;
                else lifeRate = life*100/135.0;
              }
              break;
            }else{
              exp=0.1;
              continue;
            }
          }
        }else if(lifestr.toLowerCase().endsWith("maxshotnum")){
          boolean sloop = true;
          ArrayList shotNums = new ArrayList();
          ArrayList shotLvs = new ArrayList();
          lifestr = getStrTokenOpt(':');
          while(checkScanLine() && sloop){
            int shotNum = 0;
            int shotLv = 0;
            for(int i=0;i<lifestr.length();i++){
              char c = lifestr.charAt(i);
              // Leading "#" characters count the level, but never the last character: "##3" gives
              // level 2 and count 3, while "#" alone gives nothing.
              if(i==shotLv && c=='#' && i<lifestr.length()-1) shotLv++;
              else if('0'<=c && c<='9'){
                shotNum = shotNum*10+(c-'0');
                if(i == lifestr.length()-1){
                  shotNums.add(new Integer(shotNum));
                  shotLvs.add(new Integer(shotLv));
                  lifestr = getStrTokenOpt(':');
                  break;
                }
              }else{
                if(shotLv<i){
                  shotNums.add(new Integer(shotNum));
                  shotLvs.add(new Integer(shotLv));
                }
                sloop = false;
                break;
              }
            }
          }
          // The defaults {5} and {0} are replaced only when at least one count was read.
          if(0<shotNums.size()){
            maxShotNum = new int[shotNums.size()];
            for(int i=0;i<shotNums.size();i++)maxShotNum[i] = ((Integer)shotNums.get(i)).intValue();
            remainShotLv = new int[shotLvs.size()];
            for(int i=0;i<shotLvs.size();i++)remainShotLv[i] = ((Integer)shotLvs.get(i)).intValue();
          }
        }else{
          // With no key, the header mixes tokens: any token holding "%" sets lifeRate, the rest
          // are shot counts, and a token is cut at its first non-digit and rescanned from there.
          ArrayList shotNums = new ArrayList();
          ArrayList shotLvs = new ArrayList();
          while(checkScanLine()){
            if(lifestr.indexOf("%")!=-1){
              double life = 0;
              double exp = 1;
              for(int i=0;i<lifestr.length();i++){
                char c = lifestr.charAt(i);
                if('0'<=c && c<='9'){
                  life = (life*10+(c-'0'))*exp;
                  continue;
                }else if(c!='.' || exp==0.1 || i==lifestr.length()-1){
                  if(c=='%' && 0<i)lifeRate = life;
                  if(i == lifestr.length()-1){
                    lifestr = getStrTokenOpt(':');
                    break;
                  }
                  // Example "80%5": lifeRate becomes 80, the rest "%5" loses its leading "%", and
                  // "5" is then read as a shot count.
                  if(0<i)lifestr = lifestr.substring(i);
                  else lifestr = lifestr.substring(1);
                  break;
                }else{
                  exp=0.1;
                  continue;
                }
              }
            }else{
              int shotNum = 0;
              int shotLv = 0;
              for(int i=0;i<lifestr.length();i++){
                char c = lifestr.charAt(i);
                if(i==shotLv && c=='#' && i<lifestr.length()-1) shotLv++;
                else if('0'<=c && c<='9'){
                  shotNum = shotNum*10+(c-'0');
                  if(i == lifestr.length()-1){
                    shotNums.add(new Integer(shotNum));
                    shotLvs.add(new Integer(shotLv));
                    lifestr = getStrTokenOpt(':');
                    break;
                  }
                }else{
                  if(shotLv<i){
                    shotNums.add(new Integer(shotNum));
                    shotLvs.add(new Integer(shotLv));
                  }
                  if(i == lifestr.length()-1){
                    lifestr = getStrTokenOpt(':');
                    break;
                  }
                  if(0<i)lifestr = lifestr.substring(i);
                  else lifestr = lifestr.substring(1);
                  break;
                }
              }
            }
          }
          if(0<shotNums.size()){
            maxShotNum = new int[shotNums.size()];
            for(int i=0;i<shotNums.size();i++)maxShotNum[i] = ((Integer)shotNums.get(i)).intValue();
            remainShotLv = new int[shotLvs.size()];
            for(int i=0;i<shotLvs.size();i++)remainShotLv[i] = ((Integer)shotLvs.get(i)).intValue();
          }
        }
      }
      // flag stays false only when the line had no token, so the loop moves to the next line.
      jumpThisLine();
    }while(!flag && noLstEnd());

    //Shadow
    while(noLstEnd()){
      lineScanReady();
      shadowR = getNumToken();
      shadowG = getNumToken();
      shadowB = getNumToken();
      gravity = getDoubleToken();
      // A line without three integers and a double is skipped and the next line is tried.
      if(!checkScanLine()){
        jumpThisLine();
        continue;
      }

      ArrayList shotNums = new ArrayList();
      ArrayList shotLvs = new ArrayList();
      // Tokens after gravity are parsed like the keyless header, so they can also set lifeRate and
      // shot counts.
      String lifestr = getStrTokenOpt(':');
      while(checkScanLine()){
        if(lifestr.indexOf("%")!=-1){
          double life = 0;
          double exp = 1;
          for(int i=0;i<lifestr.length();i++){
            char c = lifestr.charAt(i);
            if('0'<=c && c<='9'){
              life = (life*10+(c-'0'))*exp;
              continue;
            }else if(c!='.' || exp==0.1 || i==lifestr.length()-1){
              if(c=='%' && 0<i)lifeRate = life;
              if(i == lifestr.length()-1){
                lifestr = getStrTokenOpt(':');
                break;
              }
              if(0<i)lifestr = lifestr.substring(i);
              else lifestr = lifestr.substring(1);
              break;
            }else{
              exp=0.1;
              continue;
            }
          }
        }else{
          int shotNum = 0;
          int shotLv = 0;
          for(int i=0;i<lifestr.length();i++){
            char c = lifestr.charAt(i);
            if(i==shotLv && c=='#' && i<lifestr.length()-1) shotLv++;
            else if('0'<=c && c<='9'){
              shotNum = shotNum*10+(c-'0');
              if(i == lifestr.length()-1){
                shotNums.add(new Integer(shotNum));
                shotLvs.add(new Integer(shotLv));
                lifestr = getStrTokenOpt(':');
                break;
              }
            }else{
              if(shotLv<i){
                shotNums.add(new Integer(shotNum));
                shotLvs.add(new Integer(shotLv));
              }
              if(i == lifestr.length()-1){
                lifestr = getStrTokenOpt(':');
                break;
              }
              if(0<i)lifestr = lifestr.substring(i);
              else lifestr = lifestr.substring(1);
              break;
            }
          }
        }
      }
      if(0<shotNums.size()){
        maxShotNum = new int[shotNums.size()];
        for(int i=0;i<shotNums.size();i++)maxShotNum[i] = ((Integer)shotNums.get(i)).intValue();
        remainShotLv = new int[shotLvs.size()];
        for(int i=0;i<shotLvs.size();i++)remainShotLv[i] = ((Integer)shotLvs.get(i)).intValue();
      }

      jumpThisLine();
      break;
    }

    //Motions
    int shotNo = 0;
    // State of the latest numbered or "+" line, which later "-" and "+" lines attach to.
    boolean prevRepeat = false;
    int prevnum = -1;
    Motion prevMot = null,firstMot = null;
    do{
      lineScanReady();
      int spritenum = -1;
      // First field: a motion number, "-" (spritenum -1) or "+" (spritenum -2); a "-" or "+"
      // before any numbered line, a negative number or other text marks the line as failed.
      String file = getStrToken();
      if(file==null)falseScanLine();
      else if(file.equals("-")){
        spritenum = -1;
        if(prevnum==-1)falseScanLine();
      }else if(file.equals("+")){
        spritenum = -2;
        if(prevnum==-1)falseScanLine();
      }
      else{
        try{
          spritenum = Integer.parseInt(file);
          if(spritenum<0)falseScanLine();
        }catch(NumberFormatException e){falseScanLine();}
      }

      String nextmotno = getStrToken();
      double dwait = getDoubleToken();
      // Wait is given in seconds and stored as a frame count, rounded.
      int wait = (int)Math.round(dwait*KfAlpha.fpsRATE);

      String spriteNo = getStrToken();
      int layer = getNumToken();
      int motionType = getNumToken();
      int voiceNo = getNumToken();

      double vx = getDoubleToken();
      int xMode = getNumToken();
      double vy = getDoubleToken();
      int yMode = getNumToken();
      int attackRank = getNumToken();
      int damage = getNumToken();
      String mdamage = getStrToken();

      double ddamage = getDoubleToken();
      String hitmotno = getStrToken();
      int hitNum = getNumToken();
      String shotStr = getStrToken();
      String rectLine1 = getStrToken();
      String rectLine2 = getStrToken();
      String rectLine3 = getStrToken();

      boolean repeat = false;
      // All the fields must have scanned for the line to make a motion.
      if(checkScanLine() && -2<=spritenum){
        //次のモーション
        int nextNo;
        try{
          nextNo = Integer.parseInt(nextmotno);
          // -1 marks a repeat; on a numbered line the next number becomes the following number, so
          // 10 gives 11, while on "-" and "+" lines it stays -1.
          if(nextNo == -1){
            repeat = true;
            if(spritenum!=-1 && spritenum!=-2)nextNo = Math.max(0,spritenum+1);
          }else nextNo = Math.max(0,nextNo);
        }catch(NumberFormatException e){
          // Non-numeric next numbers become -1, which read() resolves to the motion itself.
          nextNo = -1;
        }

        //picture number with optional alpha suffix
        int alpha = 0;
        int alpharef = 0;
        int picNum;
        try{
          // A trailing +, -, > or < sets alpha 1 to 4 only when alpha is enabled, but the suffix
          // is stripped whenever the field is longer than one character.
          if(1<spriteNo.length()){
            if(spriteNo.endsWith("+")){
              if(CharaFile.config!=null && CharaFile.config.useAlpha)alpha = 1;
              spriteNo = spriteNo.substring(0,spriteNo.length()-1);
            }else if(spriteNo.endsWith("-")){
              if(CharaFile.config!=null && CharaFile.config.useAlpha)alpha = 2;
              spriteNo = spriteNo.substring(0,spriteNo.length()-1);
            }else if(spriteNo.endsWith(">")){
              if(CharaFile.config!=null && CharaFile.config.useAlpha)alpha = 3;
              spriteNo = spriteNo.substring(0,spriteNo.length()-1);
            }else if(spriteNo.endsWith("<")){
              if(CharaFile.config!=null && CharaFile.config.useAlpha)alpha = 4;
              spriteNo = spriteNo.substring(0,spriteNo.length()-1);
            }
          }
          // Integer part is the picture, fraction times 16 the alpha reference: "12.5" gives
          // picture 12 and 8; "-3.25" gives -3 and 4 after the sign is dropped.
          double val = Double.parseDouble(spriteNo);
          picNum = (int)val;
          if(CharaFile.config!=null && CharaFile.config.useAlpha){
            alpharef = (int)((val%1)*16);
            if(alpharef<0)alpharef = -alpharef;
          }
        }catch(NumberFormatException e){
          picNum = Integer.MAX_VALUE;
          // These two picture numbers act as markers. clearPicNum is also what the "+" pruning
          // below looks for.
          if(spriteNo.indexOf("n")!=-1 || spriteNo.indexOf("N")!=-1)picNum = Motion.clearPicNum;
        }

        //hit motion ("e..." means reflect)
        int hitNo;
        try{
          hitNo = Integer.parseInt(hitmotno);
          // Negative hit numbers clamp to 0; text starting with "e" marks a reflect (-4) and other
          // text gives -1, which read() leaves as no hit motion.
          if(hitNo<0)hitNo = 0;
        }catch(NumberFormatException e){
          if(hitmotno.toLowerCase().startsWith("e"))hitNo = -4;
          else hitNo = -1;
        }

        int priority;
        // Four priority steps per layer, shifted by type range: below 30 and 47-49 add 0, 30-39
        // and 50 up subtract 1, 40-46 add 1. Layer 2, type 42 gives 9.
        if(motionType<30)priority = layer*4;
        else if(motionType<40)priority = layer*4-1;
        else if(motionType<47)priority = layer*4+1;
        else if(motionType<50)priority = layer*4;
        else priority = layer*4-1;

        AlphaClip smtclip = voicelist.getAudioClip(voicelist.convertVoiceNumForMotion(voiceNo));
        double vX,vY;
        // Modes 4 and 5 scale by 256/100, the others by 65536/10; y is negated.
        if(xMode!=4 && xMode!=5){
          vX = vx*65536/10;
        }else{
          vX = vx*256/100;
        }
        if(yMode!=4 && yMode!=5){
          vY = -vy*65536/10;
        }else{
          vY = -vy*256/100;
        }

        double dur = dwait==0.0 ? 1.0/KfAlpha.fpsRATE : dwait;
        // Modes 0, 2, 4 and 5 become per-frame speed by dividing by the frame rate; mode 1 and
        // negative modes scale by duration over frames, with 0 frames counted as 1; the other
        // modes keep the raw value.
        if(xMode!=0 && xMode!=2 && xMode!=4 && xMode!=5){
          if(xMode<=2)vX = vX*dur/(wait==0?1.0:wait);
        }else vX /= KfAlpha.fpsRATE;
        if(yMode!=0 && yMode!=2 && yMode!=4 && yMode!=5){
          if(yMode<=2)vY = vY*dur/(wait==0?1.0:wait);
        }else vY /= KfAlpha.fpsRATE;
        // Rank 0 maps to attack 4 and rank 4 to 0; damage levels above 6 fall back to 2.
        int attack = 4-attackRank;
        ddamage *= 3868.4444444444443;
        if(6<damage)damage = 2;

        //getAttack
        int getAttack;
        // Kind comes from the first letter: U 1, M 2, D 3, X 4, H 5, T or TG 6, TA 7, other T 8, N
        // 9, anything else 0.
        if(mdamage.charAt(0)=='U' || mdamage.charAt(0)=='u')getAttack = 1;
        else if(mdamage.charAt(0)=='M' || mdamage.charAt(0)=='m')getAttack = 2;
        else if(mdamage.charAt(0)=='D' || mdamage.charAt(0)=='d')getAttack = 3;
        else if(mdamage.charAt(0)=='X' || mdamage.charAt(0)=='x')getAttack = 4;
        else if(mdamage.charAt(0)=='T' || mdamage.charAt(0)=='t'){
          if(mdamage.length()==1 || mdamage.charAt(1)=='G' || mdamage.charAt(1)=='g')getAttack = 6;
          else if(mdamage.charAt(1)=='A' || mdamage.charAt(1)=='a')getAttack = 7;
          else getAttack = 8;
        }else if(mdamage.charAt(0)=='H' || mdamage.charAt(0)=='h')getAttack = 5;
        else if(mdamage.charAt(0)=='N' || mdamage.charAt(0)=='n')getAttack = 9;
        else getAttack = 0;
        // Falling damage is off only when the field has two or more characters and ends in '2'.
        boolean fallDamage = mdamage.length()<2 || mdamage.charAt(mdamage.length()-1)!='2';

        //Secret & Shot
        int jumpflag = 0;
        int throwflag = 0;
        int turnflag = 0;
        int randomflag = 0;
        int crashflag = 0;
        int guardgaugeflag = 1048576;
        int attacktargetflag = 10;
        int powergaugeflag;
        // Types 45 and 46, hitNum 9 and attack kinds above 4 get no power gauge gain by default.
        if(motionType!=45 && motionType!=46 && hitNum!=9 && getAttack<=4)powergaugeflag = 1048576;
        else powergaugeflag = 0;
        byte specialflag = -1;
        // Each character of the shot field sets one flag by position: shot slot, jump, throw,
        // turn, random, crash, special, guard gauge, power gauge and target, read as hex except
        // the two gauge digits.
        if(1<=shotStr.length()){
          shotNo = getHexNum(shotStr.charAt(0))-1;
          // Hex digit n names slot n-1; slots outside maxShotNum or with a count of zero give -1.
          if(shotNo<0 || maxShotNum.length<=shotNo || maxShotNum[shotNo]<=0)shotNo = -1;
          if(2<=shotStr.length()){
            jumpflag = 1<<getHexNum(shotStr.charAt(1));
            if(3<=shotStr.length()){
              throwflag = 1<<getHexNum(shotStr.charAt(2));
              if(4<=shotStr.length()){
                turnflag = getHexNum(shotStr.charAt(3));
                if(5<=shotStr.length()){
                  // The random digit is a tenth of Integer.MAX_VALUE per step, so '5' gives
                  // 1073741823.
                  randomflag = (int)(2147483647.0*getHexNum(shotStr.charAt(4))/10.0);
                  if(6<=shotStr.length()){
                    crashflag = Math.max(0,Math.min(3,getHexNum(shotStr.charAt(5))));
                    if(7<=shotStr.length()){
                      specialflag = (byte)getHexNum(shotStr.charAt(6));
                      if(8<=shotStr.length()){
                        // Gauge digit '4' gives 1048576, the default; '2' gives half of it.
                        guardgaugeflag = (shotStr.charAt(7)-'0')*1048576/4;
                        if(9<=shotStr.length()){
                          powergaugeflag = (shotStr.charAt(8)-'0')*1048576/4;
                          if(10<=shotStr.length()){
                            // The target hex digit is remapped through this fixed table; unknown
                            // values fall back to 10, the default.
                            switch(getHexNum(shotStr.charAt(9))){
                              case(0):{
                                attacktargetflag = 10;
                                break;
                              }
                              case(1):{
                                attacktargetflag = 5;
                                break;
                              }
                              case(2):{
                                attacktargetflag = 15;
                                break;
                              }
                              case(3):{
                                attacktargetflag = 2;
                                break;
                              }
                              case(4):{
                                attacktargetflag = 1;
                                break;
                              }
                              case(5):{
                                attacktargetflag = 3;
                                break;
                              }
                              case(6):{
                                attacktargetflag = 8;
                                break;
                              }
                              case(7):{
                                attacktargetflag = 4;
                                break;
                              }
                              case(8):{
                                attacktargetflag = 12;
                                break;
                              }
                              case(9):{
                                attacktargetflag = 0;
                                break;
                              }
                              case(10):{
                                attacktargetflag = 6;
                                break;
                              }
                              case(11):{
                                attacktargetflag = 9;
                                break;
                              }
                              case(12):{
                                attacktargetflag = 14;
                                break;
                              }
                              case(13):{
                                attacktargetflag = 13;
                                break;
                              }
                              case(14):{
                                attacktargetflag = 11;
                                break;
                              }
                              case(15):{
                                attacktargetflag = 7;
                                break;
                              }
                              default:{
                                attacktargetflag = 10;
                                break;
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }

        //Rectangle
        Rectangle hitrect = getRectValue(rectLine1);
        Rectangle gdrect = getRectValue(rectLine2);
        Rectangle atkrect = getRectValue(rectLine3);
        // A '+' as the 13th character of the body or attack field sets the matching flag.
        boolean rectwf1 = (12<rectLine1.length() && rectLine1.charAt(12)=='+');
        boolean rectwf3 = (12<rectLine3.length() && rectLine3.charAt(12)=='+');
        // A negative damage or an empty attack box makes the motion kind 9 unless it is already 9
        // or 10.
        if((damage<0 || (atkrect.width==0 && atkrect.height==0)) && getAttack!=9 && getAttack!=10){
          getAttack = 9;
        }

        // The first time a number appears in this file nothing is linked; on a repeat, or on a "-"
        // or "+" line, the motion already stored under that key is passed into the new Motion's
        // constructor.
        if(0<=spritenum && !chkOvrSet.contains(new Integer(spritenum))){
          chkOvrSet.add(new Integer(spritenum));
        }else{
          Motion prevmot = (Motion)motMap.get(spritenum);
          if(firstMot==null &&
             (spritenum<=0 || prevmot==null)){
            firstMot = prevmot;
          }else if(firstMot!=null){
            if(0<spritenum && prevmot!=null){
              Motion mot2 = firstMot;
              while(mot2.secretMot!=null)mot2 = mot2.secretMot;
              mot2.secretMot = prevmot;
            }
          }else firstMot = prevmot;
        }

        Motion mot = new Motion(wait,picNum,priority,motionType,smtclip,(int)Math.round(vX),xMode,(int)Math.round(vY),yMode,attack,damage,getAttack,fallDamage,Math.round(ddamage),hitNum,shotNo,jumpflag,throwflag,turnflag,randomflag,crashflag,specialflag,guardgaugeflag,powergaugeflag,attacktargetflag,hitrect,gdrect,atkrect,rectwf1,rectwf3,firstMot,alpha,alpharef);
        // Reflect hit motions are linked now and so are skipped by the resolution in read().
        if(hitNo==-4)mot.hitMot = Motion.refrectMot;
        // Every motion goes into both side maps, so getMotionSet returns every motion made from
        // either file, including those replaced in motMap.
        nextmotMap.put(mot,new Integer(nextNo));
        hitmotMap.put(mot,new Integer(hitNo));
        // Reset so the link found for this line does not carry to the next one.
        firstMot = null;

        // A "+" line takes the place of the latest frame: the new motion keeps the replaced frame
        // as its secretMot.
        if(spritenum==-2){
          Motion motion = prevMot;
          // With a next chain, the walk stops one before the tail so the tail can be swapped for
          // the new motion.
          if(motion.nextMot!=null){
            while(true){
              if(motion.nextMot.nextMot==null){
                mot.secretMot = motion.nextMot;
                motion.nextMot = mot;
                break;
              }
              motion = motion.nextMot;
            }
          }else{
            // With no chain, the new motion replaces the head both as prevMot and in motMap under
            // the same number.
            mot.secretMot = prevMot;
            prevMot = mot;
            motMap.put(prevnum,mot);
          }

          // Walks the secret chain: frames sharing the new picture are blanked, and blank frames
          // with no shot, jump or throw bit above 1 and no random are unlinked.
          motion = mot;
          while(motion!=null && motion.secretMot!=null){
            if(picNum == motion.secretMot.picNum){
              motion.secretMot.picNum = Motion.clearPicNum;
            }
            if(motion.secretMot.picNum==Motion.clearPicNum &&
               motion.secretMot.shotflag<0 &&
               motion.secretMot.jumpflag<=1 &&
               motion.secretMot.throwflag<=1 &&
               motion.secretMot.randomflag<=0){
              motion.secretMot = motion.secretMot.secretMot;
            }
            motion = motion.secretMot;
          }

        }else if(spritenum==-1){
          // A "-" line goes after the last frame of the chain started by prevMot.
          Motion motion = prevMot;
          while(motion.nextMot!=null)motion = motion.nextMot;
          Integer nextI = (Integer)nextmotMap.get(motion);
          // Appends only when that tail ends with -1 or has no entry, or is a repeat head; a tail
          // with an explicit next number leaves the new frame unlinked.
          if(nextI==null || (motion==prevMot && prevRepeat) || nextI.intValue()==-1){
            motion.nextMot = mot;
          }
        }else{
          // A numbered line becomes the new anchor for following "-" and "+" lines.
          prevRepeat = repeat;
          prevnum = spritenum;
          prevMot = mot;
          motMap.put(spritenum,mot);
        }
      }
      // Failed lines fall through to here, so a bad line is skipped and never stops the loop.
      jumpThisLine();
    }while(noLstEnd());
  }

  //each value: one sign/high digit followed by two hex digits
  private final Rectangle getRectValue(String kor){
    // Fields are 12 characters, four groups of three. Example "010040020080": x 16, y -64, x 32, y
    // -128, giving Rectangle(16,-128,16,64).
    int[] rect = new int[4];
    char[] line = new char[12];
    // Shorter fields leave the missing characters as '\0', which are decoded like any other
    // character.
    System.arraycopy(kor.toCharArray(),0,line,0,Math.min(12,kor.length()));
    for(int i=0;i<4;i++){
      rect[i] = line[i*3+1]>='0' && '9'>=line[i*3+1] ? (line[i*3+1]-'0')<<4 : (line[i*3+1]-'A'+10)<<4;
      rect[i] += (line[i*3+2]>='0' && '9'>=line[i*3+2] ? line[i*3+2]-'0' : line[i*3+2]-'A'+10);
      // x groups use two digits and a leading '1' for minus; y groups use all three digits and are
      // always negated.
      if((i&1)==0){
        if(line[i*3] == '1')rect[i] = -rect[i];
      }else{
        rect[i] += (line[i*3]>='0' && '9'>=line[i*3] ? (line[i*3]-'0')<<8 : (line[i*3]-'A'+10)<<8);
        rect[i] = -rect[i];
      }
    }

    // An all-zero field returns the shared empty rectangle, not a new one.
    if(rect[0]==0 && rect[1]==0 && rect[2]==0 && rect[3]==0)return nullRect;
    try{
      // The two corners are ordered so that width and height are never negative.
      if(rect[0]<=rect[2])rect[2] = rect[2]-rect[0];
      else{
        rect[2] = rect[0]-rect[2];
        rect[0] -= rect[2];
      }

      if(rect[1]<=rect[3])rect[3] = rect[3]-rect[1];
      else{
        rect[3] = rect[1]-rect[3];
        rect[1] -= rect[3];
      }
    }catch(ArrayIndexOutOfBoundsException e){return nullRect;}
    return new Rectangle(rect[0],rect[1],rect[2],rect[3]);
  }
  /**
   * Digits give 0-9 and uppercase letters A-F give 10-15.
   */
  private int getHexNum(char c){
    return c>='0' && '9'>=c ? c-'0' : c-'A'+10;
  }

  final IntMap getMotionMap(){return motMap;}
  /**
   * Holds every Motion parsed from both files, not only those still reachable from motMap.
   */
  final Set getMotionSet(){return nextmotMap.keySet();}
  final int[] getMaxShotNum(){return maxShotNum;}
  final int[] getRemainShotLv(){return remainShotLv;}
  final int getShadowR(){return shadowR;}
  final int getShadowG(){return shadowG;}
  final int getShadowB(){return shadowB;}
  final double getGravity(){return gravity;}
  final double getLifeRate(){return lifeRate;}
}
