/*
 * Holds the game's shared state in static fields and per-instance tables, and fills it from
 * DataInputStream records: effects with their command scripts, events, groups, routes, item slots
 * and saved state. The loaders must run before the code that reads what they fill, because lookups
 * such as stringAt, getEventInfo and fillTargets index straight into those arrays. The dialog,
 * choice and text-input helpers change shared fields such as dialogIndex, currentState and
 * choiceIndex. Pending events are resolved by a score, which schedules follow-up events and
 * advances time. The drawing helpers render list rows, a status bar and two-colour bars onto a
 * Surface.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Uses the static drawing and stream helpers of MainCanvas, and pushes and pops its soft keys for
 * dialogs.
 */
public class GameEngine extends MainCanvas
{
	/**
	 * Current screen state; closeDialog sets it back from returnState.
	 */
	public static int currentState;
	public static int statusValue;
	public static int statusIndex;
	public static boolean statusFlag;
	public static Vector actors;
	public static Actor player;
	public static final int[] defaultValues;
	/**
	 * Text indexed by string id; stringAt returns null for ids outside this array.
	 */
	public static String[] strings;
	public static long elapsedTime;
	/**
	 * The display date and time fields are drawn by drawStatusBar through formatDate.
	 */
	public static int displayMinute;
	public static int displayHour;
	public static int displayMonth;
	public static int displayDay;
	/**
	 * Per-slot rows; fillTargets reads column 2 then column 1 as a target's two values, and
	 * isSlotFilled compares column 1 with playerStats.
	 */
	public static int[][] slotTable;
	/**
	 * resetSlots rebuilds slotStates and slotTimers with one entry per slotTable row.
	 */
	public static int[] slotStates;
	public static int[] slotTimers;
	/**
	 * Slot last chosen by fillTargets for kind 3.
	 */
	public static int selectedSlot;
	public static Actor[] slotActors;
	/**
	 * Per dialog, the code that closeDialog reports through notifyState.
	 */
	public static byte[] dialogCodes;
	public static boolean[] dialogFlags;
	/** Index of the open dialog, -1 when none is open */
	public static byte dialogIndex;
	/** State restored when the dialog is closed */
	public static int returnState;
	/**
	 * Lines of the open dialog, paged by dialogFirst and dialogLast; null when no text is set.
	 */
	public static Vector dialogLines;
	/** First line of the visible dialog page */
	public static byte dialogFirst;
	/** End of the visible dialog page */
	public static byte dialogLast;
	/**
	 * When set, closeDialog pops the soft keys and scrollDialog updates soft key 1.
	 */
	public static boolean dialogSoftKeys;
	/**
	 * Gets the start offset in effectPool of each effect read by frameData, in reading order.
	 */
	public static DataTable mapA;
	/**
	 * Flat effect storage: four header ints, then values that depend on the effect type.
	 */
	public static DataTable effectPool;
	/**
	 * One entry per script command, holding the offset of that command's code in script.
	 */
	public static DataTable fieldLayer;
	/**
	 * Flat command stream: each code followed by its operands.
	 */
	public static DataTable script;
	/**
	 * cycleChoice wraps positions at the length of optionLists[option] and reads the matching
	 * value from optionValues[option].
	 */
	public static int[][] optionLists;
	public static int[][] optionValues;
	public static short[][][] spriteTable;
	public static DataTable textTable;
	public static int[] baseValues;
	public static String footer;
	/**
	 * Index 9 is shown in the status bar; from index 1 on it is compared against slots from 14.
	 */
	public static int[] playerStats;
	public static byte[][] matrixBytes;
	public static int[] rawData;
	public static byte heroClass;
	public static long lastResult;
	public static Vector messages;
	public static final int[] fixedValues;
	public static int[][] pathTable;
	public static int[][] costTable;
	public static String[] itemTitles;
	public static String[] itemDescriptions;
	public static byte hardMode;
	public static byte castleStage;
	public static byte activeGroup;
	public static boolean mapVisible;
	public static boolean inPause;
	public static byte spareByte;
	public static boolean showMarker;
	public static long eventTime;
	public static long eventCurTime;
	public static int attempts;
	public int compId;
	public static Actor controller;
	public static int dayIndex;
	public static boolean needsRefresh;
	public static boolean flagReady;
	public static boolean goAvailable;
	public static int clipHeight;
	public static Vector effectList;
	public static byte[] cacheData;
	public static int[] buttonCodes;
	public static short[] freeRoute;
	public static short[][][] iconIds;
	public static int actionType;
	public static int actionTarget;
	public static int actionFlags;
	public static int actionDelay;
	public static int actionParam;
	public static int[] actionData;
	public static boolean actionPlayerFlag;
	/**
	 * Row 12 holds the label string ids that drawGroupLabel uses when custom labels are off.
	 */
	public static int[][] groups;
	/** Text accumulated from key presses */
	public StringBuffer inputBuffer;
	public String inputText;
	/** Maximum number of characters in an input field */
	public int charCount;
	/** Character selected with the number keys */
	public char currentChar;
	/** Identifies pairs of option and option group */
	public static int[][] choiceTable;
	/** Selected choice in each group */
	public static int[] choiceIndex;
	/** Current choice group */
	public static int choiceGroup;
	/**
	 * Position in the option list, as last computed by cycleChoice.
	 */
	public static int choiceValue;
	/**
	 * Per-entity rows; a nonzero column 14 is a message id that startEntity posts.
	 */
	public int[][] cardTable;
	public String[] names;
	/**
	 * Ten ints per entity; startEntity sets bit 1 of column 4.
	 */
	public int[][] entityStats;
	/**
	 * itemSlots and itemIds each hold one int array per element, as read by readItemSlots.
	 */
	public Vector itemSlots;
	public Vector itemIds;
	/**
	 * Chooses the renderer in drawByMode; the initial -1 draws nothing.
	 */
	public int displayMode = -1;
	public int coins;
	public int extra;
	public boolean hasEvent;
	/**
	 * Replaced in full by the array that readState reads.
	 */
	public int[] settings = new int[16];
	/**
	 * Three ints per event: two ints and a byte, in the order readEvents reads them.
	 */
	public int[] eventSetA;
	public String[] eventNames;
	/** Buffer used to format numbers with digit grouping */
	public StringBuffer numberBuffer = new StringBuffer();
	public int[] itemMask;
	public int state = -3;
	public int stateLevel = 7;
	public int[] selection = new int[3];
	public Vector events;
	public int[][] eventGrid;
	public boolean eventsBound;
	public int cursorIndex;
	/** Event waiting for a result, 0 when none */
	public int pendingEventId;
	public int clock;
	public boolean touchActive;
	public boolean touchMoved;
	public int touchX;
	public int touchY;
	public int[] routeIds;
	public Vector spawnList;
	/**
	 * Integer event ids; an event id whose high 16 bits are n refers to element n - 1.
	 */
	public Vector spawnedEvents;
	/**
	 * Matched against activeGroup by selectActiveGroup.
	 */
	public static int[] groupIds;
	public static int[][] groupItems;
	public static String[][] groupLabels;
	/**
	 * Three ints per entry: a packed pair, an int and a byte.
	 */
	public static int[][][] groupEntries;
	public static int[][][][] groupEntryLists;
	/**
	 * Indexed by the stored id minus one; each holds two pairs of ints.
	 */
	public static int[][][] groupRanges;
	public int groupIndex = 0;
	public static int[][][] sceneData;
	public int currentEntity;
	public int entityStep;
	/**
	 * One int per sceneData row, rebuilt with zeros by startEntity.
	 */
	public int[] sceneProgress;
	public byte tabState = 0;
	public int[][] cachedRows = null;

