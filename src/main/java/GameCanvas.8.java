import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	// General use classes
	public Game game; // Main midlet
	public int cursor;
	public long currentTime;
	public boolean dirty = false;
	public boolean dialogOpen;
	public boolean active;
	public boolean leftSoftLocked;
	public boolean rightSoftLocked;

	public static Graphics graphics;
	public boolean fireKeyLocked;
	public Image backgroundImage2;
	public int confirmPressed;
	public int actionIndex;
	public int dirX;
	public int dirY;
	public int lastKey;
	public int dirty2;
	public int fadeLevel;
	public Font font; // Default font

	public int screenWidth = getWidth();
	public int screenHeight = getHeight();
	public int borderWidth = 2;
	public int leftIndex;
	public int mapCol;
	public int gridRows;
	public String[][] labelTable;
	public int animPhase;
	public Image logoImage;
	public int animStep2;
	public String currentTitle;
	public int animStep3;
	public int animFrame;
	public int animFrame2;
	public int animFrame3;
	public int animFrame4;
	public int animLimit;
	public int rangeStart;
	public int rangeEnd;
	public int scrollDir;
	public int cursorX, cursorY;
	public int cursorX2, cursorY2;
	public int cursorX3;
	public String[] buttonLabels;
	public String currentPath;
	public String[] buttonLabels2; // Button texts
	public String[][] stringTable; // Strings from string file
	public String resourcePrefix = "/";
	public Image headerImage; // Current header
	public boolean flashOn = false;
	public int score;

	// Sprite slots of the current level
	public int cellOffsetX;
	public int saveVersion;
	public int backgroundId;

	public int boardOriginX, boardOriginY; // Board offset
	public long bestTime2 = -1L;
	public int bombCol, bombRow;
	public int bonusCol, bonusRow;
	public byte[] colFlags;
	public int animStep;
	public int levelNumber;
	public long pausedTotal, animStart, lastFrameTime, animRefTime, flowRate;
	public int cameraY, cameraW, cameraH, lastFailY, failCol, failRow;
	public long failTime;
	public boolean fullRedraw;
	public Image cursorImage = null;
	public int backdropIndex, effectType;
	public int exitCode = 0;
	public boolean quitRequested = false;
	public int levelIndex = 0;
	public int animCounter = 0;
	public int animTick2 = 0;
	public int bounceOffset = 0;
	public int bounceStep = -3;

	// Loaded data file
	public String hostName;
	public int portNumber;
	public int indexTable[];
	public byte payload[];

	public boolean loadedSets[];
	public int slotScores[];
	public int flowTable[][][], colorMap[][]; // Used to load color palette files
	public int pieceShapes[][]; // Image cache
	public int cacheKeys[]; // Image cache identification
	public boolean pixelsOpaque; // True if the current image uses alpha
	public Image frames[]; // Images
	public byte spriteData[][]; // Frame data of loaded sprites
	public int glyphWidths[]; // Frame counts
	public byte activeSpriteData[]; // Frame data of the selected sprite
	public boolean fullRedraw2 = false; // True once the sprite buffers are allocated

	// Current clip rectangle
	public int clipX = 0;
	public int clipY = 0;
	public int clipWidth = screenWidth;
	public int clipHeight = screenHeight;

	// Configuration
	public boolean fadeIn = false;
	public boolean moreGamesMessageEnabled = true;
	public boolean linkOption = false;
	public boolean moreGamesPromotion = false;
	public int menuOffset = 0;
	public String fileName = "";
	public String fileLabel = "";
	public boolean exitOnLink = false;
	public int logosSequence = 0;
	public boolean cheatsEnabled = false;
	public int gameMode = 0;
	public boolean hasHeaderImage = false; // True if header is loaded

	public final boolean updateState() {
		int i;

		// Select first or last softkey
		if(animStep > 10){
			// Buttons are requeued only when they change, not on every frame.
			if(leftIndex!= 21 || mapCol!=15)queueButtons(15,21);
		}else if(animStep < 10){
			if(leftIndex!= 4 || mapCol!=15)queueButtons(15,4);
		}else if(leftIndex!= 0 || mapCol!=15)queueButtons(15,0);

		// Update pausedTotal time
		if ((currentTime-lastFrameTime)>500||dirty) {
			pausedTotal+=currentTime-lastFrameTime;
			dirty=false;
		}
		animStart=currentTime-pausedTotal;
		lastFrameTime=currentTime;

		switch(animStep){
			case 0:// show tutorial level screen
			if(gameMode==0){
				String[][] tutorialTable=loadStringTable("tutorial"); // Load level text
				boolean found = false;
				// Check if current level have a tutorial; its text is in the row after the match
				for(i=0; i<tutorialTable[0].length && !found ; i++)
					if (Integer.parseInt(tutorialTable[0][i]) == levelNumber) found = true;
				if(found){
					layoutMenu(tutorialTable[i]);
					animStep=1;
					break;
				}
				animStep=2;
				break;
			}else if(gameMode==1 && levelNumber==1 ){
				// Show dialog
				layoutMenu(loadStringTable("puzzle")[levelIndex]); // Load level text
				animStep=1;
				break;
			}
			animStep=2;
			break;
			case 1:
				if(confirmPressed!=0 && dirty2==0){
					// Puzzle mode shows two dialogs in turn, levelIndex 0 then 1, then resets
					// levelIndex for the next level.
					if(gameMode==1){
						if(levelIndex==0){
							levelIndex=1;
							animStep=0;
							markAllDirty();
							flashOn=false;
							presentFrame();
							break;
						}
						levelIndex=0;
					}
					pausedTotal=currentTime;
					// We need to process a new frame, include the 0 time
					markAllDirty();
					flashOn=false;
					presentFrame();
					//start
					animStep=2;
				}
				break;
			case 2:
				StringBuffer x=new StringBuffer();
				x.append(stringTable[48][0]);
				x.append(" ");
				x.append(levelNumber);
				layoutMenu(new String[]{x.toString() });
				animStep= 10;
				break;
			case 10:
				// The level title stays up for 3000 ms of play time before play starts.
				if(animStart>3000) {
					pausedTotal=currentTime;
					animStart = 0;
					//playing
					animStep= 20;
					markAllDirty();
					flashOn=false;
				}
				break;
			case 20:
				updateGame();
				break;
			case 30:
				autoFill();
				break;
			default:
				break;
		}
		// No exit code set: mark quit and return false
		if(exitCode == 0){quitRequested=true;return false;}
		return true;
	}
	public final void drawSelection() {
		animTick2++; // Change every IDLE time
		if(animStep<20)return;
		if(bonusCol>-1 && bonusRow>-1) {
			int x=bonusCol*16+boardOriginX;
			int y=bonusRow*16+boardOriginY-3;

			// Draw tubes
			if(bonusRow-1>=0)setCellFixed(bonusCol, bonusRow-1, true);
			else if(bonusCol==0) drawPipeTile(boardOriginX-16,boardOriginY-16,40);
			else drawPipeTile(boardOriginX+16*bonusCol,boardOriginY-16,colFlags[bonusCol]!=0?48:41);


			drawSprite(effectType, 12+animCounter%6, x, y); // arrows
			setCellFixed(bonusCol, bonusRow, true);

			// The arrows advance every second tick, cycling through frames 12-17.
			if(animTick2%2==0)animCounter++;
		}
	}

	/* Draw special effects over the board and mark the touched cells so they are redrawn in the next loop.
	 */
	public final void drawEffects() {
		// Reset the clip to the whole screen
		setClipRect2(0, 0, screenWidth, screenHeight);

		// Show pipe fail
		if(failTime!=-1) {
			// Each fail frame lasts 64 ms. Step 0 plays the sound, steps 1-3 draw frames 3-5, and
			// step 4 ends the effect.
			int step=(int) (currentTime-failTime>>6);
			if(step>0) {
			      if(step>=4)failTime=-1;
			      else{
					  drawSprite(backgroundId, step+2, cameraH, lastFailY);
					  setCellFixed(failCol, failRow, true);
			      }
			}else playSound(3,1);
		}

		if(cameraY!=-1){
			int step=(int) (animStart>>6);
			if(step>=5)step=4;
			if(step > 0)drawSprite(backdropIndex, step, cameraY, cameraW);
		}

		// Show bomb
		if(bestTime2!=-1) {
			// Seconds left, counting down from 5; the bomb frame advances once per second.
			int step=(int) (animStart-bestTime2)/1000;
			step=5-step;
			drawSprite(effectType, 6, boardOriginX+16*bombCol, boardOriginY+16*bombRow-8+2);
			drawSprite(effectType, 7+(5-step), boardOriginX+16*bombCol, boardOriginY+16*bombRow-8+bounceOffset);

			// Slow down animation
			if(animTick2%2==0) {
				// Offsets run -3,-5,-6,-6,-5 and then reset to 0 when bounceStep reaches 3, giving
				// a 6-pixel hop every 12 ticks.
				bounceOffset+=bounceStep;
				bounceStep++;

				// Change direction, because animation is over
				if(bounceStep==3) {
					bounceStep=-bounceStep;
					bounceOffset=0;
				}
			}
			setCellFixed(bombCol, bombRow, true);
			// The bomb is drawn above its cell, so the cell above is also marked for redraw.
			setCellFixed(bombCol, bombRow-1, true);
		}
		drawSelection();
	}
	public final void drawTiledRegion(int x, int y, int w, int h) {
		if(gameMode!=3 && cursorImage!=null) {
			graphics.setClip(x, y, w, h);

			int tileSize=cursorImage.getWidth();
			int right=x+w, bottom=y+h;
			// Snap to the tile grid so patches line up with full-screen tiling; x=37 with 16-pixel
			// tiles starts at 32.
			x-=x%tileSize;
			y-=y%tileSize;

			for(int i=x; i<right; i+=tileSize)
				for(int j=y; j<bottom; j+=tileSize)
					graphics.drawImage(cursorImage, i, j, Graphics.TOP | Graphics.LEFT);
		} else {
			fillRectColor(0, x, y, w, h);
		}
		setClipRect2(0, 0, screenWidth, screenHeight);
	}
	public final void renderFrame() {
		handleMenuAction(2);
		if(fullRedraw)drawTiledRegion(0, 0, screenWidth, screenHeight);
		// Base renderer for tiles
		if(flowRate!=0) { // We need to add offset to pipe animation
			// Wraps into 15 flow steps per flowRate ms. With 1000 ms elapsed and flowRate 2000,
			// step is 7. Negative values are lifted by 1500 until they are non-negative.
			int step=(int) (15L*(animStart-animRefTime)/flowRate);
			while(step<0)step+=15*100;
			updateFlow(step, false);
		}
		redrawBoard();
		// A failure in an overlay is swallowed, so the rest of the frame still draws.
		try{
			paintHud(); // Draws scores and other messages
		}catch(Exception e){}
        try{
		drawEffects(); // Draws floating scores and other messages
        }catch(Exception e){
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawHintCursor();
		fullRedraw=false;
		drawFloatText();
		drawMenu();
	}

	public final void loadStage() {
		System.gc();
		// One stage image serves five levels: levels 1-5 load st0 and levels 6-10 load st1.
		int idx=(levelNumber-1)/5;
		startLoading(1); // Check for new stage GFX
	    headerImage=null;
		headerImage=(loadImage("st"+idx));
		advanceLoading();
		hasHeaderImage=true;
		endLoading();
	}
	public final void unloadStage() {
	  	headerImage=null;
    	hasHeaderImage=false;
    	System.gc();
	}

	public final void resetPending() {
		flashOn=false;
	}
	public final void releaseLevelResources() {
		flashOn=false;
		releaseLevelData();
		cursorImage=null;
		// Unload last level images
		releaseSprite(cellOffsetX);
		releaseSprite(saveVersion);
		releaseSprite(backgroundId);

		System.gc();
	}

	public final DataInputStream openResource(String filename) {
		System.gc();
		InputStream is=null;
		if(!resourcePrefix.equals("/")) {

			try {
				is=getResourceStream(resourcePrefix+filename);
			} catch (Exception e) {
				is=null;
			}
		}

		//try to use the default path

		if (is == null) {
			try {
				is=getResourceStream("/"+filename);
			} catch (Exception e) {
				is=null;
			}
		}

		// If neither path exists the stream wraps null, and the first read throws. loadDataFile
		// and loadConfig catch that.
		return new DataInputStream(is);
	}
	public final InputStream getResourceStream(String filename) throws Exception {
		System.gc();

		System.out.println("Filename: "+filename);
		Object connection = null;
		InputStream in = this.getClass().getResourceAsStream(filename);
		return in;
	}
	public final void readFully(InputStream is, byte[] buf) throws Exception {
		int read=0;
		// A single read may return fewer bytes than asked, so keep reading until the buffer is
		// full.
		do {
			read+=is.read(buf, read, buf.length-read);
		} while( read<buf.length);
	}

	/* Load an indexed data file into the table, unless it is already the loaded one.
	 */
	public final void loadDataFile(String filename) {
		// Requests for the table already loaded are skipped; clearTable forgets the name so the
		// next request reads it again.
		if(filename.equals(hostName)) return;
		hostName=filename;
		try{
			DataInputStream dis=openResource(hostName);
			readTable(dis);
		} catch (Exception e) {
			// A count of 0 makes loadSpriteData use its fallback.
			portNumber=0;
		} // null ptr or file not found, ocurrs when the file has no matching asset
		System.gc();
	}
	/**
	 * Layout: entry count n, then n+1 unsigned 16-bit offsets. The last offset is the payload
	 * size. With n=2 and offsets 0,10,25, the payload is 25 bytes and entry 1 is bytes 10-24.
	 */
	public final void readTable(DataInputStream dis) throws Exception {
		portNumber=dis.readShort();
		indexTable=new int[portNumber+1];
		for(int i=0;i<portNumber+1; i++)indexTable[i]=dis.readShort()&0xFFFF;
		payload=new byte[indexTable[portNumber]];
		readFully(dis, payload);
        dis.close();
	}
	public final void clearTable() {
		hostName=null;
		indexTable=null;
		payload=null;
		System.gc();
	}
	/**
	 * Returns a copy of one entry, or null for an index outside 0..n-1.
	 */
	public final byte[] getTableEntry(int index) {
		if(index<portNumber && index >=0) {
			byte[] poo=new byte[indexTable[index+1]-indexTable[index]];
			System.arraycopy(payload, indexTable[index],poo, 0,indexTable[index+1]-indexTable[index]);
			return poo;
		}
		return null;
	}

	/* Inits all data structures used for sprites.
	 */
	public final void initSpriteBuffers() {
		loadedSets=new boolean[32];
		slotScores=new int[32];
		colorMap=new int[32][];
		flowTable=new int[32][][];

		// Cached images
		cacheKeys=new int[80];
		pieceShapes=new int[40][256];

		// The cache is splitted in 3 sections of growing size
 		int i=0, size=256;
		// k is 13, 26, 40, so slots 0-12 get 256 ints, 13-25 get 512, and 26-39 get 1024. The
		// search in drawSprite depends on sizes never shrinking as the index grows.
		for(int j=0, k=0; j<3; j++) {
			k=((j+1)*(pieceShapes.length+0)/3);
			for(;i<k;i++) pieceShapes[i]= new int[size];
			size<<=1;
		}

		// Index and time cache keys
		cacheKeys=new int[80];

		frames=new Image[32];
		spriteData=new byte[32][];
		glyphWidths=new int[32];
		fullRedraw2=true;
	}

	/**
	 * The clip is kept in fields so drawSprite can skip frames outside it without querying the
	 * Graphics.
	 */
	public final void setClipRect2(int x, int y, int w, int h) {
		clipX=x;
		clipY=y;
		clipWidth=w;
		clipHeight=h;
		if(graphics!=null)graphics.setClip(x, y, w, h);
	}
	public final void selectSprite(int obj) {
		activeSpriteData=spriteData[obj];
	}
	public final int getFrameDy(int obj) {
		return activeSpriteData[obj*6+1];
	}
	public final int getFrameWidth(int obj) {
		return (Math.abs(activeSpriteData[obj*6+2]));
	}
	public final int getFrameHeight(int obj) {
		return (Math.abs(activeSpriteData[obj*6+3]));
	}

	public final void releaseSprite(int obj) {
		// Clear old data
		glyphWidths[obj]=0;
		spriteData[obj]=null;
		activeSpriteData=null;
		frames[obj]=null;
		flowTable[obj]=null;
		colorMap[obj]=null;
	}

	/* Load a sprite from its pack file. With slot 0 the first free slot is used, otherwise the given slot is overwritten.
	 */
	public final int loadSprite(String name, int obj) {
		// Read pack
		loadDataFile(name+".spr");
		return loadSpriteData(name, obj);
	}
	public final int loadSpriteData(String name, int obj) {
		if(!fullRedraw2) initSpriteBuffers();

		// If auto sprite detection, search for a free slot
		if(obj==0)for(obj=1; obj<glyphWidths.length-1 && glyphWidths[obj]!=0;obj++);
		else releaseSprite(obj);

		try{
			if(portNumber!=0) {

				// Read COR file
				spriteData[obj]=getTableEntry(0);
				int siz=spriteData[obj].length;
				glyphWidths[obj]=((spriteData[obj][siz-2]&0xFF)<<8)+(spriteData[obj][siz-1]&0xFF);
				slotScores[obj]=0; // Select first color palette

				// Read all palettes
				flowTable[obj]=new int[portNumber-1][];
				for(int i=0; i<flowTable[obj].length; i++) {
					byte[] buffer=getTableEntry(i+1);
					int[] palette=new int[buffer.length>>2];
					for(int j=0; j<buffer.length; j+=4) {
						palette[j>>2]=readInt(buffer, j);
					}
					flowTable[obj][i]=palette;
				}
				colorMap[obj]=flowTable[obj][0];
				clearTable();
			}
		}catch(Exception e) {
			releaseSprite(obj);
		}

		// Fall back to a .cor file and an image
		if(glyphWidths[obj]==0) {
			spriteData[obj]=(loadResource(name+".cor"));
			frames[obj]=(loadImage(name));
			if(spriteData[obj]!=null) {
				glyphWidths[obj]=spriteData[obj].length/6;
			}else{
				glyphWidths[obj]=0;
				obj=0;
			}
		}
		clearTable();
		return obj;
	}
	public final void evictCachedSprite(int index) {
		for(int i=39;i>0;i--)if((cacheKeys[i]>>>24)==index){cacheKeys[i]=-1;cacheKeys[i+0x28]=0;}
	}

	public final void drawSprite(int index, int action, int x, int y) {
		if(action>=glyphWidths[index]) return;
		byte arr[]=spriteData[index];
		Image imgToDraw=frames[index];

		// Frame record: dx, dy, width, height, then either a source x,y in the image or a 16-bit
		// offset to packed pixels.
		int pos=action*6;
		x+=(int)arr[pos+0];
		y+=(int)arr[pos+1];
		int width=(arr[pos+2]);
		int height=(arr[pos+3]);

		if(width==0 || height==0) return;

		int ma=0;
		// Negative sizes mark flipped frames
		if(width<0) {width=-width;ma|=1;}
		if(height<0){height=-height;ma|=2;}

		// Is sprite outside the clip?
		if(x>=clipX+clipWidth || y>=clipY+clipHeight || x+width<=clipX || y+height<=clipY) return;
		int chd, cTrans;
		// Requested image is a integer array
		if(imgToDraw==null) {
			chd=((arr[pos+4]&0xFF)<<8)+(arr[pos+5]&0xFF); // Image cache handler
			// Key layout: sprite slot in bits 24 and up, palette in bits 18-23, pixel data offset
			// in bits 0-15. Bit 16 is kept free for the alpha flag.
			cTrans=(index<<24)+(slotScores[index]<<18)+chd; // slotScores is sprite palette

			int cxi=0x26, cxs=0x26, bestRank=width*height+7;
			try{
				if(pieceShapes[0x27].length<bestRank) pieceShapes[0x27]=new int[bestRank*120/100];
				// Search a cached image, remembering the least used slot
				while(cxi>=0 && pieceShapes[cxi].length>=bestRank && cTrans!=(cacheKeys[cxi]&(~0x10000))) {
					if(cacheKeys[cxi+0x28]<=cacheKeys[cxs+0x28]) cxs=cxi;
					cxi--;
				}

				// Slot 39 is the overflow buffer, grown to 120% of the need above. It takes any
				// frame no scanned slot can hold.
				if(pieceShapes[cxs].length<bestRank) cxs=0x27;
				// We cannot found exact image, creating new
				if(cxi<0 || pieceShapes[cxi].length<bestRank) {
					decodePixels(arr, chd, pieceShapes[cxi=cxs], index);
					if(pixelsOpaque)cTrans|=0x10000;
					cacheKeys[cxi]=cTrans;
					cacheKeys[cxi+0x28]=1;
				}else { // Cached image found
					pixelsOpaque=(cacheKeys[cxi]&0x10000)!=0;
					cacheKeys[cxi+0x28]++;
				}
			} catch (Exception e) {}
			graphics.drawRGB(pieceShapes[cxi], 0, width, x, y, width, height, pixelsOpaque);
		}else{
			// Bytes are signed, so +128 maps -128..127 onto source coordinates 0..255.
			int srcX=arr[pos+4]+128;
			int srcY=arr[pos+5]+128;

			if(ma==0)graphics.drawRegion(imgToDraw,srcX,srcY,width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);

			// Flip sprite horizontally
			else if(ma==1) graphics.drawRegion(imgToDraw,srcX,srcY,width, height,Sprite.TRANS_MIRROR,x, y, Graphics.TOP | Graphics.LEFT);

			// Flip sprite vertically
			else if(ma==2) graphics.drawRegion(imgToDraw,srcX,srcY,width, height,Sprite.TRANS_MIRROR_ROT180,x, y, Graphics.TOP | Graphics.LEFT);

			// Rotate sprite 180 deg.
			else if(ma==3) graphics.drawRegion(imgToDraw, srcX, srcY, width, height, Sprite.TRANS_ROT180,x, y, Graphics.TOP | Graphics.LEFT);

		}
	}

	// Decode palette-indexed pixels into an ARGB array
	public final void decodePixels(byte[] src, int offset, int[] out, int index) {
		int arrPos=offset;
		int cod=src[arrPos++]&0xFF; // Pixel format
		int lim=((src[arrPos++]&0xFF)<<8)+(src[arrPos++]&0xFF); // Number of bytes to decode

		int pix;
		int[] colorMatrix;
		int indMatrix=0;

		colorMatrix=colorMap[index];
		// The high nibble of the format byte, or the slot flag, turns on alpha processing in
		// drawRGB.
		pixelsOpaque=loadedSets[index]||cod>0x10;

		switch(cod&0x0F) {
			// 1 bit pixels
			case 1:
				while (lim>0){--lim;
					pix=src[arrPos++]&0xFF;
					out[indMatrix++]=(colorMatrix[pix>>7]);
					out[indMatrix++]=(colorMatrix[(pix>>6)&0x01]);
					out[indMatrix++]=(colorMatrix[(pix>>5)&0x01]);
					out[indMatrix++]=(colorMatrix[(pix>>4)&0x01]);

					out[indMatrix++]=(colorMatrix[(pix>>3)&0x01]);
					out[indMatrix++]=(colorMatrix[(pix>>2)&0x01]);
					out[indMatrix++]=(colorMatrix[(pix>>1)&0x01]);
					out[indMatrix++]=(colorMatrix[pix&0x01]);
				}
			break;

			// 2 bit pixels
			case 2:
				while (lim>0){--lim;
					pix=src[arrPos++]&0xFF;
					out[indMatrix++]=(colorMatrix[pix>>6]);
					out[indMatrix++]=(colorMatrix[(pix>>4)&0x03]);
					out[indMatrix++]=(colorMatrix[(pix>>2)&0x03]);
					out[indMatrix++]=(colorMatrix[pix&0x03]);
				}
			break;
			case 3: // 4 bit pixels, 2 per byte
			case 4:
				while (lim>0){--lim;
					pix=src[arrPos++]&0xFF;
					out[indMatrix++]=(colorMatrix[pix>>4]);
					out[indMatrix++]=(colorMatrix[pix&0x0F]);
				}
			break;

			// 8 bit pixels
			case 5:
			case 6:
			case 7:
			case 8:
				while (lim>0){--lim;
					out[indMatrix++]=(colorMatrix[src[arrPos++]&0xFF]);
				}
			break;

			// 8bit RLE
			case 9:
				int pms;
				while (lim>0){--lim;
					pix=src[arrPos++]&0xFF;
					if(pix>=0xC0) {
						pix-=0xBF;
						pms=colorMatrix[src[arrPos++]&0xFF];
						lim--;
						while(pix>0) {--pix;
							out[indMatrix++]=(pms);
						}
					}else out[indMatrix++]=(colorMatrix[pix]);
				}
			break;
		}
	}
	public final void selectFrameSet(int shape, int mod) {
		try{
			slotScores[shape]=mod;
			colorMap[shape]=flowTable[shape][mod]; // Change palette
		}catch(Exception e) {}
	}
	//UTILS
	public final int getIntProperty(int defaultValue, String property) {
		int ret;
		try {
			// A missing property gives null, and trim then throws, as does a non-numeric value;
			// either way the default is used.
			ret = Integer.parseInt(((MIDlet) game).getAppProperty(property.trim()).trim());
		} catch (Exception e) {
			ret = defaultValue;
		}
		return ret;
	}

	public final boolean getBoolProperty(boolean defaultValue, String property) {
		boolean ret;
		try {
			ret = Integer.parseInt(((MIDlet) game).getAppProperty(property.trim()).trim()) != 0;
		} catch (Exception e) {
			ret = defaultValue;
		}
		return ret;
	}

	public final String getStringProperty(String defaultValue, String property) {
		String ret;
		try {
			ret = ((MIDlet) game).getAppProperty(property.trim()).trim();
			if (ret.equals("")) ret = defaultValue;
		} catch (Exception e) {
			ret = defaultValue;
		}
		return ret;
	}

	public final void loadConfig() {
		int n, type;
		String u;
		short i;

		DataInputStream dis = openResource("g.mcfg");
		try {
			n = dis.readShort();
			while (n > 0) {
				u="";i=0;
				// Bit 0x1000 marks a UTF string value, otherwise a short follows. The low 12 bits
				// are the option id. Unknown ids are still read, so the stream stays aligned.
				type = dis.readUnsignedShort();
				if ((type & 0x1000) == 0) i = dis.readShort();
				else if ((u = dis.readUTF()).equals("")) u = null;
				switch (type & 0xFFF) {
					case 1: this.fadeIn = i != 0; break;
					case 2: this.moreGamesMessageEnabled = i != 0; break;
					case 3: this.linkOption = i != 0; break;
					case 4: this.menuOffset=i; break;
					case 5: this.fileName= u; break;
					case 6: this.fileLabel= u; break;
					case 7: this.exitOnLink = i != 0;break;
					case 9: this.logosSequence=i;break;
					case 10: this.moreGamesPromotion=i!=0;break;
					case 11: this.cheatsEnabled = i != 0; break;
				}
				--n;
			}
		} catch (Exception ex) { }

		// Application properties override the config file values
		moreGamesPromotion=getBoolProperty(moreGamesPromotion, "cfgMoreGamesPromotionScreen");
		fileLabel=getStringProperty(fileLabel, "cfgMoreGamesURL");
		linkOption=getBoolProperty(linkOption, "cfgMoreGamesGoToURL");
		fadeIn=getBoolProperty(fadeIn, "cfgMoreGames");
		moreGamesMessageEnabled=getBoolProperty(moreGamesMessageEnabled, "cfgMoreGamesShowMessage");
		menuOffset=getIntProperty(menuOffset, "cfgMoreGamesMessageID");
		logosSequence=getIntProperty(logosSequence, "cfgLogosSequence");
		fileName=getStringProperty(fileName, "cfgMoreGamesMessage");
		cheatsEnabled=getBoolProperty(cheatsEnabled, "cfgCheats");

	}
}
