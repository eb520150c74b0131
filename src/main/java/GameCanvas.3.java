/*
 * Holds the state of a stage-based game and runs it on one canvas: it loads place and plot-node
 * data from binary streams, ticks and paints those nodes, and drives the main menu, popups,
 * report, shop and achievement dialogs. Screen changes go through ScheduledEvent.setMode,
 * pushCursor/popCursor and queued actions (pushAction, popAndRun), and key input is polled through
 * static HollywoodStar helpers on each update call. Random and follow-up events are built as
 * ScheduledEvent records kept in the events vector. Saving writes sections in a fixed sequence, so
 * the stored format depends on that order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most game data lives in public fields and int or short arrays whose slots are addressed by
 * number, so the comments below give slot meanings only where the code here shows them.
 */
public class GameCanvas extends Canvas implements CommandListener
{
	public int viewState;
	public int scrollX = 0;
	public int scrollY = 0;
	public static long lastFrameTime;
	public static int frameDelay;
	/**
	 * Exactly two slots; setSettingValue indexes it without a check, so only indexes 0 and 1 are
	 * valid.
	 */
	public static int[] settingValues = new int[2];
	public long startTime;
	public static long pausedTime = 0L;
	public static int gameMode;
	public static int[][] sharedTable;
	public static int loadStep;
	public static short[] textParams = new short[5];
	public static short[] colorParams = new short[5];
	public static short[] posParams = new short[5];
	public static Random random = new Random();
	public static final int[] pointTable;
	public static final int[] rewardTable;
	public short[][] animFrames;
	public static boolean soundOn;
	public int[][] nodes;
	public short[][] nodePositions;
	public short[][] nodeOffsets;
	public int[][][] nodeLinks;
	public int[][] nodeParams;
	public int[][][] nodeAnimRules;
	public short[][] nodeAnims;
	public static short[] animModes;
	public int currentNode;
	public int homeNode;
	public int plotStep;
	public int[] visibleNodes;
	public final byte[] dataBuffer;
	public int popupId;
	public int[] popupInfo;
	public int popupState;
	public static GameCanvas instance;
	public boolean exitRequested;
	public static int nextRow;
	public static int nextColumn;
	public static final int[][] backgroundStyles;
	public static final int BASE_LEVEL;
	public static GameCanvas activeCanvas;
	/**
	 * enterStage sets bits 0x100 and 0x1 here.
	 */
	public int flags;
	public int startRow;
	public int startColumn;
	public int backgroundIndex;
	public Image backBuffer;
	/**
	 * Each entry pushed by stackAction is a two-element Object array holding an Integer action id
	 * and its argument array.
	 */
	public Stack actionStack;
	public static int[] playerStats;
	public static byte[][] playerFlags;
	public byte playerRank;
	public long profileTime;
	public int[][] stageData;
	public int[] stageCounts;
	public int[] stageScores;
	public byte difficulty;
	public byte stageIndex;
	public boolean tutorialDone;
	public int dayCount;
	public long lastSaveTime;
	public boolean entering;
	public short[][] nodeItems;
	public int[][] inventory;
	public Vector notices;
	public int dayIndex;
	public int hourIndex;
	public int[][] placeInfo;
	public String[] placeNames;
	public String[] placeDescriptions;
	public int[][] routes;
	public Vector messages;
	public Vector mails;
	public short[] blinkColors;
	public int blinkIndex;
	public int blinkTimer;
	public short[] itemInfoBuffer;
	public boolean introSeen;
	public int menuSource;
	public boolean detailOpen;
	public int[] detailLayout;
	public Vector detailLines;
	public Vector placeList;
	public int[] listLayout;
	public byte selectedMenu;
	/**
	 * Row is the current main-menu entry; columns give the next entry for UP, RIGHT, DOWN and LEFT
	 * in that order, e.g. from entry 0, UP or RIGHT goes to 3, DOWN stays on 0 and LEFT goes to 1.
	 */
	public static final byte[][] menuNeighbors = {{3, 3, 0, 1}, {2, 0, 0, 1}, {3, 3, 1, 1}, {3, 3, 0, 2}};
	public Vector events;
	public int eventCounter;
	public int eventSerial;
	public int[][] eventSlots;
	public boolean dirty;
	public int currentEventId;
	public int lastEventId;
	public int lastRandomEventTime;
	public int altEventId;
	public int mainEventId;
	public boolean showHints;
	public boolean vibration;
	public short[] questFlags;
	public short[] questCounts;
	public short[][] achievements;
	public boolean achievementPending;
	public static int dialogModeComplete;
	public static int dialogModeClosing;
	public static int dialogModeProgress;
	public int achievementIndex;
	public Vector dialogLines;
	public int dialogMode;
	public Vector reportLines;
	public Vector reportFooter;
	public static String[] texts;
	public static byte[][][] saveTables;
	public int shopStep;
	public int shopPrice;
	public int shopChoice;
	public int[] confirmLayout;
	public long selectedTime;
	public int[] pendingRewards;

