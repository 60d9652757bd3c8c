import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    static int[] colorTable;

    static int baseTick;

    static int frameCount;

    static boolean paused2;

    static int pressedKeys;

    static int heldKeys;

    static int frameTimer2;

    public static int loadState;

    int itemCount;

    int[] menuPositions;

    static int[] pageOffsets;

    static Graphics screenGraphics;

    static Image backgroundImage;

    static int animFrame;

    static int cameraY;

    boolean dirty;

    static boolean finished;

    static boolean gameOver;

    static boolean dirty2;

    static boolean inMenu;

    static boolean debugMode2;

    static boolean easyMode;

    static boolean initialized;

    boolean menuDirty;

    static boolean needsRedraw;

    volatile boolean running;

    static boolean hasSfx;

    static boolean flipY;

    static boolean hasPendingLoad;

    static boolean pendingOverlay;

    static boolean clipEnabled;

    static long lastTime;

    static long holdStart;

    static long accumulatedPause;

    static int offsetX;

    static int offsetY;

    static int frameDelta;

    static long lastFrameTime;

    private static int frameTimer;

    final void initKeyMap()
    {
        setFlag(94);
        setFlag(134);
        setFlag(61);
        setFlag(135);
        setFlag(95);
        setFlag(97);
        setFlag(71);

        for (int i2 = 67; i2 <= 72; i2++)
            initScreen(i2);

        initScreen(91);
         
        loadResources(-1);
        initialized = true;

    }

    static final int[] copyPair(int[] src)
    {
        return (new int[] { src[0], src[1] });
    }

    static final int[] makePair(int i1, int i2)
    {
        return (new int[] { i1, i2 });
    }

    public final void paint(Graphics g)
    {
        // running is set while a frame is drawn, so a repaint that arrives during drawing, or
        // while paused, is dropped.
        if (running || GameMidlet.paused)
            return;

        try
        {

            // Once showNotify raises this flag, the next paint only clears it and yields, which
            // skips one frame.
            if (GameMidlet.initialized)
            {
                GameMidlet.initialized = false;
                Thread.yield();
                return;
            }

            running = true;
            try
            {
                waitFrame();
                processEvents(true);
                runStateEvent(menuPositions[itemCount], 1, true);
            }
            catch (Exception exception)
            {
            }
            try
            {
                // Layers are drawn into the off-screen buffer before that buffer is copied to the
                // screen. Layers drawn straight onto g come after the copy, so they appear on top.
                Sprite.drawLayers(null, true);
                Sprite.drawLayers(screenGraphics, true);

                if (clipEnabled)
                    g.setClip(10 + offsetX, 8 + offsetY, 127, 312);

                // Anchor 20 is TOP|LEFT.
                g.drawImage(backgroundImage, animFrame, cameraY, 20);

            }
            catch (Exception exception1)
            {
            }
            try
            {
                Sprite.drawLayers(null, false);
                Sprite.drawLayers(g, false);

            }
            catch (Exception exception2)
            {
            }
            flipY = false;

            try
            {
                if (menuPositions[itemCount] == 2)
                {
                    // This resets the clip to the full 240x320 screen so the text is not cut by
                    // the narrower clip above.
                    g.setClip(0, 0, 240, 320);

                    g.setColor(16777215);
                    g.setFont(Font.getFont(0, 0, 8));
                    // Anchor 17 is TOP|HCENTER, which centres the text on x=120.
                    g.drawString("Loading", 120, 290, 17);
                }
                if (pendingOverlay)
                {
                    drawFrame(g);
                    pendingOverlay = false;
                }
            }
            catch (Exception exception5)
            {
            }

            if (GameMidlet.initialized)
            {
                GameMidlet.initialized = false;
                running = false;
                return;
            }
        }
        catch (Exception exception6)
        {
        }

        running = false;
    }

    public final void pressKey(int keyCode)
    {
        pushEvent(flagForKey(keyCode), 1);
    }

    static final int readIntBE(byte[] data, int pos)
    {
        // Masking each byte with 255 stops sign extension. Bytes 0x12 0x34 0x56 0x78 give
        // 0x12345678. pos+3 must be inside data.
        return (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | (data[pos + 3] & 255) << 0;
    }

    static final int readShortLE(byte[] data, int pos)
    {
        // The result is unsigned, 0..65535. Bytes 0x34 0x12 give 0x1234.
        return (data[pos] & 255) << 0 | (data[pos + 1] & 255) << 8;
    }

    /**
     * Sine from a quarter-wave table; the angle has 256 steps per full turn.
     */
    static final int lookupSin(int idx)
    {
        // The angle wraps to 0..255 and each quadrant mirrors or negates the table, so pageOffsets
        // needs indices 0..64. For example, idx 200 gives s 200, which returns -pageOffsets[56].
        int s = idx & 0xff;
        if (s < 64)
            return pageOffsets[s];
        if (s < 128)
            return pageOffsets[128 - s];
        if (s < 192)
            return -pageOffsets[s - 128];
        else
            return -pageOffsets[256 - s];
    }

    static final int lookupCos(int idx)
    {
        return sinInterp(0x100000 - idx);
    }

    /**
     * Main loop: repaints each frame and sleeps briefly after every 2000 ms of frame time.
     */
    public final void run()
    {
        while (dirty && GameMidlet.instance != null)
        {

            if (running)
                Thread.yield();

            GameMidlet.instance.started = true;
            lastFrameTime = System.currentTimeMillis();

            if (!GameMidlet.instance.started)
                continue;

            if (GameMidlet.paused)
            {
                try
                {
                    Thread.sleep(200L);
                }
                catch (Exception exception)
                {

                }

                continue;
            }
            long currentTime;
            frameDelta = (int) ((currentTime = System.currentTimeMillis()) - lastFrameTime);

            // Clamping to at least 40 ms means every frame uses up at least 40 ms of the 2000 ms
            // budget, so the 55 ms sleep comes after at most 50 frames.
            if (frameDelta < 40)
                frameDelta = 40;
            lastFrameTime = currentTime;

            repaint();
            serviceRepaints();

            frameTimer -= frameDelta;

            if (frameTimer <= 0)
            {
                frameTimer = 2000;
                try
                {
                    Thread.sleep(55L);
                }
                catch (Exception _ex)
                {
                }
            }

        }

        if (GameMidlet.instance != null)
            GameMidlet.instance.destroyApp(true);
    }

    public final void showNotify()
    {
        if (menuDirty)
        {
            GameMidlet.initialized = true;
            GameMidlet.paused = false;
            holdStart = -1L;
            frameCount = baseTick;
            pressedKeys = 0;
            heldKeys = 0;
            frameTimer2 = 0;
            pressedKeys ^= pressedKeys;

            // This shifts the stored time by the time elapsed since lastTime. For example, 5000
            // with lastTime 10000 and now 13000 becomes 8000. A value of 0 is left as it is.
            if (accumulatedPause != 0L)
                accumulatedPause = (accumulatedPause - lastTime) + System.currentTimeMillis();

        }
    }

    public final void activate()
    {
        // Return from paused state back to the game canvas
        if (GameMidlet.paused)
            Display.getDisplay(GameMidlet.instance).setCurrent(this);

        // First-time initialisation: create the off-screen buffer and tables
        if (backgroundImage == null)
        {
            backgroundImage = Image.createImage(240, 320);
            screenGraphics = backgroundImage.getGraphics();
            initTables();
            itemCount = 0;
            // paint reads menuPositions[itemCount], so slot 0 must be set before the first state
            // event runs.
            menuPositions[0] = 0;
            runStateEvent(0, 0, false);
        }
        GameMidlet.paused = false;
        menuDirty = true;
        repaint();
    }

}
