import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J3 and J7: a quick match against the phone to its result and back to the main menu; a shot of
 * the player's aimed with the target keys, struck and judged; the computer's turn with the cue
 * ball in hand. Each case starts a quick match by keys from the main menu.
 */
public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Play.check("main menu", Play.toMainMenu());
    }

    @Before
    public void backToTheMenu() throws Exception {
        Play.check("main menu", toMenu());
    }

    @Test
    public void quickMatchWonShowsTheResultAndLeadsBackToTheMenu() throws Exception {
        Play.check("quick match", Play.menu(0, 40, 10000));
        assertEquals("quick match", 0, Play.num("gameType"));
        // Winning a frame by keys takes minutes: the frame is set where the player has potted the
        // whole group and the black lies before the bottom right pocket (the fields the rules keep).
        Play.set("breakDone", Boolean.TRUE);
        Play.set("openTable", Boolean.FALSE);
        int[] masks = (int[]) Host.get("playerMasks");
        masks[0] = masks[1] = 1 << 8;
        place(0, 85, 198);
        place(8, 105, 218);
        Play.check("aim", Play.tap(Host.FIRE, 9, 5000));
        aimAt(8);
        shoot(8000);
        Play.check("win screen", Play.play("7", 20000));
        assertEquals("the side that potted the black wins", 0, Play.num("winner"));
        assertEquals("the win music plays", 2, Play.num("currentSound"));
        // The result screen, an unlock screen for a first win, then "play again?".
        Play.check("play again?", Play.change(Host.FIRE));
        if (Host.top() == 64) {
            Play.check("play again?", Play.change(Host.FIRE));
        }
        assertEquals("play again?", 28, Play.num("dialogTextId"));
        Play.check("no", Play.select(1));
        Play.check("main menu", Play.tap(Host.FIRE, 37, 5000));
    }

    @Test
    public void whileTheCameraTracksAFrameRightOfTheClipDrawsNothingOfItsSheet() throws Exception {
        // A red sheet wider than its frame; the frame lies right of the clip.
        Image sheet = Image.createImage(200, 20);
        Graphics draw = sheet.getGraphics();
        draw.setColor(0xff0000);
        draw.fillRect(0, 0, 200, 20);
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        g.setClip(0, 0, 100, 100);
        Sprite sprite = new Sprite();
        sprite.image = sheet;
        GameCanvas.intersectClip = true;
        SpriteData.obtain(new byte[] {90, 0, 0, 0, 0}).drawFrameClipped(sprite, 120, 10, 100, 0, 50, 20, 0, g);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 50, 15, 1, 1);
        assertEquals("inside the clip", 0xffffff, pixel[0] & 0xffffff);
    }

    @Test
    public void playerPotsTheLastBallOfTheGroupAndPlaysOnAtTheBlack() throws Exception {
        Play.check("quick match", Play.menu(0, 40, 10000));
        // Clearing a group by keys takes minutes: the frame is set where the player's group is
        // down to ball 1, which lies before a pocket.
        Play.set("breakDone", Boolean.TRUE);
        Play.set("openTable", Boolean.FALSE);
        int[] masks = (int[]) Host.get("playerMasks");
        masks[0] = masks[1] = 1 << 1;
        place(0, 85, 198);
        place(1, 105, 218);
        Play.check("aim", Play.tap(Host.FIRE, 9, 5000));
        aimAt(1);
        shoot(8000);
        Play.check("the player aims again", Play.play("4 9", 20000));
        assertTrue("ball 1 is potted", ((Boolean) get(ball(1), "captured")).booleanValue());
        assertEquals("the turn stays", 0, Play.num("currentPlayer"));
        assertEquals("the black is the target", 1 << 8, masks[1]);
    }

    @Test
    public void computerTakesTheCueBallInHandAfterAFoulAndPlaysAPlannedShot() throws Exception {
        Play.check("quick match", Play.menu(0, 40, 10000));
        Play.set("breakDone", Boolean.TRUE);
        place(0, 124, 200);
        Play.check("aim", Play.tap(Host.FIRE, 9, 5000));
        // Half a turn: the cue ball runs down the side into the bottom right pocket, a foul.
        Host.press('#');
        assertTrue("aimed down", ((int[]) Host.get("shotVector"))[1] < 0);
        shoot(8000);
        Play.check("the computer places the cue ball", Play.play("4 43", 20000));
        assertEquals("the computer's turn", 1, Play.num("currentPlayer"));
        Play.check("the computer strikes", Play.waitTop(21, 20000));
        assertTrue("it plays a planned shot", Play.num("bestSlot") >= 0 && Play.num("bestScore") > 0);
        for (long end = System.currentTimeMillis() + 15000; Host.top() == 21 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue("the cue ball hit a ball", ((Boolean) Host.get("contactMade")).booleanValue());
    }

    /** Presses 3 (the previous ball) until the aim points at the ball. */
    private static void aimAt(int number) throws Exception {
        Object cue = ball(0);
        Object target = ball(number);
        for (int i = 0; i < 16; i++) {
            int[] aim = (int[]) Host.get("shotVector");
            long dx = ((Integer) get(target, "posX")).intValue() - ((Integer) get(cue, "posX")).intValue();
            long dy = ((Integer) get(target, "posY")).intValue() - ((Integer) get(cue, "posY")).intValue();
            if (aim[0] * dy == aim[1] * dx && aim[0] * dx + aim[1] * dy > 0) {
                return;
            }
            Host.press('3');
        }
        throw new AssertionError("the aim never pointed at ball " + number);
    }

    /** From the aim: FIRE opens the power gauge, FIRE takes it; the power is then written (0..16384). */
    static void shoot(int power) throws Exception {
        Play.check("power gauge", Play.tap(Host.FIRE, 17, 3000));
        Play.check("stroke", Play.tap(Host.FIRE, 18, 3000));
        Play.set("shotPower", Integer.valueOf(power));
    }

    /** Puts a ball at rest on screen pixel (x, y). */
    static void place(int number, int x, int y) throws Exception {
        Object actor = ball(number);
        set(actor, "posX", x << 14);
        set(actor, "posY", -y << 14);
        actor.getClass().getMethod("updateSprite").invoke(actor);
    }

    /** Leaves play through the pause menu (quit, yes) for the main menu. */
    static boolean toMenu() throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            int top = Host.top();
            if (top == 37) {
                Play.settle();
                return true;
            }
            if (top == 26) {
                Play.check("quit", Play.select(4) && Play.tap(Host.FIRE, 28, 3000) && Play.select(0));
                Play.tap(Host.FIRE, 37, 5000);
            } else if (top == 28 || top == 40) {
                Host.press(Host.FIRE);
            } else {
                Host.press(Host.RIGHT_SOFT);
            }
        }
        return false;
    }

    static Object ball(int number) throws Exception {
        return ((Object[]) Host.get("balls"))[number];
    }

    static Object get(Object actor, String name) throws Exception {
        Field field = actor.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(actor);
    }

    private static void set(Object actor, String name, int value) throws Exception {
        actor.getClass().getField(name).setInt(actor, value);
    }
}
