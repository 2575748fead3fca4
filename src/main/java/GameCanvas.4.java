import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs the whole game flow: loading, splash screens, menus, dialogs, levels, scores
 * and awards. Most progress is driven by the numbered `state` field in updateState().
 */
public final class GameCanvas extends Canvas implements Runnable {
    public Game game;
    public boolean running;
    public int keyStates;
    public boolean exitRequested = false;
    public boolean paused = false;
    public boolean hidden;
    public boolean dialogDismissed;
    public boolean keyRepeat;
    public boolean repaintPending;
    public static Graphics graphics;
    public boolean confirmed;
    public int nextMode = 0;
    public int mode = 0;
    public int keyX;
    public int keyFire;
    public int keyY;
    public int keyCode;
    public int lastKeyCode;
    public int keyRepeatTimer;
    public int keyXHeld;
    public int keyYHeld;
    public int keyFireHeld;
    public int displayMode = 0;
    public int softKeyCode;
    public boolean initialized;
    public int cursorX;
    public int cursorY;
    public int textColor;
    public int highlightColor = 16711680;
    public int backgroundColor;
    public int borderColor;
    public int shadowColor;
    public int selectColor;
    public Font font;
    public int fontStyle;
    public int fontSize;
    public int fontHeight;
    public int charWidth;
    /**
     * Seed drawn from the clock; bits 8 to 11 of the millisecond count give a value from 0 to 15.
     */
    public int randomSeed = (int) (System.currentTimeMillis() >> 8 & 0xfL);
    public int screenWidth = getWidth();
    public int screenHeight = getHeight();
    public boolean clearPending = false;
    public Image pendingImage;
    public int musicIndex = 2;
    public int frameDelay = 30;
    public int soundSetting = -1;
    public int leftSoftKey;
    public int rightSoftKey;
    public boolean pauseScreenShown = false;
    public int headerHeight = 0;
    public boolean gameVisible = false;
    public Image bufferImage;
    public Image foregroundImage;
    public int boardX;
    public int boardY;
    public int boardWidth;
    public int boardHeight;
    public int cellSize;
    public int cursorColumn;
    public int cursorRow;
    public int animFrame;
    public int animTimer;
    public int dialogX;
    public int dialogY;
    public int dialogWidth;
    public int dialogHeight;
    public int contentX;
    public int contentY;
    public int contentWidth;
    public int contentHeight;
    public int textAreaX;
    public int textAreaY;
    public int textAreaWidth;
    public int textAreaHeight;
    public int scrollLine;
    public int visibleLines;
    public String[] dialogLines;
    public int titleHeight;
    public String dialogTitle;
    public boolean scrollable;
    public int contentTop;
    public boolean dialogAnswer;
    public boolean dialogFinished = false;
    public boolean dialogDirty = false;
    public int dialogStyle;
    public int dialogType;
    public int leftAction;
    public int rightAction;
    public int savedLeftSoftKey;
    public int savedRightSoftKey;
    public Image dialogFrame;
    public String[] dialogValues;
    public boolean allowSkip;
    public boolean centeredDialog;
    public boolean soundOn = true;
    public String playerName;
    public String[][] texts;
    public Image splashImage;
    public int exitDelay = 8;
    public int state = 0;
    public String[][] languages;
    public String langPrefix = "/";
    public int loadingProgress;
    public int loadingStage;
    public String[][] splashList = null;
    public String[][] legalTexts = null;
    public String[] splashText = null;
    public int splashIndex = 0;
    public int splashDuration = 0;
    public Image dialogOverlay;
    public int splashColor;
    public String[] popupTitle;
    public String[] popupLines;
    public Image backgroundImage;
    public int movesMade;
    public int score;
    public int totalScore;
    public int bestTotalScore;
    public int level;
    public int requiredBonus;
    public int collectedBonus;
    public int pausedLeftSoftKey;
    public int pausedRightSoftKey;
    public int gameResult = 0;
    public boolean fullRedraw = false;
    public int splashSet = 0;
    public boolean hintPending = false;
    public int gameMode = 0;
    public boolean creditsActive = false;
    public int maxLevelMode0 = 0;
    public int maxLevelMode1 = 0;
    public int unlockCount = 0;
    public int[] levelScoresMode0;
    public int[] levelScoresMode1;
    public int scoreSumMode0 = 0;
    public int scoreSumMode1 = 0;
    public int awardMode0 = -1;
    public int shownAwardMode0 = -1;
    public int awardMode1 = -1;
    public int shownAwardMode1 = -1;
    /**
     * One flag per award: entries 0 to 2 belong to game mode 0 and entries 3 to 5 to game mode 1,
     * one per score threshold.
     */
    public byte[] awards = {0, 0, 0, 0, 0, 0};
    public boolean improved = false;
    public String[] highScoreNamesMode2;
    public String[] highScoreNamesMode3;
    public int[] highScoresMode2;
    public int[] highScoresMode3;
    public boolean scoreRejected = false;
    public boolean mode0Completed = false;
    public boolean mode1Completed = false;

