import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shared game state. Each levelData row holds: [0] the card kind (0..4), [1] a sprite index, [2]
 * the difficulty, [3] the score, [4] a flag in bit 0 with a level above it, [5], and [6] a bit
 * set.
 */
public final class GameCanvas extends Canvas implements Runnable {

    static int frameCount;
    static int[] colorTable;
    static int frameCounter;
    static int tickCount;
    static Actor focusActor;
    int cursorRow2;
    int actionIndex;
    int[] cellFlags;
    static Actor cellHead;
    static int[] pageOffsets;
    static Random random;
    static boolean soundOn2;
    static boolean musicOn;
    static boolean aiActive;
    static int[] levelScores;
    static boolean hasSaveData;
    boolean dirty;
    static boolean paused;
    static boolean finished;
    static boolean gameOver;
    static boolean debugMode2;
    static boolean hasRecords;
    static boolean ballStuck;
    static boolean inBattle;
    static boolean busy;
    static boolean gameOver3;
    static boolean menuOpen;
    static boolean muted;
    static boolean fullscreen;
    static boolean isDark;
    static boolean pendingRedraw;
    static boolean levelReady;
    static boolean inputLocked;
    boolean forceFlag;
    static boolean keyHeld;
    static boolean hudVisible;
    static boolean saveNeeded;
    static boolean endless;
    static boolean needsRepaint;
    static boolean resumePending;
    static boolean[] flagsArray;
    static boolean toggleA;
    static int[] cursorSprites;
    static int cursorChar;
    static int killCount;
    static int blinkPhase;
    static long lastTime;
    static long accumulatedPause;
    static int damageDealt;
    static int activeSide;
    static int activeSub;
    static int layoutMode;
    static int lastSide;
    static int modeFlag;
    static int difficulty;
    static Sprite mainSprite;
    static int[] boardMasks;
    static Actor[] units;
    static Sprite[] cursorSpriteArray;
    static Actor cursorUnit;
    static Actor anchorCell;
    static Actor enemyUnit;
    static int[][] rankingValues;
    static String[] rankingNames;
    static Sprite[] bottomButtons;
    static int[] eventTypes;
    static int[][] levelData;
    static StringBuffer[][] textRows;
    static boolean compactLayout;
    static int rankIndex;
    static int cursorIndex;
    static int bonusLevel2;
    static int upgradeFlags;
    static int routeCount;
    static int prevHp;
    static int techMaskB;
    static int levelCountKey;
    static int techMaskC;
    static int[][] slotTable;
    static int[] savedTech;
    static int[][] routeTable;
    static int[][] counters;

    private final void loadSettings() {
        if (!hasSave(6)) {
            hasSaveData = true;
            hasRecords = true;
            return;
        }
        toggleA = false;
        byte[] loadRecord = loadRecord(6);
        // record 6: a flag byte followed by little-endian ints; bytes 5..8 are skipped
        byte b = loadRecord[0];
        hasSaveData = (b & 1) != 0;
        hasRecords = (b & 2) != 0;
        // Bytes 1..4 are little-endian, so the bytes 01 02 00 00 give 0x0201 = 513.
        techMaskC = (loadRecord[1] & 255) + ((loadRecord[2] & 255) << 8) + ((loadRecord[3] & 255) << 16) + ((loadRecord[4] & 255) << 24);
        levelCountKey = (loadRecord[9] & 255) + ((loadRecord[10] & 255) << 8) + ((loadRecord[11] & 255) << 16) + ((loadRecord[12] & 255) << 24);
        techMaskB = (loadRecord[13] & 255) + ((loadRecord[14] & 255) << 8) + ((loadRecord[15] & 255) << 16) + ((loadRecord[16] & 255) << 24);
        savedTech[0] = (loadRecord[17] & 255) + ((loadRecord[18] & 255) << 8) + ((loadRecord[19] & 255) << 16) + ((loadRecord[20] & 255) << 24);
    }

