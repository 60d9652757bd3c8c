import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state is static, so every instance shares it. Drawing assumes a 240 by 320 screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int tickValue;
    /**
     * A negative entry means no glyph; wrapText then counts the character as one space.
     */
    public static byte[] glyphMap;
    static int[] valueTable;
    static int stateCode;
    static boolean stateFlag;
    static int stepValue;
    static int indexValue;
    static int limitValue;
    static Actor mainActor;
    public static int loadState;
    private static Object[] resourceCache;
    int itemCount;
    int[] menuPositions;
    int actionIndex;
    int[] cellFlags;
    static Actor secondaryActor;
    static int[] valueBuffer;
    static Random random;
    static boolean ready;
    static boolean running;
    static boolean idle;
    static Graphics screenGraphics;
    static int counter;
    static Image offscreenImage;
    static Actor focusActor;
    static int originX;
    static int originY;
    static int[] layoutValues;
    static int leftDoorX;
    static int rightDoorX;
    static boolean loaded;
    static boolean started;
    static boolean locked;
    static boolean muted;
    static boolean notified;
    static boolean opened;
    static boolean regularStage;
    static boolean queued;
    static boolean resumed;
    static boolean finalStage;
    static boolean armed;
    static boolean expanded;
    boolean acknowledged;
    static boolean halfField;
    static boolean matchActive;
    static boolean resultPending;
    static boolean scoring;
    static boolean questActive;
    static boolean replaying;
    static boolean inPlay;
    static boolean roundPending;
    static boolean aiming;
    static boolean overtime;
    static boolean suspended;
    static boolean cursorOnly;
    static boolean hasPendingLoad;
    static boolean markerVisible;
    static boolean[] hintPending;
    static boolean turnStarted;
    static boolean tutorialPending;
    static boolean isSelecting;
    static boolean hasOverlay;
    private static byte charSpacing;
    private static byte lineHeight;
    private static byte spaceWidth;
    private static byte tabWidth;
    static boolean skipHint;
    static int[] replayBuffer;
    static int chargeLevel;
    static int chargeStep;
    static byte gameState;
    static int[] playerSlots;
    static int cursorChar;
    private static int textStyle;
    static int currentColor;
    static int firstPulseColor;
    static int secondPulseColor;
    static int targetColor;
    private static int readPos;
    static boolean hudDirty;
    static boolean scoreDirty;
    static int score;
    static int comboCount;
    static int markerFrame;
    static int shotPower;
    static int levelIndex;
    static int currentSide;
    static int profileIndex;
    static int tournamentIndex;
    static int phase;
    static int courtIndex;
    static int modeFlag;
    static int recordThreshold;
    static int turnPhase;
    static int eventMask;
    static int messageTimer;
    static int markerFrameIndex;
    static int markerType;
    static int stageKind;
    static int collisionCount;
    static Sprite scoreboard;
    static int[] sideValues;
    static int[] levelScenes;
    static int[] characterVoices;
    static Sprite[] characterSprites;
    static Sprite panelSprite;
    static int[] rect;
    static Actor[][] collisionPairs;
    static Actor ballActor;
    static Actor playerActor;
    static Actor cameraActor;
    static Sprite banner;
    static Sprite[] turnMarkers;
    static Sprite[] buttons;
    static Sprite cursor;
    static Sprite[] nameLabels;
    static String[] playerNames;
    static int[] sideOwners;
    static Sprite[] courts;
    static int[][] profiles;
    static StringBuffer[][] profileNames;
    static Sprite[] markerSprites;
    static Sprite activeMarker;
    static Sprite celebration;
    static int panelX;
    static int panelOffsetY;
    static int panelTimer;
    static int attemptsLeft;
    static int unlockedMask;
    static int techMaskC;
    static byte[] characterData;
    static int[][] thresholds;
    static byte[] menuData;
    static int digitIndex;
    static int[] paletteIds;
    static Image panelImage;
    static int[][] tournamentData;

    // Sets the current cell flag and handles it as input
    private final void setCellFlag(int value)
    {
        cellFlags[actionIndex] = value;
        handleInput(value, 0, false);
    }

    /**
     * Leaves the current menu position and enters the given one.
     * @param position the new menu position
     */
    private final void setMenuPosition(int position) {
        // Leave event 2 runs on the old position before the slot is overwritten; enter event 0
        // runs on the new one afterwards.
        runStateEvent(menuPositions[itemCount], 2, false);
        menuPositions[itemCount] = position;
        runStateEvent(position, 0, false);
    }

    // Draws up to maxLines lines of the text, after skipping skipLines lines
    static final void drawTextLines(Graphics graphics, String text, int x, int y, int style, int skipLines, int maxLines) {
        // Reading restarts from the start of the text on every call. If the text has no more than
        // skipLines lines, nothing is drawn.
        readPos = 0;
        for (int line = 0; line < skipLines; line++) {
            if (nextLine(text) == null) {
                return;
            }
        }
        for (int line = 0; line < maxLines; line++) {
            String lineText;
            if ((lineText = nextLine(text)) == null) {
                return;
            }
            drawTextLine(graphics, lineText, x, y, style);
            // Only the first line uses the passed style; the following lines use textStyle.
            style = textStyle;
            // Lines are spaced 1.25 line heights apart, because the shift applies after the
            // multiply. For example, lineHeight 8 gives 10 pixels.
            y += 5 * lineHeight >> 2;
        }
    }

    static final String formatInt(String text, int value) {
        // Only the first "%i" is replaced; for example, "Score %i" with 42 gives "Score 42".
        return replaceFirst(text, "%i", Integer.toString(value));
    }

    static final String replaceAll(String text, String[] tokens, String[] replacements) {
        int copied = 0;
        int length = text.length();
        int[] tokenLengths = new int[tokens.length];
        StringBuffer buffer = new StringBuffer(length);
        for (int token = 0; token < tokens.length; token++) {
            tokenLengths[token] = tokens[token].length();
        }
        for (int pos = 0; pos < length; pos++) {
            int token = 0;
            while (token < tokens.length) {
                if (pos + tokenLengths[token] > length || !text.regionMatches(false, pos, tokens[token], 0, tokenLengths[token])) {
                    token++;
                    continue;
                }
                if (copied < pos) {
                    buffer.append(text.substring(copied, pos));
                }
                buffer.append(replacements[token]);
                // Text that has been replaced is never scanned again. Tokens are tried in array
                // order at each position, so an earlier token wins over a later one with the same
                // prefix. Matching is case-sensitive.
                pos = copied = pos + tokenLengths[token];
                break;
            }
        }
        if (copied < length) {
            buffer.append(text.substring(copied, length));
        }
        return buffer.toString();
    }

    static final String replaceFirst(String text, String token, String replacement) {
        int indexOf;
        // When the token is absent, the same instance is returned.
        if ((indexOf = text.indexOf(token)) < 0) {
            return text;
        }
        StringBuffer buffer;
        (buffer = new StringBuffer(text)).delete(indexOf, indexOf + token.length());
        buffer.insert(indexOf, replacement);
        return buffer.toString();
    }

    // Marks line breaks (127) at separators so that no line is wider than maxWidth
    static final String wrapText(String text, int maxWidth) {
        int wordWidth = 0;
        // Starting at minus one space makes the space added with the first word cancel out. For
        // example, with spaceWidth 4 and a first word of width 20, lineWidth becomes -4 + 20 + 4 =
        // 20.
        int lineWidth = -spaceWidth;
        int indent = 0;
        int lastBreak = -1;
        if (text.length() == 0) {
            return text;
        }
        // Bytes come from the platform default encoding. Each byte is masked to 0..255 before
        // indexing glyphMap, so glyphMap needs 256 entries.
        byte[] bytes = text.getBytes();
        for (int index = 0; index < bytes.length; index++) {
            if (bytes[index] != 32 && bytes[index] != 124 && bytes[index] != 127 && bytes[index] != 45) {
                if (bytes[index] == 37 && index + 1 < bytes.length && bytes[index + 1] == 116) {
                    indent += tabWidth;
                } else if (bytes[index] != 95) {
                    byte glyph;
                    if ((glyph = glyphMap[bytes[index] & 0xff]) >= 0) {
                        int width;
                        wordWidth = (width = wordWidth + (Resources.entries[35].data[glyph * 3 + 1] & 0xff)) + charSpacing;
                    } else {
                        wordWidth += spaceWidth;
                    }
                }
            } else {
                // On overflow the previous separator byte itself becomes the break (a hyphen is
                // replaced too), and the new line starts with just this word. A word wider than
                // maxWidth still gets a line of its own and is never split.
                if (indent + lineWidth + wordWidth + spaceWidth > maxWidth) {
                    if (lastBreak >= 0) {
                        bytes[lastBreak] = 127;
                    }
                    lineWidth = wordWidth;
                } else {
                    lineWidth += wordWidth + spaceWidth;
                }
                // A '|' starts a new line and also drops any tab indent; an existing 127 starts a
                // new line but keeps the indent.
                if (bytes[index] == 124) {
                    lineWidth = -spaceWidth;
                    indent = 0;
                } else if (bytes[index] == 127) {
                    lineWidth = -spaceWidth;
                }
                wordWidth = 0;
                lastBreak = index;
            }
        }
        // The last word has no separator after it, so it is checked here once the scan ends.
        if (lineWidth + wordWidth + spaceWidth > maxWidth && lastBreak >= 0) {
            bytes[lastBreak] = 127;
        }
        return new String(bytes);
    }

    /**
     * redraws all that has been changed
     */
    final void refreshScreen() {
        cursorOnly = false;
        switch (menuPositions[itemCount]) {
            default: {
                if (hasPendingLoad) {
                    cursorOnly = true;
                    hasPendingLoad = false;
                    this.showTitle();
                }
                return;
            }
            case 37:
            case 74: {
                hasPendingLoad = false;
                if (hasOverlay) {
                    screenGraphics.setClip(rect[0], rect[1], rect[2], rect[3]);
                } else {
                    screenGraphics.setClip(0, 0, 240, 320);
                }
                screenGraphics.drawImage(getImage(60), 0, 0, 20);
                return;
            }
            case 28:
            case 29:
            case 36:
            case 38:
            case 70: {
                if (modeFlag != 5 && menuPositions[itemCount] == 38 && stageKind != 5) {
                    cursorOnly = true;
                    hasPendingLoad = false;
                    screenGraphics.setClip(0, 0, 240, 320);
                    // Only the path with a previous position other than 53 and no selection in
                    // progress reaches showTitle; every other path through this group draws the
                    // scanline background. This group also draws whether or not a redraw was
                    // requested.
                    drawBackground(screenGraphics);
                    return;
                }
                if (itemCount != 0 && (menuPositions[itemCount - 1] != 53 || modeFlag != 1 && modeFlag != 2)) {
                    if (itemCount != 0 && !isSelecting && menuPositions[itemCount - 1] != 53) {
                        if (!isSelecting && menuPositions[itemCount - 1] != 53) {
                            cursorOnly = true;
                            hasPendingLoad = false;
                            this.showTitle();
                            return;
                        }
                        cursorOnly = true;
                        hasPendingLoad = false;
                        screenGraphics.setClip(0, 0, 240, 320);
                        drawBackground(screenGraphics);
                        return;
                    }
                    cursorOnly = true;
                    hasPendingLoad = false;
                    screenGraphics.setClip(0, 0, 240, 320);
                    drawBackground(screenGraphics);
                    return;
                }
                cursorOnly = true;
                hasPendingLoad = false;
                screenGraphics.setClip(0, 0, 240, 320);
                drawBackground(screenGraphics);
                return;
            }
            case 32:
            case 33:
            case 34:
            case 52:
            case 53:
            case 64:
            case 66:
            case 67:
            case 68:
            case 69:
            case 73: {
                if (hasPendingLoad) {
                    cursorOnly = true;
                    hasPendingLoad = false;
                    if (hasOverlay) {
                        screenGraphics.setClip(rect[0], rect[1], rect[2], rect[3]);
                    } else {
                        screenGraphics.setClip(0, 0, 240, 320);
                    }
                    drawBackground(screenGraphics);
                }
                return;
            }
        }
    }

    /**
     * Sets the pending-redraw flag and refreshes the screen.
     *
     * @param request
     */
    final void setPendingLoad(boolean request) {
        // Every branch of refreshScreen that draws also clears the flag, so after a call with true
        // the flag is always false again; a call with false draws nothing in the default and
        // overlay-position groups.
        hasPendingLoad = request;
        this.refreshScreen();
    }

    // The step added grows with the current score
    static final void addScore(int amount) {
        if (score < 100) {
            score += amount * 10;
            return;
        }
        // The multiplier is chosen by the score before adding, so crossing a threshold within one
        // call does not change it. For example, 90 plus 3 gives 120.
        if (score < 500) {
            score += amount * 25;
            return;
        }
        if (score < 1000) {
            score += amount * 50;
            return;
        }
        score += amount * 100;
    }

    static final void openPanel(int value) {
        panelImage = getImage(121);
        panelTimer = scale(value, 155);
    }

    final void updateButtonStates() {
        // menuData holds one 24-byte record per digit; the animation id is read from its start.
        int offset = digitIndex * 24;
        int animId = readInt(menuData, offset);
        buttons[5].frame = 0;
        buttons[3].visible = false;
        buttons[4].visible = false;

        if (cursorChar == 0) {
            buttons[3].visible = true;
        } else if (cursorChar == 1) {
            buttons[4].visible = true;
        } else if (cursorChar == 2) {
            buttons[5].frame = 1;
        }

        buttons[5].redraw = true;
        buttons[4].redraw = true;
        buttons[3].redraw = true;
        buttons[5].pendingAnim = animId;

        // This runs after the cursor cases, so a set bit for digitIndex in techMaskC hides button
        // 5 whatever the cursor selects; for example, digitIndex 2 with techMaskC 4 hides it.
        buttons[5].visible = ((1 << digitIndex) & techMaskC) == 0;
    }

    static final void selectCharacter(int id) {
        playerSlots[currentSide] = id;
        // A side with no owner shares side 0's palette; any other side uses palette id + 1.
        paletteIds[currentSide] = sideOwners[currentSide] == -1 ? paletteIds[0] : id + 1;
        Sprite.loadPalette(paletteIds[currentSide]);
        playerNames[currentSide] = getText(131126 + id);
        // In mode 1, side 0 is labelled with the profile name rather than the character name.
        if (modeFlag == 1 && currentSide == 0) {
            setLabel(nameLabels[currentSide], profileNames[profileIndex][0].toString());
            return;
        }
        setLabel(nameLabels[currentSide], playerNames[currentSide]);
    }

    // The second side may not pick the character the first side already chose
    static final boolean isSelectable(int id) {
        if (currentSide == 0) {
            return isUnlocked(id);
        }
        if (isUnlocked(id) && id != playerSlots[0]) {
            return true;
        }
        return false;
    }

    static final boolean isUnlocked(int id) {
        // Java masks the shift count to five bits, so ids are taken modulo 32; for example, id 33
        // tests the same bit as id 1.
        if ((unlockedMask & 1 << id) != 0) {
            return true;
        }
        return false;
    }

    static final void loadCharacter(int id) {
        // A sprite is built only once per id. Its resource is loaded only when the cache slot is
        // empty.
        if (characterSprites[id] == null) {
            int column = 0;
            int row = 0;
            // Character records are 9 bytes each, starting at record 46, with the sprite id at
            // offset 0, the resource id at 4 and the flags byte at 8.
            int offset = 9 * (46 + id);
            int resourceId = readInt(characterData, offset + 4);
            int spriteId = readInt(characterData, offset + 0);
            byte flags = characterData[offset + 8];
            if (resourceCache[resourceId] == null) {
                loadResource(resourceId);
            }
            characterSprites[id] = new Sprite(spriteId, resourceId, -1, 0, false, flags);
            characterSprites[id].setup(46, 0, 0, -99, -99, -99, 1, 1, true);
        }
    }

    static final void unloadCharacter(int id) {
        characterSprites[id] = null;
        int resourceId;
        // The resource is released even when no sprite was loaded for this id.
        releaseResource(resourceId = readInt(characterData, 9 * (46 + id) + 4));
        purgeResources(-1);
    }

    static final void unloadAllCharacters() {
        for (int id = 0; id < 9; id++) {
            characterSprites[id] = null;
            int resourceId;
            releaseResource(resourceId = readInt(characterData, 9 * (46 + id) + 4));
        }
        // Purging once after all nine releases avoids a purge per character. characterSprites
        // needs at least 9 entries.
        purgeResources(-1);
    }

    final void startTurn(int first, int second) {
        aiming = false;
        turnStarted = true;
        hintPending[0] = true;
        hintPending[1] = true;
        // Each side owns four consecutive sideValues, starting at side << 2; for example, side 1
        // uses indices 4 to 7.
        sideValues[(first << 2) + 0] = 254;
        sideValues[(second << 2) + 0] = 65024;
        sideValues[(first << 2) + 1] = 254;
        sideValues[(second << 2) + 1] = 65024;
        turnMarkers[first].frame = 3;
        turnMarkers[second].frame = 11;
        if (turnPhase == 1) {
            turnMarkers[first].frame = 1;
            turnMarkers[second].frame = 3;
        }
        // Both markers are started while hidden.
        turnMarkers[0].visible = false;
        turnMarkers[1].visible = false;
        turnMarkers[0].start();
        turnMarkers[1].start();
    }

    // Adds the pair unless the list is full or the pair was just added
    static final void addCollision(Actor first, Actor second) {
        // Rows must hold at least 75 pairs. Only the immediately preceding pair is compared, so a
        // repeat with another pair between them is stored again, and (a, b) differs from (b, a).
        if (collisionCount >= 75) {
            System.err.println("WARNING: Cannot add to collision list: full.");
            return;
        }
        if (collisionCount > 0 && first == collisionPairs[collisionCount - 1][0] && second == collisionPairs[collisionCount - 1][1]) {
            return;
        }
        collisionPairs[collisionCount][0] = first;
        collisionPairs[collisionCount][1] = second;
        collisionCount++;
    }

    final void prepareShot() {
        setMusic(-1, 131094);
        scoring = false;
        hasPendingLoad = true;
        ballActor.controller.mode = 9;
        int index = 0;
        // For example, chargeLevel 10 gives 10 * 205 + 49152 = 51202.
        shotPower = chargeLevel * 205 + 49152;
        Actor.resetAll();
        collisionCount = 0;
        attachActor(playerActor.linkedActor, false);
        // The field and combo count are kept while a match is active.
        if (!matchActive) {
            resetField();
            comboCount = 0;
        }
    }

    final void startRound() {
        turnPhase = 3;
        phase = 4;
        gameState = 5;
        currentSide = 0;
        courtIndex = 1;
        clearScene();
        loadScene(levelScenes[levelIndex]);
        applyScene();
        // The attempt is counted before the messages below check the new value. In mode 1 the
        // count is also saved to slot 5 of the profile.
        attemptsLeft--;
        if (modeFlag == 1) {
            profiles[profileIndex][5] = attemptsLeft;
        }
        resetTimers();
        resetInput();
        matchActive = true;
        if (levelIndex == 9) {
            finalStage = true;
            regularStage = false;
        } else {
            regularStage = true;
            finalStage = false;
        }
        Sprite.loadPalette(paletteIds[0]);
        setPendingLoad(true);
        // The event mask is cleared only for a fresh round. The resumed flag is consumed here
        // either way.
        if (!resumed) {
            clearEvents();
            eventMask = 0;
            eventMask |= 0x2000;
        }
        resumed = false;
        if (isSpecialRound() && !turnMarkers[0].isFinished()) {
            turnMarkers[0].visible = true;
            turnMarkers[0].frame = (short) markerFrame;
            turnMarkers[0].start();
        }
        if (tutorialPending && stageKind != 3) {
            tutorialPending = false;
            queueMessage(117, 0);
        }
        if (attemptsLeft == 2) {
            if (levelIndex <= 14) {
                if (modeFlag == 3) {
                    queueMessage(71 + levelIndex, 0);
                }
                queueMessage(87 + levelIndex, 1);
            }
            return;
        }
        // Reached only when attemptsLeft is not 2, after the decrement. Any multiple of three,
        // including 0, queues the level message; for example, 4 attempts drop to 3 and queue 102 +
        // levelIndex.
        if (attemptsLeft % 3 == 0) {
            queueMessage(102 + levelIndex, 1);
        }
    }

    final void finishRound() {
        resetInput();
        stopSounds();
        ballActor.controller.halt();
        roundPending = false;
        delay(3000L);
        if (phase != 4) {
            banner.start();
            banner.animation = 0;
        }
    }

    final void startReplay() {
        replaying = true;
        scoreboard.hide();
        courts[courtIndex].hide();
        gameState = 3;
        loadScene(59);
        applyScene();
        resetInput();
        clearValues(replayBuffer, 0, 0);
        skipHint = false;
        inPlay = false;
        matchActive = true;
        cameraActor.moveTo(0, 0);
        setPendingLoad(true);
        ballActor.controller.restart();
        ballActor.controller.mode = 1;
        ballActor.reset();
        collisionCount = 0;
        setMusic(-1, 131094);
        chargeLevel = 0;
        chargeStep = 0;
        characterSprites[playerSlots[currentSide]].setFrame(0);
        if (sideOwners[1] != -1) {
            queueMessage(917504 + characterVoices[playerSlots[1]], 1);
        }
    }

    final void startTournamentMatch() {
        currentSide = 0;
        // Side 1 is always character 4, so side 0 falls back to character 0 when it holds 4, and
        // always in mode 9. currentSide is set before each selectCharacter call because that
        // method writes to the current side; it is left at 1 afterwards.
        if (modeFlag != 9 && playerSlots[0] != 4) {
            selectCharacter(playerSlots[0]);
        } else {
            selectCharacter(0);
        }
        currentSide = 1;
        selectCharacter(4);
        clearScene();
        loadScene(tournamentData[tournamentIndex][0]);
        prepareScene();
        applyScene();
        resetInput();
        setPendingLoad(true);
        queueMessage(65 + tournamentIndex, 0);
        if (modeFlag == 9) {
            setMusic(131089, 131094);
        } else {
            setMusic(-1, 131094);
            if (tournamentIndex == 0) {
                queueMessage(65539, 1);
            }
        }
        queueMessage(tournamentData[tournamentIndex][1], 1);
    }

    final void finishMatch() {
        storeResult(profileIndex, phase);
        resetInput();
        stopSounds();
        ballActor.controller.halt();
        resultPending = false;
        delay(3000L);
        banner.start();
        banner.animation = 2;
    }

    static final void showCelebration() {
        setCamera(0, 0);
        celebration.start();
        ballActor.controller.enabled = true;
        hudDirty = true;
        scoreDirty = true;
        if (gameState == 56 && !skipHint) {
            if (tournamentIndex == 1) {
                // Mode 2 is used when the celebration has already finished, mode 1 while it still
                // runs.
                queueMessage(65547, celebration.isFinished() ? 2 : 1);
                return;
            }
            if (tournamentIndex == 2) {
                queueMessage(65552, celebration.isFinished() ? 2 : 1);
            }
        }
    }

    final void showMarker() {
        setPendingLoad(true);
        if (markerType != -1) {
            activeMarker = markerSprites[markerType];
            activeMarker.setFrame(markerFrameIndex);
            activeMarker.visible = markerVisible;
            activeMarker.start();
        }
        messageTimer = 1500;
        refreshHud();
        // Marker -1 shows no sprite and plays no sound, but still deactivates the current side
        // below. Type 5 animates the other side, so sides are only ever 0 and 1.
        switch (markerType) {
            case 0:
            case 1:
                characterSprites[playerSlots[currentSide]].animation = 2;
                playSound(11, true, 1);
                break;
            case 2:
            case 3:
            case 4:
                characterSprites[playerSlots[currentSide]].animation = 2;
                playSound(11, true, 1);
                break;
            case 5:
                characterSprites[playerSlots[1 - currentSide]].animation = 1;
                characterSprites[playerSlots[1 - currentSide]].active = false;
                playSound(13, true, 1);
                break;
            default:
                break;
        }
        characterSprites[playerSlots[currentSide]].active = false;
    }

    static final void createPanel() {
        panelSprite = new Sprite();
        panelSprite.setup(82, 0, 0, -99, -99, -99, 7, 2, true);
        // This rectangle is the clip refreshScreen uses while an overlay is shown.
        rect[0] = 30;
        rect[1] = 230;
        rect[2] = 210;
        rect[3] = 39;
        panelSprite.start();
    }

    static final void createCursor() {
        cursor = new Sprite();
        cursor.setup(24, 50, 249, -99, -99, 0, 0, 2, false);
    }

    final void playTurnHint() {
        // By operator precedence, side 0 gets its hint in any phase, and side 1 only in phase 2.
        // startTurn re-arms both flags, so each hint plays at most once per turn.
        if (phase == 2 && hintPending[currentSide] || currentSide == 0 && hintPending[0]) {
            hintPending[currentSide] = false;
            // Frames 1, 3 and 11 are the ones startTurn assigns to the turn markers.
            switch (turnMarkers[currentSide].frame) {
                case 1:
                    queueMessage(65603, 0);
                    return;
                case 3:
                    queueMessage(turnPhase == 1 ? 65602 : 65605, 0);
                    return;
                case 11:
                    queueMessage(65604, 0);
                    break;
                default:
                    break;
            }
        }
    }

    // Background image overlaid with horizontal scanlines
    final void drawBackground(Graphics graphics) {
        graphics.drawImage(getImage(60), 0, 0, 20);
        graphics.setColor(4350852);
        // A line on every other row gives 160 scanlines over the 320-pixel height.
        for (int lineY = 0; lineY < 320; lineY += 2) {
            graphics.drawLine(0, lineY, 240, lineY);
        }
    }

    static final void drawRecordBox(Graphics graphics) {
        int boxY = 115;
        int boxHeight = 90;
        // Below the record threshold the box moves down 12 pixels and shrinks by 20.
        if (profiles[profileIndex][3] < recordThreshold) {
            boxY += 12;
            boxHeight -= 20;
        }
        fillPanel(graphics, 0, boxY, 240, boxHeight, 0);
        drawCenteredText(graphics, getText(131080), 120, boxY + 5, 0);
        // Two tiers share each threshold row; for example, a value of 5 in slot 4 uses row 2.
        int tier = profiles[profileIndex][4] >> 1;
        if (profiles[profileIndex][3] >= thresholds[tier][0]) {
            drawCenteredText(graphics, new StringBuffer().append(getText(131081)).append(formatInt(getText(131136), thresholds[tier][0])).toString(), 120, boxY + 38,
                    0);
            drawCenteredText(graphics, new StringBuffer().append(getText(131082)).append(formatInt(getText(131136), thresholds[tier][1])).toString(), 120, boxY + 50,
                    0);
            drawCenteredText(graphics, new StringBuffer().append(getText(131083)).append(formatInt(getText(131136), profiles[profileIndex][3])).toString(), 120, boxY + 74,
                    0);
        }
    }

    static final void drawRoundBox(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor) {
        // The extra pixel keeps the outline inside the clip.
        graphics.setClip(x, y, width + 1, height + 1);
        graphics.setColor(fillColor);
        graphics.fillRoundRect(x, y, width - 2, height - 2, 17, 17);
        graphics.setColor(borderColor);
        graphics.drawRoundRect(x, y, width - 2, height - 2, 17, 17);
    }

    static final void drawColorSwatch(Graphics graphics, int x, int y, int color) {
        // drawRect covers one pixel more than its size in each direction, so the 15 by 11 clip
        // just fits the 14 by 10 outline.
        graphics.setClip(x, y, 15, 11);
        graphics.setColor(color);
        graphics.fillRect(x, y, 14, 10);
        graphics.setColor(3355545);
        graphics.drawRect(x, y, 14, 10);
    }

    static final void drawPin(Graphics graphics, int x, int y) {
        // A five-column pin: a centre column 9 pixels tall, neighbours from y+2 to y+6, and single
        // outer dots at y+4, in the current color.
        graphics.drawLine(x, y, x, y + 8);
        graphics.drawLine(x - 1, y + 2, x - 1, y + 6);
        graphics.drawLine(x - 2, y + 4, x - 2, y + 4);
        graphics.drawLine(x + 1, y + 2, x + 1, y + 6);
        graphics.drawLine(x + 2, y + 4, x + 2, y + 4);
    }

    static final void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(7902195);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(16775679);
        graphics.drawRect(x, y, width, height);
    }

    final void showTitle() {
        Sprite.flushAll();
        drawPanel(screenGraphics, panelImage);
    }

    final void drawSideDoors(Graphics graphics) {
        // Anchor 6 is VCENTER | LEFT and 10 is VCENTER | RIGHT, so each door is centred on y 160
        // inside a 60-pixel window. The right door ends at rightDoorX.
        graphics.setClip(leftDoorX, 130, 60, 60);
        graphics.drawImage(getImage(117), leftDoorX, 160, 6);
        graphics.setClip(rightDoorX - 60, 130, 60, 60);
        graphics.drawImage(getImage(167), rightDoorX, 160, 10);
    }

    // Draws the quarter image four times, mirrored and rotated, to build the whole panel
    static final void drawPanel(Graphics graphics, Image image) {
        graphics.setClip(panelX, 0, 148 + panelX, 320);
        graphics.setColor(7345408);
        graphics.fillRect(panelX, 30, 6, 6);
        graphics.setColor(8932246);
        graphics.fillRect(panelX + 148 - 4, 30, 6, 6);
        graphics.setColor(10166528);
        graphics.fillRect(panelX, 286, 6, 6);
        graphics.setColor(3539840);
        graphics.fillRect(panelX + 148 - 4, 286, 6, 6);
        graphics.drawImage(image, panelX, 30, 20);
        // Transforms 2, 1 and 3 are the MIDP Sprite mirror, mirror-rotate-180 (a vertical flip)
        // and rotate-180, so one quarter image yields all four corners.
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, panelX + 74, 30, 20);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, panelX, 160, 20);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, panelX + 74, 160, 20);
        graphics.drawImage(getImage(124), panelX + 40, 155, 20);
        graphics.drawImage(getImage(122), panelX, 0, 20);
        graphics.drawImage(getImage(123), panelX, 290, 20);
        int top = 187 + panelOffsetY;
        graphics.setClip(18 + panelX, top, 111, 242 - top + 1);
        fillTriangle(graphics, 18 + panelX, top, 129 + panelX, top, 56 + panelX, top - 13, 12381900);
        graphics.setClip(panelX, 30, 129 + panelX + 18, 350);
        drawPin(graphics, 73 + panelX, panelOffsetY + 130 - 30);
        drawPin(graphics, 73 + panelX, panelOffsetY + 130 + 30);
    }

    final void drawHighlight() {
        if (turnPhase == 1) {
            if (halfField) {
                int offset = 0;
                screenGraphics.setClip(18 + panelX, 217, 111, 26);
                screenGraphics.drawLine(56 + panelX, 217, 92 + panelX, 217);
                // A 360-degree arc is a full circle, centred at y 222; the clip from y 217 cuts
                // off its top.
                screenGraphics.drawArc(56 + panelX, 204, 36, 36, 180, 360);
            } else {
                int offset = 0;
                screenGraphics.setClip(18 + panelX, 46, 111, 197);
                screenGraphics.drawRect(18 + panelX, 46, 110, 196);
            }
            return;
        }
        int top;
        if (halfField) {
            top = 186;
        } else {
            top = 16;
        }
        // For example, halfField gives a rectangle at y 216 with height 56.
        screenGraphics.setClip(18 + panelX, top + 30, 111, 242 - top + 1);
        screenGraphics.drawRect(18 + panelX, top + 30, 110, 242 - top);
    }

    // Moves the current color halfway toward the target; once reached, the target switches between the two pulse colors
    final void pulseHighlight() {
        if (targetColor != currentColor) {
            int[] target = {(targetColor & 0xff0000) >> 16, (targetColor & 0xff00) >> 8, targetColor & 0xff};
            int[] current = {(currentColor & 0xff0000) >> 16, (currentColor & 0xff00) >> 8, currentColor & 0xff};
            for (int channel = 0; channel < 3; channel++) {
                if (current[channel] < target[channel]) {
                    // Each channel moves half the gap plus one, which never overshoots and always
                    // arrives. For example, 0 toward 255 goes 128, 192, 224, 240, 248, 252, 254,
                    // 255, taking eight calls.
                    current[channel] += (target[channel] - current[channel] >> 1) + 1;
                } else if (current[channel] > target[channel]) {
                    current[channel] -= (current[channel] - target[channel] >> 1) + 1;
                }
            }
            currentColor = current[0] << 16 | current[1] << 8 | current[2];
        } else {
            // The target flips only on a call where the colors already match, so that frame
            // redraws the unchanged color. A target that matches neither pulse color becomes
            // firstPulseColor.
            targetColor = targetColor == firstPulseColor ? secondPulseColor : firstPulseColor;
        }
        screenGraphics.setColor(currentColor);
        drawHighlight();
    }
}
