import static org.junit.Assert.*;

import org.junit.Test;

/** Screen 0, the character screen: the look rows, the name typed on the keypad, confirming. */
public class CharacterScreenTest {

    static final int DOWN = -2, LEFT = -3, RIGHT = -4, CONFIRM = -6, DELETE = -7;

    /** Opens the screen from the title the way the new-game intro does (event 23/0); the first time with a saved look. */
    static GameEngine open() throws Exception {
        return open(new Object[0]);
    }

    static GameEngine open(Object[] rowFlags) throws Exception {
        GameEngine game = Play.boot();
        Play.frames(2);
        if (GameEngine.baseValues == null) {
            GameEngine.baseValues = new int[] {1 << 16 | 1, 4 << 16 | 3, 8 << 16 | 6, 12 << 16 | 9};
        }
        game.dispatchAction(0, rowFlags);
        Play.frames(3);
        assertEquals(0, game.getState());
        return game;
    }

    /** Moves down to the name row, where text entry starts by itself. */
    static void toNameRow(GameEngine game) throws Exception {
        while (game.menuState[13] != 8) {
            Play.key(DOWN);
        }
        Play.frames(2);
        assertTrue(game.isPaused());
    }

    static void type(int... keys) throws Exception {
        for (int k : keys) {
            Play.key(k);
        }
    }

    @Test
    public void theLookAndTheNameAreChosenAndKept() throws Exception {
        GameEngine game = open();
        assertEquals(9, game.menuState[0]);
        assertNotNull(GameEngine.focusImage);
        // row 1: the skin colour; row 2: the hair style, which keeps its colour
        Play.key(DOWN);
        Play.key(RIGHT);
        assertEquals(2 << 16 | 1, GameEngine.baseValues[0]);
        assertEquals(2 << 16 | 1, GameEngine.avatar.extraData[0]);
        Play.key(DOWN);
        Play.key(RIGHT);
        assertEquals(4 << 16 | 4, GameEngine.baseValues[1]);
        Play.key(LEFT);
        assertEquals(4 << 16 | 3, GameEngine.baseValues[1]);
        // an empty name is not accepted: the name row stays in text entry
        toNameRow(game);
        while (game.inputBuffer.length() > 0) {
            Play.key(DELETE);
        }
        Play.key(CONFIRM);
        Play.frames(2);
        assertEquals(0, game.getState());
        assertEquals("", GameEngine.footer);
        assertTrue(game.isPaused());
        // "Jo": J is key 5 once, o is key 6 three times (small after the first letter)
        type(53, 54, 54, 54);
        Play.key(CONFIRM);
        assertEquals(-1, game.getState());
        assertEquals("Jo", game.buildLabelText());
        assertEquals(2 << 16 | 1, GameEngine.baseValues[0]);
        // opened again, the screen shows the kept name and look
        open();
        assertEquals("Jo", game.inputText);
        assertEquals(1, GameEngine.choiceIndex[0]);
        Play.key(CONFIRM);
        assertEquals(-1, game.getState());
    }

    @Test
    public void rowsWithoutAChoiceAreSkippedAndKeysEditTheName() throws Exception {
        GameEngine game = open();
        // the first row switches the phase: every group starts again from its first choice
        Play.key(RIGHT);
        assertEquals(1, game.currentPhaseIndex());
        assertEquals(1 << 16 | 2, GameEngine.baseValues[0]);
        Play.key(RIGHT);
        assertEquals(0, game.currentPhaseIndex());
        // the bottom style 11 comes in one colour, so its colour row (7) is passed over
        while (game.menuState[13] != 6) {
            Play.key(DOWN);
        }
        Play.key(RIGHT);
        assertEquals(11, GameEngine.baseValues[3] & 0xffff);
        assertEquals(0, GameEngine.choiceRowFlags[7] & 1);
        Play.key(DOWN);
        assertEquals(8, game.menuState[13]);
        // typing adds, the right soft key takes back the last letter
        Play.frames(2);
        int length = game.inputBuffer.length();
        type(50, 52);
        Thread.sleep(1100);
        Play.frames(2);
        assertEquals(length + 2, game.inputBuffer.length());
        Play.key(DELETE);
        assertEquals(length + 1, game.inputBuffer.length());
        Play.key(CONFIRM);
        assertEquals(-1, game.getState());
        assertEquals(game.inputText, game.buildLabelText());
    }

    @Test
    public void anObjectOpensOnlyTheRowsItOffers() throws Exception {
        // an object of kind 18 the player can pay for: the hair rows and the name
        Integer no = new Integer(0), yes = new Integer(1);
        GameEngine game = open(new Object[] {no, no, yes, yes, no, no, no, no, yes});
        assertEquals(2, game.menuState[13]);
        Play.key(-1);
        assertEquals(8, game.menuState[13]);
        Play.frames(2);
        type(50);
        Play.key(CONFIRM);
        assertEquals(-1, game.getState());
    }

    /** The figure's bitmap may use palette indices of 128 and more, for a colour as for the transparent one. */
    @Test
    public void aBitmapDrawsPaletteIndicesFrom128() throws Exception {
        Play.boot();
        BmpDecoder bmp = new BmpDecoder();
        bmp.palette = new int[256];
        bmp.palette[200] = 0xff102030;
        bmp.transparentIndex = 201;
        bmp.pixels = new byte[] {(byte) 200, (byte) 201};
        bmp.rowStride = 2;
        PixelSurface surface = new PixelSurface(2, 1);
        surface.drawBuffer(bmp, 0, 0, 2, 1, 0, 0, false, false, null);
        assertArrayEquals(new int[] {0xff102030, 0}, surface.getPixels());
    }
}
