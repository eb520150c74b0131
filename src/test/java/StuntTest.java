import static org.junit.Assert.*;

import org.junit.Test;

/** The stunts (in the research building, scene 3): objects of kinds 36 to 39 can be used only while the counter's event is on. */
public class StuntTest {

    static Actor near(GameEngine game, int kind) throws Exception {
        Actor object = game.findActorByKind(kind);
        return WorldTest.placePlayer(game, object.position[0] >> 16, (object.position[1] >> 16) + 8);
    }

    @Test
    public void theCounterStartsTheEventAndAClimbUpToItsEndEndsIt() throws Exception {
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
        // each UP climbs 100 of 1000 while the climb slips back; past 600 it is done
        for (int i = 0; i < 20 && player.state != 0; i++) {
            Play.key(-1);
        }
        assertEquals(0, player.state);
        assertFalse(game.eventActive);
        assertEquals(86, game.pendingAction[2]);
        assertEquals(1, game.pendingAction[3]);
        assertEquals(climb.waypoints[1][1], player.position[1]);
        assertNull(near(game, 37).target);
    }
}
