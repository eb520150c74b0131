import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A job in play, on the job table the game loaded: the schedule offers its audition; the
 * audition's place (an entrance of tier 5) tells when it opens, and at its time plays matching
 * five, whose score decides it. Passed, it brings the job's shooting days: one attended at the
 * studio (tier 7) ends with engine event 40 and pays by the job's rule, one missed costs a point
 * of fame (message 217). Failed, the job is called off.
 */
public class AuditionTest {

    static final int RIGHT = -4, FIRE = -5;
    static final long HOUR = 3600000L;

    /** The entrance (tag 6) of this tier among the actors of the level. */
    static Actor entrance(int tier) {
        for (int i = 0; i < GameEngine.actors.size(); i++) {
            Actor actor = (Actor) GameEngine.actors.elementAt(i);
            if (actor.hasFlag(6) && tier == actor.template.tier) {
                return actor;
            }
        }
        return null;
    }

    @Test
    public void anAuditionIsOfferedPassedAndItsShootingDaysAttendedOrMissed() throws Exception {
        GameEngine game = AppointmentTest.newGame();
        int[] job = GameEngine.jobTable[0];
        // Person 0 offers the job (its [5]) once met: met, and the talk left at once.
        TalkTest.standBy(game, 0);
        for (int key : new int[] {FIRE, FIRE, RIGHT, RIGHT, FIRE}) {
            Play.key(key);
        }
        // From the second day, an hour of the day whose slot (hours % 7) is 3 offers a job
        // (updateEvents).
        long t = 86400000L;
        while (t / HOUR % 7 != 3 || game.isNight(GameEngine.toSeconds(t))) {
            t += HOUR;
        }
        AppointmentTest.setClock(t);
        TimelineEvent audition = AppointmentTest.eventOfType(game, 3);
        assertEquals(220, audition.textIndex);
        assertEquals(5, audition.subtype);
        assertSame(job, game.readStatRow(audition.objectIndex));
        // accepted in the organizer (AppointmentTest)
        audition.active = true;

        // Its place tells when it opens, and at its time it plays matching five: dressed as the
        // look, scored 100, the audition is passed.
        AppointmentTest.setClock(audition.startTime - HOUR);
        Actor place = entrance(5);
        WorldTest.placePlayer(game, place.position[0] >> 16, (place.position[1] >> 16) - 12);
        Play.key(FIRE);
        assertEquals(19, game.getState());
        MinigameTest.closeScreens(game);
        AppointmentTest.setClock(audition.startTime + 60000L);
        assertEquals(audition.targetId, game.pendingEventId);
        WorldTest.goThrough(game, place, -12, 40, GameEngine.scenes[5]);
        MinigameTest.startRound(game);
        MinigameTest.dress(game);
        assertEquals(0, game.pendingEventId);
        assertFalse(game.allEntities.contains(audition));
        MinigameTest.closeScreens(game);
        TimelineEvent first = AppointmentTest.eventOfType(game, 4);
        assertEquals(7, first.subtype);
        assertEquals(audition.objectIndex, first.objectIndex);

        // The first attended at the studio: its scene's fifth line answered (event 2, task 5)
        // posts event 40, the day is done and paid by the job's rule.
        AppointmentTest.setClock(first.startTime + 60000L);
        WorldTest.goThrough(game, entrance(0), -12, 55, GameEngine.scenes[0]);
        WorldTest.goThrough(game, entrance(7), -12, 40, GameEngine.scenes[7]);
        int fame = GameEngine.stats[5];
        int money = GameEngine.stats[9];
        int attribute = GameEngine.stats[job[2]];
        game.queueEvent(0, -1, 2, 5, 0);
        Play.frames(3);
        CareerTest.takeChanges(game);
        assertFalse(game.allEntities.contains(first));
        assertEquals(fame + job[17], GameEngine.stats[5]);
        assertEquals(money + job[19], GameEngine.stats[9]);
        assertEquals(attribute + job[15], GameEngine.stats[job[2]]);
        MinigameTest.closeScreens(game);

        // The second missed: a point of fame less, and message 217.
        TimelineEvent second = AppointmentTest.eventOfType(game, 4);
        assertEquals(audition.objectIndex, second.objectIndex);
        AppointmentTest.setClock(second.startTime + second.duration + 60000L);
        CareerTest.takeChanges(game);
        assertEquals(fame + job[17] - 1, GameEngine.stats[5]);
        assertEquals(217, ((int[]) GameEngine.effectList.elementAt(0))[3]);
    }

    @Test
    public void aFailedAuditionCallsTheJobOff() throws Exception {
        GameEngine game = Play.boot();
        MainCanvas.paused = true;
        Thread.sleep(400);
        TimelineEvent audition = game.createEvent(3, GameEngine.currentTime, GameEngine.secondsToMillis(14400));
        audition.objectIndex = game.packPair(0, 1);
        TimelineEvent other = game.createEvent(4, GameEngine.currentTime + 86400000L, GameEngine.secondsToMillis(14400));
        other.objectIndex = audition.objectIndex;
        game.pendingEventId = audition.targetId;
        boolean resolved = game.resolvePendingEvent(69);
        MainCanvas.paused = false;
        assertTrue(resolved);
        assertFalse(game.allEntities.contains(audition));
        assertFalse(game.allEntities.contains(other));
        assertFalse(game.resolvePendingEvent(80));
    }
}
