import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{

    /**
     * Only target kinds 1, 2 and 8/16/32/64 change board state; kinds 128 and 256 only play a
     * sound. Nothing happens at all when actor.target is still null after pairing.
     */
    static final void applyEffect(Actor actor, Actor target) {
        pairActors(actor, target);
        if (actor.target == null) {
            return;
        }
        switch (target.kind) {
            case 1: {
                int actorBit = actor.bit;
                int targetBit = target.bit;
                // Tests whether the actor's bit is already set in boardState.
                int xor = (boardState >> actorBit) & 1;
                // Kind 1 spreads a set bit across the pair. If the actor's bit is set, the
                // target's bit is set too; otherwise the actor takes the target's bit. If neither
                // is set, both stay clear.
                if (xor != 0) {
                    boardState |= (xor << targetBit);
                } else {
                    int xor2 = (boardState >> targetBit) & 1;
                    if (xor2 != 0) {
                        boardState |= (xor2 << actorBit);
                    }
                }
                // Bit 0 never counts as a completed section, so both bits must be nonzero.
                if (actorBit != 0 && targetBit != 0) {
                    completedSections |= (1 << targetBit);
                    completedSections |= (1 << actorBit);
                    break;
                }
                break;
            }
            case 2: {
                int bit = actor.bit;
                // Boards hold four words per side, and (activeSide << 2) + 0 picks the first word
                // of the active side. With difficulty 2 every hit counts, whatever that word
                // holds.
                if (difficulty == 2 || (boardBitmaps[(activeSide << 2) + 0] & (1 << bit)) != 0) {
                    hitCount++;
                    // Bit 0 can never raise doubleHit or matchedSections.
                    if (bit != 0 && (boardState & (1 << bit)) != 0) {
                        doubleHit = true;
                    }
                    if (bit != 0 && (completedSections & (1 << bit)) != 0) {
                        matchedSections = true;
                    }
                }
                break;
            }
            case 8:
            case 16:
            case 32:
            case 64: {
                int bit = actor.bit;
                boardState |= (1 << bit);
                break;
            }
        }
        if (soundOn) {
            switch (target.kind) {
                case 1:
                    GameMidlet.game.playSound(9, false, 1);
                    break;
                case 2:
                    GameMidlet.game.playSound(6, true, 1);
                    break;
                case 128:
                    GameMidlet.game.playSound(8, true, 1);
                    break;
                case 256:
                    GameMidlet.game.playSound(8, true, 1);
                    break;
                case 8:
                case 16:
                case 32:
                case 64:
                    break;
            }
        }
    }

    final void resetSprites() {
        Sprite[] cursorSpriteArray = GameCanvas.cursorSpriteArray;
        int[] cursorSprites = GameCanvas.cursorSprites;
        cursorSpriteArray[cursorSprites[0]].removeFromLayer();
        cursorSpriteArray[cursorSprites[1]].removeFromLayer();
        
        Sprite[] iconWidgets = GameCanvas.iconWidgets;
        if (iconWidgets != null) {
            iconWidgets[0].removeFromLayer();
            iconWidgets[1].removeFromLayer();
        }
        
        Sprite[] buttonWidgets = GameCanvas.buttonWidgets;
        if (buttonWidgets != null) {
            // Mode 4 and standard mode leave buttonWidgets[0] in its layer. paintSprites uses a
            // different rule and only checks mode 4.
            if (gameMode != 4 && !isStandardMode()) {
                buttonWidgets[0].removeFromLayer();
            }
            buttonWidgets[1].removeFromLayer();
        }
        
        Sprite[] bottomButtons = GameCanvas.bottomButtons;
        if (bottomButtons != null) {
            bottomButtons[0].removeFromLayer();
            bottomButtons[1].removeFromLayer();
        }
    }

    static final void paintSprites() {
        Sprite[] arr = cursorSpriteArray;
        arr[cursorSprites[0]].reinsert();
        arr[cursorSprites[1]].reinsert();
        // The side icon is shown only while the current item has type 17.
        if (GameMidlet.game.itemTypes[GameMidlet.game.itemIndex] == 17) {
            iconWidgets[activeSide].reinsert();
        }
        if (changed || !bonusAvailable) {
            if (gameMode != 4) {
                buttonWidgets[0].removeFromLayer();
            }
            buttonWidgets[1].removeFromLayer();
        } else {
            // The widgets are re-added to the layer but stay hidden.
            buttonWidgets[0].visible = false;
            buttonWidgets[1].visible = false;
            buttonWidgets[0].reinsert();
            buttonWidgets[1].reinsert();
        }
        bottomButtons[0].reinsert();
        bottomButtons[1].reinsert();
        layoutSprites();
    }

    
    static final void layoutSprites() {
        Sprite[] cursorSpriteArray = GameCanvas.cursorSpriteArray;
        // Left-hand widgets sit 92 px left of offsetX, and right-hand widgets sit to the right of
        // it.
        cursorSpriteArray[cursorSprites[0]].setPosition(offsetX + 8 - 92, 238);
        cursorSpriteArray[cursorSprites[1]].setPosition(offsetX + 231, 238);
        
        cursorSpriteArray[cursorSprites[0]].setFlag(false, (byte) 1);
        cursorSpriteArray[cursorSprites[1]].setFlag(true, (byte) 1);
        
        GameCanvas.iconWidgets[0].setPosition(76, 42);
        GameCanvas.iconWidgets[1].setPosition(155, 41);
        
        GameCanvas.buttonWidgets[0].setPosition(offsetX - 92 + 10, 258);
        GameCanvas.buttonWidgets[1].setPosition(offsetX + 230 - 20, 257);
        
        GameCanvas.bottomButtons[0].setPosition(offsetX + 10 - 92, 244);
        GameCanvas.bottomButtons[1].setPosition(offsetX + 173, 244);
        
        GameCanvas.cursorUnit.hide();
    }

    // Moves the anchor cell with the direction keys; on the round map it is kept
    // within a radius of 294912 around the centre, elsewhere it is clamped to a box.
    static final boolean handleMovement() {
        boolean moved = false;
        Actor cursor = anchorCell;
        // Directions are tested in a fixed order (right, left, down, up), so at most one axis
        // moves per call.
        if (isFlagHeld(bitTable[11])) {
            moved = true;
            cursor.move(scrollSpeed, 0);
            if (gameOver2 && difficulty == 1) {
                int[] vec = {
                    cursor.worldX - 1228800,
                    cursor.worldY + 3063808
                };
                int len = lenVec(vec);
                if (len > 294912) {
                    // 79164837199872 equals 294912 << 28, so scale is (294912 << 14) / len, the
                    // ratio radius/len with 14 fraction bits. For example, len 589824 gives scale
                    // 8192, half of 16384. This is applied to the offset from the centre (1228800,
                    // -3063808).
                    long div = 79164837199872L / len;
                    int scale = (int)(div >> 14);
                    mulVec(vec, scale);
                    cursor.worldX = vec[0] + 1228800;
                    cursor.worldY = vec[1] - 3063808;
                }
            } else if (cursor.worldX > 2043904) {
                cursor.worldX = 2043904;
            }
        } else if (isFlagHeld(bitTable[10])) {
            moved = true;
            cursor.move(-scrollSpeed, 0);
            if (gameOver2 && difficulty == 1) {
                int[] vec = {
                    cursor.worldX - 1228800,
                    cursor.worldY + 3063808
                };
                int len = lenVec(vec);
                if (len > 294912) {
                    long div = 79164837199872L / len;
                    int scale = (int)(div >> 14);
                    mulVec(vec, scale);
                    cursor.worldX = vec[0] + 1228800;
                    cursor.worldY = vec[1] - 3063808;
                }
            } else if (cursor.worldX < 364544) {
                cursor.worldX = 364544;
            }
        } else if (isFlagHeld(bitTable[8])) {
            moved = true;
            cursor.move(0, scrollSpeed);
            // On the round map, moving down only caps Y at -3080192; no radius check is made.
            if (gameOver2) {
                if (cursor.worldY > -3080192) {
                    cursor.worldY = -3080192;
                }
            } else if (cursor.worldY > -331776) {
                cursor.worldY = -331776;
            }
        } else if (isFlagHeld(bitTable[9])) {
            moved = true;
            cursor.move(0, -scrollSpeed);
            if (gameOver2 && difficulty == 1) {
                if (difficulty == 1) {
                    int[] vec = {
                        cursor.worldX - 1228800,
                        cursor.worldY + 3063808
                    };
                    int len = lenVec(vec);
                    if (len > 294912) {
                        long div = 79164837199872L / len;
                        int scale = (int)(div >> 14);
                        mulVec(vec, scale);
                        cursor.worldX = vec[0] + 1228800;
                        cursor.worldY = vec[1] - 3063808;
                    }
                }
            } else if (cursor.worldY < -3895296) {
                cursor.worldY = -3895296;
            }
        }
        return moved;
    }

    static final boolean isBlocked(int idx) {
        boolean[] tiles = tileLoaded;
        if (tiles != null) {
            // Returns false only when the table exists, idx is in range and that row is not yet
            // loaded. A null table or an index past the end counts as blocked. idx must not be
            // negative.
            if (idx < tiles.length && !tiles[idx]) {
                return false;
            }
            return true;
        }
        return true;
    }

    static final boolean hasTile(int layground, int row, int col) {
        int[][][] layers = layerData;
        // Only upper bounds are checked, so callers must not pass negative indices.
        if (layers != null && layground < layers.length) {
            if (layers[layground] != null && row < layers[layground].length) {
                if (layers[layground][row] != null && col < layers[layground][row].length) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    final void resetMenu() {
        // Calling this again on a closed menu has no effect.
        if (menuState == 0) {
            return;
        }
        menuState = 0;
        menuSprites[0].removeFromLayer();
        menuSprites[1].removeFromLayer();
        menuPanel.removeFromLayer();
        releaseSprite(menuSprites[0]);
        releaseSprite(menuSprites[1]);
        clearTimer();
    }

    final void openMenu() {
        // The banner opens only with music on, no menu showing and a nonzero current sound.
        if (musicOn && menuState == 0 && getCurrentSound() != 0) {
            menuPanel.configure(-99, 0, 320, 119, 26, -99, -99, -99, false);
            menuPanel.reinsert();
            menuSprites[0] = allocSprite(getString(131078));
            menuSprites[0].configure(39, menuPanel.posX + 3, menuPanel.posY + 3, 0, -99, 0, 8, 2, false);
            menuSprites[0].reinsert();
            menuSprites[1] = allocSprite(getString(131079));
            menuSprites[1].configure(39, menuPanel.posX + 3, menuPanel.posY + 14, 0, -99, 0, 8, 2, false);
            menuSprites[1].reinsert();
            menuState = 1;
        }
    }

    final void updateMenuAnimation() {
        if (!musicOn) {
            return;
        }
        switch (menuState) {
            case 1:
                // State 1 slides the banner up 2 px per frame. Once the panel reaches y 294, the
                // banner is held for 4000 ms.
                menuSprites[0].posY = menuSprites[0].posY - 2;
                menuSprites[1].posY = menuSprites[1].posY - 2;
                menuPanel.posY = menuPanel.posY - 2;
                if (menuPanel.posY <= 294) {
                    setTimer(4000L);
                    menuState = 2;
                }
                break;
            case 2:
                // pressedKeys & ~heldKeys keeps only keys newly pressed this frame, so a key held
                // since before the banner appeared does not close it.
                if (timeExpired() || (pressedKeys & (~heldKeys)) != 0) {
                    menuSprites[0].posY++;
                    menuSprites[0].posY++;
                    menuSprites[1].posY++;
                    menuSprites[1].posY++;
                    menuPanel.posY++;
                    menuPanel.posY++;
                    resetMenu();
                }
                break;
            case 3:
                // State 3 slides the banner down 2 px per frame and closes it once the panel is
                // below y 320.
                menuSprites[0].posY++;
                menuSprites[0].posY++;
                menuSprites[1].posY++;
                menuSprites[1].posY++;
                menuPanel.posY++;
                menuPanel.posY++;
                if (menuPanel.posY > 320) {
                    resetMenu();
                }

        }
    }

    // Builds the tile lists of one layer from an index resource and a table resource
    // (records of 9 ints, of which the 5th and the 1st are tile ids).
    static final byte[] loadTileSet(int layground, int idx, int tileId, boolean spareMap) {
        setFlag(idx);
        setFlag(tileId);
        int i = -1;
        loadResources(i);
        byte[] tileData = getBytes2(idx);
        byte[] indexData = getBytes2(tileId);
        // The layer is built only once; later calls just update maxTileCount and the release step.
        if (layerData[layground] == null && layerData[layground] == null) {
            // The first pass only counts ids so that each row array can be sized exactly. Rows
            // with no ids stay null.
            layerData[layground] = new int[countRecords(indexData)][];
            int idx2 = 0;
            while (idx2 < layerData[layground].length) {
                int col = 0;
                int len = recordLength(indexData, idx2);
                int start;
                int cur = start = recordOffset(indexData, idx2);
                while (cur < len * 4 + start) {
                    // Each index entry is scaled by 9, and two ids are read at that offset plus 4
                    // and plus 0. A -1 in either place means that id is absent.
                    int off = readIntBE(indexData, cur) * 9;
                    int tmp = readIntBE(tileData, off + 4);
                    int value = readIntBE(tileData, off + 0);
                    if (tmp != -1) {
                        col++;
                    }
                    if (value != -1) {
                        col++;
                    }
                    cur += 4;
                }
                if (layerData[layground][idx2] == null && col > 0) {
                    layerData[layground][idx2] = new int[col];
                }
                idx2++;
            }
            int idx3 = 0;
            // The second pass fills the rows in the same order the first pass counted: the +4 id
            // first, then the +0 id.
            while (idx3 < layerData[layground].length) {
                int len2 = 0;
                int len3 = recordLength(indexData, idx3);
                int start2;
                int cur2 = start2 = recordOffset(indexData, idx3);
                while (cur2 < len3 * 4 + start2) {
                    int off2 = readIntBE(indexData, cur2) * 9;
                    int tmp2 = readIntBE(tileData, off2 + 4);
                    int value2 = readIntBE(tileData, off2 + 0);
                    if (tmp2 != -1) {
                        layerData[layground][idx3][len2++] = tmp2;
                    }
                    if (value2 != -1) {
                        layerData[layground][idx3][len2++] = value2;
                    }
                    cur2 += 4;
                }
                idx3++;
            }
        }
        if (maxTileCount < layerData[layground].length) {
            maxTileCount = layerData[layground].length;
        }
        // When spareMap is set, the table resource is released and null is returned instead of its
        // bytes.
        if (spareMap) {
            clearFlag(idx);
            int i2 = -1;
            loadResources(i2);
            tileData = null;
        }
        return tileData;
    }

    static final byte[] loadTileLayer(int groundId, int typeId, boolean release) {
        int i;
        setFlag(typeId);
        i = -1;
        loadResources(i);
        byte[] data = getBytes2(typeId);
        if (layerData[groundId] == null) {
            if (layerData[groundId] == null) {
                // Rows are sized from their record lengths. An empty record leaves its row null,
                // and the fill loop below never writes into it.
                layerData[groundId] = new int[countRecords(data)][];
                int idx = 0;
                int len = layerData[groundId].length;
                while (idx < len) {
                    int recLen = recordLength(data, idx);
                    if (recLen != 0) {
                        layerData[groundId][idx] = new int[recordLength(data, idx)];
                    }
                    idx++;
                }
            }
            int pos = 0;
            int x = 0;
            int k = 0;
            while (k < data.length - 1) {
                int value = readIntBE(data, k);
                // A -1 marker ends a row, and the following values go into the next row, starting
                // at column 0.
                if (value == -1) {
                    pos++;
                    x = 0;
                } else {
                    layerData[groundId][pos][x++] = readIntBE(data, k);
                }
                k += 4;
            }
            if (maxTileCount < layerData[groundId].length) {
                maxTileCount = layerData[groundId].length;
            }
        }
        // With release set, the resource is freed and null is returned.
        if (release) {
            clearFlag(typeId);
            i = -1;
            loadResources(i);
            data = null;
        }
        return data;
    }

    static final void initTiles() {
        if (layerData == null) {
            int val = 0;
            int rows = 5;
            // Five layers are built once. Layer 1 comes from a table and index pair and keeps its
            // table bytes in dataBytes; layers 0, 2, 3 and 4 each come from one resource.
            layerData = new int[rows][][];
            int var2 = 136;
            val = 18;
            rows = 1;
            dataBytes = loadTileSet(rows, var2, val, false);
            var2 = 20;
            val = 0;
            loadTileLayer(val, var2, true);
            var2 = 23;
            val = 2;
            loadTileLayer(val, var2, true);
            var2 = 25;
            val = 3;
            loadTileLayer(val, var2, true);
            var2 = 18;
            val = 4;
            loadTileLayer(val, var2, true);
            // Sized to the largest row count of any layer, so every row index valid in a layer has
            // a flag.
            tileLoaded = new boolean[maxTileCount];
        }
    }

    final void loadTile(int layground, int row, int col) {
        if (!hasTile(layground, row, col)) {
            return;
        }
        int ref = layerData[layground][row][col];
        setFlag(ref);
        // Every (bonusTotal / 4)-th column flushes the load queue. bonusTotal must be at least 4,
        // or this divides by zero for any column past 0.
        if (col != 0 && col % (bonusTotal / 4) == 0) {
            int id = -1;
            loadResources(id);
        }
    }

    static final void drawTile(int layground, int row, int col) {
        if (!hasTile(layground, row, col)) {
            return;
        }
        // One tile's entries are spread over several calls. drawIndex 0 starts a new tile and
        // reads its entry count into countB.
        if (drawIndex == 0) {
            drawTileId = layerData[layground][row][col];
            countB = readFirstByte(drawTileId);
        }
        loadLevelEntry(drawTileId, drawIndex);
        drawIndex++;
        if (drawIndex >= countB) {
            loadedCount += drawIndex;
            drawIndex = 0;
        } else {
            // Undoes the caller's loadIndex++ so that the same column is revisited until all
            // countB entries are loaded.
            loadIndex--;
        }
    }

    final void updateLoading() {
        switch (loadPhase) {
            case 0:
                countA += loadResources(-1);
                if (countA == -1) {
                    loadPhase++;
                }
                break;
            case 1:
                initTiles();
                loadPhase++;
                break;
            case 2:
                loadLevelLayer(flagsVar);
                loadPhase++;
                break;
            case 3:
                // Waits for the resource queue to drain (-1), then starts phase 4 at layer 3,
                // column 0.
                int t = loadResources(-1);
                if (t == -1) {
                    countA += getUsedCount();
                    bonusCount = 3;
                    loadIndex = 0;
                    loadPhase++;
                } else {
                    countA += t;
                    break;
                }
                break;
            case 4:
                // Phase 4 walks row flagsVar through layers 3 and 4, one column per frame. Layer 3
                // uses drawTile and layer 4 uses initScreen.
                if (!isBlocked(flagsVar)) {
                    switch (bonusCount) {
                        case 3:
                            drawTile(bonusCount, flagsVar, loadIndex);
                            break;
                        case 4:
                            if (hasTile(bonusCount, flagsVar, loadIndex)) {
                                initScreen(layerData[bonusCount][flagsVar][loadIndex]);
                            }
                            break;
                        default:
                            loadTile(bonusCount, flagsVar, loadIndex);
                            break;
                    }
                    loadIndex++;
                    countA++;
                    // When the current layer has no more columns, the walk moves on to the next
                    // layer.
                    if (!hasTile(bonusCount, flagsVar, loadIndex)) {
                        bonusCount++;
                        loadedCount += loadIndex - 1;
                        loadIndex = 0;
                    }
                    if (!isBlocked(flagsVar)) {
                        // Past layer 4, the row is marked loaded so later loads skip it.
                        if (bonusCount == 5) {
                            loadPhase++;
                            tileLoaded[flagsVar] = true;
                        }
                    } else {
                        loadPhase++;
                    }
                }
        }

        if (loadPhase < 3) {
            return;
        }

        // progress bar
        int v = 78 * countA / bonusTotal;
        Graphics g = screenGraphics;
        int x = 0;
        int y = 0;
        int w = 240;
        int h = 320;
        g.setClip(x, y, w, h);

        // A 0xFF3333 outline is drawn, then a white fill inside it.
        int color = 16724787;
        g.setColor(color);
        g.drawRect(80, 270, 80, 14);

        color = 16777215;
        g.setColor(color);
        g.fillRect(81, 271, v, 13);
    }

    static final void shiftListForward(int newText) {
        // Rows shift up by one label, and the new text goes in the last row. Copying in ascending
        // order reads each lower neighbour before it is overwritten.
        for (int i = 0; i < cursorRow - 1; i++) {
            Sprite[] buttons = GameCanvas.buttons;
            setSpriteText(buttons[i], itemNames[buttons[i + 1].animIndex]);
        }

        Sprite[] buttons = GameCanvas.buttons;
        setSpriteText(buttons[cursorRow - 1], getString(newText));
    }

    static final void shiftListBackward(int newText) {
        // Rows shift down by one label, and the new text goes in row 0. Copying in descending
        // order reads each upper neighbour before it is overwritten.
        for (int i = cursorRow - 1; i > 0; i--) {
            Sprite[] buttons = GameCanvas.buttons;
            setSpriteText(buttons[i], itemNames[buttons[i - 1].animIndex]);
        }

        Sprite[] buttons = GameCanvas.buttons;
        setSpriteText(buttons[0], getString(newText));
    }

    final int calcRange(int b1, int b2) {
        // If both keys are held, b1 wins and gives -1.
        if (isFlagHeld(b1)) {
            return -1;
        }
        if (isFlagHeld(b2)) {
            return 1;
        }
        return 0;
    }

    final int moveSelection(boolean value, boolean invalidate) {
        // The result is a step in -2..2. Adding cursorRow before the modulo keeps the index
        // non-negative; for example, cursorChar 0 with step -1 and cursorRow 6 gives 5.
        int step = calcRange(bitTable[2], bitTable[3]);
        if (!invalidate) {
            step += calcRange(bitTable[4], bitTable[5]);
        }
        if (step != 0) {
            if (dirty2) {
                arrowSprite.drawBar(screenGraphics, 0, 0);
                buttons[cursorChar].redraw = true;
                cursorChar = (cursorChar + step + cursorRow) % cursorRow;
                arrowSprite.posX = buttons[cursorChar].posX - 8 - 2;
                arrowSprite.posY = buttons[cursorChar].posY + 1;
                arrowSprite.redraw = true;
                buttons[cursorChar].redraw = true;
            } else if (!value) {
                buttons[cursorChar].removeFromLayer();
                cursorChar = (cursorChar + step + cursorRow) % cursorRow;
                buttons[cursorChar].reinsert();
            } else if (step < 0) {
                carouselVelocity = -12;
                buttons[(cursorChar - 2 + cursorRow) % cursorRow].reinsert();
                cursorChar = (cursorChar - 1 + cursorRow) % cursorRow;
            } else {
                carouselVelocity = 12;
                buttons[(cursorChar + 2 + cursorRow) % cursorRow].reinsert();
                cursorChar = (cursorChar + 1 + cursorRow) % cursorRow;
            }
        }
        return step;
    }

    final void updateCursor() {
        prevListOffset = listOffset;
        int downBits = bitTable[3] | bitTable[5];
        int upBits = bitTable[2] | bitTable[4];
        // Down is tested first. cursorChar is the row in a 6-row window, while listOffset is the
        // absolute item index in 0..listLimit-1.
        if (isFlagHeld(downBits)) {
            cursorChar++;
            listOffset++;
            // Past the last visible row, with items still left, labels scroll up and the cursor is
            // pulled back to row 5. Label text ids are 71 plus the item level.
            if (listOffset != prevListOffset && cursorChar > 5 && listOffset >= 6 && listOffset < listLimit) {
                shiftListForward(71 + itemLevels[listOffset]);
                refreshMenu(true);
            }
            if (cursorChar >= 6) {
                cursorChar--;
            }
            if (listOffset >= listLimit) {
                listOffset--;
            }
            // The up indicator shows once the window has scrolled, and the down indicator hides at
            // the last item.
            if (listOffset >= 6) {
                Sprite arrow = arrowUp;
                if (!arrow.isInLayer()) {
                    arrowUp.reinsert();
                }
            }
            if (listOffset >= listLimit - 1 && arrowDown.isInLayer()) {
                arrowDown.removeFromLayer();
            }
            Sprite a2 = arrowSprite;
            Sprite btn = buttons[cursorChar];
            // The pointer sits 10 px left of the selected button and 1 px lower.
            a2.posX = btn.posX - 8 - 2;
            arrowSprite.posY = buttons[cursorChar].posY + 1;
            flipY = true;
            return;
        }
        if (isFlagHeld(upBits)) {
            cursorChar--;
            listOffset--;
            if (listOffset != prevListOffset && cursorChar < 0 && listOffset >= 0) {
                shiftListBackward(71 + itemLevels[listOffset]);
                refreshMenu(true);
            }
            if (cursorChar < 0) {
                cursorChar++;
            }
            if (listOffset < 0) {
                listOffset++;
            }
            if (listOffset <= 0 && arrowUp.isInLayer()) {
                arrowUp.removeFromLayer();
            }
            if (listOffset < listLimit - 6 && !arrowDown.isInLayer()) {
                arrowDown.reinsert();
            }
            Sprite a2 = arrowSprite;
            Sprite btn = buttons[cursorChar];
            a2.posX = btn.posX - 8 - 2;
            arrowSprite.posY = buttons[cursorChar].posY + 1;
            flipY = true;
        }
    }

    final void updateCarousel() {
        if (dirtyFlag || infoShown) {
            setScreenState(6);
            cursorChar = modeFlag;
            buttons[0].removeFromLayer();
            // Centres a label of frame height h in a 39 px slot; for example, h 11 gives 230 + 14
            // = 244.
            carouselBase = 230 + (39 - (SpriteSheet.sheets[35].frameInfo[2] & 0xff) >> 1);
            int rowY = carouselBase;
            int maxWidth = 0;
            int row = 0;
            int index = cursorChar;
            while (row < listLength) {
                if (index >= listLength) {
                    index = 0;
                }
                // Items from the selection onward go below carouselBase at 12 px spacing. With
                // listLength 6, rows 0..2 sit at base, +12 and +24, and rows 3..5 at base-36, -24
                // and -12, so earlier items sit above.
                buttons[index].posY = rowY;
                buttons[index].active = true;
                // after the middle row, wrap around to the top of the wheel
                if (row == (listLength >> 1) - 1) {
                    rowY = carouselBase - (listLength >> 1) * 12;
                } else {
                    rowY += 12;
                }
                int width;
                if ((width = measureLabel(itemNames[buttons[row].animIndex])) > maxWidth) {
                    maxWidth = width;
                }
                row++;
                index++;
            }
            // The title is centred on the 240 px width, offset 15 px left of the widest label.
            titleSprite.posX = 120 - (maxWidth >> 1) - 15;
            titleSprite.posY = 249;
            carouselLeft = titleSprite.posX;
            if (dirtyFlag) {
                if (drawPending) {
                    onKeyPressed(0);
                }
                drawPending = false;
            }
        }
        // Only the selected button and its two neighbours are kept in the layer.
        buttons[(cursorChar + 1 + cursorRow) % cursorRow].reinsert();
        buttons[cursorChar].reinsert();
        buttons[(cursorChar - 1 + cursorRow) % cursorRow].reinsert();
        if (dirtyFlag) {
            carouselState = 0;
            Sprite.loadFrameTables(0);
            spriteSlots[0] = 30;
            spriteSlots[1] = 230;
            spriteSlots[2] = 210;
            spriteSlots[3] = 39;
            dirtyFlag = false;
            carouselOffset = 0;
            titleSprite.reinsert();
            arrowUp.setPosition(120, spriteSlots[1] - 4);
            arrowUp.reinsert();
            arrowDown.setPosition(120, spriteSlots[1] + spriteSlots[3] + 2);
            arrowDown.reinsert();
            showMenuOptions(-1, 131090);
        } else {
            menuDirty = true;
        }
        int step = 0;
        int confirm = 0;
        if ((pressedKeys & ~heldKeys & bitTable[6]) != 0) {
            confirm = 1;
        }
        // A new move is accepted only when the wheel is still and nothing is confirmed. The
        // buttons two rows away leave the layer first.
        if (carouselVelocity == 0 && carouselState < 2 && confirm == 0) {
            cursorSprite.redraw = true;
            buttons[(cursorChar + 2 + cursorRow) % cursorRow].removeFromLayer();
            buttons[(cursorChar - 2 + cursorRow) % cursorRow].removeFromLayer();
            moveSelection(true, false);
        } else if (carouselVelocity < 0 && carouselState < 2) {
            // Velocity ±12 is consumed at 6 px per frame, so one move scrolls exactly one 12 px
            // row in two frames.
            step = 6;
        } else if (carouselVelocity > 0 && carouselState < 2) {
            step = -6;
        }
        carouselVelocity += step;
        if (step != 0) {
            carouselState = 1;
            cursorSprite.redraw = true;
            int top = carouselBase - (listLength >> 1) * 12;
            int bottom = carouselBase + (listLength >> 1) * 12;
            for (int k = 0; k < listLength; k++) {
                buttons[k].posY += step;
                // Buttons leaving either end of the wheel wrap by its full height, (listLength >>
                // 1) * 24.
                if (buttons[k].posY >= bottom) {
                    buttons[k].posY -= bottom - top;
                } else if (buttons[k].posY < top) {
                    buttons[k].posY += bottom - top;
                }
                buttons[k].redraw = true;
            }
            refreshMenu(true);
        }
        if (carouselVelocity == 0 && carouselState == 1) {
            carouselState = 0;
        }
        if (carouselVelocity == 0 && carouselState == 0 && (pressedKeys & ~heldKeys & bitTable[6]) != 0) {
            // Confirming item 0 blocks the thread for about 300 ms around queueing sound 5.
            if (cursorChar == 0) {
                stopAllSounds();
                try {
                    Thread.sleep(50L);
                } catch (Exception ignored) {}
                queueSound(5);
                try {
                    Thread.sleep(250L);
                } catch (Exception ignored) {}
            }
            carouselState = 3;
        }
        // States: 0 idle, 1 scrolling. In state 2 the offset advances 24 per step and jumps to
        // state 3 in the 184..200 window. In state 3 the title slides right 24 px until it reaches
        // the selected label's left edge. In state 4 the selection and pointer slide right 40 px
        // until off screen, ending in state 5.
        if (carouselState != 0 && carouselState != 1) {
            if (carouselState == 2) {
                carouselOffset += 24;
                if (carouselOffset >= 184 && carouselOffset <= 200) {
                    carouselState = 3;
                    carouselOffset = titleSprite.posX;
                }
                titleSprite.redraw = true;
            } else if (carouselState == 3) {
                titleSprite.posX += 24;
                if (titleSprite.posX >= buttons[cursorChar].posX - (measureLabel(itemNames[buttons[cursorChar].animIndex]) >> 1)) {
                    titleSprite.posX = buttons[cursorChar].posX - (measureLabel(itemNames[buttons[cursorChar].animIndex]) >> 1);
                    carouselState = 4;
                }
                buttons[(cursorChar + 1 + cursorRow) % cursorRow].redraw = true;
                buttons[cursorChar].redraw = true;
                buttons[(cursorChar - 1 + cursorRow) % cursorRow].redraw = true;
                refreshMenu(true);
            } else if (carouselState == 4) {
                buttons[cursorChar].posX += 40;
                if (buttons[cursorChar].posX - 120 > 240) {
                    carouselState = 5;
                }
                buttons[(cursorChar + 1 + cursorRow) % cursorRow].redraw = true;
                buttons[cursorChar].redraw = true;
                buttons[(cursorChar - 1 + cursorRow) % cursorRow].redraw = true;
                arrowSprite.posX += 40;
                refreshMenu(true);
            }
        } else {
            carouselOffset += 6;
        }
        if (carouselState <= 2) {
            // Keeps the phase in 1..256.
            if (carouselOffset > 256) {
                carouselOffset -= 256;
            }
            int sin = lookupSin(carouselOffset);
            // A sine value of 16384 maps to 10 px of horizontal bob.
            int wave = sin * 10 >> 14;
            titleSprite.posX = carouselLeft + wave;
        }
    }

    // Number of records in the data, each record ending with a -1 marker.
    static final int countRecords(byte[] dataArr) {
        int count = 0;
        // Example: ints 5, 7, -1, 9, -1 give 2. Trailing values with no final marker are not
        // counted.
        for (int pos = 0; pos < dataArr.length - 1; pos += 4) {
            if (readIntBE(dataArr, pos) == -1) {
                count++;
            }
        }
        return count;
    }

    static final int recordLength(byte[] dataArr, int recordIdx) {
        int record = 0;
        int length = 0;
        // For 5, 7, -1, 9, -1, record 0 has length 2 and record 1 has length 1. An index past the
        // last record returns the count of trailing unterminated values, which is 0 here.
        for (int pos = 0; pos < dataArr.length - 1 && record <= recordIdx; pos += 4) {
            if (readIntBE(dataArr, pos) == -1) {
                if (++record <= recordIdx) {
                    length = 0;
                }
            } else {
                length++;
            }
        }
        return length;
    }

    static final void toggleBufferIndex() {
        lastSide = activeSide;
        // Alternates between 0 and 1, and lastSide keeps the previous value.
        if (++activeSide > 1) {
            activeSide = 0;
        }
    }

   
  static final int countTileEntries(int seed) {
    if (layerData == null) {
      return 0;
    }
    int cnt = 0;
    // Counts from layer 3 onward, matching the layers walked in loading phase 4. Each row
    // contributes its length minus one.
    int layer = 3;
    while (layer < layerData.length) {
      if (layerData[layer] != null && seed < layerData[layer].length && layerData[layer][seed] != null) {
        cnt += layerData[layer][seed].length - 1;
        if (layer == 3) {
          int idx = 0;
          while (idx < layerData[layer][seed].length) {
            setFlag(layerData[layer][seed][idx]);
            // Layer 3 tiles are queued and the queue drained one by one before their first byte is
            // read, so this call blocks on loading.
            loadResources(-1);
            cnt += readFirstByte(layerData[layer][seed][idx] );
            idx++;
          }
        }
      }
      layer++;
    }
    return cnt;
  }


    static int frameCount;
    static int[] colorTable;
    static int frameTimer;
    static int pressedKeys;
    static int heldKeys;
    static int cameraY;
    int[] itemIds;
    int itemIndex;
    int[] itemTypes;
    int actionIndex;
    int[] cellFlags;
    static boolean musicOn;
    static Graphics screenGraphics;
    static Actor selectedActor;
    static int animFrame;
    static int levelNumber;
    static int stageIndex;
    static boolean hasSaveData;
    boolean bossMode;
    static boolean paused;
    static boolean finished;
    static boolean gameOver;
    static boolean isMoving;
    static boolean drawPending;
    static boolean isTransition;
    static boolean soundOn;
    static boolean dirty2;
    static boolean inMenu;
    static boolean demoMode;
    static boolean easyMode;
    static boolean hasRecords;
    static boolean boostActive;
    static boolean initialized;
    boolean inputLocked;
    static boolean ballStuck;
    static boolean isPowerUp;
    static boolean inBattle;
    static boolean gameOver2;
    static boolean hasTrail;
    static boolean doubleHit;
    static boolean matchedSections;
    static boolean fireHeld;
    static boolean isFiring;
    static boolean infoShown;
    static boolean changed;
    static boolean hardMode;
    static boolean dirtyFlag;
    static boolean debugMode;
    static boolean flipY;
    static boolean bonusAvailable;
    static boolean frozen;
    static boolean isFlashing;
    static boolean menuDirty;
    static int[] cursorSprites;
    static int scrollSpeed;
    static int cursorChar;
    static int carouselOffset;
    static int carouselVelocity;
    static int carouselBase;
    static int carouselLeft;
    static int carouselState;
    static int boardState;
    static int completedSections;
    static int listOffset;
    static int listLength;
    static int cursorRow;
    static int activeSide;
    static int gameMode;
    int menuState;
    static int prevListOffset;
    static int lastSide;
    static int modeFlag;
    static int hitCount;
    static int listLimit;
    static int difficulty;
    static int[] boardBitmaps;
    static Sprite[] cursorSpriteArray;
    static Sprite cursorSprite;
    static int[] spriteSlots;
    static Actor cursorUnit;
    static Actor anchorCell;
    static Sprite[] buttonWidgets;
    Sprite[] menuSprites;
    static int[] bitTable;
    static Sprite[] buttons;
    static Sprite menuPanel;
    static Sprite titleSprite;
    static Sprite arrowSprite;
    static Sprite arrowDown;
    static Sprite arrowUp;
    static Sprite[] bottomButtons;
    static Sprite[] iconWidgets;
    static String[] itemNames;
    static byte[] itemLevels;
    static int offsetX;
    static int flagsVar;
    static boolean[] tileLoaded;
    static int loadedCount;
    static int bonusCount;
    static int loadIndex;
    static int loadPhase;
    static int drawIndex;
    static int drawTileId;
    static int maxTileCount;
    static int countA;
    static int countB;
    static int bonusTotal;
    static byte[] dataBytes;
    static int[][][] layerData;

}
