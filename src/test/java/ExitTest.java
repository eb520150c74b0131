import static org.junit.Assert.*;

import org.junit.Test;

/** Exit from the title; it ends the MIDlet, so it plays in a JVM of its own. */
public class ExitTest {

    @Test
    public void exitAsksFirstNoStaysAndYesEndsTheProgram() throws Exception {
        GameEngine game = Play.boot();
        // the clear key asks the same question as the title's Exit
        Play.key(-8);
        assertEquals(4, game.getState());
        // No (the second answer) closes the question and the title runs on
        Play.key(-2);
        Play.key(-5);
        assertEquals(-1, game.getState());
        assertFalse(MainCanvas.stopped);
        int frames = MainCanvas.frameCount;
        Play.frames(3);
        assertTrue(MainCanvas.frameCount > frames);
        // Yes stops the frame loop, which then destroys the MIDlet
        Play.title(22);
        assertEquals(4, game.getState());
        Play.key(-5);
        assertTrue(MainCanvas.stopped);
        Thread.sleep(300);
        frames = MainCanvas.frameCount;
        Thread.sleep(300);
        assertEquals(frames, MainCanvas.frameCount);
        assertNotSame(MainCanvas.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
