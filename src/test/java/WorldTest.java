import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Using the world's objects: the player is put next to one and fire starts its activity. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

    static final int FIRE = -5;

    /** The world of a new game (state 55), with the player; no screen open. */
    static GameEngine world() throws Exception {
        GameEngine game = Play.boot();
        if (GameEngine.currentState != 55) {
            Play.frames(3);
            Play.key(FIRE);
            Play.key(FIRE);
        }
        NewGameTest.waitFor("the world", 10000, new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(GameEngine.currentState == 55 && GameEngine.actors.size() > 0);
            }
        });
        NewGameTest.throughIntro(game);
        return game;
    }

    /** Puts the player at (x, y) pixels of the level, below the object it is to use, and lets it settle. */
    static Actor placePlayer(final GameEngine game, final int x, final int y) throws Exception {
        final Actor player = game.findActorByKind(35);
        NewGameTest.whilePaused(new Runnable() {
            public void run() {
                player.warpTo(new int[]{x << 16, y << 16, 0});
            }
        });
        Play.frames(3);
        return player;
    }

    /**
     * FIRE next to an entrance (dy pixels below it, or above when negative): the state plays the
     * scene of that row behind its loading screen, which FIRE closes after a moment.
     */
    static void goThrough(GameEngine game, Actor entrance, int dy, int state, int[] scene) throws Exception {
        placePlayer(game, entrance.position[0] >> 16, (entrance.position[1] >> 16) + dy);
        Play.key(FIRE);
        Play.frames(2);
        assertEquals(state, GameEngine.currentState);
        assertEquals(15, game.getState());
        assertArrayEquals(scene, GameEngine.selectedSlotData);
        Thread.sleep(600);
        Play.key(FIRE);
        assertEquals(-1, game.getState());
    }

    @Test
    public void aSeatTakesItsPriceAndTimeAndRaisesItsStatUnlessTheMoneyIsShort() throws Exception {
        GameEngine game = world();
        Actor seat = game.findActorByKind(7);
        Actor player = placePlayer(game, seat.position[0] >> 16, (seat.position[1] >> 16) + 10);
        assertSame(seat, player.target);
        int money = GameEngine.stats[9];
        int stat = GameEngine.stats[1];
        long time = GameEngine.currentTime;
        Play.key(FIRE);
        Play.frames(3);
        // the seat's rule: stat 1 +5 (up to 80) for 20, and an hour passes; the changes show in
        // the stats panel and are taken when it closes
        CareerTest.takeChanges(game);
        assertEquals(money - 20, GameEngine.stats[9]);
        assertEquals(stat + 5, GameEngine.stats[1]);
        assertTrue(GameEngine.currentTime - time >= 3600000L);
        assertEquals(0, player.state);

        // With less money than the price the seat refuses: nothing is paid and no time passes.
        GameEngine.stats[9] = 10;
        time = GameEngine.currentTime;
        Play.key(FIRE);
        Play.frames(3);
        assertEquals(10, GameEngine.stats[9]);
        assertEquals(stat + 5, GameEngine.stats[1]);
        assertTrue(GameEngine.currentTime - time < 3600000L);
        assertEquals(0, player.state);
        // the refusal's message (25) closes
        assertEquals(25, GameEngine.messageIds[GameEngine.messageIndex]);
        Play.key(FIRE);
        assertEquals(-1, GameEngine.messageIndex);
        assertEquals(-1, game.getState());
        GameEngine.stats[9] = money;
    }

    @Test
    public void aBedSleepsUntilNineAndRaisesItsStat() throws Exception {
        GameEngine game = world();
        Actor bed = game.findActorByKind(6);
        Actor player = placePlayer(game, bed.position[0] >> 16, (bed.position[1] >> 16) + 8);
        assertSame(bed, player.target);
        int stat = GameEngine.stats[2];
        long day = GameEngine.currentTime / 86400000L;
        Play.key(FIRE);
        NewGameTest.waitFor("sleep", 5000, new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(GameEngine.currentHour == 9);
            }
        });
        Play.frames(3);
        CareerTest.takeChanges(game);
        assertEquals(stat + 10, GameEngine.stats[2]);
        assertTrue(GameEngine.currentTime / 86400000L >= day);
        assertFalse(GameEngine.sleeping);
    }

    @Test
    public void theCounterOpensTheShop() throws Exception {
        GameEngine game = world();
        ShopTest.counter(game, 1);
        Play.key(-7);
        assertEquals(-1, game.getState());
    }

    @Test
    public void theDoorLeadsIntoItsBuildingAndTheWayOutBack() throws Exception {
        final GameEngine game = world();
        NewGameTest.hold(56, 300);
        // the building's scene, behind its loading screen
        goThrough(game, game.findActorByKind(1), 12, 40, GameEngine.scenes[1]);
        Actor player = game.findActorByKind(35);
        assertNotNull(player);
        // The room (20 cells of 16 px high) has walls of its own: its bottom wall stops the player.
        placePlayer(game, 40, 270);
        NewGameTest.hold(56, 2000);
        assertTrue(player.position[1] < 304 << 16 && player.position[1] > 270 << 16);

        // In the scene the player walks and uses its objects as in the world.
        Actor seat = game.findActorByKind(7);
        placePlayer(game, seat.position[0] >> 16, (seat.position[1] >> 16) + 10);
        int money = GameEngine.stats[9];
        Play.key(FIRE);
        Play.frames(3);
        CareerTest.takeChanges(game);
        assertEquals(money - 20, GameEngine.stats[9]);

        // The way out leads back into the world.
        Actor exit = null;
        for (int i = 0; i < GameEngine.actors.size(); i++) {
            Actor actor = (Actor) GameEngine.actors.elementAt(i);
            if (actor.hasFlag(6)) {
                exit = actor;
            }
        }
        goThrough(game, exit, -12, 55, GameEngine.scenes[0]);
        assertEquals(15, GameEngine.actors.size());
    }

    /** Uses the actor from dy px below it (FIRE, and FIRE again for each choice) and takes the stats panel's changes. */
    static void use(GameEngine game, Actor actor, int dy, int choices) throws Exception {
        placePlayer(game, actor.position[0] >> 16, (actor.position[1] >> 16) + dy);
        Play.key(FIRE);
        for (int i = 0; i < choices; i++) {
            Play.frames(2);
            Play.key(FIRE);
        }
        Play.frames(3);
        CareerTest.takeChanges(game);
        Play.frames(3);
    }

    /**
     * Leaving shop 1 enters stage 10 (the world's effect posts engine event 17): its cost leaves the
     * money; its actors, the seat, the person and the second seat, are visited as they are used,
     * and after the last its result, message 14, shows the bonus: the sum of the visits' scores.
     */
    @Test
    public void theShopLeftEntersTheStageWhoseActorsUsedInOrderShowItsResult() throws Exception {
        final GameEngine game = world();
        // the money for the stage (30), the seats (20 each) and the person (10)
        GameEngine.stats[9] = 80;
        // the seats' stat (+5 a use) stays below its first unlock (20), whose screen would wait
        GameEngine.stats[1] = 0;
        ShopTest.counter(game, 1);
        Play.key(-7);
        Play.frames(3);
        assertEquals(10, GameEngine.currentStage);
        assertEquals(50, GameEngine.stats[9]);

        Actor seat = game.findActorByKind(7);
        use(game, seat, 10, 0);
        assertEquals(1, GameEngine.stageStep);
        use(game, game.findActorByKind(90), 7, 1);
        assertEquals(2, GameEngine.stageStep);
        // the first seat again, in the second seat's place (a seat's kind): its score once more
        use(game, seat, 10, 0);
        NewGameTest.waitFor("the stage's result", 5000, new java.util.concurrent.Callable() {
            public Object call() {
                return Boolean.valueOf(GameEngine.stageStep == 3 && 14 == GameEngine.messageIds[GameEngine.messageIndex]);
            }
        });
        assertTrue(GameEngine.stageInOrder);
        // 10 + 20 + 10 (the second seat would have given 30)
        assertEquals(40, game.bonusValue);
        assertTrue((String) GameEngine.dialogLines.elementAt(0), ((String) GameEngine.dialogLines.elementAt(0)).indexOf(" 40 ") > 0);
    }

    static java.io.DataInputStream data(byte[] bytes) {
        return new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes));
    }

    /** A wanderer (trait 5) whose path holds only its start point stays there. */
    @Test(timeout = 20000)
    public void aWandererWithNoOtherPointStaysPut() throws Exception {
        final Actor actor = new Actor(world().getPanel(0), 99);
        actor.readPath(data(new byte[] {0}));
        actor.setMoveMode(2);
        NewGameTest.whilePaused(new Runnable() {
            public void run() {
                actor.tickMove(20);
                actor.tickMove(20);
                // past its 4 to 8 s wait at the start point
                actor.tickMove(9000);
            }
        });
        assertEquals(0, actor.waypointIndex);
    }

    /** A path whose count byte is -1 has no points. */
    @Test
    public void aPathOfNoPointsIsNone() throws Exception {
        Actor actor = new Actor();
        actor.readPath(data(new byte[] {-1}));
        assertNull(actor.waypoints);
    }

    /** A definition built on a base one inherits its limit (tag 5), which an actor takes as its route. */
    @Test
    public void anInheritedLimitIsTheActorsRoute() throws Exception {
        ObjectDef base = new ObjectDef();
        base.readField(data(new byte[] {0, 0, 0, 3}), 5);
        ObjectDef def = new ObjectDef();
        def.copyFrom(base);
        assertEquals(3, new Actor(def, 99).routeId);
    }

    /** A diagonal cell (mode 3) on the map's top row: the missing row above counts as free. */
    @Test
    public void aDiagonalCellOnTheTopRowIsFreeBesideAWall() throws Exception {
        world();
        final Level board = GameEngine.board;
        final boolean[] hit = new boolean[1];
        NewGameTest.whilePaused(new Runnable() {
            public void run() {
                board.collidesRect(0, 0, 0);
                board.fillMask(0, 0, 3, 2, (byte) 0);
                board.fillMask(0, 0, 1, 1, (byte) 1);
                board.fillMask(1, 0, 2, 1, (byte) 3);
                hit[0] = board.collidesRect(board.cellWidth * 3 / 2, board.cellHeight / 2, 1 << 16);
                board.clearMask();
            }
        });
        assertFalse(hit[0]);
    }
}
