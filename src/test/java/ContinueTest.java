import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Played as a player would: new game, a save from the save question, a new start and Continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {

    static final int DOWN = -2, FIRE = -5;

    /** FIRE until the world (state 55) shows with no screen over it (the loading screen waits for it). */
    static void intoTheWorld(GameEngine game) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (GameEngine.currentState != 55 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            Play.key(FIRE);
        }
        assertEquals(55, GameEngine.currentState);
        NewGameTest.throughIntro(game);
    }

    @Test
    public void theSavedDayAndMoneyComeBackThroughContinue() throws Exception {
        final GameEngine game = Play.boot();
        Play.frames(3);
        // no save yet: the title has no Continue
        assertEquals(0x20, GameEngine.menuEntryFlags[13][1] & 0x21);
        Play.title(33);
        Play.key(FIRE);
        intoTheWorld(game);

        // Some of the day has gone and money was earned; the save question (kind 8, as advanceTime
        // asks it) is answered Yes.
        NewGameTest.whilePaused(new Runnable() {
            public void run() {
                GameEngine.stats[9] = 777;
                GameEngine.currentTime = 28800000L + 5 * 3600000L + 30 * 60000L;
                game.advanceTime(0);
                game.dispatchAction(4, new Object[] {new Integer(8), new Integer(0), new int[] {9, 0}});
            }
        });
        assertEquals(4, game.getState());
        Play.key(FIRE);
        assertEquals(-1, game.getState());

        // Play goes on without a save; then the game starts again (resetAll, loadSave) and the
        // title offers Continue.
        NewGameTest.whilePaused(new Runnable() {
            public void run() {
                GameEngine.stats[9] = 1;
                GameEngine.currentTime += 3 * 3600000L;
                game.enterState(17, null);
                game.resetAll();
                game.loadSave();
                game.enterState(17, null);
            }
        });
        assertEquals(1, GameEngine.menuEntryFlags[13][1] & 0x21);
        Play.title(32);
        intoTheWorld(game);
        assertEquals(777, GameEngine.stats[9]);
        // (the clock runs on in the world, a few minutes at most by now)
        assertEquals(13, GameEngine.currentHour);
        assertTrue(GameEngine.currentMinute >= 30);
        assertEquals(1, GameEngine.dayIndex);
    }

    @Test
    public void toTheTitleWithoutSavingTakesTheLastSaveBack() throws Exception {
        final GameEngine game = Play.boot();
        if (GameEngine.currentState != 55) {
            Play.title(33);
            Play.key(FIRE);
            intoTheWorld(game);
        }
        // The last save holds 300; play goes on to 5, then the question before the title (kind 8,
        // sub-mode 2) is answered No. (resetStats, on that path, needs the entity table to have
        // entity 0: one card.)
        NewGameTest.whilePaused(new Runnable() {
            public void run() {
                GameEngine.stats[9] = 300;
                game.saveToRecordStore();
                GameEngine.stats[9] = 5;
                game.requirements = new int[1][15];
                game.dispatchAction(4, new Object[] {new Integer(8), new Integer(2), new int[] {9, 0}});
            }
        });
        assertEquals(4, game.getState());
        Play.key(DOWN);
        Play.key(FIRE);
        assertEquals(-1, game.getState());
        assertEquals(17, GameEngine.currentState);
        assertEquals(300, GameEngine.stats[9]);
    }

    @Test
    public void unlocksShowAfterContinueFromTheSaveANewGameBeginsWith() throws Exception {
        final GameEngine game = Play.boot();
        Play.title(33);
        Play.key(FIRE);
        intoTheWorld(game);
        // The program starts again (no figure yet) and Continues from the save the new game began
        // with, which holds no look.
        NewGameTest.whilePaused(new Runnable() {
            public void run() {
                game.enterState(17, null);
                GameEngine.avatar = null;
                game.resetAll();
                game.loadSave();
                game.enterState(17, null);
            }
        });
        Play.title(32);
        intoTheWorld(game);
        game.addStatChange(5, 12, 0, Integer.MAX_VALUE);
        game.showRewards();
        Play.frames(2);
        CareerTest.takeChanges(game);
        assertEquals(10, game.getState());
    }

    @Test
    public void whenAPlayedSaveWouldBeReplacedNewGameAsksFirst() throws Exception {
        final GameEngine game = Play.boot();
        // In the world Continued from the save a new game began with (the test before), its
        // unlock closed. Main menu, Yes, No to saving: that save is read back; Continue, play on,
        // main menu, Yes, Yes: saved.
        NewGameTest.throughIntro(game);
        Play.key(-7);
        InGameMenuTest.pick(26);
        Play.key(FIRE);
        Play.key(DOWN);
        Play.key(FIRE);
        Play.title(32);
        intoTheWorld(game);
        Play.key(-7);
        InGameMenuTest.pick(26);
        Play.key(FIRE);
        Play.key(FIRE);
        // New game asks first (#45): No keeps the played save, Yes starts afresh
        Play.title(33);
        assertEquals(4, game.getState());
        Play.key(DOWN);
        Play.key(FIRE);
        assertEquals(-1, game.getState());
        assertEquals(17, GameEngine.currentState);
        Play.title(33);
        assertEquals(4, game.getState());
        Play.key(FIRE);
        intoTheWorld(game);
    }
}
