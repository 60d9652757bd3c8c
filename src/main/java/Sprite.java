import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    Sprite2 spriteSet;
    Image image;
    /**
     * Three singly linked lists through next, each sorted by ascending priority and drawn in index
     * order.
     */
    static Sprite[] layers;
    private Sprite next;
    int type;
    int layer;
    int priority;
    /**
     * Also selects looping in advanceAnimation and an alternate look in several draw methods.
     */
    boolean visible = true;
    boolean active;
    boolean redraw;
    int animIndex;
    short frame;
    byte frameTick;
    /**
     * Ticks between frames; reloaded from the frame data after every update.
     */
    byte frameDelay = (byte) 1;
    /**
     * -1 means no pending switch; several draw types reuse this field as a color or alignment.
     */
    int pendingAnim = -1;
    int posX;
    int posY;
    byte flags;//combination of 1 and 2
    static int fullAlpha = 255;
    static int[][] xTables;
    static int[][] yTables;
    static int[] shadowFrame;

    static {
        Sprite.xTables = new int[10][];
        Sprite.yTables = new int[10][];
        Sprite.shadowFrame = new int[]{177, 0};
        Sprite.layers = new Sprite[3];
    }

    Sprite(final int sn, final int n2) {
        this.visible = true;
        this.setState(sn, n2, -1, 0, true, 0);
    }

    Sprite(final int sn, final int n2, final int n3, final int n4, final boolean b, final int n5) {
        this.visible = true;
        this.setState(sn, n2, n3, n4, b, n5);
    }

    Sprite() {
        this.visible = true;
    }

    /**
     * Identity search of layer n; null is never contained.
     */
    static final boolean containsInLayer(final Sprite sprite, final int n) {
        if (sprite == null) {
            return false;
        }
        for (Sprite next = Sprite.layers[n]; next != null; next = next.next) {
            if (sprite == next) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resources n, n2 and n3 are flagged, loaded, then read. When b is set, the flags are cleared
     * in reverse order and loading runs again after the data has been taken. The sprite set is
     * always looked up from n, the image only when n2 is not -1.
     */
    final void setState(final int n, final int n2, final int n3, final int n4, final boolean b, final int layer) {
        if (n != -1) {
            GameCanvas.setFlag(n);
        }
        if (n2 != -1) {
            GameCanvas.setFlag(n2);
        }
        if (n3 != -1) {
            GameCanvas.setFlag(n3);
        }
        GameCanvas.loadResources(-1);
        this.spriteSet = Sprite2.obtain(GameCanvas.getBytes(n));
        this.type = this.spriteSet.index;
        if (n2 != -1) {
            this.image = GameCanvas.getImage(n2);
        }
        if (b) {
            if (n3 != -1) {
                GameCanvas.clearFlag(n3);
            }
            if (n2 != -1) {
                GameCanvas.clearFlag(n2);
            }
            if (n != -1) {
                GameCanvas.clearFlag(n);
            }
            GameCanvas.loadResources(-1);
        }
    }

    /**
     * Pass modes: with b set, only active sprites are handled, and when graphics is given only
     * those flagged for redraw, unless GameCanvas.sceneDirty forces all. With b clear, only
     * inactive sprites are handled. A null graphics is an update pass that advances animations
     * instead of drawing. Highlights come first so the layers paint over them.
     */
    static final void drawLayers(final Graphics graphics, final boolean b) {
        drawHighlights(graphics, b);
        for (int i = 0; i < 3; ++i) {
            for (Sprite sprite = Sprite.layers[i]; sprite != null; sprite = sprite.next) {
                int n = 1;
                if (b) {
                    if (sprite.active) {
                        if (graphics != null) {
                            if (GameCanvas.sceneDirty || sprite.redraw) {
                                sprite.redraw = false;
                            } else {
                                n = 0;
                            }
                        }
                    } else {
                        n = 0;
                    }
                }
                else if (sprite.active) {
                    n = 0;
                }
                if (n != 0) {
                    if (graphics == null) {
                        // These types have no animation sections, so the update pass leaves them
                        // alone; type 27 takes its frame from the touch position instead.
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
                                sprite.advanceAnimation();
                                continue;
                            }
                            case 27: {
                                // spin is scaled by 205/16384: spin 8192 gives 102.
                                sprite.frame = (short)(GameCanvas.spin * 205 >> 14);
                                continue;
                            }
                        }
                    } else {
                        int n2 = 0;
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
                                // For animated types the value handed to drawFrame is the current
                                // frame's record index, read unsigned from the entry after the
                                // frame count.
                                n2 = (Sprite2.cache[sprite.spriteSet.index].sections[sprite.animIndex][1 + sprite.frame] & 0xFF);
                                break;
                            }
                            case 27: {
                                n2 = (GameCanvas.spin * 205 >> 14);
                                break;
                            }
                            case 77: {
                                // Every drawn type-77 sprite advances the shared counter, so the
                                // cloud step changes per draw, not per update.
                                n2 = GameCanvas.frameCounter++;
                                break;
                            }
                            case 24: {
                                n2 = GameCanvas.atan2Deg(GameCanvas.shotVector[1], GameCanvas.shotVector[0]);
                                break;
                            }
                        }
                        sprite.drawFrame(n2, graphics);
                    }
                }
            }
        }
    }

    /**
     * While visible, the badge re-flags itself for redraw on each active pass so the blink keeps
     * updating. A hidden badge shows the image keyed by frame.
     */
    final void drawBadge(final int n, final int n2, final int n3, final Graphics graphics) {
        graphics.setClip(n2, n3, 20, 20);
        if (this.visible) {
            this.redraw = true;
            // Brightness drops 16 per blink step: phase 0 gives 255, phase 15 gives 15.
            final int scaleColor = GameCanvas.scaleColor(16711680, 255 - (GameCanvas.tick & 0xF) * 16);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(scaleColor);
            graphics.drawArc(n2 - 1, n3 - 1, 21, 21, 0, 360);
            graphics.drawArc(n2, n3, 19, 19, 0, 360);
            GameCanvas.drawCentered(graphics, Integer.toString(this.frame), n2 + 10 - 2, n3 + 7 - 0, 0);
        }
        else {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawImage(GameCanvas.getImage(GameCanvas.loadTable[this.frame]), n2, n3, 20);
        }
    }

    /**
     * Draws nothing unless layer 1 holds a sprite. Only layer-0 sprites of priority 1 or 2 get a
     * disc, using the same pass rules as drawLayers.
     */
    static final void drawHighlights(final Graphics graphics, final boolean b) {
        if (graphics == null || Sprite.layers == null || Sprite.layers[1] == null) {
            return;
        }
        for (Sprite sprite = Sprite.layers[0]; sprite != null; sprite = sprite.next) {
            if (sprite.priority == 1 || sprite.priority == 2) {
                int n = 1;
                if (b) {
                    if (sprite.active) {
                        if (!GameCanvas.sceneDirty && !sprite.redraw) {
                            n = 0;
                        }
                    }
                    else {
                        n = 0;
                    }
                }
                else if (sprite.active) {
                    n = 0;
                }
                if (n != 0) {
                    graphics.setClip(18 + GameCanvas.panelX, 16 + GameCanvas.panelY, 111, 227);
                    graphics.setColor(GameCanvas.highlightColor);
                    graphics.fillArc(sprite.posX - 3, sprite.posY - 3, 10, 10, 0, 360);
                    for (int i = 0; i < 6; ++i) {
                        // Event object positions are 14-bit fixed point (49152 is 3 pixels) with y
                        // negated. An object within 15 pixels on both axes gets a black disc
                        // clipped to the sprite's 7x7 area.
                        if (Math.abs(sprite.posX - (GameCanvas.panelX + (GameCanvas.pockets[i].posX >> 14))) < 15 && Math.abs(sprite.posY - (GameCanvas.panelY + (-GameCanvas.pockets[i].posY >> 14))) < 15) {
                            graphics.setClip(sprite.posX - 1, sprite.posY - 1, 7, 7);
                            graphics.setColor(0);
                            graphics.fillArc(GameCanvas.panelX + (GameCanvas.pockets[i].posX >> 14) - 8 + 1, GameCanvas.panelY + ((-GameCanvas.pockets[i].posY >> 14) - 8) + 1, 16, 16, 0, 360);
                        }
                    }
                }
            }
        }
    }

    final void reinsert() {
        addToLayer(this, this.layer);
    }

    /**
     * Removing and reinserting keeps the layer sorted. Reinsertion uses the layer field, so a
     * sprite found in another layer ends up in this.layer.
     */
    final void setPriority(final int n) {
        this.removeFromLayer();
        this.priority = n;
        this.reinsert();
    }

    /**
     * Moves the sprite to layer n the way setPriority changes its priority, so it ends up in
     * layer n even when it was in no layer before.
     */
    final void setLayer(final int n) {
        this.removeFromLayer();
        this.layer = n;
        this.reinsert();
    }

    /**
     * Coordinates are truncated to 16 bits: 70000 becomes 4464.
     */
    final void setPosition(final int n, final int n2) {
        this.posX = (short) n;
        this.posY = (short) n2;
    }

    /**
     * Restarts at frame 0 with no pending switch, and makes the animation loop rather than hold
     * its last frame.
     */
    final void setAnimation(final int n) {
        this.animIndex = (short) n;
        this.frameTick = (byte) (this.frame = 0);
        this.pendingAnim = -1;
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
     * Image for the mirror bits n: 1 mirrors horizontally, 2 vertically, 3 is both (a half
     * turn). 0 is the image itself; the mirrored copies are made anew on each call.
     */
    final Image getFrame(final int n) {
        int transform = 0;
        if ((n & 1) != 0) {
            transform = 2;
        }
        if ((n & 2) != 0) {
            transform |= 1;
        }
        if (transform == 0) {
            return this.image;
        }
        return Image.createImage(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), transform);
    }

    /**
     * -99 in any optional argument keeps the current value; position and active are always
     * overwritten. type and frame are narrowed to short.
     */
    final void setStateFull(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final boolean active) {
        if (n != -99) {
            this.type = (short)n;
        }
        this.posX = n2;
        this.posY = n3;
        if (n4 != -99) {
            this.frame = (short)n4;
        }
        if (n5 != -99) {
            this.animIndex = n5;
        }
        if (n6 != -99) {
            this.pendingAnim = n6;
        }
        if (n7 != -99) {
            this.priority = n7;
        }
        if (n8 != -99) {
            this.layer = n8;
        }
        this.active = active;
    }

    final void setFlag(final boolean b, final byte b2) {
        if (b) {
            this.flags |= b2;
        }
        else {
            this.flags &= ~b2;
        }
    }

    /**
     * The frame count is read unsigned, so a count of 200 stays 200. A count of 0 compares against
     * -1.
     */
    final boolean isLastFrame() {
        return this.frame == (0xFF & Sprite2.cache[this.spriteSet.index].sections[this.animIndex][0]) - 1;
    }

    final boolean isInLayer() {
        return containsInLayer(this, this.layer);
    }

    final int removeFromLayer() {
        return removeFromLayers(this);
    }

    /**
     * Acts only on a single map; it forces animation index 1 and draws the aim using visible as
     * the draw flag.
     */
    final void drawWhenActive(final Graphics graphics) {
        if (GameCanvas.isMapSingle) {
            Actor.saveSnapshots();
            GameCanvas.followActor(GameCanvas.gameActor.snapshot, true);
            this.animIndex = 1;
            drawTargeting(graphics, this.visible);
        }
    }

    /**
     * Clears the anchor actor's motion; a nonzero charge is set to 1228800 rather than cleared.
     */
    static final void resetPlayerState() {
        GameCanvas.collisionCount = 0;
        GameCanvas.gameActor.snapshot.countdown = 0;
        GameCanvas.gameActor.snapshot.timeout = 0;
        GameCanvas.setVec(GameCanvas.gameActor.snapshot.force, 0, 0);
        GameCanvas.gameActor.snapshot.drift = 0;
        if (GameCanvas.gameActor.snapshot.speed != 0) {
            GameCanvas.gameActor.snapshot.speed = 1228800;
        }
    }


    /**
     * Builds and caches the x and y pattern tables for index n once; n must be below 10. Resource
     * 21 is loaded on first use and kept. Each index owns a 24-byte record of six big-endian ints,
     * so n = 2 reads bytes 48..71.
     */
    static final void loadFrameTables(final int n) {
        if (Sprite.xTables[n] != null && Sprite.yTables[n] != null) {
            return;
        }
        if (GameCanvas.menuData == null) {
            GameCanvas.setFlag(21);
            GameCanvas.loadResources(-1);
            GameCanvas.menuData = GameCanvas.getBytes(21);
        }
        final int n2 = n * 24;
        final int[] array = new int[6];
        for (int i = 0; i < 6; ++i) {
            array[i] = GameCanvas.readIntBE(GameCanvas.menuData, n2 + i * 4);
        }
        // Both tables share one 14-entry layout; x takes record values 0, 2 and 4, and y takes
        // values 1, 3 and 5.
        Sprite.xTables[n] = new int[14];
        Sprite.yTables[n] = new int[14];
        Sprite.xTables[n][0] = 1;
        Sprite.yTables[n][0] = 1;
        Sprite.xTables[n][1] = 0;
        Sprite.yTables[n][1] = 0;
        Sprite.xTables[n][2] = 2;
        Sprite.yTables[n][2] = 2;
        Sprite.xTables[n][3] = array[4];
        Sprite.yTables[n][3] = array[5];
        Sprite.xTables[n][4] = 100;
        Sprite.yTables[n][4] = 100;
        Sprite.xTables[n][5] = array[0];
        Sprite.yTables[n][5] = array[1];
        Sprite.xTables[n][6] = 2;
        Sprite.yTables[n][6] = 2;
        Sprite.xTables[n][7] = array[4];
        Sprite.yTables[n][7] = array[5];
        Sprite.xTables[n][8] = 70;
        Sprite.yTables[n][8] = 70;
        Sprite.xTables[n][9] = array[2];
        Sprite.yTables[n][9] = array[3];
        Sprite.xTables[n][10] = 2;
        Sprite.yTables[n][10] = 2;
        Sprite.xTables[n][11] = array[4];
        Sprite.yTables[n][11] = array[5];
        Sprite.xTables[n][12] = 1;
        Sprite.yTables[n][12] = 1;
        Sprite.xTables[n][13] = 0;
        Sprite.yTables[n][13] = 0;
    }

    /**
     * Keeps layer n sorted by ascending priority. A new sprite goes before the first entry of
     * equal or higher priority, so among equal priorities the newest is drawn first. Null, or a
     * sprite already in this layer, is ignored. The duplicate check covers only layer n, and a
     * sprite has a single next link, so it must be removed from any other layer first.
     */
    static final void addToLayer(final Sprite sprite, final int n) {
        if (sprite == null) {
            return;
        }
        for (Sprite sprite2 = Sprite.layers[n]; sprite2 != null; sprite2 = sprite2.next) {
            if (sprite == sprite2) {
                return;
            }
        }
        // An active sprite added to a layer is flagged so the next active pass paints it even when
        // no full redraw is forced.
        if (sprite.active) {
            sprite.redraw = true;
        }
        if (Sprite.layers[n] == null) {
            sprite.next = null;
            Sprite.layers[n] = sprite;
            return;
        }
        if (Sprite.layers[n].next == null) {
            if (sprite.priority <= Sprite.layers[n].priority) {
                sprite.next = Sprite.layers[n];
                Sprite.layers[n] = sprite;
            }
            else {
                Sprite.layers[n].next = sprite;
                sprite.next = null;
            }
            return;
        }
        if (sprite.priority <= Sprite.layers[n].priority) {
            sprite.next = Sprite.layers[n];
            Sprite.layers[n] = sprite;
            return;
        }
        Sprite sprite3 = Sprite.layers[n];
        Sprite next = Sprite.layers[n].next;
        while (next != null) {
            if (sprite.priority <= next.priority) {
                sprite3.next = sprite;
                sprite.next = next;
                return;
            }
            sprite3 = next;
            next = next.next;
        }
        sprite3.next = sprite;
        sprite.next = next;
    }

    /**
     * Searches all three layers and unlinks the first match, returning its layer index, or -1 when
     * the sprite is in none. The removed sprite's link is cleared so a later add starts it fresh.
     */
    static final int removeFromLayers(final Sprite sprite) {
        for (int i = 0; i < 3; ++i) {
            Sprite next;
            if ((next = Sprite.layers[i]) == sprite) {
                Sprite.layers[i] = sprite.next;
                sprite.next = null;
                return i;
            }
            while (next != null) {
                if (next.next == sprite) {
                    next.next = sprite.next;
                    sprite.next = null;
                    return i;
                }
                next = next.next;
            }
        }
        return -1;
    }

    /**
     * Runs once per update pass. A pending animation wins over ticking and is switched in at frame
     * 0 on this tick. Otherwise the frame advances when frameTick reaches frameDelay. Past the
     * last frame, a visible sprite wraps to 0 and a hidden one holds its last frame.
     */
    private final void advanceAnimation() {
        ++this.frameTick;
        if (this.pendingAnim != -1) {
            this.animIndex = this.pendingAnim;
            this.frameTick = (byte) (this.frame = 0);
            this.pendingAnim = -1;
        }
        else if (this.frameTick >= this.frameDelay) {
            this.frameTick = 0;
            ++this.frame;
            if (this.frame >= (0xFF & Sprite2.cache[this.spriteSet.index].sections[this.animIndex][0])) {
                if (this.visible) {
                    this.frame = 0;
                }
                else {
                    --this.frame;
                }
            }
        }
        // The delay for the next tick comes from the low 7 bits of the current frame record's
        // first byte; a delay of 0 or 1 advances every tick.
        this.frameDelay = (byte)(Sprite2.cache[this.spriteSet.index].frameRects[(0xFF & Sprite2.cache[this.spriteSet.index].sections[this.animIndex][1 + this.frame]) << 1] & 127);
    }

    /**
     * For this type pendingAnim holds the fill color. Frame 1 makes the arrows blink; otherwise
     * they keep the outline color. visible adds the white mark.
     */
    final void drawBox(final Graphics graphics) {
        graphics.setClip(this.posX, this.posY - 1, 15, 11);
        graphics.setColor(this.pendingAnim);
        graphics.fillRect(this.posX, this.posY - 1, 14, 10);
        graphics.setColor(3355545);
        graphics.drawRect(this.posX, this.posY - 1, 14, 10);
        if (this.frame == 1) {
            graphics.setColor(((GameCanvas.tick & 0x1) != 0x0) ? 3355545 : 16711680);
        }
        this.drawArrows(graphics, this.posX, this.posY - 1 + 0);
        if(visible) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(posX + 4, posY + 4 + 0, 7, 4);
            graphics.drawArc(posX + 5, posY + 1 + 0, 4, 3, 0, 360);
        }
    }

    /**
     * Each part is four bytes in the frame's part list: signed x and y offsets, an unsigned frame
     * index, and mirror bits. The part count sits in the byte after the frame's delay byte.
     */
    final void drawParts(final int n, final int n2, final int n3, final Graphics graphics) {
        final int n5 = 0xFF & Sprite2.cache[this.spriteSet.index].frameRects[(n << 1) + 1];
        for (int i = 0; i < n5; ++i) {
            final byte value = Sprite2.cache[this.spriteSet.index].layerFrames[n][(i << 2) + 0];
            final byte n9 = Sprite2.cache[this.spriteSet.index].layerFrames[n][(i << 2) + 1];
            final int n10 = Sprite2.cache[this.spriteSet.index].layerFrames[n][(i << 2) + 2] & 0xFF;
            final byte n12 = Sprite2.cache[this.spriteSet.index].layerFrames[n][(i << 2) + 3];
            int n13 = 0;
            int n15;
            // flag 1 mirrors horizontally; the part's own mirror bit is toggled
            if ((this.flags & 0x1) != 0x0) {
                // Mirroring reflects the part about the origin, so its width is subtracted. Origin
                // 100, offset 10 and width 20 put the part at 70..90 instead of 110..130.
                n15 = n2 - value - (0xFF & Sprite2.cache[this.spriteSet.index].frameInfo[n10 * 3 + 1]);
                if ((n12 & 0x1) == 0x0) {
                    n13 = 1;
                }
            }
            else {
                n15 = n2 + value;
                if ((n12 & 0x1) != 0x0) {
                    n13 = 1;
                }
            }
            int n16;
            // flag 2 mirrors vertically
            if ((this.flags & 0x2) != 0x0) {
                // Same reflection vertically, using the height stored third in the frameInfo
                // triple.
                n16 = n3 - n9 - (0xFF & Sprite2.cache[this.spriteSet.index].frameInfo[n10 * 3 + 2]);
                if ((n12 & 0x2) == 0x0) {
                    n13 |= 0x2;
                }
            }
            else {
                n16 = n3 + n9;
                if ((n12 & 0x2) != 0x0) {
                    n13 |= 0x2;
                }
            }
            this.spriteSet.drawFrame(this, n10, n15, n16, n13, graphics);
        }
    }

    /**
     * Leaves only rows 92..226 uncovered.
     */
    final void drawBlackBars(final Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 92);
        graphics.fillRect(0, 320 - 93, 240, 93);
    }

    /**
     * The fill covers rows posY-3..posY+9, with edge lines on those two rows.
     */
    final void drawBar(final Graphics graphics, final int color, final int color2) {
        graphics.setClip(0, this.posY - 4, 240, 14);
        graphics.setColor(color);
        graphics.fillRect(0, this.posY - 4 + 1, 240, 14 - 1);
        graphics.setColor(color2);
        graphics.drawLine(0, this.posY - 1 - 2, 240, this.posY - 1 - 2);
        graphics.drawLine(0, this.posY + 11 - 2, 240, this.posY + 11 - 2);
    }

    /**
     * Fields are reused as text parameters: animIndex picks the label, and frame and pendingAnim
     * go to the wrapped text call. A null or empty label draws nothing.
     */
    final void drawText(final int n, final int n2, final int n3, final Graphics graphics) {
        if (GameCanvas.itemNames[this.animIndex] != null && GameCanvas.itemNames[this.animIndex].length() > 0) {
            GameCanvas.drawTextLines(graphics, GameCanvas.itemNames[this.animIndex], n2, n3, this.frame, this.pendingAnim, 4);
        }
    }

    /**
     * Stores the inner window rectangle in viewRect, and type 82 reads whatever the last panel
     * draw left there.
     */
    static final void drawPanel(final int n, final int n2, final int n3, final Graphics graphics) {
        graphics.setClip(n2, n3, 200, 134);
        graphics.setColor(2293868);
        graphics.fillRoundRect(n2, n3, 200, 134, 12, 12);
        graphics.drawImage(GameCanvas.getImage(63), n2, n3, 20);
        GameCanvas.viewRect[0] = n2 + 145;
        GameCanvas.viewRect[1] = n3 + 9;
        GameCanvas.viewRect[2] = 49;
        GameCanvas.viewRect[3] = 72;
        graphics.setColor(0);
        graphics.fillRect(GameCanvas.viewRect[0] - 2, GameCanvas.viewRect[1] - 2, GameCanvas.viewRect[2] + 4, GameCanvas.viewRect[3] + 4);
        graphics.setColor(16777215);
        graphics.fillRect(GameCanvas.viewRect[0], GameCanvas.viewRect[1], GameCanvas.viewRect[2], GameCanvas.viewRect[3]);
        graphics.setColor(16777215);
        graphics.fillRect(165, n3 + 110, 49, 18);
        graphics.setColor(0);
        // Bars sit every 3 pixels. From i = 8 on, one bit of a quotient shifted by menuSelection
        // picks a width of 1 or 2 pixels; the first two bars are always 2 pixels wide.
        for (int i = 2; i < 47; i += 3) {
            if (i > 7 && (0x1 & 16744447 / (i + GameCanvas.menuSelection)) != 0x0) {
                graphics.fillRect(165 + i, n3 + 110 + 1, 1, 16);
            }
            else {
                graphics.fillRect(165 + i, n3 + 110 + 1, 2, 16);
            }
        }
    }

    /**
     * pendingAnim 1 aligns the label at its start; any other value aligns it at its end.
     */
    final void drawName(final int n, final int n2, final int n3, final Graphics graphics) {
        String s = "";
        if (GameCanvas.itemNames[this.animIndex] != null && GameCanvas.itemNames[this.animIndex].length() > 0) {
            s = String.valueOf(String.valueOf(s)) + GameCanvas.itemNames[this.animIndex];
            if (this.pendingAnim == 1) {
                GameCanvas.drawText(graphics, s, n2, n3, this.frame);
            }
            else {
                GameCanvas.drawTextEnd(graphics, s, n2, n3, this.frame);
            }
        }
    }

    final void drawNamed(final Graphics graphics, final int n) {
        this.drawName(n, this.posX, this.posY, graphics);
        if (this.visible) {
            graphics.setColor(((GameCanvas.tick & 0x4) != 0x0) ? 3355545 : 16711680);
        }
        else {
            graphics.setColor(3355545);
        }
        this.drawArrows(graphics, this.posX - 7, this.posY - 1 + 0);
    }

    /**
     * For label and strip types, frame is the clip width and animIndex the clip height.
     */
    final void drawLabel(final int n, final int n2, final int n3, final Graphics graphics) {
        graphics.setClip(n2, n3, this.frame, this.animIndex);
        if (this.visible) {
            GameCanvas.drawColorBox(graphics, 0, n3, 240, this.animIndex, 0);
        }
        else {
            GameCanvas.drawRoundBox(graphics, n2, n3, this.frame, this.animIndex, 16777215, 0);
        }
    }

    /**
     * Shows only the bottom n rows of a 205-row area. n = 100 clips from row 105 with height 100;
     * n = 0 shows nothing.
     */
    final void drawClipped(final int n, final int n2, final int n3, final Graphics graphics) {
        final int n4 = 205 - n;
        graphics.setClip(n2, n3 + n4, 9, 205 - n4);
        graphics.drawImage(GameCanvas.getImage(131), n2, n3, 20);
    }

    /**
     * For animation 0, a step above 3 draws nothing. Animation 1 draws n % 3 + 1 dots.
     */
    final void drawCloud(final int n, final int n2, final int n3, final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 320);
        if (this.animIndex == 0) {
            // larger steps also draw the smaller puffs below them
            switch (n) {
                case 2:
                case 3: {
                    graphics.fillArc(n2 - 50, n3 - 10, 55, 40, 0, 360);
                }
                case 1: {
                    graphics.fillArc(n2 - 5, n3 + 25, 10, 8, 0, 360);
                }
                case 0: {
                    graphics.fillArc(n2 + 10, n3 + 30, 5, 4, 0, 360);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (this.animIndex == 1) {
            graphics.setColor(16777215);
            graphics.fillArc(n2 - 50, n3 - 10, 55, 40, 0, 360);
            graphics.fillArc(n2 - 5, n3 + 25, 10, 8, 0, 360);
            graphics.fillArc(n2 + 10, n3 + 30, 5, 4, 0, 360);
            graphics.setColor(0);
            for (int i = 0; i <= n % 3; ++i) {
                graphics.fillArc(n2 - 31 + i * 8, n3 + 10, 4, 4, 0, 360);
            }
        }
        else if (this.animIndex == 2) {
            graphics.setColor(16777215);
            graphics.fillArc(n2 - 50, n3 - 10, 55, 40, 0, 360);
            graphics.fillArc(n2 - 5, n3 + 25, 10, 8, 0, 360);
            graphics.fillArc(n2 + 10, n3 + 30, 5, 4, 0, 360);
            graphics.setColor(16777215);
            graphics.drawImage(GameCanvas.getImage(64), n2 - 30, n3 - 5, 20);
        }
    }

    static final void drawStatic(final int n, final int n2, final int n3, final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        GameCanvas.drawMarker(graphics, n2, n3);
    }

    final void drawArrows(final Graphics graphics, final int n, final int n2) {
        graphics.setClip(n - 5 - 2, n2 + 5 - 2, n - 7, n2 + 5);
        graphics.drawLine(n - 5, n2 + 5 - 2, n - 5, n2 + 5 + 2);
        graphics.drawLine(n - 5 - 1, n2 + 5 - 1, n - 6, n2 + 5 + 1);
        graphics.drawLine(n - 5 - 2, n2 + 5, n - 7, n2 + 5);
        graphics.setClip(n + 14 + 5, n2 + 5 - 2, n + 14 + 7, n2 + 5);
        graphics.drawLine(n + 14 + 5, n2 + 5 - 2, n + 14 + 5, n2 + 5 + 2);
        graphics.drawLine(n + 14 + 6, n2 + 5 - 1, n + 14 + 6, n2 + 5 + 1);
        graphics.drawLine(n + 14 + 7, n2 + 5, n + 14 + 7, n2 + 5);
    }

    final void drawStrip(final int n, final int n2, final int n3, final Graphics graphics) {
        graphics.setClip(n2, n3, this.frame, this.animIndex);
        GameCanvas.drawColorBox(graphics, n2, n3, this.frame, this.animIndex, 0);
    }

    /**
     * When cameraDirty is set, the aim is recomputed once and the flag cleared, so later calls only
     * redraw the cached aim. The anchor actor's charge is zeroed on every call.
     */
    static final void drawTargeting(final Graphics graphics, final boolean b) {
        if (GameCanvas.cameraDirty) {
            int delta = 0;
            int n = 1000;
            GameCanvas.inMenu = false;
            resetPlayerState();
            graphics.setClip(0, 0, 240, 320);
            Actor.blockedMask = 1;
            int n4 = 0;
            int n3 = -1;
            // Any successful trace leaves delta at 1 or more and ends the loop. A failed trace
            // resets the range to 1000 and repeats only while Actor.rescan has been set again.
            while (Actor.blockedMask != 0 && delta < 1) {
                Actor.blockedMask = 0;
                if ((n = Actor.advance(Actor.unitTail, n, true)) >= 0) {
                    if (Actor.reflectionTarget.kind == 1) {
                        GameCanvas.targetBall = Actor.collisionAnchor;
                        // The hit point lies 18 direction units ahead of the target, converted
                        // from 14-bit fixed point; y is negated into screen rows.
                        GameCanvas.hitX = GameCanvas.targetBall.posX + GameCanvas.targetBall.heading[0] * 18 >> 14;
                        GameCanvas.hitY = -(GameCanvas.targetBall.posY + GameCanvas.targetBall.heading[1] * 18) >> 14;
                        n4 = 0;
                        if (GameCanvas.targetBall.posX < GameCanvas.gameActor.snapshot.posX) {
                            n4++;
                        }
                        if (GameCanvas.targetBall.posY < GameCanvas.gameActor.snapshot.posY || GameCanvas.targetBall.posY >> 14 == GameCanvas.gameActor.snapshot.posY >> 14) {
                            n3++;
                        }
                    }
                    else {
                        GameCanvas.targetBall = null;
                        if (GameCanvas.gameActor.snapshot.posY < -2129920) {
                            n3 += 2;
                        }
                        if (GameCanvas.gameActor.snapshot.posX > 1212416) {
                            n4++;
                        }
                    }
                    if (Actor.reflectionTarget.kind != 1 && Actor.reflectionTarget.kind != 8 && Actor.reflectionTarget.kind != 16) {
                        delta = 1;
                    }
                    else {
                        GameCanvas.inMenu = true;
                    }
                    ++delta;
                    continue;
                }
                n = 1000;
            }
            GameCanvas.cameraDirty = false;
            GameCanvas.aimX = GameCanvas.gameActor.snapshot.posX >> 14;
            GameCanvas.aimY = -GameCanvas.gameActor.snapshot.posY >> 14;
            GameCanvas.aimX += n4;
            GameCanvas.aimY += n3;
            final Actor g = GameCanvas.gameActor.snapshot;
            // resetPlayerState set any nonzero charge to 1228800, so this branch follows whether
            // the charge was nonzero at entry, unless the trace changed it.
            if (g.speed > 16384) {
                GameCanvas.aimDirX = g.posX + g.heading[0] * 18 >> 14;
                GameCanvas.aimDirY = -(g.posY + g.heading[1] * 18) >> 14;
            }
            else {
                GameCanvas.aimDirX = GameCanvas.aimX;
                GameCanvas.aimDirY = GameCanvas.aimY;
            }
        }
        if (b) {
            final int n5 = GameCanvas.aimX + GameCanvas.panelX - 2;
            final int n6 = GameCanvas.aimY + GameCanvas.panelY - 2;
            graphics.setColor(GameCanvas.splashTable[0]);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawLine(GameCanvas.gameActor.controller.posX, GameCanvas.gameActor.controller.posY - 1, GameCanvas.aimX + GameCanvas.panelX, GameCanvas.aimY + GameCanvas.panelY);
            if (GameCanvas.inMenu) {
                graphics.setColor(GameCanvas.splashTable[0]);
                graphics.drawLine(GameCanvas.aimDirX + GameCanvas.panelX, GameCanvas.aimDirY + GameCanvas.panelY, GameCanvas.aimX + GameCanvas.panelX, GameCanvas.aimY + GameCanvas.panelY);
                if (GameCanvas.targetBall != null) {
                    int e = GameCanvas.targetBall.slotIndex;
                    // In gameMode 1 every color but 8 collapses, values below 8 to 1 and above 8
                    // to 3.
                    if (GameCanvas.gameMode == 1 && e != 8) {
                        e = (e < 8) ? 1 : 3;
                    }
                    if (e <= 8 && b) {
                        graphics.setColor(GameCanvas.splashTable[e]);
                        graphics.drawLine(GameCanvas.hitX + GameCanvas.panelX, GameCanvas.hitY + GameCanvas.panelY, GameCanvas.targetBall.controller.posX, GameCanvas.targetBall.controller.posY);
                    }
                    else if (b) {
                        GameCanvas.drawPatternLine(graphics, GameCanvas.hitX + GameCanvas.panelX, GameCanvas.hitY + GameCanvas.panelY, GameCanvas.targetBall.controller.posX, GameCanvas.targetBall.controller.posY, new int[]{3, GameCanvas.splashTable[0], 3, GameCanvas.splashTable[e]}, false);
                    }
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(GameCanvas.maskColor);
                graphics.fillArc(n5 - 2, n6, GameCanvas.markerSize - 1, GameCanvas.markerSize - 1, 0, 360);
                graphics.setColor(16777215);
                graphics.drawArc(n5 - 2, n6 - 1, GameCanvas.markerSize - 1, GameCanvas.markerSize - 1, 0, 360);
            }
        }
        GameCanvas.gameActor.snapshot.speed = 0;
    }

    /**
     * Repaints the side images left and right of the table into the off-screen buffer.
     */
    static final void drawSideBorders() {
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        final Image image = GameCanvas.getImage(166);
        final Image image2 = GameCanvas.getImage(165);
        GameCanvas.graphics.drawImage(image, GameCanvas.panelX - 92, 0, 20);
        GameCanvas.graphics.drawImage(image2, GameCanvas.panelX + 148, 0, 20);
    }

    /**
     * Draws a 177-pixel line from (n2, n3) toward angle n plus offset companion lines; a sin or
     * cos value of 16384 reaches the full length. The colored lines use xTables for the active
     * side's tech, so loadFrameTables must have run for that index.
     */
    final void drawRotated(final int n, final int n2, final int n3, final Graphics graphics) {
        boolean b = false;
        int n4 = 0;
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        int n10;
        int n11;
        int n12;
        int n8;
        // line offsets depend on which of the direction sectors the angle falls in
        if (n >= 10 && n <= 245) {
            if (n < 52) {
                b = true;
                n4 = 1;
                n5 = 1;
                n6 = 1;
                n10 = 0;
                n11 = -1;
                n12 = 2;
                n8 = 1;
            }
            else if (n < 74) {
                n4 = 1;
                n10 = -1;
                n11 = 0;
                n12 = 2;
                n8 = 0;
            }
            else if (n < 117) {
                b = true;
                n4 = 1;
                n5 = -1;
                n7 = -1;
                n10 = -1;
                n11 = 0;
                n12 = 1;
                n8 = -2;
            }
            else if (n < 138) {
                n5 = -1;
                n10 = 0;
                n11 = 1;
                n12 = 0;
                n8 = -2;
            }
            else if (n < 181) {
                b = true;
                n4 = -1;
                n5 = -1;
                n6 = -1;
                n10 = 0;
                n11 = 1;
                n12 = -2;
                n8 = -1;
            }
            else if (n < 202) {
                n4 = -1;
                n10 = 1;
                n11 = 0;
                n12 = -2;
                n8 = 0;
            }
            else {
                b = true;
                n4 = -1;
                n5 = 1;
                n7 = 1;
                n10 = 1;
                n11 = 0;
                n12 = -1;
                n8 = 2;
            }
        }
        else {
            n5 = 1;
            n10 = 0;
            n11 = -1;
            n12 = 0;
            n8 = 2;
        }

        int n13 = 0;
        // Angles 1..127, and exactly 0 or 128, add the offsets; all other angles subtract them.
        if (n > 0 && n < 128) {
            n13 = 1;
        }
        else if (n == 0 || n == 128) {
            n13 = 2;
        }

        final int n14 = n2 + (GameCanvas.lookupSin(n + 128) * 177 >> 14);
        final int n15 = n3 - (GameCanvas.lookupCos(n + 128) * 177 >> 14);

        graphics.setClip(0, 0, 240, 320);
        if (n13 == 1) {
            GameCanvas.drawPatternLine(graphics, n2 + n10, n3 + n11, n14 + n10, n15 + n11, Sprite.shadowFrame, true);
            GameCanvas.drawPatternLine(graphics, n2 + n12, n3 + n8, n14 + n12, n15 + n8, Sprite.shadowFrame, true);
            GameCanvas.drawPatternLine(graphics, n2 + n4, n3 + n5, n14 + n4, n15 + n5, Sprite.xTables[GameCanvas.skins[GameCanvas.currentPlayer]], true);
            if (b) {
                GameCanvas.drawPatternLine(graphics, n2 + n6, n3 + n7, n14 + n6, n15 + n7, Sprite.xTables[GameCanvas.skins[GameCanvas.currentPlayer]], true);
            }
            GameCanvas.drawPatternLine(graphics, n2, n3, n14, n15, Sprite.xTables[GameCanvas.skins[GameCanvas.currentPlayer]], true);
            return;
        }
        if (n13 == 2) {
            GameCanvas.drawPatternLine(graphics, n2 + n10, n3 + n11, n14 + n10, n15 + n11, Sprite.shadowFrame, true);
            GameCanvas.drawPatternLine(graphics, n2 + n12, n3 + n8, n14 + n12, n15 + n8, Sprite.shadowFrame, true);
            GameCanvas.drawPatternLine(graphics, n2 + n4, n3 + n5, n14 + n4, n15 + n5, Sprite.xTables[GameCanvas.skins[GameCanvas.currentPlayer]], true);
            if (b) {
                GameCanvas.drawPatternLine(graphics, n2 + n6, n3 + n7, n14 + n6, n15 + n7, Sprite.xTables[GameCanvas.skins[GameCanvas.currentPlayer]], true);
            }
            GameCanvas.drawPatternLine(graphics, n2, n3, n14, n15, Sprite.xTables[GameCanvas.skins[GameCanvas.currentPlayer]], true);
            return;
        }
        GameCanvas.drawPatternLine(graphics, n2 - n10, n3 - n11, n14 - n10, n15 - n11, Sprite.shadowFrame, true);
        GameCanvas.drawPatternLine(graphics, n2 - n12, n3 - n8, n14 - n12, n15 - n8, Sprite.shadowFrame, true);
        GameCanvas.drawPatternLine(graphics, n2 - n4, n3 - n5, n14 - n4, n15 - n5, Sprite.xTables[GameCanvas.skins[GameCanvas.currentPlayer]], true);
        if (b) {
            GameCanvas.drawPatternLine(graphics, n2 - n6, n3 - n7, n14 - n6, n15 - n7, Sprite.xTables[GameCanvas.skins[GameCanvas.currentPlayer]], true);
        }
        GameCanvas.drawPatternLine(graphics, n2, n3, n14, n15, Sprite.xTables[GameCanvas.skins[GameCanvas.currentPlayer]], true);
    }

    /**
     * Types without a case draw their current frame from the sprite set's parts.
     */
    final void drawFrame(final int n, final Graphics graphics) {
        switch (this.type) {
            case -1: {
                return;
            }
            case 16: {
                drawPanel(n, this.posX, this.posY, graphics);
                return;
            }
            case 24: {
                this.drawRotated(n, this.posX, this.posY, graphics);
                return;
            }
            case 27: {
                this.drawClipped(n, this.posX, this.posY, graphics);
                return;
            }
            case 39: {
                this.drawName(n, this.posX, this.posY, graphics);
                return;
            }
            case 41: {
                this.drawBar(graphics, 4473958, 10066380);
                return;
            }
            case 43: {
                drawStatic(n, this.posX, this.posY, graphics);
                return;
            }
            case 55: {
                this.drawLabel(n, this.posX, this.posY, graphics);
                return;
            }
            case 60: {
                this.drawStrip(n, this.posX, this.posY, graphics);
                return;
            }
            case 61: {
                this.drawBadge(n, this.posX, this.posY, graphics);
                return;
            }
            case 77: {
                this.drawCloud(n, this.posX, this.posY, graphics);
                return;
            }
            case 78: {
                this.drawBlackBars(graphics);
                return;
            }
            case 79: {
                this.drawText(n, this.posX, this.posY, graphics);
                return;
            }
            case 81: {
                this.drawBox(graphics);
                return;
            }
            case 82: {
                graphics.setClip(GameCanvas.viewRect[0], GameCanvas.viewRect[1] - 16, GameCanvas.viewRect[2], 16);
                graphics.drawImage(GameCanvas.getImage(60), 0, 0, 20);
                graphics.setClip(GameCanvas.viewRect[0], GameCanvas.viewRect[1] + GameCanvas.viewRect[3], GameCanvas.viewRect[2], 16);
                graphics.drawImage(GameCanvas.getImage(60), 0, 0, 20);
                return;
            }
            case 83: {
                this.drawWhenActive(graphics);
                return;
            }
            case 89: {
                GameCanvas.drawPulse(graphics, this.frame);
                return;
            }
            case 90: {
                this.drawNamed(graphics, n);
                return;
            }
            default: {
                this.drawParts(n, this.posX, this.posY, graphics);
            }
        }
    }
}
