/*
 * Keeps several screens of a full-screen 128×128 canvas: goals, an info page, a training flow and
 * a timed rank round. Goals are read from a stream with their reached bits saved separately,
 * checked against the shared static stats array, and reported through queued commands that open a
 * goal dialog. Training reads its tables from a stream, then moves through steps 0 to 3: choose a
 * type, choose an option, then show a wrapped result that changes stats and per-character
 * counters. The rank round picks an unused target from a group, counts a timer down and scores,
 * with one retry in the inactive case. Load order matters: readGoals runs before readGoalState and
 * clearGoals, and characterData must exist before readTables.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that also implements Runnable; the fields below hold separate state for each of the
 * screens handled here, and several are static so other code can read them.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    public int screenState;
    public int screenParam = 0;
    public int screenTimer = 0;
    public static long startTime;
    public static int tickCount;
    public static String[] labels = new String[2];
    public long lastEventTime = 0L;
    public Stack stateStack = new Stack();
    // quarter-wave sine table in 16.16 fixed point
    private static final int[] SINE_TABLE = {0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020, 30893, 33692, 36409,
            39039, 41575, 44011, 46340, 48558, 50660, 52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571,
            64276, 64826, 65220, 65457, 65536};
    public int[][] slotInfo;
    public int[][][] layoutData;
    public short[][] itemData;
    public int focusIndex = 0;
    public final byte[] directionFlags = {0, 0, 0, 1, 1, 1, 1, 0};
    public int selectedIndex = -1;
    public int menuCursor;
    public static MIDlet midlet;
    public static int lastKey;
    public static int pressedKeys;
    public int speedLevel = 2;
    public static GameScreen instance;
    public int scrollX = 0;
    public int scrollY = 0;
    public int viewIndex;
    public static int tileSize = 16;
    public int pendingMode = 16;
    public int[] highlight = null;
    public int yOffset;
    private Stack paramStack = new Stack();
    private int pendingState = -1;
    /**
     * Shared counters: indexes 1 to 3 are checked by describeItem and the goal stats view, 2 and 3
     * by canAfford, and 4 is the amount that training options cost.
     */
    public static int[] stats;
    public byte miniGameIndex = -1;
    public int[][] cellGrid;
    public boolean flagged = false;
    public byte direction;
    public int animFrame = 0;
    public static short[] clipRect = new short[4];
    public short[][] frameSets;
    public int[][] positions;
    public static int soundLevel = 1;
    public static int vibrateLevel;
    private static int loadStep = 0;
    public int[][] characterData;
    public String[] characterNames;
    public int[][] characterState;
    public int[] unlockedItems;
    public int menuIndex;
    public int[] menuItems;
    public int[] listLayout = new int[18];
    public int activeEntry;
    public int backupEntry;
    public int viewportY;
    private int savedX;
    private int savedY;
    public short[][] goals;
    public boolean goalsSeen;
    public static int goalViewMessage = 0;
    public static int goalViewStats = 1;
    public static int goalViewRequirement = 2;
    public int goalIndex;
    public Vector goalLines;
    public int goalView;
    private Vector infoLines;
    private Vector infoFooter;
    /**
     * One byte per training type: the cap on successful trainings for each option of that type,
     * compared with trainingCounts.
     */
    public static byte[][] trainingLimits;
    public static String[] trainingNames;
    /**
     * Per type, per option, five shorts: [0] mask ANDed with characterData[6], [1] minimum value
     * of characterState[2], [2] gain on success, [3] loss on failure, [4] cost taken from
     * stats[4].
     */
    public static short[][][] trainingOptions;
    public static String[][] optionNames;
    public static String[][] successTexts;
    public static String[][] failureTexts;
    /**
     * Indexed [character][training type][option]: how many successful trainings each character has
     * had with each option.
     */
    public static byte[][][] trainingCounts;
    /**
     * 0 idle, 1 choosing a training type, 2 choosing an option, 3 showing the result text.
     */
    public int trainingStep;
    public int trainee;
    public int trainingType;
    /**
     * Per training type, the last option cursor; setTrainingStep restores it when step 2 opens.
     */
    public int[] optionSelection;
    public Vector resultLines = new Vector();
    public int[] trainingLayout = new int[18];
    /**
     * Per mini-game, a frame counter for each of five actions, advanced by selectAction and
     * cleared by resetRound.
     */
    public short[][] actionCounters = null;
    public short currentAction = 0;
    public short targetIndex = 0;
    /**
     * 0 while the round runs and 1 once it has ended and waits for confirmation; updateBattle
     * ignores input in other states.
     */
    public byte roundState = 0;
    public int timeLeft = 0;
    /**
     * Marks targets already played, so beginRank avoids repeating one until every target of the
     * group has been used.
     */
    public boolean[] usedTargets;
    public int targetGroup;
    public int retriesLeft;
    public int roundScore = 0;
    public int roundResult = 0;
    public short[][][][] actionFrames = null;
    /**
     * Per mini-game, the group number of each target; beginRank only picks targets whose group
     * equals targetGroup.
     */
    public byte[][] targetGroups = null;
    public String roundLabel = null;
    private int pendingValue;
    public Vector entries;
    
    /**
     * Builds one line for each non-zero requirement in record slots 6 to 8, each compared with
     * stats[1] to stats[3]. Returns null for index -1 and an empty string when no requirement is
     * set. Example: rec[7] = 5 and stats[2] = 3 give a line from text 147 filled with "5" and text
     * 68.
     */
    public final String describeItem(int itemIndex)
    {
        if(-1 == itemIndex)
        {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        // Text ids paired by position with record slots 6, 7 and 8.
        int[] codes = new int[] { 67, 68, 69};
        short[] rec = getRecord(itemIndex);
        for(int i = 6; i <= 8; i++)
        {
            if(0 != rec[i])
            {
                // Slot i maps to stat 1 + i − 6, so slot 6 checks stats[1] and slot 8 checks
                // stats[3].
                boolean belowRequirement = stats[1 + i - 6] < rec[i];
                sb.append("\n ");
                sb.append(HollywoodStar.format(HollywoodStar.getText(belowRequirement ? 147 : 146), new Object[] {Integer.toString(rec[i]), HollywoodStar.getText(codes[i - 6])}));
            }
        }
        return sb.toString();
    }
    
    public final void readGoals(DataInputStream ds) throws IOException
    {
        // Goal record layout: [0] is a text id, [1] is not used by these methods, [2] is the
        // threshold compared with stats[[3]], [3] is the stat index, and [4] is the reached flag.
        // The reached flag is not in this stream; readGoalState restores it.
        goals = new short[ds.readShort()][5];
        for(int j = 0; j < goals.length; j++)
        {
            // readInt values are cast to short, so only their low 16 bits are kept; slots 1 and 2
            // come from unsigned bytes and lie between 0 and 255.
            goals[j][0] = (short)ds.readInt();
            goals[j][1] = (short)ds.readUnsignedByte();
            goals[j][2] = (short)ds.readUnsignedByte();
            goals[j][3] = (short)ds.readInt();
        }
    }

    /**
     * Forgets every reached flag and the seen flag, so updateGoals can report each goal again;
     * goals must already be loaded.
     */
    public final void clearGoals()
    {
        goalsSeen = false;
        for(int i = 0; i < goals.length; i++)
        {
            goals[i][4] = 0;
        }
    }
    
    public final void readGoalState(DataInputStream ds) throws IOException
    {
        goalsSeen = ds.readBoolean();
        // Example: a stored value of 5 (binary 101) marks goals 0 and 2 as reached and every other
        // goal as not reached.
        short bits = ds.readShort();
        for(int i = 0; i < goals.length; i++)
        {
            // Bit i of the stored short gives goal i. readGoals must have run first, since
            // the length of goals decides how many bits are read.
            goals[i][4] = (short)(bits >> i & 1);
        }
    }
    
    /**
     * Stores the seen flag and then the reached flags packed into one short, in the format
     * readGoalState reads back.
     */
    public final void writeGoalState(DataOutputStream ds) throws IOException 
    {
        ds.writeBoolean(goalsSeen);
        // one bit per goal: set when the goal is reached
        short bits = 0;
        for(int i = 0; i < goals.length; i++)
        {
            bits = (short)(bits | (goals[i][4] & 1) << i);
        }
        ds.writeShort(bits);
    }
    
    /**
     * Reached when the stat named by goal[3] is at least the threshold in goal[2]; for example,
     * threshold 10 and stat value 10 count as reached.
     */
    public final boolean isStatMet(short[] goal)
    {
        if(GameScreen.stats[goal[3]] >= goal[2])
        {
            return true;
        }
        return false;
    }

    public final void updateGoals(boolean silent)
    {
        for(int i = 0; i < goals.length; i++)
        {
            short[] goal = goals[i];
            // The flag is set before reporting, so each goal is reported at most once until
            // clearGoals. When silent is true, goals are marked silently and no command is
            // queued.
            if(0 == goal[4] && isStatMet(goal))
            {
                goal[4] = 1;
                if(!silent)
                {
                    // The argument array holds the goal index as an Integer, in the form openGoal
                    // reads from o[0].
                    pushCommand(10, new Object[] {new Integer(i)});
                }
            }
        }
    }

    public final void openGoal(Object[] o)
    {
        goalIndex = ((Integer)o[0]).intValue();
        // Goals on stat 2 open as a plain message; all others open on the requirement text, which
        // names the stat and the threshold.
        goalView = 2 == goals[goalIndex][3] ? goalViewMessage : goalViewRequirement;
        if(goalViewMessage == goalView)
        {
            goalLines = HollywoodStar.wrapText(HollywoodStar.format(HollywoodStar.getText(162), new Object[] {HollywoodStar.getText(goals[goalIndex][0])}), 3, 123);
        }
        else
        {
            // Stat names are text 66 plus the stat index, so stat 3 uses text 69, the same id
            // describeItem pairs with stats[3].
            int statNameId = 66 + goals[goalIndex][3];
            goalLines = HollywoodStar.wrapText(HollywoodStar.format(HollywoodStar.getText(164), new Object[] {HollywoodStar.getText(goals[goalIndex][0]), HollywoodStar.getText(statNameId), new Integer(goals[goalIndex][2])}), 3, 125);
        }
        // Both are undone by closeGoal: popLabels restores the labels and the dialog is hidden.
        pushLabels(-1, 0);
        HollywoodStar.setSoftKeyMode(7);
    }
    
    public final void closeGoal()
    {
        popLabels();
        HollywoodStar.setDialogVisible(false);
    }

    /**
     * The confirm keys (-8, FIRE or soft key 1) move the message view on to the stats view, and
     * close any other view through undoLast; a message goal therefore takes two presses to close.
     */
    public final void handleGoalInput(int keyCode) {
        if (HollywoodStar.isKeyPressed(-8) || HollywoodStar.isActionPressed(Canvas.FIRE) || HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY1)) {
            if (goalViewMessage == goalView) {
                goalView = goalViewStats;
            } else {
                undoLast();
            }
            return;
        }
    }
    
    /**
     * Draws the header band and two title lines, then either three stat rows or the wrapped goal
     * text, depending on goalView.
     */
    public final void paintGoal(Graphics g)
    {
        g.setColor(7578054);
        g.fillRect(0, 0, 128, 128);
        g.setColor(6908847);
        g.fillRect(0, 24, 128, 103);
        fillFramedRect(g, 16777215, 11601179, 2, 2, 123, 12);
        HollywoodStar.drawText(g, HollywoodStar.getText(35), 2, 63, 8, Graphics.VCENTER | Graphics.HCENTER, 16773945);
        HollywoodStar.drawText(g, HollywoodStar.getText(goalViewRequirement == goalView ? 163 : 161), 2, 63, 19, Graphics.VCENTER | Graphics.HCENTER, 16773945);
        if(goalViewStats == goalView)
        {
            // Rows pair stat ids with label ids by position and sit 9 pixels apart from y = 32,
            // giving rows at 32, 41 and 50.
            int[] id = new int[] {3, 1, 2};
            int[] strId = new int[] {69, 67, 90};
            for(int i = 0; i < id.length; i++)
            {
                HollywoodStar.drawText(g, HollywoodStar.getText(strId[i]), 3, 2, 32 + 9 * i, Graphics.VCENTER | Graphics.LEFT, 16777215);
                HollywoodStar.drawText(g, new StringBuffer().append("").append(GameScreen.stats[id[i]]).toString(), 3, 125, 32 + 9 * i, Graphics.VCENTER | Graphics.RIGHT, 16777215);
            }
        }
        else
        {
            for(int j = 0; j < goalLines.size(); j++)
            {
                HollywoodStar.drawText(g, (String)goalLines.elementAt(j), 3, 63, 27 + j * HollywoodStar.getFontHeight(3), Graphics.TOP | Graphics.HCENTER, 0);
            }
        }
    }

    public final void loadInfoScreen() 
    {
        // Frees image group 4 and runs the garbage collector before loading group 9, so both
        // groups are not held at once; leaveInfo swaps them back.
        HollywoodStar.releaseImages(4);
        System.gc();
        HollywoodStar.loadImages(9);
        HollywoodStar.refreshScreen(false, 0, 0);
        pushLabels(4, 5);
        // whole days since the epoch, shifted by 8 hours
        int days = (int)((HollywoodStar.currentTimeMillis - 28800000L) / 86400000L);
        infoLines = HollywoodStar.wrapText(HollywoodStar.format(HollywoodStar.getText(36), new Object[] {new Integer(days)}), 3, 98);
        infoFooter = HollywoodStar.wrapText(HollywoodStar.getText(37), 3, 114);
        HollywoodStar.setSoftKeyMode(7);
        // Slot 0 is the number of rows, one per wrapped info line; the other slots are fixed
        // geometry and colours, and finishLayout fills the rest of the array.
        listLayout[0] = infoLines.size();
        listLayout[1] = 17;
        listLayout[2] = 13;
        listLayout[3] = 98;
        listLayout[4] = 89;
        listLayout[5] = 116;
        listLayout[6] = 13;
        listLayout[7] = 10;
        listLayout[8] = 88;
        listLayout[9] = HollywoodStar.getFontHeight(3);
        listLayout[10] = 7109779;
        listLayout[11] = 13031401;
        listLayout[12] = 1;
        finishLayout(listLayout);
    }

    public final void handleOption(int delta)
    {
        // The list is updated before the keys are checked, so scrolling still applies on the frame
        // the screen is left.
        updateWithoutList(listLayout, delta);
        // Both branches leave the screen; KEY_SOFTKEY1 and -8 also switch to mode 17 afterwards.
        if(HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY2) || HollywoodStar.isActionPressed(Canvas.FIRE))
        {
            undoLast();
        }
        else
        if(HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY1) || HollywoodStar.isKeyPressed(-8))
        {
            undoLast();
            setModeParams(17, null);
        }
    }
    
    /**
     * Draws the caption and a framed box, lets paintList call paintListRow for the visible info
     * lines, then draws an image and the footer lines centred at x = 70 from y = 108.
     */
    public final void paintInfo(Graphics g) 
    {
        drawCaption(g, HollywoodStar.getText(30));
        
        fillFramedRect(g, 16777215, 9133737, 16, 11, 111, 92);
        paintList(listLayout, g);
        
        HollywoodStar.drawImage(g, 2307, 7, 29);

        for(int j = 0; j < infoFooter.size(); j++)
        {
            HollywoodStar.drawText(g, (String)infoFooter.elementAt(j), 3, 70, 108 + j * HollywoodStar.getFontHeight(3), Graphics.TOP | Graphics.HCENTER, 16777215);
        }
    }

    /**
     * Reverses loadInfoScreen: image group 9 is swapped back for group 4 and the labels it pushed
     * are popped.
     */
    public final void leaveInfo()
    {
        HollywoodStar.releaseImages(9);
        System.gc();
        HollywoodStar.loadImages(4);
        HollywoodStar.refreshScreen(false, 0, 0);
        popLabels();
    }
            
    /**
     * Only rowY and the row index are used; each info line is drawn centred at x = 66 with no
     * selection mark.
     */
    public final void paintListRow(Graphics g, int rowX, int rowY, int rowWidth, int rowHeight, int i, boolean isSelected)
    {
        HollywoodStar.drawText(g, (String)infoLines.elementAt(i), 3, 66, rowY, Graphics.TOP | Graphics.HCENTER, 16770412);
    }

    /**
     * Stream order: type count, then for each type a limit byte, a name text id, an option count,
     * for each option a mask int, three signed bytes, a cost int and a name id, and last the
     * success and failure text lists.
     */
    public final void readTables(DataInputStream ds) throws IOException
    {
        short count = ds.readShort();
        trainingLimits = new byte[count][1];
        trainingNames = new String[count];
        trainingOptions = new short[count][][];
        optionNames = new String[count][];
        successTexts = new String[count][];
        failureTexts = new String[count][];
        for(int j = 0; j < count; j++)
        {
            trainingLimits[j][0] = ds.readByte();
            trainingNames[j] = HollywoodStar.getText(ds.readInt());
            short optionCount = ds.readShort();
            trainingOptions[j] = new short[optionCount][5];
            optionNames[j] = new String[optionCount];
            for(int k = 0; k < optionCount; k++)
            {
                trainingOptions[j][k][0] = (short)ds.readInt();
                for(int i1 = 1; i1 < 4; i1++)
                {
                    // Signed bytes, so the level, gain and loss values range from −128 to 127.
                    trainingOptions[j][k][i1] = ds.readByte();
                }

                trainingOptions[j][k][4] = (short)ds.readInt();
                optionNames[j][k] = HollywoodStar.getText(ds.readInt());
            }

            successTexts[j] = new String[ds.readShort()];
            for(int j1 = 0; j1 < successTexts[j].length; j1++)
            {
                successTexts[j][j1] = HollywoodStar.getText(ds.readInt());
            }

            failureTexts[j] = new String[ds.readShort()];
            for(int j1 = 0; j1 < failureTexts[j].length; j1++)
            {
                failureTexts[j][j1] = HollywoodStar.getText(ds.readInt());
            }
        }

        // Rebuilds the counters with zeros and sizes them from characterData, which must already
        // be loaded; saved counts must be read after this or they are overwritten.
        initTrainingCounts();
    }

    /**
     * Switches to the training flow for trainee with no frame delay. The completed flag is read
     * before prepareCharacter and before bit 0 of characterState[trainee][4] is set. A completed
     * trainee gets message 55; otherwise event 0 runs and message 28 is queued, followed by an
     * extra text when characterData[trainee][11] is non-zero.
     */
    public final void beginTraining()
    {
        HollywoodStar.setFrameDelay(0L);
        boolean completed = hasFlag(trainee);
        prepareCharacter(trainee);
        trainingType = 0;
        // One saved cursor per training type, all starting at option 0.
        optionSelection = new int[trainingOptions.length];
        if(completed)
        {
            pushCommand(1, new Object[] {new Integer(55), new Integer(0), new Integer(trainee), new Object[] {getStatusLabel()}});
        }
        else
        {
            applyCharacterEvent(0, trainee);
            pushCommand(1, new Object[] {new Integer(28), new Integer(0), new Integer(trainee), new Object[] {characterNames[trainee]}});
            if(0 != characterData[trainee][11])
            {
                pushCommand(1, new Object[] {new Integer(characterData[trainee][11]), new Integer(0), new Integer(trainee), new Object[0]});
            }
        }
        characterState[trainee][4] |= 1;
    }

    /**
     * Returns to step 0, drops the saved cursors and restores the 90 ms frame delay that
     * beginTraining cleared.
     */
    public final void endTraining()
    {
        trainingStep = 0;
        optionSelection = null;
        HollywoodStar.setFrameDelay(90L);
    }

    /**
     * Step 0 opens the type list and returns 1 when canAfford passes; otherwise it queues command
     * 3 and returns -1. In step 3, FIRE goes back to the option list and clears the keys so the
     * same press is not read again. All other cases return 0.
     */
    public final int updateTraining(int delta, int slot)
    {
        trainee = slotInfo[slot][8];
        switch(trainingStep)
        {
            case 0:
                if(canAfford())
                {
                    trainingType = 0;
                    setTrainingStep(trainingStep + 1);
                    return 1;
                }
                pushCommand(3, null);
                return -1;
            case 3:
                if(HollywoodStar.isActionPressed(Canvas.FIRE))
                {
                    HollywoodStar.clearKeys();
                    setTrainingStep(trainingStep - 1);
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Steps 1 to 3 scroll trainingLayout; slot 13 holds the cursor, which is copied into
     * trainingType in step 1 and into the type's saved option in step 2, unless it sits on the
     * extra back row.
     */
    public final void handleTrainingInput(int delta)
    {
        if(0 != trainingStep)
        {
            updateWithoutList(trainingLayout, delta);
        }
        switch(trainingStep)
        {
            case 0:
                return;
            case 1:
                trainingType = trainingLayout[13];
                return;
            case 2:
                if(isPastEnd(trainingLayout[13]))
                {
                    return;
                }
                optionSelection[trainingType] = trainingLayout[13];
                break;
            default:
                break;
        }
    }

    /**
     * Step 0 draws nothing. Steps 1 to 3 draw the background, the title and the trainee panel,
     * then the list (steps 1 and 2) or the result text (step 3).
     */
    public final void paintTraining(Graphics g)
    {
        if(isPaintSuppressed())
        {
            return;
        }
        switch(trainingStep)
        {
            case 0:
                return;
            case 1:
            case 2:
            case 3:
                g.setColor(6908847);
                g.fillRect(0, 0, 128, 128);
                g.setColor(7578054);
                g.fillRect(0, 29, 128, 91);
                paintTitle(g);
                drawCharacterPanel(g, trainee, 2, 93, 3, 1, 24, 6, 15463415, 94, 3, 127, 23, 10, 16777215);
                switch(trainingStep)
                {
                    case 1:
                    case 2:
                        paintList(trainingLayout, g);
                        return;
                    case 3:
                        paintResult(g);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    public final void readTrainingCounts(DataInputStream ds) throws IOException 
    {
        trainingCounts = HollywoodStar.readBytes3D(ds);
    }
    
    public final void writeTrainingCounts(DataOutputStream dos) throws IOException
    {
        HollywoodStar.writeBytes3D(dos, trainingCounts);
    }

    /**
     * Shape is [characters][training types][options of that type]; the inner lengths follow each
     * type's own option count.
     */
    public final void initTrainingCounts()
    {
        trainingCounts = new byte[characterData.length][trainingOptions.length][];
        for(int i = 0; i < trainingCounts.length; i++)
        {
            for(int j = 0; j < trainingCounts[i].length; j++)
            {
                trainingCounts[i][j] = new byte[trainingOptions[j].length];
            }
        }
    }
    
    /**
     * Flagged trainees always pass; others need stats[2] ≥ characterData[4] and stats[3] ≥
     * characterData[5]. Example: stats[2] = 50 and stats[3] = 10 against 40 and 20 fail on the
     * second check.
     */
    public final boolean canAfford()
    {
        if(hasFlag(trainee))
        {
            return true;
        }
        if(stats[2] >= characterData[trainee][4] && stats[3] >= characterData[trainee][5])
        {
            return true;
        }
        return false;
    }

    /**
     * Each list has one extra back row after its data rows, so index == length is past the end.
     * Example: with 3 training types, rows 0 to 2 are types and row 3 is the back row.
     */
    public final boolean isPastEnd(int index)
    {
        if(2 == trainingStep)
        {
            if(index >= optionNames[trainingType].length)
            {
                return true;
            }
            return false;
        }
        if(index >= trainingLimits.length)
        {
            return true;
        }
        return false;
    }

    /**
     * The argument is an option index of the current type; the option's cost in slot 4 is compared
     * with stats[4].
     */
    public final boolean hasEnoughStat(int statIndex)
    {
        if(stats[4] >= trainingOptions[trainingType][statIndex][4])
        {
            return true;
        }
        return false;
    }

    /**
     * The back row of the type list shows text 16 instead of a type name.
     */
    public final String getItemName(int index)
    {
        if(isPastEnd(index))
        {
            return HollywoodStar.getText(16);
        }
        return trainingNames[index];
    }

    /**
     * The back row of the option list shows text 20 instead of an option name.
     */
    public final String getOptionName(int index)
    {
        if(isPastEnd(index))
        {
            return HollywoodStar.getText(20);
        }
        return optionNames[trainingType][index];
    }
    
    /**
     * Gives the trainee only in the result step; paintTitle uses it to show the character's name
     * there and the status label in the other steps.
     */
    public final int getSelectedRow()
    {
        if(3 != trainingStep)
        {
            return -1;
        }
        return trainee;
    }

    public final void paintTitle(Graphics g)
    {
        HollywoodStar.drawText(g, getSelectedRow() < 0 ? getStatusLabel() : characterNames[trainee], 1, 1, 15, Graphics.VCENTER | Graphics.LEFT, 16770925);
    }

    public final boolean isTrainingActive()
    {
        if(0 != trainingStep)
        {
            return true;
        }
        return false;
    }

    /**
     * Slot 0 gets the row count, which includes the back row; the cursor is written to slot 13
     * after finishLayout, so the restored selection is the last value stored there.
     */
    public final void setupTrainingList(int count, int selection)
    {
        trainingLayout[0] = count;
        trainingLayout[1] = 1;
        trainingLayout[2] = 29;
        trainingLayout[3] = 124;
        trainingLayout[4] = 91;
        trainingLayout[5] = 117;
        trainingLayout[6] = 30;
        trainingLayout[7] = 9;
        trainingLayout[8] = 83;
        trainingLayout[9] = 11;
        trainingLayout[10] = 7109779;
        trainingLayout[11] = 13031401;
        trainingLayout[12] = 0;
        finishLayout(trainingLayout);
        trainingLayout[13] = selection;
    }

    /**
     * The back row steps back one step, from 2 to 1 or from 1 to 0. In step 2 the option comes
     * from optionSelection, which handleTrainingInput keeps in line with the cursor. Without
     * enough stats[4] only text 96 is shown and nothing changes. Otherwise the cost is always
     * taken, and success needs level, mask and limit all met.
     */
    public final void selectTrainingEntry(int index)
    {
        if(isPastEnd(index))
        {
            setTrainingStep(trainingStep - 1);
            return;
        }
        switch(trainingStep)
        {
            case 1:
                setTrainingStep(trainingStep + 1);
                break;
            case 2:
                {
                    int option = optionSelection[trainingType];
                    String text;
                    if(!hasEnoughStat(option))
                    {
                        text = HollywoodStar.getText(96);
                    }
                    else
                    {
                        short[] opt = trainingOptions[trainingType][option];
                        boolean levelOk = characterState[trainee][2] >= opt[1];
                        boolean suitable = 0 != (characterData[trainee][6] & opt[0]);
                        // Example: option {mask 4, level 3, gain 5, loss 2, cost 10} and a trainee
                        // at level 2 with characterData[6] = 6: the mask matches (6 & 4 = 4) but
                        // the level does not, so the value drops by 2, text 98 is chosen and
                        // stats[4] falls by 10.
                        boolean success = levelOk && suitable && trainingCounts[trainee][trainingType][option] < trainingLimits[trainingType][0];
                        if(success)
                        {
                            trainingCounts[trainee][trainingType][option]++;
                        }
                        characterState[trainee][4] |= 2;
                        stats[4] -= opt[4];
                        resultLines.removeAllElements();
                        if(success)
                        {
                            adjustCharacterValue(trainee, opt[2]);
                            text = successTexts[trainingType][randomBelow(successTexts[trainingType].length)];
                        }
                        else
                        {
                            adjustCharacterValue(trainee, -opt[3]);
                            if(suitable && !levelOk)
                            {
                                text = HollywoodStar.getText(98);
                            }
                            else
                            {
                                text = failureTexts[trainingType][randomBelow(failureTexts[trainingType].length)];
                            }
                        }
                    }
                    // The result is wrapped to 120 pixels and shown in step 3, which
                    // updateTraining leaves on FIRE.
                    resultLines = HollywoodStar.wrapText(text, 3, 120);
                    setTrainingStep(trainingStep + 1);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Steps 1 and 2 rebuild the list with one extra back row and the remembered cursor; step 0
     * resets menuCursor, and step 3 keeps the current layout.
     */
    public final void setTrainingStep(int step)
    {
        switch(step)
        {
            case 0:
                menuCursor = 0;
                break;
            case 1:
                setupTrainingList(trainingOptions.length + 1, trainingType);
                break;
            case 2:
                setupTrainingList(optionNames[trainingType].length + 1, optionSelection[trainingType]);
                break;
            default:
                break;
        }
        trainingStep = step;
    }

    /**
     * Names are centred at rowX + 56; the selected row gets a white outline and, in the option
     * step, the cost line at the bottom of the screen.
     */
    public final void paintTrainingRow(Graphics g, int rowX, int rowY, int rowWidth, int rowHeight, int index, boolean isSelected)
    {
        g.setColor(9133737);
        g.fillRect(rowX + 1, rowY + 1, 111, 9);
        if(isSelected)
        {
            g.setColor(16777215);
            g.drawRect(rowX, rowY, 113, 11);
            if(2 == trainingStep)
            {
                paintCost(g, index);
            }
        }
        HollywoodStar.drawText(g, 1 == trainingStep ? getItemName(index) : getOptionName(index), 3, rowX + 56, rowY + 5, Graphics.VCENTER | Graphics.HCENTER, 0);
    }

    /**
     * Nothing is drawn for the back row or for a cost of 0; otherwise text 330 is followed by the
     * cost number at y = 120.
     */
    public final void paintCost(Graphics g, int index)
    {
        if(isPastEnd(index))
        {
            return;
        }
        short cost = trainingOptions[trainingType][index][4];
        if(0 != cost)
        {
            HollywoodStar.drawText(g, new StringBuffer().append(HollywoodStar.getText(330)).append(cost).toString(), 3, 64, 120, Graphics.TOP | Graphics.HCENTER, 16777215);
        }
    }

    /**
     * Lines run left-aligned from y = 31, one font height apart, inside the framed box.
     */
    public final void paintResult(Graphics g)
    {
        fillFramedRect(g, 16777215, 9133737, 2, 29, 124, 91);
        for(int i = 0; i < resultLines.size(); i++)
        {
            HollywoodStar.drawText(g, (String)resultLines.elementAt(i), 3, 4, 31 + i * HollywoodStar.getFontHeight(3), Graphics.TOP | Graphics.LEFT, 0);
        }
    }

    /**
     * Swaps image group 4 for group 6, picks the target group (1 when isActive, otherwise 0),
     * grants one retry, resets the round and marks a target as used before setting up the list.
     * The labels pushed here are popped by endBattle.
     */
    public final void beginRank(Object[] args)
    {   
        HollywoodStar.releaseImages(4);
        System.gc();
        HollywoodStar.loadImages(6);
        HollywoodStar.refreshScreen(false, 0, 0);
        targetGroup = isActive() ? 1 : 0;
        retriesLeft = 1;
        resetRound();
        int freeCount = 0;
        for(int i1 = 0; i1 < usedTargets.length; i1 ++)
        {
            if(!usedTargets[i1] && targetGroup == targetGroups[miniGameIndex][i1])
            {
                freeCount ++;
            }
        }

        if(0 == freeCount)
        {
            // every target of the group was used: start over and take the last one
            int last = 0;
            for(int j1 = 0; j1 < usedTargets.length; j1 ++)
            {
                if(targetGroup == targetGroups[miniGameIndex][j1])
                {
                    usedTargets[j1] = false;
                    last = j1;
                }
            }

            targetIndex = (short)last;
            usedTargets[last] = true;
        } 
        else 
        {
            // j picks the j-th free target of the group in array order.
            int j = randomBelow(freeCount);
            int counted = 0;
            int i;
            // counted only grows for free targets of the group, because the earlier tests
            // short-circuit. Example: used = [true, false, false, false] and groups = [0, 0, 1, 0]
            // with group 0 and j = 1: index 1 is skipped with counted 0, index 2 fails the group
            // test, and the loop stops at index 3.
            for(i = 0; i < usedTargets.length && (usedTargets[i] || targetGroup != targetGroups[miniGameIndex][i] || counted++ != j); i ++)
            {
            }
            usedTargets[i] = true;
            targetIndex = (short)i;
        }
        setupRound();
        pushLabels(44, 9);
    }

    /**
     * Starts a round at 80000 time units with no action chosen, score 0, state 0, and all five
     * action counters of the current mini-game cleared.
     */
    public final void resetRound()
    {
        // timeLeft counts down by the delta passed to updateBattle. When it reaches 0 or below,
        // the round is scored.
        timeLeft = 80000;
        currentAction = 0;
        roundScore = 0;
        roundState = 0;
        for(int i = 0; i < 5; i++)
        {
            actionCounters[miniGameIndex][i] = 0;
        }
    }
    
    public final void setupRound()
    {
        // One list row for each frame set in entry 12; the rest is fixed geometry and colours.
        listLayout[0] = frameSets[12].length;
        listLayout[1] = 1;
        listLayout[2] = 39;
        listLayout[3] = 50;
        listLayout[4] = 60;
        listLayout[5] = 0;
        listLayout[6] = 0;
        listLayout[7] = 0;
        listLayout[8] = 0;
        listLayout[9] = 11;
        listLayout[10] = 7109779;
        listLayout[11] = 13031401;
        listLayout[12] = 0;
        finishLayout(listLayout);
    }

    /**
     * Pops the labels from beginRank and settles the matching timed entry, picking hint 12 or 13
     * when active and 34 or 37 when not, according to roundResult. It then adds one hour (3600000
     * ms, scaled) of game time and swaps image group 6 back for group 4.
     */
    public final void endBattle()
    {
        popLabels();
        TimedTask task = findEntry(isActive() ? activeEntry : backupEntry);
        if(null != task)
        {
            task.forced = true;
            int hintType;
            if(isActive())
            {
                applyEntry(0 != roundResult, task);
                hintType = 0 == roundResult ? 13 : 12;
            } else
            {
                hintType = 0 == roundResult ? 37 : 34;
            }
            task.complete();
            removeEntryById(task.slotId);
            pushCommand(1, new Object[] {new Integer(hintType), new Integer(0)});
        }
        HollywoodStar.addGameTime((int)HollywoodStar.scaleTime(3600000L));
        roundLabel = null;
        HollywoodStar.releaseImages(6);
        System.gc();
        HollywoodStar.loadImages(4);
        HollywoodStar.refreshScreen(false, 0, 0);
    }

    /**
     * Soft key 1 during play queues message 10 and skips the timer for that frame. After the round
     * ends, confirm keys either use the single retry (inactive mode with roundResult 0) or leave
     * through undoLast. Example: 80000 units at a delta of 100 last 800 updates.
     */
    public final void updateBattle(int delta)
    {
        if(HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY1) && 0 == roundState)
        {
            instance.pushCommand(1, new Object[] {new Integer(10), new Integer(0)});
            return;
        }
        
        if(1 == roundState)
        {
            currentAction = -1;
            if(HollywoodStar.isActionPressed(Canvas.FIRE) || HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY1))
            {
                HollywoodStar.clearKeys();
                if(!isActive() && retriesLeft > 0 && 0 == roundResult)
                {
                    retriesLeft --;
                    pushCommand(1, new Object[] {new Integer(33), new Integer(0)});
                    resetRound();
                    return;
                }
                undoLast();
            }
            return;
        }
        
        if(0 != roundState)
        {
            return;
        }
        if(HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY2))
        {
            calculateScore();
        }
        timeLeft -= delta;
        if(0 >= timeLeft)
        {
            calculateScore();
            return;
        }
        updateWithoutList(listLayout, delta);
    }

    /**
     * Cycles the counter of the chosen action through its frames. Example: with 3 frames it goes
     * 0, 1, 2, then back to 0.
     */
    public final void selectAction(int actionsIndex)
    {
        currentAction = (short)actionsIndex;
        actionCounters[miniGameIndex][currentAction] ++;
        if(actionCounters[miniGameIndex][currentAction] >= actionFrames[miniGameIndex][currentAction].length)
        {
            actionCounters[miniGameIndex][currentAction] = 0;
        }
    }
    
    /**
     * 90 and above gives 2, 70 to 89 gives 1, below 70 gives 0; for example, 75 gives 1.
     */
    public final byte levelOf(int percent)
    {
        if(percent >= 90)
        {
            return 2;
        }
        return percent < 70 ? (byte)0 : 1;
    }
}
