/*
 * Runs a MIDP game on one canvas: a frame loop measures elapsed time, drives battle, wait and
 * weekly-payment updates, paints, and then rolls the key state forward for the next frame. Game
 * data is read in fixed order from DataInputStream tables (menus, codes, items, categories,
 * levels) into parallel arrays that the list, dialog and paint methods index by the same row
 * number. Timed events live in a Vector kept sorted by time, and each dialog entry links back to
 * one of them by id in slot 5. Removing an event also removes its dialogs. Navigation goes through
 * an action stack of Object[] frames, and progress is written as a single record in a record
 * store.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements CommandListener
{
    public static long frameStartTime;
    public static int frameCount;
    /**
     * Milliseconds since the previous frame, set by mainLoop and kept between 0 and 1000 so that a
     * long stall never feeds more than one second into the updates.
     */
    public long frameDelta;
    public static long lastFrameTime = 0L;
    /**
     * While positive, paint returns without drawing and counts it down by one; paint itself sets
     * it to 5 around paintGame and back to 0 afterwards.
     */
    public static int paintSkipCount;
    public static Random random = new Random();
    public static final int[] valueTable;
    public int[][] nodeData;
    public short[][] nodePositions;
    public int[][] equipSlots;
    public int selectedNode;
    /**
     * One result per slot from findNearestNode, holding a node index or -1 when no node was found;
     * wrapIndex also uses its length as the ring size.
     */
    public int[] nearestNodes;
    /**
     * Read in pairs (dirX, dirY) by findNearestNode, where each coordinate is tested only as 0 or
     * 1 to pick a search quadrant.
     */
    public final byte[] searchDirections;
    public int cursor;
    public int[] currentAction;
    public int progress;
    public static MIDlet midlet;
    public boolean wasPaused;
    public boolean paused;
    public boolean quitRequested;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static final int baseValue;
    public static GameCanvas instance;
    public Image backgroundImage;
    /**
     * Frames are Object[] arrays, and peekCallData reads element 2 of the top frame as the call
     * data.
     */
    public Stack actionStack;
    public Stack queuedActions;
    public byte[] codeTypes;
    public byte[] codeValues;
    public String[] codeLabels;
    public byte currentMode;
    public byte previousMode;
    public static int[] stats;
    public static byte[][] bonusTable;
    /**
     * Time of the last weekly charge, truncated to a whole day (a multiple of 86400000 ms)
     * whenever updateWeekly resets it.
     */
    public long lastPaymentTime;
    public int[][] itemTable;
    public int[] itemCosts;
    public int[] itemPrices;
    public int[] itemEffects;
    public byte currentKind;
    public byte selectedItem;
    public boolean settingOn;
    public boolean hintShown;
    public byte difficulty;
    public boolean tutorialDone;
    public boolean introShown;
    public long blinkRate;
    public int cursorOffset;
    public long eventTime;
    public boolean eventPending;
    public short[][] menuCommands;
    public int[][] menuFlags;
    public String[] menuTitles;
    public static int scrollX;
    public static int scrollY;
    public static int scrollStep;
    public boolean needsRedraw;
    public int selectionIndex;
    public boolean listVisible;
    public Vector textLines;
    public int textScroll;
    public int pageLines;
    public String textTitle;
    public int longTextState;
    public int shortTextState;
    public int longTextMode;
    public int shortTextMode;
    public static int dialogResult;
    public int[][] itemStats;
    public String[] itemNames;
    public String[] itemDescriptions;
    public int[][] cityStates;
    public Vector dialogEntries;
    public Vector messageQueue;
    public int[] listState;
    public int listCount;
    public short[] sortKeys;
    public short[] sortValues;
    public StringBuffer inputBuffer;
    public int inputLength;
    public int inputLimit;
    public short[] commandIds;
    public boolean inputActive;
    public int inputCursor;
    public boolean showingDetail;
    public int[] listConfig;
    public Vector detailLines;
    public Vector listIndices;
    public int pickDelay;
    public int pickIndex;
    public int[] rowItems;
    public int[] battleUnits;
    public byte menuLevel;
    /**
     * Scheduled events sorted by ascending time through insertEvent, so that equal times keep
     * newer insertions ahead of older ones.
     */
    public Vector events;
    public int eventCursor;
    public int eventScroll;
    public short[] slotValues;
    public Vector completedIds;
    public boolean specialEventSeen;
    public static byte[][] categoryFlags;
    public static String[] categoryNames;
    public static short[][][] categoryRules;
    public static String[][] categoryLines;
    public static String[][] categoryTitles;
    public static String[][] categoryHints;
    public int listMode;
    public int categoryIndex;
    public int[] scores;
    public Vector messageLines;
    public short battleTarget;
    /**
     * Phase 0 is the running battle, and phase 1 waits for a confirm key before leaving or
     * retrying; any other value makes updateBattle do nothing after the sound check.
     */
    public byte battlePhase;
    public int battleTimer;
    public int escapesLeft;
    public int battleScore;
    public int battleChoice;
    public short battleSound;
    public static boolean showLockedNotice;
    public long waitStart;
    public long waitDuration;

    public final void updateBattle(int delta)
    {
        // 状态 15 时停止战斗音效
        if (-1 != battleSound) {
            // The sound is stopped only once the state on top is 15, and -1 marks that no battle
            // sound is playing, so the stop happens a single time.
            if (
                15 == peekStateId()
            ) {
                ScheduledEvent.stopSound(battleSound);
                battleSound = -1;
            }
        }

        // Key code -22 during the running phase pushes message 10 and skips the rest of the frame,
        // including the timer.
        if (HollywoodStar.isKeyCodePressed(-22) && battlePhase == 0) {
            instance.pushAction(1, new Object[] {
                new Integer(10), new Integer(0)
            });
            return;
        }

        if (1 == battlePhase) {
            // Clearing the target here means that nothing stays selected while the result is
            // shown.
            battleTarget = -1;
            if (
                HollywoodStar.isActionPressed(Canvas.FIRE) || HollywoodStar.isKeyCodePressed(-22)
            ) {
                HollywoodStar.resetInput();

                // A retry is offered only when the game is not unlocked, escapes remain and choice
                // 0 was made; each retry uses one escape and shows message 33 before resetting the
                // state.
                if (!isUnlocked() && escapesLeft > 0 && battleChoice == 0) {
                    escapesLeft--;

                    pushAction(1, new Object[] {
                        new Integer(33), new Integer(0)
                    });
                    resetState();
                    return;
                } else {
                    popAndRun();
                    return;
                }

            }

            return;
        }

        if (battlePhase != 0) return;

        // Key -21 scores the battle at once, but the timer still runs this frame and can score it
        // a second time if it has also expired.
        if (HollywoodStar.isKeyCodePressed(-21)) {
            computeBattleScore();
        }

        // 计时结束时结算
        battleTimer -= delta;
        // With a timer of 50 and a delta of 20, the third frame brings it to -10, so the battle is
        // scored and the units stop moving.
        if (battleTimer <= 0) {
            computeBattleScore();
            return;
        } else {
            moveUnit(battleUnits, delta);
        }
    }

    public final void advanceTick(int delta) {
        handleTick(delta);

        // The wait ends on the first tick at or after waitStart plus waitDuration, and popAndRun
        // then returns to the frame below.
        if (HollywoodStar.currentTime >= waitStart + waitDuration) {
            popAndRun();
        }
    }

    public final boolean hasEnoughStock(short[] rowData) {
        int propIndex = rowData[3];
        int requiredQty = rowData[2];

        // Slot 3 of the row picks a stat and slot 2 gives the amount needed, so {.., .., 5, 4}
        // needs stats[4] of at least 5.
        if (stats[propIndex] < requiredQty) {
            return false;
        } else {
            return true;
        }

    }

    public final boolean isCityOpen(int cityIndex) {
        // Column 1 of a city's state row acts as its open flag, and any nonzero value counts as
        // open.
        if (cityStates[cityIndex][1] != 0) {
           return true;
        } else {
           return false;
        }
    }

	public final void mainLoop() {
		try {
			while (!quitRequested) {
				// 暂停状态变化时，同步给声音
				if (paused != wasPaused) {
					wasPaused = paused;

					HollywoodStar.resetInput();
					ScheduledEvent.setPaused(paused);
				}

				if (paused) {
					sleepMillis(200L);
					// Zeroing the last frame time makes the first frame after a resume report a
					// delta of 0 instead of the whole pause.
					lastFrameTime = 0L;
				} else {
					long currentTimeInMillis = System.currentTimeMillis();
					frameStartTime = currentTimeInMillis;
					// The very first frame also gets 0, and a clock that steps backwards gives a
					// negative value that the next check turns into 0.
					long frameTime = lastFrameTime == 0L ? 0L : currentTimeInMillis - lastFrameTime;
					frameDelta = frameTime > 1000L ? 1000L : frameTime;
					if (frameDelta < 0L) {
						frameDelta = 0L;
					}

					lastFrameTime = currentTimeInMillis;
					GameCanvas.frameCount++;
					// Updates run before the repaint and the key snapshot, so this frame's logic
					// sees key edges that have not yet been rolled over.
					processAutoActions((int) frameDelta);
					repaintNow();
					resumeIfChanged((int) frameDelta);

					HollywoodStar.keyPressedFlag = false;
					HollywoodStar.keyReleasedFlag = false;
					// Four key slots are copied into the previous-key array before they are
					// refreshed, which lets the next frame detect presses and releases by
					// comparing the two.
					System.arraycopy(HollywoodStar.currentKeys, 0, HollywoodStar.previousKeys, 0, 4);
					HollywoodStar.refreshKeys(HollywoodStar.currentKeys);

					// 每帧约 20 毫秒
					long deadLine = lastFrameTime + 20L;
					// The target is 20 ms after the frame start, so a frame that took 25 ms sleeps
					// not at all and the loop goes on at once.
					long sleepDuration = deadLine - System.currentTimeMillis();
					if (sleepDuration > 0L) {
						if (sleepDuration > 2147483647L) {
							sleepDuration = 2147483647L;
						}
						sleepMillis(sleepDuration);
					}
				}
			}
		} catch (Throwable ignored) {
		}

		// Any Throwable from the loop ends it silently, and in both cases the MIDlet is destroyed.
		midlet.notifyDestroyed();
	}

    public final void insertEvent(ScheduledEvent scheduledEvent) {
        int index = 0;

        // 按时间顺序找插入点
        while (index < events.size()) {
            ScheduledEvent existing = (ScheduledEvent) events.elementAt(index);
            // Moving past only strictly earlier events puts the new one before any of equal time,
            // so times {5, 8, 8} with a new 8 give index 1.
            if (existing.time < scheduledEvent.time) index++;
            else break;
        }

        events.insertElementAt(scheduledEvent, index);
    }

    public static int sign(int value) {
        if (value > 0) return 1;
        if (value < 0) return -1;
        return 0;
    }

    public final void loadCommandTable(DataInputStream istream) throws IOException {

        // Stream layout: a short with the menu count, then for each menu an int text id, a short
        // with the entry count and, per entry, an int command (kept as a short) and an int flag
        // word.
        this.menuCommands = new short[istream.readShort()][];
        this.menuFlags = new int[this.menuCommands.length][];

        this.menuTitles = new String[menuCommands.length];

        for(int i = 0; i < this.menuCommands.length; ++i) {
            this.menuTitles[i] = HollywoodStar.getText(istream.readInt());
            this.menuCommands[i] = new short[istream.readShort()];

            this.menuFlags[i] = new int[this.menuCommands[i].length];

            for (int j = 0; j < this.menuCommands[i].length; ++j) {
                this.menuCommands[i][j] = (short) istream.readInt();
                this.menuFlags[i][j] = istream.readInt();
            }
        }
    }

    public final void emptyHook() {

    }

    public final void addProgress(int amount) {
        // A progress of 0 stays 0, so progress has to be started elsewhere before any amount is
        // added.
        if (0 == progress) {
            return;
        } else {
            progress += stepPlot(amount, cursor);
        }
    }

    public final void fillPanel(Graphics g, int x, int y, int width, int height) {
        // The colour is a packed 0xRRGGBB integer passed straight to setColor.
        g.setColor(12986647);
        g.fillRect(x, y, width, height);
    }

    public final int stepIndex(int start, int size, int direction, int passFlag[], boolean clamp) {
        // 先按 direction 移动，之后每次一格，直到该位置 passFlag 最低位为 1
        int current = start;
        // Only the first move uses the full direction, and every later step is reduced to plus or
        // minus one by sign.
        int step = direction;
        do {
            // With start 2, size 5, direction 1, no clamp and flags {1,0,0,0,1}, the index visits
            // 3 (flag 0) and then 4 (flag 1), returning 4.
            int nextCandidate = current + step;
            step = sign(step);
            int previous = current;
            current = clampIndex(nextCandidate, size, clamp);

            // 回到起始位置，或被夹在末端不再移动，则结束并停在起始位置
            if (start == current || previous == current) {
                return start;
            }
        } while (passFlag != null && (1 & passFlag[current]) == 0);

        return current;
    }

    public final void paint(Graphics g) {
        try {
            // A call that arrives while the counter is positive draws nothing, so it cannot
            // overlap a paint already in progress.
            if (GameCanvas.paintSkipCount > 0) {
                --GameCanvas.paintSkipCount;
                return;
            }

            GameCanvas.paintSkipCount = 5;
            paintGame(g);
        } catch (Exception ignored) {

        }

        // This runs after the catch as well, so a failed paintGame still re-enables painting for
        // the next call.
        GameCanvas.paintSkipCount = 0;
    }

    public final int countEntriesWithStatus(int status) {
        int count = 0;

        for (int i = 0; i < dialogEntries.size(); i++) {
            int[] entry = (int[]) dialogEntries.elementAt(i);
            // Slot 0 of each entry holds its status, and openDialogEntry sets it to 1 when the
            // entry is opened.
            if (status == entry[0]) {
                count++;
            }

        }

        return count;
    }

    public final void openDialogEntry(int index) {
        showingDetail = true;
        int entry[] = (int[]) dialogEntries.elementAt(index);

        // Text id 137 sets the flag only the first time, while the entry still has status 0 and
        // has not been opened.
        if (137 == entry[3] && entry[0] == 0) {
            specialEventSeen = true;
        }

        entry[0] = 1;

        // Slot 5 links the entry to an event id, and when that event is gone a new empty
        // ScheduledEvent supplies the text arguments instead.
        ScheduledEvent event = findEventById(entry[5]);

        if (event == null) {
            event = new ScheduledEvent();
        } else if (!event.isScheduled) {
            setCursor(6, 12);
        }

        // The text of slot 3 is filled with the event's arguments and then wrapped with the same 3
        // and 166 that openSelectedEntry uses, which keeps both detail views alike.
        detailLines = HollywoodStar.wrapText(HollywoodStar.formatText(
            HollywoodStar.getText(entry[3]), event.getTextArgs()),
            3, 166
        );

        listConfig = buildListConfig(detailLines);
    }

    public final void openSelectedEntry(int index) {
        ScheduledEvent event = (ScheduledEvent) events
                .elementAt(((Integer) listIndices.elementAt(index)).intValue());
        String message = event.getMessage();
        // Events without a message leave the list as it is and are not marked read.
        if (message == null) {
            return;
        }

        if (event.isMessage) event.isRead = true;

        showingDetail = true;
        detailLines = HollywoodStar.wrapText(message, 3, 166);

        // 面板的位置、尺寸与颜色
        int[] layout = new int[18];
        // Slot 0 holds the number of lines, slots 1 to 12 hold fixed geometry and two colours, and
        // fillMenuDefaults fills in the remaining slots.
        layout[0] = detailLines.size();
        layout[1] = 3;
        layout[2] = 37;
        layout[3] = 166;
        layout[4] = 142;
        layout[5] = 169;
        layout[6] = 39;
        layout[7] = 3;
        layout[8] = 142;
        layout[9] = ScheduledEvent.getLineHeight();
        layout[10] = 7109779;
        layout[11] = 13031401;
        layout[12] = 1;
        fillMenuDefaults(layout);
    }

	public final void handleKey(int key) {
		HollywoodStar.resetInput();
		// Saved record arguments take precedence over every state, so the record command handler
		// gets the key first.
		if (hasSavedArgs()) {
			handleRecordCommand(key);
			return;
		}
		// State -1 sends the key to the open dialog or else to a command, states 2 and 15 have
		// their own handlers, and all other states ignore it.
		switch (peekStateId()) {
		case -1:
			if (isDialogActive()) {
				handleDialogKey(key);
				return;
			}
			triggerCommand(key);
			return;
		case 2:
			handleSelect(key);
			return;
		case 15:
			advanceCycle(key);
			return;
		default:
			return;
		}
	}

    public final void paintMessages(Graphics g) {
        // 列表框
        fillRectBordered(g, 16777215, 9133737, 2, 66, 172, 118);
        for(int line = 0; line < this.messageLines.size(); ++line) {
           // Lines start 3 pixels below the box top and step down by the line height, and nothing
           // here stops lines from running past the box.
           HollywoodStar.drawText(g, (String)this.messageLines.elementAt(line), 3, 4, 69 + line * ScheduledEvent.getLineHeight(), Graphics.TOP | Graphics.LEFT, 0);
        }
     }

    public final void paintPreview(Graphics g) {
        // The preview is drawn only while the cached image is null, so a new selectedItem shows up
        // only after this field has been cleared.
        if(this.backgroundImage == null) {
           this.backgroundImage = Image.createImage(127,128);

           Graphics bgCanvas = this.backgroundImage.getGraphics();
           bgCanvas.setColor(0);
           bgCanvas.fillRect(0, 0, 127, 128);
           // Column 2 of the item row is the sprite id read by loadItems, and it is drawn at the
           // centre of the 127x128 image.
           HollywoodStar.drawSprite(bgCanvas, (short) this.itemTable[selectedItem][2], 63, 64);
        }

        g.drawImage(this.backgroundImage, 24, 38, Graphics.TOP | Graphics.LEFT);
     }

    public final void paintEntry(Graphics g, int left, int top, int width, int tileHeight, int idxScrolled,
            boolean bSelected) {
        // In list mode the row number goes through listIndices to an item name, and in detail mode
        // it indexes the wrapped lines directly.
        if (!showingDetail) {
            if (bSelected) {
                g.setColor(7109779);
                g.fillRect(left, top, width, tileHeight);
            }
            HollywoodStar.drawText(g, itemNames[((Integer) this.listIndices.elementAt(idxScrolled)).intValue()], 3,
                    left + 1, top, Graphics.TOP | Graphics.LEFT, 16437931);
            return;
        }
        HollywoodStar.drawText(g, detailLines.elementAt(idxScrolled).toString(), 3, left + 1, top, Graphics.TOP | Graphics.LEFT, 4142400);
    }

    public final void paintCellPair(Graphics g, int x, int y, int width, int height,
            int index, boolean bSelected) {
        String name;
        String value;

        // A row value of -1 marks the player's own row, which shows the player name and stats[2]
        // instead of an item.
        if (this.rowItems[index] == -1) {
            name = this.getPlayerName();
            value = "" + stats[2];
        } else {
            name = this.itemNames[this.rowItems[index]];
            // For items, column 7 of itemStats is shown right-aligned against the name.
            value = "" + this.itemStats[this.rowItems[index]][7];
        }

        HollywoodStar.drawText(g, name, 3, x, y, Graphics.TOP | Graphics.LEFT, 0);
        HollywoodStar.drawText(g, value, 3, x + width, y, Graphics.TOP | Graphics.RIGHT, 0);
    }

    public final void showNotify() {
        screenWidth = this.getWidth();
        // The height is fixed at 204 whatever the device reports, while the width follows the real
        // canvas, and both centres come from these values.
        screenHeight = 204;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        pauseGame();
    }

    /**
     * 索引超出范围时：clamp 为 true 取边界值，否则循环回绕
     * @param index 索引
     * @param size 范围
     * @param clamp 是否取边界值
     * @return 调整后的索引
     */
    public final int clampIndex(int index, int size, boolean clamp) {
        // Only one wrap is applied, so with size 5 the index 6 becomes 1 (or 4 with clamping) and
        // -2 becomes 3, but an index of 10 or more would still be out of range.
        if (index >= size) {
            if (clamp) {
                return size - 1;
            } else {
                return index - size;
            }
        } else if (index < 0) {
            if (clamp) {
                return 0;
            } else {
                return index + size;
            }
        } else {
            return index;
        }
    }

    public final boolean isLastPage(int index) {

        // In mode 2 the pages are the lines of the current category, and in other modes they are
        // the categories, so an index at or past the count counts as the last page.
        if (2 == listMode) {
            return index < categoryLines[categoryIndex].length ? false : true;
        }

        return index < categoryFlags.length ? false : true;
    }

	public final void paintScrollBar(Graphics g, int left,
							   int top, int bottom, int thumbTop, int thumbBottom,
							   boolean showUp, boolean showDown, boolean forceShow) {
		// The two arrow flags only control whether anything is drawn, and no arrows are painted.
		if (!showUp && !showDown && !forceShow) {
			return;
		}

		// The bar is 8 pixels wide and centred on the given x, starting 4 pixels to its left.
		int barLeft = left - 4;

		// 滚动条底
		g.setColor(7109779);
		g.fillRect(barLeft, top, 8, bottom - top);

		// 滑块
		g.setColor(13031401);
		g.fillRect(barLeft, thumbTop, 8, thumbBottom - thumbTop);
	}

    public final int currentCost() {
        // Column 6 of the slot at the cursor is the base cost.
        int cost = this.equipSlots[cursor][6];

        switch(this.currentAction[0]) {
        case 8:
        case 9:
        case 10:
           // For actions 8 to 10 the cost grows with stats[3]: at 50 the multiplier is 1 +
           // 2000/100 = 21, and at exactly 100 it is set to 40.
           if (stats[3] == 100) {
              cost *= 40;
           } else {
              cost *= 1 + 40 * stats[3] / 100;
           }
        // Cases 8 to 10 fall through to here, so the scaled cost is returned by the same statement
        // as every other action.
        default:
           return cost;
        }
     }

    public final void resolveOverlap(ScheduledEvent event) {
        boolean collided;

        // 同类事件不得重叠，重叠时推迟到前一个结束之后
        do {
            collided = false;

            for(int idx = 0; idx < this.events.size(); ++idx) {
                ScheduledEvent other = (ScheduledEvent)this.events.elementAt(idx);
                if (other.type == event.type && other != event) {
                    // Each event takes up at least 14400 seconds, or its own longer duration, when
                    // overlap is checked.
                    long sizeSelf = Math.max(HollywoodStar.secondsToMillis(14400), event.duration);
                    long sizeOther = Math.max(HollywoodStar.secondsToMillis(14400), other.duration);
                    // Two windows clash when each one starts no later than the other one ends, so
                    // two events that only touch at an edge still count as overlapping.
                    if (event.time + sizeSelf >= other.time && event.time <= other.time + sizeOther) {

                        long newTime = other.time + sizeOther + this.getTimestamp();
                        // A new time that falls at night is moved on by duration(0, 12, 0, 0).
                        if (HollywoodStar.isNightTime(newTime)) {
                            newTime += HollywoodStar.duration(0, 12, 0, 0);
                        }

                        event.time = newTime;
                        // Moving the event can make it clash with an event that was already
                        // checked, so the whole list is scanned again until a full pass finds no
                        // clash.
                        collided = true;
                    }
                }
            }
        } while(collided);
     }

    public final long nextDueDelay(byte kind) {
        // The result is capped at 14400000 ms ahead when no matching scheduled event exists, and
        // it can be negative when a matching event's time has already passed.
        long nearestTrigger = HollywoodStar.currentTime + 14400000L;
        for(int idx = 0; idx < this.events.size(); ++idx) {
           ScheduledEvent aEvt = (ScheduledEvent)this.events.elementAt(idx);
           // Only scheduled, non-message events of the given kind take part.
           if (kind == aEvt.kind && !aEvt.isMessage && aEvt.isScheduled) {
              nearestTrigger = Math.min(nearestTrigger, aEvt.time);
           }
        }

        return nearestTrigger - HollywoodStar.currentTime;
    }

    public final void paintCursorBlink(Graphics g) {
		// 计算闪烁状态
		boolean blinkOn = 0L == frameStartTime * blinkRate / 30L % 2L;
		g.setColor(blinkOn ? 0 : 65535);

		g.fillRect(168 + cursorOffset, 172, 5, 7);
		// The sprite is drawn 2 pixels right of and 3 pixels below the corner of the filled
		// square, and both move with cursorOffset.
		HollywoodStar.drawSprite(g, 2562, 170 + cursorOffset, 175);

		if (hasPendingEvent()) {
			advanceHold();
		} else {
			clearHold();
		}
	}

    public final void removeEvent(int id) {

        for(int evtIdx = 0; evtIdx < this.events.size(); ++evtIdx) {
            ScheduledEvent aEvt = (ScheduledEvent)this.events.elementAt(evtIdx);
            // Only the first event with this id is removed, together with every dialog entry
            // linked to it.
            if (id == aEvt.id) {
                this.events.removeElementAt(evtIdx);
                this.removeDialogs(id);
                return;
            }
        }
    }

    public final Object peekCallData() {
        // Returns null on an empty stack; otherwise each frame must have at least three elements.
        return this.actionStack.empty() ? null : ((Object[]) this.actionStack.peek())[2];
    }

    public final void findNearestNode(int slot, int originX, int originY) {
        // Starts as not found, so a slot where no pair matches ends with -1.
        nearestNodes[slot] = -1;

        // 按方向对依次查找，找到后即停止
        for (int idx = 0; idx < this.searchDirections.length; idx += 2) {
            byte dirX = this.searchDirections[idx];
            byte dirY = this.searchDirections[idx + 1];

            // Pairs with dirX 0 look for the smallest dx that is not negative, starting from
            // MAX_VALUE, and pairs with dirX 1 look for the largest dx that is not positive,
            // starting from MIN_VALUE.
            int bestDx = dirX == 0 ? Integer.MAX_VALUE : Integer.MIN_VALUE;

            for (int i = 0; i < this.nodeData.length; ++i) {
                if (!isNodeFree(i)) continue;

                // Nodes that are not free, or that this slot already excludes, are skipped.
                if (containsId(i, slot)) continue;

                int dx = this.nodePositions[i][0] - originX;
                int dy = this.nodePositions[i][1] - originY;

                boolean condLeftTop = dirY == 0 && dirX == 0;
                boolean condRightBtm = (1 == dirY) && dirX == 0;
                boolean condRightTop = (1 == dirY) && (1 == dirX);
                boolean condLeftBtm = (dirY == 0) && (1 == dirX);

                // dirY 0 accepts nodes with dy <= 0 and dirY 1 accepts dy >= 0, while dirX picks
                // the side; only dx ranks the candidates, and a tie keeps the lower node index.
                if ((condLeftTop && dx >= 0 && dx < bestDx && dy <= 0) || (condRightBtm && dx >= 0 && dx < bestDx && dy >= 0) || (condRightTop && dx <= 0 && dx > bestDx && dy >= 0)
                        || (condLeftBtm && dx <= 0 && dx > bestDx && dy <= 0)) {
                    nearestNodes[slot] = i;
                    bestDx = dx;
                }
            }

            // The later direction pairs act only as fallbacks and are tried just when every
            // earlier pair found nothing.
            if (-1 != nearestNodes[slot]) {
                return;
            }
        }

    }

    public final byte getBonus(int column) {
        // Row 0 of the bonus table holds the base bonus, and sumBonus adds up rows 0 to range - 1.
        return bonusTable[0][column];
    }

    public final byte sumBonus(int column, int range) {
        byte sum = 0;
        for (int i = 0; i < range; i++) {
            // The sum is kept as a byte, so a total above 127 wraps round to a negative value.
            sum += bonusTable[i][column];
        }

        return sum;
    }

    public final void paintLabel(Graphics g, int x, int y, int width, int height, int index,
            boolean doPaint) {

        if (!doPaint)
            return;
        // Saved record arguments switch the source to the record command table, and otherwise the
        // label comes from menu 9.
        short optionId = hasSavedArgs() ? getCommandTable()[index] : this.menuCommands[9][index];

        // The two end sprites sit half the text width plus 5 pixels out from the centre x, so they
        // frame the centred text.
        int halfWidth = ScheduledEvent.getTextWidth(HollywoodStar.getText(optionId)) / 2 + 5;

        HollywoodStar.drawSprite(g, 2304, x - halfWidth, y);
        HollywoodStar.drawSprite(g, 2305, x + halfWidth - 2, y);

        HollywoodStar.drawText(g, HollywoodStar.getText(optionId), 2, x, y, Graphics.VCENTER | Graphics.HCENTER, 0);
    }

    public final void setSlotValue(int packed, int value) {
        // The slot index is the high byte of the packed pair, and the value is cut to a short.
        this.slotValues[this.highByte(packed)] = (short) value;
     }

    public final boolean hasEventOf(int targetId) {
        for(int idx = 0; idx < this.events.size(); ++idx) {
            ScheduledEvent aEvt = (ScheduledEvent)this.events.elementAt(idx);
            // Matches only type-1 events for this target that also belong to the current kind.
            if (targetId == aEvt.targetId && aEvt.kind == this.currentKind && 1 == aEvt.type) {
                return true;
            }
        }

        return false;
     }

    public final void setNodeState(int node, int newState) {
        int[] record = this.nodeData[node];
        // A nonzero state stores its looked-up value in slot 5, but never less than 1, while state
        // 0 leaves slot 5 as it was.
        if (newState != 0) {
           record[5] = Math.max(1, this.lookupValue(node, newState));
        }

        if (newState != record[4]) {
           record[4] = newState;
        }

     }

    public final void saveRecordStore() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            // Record layout: a version byte of 23, then the music state and then the game state,
            // in the same order a loader must read them.
            stream.writeByte(23);
            writeMusicState(stream);
            saveGame(stream);

            byte[] data = bytes.toByteArray();

            RecordStore storeToSave = RecordStore.openRecordStore("hwssm", true);

            try {
                // The first save adds a record, and later saves overwrite the id just before
                // getNextRecordID, the most recently added one, so the store holds a single save.
                if (storeToSave.getNumRecords() == 0) {
                    storeToSave.addRecord(data, 0, data.length);
                } else {
                    storeToSave.setRecord(storeToSave.getNextRecordID() - 1, data, 0, data.length);
                }
            } finally {
                // The store is closed even when the write fails, and any failure is swallowed, so
                // the game goes on with no save and no message.
                storeToSave.closeRecordStore();
            }
        } catch (Exception e) {

        }
     }

    public final boolean hasStackEntries() {
        return !this.actionStack.empty() || !this.queuedActions.empty();
     }

    public final String describeRequirements(int idx) {
        // -1 means no row and gives null, while a row without requirements gives an empty string.
        if (-1 == idx) {
           return null;
        } else {
           StringBuffer text = new StringBuffer();
           int[] statNameIds = new int[]{67, 68, 69};
           short[] row = this.getRow(idx);

           for(int field = 7; field <= 9; ++field) {
              if (row[field] != 0) {
                 // 属性不足时用另一条文本
                 boolean missing = stats[1 + field - 7] < row[field];
                 text.append("\n ");
                 text.append(HollywoodStar.formatText(HollywoodStar.getText(missing ? 148 : 147),
                         new Object[] {
                             Integer.toString(row[field]),
                             HollywoodStar.getText(statNameIds[field - 7])
                         }));
              }
           }

           return text.toString();
        }
     }

    public final void spareHook() {

    }

    public final void updateWeekly() {

        // History columns are shifted on every call, even when no payment is due.
        for(int i = 0; i < HollywoodStar.historyColumns.length; ++i) {
           shiftHistoryColumn(i);
        }

        // 每周扣除 100 的费用
        int weeksDue = (int) ((HollywoodStar.currentTime - lastPaymentTime) / 604800000L);
        int messageId = 0;
        switch(weeksDue) {
        case 0:
           return;
        case 1:
           messageId = 41;
           break;
        case 2:
           messageId = 42;
           // At two weeks the charge date is reset before the funds check, so a charge that fails
           // at this point restarts the count from today.
           lastPaymentTime = HollywoodStar.currentTime / 86400000L * 86400000L;
           break;
        // Three or more weeks keep message id 0, and the charge is 100 for each week.
        default:
           break;
        }

        // With stats[4] of 150 and two weeks due, 150 < 200, so the shortage message is pushed and
        // nothing is deducted.
        if (stats[4] < weeksDue * 100) {
            pushAction(1, new Object[] {new Integer(messageId), new Integer(0)});
            return;
        }

       // The date is rounded down to the start of the day, so the next week is counted from that
       // point.
       lastPaymentTime = HollywoodStar.currentTime / 86400000L * 86400000L;
       HollywoodStar.addStat(4, -weeksDue * 100, 0, Integer.MAX_VALUE);
       HollywoodStar.refreshStats();

       pushAction(1, new Object[] {new Integer(40), new Integer(0)});
     }

    public final void removeDialogs(int triggerEventId) {

        // The index moves on only when nothing was removed, because a removal shifts the next
        // entry into the current slot.
        for(int index = 0; index < this.dialogEntries.size();) {
            int eventId = ((int[])this.dialogEntries.elementAt(index))[5];
            if (eventId == triggerEventId) {
                this.dialogEntries.removeElementAt(index);
            } else {
                ++index;
            }
        }

     }

    public final boolean isUnfinished(int id) {
        for(int r = 0; r < this.completedIds.size(); ++r) {
            // Stored ids are compared through unsignedByte, so only their low byte, read as 0 to
            // 255, is compared with id.
            if (this.unsignedByte(((Integer)this.completedIds.elementAt(r)).intValue()) == id) {
                return false;
            }
        }
        return true;
     }

    public final void loadCodes(DataInputStream istream) throws IOException {

        // Stream layout: a count as a short, then for each code a type byte, a value int kept as a
        // byte and an int text id.
        byte count = (byte) istream.readShort();
        this.codeTypes = new byte[count];
        this.codeValues = new byte[count];
        this.codeLabels = new String[count];

        for (int code = 0; code < count; code++) {
            this.codeTypes[code] = istream.readByte();
            this.codeValues[code] = (byte) (istream.readInt());
            this.codeLabels[code] = HollywoodStar.getText(istream.readInt());
        }
     }

    public final void loadItems(DataInputStream istream) throws IOException {
        short count = istream.readShort();
        this.itemTable = new int[count][];
        this.itemCosts = new int[count];
        this.itemPrices = new int[count];
        this.itemEffects = new int[count];

        for(int r = 0; r < count; ++r) {
           this.itemTable[r] = new int[3];
           // Each row is {40, own index, sprite id}, and paintPreview draws the sprite from column
           // 2.
           this.itemTable[r][0] = 40;
           this.itemTable[r][1] = r;
           this.itemTable[r][2] = istream.readShort();
           this.itemCosts[r] = istream.readInt();
           this.itemPrices[r] = istream.readInt();
           this.itemEffects[r] = istream.readInt();
        }

     }

    public final void setDialogEntry(Object arg) {
        // Layout of the argument: text id, title id, then the cursor state and mode for long text
        // and after them those for short text.
        int[] dlgEntry = (int[]) arg;

        this.longTextState = dlgEntry[2];
        this.shortTextState = dlgEntry[3];
        this.longTextMode = dlgEntry[4];
        this.shortTextMode = dlgEntry[5];

        // The four cursor settings must be stored before this call, because setDialogText chooses
        // between them at once.
        this.setDialogText(HollywoodStar.getText(dlgEntry[0]));

        this.textTitle = HollywoodStar.getText(dlgEntry[1]);
    }

    public final void setDialogText(String srcTxt) {

        // A null text clears the lines and pushes no cursor.
        if (srcTxt == null) {
            this.textLines = null;
            return;
        }

        this.textScroll = 0;
        // With a line height of 12, a page holds 159 / 12 - 1 = 12 lines, and a 13-line text then
        // uses the long-text cursor.
        this.pageLines = 159 / ScheduledEvent.getLineHeight() - 1;
        this.textLines = HollywoodStar.wrapText(srcTxt, 3, 163);

        // 超过一页时使用可滚动的光标设置
        if (this.textLines.size() > this.pageLines) {
            this.pushCursor(this.longTextState, this.longTextMode);
        } else {
            this.pushCursor(this.shortTextState, this.shortTextMode);
        }

     }

    public final void loadLevelData(DataInputStream istream) throws IOException {
        // The three tables are read from one stream one after the other, so this order has to
        // match the data.
        this.loadNodes(istream);
        this.loadReserved(istream);
        this.loadShortTable(istream);

        this.pickDelay = 0;
     }

    public final void loadCityAndRecords(DataInputStream istream) throws IOException {
        this.loadCities(istream);
        this.loadRecords(istream);
     }

    public final void loadCategories(DataInputStream istream) throws IOException {
        short count = istream.readShort();
        // Stream layout per category: a flag byte, a name id, a short with the rule count, then
        // for each rule an int, three bytes, an int and a line id, followed by a short count of
        // title ids and a short count of hint ids.
        categoryFlags = new byte[count][1];
        categoryNames = new String[count];
        categoryRules = new short[count][][];
        categoryLines = new String[count][];

        categoryTitles = new String[count][];
        categoryHints = new String[count][];


        for(int i = 0; i < count; ++i) {
          categoryFlags[i][0] = istream.readByte();
          categoryNames[i] = HollywoodStar.getText(istream.readInt());
          short ruleCount = istream.readShort();
          categoryRules[i] = new short[ruleCount][5];
          categoryLines[i] = new String[ruleCount];

          for(int rule = 0; rule < ruleCount; ++rule) {
             categoryRules[i][rule][0] = (short)istream.readInt();

             for(int j = 1; j < 4; ++j) {
                categoryRules[i][rule][j] = istream.readByte();
             }

             categoryRules[i][rule][4] = (short)istream.readInt();

             categoryLines[i][rule] = HollywoodStar.getText(istream.readInt());
          }

          categoryTitles[i] = new String[istream.readShort()];

          for(int title = 0; title < categoryTitles[i].length; ++title) {
             categoryTitles[i][title] = HollywoodStar.getText(istream.readInt());
          }

          categoryHints[i] = new String[istream.readShort()];

          for(int hint = 0; hint < categoryHints[i].length; ++hint) {
             categoryHints[i][hint] = HollywoodStar.getText(istream.readInt());
          }
       }

     // Buffers are allocated only after every category has been read.
     allocateBuffers();
    }

    public final void checkSpecial() {
        // Item 3 opens action 7 in the trial version, and in the full version it sets the
        // locked-notice flag.
        if (3 == selectedItem) {
            if (HollywoodStar.isTrialVersion()) {
                pushAction(7, null);
                return;
            }
            showLockedNotice = true;
        }

    }

     public final int wrapIndex(int index) {
        if (index < 0) {
           // Any negative index becomes the last slot, and larger ones wrap, so with 4 slots -3
           // gives 3 and 5 gives 1.
           index = this.nearestNodes.length - 1;
        }

        return index % this.nearestNodes.length;
     }

    public final int countVisible(int[] row, int index) {
        int menu = row[2];
        // Slot 2 of the row names the menu, and -1 means there are no flags, so the index is used
        // as it is.
        if (-1 == menu) {
            return index;
        } else {
            // The count starts at -1, so the result is the position of index among the
            // visible entries, counting from 0, and -1 if none are visible.
            int markCount = -1;

            // 统计到 index 为止可见（最低位为 1）的项
            for(int i = 0; i <= index; ++i) {
               // With flags {1, 0, 1} and index 2, two entries are visible and the result is 1.
               if ((1 & this.menuFlags[menu][i]) != 0)
                  ++markCount;
            }

            return markCount;
        }
     }

    public final int packPair(int highByte, int lowByte) {
        // The low byte is ORed in unmasked, so it must already lie between 0 and 255; packPair(3,
        // 7) gives 775, and highByte(775) gives 3.
        return highByte << 8 | lowByte;
     }

    public final int highByte(int value) {
        // This is an arithmetic shift, so a negative value gives a negative index.
        return value >> 8;
    }

}
