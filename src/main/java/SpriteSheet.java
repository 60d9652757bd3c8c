import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    public static SpriteSheet[] cache = new SpriteSheet[95];

    public int index; 		//Sheet index
    public short colorCount; 	//Number of frame entries
    public short rowCount; 	//Number of rows
    public short sequenceCount; //Number of chunks

    public byte[] palette;      //Three bytes per frame entry, width and height at +1 and +2
    public byte[] offsets;      //Two shorts per frame entry: source x and y offsets
    public byte[] rowInfo;      //Flag byte and span count for each row
    public byte[][] rows;        //Row spans, four bytes each
    public byte[][] chunks;      //Length-prefixed data chunks

    //Load sprite sheet from data
    public static SpriteSheet load(byte[] data)
    {
    	int index = (data[0] & 0xFF);

        if (index >= cache.length)
        {
            int newLength = cache.length << 1;

            if (index >= newLength)
            {
                newLength = index + 1;
            }

            SpriteSheet[] newCache = new SpriteSheet[newLength];

            System.arraycopy(cache, 0, newCache, 0, cache.length);

            cache = newCache;
        }

        if (cache[index] == null)
        {
            cache[index] = new SpriteSheet();

            cache[index].parse(data);
        }

        return cache[index];
    }


    //Draw sprite frame to graphics
    public  void drawFrameClipped(Sprite sprite, int x, int y, int ox, int oy, int w, int h, int transform, Graphics g)
    {
        if (x < 0)
    	{
    		if ((w += x) <= 0)
            {
                return;
            }

    		//Bit 0: mirrored horizontally
    		if ((transform & 1) == 0)
            {
                ox -= x;
            }

    		x = 0;
    	}

    	if (y < 0)
    	{
    		if ((h += y) <= 0)
            {
                return;
            }

    		//Bit 1: mirrored vertically
    		if ((transform & 2) == 0)
            {
                oy -= y;
            }

    		y = 0;
    	}

        if (GameCanvas.intersectClip)
        {
            GameCanvas.clipRect[0] = g.getClipX();
            GameCanvas.clipRect[1] = g.getClipY();
            GameCanvas.clipRect[2] = g.getClipWidth();
            GameCanvas.clipRect[3] = g.getClipHeight();

        	int right = x + w;
        	int bottom = y + h;

        	int clipRight = GameCanvas.clipRect[0] + GameCanvas.clipRect[2];
        	int clipBottom = GameCanvas.clipRect[1] + GameCanvas.clipRect[3];

        	//Intersect the frame area with the current clip
        	int clipX = (x > GameCanvas.clipRect[0]) ? x : GameCanvas.clipRect[0];
        	int clipY = (y > GameCanvas.clipRect[1]) ? y : GameCanvas.clipRect[1];

        	g.setClip(clipX,
        			clipY,
        			(right < clipRight) ? right - clipX : clipRight - clipX,
        			(bottom < clipBottom) ? bottom - clipY : clipBottom - clipY);

        	if (g.getClipWidth() <= 0 || g.getClipHeight() <= 0)
        	{
        		return;
        	}
        }
        else
        {
        	g.setClip(x, y, w, h);
        }

        Image frame = sprite.mirroredImage(transform & 15);

        if ((transform & 3) != 0)
        {
	        int width = frame.getWidth();
	        int height = frame.getHeight();

	        if ((transform & 1) != 0)
	        {
                ox = width - ox - w;
            }

        	if ((transform & 2) != 0)
        	{
                oy = height - oy - h;
            }
        }

        g.drawImage(frame,
        		x - ox,
        		y - oy,
        		Graphics.LEFT | Graphics.TOP);
    }

    //Draw sprite frame to graphics
    public void drawFrame(Sprite sprite, int frameNumber, int x, int y, int transform, Graphics g)
    {
        int ox = GameCanvas.readShortLE(cache[index].offsets, frameNumber << 2);
        int oy = GameCanvas.readShortLE(cache[index].offsets, (frameNumber << 2) + 2);
        int w = cache[index].palette[frameNumber * 3 + 1] & 0xFF;
        int h = cache[index].palette[frameNumber * 3 + 2] & 0xFF;

        drawFrameClipped(sprite, x, y, ox, oy, w, h, transform, g);
    }

    //Parse sheet format
    public void parse(byte[] sheetData)
    {
    	int offset = 0;

        //Get header
        index = sheetData[0] & 0xFF;
        colorCount = (short) (sheetData[2] & 0xFF);
        rowCount = (short) (sheetData[3] & 0xFF);
        sequenceCount = (short) (sheetData[4] & 0xFF);

        //Create frame entries and their offsets
        palette = new byte[colorCount * 3];
        offsets = new byte[colorCount << 2];

        offset += 3 + 2;

        //Read frame entries and offsets
        for (int i = 0; i < colorCount; ++i)
        {
            int base = i * 3;
            palette[base] = sheetData[offset++];
            palette[base + 1] = sheetData[offset++];
            palette[base + 2] = sheetData[offset++];
            //Two shorts overlapped as bytes
            System.arraycopy(sheetData, offset, offsets, i << 2, 4);

            offset += 4;
        }

        //Create temp variable to track cursor
        int currentOffset = offset;

        //Create row data
        rows = new byte[rowCount][];
        rowInfo = new byte[rowCount << 1];

        //Iterate to pick up data
        for (int row = 0; row < rowCount; ++row)
        {
        	byte flags = sheetData[currentOffset];

            //Flag byte
            rowInfo[row << 1] = sheetData[currentOffset++];

            //Span count
            rowInfo[(row << 1) + 1] = sheetData[currentOffset++];

            //High bit set: four extra bytes follow and are skipped
            if ((flags & 0x80) != 0)
            {
                currentOffset += 4;
            }

            rows[row] = new byte[(SpriteSheet.cache[index].rowInfo[(row << 1) + 1] & 0xFF) << 2];

            int rowSpans = rowInfo[(row << 1) + 1] & 0xFF;

            for (int i = 0; i < rowSpans; ++i)
            {
                System.arraycopy(sheetData, currentOffset, rows[row], i << 2, 4);

                currentOffset += 4;
            }
        }

        //Store current offset
        offset = currentOffset;

        //Read chunks
        chunks = new byte[sequenceCount][];

        for (int chunk = 0; chunk < sequenceCount; ++chunk)
        {
            //Get chunk length
            int length = (sheetData[offset] & 0xFF) + 1;

            //Copy chunk data
            chunks[chunk] = new byte[length];

            System.arraycopy(sheetData, offset, chunks[chunk], 0, length);

            //Move on to next chunk
            offset += length;
        }
    }

	private SpriteSheet() {}
}