	/**
	 * The colour index moves only on every seventh call, three slots at a time with wrap-around;
	 * with nine colours it cycles 0, 3, 6, 0. blinkTimer stays in 0..6, which saveBlink relies on
	 * to fit it in four bits.
	 */
	public final void stepBlink() {
		blinkTimer = (blinkTimer + 1) % 7;
		if (blinkTimer == 0) {
			blinkIndex = (blinkIndex + 3) % blinkColors.length;
		}
	}

	/**
	 * Slot 2 of a node is an index into nodeItems, and -1 means the node has no item list, so
	 * callers must handle null.
	 */
	public final short[] getNodeItems(int[] node) {
		if (-1 == node[2]) {
			return null;
		}
		return nodeItems[node[2]];
	}

	/**
	 * A menuSource of 3 means the detail was opened from the tour list, which is refreshed after
	 * the cursor is restored.
	 */
	public final void closeDetail() {
		detailOpen = false;
		detailLayout = null;
		detailLines = null;
		popCursor();
		switch (menuSource) {
			case 3:
				refreshTour();
				break;
			default:
				break;
		}
		HollywoodStar.clearKeys();
	}

	/**
	 * Order matters: the resources, including the stage resource taken from the bits above the low
	 * byte of stageData slot 2 (0x0305 gives 3), are loaded before loadPlot builds the nodes.
	 * Achievements are checked silently, and at most one action 14 is then queued. The stored
	 * current event is resumed only for a non-zero id.
	 */
	public final void enterStage() {
		this.startRow = nextRow;
		advanceClock();
		this.startColumn = nextColumn;
		flags |= 0x101;
		HollywoodStar.stopSound();
		HollywoodStar.loadResource(4);
		HollywoodStar.loadResource(stageData[stageIndex][2] >> 8);
		HollywoodStar.loadResource(10);
		HollywoodStar.startTransition(true, 0, 900);
		loadPlot(stageIndex);
		setTimer(1000);
		entering = false;
		checkAchievements(true);
		if (achievementPending) {
			achievementPending = false;
			pushAction(14, null);
		}
		tickTimers(1);
		lastEventId = -1;
		if (currentEventId != 0) {
			resumeEvent(findRecordById(currentEventId));
		}
		setFocus(0);
		refreshHud();
	}

	/**
	 * The record layout must match the stream exactly: a short count, then per place an int id, an
	 * int name text id, three ints, two bytes, an int description text id, an int, a short, two
	 * bytes, a boolean stored as 0 or 1 and a final byte.
	 */
	public final void loadPlaces(DataInputStream stream) throws IOException {
		short count = stream.readShort();
		placeInfo = new int[count][12];
		placeNames = new String[count];
		placeDescriptions = new String[count];
		for (int place = 0; place < count; place++) {
			placeInfo[place][0] = stream.readInt();
			placeNames[place] = HollywoodStar.text(stream.readInt());
			placeInfo[place][1] = stream.readInt();
			placeInfo[place][2] = stream.readInt();
			placeInfo[place][3] = stream.readInt();
			// Reads exactly two byte fields, into slots 4 and 5.
			int field = 4;
			do {
				placeInfo[place][field] = stream.readByte();
			} while (++field <= 5);
			placeDescriptions[place] = HollywoodStar.text(stream.readInt());
			placeInfo[place][6] = stream.readInt();
			placeInfo[place][7] = stream.readShort();
			placeInfo[place][8] = stream.readByte();
			placeInfo[place][9] = stream.readByte();
			placeInfo[place][10] = stream.readBoolean() ? 1 : 0;
			placeInfo[place][11] = stream.readByte();
		}
	}

	/**
	 * Fills the whole clip with the style's colour (column 2), then draws the style's image
	 * (column 1) centred in the clip.
	 */
	public final void paintBackground(Graphics graphics) {
		graphics.setColor(backgroundStyles[backgroundIndex][2]);
		graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
		HollywoodStar.drawImage(graphics, (short) backgroundStyles[backgroundIndex][1], graphics.getClipX() + graphics.getClipWidth() / 2,
				graphics.getClipY() + graphics.getClipHeight() / 2);
	}

