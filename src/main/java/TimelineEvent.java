/*
 * Represents one scheduled timeline event that drives GameEngine through a start phase and an end
 * phase, both chosen by type. isDue is polled with the current time. After startTime it calls
 * start until start succeeds, and after startTime + duration it calls fire. Each type's start and
 * fire therefore act as a pair: pause then resume, timers set to 100 then to 0, pending id set
 * then cleared. getText formats the event's text with twenty values from getValue, and readFrom
 * and writeTo share one fixed field order for saving and loading.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TimelineEvent {

  /**
   * Indexed by type through getIconSprite; entries for types 0 and 5 are -1, and a type of 6 or more is
   * past the end of this table.
   */
  public static final short[] typeIcons = new short[] { -1, 5388, 5417, 5407, 5384, -1 };
  public int targetId = -1;
  public boolean active = false;
  public boolean started = false;
  public boolean repeating = false;
  public boolean paused = false;
  public byte type = 0;
  public byte subtype = 0;
  public byte index = 0;
  public long startTime = 0;
  public long duration = 0;
  public int objectIndex = -1;
  public int secondaryIndex = -1;
  public int textIndex = -1;
  public int altTextIndex = -1;
  public byte flag = -1;

  /**
   * Ends the event according to its type. Type 1 runs the event only when active. Types 3 and 4
   * finish the selected object or item and, when not repeating, queue a message, a stat change and
   * the reward display. Type 3 skips those three steps when inactive, and type 4 skips them when
   * altTextIndex is not 0.
   */
  public final void fire() {
    switch (type) {
    case 1:
      if (!active) {
        return;
      }
      GameEngine.instance.pendingEventId = 0;
      GameEngine.instance.runEvent(this, repeating);
      return;
    case 2:
      GameEngine.instance.setPaused(false);
      return;
    // Resets the timer range that start set for the same subtype, then clears the event's alert.
    // Other subtypes only clear the alert.
    case 6:
      if (subtype == 3) {
        for (int i = 0; i <= 4; i++) {
          GameEngine.timers[i] = 0;
        }
      } else if (subtype == 6) {
        for (int i = 10; i <= 21; i++) {
          GameEngine.timers[i] = 0;
        }
      }
      GameEngine.instance.clearEventAlert(this);
      return;
    case 3:
      GameEngine.instance.pendingEventId = 0;
      GameEngine.instance.selectObject(objectIndex);
      if (repeating || !active) {
        return;
      }
      GameEngine.instance.queueMessage(0, 216, 198, -1);
      GameEngine.instance.addStatChange(5, -1, 0, Integer.MAX_VALUE);
      GameEngine.instance.showRewards();
      return;
    case 4:
      GameEngine.instance.activateItem(objectIndex, repeating);
      GameEngine.instance.shootingDayId = 0;
      if (repeating || altTextIndex != 0) {
        return;
      }
      GameEngine.instance.queueMessage(0, 217, 199, -1);
      GameEngine.instance.addStatChange(5, -1, 0, Integer.MAX_VALUE);
      GameEngine.instance.showRewards();
      return;
    default:
      return;
    }
  }

  /**
   * Supplies placeholder i for getText: names, dates, table strings and strings derived from
   * stats. It returns null for an unset objectIndex or altTextIndex and for any i outside 0 to 19.
   * Cases 5, 7, 9 and 18 read one column of the object's stat row, and cases 5, 7 and 18 offset
   * that value into the string table; a column value of 2 in case 5 gives string 105.
   */
  public final Object getValue(int i) {
    GameEngine engine = GameEngine.instance;
    switch (i) {
    case 0:
      return engine.currentState();
    case 1:
      return GameEngine.hintTable[subtype];
    case 2:
      return engine.personNames[index];
    case 3:
      // Cases 3, 4, 12 and 13 give the date and the time of day of the start and of the end.
      return engine.formatDate(GameEngine.dateDay(startTime), GameEngine.dateMonth(startTime), -1, -1);
    case 4:
      return engine.formatDate(-1, -1, GameEngine.hourOf(startTime), GameEngine.minuteOf(startTime));
    case 5:
      if (-1 == objectIndex) {
        return null;
      }
      return GameEngine.stringAt(103 + (engine.readStatRow(objectIndex)[2]));
    case 6:
      if (-1 == objectIndex) {
        return null;
      }
      return engine.getObjectName(objectIndex);
    case 7:
      if (-1 == objectIndex) {
        return null;
      }
      return GameEngine.stringAt(238 + (engine.readStatRow(objectIndex)[3]));
    case 8:
      return engine.getObjectValue(objectIndex);
    case 9:
      if (-1 == objectIndex) {
        return null;
      }
      return Integer.toString((engine.readStatRow(objectIndex)[19]));
    case 10:
      return GameEngine.stringAt(231 + type);
    case 11:
      if (-1 == altTextIndex) {
        return null;
      }
      return GameEngine.stringAt(altTextIndex);
    case 12:
      // The end date is startTime + duration taken the same way, with its month one lower.
      return engine.formatDate(GameEngine.dateDay(startTime + duration), GameEngine.dateMonth(startTime + duration) - 1, -1, -1);
    case 13:
      return engine.formatDate(-1, -1, GameEngine.hourOf(startTime + duration), GameEngine.minuteOf(startTime + duration));
    case 14:
      // Only type 6 events have an item label.
      if (6 == type) {
        return engine.getItemLabel(flag);
      }
      return null;
    case 15:
      // A value of 1 in column 1 of this event's flagStates row picks the first string of the
      // pair.
      if (engine.flagStates[index][1] == 1) {
        return GameEngine.stringAt(182);
      }
      return GameEngine.stringAt(183);
    case 16:
      if (engine.flagStates[index][1] == 1) {
        return GameEngine.stringAt(180);
      }
      return GameEngine.stringAt(181);
    case 17:
      if (engine.getPhase() == 1) {
        return GameEngine.stringAt(184);
      }
      return GameEngine.stringAt(185);
    case 18:
      if (-1 == objectIndex) {
        return null;
      }
      return GameEngine.stringAt(244 + (engine.readStatRow(objectIndex)[1]));
    case 19:
      if (-1 == objectIndex) {
        return null;
      }
      // Checks objectIndex but reads secondaryIndex, so a -1 secondaryIndex with a set objectIndex
      // still indexes the name table.
      return engine.personNames[secondaryIndex];
    default:
      return null;
    }

  }

  /**
   * Returns true exactly when it calls fire. With startTime 100 and duration 50, a call at 120
   * starts the event and returns false, and a call at 160 fires it and returns true. If start
   * fails, each later call retries it.
   */
  public final boolean isDue(long time) {
    if (time > startTime) {
      if (!started) {
        started = start();
      }
      if (!started) {
        return false;
      } else if (time > startTime + duration) {
        if (started) {
          fire();
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Reads fields in the same order writeTo writes them. paused is not in the record and keeps its
   * current value.
   */
  public final void readFrom(DataInputStream dis) throws IOException {
    targetId = dis.readInt();
    active = dis.readBoolean();
    started = dis.readBoolean();
    repeating = dis.readBoolean();
    type = dis.readByte();
    subtype = dis.readByte();
    index = dis.readByte();
    startTime = dis.readLong();
    duration = dis.readLong();
    objectIndex = dis.readInt();
    secondaryIndex = dis.readInt();
    textIndex = dis.readInt();
    altTextIndex = dis.readInt();
    flag = dis.readByte();
  }

  public final void update(Actor actor) {
    if (!started) {
      return;
    }
  }

  /**
   * Starts the event according to its type and reports whether it began. An inactive type 1 event
   * returns false and stays unstarted, as does any type other than 1 to 4 or 6. Type 4 clears the
   * scene before recording targetId as the shooting day.
   */
  public final boolean start() {
    switch (type) {
    case 1:
      if (!active) {
        return false;
      }
      GameEngine.instance.pendingEventId = targetId;
      GameEngine.instance.applyEvent(this);
      return true;
    case 2:
      GameEngine.instance.setPaused(true);
      return true;
    case 6:
      if (subtype == 3) {
        for (int i = 0; i <= 4; i++) {
          GameEngine.timers[i] = 100;
        }
      } else if (subtype == 6) {
        for (int i = 10; i <= 21; i++) {
          GameEngine.timers[i] = 100;
        }
      }
      return true;
    case 3:
      GameEngine.instance.pendingEventId = targetId;
      return true;
    case 4:
      GameEngine.instance.clearScene();
      GameEngine.instance.shootingDayId = targetId;
      return true;
    default:
      return false;
    }
  }

  /**
   * Returns null when textIndex is -1. Otherwise all twenty values are computed, even if the
   * string uses only some of them.
   */
  public final String getText() {
    if (-1 == textIndex) {
      return null;
    }
    return MainCanvas.formatString(GameEngine.stringAt(textIndex), getValues());
  }

  public final boolean isSpeech() {
    return active && (type != 6);
  }

  public final Object[] getValues() {
    Object[] values = new Object[20];
    for (int i = 0; i < values.length; i++) {
      values[i] = getValue(i);
    }
    return values;
  }

  /**
   * True only for started, active, unpaused events of types 1 to 4.
   */
  public final boolean isBlocking() {
    return started && active && (type != 6) && (type == 3 || type == 4 || type == 2 || type == 1) && !paused;
  }

  public final void writeTo(DataOutputStream dos) throws IOException {
    dos.writeInt(targetId);
    dos.writeBoolean(active);
    dos.writeBoolean(started);
    dos.writeBoolean(repeating);
    dos.writeByte(type);
    dos.writeByte(subtype);
    dos.writeByte(index);
    dos.writeLong(startTime);
    dos.writeLong(duration);
    dos.writeInt(objectIndex);
    dos.writeInt(secondaryIndex);
    dos.writeInt(textIndex);
    dos.writeInt(altTextIndex);
    dos.writeByte(flag);
  }

  public final short getIconSprite(int slot) {
    switch (slot) {
    case 10:
      // Throws for a type outside 0 to 5, the length of typeIcons.
      return typeIcons[type];
    default:
      return -1;
    }
  }

}
