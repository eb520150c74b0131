import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** The clock, a day's start with its weekly charge and summary, resting and a closed place. */
public class DaysTest {

    static final long DAY = 86400000L;
    static final long START = 28800000L; // 08:00 of the first day

    /** A game in progress: 14 stats, two activity columns, one person, no events or gates. */
    static GameEngine game() throws Exception {
        GameEngine engine = Play.boot();
        // a new game's clock (08:00 of day 0) and marks, timed from its start
        GameEngine.initDefaults();
        GameEngine.itemIds = new int[2];
        engine.initMarks();
        GameEngine.stats = new int[14];
        engine.requirements = new int[1][15];
        GameEngine.talkActions = new int[1][2][10];
        engine.cardTable = new int[1][15];
        GameEngine.allEntities = new Vector();
        // the story's triggers and unlocks are not this test's
        GameEngine.gateRules = new int[0][][];
        for (int i = 0; i < engine.menuItems.length; i++) {
            engine.menuItems[i][5] = 1;
        }
        engine.clearPendingCalls();
        return engine;
    }

    /** Sets the clock to t and lets the clock run for the given minutes, as play does each frame. */
    static void runFrom(GameEngine engine, long t, int minutes) {
        GameEngine.currentTime = t;
        GameEngine.previousTime = t;
        engine.advanceTime((int) GameEngine.scaleByDay(minutes * 60000L));
    }

    @Test
    public void aNewDayTakesTheWeeklyChargeAndShowsItsSummary() throws Exception {
        GameEngine engine = game();
        GameEngine.stats[9] = 150;
        GameEngine.stats[12] = 50;
        GameEngine.stats[5] = 50;
        GameEngine.countHistory[0][1] = 3;
        engine.cardTable[0][8] = 2;
        // an hour before the seventh day starts nothing happens
        runFrom(engine, START + 7 * DAY - 3600000L, 30);
        assertEquals(-1, engine.getState());
        assertEquals(150, GameEngine.stats[9]);
        // the clock passes 08:00 of day 7: a week is due and paid, the day's values move on
        runFrom(engine, START + 7 * DAY - 60000L, 2);
        assertEquals(8, GameEngine.hourOf(GameEngine.currentTime));
        assertEquals(7 * DAY, GameEngine.lastWeekTime);
        assertEquals(50, GameEngine.stats[13]);
        assertEquals(0, GameEngine.stats[12]);
        assertEquals(52, GameEngine.stats[5]);
        assertEquals(3, GameEngine.countHistory[1][1]);
        assertEquals(0, GameEngine.countHistory[0][1]);
        assertEquals(0, engine.cardTable[0][8]);
        // the summary of day 7 is open; FIRE closes it
        assertEquals(20, engine.getState());
        assertEquals("#47 7", engine.dailyLines.elementAt(0));
        Play.key(-5);
        // under it the payment's message (40), then the stats panel with the charge, which is
        // taken when the panel closes
        assertEquals(40, GameEngine.messageIds[GameEngine.messageIndex]);
        Play.key(-5);
        assertEquals(12, engine.getState());
        assertEquals(150, GameEngine.stats[9]);
        CareerTest.shown(engine);
        Play.key(-5);
        assertEquals(-1, engine.getState());
        assertEquals(50, GameEngine.stats[9]);

        // a week later 50 does not pay 100: nothing is taken
        runFrom(engine, 14 * DAY + START - 60000L, 2);
        assertEquals(50, GameEngine.stats[9]);
        assertEquals(7 * DAY, GameEngine.lastWeekTime);
        Play.key(-5);
        // the summary, then the message that the week is unpaid (41)
        assertEquals(41, GameEngine.messageIds[GameEngine.messageIndex]);
        Play.key(-5);
        // two weeks unpaid: the summary opens once and nothing is taken
        runFrom(engine, 21 * DAY + START - 60000L, 2);
        assertEquals(50, GameEngine.stats[9]);
        assertEquals(20, engine.getState());
        assertEquals(1, GameEngine.actionStack.size());
        assertTrue(GameEngine.pendingEvents.empty());
        Play.key(-5);
        assertEquals(-1, engine.getState());
    }

