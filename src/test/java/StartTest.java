import static org.junit.Assert.assertTrue;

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
}
