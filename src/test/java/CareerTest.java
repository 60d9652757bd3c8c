import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J8 career, J16 unlocks, J17 saved progress: a new career in the empty second slot with the
 * third character and 9-ball, its bet, a won match, the status, the unlocks and the challenge
 * round; then the game started again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Play.check("main menu", Play.toMainMenu());
    }

    static int[] slot(int i) throws Exception {
        return ((int[][]) Host.get("careerRecords"))[i];
    }

    static String name(int i) throws Exception {
        return ((StringBuffer[][]) Host.get("careerNames"))[i][0].toString();
    }

    @Test
    public void a_anEmptySlotStartsANewCareerWhoseBetIsHeldToItsMoney() throws Exception {
        Play.check("slot list", Play.menu(1, 53, 8000));
        Play.check("the second slot", Play.select(1));
        assertEquals("slot 1 is empty", 0, slot(1)[0]);
        Play.check("name entry", Play.tap(Host.FIRE, 34, 3000));
        for (int i = 0; i < 3 && !name(1).equals("b"); i++) {
            Host.press(Host.DOWN);
        }
        assertEquals("b", name(1));
        Play.check("character select", Play.tap(Host.RIGHT_SOFT, 32, 5000));
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        Play.check("rule set", Play.tap(Host.FIRE, 36, 5000));
        Play.check("career intro", Play.select(2) && Play.tap(Host.FIRE, 66, 8000));
        assertArrayEquals("active, character 2, 9-ball, 150", new int[] {2, 2, 2, 150}, new int[] {slot(1)[0], slot(1)[1], slot(1)[2], slot(1)[3]});
        // The warm-up lessons a first career starts with are played in RoundsTest (the same code).
        Play.set("trainingMode", Boolean.FALSE);
        Play.check("versus screen", Play.tap(Host.FIRE, 60, 10000));
        assertArrayEquals("the career keeps its slot and rule set", new int[] {1, 2}, new int[] {Play.num("saveSlot"), Play.num("ruleSet")});
        // Money changes only through whole matches: the career is given less than the level's top bet.
        slot(1)[3] = 30;
        Play.check("bet", Play.change(Host.FIRE) && Play.play("35", 8000));
        assertEquals(10, Play.num("minBet"));
        assertEquals("the money, not the level's limit 50", 30, Play.num("maxBet"));
        Play.check("bet raised to the money", Play.holdUntil(Host.UP, "bet", 30, 5000));
        assertEquals("held there", 30, Play.num("bet"));
        Play.check("lag", Play.change(Host.FIRE) && Play.waitBase(3, 5000));
    }

    @Test
    public void b_aWonMatchPaysAndLeadsThroughStatusAndUnlocksToAChallengeRound() throws Exception {
        Play.check("the player's turn after the break", Play.play("4 9", 60000));
        if (!((Boolean) Host.get("breakDone")).booleanValue()) {
            // The player won the lag and breaks.
            Play.check("the player breaks", Play.tap(Host.FIRE, 17, 3000) && Play.tap(Host.FIRE, 18, 3000) && Play.play("4 9", 60000));
        }
        // A whole frame by keys takes minutes. The player's shot is made too weak to pot (the turn
        // passes to the computer), and the frame is written as lost by the side to play
        // (turnResult 3).
        Play.set("turnResult", Byte.valueOf((byte) 3));
        Play.check("shot", Play.weakShot());
        Play.check("career status", Play.play("67", 30000));
        assertEquals(0, Play.num("winner"));
        assertEquals("the ladder's next step", 1, slot(1)[4]);
        int prize = ((int[][]) Host.get("betLimits"))[0][2];
        assertTrue("the money 30, the bet 30 won and the level's prize " + prize + ": " + slot(1)[3], slot(1)[3] >= 30 + 30 + prize);
        Play.check("unlocks", Play.tap(Host.FIRE, 64, 3000));
        assertEquals("round 6 with opponent 0 beaten", 63 | 1 << 6, Play.num("roundUnlockMask"));
        assertEquals("cue skin 1", 1 | 1 << 1, Play.num("skinUnlockMask"));
        Play.check("challenge round intro", Play.tap(Host.FIRE, 63, 3000));
        Play.check("challenge round", Play.waitBase(5, 10000));
        assertEquals(4, Play.num("gameType"));
        assertEquals("the beaten opponent's round", 6, Play.num("round"));
    }

    @Test
    public void c_theCareerAndItsUnlocksAreReadBackWhenTheGameIsStartedAgain() throws Exception {
        Play.check("round", Play.play("5 9", 15000));
        Play.check("pause", Play.tap(Host.RIGHT_SOFT, 26, 3000));
        Play.check("quit", Play.select(4) && Play.tap(Host.FIRE, 28, 3000));
        Play.check("main menu", Play.select(0) && Play.tap(Host.FIRE, 37, 5000));
        Play.check("exit", Play.menu(8, 28, 3000));
        Play.check("the game has ended", Play.select(0) && Play.change(Host.FIRE) && Host.waitFor(-1, 5000));
        Host.restart();
        Play.check("main menu again", Play.toMainMenu());
        assertEquals(63 | 1 << 6, Play.num("roundUnlockMask"));
        assertEquals(1 | 1 << 1, Play.num("skinUnlockMask"));
        Play.check("slot list", Play.menu(1, 53, 8000) && Play.select(1));
        assertArrayEquals("active, 9-ball, step 1", new int[] {2, 2, 1}, new int[] {slot(1)[0], slot(1)[2], slot(1)[4]});
        assertEquals("b", name(1));
        assertTrue("the money won", slot(1)[3] >= 60);
        Play.check("the challenge round the career stopped at", Play.change(Host.FIRE) && Play.waitBase(5, 15000));
        assertEquals(6, Play.num("round"));
    }
}
