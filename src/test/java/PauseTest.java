/*
 * Starts one quick match and drives its pause menu by keys: pausing and resuming, the host hiding
 * and showing the game, help reached from the pause menu, and quitting to the main menu. Tests run
 * in name order on the same match. Each test leaves the game aiming, except the quit test, which
 * leaves the main menu that the last test starts from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** J11: the pause menu of a quick match, the phone hiding and showing the game, and quitting to the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    @BeforeClass
    public static void startAQuickMatch() throws Exception {
        Host.start();
        Play.check("main menu", Play.toMainMenu());
        Play.check("quick match", Play.tap(Host.FIRE, 40, 10000));
        // For up to 15 seconds, LEFT is pressed whenever state 40 is on top, until aiming (9) is
        // reached.
        for (long end = System.currentTimeMillis() + 15000; Host.top() != 9 && System.currentTimeMillis() < end; ) {
            if (Host.top() == 40) {
                Host.press(Host.LEFT);
            } else {
                Thread.sleep(100);
            }
        }
        assertEquals("aiming", 9, Host.top());
    }

    @Test
    public void a_theRightKeyPausesAndResumeGoesBackToAiming() throws Exception {
        Host.press(Host.RIGHT_SOFT);
        assertEquals("pause menu", 26, Host.top());
        Host.press(Host.FIRE);
        assertEquals("resumed", 9, Host.top());
    }

    @Test
    public void b_hidingTheGameStopsItAndShowingItAgainBringsThePauseMenu() throws Exception {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        // Showing another screen and calling pauseApp imitates the phone hiding the game.
        midlet.getDisplayAccess().setCurrent(new Form("Call"));
        midlet.pauseApp();
        Thread.sleep(300);
        // The tick is read after the pause has taken effect; if it is unchanged half a second
        // later, no frame ran.
        Object tick = Host.get("tick");
        Thread.sleep(500);
        assertEquals("no frames while hidden", tick, Host.get("tick"));
        midlet.startApp();
        // startApp must bring up the pause menu rather than go straight back to play.
        assertTrue("pause menu on return", Host.waitFor(26, 2000));
        Host.press(Host.LEFT_SOFT);
        assertEquals("resumed", 9, Host.top());
        tick = Host.get("tick");
        Thread.sleep(300);
        assertTrue("frames run again", !tick.equals(Host.get("tick")));
    }

    @Test
    public void c_helpFromPauseShowsTheRulesOfTheSetInPlay() throws Exception {
        Host.press(Host.RIGHT_SOFT);
        // The help item is the pause menu's third row.
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals("help menu", 29, Host.top());
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals("text", 69, Host.top());
        String[] titles = {"8-ball rules", "UK 8-ball rules", "9-ball rules"};
        // ruleSet 0, 1 or 2 indexes the title list, so the text must belong to the rule set in
        // play.
        assertEquals(titles[(Integer) Host.get("ruleSet")], Host.get("textTitle"));
        Host.press(Host.LEFT_SOFT);
        assertEquals("help menu", 29, Host.top());
        Host.press(Host.LEFT_SOFT);
        assertEquals("pause menu", 26, Host.top());
        Host.press(Host.LEFT_SOFT);
        assertEquals("resumed", 9, Host.top());
    }

    @Test
    public void d_mainMenuFromPauseAsksThenQuitsWithTheMenuMusicOn() throws Exception {
        Host.press(Host.RIGHT_SOFT);
        // Four DOWN presses reach the fifth row, which asks before quitting with dialog text 26.
        for (int i = 0; i < 4; i++) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
        assertEquals("dialog", 28, Host.top());
        assertEquals("quit dialog", 26, Host.get("dialogTextId"));
        // UP selects the first option, the one that quits.
        Host.press(Host.UP);
        assertTrue("main menu", Play.tap(Host.FIRE, 37, 3000));
        Thread.sleep(300);
        assertEquals("sound still on", Boolean.TRUE, Host.get("soundChoice"));
        Object music = ((Object[]) Host.get("soundClips"))[0];
        assertTrue("menu music loaded", music != null);
        Field playing = music.getClass().getDeclaredField("playing");
        playing.setAccessible(true);
        assertEquals("menu music plays", Boolean.TRUE, playing.get(music));
    }

    @Test
    public void e_theMenuHelpStillShowsRulesAfterAHelpVisitInPlay() throws Exception {
        // The quit left the wheel on item 0; four UP presses turn it the short way round to item
        // 6, help.
        for (int i = 0; i < 4; i++) {
            Host.press(Host.UP);
        }
        assertTrue("help menu", Play.tap(Host.FIRE, 29, 3000));
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals("rule sets", 36, Host.top());
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals("text", 69, Host.top());
        // Choosing the second set must show its own rules, not those of the match that was left.
        assertEquals("UK 8-ball rules", Host.get("textTitle"));
    }
}
