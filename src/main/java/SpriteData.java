/*
 * Parses packed sprite definitions into per-id objects kept in a static cache, and draws one frame
 * of a sprite image through a clip. obtain stores a new object under the id from the first data
 * byte before parsing it, because parse and drawFrame read tables through cache[index] rather than
 * this. drawFrame looks up a frame's source position and size for drawFrameClipped, which trims
 * the region to the screen and clip, then draws the whole image offset so only that region shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteData {

    short sectionCount;
    short layerCount;
    short frameCount;
    int index;
    byte sections[][];
    byte layerTable[];
    byte layerFrames[][];
    byte frameRects[];
    byte frameInfo[];
    static SpriteData cache[] = new SpriteData[95];

    private SpriteData() {
    }

    final void drawFrame(Sprite sprite, int frame, int screenX, int screenY, int flipFlags, Graphics g) {
        // Frame f's x and y are the shorts at bytes 4f and 4f+2 of frameRects; its width and
        // height are unsigned bytes 1 and 2 of its three-byte info record.
        drawFrameClipped(sprite, screenX, screenY, GameCanvas.readShortLE(cache[index].frameRects, frame << 2), GameCanvas.readShortLE(cache[index].frameRects, (frame << 2) + 2),
                cache[index].frameInfo[frame * 3 + 1] & 0xff, cache[index].frameInfo[frame * 3 + 2] & 0xff, flipFlags, g);
    }

    final void drawFrameClipped(Sprite sprite, int screenX, int screenY, int regionX, int regionY, int regionW, int regionH, int flipFlags, Graphics g) {
        // Trimming the left edge: screenX -3 with regionX 10 and width 8 gives width 5, regionX
        // 13, screenX 0; a mirrored region keeps regionX, since the mirror step below then drops
        // the other side.
        if (screenX < 0) {
            regionW += screenX;
            if (regionW <= 0) {
                return;
            }
            if ((flipFlags & 1) == 0) {
                regionX -= screenX;
            }
            screenX = 0;
        }

        if (screenY < 0) {
            regionH += screenY;
            if (regionH <= 0) {
                return;
            }
            if ((flipFlags & 2) == 0) {
                regionY -= screenY;
            }
            screenY = 0;
        }
        int right;
        int bottom;
        int clipRight;
        int clipBottom;
        // In both branches the graphics clip stays changed after the call returns.
        if (GameCanvas.intersectClip) {
            // intersect the frame rectangle with the current clip
            GameCanvas.clipRect[0] = g.getClipX();
            GameCanvas.clipRect[1] = g.getClipY();
            GameCanvas.clipRect[2] = g.getClipWidth();
            GameCanvas.clipRect[3] = g.getClipHeight();
            right = screenX + regionW;
            bottom = screenY + regionH;
            clipRight = GameCanvas.clipRect[0] + GameCanvas.clipRect[2];
            clipBottom = GameCanvas.clipRect[1] + GameCanvas.clipRect[3];
            int clipX = screenX > GameCanvas.clipRect[0] ? screenX : GameCanvas.clipRect[0];
            int clipY = screenY > GameCanvas.clipRect[1] ? screenY : GameCanvas.clipRect[1];
            g.setClip(clipX, clipY, right < clipRight ? right - clipX : clipRight - clipX, bottom < clipBottom ? bottom - clipY : clipBottom - clipY);
            if (g.getClipWidth() <= 0 || g.getClipHeight() <= 0) {
                return;
            }
        } else {
            g.setClip(screenX, screenY, regionW, regionH);
        }
        Image image = sprite.image;
        int transform = 0;
        // Region coordinates are mirrored into the transformed image (width 64, x 10, w 8 gives x
        // 46); transform values 2, 1 and 3 are MIDP's mirror, mirror-rotate-180 and rotate-180.
        if ((flipFlags & 1) != 0) {
            regionX = image.getWidth() - regionX - regionW;
            transform = 2;
        }
        if ((flipFlags & 2) != 0) {
            regionY = image.getHeight() - regionY - regionH;
            transform |= 1;
        }
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, screenX - regionX, screenY - regionY, Graphics.TOP | Graphics.LEFT);
    }

    final void parse(byte data[]) {
        index = data[0] & 0xff;
        frameCount = (short) (data[2] & 0xff);
        layerCount = (short) (data[3] & 0xff);
        sectionCount = (short) (data[4] & 0xff);
        frameInfo = new byte[frameCount * 3];
        frameRects = new byte[frameCount << 2];
        // Frame records follow a five-byte header; each is three info bytes then four rect bytes.
        int pos = 5;
        int base;
        for (int i = 0; i < frameCount; i++) {
            base = i * 3;
            frameInfo[base] = data[pos++];
            frameInfo[base + 1] = data[pos++];
            frameInfo[base + 2] = data[pos++];
            System.arraycopy(data, pos, frameRects, i << 2, 4);
            pos += 4;
        }

        layerFrames = new byte[layerCount][];
        layerTable = new byte[layerCount << 1];
        for (int j = 0; j < layerCount; j++) {
            // Each layer has a flags byte and a frame count; bit 0x80 marks four bytes that are
            // skipped, then four bytes per frame follow.
            byte flags = data[pos];
            base = j << 1;
            layerTable[base] = data[pos++];
            layerTable[base + 1] = data[pos++];
            if ((flags & 0x80) != 0) {
                pos += 4;
            }
            layerFrames[j] = new byte[(cache[index].layerTable[(j << 1) + 1] & 0xff) << 2];
            int layerFrameCount = layerTable[base + 1] & 0xff;
            for (int entry = 0; entry < layerFrameCount; entry++) {
                System.arraycopy(data, pos, layerFrames[j], entry << 2, 4);
                pos += 4;
            }
        }

        sections = new byte[sectionCount][];
        for (int k = 0; k < sectionCount; k++) {
            int size;
            // Each section is a length byte L followed by L bytes, stored together with the length
            // byte, so size is L+1.
            sections[k] = new byte[size = (data[pos] & 0xff) + 1];
            System.arraycopy(data, pos, sections[k], 0, size);
            pos += size;
        }
    }

    static final SpriteData obtain(byte data[]) {
        int id;
        if ((id = data[0] & 0xff) >= cache.length) {
            // Doubles, or grows to id+1 when doubling is too small: id 200 with length 95 gives
            // 201.
            int newLength = cache.length << 1;
            if (id >= newLength) {
                newLength = id + 1;
            }
            SpriteData grown[] = new SpriteData[newLength];
            System.arraycopy(cache, 0, grown, 0, cache.length);
            cache = grown;
        }
        // An id parsed once is returned as is on later calls, even if their data differs.
        if (cache[id] == null) {
            cache[id] = new SpriteData();
            cache[id].parse(data);
        }
        return cache[id];
    }
}
