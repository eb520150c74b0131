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
        GameEngine.avatar = new Actor();
        GameEngine.avatar.position = new int[3];
        GameEngine.avatar.prevPosition = new int[3];
        GameEngine.viewMatrix = GameEngine.constTable[0];
        if (ObjectDef.stateFlagBits == null) {
            ObjectDef.stateFlagBits = new int[8];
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

    /** Closes the stats panel (screen 12) once it is in place, which applies the changes it shows. */
    static void takeChanges(GameEngine game) throws Exception {
        assertEquals(12, game.getState());
        shown(game);
        Play.key(-5);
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

    /** Three stages, each reached by the score its threshold asks for; the third finishes the run. */
    @Test
    public void theStageAdvancesWithTheScore() throws Exception {
        GameEngine game = start();
        GameEngine.stageIndex = 0;
        assertFalse(game.advanceStage(999));
        assertEquals(0, GameEngine.stageIndex);
        assertFalse(game.advanceStage(1000));
        assertEquals(1, GameEngine.stageIndex);
        // at most one stage a call, whatever the score
        assertFalse(game.advanceStage(5000));
        assertEquals(2, GameEngine.stageIndex);
        assertTrue(game.advanceStage(3000));
        assertEquals(3, GameEngine.stageIndex);
    }

    /**
     * Engine event 17 enters a stage of the loaded table (/stages.bin: stage 10 costs 30 and counts
     * down cooldowns 0 to 1): its cost leaves the money, stats[9], the cooldowns of its range count
     * down, none below 0, and its actors are expected in order.
     */
    @Test
    public void enteringAStageCostsItsPriceAndCountsDownItsCooldowns() throws Exception {
        GameEngine game = start();
        Actor first = new Actor();
        first.spawnIndex = GameEngine.stageActorIds[10][0];
        Actor second = new Actor();
        second.spawnIndex = GameEngine.stageActorIds[10][1];
        Actor third = new Actor();
        third.spawnIndex = GameEngine.stageActorIds[10][2];
        GameEngine.actors.addElement(first);
        GameEngine.actors.addElement(second);
        GameEngine.actors.addElement(third);
        GameEngine.cooldowns[0] = 2;
        GameEngine.stats[9] = 100;
        game.queueEvent(0, -1, 17, 10, 0);
        Play.frames(3);
        assertEquals(10, GameEngine.currentStage);
        assertEquals(70, GameEngine.stats[9]);
        assertArrayEquals(new int[]{1, 0}, GameEngine.cooldowns);
        assertSame(first, GameEngine.stageActors[0]);
        assertSame(second, GameEngine.stageActors[1]);
        assertEquals(1, second.index);
        assertEquals(0, GameEngine.stageStep);
    }

    /**
     * A task whose player fails it (state bit 4) costs its penalty from the five misses allowed;
     * when none are left the game ends and the title comes back. A task whose target leaves is done.
     */
    @Test
    public void missedTasksPastTheAllowanceEndTheGame() throws Exception {
        GameEngine game = start();
        Actor target = new Actor();
        target.spawnIndex = 7;
        GameEngine.actors.addElement(target);
        GameEngine.player = new Actor();
        assertEquals(5, GameEngine.missesLeft);

        // penalty 2 (bits 4 to 7 of the flags); type 1, a delivery to (100, 100)
        game.setAction(3, 7, 0x20, 1, new int[]{100, 100});
        Play.frames(3);
        assertNotNull(GameEngine.taskParams);
        GameEngine.player.flags |= 4;
        Play.frames(3);
        assertNull(GameEngine.taskParams);
        assertEquals(3, GameEngine.missesLeft);
        assertEquals(3, GameEngine.pendingAction[2]);
        assertEquals(3, GameEngine.pendingAction[3]);
        assertEquals("You missed 2 of 5 allowed", GameEngine.messageQueue.elementAt(0));
        assertEquals(17, GameEngine.currentState);

        // the target leaves: the task is done (event 2) and costs nothing
        GameEngine.player.flags = 0;
        game.setAction(4, 7, 0x20, 1, new int[]{100, 100});
        GameEngine.actors.removeElement(target);
        Play.frames(3);
        assertNull(GameEngine.taskParams);
        assertEquals(2, GameEngine.pendingAction[2]);
        assertEquals(4, GameEngine.pendingAction[3]);
        assertEquals(3, GameEngine.missesLeft);

        // two more misses use the allowance up: the game ends (a task waits while a screen is open)
        GameEngine.actors.addElement(target);
        GameEngine.player.flags |= 4;
        game.setAction(3, 7, 0x20, 1, new int[]{100, 100});
        Play.frames(3);
        assertEquals(1, GameEngine.missesLeft);
        // away from the title (a state without set-up of its own, which drops the items)
        game.enterState(23, null);
        GameEngine.actors.addElement(target);
        game.dispatchAction(1, new Object[]{new Integer(2), new Integer(0)});
        game.setAction(3, 7, 0x20, 1, new int[]{100, 100});
        Play.frames(3);
        assertEquals(1, GameEngine.missesLeft);
        Play.key(-5);
        assertEquals(-1, GameEngine.missesLeft);
        assertEquals(17, GameEngine.currentState);
        assertEquals(-1, game.getState());
        assertEquals(-1, GameEngine.messageIndex);
    }
}
