/*
 * Runs two modal setup screens inside the game frame: one binds each of 32 joypad buttons to a
 * combination of attack and kick inputs or Start, and the other binds keyboard keys to nine game
 * inputs. Each screen loops for as long as gameState allows. Every frame it polls updateInput,
 * edits its own local copy of the bindings, draws through the systemSprite PaintObj list and fixed
 * text images into the offGraphics layers, then calls sleep and drawScreen. Edits reach
 * config.joyEntry or config.keyEntry only through Save & Return Config; leaving any other way
 * discards them.
 */
package jp.ac.selnovo.s1041154.kfa;
import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

/**
 * Holds the state that both views share: the input pollers, the config they write to, the sprite
 * list and the offscreen drawing layers.
 */
public final class KfAlpha extends Frame implements Runnable {
	WinUtil winUtil;
	Config config;
	/**
	 * Both views read entries 0 and 1 together, so either player's keyboard can move the menu
	 * cursor.
	 */
	Input input[];
	SystemSprite systemSprite;
	Canvas canvas;

	VolatileImage offSrn;
	/**
	 * Layers passed to every PaintObj.draw call. Index 0 draws the selected item and index 1<<3
	 * draws the other items. Indices 0 to 15 and 8+pos are used for fades.
	 */
	Graphics2D offGraphics[];

	/**
	 * Volatile so each loop test sees the latest write. The joypad loop runs only while it is 1.
	 * The key loop also accepts 0, treats it as a signal and resets it to 1 itself.
	 */
	volatile int gameState;