	/**
	 * Reads a byte count of effects. For each effect, the type-specific values go into effectPool,
	 * the commands go into script, and each command is indexed in fieldLayer. The four header
	 * slots are reserved first and filled only after the commands are read, because the end index
	 * is known only then. Example: with fieldLayer.size 10 and an effect of 3 commands, the header
	 * gets first 10 and end 13.
	 */
	public final void frameData(DataInputStream stream) throws IOException {
		byte effectCount = stream.readByte();
		for (int effect = 0; effect < effectCount; effect++) {
			// Start offset of this effect, added to mapA once the effect is complete.
			int start = effectPool.size;
			effectPool.reserve(4);
			byte type = stream.readByte();
			switch (type) {
				case 2:
					effectPool.append(stream.readUnsignedByte());
					effectPool.append(stream.readInt());
					effectPool.append(stream.readInt());
					break;
				case 3:
					{
						// The count is stored before the values, so a reader knows how many
						// unsigned bytes follow.
						int count = stream.readUnsignedByte();
						effectPool.append(count);
						for (int index = 0; index < count; index++) {
							effectPool.append(stream.readUnsignedByte());
						}
						break;
					}
				case 4:
				case 5:
					{
						short min = stream.readShort();
						short max = stream.readShort();
						// Stores two values derived from min and max. Then come two unsigned
						// bytes, doubled and shifted left by 12 (3 becomes 6 << 12 = 24576), and
						// two raw unsigned bytes.
						effectPool.append(combineStats(min, max));
						effectPool.append(computeScore(min, max));
						effectPool.append(stream.readUnsignedByte() * 2 << 12);
						effectPool.append(stream.readUnsignedByte() * 2 << 12);
						effectPool.append(stream.readUnsignedByte());
						effectPool.append(stream.readUnsignedByte());
						break;
					}
				case 6:
					effectPool.append(stream.readInt());
					break;
				// Other types store only the header.
				default:
					break;
			}
			short commandCount = stream.readShort();
			for (int command = 0; command < commandCount; command++) {
				// Records where this command starts, so commands of different lengths can be found
				// by index.
				fieldLayer.append(script.size);
				byte code = stream.readByte();
				script.append(code);
				switch (code) {
					case 1:
						script.append(stream.readByte());
						break;
					case 3:
					case 4:
					case 14:
					case 15:
						script.append(stream.readByte());
						break;
					case 5:
					case 6:
					case 12:
					case 13:
						{
							int count = stream.readUnsignedByte();
							script.append(count);
							for (int index = 0; index < count; index++) {
								script.append(stream.readUnsignedByte());
							}
							break;
						}
					case 7:
						script.append(stream.readUnsignedByte());
						break;
					case 8:
						script.append(stream.readUnsignedByte());
						break;
					case 9:
					case 10:
						{
							int count = stream.readUnsignedByte();
							script.append(count);
							for (int index = 0; index < count; index++) {
								script.append(stream.readShort());
							}
							break;
						}
					case 11:
						{
							script.append(stream.readInt());
							int value = stream.readUnsignedByte();
							// An unsigned 255 is stored as -1; values 0 to 254 are stored as they
							// are.
							script.append(255 == value ? -1 : value);
							script.append(stream.readUnsignedByte());
							script.append(stream.readInt());
							script.append(stream.readInt());
							break;
						}
					case 16:
					case 17:
					case 21:
						script.append(stream.readShort());
						script.append(stream.readByte());
						break;
					case 18:
						{
							short first = stream.readShort();
							short second = stream.readShort();
							script.append(stream.readInt());
							script.append(combineStats(first, second));
							script.append(computeScore(first, second));
							// The short is scaled by shifting left 12, so 2 becomes 8192.
							script.append(stream.readShort() << 12);
							break;
						}
					case 19:
						{
							script.append(stream.readByte());
							script.append(stream.readUnsignedByte());
							script.append(stream.readInt());
							script.append(stream.readByte());
							int count = stream.readUnsignedByte();
							script.append(count);
							for (int index = 0; index < count; index++) {
								script.append(stream.readShort());
							}
							break;
						}
					case 20:
						script.append(stream.readUnsignedByte());
						break;
					case 22:
						script.append(stream.readByte());
						break;
					case 24:
						script.append(stream.readInt());
						script.append(stream.readByte());
						break;
					// Codes not listed store only the code itself.
					default:
						break;
				}
			}
			mapA.append(start);
			// header: type, unused, first and end command index
			effectPool.data[start] = type;
			effectPool.data[start + 1] = 0;
			// This effect's commands are the last commandCount entries of fieldLayer.
			effectPool.data[start + 2] = fieldLayer.size - commandCount;
			effectPool.data[start + 3] = fieldLayer.size;
		}
	}

