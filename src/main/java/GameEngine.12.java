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
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class GameEngine extends MainCanvas {
    public static int frameCounter;
    public static int cameraX;
    public static int cameraY;
    public static int viewX;
    public static int viewY;
    public static boolean paused;
    public static int keyPressed;
    /**
     * Bit 0x20 is the key bit that canSkip tests.
     */
    public static int keyState;
    /**
     * Element [1] indexes levelNames for the loading title.
     */
    public static int[] levelInfo;
    public static Vector actors;
    public static Actor playerActor;
    public static final int[] LEVEL_ORDER;
    public static int[][] grid;
    public static int[] statValues;
    public static int[] statBase;
    public static int tick;
    public static byte[] mapData;
    public static int[] scores;
    public static String[] messages;
    public static byte difficulty;
    public static int turn;
    public static Vector events;
    public static byte gameMode;
    public static Sprite iconSprite;
    public static int[][][] layers;
    public static int[][] spawnPoints;
    public static short[][][] worldFrames;
    public static Sprite tileSprite;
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
    /**
     * Loading progress on a 0 to 1000 scale; below 1000 a bar is drawn, at 1000 a prompt replaces
     * it.
     */
    public int progress;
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
    public static int[] flags;
    public static int[] savedFlags;
    public static boolean flagsChanged;
    public static int lastArea;
    public static LoadTask loadTask;
    public static byte[] requiredCounts;
    /**
     * The sub-range of the 0 to 1000 progress scale that loadWorld spreads its steps across; a
     * reload uses the bounds the caller set.
     */
    public int progressStart;
    public int progressEnd;
    public int[][] itemStats;
    public String[] itemNames;
    public int[][] attributes;
    public Vector listEntries;
    public boolean showDetail;
    public int[] detailList;
    public int[] entryFlags;
    public static int[] tabIcons;
    public static int[] tabColors;
    public int selectedTab;
    public Vector headerLines;
    public Vector descriptionLines;
    /**
     * One row per area, holding three ints per option: item id at offset 0 and caption text id at
     * offset 2.
     */
    public int[][] buildOptions;
    public int buildIndex;
    public boolean autoBuild;
    public int[] cityData = new int[16];
    public int posX = -3;
    public int posY = 7;
    public int[] counters = new int[3];
    /**
     * List descriptor with 18 slots, laid out as described at drawList.
     */
    public int[] mainList = new int[18];
    public boolean listActive;
    public int productId;
    public int saveCounter;
    public int[] queueHeader;
    public Vector buildQueue;
    public Vector researchQueue;
    public int[][] awards;
    public boolean tutorialDone;
    public static String[][] labels;
    public int detailMode;
    public int selectedItem;
    public int labelSet;
    public Vector offerLines = null;
    public int offerType;
    public int[][] offerData = null;
    public String offerText = null;
    public short[][][][] offerFrames = null;
    public int offerState;
    public long offerTime;
    public int panelState;
    public int hintState;
    public int panelOffsetY;
    public int panelTimer;
    public int panelStyle;
    public Vector panelLines;
    public String[] statNames;
    public int[] statBefore;
    public int[] statLimit;
    public int[] statAfter;
    public Object dialogData;
    public static int[] soundIds;
    public int[] selection = null;
    public static final int[] OFFSETS;
    public Actor targetActor;
    public int targetIndex;
    public Vector targets;
    public long splashTime;
    public Vector splashLines;
    public static final int[][] TILE_TABLE;
    public static int[] bonus;

    /**
     * Fills the background, a left strip of 16 blocks, the optional title, the visible window of
     * log lines, then either the progress bar or a prompt once loading is complete.
     */
    public final void drawLoadingScreen(Painter g) {
        drawBackground(g);
        g.setColor(7968686);
        g.fillRect(7, 0, 30, 320);
        g.setColor(4346460);
        int rowHeight = 21;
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
                MainCanvas.drawString(g, (String) logLines.elementAt(line), 3, 121, 31 + (line - this.logOffset) * lineHeight, 17, 16772823);
            }
        }
        if (1000 > progress) {
            // The bar width scales with progress, e.g. progress 500 gives 226 * 500 / 1000 = 113
            // px filled.
            drawProgressBar(g, 7, 308, 226, 8, 226 * progress / 1000, 4402474, 15588083);
            return;
        }
        MainCanvas.drawString(g, getText(64), 2, 120, 296, 17, 16771151);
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
        // The screen is released before loading is cleared and the parent leaveScreen runs.
        releaseScreen();
        loading = false;
        super.leaveScreen();
    }

    /**
     * data is an Object[] holding the menu int[] at [0], whose [1] is the selected option, and a
     * Vector of header lines at [1]. The header band grows by one font-2 line for every line
     * beyond two, and the lines are spaced evenly within it.
     */
    public final void drawChoiceMenu(Painter g, Object data) {
        int[] menu = (int[]) ((Object[]) data)[0];
        Vector lines = (Vector) ((Object[]) data)[1];
        int font = 2;
        int extraHeight = lines.size() <= 2 ? 0 : MainCanvas.fontHeight(2) * (lines.size() - 2);
        g.setColor(7578054);
        g.fillRect(0, 0, 240, 320);
        g.setColor(6908847);
        g.fillRect(0, 4, 240, 30 + extraHeight);
        int lineHeight = MainCanvas.fontHeight(2);
        int top = 4 + (30 + extraHeight) / (lines.size() + 1);
        for (int line = 0; line < lines.size(); line++) {
            MainCanvas.drawString(g, (String) lines.elementAt(line), 2, 120, top + lineHeight * line, 3, 16770925);
        }
        int[] options = getMenuOptions(menu);
        int itemHeight = 14;
        // Centres the options on y = 177. With 3 options, 177 - 14 = 163, giving 163, 177 and 191.
        // With 4 options, 177 - 28 + 7 = 156, giving 156 to 198 around 177.
        int optionTop = 177 - options.length / 2 * 14 + (options.length % 2 == 0 ? 7 : 0);
        g.setColor(12986647);
        // The highlight bar spans 7 px either side of the selected option's y.
        g.fillRect(0, optionTop + menu[1] * 14 - 7, 240, 14);
        for (int option = 0; option < options.length; option++) {
            MainCanvas.drawString(g, getText(options[option]), 2, 120, optionTop + 14 * option, 3, option == menu[1] ? 16777215 : 0);
        }
        MainCanvas.drawLines(g, MainCanvas.wrapText(getText(64), 3, 229), 3, 119, 302, 33, 16777215);
    }

    /**
     * Keys 40 and 55 first try to advance the story. Chapter 6 after the tutorial queues screen
     * 15. Any other non-zero chapter shows its popup. Chapter 0 shows its popup only on the first
     * pass, tracked by introShown. After that it does not advance. Every key then returns to mode
     * 1 and resumes play.
     */
    public final void onDialogClosed(int key) {
        if (40 == key || 55 == key) {
            int advance = 1;
            if (chapter == 6 && tutorialDone) {
                App.pendingScreen = 15;
            } else if (chapter != 0) {
                showPopup(200, -1, 33, chapters[chapter][4], 0);
            } else if (!introShown) {
                showPopup(200, -1, 33, chapters[chapter][4], 0);
                introShown = true;
            } else {
                advance = 0;
            }
            if (advance != 0) {
                nextStep();
            }
        }
        setMode((byte) 1);
        // Key 55 also makes actor 35 follow the first actor with trait 6 whose kind matches
        // selectedClass. Kind 7 matches any selectedClass of 7 or more.
        if (55 == key) {
            for (int k = 0; k < actors.size(); k++) {
                Actor actor = (Actor) actors.elementAt(k);
                if (actor.hasTrait(6) && (actor.data.kind == selectedClass || actor.data.kind == 7 && selectedClass >= 7)) {
                    findActor(35).follow(actor.index);
                    break;
                }
            }
        }
        resumeGame(true);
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
        super.leaveScreen();
        loadPhase = 3;
        setLoadingText(levelNames[levelInfo[1]], getText(63));
        setProgress(progressStart + range / 20);
        loadLevel(levelFile);
        runLoadTask(loadTask, progressStart + range / 10, progressStart + 2 * range / 3);
        // Actors with trait 8 and the hero are switched to worldFrames, and animation 0 restarts
        // on the new frame set.
        for (int k = 0; k < actors.size(); k++) {
            Actor actor = (Actor) actors.elementAt(k);
            if (actor.hasTrait(8)) {
                actor.frames = worldFrames;
                actor.setAnimation(0, true);
            }
        }
        hero.frames = worldFrames;
        hero.setAnimation(0, true);
        if (playerActor != null) {
            placeActor(playerActor, getSpawnPoint());
        }
        // The overlay is dropped and resources are flushed before the fixed set below is
        // requested.
        MainCanvas.overlay = null;
        MainCanvas.flushResources();
        setProgress(progressStart + 3 * range / 4);
        MainCanvas.requestResource(0);
        MainCanvas.requestResource(29);
        MainCanvas.requestResource(5);
        MainCanvas.requestResource(14);
        MainCanvas.requestResource(1);
        MainCanvas.requestResource(27);
        MainCanvas.requestResource(8);
        MainCanvas.requestResource(16);
        MainCanvas.requestResource(3);
        loadTask = null;
        // Walks all 55 entries of resourceOrder. For each one it calls loadNext until loadedCounts
        // reaches requiredCounts, so each call is expected to raise the count.
        int k = 0;
        do {
            int resource = MainCanvas.resourceOrder[k];
            while (MainCanvas.loadedCounts[resource] < requiredCounts[resource]) {
                MainCanvas.loadNext(resource);
            }
        } while (++k < 55);
        MainCanvas.loadResources(true, progressStart + 3 * range / 4, progressStart + range - 1);
        setupScene();
        // The scene and units are rebuilt only when the area differs from lastArea.
        if (currentArea() != lastArea) {
            refreshScene();
            refreshUnits();
        }
        for (int flag = 0; flag < flags.length; flag++) {
            if (flags[flag] != savedFlags[flag]) {
                flagsChanged = true;
            }
        }
        loadPhase = 0;
        resume();
        progressEnd = 0;
        progressStart = 0;
        // The final refresh is skipped on a reload and left to the caller.
        if (!reload) {
            refresh();
        }
    }

    /**
     * In detail view a panel is titled with the name of the selected entry:
     * listEntries[mainList[13]] is an int[] whose [2] indexes itemNames.
     */
    public final void drawDetailList(Painter g) {
        if (!showDetail) {
            drawList(mainList, g);
            return;
        }
        MainCanvas.drawPanel(g, 15594232, 4754774, 10, 57, 220, 226);
        int[] entry = (int[]) listEntries.elementAt(mainList[13]);
        MainCanvas.drawString(g, itemNames[entry[2]], 3, 15, 66, 6, 16765540);
        drawList(detailList, g);
    }

    /**
     * Same switch as drawDetailList but with a plain panel and no title.
     */
    public final void drawSubList(Painter g) {
        if (!showDetail) {
            drawList(mainList, g);
            return;
        }
        MainCanvas.drawPanel(g, 15594232, 10330245, 10, 57, 220, 224);
        drawList(detailList, g);
    }

    public final void leaveToMenu() {
        // Loads resource 30 across progress 50 to 400 and stops music (-1) before leaving.
        MainCanvas.requestResource(30);
        MainCanvas.loadResources(false, 50, 400);
        playMusic(-1);
        super.leaveScreen();
    }

    /**
     * Writes posX, posY, cityData, buildIndex and autoBuild in that order, and a reader must
     * follow the same order.
     */
    public final void writeCityState(DataOutputStream stream) throws IOException {
        stream.writeInt(posX);
        stream.writeInt(posY);
        MainCanvas.writeIntArray(stream, cityData);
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
    public final void drawCityScreen(Painter g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(9699864);
        g.fillRect(0, 0, 241, 33);
        MainCanvas.drawSprite(g, 3856, 120, 16);
        int tabOffset = 0;
        int background = isModeActive(3) ? tabColors[2] : tabColors[selectedTab];
        g.setColor(background);
        g.fillRect(3, 68, 234, 231);
        drawBorder(g, 0, 32, 240, 288, 3, 16777215, -1, 0);
        g.fillRect(0, 315, 240, 5);
        g.setColor(background);
        g.fillRect(3, 58, 234, 13);
        g.setColor(7043986);
        g.fillRect(3, 35, 234, 23);
        int tab = 0;
        do {
            drawBorder(g, 2 + tab * 43, 34, 43, 24, 1, 16777215, -1, 0);
            g.setColor(tab == selectedTab && !isModeActive(3) ? tabColors[selectedTab] : 7043986);
            // 选中的标签页向下多延伸一个像素
            int raise = tab == selectedTab && !isModeActive(3) ? 1 : 0;
            // Tab 3's fill is one pixel narrower than the others.
            g.fillRect(2 + tab * 43 + 1, 35, 42 + (tab == 3 ? -1 : 0), 22 + raise);
            MainCanvas.drawSprite(g, tabIcons[tab], 23 + tab * 43, 46 + raise);
        } while (++tab < 4);
        for (int line = 0; line < headerLines.size(); line++) {
            MainCanvas.drawString(g, headerLines.elementAt(line).toString(), 2, 120, 64 + line * MainCanvas.fontHeight(2), 3, 16777215);
        }
        g.setColor(background);
        g.fillRect(3, 299, 234, 16);
        MainCanvas.drawSprite(g, 3840, 34, 306);
        MainCanvas.drawString(g, getText(0), 3, 34, 307, 3, 16764006);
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
    public final void drawBuildTab(Painter g) {
        MainCanvas.drawSprite(g, 3844, 32, 116);
        drawBorder(g, 5, 69, 230, 226, 1, 16777215, -1, 0);
        drawItemIcon(g, buildOptions[currentArea()][buildIndex * 3], 32, 81, Integer.MIN_VALUE);
        MainCanvas.drawString(g, itemNames[buildOptions[currentArea()][buildIndex * 3]], 3, 179, 78, 17, 16777215);
        drawBorder(g, 59, 89, 171, 46, 1, 16777215, 12089366, 1);
        for (int line = 0; line < descriptionLines.size(); line++) {
            MainCanvas.drawString(g, descriptionLines.elementAt(line).toString(), 3, 144, 92 + line * MainCanvas.fontHeight(3), 17, 16777215);
        }
        MainCanvas.drawSprite(g, 3859, 179, 147);
        MainCanvas.drawSprite(g, 3841, 118, 282);
        MainCanvas.drawString(g, getText(buildOptions[currentArea()][buildIndex * 3 + 2]), 3, 118, 272, 17, 16777215);
    }

    /**
     * Draws with no hidden-entry filter.
     */
    public final void drawList(int[] list, Painter g) {
        drawList(list, null, g);
    }

    // list: [0]条目数 [13]选中项 [15]首个可见项 [16]可见数量
    public final void drawList(int[] list, int[] hidden, Painter g) {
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
            int barLeft = 0;
            int barRight = 0;
            int barHeight;
            int barTop;
            if ((list[12] & 1) == 0) {
                barHeight = list[16] * list[8] / list[0];
                barTop = list[15] * list[8] / list[0];
            } else {
                int pages = list[0] / list[16] + MainCanvas.sign(list[0] % list[16]);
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
            stream.writeInt((Integer) buildQueue.elementAt(k));
        }
        stream.writeShort(researchQueue.size());
        for (int k = 0; k < researchQueue.size(); k++) {
            stream.writeInt((Integer) researchQueue.elementAt(k));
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
    public final void drawAwards(Painter g) {
        MainCanvas.drawPanel(g, 16777215, 3964934, 0, 0, 240, 35);
        MainCanvas.drawString(g, getText(293), 1, 120, 17, 3, 16777215);
        g.setColor(5287429);
        g.fillRect(0, 35, 240, 285);
        g.setColor(3964934);
        g.fillRect(0, 305, 240, 14);
        MainCanvas.drawString(g, getText(0), 3, 120, 312, 3, 16777215);
        int rightSide = 0;
        for (int k = 0; k < awards.length; k++) {
            if (awards[k][5] != 0 && -1 != awards[k][1]) {
                MainCanvas.drawSprite(g, awards[k][1], 17 + (rightSide != 0 ? 140 : 0), 51);
                g.setColor(3964934);
                g.fillRect(24 - (rightSide != 0 ? 13 : 0), 47, 140, 9);
                MainCanvas.drawString(g, getText(awards[k][0]), 3, 94 - (rightSide != 0 ? 13 : 0), 51, 3, 16777215);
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
        Product product = getProduct(productId);
        if (product != null && resources[1] >= getItemData(product.typeId)[7] && resources[2] >= getItemData(product.typeId)[8] && resources[3] >= getItemData(product.typeId)[9]
                && resources[4] >= getItemData(product.typeId)[10] && resources[5] >= getItemData(product.typeId)[11] && resources[6] >= getItemData(product.typeId)[12] && resources[7] >= getItemData(product.typeId)[13]
                && resources[8] >= getItemData(product.typeId)[14]) {
            affordable = 1;
        } else {
            alertUser(-1);
        }
        showDialog(-1, 31, affordable, 0);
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

    public final void drawItemInfo(Painter g) {
        // The cost is hidden only in detailMode 0 when bit 2 of attribute column 8 is set.
        int hideCost = detailMode == 0 && (attributes[selectedItem][8] & 2) != 0 ? 1 : 0;
        Vector lines = null;
        if (!isUnlocked(selectedItem)) {
            lines = MainCanvas.wrapText(MainCanvas.formatText(getText(169), new Object[]{new Integer(itemStats[selectedItem][6]), new Integer(itemStats[selectedItem][5])}), 3, 195);
        } else if (hideCost != 0) {
            lines = MainCanvas.wrapText(getText(173), 3, 195);
        }
        // Without extra lines the panel starts 50 px lower and is 35 px tall instead of 85.
        int shift = lines != null ? 0 : 50;
        MainCanvas.drawPanel(g, 16777215, 3976744, 23, 225 + shift, 195, 85 - shift);
        MainCanvas.drawString(g, itemNames[selectedItem], 2, 120, 232 + shift, 3, 16770925);
        MainCanvas.drawString(g, getText(148 + itemStats[selectedItem][3]), 3, 120, 241 + shift, 3, 16777215);
        if (hideCost == 0) {
            MainCanvas.drawString(g, MainCanvas.formatText(getText(177), new Object[]{new Integer(itemStats[selectedItem][4])}), 3, 120, 250 + shift, 3, 13487565);
        }
        if (lines != null) {
            for (int line = 0; line < lines.size(); line++) {
                MainCanvas.drawString(g, (String) lines.elementAt(line), 3, 120, 257 + line * MainCanvas.fontHeight(3), 17, 3749688);
            }
            return;
        }
    }

    public final void closeOffer() {
        // Only offer type 0 schedules a follow-up event, one hour (3600000 ms) after passing
        // through scaleTime.
        if (offerType == 0) {
            scheduleEvent((int) scaleTime(3600000L));
        }
        offerLines = null;
        offerText = null;
        super.leaveScreen();
    }

    /**
     * Everything is shifted by panelOffsetY and shifted back at the end. Style 0 is a compact box,
     * and style 1 is taller with panelLines above the rows. Each row shows the name, statBefore,
     * and the signed change to statAfter. For example, 12 to 15 shows +3, 15 to 12 shows -3, and
     * no change shows 0.
     */
    public final void drawStatsPanel(Painter g) {
        g.translate(0, panelOffsetY);
        int font = 3;
        int nameX = 0;
        int valueX = 0;
        int diffX = 0;
        int y = 0;
        int lineHeight = 0;
        int nameColor = 0;
        int valueColor = 0;
        int diffColor = 0;
        switch (panelStyle) {
            case 0:
                MainCanvas.drawPanel(g, 16777215, 4042280, 12, 278, 216, 42);
                drawFrame(g, -1, -1, 16777215, 17, 284, 22, 25);
                font = 3;
                nameX = 44;
                valueX = 196;
                diffX = 222;
                y = 284;
                lineHeight = 9;
                nameColor = 16777215;
                valueColor = 0;
                diffColor = 0;
                // The prompt shows only when hintState is 1.
                if (1 == hintState) {
                    MainCanvas.drawString(g, getText(0), 3, 119, 311, 3, 16771196);
                }
                break;
            case 1:
                MainCanvas.drawPanel(g, 16777215, 4042280, 30, 243, 180, 77);
                MainCanvas.drawLines(g, panelLines, 3, 119, 259, 3, 16777215);
                font = 3;
                nameX = 34;
                valueX = 180;
                diffX = 206;
                y = 276;
                lineHeight = 9;
                nameColor = 16777215;
                valueColor = 0;
                diffColor = 0;
                if (1 == hintState) {
                    MainCanvas.drawString(g, getText(0), 3, 119, 311, 3, 16771196);
                }
                break;
            default:
                break;
        }
        for (int stat = 0; stat < statNames.length; stat++) {
            MainCanvas.drawString(g, statNames[stat], font, nameX, y, 20, nameColor);
            MainCanvas.drawString(g, new Integer(statBefore[stat]).toString(), font, valueX, y, 24, valueColor);
            int diff = statAfter[stat] - statBefore[stat];
            MainCanvas.drawString(g, new StringBuffer().append(diff > 0 ? "+" : "").append(new Integer(diff).toString()).toString(), font,
                    diffX, y, 24, diffColor);
            y += lineHeight;
        }
        g.translate(0, -panelOffsetY);
    }

    public final void drawLoadingText(Painter g) {
        MainCanvas.drawString(g, getText(63), 2, 120, 160, 3, 16777215);
    }

    public final void drawSplash(Painter g) {
        MainCanvas.drawSprite(g, 513, 120, 160);
        for (int line = 0; line < splashLines.size(); line++) {
            MainCanvas.drawString(g, (String) splashLines.elementAt(line), 3, 120, 231 + line * MainCanvas.fontHeight(3), 17, 16770412);
        }
    }

    /**
     * Clips to a 240x320 area at (viewX, viewY) and translates so world point (cameraX, cameraY)
     * lands there. For example, camera (100, 50) with view (0, 0) draws world (100, 50) at the
     * screen origin.
     */
    public final void applyViewport(Painter g) {
        g.setClip(viewX, viewY, 240, 320);
        g.translate(viewX - cameraX, viewY - cameraY);
    }

    /**
     * Returns without storing; for example, 95 + 10 gives 100 and 3 - 5 gives 0.
     */
    public final int clampAttribute(int row, int column, int delta) {
        return Math.max(0, Math.min(attributes[row][column] + delta, 100));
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
        attributes = MainCanvas.readIntMatrix(stream);
    }

    /**
     * Past the last chapter, event 17 starts with no data. Otherwise the chapter's event id comes
     * from column 0, and a copy of the row is passed so the event cannot change the chapters
     * table.
     */
    public final void startChapter() {
        currentChapter = chapter;
        if (currentChapter >= chapters.length) {
            startEvent(17, null);
            return;
        }
        int[] entry = chapters[currentChapter];
        int eventId = entry[0];
        int[] copy = new int[entry.length];
        System.arraycopy(entry, 0, copy, 0, copy.length);
        startEvent(eventId, copy);
    }

    /**
     * labelSet selects the row of labels and index selects the entry.
     */
    public final String getLabel(int index) {
        return labels[labelSet][index];
    }
}
