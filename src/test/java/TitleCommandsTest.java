import static org.junit.Assert.*;

import org.junit.Test;

/** The title's Options, Help and About, played from the keypad. */
public class TitleCommandsTest {

    @Test
    public void optionsTogglesTheSoundAndShowsItThenCloses() throws Exception {
        GameEngine game = Play.boot();
        Play.title(25);
        assertTrue(game.hasStats());
        assertEquals(2, game.counter()[0]);
        boolean on = MainCanvas.soundOn;
        assertEquals(on ? 28 : 29, game.getOptionRows()[0]);
        // FIRE on the sound row turns the sound over and the row shows the new state
        Play.key(-5);
        assertEquals(!on, MainCanvas.soundOn);
        assertEquals(on ? 29 : 28, game.getOptionRows()[0]);
        Play.key(-5);
        assertEquals(on, MainCanvas.soundOn);
        assertEquals(on ? 28 : 29, game.getOptionRows()[0]);
        // the back row closes the options list; the title's commands show again
        Play.key(-2);
        Play.key(-5);
        assertFalse(game.hasStats());
        assertEquals(25, GameEngine.menuEntries[13][GameEngine.layout[13]]);
    }

    @Test
    public void helpTurnsItsPagesAndCloses() throws Exception {
        GameEngine game = Play.boot();
        Play.title(30);
        assertEquals(17, game.getState());
        assertEquals(GameEngine.stringAt(30), GameEngine.title);
        int page = game.pageSize;
        assertTrue("the help text has more than one page", game.scrollLines.size() > page);
        assertEquals(4, MainCanvas.softKeyIds[1]);
        Play.key(-2);
        assertEquals(page, game.firstScrollLine);
        // forward stops on the last page, whose soft key for more is gone
        for (int i = 0; i < game.scrollLines.size() / page + 1; i++) {
            Play.key(-6);
        }
        int last = game.firstScrollLine;
        assertTrue(last + page >= game.scrollLines.size());
        assertEquals(-1, MainCanvas.softKeyIds[1]);
        Play.key(-1);
        assertEquals(last - page, game.firstScrollLine);
        // the right soft key closes the page and gives the title its soft keys back
        Play.key(-7);
        assertEquals(-1, game.getState());
        assertEquals(-1, MainCanvas.softKeyIds[0]);
    }

    @Test
    public void aboutShowsTheInstalledVersion() throws Exception {
        GameEngine game = Play.boot();
        String version = MainCanvas.midlet.getAppProperty("MIDlet-Version");
        assertNotNull("the descriptor gives the MIDlet-Version", version);
        Play.title(31);
        assertEquals(17, game.getState());
        assertEquals(GameEngine.stringAt(31), GameEngine.title);
        assertEquals("#41 " + version, game.scrollLines.elementAt(0));
        Play.key(-7);
        assertEquals(-1, game.getState());
    }
}