	/**
	 * Edits one player's joypad bindings. The three cursor positions are the button list, the
	 * defaults action and the save action.
	 */
	private final void joyConfigView(PaintObj paintObj, int playerIndex) {
		int cursor = 0; //(0:List, 1:Set Default Button, 2:Save & Return Config)
		int blink = 0, setCursor = -1;
		// Row 0, column 0 means the button is unbound. The grid starts zeroed, so every button
		// starts as (None) until a match is found.
		int setBit[][] = new int[32][2]; // row, column in setBitTable for each pad button

		// input codes grouped by number of buttons pressed together
		// ([p]: 4, [P]: 8, [k]: 1, [K]: 2)
		int setBitTable[][] = {
			{ 0 },
			{ 4, 8, 1, 2 },
			{ 12, 3, 5, 10, 6, 9 },
			{ 13, 14, 7, 11 },
			{ 15 },
			{ 16777216 },
		};
		// Must keep exactly the same shape as setBitTable, because both are indexed with the same
		// row and column.
		String setBitName[][] = {
			{ "(None)" },
			{ "[p]", "[P]", "[k]", "[K]" },
			{ "[p+P]", "[k+K]", "[p+k]", "[P+K]", "[p+K]", "[P+k]" },
			{ "[p+P+k]", "[p+P+K]", "[p+k+K]", "[P+k+K]" },
			{ "[p+P+k+K]" },
			{ "[START]" },
		};

		// The "i: " labels are right-aligned to the widest label, so the binding names line up in
		// a column.
		int maxIndexWidth = 0;

		BufferedImage index[] = new BufferedImage[setBit.length];
		for( int i=0; i<index.length; i++ ) {
			index[i]
				= createStringImage(new StringBuffer().append( i ).append(": ").toString(), 16, null);
			if( maxIndexWidth < index[i].getWidth() ) maxIndexWidth = index[i].getWidth();
		}

		// Each name is rendered small for the list and large (48) for the carousel shown while a
		// button is held.
		int maxTextWidth = 0;
		int maxImageWidth = 0;
		BufferedImage itemName[][] = new BufferedImage[setBitName.length][];
		BufferedImage itemNameBig[][] = new BufferedImage[setBitName.length][];
		for( int i=0; i<setBitName.length; i++ ) {
			itemName[i] = new BufferedImage[setBitName[i].length];
			itemNameBig[i] = new BufferedImage[setBitName[i].length];
			for( int j=0; j<setBitName[i].length; j++ ) {
				itemName[i][j] = createStringImage( setBitName[i][j], 16, null);
				if( maxTextWidth < itemName[i][j].getWidth() ) maxTextWidth = itemName[i][j].getWidth();
				itemNameBig[i][j] = createStringImage( setBitName[i][j], 48, null );
				if( maxImageWidth < itemNameBig[i][j].getWidth() ) maxImageWidth = itemNameBig[i][j].getWidth();
			}
		}

		BufferedImage titleString = (playerIndex==0) ? createStringImage( "JOYPAD 1", 16, null ) : createStringImage( "JOYPAD 2", 16, null );
		BufferedImage setBtnKeyString = createStringImage( "Push and Hold Pad Button to Setting by Key", 12, null );
		BufferedImage defaultString = createStringImage( "Set Default Button", 16, null );
		BufferedImage saveString = createStringImage( "Save & Return Config", 16, null );

		JoyEntry joyEntry[] = (playerIndex==0) ? config.joyEntry[0] : config.joyEntry[1];
		// For pad button i, ORs together the inputCode of every entry whose joyCode is exactly
		// 1<<i, then finds that sum in the table. For example, entries 4 and 8 on the same button
		// give 12, which is row 2, column 0, "[p+P]". A sum that is not in the table leaves the
		// slot as it was. The break leaves only the inner loop, which is harmless because the
		// table values are unique.
		for( int i=0; i<setBit.length; i++ ) {
			int tmp = 0;
			for( int j=0; j<joyEntry.length; j++ ) {
				if( joyEntry[j].joyCode == 1<<i ) tmp |= joyEntry[j].inputCode;
			}
			for( int j=0; j<setBitTable.length; j++ ) {
				for( int k=0; k<setBitTable[j].length; k++ ) {
					if( tmp == setBitTable[j][k] ) {
						setBit[i][0] = j;
						setBit[i][1] = k;
						break;
					}
				}
			}
		}
		updateInput();
		while( gameState==1 ) {
			updateInput();
			// Each player index reads its own held-button bitmask.
			int buttonCode = (playerIndex==0) ? winUtil.buttonHold : winUtil.buttonHold2 ;

			setCursor = -1;
			// A slot is chosen only when exactly one pad button is held; a mask such as 0b101
			// matches no 1<<i and leaves setCursor at -1. For example, 0b100 selects slot 2.
			if( cursor==0 && buttonCode != 0 ) {
				for(int i=0; i<setBit.length; i+=1) {
					if( buttonCode == (1<<i) ) setCursor = i;
				}
			}

			// While a button is held, the keys on either keyboard edit that button's row and
			// column. The column is clamped to the row's bounds.
			if( 0<=setCursor && setCursor<setBit.length ) {
				if( 0 < setBit[setCursor][1]
				&& (( ( input[0].getKeyflag() & 0x9429 ) != 0 )
				 || ( ( input[1].getKeyflag() & 0x9429 ) != 0 )) ) {
					setBit[setCursor][1] -= 1;
				}
				if( setBit[setCursor][1] < setBitTable[setBit[setCursor][0]].length-1
				&& (( ( input[0].getKeyflag() & 0x2994 ) != 0 )
				 || ( ( input[1].getKeyflag() & 0x2994 ) != 0 )) ) {
					setBit[setCursor][1] += 1;
				}
				if( 0<setBit[setCursor][0]
				&& (( ( input[0].getKeyflag() & 0xe0e0 ) != 0 )
				 || ( ( input[1].getKeyflag() & 0xe0e0 ) != 0 )) ) {
					// The column is rescaled to the new row before the row changes, because the
					// formula needs the old row length. The rule is max(0,
					// (col+1)*(newLen+1)/(oldLen+1)-1). For example, row 2, column 3 moves up as
					// 4*5/7-1 = 1.
					setBit[setCursor][1] = Math.max(0, (setBit[setCursor][1]+1)*(setBitTable[setBit[setCursor][0]-1].length+1)/(setBitTable[setBit[setCursor][0]].length+1)-1);
					setBit[setCursor][0] -= 1;
				}
				if( setBit[setCursor][0] < setBitTable.length-1
				&& (( ( input[0].getKeyflag() & 0x707 ) != 0 )
				 || ( ( input[1].getKeyflag() & 0x707 ) != 0 )) ) {
					// Same rescaling going down. For example, row 1, column 3 becomes 4*7/5-1 = 4
					// in row 2.
					setBit[setCursor][1] = Math.max(0, (setBit[setCursor][1]+1)*(setBitTable[setBit[setCursor][0]+1].length+1)/(setBitTable[setBit[setCursor][0]].length+1)-1);
					setBit[setCursor][0] += 1;
				}
				blink = 0;
			} else {
				// Cursor Up
				if( ( ( input[0].getKeyflag() & 0xe0e0 ) != 0 )
				 || ( ( input[1].getKeyflag() & 0xe0e0 ) != 0 ) ) {
					// Adding 3 before the modulo keeps the result non-negative, so position 0
					// wraps to 2.
					cursor = (cursor+3-1) % 3;
					blink = 0;
				}
				// Cursor Down
				if( ( ( input[0].getKeyflag() & 0x707 ) != 0 )
				 || ( ( input[1].getKeyflag() & 0x707 ) != 0 ) ) {
					cursor = (cursor+1) % 3;
					blink = 0;
				}

				// Active Enter Key
				if( ( input[0].getButtonflag() != 0 )
				 || ( input[1].getButtonflag() != 0 ) ) {
					// A button press on cursor 0 does nothing. Only the two actions react.
					if( cursor == 1 ) {
						// Reset Default Button
						JoyEntry joyDefault[] = JoyEntry.getDefaultJoyEntry(winUtil, playerIndex);
						for( int i=0; i<setBit.length; i++ ) {
							int tmp = 0;
							for( int j=0; j<joyDefault.length; j++ ) {
								if( joyDefault[j].joyCode == 1<<i ) tmp |= joyDefault[j].inputCode;
							}
							for( int j=0; j<setBitTable.length; j++ ) {
								for( int k=0; k<setBitTable[j].length; k++ ) {
									if( tmp == setBitTable[j][k] ) {
										setBit[i][0] = j;
										setBit[i][1] = k;
										break;
									}
								}
							}
						}
					} else if( cursor == 2 ) {
						// Save Config & Return Window
						int setCount = 0;
						// Two passes, one to count and one to fill, so the array is sized exactly.
						// Unbound slots are left out, and returning here ends the view.
						for( int i=0; i<setBit.length; i++ ) if( setBit[i][0] != 0 ) setCount++;
						JoyEntry entry[] = new JoyEntry[setCount];
						setCount = 0;
						for( int i=0; i<setBit.length; i++ ) if( setBit[i][0] != 0 ) {
							entry[setCount++] = new JoyEntry( playerIndex, 1<<i, setBitTable[setBit[i][0]][setBit[i][1]] );
						}
						if( playerIndex==0 ) {
							config.joyEntry[0] = entry;
						} else {
							config.joyEntry[1] = entry;
						}
						return;
					}
				}
			}

			systemSprite.setPaintObj(paintObj);

			// Draws only the leading run of negative-depth objects, so they sit beneath the menu
			// text. The loop stops at the first depth of 0 or more.
			for( PaintObj obj=paintObj.next; obj!=null && obj.depth<0; obj=obj.next ) {
				obj.draw(offSrn, offGraphics, 0);
				obj.clear();
			}

			// 320 is the screen width used for centering throughout; 240 is the height.
			offGraphics[0].drawImage(titleString, (320-titleString.getWidth())/2, titleString.getHeight()/2, null);
			Graphics2D offGr;
			// n counts only bound buttons and lays them out in columns of 8, each 106 px wide,
			// starting on the third text line. For example, n=9 goes in column 1, line (9&7)+2 =
			// 3.
			for( int i=0, n=0; i<setBit.length; i++ ) {
				// The whole list is highlighted only when the list is selected and no pad button
				// is held.
				offGr = (cursor==0&&setCursor==-1) ? offGraphics[0] : offGraphics[1<<3];
				if( setBit[i][0] != 0 ) {
					offGr.drawImage(index[i],  16+106*(n>>3)                   +(maxIndexWidth-index[i].getWidth()),  index[i].getHeight()*((n&7)+2), null);
					offGr.drawImage(itemName[setBit[i][0]][setBit[i][1]]
							                                                   ,  16+106*(n>>3)+maxIndexWidth         ,  index[i].getHeight()*((n&7)+2), null);
					n++;
				}
			}

			offGr = (cursor==1) ? offGraphics[0] : offGraphics[1<<3];
			offGr.drawImage(defaultString,  16, index[0].getHeight()*11, null);

			offGr = (cursor==2) ? offGraphics[0] : offGraphics[1<<3];
			offGr.drawImage(saveString  ,  16, index[0].getHeight()*12, null);


			if( cursor==0&&setCursor==-1 ) {
				// A 128-frame cycle built from bits 5 and 6 of blink. Frames 0–31 fade through
				// layers 15 down to 0. Frames 32–95 hold on layer 0. Frames 96–127 step through
				// layers 0 to 15.
				if( ( (blink>>1)&(1<<5) ) != (blink&(1<<5)) ) {
					offGraphics[0].drawImage( setBtnKeyString, (320-setBtnKeyString.getWidth())/2, index[0].getHeight()*13+setBtnKeyString.getHeight()/2, null );
				} else if( ( blink&(1<<5) ) != 0 ) {
					offGraphics[(blink>>1) & 0xF].drawImage( setBtnKeyString, (320-setBtnKeyString.getWidth())/2, index[0].getHeight()*13+setBtnKeyString.getHeight()/2, null );
				} else {
					offGraphics[0xF-((blink>>1) & 0xF)].drawImage( setBtnKeyString, (320-setBtnKeyString.getWidth())/2, index[0].getHeight()*13+setBtnKeyString.getHeight()/2, null );
				}
			}

			// Blink Cursor
			blink++;

			// Draws the remaining objects over the text.
			for( PaintObj obj=paintObj.next; obj!=null; obj=obj.next ) {
				obj.draw(offSrn, offGraphics, 0);
				obj.clear();
			}
			if( 0<=setCursor && setCursor<setBit.length ) {
				// Gives the selected column's place in its row as a 16.16 fixed-point fraction,
				// (col+1)/(len+1). For example, row 1, column 0 gives 65536/5 = 13107.
				int setPixel = (setBit[setCursor][1]+1)*(1<<16)/(setBitTable[setBit[setCursor][0]].length+1);
				for( int i=0; i<setBitName.length; i++ ) {
					for( int j=0; j<setBitName[i].length; j++ ) {
						// Shifts each item so that the selected one lands near x = 160. Its offset
						// (col+1) - (len+1)*fraction is about zero. The other items are spaced by
						// half the widest large image.
						int xpos = 160+(maxImageWidth/2*((j+1)*(1<<16)-(setBitName[i].length+1)*setPixel)>>16);
						// Rows are stacked one large-text height apart relative to the selected
						// row, centred on y = 120.
						int ypos = 240/2+itemNameBig[0][0].getHeight()*(i-setBit[setCursor][0]);
						// A distance from the centre in which vertical offsets weigh four times as
						// much. It picks a fade layer: for example, dx = 80 and dy = 0 give
						// 80*16/1280 = 1, which is layer 9. Items at pos 0 are not drawn in this
						// loop, and neither are items too far away for the layer array.
						int pos = (Math.abs(xpos-320/2)+Math.abs(ypos-240/2)*4)*16/1280;
						if( 0<pos && pos<offGraphics.length/2 ) offGraphics[(1<<3)+pos].drawImage( itemNameBig[i][j], xpos-itemNameBig[i][j].getWidth()/2, ypos-itemNameBig[i][j].getHeight()/2, null );
					}
				}
				// The selected binding is drawn on top, full strength and centred on the 320x240
				// screen.
				offGraphics[0].drawImage( itemNameBig[setBit[setCursor][0]][setBit[setCursor][1]], (320-itemNameBig[setBit[setCursor][0]][setBit[setCursor][1]].getWidth())/2, (240-itemNameBig[setBit[setCursor][0]][setBit[setCursor][1]].getHeight())/2, null );
			}//? end highlight view

			sleep();
			drawScreen();
		}//? while
	}//? end joyConfigView

