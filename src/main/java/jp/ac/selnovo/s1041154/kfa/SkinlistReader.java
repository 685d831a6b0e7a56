/*
 * Turns the skin list file skin.lst into screen objects. read walks the list one row of sixteen
 * columns at a time through the tokenizer helpers of ListReader. Many column values carry from row
 * to row, so a row can leave a column unset and inherit it. Each row becomes one SystemImage
 * variant, and the images are grouped into SystemObj instances keyed by link code and subscript;
 * hit and guard mark rows go to SystemHitObj instead. Image files are loaded once and shared
 * through the caching maps in the fields, while readKOPixFlags is a lighter pass over the same
 * file that only reports which of screen and ko1 to ko8 appear in the brendm column.
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Relies on ListReader for the tokenizer field and the row helpers; each pass calls getTokenizer
 * first and, when a tokenizer was obtained, close at the end.
 */
final class SkinlistReader extends ListReader{
	/**
	 * Holds SystemObj instances in the order their link and subscript pair first appears; read
	 * copies it into its result. Nothing here clears it or the maps below, so a second read on the
	 * same instance starts with the objects and caches of the first.
	 */
	ArrayList arrayList = new ArrayList(64);
	/**
	 * Maps the string link+" "+subscript to the SystemObj collecting that pair's images, so later
	 * rows with the same pair append to it.
	 */
	HashMap objMap = new HashMap(64,0.75f);
	/**
	 * Image cache shared by three key shapes: link, digit, offset, format and path for number
	 * images; link, image name and mask path for masked images; the bare path for plain images.
	 */
	HashMap imageMap = new HashMap(128,0.75f);
	/**
	 * Masked images keyed by the image path from brendm; a later row with the same image but
	 * another mask reuses its datapix.
	 */
	HashMap imagepixMap = new HashMap(64,0.75f);
	/**
	 * Masked images keyed by mask path; a later row with the same mask reuses its maskpix and the
	 * width of its image.
	 */
	HashMap maskpixMap = new HashMap(64,0.75f);
	/**
	 * Number images keyed by path only, so a digit image file is loaded once however many key
	 * combinations use it.
	 */
	HashMap numberMap = new HashMap(64,0.75f);
	/**
	 * AlphaClip objects keyed by the File of the alphafile column; a failed load stores nothing,
	 * so the same file is tried again on its next row.
	 */
	HashMap alphaClipMap = new HashMap(64,0.75f);

