import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The minigames: matching five in the second building (screen 11), the choice of a person (screen 18) and
 * the timed quiz of a scene (a task of type 6).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigameTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5;

    /** Closes whatever screens are open (the stats panel of a reward, messages). */
    static void closeScreens(GameEngine game) throws InterruptedException {
        for (int i = 0; i < 10 && game.getState() != -1; i++) {
            Play.key(FIRE);
        }
    }

    /** The second building, entered from the world once. */
    static GameEngine building() throws Exception {
        GameEngine game = Play.boot();
        if (GameEngine.currentState == 40) {
            return game;
        }
        game = WorldTest.world();
        WorldTest.goThrough(game, game.findActorByKind(2), 12, 40, GameEngine.scenes[2]);
        return game;
    }

    /** Fire at the building's switch: a round opens on screen 11. */
    static Actor startRound(GameEngine game) throws Exception {
        Actor stand = game.findActorByKind(44);
        Actor player = WorldTest.placePlayer(game, stand.position[0] >> 16, (stand.position[1] >> 16) + 9);
        assertSame(stand, player.target);
        Play.key(FIRE);
        Play.frames(2);
        assertEquals(11, game.getState());
        assertEquals(0, GameEngine.matchMode);
        return player;
    }

    /** The option of a part that the round's look wants. */
    static int wanted(GameEngine game, int part) {
        int phase = game.currentPhaseIndex();
        for (int k = 0; k < game.partOptions[phase][part].length; k++) {
            if (game.partOptions[phase][part][k][0] == game.lookTargets[phase][game.matchLook][part][0]) {
                return k;
            }
        }
        return -1;
    }

    /** Dresses the figure as the round's look and picks done: the round is scored. */
    static void dress(GameEngine game) throws Exception {
        // The cursor starts on done (-1); up, up, left, down, down visit parts 2, 4, 3, 1, 0.
        int[] keys = {UP, UP, LEFT, DOWN, DOWN};
        int[] parts = {2, 4, 3, 1, 0};
        for (int i = 0; i < parts.length; i++) {
            Play.key(keys[i]);
            for (int n = 0; n <= wanted(game, parts[i]); n++) {
                Play.key(FIRE);
            }
        }
        Play.key(DOWN);
        Play.key(FIRE);
        assertEquals(1, GameEngine.matchMode);
    }

    @Test
    public void b_matchingFiveDressedAsTheLookScoresFullAndPaysItsReward() throws Exception {
        GameEngine game = building();
        Actor player = startRound(game);
        int stat = GameEngine.stats[1];
        dress(game);
        assertEquals(100, game.matchPercent);
        assertEquals(2, game.matchTier);
        CareerTest.takeChanges(game);
        closeScreens(game);
        // The reward of level 2 is 5 on the stat of the first rule of the object of kind 51.
        assertEquals(Math.min(100, stat + 5), GameEngine.stats[1]);
        Play.frames(3);
        assertEquals(0, player.state);
    }

    @Test
    public void c_matchingFiveEndsWhenTheTimeIsUpWithNothingChosen() throws Exception {
        final GameEngine game = building();
        Actor player = startRound(game);
        int stat = GameEngine.stats[1];
        Play.frames(2);
        assertTrue(game.matchTimeLeft > 0);
        NewGameTest.whilePaused(new Runnable() {
            public void run() {
                game.matchTimeLeft = 50;
            }
        });
        NewGameTest.waitFor("the time up", 3000, new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(GameEngine.matchMode == 1);
            }
        });
        assertEquals(0, game.matchPercent);
        assertEquals(0, game.matchTier);
        Play.key(FIRE);
        closeScreens(game);
        assertEquals(stat, GameEngine.stats[1]);
        Play.frames(3);
        assertEquals(0, player.state);
    }

    @Test
    public void d_theScoreWeighsEachPartByItsDistanceAndTheEarlyRoundsCountMore() throws Exception {
        final GameEngine game = building();
        NewGameTest.whilePaused(new Runnable() {
            public void run() {
                game.loadMatch();
                int phase = game.currentPhaseIndex();
                game.matchLook = 0;
                // look 0 wants options 1, 0, 2, 1, 0 (values 50, 0, 100, 100, 0), each part 20
                short[] choice = {1, 0, 1, 0, -1};
                for (int part = 0; part < 5; part++) {
                    game.partChoices[phase][part][0] = choice[part];
                }
                GameEngine.stats[1] = 10;
                game.roundLevel = 1;
                game.roundsScored = 0;
                game.computeScore();
                // 20 + 20 + 10 (50 from 100) + 0 (0 from 100) + nothing = 50, times 1.2 (78643 in
                // 16.16) = 59
                assertEquals(59, game.matchPercent);
                assertEquals(0, game.matchTier);
                game.roundsScored = 20;
                game.partChoices[phase][4][0] = 0;
                game.computeScore();
                // 70 from the twenty-first round on, which is level 1: a reward of 2
                assertEquals(70, game.matchPercent);
                assertEquals(1, game.matchTier);
            }
        });
        CareerTest.takeChanges(game);
        assertEquals(12, GameEngine.stats[1]);
    }

    @Test
    public void a_aPersonOffersItsChoicesAndThePickedOneTakesItsRule() throws Exception {
        GameEngine game = WorldTest.world();
        Actor person = game.findActorByKind(90);
        Actor player = WorldTest.placePlayer(game, person.position[0] >> 16, (person.position[1] >> 16) + 7);
        assertSame(person, player.target);
        int money = GameEngine.stats[9];
        int stat = GameEngine.stats[4];
        long time = GameEngine.currentTime;
        Play.key(FIRE);
        Play.frames(2);
        assertEquals(18, game.getState());
        assertEquals(GameEngine.menuEntries[0].length, player.choices[0]);
        Play.key(DOWN);
        Play.key(FIRE);
        Play.frames(3);
        CareerTest.takeChanges(game);
        // choice 1 is the person's rule 1: stat 4 +3, for 10, and an hour
        assertEquals(Math.min(100, stat + 3), GameEngine.stats[4]);
        assertEquals(money - 10, GameEngine.stats[9]);
        assertTrue(GameEngine.currentTime - time >= 3600000L);
    }
    /** A line of the timed quiz (task type 6): the key of the right line goes on, a wrong one or the time out fails. */
    @Test
    public void e_theQuizTakesTheRightKeyAndFailsAWrongOneOrTheTimeOut() throws Exception {
        final GameEngine game = Play.boot();
        NewGameTest.whilePaused(new Runnable() {
            public void run() {
                game.pageGrid = new int[][] {{0, 617, 618}};
                game.roundIndex = 0;
                game.columnIndex = 0;
                GameEngine.menuScrollId = 0;
                GameEngine.taskFlags = 0x200000;
                int[] keys = MainCanvas.keysPrevious;
                // the right line (617) stands after key 2: the next line is asked
                MainCanvas.keysPrevious = new int[] {GameEngine.KEY_NUM2, 0, 0, 0, 0, 0, 0, 0};
                int[] right = {619, 617, 620, 621, 2, 0, 0, 0, 0};
                assertEquals(0, game.processAnimation(10, right));
                assertEquals(1, game.processAnimation(10, right));
                assertEquals(1, game.columnIndex);
                // key 1 is line 617, not 618: shown wrong for 500 ms, then a failure
                MainCanvas.keysPrevious = new int[] {GameEngine.KEY_NUM1, 0, 0, 0, 0, 0, 0, 0};
                int[] wrong = {617, 619, 618, 620, 2, 0, 0, 0, 0};
                game.processAnimation(10, wrong);
                assertEquals(4, wrong[4]);
                assertEquals(0, wrong[7]);
                MainCanvas.keysPrevious = keys;
                game.processAnimation(600, wrong);
                game.processAnimation(10, wrong);
                assertEquals(5, wrong[4]);
                assertEquals(2, game.processAnimation(10, wrong));
                // no key before the time is up: a failure
                int[] late = {617, 619, 618, 620, 2, 0, 0, 0, 0};
                assertEquals(2, game.processAnimation(game.getMaxLevel() + 1, late));
                assertEquals(1, game.columnIndex);
            }
        });
    }

    /**
     * The quiz of the first building's partner: its pages are read past the three seconds after which
     * event 95 sets the first line's task, which waits for them; the right key asks the next line, a
     * wrong one is a miss, and everyone moves again.
     */
    @Test
    public void f_theQuizWaitsForItsPagesAndEndsWithEveryoneFree() throws Exception {
        GameEngine game = Play.boot();
        if (GameEngine.currentState == 40) {
            WorldTest.goThrough(game, game.findActorByKind(0), -12, 55, GameEngine.scenes[0]);
        }
        game = WorldTest.world();
        // e_'s two failures (event 46) count as retries of a scene, which keep its old pages
        game.repeatCount = 0;
        WorldTest.goThrough(game, game.findActorByKind(1), 12, 40, GameEngine.scenes[1]);
        Actor partner = game.findActorByKind(44);
        Actor player = WorldTest.placePlayer(game, partner.position[0] >> 16, (partner.position[1] >> 16) + 9);
        assertSame(partner, player.target);
        Play.key(FIRE);
        assertEquals(8, game.getState());
        NewGameTest.waitFor("the first line's task", 10000, new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(GameEngine.taskParams != null);
            }
        });
        // past the 1000 ms before its keys count: under the pages the task's time has not run
        Thread.sleep(2000);
        assertEquals(8, game.getState());
        assertEquals(0, GameEngine.taskParams[5]);
        Play.key(FIRE);
        // the first line answered right, the second wrong
        for (int line = 1; line <= 2; line++) {
            NewGameTest.waitFor("line " + line, 5000, new java.util.concurrent.Callable() {
                public Object call() {
                    return Boolean.valueOf(GameEngine.taskParams != null && GameEngine.taskParams[4] == 2);
                }
            });
            assertEquals(line, GameEngine.taskId);
            int right = 0;
            while (GameEngine.taskParams[right] != game.getCurrentEntry()) {
                right++;
            }
            Play.key(GameEngine.keyCodes[line == 1 ? right : (right + 1) % 4]);
        }
        NewGameTest.waitFor("the miss", 5000, new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(GameEngine.taskParams == null);
            }
        });
        assertEquals(2, GameEngine.taskId);
        assertEquals(4, GameEngine.missesLeft);
        assertTrue(player.hasFlag(2));
    }
}
