import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game from the title: the confirmation, then the first day in the world (state 55). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    static final int UP = -1, DOWN = -2, FIRE = -5, KEY4 = 52, KEY6 = 54;

    /** Holds a key down for the given time, so the frame loop sees it as held. */
    static void hold(int keyCode, long ms) throws InterruptedException {
        HollywoodStar.game.keyPressed(keyCode);
        Thread.sleep(ms);
        HollywoodStar.game.keyReleased(keyCode);
        Play.frames(2);
    }

    /** Runs r while the frame loop sleeps (paused), so that it does not race the loop. */
    static void whilePaused(Runnable r) throws InterruptedException {
        MainCanvas.paused = true;
        Thread.sleep(400);
        r.run();
        MainCanvas.paused = false;
        Play.frames(1);
    }

    /** Closes what a new game opens over the world: the loading screen, the intro's text, the messages and the character screen (confirmed as it is); gives the number of messages closed. */
    static int throughIntro(GameEngine game) throws Exception {
        int messages = 0;
        for (int i = 0; i < 100 && (game.getState() != -1 || !GameEngine.pendingEvents.empty()); i++) {
            if (game.getState() == 0) {
                Play.key(game.menuState[13] != 8 ? DOWN : -6);
            } else {
                messages += game.getState() == 1 ? 1 : 0;
                Play.key(FIRE);
            }
            Thread.sleep(150);
        }
        assertEquals(-1, game.getState());
        return messages;
    }

    static void waitFor(String what, long ms, java.util.concurrent.Callable condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!((Boolean) condition.call()).booleanValue()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Play.frames(1);
        }
    }

    @Test
    public void newGameAsksFirstAndStartsTheFirstDayInTheWorld() throws Exception {
        final GameEngine game = Play.boot();
        Play.frames(3);
        assertEquals(17, GameEngine.currentState);
        assertEquals(33, GameEngine.menuEntries[13][GameEngine.layout[13]]);

        // New game asks first; No goes back to the title.
        Play.key(FIRE);
        assertEquals(4, game.getState());
        Play.key(DOWN);
        Play.key(FIRE);
        assertEquals(-1, game.getState());
        assertEquals(17, GameEngine.currentState);
        // (the title's list, under the question, took no key)
        assertEquals(33, GameEngine.menuEntries[13][GameEngine.layout[13]]);

        // New game, Yes: the world of the first chapter, from 08:00 of day one (the clock runs).
        Play.key(FIRE);
        Play.key(FIRE);
        Play.frames(3);
        assertEquals(55, GameEngine.currentState);
        // The intro: its text (screen 7) over the world, then the character screen (screen 0)
        // under the first messages; confirming the look leaves the player, and the figure the
        // screens show, in that look.
        waitFor("the intro", 5000, new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(game.getState() == 7);
            }
        });
        Thread.sleep(1200);
        Play.key(FIRE);
        waitFor("the character screen", 15000, new java.util.concurrent.Callable() {
            public Object call() throws Exception {
                if (game.getState() == 1 || game.getState() == 7) {
                    Play.key(FIRE);
                }
                return Boolean.valueOf(game.getState() == 0 && GameEngine.pendingEvents.empty());
            }
        });
        // the name (a default one) is the last row: once there, the left soft key confirms
        while (game.menuState[13] != 8) {
            Play.key(DOWN);
        }
        Play.frames(2);
        Play.key(-6);
        Play.frames(3);
        assertEquals(-1, game.getState());
        assertArrayEquals(GameEngine.baseValues, game.findActorByKind(35).extraData);
        assertArrayEquals(GameEngine.baseValues, GameEngine.avatar.extraData);
        assertArrayEquals(GameEngine.chapters[0], GameEngine.selectedSlotData);
        // (the chapter steps on as the world opens, and again as the intro's text closes)
        assertEquals(2, GameEngine.chapter);
        assertTrue(GameEngine.currentTime >= 28800000L && GameEngine.currentTime < 28800000L + 600000L);
        assertEquals(8, GameEngine.currentHour);
        assertEquals(1, GameEngine.dayIndex);
        assertTrue(game.formatDate(GameEngine.dayIndex, GameEngine.hourIndex, GameEngine.currentHour, GameEngine.currentMinute).startsWith("1/1 08:0"));
        final Actor player = game.findActorByKind(35);
        assertNotNull(player);
        assertEquals(15, GameEngine.actors.size());

        // The direction keys move the player (6 and 4 as the arrows do); the level's border wall
        // stops it.
        int x = player.position[0];
        hold(KEY6, 500);
        assertTrue(player.position[0] > x);
        hold(KEY4, 3000);
        assertTrue(player.position[0] >= 16 << 16);

        // The chapter's music comes 200 ms after arrival, through the engine's event queue.
        waitFor("world music", 5000, new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(SoundPlayer.pendingTrack == 16 || SoundPlayer.currentTrack == 16);
            }
        });
    }

    @Test
    public void queuedEventsWaitTheirDelayAndReachTheirTarget() throws Exception {
        final GameEngine game = Play.boot();
        if (GameEngine.currentState != 55) {
            newGameAsksFirstAndStartsTheFirstDayInTheWorld();
        }
        final Actor person = game.findActorByKind(90);
        whilePaused(new Runnable() {
            public void run() {
                game.queueEvent(1500, person.spawnIndex, 14, 9, 0);
            }
        });
        Play.frames(2);
        assertEquals(0, person.tag);
        waitFor("actor command", 5000, new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(person.tag == 9);
            }
        });
        // Target -1 is the engine: event 0 takes an actor out of the world.
        whilePaused(new Runnable() {
            public void run() {
                game.queueEvent(0, -1, 0, person.spawnIndex, 0);
            }
        });
        Play.frames(2);
        assertNull(game.findItem(person.spawnIndex));
        // Events handleAction keeps go on to the level's effects for them: 99/1 locks input, 99/0 frees it.
        whilePaused(new Runnable() {
            public void run() {
                game.queueEvent(0, -1, 99, 1, 0);
            }
        });
        Play.frames(2);
        assertFalse(game.isInputEnabled());
        whilePaused(new Runnable() {
            public void run() {
                game.queueEvent(0, -1, 99, 0, 0);
            }
        });
        Play.frames(2);
        assertTrue(game.isInputEnabled());
    }

    @Test
    public void worldLeftForTheTitleGivesBackItsResources() throws Exception {
        final GameEngine game = Play.boot();
        if (GameEngine.currentState != 55) {
            newGameAsksFirstAndStartsTheFirstDayInTheWorld();
        }
        int tile = GameEngine.board.backgroundFrame >> 8;
        assertTrue(MainCanvas.refCounts[tile] > 0);
        assertTrue(MainCanvas.refCounts[GameEngine.groups[0][0]] > 0);
        whilePaused(new Runnable() {
            public void run() {
                game.enterState(17, null);
            }
        });
        assertEquals(17, GameEngine.currentState);
        assertEquals(0, GameEngine.actors.size());
        assertEquals(0, MainCanvas.refCounts[tile]);
        assertEquals(0, MainCanvas.refCounts[GameEngine.groups[0][0]]);
    }

    @Test
    public void theStoryTextOverlayHoldsTheWorldUntilReadThenGivesItBackWithItsMap() throws Exception {
        final GameEngine game = Play.boot();
        if (GameEngine.currentState != 55) {
            newGameAsksFirstAndStartsTheFirstDayInTheWorld();
        }
        // screen 7 (the intro's cutscene) opens the text overlay: the world waits under it
        whilePaused(new Runnable() {
            public void run() {
                game.dispatchAction(7, null);
            }
        });
        assertEquals(7, game.getState());
        assertTrue(game.overlayLevel > 0);
        long time = GameEngine.currentTime;
        // FIRE closes it only once it has shown for a second
        Play.key(FIRE);
        assertEquals(7, game.getState());
        Thread.sleep(1200);
        assertEquals(time, GameEngine.currentTime);
        Play.key(FIRE);
        Play.frames(2);
        assertEquals(-1, game.getState());
        assertEquals(0, game.overlayLevel);
        assertEquals(55, GameEngine.currentState);
        // key 0 opens the map of the world (the player is the controller it asks for), and closes it
        Play.key(48);
        assertEquals(16, game.getState());
        Play.key(48);
        assertEquals(-1, game.getState());
        // the in-game menu, opened and closed, opens again as the game resumes after a pause
        Play.key(-7);
        assertEquals(9, game.getState());
        Play.key(-7);
        whilePaused(new Runnable() {
            public void run() {
                game.resumeGame();
            }
        });
        assertEquals(9, game.getState());
        Play.key(-7);
        assertEquals(-1, game.getState());
    }

    @Test
    public void theWorldEnteredAgainAndAgainStaysOnTheStorysLastChapter() throws Exception {
        final GameEngine game = Play.boot();
        if (GameEngine.currentState != 55) {
            newGameAsksFirstAndStartsTheFirstDayInTheWorld();
        }
        // as the way out of a building leads back (scene row 0), more times than there are chapters
        for (int i = 0; i <= GameEngine.chapters.length; i++) {
            whilePaused(new Runnable() {
                public void run() {
                    game.enterState(55, GameEngine.scenes[0]);
                }
            });
            waitFor("the world", 10000, new java.util.concurrent.Callable() {
                public Object call() throws Exception {
                    Play.key(FIRE);
                    return Boolean.valueOf(GameEngine.currentState == 55 && game.getState() == -1);
                }
            });
        }
        assertEquals(GameEngine.chapters.length - 1, GameEngine.chapter);
    }
}
