/*
 * Keeps a start-ordered list of scheduled game tasks, together with the record and slot tables
 * those tasks draw on, and saves and restores that state. updateEntries is the per-tick driver. It
 * drops expired tasks, fires one-off timer entries and milestone notices, then now and then runs a
 * phase that schedules job offers or a record-based task. New tasks go through addEntry, which
 * snaps the start to a slot, pushes it past overlapping tasks of the same kind, gives it a fresh
 * id and inserts it in start order. Records are addressed by ids that pack a record index with one
 * of 15 slots: pickRecord reserves such an id in activeList, and useSlot or removeSlot releases
 * it.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Display;

public final class GameScreen extends FullCanvas implements Runnable {
  public int frameIndex;
  public int focus = 0;
  public int animCounter = 0;
  public static long startTime;
  public static int frameCount;
  public static String[] labels = new String[2];
  public int[] choices = new int[2];
  public int roundScore = 0;
  public int roundResult = 0;
  public long elapsedMillis = 0L;
  public long lastEventTime = 0L;
  public static short[] buffer = new short[5];
  public static short[] altShortBuffer = new short[5];
  public static short[][][] SHORT_TABLE;
  public short[][][][] actionFrames = null;
  public int[][] actorStats;
  public short[][] actorPositions;
  public int[][] actorData;
  public short[][] cellValues;
  public static short[] animModes;
  public int hoverIndex = -1;
  public int animIndex = 0;
  public int selectedIndex = 0;
  public final byte[] quadrants = { 0, 0, 0, 1, 1, 1, 1, 0 };
  public int curActor;
  public int currentIndex = -1;
  public int actionState;
  public static Display display;
  public boolean lastPaused;
  public static int screenWidth;
  public static int screenHeight;
  public static int offsetX;
  public static GameScreen current;
  public int flagBits2;
  public int frameOffset = 0;
  public int vScroll = 0;
  public int bonusTimer = 0;
  public int bonusCount = 0;
  public int flags;
  public static int currentMode = 16;
  public int pendingMode = 16;
  public int[] modeArgs = null;
  public Object extra;
  private Stack pendingStack = new Stack();
  private byte[] hintNameIndices;
  private int savedFlags;
  private int hintNameIndex;
  public static int[] stats;
  public static byte[][] history;
  public byte currentGroup;
  public boolean soundAsked = false;
  public boolean blinkToggle;
  public int blinkStartTick;
  public boolean confirmed;
  public int[][] cardStats;
  public String[] names;
  public int[][] distances;
  public int[] statLabels = { 3, 69, 1, 67, 2, 68 };
  public boolean inMenu;
  public int[] detailLayout;
  public int accum;
  public int lastMinute = -1;
  /**
   * Scheduled TimedTask objects, kept in ascending startTime order by insertSorted; every lookup
   * here walks it linearly.
   */
  public Vector tasks;
  /**
   * Game time of the last phase run in updateEntries; together with lastPhase it throttles
   * scheduling.
   */
  public long lastScheduleTime;
  public int lastPhase;
  /**
   * Counter behind task ids; assignId pre-increments it and cuts the result to short.
   */
  public int lastTaskId;
  /**
   * Offer rows of 11 columns as read by readOfferRows: 0 minimum relation level, 1 stat gain, 2
   * relation gain, 3 relation loss, 4 and 5 text ids, 6 image id, 7 name id, 8 group, 9 preferred
   * hour or negative, 10 duration in seconds.
   */
  public int[][] offerRows;
  public boolean sessionActive = false;
  public int mainSlot;
  /**
   * Row of actorStats to flag in showOfferResult, or -1 for none.
   */
  public int pendingRow = -1;
  /**
   * Seconds of the last scheduleWeeklyDigest attempt, whether or not it picked a record.
   */
  public int lastDigestTime;
  /**
   * Id of the task meetsRequirements checks; 0 means none, as isActive tests.
   */
  public int activeId;
  /**
   * Task id that useSlot looks up to pass to recordNotification.
   */
  public int backupSlot;
  /**
   * Rows of due time in seconds, text id and image id, fired by processTimers.
   */
  public int[][] timerEntries;
  /**
   * Lower bound, in seconds, of the next processTimers window.
   */
  public int lastTimerCheck;
  public boolean milestoneQueued;
  public boolean noticeQueued;
  /**
   * Real-time seconds at which the notice wait began, or -1 when none is pending.
   */
  private int notifyStart;
  private int notifyId;
  /**
   * Records of 13 columns: 0 kind, 1 type (3 is never picked), 4 actor bitmask, 5 follow-up count,
   * 6 to 8 required stats, 9 to 12 values posted by useSlot, with 12 also serving as the priority
   * in pickRecord.
   */
  public short[][] recordTable;
  public short[] recordUsage;
  /**
   * One use counter for each of the 15 slots.
   */
  public short[] slotUseCounts;
  /**
   * Packed ids currently reserved by pickRecord.
   */
  public Vector activeList;
  public Vector usedSlots;
  private Vector tempList;
  // Quarter sine wave in 16.16 fixed point, 32 steps from 0 to 90 degrees.
  private static final int[] easeTable = { 0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020,
      30893, 33692, 36409, 39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797,
      59243, 60547, 61705, 62714, 63571, 64276, 64826, 65220, 65457, 65536 };
  public int bonusLevel;
  public int delay;

  /**
   * Returns the first task with the given id, or null when none matches; assignId keeps ids
   * distinct.
   */
  public final TimedTask findEntry(int id) {
    for (int i = 0; i < this.tasks.size(); ++i) {
      TimedTask task = (TimedTask) this.tasks.elementAt(i);
      if (id == task.slotId)
        return task;
    }
    return null;
  }

  /**
   * Only kind-3 tasks whose record has type 2 can conflict: another kind-3 task on the same slot
   * and on the same day, as isSameDay judges, makes this true.
   */
  public final boolean hasConflict(TimedTask task) {
    if (3 != task.kind)
      return false;
    if (2 != this.getRecord(task.targetId)[1])
      return false;
    int slot = this.unpackSlot(task.targetId);
    for (int i = 0; i < this.tasks.size(); ++i) {
      TimedTask other = (TimedTask) this.tasks.elementAt(i);
      if (other != task && other.kind == 3 && slot == this.unpackSlot(other.targetId)
          && HollywoodStar.isSameDay(HollywoodStar.toSeconds(other.startTime),
              HollywoodStar.toSeconds(task.startTime)))
        return true;
    }
    return false;
  }

  // Scheduling granularity: ten minutes.
  public final long slotLength() {
    return HollywoodStar.durationMillis(0, 0, 10, 0);
  }

  // Moves the task behind every task of the same kind that it overlaps.
  public final void resolveOverlaps(TimedTask task) {
    boolean moved;
    do {
      moved = false;
      for (int i = 0; i < this.tasks.size(); ++i) {
        TimedTask other = (TimedTask) this.tasks.elementAt(i);
        if (other.kind == task.kind && other != task) {
          // Each task counts as lasting at least 14400 seconds in the overlap test, even if its
          // own duration is shorter.
          long length = Math.max(HollywoodStar.toMillis(14400), task.duration);
          long otherLength = Math.max(HollywoodStar.toMillis(14400), other.duration);
          // Both ends are inclusive, so intervals that only touch still count as overlapping.
          // Example: other starts at T with a two-hour duration, so it counts as 14400 seconds,
          // and the task moves to T plus 14400 seconds plus one slot.
          if (task.startTime + length >= other.startTime
              && task.startTime <= other.startTime + otherLength) {
            long start = other.startTime + otherLength + this.slotLength();
            // A start that lands in night time is pushed on by the durationMillis(0, 12, 0, 0)
            // shift.
            if (HollywoodStar.isNightTime(start))
              start += HollywoodStar.durationMillis(0, 12, 0, 0);
            task.startTime = start;
            moved = true;
          }
        }
      }
    } while (moved);
  }

  public final TimedTask addEntry(int kind, long time, long duration) {
    TimedTask task = new TimedTask();
    task.kind = (byte) kind;
    task.duration = duration;
    long step = this.slotLength();
    // Round the start down to a whole slot.
    long start = time / step * step;
    if (HollywoodStar.isNightTime(start))
      start += HollywoodStar.durationMillis(0, 12, 0, 0);
    task.startTime = start;
    // Overlaps are resolved before the task joins the list, so insertSorted places it by its final
    // start.
    this.resolveOverlaps(task);
    this.assignId(task);
    return task;
  }

  // Keeps the list ordered by start time.
  public final void insertSorted(TimedTask task) {
    // Stops at the first task that does not start earlier, so a new task goes ahead of tasks with
    // the same start.
    int i = 0;
    while (i < this.tasks.size()
        && ((TimedTask) this.tasks.elementAt(i)).startTime < task.startTime)
      ++i;
    this.tasks.insertElementAt(task, i);
  }

  public final void assignId(TimedTask task) {
    task.slotId = (short) ++this.lastTaskId;
    this.insertSorted(task);
  }

  /**
   * Needed after a listed task's startTime changes, because insertSorted alone would leave the
   * list unordered.
   */
  public final void reinsertEntry(TimedTask task) {
    this.tasks.removeElement(task);
    this.insertSorted(task);
  }

  /**
   * Removes only the first match and then calls onEntryRemoved; an unknown id does nothing.
   */
  public final void removeEntry(int id) {
    for (int i = 0; i < this.tasks.size(); ++i) {
      if (id == ((TimedTask) this.tasks.elementAt(i)).slotId) {
        this.tasks.removeElementAt(i);
        this.onEntryRemoved(id);
        return;
      }
    }
  }

  public final void updateEntries(int delta) {
    int i = 0;
    while (i < this.tasks.size()) {
      TimedTask task = (TimedTask) this.tasks.elementAt(i);
      // After a removal i is not advanced, because the next task has shifted into position i.
      if (task.isExpired(HollywoodStar.gameTime)) {
        this.removeEntry(task.slotId);
        continue;
      }
      ++i;
    }
    int seconds = HollywoodStar.toSeconds(HollywoodStar.gameTime);
    this.processTimers(seconds);
    this.checkMilestones(seconds);
    if (HollywoodStar.gameTime < 86400000L)
      return;
    if (HollywoodStar.gameTime - this.lastScheduleTime < 3600L)
      return;
    if (HollywoodStar.isEventBlocked())
      return;
    // One phase per hour in a cycle of five: at 7300 seconds, 7300 / 3600 = 2, giving phase 2 and
    // the weekly digest. Phases 0, 3 and 4 schedule nothing.
    int phase = seconds / 3600 % 5;
    // Each phase runs once per change; lastScheduleTime and lastPhase are updated even for phases
    // that schedule nothing.
    if (this.lastPhase == phase)
      return;
    switch (phase) {
    case 1:
      this.scheduleJobOffers(seconds);
      break;
    case 2:
      this.scheduleWeeklyDigest(seconds);
      break;
    default:
      break;
    }
    this.lastScheduleTime = HollywoodStar.gameTime;
    this.lastPhase = phase;
  }

  // Randomizes a span to between half and one and a half times its length.
  public final int jitterTime(int span) {
    // With span 86400 and randomBelow returning 1000, this gives 86400 + 1000 - 43200 = 44200.
    return span + randomBelow(span) - span / 2;
  }

  /**
   * Posts a message for an actor; entryId -1 marks messages that are not tied to a task.
   */
  public final void queueTone(int actor, int textId, int imageId, int entryId) {
    this.postMessage(actor, textId, imageId, entryId);
  }

  /**
   * Earliest start among enabled, unfinished tasks of the group, capped at 14400000 ms ahead. The
   * result is negative when such a task has already started.
   */
  public final long timeUntilNext(byte group) {
    long earliest = HollywoodStar.gameTime + 14400000L;
    for (int i = 0; i < this.tasks.size(); ++i) {
      TimedTask task = (TimedTask) this.tasks.elementAt(i);
      if (group == task.iconIndex && !task.finished && task.enabled)
        earliest = Math.min(earliest, task.startTime);
    }
    return earliest - HollywoodStar.gameTime;
  }

  public final void resetMainSlot() {
    this.mainSlot = 0;
  }

  public final void readMainSlot(DataInputStream in) throws IOException {
    this.mainSlot = in.readInt();
  }

  public final void writeMainSlot(DataOutputStream out) throws IOException {
    out.writeInt(this.mainSlot);
  }

  public final void readOfferRows(DataInputStream in) throws IOException {
    short count = in.readShort();
    // Each row is read as four unsigned bytes followed by seven ints; a negative count makes the
    // array allocation throw.
    this.offerRows = new int[count][11];
    for (int i = 0; i < count; ++i) {
      int[] row = this.offerRows[i];
      row[0] = in.readUnsignedByte();
      row[1] = in.readUnsignedByte();
      row[2] = in.readUnsignedByte();
      row[3] = in.readUnsignedByte();
      row[4] = in.readInt();
      row[5] = in.readInt();
      row[6] = in.readInt();
      row[7] = in.readInt();
      row[8] = in.readInt();
      row[9] = in.readInt();
      row[10] = in.readInt();
    }
  }

  /**
   * For each actor with a nonzero relation[1] and card type 3 or 4: once the next-offer time
   * relation[3] has passed and some row is eligible, the actor may get an offer and then a new
   * next-offer time.
   */
  public final void scheduleJobOffers(int seconds) {
    for (int i = 0; i < this.distances.length; ++i) {
      int[] relation = this.distances[i];
      if (0 != relation[1]) {
        int[] card = this.cardStats[i];
        boolean typeFour = card[3] == 4;
        boolean typeThree = card[3] == 3;
        Vector rows;
        if ((typeFour || typeThree) && relation[3] <= seconds
            && !(rows = this.findEligibleRows(relation)).isEmpty()) {
          // A next-offer time of 0 posts no offer and only sets the next time, so an actor's first
          // pass just arms the timer.
          if (relation[3] != 0) {
            int rowIndex = ((Integer) rows.elementAt(randomBelow(rows.size()))).intValue();
            int[] row = this.offerRows[rowIndex];
            long start = HollywoodStar.toMillis(seconds + this.jitterTime(86400));
            // Moves the start forward to the row's hour: at hour 20 with row[9] 8, (24 + 8 - 20) %
            // 24 = 12 hours are added.
            if (row[9] >= 0)
              start += HollywoodStar.durationMillis(0,
                  (24 + row[9] - HollywoodStar.hourOfDay(start)) % 24, 0, 0);
            TimedTask task = this.addEntry(1, start, HollywoodStar.toMillis(row[10]));
            task.nameId = (short) row[7];
            task.variant = (byte) i;
            task.iconIndex = (byte) row[8];
            task.offerIndex = (byte) rowIndex;
            // Type-3 actors get text row[4] and type-4 actors get row[5].
            this.queueTone(task.variant, typeThree ? row[4] : row[5], row[6], task.slotId);
          }
          // The next offer is due after about card[9] days, jittered.
          relation[3] = seconds + this.jitterTime(86400 * card[9]);
        }
      }
    }
  }

  public final Vector findEligibleRows(int[] relation) {
    Vector rows = new Vector();
    for (int i = 0; i < this.offerRows.length; ++i) {
      int[] row = this.offerRows[i];
      // A row is eligible when the actor's relation[2] is at least the row's threshold in column
      // 0.
      if (relation[2] >= row[0])
        rows.addElement(new Integer(i));
    }
    return rows;
  }

  public final void showOfferResult(TimedTask task, boolean accepted) {
    int[] row = this.offerRows[task.offerIndex];
    if (accepted) {
      // Besides texts and before and after values, the payload ends with an int array that matches
      // what applyReward reads: actor, relation change and an optional stat change.
      this.openDialog(12, new Object[] { new Integer(1),
          HollywoodStar.format(HollywoodStar.getText(100), new Object[] { this.names[task.variant] }),
          new String[] { HollywoodStar.getText(91), HollywoodStar.getText(90) },
          new int[] { this.distances[task.variant][2], this.stats[2] },
          new int[] { this.previewRelation(task.variant, 2, row[2]) - this.distances[task.variant][2],
              this.previewStat(row[1]) - this.stats[2] },
          new int[] { task.variant, row[2], row[1] } });
    } else {
      this.openDialog(12, new Object[] { new Integer(1),
          HollywoodStar.format(HollywoodStar.getText(99), new Object[] { this.names[task.variant] }),
          new String[] { HollywoodStar.getText(91) },
          new int[] { this.distances[task.variant][2] },
          new int[] { this.previewRelation(task.variant, 2, -row[3]) - this.distances[task.variant][2] },
          new int[] { task.variant, -row[3] } });
    }
    // pendingRow is not cleared here, so the same row gets flagged again on the next call.
    if (-1 != this.pendingRow) {
      this.actorStats[this.pendingRow][1] |= 0x1000;
      this.refreshState();
      this.selectedIndex = 0;
      setSelection(null);
    }
  }

  /**
   * values[0] is the actor and values[1] the relation change; a third value, when present, changes
   * stat 2.
   */
  public final void applyReward(Object data) {
    int[] values = (int[]) data;
    this.changeRelation(values[0], values[1]);
    if (values.length > 2)
      this.changeStat(2, values[2]);
  }

  public final void openEntry(TimedTask task) {
    this.sessionActive = true;
    this.dispatch(1, new Object[] { new Integer(38), new Integer(0), new Integer(task.variant) });
    this.dispatch(6, (Object[]) null);
  }

  /**
   * A null task is ignored. Removal by id also triggers onEntryRemoved.
   */
  public final void closeEntry(TimedTask task) {
    if (null != task) {
      this.sessionActive = false;
      task.closed = true;
      task.complete();
      this.removeEntry(task.slotId);
    }
  }

  /**
   * True when the actor has a kind-1 offer task in the current group.
   */
  public final boolean hasPendingOffer(int actor) {
    for (int i = 0; i < this.tasks.size(); ++i) {
      TimedTask task = (TimedTask) this.tasks.elementAt(i);
      if (actor == task.variant && task.iconIndex == this.currentGroup && 1 == task.kind)
        return true;
    }
    return false;
  }

  public final void resetTimers() {
    this.lastDigestTime = 0;
    this.activeId = 0;
  }

  public final void readTimers(DataInputStream in) throws IOException {
    this.lastDigestTime = in.readInt();
    this.activeId = in.readInt();
  }

  public final void writeTimers(DataOutputStream out) throws IOException {
    out.writeInt(this.lastDigestTime);
    out.writeInt(this.activeId);
  }

  public final void scheduleWeeklyDigest(int seconds) {
    // This runs at most once every 43200 seconds. lastDigestTime is updated even when no record is
    // picked, so a failed pick also waits.
    if (seconds < this.lastDigestTime + 43200)
      return;
    // Bit i stands for actor i in distances, so only the first 32 actors fit into the mask.
    int mask = 0;
    for (int i = 0; i < this.distances.length; ++i) {
      if (0 != this.distances[i][1])
        mask |= 1 << i;
    }
    // pickRecord also reserves the returned id in activeList.
    int slot = pickRecord(mask, this.stats[1] + 5, this.stats[3] + 5, this.stats[2]);
    this.lastDigestTime = seconds;
    if (-1 == slot)
      return;
    // pickRecord only returns records whose actor bits overlap mask, so bits is nonzero here.
    int bits = mask & (this.getRecord(slot))[4];
    int actor = -1;
    // Counts shifts until bits is empty, which yields the highest set actor: 0b0110 gives actor 2.
    while (0 != bits) {
      bits >>= 1;
      ++actor;
    }
    TimedTask task = this.addEntry(2,
        HollywoodStar.toMillis(seconds + this.jitterTime(86400)),
        HollywoodStar.toMillis(14400));
    task.nameId = 130;
    task.variant = (byte) actor;
    task.iconIndex = 3;
    task.targetId = (short) slot;
    task.altTextId = (short) this.pickSlotBit(slot, actor);
    this.queueTone(task.variant, task.variant == 0 ? 125 : 126, 112,
        task.slotId);
  }

  /**
   * A nonzero fallback is returned as is. Otherwise a random set bit from bits 0 to 30 of record
   * column 3 is returned, or 0 when none is set.
   */
  public final int pickSlotBit(int slot, int fallback) {
    if (0 != fallback)
      return fallback;
    int remaining = 0;
    for (int bit = 0; bit < 31; ++bit) {
      if (0 != (this.getRecord(slot)[3] & 1 << bit))
        ++remaining;
    }
    if (0 == remaining)
      return fallback;
    remaining = this.randomBelow(remaining);
    // With column 3 at 0b1010 and remaining 1, bit 1 lowers remaining to 0 and bit 3 is returned.
    for (int bit = 0; bit < 31; ++bit) {
      if (0 != (this.getRecord(slot)[3] & 1 << bit)) {
        if (0 == remaining)
          return bit;
        remaining--;
      }
    }
    return fallback;
  }

  /**
   * activeId must name a listed task; stats 1, 2 and 3 are compared with record columns 6, 7 and
   * 8.
   */
  public final boolean meetsRequirements() {
    TimedTask task = this.findEntry(this.activeId);
    return this.stats[1] >= this.getRecord(task.targetId)[6]
        && this.stats[2] >= this.getRecord(task.targetId)[7]
        && this.stats[3] >= this.getRecord(task.targetId)[8];
  }

  /**
   * On accept, record[5] kind-3 tasks are created, the i-th one about i days after the parent
   * ends. On decline, the parent's reserved id is released.
   */
  public final void applyEntry(boolean accepted, TimedTask parent) {
    if (accepted) {
      short[] record = this.getRecord(parent.targetId);
      for (int i = 0; i < record[5]; ++i) {
        TimedTask task = this.addEntry(3,
            parent.startTime + parent.duration + HollywoodStar.toMillis(
                i * 86400 + this.jitterTime(86400)),
            HollywoodStar.toMillis(14400));
        task.enabled = true;
        task.nameId = 131;
        task.variant = parent.variant;
        task.iconIndex = 3;
        task.targetId = parent.targetId;
        task.altTextId = parent.altTextId;
        if (2 == record[1]) {
          // For type-2 records the task moves a day at a time until no same-slot task shares its
          // day, and overlaps are re-resolved after each move.
          while (this.hasConflict(task)) {
            task.startTime += 86400000L;
            this.resolveOverlaps(task);
          }
        }
        // addEntry already listed the task, but its start changed afterwards, so it must be
        // re-sorted.
        this.reinsertEntry(task);
      }
    } else
      this.current.removeSlot(parent.targetId);
  }

  public final boolean isActive() {
    return 0 != this.activeId;
  }

  public final void resetUnit() {
    this.backupSlot = 0;
  }

  public final void readUnit(DataInputStream in) throws IOException {
    this.backupSlot = in.readInt();
  }

  public final void writeUnit(DataOutputStream out) throws IOException {
    out.writeInt(this.backupSlot);
  }

  public final void resetDay() {
    this.lastTimerCheck = 0;
  }

  public final void readDay(DataInputStream in) throws IOException {
    this.lastTimerCheck = in.readInt();
  }

  public final void writeDay(DataOutputStream out) throws IOException {
    out.writeInt(this.lastTimerCheck);
  }

  public final void readTimerEntries(DataInputStream in) throws IOException {
    short count = in.readShort();
    this.timerEntries = new int[count][3];
    for (int i = 0; i < count; ++i) {
      // Times are stored as long values and kept here as seconds.
      this.timerEntries[i][0] = HollywoodStar.toSeconds(in.readLong());
      this.timerEntries[i][1] = in.readInt();
      this.timerEntries[i][2] = in.readInt();
    }
  }

  public final void processTimers(int seconds) {
    for (int i = 0; i < this.timerEntries.length; ++i) {
      // Half-open window from lastTimerCheck up to seconds: an entry due exactly at seconds fires
      // on the next call, and advancing lastTimerCheck makes each entry fire once.
      if (this.timerEntries[i][0] >= this.lastTimerCheck && this.timerEntries[i][0] < seconds)
        this.queueTone(0, this.timerEntries[i][1], this.timerEntries[i][2], -1);
    }
    this.lastTimerCheck = seconds;
  }

  /**
   * Matches values[3] against the text-id column of the timer entries.
   */
  public final boolean isTimerActive(int[] values) {
    for (int i = 0; i < this.timerEntries.length; ++i) {
      if (values[3] == this.timerEntries[i][1])
        return true;
    }
    return false;
  }

  public final void resetNotifications() {
    this.milestoneQueued = false;
    this.noticeQueued = false;
    this.notifyStart = -1;
    this.notifyId = -1;
  }

  public final void readNotifications(DataInputStream in) throws IOException {
    this.milestoneQueued = in.readBoolean();
    this.noticeQueued = in.readBoolean();
    this.notifyStart = in.readInt();
    this.notifyId = in.readInt();
  }

  public final void writeNotifications(DataOutputStream out) throws IOException {
    out.writeBoolean(this.milestoneQueued);
    out.writeBoolean(this.noticeQueued);
    out.writeInt(this.notifyStart);
    out.writeInt(this.notifyId);
  }

  public final void checkMilestones(int seconds) {
    if (!this.milestoneQueued) {
      // Once milestoneQueued is set this scan is skipped, so the milestone fires at most once until
      // resetNotifications. Only actors of card type 4 count.
      int mask = 0;
      for (int i = 0; i < this.distances.length; ++i) {
        if (4 == this.cardStats[i][3])
          mask |= 1 << i;
      }
      for (int i = 0; i < this.recordTable.length; ++i) {
        short[] record = this.recordTable[i];
        if (3 != record[1]) {
          if (0 != (record[4] & mask))
            if (this.stats[1] >= record[6])
              if (this.stats[3] >= record[8])
                if (this.stats[2] >= record[7]) {
                  this.milestoneQueued = true;
                  this.queueTone(0, 135, 113, -1);
                  break;
                }
        }
      }
    }
    // The notice waits 86400 seconds of device real time, not game time, after recordNotification.
    if (!this.noticeQueued && -1 != this.notifyStart
        && HollywoodStar.toSeconds(HollywoodStar.realTime())
            >= this.notifyStart + 86400) {
      this.noticeQueued = true;
      this.queueTone(this.notifyId, 136, 114, -1);
    }
  }

  /**
   * Ignored once the notice is queued; each later call restarts the wait and replaces the actor.
   */
  public final void recordNotification(TimedTask task) {
    if (this.noticeQueued)
      return;
    this.notifyStart = HollywoodStar.toSeconds(HollywoodStar.realTime());
    this.notifyId = task.variant;
  }

  public final void readRecordTable(DataInputStream in) throws IOException {
    // Column order must match the stream, and ints are cut to short. recordUsage holds one usage
    // value per record.
    this.recordTable = new short[in.readShort()][13];
    this.recordUsage = new short[this.recordTable.length];
    for (int i = 0; i < this.recordTable.length; ++i) {
      this.recordTable[i][0] = (short) in.readUnsignedByte();
      this.recordTable[i][1] = (short) in.readInt();
      this.recordTable[i][2] = (short) in.readInt();
      this.recordTable[i][3] = (short) in.readInt();
      this.recordTable[i][4] = (short) in.readInt();
      this.recordTable[i][5] = (short) in.readUnsignedByte();
      this.recordTable[i][6] = (short) in.readUnsignedByte();
      this.recordTable[i][7] = (short) in.readUnsignedByte();
      this.recordTable[i][8] = (short) in.readUnsignedByte();
      this.recordTable[i][9] = in.readByte();
      this.recordTable[i][10] = in.readByte();
      this.recordTable[i][11] = in.readByte();
      this.recordTable[i][12] = in.readShort();
    }
  }

  /**
   * Must run before readSlots; the 15 counters match the slot range used by pickRecord.
   */
  public final void initSlots() {
    this.activeList = new Vector();
    this.usedSlots = new Vector();
    this.slotUseCounts = new short[15];
  }

  public final void readSlots(DataInputStream in) throws IOException {
    this.slotUseCounts = HollywoodStar.readShortArray(in);
    // activeList and usedSlots must exist from initSlots before loading. writeSlots writes the same
    // order.
    this.activeList.setSize(in.readShort());
    int i = 0;
    while (i < this.activeList.size()) {
      this.activeList.setElementAt(new Integer(in.readInt()), i);
      ++i;
    }
    this.usedSlots.setSize(in.readShort());
    i = 0;
    while (i < this.usedSlots.size()) {
      this.usedSlots.setElementAt(new Integer(in.readInt()), i);
      ++i;
    }
  }

  public final void writeSlots(DataOutputStream out) throws IOException {
    HollywoodStar.writeShortArray(out, this.slotUseCounts);
    out.writeShort(this.activeList.size());
    for (int i = 0; i < this.activeList.size(); ++i)
      out.writeInt(((Integer) this.activeList.elementAt(i)).intValue());
    out.writeShort(this.usedSlots.size());
    for (int i = 0; i < this.usedSlots.size(); ++i)
      out.writeInt(((Integer) this.usedSlots.elementAt(i)).intValue());
  }

  // Packs a record index (high bits) and a slot number (low byte) into one id.
  public final int packSlot(int record, int slot) {
    // Record 5 with slot 3 gives 5 << 8 | 3 = 1283. The slot must stay below 256 to survive
    // unpacking.
    return record << 8 | slot;
  }

  public final int unpackRecord(int id) {
    return id >> 8;
  }

  public final short[] getRecord(int id) {
    return this.recordTable[this.unpackRecord(id)];
  }

  public final int unpackSlot(int id) {
    return id & 0xFF;
  }

  /**
   * Slot names are text 267 plus the slot. A slot used twice already is shown with the number 3
   * appended.
   */
  public final String describeSlot(int id) {
    int slot = this.unpackSlot(id);
    if (this.slotUseCounts[slot] > 0)
      return new StringBuffer().append(HollywoodStar.getText(267 + slot)).append(" ").append(this.slotUseCounts[slot] + 1).toString();
    return HollywoodStar.getText(267 + slot);
  }

  /**
   * False when any reserved record already has this kind in column 0, so only one reservation per
   * kind exists at a time.
   */
  public final boolean isKindAvailable(int kind) {
    for (int i = 0; i < this.activeList.size(); ++i) {
      if (this.getRecord(((Integer) this.activeList.elementAt(i)).intValue())[0] == kind)
        return false;
    }
    return true;
  }

  public final boolean isSlotFree(int slot) {
    for (int i = 0; i < this.activeList.size(); ++i) {
      if (this.unpackSlot(((Integer) this.activeList.elementAt(i)).intValue()) == slot)
        return false;
    }
    return true;
  }

  /**
   * Filters by type, actor mask, stats and free kind. On a coin flip it either keeps all eligible
   * records or only those with the highest column-12 priority. Then it reserves a random free
   * slot.
   */
  public final int pickRecord(int mask, int intellect, int willpower, int grace) {
    int id = 0;
    short best = 0;
    Vector candidates = new Vector();
    boolean anyPriority = 0 == this.randomBelow(2);
    for (int i = 0; i < this.recordTable.length; ++i) {
      short[] record = this.recordTable[i];
      if (3 != record[1]) {
        if (0 != (record[4] & mask)) {
          if (intellect >= record[6]) {
            if (willpower >= record[8]) {
              if (grace >= record[7]) {
                if (this.isKindAvailable(record[0])) {
                  short priority = record[12];
                  if (anyPriority) {
                    candidates.addElement(new Integer(i));
                  } else if (priority >= best) {
                    if (priority > best) {
                      best = priority;
                      candidates.removeAllElements();
                    }
                    candidates.addElement(new Integer(i));
                  }
                }
              }
            }
          }
        }
      }
    }
    if (candidates.isEmpty())
      return -1;
    int record = ((Integer) candidates.elementAt(this.randomBelow(candidates.size())))
        .intValue();
    Vector freeSlots = new Vector();
    for (int slot = 0; slot < 15; ++slot) {
      if (this.isSlotFree(slot))
        freeSlots.addElement(new Integer(slot));
    }
    // Returns -1 without reserving anything when all 15 slots are taken.
    if (freeSlots.isEmpty())
      return -1;
    id = this.packSlot(record,
        ((Integer) freeSlots.elementAt(this.randomBelow(freeSlots.size())))
            .intValue());
    this.activeList.addElement(new Integer(id));
    return id;
  }

  /**
   * Integer equality is by value, so a fresh Integer removes the stored one.
   */
  public final void removeSlot(int id) {
    this.activeList.removeElement(new Integer(id));
  }

  public final void useSlot(int id, boolean counted) {
    this.slotUseCounts[this.unpackSlot(id)]++;
    this.activeList.removeElement(new Integer(id));
    // The use count and the release of the reservation always happen. Usage, events and the posted
    // changes only happen for counted uses with a positive roundResult.
    if ((counted) && (0 < this.roundResult)) {
      this.updateUsage(id);
      this.usedSlots.addElement(new Integer(id));
      // The task is fetched before the check below, which hands it to recordNotification.
      TimedTask task = this.findEntry(this.backupSlot);
      short[] record = this.getRecord(id);
      // Usage was updated just above, so this check sees the new value. With column 1 at 0, column
      // 2 at 3 and roundResult 2, it is 3 + 2 + 3 + 2 = 10. The task comes from backupSlot and
      // must be found.
      if ((0 == record[1]) && (3 == record[2]) && (10 == this.getUsage(id)))
        this.recordNotification(task);
      int[][] changes = {
          { 2, record[11], -1 },
          { 4, record[12], -1 },
          { 1, record[9], record[10] } };
      HollywoodStar.postEvent(9, 0, 0L, 0, changes);
    }
  }

  public final void updateUsage(int id) {
    short[] record = this.getRecord(id);
    // A lower column 1 and a higher column 2 both raise the value: 0, 3 and roundResult 1 give 3
    // + 2 + 3 + 1 = 9.
    this.setUsage(id,
        3 + (2 - record[1]) + record[2] + this.roundResult);
  }

  /**
   * Usage is kept per record, so ids that share a record index also share this value.
   */
  public final int getUsage(int id) {
    return this.recordUsage[this.unpackRecord(id)];
  }

  public final void setUsage(int id, int value) {
    this.recordUsage[this.unpackRecord(id)] = (short) value;
  }

}