    public final void setDialogBounds(int dialogX, int dialogY, int dialogWidth, int dialogHeight) {
        this.dialogX = dialogX;
        this.dialogY = dialogY;
        this.dialogWidth = dialogWidth;
        this.dialogHeight = dialogHeight;
    }

    // Dialog types: 0 = wrapped text, 1 = label/value list
    public final void openDialog(int dialogType, int leftAction, int rightAction, int leftLabel, int rightLabel) {
        scrollLine = 0;
        this.dialogType = dialogType;
        this.leftAction = leftAction;
        this.rightAction = rightAction;
        savedLeftSoftKey = leftSoftKey;
        savedRightSoftKey = rightSoftKey;
        setSoftKeys(leftLabel, rightLabel);
        scrollable = false;
        contentTop = 0;
        int lineOffset = 0;
        int columnOffset = 0;
        if (dialogTitle != null) {
            selectFont(2);
            if (dialogStyle == 0) {
                titleHeight = fontHeight + 2;
            } else {
                titleHeight = fontHeight + 8 + 2;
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
                        lines = new String[]{dialogTitle};
                    } else {
                        lines = dialogLines;
                    }
                    selectFont(2);
                    textAreaWidth = contentWidth;
                    textAreaHeight = contentHeight;
                    // Wraps 6 pixels narrower than the area. The text then still fits if a scroll
                    // bar later takes those 6 pixels.
                    dialogLines = wrapText(lines, textAreaWidth - 6);
                    // Example: a content height of 100 with 12-pixel lines gives 8 visible lines.
                    // Shorter texts show every line and need no scrolling.
                    visibleLines = textAreaHeight / fontHeight;
                    if (visibleLines >= dialogLines.length) {
                        visibleLines = dialogLines.length;
                    } else {
                        visibleLines = textAreaHeight / fontHeight;
                        scrollable = true;
                        // Frees a 6-pixel strip for the scroll bar, drawn just right of the text
                        // area in paintDialog.
                        textAreaWidth -= 6;
                    }
                    int linesHeight = visibleLines * fontHeight;
                    if (centeredDialog) {
                        textAreaWidth = dialogWidth;
                        textAreaHeight = fontHeight * (dialogLines.length + 1);
                        textAreaX = dialogX;
                        // Starts the text one line below the dialog's vertical centre, leaving the
                        // line above for the title. In this centred layout textAreaX and textAreaY
                        // are screen coordinates, and dialogFrame must not be null.
                        textAreaY = dialogY + (dialogHeight - fontHeight) / 2 + fontHeight;
                        if (textAreaY + textAreaHeight > dialogY + dialogFrame.getHeight()) {
                            // re-centre vertically when the text runs past the frame
                            int titleOffset;
                            int totalHeight = (titleOffset = textAreaY - dialogY) + textAreaHeight;
                            // Moves the whole dialog so that title plus text are centred on
                            // screen. Example: an offset of 60 and text height 80 on a 200-pixel
                            // screen gives dialogY 30.
                            dialogY = (screenHeight - totalHeight) / 2;
                            textAreaY = dialogY + titleOffset;
                        }
                        break;
                    }
                    textAreaX = contentX;
                    // Here textAreaX and textAreaY are offsets from the dialog origin; paintDialog
                    // adds dialogX and dialogY. The visible lines are centred vertically inside
                    // the content area.
                    textAreaY = contentY + (textAreaHeight - linesHeight) / 2;
                    textAreaHeight = linesHeight;
                    break;
                }
            case 1:
                selectFont(2);
                textAreaWidth = dialogWidth;
                // The list type needs dialogLines set beforehand, and dialogValues for every row
                // except row 3.
                textAreaHeight = fontHeight * dialogLines.length;
                visibleLines = dialogLines.length;
                textAreaX = dialogX;
                textAreaY = dialogY + (dialogHeight - fontHeight) / 2 + fontHeight;
                break;
            default:
                break;
        }
        contentTop = dialogY;
        dialogDirty = true;
        requestRepaint();
        displayMode = 2;
    }

    public final void closeDialog() {
        dialogDirty = false;
        setSoftKeys(savedLeftSoftKey, savedRightSoftKey);
        dialogDismissed = true;
        // Restores the default dialog box. Example: on 176x208 the width is 154 and the height 208
        // - 104 = 104, at x 11 and y 52 + 25 = 77. Screens under 128 pixels tall lose only a third
        // of their height.
        int width = screenWidth - screenWidth / 8;
        int height = screenHeight - screenHeight / (screenHeight < 128 ? 3 : 2);
        setDialogBounds((screenWidth - width) / 2, (screenHeight - height) / 2 + 25, width, height);
        refreshScreen();
    }

    // Handles soft keys and scrolling; returns whether the dialog has finished.
    public final boolean updateDialog() {
        switch (dialogType) {
            case 0:
            case 1:
                // Keys act only on the first frame of a press (held count zero), so holding a key
                // does not repeat the action.
                if (keyX < 0 && keyXHeld == 0) {
                    dialogAnswer = false;
                    handleDialogAction(leftAction);
                }
                if (keyX > 0 && keyXHeld == 0) {
                    dialogAnswer = true;
                    handleDialogAction(rightAction);
                }
                if (keyY < 0 && keyYHeld == 0 && scrollLine > 0) {
                    scrollLine--;
                    dialogDirty = true;
                }
                // Keeps scrollLine within 0 to dialogLines.length - visibleLines.
                if (keyY > 0 && keyYHeld == 0 && scrollLine < dialogLines.length - visibleLines) {
                    scrollLine++;
                    dialogDirty = true;
                }
                break;
            default:
                break;
        }
        return dialogFinished;
    }

    public final void paintDialog() {
        // Redraws only after a change, since each redraw paints over the whole screen area again.
        if (!dialogDirty) {
            return;
        }
        dialogDirty = false;
        if (backgroundImage != null && foregroundImage == null) {
            drawImage(backgroundImage, 0, 0);
        }
        if (dialogFrame != null) {
            // The colour here is 0x80000000. It is filled before the frame so that it lies under
            // the dialog.
            fillRectAlpha(Integer.MIN_VALUE, 0, 0, screenWidth, screenHeight);
            drawImage(dialogFrame, dialogX, dialogY);
            if (dialogOverlay != null) {
                drawImage(dialogOverlay, dialogX, dialogY);
            }
            if (centeredDialog) {
                drawPanel(textAreaX, textAreaY, textAreaWidth, textAreaHeight, 20);
            }
        } else {
            switch (dialogStyle) {
                case 0:
                    fillRect(8033419, dialogX, dialogY, dialogWidth, dialogHeight);
                    drawRect(9397316, dialogX, dialogY, dialogWidth, dialogHeight);
                    break;
                case 1:
                    drawPanel(dialogX, dialogY, dialogWidth, dialogHeight, 20);
                    break;
                default:
                    break;
            }
        }
        switch (dialogType) {
            case 0:
                selectFont(2);
                if (centeredDialog) {
                    if (dialogTitle != null) {
                        setViewport(0, 0, screenWidth, screenHeight);
                        drawText(dialogTitle, 0, textAreaY - fontHeight, textColor, 2);
                    }
                    // Centred layout: the viewport uses textAreaX and textAreaY directly as screen
                    // coordinates.
                    setViewport(textAreaX, textAreaY, textAreaWidth, textAreaHeight);
                    int lineY = (textAreaHeight - dialogLines.length * fontHeight) / 2;
                    for (int line = 0; line < visibleLines; line++) {
                        drawText(dialogLines[line], 0, lineY, textColor, 2);
                        lineY += fontHeight;
                    }
                    break;
                }
                // Boxed layout: text-area offsets are added to the dialog position.
                setViewport(dialogX + textAreaX, dialogY + textAreaY, textAreaWidth, textAreaHeight);
                for (int line = 0; line < visibleLines; line++) {
                    // Texts of four lines or fewer use anchor 2; longer ones use anchor 0.
                    drawText(dialogLines[scrollLine + line], 0, line * fontHeight, textColor, visibleLines <= 4 ? 2 : 0);
                }
                if (scrollable) {
                    drawScrollBar(scrollLine, dialogLines.length - visibleLines, dialogX + contentX + textAreaWidth,
                            dialogY + contentY, contentHeight - 4, dialogLines.length);
                    return;
                }
                break;
            case 1:
                selectFont(2);
                if (dialogTitle != null) {
                    setViewport(0, 0, screenWidth, screenHeight);
                    drawText(dialogTitle, 0, 0, textColor, 10);
                }
                setViewport(textAreaX + 4, textAreaY, textAreaWidth, textAreaHeight);
                for (int line = 0; line < visibleLines; line++) {
                    // Row 3 has no value cell and is drawn alone with anchor 2.
                    if (line == 3) {
                        drawText(dialogLines[line], 0, line * fontHeight, textColor, 2);
                    } else {
                        drawText(dialogLines[line], 0, line * fontHeight, textColor, 0);
                        drawText(dialogValues[line], -8, line * fontHeight, textColor, 1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only actions 1 and 100 do anything; any other code leaves the dialog open.
     */
    public final void handleDialogAction(int action) {
        switch (action) {
            case 1:
                closeDialog();
                confirmed = true;
                return;
            case 100:
                closeDialog();
                showScreen(3);
                break;
            default:
                break;
        }
    }

    public final void resetHighScores() {
        // Both name tables are set to the same array, texts[47]. An in-place write through either
        // one is seen through the other and in texts[47] until one of them is reassigned. At least
        // three entries are expected.
        highScoreNamesMode3 = texts[47];
        highScoreNamesMode2 = texts[47];
        // Score tables are kept in descending order and always hold three entries; the insertion
        // in updateState relies on both facts.
        highScoresMode2 = new int[]{35000, 20000, 10000};
        highScoresMode3 = new int[]{35000, 20000, 10000};
        maxLevelMode0 = 0;
        maxLevelMode1 = 0;
        levelScoresMode0 = new int[20];
        levelScoresMode1 = new int[20];
    }

    public final void loadSplashList() {
        splashList = loadTexts("ls" + splashSet);
        // Starts at -1 so that the first nextSplash() call moves to entry 0.
        splashIndex = -1;
    }

    // Each splash entry: type ("i" = image, else legal text index), duration, resource, colour
    public final void nextSplash() {
        try {
            splashIndex++;
            String type = splashList[splashIndex][0].trim();
            splashDuration = Integer.parseInt(splashList[splashIndex][1]);
            String resource = splashList[splashIndex][2].trim();
            // Only the low 24 bits of the colour are kept.
            splashColor = Integer.parseInt(splashList[splashIndex][3].trim()) & 0xffffff;
            splashText = null;
            splashImage = null;
            if (type.toLowerCase().equals("i")) {
                splashImage = loadImage(resource);
            } else {
                if (legalTexts == null) {
                    legalTexts = loadTexts("legal");
                }
                splashText = legalTexts[Integer.parseInt(resource)];
            }
        } catch (Exception e) {
            // Any failure (missing list, index past the end, unparsable number, missing resource)
            // clears the splash. The zero duration is what stops the splash loop in updateState.
            splashDuration = 0;
            splashColor = 0;
            splashText = null;
            splashImage = null;
        }
    }

    public final void loadResources() {
        initDisplay();
        loadSplashList();
        nextSplash();
        loadingStage = 5;
        redraw(4);
        initGraphics();
        if ((languages = loadTexts("xx_lang")) != null) {
            // The presence of a language list switches the resource prefix used from here on.
            langPrefix = "/EN_";
        }
        texts = loadTexts("Textos");
        loadingProgress++;
        redraw(4);
        resetHighScores();
        loadRecords();
        loadingProgress++;
        redraw(4);
        loadMusic(new String[]{"/main.MID", "/win.MID", "/ls.MID", "/ex.MID", "/pt.MID", "/db.MID", "/op.MID"});
        loadingProgress++;
        redraw(4);
        loadImages();
        setViewport(0, 0, screenWidth, screenHeight);
        selectFont(1);
        // Reserves one line of font 1 plus one pixel for the header.
        headerHeight += fontHeight + 1;
        setFont(createFont());
        loadingProgress++;
        redraw(4);
        initGame();
        loadingProgress++;
        redraw(4);
        loadingStage = 0;
        redraw(4);
        // Uses the duration of the first splash entry, which was loaded before the resources.
        setDelay(splashDuration);
        initialized = true;
    }

    public final void updateState() {
        switch (state) {
            case 0:
                state = 1;
                redraw(0);
                return;
            case 1:
                state = 4;
                // When a language list was loaded, state 4 is reached after the language screen.
                // Otherwise it is reached on the next call.
                if (languages != null) {
                    showScreen(15);
                    return;
                }
                break;
            case 4:
                languages = null;
                texts = loadTexts("Textos");
                showMessage(texts[25][0], null, 7, 6);
                runDialog();
                playMusic(musicIndex);
                // The sound question's answer comes from updateDialog: the right key gives true.
                soundOn = dialogAnswer;
                setSoftKeys(0, 0);
                state = 5;
                return;
            case 5:
                try {
                    int index = 0;
                    // Keeps showing entries until one has a zero duration. nextSplash also zeroes
                    // the duration on any failure, such as running past the end of the list, so
                    // that ends the loop too. A list of one entry skips the loop, since that entry
                    // was already shown during loading, and a null list is caught below.
                    while (1 < splashList.length && splashDuration > 0) {
                        nextSplash();
                        redraw(5);
                        if (splashDuration > 0) {
                            waitFor(splashDuration);
                        }
                    }
                } catch (Exception e) {}
                splashText = null;
                splashImage = null;
                splashList = null;
                state = 10;
                return;
            case 10:
                splashImage = null;
                state = 20;
                return;
            case 20:
                showScreen(0);
                if (soundSetting != 0) {
                    playSound(0, 0);
                }
                state = 43;
                return;
            case 30:
                if (gameMode == 2 || gameMode == 3) {
                    int[] scores = this.highScoresMode3;
                    String[] names = this.highScoreNamesMode3;
                    if (gameMode == 2) {
                        scores = highScoresMode2;
                        names = highScoreNamesMode2;
                    }
                    int rank;
                    // Finds the first slot whose score this one reaches. A tie ranks above the
                    // existing entry. Example: a score of 20000 against {35000, 20000, 10000}
                    // gives rank 1, and rank 3 means no entry.
                    for (rank = 0; rank < 3 && score < scores[rank]; rank++) {}
                    if (rank < 3) {
                        setGameRunning(false);
                        showScreen(6);
                        if (!scoreRejected) {
                            // Shifts lower entries down one slot, dropping the last one, before
                            // writing the new score at rank.
                            for (int slot = 2; slot > rank; slot--) {
                                scores[slot] = scores[slot - 1];
                                names[slot] = names[slot - 1];
                            }
                            scores[rank] = score;
                            names[rank] = playerName.toUpperCase();
                            if (gameMode == 2) {
                                highScoresMode2 = scores;
                                highScoreNamesMode2 = names;
                            } else {
                                this.highScoresMode3 = scores;
                                this.highScoreNamesMode3 = names;
                            }
                        }
                        scoreRejected = false;
                    }
                    showGame(true);
                    fullRedraw = true;
                    pauseTimer();
                    resetKeys();
                    // The retry question is only added outside mode 2 and when the run did not end
                    // with result 2. Its fourth row has a single cell, which paintDialog draws on
                    // its own.
                    if (gameMode != 2 && gameResult != 2) {
                        showTable(texts[7][0],
                                new String[][]{{names[0] + ":", "" + scores[0]},
                                {names[1] + ":", "" + scores[1]},
                                {names[2] + ":", "" + scores[2]},
                                {texts[16][19] + "?"}}, 7, 6);
                    } else {
                        showTable(texts[7][0],
                                new String[][]{{names[0] + ":", "" + scores[0]},
                                {names[1] + ":", "" + scores[1]},
                                {names[2] + ":", "" + scores[2]}}, 0, 4);
                    }
                    runDialog();
                    allowSkip = false;
                    if (dialogAnswer && gameMode != 2 && gameResult != 2) {
                        state = 41;
                        score = 0;
                        return;
                    }
                }
                saveRecords();
                setLoadingStage(2);
                waitFrame();
                setGameRunning(true);
                waitFrame();
                // Result 2 goes back to state 20. Any other result restarts stage 16 in the
                // current mode.
                if (gameResult == 2) {
                    state = 20;
                } else {
                    resetInput();
                    playSound(0, 0);
                    startStage(16, gameMode);
                    state = 40;
                }
                resetTimer();
                return;
            case 35:
                resetInput();
                // Falls through into state 36 on the same call.
                state++;
            case 36:
                // Counts down exitDelay calls, 8 by default, before asking to exit. Meanwhile
                // paintScreen dims the screen in this state.
                if (exitDelay > 0) {
                    exitDelay--;
                    return;
                }
                exitRequested = true;
                mode = nextMode;
                gameResult = -1;
                return;
            case 40:
                prepareLevel();
                showGame(true);
                resetBoard();
                startTimer();
                // Falls through so that state 41 sets up input and soft keys on the same call.
                state++;
            case 41:
                resumeTimer();
                gameResult = 0;
                state++;
                resetInput();
                setSoftKeys(0, 0);
                return;
            case 42:
                if (hintPending) {
                    showHint();
                }
                if (keyX == -1 && keyXHeld == 0) {
                    pausedLeftSoftKey = leftSoftKey;
                    pausedRightSoftKey = rightSoftKey;
                    setGameRunning(false);
                    // The pause screen is only shown once a move has been made.
                    if (movesMade != 0) {
                        showScreen(3);
                        return;
                    }
                    break;
                }
                // Play continues until a result is set or the level reports it is over.
                if (gameResult == 0 && !isLevelOver()) {
                    return;
                }
                setSoftKeys(0, 0);
                resetInput();
                stopLevel();
                state = 41;
                switch (gameResult) {
                    case 1:
                        // The level counter advances here. From this point level - 1 is the level
                        // just finished and level - 2 is its index in the 20-entry score tables.
                        // Example: finishing level 1 sets level to 2 and uses levelScores[0].
                        level++;
                        if (dialogOverlay == null) {
                            dialogOverlay = loadImage("win");
                        }
                        playSound(1, 1);
                        if (gameMode != 0 && gameMode != 1) {
                            if (gameMode == 3) {
                                // In mode 3, level reaching 37 means the 36th level was just
                                // finished. Result 2 sends the flow to the high-score table
                                // without a retry offer.
                                if (level == 37) {
                                    showMessage(texts[7][0],
                                            new String[]{texts[56][1], " ", texts[61][0] + ": " + score},
                                            0, 4);
                                    runDialog();
                                    state = 30;
                                    gameResult = 2;
                                    break;
                                }
                                // After every fourth level (4, 8, ...) an extra line is shown from
                                // texts[52]. Example: level - 1 = 8 uses index 1.
                                if (level - 1 >= 4 && (level - 1) % 4 == 0) {
                                    showMessage(texts[60][0], new String[]{texts[69][0], texts[52][(level - 1) / 4 - 1]}, 0, 4);
                                } else {
                                    showMessage(texts[60][0], null, 0, 4);
                                }
                            } else {
                                totalScore += score;
                                if (totalScore > bestTotalScore) {
                                    bestTotalScore = totalScore;
                                }
                                showMessage(texts[60][0], null, 0, 4);
                                // Mode 2 wraps to level 1 after level 99; its running total
                                // carries on.
                                if (level > 99) {
                                    level = 1;
                                }
                            }
                            runDialog();
                            state = 41;
                        } else {
                            int stars = 0;
                            int[] levelScores = this.levelScoresMode1;
                            if (gameMode == 0) {
                                levelScores = levelScoresMode0;
                            }
                            // Stars are only given when the score at least matches the stored best
                            // for this level. Each of the bonus margins +2, +5 and +8 over
                            // requiredBonus adds one star, for 0 to 3. Example: required 10 and
                            // collected 15 gives 2.
                            improved = levelScores[level - 2] <= score;
                            if (improved) {
                                if (collectedBonus >= requiredBonus + 2) {
                                    stars++;
                                }
                                if (collectedBonus >= requiredBonus + 5) {
                                    stars++;
                                }
                                if (collectedBonus >= requiredBonus + 8) {
                                    stars++;
                                }
                            }
                            showMessage(texts[60][0],
                                    new String[]{texts[61][0] + ": " + score, " ", texts[56][stars]}, 0, 4);
                            runDialog();
                            saveRecords();
                            setGameRunning(true);
                            state = 44;
                        }
                        dialogOverlay = null;
                        System.gc();
                        break;
                    case 2:
                        state = 30;
                        break;
                    case 3:
                        playSound(2, 1);
                        if (gameMode != 1 && gameMode != 0) {
                            state = 30;
                            break;
                        }
                        allowSkip = false;
                        showMessage(texts[7][0], new String[]{texts[16][19] + "?"}, 7, 6);
                        runDialog();
                        if (dialogAnswer) {
                            state = 41;
                            score = 0;
                            break;
                        }
                        state = 30;
                        break;
                    default:
                        break;
                }
                releaseLevel();
                // Result 2 is kept so that state 30 can skip the retry offer and return to state
                // 20. Every other result is cleared for the next level.
                if (gameResult != 2) {
                    gameResult = 0;
                    return;
                }
                break;
            case 43:
                // Mode 0 shows a story screen before levels 1, 6, 11 and 16.
                if (gameMode == 0 && (level - 1) % 5 == 0) {
                    prepareStory();
                    showScreen(19);
                }
                state = 40;
                return;
            case 44:
                {
                    int[] levelScores = this.levelScoresMode1;
                    if (gameMode == 0) {
                        levelScores = levelScoresMode0;
                    }
                    // The stored level score is replaced when improved or when it is still zero.
                    // The award sum always covers all 20 levels of the current mode.
                    if (improved || levelScores[level - 2] == 0) {
                        levelScores[level - 2] = score;
                        int[] mode0Thresholds = {30000, 40000, 60000};
                        int[] mode1Thresholds = {50000, 60000, 80000};
                        int sum = 0;
                        for (int index = 0; index < 20; index++) {
                            sum += levelScores[index];
                        }
                        if (gameMode == 0) {
                            // The highest threshold reached wins, and every threshold met sets its
                            // flag. Example: a mode 0 sum of 45000 sets award 1 and flags 0 and 1.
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
                        // Counts the new awards across both modes since the last popup. Example:
                        // shown -1 and current 1 gives 2, so the plural text is used.
                        if ((newAwards = awardMode0 - shownAwardMode0 + (awardMode1 - shownAwardMode1)) == 1) {
                            lines[1] = texts[57][0];
                        } else {
                            lines[1] = texts[57][1] + " " + newAwards + " " + texts[57][2];
                        }
                        shownAwardMode0 = awardMode0;
                        shownAwardMode1 = awardMode1;
                        popupTitle = texts[55];
                        popupLines = lines;
                        playSound(5, 1);
                        showScreen(4);
                    }
                    state = 45;
                    return;
                }
            case 45:
                {
                    // One unlock per five levels in mode 0. Finishing level 5 makes level 6, and 6
                    // / 5 = 1 exceeds unlockCount 0. Only the first three unlocks have a message
                    // in texts[68].
                    if (gameMode == 0 && (level - 1) % 5 == 0 && level / 5 > unlockCount) {
                        unlockCount++;
                        playSound(5, 1);
                        if (unlockCount < 4) {
                            showNotice(null, new String[]{texts[68][unlockCount - 1]}, 0, 4);
                            runDialog();
                        }
                    }
                    int finished = 0;
                    // After level 20 the level wraps to 1. Only mode 0 completion goes to the
                    // credits in state 50.
                    if (level > 20) {
                        level = 1;
                        if (gameMode == 0) {
                            finished = 1;
                            mode0Completed = true;
                        } else if (gameMode == 1) {
                            mode1Completed = true;
                        }
                    }
                    if (gameMode == 0) {
                        if (level > maxLevelMode0) {
                            maxLevelMode0 = level - 1;
                        }
                    } else if (level > maxLevelMode1) {
                        maxLevelMode1 = level - 1;
                    }
                    resetInput();
                    if (finished != 0) {
                        state = 50;
                        return;
                    }
                    showScreen(17);
                    playSound(0, 0);
                    state = 43;
                    System.gc();
                    return;
                }
            case 50:
                showScreen(20);
                state = 51;
                return;
            case 51:
                backgroundImage = null;
                creditsActive = false;
                setGameRunning(true);
                state = 43;
                playSound(0, 0);
                startStage(17, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Only pauses while a level is being played with no result pending.
     */
    public final void pauseIfPlaying() {
        switch (state) {
            case 42:
                if (gameResult == 0) {
                    pauseTimer();
                }
                break;
            default:
                break;
        }
    }

    public final void paintScreen() {
        try {
            // Display mode 3 draws only the notice and skips all other layers.
            if (displayMode == 3) {
                fillRect(2064383, 0, 0, screenWidth, screenHeight);
                setViewport(0, 0, screenWidth, screenHeight);
                selectFont(2);
                drawText(texts[34][0], 0, 0, textColor, 10);
                pauseScreenShown = true;
                flushGraphics();
                return;
            }
            if (clearPending) {
                clearPending = false;
                clearScreen(splashColor);
            }
            if (pendingImage != null) {
                drawFullImage(pendingImage);
                pendingImage = null;
                System.gc();
            }
            // After a dialog is dismissed during play, the board is repainted in full to cover
            // what the dialog left behind.
            if (displayMode == 1 && state == 42 && gameVisible && this.dialogDismissed) {
                fullRedraw = true;
            }
            if (fullRedraw) {
                fullRedraw = false;
                paintGame();
            }
            if (state == 36) {
                // The colour here is 0x44000000, drawn over the game while the exit countdown of
                // state 36 runs.
                fillRectAlpha(1140850688, 0, 0, screenWidth, screenHeight);
            }
            paintOverlay();
            paintDialog();
            // Restores the full clip, because dialog drawing narrows the viewport.
            graphics.setClip(0, 0, screenWidth, getHeight());
            flushGraphics();
        } catch (Exception e) {
            return;
        }
    }
}
