/*
 * Opens lesson 1 from the main menu and checks, through reflected game fields, its lesson number,
 * its title and first step, the result dialog and miss message after a shot, a second try, and the
 * way back to the lesson list.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** J10 lessons: a lesson from the menu sets up its table, shows its messages, judges the shot by its rule state. */
public class LessonsTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Play.check("main menu", Play.toMainMenu());
    }

    @Test
    public void aMissedLessonShotIsJudgedAndLeadsBackToTheLessonList() throws Exception {
        Play.check("lesson list", Play.menu(9, 38, 3000));
        Play.check("lesson 1 chosen", Play.select(1));
        Play.check("lesson 1", Play.change(Host.FIRE) && Play.waitBase(56, 8000));
        assertEquals(1, Play.num("lesson"));
        Play.check("lesson messages", Play.waitTop(40, 5000));
        assertEquals("the lesson's title and first step", "[Combination, Pot ball 3 by hitting ball 1 into it., null, null]",
                Arrays.toString((String[]) Host.get("messageTexts")));
        // The default aim and power are expected to miss here, as the asserted miss message shows.
        Play.check("shot judged", Play.shootUntilDialog());
        assertEquals("result dialog", 24, Play.num("dialogTextId"));
        assertEquals("the lesson's miss message", "Missed. Try again.", ((String[]) Host.get("messageTexts"))[2]);
        Play.check("again", Play.change(Host.FIRE));
        Play.check("the same lesson again, judged again", Play.waitBase(56, 5000) && Play.shootUntilDialog());
        // The dialog's second option leads back to the lesson list.
        Play.check("lesson list", Play.select(1) && Play.tap(Host.FIRE, 38, 3000));
    }
}