	private final void keyConfigView(PaintObj paintObj, int playerIndex) {
		// local inner class
		final int tmpCode[] = new int[1];
		// Cursor values are 0–10. blink starts at 4, so the hint's first frames are already
		// partway through the fade.
		int cursor = 0, blink = 4; // 10: Save & Return Config,  9: Set Default Key,  0~8: Game Input
		// Its index matches the first nine menuString entries. Saved entries are grouped only when
		// their inputCode equals one of these values exactly.
		int keyCodeTable[] = {
			// Up, Down, Left, Right, Attack, Attack Hard, Kick, Kick Hard, Start
			16448, 514, 4104, 2064, 4, 8, 1, 2, 16777216
		};
		StringBuffer keyNameBuffer[] = new StringBuffer[keyCodeTable.length];
		String menuString[] = {
			"UP", "Down", "Left", "Right", "Panch", "Hard Panch", "kick", "Hard Kick", "Start", "Set Default Key", "Save & Return Config",
		};

		BufferedImage titleString = null;
		BufferedImage itemString[] = new BufferedImage[menuString.length];
		BufferedImage keyNameString[] = new BufferedImage[keyCodeTable.length];
		BufferedImage hintString;

		// keyBuffer[i] holds the entries currently bound to input i. Saving flattens these arrays,
		// so this structure, not keyEntry, is what gets written back.
		KeyEntry keyBuffer[][] = null;
		KeyEntry keyEntry[] = null;
	
		final int fontSize = 16, hintFontSize = 16, keyNameFontSize = 14;

		// Only player indices 0 and 1 set keyEntry and keyBuffer.
		switch( playerIndex ) {
		case 0: // PLAYER 1
			titleString = createStringImage( "KEYBOARD 1", fontSize, null );
			keyEntry = config.keyEntry[0];
			keyBuffer = new KeyEntry[keyCodeTable.length][];
			break;
		case 1: // PLAYER 2
			titleString = createStringImage( "KEYBOARD 2", fontSize, null );
			keyEntry = config.keyEntry[1];
			keyBuffer = new KeyEntry[keyCodeTable.length][];
			break;
		default:
			break;
		}

		for( int i=0; i<itemString.length; i++ ) itemString[i] = createStringImage( menuString[i], fontSize, null );

		hintString = createStringImage( "Push Button & \"End\" Key", hintFontSize, null );
		
		// For each input, builds the "[key][key]" label from KeyEvent.getKeyText and copies the
		// matching entries, counting first and then filling. Entries whose inputCode is not in
		// keyCodeTable are never copied, so saving drops them.
		for( int i=0; i<keyCodeTable.length; i++ ) {
			int keyEntryLength = 0;
			keyNameBuffer[i] = new StringBuffer();
			for( int j=0; j<keyEntry.length; j++ ) {
				if( keyCodeTable[i] == keyEntry[j].inputCode ) {
					keyNameBuffer[i].append("[");
					keyNameBuffer[i].append( KeyEvent.getKeyText( keyEntry[j].keyCode ));
					keyNameBuffer[i].append("]");
					keyEntryLength++;
				}
			}
			keyBuffer[i] = new KeyEntry[keyEntryLength];
			for( int j=0, k=0; j<keyEntry.length; j++ ) {
				if( keyCodeTable[i] == keyEntry[j].inputCode ) {
					keyBuffer[i][k++] = keyEntry[j];
				}
			}
		}
		for( int i=0; i<keyNameString.length; i++ ) {
			if( keyNameBuffer[i] != null ) {
				keyNameString[i] = createStringImage( keyNameBuffer[i].toString(), keyNameFontSize, null );
			} else {
				keyNameString[i] = createStringImage( "", keyNameFontSize, null );
			}
		}

		// The listener writes into the one-element array because an anonymous class can only
		// capture final locals. The main loop reads the value and resets it each frame.
		KeyAdapter keyListener = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				tmpCode[0] = e.getKeyCode();
			}
		};
		addKeyListener( keyListener );
		// Registered on both the frame and the canvas. Both exits (save, and after the loop) must
		// remove it from both.
		canvas.addKeyListener( keyListener );

		// Key Wait State Flag (0: OK(Not Wait), 1: Not Yet Inputed)
		int isReady = 0;

		updateInput();
		while( gameState==1 || gameState==0 ) {

			updateInput();

			if( isReady==0 ) { 
				if( ( ( input[0].getKeyflag() & 0xe0e0 ) != 0 )
				|| ( ( input[1].getKeyflag() & 0xe0e0 ) != 0 ) ) {
					// Wraps over all 11 items. Adding the length first keeps the result
					// non-negative.
					cursor = (cursor+itemString.length-1) % itemString.length;
				}
				if( ( ( input[0].getKeyflag() & 0x707 ) != 0 )
				|| ( ( input[1].getKeyflag() & 0x707 ) != 0 ) )  {
					cursor = (cursor+1) % itemString.length;
				}
			}
			if( ( ( input[0].getButtonflag() != 0 )
			|| ( input[1].getButtonflag() != 0 ) ) && isReady==0 ) {
				// Save: detaches the listener, then flattens keyBuffer in table order into the
				// config.
				if( cursor == 10 ) {

					removeKeyListener(keyListener);
					canvas.removeKeyListener(keyListener);
					tmpCode[0] = -1;
					if( keyEntry != null ) {
						int keyEntryGroupLength = 0;
						for( int i=0; i<keyBuffer.length; i++ ) keyEntryGroupLength += keyBuffer[i].length;
						KeyEntry keyEntryGroup[] = new KeyEntry[keyEntryGroupLength];

						for( int i=0, k=0; i<keyBuffer.length; i++ ) {
							for( int j=0; j<keyBuffer[i].length; j++ ) {
								keyEntryGroup[k++] = keyBuffer[i][j];
							}
						}
						if( playerIndex == 0 ) {
							config.keyEntry[0] = keyEntryGroup;
						} else {
							config.keyEntry[1] = keyEntryGroup;
						}
					}
					return;

				} else if( cursor == 9 ) {  

					// Reloads the defaults and rebuilds the labels and groups exactly as on entry.
					// delete empties each buffer in place so the array slots stay non-null.
					keyEntry = KeyEntry.getDefaultKeyEntry(playerIndex==0 ? 0 : 1);
					keyBuffer = new KeyEntry[keyCodeTable.length][];
					for( int i=0; i<keyCodeTable.length; i++ ) {
						int keyEntryLength = 0;
						keyNameBuffer[i] = keyNameBuffer[i].delete(0, keyNameBuffer[i].length());
						for( int j=0; j<keyEntry.length; j++ ) {
							if( keyCodeTable[i] == keyEntry[j].inputCode ) {
								keyNameBuffer[i].append("[");
								keyNameBuffer[i].append( KeyEvent.getKeyText(keyEntry[j].keyCode) );
								keyNameBuffer[i].append("]");
								keyEntryLength++;
							}
						}
						keyBuffer[i] = new KeyEntry[keyEntryLength];
						for( int j=0, k=0; j<keyEntry.length; j++ ) {
							if( keyCodeTable[i] == keyEntry[j].inputCode ) {
								keyBuffer[i][k++] = keyEntry[j];
							}
						}
					}
					for( int i=0; i<keyNameString.length; i++ ) {
						if( keyNameBuffer[i] != null ) {
							keyNameString[i] = createStringImage( keyNameBuffer[i].toString(), keyNameFontSize, null );
						} else {
							keyNameString[i] = createStringImage( "", keyNameFontSize, null );
						}
					}
				} else {
					// set the input keyCode
					keyBuffer[cursor] = new KeyEntry[0];
					isReady = 1;
					for( int i=0; i<20; i++ ) sleep();
					blink = 4;
					tmpCode[0] = 0;
				}
			}

			// gameState 0: leave the view, or finish the key capture
			if( gameState == 0 ) {
				gameState = 1;
				if( isReady == 0 ) {
					break;
				} else {
					keyNameBuffer[cursor].delete(0, keyNameBuffer[cursor].length());
					for( int i=0; i<keyBuffer[cursor].length; i++ ) {
						keyNameBuffer[cursor].append("[");
						keyNameBuffer[cursor].append( KeyEvent.getKeyText(keyBuffer[cursor][i].keyCode) );
						keyNameBuffer[cursor].append("]");
					}
					keyNameString[cursor] = createStringImage( keyNameBuffer[cursor].toString(), keyNameFontSize, null );
					isReady = 0;
				}
			}

			// Read and then cleared, so each frame handles at most one key code.
			int keyCode = tmpCode[0];
			tmpCode[0] = 0;
			if( keyCode != 0 && isReady != 0 ) {
				{
					int i;
					// Linear search for a duplicate. A key already bound to this input is not
					// added again, so pressing it twice still yields one entry.
					for( i=0; i<keyBuffer[cursor].length && keyCode!=keyBuffer[cursor][i].keyCode; i++ );
					if( i==keyBuffer[cursor].length ) {
						KeyEntry keyTmp[] = keyBuffer[cursor];
						keyBuffer[cursor] = new KeyEntry[keyTmp.length+1];
						System.arraycopy(keyTmp, 0, keyBuffer[cursor], 0, keyTmp.length);
						// Grows the row by one. The third argument is true only for the first four
						// rows, which are Up, Down, Left and Right.
						keyBuffer[cursor][keyTmp.length] = new KeyEntry( keyCode, keyCodeTable[cursor], cursor<4 );
					}
				}
			}

			systemSprite.setPaintObj(paintObj);

			for( PaintObj obj=paintObj.next; obj!=null && obj.depth<0; obj=obj.next ) {
				obj.draw(offSrn, offGraphics, 0);
				obj.clear();
			}

			// Menu Strings Draw
			offGraphics[0].drawImage(titleString, (320-titleString.getWidth())/2, titleString.getHeight()/2, null);

			// The selected row is drawn on layer 0 unless a capture is running. Key labels exist
			// only for rows 0–8; they start at x = 160 and their bottom edge is aligned with the
			// bottom of their row.
			for( int i=0; i<itemString.length; i++ ) {
				if( i==cursor && isReady==0 ) {
					offGraphics[0].drawImage(itemString[i], 16, itemString[i].getHeight()*(i+2), null);
					{
						if( i < 9 )
							offGraphics[0].drawImage(
								keyNameString[i],   160, itemString[i].getHeight()*(i+3)-keyNameString[i].getHeight(), null);
					}
				} else {
					offGraphics[1<<3].drawImage(itemString[i], 16, itemString[i].getHeight()*(i+2), null);
					{
						if( i < 9 ) 
							offGraphics[1<<3].drawImage(
								keyNameString[i],   160, itemString[i].getHeight()*(i+3)-keyNameString[i].getHeight(), null);
					}
				}
			}
			// The hint uses the same 128-frame blink cycle as the joypad view, and it advances
			// only during a capture.
			if( isReady!=0 ) {
				// Blinking Effect(Cursor)
				if( ( (blink >> 1) & (1<<5) )
						!= (blink & (1<<5)) ) {
					offGraphics[0].drawImage( hintString,
							(320-hintString.getWidth())/2, hintString.getHeight()*0x0B/2, null );
				} else if( (blink & (1<<5)) != 0 ) {
					offGraphics[(blink >> 1) & 0xF].drawImage( hintString,
							(320-hintString.getWidth())/2, hintString.getHeight()*0x0B/2, null );
				} else {
					offGraphics[0xF-((blink >> 1) & 0xF)].drawImage( hintString, 
							(320-hintString.getWidth())/2, hintString.getHeight()*0x0B/2, null );
				}
				// Tic
				blink++;
			}

			for( PaintObj obj=paintObj.next; obj!=null; obj=obj.next ) {
				obj.draw( offSrn, offGraphics, 0 );
				obj.clear();
			}

			sleep();
			drawScreen();
		}
		// Reached only when gameState leaves 0 and 1, or through the break. No config is written
		// on these paths.
		removeKeyListener(keyListener);
		canvas.removeKeyListener(keyListener);
	}//? end keyConfigView

}
