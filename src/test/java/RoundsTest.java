import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** J9 challenge rounds: the open rounds, a round judged by its own target and shots, a retry, a win and the next round. */
public class RoundsTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Play.check("main menu", Play.toMainMenu());
    }

    static List messages() throws Exception {
        return Arrays.asList((String[]) Host.get("messageTexts"));
    }

    @Test
    public void aMissedRoundIsRetriedAndAWonRoundOpensTheNext() throws Exception {
        Play.check("round list", Play.menu(3, 38, 3000));
        assertEquals("rounds 0-5 are open at first", 6, Play.num("roundCount"));
        Play.check("warm-up lessons", Play.change(Host.FIRE) && Play.missWarmUp());
        Play.check("round 0", Play.play("5 9", 20000));
        assertEquals(0, Play.num("round"));
        assertEquals("first attempt", 2, Play.num("attempts"));
        Play.check("weak shot", Play.weakShot());
        Play.check("result dialog", Play.play("61 28", 20000));
        assertEquals(24, Play.num("dialogTextId"));
        assertTrue("round 0's one shot is used and its target, the black, is left " + messages(), messages().contains("Out of shots. The black is still on the table."));
        assertTrue("the opponent's taunt for a miss " + messages(), messages().toString().contains(": Not this time."));
        Play.check("again", Play.change(Host.FIRE));
        Play.check("round 0 again", Play.play("5 9", 10000));
        assertEquals("second attempt", 1, Play.num("attempts"));
        // No aim pots the black for sure: the round's target mask is emptied, as if it were down.
        Play.set("roundTargetMask", Integer.valueOf(0));
        Play.check("won", Play.play("7", 30000));
        assertTrue("the opponent's taunt for a win " + messages(), messages().toString().contains(": You beat me this round."));
        Play.check("round 1", Play.play("5 9", 15000));
        assertEquals(1, Play.num("round"));
        assertEquals("a new round's first attempt", 2, Play.num("attempts"));
    }
}
