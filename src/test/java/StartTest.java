import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void theMidletOpensTheTitleWithItsCommands() throws Exception {
        Play.boot();
        Play.frames(3);
        assertEquals(17, GameEngine.currentState);
        assertEquals(6, GameEngine.layout[0]);
        assertEquals(-1, HollywoodStar.game.getState());
        // the arrows move the selection round the title's commands; with no save (--rms memory)
        // Continue, the second, is hidden and skipped
        int first = GameEngine.layout[13];
        Play.key(-2);
        assertEquals((first + 2) % 6, GameEngine.layout[13]);
        Play.key(-1);
        assertEquals(first, GameEngine.layout[13]);
    }

    /** A pause and a resume while the loader thread builds the engine (game still null) are skipped. */
    @Test
    public void aPauseAndAResumeBeforeTheEngineExistsAreSkipped() throws Exception {
        GameEngine game = Play.boot();
        HollywoodStar midlet = (HollywoodStar) org.microemu.MIDletBridge.getCurrentMIDlet();
        HollywoodStar.game = null;
        try {
            midlet.pauseApp();
            midlet.startApp();
        } finally {
            HollywoodStar.game = game;
        }
    }
}
