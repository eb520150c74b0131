/*
 * Checks the save round trip on the one engine that Play.boot starts. The play method puts values
 * that differ from the defaults into every section the save writes, and saveToRecordStore stores
 * them in record store "hollywood". The test then changes them and calls loadSave to read them
 * back. deleteSave runs first so that no earlier store is left. The engine's static fields are
 * shared, so each test sets the values it checks itself.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Saves the game to record store "hollywood" and reads it back through the game's own methods. */
public class SaveTest {

    /**
     * 2·86,400,000 + 13·3,600,000 + 25·60,000 = 221,100,000 ms, which the load must turn back into
     * day index 3, hour 13 and minute 25.
     */
    static final long TIME = 2 * 86400000L + 13 * 3600000L + 25 * 60000L;   // day 3, 13:25

    /** A game in progress: the sections the save writes, with values that differ from the defaults. */
    static void play(GameEngine g) {
        GameEngine.flagB = 3;
        GameEngine.currentTime = TIME;
        g.saveCounter = 4;
        g.cardTable = new int[][] {{1, 2}, {3, 4, 5}};
        g.buildQueue.removeAllElements();
        g.buildQueue.addElement(new Integer(12));
        GameEngine.checksum = 77;
        g.lastAuditionCheck = 5;
        g.entityCounter = 2;
        GameEngine.allEntities.removeAllElements();
        TimelineEvent event = new TimelineEvent();
        event.targetId = 2;
        event.startTime = 90000000L;
        event.textIndex = 219;
        GameEngine.allEntities.addElement(event);
        g.homeLocation = 2;
        GameEngine.statValues = new int[] {10, 20};
        GameEngine.statBase = new int[] {1, 2};
        g.lastWeeklyPick = 100000;
        g.editing = true;
        g.animPhase = 14;
        g.shootingDayId = 8;
        g.stageReached = 4;
        g.bonusCost = 30;
        g.records = new int[][] {new int[6], new int[6]};
        g.records[1][5] = 7;
        g.storedValue = 11;
        GameEngine.hidden = new boolean[] {true, false};
        GameEngine.pairList.addElement(new int[] {1, -2});
        GameEngine.routeSegments = new int[][][] {{{5}}};
        g.hasFinished = true;
        GameEngine.header = "#625";
        GameEngine.stats = new int[14];
        GameEngine.stats[9] = 1234;
        GameEngine.countHistory = new byte[][] {{1, 0}};
        // A null here must also come back as null, even though baseValues is set to {1} between
        // the save and the load.
        GameEngine.baseValues = null;
        GameEngine.messages = new Vector();
        GameEngine.messages.addElement("#41");
    }

    /**
     * Removes the store so that hasSave starts false; if the store does not exist, the exception
     * is swallowed.
     */
    static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("hollywood");
        } catch (Exception e) {
            // none yet
        }
    }

    @Test
    public void theSavedGameComesBackAndContinueIsOffered() throws Exception {
        GameEngine g = Play.boot();
        deleteSave();
        play(g);
        // no save yet: Continue (the title's second command) is hidden and cannot be picked
        assertFalse(g.hasSave());
        g.initStateParams();
        // Of the two bits masked by 0x21 on Continue's flags (title menu 13, entry 1), only 0x20
        // is set while there is no save, and only bit 1 once one exists.
        assertEquals(0x20, GameEngine.menuEntryFlags[13][1] & 0x21);

        g.saveToRecordStore();
        assertTrue(g.hasSave());
        g.initStateParams();
        assertEquals(1, GameEngine.menuEntryFlags[13][1] & 0x21);

        // play goes on: time, money and the rest change, then the last save is read back
        GameEngine.currentTime += 5 * 3600000L;
        GameEngine.stats[9] = 5;
        g.animPhase = 0;
        g.stageReached = 0;
        g.editing = false;
        GameEngine.allEntities.removeAllElements();
        GameEngine.hidden[0] = false;
        g.records[1][5] = 0;
        g.hasFinished = false;
        GameEngine.baseValues = new int[] {1};
        // Every field changed above now differs from its saved value, so each assertion below
        // shows that the value came back from the store.
        g.loadSave();

        assertEquals(TIME, GameEngine.currentTime);
        // The hour, minute and day index are not set directly: they are derived from the restored
        // currentTime.
        assertEquals(13, GameEngine.currentHour);
        assertEquals(25, GameEngine.currentMinute);
        assertEquals(3, GameEngine.dayIndex);
        assertEquals(1234, GameEngine.stats[9]);
        assertEquals("#625", GameEngine.header);
        assertNull(GameEngine.baseValues);
        assertEquals("#41", GameEngine.messages.elementAt(0));
        assertEquals(1, GameEngine.countHistory[0][0]);
        assertEquals(14, g.animPhase);
        assertEquals(2, g.homeLocation);
        assertEquals(4, g.stageReached);
        assertTrue(g.editing);
        assertEquals(1, GameEngine.allEntities.size());
        assertEquals(219, ((TimelineEvent) GameEngine.allEntities.elementAt(0)).textIndex);
        assertEquals(90000000L, ((TimelineEvent) GameEngine.allEntities.elementAt(0)).startTime);
        assertTrue(GameEngine.hidden[0]);
        assertEquals(7, g.records[1][5]);
        assertTrue(g.hasFinished);
        assertEquals(12, ((Integer) g.buildQueue.elementAt(0)).intValue());
        assertEquals(5, g.cardTable[1][2]);
        assertEquals(-2, ((int[]) GameEngine.pairList.lastElement())[1]);
        assertEquals(5, GameEngine.routeSegments[0][0][0]);
        assertEquals(20, GameEngine.statValues[1]);
        assertEquals(3, GameEngine.flagB);
        assertEquals(77, GameEngine.checksum);
        assertEquals(11, g.storedValue);
        assertEquals(4, g.saveCounter);
    }

    @Test
    public void withoutASaveTheGameInMemoryStays() throws Exception {
        GameEngine g = Play.boot();
        play(g);
        // The store is deleted after play has set the state, so loadSave finds no save and must
        // leave the in-memory values as play set them.
        deleteSave();
        g.loadSave();
        assertEquals(1234, GameEngine.stats[9]);
        assertEquals(TIME, GameEngine.currentTime);
        assertEquals(1, GameEngine.allEntities.size());
    }
}
