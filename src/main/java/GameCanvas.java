/*
 * Runs the whole game on a MIDP Canvas. A thread calls run, which loads everything through
 * initDisplay and then repeats updateFrame until exit. Each frame, updateFrame latches the key
 * input, runs updateState for the current state (0 game flow, 1 menu form, 2 dialog, 3 paused) and
 * then blocks in presentFrame until paint has drawn it with drawState or drawScreenById. Menus and
 * dialogs nest through pumpFrames, which runs frames until waitDone is set, while pushState and
 * popState restore the state underneath. The pipe game runs in subState 42: isLevelOver steps the
 * play phases and the level clock, board cells are packed bit fields, and renderFrame draws the
 * board, HUD and effects. Sprites come from packed palette data decoded into a pixel cache, and
 * settings are kept in a record store behind a checksum byte.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   /**
    * The MIDlet that owns this canvas. It supplies the Display for vibration, application
    * properties for loadConfig, platformRequest for links, and notifyDestroyed on exit.
    */
   public Game game;
   /**
    * Set once hideNotify has copied the playing track into savedTrack. Later hides keep that first
    * copy until the track is restarted after a show or the pause screen is left.
    */
   public boolean trackSaved;
   /**
    * Target length of one frame in milliseconds. updateFrame sleeps whatever is left of it, and
    * always at least 1 ms.
    */
   public int frameDelay = 40;
   public int sleepTime;
   /**
    * Wall-clock start of the current frame. The level clock, the fail effect and nextRandom all
    * read it, so it changes only once per updateFrame.
    */
   public long frameStart;
   public boolean exitRequested = false;
   /**
    * Tells isLevelOver to add the time since the last frame to pausedTotal. The level clock then
    * leaves out hidden time, pauses and loading.
    */
   public boolean frameSkipped = false;
   /**
    * Set by hideNotify. While it is true, updateFrame neither updates nor paints.
    */
   public boolean hidden;
   /**
    * Makes updateFrame call refreshState before the next paint. It is cleared after every
    * presented frame.
    */
   public boolean fullRefresh;
   /**
    * Set by showNotify outside a game, so the track saved on hide is started again after the next
    * frame.
    */
   public boolean restartTrack;
   /**
    * Track index remembered by hideNotify, or -1 when nothing was playing. savedTrackLoop keeps
    * its loop setting, where 0 means endless.
    */
   public int savedTrack = -1;
   public int savedTrackLoop;
   /**
    * False until run has finished initDisplay, so show and hide notifications during loading are
    * ignored.
    */
   public boolean started;
   /**
    * The Graphics of the paint call in progress, and null outside it. Every drawing helper below
    * may therefore run only from drawState or drawScreenById.
    */
   public static Graphics graphics;
   /**
    * waitDone ends the innermost pumpFrames loop. waitDepth counts nested pumpFrames calls, and
    * waitSkips makes that many of them end at once.
    */
   public boolean waitDone;
   public int waitDepth = 0;
   public int waitSkips = 0;
   /**
    * When 0 or more, paint draws that fixed screen through drawScreenById instead of the state.
    * presentFrame resets it to -1.
    */
   public int screenId = -1;
   public Image loadingImage;
   /**
    * Input latched for this frame. keyPressed writes the pending set on the event thread and
    * updateFrame copies it here at frame start. The last set holds the previous frame, so handlers
    * can tell a fresh press (input set, last clear) from a held key. Action is -1 for back, 1 for
    * select and 2 for fire; dx and dy are -1, 0 or 1; key is the keypad number 1 to 12.
    */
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
   /**
    * When set, the pending action acts for one frame and is not seen again while the key stays
    * down.
    */
   public boolean dropAction = false;
   public int keyPressCount = 0;
   /**
    * Makes updateFrame wipe both current and pending input after this frame's update. It is set
    * after a key release and by resetInput.
    */
   public boolean clearInput = false;
   public boolean keyReleasedFlag = false;
   /**
    * Top-level mode read by updateState and drawState: 0 game flow, 1 menu form, 2 dialog, 3
    * paused.
    */
   public int state = 0;
   /**
    * Soft key labels and state in force when the pause screen took over; they are put back when it
    * is left.
    */
   public int savedBackKeyLabel;
   public int savedSelectKeyLabel;
   public int savedState;
   /**
    * True while the game proper is running. Hiding the canvas then requests the pause screen and
    * stops the sound, while showing it outside a game restarts the saved track.
    */
   public boolean inGame;
   public boolean pauseRequested;
   public int smallFontId;
   public int largeFontId;
   public int textColor;
   /**
    * Colour of the eight-way outline that drawLines draws when flag 0x1000 is set.
    */
   public int outlineColor = 0xff0000;
   public int textX;
   public int textY;
   public int textWidth;
   public int textHeight;
   public Font font;
   public int bitmapFontId;
   public int glyphCount;
   /**
    * 1 for a system Font, 2 for a bitmap sprite font. It selects how drawLines, measureText,
    * wrapText and fitText work.
    */
   public int fontMode;
   /**
    * Height of one text line in pixels. applyFontStyle and setFont change it, and many layout sums
    * read it right after, so the font must be chosen first.
    */
   public int lineHeight;
   /**
    * Subtracted from a character code to get the glyph frame of the bitmap font. charSpacing is
    * added after each glyph.
    */
   public int charBase;
   public int charSpacing;
   /**
    * For each input string of the last wrapLines call, the number of output lines it became.
    */
   public short[] wrappedLineCounts;
   public long timerStart;
   /**
    * Current index for nextRandom, from 0 to 23. It starts from bits 8 to 11 of the clock, a value
    * from 0 to 15, so runs differ.
    */
   public int randomSeed = (int)(System.currentTimeMillis() >> 8 & 15L);
   /**
    * State words mixed by nextRandom, chosen with randomSeed & 3.
    */
   public int[] randomState = new int[]{440777937, 1385877358, -210086711, 541049956, 838251821};
   /**
    * Becomes true the first time drawRGB with a zero scan length throws. fillRgbRect then draws
    * the rows one by one.
    */
   public boolean drawFallback = false;
   /**
    * Scratch space for the wrap methods. It holds start and end offsets of each line in pairs, so
    * at most 256 lines fit.
    */
   public short[] lineOffsets = new short[512];
   /**
    * Size of the drawing area. drawScreenById reads the canvas size again and subtracts
    * softKeyHeight once the flow has left subState 0, which keeps a strip for the soft key labels
    * below.
    */
   public int screenWidth = this.getWidth();
   public int screenHeight = this.getHeight();
   public boolean clearPending = false;
   /**
    * An image that drawState draws centred once and then drops.
    */
   public Image backBuffer;
   /**
    * Handshake between presentFrame and paint. It is set before the repaint request and cleared
    * when paint ends, so the update thread waits until the frame has been drawn.
    */
   public boolean repaintPending;
   /**
    * 0, 1 or 2, which setVolumePreset maps to volumeLevel 30, 60 or 100. It is stored in the
    * settings record.
    */
   public int volumePreset = 2;
   public int volumeLevel = 30;
   /**
    * One MIDI Player per track index used by playSound. An entry is null if it failed to load.
    */
   public Player[] players;
   /**
    * Track now playing, or -1 for none. pendingTrack is a track whose start failed; resumeSound
    * retries it each frame.
    */
   public int currentTrack = -1;
   public int currentTrackLoop;
   public int pendingTrack = -1;
   public VolumeControl volumeControl;
   /**
    * Indices into texts[16] for the back and select soft key labels.
    */
   public int backKeyLabel;
   public int selectKeyLabel;
   /**
    * Set by queueButtons and by refreshes. redrawButtons paints the labels only while it is set.
    */
   public boolean buttonsDirty = false;
   /**
    * Height of the soft key strip below the game area: the small font line height plus 1.
    */
   public int softKeyHeight = 0;
   public int progressValue;
   public int progressTotal;
   /**
    * Six-byte frame entries for the formItems sprite sheet. ensureLayoutData loads them once, and
    * all menu and dialog drawing uses them.
    */
   public byte[] layoutData;
   public Image spriteSheet;
   /**
    * Rows of the current form. Each labelTable row lists the choices shown for that row, and the
    * matching cellTable row is {flags, action, choice index}. Flag bits 8 to 15 choose the select
    * key label, and bit 0x10 on row 0 makes layoutForm start the cursor on row 1.
    */
   public String[][] labelTable;
   public int[][] cellTable;
   /**
    * firstVisible is the first row shown in the list window and cursorIndex the selected row or
    * grid cell. selectedCommand is the command that handleInput hands to handleCommand.
    */
   public int firstVisible;
   public int cursorIndex;
   public int selectedCommand;
   public int rowSpacing;
   /**
    * Geometry of the scroll bar of form type 2. layoutForm sets it when not all rows fit.
    */
   public boolean scrollBarVisible;
   public int scrollBarX;
   public int scrollBarY;
   public int scrollBarHeight;
   /**
    * Text that scrolls along the panel bottom. handleInput moves tickerX left by one each frame
    * and restarts it at the right edge.
    */
   public String tickerText;
   public int[] columnX;
   public int[] columnWidths;
   /**
    * overlayActive is set while a form is laid out. overlayDirty asks paintMenu for a full redraw
    * of it.
    */
   public boolean overlayActive = false;
   public boolean overlayDirty = false;
   public Image overlayImage;
   /**
    * Height taken by the overlay image at the top of a form. Screens set 50 before laying out.
    */
   public int backgroundHeight;
   public Image iconImage;
   public int tickerWidth;
   public int tickerX;
   public int titleY;
   public String currentTitle;
   public int listItemsX;
   public int listItemsY;
   public int listItemsWidth;
   public int listItemsHeight;
   public String[] listItems;
   public int panelX;
   public int panelY;
   public int panelWidth;
   public int panelHeight;
   /**
    * Layout and input model of the current form: 0 none, 1 option list, 2 scrolling text, 3
    * character grid, 4 icon page, 5 two-column level list.
    */
   public int formType;
   public int listX;
   public int listY;
   public int listWidth;
   public int listBoxHeight;
   public int gridX;
   public int gridY;
   public int gridCellWidth;
   public int gridCellHeight;
   /**
    * Character grid of form type 3. The column count is even, and one row beyond gridRows holds
    * the confirm and delete buttons.
    */
   public int gridColumns;
   public int gridRows;
   public int maxGlyphWidth;
   /**
    * Text built in the character grid. inputActive means it still holds its preset value, which
    * the first move clears.
    */
   public String inputText = "";
   public boolean inputActive;
   public int visibleRows;
   /**
    * Commands that handleInput uses for the back and select keys on forms without per-row actions.
    */
   public int backAction;
   public int confirmAction;
   /**
    * Frames a direction has been held, used for auto-repeat in handleInput.
    */
   public int repeatY = 0;
   public int repeatX = 0;
   /**
    * Drives the bobbing of the list arrows. arrowsPending asks paintMenu to redraw only the
    * arrows.
    */
   public int arrowFrame = 1;
   public boolean arrowsPending = false;
   public int dialogX;
   public int dialogY;
   public int dialogWidth;
   public int dialogHeight;
   /**
    * Inner area of the dialog, 6 pixels inside its edges.
    */
   public int contentX;
   public int contentY;
   public int contentWidth;
   public int contentHeight;
   /**
    * Where the dialog text is drawn: in screen coordinates for framed dialogs, otherwise relative
    * to the dialog.
    */
   public int textAreaX;
   public int textAreaY;
   public int textAreaWidth;
   public int textAreaHeight;
   /**
    * First dialog line shown and the number of lines shown. Scrolling keeps scrollLine between 0
    * and the line count minus visibleLines.
    */
   public int scrollLine;
   public int visibleLines;
   public String[] dialogLines;
   public int titleHeight;
   public String dialogTitle;
   public boolean scrollable;
   public int contentTop;
   /**
    * Set true by the select key and false by the back key in updateDialog. Callers read it after
    * pumpFrames returns.
    */
   public boolean dialogAnswer;
   public boolean dialogFinished = false;
   public boolean menuDirty = false;
   /**
    * 0 draws a flat box with an outline, 1 a tiled frame. clearDialog sets 1.
    */
   public int dialogStyle;
   public int dialogType;
   /**
    * What each soft key does in a dialog: 1 closes it and ends the wait, 100 closes it and opens
    * the pause menu, and 0 does nothing.
    */
   public int backKeyAction;
   public int selectKeyAction;
   /**
    * Soft key labels in force before the dialog opened. closeDialog puts them back.
    */
   public int dialogBackKeyLabel;
   public int dialogSelectKeyLabel;
   /**
    * Background image of framed dialogs. showDialog loads it and clearDialog drops it.
    */
   public Image dialogFrame;
   /**
    * Values shown right-aligned beside the labels of a choice dialog.
    */
   public String[] dialogValues;
   /**
    * Set by showChoiceDialog so that showDialog keeps dialogValues and opens a type 1 dialog.
    */
   public boolean choiceDialog;
   /**
    * Lays the text across the dialog frame, below its middle, instead of inside the content area.
    */
   public boolean dialogCentred;
   public boolean soundEnabled = true;
   public boolean vibrationEnabled = true;
   public byte difficulty = 1;
   public String playerName;
   /**
    * Localised text table from Textos.btxt. Menus address its rows by number throughout.
    */
   public String[][] texts;
   public Image splashImage;
   /**
    * Frames left in subState 36 before the exit request.
    */
   public int exitDelay = 8;
   /**
    * Step of the game flow that updateGameFlow runs while state is 0. 42 means a level is being
    * played.
    */
   public int subState = 0;
   /**
    * Rows of {name, select label, code} from xx_lang. When present, a language menu is shown first
    * and the code picks the resource prefix.
    */
   public String[][] languageList;
   /**
    * Folder prefix tried before the root when opening resources and images.
    */
   public String resourcePrefix = "/";
   public int loadingProgress;
   public int loadingTotal;
   /**
    * Rows of the splash sequence from ls<logosSequence>. splashIndex is the row shown and
    * splashDuration its time in milliseconds.
    */
   public String[][] splashList = null;
   public String[][] legalTexts = null;
   public String[] splashText = null;
   public int splashIndex = 0;
   public int splashDuration = 0;
   /**
    * Image drawn over the dialog frame, loaded for the win dialog.
    */
   public Image dialogOverlay;
   public int backgroundColor;
   /**
    * Ring of 8 saved states used by pushState and popState.
    */
   public int stateStackTop = 0;
   public int[] stateStack = new int[8];
   /**
    * Ring of 16 {formKind, cursorIndex} pairs that pushScreen and popScreen use to return to
    * earlier menus.
    */
   public int historyIndex = 0;
   public int[][] historyStack = new int[16][2];
   /**
    * Title and lines of the text page that screen 4 shows.
    */
   public String[] popupTitle;
   public String[] helpLines;
   /**
    * The screen number given to showScreen. Input and painting use it to single out particular
    * screens.
    */
   public int formKind;
   /**
    * Menu background image, either the cover or a stage picture. hasHeaderImage is set while a
    * stage picture is used.
    */
   public Image headerImage;
   public boolean needsClear;
   /**
    * Set by command 14 when the name or code was accepted.
    */
   public boolean nameEntered;
   public boolean hasLink = false;
   public int menuMargin;
   /**
    * Asks drawMenu to draw the in-game message box once.
    */
   public boolean menuPending = false;
   public int menuX;
   public int menuY;
   public int menuWidth;
   public int menuHeight;
   public int menuCursorX;
   public int menuCursorY;
   public int menuCursorFrame;
   public String[] menuEntries = null;
   public int leftCapOffset = 28;
   /**
    * Pipe logic table from pipesLogic.bin. It holds one exit byte per cell type, followed by
    * drawing data from offset 40.
    */
   public byte[] logicData = null;
   /**
    * Sprite slots of the pipe tiles, the water overlay and the board background.
    */
   public int pipesId;
   public int waterId;
   /**
    * Water palettes. waterPalette holds the loaded colours and pipeLookup shifted copies of them;
    * flowLeft and flowRight are rewritten each frame to animate the stream.
    */
   public int[] waterPalette;
   public int[] pipeLookup;
   public int[] flowLeft;
   public int[] flowRight;
   public int backgroundId;
   /**
    * Board size in cells and the screen position of cell (0, 0). Cells are 16 pixels square.
    */
   public int boardCols;
   public int boardRows;
   public int boardOriginX;
   public int boardOriginY;
   public int cursorCol;
   public int cursorRow;
   /**
    * Cell the water is in and the direction it moves: 0 up, 1 down, 2 right, 3 left, with 4
    * meaning blocked. dir ^ 1 gives the opposite direction.
    */
   public int pipeCol;
   public int pipeRow;
   public byte flowDir;
   /**
    * Where the traced path ends, its direction, and the extras frame that marks it. endCol -1
    * means no marker.
    */
   public int endMarkerFrame;
   public int endCol;
   public int endRow;
   public byte endDir;
   /**
    * Whether the level has an exit cell, which the water must then reach to win.
    */
   public boolean hasExit;
   public int exitDir;
   public int exitCol;
   public int exitRow;
   public int startCol;
   public int startRow;
   /**
    * Game time at which the bomb fuse was lit, or -1 when it is not lit. bombCol and bombRow are
    * -1 when there is no bomb.
    */
   public long bombTime = -1L;
   public int bombCol;
   public int bombRow;
   /**
    * Bonus cell worth 1000 points, or -1 once used or absent.
    */
   public int bonusCol;
   public int bonusRow;
   /**
    * One flag per row or column. A nonzero flag lets pipes and water cross that board edge to the
    * opposite side.
    */
   public byte[] rowWraps;
   public byte[] colWraps;
   /**
    * Board cells indexed [col][row], each a bit field described at setCell.
    */
   public int[][] cells;
   /**
    * Read and write positions in the 16-slot tileQueue ring. The write position moves in steps of
    * 4.
    */
   public int queueRead;
   public int queueWrite;
   /**
    * Previous random pipe kind, so that two in a row differ.
    */
   public byte lastTileKind;
   public byte[] tileQueue = new byte[16];
   public int trayX;
   public int trayY;
   /**
    * Fixed pipe order of the level (chunk 4) and the position to read next. A null list means
    * random pipes.
    */
   public int pipeListPos;
   public byte[] pipeList;
   public boolean trayDirty = false;
   /**
    * Play phase: 0 intro, 1 tutorial text waiting for a key, 2 title, 10 title on screen, 20
    * playing, 30 water stopped.
    */
   public int animStep;
   /**
    * Score of the current level. totalScore sums the levels of game mode 2, and bestTotalScore is
    * the best such sum.
    */
   public int currentScore;
   public int totalScore;
   public int bestTotalScore;
   /**
    * Number of crosses whose second arm was filled.
    */
   public int crossCount;
   public int levelNumber;
   /**
    * Time left out of the level clock, so gameTime = frameStart - pausedTotal.
    */
   public long pausedTotal;
   /**
    * Game time after which clearUnusedPipe may clear the next unused pipe.
    */
   public long nextAutoFill;
   public long gameTime;
   public long lastFrameTime;
   /**
    * tickStart is when the current flow step began and nextTick when the next one is due.
    * flowStartTime is the game time at which the water starts, and flowRate the milliseconds per
    * step.
    */
   public long tickStart;
   public long flowStartTime;
   public long flowRate;
   public long nextTick;
   /**
    * pipesLeft counts down to 0 and pipesRequired is the goal. pipesFilled counts filled pipes,
    * and pathPipes counts pipes on the traced path that are not yet filled.
    */
   public int pipesLeft;
   public int pipesRequired;
   public int pipesFilled;
   public int pathPipes;
   /**
    * Top-left corner of the leak marker, or -1 when there is none.
    */
   public int leakX;
   public int leakY;
   /**
    * Screen and cell position of the fail effect. failTime is its start frame time, or -1 when
    * there is none.
    */
   public int failX;
   public int failY;
   public int failCol;
   public int failRow;
   public long failTime;
   /**
    * Forces the whole board and HUD to repaint.
    */
   public boolean fullRedraw;
   /**
    * Forces the timer and the plumber to draw on this frame.
    */
   public boolean redrawTimerFlag;
   /**
    * Texture tiled behind the board and HUD.
    */
   public Image tileImage = null;
   /**
    * Centre of the pipe counter below the tray.
    */
   public int counterX;
   public int counterY;
   public int plumberId;
   public int plumberX;
   public int plumberY;
   /**
    * Sprite slots of the digit font, the counter icon, the leak and the extra effects.
    */
   public int numberFontId;
   public int levelPipesId;
   public int leakId;
   public int extrasId;
   /**
    * Flow rate in force before the speed-up. endFlow restores it.
    */
   public long savedFlowRate;
   /**
    * Floating score label and its position. floatFrame counts its frames and is 0 when the label
    * is off.
    */
   public String floatText;
   public int floatTextX;
   public int floatTextY;
   public int floatFrame;
   public boolean scoreDirty = false;
   public boolean counterDirty = false;
   /**
    * Current plumber frame, a counter within the current animation, and the number of reaction
    * loops played.
    */
   public int faceFrame;
   public int faceCounter;
   public int faceState;
   /**
    * Soft key labels from before the pause menu opened, restored when play resumes.
    */
   public int pausedBackKeyLabel;
   public int pausedSelectKeyLabel;
   /**
    * Result of the level: 0 running, 1 won, 2 leave to the menu, 3 failed, -1 quitting.
    */
   public int exitCode = 0;
   /**
    * Makes drawState call renderFrame.
    */
   public boolean gameRedraw = false;
   public int puzzlePage = 0;
   /**
    * arrowCounter steps the bonus arrows. animCounter counts frames for the arrow and plumber
    * animations.
    */
   public int arrowCounter = 0;
   public int animCounter = 0;
   /**
    * Vertical offset of the bouncing bomb and its current step.
    */
   public int bounceOffset = 0;
   public int bounceStep = -3;
   /**
    * Name of the loaded data file, its entry count, its entry start offsets and its payload bytes.
    */
   public String tableName;
   public int tableCount;
   public int[] indexTable;
   public byte[] payload;
   /**
    * Per sprite slot: whether it is drawn with alpha, its palette index, all its palettes, and the
    * palette in use.
    */
   public boolean[] spriteAlpha;
   public int[] paletteIndex;
   public int[][][] palettes;
   public int[][] activePalettes;
   /**
    * Decoded pixel buffers for packed sprites. pixelCacheKeys entries 0 to 39 hold each buffer's
    * key and entries 40 to 79 its use count.
    */
   public int[][] pixelCache;
   public int[] pixelCacheKeys;
   /**
    * Whether the last decoded or cached sprite needs alpha blending. drawSprite passes it to
    * drawRGB.
    */
   public boolean processAlpha;
   /**
    * Per sprite slot: the PNG image, or null for packed pixels, plus the frame table and frame
    * count.
    */
   public Image[] images;
   public byte[][] spriteFrameData;
   public int[] spriteFrameCounts;
   /**
    * Frame table of the sprite chosen by selectSprite, read by getFrameWidth and the other frame
    * getters.
    */
   public byte[] activeSpriteData;
   public boolean spriteBuffersReady = false;
   /**
    * Clip rectangle last set by setClipArea. drawSprite skips frames that lie wholly outside it.
    */
   public int clipX = 0;
   public int clipY = 0;
   public int clipWidth = this.screenWidth;
   public int clipHeight = this.screenHeight;
   /**
    * Options for the extra main menu row, read from g.mcfg and the application properties.
    */
   public boolean moreGamesEnabled = false;
   public boolean moreGamesMessageEnabled = true;
   public boolean moreGamesGoToUrl = false;
   public boolean moreGamesPromotion = false;
   public int moreGamesMessageId = 0;
   public String moreGamesMessage = "";
   public String moreGamesUrl = "";
   public boolean exitOnLink = false;
   public int logosSequence = 0;
   /**
    * Lets keypad 0 win a level.
    */
   public boolean cheatsEnabled = false;
   /**
    * 0 and 1 are the two level campaigns, 2 is random boards, and 3 is a run of 36 levels that
    * codes can jump into.
    */
   public int gameMode = 0;
   public boolean hasHeaderImage = false;
   /**
    * Highest completed level of each campaign. Rows up to it can be chosen in the level list.
    */
   public int bestRoundMode0 = 0;
   public int bestRoundMode1 = 0;
   /**
    * Stages unlocked in campaign 0. Rows of the mode menu past it are locked.
    */
   public int unlockCount = 0;
   /**
    * Best score of each of the 20 levels per campaign. The scoreSum fields hold their totals.
    */
   public int[] levelScoresMode0;
   public int[] levelScoresMode1;
   public int scoreSumMode0 = 0;
   public int scoreSumMode1 = 0;
   /**
    * Highest award reached and highest award shown per campaign, -1 for none.
    */
   public int awardMode0 = -1;
   public int shownAwardMode0 = -1;
   public int awardMode1 = -1;
   public int shownAwardMode1 = -1;
   /**
    * One unlock byte per award: 0 to 2 for campaign 0 and 3 to 5 for campaign 1.
    */
   public byte[] awards = new byte[]{0, 0, 0, 0, 0, 0};
   /**
    * Whether the last score matched or beat the stored score for that level.
    */
   public boolean improved = false;
   /**
    * Top three names and scores for game modes 2 and 3.
    */
   public String[] highScoreNames;
   public String[] highScoreNamesMode3;
   public int[] highScores;
   public int[] highScoresMode3;
   /**
    * Set when name entry was left with back, so the score is not stored.
    */
   public boolean scoreRejected = false;
   /**
    * Set once a campaign's last level is done. The level list then opens at the current level.
    */
   public boolean mode0Completed = false;
   public boolean mode1Completed = false;

   /**
    * Stores only the MIDlet. Screen size fields come from the field initialisers, and all loading
    * happens later in run.
    */
   public GameCanvas(Game game) {
      this.game = game;
   }

   public final void showNotify() {
      // Ignored until run has finished loading.
      if (!this.started) {
         return;
      }

      this.hidden = false;
      // Pending keys are dropped so that a key pressed while hidden does not act.
      this.pendingAction = 0;
      this.pendingKey = 0;
      this.pendingDy = 0;
      this.pendingDx = 0;
      // Outside the game proper, the screen is repainted whole and the track saved on hide is
      // restarted.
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

      // During play the pause screen is requested for the next updateState, and sound stops.
      if (this.inGame) {
         this.pauseRequested = true;
         this.stopSound();
      }
   }

   public final void run() {
      // Runs on its own thread: loads everything, then repeats frames until exitRequested. After
      // the loop it stops sound and saves settings before destroying the MIDlet.
      System.gc();
      this.initDisplay();
      System.gc();
      // Set only after loading, so show and hide notifications during loading do nothing.
      this.started = true;

      while(!this.exitRequested) {
         this.updateFrame();
      }

      this.stopSound();
      this.saveSettings();
      this.game.notifyDestroyed();
   }

   // Runs frames until the current state reports completion or a skip is pending
   public final void pumpFrames() {
      // Cleared on entry so that a waitDone left over from the caller does not end this wait at
      // once.
      this.waitDone = false;
      ++this.waitDepth;

      while(!this.waitDone && !this.exitRequested) {
         // With skips pending, each nested wait ends without running a frame and uses up one skip.
         // Command 5 sets waitSkips to waitDepth, so every open menu and dialog unwinds in turn.
         if (this.waitSkips == 0) {
            this.updateFrame();
         } else {
            this.waitDone = true;
         }
      }

      --this.waitDepth;
      this.waitDone = false;
      if (this.waitSkips > 0) {
         --this.waitSkips;
      } else {
         this.waitSkips = 0;
      }

      // Back at the outermost wait, leftover skips are dropped.
      if (this.waitDepth == 0) {
         this.waitSkips = 0;
      }

      // Every wait ends by clearing the dialog fields, so a following dialog starts clean.
      this.resetDialog();
   }

   // Ring buffer of previous states
   public final void pushState() {
      // The ring holds 8 states. Example: with stateStackTop 7, a push writes slot 7 and the top
      // wraps to 0; a ninth nested push overwrites the oldest entry.
      this.stateStack[this.stateStackTop] = this.state;
      if (++this.stateStackTop >= this.stateStack.length) {
         this.stateStackTop -= this.stateStack.length;
      }

   }

   public final void popState() {
      // Mirrors pushState. A pop at top 0 wraps to slot 7.
      if (--this.stateStackTop < 0) {
         this.stateStackTop += this.stateStack.length;
      }

      this.state = this.stateStack[this.stateStackTop];
   }

   public final void updateFrame() {
      if (this.exitRequested) {
         return;
      }

      // One frame: latch input, update, paint, then sleep out the frame time.
      this.frameStart = System.currentTimeMillis();
      if (!this.hidden) {
         // The previous frame's input is kept in the last fields, so handlers spot fresh presses
         // by comparing input with last.
         this.lastAction = this.inputAction;
         this.lastDx = this.inputDx;
         this.lastDy = this.inputDy;
         this.lastKey = this.inputKey;
         this.inputAction = this.pendingAction;
         this.inputDx = this.pendingDx;
         this.inputDy = this.pendingDy;
         this.inputKey = this.pendingKey;
         // A release is turned into clearInput here, so the press still acts in this frame's
         // update before being wiped.
         if (this.keyReleasedFlag) {
            this.clearInput = true;
         }

         // swap the left and right soft keys
         if (this.inputAction == -1 || this.inputAction == 1) {
            this.inputAction *= -1;
         }

         if (this.dropAction) {
            this.dropAction = false;
            this.pendingAction = 0;
         }

         try {
            // Exceptions from updating or painting are swallowed, so one bad frame does not stop
            // the loop.
            this.updateState();
            if (this.clearInput) {
               // Wiping input right after the update means the next frame sees input 0 and last 0,
               // so a released key acts only once.
               this.inputKey = this.inputDy = this.inputDx = this.inputAction = this.pendingKey = this.pendingDy = this.pendingDx = this.pendingAction = 0;
               this.keyReleasedFlag = false;
               this.clearInput = false;
            }

            // refreshState marks the layers of the current state dirty before they are painted.
            if (this.fullRefresh) {
               this.refreshState();
            }

            this.presentFrame();
            this.fullRefresh = false;
            // After a return from hiding, the saved track restarts one second later. Otherwise
            // resumeSound retries any track whose start failed.
            if (this.restartTrack) {
               this.sleepMillis(1000);
               this.playSound(this.savedTrack, this.savedTrackLoop);
               this.restartTrack = false;
               this.trackSaved = false;
            } else {
               this.resumeSound();
            }
         } catch (Exception ex) {
         }
      } else {
         // While hidden, nothing updates. frameSkipped makes the level clock drop the gap.
         this.frameSkipped = true;
      }

      // Sleeps out the rest of the budget. Example: a 15 ms frame sleeps 25 ms, while a 50 ms
      // frame still sleeps 1 ms.
      this.sleepTime = this.frameDelay - (int)(System.currentTimeMillis() - this.frameStart);

      try {
         Thread.sleep(this.sleepTime < 1 ? 1 : this.sleepTime);
      } catch (Exception ex) {
      }

   }

   // Requests a repaint and waits until paint has finished
   public final void presentFrame() {
      this.repaintPending = true;
      // repaint queues paint and serviceRepaints runs it now. The loop then polls in 2 ms steps
      // until paint clears repaintPending, and it stops early on exit.
      this.repaint();
      this.serviceRepaints();

      while(this.repaintPending && !this.exitRequested) {
         try {
            Thread.sleep(2L);
         } catch (Exception ex) {
         }
      }

      // The fixed screen is one-shot; the next frame draws the state again.
      this.screenId = -1;
   }

   /**
    * Draws fixed screen number screen of drawScreenById once, blocking until it is drawn.
    */
   public final void showScreen(int screen) {
      this.screenId = screen;
      this.presentFrame();
   }

   public final void startLoading(int max) {
      // Shows loading screen 6 with an empty bar of max steps. Screen 6 draws the panel from
      // layoutData and a line from texts, so both must be loaded.
      this.loadingTotal = max;
      this.loadingProgress = 0;
      this.loadingImage = this.loadImage("loading");
      this.showScreen(6);
   }

   public final void advanceLoading() {
      // Adds one step and redraws the bar. drawScreenById caps the progress at the total.
      ++this.loadingProgress;
      this.showScreen(6);
   }

   public final void endLoading() {
      // A zero total hides the bar, and the loading image is dropped.
      this.loadingTotal = 0;
      this.loadingImage = null;
      System.gc();
   }

   public final void paint(Graphics g) {
      // Draws only frames requested by presentFrame; system repaints between them draw nothing. On
      // exit the flag is just cleared, so a waiting presentFrame returns.
      if (this.exitRequested) {
         this.repaintPending = false;
      } else {
         if (this.repaintPending) {
            // Synchronised, so only one paint body runs at a time.
            synchronized(this) {
               if (this.pixelCacheKeys != null) {
                  // Clears entries 41 to 79 and leaves entry 40, so pixelCacheKeys needs at least 80
                  // entries.
                  for(int i = 39; i > 0; --i) {
                     this.pixelCacheKeys[i + 40] = 0;
                  }
               }

               // graphics is valid only for this paint call, which lets the drawing helpers use it
               // without passing it around.
               graphics = g;

               try {
                  if (this.screenId < 0) {
                     // A negative screenId means the normal layered drawing of the current state.
                     this.drawState();
                  } else {
                     this.drawScreenById();
                  }
               } catch (Exception ex) {
               }

               graphics = null;
               // Cleared even after an exception, so presentFrame never waits for ever.
               this.repaintPending = false;
            }
         }

      }
   }

   public final void keyPressed(int keyCode) {
      // Runs on the event thread and writes only the pending fields, which updateFrame copies at
      // frame start. Each press replaces any pending one, so only the last press before a frame
      // counts.
      this.pendingKey = 0;
      this.pendingDy = 0;
      this.pendingDx = 0;
      this.pendingAction = 0;
      ++this.keyPressCount;
      switch (keyCode) {
         // Negative codes are device soft keys: one group gives -1 and the other 1, and
         // updateFrame swaps the sign.
         case -22:
         case -7:
            this.pendingAction = 1;
            return;
         case -21:
         case -6:
            this.pendingAction = -1;
            return;
         case KEY_POUND:
            this.pendingKey = 12;
            return;
         case KEY_STAR:
            this.pendingKey = 11;
            return;
         case KEY_NUM0:
            this.pendingKey = 10;
            return;
         // Keypad digits keep their number in pendingKey and also move like the phone layout: 2,
         // 4, 6 and 8 are straight, the corners diagonal, and 5 fires.
         case KEY_NUM1:
            this.pendingKey = 1;
            this.pendingDy = -1;
            this.pendingDx = -1;
            return;
         case KEY_NUM2:
            this.pendingKey = 2;
            this.pendingDy = -1;
            return;
         case KEY_NUM3:
            this.pendingKey = 3;
            this.pendingDx = 1;
            this.pendingDy = -1;
            return;
         case KEY_NUM4:
            this.pendingKey = 4;
            this.pendingDx = -1;
            return;
         case KEY_NUM5:
            this.pendingKey = 5;
            this.pendingAction = 2;
            return;
         case KEY_NUM6:
            this.pendingKey = 6;
            this.pendingDx = 1;
            return;
         case KEY_NUM7:
            this.pendingKey = 7;
            this.pendingDx = -1;
            this.pendingDy = 1;
            return;
         case KEY_NUM8:
            this.pendingKey = 8;
            this.pendingDy = 1;
            return;
         case KEY_NUM9:
            this.pendingKey = 9;
            this.pendingDy = 1;
            this.pendingDx = 1;
            return;
         default:
            // Other keys are mapped through the platform's game actions, so a navigation key also
            // moves and its centre key fires.
            switch (this.getGameAction(keyCode)) {
               case UP:
                  this.pendingDy = -1;
                  return;
               case LEFT:
                  this.pendingDx = -1;
                  return;
               case RIGHT:
                  this.pendingDx = 1;
                  return;
               case DOWN:
                  this.pendingDy = 1;
                  return;
               case FIRE:
                  this.pendingAction = 2;
                  return;
               default:
                  return;
            }
      }
   }

   public final void keyReleased(int keyCode) {
      // Input is not cleared here. updateFrame turns the flag into clearInput, so a short tap
      // still acts for one frame.
      this.keyReleasedFlag = true;
   }

   public final void initDisplay() {
      // Full screen mode and a white first screen, then all resources and the splash via
      // loadResources.
      this.setFullScreenMode(true);
      this.backgroundColor = 0xffffff;
      this.showScreen(0);
      this.loadResources();
   }

   public final void updateState() {
      // A pause request moves to state 3 once, saving the labels and the state to resume. Sound
      // was stopped by hideNotify, and the level clock is told to skip the gap.
      if (this.pauseRequested && this.state != 3) {
         this.savedBackKeyLabel = this.backKeyLabel;
         this.savedSelectKeyLabel = this.selectKeyLabel;
         this.savedState = this.state;
         this.state = 3;
         this.queueButtons(0, 4);
         this.trackSaved = false;
         this.pauseIfPlaying();
      }

      // Cleared every frame, so a request arriving while already paused is dropped.
      this.pauseRequested = false;
      switch(this.state) {
         case 0:
            this.updateGameFlow();
            return;
         case 1:
            // Its result is always false here; menus end through waitDone set inside
            // handleCommand.
            if (this.checkPendingCommand()) {
               this.waitDone = true;
            }
            return;
         case 2:
            if (this.updateDialog()) {
               this.waitDone = true;
            }
            return;
         case 3:
            // paused: resume on a fresh press of the select (left) soft key
            if (this.inputAction > 0 && this.lastAction == 0) {
               this.queueButtons(this.savedBackKeyLabel, this.savedSelectKeyLabel);
               this.state = this.savedState;
               this.fullRefresh = true;
               // Only an endless track (loop setting 0) is restarted, so a one-shot effect is not
               // replayed after the pause.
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
      // Used after a hide, a resume or a closed dialog. In play the board is marked for redraw
      // even when a menu or dialog lies over it, then the current layer is marked dirty.
      this.buttonsDirty = true;
      if (this.subState == 42) {
         this.refreshGame();
      }

      switch(this.state) {
         case 0:
            this.refreshGame();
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

   public final void applyFontStyle(int style) {
      // Style 1 is the small soft key font. Styles 2 to 5 use the large font with palettes 0 to 3,
      // where only style 2 is drawn without alpha. Each call resets lineHeight, so layout code
      // calls it before measuring.
      switch(style) {
         case 1:
            this.setBitmapFont(this.smallFontId, 6, 32, 1);
            break;
         case 2:
            this.setBitmapFont(this.largeFontId, 16, 32, 0);
            this.selectPalette(this.largeFontId, 0);
            this.spriteAlpha[this.largeFontId] = false;
            return;
         case 3:
            this.setBitmapFont(this.largeFontId, 16, 32, 0);
            this.selectPalette(this.largeFontId, 1);
            this.spriteAlpha[this.largeFontId] = true;
            return;
         case 4:
            this.setBitmapFont(this.largeFontId, 16, 32, 0);
            this.selectPalette(this.largeFontId, 2);
            this.spriteAlpha[this.largeFontId] = true;
            return;
         case 5:
            this.setBitmapFont(this.largeFontId, 16, 32, 0);
            this.selectPalette(this.largeFontId, 3);
            this.spriteAlpha[this.largeFontId] = true;
            return;
         default:
            break;
      }

   }

   public final Font createDefaultFont() {
      // Small plain proportional system font, used for the soft key height sums and the system
      // font mode.
      return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }

   public final void setTextBox(int x, int y, int w, int h) {
      // Coordinates in drawLines and drawImageFrame are relative to this box. It also sets the
      // clip, so later sprites outside it are skipped.
      this.textX = x;
      this.textY = y;
      this.textWidth = w;
      this.textHeight = h;
      this.setClipArea(x, y, w, h);
   }

   public final void setFont(Font font) {
      // Switches to system font mode and takes the line height from the font.
      this.font = font;
      this.lineHeight = font.getHeight();
      this.fontMode = 1;
   }

   public final void setBitmapFont(int id, int lineH, int base, int spacing) {
      // The glyph count is the sprite's frame count. With base 32 the glyph frame is the character
      // code minus 32, so 'A' (65) is frame 33.
      this.bitmapFontId = id;
      this.glyphCount = this.spriteFrameCounts[id];
      this.lineHeight = lineH;
      this.charBase = base;
      this.charSpacing = spacing;
      this.fontMode = 2;
   }

   public final void drawText(String text, int x, int y, int color, int flags) {
      // One line through drawLines, with the same flags.
      this.drawLines(new String[]{text}, x, y, color, flags);
   }

   public final void drawLines(String[] lines, int x, int y, int color, int flags) {
      // Flags: 0x8000 wraps to textWidth; 8 centres and 4 bottom-aligns vertically; 2 centres and
      // 1 right-aligns each line; 0x4000 draws only if the whole block fits; 0x6000 clips system
      // font text to the box; 0x1000 adds an outline.
      if ((flags & 0x8000) != 0) {
         lines = this.wrapLines(lines, this.textWidth);
      }

      if ((flags & 8) != 0) {
         // Example: textHeight 40, lineHeight 16 and one line with flag 8 give y += (40 - 16) >> 1
         // = 12.
         y += this.textHeight - this.lineHeight * lines.length >> 1;
      } else if ((flags & 4) != 0) {
         y += this.textHeight - this.lineHeight * lines.length;
      }

      // Positions are offsets from the text box, so (0, 0) is its top-left.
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

         // The fit test uses the block's top and total height, so either all lines are drawn or
         // none.
         if ((flags & 0x4000) == 0 || y >= this.textY && y + this.lineHeight * lines.length <= this.textY + this.textHeight) {
            switch(this.fontMode) {
               case 1:
                  if ((flags & 0x6000) == 0) {
                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                  } else {
                     graphics.setClip(this.textX, this.textY, this.textWidth, this.textHeight);
                  }

                  graphics.setFont(this.font);
                  this.setColor(color);
                  // The outline is the text drawn in outlineColor at the eight neighbouring
                  // offsets before the fill colour goes on top.
                  if ((flags & 0x1000) != 0) {
                     this.setColor(this.outlineColor);
                     graphics.drawString(lines[i], xx - 1, yy, Graphics.LEFT | Graphics.TOP);
                     graphics.drawString(lines[i], xx + 1, yy, Graphics.LEFT | Graphics.TOP);
                     graphics.drawString(lines[i], xx, yy - 1, Graphics.LEFT | Graphics.TOP);
                     graphics.drawString(lines[i], xx, yy + 1, Graphics.LEFT | Graphics.TOP);
                     graphics.drawString(lines[i], xx - 1, yy - 1, Graphics.LEFT | Graphics.TOP);
                     graphics.drawString(lines[i], xx + 1, yy + 1, Graphics.LEFT | Graphics.TOP);
                     graphics.drawString(lines[i], xx + 1, yy - 1, Graphics.LEFT | Graphics.TOP);
                     graphics.drawString(lines[i], xx - 1, yy + 1, Graphics.LEFT | Graphics.TOP);
                  }

                  this.setColor(color);
                  graphics.drawString(lines[i], xx, yy, Graphics.LEFT | Graphics.TOP);
                  break;
               case 2:
                  // Turkish letters are stored in the Latin-1 slots of the bitmap font
                  String s = lines[i].replace('\u015e', '\u00de')
                        .replace('\u015f', '\u00fe')
                        .replace('\u011f', '\u00f0')
                        .replace('\u011e', '\u00d0')
                        .replace('\u0130', '\u00dd')
                        .replace('\u0131', '\u00fd');
                  // getFrameWidth reads the selected sprite, so the font sprite is selected before
                  // measuring glyphs.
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
                           glyph = (char)(ch - this.charBase);
                           // Characters outside the font are not drawn. If their width lookup runs
                           // past the frame table, the exception skips their advance too.
                           if (glyph >= 0 && glyph < this.glyphCount) {
                              this.drawSprite(this.bitmapFontId, glyph, xx + dx, yy);
                           }
                        }

                        // The pen moves by the glyph's frame width plus the spacing.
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
      // Uses the same widths as drawLines: font widths in mode 1, and in mode 2 frame widths plus
      // spacing, with space measured as 'a'. Any other mode gives 0.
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

                  // An unknown character whose lookup throws adds nothing to the width.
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
   public final int getEntryDy(byte[] set, int index) {
      // Absolute value of byte 1, the y offset of the frame.
      return Math.abs(set[index * 6 + 1]);
   }

   public final int getEntryWidth(byte[] set, int index) {
      // The sign marks a flipped frame, so only the size is kept.
      return Math.abs(set[index * 6 + 2]);
   }

   public final int getEntryHeight(byte[] set, int index) {
      return Math.abs(set[index * 6 + 3]);
   }

   public final void drawImageFrame(Image image, int x, int y, int frame, int flags, byte[] set) {
      // Draws a frame inside the current text box (flag 0x10), aligned by the lower flag bits the
      // same way drawLines aligns text.
      this.drawSpriteFrame(image, x, y, frame, set, 0x10 | flags, this.textX, this.textY, this.textWidth, this.textHeight);
   }

   public final String[] wrapLines(String[] lines, int maxWidth) {
      // Wraps each string separately and flattens the result. At most 256 output lines fit the
      // scratch array.
      this.wrappedLineCounts = new short[lines.length];
      String[] wrapped = new String[256];
      int count = 0;

      for(int s = 0; s < lines.length; ++s) {
         String[] line = this.wrapText(lines[s], maxWidth);
         this.wrappedLineCounts[s] = (short)line.length;

         for(int i = 0; i < line.length; ++i) {
            wrapped[count++] = line[i];
         }
      }

      String[] res = new String[count];

      for(int i = 0; i < count; ++i) {
         res[i] = wrapped[i];
      }

      return res;
   }

   public final String[] wrapText(String text, int maxWidth) {
      // Picks the wrap method for the font mode. With no font mode the text comes back as one
      // line.
      switch(this.fontMode) {
         case 1:
            return this.wrapTextByWidth(text, maxWidth, this.font);
         case 2:
            return this.wrapTextWithSpacing(text, maxWidth, this.charBase, this.charSpacing);
         default:
            return new String[]{text};
      }
   }

   public final String fitText(String text, int maxWidth) {
      // Cuts text to fit maxWidth. With no font mode the result is null.
      switch(this.fontMode) {
         case 1:
            return this.truncateToWidth(text, maxWidth, this.font);
         case 2:
            return this.truncateWithSpacing(text, maxWidth, this.charBase, this.charSpacing);
         default:
            return null;
      }
   }

   public final void startTimer() {
      // Together with waitRemaining it sets a minimum display time. Example: startTimer, 1200 ms
      // of loading, then waitRemaining(3000) sleeps 1800 ms.
      this.timerStart = System.currentTimeMillis();
   }

   public final void waitRemaining(int ms) {
      int remaining;
      // Nothing happens once the time has already passed.
      if ((remaining = ms - (int)(System.currentTimeMillis() - this.timerStart)) > 0) {
         this.sleepMillis(remaining);
      }

   }

   public final void sleepMillis(int ms) {
      // An interrupted sleep ends early without error.
      try {
         Thread.sleep(ms);
      } catch (Exception ex) {
      }

   }

   // Writes the record when data is given, otherwise reads it back
   public final byte[] persistRecord(byte[] rec) {
      // Uses a single record, id 1, in the ppmaniaPrefs store. The first write adds it and later
      // writes overwrite it. A write returns the given array, a read returns the stored bytes, and
      // an empty store or any failure gives null.
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("ppmaniaPrefs", true);
         if (rec != null && rec.length > 0) {
            if (store.getNumRecords() == 0) {
               store.addRecord(rec, 0, rec.length);
            } else {
               store.setRecord(1, rec, 0, rec.length);
            }
         } else if (store.getNumRecords() == 0) {
            rec = null;
         } else {
            rec = store.getRecord(1);
         }

         store.closeRecordStore();
         return rec;
      } catch (Exception ex) {
         try {
            // The store is closed in the failure path too. If opening failed the store is null,
            // and that exception is swallowed as well.
            store.closeRecordStore();
         } catch (Exception ignored) {
         }
         return null;
      }
   }

   public final int scaleValue(int p, int x, int y) {
      // Maps p out of x onto a range of y with integer division, so x must not be 0. Example:
      // scaleValue(3, 5, 103) = 309 / 5 = 61.
      return p * y / x;
   }

   // Keeps the first capital of each word and lowercases the rest
   public final String toTitleCase(String s) {
      char[] word = s.toCharArray();

      boolean capitalize = true;

      for(int i = 0; i < word.length; ++i) {
         // Only A to Z and Ñ are lowered, by adding 32. Other letters stay as they are. Example:
         // "JOHN DOE" gives "John Doe", and "aBC" gives "aBc".
         if (word[i] >= 'A' && word[i] <= 'Z' || word[i] == '\u00d1') {
            if (!capitalize) {
               word[i] = (char)(word[i] + 32);
            }

            capitalize = false;
         } else if (word[i] == ' ') {
            capitalize = true;
         }
      }

      return new String(word);
   }

    public final String[][] readStrings(DataInputStream stream) throws Exception {
        // Format: a row count as a short, then for each row a string count as a short followed by
        // that many UTF strings. The stream is closed when done.
        short count = stream.readShort();
        String[][] table = new String[count][];
        for (int i = 0; i < count; i++) {
            short length = stream.readShort();
            table[i] = new String[length];
            for (int j = 0; j < length; j++) {
                table[i][j] = stream.readUTF();
            }
        }
        stream.close();
        return table;
    }

    public final String[][] loadStrings(String name) {
        // Reads name.btxt from the language folder first and then the root. A missing file or bad
        // data gives null.
        DataInputStream stream = openResource(name + ".btxt");
        try {
            return readStrings(stream);
        }catch (Exception e) {
            return null;
        }
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public final void fillRectColor(int color, int x, int y, int w, int h) {
        // The clip is left at the rectangle, so the next drawing must set its own clip.
        graphics.setClip(x, y, w, h);
        setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    public final void drawRectColor(int color, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        setColor(color);
        // Drawn one pixel smaller, so the outline stays inside the w by h area.
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    public final void fillRgbRect(int color, int x, int y, int w, int h) {
        // Colour includes alpha, for example 0x80000000 for a half-black dim. One row of pixels is
        // built and repeated for every line.
        int[] arr = new int[w];
        for (int idx = 0; idx < w; idx++) {
            arr[idx] = color;
        }
        graphics.setClip(x, y, w, h);
        if (!drawFallback) {
            try {
                // A scan length of 0 makes drawRGB reuse the same row for every line. If that call
                // throws, drawFallback stays set and every later call draws h single rows instead.
                graphics.drawRGB(arr, 0, 0, x, y, w, h, true);
            }catch (Exception ignored) {
                drawFallback = true;
            }
        }
        if (drawFallback) {
            for (int idx = 0; idx < h; idx++) {
                graphics.drawRGB(arr, 0, w, x, y++, w, 1, true);
            }
        }
    }

    public final void drawImageCentered(Image image) {
        // Centres the whole image on the drawing area.
        drawImageClipped(image, 0, 0, image.getWidth(), image.getHeight(), (screenWidth - image.getWidth()) / 2, (screenHeight - image.getHeight()) / 2);
    }

    public final void drawImageAt(Image image, int x, int y) {
        drawImageClipped(image, 0, 0, image.getWidth(), image.getHeight(), x, y);
    }

    public final void drawImageClipped(Image image, int regionX, int regionY, int w, int h, int x, int y) {
        // Shows the region (regionX, regionY, w, h) of the image at (x, y). It clips to that box
        // and draws the whole image shifted, and skips the call when the box is wholly off screen.
        if (x + w < 0 || y + h < 0 || x >= screenWidth || y >= screenHeight) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(x, y, w, h);
        graphics.drawImage(image, x - regionX, y - regionY, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawSprite(Image image, int x, int y, int frame, byte[] data) {
        // Whole-screen clipping with no alignment (flags 0x6000).
        drawSpriteFrame(image, x, y, frame, data, 0x6000, 0, 0, screenWidth, screenHeight);
    }

    public final void drawSpriteFrame(Image image, int x, int y, int frame, byte[] data, int flags, int clipX, int clipY, int clipW, int clipH) {
        // each frame holds six bytes: x offset, y offset, width, height, source x, source y;
        // a negative width or height marks a flipped frame
        int idx = frame * 6;
        x += data[idx++];
        y += data[idx++];
        int w = data[idx++];
        if (w == 0) {
            return;
        }
        int h = data[idx++];
        int flip = 0;
        if (w < 0) {
            w *= -1;
            flip = 1;
        }
        if (h < 0) {
            h *= -1;
            flip |= 2;
        }
        // Source coordinates are stored as bytes plus 128, so a stored -128 means 0 and 127 means
        // 255.
        int offX = data[idx++] + 128;
        int offY = data[idx] + 128;
        // 0x10: place the frame inside the given area, aligned by the lower flag bits
        if ((flags & 0x10) != 0) {
            x += clipX;
            y += clipY;
            if ((flags & 2) != 0) {
                x += clipW - w >> 1;
            } else if ((flags & 1) != 0) {
                x += clipW - w;
            }
            if ((flags & 8) != 0) {
                y += clipH - h >> 1;
            } else if ((flags & 4) != 0) {
                y += clipH - h;
            }
        }
        // 0x6000: clip the frame to the given area and skip it when it lies outside
        if ((flags & 0x6000) != 0 && (x >= clipX + clipW || y >= clipY + clipH || x + w <= clipX || y + h <= clipY)) {
            return;
        }
        if ((flags & 0x6000) == 0) {
            // Without the clip flags the clip is just the frame rectangle.
            graphics.setClip(x, y, w, h);
        } else {
            graphics.setClip(clipX, clipY, clipW, clipH);
            graphics.clipRect(x, y, w, h);
        }
        switch (flip) {
            case 0: {
                // Unflipped frames draw the whole image shifted so that the clip shows only the
                // frame's region.
                graphics.drawImage(image, x - offX, y - offY, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 1: {
                graphics.drawRegion(image, offX, offY, w, h, Sprite.TRANS_MIRROR, x, y, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 2: {
                graphics.drawRegion(image, offX, offY, w, h, Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 3: {
                graphics.drawRegion(image, offX, offY, w, h, Sprite.TRANS_ROT180, x, y, Graphics.LEFT | Graphics.TOP);
                break;
            }
            default:
                break;
        }
        // Puts back the clip last set by setClipArea.
        graphics.setClip(this.clipX, this.clipY, clipWidth, clipHeight);
    }

    /**
     * Draws a vertical scroll bar of the given length, with arrow sprites 5 and 7 above and below
     * it. The thumb takes (count - total) / count of the track and is at least 10 pixels; count
     * must not be zero. For a 100-pixel track, count 10 and total 6 give a 40-pixel thumb.
     */
    public final void drawScrollBar(int position, int total, int x, int y, int length, int count) {
        // Frame 4's height is kept at each end of the track for the arrows.
        int iconH = getEntryHeight(layoutData, 4);
        length -= iconH * 2;
        int thumbH = length * (count - total) / count;
        if (thumbH < 10) {
            thumbH = 10;
        }
        y += iconH;
        // Position 0 puts the thumb at the top of the track and position == total at the bottom.
        int ty = y + scaleValue(position, total, length - thumbH);
        fillRectColor(0x2935, x, y, 3, length);
        fillRectColor(0x102040, x, ty + 1, 4, thumbH - 1);
        fillRectColor(0x6ae4fa, x - 1, ty, 4, thumbH - 1);
        fillRectColor(0xffffff, x, ty + 1, 2, thumbH - 3);
        // The text box is reset to the whole screen, so callers lose their own box here.
        setTextBox(0, 0, screenWidth, screenHeight);
        drawImageFrame(spriteSheet, x + (3 - getEntryWidth(layoutData, 5)) / 2, y - getEntryHeight(layoutData, 5) - 2, 5, 0, layoutData);
        drawImageFrame(spriteSheet, x + (3 - getEntryWidth(layoutData, 7)) / 2, y + length + 2, 7, 0, layoutData);
    }

    public final byte[] loadResource(String name) {
        // Reads a whole resource into an array of exactly its length. available() is a size hint,
        // with at least 1024 bytes allocated. Any failure gives null.
        DataInputStream stream = openResource(name);
        int size = 0;
        try {
            size = stream.available();
        }catch (Exception ignored) {
        }
        try {
            byte[] data;
            if (size < 1024) {
                data = new byte[1024];
            } else {
                data = new byte[size];
            }
            int total = 0;
            int len;
            // Reads append; once the buffer is full they only count, for the full re-read below.
            while ((len = stream.read(data, total % data.length, data.length - total % data.length)) > 0) {
                total += len;
            }
            stream.close();
            System.gc();
            if (data.length > total) {
                byte[] trimmed = new byte[total];
                System.arraycopy(data, 0, trimmed, 0, trimmed.length);
                data = trimmed;
            }
            if (data.length != total) {
                // the buffer was too small: read the resource again in full
                data = new byte[total];
                stream = openResource(name);
                for (int off = stream.read(data, 0, data.length); off < data.length; off += stream.read(data, off, data.length - off)) {
                }
                stream.close();
            }
            System.gc();
            return data;
        }catch (Exception e) {
            return null;
        }
    }

    public final Image loadImage(String filename) {
        // Tries the language folder and then the root. getWidth is called inside each try so that
        // a bad image fails there; null comes back if neither loads.
        filename = filename + ".png";
        System.gc();
        Image image = null;
        if (!resourcePrefix.equals("/")) {
            try {
                image = Image.createImage(resourcePrefix + filename);
                image.getWidth();
            }catch (Exception ignored) {
                image = null;
            }
        }
        if (image == null) {
            try {
                image = Image.createImage("/" + filename);
                image.getWidth();
            }catch (Exception e) {
                return null;
            }
        }
        System.gc();
        return image;
    }

    /**
     * Breaks str into lines whose character widths stay under availW, breaking at the last space
     * seen. Start and end offsets go into lineOffsets in pairs, so at most 256 lines fit and every
     * offset must fit in a short.
     */
    public final String[] wrapTextByWidth(String str, int availW, Font font) {
        int lineStart;
        int brk = 0;
        int idx = 0;
        int lineW = 0;
        int lineCount = lineStart = 0;
        // Example: "ab cd" with 1-pixel characters and width 3 ends the first line at the space
        // (offsets 0 and 2), skips the space, then takes "cd" to the end, giving "ab" and "cd".
        nextLine: while (lineStart < str.length()) {
            lineW = 0;
            brk = lineStart;
            idx = lineStart;
            while (lineW < availW) {
                char ch;
                if (idx == str.length()) {
                    brk = idx;
                    break;
                }
                if ((ch = str.charAt(idx++)) == ' ') {
                    brk = idx - 1;
                }
                lineW += font.charWidth(ch);
            }
            // With no space on the line, the break comes before the character that overflowed, or
            // after it when it is the only one, so every line takes at least one character.
            if (brk == lineStart) {
                brk = lineStart == idx - 1 ? idx : idx - 1;
            }
            if (lineStart < brk) {
                lineOffsets[lineCount++] = (short)lineStart;
                lineOffsets[lineCount++] = (short)brk;
            }
            // Spaces at the break are skipped. If only spaces remain, the outer loop ends.
            for (lineStart = brk; lineStart < str.length(); lineStart++) {
                if (str.charAt(lineStart) == ' ') continue;
                continue nextLine;
            }
        }
        String[] lines = new String[lineCount / 2];
        lineStart = 0;
        while (lineStart < lineCount) {
            lines[lineStart / 2] = str.substring(lineOffsets[lineStart++], lineOffsets[lineStart++]);
        }
        return lines;
    }

    /**
     * Same as wrapTextByWidth, but widths come from the sprite frames of the font selected by
     * bitmapFontId. The frame index is the character code minus charSkip, and charSpacing is added per
     * character. Spaces are measured as 'a', and a character with no frame counts as 4 pixels.
     */
    public final String[] wrapTextWithSpacing(String str, int availW, int charSkip, int charSpacing) {
        int lineStart;
        int brk = 0;
        int idx = 0;
        int lineW = 0;
        int lineCount = lineStart = 0;
        char ch = ' ';
        // getFrameWidth reads the selected sprite, so the font is selected before measuring.
        selectSprite(bitmapFontId);
        nextLine: while (lineStart < str.length()) {
            lineW = 0;
            brk = lineStart;
            idx = lineStart;
            while (lineW < availW) {
                if (idx == str.length()) {
                    brk = idx;
                    break;
                }
                if ((ch = str.charAt(idx++)) == ' ') {
                    ch = 'a';
                    brk = idx - 1;
                }
                try {
                    lineW += getFrameWidth(ch - charSkip) + charSpacing;
                    continue;
                }catch (Exception e) {
                    lineW += 4;
                    continue;
                }
            }
            if (brk == lineStart) {
                brk = lineStart == idx - 1 ? idx : idx - 1;
            }
            if (lineStart < brk) {
                lineOffsets[lineCount++] = (short)lineStart;
                lineOffsets[lineCount++] = (short)brk;
            }
            for (lineStart = brk; lineStart < str.length(); lineStart++) {
                if (str.charAt(lineStart) == ' ') continue;
                continue nextLine;
            }
        }
        String[] lines = new String[lineCount / 2];
        lineStart = 0;
        while (lineStart < lineCount) {
            lines[lineStart / 2] = str.substring(lineOffsets[lineStart++], lineOffsets[lineStart++]);
        }
        return lines;
    }

    public final String truncateToWidth(String str, int availW, Font font) {
        // Returns the prefix made of the characters before the one that reaches availW, so the
        // result is strictly narrower than availW. Example: 5-pixel characters and availW 12 cut
        // "abcd" to "ab"; with availW 10, "ab" itself becomes "a".
        int i = 0;
        int lineW = 0;
        int len = str.length();
        while (lineW < availW) {
            char ch;
            if (i == len) {
                // At the end of the string the index is pushed one further, so the decrement below
                // keeps the whole string.
                ++i;
                break;
            }
            ch = str.charAt(i++);
            lineW += font.charWidth(ch);
        }
        --i;
        return str.substring(0, i);
    }

    public final String truncateWithSpacing(String str, int availW, int charSkip, int charSpacing) {
        // Same cut as truncateToWidth, with bitmap font widths, space measured as 'a', and 4
        // pixels for a character with no frame.
        int i = 0;
        int lineW = 0;
        char ch = ' ';
        int len = str.length();
        selectSprite(bitmapFontId);
        while (lineW < availW) {
            if (i == len) {
                ++i;
                break;
            }
            if ((ch = str.charAt(i++)) == ' ') {
                ch = 'a';
            }
            try {
                lineW += getFrameWidth(ch - charSkip) + charSpacing;
                continue;
            }catch (Exception e) {
                lineW += 4;
                continue;
            }
        }
        --i;
        return str.substring(0, i);
    }

    public final void fillScreen(int color) {
        // Fills the drawing area and leaves the clip at it.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    public final void setVolumePreset(int mode) {
        // Preset 0 gives level 30 and 2 gives 100. Any other value gives 60 and is stored as
        // preset 1.
        switch (mode) {
            default: {
                volumeLevel = 60;
                volumePreset = 1;
                break;
            }
            case 2: {
                volumeLevel = 100;
                volumePreset = 2;
                break;
            }
            case 0: {
                volumeLevel = 30;
                volumePreset = 0;
            }
        }
        if (volumeLevel > 100) {
            volumeLevel = 100;
        }
        if (volumeLevel < 0) {
            volumeLevel = 0;
        }
    }

    public final void loadPlayers(String[] files) {
        // Player i is the track number i used by playSound. A file that fails to load leaves null,
        // which playSound then handles in its failure path.
        players = new Player[files.length];
        for (int i = 0; i < files.length; i++) {
            players[i] = loadPlayer(files[i]);
        }
    }

    public final Player loadPlayer(String filename) {
        // Creates a MIDI player from the resource, realized and prefetched here, or null on
        // failure.
        Player p = null;
        try {
            p = Manager.createPlayer(this.getClass().getResourceAsStream(filename), "audio/midi");
            p.realize();
            p.prefetch();
        }catch (Exception ignored) {
        }
        return p;
    }

    public final void playSound(int index, int loopCount) {
        // The loop setting is stored as given, before sound-off returns, so that hideNotify and
        // the pause screen can restart the track later.
        currentTrackLoop = loopCount;
        stopSound();
        if (!soundEnabled) {
            return;
        }
        // A count below 1 plays endlessly (-1 for the player).
        if (loopCount < 1) {
            loopCount = -1;
        }
        try {
            // The volume level is applied to each start. A player that fails here, including a
            // null entry, is left for resumeSound.
            players[index].setLoopCount(loopCount);
            volumeControl = (VolumeControl)players[index].getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(volumeLevel);
            }
            players[index].start();
        }catch (Exception ignored) {
            // remembered so that resumeSound can start it later
            pendingTrack = index;
            return;
        }
        // Only a track that started becomes currentTrack.
        currentTrack = index;
    }

    /**
     * Clearing pendingTrack drops any sound waiting for resumeSound.
     */
    public final void stopSound() {
        // The 80 ms pause follows each stop. currentTrack is cleared even when stop throws.
        pendingTrack = -1;
        if (currentTrack != -1) {
            try {
                players[currentTrack].stop();
                Thread.sleep(80L);
            }catch (Exception ignored) {
            }
            currentTrack = -1;
        }
    }

    public final void resumeSound() {
        // Called each frame that does not restart a track, so a track whose start failed is
        // retried until it works.
        if (pendingTrack >= 0) {
            try {
                players[pendingTrack].start();
                currentTrack = pendingTrack;
            }catch (Exception ignored) {
                return;
            }
        }
        pendingTrack = -1;
        // Reads the level back from the player so that the next playSound uses the level now set.
        if (volumeControl != null && currentTrack > -1) {
            volumeLevel = volumeControl.getLevel();
        }
    }

    public final void vibrate(int duration) {
        // Skipped when vibration is off. Failures are ignored.
        if (!vibrationEnabled) {
            return;
        }
        try {
            Display.getDisplay(game).vibrate(duration);
        }catch (Exception ignored) {
        }
    }

    public final void queueButtons(int backLabel, int selectLabel) {
        // Labels are indices into texts[16]. They appear at the next redrawButtons.
        backKeyLabel = backLabel;
        selectKeyLabel = selectLabel;
        buttonsDirty = true;
    }

    public final void redrawButtons() {
        // Paints the strip below the game area: the select label at the left and the back label
        // right-aligned. It runs only after queueButtons or a refresh has set buttonsDirty.
        if (!buttonsDirty) {
            return;
        }
        buttonsDirty = false;
        applyFontStyle(1);
        setTextBox(0, screenHeight, screenWidth, softKeyHeight);
        fillRectColor(0, textX, textY, textWidth, textHeight);
        // screenHeight is raised by the strip height while drawing, so full-screen clips include
        // the strip, and is put back afterwards.
        screenHeight += softKeyHeight;
        try {
            drawText(texts[16][selectKeyLabel], 1, -2, textColor, 4);
            drawText(texts[16][backKeyLabel], -1, -2, textColor, 5);
        }catch (Exception ignored) {
        }
        screenHeight -= softKeyHeight;
    }

    public final int readInt(byte[] d, int i) {
        // Big-endian 32-bit value from four bytes starting at i.
        return (d[i++] & 0xFF) << 24 | (d[i++] & 0xFF) << 16 | (d[i++] & 0xFF) << 8 | d[i] & 0xFF;
    }

    public final void ensureLayoutData() {
        // Loads the form frame table and sprite sheet once. Later calls reuse them.
        if (layoutData == null) {
            layoutData = loadResource("formItems.cor");
        }
        if (spriteSheet == null) {
            spriteSheet = loadImage("formItems");
        }
    }

    public final void resetTitle() {
        // Clears the optional header parts: overlay, title, list lines and ticker.
        overlayImage = null;
        backgroundHeight = 0;
        currentTitle = null;
        listItems = null;
        listItemsHeight = 0;
        tickerText = null;
    }

    /**
     * Computes the layout for a form type into fields read by the drawing code. Type 2 replaces
     * labelTable and cellTable, and type 3 resets inputText.
     */
    public final void layoutForm(int type, int cursorIdx, int back, int confirm) {
        formType = type;
        cursorIndex = cursorIdx;
        backAction = back;
        confirmAction = confirm;
        int panelTop = 0;
        scrollBarVisible = false;
        scrollBarY = 0;
        // The overlay image sets how much room is left for the panel below it.
        if (overlayImage != null) {
            backgroundHeight = overlayImage.getHeight();
        }
        // The panel starts below a stage image. Without one, 51 pixels are kept on kind 17 and
        // type 2, and in play type 2 starts just one line down.
        if (hasHeaderImage && headerImage != null) {
            panelTop += headerImage.getHeight();
        } else if (!hasHeaderImage) {
            if (formKind == 17 || formType == 2) {
                panelTop += 51;
            }
            if (formType == 2 && subState == 42) {
                panelTop = lineHeight;
            }
        }
        if (currentTitle != null) {
            applyFontStyle(2);
            // The title sits centred on the panel's top edge.
            titleY = panelTop - lineHeight / 2;
        }
        panelWidth = screenWidth;
        panelX = 0;
        panelY = panelTop;
        panelHeight = screenHeight - panelY;
        if (tickerText != null) {
            applyFontStyle(2);
            // The ticker takes one line at the panel bottom and starts past the right edge.
            panelHeight -= lineHeight + 3;
            tickerWidth = measureText(tickerText);
            tickerX = screenWidth;
        }
        if (listItems != null) {
            applyFontStyle(2);
            listItemsHeight = listItems.length * lineHeight + 4;
            listItemsWidth = panelWidth - 8;
            listItemsX = panelX + 4;
            listItemsY = panelY + 4;
        }
        int listAreaHeight = panelHeight - listItemsHeight;
        int listAreaTop = panelY + listItemsHeight;
        boolean relayout = false;
        // Room for the up and down arrows: twice the height of frame 4.
        int borderH = getEntryHeight(layoutData, 4) * 2;
        switch (formType) {
            case 1: {
                applyFontStyle(2);
                rowSpacing = lineHeight + 4;
                boolean hasSubItems = false;
                int maxW = 0;
                for (int i = 0; i < labelTable.length; i++) {
                    if (labelTable[i].length > 1) {
                        hasSubItems = true;
                    }
                    for (int j = 0; j < labelTable[i].length; j++) {
                        int sw = measureText(labelTable[i][j] + " ");
                        if (maxW < sw) {
                            maxW = sw;
                        }
                    }
                }
                // Width comes from the widest label plus margins, and room for choice arrows when
                // any row has choices. It is at least two thirds of the panel; with panelWidth 176
                // the minimum is 118.
                listWidth = maxW + 8 + (hasSubItems ? 4 + getEntryWidth(layoutData, 0) * 2 : 0);
                if (listWidth < panelWidth - panelWidth / 3) {
                    listWidth = panelWidth - panelWidth / 3;
                }
                listBoxHeight = rowSpacing;
                listX = panelX + (panelWidth - listWidth) / 2;
                if (subState == 42) {
                    visibleRows = (listAreaHeight - borderH) / rowSpacing;
                } else {
                    visibleRows = listAreaHeight / rowSpacing;
                }
                if (visibleRows > 5) {
                    visibleRows = 5;
                }
                if (visibleRows == 4) {
                    visibleRows = 3;
                }
                if (visibleRows >= labelTable.length) {
                    visibleRows = labelTable.length;
                    if (visibleRows == 2) {
                        visibleRows = 3;
                    }
                } else {
                    visibleRows = (listAreaHeight - (8 + getEntryHeight(layoutData, 4)) * 2) / rowSpacing;
                }
                // the visible row count is fixed in the end
                if (subState == 42) {
                    visibleRows = 4;
                } else {
                    visibleRows = 3;
                }
                // The panel holds the rows, 16 pixels of margin and the arrows, and sits at the
                // bottom of the screen. Example: rowSpacing 20, 3 rows and borderH 10 give 86.
                panelHeight = visibleRows * rowSpacing + 16 + borderH;
                panelY = screenHeight - panelHeight;
                listY = panelY + 8 + getEntryHeight(layoutData, 4);
                // A first row flagged 0x10 cannot be the starting selection.
                if (this.cursorIndex == 0 && (cellTable[0][0] & 0x10) != 0) {
                    this.cursorIndex++;
                }
                break;
            }
            case 2: {
                applyFontStyle(2);
                rowSpacing = lineHeight;
                listWidth = panelWidth - 15;
                listX = panelX + 4;
                int rows = 0;
                for (int i = 0; i < labelTable.length; i++) {
                    // Each entry is wrapped to the list width, and each wrapped line becomes its
                    // own row.
                    labelTable[i] = wrapText(labelTable[i][0], listWidth);
                    rows += labelTable[i].length;
                }
                int[][] newArr = new int[rows][];
                String[][] newTxt = new String[rows][1];
                rows = 0;
                for (int i = 0; i < labelTable.length; i++) {
                    for (int j = 0; j < labelTable[i].length; j++) {
                        // Rows split from one entry share that entry's cell array, so they share
                        // its action.
                        newArr[rows] = cellTable[i];
                        newTxt[rows++][0] = labelTable[i][j];
                    }
                }
                cellTable = newArr;
                labelTable = newTxt;
                // Leaves 8 pixels of margin above and below. If not all rows fit, scrollBarVisible
                // is set, and the bar's position and height go into scrollBarX, scrollBarY and
                // scrollBarHeight.
                visibleRows = (listAreaHeight - 8 - 8) / rowSpacing;
                if (visibleRows >= labelTable.length) {
                    visibleRows = labelTable.length;
                } else {
                    scrollBarVisible = true;
                }
                listBoxHeight = visibleRows * rowSpacing;
                // The visible rows are centred in the space below listItems.
                listY = listAreaTop + (listAreaHeight - listBoxHeight) / 2;
                if (scrollBarVisible) {
                    scrollBarX = panelX + panelWidth - 7;
                    scrollBarY = listY;
                    scrollBarHeight = listBoxHeight;
                }
                break;
            }
            case 3: {
                applyFontStyle(2);
                maxGlyphWidth = 0;
                // Cells are sized by the widest character of the charset texts[20][0].
                for (int i = 0; i < texts[20][0].length(); i++) {
                    int sw = measureText(texts[20][0].substring(i, i + 1));
                    if (maxGlyphWidth >= sw) continue;
                    maxGlyphWidth = sw;
                }
                listBoxHeight = lineHeight * 2;
                listY = listAreaTop + 4;
                gridCellWidth = maxGlyphWidth + 3;
                gridCellHeight = lineHeight;
                // Columns that fit, minus one, rounded down to even so the button row splits in
                // half. Example: (176 - 8) / 13 = 12, then 11, then 10.
                gridColumns = (panelWidth - 8) / gridCellWidth;
                gridColumns--;
                gridColumns &= 0xFFFFFFFE;
                // Rows are rounded up so every character has a cell.
                gridRows = texts[20][0].length() / gridColumns;
                if (gridColumns * gridRows < texts[20][0].length()) {
                    gridRows++;
                }
                gridX = panelX + (panelWidth - gridColumns * gridCellWidth) / 2;
                int endY = panelY + panelHeight - lineHeight * 2;
                gridY = listY + listBoxHeight;
                gridY += (endY - 4 - gridY - gridRows * gridCellHeight) / 2;
                inputActive = true;
                inputText = "";
                if (formKind == 6) {
                    inputText = "AAA";
                }
                // The cursor starts on the button row, one cell right of its start. With 10
                // columns and 3 rows that is index 31, inside the confirm half.
                this.cursorIndex = gridColumns * gridRows + 1;
                // A relayout is needed when the grid runs into the entry line.
                relayout = gridY - 4 < listY + listBoxHeight;
                break;
            }
            case 4: {
                applyFontStyle(2);
                break;
            }
            case 5: {
                applyFontStyle(2);
                rowSpacing = lineHeight + 4;
                visibleRows = (listAreaHeight - borderH) / rowSpacing;
                if (visibleRows >= labelTable.length) {
                    visibleRows = labelTable.length;
                }
                // Three rows are kept back for the frame, title and total line.
                visibleRows -= 3;
                columnWidths = new int[2];
                // Two equal columns, each half the screen minus 4.
                columnWidths[0] = columnWidths[1] = screenWidth / 2 - 4;
                int columnsWidth = columnWidths[0] + columnWidths[1];
                int startX = (screenWidth - columnsWidth) / 4;
                columnX = new int[2];
                columnX[0] = 4;
                columnX[1] = columnX[0] + columnWidths[0];
                listWidth = panelWidth - startX;
                listX = panelX + (panelWidth - listWidth) / 2;
                listBoxHeight = rowSpacing;
                listY = listAreaTop + 4 + borderH + lineHeight;
                // A list of 4 or more rows that shows fewer than 4 asks for a relayout.
                relayout = labelTable.length >= 4 && visibleRows < 4;
                break;
            }
            default:
                break;
        }
        // without the background image there may be room enough
        if (relayout && (overlayImage != null || backgroundHeight != 0)) {
            overlayImage = null;
            backgroundHeight = 0;
            layoutForm(type, cursorIdx, back, confirm);
        }
        // A saved cursor beyond the rows falls back to the first row.
        if (labelTable != null && this.cursorIndex >= labelTable.length) {
            this.cursorIndex = 0;
        }
        overlayActive = true;
        overlayDirty = true;
    }

    public final void resetScreen()
    {
        // Drops the form and its backgrounds so the next screen lays out from scratch.
        overlayActive = false;
        overlayImage = null;
        backgroundHeight = 0;
        clearOptions();
        resetTitle();
        overlayDirty = false;
        formType = 0;
        System.gc();
    }

    public final boolean handleInput()
    {
        int dy = inputDy;
        int prevDy = lastDy;
        int dx = inputDx;
        int prevDx = lastDx;
        // diagonal keys are ignored
        if(inputKey == 7 || inputKey == 9 || inputKey == 1 || inputKey == 3)
        {
            dy = 0;
            dx = 0;
            prevDy = 0;
            prevDx = 0;
        }
        // auto-repeat after a key has been held for a few frames
        if(dy == 0)
            repeatY = 0;
        else
        if(dy == prevDy)
        {
            // Example: the first held frame counts as a press. On the eighth frame repeatY reaches
            // 7, prevDy becomes 0 so the key counts as a fresh press, and repeatY drops back to 6,
            // so every further held frame repeats.
            repeatY++;
            if(repeatY > 6)
            {
                prevDy = 0;
                repeatY--;
            }
        }
        if(dx == 0)
            repeatX = 0;
        else
        if(dx == prevDx)
        {
            repeatX++;
            if(repeatX > 6)
            {
                prevDx = 0;
                repeatX--;
            }
        }
        switch(formType)
        {
        case 0:
            // No form means the flow state takes over again.
            state = 0;
            break;

        case 1:
            // Only on the press or repeat edge; cursorIndex stays within 0 to labelTable.length - 1.
            if(prevDy != dy && prevDy == 0)
            {
                int oldCursor = cursorIndex;
                if(dy > 0 && cursorIndex < labelTable.length - 1)
                {
                    cursorIndex++;
                    overlayDirty = true;
                }
                if(dy < 0 && cursorIndex > 0)
                {
                    cursorIndex--;
                    overlayDirty = true;
                }
                // When the selection changes and languageList is set, slot [16][2] of texts
                // takes the new row's text and the buttons are queued again.
                if(languageList != null && oldCursor != cursorIndex)
                {
                    texts[16][2] = languageList[cursorIndex][1];
                    queueButtons(backKeyLabel, 0);
                }
            }
            // Keeps the selection inside the window, between firstVisible and firstVisible +
            // visibleRows - 2. Example: visibleRows 5 and cursorIndex 7 give firstVisible of at
            // least 5.
            if(firstVisible > cursorIndex)
                firstVisible = cursorIndex;
            else
            if(firstVisible < cursorIndex - visibleRows + 2)
                firstVisible = cursorIndex - visibleRows + 2;
            if(dx != 0 && prevDx == 0 && labelTable[cursorIndex].length > 1)
            {
                // Adding the length keeps the value non-negative when dx is -1. Example: 3 choices,
                // index 0, left gives (0 - 1 + 3) % 3 = 2.
                cellTable[cursorIndex][2] = (cellTable[cursorIndex][2] + dx + labelTable[cursorIndex].length) % labelTable[cursorIndex].length;
                // selectedCommand takes the row's action code (the second value given to
                // appendRow). A true return means an action is pending in selectedCommand.
                selectedCommand = cellTable[cursorIndex][1];
                overlayDirty = true;
                return true;
            }
            // Select cycles the row's choice, wrapping to 0, and returns the row's action. On
            // screen 16 the row also picks the game mode.
            if(inputAction > 0 && lastAction == 0)
            {
                overlayDirty = true;
                cellTable[cursorIndex][2]++;
                if(cellTable[cursorIndex][2] == labelTable[cursorIndex].length)
                    cellTable[cursorIndex][2] = 0;
                selectedCommand = cellTable[cursorIndex][1];
                if(formKind == 16)
                    gameMode = cursorIndex;
                return true;
            }
            // Back returns backAction.
            if(inputAction < 0 && lastAction == 0)
            {
                selectedCommand = backAction;
                return true;
            }
            // The select label comes from flag bits 8 to 15, or label 2 when they are 0.
            int buttonSet = cellTable[cursorIndex][0] >> 8 & 0xff;
            queueButtons(backKeyLabel, buttonSet <= 0 ? 2 : buttonSet);
            // arrowFrame advances every second frame. It drives the arrow bob in drawScrollArrows.
            animCounter++;
            if(animCounter % 2 == 0)
                arrowFrame++;
            arrowsPending = true;
            break;

        case 2:
            if(inputAction > 0 && lastAction == 0)
            {
                selectedCommand = confirmAction;
                return true;
            }
            if(inputAction < 0 && lastAction == 0)
            {
                selectedCommand = backAction;
                // In play, leaving this page repaints the board under it.
                if(subState == 42)
                    fullRefresh = true;
                return true;
            }
            // Plain scrolling list. firstVisible stays within 0 to labelTable.length - visibleRows, which
            // is what paintMenu case 2 indexes.
            if(dy < 0 && prevDy == 0 && firstVisible > 0)
            {
                firstVisible--;
                overlayDirty = true;
            }
            if(dy > 0 && prevDy == 0 && firstVisible < labelTable.length - visibleRows)
            {
                firstVisible++;
                overlayDirty = true;
            }
            break;

        // Character-grid entry. Rows 0 to gridRows - 1 hold the characters of texts[20][0].
        // Row gridRows is a button row: its left half confirms and its right half deletes.
        case 3:
            if(inputAction < 0 && lastAction == 0)
            {
                selectedCommand = backAction;
                waitDone = true;
                return true;
            }
            // The first move clears the preset text, such as "AAA".
            if(inputActive && (dx != 0 && prevDx == 0 || dy != 0 && prevDy == 0))
            {
                inputActive = false;
                inputText = "";
            }
            int col = cursorIndex % gridColumns;
            int row = cursorIndex / gridColumns;
            if(dx != 0 && prevDx == 0)
            {
                // On the button row a horizontal move jumps half a row, between the two buttons.
                // Example: with 10 columns, column 2 plus 5 gives 7.
                if(row != gridRows)
                    col += dx;
                else
                    col += dx * (gridColumns >> 1);
                // Columns wrap on every row except the last character row, where moving right past
                // the last character returns to column 0.
                if(row != gridRows - 1)
                {
                    if(col < 0)
                        col = gridColumns - 1;
                    else
                    if(col >= gridColumns)
                        col = 0;
                } else
                if(row * gridColumns + col > texts[20][0].length())
                {
                    col = 0;
                    if(dx < 0)
                        col = texts[20][0].length() % gridColumns;
                }
                overlayDirty = true;
            }
            if(dy != 0 && prevDy == 0)
            {
                // Vertical moves wrap between the top row and the button row.
                row += dy;
                if(row < 0)
                    row = gridRows;
                else
                if(row > gridRows)
                    row = 0;
                overlayDirty = true;
            }
            cursorIndex = row * gridColumns + col;
            if(inputAction > 0 && lastAction == 0)
            {
                // Select on the button row confirms in its left half, ending the wait, or deletes
                // the last character in its right half.
                if(cursorIndex >= gridColumns * gridRows)
                {
                    if(cursorIndex < gridColumns * gridRows + gridColumns / 2)
                    {
                        selectedCommand = confirmAction;
                        waitDone = true;
                        return true;
                    }
                    if(inputText.length() > 0)
                        inputText = inputText.substring(0, inputText.length() - 1);
                } else
                if(cursorIndex < texts[20][0].length())
                {
                    // Names hold 3 characters and codes (kind 22) 4. At full length the last
                    // character is replaced. Example: "ABC" plus D gives "ABD", which toTitleCase
                    // makes "Abd".
                    int maxLength = 3;
                    if(formKind == 22)
                        maxLength = 4;
                    if(inputText.length() == maxLength)
                        inputText = inputText.substring(0, inputText.length() - 1);
                    inputText = (new StringBuffer()).append(inputText).append(texts[20][0].substring(cursorIndex, cursorIndex + 1)).toString();
                    inputText = toTitleCase(inputText);
                }
                overlayDirty = true;
            }
            break;

        case 4:
            if(inputAction > 0 && lastAction == 0)
            {
                selectedCommand = confirmAction;
                return true;
            }
            if(inputAction < 0 && lastAction == 0)
            {
                selectedCommand = backAction;
                return true;
            }
            break;

        case 5:
            int lastUnlocked = 0;
            if(gameMode == 0)
                lastUnlocked = bestRoundMode0;
            else
                lastUnlocked = bestRoundMode1;
            // Only unlocked rows can be chosen, and the row number becomes the 1-based level.
            if(inputAction > 0 && lastAction == 0 && cursorIndex <= lastUnlocked)
            {
                levelNumber = cursorIndex + 1;
                selectedCommand = confirmAction;
                return true;
            }
            if(inputAction < 0 && lastAction == 0)
            {
                selectedCommand = backAction;
                return true;
            }
            if(prevDy == 0 && prevDy != dy)
            {
                // Equivalent to cursorIndex < lastUnlocked, so the cursor never moves past the last unlocked
                // row.
                if(dy > 0 && cursorIndex + 1 < lastUnlocked + 1)
                {
                    cursorIndex++;
                    overlayDirty = true;
                }
                if(dy < 0 && cursorIndex > 0)
                {
                    cursorIndex--;
                    overlayDirty = true;
                }
            }
            animCounter++;
            if(animCounter % 2 == 0)
                arrowFrame++;
            arrowsPending = true;
            break;
        }
        // scroll the level name ticker
        if(tickerText != null && tickerX-- < -tickerWidth)
            tickerX = screenWidth;
        return false;
    }

    public final void drawScrollArrows()
    {
        if(labelTable == null)
            return;
        setTextBox(listX, listY, listWidth, visibleRows * rowSpacing);
        if(firstVisible > 0)
        {
            graphics.setClip((screenWidth - getEntryWidth(layoutData, 4)) >> 1, (textY - 4 - getEntryHeight(layoutData, 4)) - 3, getEntryWidth(layoutData, 4), getEntryHeight(layoutData, 4) + 6);
            if(subState == 42 || formType == 5)
            {
                fillRectColor(0x1f7fff, (screenWidth - getEntryWidth(layoutData, 4)) >> 1, (textY - 4 - getEntryHeight(layoutData, 4)) - 3, getEntryWidth(layoutData, 4), getEntryHeight(layoutData, 4) + 6);
                if(subState == 42)
                    drawTopBar(panelY, panelHeight);
            } else
            {
                graphics.drawImage(headerImage, 0, 0, 0);
            }
            // arrowFrame % 3 makes the arrow bob by 0 to 2 pixels.
            drawImageFrame(spriteSheet, 0, (-4 - getEntryHeight(layoutData, 4)) - (arrowFrame % 3), 4, 2, layoutData);
        }
        int lastUnlocked = bestRoundMode0;
        if(gameMode == 1)
            lastUnlocked = bestRoundMode1;
        // On the level list the cursor cannot go past the last unlocked row, so no down arrow is
        // drawn there.
        if(formKind == 17 && cursorIndex == lastUnlocked)
            return;
        if(firstVisible < labelTable.length - visibleRows)
        {
            graphics.setClip((screenWidth - getEntryWidth(layoutData, 6)) >> 1, textY + textHeight, getEntryWidth(layoutData, 6), getEntryHeight(layoutData, 6) + 6);
            if(subState == 42 || formType == 5)
            {
                fillRectColor(0x1f7fff, (screenWidth - getEntryWidth(layoutData, 6)) >> 1, textY + textHeight, getEntryWidth(layoutData, 6), getEntryHeight(layoutData, 6) + 6);
                if(textY + textHeight + getEntryHeight(layoutData, 6) >= (panelY + panelHeight) - getEntryHeight(layoutData, 23))
                    drawBottomBar(panelY, panelHeight);
            } else
            {
                graphics.drawImage(headerImage, 0, 0, 0);
            }
            drawImageFrame(spriteSheet, 0, textHeight + arrowFrame % 3 - getEntryHeight(layoutData, 6), 6, 2, layoutData);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Full redraw runs only when overlayDirty is set. Otherwise only the arrows of types 1 and 5 are
     * refreshed, and only while their animation is pending.
     */
    public final void paintMenu()
    {
        // On the arrow-only path the window is not redrawn.
        if(!overlayDirty)
        {
            if(arrowsPending && (formType == 1 || formType == 5))
            {
                arrowsPending = false;
                drawScrollArrows();
            }
            return;
        }
        overlayDirty = false;
        switch(formType)
        {
        default:
            // The header image is the background for most forms, and type 4 uses black.
            if(headerImage != null)
                drawImageAt(headerImage, 0, 0);
            break;

        case 4:
            fillRectColor(0, 0, 0, screenWidth, screenHeight);
            break;
        }
        if(overlayImage != null)
        {
            drawImageAt(overlayImage, 0, 0);
            // The overlay height is taken again in case the image changed after layout.
            backgroundHeight = overlayImage.getHeight();
        }
        applyFontStyle(2);
        switch(formType)
        {
        case 1:
            // The window is centred on the cursor and may start before row 0; rows outside the
            // list stay empty. Example: cursor 0 with 3 visible rows gives firstVisible -1, so the
            // selection sits on the middle row.
            firstVisible = cursorIndex - (visibleRows >> 1);
            if(subState == 42)
                drawFrame(panelY, panelHeight);
            if(formKind == 16 || formKind == 18)
                drawSelectionBar(listX - getEntryWidth(layoutData, 13) / 2, listY + (cursorIndex - firstVisible) * rowSpacing, listWidth + getEntryWidth(layoutData, 13), listBoxHeight);
            else
                drawSelectionBar(listX, listY + (cursorIndex - firstVisible) * rowSpacing, listWidth, listBoxHeight);
            for(int row = 0; row < visibleRows; row++)
                if(firstVisible + row >= 0 && firstVisible + row < labelTable.length)
                {
                    int rowY = row * rowSpacing;
                    applyFontStyle(2);
                    String label = fitText(labelTable[firstVisible + row][cellTable[firstVisible + row][2]], listWidth);
                    // The selected row shows left and right arrows when it has more than one
                    // choice.
                    if(firstVisible + row == cursorIndex && labelTable[firstVisible + row].length > 1)
                    {
                        if(listWidth > screenWidth)
                            setTextBox(0, listY + rowY, screenWidth, listBoxHeight);
                        else
                            setTextBox(listX, listY + rowY, listWidth, listBoxHeight);
                        int arrowDy = getEntryDy(layoutData, 0);
                        drawImageFrame(spriteSheet, 4, -arrowDy, 0, 8, layoutData);
                        drawImageFrame(spriteSheet, -4, -arrowDy, 2, 9, layoutData);
                    }
                    setTextBox(listX, listY + rowY, listWidth, listBoxHeight);
                    // Other kinds draw the label centred (flags 10 = 8 | 2).
                    if(formKind != 18 && formKind != 16)
                        drawText(label, 0, 0, textColor, 10);
                    // Form kind 18 locks rows whose awards entry is 0. The table has 6
                    // entries, so these lists may have at most 6 rows.
                    if(formKind == 18)
                        if(awards[firstVisible + row] == 0)
                        {
                            drawImageFrame(spriteSheet, 0, 0, 11, 1, layoutData);
                            drawText(label, 0, 0, textColor, 8);
                        } else
                        {
                            drawText(label, 0, 0, textColor, 10);
                        }
                    // Form kind 16 treats rows past unlockCount as locked.
                    if(formKind == 16)
                        if(firstVisible + row > unlockCount)
                        {
                            drawImageFrame(spriteSheet, 0, 0, 11, 1, layoutData);
                            drawText(label, 0, 0, textColor, 8);
                        } else
                        {
                            drawText(label, 0, 0, textColor, 10);
                        }
                }

            drawScrollArrows();
            if(scrollBarVisible)
                drawScrollBar(cursorIndex, labelTable.length - 1, scrollBarX, scrollBarY, scrollBarHeight, labelTable.length);
            break;

        case 5:
        {
            // The level list is also centred on the cursor.
            firstVisible = cursorIndex - (visibleRows >> 1);
            drawFrame(panelY, panelHeight);
            drawSelectionBar(listX, listY + (cursorIndex - firstVisible) * rowSpacing, listWidth, listBoxHeight);
            int lastUnlocked = bestRoundMode0;
            if(gameMode == 1)
                lastUnlocked = bestRoundMode1;
            applyFontStyle(3);
            for(int row = 0; row < visibleRows; row++)
                if(firstVisible + row >= 0 && firstVisible + row < labelTable.length)
                {
                    int rowY = row * rowSpacing;
                    String label = fitText(labelTable[firstVisible + row][0], columnWidths[0]);
                    String value = fitText(labelTable[firstVisible + row][1], columnWidths[1]);
                    setTextBox(columnX[0], listY + rowY, columnWidths[0], listBoxHeight);
                    // Rows past the last unlocked level get a lock frame and styles 4 and 5 in
                    // place of 3 and 2.
                    if(firstVisible + row >= lastUnlocked + 1)
                        drawImageFrame(spriteSheet, 0, -2, 11, 9, layoutData);
                    if(firstVisible + row >= lastUnlocked + 1)
                    {
                        if(cursorIndex == firstVisible + row)
                            applyFontStyle(5);
                        else
                            applyFontStyle(4);
                    } else
                    if(cursorIndex == firstVisible + row)
                        applyFontStyle(2);
                    else
                        applyFontStyle(3);
                    drawText(label, 0, 0, textColor, 8);
                    setTextBox(columnX[1], listY + rowY, columnWidths[1], listBoxHeight);
                    drawText(value, 0, 0, textColor, 9);
                }

            applyFontStyle(3);
            drawScrollArrows();
            // The campaign's score total goes at the panel bottom, followed by the award icon
            // (frame 25 + award) when one has been won.
            int scoreSum = 0;
            int award = 0;
            if(gameMode == 1)
            {
                scoreSum = scoreSumMode1;
                award = awardMode1;
            } else
            {
                scoreSum = scoreSumMode0;
                award = awardMode0;
            }
            setTextBox(panelX, panelY, panelWidth, panelHeight - 4);
            String sumText = (new StringBuffer()).append(texts[65][0]).append(": ").append(scoreSum).toString();
            drawText(sumText, 0, 0, textColor, 6);
            if(award > -1)
                drawImageFrame(spriteSheet, (screenWidth - measureText(sumText)) / 2 + measureText(sumText) + 4, -getEntryHeight(layoutData, 25) / 4, 25 + award, 4, layoutData);
            break;
        }

        case 3:
        {
            drawFrame(panelY, panelHeight);
            applyFontStyle(2);
            // Horizontal lines split off the entry line and the button row, and a vertical line
            // splits the two buttons.
            int buttonsY = panelY + panelHeight - lineHeight * 2 - 4;
            fillRectColor(0x2935, 0, listY + listBoxHeight, screenWidth, 1);
            fillRectColor(0x2935, 0, buttonsY, screenWidth, 1);
            fillRectColor(0x2935, screenWidth / 2, buttonsY, 1, lineHeight * 2);
            // The entry line is right-aligned but starts no further right than the grid.
            int nameX = screenWidth - measureText((new StringBuffer()).append(texts[43][0]).append(": ").append(inputText).toString());
            if(nameX > gridX)
                nameX = gridX;
            setTextBox(nameX, listY, screenWidth, listBoxHeight);
            if(formKind == 22)
                drawText((new StringBuffer()).append(texts[50][0]).append(": ").append(inputText).append(inputText.length() >= 4 ? "" : "_").toString(), 0, 1, textColor, 8);
            else
                drawText((new StringBuffer()).append(texts[43][0]).append(": ").append(inputText).append(inputText.length() >= 3 ? "" : "_").toString(), 0, 1, textColor, 8);
            int col = cursorIndex % gridColumns;
            int row;
            // The highlight frame marks the cell under the cursor while it is on a character row.
            if((row = cursorIndex / gridColumns) < gridRows)
            {
                setTextBox(gridX + col * gridCellWidth, gridY + row * gridCellHeight, gridCellWidth, gridCellHeight);
                drawImageFrame(spriteSheet, 0, 1, 8, 10, layoutData);
            }
            int charIndex = 0;
            for(int gridRow = 0; gridRow < gridRows; gridRow++)
            {
                for(int gridCol = 0; gridCol < gridColumns; gridCol++)
                {
                    int cellLeft = gridCol * gridCellWidth;
                    int cellTop = gridRow * gridCellHeight;
                    setTextBox(gridX + cellLeft, gridY + cellTop, gridCellWidth, gridCellHeight);
                    if(charIndex < texts[20][0].length())
                    {
                        if(charIndex == cursorIndex)
                            applyFontStyle(2);
                        else
                            applyFontStyle(2);
                        drawText(texts[20][0].substring(charIndex, charIndex + 1), 1, 1, textColor, 10);
                        charIndex++;
                        continue;
                    }
                    charIndex++;
                }

            }

            boolean deleteSelected = false;
            boolean confirmSelected = false;
            // These flags match handleInput: the right half (deleteSelected) highlights the texts[21]
            // button, the left half (confirmSelected) the texts[22] one.
            if(cursorIndex >= gridColumns * gridRows)
            {
                if(cursorIndex < gridColumns * gridRows + gridColumns / 2)
                    confirmSelected = true;
                else
                    deleteSelected = true;
            }
            setTextBox(screenWidth / 2, buttonsY, screenWidth / 2, lineHeight * 2);
            applyFontStyle(2);
            if(deleteSelected)
            {
                int labelWidth = measureText(texts[21][0]);
                int firstCharWidth = measureText(texts[21][0].substring(0, 1));
                // The selected button gets the highlight frame behind its first letter.
                drawSpriteFrame(spriteSheet, 0, 1, 8, layoutData, 26, textX + (textWidth - labelWidth) / 2, textY, firstCharWidth, textHeight);
            }
            drawText(texts[21][0], 0, 1, textColor, 10);
            setTextBox(0, buttonsY, screenWidth / 2, lineHeight * 2);
            applyFontStyle(2);
            if(confirmSelected)
            {
                int labelWidth = measureText(texts[22][0]);
                int firstCharWidth = measureText(texts[22][0].substring(0, 1));
                drawSpriteFrame(spriteSheet, 0, 1, 8, layoutData, 26, textX + (textWidth - labelWidth) / 2, textY, firstCharWidth, textHeight);
            }
            drawText(texts[22][0], 0, 1, textColor, 10);
            break;
        }

        case 2:
            // In play only the top quarter is repainted before the frame.
            if(subState == 42)
                fillRectColor(0x1f7fff, 0, 0, screenWidth, screenHeight / 4);
            drawFrame(panelY, panelHeight);
            setTextBox(listX, listY, listWidth, listBoxHeight + 3);
            applyFontStyle(3);
            // There is no range check here. It needs labelTable.length >= firstVisible + visibleRows,
            // which the scrolling in handleInput keeps.
            for(int row = 0; row < visibleRows; row++)
                drawText(fitText(labelTable[firstVisible + row][cellTable[firstVisible + row][2]], listWidth), 1, row * rowSpacing, textColor, visibleRows != 1 ? 0 : 2);

            if(scrollBarVisible)
                drawScrollBar(firstVisible, labelTable.length - visibleRows, scrollBarX, scrollBarY, scrollBarHeight, labelTable.length);
            break;

        case 4:
            drawImageCentered(iconImage);
            break;
        }
        // Types 2 and 5 show the title at the position layoutForm gave it.
        if(currentTitle != null && (formType == 2 || formType == 5))
        {
            applyFontStyle(2);
            setTextBox(listX, titleY, listWidth, listBoxHeight);
            drawText(currentTitle, 4, 0, textColor, 0);
        }
        if(listItems != null)
        {
            applyFontStyle(2);
            setTextBox(listItemsX, listItemsY, listItemsWidth, listItemsHeight);
            // The list line box gets a white line along its bottom.
            fillRectColor(0xffffff, listItemsX, (listItemsY + listItemsHeight) - 1, listItemsWidth, 1);
            drawLines(listItems, 4, 0, textColor, 8);
        }
    }

    public final void drawTopBar(int y, int height)
    {
        if(height > getEntryWidth(layoutData, 17))
        {
            for(int x = 0; x < screenWidth; x += getEntryWidth(layoutData, 17))
                drawSprite(spriteSheet, x, y, 17, layoutData);

        }
    }

    public final void drawBottomBar(int y, int height)
    {
        if(height > getEntryWidth(layoutData, 17))
        {
            for(int x = 0; x < screenWidth; x += getEntryWidth(layoutData, 17))
                drawSprite(spriteSheet, x, y + height - getEntryHeight(layoutData, 23), 23, layoutData);

        }
    }

    public final void drawFrame(int y, int height)
    {
        setTextBox(0, y, screenWidth, height);
        fillRectColor(0x1f7fff, textX, textY, textWidth, textHeight);
        drawTopBar(y, height);
        drawBottomBar(y, height);
    }

    public final void drawSelectionBar(int x, int y, int width, int height)
    {
        y -= 4;
        int tileWidth = getEntryWidth(layoutData, 13);
        int capWidth = getEntryWidth(layoutData, 3);
        setTextBox(x, y, width, height);
        int tiles = width / tileWidth;
        if(width % tileWidth != 0)
            tiles++;
        if(width + 2 * capWidth < screenWidth)
        {
            drawImageFrame(spriteSheet, capWidth, 0, 3, 1, layoutData);
            drawImageFrame(spriteSheet, -leftCapOffset, 0, 1, 0, layoutData);
        }
        for(int tile = 0; tile < tiles; tile++)
        {
            int tileX = scaleValue(tile, tiles, width);
            int frame = 14;
            if(tile == 0)
                frame--;
            else
            if(tile == tiles - 1)
            {
                frame++;
                tileX = width - tileWidth;
            }
            drawImageFrame(spriteSheet, tileX, 0, frame, 0, layoutData);
        }

    }

    public final void clearOptions()
    {
        firstVisible = 0;
        labelTable = null;
        cellTable = null;
    }

    public final void addOption(int flags, String label)
    {
        appendRow(flags, new String[] {
            label
        }, 0, 0);
    }

    public final void addOptions(int flags, String[] labels)
    {
        for(int row = 0; row < labels.length; row++)
            addOption(flags, labels[row]);

    }

    public final void addOptionAt(int flags, String label, int action)
    {
        appendRow(flags, new String[] {
            label
        }, action, 0);
    }

    public final void addOptionRowAt(int flags, String[] labels, int action)
    {
        appendRow(flags, new String[] {
            labels[0]
        }, action, 0);
    }

    public final void appendRow(int flags, String[] labels, int action, int choice)
    {
        int rows = 0;
        if(cellTable != null)
            rows = cellTable.length;
        String[][] newLabels = new String[rows + 1][];
        int[][] newValues = new int[rows + 1][];
        int row;
        for(row = 0; row < rows; row++)
        {
            newValues[row] = cellTable[row];
            newLabels[row] = labelTable[row];
        }

        newLabels[row] = labels;
        newValues[row] = (new int[] {
            flags, action, choice
        });
        labelTable = newLabels;
        cellTable = newValues;
    }

    /**
     * Requires a non-empty table and cursorIndex in range.
     */
    public final int getSelectedChoice()
    {
        return cellTable[cursorIndex][2];
    }

    public final void showPopup(String title, String[] lines, int backLabel, int selectLabel)
    {
        clearDialog();
        dialogTitle = title;
        dialogLines = lines;
        openDialog(0, backLabel != 0 ? 1 : 0, selectLabel != 0 ? 1 : 0, backLabel, selectLabel);
    }

    public final void showDialog(String title, String[] lines, int backLabel, int selectLabel)
    {
        // After showChoiceDialog the clear is skipped, so dialogValues survives and dialog style
        // 1 is used. The flag resets at the end.
        if(!choiceDialog)
            clearDialog();
        dialogTitle = title;
        dialogLines = lines;
        System.gc();
        if(dialogFrame == null)
            dialogFrame = loadImage("mancha");
        System.gc();
        setDialogBounds((screenWidth - dialogFrame.getWidth()) / 2, (screenHeight - dialogFrame.getHeight()) / 2, dialogFrame.getWidth(), dialogFrame.getHeight());
        // Text lines make the layout centred on the frame, while a title alone goes in the content
        // area.
        if(lines != null)
            dialogCentred = true;
        if(choiceDialog)
            openDialog(1, backLabel != 0 ? 1 : 0, selectLabel != 0 ? 1 : 0, backLabel, selectLabel);
        else
            openDialog(0, backLabel != 0 ? 1 : 0, selectLabel != 0 ? 1 : 0, backLabel, selectLabel);
        // Cleared here so the next showDialog clears the dialog again.
        choiceDialog = false;
    }

    public final void showChoiceDialog(String title, String[][] rows, int backLabel, int selectLabel)
    {
        clearDialog();
        choiceDialog = true;
        if(rows.length == 1)
        {
            dialogValues = (new String[] {
                rows[0][1]
            });
            showDialog(title, new String[] {
                rows[0][0]
            }, backLabel, selectLabel);
            return;
        }
        dialogValues = (new String[] {
            rows[0][1], rows[1][1], rows[2][1]
        });
        if(rows.length == 4)
            showDialog(title, new String[] {
                rows[0][0], rows[1][0], rows[2][0], rows[3][0]
            }, backLabel, selectLabel);
        else
            showDialog(title, new String[] {
                rows[0][0], rows[1][0], rows[2][0]
            }, backLabel, selectLabel);
    }

    public final void clearDialog()
    {
        dialogTitle = null;
        dialogLines = null;
        dialogStyle = 1;
        if(dialogFrame != null)
            dialogFrame = null;
        dialogValues = null;
        dialogCentred = false;
    }

    public final void layoutCenteredDialog()
    {
        int width = screenWidth - screenWidth / 8;
        int height = screenHeight - screenHeight / (screenHeight >= 128 ? 2 : 3);
        setDialogBounds((screenWidth - width) / 2, (screenHeight - height) / 2 + 16, width, height);
    }

    public final void resetDialog()
    {
        clearDialog();
    }

    public final void setDialogBounds(int dialogX, int dialogY, int dialogWidth, int dialogHeight) {
        this.dialogX = dialogX;
        this.dialogY = dialogY;
        this.dialogWidth = dialogWidth;
        this.dialogHeight = dialogHeight;
    }

    // Dialog types: 0 = wrapped text, 1 = label/value list
    public final void openDialog(int dialogType, int backKeyAction, int selectKeyAction, int backLabel, int selectLabel) {
        // The state under the dialog is kept for closeDialog to put back.
        pushState();
        scrollLine = 0;
        this.dialogType = dialogType;
        this.backKeyAction = backKeyAction;
        this.selectKeyAction = selectKeyAction;
        // These take the labels currently in force, before queueButtons replaces them.
        dialogBackKeyLabel = backKeyLabel;
        dialogSelectKeyLabel = selectKeyLabel;
        queueButtons(backLabel, selectLabel);
        scrollable = false;
        contentTop = 0;
        if (dialogTitle != null) {
            applyFontStyle(2);
            // A tiled dialog keeps 8 more pixels for its title.
            if (dialogStyle == 0) {
                titleHeight = lineHeight + 2;
            } else {
                titleHeight = lineHeight + 8 + 2;
            }
            contentTop += titleHeight - 1;
        }
        contentX = 6;
        contentY = 6;
        contentWidth = dialogWidth - 6 - 6;
        contentHeight = dialogHeight - 6 - 6;
        switch (this.dialogType) {
            case 0:
                {
                    String[] lines;
                    if (dialogLines == null) {
                        // With no lines, the title itself becomes the text.
                        lines = new String[]{dialogTitle};
                    } else {
                        lines = dialogLines;
                    }
                    applyFontStyle(2);
                    textAreaWidth = contentWidth;
                    textAreaHeight = contentHeight;
                    // Lines are wrapped 6 pixels narrower than the area, leaving room for the
                    // scroll bar.
                    dialogLines = wrapLines(lines, textAreaWidth - 6);
                    visibleLines = textAreaHeight / lineHeight;
                    if (visibleLines >= dialogLines.length) {
                        visibleLines = dialogLines.length;
                    } else {
                        visibleLines = textAreaHeight / lineHeight;
                        scrollable = true;
                        textAreaWidth -= 6;
                    }
                    int linesHeight = visibleLines * lineHeight;
                    if (dialogCentred) {
                        textAreaWidth = dialogWidth;
                        textAreaHeight = lineHeight * (dialogLines.length + 1);
                        textAreaX = dialogX;
                        textAreaY = dialogY + (dialogHeight - lineHeight) / 2 + lineHeight;
                        if (textAreaY + textAreaHeight > dialogY + dialogFrame.getHeight()) {
                            // re-centre vertically when the text runs past the frame
                            int titleOffset;
                            int totalHeight = (titleOffset = textAreaY - dialogY) + textAreaHeight;
                            dialogY = (screenHeight - totalHeight) / 2;
                            textAreaY = dialogY + titleOffset;
                        }
                        break;
                    }
                    // Otherwise the text is centred vertically inside the content area.
                    textAreaX = contentX;
                    textAreaY = contentY + (textAreaHeight - linesHeight) / 2;
                    textAreaHeight = linesHeight;
                    break;
                }
            case 1:
                applyFontStyle(2);
                textAreaWidth = dialogWidth;
                // Type 1 shows every row, starting below the dialog's middle.
                textAreaHeight = lineHeight * dialogLines.length;
                visibleLines = dialogLines.length;
                textAreaX = dialogX;
                textAreaY = dialogY + (dialogHeight - lineHeight) / 2 + lineHeight;
                break;
            default:
                break;
        }
        contentTop = dialogY;
        // Marks the dialog for painting and sets state 2, so updateState routes input to
        // updateDialog.
        menuDirty = true;
        requestRepaint();
        state = 2;
    }

    public final void closeDialog() {
        // Restores the state underneath and the soft key labels from before the dialog, puts the
        // dialog bounds back to the centred layout, and marks the state below for repainting.
        popState();
        menuDirty = false;
        queueButtons(dialogBackKeyLabel, dialogSelectKeyLabel);
        fullRefresh = true;
        int width = screenWidth - screenWidth / 8;
        int height = screenHeight - screenHeight / (screenHeight < 128 ? 3 : 2);
        setDialogBounds((screenWidth - width) / 2, (screenHeight - height) / 2 + 25, width, height);
        refreshState();
    }

    // Handles soft keys and scrolling; returns whether the dialog has finished.
    public final boolean updateDialog() {
        switch (dialogType) {
            case 0:
            case 1:
                // Back sets dialogAnswer false and select sets it true, before the key's action
                // runs.
                if (inputAction < 0 && lastAction == 0) {
                    dialogAnswer = false;
                    handleDialogAction(backKeyAction);
                }
                if (inputAction > 0 && lastAction == 0) {
                    dialogAnswer = true;
                    handleDialogAction(selectKeyAction);
                }
                // Scrolling works on fresh presses only, between 0 and the line count minus
                // visibleLines.
                if (inputDy < 0 && lastDy == 0 && scrollLine > 0) {
                    scrollLine--;
                    menuDirty = true;
                }
                if (inputDy > 0 && lastDy == 0 && scrollLine < dialogLines.length - visibleLines) {
                    scrollLine++;
                    menuDirty = true;
                }
                break;
            default:
                break;
        }
        return dialogFinished;
    }

    public final void paintDialog() {
        // Draws only when menuDirty is set, so a static dialog costs nothing per frame.
        if (!menuDirty) {
            return;
        }
        menuDirty = false;
        // The header image goes behind the dialog unless an icon page is showing.
        if (headerImage != null && iconImage == null) {
            drawImageAt(headerImage, 0, 0);
        }
        if (dialogFrame != null) {
            // Filled before the frame so that it lies under the dialog.
            fillRgbRect(0x80000000, 0, 0, screenWidth, screenHeight);
            drawImageAt(dialogFrame, dialogX, dialogY);
            if (dialogOverlay != null) {
                drawImageAt(dialogOverlay, dialogX, dialogY);
            }
            if (dialogCentred) {
                drawTiledBackground(textAreaX, textAreaY, textAreaWidth, textAreaHeight, 20);
            }
        } else {
            switch (dialogStyle) {
                case 0:
                    fillRectColor(0x7a948b, dialogX, dialogY, dialogWidth, dialogHeight);
                    drawRectColor(0x8f6444, dialogX, dialogY, dialogWidth, dialogHeight);
                    break;
                case 1:
                    drawTiledBackground(dialogX, dialogY, dialogWidth, dialogHeight, 20);
                    break;
                default:
                    break;
            }
        }
        switch (dialogType) {
            case 0:
                applyFontStyle(2);
                if (dialogCentred) {
                    if (dialogTitle != null) {
                        setTextBox(0, 0, screenWidth, screenHeight);
                        drawText(dialogTitle, 0, textAreaY - lineHeight, textColor, 2);
                    }
                    setTextBox(textAreaX, textAreaY, textAreaWidth, textAreaHeight);
                    int lineY = (textAreaHeight - dialogLines.length * lineHeight) / 2;
                    for (int line = 0; line < visibleLines; line++) {
                        drawText(dialogLines[line], 0, lineY, textColor, 2);
                        lineY += lineHeight;
                    }
                    break;
                }
                setTextBox(dialogX + textAreaX, dialogY + textAreaY, textAreaWidth, textAreaHeight);
                for (int line = 0; line < visibleLines; line++) {
                    // Scrolling text starts at scrollLine. Four lines or fewer are centred.
                    drawText(dialogLines[scrollLine + line], 0, line * lineHeight, textColor, visibleLines <= 4 ? 2 : 0);
                }
                if (scrollable) {
                    drawScrollBar(scrollLine, dialogLines.length - visibleLines, dialogX + contentX + textAreaWidth,
                            dialogY + contentY, contentHeight - 4, dialogLines.length);
                    return;
                }
                break;
            case 1:
                applyFontStyle(2);
                if (dialogTitle != null) {
                    setTextBox(0, 0, screenWidth, screenHeight);
                    drawText(dialogTitle, 0, 0, textColor, 10);
                }
                setTextBox(textAreaX + 4, textAreaY, textAreaWidth, textAreaHeight);
                for (int line = 0; line < visibleLines; line++) {
                    // Row 3 is the question of a four-row choice dialog and has no value.
                    if (line == 3) {
                        drawText(dialogLines[line], 0, line * lineHeight, textColor, 2);
                    } else {
                        drawText(dialogLines[line], 0, line * lineHeight, textColor, 0);
                        drawText(dialogValues[line], -8, line * lineHeight, textColor, 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void handleDialogAction(int action) {
        // Action 1 closes the dialog and ends its wait. Action 100 closes it and runs the pause
        // menu 3. Any other value does nothing.
        switch (action) {
            case 1:
                closeDialog();
                waitDone = true;
                return;
            case 100:
                closeDialog();
                showMenu(3);
                break;
            default:
                break;
        }
    }

    public final void resetHighScores() {
        // Default tables: three names from texts[47] with scores 35000, 20000 and 10000 for both
        // modes, no completed levels, and 20 zero level scores per campaign.
        highScoreNamesMode3 = texts[47];
        highScoreNames = texts[47];
        highScores = new int[]{35000, 20000, 10000};
        highScoresMode3 = new int[]{35000, 20000, 10000};
        bestRoundMode0 = 0;
        bestRoundMode1 = 0;
        levelScoresMode0 = new int[20];
        levelScoresMode1 = new int[20];
    }

    public final void loadSplashList() {
        // The index starts at -1, so the first nextSplash shows row 0.
        splashList = loadStrings("ls" + logosSequence);
        splashIndex = -1;
    }

    // Each splash entry: type ("i" = image, else legal text index), duration, resource, colour
    public final void nextSplash() {
        try {
            splashIndex++;
            String type = splashList[splashIndex][0].trim();
            splashDuration = Integer.parseInt(splashList[splashIndex][1]);
            String resource = splashList[splashIndex][2].trim();
            backgroundColor = Integer.parseInt(splashList[splashIndex][3].trim()) & 0xffffff;
            splashText = null;
            splashImage = null;
            if (type.toLowerCase().equals("i")) {
                splashImage = loadImage(resource);
            } else {
                if (legalTexts == null) {
                    legalTexts = loadStrings("legal");
                }
                splashText = legalTexts[Integer.parseInt(resource)];
            }
        } catch (Exception e) {
            splashDuration = 0;
            backgroundColor = 0;
            splashText = null;
            splashImage = null;
        }
    }

    public final void loadResources() {
        // Config comes first because logosSequence picks the splash list. The language list
        // decides the prefix before texts load, and defaults are set before loadSettings so saved
        // values override them.
        loadConfig();
        loadSplashList();
        nextSplash();
        loadingTotal = 5;
        // The loading bar over the first splash has 5 steps.
        showScreen(4);
        initSpriteBuffers();
        if ((languageList = loadStrings("xx_lang")) != null) {
            resourcePrefix = "/EN_";
        }
        texts = loadStrings("Textos");
        loadingProgress++;
        showScreen(4);
        resetHighScores();
        loadSettings();
        loadingProgress++;
        showScreen(4);
        loadPlayers(new String[]{"/main.MID", "/win.MID", "/ls.MID", "/ex.MID", "/pt.MID", "/db.MID", "/op.MID"});
        loadingProgress++;
        showScreen(4);
        loadFonts();
        setTextBox(0, 0, screenWidth, screenHeight);
        applyFontStyle(1);
        // The soft key strip is one small-font line plus 1 pixel.
        softKeyHeight += lineHeight + 1;
        setFont(createDefaultFont());
        loadingProgress++;
        showScreen(4);
        startTimer();
        loadingProgress++;
        showScreen(4);
        loadingTotal = 0;
        showScreen(4);
        // The first splash stays up for at least its duration, counted from startTimer.
        waitRemaining(splashDuration);
        // From here on, hiding the canvas pauses and stops sound.
        inGame = true;
    }

    public final void updateGameFlow() {
        // Each call runs one step of the flow and usually moves subState on. Steps that open menus
        // or dialogs block inside them through pumpFrames.
        switch (subState) {
            case 0:
                // One blank frame before anything else.
                subState = 1;
                showScreen(0);
                return;
            case 1:
                subState = 4;
                // With a language list, the language menu runs first and the flow continues at 4.
                if (languageList != null) {
                    showMenu(15);
                    return;
                }
                break;
            case 4:
                // Texts are reloaded so the chosen language folder applies.
                languageList = null;
                texts = loadStrings("Textos");
                showDialog(texts[25][0], null, 7, 6);
                pumpFrames();
                setVolumePreset(volumePreset);
                // The sound question's answer turns sound on or off.
                soundEnabled = dialogAnswer;
                queueButtons(0, 0);
                subState = 5;
                return;
            case 5:
                try {
                    int index = 0;
                    while (1 < splashList.length && splashDuration > 0) {
                        nextSplash();
                        showScreen(5);
                        if (splashDuration > 0) {
                            sleepMillis(splashDuration);
                        }
                    }
                } catch (Exception e) {}
                splashText = null;
                splashImage = null;
                splashList = null;
                subState = 10;
                return;
            case 10:
                // The splash image is dropped before the menus load.
                splashImage = null;
                subState = 20;
                return;
            case 20:
                // The main menu runs its own frames until a command ends the wait, then the flow
                // continues at 43.
                showMenu(0);
                if (currentTrack != 0) {
                    playSound(0, 0);
                }
                subState = 43;
                return;
            case 30:
                if (gameMode == 2 || gameMode == 3) {
                    // Mode 3 uses the second table and mode 2 the first.
                    int[] scores = this.highScoresMode3;
                    String[] names = this.highScoreNamesMode3;
                    if (gameMode == 2) {
                        scores = highScores;
                        names = highScoreNames;
                    }
                    int rank;
                    // rank is the first slot whose score is not above the new score. Example: with
                    // 35000, 20000 and 10000, a score of 25000 gives rank 1.
                    for (rank = 0; rank < 3 && currentScore < scores[rank]; rank++) {}
                    if (rank < 3) {
                        setGameRunning(false);
                        // Screen 6 runs its own frame loop, so it is not run through showMenu.
                        pushState();
                        changeScreen(6);
                        popState();
                        if (!scoreRejected) {
                            // Lower entries move down one and the last one drops out.
                            for (int slot = 2; slot > rank; slot--) {
                                scores[slot] = scores[slot - 1];
                                names[slot] = names[slot - 1];
                            }
                            scores[rank] = currentScore;
                            names[rank] = playerName.toUpperCase();
                            if (gameMode == 2) {
                                highScores = scores;
                                highScoreNames = names;
                            } else {
                                this.highScoresMode3 = scores;
                                this.highScoreNamesMode3 = names;
                            }
                        }
                        scoreRejected = false;
                    }
                    showGame(true);
                    gameRedraw = true;
                    pauseTimer();
                    hideMenu();
                    // Outside mode 2, and when not leaving to the menu, the table ends with a
                    // retry question.
                    if (gameMode != 2 && exitCode != 2) {
                        showChoiceDialog(texts[7][0],
                                new String[][]{{names[0] + ":", "" + scores[0]},
                                {names[1] + ":", "" + scores[1]},
                                {names[2] + ":", "" + scores[2]},
                                {texts[16][19] + "?"}}, 7, 6);
                    } else {
                        showChoiceDialog(texts[7][0],
                                new String[][]{{names[0] + ":", "" + scores[0]},
                                {names[1] + ":", "" + scores[1]},
                                {names[2] + ":", "" + scores[2]}}, 0, 4);
                    }
                    pumpFrames();
                    choiceDialog = false;
                    if (dialogAnswer && gameMode != 2 && exitCode != 2) {
                        // The level was released on the way here, so it is loaded again.
                        subState = 40;
                        currentScore = 0;
                        return;
                    }
                }
                // Leaving to the menu or to the mode menu saves first.
                saveSettings();
                startLoading(2);
                advanceLoading();
                setGameRunning(true);
                advanceLoading();
                if (exitCode == 2) {
                    subState = 20;
                } else {
                    resetInput();
                    playSound(0, 0);
                    // Opens mode menu 16 directly. State 1 then runs it from the main loop.
                    showScreen(16, gameMode);
                    subState = 40;
                }
                startTimer();
                return;
            case 35:
                resetInput();
                // Falls through to 36 on the same call.
                subState++;
            case 36:
                // Counts down exitDelay calls, 8 by default, before asking to exit. Meanwhile
                // drawState dims the screen in this state.
                if (exitDelay > 0) {
                    exitDelay--;
                    return;
                }
                exitRequested = true;
                // Every open menu and dialog wait unwinds at once.
                waitSkips = waitDepth;
                exitCode = -1;
                return;
            case 40:
                // Loads the level's graphics, then falls through to start it on the same call.
                prepareLevel();
                showGame(true);
                initLevelAssets();
                unloadStage();
                subState++;
            case 41:
                startLevel();
                // Each start or restart clears the result and the input.
                exitCode = 0;
                subState++;
                resetInput();
                queueButtons(0, 0);
                return;
            case 42:
                if (cheatsEnabled) {
                    checkCheatKey();
                }
                // Back during play opens the pause menu, though not in the intro phase. inGame is
                // off meanwhile, so hiding the canvas does not stack a pause screen.
                if (inputAction == -1 && lastAction == 0) {
                    pausedBackKeyLabel = backKeyLabel;
                    pausedSelectKeyLabel = selectKeyLabel;
                    setGameRunning(false);
                    if (animStep != 0) {
                        showMenu(3);
                    }
                    setGameRunning(true);
                    break;
                }
                // isLevelOver runs play for one frame and is true once a result is set.
                if (exitCode == 0 && !isLevelOver()) {
                    return;
                }
                queueButtons(0, 0);
                resetInput();
                stopSound();
                subState = 41;
                switch (exitCode) {
                    case 1:
                        // Won: the level number moves on before the dialogs, so they and the score
                        // tables use levelNumber - 1 for the level just played.
                        levelNumber++;
                        if (dialogOverlay == null) {
                            dialogOverlay = loadImage("win");
                        }
                        playSound(1, 1);
                        if (gameMode != 0 && gameMode != 1) {
                            if (gameMode == 3) {
                                // Mode 3 ends after level 36.
                                if (levelNumber == 37) {
                                    showDialog(texts[7][0],
                                            new String[]{texts[56][1], " ", texts[61][0] + ": " + currentScore},
                                            0, 4);
                                    pumpFrames();
                                    subState = 30;
                                    exitCode = 2;
                                    break;
                                }
                                // Every fourth level shows a code that skips to this point.
                                // Example: finishing level 8 shows texts[52][1], and entering it
                                // on screen 22 starts level 5 + 4 * 1 = 9.
                                if (levelNumber - 1 >= 4 && (levelNumber - 1) % 4 == 0) {
                                    showDialog(texts[60][0], new String[]{texts[69][0], texts[52][(levelNumber - 1) / 4 - 1]}, 0, 4);
                                } else {
                                    showDialog(texts[60][0], null, 0, 4);
                                }
                            } else {
                                // Mode 2 adds up level scores and wraps after level 99.
                                totalScore += currentScore;
                                if (totalScore > bestTotalScore) {
                                    bestTotalScore = totalScore;
                                }
                                showDialog(texts[60][0], null, 0, 4);
                                if (levelNumber > 99) {
                                    levelNumber = 1;
                                }
                            }
                            pumpFrames();
                            subState = 41;
                        } else {
                            int stars = 0;
                            int[] levelScores = this.levelScoresMode1;
                            if (gameMode == 0) {
                                levelScores = levelScoresMode0;
                            }
                            // Stars are only given when the score at least matches the stored best
                            // for this level. Each of the bonus margins +2, +5 and +8 over
                            // pipesRequired adds one star, for 0 to 3. Example: required 10 and
                            // collected 15 gives 2.
                            improved = levelScores[levelNumber - 2] <= currentScore;
                            if (improved) {
                                if (pipesFilled >= pipesRequired + 2) {
                                    stars++;
                                }
                                if (pipesFilled >= pipesRequired + 5) {
                                    stars++;
                                }
                                if (pipesFilled >= pipesRequired + 8) {
                                    stars++;
                                }
                            }
                            showDialog(texts[60][0],
                                    new String[]{texts[61][0] + ": " + currentScore, " ", texts[56][stars]}, 0, 4);
                            pumpFrames();
                            saveSettings();
                            setGameRunning(true);
                            subState = 44;
                        }
                        dialogOverlay = null;
                        System.gc();
                        break;
                    case 2:
                        // Leaving to the menu goes to the high score step.
                        subState = 30;
                        break;
                    case 3:
                        playSound(2, 1);
                        // Failed: only the campaigns offer a retry.
                        if (gameMode != 1 && gameMode != 0) {
                            subState = 30;
                            break;
                        }
                        choiceDialog = false;
                        showDialog(texts[7][0], new String[]{texts[16][19] + "?"}, 7, 6);
                        pumpFrames();
                        if (dialogAnswer) {
                            subState = 41;
                            currentScore = 0;
                            break;
                        }
                        subState = 30;
                        break;
                    default:
                        break;
                }
                // State 41 replays on the loaded level, so its data and images are kept for it.
                if (subState != 41) {
                    releaseLevelResources();
                }
                if (exitCode != 2) {
                    exitCode = 0;
                    return;
                }
                break;
            case 43:
                // At levels 1, 6, 11 and 16 of campaign 0 the stage picture and story screen are
                // shown first.
                if (gameMode == 0 && (levelNumber - 1) % 5 == 0) {
                    loadStage();
                    showMenu(19);
                }
                subState = 40;
                return;
            case 44:
                {
                    int[] levelScores = this.levelScoresMode1;
                    if (gameMode == 0) {
                        levelScores = levelScoresMode0;
                    }
                    // The level score is stored when it is at least the old one, or when none is
                    // stored yet.
                    if (improved || levelScores[levelNumber - 2] == 0) {
                        levelScores[levelNumber - 2] = currentScore;
                        int[] mode0Thresholds = {30000, 40000, 60000};
                        int[] mode1Thresholds = {50000, 60000, 80000};
                        int sum = 0;
                        // Awards compare the sum of all 20 level scores with the thresholds.
                        // Example: 45000 in campaign 0 passes 30000 and 40000, giving award 1 and
                        // setting awards[0] and awards[1].
                        for (int index = 0; index < 20; index++) {
                            sum += levelScores[index];
                        }
                        if (gameMode == 0) {
                            for (int award = 0; award < 3; award++) {
                                if (sum >= mode0Thresholds[award] && awardMode0 < 3) {
                                    awardMode0 = award;
                                    awards[award] = 1;
                                }
                            }
                            scoreSumMode0 = sum;
                        } else {
                            for (int award = 0; award < 3; award++) {
                                if (sum >= mode1Thresholds[award] && awardMode1 < 3) {
                                    awardMode1 = award;
                                    awards[award + 3] = 1;
                                }
                            }
                            scoreSumMode1 = sum;
                        }
                    }
                    if (awardMode0 > shownAwardMode0 || awardMode1 > shownAwardMode1) {
                        String[] lines = new String[2];
                        if (gameMode == 0) {
                            lines[0] = texts[58][awardMode0];
                        } else {
                            lines[0] = texts[59][awardMode1];
                        }
                        int newAwards;
                        // The message says one new award, or names the count when more were
                        // reached at once.
                        if ((newAwards = awardMode0 - shownAwardMode0 + (awardMode1 - shownAwardMode1)) == 1) {
                            lines[1] = texts[57][0];
                        } else {
                            lines[1] = texts[57][1] + " " + newAwards + " " + texts[57][2];
                        }
                        shownAwardMode0 = awardMode0;
                        shownAwardMode1 = awardMode1;
                        popupTitle = texts[55];
                        helpLines = lines;
                        playSound(5, 1);
                        showMenu(4);
                    }
                    subState = 45;
                    return;
                }
            case 45:
                {
                    // Finishing levels 5, 10, 15 and 20 of campaign 0 unlocks one more stage.
                    // Example: levelNumber 6 gives 6 / 5 = 1 > 0, so unlockCount becomes 1; the
                    // first three unlocks also show a notice.
                    if (gameMode == 0 && (levelNumber - 1) % 5 == 0 && levelNumber / 5 > unlockCount) {
                        unlockCount++;
                        playSound(5, 1);
                        if (unlockCount < 4) {
                            showPopup(null, new String[]{texts[68][unlockCount - 1]}, 0, 4);
                            pumpFrames();
                        }
                    }
                    int finished = 0;
                    // After level 20 the campaign is marked done, and campaign 0 goes on to its
                    // ending.
                    if (levelNumber > 20) {
                        levelNumber = 1;
                        if (gameMode == 0) {
                            finished = 1;
                            mode0Completed = true;
                        } else if (gameMode == 1) {
                            mode1Completed = true;
                        }
                    }
                    // bestRound becomes the level just finished, so the next level can be chosen.
                    if (gameMode == 0) {
                        if (levelNumber > bestRoundMode0) {
                            bestRoundMode0 = levelNumber - 1;
                        }
                    } else if (levelNumber > bestRoundMode1) {
                        bestRoundMode1 = levelNumber - 1;
                    }
                    resetInput();
                    if (finished != 0) {
                        subState = 50;
                        return;
                    }
                    showMenu(17);
                    playSound(0, 0);
                    subState = 43;
                    System.gc();
                    return;
                }
            case 50:
                // Ending story screen, then back to the level list.
                showMenu(20);
                subState = 51;
                return;
            case 51:
                headerImage = null;
                hasHeaderImage = false;
                setGameRunning(true);
                subState = 43;
                playSound(0, 0);
                showScreen(17, 0);
                break;
            default:
                break;
        }
    }

    public final void pauseIfPlaying() {
        // Pausing in play freezes the level clock, but only while the level has no result.
        switch (subState) {
            case 42:
                if (exitCode == 0) {
                    pauseTimer();
                }
                break;
            default:
                break;
        }
    }

    public final void drawState() {
        // Draws the current state in layers: the pause screen alone, or else an optional clear and
        // image, the game, the exit dim, the menu, the dialog and finally the soft keys.
        try {
            if (state == 3) {
                fillRectColor(0x1f7fff, 0, 0, screenWidth, screenHeight);
                setTextBox(0, 0, screenWidth, screenHeight);
                applyFontStyle(2);
                drawText(texts[34][0], 0, 0, textColor, 10);
                buttonsDirty = true;
                redrawButtons();
                return;
            }
            if (clearPending) {
                clearPending = false;
                fillScreen(backgroundColor);
            }
            if (backBuffer != null) {
                drawImageCentered(backBuffer);
                backBuffer = null;
                System.gc();
            }
            // A full refresh of a menu opened over play repaints the level under it.
            if (state == 1 && subState == 42 && overlayActive && this.fullRefresh) {
                gameRedraw = true;
            }
            if (gameRedraw) {
                gameRedraw = false;
                renderFrame();
            }
            if (subState == 36) {
                // Drawn over the game while the exit countdown of state 36 runs.
                fillRgbRect(0x44000000, 0, 0, screenWidth, screenHeight);
            }
            paintOverlay();
            paintDialog();
            // The clip covers the whole canvas so the soft key strip below the drawing area can be
            // painted.
            graphics.setClip(0, 0, screenWidth, getHeight());
            redrawButtons();
        } catch (Exception e) {
            return;
        }
    }

    public final void drawScreenById() {
        // Reads the canvas size again for each fixed screen, since full screen mode sets it.
        screenWidth = getWidth();
        screenHeight = getHeight();

        switch (this.screenId) {
            case 0:
                fillRectColor(this.backgroundColor, 0, 0, this.screenWidth, this.screenHeight);
                break;
            case 1:
                setFont(createDefaultFont());
                setTextBox(0, this.screenHeight / 2, this.screenWidth, this.screenHeight / 2);
                drawLines(this.texts[13], 0, 0, 0xffffff, 10);
                break;
            case 2: {
                this.menuDirty = true;
                this.paintDialog();
                // Progress bar under a dialog: three quarters of the dialog wide and 4 pixels
                // high.
                int barWidth = this.dialogWidth - this.dialogWidth / 4;
                int barX = this.dialogX + this.dialogWidth / 8;
                int barY = this.dialogY + (this.dialogHeight - this.dialogHeight / 4);
                int fillColor = 0xffffff;
                int trackColor = 0x82827c;
                int filled = scaleValue(this.progressValue, this.progressTotal, barWidth);

                fillRectColor(trackColor, barX, barY, barWidth, 4);
                fillRectColor(fillColor, barX, barY, filled, 4);
                break;
            }
            case 4: {
                int headerHeight = 0;
                fillRectColor(this.backgroundColor, 0, 0, this.screenWidth, this.screenHeight);
                if (this.splashImage != null) {
                    drawImageCentered(this.splashImage);
                    headerHeight = this.splashImage.getHeight();
                }

                if (this.loadingTotal != 0) {
                    int fillColor = 0xfc751c;
                    int trackColor = 0x82827c;
                    // A 103-pixel bar below the splash. Example: 3 of 5 steps fill 61 pixels.
                    int barX = this.screenWidth - 103 >> 1;
                    int barY = this.screenHeight / 2 + headerHeight + 11;
                    int filled = scaleValue(this.loadingProgress, this.loadingTotal, 103);
                    fillRectColor(trackColor, barX, barY, 103, 4);

                    fillRectColor(fillColor, barX, barY, filled, 4);
                }
                break;
            }
            case 5:
                fillRectColor(this.backgroundColor, 0, 0, this.screenWidth, this.screenHeight);
                if (this.splashImage != null) {
                    drawImageCentered(this.splashImage);
                }

                try {
                    applyFontStyle(1);
                    setTextBox(0, 0, this.screenWidth, this.screenHeight);
                    // Legal text wrapped to 15/16 of the width and centred in the small font.
                    String[] lines = wrapLines(this.splashText, this.screenWidth - (this.screenWidth >> 4));
                    int lineY = this.screenHeight - lines.length * this.lineHeight >> 1;

                    for (int line = 0; line < lines.length; ++line) {
                        drawText(lines[line], 0, lineY, 0xffffff, 2);
                        lineY += this.lineHeight;
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            case 6: {
                setTextBox(0, 0, this.screenWidth, this.screenHeight);
                drawFrame(0, this.screenHeight);
                this.applyFontStyle(3);
                // Text and loading image are centred together. The 76-pixel fill sits inside the
                // image, 9 pixels in and 7 down; 1 of 2 steps fills 38.
                int top = (this.screenHeight - (this.lineHeight + this.loadingImage.getHeight())) / 2;
                if (this.loadingTotal != 0) {
                    int barX = this.screenWidth - this.loadingImage.getWidth() >> 1;
                    // This writes back the clamped value, so loadingProgress stays capped after
                    // painting.
                    if (this.loadingProgress > this.loadingTotal) {
                        this.loadingProgress = this.loadingTotal;
                    }

                    int filled = scaleValue(this.loadingProgress, this.loadingTotal, 76);
                    drawText(this.texts[13][0], 0, top, this.textColor, 2);
                    drawImageAt(this.loadingImage, barX, top + this.lineHeight);
                    fillRectColor(0xffffff, barX + 9, top + this.lineHeight + 7, filled, 4);
                }
                break;
            }
            default:
                break;
        }

        // Once the flow has started, the soft key strip is taken off the drawing area.
        if (this.subState != 0) {
            this.screenHeight -= this.softKeyHeight;
        }

    }

    public final void showMenuBackdrop() {
        // Loads the cover and the form graphics.
        loadMenuBackdrop(true);
    }

    public final void loadMenuBackdrop(boolean withHeader) {

        if (withHeader && this.headerImage == null) {
            this.headerImage = loadImage("caratula");
        }

        ensureLayoutData();
        this.layoutCenteredDialog();

    }

    public final void releaseMenuBackdrop() {
        // Drops the cover image and clears the dialog.
        System.gc();
        this.headerImage = null;

        this.resetDialog();
        System.gc();
    }

    public final void changeScreen(int screen) {
        // Builds menu screen number screen with its first row selected.
        this.showScreen(screen, 0);
    }

    public final void showScreen(int kind, int selection) {
        // Builds menu screen kind and switches to state 1, which runs it from the frame loop.
        // Callers that need its result call pumpFrames afterwards.
        this.frameSkipped = true;
        this.nameEntered = false;
        this.formKind = kind;
        this.showMenuBackdrop();
        this.state = 1;
        this.resetTitle();

        // Rows built with addOptionRowAt and addOptionAt carry packed commands. For example,
        // 1 | 2 << 16 is action 1 with argument 2, which opens screen 2.
        switch (kind) {
            case 0:
                this.backgroundHeight = 50;
                this.clearOptions();
                this.addOptionRowAt(0, this.texts[0], 1 | 16 << 16);
                this.addOptionRowAt(0, this.texts[17], 1 | 2 << 16);
                this.addOptionRowAt(0, this.texts[8], 1 | 1 << 16);
                // Its flags select label 17, and command 3 opens the main help text.
                this.addOptionRowAt(17 << 8, this.texts[9], 3);
                // The extra row appears only when moreGamesEnabled is set. Promotion takes precedence and
                // uses action 10. Otherwise a usable link or the message setting gives action 12
                // and sets hasLink.
                if (moreGamesEnabled) {
                    if (moreGamesPromotion) {
                        this.addOptionRowAt(0, this.texts[29], 10);
                    } else if ((moreGamesGoToUrl && !moreGamesUrl.equals("")) || moreGamesMessageEnabled) {
                        this.addOptionRowAt(0, this.texts[29], 12);
                        hasLink = true;
                    }
                }

                this.addOptionRowAt(0, this.texts[12], 4);
                this.layoutForm(1, selection, -5, -5);
                this.queueButtons(0, 2);
                return;
            case 1:
                if (this.subState != 42) {
                    backgroundHeight = 50;
                }
                this.clearOptions();

                // One topic row per texts[32] entry except the last, then a row that opens the
                // award screen 18.
                for (int row = 0; row < this.texts[32].length - 1; ++row) {
                    this.addOptionAt(17 << 8, this.texts[32][row], 2);
                }
                this.addOptionAt(17 << 8, this.texts[33][0], 1 | 18 << 16);
                this.layoutForm(1, selection, -10, -5);

                // In play the back label changes.
                if (this.subState == 42) {
                    this.queueButtons(3, 17);
                    return;
                }
                this.queueButtons(1, 17);
                return;
            case 2:
                this.backgroundHeight = 50;
                this.clearOptions();
                // Sound and vibration rows show choice 1 when on, and cycling them runs commands 6
                // and 7.
                this.appendRow(16 << 8, this.texts[3], 6, this.soundEnabled ? 1 : 0);
                this.appendRow(16 << 8, this.texts[5], 7, this.vibrationEnabled ? 1 : 0);
                this.addOptionRowAt(0, this.texts[62], 21);
                this.layoutForm(1, selection, -10, -5);
                this.queueButtons(1, 2);
                return;
            case 3:
                this.backgroundHeight = 50;
                this.clearOptions();
                // Pause menu: resume (9), sound, vibration, instructions, restart (22) and quit to
                // menu (5).
                this.addOptionRowAt(0, this.texts[2], 9);

                this.appendRow(16 << 8, this.texts[3], 6, this.soundEnabled ? 1 : 0);
                this.appendRow(16 << 8, this.texts[5], 7, this.vibrationEnabled ? 1 : 0);
                this.addOptionRowAt(0, this.texts[8], 1 | 1 << 16);
                this.addOptionRowAt(0, this.texts[10], 22);
                this.addOptionRowAt(0, this.texts[11], 5);

                this.layoutForm(1, selection, -5, -5);
                this.queueButtons(0, 2);
                break;
            case 4:
                this.backgroundHeight = 50;

                this.currentTitle = this.popupTitle[0];
                this.clearOptions();
                this.addOptions(0, this.helpLines);
                // After a level, confirm runs command 13 and the flow goes on.
                if (subState == 44) {
                    this.layoutForm(2, selection, -5, 13);
                    this.queueButtons(0, 4);
                    return;
                }
                this.layoutForm(2, selection, -11, -5);
                // The main help page gets a different back label outside play.
                if (this.currentTitle.equals(texts[9][0]) && subState != 42) {
                    this.queueButtons(1, 0);
                    return;
                }
                this.queueButtons(3, 0);
                return;
            case 6:
            case 22:
                if (kind == 22) {
                    currentTitle = texts[51][0];
                } else {
                    currentTitle = texts[27][0];
                }
                // Name entry (kind 6) can be left with back, marking the score as rejected, while
                // code entry goes back to screen 21.
                if (formKind == 6) {
                    layoutForm(3, selection, 23, 14);
                    queueButtons(5, 14);
                } else {
                    layoutForm(3, selection, 1 | 21 << 16, 14);
                    queueButtons(3, 14);
                }
                // This screen runs its own frames until a button ends the wait.
                pumpFrames();
                if (this.nameEntered) {
                    this.inputText = this.inputText.trim();
                    if (this.inputText.length() > 0) {
                        if (kind == 22) {
                            // look the entered text up in the code list
                            int code;
                            for (code = 0; code < texts[52].length
                                    && !this.inputText.toUpperCase().equals(texts[52][code]); ++code) {
                            }
                            // A code that matches starts its level straight away.
                            levelNumber = 1;
                            if (code < texts[52].length) {
                                levelNumber = 5 + 4 * code;
                                subState = 40;
                                waitDone = true;
                                return;
                            }
                        } else {
                            if (inputText.equals("")) {
                                this.inputText = "PEA";
                            }
                            this.playerName = this.inputText;
                        }
                    }
                    if (kind == 22) {
                        // A wrong code shows a notice and returns to screen 21.
                        showPopup(null, texts[70], 0, 4);
                        pumpFrames();
                        pushScreen(true);
                        changeScreen(21);
                        return;
                    }
                }
                break;
            case 8:
                this.backgroundHeight = 50;
                this.clearOptions();
                this.addOptions(0, this.texts[14]);

                this.layoutForm(2, selection, -5, -5);
                // The text page shows while the icon loads, then the screen turns into icon page
                // 4.
                presentFrame();

                this.iconImage = loadImage("i1");

                try {
                    // The select label is taken from the mg texts when present.
                    this.texts[16][10] = loadStrings("mg")[2][0];
                } catch (Exception e) {
                }
                this.layoutForm(4, 0, -10, 12);
                this.queueButtons(1, 10);
                return;
            case 11:
                this.backgroundHeight = 50;
                this.layoutForm(0, 0, -5, -5);
                this.queueButtons(0, 0);
                return;
            case 15:
                for (int row = 0; row < this.languageList.length; ++row) {
                    // Each language row carries command 19 with its row index as argument.
                    this.addOptionAt(0, this.languageList[row][0], 19 | row << 16);
                }

                this.layoutForm(1, selection, -5, -5);
                // The select label shows the current language's label.
                this.texts[16][2] = this.languageList[this.cursorIndex][1];
                this.queueButtons(0, 2);
                return;
            case 16:
                this.backgroundHeight = 50;
                this.clearOptions();
                improved = false;

                // Every visit starts at level 1 in mode 0; handleInput sets gameMode from the row
                // chosen.
                this.levelNumber = 1;
                this.gameMode = 0;

                this.addOptionAt(0, this.texts[31][0], 1 | 17 << 16);
                this.addOptionAt(0, this.texts[31][1], 1 | 17 << 16);
                // Rows 0 and 1 open the level list. Row 2 starts mode 2 through command 17 after
                // its high score table, and row 3 opens screen 21.
                this.addOptionAt(0, this.texts[31][2], 17);
                this.addOptionAt(0, this.texts[31][3], 1 | 21 << 16);
                this.layoutForm(1, selection, 1, -5);
                this.queueButtons(1, 2);
                return;
            case 17: {
                this.backgroundHeight = 50;
                this.currentTitle = this.texts[31][this.gameMode];
                this.clearOptions();

                // Game mode 0 lists levelScoresMode0 and any other mode levelScoresMode1, one row per
                // round, numbered from 1.
                int[] times = (this.gameMode == 0) ? this.levelScoresMode0 : this.levelScoresMode1;

                for (int row = 0; row < times.length; ++row) {
                    this.appendRow(0, new String[]{this.texts[48][0] + (row + 1), "" + times[row]}, 0, 0);
                }
                this.layoutForm(5, selection, 1 | 16 << 16, 17);

                // The cursor opens on the next playable level, or on the current one once the
                // campaign is done.
                if (this.gameMode == 0) {
                    this.cursorIndex = this.bestRoundMode0;
                    if (this.mode0Completed) {
                        this.cursorIndex = this.levelNumber - 1;
                    }
                } else {
                    this.cursorIndex = this.bestRoundMode1;
                    if (this.mode1Completed) {
                        this.cursorIndex = this.levelNumber - 1;
                    }
                }
                if (this.cursorIndex <= 0) {
                    this.cursorIndex = 0;
                }
                this.queueButtons(3, 2);
                return;
            }
            case 18:
                this.backgroundHeight = 50;

                this.currentTitle = texts[33][0];

                this.clearOptions();

                // Six award rows. Each runs command 20, which shows the award's text once it is
                // won.
                for (int level = 1; level < 7; ++level) {
                    this.addOptionAt(0, this.texts[33][0] + " " + level, 20);
                }

                this.layoutForm(1, selection, -10, -5);
                this.queueButtons(3, 17);
                return;
            case 19:
            case 20: {
                String[][] history = this.loadStrings("history");

                this.backgroundHeight = 50;

                this.clearOptions();
                this.hasHeaderImage = true;
                // Screen 20 picks its header and text by whether awardMode0 is at least 1. Screen 19
                // uses level / 5, so levels 1 to 4 use row 0, and 5 to 9 use row 1.
                if (this.formKind == 20) {
                    if (this.awardMode0 >= 1) {
                        this.headerImage = null;
                        this.headerImage = this.loadImage("st4");
                        System.gc();
                        this.addOptions(0, history[5]);
                    } else {
                        this.headerImage = null;
                        this.headerImage = this.loadImage("st5");
                        System.gc();
                        this.addOptions(0, history[4]);
                    }
                    this.layoutForm(2, selection, -5, 13);
                } else {
                    // Screen 19 takes the story row for the stage, levelNumber / 5.
                    this.addOptions(0, history[this.levelNumber / 5]);
                    this.layoutForm(2, selection, -5, 17);
                }
                this.queueButtons(0, 4);
                return;
            }
            case 21:
                this.backgroundHeight = 50;
                this.clearOptions();

                // Mode 3 start screen: start (17) or code entry (screen 22).
                this.currentTitle = texts[53][0];

                this.addOptionAt(0, this.texts[18][0], 17);
                this.addOptionAt(0, this.texts[50][0], 1 | 22 << 16);

                this.layoutForm(1, selection, 1 | 16 << 16, -5);

                this.queueButtons(3, 2);
                return;
            default:
                break;
        }

    }

    public final void pushCurrentScreen() {
        // Records the current screen before moving on.
        this.pushScreen(false);
    }

    public final void pushScreen(boolean dontPush) {
        // Records formKind and cursor in the 16-entry ring, unless told not to, then clears the
        // form and repaints the state below.
        if (!dontPush) {
            this.historyStack[this.historyIndex][0] = this.formKind;
            this.historyStack[this.historyIndex][1] = this.cursorIndex;
            ++this.historyIndex;
            if (this.historyIndex >= this.historyStack.length) {
                this.historyIndex -= this.historyStack.length;
            }
        }
        this.queueButtons(0, 0);
        this.resetScreen();
        this.refreshState();
    }

    public final void popScreen() {
        // Steps back two because the caller has just pushed the current screen. Example: main menu
        // pushed (index 1), options opened; back pushes options (index 2), and popping to index 0
        // reopens the main menu at its cursor.
        this.historyIndex -= 2;
        if (this.historyIndex < 0) {
            this.historyIndex += this.historyStack.length;
        }

        this.showScreen(this.historyStack[this.historyIndex][0], this.historyStack[this.historyIndex][1]);
    }

    /**
     * Runs a form command. Negative values are whole commands, and others carry an argument in the
     * high 16 bits. -5 does nothing, while -10 and -11 return to the previous screen through the
     * code after the switch.
     */
    public final void handleCommand(int command) {
        // the high half carries the command's argument
        int arg = command >> 16;
        if (command >= 0) {
            command &= 0xffff;
        }

        switch (command) {
            case -11:
                if (subState != 42) {
                    this.loadMenuBackdrop(true);
                }
                break;
            case -10:
                break;
            case 1:
                // Locked entries on screen 16 lie past unlockCount. A nonzero argument means the
                // row would open another screen, so a notice is shown instead.
                if (formKind == 16 && cursorIndex > unlockCount && arg != 0) {
                    showPopup(null, new String[]{texts[66][this.cursorIndex - 1]}, 0, 4);
                    pumpFrames();
                    return;
                }
                this.pushCurrentScreen();
                // The argument is the screen to open.
                this.changeScreen(arg);
                return;
            case 3:
            case 2: {
                int selected = this.cursorIndex;
                this.pushCurrentScreen();
                this.startLoading(2);
                String[][] help = this.loadStrings("help");
                this.advanceLoading();
                // Command 3 shows the main help and command 2 the topic for the selected row. The
                // help table stays in memory only while the page is built.
                if (command == 3) {
                    this.popupTitle = new String[]{this.texts[9][0]};
                    this.helpLines = help[0];
                } else {
                    this.popupTitle = new String[]{this.texts[32][selected]};
                    this.helpLines = help[selected + 1];
                }
                this.advanceLoading();
                this.pushScreen(true);
                this.endLoading();
                this.changeScreen(4);
                System.gc();
                return;
            }
            case 4:
                showDialog(texts[15][0], null, 7, 6);
                this.pumpFrames();
                this.presentFrame();

                // Confirmed quit from the main menu: the flow moves to its exit steps.
                if (this.dialogAnswer) {
                    this.pushCurrentScreen();
                    this.subState = 35;
                    return;
                }
                return;
            case 5:
                showDialog(texts[15][0], null, 7, 6);
                this.pumpFrames();
                this.presentFrame();
                if (this.dialogAnswer) {
                    // Quit to menu from pause: every nested wait unwinds, and the level sees
                    // exitCode 2.
                    this.waitSkips = this.waitDepth;
                    this.exitCode = 2;
                    this.pushCurrentScreen();

                    this.waitDone = true;

                    this.queueButtons(0, 0);
                    return;
                }
                return;
            case 6:
                // Turning sound on plays a sample: the menu tune on the options screen, or track 6
                // in the pause menu.
                this.soundEnabled = this.getSelectedChoice() != 0;
                if (!this.soundEnabled) {
                    this.stopSound();
                    return;
                }
                if (this.formKind == 2) {
                    this.playSound(0, 0);
                    return;
                }
                if (this.formKind == 3) {
                    this.playSound(6, 1);
                    return;
                }
                return;
            case 7:
                this.vibrationEnabled = this.getSelectedChoice() != 0;

                if (this.vibrationEnabled) {
                    this.vibrate(300);
                    return;
                }
                return;
            case 8:
                this.difficulty = (byte) this.getSelectedChoice();
                return;
            case 9:
                // Resume from pause: back to play with the saved labels, and the whole HUD is
                // redrawn.
                stopSound();

                pushScreen(true);
                this.queueButtons(pausedBackKeyLabel, pausedSelectKeyLabel);
                this.waitDone = true;
                markAllDirty();
                return;
            case 10:
                this.pushCurrentScreen();
                this.changeScreen(8);
                return;
            case 12: {
                String link = this.moreGamesUrl;
                String text = this.moreGamesMessage;
                if (link == null) {
                    link = "";
                }

                if (text == null) {
                    text = "";
                }
                // An exception from the platform request turns moreGamesGoToUrl off, so the main menu
                // stops treating the link as available.
                if (this.moreGamesGoToUrl && !link.equals("")) {
                    try {
                        this.stopSound();
                        this.game.platformRequest(link);
                        // A successful link ends the game, at once when exitOnLink is set.
                        if (exitOnLink) {
                            this.game.notifyDestroyed();
                        }

                        this.waitDone = true;
                        this.exitRequested = true;
                    } catch (Exception e) {
                        this.moreGamesGoToUrl = false;
                        this.playSound(0, 0);
                    }

                }

                if (!this.moreGamesMessageEnabled && !this.moreGamesPromotion) {
                    return;
                }
                String[] lines = new String[]{text};

                // With no file name, the text comes from row moreGamesMessageId of the "mg" table. If that
                // load fails, the lines stay as the single empty or given string.
                if (this.moreGamesMessage.equals("")) {
                    try {
                        lines = this.loadStrings("mg")[this.moreGamesMessageId];
                    } catch (Exception e) {
                    }
                }

                if (this.hasLink) {
                    this.showPopup(null, lines, 1, 0);
                } else {
                    this.showPopup(null, lines, 3, 0);
                }

                this.pumpFrames();
                this.hasLink = false;
                return;
            }
            case 14:
                // Falls through to close the screen and end its wait.
                this.nameEntered = true;
            case 13:
                this.pushScreen(true);
                this.waitDone = true;
                return;
            case 17:
                if (this.formKind == 16 && this.cursorIndex > unlockCount) {
                    showPopup(null, new String[]{texts[66][1]}, 0, 4);
                    this.pumpFrames();
                    return;
                }
                // Row 2 of the mode menu shows the mode 2 high scores and starts only if the
                // answer is yes.
                if (this.cursorIndex == 2 && this.formKind == 16) {
                    this.showChoiceDialog(
                        texts[53][0],
                        new String[][]{
                            { highScoreNames[0] + ":", "" + highScores[0]},
                            { highScoreNames[1] + ":", "" + highScores[1]},
                            { highScoreNames[2] + ":", "" + highScores[2]},
                        },
                        3, 4);
                    this.pumpFrames();
                    if (this.dialogAnswer) {
                        this.pushScreen(this.hasHeaderImage);
                        this.waitDone = true;
                        return;
                    }
                    return;
                }
                // Any other use ends the menu wait and lets the flow start the level.
                this.pushScreen(this.hasHeaderImage);
                this.waitDone = true;
                return;
            case 19:
                this.legalTexts = null;

                // The language code picks the resource folder. Legal texts are dropped so they
                // reload from it.
                this.resourcePrefix = "/" + this.languageList[arg][2] + "_";
                this.pushScreen(true);
                this.waitDone = true;
                return;
            case 20: {
                int level = this.cursorIndex;
                // An award not yet won shows how to win it.
                if (this.awards[level] == 0) {
                    showPopup(null, new String[]{texts[67][level]}, 0, 4);
                    this.pumpFrames();
                    return;
                }
                this.pushCurrentScreen();
                this.startLoading(2);
                String[][] help = this.loadStrings("help");
                this.advanceLoading();
                this.popupTitle = new String[]{this.texts[33][0] + " " + (level + 1)};
                this.helpLines = help[4 + level];
                this.advanceLoading();
                this.pushScreen(true);
                this.endLoading();
                this.changeScreen(4);
                System.gc();
                return;
            }
            case 21:
                this.showDialog(this.texts[62][0] + "?", this.texts[63], 7, 6);
                this.pumpFrames();

                // Confirmed reset clears every level score, award and total of both campaigns.
                if (this.dialogAnswer) {
                    this.showDialog(this.texts[62][0], this.texts[64], 0, 4);
                    this.pumpFrames();
                    for (int i = 0; i < this.levelScoresMode0.length; ++i) {
                        this.levelScoresMode0[i] = 0;
                        this.levelScoresMode1[i] = 0;
                    }
                    this.awardMode0 = -1;
                    this.awardMode1 = -1;
                    this.shownAwardMode0 = -1;
                    this.shownAwardMode1 = -1;

                    this.scoreSumMode1 = 0;
                    this.scoreSumMode0 = 0;
                    return;
                }
                return;
            case 22:
                this.showDialog(this.texts[15][0], null, 7, 6);
                this.pumpFrames();
                // Restart from pause: back to play at subState 41.
                if (this.dialogAnswer) {
                    this.pushScreen(true);
                    this.waitDone = true;
                    this.subState = 41;
                    this.currentScore = 0;
                    return;
                }
                return;
            case 23:
                this.scoreRejected = true;
                return;
            default:
                return;
        }
        this.pushCurrentScreen();
        this.popScreen();
    }

    public final boolean checkPendingCommand() {
        // Runs one frame of the form and executes any command it returned. It always returns
        // false.
        if (this.handleInput()) {
            this.handleCommand(this.selectedCommand);
        }

        return false;
    }

    public final void paintOverlay() {
        this.paintMenu();
        // Dims everything under a following layer when needsClear is set.
        if (this.needsClear) {
            this.fillRgbRect(0x80000000, 0, 0, this.screenWidth, this.screenHeight);
        }
    }

    public final void loadSettings() {
        byte[] prefs;
        // No stored record writes the defaults right away.
        if ((prefs = persistRecord(null)) == null) {
            this.saveSettings();
            return;
        }

        try {

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(prefs, 0, prefs.length));
            byte checksum = 0;

            // Byte 0 must equal the sum of all other bytes, kept to 8 bits. A mismatch rewrites
            // the defaults.
            int i = 1;
            for (final int length = prefs.length; i < length; ++i) {
                checksum += prefs[i];
            }
            if (checksum != in.readByte()) {
                this.saveSettings();
                return;
            }

            // Fields are read in exactly the order saveSettings writes them.
            this.soundEnabled = in.readByte() != 0;
            this.vibrationEnabled = in.readByte() != 0;
            this.volumePreset = in.readByte();
            if (this.volumePreset > 2) {
                this.volumePreset = 2;
            }

            this.difficulty = in.readByte();

            this.highScoreNames = new String[3];
            this.highScoreNamesMode3 = new String[3];
            this.highScores = new int[3];
            this.highScoresMode3 = new int[3];
            for (i = 0; i < this.highScores.length; ++i) {
                highScoreNames[i] = in.readUTF();
                highScoreNamesMode3[i] = in.readUTF();
                highScores[i] = in.readInt();
                highScoresMode3[i] = in.readInt();
            }
            for (i = 0; i < this.awards.length; ++i) {
                this.awards[i] = in.readByte();
            }
            this.bestRoundMode0 = in.readInt();
            this.bestRoundMode1 = in.readInt();
            this.unlockCount = in.readInt();

            // Missing level scores leave the current values.
            try {
                for (i = 0; i < 20; ++i) {
                    this.levelScoresMode0[i] = in.readInt();
                }
                for (i = 0; i < 20; ++i) {
                    this.levelScoresMode1[i] = in.readInt();
                }
            } catch (Exception e) {
            }
            this.scoreSumMode0 = in.readInt();
            this.scoreSumMode1 = in.readInt();

            this.awardMode0 = in.readInt();
            this.awardMode1 = in.readInt();
            this.shownAwardMode0 = in.readInt();
            this.shownAwardMode1 = in.readInt();

            this.mode0Completed = in.readBoolean();
            this.mode1Completed = in.readBoolean();
            this.bestTotalScore = in.readInt();

        } catch (Exception e) {
        }
    }

    public final void saveSettings() {

        // Layout: checksum byte, flags and preset bytes, three name and score pairs per mode, six
        // award bytes, best rounds, unlocks, 2 x 20 level scores, totals, awards, completion flags
        // and the best total.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        DataOutputStream out = new DataOutputStream(baos);
        try {

            int checksum = 0;
            // placeholder for the checksum, filled in below
            out.writeByte(checksum);

            out.writeByte(this.soundEnabled ? 1 : 0);
            out.writeByte(this.vibrationEnabled ? 1 : 0);
            out.writeByte(this.volumePreset);
            out.writeByte(this.difficulty);

            for (int i = 0; i < 3; ++i) {
                out.writeUTF(highScoreNames[i]);
                out.writeUTF(highScoreNamesMode3[i]);
                out.writeInt(highScores[i]);
                out.writeInt(highScoresMode3[i]);
            }
            // Exactly six unlock bytes are written, matching the length of awards read back
            // in loadSettings.
            for (int i = 0; i < 6; ++i) {
                out.writeByte(awards[i]);
            }

            out.writeInt(this.bestRoundMode0);
            out.writeInt(this.bestRoundMode1);
            out.writeInt(this.unlockCount);

            try {
                for (int i = 0; i < 20; ++i) {
                    out.writeInt(this.levelScoresMode0[i]);
                }
                for (int i = 0; i < 20; ++i) {
                    out.writeInt(this.levelScoresMode1[i]);
                }
            } catch (Exception e) {
            }
            out.writeInt(this.scoreSumMode0);
            out.writeInt(this.scoreSumMode1);
            out.writeInt(this.awardMode0);
            out.writeInt(this.awardMode1);
            out.writeInt(this.shownAwardMode0);
            out.writeInt(this.shownAwardMode1);

            out.writeBoolean(this.mode0Completed);
            out.writeBoolean(this.mode1Completed);
            out.writeInt(this.bestTotalScore);

            byte[] res = baos.toByteArray();
            // Checksum of every byte after the first, kept to 8 bits. Example: bytes adding up to
            // 300 store 44.
            for (int i = 1, length = res.length; i < length; ++i) {
                checksum += res[i];
            }
            res[0] = (byte) checksum;
            this.persistRecord(res);
        } catch (Exception e) {
        }
    }

    public final void checkCheatKey() {
        // A fresh press of keypad 0 wins the level with 5000 bonus points.
        if (this.inputKey == 10) {
            if (this.inputKey != this.lastKey) {
                this.exitCode = 1;
                this.currentScore += 5000;
            }
        }
    }

 public final void layoutMenu(String[] labels) {
  // During play the labels change while the box is shown.
  if (this.animStep != 0) {
   this.queueButtons(15, 0);
  }

  // The margin is the width of frame 36, the tile of the box's frame.
  this.menuMargin = this.getEntryWidth(this.layoutData, 36);
  this.applyFontStyle(2);
  // The box is at least the screen width minus three margins, and grows to the widest wrapped line
  // plus two margins.
  this.menuWidth = this.screenWidth - this.menuMargin * 3;
  this.menuEntries = this.wrapLines(labels, this.menuWidth);

  for (int i = 0; i < this.menuEntries.length; ++i) {
   int lineWidth = this.measureText(this.menuEntries[i]) + (this.menuMargin << 1);
   if (this.menuWidth < lineWidth) {
    this.menuWidth = lineWidth;
   }
  }

  // Height is the lines plus one margin, with at least two margins.
  this.menuHeight = this.menuEntries.length * this.lineHeight + this.menuMargin;
  if (this.menuHeight < this.menuMargin * 2) {
   this.menuHeight = this.menuMargin * 2;
  }

  this.menuX = this.menuMargin;
  // The box is bottom-aligned to plumberY.
  this.menuY = this.plumberY - this.menuHeight;
  this.menuCursorX = this.menuX + this.menuMargin;
  // The pointer (frame 41) sits at the box's bottom-left inside the margin.
  this.menuCursorY = this.menuY + this.menuHeight - this.menuMargin;
  this.menuCursorFrame = 41;
  this.menuPending = true;
 }

 public final void drawMenu() {
  if (this.menuPending) {
   this.setTextBox(this.menuX, this.menuY, this.menuWidth, this.menuHeight);
   this.drawTiledBackground(this.menuX, this.menuY, this.menuWidth, this.menuHeight, 36);
   this.applyFontStyle(5);
   this.drawLines(this.menuEntries, 0, 0, this.textColor, 10);
   this.drawSpriteFrame(this.spriteSheet, this.menuCursorX, this.menuCursorY, this.menuCursorFrame, this.layoutData, 9, this.menuX, this.menuY, this.menuWidth, this.menuHeight);
   // The menu is drawn once per layoutMenu, which sets menuPending again.
   this.menuPending = false;
  }

 }

 public final void drawTiledBackground(int x, int y, int width, int height, int tile) {
  // Nine-piece frame around tile: corners tile - 4, tile - 2, tile + 2 and tile + 4, edges tile ±
  // 1 and ± 3. Example: tile 20 uses 16, 17, 18, 19, 21, 22, 23 and 24.
  int tileWidth = this.getEntryWidth(this.layoutData, tile);
  int tileHeight = this.getEntryHeight(this.layoutData, tile);
  int cols = width / tileWidth;
  if (width % tileWidth != 0) {
   ++cols;
  }

  int rows = height / tileHeight;
  if (height % tileHeight != 0) {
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
     // The last column and row sit flush with the right and bottom edges.
     dx = width - tileWidth;
    }

    if (i == 0) {
     frame -= 3;
    } else if (i == rows - 1) {
     frame += 3;
     dy = height - tileHeight;
    }

    this.drawSprite(this.spriteSheet, x + dx, y + dy, frame, this.layoutData);
   }
  }

 }

 public final void loadFonts() {
  // A slot of 0 takes a free slot, and a known slot is reloaded in place.
  this.largeFontId = this.loadSprite("font", this.largeFontId);
  this.smallFontId = this.loadSprite("fontSoftkey", this.smallFontId);
 }

 public final void initLevelAssets() {
  // Loads pipe logic once and the graphics for the mode: campaign 0 uses its stage number,
  // campaign 1 kind 4, mode 2 kind 5 and mode 3 the c variants.
  System.gc();
  if (this.logicData == null) {
   this.logicData = this.loadResource("pipesLogic.bin");
  }

  int kind = 4;
  switch(this.gameMode) {
  case 0:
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

  this.pipesId = this.loadSprite(baseName, this.pipesId);
  this.waterId = this.loadSprite("agua", this.waterId);
  // Water is always drawn with alpha.
  this.spriteAlpha[this.waterId] = true;
  this.backgroundId = this.loadSprite("fondo" + suffix, this.backgroundId);
  // The water colour and the leak palette follow the mode, with a third colour for stage 3 of
  // campaign 0.
  if (this.gameMode == 3) {
   this.waterPalette = this.palettes[this.waterId][2];
   this.selectPalette(this.leakId, 1);
  } else if (this.gameMode == 0 && (this.levelNumber - 1) / 5 == 2) {
   this.waterPalette = this.palettes[this.waterId][3];
   this.selectPalette(this.leakId, 2);
  } else {
   this.waterPalette = this.palettes[this.waterId][1];
   this.selectPalette(this.leakId, 0);
  }

  this.flowRight = this.palettes[this.waterId][0];
  // Slot 1 gets a fresh 16-entry copy, so updateFlow can rewrite it while waterPalette keeps the
  // loaded values.
  this.palettes[this.waterId][1] = this.flowLeft = new int[16];
  System.arraycopy(this.waterPalette, 0, this.flowLeft, 0, 16);
  this.pipeLookup = new int[112];
  // Entries 15-44 hold two forward copies of waterPalette[1..15]. Entries 60-89 hold two reversed
  // copies. A 15-long window inside them is a rotation of the sequence.
  System.arraycopy(this.waterPalette, 1, this.pipeLookup, 15, 15);
  System.arraycopy(this.waterPalette, 1, this.pipeLookup, 30, 15);

  // Example: k = 0 puts waterPalette[1] at 74 and 89, and k = 14 puts waterPalette[15] at 60 and
  // 75.
  for(int k = 0; k < 15; ++k) {
   this.pipeLookup[74 - k] = this.waterPalette[1 + k];
   this.pipeLookup[89 - k] = this.waterPalette[1 + k];
  }

 }

 // Each tile byte holds a 2-bit exit per entry side; an exit back to the entry side means blocked (4).
 public final byte decodeTile(int index, byte dir) {
  // The entry side is the opposite of the travel direction, and its exit sits in bits 2 * entry
  // and 2 * entry + 1. Sides are 0 top, 1 bottom, 2 right and 3 left. Example: moving right (2)
  // enters by side 3 and reads bits 6 and 7.
  int raw = this.logicData[index] & 255;
  byte entry = (byte)(dir ^ 1);
  int exit = raw >> entry >> entry & 3;
  if (exit == entry) {
   exit = 4;
  }

  return (byte)exit;
 }

 public final void drawPipeTile(int x, int y, int tile) {
  // Pipe cells use the pipe sprite, with player pieces 24 to 39 sharing the art of frames 8 to 23.
  // Values from 40 up are frame pieces from the background sprite, so 41 is frame 7.
  if (tile < 40) {
   int frame = tile;
   if (tile >= 24) {
    frame = tile - 16;
   }

   this.drawSprite(this.pipesId, frame, x, y);
  } else {
   this.drawSprite(this.backgroundId, tile - 40 + 6, x, y);
  }
 }

 public final void drawBackgroundTile(int x, int y, int tile) {
  // Fixed pipes 8 to 23 get background frame 1, and everything else frame 0.
  this.drawSprite(this.backgroundId, tile >= 24 || tile < 8 ? 0 : 1, x, y);
 }

 public final void updateFlow(int frame, boolean reverse) {
  // Rotates colour entries 1 to 15 of both animated palettes by frame % 15, so the painted stream
  // appears to move. Example: offset 3 forward gives flowLeft entries waterPalette[4..15] then
  // [1..3].
  int offset = frame % 15;
  if (!reverse) {
   System.arraycopy(this.pipeLookup, 15 + offset, this.flowLeft, 1, 15);
   System.arraycopy(this.pipeLookup, 75 - offset, this.flowRight, 1, 15);
  } else {
   System.arraycopy(this.pipeLookup, offset, this.flowLeft, 1, 15);
   System.arraycopy(this.pipeLookup, 90 - offset, this.flowRight, 1, 15);
  }

  // Cached pixels of the water sprite are stale once the palette changes.
  this.evictCachedSprite(this.waterId);
 }

 public final boolean isPlayerTile(int tile) {
  // Cells of 24 and up were placed by the player and can be replaced.
  return tile >= 24;
 }

 public final int getFlowDelay(int tile) {
  // Slow cells take four times the flow rate.
  return this.isSlowTile(tile) ? (int)this.flowRate << 2 : (int)this.flowRate;
 }

 public final boolean isSlowTile(int tile) {
  // Slow pieces are 20 to 23, and player pieces 36 to 39 map onto them.
  if (tile > 24) {
   tile -= 16;
  }

  return tile >= 20 && tile <= 23;
 }

 public final boolean isExitTile(int tile) {
  // Cells 4 to 7 are exits, and cells 0 to 3 starts.
  return tile >= 4 && tile <= 7;
 }

 public final void reloadLevel() {
  this.loadLevel();
 }

 public final void loadLevelData() {
  // Entry 0 of the lv table holds the board size. The arrays are made only when null, and
  // prepareLevel releases them first.
  this.loadDataFile("lv");
  byte[] data = this.getTableEntry(0);
  this.boardCols = data[0];
  this.boardRows = data[1];
  if (this.cells == null) {
   this.cells = new int[this.boardCols][this.boardRows];
  }

  if (this.rowWraps == null) {
   this.rowWraps = new byte[this.boardRows];
  }

  if (this.colWraps == null) {
   this.colWraps = new byte[this.boardCols];
  }

  // The board is centred with its outer columns partly off centre. Example: 176 wide and 10
  // columns gives (176 - 128) / 2 + 8 = 32.
  this.boardOriginX = (this.screenWidth - (this.boardCols - 2) * 16 >> 1) + 8;
  this.boardOriginY = this.screenHeight - this.boardRows * 16 >> 1;
 }

 public final void releaseLevelData() {
  this.cells = null;
  this.rowWraps = null;
  this.colWraps = null;
 }

 /**
  * colWraps and rowWraps must be all zero on entry; loadLevel clears them before calling this.
  */
 public final void randomizeLayout() {
  // cols/rows: how many columns and rows wrap around the board edge
  int half;
  // Example: level 9 gives half 4, so 2 wrapping columns and 2 rows; level 11 gives half 5, so 2
  // columns and 3 rows. Any overflow moves to the other side.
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

  // Indices are distinct random picks unless every row or column wraps.
  for(int k = 0; k < cols; ++k) {
   int idx;
   if (cols >= this.boardCols) {
    idx = k;
   } else {
    do {
     idx = this.nextRandom() % this.boardCols;
    } while(this.colWraps[idx] != 0);
   }

   this.colWraps[idx] = 1;
  }

  for(int k = 0; k < rows; ++k) {
   int idx;
   if (rows >= this.boardRows) {
    idx = k;
   } else {
    do {
     idx = this.nextRandom() % this.boardRows;
    } while(this.rowWraps[idx] != 0);
   }

   this.rowWraps[idx] = 1;
  }

  // Start and exit cells are kept off the outer rows and columns.
  this.flowDir = (byte)(this.nextRandom() % 4);
  this.endCol = -1;
  this.startCol = this.pipeCol = this.nextRandom() % (this.boardCols - 2) + 1;
  this.pipeRow = this.startRow = this.nextRandom() % (this.boardRows - 2) + 1;
  this.exitCol = -1;
  this.exitRow = -1;
  this.setCell(this.startCol, this.startRow, this.flowDir);
  this.hasExit = true;
  if (this.hasExit) {
   this.exitDir = (byte)(this.nextRandom() % 4);

   // The exit shares no row or column with the start, nor any adjacent one.
   do {
    this.exitCol = this.nextRandom() % (this.boardCols - 2) + 1;
    this.exitRow = this.nextRandom() % (this.boardRows - 2) + 1;
   } while(this.exitCol == this.startCol || this.exitRow == this.startRow || this.exitCol == this.startCol + 1 || this.exitRow == this.startRow + 1 || this.exitCol == this.startCol - 1 || this.exitRow == this.startRow - 1);

   this.setCell(this.exitCol, this.exitRow, this.exitDir + 4);
  }
 }

 public final byte[] readLevelChunk(int chunk) {
  // Five chunks per level: 0 header, 1 column wraps, 2 row wraps, 3 cells, 4 pipe list. Campaign 0
  // starts at entry 280, campaign 1 at 180 and mode 3 at 0; mode 2 has none. Example: campaign 0,
  // level 2, chunk 3 is 5 + 3 + 280 = 288.
  if (this.levelNumber >= 1 && chunk >= 0 && chunk < 5) {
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
  // Every cell starts as an empty player cell (31) before the level bytes are applied. Without
  // level data the layout is generated.
  byte[] data = this.readLevelChunk(3);
  this.hasExit = false;
  this.bonusRow = -1;
  this.bonusCol = -1;
  this.bombRow = -1;
  this.bombCol = -1;
  this.bombTime = -1L;
  int cellIndex = 0;

  int x;
  for(x = 0; x < this.boardRows; ++x) {
   for(int y = 0; y < this.boardCols; ++y) {
    this.cells[y][x] = 256;
    this.setCell(y, x, 31);
    if (data != null) {
     int tile;
     // Values under 40 are cells: 0 to 3 set the start and its direction, 4 to 7 the exit, stored
     // with the direction flipped. Values 52 and 53 mark the bomb and the bonus, and those cells
     // stay empty.
     if ((tile = data[cellIndex++] & 255) < 40) {
      this.setCell(y, x, tile);
      if (tile < 8) {
       if (tile < 4) {
        this.flowDir = (byte)(tile & 3);
        this.endCol = -1;
        this.startCol = this.pipeCol = y;
        this.startRow = this.pipeRow = x;
       } else {
        this.hasExit = true;
        this.exitDir = (byte)((tile & 3) ^ 1);
        this.exitCol = y;
        this.exitRow = x;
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
    this.rowWraps[x] = 0;
   }

   for(x = 0; x < this.boardCols; ++x) {
    this.colWraps[x] = 0;
   }
  } else {
   this.colWraps = this.readLevelChunk(1);
   this.rowWraps = this.readLevelChunk(2);
   byte[] header = this.readLevelChunk(0);
   // Header byte 2 is the pipe goal and byte 3 the seconds before the water starts, overriding the
   // values set in startLevel.
   this.pipesRequired = this.pipesLeft = header[2];
   this.flowStartTime = header[3] * 1000;
  }

  if (data == null) {
   this.randomizeLayout();
  }

 }

 // Cell bits: 0-5 type, 8 redraw, 6-7 pipe flow, 9-10 end flow, 11-12 and 13-14 entry directions.
 public final void setCell(int x, int y, int value) {
  // Keeps only the 6 type bits, clears all water and trace bits and marks the cell for redraw.
  // Example: 31 becomes 31 | 256 = 287.
  this.cells[x][y] = (short)(value & 63 | 256);
 }

 public final int getCellType(int x, int y) {
  // Cell type, 0 to 63.
  return this.cells[x][y] & 63;
 }

 public final void setCellDirty(int x, int y, boolean dirty) {
  // Only the redraw bit changes.
  this.cells[x][y] = this.cells[x][y] & ~256 | (dirty ? 256 : 0);
 }

 public final void trySetCellDirty(int x, int y, boolean dirty) {
  // Off-board cells are ignored.
  if (x >= 0 && y >= 0 && x < this.boardCols && y < this.boardRows) {
   this.setCellDirty(x, y, dirty);
  }
 }

 public final boolean isCellDirty(int x, int y) {
  return (this.cells[x][y] & 256) != 0;
 }

 public final void setCellDirs(int x, int y, int dirs) {
  // Bits 6 and 7 mark water: both for a filled pipe, one per arm on a cross.
  this.cells[x][y] = this.cells[x][y] & ~192 | dirs & 192 | 256;
 }

 public final int getCellDirs(int x, int y) {
  return this.cells[x][y] & 192;
 }

 public final void setCellFlow(int x, int y, int flow) {
  // Bits 9 and 10 mark the traced path, with the same layout as the water bits.
  this.cells[x][y] = this.cells[x][y] & ~1536 | flow & 1536 | 256;
 }

 public final int getCellFlow(int x, int y) {
  return this.cells[x][y] & 1536;
 }

 public final int getCellPhase(int x, int y) {
  // Entry direction of the first water, bits 11 and 12. Unlike the others it does not mark the
  // cell for redraw.
  return (this.cells[x][y] & 6144) >> 11;
 }

 public final void setCellPhase(int x, int y, int phase) {
  this.cells[x][y] = this.cells[x][y] & ~6144 | (phase & 3) << 11;
 }

 public final int getCellOrder(int x, int y) {
  // Entry direction of the second water through a cross, bits 13 and 14.
  return (this.cells[x][y] & 24576) >> 13;
 }

 public final void setCellOrder(int x, int y, int order) {
  this.cells[x][y] = this.cells[x][y] & ~24576 | (order & 3) << 13;
 }

 public final byte getFlowDir(int x, int y, byte dir) {
  // A nonzero rowWraps[y] lets row y wrap left-right. A nonzero colWraps[x] lets column x wrap
  // top-bottom. Without the flag, stepping off the edge is blocked.
  if (x < 0 || x >= this.boardCols) {
   if (this.rowWraps[y] == 0) {
    return 4;
   }

   x = (x + this.boardCols) % this.boardCols;
  }

  if (y < 0 || y >= this.boardRows) {
   if (this.colWraps[x] == 0) {
    return 4;
   }

   y = (y + this.boardRows) % this.boardRows;
  }

  int cellType;
  if ((cellType = this.getCellType(x, y)) < 4) {
   return 4;
  } else {
   return this.decodeTile(cellType, dir);
  }
 }

 public final boolean canPlaceAt(int x, int y) {
  // True when the cell at (x, y) continues the path or is an empty player cell that could still
  // get a pipe. The start cell never counts.
  if (x < 0 || x >= this.boardCols) {
   if (this.rowWraps[y] == 0) {
    return false;
   }

   x = (x + this.boardCols) % this.boardCols;
  }

  if (y < 0 || y >= this.boardRows) {
   if (this.colWraps[x] == 0) {
    return false;
   }

   y = (y + this.boardRows) % this.boardRows;
  }

  return this.getFlowDir(x, y, this.endDir) != 4 || this.getCellType(x, y) >= 24 && this.getCellDirs(x, y) == 0 ? x != this.startCol || y != this.startRow : false;
 }

 public final boolean tryAdvancePipe(int col, int row, byte dir) {
  // Moves the water from (col, row), entered moving in dir. It returns true when the water stepped
  // into a next cell that accepts it.
  byte newDir = dir;
  int cellType = this.getCellType(col, row);
  // The start cell is not decoded while pipesFilled is 0. The incoming direction is used as the
  // exit.
  if (this.pipesFilled > 0) {
   newDir = this.getFlowDir(col, row, dir);
  }

  if (newDir != 4) {
   int dirs = this.getCellDirs(col, row);
   int bits;
   // Crosses (14 and 30) mark one arm per axis: vertical sets 64 and horizontal 128. Filling the
   // second arm counts a crossing.
   if (cellType != 14 && cellType != 30) {
    bits = 192;
   } else {
    if (dirs != 0) {
     ++this.crossCount;
    }

    bits = dirs | 1 << (newDir >> 1) + 6;
   }

   if (this.getCellDirs(col, row) == 0) {
    this.setCellPhase(col, row, dir);
   } else {
    this.setCellOrder(col, row, dir);
   }

   this.setCellDirs(col, row, bits);
   // The water stops at an exit.
   if (newDir != 4 && this.isExitTile(this.getCellType(col, row))) {
    return false;
   }

   if (newDir != 4) {
    this.pipeCol = col;
    this.pipeRow = row;
    this.flowDir = newDir;
    switch(this.flowDir) {
    case 0:
     if (this.getFlowDir(this.pipeCol, this.pipeRow - 1, this.flowDir) != 4) {
      --this.pipeRow;
      // The new position wraps, which matters only on wrapping rows and columns.
      this.pipeRow = (this.pipeRow + this.boardRows) % this.boardRows;
      return true;
     }
     break;
    case 1:
     if (this.getFlowDir(this.pipeCol, this.pipeRow + 1, this.flowDir) != 4) {
      ++this.pipeRow;
      this.pipeRow = (this.pipeRow + this.boardRows) % this.boardRows;
      return true;
     }
     break;
    case 2:
     if (this.getFlowDir(this.pipeCol + 1, this.pipeRow, this.flowDir) != 4) {
      ++this.pipeCol;
      this.pipeCol = (this.pipeCol + this.boardCols) % this.boardCols;
      return true;
     }
     break;
    case 3:
     if (this.getFlowDir(this.pipeCol - 1, this.pipeRow, this.flowDir) != 4) {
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
  // Traces the same route as tryAdvancePipe on the path bits, without moving the water. It counts
  // fixed and placed pipes into pathPipes for the HUD counter.
  byte newDir = dir;
  int cellType = this.getCellType(col, row);
  // The start cell's direction is taken as given.
  if (col != this.startCol || row != this.startRow) {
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
    ++this.pathPipes;
   }

   this.counterDirty = true;
   if (newDir != 4 && this.isExitTile(this.getCellType(col, row))) {
    return false;
   }

   if (newDir != 4) {
    this.endCol = col;
    this.endRow = row;
    this.endDir = newDir;
    switch(this.endDir) {
    case 0:
     if (this.canPlaceAt(this.endCol, this.endRow - 1)) {
      --this.endRow;
      this.endRow = (this.endRow + this.boardRows) % this.boardRows;
      return true;
     }
     break;
    case 1:
     if (this.canPlaceAt(this.endCol, this.endRow + 1)) {
      ++this.endRow;
      this.endRow = (this.endRow + this.boardRows) % this.boardRows;
      return true;
     }
     break;
    case 2:
     if (this.canPlaceAt(this.endCol + 1, this.endRow)) {
      ++this.endCol;
      this.endCol = (this.endCol + this.boardCols) % this.boardCols;
      return true;
     }
     break;
    case 3:
     if (this.canPlaceAt(this.endCol - 1, this.endRow)) {
      --this.endCol;
      this.endCol = (this.endCol + this.boardCols) % this.boardCols;
      return true;
     }
    }
   }
  }

  return false;
 }

 public final boolean isPlayerCell(int x, int y) {
  return this.isPlayerTile(this.getCellType(x, y));
 }

 public final void drawCellSprite(int x, int y, int tile, boolean flip) {
  // Palette 1 (flowLeft) or 0 (flowRight) sets which way the water animation runs in this piece.
  this.selectPalette(this.waterId, flip ? 1 : 0);
  this.drawSprite(this.waterId, tile, this.boardOriginX + x * 16, this.boardOriginY + y * 16);
 }

 public final void drawFlowCell(int x, int y) {
  // Draws water over a cell that has any. logicData at 40 + type gives the frame in its low nibble
  // and a side in its high nibble; entering from the other side uses the other palette.
  int dirs;
  if ((dirs = this.getCellDirs(x, y)) != 0) {
   int cellType = this.getCellType(x, y);
   int frame = 0;
   int phase = 0;
   if (40 + cellType < this.logicData.length) {
    byte b;
    phase = (b = this.logicData[40 + cellType]) >> 4 ^ 1;
    frame = b & 15;
   }

   if (cellType != 14 && cellType != 30) {
    this.drawCellSprite(x, y, frame, this.getCellPhase(x, y) == phase);
   } else {
    // crossing tiles carry up to two flows
    int side1 = this.getCellPhase(x, y) & 3 ^ 1;
    this.drawCellSprite(x, y, side1 >> 1, side1 == this.logicData[48 + (side1 >> 1)] >> 4);
    if (dirs == 192) {
     int side2 = this.getCellOrder(x, y) & 3 ^ 1;
     this.drawCellSprite(x, y, side2 >> 1, side2 == this.logicData[48 + (side2 >> 1)] >> 4);
    }
   }
  }

 }

 public final void updateFlowAnimation() {
  // Animates the cell being filled now. The frame is the elapsed part of the step out of 15.
  // Example: flow rate 1000 ms and 400 ms into the step gives 6, while on a slow cell (4000 ms) it
  // gives 1.
  int col = this.pipeCol;
  int row = this.pipeRow;
  if (this.flowRate != 0L) {
   int offset;
   // bring a negative offset back into range
   for(offset = (int)(15L * (this.gameTime - this.tickStart) / this.getFlowDelay(this.getCellType(this.pipeCol, this.pipeRow))); offset < 0; offset += 1500) {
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
   this.drawCellSprite(col, row, frame, this.flowDir == phase);
  } else {
   // A cross shows the arm of the current direction.
   int sideParity = this.logicData[48 + (this.flowDir >> 1)] >> 4 ^ 1;
   this.drawCellSprite(col, row, this.flowDir >> 1, this.flowDir == sideParity);
  }

 }

 public final void drawCell(int x, int y) {
  // Combines the path bits with the water bits shifted onto them. Empty, fully traced or filled
  // cells draw their tile in palette 1 or 0. A cross with mixed states draws the two straight
  // pieces 8 and 9 in different palettes.
  int flags = this.getCellFlow(x, y) | this.getCellDirs(x, y) << 3;
  if (this.gameMode == 3 || flags == 1536 || flags == 0) {
   this.selectPalette(this.pipesId, flags != 0 ? 0 : 1);
   this.drawPipeTile(this.boardOriginX + x * 16, this.boardOriginY + y * 16, this.getCellType(x, y));
  } else {
   this.selectPalette(this.pipesId, 1);
   this.drawPipeTile(this.boardOriginX + x * 16, this.boardOriginY + y * 16, flags != 512 ? 8 : 9);
   this.selectPalette(this.pipesId, 0);
   this.drawPipeTile(this.boardOriginX + x * 16, this.boardOriginY + y * 16, flags != 512 ? 9 : 8);
  }

  this.drawFlowCell(x, y);
  // The water is drawn on top, and the cell is then clean.
  this.setCellDirty(x, y, false);
 }

 public final void drawCellBackground(int x, int y) {
  this.drawBackgroundTile(this.boardOriginX + x * 16, this.boardOriginY + y * 16, this.getCellType(x, y));
 }

 public final void redrawBoard() {
  // A full redraw paints the border, every background and every cell. Otherwise only dirty cells
  // are repainted, but water is redrawn on every wet cell because its palettes change each frame.
  int x;
  int y;
  this.setClipArea(0, 0, this.screenWidth, this.screenHeight);
  if (this.fullRedraw) {
   this.drawBoardBorder();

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
     if (this.isCellDirty(y, x)) {
      this.drawCellBackground(y, x);
     }
    }
   }

   for(x = 0; x < this.boardRows; ++x) {
    for(y = 0; y < this.boardCols; ++y) {
     if (this.isCellDirty(y, x)) {
      this.drawCell(y, x);
     } else if (this.getCellDirs(y, x) != 0) {
      this.drawFlowCell(y, x);
     }
    }
   }
  }

  // The cell being filled is animated only while playing.
  if (this.animStep == 20) {
   this.updateFlowAnimation();
  }

 }

	/**
	 * Renders the frame around the board: corners, top/bottom tiles (41/45, or
	 * 48/49 where the column is flagged) and right/left tiles (47/43, or 51/50
	 * where the row is flagged).
	 */
	public final void drawBoardBorder() {
		try {
			drawPipeTile(boardOriginX - 16, boardOriginY - 16, 40);             // corner
			for (int c = 0; c < boardCols; c++) {
				drawPipeTile(boardOriginX + c * 16, boardOriginY - 16, colWraps[c] != 0 ? 48 : 41); // top
			}
			drawPipeTile(boardOriginX + boardCols * 16, boardOriginY - 16, 42);     // corner
			for (int r = 0; r < boardRows; r++) {
				drawPipeTile(boardOriginX + boardCols * 16, boardOriginY + r * 16, rowWraps[r] != 0 ? 51 : 47); // right
			}
			drawPipeTile(boardOriginX + boardCols * 16, boardOriginY + boardRows * 16, 44);     // corner
			for (int c = 0; c < boardCols; c++) {
				drawPipeTile(boardOriginX + c * 16, boardOriginY + boardRows * 16, colWraps[c] != 0 ? 49 : 45); // bottom
			}
			drawPipeTile(boardOriginX - 16, boardOriginY + boardRows * 16, 46);     // corner
			for (int r = 0; r < boardRows; r++) {
				drawPipeTile(boardOriginX - 16, boardOriginY + r * 16, rowWraps[r] != 0 ? 50 : 43); // left
			}
		} catch (Exception _ex) {
		}
	}

	// Draws a plain frame of cols x rows cells; the top edge only when closeTop is set.
	public final void drawFrame(int x, int y, int cols, int rows, boolean closeTop) {
		if (closeTop) {
			drawPipeTile(x - 16, y - 16, 40);
			for (int c = 0; c < cols; c++) {
				drawPipeTile(x + c * 16, y - 16, 41);
			}
			drawPipeTile(x + cols * 16, y - 16, 42);
		}
		for (int r = 0; r < rows; r++) {
			drawPipeTile(x + cols * 16, y + r * 16, 47);
		}
		drawPipeTile(x + cols * 16, y + rows * 16, 44);
		for (int c = 0; c < cols; c++) {
			drawPipeTile(x + c * 16, y + rows * 16, 45);
		}
		drawPipeTile(x - 16, y + rows * 16, 46);
		for (int r = 0; r < rows; r++) {
			drawPipeTile(x - 16, y + r * 16, 43);
		}
	}

	/**
	 * Advances the generator. Each call mixes the next state word and the
	 * current time into the current one, advances {@code randomSeed} (resetting
	 * it to 0 once past 23), and returns the selected state word shifted by the
	 * new index with the sign bit stripped.
	 */
	public final int nextRandom() {
		randomState[randomSeed & 3] ^= randomState[++randomSeed & 3] ^ frameStart;
		if (randomSeed > 23) {
			randomSeed = 0;
		}
		final int value = (randomState[randomSeed & 3]) >> randomSeed;
		return value & 0x7fffffff;
	}

	/**
	 * Places the pipe tray 40 pixels left of the board and resets the queue's
	 * read and write positions.
	 */
	public final void placeTray() {
		// trayY is the tray's y and trayX its x. Both queue positions restart at slot 0.
		trayY = boardOriginY;
		trayX = boardOriginX - 40;
		queueRead = 0;
		queueWrite = 0;
	}

	/**
	 * Resets the queue positions, loads the level's pipe list (chunk 4), clears
	 * the table and fills two blocks of the queue.
	 */
	public final void initQueue() {
		queueRead = 0;
		queueWrite = 0;
		pipeListPos = 0;
		pipeList = null;
		pipeList = readLevelChunk(4);
		clearTable();
		refillQueue();
		refillQueue();
	}

	/**
	 * Paints the pipe tray: a back plate, then a column of up to 4 pipe tiles
	 * read from the wrapping tileQueue (empty cells, 31, are skipped), then a
	 * shadow and a white frame around the next pipe. Runs only when
	 * {@code trayDirty} is pending.
	 */
	public final void drawTray() {
		if (!trayDirty) {
			return;
		}
		trayDirty = false;
		drawTrayFrame();
		fillRectColor(0, trayX, trayY, 16, 64);
		selectPalette(pipesId, 0);
		for (int i = 3; i >= 0; i--) {
			final byte tile;
			// For i = 3 the slot read is queueRead itself, the next piece. It is drawn lowest, at
			// trayY + 48, where the white frame goes. Example: queueRead 14 and i = 0 reads
			// slot 17 & 15 = 1.
			if ((tile = tileQueue[(3 - i + queueRead) & 15]) == 31) {
				continue;
			}
			drawBackgroundTile(trayX, trayY + i * 16, tile);
			drawPipeTile(trayX, trayY + i * 16, tile);
		}
		fillRgbRect(0x40000000, trayX, trayY, 16, 16 + 32);
		drawRectColor(0xffffff, trayX, trayY + 16 * 3, 16, 16);
		drawRectColor(0xffffff, trayX - 1, trayY + 16 * 3 - 1, 16 + 2, 16 + 2);
	}

	public final void drawTrayFrame() {
		drawFrame(trayX, trayY, 1, 4, false);
	}

	/**
	 * Consumes the next pipe from the queue and returns the kind that was sitting
	 * at {@code queueRead} (the pipe being placed). In game mode 1 a non-empty
	 * replaced cell is put back into that slot instead; otherwise the queue
	 * advances, refilling a block every fourth slot. Raises {@code trayDirty}
	 * to trigger a redraw.
	 *
	 * @return the cell kind at the consumed queue slot
	 */
	public final byte exchangeTile(final byte newTile) {
		// Returns the queue head for placing. Mode 1 puts a replaced piece back into the head
		// slot, while other modes move the head on.
		final byte oldTile = tileQueue[queueRead];
		trayDirty = true;
		if (gameMode == 1 && newTile != 31) {
			tileQueue[queueRead] = newTile;
		} else {
			// The queue refills on entering each new block of 4. After initQueue, slots 0-7 are
			// filled and queueWrite is 8. Consuming slot 0 writes 8-11, slot 4 writes 12-15, and
			// slot 8 writes 0-3. The write block therefore stays ahead of the four slots the tray
			// shows.
			if ((queueRead & 3) == 0) {
				refillQueue();
			}
			queueRead = (queueRead + 1) & 15;
		}
		return oldTile;
	}

	/**
	 * Refills the queue with 4 fresh pipes at the write position.
	 */
	public final void refillQueue() {
		generateTiles(4);
	}

	/**
	 * Writes 4 fresh pipe cells into tileQueue at {@code queueWrite}; the
	 * argument is not used. If a level list is loaded, cells are read from it
	 * in order (31 past its end in game mode 1); otherwise random pipe kinds
	 * are rolled, never repeating the previous one. The block is then shuffled
	 * by swapping neighbouring non-empty cells.
	 */
	public final void generateTiles(final int visible) {
		final int start = queueWrite;
		for (int i = 0; i < 4; i++) {
			byte tile;
			if (pipeList == null) {
				do {
					tile = (byte) ((nextRandom() % 7) + 24);
					int roll;
					// Each pass rolls three values: 10% of the time kind 32-35, 6% (roll 10-15)
					// kind 36 or 37, otherwise kind 24-30.
					if ((roll = nextRandom() % 100) < 10) {
						tile = (byte) ((nextRandom() & 3) + 32);
					} else {
						if (roll < 16) {
							tile = (byte) ((nextRandom() & 1) + 36);
						}
					}
				} while (tile == lastTileKind);
			
				lastTileKind = tile;
			} else {
				final boolean noMore = gameMode == 1
						&& pipeListPos >= pipeList.length;
				tile = noMore ? 31 : pipeList[(pipeListPos++) % pipeList.length];
			}
			// queueWrite is always 0, 4, 8 or 12, so start + i stays inside the 16-slot ring.
			tileQueue[start + i] = tile;
		}
		// Four swaps of a random slot with its right neighbour in the block, wrapping from slot 3
		// to slot 0. Empty cells (31) are never moved, so in mode 1 they stay at the block's end.
		for (int i = 0; i < 4; i++) {
			final int base = nextRandom() & 3;
			final byte a = tileQueue[start + base];
			final byte b = tileQueue[start + ((base + 1) & 3)];
			if (a != 31 && b != 31) {
				tileQueue[start + base] = b;
				tileQueue[start + ((base + 1) & 3)] = a;
			}
		}
		queueWrite += 4;                     // the queue is a 16-slot ring
		queueWrite &= 15;
	}

	/**
	 * Main play update, run once per frame while a level is being played.
	 * Speeds the flow up on the confirm key, advances the flow, moves the
	 * cursor with wrap-around, places the next queued pipe on the action key
	 * (a penalty when something was replaced), and, once the cursor has been
	 * held on the bomb cell, clears that cell after 5 seconds.
	 */
	public final void updateGame() {
		// This acts only on a new press of action 1, and not when the flow is already
		// at 100 ms.
		if (inputAction == 1 && inputAction != lastAction && flowRate != 100L) {
			// The old rate is saved so that endFlow can restore it when the flow ends.
			savedFlowRate = flowRate;
			final long total = 256L * (gameTime - tickStart) / flowRate;
			flowRate = 100L;
			if (gameTime < flowStartTime) {
				flowStartTime = gameTime;
				tickStart = gameTime;
			} else {
				// The tick start is moved so the same fraction is kept at the new rate: 100 * 102
				// / 256 = 39, so tickStart becomes gameTime - 39.
				tickStart = gameTime - (flowRate * total / 256L);
			}
			nextTick = tickStart + flowRate;
		}
		advanceWater();
		// The old cursor cell is marked so the cursor sprite is erased.
		setCellDirty(cursorCol, cursorRow, true);
		// The cursor moves only when the direction differs from lastDx/lastDy.
		if (inputDx != 0 && inputDx != lastDx) {
			cursorCol += inputDx;
		}
		if (inputDy != 0 && inputDy != lastDy) {
			cursorRow += inputDy;
		}
		// The cursor wraps at every board edge.
		if (cursorCol < 0) {
			cursorCol = boardCols - 1;
		}
		if (cursorRow < 0) {
			cursorRow = boardRows - 1;
		}
		if (cursorCol >= boardCols) {
			cursorCol = 0;
		}
		if (cursorRow >= boardRows) {
			cursorRow = 0;
		}
		setCellDirty(cursorCol, cursorRow, true);
		// Fire on a player cell places the next queued piece, but not on a cell holding water or
		// the cell the water is in.
		if (inputAction == 2 && inputAction != lastAction && isPlayerCell(cursorCol, cursorRow)) {
			if (getCellDirs(cursorCol, cursorRow) == 0 && (cursorCol != pipeCol || cursorRow != pipeRow)) {
				final byte tile = exchangeTile((byte) getCellType(cursorCol, cursorRow));
				// Replacing a piece costs 20 points once the water has started, and plays sound 3.
				if (getCellType(cursorCol, cursorRow) != 31) {
					playSound(3, 1);
					if (gameTime >= flowStartTime) {
						adjustScore(true, 20);
						showFloatText(-20, cursorCol, cursorRow);
					}
				}
				setCell(cursorCol, cursorRow, tile);
				// The traced path and its end marker follow the new piece.
				tracePath();
				// Placing a piece on the bomb cell lights a 5-second fuse.
				if (failTime == -1L && cursorCol == bombCol && cursorRow == bombRow && bombTime == -1L) {
					bombTime = gameTime;
				}
			}
		}
		if (bombTime != -1L) {
			setCellDirty(bombCol, bombRow, true);
			// The timer runs on game time (gameTime), not wall-clock time.
			if (5000L <= (gameTime - bombTime)) {
				// When it runs out, the bomb cell is cleared to empty with the fail effect.
				failTime = frameStart;
				failCol = bombCol;
				failRow = bombRow;
				failX = boardOriginX + bombCol * 16;
				failY = boardOriginY + bombRow * 16;
				setCell(bombCol, bombRow, 31);
				bombTime = -1L;
				bombCol = -1;
				bombRow = -1;
				return;
			}
			// Water reaching the bomb cell puts the fuse out.
			if (pipeCol == bombCol && pipeRow == bombRow) {
				bombTime = -1L;
			}
		}
	}

	/**
	 * Once the hint delay has passed, searches the grid for one special,
	 * non-empty cell without flow, clears it with a penalty and schedules the
	 * next one 700 ms later. When none is left for over a second, the round is
	 * ended. Does nothing while a failure is being shown.
	 */
	public final void clearUnusedPipe() {
		if (gameTime <= nextAutoFill || failTime != -1L) {
			return;
		}
		boolean filled = false;
		// The && !filled conditions stop at the first match, so only one cell is cleared per call,
		// 700 ms apart. endFlow delays the first one by 1500 ms.
		for (int row = 0; row < boardRows && !filled; row++) {
			for (int col = 0; col < boardCols && !filled; col++) {
				if (isPlayerTile(getCellType(col, row)) && getCellType(col, row) != 31 && getCellDirs(col, row) == 0) {
					cursorCol = col;
					cursorRow = row;
					adjustScore(true, 50);
					showFloatText(-50, cursorCol, cursorRow);
					setCell(col, row, 31);
					nextAutoFill = gameTime + 700L;
					filled = true;
				}
			}
		}
		if (!filled && gameTime > nextAutoFill + 1000L) {
			setRoundResult();
		}
	}

	/**
	 * Clears the flow marks on all cells and follows the connected pipes from
	 * the water's current cell to find the end of the path (endCol, endRow),
	 * walking at most 60 more steps. The end hint frame is 18, or 24 when the
	 * end cell is not empty; a blocked end cell that already holds flow drops
	 * the end marker.
	 */
	public final void tracePath() {
		for (int row = 0; row < boardRows; row++) {
			for (int col = 0; col < boardCols; col++) {
				if (getCellFlow(col, row) != 0) {
					setCellFlow(col, row, 0);
				}
			}
		}
		pathPipes = 0;
		endCol = -1;
		tryAdvanceEnd(pipeCol, pipeRow, flowDir);
		// Whatever the first step left in pathPipes is discarded.
		pathPipes = 0;
		if (endCol != -1) {
			endMarkerFrame = 18;
			int guard = 0;
			try {
				while (tryAdvanceEnd(endCol, endRow, endDir) && guard < 60) {
					guard++;
				}
				final int cell;
				if ((cell = getCellType(endCol, endRow)) != 31) {
					endMarkerFrame = 24;
					if (isExitTile(cell)
							&& getCellFlow(endCol, endRow) != 0) {
						endCol = -1;
					}
				}
			} catch (final Exception _ex) {
			}
		}
	}

	// Advances the water one cell per flowRate tick, scoring each filled pipe; ends the flow when it cannot go on.
	public final void advanceWater() {
		if (gameTime < flowStartTime) {
			return;
		}
		// The water reaching the exit ends the flow.
		if (hasExit && pipeCol == exitCol && pipeRow == exitRow) {
			endFlow();
		}
		// At most one cell per call. tickStart marks the start of the tick, which the speed-up
		// in updateGame relies on.
		if (nextTick < gameTime) {
			tickStart = nextTick;
			nextTick += flowRate;
			if (tryAdvancePipe(pipeCol, pipeRow, flowDir)) {
				final int cell = getCellType(pipeCol, pipeRow);
				if ((pipeCol == startCol && pipeRow == startRow)
						|| getFlowDir(pipeCol, pipeRow, flowDir) != 4) {
					// Scoring per cell: 50, or 100 beyond the goal; +200 for pieces 32 to 35 and
					// 16 to 19; +500 for a filled cross; +500 for fixed pipes 8 to 23; +1000 on
					// the bonus cell. Example: piece 33 beyond the goal gives 300.
					if (cell > 7) {
						int score = 50;
						if (pipesFilled > pipesRequired) {
							score = 100;
						}
						if ((cell >= 32 && cell < 36)
								|| (cell >= 16 && cell < 20)) {
							score += 200;
						}
						if (getCellDirs(pipeCol, pipeRow) != 0
								&& (cell == 14 || cell == 30)) {
							score += 500;
						}
						if (cell >= 8 && cell <= 23) {
							score += 500;
						}
						if (pipeCol == bonusCol && pipeRow == bonusRow) {
							score += 1000;
							bonusRow = -1;
							bonusCol = -1;
							faceState = 0;
						}
						adjustScore(false, score);
						showFloatText(score, pipeCol, pipeRow);
						// The path is traced again from the new water position.
						tracePath();
					}
				} else {
					endFlow();
				}
			} else {
				endFlow();
			}
			if (isSlowTile(getCellType(pipeCol, pipeRow))) {   // such cells hold the water for three extra ticks
				nextTick += (flowRate << 2) - flowRate;
			}
		}
		// A dead end (direction 4) ends the flow even on frames without a tick, unless the water
		// is at the start cell.
		if ((pipeCol != startCol || pipeRow != startRow)
				&& getFlowDir(pipeCol, pipeRow, flowDir) == 4) {
			endFlow();
		}
	}

	public final void adjustScore(boolean minus, int score) {
		// Any playing track is stopped first, so scoring sounds replace the music.
		stopSound();
		if (minus) {
			// A 20-point penalty comes from updateGame, which has already played sound 3.
			if (score != 20) {
				playSound(3, 1);
			}
			currentScore -= score;
			// The score never goes below 0.
			if (currentScore < 0) {
				currentScore = 0;
			}
			// The fail effect marks the cursor cell, except in mode 1 while playing.
			if (!(gameMode == 1 && animStep == 20)) {
				failTime = frameStart;
				failCol = cursorCol;
				failRow = cursorRow;  
				failX = boardOriginX + cursorCol * 16;
				failY = boardOriginY + cursorRow * 16;
			}
		} else {
			playSound(4, 1);
			// pipesLeft counts down to 0 as pipes fill, while pipesFilled keeps rising past
			// pipesRequired.
			pipesLeft--;
			if (pipesLeft < 0) {
				pipesLeft = 0;
			}
			pipesFilled += 1;
			currentScore += score;
		}
		scoreDirty = true;
	}

	/**
	 * Ends the water flow: clears the flow marks, switches to phase 30, restores
	 * the normal flow speed and, unless the level was completed, positions the
	 * leak marker at the edge of the last cell the water reached.
	 */
	public final void endFlow() {
		for (int row = 0; row < boardRows; row++) {
			for (int col = 0; col < boardCols; col++) {
				if (getCellFlow(col, row) != 0) {
					setCellFlow(col, row, 0);
				}
			}
		}
		// Phase 30 lets clearUnusedPipe clear unused pieces, starting 1.5 s later.
		animStep = 30;
		bombTime = -1L;
		if (flowRate == 100L) {
			flowRate = savedFlowRate;
		}
		nextAutoFill = gameTime + 1500L;
		// When the level is won, leakX = -1 means no leak marker is shown.
		if (pipesFilled >= pipesRequired
				&& (!hasExit || (pipeCol == exitCol && pipeRow == exitRow))) {
			leakX = -1;
			return;
		}
		leakX = boardOriginX + pipeCol * 16;
		leakY = boardOriginY + pipeRow * 16;
		selectSprite(leakId);
		// The leak sits at the side the water left by. Moving up it sits above the cell, 8 pixels
		// left; moving left it sits left of the cell, 8 pixels up. Moving down or right only the
		// 8-pixel shift applies.
		switch (flowDir) {
		case 0:
			leakY -= getFrameHeight(2);
			// fall through
		case 1:
			leakX -= 8;
			break;
		case 3:
			leakX -= getFrameWidth(2);
			// fall through
		case 2:
			leakY -= 8;
			break;
		default:
			break;
		}
	}

	// Sets the round result: 1 when enough pipes were filled (and the exit reached, if any), else 3.
	public final void setRoundResult() {
		if (pipesRequired <= pipesFilled && (!hasExit || (pipeCol == exitCol && pipeRow == exitRow))) {
			exitCode = 1;
			return;
		}
		exitCode = 3;
	}

	/**
	 * Draws an integer with the digit frames of sprite {@code numberType},
	 * right to left from ({@code posX}, {@code posY}). Negative values are drawn
	 * as 0.
	 *
	 * @param value        number to draw
	 * @param numberType   sprite holding the digit frames
	 * @param maxDigits    maximum number of digits
	 * @param centred      when true, centres the block on posX and on posY by the digit height
	 * @param minDigits    minimum number of digits drawn (leading zeros)
	 */
	public final void drawNumber(int value, final int numberType, int posX,
			int posY, final int maxDigits, final boolean centred, final int minDigits) {
		if (spriteFrameData[numberType] == null) {   // sprite not loaded
			return;
		}
		selectSprite(numberType);
		// Digit 2's width minus 1 is the step between digits.
		final int sizeX = getFrameWidth(2) - 1;
		int startX;
		if (centred) {
			// Example: maxDigits 3 and sizeX 7 give startX = posX + 10, so the block is centred.
			startX = posX + ((maxDigits * sizeX) >> 1);
			posY -= getFrameHeight(0) >> 1;
		} else {
			startX = posX + maxDigits * sizeX;
		}
		if (value < 0) {
			value = 0;
		}
		for (int digit = 0; digit < maxDigits; digit++) {
			final int glyph = value % 10;
			value /= 10;
			drawSprite(numberType, glyph, startX - getFrameWidth(glyph), posY);
			startX -= sizeX;
			// Drawing stops once the remaining value is 0 and at least minDigits digits have been
			// drawn. For 42: minDigits 6 gives 000042, minDigits 1 gives 42.
			if (value == 0 && minDigits <= (digit + 1)) {
				break;
			}
		}
	}

	/**
	 * Spawns the floating "+score"/"-score" label over the cell that changed.
	 * The text is clamped horizontally to the board, kept below its top edge,
	 * and the animation frame is reset to 1.
	 */
	public final void showFloatText(final int score, final int col, final int row) {
		floatText = "" + score;
		if (score > 0) {
			floatText = "+" + score;
		}
		floatFrame = 1;
		applyFontStyle(1);
		floatTextX = boardOriginX + col * 16;
		// The label is kept within the board's right edge.
		if (floatTextX + measureText(floatText) > boardOriginX + boardCols * 16) {
			floatTextX = boardOriginX + boardCols * 16 - measureText(floatText);
		}
		// The label starts one line above the cell's bottom edge.
		floatTextY = boardOriginY + (row + 1) * 16 - lineHeight;
		if (floatTextY - 10 < boardOriginY) {
			floatTextY = boardOriginY + 10;
		} else {
			if (floatTextY + lineHeight > (boardRows + 1) * 16) {
				floatTextY = (boardRows + 1) * 16 - lineHeight;
			}
		}
	}

	/**
	 * Draws the floating score label for its frames 1 to 9, marks the cells
	 * around it for redraw and lifts it one pixel per frame.
	 */
	public final void drawFloatText() {
		if (animStep < 20) {
			return;
		}
		// Nine frames, rising one pixel each. The eight cells around it are marked so the old
		// label is painted over on the next frame.
		if (floatFrame < 10 && floatFrame > 0) {
			applyFontStyle(1);
			final int col = (floatTextX - boardOriginX) / 16;
			final int row = (floatTextY - boardOriginY) / 16;
			setTextBox(0, 0, screenWidth, screenHeight);
			drawText(floatText, floatTextX, floatTextY, textColor, 0);
			trySetCellDirty(col - 1, row - 1, true);
			trySetCellDirty(col, row - 1, true);
			trySetCellDirty(col + 1, row - 1, true);
			trySetCellDirty(col - 1, row, true);
			trySetCellDirty(col, row, true);
			trySetCellDirty(col + 1, row, true);
			trySetCellDirty(col - 1, row + 1, true);
			trySetCellDirty(col, row + 1, true);
			trySetCellDirty(col + 1, row + 1, true);
			floatFrame++;
			floatTextY -= 1;
		}
	}

	/**
	 * Paints the countdown above the pipe tray: the clock icon (frame 11) and
	 * the seconds left before the water starts, blinking every 500 ms and the
	 * digits every 250 ms while 10 seconds or less remain. Vibrates when the
	 * clock shows 10 s or 1 s.
	 */
	public final void drawTimerHud() {
		if (animStep < 20 && !redrawTimerFlag) {
			return;
		}
		// Before play the clock shows the whole countdown, during play the time left, and
		// afterwards 0.
		int ms = (int) flowStartTime;
		if (animStep == 20) {
			if (flowStartTime < gameTime) {
				ms = 0;
			} else {
				ms -= (int) (gameTime);
			}
		} else if (animStep > 20) {
			ms = 0;
		}
		// This test holds for the whole second, so vibrate is called on every frame during it.
		if (ms / 1000 == 10 || ms / 1000 == 1) {
			vibrate(200);
		}
		// The clock draws in even half seconds. The digits draw all the time above 10 seconds, and
		// in the last 10 seconds they flash every 250 ms in palette 2.
		if ((ms / 500) % 2 == 0 || redrawTimerFlag) {
			selectSprite(numberFontId);
			drawTiledRegion(trayX, trayY - (getFrameHeight(11) >> 1)
					- 16 - (0), 48, 16);
			drawSprite(numberFontId, 11,
					trayX, trayY - (getFrameHeight(11) >> 1)
							- 16 - (0));
			if ((((ms / 250) & 1) == 0) 
					|| (((ms / 1000) > 10))) {
				if (((ms / 1000) <= 10)) {
					selectPalette(numberFontId, 2);
				}
				drawNumber(ms / 1000, numberFontId, trayX
						+ getFrameHeight(11), trayY - 16 - 9,
						3, false, 2);
						selectPalette(numberFontId, 0);
			}
		}
	}

	/**
	 * Animates the plumber figure every third frame: a success or failure
	 * loop once the flow has ended, a short reaction after a bonus, else idle.
	 */
	public final void drawPlumber() {
		if (animCounter % 3 > 0 && !redrawTimerFlag) {
			return;
		}
		if (plumberId != 0) {
			selectSprite(plumberId);
			// The area behind the plumber is repainted with the background first.
			drawTiledRegion(0, plumberY + getFrameDy(faceFrame), boardOriginX - 8, getFrameHeight(0) + 16);
		}
		faceCounter++;
		// After the flow: success loops frames 5 to 9, failure frames 10 to 13.
		if (animStep == 30) {
			if (pipesRequired <= pipesFilled && (!hasExit || (pipeCol == exitCol && pipeRow == exitRow))) {
				if (faceFrame < 4) {
					faceCounter = 0;
				}
				faceFrame = 5 + faceCounter % 5;
			} else {
				if (faceFrame < 10) {
					faceCounter = 0;
				}
				faceFrame = 10 + faceCounter % 4;
			}
		} else if (faceState < 2) {
			if (faceFrame < 15) {
				faceCounter = 0;
			}
			faceFrame = 15 + faceCounter % 4;
			if (faceFrame == 18) {
				faceState++;
			}
		} else {
			faceFrame = faceCounter % 4;
		}
		drawSprite(plumberId, faceFrame, plumberX - 25, plumberY);
		redrawTimerFlag = false;
	}

	/**
	 * Draws the HUD: the countdown, the plumber, the pipe tray, the
	 * "filled / needed" pipe counter and the score, each only when marked.
	 */
	public final void drawHud() {
		drawTimerHud();
		drawPlumber();
		drawTray();
		setTextBox(0, 0, screenWidth, screenHeight);
		selectSprite(numberFontId);
		int digitWidth = getFrameWidth(0);
		int slashWidth = getFrameWidth(12);
		// The counter is two digits, a slash and two digits, centred under the area left of the
		// board.
		int width = digitWidth * 4 + slashWidth;
		int x = (boardOriginX - width) >> 1;
		if (counterDirty) {
			selectSprite(levelPipesId);
			drawSprite(levelPipesId, 1, counterX - (getFrameWidth(1) >> 1), counterY - (getFrameHeight(1) >> 1));
			drawTiledRegion(x - 4, counterY + 8, width, lineHeight);
			// Shows filled pipes plus path pipes out of the goal.
			drawNumber(pipesFilled + pathPipes, numberFontId, x + digitWidth, counterY + 8, 2, true, 1);
			drawSprite(numberFontId, 12, x + digitWidth * 2, counterY + 4);
			setTextBox(0, 0, screenWidth, screenHeight);
			int digits = 1;
			if (pipesRequired >= 10) {
				digits = 2;
			}
			drawNumber(pipesRequired, numberFontId, x + digitWidth * (digits + 1) + slashWidth, counterY + 8, 2, true, 1);
			counterDirty = false;
		}
		if (scoreDirty) {
			drawTiledRegion(screenWidth - digitWidth * 9, 0, digitWidth * 9, boardOriginY - 8);
			drawSprite(numberFontId, 10, screenWidth - digitWidth * 9, boardOriginY - 16 - 9);
			// Score in six digits with leading zeros.
			drawNumber(currentScore, numberFontId, screenWidth - digitWidth * 7, boardOriginY - 16 - 9, 6, false, 6);
			scoreDirty = false;
		}
	}

	/**
	 * In phase 20 draws the blinking cursor (extras frames 0/1) and, once
	 * {@code endCol} is known, the blinking marker at the end of the pipe path.
	 */
	public final void drawHintCursor() {
		if (animStep > 20 || animStep < 10) {
			return;
		}
		if (animStep != 20) {   
			return;
		}
		// gameTime & 256 toggles the frame every 256 ms.
		drawSprite(extrasId,
				((gameTime & 256) != 0 ? 0
						: 1), boardOriginX + cursorCol * 16, boardOriginY
						+ cursorRow * 16);
		if (endCol != -1) {
			setCellDirty(endCol, endRow, true);
			drawSprite(extrasId, endMarkerFrame
					+ ((gameTime & 256) != 0 ? 0
							: 1), boardOriginX + endCol * 16, boardOriginY
					+ endRow * 16);
		}
	}

	/**
	 * Marks every HUD part for redraw.
	 */
	public final void markAllDirty() {
		fullRedraw = true;
		redrawTimerFlag = true;
		scoreDirty = true;
		counterDirty = true;
		// menuPending is raised only before play starts.
		if (animStep < 20) {
			menuPending = true; 
		}
		trayDirty = true;
	}

	/**
	 * Per-level preparation: resets and loads the board, places the tray and
	 * the pipe counter, then loads the level graphics - the background image
	 * (chosen by game mode and level), the plumber, the number font, the level
	 * pipes and the extras sprite - and resets the scores.
	 */
	public final void prepareLevel() {
		// Eight loading steps cover the level's graphics.
		startLoading(8);
		menuPending = false;
		System.gc();
		advanceLoading();
		leakId = loadSprite("ap", leakId);
		releaseLevelData();  
		loadLevelData();   		
		placeTray();
		counterX = trayX + 8;
		counterY = trayY + 80;
		if (tileImage == null) {
			int type = 0;
			if (gameMode == 0) {
				// Levels 1-5 use f0, 6-10 use f1, and so on. The image is loaded only while
				// tileImage is null.
				type = (levelNumber - 1) / 5;
			} else if (gameMode == 1) {
				type = 4;
			} else if (gameMode == 2) {
				type = 5;
			}
			tileImage = loadImage("f" + type);
		}
		advanceLoading();
		plumberId = loadSprite("fontanero", plumberId);
		if (plumberId != 0) {
			selectSprite(plumberId);
			plumberX = trayX + 8;
			plumberY = screenHeight
					- getFrameHeight(0) - getFrameDy(0) - 4;
		}
		else{
			plumberY = screenHeight-32;				
		}
		advanceLoading();
		numberFontId = loadSprite("fontnum", numberFontId);
		advanceLoading();
		levelPipesId = loadSprite("levelpipes", levelPipesId);
		advanceLoading();
		extrasId = loadSprite("extras", extrasId);
		advanceLoading();
		if (gameMode == 2) {
			levelNumber = 1;
		}
		// Scores start at 0 for the level, and mode 2 always starts at level 1.
		currentScore = totalScore = 0;
	}

	/**
	 * Starts a new round: sets the countdown (60 s minus 0.5 s per level, at
	 * least 5 s), the number of pipes to fill (10 + level / 4 + level % 4),
	 * reloads the level, builds the pipe queue, sets the flow speed
	 * (2000 ms minus 20 ms per level, at least 200 ms), resets timers and
	 * counters and marks everything for redraw.
	 */
	public final void startLevel() {
		// A loading bar is shown unless one is already up.
		if (loadingTotal == 0) {
			startLoading(2);
		}
		faceState = 2;
		animStep = 0;
		// Example: level 8 gives 56000 ms, a goal of 10 + 2 + 0 = 12 pipes and a flow rate of 1840
		// ms, while level 7 gives a goal of 14. Levels with data override the countdown and goal
		// from their header.
		flowStartTime = 60000; // 60 s 
		flowStartTime -= levelNumber * 500;
		if (flowStartTime < 5000) {
			flowStartTime = 5000; // >= 5 seconds
		}
		pipesFilled = 0;
		pipesRequired = pipesLeft = 10 + (levelNumber >> 2)
				+ (levelNumber & 3);
		reloadLevel();
		advanceLoading();
		initQueue();
		tracePath();
		// The cursor starts at the end of the initial path.
		cursorCol = endCol;
		cursorRow = endRow;
		gameTime = 0L;
		tickStart = 0L;
		lastFrameTime = pausedTotal = frameStart;
		frameSkipped = false;
		// The first flow step is due when the countdown ends.
		nextTick = flowStartTime;
		flowRate = 2000 - levelNumber * 20;
		if (flowRate < 200) {
			flowRate = 200;   // >= 200ms
		}
		leakX = -1;
		failTime = -1L;
		crossCount = 0;
		faceFrame = 0;
		faceCounter = 0;
		animCounter = 0;
		floatFrame = 0;
		advanceLoading();
		endLoading();
		markAllDirty();
		menuPending = false;
	}

	public final boolean isLevelOver() {
		int i;

		// Soft key labels for the current play phase
		if(animStep > 10){
			if(backKeyLabel!= 15 || selectKeyLabel!=21)queueButtons(15,21);
		}else if(animStep < 10){
			if(backKeyLabel!= 15 || selectKeyLabel!=4)queueButtons(15,4);
		}else if(backKeyLabel!= 15 || selectKeyLabel!=0)queueButtons(15,0);

		// Update pausedTotal time
		if ((frameStart-lastFrameTime)>500||frameSkipped) {
			pausedTotal+=frameStart-lastFrameTime;
			frameSkipped=false;
		}
		gameTime=frameStart-pausedTotal;
		lastFrameTime=frameStart;

		switch(animStep){
			case 0:// show tutorial level screen
			if(gameMode==0){
				String[][] tutorialTable=loadStrings("tutorial"); // Load level text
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
				layoutMenu(loadStrings("puzzle")[puzzlePage]); // Load level text
				animStep=1;
				break;
			}
			animStep=2;
			break;
			case 1:
				if(inputAction!=0 && lastAction==0){
					// Puzzle mode shows two dialogs in turn, puzzlePage 0 then 1, then resets
					// puzzlePage for the next level.
					if(gameMode==1){
						if(puzzlePage==0){
							puzzlePage=1;
							animStep=0;
							markAllDirty();
							menuPending=false;
							presentFrame();
							break;
						}
						puzzlePage=0;
					}
					pausedTotal=frameStart;
					// We need to process a new frame, include the 0 time
					markAllDirty();
					menuPending=false;
					presentFrame();
					//start
					animStep=2;
				}
				break;
			case 2:
				StringBuffer title=new StringBuffer();
				title.append(texts[48][0]);
				title.append(" ");
				title.append(levelNumber);
				layoutMenu(new String[]{title.toString() });
				animStep= 10;
				break;
			case 10:
				// The title stays for 3 s of game time. The clock then restarts at 0, so the
				// countdown starts with play.
				if(gameTime>3000) {
					pausedTotal=frameStart;
					gameTime = 0;
					//playing
					animStep= 20;
					markAllDirty();
					menuPending=false;
				}
				break;
			case 20:
				updateGame();
				break;
			case 30:
				clearUnusedPipe();
				break;
			default:
				break;
		}
		// No result yet: redraw and report the level still running
		if(exitCode == 0){gameRedraw=true;return false;}
		return true;
	}

	public final void drawBonusArrows() {
		// animCounter counts rendered frames for all HUD animations.
		animCounter++; // Change every IDLE time
		if(animStep<20)return;
		if(bonusCol>-1 && bonusRow>-1) {
			int x=bonusCol*16+boardOriginX;
			int y=bonusRow*16+boardOriginY-3;

			// Draw tubes
			if(bonusRow-1>=0)setCellDirty(bonusCol, bonusRow-1, true);
			else if(bonusCol==0) drawPipeTile(boardOriginX-16,boardOriginY-16,40);
			else drawPipeTile(boardOriginX+16*bonusCol,boardOriginY-16,colWraps[bonusCol]!=0?48:41);


			// Six arrow frames, 12 to 17, each held for two frames.
			drawSprite(extrasId, 12+arrowCounter%6, x, y); // arrows
			setCellDirty(bonusCol, bonusRow, true);

			if(animCounter%2==0)arrowCounter++;
		}
	}

	/* Draw special effects over the board and mark the touched cells so they are redrawn in the next loop.
	 */
	public final void drawEffects() {
		// Reset the clip to the whole screen
		setClipArea(0, 0, screenWidth, screenHeight);

		// Show pipe fail
		if(failTime!=-1) {
			// Fail effect in 64 ms steps: step 0 plays sound 3, steps 1 to 3 draw background
			// frames 3 to 5, and step 4 ends it.
			int step=(int) (frameStart-failTime>>6);
			if(step>0) {
			      if(step>=4)failTime=-1;
			      else{
					  drawSprite(backgroundId, step+2, failX, failY);
					  setCellDirty(failCol, failRow, true);
			      }
			}else playSound(3,1);
		}

		if(leakX!=-1){
			// The leak grows through frames 1 to 4 as game time passes.
			int step=(int) (gameTime>>6);
			if(step>=5)step=4;
			if(step > 0)drawSprite(leakId, step, leakX, leakY);
		}

		// Show bomb
		if(bombTime!=-1) {
			// The bomb frame advances each second, 7 plus the seconds lit.
			int step=(int) (gameTime-bombTime)/1000;
			step=5-step;
			drawSprite(extrasId, 6, boardOriginX+16*bombCol, boardOriginY+16*bombRow-8+2);
			drawSprite(extrasId, 7+(5-step), boardOriginX+16*bombCol, boardOriginY+16*bombRow-8+bounceOffset);

			// Slow down animation
			if(animCounter%2==0) {
				// The hop runs through offsets -3, -5, -6, -6, -5 and -3, then resets, one move
				// every second frame.
				bounceOffset+=bounceStep;
				bounceStep++;

				// Change direction, because animation is over
				if(bounceStep==3) {
					bounceStep=-bounceStep;
					bounceOffset=0;
				}
			}
			setCellDirty(bombCol, bombRow, true);
			setCellDirty(bombCol, bombRow-1, true);
		}
		drawBonusArrows();
	}

	public final void drawTiledRegion(int x, int y, int w, int h) {
		// Repaints a region with the background texture aligned to the tile grid, so patches
		// match. Mode 3, or a missing texture, uses black. Example: x 37 with 16-pixel tiles
		// starts at 32.
		if(gameMode!=3 && tileImage!=null) {
			graphics.setClip(x, y, w, h);

			int tileSize=tileImage.getWidth();
			int right=x+w, bottom=y+h;
			x-=x%tileSize;
			y-=y%tileSize;

			for(int i=x; i<right; i+=tileSize)
				for(int j=y; j<bottom; j+=tileSize)
					graphics.drawImage(tileImage, i, j, Graphics.TOP | Graphics.LEFT);
		} else {
			fillRectColor(0, x, y, w, h);
		}
		setClipArea(0, 0, screenWidth, screenHeight);
	}

	public final void renderFrame() {
		applyFontStyle(2);
		// Layers: background, board, HUD, effects, cursor, floating label, and the message box on
		// top.
		if(fullRedraw)drawTiledRegion(0, 0, screenWidth, screenHeight);
		// Base renderer for tiles
		if(flowRate!=0) { // We need to add offset to pipe animation
			int step=(int) (15L*(gameTime-tickStart)/flowRate);
			while(step<0)step+=15*100;
			updateFlow(step, false);
		}
		redrawBoard();
		try{
			drawHud(); // Draws scores and other messages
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
		// Stage picture st0 to st3, by groups of 5 levels.
		System.gc();
		int idx=(levelNumber-1)/5;
		startLoading(1); // Check for new stage GFX
	    headerImage=null;
		headerImage=(loadImage("st"+idx));
		advanceLoading();
		hasHeaderImage=true;
		endLoading();
	}

	public final void unloadStage() {
	  	// Drops the stage picture so menus fall back to the cover.
	  	headerImage=null;
    	hasHeaderImage=false;
    	System.gc();
	}

	public final void hideMenu() {
		// Stops the in-game message box.
		menuPending=false;
	}

	public final void releaseLevelResources() {
		// Drops the board, texture and pipe, water and background sprites. Fonts and HUD sprites
		// stay loaded.
		menuPending=false;
		releaseLevelData();
		tileImage=null;
		// Unload last level images
		releaseSprite(pipesId);
		releaseSprite(waterId);
		releaseSprite(backgroundId);

		System.gc();
	}

	public final DataInputStream openResource(String filename) {
		// Tries the language folder, then the root. A missing file gives a stream over null, which
		// fails on the first read.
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

		return new DataInputStream(is);
	}

	public final InputStream getResourceStream(String filename) throws Exception {
		System.gc();

		System.out.println("Filename: "+filename);
		// Logs each name to the console.
		return this.getClass().getResourceAsStream(filename);
	}

	public final void readFully(InputStream is, byte[] buf) throws Exception {
		// Reads until the buffer is full.
		int read=0;
		do {
			read+=is.read(buf, read, buf.length-read);
		} while( read<buf.length);
	}

	/* Load an indexed data file into the table, unless it is already the loaded one.
	 */
	public final void loadDataFile(String filename) {
		// The same name reuses the loaded table; clearTable resets the name so the next call reads
		// again.
		if(filename.equals(tableName)) return;
		tableName=filename;
		try{
			DataInputStream dis=openResource(tableName);
			readTable(dis);
		} catch (Exception e) {
			tableCount=0;
		} // null ptr or file not found, ocurrs when the file has no matching asset
		System.gc();
	}

	public final void readTable(DataInputStream dis) throws Exception {
		// Format: entry count, then count + 1 unsigned 16-bit offsets, then a payload as long as
		// the last offset. Entry i spans offsets i to i + 1.
		tableCount=dis.readShort();
		indexTable=new int[tableCount+1];
		for(int i=0;i<tableCount+1; i++)indexTable[i]=dis.readShort()&0xFFFF;
		payload=new byte[indexTable[tableCount]];
		readFully(dis, payload);
        dis.close();
	}

	public final void clearTable() {
		tableName=null;
		indexTable=null;
		payload=null;
		System.gc();
	}

	public final byte[] getTableEntry(int index) {
		// Returns a copy of entry index, or null when out of range.
		if(index<tableCount && index >=0) {
			byte[] entry=new byte[indexTable[index+1]-indexTable[index]];
			System.arraycopy(payload, indexTable[index],entry, 0,indexTable[index+1]-indexTable[index]);
			return entry;
		}
		return null;
	}

	/* Inits all data structures used for sprites.
	 */
	public final void initSpriteBuffers() {
		// 32 sprite slots. The 40 pixel buffers come in three sizes: 0 to 12 hold 256 ints, 13 to
		// 25 hold 512 and 26 to 39 hold 1024.
		spriteAlpha=new boolean[32];
		paletteIndex=new int[32];
		activePalettes=new int[32][];
		palettes=new int[32][][];

		// Cached images
		pixelCache=new int[40][256];

		// The cache is splitted in 3 sections of growing size
 		int i=0, size=256;
		for(int j=0, k=0; j<3; j++) {
			k=((j+1)*pixelCache.length/3);
			for(;i<k;i++) pixelCache[i]= new int[size];
			size<<=1;
		}

		// Index and time cache keys
		pixelCacheKeys=new int[80];

		images=new Image[32];
		spriteFrameData=new byte[32][];
		spriteFrameCounts=new int[32];
		spriteBuffersReady=true;
	}

	public final void setClipArea(int x, int y, int w, int h) {
		// drawSprite's visibility test uses these fields. The graphics clip is set only during
		// paint.
		clipX=x;
		clipY=y;
		clipWidth=w;
		clipHeight=h;
		if(graphics!=null)graphics.setClip(x, y, w, h);
	}

	public final void selectSprite(int slot) {
		// The getFrame methods read the table selected here.
		activeSpriteData=spriteFrameData[slot];
	}

	public final int getFrameDy(int frame) {
		return activeSpriteData[frame*6+1];
	}

	public final int getFrameWidth(int frame) {
		return (Math.abs(activeSpriteData[frame*6+2]));
	}

	public final int getFrameHeight(int frame) {
		return (Math.abs(activeSpriteData[frame*6+3]));
	}

	public final void releaseSprite(int slot) {
		// Clear old data
		spriteFrameCounts[slot]=0;
		spriteFrameData[slot]=null;
		activeSpriteData=null;
		images[slot]=null;
		palettes[slot]=null;
		activePalettes[slot]=null;
	}

	/* Load a sprite from its pack file. With slot 0 the first free slot is used, otherwise the given slot is overwritten.
	 */
	public final int loadSprite(String name, int slot) {
		// Read pack
		loadDataFile(name+".spr");
		return loadSpriteData(name, slot);
	}

	public final int loadSpriteData(String name, int slot) {
		// Pack entry 0 is the frame table, with the frame count in its last two bytes; entries 1
		// and up are palettes of big-endian ARGB ints. Without a pack, name.cor and name.png are
		// used with 6 bytes per frame. Slot 0 comes back on failure.
		if(!spriteBuffersReady) initSpriteBuffers();

		// If auto sprite detection, search for a free slot
		if(slot==0)for(slot=1; slot<spriteFrameCounts.length-1 && spriteFrameCounts[slot]!=0;slot++);
		else releaseSprite(slot);

		try{
			if(tableCount!=0) {

				// Read COR file
				spriteFrameData[slot]=getTableEntry(0);
				int size=spriteFrameData[slot].length;
				spriteFrameCounts[slot]=((spriteFrameData[slot][size-2]&0xFF)<<8)+(spriteFrameData[slot][size-1]&0xFF);
				paletteIndex[slot]=0; // Select first color palette

				// Read all palettes
				palettes[slot]=new int[tableCount-1][];
				for(int i=0; i<palettes[slot].length; i++) {
					byte[] buffer=getTableEntry(i+1);
					int[] palette=new int[buffer.length>>2];
					for(int j=0; j<buffer.length; j+=4) {
						palette[j>>2]=readInt(buffer, j);
					}
					palettes[slot][i]=palette;
				}
				activePalettes[slot]=palettes[slot][0];
				clearTable();
			}
		}catch(Exception e) {
			releaseSprite(slot);
		}

		// Fall back to a .cor file and an image
		if(spriteFrameCounts[slot]==0) {
			spriteFrameData[slot]=(loadResource(name+".cor"));
			images[slot]=(loadImage(name));
			if(spriteFrameData[slot]!=null) {
				spriteFrameCounts[slot]=spriteFrameData[slot].length/6;
			}else{
				spriteFrameCounts[slot]=0;
				slot=0;
			}
		}
		clearTable();
		return slot;
	}

	public final void evictCachedSprite(int slot) {
		// Buffers of the slot (key bits 24 and up) are freed, with their use count reset.
		for(int i=39;i>=0;i--)if((pixelCacheKeys[i]>>>24)==slot){pixelCacheKeys[i]=-1;pixelCacheKeys[i+0x28]=0;}
	}

	public final void drawSprite(int slot, int frame, int x, int y) {
		// Frames past the count are skipped. Packed sprites go through the pixel cache, and images
		// through drawRegion.
		if(frame>=spriteFrameCounts[slot]) return;
		byte[] frames=spriteFrameData[slot];
		Image image=images[slot];

		int pos=frame*6;
		x+=frames[pos];
		y+=frames[pos+1];
		int width=(frames[pos+2]);
		int height=(frames[pos+3]);

		if(width==0 || height==0) return;

		int flip=0;
		// Negative sizes mark flipped frames
		if(width<0) {width=-width;flip|=1;}
		if(height<0){height=-height;flip|=2;}

		// Is sprite outside the clip?
		if(x>=clipX+clipWidth || y>=clipY+clipHeight || x+width<=clipX || y+height<=clipY) return;
		int pixelOffset, cacheKey;
		// Requested image is a integer array
		if(image==null) {
			pixelOffset=((frames[pos+4]&0xFF)<<8)+(frames[pos+5]&0xFF); // Image cache handler
			// Bit 16 of the key is free because the pixel offset is 16 bits. It records whether
			// the cached pixels need alpha.
			cacheKey=(slot<<24)+(paletteIndex[slot]<<18)+pixelOffset; // paletteIndex is sprite palette

			// The search starts at buffer 38. Buffer 39 grows to fit oversized frames, with 20%
			// spare.
			int cacheSlot=0x26, leastUsed=0x26, pixelCount=width*height+7;
			try{
				if(pixelCache[0x27].length<pixelCount) pixelCache[0x27]=new int[pixelCount*120/100];
				// Search a cached image, remembering the least used slot
				while(cacheSlot>=0 && pixelCache[cacheSlot].length>=pixelCount && cacheKey!=(pixelCacheKeys[cacheSlot]&(~0x10000))) {
					if(pixelCacheKeys[cacheSlot+0x28]<=pixelCacheKeys[leastUsed+0x28]) leastUsed=cacheSlot;
					cacheSlot--;
				}

				// If even the least-used buffer is too small, buffer 39 takes the frame.
				if(pixelCache[leastUsed].length<pixelCount) leastUsed=0x27;
				// We cannot found exact image, creating new
				if(cacheSlot<0 || pixelCache[cacheSlot].length<pixelCount) {
					decodePixels(frames, pixelOffset, pixelCache[cacheSlot=leastUsed], slot);
					if(processAlpha)cacheKey|=0x10000;
					pixelCacheKeys[cacheSlot]=cacheKey;
					pixelCacheKeys[cacheSlot+0x28]=1;
				}else { // Cached image found
					processAlpha=(pixelCacheKeys[cacheSlot]&0x10000)!=0;
					pixelCacheKeys[cacheSlot+0x28]++;
				}
			} catch (Exception e) {}
			graphics.drawRGB(pixelCache[cacheSlot], 0, width, x, y, width, height, processAlpha);
		}else{
			int srcX=frames[pos+4]+128;
			int srcY=frames[pos+5]+128;

			if(flip==0)graphics.drawRegion(image,srcX,srcY,width, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);

			// Flip sprite horizontally
			else if(flip==1) graphics.drawRegion(image,srcX,srcY,width, height,Sprite.TRANS_MIRROR,x, y, Graphics.TOP | Graphics.LEFT);

			// Flip sprite vertically
			else if(flip==2) graphics.drawRegion(image,srcX,srcY,width, height,Sprite.TRANS_MIRROR_ROT180,x, y, Graphics.TOP | Graphics.LEFT);

			// Rotate sprite 180 deg.
			else if(flip==3) graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_ROT180,x, y, Graphics.TOP | Graphics.LEFT);

		}
	}

	// Decode palette-indexed pixels into an ARGB array
	public final void decodePixels(byte[] src, int offset, int[] out, int slot) {
		int pos=offset;
		// The low nibble of the format picks the pixel size; a high value forces alpha. The count
		// is the number of source bytes. Example: in 2-bit mode, byte 0xE4 gives palette entries
		// 3, 2, 1 and 0.
		int format=src[pos++]&0xFF; // Pixel format
		int count=((src[pos++]&0xFF)<<8)+(src[pos++]&0xFF); // Number of bytes to decode

		int pixel;
		int[] palette;
		int outPos=0;

		palette=activePalettes[slot];
		processAlpha=spriteAlpha[slot]||format>0x10;

		switch(format&0x0F) {
			// 1 bit pixels
			case 1:
				while (count>0){--count;
					pixel=src[pos++]&0xFF;
					out[outPos++]=(palette[pixel>>7]);
					out[outPos++]=(palette[(pixel>>6)&0x01]);
					out[outPos++]=(palette[(pixel>>5)&0x01]);
					out[outPos++]=(palette[(pixel>>4)&0x01]);

					out[outPos++]=(palette[(pixel>>3)&0x01]);
					out[outPos++]=(palette[(pixel>>2)&0x01]);
					out[outPos++]=(palette[(pixel>>1)&0x01]);
					out[outPos++]=(palette[pixel&0x01]);
				}
			break;

			// 2 bit pixels
			case 2:
				while (count>0){--count;
					pixel=src[pos++]&0xFF;
					out[outPos++]=(palette[pixel>>6]);
					out[outPos++]=(palette[(pixel>>4)&0x03]);
					out[outPos++]=(palette[(pixel>>2)&0x03]);
					out[outPos++]=(palette[pixel&0x03]);
				}
			break;
			case 3: // 4 bit pixels, 2 per byte
			case 4:
				while (count>0){--count;
					pixel=src[pos++]&0xFF;
					out[outPos++]=(palette[pixel>>4]);
					out[outPos++]=(palette[pixel&0x0F]);
				}
			break;

			// 8 bit pixels
			case 5:
			case 6:
			case 7:
			case 8:
				while (count>0){--count;
					out[outPos++]=(palette[src[pos++]&0xFF]);
				}
			break;

			// 8bit RLE
			case 9:
				int runColor;
				while (count>0){--count;
					pixel=src[pos++]&0xFF;
					// A byte of 0xC0 or more is a run of byte - 0xBF pixels, 1 to 64, in the
					// colour of the next byte. Example: 0xC3 then 5 gives four pixels of
					// palette[5].
					if(pixel>=0xC0) {
						pixel-=0xBF;
						runColor=palette[src[pos++]&0xFF];
						count--;
						while(pixel>0) {--pixel;
							out[outPos++]=(runColor);
						}
					}else out[outPos++]=(palette[pixel]);
				}
			break;
		}
	}

	public final void selectPalette(int slot, int palette) {
		try{
			// An unknown palette index is ignored after it is stored.
			paletteIndex[slot]=palette;
			activePalettes[slot]=palettes[slot][palette]; // Change palette
		}catch(Exception e) {}
	}

	//UTILS
	public final int getIntProperty(int defaultValue, String property) {
		// Reads an application property as an integer, or the default when it is missing or not a
		// number.
		int ret;
		try {
			ret = Integer.parseInt(game.getAppProperty(property.trim()).trim());
		} catch (Exception e) {
			ret = defaultValue;
		}
		return ret;
	}

	public final boolean getBoolProperty(boolean defaultValue, String property) {
		// Any nonzero integer is true.
		boolean ret;
		try {
			ret = Integer.parseInt(game.getAppProperty(property.trim()).trim()) != 0;
		} catch (Exception e) {
			ret = defaultValue;
		}
		return ret;
	}

	public final String getStringProperty(String defaultValue, String property) {
		// A blank property also gives the default.
		String ret;
		try {
			ret = game.getAppProperty(property.trim()).trim();
			if (ret.equals("")) ret = defaultValue;
		} catch (Exception e) {
			ret = defaultValue;
		}
		return ret;
	}

	public final void loadConfig() {
		int count, key;
		String text;
		short value;

		// Format: entry count, then for each entry an unsigned key whose bit 0x1000 means a UTF
		// string value, otherwise a short. The low 12 bits name the setting, and an empty string
		// becomes null.
		DataInputStream dis = openResource("g.mcfg");
		try {
			count = dis.readShort();
			while (count > 0) {
				text="";value=0;
				key = dis.readUnsignedShort();
				if ((key & 0x1000) == 0) value = dis.readShort();
				else if ((text = dis.readUTF()).equals("")) text = null;
				switch (key & 0xFFF) {
					case 1: this.moreGamesEnabled = value != 0; break;
					case 2: this.moreGamesMessageEnabled = value != 0; break;
					case 3: this.moreGamesGoToUrl = value != 0; break;
					case 4: this.moreGamesMessageId=value; break;
					case 5: this.moreGamesMessage= text; break;
					case 6: this.moreGamesUrl= text; break;
					case 7: this.exitOnLink = value != 0;break;
					case 9: this.logosSequence=value;break;
					case 10: this.moreGamesPromotion=value!=0;break;
					case 11: this.cheatsEnabled = value != 0; break;
				}
				--count;
			}
		} catch (Exception ex) { }
		try { dis.close(); } catch (Exception ex) { }

		// Application properties override the config file values
		moreGamesPromotion=getBoolProperty(moreGamesPromotion, "cfgMoreGamesPromotionScreen");
		moreGamesUrl=getStringProperty(moreGamesUrl, "cfgMoreGamesURL");
		moreGamesGoToUrl=getBoolProperty(moreGamesGoToUrl, "cfgMoreGamesGoToURL");
		moreGamesEnabled=getBoolProperty(moreGamesEnabled, "cfgMoreGames");
		moreGamesMessageEnabled=getBoolProperty(moreGamesMessageEnabled, "cfgMoreGamesShowMessage");
		moreGamesMessageId=getIntProperty(moreGamesMessageId, "cfgMoreGamesMessageID");
		logosSequence=getIntProperty(logosSequence, "cfgLogosSequence");
		moreGamesMessage=getStringProperty(moreGamesMessage, "cfgMoreGamesMessage");
		cheatsEnabled=getBoolProperty(cheatsEnabled, "cfgCheats");

	}

   // A full refresh in the flow state repaints the level, whole, when one is being played
   public final void refreshGame() {
      if (this.subState == 42) {
         this.gameRedraw = true;
      }

      this.markAllDirty();
   }

   // Runs menu screen n in the menu state until a command leaves it, then puts the state back
   public final void showMenu(int screen) {
      this.pushState();
      this.changeScreen(screen);
      this.pumpFrames();
      this.popState();
   }

   // The level clock leaves out the time until its next frame
   public final void pauseTimer() {
      this.frameSkipped = true;
   }

   public final void requestRepaint() {
      this.fullRefresh = true;
   }

   // Current and pending input are cleared once this frame's update has run
   public final void resetInput() {
      this.clearInput = true;
   }

   // While the game runs, hiding the canvas pauses it
   public final void setGameRunning(boolean running) {
      this.inGame = running;
   }

   // Drops the menus' header and dialog so the level shows on its own
   public final void showGame(boolean visible) {
      if (visible) {
         this.releaseMenuBackdrop();
      }
   }
}