    /**
     * The write order must match the offsets read by loadSettings: flag byte 0, techMaskC at 1..4,
     * zero at 5..8, levelCountKey at 9..12, techMaskB at 13..16, savedTech[0] at 17..20, and a
     * trailing zero at 21..24 that is never read. That is 25 bytes in all.
     */
    final void saveSettings() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write((hasSaveData ? (char) 1 : (char) 0) | (hasRecords ? (char) 2 : (char) 0));
        writeInt(byteArrayOutputStream, techMaskC);
        writeInt(byteArrayOutputStream, 0);
        writeInt(byteArrayOutputStream, levelCountKey);
        writeInt(byteArrayOutputStream, techMaskB);
        writeInt(byteArrayOutputStream, savedTech[0]);
        writeInt(byteArrayOutputStream, 0);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        saveRecord(6, byteArray, byteArray.length);
    }

    /**
     * With activeSide in 0..1 this toggles 1 -> 0 -> 1. lastSide keeps the side that just ended.
     */
    static final void cycleTurn() {
        lastSide = activeSide;
        activeSide--;
        if (activeSide < 0) {
            activeSide = 1;
        }
    }

    /**
     * Only i2 == 1 and i2 == 4 (the latter with modeFlag 1) change the score. paintSummary shows
     * the same bonus per i2, so the two must stay in step.
     */
    static final void applyDelta(int i, int i2) {
        if (i2 != 1) {
            if (i2 == 4 && modeFlag == 1) {
                int i4 = levelData[i][4] >> 1;
                int[] iArr = levelData[i];
                iArr[3] = iArr[3] + getSlotWidth(bonusLevel2);
                int[] iArr2 = levelData[i];
                // Bit (level) of row[6] is set, and it counts toward the completion percentage.
                iArr2[6] = (1 << i4) | iArr2[6];
                return;
            }
            return;
        }
        // i2 == 1 adds damage, the level's slot bonus, and all four counters[1] totals to the
        // score.
        int i5 = levelData[i][4] >> 1;
        levelData[i][3] = levelData[i][3] + damageDealt;
        levelData[i][3] = levelData[i][3] + slotTable[i5][2];
        for (int i6 = 0; i6 < 4; i6++) {
            int[] iArr3 = levelData[i];
            iArr3[3] = iArr3[3] + counters[1][i6];
        }
    }

    static final void selectUnit(int i) {
        activeSub = i;
        setSprite(levelData[activeSub][1]);
        difficulty = levelData[activeSub][2];
        prevHp = levelData[activeSub][2];
        setSpriteText(bottomButtons[activeSide], textRows[activeSub][0].toString());
    }

    static final void clampCell(int i, int i2) {
        textRows[i][i2].delete(0, textRows[i][i2].length());
    }

    static final void paintUnitCard(Graphics graphics, int i) {
        int i3 = 35 + (i * 85);
        int i4 = 10 + (compactLayout ? 6 : 0);
        boolean z = (levelData[i][4] & 1) != 0;
        int i5 = levelData[i][4] >> 1;
        // Completion is (level + set bits of row[6]) * 100 / 16. For example, level 3 with 5 bits
        // gives 800 / 16 = 50.
        int countBits = ((i5 + countBits(levelData[i][6])) * 100) / 16;
        int i6 = i5;
        // Indexes skip the unit's own sprite index. With sprite 2, level 2 becomes 3, so string
        // 131129 is used.
        if (i5 >= levelData[i][1]) {
            i6++;
        }
        // Kinds 0 and 1 return early with only the box. Kinds 2..4 go on to the shared portrait,
        // name and score drawing below.
        switch (levelData[i][0]) {
            case 0:
                drawCardBox(graphics, i4, i3, 199, 77, 0, 16777215);
                drawText(graphics, composeLabel(getString(59), i + 1), i4 + ((199 - 1) / 2), i3 + 33, 0);
                return;
            case 1:
                drawCardBox(graphics, i4, i3, 199, 77, 0, 16777215);
                graphics.setColor(3355545);
                // The clip is left set to the portrait box. Later painters must reset it
                // themselves, as paintUnitCursor does.
                graphics.setClip(i4 + 10, i3 + 2, 50, 72);
                graphics.drawRect(i4 + 10, i3 + 2, 50 - 1, 72 - 1);
                return;
            case 2:
                int i7 = 131126 + i6;
                drawCardBox(graphics, i4, i3, 199, 77, 0, 16777215);
                if (z) {
                    drawString(graphics, new StringBuffer().append(getString(i7)).append(getString(57)).toString(), i4 + 70, i3 + 31, 0);
                } else {
                    drawString(graphics, new StringBuffer().append(getString(56)).append(i5 + 1).append(": ").append(getString(i7)).toString(), i4 + 70, i3 + 31, 0);
                }
                break;
            case 3:
                drawCardBox(graphics, i4, i3, 199, 77, 0, 8355711);
                drawString(graphics, getString(60), i4 + 70, i3 + 31, 0);
                break;
            case 4:
                drawCardBox(graphics, i4, i3, 199, 77, 0, 8355711);
                drawString(graphics, getString(61), i4 + 70, i3 + 31, 0);
                break;
            default:
                break;
        }
        cursorSpriteArray[levelData[i][1]].setFlag(false, (byte) 1);
        cursorSpriteArray[levelData[i][1]].drawParts(0, i4 + 10, i3 + 2 + 72, graphics);
        graphics.setColor(3355545);
        graphics.setClip(i4 + 10, i3 + 2, 50, 72);
        graphics.drawRect(i4 + 10, i3 + 2, 50 - 1, 72 - 1);
        drawString(graphics, textRows[i][0].toString(), i4 + 70, i3 + 5, 0);
        drawString(graphics, getString(levelData[i][2] + 15), i4 + 70, i3 + 18, 0);
        drawString(graphics, composeLabel(getString(131136), levelData[i][3]), i4 + 70, i3 + 44, 0);
        drawString(graphics, new StringBuffer().append(countBits).append("%").toString(), i4 + 146, i3 + 44, 0);
        drawCardBox(graphics, i4 + 202, i3 + 0, 18, 77, 0, 16777215);
        drawSmallText(graphics, getString(58), i4 + 206, i3 + 12, 0);
    }

    /**
     * compactLayout must be set before any card is painted. The card, bar, cursor and frame
     * painters all shift right by 6 only when all three cards are kind 0 or 1.
     */
    static final void drawCursor(Graphics graphics) {
        int i = 0;
        for (int i2 = 0; i2 < 3; i2++) {
            if (levelData[i2][0] == 0 || levelData[i2][0] == 1) {
                i++;
            }
        }
        compactLayout = i == 3;
        for (int i3 = 0; i3 < 3; i3++) {
            paintUnitCard(graphics, i3);
        }
    }

    static final void paintUnitCursor(Graphics graphics, int i, int i2) {
        // The cursor sits over the centre of a 9 px name slot. drawBar puts slot n at x 80 + 10n,
        // so its centre is 84 + 10n, and 6 more in compact layout.
        int i3 = 84 + (10 * i2);
        int i4 = 35 + (i * 85) + 35 + 2;
        int i5 = i3 + (compactLayout ? 6 : 0);
        graphics.setClip(0, 0, 240, 320);
        // The cursor shows red whenever blinkPhase has bit 0 or bit 2 set.
        graphics.setColor((blinkPhase & 5) == 0 ? 3355545 : 16711680);
        graphics.drawLine(i5 - 1, i4, i5 + 1, i4);
        graphics.drawLine(i5, i4, i5, i4 + 1);
        graphics.drawLine(i5 - 1, i4 - 14, i5 + 1, i4 - 14);
        graphics.drawLine(i5, i4 - 14, i5, i4 - 15);
    }

    static final void drawBar(Graphics graphics, int i) {
        int i2 = 35 + (i * 85);
        int i3 = 10 + (compactLayout ? 6 : 0);
        graphics.setColor(3355545);
        int i4 = i3 + 70;
        // Only five name characters are shown. Empty slots still get their underline.
        for (int i5 = 0; i5 < 5; i5++) {
            graphics.setClip(i4, i2 + 35, 9, 1);
            graphics.drawLine(i4, i2 + 35, (i4 + 9) - 1, i2 + 35);
            // The character under cursorChar is hidden in one phase out of every 8, which makes it
            // blink.
            if (i5 < textRows[i][0].length() && (i5 != cursorChar || (blinkPhase & 7) != 0)) {
                drawText(graphics, new StringBuffer().append("").append(textRows[i][0].charAt(i5)).toString(), i4 + 4, i2 + 25, 0);
            }
            i4 += 10;
        }
    }

    static final void paintCardFrame(Graphics graphics, int i, boolean z, boolean z2) {
        graphics.setColor(0);
        if (z2) {
            // The highlight fades from 255 down to 15 in steps of 16 over a 16-phase cycle.
            graphics.setColor(scaleColor(16711680, 255 - ((blinkPhase & 15) * 16)));
        }
        int i2 = 10 + (compactLayout ? 6 : 0);
        graphics.setClip(0, 0, 240, 320);
        // z selects the narrow side tab at +202 instead of the main card.
        if (!z) {
            graphics.drawRoundRect(i2, 35 + (i * 85), 199 - 2, 77 - 2, 17, 17);
            graphics.drawRoundRect(i2 + 1, 36 + (i * 85), 199 - 4, 77 - 4, 14, 14);
        } else {
            graphics.drawRoundRect(i2 + 202, 35 + (i * 85), 18 - 2, 77 - 2, 17, 17);
            graphics.drawRoundRect(i2 + 202 + 1, 36 + (i * 85), 18 - 4, 77 - 4, 14, 14);
        }
    }

    static final boolean isArcherType(int i) {
        return levelData[i][0] == 4;
    }

    static final boolean isInfantryType(int i) {
        return levelData[i][0] == 0;
    }

    static final boolean isCavalryType(int i) {
        return levelData[i][0] == 3;
    }

    /**
     * Unit i uses record i + 1. The record holds 7 little-endian ints (28 bytes), then a length
     * byte and one byte per name character. A negative length byte gives an empty name.
     */
    final boolean loadUnit(int i) {
        if (!hasSave(i + 1)) {
            return false;
        }
        byte[] loadRecord = loadRecord(i + 1);
        int i2 = 0;
        for (int i3 = 0; i3 < 7; i3++) {
            levelData[i][i3] = (loadRecord[i2] & 255) + ((loadRecord[i2 + 1] & 255) << 8) + ((loadRecord[i2 + 2] & 255) << 16) + ((loadRecord[i2 + 3] & 255) << 24);
            i2 += 4;
        }
        for (int i4 = 0; i4 < 1; i4++) {
            int i5 = i2;
            i2++;
            byte b = loadRecord[i5];
            clampCell(i, i4);
            for (int i6 = 0; i6 < b; i6++) {
                textRows[i][i4].append((char) loadRecord[i2]);
                i2++;
            }
        }
        return true;
    }

    /**
     * Entries [1] and [2] are left unchanged. The score starts at 150.
     */
    final void resetUnit(int i) {
        levelData[i][0] = 0;
        levelData[i][3] = 150;
        levelData[i][4] = 0;
        levelData[i][5] = 3;
        levelData[i][6] = 0;
        for (int i2 = 0; i2 < 1; i2++) {
            clampCell(i, i2);
        }
    }

    /**
     * The layout must match loadUnit. write keeps only the low 8 bits of each char, and the length
     * is cast to byte, so only names of up to 127 characters, each with char values up to 255,
     * load back unchanged.
     */
    private final void saveUnit(int i) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for (int i2 = 0; i2 < 7; i2++) {
            writeInt(byteArrayOutputStream, levelData[i][i2]);
        }
        for (int i3 = 0; i3 < 1; i3++) {
            byte length = (byte) textRows[i][i3].length();
            char[] cArr = new char[length];
            textRows[i][i3].getChars(0, length, cArr, 0);
            byteArrayOutputStream.write(length);
            for (int i4 = 0; i4 < length; i4++) {
                byteArrayOutputStream.write(cArr[i4]);
            }
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        saveRecord(1 + i, byteArray, byteArray.length);
    }

    /**
     * The loop ends only when cellFlags[actionIndex] holds -1, so handleInput must advance
     * actionIndex and eventually write that sentinel.
     */
    final void traverseRoutes() {
        actionIndex = 0;
        cellFlags[0] = 0;
        handleInput(0, 0, false);
        while (cellFlags[actionIndex] != -1) {
            handleInput(cellFlags[actionIndex], 1, true);
        }
    }

    /**
     * The ranking is loaded once. A non-null rankingValues means the arrays are filled. Each
     * record 4 entry holds the score int, the percentage int, one byte for [0], a name length byte
     * and the name bytes.
     */
    private final void loadRanking() {
        if (rankingValues != null) {
            return;
        }
        rankingNames = new String[5];
        rankingValues = new int[5][3];
        if (!hasSave(4)) {
            resetRanking();
            return;
        }
        int i = 0;
        byte[] loadRecord = loadRecord(4);
        for (int i2 = 0; i2 < 5; i2++) {
            rankingValues[i2][1] = (loadRecord[i] & 255) + ((loadRecord[i + 1] & 255) << 8) + ((loadRecord[i + 2] & 255) << 16) + ((loadRecord[i + 3] & 255) << 24);
            int i3 = i + 4;
            rankingValues[i2][2] = (loadRecord[i3] & 255) + ((loadRecord[i3 + 1] & 255) << 8) + ((loadRecord[i3 + 2] & 255) << 16) + ((loadRecord[i3 + 3] & 255) << 24);
            i = i3 + 4;
            rankingValues[i2][0] = loadRecord[i];
            byte b = loadRecord[i + 1];
            i += 2;
            rankingNames[i2] = "";
            for (int i4 = 0; i4 < b; i4++) {
                rankingNames[i2] = new StringBuffer().append(rankingNames[i2]).append((char) loadRecord[i]).toString();
                i++;
            }
        }
    }

    /**
     * The arrays must already exist, which loadRanking ensures before calling this. Resource 30
     * uses its own layout: a text id int, a score int, then one byte each for [0] and [2].
     */
    final void resetRanking() {
        setFlag(30);
        loadResources(-1);
        byte[] bytes2 = getBytes2(30);
        int i = 0;
        for (int i2 = 0; i2 < 5; i2++) {
            int textId = readInt(bytes2, i);
            i += 4;
            rankingNames[i2] = getString(textId);
            rankingValues[i2][1] = readInt(bytes2, i);
            i += 4;
            rankingValues[i2][0] = bytes2[i++];
            rankingValues[i2][2] = bytes2[i++];
        }
    }

    /**
     * The order must match loadRanking, which reads each name byte back as one char.
     */
    private final void saveRanking() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        for (int i = 0; i < 5; i++) {
            writeInt(byteArrayOutputStream, rankingValues[i][1]);
            writeInt(byteArrayOutputStream, rankingValues[i][2]);
            byteArrayOutputStream.write(rankingValues[i][0]);
            byte[] bytes = rankingNames[i].getBytes();
            byteArrayOutputStream.write((byte) bytes.length);
            for (int i2 = 0; i2 < bytes.length; i2++) {
                byteArrayOutputStream.write(bytes[i2]);
            }
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        saveRecord(4, byteArray, byteArray.length);
    }

    final boolean insertRanking() {
        loadRanking();
        int i = 0;
        // The table is kept sorted high to low. A new score equal to an existing one goes above
        // it.
        while (i < 5 && levelData[activeSub][3] < rankingValues[i][1]) {
            i++;
        }
        // A score below all five entries is not stored, and rankIndex becomes -1.
        if (i >= 5) {
            rankIndex = -1;
            return false;
        }
        // Rows are shifted from the bottom up, so the fifth entry is dropped and no row is
        // overwritten before it is copied.
        for (int i2 = 4; i2 > i; i2--) {
            rankingNames[i2] = rankingNames[i2 - 1];
            rankingValues[i2][1] = rankingValues[i2 - 1][1];
            rankingValues[i2][0] = rankingValues[i2 - 1][0];
            rankingValues[i2][2] = rankingValues[i2 - 1][2];
        }
        int i3 = levelData[activeSub][4] >> 1;
        int countBits = ((i3 + countBits(levelData[activeSub][6])) * 100) / 16;
        rankingNames[i] = textRows[activeSub][0].toString();
        rankingValues[i][1] = levelData[activeSub][3];
        rankingValues[i][0] = cursorSprites[0];
        rankingValues[i][2] = countBits;
        saveRanking();
        rankIndex = i;
        return true;
    }

    static final void setFlags(boolean z, boolean z2, boolean z3, boolean z4) {
        // Unit 0 is included only when z2 is true. Otherwise units 1..15 are set.
        for (int i = z2 ? 0 : 1; i < 16; i++) {
            units[i].sprite.active = z;
            units[i].sprite.redraw = z3;
            if (z4) {
                units[i].sprite.removeFromLayer();
            }
        }
    }

    static final void updateUnits() {
        for (Actor actor = cellHead; actor != null; actor = actor.next) {
            if (!actor.removed) {
                // Type 0 sprites are given priority 1 before they are reinserted.
                if (actor.sprite.type == 0) {
                    actor.sprite.priority = 1;
                }
                actor.sprite.reinsert();
            }
        }
    }

    static final void updateUnitsFrom(Actor actor) {
        // The walk stops at the first actor whose slot is above 15, even if later actors have
        // lower slots.
        for (Actor actor2 = actor; actor2 != null && actor2.slot <= 15; actor2 = actor2.next) {
            if (!actor2.removed) {
                actor2.sprite.reinsert();
            }
        }
    }

    final void updateAll2() {
        updateUnits();
        paintSprites();
        // In endless mode the enemy is shown, and the main and cursor sprites are taken out of the
        // layer.
        if (endless) {
            enemyUnit.sprite.reinsert();
            mainSprite.removeFromLayer();
            cursorUnit.sprite.removeFromLayer();
            return;
        }
        if (eventTypes[layoutMode] == -1) {
            mainSprite.animIndex = 0;
            mainSprite.reinsert();
            mainSprite.active = true;
            cursorUnit.sprite.reinsert();
            cursorUnit.sprite.active = true;
        } else {
            cursorUnit.sprite.reinsert();
            cursorUnit.sprite.active = true;
        }
        // The anchor cell's visibility follows mainSprite. In the branch where it is not set,
        // mainSprite keeps its earlier state.
        anchorCell.sprite.active = mainSprite.active;
    }

    static final void paintSummary(Graphics graphics, int i, int i2) {
        int summaryWidth = summaryWidth();
        // The block is centred on x = 120. For a label width of 80, i3 = 120 - 63 = 57, and the
        // box starts 15 px to the left of that.
        int i3 = 120 - ((summaryWidth + 20 + 26) >> 1);
        int i4 = i3 + summaryWidth + 20;
        int i5 = 60 + 30;
        graphics.setClip(i3 - 15, 60, 160, 190);
        graphics.setColor(16777215);
        graphics.fillRoundRect(i3 - 15, 60, 159, 189, 12, 12);
        graphics.setColor(0);
        graphics.drawRoundRect(i3 - 15, 60, 159, 189, 12, 12);
        int i6 = 0;
        drawText(graphics, getString(47), 120, 70, 0);
        for (int i7 = 0; i7 < 4; i7++) {
            drawString(graphics, new StringBuffer().append(getString(131103 + i7)).append(" x").append(counters[0][i7]).toString(), i3, i5, 0);
            drawString(graphics, new StringBuffer().append(": ").append(composeLabel(getString(131136), counters[1][i7])).toString(), i4, i5, 0);
            i6 += counters[1][i7];
            i5 += 10;
        }
        int textWidth = textWidth(composeLabel(new StringBuffer().append(": ").append(getString(131136)).toString(), levelData[i][3]));
        // maxLabelWidth covers every label in this lower block, so all value columns line up.
        int textWidth2 = maxLabelWidth() + 20 + textWidth;
        int i8 = 120 - (textWidth2 >> 1);
        int i9 = (i8 + textWidth2) - textWidth;
        i5 += 20;
        drawText(graphics, getString(131108), 120, i5, 0);
        i5 += 10;
        String string = getString(131109);
        i5 += 10;
        drawString(graphics, string, i8, i5, 0);
        drawString(graphics, new StringBuffer().append(": ").append(composeLabel(getString(131136), killCount)).toString(), i9, i5, 0);
        String string2 = getString(131110);
        i5 += 10;
        drawString(graphics, string2, i8, i5, 0);
        drawString(graphics, new StringBuffer().append(": ").append(composeLabel(getString(131136), damageDealt)).toString(), i9, i5, 0);
        String string3 = getString(131107);
        i5 += 10;
        drawString(graphics, string3, i8, i5, 0);
        drawString(graphics, new StringBuffer().append(": ").append(composeLabel(getString(131136), i6)).toString(), i9, i5, 0);
        // This must show the same bonus that applyDelta added for the same i2.
        int i10 = i2 == 4 ? getSlotWidth(bonusLevel2) : slotTable[levelData[i][4] >> 1][2];
        String string4 = getString(131111);
        i5 += 10;
        drawString(graphics, string4, i8, i5, 0);
        drawString(graphics, new StringBuffer().append(": ").append(composeLabel(getString(131136), i10)).toString(), i9, i5, 0);
        i5 += 20;
        drawString(graphics, getString(131085), i8, i5, 0);
        drawString(graphics, new StringBuffer().append(": ").append(composeLabel(getString(131136), levelData[i][3])).toString(), i9, i5, 0);
    }

    static final int summaryWidth() {
        int i = 0;
        for (int i2 = 0; i2 < 4; i2++) {
            int textWidth = textWidth(new StringBuffer().append(getString(131103 + i2)).append(" x").append(counters[0][i2]).toString());
            if (textWidth > i) {
                i = textWidth;
            }
        }
        return i;
    }

    static final void resetUnits() {
        if (units != null) {
            for (int i = 0; i < 16; i++) {
                units[i].status = 0;
                setVec(units[i].velocity, 0, 0);
                setVec(units[i].target, 0, 0);
                units[i].ammo = 0;
                units[i].timer = 0;
                units[i].delay = 0;
            }
        }
    }

    static final int maxLabelWidth() {
        int textWidth = textWidth(getString(131107));
        int textWidth2 = textWidth(getString(131085));
        int i = textWidth2 > textWidth ? textWidth2 : textWidth;
        for (int i2 = 0; i2 < 4; i2++) {
            int textWidth3 = textWidth(getString(131108 + i2));
            if (textWidth3 > i) {
                i = textWidth3;
            }
        }
        return i;
    }

    /**
     * The deadline has passed only once lastTime is strictly past it. After clearTimer this is
     * true whenever lastTime is positive.
     */
    static final boolean timeExpired() {
        return accumulatedPause < lastTime;
    }

    static final void setTimer(long j) {
        accumulatedPause = lastTime + j;
    }

    static final void clearTimer() {
        accumulatedPause = 0L;
    }

    /**
     * When z is set, indexes skip the unit's own sprite cursorSprites[0]. With 2, i = 0, 1, 2 map
     * to 0, 1, 3. i3 skips one further, so i2 = 1 gives i3 = 2.
     */
    static final boolean grantUpgrade(int i, boolean z) {
        upgradeFlags = 0;
        int i2 = i < cursorSprites[0] ? i : i + 1;
        if (!z) {
            i2 = i;
        }
        int i3 = i2 == cursorSprites[0] - 1 ? i2 + 1 : i2;
        int i4 = techMaskC;
        savedTech[0] = i2 + 1;
        // Each mask change sets its own bit in upgradeFlags (1, 8, 4), and drawGrid draws only
        // those lines. Frame tables are loaded only for a newly gained bit.
        techMaskC |= 1 << (i2 + 1);
        if (techMaskC != i4) {
            Sprite.loadFrameTables(i2 + 1);
            upgradeFlags |= 1;
        }
        int i5 = techMaskB;
        // Java masks shift counts to 5 bits, so i2 of 26 or more wraps to a low bit.
        techMaskB |= 1 << (6 + i2);
        if (techMaskB != i5) {
            upgradeFlags |= 8;
        }
        int i6 = levelCountKey;
        // levelCountKey has room for i3 values 0..7 only.
        if (i3 < 8) {
            levelCountKey |= 1 << (i3 + 1);
        }
        if (levelCountKey != i6) {
            upgradeFlags |= 4;
        }
        return upgradeFlags != 0;
    }

    static final void drawGrid(Graphics graphics, int i, int i2) {
        int i6 = i2 + 4;
        drawText(graphics, getString(131120), i + 77, i6, 0);
        i6 += 20;
        if ((upgradeFlags & 8) != 0) {
            // This shows the item for the highest set bit, not necessarily the bit just gained.
            int highestSetBit = highestSetBit(techMaskB);
            String string = getString(131121);
            textWidth(string);
            drawString(graphics, string, i, i6, 0);
            i6 += 11;
            drawString(graphics, getString(71 + highestSetBit), i + 20, i6, 0);
            i6 += 16;
        }
        if ((upgradeFlags & 1) != 0) {
            int i7 = cursorSprites[1] + 1;
            String string2 = getString(131122);
            int textWidth2 = textWidth(string2);
            drawString(graphics, string2, i, i6, 0);
            drawIcon(graphics, i + textWidth2 + 4, i6 - 1, Sprite.flags[i7][5]);
            i6 += 16;
        }
        if ((upgradeFlags & 4) != 0) {
            int highestSetBit2 = highestSetBit(levelCountKey);
            String string3 = getString(131124);
            int textWidth3 = textWidth(string3);
            drawString(graphics, string3, i, i6, 0);
            // It uses the same 131126-based strings as the card text in paintUnitCard.
            drawString(graphics, getString(131126 + highestSetBit2), i + textWidth3 + 4, i6, 0);
            i6 += 16;
        }
        i6 += 16;
        drawString(graphics, fitText(getString(131125), 235), i, i6, 0);
    }

    static final void buildSortedTargets() {
        routeCount = 0;
        cursorIndex = -1;
        for (int i = 0; i < 16; i++) {
            Actor actor = units[i];
            // Targets are living units other than the anchor whose slot bit is set in the active
            // side's mask at 1 + side * 4. For side 1 that is index 5. routeTable needs room for
            // up to 16 rows.
            if (!actor.dead && actor != anchorCell && (boardMasks[1 + (activeSide << 2)] & (1 << actor.slot)) != 0) {
                int atan2Deg = atan2Deg(actor.posX - anchorCell.posX, actor.posY - anchorCell.posY);
                routeTable[routeCount][1] = i;
                routeTable[routeCount][0] = atan2Deg;
                routeCount++;
            }
        }
        // selection sort by angle
        for (int i2 = 0; i2 < routeCount; i2++) {
            int i3 = i2;
            for (int i4 = i2 + 1; i4 < routeCount; i4++) {
                if (routeTable[i4][0] < routeTable[i3][0]) {
                    i3 = i4;
                }
            }
            // Whole rows are swapped, so each angle stays paired with its unit index.
            int[] iArr = routeTable[i2];
            routeTable[i2] = routeTable[i3];
            routeTable[i3] = iArr;
        }
    }

}
