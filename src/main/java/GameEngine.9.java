/*
 * Runs the game's screen logic on top of MainCanvas: update() reads getState() each frame and
 * hands control to the matching per-screen handler, then opens at most one dialog from
 * pendingDialogs. Most game state lives in static fields shared by every handler: the attribute
 * array, rewards, the open shop with its prices, the active task, the message queue and the tile
 * palette map. Shops follow a fixed sequence: openShop fills currentShop and shopPrices,
 * updateShop reads them each frame until a choice or a cancel closes the dialog, and drawShop only
 * draws while currentShop is set. Tasks, event history and job assignment keep timestamps in
 * seconds taken from gameTime.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

/**
 * Per-screen UI state such as lists, pages, text input and tabs is kept in instance fields, while
 * game state is kept in static fields, so anything static is seen by every instance.
 */
public class GameEngine extends MainCanvas {
    /**
     * Column 0 of row stageIndex is the score advanceStage compares against before moving on to
     * the next stage.
     */
    public static final int[][] stageThresholds;
    public static int lastKeyCode;
    public static int selectedSlot;
    public static int[] selectedSlotData;
    public static int stageIndex;
    public static Vector pendingEvents;
    public static Actor player;
    public static short[] tileBuffer;
    public static byte[] tileFlags;
    /**
     * updateRegions sets this to 60 on the first call where canStartBonus() holds.
     */
    public static long bonusTimer;
    public static int menuCursor;
    public static int menuOffset;
    public static long gameTime;
    public static int[][] spawnTable;
    /**
     * updateShop writes 1 at actionIndex every time a shop selection runs through the purchase
     * switch.
     */
    public static int[] actionDone;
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
    public static int[][] itemGrid;
    /**
     * Each entry is an Object[] of {Integer dialog id, Object[] args}; update() reads element 0,
     * which is the oldest entry, so the stack is drained in FIFO order.
     */
    public static Stack pendingDialogs;
    public static boolean redrawRequested;
    public static String[] nameTable;
    public static boolean[] unlockedFlags;
    public static byte selectedMenu;
    public static int menuCount;
    public static Vector menuItems;
    public static byte menuMode;
    public static boolean menuVisible;
    public static boolean menuLocked;
    public static Animation cursorAnimation;
    /**
     * When this is null, showMessage discards its text.
     */
    public static Vector messageQueue;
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
    public static Animation effectAnimation;
    /**
     * Reward types and shop resources index into this array; index 9 is compared with shop prices,
     * and adjustAttribute keeps each value it changes between 0 and 100.
     */
    public static int[] attributes;
    public static int[] baseColors;
    public static byte difficulty;
    public static byte gameMode;
    public static int playMode;
    public static Vector loadedResources;
    public static byte[] saveData;
    public static int taskId;
    public static int taskTargetId;
    public static int taskFlags;
    public static int taskDelay;
    public static int taskType;
    public static int[] taskParams;
    public static boolean soundEnabled;
    /**
     * updateTask lowers this by a task's penalty and calls endGame(false) once it reaches zero or
     * below.
     */
    public static int missesLeft;
    public static int[][] upgradeLevels;
    /**
     * Bit 0x10 marks an upgrade item as unavailable; openShop clears and sets it again on every
     * opening of shop 3.
     */
    public static int[][] upgradeFlags;
    public static String[] helpTexts;
    public int scrollX;
    public int scrollY;
    public boolean dirty;
    public int pageIndex;
    public boolean savePending;
    public static int[] defaultList;
    public Vector textLines;
    public int lineOffset;
    public int linesPerPage;
    public String inputTitle;
    public static int helpPage;
    public StringBuffer inputBuffer;
    public String inputText;
    public int inputMaxLength;
    public long lastKeyTime;
    public int inputMode;
    public char pendingChar;
    public boolean inputActive;
    public boolean autoSubmit = true;
    public static final int[] keyCodes;
    public static byte soundVolume;
    public static int[][] scoreTable;
    public static int[] bonusValues;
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
     * Each entry is an int[] whose element 1 is a time in seconds; pruneHistory and scheduleEvent
     * read that element.
     */
    public Vector eventHistory;
    /**
     * Entries are int[6] of {unused, time in seconds, kind, target, amount, extra}, appended in
     * time order by scheduleEvent.
     */
    public Vector scheduledEvents;
    /**
     * Starts at -1 so the first selectTab call with any tab id goes past its early return.
     */
    public int currentTab = -1;
    public boolean detailOpen;
    public int[] tabItems;
    public Vector catalogEntries;
    public int[] confirmOptions;
    public Vector confirmEntries;
    public Vector tabEntries;
    public int loadStep;
    public Vector effectQueue;
    public int offsetX = -3;
    public int offsetY = 7;
    public int[][] sliderData;
    /**
     * Each row holds four resource amounts in columns 3 to 6, which describeReward reads.
     */
    public int[][] rewardRows;
    public boolean highlighted;
    /**
     * Per row: 0 job id, 1 status (3 excludes the job), 2 worker type and attribute index, 5 mask
     * bits, 7 to 14 minimum resources with 11 being population, 16 cap on the attribute, 19
     * selection weight.
     */
    public int[][] jobTemplates;
    public int[] workerTypes;
    public String[] workerNames;
    public int[] workerLevels;
    public Vector assignedJobs;
    public static int[][] bonusGrid;
    public static String[][] dialogLines;
    public int dayCount = 0;
    public static int[][] tabDefinitions;
    public static String[][] itemNames;
    public static String[][] itemDescriptions;
    public static int[][][] itemStats;
    public int tabStyle;
    public int selectedTab;
    public int hoverIndex = -1;
    public short[][][] frameCache = null;
    public short frameCount = 0;
    public int cacheSize = 0;
    public int[][] cacheKeys = null;
    public short[][][][] layerCache = null;
    public int listScroll;
    public int listCursor;
    public int listBottom;
    public int listTop;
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

