import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Canvas that owns the screen drawing helpers, text wrapping, sound players and form layout for
 * the game.
 */
public final class GameCanvas
extends Canvas
implements Runnable {
    public Game game;
    public int state;
    public boolean running = false;
    public boolean paused;
    public boolean shown;
    public boolean needsRepaint;
    /**
     * Shared by all the drawing helpers; it must be set before any of them runs.
     */
    public static Graphics graphics;
    public boolean loaded;
    public Image bufferImage;
    public int tickCount;
    public int keyState;
    public int lastKey;
    public int heldKey;
    public int pointerX;
    public int pointerY;
    public int cursorCol;
    public int boxX;
    public int boxY;
    public int boxW;
    public int boxH;
    public Font font;
    public int fontId;
    public int lineHeight;
    public short[] frameData;
    public int[] codeTable = {440777937, 1385877358, -210086711, 541049956, 838251821};
    public boolean drawFallback = false;
    /**
     * Scratch space for the wrap methods, holding start and end offsets in pairs.
     */
    public short[] cellFlags = new short[512];
    public int screenWidth = getWidth();
    public int screenHeight = getHeight();
    public int volumePreset = 2;
    public int volumeLevel = 30;
    public Player[] players;
    public int playingIndex = -1;
    public int loops;
    public int hoverIndex = -1;
    public VolumeControl volumeControl;
    public int leftIndex;
    public int mapCol;
    public boolean finished = false;
    public int hintHeight = 0;
    public byte[] layoutData;
    public Image spriteSheet;
    public String[][] labelTable;
    public int[][] cellTable;
    public int colOffset;
    public int cellH2;
    public boolean gameOver;
    public int boardWidth;
    public int boardHeight;
    public int pendingShake;
    public String currentLevelName;
    public int[] columnX;
    public int[] cellCounts;
    public boolean sprLeft = false;
    public boolean sprRight = false;
    public Image backgroundImage2;
    public int backgroundHeight;
    public int logoX;
    public int logoY;
    public int hintY;
    public String currentTitle;
    public int listX;
    public int combo;
    public int cursorPos;
    public int frameTick;
    public String[] listItems;
    public int animFrame3;
    public int contentY2;
    public int actionIndex;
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
    public int cursorY;
    public int gridRows;
    public int colCount;
    public String message = "";
    public boolean inputActive;
    public int contentLen;
    public int backAction;
    public int confirmAction;
    public String[] textLines;
    public boolean soundEnabled = true;
    public boolean musicEnabled = true;
    public String[][] stringTable;
    public int formId = 0;
    public String resourcePrefix = "/";
    public int formKind;
    public Image headerImage;
    public int selection;
    public Image[] images;
    /**
     * The clip that drawSpriteFrame restores after each frame.
     */
    public int clipX = 0;
    public int clipY = 0;
    public int clipWidth = screenWidth;
    public int clipHeight = screenHeight;
    public boolean hasHeaderImage = false;

    /**
     * Format: a short row count, then for each row a short length and that many UTF strings. The
     * stream is closed only when reading succeeds.
     */
    public final String[][] readStrings(DataInputStream stream) throws Exception {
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

    /**
     * Loads name.btxt; any read or format error yields null rather than an exception.
     */
    public final String[][] loadStrings(String name) {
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

    /**
     * The clip is left set to this rectangle; later drawing must set its own clip.
     */
    public final void fillRectColor(int color, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * drawRect covers w + 1 by h + 1 pixels, so the size is shrunk by one to keep the outline
     * inside the clip.
     */
    public final void drawRectColor(int color, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        setColor(color);
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Fills using one row of w pixels. drawRGB with processAlpha true takes the top byte of color
     * as alpha, so a color whose top byte is zero draws nothing visible.
     */
    public final void fillRgbRect(int color, int x, int y, int w, int h) {
        int[] arr = new int[w];
        for (int idx = 0; idx < (w ); idx++) {
            arr[idx] = color;
        }
        graphics.setClip(x, y, w, h);
        // Scan length 0 repeats the same row for all h lines. If that call throws, drawFallback
        // stays set, and this call and every later one draw one row at a time.
        if (!drawFallback) {
            try {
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

    public final void drawImageCentered(Image img2) {
        drawImageClipped(img2, 0, 0, img2.getWidth(), img2.getHeight(), (screenWidth - img2.getWidth()) / 2, (screenHeight - img2.getHeight()) / 2);
    }

    public final void drawImageAt(Image img2, int x, int y) {
        drawImageClipped(img2, 0, 0, img2.getWidth(), img2.getHeight(), x, y);
    }

    /**
     * Draws the w by h region at regionX, regionY of the image at x, y. Regions fully off screen
     * are skipped before the clip is changed.
     */
    public final void drawImageClipped(Image img2, int regionX, int regionY, int w, int h, int x, int y) {
        if (x + w < 0 || y + h < 0 || x >= screenWidth || y >= screenHeight) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(x, y, w, h);
        graphics.drawImage(img2, x - regionX, y - regionY, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawSprite(Image img2, int x, int y, int frame, byte[] data) {
        drawSpriteFrame(img2, x, y, frame, data, 0x6000, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws one frame of a sprite described by six bytes per frame in data, starting at frame * 6.
     * Source offsets are signed bytes shifted by 128, so a frame can start anywhere from 0 to 255
     * in the sheet. The clip is always reset to the clipX, clipY, clipWidth and clipHeight fields
     * at the end, not to what it was before the call.
     */
    public final void drawSpriteFrame(Image img2, int x, int y, int frame, byte[] data, int fill, int clipX, int clipY, int clipW, int clipH) {
        // each frame holds six bytes: x offset, y offset, width, height, source x, source y;
        // a negative width or height marks a flipped frame
        int idx = (frame ) * 6;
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
        int offX = data[idx++] + 128;
        int offY = data[idx] + 128;
        // 0x10: place the frame inside the given area, aligned by the lower flag bits
        if ((fill & 0x10) != 0) {
            x += clipX;
            y += clipY;
            if ((fill & 2) != 0) {
                // Java applies the shift after the subtraction, so this is (clipW - w) / 2; with
                // clipW 100 and w 20 the frame moves 40 to the right.
                x += clipW - w >> 1;
            } else if ((fill & 1) != 0) {
                x += clipW - w;
            }
            if ((fill & 8) != 0) {
                y += clipH - h >> 1;
            } else if ((fill & 4) != 0) {
                y += clipH - h;
            }
        }
        // 0x6000: clip the frame to the given area and skip it when it lies outside
        if ((fill & 0x6000) != 0 && (x >= clipX + clipW || y >= clipY + clipH || x + w <= clipX || y + h <= clipY)) {
            return;
        }
        // Without 0x6000 the clip is the frame itself, so nothing outside w by h at x, y is drawn.
        if ((fill & 0x6000) == 0) {
            graphics.setClip(x, y, w, h);
        } else {
            graphics.setClip(clipX, clipY, clipW, clipH);
            graphics.clipRect(x, y, w, h);
        }
        // Unflipped frames draw the whole sheet shifted so the source point lands on x, y, and
        // rely on the clip to cut it to w by h; flipped frames need drawRegion.
        switch (flip) {
            case 0: {
                graphics.drawImage(img2, x - offX, y - offY, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 1: {
                graphics.drawRegion(img2, offX, offY, w, h, Sprite.TRANS_MIRROR, x, y, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 2: {
                graphics.drawRegion(img2, offX, offY, w, h, Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 3: {
                graphics.drawRegion(img2, offX, offY, w, h, Sprite.TRANS_ROT180, x, y, Graphics.LEFT | Graphics.TOP);
                break;
            }
            default:
                break;
        }
        graphics.setClip(this.clipX, this.clipY, clipWidth, clipHeight);
    }

    /**
     * Draws a vertical scroll bar of the given length, with arrow sprites 5 and 7 above and below
     * it. The thumb takes (capTop - total) / capTop of the track and is at least 10 pixels; capTop
     * must not be zero. For a 100-pixel track, capTop 10 and total 6 give a 40-pixel thumb.
     */
    public final void drawItemPanel(int position, int total, int x, int y, int length, int capTop) {
        int iconH = getEntryDepth(layoutData, 4);
        length -= iconH * 2;
        int thumbH = length * (capTop - total) / capTop;
        if (thumbH < 10) {
            thumbH = 10;
        }
        y += iconH;
        int ty = y + scaleValue(position, total, length - thumbH);
        fillRectColor(10549, x, y, 3, length);
        fillRectColor(1056832, x, ty + 1, 4, thumbH - 1);
        fillRectColor(7005434, x - 1, ty, 4, thumbH - 1);
        fillRectColor(16777215, x, ty + 1, 2, thumbH - 3);
        setClipRect(0, 0, screenWidth, screenHeight);
        drawSpriteAnchored(spriteSheet, x + (3 - getEntryHeight(layoutData, 5)) / 2, y - getEntryDepth(layoutData, 5) - 2, 5, 0, layoutData);
        drawSpriteAnchored(spriteSheet, x + (3 - getEntryHeight(layoutData, 7)) / 2, y + length + 2, 7, 0, layoutData);
    }

    /**
     * Reads a whole resource into an array of exactly its length, or returns null on any failure.
     * The first buffer is at least 1024 bytes even when available() reports less.
     */
    public final byte[] loadResource(String name) {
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
            while ((len = stream.read(data, 0, data.length)) > 0) {
                total += len;
            }
            stream.close();
            System.gc();
            // Shrinks the buffer when the resource was shorter than it.
            if (data.length > total) {
                byte[] bArr = new byte[total];
                System.arraycopy(data, 0, bArr, 0, bArr.length);
                data = bArr;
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

    /**
     * Tries resourcePrefix first, then the jar root; returns null if neither yields an image.
     */
    public final Image loadImage(String filename) {
        filename = filename + ".png";
        System.gc();
        Image img2 = null;
        if (!resourcePrefix.equals("/")) {
            try {
                img2 = Image.createImage(resourcePrefix + filename);
                img2.getWidth();
            }catch (Exception ignored) {
                img2 = null;
            }
        }
        if (img2 == null) {
            try {
                img2 = Image.createImage("/" + filename);
                img2.getWidth();
            }catch (Exception e) {
                return null;
            }
        }
        System.gc();
        return img2;
    }

    /**
     * Breaks str into lines whose character widths stay under availW, breaking at the last space
     * seen. Start and end offsets go into cellFlags in pairs, so at most 256 lines fit and every
     * offset must fit in a short.
     */
    public final String[] wrapTextByWidth(String str, int availW, Font font) {
        int lineStart;
        int brk = 0;
        int idx = 0;
        int lineW = 0;
        int wordW = 0;
        int lineCount = lineStart = 0;
        block0: while (lineStart < str.length()) {
            wordW = 0;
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
            // When no space was found, the line breaks before the character that crossed the
            // width, or after it when it is the only one, so every pass moves forward. With
            // 5-pixel characters and availW 12, three are read (15 pixels) and the line takes two.
            if (brk == lineStart) {
                brk = lineStart == idx - 1 ? idx : idx - 1;
            }
            if (lineStart < brk) {
                cellFlags[lineCount++] = (short)lineStart;
                cellFlags[lineCount++] = (short)brk;
            }
            // Spaces at the start of the next line are skipped; when only spaces remain, the outer
            // loop ends.
            for (lineStart = brk; lineStart < str.length(); lineStart++) {
                if (str.charAt(lineStart) == ' ') continue;
                continue block0;
            }
        }
        String[] lines = new String[lineCount / 2];
        lineStart = 0;
        while (lineStart < lineCount) {
            lines[lineStart / 2] = str.substring(cellFlags[lineStart++], cellFlags[lineStart++]);
        }
        return lines;
    }

    /**
     * Same as wrapTextByWidth, but widths come from the sprite frames of the font selected by
     * fontId. The frame index is the character code minus charSkip, and charSpacing is added per
     * character. Spaces are measured as 'a', and a character with no frame counts as 4 pixels.
     */
    public final String[] wrapTextWithSpacing(String str, int availW, int charSkip, int charSpacing) {
        int lineStart;
        int brk = 0;
        int idx = 0;
        int lineW = 0;
        int wordW = 0;
        int lineCount = lineStart = 0;
        char ch = ' ';
        selectSprite(fontId);
        block0: while (lineStart < str.length()) {
            lineW = wordW = 0;
            brk = lineStart;
            idx = lineStart;
            while (wordW < availW) {
                if (idx == str.length()) {
                    brk = idx;
                    break;
                }
                if ((ch = str.charAt(idx++)) == ' ') {
                    ch = 'a';
                    brk = idx - 1;
                }
                try {
                    wordW += getFrameWidth(ch - charSkip) + charSpacing;
                    continue;
                }catch (Exception e) {
                    wordW += 4;
                    continue;
                }
            }
            if (brk == lineStart) {
                brk = idx - 1;
            }
            if (lineStart < brk) {
                cellFlags[lineCount++] = (short)lineStart;
                cellFlags[lineCount++] = (short)brk;
            }
            for (lineStart = brk; lineStart < str.length(); lineStart++) {
                if (str.charAt(lineStart) == ' ') continue;
                continue block0;
            }
        }
        String[] lines = new String[lineCount / 2];
        lineStart = 0;
        while (lineStart < lineCount) {
            lines[lineStart / 2] = str.substring(cellFlags[lineStart++], cellFlags[lineStart++]);
        }
        return lines;
    }

    /**
     * Returns the longest prefix whose total width stays below availW; the character that reaches
     * availW is dropped. With 5-pixel characters and availW 12, three are read and two are
     * returned. When the string ends first, the whole string is returned.
     */
    public final String truncateToWidth(String str, int availW, Font font) {
        int i = 0;
        int lineW = 0;
        int lineCount = i = 0;
        int len = str.length();
        while (lineW < availW) {
            char ch;
            if (i == len) {
                ++i;
                break;
            }
            ch = str.charAt(i++);
            lineW += font.charWidth(ch);
        }
        // Either way i is one past the last counted character: after the width test, or after the
        // ++i at the end of the string.
        --i;
        return str.substring(lineCount, i);
    }

    /**
     * Same rule as truncateToWidth, with widths measured as in wrapTextWithSpacing.
     */
    public final String truncateWithSpacing(String str, int availW, int charSkip, int charSpacing) {
        int lineCount;
        int i = 0;
        int lineW = 0;
        int lineCount2 = lineCount = 0;
        char ch = ' ';
        int len = str.length();
        selectSprite(fontId);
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
        return str.substring(lineCount, i);
    }

    public final void fillScreen(int color) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Mode 0 gives level 30 and mode 2 gives 100; any other mode gives 60 with preset 1.
     */
    public final void setVolumePreset(int mode) {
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
        players = new Player[files.length];
        for (int i = 0; i < files.length; i++) {
            players[i] = loadPlayer(files[i]);
        }
    }

    public final Player loadPlayer(String filename) {
        Player p = null;
        try {
            p = Manager.createPlayer(this.getClass().getResourceAsStream(filename), "audio/midi");
            p.realize();
            p.prefetch();
        }catch (Exception ignored) {
        }
        return p;
    }

    /**
     * loops keeps the requested count. A count below 1 becomes -1, which makes the player repeat
     * without end. Any earlier sound is stopped first, even when sound is off.
     */
    public final void playSound(int index, int loopCount) {
        loops = loopCount;
        stopSound();
        if (!soundEnabled) {
            return;
        }
        if (loopCount < 1) {
            loopCount = -1;
        }
        try {
            players[index].setLoopCount(loopCount);
            volumeControl = (VolumeControl)((Controllable)players[index]).getControl("VolumeControl");
            volumeLevel = volumeControl.getLevel();
            if (volumeControl != null) {
                volumeControl.setLevel(volumeLevel);
            }
            players[index].start();
        }catch (Exception ignored) {
            // remembered so that resumeSound can start it later
            hoverIndex = index;
            return;
        }
        playingIndex = index;
    }

    /**
     * Clearing hoverIndex drops any sound waiting for resumeSound.
     */
    public final void stopSound() {
        hoverIndex = -1;
        if (playingIndex != -1) {
            try {
                players[playingIndex].stop();
                Thread.sleep(80L);
            }catch (Exception ignored) {
            }
            playingIndex = -1;
        }
    }

    /**
     * A sound that failed to start is retried here; if it fails again, it stays remembered for the
     * next call.
     */
    public final void resumeSound() {
        if (hoverIndex >= 0) {
            try {
                players[hoverIndex].start();
            }catch (Exception ignored) {
                return;
            }
        }
        hoverIndex = -1;
        if (volumeControl != null && playingIndex > -1) {
            volumeLevel = volumeControl.getLevel();
        }
    }

    public final void vibrate(int duration) {
        if (!musicEnabled) {
            return;
        }
        try {
            Display.getDisplay(game).vibrate(duration);
        }catch (Exception ignored) {
        }
    }

    /**
     * The buttons are drawn only on the next redrawButtons call, once per queueButtons.
     */
    public final void queueButtons(int leftId, int rightId) {
        leftIndex = leftId;
        mapCol = rightId;
        finished = true;
    }

    public final void redrawButtons() {
        if (!finished) {
            return;
        }
        finished = false;
        handleMenuAction(1);
        setClipRect(0, screenHeight, screenWidth, hintHeight);
        fillRectColor(0, boxX, boxY, boxW, boxH);
        // drawText positions against screenHeight, so it is raised while the two labels are drawn
        // so they land in the hint strip below, then restored. A failed label draw is swallowed,
        // so the restore always runs.
        screenHeight += hintHeight;
        try {
            drawText(stringTable[16][mapCol], 1, -2, cursorCol, 4);
            drawText(stringTable[16][leftIndex], -1, -2, cursorCol, 5);
        }catch (Exception ignored) {
        }
        screenHeight -= hintHeight;
    }

    /**
     * Big-endian: bytes i to i + 3, first byte highest. Bytes 1, 0, 0, 0 give 16777216.
     */
    public final int readInt(byte[] d, int i) {
        return (d[i++] & 0xFF) << 24 | (d[i++] & 0xFF) << 16 | (d[i++] & 0xFF) << 8 | d[i] & 0xFF;
    }

    public final void ensureLayoutData() {
        if (layoutData == null) {
            layoutData = loadResource("formItems.cor");
        }
        if (spriteSheet == null) {
            spriteSheet = loadImage("formItems");
        }
    }

    public final void resetTitle() {
        backgroundImage2 = null;
        backgroundHeight = 0;
        currentTitle = null;
        listItems = null;
        frameTick = 0;
        currentLevelName = null;
    }

    /**
     * Computes the layout for a form type into fields read by the drawing code. Type 2 replaces
     * labelTable and cellTable, and type 3 resets message.
     */
    public final void layoutForm(int type, int cursorIdx, int selLeft, int selRight) {
        formType = type;
        colOffset = cursorIdx;
        backAction = selLeft;
        confirmAction = selRight;
        int contentY = 0;
        gameOver = false;
        boardHeight = 0;
        if (backgroundImage2 != null) {
            backgroundHeight = backgroundImage2.getHeight();
        }
        if (hasHeaderImage && headerImage != null) {
            contentY += headerImage.getHeight();
        } else if (!hasHeaderImage) {
            if (formKind == 17 || formType == 2) {
                contentY += 51;
            }
            if (formType == 2 && formId == 42) {
                contentY = lineHeight;
            }
        }
        if (currentTitle != null) {
            handleMenuAction(2);
            hintY = contentY - lineHeight / 2;
        }
        actionIndex = screenWidth;
        animFrame3 = 0;
        contentY2 = contentY;
        contentHeight2 = screenHeight - contentY2;
        if (currentLevelName != null) {
            handleMenuAction(2);
            contentHeight2 -= lineHeight + 3;
            logoX = measureText(currentLevelName);
            logoY = screenWidth + 0;
        }
        if (listItems != null) {
            handleMenuAction(2);
            frameTick = (listItems.length) * lineHeight + 4;
            cursorPos = actionIndex - 8;
            listX = animFrame3 + 4;
            combo = contentY2 + 4;
        }
        int contentVisH = contentHeight2 - frameTick;
        int contentTop = contentY2 + frameTick;
        boolean relayout = false;
        int borderH = getEntryDepth(layoutData, 4) * 2;
        switch (formType) {
            case 1: {
                handleMenuAction(2);
                cellH2 = lineHeight + 4;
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
                // At least two thirds of the width; on a 240-pixel screen that is 160.
                animPhase = maxW + 8 + (hasSubItems ? 4 + getEntryHeight(layoutData, 0) * 2 : 0);
                if (animPhase < actionIndex - actionIndex / 3) {
                    animPhase = actionIndex - actionIndex / 3;
                }
                wrapWidth = cellH2;
                animTick = animFrame3 + (actionIndex - animPhase) / 2;
                if (formId == 42) {
                    contentLen = (contentVisH - borderH) / cellH2;
                } else {
                    contentLen = contentVisH / cellH2;
                }
                if (contentLen > 5) {
                    contentLen = 5;
                }
                if (contentLen == 4) {
                    contentLen = 3;
                }
                if (contentLen >= labelTable.length) {
                    contentLen = labelTable.length;
                    if (contentLen == 2) {
                        contentLen = 3;
                    }
                } else {
                    contentLen = (contentVisH - (8 + getEntryDepth(layoutData, 4)) * 2) / cellH2;
                }
                // the visible row count is fixed in the end
                if (formId == 42) {
                    contentLen = 4;
                } else {
                    contentLen = 3;
                }
                contentHeight2 = contentLen * cellH2 + 16 + borderH;
                contentY2 = screenHeight - contentHeight2;
                animFrame4 = contentY2 + 8 + getEntryDepth(layoutData, 4);
                // The first row is skipped as the starting cursor when its flag 0x10 is set.
                if (this.colOffset == 0 && (cellTable[0][0] & 0x10) != 0) {
                    this.colOffset++;
                }
                break;
            }
            case 2: {
                handleMenuAction(2);
                cellH2 = lineHeight;
                animPhase = actionIndex - 15;
                animTick = animFrame3 + 4;
                int rows = 0;
                // Each entry is rewrapped into one line per row. Every wrapped row shares its
                // source row's cellTable array, so the flags stay with each line.
                for (int i = 0; i < labelTable.length; i++) {
                    labelTable[i] = wrapText(labelTable[i][0], animPhase);
                    rows += labelTable[i].length;
                }
                int[][] newArr = new int[rows][];
                String[][] newTxt = new String[rows][1];
                rows = 0;
                for (int i = 0; i < labelTable.length; i++) {
                    for (int j = 0; j < labelTable[i].length; j++) {
                        newArr[rows] = cellTable[i];
                        newTxt[rows++][0] = labelTable[i][j];
                    }
                }
                cellTable = newArr;
                labelTable = newTxt;
                // Leaves 8 pixels of margin above and below. If not all rows fit, gameOver is set,
                // and the position and height go into boardWidth, boardHeight and pendingShake.
                contentLen = (contentVisH - 8 - 8) / cellH2;
                if (contentLen >= labelTable.length) {
                    contentLen = labelTable.length;
                } else {
                    gameOver = true;
                }
                wrapWidth = contentLen * cellH2;
                animFrame4 = contentTop + (contentVisH - wrapWidth) / 2;
                if (gameOver) {
                    boardWidth = animFrame3 + actionIndex - 7;
                    boardHeight = animFrame4;
                    pendingShake = wrapWidth;
                }
                break;
            }
            case 3: {
                handleMenuAction(2);
                colCount = 0;
                for (int i = 0; i < stringTable[20][0].length(); i++) {
                    int sw = measureText(stringTable[20][0].substring(i, i + 1));
                    if (colCount >= sw) continue;
                    colCount = sw;
                }
                wrapWidth = lineHeight * 2;
                animFrame4 = contentTop + 4;
                cellW2 = colCount + 3;
                cellH = lineHeight;
                // Column count of the character grid: as many as fit in the width less 8, minus
                // one, rounded down to even. Width 240 with 13-pixel cells gives 17, then 16.
                // There must be room for at least three cells, or the division below fails.
                cursorY = (actionIndex - 8) / cellW2;
                cursorY--;
                cursorY &= 0xFFFFFFFE;
                // Rows round up so every character gets a cell: 40 characters in 16 columns take 3
                // rows.
                gridRows = stringTable[20][0].length() / cursorY;
                if (cursorY * gridRows < stringTable[20][0].length()) {
                    gridRows++;
                }
                fieldX = animFrame3 + (actionIndex - cursorY * cellW2) / 2;
                int endY = contentY2 + contentHeight2 - lineHeight * 2;
                fadeLevel = animFrame4 + wrapWidth;
                // Centres the grid between the input field and the space kept for two lines at the
                // bottom.
                fadeLevel += (endY - 4 - fadeLevel - gridRows * cellH) / 2;
                inputActive = true;
                message = "";
                if (formKind == 6) {
                    message = "AAA";
                }
                this.colOffset = cursorY * gridRows + 1;
                // True when the grid would overlap the input field.
                relayout = fadeLevel - 4 < animFrame4 + wrapWidth;
                break;
            }
            case 4: {
                handleMenuAction(2);
                break;
            }
            case 5: {
                handleMenuAction(2);
                cellH2 = lineHeight + 4;
                contentLen = (contentVisH - borderH) / cellH2;
                if (contentLen >= labelTable.length) {
                    contentLen = labelTable.length;
                }
                contentLen -= 3;
                cellCounts = new int[2];
                cellCounts[0] = cellCounts[1] = screenWidth / 2 - 4;
                int contentWidth = cellCounts[0] + cellCounts[1];
                int startX = (screenWidth - contentWidth) / 4;
                columnX = new int[2];
                columnX[0] = 4;
                columnX[1] = columnX[0] + cellCounts[0];
                animPhase = actionIndex - startX - (gameOver ? 0 : 0);
                animTick = animFrame3 + (actionIndex - (gameOver ? 0 : 0) - animPhase) / 2;
                wrapWidth = cellH2;
                animFrame4 = contentTop + 4 + borderH + lineHeight;
                // True when fewer than four rows fit for a table that has at least four.
                relayout = labelTable.length >= 4 && contentLen < 4;
                break;
            }
            default:
                break;
        }
        // without the background image there may be room enough
        if (relayout && (backgroundImage2 != null || backgroundHeight != 0)) {
            backgroundImage2 = null;
            backgroundHeight = 0;
            // The recursive call sees no background, so it never recurses again.
            layoutForm(type, cursorIdx, selLeft, selRight);
        }
        // The cursor falls back to the first row when it points past the table.
        if (labelTable != null && this.colOffset >= labelTable.length) {
            this.colOffset = 0;
        }
        sprLeft = true;
        sprRight = true;
    }

}
