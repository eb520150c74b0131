/*
 * Holds one object definition read from a stream: a fixed block of fields followed by tagged
 * optional sections. Each tag sets its bit in loadedMask. A definition may name a base definition,
 * obtained through GameEngine.instance.getPanel. The base's optional sections are copied first,
 * and the definition's own tags then override them. readPairs separately fills two static tables
 * shared by all definitions.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class ObjectDef {

  public byte kind = -1;
  public short layer;
  public int flags;
  public int param;
  public int offsetX;
  public int offsetY;
  public int loadedMask;
  public byte mode;
  public int[][] triggers;
  public byte triggerMode;
  public short parentId = -1;
  public int delay;
  public int[][] rules;
  public int[] stats;
  public byte tier;
  public int[] range;
  public int limit;
  public int[] items = null;

  public static int[] stateFlagBits;
  public static int[] statePlayModes;

  /**
   * Reads a count and then that many int pairs, so element i of both tables comes from the same
   * pair.
   */
  public static void readPairs(DataInputStream dis) throws IOException {
    short count = dis.readShort();
    stateFlagBits = new int[count];
    statePlayModes = new int[count];
    for (int i = 0; i < count; i++) {
      stateFlagBits[i] = dis.readInt();
      statePlayModes[i] = dis.readInt();
    }
  }

  public final void reset() {

  }

  public final void readFrom(DataInputStream dis) throws IOException {
    kind = (byte) dis.readInt();
    int baseIndex = dis.readInt();
    // A base definition at baseIndex is copied first, so tagged fields read afterwards replace
    // the inherited ones.
    if (-1 != baseIndex) {
      copyFrom(GameEngine.instance.getPanel(baseIndex));
    }
    layer = dis.readShort();
    flags = dis.readInt();
    param = dis.readInt();
    mode = (byte) dis.readInt();
    offsetX = dis.readInt();
    offsetY = dis.readInt();
    for (int i = 0, count = dis.readShort(); i < count; i++) {
      readField(dis, dis.readUnsignedByte());
    }
  }

  /**
   * Copies only the sections that readField sets, together with loadedMask. Arrays are shared by
   * reference, so writing into one also changes the base. layer, flags, param, mode and the
   * offsets are not copied because readFrom always reads them.
   */
  public final void copyFrom(ObjectDef source) {
    loadedMask = source.loadedMask;
    triggers = source.triggers;
    triggerMode = source.triggerMode;
    parentId = source.parentId;
    delay = source.delay;
    rules = source.rules;
    stats = source.stats;
    items = source.items;
    tier = source.tier;
    range = source.range;
    limit = source.limit;
    extra = source.extra;
  }

  public int[] extra;

  /**
   * The tag decides the layout that follows. Tag 7 is two ints and a short; tag 4 is seven ints,
   * then a counted list of int pairs; tag 8 is four indices mapped through indexToId; tag 0 is a
   * mode, a parent id, then counted int triples. A tag with no case reads nothing but still sets
   * its bit.
   */
  public final void readField(DataInputStream dis, int field) throws IOException {
    switch (field) {
    case 7:
      range = new int[3];
      range[0] = dis.readInt();
      range[1] = dis.readInt();
      range[2] = dis.readShort();
      break;
    case 4:
      stats = new int[7];
      for (int i = 0; i < 7; i++) {
        stats[i] = dis.readInt();
      }
      rules = new int[dis.readShort()][2];
      for (int i = 0; i < rules.length; i++) {
        for (int j = 0; j < 2; j++) {
          rules[i][j] = dis.readInt();
        }
      }
      break;
    case 5:
      limit = dis.readInt();
      break;
    case 6:
      tier = (byte) dis.readInt();
      break;
    case 8:
      items = new int[4];
      for (int i = 0; i < 4; i++) {
        items[i] = GameEngine.instance.indexToId(dis.readInt());
      }
      break;
    case 9:
      extra = new int[3];
      for (int i = 0; i < 3; i++) {
        extra[i] = dis.readInt();
      }
      break;
    case 0:
      triggerMode = (byte) dis.readInt();
      parentId = dis.readShort();
      triggers = new int[dis.readShort()][];
      for (int i = 0; i < triggers.length; i++) {
        triggers[i] = new int[3];
        for (int j = 0; j < 3; j++) {
          triggers[i][j] = dis.readInt();
        }
        // a zero third value means unlimited
        if (triggers[i][2] == 0) {
          triggers[i][2] = Integer.MAX_VALUE;
        }
      }
      break;
    case 3:
      delay = dis.readInt();
      break;
    }
    // Java keeps only the low five bits of the shift count, so tag 33 sets the same bit as tag 1.
    loadedMask |= 1 << field;
  }

  public final boolean hasFlag() {
    // Tests bit 0x80 of flags.
    return 0 == (flags & 0x80) ? false : true;
  }

}
