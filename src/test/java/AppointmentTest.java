import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Appointments in the world: one is scheduled as time goes by, offered by a message and accepted
 * in the organizer, which lists it while it runs; an audition is resolved into shooting days, and
 * missing or attending one changes the stats by the job's rule.
 */
public class AppointmentTest {

    static final int RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts a new game from the title, unless this JVM's game is already in the world. */
    static GameEngine newGame() throws Exception {
        GameEngine game = Play.boot();
        // Sound off: without a sound device each try to start the music stalls the frame loop.
        MainCanvas.soundOn = false;
        Play.frames(3);
        if (55 == GameEngine.currentState) {
            return game;
        }
        Play.title(33);
        Play.key(FIRE);
        Play.frames(3);
        assertEquals(55, GameEngine.currentState);
        NewGameTest.throughIntro(game);
        return game;
    }

    /** Sets the clock (held still, so no day's start interferes) while the frame loop sleeps. */
    static void setClock(final long time) throws InterruptedException {
        MainCanvas.paused = true;
        Thread.sleep(400);
        GameEngine.flags |= 0x200;
        GameEngine.currentTime = time;
        GameEngine.currentHour = GameEngine.hourOf(time);
        GameEngine.currentMinute = GameEngine.minuteOf(time);
        MainCanvas.paused = false;
        Play.frames(3);
    }

    static TimelineEvent eventOfType(GameEngine game, int type) {
        for (int i = 0; i < game.allEntities.size(); i++) {
            TimelineEvent event = (TimelineEvent) game.allEntities.elementAt(i);
            if (type == event.type) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void aWeeklyAppointmentIsOfferedAcceptedAndListedInTheOrganizer() throws Exception {
        GameEngine game = newGame();
        // Day 6 at 15:00: five days have passed, and hour slot (5 * 24 + 15) % 7 = 2 picks the
        // weekly appointment, with person 0 the first time.
        setClock(5 * 86400000L + 15 * 3600000L);
        TimelineEvent event = eventOfType(game, 2);
        assertNotNull(event);
        assertEquals(0, event.index);
        assertEquals(4, event.subtype);
        assertFalse(event.active);
        int[] message = (int[]) GameEngine.effectList.elementAt(0);
        assertEquals(0, message[0]);
        assertEquals(215, message[3]);
        assertEquals(event.targetId, message[5]);

        // The left soft key opens the organizer on its stats; the messages are the next tab.
        Play.key(SOFT_LEFT);
        assertEquals(2, game.getState());
        assertEquals(0, game.currentTab);
        Play.key(RIGHT);
        assertEquals(1, game.currentTab);
        assertEquals(1, game.panelLayout[0]);
        // Opening the message reads it and offers the appointment on the left soft key.
        Play.key(FIRE);
        assertTrue(game.entryTextShown);
        assertEquals(1, message[0]);
        assertEquals(17, MainCanvas.softKeyIds[1]);
        Play.key(SOFT_LEFT);
        assertTrue(event.active);
        assertEquals(18, MainCanvas.softKeyIds[1]);
        Play.key(SOFT_RIGHT);
        assertFalse(game.entryTextShown);
        Play.key(SOFT_RIGHT);
        assertEquals(-1, game.getState());

        // Two hours before, the organizer's icon blinks; once it starts, the weekly appointment
        // pauses (mode 2): the organizer shows its text first, then lists it under way.
        setClock(event.startTime - 3600000L);
        assertTrue(game.isTimerActive());
        setClock(event.startTime + 60000L);
        assertTrue(event.started);
        assertTrue(game.isModeActive(2));
        Play.key(SOFT_LEFT);
        assertEquals(2, game.getState());
        assertTrue(game.confirmOptions[0] > 0);
        Play.key(FIRE);
        assertFalse(game.isModeActive(2));
        Play.key(RIGHT);
        Play.key(RIGHT);
        assertEquals(2, game.currentTab);
        assertEquals(1, game.panelLayout[0]);
        Play.key(SOFT_RIGHT);

        // When it is over it leaves the timeline, and its message with it.
        setClock(event.startTime + event.duration + 60000L);
        assertFalse(game.allEntities.contains(event));
        assertEquals(-1, GameEngine.effectList.indexOf(message));
    }
}
