import static org.junit.Assert.*;

import org.junit.Test;

/** The stunts (in the research building, scene 3): objects of kinds 36 to 39 can be used only while the counter's event is on. */
public class StuntTest {

    static Actor near(GameEngine game, int kind) throws Exception {
        Actor object = game.findActorByKind(kind);
        return WorldTest.placePlayer(game, object.position[0] >> 16, (object.position[1] >> 16) + 8);
    }

    /** Presses and releases a key the way MicroEmulator's window hands it to the game canvas. */
    static void emulatorKey(int keyCode) throws InterruptedException {
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess(MainCanvas.midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        Play.frames(2);
        display.keyReleased(keyCode);
        Play.frames(2);
    }

    @Test
    public void theCounterStartsTheEventThatAClimbToItsEndOrAFallFromTheBeamEnds() throws Exception {
        GameEngine game = WorldTest.world();
        WorldTest.goThrough(game, game.findActorByKind(3), 12, 40, GameEngine.scenes[3]);
        assertNull(near(game, 36).target);
        // the research building's counter opens its shop and starts the stunts' event
        ShopTest.counter(game, 2);
        Play.key(-7);
        assertTrue(game.eventActive);
        Actor climb = game.findActorByKind(36);
        Actor player = near(game, 36);
        assertSame(climb, player.target);
        Play.key(-5);
        // each UP climbs 100 of 1000 while the climb slips back; past 600 it is done. The keys
        // come as the emulator sends them: the game key state first, then the key event.
        for (int i = 0; i < 20 && player.state != 0; i++) {
            emulatorKey(-1);
        }
        assertEquals(0, player.state);
        assertFalse(game.eventActive);
        assertEquals(86, game.pendingAction[2]);
        assertEquals(1, game.pendingAction[3]);
        // it ends at the top; the UP still held then walks the player on, up and right
        assertTrue(player.position[1] <= climb.waypoints[1][1]);
        assertNull(near(game, 37).target);

        // the beam, started again at the counter: untouched, its gauge drifts off the middle and
        // runs out in about a second, and the stunt ends failed
        ShopTest.counter(game, 2);
        Play.key(-7);
        final Actor walker = near(game, 38);
        Play.key(-5);
        NewGameTest.waitFor("the fall", 5000, new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(walker.state == 0);
            }
        });
        Play.frames(2);
        assertFalse(game.eventActive);
        assertEquals(82, game.pendingAction[2]);
        assertEquals(0, game.pendingAction[3]);
    }
}
