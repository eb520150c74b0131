import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu (screen 9) and its routes; the last test ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {

    static final int DOWN = -2, FIRE = -5, BACK = -7;

    /** From the title, a new game (Yes) and its world once loaded. */
    static GameEngine world() throws Exception {
        GameEngine game = Play.boot();
        Play.title(33);
        Play.key(FIRE);
        for (int i = 0; i < 500 && GameEngine.currentState != 55; i++) {
            Play.frames(1);
        }
        assertEquals(55, GameEngine.currentState);
        // each new game of the run (the first test's and the last's) opens its first messages
        assertTrue(NewGameTest.throughIntro(game) > 0);
        return game;
    }

    /** In the in-game menu, moves to the row with this code and picks it. */
    static void pick(int code) throws InterruptedException {
        for (int i = 0; GameEngine.menuEntries[12][GameEngine.statsLayout[13]] != code; i++) {
            assertTrue("no menu row " + code, i <= GameEngine.statsLayout[0]);
            Play.key(DOWN);
        }
        Play.key(FIRE);
    }

    @Test
    public void a_pauseStopsTheGameAndResumingOpensTheMenu() throws Exception {
        GameEngine game = world();
        HollywoodStar midlet = (HollywoodStar) MainCanvas.midlet;
        midlet.pauseApp();
        Thread.sleep(300);
        int frames = MainCanvas.frameCount;
        Thread.sleep(500);
        assertEquals(frames, MainCanvas.frameCount);
        midlet.startApp();
        Play.frames(3);
        assertTrue(MainCanvas.frameCount > frames);
        assertEquals(9, game.getState());
        // Resume goes back to play
        pick(23);
        assertEquals(-1, game.getState());
        assertEquals(55, GameEngine.currentState);
    }

    @Test
    public void b_theRightSoftKeyOpensAndClosesTheMenu() throws Exception {
        GameEngine game = Play.boot();
        Play.key(BACK);
        assertEquals(9, game.getState());
        assertEquals(9, MainCanvas.softKeyIds[0]);
        Play.key(BACK);
        assertEquals(-1, game.getState());
        assertEquals(55, GameEngine.currentState);
    }

    @Test
    public void c_optionsAndHelpOpenOverTheMenuAndCloseBackToIt() throws Exception {
        GameEngine game = Play.boot();
        Play.key(BACK);
        boolean sound = MainCanvas.soundOn;
        pick(25);
        assertTrue(game.hasStats());
        Play.key(FIRE);
        assertTrue(sound != MainCanvas.soundOn);
        Play.key(DOWN);
        Play.key(FIRE);
        assertFalse(game.hasStats());
        assertEquals(9, game.getState());
        pick(30);
        assertEquals(17, game.getState());
        Play.key(BACK);
        assertEquals(9, game.getState());
    }

    @Test
    public void d_mainMenuAsksThenSavesAndShowsTheTitle() throws Exception {
        GameEngine game = Play.boot();
        // Are you sure? No stays in the menu
        pick(26);
        assertEquals(4, game.getState());
        Play.key(DOWN);
        Play.key(FIRE);
        assertEquals(9, game.getState());
        assertEquals(9, MainCanvas.softKeyIds[0]);
        // Yes, then save first? Yes: the title with no screen open
        pick(26);
        Play.key(FIRE);
        assertEquals(4, game.getState());
        Play.key(FIRE);
        assertEquals(17, GameEngine.currentState);
        assertEquals(-1, game.getState());
        assertEquals(0, GameEngine.actors.size());
        // the soft key does not open the menu on the title
        Play.key(BACK);
        assertEquals(-1, game.getState());
    }

    @Test
    public void e_exitAsksThenEndsTheProgram() throws Exception {
        GameEngine game = world();
        Play.key(BACK);
        pick(22);
        Play.key(FIRE);
        assertEquals(4, game.getState());
        assertFalse(MainCanvas.stopped);
        Play.key(FIRE);
        assertTrue(MainCanvas.stopped);
    }
}