	/**
	 * Returns null for a negative id or one past the end, so loaders that resolve ids may store
	 * null text.
	 */
	public static String stringAt(int id) {
		if (id >= 0 && id < strings.length) {
			return strings[id];
		}
		return null;
	}

	/**
	 * Does nothing when no dialog is open. The dialog's code is reported before dialogIndex is
	 * cleared, because the lookup needs the index. Then the lines are dropped and the saved state
	 * is restored.
	 */
	public final void closeDialog() {
		if (dialogIndex == -1) {
			return;
		}
		if (dialogSoftKeys) {
			super.popSoftKeys();
		}
		notifyState(0, -1, 4, dialogCodes[dialogIndex], 0);
		dialogIndex = -1;
		dialogLines = null;
		currentState = returnState;
	}

	/**
	 * A selected row gets a filled band 240 wide and 11 high at y, and its text colour changes.
	 * The label id comes from customLabels() when useCustomLabels() is true, otherwise from row 12
	 * of groups.
	 */
	public final void drawGroupLabel(Surface g, int x, int y, int width, int height, int index, boolean selected) {
		if (selected) {
			g.setColor(12986646);
			g.fillRect(0, y, 240, 11);
		}
		MainCanvas.drawText(g, stringAt(useCustomLabels() ? customLabels()[index] : groups[12][index]), 3, 120, y + 5, 3, selected ? 16777215 : 4141378);
	}

