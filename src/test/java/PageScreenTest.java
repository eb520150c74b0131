import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Engine event 11 opens screen 15 through dispatchAction (selectCard): the loading screen with
 * nothing to load. FIRE does not close it in its first half second; after that it does, and the
 * soft keys are given back.
 */
public class PageScreenTest {

    @Test
    public void eventElevenOpensThePageAndFireClosesItAfterHalfASecond() throws Exception {
        GameEngine game = Play.boot();
        int left = MainCanvas.softKeyIds[1];
        game.notifyAll(0, -1, 11, 1, 0);
        Play.frames(3);
        assertEquals(15, game.getState());
        assertEquals(1000, GameEngine.progress);
        assertEquals(-1, MainCanvas.softKeyIds[1]);
        Play.key(-5);
        assertEquals(15, game.getState());
        Thread.sleep(600);
        Play.frames(2);
        Play.key(-5);
        assertEquals(-1, game.getState());
        assertEquals(left, MainCanvas.softKeyIds[1]);
    }
}
