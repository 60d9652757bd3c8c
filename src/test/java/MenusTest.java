/*
 * Exercises the main menu's help, about, options and exit items by keys, and reads game fields by
 * reflection to check each screen. Tests run in name order because they share one game. Each test
 * returns to the main menu with the wheel turned back to item 0, which choose assumes. The last
 * test exits and restarts to find the options set earlier read back from the in-memory records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** J13 help, J15 about, J12 options and J18 exit from the main menu; the options come back after a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        toMainMenu();
    }

    static void toMainMenu() throws Exception {
        Play.check("main menu", Play.toMainMenu());
        Thread.sleep(300);
    }

    /** Turns the wheel from item 0 to the item and confirms it until state is on top; the wheel has 10 items. */
    static void choose(int item, int state) throws Exception {
        // Turns the shorter way round the ten items: item 6 takes four UP presses, and item 5
        // takes five DOWN presses.
        for (int i = 0; i < (item <= 5 ? item : 10 - item); i++) {
            Host.press(item <= 5 ? Host.DOWN : Host.UP);
        }
        // Checking the wheel before FIRE makes a lost key press fail here instead of opening
        // another item.
        assertEquals("wheel", item, Host.get("menuSelection"));
        Play.check("item " + item, Play.tap(Host.FIRE, state, 3000));
    }

    /** Back in the main menu, the wheel rebuilt on item 0 after the menu chosen from it is left. */
    static void backInMainMenu(int item) throws Exception {
        assertTrue("main menu", Host.waitFor(37, 3000));
        // The second look after half a second makes sure the main menu stayed on top rather than
        // only being passed through.
        Thread.sleep(500);
        assertEquals("still the main menu", 37, Host.top());
        assertEquals("wheel on the item left", item, Host.get("menuSelection"));
        // Turns the wheel back to item 0 the opposite way, so the next test's choose starts from
        // there.
        for (int i = 0; i < (item <= 5 ? item : 10 - item); i++) {
            Host.press(item <= 5 ? Host.UP : Host.DOWN);
        }
    }

    static String[] pages() throws Exception {
        return (String[]) Host.get("pages");
    }

    /** The menu cursor stands one pixel below the selected row. */
    static void assertCursorOnSelection() throws Exception {
        // menuSelection indexes menuButtons, and the cursor's posY must be that row's posY plus
        // one.
        Object row = ((Object[]) Host.get("menuButtons"))[(Integer) Host.get("menuSelection")];
        Field posY = row.getClass().getDeclaredField("posY");
        posY.setAccessible(true);
        assertEquals("cursor on the selected row", posY.getInt(row) + 1, posY.getInt(Host.get("menuCursor")));
    }

    static boolean playing(Object clip) throws Exception {
        // A clip never loaded counts as silent.
        if (clip == null) {
            return false;
        }
        Field playing = clip.getClass().getDeclaredField("playing");
        playing.setAccessible(true);
        return (Boolean) playing.get(clip);
    }

    @Test
    public void a_helpPagesTheControlsAndShowsTheRulesOfTheChosenSetAndTheExtraPage() throws Exception {
        choose(6, 29);
        Host.press(Host.FIRE);
        assertEquals("text", 69, Host.top());
        assertEquals(Host.get("textTitle"), "Controls");
        assertEquals("two pages", 2, Host.get("pageCount"));
        Host.press(Host.DOWN);
        assertEquals("second page", 1, Host.get("page"));
        assertTrue(pages()[1].startsWith("Menus:"));
        Host.press(Host.UP);
        assertEquals("first page", 0, Host.get("page"));
        Host.press(Host.LEFT_SOFT);
        assertEquals("help menu", 29, Host.top());
        // Two DOWN presses reach the help menu's third row, whose text is titled Scoring.
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals("Scoring", Host.get("textTitle"));
        Host.press(Host.LEFT_SOFT);
        // Leaving a text resets the help cursor to its first row, so a single DOWN then reaches
        // the rule sets.
        assertEquals("help menu, cursor on its first row", 0, Host.get("menuSelection"));
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals("rule sets", 36, Host.top());
        // The second rule set's text is the UK 8-ball rules.
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals("text", 69, Host.top());
        assertEquals("UK 8-ball rules", Host.get("textTitle"));
        assertTrue(pages()[0].startsWith("Pot all balls of your colour"));
        Host.press(Host.LEFT_SOFT);
        assertEquals("rule sets", 36, Host.top());
        Host.press(Host.LEFT_SOFT);
        backInMainMenu(6);
    }

    @Test
    public void b_aboutShowsTheVersionOfTheSuite() throws Exception {
        choose(7, 66);
        // The version comes from the JAD property and must appear on the about screen's second
        // page.
        String version = MIDletBridge.getCurrentMIDlet().getAppProperty("MIDlet-Version");
        assertEquals("1.0.0", version);
        assertEquals("Version " + version, pages()[1]);
        Host.press(Host.LEFT_SOFT);
        backInMainMenu(7);
    }

    @Test
    public void c_optionsSwitchSoundAndVibrationAndPickOnlyUnlockedSkins() throws Exception {
        // Cue skins are unlocked by career wins; skin 3 is unlocked here by hand.
        Object game = MIDletBridge.getCurrentMIDlet().getClass().getField("game").get(null);
        Field mask = game.getClass().getDeclaredField("skinUnlockMask");
        mask.setAccessible(true);
        // The mask field is static, so setInt takes null; 1 | 1 << 3 is 9, which unlocks skins 0
        // and 3 only.
        mask.setInt(null, 1 | 1 << 3);
        assertTrue("menu music plays", playing(((Object[]) Host.get("soundClips"))[0]));
        choose(5, 38);
        // FIRE on the first row switches sound off, and every sound clip must then stop.
        Host.press(Host.FIRE);
        assertEquals("sound off", Boolean.FALSE, Host.get("soundChoice"));
        for (Object clip : (Object[]) Host.get("soundClips")) {
            assertFalse("no sound plays", playing(clip));
        }
        Host.press(Host.DOWN);
        assertCursorOnSelection();
        // The second row switches the field musicOn, which the test checks as the vibration
        // option.
        Host.press(Host.FIRE);
        assertEquals("vibration off", Boolean.FALSE, Host.get("musicOn"));
        Host.press(Host.DOWN);
        // Each RIGHT moves one skin on. Skin 1 is locked, so the chosen skin stays 0, and two more
        // presses reach skin 3, which is taken because it is unlocked.
        Host.press(Host.RIGHT);
        assertEquals("skin 1 is only shown: it is locked", 0, ((int[]) Host.get("skins"))[0]);
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        assertEquals("skin 3 is taken", 3, ((int[]) Host.get("skins"))[0]);
        Host.press(Host.LEFT_SOFT);
        backInMainMenu(5);
    }

    @Test
    public void d_exitAnsweredNoKeepsTheGame() throws Exception {
        choose(8, 28);
        // Item 8 opens the exit dialog with text 29, and No is preselected as option 1.
        assertEquals("exit dialog", 29, Host.get("dialogTextId"));
        assertEquals("no is chosen first", 1, Host.get("menuSelection"));
        Play.check("no", Play.tap(Host.FIRE, 37, 3000));
        backInMainMenu(8);
        assertEquals("the game runs", "GameMidlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }

    @Test
    public void e_exitEndsTheGameAndARestartReadsTheOptionsBack() throws Exception {
        choose(8, 28);
        // UP moves to option 0, which ends the game; the test then waits for state -1 on top.
        Host.press(Host.UP);
        Play.check("the game has ended", Play.change(Host.FIRE) && Host.waitFor(-1, 5000));
        // The host starts its own launcher only when the MIDlet has told it notifyDestroyed.
        assertTrue("destroyed", MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        assertEquals("the game loop has ended", Boolean.FALSE, Host.get("running"));
        // restart keeps the in-memory record store, so the vibration and skin chosen in the
        // options test come back.
        Host.restart();
        toMainMenu();
        assertEquals("vibration read back", Boolean.FALSE, Host.get("musicOn"));
        assertEquals("skin read back", 3, ((int[]) Host.get("skins"))[0]);
    }
}
