/*
 * Holds the game's shared state and drives several of its subsystems: loading saved data, the
 * in-game clock, messages, action dispatch, level tiles and the generated image tables. The read
 * methods pull values from one DataInputStream in a fixed order, so each must consume exactly the
 * bytes written for it before the next one starts. Numbered actions go through dispatchAction,
 * which runs a handler when the action is enabled, queues it otherwise, and records every executed
 * action on actionStack. Messages are opened by tryStart from the parallel message tables. The
 * time helpers place millisecond or second values in a daily window.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public class GameEngine extends MainCanvas {
   public static GameEngine instance2;
   public static int flags;
   public static int modeStep;
   public static int modeTick;
   public static DataTable modeTable;
   public static int currentMode;
   public static int modeParam;
   public static int[] modeValues;
   public static int resumeState;
   public static int tickCount;
   public static Actor controller;
   public static short[] offsets;
   public static byte[] byteData;
   public static int progress;
   public static final int[] baseValues;
   public static long tickInterval;
   public static int eventCount;
   public static int currentHour;
   public static long currentTime;
   public static long startTime;
   public static boolean timeRunning;
   public static int[][] taskCosts;
   public static int[][] taskTable;
   public static int taskIndex;
   public static Actor[] taskActors;
   public static boolean fullCost;
   public static Actor taskActor;
   public static boolean taskOpen;
   public static boolean taskPending;
   public static int[] gridRow;
   public static int[] gridColumn;
   public static int[][] grid;
   public static Vector gridText;
   public static final int[] actionFlags;
   public static Stack actionStack;
   public static int dialogResult;
   public static byte[] messageIds;
   public static int[] messageTargets;
   public static String[] messages;
   public static boolean[] messageOnce;
   /**
    * Index into the parallel message arrays of the message now open, or -1 when none is; tryStart
    * refuses to open another while it is not -1.
    */
   public static byte messageIndex;
   public static int savedFlags;
   public static Vector messageLines;
   public static byte lineOffset;
   public static byte lineIndex;
   /**
    * Per-message record of whether it has been opened; together with messageOnce it stops a
    * once-only message from opening twice.
    */
   public static boolean[] messageShown;
   public static int messageTarget;
   /**
    * When not -1, it overrides both the table target and any target passed to tryStart.
    */
   public static int forcedTarget;
   public static boolean lock;
   public static boolean uiBusy;
   public static DataTable statsTable;
   public static Vector queue;
   public static int queueCount;
   public static int[] itemIds;
   public static int[][][] triggerRules;
   public static Vector triggerChanges;
   public static int[][] ruleTable;
   /**
    * Read as one flat sequence by indexToId, walking outer, then middle, then inner arrays.
    */
   public static int[][][] idTable;
   public static DataTable textTable;
   public static String title;
   public static int[] counters;
   public static byte[][] marks;
   public static int[] markOrder;
   public static long markTime;
   public static Vector markLog;
   public static String[] names;
   public static byte flagB;
   public static boolean demoMode;
   public static boolean flagReady;
   public static int unlockCount;
   public static int stageCount;
   public static int flags2;
   public static int pathLength;
   public static int[] path;
   public static boolean pathActive;
   public static int pathStep;
   public static int[][] statLists;
   public static int[][] slotMasks;
   public static String[] labels;
   public int statIndex;
   public boolean active;
   public static int[] statsLayout;
   public Vector statEntries;
   public String inputText;
   public StringBuffer inputBuffer;
   public boolean completed;
   /**
    * Ascending exclusive upper bounds that split a flat row index into a price tier and an offset
    * within that tier; see drawPriceTable.
    */
   public static int[] priceBounds;
   public String[] choiceNames;
   public int[][] entries;
   public Vector activeEntries;
   public int labelMode;
   public Vector labelLines;
   public DataTable choiceTable;
   public int[] optionTypes = new int[16];
   public int[] nameIds;
   public int[] timeParts = new int[3];
   public int[] layout = new int[18];
   public Vector eventList;
   public int entityCounter;
   public int[][] eventRules;
   public boolean alertPending;
   public boolean warningPending;
   public int dayStart;
   public boolean confirmed;
   public int selectionCount;
   public int currentMinute;
   public boolean selectionReset;
   public int stepCount;
   public int[] selection;
   public Vector ids;
   public int[][] priceTable;
   public int flagCount = 0;
   public int[][] slotRows;
   public boolean slotsDirty;
   public boolean unitsFocused;
   public Vector screenStack;
   public static int[][][] scoreGrid;
   public static Vector gateData;
   public static int[][] pendingRequests;
   public int planStep;
   public int currentCursor;
   public int[] planPath;
   public short[][][] imageGroups = null;
   /**
    * Starts at -1, then holds the id buildImages gives to the extra image it appends last.
    */
   public int imageBase = -1;
   public short[][][][] imageSets = null;
   public int[][] imageRefs = null;
   public short[][][][] imageLinks = null;
   public int mapCount;
   public int[] snapshot = null;
   public Actor focusActor;

   /**
    * The three reads must stay in this order because they consume consecutive bytes of the stream.
    */
   public final void readSettings(DataInputStream stream) throws IOException {
      flagB = stream.readByte();
      demoMode = stream.readBoolean();
      flagReady = stream.readBoolean();
   }

   /**
    * Each reader consumes its own section of the stream, so this call order is the stored order
    * and cannot be rearranged.
    */
   public final void readState2(DataInputStream stream) throws IOException {
      readMatrix(stream);
      readMarks(stream);
      readExtra(stream);
      readPlaceholder(stream);
   }

   public final void readLevelData(DataInputStream stream) throws IOException {
      entityCounter = stream.readInt();
      // The stored count is read as a short; setSize fills the vector with nulls, and the loop
      // below replaces each one in place.
      eventList.setSize(stream.readShort());

      for (int index = 0; index < eventList.size(); index++) {
         TimelineEvent event = new TimelineEvent();
         event.readFrom(stream);
         eventList.setElementAt(event, index);
      }

      // These sections follow the event list in the stream, and their order has to match the order
      // they were written in.
      loadFlags(stream);
      readStats(stream);
      readTimer(stream);
      readState(stream);
      readCounter2(stream);
      readNames(stream);
      loadEntityId(stream);
   }

   public final void readTimer(DataInputStream stream) throws IOException {
      dayStart = stream.readInt();
      confirmed = stream.readBoolean();
   }

   public final void readTable(DataInputStream stream) throws IOException {
      // The count is a signed byte, so a stored value above 127 reads as negative and the loop
      // adds no pairs.
      byte count = stream.readByte();
      gateData = new Vector();

      for (int index = 0; index < count; index++) {
         byte first = stream.readByte();
         byte second = stream.readByte();
         // Each pair is kept as a two-element int array holding the sign-extended byte values.
         gateData.addElement(new int[]{first, second});
      }

      pendingRequests = MainCanvas.readIntMatrix(stream);
      scoreGrid = MainCanvas.readIntClipMatrix(stream);
   }

   public final void readCounter(DataInputStream stream) throws IOException {
      mapCount = stream.readInt();
   }

   // True outside the 09:00 to 23:00 window
   public final boolean isNight() {
      // Checks the cached currentHour, so the answer is only as fresh as the last update of that
      // field.
      return !(currentHour >= 9 && currentHour < 23);
   }

   public final boolean isNight(long time) {
      // Converts milliseconds to seconds through toSeconds and applies the same window test as the
      // int overload.
      return isNight(toSeconds(time));
   }

   public final boolean isNight(int seconds) {
      // Drops whole days and then converts the rest to an hour; for example 30600 seconds gives
      // hour 8, which falls outside 9 to 22, so the result is true.
      int hour = seconds % 86400 / 60 / 60;
      return !(hour >= 9 && hour < 23);
   }

   public final String formatSlotTime(int[] slot) {
      // slot[1] is treated as the slot number, and only its hour and minute are printed; -1 is
      // passed for the two remaining fields.
      long time = timeOfSlot(slot[1]);
      return formatTime(clockHour(time), clockMinute(time), -1, -1);
   }

   public final void advanceTwoHours() {
      // The constant is scaled by scaleByDay before it is cast to int and passed to advanceTime.
      advanceTime((int)scaleByDay(7200000L));
   }

   // Record layout: type, x, y, angle, kind, flags, then optional extras depending on the definition
   private final Actor loadTile(int unused, int index) {
      Actor actor = null;

      try {
         // offsets[index] gives the byte position of record index inside the shared byteData blob,
         // and a fresh stream is opened for each tile.
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(byteData));
         stream.skip(offsets[index]);
         int type = stream.readUnsignedByte();
         // If the type has no definition, nothing else is read and null is returned.
         ObjectDef def = getObjectDef(type);
         if (def != null) {
            int x = stream.readShort();
            int y = stream.readShort();
            // Position and score are both derived from the same raw x and y.
            int position = computePosition(x, y);
            int score = computeScore(x, y);
            // The stored byte is 1-based, so 1 gives angle 0 and 3 gives 2 * 51472 = 102944.
            int angle = stream.readUnsignedByte() * 51472 - 51472;
            byte kind = stream.readByte();
            // These bits are OR-ed onto the flags that createItem already set, so none of the
            // existing bits are cleared.
            short extraFlags = stream.readShort();
            actor = createItem(type, true, index, position, score, 0);
            if (actor != null) {
               actor.setHeadingAngle(angle);
               actor.kind = kind;
               actor.flags |= extraFlags;
               // Bit 1 of the definition's param marks an optional sound block; a zero marker byte
               // means the int and the sound id are absent.
               if ((def.param & 1) != 0 && stream.readByte() != 0) {
                  // This int is read only to move past it; its value is discarded.
                  stream.readInt();
                  actor.soundId = stream.readByte();
               }

               // Bit 2 marks a list of tagged sections: tag 0 is a path and tag 1 is a hit box,
               // and any other tag reads nothing more.
               if ((def.param & 2) != 0) {
                  byte sectionCount = stream.readByte();

                  for (int section = 0; section < sectionCount; section++) {
                     switch (stream.readByte()) {
                        case 0:
                           actor.readPath(stream);
                           break;
                        case 1:
                           actor.readHitBox(stream);
                     }
                  }
               }
            }
         }

         stream.close();
      } catch (Exception e) {
      }

      // Any exception while reading is swallowed, so the caller gets null or whatever actor was
      // built before the failure.
      return actor;
   }

   public final void refreshCurrentSlot() {
      if (currentMinute != 0) {
         // currentMinute is used as an entity id here; column 2 of that entity's stat row gives
         // the slot to re-check.
         int slot = readStatRow(findEntity(currentMinute).objectIndex)[2];
         checkSlot(-1, 11, slot, 0);
      }
   }

   public final boolean isCompleted() {
      return completed;
   }

   public final void drawPriceTable(Surface surface, int x, int y, int count, int total, int index, boolean selected) {
      // Defaults to the last tier with the offset equal to the whole index, and that case only
      // applies when index is at or past the final bound.
      int tier = priceBounds.length - 1;
      int offset = index;

      for (int i = 0; i < priceBounds.length; i++) {
         // The first bound larger than index chooses the tier; for example with bounds {3, 7} and
         // index 5, the tier is 1 and the offset is 5 - 3 = 2.
         if (index < priceBounds[i]) {
            tier = i;
            offset = index - (i > 0 ? priceBounds[i - 1] : 0);
            break;
         }
      }

      // Offset 0 is the tier's header row, showing the tier number and its label; any other offset
      // shows a stat value taken from the tier's first column.
      if (offset == 0) {
         MainCanvas.drawText(surface, getString(252) + "  " + tier + ":", 3, 25, y, 4, 16765184);
         MainCanvas.drawText(
            surface, getLabel(priceTable[tier][offset]), 3, 200, y, 8, 16765184
         );
      } else {
         MainCanvas.drawText(surface, getString(253), 3, 30, y, 4, 16777215);
         MainCanvas.drawText(
            surface, getStringForStat(priceTable[tier][0], priceTable[tier][offset]), 3, 197, y, 8, 16777215
         );
      }
   }

   public final String getChoiceName(int index) {
      // Mode 1 names entries by id, mode 2 maps them through choiceTable, where -1 means the built
      // label text, and any other mode returns null.
      switch (labelMode) {
         case 1:
            return getName(nameIds[index]);
         case 2:
            if (choiceTable.values[index] == -1) {
               return buildLabelText();
            }

            return choiceNames[choiceTable.values[index]];
         default:
            return null;
      }
   }

   public static int minuteOf(long time) {
      // Divides by the length that toMillis(0, 0, 1, 0) returns, then keeps the remainder modulo
      // 60.
      return (int)(time / toMillis(0, 0, 1, 0) % 60L);
   }

   public final void removeId(int id) {
      // Removes by value using an equal Integer, so only the first matching element is removed.
      ids.removeElement(new Integer(id));
   }

   public final boolean hasUnlocks() {
      return unlockCount != 0;
   }

   public final void buildImages() {
      int phase = currentPhaseIndex();
      // Phase 0 starts from base 5150 and every other phase from 5201; the value is kept as
      // entry[0] for the image appended at the end.
      imageBase = phase == 0 ? 5150 : 5201;
      startScreen(getString(65), getString(63));
      // Reference 20 is taken here and released after the image group is built, so those two calls
      // must stay paired.
      MainCanvas.addRef(20);
      MainCanvas.loadAll(true, 0, 400);
      MainCanvas.loadPalettes();
      int variant = -1;
      PixelSurface canvas = new PixelSurface(80, 90);
      Vector images = new Vector();
      // The high half of the controller's first attribute picks the variant: 0 or 2 give 43, 1 or
      // 3 give 44, and any other value leaves -1.
      switch (controller.attributes[0] >> 16) {
         case 0:
         case 2:
            variant = 43;
            break;
         case 1:
         case 3:
            variant = 44;
      }

      short[][] groups = imageGroups[phase];

      // Each image gets an id starting at 14592, in the order it is added
      for (int group = 0; group < imageGroups[phase].length; group++) {
         short[][] set = imageSets[phase][group];
         int length = set.length;

         for (int item = 0; item < length; item++) {
            images.addElement(new int[]{set[item][1], variant});
            // The generated id is written back into column 0 of the set so later code can refer to
            // the image.
            set[item][0] = (short)(images.size() - 1 + 14592);
         }
      }

      int[] entry = new int[2];
      entry[1] = variant;

      // Link rows do not add images; they look up the already-added pair of source id and variant
      // and store that pair's generated id.
      for (int link = 0; link < imageLinks[phase].length; link++) {
         short[][] row = imageLinks[phase][link];

         for (int group = 0; group < imageGroups[phase].length; group++) {
            entry[0] = row[group][1];
            // The lookup reuses one entry array, so a pair that is not found gives findIndex's
            // result plus 14592.
            row[group][0] = (short)(findIndex(images, entry) + 14592);
         }
      }

      // entry is appended last, after the lookups that used it, and imageBase becomes the id of
      // that final image.
      entry[0] = imageBase;
      imageBase = (short)(images.size() + 14592);
      images.addElement(entry);
      MainCanvas.buildImageGroup(canvas, 57, images, 100, 900);
      MainCanvas.releaseResource(20);
      MainCanvas.loadAll(false, 900, 1000);
      // Palettes are dropped once the group is built; a later build must load them again.
      MainCanvas.palettes = null;
      endNesting();
      System.gc();
   }

   public static void initDefaults() {
      new DataTable();
      // The clock starts from this fixed millisecond value and stays stopped until timeRunning is
      // set.
      startTime = 28800000L;
      currentTime = startTime;
      timeRunning = false;
      tickInterval = 60L;
   }

   public final void clearQueue() {
      // queue may still be null before first use, and the count is reset either way.
      if (queue != null) {
         queue.removeAllElements();
      }

      queueCount = 0;
   }

   public final int indexToId(int index) {
      // Any negative index returns -1; an index past the total number of ids also returns -1 once
      // the walk ends.
      if (index < 0) {
         return -1;
      } else {
         for (int outer = 0; outer < idTable.length; outer++) {
            for (int middle = 0; middle < idTable[outer].length; middle++) {
               for (int inner = 0; inner < idTable[outer][middle].length; inner++) {
                  // The index is counted down across the flattened table, so for example index 4
                  // returns the fifth id in outer, middle, inner order.
                  if (index-- == 0) {
                     return idTable[outer][middle][inner];
                  }
               }
            }
         }

         return -1;
      }
   }

   public final void initMarks() {
      title = getString(625);
      counters = new int[14];
      // One row of marks for each of 8 groups, with one column per entry in itemIds; itemIds must
      // be set before this runs.
      marks = new byte[8][itemIds.length];
      markOrder = null;
      counters[9] = 500;

      for (int row = 0; row < marks.length; row++) {
         for (int column = 0; column < marks[row].length; column++) {
            marks[row][column] = 0;
         }
      }

      // Marks are timed from the clock's start value, not from the current time.
      markTime = startTime;
      markLog = new Vector();
   }

   public final boolean isSelectable(int id) {
      // Reserved ids, id 0 and id 8 can never be selected.
      if (!isReserved(id) && id != 0 && 8 != id) {
         return true;
      } else {
         return false;
      }
   }

   public final void onHidden() {
   }

   public final void clearAlerts() {
      alertPending = false;
      warningPending = false;
   }

   public final void resetSelection() {
      selectionCount = 0;
      currentMinute = 0;
      selectionReset = true;
   }

   public final void resetStepCount() {
      stepCount = 0;
   }

   public final void resetSlots() {
      slotsDirty = false;

      for (int index = 0; index < slotRows.length; index++) {
         slotRows[index][5] = 0;
      }
   }

   public final void markCompleted() {
      completed = true;
   }

   public final boolean isBelowLimit() {
      if (progress >= 700) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Whatever the command, including unknown ones, the pending track is set to 14 after it runs.
    */
   public final void handleCommand(int command) {
      switch (command) {
         case 22: {
            Object[] args = new Object[3];
            args[0] = new Integer(9);
            args[1] = new Integer(0);
            // The target array stays {9, 0} because new int arrays start at zero.
            int[] target = new int[2];
            target[0] = 9;
            args[2] = target;
            this.dispatchAction(4, args);
            break;
         }
         case 25:
            this.applySnapshot(layout);
            break;
         case 30:
            this.dispatchAction(17, new String[]{getString(40), getString(30)});
            break;
         case 31:
            this.dispatchAction(17, new String[]{getString(41), getString(31)});
            break;
         case 32:
            this.nextLevel();
            break;
         case 33:
            // In demo mode the label page is skipped and the caches are cleared instead.
            if (!demoMode) {
               Object[] args = new Object[]{new Integer(11), new Integer(0), new int[]{9, 0}};
               this.dispatchAction(4, args);
            } else {
               this.clearCaches();
            }
      }

      SoundPlayer.pendingTrack = 14;
   }

   public final void collectActiveEntries() {
      for (int index = 0; index < entries.length; index++) {
         if (this.isActive(index)) {
            // Indices are appended to the current contents of activeEntries, and the vector is not
            // cleared first.
            activeEntries.addElement(new Integer(index));
         }
      }

      // Slot 0 receives the entry count and the rest are fixed layout values; slots 13 to 17 keep
      // their earlier contents.
      layout[0] = activeEntries.size();
      layout[1] = 13;
      layout[2] = 58;
      layout[3] = 204;
      layout[4] = 228;
      layout[5] = 220;
      layout[6] = 58;
      layout[7] = 9;
      layout[8] = 221;
      layout[9] = 12;
      layout[10] = 7109779;
      layout[11] = 13031401;
      layout[12] = 0;
      this.initUnitStats(layout);
   }

   public final void clearEventAlert(TimelineEvent event) {
      int[] rule = eventRules[event.ruleIndex];
      // A positive rule[7] clears only the alert; the warning is cleared only when rule[7] is not
      // positive and rule[8] is.
      if (rule[7] > 0) {
         alertPending = false;
      } else {
         if (rule[8] > 0) {
            warningPending = false;
         }
      }
   }

   public final char foldChar(String text, int index) {
      // Lower-casing applies only while something has been typed, so comparisons made before any
      // input keep the original case.
      if (inputBuffer.length() != 0) {
         return Character.toLowerCase(text.charAt(index));
      } else {
         return text.charAt(index);
      }
   }

   public final void updateValue(int[] entry, int value) {
      int maskIndex = entry[2];
      // Entry layout here: [0] the count, [1] the slot, [2] a mask index or -1 for no mask, [3]
      // passed to findSlot.
      int slot = findSlot(entry[1], entry[3], value, -1 == maskIndex ? null : slotMasks[maskIndex], false);
      entry[1] = slot;
      // The new slot is stored before the count is taken, because countFlaggedRows is given both
      // the entry and the slot.
      entry[0] = this.countFlaggedRows(entry, slot);
   }

   public final boolean tryStart(Object[] args) {
      // Only one message can be open at a time.
      if (messageIndex != -1) {
         return false;
      } else {
         // flags are saved before the bits below are set.
         savedFlags = flags;
         // args layout: [0] message id, [2] optional target, [3] optional format arguments, [4]
         // optional text override, [5] optional lock flag.
         byte messageId = (byte)((Integer)args[0]).intValue();
         messageIndex = -1;

         for (int index = 0; index < messageIds.length; index++) {
            if (messageIds[index] == messageId) {
               messageIndex = (byte)index;
               break;
            }
         }

         if (-1 == messageIndex) {
            return false;
         } else if (messageOnce[messageIndex] && messageShown[messageIndex]) {
            messageIndex = -1;
            return false;
         } else {
            messageShown[messageIndex] = true;
            messageTarget = messageTargets[messageIndex];

            try {
               flags |= 65536;
               if (args.length > 2 && args[2] != null) {
                  messageTarget = (Integer)args[2];
               }

               if (-1 != forcedTarget) {
                  messageTarget = forcedTarget;
               }

               Object[] formatArgs = null;
               if (args.length > 3) {
                  formatArgs = (Object[])args[3];
               }

               String text = null;
               if (args.length > 4 && args[4] != null) {
                  text = (String)args[4];
               } else {
                  text = messages[messageIndex];
               }

               lock = true;
               if (args.length > 5) {
                  // A zero lock argument gives a message that does not take over the soft keys;
                  // checkLevelUp passes 0 here.
                  lock = (Integer)args[5] != 0;
               }

               if (lock) {
                  super.pushSoftKeys(1, 0);
               }

               lineOffset = 0;
               lineIndex = 0;
               String formatted;
               if (formatArgs != null) {
                  formatted = MainCanvas.formatString(text, formatArgs);
               } else {
                  // Without explicit arguments, the built label text becomes the single format
                  // argument.
                  formatted = MainCanvas.formatString(text, new Object[]{this.buildLabelText()});
               }

               // The text is wrapped to 201 pixels; lineIndex and lineOffset were reset just above
               // so display starts at the first line.
               messageLines = MainCanvas.wrapText(formatted, 3, 201);
               this.setStepFlags(true, true);
               if (lock) {
                  // Soft key 0 gets command 1 while lines remain and -1 when the wrapped text is
                  // empty.
                  super.setSoftKey(0, lineIndex < messageLines.size() ? 1 : -1);
               }

               flags |= 131072;
               return true;
            } catch (Exception e) {
               this.popCall();
               return false;
            }
         }
      }
   }

   public final void checkLevelUp() {
      // The threshold comes from the current row's first price column and the current level.
      int level = lookupValue(priceTable[currentRow()][0], currentLevel());
      if (level > 0) {
         // Positions 2 to 4 stay null so the table target and text are used, and position 5 holds
         // 0 so the message opens without the lock.
         Object[] args = new Object[6];
         args[0] = new Integer(level);
         args[1] = new Integer(0);
         args[5] = new Integer(0);
         this.dispatchAction(13, args);
      }

      // Independently of the message, bit 2097152 of flags2 sends the max-level notification.
      if ((flags2 & 2097152) != 0) {
         notifyAll(0, -1, 8, getMaxLevel(), 0);
      }
   }

   public final void drawEmpty(Surface surface, int x, int y, int count, int total, int index, boolean selected) {
   }

   public final void drawFrame(Surface surface) {
      surface.setClip(28, 109, 72, 47);
      // Both icons share one angle unless the type flag is 0; in that case the second icon is
      // offset from the first by 205888.
      int angle = 154416;
      int nextAngle = angle;
      if (optionTypes[1] == 0) {
         angle = 51472;
         nextAngle = angle + 205888;
      }

      this.drawIcon(surface, optionTypes[2], 55, 110, angle);
      this.drawIcon(surface, optionTypes[3], 72, 110, nextAngle);
      surface.setClip(140, 204, 72, 47);
      angle = 154416;
      nextAngle = angle;
      if (optionTypes[9] == 0) {
         angle = 51472;
         nextAngle = angle + 205888;
      }

      this.drawIcon(surface, optionTypes[10], 170, 205, angle);
      this.drawIcon(surface, optionTypes[11], 188, 205, nextAngle);
      // The clip goes back to the full 240 by 320 area so later drawing is not cut off.
      surface.setClip(0, 0, 240, 320);
   }

   public final void drawLabel(Surface surface, int x, int y, int count, int total, int index, boolean selected) {
      MainCanvas.drawText(surface, labelLines.elementAt(index).toString(), 3, x, y, 20, 16777215);
   }

   public final void setSlot(int[] entry, int value) {
      entry[13] = value;
   }

   public final void initGrid() {
      gridRow = null;
      gridColumn = null;
      grid = new int[3][];

      for (int index = 0; index < grid.length; index++) {
         grid[index] = new int[3];
      }

      // Three rows of three cells, all starting at zero, with the help text wrapped to 180 pixels.
      gridText = MainCanvas.wrapText(getString(316), 3, 180);
   }

   public final void closeTask() {
      checkSlot(-1, 27, 0, 0);
      taskOpen = false;

      // Every task actor is switched back to move mode 4.
      for (int index = 0; index < taskActors.length; index++) {
         taskActors[index].setMoveMode(4, true);
      }

      // The cost is halved unless fullCost is set, using integer division, so a cost of 15 becomes
      // 7.
      int cost = taskCosts[taskIndex][2] / (fullCost ? 1 : 2);
      int time = taskCosts[taskIndex][1];
      this.applyCost(8, 0, 0L, 0, new int[][]{{6, cost, time}, {8, cost, time}});
      // taskActor must be non-null on entry; its final waypoint takes the actor's current heading
      // before the reference is cleared.
      taskActor.setMoveModeTo(1, taskActor.targetPos[0], taskActor.targetPos[1]);
      taskActor.waypoints[taskActor.waypoints.length - 1][5] = taskActor.heading;
      taskActor = null;
   }

   public final void clearPath() {
      path = null;
      pathLength = 0;
      // The controller's move mode is reset only when a path was being followed.
      if (pathActive) {
         controller.setMoveMode(2, true);
      }
   }

   public final void resetPlan() {
      planStep = 0;
      planPath = null;
      tickInterval = 60L;
   }

   public final void startMode(int mode) {
      modeStep = 0;
      modeTick = 0;
      this.clearUnits();
      // Steps, ticks and units are reset before any mode-specific setup runs.
      resetMode();
      switch (mode) {
         case 17:
            this.initStateParams();
            break;
         case 40:
            setupScene();
            break;
         case 55:
            loadScene();
      }
   }

   public final void finishMode() {
      // Teardown is chosen by currentMode, not by the mode passed to startMode, so currentMode
      // must still name the mode being left.
      switch (currentMode) {
         case 17:
            this.showHelp();
            break;
         case 40:
            teardownScene();
            break;
         case 55:
            unloadScene();
      }

      modeTable.clear();
      this.clearUnitsAndFocus();
   }

   public final void dispatchAction(int action, Object[] args) {
      // A disabled action is queued to run later, except action 9, which is dropped.
      if (!isEnabled(action)) {
         if (action != 9) {
            queueAction(action, args);
         }
      } else {
         Object[] entry = new Object[3];
         Object result = null;
         // The flag is read before the handler runs, and the handler's result is stored only for
         // action 4.
         int actionFlag = actionFlags[action];
         switch (action) {
            case 0:
               openDialog(args);
               break;
            case 1:
            case 13:
               // Actions 1 and 13 are recorded only when the message actually opens, and action 5
               // only when the choice succeeds.
               if (!this.tryStart(args)) {
                  return;
               }
               break;
            case 2:
               begin(args);
               break;
            case 3:
               this.resetState(args);
               break;
            case 4:
               result = this.loadLabelPage(args);
               break;
            case 5:
               if (!selectChoice((Integer)args[0], (Integer)args[1])) {
                  return;
               }
               break;
            case 6:
               this.handleNoop(args);
               break;
            case 7:
               skipPage();
               break;
            case 8:
               openPanel(args);
               break;
            case 9:
               this.buildStats();
               break;
            case 10:
               showList(args);
               break;
            case 11:
               hidePanel(args);
               break;
            case 12:
               this.initFromArgs(args);
               break;
            case 14:
               closePanel();
               break;
            case 15:
               selectCard(args);
               break;
            case 16:
               applySelection(args);
               break;
            case 17:
               setTextFromArray(args);
               break;
            case 18:
               this.enterScreen(args);
               break;
            case 19:
               showScreen(args);
               break;
            case 20:
               loadHelp();
               break;
            default:
               // Unknown actions return here, so they are neither recorded nor allowed to reset
               // input.
               return;
         }

         entry[0] = new Integer(action);
         entry[1] = new Integer(actionFlag);
         entry[2] = result;
         // Each record holds the action, its flag bits and the handler result, in that order.
         actionStack.push(entry);
         // Flag bit 1 raises a pending event, and bit 32 marks the controller when one exists.
         if ((actionFlag & 1) != 0) {
            MainCanvas.pendingEvent = 1;
         }

         if ((actionFlag & 32) != 0 && controller != null) {
            controller.flags |= 256;
         }

         super.resetInput();
      }
   }

   public final void skipPage() {
      requestState(0, 3);
   }

   private final void processTrigger(int group, int rule) {
      // Rule layout: [1] message id, [2] forced-announce flag, [3] index of the change list in
      // triggerChanges.
      int[][] changes = (int[][])triggerChanges.elementAt(triggerRules[group][rule][3]);
      if (changes == null) {
         return;
      }

      // A nonzero [2] makes the message fire even when no stat changes.
      boolean changed = triggerRules[group][rule][2] != 0;

      for (int index = 0; index < changes.length; index++) {
         changed |= addStatChange(changes[index][0], changes[index][1], 0, Integer.MAX_VALUE);
      }

      // The pending state is cleared whether or not anything changed.
      clearPending2();
      if (changed) {
         this.dispatchAction(1, new Object[]{new Integer(triggerRules[group][rule][1]), new Integer(0)});
      }
   }

   public final int[] getValues(int action, int[] base) {
      switch (action) {
         // Action 1 builds a route and action 6 builds a path from the same two base values; any
         // other action returns null.
         case 1:
            return this.buildRoute(base[0], base[1]);
         case 6:
            return this.buildPath(base[0], base[1]);
         default:
            return null;
      }
   }

   public final void resumeGame() {
      MainCanvas.paused = false;
      resumeState = 2;
      // Resuming asks to exit only when the engine exists, bit 32 of the current mode is set, no
      // stats view is active and no dialog is open.
      if (instance2 != null && (currentMode & 32) != 0 && !active && !hasOpenDialog()) {
         this.requestExit();
      }
   }

   public final void buildStats() {
      SoundPlayer.releasePlayer();
      statsLayout = new int[18];

      // The row count comes from the stat list at index 12, and the row height is the font height
      // plus 2.
      statsLayout[0] = statLists[12].length;
      statsLayout[1] = 0;
      statsLayout[2] = 237;
      statsLayout[3] = 240;
      statsLayout[4] = 70;
      statsLayout[5] = 0;
      statsLayout[6] = 0;
      statsLayout[7] = 0;
      statsLayout[8] = 0;
      statsLayout[9] = MainCanvas.fontHeight(3) + 2;
      statsLayout[10] = 7109779;
      statsLayout[11] = 13031401;
      statsLayout[12] = 2;
      this.initUnitStats(statsLayout);
      // active is set here and read by resumeGame to decide whether to exit.
      active = true;
      super.pushSoftKeys(9, -1);
   }

   public final TimelineEvent createEvent(int type, long start, long duration) {
      TimelineEvent event = new TimelineEvent();
      event.type = (byte)type;
      event.duration = duration;
      long period = getPlayTime();
      // start is rounded down to a whole period; for example with a period of 3600000 a start of
      // 5400000 becomes 3600000.
      long slotStart = start / period * period;
      if (this.isNight(slotStart)) {
         // A start inside the night window is moved forward by the fixed span toMillis(0, 10, 0,
         // 0), and that new time is not checked again.
         slotStart += toMillis(0, 10, 0, 0);
      }

      event.startTime = slotStart;
      // Conflicts are resolved before the event is registered, so the registered start time may
      // differ from the rounded one.
      this.resolveConflicts(event);
      registerEntity(event);
      return event;
   }

   public final void applySnapshot(int[] source) {
      int index = 0;
      snapshot = new int[18];

      // All 18 layout values are copied before slot 0 is replaced by the current number of stats.
      do {
         snapshot[index] = source[index];
      } while (++index < 18);

      snapshot[0] = this.copyStats().length;
      this.initUnitStats(snapshot);
      this.refreshModes();
   }

   public final int getSelected() {
      // The cursor only counts as selected at plan step 3; every other step returns -1.
      if (3 != planStep) {
         return -1;
      } else {
         return currentCursor;
      }
   }

   public final void refreshGrid(int slot, int row, int column, int value) {
      addRouteEntry(slot, row, column, value);
   }
}