	/**
	 * Entries of choiceTable pack the option value in the high 16 bits and the option index in the
	 * low 16 bits. The method steps the position in that option's list forward or back, wrapping
	 * at both ends, then selects the group entry with the new value. Example: in a list of 3,
	 * forward from 2 wraps to 0 and back from 0 gives 2. If no entry matches, choiceIndex stays
	 * unchanged.
	 */
	public final void cycleChoice(boolean forward) {
		int choice = choiceTable[choiceGroup][choiceIndex[choiceGroup]];
		int option = choice & 0xffff;
		choiceValue = optionPosition(choice);
		choiceValue += forward ? 1 : -1;
		if (choiceValue >= optionLists[option].length) {
			choiceValue = 0;
		}
		if (choiceValue < 0) {
			choiceValue = optionLists[option].length - 1;
		}
		// Rebuilds the packed key in the same layout that choiceTable uses.
		int wanted = optionValues[option][choiceValue] << 16 | option;
		for (int index = 0; index < choiceTable[choiceGroup].length; index++) {
			if (wanted == choiceTable[choiceGroup][index]) {
				choiceIndex[choiceGroup] = index;
				return;
			}
		}
	}

	/**
	 * Each vector is resized to a short count read first and then filled with one int array per
	 * element; item slots come before item ids in the stream.
	 */
	public final void readItemSlots(DataInputStream stream) throws IOException {
		itemSlots.setSize(stream.readShort());
		for (int index = 0; index < itemSlots.size(); index++) {
			itemSlots.setElementAt(MainCanvas.readIntArray(stream), index);
		}
		itemIds.setSize(stream.readShort());
		for (int index = 0; index < itemIds.size(); index++) {
			itemIds.setElementAt(MainCanvas.readIntArray(stream), index);
		}
	}

	/**
	 * A pause in state 2 overrides displayMode. Otherwise modes 0 to 3 each pick a renderer, and
	 * any other mode draws nothing.
	 */
	public final void drawByMode(Surface g, int x, int y, int width, int height, int index, boolean selected) {
		if (isPaused(2)) {
			drawPausedList(g, x, y, width, height, index, selected);
			return;
		}
		switch (displayMode) {
			case 0:
				drawOverview(g, x, y, width, height, index, selected);
				return;
			case 1:
				drawSchedule(g, x, y, width, height, index, selected);
				return;
			case 2:
				drawInventory(g, x, y, width, height, index, selected);
				return;
			case 3:
				drawDetails(g, x, y, width, height, index, selected);
				return;
			default:
				return;
		}
	}

	/**
	 * refreshCoins runs first, so the amount is taken from the updated balance.
	 */
	public final void spendCoins(int amount) {
		refreshCoins();
		coins -= amount;
	}

	/**
	 * The fields come in a fixed stream order, and applyState runs only after all of them are
	 * read.
	 */
	public final void readState(DataInputStream stream) throws IOException {
		state = stream.readInt();
		stateLevel = stream.readInt();
		settings = MainCanvas.readIntArray(stream);
		extra = stream.readInt();
		hasEvent = stream.readBoolean();
		applyState();
	}

	/**
	 * A short count, then for each event two ints, a string id and a byte. Names are resolved
	 * while loading, so strings must already be filled. Example: event 2 fills eventSetA[6] to
	 * eventSetA[8].
	 */
	public final void readEvents(DataInputStream stream) throws IOException {
		eventNames = new String[stream.readShort()];
		eventSetA = new int[eventNames.length * 3];
		int offset = 0;
		for (int index = 0; index < eventNames.length; index++) {
			eventSetA[offset++] = stream.readInt();
			eventSetA[offset++] = stream.readInt();
			eventNames[index] = stringAt(stream.readInt());
			eventSetA[offset++] = stream.readByte();
		}
	}

