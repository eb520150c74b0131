import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Talking to the people in the world (actors of kind 23, their tag the person): FIRE next to one
 * runs the talk's sub-states (GameEngine.updateChoice, state): 1 a category, 2 an action, 3 the
 * reaction; the price is paid, a success raises and a failure lowers the two relationship values.
 */
public class TalkTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

    /** Puts the player next to the person (while the frame loop sleeps); the person is its target then. */
    static void standBy(GameEngine game, int person) throws Exception {
        Actor them = null;
        for (int i = 0; i < GameEngine.actors.size(); i++) {
            Actor actor = (Actor) GameEngine.actors.elementAt(i);
            if (23 == actor.template.kind && person == actor.tag) {
                them = actor;
            }
        }
        Actor player = game.findActorByKind(35);
        MainCanvas.paused = true;
        Thread.sleep(400);
        player.warpTo(new int[]{them.position[0] - (12 << 16), them.position[1], them.position[2]});
        MainCanvas.paused = false;
        Play.frames(3);
        assertSame(them, player.target);
    }

    /** The id of the message open on screen 1. */
    static int message(GameEngine game) {
        assertEquals(1, game.getState());
        return GameEngine.messageIds[game.messageIndex];
    }

    @Test
    public void actionsPayAndMoveTheValuesUpOnSuccessDownOnFailureUntilTheTalkIsLeft() throws Exception {
        GameEngine game = AppointmentTest.newGame();
        standBy(game, 0);
        assertFalse(game.hasSession());
        int money = GameEngine.stats[9];

        // Meeting person 0 (type 0: talks to anyone): the talk begins, with the greeting of one
        // met for the first time; the person is known and active from now on.
        Play.key(FIRE);
        assertEquals(55, message(game));
        Play.key(FIRE);
        assertEquals(1, game.talkState);
        assertTrue(game.hasSession());
        assertEquals(5, game.cardTable[0][4] & 5);

        // Category 0, action 0 (a type person 0 likes, no least values): paid, both values up,
        // and the day's bonus of the person (addBonus) once.
        Play.key(DOWN);
        assertEquals(2, game.talkState);
        Play.key(FIRE);
        assertEquals(3, game.talkState);
        assertEquals(money - 10, GameEngine.stats[9]);
        assertEquals(10, game.cardTable[0][5]);
        assertEquals(5, game.cardTable[0][6]);
        assertEquals(5, GameEngine.stats[12]);

        // Action 1 is of a type person 0 does not like: paid, both values down (not below 0).
        Play.key(FIRE);
        Play.key(RIGHT);
        assertEquals(1, game.chosenActions[0]);
        Play.key(FIRE);
        assertEquals(money - 60, GameEngine.stats[9]);
        assertEquals(5, game.cardTable[0][5]);
        assertEquals(0, game.cardTable[0][6]);
        assertEquals(5, GameEngine.stats[12]);

        // Action 0 again: a second success counts; a third is past the category's limit of two
        // and fails.
        Play.key(FIRE);
        Play.key(LEFT);
        Play.key(FIRE);
        assertEquals(15, game.cardTable[0][5]);
        assertEquals(5, game.cardTable[0][6]);
        Play.key(FIRE);
        Play.key(FIRE);
        assertEquals(10, game.cardTable[0][5]);
        assertEquals(3, game.cardTable[0][6]);
        assertEquals(3, GameEngine.visitCounts[0][0][0]);
        assertEquals(money - 80, GameEngine.stats[9]);

        // Back to the categories; the slot past the last one leaves the talk.
        Play.key(FIRE);
        Play.key(UP);
        Play.key(RIGHT);
        Play.key(RIGHT);
        assertTrue(game.isOverflow(game.talkCategory));
        Play.key(FIRE);
        assertEquals(0, game.talkState);
        assertFalse(game.hasSession());
        Play.frames(3);

        // Met again: the greeting of one known.
        Play.key(FIRE);
        assertEquals(28, message(game));
        Play.key(FIRE);
        assertEquals(1, game.talkState);
        assertEquals(0, game.talkCategory);
        Play.key(RIGHT);
        Play.key(RIGHT);
        Play.key(FIRE);
        assertEquals(0, game.talkState);

        // The known person is looked at for events (the day rows) at hour slot 1 (day 2 at 12:00,
        // 36 % 7 = 1), and the game goes on.
        AppointmentTest.setClock(86400000L + 12 * 3600000L);
        int frame = MainCanvas.frameCount;
        Play.frames(2);
        assertTrue(MainCanvas.frameCount > frame);
    }

    @Test
    public void aPersonRefusesTheUnknownAndAnActionTooDearIsRefused() throws Exception {
        GameEngine game = AppointmentTest.newGame();
        standBy(game, 1);

        // Person 1 (type 2) talks only once the fame reaches 10: message 29 says why.
        Play.key(FIRE);
        assertEquals(29, message(game));
        assertEquals("#m29", GameEngine.dialogLines.elementAt(0));
        Play.key(FIRE);
        assertEquals(0, game.talkState);
        assertEquals(0, game.cardTable[1][4] & 1);

        GameEngine.stats[5] = 10;
        Play.key(FIRE);
        assertEquals(55, message(game));
        Play.key(FIRE);
        assertEquals(1, game.talkState);

        // Category 1, action 1 costs 600: more than the money, so message 25, nothing paid.
        int money = GameEngine.stats[9];
        assertTrue(money < 600);
        Play.key(RIGHT);
        Play.key(FIRE);
        Play.key(RIGHT);
        Play.key(FIRE);
        assertEquals(25, message(game));
        Play.key(FIRE);
        assertEquals(2, game.talkState);
        assertEquals(money, GameEngine.stats[9]);
        assertEquals(0, game.cardTable[1][5]);

        // The in-game menu opens over the talk and closes again; the talk goes on.
        Play.key(SOFT_RIGHT);
        assertEquals(9, game.getState());
        Play.key(SOFT_RIGHT);
        assertEquals(-1, game.getState());
        assertEquals(2, game.talkState);

        // Left: from category 1 the next slot leaves.
        Play.key(UP);
        Play.key(RIGHT);
        Play.key(FIRE);
        assertEquals(0, game.talkState);
    }
}
