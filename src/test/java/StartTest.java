import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** J1: splash, loading, the sound prompt, the title and the main menu. */
public class StartTest {

    @Test
    public void keysLeadFromTheSoundPromptThroughTheTitleToTheMainMenu() throws Exception {
        Host.start();
        assertTrue("sound prompt", Host.waitFor(1, 15000));
        assertTrue("title", Play.tap(Host.FIRE, 74, 3000));
        assertTrue("main menu", Play.tap(Host.FIRE, 37, 3000));
    }

    @Test
    public void spriteDataWithALayerOf128FramesOrMoreIsReadWhole() {
        // Header: id, a byte, no frames, one layer, one section. The layer holds 200 parts of four
        // bytes; the two-byte section follows them.
        byte[] data = new byte[5 + 2 + 800 + 2];
        data[0] = 90;
        data[3] = 1;
        data[4] = 1;
        data[6] = (byte) 200;
        Arrays.fill(data, 7, 807, (byte) 5);
        data[807] = 1;
        data[808] = 7;
        SpriteData sprites = SpriteData.obtain(data);
        assertEquals("last part", 5, sprites.layerFrames[0][799]);
        assertArrayEquals("section", new byte[] {1, 7}, sprites.sections[0]);
    }
}