	/** Writes the number into numberBuffer with a space every three digits */
	public final void formatNumber(int value) {
		numberBuffer.setLength(0);
		numberBuffer.append(value);
		int length = numberBuffer.length();
		// Inserting from the right keeps the earlier positions valid: 1234567 has length 7, so
		// spaces go in at 4 and then 1, giving 1 234 567.
		for (int digits = 3; digits < length; digits += 3) {
			numberBuffer.insert(length - digits, ' ');
		}
	}

	/**
	 * Takes the slot at to from slotAt. It returns that slot when there are no flags or when bit 1
	 * of the slot's flag is set. Otherwise findFreeSlot continues with the distance extended one
	 * step in the direction from from to to, or forward when they are equal. Example: from 2 to 5
	 * passes 4, and from 5 to 5 passes 1.
	 */
	public final int findSlot(int from, int step, int to, int[] flags, boolean wrap) {
		int slot = slotAt(to, step, wrap);
		if (flags == null) {
			return slot;
		}
		if ((1 & flags[slot]) != 0) {
			return slot;
		}
		int direction = MainCanvas.sign(to - from);
		return findFreeSlot(from, step, to - from + (direction != 0 ? direction : 1), flags, wrap);
	}

	/** Applies the result of the pending event; a score of 70 or more counts as success */
	public final boolean resolvePendingEvent(int score) {
		// With nothing pending, returns false and changes nothing.
		if (pendingEventId == 0) {
			return false;
		}
		TimelineEvent event = getEvent(pendingEventId);
		int success = score < 70 ? 0 : 1;
		// A negative score skips the notification but is still resolved as a failure, which
		// cancels the event.
		if (score >= 0) {
			notifyState(0, -1, 30, success != 0 ? 1 : 0, 0);
		}
		if (success != 0) {
			int[] data = eventData(event.eventId);
			applyEvent(0, event.targetId, event);
			// Creates data[6] follow-ups. Follow-up n is placed at a random second within day n,
			// counted from the event's time plus offset.
			for (int day = 0; day < data[6]; day++) {
				TimelineEvent followUp = createEvent(4, event.time + event.offset + toMillis(day * 86400 + randomInt(86400)), toMillis(14400));
				followUp.repeat = true;
				followUp.iconId = 221;
				followUp.ownerId = event.ownerId;
				followUp.category = 7;
				followUp.eventId = event.eventId;
				followUp.targetId = event.targetId;
				followUp.progress = 0;
				// Conflicting follow-ups are moved only when data[1] is 2; each move is
				// rescheduled before the next check.
				if (2 == data[1]) {
					// move to the next day until it no longer collides
					while (conflicts(followUp)) {
						followUp.time += 86400000L;
						rescheduleEvent(followUp);
					}
				}
				scheduleEvent(followUp);
			}
		} else {
			cancelEvent(event.eventId);
		}
		// Every resolved event is removed and cleared. Then time advances by roundTime of one hour
		// and the view refreshes.
		removeEvent(pendingEventId);
		pendingEventId = 0;
		advanceTime((int) roundTime(3600000L));
		refresh(true);
		return true;
	}

	public final void readClock(DataInputStream stream) throws IOException {
		clock = stream.readInt();
	}

	/**
	 * Reads the route ids, then two short-counted lists of ints wrapped as Integer objects: the
	 * spawn list first, then the spawned events.
	 */
	public final void readRoutes(DataInputStream stream) throws IOException {
		routeIds = MainCanvas.readIntArray(stream);
		spawnList.setSize(stream.readShort());
		for (int index = 0; index < spawnList.size(); index++) {
			spawnList.setElementAt(new Integer(stream.readInt()), index);
		}
		spawnedEvents.setSize(stream.readShort());
		for (int index = 0; index < spawnedEvents.size(); index++) {
			spawnedEvents.setElementAt(new Integer(stream.readInt()), index);
		}
	}

	/**
	 * Refuses opening only while lock 12 is set.
	 */
	public final boolean canOpen() {
		if (isLocked(12)) {
			return false;
		}
		return true;
	}

