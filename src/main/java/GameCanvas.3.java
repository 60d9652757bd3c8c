import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    static int pendingValue;
    static int[] lookupTable;
    static int frameCount;
    static int tickCount;
    static int delayCount;
    static Actor focusActor;
    int itemCount;
    int[] cellFlags;
    int selectedItem;
    int[] itemIds;
    static Actor cellHead;
    static int scrollOffset;
    static int scrollTarget;
    static int scrollSpeed;
    static boolean soundEnabled;
    boolean dirty;
    static boolean roundOver;
    static boolean vibrationEnabled;
    static boolean introShown;
    static boolean gameOver;
    static boolean dialogOpen;
    static boolean isMoving;
    static boolean scoreChanged;
    static boolean levelCleared;
    static boolean isTransition;
    static boolean gameWon;
    static boolean invalidated;
    static boolean dirty2;
    static boolean gameLost;
    static boolean timeUp;
    static boolean waitingInput;
    static boolean resumePending;
    static boolean overlayShown;
    static boolean easyMode;
    static boolean hasTouch;
    static boolean gameOver2;
    static boolean busy;
    static boolean menuOpen;
    static boolean muted;
    static boolean dialogVisible;
    static boolean bannerVisible;
    static boolean hasSave;
    static boolean finished;
    static boolean hintShown;
    static boolean positionFixed;
    static boolean changed;
    static boolean hardMode;
    volatile boolean running;
    static boolean isCharging;
    static boolean loadComplete;
    static boolean[] flagsArray;
    static boolean bonusActive;
    static boolean isEnding;
    static boolean soundLoaded;
    static boolean musicPlaying;
    private static byte lineHeight;
    static int backgroundColor;
    static int[] cameraOffset;
    static int touchX;
    static int touchY;
    static byte lastActionType;
    static byte actionPhase;
    static int column;
    static int nextSpawnIndex;
    static int[] cursorSprites;
    static int spawnCursor;
    static int cursorChar;
    static int targetColor;
    static int bgColor;
    static int fgColor;
    static int currentColor;
    static boolean needsRefresh;
    static int difficultyStep;
    static int offscreenMask;
    static int cursorRow;
    static int currentScreen;
    static int menuItemCount;
    static int activeSide;
    static int activeSub;
    static int timerLimit;
    static int layoutMode;
    static int[] scoreArr;
    static int gameMode;
    static int lastSide;
    static int modeFlag;
    static int difficulty;
    static int eventFlags;
    byte pageKind;
    static int missStreak;
    static int scoreC;
    static int scoreB;
    static int spawnCount;
    static byte serveType;
    static int nextState;
    static Sprite[] levelLayers;
    static Sprite[] footerItems;
    static Sprite mainSprite;
    static Sprite titleSprite;
    static int[] boardMasks;
    static Actor[] units;
    static int[] spawnTable;
    static Sprite[] cursorSpriteArray;
    static Actor[][] stageData;
    static int collisionType;
    static Actor cursorUnit;
    static Actor anchorCell;
    static Actor enemyUnit;
    static Sprite headerWidget;
    static Sprite[] bottomButtons;
    static int[] bitTable;
    static Sprite[] buttons;
    static Sprite menuPanel;
    static Sprite arrowSprite;
    static Sprite[] labelWidgets;
    static String[] labelStrings;
    static int[] eventTypes;
    static Sprite[] scoreLabels;
    static int[][] levelData;
    static Sprite helpWidget;
    static Sprite[] menuItems;
    static int offsetX;
    static Actor[] activeCells;
    static int flagsVar;
    static int loadedCount;
    static int statBase;
    static int drawIndex;
    static int countA;
    static int countB;
    static int bonusTotal;
    static int focusPage;
    static int visibleLines;
    static int lineCount;
    static int selectedDifficulty;
    static int levelCountKey;
    static byte[] dataBytes;
    static int[][] slotTable;
    static int[][][] layerData;
    static String[] lines;
    static String statusText;
    static int[][] counters;
    static int bgColorValue;
    static boolean restored;

    static final void cleanup() {
        // prepareReset runs before any sprite below is reset.
        GameMidlet.game.prepareReset();
        if (bottomButtons != null) {
            if (bottomButtons[0] != null) {
                bottomButtons[0].reset();
            }

            if (bottomButtons[1] != null) {
                bottomButtons[1].reset();
            }
        }

        if (cursorUnit != null && cursorUnit.sprite != null) {
            cursorUnit.sprite.reset();
            if (needsRefresh) {
                cursorUnit.sprite.visible = false;
            }
        }

        if (mainSprite != null) {
            mainSprite.reset();
            if (needsRefresh) {
                mainSprite.visible = false;
            }
        }

        updateAll();
        if (labelWidgets != null) {
            if (labelWidgets[0] != null) {
                labelWidgets[0].reset();
            }

            if (labelWidgets[1] != null) {
                labelWidgets[1].reset();
            }
        }

        if (cursorSpriteArray != null) {
            for (int i = 0; i < cursorSpriteArray.length; ++i) {
                if (cursorSpriteArray[i] != null) {
                    cursorSpriteArray[i].reset();
                }
            }
        }

        // needsRefresh hid the cursor and main sprites above and is consumed here, after the help
        // widget reset.
        if (needsRefresh) {
            if (helpWidget != null) {
                helpWidget.reset();
            }

            needsRefresh = false;
        }

        resetUnits();
        backgroundColor = 147456;
        hasTouch = false;
        touchX = 0;
        touchY = 0;
    }

    static final void drawHud(Graphics g) {
        if (levelData[activeSub][4] == 15) {
            drawTitle(g, wrapText(new StringBuffer().append(getString(131112)).append(formatValue(getString(131136), 5000)).toString(), 115), 120, 138, 0);
        }
    }

    // Returns one "%t" for every "%t" found after the last '|' in the text.
    static final String extractTokens(String text) {
        if (text == null) {
            return "";
        } else {
            String token = new StringBuffer().append('%').append('t').toString();
            String result = "";
            int length = text.length();
            // With no '|' lastIndexOf gives -1 and the search below starts at 0, so the whole text
            // is scanned; "a|%t and %t" yields "%t%t".
            int lastBar = text.lastIndexOf(124, length);
            int pos = text.indexOf(token, lastBar);
            if (pos == -1) {
                return result;
            } else {
                // pos is an index into the text, so this test always holds; the loop ends on the
                // break when no further token is found.
                while (pos <= length) {
                    result = new StringBuffer().append(result).append(token).toString();
                    pos = text.indexOf(token, pos + 1);
                    if (pos == -1) {
                        break;
                    }
                }

                return result;
            }
        }
    }

    static final boolean updateOffscreenFlags() {
        boolean result = false;

        for (int i = 15; i >= 0; --i) {
            int bit = offscreenMask >> i;
            bit &= 1;
            // Bit i of offscreenMask marks unit i as already flagged; units with a holder are
            // never tested.
            if (bit == 0 && units[i].holder == null) {
                Actor unit = units[i];
                // The horizontal test widens posX by 69632 on both sides; the vertical test works
                // on -posY.
                if (unit.posX - 69632 < 294912 || unit.posX + 69632 > 2113536 || -unit.posY + 69632 < 262144 || -unit.posY - 69632 > 3964928) {
                    if (i == 0) {
                        invalidated = true;
                        isMoving = false;
                        if ((eventFlags & 4096) != 0) {
                            // Unit 0 is visited last, so with event flag 4096 set this replaces
                            // any true set for other units, and bit 0 of offscreenMask stays
                            // clear.
                            result = false;
                            continue;
                        }
                    }

                    offscreenMask |= 1 << i;
                    isCharging = true;
                    result = true;
                }
            }
        }

        return result;
    }

    static final void drawPulse(Graphics g, int unitIndex) {
        if (currentColor != targetColor) {
            int[] dx = new int[3];
            int[] dy = new int[3];
            dx[0] = (currentColor & 16711680) >> 16;
            dx[1] = (currentColor & '\uff00') >> 8;
            dx[2] = currentColor & 255;
            dy[0] = (targetColor & 16711680) >> 16;
            dy[1] = (targetColor & '\uff00') >> 8;
            dy[2] = targetColor & 255;
            // Move each channel halfway towards the goal colour.
            for (int i = 0; i < 3; ++i) {
                if (dy[i] < dx[i]) {
                    // Shift binds looser than subtraction, so the step is half the gap plus one. A
                    // gap of 255 moves 128 and a gap of 1 moves 1, so targetColor's channel lands
                    // exactly on currentColor's and never passes it.
                    dy[i] += (dx[i] - dy[i] >> 1) + 1;
                } else if (dy[i] > dx[i]) {
                    dy[i] -= (dy[i] - dx[i] >> 1) + 1;
                }
            }

            targetColor = dy[0] << 16 | dy[1] << 8 | dy[2];
        } else {
            // Once targetColor has caught up, currentColor flips between bgColorValue and white,
            // so the ring keeps fading back and forth.
            currentColor = currentColor == bgColorValue ? 16777215 : bgColorValue;
        }

        g.setColor(targetColor);
        // Resets the clip to the full 240 by 320 area so an earlier clip cannot cut off the ring.
        g.setClip(0, 0, 240, 320);
        int ringOffset = unitIndex <= 8 ? 2 : 1;
        g.drawArc(units[unitIndex].sprite.x - 4 - 1, units[unitIndex].sprite.y - 4 - ringOffset, 10, 10, 0, 360);
    }

    static final int getSlotWidth(int mode) {
        // The upper bits of the level's fifth field select the slot; bit 0 is a separate flag read
        // in selectLevel.
        int slot = levelData[activeSub][4] >> 1;
        int width = slotTable[slot][3];
        if (mode == 2) {
            return width;
        } else {
            // Mode 2 gives the full width, 1 half, anything else a fifth: a width of 100 gives
            // 100, 50 or 20.
            return mode == 1 ? width / 2 : width / 5;
        }
    }

    static final byte getMinLayer() {
        // 15 is also the result when every actor is hidden; the walk ends at the first actor whose
        // index is above 15.
        byte min = 15;

        for (Actor actor = anchorCell.next; actor != null && actor.index <= 15; actor = actor.next) {
            if (actor.index <= min && !actor.hidden) {
                min = (byte) actor.index;
            }
        }

        return min;
    }

    static final void nextSpawn() {
        // Once the stage list is used up, column and nextSpawnIndex become -1 and activeCells
        // null, so callers can tell nothing is left.
        if (spawnCursor >= spawnCount) {
            column = -1;
            nextSpawnIndex = -1;
            collisionType = 0;
            activeCells = null;
        } else {
            collisionType = stageData[spawnCursor][1].kind;
            column = stageData[spawnCursor][0].index;
            nextSpawnIndex = stageData[spawnCursor][1].index;
            activeCells = stageData[spawnCursor++];
        }
    }

    // Blocks of 4-byte records end with a -1 marker.
    static final int countRecords(byte[] data, int skip) {
        int blockCount = 0;
        int totalRecords = 0;
        int recordsInBlock = 0;
        boolean inTarget = false;

        int recordOffset;
        // The loop stops right after the marker that closes block number skip, so totalRecords
        // covers blocks 0 to skip and recordsInBlock only the last of them.
        for (recordOffset = 0; recordOffset < data.length - 1 && blockCount <= skip; recordOffset += 4) {
            int word = readInt(data, recordOffset);
            if (word == -1) {
                ++blockCount;
                if (blockCount <= skip) {
                    recordsInBlock = 0;
                } else {
                    inTarget = true;
                }
            } else if (!inTarget) {
                ++recordsInBlock;
                ++totalRecords;
            }
        }

        // Records in the blocks before the target, plus one marker word per earlier block, times
        // four bytes gives the target block's first byte. With blocks of 2 and 3 records and skip
        // 1 that is (5 - 3 + 1) * 4 = 12.
        recordOffset = (totalRecords - recordsInBlock + skip) * 4;
        return recordOffset;
    }

    static final void spawnRandom(int[] vec) {
        int dx = randomInt(18);
        // The vertical bound shrinks as the horizontal offset grows, so a large offset on one axis
        // leaves room only for a small one on the other. Example: dx 5, side 0 and dy 3 give 70 <<
        // 14 and -190 << 14.
        int dy = randomInt(18 - dx);
        dy = -dy;
        int side = randomInt(2);
        if (side < 1) {
            dx = -dx;
        }

        dx += 74 + 1;
        // The shift applies after the subtraction, so y is (dy - 187) << 14.
        setVec(vec, dx << 14, dy - 187 << 14);
    }

    static final void updateAll() {
        for (Actor actor = cellHead; actor != null; actor = actor.next) {
            actor.sprite.reset();
        }
    }

    static final void updateFrom(Actor start) {
        for (Actor actor = start; actor != null && actor.index <= 15; actor = actor.next) {
            if (!actor.hidden) {
                actor.sprite.reset();
            }
        }
    }

    final void resetTurn() {
        updateAll();
        resetPlayer2();
        if (enemyUnit != null) {
            if (enemyUnit.sprite.isActive()) {
                enemyUnit.sprite.reset();
            } else {
                mainSprite.reset();
                cursorUnit.sprite.reset();
            }
        }
    }

    static final void applyTheme() {
        for (Actor actor = anchorCell.next; actor != null && actor.index <= 15; actor = actor.next) {
            int theme;
            // Actor 8 keeps its image; 1 to 7 get image 106 and every other index up to 15 gets
            // 104.
            switch (actor.index) {
                case 8:
                    break;
                default:
                    if (actor.index >= 1 && actor.index < 8) {
                        theme = 106;
                    } else {
                        theme = 104;
                    }

                    actor.sprite.image = getImage(theme);
            }
        }

        boardMasks[1] = 65278;
        boardMasks[5] = 65278;
        boardMasks[0] = 65278;
        boardMasks[4] = 65278;
        changed = true;
    }

    static final void applyThemeFromData() {
        int index = 1;
        for (Actor actor = anchorCell.next; actor != null && actor.index <= 15; actor = actor.next) {
            // Image ids sit 9 bytes apart starting at offset 13: the nth actor after anchorCell
            // reads offset 9 * n + 4. index counts actors visited, not actor.index.
            actor.sprite.image = getImage(readInt(dataBytes, 9 * ((0) + index) + 4));
            ++index;
        }

        boardMasks[1] = 65278;
        boardMasks[5] = 65278;
        boardMasks[0] = 65278;
        boardMasks[4] = 65278;
        changed = true;
    }

    static final void resetState() {
        // muted acts as a one-shot skip: when set, the layout and actor reset is skipped once and
        // the flag cleared.
        if (!muted) {
            layoutMode = 1;
            activeSide = 0;
            offsetX = 0;

            for (Actor actor = cellHead; actor != null; actor = actor.next) {
                actor.reset();
            }
        } else {
            muted = false;
        }

        resetQueue();
        flagsArray[0] = false;
        flagsArray[0] = false;
        isEnding = false;
        scoreArr[0] = 0;
        scoreArr[1] = 0;
        finished = false;
        gameOver = false;
        roundOver = false;
        // initStage sets lastActionType to 56; in that case the easy and hard flags,
        // difficultyStep and missStreak it chose survive this reset.
        if (lastActionType != 56) {
            easyMode = false;
            hardMode = false;
            dirty2 = false;
            difficultyStep = 0;
            missStreak = 0;
        }

        for (int i = 0; i < 4; ++i) {
            counters[0][i] = 0;
            counters[1][i] = 0;
        }

        updateActors();
        cursorSpriteArray[cursorSprites[0]].setState(0);
        cursorSpriteArray[cursorSprites[1]].setState(0);
        backgroundColor = 147456;
        setVec(cameraOffset, 0, 16384);
        resetBuffer(0);
        updateUnits();
        actionPhase = 0;
        resetCounters();
        bottomButtons[0].setPosition(offsetX - 92 + 10, 288);
        bottomButtons[1].setPosition(offsetX + 210, 287);
        scoreLabels[0].setPosition(76, 42);
        scoreLabels[1].setPosition(155, 41);
        bottomButtons[0].frame = 0;
        bottomButtons[1].frame = 0;
        cursorSpriteArray[cursorSprites[0]].visible = true;
        cursorSpriteArray[cursorSprites[1]].visible = true;
        hasSave = false;
        isTransition = false;
        touchX = 0;
        touchY = 0;
        setFlags(true, true, true, false);
    }

    static final void startRound(boolean withOpponent) {
        resetQueue();
        if (restored) {
            gameMode = 0;
            difficulty = 0;
            selectedDifficulty = 0;
        }

        bannerVisible = true;
        activeSide = 1;
        int count = levelCount(levelCountKey);
        int first = count - 1;
        if (count == 9) {
            first = randomInt(count);
        }

        // activeSide and the eventTypes entry are set before each loadLevel call; the first level
        // loads with side 1, the second with side 0.
        eventTypes[1] = 0;
        loadLevel(first);
        if (withOpponent) {
            activeSide = 0;
            int range = count - 1;
            int step = randomInt(range);
            // Adding step + 1 modulo count steps away from first: with count 4, first 3 and step 1
            // the pick is 1. With nine levels this pick is replaced by a redraw that only rejects
            // cursorSprites[1].
            int second = (first + step + 1) % count;
            if (count == 9) {
                do {
                    second = randomInt(count);
                } while (second == cursorSprites[1]);
            }

            eventTypes[0] = -1;
            loadLevel(second);
        }

        activeSide = 0;
        lastSide = 1;
        nextState = 4;
        hasSave = false;
        touchX = 0;
        touchY = 0;
    }

    static final void selectLevel() {
        if (!muted) {
            layoutMode = 1;
            activeSide = 0;
            offsetX = 0;

            for (Actor actor = cellHead; actor != null; actor = actor.next) {
                actor.reset();
            }
        } else {
            muted = false;
        }

        resetQueue();
        // Bit 0 of the level's fifth field says whether the opponent starts; the remaining bits
        // give the opponent number, the same bits getSlotWidth reads.
        int opponentFirst = (levelData[activeSub][4] & 1) != 0 ? 1 : 0;
        int opponent = levelData[activeSub][4] >> 1;
        // The old opponent sprite is reset before cursorSprites[1] is overwritten, since
        // afterwards it can no longer be reached through that index.
        if (cursorSpriteArray[cursorSprites[1]] != null) {
            cursorSpriteArray[cursorSprites[1]].reset();
        }

        cursorSprites[1] = opponent;
        // The raw number skips the player's own index: with player 3, raw 3 becomes 4 and raw 2
        // stays 2, so the two never match.
        if (opponent >= cursorSprites[0]) {
            ++cursorSprites[1];
        }

        activeSide = 1;
        lastSide = 0;
        loadLevel(cursorSprites[1]);
        if (opponentFirst != 0) {
            activeSide = 0;
            lastSide = 1;
            cursorRow = 6 + cursorSprites[1];
            difficulty = 3;
            dialogOpen = true;
            nextState = 63;
        } else {
            gameMode = 1;
            difficulty = levelData[activeSub][2];
            scoreArr[0] = 0;
            scoreArr[1] = 0;
            nextState = 60;
        }

        hasSave = false;
        touchX = 0;
        touchY = 0;
    }

    static final void initStage() {
        resetQueue();
        // timerLimit 0 or below sets both flags, 1 sets only hardMode, 2 and above neither.
        // difficultyStep keeps its old value for limits outside 0 to 4.
        easyMode = timerLimit < 1;
        hardMode = timerLimit < 2;
        switch (timerLimit) {
            case 0:
            case 1:
                difficultyStep = 3;
                break;
            case 2:
            case 3:
                difficultyStep = 9;
                break;
            case 4:
                difficultyStep = 2;
                break;
            default:
                break;
        }

        scoreB = 0;
        scoreC = 0;
        busy = true;
        difficulty = 21;
        gameMode = 5;
        lastActionType = 56;
        eventTypes[0] = -1;
        eventTypes[1] = 0;
        activeSide = 0;
        lastSide = 1;
        bonusActive = false;
        overlayShown = false;
        hasSave = false;
        touchX = 0;
        touchY = 0;
    }

    final void layoutHeaders() {
        if (eventTypes[1] != -1) {
            layoutMode = 1;
            activeSide = 0;
            offsetX = 0;
        } else {
            layoutMode = 0;
            activeSide = 0;
            offsetX = 92;
        }

        labelWidgets[0].layout(39, 50, 194, -99, -99, -99, -99, 2, false);
        labelWidgets[0].refresh();
        // Right-aligned labels end 50 pixels from the 240-pixel edge: a 60-pixel label starts at
        // 130.
        labelWidgets[1].layout(39, 240 - labelWidth(labelStrings[1]) - 10 - 40, 194, -99, -99, -99, -99, 2, false);
        labelWidgets[1].refresh();
        String title = getString(131117);
        buttons[0] = allocSprite(title);
        buttons[0].layout(39, 50, 104, -99, -99, -99, -99, 2, false);
        buttons[0].refresh();
        String subtitle = getString(eventTypes[1] == -1 ? 131118 : 131119);
        buttons[1] = allocSprite(subtitle);
        buttons[1].layout(39, 240 - labelWidth(subtitle) - 10 - 40, 104, -99, -99, -99, -99, 2, false);
        buttons[1].refresh();
        titleSprite.frame = 0;
        titleSprite.frameTimer = 0;
        titleSprite.refresh();
        int player = cursorSprites[0];
        // The player sprite starts left of the screen at -40 and the mirrored opponent right of it
        // at 280.
        cursorSpriteArray[player].layout(cursorSpriteArray[player].style, -40, 190, -99, 0, -99, -99, 2, false);
        cursorSpriteArray[player].setMirror(false, (byte) 1);
        cursorSpriteArray[player].refresh();
        int opponent = cursorSprites[1];
        cursorSpriteArray[opponent].layout(cursorSpriteArray[opponent].style, 280, 190, -99, 0, -99, -99, 2, false);
        cursorSpriteArray[opponent].setMirror(true, (byte) 1);
        cursorSpriteArray[opponent].refresh();
    }

    private final void updateStatus() {
        switch (pageKind) {
            case 0:
                statusText = formatValue(getString(65536), 5000);
                return;
            case 1:
                statusText = formatValue(getString(65537), 5000);
                stopAllSounds();
                playSoundIfOn(1, true, 1);
                return;
            case 2:
                {
                    setFlag(5);
                    loadResources(-1);
                    // getAppProperty reads the MIDlet-Version attribute from the application
                    // descriptor or manifest.
                    statusText = formatText(getString(327680), "%s", GameMidlet.instance.getAppProperty("MIDlet-Version"));
                    break;
                }
            default:
                break;
        }
    }

    static final void computeLevelStats(int level) {
        statBase = 0;
        loadedCount = 0;
        bonusTotal = 0;
        countA = 0;
        drawIndex = 0;
        countB = 0;
        // bonusTotal is only computed when flagsVar is not blocked; the second addition runs after
        // setFlag has been called for every entry of the level's layers.
        if (!isBlocked(flagsVar)) {
            bonusTotal = countTileEntries(level);
        }

        for (int layer = 0; layer < 3; ++layer) {
            if (hasTile(layer, level, 0)) {
                for (int idx = 0; idx < layerData[layer][level].length; ++idx) {
                    setFlag(layerData[layer][level][idx]);
                }
            }
        }

        if (!isBlocked(flagsVar)) {
            bonusTotal = bonusTotal + getUsedCount();
        }
    }

    static final void layoutLevelSelect() {
        menuItemCount = 9;
        cursorChar = 0;
        // Moves cursorChar to the lowest index among 0 to 8 for which isFree holds.
        while (!isFree(cursorChar) && cursorChar < 9) {
            ++cursorChar;
        }

        headerWidget.setPosition(20, 93);
        headerWidget.refresh();
        // All nine sprites share one position; taken ones get state 4, and only the selected one
        // is refreshed.
        for (int idx = 8; idx >= 0; --idx) {
            cursorSpriteArray[idx].setPosition(165, 175);
            cursorSpriteArray[idx].setState(isFree(idx) ? 0 : 4);
            cursorSpriteArray[idx].setMirror(false, (byte) 1);
        }

        cursorSpriteArray[cursorChar].refresh();
        if (eventTypes[activeSide] == -1) {
            if (gameMode == 2) {
                buttons[1] = allocSprite(new StringBuffer().append(getString(activeSide == 0 ? 131117 : 131118)).append("|").append(getString(50)).toString());
                buttons[1].setPosition(120, 10);
            } else {
                buttons[1] = allocSprite(getString(50));
                buttons[1].setPosition(120, 20);
            }
        } else {
            buttons[1] = allocSprite(getString(51));
            buttons[1].setPosition(120, 20);
        }

        buttons[1].align = 1;
        buttons[0] = allocSprite(getString(262144 + cursorChar));
        buttons[0].setPosition(31, 168);
        buttons[2] = allocSprite(getString(52));
        buttons[2].setPosition(23, 79);
        buttons[3] = allocSprite(getString(53));
        buttons[3].setPosition(23, 230);
        String strA = getString(262154);
        String strB = getString(262155 + cursorChar);
        buttons[4] = allocSprite(strA);
        buttons[4].setPosition(210 - labelWidth(strA), 178);
        buttons[5] = allocSprite(strB);
        // The second string sits one lineHeight below the first, both right-aligned to x 210.
        buttons[5].setPosition(210 - labelWidth(strB), 178 + lineHeight);

        for (int i = 0; i < 6; ++i) {
            buttons[i].style = 39;
            buttons[i].visible = true;
            buttons[i].refresh();
        }
    }

    final void startLevel() {
        difficulty = selectedDifficulty;
        lastActionType = 4;
        if (difficulty == 0) {
            applyThemeFromData();
            restoreLevel(37);
        } else if (difficulty == 1) {
            applyThemeFromData();
            restoreLevel(37);
            // Difficulty 1 loads like difficulty 0, then applyTheme overrides the images and board
            // masks taken from the data.
            applyTheme();
        } else if (difficulty == 2) {
            applyThemeFromData();
            restoreLevel(44);
        }

        resetSprites();
        busy = false;
        hasTouch = false;
        resetState();
        if (modeFlag == 1) {
            // In modeFlag 1 each start uses up one from the level's sixth field, which never drops
            // below 0.
            if (levelData[activeSub][5] > 0) {
                int[] row = levelData[activeSub];
                --row[5];
            } else {
                levelData[activeSub][5] = 0;
            }
        }

        int mode2 = difficulty;
        int cnt = 2;
        if (mode2 == cnt) {
            isEnding = true;
            changed = false;
            serveType = 1;
            int sv = serveType;
            // Each side's mask sits at (side << 2) + 1, so side 0 uses entry 1 and side 1 entry 5;
            // both get 1 << serveType, here 2.
            int idx = (activeSide << 2) + 1;
            int bm = 1 << sv;
            boardMasks[idx] = bm;
            sv = serveType;
            idx = (1 - activeSide << 2) + 1;
            bm = 1 << sv;
            boardMasks[idx] = bm;
            bottomButtons[0].frame = (short) serveType;
            bottomButtons[1].frame = (short) serveType;
            enqueueMessageId(65566, 0);
        } else {
            serveType = 0;
        }

        paintSprites();
        hasSave = true;
        resetBoard(true);
        if (modeFlag == 0) {
            enqueueMessageId(917504 + spawnTable[cursorSprites[1]], 1);
            stopAllSounds();
            // A short pause separates stopping all sounds from starting the next one; an interrupt
            // during it is ignored.
            try {
                Thread.sleep(50L);
            } catch (Exception ignored) {
            }

            playSound(4, true, 1);
        }
    }

    final void initBitTable() {
        bitTable[0] = 2097184;
        bitTable[1] = 32768;
        bitTable[2] = 131076;
        bitTable[3] = 1048832;
        bitTable[4] = 262160;
        bitTable[5] = 524352;
        bitTable[6] = 2129952;
        bitTable[7] = 16384;
        bitTable[8] = 131076;
        bitTable[9] = 1048832;
        bitTable[10] = 262160;
        bitTable[11] = 524352;
        bitTable[12] = 1310992;
        bitTable[13] = 655428;
        bitTable[14] = 1024;
        bitTable[15] = 2;
        bitTable[16] = 8;
        bitTable[17] = 1;
        bitTable[18] = 512;
        bitTable[19] = 131076;
        bitTable[20] = 1048832;
        bitTable[21] = 262160;
        bitTable[22] = 524352;
        bitTable[23] = 2048;
        bitTable[24] = 2;
        bitTable[25] = 512;
        bitTable[26] = 128;
        bitTable[27] = 8;
        bitTable[28] = 2;
        bitTable[29] = 512;
        bitTable[30] = 128;
        bitTable[31] = 8;
    }

    final void initWidgets() {
        for (int i = 0; i < 25; ++i) {
            levelLayers[i] = new Sprite();
            levelLayers[i].style = -1;
        }

        if (labelWidgets == null) {
            labelWidgets = new Sprite[2];
        }

        for (int i = 0; i < 2; ++i) {
            labelWidgets[i] = allocSprite("");
            labelWidgets[i].layout(39, 0, 0, -99, -99, -99, 1, 1, true);
        }

        for (int i = 0; i < 2; ++i) {
            footerItems[i] = allocSprite("");
            footerItems[i].layout(39, 0, 309, -99, -99, 0, 8, 2, false);
            menuItems[i] = allocSprite("");
            menuItems[i].layout(39, menuItems[i].x, 309, -99, -99, 0, 8, 2, menuItems[i].visible);
            menuItems[i] = allocSprite("");
        }

        menuItems[2] = allocSprite("");
        menuItems[2].layout(39, 115, 309, -99, -99, 0, 8, 2, menuItems[0].visible);
    }

    final void resetPlayer() {
        hintShown = false;
        enemyUnit.sprite.refresh();
        enemyUnit.sprite.visible = false;
        showMenuOptions(-1, 131094);
        cursorUnit.sprite.height = 0;
        anchorCell.hidden = false;
        anchorCell.holder = null;
        anchorCell.active = false;
        anchorCell.speedY = 0;
        anchorCell.speedX = 0;
        anchorCell.sprite.setState(2);
        anchorCell.sprite.setAnimation(2);
        anchorCell.sprite.refresh();
        anchorCell.state = 3;
        // With a save and not busy the board is reset; otherwise the anchor moves to its start
        // position unless positionFixed holds.
        if (hasSave && !busy) {
            cursorUnit.sprite.reset();
            gameOver2 = true;
            resetBoard(true);
        } else if (!positionFixed) {
            anchorCell.posX = 1196032;
            anchorCell.posY = -3112960;
        }

        bgColor = bgColorValue;
        fgColor = 16777215;
    }

    final void layoutResultMenu() {
        menuItemCount = 2;
        cursorChar = 1;
        // The cursor starts on the second item; screen 22, and screens 24 or 28 in the listed
        // modes, start it on the first.
        if (currentScreen != 24 && currentScreen != 28) {
            if (currentScreen == 22) {
                cursorChar = 0;
            }
        } else if (modeFlag == 0 || modeFlag == 9 || modeFlag == 3 || modeFlag == 1 || gameMode == 4 || gameMode == 5 || lastActionType == 3) {
            cursorChar = 0;
        }

        int lowerTextId;
        int upperTextId;
        if (currentScreen == 41) {
            lowerTextId = 131099;
            upperTextId = 131100;
        } else if (currentScreen == 43) {
            if (cursorSpriteArray[cursorSprites[1]] != null) {
                cursorSpriteArray[cursorSprites[1]].visible = true;
            }

            if (cursorSpriteArray[cursorSprites[0]] != null) {
                cursorSpriteArray[cursorSprites[0]].visible = true;
            }

            lowerTextId = 131101;
            upperTextId = 131102;
        } else {
            lowerTextId = 131092;
            upperTextId = 131091;
        }

        int extraHeight = 0;
        if (currentScreen == 30 || currentScreen == 31 || currentScreen == 41 || currentScreen == 42) {
            menuItemCount = 3;
            setSpriteText(menuItems[2], getString(44));
            menuItems[2].layout(39, 115, menuPanel.y + menuPanel.height - 11 - 3 + 0, -99, -99, 1, 8, 2, true);
            menuItems[2].refresh();
            extraHeight = 11;
        }

        setSpriteText(menuItems[1], getString(lowerTextId));
        // Items stack upward from the panel's bottom in 11-pixel steps. With the panel at y 200
        // and height 80, item 2 sits at 266, item 1 at 255 and item 0 at 244.
        menuItems[1].layout(39, 115, menuPanel.y + menuPanel.height - 11 - 3 - extraHeight + 0, -99, -99, 1, 8, 2, true);
        menuItems[1].refresh();
        setSpriteText(menuItems[0], getString(upperTextId));
        menuItems[0].layout(39, 115, menuPanel.y + menuPanel.height - 22 - 3 - extraHeight + 0 + 0, -99, -99, 1, 8, 2, true);
        menuItems[0].refresh();
        arrowSprite.y = menuItems[cursorChar].y + 1;
        arrowSprite.visible = true;
        arrowSprite.refresh();
    }

    final void buildPageList() {
        // Lines are split once and kept while lines is non-null; later calls only rebuild the
        // visible rows.
        if (lines == null) {
            String text = wrapText(statusText, 220);
            lineCount = countLines(text);
            lines = new String[lineCount];
            int startIndex = 0;

            // Lines are separated by '|' or by the DEL character.
            for (int i = 0; i < lineCount; ++i) {
                int barIndex = text.indexOf(124, startIndex);
                int delIndex = text.indexOf(127, startIndex);
                int end;
                if (barIndex != -1 && delIndex != -1) {
                    // When only one separator is found the other index is -1, so max picks the
                    // found one. "ab|cd" gives "ab", then the next line starts at index 3.
                    end = Math.min(barIndex, delIndex);
                } else {
                    end = Math.max(barIndex, delIndex);
                }

                if (end == -1) {
                    end = text.length();
                }

                lines[i] = text.substring(startIndex, end);
                startIndex = end + 1;
            }
        }

        // At most eight rows are shown, 20 pixels apart from y 227; focusPage ends as the index of
        // the first line not shown.
        visibleLines = Math.min(lineCount, 8);
        focusPage = 0;
        int layoutY = 227;

        for (int i = 0; i < visibleLines; ++i) {
            buttons[i] = allocSprite(lines[focusPage]);
            buttons[i].layout(39, 120, layoutY, -99, -99, 1, 8, 1, false);
            buttons[i].refresh();
            layoutY += 20;
            ++focusPage;
        }
    }
}
