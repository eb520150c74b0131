/*
 * Creates game Actors from templates and keeps them in a shared static item list, with lookups by
 * spawn index, day tables and scene data. A small state machine is driven by enterState,
 * updateState and drawState, which dispatch on currentState 17, 40 and 55 and hand everything to
 * the message overlay while overlayLevel is positive. Several setup methods fill the shared 18-int
 * panelLayout with a list-panel layout and pass it to initListLayout. computeScore compares chosen
 * branch values with per-slot targets to grade a round. resetAll runs its initialisers in a fixed
 * order.
 */

/*
 * Draws a stack of screen layers and handles key input for menus, text entry, list scrolling and a
 * timed button sequence. drawFrame walks actionStack, whose entries are Object[] of {Integer screen
 * id, Integer flags, data}, and passes each one to drawScreenLayer, which picks a draw routine by
 * id. Much of the state is static and shared between handlers and painters: clock values, event
 * schedules, the message queue, menu tables and the list arrays. Cursor lists are int arrays with
 * fixed slots (count at 0, flags at 12, index at 13, previous index at 14, page step at 16);
 * moveSelection updates them from key presses and drawSlots paints them.
 */

/*
 * Runs one game screen: it schedules timed events into the shared allEntities list, paints the
 * info, menu, details and overview screens, and routes key presses to actions or to the call
 * stack. Most tables are static and are shared with MainCanvas helpers, and the drawing code reads
 * them directly. scheduleEvent, setStage and pickNext change game state through row tables indexed
 * by slot or day. The paint methods only read that state. buildCaches must run after requirements
 * and talkActions are filled, because it sizes visitCounts from them.
 */

/*
 * Holds the game's shared state and drives several of its subsystems: loading saved data, the
 * in-game clock, messages, action dispatch, level tiles and the generated image tables. The read
 * methods pull values from one DataInputStream in a fixed order, so each must consume exactly the
 * bytes written for it before the next one starts. Numbered actions go through dispatchAction,
 * which runs a handler when the action is enabled, queues it otherwise, and records every executed
 * action on actionStack. Messages are opened by tryStart from the parallel message tables. The
 * time helpers place millisecond or second values in a daily window.
 */

/*
 * Starts levels, draws frames and keeps the game's stats, slots, menus, choices and timeline
 * entities, mostly through static fields shared by every caller. The two start methods choose a
 * row of constTable as viewMatrix, report progress and read level tables and page data from one
 * stream of "/Levels.bin", in that order. dispatchFrame sets depthQueued and isSecondPass and clears
 * sceneBuffer; the actors it draws then call queueDrawRequest, which draws at once or fills
 * sceneBuffer for the final flush. Stat changes are queued in rewards rather than written
 * to stats, and timeline events are found in allEntities by their targetId.
 */

/*
 * Runs game state on top of MainCanvas: it advances a simulated clock, turns active cards and stat
 * tables into scheduled timeline events, drives the per-frame key handling of several screens, and
 * writes game state to a data stream. Almost all state lives in static fields shared between
 * screen setup methods (loadScreen, initDialog, showDetail, showDailyHeader) and the per-frame
 * handlers that follow them, several of which leave a screen through popCall. The tables
 * requirements and cardTable are indexed by the same card number, and bits in cardRow[9],
 * cardRow[8] and visitCounts record what each card has already done. Saving is a fixed chain of
 * write calls whose order sets the stream layout.
 */

/*
 * Holds the game's shared static state and per-screen instance fields, and implements stage
 * visiting, trigger evaluation, a script command interpreter, clock arithmetic, stream load/save
 * helpers and fixed-position drawing for a 240 by 320 screen. Stage play starts with enterStage,
 * which builds stageActors and stageVisited for currentStage; visitActor then records each visit,
 * and drawMarkers reads the same arrays. Trigger data goes from readTriggers into the parallel
 * gate arrays, and checkTrigger later tests those rules against levels and the clock. Script
 * commands are read from scriptTable.data at a given offset and act on worldState, recordTable
 * through indexTable, scriptBits and slots. Stream methods read and write fields in a fixed order, so
 * that order is part of the stored format.
 */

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

/*
 * Runs the game's screen logic on top of MainCanvas: update() reads getState() each frame and
 * hands control to the matching per-screen handler, then opens at most one dialog from
 * pendingEvents. Most game state lives in static fields shared by every handler: the attribute
 * array, rewards, the open shop with its prices, the active task, the message queue and the tile
 * palette map. Shops follow a fixed sequence: openShop fills currentShop and shopPrices,
 * updateShop reads them each frame until a choice or a cancel closes the dialog, and drawShop only
 * draws while currentShop is set. Tasks, event history and job assignment keep timestamps in
 * seconds taken from gameTime.
 */

/*
 * Holds the game's shared lookup tables and per-session state, and drives a timeline of events,
 * menu and minigame input, and several painters. Tables are filled from data streams: loadGraph
 * and loadMenus read length-prefixed records into parallel arrays. allEntities keeps TimelineEvent
 * objects ordered by start time: insertEvent places them and resolveConflicts pushes apart
 * overlapping ones. updateSchedule then drops due events and, at most once per slot, runs one of
 * several schedulers chosen from the current time. Key handlers such as updateSelection,
 * updateMatch and handleChoice read key state from MainCanvas and change the fields the paint
 * methods draw from.
 */

/*
 * Holds the game's shared state in static and instance fields and acts on it. It loads data tables
 * from streams, saves progress to a record store, dispatches numeric action codes, runs turn-end
 * and weekly updates, and draws rows, toggles and frames on a Surface. Most methods read and write
 * the same static arrays (stats, items, the action stacks, textTable), so an action taken in
 * handleAction changes what later draw and update calls see. Loaders must read fields in exactly
 * the order they were written. Saving builds the whole payload in memory before it replaces the
 * stored record.
 */

/*
 * Draws the game's screens (loading, choice menu, city tabs, awards, item info, stat-change panel,
 * splash) and runs the level-loading sequence over a large pool of static world state and
 * per-screen instance state. loadWorld drives loading in a fixed order: it leaves the current
 * screen, loads the level file, runs the pending load task, rebinds actor frames, forces every
 * required resource to load, refreshes the scene when the area changed, then resumes. The generic
 * list drawer reads its layout from an int[] descriptor, and several screens reuse it. The
 * write/read methods store parts of the city, queue and stat state in Data streams, and each fixed
 * field order must match its counterpart.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameEngine extends MainCanvas {

	/**
     * Per-stage rows; drawSplash reads column 2 as the fill colour and column 1 as the sprite id.
     */
	public static final int[][] LEVEL_DATA = new int[][]{{1000, 0, 0}, {2000, 513, 0}, {3000, 513, 0}};

	public static GameEngine instance;

	/** The actor that follows the player while a secondary or special tool is in use. */
	public static Actor companion;

	public int[] deck;

	public boolean deckActive;

	/**
	 * An event of the world's activities is on (engine events 81, 83 and 85, which a level's script
	 * posts): objects of kinds 36 to 39 can be used until one's use ends (Actor.shouldTarget).
	 */
	public boolean eventActive;

	/** targetId of the running type-4 event (0 when none). */
	public int shootingDayId;

	public int[][] flagStates;

	/** Spawn index of the actor that is left out of targeting, -1 for none. */
	public int hiddenActor = -1;

	public static String[] hintTable = new String[8];

	/** The game action of each key icon of the activities (Actor.drawLabel): up, down, left, right, fire. */
	public static int[] keyForTurn = {UP, DOWN, LEFT, RIGHT, FIRE};


	public static int pendingScene;

	/**
	 * The scene table: per building (the tier Actor.tickEnterPrompt leaves in pendingScene) the
	 * args of the state that plays it, laid out as a chapter's row.
	 */
	public static int[][] scenes;

	public static boolean sleeping;

	/** Cell size of the loaded level, written by Level.load. */
	public static int tileWidth;

	public static int tileHeight;

	public static int[] timers = new int[22];

	public static boolean usingPrimaryTool;

	public static boolean usingSecondaryTool;

	public static boolean usingSpecialTool;

	public int[][] wanderTable;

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
	/**
	 * Current screen state; closeDialog sets it back from returnState.
	 */
	public static int currentState;

	public static int nextState;

	public static int[] stateArgs;

	public static int[] lastArgs;

	public static boolean savePending;

	public ObjectDef[] layers;

	/**
	 * Supplies the next id whenever createItem is called with keepId false, and is
	 * post-incremented on each use.
	 */
	public static int nextItemId;


	/**
	 * The most recently created item whose template reports hasFlag. canUseItem also checks
	 * whether it is active.
	 */
	public static Actor focusItem;

	public static byte[] byteBuffer;

	public static int unitsPerLine;

	public static long startTime;

	/**
     * Indexed [stage][slot]: the actor ids in the order they are expected to be visited;
     * stageScores and stageWeights use the same slots and are read by visitActor.
     */
	public static int[][] stageActorIds;

	public static int[][] defTable;

	/**
	 * resetSlots rebuilds slotStates and slotTimers with one entry per slotTable row.
	 */
	public static int[] slotStates;

	/**
	 * Slot last chosen by fillTargets for kind 3.
	 */
	public static int selectedSlot;

	public static Actor[] armies;

	public static Actor activePanel;

	public static boolean panelOpen;

	public static boolean dirtyView;

	public static boolean modalOpen;



	/**
     * Holds two-element arrays {Integer type, Object[] args} pushed by pushEvent, newest on top.
     * Each entry is an Object[] of {Integer dialog id, Object[] args}; update() reads element 0,
     * which is the oldest entry, so the stack is drained in FIFO order.
     */
	public static Stack pendingEvents = new Stack();

	public static byte[] cellData;

	public static String[] labels;

	public static boolean[] flagArray;

	public static int activeIndex = 0;

	public static int pendingIndex;


	public static byte eventKind;

	public static boolean[] hidden;

	public static int scrollY;

	public int pageMode = 0;

	public static boolean autoSave;

	public static DataTable hitTarget;

	/**
	 * Flat effect storage: four header ints, then values that depend on the effect type.
	 */
	public static DataTable effectPool;

	/**
	 * One entry per script command, holding the offset of that command's code in script.
	 */
	public static DataTable commandOffsets;

	/**
	 * Flat command stream: each code followed by its operands.
	 */
	public static DataTable script;

	public static DataTable idPool;

	public static boolean[] hiddenFlags;

	public static int[] slotValues;

	public static long elapsedMs;

	public static long elapsed;

	public static boolean timersReset;

	public static int[][][] scoreGrid;

	public static short[][][] frameData;

	public static DataTable textTable = new DataTable();


	public static byte[][] countHistory;

	public static byte consumeRemaining;

	public static Vector messages;

	public static int[][] dayTable;

	public static String[] screenTitles;

	public static String[] screenTexts;

	public static byte flagA2;

	public static byte flagB;

	public static byte flagA;

	public static boolean fillAction;

	public static boolean busyFlag;

	public static Actor avatar;

	public static boolean initFlag;

	public static boolean dirtyFlag;

	public static boolean inPause;

	public static boolean isReady;

	public static int[][] labelRows;

	public int overlayLevel;

	public boolean blinkState;

	public int gameTicks;

	// Each entry packs a type in its low 16 bits and a variant in the bits above; choiceIndex
    // holds one cursor per group into these rows.
	/** Identifies pairs of option and option group */
	public static int[][] choiceTable;

	/** Selected choice in each group */
	public static int[] choiceIndex;

	public static int[] choiceRowFlags;

	public static int[] openingRowFlags;

	public static Image focusImage;

	public int pageIndex = 0;

	public int endTime;

	public static int[] pageOffsets;

	public int[][] requirements;

	public static String[] personNames;

	/**
     * Holds int[] rows, and slot 5 of each row is the id of the target that owns the effect.
     * Element 1 is a time in seconds; pruneHistory and scheduleMessage read that element.
     */
	public static Vector effectList;

	public int[] effectLinesLayout;

	public Vector effectLines;

	/**
     * Maps list positions to stored Integer indices: showDetail uses them to index allEntities,
     * paintItem uses them to index personNames.
     */
	public Vector activeIndices;

	public int lastIndex = -1;

	public int version;

	public DataTable fameRanking;

	/**
	 * Layout record shared by setupStatsTable, buildEventPanel, setupPages and setMessagesPage.
	 * Only indices 0 to 12 are written, and each setup overwrites the previous one before calling
	 * initListLayout.
	 */
	/**
     * A parameter block that layoutButtons fills before it calls initListLayout; that method sets
     * entries 0 to 12 and leaves the rest as they were.
     */
	/**
     * Eighteen ints; applyMode reads element 13 as the current selection.
     */
	public int[] panelLayout = new int[18];

	/**
     * TimelineEvent objects in ascending startTime order, kept that way by insertEvent.
     */
	public static Vector allEntities;

	/**
     * currentTime of the last run that reached the slot switch in updateSchedule; with
     * lastScheduleSlot, the slot handled then, it stops the same slot from firing twice in a row.
     */
	public long lastScheduleTime;

	public int lastScheduleSlot;

	// Last id handed out by registerEntity; the id is incremented before use, so with the default
    // of 0 the first id is 1.
	public int entityCounter;

	/**
     * While true, updateSchedule returns at once and no event expires or is scheduled.
     */
	public boolean schedulePaused;

	public int[][] actorSlots;

	/**
     * Time of the last pickWeeklyEvent attempt; zero means none has happened yet, and the first
     * pick then always chooses card 0.
     */
	public int lastWeeklyPick;

	public boolean editing;

	/**
	 * The jobs, per row: 0 the unlockable item that opens the job (isJobUnlocked), 1 status (3
	 * excludes the job), 2 worker type and attribute index, 3 its length, 5 mask bits, 6 its
	 * shooting days, 7 to 14 minimum resources with 11 being population, 15 and 16 the attribute's
	 * gain and cap, 17 the fame and 19 the pay a shooting day brings (activateItem), 19 also the
	 * selection weight.
	 */
	public static int[][] jobTable = new int[0][];

	public static int[] bonusValues;


	public int[] bonusLevels;

	public static int[][] countTable;

	public static int[][][] lineTables;

	/**
     * One row per slot: column 0 holds the table index, the following columns hold entry values
     * written by buildPaths.
     */
	public int[][] pageGrid;

	public int dayIndexCopy = 0;

	public int depth = 0;

	public Vector dailyExtra;

	public short[][][] partChoices = null;

	public short matchLook = 0;

	public byte roundScored = 0;

	public int cardId;

	public int matchPercent = 0;

	public int matchTier = 0;

	public int roundLevel = 0;

	public short[][][][] partOptions = null;

	public int[][] lookSeconds = null;

	public String resultText = null;

	public short[][][][] lookTargets = null;

	/** Per phase, the figure that a round of matching five dresses (loadMatch). */
	public static int[] matchFigures;

	/** Per phase and look, the string id of the look's description (loadMatch). */
	public static int[][] lookTexts;

	/** Per set of line tables, the actor kind that speaks from each table (loadLines). */
	public static int[][] lineKinds;

	public int roundsScored;

	public long clockMs;

	/**
     * Milliseconds accumulated since the current updateAnimation phase began; it is reset to 0 on
     * every phase change.
     */
	public int animStep;


	public Vector messageList;

	public long lastPlayTime;

	/**
	 * mixSum reads only indices 0 and 2, so this array needs at least three elements.
	 */
	/**
     * computeScore reads elements 5 and 7 as fixed-point weights, so this must be filled before it
     * is called.
     */
	public static int[] viewMatrix;

	public static int[] screenPos = new int[3];

	public static int[] valueTable;

	public static int activeCount;


	public static Actor player;

	public static final int[] defaultValues = new int[0];



	/**
     * When true, drawFrame paints the whole stack from the bottom; resetMenu clears it.
     */
	public static boolean drawAllLayers;

	public static int listCount;

	/**
     * The stats panel's (screen 12) height and its offset below its place, from which it slides up.

     */
	public static int listHeight;

	public static int listDrop;

	public static boolean groupsEnabled;

	public static Object primaryResource;

	public static boolean groupPending;

	/**
     * Only element 0 is ever drawn; updateCountdown drops it when messageTimer runs out.
     */
	/**
     * When this is null, showMessage discards its text.
     */
	public static Vector messageQueue = new Vector();

	public static int[] eventIds;

	public static int[] eventFlags;

	/**
     * Indexed [event][slot][field]; drawAlarmIcons reads field 0 as the slot type, field 4 as a
     * start time in milliseconds of the day and field 5 as a sprite id.
     */
	public static int[][][] eventSchedules;

	public static boolean eventsLoaded;

	public static int eventCount;

	public static int[][][] eventTemplates;

	public static Object secondaryResource;

	public static boolean demoMode;


	public static int menuScrollId;

	public static Vector noticeQueue;

	/**
	 * Per side (0 above, then clockwise in sixteenths of a turn) the way a task's bubble stands off
	 * its actor (drawTaskBubble pushes it further out by the actor's size).
	 */
	public static byte[] bubbleOffsets = new byte[]{0, -4, 2, -4, 3, -3, 4, -2, 4, 0, 4, 2, 3, 3, 2, 4,
			0, 4, -2, 4, -3, 3, -4, 2, -4, 0, -4, -2, -3, -3, -2, -4};


	public static String[] itemLabels;

	public int scrollTimer;


	/**
     * Lines for drawScrollList and scrollList; firstScrollLine is the index of the top visible line
     * and pageSize the number shown.
     */
	public Vector scrollLines;

	public int firstScrollLine;

	public int pageSize;

	public static String title;

	public static int subMode;

	/** Text accumulated from key presses */
	public StringBuffer inputBuffer;

	public int lastDigitKey;

	public long lastInputTime;

	/** Maximum number of characters in an input field */
	public int charCount;

	/** Character selected with the number keys */
	public char currentChar;

	public boolean inputActive;

	public static int[] spriteIds;

	public static int spriteCount;

	public static short[] colorTable;

	public String[] optionLabels;

	public int focusIndex;

	public int optionIndex;

	public Vector pageItems;

	/**
     * Slots 0 to 7 describe the left item of drawComparePanel and slots 8 to 15 the right one.
     */
	public int[] compareValues = new int[16];

	public String[] compareLabels = new String[4];

	public StringBuffer textBuilder = new StringBuffer();

	public int[] timeParts = new int[3];


	public boolean highlighted;

	public int editCursor;

	public int[][] gridCells = null;

	public int gridSize;

	public boolean gridDirty;

	public int[] gridState;

	public static int[] offsetTable;

	public int difficultyFlag = 0;

	public static Vector taskList;

	public int[][] pageTable = null;

	public long pageTime;

	public int pageCount;

	public int pageOffset;

	public Vector logEntries;

	public int[] logCounts;

	public static int[] colorCodes;

	public long logTime;

	public static final int[][] layoutTable = new int[0][];

	public static final int[][] tileFrames = new int[][]{{1000}, {2000}, {3000}};

	public static int dirtyFlags;

	public static int pendingKey;

	public static int mode2;

	public static int stage;

	public static Actor controller;

	public static int frameCount = 0;

	public static int[] rowCounts;

	public static int[] currentChoice;

	public static int[] choiceCosts;

	public static int tick;

	public static byte[] actorRecords;

	public static int[] counts = new int[3];

	public static boolean[] enabled;

	public static byte currentWorld;

	public static int checksum;

	public static Vector readFlags;

	public static byte heroClass;

	public static byte endMessage;


	public static boolean hasHiddenDigits;

	public static DataTable cellTable;

	public static byte mode;

	public static byte currentMode2;

	/**
     * When this is zero or more, the next pickNext call returns it once and resets it to -1,
     * bypassing the random draw.
     */
	public static int forcedIndex;

	/**
     * A pool of cardTable indices that pickNext draws from without replacement; it is refilled
     * with every index once it is empty.
     */
	public static Vector cardPool;

	public static int[][] menuEntries;

	public static int[][] menuEntryFlags;

	public static String[] menuHeadings;

	public int drawState;

	public int highscore;

	public static byte fontType;

	/**
	 * Per-person rows, ten ints each (resetStats); startEntity sets bit 1 of column 4 (met),
	 * markItem bit 4 (active), and columns 5 and 6 are the two relationship values (0 to 100,
	 * setSlotLimits).
	 */
	public int[][] cardTable;

	public int choice;

	public Vector captionLines;

	public Vector deferred;

	public int[][] animFrames;

	public int frameIndex;

	public boolean busy;

	public String[] animNames;

	public int[] listItems;

	public int[][] statGrid;

	/**
     * One of the three entity ids that onKeyPressed looks up before it allows action 16, together
     * with counter and currentLevel2.
     */
	public int homeLocation;

	public int[][] actorRows;

	public boolean blinkFlag;

	public boolean hasFinished;

	public int lastAuditionCheck;

	public int currentLevel2;

	public boolean bonusFlag;

	public int[][] layoutGrid = new int[0][];

	/**
     * Lower bound of the stage range that setStage has not yet processed; each setStage call moves
     * it to the new stage.
     */
	public int stageReached;

	public String[] extraNames;

	public Vector choiceSecond;

	public static int selectionIndex = 0;

	public static int[][][] talkActions;

	/**
	 * The talk's sub-state (updateChoice): 0 while a person is only in reach, 1 a category, 2 an
	 * action, 3 the person's reaction.
	 */
	public int talkState;

	public int talkPerson;

	public short matchCursor = 0;

	/**
     * 0 runs the minigame input in updateMatch; 1 only waits for a confirm key and then pops the
     * call.
     */
	public static int matchMode = 0;

	/**
     * Minigame countdown; -1 makes updateMatch reload it from lookSeconds.
     */
	public int matchTimeLeft = 0;

	public Vector lookLines = null;

	public int figureSprite = -1;

	public String selectedName = null;

	public int animState;

	public int animValue;

	public int animTarget;

	public int[] baseRates;

	public int[] rateDeltas;

	public int[] rateTargets;

	public static final int[] BASE_VALUES = new int[]{5376, 5377};

	public Actor choiceActor;

	public int winningScore;

	public static int flags;

	public static int modeStep;

	public static int modeTick;

	public static DataTable modeTable = new DataTable();

	public static int modeParam;

	public static int[] modeValues;

	public static int gameState;

	public static int tickCount;

	public static short[] actorRecordOffsets;

	/**
     * Loading progress on a 0 to 1000 scale; below 1000 a bar is drawn, at 1000 a prompt replaces
     * it.
     */
	public static int progress;

	public static int[] baseValues;

	/**
     * Divisor used by scaleByDay; zero makes scaleByDay return 0 instead of dividing.
     */
	public static long tickInterval;

	public static int currentHour;

	/**
     * Read in milliseconds; drawAlarmIcons takes it modulo 86400000 to get the time within the
     * current day.
     */
	public static long currentTime;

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

	public static int[] actionFlags = new int[]{0, 0, 0, 0, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
     * Each frame is an Object[] whose element 2 holds the value that peekActionValue returns.
     * Each element is Object[] {Integer id, Integer flags, data}; bit 1 of flags marks a layer
     * that lets drawFrame skip every layer below it.
     */
	public static Stack actionStack = new Stack();

	public static int dialogResult;

	// The ids of the messages tryStart can open; none until a message table is loaded.
	public static byte[] messageIds = new byte[0];

	public static int[] messageTargets;

	public static String[] messageTexts;

	public static boolean[] messageOnce;

	/**
    * Index into the parallel message arrays of the message now open, or -1 when none is; tryStart
    * refuses to open another while it is not -1.
    */
	public static byte messageIndex = -1;

	public static int savedFlags;

	public static int lineOffset;

	/**
    * Per-message record of whether it has been opened; together with messageOnce it stops a
    * once-only message from opening twice.
    */
	public static boolean[] messageShown;

	public static int messageTarget;

	/**
    * When not -1, it overrides both the table target and any target passed to tryStart.
    */
	public static int forcedTarget = -1;

	public static boolean lock;

	public static boolean uiBusy;

	public static DataTable statsTable;

	public static Vector queue;

	public static int queueCount;

	public static int[] itemIds;



	public static int[][] ruleTable;

	/**
    * Read as one flat sequence by indexToId, walking outer, then middle, then inner arrays.
    */
	public static int[][][] idTable;

	public static boolean flagReady;

	public static int unlockCount;

	public static int stageCount;

	public static int flags2;

	public static int pathLength;

	public static int[] path;

	public static boolean pathActive;

	public static int pathStep;


	public static int[][] slotMasks;

	public int statIndex;

	public boolean active;

	public static int[] statsLayout;

	public Vector statEntries;

	public String inputText;

	public boolean completed;

	/**
    * Ascending exclusive upper bounds that split a flat row index into a price tier and an offset
    * within that tier; see drawPriceTable.
    */
	public String[] choiceNameList;

	public int labelMode;

	public Vector labelLines;

	public DataTable choiceMap;

	/**
     * Two groups of eight entries; fillLabels reads entries 2 and 3 of each group as name indices,
     * with -1 meaning a built label.
     */
	/**
     * Two groups of 8 ints, filled by randomizeOptions; pairNames holds the two labels of each
     * group.
     */
	public int[] optionTypes = new int[16];

	public int[] nameIds;

	/**
     * Uses the 18-slot cursor layout read by moveSelection.
     */
	public static int[] layout = new int[18];

	public static boolean confirmed;

	public int selectionCount;

	/**
	 * The display date and time fields are drawn by drawStatusBar through formatDate.
	 */
	public static int currentMinute;

	public int selectedEventId;

	public boolean selectionReset;

	public int stepCount;

	public int[] selection = new int[3];

	public Vector ids;

	public int flagCount = 0;

	public int[][] slotRows;

	public static boolean slotsDirty;

	public boolean unitsFocused;

	public Vector screenStack;

	/**
     * One action array per rule, or null when the rule has none, in reading order across all
     * gates; rule field 3 holds the position here.
     */
	public static Vector gateData;

	public int[] planPath;

	public short[][][] imageGroups = null;

	/**
    * Starts at -1, then holds the id buildImages gives to the extra image it appends last.
    */
	public int imageBase = -1;

	public short[][][][] imageSets = null;

	public int[][] imageRefs = null;

	public short[][][][] imageLinks = null;

	public int[] snapshot = null;

	public static Actor focusActor;

	// Used only by computeStat and computeOffset (entries 1, 3, 4 and 6), and replaced by
    // startLevelOne and startLevelCurrent with row 1 or row 0 of constTable.
	public static int[] centroidSums;

	public static int[] scoreRow;

	public static int scrollX;

	public static int dayOffset;

	public static int selectedIndex2;


	public static int centerX;

	public static int centerY;

	public static int clipWidth;

	public static int clipHeight;

	public static int cameraX;

	public static int phase;

	// Set by dispatchFrame on every call and read by queueDrawRequest to choose between drawing a
    // sprite at once and queuing it.
	public static boolean depthQueued;

	public static boolean isSecondPass;

	// Holds queued sprites as records of five ints: x, y, frame, depth and palette index, so
    // offsets into its values always step by 5.
	public static DataTable sceneBuffer;

	public static int pendingCount;

	public static int stage2;



	/** The live actors; empty until something spawns them. */
	public static Vector actors = new Vector();

	public static short[] slotShorts;

	public static int loadedCount;

	public static boolean isDirty;

	public static byte[] buffer3;

	public static int counter3;

	public static byte level2;

	public static boolean active2;

	public static boolean changed;

	public static int scriptBits;

	public static int[] levelCounters;

	/**
     * Indexed [gate][rule]; each rule is {kind, target, flag, index into gateData, first
     * parameter, second parameter}.
     */
	public static int[][][] gateRules = new int[0][][];

	public static int[][][] phaseValues;

	public static int[][] valueRows;

	public static short[][][] pageData;

	public static String header;

	/**
     * Reward types and shop resources index into this array; index 9 is compared with shop prices,
     * and adjustAttribute keeps each value it changes between 0 and 100.
     */
	/**
	 * Index 9 is shown in the status bar; from index 1 on it is compared against slots from 14.
	 */
	public static int[] stats;

	/**
	 * Row 12 holds the label string ids that drawGroupLabel uses when custom labels are off.
	 */
	public static int[][] groups;

	public static boolean isRunning;

	public int focusGroup;

	public static int direction;

	public static boolean needsRefresh;


	public int lastBlinkTime;

	public boolean quietMode;


	public boolean enabledState = true;

	/** Current choice group */
	public static int choiceGroup;

	public static boolean focused;

	public static Image background2;

	public String[] descriptions;

	public static int[][] gridCosts;

	/**
     * Switches paintItem between drawing names from personNames (false) and drawing the wrapped lines
     * in entryTextLines (true); selectItem and showDetail set it.
     */
	public boolean entryTextShown;

	public int[] entryTextLayout;

	public Vector entryTextLines;

	public static int[] costRow;

	public static int[] bonusTable;

	public int[] itemSlots;

	public int[] slotOrder;

	public int animPhase = -3;

	public int animCounter = 7;

	public int[][] resultLineIds;

	public boolean alertSent;

	public boolean alertLate;

	public int bonusCost;

	public int brightness;

	public Vector choiceList;

	public static int[][][] altTables;

	public int roundIndex = 4;

	public int columnIndex = 0;

	public int repeatCount = 0;

	public boolean exitNotified;

	public int[][] menuItems;

	public boolean pendingExit;

	public Vector pendingCalls = null;

	public int[][] callArgs = null;

	public static int[] optionRows = new int[]{28, 27};

	public Actor currentPlayer;

	public static final int[][] constTable = new int[][]{{65536, 0, 0, 65536, 65536, 0, 0, 65536}, {65536, 0, 0, 65536, 65536, 0, 0, 65536}};

	public static int[] pendingMessages;

	public static int cycleCount;

	/**
     * Bit 0x20 is the key bit that canSkip tests.
     */
	public static int keyState;

	public static boolean soundEnabled;

	public static int stageTimer;

	public ObjectDef[] panels;

	public static int scoreValue;

	public static int dataVersion;

	public static final int[] STEP_TABLE = new int[0];

	public static String[] textPool;


	public static int dayIndex;

	public static int hourIndex;

	public static long previousTime;

	public static boolean initialized;

	public static int[][] pathTable;

	public static int[][] pathCosts;

	public static int[][] pathLinks;

	public static int[][] pathMarks;

	public static int[] pathOrder;

	public static int[] pathQueue;

	public static int turnStat;

	public static Actor[] slotActors;

	public static boolean[] slotUsed;

	public static boolean focusLocked;

	public static boolean menuOpen;

	public static boolean menuDirty;

	public static int[] menuOrder;

	public static int[] menuCounts;

	public static int[][] menuGrid;

	public static final int[] BONUS_TABLE = new int[0];

	public static Stack callStack;

	public static boolean[] unlockedFlags;

	public static byte soundMode;

	public static int soundTrack;

	public static Vector pendingTexts;

	public static byte textMode;


	/**
	 * Gets the start offset in effectPool of each effect read by readEffects, in reading order.
	 */
	public static DataTable effectStarts = new DataTable();

	public static boolean[] activeFlags;

	public static int[][] spawnTable;

	public static short[][][] cacheFrames;

	public static DataTable auxTable;

	public static byte flagC;

	public static int slotCount;

	public static Vector eventLog;

	public static short[][][] frameCache = null;

	public static int barMode;

	public static String footer;

	public static byte colorIndex;

	public static int[] currentValues;

	public static int bonusFrames;

	public static int routeTimer;

	public static int animFrame;

	public static short[] frameOffsets;

	public static PixelSurface scratchSurface;

	/** One count per resource set, as many as MainCanvas.refCounts has. */
	public static byte[] savedRefCounts = new byte[55];

	public boolean infoShown;

	public DataTable entryTable;

	public String[] pairNames = new String[4];

	public int[] levelScores;

	/**
     * Scratch output of getEventInfo, overwritten on every getSlotValue call.
     */
	public int[] slotBuffer = new int[3];

	/**
     * Layout parameters handed to initListLayout/initUnitStatsFrom; entry 13 is compared against 8
     * in handleUpdate as the selection state.
     */
	public int[] menuState = new int[18];

	public int[][] resultLineMasks;

	public int saveSlot;

	public static int[][] turnTable;

	public int[] statLimits;

	public String[] dayNames;

	public static int[][][] stepTables;

	public int textState = 0;

	public boolean isStopped = false;

	public boolean firstHighlighted;

	public int countdown;

	/**
	 * Lines of the open dialog, paged by dialogFirst and dialogLast; null when no text is set.
	 */
	public static Vector dialogLines;

	/** The unlock screen's (10) lines. */
	public Vector detailLines;

	public Vector dialogExtra;

	public Vector dailyLines;

	public static String[][] successLines;

	public static String[][] failureLines;

	public static int[][][] visitCounts;

	public int talkCategory;

	/**
	 * One int per talk category (talkActions row): its chosen action, rebuilt with zeros by
	 * startEntity.
	 */
	public int[] chosenActions;

	public Vector textLines = new Vector();

	public int lastPage = -1;

	public boolean[] rowFlags;

	public int[][] choiceCache = null;

	public int cursorPos;

	public int scrollPos;

	public int[] scoreRows;

	public int[] settingValues;

	public static final int[] COST_TABLE = new int[0];

	/**
     * Global bit field; closeSelection clears bit 0x200 when a selection screen closes.
     */
	public static int stateFlags;

	public static int loadProgress;

	public static int loadTotal;


	public static int pageX;

	public static int pageY;

	public static Actor cursor;

	public static final int[] LOOKUP_TABLE = new int[0];

	/**
	 * Text indexed by string id; stringAt returns null for ids outside this array.
	 */
	public static String[] strings;

	public static long lastRatio;

	public static int currentClock;




	/**
     * Indexed over the inclusive range stageFirst to stageLast of a stage; enterStage lowers each
     * positive entry by one, so none drops below zero.
     */
	public static int[] cooldowns;

	public static int currentStage;

	/**
     * Slot in stageActors of the actor expected next; visitActor advances it once per visit,
     * whether or not the visit matched.
     */
	public static int stageStep;

	public static Actor[] stageActors;

	public static boolean[] stageVisited;

	/**
     * Stays true only while every visit so far matched the expected actor kind at its step;
     * enterStage sets it back to true.
     */
	public static boolean stageInOrder;

	public static boolean markersShown;

	public static boolean trackingActive;

	public static final int[] INDEX_TABLE = new int[0];

	public static Stack deferredEvents;

	public static boolean readyFlag;

	public static int[] intBuffer;

	public static boolean[] optionFlags;

	public static byte subPhase;

	public static boolean[] unlocked;

	public static int offsetX = -3;

	public static int offsetY = 7;

	public static boolean dirty;

	public static int selectedIndex = -1;

	public int menuFlags = 0;

	public static boolean sessionActive;




	public static DataTable ownershipTable;

	public static boolean isOpen;

	public static int[] slots;

	public static int logPriority;

	/**
     * One entry per gate, parallel to gateMasks, gateRules and rewards; readTriggers
     * replaces all of them together.
     */
	public static int[] gateIds;

	/**
     * Per gate: bit 256 when the stream flag was set, OR-ed with the kind of every rule of a known
     * kind (1, 2, 4 or 8), so checkTrigger can skip a gate without scanning its rules.
     */
	public static int[] gateMasks;

	public static long costTime;

	public static long costStart;

	public static boolean busy2;

	public static int[][][] linkTables;

	public static int[][] paletteTable;

	public static int[][] pointY;

	public static byte difficulty;

	/**
     * Clock value of the last weekly payment, snapped to a whole-day boundary when it is set.
     */
	public static long lastWeekTime;

	public static int activeGroup;

	public static short[][][] spriteTable;

	public static int animStep2;

	public static int[] activeRoute;

	public boolean previewMode;

	public static Vector items;

	public int[][] itemStats;

	public String[] itemNames;

	public boolean detailView;

	public int[] detailButtons;

	public Vector itemOrder;

	public static final int[] VALUE_TABLE = new int[0];

	public int[] extraValues;

	/**
     * Slot 13 is used by drawItemDetail as the position in itemOrder of the item being shown.
     */
	public Vector taskEntries;

	public int entryIndex;

	public boolean expanded;

	public int[] choices;

	public int bonusValue = 0;

	public int[][] records = new int[0][];

	public boolean recordsEnabled;

	public int defaultIndex;

	public static int[][][] routeSegments = new int[0][][];

	/**
     * Two-int arrays collected until commitPairs copies them into pairs and starts an empty list.
     */
	public static Vector pairList;

	public static int[][] pairs;

	public String[][] textPages = null;

	public int storedValue;


	public int[] activeLayout = null;

	public static Actor selectedActor;

	public Vector pendingActors;

	public static int statusValue;

	public static int statusIndex;

	public static boolean statusFlag;

	public static long elapsedTime;





	/**
	 * Per-slot rows; fillTargets reads column 2 then column 1 as a target's two values, and
	 * isSlotFilled compares column 1 with playerStats.
	 */
	public static int[][] slotTable;

	public static int[] slotTimers;

	/** First line of the visible dialog page */
	public static byte dialogFirst;

	/** End of the visible dialog page */
	public static byte dialogLast;

	/**
	 * cycleChoice wraps positions at the length of optionValues[option] and reads the matching
	 * value from it.
	 */
	public static int[][] optionValues;


	public static int[] rawData;


	public static final int[] fixedValues = new int[0];

	public static int[][] stageWeights;

	public static String[] itemTitles;

	public static String[] itemDescriptions;

	public static byte hardMode;

	public static byte castleStage;

	public static boolean mapVisible;

	public static byte spareByte;

	public static boolean showMarker;

	public static long eventTime;

	public static long eventCurTime;

	public static int attempts;

	public int compId;

	public static boolean goAvailable;

	public static byte[] cacheBytes;

	public static short[] freeRoute;

	public static short[][][] iconIds;

	public static boolean actionPlayerFlag;

	/**
	 * Position in the option list, as last computed by cycleChoice.
	 */
	public static int choiceValue;

	/**
	 * itemSlots and itemIds each hold one int array per element, as read by readItemSlots.
	 */
	public Vector itemSlotList;

	public Vector itemIdList;

	public int coins;

	/**
	 * Three ints per event: two ints and a byte, in the order readEvents reads them.
	 */
	public int[] eventInfos;

	public String[] eventNames;

	/** Buffer used to format numbers with digit grouping */
	public StringBuffer numberBuffer = new StringBuffer();

	public int[] itemMask;

	public int[][] eventGrid;

	public boolean eventsBound;

	/** The event under way that waits for its result (type 3, the audition), 0 when none */
	public int pendingEventId;

	public boolean touchActive;

	public boolean touchMoved;

	public int touchX;

	public int touchY;

	/**
	 * Integer event ids; an event id whose high 16 bits are n refers to element n - 1.
	 */
	public Vector spawnedEvents = new Vector();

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

	public byte tabState = 0;

	public int[][] cachedRows = null;

	/**
     * Column 0 of row stageIndex is the score advanceStage compares against before moving on to
     * the next stage.
     */
	public static final int[][] stageThresholds = new int[][]{{1000}, {2000}, {3000}};

	public static int lastKeyCode;

	public static int[] selectedSlotData;

	public static int stageIndex;

	public static short[] tileBuffer;

	public static byte[] tileFlags;

	/**
     * updateRegions sets this to 60 on the first call where canStartBonus() holds.
     */
	public static long bonusTimer;

	public static int menuCursor;

	public static int menuOffset;


	/**
     * updateShop writes 1 at actionIndex every time a shop selection runs through the purchase
     * switch.
     */
	public static int[] actionDone = new int[actionFlags.length];

	public static int actionIndex;

	/**
     * Element 2 holds the shop kind that updateShop switches on; in the upgrade shop, elements 0
     * and 1 are read after selectShopItem as the item checked for availability and the row in
     * upgradeFlags.
     */
	public static int[] currentShop;

	/**
     * Indexed by the shop selection and compared with attributes[9]; null skips the price check
     * entirely.
     */
	public static int[] shopPrices;

	/**
	 * Per shop kind (the menu row that lists the shop's items), per row: the price, the good the
	 * row gives (a building id in shop 1, an attribute in shops 4 and 5) and how much of it.
	 * loadShops reads them from /shops.bin.
	 */
	public static int[][] shopPriceLists;
	public static int[][] shopGoods;
	public static int[][] shopAmounts;

	/** Threshold rows of int columns by id, read by levelThreshold (from /shops.bin). */
	public static int[][] thresholdRows;

	public static int[][] itemGrid;


	public static boolean redrawRequested;

	public static String[] nameTable;

	public static int menuCount;

	public static Vector menuItemList;

	public static boolean menuLocked;

	public static Object cursorAnimation;

	public static int messageTimer;

	public static int messageStyle;

	public static int[][][] regions;

	public static boolean bonusStarted;

	public static int rewardCount;

	/**
     * Only the first rewardCount rows are valid; each row is {attribute type, amount}.
     */
	public static int[][] rewards;

	/**
     * Indexed by layer (19 slots), frame row and column; each value is a palette index already
     * combined with the palette base.
     */
	public static short[][][] tileIndexMap;

	public static Object effectAnimation;


	public static int[] baseColors;

	public static int playMode;

	public static Vector loadedResources;

	public static byte[] saveData;

	public static int taskId;

	public static int taskTargetId;

	/**
	 * Bits 4 to 7 the penalty of a missed task (updateTask), 0x100000 a start two seconds late
	 * (setAction); for a task of type 6 the low 4 bits the side its bubble is drawn on
	 * (drawTaskBubble), 0x200000 a time limit on the answer and 0x400000 an answer given
	 * (processAnimation, evaluateTurn).
	 */
	public static int taskFlags;

	public static int taskDelay;

	public static int taskType;

	public static int[] taskParams;

	/**
     * updateTask lowers this by a task's penalty and calls endGame(false) once it reaches zero or
     * below.
     */
	public static int missesLeft = 5;

	public static int[][] upgradeLevels;

	/**
     * Bit 0x10 marks an upgrade item as unavailable; openShop clears and sets it again on every
     * opening of shop 3.
     */
	public static int[][] upgradeFlags;




	public String inputTitle;


	public int inputMaxLength;

	public int inputMode;

	public static final int[] keyCodes = new int[]{KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5};

	public static byte soundVolume;

	public static int[][] stageActorScores;

	public static int[] comboValues;

	public static int comboCount;

	public static boolean paused;

	public static int timerSeconds;

	public static int timerMinutes;

	public static boolean vibrationEnabled;

	public static int[] questStates;

	public int tabIndex;

	public static int[] tabCounts;

	public int[][] catalog;

	/**
     * Entries are int[6] of {unused, time in seconds, kind, target, amount, extra}, appended in
     * time order by scheduleMessage.
     */
	public Vector scheduledEvents;

	/**
     * Starts at -1 so the first selectTab call with any tab id goes past its early return.
     */
	public int currentTab = -1;

	/** Bit n is set while mode n is on (mode 2: the pause of a running type-2 event). */
	public static int modeFlags;

	/** The frame time when the organizer's icon (paintStatus) began to blink, 0 while it does not. */
	public static long alarmTime;

	public int[] tabItems;

	public Vector catalogEntries;

	public int[] confirmOptions;

	public Vector confirmEntries;

	public int loadStep;

	public Vector effectQueue;

	public int[][] sliderData;

	/**
     * Each row holds four resource amounts in columns 3 to 6, which describeReward reads.
     */
	public int[][] rewardRows;

	public int[] workerLevels;

	public static String[][] dialogPages;

	public int dayCount = 0;

	public static String[][] itemNameTable;

	public static String[][] itemDescriptionTable;

	public static int[][][] itemStatTable;

	public int tabStyle;

	public int selectedTab;

	public int cacheSize = 0;

	public int[][] cacheKeys = null;

	public short[][][][] layerCache = null;

	public int listScroll;

	public int listCursor;

	public int listType;

	public Vector listHeader;

	public String[] listLabels;

	public int[] listBaseValues;

	public int[] listBonusValues;

	/**
     * Each entry is the sum of the base and bonus values at the same index, filled by openList.
     */
	public int[] listTotals;

	public Object listPayload;

	public Actor activeActor;

	public Vector creditLines;

	public static Level board;

	public static long storedTime;

	public static int[][] tableRows;

	public static int panelOffset;

	public static short[] paletteShorts;

	public static PixelSurface background;

	public static byte[] blob;

	public static int[] rawRoutes;

	public int count;

	public static int[] defaultSlots;

	public static int[] priceRow;

	public static int[] rateTable;

	public StringBuffer buffer2 = new StringBuffer();

	public int[] scoreBuffer;

	public int[] coords = new int[3];

	public static String[][] lineTableLabels;

	public static int[][][][] nextLines;

	public int lineSet = 0;

	/**
     * Count of columns buildPaths fills after column 0 (one start entry plus up to linesPerRound -
     * 1 more); also used by getMaxLevel.
     */
	public byte linesPerRound = 4;

	public boolean flagDone;

	public static int[][] talkRepeatLimits;

	public static int[][] candidates;

	public static int pickedChoice;

	public static int selectedEntryPos;

	public static int selectedEntryId;

	public static int auxIndex;

	public static int[] auxValues;

	public static int auxMode;

	public static int auxLimit;

	public static Actor lastActor;

	public static String[] menuLabels;

	public static boolean turnEnded;

	public static int activeMember;

	public static Actor[] partyActors;

	public static boolean[] partyDisabled;

	public static boolean selectionLocked;


	public static byte[] typeCodes;

	public static int[] typeValues;

	public static String[] typeNames;

	public static boolean[] typeFlags;

	public static int typeCount;

	public static Vector typeList;

	public static byte typeMode;

	public static int typeIndex;

	public static DataTable typeTable;



	/**
     * handleAction writes the action kind, value and flags into slots 2, 3 and 4 before it
     * activates group 2.
     */
	public static int[] pendingAction = new int[5];

	public static final int[] xcodeTable = new int[]{0, 1};

	public static int[][] itemRows;

	public static int[][] itemExtras;

	public static byte activeLayer;

	public static int hudState;

	public static int hudFrame;

	public static int[] sceneOps;

	public static int cacheState;

	public static int[][] gridFlags;

	public boolean autoRepeat = true;

	public Vector pendingEffects;

	public Vector eventQueue;

	public int[][] spellTable;

	public int spellColumn;

	public boolean spellReady;

	public int[][] entryRows;

	public int[][] entryCols;

	public boolean listDirty;

	public int targetEventId;

	public int[][] eventRows;

	public boolean eventsPaused;

	public boolean eventsLocked;

	public int eventTimer;

	public boolean eventFlag;

	public int eventCursor;

	public int eventLimit;

	public boolean eventDone;

	public int[][] stageRows;

	public boolean stageStarted;

	public boolean stageFinished;

	public int stageWidth;

	public int stageHeight;

	public int[][] bonusRows;

	public int[] bonusLimits;

	public String[] bonusNames;

	public int[] bonusIds;

	public Vector choiceHistory;

	public static int[] columnWidths;

	public static int[][] columnData;

	public static String[][] columnLabels;

	public static int[][][] layoutData;

	public static int[][][][] layoutFrames;

	public static int[][][] layoutOffsets;

	public int[][] rowData;

	public int stepIndex = 0;

	public byte stepLimit = 4;

	public static String[] talkCategoryNames;

	public static String[][] talkActionTitles;

	public int[][] cellGrid = null;

	public int[] cellBuffer = null;

	public static int[] statusBits;

	public static int cameraY;

	public static int viewX;

	public static int viewY;

	public static int keyPressed;

	/**
     * Element [1] indexes levelNames for the loading title.
     */
	public static int[] levelInfo;

	public static Actor playerActor;

	public static final int[] LEVEL_ORDER = new int[0];

	public static int[] statValues = new int[0];

	public static int[] statBase = new int[0];

	public static byte[] mapData;

	public static int[] scores;

	public static int turn;

	public static Object iconSprite;

	public static int[][][] layerTable;

	public static int[][] spawnPoints;

	public static short[][][] worldFrames;

	public static Object tileSprite;

	/**
     * Indices 1 to 8 are checked against item-data columns 7 to 14 in confirmPurchase, and index 5
     * is also checked in isAffordable.
     */
	public static int[] resources;

	/**
     * Each row starts with an event id at [0], and [4] is passed to showPopup when a dialog
     * advances the chapter.
     */
	public static int[][] chapters;

	public static int[][] paths;

	public static String[] levelNames;

	public static byte selectedClass;

	public static byte chapter;

	public static byte currentChapter;

	public static boolean introShown;

	public static Actor hero;

	public static int mapWidth;

	public static int mapHeight;

	public static int tileSize;

	public int waitTicks;

	public boolean loading;

	public Vector logLines;

	/**
     * logOffset is the first visible log line and logRows is how many lines fit, so only that
     * window of logLines is drawn.
     */
	public int logOffset;

	public int logRows;

	public String loadingTitle;

	public String levelFile;

	/**
     * Set to 3 while loadWorld runs and back to 0 when it finishes.
     */
	public static byte loadPhase;

	/**
     * Compared entry by entry with savedFlags after a load; any difference sets flagsChanged,
     * which loadWorld itself never clears.
     */
	public static int[] flagValues;

	public static int[] savedFlagValues;

	public static boolean flagsChanged;

	public static int lastArea;

	public static PixelSurface loadTask;

	public static byte[] requiredCounts;

	/**
     * The sub-range of the 0 to 1000 progress scale that loadWorld spreads its steps across; a
     * reload uses the bounds the caller set.
     */
	public int progressStart;

	public int progressEnd;

	public Vector listEntries;

	public boolean showDetail;

	public int[] detailList;

	public int[] entryFlags;

	public static int[] tabIcons;

	public static int[] tabColors;

	public Vector headerLines;

	public Vector descriptionLines;

	/**
     * One row per area, holding three ints per option: item id at offset 0 and caption text id at
     * offset 2.
     */
	public int[][] buildOptions;

	public int buildIndex;

	public boolean autoBuild;

	/**
     * List descriptor with 18 slots, laid out as described at drawList.
     */
	public int[] mainList = new int[18];

	public boolean listActive;

	public int productId;

	public int saveCounter;

	public int[] queueHeader = new int[0];

	public Vector buildQueue = new Vector();

	public boolean tutorialDone;

	public int detailMode;

	public int selectedItem;

	public Vector offerLines = null;

	public int offerType;

	public int[][] offerData = null;

	public String offerText = null;

	public short[][][][] offerFrames = null;

	public int offerState;

	public long offerTime;

	public int panelState;

	public int panelTimer;

	public int[] statLimit;

	public Object dialogData;

	public static int[] soundIds;

	public static final int[] OFFSETS = new int[0];

	public Actor targetActor;

	public int targetIndex;

	public Vector targets;

	public long splashTime;

	public Vector splashLines;

	public static final int[][] TILE_TABLE = new int[0][];

	public static int[] bonus;


	public final boolean hasStats() {
		// Non-null snapshot is the only condition for reporting stats.
		return !(snapshot == null);
	}

	public final int groupLimit(int value) {
		// Maps a value to the upper end of its range: 0..4 gives 4, 5..9 gives 9, 10..21 gives 21,
		// 22..26 gives 26, and anything else gives -2. For example, 12 gives 21 and 30 gives -2.
		return value >= 0 && value <= 4 ? 4 : (value >= 5 && value <= 9 ? 9 : (value >= 22 && value <= 26 ? 26 : (value >= 10 && value <= 21 ? 21 : -2)));
	}

	public final void commitFlags(boolean force) {
		// flagB is copied into flagA2 and then cleared before the chapter starts.
		flagA2 = flagB;
		flagB = 0;
		startChapter();
	}

	public final void refreshCosts() {
		// Every call starts from openingRowFlags, so bits cleared on an earlier call do not carry over.
		// choiceRowFlags must hold index 2 * i + 1 for every row i.
		System.arraycopy(openingRowFlags, 0, choiceRowFlags, 0, choiceRowFlags.length);

		// Row 0 is never examined because the loop starts at 1.
		for(int row = 1; row < choiceTable.length; ++row) {

			if(choiceTable[row] != null) {

				boolean varied = false;

				int first = choiceTable[row][0] & 0xFFFF;
				for(int col = 0; col < choiceTable[row].length; ++col) {

					// A row counts as varied only if some entry's low 16 bits differ from the
					// first entry's and are not 15. For example, the row {7, 15, 7} is not varied.
					if(first != (choiceTable[row][col] & 0xFFFF) && 15 != (choiceTable[row][col] & 0xFFFF)) {

						varied = true;
					}
				}

				int slot = row == 0 ? 1 : row * 2;

				if(!varied) {

					// Adding -2 with & clears only bit 0 of the even cost slot when the row offers
					// no real alternative.
					choiceRowFlags[slot] &= -2;
				}

				// choiceIndex[i] must be a valid position in row i. Its low 16 bits select the
				// optionValues row, and if that row has at most one element, bit 0 of the odd slot
				// is cleared.
				int option = choiceTable[row][choiceIndex[row]] & 0xFFFF;

				if(optionValues[option].length <= 1) {

					choiceRowFlags[slot + 1] &= -2;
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
		ObjectDef def = getPanel(typeId);
		if (def == null)
			return null;
		if (!keepId)
			id = nextItemId++;
		Actor item = new Actor(def, id);
		actors.addElement(item);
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
			item.warpTo(position);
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
		for (int i = 0; i < actors.size(); i++) {
			item = (Actor) actors.elementAt(i);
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
		for (int i = 0; i < lineTables[dayIndexCopy][row].length; i += 3) {
			if (effectId != rowLabelId(lineTables[dayIndexCopy][row][i]))
				continue;
			return lineTables[dayIndexCopy][row][1 + i];
		}
		return -1;
	}

	public final int levelEntry(int entry, boolean boss) {
		// Column 9 of the scene entry is used for boss levels and column 8 otherwise.
		return boss ? talkActions[talkCategory][entry][9] : talkActions[talkCategory][entry][8];
	}

	private final boolean canUseItem(int itemId) {
		// Every item is refused while an overlay is open.
		if (overlayLevel > 0)
			return false;
		if (!canOpen())
			if ((actionFlags[itemId] & 4) != 0)
				return false;
		if (focusItem != null && focusItem.isActive())
			if ((actionFlags[itemId] & 64) != 0)
				return false;
		// actionStack holds Object[] pairs of an Integer id and an Integer flag word. An id
		// already queued without flag bit 2 blocks a second use.
		for (int i = 0; i < actionStack.size(); i++) {
			int flags = ((Integer) ((Object[]) actionStack
					.elementAt(i))[1]).intValue();
			if (itemId == ((Integer) ((Object[]) actionStack.elementAt(i))[0]).intValue()
					&& (flags & 2) == 0)
				return false;
			if ((16 & actionFlags[itemId]) != 0)
				if ((flags & 8) == 0)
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
		pruneHistory(604800);
		// Row count comes from effectList. Index 9, the row height, is the font height plus 12.
		panelLayout[0] = effectList.size();
		panelLayout[1] = 13;
		panelLayout[2] = 58;
		panelLayout[3] = 204;
		panelLayout[4] = 228;
		panelLayout[5] = 220;
		panelLayout[6] = 58;
		panelLayout[7] = 9;
		panelLayout[8] = 221;
		panelLayout[9] = 12 + fontHeight(3);
		panelLayout[10] = 7109779;
		panelLayout[11] = 13031401;
		panelLayout[12] = 0;
		initListLayout(panelLayout);
	}

	public final void buildEventPanel() {
		// Indices of pending events are appended to activeIndices without clearing it, so
		// panelLayout[0] counts everything it already held.
		for (int i = 0; i < allEntities.size(); i++) {
			if (((TimelineEvent) allEntities.elementAt(i)).isBlocking()) {
				activeIndices.addElement(new Integer(i));
			}
		}
		panelLayout[0] = activeIndices.size();
		panelLayout[1] = 13;
		panelLayout[2] = 58;
		panelLayout[3] = 204;
		panelLayout[4] = 228;
		panelLayout[5] = 220;
		panelLayout[6] = 58;
		panelLayout[7] = 9;
		panelLayout[8] = 221;
		panelLayout[9] = 24;
		panelLayout[10] = 7109779;
		panelLayout[11] = 13031401;
		panelLayout[12] = 0;
		initListLayout(panelLayout);
	}

	public final int valueAt(int value) {
		// bonusValues is indexed by day, so dayOf(value) must fall within it.
		return bonusValues[dayOf(value)];
	}

	public final void drawStatus(Surface surface, int barHeight) {
		surface.setColor(0);
		// The top bar always spans the clip width. The matching bottom bar is skipped when
		// getState() is 1.
		surface.fillRect(surface.getClipX(), surface.getClipY(), surface.getClipWidth(), barHeight);

		if (1 != getState()) {
			surface.fillRect(surface.getClipX(), surface.getClipY()
					+ surface.getClipHeight() - barHeight, surface.getClipWidth(), barHeight);
		}
	}

	public final void shiftWeekColumn(int column) {
		// Shifts one column down by one row. The last row's value is dropped and row 0 restarts at
		// 0, so {a, b, c} becomes {0, a, b}.
		for (int i = countHistory.length - 1; i > 0; i--) {
			countHistory[i][column] = countHistory[i - 1][column];
		}

		countHistory[0][column] = 0;
	}

	public static int mixSum(int x, int y, int z) {
		// Because + binds tighter than >>, the shift by 16 applies to the sum of both products. z
		// plays no part in the result.
		return MainCanvas.fixedMul(x, viewMatrix[0])
				+ MainCanvas.fixedMul(y, viewMatrix[2]) >> 16;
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
		// screenTitles and screenTexts entries.
		boolean showScreen = (state & 32) != 0;
		if (showScreen) {
			startScreen(screenTitles[args[1]], screenTexts[args[1]]);
			if(!savePending) requestGc();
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
				queueEvent(0, -1, 5, 0, 0);
				progressDenom = 0;
			}
		}
		switch (currentState) {
		case 17:
			updateMenuInput(delta);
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
	 * route must index labelRows. Index 3 holds that route's label count before updateValue runs.
	 */
	public final int[] makeRouteSlot(int route) {
		int[] slot = new int[4];
		slot[2] = route;

		slot[3] = labelRows[route].length;

		updateValue(slot, 0);
		return slot;
	}

	public final void setupPages(Object[] args) {
		// Row count is the used entries plus one header per page. With per-page used counts of 2
		// and 3, pageOffsets becomes {3, 7} and panelLayout[0] becomes 7.
		panelLayout[0] = countAllUsed() + pageGrid.length;
		panelLayout[1] = 24;
		panelLayout[2] = 60;
		panelLayout[3] = 177;
		panelLayout[4] = 214;
		panelLayout[5] = 212;
		panelLayout[6] = 66;
		panelLayout[7] = 9;
		panelLayout[8] = 199;
		panelLayout[9] = fontHeight(3);
		panelLayout[10] = 7109779;
		panelLayout[11] = 13031401;
		panelLayout[12] = 1;
		initListLayout(panelLayout);
		super.pushSoftKeys(-1, -1);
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
		int day = dayOf(time, 1);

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
		// Takes the earliest of the next event time, the clock plus 3600000 and the next day
		// boundary minus 7200000. With the clock at 0, a next event at 5000000 and a boundary at
		// 4000000, the result is 1800000.
		clockMs = Math.min(nextEventTime(),
		Math.min(currentTime + 3600000L, nextDayBoundary() - 7200000L));

		// Never earlier than the clock. With a boundary at 1000000 the minimum would be -6200000,
		// so it becomes the clock's time.
		clockMs = Math.max(clockMs, currentTime);

		super.pushSoftKeys(9, 0);
	}

	public final void setMessagesPage(Object[] args) {
		// args[0] must be a Long, otherwise the cast throws.
		lastPlayTime = ((Long) args[0]).longValue();

		messageList = MainCanvas.wrapText(stringAt(627), 3, 201);

		// The row count is the number of wrapped lines of the message text.
		panelLayout[0] = messageList.size();
		panelLayout[1] = 25;
		panelLayout[2] = 256;
		panelLayout[3] = 201;
		panelLayout[4] = 46;
		panelLayout[5] = 228;
		panelLayout[6] = 258;
		panelLayout[7] = 9;
		panelLayout[8] = 44;
		panelLayout[9] = fontHeight(3);
		panelLayout[10] = 7109779;
		panelLayout[11] = 13031401;
		panelLayout[12] = 1;
		initListLayout(panelLayout);

		super.pushSoftKeys(20, 19);
	}

	public final void startSequence(int sequence, int unused) {
		// The running sequence is finished before the new one is stored.
		finishSequence();
		menuScrollId = sequence;
	}

	public final int[][] currentMap() {
		return (scoreGrid[currentPhaseIndex()]);
	}

	public final void removeEvent(TimelineEvent event) {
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
		// hasPendingActions false.
		pendingEvents.removeAllElements();

		while (hasPendingActions()) {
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
		lastScheduleTime = 0L;
		lastScheduleSlot = 0;
		entityCounter = 0;
		schedulePaused = false;
		resetDirty();

		clearFlags2();
		resetEditing();
		resetCounters();
		resetScore();

		resetCounter();
		resetPause();
	}

	public final void resetEditing() {
		lastWeeklyPick = 0;
		editing = false;
	}

	public final void initPlans() {
		pairList = new Vector();
		// Starts with zero plan rows before buildCaches runs.
		pairs = new int[0][2];
		buildCaches();
	}

	public final void resetScoreCounter() {
		roundsScored = 0;
	}

	public final void computeScore() {
		int reward = 0;
		int best = 0;
		short[][] targets = (lookTargets[currentPhaseIndex()][matchLook]);

		// Used as the running weighted total across the five slots.
		this.matchPercent = 0;

		int slot = 0;
		do {
			// A slot whose first frame value is -1 has no choice and adds nothing.
			if (partChoices[currentPhaseIndex()][slot][0] != -1) {
				short chosen = (partOptions[currentPhaseIndex()][slot][partChoices[currentPhaseIndex()][slot][0]][2]);

				// Stays -1 when no branch matches the target's column 0.
				short wanted = -1;
				for (int k = 0; k < partOptions[currentPhaseIndex()][slot].length; k++) {
					if (partOptions[currentPhaseIndex()][slot][k][0] == targets[slot][0]) {
						wanted = partOptions[currentPhaseIndex()][slot][k][2];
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
		if (roundsScored < 10) {
			factor = 78643;
		} else if (roundsScored < 20) {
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
		++roundsScored;

		roundScored = 1;

		this.matchPercent = (result);

		this.matchTier = tierOf(this.matchPercent);

		resetCursor();

		super.setSoftKey(1, 0);

		super.setSoftKey(0, 15);

		// The reward is 0 for level 0, 2 for level 1 and 5 for level 2 or higher. A pending
		// audition takes the score instead (resolvePendingEvent); otherwise the reward is applied
		// when an object of kind 51 exists.
		if (!resolvePendingEvent((this.matchPercent))) {
			reward = 0;
			if (this.matchTier == 1) {
				reward = 2;
			} else if (this.matchTier >= 2) {
				reward = 5;
			}
			Actor actor = findActorByKind(51);

			if (actor != null) {
				applyCost(
						actor.template.rules[this.roundLevel - 1][0],
						this.roundLevel,
						reward,
						actor.template.stats[3],
						getFirstValue(10 + this.roundLevel
								- 1), 0L, 0);
			}
		}
		this.resultText = (new StringBuffer()
				.append(Integer.toString((this.matchPercent)))
				.append(stringAt(75)).toString());
	}

	/**
	 * Reads the tables of matching five from /match.bin on first use: per phase the figure, the
	 * options of the five parts (partOptions: sprite, sprite, value) and the looks to match: per
	 * look its time in seconds (lookSeconds), its description and per part the sprite and weight
	 * (lookTargets, loadSprites). partChoices holds the option chosen per part.
	 */
	public final void loadMatch() {
		if (partOptions != null) {
			return;
		}
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/match.bin"));
			int phases = stream.readShort();
			matchFigures = new int[phases];
			partOptions = new short[phases][][][];
			partChoices = new short[phases][][];
			lookSeconds = new int[phases][];
			lookTexts = new int[phases][];
			lookTargets = new short[phases][][][];
			for (int phase = 0; phase < phases; phase++) {
				matchFigures[phase] = stream.readInt();
				partOptions[phase] = MainCanvas.readClipMatrix(stream);
				partChoices[phase] = new short[partOptions[phase].length][1];
				int looks = stream.readShort();
				lookSeconds[phase] = new int[looks];
				lookTexts[phase] = new int[looks];
				lookTargets[phase] = new short[looks][5][];
				for (int look = 0; look < looks; look++) {
					lookSeconds[phase][look] = stream.readInt();
					lookTexts[phase][look] = stream.readInt();
					loadSprites(stream, lookTargets[phase][look]);
				}
			}
			stream.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Reads the scene's line tables from /lines.bin on first use: per set (lineSet) and table
	 * the actor kind that speaks from it (tableIndexFor), its label (getLabel), its lines as
	 * triples (lineTables: the line's string id with 0x10000 where a page may start, then a value
	 * and the string a line shows, lookupValue) and per line the ids of the lines that may follow
	 * it (nextLines, buildPaths).
	 */
	public final void loadLines() {
		if (lineKinds != null) {
			return;
		}
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/lines.bin"));
			int sets = stream.readShort();
			lineKinds = new int[sets][];
			lineTableLabels = new String[sets][];
			lineTables = new int[sets][][];
			nextLines = new int[sets][][][];
			for (int set = 0; set < sets; set++) {
				int tables = stream.readShort();
				lineKinds[set] = new int[tables];
				lineTableLabels[set] = new String[tables];
				lineTables[set] = new int[tables][];
				nextLines[set] = new int[tables][][];
				for (int table = 0; table < tables; table++) {
					lineKinds[set][table] = stream.readInt();
					lineTableLabels[set][table] = stringAt(stream.readInt());
					lineTables[set][table] = MainCanvas.readIntArray(stream);
					nextLines[set][table] = MainCanvas.readIntMatrix(stream);
				}
			}
			stream.close();
		} catch (IOException e) {
		}
	}

	public final void selectPanel(int offset) {
		// Panel slots start at 22, so offset 0 selects slot 22.
		selectedSlot = offset + 22;

		// An occupied slot sends two notifications and returns without opening a panel.
		if (slotStates[selectedSlot] != 0) {
			queueEvent(0, -1, 34, 0, 0);
			queueEvent(1, -1, 6, 26, 0);
			return;
		}

		resetPage();
		activePanel = findActorByKind(22);
		modalOpen = true;

		// The current position is saved into lastPos before the move starts. armies[0] must have
		// at least two waypoints.
		MainCanvas.copyPoint(activePanel.lastPos, activePanel.position);

		activePanel.speed = activePanel.heading;

		activePanel.setMoveModeTo(1, armies[0].waypoints[1][0],
				armies[0].waypoints[1][1]);
	}

	public final void openDialog(int target, int index) {
		lastIndex = index;

		queueEvent(target, -1, 23, 2, 0);
	}

	public GameEngine(MIDlet midlet) {
		super(midlet);
		instance = this;
	}


	/**
	 * Boot after MainCanvas has set up keys, fonts and the screen: the string table, the sprite
	 * sets with their image list, the sounds and the menu tables.
	 */
	public void initGame() throws Exception {
		super.initGame();
		loadStrings();
		MainCanvas.loadResources(getClass().getResourceAsStream("/Sprites.bin"));
		SoundPlayer.loadSounds();
		// The look tables (/Looks.bin) come first: the look values of the tables below are
		// indexes into them, which indexToId reads as idTable.
		buildChoices();
		idTable = phaseValues;
		// Entry 1 of the resource list holds the menu tables, then the chapters (each the args of
		// the state that plays it), the loading screens' titles and texts, the resource groups of
		// the levels, and the tables a new game's reset (resetAll, initMarks) sizes its state by.
		DataInputStream names = MainCanvas.openResource("/Levels.bin", 1);
		loadMenus(names);
		chapters = MainCanvas.readIntMatrix(names);
		screenTitles = new String[names.readShort()];
		screenTexts = new String[screenTitles.length];
		for (int index = 0; index < screenTitles.length; index++) {
			screenTitles[index] = stringAt(names.readInt());
			screenTexts[index] = stringAt(names.readInt());
		}
		groups = MainCanvas.readIntMatrix(names);
		loadProgressRows(names);
		readCharacters(names);
		itemIds = MainCanvas.readIntArray(names);
		cellData = MainCanvas.readByteArray(names);
		// Then the scene table: the state args of each building's scene (startScene).
		scenes = MainCanvas.readIntMatrix(names);
		// Then the jobs (one row each) and the lines that tell an audition's result (addOptionMessage).
		jobTable = MainCanvas.readIntMatrix(names);
		resultLineIds = MainCanvas.readIntMatrix(names);
		resultLineMasks = MainCanvas.readIntMatrix(names);
		// And the day rows that the schedule reads (applyPendingFlags) once a person is met.
		readActorRows(names);
		names.close();
		// Entry 2 holds the shops' tables.
		DataInputStream shops = MainCanvas.openResource("/Levels.bin", 2);
		loadShops(shops);
		shops.close();
		DataInputStream story = new DataInputStream(getClass().getResourceAsStream("/story.bin"));
		loadStory(story);
		story.close();
		// The stages (engine event 17, enterStage): each one's cost, cooldown range and actors.
		DataInputStream graph = new DataInputStream(getClass().getResourceAsStream("/stages.bin"));
		loadGraph(graph);
		graph.close();
		// No splash is shown, so the start-up stages are over: keys reach the screens from the
		// first frame (onKeyPressed).
		stage = 3;
		// The title's Continue goes on with the last save: the engine is reset and the save read
		// back, as the No of the save question (kind 8) does before it returns to the title.
		resetAll();
		loadSave();
	}

	/**
	 * Per frame, before drawing: the current state's logic, the open screens' (which also open the
	 * next screen waiting in pendingEvents, pushEvent, as when none is open yet), the toasts' timer
	 * and, while no screen is open, the task.
	 */
	public void onFrame(int delta) {
		updateState(delta);
		if (getState() != -1 || !pendingEvents.empty()) {
			update(delta);
		}
		updateCountdown(delta);
		// The task's time is the world's: it stands still while a screen is open over the world.
		if (!hasOpenDialog()) {
			updateTask(delta);
		}
	}

	/**
	 * After painting, the engine's queued events (queueEvent: delay in ms, target, kind, value,
	 * flags) whose delay has run out are carried out in the order they were queued: target -1 by
	 * handleAction, any other by the actor with that spawnIndex. Events that a handler queues
	 * are counted down in the same pass, so those without a delay run at once.
	 */
	public void onUpdate(int delta) {
		int offset = 0;
		while (offset < textTable.size) {
			textTable.data[offset] -= delta;
			if (textTable.data[offset] > 0) {
				offset += 5;
				continue;
			}
			int target = textTable.data[offset + 1];
			int kind = textTable.data[offset + 2];
			int value = textTable.data[offset + 3];
			int extra = textTable.data[offset + 4];
			System.arraycopy(textTable.data, offset + 5, textTable.data, offset, textTable.size - offset - 5);
			textTable.size -= 5;
			if (-1 == target) {
				handleAction(kind, value, extra);
			} else if (findItem(target) != null) {
				findItem(target).command(kind, value, extra);
			}
		}
	}

	/** Draws the current state, then the screen layers above it and the toast; the soft keys come last. */
	public boolean shouldDraw(Surface g) {
		drawState(g);
		drawFrame(g);
		drawPendingMessage(g);
		return true;
	}


	/** Soft key -6 is drawn on the left and -7 on the right, as on the handset's keypad. */
	public void drawMenu(Surface g, int x, int y, int w, int h, String left, String right, boolean showLeft, boolean showRight) {
		if (right != null) {
			MainCanvas.drawText(g, right, 2, 3, 318, Graphics.BOTTOM | Graphics.LEFT, showRight ? 16770412 : 16777215);
		}
		if (left != null) {
			MainCanvas.drawText(g, left, 2, 237, 318, Graphics.BOTTOM | Graphics.RIGHT, showLeft ? 16770412 : 16777215);
		}
	}

	public void onKey(int keyCode) {
		onKeyPressed(keyCode);
	}

	public final void incrementCounter(int column) {
		// countHistory holds bytes, so the count stops at 127 rather than wrapping to -128.
		if (countHistory[0][column] < 127) {
			countHistory[0][column]++;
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

		effectLines = MainCanvas.wrapText(stringAt(139), 3, 202);

		// Uses its own 18-int array, so it does not overwrite the shared panelLayout.
		effectLinesLayout = new int[18];
		effectLinesLayout[0] = effectLines.size();

		effectLinesLayout[1] = 14;
		effectLinesLayout[2] = 61;
		effectLinesLayout[3] = 202;
		effectLinesLayout[4] = 220;
		effectLinesLayout[5] = 220;
		effectLinesLayout[6] = 75;
		effectLinesLayout[7] = 6;
		effectLinesLayout[8] = 202;
		effectLinesLayout[9] = fontHeight(3);
		effectLinesLayout[10] = 7109779;
		effectLinesLayout[11] = 13031401;
		effectLinesLayout[12] = 1;
		initListLayout(effectLinesLayout);
	}

	public final void sortCandidates() {
		fameRanking = new DataTable();
		for (int i = 0; i < personNames.length; i++) {
			// Only requirements whose column 3 is neither 0 nor 1 become candidates.
			if (requirements[i][3] != 0
					&& (1) != (requirements[i][3])) {
				fameRanking.append(i);
			}
		}

		// The -1 entry stands in for stats[5] so that it is ordered among the others.
		fameRanking.append(-1);

		// descending by requirement; the -1 entry stands for the current value
		for (int i = 0; i < fameRanking.size; i++) {
			// Exchange sort in descending order of column 9. With candidate values 50 and 80 and
			// stats[5] equal to 60, the order becomes 80, then -1, then 50.
			for (int other = i + 1; other < fameRanking.size; other++) {
				if (fameRanking.data[i] == -1) {
					if (stats[5] < requirements[fameRanking.data[other]][9]) {
						swapElements((fameRanking.data), i, other);
					}
				} else if (fameRanking.data[other] == -1) {
					if (requirements[fameRanking.data[i]][9] < stats[5]) {
						swapElements((fameRanking.data), i, other);
					}
				} else if (requirements[fameRanking.data[i]][9] < requirements[fameRanking.data[other]][9]) {
					swapElements((fameRanking.data), i, other);
				}
			}
		}
	}

	public final void readActorSlots(DataInputStream stream) throws IOException {
		// A negative count makes the array allocation throw. Each record is 7 unsigned bytes
		// followed by 8 ints, which is 39 bytes.
		short count = stream.readShort();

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
			stats[index] += deltas[i][1];
		}
		// The view refreshes only while dirtyFlag is clear.
		if (!dirtyFlag)
			unlockReady(false);

	}

	public final void applyRecord(Object data) {
		int[] values = (int[]) data;
		// The first three values are always used. A fourth, if present, is reported through
		// onProgress2 with kind 5.
		setSlotLimits(values[0], values[1], values[2]);
		if (values.length > 3)
			onProgress2(5, values[3]);
	}

	public final void applyBonus(int slot) {
		selectedSlot = slot;

		resetPage();

		// Flag 4 is cleared on every army before the panel opens.
		for (int i = 0; i < armies.length; i++) {
			armies[i].setFlag(4, false);
		}
		activePanel = findActorByKind(21);
		panelOpen = true;
		// Only slot 4 also moves the panel toward the first army's second waypoint.
		if (4 != selectedSlot)
			return;
		activePanel.speed = activePanel.heading;
		MainCanvas.copyPoint(activePanel.lastPos, activePanel.position);
		activePanel.setMoveModeTo(1, armies[0].waypoints[1][0],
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
		return 25 * jobTable[day][19] * bonusValues[day];
	}

	public final void onExit() {
		// Resources and the sound player are released before the superclass exit runs.
		clearRefs();
		SoundPlayer.releasePlayer();
		super.onExit();
	}

	public final void clearRefs() {
		hiddenFlags = null;
		slotValues = null;
		hitTarget = null;
		effectPool = null;
		commandOffsets = null;
		script = null;
		idPool = null;
		// Clearing autoSave stops releaseId from using idPool now that it is null.
		autoSave = false;
	}

    public final void drawPendingMessage(Surface g) {
        // The head message is drawn only while isMessageShown reports false; the queue is left as
        // it is.
        if (messageQueue != null && !messageQueue.isEmpty()) {
            if (!isMessageShown()) {
                drawMessage(g, (String) messageQueue.elementAt(0), messageStyle);
            }
            return;
        }
    }

    /** Draws one entry of the layer stack by its screen id. */
    private final void drawScreenLayer(Surface g, int layer, Object data) {
        switch (layer) {
            case 0:
                drawMainScreen(g);
                return;
            // Ids 1 and 13 share the list panel; id 7 and any unknown id fall to the default and
            // draw nothing.
            case 1:
            case 13:
                drawListPanel(g);
                return;
            case 2:
                drawOrganizer(g);
                return;
            case 3:
                drawClockPanel(g);
                return;
            case 4:
                drawChoiceMenu(g, data);
                return;
            case 5:
                drawShop(g);
                return;
            case 6:
                drawHud(g);
                return;
            case 8:
                drawDialogFrame(g);
                return;
            case 9:
                drawInfoPanel(g);
                return;
            case 10:
                drawResultScreen(g);
                return;
            case 11:
                paintOverview(g);
                return;
            case 12:
                drawStatsPanel(g);
                return;
            case 14:
                drawTransition(g);
                return;
            case 15:
                drawLoadingScreen(g);
                return;
            case 16:
                drawMapOverlay(g);
                return;
            case 17:
                drawScrollList(g);
                return;
            case 18:
                drawCredits(g);
                return;
            case 19:
                drawTitlePanel(g);
                return;
            case 20:
                drawNotice(g);
                return;
            default:
                return;
        }
    }

    public final void refreshGroups() {
        // Group 3 is activated once for each time groupPending is set, while groups 4 and 5 are
        // activated on every call.
        if (!groupsEnabled) {
            return;
        }
        if (groupPending) {
            groupPending = false;
            activateGroup((byte) 3);
        }
        activateGroup((byte) 4);
        activateGroup((byte) 5);
    }

    public final void updateMenuInput(int time) {
        // In mode 1 with currentState 17, sound 15 is queued again when it has stopped; the 100 ms
        // sleep blocks the calling thread before it is queued.
        if (flagB == 1 && currentState == 17 && !SoundPlayer.isPlaying(15) && MainCanvas.soundOn) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {}
            SoundPlayer.pendingTrack = 15;
        }
        // A screen open over the title takes the keys itself.
        if (hasOpenDialog()) {
            return;
        }
        // With stats the cursor moves over counter() with no filter; otherwise it moves over the
        // title's list, layout, with menuEntryFlags[13] as the filter (its rows are menuEntries[13], as
        // drawRow paints them).
        if (hasStats()) {
            moveSelection(counter(), null, time);
        } else {
            moveSelection(layout, menuEntryFlags[13], time);
        }
        if (MainCanvas.wasKeyPressed(-8)) {
            handleCommand(22);
        }
    }

    public final void finishSequence() {
        // Only sequence 1 has a finishing action; every call ends by resetting menuScrollId to 0.
        switch (menuScrollId) {
            case 1:
                resetTimers();
                Actor.setFlagAll(2, true);
                advanceHour();
                queueEvent(0, -1, 37, 0, 0);
                break;
            default:
                break;
        }
        menuScrollId = 0;
    }

    /** Steps the timed button sequence; state[4] is the phase, state[5] the elapsed time. */
    public final int processAnimation(int elapsed, int[] state) {
        // Time accumulates in state[5] and nothing happens until it reaches the delay in state[8];
        // with a delay of 1000 and calls of 400 ms, the first two return 0 and the third, at 1200,
        // goes on.
        state[5] += elapsed;
        if (state[5] < state[8]) {
            return 0;
        }
        // When the flag bit is set and the time past the delay exceeds getMaxLevel, the phase is
        // forced to 5 whatever it was, so the sequence ends as a failure.
        if ((taskFlags & 0x200000) != 0 && state[5] - state[8] > getMaxLevel()) {
            state[4] = 5;
        }
        switch (state[4]) {
            // Phase 1 runs checkLevelUp once and moves to phase 2 on the same call.
            case 1:
                checkLevelUp();
                state[4]++;
                break;
            case 2:
                // Every button code except the last is checked, and the first one pressed decides:
                // if its slot in state matches getCurrentEntry the phase becomes 3, otherwise the
                // key is kept in state[7] and the phase becomes 4. The break leaves only the for
                // loop.
                for (int key = 0; key < keyCodes.length - 1; key++) {
                    if (MainCanvas.wasKeyPressed(keyCodes[key])) {
                        if (state[key] == getCurrentEntry()) {
                            state[4] = 3;
                            break;
                        }
                        state[7] = key;
                        state[4] = 4;
                        break;
                    }
                }
                break;
            case 3:
                {
                    // The last argument passes difficultyFlag + 1 only for sequence 1, and 0 for
                    // any other.
                    instance.queueEvent(10, -1, getCurrentEntry(), getRound() + 1, 1 == menuScrollId ? difficultyFlag + 1 : 0);
                    incrementSteps();
                    advanceStep(false);
                    if (1 == menuScrollId) {
                        dispatchCallById(11);
                        dispatchCallById(13);
                    }
                    return 1;
                }
            case 4:
                // Phase 4 waits until state[6] has collected 500 ms before moving to phase 5.
                if (state[6] < 500) {
                    state[6] += elapsed;
                    break;
                }
                state[4] = 5;
                break;
            case 5:
                // Returns 0 while the sequence is still running, 1 from phases 3, 6 and 7, and 2
                // from phase 5.
                if (1 == menuScrollId) {
                    dispatchCallById(11);
                    dispatchCallById(13);
                    queueEvent(0, -1, 90, 0, 0);
                    queueEvent(0, -1, 93, getRound() + 1, difficultyFlag + 1);
                    advanceStep(true);
                } else {
                    queueEvent(0, -1, 46, 0, 0);
                }
                Actor.setFlagAll(2, true);
                return 2;
            case 6:
                Actor.setFlagAll(2, true);
                if (1 == menuScrollId) {
                    queueEvent(0, -1, 93, getRound(), difficultyFlag + 1);
                }
                return 1;
            case 7:
                dispatchCallById(11);
                Actor.setFlagAll(2, true);
                return 1;
            default:
                break;
        }
        return 0;
    }

    public final void scrollList() {
        // atEnd is 1 when the last page is already visible, or when there is no list; it is worked
        // out before this call's scroll.
        int atEnd = 1;
        if (scrollLines != null) {
            if (firstScrollLine + pageSize < scrollLines.size()) {
                atEnd = 0;
            }
            if (MainCanvas.wasGameActionPressed(UP)) {
                // UP pages back, clamped at 0: with pageSize 10 and firstScrollLine 5 the result
                // is 0.
                firstScrollLine = firstScrollLine - pageSize >= 0 ? firstScrollLine - pageSize : 0;
            } else if (MainCanvas.wasGameActionPressed(DOWN) || MainCanvas.wasGameActionPressed(FIRE) || MainCanvas.wasKeyPressed(-7)) {
                // Paging forward stops on the last page: with 25 lines and pageSize 10, 10 moves
                // to 20, and at 20 the test 30 < 25 fails, so it stays.
                firstScrollLine = atEnd != 0 ? firstScrollLine : firstScrollLine + pageSize;
            }
        }
        // FIRE closes the list only after scrollTimer reaches 1000 and only when the last page
        // was already showing; on an earlier page the same key scrolls instead.
        if (scrollTimer >= 1000 && atEnd != 0 && MainCanvas.wasGameActionPressed(FIRE)) {
            super.resetState();
            resetMenu();
            onDialogClosed(currentState);
        }
    }

    public final void resetMenu() {
        // popCall and the clearing of drawAllLayers happen on every call; the rest happens only in
        // demo mode.
        popCall();
        drawAllLayers = false;
        overlayLevel = 0;
        if (!demoMode) {
            return;
        }
        // demoMode is cleared before the reload steps, so they run once per demo.
        demoMode = false;
        clearButtons();
        clearEntityFlags();
        loadMapConfig();
        queueEvent(0, -1, 23, 0, 0);
        queueEvent(1, -1, 6, 1, 0);
    }

    public final void handleAction(int delta, Object data) {
        // data must be an Object[] whose element 0 is the menu int array; menu[2] selects the menu
        // kind below.
        int[] menu = (int[]) ((Object[]) data)[0];
        int row = handleMenuInput(delta, menu);
        // handleMenuInput returns -1 when no row was chosen on this call, and the menu then stays
        // open.
        if (-1 == row) {
            return;
        }
        // The row is mapped through getItemRow to an item id, so the cases test ids such as 7 and
        // 8, not positions.
        int choice = getItemRow(menu)[row];
        switch (menu[2]) {
            case 7:
                if (37 == choice) {
                    setConsumeRemaining((byte) 1);
                    break;
                }
                setConsumeRemaining((byte) 0);
                break;
            case 8:
                if (7 == choice) {
                    saveToRecordStore();
                }
                // Each subMode branch closes the menu and returns, so the popCall at the end of
                // the method is not reached twice.
                switch (subMode) {
                    case 1:
                        MainCanvas.quitGame();
                        popCall();
                        return;
                    case 2:
                        if (8 == choice) {
                            resetAll();
                            resetStats();
                            loadSave();
                        }
                        enterState(17, null);
                        // The title starts with no screen open: the question and the in-game
                        // menu under it close.
                        clearPendingCalls();
                        return;
                    default:
                        popCall();
                        return;
                }
            case 9:
                if (7 == choice) {
                    // A nonzero subMode reopens a menu through dispatchAction(4, {8, subMode, {9,
                    // 0}}) after closing the current one, and returns early.
                    if (subMode != 0) {
                        popCall();
                        Object[] args = new Object[3];
                        args[0] = new Integer(8);
                        args[1] = new Integer(subMode);
                        int[] nextMenu = new int[2];
                        nextMenu[0] = 9;
                        args[2] = nextMenu;
                        dispatchAction(4, args);
                        return;
                    }
                    MainCanvas.quitGame();
                }
                break;
            case 10:
                if (7 == choice) {
                    MainCanvas.toggleSound();
                }
                break;
            case 11:
                if (7 == choice) {
                    clearCaches();
                }
                break;
            default:
                break;
        }
        popCall();
    }

    /** Process digit key input for text entry. Cycles through characters on repeated presses. */
    public final void handleDigitKey(int keyCode) {
        // Digit keys are ignored unless inputActive is set.
        if (!inputActive) {
            return;
        }
        switch (keyCode) {
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                {
                    // Key codes 48 to 57 are the characters '0' to '9'; the key's character set
                    // comes from stringAt(50) for '0' through stringAt(59) for '9'.
                    String chars = stringAt(50 + (keyCode - KEY_NUM0));
                    // Pressing the same key again while a character is pending cycles through that
                    // key's set, comparing in upper case; with a set of length 3 and the pending
                    // character at index 2, (2 + 1) % 3 wraps to index 0, and a character not
                    // found restarts at index 0.
                    if (keyCode == this.lastDigitKey && currentChar != '\0' && 1 < chars.length()) {
                        int index = chars.indexOf(Character.toUpperCase(currentChar));
                        currentChar = foldChar(chars, -1 == index ? 0 : (index + 1) % chars.length());
                    } else {
                        // A new key first commits the pending character, then starts the new key's
                        // first character only while the buffer is below charCount.
                        commitChar();
                        if (inputBuffer.length() < charCount) {
                            currentChar = foldChar(chars, 0);
                        }
                    }
                    this.lastDigitKey = keyCode;
                    // drawInputLine times its blink of the pending character from this value.
                    lastInputTime = super.currentTimeMillis();
                    return;
                }
            default:
                return;
        }
    }

    private final void buildFocusImage() {
        // Requires avatar to be set; focusImage is rebuilt in scratchSurface from the figure's look,
        // its frame for angle 0 and colorTable.
        focusImage = MainCanvas.buildCompositeImage(scratchSurface, computeTileColor(avatar.extraData, 0, avatar.frameForAngle(0), 0), colorTable, 0);
    }

    public final void handleGateInput(int time) {
        // With a message open the cursor moves over its lines (entryTextLayout), otherwise over panelLayout.
        if (entryTextShown) {
            moveLight(entryTextLayout, time);
            if (MainCanvas.wasKeyPressed(-6) && 17 == MainCanvas.softKeyIds[1]) {
                // With -6 held and softKeyIds[1] equal to 17, the message at panelLayout[13] in
                // effectList supplies, through its field 5, the id of the event that is accepted;
                // resetInput then keeps the same key from acting again.
                findEntity(((int[]) effectList.elementAt(panelLayout[13]))[5]).active = true;
                refreshEntries();
                super.resetInput();
                return;
            }
        } else {
            moveLight(panelLayout, time);
        }
    }

    public final void moveCursor(int time) {
        // Only moves the cursor, over the same list handleGateInput picks; nothing is drawn here.
        if (entryTextShown) {
            moveLight(entryTextLayout, time);
            return;
        }
        moveLight(panelLayout, time);
    }

    public final void handleOptionsInput(int time) {
        // While mode 3 is on, the cursor moves over layout until -6 or -8 is held or FIRE
        // is pressed; that resets optionIndex to 0, turns mode 3 off and refreshes the menu.
        if (isModeActive(3)) {
            if (!MainCanvas.wasKeyPressed(-6) && !MainCanvas.wasKeyPressed(-8) && !MainCanvas.wasGameActionPressed(FIRE)) {
                moveLight(layout, time);
                return;
            }
            this.optionIndex = 0;
            deactivateMode(3);
            refreshMenu();
            return;
        }
        int previous = this.optionIndex;
        if (MainCanvas.wasGameActionPressed(LEFT)) {
            this.optionIndex = Math.max(0, this.optionIndex - 1);
        } else if (MainCanvas.wasGameActionPressed(RIGHT)) {
            // LEFT and RIGHT move optionIndex down and up, clamped to the four options 0 to 3.
            this.optionIndex = Math.min(this.optionIndex + 1, 3);
        } else if (MainCanvas.wasKeyPressed(-6) || MainCanvas.wasKeyPressed(-8) || MainCanvas.wasGameActionPressed(FIRE)) {
            // -6, -8 or FIRE runs the option under the cursor; option 0 calls startNew.
            switch (this.optionIndex) {
                case 0:
                    startNew();
                    break;
                case 1:
                    startChapter();
                    break;
                case 2:
                    openSettings();
                    break;
                case 3:
                    openHelp(new Object[]{new Integer(0)});
                    break;
                default:
                    break;
            }
        } else if (MainCanvas.wasKeyPressed(-7)) {
            // -7 resets input and closes the menu.
            super.resetInput();
            popCall();
        }
        // The menu is refreshed only when the index changed on this call.
        if (this.optionIndex != previous) {
            refreshMenu();
        }
    }

    public final void drawFrame(Surface g) {
        int size = actionStack.size();
        // An empty stack returns here, which also keeps the scan below from reading index -1.
        if (size == 0) {
            return;
        }
        int index = size;
        if (drawAllLayers) {
            // From the top the scan stops at the first layer with flag bit 1 set, or at 0. With
            // flags 0,1,0 from the bottom it checks index 2, stops at 1, and draws layers 1 and 2;
            // with flags 1,0,0 it reaches 0 and draws all three. Layer 0 is drawn whenever the
            // scan reaches it, whatever its flag.
            index = 0;
        } else {
            // start from the topmost layer flagged as covering the whole screen
            while ((((Integer) ((Object[]) actionStack.elementAt(--index))[1]).intValue() & 1) == 0 && index > 0) {}
        }
        for (; index < size; index++) {
            drawScreenLayer(g, ((Integer) ((Object[]) actionStack.elementAt(index))[0]).intValue(), ((Object[]) actionStack.elementAt(index))[2]);
        }
    }

    public final void drawListPanel(Surface g) {
        if (messageIndex == -1) {
            return;
        }
        g.setColor(7578054);
        g.fillRect(0, 240, 240, 80);
        g.setColor(6908847);
        g.fillRect(0, 241, 240, 12);
        String label;
        if (-1 != messageTarget) {
            label = optionLabels[messageTarget];
        } else {
            label = buildLabelText();
        }
        // Shows the chosen option label, or the default when messageTarget is -1.
        MainCanvas.drawText(g, label, 1, 120, 247, Graphics.VCENTER | Graphics.HCENTER, 16770412);
        drawPortrait(g, messageTarget, 8968054, 16777215, 4, 260, 19, 23);
        int lineHeight = MainCanvas.fontHeight(3);
        for (int line = dialogFirst; line < dialogLast; line++) {
            MainCanvas.drawText(g, (String) dialogLines.elementAt(line), 3, 25, 256 + lineHeight * (line - dialogFirst), Graphics.TOP | Graphics.LEFT, 16777215);
        }
        // linesPerPage is how many lines fit in 46 pixels, and totalLines rounds the line count up
        // to whole pages. With a line height of 15 that gives 3 lines per page; 7 lines make ((6 /
        // 3) + 1) * 3 = 9, so the thumb covers 44 * 3 / 9 of the track. The arrows show only when
        // there is more above or below.
        int linesPerPage = 46 / lineHeight;
        int totalLines = ((dialogLines.size() - 1) / linesPerPage + 1) * linesPerPage;
        paintBars(g, 231, 258, 302, 258 + dialogFirst * 44 / totalLines, 258 + (dialogFirst + linesPerPage) * 44 / totalLines, true, dialogFirst > 0, dialogLast < dialogLines.size());
        g.setColor(6908847);
        g.fillRect(0, 306, 240, 13);
        g.setColor(12575995);
        g.fillRect(0, 240, 240, 1);
        g.fillRect(0, 319, 240, 1);
    }

    public final void drawOverlay(Surface g) {
        if (isOverlayVisible()) {
            drawMessages(g);
        }
    }

    /** Shows a blinking icon over the player for scheduled events due within two hours. */
    public final void drawAlarmIcons(Surface g) {
        if (player == null) {
            return;
        }
        // Nothing is drawn while isBusy or the overlay is showing.
        if (!isBusy() && !isOverlayVisible()) {
            for (int event = 0; event < eventIds.length; event++) {
                // Only events with flag bit 4 are checked, and within them only slots of type 4.
                if ((eventFlags[event] & 4) != 0) {
                    for (int slot = 0; slot < eventSchedules[event].length; slot++) {
                        if (4 == eventSchedules[event][slot][0]) {
                            int startTime = eventSchedules[event][slot][4];
                            long timeOfDay = currentTime % 86400000L;
                            // Time until the start wraps past midnight. With a start of 1000000
                            // and a time of day of 86000000, it is 86400000 + 1000000 - 86000000 =
                            // 1400000, below the 7200000 limit, so the icon shows while eventState
                            // is 0.
                            if ((startTime < timeOfDay ? 86400000L + startTime - timeOfDay : startTime - timeOfDay) < 7200000L && eventState(event) == 0) {
                                int[] frames = {-1, 5400, eventSchedules[event][slot][5]};
                                // Every 500 ms the frame steps through -1 (nothing), sprite 5400
                                // and the slot's own sprite, so the icon blinks; the sprite is
                                // drawn 70 pixels above the player.
                                int icon = frames[Math.abs((int) (MainCanvas.frameTime / 500L)) % frames.length];
                                if (-1 != icon) {
                                    MainCanvas.drawSprite(g, icon, mixSumArray(player.position), computeStat(player.position) - 70);
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
    }

    public final void drawTaskBubble(Surface g) {
        if (taskParams == null) {
            return;
        }
        // Nothing is drawn while taskDelay is positive or when findItem finds no actor for
        // taskTargetId.
        if (taskDelay > 0) {
            return;
        }
        Actor actor = findItem(taskTargetId);
        if (actor == null) {
            return;
        }
        // The low 4 bits pick a pair of signed byte offsets from bubbleOffsets, and fillPosition
        // writes the actor's position into the shared screenPos.
        int direction = taskFlags & 0xf;
        actor.fillPosition(screenPos, 1);
        int halfWidth = actor.template.offsetX >> 12;
        byte offsetX = bubbleOffsets[direction * 2];
        byte offsetY = bubbleOffsets[direction * 2 + 1];
        // Each nonzero offset is pushed outward by the half width, extent shifted right by 12. An
        // offset of -10 with a half width of 8 gives base - 18; an offset of 0 adds nothing,
        // because signum is 0.
        int x = screenPos[0] + offsetX + MainCanvas.signum(offsetX) * halfWidth;
        int y = screenPos[1] + offsetY + MainCanvas.signum(offsetY) * halfWidth;
        drawLayer(g, taskType, taskParams, x, y);
    }

    public final void drawLayer(Surface g, int layerIndex, int[] entryData, int x, int y) {
        // Only layers 1 and 6 have a drawing; any other value draws nothing.
        switch (layerIndex) {
            case 1:
                drawStack(g, entryData, x, y);
                return;
            case 6:
                drawBar(g, entryData, x, y);
                return;
            default:
                return;
        }
    }

    public final void drawInfoPanel(Surface g) {
        g.setColor(7578054);
        g.fillRect(0, 221, 240, 99);
        g.setColor(6908847);
        g.fillRect(0, 222, 240, 13);
        g.fillRect(0, 306, 240, 13);
        g.setColor(12575995);
        g.fillRect(0, 221, 240, 1);
        g.fillRect(0, 319, 240, 1);
        // Uses counter() or statsLayout, following the same hasStats test as updateMenuInput.
        if (hasStats()) {
            drawList(counter(), g);
        } else {
            drawList(statsLayout, g);
        }
        MainCanvas.drawText(g, menuHeadings[12], 2, 120, 235, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
    }

    public final void drawScrollList(Surface g) {
        g.setColor(7578054);
        g.fillRect(0, 0, 240, 320);
        g.setColor(6908847);
        g.fillRect(1, 4, 239, 28);
        g.fillRect(0, 305, 240, 14);
        g.setColor(12575995);
        g.drawLine(0, 319, 240, 319);
        drawCenteredText(g, title);
        int h = MainCanvas.fontHeight(3);
        // With no lines, only the frame and title are drawn.
        if (scrollLines == null) {
            return;
        }
        // linesPerPage is the number of lines that fit in 256 pixels, and totalLines rounds the
        // line count up to a multiple of linesPerPage for the thumb; the bar appears only when the
        // lines are taller than 256 pixels. Lines are drawn from firstScrollLine up to pageSize of
        // them, never past the end.
        int end = Math.min(scrollLines.size(), this.firstScrollLine + pageSize);
        int linesPerPage = 256 / h;
        int totalLines = ((scrollLines.size() - 1) / linesPerPage + 1) * linesPerPage;
        if (scrollLines.size() * h > 256) {
            paintBars(g, 232, 44, 287, 44 + this.firstScrollLine * 243 / totalLines, 44 + (this.firstScrollLine + linesPerPage) * 243 / totalLines, true, false, false);
        }
        for (int i = this.firstScrollLine; i < end; i++) {
            MainCanvas.drawText(g, (String) scrollLines.elementAt(i), 3, 10, 37 + (i - this.firstScrollLine) * h, Graphics.TOP | Graphics.LEFT, 0);
        }
    }

    public final void drawInputLine(Surface g) {
        int x = 0;
        int y = 284;
        // The frame is drawn only while text entry is active.
        if (inputActive) {
            g.setColor(16777215);
            g.drawRect(x, y, 240, 15);
        }
        x += 4;
        int textY = y + (15 - MainCanvas.fontHeight(3)) / 2;
        MainCanvas.drawText(g, inputText, 3, x, textY, Graphics.TOP | Graphics.LEFT, 0);
        int caretX = x + MainCanvas.stringWidth(3, inputText);
        if (currentChar != '\0') {
            // The pending character blinks with a 200 ms period counted from the last key press,
            // so it is visible in the first 200 ms after a press.
            if ((super.currentTimeMillis() - lastInputTime) / 200L % 2L == 0L) {
                MainCanvas.drawText(g, String.valueOf(currentChar), 3, caretX, textY, Graphics.TOP | Graphics.LEFT, 0);
            }
            // The caret moves past the pending character even while it is hidden, so the caret
            // does not jump between blink phases.
            caretX += MainCanvas.getFont(3).getCharWidth(currentChar);
        }
        if (isPaused()) {
            MainCanvas.fontHeight(3);
            g.setColor(0);
            // The caret line blinks every 500 ms while isPaused holds.
            if (super.currentTimeMillis() / 500L % 2L == 0L) {
                g.drawLine(caretX + 1, 286, caretX + 1, 295);
            }
        }
    }

    /** Draws a label, a "value/100" text and a progress bar for cardTable[row][col]. */
    public final void drawPercentBar(Surface g, int row, int col, int labelId, int labelFont, int labelX, int labelY, int labelAnchor, int labelColor, int valueId, int valueFont, int valueX,
            int valueY, int valueAnchor, int valueColor, int barX, int barY, int barWidth, int barHeight) {
        MainCanvas.drawText(g, stringAt(labelId), labelFont, labelX, labelY, labelAnchor, labelColor);
        // The value is formatted as cardTable[row][col] out of 100 using the string at
        // valueId.
        MainCanvas.drawText(g, MainCanvas.formatString(stringAt(valueId), new Object[]{new Integer(cardTable[row][col]), new Integer(100)}), valueFont, valueX, valueY, valueAnchor, valueColor);
        g.setColor(11643582);
        g.fillRect(barX, barY, barWidth, barHeight);
        g.setColor(16777215);
        // The fill width scales with the value: a bar 120 wide at 45 fills 120 * 45 / 100 = 54
        // pixels.
        g.fillRect(barX, barY, barWidth * cardTable[row][col] / 100, barHeight);
    }

    public final void drawOrganizer(Surface g) {
        g.setColor(3556696);
        g.fillRect(0, 0, 240, 320);
        int tabColor = 7176083;
        // While mode 2 is on, a fixed colour and its list are shown; otherwise each tab 0
        // to 3 has its own tab colour.
        if (!isModeActive(2)) {
            switch (currentTab) {
                case 0:
                    tabColor = 6327722;
                    break;
                case 1:
                    tabColor = 5741925;
                    break;
                case 2:
                    tabColor = 9475192;
                    break;
                case 3:
                    tabColor = 9537188;
                    break;
                default:
                    break;
            }
        } else {
            tabColor = 7966102;
        }
        g.setColor(7176083);
        g.fillRect(8, 8, 224, 25);
        g.setColor(tabColor);
        g.fillRect(8, 33, 224, 253);
        if (!isModeActive(2)) {
            // Tabs are 40 pixels wide from x 8, so tab 2 highlights 88 to 127; the outline on the
            // left is skipped for tab 0, where it would have no length.
            int pos = 8 + currentTab * 40;
            g.fillRect(pos, 8, 40, 25);
            g.setColor(12440541);
            if (currentTab != 0) {
                g.drawLine(8, 33, pos - 1, 33);
            }
            g.drawLine(pos + 40 - 1, 33, 231, 33);
            g.drawLine(pos, 8, pos + 40 - 1, 8);
            g.drawLine(pos + 40 - 1, 8, pos + 40 - 1, 32);
        }
        g.setColor(0);
        g.fillRect(8, 287, 224, 2);
        g.fillRect(8, 6, 224, 2);
        g.setColor(5201775);
        g.fillRect(8, 289, 224, 2);
        g.setColor(4936280);
        g.fillRect(8, 0, 224, 6);
        MainCanvas.drawSprite(g, 5435, 8, 8);
        // The title comes from string 138 while mode 2 is on, or from 134 + currentTab for a tab.
        MainCanvas.drawText(g, stringAt(isModeActive(2) ? 138 : 134 + currentTab), 1, 13, 45, Graphics.VCENTER | Graphics.LEFT, 16438955);
        MainCanvas.drawText(g, stringAt(0), 3, 120, 320, Graphics.BOTTOM | Graphics.HCENTER, 16764006);
        if (isModeActive(2)) {
            MainCanvas.fillRectOutlined(g, 15594232, 7966102, 10, 57, 220, 226);
            drawList(confirmOptions, g);
            return;
        }
        // Two strings are drawn: the date from dayIndex and hourIndex (the month), then the time
        // of day from currentHour and currentMinute.
        MainCanvas.drawText(g, formatDate(dayIndex, hourIndex, -1, -1), 3, 200, 34, Graphics.TOP | Graphics.HCENTER, 0);
        MainCanvas.drawText(g, formatDate(-1, -1, currentHour, currentMinute), 3, 200, 42, Graphics.TOP | Graphics.HCENTER, 0);
        switch (currentTab) {
            case 0:
                drawProfileTab(g);
                return;
            case 1:
                drawInventoryTab(g);
                return;
            case 2:
                drawRecordTab(g);
                return;
            case 3:
                drawSystemTab(g);
                return;
            default:
                return;
        }
    }

    public final void startNew() {}

    public final void drawSlotPanel(Surface g) {
        drawFrame(g, 5, 69, 230, 230, 1, 16777215, -1, 0);
        drawList(layout, g);
    }

    public final void drawComparePanel(Surface g) {
        drawFrame(g, 5, 69, 230, 230, 1, 16777215, -1, 0);
        // The left item uses compareValues[0], labels 0 and 1, bonus [6] and icon [7]; the right
        // item uses [8], labels 2 and 3, bonus [14] and icon [15].
        MainCanvas.drawSprite(g, compareValues[0], 64, 133);
        MainCanvas.drawSprite(g, compareValues[8], 176, 228);
        drawCompareIcons(g);
        drawFrame(g, 112, 109, 100, 23, 1, 16777215, 11338011, 0);
        MainCanvas.drawText(g, compareLabels[0], 3, 161, 110, Graphics.TOP | Graphics.HCENTER, 16777215);
        MainCanvas.drawText(g, compareLabels[1], 3, 161, 110 + MainCanvas.fontHeight(3), Graphics.TOP | Graphics.HCENTER, 16777215);
        MainCanvas.drawText(g, new StringBuffer().append(stringAt(146)).append(" +").append(compareValues[6]).toString(), 3, 167, 139, Graphics.VCENTER | Graphics.HCENTER, 16702722);
        MainCanvas.drawSprite(g, 3858, 147, 154);
        drawFrame(g, 188, 146, 24, 17, 1, 16777215, 11338011, 0);
        MainCanvas.drawSprite(g, compareValues[7], 200, 154);
        drawFrame(g, 28, 205, 100, 23, 1, 16777215, 11338011, 0);
        MainCanvas.drawText(g, compareLabels[2], 3, 78, 206, Graphics.TOP | Graphics.HCENTER, 16777215);
        MainCanvas.drawText(g, compareLabels[3], 3, 78, 206 + MainCanvas.fontHeight(3), Graphics.TOP | Graphics.HCENTER, 16777215);
        MainCanvas.drawText(g, new StringBuffer().append(stringAt(146)).append(" +").append(compareValues[14]).toString(), 3, 72, 235, Graphics.VCENTER | Graphics.HCENTER, 16702722);
        MainCanvas.drawSprite(g, 3858, 93, 249);
        drawFrame(g, 28, 241, 24, 17, 1, 16777215, 11338011, 0);
        MainCanvas.drawSprite(g, compareValues[15], 40, 249);
    }

    public final void moveLight(int[] list, int time) {
        // The same cursor movement as moveSelection, with no filter.
        moveSelection(list, null, time);
    }

    /** Moves the cursor of a list: list[0] is the item count, list[13] the current index. */
    public final void moveSelection(int[] list, int[] filter, int time) {
        // A list with no items is left alone, slot 14 included.
        if (list[0] <= 0) {
            return;
        }
        // The index from before this call is kept in slot 14.
        list[14] = list[13];
        // When bit 1 of the flags in slot 12 is set, each step moves list[16] items at a time and
        // is paged; otherwise it moves one item.
        boolean paged = (list[12] & 1) != 0;
        int step = !paged ? 1 : list[16];
        if (MainCanvas.wasGameActionPressed(UP)) {
            list[13] = wrapIndex(list[13], list[0], -step, filter, paged);
        } else if (MainCanvas.wasGameActionPressed(DOWN)) {
            list[13] = wrapIndex(list[13], list[0], step, filter, paged);
        } else if (MainCanvas.wasGameActionPressed(FIRE)) {
            dispatchAction(list[13]);
        }
        // updateScroll runs on every call, even when no key was pressed.
        updateScroll(list, filter);
    }

    /**
     * Builds a type-6 TimelineEvent for slot, using actorRows[day] as the reward row and storing
     * day in event.flag. Reward columns 7, 8 and 9 are checked in that order and only the first
     * positive one picks the subtype. Column 10 may move the event to another slot, and columns 3
     * to 6 adjust stats. It returns false when a guard or an empty candidate list stops it, and
     * true once the event is registered.
     */
    public final boolean scheduleEvent(int eventType, int day,
    int slot)
    {
    	int [] ability = this.cardTable[slot];
        int[] condition = this.requirements[slot];
        int[] reward = this.actorRows[day];
    	// These are defaults; the branches below overwrite duration and may shift startTime.
    	TimelineEvent event = new TimelineEvent();
        event.type = 6;
        event.index = (byte)slot;
        event.startTime = GameEngine.currentTime;
        event.duration = GameEngine.secondsToMillis(604800);
        event.active = true;
        event.flag = (byte)day;
        // Collects other slots whose requirement level (column 3) is at least this slot's level
        // and that are not active; entries has room for every slot. A column-10 row without one
        // is refused before the guards and counters below are touched.
        int[] entries = new int[this.cardTable.length];
        int count = 0;
        for (int i=0; i<this.cardTable.length; ++i) {
            if (i != slot && this.requirements[i][3]>=condition[3] && !isActive(i))
                entries[count++] = i;
        }
        if (reward[10]>0 && count<=0)
            return false;
        if (reward[7]>0) {
            // blinkFlag is set just below, so a second row with column 7 positive is refused while
            // the flag is still set.
            if (blinkFlag)
                return false;
            blinkFlag = true;
            event.subtype = 6;
            event.duration = GameEngine.toMillis(reward[7],0,0,0);
            // Moves startTime to the point 28800001 ms into its 86400000 ms period. For example, a
            // remainder of 10000000 adds 18800001. A remainder above 28800000 makes the added
            // amount negative, so the time moves back within the same period.
            event.startTime += 28800000L-event.startTime % 86400000L+1L;
            event.startTime += GameEngine.toMillis(1,0,0,0);
        }else if (reward[8]>0) {
            if (hasFinished)
                return false;
            hasFinished = true;
            event.subtype = 3;
            event.duration = GameEngine.toMillis(reward[8],0,0,0);
            // Same alignment as the column-7 branch but without the +1, so this subtype lands
            // exactly 28800000 ms into the period.
            event.startTime += 28800000L-event.startTime % 86400000L;
            event.startTime += GameEngine.toMillis(1,0,0,0);
        }else if (reward[9] >0) {
            if (rowCounts[22]>0)
                return false;
            // the index only advances when no effect was removed at it
            int i=0;
            while (i<allEntities.size()) {
                TimelineEvent other= (TimelineEvent)allEntities.elementAt(i);
                // Matches earlier type-6 events whose day row (kept in flag) also had column 9
                // positive, which are the events this same branch created.
                if (other.type==6&&actorRows[other.flag][9]>0) {
                    removeEffect(other.targetId);
                    continue;
                }
                i++;
            }
            event.duration = GameEngine.toMillis(1000,0,0,0);
            // Setting rowCounts[22] here makes the check at the top of this branch refuse further
            // column-9 events until something clears it.
            for (i=22; i<=26; i++)
                rowCounts[i] = 1;
        }
        if (reward[10]>0) {
            // The chosen slot is reserved and replaces slot in the event, but queueMessage below
            // still receives the original slot.
            int picked = entries[MainCanvas.nextRandomBounded(count)];
            markItem(picked);
            event.index = (byte)picked;
        }
        adjustAttribute(1,reward[3]);
        adjustAttribute(2,reward[4]);
        adjustAttribute(3,reward[5]);
        adjustAttribute(4,reward[6]);
        // registerEntity runs before queueMessage, which reads event.targetId.
        registerEntity(event);
        queueMessage(slot,reward[0],195,event.targetId);
        return true;
    }

    /**
     * Fires queueMessage for every layoutGrid row whose threshold in column 0 lies in [stageReached,
     * newStage), then advances stageReached. For example, with stageReached 2 and newStage 5, rows with
     * thresholds 2, 3 and 4 fire. A later call that starts from 5 does not fire them again.
     */
    public final void setStage(int newStage) {
        for (int i=0;i<layoutGrid.length; i++)
            if (layoutGrid[i][0]>=stageReached && layoutGrid[i][0]<newStage)
                queueMessage(0,layoutGrid[i][1],layoutGrid[i][2],-1);
        stageReached = newStage;
    }

    /**
     * On key -8 still held from the previous frame, or FIRE just pressed, clears input first and
     * then leaves this call with popCall; delta is unused.
     */
    public final void updateDialog(int delta) {
        if (MainCanvas.wasKeyPressed(-8)||MainCanvas.wasGameActionPressed(FIRE)){
            super.resetInput();
            popCall();
        }
    }

    public final void refreshView() {
        finishSequence();
    }

    /**
     * Draws nothing while a dialog is open. State 0 shows drawInfo, and states 1 to 3 share a
     * lower panel with a title bar and headers. In every state drawScrolled is drawn last, so it
     * lies on top.
     */
    public final void paint(Surface g) {
        if (hasOpenDialog())
            return;
        beginOverlay(g);
        switch (talkState) {
            case 0:
                drawInfo(g);
                break;
        	case 1:
            case 2:
            case 3:
                g.setColor(0x73A1C6);
                g.fillRect(0,208,240,109);
                paintTitle(g);
                drawPortrait(g,getSelected(),0x8EE868,0xFFFFFF,3,225,19,24);
                drawHeaders(g);

                // States 1 and 2 show the menu bar and level frame, and state 3 shows the header;
                // all three then paint the info text.
                switch (talkState) {
                    case 1:
                    case 2:
                        drawTabs(g);
                        drawChoiceBar(g);
                        paintInfo(g);
                        break;
                    case 3:
                        paintHeader(g);
                        paintInfo(g);
                        break;
                    default:
                        break;
                }
                g.setColor(0xFFFFFF);
                // The outline height depends on state: 9 for state 1, 23 for state 2 and 36 for
                // state 3.
                switch (talkState) {
                    case 3: g.drawRect(2,252,236,36);break;
                    case 2: g.drawRect(2,265,236,23);break;
                    case 1: g.drawRect(2,253,236,9); break;
                    default: break;
                }
                endOverlay(g);
                return;
            default:
                break;
        }
        endOverlay(g);
    }

    public final void paintTitle(Surface g)
    {
        g.setColor(0xBFE4FB);
        g.fillRect(0,208,240,1);
        g.setColor(0x696BAF);
        g.fillRect(0,209,240,13);
        // Shows the built label text when nothing is selected (getSelected() below 0), otherwise
        // the personNames entry at talkPerson.
        MainCanvas.drawText(g, getSelected()<0 ? buildLabelText() : personNames[talkPerson],
                1, 120,215, Graphics.VCENTER | Graphics.HCENTER,0xFFE76D);
    }

    /**
     * Paints a framed sprite preview with text bars above and below, the lookLines list, a
     * countdown, and either five selectable buttons (matchMode 0) or the selected name and level
     * (matchMode 1).
     */
    public final void paintOverview(Surface g)
    {
        g.setColor(0x74A2C6);
        g.fillRect(0,0,240,27);
        g.setColor(0x686BB0);
        g.fillRect(0,1,240,18);
        g.setColor(0xBFE4FB);
        g.fillRect(0,0,240,1);
        MainCanvas.drawText(g, stringAt(65), 1, 120,10, Graphics.VCENTER | Graphics.HCENTER,0xFFE56A);
        g.setClip(0,0,240,320);
        g.setColor(0x74A2C6);
        g.fillRect(0,242,240,78);
        // This font height sets the bar heights and the line spacing used below.
        int lineHeight = MainCanvas.fontHeight(3);
        g.setColor(0x686BB0);
        g.fillRect(0,254,240,lineHeight);
        g.setColor(0x686BB0);
        g.fillRect(0,306,240,12);
        g.setColor(0xBFE4FB);
        g.fillRect(0,242,240,1);
        g.fillRect(0,319,240,1);
        MainCanvas.drawText(g, stringAt(66), 3, 10,254, Graphics.TOP | Graphics.LEFT,0xFFFFFF);
        MainCanvas.drawText(g, stringAt(68), 3, 234,254, Graphics.TOP | Graphics.RIGHT,0xFFFFFF);
        // Line i is drawn at 255 + (lineHeight-2)*(i+1), so lines overlap by 2 pixels to fit the
        // panel.
        for (int i=0; i<lookLines.size(); ++i)
            MainCanvas.drawText(g, (String)lookLines.elementAt(i), 3, 10,
                255+(lineHeight-2)*(i+1), Graphics.TOP | Graphics.LEFT,0);
        // matchTimeLeft is divided by 1000 and shown as minutes and padded seconds: 125000 gives 125,
        // shown as "2:05".
        int seconds = matchTimeLeft/1000;
        int i = seconds/60, j2 = seconds%60;
        MainCanvas.drawText(g, Integer.toString(i)+":"+(j2<10?"0"+j2:Integer.toString(j2)), 3, 234,
                254+lineHeight, Graphics.TOP | Graphics.RIGHT,0x207E06);
        MainCanvas.fillRectOutlined(g, 0xFFFFFF, 0xDCE4E7, 52,35, 135,88);
        MainCanvas.drawSprite(g, figureSprite, 119, 78);
        // Each frame entry gives one sprite layer. While matchMode is nonzero and key -7 is held,
        // the layer comes from lookTargets at matchLook. Otherwise a non-negative partChoices value is
        // an index into partOptions that gives the real sprite. A value of -1 draws nothing.
        for (i=0; i<partChoices[currentPhaseIndex()].length; ++i) {
            short sprite;
            if (matchMode!=0 && MainCanvas.isKeyHeld(-7))
                sprite = lookTargets[currentPhaseIndex()][matchLook][i][0];
            else {
                sprite = partChoices[currentPhaseIndex()][i][0];
                if (sprite>=0)
                    sprite = partOptions[currentPhaseIndex()][i][sprite][0];
            }
            if (-1!=sprite)
                MainCanvas.drawSprite(g, sprite, 119,78);
        }
        // Resets the palette so the button and text drawing below is not tinted by the sprite
        // layers.
        MainCanvas.paletteIndex = -1;
        switch (matchMode) {
            case 0:
                // Each button is highlighted when matchCursor equals its id; the ids are -1, 3, 4,
                // 1, 2 and 0 in drawing order.
                boolean highlighted = matchCursor==-1;
                g.setColor(highlighted ? 0xB288CF : 0x8A5EA9);
                g.fillRect(175,103,50,25);
                g.setColor(highlighted ? 0xFFFF00 : 0xFFFFFF);
                g.drawRect(175,103,50,25);
                MainCanvas.drawText(g, stringAt(69), 3, 200,115, Graphics.VCENTER | Graphics.HCENTER,(highlighted ? 0xFFFF00 : 0xFFFFFF));
                highlighted = matchCursor==3;
                g.setColor(highlighted ? 0xB288CF : 0x8A5EA9);
                g.fillRect(2,40,61,25);
                g.setColor(highlighted ? 0xFFFF00 : 0xFFFFFF);
                g.drawRect(2,40,61,25);
                j2 = 3;
                MainCanvas.drawTextLines(g, MainCanvas.wrapText(stringAt(70), j2, 61-2), j2,
                        32,52, Graphics.VCENTER | Graphics.HCENTER,(highlighted ? 0xFFFF00 : 0xFFFFFF));
                highlighted = matchCursor==4;
                g.setColor(highlighted ? 0xB288CF : 0x8A5EA9);
                g.fillRect(176,40,61,25);
                g.setColor(highlighted ? 0xFFFF00 : 0xFFFFFF);
                g.drawRect(176,40,61,25);
                j2 = 3;
                MainCanvas.drawTextLines(g, MainCanvas.wrapText(stringAt(71), j2, 61-2), j2,
                        206,52, Graphics.VCENTER | Graphics.HCENTER,(highlighted ? 0xFFFF00 : 0xFFFFFF));
                highlighted = matchCursor==1;
                g.setColor(highlighted ? 0xB288CF : 0x8A5EA9);
                g.fillRect(7,68,55,25);
                g.setColor(highlighted ? 0xFFFF00 : 0xFFFFFF);
                g.drawRect(7,68,55,25);
                j2 = 3;
                MainCanvas.drawTextLines(g, MainCanvas.wrapText(stringAt(72), j2, 55-2), j2,
                        34,80, Graphics.VCENTER | Graphics.HCENTER,(highlighted ? 0xFFFF00 : 0xFFFFFF));
                highlighted = matchCursor==2;
                g.setColor(highlighted ? 0xB288CF : 0x8A5EA9);
                g.fillRect(180,68,51,25);
                g.setColor(highlighted ? 0xFFFF00 : 0xFFFFFF);
                g.drawRect(180,68,51,25);
                j2 = 3;
                MainCanvas.drawTextLines(g, MainCanvas.wrapText(stringAt(73), j2, 51-2), j2,
                        205,80, Graphics.VCENTER | Graphics.HCENTER,(highlighted ? 0xFFFF00 : 0xFFFFFF));
                highlighted = matchCursor==0;
                g.setColor(highlighted ? 0xB288CF : 0x8A5EA9);
                g.fillRect(15,95,49,19);
                g.setColor(highlighted ? 0xFFFF00 : 0xFFFFFF);
                g.drawRect(15,95,49,19);
                MainCanvas.drawText(g, stringAt(74), 3, 39,104, Graphics.VCENTER | Graphics.HCENTER,(highlighted ? 0xFFFF00 : 0xFFFFFF));
                break;
            case 1:
                g.setColor(0x686BB0);
                g.fillRect(0,275,240,lineHeight);
                MainCanvas.drawText(g, stringAt(67),3,10,275,Graphics.TOP | Graphics.LEFT,0xFFFFFF);
                // The percentage and string 75 (computeScore) on the bar's right.
                MainCanvas.drawText(g, resultText,3,234,275,Graphics.TOP | Graphics.RIGHT,0xFFFFFF);
                MainCanvas.drawText(g, selectedName,3,10,275+lineHeight,Graphics.TOP | Graphics.LEFT,0);
                // The level text comes from the string table at 76 plus level.
                MainCanvas.drawText(g, stringAt(76+matchTier),3,234,275+lineHeight,Graphics.TOP | Graphics.RIGHT,0x207E06);
                break;
            default:
                break;
		}
    }

    /**
     * A three-phase state machine driven by elapsed time. Phase 0 lowers animValue to 0, phase 1
     * moves baseRates toward rateTargets, and phase 2 raises animValue back to animTarget and then
     * dispatches call 12.
     */
    public final void updateAnimation(int deltaMs) {
        animStep += deltaMs;
        switch (animState) {
            case 0:
                // animStep is the cumulative time for the phase, so each call subtracts more. With
                // animTarget 60 and calls of 100 ms, the first call subtracts 10 and the second
                // subtracts 20.
                animValue = Math.max(0,animValue-animTarget*animStep/600);
                if (animValue==0){
                    animState++;
                    animStep = 0;
                    return;
                }
                break;
            case 1:
                // The clamp keeps the ratio animStep/1500 at most 1 and lets the phase end at
                // exactly 1500.
                animStep = Math.min(animStep,1500);
                for (int i=0; i<baseRates.length; ++i) {
                    // The signum term keeps small rateDeltas values moving. If the remaining gap to rateTargets
                    // no longer has rateDeltas's sign, the value has reached or passed rateTargets and is
                    // snapped onto it.
                    baseRates[i] += (rateDeltas[i]+MainCanvas.signum(rateDeltas[i]))*animStep/1500;
                    if (MainCanvas.signum(rateTargets[i]-baseRates[i])!=MainCanvas.signum(rateDeltas[i]))
                        baseRates[i] = rateTargets[i];
                }
                // The phase ends when the full 1500 ms have passed or FIRE skips it.
                if (1500!=animStep && !MainCanvas.wasGameActionPressed(FIRE))
                    break;
                animState++;
                animStep = 0;
                return;
            case 2:
                animValue = Math.min(animValue+animTarget*animStep/600,animTarget);
                if (animValue==animTarget) {
                    dispatchCallById(12);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lists one row per BASE_VALUES entry, with an icon, a label taken from getItemRow, and a
     * score. The row at choiceActor.choices[1] gets a highlight bar and a different text color.
     */
    public final void drawCredits(Surface g)
    {
        int selected = choiceActor.choices[1];
        g.setColor(0x6880A4);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x696BAF);
        g.fillRect(0, 304, 240, 15);
        g.setColor(0xFFFFFF);
        g.drawRect(8,32,224,240);
        MainCanvas.drawText(g, stringAt(127),1,119,37,Graphics.TOP | Graphics.HCENTER,0xFFFFFF);
        g.setColor(0xFFFFFF);
        g.drawRect(11, 54, 218, 216);
        int[] labels = getItemRow(choiceActor.choices);
        for (int i=0; i<BASE_VALUES.length; ++i) {
            if (i==selected) {
                g.setColor(0x323F84);
                g.fillRect(14, 57+23*i, 213, 23);
            }
            MainCanvas.drawSprite(g, BASE_VALUES[i], 26, 69+23*i);
            MainCanvas.drawText(g, stringAt(labels[i]), 3, 42, 60+23*i, Graphics.TOP | Graphics.LEFT,(i==selected ? 0xF4C664 : 0xFFFFFF));
            MainCanvas.drawSprite(g, 5391, 193, 62+23*i);
            int score=choiceActor.target.template.stats[4];
            // Joins hundreds, tens and units as separate numbers, so the score always shows at
            // least three digits. For example, 7 gives "007" and 1234 gives "12" "3" "4", which
            // reads "1234". The value is the same for every row.
            MainCanvas.drawText(g, ""+score/100+score%100/10+score%100%10, 3, 204, 60+23*i, Graphics.TOP | Graphics.LEFT,(i==selected ? 0xF4C664 : 0xFFFFFF));
        }
    }

    /**
     * Draws the message list for table row menuEntry[2] and highlights line menuEntry[1]. Per-line
     * bits in menuEntryFlags choose the font and color (0x08 and 0x10) and whether the line shows a
     * cost (0x01). The 0x02 bit on the selected line adds the counts display.
     */
    public final void paintDetails(Surface g, int[] menuEntry)
    {
        g.setColor(0x6880A4);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xB2051C);
        g.fillRect(0, 21, 240, 16);
        g.setColor(0x696BAF);
        g.fillRect(0, 305, 240, 14);
        g.setColor(0xFFFFFF);
        g.drawLine(0, 21, 240, 21);
        g.setColor(0xBFE4FB);
        g.drawLine(0, 319, 240, 319);
        g.setColor(0xD1E1E8);
        g.drawRect(5,39,229,264);

        MainCanvas.drawSprite(g, 5391, 222, 41);
        MainCanvas.drawText(g, menuHeadings[menuEntry[2]], 2, 120, 29,
            Graphics.VCENTER | Graphics.HCENTER, 0xFFFFFF);

        int[] messages = menuEntries[menuEntry[2]];
        // The list starts at the top when currentChoice[2] is 3, and otherwise 4/3 of a line
        // lower.
        int top = 3==currentChoice[2] ? 0 : 4*MainCanvas.fontHeight(3)/3;
        // skip is a separate index into choiceCosts that only advances on lines with bit 0x01, so
        // costs are packed without gaps.
        int skip = 0;
        for (int i=0; i<messages.length; ++i) {
            int font, color;
            if (0 != (menuEntryFlags[menuEntry[2]][i]&0x08)) {
                font = 2;
                color = 0x3C343F;
            } else {
                font = 3;
                color = 0xD1E1E8;
            }
            if (0 != (menuEntryFlags[menuEntry[2]][i]&0x10))
                color = 0xA6AED2;
            // Before each line after the first, the offset grows by that line's own font height.
            if (i>0)
                top += MainCanvas.fontHeight(font);
            if (i==menuEntry[1]) {
                g.setColor(0x323F84);
                g.fillRect(6, 41+top, 227, 11);
            }
            MainCanvas.drawText(g, stringAt(messages[i]), font, 13, 46+top, Graphics.VCENTER | Graphics.LEFT,color);
            if ((menuEntryFlags[menuEntry[2]][i]&0x01)!=0) {
                // A cost of 0 is shown as string 116 instead of a number.
                MainCanvas.drawText(g, 0==choiceCosts[skip] ? stringAt(116) : Integer.toString(choiceCosts[skip]), 3, 227, 46+top, Graphics.VCENTER | Graphics.RIGHT,color);
                ++skip;
            }
        }

        if (0 != (menuEntryFlags[menuEntry[2]][menuEntry[1]]&0x02))
            drawCounts(g);
    }

    /**
     * On key -7 held from the previous frame, or FIRE pressed, pops the call, stops the sequence,
     * clears state and lists, and switches to state 17 in that order.
     */
    public final void quitToTitle(int depth) {
        if (MainCanvas.wasKeyPressed(-7)||MainCanvas.wasGameActionPressed(FIRE)) {
            popCall();
            finishSequence();
            resetState();
            resetLists();
            enterState(17, null);
        }
    }

    /**
     * Reads a record from table.data starting at start: +0 is the sprite, +1 and +2 are the position,
     * and +4 is the palette; +3 is not read. The palette is reset afterwards so later draws are
     * not tinted.
     */
    public final void drawTableSprite(Surface g, DataTable table, int start) {
        MainCanvas.paletteIndex = table.data[start+4];
        MainCanvas.drawSprite(g, table.data[start+0],
                table.data[start+1], table.data[start+2]);
        MainCanvas.paletteIndex = -1;
    }

    public final void onKeyPressed(int keyCode){
    	// Below stage 3 the frame time is rebased from tileFrames and the key still goes through
    	// the switch. From stage 3 on, a top state id of 0 sends the key to handleDigitKey
    	// instead.
    	if (stage<3) {
            MainCanvas.frameTime=super.currentTimeMillis()-
                    tileFrames[stage][0];
    	} else if (this.getState()==0) {
            this.handleDigitKey(keyCode);
            return;
    	}
    	switch (keyCode) {
        case KEY_NUM0:
        	// KEY_NUM0 starts action 16 only when none of the listed mode, dialog, flag, timer, hero
        	// or controller conditions block it.
        	if (0 == (mode2&0x10) && drawState==0 && !hasOpenDialog() &&
        		(dirtyFlags&0x80000)==0 && !hasSpecialFlag() &&
            isIntervalElapsed() && hasHero() &&
            !hasPendingActions() && controller!=null && !controller.isActive())
        	{
                // Action 16 is also refused if any of these three entity ids has an event whose
                // subtype equals currentMode2.
                int[] ids = new int[] {homeLocation,shootingDayId,currentLevel2};
                for (int i=0;i<ids.length; i++) {
                    TimelineEvent found = findEntity(ids[i]);
                	if (null!=found && found.subtype==currentMode2)
                        return;
                }
                instance.dispatchAction(16,new Object[0]);
                return;
            }
            break;
        case -7:
            // In play the right soft key opens the in-game menu (screen 9), which the same key
            // closes again.
            requestSave();
            break;
        default:
            break;
    	}
    }

    /**
     * Uses the high part of the packed value, as unpackHigh extracts it, as the jobTable row
     * index.
     */
    public final int[] readStatRow(int packed) {
        return jobTable[unpackHigh(packed)];
    }

    public final void buildCaches()
    {
    	// Builds one row per requirements entry and one array per talkActions entry, each one slot
    	// longer than its record.
    	visitCounts = new int[requirements.length][talkActions.length][];
        for (int i=0; i<visitCounts.length; ++i) {
            for (int j=0; j<visitCounts[i].length; ++j)
                visitCounts[i][j] = new int[talkActions[j].length+1];
        }
    }

    public final void readExtra(DataInputStream in)
        throws IOException
    {
    }

    public final void readSavedSettings(DataInputStream in)
        throws IOException
    {
        // Fields are read in a fixed order: int, int, then boolean. The stream must provide them
        // in that order.
        lastAuditionCheck = in.readInt();
        currentLevel2 = in.readInt();
        bonusFlag = in.readBoolean();
    }

    public final void readCounter(DataInputStream in)
        throws IOException
    {
        shootingDayId = in.readInt();
    }

    public final void drawCentered(Surface g, String str, int position)
    {
        // x is the horizontal centre of the clip. Bit 2 of position takes precedence over bit 1,
        // so position 3 places the text at clipY+187.
        int x = g.getClipX()+120, y;
        if (0 != (position&2))
            y = g.getClipY()+160+27;
        else if (0 != (position&1))
            y = g.getClipY()+320-40;
        else
            y = g.getClipY()+160;
        MainCanvas.drawTextEx(g, str, 3, x, y, Graphics.BASELINE | Graphics.HCENTER,0x3F3142,0xFFFF00);
    }

    /**
     * Fills the first total slots with distinct entries. The current entry goes at a random slot,
     * and the rest are decoded from the lineTables row selected by pageGrid. Slots holding 0 count
     * as empty.
     */
    public final void fillRandomSet(int[] list, int total) {
        for (int i=0; i<total; ++i){
            list[i] = 0;
        }
        // filled starts at 1 because the current entry already occupies one slot.
        int filled = 1;
        list[MainCanvas.nextRandomBounded(total)] = getCurrentEntry();
        int row = pageGrid[getRound()][0];
        int[] entries = lineTables[dayIndexCopy][row];
        int pos = tableRows(row);
        while (filled<total) {
            // When the candidate is equivalent to an entry already in the list, the search steps 3
            // places (wrapping) and tries again. The loop only ends once enough non-equivalent
            // entries are found.
            if (containsEquivalent(row,stripFlags(entries[pos]),list,total)) {
                pos = (pos+3)%entries.length;
                continue;
            }
            for (int i=0; i<total; ++i) {
                if (list[i]==0) {
                    ++filled;
                    list[i] = stripFlags(entries[pos]);
                    break;
                }
            }
            // After each placement the search restarts from the row start that tableRows gives.
            pos = tableRows(row);
        }
    }

    /**
     * Returns a cardTable index for who. A pending forcedIndex wins. Otherwise, among pooled
     * indices valid for who's stage, the one used least in the mode's column is chosen at random,
     * removed from the pool, and its use count in that column is raised.
     */
    public final int pickNext(int who)
    {
        if (forcedIndex>=0) {
            int entry = forcedIndex;
            forcedIndex = -1;
            return entry;
        }
        if (cardPool.isEmpty()) {
            for (int i=0; i<cardTable.length; ++i)
                cardPool.addElement(new Integer(i));
        }
        int category;
        // Mode 2 counts in column 2, mode 4 in column 0, and every other mode in column 3.
        switch (currentMode2) {
            case 2:
                category = 2;
                break;
            case 4:
                category = 0;
                break;
            default:
                category = 3;
        }
        int lowest = Integer.MAX_VALUE;
        for (int i=0; i<cardPool.size(); ++i) {
            int card = ((Integer)cardPool.elementAt(i)).intValue();
            if (isValidStageFor(who,requirements[card][3]) && cardTable[card][category]<lowest)
                lowest = cardTable[card][category];
        }
        int[] candidates = new int[cardPool.size()];
        int count = 0;
        for (int i=0; i<cardPool.size(); ++i) {
            int card = ((Integer)cardPool.elementAt(i)).intValue();
            if (isValidStageFor(who,requirements[card][3]) && cardTable[card][category]==lowest)
                candidates[count++] = i;
        }
        // None of the pooled indices is valid for who: the pool is filled again and drawn from.
        if (count == 0 && cardPool.size() < cardTable.length) {
            cardPool.removeAllElements();
            return pickNext(who);
        }
        int pick = candidates[MainCanvas.nextRandomBounded(count)];
        lowest = ((Integer)cardPool.elementAt(pick)).intValue();
        cardPool.removeElementAt(pick);
        // Raising the count makes this card less likely to tie for lowest next time. For example,
        // counts 1, 0, 0 make indices 1 and 2 the tied choices.
        ++cardTable[lowest][category];
        return lowest;
    }

    /**
     * Returns the earliest startTime after currentTime among speech events, or Long.MAX_VALUE when
     * none is pending.
     */
    public final long nextEventTime() {
        long min = Long.MAX_VALUE;
        for (int i=0; i<allEntities.size(); i++) {
            TimelineEvent event=(TimelineEvent)allEntities.elementAt(i);
            if (event.isSpeech() && event.startTime>currentTime && event.startTime<min)
                min=event.startTime;
        }
        return min;
    }

    public final String getName(int nameId) {
        // A nonzero high half selects choiceSecond element (nameId>>16)-1, and the low half is then
        // ignored. For example, 0x20000 reads element 1. Otherwise nameId indexes animNames
        // directly.
        if (nameId>>16>0)
            return (getItemLabel(((Integer)choiceSecond
                    .elementAt((nameId>>16)-1)).intValue()));
        return animNames[nameId];
    }

    public final void layoutButtons()
    {

        // The caption is string 144 while mode 3 is on, and otherwise 140 plus choice.
        int title = isModeActive(3) ? 144 :
            (140+choice);
        captionLines = MainCanvas.wrapText(stringAt(title), 3, 234);

        // The caption is already set when this early return advances the hour, so the screen still
        // shows it.
        if (isModeActive(3)) {
            advanceHour();
            return;
        }

        switch (choice) {
        case 0:
            // animFrames stores three values per frame, and the second of them is the text id
            // shown for frameIndex.
            deferred = MainCanvas.wrapText(stringAt(animFrames[currentPhaseIndex()][frameIndex*3+1]),
                3, 166);
            this.busy = true;
            return;
        case 1:
            // Entry 0 is the item count; the remaining entries are layout values and three colors
            // for initListLayout.
            panelLayout[0] = listItems.length;
            panelLayout[1] = 7;
            panelLayout[2] = 80;
            panelLayout[3] = 208;
            panelLayout[4] = 212;
            panelLayout[5] = 219;
            panelLayout[6] = 80;
            panelLayout[7] = 9;
            panelLayout[8] = 210;
            panelLayout[9] = 24;
            panelLayout[10] = 0x6C7C93;
            panelLayout[11] = 0xC6D7E9;
            panelLayout[12] = 0x000000;
            initListLayout(panelLayout);
            return;
        case 2:
            // Same layout as choice 1, but the count comes from the active map's rows and the row
            // height from the font height.
            panelLayout[0] = fameRanking.size;
            panelLayout[1] = 8;
            panelLayout[2] = 72;
            panelLayout[3] = 209;
            panelLayout[4] = 223;
            panelLayout[5] = 219;
            panelLayout[6] = 72;
            panelLayout[7] = 9;
            panelLayout[8] = 222;
            panelLayout[9] = MainCanvas.fontHeight(3);
            panelLayout[10] = 0x6C7C93;
            panelLayout[11] = 0xC6D7E9;
            panelLayout[12] = 0x000000;
            initListLayout(panelLayout);
            return;
        default:
            return;
        }
    }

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
   public final void readSectionsA(DataInputStream stream) throws IOException {
      readAttributes(stream);
      readQueues(stream);
      readExtra(stream);
      readPlaceholder(stream);
   }

   public final void readLevelData(DataInputStream stream) throws IOException {
      entityCounter = stream.readInt();
      // The stored count is read as a short; setSize fills the vector with nulls, and the loop
      // below replaces each one in place.
      allEntities.setSize(stream.readShort());

      for (int index = 0; index < allEntities.size(); index++) {
         TimelineEvent event = new TimelineEvent();
         event.readFrom(stream);
         allEntities.setElementAt(event, index);
      }

      // These sections follow the event list in the stream, and their order has to match the order
      // they were written in.
      readHomeLocation(stream);
      readStats(stream);
      readDayState(stream);
      readState(stream);
      readCounter(stream);
      readStageReached(stream);
      readAlertState(stream);
   }

   public final void readDayState(DataInputStream stream) throws IOException {
      lastWeeklyPick = stream.readInt();
      editing = stream.readBoolean();
   }

   public final void readPairData(DataInputStream stream) throws IOException {
      // The count is a signed byte, so a stored value above 127 reads as negative and the loop
      // adds no pairs.
      byte count = stream.readByte();
      pairList = new Vector();

      for (int index = 0; index < count; index++) {
         byte first = stream.readByte();
         byte second = stream.readByte();
         // Each pair is kept as a two-element int array holding the sign-extended byte values.
         pairList.addElement(new int[]{first, second});
      }

      pairs = MainCanvas.readIntMatrix(stream);
      routeSegments = MainCanvas.readIntClipMatrix(stream);
   }

   public final void readStoredValue(DataInputStream stream) throws IOException {
      storedValue = stream.readInt();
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
      return formatDate(-1, -1, hourOf(time), minuteOf(time));
   }

   public final void advanceTwoHours() {
      // The constant is scaled by scaleByDay before it is cast to int and passed to advanceTime.
      advanceTime((int)scaleByDay(7200000L));
   }

   // Record layout: type, x, y, angle, kind, flags, then optional extras depending on the definition
   private final Actor loadTile(int unused, int index) {
      Actor actor = null;

      try {
         // actorRecordOffsets[index] gives the byte position of record index inside the shared actorRecords blob,
         // and a fresh stream is opened for each tile.
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(actorRecords));
         stream.skip(actorRecordOffsets[index]);
         int type = stream.readUnsignedByte();
         // If the type has no definition, nothing else is read and null is returned.
         ObjectDef def = getPanel(type);
         if (def != null) {
            int x = stream.readShort();
            int y = stream.readShort();
            // Position and score are both derived from the same raw x and y.
            int position = computeOffset(x, y);
            int score = computeScore(x, y);
            // The stored byte is 1-based, so 1 gives angle 0 and 3 gives 2 * 51472 = 102944.
            int angle = stream.readUnsignedByte() * 51472 - 51472;
            byte kind = stream.readByte();
            // These bits are OR-ed onto the flags that createItem already set, so none of the
            // existing bits are cleared.
            short extraFlags = stream.readShort();
            actor = createItem(type, true, index, position, score, 0);
            if (actor != null) {
               actor.aimAt(angle);
               actor.tag = kind;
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
      if (selectedEventId != 0) {
         // selectedEventId is an entity id; column 2 of that entity's stat row gives
         // the slot to re-check.
         int slot = readStatRow(findEntity(selectedEventId).objectIndex)[2];
         queueEvent(0, -1, 11, slot, 0);
      }
   }

   public final boolean isCompleted() {
      return completed;
   }

   public final void drawPriceTable(Surface surface, int x, int y, int count, int total, int index, boolean selected) {
      // Defaults to the last tier with the offset equal to the whole index, and that case only
      // applies when index is at or past the final bound.
      int tier = pageOffsets.length - 1;
      int offset = index;

      for (int i = 0; i < pageOffsets.length; i++) {
         // The first bound larger than index chooses the tier; for example with bounds {3, 7} and
         // index 5, the tier is 1 and the offset is 5 - 3 = 2.
         if (index < pageOffsets[i]) {
            tier = i;
            offset = index - (i > 0 ? pageOffsets[i - 1] : 0);
            break;
         }
      }

      // Offset 0 is the tier's header row, showing the tier number and its label; any other offset
      // shows a stat value taken from the tier's first column.
      if (offset == 0) {
         MainCanvas.drawText(surface, stringAt(252) + "  " + tier + ":", 3, 25, y, Graphics.LEFT, 16765184);
         MainCanvas.drawText(
            surface, getLabel(pageGrid[tier][offset]), 3, 200, y, Graphics.RIGHT, 16765184
         );
      } else {
         MainCanvas.drawText(surface, stringAt(253), 3, 30, y, Graphics.LEFT, 16777215);
         MainCanvas.drawText(
            surface, findString(pageGrid[tier][0], pageGrid[tier][offset]), 3, 197, y, Graphics.RIGHT, 16777215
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
            if (choiceMap.data[index] == -1) {
               return buildLabelText();
            }

            return choiceNameList[choiceMap.data[index]];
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
      startScreen(stringAt(65), stringAt(63));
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
      switch (controller.extraData[0] >> 16) {
         case 0:
         case 2:
            variant = 43;
            break;
         case 1:
         case 3:
            variant = 44;
      }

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
            // The lookup reuses one entry array, so a pair that is not found gives indexOfRow's
            // result plus 14592.
            row[group][0] = (short)(indexOfRow(images, entry) + 14592);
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
      modeTable = new DataTable();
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
      header = stringAt(625);
      stats = new int[14];
      // One row of marks for each of 8 groups, with one column per entry in itemIds; itemIds must
      // be set before this runs.
      countHistory = new byte[8][itemIds.length];
      baseValues = null;
      stats[9] = 500;

      for (int row = 0; row < countHistory.length; row++) {
         for (int column = 0; column < countHistory[row].length; column++) {
            countHistory[row][column] = 0;
         }
      }

      // Marks are timed from the clock's start value, not from the current time.
      lastWeekTime = startTime;
      messages = new Vector();
   }

   public final boolean isSelectable(int id) {
      // Reserved ids, id 0 and id 8 can never be selected.
      if (!isActive(id) && id != 0 && 8 != id) {
         return true;
      } else {
         return false;
      }
   }

   public final void onHidden() {
   }

   public final void clearAlerts() {
      blinkFlag = false;
      hasFinished = false;
   }

   public final void resetSelection() {
      selectionCount = 0;
      selectedEventId = 0;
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
            this.dispatchAction(17, new String[]{stringAt(40), stringAt(30)});
            break;
         case 31:
            this.dispatchAction(17, new String[]{stringAt(41), stringAt(31)});
            break;
         case 32:
            // Play goes on from the save: it is no longer a new game's start, whatever it held.
            demoMode = false;
            this.startChapter();
            break;
         case 33:
            // In demo mode the label page is skipped and the caches are cleared instead.
            if (!demoMode) {
               this.dispatchAction(4, new Object[]{new Integer(11), new Integer(0), new int[]{9, 0}});
            } else {
               this.clearCaches();
            }
      }

      SoundPlayer.pendingTrack = 14;
   }

   public final void collectActiveEntries() {
      for (int index = 0; index < cardTable.length; index++) {
         if (this.isActive(index)) {
            // Indices are appended to the current contents of activeIndices, and the vector is not
            // cleared first.
            activeIndices.addElement(new Integer(index));
         }
      }

      // Slot 0 receives the entry count and the rest are fixed layout values; slots 13 to 17 keep
      // their earlier contents.
      layout[0] = activeIndices.size();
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
      this.initListLayout(layout);
   }

   public final void clearEventAlert(TimelineEvent event) {
      int[] rule = actorRows[event.flag];
      // A positive rule[7] clears only the alert; the warning is cleared only when rule[7] is not
      // positive and rule[8] is.
      if (rule[7] > 0) {
         blinkFlag = false;
      } else {
         if (rule[8] > 0) {
            hasFinished = false;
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
                  messageTarget = ((Integer)args[2]).intValue();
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
                  text = messageTexts[messageIndex];
               }

               lock = true;
               if (args.length > 5) {
                  // A zero lock argument gives a message that does not take over the soft keys;
                  // checkLevelUp passes 0 here.
                  lock = ((Integer)args[5]).intValue() != 0;
               }

               if (lock) {
                  super.pushSoftKeys(1, 0);
               }

               dialogFirst = 0;
               dialogLast = 0;
               String formatted;
               if (formatArgs != null) {
                  formatted = MainCanvas.formatString(text, formatArgs);
               } else {
                  // Without explicit arguments, the built label text becomes the single format
                  // argument.
                  formatted = MainCanvas.formatString(text, new Object[]{this.buildLabelText()});
               }

               // The text is wrapped to 201 pixels; dialogFirst and dialogLast were reset just above
               // so display starts at the first line, which scrollDialog lays out.
               dialogLines = MainCanvas.wrapText(formatted, 3, 201);
               this.scrollDialog(true, true);
               if (lock) {
                  // Soft key 0 gets command 1 while lines remain past the first page and -1 when
                  // it holds them all.
                  super.setSoftKey(0, dialogLast < dialogLines.size() ? 1 : -1);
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
      int level = lookupValue(pageGrid[getRound()][0], getCurrentEntry());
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
         queueEvent(0, -1, 8, getMaxLevel(), 0);
      }
   }

   public final void drawEmpty(Surface surface, int x, int y, int count, int total, int index, boolean selected) {
   }

   public final void drawDial(Surface surface) {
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
      MainCanvas.drawText(surface, labelLines.elementAt(index).toString(), 3, x, y, Graphics.TOP | Graphics.LEFT, 16777215);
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
      gridText = MainCanvas.wrapText(stringAt(316), 3, 180);
   }

   public final void closeTask() {
      queueEvent(0, -1, 27, 0, 0);
      taskOpen = false;

      // Every task actor is switched back to move mode 4.
      for (int index = 0; index < taskActors.length; index++) {
         taskActors[index].setFlag(4, true);
      }

      // The cost is halved unless fullCost is set, using integer division, so a cost of 15 becomes
      // 7.
      int cost = taskCosts[taskIndex][2] / (fullCost ? 1 : 2);
      int time = taskCosts[taskIndex][1];
      this.applyCostRules(8, 0, 0L, 0, new int[][]{{6, cost, time}, {8, cost, time}});
      // taskActor must be non-null on entry; its final waypoint takes the actor's current heading
      // before the reference is cleared.
      taskActor.setMoveModeTo(1, taskActor.lastPos[0], taskActor.lastPos[1]);
      taskActor.waypoints[taskActor.waypoints.length - 1][5] = taskActor.heading;
      taskActor = null;
   }

   public final void clearPath() {
      path = null;
      pathLength = 0;
      // The controller's move mode is reset only when a path was being followed.
      if (pathActive) {
         controller.setFlag(2, true);
      }
   }

   public final void resetPlan() {
      talkState = 0;
      planPath = null;
      tickInterval = 60L;
   }

   public final void startMode(int mode) {
      modeStep = 0;
      modeTick = 0;
      this.clearUnits();
      // Steps, ticks and units are reset before any mode-specific setup runs.
      resetModes();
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
      // Teardown is chosen by currentState, not by the mode passed to startMode, so currentState
      // must still name the mode being left.
      switch (currentState) {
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
      if (!canUseItem(action)) {
         if (action != 9) {
            pushEvent(action, args);
         }
      } else {
         Object[] entry = new Object[3];
         Object result = null;
         // The flag is read before the handler runs, and the handler's result is stored only for
         // action 4.
         int actionFlag = actionFlags[action];
         switch (action) {
            case 0:
               loadScreen(args);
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
               this.clampClock(args);
               break;
            case 4:
               result = this.openHelp(args);
               break;
            case 5:
               if (!openShop(((Integer)args[0]).intValue(), ((Integer)args[1]).intValue())) {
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
               setupPages(args);
               break;
            case 9:
               this.buildStats();
               break;
            case 10:
               showDetail(args);
               break;
            case 11:
               openMatch(args);
               break;
            case 12:
               this.openList(args);
               break;
            case 14:
               initDialog();
               break;
            case 15:
               openLessonScreen(args);
               break;
            case 16:
               openMap(args);
               break;
            case 17:
               setTextFromArray(args);
               break;
            case 18:
               this.openChoiceScreen(args);
               break;
            case 19:
               setMessagesPage(args);
               break;
            case 20:
               showDailyHeader();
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

   private final void processTrigger(int gate, int rule) {
      // Rule layout: [1] message id, [2] forced-announce flag, [3] index of the change list in
      // gateData.
      int[][] changes = (int[][])gateData.elementAt(gateRules[gate][rule][3]);
      if (changes == null) {
         return;
      }

      // A nonzero [2] makes the message fire even when no stat changes.
      boolean changed = gateRules[gate][rule][2] != 0;

      for (int index = 0; index < changes.length; index++) {
         changed |= addStatChange(changes[index][0], changes[index][1], 0, Integer.MAX_VALUE);
      }

      // The pending state is cleared whether or not anything changed.
      showRewards();
      if (changed) {
         this.dispatchAction(1, new Object[]{new Integer(gateRules[gate][rule][1]), new Integer(0)});
      }
   }

   public final int[] getValues(int action, int[] base) {
      switch (action) {
         // Action 1 builds a route and action 6 builds a path from the same two base values; any
         // other action returns null.
         case 1:
            return this.buildRoute(base[0], base[1]);
         case 6:
            return this.evaluateTurn(base[0], base[1]);
         default:
            return null;
      }
   }

   public final void resumeGame() {
      MainCanvas.paused = false;
      gameState = 2;
      // Resuming opens the in-game menu only when the engine exists, bit 32 of the current mode is
      // set, no stats view is active and no dialog is open.
      if (instance != null && (currentState & 32) != 0 && !active && !hasOpenDialog()) {
         this.requestSave();
      }
   }

   public final void buildStats() {
      SoundPlayer.releasePlayer();
      statsLayout = new int[18];

      // The row count comes from the stat list at index 12, and the row height is the font height
      // plus 2.
      statsLayout[0] = menuEntries[12].length;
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
      this.initListLayout(statsLayout);
      // active is set here and read by resumeGame to decide whether to exit.
      active = true;
      super.pushSoftKeys(9, -1);
   }

   public final TimelineEvent createEvent(int type, long start, long duration) {
      TimelineEvent event = new TimelineEvent();
      event.type = (byte)type;
      event.duration = duration;
      long period = getShopDuration();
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

      snapshot[0] = this.getOptionRows().length;
      this.initListLayout(snapshot);
      this.refreshModes();
   }

   public final int getSelected() {
      // The cursor only counts as selected at plan step 3; every other step returns -1.
      if (3 != talkState) {
         return -1;
      } else {
         return talkPerson;
      }
   }

   public final void queueMessage(int slot, int textId, int titleId, int eventId) {
      scheduleMessage(slot, textId, titleId, eventId);
   }

    // True when column 3 of row equals column 1 of any layoutGrid row; an empty layoutGrid always
    // gives false.
    public final boolean isMatchingRow(int[] row) {
        for (int index = 0; index < layoutGrid.length; index++) {
            if (row[3] == layoutGrid[index][1]) {
                return true;
            }
        }
        return false;
    }

    public final void registerEntity(TimelineEvent event) {
        // Pre-increment gives each registered event a fresh id that findEntity can later match.
        event.targetId = ++entityCounter;
        insertEvent(event);
    }

    // Linear scan of allEntities by targetId; returns the first match, or null when no event has
    // that id.
    public final TimelineEvent findEntity(int id) {
        for (int index = 0; index < allEntities.size(); index++) {
            TimelineEvent event = (TimelineEvent) allEntities.elementAt(index);
            if (id == event.targetId) {
                return event;
            }
        }
        return null;
    }

    public final void idle() {}

    public final int[] getOptionRows() {
        // Returns the optionRows array itself, so changes made by the caller are seen by
        // handleMenuAction.
        return optionRows;
    }

    public final boolean isLevelCapped(int index) {
        // False only when the type byte has reached a non-negative counter; a negative counter
        // always counts as capped. With counter 3, a type byte of 5 gives false and a type byte of
        // 2 gives true.
        if (getTypeByte(index) >= levelCounters[index] && levelCounters[index] >= 0) {
            return false;
        }
        return true;
    }

    public static int computeStat(int x, int y, int z) {
        // Sums two MainCanvas.fixedMul products with viewMatrix entries 1 and 3, shifts the sum right
        // by 16, then subtracts z shifted right by 12; for example z = 8192 takes 2 off the
        // result.
        return (MainCanvas.fixedMul(x, viewMatrix[1]) + MainCanvas.fixedMul(y, viewMatrix[3]) >> 16) - (z >> 12);
    }

    public static int computeStat(int[] point) {
        return computeStat(point[0], point[1], point[2]);
    }

    public static long secondsToMillis(int seconds) {
        // The long literal forces a long multiplication, so 3,000,000 seconds gives 3,000,000,000
        // ms without int overflow.
        return seconds * 1000L;
    }

    public final void sortSlots() {
        int size = choiceSecond.size();
        // The first size entries stand for the items of choiceSecond, as (index + 1) << 16; the
        // last three hold consecutive rotation positions starting at animPhase, reduced by the
        // remainder with animNames.length.
        slotOrder = new int[3 + size];
        for (int index = 0; index < slotOrder.length; index++) {
            if (index < size) {
                slotOrder[index] = index + 1 << 16;
            } else {
                slotOrder[index] = (animPhase + index - size) % animNames.length;
            }
        }
        // Exchange sort that swaps whenever a later entry has the larger getSlotValue, leaving
        // slotOrder in descending value order; entries with equal values may change their relative
        // order.
        for (int first = 0; first < slotOrder.length; first++) {
            for (int second = first + 1; second < slotOrder.length; second++) {
                if (getSlotValue(slotOrder[first]) < getSlotValue(slotOrder[second])) {
                    swapElements(slotOrder, first, second);
                }
            }
        }
    }

    public final int getCurrentEntry() {
        // Column 0 of a pageGrid row is skipped here just as countUsed skips it, so columnIndex 0
        // names column 1.
        return pageGrid[roundIndex][1 + columnIndex];
    }

    public final void notifyArea(int area) {
        // Area 6 does not return early: after the notification it reaches the area 1 check and
        // returns there.
        if (area == 6 && pendingExit) {
            queueEvent(0, -1, 38, 100, 0);
        }
        if (area != 1) {
            return;
        }
        // Only menu rows whose column 5 is 0 have their column 2 value checked.
        for (int index = 0; index < menuItems.length; index++) {
            if (menuItems[index][5] == 0) {
                queueEvent(0, -1, 200, menuItems[index][2], 0);
            }
        }
    }

    // Moves the cursor of the current group to the next entry of another type,
    // then as far as the last entry of that type with the same variant.
    public final void cycleSelection(boolean forward) {
        int current = choiceTable[choiceGroup][choiceIndex[choiceGroup]];
        // The arithmetic shift keeps the sign of the high half, so the variant can be negative.
        int currentType = current & 0xffff;
        int currentVariant = current >> 16;
        int targetType = -1;
        int result = choiceIndex[choiceGroup];
        // At most length - 1 steps, so the walk never comes back to the starting entry; with one
        // entry nothing moves.
        for (int step = 1; step < choiceTable[choiceGroup].length; step++) {
            if (forward) {
                choiceIndex[choiceGroup] = choiceTable[choiceGroup].length - 1 == choiceIndex[choiceGroup] ? 0 : choiceIndex[choiceGroup] + 1;
            } else {
                choiceIndex[choiceGroup] = choiceIndex[choiceGroup] == 0 ? choiceTable[choiceGroup].length - 1 : choiceIndex[choiceGroup] - 1;
            }
            int entry = choiceTable[choiceGroup][choiceIndex[choiceGroup]];
            int type = entry & 0xffff;
            int variant = entry >> 16;
            if (-1 == targetType) {
                // Type 15 and the current type are passed over when choosing the target type.
                if (15 != type && currentType != type) {
                    targetType = type;
                    result = choiceIndex[choiceGroup];
                }
            } else if (targetType == type && variant == currentVariant) {
                result = choiceIndex[choiceGroup];
                break;
            }
        }
        // When no other type turns up, result still holds the starting index and the cursor does
        // not move.
        choiceIndex[choiceGroup] = result;
    }

    public final boolean addStatChange(int stat, int delta, int floor, int limit) {
        int value = stats[stat];
        int upper;
        // Once the stat has reached a limit other than -1, upper equals the current value and
        // increases are cut off.
        if (-1 != limit && value >= limit) {
            upper = value;
        } else {
            upper = value + delta;
        }
        // floor bounds the result from below, unless the stat already lies under floor, in which
        // case the current value is the bound, so a decrease can never pass it.
        int min = Math.min(value, floor);
        int max = Math.max(Math.min(value + delta, upper), min);
        // Stats 1 to 8 are capped at 100. Example: value 90 with delta 20 and limit -1 gives 110,
        // capped to 100, and queues +10; value 10 with delta -30 and floor 0 gives 0 and queues
        // -10.
        if (stat >= 1 && stat <= 8) {
            max = Math.min(max, 100);
        }
        // Returns false and queues nothing when the clamped value equals the current one; stats
        // itself is never changed here.
        if (stats[stat] == max) {
            return false;
        }
        rewards[rewardCount][0] = stat;
        rewards[rewardCount][1] = max - stats[stat];
        rewardCount++;
        return true;
    }

    public final int averageStat() {
        // Integer division truncates: 10, 10 and 11 average to 10.
        return (stats[6] + stats[7] + stats[8]) / 3;
    }

    public final void saveExtra(DataOutputStream stream) throws IOException {}

    public final void saveSettings(DataOutputStream stream) throws IOException {
        // Written as int, int, boolean; any reader must read them back in this order.
        stream.writeInt(lastAuditionCheck);
        stream.writeInt(currentLevel2);
        stream.writeBoolean(bonusFlag);
    }

    public final void saveCounter(DataOutputStream stream) throws IOException {
        stream.writeInt(shootingDayId);
    }

    // Drops baseValues and pageData, resets the game and its marks, then saves before the
    // chapter starts.
    public final void clearCaches() {
        baseValues = null;
        pageData = null;
        resetAll();
        initMarks();
        // The new game's intro (screen 7) waits for the world; closing it (resetMenu) opens the
        // character screen and the first message once, as demoMode says.
        demoMode = true;
        pushEvent(7, null);
        saveToRecordStore();
        startChapter();
    }

    // Draws the level and all actors; when both flags are set, the queued sprites are drawn afterwards.
    public final DataTable dispatchFrame(Surface surface, int layer, boolean depthQueued, boolean isSecondPass) {
        GameEngine.depthQueued = depthQueued;
        GameEngine.isSecondPass = isSecondPass;
        // Clearing first drops anything queued during the previous frame before actors queue
        // again.
        sceneBuffer.clear();
        if (board != null) {
            board.drawLayer(surface, (byte) layer);
        }
        for (int index = 0; index < actors.size(); index++) {
            ((Actor) actors.elementAt(index)).draw(surface, (byte) layer);
        }
        if (depthQueued && isSecondPass) {
            // Each queued record is five ints, so the offset advances by 5 per sprite.
            for (int offset = 0; offset < sceneBuffer.size; offset += 5) {
                drawTableSprite(surface, sceneBuffer, offset);
            }
        }
        return null;
    }

    public final void swapElements(int[] values, int first, int second) {
        int temp = values[first];
        values[first] = values[second];
        values[second] = temp;
    }

    public final int clampStat(int delta) {
        // Computes stats[5] + delta clamped to 0 to 100 without storing it; 95 with delta 10 gives
        // 100.
        return Math.max(0, Math.min(stats[5] + delta, 100));
    }

    private final void loadRowValues(int row, int column) {
        // Takes the value for this row and column from the current phase, then pushes the whole
        // baseValues array to avatar, so baseValues must already exist.
        baseValues[row] = phaseValues[currentPhaseIndex()][row][column];
        applyParams(avatar, baseValues);
    }

    public final void queueStartMessage() {
        queueMessage(0, 227, 191, -1);
    }

    public final void saveExtraTwo(DataOutputStream stream) throws IOException {}

    public final String getRankTitle() {
        int rank;
        // Thresholds in column 3 of menu rows 9 down to 6 are tested from the highest row, so the
        // first one met wins; a value below row 6's threshold gives the empty string.
        if (stats[5] >= menuItems[9][3]) {
            rank = 9;
        } else if (stats[5] >= menuItems[8][3]) {
            rank = 8;
        } else if (stats[5] >= menuItems[7][3]) {
            rank = 7;
        } else if (stats[5] >= menuItems[6][3]) {
            rank = 6;
        } else {
            rank = -1;
        }
        if (-1 == rank) {
            return "";
        }
        return stringAt(menuItems[rank][0]);
    }

    public final void addBonus(int delta) {
        // Unlike clampStat, this stores the result, keeping stats[12] within 0 to 100.
        stats[12] = Math.max(0, Math.min(stats[12] + delta, 100));
    }

    public final int findIndexOfCurrent() {
        TimelineEvent event = currentEvent();
        if (event == null) {
            return -1;
        }
        // activeIndices holds Integer positions into allEntities; the result is the position
        // within activeIndices, found by reference equality with the current event.
        for (int index = 0; index < activeIndices.size(); index++) {
            if (event == allEntities.elementAt(((Integer) activeIndices.elementAt(index)).intValue())) {
                return index;
            }
        }
        return -1;
    }

    public final void onProgress(int progress) {
        // Acts only while drawState is positive and progress has not gone backwards; the blink
        // state flips at most once per 500 ms, while a repaint is requested on every accepted
        // call.
        if (drawState > 0 && progress >= GameEngine.progress) {
            GameEngine.progress = progress;
            if (super.currentTimeMillis() - lastBlinkTime > 500L) {
                lastBlinkTime = (int) super.currentTimeMillis();
                blinkState = !blinkState;
            }
            super.requestRepaint();
            return;
        }
    }

    public final int lookupValue(int row, int id) {
        // Each lineTables row is read as triples: the first value, through stripFlags, is the key
        // and the third is the result; -1 when no triple matches.
        for (int index = 0; index < lineTables[dayIndexCopy][row].length; index += 3) {
            if (id == stripFlags(lineTables[dayIndexCopy][row][index])) {
                return lineTables[dayIndexCopy][row][index + 2];
            }
        }
        return -1;
    }

    public final void checkItemFlags(Actor actor) {
        if (!active2) {
            return;
        }
        if ((actor.template.flags & 0x10) != 0 && actor.spawnIndex != -1) {
            // The OR keeps changed true once any flagged actor hits a cell table entry.
            changed |= cellTable.hasEntry(actor.spawnIndex);
        }
    }

    public final void readHomeLocation(DataInputStream stream) throws IOException {
        homeLocation = stream.readInt();
    }

    public final void readAlertState(DataInputStream stream) throws IOException {
        alertSent = stream.readBoolean();
        alertLate = stream.readBoolean();
        bonusCost = stream.readInt();
        brightness = stream.readInt();
    }

    public final String getHeader() {
        return header;
    }

    public final String findString(int tableId, int key) {
        int index = lookupValue(tableId, key);
        if (index >= 0) {
            return stringAt(index);
        }
        return null;
    }

    public final String getItemLabel(int index) {
        // Indexes that isOverflow accepts get the string at index 22 instead of their own label.
        if (isOverflow(index)) {
            return stringAt(22);
        }
        return talkCategoryNames[index];
    }

    public static int computeOffset(int x, int y) {
        // Converts both coordinates with MainCanvas.toFixed, multiplies them by viewMatrix entries 4
        // and 6 and sums, so the result depends on which start method last set viewMatrix.
        return MainCanvas.fixedMul(MainCanvas.toFixed(x), viewMatrix[4]) + MainCanvas.fixedMul(MainCanvas.toFixed(y), viewMatrix[6]);
    }

    public static int hourOf(long time) {
        // Divides time by the span toMillis(0, 1, 0, 0) and keeps the remainder by 24; if that
        // span is 3,600,000 ms, a time of 90,000,000 ms gives 25 and then 1.
        return (int) (time / toMillis(0, 1, 0, 0) % 24L);
    }

    public final void setSlotLimits(int slot, int low, int high) {
        // Columns 5 and 6 take the low and high values as passed through clampAttribute for this
        // slot.
        cardTable[slot][5] = clampAttribute(slot, 5, low);
        cardTable[slot][6] = clampAttribute(slot, 6, high);
    }

    public final void performOption(int index) {
        // The action code comes from row 12 of menuEntries; codes other than 22, 23, 25, 26 and 30
        // do nothing.
        switch (menuEntries[12][index]) {
            case 22:
                {
                    // Codes 22 and 26 both dispatch action 4 with 9, a selector of 1 or 2, and the
                    // pair {9, 0}.
                    Object[] args = new Object[3];
                    args[0] = new Integer(9);
                    args[1] = new Integer(1);
                    int[] values = new int[2];
                    values[0] = 9;
                    args[2] = values;
                    dispatchAction(4, args);
                    return;
                }
            case 23:
                popCall();
                return;
            case 25:
                applySnapshot(statsLayout);
                return;
            case 26:
                {
                    Object[] args = new Object[3];
                    args[0] = new Integer(9);
                    args[1] = new Integer(2);
                    int[] values = new int[2];
                    values[0] = 9;
                    args[2] = values;
                    dispatchAction(4, args);
                    return;
                }
            case 30:
                dispatchAction(17, new String[]{stringAt(40), stringAt(30)});
                return;
            default:
                return;
        }
    }

    public final void selectSlot(int slot) {
        // The buffer is written before routing, so it is updated even when currentTab matches no
        // case, as with its initial -1.
        setSlot(panelLayout, slot);
        switch (currentTab) {
            case 0:
                onSlotChanged(slot);
                return;
            case 1:
                selectItem(slot);
                return;
            case 2:
                showDetail(slot);
                return;
            case 3:
                loadCardSet(slot);
                return;
            default:
                return;
        }
    }

    public final void handleMenuAction(int index) {
        switch (optionRows[index]) {
            case 27:
                onFinish();
                return;
            case 28:
            case 29:
                MainCanvas.toggleSound();
                // Track 15 is queued only when sound is on and quietMode is off; the modes are
                // refreshed either way.
                if (MainCanvas.soundOn && !quietMode) {
                    SoundPlayer.pendingTrack = 15;
                }
                refreshModes();
                return;
            default:
                return;
        }
    }

    public final void syncIndex(int value) {
        // The value argument is not used; selectedSlotData and lastArgs are compared as references,
        // not by contents, and nothing syncs while a dialog is open.
        if (!hasOpenDialog() && (currentState != mode2 || selectedSlotData != lastArgs)) {
            setSelection(currentState, lastArgs);
        }
    }

    public final void onInteract() {
        // With direction 1 the focused item's target action type picks the call; other directions
        // send one notification through instance2, guarded by exitNotified so it is sent only
        // once.
        if (1 == direction) {
            if (focusItem.target != null) {
                switch (focusItem.target.template.kind) {
                    case 36:
                    case 37:
                        focusItem.returnHome();
                        return;
                    case 38:
                        focusItem.tickExit();
                        return;
                    case 39:
                        focusItem.dismissQuiet();
                        return;
                    default:
                        break;
                }
            }
        } else if (!exitNotified) {
            exitNotified = true;
            instance.queueEvent(0, -1, 46, 0, 0);
        }
    }

    private final int[] buildSubArray(int start, int end) {
        // The range is inclusive: start 2 and end 4 give three values.
        int[] values = new int[end - start + 1];
        for (int index = 0; index < values.length; index++) {
            values[index] = getFirstValue(start + index);
        }
        return values;
    }

    private final int getFirstValue(int row) {
        // A row with a positive count gives 0; otherwise column 0 of its threshold row is used.
        if (rowCounts[row] > 0) {
            return 0;
        }
        return thresholdRows[row][0];
    }

    public final void loadSprites(DataInputStream stream, short[][] rows) throws IOException {
        int index = 0;
        // Reads exactly five rows of two shorts each, 20 bytes, copying the first short into
        // column 1, so rows needs at least five entries.
        do {
            rows[index] = new short[3];
            rows[index][0] = stream.readShort();
            rows[index][1] = rows[index][0];
            rows[index][2] = stream.readShort();
        } while (++index < 5);
    }

    public final void activateItem(int item, boolean apply) {
        // The level counter of the decoded slot rises, and the item leaves choiceList even when
        // apply is false.
        bonusLevels[lowWord(item)]++;
        choiceList.removeElement(new Integer(item));
        if (apply) {
            adjustSlot(item);
            choiceSecond.addElement(new Integer(item));
            TimelineEvent event = findEntity(shootingDayId);
            int[] row = readStatRow(item);
            if (row[1] == 0 && 3 == row[3] && 10 == lowWord(item)) {
                recordScore(event);
            }
            // Passes three rule triples: stat 5 with row[17], stat 9 with row[19], and the stat in
            // row[2] with row[15] and row[16] as bounds.
            applyCostRules(19, 0, 0L, 0, new int[][]{{5, row[17], -1}, {9, row[19], -1}, {row[2], row[15], row[16]}});
            addBonus(row[18]);
        }
    }

    public final void finishLevel(boolean repeating) {
        selectedIndex2 = 0;
        TimelineEvent event = findEntity(shootingDayId);
        // A missing event is skipped, but time still advances by two hours below.
        if (event != null) {
            event.altTextIndex = 1;
            event.repeating = repeating;
            event.fire();
            removeEffect(event.targetId);
        }
        advanceTwoHours();
        // The view is refreshed only when the level does not repeat.
        if (!repeating) {
            refreshView();
        }
    }

    public final void setActiveState(boolean active) {
        setRunning(active);
        if (!active) {
            finishSequence();
        }
    }

    public final boolean containsEquivalent(int tableId, int key, int[] keys, int count) {
        for (int index = 0; index < count; index++) {
            // Only the first count keys are checked; a key matches when equal or when both resolve
            // to the same string index in the table.
            if (key == keys[index] || lookupValue(tableId, key) == lookupValue(tableId, keys[index])) {
                return true;
            }
        }
        return false;
    }

    public final void clearRunning() {
        isRunning = false;
    }

    public final void initEntityLists() {
        effectList = new Vector();
        scheduledEvents = new Vector();
    }

    public final void onInit() {}

    public final void resetRotation() {
        animPhase = -3;
        animCounter = 7;
    }

    public final void resetCounter() {
        stageReached = 0;
    }

    public final void initItemLists() {
        choiceList = new Vector();
        choiceSecond = new Vector();
        bonusLevels = new int[personNames.length];
    }

    public final void resetSubTick() {
        repeatCount = 0;
    }

    public final boolean hasEnough(int item, int cost) {
        if (stats[9] < cost) {
            return false;
        }
        return true;
    }

    public final int computeBonusOffset(int value) {
        // Adds a random draw bounded by value, then subtracts half of value; for value 10 and a
        // draw of 3 the result is 8.
        return value + MainCanvas.nextRandomBounded(value) - value / 2;
    }

    public final int countUsed(int row) {
        int used = 0;
        // A row past the end of pageGrid counts as 0 used; column 0 is never counted.
        if (row < pageGrid.length) {
            for (int column = 1; column < pageGrid[row].length; column++) {
                if (pageGrid[row][column] != 0) {
                    used++;
                }
            }
            return used;
        }
        return used;
    }

    public final int countAllUsed() {
        int total = 0;
        for (int row = 0; row < pageGrid.length; row++) {
            total += countUsed(row);
        }
        return total;
    }

    public final int nextFreeSlot(int excluded) {
        int slot;
        // Starts at a random slot and walks forward, wrapping modulo 19, past rows whose column 3
        // is 0 or 1 and past the excluded slot; at least one of the first 19 rows must qualify or
        // the walk does not end.
        for (slot = MainCanvas.nextRandomBounded(19); requirements[slot][3] == 0 || 1 == requirements[slot][3] || excluded == slot; slot = (slot + 1) % 19) {}
        return slot;
    }

    public final void releaseImages() {
        super.popSoftKeys();
        // Flag 2 is set on focusItem only when a choice was active, before the choice arrays are
        // dropped.
        if (currentChoice != null) {
            focusItem.setFlag(2, true);
        }
        currentChoice = null;
        choiceCosts = null;
    }

    public final void copyCurrentValues(int[] values) {
        if (baseValues == null) {
            baseValues = new int[4];
        }
        // Allocates four entries on first use, so values may hold at most baseValues.length
        // entries.
        System.arraycopy(values, 0, baseValues, 0, values.length);
    }

    public final int indexOfEntry(int id) {
        // Scans from the end, so the last entry with this id is found; entries are int arrays
        // holding the id at position 0.
        for (int index = effectList.size() - 1; index >= 0; index--) {
            if (id == ((int[]) effectList.elementAt(index))[0]) {
                return index;
            }
        }
        return -1;
    }

    public final int nextLevel2() {
        return 1 + stepsRemaining();
    }

    public final void onEntityChanged(TimelineEvent event) {
        if (event == null) {
            return;
        }
        // Before the interval has elapsed, the change only sets needsRefresh and no notification
        // is sent.
        if (!isIntervalElapsed()) {
            needsRefresh = true;
            return;
        }
        if (event.subtype == flagB) {
            queueEvent(0, -1, 38, event.flag, 0);
        }
    }

    public final void loadChoices(boolean restore) {
        // The choice table is rebuilt first; in restore mode baseValues must already hold a value
        // for each of the four groups.
        choiceTable = buildChoiceTable();
        int group = 0;
        do {
            if (restore) {
                // There is no break, so a later duplicate wins; when no entry matches, the group
                // keeps its previous cursor.
                for (int index = 0; index < choiceTable[group].length; index++) {
                    if (baseValues[group] == choiceTable[group][index]) {
                        choiceIndex[group] = index;
                    }
                }
            } else {
                choiceIndex[group] = 0;
            }
            // Each of the four groups pushes its chosen value to avatar through loadRowValues.
            loadRowValues(group, choiceIndex[group]);
        } while (++group < 4);
    }

    public final void updateView(int value, boolean keep) {
        // The value argument is not used; the clip becomes the center offset by 120 and 160, so
        // centerX 200 gives clipWidth 80.
        int width = centerX - 120;
        int height = centerY - 160;
        if (width != clipWidth || height != clipHeight || !keep) {
            clipWidth = width;
            clipHeight = height;
        }
    }

    // Draws the sprite at once, or queues it in the scene buffer, sorted by depth on the second pass.
    public final void queueDrawRequest(Surface surface, int x, int y, int frame, int depth) {
        // On the first pass of a dirty frame sprites draw immediately and nothing is queued.
        if (depthQueued && !isSecondPass) {
            MainCanvas.drawSprite(surface, x, y, frame);
            return;
        }
        int offset = sceneBuffer.size;
        if (isSecondPass) {
            // On the second pass the insertion point is the first record deeper than depth, so
            // equal depths keep arrival order; for queued depths 2 and 5 and a new depth of 5 the
            // scan ends at offset 10 and appends.
            for (offset = 0; offset < sceneBuffer.size && sceneBuffer.data[offset + 3] <= depth; offset += 5) {}
        }
        // Room for one five-int record is requested at offset, after which the record fields are
        // written in order.
        sceneBuffer.insertGap(5, offset);
        sceneBuffer.data[offset++] = x;
        sceneBuffer.data[offset++] = y;
        sceneBuffer.data[offset++] = frame;
        sceneBuffer.data[offset++] = depth;
        sceneBuffer.data[offset++] = MainCanvas.paletteIndex;
    }

    public final void refreshCaches() {
        for (int index = 0; index < gateRules.length; index++) {
            // Every gate rule index is marked pending with kind 1.
            checkTrigger(1, index);
        }
    }

    public final void refreshLayout() {
        clearUndo();
        buildCaches();
    }

    public final int[] getItemRow(int[] item) {
        // A -1 in item[2] means no row; otherwise the shared menuEntries row itself is returned,
        // not a copy.
        if (-1 == item[2]) {
            return null;
        }
        return menuEntries[item[2]];
    }

    public final void closeDetail() {
        entryTextShown = false;
        entryTextLayout = null;
        entryTextLines = null;
        // Only tab 1 also runs the exit check after the cards are dropped.
        switch (currentTab) {
            case 1:
                checkExit();
                return;
            default:
                return;
        }
    }

    public final void startLevelOne() {
        SoundPlayer.releasePlayer();
        // Row 1 of constTable feeds the stat and offset helpers for this start path.
        viewMatrix = constTable[1];
        cameraX = 0;
        phase = 0;
        flags |= 0x1000;
        centerX = 0;
        centerY = 0;
        updateCenter(true);
        // Adds a reference for every entry of the group chosen by flagA before the tables are
        // built.
        for (int index = 0; index < groups[flagA].length; index++) {
            MainCanvas.addRef(groups[flagA][index]);
        }
        initTables();
        onProgress(100);
        ensureCache();
        board.load(selectedSlotData[2]);
        onProgress(200);
        // Failures here are swallowed, so start-up goes on with whatever was loaded.
        try {
            MainCanvas.loadAll(true, 300, 500);
        } catch (Exception e) {}
        try {
            // selectedSlotData[3] selects the level data; tables must be read before page data
            // because both come from this one stream.
            DataInputStream stream = MainCanvas.openResource("/Levels.bin", selectedSlotData[3]);
            loadTables(stream);
            onProgress(600);
            loadOffsets(stream);
            stream.close();
        } catch (Exception e) {}
        super.pushSoftKeys(-1, -1);
        showPage(-1);
        MainCanvas.pendingEvent = 1;
        onDialogClosed(55);
        loadedCount = 0;
        // Progress marks 100, 200 and 600 were used above; the remaining range 600 to 1000 is left
        // for later loading.
        setProgressRange(600, 1000);
    }

    public final void startLevelCurrent() {
        viewMatrix = constTable[0];
        cameraX = 0;
        phase = 0;
        direction = 0;
        // Also sets bit 0 of flags, which startLevelOne leaves unset.
        flags |= 0x1001;
        focusGroup = flagA;
        // When isReady is set, reference adds, cache set-up, bonus loading, page display and the
        // dirty mark are all skipped.
        if (!isReady) {
            for (int index = 0; index < groups[focusGroup].length; index++) {
                MainCanvas.addRef(groups[focusGroup][index]);
            }
        }
        onProgress(100);
        initTables();
        onProgress(200);
        if (!isReady) {
            ensureCache();
            board.load(selectedSlotData[2]);
        }
        // Unlike startLevelOne, this call is not wrapped, so its failure ends the start.
        MainCanvas.loadAll(true, 300, 500);
        try {
            DataInputStream stream = MainCanvas.openResource("/Levels.bin", selectedSlotData[3]);
            loadTables(stream);
            onProgress(600);
            loadOffsets(stream);
            stream.close();
        } catch (Exception e) {}
        setProgressRange(600, 1000);
        if (!isReady) {
            showPage(-1);
        }
        clearCache();
        needsRefresh = false;
        if (!isReady) {
            setDirty(true);
        }
        // A pending exit is consumed only on a ready start, dispatching action 14 once.
        if (isReady && pendingExit) {
            pendingExit = false;
            dispatchAction(14, null);
        }
        notifyArea(selectedSlotData[2]);
        if (editing) {
            setEnabled(editing);
        }
        advanceTime(1);
        // A homeLocation of 0 means no stored entity to report; registerEntity never hands out id
        // 0 while the counter starts at 0.
        if (homeLocation != 0) {
            onEntityChanged(findEntity(homeLocation));
        }
        cardPool = new Vector();
    }

    public final void loadProgressRows(DataInputStream stream) throws IOException {
        // A negative count makes the array allocations throw before any row is read.
        short count = stream.readShort();
        requirements = new int[count][15];
        personNames = new String[count];
        flagStates = new int[count][2];
        cardTable = new int[count][15];
        descriptions = new String[count];
        gridCosts = new int[count][4];
        for (int row = 0; row < count; row++) {
            requirements[row][0] = stream.readInt();
            // Names and descriptions are stored as string indexes and resolved through stringAt
            // while reading.
            personNames[row] = stringAt(stream.readInt());
            requirements[row][1] = stream.readInt();
            requirements[row][2] = stream.readShort();
            // The four grid costs are read as ints and mapped through indexToId.
            for (int column = 0; column < gridCosts[row].length; column++) {
                gridCosts[row][column] = indexToId(stream.readInt());
            }
            requirements[row][3] = stream.readInt();
            int column = 4;
            // Columns 4 to 6 take three signed bytes.
            do {
                requirements[row][column] = stream.readByte();
            } while (++column <= 6);
            descriptions[row] = stringAt(stream.readInt());
            requirements[row][7] = stream.readInt();
            requirements[row][8] = stream.readInt();
            requirements[row][9] = stream.readShort();
            requirements[row][10] = stream.readByte();
            requirements[row][11] = stream.readByte();
            requirements[row][12] = stream.readInt();
            // The boolean is stored as 1 or 0 so the whole row stays an int array of 15 columns.
            requirements[row][13] = stream.readBoolean() ? 1 : 0;
            requirements[row][14] = stream.readByte();
        }
    }

    /**
     * Fills pairNames[0..3] from the two name slots of each eight-entry group in optionTypes; for
     * example the group at slot 8 with w = 1 reads optionTypes[11] into pairNames[3]. An entry of
     * -1 uses buildLabelText() instead of personNames, so every other value must be a valid personNames
     * index.
     */
    public final void fillLabels() {
        int b = 0;
        for (int slot = 0; slot < this.optionTypes.length; slot += 8) {
            for (int w = 0; w < 2; w++) {
                this.pairNames[b + w] = -1 == this.optionTypes[slot + w + 2] ? buildLabelText() : this.personNames[this.optionTypes[slot + w + 2]];
            }
            b += 2;
        }
    }

    public final void markReady() {
        isReady = true;
    }

    public final int currentStat() {
        return stats[1 + currentSlot()];
    }

    /**
     * Draws a bar whose filled length is proportional to stats[statIndex] out of 100, e.g. width
     * 60 and value 50 give 30 filled pixels, with the label above and the raw value near the right
     * edge. Label ids 110 and 111 get a "+n" suffix from stats[10] and stats[11] when those are
     * non-zero.
     */
    public final void drawStatLine(Surface surface, int x, int y, int width, int height, int labelId, int statIndex) {
        int value = stats[statIndex];
        String label = stringAt(labelId);
        switch (labelId) {
            case 110:
                if (stats[10] != 0) {
                    label = label + "+" + stats[10];
                }
                break;
            case 111:
                if (stats[11] != 0) {
                    label = label + "+" + stats[11];
                }
                break;
            default:
                break;
        }
        int filled = width * value / 100;
        drawBar(surface, x, y + 9, width, 3, filled, 9756975, 5662574);
        MainCanvas.drawText(surface, label, 3, x, y + height / 4, Graphics.VCENTER | Graphics.LEFT, 0);
        MainCanvas.drawText(surface, "" + value, 3, x + width - 2, y + 3 * height / 4 + 1, Graphics.VCENTER | Graphics.RIGHT, 2248367);
    }

    /**
     * Integer division truncates, so 1999 ms gives 1.
     */
    public static int toSeconds(long millis) {
        return (int) (millis / 1000L);
    }

    public final void clearInput() {
        inputActive = false;
    }

    public final void drawLevelSplash(Surface surface) {
        // The whole clip area is cleared with the stage colour first, so stage 0 shows only the
        // loading text and later stages only the centred sprite.
        surface.setColor(LEVEL_DATA[stage][2]);
        surface.fillRect(surface.getClipX(), surface.getClipY(), surface.getClipWidth(), surface.getClipHeight());
        if (stage == 0) {
            MainCanvas.drawText(surface, "Loading...", 3, surface.getClipWidth() / 2, surface.getClipHeight() / 2, Graphics.VCENTER | Graphics.HCENTER, 16777215);
            return;
        }
        MainCanvas.drawSprite(surface, LEVEL_DATA[stage][1], surface.getClipX() + surface.getClipWidth() / 2, surface.getClipY() + surface.getClipHeight() / 2);
    }

    /**
     * Reads the third value that getEventInfo writes into the shared buffer; the buffer is
     * reused, so the result must be read before the next call.
     */
    public final int getSlotValue(int slot) {
        getEventInfo(slot, slotBuffer);
        return slotBuffer[2];
    }

    /**
     * Maps a score to a tier: 90 and above gives 2, 70 to 89 gives 1, anything lower 0; for
     * example 75 gives 1.
     */
    public final byte tierOf(int value) {
        return (byte) (value >= 90 ? 2 : (value >= 70 ? 1 : 0));
    }

    /**
     * Reads a count and that many length-prefixed chunks, then packs them end to end into actorRecords
     * with actorRecordOffsets[i] marking where chunk i starts. With lengths 3 and 5 the offsets are 0 and 3
     * and actorRecords is 8 bytes long. Both tables are replaced, not appended to.
     */
    public final void loadOffsets(DataInputStream stream) throws IOException {
        int count = stream.readUnsignedByte();
        actorRecordOffsets = new short[count];
        byte[][] chunks = new byte[count][];
        short total = 0;
        for (int i = 0; i < count; i++) {
            int length = stream.readUnsignedByte();
            actorRecordOffsets[i] = total;
            chunks[i] = new byte[length];
            stream.readFully(chunks[i]);
            total += length;
        }
        // The final size is only known after all chunks are read, hence the two passes.
        actorRecords = new byte[total];
        for (int i = 0; i < count; i++) {
            System.arraycopy(chunks[i], 0, actorRecords, actorRecordOffsets[i], chunks[i].length);
        }
        // A trailing short follows the chunks; it is read and discarded so the stream is left
        // positioned after it.
        stream.readShort();
    }

    public final void advanceTime(int ticks) {
        // While flag bit 0x200 is set the clock is frozen and nothing below runs, including the
        // turn-end check.
        if ((flags & 0x200) != 0) {
            return;
        }
        previousTime = currentTime;
        // One tick advances the clock by tickInterval units.
        currentTime += ticks * tickInterval;
        currentHour = hourOf(currentTime);
        currentMinute = minuteOf(currentTime);
        // Times before the 28800000 start mark are clamped to zero so day and hour indices never
        // go negative.
        long elapsed = Math.max(0L, currentTime - 28800000L);
        dayIndex = dayOf(elapsed, 0);
        hourIndex = monthIndex(elapsed);
        if (isWithinDayStart(28800000L)) {
            applyTurnEnd();
        }
        // Once a day's start has run, the day's summary (screen 20) opens, unless it is open
        // already: updateWeeklyTime opens it itself after two unpaid weeks.
        if (turnEnded) {
            turnEnded = false;
            if (canUseItem(20)) {
                dispatchAction(20, null);
            }
        }
        // One-shot: once the interval has passed with no actions queued, action 4 is dispatched
        // and initialized is cleared so it does not fire again until set elsewhere.
        if (initialized && isIntervalElapsed() && !hasPendingActions()) {
            dispatchAction(4, new Object[]{new Integer(8), new Integer(0), new int[]{9, 0}});
            initialized = false;
        }
    }

    public final void resetActiveFlags() {
        // Rebuilds one flag per effectStarts entry: an entry is active when the effectPool value right
        // after the one effectStarts points to is zero. effectStarts and effectPool must be loaded first.
        activeFlags = new boolean[effectStarts.size];
        for (int i = 0; i < effectStarts.size; i++) {
            activeFlags[i] = effectPool.data[effectStarts.data[i] + 1] == 0;
        }
    }

    /**
     * Shows queued lines one at a time: when messageTimer runs out the head line is dropped and,
     * if more remain, the timer restarts at 1000. For example messageTimer 300 with 500 ticks
     * reaches -200 and removes the head; with an empty queue messageTimer stays non-positive and
     * later calls return at once.

     */
    public final void updateCountdown(int ticks) {
        if (messageTimer <= 0) {
            return;
        }
        messageTimer -= ticks;
        if (messageTimer > 0) {
            return;
        }
        if (!messageQueue.isEmpty()) {
            messageQueue.removeElementAt(0);
        }
        if (!messageQueue.isEmpty()) {
            messageTimer = 1000;
        }

    }

    public final void loadScreen(Object[] args) {
        // A finished progress range (start equals end) is reset to 0..1000 before progress points
        // are derived from it.
        if (pageIndex == endTime) {
            pageIndex = 0;
            endTime = 1000;
        }
        int range = endTime - pageIndex;
        // colorIndex stays 1 during loading and becomes 2 at the end, which is what lets
        // handleUpdate start processing this screen.
        colorIndex = 1;
        startScreen(stringAt(84), stringAt(63));
        // Progress advances in fixed fractions of the range; with 0..1000 it reports 50, then
        // loadAll covers 100 to 666, then 750.
        onProgress(pageIndex + range / 20);
        // Remembers each reference count in savedRefCounts before releasing the resource down to
        // zero, so savedRefCounts must be at least as long as refCounts.
        for (int i = 0; i < MainCanvas.refCounts.length; i++) {
            savedRefCounts[i] = MainCanvas.refCounts[i];
            while (MainCanvas.refCounts[i] > 0) {
                MainCanvas.releaseResource(i);
            }
        }
        for (int i = 0; i < actors.size(); i++) {
            Actor pawn = (Actor) actors.elementAt(i);
            // Only actors carrying flag 8 lose their frame tables; others keep theirs across the
            // reload.
            if (pawn.hasFlag(8)) {
                pawn.frameTable = null;
            }
        }
        cacheFrames = null;
        // With group fixed at 56 the condition always holds and slot 0 of imageGroups and
        // groupDefs is cleared.
        int group = 56;
        if (group > 55) {
            MainCanvas.imageGroups[group - 55 - 1] = null;
            MainCanvas.groupDefs[group - 55 - 1] = null;
        }
        scratchSurface = new PixelSurface(50, 100);
        MainCanvas.addRef(0);
        MainCanvas.addRef(29);
        MainCanvas.addRef(5);
        MainCanvas.addRef(14);
        MainCanvas.addRef(1);
        MainCanvas.addRef(27);
        MainCanvas.addRef(8);
        MainCanvas.addRef(16);
        MainCanvas.addRef(3);
        MainCanvas.loadAll(true, pageIndex + range / 10, pageIndex + 2 * range / 3);
        MainCanvas.loadHumanClips();
        MainCanvas.loadPalettes();
        onProgress(pageIndex + 3 * range / 4);
        // Argument arrays shorter than four are discarded and replaced by nine values of 1, so
        // choiceRowFlags then always has at least four entries.
        if (args.length < 4) {
            args = null;
        }
        int pauseFlag = 1;
        choiceRowFlags = null;
        openingRowFlags = null;
        if (args == null) {
            args = new Object[]{new Integer(1), new Integer(1), new Integer(1), new Integer(1), new Integer(1),
                    new Integer(1), new Integer(1), new Integer(1), new Integer(1)};
        }
        choiceRowFlags = new int[args.length];
        openingRowFlags = new int[args.length];
        for (int i = 0; i < args.length; i++) {
            choiceRowFlags[i] = ((Integer) args[i]).intValue();
        }
        // openingRowFlags keeps the starting values while refreshCosts changes choiceRowFlags.
        System.arraycopy(choiceRowFlags, 0, openingRowFlags, 0, choiceRowFlags.length);
        menuState[0] = 9;
        menuState[1] = 98;
        menuState[2] = 117;
        menuState[3] = 118;
        menuState[4] = 126;
        menuState[5] = 0;
        menuState[6] = 0;
        menuState[7] = 0;
        menuState[8] = 0;
        menuState[9] = 13;
        menuState[10] = 0;
        menuState[11] = 0;
        menuState[12] = 0;
        initUnitStatsFrom(menuState, choiceRowFlags);
        choiceGroup = 0;
        super.pushSoftKeys(-1, -1);
        // Base values come from the controller when there is one; otherwise panel 2 supplies them
        // only if none are loaded yet.
        if (controller != null) {
            copyCurrentValues(controller.extraData);
        } else if (baseValues == null) {
            copyCurrentValues(getPanel(2).items);
        }
        setupCanvas(avatar, baseValues);
        choiceTable = buildChoices();
        setupLayout();
        prepareScene();
        avatar.aimAt(154416);
        avatar.setAnimState(1);
        loadChoices(true);
        buildFocusImage();
        changed = false;
        resetTextState(false);
        if (pauseFlag == 0) {
            pause();
        }
        bonusFrames = currentPhaseIndex();
        // currentValues must be at least as long as choiceIndex to take this copy.
        System.arraycopy(choiceIndex, 0, currentValues, 0, choiceIndex.length);
        colorIndex = 2;
        endNesting();
    }

    public final void handleUpdate(int ticks) {
        if (colorIndex == 2) {
            // animFrame only counts down while positive, so it can end slightly below zero but
            // never keeps falling.
            animFrame -= animFrame > 0 ? ticks : 0;
            avatar.update(ticks);
            // Confirm path: taken when the second soft key is free and either soft key -6 was held
            // or FIRE was pressed, except when KEY_NUM5 was held while paused.
            if (MainCanvas.softKeyIds[1] == 0 && (MainCanvas.wasKeyPressed(-6) || (MainCanvas.wasGameActionPressed(FIRE) && (!MainCanvas.wasKeyPressed(KEY_NUM5) || !isPaused())))) {
                submitInput();
                // A non-empty footer after submitInput means the screen is done, so the
                // transition ends and the rest of the frame is skipped.
                if (footer.length() > 0) {
                    finishTransition(false);
                    return;
                }
            } else if (isPaused()) {
                // In the paused state only UP and DOWN move the selection, and only if KEY_NUM2 or
                // KEY_NUM8 respectively was not held; once menuState[13] leaves 8 the move is applied
                // through submitInput.
                if ((MainCanvas.wasGameActionPressed(UP) && !MainCanvas.wasKeyPressed(KEY_NUM2)) || (MainCanvas.wasGameActionPressed(DOWN) && !MainCanvas.wasKeyPressed(KEY_NUM8))) {
                    moveSelection(menuState, choiceRowFlags, ticks);
                    if (8 != menuState[13]) {
                        submitInput();
                        clearInput();
                    }
                }
                updateTextInput();
            } else if (8 == menuState[13]) {
                confirmed = true;
                pause();
            } else {
                int prev = choiceGroup;
                if (MainCanvas.wasGameActionPressed(LEFT)) {
                    applyMode(false);
                } else if (MainCanvas.wasGameActionPressed(RIGHT)) {
                    applyMode(true);
                } else {
                    choiceGroup = groupIndex(menuState[13]);
                    moveSelection(menuState, choiceRowFlags, ticks);
                    // Switching to another choice group restarts routeTimer.
                    if (prev != choiceGroup) {
                        routeTimer = 0;
                    }
                }
            }
            // Soft keys are refreshed every frame from the paused and confirmed flags.
            super.setSoftKey(0, isPaused() ? 6 : -1);
            super.setSoftKey(1, confirmed ? 0 : -1);
        }
    }

    public final void handleKeyPress(int ticks) {
        if (MainCanvas.wasGameActionPressed(FIRE)) {
            super.resetInput();
            popCall();
        }
    }

    public final void initDialog() {
        labelLines = MainCanvas.wrapText(stringAt(147), 3, 209);
        // Replaces menuState with a fresh array, so values left by loadScreen are gone; entry 0 is
        // the number of wrapped intro lines and entry 9 the line height of font 3.
        menuState = new int[18];
        menuState[0] = labelLines.size();
        menuState[1] = 8;
        menuState[2] = 72;
        menuState[3] = 209;
        menuState[4] = 223;
        menuState[5] = 219;
        menuState[6] = 72;
        menuState[7] = 9;
        menuState[8] = 222;
        menuState[9] = MainCanvas.fontHeight(3);
        menuState[10] = 7109779;
        menuState[11] = 13031401;
        menuState[12] = 1;
        initListLayout(menuState);
    }

    /**
     * Schedules at most one event per call. For each active card the pending rows are the bits in
     * requirements[card][12] not yet set in cardRow[9]; row r uses bit 1 << (r - 1), so row 0 is
     * never considered. For example 0b101 minus 0b001 leaves only row 3.
     */
    public final void applyPendingFlags(int time) {
        for (int card = 0; card < cardTable.length; card++) {
            if (isActive(card)) {
                int[] cardRow = cardTable[card];
                int pending = requirements[card][12] & ~cardRow[9];
                for (int row = 1; row < actorRows.length; row++) {
                    int bit = 1 << row - 1;
                    if ((pending & bit) != 0) {
                        int[] actorRow = actorRows[row];
                        // Both card values must reach the row minimums, and a positive row[7]
                        // additionally requires hasEnoughStats() to be false; the bit is only
                        // marked once scheduleEvent succeeds, so a refused row is tried again next
                        // time.
                        if (cardRow[5] >= actorRow[1] && cardRow[6] >= actorRow[2] && (actorRow[7] <= 0 || !hasEnoughStats()) && scheduleEvent(time, row, card)) {
                            cardRow[9] |= bit;
                            return;
                        }
                    }
                }
            }
        }
    }

    public final void updateEvents(int now) {
        // at most one new event per 43200 time units
        if (now < this.lastAuditionCheck + 43200) {
            return;
        }
        int activeMask = 0;
        for (int card = 0; card < cardTable.length; card++) {
            if (isActive(card)) {
                activeMask |= 1 << card;
            }
        }
        int[] limits = new int[4];
        // Each limit is five above the current stat but capped by the level threshold, and never
        // lowered below the current value; current 10 with threshold 12 gives 12, current 15 with
        // threshold 12 stays 15.
        for (int k = 0; k < limits.length; k++) {
            int current = stats[1 + k];
            limits[k] = Math.min(current + 5, levelThreshold(18 + k, 1));
            limits[k] = Math.max(limits[k], current);
        }
        int entry = assignRandomJob(activeMask, limits[0], limits[1], limits[2], limits[3], stats[6] + 5, stats[7] + 5, stats[8] + 5, stats[5]);
        // The timestamp is updated even when no entry matches, so the wait restarts either way.
        this.lastAuditionCheck = now;
        if (-1 == entry) {
            return;
        }
        // index of the highest matching card bit
        int slot = -1;
        for (int bits = activeMask & readStatRow(entry)[5]; bits != 0; bits >>= 1) {
            slot++;
        }
        // The event starts computeBonusOffset(86400) after now and lasts 14400 s; the message
        // uses string 213 for slot 0 and 214 for any other slot.
        TimelineEvent event = createEvent(3, secondsToMillis(now + computeBonusOffset(86400)), secondsToMillis(14400));
        event.textIndex = 220;
        event.index = (byte) slot;
        event.subtype = 5;
        event.objectIndex = entry;
        event.secondaryIndex = pickFlaggedIndex(entry, slot);
        queueMessage(event.index, event.index == 0 ? 213 : 214, 193, event.targetId);
        // bonusFlag shows the start dialog only with the first event created after it is set.
        if (bonusFlag) {
            queueStartMessage();
            bonusFlag = false;
        }
    }

    public final void onNoop(int value) {
    }

    /**
     * stepTables rows hold values in groups of three; a random group number is multiplied by 3 so
     * the result points to the first value of a group.
     */
    public final int randomStep(int index) {
        return 3 * MainCanvas.nextRandomBounded(stepTables[activeIndex][index].length / 3);
    }

    /**
     * Returns the first actor in list order whose template kind matches, or null when none does.
     */
    public final Actor findActorByKind(int kind) {
        for (int i = 0; i < actors.size(); i++) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.template.kind == kind) {
                return actor;
            }
        }
        return null;
    }

    /**
     * The order of these calls fixes the layout of the saved stream, so moving one changes the
     * format.
     */
    public final void writeItems(DataOutputStream stream) throws IOException {
        writeStartTime(stream);
        writeSaveCounter(stream);
        writeSectionsA(stream);
        writeChecksum(stream);
        saveSettings(stream);
        writeEvents(stream);
        writeRecords(stream);
        writeStoredValue(stream);
        writeHidden(stream);
        writePairs(stream);
        writeOptions(stream);
        saveState(stream);
    }

    public final ObjectDef getPanel(int index) {
        return panels[index];
    }

    public final void writeChecksum(DataOutputStream stream) throws IOException {
        stream.writeInt(checksum);
    }

    public final void writeHidden(DataOutputStream stream) throws IOException {
        // Only the booleans are written, with no count in front, one per enabled2 entry.
        for (int i = 0; i < hidden.length; i++) {
            stream.writeBoolean(hidden[i]);
        }
    }

    public final void writeState(DataOutputStream stream) throws IOException {
        stream.writeByte(flagB);
        stream.writeBoolean(demoMode);
        stream.writeBoolean(flagReady);
    }

    public final void writeSectionsA(DataOutputStream stream) throws IOException {
        writeAttributes(stream);
        writeQueues(stream);
        saveExtra(stream);
        saveExtraTwo(stream);
    }

    /**
     * Candidate messages are the keys whose mask is 0, meaning always usable, or has the given bit
     * set; with masks {0, 4, 2} and bit 2 the candidates are indices 0 and 1. If none qualify
     * nothing is shown, otherwise one is picked at random and formatted with the event's values.
     */
    public final void addOptionMessage(int row, int bit, TimelineEvent event) {
        int[] masks = resultLineMasks[row];
        int[] keys = resultLineIds[row];
        Vector candidates = new Vector();
        for (int i = 0; i < keys.length; i++) {
            if (masks[i] == 0 || (masks[i] & 1 << bit) != 0) {
                candidates.addElement(new Integer(i));
            }
        }
        if (candidates.isEmpty()) {
            return;
        }
        int picked = ((Integer) candidates.elementAt(MainCanvas.nextRandomBounded(candidates.size()))).intValue();
        showMessage(MainCanvas.formatString(stringAt(keys[picked]), event.getValues()));
    }

    public final void writeEvents(DataOutputStream stream) throws IOException {
        stream.writeInt(entityCounter);
        // The event count is written as a short, followed by each event writing itself in list
        // order.
        stream.writeShort(allEntities.size());
        for (int i = 0; i < allEntities.size(); i++) {
            ((TimelineEvent) allEntities.elementAt(i)).writeTo(stream);
        }
        writeProgress(stream);
        writeStatValues(stream);
        writeDayState(stream);
        writeCityState(stream);
        saveCounter(stream);
        writeStageReached(stream);
        saveFlags(stream);
    }

    public final void writeDayState(DataOutputStream stream) throws IOException {
        stream.writeInt(lastWeeklyPick);
        stream.writeBoolean(editing);
    }

    public final void startDay(int day) {
        // day is 1-based: depth becomes day - 1 and indexes lineTables, whose entry for the current
        // phase gives the HUD position.
        roundIndex = 4;
        isStopped = false;
        depth = day - 1;
        setHudPos(scaleCoord(lineTables[depth][currentPhaseIndex()][0]), scaleCoord(lineTables[depth][currentPhaseIndex()][1]));
        refreshStats();
        startSequence(2, 0);
        // Event 42 is posted when repeatCount is zero and 43 otherwise.
        if (repeatCount == 0) {
            instance.queueEvent(0, -1, 42, 0, 0);
        } else {
            instance.queueEvent(0, -1, 43, 0, 0);
        }
        TimelineEvent event = findEntity(shootingDayId);
        // The timeline event found through shootingDayId, if any, is paused and its secondary
        // index marked touched.
        if (event != null) {
            event.paused = true;
            setTouched(event.secondaryIndex);
        }
    }

    public final void setDay(int day) {
        depth = day - 1;
        int threshold = levelThreshold(turnStat, 1);
        // roundIndex scales the current stat into steps of a quarter of the threshold plus one; stat
        // 30 with threshold 60 gives 30*4/60 + 1 = 3. The threshold must be non-zero.
        roundIndex = (byte) (currentStat() * 4 / threshold + 1);
        refreshStats();
        refreshAll();
    }

    public final void unlockReady(boolean silent) {
        for (int i = 0; i < menuItems.length; i++) {
            int[] item = menuItems[i];
            // item[5] is a one-way unlock flag: it only goes from 0 to 1 once the resources
            // suffice, and action 10 with the item index is dispatched unless silent.
            if (item[5] == 0 && hasEnoughResources(item)) {
                item[5] = 1;
                if (!silent) {
                    dispatchAction(10, new Object[]{new Integer(i)});
                }
            }
        }
    }

    public final void showDetail(Object[] args) {
        MainCanvas.addRef(31);
        MainCanvas.loadAll(false, 50, 400);
        // args[0] is the menuItems index shown by this screen.
        countdown = ((Integer) args[0]).intValue();
        // Type 5 items show a single text built from the item's name; other types show a text
        // built from type name 103 + type and item[3], e.g. type 2 uses string 105, plus the item
        // name wrapped narrower into dialogExtra.
        firstHighlighted = 5 == menuItems[countdown][4];
        if (firstHighlighted) {
            detailLines = MainCanvas.wrapText(MainCanvas.formatString(stringAt(304), new Object[]{stringAt(menuItems[countdown][0])}), 3, 182);
        } else {
            int nameId = 103 + menuItems[countdown][4];
            detailLines = MainCanvas.wrapText(MainCanvas.formatString(stringAt(305), new Object[]{stringAt(nameId), new Integer(menuItems[countdown][3])}), 3, 182);

            dialogExtra = MainCanvas.wrapText(stringAt(menuItems[countdown][0]), 3, 74);
        }
        avatar.setAnimState(3);
        computeTile(120, 298, Actor.tmpPosA);
        avatar.warpTo(Actor.tmpPosA);
        super.pushSoftKeys(-1, 0);
        SoundPlayer.pendingTrack = 16;
    }

    public final void handleBackKey(int ticks) {
        avatar.update(ticks);
        // Any of the three keys closes the detail screen.
        if (MainCanvas.wasKeyPressed(-8) || MainCanvas.wasGameActionPressed(FIRE) || MainCanvas.wasKeyPressed(-6)) {
            popCall();
        }
    }

    public final void showDailyHeader() {
        super.pushSoftKeys(7, 8);
        // Day number counts whole 86400000 steps past the 28800000 start mark; currentTime =
        // 28800000 + 2 * 86400000 gives day 2.
        int day = (int) ((currentTime - 28800000L) / 86400000L);
        dailyLines = MainCanvas.wrapText(MainCanvas.formatString(stringAt(47), new Object[]{new Integer(day)}), 3, 218);
        dailyExtra = MainCanvas.wrapText(stringAt(48), 3, 180);
        SoundPlayer.pendingTrack = 16;
    }

    public final void handleSoftKeys(int ticks) {
        // Soft key -7 or FIRE only closes the screen; soft key -6 or -8 closes it and also drops
        // the other open and queued screens, clears the timers, saves to the record store and
        // enters the title (state 17). Any other input leaves the screen open.
        if (!MainCanvas.wasKeyPressed(-7) && !MainCanvas.wasGameActionPressed(FIRE)) {
            if (MainCanvas.wasKeyPressed(-6) || MainCanvas.wasKeyPressed(-8)) {
                popCall();
                clearPendingCalls();
                resetTimers();
                saveToRecordStore();
                enterState(17, null);
            }
            return;
        }
        popCall();
    }

    /**
     * Steps a four-state selection flow: 0 waits for an action on the actor, 1 shows the level, 2
     * performs the chosen attempt, 3 shows its result. Returns 1 when state 0 passes its
     * requirement, -1 when state 1 backs out, and 0 otherwise.
     */
    public final int updateChoice(int ticks, Actor actor) {
        talkPerson = actor.tag;
        switch (talkState) {
            case 0: {
                // State 0 proceeds on FIRE, on actor flag 0x20, or when requirements[talkPerson][13]
                // is non-zero while bit 1 of cardTable[talkPerson][4] is clear.
                if (!MainCanvas.wasGameActionPressed(FIRE) && (actor.flags & 0x20) == 0 && (requirements[talkPerson][13] == 0 || (cardTable[talkPerson][4] & 1) != 0)) {
                    break;
                }
                lastPage = actor.spawnIndex;
                if (meetsRequirement()) {
                    talkState++;
                    return 1;
                }
                int messageId = -1;
                // A failed requirement of type 2, 3 or 4 maps to message 29, 30 or 31; other types
                // dispatch -1.
                switch (requirements[talkPerson][3]) {
                    case 2:
                        messageId = 29;
                        break;
                    case 3:
                        messageId = 30;
                        break;
                    case 4:
                        messageId = 31;
                        break;
                    default:
                        break;
                }
                dispatchAction(1, new Object[]{new Integer(messageId), new Integer(0), new Integer(talkPerson), new Object[0]});
                break;
            }
            case 1:
                // An overflowing level cannot be entered; FIRE there steps back to state 0.
                if (isOverflow(talkCategory)) {
                    if (MainCanvas.wasGameActionPressed(FIRE)) {
                        talkState--;
                        return -1;
                    }
                    break;
                }
                if (!MainCanvas.wasGameActionPressed(FIRE) && !MainCanvas.wasGameActionPressed(DOWN)) {
                    break;
                }
                talkState++;
                break;
            case 2:
                // UP steps back, but FIRE is still checked in the same frame against the
                // current level.
                if (MainCanvas.wasGameActionPressed(UP)) {
                    talkState--;
                }
                if (MainCanvas.wasGameActionPressed(FIRE) && !isOverflow(talkCategory)) {
                    int choice = chosenActions[talkCategory];
                    if (canAffordLevel(choice)) {
                        int[] record = talkActions[talkCategory][choice];
                        // The stat check fails only when both card values fall short of the
                        // record; card values 3 and 8 against minimums 5 and 6 pass because 8
                        // reaches 6.
                        boolean statsMet = !(cardTable[talkPerson][5] < record[1] && cardTable[talkPerson][6] < record[2]);
                        boolean typeMatches = (requirements[talkPerson][7] & record[0]) != 0;
                        boolean success = statsMet && typeMatches;
                        // Bit 2 of cardTable[talkPerson][8] limits the bonus to the first attempt of
                        // this card.
                        if ((cardTable[talkPerson][8] & 2) == 0) {
                            addBonus(requirements[talkPerson][4]);
                        }
                        if (success) {
                            visitCounts[talkPerson][talkCategory][choice]++;
                            // repeated successes beyond the level limit count as failures
                            if (visitCounts[talkPerson][talkCategory][choice] - talkRepeatLimits[talkCategory][0] > 0) {
                                success = false;
                            }
                        } else {
                            // The slot one past the last choice holds the card's consecutive
                            // failure count for this level; a success resets it to zero.
                            visitCounts[talkPerson][talkCategory][talkActions[talkCategory].length]++;
                        }
                        cardTable[talkPerson][8] |= 2;
                        // The attempt cost in record[7] is taken from stats[9] whether or not the
                        // attempt succeeds.
                        stats[9] -= record[7];
                        recordVisit();
                        textLines.removeAllElements();
                        String message;
                        if (success) {
                            // Success applies record[3] and record[5] as gains; failure applies
                            // record[4] and record[6] as losses.
                            setSlotLimits(talkPerson, record[3], record[5]);
                            message = successLines[talkCategory][MainCanvas.nextRandomBounded(successLines[talkCategory].length)];
                            visitCounts[talkPerson][talkCategory][talkActions[talkCategory].length] = 0;
                        } else {
                            setSlotLimits(talkPerson, -record[4], -record[6]);
                            // A type match with too-low stats gets the fixed string 176; any other
                            // failure gets a random failure line for the level.
                            if (typeMatches && !statsMet) {
                                message = stringAt(176);
                            } else {
                                message = failureLines[talkCategory][MainCanvas.nextRandomBounded(failureLines[talkCategory].length)];
                            }
                        }
                        textLines = MainCanvas.wrapText(message, 3, 228);
                        talkState++;
                    }
                }
                break;
            case 3:
                if (MainCanvas.wasGameActionPressed(FIRE)) {
                    talkState--;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Writes the pending pair count and every pair value with writeByte, which keeps only the low
     * eight bits of each int, so the values are expected to fit in a byte.
     */
    public final void writePairs(DataOutputStream stream) throws IOException {
        stream.writeByte(pairList.size());
        for (int index = 0; index < pairList.size(); index++) {
            int[] pair = (int[]) pairList.elementAt(index);
            int n = 0;
            // The do-while writes exactly pair[0] and pair[1], the two entries of each pair.
            do {
                stream.writeByte(pair[n]);
            } while (++n < 2);
        }
        // The committed matrix and routeSegments follow the pending list, so a reader has to take
        // them in this same order.
        MainCanvas.writeIntMatrix(stream, pairs);
        MainCanvas.writeIntClipMatrix(stream, routeSegments);
    }

    /**
     * Copies every pending pair into a fresh pairs matrix and then replaces pairList with an empty
     * Vector; earlier committed pairs are replaced, not merged, and with no pending entries pairs
     * becomes an empty matrix.
     */
    public final void commitPairs() {
        pairs = new int[pairList.size()][2];
        for (int index = 0; index < pairList.size(); index++) {
            int[] pair = (int[]) pairList.elementAt(index);
            int n = 0;
            do {
                pairs[index][n] = pair[n];
            } while (++n < 2);
        }
        pairList = new Vector();
    }

    public final void writeStoredValue(DataOutputStream stream) throws IOException {
        stream.writeInt(storedValue);
    }

    /**
     * Closes the selection screen; unless bit 2 of menuState is set, it first sets actor flag 2 on
     * all actors and posts a notice carrying the current selectedIndex.
     */
    public final void closeSelection() {
        stateFlags &= ~0x200;
        if ((menuFlags & 2) == 0) {
            Actor.setFlagAll(2, true);
            queueEvent(0, -1, 9, selectedIndex, 0);
        }
        // Reset only after the notice, so the notice still receives the index that was selected.
        selectedIndex = -1;
        popCall();
    }

    public static int dayOf(long time) {
        return dayOf(time, 0);
    }

    // mode 0: day within the year, mode 1: day counted from the epoch, wrapped at 365
    public static int dayOf(long time, int mode) {
        switch (mode) {
            case 0:
                // Time since yearStart, divided by the duration(1, 0, 0, 0) unit with integer
                // division, plus one, so the first day counts as 1; a time one and a half units
                // after yearStart gives 1 + 1 = 2.
                return (int) ((time - yearStart(time)) / toMillis(1, 0, 0, 0) + 1L);
            case 1:
                // Whole units since zero time plus one, taken modulo 365, so results run from 0 to
                // 364; after 364 whole units the sum is 365, which wraps to 0.
                return (int) ((time / toMillis(1, 0, 0, 0) + 1L) % 365L);
            default:
                // Any mode other than 0 or 1 yields 0.
                return 0;
        }
    }

    public final void clearRoute() {
        activeRoute = null;
    }

    public final void closeItems() {
        items = null;
        popCall();
    }

    public final void emptyStep() {}

    /**
     * Needs enterStage to have run for currentStage and stageStep to still be below the number of
     * stage actors. It checks the actor against the one expected at stageStep, marks its slot
     * visited through actor.index, tracks it if tracking is on, and returns the slot's score;
     * lastRatio gets score over weight by integer division, e.g. 7 and 2 give 3, so weights must
     * be nonzero.
     */
    public final int visitActor(Actor actor) {
        // stageStep advances even on a mismatch, so one out-of-order visit clears stageInOrder
        // until the next enterStage.
        if (actor.template.kind != stageActors[stageStep++].template.kind) {
            stageInOrder = false;
        }
        stageVisited[actor.index] = true;
        if (trackingActive) {
            trackActor(actor);
        }
        lastRatio = stageActorScores[currentStage][actor.index] / stageWeights[currentStage][actor.index];
        return stageActorScores[currentStage][actor.index];
    }

    public final void emptyUpdate() {}

    /** Closes the top screen and gives back the soft keys that were there before it opened. */
    public final void popCall() {
        if (!actionStack.empty()) {
            // A loading screen closed this way (as the choice menu that started a new game closes
            // the one the new game opened) ends its loads as closeLoading does.
            if (15 == getState()) {
                releaseScreen();
                loading = false;
            }
            // the in-game menu closes: resumeGame may open it again
            if (9 == getState()) {
                active = false;
            }
            actionStack.pop();
            super.popSoftKeys();
        }
    }

    public final void clearActiveLayout() {
        activeLayout = null;
    }

    public final void markItem(int item) {
        // Sets bit value 4 in column 4 of the item's flags; repeating the call changes nothing.
        cardTable[item][4] |= 4;
    }

    public final void clearSelectedActor() {
        selectedActor = null;
        popCall();
    }

    public final void closePanel() {
        popCall();
    }

    public final void alignPage() {
        // The view is reset before the page origin is read from scrollX and scrollY.
        resetView(true);
        // Snaps the page origin down to a multiple of the screen size; scrollX 500 gives 500 - 20
        // = 480.
        pageX = scrollX - MainCanvas.floorMod(scrollX, 240);
        pageY = scrollY - MainCanvas.floorMod(scrollY, 320);
    }

    public final void readSavedTime(DataInputStream stream) throws IOException {
        currentTime = stream.readLong();
        // The clock is applied at once, so derived time state matches the value just loaded.
        advanceTime(0);
    }

    /**
     * Reads the header fields in their stored order: title, stats, byte matrix, base values,
     * difficulty, a long time, then a short count of UTF messages.
     */
    public final void readHeader(DataInputStream stream) throws IOException {
        header = stream.readUTF();
        stats = MainCanvas.readIntArray(stream);
        countHistory = MainCanvas.readByteMatrix(stream);
        baseValues = MainCanvas.readIntArray(stream);
        difficulty = stream.readByte();
        lastWeekTime = stream.readLong();
        messages = new Vector();
        short count = stream.readShort();
        for (short n = 0; n < count; n++) {
            messages.addElement(stream.readUTF());
        }
        // An empty baseValues array is turned into null, so later code tests for null instead of
        // zero length.
        if (baseValues.length == 0) {
            baseValues = null;
        }
    }

    /**
     * Starts currentStage: saves state first, takes the stage cost from stats[9], counts down the
     * stage's cooldowns, and rebuilds stageActors and stageVisited from stageActorIds, with every
     * slot unvisited, stageStep at 0, stageInOrder true and no bonus yet.
     */
    public final void enterStage() {
        // Saving comes before the cost and cooldown changes, so the saved state is the one from
        // before the stage began.
        saveToRecordStore();
        stats[9] -= stageCost(currentStage);
        for (int index = stageFirst(currentStage); index <= stageLast(currentStage); index++) {
            if (cooldowns[index] > 0) {
                cooldowns[index]--;
            }
        }
        stageActors = new Actor[stageActorIds[currentStage].length];
        stageVisited = new boolean[stageActorIds[currentStage].length];
        for (int index = 0; index < stageActorIds[currentStage].length; index++) {
            stageVisited[index] = false;
            stageActors[index] = findItem(stageActorIds[currentStage][index]);
            // The slot number is written into the Actor itself; visitActor and drawMarkers use
            // actor.index as the slot in stageVisited, stageActorScores and stageWeights.
            stageActors[index].index = index;
        }
        stageInOrder = true;
        stageStep = 0;
        bonusValue = 0;
    }

    public final void enterStage(int stage) {
        currentStage = stage;
        enterStage();
    }

    public final void pushEvent(int type, Object[] args) {
        // The type is boxed into an Integer so it fits in the Object array with its arguments.
        pendingEvents.push(new Object[]{new Integer(type), args});
    }

    public final boolean canContinue() {
        // Returns false only when remaining(0) is zero or less and nothing is pending; either one
        // alone keeps play going.
        if (remaining(0) <= 0 && !hasPendingActions()) {
            return false;
        }
        return true;
    }

    public final void readOptions(DataInputStream stream) throws IOException {
        blinkFlag = stream.readBoolean();
        hasFinished = stream.readBoolean();
    }

    /**
     * Reads recordsEnabled, then one byte per existing record into column 5; records must already
     * be sized to match the stream, since the count is not stored.
     */
    public final void readRecords(DataInputStream stream) throws IOException {
        recordsEnabled = stream.readBoolean();
        for (int index = 0; index < records.length; index++) {
            records[index][5] = stream.readByte();
        }
    }

    // advances the clock in half-hour steps, then the remainder
    public final void advanceTime(long millis) {
        // 1800000 ms is thirty minutes; 4,000,000 ms gives two full steps and a 400,000 ms
        // remainder passed as one last tick, and an exact multiple skips the last tick.
        long steps = millis / 1800000L;
        for (long step = 0L; step < steps; step += 1L) {
            advanceTime((int) scaleByDay(1800000L));
        }
        long rest = millis % 1800000L;
        if (rest > 0L) {
            advanceTime((int) scaleByDay(rest));
        }
    }

    public final int stripFlags(int value) {
        // Clears bits 16 and 17 and keeps the rest; 0x30005 becomes 5.
        return value & ~0x30000;
    }

    /**
     * While the current choice is not locked, the 236-pixel bar at y 265 is split into equal
     * cells, one per choice, and an icon is centered in each. With 3 choices, cell 1 starts at 2 +
     * 236/3 = 80, is 78 wide, and its icon is centered at 2 + 3 * 236 / 6 = 120.
     */
    public final void drawChoiceBar(Surface surface) {
        surface.setColor(9133737);
        if (!isOverflow(talkCategory)) {
            int length = talkActions[talkCategory].length;
            surface.fillRect(2, 265, 236, 23);
            for (int index = 0; index < length; index++) {
                // A cell is highlighted only in state 2 and only for the index selected for the
                // current category.
                int highlighted = 2 == talkState && index == chosenActions[talkCategory] ? 1 : 0;
                if (highlighted != 0) {
                    surface.setColor(10252218);
                    surface.fillRect(2 + index * 236 / length, 265, 236 / length, 23);
                }
                // The highlighted icon variant is used only when the choice is also enabled.
                MainCanvas.drawSprite(surface, levelEntry(index, highlighted != 0 && isChoiceEnabled(index)),
                        2 + (2 * index + 1) * 236 / (2 * length), 276);
            }
            return;
        }
        // A locked choice shows wrapped text instead, with the fill grown by 23 pixels per wrapped
        // line.
        Vector wrapped = MainCanvas.wrapText(stringAt(175), 3, 236);
        surface.fillRect(2, 265, 236, 23 * wrapped.size());
        for (int index = 0; index < wrapped.size(); index++) {
            MainCanvas.drawText(surface, (String) wrapped.elementAt(index), 3, 120,
                    265 + index * MainCanvas.fontHeight(3), Graphics.TOP | Graphics.HCENTER, 16777215);
        }
    }

    public final void drawPageView(Surface surface) {
        drawMarkers(surface);
    }

    /**
     * Needs player and the stage arrays to be set. When markers are shown or tracking is on, it
     * marks each unvisited stage actor; the player's target gets style 3 and string 0, and the
     * others get style 1 and their 1-based slot number.
     */
    public final void drawMarkers(Surface surface) {
        if (!markersShown && !trackingActive) {
            return;
        }
        for (int index = 0; index < stageActors.length; index++) {
            if (!stageVisited[index]) {
                boolean selected = player.target == stageActors[index];
                Actor.drawPrompt(surface, stageActors[index], selected ? 3 : 1,
                        selected ? stringAt(0) : Integer.toString(stageActors[index].index + 1), selected, true, 20);
            }
        }
    }

    public final void drawSceneOverlay(Surface surface) {
        // An active scene replaces the rest of the overlay, so the pause and page layers are not
        // drawn over it.
        if (isSceneActive()) {
            drawBackdrop(surface);
            drawStatsPanel(surface);
            return;
        }
        if (inPause) {
            drawPendingMessage(surface);
        }
        // The page is drawn only while the canvas is not suspended and a player exists.
        if (!MainCanvas.paused && player != null) {
            drawMarkers(surface);
        }
    }

    public final void finishStage(boolean done) {
        if (!done) {
            return;
        }
        // Result ids cycle through four values from stage 10 up: stage 13 gives 14 + 3 = 17, and
        // stage 14 gives 14 again.
        openResult(14 + (currentStage - 10) % 4, currentLevel(), bonusValue, stageParam(currentStage, 1), 0, 0L, 0);
    }

    /**
     * A completed use of an actor (Actor.tickTarget): while a stage runs, an actor of it (its slot
     * is actor.index) is visited; after the last visit the stage is finished, done when every
     * visit came in order. Each visit's score adds to the stage's bonus (bonusValue), which
     * enterStage sets back to 0 and the result shows.
     */
    public final void useStageActor(Actor actor) {
        if (stageActors == null || stageStep >= stageActors.length || actor.index >= stageActors.length || stageActors[actor.index] != actor) {
            return;
        }
        bonusValue += visitActor(actor);
        if (stageStep == stageActors.length) {
            finishStage(stageInOrder);
        }
    }

    /**
     * Runs the one command at offset in script.data, with operands after it. Commands that
     * take lists store a count first and then that many ids. Any exception, such as an index
     * outside the tables, is caught below, and the command simply stops.
     */
    public final void runScriptCommand(int offset) {
        try {
            int[] script = GameEngine.script.data;
            int command = script[offset];
            int arg = offset + 1;
            switch (command) {
                case 1:
                    setLocked(script[arg] != 0);
                    return;
                case 3:
                case 4:
                    // Paired codes share one operation: the lower code of each pair writes 0 and
                    // the higher writes 1, as in commands 9/10, 12/13 and 14/15.
                    board.setLayerHidden(script[arg], 3 == command ? (byte) 0 : (byte) 1);
                    return;
                case 5:
                    {
                        // Raises event 3 once for each listed id that has no actor but is set in
                        // ownershipTable, so several ids can raise it several times.
                        int count = script[arg];
                        for (int n = 0; n < count; n++) {
                            int id = script[arg + 1 + n];
                            if (findItem(id) == null && ownershipTable.hasEntry(id)) {
                                activateGroup((byte) 3);
                            }
                        }
                        return;
                    }
                case 6:
                    {
                        int count = script[arg];
                        for (int n = 0; n < count; n++) {
                            removeActor(script[arg + 1 + n]);
                        }
                        return;
                    }
                case 7:
                case 8:
                    dispatchAction(1, new Object[]{new Integer(script[arg]), new Integer(0)});
                    return;
                case 9:
                case 10:
                    {
                        int count = script[arg];
                        for (int n = 0; n < count; n++) {
                            int id = script[arg + 1 + n];
                            board.setFlag(id, 9 == command ? (byte) 0 : (byte) 1);
                        }
                        return;
                    }
                case 11:
                    // A negative first operand selects a camera move on the next four operands;
                    // otherwise all five operands go to queueEvent.
                    if (script[arg] < 0) {
                        moveCamera(script[arg + 1], script[arg + 2], script[arg + 3], script[arg + 4]);
                        return;
                    }
                    queueEvent(script[arg], script[arg + 1], script[arg + 2], script[arg + 3], script[arg + 4]);
                    return;
                case 12:
                case 13:
                    {
                        int count = script[arg];
                        for (int n = 0; n < count; n++) {
                            int id = script[arg + 1 + n];
                            // effectStarts maps an id to the base of its record in effectPool;
                            // field base + 1 is set to 0 for command 12 and 1 for command 13.
                            effectPool.data[effectStarts.data[id] + 1] = 12 == command ? 0 : 1;
                        }
                        return;
                    }
                case 14:
                case 15:
                    board.setExtraDisabled(script[arg], 14 == command ? (byte) 0 : (byte) 1);
                    return;
                case 16:
                case 17:
                case 21:
                    if (groupById(script[arg]) != null) {
                        int value = script[arg + 1];
                        switch (command) {
                            default:
                                break;
                        }
                    }
                    break;
                case 18:
                    {
                        int first = script[arg];
                        int second = script[arg + 1];
                        int third = script[arg + 2];
                        int fourth = script[arg + 3];
                        return;
                    }
                case 19:
                    {
                        // Operand layout: four values, then a unit count at arg + 4, then the unit
                        // ids; a count of 2 reads arg + 5 and arg + 6.
                        int[] units = new int[script[arg + 4]];
                        for (int n = 0; n < units.length; n++) {
                            units[n] = script[arg + 5 + n];
                        }
                        setAction(script[arg], script[arg + 1], script[arg + 2], script[arg + 3], units);
                        return;
                    }
                case 20:
                    {
                        // centre of the record's rectangle
                        int base = effectStarts.data[script[arg]];
                        // Fields base + 4 to base + 7 are taken as x, y, width and height; x 10
                        // with width 31 gives 10 + 15 = 25 by integer division; slots[2] is set to
                        // 0.
                        slots[0] = effectPool.data[base + 4] + effectPool.data[base + 4 + 2] / 2;
                        slots[1] = effectPool.data[base + 4 + 1] + effectPool.data[base + 4 + 3] / 2;
                        slots[2] = 0;
                        return;
                    }
                case 23:
                    endScript();
                    return;
                case 24:
                    {
                        // The second operand selects clear (0), set (1) or toggle (2) of the given
                        // bits in scriptBits; scriptBits 0b0110 toggled by 0b0011 becomes 0b0101. Event 6
                        // is raised for any selector.
                        int bits = script[arg];
                        switch (script[arg + 1]) {
                            case 0:
                                scriptBits &= ~bits;
                                break;
                            case 1:
                                scriptBits |= bits;
                                break;
                            case 2:
                                scriptBits ^= bits;
                                break;
                            default:
                                break;
                        }
                        activateGroup((byte) 6);
                        return;
                    }
                default:
                    break;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Tests the rules of one gate for one kind, in stored order; the first rule of that kind whose
     * condition holds fires and the method returns true. Kind 1 fires when the level is below the
     * threshold, kind 2 when it is at or above it, and kind 4 when the time is due and the gate's
     * level is 0.
     */
    private final boolean checkTrigger(int kind, int gate) {
        // No matching bit in the mask means the gate has no rule of this kind, so the scan is
        // skipped.
        if ((gateMasks[gate] & kind) == 0) {
            return false;
        }
        for (int rule = 0; rule < gateRules[gate].length; rule++) {
            if (kind == gateRules[gate][rule][0]) {
                switch (kind) {
                    case 1:
                        {
                            int threshold = gateRules[gate][rule][4];
                            if (levelAt(gate, gateRules[gate][rule][5]) < threshold) {
                                processTrigger(gate, rule);
                                return true;
                            }
                            break;
                        }
                    case 2:
                        {
                            int threshold = gateRules[gate][rule][4];
                            if (levelAt(gate, gateRules[gate][rule][5]) >= threshold) {
                                processTrigger(gate, rule);
                                return true;
                            }
                            break;
                        }
                    case 4:
                        if (isWithinDayStart(gateRules[gate][rule][4]) && levelOf(gate) == 0) {
                            processTrigger(gate, rule);
                            return true;
                        }
                        break;
                    case 8:
                        {
                            // Kind 8 fires whenever currentClock is outside the window from from
                            // up to, but not including, until; with from 10 and until 20, a clock
                            // of 15 holds and 25 fires, and if until is not above from, it always
                            // fires.
                            int until = minutesOf(gateRules[gate][rule][4]);
                            int from = minutesOf(gateRules[gate][rule][5]);
                            if (currentClock < until && currentClock >= from) {
                                break;
                            }
                            processTrigger(gate, rule);
                            return true;
                        }
                    default:
                        break;
                }
            }
        }
        return false;
    }

    // draws a stack of sprites, each offset up-left, highlighting the top one
    public final void drawStack(Surface surface, int[] cell, int x, int y) {
        // Only cell states other than 0 and 1 draw. cell[1] and cell[2] pick the frame list, and
        // cell[5] is the top index. Frames up to the top are drawn, each 3 pixels further up and
        // left: a top of 2 draws offsets 0, 3 and 6, with the last one highlighted. If the top
        // index is past the frame list, no frame gets the top style.
        if (cell[3] != 0 && 1 != cell[3]) {
            short[] frames = spriteTable[cell[1]][cell[2]];
            int top = cell[5];
            // Preview mode never blinks, so state 3 then draws its top frame with style 0 as well.
            boolean blink = previewMode ? false : blinkOn();
            for (int index = 0; index < Math.min(top + 1, frames.length); index++) {
                int style = 2;
                if (index == top) {
                    if (3 == cell[3] && blink) {
                        style = 1;
                    } else {
                        style = 0;
                    }
                }
                drawSprite(surface, x - index * 3, y - index * 3, frames[index], style);
            }
        }
    }

    /**
     * Draws the dialog box with string 251 as its title and string 0 in its footer; the white
     * border is drawn after the fills so they do not cover it.
     */
    public final void drawDialogFrame(Surface surface) {
        surface.setColor(7578054);
        surface.fillRect(17, 44, 209, 245);
        surface.setColor(6908847);
        surface.fillRect(18, 45, 207, 13);
        MainCanvas.drawText(surface, stringAt(251), 3, 121, 51, Graphics.VCENTER | Graphics.HCENTER, 16765184);
        surface.setColor(6908847);
        surface.fillRect(17, 276, 209, 14);
        MainCanvas.drawText(surface, stringAt(0), 3, 121, 283, Graphics.VCENTER | Graphics.HCENTER, 16765184);
        surface.setColor(16777215);
        surface.drawRect(17, 44, 209, 245);
        drawList(panelLayout, surface);
    }

    /**
     * Without the detail view only the soft keys are drawn. Otherwise panelLayout[13] is a position
     * in itemOrder, and the item id found there indexes itemNames, itemStats and the portrait; the
     * category label is string 148 plus itemStats[item][3].
     */
    public final void drawItemDetail(Surface surface) {
        if (!detailView) {
            drawList(panelLayout, surface);
            return;
        }
        MainCanvas.fillRectOutlined(surface, 15594232, 7955611, 10, 57, 220, 224);
        int item = ((Integer) itemOrder.elementAt(panelLayout[13])).intValue();
        drawPortrait(surface, item, 8902520, 15594232, 15, 63, 19, 23);
        MainCanvas.drawText(surface, itemNames[item], 3, 226, 68, Graphics.VCENTER | Graphics.RIGHT, 16765440);
        MainCanvas.drawText(surface, stringAt(148 + itemStats[item][3]), 3, 226, 78, Graphics.VCENTER | Graphics.RIGHT, 15462893);
        // The two rows differ only in the index (5 or 6), the string id (170 or 171) and their y
        // positions, which are 15 pixels apart.
        drawPercentBar(surface, item, 5, 170, 3, 14, 97, 6, 15462903, 172, 3, 226, 97, 10, 15462903, 14, 90, 212, 3);
        drawPercentBar(surface, item, 6, 171, 3, 14, 112, 6, 15462903, 172, 3, 226, 112, 10, 15462903, 14, 105, 212, 3);
        drawList(detailButtons, surface);
    }

    public final void drawListScreen(Surface surface) {
        drawFrame(surface, 5, 69, 230, 230, 1, 16777215, -1, 0);
        drawList(panelLayout, surface);
    }

    /**
     * Clears the full 240 by 320 screen to black, then paints overlapping filled circles in order,
     * each one over the ones before it.
     */
    public final void drawBackdrop(Surface surface) {
        surface.setColor(0);
        surface.fillRect(0, 0, 240, 320);
        surface.setColor(6171175);
        surface.fillArc(-82, -11, 340, 340, 0, 360);
        surface.setColor(8207673);
        surface.fillArc(-94, 9, 300, 300, 0, 360);
        surface.setColor(4543840);
        surface.fillArc(-131, 43, 300, 300, 0, 360);
        surface.setColor(6717843);
        surface.fillArc(68, 51, 220, 220, 0, 360);
        surface.setColor(10113103);
        surface.fillArc(183, 61, 120, 120, 0, 360);
    }

    public final void drawLoadingBar(Surface surface) {
        MainCanvas.fillRectOutlined(surface, 16777215, 5517649, 40, 300, 160, 15);
        MainCanvas.drawText(surface, stringAt(62), 3, 54, 307, Graphics.VCENTER | Graphics.HCENTER, 16777215);
        // Skipped while loadTotal is 0 so the ratio never divides by zero; 3 of 8 fills 3 * 128 /
        // 8 = 48 pixels.
        if (loadTotal > 0) {
            drawSplitBar(surface, 68, 304, 128, 7, loadProgress * 128 / loadTotal, 4042280, 13940693);
        }
    }

    /**
     * Per gate the stream holds an int id, a boolean for mask bit 256 and a short rule count. Each
     * rule has a byte kind, a byte target, a boolean flag, the kind's parameters, then a short
     * count of int pairs for actions. Every earlier gate array is replaced.
     */
    public final void readTriggers(DataInputStream stream) throws IOException {
        gateIds = new int[stream.readShort()];
        gateMasks = new int[gateIds.length];
        gateRules = new int[gateIds.length][][];
        gateData = new Vector();
        for (int gate = 0; gate < gateIds.length; gate++) {
            gateIds[gate] = stream.readInt();
            gateMasks[gate] = stream.readBoolean() ? 256 : 0;
            gateRules[gate] = new int[stream.readShort()][];
            for (int rule = 0; rule < gateRules[gate].length; rule++) {
                byte kind = stream.readByte();
                byte target = stream.readByte();
                int flag = stream.readBoolean() ? 1 : 0;
                int size = -1;
                // Each known kind takes six slots, four header fields plus two parameters; any
                // other kind leaves size at -1, adds no mask bit and keeps the four header fields.
                switch (kind) {
                    case 1:
                        size = 6;
                        break;
                    case 2:
                        size = 6;
                        break;
                    case 4:
                        size = 6;
                        break;
                    case 8:
                        size = 6;
                        break;
                    default:
                        break;
                }
                if (-1 != size) {
                    gateMasks[gate] |= kind;
                }
                gateRules[gate][rule] = new int[Math.max(size, 4)];
                gateRules[gate][rule][0] = kind;
                gateRules[gate][rule][1] = target;
                gateRules[gate][rule][2] = flag;
                // Set before the action array is appended, so it equals that array's index in
                // gateData.
                gateRules[gate][rule][3] = gateData.size();
                for (int field = 4; field < size; field++) {
                    // The second parameter of kind 4 is stored as a short; every other parameter
                    // is an int.
                    if (4 == kind && 5 == field) {
                        gateRules[gate][rule][field] = stream.readShort();
                    } else {
                        gateRules[gate][rule][field] = stream.readInt();
                    }
                }
                short actionCount = stream.readShort();
                // A rule with no actions stores null in gateData, not an empty array.
                int[][] actions = actionCount == 0 ? null : new int[actionCount][2];
                for (int action = 0; action < actionCount; action++) {
                    int n = 0;
                    do {
                        actions[action][n] = stream.readInt();
                    } while (++n < 2);
                }
                gateData.addElement(actions);
            }
        }
        // Request slots are sized to the new gate count and the dispatch count starts again at 0.
        rewards = new int[gateIds.length][2];
        rewardCount = 0;
    }

    public final void readSprites(DataInputStream stream) throws IOException {
        spriteTable = MainCanvas.readClipMatrix(stream);
    }

    /**
     * Draws the clock panel of the rest screen (screen 3): wrapped string 626, then the time of
     * day to rest until (clockMs, which clampClock sets and the arrows move) modulo one day.
     * 45,900,000 ms gives 12 hours and (765 % 60) = 45 minutes.
     */
    public final void drawClockPanel(Surface surface) {
        surface.setColor(7578054);
        surface.fillRect(0, 261, 240, 59);
        surface.setColor(6908847);
        surface.fillRect(0, 306, 240, 13);
        surface.fillRect(59, 290, 121, 11);
        surface.setColor(12575995);
        surface.drawLine(0, 261, 240, 261);
        surface.drawLine(0, 319, 240, 319);
        MainCanvas.drawTextLines(surface, MainCanvas.wrapText(stringAt(626), 3, 158), 3, 118, 276, Graphics.VCENTER | Graphics.HCENTER, 16444050);
        // hour and minute of the day
        MainCanvas.drawText(surface, formatDate(-1, -1, (int) (clockMs % 86400000L) / 3600000,
                (int) (clockMs % 86400000L / 60000L) % 60), 3, 119, 295, Graphics.VCENTER | Graphics.HCENTER, 16777215);
        MainCanvas.drawSprite(surface, 5401, 64, 296);
        MainCanvas.drawSprite(surface, 5411, 174, 296);
    }

    public final int[] getActiveLayout() {
        return activeLayout;
    }

    public final boolean isSpecialKind(int kind) {
        // True only for kinds 3, 5 and 7.
        if (kind != 3 && kind != 5 && kind != 7) {
            return false;
        }
        return true;
    }

    /**
     * Draws the title band from y 240 down with the player's label, a default portrait and the
     * text list that setMessagesPage lays out in panelLayout (screen 19); the one-pixel top and bottom
     * lines come last so they stay on top.
     */
    public final void drawTitlePanel(Surface surface) {
        surface.setColor(7578054);
        surface.fillRect(0, 240, 240, 80);
        surface.setColor(6908847);
        surface.fillRect(0, 241, 240, 12);
        MainCanvas.drawText(surface, getHeader(), 1, 120, 247, Graphics.VCENTER | Graphics.HCENTER, 16770412);
        drawPortrait(surface, -1, 8968054, 16777215, 4, 260, 19, 23);
        drawList(panelLayout, surface);
        surface.setColor(6908847);
        surface.fillRect(0, 306, 240, 13);
        surface.setColor(12575995);
        surface.fillRect(0, 240, 240, 1);
        surface.fillRect(0, 319, 240, 1);
    }

    public final void applyParams(Actor actor, int[] values) {
        if (values != null) {
            // Copies values over the start of actor.extraData and leaves the rest unchanged;
            // actor.extraData must be at least as long as values, and null values leave the actor
            // as it was.
            System.arraycopy(values, 0, actor.extraData, 0, values.length);
        }
    }

    /**
     * Loads the string table from the /utf resource: a short count, then that many UTF strings.
     * Any failure is caught below, which leaves strings as far as it got.
     */
    public static void loadStrings() {
        try {
            DataInputStream stream = new DataInputStream(MainCanvas.instance.getClass().getResourceAsStream("/utf"));
            short count = stream.readShort();
            strings = new String[count];
            for (int index = 0; index < count; index++) {
                strings[index] = stream.readUTF();
            }
            stream.close();
            // put the installed version in place of the placeholder
            String about = strings[41];
            // String 41 is rewritten only if it contains the placeholder and the MIDlet-Version
            // application property is present.
            int position = about.indexOf("1.0.0");
            if (position >= 0) {
                String version = MainCanvas.midlet.getAppProperty("MIDlet-Version");
                if (version != null) {
                    // Puts the installed version in place of the placeholder and keeps the text
                    // before and after it.
                    strings[41] = new StringBuffer().append(about.substring(0, position)).append(version)
                            .append(about.substring(position + "1.0.0".length())).toString();
                }
            }
        } catch (Exception ignored) {
        }
    }

	/**
	 * Reads a byte count of effects. For each effect, the type-specific values go into effectPool,
	 * the commands go into script, and each command is indexed in commandOffsets. The four header
	 * slots are reserved first and filled only after the commands are read, because the end index
	 * is known only then. Example: with commandOffsets.size 10 and an effect of 3 commands, the header
	 * gets first 10 and end 13.
	 */
	public final void readEffects(DataInputStream stream) throws IOException {
		byte effectCount = stream.readByte();
		for (int effect = 0; effect < effectCount; effect++) {
			// Start offset of this effect, added to effectStarts once the effect is complete.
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
						effectPool.append(computeOffset(min, max));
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
				commandOffsets.append(script.size);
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
							script.append(computeOffset(first, second));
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
			effectStarts.append(start);
			// header: type, unused, first and end command index
			effectPool.data[start] = type;
			effectPool.data[start + 1] = 0;
			// This effect's commands are the last commandCount entries of commandOffsets.
			effectPool.data[start + 2] = commandOffsets.size - commandCount;
			effectPool.data[start + 3] = commandOffsets.size;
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
	 * Does nothing when no dialog is open. The dialog's code is reported before messageIndex is
	 * cleared, because the lookup needs the index. Then the lines are dropped and the saved state
	 * is restored.
	 */
	public final void closeDialog() {
		if (messageIndex == -1) {
			return;
		}
		if (lock) {
			super.popSoftKeys();
		}
		queueEvent(0, -1, 4, messageIds[messageIndex], 0);
		messageIndex = -1;
		dialogLines = null;
		flags = savedFlags;
	}

	/**
	 * A selected row gets a filled band 240 wide and 11 high at y, and its text colour changes.
	 * The label id comes from getOptionRows() when hasStats() is true, otherwise from row 12
	 * of menuEntries.
	 */
	public final void drawGroupLabel(Surface g, int x, int y, int width, int height, int index, boolean selected) {
		if (selected) {
			g.setColor(12986646);
			g.fillRect(0, y, 240, 11);
		}
		MainCanvas.drawText(g, stringAt(hasStats() ? getOptionRows()[index] : menuEntries[12][index]), 3, 120, y + 5, Graphics.VCENTER | Graphics.HCENTER, selected ? 16777215 : 4141378);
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
		if (choiceValue >= optionValues[option].length) {
			choiceValue = 0;
		}
		if (choiceValue < 0) {
			choiceValue = optionValues[option].length - 1;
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
		itemSlotList.setSize(stream.readShort());
		for (int index = 0; index < itemSlotList.size(); index++) {
			itemSlotList.setElementAt(MainCanvas.readIntArray(stream), index);
		}
		itemIdList.setSize(stream.readShort());
		for (int index = 0; index < itemIdList.size(); index++) {
			itemIdList.setElementAt(MainCanvas.readIntArray(stream), index);
		}
	}

	/**
	 * A pause in state 2 overrides currentTab. Otherwise tabs 0 to 3 each pick a renderer, and
	 * any other tab draws nothing.
	 */
	public final void drawByMode(Surface g, int x, int y, int width, int height, int index, boolean selected) {
		if (isModeActive(2)) {
			drawPausedList(g, x, y, width, height, index, selected);
			return;
		}
		switch (currentTab) {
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
				paintItem(g, x, y, width, height, index, selected);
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
		animPhase = stream.readInt();
		animCounter = stream.readInt();
		optionTypes = MainCanvas.readIntArray(stream);
		buildIndex = stream.readInt();
		autoBuild = stream.readBoolean();
		applyState();
	}

	/**
	 * A short count, then for each event two ints, a string id and a byte. Names are resolved
	 * while loading, so strings must already be filled. Example: event 2 fills eventInfos[6] to
	 * eventInfos[8].
	 */
	public final void readEvents(DataInputStream stream) throws IOException {
		eventNames = new String[stream.readShort()];
		eventInfos = new int[eventNames.length * 3];
		int offset = 0;
		for (int index = 0; index < eventNames.length; index++) {
			eventInfos[offset++] = stream.readInt();
			eventInfos[offset++] = stream.readInt();
			eventNames[index] = stringAt(stream.readInt());
			eventInfos[offset++] = stream.readByte();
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
	 * Takes the slot at to from wrapValue. It returns that slot when there are no flags or when bit 1
	 * of the slot's flag is set. Otherwise wrapIndex continues with the distance extended one
	 * step in the direction from from to to, or forward when they are equal. Example: from 2 to 5
	 * passes 4, and from 5 to 5 passes 1.
	 */
	public final int findSlot(int from, int step, int to, int[] flags, boolean wrap) {
		int slot = wrapValue(to, step, wrap);
		if (flags == null) {
			return slot;
		}
		if ((1 & flags[slot]) != 0) {
			return slot;
		}
		int direction = MainCanvas.signum(to - from);
		return wrapIndex(from, step, to - from + (direction != 0 ? direction : 1), flags, wrap);
	}

	/** Applies the result of the pending event; a score of 70 or more counts as success */
	public final boolean resolvePendingEvent(int score) {
		// With nothing pending, returns false and changes nothing.
		if (pendingEventId == 0) {
			return false;
		}
		TimelineEvent event = findEntity(pendingEventId);
		int success = score < 70 ? 0 : 1;
		// A negative score skips the notification but is still resolved as a failure, which
		// cancels the event.
		if (score >= 0) {
			queueEvent(0, -1, 30, success != 0 ? 1 : 0, 0);
		}
		if (success != 0) {
			int[] data = readStatRow(event.objectIndex);
			addOptionMessage(0, event.targetId, event);
			// Creates data[6] follow-ups. Follow-up n is placed at a random second within day n,
			// counted from the event's time plus offset.
			for (int day = 0; day < data[6]; day++) {
				TimelineEvent followUp = createEvent(4, event.startTime + event.duration + secondsToMillis(day * 86400 + MainCanvas.nextRandomBounded(86400)), secondsToMillis(14400));
				followUp.active = true;
				followUp.textIndex = 221;
				followUp.objectIndex = event.objectIndex;
				followUp.subtype = 7;
				followUp.secondaryIndex = event.secondaryIndex;
				followUp.targetId = event.targetId;
				followUp.altTextIndex = 0;
				// Conflicting follow-ups are moved only when data[1] is 2; each move is
				// rescheduled before the next check.
				if (2 == data[1]) {
					// move to the next day until it no longer collides
					while (conflicts(followUp)) {
						followUp.startTime += 86400000L;
						removeEvent(followUp);
					}
				}
			}
		} else {
			cancelEvent(event.objectIndex);
		}
		// Every resolved event is removed and cleared. Then time advances by one hour (advanceHour)
		// and the view refreshes.
		removeEffect(pendingEventId);
		pendingEventId = 0;
		advanceHour();
		requestRedraw();
		return true;
	}

	public final void readSaveCounter(DataInputStream stream) throws IOException {
		saveCounter = stream.readInt();
	}

	/**
	 * Reads the queue header, then two short-counted lists of ints wrapped as Integer objects: the
	 * build queue first, then the spawned events (writeQueues writes them).
	 */
	public final void readQueues(DataInputStream stream) throws IOException {
		queueHeader = MainCanvas.readIntArray(stream);
		buildQueue.setSize(stream.readShort());
		for (int index = 0; index < buildQueue.size(); index++) {
			buildQueue.setElementAt(new Integer(stream.readInt()), index);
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
				if (!canAfford(index)) {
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
					targets[0][0] = nextLevel2();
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
	 * Slots below 14 are never filled. A slot s from 14 on compares stats[s - 13] with
	 * column 1 of its row; slot 14 checks stats[1].
	 */
	public final boolean isSlotFilled(int slot) {
		if (slot < 14) {
			return false;
		}
		if (stats[1 + slot - 14] >= slotValue(slot, 1)) {
			return true;
		}
		return false;
	}

	/**
	 * Ignored when no actor has the target id. Flag 0x100000 gives a delay of 2000, otherwise 0.
	 * The player's flag 2 is read at this moment, so player must be set.
	 */
	public final void setAction(int id, int target, int flags, int type, int[] args) {
		if (findItem(target) == null) {
			return;
		}
		GameEngine.taskId = id;
		GameEngine.taskTargetId = target;
		GameEngine.taskFlags = flags;
		GameEngine.taskType = type;
		taskParams = getValues(type, args);
		if ((GameEngine.taskFlags & 0x100000) != 0) {
			taskDelay = 2000;
		} else {
			taskDelay = 0;
		}
		actionPlayerFlag = player.hasFlag(2);
	}

	public final void bindEvents(Actor actor) {
		for (int index = 0; index < allEntities.size(); index++) {
			((TimelineEvent) allEntities.elementAt(index)).update(actor);
		}
		// Marks that the current events have been bound to an actor.
		eventsBound = true;
	}

	/**
	 * Resets elapsed time, the talk's category and its choices, then posts messages. A new entity
	 * gets message 55 with its title, plus one random line that is removed from messages so it
	 * cannot come again. A known entity gets message 28 with its name, its own message from
	 * requirements column 14 when that is nonzero, and notifyEntity. In both cases bit 1 of column
	 * 4 is set at the end.
	 */
	public final void startEntity() {
		elapsedTime = 0L;
		boolean isNew = isEntityNew(talkPerson);
		markItem(talkPerson);
		talkCategory = 0;
		chosenActions = new int[talkActions.length];
		if (isNew) {
			pushEvent(1, new Object[]{new Integer(55), new Integer(0), new Integer(talkPerson), new Object[]{entityTitle()}});
			if (!messages.isEmpty()) {
				int pick = MainCanvas.nextRandomBounded(messages.size());
				pushEvent(1, new Object[]{new Integer(0), new Integer(0), new Integer(talkPerson), new Object[0],
						messages.elementAt(pick)});
				messages.removeElementAt(pick);
			}
		} else {
			pushEvent(1, new Object[]{new Integer(28), new Integer(0), new Integer(talkPerson), new Object[]{this.personNames[talkPerson]}});
			if (requirements[talkPerson][14] != 0) {
				pushEvent(1, new Object[]{new Integer(requirements[talkPerson][14]), new Integer(0), new Integer(talkPerson), new Object[0]});
			}
			notifyEntity(0, talkPerson);
		}
		cardTable[talkPerson][4] |= 1;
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
			if (actor.tag == kind) {
				removeItem(actor);
			}
		}
	}

	public final void resetSlotStates() {
		slotStates = new int[slotTable.length];
		slotTimers = new int[slotTable.length];
	}

	public final void clearText() {
		textTable.clear();
	}

	/**
	 * Rebuilds ten zeroed stats per card, selects entity 0 and sets its column 5 to 100.
	 */
	public final void resetStats() {
		cardTable = new int[requirements.length][10];
		markItem(0);
		cardTable[0][5] = 100;
	}

	public final void resetCursor() {
		lastScheduleSlot = 0;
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
		// value, the count and the rank, in that order. Plain ids copy eventInfos[3 * id] to
		// eventInfos[3 * id + 2].
		if (id >> 16 != 0) {
			int eventId = ((Integer) spawnedEvents.elementAt((id >> 16) - 1)).intValue();
			info[0] = readStatRow(eventId)[2];
			info[2] = eventRank(eventId);
			info[1] = eventCount(eventId);
			return;
		}
		System.arraycopy(eventInfos, 3 * id, info, 0, 3);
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
		MainCanvas.fillRectOutlined(g, 16777215, 5517646, -1, 2, 132, 14);
		MainCanvas.drawSprite(g, 5386, 2, 4);
		MainCanvas.drawSprite(g, 5391, 83, 4);
		// formatDate gets -1 for the parts not shown: the date row passes only day and month, the
		// time row only hour and minute.
		MainCanvas.drawText(g, formatDate(dayIndex, hourIndex, -1, -1), 3, 53, 8, Graphics.VCENTER | Graphics.LEFT, 16777215);
		MainCanvas.drawText(g, formatDate(-1, -1, currentHour, currentMinute), 3, 12, 8, Graphics.VCENTER | Graphics.LEFT, 16777215);
		MainCanvas.drawText(g, Integer.toString(stats[9]), 3, 93, 8, Graphics.VCENTER | Graphics.LEFT, 16777215);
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
		if (player != null && 6 == player.getType() && showMarker) {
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
		if (messageIndex == -1) {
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
			if (lock) {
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

    /**
     * Copies the pending rewards into the argument array of dialog 12 and sets rewardCount to
     * zero, so calling this again shows nothing until new rewards are added.
     */
    public final void showRewards() {
        if (rewardCount == 0) {
            return;
        }
        // These three parallel arrays give the dialog one name, current attribute value and reward
        // amount per row; for example rewards {{2,5}} gives the text stringAt(105), the value
        // stats[2] and the amount 5.
        String[] names = new String[rewardCount];
        int[] current = new int[rewardCount];
        int[] amounts = new int[rewardCount];
        for (int index = 0; index < rewardCount; index++) {
            int type = rewards[index][0];
            names[index] = stringAt(103 + type);
            current[index] = stats[type];
            amounts[index] = rewards[index][1];
        }
        // Only the first two columns of each row are copied, so the dialog keeps its own values
        // even after rewards is refilled once rewardCount is zero.
        int[][] copies = new int[rewardCount][2];
        for (int index = 0; index < rewardCount; index++) {
            System.arraycopy(rewards[index], 0, copies[index], 0, copies[index].length);
        }
        rewardCount = 0;
        dispatchAction(12, new Object[]{new Integer(0), "", names, current, amounts, copies});
    }

    /**
     * The parameters shadow the static fields, which is why the assignments must be written with
     * the class name.
     */
    public final void setSelection(int selectedSlot, int[] selectedSlotData) {
        GameEngine.selectedSlot = selectedSlot;
        GameEngine.selectedSlotData = selectedSlotData;
    }

    /**
     * Builds a shared palette from the tile colors of every layer listed in level data 2 and
     * stores, for each frame cell, the index of its color in that palette. Duplicate colors share
     * one index. For example, if the first two cells have the same color, both map to 0 and the
     * palette has one entry.
     */
    public final void buildTileIndexMap(PixelSurface pack, int x, int y) {
        ObjectDef levelData = getPanel(2);
        Vector colors = new Vector();
        tileIndexMap = new short[19][][];
        for (int entry = 0; entry < levelData.triggers.length; entry++) {
            // Column 1 of each entry is the layer number; it must be below 19 to fit tileIndexMap.
            int layer = levelData.triggers[entry][1];
            short[][] frames = MainCanvas.getClips((short) 0, layer);
            // A layer is converted only the first time it appears, so an entry that repeats a
            // layer is skipped.
            if (frames != null && tileIndexMap[layer] == null) {
                tileIndexMap[layer] = new short[frames.length][];
                for (int row = 0; row < frames.length; row++) {
                    tileIndexMap[layer][row] = new short[frames[row].length];
                    for (int col = 0; col < frames[row].length; col++) {
                        int[] color = computeTileColor(baseColors, layer, row, col);
                        tileIndexMap[layer][row][col] = (short) indexOfRow(colors, color);
                        // unseen colors get appended to the palette list
                        if (tileIndexMap[layer][row][col] < 0) {
                            tileIndexMap[layer][row][col] = (short) colors.size();
                            colors.addElement(color);
                        }
                    }
                }
                // Runs once after each layer is converted, before the next entry is processed.
                System.gc();
            }
        }
        // The palette must be built only after all layers are scanned, because its contents are
        // the full color list.
        short paletteBase = MainCanvas.buildImageGroup(pack, 56, colors, x, y);
        for (int layer = 0; layer < tileIndexMap.length; layer++) {
            if (tileIndexMap[layer] != null) {
                for (int row = 0; row < tileIndexMap[layer].length; row++) {
                    for (int col = 0; col < tileIndexMap[layer][row].length; col++) {
                        // Combining with OR equals base plus index only while the base has no bits
                        // in common with the indices; for example, base 0x100 and index 5 give
                        // 0x105.
                        tileIndexMap[layer][row][col] |= paletteBase;
                    }
                }
            }
        }
    }

    /**
     * Does nothing when canSave() is false; otherwise savePending is set before dialog 9 opens, so
     * that dialog can see the flag.
     */
    public final void requestSave() {
        if (!canSave()) {
            return;
        }
        savePending = true;
        dispatchAction(9, null);
    }

    /**
     * Removes entries that are not pinned and are older than maxAge seconds. For example, with now
     * 10000 and maxAge 3600, an entry stamped 6000 is 4000 seconds old and is removed.
     */
    public final void pruneHistory(int maxAge) {
        int now = toSeconds(currentTime);
        int index = 0;
        while (index < effectList.size()) {
            int[] entry = (int[]) effectList.elementAt(index);
            if (!isPinned(entry) && now - entry[1] > maxAge) {
                // The index is not advanced after a removal, because removeElementAt shifts the
                // next entry into this slot.
                effectList.removeElementAt(index);
                continue;
            }
            index++;
        }
    }

    /**
     * Returns a 9-slot result where slot 4 is the outcome code and slot 8 is the source. The
     * branches are tried in order: 7 when every page has been played (getRound reaches getCount),
     * 6 when the current page is not the final one (turnLimit - 1), 3 when taskFlags bit 0x400000 is set, and
     * 1 otherwise. The task stays on the actor its script names (setAction, buildPaths), whatever
     * the player faces when it starts.
     */
    public final int[] evaluateTurn(int turnLimit, int source) {
        int[] result = new int[9];
        result[5] = 0;
        result[8] = source;
        if (getCount() == getRound()) {
            // In playMode 1 the event is logged as 91 with the next day number; otherwise it is
            // logged as 45 with 0.
            queueEvent(source, -1, 1 == playMode ? 91 : 45, 0, 1 == playMode ? dayCount + 1 : 0);
            result[4] = 7;
        } else if (getRound() != turnLimit - 1) {
            result[4] = 6;
        } else if ((taskFlags & 0x400000) != 0) {
            result[4] = 3;
        } else {
            Actor.setFlagAll(2, false);
            player.setAnimState(1);
            // Slots 4, 5, 6 and 8 are written again after fillRandomSet, so this branch always
            // returns those values whatever fillRandomSet left in them.
            fillRandomSet(result, 4);
            result[4] = 1;
            result[5] = 0;
            result[6] = 0;
            result[8] = source;
        }
        return result;
    }

    /**
     * args[0] selects both the shop and the help text; the optional args[1] sets the help page,
     * which defaults to 0. Returns {shop, wrapped lines} with the text wrapped at width 205.
     */
    public final Object openHelp(Object[] args) {
        int page = ((Integer) args[0]).intValue();
        if (args.length > 1) {
            subMode = ((Integer) args[1]).intValue();
        } else {
            subMode = 0;
        }
        int[] shop = getShop(page);
        Vector lines = MainCanvas.wrapText(menuHeadings[page], 2, 205);
        super.pushSoftKeys(-1, -1);
        return new Object[]{shop, lines};
    }

    /**
     * Each new event is timed at least 3600 seconds after the last scheduled event, or after the
     * first history entry when nothing is scheduled. For example, with now 5000 and a previous
     * time of 4000, the event gets 7600.
     */
    public final void scheduleMessage(int slot, int textId, int titleId, int eventId) {
        int time = toSeconds(currentTime);
        int[] previous = null;
        if (!this.scheduledEvents.isEmpty()) {
            previous = (int[]) this.scheduledEvents.lastElement();
        } else if (!effectList.isEmpty()) {
            previous = (int[]) effectList.firstElement();
        }
        // events are spaced at least an hour apart
        if (previous != null) {
            time = Math.max(time, previous[1] + 3600);
        }
        int[] event = new int[6];
        event[1] = time;
        event[2] = slot;
        event[3] = textId;
        event[4] = titleId;
        event[5] = eventId;
        scheduledEvents.addElement(event);
    }

    /**
     * The args are not read. The progress total and the reset of loadStep come before the loading
     * calls, which run in a fixed order: settings, menus, view, then the game start.
     */
    public final void startLoading(Object[] args) {
        MainCanvas.addRef(15);
        MainCanvas.loadAll(false, 50, 400);
        loadStep = 0;
        loadSettings();
        resetMenus();
        resetView();
        startGame();
    }

    /**
     * Picks an eligible job and a free worker of the job's type (a person's [2]), assigns the job
     * and records the result in choiceList. Returns -1 when no job qualifies or no worker is free.
     * A job qualifies when each limit (from stats[1] to stats[8]) and fame (stats[5]) is at least
     * its column; the columns are out of order: stat6Limit is checked against 12 and fame against 11.
     */
    public final int assignRandomJob(int mask, int stat1Limit, int stat2Limit, int stat3Limit, int stat4Limit,
            int stat6Limit, int stat7Limit, int stat8Limit, int fame) {
        int bestWeight = 0;
        Vector candidates = new Vector();
        // When random(2) returns 0, every eligible job becomes a candidate; otherwise only the
        // jobs tied at the highest weight remain.
        int anyCandidate = MainCanvas.nextRandomBounded(2) != 0 ? 0 : 1;
        for (int index = 0; index < jobTable.length; index++) {
            int[] job = jobTable[index];
            if (3 != job[1] && (job[5] & mask) != 0 && stat1Limit >= job[7] && stat2Limit >= job[8] && stat3Limit >= job[9] && stat4Limit >= job[10]
                    && stat6Limit >= job[12] && stat7Limit >= job[13] && stat8Limit >= job[14] && fame >= job[11]
                    && job[16] > stats[job[2]] && isJobUnlocked(job[0])) {
                // Because bestWeight starts at 0, a job with a negative weight is never a
                // candidate in highest-weight mode. For example, weights 2, 5, 5 leave the last
                // two jobs.
                int weight = job[19];
                if (anyCandidate != 0) {
                    vectorAdd(candidates, index);
                } else if (weight >= bestWeight) {
                    // keep only the candidates with the highest weight
                    if (weight > bestWeight) {
                        bestWeight = weight;
                        candidates.removeAllElements();
                    }
                    vectorAdd(candidates, index);
                }
            }
        }
        if (candidates.isEmpty()) {
            return -1;
        }
        // The random pick draws from candidate indices into jobTable, so jobIndex refers to a
        // template row and not to a job id.
        int jobIndex = ((Integer) candidates.elementAt(MainCanvas.nextRandomBounded(candidates.size()))).intValue();
        Vector workers = new Vector();
        for (int worker = 0; worker < personNames.length; worker++) {
            if (requirements[worker][2] == jobTable[jobIndex][2] && isFreeSlot(worker)) {
                workers.addElement(new Integer(worker));
            }
        }
        if (workers.isEmpty()) {
            return -1;
        }
        int assigned = packPair(jobIndex, ((Integer) workers.elementAt(MainCanvas.nextRandomBounded(workers.size()))).intValue());
        choiceList.addElement(new Integer(assigned));
        return assigned;
    }

    public final void prepareDialog(Object[] args) {}

    public final void requestRedraw() {
        redrawRequested = true;
    }

    public final boolean isPaused() {
        return paused;
    }

    /**
     * Does nothing if the tab is already selected. An open detail view is closed before
     * activeIndices is replaced. An id outside 0 to 3 is still stored as the current tab but opens
     * no content.
     */
    public final void selectTab(int currentTab) {
        if (currentTab == this.currentTab) {
            return;
        }
        if (entryTextShown) {
            closeDetail();
        }
        this.currentTab = currentTab;
        activeIndices = new Vector();
        switch (this.currentTab) {
            case 0:
                openOverviewTab();
                return;
            case 1:
                setupStatsTable();
                return;
            case 2:
                buildEventPanel();
                return;
            case 3:
                openStatsTab();
                return;
            default:
                return;
        }
    }

    /**
     * args must be {type, header text, labels, base values, bonus values, payload}. The base and
     * bonus arrays need at least as many entries as labels.
     */
    public final void openList(Object[] args) {
        listScroll = 0;
        listCursor = 0;
        listType = ((Integer) args[0]).intValue();
        switch (listType) {
            case 0:
                listHeight = 42;
                listDrop = 42;
                listHeader = new Vector();
                break;
            case 1:
                listHeight = 77;
                listDrop = 77;
                listHeader = MainCanvas.wrapText((String) args[1], 3, 173);
                break;
            // For types other than 0 and 1, listHeight, listDrop and listHeader keep the values
            // from the previous list.
            default:
                break;
        }
        listLabels = (String[]) args[2];
        listBaseValues = (int[]) args[3];
        listBonusValues = (int[]) args[4];
        listPayload = args[5];
        listTotals = new int[listLabels.length];
        for (int index = 0; index < listTotals.length; index++) {
            // For example, base 10 and bonus 3 give a total of 13.
            listTotals[index] = listBaseValues[index] + listBonusValues[index];
        }
    }

    /**
     * Loads text 601, wraps it at width 218, and sets up the soft keys before the credits are
     * shown.
     */
    public final void openCredits() {
        super.setSoftKeys(11, -1);
        creditLines = MainCanvas.wrapText(stringAt(601), 3, 218);
    }

    public final void showMessage(String text) {
        showMessage(text, 0);
    }

    /**
     * The style is a single static value, so a later message changes the style used for the whole
     * queue. Every new message also resets the timer to 1000.
     */
    public final void showMessage(String text, int messageStyle) {
        if (messageQueue == null) {
            return;
        }
        GameEngine.messageStyle = messageStyle;
        messageQueue.addElement(text);
        messageTimer = 1000;
    }

    /**
     * Because && binds tighter than ||, shops other than 4 and 5 always open, while shops 4 and 5
     * open only when getSetting(9, 7) is 0 or less. A refused shop shows dialog 1 with text 88,
     * logs event 15 and returns false.
     */
    public final boolean openShop(int primary, int alternate) {
        int shopId = 1 == getControlScheme() ? alternate : primary;
        if (4 != shopId && 5 != shopId || getSetting(9, 7) <= 0) {
            currentShop = getShop(shopId);
            switch (shopId) {
                case 1:
                    shopPrices = getBuildPrices();
                    break;
                case 2:
                    shopPrices = getResearchPrices();
                    break;
                case 3:
                    {
                        shopPrices = getUpgradePrices();
                        int[] levels = upgradeLevels[currentShop[2]];
                        for (int item = 0; item < levels.length; item++) {
                            upgradeFlags[currentShop[2]][item] &= ~0x10;
                        }
                        // mark unavailable items and select the first available one
                        int firstAvailable = levels.length - 1;
                        for (int item = levels.length - 1; item >= 0; item--) {
                            selectShopItem(currentShop, item);
                            if (!canAfford(currentShop[0])) {
                                upgradeFlags[currentShop[2]][currentShop[1]] |= 0x10;
                            } else {
                                firstAvailable = item;
                            }
                        }
                        selectShopItem(currentShop, firstAvailable);
                        break;
                    }
                case 4:
                case 5:
                    shopPrices = getTradePrices();
                    break;
                default:
                    shopPrices = null;
                    break;
            }
            player.setFlag(2, false);
            player.setAnimState(1);
            super.pushSoftKeys(9, 0);
            return true;
        }
        dispatchAction(1, new Object[]{new Integer(88), new Integer(-1)});
        queueEvent(0, -1, 15, shopId, -1);
        return false;
    }

    public final void updateShop(int delta) {
        if (currentShop == null) {
            return;
        }
        // The selection is read before the cancel key is checked, so key -7 closes the shop even
        // when a selection was made in the same frame.
        int selection = handleMenuInput(delta, currentShop);
        if (MainCanvas.wasKeyPressed(-7)) {
            queueEvent(0, -1, 15, currentShop[2], -1);
            popCall();
            return;
        }
        if (-1 == selection) {
            return;
        }
        // When the price exceeds stats[9], the purchase is dropped: events 6 and 15 are
        // logged and the shop closes.
        if (shopPrices != null && stats[9] < shopPrices[selection]) {
            queueEvent(1, -1, 6, 25, 0);
            queueEvent(0, -1, 15, currentShop[2], -1);
            popCall();
            return;
        }
        switch (currentShop[2]) {
            case 1:
                buyBuilding(selection);
                break;
            case 2:
                buyResearch(selection);
                break;
            case 3:
                {
                    // Upgrade items need building 14 + selection % 4; for example, selection 5
                    // needs building 15, uses attribute 2 for the check, and gives cost id 15, or
                    // 19 when item 15 is already upgraded.
                    if (!hasBuilding(14 + selection % 4)) {
                        queueEvent(1, -1, 6, 18, 0);
                        break;
                    }
                    int costId = 10 + selection + (isUpgraded(10 + selection) ? 4 : 0);
                    if (!canAfford(selection)) {
                        // An unavailable upgrade returns without closing the shop, so the player
                        // can choose again.
                        return;
                    }
                    // When the matching resource already meets levelThreshold(costId, 1), dialog 54 is
                    // queued with that resource's name, and the upgrade is not started.
                    if (stats[1 + selection % 4] >= levelThreshold(costId, 1)) {
                        Object[] dialog = new Object[4];
                        dialog[0] = new Integer(54);
                        dialog[1] = new Integer(0);
                        dialog[3] = new Object[]{new String(stringAt(104 + selection % 4))};
                        pushEvent(1, dialog);
                        queueEvent(0, -1, 15, currentShop[2], -1);
                        break;
                    }
                    if (selection <= 3) {
                        queueEvent(1, -1, 11, selection + 1, 0);
                        break;
                    }
                    startUpgrade(selection);
                    break;
                }
            case 4:
            case 5:
                trade(selection);
                break;
            default:
                break;
        }
        // Every path that breaks out of the switch, including a missing building, marks the action
        // done, logs event 15 with -2 and closes the shop.
        actionDone[actionIndex] = 1;
        queueEvent(0, -1, 15, currentShop[2], -2);
        popCall();
    }

    public final void drawShop(Surface renderer) {
        if (currentShop != null) {
            drawShopItems(renderer, currentShop);
            drawOverlay(renderer);
        }
    }

    public final long getShopDuration() {
        return toMillis(0, 0, 10, 0);
    }

    /**
     * Clamps the result to 0 to 100; for example, 95 + 10 gives 100 and 3 - 5 gives 0.
     */
    public final void adjustAttribute(int index, int delta) {
        stats[index] = Math.max(0, Math.min(100, stats[index] + delta));
    }

    /**
     * Returns null for row -1 and an empty string when all four amounts are zero. Otherwise each
     * nonzero amount adds a line starting with a newline and a space, formatted from text 242 with
     * the amount and the resource name (texts 104 to 107).
     */
    public final String describeReward(int row) {
        if (-1 == row) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        int[] reward = rewardRows[row];
        // columns 3 to 6 hold the amounts of the four resources
        int column = 3;
        do {
            if (reward[column] != 0) {
                buffer.append("\n ");
                buffer.append(MainCanvas.formatString(stringAt(242), new Object[]{Integer.toString(reward[column]), stringAt(104 + column - 3)}));
            }
        } while (++column <= 6);
        return buffer.toString();
    }

    /**
     * Moves forward at most one stage per call and returns true once stageIndex reaches 3. For
     * example, at stage 2, a score meeting the threshold gives stage 3, skips the repaint and
     * returns true.
     */
    public final boolean advanceStage(long score) {
        if (score >= stageThresholds[stageIndex][0]) {
            stageIndex++;
        }
        if (stageIndex < 3) {
            super.requestRepaint();
        }
        if (stageIndex < 3) {
            return false;
        }
        return true;
    }

    /**
     * A linear search returning the first matching index, or -1; every element of activeIndices
     * must be an Integer.
     */
    public final int indexOfTabEntry(int value) {
        for (int index = 0; index < activeIndices.size(); index++) {
            if (value == ((Integer) activeIndices.elementAt(index)).intValue()) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Keeps the low 16 bits; for example, 0x12345678 gives 0x5678.
     */
    public final int lowWord(int value) {
        return value & 0xffff;
    }

    public final void releaseTileBuffers() {
        tileBuffer = null;
        tileFlags = null;
    }

    /**
     * One tab more than there are definitions shares 236 pixels, using integer division. For
     * example, three definitions give four tabs 59 wide, each filled 57 wide at y 253 with its
     * label centered at x = 3 + tab*59 + 29. The selected tab uses a different fill and text
     * color.
     */
    public final void drawTabs(Surface renderer) {
        int tabCount = talkRepeatLimits.length + 1;
        int tabWidth = 236 / tabCount;
        for (int tab = 0; tab < tabCount; tab++) {
            int textColor = 16777215;
            int fillColor = 9133737;
            if (tab == talkCategory) {
                if (1 == tabStyle) {
                    textColor = 16776960;
                } else {
                    textColor = 16776960;
                }
                fillColor = 10252218;
            }
            renderer.setColor(fillColor);
            renderer.fillRect(2 + tab * tabWidth + 1, 253, tabWidth - 2, 9);
            MainCanvas.drawText(renderer, getItemLabel(tab), 3, 2 + tab * tabWidth + tabWidth / 2 + 1, 257, Graphics.VCENTER | Graphics.HCENTER, textColor);
        }
    }

    public final void update(int delta) {
        // The flag is cleared before the handlers run, so only requests made during this frame
        // remain set afterwards.
        redrawRequested = false;
        switch (getState()) {
            case 0:
                handleUpdate(delta);
                break;
            case 1:
            case 13:
                updateMenu(delta);
                break;
            case 2:
                updateTabs(delta);
                break;
            case 3:
                updateRest(delta);
                break;
            case 4:
                handleAction(delta, peekActionValue());
                break;
            case 5:
                updateShop(delta);
                break;
            case 6:
                updateActionScreen(delta);
                break;
            case 7:
                {
                    checkCutscene(delta);
                    break;
                }
            case 8:
                updateDialog(delta);
                break;
            case 9:
                updateList(delta);
                break;
            case 10:
                handleBackKey(delta);
                break;
            case 11:
                updateMatch(delta);
                break;
            case 12:
                updateStatsPanel(delta);
                break;
            case 14:
                handleKeyPress(delta);
                break;
            case 15:
                updateLoadingScreen(delta);
                break;
            case 16:
                updateMapScreen(delta);
                break;
            case 17:
                updatePages(delta);
                break;
            case 18:
                handleChoice(delta);
                break;
            case 19:
                updateClosedNotice();
                break;
            case 20:
                handleSoftKeys(delta);
                break;
            default:
                break;
        }
        // At most one queued dialog opens per frame. If canUseItem rejects the oldest entry, it
        // stays at the head and blocks the entries behind it.
        if (pendingEvents.empty()) {
            return;
        }
        // each queued entry holds a dialog id and its arguments
        Object[] pending = (Object[]) pendingEvents.elementAt(0);
        int dialogId = ((Integer) pending[0]).intValue();
        if (canUseItem(dialogId)) {
            dispatchAction(dialogId, (Object[]) pending[1]);
            pendingEvents.removeElementAt(0);
        }
    }

    /**
     * Acts only while a menu is selected and visible. Key -7 or -8 closes the dialog when soft key
     * 0 is 1, and processing continues after that.
     */
    public final void updateMenu(int delta) {
        if (messageIndex != -1 && lock) {
            if (MainCanvas.softKeyIds[0] == 1 && (MainCanvas.wasKeyPressed(-7) || MainCanvas.wasKeyPressed(-8))) {
                super.resetInput();
                finishDialog();
            }
            // The confirm path runs when key -6 is pressed while soft key 1 is 0, 4 or 10, or when
            // FIRE or DOWN is pressed; DOWN passes false as the second argument. Otherwise
            // UP calls scrollDialog(false, false).
            if ((MainCanvas.softKeyIds[1] != 0 && MainCanvas.softKeyIds[1] != 4 && MainCanvas.softKeyIds[1] != 10 || !MainCanvas.wasKeyPressed(-6))
                    && !MainCanvas.wasGameActionPressed(FIRE) && !MainCanvas.wasGameActionPressed(DOWN)) {
                if (MainCanvas.wasGameActionPressed(UP) && scrollDialog(false, false)) {
                    super.resetInput();
                }
            } else if (scrollDialog(true, !MainCanvas.wasGameActionPressed(DOWN))) {

                super.resetInput();
                return;
            }
            return;
        }
    }

    private final boolean checkCutscene(int delta) {
        if (!playCutscene()) {
            return false;
        }
        return true;
    }

    /**
     * The bonus can start only once, since bonusStarted is never reset here; every region is
     * refreshed with mode 4 on each call.
     */
    public final void updateRegions(int delta) {
        if (!bonusStarted && canStartBonus()) {
            bonusStarted = true;
            bonusTimer = 60L;
        }
        for (int region = 0; region < regions.length; region++) {
            refreshRegion(4, region);
        }
    }

    /**
     * Does nothing without task parameters. While taskDelay is positive, it only counts down by
     * delta. After that, the outcome is decided in this order: a missing target gives 1, player
     * state bit 4 gives 2, and otherwise checkTask decides. Any other outcome leaves the task
     * active for the next call.
     */
    public final void updateTask(int delta) {
        if (taskParams == null) {
            return;
        }
        if (taskDelay > 0) {
            taskDelay -= delta;
            return;
        }
        int outcome;
        if (findItem(taskTargetId) == null) {
            outcome = 1;
        } else if (player != null && 4 == (player.flags & 4)) {
            outcome = 2;
        } else {
            outcome = checkTask(delta, taskType, taskParams);
        }
        if (1 == outcome) {
            queueEvent(0, -1, 2, taskId, 0);
        } else {
            if (2 != outcome) {
                return;
            }
            queueEvent(0, -1, 3, taskId, 0);
            // Bits 4 to 7 of taskFlags hold the penalty; for example, flags 0x35 give 3.
            int penalty = (taskFlags & 0xf0) >> 4;
            if (penalty > 0) {
                missesLeft -= penalty;
                refreshHud();
                // The count of misses shown is 5 minus missesLeft; for example, with 2 left the
                // message says 3 of 5.
                showMessage(new StringBuffer().append("You missed ").append(5 - missesLeft).append(" of ").append(5).append(" allowed")
                        .toString(), 1);
                if (missesLeft <= 0) {
                    endGame(false);
                }
            }
        }
        // Reached only for outcomes 1 and 2, so a task ends only when it has a result.
        clearTask();
    }

    /**
     * Types other than 1 and 6 return 0, so such a task ends only when its target disappears or
     * the player state bit is set.
     */
    public final int checkTask(int delta, int type, int[] params) {
        switch (type) {
            case 1:
                return checkDeliveryTask(delta, params);
            case 6:
                return processAnimation(delta, params);
            default:
                return 0;
        }
    }

    /**
     * Key -8 or -7 closes the list; otherwise the extended list is used when available, and
     * statsLayout when it is not.
     */
    public final void updateList(int delta) {
        if (!MainCanvas.wasKeyPressed(-8) && !MainCanvas.wasKeyPressed(-7)) {
            if (hasStats()) {
                moveSelection(counter(), null, delta);
                return;
            }
            moveSelection(statsLayout, null, delta);
            return;
        }
        popCall();
    }

    /**
     * pageSize must not be zero, because it is used as a divisor. A close key does not return,
     * so paging still runs in the same frame.
     */
    public final void updatePages(int delta) {
        if (MainCanvas.wasKeyPressed(-7) || MainCanvas.wasKeyPressed(-8)) {
            popCall();
        }
        if (MainCanvas.wasGameActionPressed(UP)) {
            // Going back snaps to a page boundary one page earlier. For example, with 5 lines per
            // page, offset 10 becomes 5 and offset 3 becomes 0.
            firstScrollLine = Math.max(0, pageSize * (firstScrollLine / pageSize - 1));
            if (firstScrollLine + pageSize < scrollLines.size()) {
                super.setSoftKey(1, 4);
                return;
            }
        } else if (MainCanvas.wasGameActionPressed(DOWN) || MainCanvas.wasGameActionPressed(FIRE) || MainCanvas.wasKeyPressed(-6)) {
            // Moves forward only when a line exists beyond the current page, and hides soft key 1
            // once the new page is the last one.
            int nextOffset = firstScrollLine + pageSize < scrollLines.size() ? firstScrollLine + pageSize : firstScrollLine;
            if (nextOffset + pageSize >= scrollLines.size()) {
                super.setSoftKey(1, -1);
            }
            if (nextOffset != firstScrollLine) {
                firstScrollLine = nextOffset;
            }
        }
    }

    public final void updateTextInput() {
        if (!inputActive) {
            return;
        }
        // FIRE, UP and DOWN commit the character only when KEY_NUM5, KEY_NUM2 or KEY_NUM8
        // respectively is not pressed in the same frame.
        if (MainCanvas.wasGameActionPressed(FIRE) && !MainCanvas.wasKeyPressed(KEY_NUM5) || MainCanvas.wasGameActionPressed(UP) && !MainCanvas.wasKeyPressed(KEY_NUM2)
                || MainCanvas.wasGameActionPressed(DOWN) && !MainCanvas.wasKeyPressed(KEY_NUM8)) {
            commitChar();
            if (autoRepeat) {
                submitInput();
            }
        } else if (MainCanvas.wasKeyPressed(-7) || MainCanvas.wasKeyPressed(-8)) {
            // clear the pending character first, else delete the last one
            if (currentChar != '\0') {
                currentChar = '\0';
            } else if (inputBuffer.length() > 0) {
                inputText = inputBuffer.toString();
                inputText = inputText.substring(0, inputText.length() - 1);
                inputBuffer = new StringBuffer(inputText);
            }
        }
        // After 1000 ms without a key since lastInputTime, the pending character is committed
        // automatically.
        if ((int) (super.currentTimeMillis() - lastInputTime) >= 1000) {
            commitChar();
        }
    }

    /**
     * The confirm layer 2 takes priority and captures all input until FIRE or key -7 or -6
     * closes it. LEFT and RIGHT move between tabs, clamped to 0 to 3. When the tab does not
     * change, for example at an edge, the current tab's update runs instead.
     */
    public final void updateTabs(int delta) {
        if (isModeActive(2)) {
            if (!MainCanvas.wasGameActionPressed(FIRE) && !MainCanvas.wasKeyPressed(-7) && !MainCanvas.wasKeyPressed(-6)) {
                moveSelection(confirmOptions, null, delta);
                return;
            }
            confirmEntries = null;
            deactivateMode(2);
            super.resetInput();
            return;
        }
        int tabKey = !MainCanvas.wasGameActionPressed(LEFT) && !MainCanvas.wasGameActionPressed(RIGHT) ? 0 : 1;
        // With detail open, any exit key or tab key closes the detail; only a tab key then
        // continues on to the tab switch.
        if (entryTextShown) {
            if (!MainCanvas.wasGameActionPressed(FIRE) && !MainCanvas.wasKeyPressed(-8) && !MainCanvas.wasKeyPressed(-7) && tabKey == 0) {
                // Key -6 closes the whole dialog when soft key 1 is 18; otherwise the detail view
                // gets the tab's own update.
                if (MainCanvas.wasKeyPressed(-6) && 18 == MainCanvas.softKeyIds[1]) {
                    super.resetInput();
                    popCall();
                } else {
                    switch (this.currentTab) {
                        case 0:
                            moveCursor(delta);
                            break;
                        case 1:
                            handleGateInput(delta);
                            break;
                        case 2:
                            moveCursor(delta);
                            break;
                        case 3:
                            moveCursor(delta);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                closeDetail();
            }
            if (tabKey == 0) {
                return;
            }
        }
        int targetTab = this.currentTab;
        if (MainCanvas.wasGameActionPressed(LEFT)) {
            // Starting from -1, this also gives 0, so the first press selects tab 0.
            targetTab = Math.max(0, this.currentTab - 1);
        } else if (MainCanvas.wasGameActionPressed(RIGHT)) {
            targetTab = Math.min(this.currentTab + 1, 3);
        } else if (MainCanvas.wasKeyPressed(-7) || MainCanvas.wasKeyPressed(-6) || MainCanvas.wasKeyPressed(-8)) {
            super.resetInput();
            popCall();
            return;
        }
        if (targetTab != this.currentTab) {
            selectTab(targetTab);
            return;
        }
        switch (this.currentTab) {
            case 0:
                moveCursor(delta);
                return;
            case 1:
                handleGateInput(delta);
                return;
            case 2:
                moveCursor(delta);
                return;
            case 3:
                moveCursor(delta);
                return;
            default:
                return;
        }
    }

    /**
     * Passes the shared 18-int panelLayout to moveSelection with 0.
     */
    public final void reloadStats() {
        moveSelection(panelLayout, null, 0);
    }

    public final void onIdle() {
    }

    public final void setEnabled(boolean editing) {
        this.editing = editing;
        // Only while flagB is 4 is the change also queued, as action 25 with 1 for true and 0 for
        // false.
        if (4 == flagB) {
            queueEvent(0, -1, 25, editing ? 1 : 0, 0);
        }
    }

    public final void updateSchedule(int delta) {
        if (schedulePaused)
            return;
        // i is not advanced after a due event, so the same position is checked again after
        // removeEffect has run for it.
        int i = 0;
        while (i < allEntities.size()) {
            TimelineEvent event = (TimelineEvent) allEntities.elementAt(i);
            if (event.isDue(currentTime)) {
                removeEffect(event.targetId);
                continue;
            }
            i++;
        }

        // now is passed to setStage and checkAlerts on every call, even when one of the guards
        // below returns early.
        int now = toSeconds(currentTime);
        setStage(now);
        checkAlerts(now);
        if (currentTime < 86400000L)
            return;
        if (currentTime - lastScheduleTime < 3600L)
            return;
        if (isNight())
            return;
        // The hour count modulo 7 picks a handler; for example now = 9000 gives 9000 / 3600 = 2,
        // so pickWeeklyEvent runs. Slots 0 and 5 have no handler but still update lastScheduleTime and
        // lastScheduleSlot.
        int slot = now / 3600 % 7;
        if (lastScheduleSlot == slot)
            return;
        switch (slot) {
            case 1:
                applyPendingFlags(now);
                break;

            case 2:
                pickWeeklyEvent(now);
                break;

            case 3:
                updateEvents(now);
                break;

            case 4:
                scheduleFourthEvent(now);
                break;

            case 6:
                applyUpgrade(now);
                break;

            default:
                break;
        }
        // Recorded only when a slot was reached, so the 3600 guard and the lastScheduleSlot check
        // measure from the last slot run.
        lastScheduleTime = currentTime;
        lastScheduleSlot = slot;
    }

    public final void writeProgress(DataOutputStream stream) throws IOException {
        // Only homeLocation is written, as one int.
        stream.writeInt(homeLocation);
    }

    public final void pickWeeklyEvent(int time) {
        // Needs 432000 after the last attempt: with lastWeeklyPick = 100000 nothing happens until time
        // reaches 532000.
        if (time < lastWeeklyPick + 432000)
            return;
        int chosen = -1;
        if (lastWeeklyPick != 0) {
            Vector candidatesList = new Vector();
            // Candidates are active cards where either row[5] or row[6] has reached the threshold
            // in requirements[i][10]; one of them is picked with nextRandomBounded.
            for (int i = 0; i < cardTable.length; i++)
                if (isActive(i)) {
                    int[] row = cardTable[i];
                    int[] rowB = requirements[i];
                    if (row[5] >= rowB[10] || row[6] >= rowB[10])
                        candidatesList.addElement(new Integer(i));
                }

            if (!candidatesList.isEmpty())
                chosen = ((Integer) candidatesList.elementAt(MainCanvas.nextRandomBounded(candidatesList.size()))).intValue();
        } else {
            chosen = 0;
        }
        // Updated even when no card qualified, so a failed attempt still waits a full interval
        // before the next one.
        lastWeeklyPick = time;
        if (chosen == -1)
            return;
        else {
            // Starts one offsetSeconds(86400) after time and lasts ticksFor(14400); the event
            // records the chosen card in index and subtype 4, and queueMessage is told about it
            // with its targetId.
            TimelineEvent event = createEvent(2, secondsToMillis(time + computeBonusOffset(86400)), secondsToMillis(14400));
            event.textIndex = 219;
            event.index = (byte) chosen;
            event.subtype = 4;
            queueMessage(event.index, 215, 194, event.targetId);
            return;
        }
    }

    public final void saveFlags(DataOutputStream stream) throws IOException {
        // Two booleans then two ints; whatever reads these back must use the same order and types.
        stream.writeBoolean(alertSent);
        stream.writeBoolean(alertLate);
        stream.writeInt(bonusCost);
        stream.writeInt(brightness);
    }

    public final void updateSelection(int delta) {
        switch (talkState) {
            case 1:
                // State 1 moves talkCategory with LEFT and RIGHT, clamped to 0..talkRepeatLimits.length;
                // the top value is one past the last slot, which isOverflow reports as true.
                if (MainCanvas.wasGameActionPressed(LEFT)) {
                    talkCategory = Math.max(0, talkCategory - 1);
                    return;
                }
                if (MainCanvas.wasGameActionPressed(RIGHT)) {
                    talkCategory = Math.min(talkCategory + 1, talkRepeatLimits.length);
                    return;
                }
                break;

            case 2:
                // State 2 edits the choice for the current level only while it is a real slot,
                // clamping it to the indices of talkActions[talkCategory].
                if (!isOverflow(talkCategory)) {
                    if (MainCanvas.wasGameActionPressed(LEFT)) {
                        chosenActions[talkCategory] = Math.max(0, chosenActions[talkCategory] - 1);
                        return;
                    }
                    if (MainCanvas.wasGameActionPressed(RIGHT)) {
                        chosenActions[talkCategory] = Math.min(chosenActions[talkCategory] + 1, talkActions[talkCategory].length - 1);
                        return;
                    }
                }
                break;

            case 0:
            default:
                break;
        }
    }

    public final void updateMatch(int delta) {
        // -6 outside the confirm phase shows message 10 over the round (screen 1, {10, 0}).
        if (MainCanvas.wasKeyPressed(-6) && matchMode == 0) {
            instance.dispatchAction(1, new Object[] {
                new Integer(10), new Integer(0)
            });
            return;
        }
        // Confirm phase: the cursor is parked at -1 and FIRE or a held -6 resets input and pops
        // the call.
        if (1 == matchMode) {
            matchCursor = -1;
            if (MainCanvas.wasGameActionPressed(FIRE) || MainCanvas.wasKeyPressed(-6)) {
                super.resetInput();
                popCall();
            }
            return;
        }
        if (matchMode != 0)
            return;
        if (-1 == matchTimeLeft)
            matchTimeLeft = lookSeconds[currentPhaseIndex()][matchLook] * 1000;
        else
            matchTimeLeft -= delta;
        if (matchTimeLeft <= 0) {
            endMinigame();
            return;
        }
        // Cursor over six positions: LEFT and RIGHT swap within the pairs -1/0, 1/2 and 3/4; UP
        // moves forward (-1 to 2, 0 to 1, 1 to 3, 2 to 4, 3 and 4 to each other); DOWN moves back
        // (-1 to 0, 0 to -1, 1 to 0, 2 to -1, 3 to 1, 4 to 2).
        switch (matchCursor) {
            case -1:
                if (MainCanvas.wasGameActionPressed(LEFT) || MainCanvas.wasGameActionPressed(RIGHT))
                    matchCursor = 0;
                else
                if (MainCanvas.wasGameActionPressed(UP))
                    matchCursor = 2;
                else
                if (MainCanvas.wasGameActionPressed(DOWN))
                    matchCursor = 0;
                break;

            case 0:
                if (MainCanvas.wasGameActionPressed(LEFT) || MainCanvas.wasGameActionPressed(RIGHT))
                    matchCursor = -1;
                else
                if (MainCanvas.wasGameActionPressed(UP))
                    matchCursor = 1;
                else
                if (MainCanvas.wasGameActionPressed(DOWN))
                    matchCursor = -1;
                break;

            case 1:
                if (MainCanvas.wasGameActionPressed(LEFT) || MainCanvas.wasGameActionPressed(RIGHT))
                    matchCursor = 2;
                else
                if (MainCanvas.wasGameActionPressed(UP))
                    matchCursor = 3;
                else
                if (MainCanvas.wasGameActionPressed(DOWN))
                    matchCursor = 0;
                break;

            case 2:
                if (MainCanvas.wasGameActionPressed(LEFT) || MainCanvas.wasGameActionPressed(RIGHT))
                    matchCursor = 1;
                else
                if (MainCanvas.wasGameActionPressed(UP))
                    matchCursor = 4;
                else
                if (MainCanvas.wasGameActionPressed(DOWN))
                    matchCursor = -1;
                break;

            case 3:
                if (MainCanvas.wasGameActionPressed(LEFT) || MainCanvas.wasGameActionPressed(RIGHT) || MainCanvas.wasGameActionPressed(UP))
                    matchCursor = 4;
                else
                if (MainCanvas.wasGameActionPressed(DOWN))
                    matchCursor = 1;
                break;

            case 4:
                if (MainCanvas.wasGameActionPressed(LEFT) || MainCanvas.wasGameActionPressed(RIGHT) || MainCanvas.wasGameActionPressed(UP))
                    matchCursor = 3;
                else
                if (MainCanvas.wasGameActionPressed(DOWN))
                    matchCursor = 2;
                break;
        }
        // The else belongs to the inner if: FIRE on position -1 ends the minigame, and on any
        // other position it advances that position's frame counter.
        if (MainCanvas.wasGameActionPressed(FIRE))
            if (-1 != matchCursor) {
                short counts[] = partChoices[currentPhaseIndex()][matchCursor];
                counts[0]++;
                // The counter wraps to 0 once it reaches the number of partOptions entries for this
                // phase and position.
                if (counts[0] >= partOptions[currentPhaseIndex()][matchCursor].length)
                    counts[0] = 0;
            } else {
                endMinigame();
            }
    }

    public final void handleChoice(int delta) {
        // Without -7 or -8 held, the call is popped only once handleMenuInput returns something
        // other than -1; holding either key cancels with choiceResult 0.
        if (!MainCanvas.wasKeyPressed(-7) && !MainCanvas.wasKeyPressed(-8)) {
            pickedChoice = handleMenuInput(delta, choiceActor.choices);
            if (-1 != pickedChoice) {
                choiceActor.choices = null;
                popCall();
            }
            return;
        }
        choiceActor.state = 0;
        choiceActor.choices = null;
        popCall();
    }

    public final boolean hasEnoughResources(int[] values) {
        // values[4] selects the stat and values[3] is the amount needed; with stats[2] = 5 and
        // values = {.., .., .., 7, 2} the result is false.
        if (stats[values[4]] < values[3]) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean isActive(int index) {
        // Active means the bit with value 4 is set in column 4 of the card row.
        if ((cardTable[index][4] & 4) == 0) {
            return false;
        } else {
            return true;
        }
    }

    public final void buildPaths() {
        // Each commandOffsets entry is an offset into script; a record matches when its word 0 is 19
        // and word 4 is 6, word 6 minus 1 gives the slot and word 2 the item to look up.
        for (int i = 0; i < commandOffsets.size; i++)
            if (19 == script.data[commandOffsets.data[i]] && 6 == script.data[commandOffsets.data[i] + 4]) {
                columnIndex = 0;
                int slot = script.data[commandOffsets.data[i] + 6] - 1;
                Actor actor = findItem(script.data[commandOffsets.data[i] + 2]);
                // Slots already in use and records whose item is not found are skipped, so an
                // existing path is never overwritten.
                if (countUsed(slot) > 0 || actor == null)
                    continue;
                byte typeId = actor.template.kind;
                int tableIndex = tableIndexFor(typeId);
                // The start is a random multiple of 3 inside the table: with 12 ints there are 4
                // groups, so pos is 0, 3, 6 or 9.
                int pos = 3 * MainCanvas.nextRandomBounded(lineTables[lineSet][tableIndex].length / 3);
                pageGrid[slot][0] = tableIndex;
                // scan forward, wrapping around, to the next entry flagged as a start
                do {
                    if (pos >= lineTables[lineSet][tableIndex].length)
                        pos = 0;
                    if ((lineTables[lineSet][tableIndex][pos] & 0x10000) != 0)
                        break;
                    pos += 3;
                } while (true);
                pageGrid[slot][1 + columnIndex] = stripFlags(lineTables[lineSet][tableIndex][pos]);
                columnIndex++;
                // Further entries follow from the current group: a random successor from
                // nextLines is mapped back to a position by findSlotIndex, and an empty
                // successor list or a negative position stops the path early.
                for (int k = 1; k < linesPerRound; k++) {
                    int group = pos / 3;
                    if (nextLines[lineSet][tableIndex][group].length == 0)
                        break;
                    int random = MainCanvas.nextRandomBounded(nextLines[lineSet][tableIndex][group].length);
                    pos = findSlotIndex(typeId, nextLines[lineSet][tableIndex][group][random]);
                    if (pos < 0)
                        break;
                    pageGrid[slot][1 + columnIndex] = stripFlags(lineTables[lineSet][tableIndex][pos]);
                    columnIndex++;
                }
            }

        closeRound();
    }

    public final void loadExtra(DataInputStream stream) throws IOException {
    }

    public final void runQueue() {
        // Keeps advancing frames while the current row evaluates to nonzero, stopping as soon as
        // busy is set.
        while (evaluateRow(gridCosts[currentRow()]) != 0 && !busy)
            advanceFrame();
    }

    public final void insertEvent(TimelineEvent event) {
        int i;
        // Stops at the first event that does not start earlier, so a new event goes before
        // existing ones with the same start: inserting start 5 into 3, 5, 8 gives 3, new 5, old 5,
        // 8.
        for (i = 0; i < allEntities.size() && ((TimelineEvent) allEntities.elementAt(i)).startTime < event.startTime; i++)
            ;
        allEntities.insertElementAt(event, i);
    }

    public final void loadGraph(DataInputStream stream) throws IOException {
        // Format: a short row count, then per row three ints for tableRows and a short count of
        // (rank, score, cost) int triples, so the three inner arrays always share a length.
        tableRows = new int[stream.readShort()][3];
        stageActorIds = new int[tableRows.length][];
        stageActorScores = new int[tableRows.length][];
        stageWeights = new int[tableRows.length][];
        int i = 0;
        do {
            if (i >= tableRows.length)
                break;
            for (int k = 0;; k++) {
                if (k >= 3)
                    break;
                tableRows[i][k] = stream.readInt();
            }

            stageActorIds[i] = new int[stream.readShort()];
            stageActorScores[i] = new int[stageActorIds[i].length];
            stageWeights[i] = new int[stageActorIds[i].length];
            for (int m = 0; m < stageActorIds[i].length; m++) {
                stageActorIds[i][m] = stream.readInt();
                stageActorScores[i][m] = stream.readInt();
                stageWeights[i][m] = stream.readInt();
            }

            i++;
        } while (true);
        // What enterStage counts down: one cooldown for each index up to the last of any range.
        int size = 0;
        for (int stage = 0; stage < tableRows.length; stage++) {
            size = Math.max(size, stageLast(stage) + 1);
        }
        cooldowns = new int[size];
        // Runs only after every row has been read.
        initGrid();
    }

    public final void loadMenus(DataInputStream stream) throws IOException {
        // Format: a short entry count, then per entry an int string id resolved by stringAt, a
        // short pair count and that many (cost, value) int pairs.
        menuEntries = new int[stream.readShort()][];
        menuEntryFlags = new int[menuEntries.length][];
        menuHeadings = new String[menuEntries.length];
        for (int i = 0; i < menuEntries.length; i++) {
            menuHeadings[i] = stringAt(stream.readInt());
            menuEntries[i] = new int[stream.readShort()];
            menuEntryFlags[i] = new int[menuEntries[i].length];
            for (int k = 0; k < menuEntries[i].length; k++) {
                menuEntries[i][k] = stream.readInt();
                menuEntryFlags[i][k] = stream.readInt();
            }
        }
    }

    /**
     * /shops.bin: a short count of shop kinds, then per kind three int lists (s16 count, s32
     * values) of one entry per row: prices, goods, amounts; then the threshold rows of
     * levelThreshold (s16 rows, per row s16 count and s32 values). Every row starts unbought
     * (upgradeLevels) and available (upgradeFlags), every threshold row with a count of 0
     * (rowCounts, getFirstValue).
     */
    public final void loadShops(DataInputStream stream) throws IOException {
        int kinds = stream.readShort();
        shopPriceLists = new int[kinds][];
        shopGoods = new int[kinds][];
        shopAmounts = new int[kinds][];
        upgradeLevels = new int[kinds][];
        upgradeFlags = new int[kinds][];
        for (int kind = 0; kind < kinds; kind++) {
            shopPriceLists[kind] = MainCanvas.readIntArray(stream);
            shopGoods[kind] = MainCanvas.readIntArray(stream);
            shopAmounts[kind] = MainCanvas.readIntArray(stream);
            upgradeLevels[kind] = new int[shopPriceLists[kind].length];
            upgradeFlags[kind] = new int[shopPriceLists[kind].length];
        }
        thresholdRows = MainCanvas.readIntMatrix(stream);
        rowCounts = new int[thresholdRows.length];
    }

    /**
     * /story.bin: the messages (s16 count; per message s8 id, s32 speaker, UTF text, boolean
     * once-only), then the speakers' names (s16 count; UTF each), then the unlockable items
     * (menuItems, an int matrix: per row name string, icon sprite or -1, event value, threshold,
     * stat, unlocked), then the triggers (readTriggers).
     */
    public final void loadStory(DataInputStream stream) throws IOException {
        int count = stream.readShort();
        messageIds = new byte[count];
        messageTargets = new int[count];
        messageTexts = new String[count];
        messageOnce = new boolean[count];
        messageShown = new boolean[count];
        for (int index = 0; index < count; index++) {
            messageIds[index] = stream.readByte();
            messageTargets[index] = stream.readInt();
            messageTexts[index] = stream.readUTF();
            messageOnce[index] = stream.readBoolean();
        }
        optionLabels = new String[stream.readShort()];
        for (int index = 0; index < optionLabels.length; index++) {
            optionLabels[index] = stream.readUTF();
        }
        menuItems = MainCanvas.readIntMatrix(stream);
        readTriggers(stream);




    }

    public static void computeTile(int x, int y, int[] values) {
        // values needs at least three elements; element 2 is always cleared.
        values[0] = computeOffset(x, y);
        values[1] = computeScore(x, y);
        values[2] = 0;
    }

    public final int[] getFirstRange() {
        return buildSubArray(0, 4);
    }

    public final int[] getSecondRange() {
        return buildSubArray(5, 9);
    }

    public final void setHeader(String value) {
        header = value;
    }

    private final int rowLabelId(int index) {
        // Index 0 gives 37 in phase 1 and 38 otherwise; other playable indices map to their group
        // plus 80, everything else to 85.
        if (index == 0)
            if (1 == currentPhaseIndex())
                return 37;
            else
                return 38;
        if (isPlayable(index))
            return groupIndex(index) + 80;
        else
            return 85;
    }

    public final String getLabel(int index) {
        return lineTableLabels[lineSet][index];
    }

    public final int wrapIndex(int start, int limit, int stride, int[] values, boolean wrap) {
        int current = start;
        int step = stride;
        // The first move uses the full stride and later moves only its sign, until a position with
        // bit 0 set in values is reached or the walk returns to start. For example start = 2, limit
        // = 5, stride = 2, wrap false, only index 1 flagged: 4, then 0, then 1 is returned. With
        // values null the first move is the answer.
        do {
            current = wrapValue(current + step, limit, wrap);
            step = MainCanvas.signum(step);
            if (start == current)
                return current;
        } while (values != null && (values[current] & 1) == 0);
        return current;
    }

    public final void ensureCache() {
        if (board == null)
            board = new Level();
    }

    public final int countMatching(int index) {
        int count = 0;
        for (int i = 0; i < effectList.size(); i++)
            if (index == ((int[]) effectList.elementAt(i))[0])
                count++;

        return count;
    }

    public final void selectItem(int index) {
        entryTextShown = true;
        int[] item = (int[]) effectList.elementAt(index);
        // Text 229 on a row not yet selected also sets flagDone and switches to mode 6, only the
        // first time.
        if (229 == item[3] && item[0] == 0) {
            flagDone = true;
            activateMode((byte) 6);
        }
        item[0] = 1;
        TimelineEvent event = findEntity(item[5]);
        if (event == null)
            event = new TimelineEvent();
        else
        if (!event.active && (event.type != 6 ? 0 : 1) == 0)
            super.pushSoftKeys(9, 17);
        // The row's text (id in item[3]) is formatted with the event's values and wrapped for font
        // 3 at width 202.
        entryTextLines = MainCanvas.wrapText(MainCanvas.formatString(stringAt(item[3]), event.getValues()), 3, 202);
        entryTextLayout = buildLayout(entryTextLines);
    }

    public final void showDetail(int index) {
        // The list position goes through activeIndices to find the event in allEntities.
        TimelineEvent event = (TimelineEvent) allEntities.elementAt(((Integer) activeIndices.elementAt(index)).intValue());
        String text = event.getText();
        // Without text nothing changes, including entryTextShown.
        if (text == null)
            return;
        if (event.started)
            event.paused = true;
        entryTextShown = true;
        entryTextLines = MainCanvas.wrapText(text, 3, 202);
        // Element 0 holds the line count and element 9 the font 3 line height; elements 10 and 11
        // are the same two colours paintBars fills with.
        entryTextLayout = new int[18];
        entryTextLayout[0] = entryTextLines.size();
        entryTextLayout[1] = 15;
        entryTextLayout[2] = 75;
        entryTextLayout[3] = 202;
        entryTextLayout[4] = 205;
        entryTextLayout[5] = 220;
        entryTextLayout[6] = 75;
        entryTextLayout[7] = 6;
        entryTextLayout[8] = 200;
        entryTextLayout[9] = MainCanvas.fontHeight(3);
        entryTextLayout[10] = 0x6c7c93;
        entryTextLayout[11] = 0xc6d7e9;
        entryTextLayout[12] = 1;
        initListLayout(entryTextLayout);
    }

    public final void randomizeOptions() {
        int slotA = 2;
        int level = stats[5];
        // The ternary binds last, so the test is whether a nextRandomBounded(100) draw is not
        // above stats[5]; level * 100 / 100 equals level. On success one of the two groups gets
        // the best candidate, otherwise slotA stays 2 and neither does.
        if ((candidates != null && MainCanvas.nextRandomBounded(100) <= level * 100 / 100 ? 1 : 0) != 0 && candidates.length > 0)
            slotA = MainCanvas.nextRandomBounded(2);
        int variant = MainCanvas.nextRandomBounded(2);
        int i = 0;
        do {
            optionTypes[i * 8] = MainCanvas.nextRandomBounded(2) == 0 ? 3842 : 3843;
            optionTypes[i * 8 + 1] = MainCanvas.nextRandomBounded(2);
            if (i == slotA) {
                int best = 0;
                // Best is the candidate with the largest requirements[..][4]; on ties the earlier
                // one is kept.
                for (int k = 0; k < candidates.length; k++)
                    if (requirements[candidates[k][0]][4] > requirements[candidates[best][0]][4])
                        best = k;

                int pick = candidates[best][0];
                // variant decides which of columns 2 and 3 holds -1 with the text from
                // buildLabelText and which holds the picked index with its name.
                optionTypes[i * 8 + 2 + variant] = -1;
                pairNames[i * 2 + variant] = buildLabelText();
                optionTypes[i * 8 + (variant <= 0 ? 3 : 2)] = pick;
                pairNames[i * 2 + (variant <= 0 ? 1 : 0)] = personNames[pick];
                optionTypes[i * 8 + 6] = requirements[pick][4];
                optionTypes[i * 8 + 7] = 5387;
            } else {
                optionTypes[i * 8 + 2] = nextFreeSlot(-1);
                optionTypes[i * 8 + 3] = nextFreeSlot(optionTypes[i * 8 + 2]);
                pairNames[i * 2] = personNames[optionTypes[i * 8 + 2]];
                pairNames[i * 2 + 1] = personNames[optionTypes[i * 8 + 3]];
                optionTypes[i * 8 + 6] = 1 + MainCanvas.nextRandomBounded(9);
                optionTypes[i * 8 + 7] = MainCanvas.nextRandomBounded(2) == 0 ? 3848 : 5387;
            }
        } while (++i < 2);
        // Forces group 1's first value to the opposite of group 0's, so the two groups never share
        // it.
        optionTypes[8] = optionTypes[0] == 3842 ? 3843 : 3842;
    }

    public final void dispatchAction(int index) {
        // An open session takes every action; otherwise the top state id picks the handler, and
        // other ids do nothing.
        if (hasSession()) {
            handleStateTransition(index);
            return;
        }
        switch (getState()) {
            case -1:
                applyCost(index);
                return;

            case 2:
                selectSlot(index);
                return;

            case 9:
                handleCommandCase(index);
                return;

            case 19:
                onSelectEmpty(index);
                return;
        }
    }

    /** A pick in the in-game menu (screen 9), or in its options rows while they are showing. */
    public final void handleCommandCase(int index) {
        if (hasStats()) {
            handleMenuAction(index);
            return;
        }
        performOption(index);
    }

    public final int getCount() {
        return pageGrid.length;
    }

    public final void paintHeader(Surface surface) {
        surface.setColor(0x8b5ea9);
        surface.fillRect(2, 252, 236, 36);
        for (int i = 0; i < textLines.size(); i++)
            MainCanvas.drawText(surface, (String) textLines.elementAt(i), 3, 6, 256 + i * MainCanvas.fontHeight(3), Graphics.TOP | Graphics.LEFT, 0xffffff);

    }

    public final void nextSpell() {
    }

    public final Actor spawnRecord(int index) {
        return loadTile(index, index);
    }

    public final void applyMode(boolean focusedValue) {
        animFrame = 300;
        focused = focusedValue;
        int selection = menuState[13];
        // Selection 0 sets the mode from the phase (phase 0 gives mode 1) and reloads choices;
        // choiceGroup then keeps its previous value for the preview below.
        if (selection == 0) {
            setCurrentMode(currentPhaseIndex() == 0 ? (byte) 1 : (byte) 0);
            loadChoices(false);
            refreshCosts();
        } else {
            choiceGroup = groupIndex(menuState[13]);
            if (isPlayable(selection)) {
                // Playable selection 1 and every non-playable one only cycle the colour; other
                // playable ones cycle the selection.
                if (1 == selection)
                    cycleChoice(focusedValue);
                else {
                    cycleSelection(focusedValue);
                    refreshCosts();
                }
            } else {
                cycleChoice(focusedValue);
            }
        }
        loadRowValues(choiceGroup, choiceIndex[choiceGroup]);
        buildFocusImage();
    }

    public final void paintItem(Surface surface, int x, int y, int w, int h, int index, boolean highlight) {
        if (!entryTextShown) {
            if (highlight) {
                surface.setColor(0x6c7c93);
                surface.fillRect(x, y, w, h);
            }
            // List mode highlights the row and draws the name vertically centred; card mode draws
            // the wrapped line at the row's top.
            MainCanvas.drawText(surface, personNames[((Integer) activeIndices.elementAt(index)).intValue()], 3, x, y + h / 2, Graphics.VCENTER | Graphics.LEFT, 0xfad6ab);
            return;
        } else {
            MainCanvas.drawText(surface, entryTextLines.elementAt(index).toString(), 3, x, y, Graphics.TOP | Graphics.LEFT, 0x3f3540);
            return;
        }
    }

    public final int wrapValue(int value, int limit, boolean wrap) {
        // With wrap true the value is clamped to 0..limit - 1; with wrap false it wraps by adding
        // or subtracting limit once, so 7 with limit 5 gives 2 and -1 gives 4. A single step only
        // lands in range when value is within one limit of it.
        if (value >= limit) {
            if (wrap)
                return limit - 1;
            else
                return value - limit;
        }
        if (value < 0) {
            if (wrap)
                return 0;
            else
                return value + limit;
        } else {
            return value;
        }
    }

    public final boolean isOverflow(int index) {
        if (index < talkRepeatLimits.length) {
            return false;
        } else {
            return true;
        }
    }

    public final void paintMessage(Surface surface, int x, int y, int w, int h, int index, boolean highlight) {
        // Drawn at x = 25 on row y, in white.
        MainCanvas.drawText(surface, (String) messageList.elementAt(index), 3, 25, y, 0, 0xffffff);
    }

    public final void paintBars(Surface surface, int x, int y1, int y2, int y3, int y4, boolean a, boolean b, boolean c) {
        // Both bars are 9 pixels wide, starting 4 left of x; each height is the difference of its
        // two y values.
        x -= 4;
        surface.setColor(0x6c7c93);
        surface.fillRect(x, y1, 9, y2 - y1);
        surface.setColor(0xc6d7e9);
        surface.fillRect(x, y3, 9, y4 - y3);
    }

    public static int computeScore(int x, int y) {
        // Both inputs go to fixed point and are weighted by viewMatrix[5] and viewMatrix[7]; the sum
        // stays in fixed point.
        return MainCanvas.fixedMul(MainCanvas.toFixed(x), viewMatrix[5]) + MainCanvas.fixedMul(MainCanvas.toFixed(y), viewMatrix[7]);
    }

    public final int[] getSkillRange() {
        return buildSubArray(22, 26);
    }

    public final int[] getStatValues() {
        int[] result = new int[8];
        for (int i = 0; i < result.length; i++) {
            int index = 10 + i;
            result[i] = getFirstValue(index);
            // From index 14 onward a met requirement swaps in the value 4 positions further on: i
            // = 5 reads index 15, or 19 when isUpgraded(15) holds.
            if (index >= 14 && isUpgraded(index))
                result[i] = getFirstValue(14 + i);
        }

        return result;
    }

    public static long scaleByDay(long time) {
        // Returns 0 rather than dividing by zero, which would throw for long division.
        if (0L == tickInterval)
            return 0L;
        else
            return time / tickInterval;
    }

    public final int getMaxLevel() {
        // With the default linesPerRound of 4 this is 3003.
        return 3000 + linesPerRound - 1;
    }

    public final void resolveConflicts(TimelineEvent event) {
        // Type 6 events are never moved.
        if ((event.type != 6 ? 0 : 1) != 0)
            return;
        int changed;
        do {
            changed = 0;
            for (int i = 0; i < allEntities.size(); i++) {
                TimelineEvent other = (TimelineEvent) allEntities.elementAt(i);
                if (other.type != event.type || other == event)
                    continue;
                // Each event blocks at least ticksFor(14400) from its start, even when its
                // duration is shorter.
                long length = Math.max(secondsToMillis(14400), event.duration);
                long otherLength = Math.max(secondsToMillis(14400), other.duration);
                if (event.startTime + length < other.startTime || event.startTime > other.startTime + otherLength)
                    continue;
                // An overlapping event is moved to after the other one's block plus
                // getShopDuration, with toMillis(0, 10, 0, 0) more when isNight holds for that time.
                long start = other.startTime + otherLength + getShopDuration();
                if (isNight(start))
                    start += toMillis(0, 10, 0, 0);
                event.startTime = start;
                changed = 1;
            }

        } while (changed != 0);
    }

    public final long timeUntilNext(byte kind) {
        // The answer is capped at 14400000 ahead and is negative when an eligible event's start
        // has already passed; only active, unstarted events of the given subtype count.
        long best = currentTime + 14400000L;
        for (int i = 0; i < allEntities.size(); i++) {
            TimelineEvent event = (TimelineEvent) allEntities.elementAt(i);
            if (kind == event.subtype && !event.started && event.active)
                best = Math.min(best, event.startTime);
        }

        return best - currentTime;
    }

    public final void paintStatus(Surface surface) {
        MainCanvas.drawSprite(surface, 5404, 12 + panelOffset, 308);
        // The overlay sprite is drawn only while the timer blinks; sampleTimer runs while it is
        // active, clearSample otherwise.
        if (isTimerActive()) {
            if (isTimerBlinking())
                MainCanvas.drawSprite(surface, 5436, 12 + panelOffset, 308);
            sampleTimer();
        } else {
            clearSample();
        }
    }

    public final long nextDayBoundary() {
        // now is the time of day; the loop body runs once and returns.
        for (int now = (int) (currentTime % 86400000L);;) {
            int best = 86400000;
            for (int i = 0; i < gateRules.length; i++) {
                // Finds the earliest gate time (column 4) strictly after now, defaulting to
                // 86400000, the next midnight.
                for (int k = 0; k < gateRules[i].length; k++)
                    if (gateRules[i][k][4] > now && gateRules[i][k][4] < best)
                        best = gateRules[i][k][4];

            }

            // Converts back to absolute time: with now = 3600000 and a gate at 7200000 the result
            // is currentTime + 3600000.
            return best + currentTime - now;
        }
    }

    /** Removes the timeline entity whose targetId matches and its effects. */
    public final void removeEffect(int targetId) {
        int i = 0;
        // Only the first entity with a matching targetId is removed; the effects tied to that id
        // go with it, and any later duplicates stay in the list.
        while (i < allEntities.size()) {
            TimelineEvent te = (TimelineEvent) allEntities.elementAt(i);
            if (targetId == te.targetId) {
                allEntities.removeElementAt(i);
                removeEffectsFor(targetId);
                return;
            }
            i++;
        }
    }

    public final Object peekActionValue() {
        // Reads the top frame without popping it, so repeated calls return the same value until
        // the stack changes; an empty stack gives null.
        if (!actionStack.empty()) {
            return ((Object[]) actionStack.peek())[2];
        }
        return null;
    }

    public final void drawFrame(Surface surface, int x, int y, int w, int h, int thickness, int borderColor, int fillColor, int inset) {
        int left = x;
        int top = y;
        int width = w;
        int height = h;
        // A fill colour of -1 skips the background fill, so only the border is drawn.
        if (-1 != fillColor) {
            surface.setColor(fillColor);
            surface.fillRect(x, y, w, h);
        }
        // The inset is added to x and y but subtracted only once from width and height, so the
        // right and bottom edges stay where they were; for example, x=0, w=100, inset=4 gives x=4,
        // w=96, right edge still at 100.
        if (inset > 0) {
            left += inset;
            top += inset;
            width -= inset;
            height -= inset;
        }
        // Draws four bars of that thickness in borderColor: left, right, top and bottom, each inside
        // the inset box.
        surface.setColor(borderColor);
        surface.fillRect(left, top, thickness, height);
        surface.fillRect(left + width - thickness, top, thickness, height);
        surface.fillRect(left, top, width, thickness);
        surface.fillRect(left, (top + height) - thickness, width, thickness);
    }

    public final Actor createUnit(int kind, boolean keepId, int id, int[] position, int lifetime) {
        Actor actor = createItem(kind, keepId, id, position);
        // A lifetime of -1 means none was given, so the duration of the actor's current
        // animation state is used instead.
        int delay = -1 != lifetime || actor == null ? lifetime : actor.getAnimDuration(actor.currentAnimState());
        if (actor != null) {
            // Queues engine event 0 (removeItem) for the new actor's uid, due after delay.
            queueEvent(delay, -1, 0, actor.spawnIndex, 0);
        }
        return actor;
    }

    public final void removeItem(Actor actor) {
        if (actor == null) {
            return;
        }
        // Clears lastActor first so it never keeps pointing at an actor that has been taken out of
        // items.
        if (actor == lastActor) {
            lastActor = null;
        }
        actors.removeElement(actor);
        checkItemFlags(actor);
    }

    public final boolean isItemEnabled(Actor actor) {
        // Only the first party actor on the same sprite layer decides the result. It is enabled
        // when not disabled and it is either the active member or selectedIndex is not 4. If no
        // party actor shares the layer, the result is false.
        for (int i = 0; i < partyActors.length; i++) {
            if (partyActors[i].template.layer == actor.template.layer) {
                if (!partyDisabled[i] && (activeMember == i || 4 != selectedIndex)) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    public final byte getTypeByte(int idx) {
        // Reads only the first blob; sumTypeBytes combines the same column across several blobs.
        return countHistory[0][idx];
    }

    public final byte sumTypeBytes(int column, int count) {
        // The running total is a byte, so sums past 127 wrap into the signed byte range.
        byte result = 0;
        for (int blob = 0; blob < count; blob++) {
            result += countHistory[blob][column];
        }
        return result;
    }

    public final void drawHeaders(Surface surface) {
        drawPercentBar(surface, talkPerson, 5, 170, 3, 27, 231, 6, 15463415, 172, 3, 238, 231, 10, 15463415, 145, 229, 51, 5);
        drawPercentBar(surface, talkPerson, 6, 171, 3, 27, 241, 6, 15463415, 172, 3, 238, 241, 10, 15463415, 145, 239, 51, 5);
    }

    public final int currentSpellValue() {
        // Columns are grouped in threes per spell, and spellColumn*3 picks the first of its
        // triple; spellColumn 2 reads column 6 of the current row.
        return spellTable[currentSpellRow()][spellColumn * 3];
    }

    public final int rangeStart(int zoneType) {
        // Maps a zone type to the first value of its band: 0-4 gives 0, 5-9 gives 5, 10-21 gives
        // 10, 22-26 gives 22, and anything else gives -1. For example, 12 gives 10 and 27 gives
        // -1.
        if (zoneType >= 0 && zoneType <= 4) {
            return 0;
        }
        if (zoneType >= 5 && zoneType <= 9) {
            return 5;
        }
        if (zoneType >= 22 && zoneType <= 26) {
            return 22;
        }
        if (zoneType < 10 || zoneType > 21) {
            return -1;
        }
        return 10;
    }

    public final void drawRow(Surface surface, int x, int y, int size, int h, int index, boolean selected) {
        // A selected row gets a band 240 wide and 11 high drawn just below y, and its text is
        // drawn in the first colour instead of the second.
        if (selected) {
            surface.setColor(12986646);
            surface.fillRect(0, y + 1, 240, 11);
        }
        // The string id comes from the copied stats when an override is active, otherwise from
        // column index of menuEntries row 13.
        String text = stringAt(hasStats() ? getOptionRows()[index] : menuEntries[13][index]);
        MainCanvas.drawText(surface, text, 2, x + 1, y, Graphics.TOP | Graphics.LEFT, selected ? 16777215 : 4141378);
    }

    public final void drawToggle(Surface surface, int x, int y, int width, int height, int slot, boolean selected) {
        // Slot 8 draws nothing.
        if (8 == slot) {
            return;
        }
        // Row 0: shift up 1 px
        if (slot == 0) {
            y--;
        }
        boolean heroSlot = isHeroSlot(slot);
        if (selected) {
            // Hero slots place the arrows 20 px either side of 186; other slots place them around
            // 156, at a distance taken from the width of frame 768.
            int arrowOffset = heroSlot ? 20 : 58 - MainCanvas.frameWidth(768) - 1;
            int arrowCenter = heroSlot ? 186 : 156;
            boolean blinking = animFrame > 0;
            surface.setColor(7175315);
            surface.fillRect(x, y - height / 2, width, height);
            // While animFrame is positive, one arrow switches to its alternate sprite: the left
            // one when not focused, the right one when focused.
            MainCanvas.drawSprite(surface, blinking && !focused ? 771 : 768, arrowCenter - arrowOffset, y);
            MainCanvas.drawSprite(surface, blinking && focused ? 770 : 769, arrowCenter + arrowOffset, y);
        }
        if (heroSlot) {
            surface.setColor(iconFor(slot));
            surface.fillRect(171, y - 5, 31, 11);
            surface.setColor(6780293);
            surface.drawRect(171, y - 5, 31, 11);
        }
        // Bit 0 of the slot's cost picks the text colour for an unselected row; a selected row
        // always uses the first colour.
        boolean pickable = (choiceRowFlags[slot] & 1) != 0;
        MainCanvas.drawText(surface, stringAt(rowLabelId(slot)), 2, heroSlot ? 131 : 156, y + 1, Graphics.VCENTER | Graphics.HCENTER, selected ? 16765440 : pickable ? 4076607 : 8421504);
    }

    public final void setBonusValue(int key, int value) {
        // Only the high 16 bits of key choose the bonus index; for example, packPair(3, 7) = 196615
        // writes bonusValues[3].
        bonusValues[unpackHigh(key)] = value;
    }

    public final boolean advanceStep(boolean force) {
        // The step advances only once columnIndex, which incrementSteps raises, equals the count
        // used at the current depth, unless force is set. columnIndex then starts again at 0.
        if (countUsed(roundIndex) != columnIndex && !force) {
            return false;
        }
        roundIndex++;
        columnIndex = 0;
        return true;
    }

    public final void resetPendingIndex() {
        pendingIndex = 0;
    }

    public final void saveToRecordStore() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Writes the marker byte 66 first, then the state and the items; the reader has to
            // expect this order.
            dos.writeByte(66);
            writeState(dos);
            writeItems(dos);
            // The whole payload is serialised before the old store is deleted, so an exception
            // while writing leaves the previous save in place.
            byte[] data = bos.toByteArray();
            try {
                // Deleting first means the store holds a single record after addRecord.
                RecordStore.deleteRecordStore("hollywood");
            } catch (Exception e) {
                // Ignore if record doesn't exist
            }
            RecordStore rs = RecordStore.openRecordStore("hollywood", true);
            try {
                rs.addRecord(data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // ignore save failure
        }
    }

    /** True while record store "hollywood" holds a save for loadSave to read. */
    public final boolean hasSave() {
        try {
            RecordStore rs = RecordStore.openRecordStore("hollywood", false);
            int count = rs.getNumRecords();
            rs.closeRecordStore();
            return count > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean isSelectedTarget(int index) {
        // Needs a positive targetEventId and an entity for it whose index is the given one.
        TimelineEvent target = 0 >= targetEventId ? null : findEntity(targetEventId);
        if (target == null || index != target.index) {
            return false;
        }
        return true;
    }

    public final void drawPanel2(Surface surface) {
        drawStatus(surface, 24);
    }

    public final boolean hasPendingActions() {
        // True while either the action stack or the pending stack holds anything.
        if (actionStack.empty() && pendingEvents.empty()) {
            return false;
        }
        return true;
    }

    public final String describeStats(int kind) {
        // A kind of -1 means there is nothing to describe, so the result is null rather than an
        // empty string.
        if (-1 == kind) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int[] labelIds = {104, 105, 106, 107, 108, 109, 110, 111};
        int[] requirements = readStatRow(kind);
        int offset = 7;
        // Walks requirement columns 7 to 14. Column c is checked against stats[c-6] and labelled
        // with labelIds[c-7], and zero requirements are skipped.
        while (true) {
            if (requirements[offset] != 0) {
                int statIdx = offset - 7 + 1;
                // Message 242 is used when the stat meets the requirement, 243 when it falls
                // short; for example, requirements[9]=5 with stats[3]=4 gives idx 1 and message
                // 243.
                int idx = stats[statIdx] >= requirements[offset] ? 0 : 1;
                sb.append("\n ");
                String template = stringAt(idx != 0 ? 243 : 242);
                sb.append(MainCanvas.formatString(template, new Object[]{Integer.toString(requirements[offset]), stringAt(labelIds[offset - 7])}));
            }
            offset++;
            if (offset > 14) {
                break;
            }
        }
        return sb.toString();
    }

    public final void applyTurnEnd() {
        // The value gathered in stats[12] this turn moves into stats[13], and stats[12] starts
        // again from 0.
        stats[13] = stats[12];
        stats[12] = 0;
        // Above 66 stats[5] gets clampStat(-1), from 34 to 66 it gets clampStat(2), and at 33 or
        // below stats[5] is left as it is.
        if (stats[13] > 66) {
            stats[5] = clampStat(-1);
        } else if (stats[13] > 33) {
            stats[5] = clampStat(2);
        }
        refreshCaches();
        updateWeeklyTime();
        refreshLayout();
        clearCardFlags();
        nextAnimStep();
        // The flag is set only after every update step has run.
        turnEnded = true;
    }

    public final void updateWeeklyTime() {
        for (int i = 0; i < itemIds.length; i++) {
            shiftWeekColumn(i);
        }
        // Whole weeks elapsed since the last weekly update
        int week = (int) ((currentTime - lastWeekTime) / 604800000L);
        int code = 0;
        // Week 0 returns at once, and week 2 dispatches action 20 and returns. Week 1 (code 41)
        // and any other count (code 0) go on to the payment check.
        switch (week) {
            case 0:
                return;
            case 1:
                code = 41;
                break;
            case 2:
                dispatchAction(20, null);
                return;
        }
        // Payment is week times computeTier taken from stats[9]; for example, week 1, tier 3 and
        // stats[9]=5 pays 3 and dispatches 40, while stats[9]=2 dispatches 41.
        if (stats[9] >= week * computeTier()) {
            // Integer division by the milliseconds in a day snaps the stored time down to the
            // start of the current day.
            lastWeekTime = (currentTime / 86400000L) * 86400000L;
            addStatChange(9, -week * computeTier(), 0, Integer.MAX_VALUE);
            showRewards();
            dispatchAction(1, new Object[]{new Integer(40), new Integer(0)});
        } else {
            dispatchAction(1, new Object[]{new Integer(code), new Integer(0)});
        }
    }

    public final boolean hasEnoughStats() {
        for (int i = 18; i <= 21; i++) {
            if (stats[1 + i - 18] < levelThreshold(i, 1)) {
                return false;
            }
        }
        return true;
    }

    public final boolean isIntervalElapsed() {
        // Becomes true once the clock reaches xelapsedMs + xelapsed; with 1000 and 500 that is any
        // currentTime of 1500 or more.
        if (currentTime < elapsedMs + elapsed) {
            return false;
        }
        return true;
    }

    public final void queueEvent(int delay, int target, int kind, int value, int flags) {
        // Pushes the five values as one record in the order given; callers rely on this order,
        // such as createUnit's (delay, -1, 0, uid, 0).
        textTable.append(delay);
        textTable.append(target);
        textTable.append(kind);
        textTable.append(value);
        textTable.append(flags);
    }

    public final boolean handleAction(int kind, int value, int flags) {
        // Cases that return skip the common tail. Cases that break, and unknown kinds, fall
        // through to store kind, value and flags in pendingAction and activate group 2. Every path
        // returns true.
        switch (kind) {
            case 0:
                removeItem(findItem(value));
                return true;
            case 1:
                if (flags == 0) {
                    requestState(value);
                } else {
                    nextSpell();
                }
                return true;
            case 5:
                resetTouch();
                dispatchCallById(11);
                return true;
            case 6: {
                Object[] state = {new Integer(value), new Integer(0)};
                // When flags names an item that has flag 5, the state gets a third element with
                // that item's typeId.
                if (flags != 0) {
                    Actor item = findItem(flags);
                    if (item != null && item.hasFlag(5)) {
                        state = new Object[]{new Integer(value), new Integer(0), new Integer(item.template.kind)};
                    }
                }
                dispatchAction(1, state);
                return true;
            }
            case 7:
                spawnRecord(value);
                return true;
            case 8:
                selectedEntryId = value;
                selectedEntryPos = 0;
                roundLevel = flags;
                dispatchAction(11, null);
                return true;
            case 10:
                addMessage(stringAt(value));
                return true;
            case 11:
                dispatchAction(15, new Object[]{new Integer(hasSession() ? 1 : 0), new Integer(value)});
                return true;
            case 14:
                dispatchAction(5, new Object[]{new Integer(value), new Integer(flags)});
                return true;
            case 15:
                // The shop has closed: the player, whose logic openShop stopped, goes on.
                player.setFlag(2, true);
                break;
            case 16:
                applyBonus(value);
                return true;
            case 17:
                enterStage(value);
                return true;
            case 18:
                // The roll gives 1 to 100, so flags acts as a percent chance; flags 30 calls
                // spawnRecord about 30 times in 100.
                if (MainCanvas.nextRandomBounded(100) + 1 <= flags) {
                    spawnRecord(value);
                }
                return true;
            case 19:
                // If any item already has typeId equal to flags, nothing else happens; otherwise
                // flags becomes forcedIndex before spawnRecord.
                for (int i = 0; i < actors.size(); i++) {
                    if (flags == ((Actor) actors.elementAt(i)).template.kind) {
                        return true;
                    }
                }
                forcedIndex = flags;
                spawnRecord(value);
                return true;
            case 20:
                startSequence(1, 0);
                setFlag(value);
                return true;
            case 23:
                dispatchAction(value, new Object[0]);
                return true;
            case 24: {
                TimelineEvent entry = findEntity(targetEventId);
                if (entry != null) {
                    forcedIndex = entry.index;
                    // Only the first item with the entity's index is removed before the new entry
                    // is fetched.
                    for (int i = 0; i < actors.size(); i++) {
                        Actor item = (Actor) actors.elementAt(i);
                        if (item.template.kind == forcedIndex) {
                            removeItem(item);
                            break;
                        }
                    }
                    spawnRecord(value);
                }
                return true;
            }
            case 29:
                applyEffect();
                return true;
            case 32:
                finishRound();
                return true;
            case 33:
                if (flags != 0) {
                    SoundPlayer.releasePlayer();
                }
                SoundPlayer.pendingTrack = value;
                return true;
            case 37:
            case 47:
                advanceRound();
                return true;
            case 38:
                resetTimers();
                break;
            case 39:
                // Value 0 marks the entity as repeating, moves the clock forward by its slot 14
                // ticks and advances the round. Any other value skips the phase and falls through
                // to the common tail.
                if (value == 0) {
                    TimelineEvent entry = findEntity(targetEventId);
                    if (entry != null) {
                        entry.repeating = true;
                        currentTime += secondsToMillis(actorSlots[entry.flag][14]);
                    }
                    advanceRound();
                    return true;
                }
                skipPhase();
                break;
            case 40:
                finishLevel(true);
                return true;
            case 41:
                setLevel(value);
                return true;
            case 44:
                finishLevel(false);
                break;
            case 45:
                // Only the first request is recorded; later ones return before reaching the tail.
                if (pendingExit) {
                    return true;
                }
                pendingExit = true;
                break;
            case 46:
                repeatCount++;
                // On the third repeat a notification with code 44 is queued and the tail is
                // skipped.
                if (repeatCount >= 3) {
                    queueEvent(0, -1, 44, 0, 0);
                    return true;
                }
                break;
            case 48:
                closeRound();
                // The slot table and paths are rebuilt only when repeatCount is 0.
                if (repeatCount == 0) {
                    initSlotTable((byte) value);
                    buildPaths();
                }
                if (1 != activeGroup) {
                    dispatchAction(8, null);
                }
                return true;
            case 81:
            case 83:
            case 85:
                eventActive = true;
                break;
            case 90:
                repeatCount++;
                // When the count reaches the total, a code 91 notification carrying depth + 1 is
                // queued instead of storing the action.
                if (getCount() == getRound()) {
                    queueEvent(0, -1, 91, 0, depth + 1);
                    return true;
                }
                break;
            case 91: {
                int remaining = 0;
                // The remainder drops in even steps across getCount repeats; with threshold 10,
                // getCount 5 and repeatCount 2, remaining = 10 - 20/5 = 6 and value becomes 1. A
                // remainder of 0 turns the active state off and gives value 2, and an untouched
                // remainder gives value 0.
                if (1 == repeatCount) {
                    remaining = levelThreshold(selectedIndex, 2) - 1;
                } else {
                    remaining = levelThreshold(selectedIndex, 2) - (repeatCount * levelThreshold(selectedIndex, 2)) / getCount();
                }
                if (remaining == 0) {
                    setActiveState(false);
                    value = 2;
                } else if (levelThreshold(selectedIndex, 2) == remaining) {
                    value = 0;
                } else {
                    value = 1;
                }
                // repeatCount now holds the remainder instead of the repeat counter, and the value
                // set above is what gets stored in the tail.
                repeatCount = remaining;
                break;
            }
            case 92:
                setActiveState(true);
                return true;
            case 100:
                resetPage();
                MainCanvas.pendingEvent = value;
                return true;
            case 101:
                advanceRound();
                return true;
            case 112:
                dispatchCallById(value);
                break;
            default:
                break;
        }
        pendingAction[2] = kind;
        pendingAction[3] = value;
        pendingAction[4] = flags;
        activateGroup((byte) 2);
        return true;
    }

    public final void removeEffectsFor(int targetId) {
        // Remove every effect whose slot 5 holds the target id
        for (int index = 0; index < effectList.size(); index++) {
            int[] effect = (int[]) effectList.elementAt(index);
            if (effect[5] == targetId) {
                effectList.removeElementAt(index);
                // Stepping back keeps the loop on the element that shifted down into the removed
                // slot.
                index--;
            }
        }
    }

    public final void incrementSteps() {
        columnIndex++;
    }

    public final boolean canAfford(int i) {
        // For i up to 3 it is true while stats[1+i] is still below levelThreshold(10+i, 1); for
        // example, i=2 compares stats[3] with threshold 12.
        if (i <= 3) {
            if (stats[1 + i] >= levelThreshold(10 + i, 1)) {
                return false;
            }
            return true;
        }
        // For larger i it also sets selectedIndex to 10+i as a side effect, and the result depends
        // only on countItems reaching 10.
        selectedIndex = 10 + i;
        if (countItems() < 10) {
            return false;
        }
        return true;
    }

    public final boolean isFreeSlot(int slot) {
        for (int index = 0; index < choiceList.size(); index++) {
            // choiceList holds Integer codes, and a slot is free when no decoded code equals it.
            if (lowWord(((Integer) choiceList.elementAt(index)).intValue()) == slot) {
                return false;
            }
        }
        return true;
    }

    public final void readTypes(DataInputStream dataInputStream) throws IOException {
        // The count is read as a short and narrowed to a byte, so it has to fit within 127.
        byte count = (byte) dataInputStream.readShort();
        typeCodes = new byte[count];
        typeValues = new int[count];
        typeNames = new String[count];
        typeFlags = new boolean[count];
        // Each entry reads a byte code, an int value, an int string id resolved through stringAt,
        // and a boolean flag.
        for (int i = 0; i < count; i++) {
            typeCodes[i] = dataInputStream.readByte();
            typeValues[i] = dataInputStream.readInt();
            typeNames[i] = stringAt(dataInputStream.readInt());
            typeFlags[i] = dataInputStream.readBoolean();
        }
    }

    public final void readItems(DataInputStream dataInputStream) throws IOException {
        short count = dataInputStream.readShort();
        itemRows = new int[count][];
        itemExtras = new int[count][];
        itemTitles = new String[count];
        itemDescriptions = new String[count];
        for (int i = 0; i < count; i++) {
            itemRows[i] = new int[5];
            // Row layout: [0] is the xcodeTable entry for the stored int, [1] is the item's own
            // index, and [2] and [3] are raw ints. The title and description ids come next in the
            // stream, before [4].
            itemRows[i][0] = xcodeTable[dataInputStream.readInt()];
            itemRows[i][1] = i;
            itemRows[i][2] = dataInputStream.readInt();
            itemRows[i][3] = dataInputStream.readInt();
            itemTitles[i] = stringAt(dataInputStream.readInt());
            itemDescriptions[i] = stringAt(dataInputStream.readInt());
            itemRows[i][4] = dataInputStream.readInt();
            // A short count gives the length of each item's extras, followed by that many ints.
            itemExtras[i] = new int[dataInputStream.readShort()];
            for (int k = 0; k < itemExtras[i].length; k++) {
                itemExtras[i][k] = dataInputStream.readInt();
            }
        }
    }

    public final void clearCache() {
        sceneOps = null;
        cacheState = 5;
    }

    public final void setTextFromArray(Object text) {
        setText(((String[]) text)[0]);
        title = ((String[]) text)[1];
        // Soft key 4 is offered only when the wrapped lines exceed one page. Element 0 must be
        // non-null, because setText leaves scrollLines null for null text.
        super.pushSoftKeys(11, scrollLines.size() > pageSize ? 4 : -1);
    }

    public final void setText(String str) {
        if (str == null) {
            scrollLines = null;
            return;
        }
        firstScrollLine = 0;
        // A page is as many font 3 lines as fit in 256 px; a font height of 16 gives 16 lines.
        pageSize = 256 / MainCanvas.fontHeight(3);
        // Wraps to 215 px in font 3, and the scroll position above starts again at the first line.
        scrollLines = MainCanvas.wrapText(str, 3, 215);
    }

    public final void resetTextState(boolean autoRepeat) {
        currentChar = (char) 0;
        // The buffer starts from the current label text, and footer keeps a copy of that starting
        // text.
        inputBuffer = new StringBuffer(buildLabelText());
        footer = inputBuffer.toString();
        this.charCount = 16;
        this.inputActive = false;
        this.autoRepeat = autoRepeat;
    }

    public final void readSections(DataInputStream dataInputStream) throws IOException {
        // The four sections are read in this fixed order and must match how they were written.
        loadProgressRows(dataInputStream);
        readReserved(dataInputStream);
        readLines(dataInputStream);
        loadExtra(dataInputStream);
        count = 0;
    }

    public final int stepsRemaining() {
        // Index 18 and above counts from 18, and anything lower counts from 14; both 20 and 16
        // give 2.
        if (selectedIndex >= 18) {
            return selectedIndex - 18;
        }
        return selectedIndex - 14;
    }

    public final int countFlaggedRows(int[] values, int index) {
        // A row index of -1 means no flag row applies, so index is returned unchanged.
        if (-1 == values[2]) {
            return index;
        }
        // Starting at -1 makes the result the zero-based position among flagged cells; flags
        // [1,0,1,1] with index 2 count two flagged cells and give 1.
        int flaggedCount = -1;
        for (int i = 0; i <= index; i++) {
            if ((1 & gridFlags[values[2]][i]) != 0) {
                flaggedCount++;
            }
        }
        return flaggedCount;
    }

    public final void readPrimary(DataInputStream dIn) throws IOException {
        // Header, bonuses, actor rows and grid are read in this fixed order.
        readHeader(dIn);
        readActorSlots(dIn);
        readActorRows(dIn);
        readAttributes(dIn);
    }

    /** Packs two values into one int, the first in the high 16 bits. */
    public final int packPair(int hi, int lo) {
        // lo must lie between 0 and 65535, because any higher or sign bits would be ORed into the
        // high half; packPair(3, 7) gives 196615.
        return (hi << 16) | lo;
    }

    public final int unpackHigh(int packed) {
        // The arithmetic shift keeps the sign of a negative high value and drops the low 16 bits.
        return packed >> 16;
    }

    public final void readCharacters(DataInputStream dataInputStream) throws IOException {
        short count = dataInputStream.readShort();
        talkRepeatLimits = new int[count][1];
        talkCategoryNames = new String[count];
        talkActions = new int[count][][];
        talkActionTitles = new String[count][];
        successLines = new String[count][];
        failureLines = new String[count][];
        for (int i = 0; i < count; i++) {
            talkRepeatLimits[i][0] = dataInputStream.readByte();
            talkCategoryNames[i] = stringAt(dataInputStream.readInt());
            short recordCount = dataInputStream.readShort();
            // Each record has ten slots: [0] int, [1] to [6] bytes, [7] int, [8] and [9] shorts,
            // followed by a title string id.
            talkActions[i] = new int[recordCount][10];
            talkActionTitles[i] = new String[recordCount];
            for (int r = 0; r < recordCount; r++) {
                talkActions[i][r][0] = dataInputStream.readInt();
                for (int k = 1; k < 7; k++) {
                    talkActions[i][r][k] = dataInputStream.readByte();
                }
                talkActions[i][r][7] = dataInputStream.readInt();
                talkActions[i][r][8] = dataInputStream.readShort();
                talkActions[i][r][9] = dataInputStream.readShort();
                talkActionTitles[i][r] = stringAt(dataInputStream.readInt());
            }
            // Two string lists follow each character's records, each with a short count and then
            // string ids.
            successLines[i] = new String[dataInputStream.readShort()];
            for (int k = 0; k < successLines[i].length; k++) {
                successLines[i][k] = stringAt(dataInputStream.readInt());
            }
            failureLines[i] = new String[dataInputStream.readShort()];
            for (int k = 0; k < failureLines[i].length; k++) {
                failureLines[i][k] = stringAt(dataInputStream.readInt());
            }
        }
        // Caches are built only after every character has been read.
        buildCaches();
    }

    /**
     * Fills the background, a left strip of 16 blocks, the optional title, the visible window of
     * log lines, then either the progress bar or a prompt once loading is complete.
     */
    public final void drawLoadingScreen(Surface g) {
        drawBackground(g);
        g.setColor(7968686);
        g.fillRect(7, 0, 30, 320);
        g.setColor(4346460);
        int row = 0;
        // Runs for rows 0 to 15 inclusive, 21 px apart, so the last block starts at y = 316.
        do {
            g.fillRect(10, 1 + row * 21, 24, 15);
        } while (++row <= 15);
        // The title is skipped only when a log exists but is empty; a null log still shows it.
        if (logLines == null || !logLines.isEmpty()) {
            drawTitle(g, loadingTitle);
        }
        if (logLines != null && !logLines.isEmpty()) {
            int lineHeight = MainCanvas.fontHeight(3);
            // Stops at whichever comes first, the end of the log or logRows lines past logOffset.
            for (int line = this.logOffset; line < Math.min(logLines.size(), this.logOffset + logRows); line++) {
                MainCanvas.drawText(g, (String) logLines.elementAt(line), 3, 121, 31 + (line - this.logOffset) * lineHeight, Graphics.TOP | Graphics.HCENTER, 16772823);
            }
        }
        if (1000 > progress) {
            // The bar width scales with progress, e.g. progress 500 gives 226 * 500 / 1000 = 113
            // px filled.
            drawSplitBar(g, 7, 308, 226, 8, 226 * progress / 1000, 4402474, 15588083);
            return;
        }
        MainCanvas.drawText(g, stringAt(64), 2, 120, 296, Graphics.TOP | Graphics.HCENTER, 16771151);
    }

    /**
     * Returns true only when bit 0x20 is held and the waitTicks countdown has reached zero or
     * below.
     */
    public final boolean canSkip() {
        if ((keyState & 0x20) != 0 && waitTicks <= 0) {
            return true;
        }
        return false;
    }

    public final void closeLoading() {
        // The screen is released before loading is cleared and popCall runs.
        releaseScreen();
        loading = false;
        popCall();
    }

    /**
     * data is an Object[] holding the menu int[] at [0], whose [1] is the selected option, and a
     * Vector of header lines at [1]. The header band grows by one font-2 line for every line
     * beyond two, and the lines are spaced evenly within it.
     */
    public final void drawChoiceMenu(Surface g, Object data) {
        int[] menu = (int[]) ((Object[]) data)[0];
        Vector lines = (Vector) ((Object[]) data)[1];
        int extraHeight = lines.size() <= 2 ? 0 : MainCanvas.fontHeight(2) * (lines.size() - 2);
        g.setColor(7578054);
        g.fillRect(0, 0, 240, 320);
        g.setColor(6908847);
        g.fillRect(0, 4, 240, 30 + extraHeight);
        int lineHeight = MainCanvas.fontHeight(2);
        int top = 4 + (30 + extraHeight) / (lines.size() + 1);
        for (int line = 0; line < lines.size(); line++) {
            MainCanvas.drawText(g, (String) lines.elementAt(line), 2, 120, top + lineHeight * line, Graphics.VCENTER | Graphics.HCENTER, 16770925);
        }
        int[] options = getItemRow(menu);
        // Centres the options on y = 177. With 3 options, 177 - 14 = 163, giving 163, 177 and 191.
        // With 4 options, 177 - 28 + 7 = 156, giving 156 to 198 around 177.
        int optionTop = 177 - options.length / 2 * 14 + (options.length % 2 == 0 ? 7 : 0);
        g.setColor(12986647);
        // The highlight bar spans 7 px either side of the selected option's y.
        g.fillRect(0, optionTop + menu[1] * 14 - 7, 240, 14);
        for (int option = 0; option < options.length; option++) {
            MainCanvas.drawText(g, stringAt(options[option]), 2, 120, optionTop + 14 * option, Graphics.VCENTER | Graphics.HCENTER, option == menu[1] ? 16777215 : 0);
        }
        MainCanvas.drawTextLines(g, MainCanvas.wrapText(stringAt(64), 3, 229), 3, 119, 302, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
    }

    /**
     * States 40 and 55 first try to advance the story. Chapter 6 after the tutorial queues screen
     * 15. Any other non-zero chapter shows its popup. Chapter 0 shows its popup only on the first
     * pass, tracked by introShown. After that it does not advance. Every state then returns to mode
     * 1 and resumes play.
     */
    public final void onDialogClosed(int stateId) {
        if (40 == stateId || 55 == stateId) {
            int advance = 1;
            if (chapter == 6 && tutorialDone) {
                pushEvent(15, null);
            } else if (chapter != 0) {
                queueEvent(200, -1, 33, chapters[chapter][4], 0);
            } else if (!introShown) {
                queueEvent(200, -1, 33, chapters[chapter][4], 0);
                introShown = true;
            } else {
                advance = 0;
            }
            if (advance != 0) {
                nextStep();
            }
        }
        setMode((byte) 1);
        // State 55 also makes actor 35 follow the first actor with trait 6 whose kind matches
        // selectedClass. Kind 7 matches any selectedClass of 7 or more.
        if (55 == stateId) {
            for (int k = 0; k < actors.size(); k++) {
                Actor actor = (Actor) actors.elementAt(k);
                if (actor.hasFlag(6) && (actor.template.kind == selectedClass || actor.template.kind == 7 && selectedClass >= 7)) {
                    findActorByKind(35).follow(actor.index);
                    break;
                }
            }
        }
        super.resumeGame();
        changeFocus(0, false);
    }

    /**
     * On a fresh load (reload false) the full 0 to 1000 range is used. Milestones are then 50; 100
     * to 666 for the load task; 750; and 750 to 999 for resource loading. progressStart and
     * progressEnd are zeroed at the end, so a later reload must set them again.
     */
    public final void loadWorld(boolean reload) {
        if (!reload) {
            progressStart = 0;
            progressEnd = 1000;
        }
        int range = progressEnd - progressStart;
        popCall();
        loadPhase = 3;
        startScreen(levelNames[levelInfo[1]], stringAt(63));
        onProgress(progressStart + range / 20);
        loadLevel(levelFile);
        buildTileIndexMap(loadTask, progressStart + range / 10, progressStart + 2 * range / 3);
        // Actors with trait 8 and the hero are switched to worldFrames, and animation 0 restarts
        // on the new frame set.
        for (int k = 0; k < actors.size(); k++) {
            Actor actor = (Actor) actors.elementAt(k);
            if (actor.hasFlag(8)) {
                actor.frameTable = worldFrames;
                actor.refreshFrames(0, true);
            }
        }
        hero.frameTable = worldFrames;
        hero.refreshFrames(0, true);
        if (playerActor != null) {
            placeActor(playerActor, getSpawnPoint());
        }
        // The overlay is dropped and resources are flushed before the fixed set below is
        // requested.
        MainCanvas.palettes = null;
        MainCanvas.releaseClips();
        onProgress(progressStart + 3 * range / 4);
        MainCanvas.addRef(0);
        MainCanvas.addRef(29);
        MainCanvas.addRef(5);
        MainCanvas.addRef(14);
        MainCanvas.addRef(1);
        MainCanvas.addRef(27);
        MainCanvas.addRef(8);
        MainCanvas.addRef(16);
        MainCanvas.addRef(3);
        loadTask = null;
        // Walks all 55 entries of MainCanvas.imageOrder. For each one it calls addRef until refCounts
        // reaches requiredCounts, so each call is expected to raise the count.
        int k = 0;
        do {
            int resource = MainCanvas.imageOrder[k];
            while (MainCanvas.refCounts[resource] < requiredCounts[resource]) {
                MainCanvas.addRef(resource);
            }
        } while (++k < 55);
        MainCanvas.loadAll(true, progressStart + 3 * range / 4, progressStart + range - 1);
        setupScene();
        // The scene and units are rebuilt only when the area differs from lastArea.
        if (currentArea() != lastArea) {
            refreshScene();
            refreshUnits();
        }
        for (int flag = 0; flag < flagValues.length; flag++) {
            if (flagValues[flag] != savedFlagValues[flag]) {
                flagsChanged = true;
            }
        }
        loadPhase = 0;
        resumeGame();
        progressEnd = 0;
        progressStart = 0;
        // The final refresh is skipped on a reload and left to the caller.
        if (!reload) {
            requestRedraw();
        }
    }

    /**
     * In detail view a panel is titled with the name of the selected entry:
     * listEntries[mainList[13]] is an int[] whose [2] indexes itemNames.
     */
    public final void drawDetailList(Surface g) {
        if (!showDetail) {
            drawList(mainList, g);
            return;
        }
        MainCanvas.fillRectOutlined(g, 15594232, 4754774, 10, 57, 220, 226);
        int[] entry = (int[]) listEntries.elementAt(mainList[13]);
        MainCanvas.drawText(g, itemNames[entry[2]], 3, 15, 66, Graphics.VCENTER | Graphics.LEFT, 16765540);
        drawList(detailList, g);
    }

    /**
     * Same switch as drawDetailList but with a plain panel and no title.
     */
    public final void drawSubList(Surface g) {
        if (!showDetail) {
            drawList(mainList, g);
            return;
        }
        MainCanvas.fillRectOutlined(g, 15594232, 10330245, 10, 57, 220, 224);
        drawList(detailList, g);
    }

    public final void leaveToMenu() {
        // Loads resource 30 across progress 50 to 400 and stops music (-1) before leaving.
        MainCanvas.addRef(30);
        MainCanvas.loadAll(false, 50, 400);
        playMusic(-1);
        popCall();
    }

    /**
     * Writes animPhase, animCounter, optionTypes, buildIndex and autoBuild in that order, and a reader must
     * follow the same order.
     */
    public final void writeCityState(DataOutputStream stream) throws IOException {
        stream.writeInt(animPhase);
        stream.writeInt(animCounter);
        MainCanvas.writeIntArray(stream, optionTypes);
        stream.writeInt(buildIndex);
        stream.writeBoolean(autoBuild);
    }

    /**
     * Draws the frame and four 43 px tabs from x = 2. The selected tab is filled with its own
     * color and drawn 1 px lower, except while mode 3 is active. In that case all tabs stay
     * unselected, the body uses tabColors[2], and drawBlockedTab replaces the tab content.
     * Otherwise the tab's drawer is chosen by selectedTab, and values outside 0 to 3 draw nothing
     * more.
     */
    public final void drawCityScreen(Surface g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(9699864);
        g.fillRect(0, 0, 241, 33);
        MainCanvas.drawSprite(g, 3856, 120, 16);
        int background = isModeActive(3) ? tabColors[2] : tabColors[selectedTab];
        g.setColor(background);
        g.fillRect(3, 68, 234, 231);
        drawFrame(g, 0, 32, 240, 288, 3, 16777215, -1, 0);
        g.fillRect(0, 315, 240, 5);
        g.setColor(background);
        g.fillRect(3, 58, 234, 13);
        g.setColor(7043986);
        g.fillRect(3, 35, 234, 23);
        int tab = 0;
        do {
            drawFrame(g, 2 + tab * 43, 34, 43, 24, 1, 16777215, -1, 0);
            g.setColor(tab == selectedTab && !isModeActive(3) ? tabColors[selectedTab] : 7043986);
            // 选中的标签页向下多延伸一个像素
            int raise = tab == selectedTab && !isModeActive(3) ? 1 : 0;
            // Tab 3's fill is one pixel narrower than the others.
            g.fillRect(2 + tab * 43 + 1, 35, 42 + (tab == 3 ? -1 : 0), 22 + raise);
            MainCanvas.drawSprite(g, tabIcons[tab], 23 + tab * 43, 46 + raise);
        } while (++tab < 4);
        for (int line = 0; line < headerLines.size(); line++) {
            MainCanvas.drawText(g, headerLines.elementAt(line).toString(), 2, 120, 64 + line * MainCanvas.fontHeight(2), Graphics.VCENTER | Graphics.HCENTER, 16777215);
        }
        g.setColor(background);
        g.fillRect(3, 299, 234, 16);
        MainCanvas.drawSprite(g, 3840, 34, 306);
        MainCanvas.drawText(g, stringAt(0), 3, 34, 307, Graphics.VCENTER | Graphics.HCENTER, 16764006);
        if (isModeActive(3)) {
            drawBlockedTab(g);
            return;
        }
        switch (selectedTab) {
            case 0:
                drawBuildTab(g);
                return;
            case 1:
                drawUnitTab(g);
                return;
            case 2:
                drawItemTab(g);
                return;
            case 3:
                drawInfoTab(g);
                return;
            default:
                return;
        }
    }

    /**
     * Reads the option at buildIndex in the current area's row. For example, buildIndex 2 uses
     * column 6 for the icon and name and column 8 for the caption text.
     */
    public final void drawBuildTab(Surface g) {
        MainCanvas.drawSprite(g, 3844, 32, 116);
        drawFrame(g, 5, 69, 230, 226, 1, 16777215, -1, 0);
        drawItemIcon(g, buildOptions[currentArea()][buildIndex * 3], 32, 81, Integer.MIN_VALUE);
        MainCanvas.drawText(g, itemNames[buildOptions[currentArea()][buildIndex * 3]], 3, 179, 78, Graphics.TOP | Graphics.HCENTER, 16777215);
        drawFrame(g, 59, 89, 171, 46, 1, 16777215, 12089366, 1);
        for (int line = 0; line < descriptionLines.size(); line++) {
            MainCanvas.drawText(g, descriptionLines.elementAt(line).toString(), 3, 144, 92 + line * MainCanvas.fontHeight(3), Graphics.TOP | Graphics.HCENTER, 16777215);
        }
        MainCanvas.drawSprite(g, 3859, 179, 147);
        MainCanvas.drawSprite(g, 3841, 118, 282);
        MainCanvas.drawText(g, stringAt(buildOptions[currentArea()][buildIndex * 3 + 2]), 3, 118, 272, Graphics.TOP | Graphics.HCENTER, 16777215);
    }

    /**
     * Draws with no hidden-entry filter.
     */
    public final void drawList(int[] list, Surface g) {
        drawList(list, null, g);
    }

    // list: [0]条目数 [13]选中项 [15]首个可见项 [16]可见数量
    public final void drawList(int[] list, int[] hidden, Surface g) {
        g.setColor(list[10]);
        g.fillRect(list[5], list[6], list[7], list[8]);
        if (list[0] <= 0) {
            return;
        }
        int itemWidth = list[9];
        int end = Math.min(list[15] + list[16], list[0]);
        int x = list[2];
        if ((list[12] & 2) != 0) {
            // With flag bit 2, min(list[17], list[16]) items are centred in list[4]. For example,
            // width 200 and three 40 px items start at x + 100 - 60 = x + 40.
            int shown = list[17] < list[16] ? list[17] : list[16];
            x = x + list[4] / 2 - shown * itemWidth / 2;
        }
        int index = list[15];
        int slot = list[15];
        for (; index < end && index < list[0]; index++) {
            // Entries with hidden bit 0x20 are skipped. end is pushed one further so the window
            // still fills, and slot only advances for drawn items, so no gaps appear.
            if (hidden != null && (hidden[index] & 0x20) != 0) {
                end++;
            } else {
                drawListItem(g, list[1], x + itemWidth * (slot++ - list[15]), list[3], itemWidth, index, index == list[13]);
            }
        }
        // 滚动条
        if (list[16] < list[0]) {
            int barHeight;
            int barTop;
            if ((list[12] & 1) == 0) {
                barHeight = list[16] * list[8] / list[0];
                barTop = list[15] * list[8] / list[0];
            } else {
                int pages = list[0] / list[16] + MainCanvas.signum(list[0] % list[16]);
                barHeight = list[8] / pages;
                barTop = barHeight * (list[15] / list[16]);
            }
            g.setColor(list[11]);
            g.fillRect(list[5], list[6] + barTop, list[7], barHeight);
        }
    }

    public final void writeSaveCounter(DataOutputStream stream) throws IOException {
        stream.writeInt(saveCounter);
    }

    /**
     * Writes the header array, then each queue as a 16-bit count followed by one int per element.
     * Every element must be an Integer.
     */
    public final void writeQueues(DataOutputStream stream) throws IOException {
        MainCanvas.writeIntArray(stream, queueHeader);
        stream.writeShort(buildQueue.size());
        for (int k = 0; k < buildQueue.size(); k++) {
            stream.writeInt(((Integer) buildQueue.elementAt(k)).intValue());
        }
        stream.writeShort(spawnedEvents.size());
        for (int k = 0; k < spawnedEvents.size(); k++) {
            stream.writeInt(((Integer) spawnedEvents.elementAt(k)).intValue());
        }
    }

    /**
     * Matches column 0 of each queued item's data against type, and an empty queue gives true.
     */
    public final boolean isNotQueued(int type) {
        for (int k = 0; k < buildQueue.size(); k++) {
            if (getItemData(((Integer) buildQueue.elementAt(k)).intValue())[0] == type) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only awards with a non-zero [5] and an icon at [1] other than -1 are drawn. They alternate
     * between left and right columns, but every drawn award moves 22 px down, so the columns are
     * staggered. The final translate puts the y offset back to 0.
     */
    public final void drawAwards(Surface g) {
        MainCanvas.fillRectOutlined(g, 16777215, 3964934, 0, 0, 240, 35);
        MainCanvas.drawText(g, stringAt(293), 1, 120, 17, Graphics.VCENTER | Graphics.HCENTER, 16777215);
        g.setColor(5287429);
        g.fillRect(0, 35, 240, 285);
        g.setColor(3964934);
        g.fillRect(0, 305, 240, 14);
        MainCanvas.drawText(g, stringAt(0), 3, 120, 312, Graphics.VCENTER | Graphics.HCENTER, 16777215);
        int rightSide = 0;
        for (int k = 0; k < menuItems.length; k++) {
            if (menuItems[k][5] != 0 && -1 != menuItems[k][1]) {
                MainCanvas.drawSprite(g, menuItems[k][1], 17 + (rightSide != 0 ? 140 : 0), 51);
                g.setColor(3964934);
                g.fillRect(24 - (rightSide != 0 ? 13 : 0), 47, 140, 9);
                MainCanvas.drawText(g, stringAt(menuItems[k][0]), 3, 94 - (rightSide != 0 ? 13 : 0), 51, Graphics.VCENTER | Graphics.HCENTER, 16777215);
                g.translate(0, 22);
                rightSide = rightSide != 0 ? 0 : 1;
            }
        }
        g.translate(0, -g.getTranslateY());
    }

    /**
     * The product must exist and resources[1..8] must each cover item-data columns 7 to 14. Dialog
     * 31 is always shown with 1 or 0. The alert fires only on failure, including a missing
     * product.
     */
    public final void confirmPurchase() {
        int affordable = 0;
        ObjectDef product = getProduct(productId);
        if (product != null && resources[1] >= getItemData(product.kind)[7] && resources[2] >= getItemData(product.kind)[8] && resources[3] >= getItemData(product.kind)[9]
                && resources[4] >= getItemData(product.kind)[10] && resources[5] >= getItemData(product.kind)[11] && resources[6] >= getItemData(product.kind)[12] && resources[7] >= getItemData(product.kind)[13]
                && resources[8] >= getItemData(product.kind)[14]) {
            affordable = 1;
        } else {
            alertUser(-1);
        }
        queueEvent(0, -1, 31, affordable, 0);
    }

    /**
     * Unlocked items always pass; otherwise resources[5] must cover column 5 and gold must cover
     * column 6.
     */
    public final boolean isAffordable() {
        if (isUnlocked(selectedItem)) {
            return true;
        }
        if (resources[5] >= itemStats[selectedItem][5] && getGold() >= itemStats[selectedItem][6]) {
            return true;
        }
        return false;
    }

    // 天、时、分、秒换算为毫秒
    public static long toMillis(int days, int hours, int minutes, int seconds) {
        return 1000L * (seconds + 60L * (minutes + 60L * (hours + 24L * days)));
    }

    public final void drawItemInfo(Surface g) {
        // The cost is hidden only in detailMode 0 when bit 2 of attribute column 8 is set.
        int hideCost = detailMode == 0 && (cardTable[selectedItem][8] & 2) != 0 ? 1 : 0;
        Vector lines = null;
        if (!isUnlocked(selectedItem)) {
            lines = MainCanvas.wrapText(MainCanvas.formatString(stringAt(169), new Object[]{new Integer(itemStats[selectedItem][6]), new Integer(itemStats[selectedItem][5])}), 3, 195);
        } else if (hideCost != 0) {
            lines = MainCanvas.wrapText(stringAt(173), 3, 195);
        }
        // Without extra lines the panel starts 50 px lower and is 35 px tall instead of 85.
        int shift = lines != null ? 0 : 50;
        MainCanvas.fillRectOutlined(g, 16777215, 3976744, 23, 225 + shift, 195, 85 - shift);
        MainCanvas.drawText(g, itemNames[selectedItem], 2, 120, 232 + shift, Graphics.VCENTER | Graphics.HCENTER, 16770925);
        MainCanvas.drawText(g, stringAt(148 + itemStats[selectedItem][3]), 3, 120, 241 + shift, Graphics.VCENTER | Graphics.HCENTER, 16777215);
        if (hideCost == 0) {
            MainCanvas.drawText(g, MainCanvas.formatString(stringAt(177), new Object[]{new Integer(itemStats[selectedItem][4])}), 3, 120, 250 + shift, Graphics.VCENTER | Graphics.HCENTER, 13487565);
        }
        if (lines != null) {
            for (int line = 0; line < lines.size(); line++) {
                MainCanvas.drawText(g, (String) lines.elementAt(line), 3, 120, 257 + line * MainCanvas.fontHeight(3), Graphics.TOP | Graphics.HCENTER, 3749688);
            }
            return;
        }
    }

    public final void closeOffer() {
        // Only offer type 0 schedules a follow-up event, one hour (3600000 ms) after passing
        // through scaleByDay.
        if (offerType == 0) {
            scheduleEvent((int) scaleByDay(3600000L));
        }
        offerLines = null;
        offerText = null;
        popCall();
    }

    /**
     * Everything is shifted by panelOffsetY and shifted back at the end. Style 0 is a compact box,
     * and style 1 is taller with panelLines above the rows. Each row shows the name, statBefore,
     * and the signed change to statAfter. For example, 12 to 15 shows +3, 15 to 12 shows -3, and
     * no change shows 0.
     */
    public final void drawStatsPanel(Surface g) {
        g.translate(0, listDrop);
        int font = 3;
        int nameX = 0;
        int valueX = 0;
        int diffX = 0;
        int y = 0;
        int lineHeight = 0;
        int nameColor = 0;
        int valueColor = 0;
        int diffColor = 0;
        switch (listType) {
            case 0:
                MainCanvas.fillRectOutlined(g, 16777215, 4042280, 12, 278, 216, 42);
                drawPortrait(g, -1, -1, 16777215, 17, 284, 22, 25);
                font = 3;
                nameX = 44;
                valueX = 196;
                diffX = 222;
                y = 284;
                lineHeight = 9;
                nameColor = 16777215;
                valueColor = 0;
                diffColor = 0;
                // The prompt shows only when listCursor is 1.
                if (1 == listCursor) {
                    MainCanvas.drawText(g, stringAt(0), 3, 119, 311, Graphics.VCENTER | Graphics.HCENTER, 16771196);
                }
                break;
            case 1:
                MainCanvas.fillRectOutlined(g, 16777215, 4042280, 30, 243, 180, 77);
                MainCanvas.drawTextLines(g, listHeader, 3, 119, 259, Graphics.VCENTER | Graphics.HCENTER, 16777215);
                font = 3;
                nameX = 34;
                valueX = 180;
                diffX = 206;
                y = 276;
                lineHeight = 9;
                nameColor = 16777215;
                valueColor = 0;
                diffColor = 0;
                if (1 == listCursor) {
                    MainCanvas.drawText(g, stringAt(0), 3, 119, 311, Graphics.VCENTER | Graphics.HCENTER, 16771196);
                }
                break;
            default:
                break;
        }
        for (int stat = 0; stat < listLabels.length; stat++) {
            MainCanvas.drawText(g, listLabels[stat], font, nameX, y, Graphics.TOP | Graphics.LEFT, nameColor);
            MainCanvas.drawText(g, new Integer(listBaseValues[stat]).toString(), font, valueX, y, Graphics.TOP | Graphics.RIGHT, valueColor);
            int diff = listTotals[stat] - listBaseValues[stat];
            MainCanvas.drawText(g, new StringBuffer().append(diff > 0 ? "+" : "").append(new Integer(diff).toString()).toString(), font,
                    diffX, y, Graphics.TOP | Graphics.RIGHT, diffColor);
            y += lineHeight;
        }
        g.translate(0, -listDrop);
    }

    public final void drawLoadingText(Surface g) {
        MainCanvas.drawText(g, stringAt(63), 2, 120, 160, Graphics.VCENTER | Graphics.HCENTER, 16777215);
    }

    public final void drawSplash(Surface g) {
        MainCanvas.drawSprite(g, 513, 120, 160);
        for (int line = 0; line < splashLines.size(); line++) {
            MainCanvas.drawText(g, (String) splashLines.elementAt(line), 3, 120, 231 + line * MainCanvas.fontHeight(3), Graphics.TOP | Graphics.HCENTER, 16770412);
        }
    }

    /**
     * Clips to a 240x320 area at (viewX, viewY) and translates so world point (cameraX, cameraY)
     * lands there. For example, camera (100, 50) with view (0, 0) draws world (100, 50) at the
     * screen origin.
     */
    public final void applyViewport(Surface g) {
        g.setClip(viewX, viewY, 240, 320);
        g.translate(viewX - cameraX, viewY - cameraY);
    }

    /**
     * Returns without storing; for example, 95 + 10 gives 100 and 3 - 5 gives 0.
     */
    public final int clampAttribute(int row, int column, int delta) {
        return Math.max(0, Math.min(cardTable[row][column] + delta, 100));
    }

    /**
     * Reads statValues.length ints into statValues, then the same count into statBase, so both
     * arrays must already exist and statBase must be at least that long.
     */
    public final void readStats(DataInputStream stream) throws IOException {
        for (int k = 0; k < statValues.length; k++) {
            statValues[k] = stream.readInt();
        }
        for (int k = 0; k < statValues.length; k++) {
            statBase[k] = stream.readInt();
        }
    }

    public final void readAttributes(DataInputStream stream) throws IOException {
        cardTable = MainCanvas.readIntMatrix(stream);
    }

    /**
     * Past the last chapter, event 17 starts with no data. Otherwise the chapter's event id comes
     * from column 0, and a copy of the row is passed so the event cannot change the chapters
     * table.
     */
    public final void startChapter() {
        currentChapter = chapter;
        if (currentChapter >= chapters.length) {
            enterState(17, null);
            return;
        }
        int[] entry = chapters[currentChapter];
        int eventId = entry[0];
        int[] copy = new int[entry.length];
        System.arraycopy(entry, 0, copy, 0, copy.length);
        enterState(eventId, copy);
    }

	/**
	 * Raises the scripts (effects, read by readEffects) of one type: every one that is not switched
	 * off (header field 1, commands 12 and 13) and whose condition holds runs its commands in order
	 * (runScriptCommand) until one ends it (endScript). Type 2 answers an engine event (its kind,
	 * value and flags equal pendingAction's), type 3 the loss of all the actors it lists, type 6 the
	 * bits it names all set in scriptBits (command 24). Areas (types 4 and 5) are not watched here.
	 */
	public final void activateGroup(byte type) {
		for (int index = 0; index < effectStarts.size; index++) {
			int base = effectStarts.data[index];
			if (effectPool.data[base] != type || effectPool.data[base + 1] != 0 || !scriptHolds(type, base + 4)) {
				continue;
			}
			scriptEnded = false;
			for (int command = effectPool.data[base + 2]; command < effectPool.data[base + 3] && !scriptEnded; command++) {
				runScriptCommand(commandOffsets.data[command]);
			}
		}
	}

	/** Whether the condition of a script of that type, stored from data on, holds. */
	public final boolean scriptHolds(int type, int data) {
		int[] values = effectPool.data;
		switch (type) {
			case 1:
				return true;
			case 2:
				return values[data] == pendingAction[2] && values[data + 1] == pendingAction[3] && values[data + 2] == pendingAction[4];
			case 3:
				for (int n = 0; n < values[data]; n++) {
					if (findItem(values[data + 1 + n]) != null) {
						return false;
					}
				}
				return true;
			case 6:
				return (scriptBits & values[data]) == values[data];
			default:
				return false;
		}
	}

	/**
	 * A switch (an object of kind 44) is used: the level's effects of type 1 run, as those of type
	 * 2 run for engine events (activateGroup).
	 */
	public final void activateSwitch(boolean on) {
		if (on) {
			activateGroup((byte) 1);
		}
	}


	/**
	 * Called by activateItem when a job's day is done. It adjusts nothing, so nothing
	 * is changed here.
	 */
	public final void adjustSlot(int job) {
	}

	/** One step of the queue of runQueue: the current person's row is taken as done (busy stops it). */
	public final void advanceFrame() {
		busy = true;
	}

	/** The clock moves on one hour (layoutButtons), as advanceTwoHours moves it on two. */
	public final void advanceHour() {
		advanceTime((int) scaleByDay(3600000L));
	}


	/**
	 * The next page of the scene's lines, from its first line (engine events 37, 47 and 101;
	 * finishSequence posts 37, event 39 with 0 after a day of the job).
	 */
	public final void advanceRound() {
		roundIndex++;
		columnIndex = 0;
	}

	/**
	 * confirmPurchase's cue when the money falls short: a vibration of ms milliseconds, or the
	 * phone's warning sound when ms is not positive (confirmPurchase passes -1).
	 */
	public final void alertUser(int ms) {
		if (ms > 0) {
			MainCanvas.display.vibrate(ms);
			return;
		}
		javax.microedition.lcdui.AlertType.WARNING.playSound(MainCanvas.display);
	}

	/** The position buffer the createItem overloads share. */
	public final void allocateArrays() {
		scratchArgs = new int[3];
	}

	/**
	 * A pick in a list while no screen is open: the title's commands, or the options rows while
	 * the options list is showing.
	 */
	public final void applyCost(int index) {
		if (hasStats()) {
			handleMenuAction(index);
			return;
		}
		handleCommand(menuEntries[13][index]);
	}


	/**
	 * The reward of a round of matching five (computeScore): the stat of the level's rule rises
	 * by the reward, shown in the stats panel (addStatChange, showRewards). The level, the
	 * rewarding object's value [3], the level's first value, the time and the last value are not
	 * read here.
	 */
	public final void applyCost(int stat, int level, int reward, int value3, int levelValue, long time, int flags) {
		addStatChange(stat, reward, 0, -1);
		showRewards();
	}

	/**
	 * Queues each rule {stat, change, limit} through addStatChange and applies them; the first four
	 * arguments are not read here.
	 */
	public final void applyCostRules(int kind, int value, long time, int flags, int[][] rules) {
		for (int i = 0; i < rules.length; i++) {
			addStatChange(rules[i][0], rules[i][1], 0, rules[i][2]);
		}
		showRewards();
	}

	/**
	 * Engine event 29 (handleAction). It applies no effect, so nothing is changed
	 * here.
	 */
	public final void applyEffect() {
	}

	/**
	 * A type-1 event begins (TimelineEvent.start has made it the pending event, pendingEventId, that
	 * resolvePendingEvent settles). Nothing else changes here.
	 */
	public final void applyEvent(TimelineEvent event) {
	}


	/** Opens screen 16, the map (key 0); its soft key closes it. */
	public final void openMap(Object[] args) {
		super.pushSoftKeys(-1, 0);
	}

	/**
	 * Runs after readState; the values it loads (animPhase, animCounter, optionTypes, buildIndex,
	 * autoBuild) are read where they are used, so nothing is left to apply here.
	 */
	public final void applyState() {
	}


	/** Hour slot 6 of updateSchedule: nothing is scheduled for it. */
	public final void applyUpgrade(int now) {
	}


	/**
	 * Opens the organizer (screen 2) on tab 0. While the pause of mode 2 is on, the text of the
	 * running paused event comes first as a list of lines, which FIRE or a soft key closes.
	 */
	public final void begin(Object[] args) {
		if (isModeActive(2)) {
			confirmEntries = new Vector();
			for (int i = 0; i < allEntities.size(); i++) {
				TimelineEvent event = (TimelineEvent) allEntities.elementAt(i);
				if (2 == event.type && event.started && event.getText() != null) {
					confirmEntries = MainCanvas.wrapText(event.getText(), 3, 202);
				}
			}
			confirmOptions = new int[18];
			confirmOptions[0] = confirmEntries.size();
			confirmOptions[1] = 13;
			confirmOptions[2] = 62;
			confirmOptions[3] = 202;
			confirmOptions[4] = 216;
			confirmOptions[5] = 220;
			confirmOptions[6] = 62;
			confirmOptions[7] = 6;
			confirmOptions[8] = 216;
			confirmOptions[9] = MainCanvas.fontHeight(3);
			confirmOptions[10] = 0x6c7c93;
			confirmOptions[11] = 0xc6d7e9;
			confirmOptions[12] = 1;
			initListLayout(confirmOptions);
		}
		currentTab = -1;
		selectTab(0);
		super.pushSoftKeys(-1, 18);
	}

	/**
	 * Drawing in screen coordinates over the world's view, which drawAll translates by clipWidth
	 * and clipHeight.
	 */
	public final void beginOverlay(Surface g) {
		g.translate(clipWidth, clipHeight);
	}

	/** The choices of each group in the current phase; loadRowValues takes from the same rows. */
	public final int[][] buildChoiceTable() {
		return phaseValues[currentPhaseIndex()];
	}

	/**
	 * Reads the look tables of /Looks.bin on first use: per phase, the packed choices
	 * (colour << 16 | style) of each group, then per style the colours it comes in. Returns the
	 * current phase's choices.
	 */
	public final int[][] buildChoices() {
		if (phaseValues == null) {
			try {
				DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/Looks.bin"));
				phaseValues = new int[stream.readShort()][][];
				for (int phase = 0; phase < phaseValues.length; phase++) {
					phaseValues[phase] = MainCanvas.readIntMatrix(stream);
				}
				optionValues = MainCanvas.readIntMatrix(stream);
				stream.close();
			} catch (IOException e) {
			}
		}
		return buildChoiceTable();
	}

	/** The player's name, kept in header; empty while none has been given. */
	public final String buildLabelText() {
		return header == null ? "" : header;
	}

	/** A paged list of the given lines for paintItem, laid out as showDetail lays out an event. */
	public final int[] buildLayout(Vector lines) {
		int[] list = new int[18];
		list[0] = lines.size();
		list[1] = 15;
		list[2] = 75;
		list[3] = 202;
		list[4] = 205;
		list[5] = 220;
		list[6] = 75;
		list[7] = 6;
		list[8] = 200;
		list[9] = MainCanvas.fontHeight(3);
		list[10] = 0x6c7c93;
		list[11] = 0xc6d7e9;
		list[12] = 1;
		initListLayout(list);
		return list;
	}


	/** A delivery's (task type 1) parameters: the place {x, y} of the level to bring it to. */
	public final int[] buildRoute(int x, int y) {
		return new int[]{x, y};
	}

	/** Pays for the building; hasBuilding holds from now on. */
	public final void buyBuilding(int row) {
		stats[9] -= shopPrices[row];
		upgradeLevels[1][row]++;
	}

	public final void buyResearch(int row) {
		stats[9] -= shopPrices[row];
		upgradeLevels[2][row]++;
	}

	/**
	 * Whether the money pays for an action of the current category (its price is record column 7);
	 * if not, message 25 says so, as Actor.tickQuiz does for its price.
	 */
	public final boolean canAffordLevel(int choice) {
		if (hasEnough(0, talkActions[talkCategory][choice][7])) {
			return true;
		}
		dispatchAction(1, new Object[]{new Integer(25), new Integer(0)});
		return false;
	}


	/**
	 * The in-game menu opens (and with it the way to save) only in play, states 40 and 55 (bit 32),
	 * while no screen is open or queued.
	 */
	public final boolean canSave() {
		return (currentState & 32) != 0 && isIdle();
	}

	/**
	 * Whether updateRegions may start the bonus (once): when the run of three stages is done
	 * (advanceStage has raised its stage count, stageIndex, to 3).
	 */
	public final boolean canStartBonus() {
		return stageIndex >= 3;
	}

	/** A tool can be used on an object that has an activity to give (its values and rules, tag 4). */
	public final boolean canUseOn(Actor target) {
		return target.hasFlag(4);
	}

	/**
	 * A failed job is called off: the other events for it (objectIndex) leave the timeline, and
	 * the job leaves choiceList (its worker is free again, as after selectObject).
	 */
	public final void cancelEvent(int job) {
		choiceList.removeElement(new Integer(job));
		int i = 0;
		while (i < allEntities.size()) {
			TimelineEvent event = (TimelineEvent) allEntities.elementAt(i);
			if (job == event.objectIndex && pendingEventId != event.targetId) {
				removeEffect(event.targetId);
				continue;
			}
			i++;
		}
	}

	/**
	 * A person's flags of the day, column 8 of cardTable (clearCardFlags clears them each day);
	 * Actor's pickGain tests bits 1 and 2 of the person whose card is in play.
	 */
	public final int cardFlags(int card) {
		return cardTable[card][8];
	}

	/** The focus goes back to the given group, and the script lock on input is set or lifted. */
	public final void changeFocus(int group, boolean locked) {
		focusGroup = group;
		setLocked(locked);
	}

	/** Messages whose time has come move from scheduledEvents to the front of effectList, unread. */
	public final void checkAlerts(int now) {
		while (!scheduledEvents.isEmpty() && ((int[]) scheduledEvents.firstElement())[1] <= now) {
			effectList.insertElementAt(scheduledEvents.firstElement(), 0);
			scheduledEvents.removeElementAt(0);
		}
	}

	/** A delivery (task type 1) is done (1) once the player stands within a cell of its place. */
	public final int checkDeliveryTask(int delta, int[] place) {
		return isNear(player, place) ? 1 : 0;
	}

	/** The actor (if any) stands within a cell (16 pixels) of the place {x, y} of the level. */
	public final boolean isNear(Actor actor, int[] place) {
		if (actor == null) {
			return false;
		}
		actor.fillPosition(Actor.tmpScreen, 1);

		return Math.abs(Actor.tmpScreen[0] - place[0]) <= 16 && Math.abs(Actor.tmpScreen[1] - place[1]) <= 16;
	}

	/** Closing a message gives back the soft keys its invitation put up (17 on the left). */
	public final void checkExit() {
		if (17 == MainCanvas.softKeyIds[1]) {
			super.popSoftKeys();
		}
	}



	/** The demo ends (resetMenu): the keys it held are let go. */
	public final void clearButtons() {
		super.resetInput();
	}

	/**
	 * A new day: every person's bit 2 of cardTable[card][8], set by the first attempt on them, is
	 * cleared, so each person gives their bonus once a day.
	 */
	public final void clearCardFlags() {
		for (int card = 0; card < cardTable.length; card++) {
			cardTable[card][8] &= ~2;
		}
	}

	/**
	 * After the demo (resetMenu) every person is as at the start: the flags of column 4 of
	 * cardTable (bit 1 met, startEntity; bit 4 active, markItem) are cleared.
	 */
	public final void clearEntityFlags() {
		for (int person = 0; person < cardTable.length; person++) {
			cardTable[person][4] = 0;
		}
	}

	public final void clearFlags2() {
		flags2 = 0;
	}


	public final void clearSample() {
		alarmTime = 0L;
	}

	/**
	 * Called when a type-4 event starts. Nothing is cleared
	 * here.
	 */
	public final void clearScene() {
	}

	/** The task is over: without parameters updateTask has nothing to follow. */
	public final void clearTask() {
		taskParams = null;
	}

	/** Before buildCaches: no state is cleared here; nothing changes. */
	public final void clearUndo() {
	}

	/** Drops the world's items before a state sets itself up. */
	public final void clearUnits() {
		actors.removeAllElements();
	}

	/** Drops the world's items and the focus item when a state is left. */
	public final void clearUnitsAndFocus() {
		clearUnits();
		focusItem = null;
	}

	/** Turns the mode off. */
	public final void deactivateMode(int mode) {
		modeFlags &= ~(1 << mode);
	}



	/** The scene's lines start again from the first line of the first page. */
	public final void closeRound() {
		roundIndex = 0;
		columnIndex = 0;
	}

	/** The weekly charge on money per week due: 100. */
	public final int computeTier() {
		return 100;
	}

	/**
	 * The layers of one frame of a figure with the given look, for buildCompositeImage: for each
	 * value the sprite that the human clip of its style (low 16 bits) holds at layer, row and
	 * column, -1 where the clip has none, then each layer's palette, the value's colour.
	 */
	public final int[] computeTileColor(int[] values, int layer, int row, int column) {
		int[] spec = new int[2 * values.length];
		for (int i = 0; i < values.length; i++) {
			short[][] clip = MainCanvas.getClips((short) (values[i] & 0xffff), layer);
			spec[i] = clip != null && row < clip.length && column < clip[row].length ? clip[row][column] : -1;
			spec[values.length + i] = values[i] >> 16;
		}
		return spec;
	}


	/**
	 * Whether another event of the same type overlaps event, each blocking at least 14400 s from
	 * its start, as resolveConflicts counts an overlap.
	 */
	public final boolean conflicts(TimelineEvent event) {
		for (int i = 0; i < allEntities.size(); i++) {
			TimelineEvent other = (TimelineEvent) allEntities.elementAt(i);
			if (other.type != event.type || other == event) {
				continue;
			}
			long length = Math.max(secondsToMillis(14400), event.duration);
			long otherLength = Math.max(secondsToMillis(14400), other.duration);
			if (event.startTime + length >= other.startTime && event.startTime <= other.startTime + otherLength) {
				return true;
			}
		}
		return false;
	}


	/** The upgrades' condition (canAfford): the actors of the level, the items removeItem takes out. */
	public final int countItems() {
		return actors.size();
	}

	/** The options list that applySnapshot set up, or null when it is not showing. */
	public final int[] counter() {
		return snapshot;
	}

	/** The area the world stands in: the level's entry in /Levels.bin (selectedSlotData[2]). */
	public final int currentArea() {
		return selectedSlotData[2];
	}

	/** The place in deck of the card in play (cardId). */
	public final int currentCard() {
		return cardId;
	}

	/**
	 * The timeline event under way: the first in allEntities that has started and holds the player
	 * (isBlocking); null when none does.
	 */
	public final TimelineEvent currentEvent() {
		for (int i = 0; i < allEntities.size(); i++) {
			TimelineEvent event = (TimelineEvent) allEntities.elementAt(i);
			if (event.isBlocking()) {
				return event;
			}
		}
		return null;
	}

	/** The talk's category being played (talkCategory), the level a stage's result is taken at. */
	public final int currentLevel() {
		return talkCategory;
	}

	/**
	 * The phase the figure's tables are kept per (0 or 1), which screen 0's first row switches.
	 * It is the byte that readHeader reads after baseValues, named difficulty there.
	 */
	public final int currentPhaseIndex() {
		return difficulty;
	}


	/** The person being talked to (talkPerson), whose row of gridCosts runQueue works through. */
	public final int currentRow() {
		return talkPerson;
	}

	/**
	 * currentStat: the attribute of turnStat's threshold row (rows 10 + i go with stats[1 + i], as
	 * canAfford reads them).
	 */
	public final int currentSlot() {
		return turnStat - 10;
	}

	/** The row of spellTable in use: one per difficulty, as the other per-phase tables (currentMap). */
	public final int currentSpellRow() {
		return currentPhaseIndex();
	}

	/** The player's name, value 0 of an event's text. */
	public final Object currentState() {
		return inputText;
	}


	/**
	 * Actor.setMoveModeDefault: the route of an actor whose template names none (limit 0). No
	 * table gives a kind a route, so it gets -1, the no-route mark Actor.draw tests.
	 */
	public final int defaultRoute(byte kind) {
		return -1;
	}


	/**
	 * A person stops to talk (Actor.finishRide, after it has stopped and turned): the talk already
	 * knows them (updateChoice keeps their card in talkPerson), so nothing more is needed here.
	 */
	public final void detach(Actor person) {
	}

	/**
	 * Closes the screen of that id if it is open: the top one as popCall does (its soft keys go
	 * back too), one further down only leaves the stack. Engine event 112 asks it by id.
	 */
	public final void dispatchCallById(int id) {
		for (int index = actionStack.size() - 1; index >= 0; index--) {
			if (id == ((Integer) ((Object[]) actionStack.elementAt(index))[0]).intValue()) {
				if (index == actionStack.size() - 1) {
					popCall();
				} else {
					actionStack.removeElementAt(index);
				}
				return;
			}
		}
	}

	/**
	 * State 55: the world as the view (updateCenter) sees it, in the passes of dispatchFrame:
	 * ground, tethers and shadows at once, the bodies and the level's standing objects sorted by
	 * depth in pass 3, the prompts on top; then the status bar with the date and the clock.
	 */
	public final void drawAll(Surface g) {
		g.translate(-clipWidth, -clipHeight);
		for (int pass = 0; pass <= 4; pass++) {
			dispatchFrame(g, pass, true, 3 == pass);
		}
		drawTaskBubble(g);
		g.translate(clipWidth, clipHeight);
		drawStatusBar(g);
		paintStatus(g);
	}

	public final void drawBackground(Surface g) {
		g.setColor(7578054);
		g.fillRect(0, 0, 240, 320);
	}

	/**
	 * A task of type 6 (drawTaskBubble) in a bubble by its actor, centred on x, y: the four lines
	 * to answer with, each after the key that picks it (keyCodes); a wrong pick shows red until the
	 * task ends. A task that asks nothing (phases 6 and 7, processAnimation) shows none.
	 */
	public final void drawBar(Surface g, int[] quiz, int x, int y) {
		if (quiz[4] >= 6) {
			return;
		}
		int h = MainCanvas.fontHeight(3);
		int w = 0;
		for (int k = 0; k < 4; k++) {
			w = Math.max(w, MainCanvas.stringWidth(3, stringAt(quiz[k])) + 20);
		}
		int top = y - 2 * h - 2;
		MainCanvas.fillRectOutlined(g, 16777215, 4141378, x - w / 2, top, w, 4 * h + 4);
		for (int k = 0; k < 4; k++) {
			MainCanvas.drawText(g, (keyCodes[k] - KEY_NUM0) + " " + stringAt(quiz[k]), 3, x - w / 2 + 4, top + 2 + k * h, Graphics.TOP | Graphics.LEFT,
					quiz[4] >= 4 && quiz[7] == k ? 16728128 : 16777215);
		}
	}

	/** A bar of width w and height h at x, y: the back in colour back, its first filled pixels in fill. */
	public final void drawBar(Surface g, int x, int y, int w, int h, int filled, int fill, int back) {
		g.setColor(back);
		g.fillRect(x, y, w, h);
		g.setColor(fill);
		g.fillRect(x, y, filled, h);
	}

	/** The city screen while mode 3 is on (drawCityScreen): the tab's panel stays empty. */
	public final void drawBlockedTab(Surface g) {
		drawFrame(g, 5, 69, 230, 226, 1, 16777215, -1, 0);
	}

	/** The title of a text page, centred in its header band as the title screen's is. */
	public final void drawCenteredText(Surface g, String text) {
		MainCanvas.drawText(g, text, 1, 120, 18, Graphics.VCENTER | Graphics.HCENTER, 16777215);
	}

	/**
	 * drawComparePanel's small icons: the left item's compareValues[1..5] in a row under its
	 * bonus, the right item's [9..13] under its own; -1 draws nothing.
	 */
	public final void drawCompareIcons(Surface g) {
		for (int i = 1; i <= 5; i++) {
			if (-1 != compareValues[i]) {
				MainCanvas.drawSprite(g, compareValues[i], 100 + i * 20, 180);
			}
			if (-1 != compareValues[8 + i]) {
				MainCanvas.drawSprite(g, compareValues[8 + i], 20 + i * 20, 275);
			}
		}
	}

	/** paintDetails, on a line with bit 0x02: the three counts in a row at the foot of the panel. */
	public final void drawCounts(Surface g) {
		for (int i = 0; i < counts.length; i++) {
			MainCanvas.drawText(g, Integer.toString(counts[i]), 3, 60 + i * 60, 290, Graphics.VCENTER | Graphics.HCENTER, 0xFFFFFF);
		}
	}




	/** Screen 6: a panel at the foot of the screen with the prompt to go on. */
	public final void drawHud(Surface g) {
		MainCanvas.fillRectOutlined(g, 16777215, 4042280, 12, 278, 216, 30);
		MainCanvas.drawText(g, stringAt(0), 3, 120, 293, Graphics.VCENTER | Graphics.HCENTER, 16771196);
	}

	/**
	 * drawDial's needles: the sprite 20 px from the pivot (x, y) in the direction angle (16.16
	 * radians; a full turn is 411776).
	 */
	public final void drawIcon(Surface g, int sprite, int x, int y, int angle) {
		MainCanvas.setTrigValues(angle, 20 << 16);
		MainCanvas.drawSprite(g, sprite, x + (MainCanvas.polarX >> 16), y + (MainCanvas.polarY >> 16));
	}

	/**
	 * Talk state 0, a person in reach (the prompt is the actor's): the person's name, in the box
	 * that Actor.drawInfo gives an object.
	 */
	public final void drawInfo(Surface g) {
		MainCanvas.fillRectOutlined(g, 16777215, 4042280, 0, 16, 168, 23);
		MainCanvas.drawText(g, personNames[talkPerson], 3, 83, 22, Graphics.VCENTER | Graphics.HCENTER, 16777215);
	}

	/** Tab 3 of the city screen: each stat with its value, and the change from statBase beside it. */
	public final void drawInfoTab(Surface g) {
		drawFrame(g, 5, 69, 230, 226, 1, 16777215, -1, 0);
		int lineHeight = MainCanvas.fontHeight(3);
		for (int i = 0; i < statValues.length; i++) {
			MainCanvas.drawText(g, Integer.toString(statValues[i]), 3, 150, 80 + i * lineHeight, Graphics.TOP | Graphics.RIGHT, 16777215);
			if (i < statBase.length && statValues[i] != statBase[i]) {
				MainCanvas.drawText(g, Integer.toString(statValues[i] - statBase[i]), 3, 160, 80 + i * lineHeight, Graphics.TOP | Graphics.LEFT, 16764006);
			}
		}
	}

	/** A row of tab 2: the event's icon, its kind (text 231 + type) and its start and end times. */
	public final void drawInventory(Surface g, int x, int y, int width, int height, int index, boolean selected) {
		TimelineEvent event = (TimelineEvent) allEntities.elementAt(((Integer) activeIndices.elementAt(index)).intValue());
		if (selected) {
			g.setColor(0x6c7c93);
			g.fillRect(x, y, width, height);
		}
		if (-1 != event.getIconSprite(10)) {
			MainCanvas.drawSprite(g, event.getIconSprite(10), x + 10, y + height / 2);
		}
		MainCanvas.drawText(g, stringAt(231 + event.type), 3, x + 22, y + 1, Graphics.TOP | Graphics.LEFT, 16777215);
		MainCanvas.drawText(g, formatDate(-1, -1, hourOf(event.startTime), minuteOf(event.startTime)) + " - " + formatDate(-1, -1, hourOf(event.startTime + event.duration), minuteOf(event.startTime + event.duration)), 3, x + 22, y + 1 + MainCanvas.fontHeight(3), Graphics.TOP | Graphics.LEFT, 16777215);
	}

	/** Tab 1: the messages, or the open message's lines. */
	public final void drawInventoryTab(Surface g) {
		drawList(entryTextShown ? entryTextLayout : panelLayout, g);
	}

	/**
	 * An item's box centred on (x, y) (the city's build tab), with count under it unless count is
	 * Integer.MIN_VALUE (none).
	 */
	public final void drawItemIcon(Surface g, int item, int x, int y, int count) {
		drawPortrait(g, item, -1, 16777215, x - 10, y - 12, 19, 23);
		if (Integer.MIN_VALUE != count) {
			MainCanvas.drawText(g, Integer.toString(count), 3, x, y + 13, Graphics.TOP | Graphics.HCENTER, 16777215);
		}
	}

	/** Tab 2 of the city screen: the selected item's box and name, and its info panel under them. */
	public final void drawItemTab(Surface g) {
		drawFrame(g, 5, 69, 230, 226, 1, 16777215, -1, 0);
		drawItemIcon(g, selectedItem, 32, 81, Integer.MIN_VALUE);
		MainCanvas.drawText(g, itemNames[selectedItem], 3, 179, 78, Graphics.TOP | Graphics.HCENTER, 16777215);
		drawItemInfo(g);
	}


	/**
	 * Draws one list entry with the renderer the layout names in slot 1: y is the entry's top,
	 * width the row width of slot 3 (centred on the screen) and height the row size.
	 */
	public final void drawListItem(Surface g, int renderer, int y, int width, int height, int index, boolean selected) {
		int x = 120 - width / 2;
		switch (renderer) {
			case 0:
				drawGroupLabel(g, x, y, width, height, index, selected);
				return;
			case 1:
				drawRow(g, x, y, width, height, index, selected);
				return;
			case 8:
				drawLabel(g, x, y, width, height, index, selected);
				return;
			case 13:
				drawByMode(g, x, y, width, height, index, selected);
				return;
			case 24:
				drawPriceTable(g, x, y, width, height, index, selected);
				return;
			case 25:
				paintMessage(g, x, y, width, height, index, selected);
				return;
			case 98:
				drawToggle(g, x, y, width, height, index, selected);
				return;
			case 15:
				paintItem(g, x, y, width, height, index, selected);
				return;
			default:
				return;
		}
	}

	/** The title: a header with the menu's title and its list, or the options rows over it. */
	public final void drawMainMenu(Surface g) {
		g.setColor(7578054);
		g.fillRect(0, 0, 240, 320);
		g.setColor(6908847);
		g.fillRect(0, 4, 240, 28);
		g.fillRect(0, 305, 240, 15);
		MainCanvas.drawText(g, menuHeadings[13], 1, 120, 18, Graphics.VCENTER | Graphics.HCENTER, 16777215);
		if (hasStats()) {
			drawList(counter(), g);
		} else {
			drawList(layout, menuEntryFlags[13], g);
		}
	}

	/** Screen 0: the figure on the left, the rows of choices beside it and the name line below. */
	public final void drawMainScreen(Surface g) {
		g.setColor(7578054);
		g.fillRect(0, 0, 240, 320);
		g.setColor(6908847);
		g.fillRect(0, 4, 240, 28);
		MainCanvas.drawText(g, stringAt(84), 1, 120, 18, Graphics.VCENTER | Graphics.HCENTER, 16777215);
		// colorTable holds the composed frame's anchor, which stands at the figure's feet.
		drawFocusImage(g, 36 - colorTable[0], 226 - colorTable[1]);
		drawList(menuState, choiceRowFlags, g);
		drawInputLine(g);
	}

	/**
	 * Screen 16: the map of the level, its solid cells and where the actors stand, the player
	 * (kind 35) in yellow.
	 */
	public final void drawMapOverlay(Surface g) {
		int scale = Math.max(1, Math.min(220 / board.mapWidth, 240 / board.mapHeight));
		int left = 120 - board.mapWidth * scale / 2;
		int top = 150 - board.mapHeight * scale / 2;
		MainCanvas.fillRectOutlined(g, 16777215, 7578054, left - 4, top - 4, board.mapWidth * scale + 8, board.mapHeight * scale + 8);
		g.setColor(3964934);
		for (int y = 0; y < board.mapHeight; y++) {
			for (int x = 0; x < board.mapWidth; x++) {
				if (board.isSolidAt(x, y)) {
					g.fillRect(left + x * scale, top + y * scale, scale, scale);
				}
			}
		}
		for (int index = 0; index < actors.size(); index++) {
			Actor actor = (Actor) actors.elementAt(index);
			actor.fillPosition(Actor.tmpScreen, 1);
			g.setColor(35 == actor.template.kind ? 16776960 : 16777215);
			g.fillRect(left + Actor.tmpScreen[0] * scale / (board.cellWidth >> 16) - 1, top + Actor.tmpScreen[1] * scale / (board.cellHeight >> 16) - 1, 3, 3);
		}
	}


	/** A toast: one line in a band near the top of the screen; style 1 (a warning) is drawn in red. */
	public final void drawMessage(Surface g, String text, int style) {
		MainCanvas.fillRectOutlined(g, 16777215, 6908847, 10, 30, 220, 16);
		MainCanvas.drawText(g, text, 3, 120, 38, Graphics.VCENTER | Graphics.HCENTER, 1 == style ? 16741201 : 16777215);
	}


	/** The text overlay (requestState), drawn in place of the state while it shows: its lines page as screen 17's do. */
	public final void drawMessages(Surface surface) {
		drawScrollList(surface);
	}

	/**
	 * Screen 20, the day's summary that showDailyHeader sets up: a framed box with the day line
	 * (dailyLines) and the text under it (dailyExtra).
	 */
	public final void drawNotice(Surface g) {
		int lineHeight = MainCanvas.fontHeight(3);
		int height = (dailyLines.size() + 1 + dailyExtra.size()) * lineHeight + 24;
		int top = 150 - height / 2;
		MainCanvas.fillRectOutlined(g, 16777215, 9133737, 8, top, 224, height);
		MainCanvas.drawTextLines(g, dailyLines, 3, 120, top + 12, Graphics.TOP | Graphics.HCENTER, 16770412);
		int extraTop = top + 12 + (dailyLines.size() + 1) * lineHeight;
		MainCanvas.drawTextLines(g, dailyExtra, 3, 120, extraTop, Graphics.TOP | Graphics.HCENTER, 16777215);
	}



	/** A row of tab 0: stat 1 + index with its label (text 104 + index) and bar. */
	public final void drawOverview(Surface g, int x, int y, int width, int height, int index, boolean selected) {
		drawStatLine(g, x + 4, y, width - 8, height, 104 + index, 1 + index);
	}


	/** A row of the mode-2 list: one line of the paused event's text. */
	public final void drawPausedList(Surface g, int x, int y, int width, int height, int index, boolean selected) {
		MainCanvas.drawText(g, confirmEntries.elementAt(index).toString(), 3, x, y, Graphics.TOP | Graphics.LEFT, 0x3f3540);
	}


	/**
	 * The frame of a person's portrait (-1 is the player): filled with fill unless it is -1, then
	 * outlined with border.
	 */
	public final void drawPortrait(Surface g, int person, int fill, int border, int x, int y, int width,
			int height) {
		if (fill != -1) {
			g.setColor(fill);
			g.fillRect(x, y, width, height);
		}
		g.setColor(border);
		g.drawRect(x, y, width, height);
	}

	/** Tab 0: the stats. */
	public final void drawProfileTab(Surface g) {
		drawList(panelLayout, g);
	}

	/** Tab 2: the appointments under way, or the open appointment's lines. */
	public final void drawRecordTab(Surface g) {
		drawList(entryTextShown ? entryTextLayout : panelLayout, g);
	}

	/**
	 * Screen 10, an item unlocked (showDetail): a panel with its text and, for all but a rank, the
	 * item's name below it.
	 */
	public final void drawResultScreen(Surface g) {
		MainCanvas.fillRectOutlined(g, 16777215, 4042280, 12, 218, 216, 92);
		MainCanvas.drawTextLines(g, detailLines, 3, 120, 240, Graphics.VCENTER | Graphics.HCENTER, 16777215);
		if (!firstHighlighted) {
			MainCanvas.drawTextLines(g, dialogExtra, 3, 120, 280, Graphics.VCENTER | Graphics.HCENTER, 16770412);
		}
	}


	/**
	 * A row of tab 1: the message's title (text in slot 4), in the bold font while unread, and the
	 * day and time it arrived (slot 1, in seconds).
	 */
	public final void drawSchedule(Surface g, int x, int y, int width, int height, int index, boolean selected) {
		int[] item = (int[]) effectList.elementAt(index);
		if (selected) {
			g.setColor(0x6c7c93);
			g.fillRect(x, y, width, height);
		}
		long time = secondsToMillis(item[1]);
		MainCanvas.drawText(g, stringAt(item[4]), 0 == item[0] ? 2 : 3, x + 2, y + 1, Graphics.TOP | Graphics.LEFT, 16777215);
		MainCanvas.drawText(g, formatDate(dateDay(time), dateMonth(time), -1, -1) + " " + formatDate(-1, -1, hourOf(time), minuteOf(time)), 3, x + 2, y + 1 + MainCanvas.fontHeight(3), Graphics.TOP | Graphics.LEFT, 16777215);
	}

	/** State 40: the scene's level and actors in the view with the status bar, as the world is drawn. */
	public final void drawScrolled(Surface g) {
		drawAll(g);
	}

	/**
	 * The shop's title, the money, and one row per item: its label, how often it was bought and
	 * its price. Unavailable rows (upgradeFlags bit 0x10) are grey; the highlighted row has a bar.
	 */
	public final void drawShopItems(Surface g, int[] shop) {
		int kind = shop[2];
		int[] rows = getItemRow(shop);
		g.setColor(7578054);
		g.fillRect(0, 0, 240, 320);
		g.setColor(6908847);
		g.fillRect(0, 4, 240, 30);
		MainCanvas.drawText(g, menuHeadings[kind], 2, 120, 19, Graphics.VCENTER | Graphics.HCENTER, 16770925);
		MainCanvas.drawText(g, Integer.toString(stats[9]), 3, 232, 46, Graphics.VCENTER | Graphics.RIGHT, 16777215);
		for (int row = 0; row < rows.length; row++) {
			int y = 68 + row * 16;
			int colour = (upgradeFlags[kind][row] & 0x10) != 0 ? 8421504 : row == shop[1] ? 16777215 : 0;
			if (row == shop[1]) {
				g.setColor(12986647);
				g.fillRect(0, y - 8, 240, 16);
			}
			MainCanvas.drawText(g, stringAt(rows[row]), 2, 8, y, Graphics.VCENTER | Graphics.LEFT, colour);
			if (upgradeLevels[kind][row] > 0) {
				MainCanvas.drawText(g, Integer.toString(upgradeLevels[kind][row]), 3, 170, y, Graphics.VCENTER | Graphics.RIGHT, colour);
			}
			if (shopPrices != null) {
				MainCanvas.drawText(g, Integer.toString(shopPrices[row]), 2, 232, y, Graphics.VCENTER | Graphics.RIGHT, colour);
			}
		}
	}

	/** Tab 3: the people met, or the open person's lines. */
	public final void drawSystemTab(Surface g) {
		drawList(entryTextShown ? entryTextLayout : panelLayout, g);
	}

	/** A title band across the top of the screen. */
	public final void drawTitle(Surface g, String title) {
		g.setColor(6908847);
		g.fillRect(0, 4, 240, 22);
		MainCanvas.drawText(g, title, 2, 120, 15, Graphics.VCENTER | Graphics.HCENTER, 16770925);
	}

	/** Screen 14, shown once a level has started (initDialog): text 147 in a panel, FIRE closes it. */
	public final void drawTransition(Surface g) {
		MainCanvas.fillRectOutlined(g, 16777215, 7578054, 4, 64, 232, 240);
		drawList(menuState, g);
	}

	/** Tab 1 of the city screen: the names of the items in the build queue, one a line. */
	public final void drawUnitTab(Surface g) {
		drawFrame(g, 5, 69, 230, 226, 1, 16777215, -1, 0);
		for (int k = 0; k < buildQueue.size(); k++) {
			int item = ((Integer) buildQueue.elementAt(k)).intValue();
			MainCanvas.drawText(g, itemNames[item], 3, 120, 78 + k * MainCanvas.fontHeight(3), Graphics.TOP | Graphics.HCENTER, 16777215);
		}
	}

	/** The game is over: the open message and every screen close, and the title comes back. */
	public final void endGame(boolean won) {
		closeDialog();
		clearPendingCalls();
		enterState(17, null);
	}

	/**
	 * A round of matching five is over (updateMatch: done, or the time is up): it is scored
	 * (computeScore) and shows its result (matchMode 1) until FIRE or -6 closes screen 11. The
	 * end of a talk (Actor.finishMinigame, before resetPlan) has nothing more to end.
	 */
	public final void endMinigame() {
		if (11 != getState() || roundScored != 0) {
			return;
		}
		computeScore();
		matchMode = 1;
	}

	/** Ends a load that startScreen began; the outermost one closes the loading screen. */
	public final void endNesting() {
		if (--drawState <= 0) {
			closeLoading();
		}
	}

	/** Back to the world's view after beginOverlay. */
	public final void endOverlay(Surface g) {
		g.translate(-clipWidth, -clipHeight);
	}


	/** Command 23: the running script stops here. */
	public final void endScript() {
		scriptEnded = true;
	}

	/** Set by endScript to stop the script activateGroup runs. */
	public static boolean scriptEnded;

	/**
	 * Screen 18 opens on the actor that offers it a choice (Actor.tickChoice, args {actor}): the
	 * list is the actor's choices, and nothing is picked yet (pickedChoice -1). -7 gives up.
	 */
	public final void openChoiceScreen(Object[] args) {
		choiceActor = (Actor) args[0];
		pickedChoice = -1;
		super.pushSoftKeys(9, -1);
	}

	/** The name a person meets the player with (message 55). */
	public final String entityTitle() {
		return personNames[talkPerson];
	}


	/** How many of a row's ids are still set (non-zero): runQueue goes on while any is. */
	public final int evaluateRow(int[] row) {
		int count = 0;
		for (int index = 0; index < row.length; index++) {
			if (row[index] != 0) {
				count++;
			}
		}
		return count;
	}

	/** How many days a spawned event's job brings: column 6 of its row (resolvePendingEvent). */
	public final int eventCount(int eventId) {
		return readStatRow(eventId)[6];
	}



	/** The rank of a spawned event's job: column 3 of its row (its duration class, texts 238 on). */
	public final int eventRank(int eventId) {
		return readStatRow(eventId)[3];
	}

	/**
	 * The state of a timed rule's gate (drawAlarmIcons): its level, which must be 0 for the rule
	 * still to fire, as checkTrigger's kind 4 asks.
	 */
	public final int eventState(int gate) {
		return levelOf(gate);
	}


	/**
	 * What a body of the given radius at (x, y) runs into: with walls, the level's solid cells
	 * (the body itself is returned for them); with actors, the first other actor of the given kind
	 * (-1 any) that has no flag of skipFlags and whose hit box holds the point, so that a body can
	 * come within its radius of the box (where Actor.shouldTarget finds it). Null when the way is
	 * free.
	 */
	public final Actor findCollision(int x, int y, int radius, boolean walls, boolean bodies, Actor self, int kind, int skipFlags) {
		if (walls && board != null && board.collidesRect(x, y, radius)) {
			return self;
		}
		if (!bodies) {
			return null;
		}
		for (int index = 0; index < actors.size(); index++) {
			Actor other = (Actor) actors.elementAt(index);
			if (other == self || other.hitBox == null || other.hasFlags(skipFlags) && skipFlags != 0) {
				continue;
			}
			if (-1 != kind && other.template.kind != kind) {
				continue;
			}
			if (x >= other.position[0] + other.hitBox[0] && x <= other.position[0] + other.hitBox[2]
					&& y >= other.position[1] + other.hitBox[1] && y <= other.position[1] + other.hitBox[3]) {
				return other;
			}
		}
		return null;
	}



	/** Where in the line table of the kind the line with this id stands, -1 when it is not there. */
	public final int findSlotIndex(byte kind, int line) {
		int[] table = lineTables[lineSet][tableIndexFor(kind)];
		for (int pos = 0; pos < table.length; pos += 3) {
			if (line == stripFlags(table[pos])) {
				return pos;
			}
		}
		return -1;
	}


	/** The open message ends: its screen (1 or 13, on top) leaves the stack and closeDialog closes it. */
	public final void finishDialog() {
		if (getState() == 1 || getState() == 13) {
			actionStack.pop();
		}
		closeDialog();
	}

	/** Engine event 32: the scene's lines are over; the next turn finds every page played (evaluateTurn). */
	public final void finishRound() {
		roundIndex = getCount();
		columnIndex = 0;
	}

	/**
	 * Leaves the character screen with its choices: the name in footer becomes the player's name,
	 * the look (baseValues, kept up to date by loadRowValues) goes to the player's actor, and the
	 * resources that loadScreen set aside come back. The screen itself is closed unless keep is
	 * set (animateTo runs the screen's loading without opening it).
	 */
	public final void finishTransition(boolean keep) {
		setHeader(footer);
		if (controller != null) {
			applyParams(controller, baseValues);
		}
		// The screen's own references are dropped and the counts saved by loadScreen restored.
		for (int i = 0; i < MainCanvas.refCounts.length; i++) {
			while (MainCanvas.refCounts[i] > 0) {
				MainCanvas.releaseResource(i);
			}
			while (MainCanvas.refCounts[i] < savedRefCounts[i]) {
				MainCanvas.addRef(i);
			}
		}
		// loadScreen took the frame tables from the actors with flag 8; they get the world's back.
		for (int i = 0; i < actors.size(); i++) {
			Actor pawn = (Actor) actors.elementAt(i);
			if (pawn.hasFlag(8)) {
				pawn.frameTable = worldFrames;
			}
		}
		MainCanvas.palettes = null;
		MainCanvas.releaseClips();
		focusImage = null;
		scratchSurface = null;
		MainCanvas.loadAll(true, pageIndex + 3 * (endTime - pageIndex) / 4, endTime);
		if (!keep) {
			popCall();
		}
	}

	/** The use of a tool on an object is over: the tool is put away. */
	public final void finishUse(Actor target) {
		usingPrimaryTool = false;
		usingSecondaryTool = false;
		usingSpecialTool = false;
	}

	/**
	 * A date and/or a time of day: "day/month" (the day as dayOf counts it from 1, the month from
	 * 0) and "hh:mm"; a pair given as -1 is left out.
	 */
	public final String formatDate(int day, int month, int hour, int minute) {
		StringBuffer text = new StringBuffer();
		if (day >= 0) {
			text.append(day).append('/').append(month + 1);
		}
		if (hour >= 0) {
			if (text.length() > 0) {
				text.append(' ');
			}
			text.append(hour / 10).append(hour % 10).append(':').append(minute / 10).append(minute % 10);
		}
		return text.toString();
	}



	public final int[] getBuildPrices() {
		return shopPriceLists[1];
	}

	/** 1 makes a counter open its alternate shop (openShop); the play mode decides. */
	public final int getControlScheme() {
		return playMode;
	}




	/** The money the shop items are paid with (coins, which spendCoins takes from). */
	public final int getGold() {
		return coins;
	}

	/**
	 * An item's row: [0] its type (isNotQueued), [7] to [14] the resources it needs, the columns
	 * assignRandomJob checks for a job (jobTable).
	 */
	public final int[] getItemData(int item) {
		return jobTable[item];
	}




	/** A job's name: the label of its row (getItemLabel, string 22 past the labels). */
	public final Object getObjectName(int job) {
		return getItemLabel(unpackHigh(job));
	}


	/** A job's pay (column 19 of its row) with its digits grouped by formatNumber; none for -1. */
	public final Object getObjectValue(int job) {
		if (-1 == job) {
			return null;
		}
		formatNumber(readStatRow(job)[19]);
		return numberBuffer.toString();
	}

	public final int getPhase() {
		return phase;
	}


	/** The definition of a product (confirmPurchase reads its kind); null for none. */
	public final ObjectDef getProduct(int id) {
		return getPanel(id);
	}

	public final int[] getResearchPrices() {
		return shopPriceLists[2];
	}


	/**
	 * The page of the scene's lines being played (pageGrid row, advanceStep): the turn of a task
	 * of type 6 (evaluateTurn), the round an object of kind 55 waits for.
	 */
	public final int getRound() {
		return roundIndex;
	}

	/** createItem's rule table for the focus item (initUnitStatsFrom): ruleTable. */
	public final int[][] getRuleCache() {
		return ruleTable;
	}

	/**
	 * A bit of a settings word: getSetting(9, 7) is non-zero while bit 7 of optionTypes[9] is set
	 * (the words readState and writeCityState keep in the save).
	 */
	public final int getSetting(int word, int bit) {
		return optionTypes[word] & 1 << bit;
	}

	/** A choice menu of the given kind: {option count, highlighted option, kind = menu row}. */
	public final int[] getShop(int kind) {
		return new int[]{menuEntries[kind].length, 0, kind};
	}


	/** loadWorld: where the player's actor starts in the current area (one spawn point per area). */
	public final int[] getSpawnPoint() {
		return spawnPoints[currentArea()];
	}

	/** The id of the top screen, -1 when no screen is open. */
	public final int getState() {
		if (actionStack.empty()) {
			return -1;
		}
		return ((Integer) ((Object[]) actionStack.peek())[0]).intValue();
	}




	/** Shops 4 and 5 both trade, each with its own prices. */
	public final int[] getTradePrices() {
		return shopPriceLists[currentShop[2]];
	}


	public final int[] getUpgradePrices() {
		return shopPriceLists[3];
	}


	/** The script (effect) with that number, as its header {type, off, first command, end}; null if none. */
	public final int[] groupById(int id) {
		if (id < 0 || id >= effectStarts.size) {
			return null;
		}
		int[] header = new int[4];
		System.arraycopy(effectPool.data, effectStarts.data[id], header, 0, 4);
		return header;
	}

	/**
	 * The choice group of a row of screen 0: row 1 is group 0 (colour only), rows 2 and 3 the
	 * style and colour of group 1, and so on to rows 6 and 7 for group 3.
	 */
	public final int groupIndex(int row) {
		return row / 2;
	}

	/**
	 * UP and DOWN move the highlight of a choice menu round its options; FIRE picks the
	 * highlighted row, which is returned. -1 while nothing is picked.
	 */
	public final int handleMenuInput(int delta, int[] menu) {
		int count = getItemRow(menu).length;
		if (MainCanvas.wasGameActionPressed(UP)) {
			menu[1] = (menu[1] + count - 1) % count;
		} else if (MainCanvas.wasGameActionPressed(DOWN)) {
			menu[1] = (menu[1] + 1) % count;
		} else if (MainCanvas.wasGameActionPressed(FIRE)) {
			super.resetInput();
			return menu[1];
		}
		return -1;
	}


	/**
	 * A list pick while a talk runs: the talk takes its choices from the arrows and FIRE
	 * (updateSelection, updateChoice), so the pick is taken and nothing follows.
	 */
	public final void handleStateTransition(int index) {
	}


	/**
	 * The look was changed on the appearance screen (screen 0): a choice's cursor is not where
	 * loadScreen found it (currentValues).
	 */
	public final boolean hasBonus() {
		for (int group = 0; group < choiceIndex.length; group++) {
			if (choiceIndex[group] != currentValues[group]) {
				return true;
			}
		}
		return false;
	}

	/** True once a row of the build shop (1) that gives this building has been bought. */
	public final boolean hasBuilding(int building) {
		for (int row = 0; row < shopGoods[1].length; row++) {
			if (shopGoods[1][row] == building && upgradeLevels[1][row] > 0) {
				return true;
			}
		}
		return false;
	}



	/** The player (the actor of kind 35) is in the world. */
	public final boolean hasHero() {
		return findActorByKind(35) != null;
	}



	/** True while any screen is open on the screen stack. */
	public final boolean hasOpenDialog() {
		return !actionStack.empty();
	}


	/**
	 * A talk with a person is running, from its requirement check passing (sub-state 1) until it is
	 * left (back to 0, the sub-state while a person is only in reach), and no screen is open over
	 * it (a screen opened over the talk, such as the in-game menu, takes its own list picks).
	 */
	public final boolean hasSession() {
		return talkState >= 1 && talkState <= 3 && !hasOpenDialog();
	}

	/** A script holds the input (command 1, setLocked). */
	public final boolean hasSpecialFlag() {
		return focusLocked;
	}

	/**
	 * Screen 11 opens a round of matching five on look selectedEntryId of the player's phase
	 * (engine event 8 names it and the round's level, roundLevel): every part unchosen, the clock to be
	 * set from the look (matchTimeLeft -1), the cursor on done, the look's description and the
	 * player's name for the result. -6 shows message 10 over the round; the result gives its own
	 * soft keys (computeScore).
	 */
	public final void openMatch(Object[] args) {
		loadMatch();
		int phase = currentPhaseIndex();
		matchLook = (short) selectedEntryId;
		for (int slot = 0; slot < partChoices[phase].length; slot++) {
			partChoices[phase][slot][0] = -1;
		}
		figureSprite = matchFigures[phase];
		lookLines = MainCanvas.wrapText(stringAt(lookTexts[phase][matchLook]), 3, 220);
		selectedName = buildLabelText();
		roundScored = 0;
		matchMode = 0;
		matchTimeLeft = -1;
		matchCursor = -1;
		super.pushSoftKeys(-1, 9);
	}

	/** The colour a row shows: the first colour of the palette of its group's choice. */
	public final int iconFor(int row) {
		return MainCanvas.palettes[baseValues[groupIndex(row)] >> 16][1];
	}



	/**
	 * Engine event 48 with the number of pages of the scene's lines: the line tables are read
	 * (loadLines) and the pages made empty, one row each for the table and the lines that
	 * buildPaths puts there.
	 */
	public final void initSlotTable(byte pages) {
		loadLines();
		pageGrid = new int[pages][1 + linesPerRound];
	}

	/**
	 * State 17, the title: the list of menu row 13 (its commands are string ids), no soft keys,
	 * and the title music.
	 */
	public final void initStateParams() {
		snapshot = null;
		layout[0] = menuEntries[13].length;
		layout[1] = 1;
		layout[2] = 140;
		layout[3] = 200;
		layout[4] = 150;
		layout[5] = 0;
		layout[6] = 0;
		layout[7] = 0;
		layout[8] = 0;
		layout[9] = MainCanvas.fontHeight(2) + 8;
		layout[10] = 7109779;
		layout[11] = 13031401;
		layout[12] = 2;
		initListLayout(layout);
		// Continue (command 32) is shown and can be picked only while there is a save to go on with.
		for (int i = 0; i < menuEntries[13].length; i++) {
			if (32 == menuEntries[13][i]) {
				menuEntryFlags[13][i] = hasSave() ? (menuEntryFlags[13][i] | 1) & ~0x20 : (menuEntryFlags[13][i] & ~1) | 0x20;
			}
		}
		// The cursor starts on the first entry that can be picked.
		layout[13] = wrapIndex(layout[0] - 1, layout[0], 1, menuEntryFlags[13], false);
		super.setSoftKeys(-1, -1);
		SoundPlayer.pendingTrack = 15;
	}

	/**
	 * A new level's tables start empty: its effects and their commands (readEffects appends to
	 * them), and the queue of sprites its passes sort by depth.
	 */
	public final void initTables() {
		effectPool = new DataTable();
		commandOffsets = new DataTable();
		script = new DataTable();
		effectStarts = new DataTable();
		sceneBuffer = new DataTable();
	}

	/**
	 * Starts an 18-int list layout: the first entry selected, scrolled to the top, and as many
	 * rows visible as fit in the list's extent (slot 4) at the row size of slot 9.
	 */
	public final void initListLayout(int[] list) {
		list[13] = 0;
		list[14] = 0;
		list[15] = 0;
		list[16] = list[9] > 0 ? Math.max(1, list[4] / list[9]) : list[0];
		list[17] = list[0];
	}

	/** initListLayout, then the cursor on the first entry that filter lets be picked. */
	public final void initUnitStatsFrom(int[] list, int[] filter) {
		initListLayout(list);
		list[13] = wrapIndex(list[0] - 1, list[0], 1, filter, false);
	}


	/** Whether a scene's text waits to be shown (busy); the alarm icons keep out of its way. */
	public final boolean isBusy() {
		return busy;
	}

	/** An action of the current category that the money pays for (drawChoiceBar lights its icon). */
	public final boolean isChoiceEnabled(int choice) {
		return hasEnough(0, talkActions[talkCategory][choice][7]);
	}


	/** The clock runs unless flag 0x200 holds it (advanceTime). */
	public final boolean isClockRunning() {
		return (flags & 0x200) == 0;
	}



	/** A person not met yet: startEntity sets bit 1 of cardTable column 4 on meeting. */
	public final boolean isEntityNew(int person) {
		return (cardTable[person][4] & 1) == 0;
	}


	/** Rows that change a colour and show it: 1, 3, 5 and 7. */
	public final boolean isHeroSlot(int row) {
		return row % 2 == 1;
	}

	/** Nothing is open on the screen stack and nothing is queued to open. */
	public final boolean isIdle() {
		return !hasPendingActions();
	}

	/** Input is off while the script lock (command 1) is on. */
	public final boolean isInputEnabled() {
		return !focusLocked;
	}

	/** A job can be offered once the unlockable item that its [0] names is unlocked (isUnlocked). */
	public final boolean isJobUnlocked(int item) {
		return isUnlocked(item);
	}

	/** The lock that script command 1 sets holds every lock id while it is on. */
	public final boolean isLocked(int id) {
		return focusLocked;
	}


	/** A message (screen 1 or 13) is open. */
	public final boolean isMessageShown() {
		return messageIndex != -1;
	}

	/** Whether the mode is on (activateMode and setPaused turn modes on, deactivateMode turns them off). */
	public final boolean isModeActive(int mode) {
		return (modeFlags & 1 << mode) != 0;
	}



	/** The message overlay shows while overlayLevel is positive. */
	public final boolean isOverlayVisible() {
		return overlayLevel > 0;
	}

	/** A message stays while the event it tells of is still on the timeline. */
	public final boolean isPinned(int[] entry) {
		return -1 != entry[5] && null != findEntity(entry[5]);
	}

	/** Rows named after their group: row 1 and the style rows 2, 4 and 6. */
	public final boolean isPlayable(int row) {
		return 1 == row || row > 0 && row % 2 == 0;
	}


	/** No route is kept closed, so none blocks its objects. */
	public final boolean isRouteBlocked(int route) {
		return false;
	}

	/** drawSceneOverlay: a scene session is on (sessionActive). */
	public final boolean isSceneActive() {
		return sessionActive;
	}


	/**
	 * Whether an accepted appointment starts within two hours (the limit drawAlarmIcons uses), so
	 * the organizer's icon blinks.
	 */
	public final boolean isTimerActive() {
		for (int i = 0; i < allEntities.size(); i++) {
			TimelineEvent event = (TimelineEvent) allEntities.elementAt(i);
			if (event.active && !event.started && event.startTime - currentTime < 7200000L) {
				return true;
			}
		}
		return false;
	}

	/** On for 500 ms, off for 500 ms, counted from the frame sampleTimer sampled. */
	public final boolean isTimerBlinking() {
		return (MainCanvas.frameTime - alarmTime) / 500L % 2L == 0L;
	}

	/** An unlockable item (menuItems row) is unlocked once unlockReady has set its column 5. */
	public final boolean isUnlocked(int item) {
		return menuItems[item][5] != 0;
	}

	/** Cost id 10 + item is upgraded once item has been bought in the upgrade shop (3). */
	public final boolean isUpgraded(int costId) {
		return upgradeLevels[3][costId - 10] > 0;
	}

	/** A card whose stage (requirements[card][3]) is not above who's can be picked by pickNext. */
	public final boolean isValidStageFor(int who, int stage) {
		return stage <= who;
	}

	/** Whether the last step of the clock (previousTime to currentTime) passed the given time of day. */
	public final boolean isWithinDayStart(long timeOfDay) {
		return (previousTime - timeOfDay) / 86400000L != (currentTime - timeOfDay) / 86400000L;
	}


	/** The level a trigger rule of kind 1 or 2 watches: the stat its second parameter names. */
	public final int levelAt(int gate, int stat) {
		return stats[stat];
	}

	/** checkTrigger, kind 4: the level of the stat the gate stands for (its id, gateIds). */
	public final int levelOf(int gate) {
		return stats[gateIds[gate]];
	}

	/**
	 * A column of the threshold row of an id (thresholdRows). Column 1 of rows 10 to 21 is where
	 * the lessons (10 + i) and the upgrades (14 + i, then 18 + i) of attribute 1 + i stop.
	 */
	public final int levelThreshold(int id, int column) {
		return thresholdRows[id][column];
	}

	/** A pick in tab 3 opens the person's description. */
	public final void loadCardSet(int slot) {
		entryTextShown = true;
		entryTextLines = MainCanvas.wrapText(descriptions[((Integer) activeIndices.elementAt(slot)).intValue()], 3, 202);
		entryTextLayout = buildLayout(entryTextLines);
	}

	/**
	 * loadWorld: the level's tables and objects from the named resource, read in the order
	 * startLevelOne reads them from its entry of /Levels.bin (loadTables, then loadOffsets).
	 */
	public final void loadLevel(String name) {
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(name));
			loadTables(stream);
			loadOffsets(stream);
			stream.close();
		} catch (Exception e) {
			// a level that cannot be read leaves what was loaded
		}
	}

	/**
	 * resetMenu's demo reload: the level's map is read again from its entry (as startLevelOne),
	 * its sections' references given back first so that they pair with one load.
	 */
	public final void loadMapConfig() {
		board.releaseLoadedSections();
		board.load(selectedSlotData[2]);
	}

	/**
	 * Reads the single record of record store "hollywood" back, section by section in the order
	 * saveToRecordStore and writeItems write them. Without a save, or when it cannot be read, the
	 * game in memory stays as it is, as a failed save leaves the old one.
	 */
	public final void loadSave() {
		try {
			DataInputStream in = openSave();
			readSettings(in);
			readSavedTime(in);
			readSaveCounter(in);
			readSectionsA(in);
			checksum = in.readInt();
			readSavedSettings(in);
			readLevelData(in);
			readRecords(in);
			readStoredValue(in);
			for (int i = 0; i < hidden.length; i++) {
				hidden[i] = in.readBoolean();
			}
			readPairData(in);
			readOptions(in);
			readHeader(in);
			in.close();
		} catch (Exception e) {
			// no save to read
		}
	}

	/**
	 * State 55, the world: the state's args become the level's (selectedSlotData), the level
	 * starts with its player (the actor of kind 35), and the clock's hour and day are worked out
	 * from the time the game stands at.
	 */
	public final void loadScene() {
		setSelection(nextState, stateArgs);
		startLevelOne();
		player = findActorByKind(35);
		controller = player;
		// A saved look is the player's; the figure that the screens show (avatar) wears the
		// player's look, the saved one or the default of its definition.
		if (baseValues != null) {
			applyParams(controller, baseValues);
		}
		setupCanvas(avatar, controller.extraData);
		advanceTime(0);
	}

	/**
	 * startLoading: only the settings at the head of the save (readSettings, after the marker
	 * byte that saveToRecordStore writes first). Without a save the settings stay as they are.
	 */
	public final void loadSettings() {
		try {
			DataInputStream in = openSave();
			readSettings(in);
			in.close();
		} catch (Exception e) {
			// no save to read
		}
	}

	/** The save's record, read from past the marker byte that saveToRecordStore writes first. */
	private final DataInputStream openSave() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("hollywood", false);
		byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
		rs.closeRecordStore();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		in.readByte();
		return in;
	}

	/**
	 * The level's tables, ahead of its page data in the same entry of /Levels.bin: the animation
	 * states' flag bits and play modes (ObjectDef.readPairs), the actor definitions (readFrom; a
	 * base definition comes before the ones built on it), the animation clips their triggers name
	 * (readClips), and the level's effects with their script commands (readEffects).
	 */
	public final void loadTables(DataInputStream stream) throws IOException {
		ObjectDef.readPairs(stream);
		panels = new ObjectDef[stream.readShort()];
		for (int index = 0; index < panels.length; index++) {
			panels[index] = new ObjectDef();
			panels[index].readFrom(stream);
		}
		readClips(stream);
		readEffects(stream);
	}


	/**
	 * Whether the person of the talk (talkPerson) talks to the player: people of type 0 and 1
	 * (requirements column 3) always do, the others once the fame (stats[5]) reaches their column
	 * 9, the value sortCandidates ranks them by.
	 */
	public final boolean meetsRequirement() {
		return requirements[talkPerson][3] < 2 || stats[5] >= requirements[talkPerson][9];
	}

	/** A time in milliseconds (a kind-8 trigger parameter) as whole minutes. */
	public final int minutesOf(int time) {
		return (int) (time / toMillis(0, 0, 1, 0));
	}

	/** Command 11 with a negative first operand: the view centres on the point (x, y) of the level. */
	public final void moveCamera(int target, int kind, int x, int y) {
		centerX = x;
		centerY = y;
		updateView(0, false);
	}

	/** A day's start: no state steps here, so nothing changes. */
	public final void nextAnimStep() {
	}

	/**
	 * The story moves on a chapter, up to the last row of the chapter table (onDialogClosed reads
	 * the row it stands on); startChapter then enters the new chapter's level.
	 */
	public final void nextStep() {
		if (chapter < chapters.length - 1) {
			chapter++;
		}
	}

	/** A person met again (startEntity): the messages say all there is; nothing else follows. */
	public final void notifyEntity(int delay, int person) {
	}

	/** Actor.die: a dead focus item (createItem's flag-0x80 actor) no longer holds back items. */
	public final void onActorDied(Actor actor) {
		if (focusItem == actor) {
			focusItem = null;
		}
	}

	/** Row 27 of the options list: the list closes and the menu under it shows again. */
	public final void onFinish() {
		snapshot = null;
	}

	/**
	 * The fourth value of a record (applyRecord), reported with kind 5. It is reported
	 * nowhere, so nothing is changed here.
	 */
	public final void onProgress2(int kind, int value) {
	}

	/** Screen 19's pick: the notice closes and the clock moves on to a minute after the opening. */
	public final void onSelectEmpty(int index) {
		super.resetInput();
		popCall();
		advanceTime(lastPlayTime + 60000L);
	}

	/** The stat rows of tab 0 are only shown; a pick there changes nothing. */
	public final void onSlotChanged(int slot) {
	}

	/**
	 * The first half of animateTo's step. It updates nothing, so nothing is changed
	 * here.
	 */
	public final void onUpdate2(Object[] args) {
	}


	/** Tab 0 lists stats 1 to 8. */
	public final void openOverviewTab() {
		panelLayout[0] = 8;
		panelLayout[1] = 13;
		panelLayout[2] = 58;
		panelLayout[3] = 204;
		panelLayout[4] = 228;
		panelLayout[5] = 220;
		panelLayout[6] = 58;
		panelLayout[7] = 9;
		panelLayout[8] = 221;
		panelLayout[9] = 12 + fontHeight(3);
		panelLayout[10] = 7109779;
		panelLayout[11] = 13031401;
		panelLayout[12] = 0;
		initListLayout(panelLayout);
	}



	/** Option 2 of handleOptionsInput: the options list, as the title's command 25 opens it. */
	public final void openSettings() {
		applySnapshot(layout);
	}

	/** Tab 3 lists the people met (active cards), in the list the other tabs use. */
	public final void openStatsTab() {
		collectActiveEntries();
		System.arraycopy(layout, 0, panelLayout, 0, 18);
	}

	/** Where the choice's colour stands in the colours of its style; -1 when it is not there. */
	public final int optionPosition(int choice) {
		int[] colours = optionValues[choice & 0xffff];
		for (int i = 0; i < colours.length; i++) {
			if (colours[i] == choice >> 16) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Talk states 1 to 3, under the category's box: the title and the price of the action chosen
	 * in the current category; nothing on the slot that leaves.
	 */
	public final void paintInfo(Surface g) {
		if (isOverflow(talkCategory)) {
			return;
		}
		int choice = chosenActions[talkCategory];
		MainCanvas.drawText(g, talkActionTitles[talkCategory][choice], 3, 6, 292, Graphics.TOP | Graphics.LEFT, 16777215);
		MainCanvas.drawText(g, Integer.toString(talkActions[talkCategory][choice][7]), 3, 234, 292, Graphics.TOP | Graphics.RIGHT, 16770412);
	}

	/** Starts text entry on the name row: the digit keys now type into inputBuffer. */
	public final void pause() {
		paused = true;
		inputActive = true;
	}


	/**
	 * The second person of a job's event (updateEvents): one at random of the others flagged in the
	 * job's mask (column 5 of its row), or the slot's own person when the mask flags no other.
	 */
	public final int pickFlaggedIndex(int entry, int slot) {
		int mask = readStatRow(entry)[5] & ~(1 << slot);
		Vector flagged = new Vector();
		for (int person = 0; person < 32; person++) {
			if ((mask >> person & 1) != 0) {
				flagged.addElement(new Integer(person));
			}
		}
		if (flagged.isEmpty()) {
			return slot;
		}
		return ((Integer) flagged.elementAt(MainCanvas.nextRandomBounded(flagged.size()))).intValue();
	}

	/**
	 * Screen 7 per frame (checkCutscene): the story's text overlay that skipPage opened runs its
	 * clock, which scrollList waits for before FIRE may close it; false once it has closed.
	 */
	public final boolean playCutscene() {
		scrollTimer += (int) MainCanvas.frameDelta;
		return overlayLevel > 0;
	}

	/** Starts a music track as engine event 33 does (SoundPlayer.pendingTrack); -1 (leaveToMenu) stops the music. */
	public final void playMusic(int track) {
		SoundPlayer.releasePlayer();
		SoundPlayer.pendingTrack = track;
	}



	/**
	 * The figure's composed frame gets its def (anchor and size, as buildCompositeImage writes
	 * it), and the name line starts from the current name.
	 */
	public final void prepareScene() {
		colorTable = new short[7];
		inputText = buildLabelText();
	}


	/** Closes the top screen; clearPendingCalls repeats it until none is left. */
	public final void processPending() {
		popCall();
	}



	/** readPrimary: actorRows, the day rows scheduleEvent and applyPendingFlags read (int matrix). */
	public final void readActorRows(DataInputStream stream) throws IOException {
		actorRows = MainCanvas.readIntMatrix(stream);
	}


	/** A section of readSections that nothing writes (as loadExtra's): none read. */
	public final void readLines(DataInputStream stream) throws IOException {
	}

	/** Mirrors writeStageReached. */
	public final void readStageReached(DataInputStream stream) throws IOException {
		stageReached = stream.readInt();
	}

	/** Mirrors saveExtraTwo, which writes nothing. */
	public final void readPlaceholder(DataInputStream stream) throws IOException {
	}

	/** A section of readSections that nothing writes (as loadExtra's): none read. */
	public final void readReserved(DataInputStream stream) throws IOException {
	}

	/**
	 * Called by activateItem for a job of kind 3 and tag 10, with the day's event (or null). It
	 * records nothing, so nothing is changed here.
	 */
	public final void recordScore(TimelineEvent event) {
	}

	/**
	 * After an attempt on a person; what it changed is already kept (cardTable, visitCounts, the
	 * money), and nothing else is recorded.
	 */
	public final void recordVisit() {
	}



	/** After a day is set (setDay) the screen is drawn anew. */
	public final void refreshAll() {
		requestRedraw();
	}

	/**
	 * Called by spendCoins before it takes the amount. The balance is not brought up to date
	 * here, so coins is left as it is.
	 */
	public final void refreshCoins() {
	}

	/** An accepted invitation takes its soft keys down again. */
	public final void refreshEntries() {
		super.popSoftKeys();
	}

	public final void refreshHud() {
		redrawRequested = true;
	}

	/** handleOptionsInput: the list's cursor follows optionIndex, and the screen is redrawn. */
	public final void refreshMenu() {
		layout[14] = layout[13];
		layout[13] = optionIndex;
		redrawRequested = true;
	}

	/**
	 * Rows 28 and 29 of the options list are the two states of one sound row: 28 while sound is
	 * on, 29 while it is off. The other rows (27, back) stay as they are.
	 */
	public final void refreshModes() {
		for (int i = 0; i < optionRows.length; i++) {
			switch (optionRows[i]) {
				case 28:
				case 29:
					optionRows[i] = MainCanvas.soundOn ? 28 : 29;
					break;
				default:
					break;
			}
		}
	}


	/** updateRegions, each frame for every region: the screen is redrawn (as refreshHud asks). */
	public final void refreshRegion(int mode, int region) {
		redrawRequested = true;
	}

	/** An activity has put the player somewhere else: the view goes to it at once. */
	public final void refreshScene() {
		updateCenter(true);
	}

	/** The day's values have changed (startDay, setDay): the screen is drawn anew. */
	public final void refreshStats() {
		requestRedraw();
	}

	/** loadWorld, in a new area: the actors that follow a route (trait 5) take it up again. */
	public final void refreshUnits() {
		for (int k = 0; k < actors.size(); k++) {
			Actor actor = (Actor) actors.elementAt(k);
			if (actor.hasFlag(5)) {
				actor.setMoveMode(2);
			}
		}
	}

	/** The loading screen lets go of its texts and stops repainting on progress. */
	public final void releaseScreen() {
		drawState = 0;
		logLines = null;
	}

	/** How many timeline events of that type are still to come (canContinue). */
	public final int remaining(int type) {
		int count = 0;
		for (int index = 0; index < allEntities.size(); index++) {
			if (type == ((TimelineEvent) allEntities.elementAt(index)).type) {
				count++;
			}
		}
		return count;
	}

	/** Command 6: the actor with that spawnIndex leaves the world, if it is there. */
	public final void removeActor(int id) {
		if (findItem(id) != null) {
			removeItem(findItem(id));
		}
	}



	/** Frees what the state being left no longer holds before the next one loads. */
	public final void requestGc() {
		System.gc();
	}

	/** Engine event 1 (handleAction): the text overlay with string text, as skipPage opens it. */
	public final void requestState(int text) {
		requestState(text, 1);
	}

	/**
	 * Opens the text overlay (screen 7's cutscene, skipPage): string text pages over the state,
	 * which waits (updateState runs only scrollList, drawState draws the lines) until FIRE closes
	 * it on its last page once scrollTimer has run a second (resetMenu).
	 */
	public final void requestState(int text, int level) {
		setText(stringAt(text));
		title = "";
		scrollTimer = 0;
		overlayLevel = level;
	}


	public final void resetCounters() {
		shootingDayId = 0;
		lastAuditionCheck = 0;
	}

	public final void resetDirty() {
		isDirty = false;
	}


	public final void resetFlags() {
		flags = 0;
	}

	/** Leaving for the title (quitToTitle): the pool pickNext draws cards from starts full again. */
	public final void resetLists() {
		cardPool.removeAllElements();
	}

	/** startLoading, before a game: the city screen opens on its first tab. */
	public final void resetMenus() {
		selectedTab = 0;
	}


	/** A panel opens (selectPanel, applyBonus) or engine event 100 comes: back to page mode 0. */
	public final void resetPage() {
		pageMode = 0;
	}

	public final void resetPause() {
		paused = false;
	}

	/**
	 * A new game: one empty row of state per card (the columns of requirements), and no lines yet
	 * for the people met (startEntity takes them from messages, engine event 10 adds them).
	 */
	public final void resetRows() {
		cardTable = new int[requirements.length][15];
		messages = new Vector();
	}

	public final void resetScore() {
		scoreValue = 0;
	}

	/**
	 * A new game: no engine events are queued, the story starts from its first chapter (its
	 * music not played yet, introShown) and none of its messages shown, all misses are left.
	 */
	public final void resetTables() {
		textTable.clear();
		chapter = 0;
		introShown = false;
		messageShown = new boolean[messageIds.length];
		missesLeft = 5;
	}


	/** startLoading, before a game: the view scrolls back to the origin. */
	public final void resetView() {
		scrollX = 0;
		scrollY = 0;
	}

	/**
	 * alignPage: the view goes onto the player's place on screen when onCursor is set and a player
	 * exists, else to the origin.
	 */
	public final void resetView(boolean onCursor) {
		if (onCursor && player != null) {
			scrollX = mixSumArray(player.position);
			scrollY = computeStat(player.position);
			return;
		}
		resetView();
	}

	/**
	 * A type-1 event ends (TimelineEvent.fire has cleared pendingEventId); repeating as the event
	 * had it. Nothing else changes here.
	 */
	public final void runEvent(TimelineEvent event, boolean repeating) {
	}


	/** The frame time when the blinking began. */
	public final void sampleTimer() {
		if (0L == alarmTime) {
			alarmTime = MainCanvas.frameTime;
		}
	}

	/** Mirrors readStageReached: the stage mark up to which the layoutGrid rows have fired. */
	public final void writeStageReached(DataOutputStream stream) throws IOException {
		stream.writeInt(stageReached);
	}

	/**
	 * The last section of writeItems, mirrored by readHeader: title, stats, mark matrix, base
	 * values (none are written as an empty array, which readHeader turns back into null),
	 * difficulty, the weekly time and the message lines.
	 */
	public final void saveState(DataOutputStream stream) throws IOException {
		stream.writeUTF(header);
		MainCanvas.writeIntArray(stream, stats);
		MainCanvas.writeByteMatrix(stream, countHistory);
		MainCanvas.writeIntArray(stream, baseValues != null ? baseValues : new int[0]);
		stream.writeByte(difficulty);
		stream.writeLong(lastWeekTime);
		stream.writeShort(messages.size());
		for (int i = 0; i < messages.size(); i++) {
			stream.writeUTF((String) messages.elementAt(i));
		}
	}

	/** startDay: a coordinate of the day table, in the world's 20.12 fixed point, in whole pixels. */
	public final int scaleCoord(int value) {
		return value >> 12;
	}


	/** Hour slot 4 of updateSchedule: nothing is scheduled for it. */
	public final void scheduleFourthEvent(int now) {
	}


	/**
	 * Screen 15 opened through dispatchAction (engine event 11 with {talk running 1/0, value}, or
	 * queued after the tutorial's chapter 6 with none): the loading screen with nothing to load,
	 * so its prompt shows at once and FIRE closes it (updateLoadingScreen) once waitTicks ran out. A
	 * value is a lesson (the upgrade shop's items 0 to 3 post their item + 1): as enterState's
	 * args[1], it picks the title and text of the screen (screenTitles, screenTexts), and the lesson
	 * is paid and gives what an upgrade gives (startUpgrade).
	 */
	public final void openLessonScreen(Object[] args) {
		logLines = new Vector();
		if (args != null) {
			int lesson = ((Integer) args[1]).intValue();
			loadingTitle = screenTitles[lesson];
			logLines = MainCanvas.wrapText(screenTexts[lesson], 3, 200);
			startUpgrade(lesson - 1);
		}
		logOffset = 0;
		logRows = 256 / MainCanvas.fontHeight(3);
		GameEngine.progress = 1000;
		waitTicks = 500;
		super.pushSoftKeys(-1, -1);
	}



	/**
	 * Called when a type-3 event ends unplayed, with its job (objectIndex): the job leaves
	 * choiceList, so its worker is free for the next (assignRandomJob).
	 */
	public final void selectObject(int job) {
		choiceList.removeElement(new Integer(job));
	}


	/**
	 * Highlights a row of a shop list: [1] is the row and [0] the item it offers, which canAfford
	 * checks. A shop lists its items in order, so both hold the same number.
	 */
	public final void selectShopItem(int[] shop, int item) {
		shop[1] = item;
		shop[0] = item;
	}


	public final void setCurrentMode(byte mode) {
		difficulty = mode;
	}

	public final void setDirty(boolean dirty) {
		isDirty = dirty;
	}


	/**
	 * Engine event 20 starts sequence 1 with the value as its difficulty: difficultyFlag, which the
	 * sequence's events (10, 93) carry plus one.
	 */
	public final void setFlag(int value) {
		difficultyFlag = value;
	}

	/** Engine event 41: the active group becomes value; groupIndex is the row of its id. */
	public final void setLevel(int value) {
		activeGroup = value;
		selectActiveGroup();
	}


	public final void setLocked(boolean locked) {
		focusLocked = locked;
	}

	/** The game's mode (1 while playing; the title's music waits for it). */
	public final void setMode(byte mode) {
		flagB = mode;
	}


	/** A type-2 event pauses (mode 2) while it runs. */
	public final void setPaused(boolean paused) {
		if (paused) {
			modeFlags |= 1 << 2;
		} else {
			deactivateMode(2);
		}
	}

	/** The part of the 0 to 1000 progress scale that the next loading steps spread across. */
	public final void setProgressRange(int start, int end) {
		progressStart = start;
		progressEnd = end;
	}

	/** setActiveState: the running flag that clearRunning clears. */
	public final void setRunning(boolean running) {
		isRunning = running;
	}



	/** The person a day's event is with counts as met (bit 1 of column 4, isEntityNew). */
	public final void setTouched(int person) {
		cardTable[person][4] |= 1;
	}

	/**
	 * The figure of screen 0: made on the first opening, it carries the look values in its
	 * extraData, where loadRowValues later puts each new choice.
	 */
	public final void setupCanvas(Actor actor, int[] values) {
		if (actor == null) {
			actor = new Actor();
			actor.extraData = new int[values.length];
			avatar = actor;
		}
		applyParams(actor, values);
	}

	/** One cursor per choice group, and the place where loadScreen keeps the cursors it opened with. */
	public final void setupLayout() {
		choiceIndex = new int[choiceTable.length];
		currentValues = new int[choiceTable.length];
	}

	/**
	 * State 40, a building's scene: the state's args (a row of the scene table, laid out as a
	 * chapter's) become the level's, and the scene's level starts as a level of its own
	 * (startLevelCurrent) with its player.
	 */
	public final void setupScene() {
		setSelection(nextState, stateArgs);
		startLevelCurrent();
		player = findActorByKind(35);
		controller = player;
	}


	/** Leaving the title: its options list closes and its music stops. */
	public final void showHelp() {
		snapshot = null;
		SoundPlayer.releasePlayer();
	}

	/** Turns the mode on. */
	public final void activateMode(byte mode) {
		modeFlags |= 1 << mode;
	}

	/**
	 * Brings the level's actors into the world from its page data (loadOffsets): every record
	 * for page -1, otherwise the record with that index.
	 */
	public final void showPage(int page) {
		for (int index = 0; index < actorRecordOffsets.length; index++) {
			if (-1 == page || index == page) {
				spawnRecord(index);
			}
		}
	}


	/** Engine event 39 with a value: the line being played is passed over for the next one. */
	public final void skipPhase() {
		incrementSteps();
	}



	/** What entering a stage costs from stats[9]: column 0 of its row of tableRows (loadGraph). */
	public final int stageCost(int stage) {
		return stageParam(stage, 0);
	}

	/** The first cooldown a stage counts down: column 1 of its row of tableRows. */
	public final int stageFirst(int stage) {
		return stageParam(stage, 1);
	}

	/** The last cooldown a stage counts down: column 2 of its row of tableRows. */
	public final int stageLast(int stage) {
		return stageParam(stage, 2);
	}

	/**
	 * A column of a stage's row: loadGraph reads three ints per stage into tableRows, beside the
	 * stage's actors, scores and weights (stageActorIds, stageActorScores, stageWeights).
	 */
	public final int stageParam(int stage, int column) {
		return tableRows[stage][column];
	}

	/**
	 * What an activity at an object (Actor.tickActivity) costs and gives, by the object's rule and
	 * values: refused, with the message that the money is short (25, as the appearance screen's
	 * objects show it), when the price is more than the money; otherwise the price is paid, the
	 * rule's stat changes by the gain up to the rule's limit (-1 none), and the clock moves on by
	 * the activity's time (ms). The values [3] and [6] of the object (value3, value6) are not read
	 * here.
	 */
	public final boolean startEvent(int stat, int limit, int gain, int value3, int price, int time, int value6) {
		if (!hasEnough(stat, price)) {
			dispatchAction(1, new Object[]{new Integer(25), new Integer(0)});
			return false;
		}
		addStatChange(9, -price, 0, -1);
		addStatChange(stat, gain, 0, limit);
		showRewards();
		advanceTime((long) time);
		return true;
	}

	/** The last step of startLoading, after settings, menus and view: the game starts at the title. */
	public final void startGame() {
		enterState(17, null);
	}

	/**
	 * After a state's set-up: the resources still referenced are loaded across the progress range
	 * the set-up left (setProgressRange), then the loading screen shows its prompt.
	 */
	public final void startLoad(boolean showProgress) {
		MainCanvas.loadAll(showProgress, progressStart, progressEnd);
		onProgress(1000);
	}

	/**
	 * Entering a building (Actor.tickEnterPrompt): row pendingScene of the scene table holds the
	 * args of the state that plays it (40, a building's scene; 55, the world), with its loading
	 * screen.
	 */
	public final void startScene() {
		enterState(scenes[pendingScene][0], scenes[pendingScene]);
	}

	/**
	 * Opens the loading screen (screen 15) with a title and a text; its bar starts at 0 and
	 * onProgress repaints it while drawState is set. Loads may nest: only the outermost opens the
	 * screen, and endNesting closes it when the outermost ends.
	 */
	public final void startScreen(String title, String text) {
		if (drawState++ > 0) {
			return;
		}
		loadingTitle = title;
		logLines = MainCanvas.wrapText(text, 3, 200);
		logOffset = 0;
		logRows = 256 / MainCanvas.fontHeight(3);
		GameEngine.progress = 0;
		waitTicks = 500;
		loading = true;
		actionStack.push(new Object[]{new Integer(15), new Integer(actionFlags[15]), null});
		super.pushSoftKeys(-1, -1);
	}


	/**
	 * Pays for the upgrade shop's item (an upgrade at the shop, a lesson on its screen 15), counts it
	 * as bought and raises the attribute it trains.
	 */
	public final void startUpgrade(int item) {
		stats[9] -= shopPrices[item];
		upgradeLevels[3][item]++;
		adjustAttribute(1 + item % 4, shopAmounts[3][item]);
	}

	/** An actor's sound ends with it (Actor.releaseSound): the player stops if it plays that track. */
	public final void stopSound(byte track, boolean fade, int delay, Actor actor) {
		if (SoundPlayer.currentTrack == track) {
			SoundPlayer.releasePlayer();
		}
	}

	/**
	 * Ends text entry: the pending character is taken and the text becomes the answer in footer,
	 * which may be empty.
	 */
	public final void submitInput() {
		commitChar();
		footer = inputBuffer.toString();
		paused = false;
	}

	/** The line table the actors of a kind speak from, -1 when none does. */
	public final int tableIndexFor(byte kind) {
		for (int table = 0; table < lineKinds[lineSet].length; table++) {
			if (kind == lineKinds[lineSet][table]) {
				return table;
			}
		}
		return -1;
	}

	/** Where the search for other lines of a table starts (fillRandomSet): one of its lines. */
	public final int tableRows(int row) {
		return 3 * MainCanvas.nextRandomBounded(lineTables[dayIndexCopy][row].length / 3);
	}


	/** Leaving state 40 gives back what its level took, as leaving the world does. */
	public final void teardownScene() {
		unloadScene();
	}


	/** A row's time (its [1], in seconds, as scheduleMessage writes message rows) in milliseconds. */
	public final long timeOfSlot(int seconds) {
		return secondsToMillis(seconds);
	}





	/** visitActor while tracking is on: the view centres on the visited actor (as moveCamera). */
	public final void trackActor(Actor actor) {
		actor.fillPosition(Actor.tmpScreen, 1);
		centerX = Actor.tmpScreen[0];
		centerY = Actor.tmpScreen[1];
		updateView(0, false);
	}

	/** Pays for the row and adds its amount to the attribute it trades in. */
	public final void trade(int row) {
		stats[9] -= shopPrices[row];
		upgradeLevels[currentShop[2]][row]++;
		adjustAttribute(shopGoods[currentShop[2]][row], shopAmounts[currentShop[2]][row]);
	}

	/** Leaving state 55: the references the level and its resource group took are given back. */
	public final void unloadScene() {
		board.releaseLoadedSections();
		for (int index = 0; index < groups[flagA].length; index++) {
			MainCanvas.releaseResource(groups[flagA][index]);
		}
	}



	/** The day of a time, counted as advanceTime counts dayIndex (days start at 08:00). */
	public final static int dateDay(long time) {
		return dayOf(Math.max(0L, time - 28800000L), 0);
	}

	/** The month (from 0) of a time, counted as advanceTime counts hourIndex. */
	public final static int dateMonth(long time) {
		return monthIndex(Math.max(0L, time - 28800000L));
	}



	/** Screen 6, an object's action (Actor kind 54 waits for it): FIRE or a soft key ends it. */
	public final void updateActionScreen(int delta) {
		if (MainCanvas.wasGameActionPressed(FIRE) || MainCanvas.wasKeyPressed(-6) || MainCanvas.wasKeyPressed(-7)) {
			super.resetInput();
			actionStack.pop();
		}
	}

	/**
	 * Centres the view (updateView) on the player, the actor of kind 35, kept inside the level;
	 * with reset the view is set even when it has not moved.
	 */
	public final void updateCenter(boolean reset) {
		Actor hero = findActorByKind(35);
		if (hero != null && board != null) {
			hero.fillPosition(Actor.tmpScreen, 1);
			centerX = Math.max(120, Math.min(Actor.tmpScreen[0], board.mapWidth * (board.cellWidth >> 16) - 120));
			centerY = Math.max(160, Math.min(Actor.tmpScreen[1], board.mapHeight * (board.cellHeight >> 16) - 160));
		}
		updateView(0, !reset);
	}


	/**
	 * Screen 3, resting: -6 or FIRE closes it and moves the clock on to clockMs; -7 closes it
	 * without resting. RIGHT moves clockMs ten minutes later, up to the next event and three hours
	 * after now; LEFT ten minutes earlier, down to now.
	 */
	public final void updateRest(int delta) {
		if (MainCanvas.wasKeyPressed(-6) || MainCanvas.wasGameActionPressed(FIRE)) {
			super.resetInput();
			popCall();
			advanceTime(clockMs - currentTime);
		} else if (MainCanvas.wasKeyPressed(-7)) {
			super.resetInput();
			popCall();
		} else if (MainCanvas.wasGameActionPressed(RIGHT)) {
			clockMs = Math.min(Math.min(clockMs + 600000L, nextEventTime()), currentTime + 10800000L);
		} else if (MainCanvas.wasGameActionPressed(LEFT)) {
			clockMs = Math.max(clockMs - 600000L, currentTime);
		}
	}


	/**
	 * Screen 12 per frame: the stats panel slides up into its place (listDrop falls from its
	 * height, listHeight, to 0 as listScroll counts the time up), then shows its prompt (listCursor
	 * 1); FIRE or a soft key applies the changes it lists to the stats (applyDeltas) and closes it.
	 * It took no soft keys, so it gives none back.
	 */
	public final void updateStatsPanel(int delta) {
		if (listDrop > 0) {
			listScroll += delta;
			listDrop = Math.max(0, listHeight - listScroll / 4);
			return;
		}
		listCursor = 1;
		if (MainCanvas.wasGameActionPressed(FIRE) || MainCanvas.wasKeyPressed(-6) || MainCanvas.wasKeyPressed(-7)) {
			super.resetInput();
			actionStack.pop();
			applyDeltas(listPayload);
		}
	}

	/** State 40 per frame: the scene's actors run as the world's do. */
	public final void updateLogic(int delta) {
		moveSelection(delta);
	}

	/**
	 * Screen 19, a closed place: UP/DOWN scroll its text, FIRE (through the list pick) or -6 waits
	 * until it opens, -7 or -8 closes the notice.
	 */
	public final void updateClosedNotice() {
		reloadStats();
		if (MainCanvas.wasKeyPressed(-6)) {
			onSelectEmpty(panelLayout[13]);
		} else if (MainCanvas.wasKeyPressed(-7) || MainCanvas.wasKeyPressed(-8)) {
			super.resetInput();
			popCall();
		}
	}

	/** Screen 16 per frame: FIRE, key 0, the clear key or the soft key closes the map. */
	public final void updateMapScreen(int delta) {
		if (MainCanvas.wasGameActionPressed(FIRE) || MainCanvas.wasKeyPressed(KEY_NUM0) || MainCanvas.wasKeyPressed(-8) || MainCanvas.wasKeyPressed(-6)) {
			super.resetInput();
			popCall();
		}
	}

	/**
	 * Screen 15, the loading screen: once everything is loaded and a short wait has passed, FIRE
	 * (bit 0x20 of keyState) closes it.
	 */
	public final void updateLoadingScreen(int delta) {
		waitTicks -= delta;
		keyState = MainCanvas.wasGameActionPressed(FIRE) ? 0x20 : 0;
		if (GameEngine.progress >= 1000 && canSkip()) {
			closeLoading();
		}
	}






	/** Keeps the selected entry inside the visible window; a paged list scrolls a page at a time. */
	public final void updateScroll(int[] list, int[] filter) {
		if (list[16] <= 0) {
			return;
		}
		if ((list[12] & 1) != 0) {
			list[15] = list[13] / list[16] * list[16];
		} else if (list[13] < list[15]) {
			list[15] = list[13];
		} else if (list[13] >= list[15] + list[16]) {
			list[15] = list[13] - list[16] + 1;
		}
	}



	/**
	 * Using a tool on an object: the activity's price and rule are taken as startEvent takes them,
	 * and its time (ms) is returned for the use to count down while the clock runs; -1 when
	 * refused.
	 */
	public final int useDuration(Actor target) {
		ObjectDef def = target.template;
		if (!startEvent(def.rules[0][0], def.rules[0][1], def.stats[1], def.stats[3], def.stats[4], 0, def.stats[6])) {
			return -1;
		}
		return def.stats[5];
	}

	/** assignRandomJob: appends the row index as an Integer. */
	public final void vectorAdd(Vector vector, int value) {
		vector.addElement(new Integer(value));
	}

	/** Mirrors readRecords: the flag, then column 5 of every record as a byte, with no count. */
	public final void writeRecords(DataOutputStream stream) throws IOException {
		stream.writeBoolean(recordsEnabled);
		for (int i = 0; i < records.length; i++) {
			stream.writeByte(records[i][5]);
		}
	}

	/** Mirrors readStats: every statValues entry, then as many statBase entries. */
	public final void writeStatValues(DataOutputStream stream) throws IOException {
		for (int k = 0; k < statValues.length; k++) {
			stream.writeInt(statValues[k]);
		}
		for (int k = 0; k < statValues.length; k++) {
			stream.writeInt(statBase[k]);
		}
	}

	/** First section of writeSectionsA, mirrored by readAttributes. */
	public final void writeAttributes(DataOutputStream stream) throws IOException {
		MainCanvas.writeIntMatrix(stream, cardTable);
	}

	/** Mirrors readOptions. */
	public final void writeOptions(DataOutputStream stream) throws IOException {
		stream.writeBoolean(blinkFlag);
		stream.writeBoolean(hasFinished);
	}

	/** The clock comes first in writeItems; readSavedTime reads it back. */
	public final void writeStartTime(DataOutputStream stream) throws IOException {
		stream.writeLong(currentTime);
	}

	/** The start of the 365-day year the time falls in. */
	public final static long yearStart(long time) {
		return time - time % toMillis(365, 0, 0, 0);
	}


	/**
	 * State 55 per frame: while no screen is open the world's actors run their logic (the player
	 * walks with the arrows), the clock and the schedule run, and the view follows the player.
	 */
	public final void moveSelection(int delta) {
		if (hasOpenDialog()) {
			return;
		}
		// The left soft key, which paintStatus labels with the organizer's icon, opens it.
		if (MainCanvas.wasKeyPressed(-6)) {
			openDialog(0, 0);
		}
		for (int index = 0; index < actors.size(); index++) {
			((Actor) actors.elementAt(index)).update(delta);
		}
		advanceTime(delta);
		updateSchedule(delta);
		updateCenter(false);
	}



	/**
	 * A sprite at (x, y) in one of three looks: 0 plain, 1 lit (a pixel higher, as the blinking
	 * prompts are), 2 under others or not to be pressed (plain). drawStack's frames and Actor's
	 * key icons (drawLabel, drawSpeedGauge).
	 */
	public final void drawSprite(Surface g, int x, int y, int sprite, int style) {
		MainCanvas.drawSprite(g, sprite, x, y - (1 == style ? 1 : 0));
	}

	/**
	 * closeOffer's follow-up of an offer, the delay given in clock ticks. Nothing
	 * follows, so nothing is scheduled here.
	 */
	public final void scheduleEvent(int delay) {
	}


	/**
	 * createItem: an item whose def has flag 0x80 becomes the focus and takes the cached rules, when
	 * there are any.
	 */
	public final void initUnitStatsFrom(Actor item, int[][] rules) {
		if (rules != null) {
			item.template.rules = rules;
		}
	}

	/** startDay: the view's place on the screen (applyViewport clips to it). */
	public final void setHudPos(int x, int y) {
		viewX = x;
		viewY = y;
	}


	/**
	 * A finished stage (finishStage): message result (14 to 17) shows, its text given the level,
	 * the bonus and the stage's value.
	 */
	public final void openResult(int result, int level, int bonus, int value, int e, long f, int g) {
		dispatchAction(1, new Object[]{new Integer(result), new Integer(0), null, new Object[]{new Integer(level), new Integer(bonus), new Integer(value)}});
	}


	/** loadWorld: the actor is put at the point at once, as createItem puts a new item (warpTo). */
	public final void placeActor(Actor actor, int[] point) {
		actor.warpTo(point);
	}

}
