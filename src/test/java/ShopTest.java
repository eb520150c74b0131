import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The shops (screen 5), opened the way play opens them: a counter's effect posts engine event 14
 * with its shop. The world's counter opens shop 1 (build); the counters of the buildings behind the
 * entrances of tiers 3, 4 and 6 open shops 2 (research), 3 (upgrade) and 4 (trade), and leaving
 * shop 4 opens shop 5 (trade).
 */
public class ShopTest {

    static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -7;

    /** Fire below the level's counter: its shop opens. */
    static void counter(GameEngine game, int shop) throws Exception {
        Actor counter = game.findActorByKind(44);
        WorldTest.placePlayer(game, counter.position[0] >> 16, (counter.position[1] >> 16) + 9);
        Play.key(FIRE);
        Play.frames(3);
        assertEquals(5, game.getState());
        assertEquals(shop, GameEngine.currentShop[2]);
    }

    /** Through the entrance of that tier (into its building, or out of it with tier 0). */
    static void enter(GameEngine game, int tier) throws Exception {
        for (int i = 0; i < GameEngine.actors.size(); i++) {
            Actor actor = (Actor) GameEngine.actors.elementAt(i);
            if (actor.hasFlag(6) && actor.template.tier == tier) {
                WorldTest.goThrough(game, actor, tier == 0 ? -12 : 12, tier == 0 ? 55 : 40, GameEngine.scenes[tier]);
                return;
            }
        }
        fail("no entrance of tier " + tier);
    }

    @Test
    public void eachShopOpensAtItsCounterAndSellsItsGood() throws Exception {
        GameEngine game = WorldTest.world();
        assertEquals(500, GameEngine.stats[9]);
        // the build shop lists its four buildings, priced 100 to 900
        counter(game, 1);
        assertEquals(4, game.getItemRow(GameEngine.currentShop).length);
        assertEquals(900, GameEngine.shopPrices[3]);
        Play.key(FIRE);
        assertEquals(-1, game.getState());
        assertEquals(200, GameEngine.stats[9]);
        assertTrue(game.hasBuilding(14));
        // 700 is more than 200: the shop closes with message 25 and takes nothing for it (leaving
        // shop 1 so enters stage 10, whose cost, 30, is given back here for the purchases below)
        counter(game, 1);
        Play.key(DOWN);
        Play.key(DOWN);
        Play.key(FIRE);
        assertEquals(25, GameEngine.messageIds[GameEngine.messageIndex]);
        Play.key(FIRE);
        assertEquals(170, GameEngine.stats[9]);
        assertFalse(game.hasBuilding(16));
        GameEngine.stats[9] = 200;

        enter(game, 3);
        counter(game, 2);
        Play.key(FIRE);
        assertEquals(150, GameEngine.stats[9]);
        assertEquals(1, GameEngine.upgradeLevels[2][0]);
        enter(game, 0);

        // the gym's ten actors make the upgrades (rows 4 to 7) available; row 4 needs building 14
        enter(game, 4);
        counter(game, 3);
        assertEquals(0, GameEngine.upgradeFlags[3][4] & 0x10);
        int attribute = GameEngine.stats[1];
        for (int i = GameEngine.currentShop[1]; i < 4; i++) {
            Play.key(DOWN);
        }
        Play.key(FIRE);
        assertEquals(50, GameEngine.stats[9]);
        assertEquals(attribute + 10, GameEngine.stats[1]);
        assertTrue(game.isUpgraded(14));
        // a lesson (rows 0 to 3; row 0 needs building 14) opens screen 15 with its title and text
        // (loading screen 1), is paid there and raises its attribute as an upgrade does; FIRE
        // closes the screen once its half second is over
        counter(game, 3);
        // the shop opens on its first available row, row 0
        assertEquals(0, GameEngine.currentShop[1]);
        while (GameEngine.currentShop[1] > 0) {
            Play.key(UP);
        }
        Play.key(FIRE);
        assertEquals(15, game.getState());
        assertEquals(GameEngine.screenTitles[1], game.loadingTitle);
        assertEquals(30, GameEngine.stats[9]);
        assertEquals(attribute + 15, GameEngine.stats[1]);
        assertEquals(1, GameEngine.upgradeLevels[3][0]);
        Play.key(FIRE);
        assertEquals(15, game.getState());
        Thread.sleep(600);
        Play.key(FIRE);
        assertEquals(-1, game.getState());
        enter(game, 0);

        enter(game, 6);
        counter(game, 4);
        Play.key(FIRE);
        assertEquals(20, GameEngine.stats[9]);
        assertEquals(attribute + 20, GameEngine.stats[1]);
        // back from shop 4: shop 5 opens
        attribute = GameEngine.stats[3];
        counter(game, 4);
        Play.key(BACK);
        Play.frames(3);
        assertEquals(5, game.getState());
        assertEquals(5, GameEngine.currentShop[2]);
        Play.key(FIRE);
        assertEquals(5, GameEngine.stats[9]);
        assertEquals(attribute + 5, GameEngine.stats[3]);
        assertEquals(-1, game.getState());
    }
}