	/**
	 * The first section is a short count of range records, each an id and two pairs of ints. The
	 * second is a short count of groups, each with an id and a short count of items. Each item has
	 * an id, a label string id resolved through stringAt, and a short count of entries, each with
	 * its own short-counted int list.
	 */
	public final void readGroups(DataInputStream stream) throws IOException {
		groupRanges = new int[stream.readShort()][][];
		for (int count = 0; count < groupRanges.length; count++) {
			int slot = stream.readInt() - 1;
			groupRanges[slot] = new int[2][];
			for (int range = 0; range < groupRanges[slot].length; range++) {
				groupRanges[slot][range] = new int[2];
				groupRanges[slot][range][0] = stream.readInt();
				groupRanges[slot][range][1] = stream.readInt();
			}
		}
		groupIds = new int[stream.readShort()];
		groupItems = new int[groupIds.length][];
		groupLabels = new String[groupItems.length][];
		groupEntries = new int[groupItems.length][][];
		groupEntryLists = new int[groupItems.length][][][];
		for (int group = 0; group < groupIds.length; group++) {
			groupIds[group] = stream.readInt();
			groupItems[group] = new int[stream.readShort()];
			groupLabels[group] = new String[groupItems[group].length];
			groupEntries[group] = new int[groupItems[group].length][];
			groupEntryLists[group] = new int[groupItems[group].length][][];
			for (int item = 0; item < groupItems[group].length; item++) {
				groupItems[group][item] = stream.readInt();
				groupLabels[group][item] = stringAt(stream.readInt());
				// Three ints per entry, so a count of 4 gives 12 ints.
				groupEntries[group][item] = new int[stream.readShort() * 3];
				groupEntryLists[group][item] = new int[groupEntries[group][item].length][];
				int offset = 0;
				for (int entry = 0; entry < groupEntries[group][item].length / 3; entry++) {
					groupEntries[group][item][offset] = stream.readInt();
					// The second int is shifted left 16 and OR'd in, so 5 and 2 give 131077.
					groupEntries[group][item][offset] |= stream.readInt() << 16;
					offset++;
					groupEntries[group][item][offset++] = stream.readInt();
					groupEntries[group][item][offset++] = stream.readByte();
					groupEntryLists[group][item][entry] = new int[stream.readShort()];
					for (int value = 0; value < groupEntryLists[group][item][entry].length; value++) {
						groupEntryLists[group][item][entry][value] = stream.readInt();
					}
				}
			}
		}
	}

	private final int slotValue(int slot, int column) {
		return slotTable[slot][column];
	}

	/** Fills targets with kind and coordinates, returns the number of rows filled */
	public final int fillTargets(int[][] targets, int kind, int index) {
		// Each row is filled as kind, then slotTable column 2, then column 1. Kind 1 uses the
		// index as the slot, kind 2 uses index + 5 and fills two rows, kind 3 uses slots from 10,
		// and kinds 4 and 5 use index + 22.
		switch (kind) {
			case 1:
				{
					int slot = index;
					targets[0][0] = 7;
					targets[0][1] = slotTable[slot][2];
					targets[0][2] = slotTable[slot][1];
					return 1;
				}
			case 2:
				{
					int slot = index + 5;
					int first = slotTable[slot][2];
					int second = slotTable[slot][1];
					targets[0][0] = 6;
					targets[0][1] = first;
					targets[0][2] = second;
					targets[1][0] = 8;
					targets[1][1] = first;
					targets[1][2] = second;
					return 2;
				}
			case 3:
				if (!isSlotAvailable(index)) {
					return 0;
				}
				// Indices up to 3 use slot 10 + index with target kind index + 1. Higher indices
				// move four slots on when the base slot is filled: index 5 uses slot 15, or 19
				// when slot 15 is filled.
				if (index <= 3) {
					selectedSlot = 10 + index;
					targets[0][0] = index + 1;
				} else {
					selectedSlot = 10 + index + (isSlotFilled(10 + index) ? 4 : 0);
					targets[0][0] = defaultTargetKind();
				}
				targets[0][1] = slotTable[selectedSlot][2];
				targets[0][2] = slotTable[selectedSlot][1];
				return 1;
			case 4:
			case 5:
				{
					int slot = index + 22;
					int first = slotTable[slot][2];
					int second = slotTable[slot][1];
					targets[0][1] = first;
					targets[0][2] = second;
					// Slots 22 and 23 give kind 11, slots 24 and 25 give kind 10, and later slots
					// fill a row of each.
					if (slot < 24) {
						targets[0][0] = 11;
						return 1;
					}
					if (slot < 26) {
						targets[0][0] = 10;
						return 1;
					}
					targets[0][0] = 11;
					targets[0][1] = first;
					targets[0][2] = second;
					targets[1][0] = 10;
					targets[1][1] = first;
					targets[1][2] = second;
					return 2;
				}
			default:
				return 0;
		}
	}

	/**
	 * An arithmetic shift, so odd negatives round down: -3 gives -2.
	 */
	public final int half(int value) {
		return value >> 1;
	}

