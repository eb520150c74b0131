/*
 * Creates game Actors from templates and keeps them in a shared static item list, with lookups by
 * spawn index, day tables and scene data. A small state machine is driven by enterState,
 * updateState and drawState, which dispatch on currentState 17, 40 and 55 and hand everything to
 * the message overlay while overlayLevel is positive. Several setup methods fill the shared 18-int
 * buffer with a list-panel layout and pass it to initUnitStats. computeScore compares chosen
 * branch values with per-slot targets to grade a round. resetAll runs its initialisers in a fixed
 * order.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameEngine extends MainCanvas {

	public static final int[][] LEVEL_DATA;

	public static GameEngine instance2;

	/**
	 * Shared three-element coordinate buffer used by the createItem overloads. Each call
	 * overwrites it, so its contents are valid only until the next such call.
	 */
	public static int[] scratchArgs;

	public static int levelCounter;

	/**
	 * Grows by each updateState delta while progressDenom is positive. Once it reaches
	 * progressDenom, a notification is sent and progressDenom drops to 0, which stops further
	 * counting.
	 */
	public static int elapsedTicks;

	public static int progressDenom;

	/**
	 * enterState sets this to 16 while a switch is in progress. updateState does nothing until
	 * this equals nextState again.
	 */
	public static int currentState;

	public static int nextState;

	public static int[] stateArgs;

	public static int[] lastArgs;

	public static boolean pendingSave;

	public Layer[] layers;

	/**
	 * Supplies the next id whenever createItem is called with keepId false, and is
	 * post-incremented on each use.
	 */
	public static int nextItemId;

	public static Vector itemList;

	/**
	 * The most recently created item whose template reports hasFlag. canUseItem also checks
	 * whether it is active.
	 */
	public static Actor focusItem;

	public static byte[] byteBuffer;

	public static int unitsPerLine;

	public static long startTime;

	public static int[][] rankTable;

	public static int[][] defTable;

	public static int[] slotStates;

	public static int selectedSlot;

	public static Actor[] armies;

	public static Actor activePanel;

	public static boolean panelOpen;

	public static boolean dirtyView;

	public static boolean modalOpen;

	public static final int[] DEFAULT_POOL;

	public static Stack commandStack;

	public static Stack pendingEvents;

	public static byte[] cellData;

	public static String[] labels;

	public static boolean[] flagArray;

	public static byte activeIndex;

	public static int pendingIndex;

	public static Vector events;

	public static byte eventKind;

	public static boolean[] hidden;

	public static int scrollY;

	public int pageMode = 0;

	public static boolean autoSave;

	public static DataTable hitTarget;

	public static DataTable effectPool;

	public static DataTable fieldLayer;

	public static DataTable script;

	public static DataTable idPool;

	public static boolean[] hiddenFlags;

	public static int[] slotValues;

	public static long elapsedMs;

	public static long elapsed;

	public static boolean timersReset;

	public static int[][][] scoreGrid;

	public static int[][] mapCells;

	public static short[][][] frameData;

	public static DataTable textTable;

	public static int[] counters;

	public static byte[][] blobs;

	public static byte consumeRemaining;

	public static Vector messages;

	public static int[][] dayTable;

	public static String[] keyNames;

	public static String[] screenTexts;

	public static byte flagA2;

	public static byte flagB;

	public static byte flagA;

	public static boolean fillAction;

	public static boolean busyFlag;

	public static Actor canvas;

	public static int cacheCounter;

	public static boolean initFlag;

	public static boolean dirtyFlag;

	public static boolean inPause;

	public static boolean isReady;

	public static int[][] labelTable;

	public int overlayLevel;

	public boolean blinkState;

	public int gameTicks;

	public static int[][] choiceTable;

	public static int[] choiceIndex;

	public static int[] costs;

	public static int[] costsCopy;

	public static Image focusImage;

	public int pageIndex;

	public int endTime;

	public static int[] pageOffsets;

	public int[][] requirements;

	public String[] names2;

	public Vector effectList;

	public int[] costs2;

	public Vector effectCache;

	public Vector activeIndices;

	public int lastIndex = -1;

	public int version;

	public DataTable activeMap;

	/**
	 * Layout record shared by setupStatsTable, buildEventPanel, setupPages and setMessagesPage.
	 * Only indices 0 to 12 are written, and each setup overwrites the previous one before calling
	 * initUnitStats.
	 */
	public int[] buffer = new int[18];

	public Vector allEntities;

	public long timestamp;

	public int cursorIndex;

	public int entityCounter;

	public boolean coordFlag;

	public int[][] actorSlots;

	public int dayStart;

	public boolean editing;

	public int[][] bonusGrid;

	public int[] bonusValues;

	public String[] names;

	public int[] bonusLevels;

	public static int[][] countTable;

	public static int[][][] dayTables;

	public int[][] pageGrid;

	public int dayIndexCopy = 0;

	public int depth = 0;

	public Vector dailyExtra;

	public static int[][][] sceneData;

	public static Vector planList;

	public static int[][] planTable;

	public int cursorStep;

	public short[][][] frames = null;

	public short animIndex = 0;

	public byte fallbackFlag = 0;

	public int cardId;

	public int matchPercent = 0;

	public int level = 0;

	public int cardLevel = 0;

	public short[][][][] branchData = null;

	public int[][] branchTable = null;

	public String resultText = null;

	public short[][][][] blockTable = null;

	public int score;

	public long clockMs;

	public int animStep;

	public int[] lastBuf = null;

	public Vector messageList;

	public long lastPlayTime;

	/**
	 * mixSum reads only indices 0 and 2, so this array needs at least three elements.
	 */
	public static int[] scratch;

	public final boolean hasStats() {
		// Non-null lastBuf is the only condition for reporting stats.
		return !(lastBuf == null);
	}

	public final int groupLimit(int value) {
		// Maps a value to the upper end of its range: 0..4 gives 4, 5..9 gives 9, 10..21 gives 21,
		// 22..26 gives 26, and anything else gives -2. For example, 12 gives 21 and 30 gives -2.
		return value >= 0 && value <= 4 ? 4 : (value >= 5 && value <= 9 ? 9 : (value >= 22 && value <= 26 ? 26 : (value >= 10 && value <= 21 ? 21 : -2)));
	}

	public final void commitFlags(boolean force) {
		// flagB is copied into flagA2 and then cleared before nextLevel runs.
		flagA2 = flagB;
		flagB = 0;
		nextLevel();
	}

	public final void refreshCosts() {
		// Every call starts from costsCopy, so bits cleared on an earlier call do not carry over.
		// costs must hold index 2 * i + 1 for every row i.
		System.arraycopy(costsCopy, 0, costs, 0, costs.length);

		// Row 0 is never examined because the loop starts at 1.
		for(int index1 = 1; index1 < choiceTable.length; ++index1) {

			if(choiceTable[index1] != null) {

				boolean b = false;

				int l = choiceTable[index1][0] & 0xFFFF;
				for(int index2 = 0; index2 < choiceTable[index1].length; ++index2) {

					// A row counts as varied only if some entry's low 16 bits differ from the
					// first entry's and are not 15. For example, the row {7, 15, 7} is not varied.
					if(l != (choiceTable[index1][index2] & 0xFFFF) && 15 != (choiceTable[index1][index2] & 0xFFFF)) {

						b = true;
					}
				}

				int index3 = index1 == 0 ? 1 : index1 * 2;

				if(!b) {

					// Adding -2 with & clears only bit 0 of the even cost slot when the row offers
					// no real alternative.
					costs[index3] &= -2;
				}

				// choiceIndex[i] must be a valid position in row i. Its low 16 bits select the
				// mapCells row, and if that row has at most one element, bit 0 of the odd slot is
				// cleared.
				int index4 = choiceTable[index1][choiceIndex[index1]] & 0xFFFF;

				if(mapCells[index4].length <= 1) {

					costs[index3 + 1] &= -2;
				}
			}
		}
	}

	public final void setScrollY(int value) {
		scrollY = value;
	}

	public final Actor createItem(int typeId, boolean keepId, int id) {
		// Returns null when no template exists. In that case nothing is added and no id is
		// consumed.
		Layer def = getTemplate(typeId);
		if (def == null)
			return null;
		if (!keepId)
			id = nextItemId++;
		Actor item = new Actor(def, id);
		itemList.addElement(item);
		// releaseId returns the item's spawnIndex to idPool only when autoSave is set.
		releaseId(item);
		if ((item.template.hasFlag())) {
			focusItem = item;
			initUnitStatsFrom(focusItem, getRuleCache());
		}
		return item;
	}

	public final Actor createItem(int typeId, boolean keepId, int id, int[] position) {
		// A null position returns before creation, so no id is consumed.
		if (position == null)
			return null;
		Actor item = createItem(typeId, keepId, id);
		if (item != null)
			item.setPositionCopy(position);
		return item;
	}

	public final Actor createItem(int typeId, boolean keepId, int id, Actor source) {
		// The source's position is copied through scratchArgs, so the new item gets the source's
		// coordinates at this moment.
		source.fillPosition(scratchArgs, 0);
		return createItem(typeId, keepId, id, scratchArgs);
	}

	public final Actor createItem(int typeId, boolean keepId, int id, int x,
			int y, int z) {
		scratchArgs[0] = x;
		scratchArgs[1] = y;
		scratchArgs[2] = z;
		return createItem(typeId, keepId, id, scratchArgs);
	}

	private final void drawFocusImage(Surface surface, int x, int y) {
		if (focusImage == null)
			return;
		surface.drawImageRegion(focusImage, 0, 0, focusImage.getWidth(), focusImage.getHeight(), x,
				y, false, false, null);
	}

	public final Actor findItem(int spawnIndex) {
		// Linear scan that returns the first item with a matching spawnIndex, or null when none
		// matches.
		Actor item = null;
		for (int i = 0; i < itemList.size(); i++) {
			item = (Actor) itemList.elementAt(i);
			if (item.spawnIndex != spawnIndex)
				continue;
			return item;
		}
		return null;
	}

	public final int indexOfCount(int value) {
		// Searches only the row for dayIndexCopy and returns the first matching column or -1.
		for (int i = 0; i < countTable[dayIndexCopy].length; i++) {
			if (value != countTable[dayIndexCopy][i])
				continue;
			return i;
		}
		return -1;
	}

	public final void resetVersion() {
		version = 0;
	}

	public final int lookupTarget(int row, int effectId) {
		// The row is stored as triples. When the first value of a triple maps to effectId, the
		// second value is returned. For example, in the row {a, b, c, d, e, f} a match on d
		// returns e.
		for (int i = 0; i < dayTables[dayIndexCopy][row].length; i += 3) {
			if (effectId != getEffectId(dayTables[dayIndexCopy][row][i]))
				continue;
			return dayTables[dayIndexCopy][row][1 + i];
		}
		return -1;
	}

	public final int levelEntry(int entry, boolean boss) {
		// Column 9 of the scene entry is used for boss levels and column 8 otherwise.
		return boss ? sceneData[cursorStep][entry][9] : sceneData[cursorStep][entry][8];
	}

	private final boolean canUseItem(int itemId) {
		// Every item is refused while an overlay is open.
		if (overlayLevel > 0)
			return false;
		if (!hasFlagsCheck())
			if ((DEFAULT_POOL[itemId] & 4) != 0)
				return false;
		if (focusItem != null && focusItem.isActive())
			if ((DEFAULT_POOL[itemId] & 64) != 0)
				return false;
		// commandStack holds Object[] pairs of an Integer id and an Integer flag word. An id
		// already queued without flag bit 2 blocks a second use.
		for (int i = 0; i < commandStack.size(); i++) {
			int intValue2 = ((Integer) ((Object[]) commandStack
					.elementAt(i))[1]).intValue();
			if (itemId == ((Integer) ((Object[]) commandStack.elementAt(i))[0]).intValue()
					&& (intValue2 & 2) == 0)
				return false;
			if ((16 & DEFAULT_POOL[itemId]) != 0)
				if ((intValue2 & 8) == 0 || DEFAULT_POOL[itemId] != 0)
					return false;
		}
		return true;
	}

	public final void releaseId(Actor actor) {
		// Does nothing unless autoSave is set, and a spawnIndex of -1 means there is nothing to
		// release.
		if (!autoSave)
			return;
		if (actor.spawnIndex != -1)
			idPool.release(actor.spawnIndex);
	}

	public final void setupStatsTable() {
		resetTimers2(604800);
		// Row count comes from effectList. Index 9, the row height, is the font height plus 12.
		buffer[0] = effectList.size();
		buffer[1] = 13;
		buffer[2] = 58;
		buffer[3] = 204;
		buffer[4] = 228;
		buffer[5] = 220;
		buffer[6] = 58;
		buffer[7] = 9;
		buffer[8] = 221;
		buffer[9] = 12 + fontHeight(3);
		buffer[10] = 7109779;
		buffer[11] = 13031401;
		buffer[12] = 0;
		initUnitStats(buffer);
	}

	public final void buildEventPanel() {
		// Indices of pending events are appended to activeIndices without clearing it, so
		// buffer[0] counts everything it already held.
		for (int i = 0; i < allEntities.size(); i++) {
			if (((GameEvent) allEntities.elementAt(i)).isPending()) {
				activeIndices.addElement(new Integer(i));
			}
		}
		buffer[0] = activeIndices.size();
		buffer[1] = 13;
		buffer[2] = 58;
		buffer[3] = 204;
		buffer[4] = 228;
		buffer[5] = 220;
		buffer[6] = 58;
		buffer[7] = 9;
		buffer[8] = 221;
		buffer[9] = 24;
		buffer[10] = 7109779;
		buffer[11] = 13031401;
		buffer[12] = 0;
		initUnitStats(buffer);
	}

	public final int valueAt(int value) {
		// bonusValues is indexed by day, so dayOf(value) must fall within it.
		return bonusValues[dayOf(value)];
	}

	public final void drawStatus(Surface surface, int barHeight) {
		surface.setColor(0);
		// The top bar always spans the clip width. The matching bottom bar is skipped when
		// topStateId is 1.
		surface.fillRect(surface.getClipX(), surface.getClipY(), surface.getClipWidth(), barHeight);

		if (1 != topStateId()) {
			surface.fillRect(surface.getClipX(), surface.getClipY()
					+ surface.getClipHeight() - barHeight, surface.getClipWidth(), barHeight);
		}
	}

	public final void updateLevel(int column) {
		// Shifts one column down by one row. The last row's value is dropped and row 0 restarts at
		// 0, so {a, b, c} becomes {0, a, b}.
		for (int i = blobs.length - 1; i > 0; i--) {
			blobs[i][column] = blobs[i - 1][column];
		}

		blobs[0][column] = 0;
	}

	public static int mixSum(int x, int y, int z) {
		// Because + binds tighter than >>, the shift by 16 applies to the sum of both products. z
		// plays no part in the result.
		return MainCanvas.fixedMul(x, scratch[0])
				+ MainCanvas.fixedMul(y, scratch[2]) >> 16;
	}

	public static int mixSumArray(int[] values) {
		return mixSum(values[0], values[1], values[2]);
	}

	public final void enterState(int state, int[] args) {
		// Ignored while an overlay is open.
		if (overlayLevel > 0)
			return;
		finishMode();
		// The placeholder state 16 keeps updateState from dispatching until startMode has
		// finished.
		currentState = 16;
		// Bit 32 requests a loading screen. args must then have index 1, which selects the
		// keyNames and screenTexts entries.
		boolean showScreen = (state & 32) != 0;
		if (showScreen) {
			startScreen(keyNames[args[1]], screenTexts[args[1]]);
			if(!pendingSave) requestGc();
		}
		resetState();
		nextState = state;
		stateArgs = args;
		lastArgs = args;
		startMode(state);
		// currentState is assigned only after startMode returns, at which point it equals
		// nextState and updates resume.
		currentState = state;
		if (showScreen)
			startLoad(true);
	}

	public final void updateState(int delta) {
		if (nextState != currentState)
			return;
		// While an overlay is open, only the list scrolls and no timer or state logic runs.
		if (overlayLevel > 0) {
			scrollList();
			return;
		}
		if (progressDenom > 0) {
			elapsedTicks += delta;
			if (elapsedTicks >= progressDenom) {
				notifyAll(0, -1, 5, 0, 0);
				progressDenom = 0;
			}
		}
		switch (currentState) {
		case 17:
			drawFrame(delta);
			break;
		case 40:
			updateLogic(delta);
			break;
		case 55:
			moveSelection(delta);
			break;
		default:
			break;
		}
	}

	public final void drawState(Surface surface) {
		// The overlay's messages replace the normal state drawing completely.
		if (overlayLevel > 0) {
			drawMessages(surface);
			return;
		}
		switch (currentState) {
		case 17:
			drawMainMenu(surface);
			break;
		case 40:
			drawScrolled(surface);
			break;
		case 55:
			drawAll(surface);
			break;
		default:
			break;
		}
	}

	public final int[] makeSlot(int first, int second) {
		// Index 3 starts at 1, and indices 2, 4 and 5 stay 0.
		int[] slot = new int[6];
		slot[0] = first;
		slot[1] = second;
		slot[3] = 1;
		return slot;
	}

	/**
	 * route must index labelTable. Index 3 holds that route's label count before updateValue runs.
	 */
	public final int[] makeRouteSlot(int route) {
		int[] slot = new int[4];
		slot[2] = route;

		slot[3] = labelTable[route].length;

		updateValue(slot, 0);
		return slot;
	}

	public final void setupPages(Object[] args) {
		// Row count is the used entries plus one header per page. With per-page used counts of 2
		// and 3, pageOffsets becomes {3, 7} and buffer[0] becomes 7.
		buffer[0] = countAllUsed() + pageGrid.length;
		buffer[1] = 24;
		buffer[2] = 60;
		buffer[3] = 177;
		buffer[4] = 214;
		buffer[5] = 212;
		buffer[6] = 66;
		buffer[7] = 9;
		buffer[8] = 199;
		buffer[9] = fontHeight(3);
		buffer[10] = 7109779;
		buffer[11] = 13031401;
		buffer[12] = 1;
		initUnitStats(buffer);
		pageOffsets = new int[pageGrid.length];

		// running totals of used entries per page, one extra row per page header
		for (int i = 0; i < pageGrid.length; i++) {
			pageOffsets[i] = countUsed(i) + (i > 0 ? pageOffsets[i - 1] : 0) + 1;
		}
	}

	public final void handleNoop(Object[] args) {
	}

	// Walks the month lengths (no leap years) until the day fits in a month.
	public static int monthIndex(long time) {
		// Returns a 0-based month. A day value of 31 stays in month 0 and 32 gives month 1. A
		// value above 365 runs through all months and returns 12.
		int day = datePart(time, 1);

		int month;
		for (month = 0; month < 12; ++month) {
			// Months 1, 3, 5, 7, 8, 10 and 12 have 31 days, month 2 has 28 and the rest have 30.
			if (day > (month + 1 != 1 && month + 1 != 3 && month + 1 != 5 && month + 1 != 7 && month + 1 != 8 && month + 1 != 10 && month + 1 != 12 ? (month + 1 == 2 ? 28 : 30) : 31)) {
				day -= month + 1 != 1 && month + 1 != 3 && month + 1 != 5 && month + 1 != 7 && month + 1 != 8 && month + 1 != 10 && month + 1 != 12 ? (month + 1 == 2 ? 28 : 30) : 31;
			} else {
				break;
			}
		}

		return month;
	}

	public final void clampClock(Object[] args) {
		// Takes the earliest of the next event time, startTime plus 3600000 and the next day
		// boundary minus 7200000. With startTime 0, a next event at 5000000 and a boundary at
		// 4000000, the result is 1800000.
		clockMs = Math.min(nextEventTime(),
		Math.min(startTime + 3600000L, nextDayBoundary() - 7200000L));

		// Never earlier than startTime. With a boundary at 1000000 the minimum would be -6200000,
		// so it becomes startTime.
		clockMs = Math.max(clockMs, startTime);

		super.pushSoftKeys(9, 0);
	}

	public final void setMessagesPage(Object[] args) {
		// args[0] must be a Long, otherwise the cast throws.
		lastPlayTime = ((Long) args[0]).longValue();

		messageList = MainCanvas.wrapText(stringAt(627), 3, 201);

		// The row count is the number of wrapped lines of the message text.
		buffer[0] = messageList.size();
		buffer[1] = 25;
		buffer[2] = 256;
		buffer[3] = 201;
		buffer[4] = 46;
		buffer[5] = 228;
		buffer[6] = 258;
		buffer[7] = 9;
		buffer[8] = 44;
		buffer[9] = fontHeight(3);
		buffer[10] = 7109779;
		buffer[11] = 13031401;
		buffer[12] = 1;
		initUnitStats(buffer);

		super.pushSoftKeys(20, 19);
	}

	public final void setStatusPair(int counter, int unused) {
		// The running sequence is finished before the new counter is stored.
		finishSequence();
		cacheCounter = counter;
	}

	public final int[][] currentMap() {
		return (scoreGrid[currentPhaseIndex()]);
	}

	public final void removeEvent(GameEvent event) {
		// The event leaves allEntities first and is then handed to insertEvent.
		allEntities.removeElement(event);
		insertEvent(event);
	}

	public final void resetLayers() {
		for (int i = 0; i < layers.length; i++) {
			layers[i].reset();
		}
	}

	public final void resetAll() {
		// Initialisers run in this fixed order. initHidden sizes its array from cellData, so
		// cellData must be non-null by the time it runs.
		initDefaults();
		resetTables();
		initRound();
		clearPendingCalls();
		resetTimers();
		initItemLists();
		initEvents();
		resetRotation();
		resetRows();
		allocateArrays();
		initHidden();
		initPlans();
		resetScoreCounter();
		clearRunning();
	}

	public final void clearPendingCalls() {
		// Queued events are dropped first. The loop then ends only once processPending makes
		// hasPending false.
		pendingEvents.removeAllElements();

		while (hasPending()) {
			processPending();
		}
	}

	public final void initHidden() {
		hidden = new boolean[cellData.length];
		for (int i = 0; i < hidden.length; i++) {
			hidden[i] = false;
		}
	}

	public final void resetTimers() {
		elapsedMs = 0L;
		elapsed = 0L;
		timersReset = true;
	}

	public final void resetModes() {
		flagB = 1;
		flagA = 0;
		fillAction = true;
		busyFlag = false;
	}

	public final void initRound() {
		resetFlags();
		initEntityLists();
		onHidden();
		onInit();
	}

	public final void setConsumeRemaining(byte remaining) {
		consumeRemaining = remaining;
	}

	public final void initEvents() {
		allEntities = new Vector();
		timestamp = 0L;
		cursorIndex = 0;
		entityCounter = 0;
		coordFlag = false;
		resetDirty();

		clearFlags2();
		resetEditing();
		resetCounters();
		resetScore();

		resetCounter();
		resetPause();
	}

	public final void resetEditing() {
		dayStart = 0;
		editing = false;
	}

	public final void initPlans() {
		planList = new Vector();
		// Starts with zero plan rows before buildCaches runs.
		planTable = new int[0][2];
		buildCaches();
	}

	public final void resetScoreCounter() {
		score = 0;
	}

	public final void computeScore() {
		int reward = 0;
		int best = 0;
		short[][] targets = (blockTable[currentPhaseIndex()][animIndex]);

		// Used as the running weighted total across the five slots.
		this.matchPercent = 0;

		int slot = 0;
		do {
			// A slot whose first frame value is -1 has no choice and adds nothing.
			if (frames[currentPhaseIndex()][slot][0] != -1) {
				short chosen = (branchData[currentPhaseIndex()][slot][frames[currentPhaseIndex()][slot][0]][2]);

				// Stays -1 when no branch matches the target's column 0.
				short wanted = -1;
				for (int k = 0; k < branchData[currentPhaseIndex()][slot].length; k++) {
					if (branchData[currentPhaseIndex()][slot][k][0] == targets[slot][0]) {
						wanted = branchData[currentPhaseIndex()][slot][k][2];
						break;
					}
				}

				// Each chosen slot adds its target weight, reduced by the distance between wanted
				// and chosen. With wanted 40, chosen 30 and weight 20, the slot adds 90 * 20 / 100
				// = 18.
				this.matchPercent += ((100 - Math.abs(wanted - chosen))
						* (targets[slot][2]) / 100);
			}
		} while (++slot < 5);

		// best starts at 0, so a negative total is treated as 0.
		if (this.matchPercent > best) {
			best = this.matchPercent;
		}
		// fixed-point multiplier: boosted for the first rounds, 1.0 afterwards
		int factor;
		// score counts rounds already scored. Rounds 0 to 9 use the larger factor and rounds 10 to
		// 19 use the smaller one.
		if (score < 10) {
			factor = 78643;
		} else if (score < 20) {
			factor = 72089;
		} else {
			factor = MainCanvas.toFixed(1);
		}

		// The shift by 16 turns the fixed-point product back into an integer percentage, which is
		// then capped at 100.
		int result = MainCanvas.fixedMul(MainCanvas.toFixed(best), factor) >> 16;

		if ((result) > 100) {
			result = 100;
		}
		++score;

		fallbackFlag = 1;

		this.matchPercent = (result);

		this.level = gradeFor(this.matchPercent);

		resetCursor();

		super.setSoftKey(1, 0);

		super.setSoftKey(0, 15);

		// The reward is 0 for level 0, 2 for level 1 and 5 for level 2 or higher. It is applied
		// only when the item at index 51 exists.
		if (!isFlagClear((this.matchPercent))) {
			reward = 0;
			if (this.level == 1) {
				reward = 2;
			} else if (this.level >= 2) {
				reward = 5;
			}
			Actor actor = findItemByIndex(51);

			if (actor != null) {
				applyCost(
						actor.template.levelStats[this.cardLevel - 1][0],
						this.cardLevel,
						reward,
						actor.template.baseStats[3],
						getFirstValue(10 + this.cardLevel
								- 1), 0L, 0);
			}
		}
		this.resultText = (new StringBuffer()
				.append(Integer.toString((this.matchPercent)))
				.append(stringAt(75)).toString());
	}

	public final void selectPanel(int offset) {
		// Panel slots start at 22, so offset 0 selects slot 22.
		selectedSlot = offset + 22;

		// An occupied slot sends two notifications and returns without opening a panel.
		if (slotStates[selectedSlot] != 0) {
			notifyAll(0, -1, 34, 0, 0);
			notifyAll(1, -1, 6, 26, 0);
			return;
		}

		resetPage();
		activePanel = findItemByIndex(22);
		modalOpen = true;

		// The current position is saved into lastPos before the move starts. armies[0] must have
		// at least two waypoints.
		MainCanvas.copyPoint(activePanel.lastPos, activePanel.position);

		activePanel.speed = activePanel.heading;

		activePanel.setMoveMode(1, armies[0].waypoints[1][0],
				armies[0].waypoints[1][1]);
	}

	public final void openDialog(int target, int index) {
		lastIndex = index;

		notifyAll(target, -1, 23, 2, 0);
	}

	public GameEngine(MIDlet midlet) {
		super(midlet);
	}

	public final void incrementCounter(int column) {
		// blobs holds bytes, so the count stops at 127 rather than wrapping to -128.
		if (blobs[0][column] < 127) {
			blobs[0][column]++;
		}
	}

	public final void addMessage(String message) {
		messages.addElement(message);
	}

	public final void initExtraEffects() {
		// Does nothing until isUnlocked(2) holds.
		if (!isUnlocked(2)) {
			return;
		}

		effectCache = MainCanvas.wrapText(stringAt(139), 3, 202);

		// Uses its own 18-int array, so it does not overwrite the shared buffer.
		costs2 = new int[18];
		costs2[0] = effectCache.size();

		costs2[1] = 14;
		costs2[2] = 61;
		costs2[3] = 202;
		costs2[4] = 220;
		costs2[5] = 220;
		costs2[6] = 75;
		costs2[7] = 6;
		costs2[8] = 202;
		costs2[9] = fontHeight(3);
		costs2[10] = 7109779;
		costs2[11] = 13031401;
		costs2[12] = 1;
		initUnitStats(costs2);
	}

	public final void sortCandidates() {
		activeMap = new DataTable();
		for (int i = 0; i < names2.length; i++) {
			// Only requirements whose column 3 is neither 0 nor 1 become candidates.
			if (requirements[i][3] != 0
					&& (1) != (requirements[i][3])) {
				activeMap.add(i);
			}
		}

		// The -1 entry stands in for counters[5] so that it is ordered among the others.
		activeMap.add(-1);

		// descending by requirement; the -1 entry stands for the current value
		for (int i = 0; i < activeMap.count; i++) {
			// Exchange sort in descending order of column 9. With candidate values 50 and 80 and
			// counters[5] equal to 60, the order becomes 80, then -1, then 50.
			for (int other = i + 1; other < activeMap.count; other++) {
				if (activeMap.values[i] == -1) {
					if (counters[5] < requirements[activeMap.values[other]][9]) {
						swapElements((activeMap.values), i, other);
					}
				} else if (activeMap.values[other] == -1) {
					if (requirements[activeMap.values[i]][9] < counters[5]) {
						swapElements((activeMap.values), i, other);
					}
				} else if (requirements[activeMap.values[i]][9] < requirements[activeMap.values[other]][9]) {
					swapElements((activeMap.values), i, other);
				}
			}
		}
	}

	public final void readBonuses(DataInputStream stream) throws IOException {
		// A negative count makes the array allocation throw. Each record is 7 unsigned bytes
		// followed by 8 ints, which is 39 bytes.
		short count = (short) stream.readShort();

		actorSlots = new int[count][15];
		for (int row = 0; row < count; ++row) {
			actorSlots[row][(0)] = stream.readUnsignedByte();
			actorSlots[row][(1)] = stream.readUnsignedByte();
			actorSlots[row][(2)] = stream.readUnsignedByte();
			actorSlots[row][(3)] = stream.readUnsignedByte();
			actorSlots[row][(4)] = stream.readUnsignedByte();
			actorSlots[row][(5)] = stream.readUnsignedByte();
			actorSlots[row][(6)] = stream.readUnsignedByte();
			actorSlots[row][(7)] = stream.readInt();
			actorSlots[row][(8)] = stream.readInt();
			actorSlots[row][(9)] = stream.readInt();
			actorSlots[row][(10)] = stream.readInt();
			actorSlots[row][(11)] = stream.readInt();
			actorSlots[row][(12)] = stream.readInt();
			actorSlots[row][(13)] = stream.readInt();
			actorSlots[row][(14)] = stream.readInt();
		}
	}

	public final void applyDeltas(Object data) {
		// data must be an int[][] of {counter index, delta} pairs.
		int[][] deltas = (int[][]) data;
		for (int i = 0; i < deltas.length; i++) {
			int index = deltas[i][0];
			counters[index] += deltas[i][1];
		}
		// The view refreshes only while dirtyFlag is clear.
		if (!dirtyFlag)
			refreshView(false);
	}

	public final void applyRecord(Object data) {
		int[] values = (int[]) data;
		// The first three values are always used. A fourth, if present, is reported through
		// onProgress2 with kind 5.
		setRowValues(values[0], values[1], values[2]);
		if (values.length > 3)
			onProgress2(5, values[3]);
	}

	public final void applyBonus(int slot) {
		selectedSlot = slot;

		resetPage();

		// Flag 4 is cleared on every army before the panel opens.
		for (int i = 0; i < armies.length; i++) {
			armies[i].setActiveFlag(4, false);
		}
		activePanel = findItemByIndex(21);
		panelOpen = true;
		// Only slot 4 also moves the panel toward the first army's second waypoint.
		if (4 != selectedSlot)
			return;
		activePanel.speed = activePanel.heading;
		MainCanvas.copyPoint(activePanel.lastPos, activePanel.position);
		activePanel.setMoveMode(1, armies[0].waypoints[1][0],
				armies[0].waypoints[1][1]);
	}

	public final boolean blinkOn() {
		// Toggles every 200 units of frameTime. For example, 0 to 199 gives false and 200 to 399
		// gives true.
		return (MainCanvas.frameTime / 200L) % 2L != 0L;
	}

	public final int indexOfRow(Vector rows, int[] key) {
		int[] row = null;
		for (int i = 0; i < rows.size(); i++) {
			row = (int[]) rows.elementAt(i);
			boolean match = true;
			// Compares row.length entries, so key must be at least as long as every row. The first
			// full match wins.
			for (int j = 0; j < row.length; j++) {
				if (row[j] != key[j]) {
					match = false;
					break;
				}
			}

			if (match)
				return i;
		}

		return -1;
	}

	public final void animateTo(int start, int end) {
		// When fillAction is set or frameData is loaded, the animation jumps straight to end.
		if (fillAction || (frameData != null)) {
			onProgress(end);
			return;
		}
		// Moves in two halves. From 10 to 30, the first step ends at 20 and the second runs from
		// 20 to 30.
		int delta = end - start;
		pageIndex = start;
		endTime = start + delta / 2;
		onUpdate2(new Object[0]);
		pageIndex = this.endTime;
		endTime = start + delta;
		finishTransition(true);
	}

	public final int bonusCost(int value) {
		int day = dayOf(value);
		// For example, a column 19 value of 2 and a bonus value of 3 give 25 * 2 * 3 = 150.
		return 25 * bonusGrid[day][19] * bonusValues[day];
	}

	public final void onExit() {
		// Resources and the sound player are released before the superclass exit runs.
		releaseResources();
		SoundPlayer.releasePlayer();
		super.onExit();
	}

	public final void clearRefs() {
		hiddenFlags = null;
		slotValues = null;
		hitTarget = null;
		effectPool = null;
		fieldLayer = null;
		script = null;
		idPool = null;
		// Clearing autoSave stops releaseId from using idPool now that it is null.
		autoSave = false;
	}
}
