import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The MIDP canvas that hosts the pipe puzzle: the playfield, the pipe queue
 * tray beside it, the cursor, the timed water flow, the score and the HUD.
 */
public final class GameCanvas extends Canvas implements Runnable {

	// the parent Game this canvas was constructed with
	public Game game;
	public int cursor;
	public long currentTime;
	public boolean dirty = false;
	public boolean dirty3;
	public boolean dialogOpen;
	public boolean active;
	public boolean active2;
	public int confirmPressed;
	public int dirX;
	public int dirY;
	public int dialogY;
	public int itemCount;
	public int viewWidth;
	public int busy;
	public int lastDirX;
	public int lastDirY;
	// colour of the floating score text
	public int textColor;
	// font drawn for the floating score text and HUD labels, lineHeight its height
	public Font font;
	public int lineHeight;
	public long lastTickTime;
	// 4-bit start value of the generator index used by nextRandom()
	public int randomSeed = (int) (System.currentTimeMillis() >> 8 & 0xfL);
	// state words of the generator mixed by nextRandom()
	public int[] checksumKeys = {440777937, 1385877358, -210086711, 541049956, 838251821};
	public short[] cellData = new short[512];
	public int screenWidth = getWidth();
	public int screenHeight = getHeight();
	public int selection = -1;
	public int selectionCount;
	public int selectedItem = -1;
	public Image splashImage;
	public String[][] textPages;
	public int[][] textLayout;
	public int panelX;
	public int panelY;
	public int panelWidth;
	public int panelHeight;
	public int panelLines;
	public int panelScroll;
	public int panelSelection;
	public int[] lineStarts;
	public int[] lineEnds;
	public int scrollX;
	public int scrollY;
	public int scrollMinX;
	public int scrollMinY;
	public int scrollMaxX;
	public int scrollMaxY;
	public int scrollStepX;
	public int scrollStepY;
	public String[] menuLabels;
	public int boxX;
	public int boxY;
	public int boxWidth;
	public int boxHeight;
	public int boxLines;
	public int textOffset;
	public String statusText = "";
	// button/command labels and title of the current dialog
	public String[] buttonLabels;
	public String dialogTitle;
	public String[] extraLabels;
	public byte soundLevel = 1;
	public int loadingTotal;
	public boolean flashOn = false;
	public int cellOffsetX;
	public int contentWidth;
	public int contentHeight2;
	public int boardOriginX;
	public int boardOriginY;
	public int cursorCol2;
	public int cursorRow;
	public int pipeCol;
	public int pipeRow;
	public byte mode;
	public int hintFrame;
	public int endCol;
	public int endOffset;
	public byte endDir;
	public boolean hasExit;
	public int bossHp;
	public int bossPhase;
	public int bossTimer;
	public int enemyCount;
	public long bestTime2 = -1L;
	public int bombCol;
	public int bombRow;
	public int bonusCol;
	public int bonusRow;
	public byte[] rowFlags;
	public byte[] colFlags;
	public int mapWidth;
	public int mapHeight;
	public byte lastTileKind;
	public byte[] keyBuffer = new byte[16];
	public int bufferPos;
	public int bufferLen;
	public int bufferSize;
	public byte[] bufferData;
	public boolean loadingDone = false;
	// current phase id that decides how input and ticks are interpreted
	public int animStep;
	public int currentScore;
	public int pendingScore;
	public int crossCount;
	public int levelNumber;
	public long pausedTotal;
	public long nextHintTime;
	public long animStart;
	public long lastFrameTime;
	public long animRefTime;
	public long elapsedTime;
	public long flowRate;
	public long lastFrameTime2;
	public int hintsLeft;
	public int pipeLimit;
	public int flowActive;
	public int pendingFlow;
	public int cameraY;
	public int cameraW;
	public int cameraH;
	public int lastFailY;
	public int failCol;
	public int failRow;
	public long failTime;
	public boolean fullRedraw;
	public boolean redrawTimerFlag;
	public Image cursorImage = null;
	public int cursorX;
	public int cursorY2;
	public int cursorWidth;
	public int cursorHeight;
	public int canvasBottom;
	public int cursorFrame;
	public int hoverIndex2;
	public int backdropIndex;
	public int effectType;
	public long lastHeartbeat;
	public String errorText;
	// position and animation frame of the floating score label
	public int errorCode;
	public int floatTextY;
	public int floatFrame;
	public boolean connected = false;
	public boolean hasChanges = false;
	public int faceFrame;
	public int faceCounter;
	public int faceState;
	public int exitCode = 0;
	public int animTick2 = 0;
	public int[][][] spriteFrames;
	public byte[][] spriteData;
	public int gameMode = 0;

