import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The message box (screens 1 and 13), opened the way the game opens it: dispatchAction(1, {id, 0}).
 * FIRE pages on and closes after the last page, UP pages back, the right soft key skips the rest;
 * a message opened while another shows waits its turn, and a once-only message opens once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageTest {

    static GameEngine open(int id) throws Exception {
        GameEngine game = Play.boot();
        game.dispatchAction(1, new Object[]{new Integer(id), new Integer(0)});
        Play.frames(2);
        return game;
    }

    @Test
    public void aMessagePagesAndClosesAndTheNextOneWaitsItsTurn() throws Exception {
        GameEngine.textTable = new DataTable();
        GameEngine game = open(3);
        assertEquals(1, game.getState());
        int lines = GameEngine.dialogLines.size();
        assertTrue(lines > 6);
        // a page holds 46 / 12 = 3 lines; left soft key "next" (4), right "skip" (1)
        assertEquals(0, GameEngine.dialogFirst);
        assertEquals(3, GameEngine.dialogLast);
        assertEquals(4, MainCanvas.softKeyIds[1]);
        assertEquals(1, MainCanvas.softKeyIds[0]);
        Play.key(-5);
        assertEquals(3, GameEngine.dialogFirst);
        assertEquals(6, GameEngine.dialogLast);
        Play.key(-1);
        assertEquals(0, GameEngine.dialogFirst);

        // another message waits while this one shows
        game.dispatchAction(1, new Object[]{new Integer(2), new Integer(0)});
        Play.frames(2);
        assertEquals(3, GameEngine.messageIds[GameEngine.messageIndex]);
        // skip: message 3 closes, reports event 4 with its id, and message 2 opens
        Play.key(-7);
        Play.frames(2);
        assertEquals(4, GameEngine.pendingAction[2]);
        assertEquals(3, GameEngine.pendingAction[3]);
        assertEquals(1, game.getState());
        assertEquals(2, GameEngine.messageIds[GameEngine.messageIndex]);
        // one page: FIRE closes it, and the title's soft keys are back
        assertEquals(0, MainCanvas.softKeyIds[1]);
        Play.key(-5);
        assertEquals(-1, game.getState());
        assertEquals(-1, GameEngine.messageIndex);
        assertEquals(0, game.actionStack.size());

        // message 1 is once-only
        java.util.Arrays.fill(GameEngine.messageShown, false);
        open(1);
        assertEquals(1, game.getState());
        Play.key(-5);
        open(1);
        assertEquals(-1, game.getState());
    }

    /**
     * Closing message 1 reports engine event 4 with its id; the level's script for that event
     * opens message 2 and sets a bit of scriptBits; closing message 2 opens message 3, of pages.
     */
    @Test
    public void aScriptOfTheLevelAnswersAClosedMessage() throws Exception {
        GameEngine game = Play.boot();
        // a new game (33), Yes: the world of the first chapter, with its level's scripts
        Play.title(33);
        Play.key(-5);
        Play.frames(3);
        assertEquals(55, GameEngine.currentState);
        NewGameTest.throughIntro(game);
        java.util.Arrays.fill(GameEngine.messageShown, false);
        game.dispatchAction(1, new Object[]{new Integer(1), new Integer(0)});
        Play.frames(2);
        Play.key(-5);
        Play.frames(2);
        assertEquals(1, game.getState());
        assertEquals(2, GameEngine.messageIds[GameEngine.messageIndex]);
        assertEquals(1, GameEngine.scriptBits);
        Play.key(-5);
        Play.frames(2);
        assertEquals(3, GameEngine.messageIds[GameEngine.messageIndex]);
        Play.key(-7);
        assertEquals(-1, game.getState());
    }
}