	/**
	 * Fills the shared itemInfoBuffer, so any earlier content is overwritten on each call; slot 2
	 * holds the category.
	 */
	public final int getItemCategory(int item) {
		readItemInfo(item, itemInfoBuffer);
		return itemInfoBuffer[2];
	}

	/**
	 * Scores of 90 and up give 2, 70 to 89 give 1 and the rest give 0; for example, 85 returns 1.
	 */
	public final byte gradeOf(int score) {
		if (score >= 90) {
			return 2;
		}
		if (score >= 70) {
			return 1;
		}
		return 0;
	}

	/**
	 * Reads the resource named after the one-based stage, so stage 0 opens /GamePlotData1.bin. All
	 * node arrays are rebuilt here, and the visible list is rebuilt afterwards from the new nodes.
	 */
	public final void loadPlot(int stage) {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(instance.getClass()
					.getResourceAsStream(new StringBuffer().append("/GamePlotData").append(stage + 1).append(".bin")
					.toString()));
			// Node arrays get one slot fewer than the stored count.
			int count = stream.readShort() - 1;
			nodes = new int[count][];
			nodePositions = new short[count][];
			nodeOffsets = new short[count][];
			nodeLinks = new int[count][][];
			nodeParams = new int[count][];
			nodeAnimRules = new int[count][][];
			nodeAnims = new short[count][];
			// Stays -1 unless a node flagged 0x8000 matches the current node id.
			currentNode = -1;
			for (int node = 0; node < count; node++) {
				nodes[node] = new int[11];
				nodePositions[node] = new short[2];
				nodeOffsets[node] = new short[2];
				nodes[node][0] = stream.readInt();
				nodes[node][1] = stream.readInt();
				nodePositions[node][0] = stream.readByte();
				nodePositions[node][1] = stream.readByte();
				nodeOffsets[node][0] = stream.readByte();
				nodeOffsets[node][1] = stream.readByte();
				// Each node starts with slot 2 set to 1 and slot 3 (the last seen value) set to 0.
				nodes[node][2] = 1;
				nodes[node][3] = 0;
				short featureCount = stream.readShort();
				for (int feature = 0; feature < featureCount; feature++) {
					// each feature record sets one flag bit of the node and may carry extra data
					int bit = 1 << stream.readByte();
					nodes[node][1] |= bit;
					// Bit 1 carries animation rules, bit 4 carries nine params plus a link list,
					// bit 8 carries the price stored in slot 8 that updateShop reads, bit 16 marks
					// the home node (the last such node wins), and bit 32 binds the node to the
					// next free index when there is one. Other bits carry no data.
					switch (bit) {
						case 1:
							nodeAnimRules[node] = new int[stream.readShort()][];
							for (int rule = 0; rule < nodeAnimRules[node].length; rule++) {
								nodeAnimRules[node][rule] = new int[3];
								int value = 0;
								do {
									nodeAnimRules[node][rule][value] = stream.readInt();
								} while (++value < 3);
								// A zero duration becomes Integer.MAX_VALUE because updateNodeAnim
								// uses it as a modulus and upper bound; zero would throw
								// ArithmeticException there.
								if (nodeAnimRules[node][rule][2] == 0) {
									nodeAnimRules[node][rule][2] = Integer.MAX_VALUE;
								}
							}
							break;
						case 4:
							{
								nodeParams[node] = new int[9];
								int param = 0;
								do {
									nodeParams[node][param] = stream.readInt();
								} while (++param < 9);
								// A short link count follows, then two ints for each link.
								nodeLinks[node] = new int[stream.readShort()][2];
								for (int link = 0; link < nodeLinks[node].length; link++) {
									int value = 0;
									do {
										nodeLinks[node][link][value] = stream.readInt();
									} while (++value < 2);
								}
								break;
							}
						case 8:
							nodes[node][8] = stream.readInt();
							break;
						case 16:
							homeNode = node;
							break;
						case 32:
							{
								int next = pickNextIndex();
								if (-1 != next) {
									bindNode(node, next);
								}
								break;
							}
						default:
							break;
					}
				}
				// a node with bit 0x8000 is kept only when it matches the current node id
				if ((nodes[node][1] & 0x8000) != 0) {
					if (currentNodeId() == nodes[node][0]) {
						currentNode = node;
					} else {
						// Stepping the index back makes the next record overwrite this slot, so
						// the loop keeps reading until count nodes are kept.
						node--;
					}
				}
			}
		} catch (Exception e) {} finally {
			try {
				stream.close();
			} catch (Exception e) {}
		}
		buildNodeList();
		plotStep = 0;
	}

	/**
	 * When the node value equals the last stored one (slot 3) and force is false, only the frame
	 * advances. Mode 0 loops, e.g. frame 5 plus 3 ticks with 7 frames gives 1; mode 2 stops on the
	 * last frame; other modes hold. On a change, the first rule matching the new value swaps the
	 * frame set and restarts at frame 0 with the rule's length; with no matching rule, the
	 * previous animation stays.
	 */
	public final void updateNodeAnim(int nodeIndex, int ticks, boolean force) {
		int[] node = nodes[nodeIndex];
		int[][] rules = nodeAnimRules[nodeIndex];
		int state = getNodeValue(nodeIndex);
		if (state == node[3] && !force) {
			switch (animModes[state]) {
				case 0:
					node[6] = (node[6] + ticks) % node[7];
					return;
				case 2:
					node[6] = Math.min(node[6] + ticks, node[7] - 1);
					return;
				default:
					return;
			}
		}
		for (int i = 0; i < rules.length; i++) {
			int[] rule = rules[i];
			if (rule[0] == state) {
				nodeAnims[nodeIndex] = animFrames[rule[1]];
				node[6] = 0;
				node[7] = rule[2];
				return;
			}
		}
	}

	public final void idleUpdate(int ticks) {}

	/**
	 * Preselects the entry matching the current stage index and swaps resource 4 for resource 5
	 * before switching mode.
	 */
	public final void openMainMenu() {
		selectedMenu = stageIndex;
		HollywoodStar.releaseResource(4);
		System.gc();
		HollywoodStar.loadResource(5);
		HollywoodStar.startTransition(false, 0, 0);
		ScheduledEvent.setMode(3);
	}

	/**
	 * Handles one key per call, checked in the order UP, RIGHT, DOWN, LEFT, FIRE.
	 */
	public final void updateMainMenu() {
		if (HollywoodStar.isKeyPressed(Canvas.UP)) {
			selectedMenu = menuNeighbors[selectedMenu][0];
			return;
		}
		if (HollywoodStar.isKeyPressed(Canvas.RIGHT)) {
			selectedMenu = menuNeighbors[selectedMenu][1];
			return;
		}
		if (HollywoodStar.isKeyPressed(Canvas.DOWN)) {
			selectedMenu = menuNeighbors[selectedMenu][2];
			return;
		}
		if (HollywoodStar.isKeyPressed(Canvas.LEFT)) {
			selectedMenu = menuNeighbors[selectedMenu][3];
			return;
		}
		if (HollywoodStar.isKeyPressed(Canvas.FIRE)) {
			if (3 == selectedMenu) {
				int blocked = 0;
				long elapsed;
				// With both event slots empty and sinceStart below 7200000, entry 3 is refused
				// with action 19 carrying the elapsed value.
				if (mainEventId == 0 && altEventId == 0 && (elapsed = sinceStart((byte) 3)) < 7200000L) {
					pushAction(19, new Object[]{new Long(elapsed)});
					return;
				}
				// Entry 3 is also refused, with action 1 (args 16, 0), when the slot's event is
				// missing or when the alt slot is used and its event is not a follow-up.
				ScheduledEvent event = findRecordById(useAltSlot() ? altEventId : mainEventId);
				if (event == null) {
					blocked = 1;
				} else if (!event.followUp && useAltSlot()) {
					blocked = 1;
				}
				if (blocked != 0) {
					pushAction(1, new Object[]{new Integer(16), new Integer(0)});
					return;
				}
			}
			// The current action is popped before the chosen menu opens.
			popAndRun();
			openMenu(selectedMenu);
		}
	}

	public final void spawnRandomEvent(int now) {
		// at most one random event per 43200 time units
		if (now < this.lastRandomEventTime + 43200) {
			return;
		}
		// Bit i is set for each route whose slot 1 is non-zero; unlockRoute is what sets it.
		int routeMask = 0;
		for (int i = 0; i < routes.length; i++) {
			if (routes[i][1] != 0) {
				routeMask |= 1 << i;
			}
		}
		int target = pickRandomTarget(routeMask, playerStats[1] + 5, playerStats[3] + 5, playerStats[2]);
		// Updated even when no target is found, so a failed attempt also waits out the full
		// interval.
		this.lastRandomEventTime = now;
		if (-1 == target) {
			return;
		}
		int route = -1;
		// Counts shifts until the masked bits are gone, leaving the index of the highest common
		// bit: 0b0110 gives route 2, and an empty mask leaves -1.
		for (int bits = routeMask & getTarget(target)[5]; bits != 0; bits >>= 1) {
			route++;
		}
		// The event starts a random offset of up to 86400 units after now and lasts 14400 units,
		// both converted to milliseconds.
		ScheduledEvent event = createEvent(2, HollywoodStar.toMillis(now + randomInt(86400)), HollywoodStar.toMillis(14400));
		event.type = 131;
		event.route = (byte) route;
		event.priority = 3;
		event.target = (short) target;
		event.reward = (short) targetReward(target, route);
		postNotice(event.route, event.route == 0 ? 126 : 127, 113, event.id);
	}

	public final void skipUpdate(int ticks) {}

	/**
	 * Each achievement whose slot 4 is still 0 and passes checkBusy is marked once, so it is never
	 * reported twice. Unless silent, an action 10 with its index is queued.
	 */
	public final void checkAchievements(boolean silent) {
		for (int i = 0; i < achievements.length; i++) {
			short[] achievement = achievements[i];
			if (achievement[4] == 0 && checkBusy(achievement)) {
				achievement[4] = 1;
				if (!silent) {
					pushAction(10, new Object[]{new Integer(i)});
				}
			}
		}
	}

	public final void showAchievement(Object[] args) {
		achievementIndex = (Integer) args[0];
		// A status of 2 (slot 3) selects the completion text; any other status uses the progress
		// text with status text 66 plus that status, so status 1 uses text 67, and the count from
		// slot 2.
		dialogMode = 2 == achievements[achievementIndex][3] ? dialogModeComplete : dialogModeProgress;
		if (dialogModeComplete == dialogMode) {
			dialogLines = HollywoodStar.wrapText(HollywoodStar.format(HollywoodStar.text(163), new Object[]{HollywoodStar.text(achievements[achievementIndex][0])}), 3,
					173);
		} else {
			int textId = 66 + achievements[achievementIndex][3];
			dialogLines = HollywoodStar.wrapText(HollywoodStar.format(HollywoodStar.text(165),
					new Object[]{HollywoodStar.text(achievements[achievementIndex][0]), HollywoodStar.text(textId), new Integer(achievements[achievementIndex][2])}), 3, 173);
		}
		pushCursor(-1, 0);
		ScheduledEvent.setMode(7);
	}

	public final void updateAchievementDialog(int ticks) {
		if (HollywoodStar.isKeyCode(0) || HollywoodStar.isKeyPressed(Canvas.FIRE) || HollywoodStar.isKeyCode(-22)) {
			// In completion mode, the first key only switches to closing mode, so a second key
			// press is needed before popAndRun runs.
			if (dialogModeComplete == dialogMode) {
				dialogMode = dialogModeClosing;
				return;
			}
			popAndRun();
		}
	}

	public final void updatePopup(int ticks) {
		// While the popup is in state 0, FIRE or bit 0x2000 of popupInfo slot 1 acts on it: type 7
		// shows the current event, type 18 picks an outcome, and other types go to state 1.
		if (popupState == 0 && (HollywoodStar.isKeyPressed(Canvas.FIRE) || (popupInfo[1] & 0x2000) != 0)) {
			switch (popupInfo[0]) {
				case 7:
					showEvent(findRecordById(currentEventId));
					break;
				case 18:
					chooseOutcome();
					break;
				default:
					HollywoodStar.clearKeys();
					popupState = 1;
					break;
			}
		}
		switch (popupInfo[0]) {
			case 2:
			case 3:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				updateStats(ticks);
				return;
			case 5:
			case 6:
			case 19:
				updateCutscene(ticks);
				return;
			case 17:
				if (1 == popupState) {
					pushAction(7, null);
					// State 1000 is the value paintPopup treats as hidden, so action 7 is queued
					// only once.
					popupState = 1000;
					return;
				}
				break;
			default:
				break;
		}
	}

	public final void openReport() {
		HollywoodStar.releaseResource(4);
		System.gc();
		HollywoodStar.loadResource(9);
		HollywoodStar.startTransition(false, 0, 0);
		pushCursor(4, 5);
		// days elapsed, shifted by eight hours
		int days = (int) ((HollywoodStar.now - 28800000L) / 86400000L);
		reportLines = HollywoodStar.wrapText(HollywoodStar.format(HollywoodStar.text(36), new Object[]{new Integer(days)}), 3, 146);
		reportFooter = HollywoodStar.wrapText(HollywoodStar.text(37), 3, 162);
		ScheduledEvent.setMode(7);
		// Slot 0 takes the wrapped line count; the rest are fixed geometry and colour values used
		// by initList and updateList.
		listLayout[0] = reportLines.size();
		listLayout[1] = 17;
		listLayout[2] = 13;
		listLayout[3] = 146;
		listLayout[4] = 165;
		listLayout[5] = 164;
		listLayout[6] = 13;
		listLayout[7] = 10;
		listLayout[8] = 164;
		listLayout[9] = ScheduledEvent.lineHeight();
		listLayout[10] = 7109779;
		listLayout[11] = 13031401;
		listLayout[12] = 1;
		initList(listLayout);
	}

	public final void saveGame(DataOutputStream stream) throws IOException {
		// The header comes first, then each section in this order; the stored format depends on
		// this sequence.
		HollywoodStar.writeHeader(stream);
		saveProfile(stream);
		saveProgress(stream);
		saveIds(stream);
		saveEvents(stream);
		saveFlags(stream);
		writeTables(stream);
	}

	public final void saveSettings(DataOutputStream stream) throws IOException {
		// Writes one byte and one boolean.
		stream.writeByte(difficulty);
		stream.writeBoolean(tutorialDone);
	}

	public final void saveBlink(DataOutputStream stream) throws IOException {
		// index in the low nibble, timer in the high nibble
		stream.writeByte((byte) (blinkIndex & 0xf | (blinkTimer & 0xf) << 4));
	}

	public final void saveProgress(DataOutputStream stream) throws IOException {
		stream.writeBoolean(introSeen);
		saveMap(stream);
		saveQuests(stream);
		saveBlink(stream);
	}

	public final void saveEvents(DataOutputStream stream) throws IOException {
		stream.writeInt(eventSerial);
		// The event count is written as a short ahead of the records.
		stream.writeShort(events.size());
		for (int i = 0; i < events.size(); i++) {
			((ScheduledEvent) events.elementAt(i)).write(stream);
		}
		saveStageCounts(stream);
		saveRoutes(stream);
		saveInventory(stream);
		saveScore(stream);
		saveStageEvents(stream);
	}

	/**
	 * Counts visible nodes, then fills each list slot through addNode. The first call gets the
	 * position -100, -100, and each later call gets the position of the node placed just before
	 * it, so the slots must be filled in order.
	 */
	public final void buildNodeList() {
		int count = 0;
		for (int node = 0; node < nodes.length; node++) {
			if (isNodeVisible(node)) {
				count++;
			}
		}
		visibleNodes = new int[count];
		addNode(0, -100, -100);
		for (int i = 1; i < visibleNodes.length; i++) {
			addNode(i, nodePositions[visibleNodes[i - 1]][0], nodePositions[visibleNodes[i - 1]][1]);
		}
	}

	public final void updateReport(int ticks) {
		// The list scrolls on every call, before any key is checked.
		updateList(listLayout, ticks);
		if (!HollywoodStar.isKeyCode(-21) && !HollywoodStar.isKeyPressed(Canvas.FIRE)) {
			// Keys -22 and 0 also open dialog 17 after popping; key -21 and FIRE only pop.
			if (HollywoodStar.isKeyCode(-22) || HollywoodStar.isKeyCode(0)) {
				popAndRun();
				openDialog(17, null);
			}
			return;
		}
		popAndRun();
	}

	/**
	 * The price comes from node slot 8, set by feature bit 8 in loadPlot. Step 0 returns 1 and
	 * advances when the player can afford it; otherwise it queues action 3 and returns -1. In step
	 * 3, FIRE goes back to step 2. Every other case returns 0.
	 */
	public final int updateShop(int ticks, int node) {
		shopPrice = nodes[node][8];
		switch (shopStep) {
			case 0:
				if (canAfford()) {
					shopChoice = 0;
					setShopStep(shopStep + 1);
					return 1;
				}
				pushAction(3, null);
				return -1;
			case 3:
				if (HollywoodStar.isKeyPressed(Canvas.FIRE)) {
					HollywoodStar.clearKeys();
					setShopStep(shopStep - 1);
				}
				break;
			default:
				break;
		}
		return 0;
	}

	public final void writeTables(DataOutputStream stream) throws IOException {
		HollywoodStar.writeBytes(stream, saveTables);
	}

	public final void updateNotice() {
		if (HollywoodStar.isKeyPressed(Canvas.FIRE) || HollywoodStar.isKeyCode(0) || HollywoodStar.isKeyCode(-22)) {
			popCursor();
			popAndRun();
		}
	}

	public final void setSettingValue(int index, int value) {
		settingValues[index] = value;
	}

	public final void clearNotices() {
		notices = null;
		popCursor();
	}

	/**
	 * Returns the pending event with the smallest time; the strict comparison keeps the earlier
	 * entry on ties, and null is returned when none is pending.
	 */
	public final ScheduledEvent nextDueEvent() {
		ScheduledEvent earliest = null;
		for (int i = 0; i < events.size(); i++) {
			ScheduledEvent event = (ScheduledEvent) events.elementAt(i);
			if (event.isPending() && (earliest == null || earliest.time > event.time)) {
				earliest = event;
			}
		}
		return earliest;
	}

	public final void leaveOptions() {
		popCursor();
	}

	public final void clearPendingRewards() {
		pendingRewards = null;
	}

	public final void leaveHelp() {
		popCursor();
	}

	public final void unlockRoute(int route) {
		routes[route][1] = 1;
	}

	/**
	 * Any exception, including interruption, ends the wait early without being reported.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
			return;
		} catch (Exception e) {
			return;
		}
	}

	public final void requestExit() {
		exitRequested = true;
	}

	public final void loadProfile(DataInputStream stream) throws IOException {
		// Stat 0 is reset rather than read, stat 4 is read as an int and every other stat as a
		// signed byte.
		for (int i = 0; i < playerStats.length; i++) {
			switch (i) {
				case 0:
					playerStats[i] = 0;
					break;
				case 4:
					playerStats[i] = stream.readInt();
					break;
				default:
					playerStats[i] = stream.readByte();
					break;
			}
		}
		playerFlags = HollywoodStar.readBytes(stream);
		playerRank = stream.readByte();
		profileTime = stream.readLong();
	}

	/**
	 * Continuing is allowed while item 0 is still counted above zero or an event is pending.
	 */
	public final boolean canContinue() {
		if (countItems(0) <= 0 && !hasPendingEvent()) {
			return false;
		}
		return true;
	}

	public final void loadAchievements(DataInputStream stream) throws IOException {
		achievementPending = stream.readBoolean();
		short unlocked = stream.readShort();
		for (int i = 0; i < achievements.length; i++) {
			// Achievement i takes bit i of the stored short as its unlocked mark.
			achievements[i][4] = (short) (unlocked >> i & 1);
		}
	}

	public final void stackAction(int actionId, Object[] args) {
		actionStack.push(new Object[]{new Integer(actionId), args});
	}

	public final void keyReleased(int keyCode) {
		HollywoodStar.onKeyReleased(keyCode);
	}

	public final void openConfirm(int rows, int selection) {
		confirmLayout[0] = rows;
		confirmLayout[1] = 1;
		confirmLayout[2] = 66;
		confirmLayout[3] = 172;
		confirmLayout[4] = 118;
		confirmLayout[5] = 165;
		confirmLayout[6] = 66;
		confirmLayout[7] = 9;
		confirmLayout[8] = 118;
		confirmLayout[9] = 23;
		confirmLayout[10] = 7109779;
		confirmLayout[11] = 13031401;
		confirmLayout[12] = 0;
		initList(confirmLayout);
		// Set after initList, so this selection replaces whatever initList left in slot 13.
		confirmLayout[13] = selection;
	}

	public final void paintPopup(Graphics graphics) {
		// Nothing is drawn when the popup is hidden (state 1000) or has no id; the frame is drawn
		// only in state 0, and the same types that updatePopup treats as cutscenes (5, 6, 19)
		// paint one.
		if (1000 != popupState && -1 != popupId) {
			if (popupState == 0) {
				paintPopupFrame(graphics);
			}
			switch (popupInfo[0]) {
				case 5:
				case 6:
				case 19:
					paintCutscene(graphics);
					return;
				default:
					return;
			}
		}
	}

	public final void paintPlaceList(Graphics graphics) {
		if (!detailOpen) {
			paintRows(listLayout, graphics);
			return;
		}
		drawBox(graphics, 15594232, 7955611, 1, 24, 165, 161);
		// The selected row in listLayout slot 13 indexes placeList, whose Integer entries are
		// place indexes.
		int place = (Integer) placeList.elementAt(listLayout[13]);
		HollywoodStar.drawText(graphics, placeNames[place], 3, 3, 38, Graphics.VCENTER | Graphics.LEFT, 16765440);
		// The right-aligned label is text 84 plus the place's slot 3 value.
		HollywoodStar.drawText(graphics, HollywoodStar.text(84 + placeInfo[place][3]), 3, 163, 38, Graphics.VCENTER | Graphics.RIGHT, 15462893);
		paintPlaceStats(graphics, place, 2, 94, 3, 3, 56, 6, 16777215, 95, 3, 163, 56, 10, 16777215);
		paintRows(detailLayout, graphics);
	}

	public final void paintTimePicker(Graphics graphics) {
		graphics.setColor(7578054);
		graphics.fillRect(16, 100, 144, 84);
		HollywoodStar.drawLines(graphics, HollywoodStar.wrapText(HollywoodStar.text(365), 3, 140), 3, 88, 132, Graphics.VCENTER | Graphics.HCENTER, 16444050);
		HollywoodStar.drawText(graphics,
				new StringBuffer().append("<- ")
				.append(HollywoodStar.formatTime(-1, -1, HollywoodStar.hourOf(selectedTime), HollywoodStar.minuteOf(selectedTime))).append(" +>").toString(),
				3, 88, 163, Graphics.TOP | Graphics.HCENTER, 16777215);
	}

	public final void commandAction(Command command, Displayable displayable) {}

	public final void paintHelp(Graphics graphics) {
		paintHelpPage(graphics, currentHelpPage());
		HollywoodStar.drawLines(graphics, HollywoodStar.wrapText(HollywoodStar.text(366), 3, 171), 3, 2, 27, 0, 16777215);
	}

	public final int[] getPendingRewards() {
		return pendingRewards;
	}

	public final void updateNode(int nodeIndex, int ticks) {
		int[] node = nodes[nodeIndex];
		// The countdown in slot 5 drops by ticks but never below 0, and hitting 0 resets the node
		// value; for example, 5 with 7 ticks becomes 0.
		if (node[5] > 0) {
			node[5] = Math.max(0, node[5] - ticks);
			if (node[5] == 0) {
				setValue(nodeIndex, 0);
			}
		}
		if (hasNodeFlag(nodeIndex, 16)) {
			onHomeNode();
		}
		if (hasNodeFlag(nodeIndex, 1)) {
			updateNodeAnim(nodeIndex, ticks, false);
		}
		// Stored after the animation update, so the next updateNodeAnim call can detect a value
		// change.
		node[3] = getNodeValue(nodeIndex);
	}

	public final void paintNode(int nodeIndex, Graphics graphics) {
		// Bit 0x1000 hides the node entirely.
		if ((nodes[nodeIndex][1] & 0x1000) != 0) {
			return;
		}
		if (hasNodeFlag(nodeIndex, 1)) {
			paintNodeAnim(nodeIndex, graphics);
		}
	}

	/**
	 * Fills first, then draws the border on top; Graphics.drawRect outlines an area one pixel
	 * wider and taller than fillRect.
	 */
	public static void drawBox(Graphics graphics, int borderColor, int fillColor, int x, int y, int width, int height) {
		graphics.setColor(fillColor);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(borderColor);
		graphics.drawRect(x, y, width, height);
	}

	public final boolean hasNodeFlag(int nodeIndex, int flag) {
		return testNodeFlag(nodeIndex, flag);
	}

	public final void loadMessages(DataInputStream stream) throws IOException {
		// Each vector is resized to its stored short count before its entries are read in order.
		messages.setSize(stream.readShort());
		for (int i = 0; i < messages.size(); i++) {
			messages.setElementAt(HollywoodStar.readEntry(stream), i);
		}
		mails.setSize(stream.readShort());
		for (int i = 0; i < mails.size(); i++) {
			mails.setElementAt(HollywoodStar.readEntry(stream), i);
		}
	}

	public final void scheduleFollowUps(boolean accepted, ScheduledEvent event) {
		if (accepted) {
			short[] target = getTarget(event.target);
			// Follow-up i starts after the event ends, plus i days (86400 units each) and a random
			// offset within one more day, with the same route, target and reward.
			for (int i = 0; i < target[6]; i++) {
				ScheduledEvent followUp = createEvent(3, event.time + event.duration + HollywoodStar.toMillis(i * 86400 + randomInt(86400)), HollywoodStar.toMillis(14400));
				followUp.followUp = true;
				followUp.type = 132;
				followUp.route = event.route;
				followUp.priority = 3;
				followUp.target = event.target;
				followUp.reward = event.reward;
				// Only targets whose slot 1 is 2 push follow-ups forward one day at a time until
				// they no longer overlap.
				if (2 == target[1]) {
					// move the follow-up one day later until it no longer overlaps
					while (overlaps(followUp)) {
						followUp.time += 86400000L;
						reschedule(followUp);
					}
				}
				addEvent(followUp);
			}
			return;
		}
		// A declined event releases its target through activeCanvas instead of scheduling
		// follow-ups.
		activeCanvas.releaseTarget(event.target);
	}
}