    @Test
    public void restingMovesTheClockToTheChosenTimeWithinTheRule() throws Exception {
        GameEngine engine = game();
        // at 14:00 the rest ends an hour later, 15:00; RIGHT twice and LEFT once make it 15:10
        runFrom(engine, 2 * DAY + 14 * 3600000L, 0);
        engine.dispatchAction(3, new Object[0]);
        assertEquals(3, engine.getState());
        assertEquals(2 * DAY + 15 * 3600000L, engine.clockMs);
        Play.key(-4);
        Play.key(-4);
        Play.key(-3);
        Play.key(-5);
        assertEquals(-1, engine.getState());
        assertEquals(2 * DAY + 15 * 3600000L + 600000L, GameEngine.currentTime);
        // at 21:30 the rest stops two hours before midnight, at 22:00
        runFrom(engine, 2 * DAY + 21 * 3600000L + 1800000L, 0);
        engine.dispatchAction(3, new Object[0]);
        assertEquals(2 * DAY + 22 * 3600000L, engine.clockMs);
        // -7 gets up without resting
        Play.key(-7);
        assertEquals(-1, engine.getState());
        assertEquals(2 * DAY + 21 * 3600000L + 1800000L, GameEngine.currentTime);
        // resting from 07:30 passes the day's start: the summary of day 3 opens
        runFrom(engine, 3 * DAY + 7 * 3600000L + 1800000L, 0);
        engine.dispatchAction(3, new Object[0]);
        Play.key(-6);
        assertEquals(3 * DAY + START + 1800000L, GameEngine.currentTime);
        assertEquals(20, engine.getState());
        assertEquals("#47 3", engine.dailyLines.elementAt(0));
        Play.key(-5);
    }

    @Test
    public void aClosedPlaceTellsAndWaitsUntilItOpens() throws Exception {
        GameEngine engine = game();
        runFrom(engine, DAY + 7 * 3600000L, 0);
        engine.dispatchAction(19, new Object[] {new Long(5400000L)});
        assertEquals(19, engine.getState());
        assertEquals(5400000L, engine.lastPlayTime);
        Play.key(-7);
        assertEquals(-1, engine.getState());
        assertEquals(DAY + 7 * 3600000L, GameEngine.currentTime);
        // -6 waits: the clock stands a minute after the opening, 08:31, past the second day's start
        engine.dispatchAction(19, new Object[] {new Long(5400000L)});
        Play.key(-6);
        assertEquals(DAY + 7 * 3600000L + 5400000L + 60000L, GameEngine.currentTime);
        assertEquals(20, engine.getState());
        Play.key(-5);
    }

    /** A person's day row that moves its event to a free slot is refused without one, and blocks no later row. */
    @Test
    public void aDayRowWithoutAFreeSlotIsRefusedAndBlocksNoOther() throws Exception {
        GameEngine engine = game();
        engine.actorRows = new int[2][11];
        engine.actorRows[0][7] = 1;
        engine.actorRows[0][10] = 1;
        engine.actorRows[1][7] = 1;
        assertFalse(engine.scheduleEvent(0, 0, 0));
        assertTrue(engine.scheduleEvent(0, 1, 0));
    }

    /** A trigger rule of a kind that no gate watches keeps its header, with no parameter and no mask bit. */
    @Test
    public void aTriggerRuleOfAnotherKindKeepsItsHeader() throws Exception {
        GameEngine engine = game();
        // one gate (id 7) of one rule: kind 16, target 2, flag set, no actions
        engine.readTriggers(WorldTest.data(new byte[] {0, 1, 0, 0, 0, 7, 0, 0, 1, 16, 2, 1, 0, 0}));
        assertArrayEquals(new int[] {16, 2, 1, GameEngine.gateData.size() - 1}, GameEngine.gateRules[0][0]);
        assertEquals(0, GameEngine.gateMasks[0]);
    }
}