	/**
	 * Returns {screen flag, eight ko flags}: ret[0][0] is set when any row's brendm is screen, and
	 * ret[1][n-1] when it is ko1 to ko8. Case is ignored but suffixes are not stripped, so ko3+ or
	 * screen.5 is not counted, unlike in read.
	 */
	final boolean[][] readKOPixFlags() throws IOException{
		// Both arrays start all false and are returned that way when no tokenizer is obtained for
		// skin.lst.
		boolean[][] ret = {new boolean[1],new boolean[8]};
		getTokenizer(CharaFile.getSkinFile2("skin.lst"));
		if(tokenizer == null) return ret;

		do{
			lineScanReady();
			String mode;

			// Every column is read in order so that the brendm value, the twelfth, lands in mode;
			// the other values are dropped.
			getStrToken();		//link
			getStrToken();		//num
			getStrToken();		//loop
			getStrToken();		//time
			getStrToken();		//depth
			getStrToken();		//x
			getStrToken();		//y
			getStrToken();		//scalex
			getStrToken();		//scaley
			getStrToken();		//ang1
			getStrToken();		//ang2
			mode = getStrToken();	//brendm
			getStrToken();		//file1
			getStrToken();		//alphafile
			getStrToken();		//offset
			getStrToken();		//フラグ
			// Only rows that checkScanLine accepts are examined; the others are passed over by
			// jumpThisLine below.
			if(checkScanLine()){
				mode = mode.toLowerCase();
				if(mode.equals("screen")) ret[0][0] = true;
				// Length 3 with a last character in '1'..'8' picks a slot: ko5 sets ret[1][4],
				// while ko0 and ko9 are ignored.
				if(mode.startsWith("ko") && mode.length()==3 && '0'<mode.charAt(mode.length()-1)
					&& mode.charAt(mode.length()-1)<='8'){
					ret[1][mode.charAt(mode.length()-1)-'0'-1] = true;
				}
			}
			// Moves to the next row whether or not this one was used.
			jumpThisLine();
		}while(noLstEnd());
		close();
		return ret;
	}
	/**
	 * Builds the SystemObj list for link codes in [view_link_min_num, view_link_max_num). Each row
	 * is parsed inside one try block, so an exception on any row is printed and only that row is
	 * lost. After the file ends, loopback is cleared on images and ground objects are registered.
	 * Returns an empty array when skin.lst yields no tokenizer.
	 */
	final SystemObj[] read(int view_link_min_num,int view_link_max_num) throws IOException{
		getTokenizer(CharaFile.getSkinFile2("skin.lst"));
		if(tokenizer == null) return new SystemObj[0];
		// State carried between rows: the current link and subscript, loop, time, depth (times 4),
		// bf, bt, key, numx, image name and brendm. The values here are the defaults restored
		// whenever a row resets the chain.
		int tmp_bltype=-1,subscript=-1,tmp_loop=0,tmp_time=1,tmp_depth=-20,tmp_bt=0,tmp_bf=0,tmp_key=-1,tmp_numx=0;
		String tmp_file1="-";
		String tmp_brendm="-";
		do{
			lineScanReady();
			String link,num,loop,time,depth,x,y,scalex,scaley,ang1,ang2,brendm,file1,alphafile,offset,flags;
			link = num = loop = time = depth = x = y = scalex = scaley = ang1 = ang2 = brendm = file1 = alphafile = offset = flags = null;

			link = getStrToken();		/* link */
			num = getStrToken();		/* num */
			loop = getStrToken();			/* loop */
			time = getStrToken();			/* time */
			depth = getStrToken();		/* depth */
			x = getStrToken();			/* x */
			y = getStrToken();			/* y */
			scalex = getStrToken();			/* scalex */
			scaley = getStrToken();		/* scaley */
			ang1 = getStrToken();		/* ang1 */
			ang2 = getStrToken();		/* ang2 */
			brendm = getStrToken();		/* brendm */
			file1 = getStrToken();		/* file1 */
			alphafile = getStrToken();	/* alphaclip */
			offset = getStrToken();	/* offset */
			flags = getStrToken();		/* フラグ */
			if(checkScanLine()){
				try{
					int tmp_num=0;
					// getLinkNum gives -1 for a link starting with '-' and -2 for an unknown or
					// missing one. A '-' row continues the previous link when there is one; any
					// other negative result clears all carried values and skips the row.
					if((tmp_num=getLinkNum(link))<0){
						if(tmp_bltype>=0 && tmp_num==-1) ;
						else{
							subscript = -1;
							tmp_bltype = -1;
							tmp_time = 1;
							tmp_loop = 0;
							tmp_depth = -20;
							tmp_bf = 0;
							tmp_key = -1;
							tmp_numx = 0;
							tmp_bt = 0;
							tmp_file1 = "-";
							tmp_brendm = "-";
							// In a do-while, continue jumps straight to the noLstEnd test, so the
							// row is skipped first here.
							jumpThisLine();
							continue;
						}
					}else tmp_bltype = tmp_num;
					try{
						// A numeric num starts a new subscript. Anything else keeps the previous
						// subscript, so the row adds another image to the same object; with no
						// previous subscript the chain is reset and the row skipped.
						subscript = Integer.parseInt(num);
					}catch(NumberFormatException e){
						/* subscriptなし・あり以外 */
						if(subscript<0){
							tmp_bltype = -1;
							tmp_time = 1;
							tmp_loop = 0;
							tmp_depth = -20;
							tmp_bf = 0;
							tmp_key = -1;
							tmp_numx = 0;
							tmp_bt = 0;
							tmp_file1 = "-";
							tmp_brendm = "-";
							jumpThisLine();
							continue;
						}
					}

					// Half-open range [min, max). The loop, time and depth carried for rows outside it
					// are not updated.
					if(tmp_bltype<view_link_min_num || view_link_max_num<=tmp_bltype){
						continue;
					}
					/* tmp_file1,tmp_key,tmp_numx */
					if(brendm.equals("-") && file1.equals("-")){
						tmp_key = -1;
						tmp_numx = 0;
					}else{
						// From here on the name is lowercase, so the later checks for num, number
						// and .bmp ignore case.
						tmp_file1 = file1.toLowerCase();
						// A brendm with no file1 keeps key and numx from the previous row,
						// including the 100 or 13500 default set below.
						if(!brendm.equals("-") && file1.equals("-")){
							;
						}else{
							// "name[12]" gives key 12 and file name "name". A bracket that
							// does not hold a number gives -1.
							if(tmp_file1.indexOf("[")!=-1 && tmp_file1.endsWith("]")){
								try{
									tmp_key = Integer.parseInt(tmp_file1.substring(tmp_file1.indexOf("[")+1,tmp_file1.length()-1));
								}catch(NumberFormatException e){
									tmp_key = -1;
								}
								tmp_file1 = tmp_file1.substring(0,tmp_file1.indexOf("["));
							}else tmp_key = -1;
							// A name without .bmp may name a number image: number135 gives numx
							// 135 and name num, num7 gives 7. The longer prefix is tested first
							// because number also starts with num and would otherwise leave ber135
							// to parse. A bare num or a non-numeric suffix gives name num with
							// numx 0; other names keep their name with numx 0.
							if(!tmp_file1.endsWith(".bmp")){
								try{
									if(tmp_file1.toLowerCase().startsWith("number")){
										tmp_numx = Integer.parseInt(tmp_file1.substring("number".length(),tmp_file1.length()));
										tmp_file1 = "num";
									}else if(tmp_file1.toLowerCase().startsWith("num")){
										tmp_numx = Integer.parseInt(tmp_file1.substring("num".length(),tmp_file1.length()));
										tmp_file1 = "num";
									}else tmp_numx = 0;
								}catch(NumberFormatException e){
									tmp_file1 = "num";
									tmp_numx = 0;
								}
							}else tmp_numx = 0;
						}
					}
					/* tmp_brendm,tmp_bf,tmp_bt */
					if(!brendm.equals("-")){
						tmp_brendm = brendm.toLowerCase();
						tmp_bf = 0;
						// A single-character brendm is left as is. A trailing +, -, > or < is
						// always stripped but sets bf to 1, 2, 3 or 4 only when config.useAlpha is
						// on; otherwise bf stays 0.
						if(1<tmp_brendm.length()){
							if(tmp_brendm.endsWith("+")){
								if(CharaFile.config!=null && CharaFile.config.useAlpha) tmp_bf = 1;
								tmp_brendm = tmp_brendm.substring(0,tmp_brendm.length()-1);
							}else if(tmp_brendm.endsWith("-")){
								if(CharaFile.config!=null && CharaFile.config.useAlpha) tmp_bf = 2;
								tmp_brendm = tmp_brendm.substring(0,tmp_brendm.length()-1);
							}else if(tmp_brendm.endsWith(">")){
								if(CharaFile.config!=null && CharaFile.config.useAlpha) tmp_bf = 3;
								tmp_brendm = tmp_brendm.substring(0,tmp_brendm.length()-1);
							}else if(tmp_brendm.endsWith("<")){
								if(CharaFile.config!=null && CharaFile.config.useAlpha) tmp_bf = 4;
								tmp_brendm = tmp_brendm.substring(0,tmp_brendm.length()-1);
							}
						}
						// Reads the digits after the last '.' from right to left as a decimal
						// fraction: each digit d gives (value + d) / 10, so .25 becomes 0.5 and
						// then 0.25. At the dot the name is cut and, with useAlpha on, bt is the
						// fraction times 1048576, so .25 gives 262144 and .5 gives 524288. The
						// loop stops at the first non-digit, so a name without a dot, such as ko3,
						// is unchanged and bt stays 0. The suffix was stripped first, so img.5+
						// also works.
						double tmp_alpha_kari = 0;
						tmp_bt = 0;
						for(int i=tmp_brendm.length()-1;0<=i;i--){
							char c=tmp_brendm.charAt(i);
							if(c=='.'){
								tmp_brendm = tmp_brendm.substring(0,i);
								if(CharaFile.config!=null && CharaFile.config.useAlpha) tmp_bt = (int)(tmp_alpha_kari%(1.0)*65536*16);
							}
							if(c>='0' && '9'>=c) tmp_alpha_kari = (tmp_alpha_kari + c-'0')/10;
							else break;
						}
					}
					/* tmp_alpha_clip */
					AlphaClip tmp_alpha_clip = null;
					File tmp_skin_file;
					// An alphafile column that getSkinFile2 resolves gets an AlphaClip, built from
					// the file's URL once and then shared through alphaClipMap; otherwise the row
					// has none.
					if((tmp_skin_file= CharaFile.getSkinFile2(alphafile))!=null){
						tmp_alpha_clip = (AlphaClip)alphaClipMap.get(tmp_skin_file);
						if(tmp_alpha_clip==null){
							try{
								tmp_alpha_clip = new AlphaClip(tmp_skin_file.toURL());
								alphaClipMap.put(tmp_skin_file,tmp_alpha_clip);
							}catch(Exception e){
								// A clip that fails to load is reported and the row goes on with
								// no clip.
								System.err.println(e.getMessage());
								e.printStackTrace();
							}
						}
					}
					/* x,y,scalex,scaley */
					double tmp_x,tmp_y,tmp_sx,tmp_sy;
					// Integer.MAX_VALUE marks an x, y, scalex or scaley value that could not be parsed.
					try{
						tmp_x = Double.parseDouble(x);
					}catch(NumberFormatException e){
						tmp_x = Integer.MAX_VALUE;
					}
					try{
						tmp_y = Double.parseDouble(y);
					}catch(NumberFormatException e){
						tmp_y = Integer.MAX_VALUE;
					}
					try{
						tmp_sx = Double.parseDouble(scalex);
					}catch(NumberFormatException e){
						tmp_sx = Integer.MAX_VALUE;
					}
					try{
						tmp_sy = Double.parseDouble(scaley);
					}catch(NumberFormatException e){
						tmp_sy = Integer.MAX_VALUE;
					}
					int tmp_ag1,tmp_ag2;
					try{
						// Angles are reduced modulo 360 and scaled so a full turn is 0x1000000
						// units: 90 gives 4194304, 450 gives the same, and -90 gives -4194304
						// because % keeps the sign.
						tmp_ag1 = (int)(Double.parseDouble(ang1) % 360 * 0x1000000 / 360);
					}catch(NumberFormatException e){
						tmp_ag1 = Integer.MAX_VALUE;
					}
					try{
						tmp_ag2 = (int)(Double.parseDouble(ang2) % 360 * 0x1000000 / 360);
					}catch(NumberFormatException e){
						tmp_ag2 = Integer.MAX_VALUE;
					}
					// A missing or non-numeric offset is 0 rather than inherited.
					int tmp_offset = 0;
					try{
						tmp_offset = Integer.parseInt(offset);
					}catch(NumberFormatException e){
						tmp_offset = 0;
					}
					try{
						tmp_loop = Integer.parseInt(loop);
					}catch(NumberFormatException e){
						/* 前の行の値を引き継ぐ */
					}
					try{
						tmp_time = Integer.parseInt(time);
					}catch(NumberFormatException e){
						/* 前の行の値を引き継ぐ */
					}
					try{
						// Depth is stored times 4, so "5" becomes 20. The starting -20 matches a
						// depth of -5.
						tmp_depth = Integer.parseInt(depth)*4;
					}catch(NumberFormatException e){
						/* 前の行の値を引き継ぐ */
					}
					/* フラグ */
					boolean tmp_mask_direct = true;
					boolean tmp_flipable = false;
					int tmp_digit = 0;
					int tmp_format = 0;
					// Flag characters: 1st '1' turns mask_direct off. 2nd and 3rd map '0'-'9' to 0-9
					// and uppercase letters to 10 and up. The 3rd is forced into 0..3. The 4th '1'
					// sets flipable.
					if(1<=flags.length()){
						tmp_mask_direct = (flags.charAt(0) != '1');
						if(2<=flags.length()){
							tmp_digit = (flags.charAt(1)>='0' && '9'>=flags.charAt(1))?
								flags.charAt(1)-'0':flags.charAt(1)-'A'+10;
							if(3<=flags.length()){
								tmp_format = (flags.charAt(2)>='0' && '9'>=flags.charAt(2))?
									flags.charAt(2)-'0':flags.charAt(2)-'A'+10;
								// Characters past 'C', and others outside '0'..'9' and 'A'..'C',
								// fall back to 0 here; the digit value above is not limited.
								if(tmp_format < 0 || 3 < tmp_format) tmp_format = 0;
								if(4<=flags.length()){
									tmp_flipable = (flags.charAt(3)=='1');
								}
							}
						}
					}
					// The clamped time is stored in tmp_time, so following rows inherit 0 instead of the
					// negative value.
					if(tmp_time<0){
						tmp_time = 0;
					}
					// Digit 0 means derive it. For number images this is the digit count of numx,
					// so 7 gives 1 and 135 gives 3. Otherwise it depends on the link, and wm1/wm2
					// take config.winset.
					if(tmp_digit==0){
						if(tmp_numx!=0){
							int tmp=1,tmp2=10;
							while(true){
								if(tmp_numx<tmp2){
									tmp_digit = tmp;
									break;
								}
								tmp++;
								tmp2 *= 10;
							}
						}else if(tmp_bltype==201 || tmp_bltype==203 || tmp_bltype==202 || 
							tmp_bltype==204 || tmp_bltype==205 || tmp_bltype==242 || 
							tmp_bltype==206 || tmp_bltype==243 || tmp_bltype==209 || 
							tmp_bltype==210 || tmp_bltype==220 || tmp_bltype==222 ||
							tmp_bltype==221 || tmp_bltype==223){
							tmp_digit = 3;
						}else if(tmp_bltype==211 || tmp_bltype==212){
							tmp_digit = 1;
						}else if(tmp_bltype==217){
							tmp_digit = 2;
						}else if(tmp_bltype==215||tmp_bltype==216){
							tmp_digit = KfAlpha.kfa.config.winset;
						}
					}			
					// numx is defaulted only after the digit count was derived, so the default
					// never feeds that count. Links 201, 202 and 225 to 228 default to 13500, all
					// others to 100.
					if(tmp_numx==0){
						if(tmp_bltype==201 || tmp_bltype==202 || 
							tmp_bltype==225 || tmp_bltype==227 ||
							tmp_bltype==226 || tmp_bltype==228){
							tmp_numx = 135*100;
						}else{
							tmp_numx = 100;
						}
					}

					SystemImage tmp_bmp_read1;
					// Number image branch: the name was set to num above, and the digit image path
					// comes from brendm.
					if(tmp_file1.toLowerCase().equals("num") || tmp_file1.toLowerCase().equals("number")){
						// The path is made absolute when the file is found, so the caches below
						// are keyed by the resolved path.
						if((tmp_skin_file= CharaFile.getSkinFile2(tmp_brendm))!=null){
							tmp_brendm = tmp_skin_file.getAbsolutePath();
						}
						// The full key includes link, digit, offset, format and path. numberMap is
						// keyed by path only, so digit images load once per file and are shared by
						// every key.
						SystemNumberImage tmpi = (SystemNumberImage)imageMap.get(tmp_bltype+" "+tmp_digit+" "+tmp_offset+" "+tmp_format+" "+tmp_brendm);
						// Same link, digit, offset, format and path as an earlier row: the new
						// image is built from that one with this row's placement and timing.
						if(tmpi!=null){
							tmp_bmp_read1 = new SystemNumberImage(tmpi,tmp_alpha_clip,tmp_flipable,tmp_mask_direct,tmp_x,tmp_y,tmp_sx,tmp_sy,
								tmp_ag1,tmp_ag2,tmp_depth,tmp_key,tmp_bf,tmp_bt,tmp_loop,tmp_time,tmp_offset,tmp_digit,tmp_format,tmp_numx);
						}else{
							// Same file under other settings: reuse its numberImage and cache the
							// result under the full key.
							SystemNumberImage tmp_number = (SystemNumberImage)numberMap.get(tmp_brendm);
							if(tmp_number!=null){
								tmp_bmp_read1 = new SystemNumberImage(tmp_number.numberImage,tmp_alpha_clip,tmp_flipable,tmp_mask_direct,tmp_x,tmp_y,tmp_sx,tmp_sy,
									tmp_ag1,tmp_ag2,tmp_depth,tmp_key,tmp_bf,tmp_bt,tmp_loop,tmp_time,tmp_offset,tmp_digit,tmp_format,tmp_numx);
								imageMap.put(tmp_bltype+" "+tmp_digit+" "+tmp_offset+" "+tmp_format+" "+tmp_brendm,tmp_bmp_read1);
							}else{
								// First use of the file: the constructor is given the path and the
								// result is stored in both maps.
								tmp_bmp_read1 = new SystemNumberImage(tmp_brendm,tmp_alpha_clip,tmp_flipable,tmp_mask_direct,tmp_x,tmp_y,tmp_sx,tmp_sy,
									tmp_ag1,tmp_ag2,tmp_depth,tmp_key,tmp_bf,tmp_bt,tmp_loop,tmp_time,tmp_offset,tmp_digit,tmp_format,tmp_numx);
								numberMap.put(tmp_brendm,tmp_bmp_read1);
								imageMap.put(tmp_bltype+" "+tmp_digit+" "+tmp_offset+" "+tmp_format+" "+tmp_brendm,tmp_bmp_read1);
							}
						}
					}else if((tmp_skin_file= CharaFile.getSkinFile2(tmp_file1))!=null){
						/* マスク付き画像 */
						int[] tmp_pix = null;
						String brendm_lower = tmp_brendm.toLowerCase();
						// Built-in pixel sources: screen is backSrnPix, ko1 to ko8 are koPix[0] to
						// koPix[7], and five- or six-character names ending in 1 to 8 select from
						// facePix, faceiconPix or facenamePix by prefix.
						if(brendm_lower.equals("screen"))
							tmp_pix = SystemSprite.backSrnPix;
						else if(brendm_lower.startsWith("ko") && brendm_lower.length()==3 && '0'<brendm_lower.charAt(brendm_lower.length()-1) 
							&& brendm_lower.charAt(brendm_lower.length()-1)<='8')
							tmp_pix = SystemSprite.koPix[brendm_lower.charAt(brendm_lower.length()-1)-'0'-1];
						else if((brendm_lower.length()==5 || brendm_lower.length()==6) && '0'<brendm_lower.charAt(brendm_lower.length()-1)
							&& brendm_lower.charAt(brendm_lower.length()-1)<='8'){
							int[][] pixs = null;
							// k is the last digit minus 1, or plus 1 for names starting with e:
							// face1 gives 0, face2 1, eface1 2 and eface2 3.
							int k=brendm_lower.charAt(brendm_lower.length()-1)-'0'-(brendm_lower.startsWith("e")?-1:1);
							if(brendm_lower.startsWith("face") || brendm_lower.startsWith("eface"))
								pixs = SystemSprite.facePix;
							else if(brendm_lower.startsWith("icon") || brendm_lower.startsWith("eicon"))
								pixs = SystemSprite.faceiconPix;
							else if(brendm_lower.startsWith("name") || brendm_lower.startsWith("ename"))
								pixs = SystemSprite.facenamePix;
							tmp_pix = pixs[k];
						}
						// Only a brendm that is not a built-in name is resolved to a file path;
						// built-in names stay as written and go into the cache key that way.
						if(tmp_pix==null){
							if((tmp_skin_file= CharaFile.getSkinFile2(tmp_brendm))!=null){
								tmp_brendm = tmp_skin_file.getAbsolutePath();
							}
						}
						if((tmp_skin_file= CharaFile.getSkinFile2(tmp_file1))!=null){
							tmp_file1 = tmp_skin_file.getAbsolutePath();
						}
						// Exact link, image and mask match: copy the earlier image with this row's
						// settings.
						SystemImage tmp = (SystemImage)imageMap.get(tmp_bltype+" "+tmp_brendm+" "+tmp_file1);
						if(tmp!=null){
							tmp_bmp_read1 = new SystemKeyImage((SystemKeyImage)tmp,tmp_alpha_clip,tmp_flipable,tmp_mask_direct,tmp_x,tmp_y,tmp_sx,tmp_sy,
								tmp_ag1,tmp_ag2,tmp_depth,tmp_key,tmp_bf,tmp_bt,tmp_loop,tmp_time);
						}else{
							SystemKeyImage tmp_image = (SystemKeyImage)imagepixMap.get(tmp_brendm);
							SystemKeyImage tmp_mask = (SystemKeyImage)maskpixMap.get(tmp_file1);
							// Otherwise the parts are looked up separately: image pixels come from
							// the built-in array or imagepixMap, mask pixels from maskpixMap.
							// Whatever was not found is loaded from its path, and the new image is
							// cached as its owner for later rows.
							if(tmp_pix==null && tmp_image==null || tmp_mask==null){
								if(tmp_pix==null && tmp_image==null){
									if(tmp_mask!=null){
										// No image pixels yet but a known mask: load the image
										// from brendm and reuse the mask.
										tmp_bmp_read1 = new SystemKeyImage(tmp_brendm,tmp_mask.maskpix,tmp_alpha_clip,tmp_flipable,tmp_mask_direct,tmp_x,tmp_y,tmp_sx,tmp_sy,
											tmp_ag1,tmp_ag2,tmp_depth,tmp_key,tmp_bf,tmp_bt,tmp_loop,tmp_time);
										imagepixMap.put(tmp_brendm,tmp_bmp_read1);
										imageMap.put(tmp_bltype+" "+tmp_brendm+" "+tmp_file1,tmp_bmp_read1);
									}else{
										// Neither part known: load both and register the result as
										// the source of each.
										tmp_bmp_read1 = new SystemKeyImage(tmp_brendm,tmp_file1,tmp_alpha_clip,tmp_flipable,tmp_mask_direct,tmp_x,tmp_y,tmp_sx,tmp_sy,
											tmp_ag1,tmp_ag2,tmp_depth,tmp_key,tmp_bf,tmp_bt,tmp_loop,tmp_time);
										imagepixMap.put(tmp_brendm,tmp_bmp_read1);
										maskpixMap.put(tmp_file1,tmp_bmp_read1);
										imageMap.put(tmp_bltype+" "+tmp_brendm+" "+tmp_file1,tmp_bmp_read1);
									}
								}else{
									// Image pixels known, mask new: load the mask from file1.
									tmp_bmp_read1 = new SystemKeyImage((tmp_pix!=null)?tmp_pix:tmp_image.datapix,tmp_file1,tmp_alpha_clip,tmp_flipable,tmp_mask_direct,tmp_x,tmp_y,tmp_sx,tmp_sy,
										tmp_ag1,tmp_ag2,tmp_depth,tmp_key,tmp_bf,tmp_bt,tmp_loop,tmp_time);
									maskpixMap.put(tmp_file1,tmp_bmp_read1);
									imageMap.put(tmp_bltype+" "+tmp_brendm+" "+tmp_file1,tmp_bmp_read1);
								}
							}else{
								// Both parts known: combine them with the mask image's width. This
								// result is not stored in imageMap, so a repeat of the same key
								// builds again from the cached parts.
								tmp_bmp_read1 = new SystemKeyImage((tmp_pix!=null)?tmp_pix:tmp_image.datapix,tmp_mask.maskpix,tmp_mask.image.getWidth(),tmp_alpha_clip,tmp_flipable,tmp_mask_direct,tmp_x,tmp_y,tmp_sx,tmp_sy,
									tmp_ag1,tmp_ag2,tmp_depth,tmp_key,tmp_bf,tmp_bt,tmp_loop,tmp_time);
							}
						}
					}else{
						// No mask file: a plain image from brendm, or a built-in BufferedImage for
						// screen, ko1 to ko8 and the face, icon and name names, chosen the same
						// way as the pixel arrays above.
						BufferedImage tmp_bmp_read2;
						String brendm_lower = tmp_brendm.toLowerCase();
						if(brendm_lower.equals("screen"))
							tmp_bmp_read2 = SystemSprite.backSrn;
						else if(brendm_lower.startsWith("ko") && brendm_lower.length()==3 && '0'<brendm_lower.charAt(brendm_lower.length()-1) 
							&& brendm_lower.charAt(brendm_lower.length()-1)<='8')
							tmp_bmp_read2 = SystemSprite.ko[brendm_lower.charAt(brendm_lower.length()-1)-'0'-1];
						else if((brendm_lower.length()==5 || brendm_lower.length()==6) && '0'<brendm_lower.charAt(brendm_lower.length()-1)
							&& brendm_lower.charAt(brendm_lower.length()-1)<='8'){
							BufferedImage[] ims = null;
							int k=brendm_lower.charAt(brendm_lower.length()-1)-'0'-(brendm_lower.startsWith("e")?-1:1);
							if(brendm_lower.startsWith("face") || brendm_lower.startsWith("eface"))
								ims = SystemSprite.face;
							else if(brendm_lower.startsWith("icon") || brendm_lower.startsWith("eicon"))
								ims = SystemSprite.faceicon;
							else if(brendm_lower.startsWith("name") || brendm_lower.startsWith("ename"))
								ims = SystemSprite.facename;
							tmp_bmp_read2 = ims[k];
						}else{
							tmp_bmp_read2 = null;
						}
						if(tmp_bmp_read2==null){
							if((tmp_skin_file= CharaFile.getSkinFile2(tmp_brendm))!=null){
								tmp_brendm = tmp_skin_file.getAbsolutePath();
							}
						}
						// Plain images are cached under the resolved path alone, so the same file
						// is loaded once across all links; built-in images are used directly and
						// never cached.
						SystemImage tmp = (SystemImage)imageMap.get(tmp_brendm);
						if(tmp_bmp_read2==null&&tmp==null){
							tmp_bmp_read1 = new SystemImage(tmp_brendm,tmp_alpha_clip,tmp_flipable,tmp_x,tmp_y,tmp_sx,tmp_sy,
								tmp_ag1,tmp_ag2,tmp_depth,tmp_key,tmp_bf,tmp_bt,tmp_loop,tmp_time);
							imageMap.put(tmp_brendm,tmp_bmp_read1);
						}else{
							tmp_bmp_read1 = new SystemImage((tmp_bmp_read2!=null)?tmp_bmp_read2:tmp.image,tmp_alpha_clip,tmp_flipable,tmp_x,tmp_y,tmp_sx,tmp_sy,
								tmp_ag1,tmp_ag2,tmp_depth,tmp_key,tmp_bf,tmp_bt,tmp_loop,tmp_time);
						}
					}

					// Hit and guard marks are not grouped into a SystemObj. The subscript's tens
					// digit gives mx and its ones digit my, so 25 gives mx 2 and my 5; rows with
					// mx above 2 or my above 6 are skipped.
					if(tmp_bltype==SystemObj.HIT_MARK || tmp_bltype==SystemObj.GUARD_MARK){
						int mx = subscript/10%10;
						int my = subscript%10;
						if(2<mx || 6<my){
							jumpThisLine();
							continue;
						}
						// The second argument is 1 for a hit mark and 0 for a guard mark.
						SystemHitObj.addImage(tmp_bmp_read1,(tmp_bltype==SystemObj.HIT_MARK?1:0),mx,my);
					}else{
						// Every other row joins the SystemObj for its link and subscript;
						// continuation rows share the subscript and so append to the same object
						// in row order.
						SystemObj tmp = (SystemObj) objMap.get(tmp_bltype+" "+subscript);
						if(tmp == null){
							arrayList.add(tmp = new SystemObj(tmp_bmp_read1,tmp_bltype));
							objMap.put(tmp_bltype+" "+subscript,tmp);
						}else{
							tmp.addImage(tmp_bmp_read1);
						}
					}
				}catch(Exception e){
					// Any exception while building the row is printed and the row dropped; the
					// loop goes on with the next row.
					System.err.println(e.getMessage());
					e.printStackTrace();
				}
			}
			jumpThisLine();
		}while(noLstEnd());
		// Copies the objects out in first-seen order. Every image but the last gets loopback 0;
		// the last keeps the value it was built with, except for the special rings, hit and guard
		// marks, and down, jump and landing, where it is cleared as well.
		SystemObj[] ret = new SystemObj[arrayList.size()];
		for(int i=0;i<ret.length;i++){
			ret[i] = (SystemObj)arrayList.get(i);
			for(int j=0;j<ret[i].systemImage.length-1;j++){
				ret[i].systemImage[j].loopback = 0;
			}
			if(ret[i].link==SystemObj.SPECIAL_RING1p || ret[i].link==SystemObj.SPECIAL_RING2p
				||ret[i].link==SystemObj.HIT_MARK || ret[i].link==SystemObj.GUARD_MARK){
				ret[i].systemImage[ret[i].systemImage.length-1].loopback = 0;
			}
			// Down, jump and landing sequences are also registered with SystemGroundObj, after
			// their last loopback was cleared.
			if(ret[i].link==SystemObj.DOWN || ret[i].link==SystemObj.JUMP || ret[i].link==SystemObj.LANDING){
				ret[i].systemImage[ret[i].systemImage.length-1].loopback = 0;
				SystemGroundObj.addImages(ret[i].systemImage,ret[i].link);
			}
		}
		close();
		return ret;
	}
	/**
	 * Maps a link name, in any case, to its code. null and unknown names give -2, and any name
	 * starting with '-' gives -1, which read treats as continuing the previous link. Some codes
	 * have two names: sw1 and shw1 give 240, sw2 and shw2 give 241, and cbe1/!cb1, cbe2/!cb2,
	 * cde1/!cd1 and cde2/!cd2 are pairs.
	 */
	private final int getLinkNum(String link){
		if(link==null) return -2;
		else if(link.startsWith("-")) return -1;

		// Lowercased only after the '-' test; the table compares against lowercase names.
		link=link.toLowerCase();
		int tmp_link=-1;
		if(link.equals("tl"))				tmp_link = 0;
		else if(link.equals("t1p")) 		tmp_link = 1;
		else if(link.equals("t2p")) 		tmp_link = 2;
		else if(link.equals("tcf")) 		tmp_link = 3;
		else if(link.equals("twh")) 		tmp_link = 4;
		else if(link.equals("tvs")) 		tmp_link = 5;
		else if(link.equals("tqt")) 		tmp_link = 6;

		else if(link.equals("_t1p"))		tmp_link = 11;
		else if(link.equals("_t2p")) 		tmp_link = 12;
		else if(link.equals("_tcf")) 		tmp_link = 13;
		else if(link.equals("_twh")) 		tmp_link = 14;
		else if(link.equals("_tvs")) 		tmp_link = 15;
		else if(link.equals("_tqt")) 		tmp_link = 16;

		else if(link.equals("!t1p"))		tmp_link = 21;
		else if(link.equals("!t2p")) 		tmp_link = 22;
		else if(link.equals("!tcf")) 		tmp_link = 23;
		else if(link.equals("!twh")) 		tmp_link = 24;
		else if(link.equals("!tvs")) 		tmp_link = 25;
		else if(link.equals("!tqt")) 		tmp_link = 26;

		else if(link.equals("tfi")) 		tmp_link = 30;
		else if(link.equals("tfo")) 		tmp_link = 31;

		else if(link.equals("cfg")) 		tmp_link = 50;
		else if(link.equals("cfi")) 		tmp_link = 51;
		else if(link.equals("cfo")) 		tmp_link = 52;

		else if(link.equals("chr")) 		tmp_link = 300;

		else if(link.equals("bt")) 			tmp_link = 200;
		else if(link.equals("l1")) 			tmp_link = 201;
		else if(link.equals("l2")) 			tmp_link = 202;
		else if(link.equals("ld1"))			tmp_link = 203;
		else if(link.equals("ld2")) 		tmp_link = 204;
		else if(link.equals("g1"))			tmp_link = 205;
		else if(link.equals("g2")) 			tmp_link = 206;
		else if(link.equals("p1"))			tmp_link = 209;
		else if(link.equals("p2")) 			tmp_link = 210;
		else if(link.equals("pl1"))			tmp_link = 211;
		else if(link.equals("pl2"))			tmp_link = 212;
		else if(link.equals("t"))			tmp_link = 217;
		else if(link.equals("s1"))			tmp_link = 230;
		else if(link.equals("s2"))			tmp_link = 231;
		else if(link.equals("cs1"))			tmp_link = 232;
		else if(link.equals("cs2"))			tmp_link = 233;
		else if(link.equals("wm1"))        	tmp_link = 215;
		else if(link.equals("wm2"))        	tmp_link = 216;
		else if(link.equals("btd"))        	tmp_link = 235;
		else if(link.equals("sw1"))			tmp_link = 240;
		else if(link.equals("sw2"))			tmp_link = 241;
		else if(link.equals("gb1"))        	tmp_link = 242;
		else if(link.equals("gb2"))        	tmp_link = 243;

		else if(link.equals("cb1"))			tmp_link = 220;
		else if(link.equals("cb2"))			tmp_link = 221;
		else if(link.equals("cbe1")||link.equals("!cb1"))		tmp_link = 222;
		else if(link.equals("cbe2")||link.equals("!cb2"))		tmp_link = 223;
		else if(link.equals("cd1"))			tmp_link = 225;
		else if(link.equals("cd2"))			tmp_link = 226;
		else if(link.equals("cde1")||link.equals("!cd1"))		tmp_link = 227;
		else if(link.equals("cde2")||link.equals("!cd2"))		tmp_link = 228;

		else if(link.equals("shw1"))		tmp_link = 240;
		else if(link.equals("shw2"))		tmp_link = 241;
		else if(link.equals("sp1"))			tmp_link = 244;
		else if(link.equals("sp2"))			tmp_link = 245;
		else if(link.equals("dwn"))			tmp_link = 246;
		else if(link.equals("jmp"))			tmp_link = 247;
		else if(link.equals("ldg"))			tmp_link = 248;
		else if(link.equals("hm"))			tmp_link = 250;
		else if(link.equals("gm"))			tmp_link = 251;

		else if(link.equals("rd"))			tmp_link = 260;
		else if(link.equals("r1"))			tmp_link = 261;
		else if(link.equals("r2"))			tmp_link = 262;
		else if(link.equals("r3"))			tmp_link = 263;
		else if(link.equals("r4"))			tmp_link = 264;
		else if(link.equals("rf"))			tmp_link = 265;

		else if(link.equals("ft"))			tmp_link = 270;
		else if(link.equals("wn"))			tmp_link = 271;
		else if(link.equals("ls"))			tmp_link = 272;

		else if(link.equals("drw"))			tmp_link = 273;
		else if(link.equals("ko"))			tmp_link = 274;
		else if(link.equals("dko"))			tmp_link = 275;

		else if(link.equals("pft"))			tmp_link = 276;
		else if(link.equals("to"))			tmp_link = 277;
		else if(link.equals("bfi"))			tmp_link = 278;
		else if(link.equals("bfo"))			tmp_link = 279;

		else if(link.equals("sl"))			tmp_link = 100;
		else if(link.equals("scr1"))		tmp_link = 101;
		else if(link.equals("scr2"))		tmp_link = 102;
		else if(link.equals("!scr1"))		tmp_link = 103;
		else if(link.equals("!scr2"))		tmp_link = 104;
		else if(link.equals("sf1"))			tmp_link = 110;
		else if(link.equals("sf2"))			tmp_link = 111;
		else if(link.equals("!sf1"))		tmp_link = 112;
		else if(link.equals("!sf2"))		tmp_link = 113;
		else if(link.equals("scc1"))		tmp_link = 120;
		else if(link.equals("scc2"))		tmp_link = 121;
		else if(link.equals("sfi"))			tmp_link = 130;
		else if(link.equals("sfo"))			tmp_link = 131;

		else if(link.equals("vs"))			tmp_link = 150;
		else if(link.equals("vrd"))			tmp_link = 151;
		else if(link.equals("ey1"))			tmp_link = 160;
		else if(link.equals("ey2"))			tmp_link = 161;
		else if(link.equals("vs1"))			tmp_link = 170;
		else if(link.equals("vs2"))			tmp_link = 171;
		else if(link.equals("vfi"))			tmp_link = 180;
		else if(link.equals("vfo"))			tmp_link = 181;

		else if(link.equals("ct"))			tmp_link = 350;
		else if(link.equals("c1p"))			tmp_link = 351;
		else if(link.equals("c2p"))			tmp_link = 352;
		else if(link.equals("ct0"))			tmp_link = 360;
		else if(link.equals("ct1"))			tmp_link = 361;
		else if(link.equals("ct2"))			tmp_link = 362;
		else if(link.equals("ct3"))			tmp_link = 363;
		else if(link.equals("ct4"))			tmp_link = 364;
		else if(link.equals("ct5"))			tmp_link = 365;
		else if(link.equals("ct6"))			tmp_link = 366;
		else if(link.equals("ct7"))			tmp_link = 367;
		else if(link.equals("ct8"))			tmp_link = 368;
		else if(link.equals("ct9"))			tmp_link = 369;
		else if(link.equals("rbrn"))		tmp_link = 370;
		else if(link.equals("over"))		tmp_link = 371;
		else if(link.equals("ctfi"))		tmp_link = 380;
		else if(link.equals("ctfo"))		tmp_link = 381;

		else if(link.equals("lg"))			tmp_link = 450;
		else if(link.equals("en"))			tmp_link = 400;
		else if(link.equals("e1p"))			tmp_link = 401;
		else if(link.equals("e2p"))			tmp_link = 402;
		else if(link.equals("efi"))			tmp_link = 410;
		else if(link.equals("efo"))			tmp_link = 411;

		else return -2;
		return tmp_link;
	}
}