    /**
     * Copies the pending rewards into the argument array of dialog 12 and sets rewardCount to
     * zero, so calling this again shows nothing until new rewards are added.
     */
    public final void showRewards() {
        if (rewardCount == 0) {
            return;
        }
        // These three parallel arrays give the dialog one name, current attribute value and reward
        // amount per row; for example rewards {{2,5}} gives the text getText(105), the value
        // attributes[2] and the amount 5.
        String[] names = new String[rewardCount];
        int[] current = new int[rewardCount];
        int[] amounts = new int[rewardCount];
        for (int index = 0; index < rewardCount; index++) {
            int type = rewards[index][0];
            names[index] = getText(103 + type);
            current[index] = attributes[type];
            amounts[index] = rewards[index][1];
        }
        // Only the first two columns of each row are copied, so the dialog keeps its own values
        // even after rewards is refilled once rewardCount is zero.
        int[][] copies = new int[rewardCount][2];
        for (int index = 0; index < rewardCount; index++) {
            System.arraycopy(rewards[index], 0, copies[index], 0, copies[index].length);
        }
        rewardCount = 0;
        openDialog(12, new Object[]{new Integer(0), "", names, current, amounts, copies});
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
    public final void buildTileIndexMap(ResourcePack pack, int x, int y) {
        LevelData levelData = getLevelData(2);
        Vector colors = new Vector<>();
        Object placeholder = null;
        tileIndexMap = new short[19][][];
        for (int entry = 0; entry < levelData.entries.length; entry++) {
            // Column 1 of each entry is the layer number; it must be below 19 to fit tileIndexMap.
            int layer = levelData.entries[entry][1];
            short[][] frames = MainCanvas.getFrameTable((short) 0, layer);
            // A layer is converted only the first time it appears, so an entry that repeats a
            // layer is skipped.
            if (frames != null && tileIndexMap[layer] == null) {
                tileIndexMap[layer] = new short[frames.length][];
                for (int row = 0; row < frames.length; row++) {
                    tileIndexMap[layer][row] = new short[frames[row].length];
                    for (int col = 0; col < frames[row].length; col++) {
                        int[] color = computeTileColor(baseColors, layer, row, col);
                        tileIndexMap[layer][row][col] = (short) indexOfArray(colors, color);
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
        short paletteBase = MainCanvas.buildPalette(pack, 56, colors, x, y);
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
        openDialog(9, null);
    }

    /**
     * Removes entries that are not pinned and are older than maxAge seconds. For example, with now
     * 10000 and maxAge 3600, an entry stamped 6000 is 4000 seconds old and is removed.
     */
    public final void pruneHistory(int maxAge) {
        int now = toSeconds(gameTime);
        int index = 0;
        while (index < eventHistory.size()) {
            int[] entry = (int[]) eventHistory.elementAt(index);
            if (!isPinned(entry) && now - entry[1] > maxAge) {
                // The index is not advanced after a removal, because removeElementAt shifts the
                // next entry into this slot.
                eventHistory.removeElementAt(index);
                continue;
            }
            index++;
        }
    }

    /**
     * Returns a 9-slot result where slot 4 is the outcome code and slot 8 is the source. The
     * branches are tried in order: 7 when the last turn equals the current turn, 6 when the
     * current turn is not the final one (turnLimit - 1), 3 when taskFlags bit 0x400000 is set, and
     * 1 otherwise.
     */
    public final int[] evaluateTurn(int turnLimit, int source) {
        int[] result = new int[9];
        result[5] = 0;
        result[8] = source;
        if (getLastTurn() == getTurn()) {
            // In playMode 1 the event is logged as 91 with the next day number; otherwise it is
            // logged as 45 with 0.
            logEvent(source, -1, 1 == playMode ? 91 : 45, 0, 1 == playMode ? dayCount + 1 : 0);
            result[4] = 7;
        } else if (getTurn() != turnLimit - 1) {
            result[4] = 6;
            taskTargetId = player.targetId;
        } else if ((taskFlags & 0x400000) != 0) {
            result[4] = 3;
        } else {
            Actor.setMode(2, false);
            player.setFrame(1);
            // Slots 4, 5, 6 and 8 are written again after fillResult, so this branch always
            // returns those values whatever fillResult left in them.
            fillResult(result, 4);
            result[4] = 1;
            result[5] = 0;
            result[6] = 0;
            result[8] = source;
            taskTargetId = player.targetId;
        }
        return result;
    }

    /**
     * args[0] selects both the shop and the help text; the optional args[1] sets the help page,
     * which defaults to 0. Returns {shop, wrapped lines} with the text wrapped at width 205.
     */
    public final Object openHelp(Object[] args) {
        int page = (Integer) args[0];
        if (args.length > 1) {
            helpPage = (Integer) args[1];
        } else {
            helpPage = 0;
        }
        int[] shop = getShop(page);
        Vector lines = MainCanvas.wrapText(helpTexts[page], 2, 205);
        super.setSoftKeys(-1, -1);
        return new Object[]{shop, lines};
    }

    /**
     * Each new event is timed at least 3600 seconds after the last scheduled event, or after the
     * first history entry when nothing is scheduled. For example, with now 5000 and a previous
     * time of 4000, the event gets 7600.
     */
    public final void scheduleEvent(int kind, int target, int amount, int extra) {
        int time = toSeconds(gameTime);
        int[] previous = null;
        if (!this.scheduledEvents.isEmpty()) {
            previous = (int[]) this.scheduledEvents.lastElement();
        } else if (!eventHistory.isEmpty()) {
            previous = (int[]) eventHistory.firstElement();
        }
        // events are spaced at least an hour apart
        if (previous != null) {
            time = Math.max(time, previous[1] + 3600);
        }
        // This local variable refers to the same Vector as the field it shadows.
        Vector scheduledEvents = this.scheduledEvents;
        int[] event = new int[6];
        event[1] = time;
        event[2] = kind;
        event[3] = target;
        event[4] = amount;
        event[5] = extra;
        scheduledEvents.addElement(event);
    }

    /**
     * The args are not read. The progress total and the reset of loadStep come before the loading
     * calls, which run in a fixed order: settings, menus, view, then the game start.
     */
    public final void startLoading(Object[] args) {
        MainCanvas.setProgressTotal(15);
        MainCanvas.configureFrame(false, 50, 400);
        loadStep = 0;
        loadSettings();
        resetMenus();
        resetView();
        startGame();
    }

    /**
     * Picks an eligible job and a free worker of the job's type, assigns the job and records the
     * result in assignedJobs. Returns -1 when no job qualifies or no worker is free. Note that the
     * resource parameters map onto template columns out of order: cloth is checked against column
     * 12 and population against column 11.
     */
    public final int assignRandomJob(int mask, int food, int wood, int stone, int iron, int cloth, int tools, int gold,
            int population) {
        int found = 0;
        int bestWeight = 0;
        Vector candidates = new Vector<>();
        // When random(2) returns 0, every eligible job becomes a candidate; otherwise only the
        // jobs tied at the highest weight remain.
        int anyCandidate = MainCanvas.random(2) != 0 ? 0 : 1;
        for (int index = 0; index < jobTemplates.length; index++) {
            int[] job = jobTemplates[index];
            if (3 != job[1] && (job[5] & mask) != 0 && food >= job[7] && wood >= job[8] && stone >= job[9] && iron >= job[10]
                    && cloth >= job[12] && tools >= job[13] && gold >= job[14] && population >= job[11]
                    && job[16] > attributes[job[2]] && isJobUnlocked(job[0])) {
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
        // The random pick draws from candidate indices into jobTemplates, so jobIndex refers to a
        // template row and not to a job id.
        int jobIndex = (Integer) candidates.elementAt(MainCanvas.random(candidates.size()));
        Vector workers = new Vector<>();
        for (int worker = 0; worker < workerNames.length; worker++) {
            if (workerTypes[worker] == jobTemplates[jobIndex][2] && isWorkerFree(worker)) {
                workers.addElement(new Integer(worker));
            }
        }
        if (workers.isEmpty()) {
            return -1;
        }
        int assigned = assignJob(jobIndex, (Integer) workers.elementAt(MainCanvas.random(workers.size())));
        assignedJobs.addElement(new Integer(assigned));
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
     * Does nothing if the tab is already selected. An open detail view is closed before tabEntries
     * is replaced. An id outside 0 to 3 is still stored as the current tab but opens no content.
     */
    public final void selectTab(int currentTab) {
        if (currentTab == this.currentTab) {
            return;
        }
        if (detailOpen) {
            closeDetail();
        }
        this.currentTab = currentTab;
        tabEntries = new Vector<>();
        switch (this.currentTab) {
            case 0:
                openOverviewTab();
                return;
            case 1:
                openBuildTab();
                return;
            case 2:
                openResearchTab();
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
        listType = (Integer) args[0];
        switch (listType) {
            case 0:
                listTop = 42;
                listBottom = 42;
                listHeader = new Vector<>();
                break;
            case 1:
                listTop = 77;
                listBottom = 77;
                listHeader = MainCanvas.wrapText((String) args[1], 3, 173);
                break;
            // For types other than 0 and 1, listTop, listBottom and listHeader keep the values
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
        creditLines = MainCanvas.wrapText(getText(601), 3, 218);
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

    public final void readState(DataInputStream stream) throws IOException {}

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
                        for (int item = levels.length - 1; item > 0; item--) {
                            selectShopItem(currentShop, item);
                            if (!isAvailable(currentShop[0])) {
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
            player.setAction(2, false);
            player.setFrame(1);
            super.setSoftKeys(9, 0);
            return true;
        }
        openDialog(1, new Object[]{new Integer(88), new Integer(-1)});
        logEvent(0, -1, 15, shopId, -1);
        return false;
    }

    public final void updateShop(int delta) {
        if (currentShop == null) {
            return;
        }
        // The selection is read before the cancel key is checked, so key -7 closes the shop even
        // when a selection was made in the same frame.
        int selection = getShopSelection(delta, currentShop);
        if (MainCanvas.isKeyPressed(-7)) {
            logEvent(0, -1, 15, currentShop[2], -1);
            closeDialog();
            return;
        }
        if (-1 == selection) {
            return;
        }
        // When the price exceeds attributes[9], the purchase is dropped: events 6 and 15 are
        // logged and the shop closes.
        if (shopPrices != null && attributes[9] < shopPrices[selection]) {
            logEvent(1, -1, 6, 25, 0);
            logEvent(0, -1, 15, currentShop[2], -1);
            closeDialog();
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
                        logEvent(1, -1, 6, 18, 0);
                        break;
                    }
                    int costId = 10 + selection + (isUpgraded(10 + selection) ? 4 : 0);
                    if (!isAvailable(selection)) {
                        // An unavailable upgrade returns without closing the shop, so the player
                        // can choose again.
                        return;
                    }
                    // When the matching resource already meets getCost(costId, 1), dialog 54 is
                    // queued with that resource's name, and the upgrade is not started.
                    if (attributes[1 + selection % 4] >= getCost(costId, 1)) {
                        Object[] dialog = new Object[4];
                        dialog[0] = new Integer(54);
                        dialog[1] = new Integer(0);
                        dialog[3] = new Object[]{new String(getText(104 + selection % 4))};
                        pushDialog(1, dialog);
                        logEvent(0, -1, 15, currentShop[2], -1);
                        break;
                    }
                    if (selection <= 3) {
                        logEvent(1, -1, 11, selection + 1, 0);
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
        logEvent(0, -1, 15, currentShop[2], -2);
        closeDialog();
    }

    public final void drawShop(Renderer renderer) {
        if (currentShop != null) {
            drawShopItems(renderer, currentShop);
            drawOverlay(renderer);
        }
    }

    public final long getShopDuration() {
        return duration(0, 0, 10, 0);
    }

    /**
     * Clamps the result to 0 to 100; for example, 95 + 10 gives 100 and 3 - 5 gives 0.
     */
    public final void adjustAttribute(int index, int delta) {
        attributes[index] = Math.max(0, Math.min(100, attributes[index] + delta));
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
                buffer.append(MainCanvas.format(getText(242), new Object[]{Integer.toString(reward[column]), getText(104 + column - 3)}));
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
            super.repaintScreen();
        }
        if (stageIndex < 3) {
            return false;
        }
        return true;
    }

    /**
     * A linear search returning the first matching index, or -1; every element of tabEntries must
     * be an Integer.
     */
    public final int indexOfTabEntry(int value) {
        for (int index = 0; index < tabEntries.size(); index++) {
            if (value == ((Integer) tabEntries.elementAt(index)).intValue()) {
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
    public final void drawTabs(Renderer renderer) {
        int tabCount = tabDefinitions.length + 1;
        int tabWidth = 236 / tabCount;
        for (int tab = 0; tab < tabCount; tab++) {
            int textColor = 16777215;
            int fillColor = 9133737;
            if (tab == selectedTab) {
                if (1 == tabStyle) {
                    textColor = 16776960;
                } else {
                    textColor = 16776960;
                }
                fillColor = 10252218;
            }
            renderer.setColor(fillColor);
            renderer.fillRect(2 + tab * tabWidth + 1, 253, tabWidth - 2, 9);
            MainCanvas.drawString(renderer, getTabLabel(tab), 3, 2 + tab * tabWidth + tabWidth / 2 + 1, 257, 3, textColor);
        }
    }

    public final void update(int delta) {
        // The flag is cleared before the handlers run, so only requests made during this frame
        // remain set afterwards.
        redrawRequested = false;
        switch (getState()) {
            case 0:
                updateMainMenu(delta);
                break;
            case 1:
            case 13:
                updateMenu(delta);
                break;
            case 2:
                updateTabs(delta);
                break;
            case 3:
                updateHelp(delta);
                break;
            case 4:
                updateDialog(delta, getDialogData());
                break;
            case 5:
                updateShop(delta);
                break;
            case 6:
                updateCards(delta);
                break;
            case 7:
                {
                    checkCutscene(delta);
                    break;
                }
            case 8:
                updateRanking(delta);
                break;
            case 9:
                updateList(delta);
                break;
            case 10:
                updatePause(delta);
                break;
            case 11:
                updateBrowse(delta);
                break;
            case 12:
                updateLevelSelect(delta);
                break;
            case 14:
                updateInfo(delta);
                break;
            case 15:
                updateOptions(delta);
                break;
            case 16:
                updateMusic(delta);
                break;
            case 17:
                updatePages(delta);
                break;
            case 18:
                updatePassword(delta);
                break;
            case 19:
                updateMainInit();
                break;
            case 20:
                updateLanguage(delta);
                break;
            default:
                break;
        }
        // At most one queued dialog opens per frame. If canOpenDialog rejects the oldest entry, it
        // stays at the head and blocks the entries behind it.
        if (pendingDialogs.empty()) {
            return;
        }
        // each queued entry holds a dialog id and its arguments
        Object[] pending = (Object[]) pendingDialogs.elementAt(0);
        int dialogId = (Integer) pending[0];
        if (canOpenDialog(dialogId)) {
            openDialog(dialogId, (Object[]) pending[1]);
            pendingDialogs.removeElementAt(0);
        }
    }

    /**
     * Acts only while a menu is selected and visible. Key -7 or -8 closes the dialog when soft key
     * 0 is 1, and processing continues after that.
     */
    public final void updateMenu(int delta) {
        if (selectedMenu != -1 && menuVisible) {
            if (MainCanvas.softKeys[0] == 1 && (MainCanvas.isKeyPressed(-7) || MainCanvas.isKeyPressed(-8))) {
                super.clearKeys();
                closeDialog();
            }
            // The confirm path runs when key -6 is pressed while soft key 1 is 0, 4 or 10, or when
            // action 8 or 6 is pressed; action 6 passes false as the second argument. Otherwise
            // action 1 calls confirmMenu(false, false).
            if ((MainCanvas.softKeys[1] != 0 && MainCanvas.softKeys[1] != 4 && MainCanvas.softKeys[1] != 10 || !MainCanvas.isKeyPressed(-6))
                    && !MainCanvas.isActionPressed(8) && !MainCanvas.isActionPressed(6)) {
                if (MainCanvas.isActionPressed(1) && confirmMenu(false, false)) {
                    super.clearKeys();
                }
            } else if (confirmMenu(true, !MainCanvas.isActionPressed(6))) {
                super.clearKeys();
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
        int pending = 0;
        int outcome;
        if (findActor(taskTargetId) == null) {
            outcome = 1;
        } else if (player != null && 4 == (player.stateFlags & 4)) {
            outcome = 2;
        } else {
            outcome = checkTask(delta, taskType, taskParams);
        }
        if (1 == outcome) {
            logEvent(0, -1, 2, taskId, 0);
        } else {
            if (2 != outcome) {
                return;
            }
            logEvent(0, -1, 3, taskId, 0);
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
                return checkEscortTask(delta, params);
            default:
                return 0;
        }
    }

    /**
     * Key -8 or -7 closes the list; otherwise the extended list is used when available, and
     * defaultList when it is not.
     */
    public final void updateList(int delta) {
        if (!MainCanvas.isKeyPressed(-8) && !MainCanvas.isKeyPressed(-7)) {
            if (hasExtendedList()) {
                updateSelection(getExtendedList(), delta);
                return;
            }
            updateSelection(defaultList, delta);
            return;
        }
        closeDialog();
    }

    /**
     * linesPerPage must not be zero, because it is used as a divisor. A close key does not return,
     * so paging still runs in the same frame.
     */
    public final void updatePages(int delta) {
        if (MainCanvas.isKeyPressed(-7) || MainCanvas.isKeyPressed(-8)) {
            closeDialog();
        }
        if (MainCanvas.isActionPressed(1)) {
            // Going back snaps to a page boundary one page earlier. For example, with 5 lines per
            // page, offset 10 becomes 5 and offset 3 becomes 0.
            lineOffset = Math.max(0, linesPerPage * (lineOffset / linesPerPage - 1));
            if (lineOffset + linesPerPage < textLines.size()) {
                super.setSoftKey(1, 4);
                return;
            }
        } else if (MainCanvas.isActionPressed(6) || MainCanvas.isActionPressed(8) || MainCanvas.isKeyPressed(-6)) {
            // Moves forward only when a line exists beyond the current page, and hides soft key 1
            // once the new page is the last one.
            int nextOffset = lineOffset + linesPerPage < textLines.size() ? lineOffset + linesPerPage : lineOffset;
            if (nextOffset + linesPerPage >= textLines.size()) {
                super.setSoftKey(1, -1);
            }
            if (nextOffset != lineOffset) {
                lineOffset = nextOffset;
            }
        }
    }

    public final void updateTextInput() {
        if (!inputActive) {
            return;
        }
        // Actions 8, 1 and 6 commit the character only when key 53, 50 or 56 respectively is not
        // pressed in the same frame.
        if (MainCanvas.isActionPressed(8) && !MainCanvas.isKeyPressed(53) || MainCanvas.isActionPressed(1) && !MainCanvas.isKeyPressed(50)
                || MainCanvas.isActionPressed(6) && !MainCanvas.isKeyPressed(56)) {
            commitChar();
            if (autoSubmit) {
                submitInput();
            }
        } else if (MainCanvas.isKeyPressed(-7) || MainCanvas.isKeyPressed(-8)) {
            // clear the pending character first, else delete the last one
            if (pendingChar != '\0') {
                pendingChar = '\0';
            } else if (inputBuffer.length() > 0) {
                inputText = inputBuffer.toString();
                inputText = inputText.substring(0, inputText.length() - 1);
                inputBuffer = new StringBuffer(inputText);
            }
        }
        // After 1000 ms without a key since lastKeyTime, the pending character is committed
        // automatically.
        if ((int) (super.currentTime() - lastKeyTime) >= 1000) {
            commitChar();
        }
    }

    /**
     * The confirm layer 2 takes priority and captures all input until action 8 or key -7 or -6
     * closes it. Actions 2 and 5 move between tabs, clamped to 0 to 3. When the tab does not
     * change, for example at an edge, the current tab's update runs instead.
     */
    public final void updateTabs(int delta) {
        if (isConfirming(2)) {
            if (!MainCanvas.isActionPressed(8) && !MainCanvas.isKeyPressed(-7) && !MainCanvas.isKeyPressed(-6)) {
                updateSelection(confirmOptions, delta);
                return;
            }
            confirmEntries = null;
            closeConfirm(2);
            super.clearKeys();
            return;
        }
        int tabKey = !MainCanvas.isActionPressed(2) && !MainCanvas.isActionPressed(5) ? 0 : 1;
        // With detail open, any exit key or tab key closes the detail; only a tab key then
        // continues on to the tab switch.
        if (detailOpen) {
            if (!MainCanvas.isActionPressed(8) && !MainCanvas.isKeyPressed(-8) && !MainCanvas.isKeyPressed(-7) && tabKey == 0) {
                // Key -6 closes the whole dialog when soft key 1 is 18; otherwise the detail view
                // gets the tab's own update.
                if (MainCanvas.isKeyPressed(-6) && 18 == MainCanvas.softKeys[1]) {
                    super.clearKeys();
                    closeDialog();
                } else {
                    switch (this.currentTab) {
                        case 0:
                            updateOverviewTab(delta);
                            break;
                        case 1:
                            updateBuildTab(delta);
                            break;
                        case 2:
                            updateResearchTab(delta);
                            break;
                        case 3:
                            updateStatsTab(delta);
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
        if (MainCanvas.isActionPressed(2)) {
            // Starting from -1, this also gives 0, so the first press selects tab 0.
            targetTab = Math.max(0, this.currentTab - 1);
        } else if (MainCanvas.isActionPressed(5)) {
            targetTab = Math.min(this.currentTab + 1, 3);
        } else if (MainCanvas.isKeyPressed(-7) || MainCanvas.isKeyPressed(-6) || MainCanvas.isKeyPressed(-8)) {
            super.clearKeys();
            closeDialog();
            return;
        }
        if (targetTab != this.currentTab) {
            selectTab(targetTab);
            return;
        }
        switch (this.currentTab) {
            case 0:
                updateOverviewTab(delta);
                return;
            case 1:
                updateBuildTab(delta);
                return;
            case 2:
                updateResearchTab(delta);
                return;
            case 3:
                updateStatsTab(delta);
                return;
            default:
                return;
        }
    }
}
