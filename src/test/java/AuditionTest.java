import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Resolving an audition (resolvePendingEvent): passed, it brings shooting days, and missing or
 * attending one changes the stats by the job's rule; failed, it calls the job off.
 */
public class AuditionTest {

    @Test
    public void aPassedAuditionBringsShootingDaysWhoseRuleChangesTheStats() throws Exception {
        GameEngine game = AppointmentTest.newGame();
        MainCanvas.paused = true;
        Thread.sleep(400);
        // Job 0: two shooting days ([6]) on different days ([1] = 2); attending one pays 50 ([19])
        // and adds 3 to stat 5 ([17]).
        int[] job = new int[20];
        job[1] = 2;
        job[2] = 1;
        job[6] = 2;
        job[16] = -1;
        job[17] = 3;
        job[19] = 50;
        GameEngine.bonusGrid = new int[][] {job};
        GameEngine.stats[5] = 50;
        // the story's unlocks are not this test's
        for (int i = 0; i < game.menuItems.length; i++) {
            game.menuItems[i][5] = 1;
        }
        game.coordA = new int[][] {{229}};
        game.coordB = new int[][] {{0}};
        TimelineEvent audition = game.createEvent(3, GameEngine.currentTime, GameEngine.secondsToMillis(14400));
        audition.active = true;
        audition.objectIndex = game.packPair(0, 1);
        audition.secondaryIndex = 1;
        game.pendingEventId = audition.targetId;
        long before = GameEngine.currentTime;
        boolean resolved = game.resolvePendingEvent(80);
        MainCanvas.paused = false;
        assertTrue(resolved);
        assertEquals(0, game.pendingEventId);
        assertFalse(game.allEntities.contains(audition));
        assertEquals(before + 3600000L, GameEngine.currentTime);

        TimelineEvent first = (TimelineEvent) game.allEntities.elementAt(0);
        TimelineEvent second = (TimelineEvent) game.allEntities.elementAt(1);
        assertEquals(2, game.allEntities.size());
        for (int i = 0; i < 2; i++) {
            TimelineEvent day = (TimelineEvent) game.allEntities.elementAt(i);
            assertEquals(4, day.type);
            assertEquals(7, day.subtype);
            assertEquals(221, day.textIndex);
            assertTrue(day.active);
            assertEquals(0, day.altTextIndex);
            assertEquals(audition.objectIndex, day.objectIndex);
            assertEquals(1, day.secondaryIndex);
            assertTrue(day.startTime >= audition.startTime + audition.duration);
        }
        assertFalse(game.conflicts(first));

        // Missing the first costs a point of stat 5 and sends message 217.
        int stat5 = GameEngine.stats[5];
        AppointmentTest.setClock(first.startTime + first.duration + 60000L);
        assertFalse(game.allEntities.contains(first));
        CareerTest.takeChanges(game);
        assertEquals(stat5 - 1, GameEngine.stats[5]);
        assertEquals(217, ((int[]) GameEngine.effectList.elementAt(0))[3]);

        // The second is attended: its scene ends with engine event 40, and the job's rule pays.
        AppointmentTest.setClock(second.startTime + 60000L);
        assertEquals(second.targetId, game.pendingCounter);
        stat5 = GameEngine.stats[5];
        int money = GameEngine.stats[9];
        game.notifyAll(0, -1, 40, 0, 0);
        Play.frames(3);
        CareerTest.takeChanges(game);
        assertFalse(game.allEntities.contains(second));
        assertEquals(stat5 + 3, GameEngine.stats[5]);
        assertEquals(money + 50, GameEngine.stats[9]);
    }

    @Test
    public void aFailedAuditionCallsTheJobOff() throws Exception {
        GameEngine game = AppointmentTest.newGame();
        MainCanvas.paused = true;
        Thread.sleep(400);
        GameEngine.bonusGrid = new int[][] {new int[20]};
        TimelineEvent audition = game.createEvent(3, GameEngine.currentTime, GameEngine.secondsToMillis(14400));
        audition.objectIndex = game.packPair(0, 1);
        TimelineEvent other = game.createEvent(4, GameEngine.currentTime + 86400000L, GameEngine.secondsToMillis(14400));
        other.objectIndex = audition.objectIndex;
        game.pendingEventId = audition.targetId;
        boolean resolved = game.resolvePendingEvent(69);
        MainCanvas.paused = false;
        assertTrue(resolved);
        assertEquals(0, game.allEntities.size());
        assertFalse(game.resolvePendingEvent(80));
    }
}
