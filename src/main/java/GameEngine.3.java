/*
 * Runs one game screen: it schedules timed events into the shared allEntities list, paints the
 * info, menu, details and overview screens, and routes key presses to actions or to the call
 * stack. Most tables are static and are shared with MainCanvas helpers, and the drawing code reads
 * them directly. scheduleEvent, setStage and pickNext change game state through row tables indexed
 * by slot or day. The paint methods only read that state. buildCaches must run after requirements
 * and dataRecords are filled, because it sizes cacheData from them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class GameEngine extends MainCanvas
{
    public static final int[][] tileFrames;
    public static GameEngine sharedInstance;
    public static int dirtyFlags;
    public static int pendingKey;
    public static int mode2;
    public static int stage;
    public static Actor controller;
    public static int frameCount;
    public static long seed;
    public static int[] rowCounts;
    public static int[] currentChoice;
    public static int[] choiceCosts;
    public static int tick;
    public static byte[] byteData;
    public static int[] counts;
    public static String[] labels;
    public static boolean[] enabled;
    public static byte currentWorld;
    public static int checksum;
    public static Vector readFlags;
    public static byte heroClass;
    public static byte endMessage;
    public static DataTable conditionTable;
    public static DataTable textTable;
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
    public static Vector candidates2;
    public static int[][] costTable2;
    public static int[][] arrayTable;
    public static String[] labelText;
    public int drawState;
    public int highscore;
    public static byte fontType;
    public int[][] requirements;
    public String[] names2;
    public int[][] cardTable;
    public int choice;
    public Vector captionLines;
    public Vector deferred;
    public int[][] animFrames;
    public int frameIndex;
    public boolean busy;
    public DataTable activeMap;
    public String[] animNames;
    public int[] listItems;
    /**
     * A parameter block that layoutButtons fills before it calls initUnitStats; that method sets
     * entries 0 to 12 and leaves the rest as they were.
     */
    public int[] buffer = new int[18];
    public Vector allEntities;
    public int[][] statGrid;
    /**
     * One of the three entity ids that onKeyPressed looks up before it allows action 16, together
     * with counter and currentLevel2.
     */
    public int homeLocation;
    public int[][] actorRows;
    public boolean blinkFlag;
    public boolean hasFinished;
    public int counterA;
    public int currentLevel2;
    public boolean bonusFlag;
    public int counter;
    public int[][] layoutGrid;
    /**
     * Lower bound of the stage range that setStage has not yet processed; each setStage call moves
     * it to the new stage.
     */
    public int baseCost;
    public int[][] bonusGrid;
    public String[] extraNames;
    public Vector choiceSecond;
    public static int[][][] dayTables;
    public int[][] pageGrid;
    public int dayIndexCopy = 0;
    public int selection = 0;
    public static int[][][] dataRecords;
    public static int[][][] cacheData;
    public int state;
    public int baseY;
    public short[][][] frames = null;
    public short animState2 = 0;
    public short animIndex = 0;
    public byte actionType = 0;
    public int cardState = 0;
    public Vector cardLines = null;
    public int hoverIndex = -1;
    public int level = 0;
    public short[][][][] branchData = null;
    public int[][] gridCells = null;
    public String selectedName = null;
    public short[][][][] blockTable = null;
    /**
     * Milliseconds accumulated since the current updateAnimation phase began; it is reset to 0 on
     * every phase change.
     */
    public int animStep;
    public int animState;
    public int animValue;
    public int animTarget;
    public int[] baseRates;
    public int[] auxA;
    public int[] auxB;
    public static final int[] BASE_VALUES;
    public Actor menu;
    public int winningScore;
    public static int[] scratch;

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
        event.startTime = GameEngine.seed;
        event.duration = GameEngine.ticksFor(604800);
        event.active = true;
        event.flag = (byte)day;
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
                TimelineEvent tmp= (TimelineEvent)allEntities.elementAt(i);
                // Matches earlier type-6 events whose day row (kept in flag) also had column 9
                // positive, which are the events this same branch created.
                if (tmp.type==6&&actorRows[tmp.flag][9]>0) {
                    removeEffect(tmp.targetId);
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
            // Collects other slots whose requirement level (column 3) is at least this slot's
            // level and that are not active; entries has room for every slot.
            int[] entries = new int[this.cardTable.length];
            int count = 0;
            for (int i=0; i<this.cardTable.length; ++i) {
                if (i != slot && this.requirements[i][3]>=condition[3] && !isActive(i))
                    entries[count++] = i;
            }
            if (count<=0)
                return false;
            // The chosen slot is reserved and replaces slot in the event, but refreshGrid below
            // still receives the original slot.
            int picked = entries[MainCanvas.nextRandomBounded(count)];
            reserveSlot(picked);
            event.index = (byte)picked;
        }
        adjustStat(1,reward[3]);
        adjustStat(2,reward[4]);
        adjustStat(3,reward[5]);
        adjustStat(4,reward[6]);
        // registerEntity runs before refreshGrid, which reads event.targetId.
        registerEntity(event);
        refreshGrid(slot,reward[0],195,event.targetId);
        return true;
    }

    /**
     * Fires refreshGrid for every layoutGrid row whose threshold in column 0 lies in [baseCost,
     * newStage), then advances baseCost. For example, with baseCost 2 and newStage 5, rows with
     * thresholds 2, 3 and 4 fire. A later call that starts from 5 does not fire them again.
     */
    public final void setStage(int newStage) {
        for (int i=0;i<layoutGrid.length; i++)
            if (layoutGrid[i][0]>=baseCost && layoutGrid[i][0]<newStage)
                refreshGrid(0,layoutGrid[i][1],layoutGrid[i][2],-1);
        baseCost = newStage;
    }

    /**
     * On key -8 still held from the previous frame, or key 8 just pressed, clears input first and
     * then leaves this call with popCall; depth is unused.
     */
    public final void onTimer(int depth) {
        if (MainCanvas.isPrevHeld(-8)||MainCanvas.wasKeyPressed(8)){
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
        drawOffset(g);
        switch (state) {
            case 0:
                drawInfo(g);
                break;
        	case 1:
            case 2:
            case 3:
                g.setColor(0x73A1C6);
                g.fillRect(0,208,240,109);
                paintTitle(g);
                drawPanel(g,getSelected(),0x8EE868,0xFFFFFF,3,225,19,24);
                drawHeaders(g);

                // States 1 and 2 show the menu bar and level frame, and state 3 shows the header;
                // all three then paint the info text.
                switch (state) {
                    case 1:
                    case 2:
                        drawMenuBar(g);
                        drawLevelFrame(g);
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
                switch (state) {
                    case 3: g.drawRect(2,252,236,36);break;
                    case 2: g.drawRect(2,265,236,23);break;
                    case 1: g.drawRect(2,253,236,9); break;
                    default: break;
                }
                drawScrolled(g);
                return;
            default:
                break;
        }
        drawScrolled(g);
    }

    public final void paintTitle(Surface g)
    {
        g.setColor(0xBFE4FB);
        g.fillRect(0,208,240,1);
        g.setColor(0x696BAF);
        g.fillRect(0,209,240,13);
        // Shows the built label text when nothing is selected (getSelected() below 0), otherwise
        // the names2 entry at baseY.
        MainCanvas.drawText(g, getSelected()<0 ? buildLabelText() : names2[baseY],
                1, 120,215, 3,0xFFE76D);
    }

    /**
     * Paints a framed sprite preview with text bars above and below, the cardLines list, a
     * countdown, and either five selectable buttons (actionType 0) or the selected name and level
     * (actionType 1).
     */
    public final void paintOverview(Surface g)
    {
        g.setColor(0x74A2C6);
        g.fillRect(0,0,240,27);
        g.setColor(0x686BB0);
        g.fillRect(0,1,240,18);
        g.setColor(0xBFE4FB);
        g.fillRect(0,0,240,1);
        MainCanvas.drawText(g, stringAt(65), 1, 120,10, 3,0xFFE56A);
        g.setClip(0,0,240,320);
        g.setColor(0x74A2C6);
        g.fillRect(0,242,240,78);
        // This font height sets the bar heights and the line spacing used below.
        int tmp = MainCanvas.fontHeight(3);
        g.setColor(0x686BB0);
        g.fillRect(0,254,240,tmp);
        g.setColor(0x686BB0);
        g.fillRect(0,306,240,12);
        g.setColor(0xBFE4FB);
        g.fillRect(0,242,240,1);
        g.fillRect(0,319,240,1);
        MainCanvas.drawText(g, stringAt(66), 3, 10,254, 20,0xFFFFFF);
        MainCanvas.drawText(g, stringAt(68), 3, 234,254, 24,0xFFFFFF);
        // Line i is drawn at 255 + (tmp-2)*(i+1), so lines overlap by 2 pixels to fit the panel.
        for (int i=0; i<cardLines.size(); ++i)
            MainCanvas.drawText(g, (String)cardLines.elementAt(i), 3, 10,
                255+(tmp-2)*(i+1), 20,0);
        // cardState is divided by 1000 and shown as minutes and padded seconds: 125000 gives 125,
        // shown as "2:05".
        int seconds = cardState/1000;
        int i = seconds/60, j2 = seconds%60;
        MainCanvas.drawText(g, Integer.toString(i)+":"+(j2<10?"0"+j2:Integer.toString(j2)), 3, 234,
                254+tmp, 24,0x207E06);
        MainCanvas.fillRectOutlined(g, 0xFFFFFF, 0xDCE4E7, 52,35, 135,88);
        MainCanvas.drawSprite(g, hoverIndex, 119, 78);
        // Each frame entry gives one sprite layer. While actionType is nonzero and key -7 is held,
        // the layer comes from blockTable at animIndex. Otherwise a non-negative frames value is
        // an index into branchData that gives the real sprite. A value of -1 draws nothing.
        for (i=0; i<frames[currentPhaseIndex()].length; ++i) {
            short sprite;
            if (actionType!=0 && MainCanvas.isKeyHeld(-7))
                sprite = blockTable[currentPhaseIndex()][animIndex][i][0];
            else {
                sprite = frames[currentPhaseIndex()][i][0];
                if (sprite>=0)
                    sprite = branchData[currentPhaseIndex()][i][sprite][0];
            }
            if (-1!=sprite)
                MainCanvas.drawSprite(g, sprite, 119,78);
        }
        // Resets the palette so the button and text drawing below is not tinted by the sprite
        // layers.
        MainCanvas.paletteIndex = -1;
        switch (actionType) {
            case 0:
                // Each button is highlighted when animState2 equals its id; the ids are -1, 3, 4,
                // 1, 2 and 0 in drawing order.
                boolean b = animState2==-1;
                g.setColor(b ? 0xB288CF : 0x8A5EA9);
                g.fillRect(175,103,50,25);
                g.setColor(b ? 0xFFFF00 : 0xFFFFFF);
                g.drawRect(175,103,50,25);
                MainCanvas.drawText(g, stringAt(69), 3, 200,115, 3,(b ? 0xFFFF00 : 0xFFFFFF));
                b = animState2==3;
                g.setColor(b ? 0xB288CF : 0x8A5EA9);
                g.fillRect(2,40,61,25);
                g.setColor(b ? 0xFFFF00 : 0xFFFFFF);
                g.drawRect(2,40,61,25);
                j2 = 3;
                MainCanvas.drawTextLines(g, MainCanvas.wrapText(stringAt(70), j2, 61-2), j2,
                        32,52, 3,(b ? 0xFFFF00 : 0xFFFFFF));
                b = animState2==4;
                g.setColor(b ? 0xB288CF : 0x8A5EA9);
                g.fillRect(176,40,61,25);
                g.setColor(b ? 0xFFFF00 : 0xFFFFFF);
                g.drawRect(176,40,61,25);
                j2 = 3;
                MainCanvas.drawTextLines(g, MainCanvas.wrapText(stringAt(71), j2, 61-2), j2,
                        206,52, 3,(b ? 0xFFFF00 : 0xFFFFFF));
                b = animState2==1;
                g.setColor(b ? 0xB288CF : 0x8A5EA9);
                g.fillRect(7,68,55,25);
                g.setColor(b ? 0xFFFF00 : 0xFFFFFF);
                g.drawRect(7,68,55,25);
                j2 = 3;
                MainCanvas.drawTextLines(g, MainCanvas.wrapText(stringAt(72), j2, 55-2), j2,
                        34,80, 3,(b ? 0xFFFF00 : 0xFFFFFF));
                b = animState2==2;
                g.setColor(b ? 0xB288CF : 0x8A5EA9);
                g.fillRect(180,68,51,25);
                g.setColor(b ? 0xFFFF00 : 0xFFFFFF);
                g.drawRect(180,68,51,25);
                j2 = 3;
                MainCanvas.drawTextLines(g, MainCanvas.wrapText(stringAt(73), j2, 51-2), j2,
                        205,80, 3,(b ? 0xFFFF00 : 0xFFFFFF));
                b = animState2==0;
                g.setColor(b ? 0xB288CF : 0x8A5EA9);
                g.fillRect(15,95,49,19);
                g.setColor(b ? 0xFFFF00 : 0xFFFFFF);
                g.drawRect(15,95,49,19);
                MainCanvas.drawText(g, stringAt(74), 3, 39,104, 3,(b ? 0xFFFF00 : 0xFFFFFF));
                break;
            case 1:
                g.setColor(0x686BB0);
                g.fillRect(0,275,240,tmp);
                MainCanvas.drawText(g, stringAt(67),3,10,275,20,0xFFFFFF);
                MainCanvas.drawText(g, selectedName,3,10,275+tmp,20,0);
                // The level text comes from the string table at 76 plus level.
                MainCanvas.drawText(g, stringAt(76+level),3,234,275+tmp,24,0x207E06);
                break;
            default:
                break;
		}
    }

    /**
     * A three-phase state machine driven by elapsed time. Phase 0 lowers animValue to 0, phase 1
     * moves baseRates toward auxB, and phase 2 raises animValue back to animTarget and then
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
                    // The signum term keeps small auxA values moving. If the remaining gap to auxB
                    // no longer has auxA's sign, the value has reached or passed auxB and is
                    // snapped onto it.
                    baseRates[i] += (auxA[i]+MainCanvas.signum(auxA[i]))*animStep/1500;
                    if (MainCanvas.signum(auxB[i]-baseRates[i])!=MainCanvas.signum(auxA[i]))
                        baseRates[i] = auxB[i];
                }
                // The phase ends when the full 1500 ms have passed or key 8 skips it.
                if (1500!=animStep && !MainCanvas.wasKeyPressed(8))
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
     * score. The row at menu.pathCache[1] gets a highlight bar and a different text color.
     */
    public final void paintMenu(Surface g)
    {
        int o = menu.pathCache[1];
        g.setColor(0x6880A4);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x696BAF);
        g.fillRect(0, 304, 240, 15);
        g.setColor(0xFFFFFF);
        g.drawRect(8,32,224,240);
        MainCanvas.drawText(g, stringAt(127),1,119,37,17,0xFFFFFF);
        g.setColor(0xFFFFFF);
        g.drawRect(11, 54, 218, 216);
        int[] l = getItemRow(menu.pathCache);
        for (int i=0; i<BASE_VALUES.length; ++i) {
            if (i==o) {
                g.setColor(0x323F84);
                g.fillRect(14, 57+23*i, 213, 23);
            }
            MainCanvas.drawSprite(g, BASE_VALUES[i], 26, 69+23*i);
            MainCanvas.drawText(g, stringAt(l[i]), 3, 42, 60+23*i, 20,(i==o ? 0xF4C664 : 0xFFFFFF));
            MainCanvas.drawSprite(g, 5391, 193, 62+23*i);
            int score=menu.target.template.stats[4];
            // Joins hundreds, tens and units as separate numbers, so the score always shows at
            // least three digits. For example, 7 gives "007" and 1234 gives "12" "3" "4", which
            // reads "1234". The value is the same for every row.
            MainCanvas.drawText(g, ""+score/100+score%100/10+score%100%10, 3, 204, 60+23*i, 20,(i==o ? 0xF4C664 : 0xFFFFFF));
        }
    }

    /**
     * Draws the message list for table row menuEntry[2] and highlights line menuEntry[1]. Per-line
     * bits in arrayTable choose the font and color (0x08 and 0x10) and whether the line shows a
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
        MainCanvas.drawText(g, labelText[menuEntry[2]], 2, 120, 29,
            3, 0xFFFFFF);

        int[] messages = costTable2[menuEntry[2]];
        // The list starts at the top when currentChoice[2] is 3, and otherwise 4/3 of a line
        // lower.
        int top = 3==currentChoice[2] ? 0 : 4*MainCanvas.fontHeight(3)/3;
        // skip is a separate index into choiceCosts that only advances on lines with bit 0x01, so
        // costs are packed without gaps.
        int skip = 0;
        for (int i=0; i<messages.length; ++i) {
            int font, color;
            if (0 != (arrayTable[menuEntry[2]][i]&0x08)) {
                font = 2;
                color = 0x3C343F;
            } else {
                font = 3;
                color = 0xD1E1E8;
            }
            if (0 != (arrayTable[menuEntry[2]][i]&0x10))
                color = 0xA6AED2;
            // Before each line after the first, the offset grows by that line's own font height.
            if (i>0)
                top += MainCanvas.fontHeight(font);
            if (i==menuEntry[1]) {
                g.setColor(0x323F84);
                g.fillRect(6, 41+top, 227, 11);
            }
            MainCanvas.drawText(g, stringAt(messages[i]), font, 13, 46+top, 6,color);
            boolean has_value = (arrayTable[menuEntry[2]][i]&0x01)!=0;
            if (has_value) {
                // A cost of 0 is shown as string 116 instead of a number.
                MainCanvas.drawText(g, 0==choiceCosts[skip] ? stringAt(116) : Integer.toString(choiceCosts[skip]), 3, 227, 46+top, 10,color);
                ++skip;
            }
        }

        if (0 != (arrayTable[menuEntry[2]][menuEntry[1]]&0x02))
            drawCounts(g);
    }

    /**
     * On key -7 held from the previous frame, or key 8 pressed, pops the call, stops the sequence,
     * clears state and lists, and switches to state 17 in that order.
     */
    public final void onResume(int depth) {
        if (MainCanvas.isPrevHeld(-7)||MainCanvas.wasKeyPressed(8)) {
            popCall();
            stopSequence();
            resetStateData();
            resetLists();
            changeState(17, null);
        }
    }

    /**
     * Reads a record from t.data starting at start: +0 is the sprite, +1 and +2 are the position,
     * and +4 is the palette; +3 is not read. The palette is reset afterwards so later draws are
     * not tinted.
     */
    public final void drawTableSprite(Surface g, DataTable t, int start) {
        MainCanvas.paletteIndex = t.data[start+4];
        MainCanvas.drawSprite(g, t.data[start+0],
                t.data[start+1], t.data[start+2]);
        MainCanvas.paletteIndex = -1;
    }

    public final void onKeyPressed(int keyCode){
    	// Below stage 3 the frame time is rebased from tileFrames and the key still goes through
    	// the switch. From stage 3 on, a top state id of 0 sends the key to handleDigitKey
    	// instead.
    	if (stage<3) {
            MainCanvas.frameTime=super.currentTimeMillis()-
                    tileFrames[stage][0];
    	} else if (this.topStateId()==0) {
            this.handleDigitKey(keyCode);
            return;
    	}
    	switch (keyCode) {
        case 48:
        	// Key 48 starts action 16 only when none of the listed mode, dialog, flag, timer, hero
        	// or controller conditions block it.
        	if (0 == (mode2&0x10) && drawState==0 && !hasOpenDialog() &&
        		(dirtyFlags&0x80000)==0 && !hasSpecialFlag() &&
            isIntervalElapsed() && hasHero() &&
            !hasPending() && controller!=null && !controller.isActive())
        	{
                // Action 16 is also refused if any of these three entity ids has an event whose
                // subtype equals currentMode2.
                int[] t = new int[] {homeLocation,counter,currentLevel2};
                for (int i=0;i<t.length; i++) {
                    TimelineEvent found = findEntity(t[i]);
                	if (null!=found && found.subtype==currentMode2)
                        return;
                }
                sharedInstance.dispatchAction(16,new Object[0]);
                return;
            }
            break;
        default:
            break;
    	}
    }

    /**
     * Uses the high part of the packed value, as unpackHigh extracts it, as the bonusGrid row
     * index.
     */
    public final int[] readStatRow(int packed) {
        return bonusGrid[unpackHigh(packed)];
    }

    public final void buildCaches()
    {
    	// Builds one row per requirements entry and one array per dataRecords entry, each one slot
    	// longer than its record.
    	cacheData = new int[requirements.length][dataRecords.length][];
        for (int i=0; i<cacheData.length; ++i) {
            for (int j=0; j<cacheData[i].length; ++j)
                cacheData[i][j] = new int[dataRecords[j].length+1];
        }
    }

    public final void readExtra(DataInputStream in)
        throws IOException
    {
    }

    public final void readState(DataInputStream in)
        throws IOException
    {
        // Fields are read in a fixed order: int, int, then boolean. The stream must provide them
        // in that order.
        counterA = in.readInt();
        currentLevel2 = in.readInt();
        bonusFlag = in.readBoolean();
    }

    public final void readCounter(DataInputStream in)
        throws IOException
    {
        counter = in.readInt();
    }

    public final void drawCentered(Surface g, String str, int position)
    {
        // x is the horizontal centre of the clip. Bit 2 of position takes precedence over bit 1,
        // so position 3 places the text at clipY+187.
        int a = g.getClipX()+120, b;
        if (0 != (position&2))
            b = g.getClipY()+160+27;
        else if (0 != (position&1))
            b = g.getClipY()+320-40;
        else
            b = g.getClipY()+160;
        MainCanvas.drawTextEx(g, str, 3, a, b, 65,0x3F3142,0xFFFF00);
    }

    /**
     * Fills the first total slots with distinct entries. The current entry goes at a random slot,
     * and the rest are decoded from the dayTables row selected by pageGrid. Slots holding 0 count
     * as empty.
     */
    public final void fillRandomSet(int[] list, int total) {
        for (int i=0; i<total; ++i){
            list[i] = 0;
        }
        // c starts at 1 because the current entry already occupies one slot.
        int c = 1;
        list[MainCanvas.nextRandomBounded(total)] = getCurrentEntry();
        int row = pageGrid[totalValue()][0];
        int[] a = dayTables[dayIndexCopy][row];
        int b = tableRows(row);
        while (c<total) {
            // When the candidate is equivalent to an entry already in the list, the search steps 3
            // places (wrapping) and tries again. The loop only ends once enough non-equivalent
            // entries are found.
            if (containsEquivalent(row,decodeEntry(a[b]),list,total)) {
                b = (b+3)%a.length;
                continue;
            }
            for (int i=0; i<total; ++i) {
                if (list[i]==0) {
                    ++c;
                    list[i] = decodeEntry(a[b]);
                    break;
                }
            }
            // After each placement the search restarts from the row start that tableRows gives.
            b = tableRows(row);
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
        if (candidates2.isEmpty()) {
            for (int i=0; i<cardTable.length; ++i)
                candidates2.addElement(new Integer(i));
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
        for (int i=0; i<candidates2.size(); ++i) {
            int tmp = ((Integer)candidates2.elementAt(i)).intValue();
            if (isValidStageFor(who,requirements[tmp][3]) && cardTable[tmp][category]<lowest)
                lowest = cardTable[tmp][category];
        }
        int[] candidates = new int[candidates2.size()];
        int count = 0;
        for (int i=0; i<candidates2.size(); ++i) {
            int tmp = ((Integer)candidates2.elementAt(i)).intValue();
            if (isValidStageFor(who,requirements[tmp][3]) && cardTable[tmp][category]==lowest)
                candidates[count++] = i;
        }
        int pick = candidates[MainCanvas.nextRandomBounded(count)];
        lowest = ((Integer)candidates2.elementAt(pick)).intValue();
        candidates2.removeElementAt(pick);
        // Raising the count makes this card less likely to tie for lowest next time. For example,
        // counts 1, 0, 0 make indices 1 and 2 the tied choices.
        ++cardTable[lowest][category];
        return lowest;
    }

    /**
     * Returns the earliest startTime after seed among speech events, or Long.MAX_VALUE when none
     * is pending.
     */
    public final long nextEventTime() {
        long min = Long.MAX_VALUE;
        for (int i=0; i<allEntities.size(); i++) {
            TimelineEvent t=(TimelineEvent)allEntities.elementAt(i);
            if (t.isSpeech() && t.startTime>seed && t.startTime<min)
                min=t.startTime;
        }
        return min;
    }

    public final String getName(int away) {
        // A nonzero high half selects choiceSecond element (away>>16)-1, and the low half is then
        // ignored. For example, 0x20000 reads element 1. Otherwise away indexes animNames
        // directly.
        if (away>>16>0)
            return (itemLabel(((Integer)choiceSecond
                    .elementAt((away>>16)-1)).intValue()));
        return animNames[away];
    }

    public final void layoutButtons()
    {
        int i = 0;

        // The caption is string 144 while flag 3 is clear, and otherwise 140 plus choice.
        int title = isFlagClear(3) ? 144 :
            (140+choice);
        captionLines = MainCanvas.wrapText(stringAt(title), 3, 234);

        // The caption is already set when this early return advances the hour, so the screen still
        // shows it.
        if (isFlagClear(3)) {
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
            // for initUnitStats.
            buffer[0] = listItems.length;
            buffer[1] = 7;
            buffer[2] = 80;
            buffer[3] = 208;
            buffer[4] = 212;
            buffer[5] = 219;
            buffer[6] = 80;
            buffer[7] = 9;
            buffer[8] = 210;
            buffer[9] = 24;
            buffer[10] = 0x6C7C93;
            buffer[11] = 0xC6D7E9;
            buffer[12] = 0x000000;
            initUnitStats(buffer);
            return;
        case 2:
            // Same layout as choice 1, but the count comes from the active map's rows and the row
            // height from the font height.
            buffer[0] = activeMap.rowCount;
            buffer[1] = 8;
            buffer[2] = 72;
            buffer[3] = 209;
            buffer[4] = 223;
            buffer[5] = 219;
            buffer[6] = 72;
            buffer[7] = 9;
            buffer[8] = 222;
            buffer[9] = MainCanvas.fontHeight(3);
            buffer[10] = 0x6C7C93;
            buffer[11] = 0xC6D7E9;
            buffer[12] = 0x000000;
            initUnitStats(buffer);
            return;
        default:
            return;
        }
    }
}
