import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public Game game;
    public boolean dialogOpen;
    public int keyCode;
    public boolean exitRequested = false;
    public boolean dirty = false;
    public boolean visible;
    public boolean enabled;
    public int savedScreen = -1;
    public boolean active;
    public static Graphics graphics;
    public boolean active2;
    public int baseValue = 0;
    public int lastTouchY = 0;
    public int screenId = -1;
    public Image background;
    public int dirX;
    public int drop;
    public int dialogY;
    public int cursorY3;
    public int busy;
    public int lastDirX;
    public int lastKey;
    public int keyCount = 0;
    public int blinkPhase = 0;
    public int menuX;
    public int menuY;
    public int lastKey2;
    public int cursorCol;
    public Font font;
    public int fontId;
    public int gaugeY;
    public int columnWidth;
    public int lineHeight;
    public int charBase;
    public int charSpacing;
    /**
     * Keeps bits 8 to 11 of the clock, a value from 0 to 15.
     */
    public int randomSeed = (int) (System.currentTimeMillis() >> 8 & 15L);
    public int screenWidth = getWidth();
    public int screenHeight = getHeight();
    public int borderWidth = 2;
    public VolumeControl volumeControl;
    public int hintHeight = 0;
    public int animFrame;
    public int animLimit;
    public byte[] wordBuffer;
    public int colOffset;
    public int selectedCommand;
    public int backgroundHeight;
    public Image iconImage;
    public String currentTitle;
    public int actionIndex;
    public String message = "";
    public int boxX2;
    public int boxY2;
    public int boxWidth;
    public int boxHeight;
    public boolean confirmed;
    public boolean menuOpen = false;
    public boolean soundEnabled = true;
    public boolean musicEnabled = true;
    public byte difficulty = 1;
    public String helpText;
    public String[][] stringTable;
    public Image backgroundImage4;
    public int formId = 0;
    public String[][] choiceLabels;
    public String resourcePrefix = "/";
    public int bonusValue;
    public int bonusMax;
    public String[][] altGrid = (String[][]) null;
    public String[] statusLines = null;
    public int backgroundColor;
    public int historyIndex = 0;
    /**
     * Sixteen {formKind, colOffset} pairs, used as a ring by pushScreen and popScreen.
     */
    public int[][] historyStack = new int[16][2];
    public String[] helpTitles;
    public String[] helpLines;
    public int formKind;
    public Image headerImage;
    public boolean needsClear;
    public boolean nameEntered;
    public boolean hasLink = false;
    public int blinkTimer;
    public int currentScore;
    public int bestTotal;
    public int levelNumber;
    public int packetCount;
    public int packetLimit;
    public int exitCode = 0;
    public boolean fadeIn = false;
    public boolean moreGamesMessageEnabled = true;
    public boolean linkOption = false;
    public boolean moreGamesPromotion = false;
    public int menuOffset = 0;
    public String fileName = "";
    public String fileLabel = "";
    public boolean exitOnLink = false;
    public int gameMode = 0;
    public boolean hasHeaderImage = false;
    public int bestRound = 0;
    public int bestRoundOther = 0;
    public int flashIndex = 0;
    public int[] lineStarts;
    public int[] lineEnds;
    public int bestTime = 0;
    public int playCount = 0;
    public int markNow = -1;
    public int rankB = -1;
    public int markBuffer = -1;
    public int rankD = -1;
    /**
     * One flag per level, where zero means locked. Exactly six are persisted.
     */
    public byte[] unlockFlags = {0, 0, 0, 0, 0, 0};
    public boolean keyRepeat = false;
    public String[] highScoreNames;
    public String[] highScoreNamesOther;
    public int[] highScores;
    public int[] highScoresOther;
    public boolean confirmExit = false;
    public boolean allRoundsDone = false;
    public boolean inGame = false;

    public final void paintScreen() {
        screenWidth = getWidth();
        screenHeight = getHeight();

        switch (this.screenId) {
            case 0:
                fillRectColor(this.backgroundColor, 0, 0, this.screenWidth, this.screenHeight);
                break;
            case 1:
                setFont(createDefaultFont());
                setClipRect(0, this.screenHeight / 2, this.screenWidth, this.screenHeight / 2);
                drawLines(this.stringTable[13], 0, 0, 16777215, 10);
                break;
            case 2: {
                this.menuOpen = true;
                this.prepareMenu();
                // The bar is three quarters of the box width and starts one eighth in, so it is
                // centred. A box 160 wide gives a 120-pixel bar at x + 20.
                int barWidth = this.boxWidth - this.boxWidth / 4;
                int barX = this.boxX2 + this.boxWidth / 8;
                int barY = this.boxY2 + (this.boxHeight - this.boxHeight / 4);
                int fillColor = 16777215;
                int trackColor = 8553084;
                int filled = scaleValue(this.animFrame, this.animLimit, barWidth);

                fillRectColor(trackColor, barX, barY, barWidth, 4);
                fillRectColor(fillColor, barX, barY, filled, 4);
                break;
            }
            case 4: {
                int headerHeight = 0;
                fillRectColor(this.backgroundColor, 0, 0, this.screenWidth, this.screenHeight);
                if (this.backgroundImage4 != null) {
                    drawImageCentered(this.backgroundImage4);
                    headerHeight = this.backgroundImage4.getHeight();
                }

                if (this.bonusMax != 0) {
                    int fillColor = 16544796;
                    int trackColor = 8553084;
                    // Subtraction binds tighter than the shift, so this centres the 103-pixel bar.
                    // A width of 240 puts it at x = 68.
                    int barX = this.screenWidth - 103 >> 1;
                    int barY = this.screenHeight / 2 + headerHeight + 11;
                    int filled = scaleValue(this.bonusValue, this.bonusMax, 103);
                    fillRectColor(trackColor, barX, barY, 103, 4);

                    fillRectColor(fillColor, barX, barY, filled, 4);
                }
                break;
            }
            case 5:
                fillRectColor(this.backgroundColor, 0, 0, this.screenWidth, this.screenHeight);
                if (this.backgroundImage4 != null) {
                    drawImageCentered(this.backgroundImage4);
                }

                try {
                    handleMenuAction(1);
                    setClipRect(0, 0, this.screenWidth, this.screenHeight);
                    String[] lines = wrapLines(this.statusLines, this.screenWidth - (this.screenWidth >> 4));
                    // This centres the text block vertically. Four lines of 20 on a 320-pixel
                    // screen start at y = 120.
                    int lineY = this.screenHeight - lines.length * this.lineHeight >> 1;

                    for (int line = 0; line < lines.length; ++line) {
                        drawText(lines[line], 0, lineY, 16777215, 2);
                        lineY += this.lineHeight;
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            case 6: {
                setClipRect(0, 0, this.screenWidth, this.screenHeight);
                drawFrame(0, this.screenHeight);
                this.handleMenuAction(3);
                int top = (this.screenHeight - (this.lineHeight + this.background.getHeight())) / 2;
                if (this.bonusMax != 0) {
                    int barX = this.screenWidth - this.background.getWidth() >> 1;
                    // This writes back the clamped value, so bonusValue stays capped after
                    // painting.
                    if (this.bonusValue > this.bonusMax) {
                        this.bonusValue = this.bonusMax;
                    }

                    int filled = scaleValue(this.bonusValue, this.bonusMax, 76);
                    drawText(this.stringTable[13][0], 0, top, this.cursorCol, 2);
                    drawImageAt(this.background, barX, top + this.lineHeight);
                    fillRectColor(16777215, barX + 9, top + this.lineHeight + 7, filled, 4);
                }
                break;
            }
            default:
                break;
        }

        // The reduced height lasts only until the next paint, because both sizes are reloaded from
        // the canvas at the top.
        if (this.formId != 0) {
            this.screenHeight -= this.hintHeight;
        }

    }

    public final void showSplash() {
        loadSplash(true);
    }

    public final void loadSplash(boolean withHeader) {

        // The header is loaded only when asked for and not already held.
        if (withHeader && this.headerImage == null) {
            this.headerImage = loadImage("caratula");
        }

        ensureLayoutData();
        this.layoutCenteredDialog();

    }

    public final void releaseSplash() {
        // Collection runs both before and after the header and dialog are released.
        System.gc();
        this.headerImage = null;

        this.closeDialog();
        System.gc();
    }

    public final void changeScreen(int screen) {
        this.showScreen(screen, 0);
    }

    public final void showScreen(int kind, int selection) {
        this.dirty = true;
        this.nameEntered = false;
        this.formKind = kind;
        this.beginScreen();
        this.blinkPhase = 1;
        this.resetTitle();

        // Rows built with addOptionRowAt and addOptionAt carry packed commands. For example,
        // 131073 is action 1 with argument 2, which opens screen 2.
        switch (kind) {
            case 0:
                this.backgroundHeight = 50;
                this.clearOptions();
                this.addOptionRowAt(0, this.stringTable[0], 1048577);
                this.addOptionRowAt(0, this.stringTable[17], 131073);
                this.addOptionRowAt(0, this.stringTable[8], 65537);
                this.addOptionRowAt(4352, this.stringTable[9], 3);
                // The extra row appears only when fadeIn is set. Promotion takes precedence and
                // uses action 10. Otherwise a usable link or the message setting gives action 12
                // and sets hasLink.
                if (fadeIn) {
                    if (moreGamesPromotion) {
                        this.addOptionRowAt(0, this.stringTable[29], 10);
                    } else if ((linkOption && !fileLabel.equals("")) || moreGamesMessageEnabled) {
                        this.addOptionRowAt(0, this.stringTable[29], 12);
                        hasLink = true;
                    }
                }

                this.addOptionRowAt(0, this.stringTable[12], 4);
                this.layoutForm(1, selection, -5, -5);
                this.queueButtons(0, 2);
                return;
            case 1:
                if (this.formId != 42) {
                    backgroundHeight = 50;
                }
                this.clearOptions();

                // Every topic except the last one gets a help row. The last is replaced by a row
                // that opens the level list (screen 18).
                for (int row = 0; row < this.stringTable[32].length - 1; ++row) {
                    this.addOptionAt(4352, this.stringTable[32][row], 2);
                }
                this.addOptionAt(4352, this.stringTable[33][0], 1179649);
                this.layoutForm(1, selection, -10, -5);

                if (this.formId == 42) {
                    this.queueButtons(3, 17);
                    return;
                }
                this.queueButtons(1, 17);
                return;
            case 2:
                this.backgroundHeight = 50;
                this.clearOptions();
                this.appendRow(4096, this.stringTable[3], 6, this.soundEnabled ? 1 : 0);
                this.appendRow(4096, this.stringTable[5], 7, this.musicEnabled ? 1 : 0);
                this.addOptionRowAt(0, this.stringTable[62], 21);
                this.layoutForm(1, selection, -10, -5);
                this.queueButtons(1, 2);
                return;
            case 3:
                this.backgroundHeight = 50;
                this.clearOptions();
                this.addOptionRowAt(0, this.stringTable[2], 9);

                this.appendRow(4096, this.stringTable[3], 6, this.soundEnabled ? 1 : 0);
                this.appendRow(4096, this.stringTable[5], 7, this.musicEnabled ? 1 : 0);
                this.addOptionRowAt(0, this.stringTable[8], 65537);
                this.addOptionRowAt(0, this.stringTable[10], 22);
                this.addOptionRowAt(0, this.stringTable[11], 5);

                this.layoutForm(1, selection, -5, -5);
                this.queueButtons(0, 2);
                break;
            case 4:
                this.backgroundHeight = 50;

                this.currentTitle = this.helpTitles[0];
                this.clearOptions();
                this.addOptions(0, this.helpLines);
                if (formId == 44) {
                    this.layoutForm(2, selection, -5, 13);
                    this.queueButtons(0, 4);
                    return;
                }
                this.layoutForm(2, selection, -11, -5);
                if (this.currentTitle.equals(stringTable[9][0]) && formId != 42) {
                    this.queueButtons(1, 0);
                    return;
                }
                this.queueButtons(3, 0);
                return;
            case 6:
            case 22:
                if (kind == 22) {
                    currentTitle = stringTable[51][0];
                } else {
                    currentTitle = stringTable[27][0];
                }
                if (formKind == 6) {
                    layoutForm(3, selection, 23, 14);
                    queueButtons(5, 14);
                } else {
                    layoutForm(3, selection, 1376257, 14);
                    queueButtons(3, 14);
                }
                pumpFrames();
                if (this.nameEntered) {
                    this.message = this.message.trim();
                    if (this.message.length() > 0) {
                        if (kind == 22) {
                            // look the entered text up in the code list
                            int code;
                            // The loop stops at the first code equal to the upper-cased text. If
                            // nothing matches, code ends equal to the list length.
                            for (code = 0; code < stringTable[52].length
                                    && !this.message.toUpperCase().equals(stringTable[52][code]); ++code) {
                            }
                            levelNumber = 1;
                            if (code < stringTable[52].length) {
                                // Code index 0 starts at level 5 and index 2 at level 13. Each
                                // code skips ahead four levels.
                                levelNumber = 5 + 4 * code;
                                formId = 40;
                                active2 = true;
                                return;
                            }
                        } else {
                            if (message.equals("")) {
                                this.message = "PEA";
                            }
                            this.helpText = this.message;
                        }
                    }
                    // Reached only when no code matched or the text was empty: the level stays 1
                    // and the player returns to screen 21 without a history entry.
                    if (kind == 22) {
                        showPopup(null, stringTable[70], 0, 4);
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
                this.addOptions(0, this.stringTable[14]);

                this.layoutForm(2, selection, -5, -5);
                // The list is presented once before the icon and extra text load. It is then laid
                // out again as kind 4.
                presentFrame();

                this.iconImage = loadImage("i1");

                try {
                    // If the "mg" table cannot be read, the existing text in that slot stays.
                    this.stringTable[16][10] = loadStringTable("mg")[2][0];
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
                // Each choice row packs its index into the argument of action 19. Column 2 later
                // becomes the resource prefix, so "x" gives "/x_".
                for (int row = 0; row < this.choiceLabels.length; ++row) {
                    this.addOptionAt(0, this.choiceLabels[row][0], 19 | row << 16);
                }

                this.layoutForm(1, selection, -5, -5);
                this.stringTable[16][2] = this.choiceLabels[this.colOffset][1];
                this.queueButtons(0, 2);
                return;
            case 16:
                this.backgroundHeight = 50;
                this.clearOptions();
                keyRepeat = false;

                this.levelNumber = 1;
                this.gameMode = 0;

                this.addOptionAt(0, this.stringTable[31][0], 1114113);
                this.addOptionAt(0, this.stringTable[31][1], 1114113);
                this.addOptionAt(0, this.stringTable[31][2], 17);
                this.addOptionAt(0, this.stringTable[31][3], 1376257);
                this.layoutForm(1, selection, 1, -5);
                this.queueButtons(1, 2);
                return;
            case 17: {
                this.backgroundHeight = 50;
                this.currentTitle = this.stringTable[31][this.gameMode];
                this.clearOptions();

                // Game mode 0 lists lineStarts and any other mode lists lineEnds, one row per
                // round, numbered from 1.
                int[] times = (this.gameMode == 0) ? this.lineStarts : this.lineEnds;

                for (int row = 0; row < times.length; ++row) {
                    this.appendRow(0, new String[]{this.stringTable[48][0] + (row + 1), "" + times[row]}, 0, 0);
                }
                this.layoutForm(5, selection, 1048577, 17);

                // The starting row is the best round reached, or the current level once that mode
                // is finished. A negative value is raised to 0, and level 1 maps to row 0.
                if (this.gameMode == 0) {
                    this.colOffset = this.bestRound;
                    if (this.allRoundsDone) {
                        this.colOffset = this.levelNumber - 1;
                    }
                } else {
                    this.colOffset = this.bestRoundOther;
                    if (this.inGame) {
                        this.colOffset = this.levelNumber - 1;
                    }
                }
                if (this.colOffset <= 0) {
                    this.colOffset = 0;
                }
                this.queueButtons(3, 2);
                return;
            }
            case 18:
                this.backgroundHeight = 50;

                this.currentTitle = stringTable[33][0];

                this.clearOptions();

                for (int level = 1; level < 7; ++level) {
                    this.addOptionAt(0, this.stringTable[33][0] + " " + level, 20);
                }

                this.layoutForm(1, selection, -10, -5);
                this.queueButtons(3, 17);
                return;
            case 19:
            case 20: {
                String[][] history = this.loadStringTable("history");

                this.backgroundHeight = 50;

                this.clearOptions();
                this.hasHeaderImage = true;
                // Screen 20 picks its header and text by whether markNow is at least 1. Screen 19
                // uses level / 5, so levels 1 to 4 use row 0, and 5 to 9 use row 1.
                if (this.formKind == 20) {
                    if (this.markNow >= 1) {
                        // The old header is dropped before the next one loads, so both images are
                        // never held at once.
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
                    this.addOptions(0, history[this.levelNumber / 5]);
                    this.layoutForm(2, selection, -5, 17);
                }
                this.queueButtons(0, 4);
                return;
            }
            case 21:
                this.backgroundHeight = 50;
                this.clearOptions();

                this.currentTitle = stringTable[53][0];

                this.addOptionAt(0, this.stringTable[18][0], 17);
                this.addOptionAt(0, this.stringTable[50][0], 1441793);

                this.layoutForm(1, selection, 1048577, -5);

                this.queueButtons(3, 2);
                return;
            default:
                break;
        }

    }

    public final void popCurrentScreen() {
        this.pushScreen(false);
    }

    /**
     * With false, the current screen and its selection are recorded in a 16-slot ring. A
     * seventeenth push overwrites the oldest entry. With true, the screen is torn down without
     * being recorded, so back will skip it.
     */
    public final void pushScreen(boolean dontPush) {
        if (!dontPush) {
            this.historyStack[this.historyIndex][0] = this.formKind;
            this.historyStack[this.historyIndex][1] = this.colOffset;
            ++this.historyIndex;
            if (this.historyIndex >= this.historyStack.length) {
                this.historyIndex -= this.historyStack.length;
            }
        }
        this.queueButtons(0, 0);
        this.resetScreen();
        this.refreshScreen();
    }

    public final void popScreen() {
        // historyIndex points at the next free slot. The command handler always pushes the current
        // screen just before calling this, so stepping back two reaches the screen before it. From
        // index 1 this gives -1, which wraps to 15. The index stays on that slot, so the next push
        // overwrites it.
        this.historyIndex -= 2;
        if (this.historyIndex < 0) {
            this.historyIndex += this.historyStack.length;
        }

        this.showScreen(this.historyStack[this.historyIndex][0], this.historyStack[this.historyIndex][1]);
    }

    public final void handleCommand(int command) {
        // the high half carries the command's argument
        int arg = command >> 16;
        if (command >= 0) {
            command &= 65535;
        }

        switch (command) {
            case -11:
                if (formId != 42) {
                    this.loadSplash(true);
                }
                break;
            case -10:
                break;
            case 1:
                // Locked entries on screen 16 lie past flashIndex. A nonzero argument means the
                // row would open another screen, so a notice is shown instead.
                if (formKind == 16 && colOffset > flashIndex && arg != 0) {
                    showPopup(null, new String[]{stringTable[66][this.colOffset - 1]}, 0, 4);
                    pumpFrames();
                    return;
                }
                this.popCurrentScreen();
                this.changeScreen(arg);
                return;
            case 3:
            case 2: {
                // Read before the screen is pushed and reset, because that reset may change the
                // selection.
                int selected = this.colOffset;
                this.popCurrentScreen();
                this.startLoading(2);
                String[][] help = this.loadStringTable("help");
                this.advanceLoading();
                // Help row 0 is the general page, and row n+1 belongs to entry n of the topic
                // list. Level pages start at row 4 in the level case.
                if (command == 3) {
                    this.helpTitles = new String[]{this.stringTable[9][0]};
                    this.helpLines = help[0];
                } else {
                    this.helpTitles = new String[]{this.stringTable[32][selected]};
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
                showDialog(stringTable[15][0], null, 7, 6);
                this.pumpFrames();
                this.presentFrame();

                if (this.confirmed) {
                    this.popCurrentScreen();
                    this.formId = 35;
                    return;
                }
                return;
            case 5:
                showDialog(stringTable[15][0], null, 7, 6);
                this.pumpFrames();
                this.presentFrame();
                if (this.confirmed) {
                    this.lastTouchY = this.baseValue;
                    this.exitCode = 2;
                    this.popCurrentScreen();

                    this.active2 = true;

                    this.queueButtons(0, 0);
                    return;
                }
                return;
            case 6:
                // When sound is turned back on, a preview is played. The options screen (2) and
                // the pause screen (3) use different sounds.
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
                this.musicEnabled = this.getSelectedChoice() != 0;

                if (this.musicEnabled) {
                    this.vibrate(300);
                    return;
                }
                return;
            case 8:
                this.difficulty = (byte) this.getSelectedChoice();
                return;
            case 9:
                stopSound();

                pushScreen(true);
                this.queueButtons(packetCount, packetLimit);
                this.active2 = true;
                markAllDirty();
                return;
            case 10:
                this.popCurrentScreen();
                this.changeScreen(8);
                return;
            case 12: {
                String link = this.fileLabel;
                String text = this.fileName;
                if (link == null) {
                    link = "";
                }

                if (text == null) {
                    text = "";
                }
                // An exception from the platform request turns linkOption off, so the main menu
                // stops treating the link as available.
                if (this.linkOption && !link.equals("")) {
                    try {
                        this.stopSound();
                        ((MIDlet) this.game).platformRequest(link);
                        if (exitOnLink) {
                            ((MIDlet) this.game).notifyDestroyed();
                        }

                        this.active2 = true;
                        this.exitRequested = true;
                    } catch (Exception e) {
                        this.linkOption = false;
                        this.playSound(0, 0);
                    }

                }

                if (!this.moreGamesMessageEnabled && !this.moreGamesPromotion) {
                    return;
                }
                String[] lines = new String[]{text};

                // With no file name, the text comes from row menuOffset of the "mg" table. If that
                // load fails, the lines stay as the single empty or given string.
                if (this.fileName.equals("")) {
                    try {
                        lines = this.loadStringTable("mg")[this.menuOffset];
                    } catch (Exception e) {
                    }
                }

                if (this.hasLink) {
                    this.showPopup(null, lines, 1, 0);
                } else {
                    this.showPopup(null, lines, 3, 0);
                }

                this.pumpFrames();
                // hasLink is set only while building the main menu, and is cleared once its popup
                // has been shown.
                this.hasLink = false;
                return;
            }
            case 14:
                this.nameEntered = true;
            // Action 14 falls through on purpose. It marks the name as entered, then leaves the
            // screen exactly like action 13.
            case 13:
                this.pushScreen(true);
                this.active2 = true;
                return;
            case 17:
                if (this.formKind == 16 && this.colOffset > flashIndex) {
                    showPopup(null, new String[]{stringTable[66][1]}, 0, 4);
                    this.pumpFrames();
                    return;
                }
                if (this.colOffset == 2 && this.formKind == 16) {
                    this.showChoiceDialog(
                        stringTable[53][0],
                        new String[][]{
                            { highScoreNames[0] + ":", "" + highScores[0]},
                            { highScoreNames[1] + ":", "" + highScores[1]},
                            { highScoreNames[2] + ":", "" + highScores[2]},
                        },
                        3, 4);
                    this.pumpFrames();
                    if (this.confirmed) {
                        this.pushScreen(this.hasHeaderImage);
                        this.active2 = true;
                        return;
                    }
                    return;
                }
                this.pushScreen(this.hasHeaderImage);
                this.active2 = true;
                return;
            case 19:
                this.altGrid = null;

                this.resourcePrefix = "/" + this.choiceLabels[arg][2] + "_";
                this.pushScreen(true);
                this.active2 = true;
                return;
            case 20: {
                int level = this.colOffset;
                // A zero flag means the level is locked. The six levels listed on screen 18 map to
                // indexes 0 to 5.
                if (this.unlockFlags[level] == 0) {
                    showPopup(null, new String[]{stringTable[67][level]}, 0, 4);
                    this.pumpFrames();
                    return;
                }
                this.popCurrentScreen();
                this.startLoading(2);
                String[][] help = this.loadStringTable("help");
                this.advanceLoading();
                this.helpTitles = new String[]{this.stringTable[33][0] + " " + (level + 1)};
                this.helpLines = help[4 + level];
                this.advanceLoading();
                this.pushScreen(true);
                this.endLoading();
                this.changeScreen(4);
                System.gc();
                return;
            }
            case 21:
                // Confirming clears the 20-entry time tables and the marks, play count and best
                // time. High scores and unlock flags are left unchanged. Nothing is saved here.
                this.showDialog(this.stringTable[62][0] + "?", this.stringTable[63], 7, 6);
                this.pumpFrames();

                if (this.confirmed) {
                    this.showDialog(this.stringTable[62][0], this.stringTable[64], 0, 4);
                    this.pumpFrames();
                    for (int i = 0; i < this.lineStarts.length; ++i) {
                        this.lineStarts[i] = 0;
                        this.lineEnds[i] = 0;
                    }
                    this.markNow = -1;
                    this.markBuffer = -1;
                    this.rankB = -1;
                    this.rankD = -1;

                    this.playCount = 0;
                    this.bestTime = 0;
                    return;
                }
                return;
            case 22:
                this.showDialog(this.stringTable[15][0], null, 7, 6);
                this.pumpFrames();
                if (this.confirmed) {
                    this.pushScreen(true);
                    this.active2 = true;
                    this.formId = 41;
                    this.currentScore = 0;
                    return;
                }
                return;
            case 23:
                this.confirmExit = true;
                return;
            default:
                return;
        }
        // Only -11 and -10 reach this point. Every other case returns. Pushing the current screen
        // and then popping two slots goes back to the previous screen.
        this.popCurrentScreen();
        this.popScreen();
    }

    public final boolean checkPendingCommand() {
        if (this.handleInput()) {
            this.handleCommand(this.selectedCommand);
        }

        // This always reports false, whether or not a command was handled.
        return false;
    }

    public final void updateFrame() {
        this.paintMenu();
        if (this.needsClear) {
            this.fillRgbRect(Integer.MIN_VALUE, 0, 0, this.screenWidth, this.screenHeight);
        }
    }

    /**
     * When no stored record exists, or its checksum does not match, the current in-memory values
     * are written back as the new record.
     */
    public final void loadSettings() {
        byte[] prefs;
        if ((prefs = persistRecord((byte[]) null)) == null) {
            this.saveSettings();
            return;
        }

        try {

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(prefs, 0, prefs.length));
            byte checksum = 0;

            int i = 1;
            // The checksum is the sum of every byte after the first, kept to 8 bits by letting the
            // byte wrap. Bytes 100 and 100 give 200, which wraps to -56, the same value
            // saveSettings stores in byte 0.
            for (final int length = prefs.length; i < length; ++i) {
                checksum += prefs[i];
            }
            if (checksum != in.readByte()) {
                this.saveSettings();
                return;
            }

            this.soundEnabled = in.readByte() != 0;
            this.musicEnabled = in.readByte() != 0;
            this.borderWidth = in.readByte();
            // Only the upper bound is enforced. A stored value above 2 is cut to 2.
            if (this.borderWidth > 2) {
                this.borderWidth = 2;
            }

            this.difficulty = in.readByte();

            this.highScoreNames = new String[3];
            this.highScoreNamesOther = new String[3];
            this.highScores = new int[3];
            this.highScoresOther = new int[3];
            for (i = 0; i < this.highScores.length; ++i) {
                highScoreNames[i] = in.readUTF();
                highScoreNamesOther[i] = in.readUTF();
                highScores[i] = in.readInt();
                highScoresOther[i] = in.readInt();
            }
            for (i = 0; i < this.unlockFlags.length; ++i) {
                this.unlockFlags[i] = in.readByte();
            }
            this.bestRound = in.readInt();
            this.bestRoundOther = in.readInt();
            this.flashIndex = in.readInt();

            // These 40 ints sit in the middle of the record, so they must be read here even when
            // the arrays are unused. The inner catch keeps a failure in them from dropping the
            // later fields.
            try {
                for (i = 0; i < 20; ++i) {
                    this.lineStarts[i] = in.readInt();
                }
                for (i = 0; i < 20; ++i) {
                    this.lineEnds[i] = in.readInt();
                }
            } catch (Exception e) {
            }
            this.bestTime = in.readInt();
            this.playCount = in.readInt();

            this.markNow = in.readInt();
            this.markBuffer = in.readInt();
            this.rankB = in.readInt();
            this.rankD = in.readInt();

            this.allRoundsDone = in.readBoolean();
            this.inGame = in.readBoolean();
            this.bestTotal = in.readInt();

        } catch (Exception e) {
        }
    }

    public final void saveSettings() {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        DataOutputStream out = new DataOutputStream(baos);
        try {

            // The fields below must be written in exactly the order loadSettings reads them. Any
            // field added, dropped or moved has to change in both methods, or stored data will no
            // longer match its checksum or its layout.
            int checksum = 0;
            // placeholder for the checksum, filled in below
            out.writeByte(checksum);

            out.writeByte(this.soundEnabled ? 1 : 0);
            out.writeByte(this.musicEnabled ? 1 : 0);
            out.writeByte(this.borderWidth);
            out.writeByte(this.difficulty);

            // This expects three names and three scores in each table. If a value is missing, the
            // exception is caught and no record is persisted.
            for (int i = 0; i < 3; ++i) {
                out.writeUTF(highScoreNames[i]);
                out.writeUTF(highScoreNamesOther[i]);
                out.writeInt(highScores[i]);
                out.writeInt(highScoresOther[i]);
            }
            // Exactly six unlock bytes are written, matching the length of unlockFlags read back
            // in loadSettings.
            for (int i = 0; i < 6; ++i) {
                out.writeByte(unlockFlags[i]);
            }

            out.writeInt(this.bestRound);
            out.writeInt(this.bestRoundOther);
            out.writeInt(this.flashIndex);

            try {
                for (int i = 0; i < 20; ++i) {
                    out.writeInt(this.lineStarts[i]);
                }
                for (int i = 0; i < 20; ++i) {
                    out.writeInt(this.lineEnds[i]);
                }
            } catch (Exception e) {
            }
            out.writeInt(this.bestTime);
            out.writeInt(this.playCount);
            out.writeInt(this.markNow);
            out.writeInt(this.markBuffer);
            out.writeInt(this.rankB);
            out.writeInt(this.rankD);

            out.writeBoolean(this.allRoundsDone);
            out.writeBoolean(this.inGame);
            out.writeInt(this.bestTotal);

            byte[] res = baos.toByteArray();
            // The int sum is cast to byte only at the end. Its low 8 bits match the wrapping byte
            // sum in loadSettings, so both sides agree even once the total passes 127.
            for (int i = 1, length = res.length; i < length; ++i) {
                checksum += res[i];
            }
            res[0] = (byte) checksum;
            this.persistRecord(res);
        } catch (Exception e) {
        }
    }

    public final void checkTimeout() {
        // While drop stays at 10 and differs from lastKey, each call adds another 5000 points.
        if (this.drop == 10) {
            if (this.drop != this.lastKey) {
                this.exitCode = 1;
                this.currentScore += 5000;
            }
        }
    }

}
