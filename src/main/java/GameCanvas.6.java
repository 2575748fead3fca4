import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
 public Game game;
 public int loops;
 public boolean dirty = false;
 public boolean active;
 public boolean active2;
 public boolean dialogOpen;
 public int loadStep;
 public boolean repaintPending;
 public boolean keyHeld;
 public int animFrame = 0;
 public Image background;
 public int selectedIndex;
 public int firstVisible;
 public int animLimit;
 public int softkeyFont;
 public int font2;
 public int cursorCol;
 public int lineHeight;
 public long lastTick;
 public short[] cellFlags = new short[512];
 public int screenWidth = this.getWidth();
 public int screenHeight = this.getHeight();
 public Image backBuffer;
 public int borderWidth = 2;
 public int hintHeight = 30;
 public int leftIndex = -1;
 public int dirX;
 public int dirY = -1;
 public int busy;
 public int maxLevel;
 public int scrollOffset = 0;
 public int cursorX;
 public int cursorY;
 public byte[] layoutData;
 public Image spriteSheet;
 public String[][] labelTable;
 public int[][] cellTable;
 public int itemCount;
 public String currentLevelName;
 public int[] columnX;
 public int[] columnY;
 public String currentTitle;
 public String[] listItems;
 public String message = "";
 public byte difficulty = 1;
 public int menuMargin;
 public boolean flashOn = false;
 public int flashTimer;
 public int blinkTimer;
 public int menuWidth;
 public int bonusPoints;
 public int penalty;
 public int combo2;
 public int maxCombo;
 public String[] menuEntries = null;
 public byte[] logicData = null;
 public int cellOffsetX;
 public int saveVersion;
 public int[] pipeSprites;
 public int[] pipeLookup;
 public int[] flowLeft;
 public int[] flowRight;
 public int backgroundId;
 public int boardCols;
 public int boardRows;
 public int boardOriginX;
 public int boardOriginY;
 public int pipeCol;
 public int pipeRow;
 public byte mode;
 public int endCol;
 public int endOffset;
 public byte endDir;
 public boolean hasExit;
 public int secondaryDir;
 public int bossHp;
 public int bossPhase;
 public int bossTimer;
 public int enemyCount;
 public long bestTime2 = -1L;
 public int bombCol;
 public int bombRow;
 public int bonusCol;
 public int bonusRow;
 public byte[] mapData;
 public byte[] colFlags;
 public int[][] cells;
 public int animStep;
 public int crossCount;
 public int levelNumber;
 public long animStart;
 public long animRefTime;
 public long elapsedTime;
 public long flowRate;
 public int hintsLeft;
 public int initialHints;
 public int flowActive;
 public int bonusBase;
 public boolean fullRedraw;
 public int lastKey2;
 public int boardSprite;
 public boolean hasChanges = false;
 public boolean[] loadedSets;
 public int[][][] flowTable;
 public int gameMode = 0;

 public final void layoutMenu(String[] labels) {
  if (this.animStep != 0) {
   this.queueButtons(15, 0);
  }

  this.menuMargin = this.getEntryHeight(this.layoutData, 36);
  this.handleMenuAction(2);
  // The menu starts three margins narrower than the screen and widens to its longest line plus two
  // margins.
  this.menuWidth = this.screenWidth - this.menuMargin * 3;
  this.menuEntries = this.wrapLines(labels, this.menuWidth);

  for (int i = 0; i < this.menuEntries.length; ++i) {
   int itemWidth = this.measureText(this.menuEntries[i]) + (this.menuMargin << 1);
   if (this.menuWidth < itemWidth) {
    this.menuWidth = itemWidth;
   }
  }

  // Height is lines times lineHeight plus one margin, at least two margins. Three 12-pixel lines
  // with an 8 margin give 44.
  this.bonusPoints = this.menuEntries.length * this.lineHeight + this.menuMargin;
  if (this.bonusPoints < this.menuMargin * 2) {
   this.bonusPoints = this.menuMargin * 2;
  }

  this.flashTimer = this.menuMargin;
  // The box is bottom-aligned to lastKey2.
  this.blinkTimer = this.lastKey2 - this.bonusPoints;
  this.penalty = this.flashTimer + this.menuMargin;
  this.combo2 = this.blinkTimer + this.bonusPoints - this.menuMargin;
  this.maxCombo = 41;
  this.flashOn = true;
 }

 public final void drawMenu() {
  if (this.flashOn) {
   this.setClipRect(this.flashTimer, this.blinkTimer, this.menuWidth, this.bonusPoints);
   this.drawTiledBackground(this.flashTimer, this.blinkTimer, this.menuWidth, this.bonusPoints, 36);
   this.handleMenuAction(5);
   this.drawLines(this.menuEntries, 0, 0, this.cursorCol, 10);
   this.drawSpriteFrame(this.spriteSheet, this.penalty, this.combo2, this.maxCombo, this.layoutData, 9, this.flashTimer, this.blinkTimer, this.menuWidth, this.bonusPoints);
   // The menu is drawn once per layoutMenu, which sets flashOn again.
   this.flashOn = false;
  }

 }

 public final void drawTiledBackground(int x, int y, int width, int height, int tile) {
  int entryHeight = this.getEntryHeight(this.layoutData, tile);
  int entryDepth = this.getEntryDepth(this.layoutData, tile);
  // Counts round up: a width of 50 with 16-wide tiles needs 4 columns. The last one is pinned to
  // 34 and overlaps the third.
  int cols = width / entryHeight;
  if (width % entryHeight != 0) {
   ++cols;
  }

  int rows = height / entryDepth;
  if (height % entryDepth != 0) {
   ++rows;
  }

  // Edge tiles lie beside the centre tile: -1/+1 for left/right, -3/+3 for top/bottom.
  for (int i = 0; i < rows; ++i) {
   for (int j = 0; j < cols; ++j) {
    int dx = this.scaleValue(j, cols, width);
    int dy = this.scaleValue(i, rows, height);
    int frame = tile;
    if (j == 0) {
     frame = tile - 1;
    } else if (j == cols - 1) {
     frame = tile + 1;
     dx = width - entryHeight;
    }

    if (i == 0) {
     // Corners combine both offsets, so top-left is tile-4. A single column or row takes only the
     // first-edge frame.
     frame -= 3;
    } else if (i == rows - 1) {
     frame += 3;
     dy = height - entryDepth;
    }

    this.drawImageTile(this.spriteSheet, x + dx, y + dy, frame, this.layoutData);
   }
  }

 }

 public final void loadFonts() {
  this.font2 = this.loadSprite("font", this.font2);
  this.softkeyFont = this.loadSprite("fontSoftkey", this.softkeyFont);
 }

 public final void initLevelAssets() {
  System.gc();
  if (this.logicData == null) {
   this.logicData = this.loadResource("pipesLogic.bin");
  }

  int kind = 4;
  switch(this.gameMode) {
  case 0:
   // Mode 0 changes scenery every five levels: 1-5 give 0, 6-10 give 1, and 11-15 give 2, which
   // also use flow set 3.
   kind = (this.levelNumber - 1) / 5;
   break;
  case 1:
   kind = 4;
   break;
  case 2:
   kind = 5;
   break;
  case 3:
   kind = 6;
  }

  String suffix = Integer.toString(kind);
  if (this.gameMode == 3) {
   suffix = "c";
  }

  String baseName = "tubos";
  if (this.gameMode == 3) {
   baseName = baseName + "c";
  }

  this.cellOffsetX = this.loadSprite(baseName, this.cellOffsetX);
  this.saveVersion = this.loadSprite("agua", this.saveVersion);
  this.loadedSets[this.saveVersion] = true;
  this.backgroundId = this.loadSprite("fondo" + suffix, this.backgroundId);
  if (this.gameMode == 3) {
   this.pipeSprites = this.flowTable[this.saveVersion][2];
   this.selectFrameSet(this.boardSprite, 1);
  } else if (this.gameMode == 0 && (this.levelNumber - 1) / 5 == 2) {
   this.pipeSprites = this.flowTable[this.saveVersion][3];
   this.selectFrameSet(this.boardSprite, 2);
  } else {
   this.pipeSprites = this.flowTable[this.saveVersion][1];
   this.selectFrameSet(this.boardSprite, 0);
  }

  this.flowRight = this.flowTable[this.saveVersion][0];
  // Slot 1 gets a fresh 16-entry copy, so updateFlow can rewrite it while pipeSprites keeps the
  // loaded values.
  this.flowTable[this.saveVersion][1] = this.flowLeft = new int[16];
  System.arraycopy(this.pipeSprites, 0, this.flowLeft, 0, 16);
  this.pipeLookup = new int[112];
  // Entries 15-44 hold two forward copies of pipeSprites[1..15]. Entries 60-89 hold two reversed
  // copies. A 15-long window inside them is a rotation of the sequence.
  System.arraycopy(this.pipeSprites, 1, this.pipeLookup, 15, 15);
  System.arraycopy(this.pipeSprites, 1, this.pipeLookup, 30, 15);

  for(int k = 0; k < 15; ++k) {
   this.pipeLookup[74 - k] = this.pipeSprites[1 + k];
   this.pipeLookup[89 - k] = this.pipeSprites[1 + k];
  }

 }

 // Each tile byte holds a 2-bit exit per entry side; an exit back to the entry side means blocked (4).
 public final byte decodeTile(int index, byte dir) {
  // Shifting by entry twice moves the wanted 2-bit field down: dir 2 gives entry 3, shift 6, so
  // bits 6-7 hold the exit.
  int raw = this.logicData[index] & 255;
  byte entry = (byte)(dir ^ 1);
  int exit = raw >> entry >> entry & 3;
  if (exit == entry) {
   exit = 4;
  }

  return (byte)exit;
 }

 public final void drawPipeTile(int x, int y, int tile) {
  if (tile < 40) {
   int frame = tile;
   if (tile >= 24) {
    // Types 24-39 reuse pipe frames 8-23.
    frame = tile - 16;
   }

   this.drawSprite(this.cellOffsetX, frame, x, y);
  } else {
   // Types 40 and up come from the background sheet: 40 uses frame 6.
   this.drawSprite(this.backgroundId, tile - 40 + 6, x, y);
  }
 }

 public final void drawBackgroundTile(int x, int y, int tile) {
  this.drawSprite(this.backgroundId, tile >= 24 || tile < 8 ? 0 : 1, x, y);
 }

 public final void updateFlow(int frame, boolean reverse) {
  int offset = frame % 15;
  if (!reverse) {
   // Index 0 of the flow tables is never rewritten. Only entries 1-15 rotate with offset 0-14.
   System.arraycopy(this.pipeLookup, 15 + offset, this.flowLeft, 1, 15);
   System.arraycopy(this.pipeLookup, 75 - offset, this.flowRight, 1, 15);
  } else {
   System.arraycopy(this.pipeLookup, offset, this.flowLeft, 1, 15);
   System.arraycopy(this.pipeLookup, 90 - offset, this.flowRight, 1, 15);
  }

  this.evictCachedSprite(this.saveVersion);
 }

 public final boolean isSpecialTile(int tile) {
  return tile >= 24;
 }

 public final int getFlowDelay(int tile) {
  // Tiles 20-23 and 36-39 fill four times slower than the others.
  return this.isPipeTile(tile) ? (int)this.flowRate << 2 : (int)this.flowRate;
 }

 public final boolean isPipeTile(int tile) {
  if (tile > 24) {
   // Types 25-39 map onto 9-23, so 36-39 count like 20-23. Type 24 does not.
   tile -= 16;
  }

  return tile >= 20 && tile <= 23;
 }

 public final boolean isBlockedTile(int tile) {
  return tile >= 4 && tile <= 7;
 }

 public final void reloadLevel() {
  this.loadLevel();
 }

 public final void loadLevelData() {
  this.loadDataFile("lv");
  byte[] data = this.getTableEntry(0);
  this.boardCols = data[0];
  this.boardRows = data[1];
  // Board arrays are reused while non-null. releaseLevelData clears them so the next level sizes
  // them from its own header.
  if (this.cells == null) {
   this.cells = new int[this.boardCols][this.boardRows];
  }

  if (this.mapData == null) {
   this.mapData = new byte[this.boardRows];
  }

  if (this.colFlags == null) {
   this.colFlags = new byte[this.boardCols];
  }

  // Shift binds after the subtraction. A width of 176 and 10 columns give (176-128)/2+8 = 32. A
  // height of 208 and 12 rows give (208-192)/2 = 8.
  this.boardOriginX = (this.screenWidth - (this.boardCols - 2) * 16 >> 1) + 8;
  this.boardOriginY = this.screenHeight - this.boardRows * 16 >> 1;
 }

 public final void releaseLevelData() {
  this.cells = (int[][])null;
  this.mapData = (byte[])null;
  this.colFlags = null;
 }

 /**
  * colFlags and mapData must be all zero on entry; loadLevel clears them before calling this.
  */
 public final void randomizeLayout() {
  // cols/rows: how many columns and rows wrap around the board edge
  int half;
  // Level 10 gives half 5, so 2 wrapping columns and 3 wrapping rows. Any overflow beyond the
  // board size moves to the other axis, and both counts are clamped.
  int cols = (half = this.levelNumber >> 1) >> 1;
  int rows = (half >> 1) + (half & 1);
  if (cols > this.boardCols) {
   rows += cols - this.boardCols;
   cols = this.boardCols;
  }

  if (rows > this.boardRows) {
   cols += rows - this.boardRows;
   rows = this.boardRows;
   if (cols > this.boardCols) {
    cols = this.boardCols;
   }
  }

  for(int k = 0; k < cols; ++k) {
   int idx;
   // When every column is chosen, take them in order. The rejection loop below needs at least one
   // free slot to end.
   if (cols >= this.boardCols) {
    idx = k;
   } else {
    do {
     idx = this.nextRandom() % this.boardCols;
    } while(this.colFlags[idx] != 0);
   }

   this.colFlags[idx] = 1;
  }

  for(int k = 0; k < rows; ++k) {
   int idx;
   if (rows >= this.boardRows) {
    idx = k;
   } else {
    do {
     idx = this.nextRandom() % this.boardRows;
    } while(this.mapData[idx] != 0);
   }

   this.mapData[idx] = 1;
  }

  this.mode = (byte)(this.nextRandom() % 4);
  this.endCol = -1;
  // The start is placed away from the board edges, in 1..size-2.
  this.bossTimer = this.pipeCol = this.nextRandom() % (this.boardCols - 2) + 1;
  this.pipeRow = this.enemyCount = this.nextRandom() % (this.boardRows - 2) + 1;
  this.bossHp = -1;
  this.bossPhase = -1;
  this.setCell(this.bossTimer, this.enemyCount, this.mode);
  this.hasExit = true;
  if (this.hasExit) {
   this.secondaryDir = (byte)(this.nextRandom() % 4);

   do {
    this.bossHp = this.nextRandom() % (this.boardCols - 2) + 1;
    this.bossPhase = this.nextRandom() % (this.boardRows - 2) + 1;
   } while(this.bossHp == this.bossTimer || this.bossPhase == this.enemyCount || this.bossHp == this.bossTimer + 1 || this.bossPhase == this.enemyCount + 1 || this.bossHp == this.bossTimer - 1 || this.bossPhase == this.enemyCount - 1);

   this.setCell(this.bossHp, this.bossPhase, this.secondaryDir + 4);
  }
 }

 public final byte[] readLevelChunk(int chunk) {
  if (this.levelNumber >= 1 && chunk >= 0 && chunk < 5) {
   // Each level has five chunks: 0 header, 1 column wrap flags, 2 row wrap flags, 3 tiles. Mode 0,
   // level 3, chunk 3 gives 5*2+3+280 = 293.
   int index = 5 * (this.levelNumber - 1) + chunk;
   switch(this.gameMode) {
   case 0:
    if (this.levelNumber > 20) {
     return null;
    }

    index += 280;
    break;
   case 1:
    if (this.levelNumber > 20) {
     return null;
    }

    index += 180;
    break;
   case 2:
    return null;
   case 3:
    if (this.levelNumber > 36) {
     return null;
    }
   }

   this.loadDataFile("lv");
   return this.getTableEntry(index);
  } else {
   return null;
  }
 }

 public final void loadLevel() {
  byte[] data = this.readLevelChunk(3);
  this.hasExit = false;
  this.bonusRow = -1;
  this.bonusCol = -1;
  this.bombRow = -1;
  this.bombCol = -1;
  this.bestTime2 = -1L;
  int cellIndex = 0;

  int x;
  // Tile data is row-major: byte index = row*boardCols + col, stored as cells[col][row].
  for(x = 0; x < this.boardRows; ++x) {
   for(int y = 0; y < this.boardCols; ++y) {
    this.cells[y][x] = 256;
    this.setCell(y, x, 31);
    if (data != null) {
     int tile;
     // Values of 40 or more are markers, not tiles. The cell keeps type 31, and 52 and 53 record
     // the bomb and bonus positions.
     if ((tile = data[cellIndex++] & 255) < 40) {
      this.setCell(y, x, tile);
      if (tile < 8) {
       if (tile < 4) {
        this.mode = (byte)(tile & 3);
        this.endCol = -1;
        this.bossTimer = this.pipeCol = y;
        this.enemyCount = this.pipeRow = x;
       } else {
        this.hasExit = true;
        // The exit's direction is its low two bits flipped to the opposite side.
        this.secondaryDir = (byte)((tile & 3) ^ 1);
        this.bossHp = y;
        this.bossPhase = x;
       }
      }
     } else {
      if (tile == 52) {
       this.bombCol = y;
       this.bombRow = x;
      }

      if (tile == 53) {
       this.bonusCol = y;
       this.bonusRow = x;
      }
     }
    }
   }
  }

  if (data == null) {
   for(x = 0; x < this.boardRows; ++x) {
    this.mapData[x] = 0;
   }

   for(x = 0; x < this.boardCols; ++x) {
    this.colFlags[x] = 0;
   }
  } else {
   this.colFlags = this.readLevelChunk(1);
   this.mapData = this.readLevelChunk(2);
   byte[] header = this.readLevelChunk(0);
   this.initialHints = this.hintsLeft = header[2];
   // Header byte 3 is seconds: 90 becomes 90000 ms.
   this.elapsedTime = (long)(header[3] * 1000);
  }

  if (data == null) {
   this.randomizeLayout();
  }

 }

 // Cell bits: 0-5 type, 8 redraw, 6-7 pipe flow, 9-10 end flow, 11-12 and 13-14 entry directions.
 public final void setCell(int x, int y, int value) {
  // This resets every flow, phase and order bit and sets the redraw bit 256.
  this.cells[x][y] = (short)(value & 63 | 256);
 }

 public final int getCellType(int x, int y) {
  return this.cells[x][y] & 63;
 }

 public final void setCellFixed(int x, int y, boolean fixed) {
  this.cells[x][y] = this.cells[x][y] & -257 | (fixed ? 256 : 0);
 }

 public final void trySetCellFixed(int x, int y, boolean fixed) {
  if (x >= 0 && y >= 0 && x < this.boardCols && y < this.boardRows) {
   this.setCellFixed(x, y, fixed);
  }
 }

 public final boolean isCellFixed(int x, int y) {
  return (this.cells[x][y] & 256) != 0;
 }

 public final void setCellDirs(int x, int y, int dirs) {
  this.cells[x][y] = this.cells[x][y] & -193 | dirs & 192 | 256;
 }

 public final int getCellDirs(int x, int y) {
  return this.cells[x][y] & 192;
 }

 public final void setCellFlow(int x, int y, int flow) {
  this.cells[x][y] = this.cells[x][y] & -1537 | flow & 1536 | 256;
 }

 public final int getCellFlow(int x, int y) {
  return this.cells[x][y] & 1536;
 }

 public final int getCellPhase(int x, int y) {
  return (this.cells[x][y] & 6144) >> 11;
 }

 public final void setCellPhase(int x, int y, int phase) {
  // Unlike the flow and direction setters, phase and order leave the redraw bit unchanged.
  this.cells[x][y] = this.cells[x][y] & -6145 | (phase & 3) << 11;
 }

 public final int getCellOrder(int x, int y) {
  return (this.cells[x][y] & 24576) >> 13;
 }

 public final void setCellOrder(int x, int y, int order) {
  this.cells[x][y] = this.cells[x][y] & -24577 | (order & 3) << 13;
 }

 public final byte getFlowDir(int x, int y, byte dir) {
  // A nonzero mapData[y] lets row y wrap left-right. A nonzero colFlags[x] lets column x wrap
  // top-bottom. Without the flag, stepping off the edge is blocked.
  if (x < 0 || x >= this.boardCols) {
   if (this.mapData[y] == 0) {
    return 4;
   }

   x = (x + this.boardCols) % this.boardCols;
  }

  if (y < 0 || y >= this.boardRows) {
   if (this.colFlags[x] == 0) {
    return 4;
   }

   y = (y + this.boardRows) % this.boardRows;
  }

  int cellType;
  // Types 0-3 are start pieces and never accept incoming flow.
  if ((cellType = this.getCellType(x, y)) < 4) {
   return 4;
  } else {
   return this.decodeTile(cellType, dir);
  }
 }

 public final boolean canPlaceAt(int x, int y) {
  if (x < 0 || x >= this.boardCols) {
   if (this.mapData[y] == 0) {
    return false;
   }

   x = (x + this.boardCols) % this.boardCols;
  }

  if (y < 0 || y >= this.boardRows) {
   if (this.colFlags[x] == 0) {
    return false;
   }

   y = (y + this.boardRows) % this.boardRows;
  }

  // The next cell is open if it passes flow in endDir, or if it is a type of 24 or more with no
  // pipe flow yet. The start cell is never open.
  return this.getFlowDir(x, y, this.endDir) != 4 || this.getCellType(x, y) >= 24 && this.getCellDirs(x, y) == 0 ? x != this.bossTimer || y != this.enemyCount : false;
 }

 public final boolean tryAdvancePipe(int col, int row, byte dir) {
  byte newDir = dir;
  int cellType = this.getCellType(col, row);
  // The start cell is not decoded while flowActive is 0. The incoming direction is used as the
  // exit.
  if (this.flowActive > 0) {
   newDir = this.getFlowDir(col, row, dir);
  }

  if (newDir != 4) {
   int dirs = this.getCellDirs(col, row);
   int bits;
   if (cellType != 14 && cellType != 30) {
    bits = 192;
   } else {
    if (dirs != 0) {
     // A crossing that already holds flow on one axis is being crossed a second time.
     ++this.crossCount;
    }

    // Crossings keep one bit per axis: directions 0/1 set bit 6, directions 2/3 set bit 7. Any
    // other tile sets both, so a value of 192 means the whole cell is full.
    bits = dirs | 1 << (newDir >> 1) + 6;
   }

   // The first flow through a cell records its direction as phase, a second flow through a
   // crossing records it as order. drawFlowCell reads them back in the same way.
   if (this.getCellDirs(col, row) == 0) {
    this.setCellPhase(col, row, dir);
   } else {
    this.setCellOrder(col, row, dir);
   }

   this.setCellDirs(col, row, bits);
   // Tiles 4-7 are the exit pieces placed by loadLevel. Flow marks them and then stops there.
   if (newDir != 4 && this.isBlockedTile(this.getCellType(col, row))) {
    return false;
   }

   if (newDir != 4) {
    this.pipeCol = col;
    this.pipeRow = row;
    this.mode = newDir;
    // Directions: 0 is row-1, 1 is row+1, 2 is col+1, 3 is col-1. The new position wraps modulo
    // the board size; getFlowDir has already refused a step off an edge that does not wrap.
    switch(this.mode) {
    case 0:
     if (this.getFlowDir(this.pipeCol, this.pipeRow - 1, this.mode) != 4) {
      --this.pipeRow;
      this.pipeRow = (this.pipeRow + this.boardRows) % this.boardRows;
      return true;
     }
     break;
    case 1:
     if (this.getFlowDir(this.pipeCol, this.pipeRow + 1, this.mode) != 4) {
      ++this.pipeRow;
      this.pipeRow = (this.pipeRow + this.boardRows) % this.boardRows;
      return true;
     }
     break;
    case 2:
     if (this.getFlowDir(this.pipeCol + 1, this.pipeRow, this.mode) != 4) {
      ++this.pipeCol;
      this.pipeCol = (this.pipeCol + this.boardCols) % this.boardCols;
      return true;
     }
     break;
    case 3:
     if (this.getFlowDir(this.pipeCol - 1, this.pipeRow, this.mode) != 4) {
      --this.pipeCol;
      this.pipeCol = (this.pipeCol + this.boardCols) % this.boardCols;
      return true;
     }
    }
   }
  }

  return false;
 }

 public final boolean tryAdvanceEnd(int col, int row, byte dir) {
  byte newDir = dir;
  int cellType = this.getCellType(col, row);
  // Only the start cell skips decoding, so the end run leaves it in its own direction.
  if (col != this.bossTimer || row != this.enemyCount) {
   newDir = this.getFlowDir(col, row, dir);
  }

  if (newDir != 4) {
   int flow = this.getCellFlow(col, row);
   int bits;
   if (cellType != 14 && cellType != 30) {
    bits = 1536;
   } else {
    bits = flow | 1 << (newDir >> 1) + 9;
   }

   this.setCellFlow(col, row, bits);
   if (cellType >= 8) {
    ++this.bonusBase;
   }

   this.hasChanges = true;
   if (newDir != 4 && this.isBlockedTile(this.getCellType(col, row))) {
    return false;
   }

   if (newDir != 4) {
    this.endCol = col;
    this.endOffset = row;
    this.endDir = newDir;
    switch(this.endDir) {
    case 0:
     if (this.canPlaceAt(this.endCol, this.endOffset - 1)) {
      --this.endOffset;
      this.endOffset = (this.endOffset + this.boardRows) % this.boardRows;
      return true;
     }
     break;
    case 1:
     if (this.canPlaceAt(this.endCol, this.endOffset + 1)) {
      ++this.endOffset;
      this.endOffset = (this.endOffset + this.boardRows) % this.boardRows;
      return true;
     }
     break;
    case 2:
     if (this.canPlaceAt(this.endCol + 1, this.endOffset)) {
      ++this.endCol;
      this.endCol = (this.endCol + this.boardCols) % this.boardCols;
      return true;
     }
     break;
    case 3:
     if (this.canPlaceAt(this.endCol - 1, this.endOffset)) {
      --this.endCol;
      this.endCol = (this.endCol + this.boardCols) % this.boardCols;
      return true;
     }
    }
   }
  }

  return false;
 }

 public final boolean isCellFilled(int x, int y) {
  return this.isSpecialTile(this.getCellType(x, y));
 }

 public final void drawCellSprite(int x, int y, int tile, boolean flip) {
  this.selectFrameSet(this.saveVersion, flip ? 1 : 0);
  this.drawSprite(this.saveVersion, tile, this.boardOriginX + x * 16, this.boardOriginY + y * 16);
 }

 public final void drawFlowCell(int x, int y) {
  int dirs;
  if ((dirs = this.getCellDirs(x, y)) != 0) {
   int cellType = this.getCellType(x, y);
   int frame = 0;
   int phase = 0;
   if (40 + cellType < this.logicData.length) {
    byte b;
    // Low nibble is the sprite frame. The high nibble, XOR 1, is the direction drawn unflipped.
    phase = (b = this.logicData[40 + cellType]) >> 4 ^ 1;
    frame = b & 15;
   }

   if (cellType != 14 && cellType != 30) {
    this.drawCellSprite(x, y, frame, this.getCellPhase(x, y) == phase);
   } else {
    // crossing tiles carry up to two flows
    int side1 = this.getCellPhase(x, y) & 3 ^ 1;
    // Frame side>>1 is the axis, 0 vertical or 1 horizontal.
    this.drawCellSprite(x, y, side1 >> 1, side1 == this.logicData[48 + (side1 >> 1)] >> 4);
    if (dirs == 192) {
     int side2 = this.getCellOrder(x, y) & 3 ^ 1;
     this.drawCellSprite(x, y, side2 >> 1, side2 == this.logicData[48 + (side2 >> 1)] >> 4);
    }
   }
  }

 }

 public final void updateFlowAnimation() {
  int col = this.pipeCol;
  int row = this.pipeRow;
  // A flowRate of 0 skips the update, which also keeps getFlowDelay from being a zero divisor.
  if (this.flowRate != 0L) {
   int offset;
   // bring a negative offset back into range
   for(offset = (int)(15L * (this.animStart - this.animRefTime) / (long)this.getFlowDelay(this.getCellType(this.pipeCol, this.pipeRow))); offset < 0; offset += 1500) {
   }

   this.updateFlow(offset, true);
  }

  int cellType = this.getCellType(col, row);
  int frame = 0;
  int phase = 0;
  if (40 + cellType < this.logicData.length) {
   byte b;
   phase = (b = this.logicData[40 + cellType]) >> 4 ^ 1;
   frame = b & 15;
  }

  if (cellType != 14 && cellType != 30) {
   this.drawCellSprite(col, row, frame, this.mode == phase);
  } else {
   int sideParity = this.logicData[48 + (this.mode >> 1)] >> 4 ^ 1;
   this.drawCellSprite(col, row, this.mode >> 1, this.mode == sideParity);
  }

 }

 public final void drawCell(int x, int y) {
  // Pipe bits 6-7 are shifted into the flow bits 9-10, which merges both runs per axis. A value of
  // 0 or 1536 means the cell is uniform; anything else is a half-filled crossing, drawn as frames
  // 8 and 9 from both frame sets.
  int flags = this.getCellFlow(x, y) | this.getCellDirs(x, y) << 3;
  if (this.gameMode == 3 || flags == 1536 || flags == 0) {
   this.selectFrameSet(this.cellOffsetX, flags != 0 ? 0 : 1);
   this.drawPipeTile(this.boardOriginX + x * 16, this.boardOriginY + y * 16, this.getCellType(x, y));
  } else {
   this.selectFrameSet(this.cellOffsetX, 1);
   this.drawPipeTile(this.boardOriginX + x * 16, this.boardOriginY + y * 16, flags != 512 ? 8 : 9);
   this.selectFrameSet(this.cellOffsetX, 0);
   this.drawPipeTile(this.boardOriginX + x * 16, this.boardOriginY + y * 16, flags != 512 ? 9 : 8);
  }

  this.drawFlowCell(x, y);
  // Clearing bit 256 keeps the next partial redraw from repainting this cell.
  this.setCellFixed(x, y, false);
 }

 public final void drawCellBackground(int x, int y) {
  this.drawBackgroundTile(this.boardOriginX + x * 16, this.boardOriginY + y * 16, this.getCellType(x, y));
 }

 public final void redrawBoard() {
  int x;
  int y;
  this.setClipRect2(0, 0, this.screenWidth, this.screenHeight);
  if (this.fullRedraw) {
   this.drawBoardBorder();

   // All backgrounds are drawn before any cell, so no cell is painted over by a neighbour's
   // background.
   for(x = 0; x < this.boardRows; ++x) {
    for(y = 0; y < this.boardCols; ++y) {
     this.drawCellBackground(y, x);
    }
   }

   for(x = 0; x < this.boardRows; ++x) {
    for(y = 0; y < this.boardCols; ++y) {
     this.drawCell(y, x);
    }
   }
  } else {
   for(x = 0; x < this.boardRows; ++x) {
    for(y = 0; y < this.boardCols; ++y) {
     if (this.isCellFixed(y, x)) {
      this.drawCellBackground(y, x);
     }
    }
   }

   for(x = 0; x < this.boardRows; ++x) {
    for(y = 0; y < this.boardCols; ++y) {
     if (this.isCellFixed(y, x)) {
      this.drawCell(y, x);
     } else if (this.getCellDirs(y, x) != 0) {
      this.drawFlowCell(y, x);
     }
    }
   }
  }

  if (this.animStep == 20) {
   this.updateFlowAnimation();
  }

 }
}
