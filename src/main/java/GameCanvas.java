import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   public Game game;
   public boolean trackSaved;
   public int frameDelay = 40;
   public int sleepTime;
   public long frameStart;
   public boolean exitRequested = false;
   public boolean frameSkipped = false;
   public boolean hidden;
   public boolean fullRefresh;
   public boolean restartTrack;
   public int savedTrack = -1;
   public int savedTrackLoop;
   public boolean started;
   public static Graphics graphics;
   public boolean waitDone;
   public int waitDepth = 0;
   public int waitSkips = 0;
   public int screenId = -1;
   public Image loadingImage;
   public int inputAction;
   public int inputDx;
   public int inputDy;
   public int inputKey;
   public int pendingAction;
   public int pendingDx;
   public int pendingDy;
   public int pendingKey;
   public int lastAction;
   public int lastDx;
   public int lastDy;
   public int lastKey;
   public boolean dropAction = false;
   public int keyPressCount = 0;
   public boolean clearInput = false;
   public boolean keyReleasedFlag = false;
   public int state = 0;
   public int savedButtonMain;
   public int savedButtonSide;
   public int savedState;
   public boolean inGame;
   public boolean pauseRequested;
   public int smallFontId;
   public int largeFontId;
   public int titleFontId;
   public int outlineColor = 16711680;
   public int textX;
   public int textY;
   public int textWidth;
   public int textHeight;
   public Font font;
   public int bitmapFontId;
   public int glyphCount;
   public int fontMode;
   public int lineHeight;
   public int charBase;
   public int charSpacing;
   public short[] wrappedLineCounts;
   public long timerStart;
   /**
    * Bits 8 to 11 of the clock, so the seed is 0 to 15.
    */
   public int randomSeed = (int)(System.currentTimeMillis() >> 8 & 15L);
   public int[] checksumKeys = new int[]{440777937, 1385877358, -210086711, 541049956, 838251821};
   public boolean demoMode = false;
   public short[] workBuffer = new short[512];
   public int screenWidth = this.getWidth();
   public int screenHeight = this.getHeight();
   public boolean screenScaled = false;
   public Image backBuffer;
   public boolean repaintPending;
   public int borderWidth = 2;
   public int maxLevel = 30;
   public Player[] players;
   public int currentTrack = -1;
   public int currentTrackLoop;
   public int queuedTrack = -1;
   public VolumeControl volumeControl;
   public int buttonMain;
   public int buttonSide;
   public boolean screenChanged = false;
   public int volumeLevel = 0;
   public int scrollX;
   public int scrollY;
   public byte[] layoutData;
   public Image spriteSheet;
   public String[][] labelTable;
   public int[][] gridTable;
   public int gridX;
   public int gridY;
   public int gridWidth;
   public int gridHeight;
   public boolean gridVisible;
   public int scoreValue;
   public int bonusValue;
   public int comboValue;
   public String statusText;
   public int[] primaryValues;
   public int[] secondaryValues;
   public boolean overlayActive = false;
   public boolean overlayDirty = false;
   public Image overlayImage;
   public int overlayFrame;
   public Image iconImage;
   public int iconX;
   public int iconY;
   public int iconFrame;
   public String messageText;
   public int messageX;
   public int messageY;
   public int messageWidth;
   public int messageHeight;
   public String[] messageLines;
   public int panelX;
   public int panelY;
   public int panelWidth;
   public int panelHeight;
   public int itemX;
   public int itemY;
   public int itemWidth;
   public int itemHeight;
   public int arrowX;
   public int arrowY;
   public int arrowWidth;
   public int arrowHeight;
   public int markerX;
   public int markerY;
   public int markerWidth;
   public int markerHeight;
   public String inputText = "";
   public boolean inputActive;
   public int inputCursor;
   public int inputLength;
   public int inputMaxLength;
   public int tickCount = 0;
   public int animTick = 0;
   public int animStep = 1;
   public boolean blinkOn = false;
   public int frameX;
   public int frameY;
   public int frameWidth;
   public int frameHeight;
   public int dialogX;
   public int dialogY;
   public int dialogWidth;
   public int dialogHeight;
   public int dialogLineCount;
   public int dialogScroll;
   public int dialogSelection;
   public int dialogOptionCount;
   public int dialogTimer;
   public int dialogStyle;
   public String[] dialogLines;
   public int dialogType;
   public String dialogTitle;
   public boolean dialogVisible;
   public int dialogResult;
   public boolean dialogConfirmed;
   public boolean menuOpen = false;
   public boolean menuDirty = false;
   public int menuIndex;
   public int menuX;
   public int menuY;
   public int menuWidth;
   public int menuItemCount;
   public int menuScroll;
   public Image menuImage;
   public String[] menuItems;
   public boolean menuLocked;
   public boolean menuWrap;
   public boolean musicEnabled = true;
   public boolean vibrationEnabled = true;
   public byte language = 1;
   public String languageCode;
   public String[][] texts;
   public Image fontImage;
   public int margin = 8;
   public int subState = 0;
   public String[][] helpTexts;
   public String resourcePath = "/";
   public int loadingProgress;
   public int loadingTotal;
   public String[][] menuTexts = (String[][])null;
   public String[][] optionTexts = (String[][])null;
   public String[] optionNames = null;
   public int optionIndex = 0;
   public int optionCount = 0;
   public Image logoImage;
   public int backgroundColor;
   public int stateStackTop = 0;
   public int[] stateStack = new int[8];
   public int historyCount = 0;
   public int[][] history = new int[16][2];
   public String[] creditLines;
   public String[] helpLines;
   public int selectedItem;
   public Image cursorImage;
   public boolean cursorVisible;
   public boolean cursorMoved;
   public boolean loadFailed = false;
   public int cursorFrame;
   public boolean newRecord = false;
   public int scoreX;
   public int scoreY;
   public int scoreWidth;
   public int scoreHeight;
   public int score;
   public int bestScore;
   public int level;
   public String[] scoreNames = null;
   public int rowHeight = 28;
   public byte[] saveData = null;
   public int tableWidth;
   public int tableHeight;
   public int[] ballX;
   public int[] ballY;
   public int[] ballSpeedX;
   public int[] ballSpeedY;
   public int targetX;
   public int targetY;
   public int targetAngle;
   public int power;
   public int spin;
   public int aimX;
   public int aimY;
   public int shotCount;
   public int turnCount;
   public byte currentPlayer;
   public int playerScore;
   public int opponentScore;
   public int roundCount;
   public byte winner;
   public boolean gameOver;
   public int pocketCount;
   public int pocketed;
   public int frameCount;
   public int breakCount;
   public int streak;
   public long lastShotTime = -1L;
   public int boardX;
   public int boardY;
   public int boardWidth;
   public int boardHeight;
   public byte[] boardData;
   public byte[] boardState;
   public int[][] boardCells;
   public int boardCols;
   public int boardRows;
   public byte boardType;
   public byte[] stateBuffer = new byte[16];
   public int selectedX;
   public int selectedY;
   public int selectedIndex;
   public byte[] levelData;
   public boolean levelLoaded = false;
   public int levelNumber;
   public int levelCount;
   public int stageNumber;
   public int stageCount;
   public int bonusCount;
   public int lives;
   public long gameStartTime;
   public long gameTime;
   public long pauseTime;
   public long bestTime;
   public long levelTime;
   public long bonusTime;
   public long lastUpdateTime;
   public long elapsedTime;
   public int hudX;
   public int hudY;
   public int hudWidth;
   public int hudHeight;
   public int timerX;
   public int timerY;
   public int livesX;
   public int livesY;
   public int messageTimer;
   public int messageColor;
   public long messageEndTime;
   public boolean hudVisible;
   public boolean hudDirty;
   public Image hudImage = null;
   public int effectX;
   public int effectY;
   public int effectFrame;
   public int effectCount;
   public int effectType;
   public int shakeX;
   public int shakeY;
   public int shakeTime;
   public int shakePower;
   public long effectStartTime;
   public String effectText;
   public int textAlpha;
   public int textOffset;
   public int textSpeed;
   public boolean fadeIn = false;
   public boolean fadeOut = false;
   public int fadeStep;
   public int fadeColor;
   public int fadeX;
   public int fadeY;
   public int fadeLevel;
   public int transitionFrame = 0;
   public boolean transitionActive = false;
   public int transitionX = 0;
   public int transitionY = 0;
   public int transitionDx = 0;
   public int transitionDy = 0;
   public int transitionStep = -3;
   public String levelName;
   public int levelIndex;
   public int[] spriteOffsets;
   public byte[] spriteData;
   public boolean[] spriteSetLoaded;
   public int[] spriteFrames;
   public int[][][] spriteRects;
   public int[][] frameOffsets;
   public int[][] frameSizes;
   public int[] frameCache;
   public boolean spritesLoaded;
   public Image[] spriteImages;
   public byte[][] spriteFrameData;
   public int[] spriteFrameCounts;
   public byte[] spritePalette;
   public boolean clipSet = false;
   public int clipX = 0;
   public int clipY = 0;
   /**
    * Field initializers run in order, so screenWidth and screenHeight are already set here.
    */
   public int clipWidth = this.screenWidth;
   public int clipHeight = this.screenHeight;
   public boolean soundMuted = false;
   public boolean soundOn = true;
   public boolean soundPaused = false;
   public boolean soundLoaded = false;
   public int soundVolume = 0;
   public String headerText = "";
   public String footerText = "";
   public boolean scrolling = false;
   public int scrollOffset = 0;
   public boolean scrollingText = false;
   public int textScroll = 0;
   public boolean touchActive = false;
   public int touchX = 0;
   public int touchY = 0;
   public int touchTime = 0;
   public int[] touchAreasX;
   public int[] touchAreasY;
   public int pointerX = 0;
   public int pointerY = 0;
   public int dragStartX = -1;
   public int dragStartY = -1;
   public int dragEndX = -1;
   public int dragEndY = -1;
   public byte[] settings = new byte[]{0, 0, 0, 0, 0, 0};
   public boolean settingsChanged = false;
   public String[] highScoreNames;
   public String[] highScoreTexts;
   public int[] highScores;
   public int[] highScoreLevels;
   public boolean tutorialShown = false;
   public boolean introShown = false;
   public boolean rulesShown = false;

   public GameCanvas(Game game) {
      this.game = game;
   }

   public final void showNotify() {
      if (!this.started) {
         return;
      }

      this.hidden = false;
      // Drops keys pressed before the hide so they do not act on return.
      this.pendingAction = 0;
      this.pendingKey = 0;
      this.pendingDy = 0;
      this.pendingDx = 0;
      // In game the pause state takes over on return; elsewhere the screen is redrawn and the
      // saved track restarted.
      if (!this.inGame) {
         this.fullRefresh = true;
         this.restartTrack = true;
      }
   }

   public final void hideNotify() {
      if (!this.started) {
         return;
      }

      this.fullRefresh = true;
      this.hidden = true;
      // remember the track that was playing so it can be restarted on return
      if (!this.trackSaved && this.state != 3) {
         this.savedTrack = this.currentTrack;
         this.savedTrackLoop = this.currentTrackLoop;
         this.trackSaved = true;
      }

      if (this.inGame) {
         this.pauseRequested = true;
         this.stopSound();
      }
   }

   public final void run() {
      System.gc();
      this.initDisplay();
      System.gc();
      // Set only after initDisplay, so show and hide notifications during start up are ignored.
      this.started = true;

      while(!this.exitRequested) {
         this.updateFrame();
      }

      // Sound stops and settings are saved before the MIDlet reports itself destroyed.
      this.stopSound();
      this.saveSettings();
      this.game.notifyDestroyed();
   }

   // Runs frames until the current state reports completion or a skip is pending
   public final void pumpFrames() {
      this.waitDone = false;
      ++this.waitDepth;

      while(!this.waitDone && !this.exitRequested) {
         if (this.waitSkips == 0) {
            this.updateFrame();
         } else {
            this.waitDone = true;
         }
      }

      --this.waitDepth;
      this.waitDone = false;
      // One skip is used up per finished level; a count at or below zero is set to 0.
      if (this.waitSkips > 0) {
         --this.waitSkips;
      } else {
         this.waitSkips = 0;
      }

      if (this.waitDepth == 0) {
         this.waitSkips = 0;
      }

      this.resetDialog();
   }

   // Ring buffer of previous states
   public final void pushState() {
      this.stateStack[this.stateStackTop] = this.state;
      // When top reaches 8 it wraps to 0.
      if (++this.stateStackTop >= this.stateStack.length) {
         this.stateStackTop -= this.stateStack.length;
      }

   }

   public final void popState() {
      if (--this.stateStackTop < 0) {
         this.stateStackTop += this.stateStack.length;
      }

      this.state = this.stateStack[this.stateStackTop];
   }

   public final void updateFrame() {
      if (this.exitRequested) {
         return;
      }

      this.frameStart = System.currentTimeMillis();
      if (!this.hidden) {
         this.lastAction = this.inputAction;
         this.lastDx = this.inputDx;
         this.lastDy = this.inputDy;
         this.lastKey = this.inputKey;
         this.inputAction = this.pendingAction;
         this.inputDx = this.pendingDx;
         this.inputDy = this.pendingDy;
         this.inputKey = this.pendingKey;
         // Any key release clears every current and pending input once updateState has run, so a
         // held key acts for a single frame.
         if (this.keyReleasedFlag) {
            this.clearInput = true;
         }

         // swap the left and right soft keys
         if (this.inputAction == -1 || this.inputAction == 1) {
            this.inputAction *= -1;
         }

         // Clearing pending after the copy means the same action is not copied into the next
         // frame.
         if (this.dropAction) {
            this.dropAction = false;
            this.pendingAction = 0;
         }

         // Exceptions from a frame are swallowed so the loop keeps running; the sleep below still
         // happens.
         try {
            this.updateState();
            if (this.clearInput) {
               this.inputKey = this.inputDy = this.inputDx = this.inputAction = this.pendingKey = this.pendingDy = this.pendingDx = this.pendingAction = 0;
               this.keyReleasedFlag = false;
               this.clearInput = false;
            }

            if (this.fullRefresh) {
               this.refreshState();
            }

            this.presentFrame();
            this.fullRefresh = false;
            // Waits one second after the screen is back before restarting the saved track.
            if (this.restartTrack) {
               this.sleepMillis(1000);
               this.playSound(this.savedTrack, this.savedTrackLoop);
               this.restartTrack = false;
               this.trackSaved = false;
            } else {
               this.updateSound();
            }
         } catch (Exception ex) {
         }
      } else {
         this.frameSkipped = true;
      }

      // With frameDelay 40 a frame lasts at least 40 ms; if the work took 55 ms, sleepTime is -15
      // and the thread still sleeps 1 ms.
      this.sleepTime = this.frameDelay - (int)(System.currentTimeMillis() - this.frameStart);

      try {
         Thread.sleep((long)(this.sleepTime < 1 ? 1 : this.sleepTime));
      } catch (Exception ex) {
      }

   }

   // Requests a repaint and waits until paint has finished
   public final void presentFrame() {
      this.repaintPending = true;
      this.repaint();
      this.serviceRepaints();

      while(this.repaintPending && !this.exitRequested) {
         try {
            Thread.sleep(2L);
         } catch (Exception ex) {
         }
      }

      // Resetting to -1 makes the next present draw the current state instead of a fixed screen.
      this.screenId = -1;
   }

   public final void showScreen(int screen) {
      this.screenId = screen;
      this.presentFrame();
   }

   /**
    * Screen 6 is redrawn at start and after every step; endLoading releases the image.
    */
   public final void startLoading(int max) {
      this.loadingTotal = max;
      this.loadingProgress = 0;
      this.loadingImage = this.loadImage("loading");
      this.showScreen(6);
   }

   public final void advanceLoading() {
      ++this.loadingProgress;
      this.showScreen(6);
   }

   public final void endLoading() {
      this.loadingTotal = 0;
      this.loadingImage = null;
      System.gc();
   }

   public final void paint(Graphics g) {
      if (this.exitRequested) {
         this.repaintPending = false;
      } else {
         // Only paints asked for by presentFrame draw; other paint calls leave the screen alone.
         // The static graphics field is set only inside this block, so the drawing helpers must
         // run from here.
         if (this.repaintPending) {
            synchronized(this) {
               if (this.frameCache != null) {
                  // Clears entries 41 to 79 and leaves entry 40, so frameCache needs at least 80
                  // entries.
                  for(int i = 39; i > 0; --i) {
                     this.frameCache[i + 40] = 0;
                  }
               }

               graphics = g;

               try {
                  if (this.screenId < 0) {
                     this.drawState();
                  } else {
                     this.drawScreenById();
                  }
               } catch (Exception ex) {
               }

               graphics = null;
               this.repaintPending = false;
            }
         }

      }
   }

   /**
    * Every press resets all pending fields first, so only the last press before a frame counts.
    */
   public final void keyPressed(int keyCode) {
      this.pendingKey = 0;
      this.pendingDy = 0;
      this.pendingDx = 0;
      this.pendingAction = 0;
      ++this.keyPressCount;
      switch (keyCode) {
         case -22:
         case -7:
            this.pendingAction = 1;
            return;
         case -21:
         case -6:
            this.pendingAction = -1;
            return;
         case 35:
            this.pendingKey = 12;
            return;
         case 42:
            this.pendingKey = 11;
            return;
         case 48:
            this.pendingKey = 10;
            return;
         // Digit keys 1 to 9 form a 3x3 grid: 1 is up-left, 2 up, 5 the action key, 9 down-right;
         // '0', '*' and '#' give keys 10, 11 and 12.
         case 49:
            this.pendingKey = 1;
            this.pendingDy = -1;
            this.pendingDx = -1;
            return;
         case 50:
            this.pendingKey = 2;
            this.pendingDy = -1;
            return;
         case 51:
            this.pendingKey = 3;
            this.pendingDx = 1;
            this.pendingDy = -1;
            return;
         case 52:
            this.pendingKey = 4;
            this.pendingDx = -1;
            return;
         case 53:
            this.pendingKey = 5;
            this.pendingAction = 2;
            return;
         case 54:
            this.pendingKey = 6;
            this.pendingDx = 1;
            return;
         case 55:
            this.pendingKey = 7;
            this.pendingDx = -1;
            this.pendingDy = 1;
            return;
         case 56:
            this.pendingKey = 8;
            this.pendingDy = 1;
            return;
         case 57:
            this.pendingKey = 9;
            this.pendingDy = 1;
            this.pendingDx = 1;
            return;
         default:
            // Other keys fall back to the Canvas game actions UP, LEFT, RIGHT, DOWN and FIRE.
            switch (this.getGameAction(keyCode)) {
               case 1:
                  this.pendingDy = -1;
                  return;
               case 2:
                  this.pendingDx = -1;
                  return;
               case 5:
                  this.pendingDx = 1;
                  return;
               case 6:
                  this.pendingDy = 1;
                  return;
               case 8:
                  this.pendingAction = 2;
                  return;
               default:
                  return;
            }
      }
   }

   public final void keyReleased(int keyCode) {
      this.keyReleasedFlag = true;
   }

   public final void initDisplay() {
      // Full screen is set before the first screen is shown.
      this.setFullScreenMode(true);
      this.backgroundColor = 16777215;
      this.showScreen(0);
      this.loadResources();
   }

   public final void updateState() {
      // The state and soft key setup before the pause are kept so resume can put them back; state
      // 3 is the pause state.
      if (this.pauseRequested && this.state != 3) {
         this.savedButtonMain = this.buttonMain;
         this.savedButtonSide = this.buttonSide;
         this.savedState = this.state;
         this.state = 3;
         this.queueButtons(0, 4);
         this.trackSaved = false;
      }

      this.pauseRequested = false;
      switch(this.state) {
         case 0:
            this.updateTitle();
            return;
         case 1:
            // A true result ends the innermost pumpFrames loop.
            if (this.updateMenuState()) {
               this.waitDone = true;
            }
            return;
         case 2:
            if (this.updateGameState()) {
               this.waitDone = true;
            }
            return;
         case 3:
            // paused: resume on a fresh press of the right soft key
            if (this.inputAction > 0 && this.lastAction == 0) {
               this.queueButtons(this.savedButtonMain, this.savedButtonSide);
               this.state = this.savedState;
               this.fullRefresh = true;
               // The saved track is restarted only when its loop value is 0.
               if (this.savedTrack >= 0 && this.savedTrackLoop == 0) {
                  this.playSound(this.savedTrack, this.savedTrackLoop);
               }

               this.trackSaved = false;
            }
            return;
         default:
            return;
      }
   }

   public final void refreshState() {
      this.screenChanged = true;
      // With subState 42 in state 0 the title refresh runs twice.
      if (this.subState == 42) {
         this.refreshTitle();
      }

      switch(this.state) {
         case 0:
            this.refreshTitle();
            return;
         case 1:
            this.overlayDirty = true;
            return;
         case 2:
            if (this.overlayActive) {
               this.overlayDirty = true;
            }

            this.menuDirty = true;
            return;
         default:
            return;
      }
   }

   /**
    * Style 1 is the small font with 6 pixel lines and 1 pixel spacing; styles 2 to 5 use the large
    * font with 16 pixel lines and frame sets 0 to 3. Other values keep the current font.
    */
   public final void applyFontStyle(int style) {
      switch(style) {
         case 1:
            this.setBitmapFont(this.smallFontId, 6, 32, 1);
            break;
         case 2:
            this.setBitmapFont(this.largeFontId, 16, 32, 0);
            this.selectFrameSet(this.largeFontId, 0);
            this.spriteSetLoaded[this.largeFontId] = false;
            return;
         case 3:
            this.setBitmapFont(this.largeFontId, 16, 32, 0);
            this.selectFrameSet(this.largeFontId, 1);
            this.spriteSetLoaded[this.largeFontId] = true;
            return;
         case 4:
            this.setBitmapFont(this.largeFontId, 16, 32, 0);
            this.selectFrameSet(this.largeFontId, 2);
            this.spriteSetLoaded[this.largeFontId] = true;
            return;
         case 5:
            this.setBitmapFont(this.largeFontId, 16, 32, 0);
            this.selectFrameSet(this.largeFontId, 3);
            this.spriteSetLoaded[this.largeFontId] = true;
            return;
         default:
            break;
      }

   }

   /**
    * Font.getFont takes face, style and size: 64 is proportional, 0 plain, 8 small.
    */
   public final Font createDefaultFont() {
      int type = 64;
      int style = 0;
      int face = 8;
      return Font.getFont(type, style, face);
   }

   public final void setTextBox(int x, int y, int w, int h) {
      this.textX = x;
      this.textY = y;
      this.textWidth = w;
      this.textHeight = h;
      // The text box also becomes the clip area.
      this.setClipArea(x, y, w, h);
   }

   public final void setFont(Font font) {
      this.font = font;
      this.lineHeight = font.getHeight();
      this.fontMode = 1;
   }

   public final void setBitmapFont(int id, int lineH, int base, int spacing) {
      this.bitmapFontId = id;
      // The glyph count is the sprite's frame count, so only loaded sprites can serve as fonts.
      this.glyphCount = this.spriteFrameCounts[id];
      this.lineHeight = lineH;
      this.charBase = base;
      this.charSpacing = spacing;
      this.fontMode = 2;
   }

   public final void drawText(String text, int x, int y, int color, int flags) {
      this.drawLines(new String[]{text}, x, y, color, flags);
   }

   /**
    * Flags: 0x8000 wraps to textWidth, 8 centres and 4 bottom-aligns the block vertically, 2
    * centres and 1 right-aligns each line, 0x1000 outlines, 0x4000 drops the whole block if it
    * overflows the box.
    */
   public final void drawLines(String[] lines, int x, int y, int color, int flags) {
      if ((flags & 0x8000) != 0) {
         lines = this.wrapLines(lines, this.textWidth);
      }

      if ((flags & 8) != 0) {
         // Shift binds looser than minus: textHeight 100, lineHeight 16 and 3 lines give (100 -
         // 48) >> 1 = 26.
         y += this.textHeight - this.lineHeight * lines.length >> 1;
      } else if ((flags & 4) != 0) {
         y += this.textHeight - this.lineHeight * lines.length;
      }

      x += this.textX;
      y += this.textY;

      for(int i = 0; i < lines.length; ++i) {
         int xx = x;
         int yy = y + i * this.lineHeight;
         if ((flags & 2) != 0) {
            xx += (this.textWidth - this.measureText(lines[i])) / 2;
         } else if ((flags & 1) != 0) {
            xx += this.textWidth - this.measureText(lines[i]);
         }

         // The test uses the block's top, not the line's, so either all lines draw or none do.
         if ((flags & 0x4000) == 0 || y >= this.textY && y + this.lineHeight * lines.length <= this.textY + this.textHeight) {
            switch(this.fontMode) {
               case 1:
                  // Clips to the text box when 0x4000 or 0x2000 is set, otherwise to the whole
                  // screen.
                  if ((flags & 0x6000) == 0) {
                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                  } else {
                     graphics.setClip(this.textX, this.textY, this.textWidth, this.textHeight);
                  }

                  graphics.setFont(this.font);
                  this.setColor(color);
                  // The outline is the text drawn at the eight neighbouring pixels in outlineColor
                  // before the main pass.
                  if ((flags & 0x1000) != 0) {
                     this.setColor(this.outlineColor);
                     graphics.drawString(lines[i], xx - 1, yy, 20);
                     graphics.drawString(lines[i], xx + 1, yy, 20);
                     graphics.drawString(lines[i], xx, yy - 1, 20);
                     graphics.drawString(lines[i], xx, yy + 1, 20);
                     graphics.drawString(lines[i], xx - 1, yy - 1, 20);
                     graphics.drawString(lines[i], xx + 1, yy + 1, 20);
                     graphics.drawString(lines[i], xx + 1, yy - 1, 20);
                     graphics.drawString(lines[i], xx - 1, yy + 1, 20);
                  }

                  this.setColor(color);
                  graphics.drawString(lines[i], xx, yy, 20);
                  break;
               case 2:
                  // Turkish letters are stored in the Latin-1 slots of the bitmap font
                  String s = lines[i].replace('\u015e', '\u00de')
                        .replace('\u015f', '\u00fe')
                        .replace('\u011f', '\u00f0')
                        .replace('\u011e', '\u00d0')
                        .replace('\u0130', '\u00dd')
                        .replace('\u0131', '\u00fd');
                  this.selectSprite(this.bitmapFontId);
                  int dx = 0;

                  for(int c = 0; c < s.length(); ++c) {
                     try {
                        char ch = s.charAt(c);
                        char glyph;
                        if (ch == ' ') {
                           // a space advances by the width of 'a'
                           glyph = (char)('a' - this.charBase);
                        } else {
                           // Frame index is the character minus charBase; with charBase 32, 'A'
                           // (65) uses frame 33. Characters outside the font are not drawn but
                           // still advance.
                           glyph = (char)(ch - this.charBase);
                           if (glyph >= 0 && glyph < this.glyphCount) {
                              this.drawFrame(this.bitmapFontId, glyph, xx + dx, yy);
                           }
                        }

                        // A failing character is skipped alone and the rest of the line still
                        // draws.
                        dx += this.getFrameWidth(glyph) + this.charSpacing;
                     } catch (Exception ex) {
                     }
                  }
                  break;
               default:
                  break;
            }
         }
      }

   }

   public final int measureText(String text) {
      int w = 0;
      switch(this.fontMode) {
         case 1:
            w = this.font.stringWidth(text);
            break;
         case 2:
            this.selectSprite(this.bitmapFontId);

            for(int i = 0; i < text.length(); ++i) {
               try {
                  char ch = text.charAt(i);
                  if (ch == ' ') {
                     ch = 'a';
                  }

                  // Spaces are measured as 'a', matching how drawLines advances over them.
                  w += this.getFrameWidth((char)(ch - this.charBase)) + this.charSpacing;
               } catch (Exception ex) {
               }
            }
            break;
         default:
            break;
      }

      return w;
   }

   // Entries are 6 bytes long
   public final int getEntryWidth(byte[] set, int index) {
      return Math.abs(set[index * 6 + 1]);
   }

   public final int getEntryHeight(byte[] set, int index) {
      return Math.abs(set[index * 6 + 2]);
   }

   public final int getEntryDepth(byte[] set, int index) {
      return Math.abs(set[index * 6 + 3]);
   }

   public final void drawImageFrame(Image image, int n, int x, int y, int flags, byte[] set) {
      // Adds flag 0x10 and clips the frame to the current text box.
      this.drawImageFrameClipped(image, n, x, y, set, 0x10 | flags, this.textX, this.textY, this.textWidth, this.textHeight);
   }

   /**
    * Holds at most 256 wrapped lines in total; more throws ArrayIndexOutOfBoundsException.
    * wrappedLineCounts[s] keeps how many lines input line s became.
    */
   public final String[] wrapLines(String[] lines, int maxWidth) {
      this.wrappedLineCounts = new short[lines.length];
      String[] w = new String[256];
      int count = 0;

      for(int s = 0; s < lines.length; ++s) {
         String[] line = this.wrapText(lines[s], maxWidth);
         this.wrappedLineCounts[s] = (short)line.length;

         for(int i = 0; i < line.length; ++i) {
            w[count++] = line[i];
         }
      }

      String[] res = new String[count];

      for(int i = 0; i < count; ++i) {
         res[i] = w[i];
      }

      return res;
   }

   public final String[] wrapText(String text, int maxWidth) {
      switch(this.fontMode) {
         case 1:
            return this.wrapTextByWidth(text, maxWidth, this.font);
         case 2:
            return this.wrapTextWithSpacing(text, maxWidth, this.charBase, this.charSpacing);
         default:
            // With no font selected text is returned unwrapped.
            return new String[]{text};
      }
   }

   public final String fitText(String text, int maxWidth) {
      switch(this.fontMode) {
         case 1:
            return this.truncateToWidth(text, maxWidth, this.font);
         case 2:
            return this.truncateWithSpacing(text, maxWidth, this.charBase, this.charSpacing);
         default:
            // Returns null until setFont or setBitmapFont has chosen a mode.
            return null;
      }
   }

   public final void startTimer() {
      this.timerStart = System.currentTimeMillis();
   }

   /**
    * Pads the time since startTimer to at least ms: after 300 ms of work, waitRemaining(1000)
    * sleeps 700.
    */
   public final void waitRemaining(int ms) {
      int l;
      if ((l = ms - (int)(System.currentTimeMillis() - this.timerStart)) > 0) {
         this.sleepMillis(l);
      }

   }

   public final void sleepMillis(int ms) {
      try {
         Thread.sleep((long)ms);
      } catch (Exception ex) {
      }

   }

   // Writes the record when data is given, otherwise reads it back
   public final byte[] persistRecord(byte[] rec) {
      try {
         RecordStore r = RecordStore.openRecordStore("ppmaniaPrefs", true);
         if (rec != null && rec.length > 0) {
            if (r.getNumRecords() == 0) {
               r.addRecord(rec, 0, rec.length);
            } else {
               r.setRecord(1, rec, 0, rec.length);
            }
         } else if (r.getNumRecords() == 0) {
            rec = null;
         } else {
            rec = r.getRecord(1);
         }

         r.closeRecordStore();
         return rec;
      } catch (Exception ex) {
         return null;
      }
   }

   /**
    * Multiplies before dividing to keep precision: scaleValue(50, 100, 240) is 120. p * y must fit
    * in an int and x must not be 0.
    */
   public final int scaleValue(int p, int x, int y) {
      return p * y / x;
   }

   // Keeps the first capital of each word and lowercases the rest
   public final String toTitleCase(String s) {
      char[] word = s.toCharArray();

      boolean capitalize = true;

      for(int i = 0; i < word.length; ++i) {
         if (word[i] >= 'A' && word[i] <= 'Z' || word[i] == '\u00d1') {
            if (!capitalize) {
               // Adding 32 lowers A to Z and also N with tilde, since the Latin-1 pairs are 32
               // apart.
               word[i] = (char)(word[i] + 32);
            }

            capitalize = false;
         } else if (word[i] == ' ') {
            capitalize = true;
         }
      }

      return new String(word);
   }
}