	/**
	 * Renders the frame around the board: corners, top/bottom tiles (41/45, or
	 * 48/49 where the column is flagged) and right/left tiles (47/43, or 51/50
	 * where the row is flagged).
	 */
	public final void drawBoardBorder() {
		try {
			drawPipeTile(boardOriginX - 16, boardOriginY - 16, 40);             // corner
			for (int c = 0; c < contentWidth; c++) {
				drawPipeTile(boardOriginX + c * 16, boardOriginY - 16, colFlags[c] != 0 ? 48 : 41); // top
			}
			drawPipeTile(boardOriginX + contentWidth * 16, boardOriginY - 16, 42);     // corner
			for (int r = 0; r < contentHeight2; r++) {
				drawPipeTile(boardOriginX + contentWidth * 16, boardOriginY + r * 16, rowFlags[r] != 0 ? 51 : 47); // right
			}
			drawPipeTile(boardOriginX + contentWidth * 16, boardOriginY + contentHeight2 * 16, 44);     // corner
			for (int c = 0; c < contentWidth; c++) {
				drawPipeTile(boardOriginX + c * 16, boardOriginY + contentHeight2 * 16, colFlags[c] != 0 ? 49 : 45); // bottom
			}
			drawPipeTile(boardOriginX - 16, boardOriginY + contentHeight2 * 16, 46);     // corner
			for (int r = 0; r < contentHeight2; r++) {
				drawPipeTile(boardOriginX - 16, boardOriginY + r * 16, rowFlags[r] != 0 ? 50 : 43); // left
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
		// Only indices 0 to 3 are ever touched because of the & 3 masks. The left index is read
		// before the pre-increment and the right one after it, so each call folds the next word
		// and the current time into the current word.
		checksumKeys[randomSeed & 3] ^= checksumKeys[++randomSeed & 3] ^ currentTime;
		if (randomSeed > 23) {
			randomSeed = 0;
		}
		// randomSeed is reset before this shift, so the shift is 0 to 23.
		final int value = (checksumKeys[randomSeed & 3]) >> randomSeed;
		// The sign bit is cleared so that the % 7 and % 100 callers always get non-negative
		// results.
		return value & 0x7fffffff;
	}

	/**
	 * Places the pipe tray 40 pixels left of the board and resets the queue's
	 * read and write positions.
	 */
	public final void resetCursor() {
		// bufferLen is the tray's y and bufferPos its x. Both queue positions restart at slot 0.
		bufferLen = boardOriginY;
		bufferPos = boardOriginX - 40;
		mapWidth = 0;
		mapHeight = 0;
	}

	/**
	 * Resets the queue positions, loads the level's pipe list (chunk 4), clears
	 * the table and fills two blocks of the queue.
	 */
	public final void initTiles() {
		mapWidth = 0;
		mapHeight = 0;
		bufferSize = 0;
		bufferData = null;
		bufferData = readLevelChunk(4);
		clearTable();
		refillQueue();
		refillQueue();
	}

	/**
	 * Paints the pipe tray: a back plate, then a column of up to 4 pipe tiles
	 * read from the wrapping keyBuffer (empty cells, 31, are skipped), then a
	 * shadow and a white frame around the next pipe. Runs only when
	 * {@code loadingDone} is pending.
	 */
	public final void drawTray() {
		if (!loadingDone) {
			return;
		}
		loadingDone = false;
		drawTrayFrame();
		fillRectColor(0, bufferPos, bufferLen, 16, 0x40 | 8 * 8);
		selectFrameSet(cellOffsetX, 0);
		for (int i = 3; i >= 0; i--) {
			final byte opcode;
			// For i = 3 the slot read is mapWidth itself, the next piece. It is drawn lowest, at
			// bufferLen + 48, where the white frame goes. Example: mapWidth 14 and i = 0 reads
			// slot 17 & 15 = 1.
			if ((opcode = keyBuffer[(3 - i + mapWidth) & 15]) == 31) {
				continue;
			}
			drawBackgroundTile(bufferPos, bufferLen + i * 16, (int) opcode);
			drawPipeTile(bufferPos, bufferLen + i * 16, opcode);
		}
		fillRgbRect(0x40000000, bufferPos, bufferLen, 16, 16 + 32);
		drawRectColor(0xffffff, bufferPos, bufferLen + 16 * 3, 16, 16);
		drawRectColor(0xffffff, bufferPos - 1, bufferLen + 16 * 3 - 1, 16 + 2, 16 + 2);
	}

	public final void drawTrayFrame() {
		drawFrame(bufferPos, bufferLen, 1, 4, false);
	}

	/**
	 * Consumes the next pipe from the queue and returns the kind that was sitting
	 * at {@code mapWidth} (the pipe being placed). In game mode 1 a non-empty
	 * replaced cell is put back into that slot instead; otherwise the queue
	 * advances, refilling a block every fourth slot. Raises {@code loadingDone}
	 * to trigger a redraw.
	 *
	 * @return the cell kind at the consumed queue slot
	 */
	public final byte exchangeTile(final byte newOpcode) {
		final byte oldOpcode = keyBuffer[mapWidth];
		loadingDone = true;
		// In game mode 1 the replaced board piece goes back into the current slot and the queue
		// does not move.
		if (gameMode == 1 && newOpcode != 31) {
			keyBuffer[mapWidth] = newOpcode;
		} else {
			// The queue refills on entering each new block of 4. After initTiles, slots 0-7 are
			// filled and mapHeight is 8. Consuming slot 0 writes 8-11, slot 4 writes 12-15, and
			// slot 8 writes 0-3. The write block therefore stays ahead of the four slots the tray
			// shows.
			if ((mapWidth & 3) == 0) {
				refillQueue();
			}
			mapWidth = (mapWidth + 1) & 15;
		}
		return oldOpcode;
	}

	/**
	 * Refills the queue with 4 fresh pipes at the write position.
	 */
	public final void refillQueue() {
		generateTiles(4);
	}

	/**
	 * Writes 4 fresh pipe cells into keyBuffer at {@code mapHeight}; the
	 * argument is not used. If a level list is loaded, cells are read from it
	 * in order (31 past its end in game mode 1); otherwise random pipe kinds
	 * are rolled, never repeating the previous one. The block is then shuffled
	 * by swapping neighbouring non-empty cells.
	 */
	public final void generateTiles(final int visible) {
		final int start = mapHeight;
		for (int i = 0; i < 4; i++) {
			byte opcode;
			if (bufferData == null) {
				do {
					opcode = (byte) ((nextRandom() % 7) + 24);
					int items;
					// Each pass rolls three values: 10% of the time kind 32-35, 6% (items 10-15)
					// kind 36 or 37, otherwise kind 24-30.
					if ((items = nextRandom() % 100) < 10) {
						opcode = (byte) ((nextRandom() & 3) + 32);
					} else {
						if (items < 16) {
							opcode = (byte) ((nextRandom() & 1) + 32 + (1 << 2));
						}
					}
				} while (opcode == lastTileKind);
			
				lastTileKind = opcode;
			} else {
				final boolean noMore = gameMode == 1
						&& bufferSize >= bufferData.length;
				// Outside game mode 1 the level list wraps around via the modulo. In mode 1, once
				// the list is used up, every new slot is 31.
				opcode = noMore ? 31 : bufferData[(bufferSize++) % bufferData.length];
			}
			// mapHeight is always 0, 4, 8 or 12, so start + i stays inside the 16-slot ring.
			keyBuffer[start + i] = opcode;
		}
		for (int i = 0; i < 4; i++) {
			final int base = nextRandom() & 3;
			final byte a = keyBuffer[start + base];
			final byte b = keyBuffer[start + ((base + 1) & 3)];
			// Cells holding 31 never move, so the empty slots at the end of a mode-1 list stay
			// behind the real pieces.
			if (a != 31 && b != 31) {
				keyBuffer[start + base] = b;
				keyBuffer[start + ((base + 1) & 3)] = a;
			}
		}
		mapHeight += 4;                     // the queue is a 16-slot ring
		mapHeight &= 15;
	}

	/**
	 * Main play update, run once per frame while a level is being played.
	 * Speeds the flow up on the confirm key, advances the flow, moves the
	 * cursor with wrap-around, places the next queued pipe on the action key
	 * (a penalty when something was replaced), and, once the cursor has been
	 * held on the bomb cell, clears that cell after 5 seconds.
	 */
	public final void updateGame() {
		// This acts only when confirmPressed differs from busy, and not when the flow is already
		// at 100 ms.
		if (confirmPressed == 1 && confirmPressed != busy && flowRate != 100L) {
			// The old rate is saved so that advanceTarget can restore it when the flow ends.
			lastHeartbeat = flowRate;
			// Fraction of the current flow tick already elapsed, in 1/256ths. For example,
			// flowRate 1000 and 400 ms into the tick gives total 102.
			final long total = (256L * ((long) (animStart - animRefTime))) / flowRate;
			flowRate = 100L;
			// If the countdown is still running, speeding up cuts it short and starts the flow
			// now.
			if (animStart < elapsedTime) {
				elapsedTime = animStart;
				animRefTime = animStart;
			} else {
				// The tick start is moved so the same fraction is kept at the new rate: 100 * 102
				// / 256 = 39, so animRefTime becomes animStart - 39.
				animRefTime = animStart - (flowRate * total / 256L);
			}
			lastFrameTime2 = animRefTime + flowRate;
		}
		updateTimers();
		// Called for both the old and the new cursor cell, so both are marked.
		setCellFixed(cursorCol2, cursorRow, true);
		// The cursor moves only when the direction differs from lastDirX/lastDirY.
		if (dirX != 0 && dirX != lastDirX) {
			cursorCol2 += dirX;
		}
		if (dirY != 0 && dirY != lastDirY) {
			cursorRow += dirY;
		}
		if (cursorCol2 < 0) {
			cursorCol2 = contentWidth - 1;
		}
		if (cursorRow < 0) {
			cursorRow = contentHeight2 - 1;
		}
		if (cursorCol2 >= contentWidth) {
			cursorCol2 = 0;
		}
		if (cursorRow >= contentHeight2) {
			cursorRow = 0;
		}
		setCellFixed(cursorCol2, cursorRow, true);
		// A pipe may be placed only on cells where getCellDirs is 0 and that are not the water's
		// current cell.
		if (confirmPressed == 2 && confirmPressed != busy && isCellFilled(cursorCol2, cursorRow)) {
			if (getCellDirs(cursorCol2, cursorRow) == 0 && (cursorCol2 != pipeCol || cursorRow != pipeRow)) {
				final byte opcode = exchangeTile((byte) getCellType(cursorCol2, cursorRow));
				if (getCellType(cursorCol2, cursorRow) != 31) {
					playSound(3, 1);
					// Replacing a piece costs points only after the countdown. The sound is
					// already played here, which is why adjustScore skips it for 20.
					if (animStart >= elapsedTime) {
						adjustScore(true, 20);
						showFloatText(-20, cursorCol2, cursorRow);
					}
				}
				setCell(cursorCol2, cursorRow, opcode);
				recomputeTargets();
				// The bomb timer is armed only by placing on the bomb cell, only once, and only
				// while no failure is being shown.
				if (failTime == -1L && cursorCol2 == bombCol && cursorRow == bombRow && bestTime2 == -1L) {
					bestTime2 = animStart;
				}
			}
		}
		if (bestTime2 != -1L) {
			setCellFixed(bombCol, bombRow, true);
			// The timer runs on game time (animStart), not wall-clock time.
			if (5000L <= (animStart - bestTime2)) {
				failTime = currentTime;
				failCol = bombCol;
				failRow = bombRow;
				cameraH = boardOriginX + bombCol * 16;
				lastFailY = boardOriginY + bombRow * 16;
				setCell(bombCol, bombRow, 31);
				bestTime2 = -1L;
				bombCol = -1;
				bombRow = -1;
				return;
			}
			// Water reaching the bomb cell disarms it.
			if (pipeCol == bombCol && pipeRow == bombRow) {
				bestTime2 = -1L;
			}
		}
	}

	/**
	 * Once the hint delay has passed, searches the grid for one special,
	 * non-empty cell without flow, clears it with a penalty and schedules the
	 * next one 700 ms later. When none is left for over a second, the round is
	 * ended. Does nothing while a failure is being shown.
	 */
	public final void autoFill() {
		if (animStart <= nextHintTime || failTime != -1L) {
			return;
		}
		boolean filled = false;
		// The && !filled conditions stop at the first match, so only one cell is cleared per call,
		// 700 ms apart. advanceTarget delays the first one by 1500 ms.
		for (int row = 0; row < contentHeight2 && !filled; row++) {
			for (int col = 0; col < contentWidth && !filled; col++) {
				if (isSpecialTile(getCellType(col, row)) && getCellType(col, row) != 31 && getCellDirs(col, row) == 0) {
					cursorCol2 = col;
					cursorRow = row;
					adjustScore(true, 50);
					showFloatText(-50, cursorCol2, cursorRow);
					setCell(col, row, 31);
					nextHintTime = animStart + 700L;
					filled = true;
				}
			}
		}
		// The round ends only after a full second beyond the last scheduled clear with nothing
		// left to clear.
		if (!filled && animStart > nextHintTime + 1000L) {
			updateRoundState();
		}
	}

	/**
	 * Clears the flow marks on all cells and follows the connected pipes from
	 * the water's current cell to find the end of the path (endCol, endOffset),
	 * walking at most 60 more steps. The end hint frame is 18, or 24 when the
	 * end cell is not empty; a blocked end cell that already holds flow drops
	 * the end marker.
	 */
	public final void recomputeTargets() {
		for (int row = 0; row < contentHeight2; row++) {
			for (int col = 0; col < contentWidth; col++) {
				if (getCellFlow(col, row) != 0) {
					setCellFlow(col, row, 0);
				}
			}
		}
		pendingFlow = 0;
		endCol = -1;
		tryAdvanceEnd(pipeCol, pipeRow, mode);
		// Whatever the first step left in pendingFlow is discarded.
		pendingFlow = 0;
		if (endCol != -1) {
			hintFrame = 18;
			int guard = 0;
			try {
				// tryAdvanceEnd runs before the guard is checked. The guard bounds the walk even
				// if the path never ends.
				while (tryAdvanceEnd(endCol, endOffset, endDir) && guard < 60) {
					guard++;
				}
				final int cell;
				if ((cell = getCellType(endCol, endOffset)) != 31) {
					hintFrame = 24;
					if (isBlockedTile(cell)
							&& getCellFlow(endCol, endOffset) != 0) {
						endCol = -1;
					}
				}
			} catch (final Exception _ex) {
			}
		}
	}

	// Advances the water one cell per flowRate tick, scoring each filled pipe; ends the flow when it cannot go on.
	public final void updateTimers() {
		if (animStart < elapsedTime) {
			return;
		}
		if (hasExit && pipeCol == bossHp && pipeRow == bossPhase) {
			advanceTarget();
		}
		// At most one cell per call. animRefTime marks the start of the tick, which the speed-up
		// in updateGame relies on.
		if (lastFrameTime2 < animStart) {
			animRefTime = lastFrameTime2;
			lastFrameTime2 += flowRate;
			if (tryAdvancePipe(pipeCol, pipeRow, mode)) {
				final int cell = getCellType(pipeCol, pipeRow);
				// Kind 7 and below score nothing, but the flow still continues.
				if ((pipeCol == bossTimer && pipeRow == enemyCount)
						|| getFlowDir(pipeCol, pipeRow, mode) != 4) {
					if (cell > 7) {
						// Example: a cell of kind 16 filled within the limit scores 50 + 200 + 500
						// = 750. Past the limit, kind 33 scores 100 + 200 = 300.
						int score = 50;
						if (flowActive > pipeLimit) {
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
						recomputeTargets();
					}
				} else {
					advanceTarget();
				}
			} else {
				advanceTarget();
			}
			if (isPipeTile(getCellType(pipeCol, pipeRow))) {   // such cells hold the water for three extra ticks
				lastFrameTime2 += (flowRate << 2) - flowRate;
			}
		}
		// A dead end (direction 4) ends the flow even on frames without a tick, unless the water
		// is at the bossTimer/enemyCount cell.
		if ((pipeCol != bossTimer || pipeRow != enemyCount)
				&& getFlowDir(pipeCol, pipeRow, mode) == 4) {
			advanceTarget();
		}
	}

	public final void adjustScore(boolean minus, int score) {
		stopSound();
		if (minus) {
			if (score != 20) {
				playSound(3, 1);
			}
			currentScore -= score;
			if (currentScore < 0) {
				currentScore = 0;
			}
			// In game mode 1 during phase 20 the penalty does not set the failure marker.
			if (!(gameMode == 1 && animStep == 20)) {
				failTime = currentTime;
				failCol = cursorCol2;
				failRow = cursorRow;  
				cameraH = boardOriginX + cursorCol2 * 16;
				lastFailY = boardOriginY + cursorRow * 16;
			}
		} else {
			playSound(4, 1);
			// hintsLeft counts down to 0 as pipes fill, while flowActive keeps rising past
			// pipeLimit.
			hintsLeft--;
			if (hintsLeft < 0) {
				hintsLeft = 0;
			}
			flowActive += 1;
			currentScore += score;
		}
		// This triggers the score redraw in drawHud.
		connected = true;
	}

	/**
	 * Ends the water flow: clears the flow marks, switches to phase 30, restores
	 * the normal flow speed and, unless the level was completed, positions the
	 * leak marker at the edge of the last cell the water reached.
	 */
	public final void advanceTarget() {
		for (int row = 0; row < contentHeight2; row++) {
			for (int col = 0; col < contentWidth; col++) {
				if (getCellFlow(col, row) != 0) {
					setCellFlow(col, row, 0);
				}
			}
		}
		animStep = 30;
		bestTime2 = -1L;
		// flowRate is 100 only after a speed-up, so the saved rate is restored here.
		if (flowRate == 100L) {
			flowRate = lastHeartbeat;
		}
		nextHintTime = animStart + 1500L;
		// When the level is won, cameraY = -1 means no leak marker is shown.
		if (flowActive >= pipeLimit
				&& (!hasExit || (pipeCol == bossHp && pipeRow == bossPhase))) {
			cameraY = -1;
			return;
		}
		cameraY = boardOriginX + pipeCol * 16;
		cameraW = boardOriginY + pipeRow * 16;
		selectSprite(backdropIndex);
		// The offsets depend on mode, and cases 0 and 3 fall through to also apply the 8-pixel
		// shift.
		switch (mode) {
		case 0:
			cameraW -= getFrameHeight(2);
			// fall through
		case 1:
			cameraY -= 8;
			break;
		case 3:
			cameraY -= getFrameWidth(2);
			// fall through
		case 2:
			cameraW -= 8;
			break;
		default:
			break;
		}
	}

	// Sets the round result: 1 when enough pipes were filled (and the exit reached, if any), else 3.
	public final void updateRoundState() {
		if (pipeLimit <= flowActive && (!hasExit || (pipeCol == bossHp && pipeRow == bossPhase))) {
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
	 * @param guard1       maximum number of digits
	 * @param invertGliphs when true, centres the block on posX and on posY by the digit height
	 * @param lastfi       minimum number of digits drawn (leading zeros)
	 */
	public final void drawNumber(int value, final int numberType, int posX,
			int posY, final int guard1, final boolean invertGliphs, final int lastfi) {
		if (spriteData[numberType] == null) {   // sprite not loaded
			return;
		}
		selectSprite(numberType);
		final int sizeX = getFrameWidth(2) - 1;
		int startX;
		if (invertGliphs) {
			// Example: guard1 3 and sizeX 7 give startX = posX + 10, so the block is centred.
			startX = posX + ((guard1 * sizeX) >> 1);
			posY -= getFrameHeight(0) >> 1;
		} else {
			startX = posX + guard1 * sizeX;
		}
		if (value < 0) {
			value = 0;
		}
		for (int digit = 0; digit < guard1; digit++) {
			final int glyph = value % 10;
			value /= 10;
			drawSprite(numberType, glyph, startX - getFrameWidth(glyph), posY);
			startX -= sizeX;
			// Drawing stops once the remaining value is 0 and at least lastfi digits have been
			// drawn. For 42: lastfi 6 gives 000042, lastfi 1 gives 42.
			if (value == 0 && lastfi <= (digit + 1)) {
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
		errorText = "" + score;
		if (score > 0) {
			errorText = "+" + score;
		}
		floatFrame = 1;
		handleMenuAction(1);
		errorCode = boardOriginX + col * 16;
		if (errorCode + measureText(errorText) > boardOriginX + contentWidth * 16) {
			errorCode = boardOriginX + contentWidth * 16 - measureText(errorText);
		}
		floatTextY = boardOriginY + (row + 1) * 16 - lineHeight;
		// The label stays at least 10 pixels below the board's top edge.
		if (floatTextY - 10 < boardOriginY) {
			floatTextY = boardOriginY + 10;
		} else {
			if (floatTextY + lineHeight > (contentHeight2 + 1) * 16) {
				floatTextY = (contentHeight2 + 1) * 16 - lineHeight;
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
		if (floatFrame < 10 && floatFrame > 0) {
			handleMenuAction(1);
			final int col = (errorCode - boardOriginX) / 16;
			final int row = (floatTextY - boardOriginY) / 16;
			setClipRect(0, 0, screenWidth, screenHeight);
			drawText(errorText, errorCode, floatTextY, textColor, 0);
			trySetCellFixed(col - 1, row - 1, true);
			trySetCellFixed(col, row - 1, true);
			trySetCellFixed(col + 1, row - 1, true);
			trySetCellFixed(col - 1, row, true);
			trySetCellFixed(col, row, true);
			trySetCellFixed(col + 1, row, true);
			trySetCellFixed(col - 1, row + 1, true);
			trySetCellFixed(col, row + 1, true);
			trySetCellFixed(col + 1, row + 1, true);
			floatFrame++;
			if (floatFrame % 1 == 0) {
				floatTextY -= 1;
			}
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
		final int display;
		display = (int) (elapsedTime);
		int ms = display;
		// In phase 20, ms is the time left. Before that it is the full countdown, and after the
		// flow starts it is 0.
		if (animStep == 20) {
			if (elapsedTime < animStart) {
				ms = 0;
			} else {
				ms -= (int) (animStart);
			}
		} else if (animStep > 20) {
			ms = 0;
		}
		// This test holds for the whole second, so vibrate2 is called on every frame during it.
		if (ms / 1000 == 10 || ms / 1000 == 1) {
			vibrate2(200);
		}
		if ((ms / 500) % 2 == 0 || redrawTimerFlag) {
			selectSprite(cursorFrame);
			drawTiledRegion(bufferPos, bufferLen - (getFrameHeight(11) >> 1)
					- 16 - (0), 48, 16);
			drawSprite(cursorFrame, 11,
					bufferPos, bufferLen - (getFrameHeight(11) >> 1)
							- 16 - (0));
			// Digits blink every 250 ms only in the last 10 seconds, which also use frame set 2.
			if ((((ms / 250) & 1) == 0) 
					|| (((ms / 1000) > 10))) {
				if (((ms / 1000) <= 10)) {
					selectFrameSet(cursorFrame, 2);
				}
				drawNumber(ms / 1000, cursorFrame, bufferPos
						+ getFrameHeight(11), bufferLen - 16 - 9 - (0),
						3, false, 2);
						selectFrameSet(cursorFrame, 0);
			}
		}
	}

	/**
	 * Animates the plumber figure every third frame: a success or failure
	 * loop once the flow has ended, a short reaction after a bonus, else idle.
	 */
	public final void drawPlumber() {
		// The plumber animates on every third frame unless a redraw is forced.
		if (animTick2 % 3 > 0 && !redrawTimerFlag) {
			return;
		}
		if (cursorWidth != 0) {
			selectSprite(cursorWidth);
			drawTiledRegion(0, canvasBottom + getFrameDy(faceFrame), boardOriginX - 8, getFrameHeight(0) + 16);
		}
		faceCounter++;
		if (animStep == 30) {
			if (pipeLimit <= flowActive && (!hasExit || (pipeCol == bossHp && pipeRow == bossPhase))) {
				// The counter resets on entering a loop so it starts at its first frame. Frames
				// are 5-9 for success, 10-13 for failure, 15-18 for the reaction and 0-3 for idle.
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
			// faceState is set to 0 by the bonus, so the reaction plays twice before idle.
			// startLevel sets it to 2 to skip it.
			if (faceFrame == 18) {
				faceState++;
			}
		} else {
			faceFrame = faceCounter % 4;
		}
		drawSprite(cursorWidth, faceFrame, cursorHeight - 25, canvasBottom);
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
		setViewport(0, 0, screenWidth, screenHeight);
		selectSprite(cursorFrame);
		int digitWidth = getFrameWidth(0);
		int slashWidth = getFrameWidth(12);
		int width = digitWidth * 4 + slashWidth;
		// The pipe counter is centred in the strip left of the board.
		int x = (boardOriginX - width) >> 1;
		if (hasChanges) {
			selectSprite(hoverIndex2);
			drawSprite(hoverIndex2, 1, cursorX - (getFrameWidth(1) >> 1), cursorY2 - (getFrameHeight(1) >> 1));
			drawTiledRegion(x - 4, cursorY2 + 8, width, lineHeight);
			drawNumber(flowActive + pendingFlow, cursorFrame, x + digitWidth, cursorY2 + 8, 2, true, 1);
			drawSprite(cursorFrame, 12, x + digitWidth * 2, cursorY2 + 4);
			setViewport(0, 0, screenWidth, screenHeight);
			int digits = 1;
			// A two-digit limit pushes the denominator one digit width right.
			if (pipeLimit >= 10) {
				digits = 2;
			}
			drawNumber(pipeLimit, cursorFrame, x + digitWidth * (digits + 1) + slashWidth, cursorY2 + 8, 2, true, 1);
			hasChanges = false;
		}
		if (connected) {
			drawTiledRegion(screenWidth - digitWidth * 9, 0, digitWidth * 9, boardOriginY - 8);
			drawSprite(cursorFrame, 10, screenWidth - digitWidth * 9, boardOriginY - 16 - 9 - 0);
			drawNumber(currentScore, cursorFrame, screenWidth - digitWidth * 7, boardOriginY - 16 - 9 - 0, 6, false, 6);
			connected = false;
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
		// animStart & 256 toggles the frame every 256 ms.
		drawSprite(effectType,
				((animStart & 256) != 0 ? 0
						: 1), boardOriginX + cursorCol2 * 16, boardOriginY
						+ cursorRow * 16);
		if (endCol != -1) {
			setCellFixed(endCol, endOffset, true);
			drawSprite(effectType, hintFrame
					+ ((animStart & 256) != 0 ? 0
							: 1), boardOriginX + endCol * 16, boardOriginY
					+ endOffset * 16);
		}
	}

	/**
	 * Marks every HUD part for redraw.
	 */
	public final void markAllDirty() {
		fullRedraw = true;
		redrawTimerFlag = true;
		connected = true;
		hasChanges = true;
		// flashOn is raised only before play starts.
		if (animStep < 20) {
			flashOn = true; 
		}
		loadingDone = true;
	}

	/**
	 * Per-level preparation: resets and loads the board, places the tray and
	 * the pipe counter, then loads the level graphics - the background image
	 * (chosen by game mode and level), the plumber, the number font, the level
	 * pipes and the extras sprite - and resets the scores.
	 */
	public final void loadResources() {
		startLoading(8);
		flashOn = false;
		System.gc();
		advanceLoading();
		backdropIndex = loadSprite("ap", backdropIndex);
		resetBoard();  
		loadLevelData();   		
		resetCursor();
		cursorX = bufferPos + 8;
		cursorY2 = bufferLen + 80;
		if (cursorImage == null) {
			int type = 0;
			if (gameMode == 0) {
				// Levels 1-5 use f0, 6-10 use f1, and so on. The image is loaded only while
				// cursorImage is null.
				type = (levelNumber - 1) / 5;
			} else if (gameMode == 1) {
				type = 4;
			} else if (gameMode == 2) {
				type = 5;
			}
			cursorImage = loadImage("f" + type);
		}
		advanceLoading();
		cursorWidth = loadSprite("fontanero", cursorWidth);
		if (cursorWidth != 0) {
			selectSprite(cursorWidth);
			cursorHeight = bufferPos + 8;
			// The plumber sits at the bottom with a 4-pixel margin. Without the sprite, a fixed 32
			// pixels is used.
			canvasBottom = screenHeight
					- getFrameHeight(0) - getFrameDy(0) - 4;
		}
		else{
			canvasBottom = screenHeight-32;				
		}
		advanceLoading();
		cursorFrame = loadSprite("fontnum", cursorFrame);
		advanceLoading();
		hoverIndex2 = loadSprite("levelpipes", hoverIndex2);
		advanceLoading();
		effectType = loadSprite("extras", effectType);
		advanceLoading();
		if (gameMode == 2) {
			levelNumber = 1;
		}
		currentScore = pendingScore = 0;
	}

	/**
	 * Starts a new round: sets the countdown (60 s minus 0.5 s per level, at
	 * least 5 s), the number of pipes to fill (10 + level / 4 + level % 4),
	 * reloads the level, builds the pipe queue, sets the flow speed
	 * (2000 ms minus 20 ms per level, at least 200 ms), resets timers and
	 * counters and marks everything for redraw.
	 */
	public final void startLevel() {
		if (loadingTotal == 0) {
			startLoading(2);
		}
		faceState = 2;
		animStep = 0;
		elapsedTime = 60000; // 60 s 
		// Example: level 8 gives 56000 ms. From level 110 on, it is clamped to 5000.
		elapsedTime -= levelNumber * 500;
		if (elapsedTime < 5000) {
			elapsedTime = 5000; // >= 5 seconds
		}
		flowActive = 0;
		// Example: level 7 gives 10 + 1 + 3 = 14, but level 8 gives 12, so the count is not
		// monotonic.
		pipeLimit = hintsLeft = 10 + (levelNumber >> 2)
				+ (levelNumber & 3);
		reloadLevel();
		advanceLoading();
		initTiles();
		recomputeTargets();
		// The cursor starts at the end of the initial path.
		cursorCol2 = endCol;
		cursorRow = endOffset;
		animStart = 0L;
		animRefTime = 0L;
		lastFrameTime = pausedTotal = currentTime;
		dirty = false;
		// The first water step is due when the countdown ends.
		lastFrameTime2 = elapsedTime;
		// Example: level 50 gives 1000 ms. From level 90 on, it is clamped to 200.
		flowRate = 2000 - levelNumber * 20;
		if (flowRate < 200) {
			flowRate = 200;   // >= 200ms
		}
		cameraY = -1;
		failTime = -1L;
		crossCount = 0;
		faceFrame = 0;
		faceCounter = 0;
		animTick2 = 0;
		floatFrame = 0;
		advanceLoading();
		endLoading();
		markAllDirty();
		flashOn = false;
	}
}
