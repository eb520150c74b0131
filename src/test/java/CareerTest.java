import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Career: stat changes are shown (screen 12) and applied when their panel closes; a stat that
 * reaches an item's threshold unlocks it (screen 10), and the rank follows stats[5]. The new game
 * that sets up the stats and the player's figure is joined elsewhere, so the test gives the game
 * those first.
 */
public class CareerTest {

    static GameEngine start() throws Exception {
        GameEngine game = Play.boot();
        GameEngine.stats = new int[14];
        GameEngine.textTable = new DataTable();
        GameEngine.canvas = new Actor();
        GameEngine.canvas.position = new int[3];
        GameEngine.canvas.prevPosition = new int[3];
        GameEngine.scratch = GameEngine.constTable[0];
        if (ObjectDef.indexA == null) {
            ObjectDef.indexA = new int[8];
        }
        return game;
    }

    /** Waits for the stats panel to slide into place and show its prompt. */
    static void shown(GameEngine game) throws Exception {
        for (int i = 0; i < 200 && game.listCursor != 1; i++) {
            Play.frames(1);
        }
        assertEquals(1, game.listCursor);
    }

    @Test
    public void aRewardShowsAndRaisesTheStatAndTheRankFollows() throws Exception {
        GameEngine game = start();
        assertEquals("", game.getRankTitle());
        // two changes are queued and shown together: fame +12, attribute 1 +3
        assertTrue(game.addStatChange(5, 12, 0, Integer.MAX_VALUE));
        assertTrue(game.addStatChange(1, 3, 0, Integer.MAX_VALUE));
        game.showRewards();
        Play.frames(2);
        assertEquals(12, game.getState());
        assertEquals(0, GameEngine.rewardCount);
        assertEquals(0, GameEngine.stats[5]);
        shown(game);
        Play.key(-5);
        // applied: the stats rise, and fame 12 reaches the first rank (row 6, threshold 10)
        assertEquals(12, GameEngine.stats[5]);
        assertEquals(3, GameEngine.stats[1]);
        assertEquals(10, game.getState());
        assertEquals(6, game.countdown);
        assertEquals(1, game.menuItems[6][5]);
        assertEquals(game.stringAt(576), game.getRankTitle());
        Play.key(-5);
        assertEquals(-1, game.getState());

        // the next rank needs 30: a change of 20 brings it, and the first stays unlocked
        game.addStatChange(5, 20, 0, Integer.MAX_VALUE);
        game.showRewards();
        shown(game);
        Play.key(-5);
        assertEquals(10, game.getState());
        assertEquals(7, game.countdown);
        assertEquals(game.stringAt(577), game.getRankTitle());
        Play.key(-5);
        assertEquals(-1, game.getState());
    }
}
