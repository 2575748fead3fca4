import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas
    implements Runnable
{

    /**
     * Drops the menu tables and the background image before collecting garbage, so the next screen
     * loads with the memory free. formType 0 leaves handleInput with no menu to drive.
     */
    public final void resetScreen()
    {
        autoPlay = false;
        backgroundImage2 = null;
        backgroundHeight = 0;
        clearOptions();
        resetTitle();
        canRestart = false;
        formType = 0;
        System.gc();
    }

    public final boolean handleInput()
    {
        int i = dirY;
        int j = lastDirY;
        int k = dirX;
        int l = lastDirX;
        // diagonal keys are ignored
        if(drop == 7 || drop == 9 || drop == 1 || drop == 3)
        {
            i = 0;
            k = 0;
            j = 0;
            l = 0;
        }
        // auto-repeat after a key has been held for a few frames
        if(i == 0)
            repeatX = 0;
        else
        if(i == j)
        {
            repeatX++;
            if(repeatX > 6)
            {
                j = 0;
                repeatX--;
            }
        }
        // Same repeat rule for the horizontal axis, counted in lines.
        if(k == 0)
            lines = 0;
        else
        if(k == l)
        {
            lines++;
            if(lines > 6)
            {
                l = 0;
                lines--;
            }
        }
        switch(formType)
        {
        case 0:
            blinkPhase = 0;
            break;

        // Vertical list with a selectable value per row. labelTable[row] holds the choices for
        // that row, and cellTable[row][2] is the index of the one shown.
        case 1:
            // Only on the press or repeat edge; colOffset stays within 0 to labelTable.length - 1.
            if(j != i && j == 0)
            {
                int i1 = colOffset;
                if(i > 0 && colOffset < labelTable.length - 1)
                {
                    colOffset++;
                    canRestart = true;
                }
                if(i < 0 && colOffset > 0)
                {
                    colOffset--;
                    canRestart = true;
                }
                // When the selection changes and choiceLabels is set, slot [16][2] of stringTable
                // takes the new row's text and the buttons are queued again.
                if(choiceLabels != null && i1 != colOffset)
                {
                    stringTable[16][2] = choiceLabels[colOffset][1];
                    queueButtons(leftIndex, 0);
                }
            }
            // Keeps the selection inside the window, between firstVisible and firstVisible + msgX
            // - 2. Example: msgX 5 and colOffset 7 give firstVisible of at least 5.
            if(firstVisible > colOffset)
                firstVisible = colOffset;
            else
            if(firstVisible < colOffset - msgX + 2)
                firstVisible = colOffset - msgX + 2;
            if(k != 0 && l == 0 && labelTable[colOffset].length > 1)
            {
                // Adding the length keeps the value non-negative when k is -1. Example: 3 choices,
                // index 0, left gives (0 - 1 + 3) % 3 = 2.
                cellTable[colOffset][2] = (cellTable[colOffset][2] + k + labelTable[colOffset].length) % labelTable[colOffset].length;
                // cellW takes the row's action code (the second value given to appendRow). A true
                // return means an action is pending in cellW.
                cellW = cellTable[colOffset][1];
                canRestart = true;
                return true;
            }
            if(confirmPressed > 0 && busy == 0)
            {
                canRestart = true;
                cellTable[colOffset][2]++;
                if(cellTable[colOffset][2] == labelTable[colOffset].length)
                    cellTable[colOffset][2] = 0;
                cellW = cellTable[colOffset][1];
                // In this form kind the row index itself becomes the game mode.
                if(formKind == 16)
                    gameMode = colOffset;
                return true;
            }
            if(confirmPressed < 0 && busy == 0)
            {
                cellW = backAction;
                return true;
            }
            // Bits 8 to 15 of the row's first value choose the button set. Zero falls back to set
            // 2.
            int j1 = cellTable[colOffset][0] >> 8 & 0xff;
            queueButtons(leftIndex, j1 <= 0 ? 2 : j1);
            // animFrame2 advances every second frame. It drives the arrow bob in drawScrollArrows.
            animTick2++;
            if(animTick2 % 2 == 0)
                animFrame2++;
            animating = true;
            break;

        case 2:
            if(confirmPressed > 0 && busy == 0)
            {
                cellW = confirmAction;
                return true;
            }
            if(confirmPressed < 0 && busy == 0)
            {
                cellW = backAction;
                if(formId == 42)
                    dialogOpen = true;
                return true;
            }
            // Plain scrolling list. firstVisible stays within 0 to labelTable.length - msgX, which
            // is what paintMenu case 2 indexes.
            if(i < 0 && j == 0 && firstVisible > 0)
            {
                firstVisible--;
                canRestart = true;
            }
            if(i > 0 && j == 0 && firstVisible < labelTable.length - msgX)
            {
                firstVisible++;
                canRestart = true;
            }
            break;

        // Character-grid entry. Rows 0 to gridRows - 1 hold the characters of stringTable[20][0].
        // Row gridRows is a button row: its left half confirms and its right half deletes.
        case 3:
            if(confirmPressed < 0 && busy == 0)
            {
                cellW = backAction;
                active2 = true;
                return true;
            }
            // Any directional move while inputActive is set clears the text first.
            if(inputActive && (k != 0 && l == 0 || i != 0 && j == 0))
            {
                inputActive = false;
                inputText = "";
            }
            int k1 = colOffset % gridColumns;
            int l1 = colOffset / gridColumns;
            if(k != 0 && l == 0)
            {
                // On the button row a horizontal step jumps half a row, moving between the two
                // buttons.
                if(l1 != gridRows)
                    k1 += k;
                else
                    k1 += k * (gridColumns >> 1);
                if(l1 != gridRows - 1)
                {
                    if(k1 < 0)
                        k1 = gridColumns - 1;
                    else
                    if(k1 >= gridColumns)
                        k1 = 0;
                } else
                if(l1 * gridColumns + k1 > stringTable[20][0].length())
                {
                    k1 = 0;
                    if(k < 0)
                        k1 = stringTable[20][0].length() % gridColumns;
                }
                canRestart = true;
            }
            // Rows wrap over gridRows + 1 rows, the button row included.
            if(i != 0 && j == 0)
            {
                l1 += i;
                if(l1 < 0)
                    l1 = gridRows;
                else
                if(l1 > gridRows)
                    l1 = 0;
                canRestart = true;
            }
            colOffset = l1 * gridColumns + k1;
            if(confirmPressed > 0 && busy == 0)
            {
                if(colOffset >= gridColumns * gridRows)
                {
                    // Left half of the button row: confirm. Right half: remove the last character;
                    // an empty text stays empty.
                    if(colOffset < gridColumns * gridRows + gridColumns / 2)
                    {
                        cellW = confirmAction;
                        active2 = true;
                        return true;
                    }
                    if(inputText.length() > 0)
                        inputText = inputText.substring(0, inputText.length() - 1);
                } else
                if(colOffset < stringTable[20][0].length())
                {
                    // Text length cap is 3, or 4 for form kind 22. At the cap, the new character
                    // replaces the last one instead of being appended.
                    int i2 = 3;
                    if(formKind == 22)
                        i2 = 4;
                    if(inputText.length() == i2)
                        inputText = inputText.substring(0, inputText.length() - 1);
                    inputText = (new StringBuffer()).append(inputText).append(stringTable[20][0].substring(colOffset, colOffset + 1)).toString();
                    // Title case is applied again after every added character.
                    inputText = toTitleCase(inputText);
                }
                canRestart = true;
            }
            break;

        case 4:
            if(confirmPressed > 0 && busy == 0)
            {
                cellW = confirmAction;
                return true;
            }
            if(confirmPressed < 0 && busy == 0)
            {
                cellW = backAction;
                return true;
            }
            break;

        // Level select. Only rows up to the best round reached for the current mode can be chosen
        // or moved to.
        case 5:
            int j2 = 0;
            if(gameMode == 0)
                j2 = bestRound;
            else
                j2 = bestRoundOther;
            if(confirmPressed > 0 && busy == 0 && colOffset <= j2)
            {
                // levelNumber is 1-based, so row 0 is level 1.
                levelNumber = colOffset + 1;
                cellW = confirmAction;
                return true;
            }
            if(confirmPressed < 0 && busy == 0)
            {
                cellW = backAction;
                return true;
            }
            if(l == 0 && l != i)
            {
                // Equivalent to colOffset < j2, so the cursor never moves past the last unlocked
                // row.
                if(i > 0 && colOffset + 1 < j2 + 1)
                {
                    colOffset++;
                    canRestart = true;
                }
                if(i < 0 && colOffset > 0)
                {
                    colOffset--;
                    canRestart = true;
                }
            }
            animTick2++;
            if(animTick2 % 2 == 0)
                animFrame2++;
            animating = true;
            break;
        }
        // scroll the level name ticker
        if(currentLevelName != null && listX-- < -logoX)
            listX = screenWidth;
        return false;
    }

    /**
     * Redraws just the up and down arrow strips, so the list can animate without a full repaint.
     * Leaves the clip set to the whole screen.
     */
    public final void drawScrollArrows()
    {
        if(labelTable == null)
            return;
        setClipRect(animTick, animFrame4, animPhase, msgX * cellH2);
        if(firstVisible > 0)
        {
            graphics.setClip((screenWidth - getEntryHeight(layoutData, 4)) >> 1, (boxY - 4 - getEntryDepth(layoutData, 4)) - 3, getEntryHeight(layoutData, 4), getEntryDepth(layoutData, 4) + 6);
            // The background under the arrow is restored first: a flat fill for form 42 or type 5,
            // otherwise the header image. Without it the bobbing arrow leaves trails.
            if(formId == 42 || formType == 5)
            {
                fillRectColor(0x1f7fff, (screenWidth - getEntryHeight(layoutData, 4)) >> 1, (boxY - 4 - getEntryDepth(layoutData, 4)) - 3, getEntryHeight(layoutData, 4), getEntryDepth(layoutData, 4) + 6);
                if(formId == 42)
                    drawTopBar(contentY2, contentHeight2);
            } else
            {
                graphics.drawImage(headerImage, 0, 0, 0);
            }
            // animFrame2 % 3 makes the arrow bob by 0 to 2 pixels.
            drawSprite(spriteSheet, 0, (-4 - getEntryDepth(layoutData, 4)) - (animFrame2 % 3), 4, 2, layoutData);
        }
        int i = bestRound;
        if(gameMode == 1)
            i = bestRoundOther;
        // In form kind 17 there is no down arrow when the cursor sits on the last unlocked round.
        if(formKind == 17 && colOffset == i)
            return;
        if(firstVisible < labelTable.length - msgX)
        {
            graphics.setClip((screenWidth - getEntryHeight(layoutData, 6)) >> 1, boxY + boxH, getEntryHeight(layoutData, 6), getEntryDepth(layoutData, 6) + 6);
            if(formId == 42 || formType == 5)
            {
                fillRectColor(0x1f7fff, (screenWidth - getEntryHeight(layoutData, 6)) >> 1, boxY + boxH, getEntryHeight(layoutData, 6), getEntryDepth(layoutData, 6) + 6);
                if(boxY + boxH + getEntryDepth(layoutData, 6) >= (contentY2 + contentHeight2) - getEntryDepth(layoutData, 23))
                    drawBottomBar(contentY2, contentHeight2);
            } else
            {
                graphics.drawImage(headerImage, 0, 0, 0);
            }
            drawSprite(spriteSheet, 0, boxH + animFrame2 % 3 - getEntryDepth(layoutData, 6), 6, 2, layoutData);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Full redraw runs only when canRestart is set. Otherwise only the arrows of types 1 and 5 are
     * refreshed, and only while their animation is pending.
     */
    public final void paintMenu()
    {
        if(!canRestart)
        {
            if(animating && (formType == 1 || formType == 5))
            {
                animating = false;
                drawScrollArrows();
            }
            return;
        }
        // Cleared before drawing, so a change made by the input step during the draw asks for
        // another repaint.
        canRestart = false;
        switch(formType)
        {
        default:
            if(headerImage != null)
                drawImageAt(headerImage, 0, 0);
            break;

        case 4:
            fillRectColor(0, 0, 0, screenWidth, screenHeight);
            break;
        }
        if(backgroundImage2 != null)
        {
            drawImageAt(backgroundImage2, 0, 0);
            backgroundHeight = backgroundImage2.getHeight();
        }
        handleMenuAction(2);
        switch(formType)
        {
        case 1:
            // Centres the selection. The result can be negative or run past the end, so the rows
            // are range-checked below.
            firstVisible = colOffset - (msgX >> 1);
            if(formId == 42)
                drawFrame(contentY2, contentHeight2);
            if(formKind == 16 || formKind == 18)
                drawItemList(animTick - getEntryHeight(layoutData, 13) / 2, animFrame4 + (colOffset - firstVisible) * cellH2, animPhase + getEntryHeight(layoutData, 13), wrapWidth);
            else
                drawItemList(animTick, animFrame4 + (colOffset - firstVisible) * cellH2, animPhase, wrapWidth);
            for(int i = 0; i < msgX; i++)
                if(firstVisible + i >= 0 && firstVisible + i < labelTable.length)
                {
                    int k = i * cellH2;
                    handleMenuAction(2);
                    String s = fitText(labelTable[firstVisible + i][cellTable[firstVisible + i][2]], animPhase);
                    // The selected row shows side arrows only when it has more than one choice.
                    // The clip widens to the full screen if the list is wider than the screen.
                    if(firstVisible + i == colOffset && labelTable[firstVisible + i].length > 1)
                    {
                        if(animPhase > screenWidth)
                            setClipRect(0, animFrame4 + k, screenWidth, wrapWidth);
                        else
                            setClipRect(animTick, animFrame4 + k, animPhase, wrapWidth);
                        int l1 = getEntryWidth(layoutData, 0);
                        drawSprite(spriteSheet, 4, -l1, 0, 8, layoutData);
                        drawSprite(spriteSheet, -4, -l1, 2, 9, layoutData);
                    }
                    setClipRect(animTick, animFrame4 + k, animPhase, wrapWidth);
                    if(formKind != 18 && formKind != 16)
                        drawText(s, 0, 0, textStyle, 10);
                    // Form kind 18 locks rows whose unlockFlags entry is 0. The table has 6
                    // entries, so these lists may have at most 6 rows.
                    if(formKind == 18)
                        if(unlockFlags[firstVisible + i] == 0)
                        {
                            drawSprite(spriteSheet, 0, 0, 11, 1, layoutData);
                            drawText(s, 0, 0, textStyle, 8);
                        } else
                        {
                            drawText(s, 0, 0, textStyle, 10);
                        }
                    // Form kind 16 treats rows past flashIndex as locked.
                    if(formKind == 16)
                        if(firstVisible + i > flashIndex)
                        {
                            drawSprite(spriteSheet, 0, 0, 11, 1, layoutData);
                            drawText(s, 0, 0, textStyle, 8);
                        } else
                        {
                            drawText(s, 0, 0, textStyle, 10);
                        }
                }

            drawScrollArrows();
            if(gameOver)
                drawItemPanel(colOffset, labelTable.length - 1, boardWidth, boardHeight, pendingShake, labelTable.length);
            break;

        case 5:
        {
            firstVisible = colOffset - (msgX >> 1);
            drawFrame(contentY2, contentHeight2);
            drawItemList(animTick, animFrame4 + (colOffset - firstVisible) * cellH2, animPhase, wrapWidth);
            int j = bestRound;
            if(gameMode == 1)
                j = bestRoundOther;
            handleMenuAction(3);
            for(int j1 = 0; j1 < msgX; j1++)
                if(firstVisible + j1 >= 0 && firstVisible + j1 < labelTable.length)
                {
                    int l = j1 * cellH2;
                    String s3 = fitText(labelTable[firstVisible + j1][0], cellCounts[0]);
                    String s4 = fitText(labelTable[firstVisible + j1][1], cellCounts[1]);
                    setClipRect(columnX[0], animFrame4 + l, cellCounts[0], wrapWidth);
                    // Rows past the best unlocked round get the lock sprite and the dimmed styles
                    // (4 or 5).
                    if(firstVisible + j1 >= j + 1)
                        drawSprite(spriteSheet, 0, -2, 11, 9, layoutData);
                    if(firstVisible + j1 >= j + 1)
                    {
                        if(colOffset == firstVisible + j1)
                            handleMenuAction(5);
                        else
                            handleMenuAction(4);
                    } else
                    if(colOffset == firstVisible + j1)
                        handleMenuAction(2);
                    else
                        handleMenuAction(3);
                    drawText(s3, 0, 0, textStyle, 8);
                    setClipRect(columnX[1], animFrame4 + l, cellCounts[1], wrapWidth);
                    drawText(s4, 0, 0, textStyle, 9);
                }

            handleMenuAction(3);
            drawScrollArrows();
            int j2 = 0;
            int j3 = 0;
            int j4 = 0;
            if(gameMode == 1)
            {
                j2 = playCount;
                j4 = markBuffer;
            } else
            {
                j2 = bestTime;
                j4 = markNow;
            }
            setClipRect(contentX2, contentY2, contentWidth2, contentHeight2 - 4);
            String s6 = (new StringBuffer()).append(stringTable[65][0]).append(": ").append(j2).toString();
            drawText(s6, 0, 0, textStyle, 6);
            // A mark value of -1 means no medal. Otherwise sprite 25 + mark is drawn just right of
            // the centred text.
            if(j4 > -1)
                drawSprite(spriteSheet, (screenWidth - measureText(s6)) / 2 + measureText(s6) + 4, -getEntryDepth(layoutData, 25) / 4, 25 + j4, 4, layoutData);
            break;
        }

        case 3:
        {
            drawFrame(contentY2, contentHeight2);
            handleMenuAction(2);
            int j = contentY2 + contentHeight2 - lineHeight * 2 - 4;
            fillRectColor(0x2935, 0, animFrame4 + wrapWidth, screenWidth, 1);
            fillRectColor(0x2935, 0, j, screenWidth, 1);
            fillRectColor(0x2935, screenWidth / 2, j, 1, lineHeight * 2);
            // Shifts the name line left once it outgrows the field, so the end of the text stays
            // visible.
            int i1 = screenWidth - measureText((new StringBuffer()).append(stringTable[43][0]).append(": ").append(inputText).toString());
            if(i1 > fieldX)
                i1 = fieldX;
            setClipRect(i1, animFrame4, screenWidth, wrapWidth);
            // The trailing underscore shows until the same cap as in handleInput (3, or 4 for kind
            // 22) is reached.
            if(formKind == 22)
                drawText((new StringBuffer()).append(stringTable[50][0]).append(": ").append(inputText).append(inputText.length() >= 4 ? "" : "_").toString(), 0, 1, textStyle, 8);
            else
                drawText((new StringBuffer()).append(stringTable[43][0]).append(": ").append(inputText).append(inputText.length() >= 3 ? "" : "_").toString(), 0, 1, textStyle, 8);
            int k2 = colOffset % gridColumns;
            int k1;
            // The cursor box is drawn only on a character row. On the button row the button text
            // is highlighted instead.
            if((k1 = colOffset / gridColumns) < gridRows)
            {
                setClipRect(fieldX + k2 * cellW2, fadeLevel + k1 * cellH, cellW2, cellH);
                drawSprite(spriteSheet, 0, 1, 8, 10, layoutData);
            }
            int i4 = 0;
            for(int l4 = 0; l4 < gridRows; l4++)
            {
                for(int l2 = 0; l2 < gridColumns; l2++)
                {
                    int cellLeft = l2 * cellW2;
                    int cellTop = l4 * cellH;
                    setClipRect(fieldX + cellLeft, fadeLevel + cellTop, cellW2, cellH);
                    if(i4 < stringTable[20][0].length())
                    {
                        if(i4 == colOffset)
                            handleMenuAction(2);
                        else
                            handleMenuAction(2);
                        drawText(stringTable[20][0].substring(i4, i4 + 1), 1, 1, textStyle, 10);
                        i4++;
                        continue;
                    }
                    i4++;
                }

            }

            boolean flag = false;
            boolean flag1 = false;
            // These flags match handleInput: the right half (flag) highlights the stringTable[21]
            // button, the left half (flag1) the stringTable[22] one.
            if(colOffset >= gridColumns * gridRows)
            {
                if(colOffset < gridColumns * gridRows + gridColumns / 2)
                    flag1 = true;
                else
                    flag = true;
            }
            setClipRect(screenWidth / 2, j, screenWidth / 2, lineHeight * 2);
            handleMenuAction(2);
            if(flag)
            {
                int k4 = measureText(stringTable[21][0]);
                int i = measureText(stringTable[21][0].substring(0, 1));
                drawSpriteClipped(spriteSheet, 0, 1, 8, layoutData, 26, boxX + (boxW - k4) / 2, boxY, i, boxH);
            }
            drawText(stringTable[21][0], 0, 1, textStyle, 10);
            setClipRect(0, j, screenWidth / 2, lineHeight * 2);
            handleMenuAction(2);
            if(flag1)
            {
                int j4 = measureText(stringTable[22][0]);
                int i5 = measureText(stringTable[22][0].substring(0, 1));
                drawSpriteClipped(spriteSheet, 0, 1, 8, layoutData, 26, boxX + (boxW - j4) / 2, boxY, i5, boxH);
            }
            drawText(stringTable[22][0], 0, 1, textStyle, 10);
            break;
        }

        case 2:
            if(formId == 42)
                fillRectColor(0x1f7fff, 0, 0, screenWidth, screenHeight / 4);
            drawFrame(contentY2, contentHeight2);
            setClipRect(animTick, animFrame4, animPhase, wrapWidth + 3);
            handleMenuAction(3);
            // There is no range check here. It needs labelTable.length >= firstVisible + msgX,
            // which the scrolling in handleInput keeps.
            for(int l = 0; l < msgX; l++)
                drawText(fitText(labelTable[firstVisible + l][cellTable[firstVisible + l][2]], animPhase), 1, l * cellH2, textStyle, msgX != 1 ? 0 : 2);

            if(gameOver)
                drawItemPanel(firstVisible, labelTable.length - msgX, boardWidth, boardHeight, pendingShake, labelTable.length);
            break;

        case 4:
            drawImageCentered(iconImage);
            break;
        }
        if(currentTitle != null && (formType == 2 || formType == 5))
        {
            handleMenuAction(2);
            setClipRect(animTick, hintY, animPhase, wrapWidth);
            drawText(currentTitle, 4, 0, textStyle, 0);
        }
        if(listItems != null)
        {
            handleMenuAction(2);
            setClipRect(listItemsX, listItemsY, listItemsWidth, listItemsHeight);
            fillRectColor(0xffffff, listItemsX, (listItemsY + listItemsHeight) - 1, listItemsWidth, 1);
            drawLines(listItems, 4, 0, textStyle, 8);
        }
    }

    /**
     * Tiles sprite 17 across the screen, only when the area is taller than one tile.
     */
    public final void drawTopBar(int i, int j)
    {
        if(j > getEntryHeight(layoutData, 17))
        {
            for(int k = 0; k < screenWidth; k += getEntryHeight(layoutData, 17))
                drawSpriteAt(spriteSheet, k, i, 17, layoutData);

        }
    }

    public final void drawBottomBar(int i, int j)
    {
        if(j > getEntryHeight(layoutData, 17))
        {
            for(int k = 0; k < screenWidth; k += getEntryHeight(layoutData, 17))
                drawSpriteAt(spriteSheet, k, i + j - getEntryDepth(layoutData, 23), 23, layoutData);

        }
    }

    public final void drawFrame(int i, int j)
    {
        setClipRect(0, i, screenWidth, j);
        fillRectColor(0x1f7fff, boxX, boxY, boxW, boxH);
        drawTopBar(i, j);
        drawBottomBar(i, j);
    }

    /**
     * Draws a bar from ceil(k / tile width) tiles: sprite 13 first, 14 in the middle, 15 last. The
     * last tile sits at k - width so the bar ends flush. Example: k 100, tile 16 gives 7 tiles,
     * the last at 84.
     */
    public final void drawItemList(int i, int j, int k, int l)
    {
        j -= 4;
        int i1 = getEntryHeight(layoutData, 13);
        int j1 = getEntryHeight(layoutData, 3);
        setClipRect(i, j, k, l);
        int k1 = k / i1;
        if(k % i1 != 0)
            k1++;
        // End caps are drawn only when the bar plus both caps fits inside the screen width.
        if(k + 2 * j1 < screenWidth)
        {
            drawSprite(spriteSheet, j1, 0, 3, 1, layoutData);
            drawSprite(spriteSheet, -arrowX, 0, 1, 0, layoutData);
        }
        for(int l1 = 0; l1 < k1; l1++)
        {
            int i2 = scaleValue(l1, k1, k);
            int j2 = 14;
            if(l1 == 0)
                j2--;
            else
            if(l1 == k1 - 1)
            {
                j2++;
                i2 = k - i1;
            }
            drawSprite(spriteSheet, i2, 0, j2, 0, layoutData);
        }

    }

    public final void clearOptions()
    {
        firstVisible = 0;
        labelTable = null;
        cellTable = null;
    }

    public final void addOption(int i, String s)
    {
        appendRow(i, new String[] {
            s
        }, 0, 0);
    }

    public final void addOptions(int i, String as[])
    {
        for(int j = 0; j < as.length; j++)
            addOption(i, as[j]);

    }

    public final void addOptionAt(int i, String s, int j)
    {
        appendRow(i, new String[] {
            s
        }, j, 0);
    }

    public final void addOptionRowAt(int i, String as[], int j)
    {
        appendRow(i, new String[] {
            as[0]
        }, j, 0);
    }

    /**
     * Adds one row by copying both tables into arrays one larger. labelTable and cellTable stay
     * parallel and equal in length. The row holds {flags, action code, current choice index}.
     */
    public final void appendRow(int i, String as[], int j, int k)
    {
        int l = 0;
        if(cellTable != null)
            l = cellTable.length;
        String as1[][] = new String[l + 1][];
        int ai[][] = new int[l + 1][];
        int i1;
        for(i1 = 0; i1 < l; i1++)
        {
            ai[i1] = cellTable[i1];
            as1[i1] = labelTable[i1];
        }

        as1[i1] = as;
        ai[i1] = (new int[] {
            i, j, k
        });
        labelTable = as1;
        cellTable = ai;
    }

    /**
     * Requires a non-empty table and colOffset in range.
     */
    public final int getSelectedChoice()
    {
        return cellTable[colOffset][2];
    }

    public final void showPopup(String s, String as[], int i, int j)
    {
        clearDialog();
        currentPath = s;
        buttonLabels = as;
        setupDialog(0, i != 0 ? 1 : 0, j != 0 ? 1 : 0, i, j);
    }

    /**
     * The backdrop image is loaded once and sets the dialog bounds, centred. The collections
     * either side of the load free heap before and after.
     */
    public final void showDialog(String s, String as[], int i, int j)
    {
        // After showChoiceDialog the clear is skipped, so buttonLabels2 survives and dialog style
        // 1 is used. The flag resets at the end.
        if(!choiceDialog)
            clearDialog();
        currentPath = s;
        buttonLabels = as;
        System.gc();
        if(backgroundImage3 == null)
            backgroundImage3 = loadImage("mancha");
        System.gc();
        setDialogBounds((screenWidth - backgroundImage3.getWidth()) / 2, (screenHeight - backgroundImage3.getHeight()) / 2, backgroundImage3.getWidth(), backgroundImage3.getHeight());
        if(as != null)
            buttonHeld = true;
        if(choiceDialog)
            setupDialog(1, i != 0 ? 1 : 0, j != 0 ? 1 : 0, i, j);
        else
            setupDialog(0, i != 0 ? 1 : 0, j != 0 ? 1 : 0, i, j);
        choiceDialog = false;
    }

    /**
     * Each row is {label, second label}. Only 1, 3 or 4 rows are handled; 2 rows throw on as[2],
     * and with 4 rows the fourth second label is dropped.
     */
    public final void showChoiceDialog(String s, String as[][], int i, int j)
    {
        clearDialog();
        choiceDialog = true;
        if(as.length == 1)
        {
            buttonLabels2 = (new String[] {
                as[0][1]
            });
            showDialog(s, new String[] {
                as[0][0]
            }, i, j);
            return;
        }
        buttonLabels2 = (new String[] {
            as[0][1], as[1][1], as[2][1]
        });
        if(as.length == 4)
            showDialog(s, new String[] {
                as[0][0], as[1][0], as[2][0], as[3][0]
            }, i, j);
        else
            showDialog(s, new String[] {
                as[0][0], as[1][0], as[2][0]
            }, i, j);
    }

    public final void clearDialog()
    {
        currentPath = null;
        buttonLabels = null;
        dialogStyle = 1;
        if(backgroundImage3 != null)
            backgroundImage3 = null;
        buttonLabels2 = null;
        buttonHeld = false;
    }

    /**
     * Width is 7/8 of the screen. Height is half the screen from 128 pixels up, else 2/3. Example
     * 160x128: 140x64 at (10, 48), including the 16-pixel downward shift.
     */
    public final void layoutCenteredDialog()
    {
        int i = screenWidth - screenWidth / 8;
        int j = screenHeight - screenHeight / (screenHeight >= 128 ? 2 : 3);
        setDialogBounds((screenWidth - i) / 2, (screenHeight - j) / 2 + 16, i, j);
    }

    public final void closeDialog()
    {
        clearDialog();
    }

    public Game game;
    public int frameDelay = 40;
    public int nextScreen;
    public long currentTime;
    public boolean dirty = false;
    public boolean dirty2;
    public boolean dialogOpen;
    public static Graphics graphics;
    public boolean active2;
    public int confirmPressed;
    public int dirX;
    public int dirY;
    public int drop;
    public int busy;
    public int lastDirX;
    public int lastDirY;
    public int keyState;
    public int keyCount = 0;
    public int blinkPhase = 0;
    public int dx;
    public int dy;
    public int textStyle;
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    public Font appFont;
    public int lineHeight;
    public int screenWidth = ((Canvas) this).getWidth();
    public int screenHeight = ((Canvas) this).getHeight();
    public VolumeControl volumeControl;
    public int leftIndex;
    public byte layoutData[];
    public Image spriteSheet;
    public String labelTable[][];
    public int cellTable[][];
    public int firstVisible;
    public int colOffset;
    public int cellW;
    public int cellH2;
    public boolean gameOver;
    public int boardWidth;
    public int boardHeight;
    public int pendingShake;
    public String currentLevelName;
    public int columnX[];
    public int cellCounts[];
    public boolean autoPlay = false;
    public boolean canRestart = false;
    public Image backgroundImage2;
    public int backgroundHeight;
    public Image iconImage;
    public int logoX;
    public int listX;
    public int hintY;
    public String currentTitle;
    public int listItemsX;
    public int listItemsY;
    public int listItemsWidth;
    public int listItemsHeight;
    public String listItems[];
    public int contentX2;
    public int contentY2;
    public int contentWidth2;
    public int contentHeight2;
    public int formType;
    public int animTick;
    public int animFrame4;
    public int animPhase;
    public int wrapWidth;
    public int fieldX;
    public int fadeLevel;
    public int cellW2;
    public int cellH;
    public int gridColumns;
    public int gridRows;
    public String inputText = "";
    public boolean inputActive;
    public int msgX;
    public int backAction;
    public int confirmAction;
    public int repeatX = 0;
    public int lines = 0;
    public int animFrame2 = 1;
    public boolean animating = false;
    public String buttonLabels[];
    public String currentPath;
    public int dialogStyle;
    public Image backgroundImage3;
    public String buttonLabels2[];
    public boolean choiceDialog;
    public boolean buttonHeld;
    public String stringTable[][];
    public int formId = 0;
    public String choiceLabels[][];
    public int formKind;
    public Image headerImage;
    public int arrowX = 28;
    public int levelNumber;
    public int animTick2 = 0;
    public int gameMode = 0;
    public int bestRound = 0;
    public int bestRoundOther = 0;
    public int flashIndex = 0;
    public int bestTime = 0;
    public int playCount = 0;
    public int markNow = -1;
    public int markBuffer = -1;
    public byte unlockFlags[] = {
        0, 0, 0, 0, 0, 0
    };

}
