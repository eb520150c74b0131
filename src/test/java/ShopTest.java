import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * The shop (screen 5), opened the way engine event 14 opens it: dispatchAction(5, {kind, alternate}).
 * Instead of playing a new game, the test gives the game the money, the player and an empty
 * event queue before it opens a shop.
 */
public class ShopTest {

    static GameEngine open(int kind, int money) throws Exception {
        GameEngine game = Play.boot();
        GameEngine.stats = new int[16];
        GameEngine.stats[9] = money;
        GameEngine.player = new Actor(new ObjectDef(), 0);
        GameEngine.player.animState = 1;
        GameEngine.textTable = new DataTable();
        GameEngine.items = new Vector();
        game.dispatchAction(5, new Object[]{new Integer(kind), new Integer(0)});
        Play.frames(2);
        assertEquals(5, game.getState());
        return game;
    }

    @Test
    public void aBuildingIsBoughtOneTooDearIsRefusedAndBackLeaves() throws Exception {
        GameEngine game = open(1, 400);
        // the build shop lists its four buildings, priced 300 to 900
        assertEquals(4, game.getItemRow(GameEngine.currentShop).length);
        assertEquals(300, GameEngine.shopPrices[0]);
        assertEquals(900, GameEngine.shopPrices[3]);
        Play.key(-5);
        assertEquals(-1, game.getState());
        assertEquals(100, GameEngine.stats[9]);
        assertTrue(game.hasBuilding(14));
        assertEquals(1, GameEngine.actionDone[GameEngine.actionIndex]);

        GameEngine.stats[9] = 400;
        game.dispatchAction(5, new Object[]{new Integer(1), new Integer(0)});
        Play.frames(2);
        Play.key(-2);
        Play.key(-5);
        // 500 is more than 400: the shop closes with message 25 and takes nothing
        assertEquals(25, GameEngine.messageIds[GameEngine.messageIndex]);
        assertEquals(400, GameEngine.stats[9]);
        assertFalse(game.hasBuilding(15));
        // the engine's event queue has carried out the refusal's message (6/25) and the shop's
        // closing event (15), which handleAction keeps
        assertEquals(0, GameEngine.textTable.size);
        assertEquals(15, GameEngine.pendingAction[2]);
        Play.key(-5);
        assertEquals(-1, game.getState());

        game.dispatchAction(5, new Object[]{new Integer(1), new Integer(0)});
        Play.frames(2);
        Play.key(-7);
        assertEquals(-1, game.getState());
        assertEquals(400, GameEngine.stats[9]);
    }

    @Test
    public void upgradesNeedTheirBuildingAndTenItemsAndATradeRaisesItsAttribute() throws Exception {
        GameEngine game = open(3, 400);
        GameEngine.upgradeLevels[1][0] = 1;  // building 14 is owned
        // with fewer than ten items the upgrades (rows 4 to 7) are unavailable; picking one keeps the shop
        assertEquals(0x10, GameEngine.upgradeFlags[3][4] & 0x10);
        assertEquals(0, GameEngine.upgradeFlags[3][2] & 0x10);
        for (int i = 0; i < 3; i++) {
            Play.key(-2);
        }
        assertEquals(4, GameEngine.currentShop[1]);
        Play.key(-5);
        assertEquals(5, game.getState());
        assertEquals(400, GameEngine.stats[9]);
        Play.key(-7);

        for (int i = 0; i < 10; i++) {
            GameEngine.items.addElement(new Actor());
        }
        game.dispatchAction(5, new Object[]{new Integer(3), new Integer(0)});
        Play.frames(2);
        assertEquals(0, GameEngine.upgradeFlags[3][4] & 0x10);
        for (int i = 0; i < 3; i++) {
            Play.key(-2);
        }
        Play.key(-5);
        assertEquals(-1, game.getState());
        assertEquals(300, GameEngine.stats[9]);
        assertEquals(10, GameEngine.stats[1]);
        assertTrue(game.isUpgraded(14));

        open(4, 400);
        Play.key(-2);
        Play.key(-5);
        assertEquals(370, GameEngine.stats[9]);
        assertEquals(10, GameEngine.stats[2]);
    }
}
