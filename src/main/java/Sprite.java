/*
 * Keeps the screen's elements in three static linked lists sorted by priority and paints them.
 * Each element is drawn either as a multi-part animated frame from the shared SpriteData cache or
 * by a type-specific routine (cue lines, aim guide, power meter, panels, text, bubbles).
 * drawLayers walks the lists: with null graphics it advances animations, and with graphics it
 * computes a per-type value and hands it to drawFrame, whose switch on type picks the routine. The
 * active flag splits sprites between a buffered pass and a direct pass, and redraw plus
 * GameCanvas.sceneDirty decide which buffered sprites are repainted. Many routines share
 * GameCanvas state, so some calls must come first: loadFrameTables before drawCue for the player's
 * skin, drawPanel before a type-82 sprite, and removal from one layer before adding to another.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    /**
     * Its index selects the SpriteData.cache entry whose sections, frameRects, layerFrames and
     * frameInfo drive animation and part drawing.
     */
    SpriteData spriteSet;
    Image image;
    /**
     * Heads of the three lists, each kept in ascending priority by addToLayer; drawLayers paints
     * index 0 to 2, so layer 2 ends up on top.
     */
    static Sprite[] layers;
    /**
     * Link to the following sprite in the same list; a single link means a sprite can sit in only
     * one list at a time.
     */
    private Sprite next;
    /**
     * Chooses the routine in drawFrame and whether an update pass advances the animation;
     * loadSpriteData copies it from the sprite set's index, and -1 is skipped in both passes.
     */
    int type;
    int layer;
    /**
     * Sort key within a layer; in layer 0, priority 1 or 2 also gets a highlight disc from
     * drawHighlights.
     */
    int priority;
    /**
     * For frame-animated types, true loops the animation and false holds it on its last frame;
     * several custom routines read it as a plain on/off switch for an extra decoration.
     */
    boolean visible = true;
    /**
     * Decides which pass of drawLayers handles the sprite: active sprites only in the buffered
     * pass, inactive ones only in the other.
     */
    boolean active;
    /**
     * Set by addToLayer for active sprites and by drawBallBadge; a buffered draw pass clears it
     * once the sprite is painted, so unchanged sprites are skipped afterwards.
     */
    boolean redraw;
    /**
     * Section index for animated types; custom routines reuse animIndex and frame as plain
     * numbers, such as a text index, or height and width in drawStrip and drawLabel.
     */
    int animIndex;
    short frame;
    /**
     * Counts update passes since the last frame step and is compared against frameDelay.
     */
    byte frameTick;
    /**
     * Refreshed by advanceAnimation from the current frame's rect data after every update.
     */
    byte frameDelay = 1;
    /**
     * -1 means none; otherwise the next update pass switches to this animation. drawBox uses it as
     * a fill color and drawName as an alignment choice.
     */
    int pendingAnim = -1;
    int posX;
    int posY;
    /**
     * In drawParts bit 1 mirrors the whole sprite horizontally and bit 2 vertically; setMirror
     * sets or clears them.
     */
    byte flags;//combination of 1 and 2
    static int fullAlpha = 255;
    /**
     * One pattern array per skin index, built lazily by loadFrameTables; drawCue passes the
     * current player's xTables entry to drawPatternLine.
     */
    static int[][] xTables;
    static int[][] yTables;
    /**
     * Pattern handed to drawPatternLine for the two shadow lines of the cue.
     */
    static int[] shadowPattern;

    static {
        // Ten slots, so every skin index passed to loadFrameTables must be 0 to 9.
        Sprite.xTables = new int[10][];
        Sprite.yTables = new int[10][];
        Sprite.shadowPattern = new int[]{177, 0};
        // Exactly three layers; every loop over layers runs indexes 0 to 2.
        Sprite.layers = new Sprite[3];
    }

    /**
     * Loads the data and image resources, with no extra resource, and releases them after reading.
     */
    Sprite(final int dataId, final int imageId) {
        this.visible = true;
        this.loadSpriteData(dataId, imageId, -1, 0, true, 0);
    }

    /**
     * Forwards every argument to loadSpriteData, so the extra resource is requested along with the
     * data and image.
     */
    Sprite(final int dataId, final int imageId, final int extraId, final int unused, final boolean release, final int recordFlags) {
        this.visible = true;
        this.loadSpriteData(dataId, imageId, extraId, unused, release, recordFlags);
    }

    /**
     * Loads nothing: spriteSet and image stay null until loadSpriteData or a caller sets them.
     */
    Sprite() {
        this.visible = true;
    }

    /**
     * Identity search of layers[layerIndex]; null is never contained.
     */
    static final boolean containsInLayer(final Sprite sprite, final int layerIndex) {
        if (sprite == null) {
            return false;
        }
        // Walks the next links from the head until the list ends.
        for (Sprite entry = Sprite.layers[layerIndex]; entry != null; entry = entry.next) {
            if (sprite == entry) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resources dataId, imageId and extraId are requested, loaded, then read. When release is set,
     * they are released in reverse order and loading runs again after the data has been taken.
     * The sprite set is always looked up from dataId, the image only when imageId is not -1.
     */
    final void loadSpriteData(final int dataId, final int imageId, final int extraId, final int unused, final boolean release, final int recordFlags) {
        // An id of -1 skips that resource here and in the release step.
        if (dataId != -1) {
            GameCanvas.requestResource(dataId);
        }
        if (imageId != -1) {
            GameCanvas.requestResource(imageId);
        }
        if (extraId != -1) {
            GameCanvas.requestResource(extraId);
        }
        // A single load after all requests, so getBytes and getImage below find every requested
        // resource ready.
        GameCanvas.loadResources(-1);
        this.spriteSet = SpriteData.obtain(GameCanvas.getBytes(dataId));
        // drawFrame's switch therefore runs on the set's index unless setStateFull later overrides
        // type.
        this.type = this.spriteSet.index;
        if (imageId != -1) {
            this.image = GameCanvas.getImage(imageId);
        }
        if (release) {
            // Releases run in the reverse order of the requests.
            if (extraId != -1) {
                GameCanvas.releaseResource(extraId);
            }
            if (imageId != -1) {
                GameCanvas.releaseResource(imageId);
            }
            if (dataId != -1) {
                GameCanvas.releaseResource(dataId);
            }
            GameCanvas.loadResources(-1);
        }
    }

    /**
     * Pass modes: with bufferPass set, only active sprites are handled, and when graphics is given
     * only those flagged for redraw, unless GameCanvas.sceneDirty forces all. With bufferPass
     * clear, only inactive sprites are handled. A null graphics is an update pass that advances animations
     * instead of drawing. Highlights come first so the layers paint over them.
     */
    static final void drawLayers(final Graphics graphics, final boolean bufferPass) {
        drawHighlights(graphics, bufferPass);
        for (int i = 0; i < 3; ++i) {
            for (Sprite sprite = Sprite.layers[i]; sprite != null; sprite = sprite.next) {
                // 1 means the sprite takes part in this pass; the same selection rule is repeated
                // in drawHighlights.
                int include = 1;
                if (bufferPass) {
                    if (sprite.active) {
                        if (graphics != null) {
                            // sceneDirty forces every active sprite to repaint; otherwise only
                            // sprites flagged redraw are painted, and the flag is cleared so the
                            // next buffered pass skips them.
                            if (GameCanvas.sceneDirty || sprite.redraw) {
                                sprite.redraw = false;
                            } else {
                                include = 0;
                            }
                        }
                    } else {
                        include = 0;
                    }
                }
                else if (sprite.active) {
                    include = 0;
                }
                if (include != 0) {
                    // Null graphics marks an update pass: animation state changes but nothing is
                    // drawn.
                    if (graphics == null) {
                        // These types draw without frame sections, so the update pass leaves them
                        // alone; continue moves on to the next sprite in the list.
                        switch (sprite.type) {
                            case -1:
                            case 16:
                            case 24:
                            case 39:
                            case 41:
                            case 43:
                            case 55:
                            case 60:
                            case 61:
                            case 77:
                            case 78:
                            case 79:
                            case 81:
                            case 82:
                            case 83:
                            case 84:
                            case 89:
                            case 90: {
                                continue;
                            }
                            default: {
                                // Every other type is frame-animated and steps its frame, delay or
                                // pending switch.
                                sprite.advanceAnimation();
                                continue;
                            }
                            case 27: {
                                // powerLevel is scaled by 205/16384: powerLevel 8192 gives 102.
                                sprite.frame = (short)(GameCanvas.powerLevel * 205 >> 14);
                                continue;
                            }
                        }
                    } else {
                        // The value handed to drawFrame; its meaning depends on type, and it stays
                        // 0 for the listed custom types.
                        int frameValue = 0;
                        switch (sprite.type) {
                            case -1:
                            case 16:
                            case 39:
                            case 41:
                            case 43:
                            case 55:
                            case 60:
                            case 61:
                            case 78:
                            case 79:
                            case 81:
                            case 82:
                            case 83:
                            case 84:
                            case 89:
                            case 90: {
                                break;
                            }
                            default: {
                                // sections[animIndex][0] holds the frame count and later entries
                                // hold frame ids, so frame 2 reads sections[animIndex][3] as an
                                // unsigned byte and that id goes to drawParts.
                                frameValue = (SpriteData.cache[sprite.spriteSet.index].sections[sprite.animIndex][1 + sprite.frame] & 0xFF);
                                break;
                            }
                            case 27: {
                                frameValue = (GameCanvas.powerLevel * 205 >> 14);
                                break;
                            }
                            case 77: {
                                // Every drawn type-77 sprite advances the shared counter, so the
                                // bubble step changes per draw, not per update.
                                frameValue = GameCanvas.frameCounter++;
                                break;
                            }
                            case 24: {
                                // The cue's angle comes from the shot vector at draw time; type 24
                                // is skipped in update passes, so its direction changes only when
                                // shotVector does.
                                frameValue = GameCanvas.atan2Deg(GameCanvas.shotVector[1], GameCanvas.shotVector[0]);
                                break;
                            }
                        }
                        sprite.drawFrame(frameValue, graphics);
                    }
                }
            }
        }
    }

    /**
     * Draws a blinking ring with the number in frame when visible, or else the ball image that
     * frame selects from ballImageIds.
     */
    final void drawBallBadge(final int frameValue, final int x, final int y, final Graphics graphics) {
        graphics.setClip(x, y, 20, 20);
        if (this.visible) {
            // Setting redraw keeps the blinking badge repainted on the next buffered pass.
            this.redraw = true;
            // Brightness falls in 16 steps as tick runs: tick & 15 = 0 gives factor 255 and 15
            // gives 15, then the cycle restarts.
            final int blinkColor = GameCanvas.scaleColor(16711680, 255 - (GameCanvas.tick & 0xF) * 16);
            // The clip is widened to the whole 240x320 screen so the outer ring, one pixel outside
            // the 20x20 box, is not cut off.
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(blinkColor);
            graphics.drawArc(x - 1, y - 1, 21, 21, 0, 360);
            graphics.drawArc(x, y, 19, 19, 0, 360);
            GameCanvas.drawCentered(graphics, Integer.toString(this.frame), x + 10 - 2, y + 7 - 0, 0);
        }
        else {
            graphics.drawImage(GameCanvas.getImage(GameCanvas.ballImageIds[this.frame]), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    static final void drawHighlights(final Graphics graphics, final boolean bufferPass) {
        // Nothing is drawn in update passes or while layer 1 is empty, although the walk itself is
        // over layer 0.
        if (graphics == null || Sprite.layers == null || Sprite.layers[1] == null) {
            return;
        }
        for (Sprite sprite = Sprite.layers[0]; sprite != null; sprite = sprite.next) {
            if (sprite.priority == 1 || sprite.priority == 2) {
                int include = 1;
                if (bufferPass) {
                    if (sprite.active) {
                        // This reads redraw without clearing it; drawLayers clears it later in the
                        // same call, which is why highlights must run before the layer walk.
                        if (!GameCanvas.sceneDirty && !sprite.redraw) {
                            include = 0;
                        }
                    }
                    else {
                        include = 0;
                    }
                }
                else if (sprite.active) {
                    include = 0;
                }
                if (include != 0) {
                    // Clip to the table area, offset from tableX and tableY and 111 by 227 pixels,
                    // so highlights never spill onto the borders.
                    graphics.setClip(18 + GameCanvas.tableX, 16 + GameCanvas.tableY, 111, 227);
                    graphics.setColor(GameCanvas.highlightColor);
                    // A 10x10 disc whose box starts 3 pixels up and left of the sprite position.
                    graphics.fillArc(sprite.posX - 3, sprite.posY - 3, 10, 10, 0, 360);
                    for (int i = 0; i < 6; ++i) {
                        // Pocket positions are 14-bit fixed point (49152 is 3 pixels) with y
                        // negated. A pocket within 15 pixels on both axes gets a black disc
                        // clipped to the sprite's 7x7 area.
                        if (Math.abs(sprite.posX - (GameCanvas.tableX + (GameCanvas.pockets[i].posX >> 14))) < 15 && Math.abs(sprite.posY - (GameCanvas.tableY + (-GameCanvas.pockets[i].posY >> 14))) < 15) {
                            graphics.setClip(sprite.posX - 1, sprite.posY - 1, 7, 7);
                            graphics.setColor(0);
                            graphics.fillArc(GameCanvas.tableX + (GameCanvas.pockets[i].posX >> 14) - 8 + 1, GameCanvas.tableY + ((-GameCanvas.pockets[i].posY >> 14) - 8) + 1, 16, 16, 0, 360);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the sprite back to the list named by its layer field; it does nothing if it is already
     * linked there.
     */
    final void reinsert() {
        addToLayer(this, this.layer);
    }

    final void setPriority(final int newPriority) {
        // Removal must come first: addToLayer returns early on a sprite already in the list, which
        // would leave it at the position its old priority gave it.
        this.removeFromLayer();
        this.priority = newPriority;
        this.reinsert();
    }

    /**
     * Moves the sprite to layer newLayer the way setPriority changes its priority, so it ends up in
     * layer newLayer even when it was in no layer before.
     */
    final void setLayer(final int newLayer) {
        this.removeFromLayer();
        this.layer = newLayer;
        this.reinsert();
    }

    final void setPosition(final int x, final int y) {
        // Both coordinates pass through a short cast, so values outside -32768..32767 wrap; 40000
        // is stored as -25536.
        this.posX = (short) x;
        this.posY = (short) y;
    }

    final void setAnimation(final int animation) {
        this.animIndex = (short) animation;
        // The chained assignment sets frame to 0 and then frameTick to that 0.
        this.frameTick = (byte) (this.frame = 0);
        this.pendingAnim = -1;
        // Setting visible makes the new animation loop in advanceAnimation.
        this.visible = true;
    }

    /**
     * Plays the current animation again from frame 0 and lets it loop.
     */
    final void restart() {
        this.setAnimation(this.animIndex);
    }

    /**
     * Drops any pending switch and stops the looping, so the animation runs on to its last frame
     * and holds it there.
     */
    final void halt() {
        this.pendingAnim = -1;
        this.visible = false;
    }

    /**
     * Image for mirrorBits: 1 mirrors horizontally, 2 vertically, 3 is both (a half
     * turn). 0 is the image itself; the mirrored copies are made anew on each call.
     */
    final Image mirroredImage(final int mirrorBits) {
        // MIDP transform constants: 2 is TRANS_MIRROR, 1 is TRANS_MIRROR_ROT180 and their OR, 3,
        // is TRANS_ROT180.
        int transform = 0;
        if ((mirrorBits & 1) != 0) {
            transform = 2;
        }
        if ((mirrorBits & 2) != 0) {
            transform |= 1;
        }
        if (transform == 0) {
            return this.image;
        }
        return Image.createImage(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), transform);
    }

    /**
     * -99 in any optional argument keeps that field; position and active are always overwritten.
     */
    final void setStateFull(final int newType, final int x, final int y, final int newFrame, final int newAnimIndex, final int newPendingAnim, final int newPriority, final int newLayer, final boolean active) {
        if (newType != -99) {
            // Stored through a short cast, so types above 32767 wrap.
            this.type = (short)newType;
        }
        this.posX = x;
        this.posY = y;
        if (newFrame != -99) {
            this.frame = (short)newFrame;
        }
        if (newAnimIndex != -99) {
            this.animIndex = newAnimIndex;
        }
        if (newPendingAnim != -99) {
            this.pendingAnim = newPendingAnim;
        }
        if (newPriority != -99) {
            this.priority = newPriority;
        }
        // Only the field changes; the sprite stays linked where it was until removeFromLayer and
        // reinsert run, and isInLayer checks the new layer.
        if (newLayer != -99) {
            this.layer = newLayer;
        }
        this.active = active;
    }

    /**
     * Sets or clears every bit in mask; a mask of 3 switches both mirror directions at once.
     */
    final void setMirror(final boolean enable, final byte mask) {
        if (enable) {
            this.flags |= mask;
        }
        else {
            this.flags &= ~mask;
        }
    }

    final boolean isLastFrame() {
        // The frame count is read unsigned from section entry 0, so a count of 4 makes frame 3 the
        // last one.
        return this.frame == (0xFF & SpriteData.cache[this.spriteSet.index].sections[this.animIndex][0]) - 1;
    }

    final boolean isInLayer() {
        // Searches only the list named by the layer field, not all three.
        return containsInLayer(this, this.layer);
    }

    final int removeFromLayer() {
        // Returns the index of the list the sprite was unlinked from, or -1 if it was in none.
        return removeFromLayers(this);
    }

    /**
     * Acts only while GameCanvas.isMapSingle is set; it forces animation index 1 and draws the aim
     * using visible as the draw flag.
     */
    final void drawGuide(final Graphics graphics) {
        if (GameCanvas.isMapSingle) {
            Actor.saveSnapshots();
            // The trace is run on the cue ball's snapshot, not on the cue ball itself.
            GameCanvas.launchBall(GameCanvas.cueBall.snapshot, true);
            // drawFrame sends type 83 here, so a guide sprite's animIndex is overwritten with 1 on
            // every call.
            this.animIndex = 1;
            drawAimGuide(graphics, this.visible);
        }
    }

    /**
     * Clears the cue ball snapshot's motion; a nonzero speed is set to 1228800 rather than cleared.
     */
    static final void resetCueSnapshot() {
        // The collision count is cleared along with the snapshot's motion before a new trace.
        GameCanvas.collisionCount = 0;
        GameCanvas.cueBall.snapshot.airTime = 0;
        GameCanvas.cueBall.snapshot.airPhase = 0;
        GameCanvas.setVec(GameCanvas.cueBall.snapshot.force, 0, 0);
        GameCanvas.cueBall.snapshot.sideSpin = 0;
        if (GameCanvas.cueBall.snapshot.speed != 0) {
            GameCanvas.cueBall.snapshot.speed = 1228800;
        }
    }


    /**
     * Builds and caches the x and y pattern tables for skin once; skin must be below 10. Resource
     * 21 is loaded on first use and kept. Each index owns a 24-byte record of six big-endian ints,
     * so skin 2 reads bytes 48..71.
     */
    static final void loadFrameTables(final int skin) {
        // Built tables are kept, so each skin reads the resource data only once.
        if (Sprite.xTables[skin] != null && Sprite.yTables[skin] != null) {
            return;
        }
        // skinData is shared by all skins; once set, later skins reuse the loaded bytes.
        if (GameCanvas.skinData == null) {
            GameCanvas.requestResource(21);
            GameCanvas.loadResources(-1);
            GameCanvas.skinData = GameCanvas.getBytes(21);
        }
        final int offset = skin * 24;
        final int[] values = new int[6];
        for (int i = 0; i < 6; ++i) {
            values[i] = GameCanvas.readIntBE(GameCanvas.skinData, offset + i * 4);
        }
        // Entries alternate a fixed number with a value; x tables take values 0, 2 and 4 and y
        // tables take values 1, 3 and 5 at the same positions.
        Sprite.xTables[skin] = new int[14];
        Sprite.yTables[skin] = new int[14];
        Sprite.xTables[skin][0] = 1;
        Sprite.yTables[skin][0] = 1;
        Sprite.xTables[skin][1] = 0;
        Sprite.yTables[skin][1] = 0;
        Sprite.xTables[skin][2] = 2;
        Sprite.yTables[skin][2] = 2;
        Sprite.xTables[skin][3] = values[4];
        Sprite.yTables[skin][3] = values[5];
        Sprite.xTables[skin][4] = 100;
        Sprite.yTables[skin][4] = 100;
        Sprite.xTables[skin][5] = values[0];
        Sprite.yTables[skin][5] = values[1];
        Sprite.xTables[skin][6] = 2;
        Sprite.yTables[skin][6] = 2;
        Sprite.xTables[skin][7] = values[4];
        Sprite.yTables[skin][7] = values[5];
        Sprite.xTables[skin][8] = 70;
        Sprite.yTables[skin][8] = 70;
        Sprite.xTables[skin][9] = values[2];
        Sprite.yTables[skin][9] = values[3];
        Sprite.xTables[skin][10] = 2;
        Sprite.yTables[skin][10] = 2;
        Sprite.xTables[skin][11] = values[4];
        Sprite.yTables[skin][11] = values[5];
        Sprite.xTables[skin][12] = 1;
        Sprite.yTables[skin][12] = 1;
        Sprite.xTables[skin][13] = 0;
        Sprite.yTables[skin][13] = 0;
    }

    /**
     * Keeps layers[layerIndex] sorted by ascending priority. A new sprite goes before the first
     * entry of equal or higher priority, so among equal priorities the newest is drawn first. Null,
     * or a sprite already in this layer, is ignored. The duplicate check covers only
     * layers[layerIndex], and a sprite has a single next link, so it must be removed from any other
     * layer first.
     */
    static final void addToLayer(final Sprite sprite, final int layerIndex) {
        if (sprite == null) {
            return;
        }
        for (Sprite entry = Sprite.layers[layerIndex]; entry != null; entry = entry.next) {
            if (sprite == entry) {
                return;
            }
        }
        // An active sprite added or moved is flagged so the next buffered pass paints it in its
        // new place.
        if (sprite.active) {
            sprite.redraw = true;
        }
        if (Sprite.layers[layerIndex] == null) {
            sprite.next = null;
            Sprite.layers[layerIndex] = sprite;
            return;
        }
        // With a single entry, the new sprite goes in front when its priority is not higher;
        // otherwise it becomes the tail.
        if (Sprite.layers[layerIndex].next == null) {
            if (sprite.priority <= Sprite.layers[layerIndex].priority) {
                sprite.next = Sprite.layers[layerIndex];
                Sprite.layers[layerIndex] = sprite;
            }
            else {
                Sprite.layers[layerIndex].next = sprite;
                sprite.next = null;
            }
            return;
        }
        // Ties go in front of the head, keeping the newest of equal priority first.
        if (sprite.priority <= Sprite.layers[layerIndex].priority) {
            sprite.next = Sprite.layers[layerIndex];
            Sprite.layers[layerIndex] = sprite;
            return;
        }
        Sprite previous = Sprite.layers[layerIndex];
        Sprite next = Sprite.layers[layerIndex].next;
        // Example: priorities 1, 3, 5 and a new 3; previous is 1, next is 3, and 3 <= 3 links the
        // new sprite between them.
        while (next != null) {
            if (sprite.priority <= next.priority) {
                previous.next = sprite;
                sprite.next = next;
                return;
            }
            previous = next;
            next = next.next;
        }
        // No larger or equal priority was found, so the sprite becomes the tail; next is null at
        // this point.
        previous.next = sprite;
        sprite.next = next;
    }

    static final int removeFromLayers(final Sprite sprite) {
        // All three lists are searched, whatever the sprite's layer field says.
        for (int i = 0; i < 3; ++i) {
            Sprite entry;
            if ((entry = Sprite.layers[i]) == sprite) {
                // The sprite is the head, so the head moves to its successor.
                Sprite.layers[i] = sprite.next;
                // The detached sprite keeps no link into its old list.
                sprite.next = null;
                return i;
            }
            // Looks one ahead so the predecessor can be relinked past the sprite.
            while (entry != null) {
                if (entry.next == sprite) {
                    entry.next = sprite.next;
                    sprite.next = null;
                    return i;
                }
                entry = entry.next;
            }
        }
        return -1;
    }

    /**
     * Runs once per update pass for frame-animated types; a pending switch, a frame step or
     * neither happens.
     */
    private final void advanceAnimation() {
        // Counted before the checks, so a delay of 1 steps the frame on every pass.
        ++this.frameTick;
        // A pending switch wins over a frame step: the new animation starts at frame 0 and no step
        // happens this pass.
        if (this.pendingAnim != -1) {
            this.animIndex = this.pendingAnim;
            this.frameTick = (byte) (this.frame = 0);
            this.pendingAnim = -1;
        }
        else if (this.frameTick >= this.frameDelay) {
            this.frameTick = 0;
            ++this.frame;
            // Past the end the frame wraps to 0 while visible, or stays on the last frame while
            // not.
            if (this.frame >= (0xFF & SpriteData.cache[this.spriteSet.index].sections[this.animIndex][0])) {
                if (this.visible) {
                    this.frame = 0;
                }
                else {
                    --this.frame;
                }
            }
        }
        // The delay comes from the low 7 bits of frameRects at twice the current frame id; id 5
        // reads frameRects[10], and 0x83 there gives 3.
        this.frameDelay = (byte)(SpriteData.cache[this.spriteSet.index].frameRects[(0xFF & SpriteData.cache[this.spriteSet.index].sections[this.animIndex][1 + this.frame]) << 1] & 127);
    }

    /**
     * Draws a small box filled with the color in pendingAnim and bordered in a fixed color, with
     * arrows on both sides.
     */
    final void drawBox(final Graphics graphics) {
        graphics.setClip(this.posX, this.posY - 1, 15, 11);
        graphics.setColor(this.pendingAnim);
        graphics.fillRect(this.posX, this.posY - 1, 14, 10);
        graphics.setColor(3355545);
        graphics.drawRect(this.posX, this.posY - 1, 14, 10);
        // While frame is 1 the arrows blink, switching color on every tick; otherwise they keep
        // the border color still set above.
        if (this.frame == 1) {
            graphics.setColor(((GameCanvas.tick & 0x1) != 0x0) ? 3355545 : 16711680);
        }
        this.drawArrows(graphics, this.posX, this.posY - 1 + 0);
        // When visible, a small white rectangle with an arc on top is drawn inside the box.
        if(visible) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(posX + 4, posY + 4 + 0, 7, 4);
            graphics.drawArc(posX + 5, posY + 1 + 0, 4, 3, 0, 360);
        }
    }

    /**
     * Draws one frame id as its list of parts; each part is 4 bytes in layerFrames: signed x and y
     * offsets, an unsigned part frame id and that part's own mirror bits.
     */
    final void drawParts(final int frameIndex, final int x, final int y, final Graphics graphics) {
        // The part count is the odd entry of the frame's pair in frameRects, read unsigned.
        final int partCount = 0xFF & SpriteData.cache[this.spriteSet.index].frameRects[(frameIndex << 1) + 1];
        for (int i = 0; i < partCount; ++i) {
            final byte offsetX = SpriteData.cache[this.spriteSet.index].layerFrames[frameIndex][(i << 2) + 0];
            final byte offsetY = SpriteData.cache[this.spriteSet.index].layerFrames[frameIndex][(i << 2) + 1];
            final int partFrame = SpriteData.cache[this.spriteSet.index].layerFrames[frameIndex][(i << 2) + 2] & 0xFF;
            final byte partMirror = SpriteData.cache[this.spriteSet.index].layerFrames[frameIndex][(i << 2) + 3];
            int mirror = 0;
            int partX;
            // flag 1 mirrors horizontally; the part's own mirror bit is toggled
            if ((this.flags & 0x1) != 0x0) {
                // Reflects the part about x using its width from frameInfo; x 100, offset 10 and
                // width 20 give partX 70, so the part covers 70..89 instead of 110..129.
                partX = x - offsetX - (0xFF & SpriteData.cache[this.spriteSet.index].frameInfo[partFrame * 3 + 1]);
                if ((partMirror & 0x1) == 0x0) {
                    mirror = 1;
                }
            }
            else {
                partX = x + offsetX;
                if ((partMirror & 0x1) != 0x0) {
                    mirror = 1;
                }
            }
            int partY;
            // flag 2 mirrors vertically
            if ((this.flags & 0x2) != 0x0) {
                // Same reflection about y, using the height at frameInfo[partFrame * 3 + 2].
                partY = y - offsetY - (0xFF & SpriteData.cache[this.spriteSet.index].frameInfo[partFrame * 3 + 2]);
                if ((partMirror & 0x2) == 0x0) {
                    mirror |= 0x2;
                }
            }
            else {
                partY = y + offsetY;
                if ((partMirror & 0x2) != 0x0) {
                    mirror |= 0x2;
                }
            }
            // The sprite set draws the part from this sprite's image, with the mirror bits
            // combined from the sprite and the part.
            this.spriteSet.drawFrame(this, partFrame, partX, partY, mirror, graphics);
        }
    }

    /**
     * Fills the top 92 and bottom 93 rows of the 240x320 screen in black, leaving rows 92 to 226
     * visible.
     */
    final void drawBlackBars(final Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 92);
        graphics.fillRect(0, 320 - 93, 240, 93);
    }

    /**
     * A full-width band: with posY 100 the clip covers rows 96..109, the fill rows 97..109, and
     * edge lines are drawn on rows 97 and 109.
     */
    final void drawBar(final Graphics graphics, final int color, final int edgeColor) {
        graphics.setClip(0, this.posY - 4, 240, 14);
        graphics.setColor(color);
        graphics.fillRect(0, this.posY - 4 + 1, 240, 14 - 1);
        graphics.setColor(edgeColor);
        graphics.drawLine(0, this.posY - 1 - 2, 240, this.posY - 1 - 2);
        graphics.drawLine(0, this.posY + 11 - 2, 240, this.posY + 11 - 2);
    }

    /**
     * The text is chosen by animIndex; a null or empty entry draws nothing, and frame and
     * pendingAnim are passed on to drawTextLines.
     */
    final void drawWrappedName(final int frameValue, final int x, final int y, final Graphics graphics) {
        if (GameCanvas.spriteTexts[this.animIndex] != null && GameCanvas.spriteTexts[this.animIndex].length() > 0) {
            GameCanvas.drawTextLines(graphics, GameCanvas.spriteTexts[this.animIndex], x, y, this.frame, this.pendingAnim, 4);
        }
    }

    /**
     * Stores the inner window rectangle in viewRect, and type 82 reads whatever the last panel
     * draw left there.
     */
    static final void drawPanel(final int frameValue, final int x, final int y, final Graphics graphics) {
        graphics.setClip(x, y, 200, 134);
        graphics.setColor(2293868);
        graphics.fillRoundRect(x, y, 200, 134, 12, 12);
        // Image 63 is drawn over the rounded fill at the panel's origin.
        graphics.drawImage(GameCanvas.getImage(63), x, y, Graphics.TOP | Graphics.LEFT);
        GameCanvas.viewRect[0] = x + 145;
        GameCanvas.viewRect[1] = y + 9;
        GameCanvas.viewRect[2] = 49;
        GameCanvas.viewRect[3] = 72;
        graphics.setColor(0);
        // A black frame 2 pixels wider on each side is filled first, then the white view area over
        // it.
        graphics.fillRect(GameCanvas.viewRect[0] - 2, GameCanvas.viewRect[1] - 2, GameCanvas.viewRect[2] + 4, GameCanvas.viewRect[3] + 4);
        graphics.setColor(16777215);
        graphics.fillRect(GameCanvas.viewRect[0], GameCanvas.viewRect[1], GameCanvas.viewRect[2], GameCanvas.viewRect[3]);
        graphics.setColor(16777215);
        // A white 49x18 box at the fixed x of 165 behind the bars drawn below.
        graphics.fillRect(165, y + 110, 49, 18);
        graphics.setColor(0);
        // Bars sit every 3 pixels. From i = 8 on, one bit of a quotient shifted by menuSelection
        // picks a width of 1 or 2 pixels; the first two bars are always 2 pixels wide.
        for (int i = 2; i < 47; i += 3) {
            // i takes 2, 5, ... 44, so 15 bars are drawn between x 167 and 210.
            if (i > 7 && (0x1 & 16744447 / (i + GameCanvas.menuSelection)) != 0x0) {
                graphics.fillRect(165 + i, y + 110 + 1, 1, 16);
            }
            else {
                graphics.fillRect(165 + i, y + 110 + 1, 2, 16);
            }
        }
    }

    /**
     * Draws the text chosen by animIndex; pendingAnim 1 selects drawText and any other value
     * drawTextEnd, with frame passed through.
     */
    final void drawName(final int frameValue, final int x, final int y, final Graphics graphics) {
        String label = "";
        if (GameCanvas.spriteTexts[this.animIndex] != null && GameCanvas.spriteTexts[this.animIndex].length() > 0) {
            // Starting from the empty label, this leaves label equal to the text itself.
            label = String.valueOf(String.valueOf(label)) + GameCanvas.spriteTexts[this.animIndex];
            if (this.pendingAnim == 1) {
                GameCanvas.drawText(graphics, label, x, y, this.frame);
            }
            else {
                GameCanvas.drawTextEnd(graphics, label, x, y, this.frame);
            }
        }
    }

    final void drawNameWithArrows(final Graphics graphics, final int frameValue) {
        this.drawName(frameValue, this.posX, this.posY, graphics);
        if (this.visible) {
            // When visible the arrows swap between two colors every 4 ticks, since bit 2 of tick
            // flips that often; otherwise they stay in the steady color.
            graphics.setColor(((GameCanvas.tick & 0x4) != 0x0) ? 3355545 : 16711680);
        }
        else {
            graphics.setColor(3355545);
        }
        // Arrows are placed 7 pixels left of the name so they bracket it.
        this.drawArrows(graphics, this.posX - 7, this.posY - 1 + 0);
    }

    final void drawLabel(final int frameValue, final int x, final int y, final Graphics graphics) {
        // frame is the clip width and animIndex the clip height.
        graphics.setClip(x, y, this.frame, this.animIndex);
        if (this.visible) {
            // The full-width box starts at x 0 but is cut to the clip set above, which starts at
            // x.
            GameCanvas.drawColorBox(graphics, 0, y, 240, this.animIndex, 0);
        }
        else {
            GameCanvas.drawRoundBox(graphics, x, y, this.frame, this.animIndex, 16777215, 0);
        }
    }

    /**
     * Shows only the bottom shownRows rows of a 205-row area. shownRows = 100 clips from row 105
     * with height 100; shownRows = 0 shows nothing.
     */
    final void drawPowerMeter(final int shownRows, final int x, final int y, final Graphics graphics) {
        // Via drawLayers, shownRows is powerLevel * 205 >> 14, so a powerLevel of 16384 reveals
        // all 205 rows.
        final int hiddenRows = 205 - shownRows;
        graphics.setClip(x, y + hiddenRows, 9, 205 - hiddenRows);
        // The image is always drawn at its top; only the clip decides how much of it appears.
        graphics.drawImage(GameCanvas.getImage(131), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * For animation 0, a step above 3 draws nothing. Animation 1 draws step % 3 + 1 dots.
     */
    final void drawThoughtBubble(final int step, final int x, final int y, final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 320);
        if (this.animIndex == 0) {
            // larger steps also draw the smaller puffs below them
            switch (step) {
                case 2:
                case 3: {
                    graphics.fillArc(x - 50, y - 10, 55, 40, 0, 360);
                }
                case 1: {
                    graphics.fillArc(x - 5, y + 25, 10, 8, 0, 360);
                }
                case 0: {
                    graphics.fillArc(x + 10, y + 30, 5, 4, 0, 360);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (this.animIndex == 1) {
            graphics.setColor(16777215);
            graphics.fillArc(x - 50, y - 10, 55, 40, 0, 360);
            graphics.fillArc(x - 5, y + 25, 10, 8, 0, 360);
            graphics.fillArc(x + 10, y + 30, 5, 4, 0, 360);
            graphics.setColor(0);
            // step % 3 is 0, 1 or 2, giving 1 to 3 dots 8 pixels apart from x - 31.
            for (int i = 0; i <= step % 3; ++i) {
                graphics.fillArc(x - 31 + i * 8, y + 10, 4, 4, 0, 360);
            }
        }
        else if (this.animIndex == 2) {
            graphics.setColor(16777215);
            graphics.fillArc(x - 50, y - 10, 55, 40, 0, 360);
            graphics.fillArc(x - 5, y + 25, 10, 8, 0, 360);
            graphics.fillArc(x + 10, y + 30, 5, 4, 0, 360);
            graphics.setColor(16777215);
            // Animation 2 shows the same cloud with image 64 inside it in place of dots.
            graphics.drawImage(GameCanvas.getImage(64), x - 30, y - 5, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Resets the clip to the full screen before delegating to drawSpinPanel at x, y.
     */
    static final void drawStatic(final int frameValue, final int x, final int y, final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        GameCanvas.drawSpinPanel(graphics, x, y);
    }

    /**
     * Draws two small triangles in the current color, one pointing left at x - 7 and one pointing
     * right at x + 21, centered on row y + 5; callers set the color first.
     */
    final void drawArrows(final Graphics graphics, final int x, final int y) {
        graphics.setClip(x - 5 - 2, y + 5 - 2, x - 7, y + 5);
        // Each triangle is three vertical strokes of height 5, 3 and 1, narrowing toward its tip.
        graphics.drawLine(x - 5, y + 5 - 2, x - 5, y + 5 + 2);
        graphics.drawLine(x - 5 - 1, y + 5 - 1, x - 6, y + 5 + 1);
        graphics.drawLine(x - 5 - 2, y + 5, x - 7, y + 5);
        graphics.setClip(x + 14 + 5, y + 5 - 2, x + 14 + 7, y + 5);
        graphics.drawLine(x + 14 + 5, y + 5 - 2, x + 14 + 5, y + 5 + 2);
        graphics.drawLine(x + 14 + 6, y + 5 - 1, x + 14 + 6, y + 5 + 1);
        graphics.drawLine(x + 14 + 7, y + 5, x + 14 + 7, y + 5);
    }

    /**
     * A color box frame pixels wide and animIndex pixels high.
     */
    final void drawStrip(final int frameValue, final int x, final int y, final Graphics graphics) {
        graphics.setClip(x, y, this.frame, this.animIndex);
        GameCanvas.drawColorBox(graphics, x, y, this.frame, this.animIndex, 0);
    }

    /**
     * When aimDirty is set, the aim is recomputed once and the flag cleared, so later calls only
     * redraw the cached aim. The cue ball snapshot's speed is zeroed on every call.
     */
    static final void drawAimGuide(final Graphics graphics, final boolean drawAim) {
        if (GameCanvas.aimDirty) {
            // delta counts finished traces, and timeLeft is the time range handed to
            // Actor.advance.
            int delta = 0;
            int timeLeft = 1000;
            GameCanvas.aimContact = false;
            resetCueSnapshot();
            graphics.setClip(0, 0, 240, 320);
            // Setting the mask to 1 lets the loop run at least once.
            Actor.movingMask = 1;
            int aimOffsetX = 0;
            int aimOffsetY = -1;
            // Any successful trace leaves delta at 1 or more and ends the loop. A failed trace
            // resets the range to 1000 and repeats only while Actor.movingMask has been set again.
            while (Actor.movingMask != 0 && delta < 1) {
                Actor.movingMask = 0;
                if ((timeLeft = Actor.advance(Actor.snapshotList, timeLeft, true)) >= 0) {
                    if (Actor.contactSecond.kind == 1) {
                        // Contact kind 1 makes contactFirst the target; the hit point lies 18
                        // units along its heading, so a heading[0] of 16384 puts hitX 18 pixels
                        // right of its center.
                        GameCanvas.targetBall = Actor.contactFirst;
                        GameCanvas.hitX = GameCanvas.targetBall.posX + GameCanvas.targetBall.heading[0] * 18 >> 14;
                        GameCanvas.hitY = -(GameCanvas.targetBall.posY + GameCanvas.targetBall.heading[1] * 18) >> 14;
                        aimOffsetX = 0;
                        // The ghost marker is nudged one pixel in x and y by where the target lies
                        // relative to the traced cue position.
                        if (GameCanvas.targetBall.posX < GameCanvas.cueBall.snapshot.posX) {
                            aimOffsetX++;
                        }
                        if (GameCanvas.targetBall.posY < GameCanvas.cueBall.snapshot.posY || GameCanvas.targetBall.posY >> 14 == GameCanvas.cueBall.snapshot.posY >> 14) {
                            aimOffsetY++;
                        }
                    }
                    else {
                        GameCanvas.targetBall = null;
                        // With no target, the offsets depend on the cue's final position; in the
                        // 14-bit scale, -2129920 is -130 pixels and 1212416 is 74 pixels.
                        if (GameCanvas.cueBall.snapshot.posY < -2129920) {
                            aimOffsetY += 2;
                        }
                        if (GameCanvas.cueBall.snapshot.posX > 1212416) {
                            aimOffsetX++;
                        }
                    }
                    if (Actor.contactSecond.kind != 1 && Actor.contactSecond.kind != 8 && Actor.contactSecond.kind != 16) {
                        delta = 1;
                    }
                    else {
                        // aimContact turns on the deflection line and the ghost ball in the draw
                        // section below.
                        GameCanvas.aimContact = true;
                    }
                    ++delta;
                    continue;
                }
                timeLeft = 1000;
            }
            GameCanvas.aimDirty = false;
            // The aim point is where the traced cue snapshot stopped, in pixels with y negated,
            // plus the offsets found above.
            GameCanvas.aimX = GameCanvas.cueBall.snapshot.posX >> 14;
            GameCanvas.aimY = -GameCanvas.cueBall.snapshot.posY >> 14;
            GameCanvas.aimX += aimOffsetX;
            GameCanvas.aimY += aimOffsetY;
            final Actor tracedCue = GameCanvas.cueBall.snapshot;
            // resetCueSnapshot set any nonzero speed to 1228800, so this branch follows whether
            // the speed was nonzero at entry, unless the trace changed it.
            if (tracedCue.speed > 16384) {
                // The direction point lies 18 units along the cue's final heading, computed the
                // same way as hitX.
                GameCanvas.aimDirX = tracedCue.posX + tracedCue.heading[0] * 18 >> 14;
                GameCanvas.aimDirY = -(tracedCue.posY + tracedCue.heading[1] * 18) >> 14;
            }
            else {
                GameCanvas.aimDirX = GameCanvas.aimX;
                GameCanvas.aimDirY = GameCanvas.aimY;
            }
        }
        if (drawAim) {
            final int markerX = GameCanvas.aimX + GameCanvas.tableX - 2;
            final int markerY = GameCanvas.aimY + GameCanvas.tableY - 2;
            graphics.setColor(GameCanvas.aimColors[0]);
            graphics.setClip(0, 0, 240, 320);
            // The first line runs from the cue ball's on-screen position to the aim point.
            graphics.drawLine(GameCanvas.cueBall.controller.posX, GameCanvas.cueBall.controller.posY - 1, GameCanvas.aimX + GameCanvas.tableX, GameCanvas.aimY + GameCanvas.tableY);
            if (GameCanvas.aimContact) {
                graphics.setColor(GameCanvas.aimColors[0]);
                graphics.drawLine(GameCanvas.aimDirX + GameCanvas.tableX, GameCanvas.aimDirY + GameCanvas.tableY, GameCanvas.aimX + GameCanvas.tableX, GameCanvas.aimY + GameCanvas.tableY);
                if (GameCanvas.targetBall != null) {
                    int ballNumber = GameCanvas.targetBall.slotIndex;
                    // In gameMode 1 every color but 8 collapses, values below 8 to 1 and above 8
                    // to 3.
                    if (GameCanvas.gameMode == 1 && ballNumber != 8) {
                        ballNumber = (ballNumber < 8) ? 1 : 3;
                    }
                    // Values 8 and below draw a solid line in that ball's color; in gameMode 1
                    // ballNumber is always 1, 3 or 8, so this branch is always taken there.
                    if (ballNumber <= 8 && drawAim) {
                        graphics.setColor(GameCanvas.aimColors[ballNumber]);
                        graphics.drawLine(GameCanvas.hitX + GameCanvas.tableX, GameCanvas.hitY + GameCanvas.tableY, GameCanvas.targetBall.controller.posX, GameCanvas.targetBall.controller.posY);
                    }
                    else if (drawAim) {
                        // Higher values draw a pattern line alternating aimColors[0] with the
                        // ball's color.
                        GameCanvas.drawPatternLine(graphics, GameCanvas.hitX + GameCanvas.tableX, GameCanvas.hitY + GameCanvas.tableY, GameCanvas.targetBall.controller.posX, GameCanvas.targetBall.controller.posY, new int[]{3, GameCanvas.aimColors[0], 3, GameCanvas.aimColors[ballNumber]}, false);
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(GameCanvas.maskColor);
                // A ghost ball filled in maskColor at the marker, then a white outline one pixel
                // higher.
                graphics.fillArc(markerX - 2, markerY, GameCanvas.ghostBallSize - 1, GameCanvas.ghostBallSize - 1, 0, 360);
                graphics.setColor(16777215);
                graphics.drawArc(markerX - 2, markerY - 1, GameCanvas.ghostBallSize - 1, GameCanvas.ghostBallSize - 1, 0, 360);
            }
        }
        GameCanvas.cueBall.snapshot.speed = 0;
    }

    /**
     * Repaints the side images left and right of the table into the off-screen buffer.
     */
    static final void drawSideBorders() {
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        final Image leftBorder = GameCanvas.getImage(166);
        final Image rightBorder = GameCanvas.getImage(165);
        // Image 166 is drawn 92 pixels left of the table and image 165 at 148 pixels right of
        // tableX.
        GameCanvas.graphics.drawImage(leftBorder, GameCanvas.tableX - 92, 0, Graphics.TOP | Graphics.LEFT);
        GameCanvas.graphics.drawImage(rightBorder, GameCanvas.tableX + 148, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a 177-pixel line from (x, y) toward angle plus offset companion lines; a sin or
     * cos value of 16384 reaches the full length. The colored lines use xTables for the current
     * player's cue skin, so loadFrameTables must have run for that index.
     */
    final void drawCue(final int angle, final int x, final int y, final Graphics graphics) {
        boolean hasSide2 = false;
        int sideX = 0;
        int sideY = 0;
        int side2X = 0;
        int side2Y = 0;
        int shadowX;
        int shadowY;
        int shadow2X;
        int shadow2Y;
        // line offsets depend on which of the direction sectors the angle falls in
        if (angle >= 10 && angle <= 245) {
            if (angle < 52) {
                hasSide2 = true;
                sideX = 1;
                sideY = 1;
                side2X = 1;
                shadowX = 0;
                shadowY = -1;
                shadow2X = 2;
                shadow2Y = 1;
            }
            else if (angle < 74) {
                sideX = 1;
                shadowX = -1;
                shadowY = 0;
                shadow2X = 2;
                shadow2Y = 0;
            }
            else if (angle < 117) {
                hasSide2 = true;
                sideX = 1;
                sideY = -1;
                side2Y = -1;
                shadowX = -1;
                shadowY = 0;
                shadow2X = 1;
                shadow2Y = -2;
            }
            else if (angle < 138) {
                sideY = -1;
                shadowX = 0;
                shadowY = 1;
                shadow2X = 0;
                shadow2Y = -2;
            }
            else if (angle < 181) {
                hasSide2 = true;
                sideX = -1;
                sideY = -1;
                side2X = -1;
                shadowX = 0;
                shadowY = 1;
                shadow2X = -2;
                shadow2Y = -1;
            }
            else if (angle < 202) {
                sideX = -1;
                shadowX = 1;
                shadowY = 0;
                shadow2X = -2;
                shadow2Y = 0;
            }
            else {
                hasSide2 = true;
                sideX = -1;
                sideY = 1;
                side2Y = 1;
                shadowX = 1;
                shadowY = 0;
                shadow2X = -1;
                shadow2Y = 2;
            }
        }
        else {
            sideY = 1;
            shadowX = 0;
            shadowY = -1;
            shadow2X = 0;
            shadow2Y = 2;
        }

        // 1 for angles 1..127, 2 for 0 and 128, 0 for the rest; modes 1 and 2 issue the same
        // calls.
        int offsetMode = 0;
        if (angle > 0 && angle < 128) {
            offsetMode = 1;
        }
        else if (angle == 0 || angle == 128) {
            offsetMode = 2;
        }

        final int endX = x + (GameCanvas.lookupSin(angle + 128) * 177 >> 14);
        final int endY = y - (GameCanvas.lookupCos(angle + 128) * 177 >> 14);

        graphics.setClip(0, 0, 240, 320);
        // Shadows are drawn first and the main line last, so the main line lies on top.
        if (offsetMode == 1) {
            GameCanvas.drawPatternLine(graphics, x + shadowX, y + shadowY, endX + shadowX, endY + shadowY, Sprite.shadowPattern, true);
            GameCanvas.drawPatternLine(graphics, x + shadow2X, y + shadow2Y, endX + shadow2X, endY + shadow2Y, Sprite.shadowPattern, true);
            GameCanvas.drawPatternLine(graphics, x + sideX, y + sideY, endX + sideX, endY + sideY, Sprite.xTables[GameCanvas.skins[GameCanvas.currentPlayer]], true);
            if (hasSide2) {
                GameCanvas.drawPatternLine(graphics, x + side2X, y + side2Y, endX + side2X, endY + side2Y, Sprite.xTables[GameCanvas.skins[GameCanvas.currentPlayer]], true);
            }
            GameCanvas.drawPatternLine(graphics, x, y, endX, endY, Sprite.xTables[GameCanvas.skins[GameCanvas.currentPlayer]], true);
            return;
        }
        if (offsetMode == 2) {
            GameCanvas.drawPatternLine(graphics, x + shadowX, y + shadowY, endX + shadowX, endY + shadowY, Sprite.shadowPattern, true);
            GameCanvas.drawPatternLine(graphics, x + shadow2X, y + shadow2Y, endX + shadow2X, endY + shadow2Y, Sprite.shadowPattern, true);
            GameCanvas.drawPatternLine(graphics, x + sideX, y + sideY, endX + sideX, endY + sideY, Sprite.xTables[GameCanvas.skins[GameCanvas.currentPlayer]], true);
            if (hasSide2) {
                GameCanvas.drawPatternLine(graphics, x + side2X, y + side2Y, endX + side2X, endY + side2Y, Sprite.xTables[GameCanvas.skins[GameCanvas.currentPlayer]], true);
            }
            GameCanvas.drawPatternLine(graphics, x, y, endX, endY, Sprite.xTables[GameCanvas.skins[GameCanvas.currentPlayer]], true);
            return;
        }
        // Mode 0 subtracts every offset; angle 190 has sideX -1, so its side line lands at x + 1,
        // the same side as angle 60 with sideX 1 in mode 1.
        GameCanvas.drawPatternLine(graphics, x - shadowX, y - shadowY, endX - shadowX, endY - shadowY, Sprite.shadowPattern, true);
        GameCanvas.drawPatternLine(graphics, x - shadow2X, y - shadow2Y, endX - shadow2X, endY - shadow2Y, Sprite.shadowPattern, true);
        GameCanvas.drawPatternLine(graphics, x - sideX, y - sideY, endX - sideX, endY - sideY, Sprite.xTables[GameCanvas.skins[GameCanvas.currentPlayer]], true);
        if (hasSide2) {
            GameCanvas.drawPatternLine(graphics, x - side2X, y - side2Y, endX - side2X, endY - side2Y, Sprite.xTables[GameCanvas.skins[GameCanvas.currentPlayer]], true);
        }
        GameCanvas.drawPatternLine(graphics, x, y, endX, endY, Sprite.xTables[GameCanvas.skins[GameCanvas.currentPlayer]], true);
    }

    final void drawFrame(final int frameValue, final Graphics graphics) {
        // The type picks the routine; frameValue carries the frame id for default types, the cue
        // angle for 24, the shown rows for 27 and the bubble step for 77.
        switch (this.type) {
            case -1: {
                return;
            }
            case 16: {
                drawPanel(frameValue, this.posX, this.posY, graphics);
                return;
            }
            case 24: {
                this.drawCue(frameValue, this.posX, this.posY, graphics);
                return;
            }
            case 27: {
                this.drawPowerMeter(frameValue, this.posX, this.posY, graphics);
                return;
            }
            case 39: {
                this.drawName(frameValue, this.posX, this.posY, graphics);
                return;
            }
            case 41: {
                this.drawBar(graphics, 4473958, 10066380);
                return;
            }
            case 43: {
                drawStatic(frameValue, this.posX, this.posY, graphics);
                return;
            }
            case 55: {
                this.drawLabel(frameValue, this.posX, this.posY, graphics);
                return;
            }
            case 60: {
                this.drawStrip(frameValue, this.posX, this.posY, graphics);
                return;
            }
            case 61: {
                this.drawBallBadge(frameValue, this.posX, this.posY, graphics);
                return;
            }
            case 77: {
                this.drawThoughtBubble(frameValue, this.posX, this.posY, graphics);
                return;
            }
            case 78: {
                this.drawBlackBars(graphics);
                return;
            }
            case 79: {
                this.drawWrappedName(frameValue, this.posX, this.posY, graphics);
                return;
            }
            case 81: {
                this.drawBox(graphics);
                return;
            }
            case 82: {
                // Type 82 draws image 60 at the origin through two 16-row clips just above and
                // just below the view rect, so only those bands of the image appear.
                graphics.setClip(GameCanvas.viewRect[0], GameCanvas.viewRect[1] - 16, GameCanvas.viewRect[2], 16);
                graphics.drawImage(GameCanvas.getImage(60), 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(GameCanvas.viewRect[0], GameCanvas.viewRect[1] + GameCanvas.viewRect[3], GameCanvas.viewRect[2], 16);
                graphics.drawImage(GameCanvas.getImage(60), 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }
            case 83: {
                this.drawGuide(graphics);
                return;
            }
            case 89: {
                // drawPulse receives the sprite's frame value.
                GameCanvas.drawPulse(graphics, this.frame);
                return;
            }
            case 90: {
                this.drawNameWithArrows(graphics, frameValue);
                return;
            }
            default: {
                // Every type not listed is drawn as the parts of frame id frameValue.
                this.drawParts(frameValue, this.posX, this.posY, graphics);
            }
        }
    }
}