	/**
	 * Slots below 14 are never filled. A slot s from 14 on compares playerStats[s - 13] with
	 * column 1 of its row; slot 14 checks playerStats[1].
	 */
	public final boolean isSlotFilled(int slot) {
		if (slot < 14) {
			return false;
		}
		if (playerStats[1 + slot - 14] >= slotValue(slot, 1)) {
			return true;
		}
		return false;
	}

	/**
	 * Ignored when no actor has the target id. Flag 0x100000 gives a delay of 2000, otherwise 0.
	 * The player's flag 2 is read at this moment, so player must be set.
	 */
	public final void setAction(int type, int target, int flags, int param, int[] args) {
		if (findActor(target) == null) {
			return;
		}
		GameEngine.actionType = type;
		GameEngine.actionTarget = target;
		GameEngine.actionFlags = flags;
		GameEngine.actionParam = param;
		actionData = actionArgs(param, args);
		if ((GameEngine.actionFlags & 0x100000) != 0) {
			actionDelay = 2000;
		} else {
			actionDelay = 0;
		}
		actionPlayerFlag = player.hasFlag(2);
	}

	public final void bindEvents(Actor actor) {
		for (int index = 0; index < events.size(); index++) {
			((TimelineEvent) events.elementAt(index)).bind(actor);
		}
		// Marks that the current events have been bound to an actor.
		eventsBound = true;
	}

	/**
	 * Resets elapsed time, step and scene progress, then posts messages. A new entity gets message
	 * 55 with its title, plus one random line that is removed from messages so it cannot come
	 * again. A known entity gets message 28 with its name, its own message from cardTable column
	 * 14 when that is nonzero, and notifyEntity. In both cases bit 1 of column 4 is set at the
	 * end.
	 */
	public final void startEntity() {
		elapsedTime = 0L;
		boolean isNew = isEntityNew(currentEntity);
		selectEntity(currentEntity);
		entityStep = 0;
		sceneProgress = new int[sceneData.length];
		if (isNew) {
			postMessage(1, new Object[]{new Integer(55), new Integer(0), new Integer(currentEntity), new Object[]{entityTitle()}});
			if (!messages.isEmpty()) {
				int pick = MainCanvas.randomIndex(messages.size());
				postMessage(1, new Object[]{new Integer(0), new Integer(0), new Integer(currentEntity), new Object[0],
						(String) messages.elementAt(pick)});
				messages.removeElementAt(pick);
			}
		} else {
			postMessage(1, new Object[]{new Integer(28), new Integer(0), new Integer(currentEntity), new Object[]{this.names[currentEntity]}});
			if (cardTable[currentEntity][14] != 0) {
				postMessage(1, new Object[]{new Integer(cardTable[currentEntity][14]), new Integer(0), new Integer(currentEntity), new Object[0]});
			}
			notifyEntity(0, currentEntity);
		}
		entityStats[currentEntity][4] |= 1;
	}

	public final boolean hasPendingEvent() {
		if (pendingEventId == 0) {
			return false;
		}
		return true;
	}

	public final void removeActorsOfKind(int kind) {
		// Iterates from the end, so if removeActor takes the actor out of actors, the indices
		// still to visit stay valid.
		for (int index = actors.size() - 1; index >= 0; index--) {
			Actor actor = (Actor) actors.elementAt(index);
			if (actor.kind == kind) {
				removeActor(actor);
			}
		}
	}

	public final void resetSlots() {
		slotStates = new int[slotTable.length];
		slotTimers = new int[slotTable.length];
	}

	public final void clearText() {
		textTable.reset();
	}

	/**
	 * Rebuilds ten zeroed stats per card, selects entity 0 and sets its column 5 to 100.
	 */
	public final void resetStats() {
		entityStats = new int[cardTable.length][10];
		selectEntity(0);
		entityStats[0][5] = 100;
	}

	public final void resetCursor() {
		cursorIndex = 0;
	}

	public final void resetTouch() {
		touchActive = false;
		touchMoved = false;
		// -1 marks that no touch position is recorded.
		touchX = -1;
		touchY = -1;
	}

	/** Copies the three values describing an event; ids above 0xffff refer to spawned events */
	public final void getEventInfo(int id, int[] info) {
		// Example: id 0x20000 has high part 2 and uses spawnedEvents[1]. Info is then the data
		// value, the count and the rank, in that order. Plain ids copy eventSetA[3 * id] to
		// eventSetA[3 * id + 2].
		if (id >> 16 != 0) {
			int eventId = (Integer) spawnedEvents.elementAt((id >> 16) - 1);
			info[0] = eventData(eventId)[2];
			info[2] = eventRank(eventId);
			info[1] = eventCount(eventId);
			return;
		}
		System.arraycopy(eventSetA, 3 * id, info, 0, 3);
	}

