import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1: splash, loading, the sound prompt, the title and the main menu. */
public class StartTest {

    @Test
    public void keysLeadFromTheSoundPromptThroughTheTitleToTheMainMenu() throws Exception {
        Host.start();
        assertTrue("sound prompt", Host.waitFor(1, 15000));
        Host.press(Host.FIRE);
        assertTrue("title", Host.waitFor(74, 3000));
        Host.press(Host.FIRE);
        assertTrue("main menu", Host.waitFor(37, 3000));
    }
}
