import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J14 ranking: the five best careers from the main menu, and a career that ends entering them
 * (61 -> 68 -> 52); J17 the ended career's slot deleted (dialog 27).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Play.check("main menu", Play.toMainMenu());
    }

    static int[] slot(int i) throws Exception {
        return ((int[][]) Host.get("careerRecords"))[i];
    }

    static int[] money() throws Exception {
        int[][] values = (int[][]) Host.get("rankingValues");
        int[] money = new int[5];
        for (int i = 0; i < 5; i++) {
            money[i] = values[i][1];
        }
        return money;
    }

    @Test
    public void a_theMainMenuShowsTheFiveBestCareers() throws Exception {
        Play.check("ranking", Play.menu(4, 52, 8000));
        assertArrayEquals("the first ranking, best first", new int[] {5000, 4000, 3000, 2000, 1000}, money());
        assertEquals(5, ((String[]) Host.get("rankingNames")).length);
        Play.check("back to the menu", Play.tap(Host.LEFT_SOFT, 37, 5000));
    }

    @Test
    public void b_aCareerThatEndsEntersTheRankingAndItsSlotIsDeleted() throws Exception {
        Play.check("slot list", Play.menu(1, 53, 8000));
        Play.check("name entry", Play.tap(Host.FIRE, 34, 3000));
        Play.check("character select", Play.tap(Host.RIGHT_SOFT, 32, 5000));
        Play.check("rule set", Play.tap(Host.FIRE, 36, 5000));
        Play.check("career intro", Play.tap(Host.FIRE, 66, 8000));
        // The warm-up lessons a first career starts with are played in RoundsTest.
        Play.set("trainingMode", Boolean.FALSE);
        Play.check("versus screen", Play.tap(Host.FIRE, 60, 10000));
        // A career's money grows only through whole matches won: this one has won 2500.
        slot(0)[3] = 2500;
        Play.check("bet", Play.change(Host.FIRE) && Play.play("35", 8000));
        Play.check("lag and break", Play.change(Host.FIRE) && Play.waitBase(3, 5000) && Play.play("4 9", 60000));
        if (!((Boolean) Host.get("breakDone")).booleanValue()) {
            Play.check("the player breaks", Play.tap(Host.FIRE, 17, 3000) && Play.tap(Host.FIRE, 18, 3000) && Play.play("4 9", 60000));
        }
        // Three lost matches by keys take minutes: this match is the career's last try (the start
        // of a match takes one of the three), and it is written as won by the side to play
        // (turnResult 2) once the player's shot, too weak to pot, passes the turn.
        slot(0)[5] = 0;
        Play.set("turnResult", Byte.valueOf((byte) 2));
        Play.check("shot", Play.weakShot());
        Play.check("lost", Play.play("61", 30000));
        assertEquals(1, Play.num("winner"));
        Play.check("new record", Play.tap(Host.FIRE, 68, 3000));
        Play.check("ranking", Play.tap(Host.FIRE, 52, 5000));
        assertEquals("career over", 3, slot(0)[0]);
        assertArrayEquals("2500 less the bet 10, fourth", new int[] {5000, 4000, 3000, 2490, 2000}, money());
        assertEquals("a", ((String[]) Host.get("rankingNames"))[3]);
        assertEquals(3, Play.num("highlightIndex"));
        Play.check("back to the menu", Play.tap(Host.LEFT_SOFT, 37, 5000));
        Play.check("slot list", Play.menu(1, 53, 8000));
        Play.check("an ended career can only be deleted", Play.tap(Host.FIRE, 28, 3000));
        assertEquals(27, Play.num("dialogTextId"));
        Play.check("deleted", Play.select(0) && Play.change(Host.FIRE) && Play.waitTop(53, 8000));
        assertEquals("slot 0 is empty again", 0, slot(0)[0]);
        assertEquals("", ((StringBuffer[][]) Host.get("careerNames"))[0][0].toString());
    }
}