	public final boolean commitChar() {
		// Appends only when there is room below charCount and a character is pending. Clearing the
		// pending character makes the next key press start a new one.
		if (inputBuffer.length() < charCount && currentChar != '\0') {
			inputBuffer.append(currentChar);
			inputText = inputBuffer.toString();
			currentChar = '\0';
			return true;
		}
		return false;
	}

	public final void drawStatusBar(Surface g) {
		MainCanvas.drawFrame(g, 16777215, 5517646, -1, 2, 132, 14);
		MainCanvas.drawSprite(g, 5386, 2, 4);
		MainCanvas.drawSprite(g, 5391, 83, 4);
		// formatDate gets -1 for the parts not shown: the date row passes only day and month, the
		// time row only hour and minute.
		MainCanvas.drawText(g, formatDate(displayDay, displayMonth, -1, -1), 3, 53, 8, 6, 16777215);
		MainCanvas.drawText(g, formatDate(-1, -1, displayHour, displayMinute), 3, 12, 8, 6, 16777215);
		MainCanvas.drawText(g, Integer.toString(playerStats[9]), 3, 93, 8, 6, 16777215);
	}

	/** Bit 1 when the last two coordinates match the player's, bit 2 when the second one does */
	public final byte matchPosition(int[] position) {
		byte match = 0;
		if (position[2] == player.position[2] && position[3] == player.position[3]) {
			match |= 1;
		}
		if (position[1] == player.position[1]) {
			match |= 2;
		}
		return match;
	}

	public final void drawMarker(Surface g) {
		// Drawn only when there is a player in state 6 and showMarker is set.
		if (player != null && 6 == player.getState() && showMarker) {
			MainCanvas.drawSprite(g, 7943, 120, 160);
		}
	}

	/**
	 * groupIndex stays unchanged when no group id equals activeGroup.
	 */
	public final void selectActiveGroup() {
		for (int index = 0; index < groupIds.length; index++) {
			if (activeGroup == groupIds[index]) {
				groupIndex = index;
				return;
			}
		}
	}

	/**
	 * A page holds 46 / fontHeight(3) lines. Forward moves to the next page, and past the last
	 * page when finish is set, which leaves an empty page; back moves to the previous page.
	 * Example: 20 lines at font height 10 give 4 per page, and finishing from 16..20 gives first =
	 * last = 20, so the dialog finishes. Returns true when the new page is empty.
	 */
	public final boolean scrollDialog(boolean forward, boolean finish) {
		if (dialogIndex == -1) {
			return false;
		}
		boolean atEnd = false;
		if (dialogLines != null) {
			if (forward && (dialogLast != dialogLines.size() || finish)) {
				dialogFirst = dialogLast;
				dialogLast = (byte) Math.min(dialogLines.size(), dialogFirst + 46 / MainCanvas.fontHeight(3));
				atEnd = dialogFirst == dialogLast;
			} else if (!forward && dialogFirst != 0) {
				dialogLast = dialogFirst;
				dialogFirst = (byte) Math.max(0, dialogLast - 46 / MainCanvas.fontHeight(3));
				atEnd = dialogFirst == dialogLast;
			}
			if (dialogSoftKeys) {
				// Soft key 1 gets 0 on the last page and 4 on any other page.
				super.setSoftKey(1, dialogLast == dialogLines.size() ? 0 : 4);
			}
		}
		// Also finishes a dialog without lines, whose first and last are equal.
		if (finish && dialogFirst == dialogLast) {
			finishDialog();
		}
		return atEnd;
	}

	/** Draws a bar in two colours, split along its longer side */
	public final void drawSplitBar(Surface g, int x, int y, int width, int height, int split, int firstColor, int secondColor) {
		// split is a pixel length from the left or top edge: width 100 and split 30 give 30 pixels
		// of firstColor and 70 of secondColor.
		if (width > height) {
			g.setColor(firstColor);
			g.fillRect(x, y, split, height);
			g.setColor(secondColor);
			g.fillRect(x + split, y, width - split, height);
			return;
		}
		g.setColor(firstColor);
		g.fillRect(x, y, width, split);
		g.setColor(secondColor);
		g.fillRect(x, y + split, width, height - split);
	}
}
