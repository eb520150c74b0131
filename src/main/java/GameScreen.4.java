/*
 * Drives a full-screen game canvas that shows paged text, popup menus, record lists, a queue of
 * timed messages and stat bars. Text pages flow from setText, which wraps text into entries,
 * through handleInput, which moves cursorRow a page at a time, to paintTextScreen. Popups are
 * built by buildPage as an Object[] of {desc, lines} that handleAction, paintPopup and
 * onAfterAction then share. readRecords must run before prepareProgress or readStats, since they
 * size and walk progressGrid by requirementGrid rows. initLists must run before readPending,
 * addPending or flushPending.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Game Logic Screen
public final class GameScreen extends FullCanvas implements Runnable {
	public int fieldHeight;
	public int xOffset = 0;
	public int yOffset = 0;
	public static long startTime;
	public static int frameCounter;
	public static String[] captions = new String[2];
	/**
	 * Index 0 is tested against -1 and 6, index 1 against -1, 0 and 12 by the input handlers;
	 * paintPopup shows a hint only when both are -1.
	 */
	public int[] choices = new int[2];
	public long endTime = 0L;
	public int[][][] tileLayers;
	public int selectedIndex = -1;
	public int currentIndex = -1;
	public int stateId;
	public static int hits;
	public static int misses;
	public static int offsetLimitX;
	public static int offsetLimitY;
	public int loadStepCount = 2;
	public int count;
	public int pageIndex = 0;
	public int fieldWidth = 0;
	public int dir;
	public static int currentMode = 16;
	public int pendingMode = 16;
	public int focus;
	private byte hintIndex = -1;
	public static int[] stats;
	public static byte[][] history;
	public byte playerType = -1;
	public long lastTime = 0L;
	public int[] groupTextIds;
	public int[] gridValues;
	public boolean busy;
	public boolean unsaved = false;
	public int bonus = 0;
	public long cooldownEnd = 0L;
	/**
	 * handleCommand reads row 8 of this table, indexed by the selected option, to get a command
	 * code.
	 */
	public short[][] commandTable;
	public String[] itemNames;
	public static int completions = 1;
	public static int sessionDepth;
	public static int lastTick;
	public int stamina;
	public boolean confirmed;
	public Vector entries;
	public int cursorRow;
	public int pageLines;
	public String title;
	public int pagedRightLabelId = -1;
	public int singleRightLabelId = -1;
	public int nextLeftLabelId = -1;
	public int lastLeftLabelId = -1;
	/**
	 * Set by buildPage from the page model's second element and read by the pause case of
	 * handleAction to pick what follows.
	 */
	private static int pageFollowUp = 0;
	/**
	 * One row of 12 ints per record, filled by readRecords; column 3 chooses the category text (83
	 * plus its value) in paintDetailList.
	 */
	public int[][] requirementGrid;
	public String[] choiceNames;
	public String[] cardDescriptions;
	/**
	 * One row of five ints per record: 0 is reset on load, 1 is the seen state, 2 is a value kept
	 * in 0..100, 3 is an int saved as is, 4 holds bit flags.
	 */
	public int[][] progressGrid;
	/**
	 * Each element is an int[6] of {state, time in seconds, name row, text id, action text id,
	 * event id}; state 0 is unread and openItem sets it to 1.
	 */
	public Vector items;
	public Vector queuedItems;
	/**
	 * Pairs of {stats index, label text id} walked two at a time by paintStats.
	 */
	public int[] statLabels = {3, 69, 1, 67, 2, 68};
	public int backupSlot;
	public boolean inMenu;
	public int[] detailLayout;
	public Vector detailLines;
	public Vector indices;
	public int lastMinute = -1;
	/**
	 * Layout array for the main list; element 13 is read as the selected row.
	 */
	public int[] layoutParams = new int[18];
	public int bestTime;
	public int mainSlot;
	public int musicIndex;
	public int pendingPartId = -1;
	public int blinkStartTick;
	public int directionBit;
	public int dragOffset;
	public int itemOffset;
	public boolean flagsDirty;
	public static int tickCounter = 0;
	public static short[][][] SHORT_TABLE;
	public static String[][] HELP_TEXT;
	public int returnIndex;
	public int infoOffset;
	public short defaultSpeed = 0;
	public short[][][][] actionFrames = null;

	/**
	 * The bar is drawn only while lastTick is below 1000 and fills 120 * lastTick / 1000 pixels,
	 * so 500 fills 60; the caption switches from text 39 to text 40 once the bar is gone.
	 */
	public final void paintProgress(Graphics g) {
		paintTextScreen(g);

		// draw progress bar
		if (1000 > lastTick) fillSplitRect(g, 4, 116, 120, 9, 120 * lastTick / 1000, 16765440, 5596781);

		HollywoodStar.drawText(g, HollywoodStar.getText(1000 > lastTick ? 39 : 40), 2, 64, 120, Graphics.VCENTER | Graphics.HCENTER, 16777215);
	}

	/**
	 * Only values 0..100 trigger a repaint, and each call with 100 or more adds one to
	 * completions.
	 */
	public final void setProgress(int value) {
		lastTick = value;
		if (0 <= lastTick && 100 >= lastTick) refreshScreen();
		if (100 <= lastTick) ++completions;
	}

	public final boolean isReady() {
		// Requires bit 32 of currentMode and a sessionDepth of zero or less.
		if (0 != (currentMode & 32) && sessionDepth <= 0) return true;
		return false;
	}

	public final void closeDialog() {
		confirmed = false;
		setState(-1);
	}

	/**
	 * Does nothing unless isReady; otherwise requests page 8 with follow-up 0 and label ids 6 and
	 * 0, which buildPage reads from elements 0 to 3 of the model.
	 */
	public final void startConfirm() {
		if (!isReady()) return;
		confirmed = true;
		pushCommand(4, new Object[] {new Integer(8),new Integer(0),new Integer(6),new Integer(0)});
	}

	/**
	 * Codes 16, 19 and 26 open pages 4, 5 and 10, code 17 closes the current page, and any other
	 * code does nothing.
	 */
	public final void handleCommand(int selectedPartId) {
		switch (commandTable[8][selectedPartId]) {
			case 16: {
				pushCommand(4, new Object[] {new Integer(4)});
				return;
			}
			case 17:
				undoLast();
				return;
			case 19: {
				pushCommand(4, new Object[] {new Integer(5)});
				return;
			}
			case 26: {
				pushCommand(4, new Object[] {new Integer(10)});
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Entry layout is {text id, title id, pagedRight, singleRight, nextLeft, lastLeft}.
	 */
	public final void loadEntryOld(Object entry) {
		int[] desc = (int[])entry;

		// These are set before setText because setText passes them to pushLabels.
		pagedRightLabelId = desc[2];
		singleRightLabelId = desc[3];
		nextLeftLabelId = desc[4];
		lastLeftLabelId = desc[5];
		setText(HollywoodStar.getText(desc[0]));
		title = HollywoodStar.getText(desc[1]);
	}

	/**
	 * Null text only drops the entries and pushes no labels, so no matching clearLines pop is due.
	 * pageLines is how many lines fit in the 91-pixel text area, for example 7 with a 13-pixel
	 * font.
	 */
	public final void setText(String text) {
		if(null == text) {
			entries = null;
			return;
		}
		cursorRow = 0;
		pageLines = 91/HollywoodStar.getFontHeight(3);
		entries = HollywoodStar.wrapText(text,3,112);
		// Text longer than one page saves pagedRightLabelId and nextLeftLabelId. Shorter text
		// saves singleRightLabelId and lastLeftLabelId.
		if(entries.size()>pageLines) pushLabels(pagedRightLabelId, nextLeftLabelId);
		else pushLabels(singleRightLabelId, lastLeftLabelId);
	}


	/**
	 * Pops the label pair setText pushed.
	 */
	public final void clearLines() {entries = null;popLabels();}


	public final void handleInput(int delta) {
		// The back or -8 key closes the page only when choices[0] is not -1.
		if ((HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY2) || HollywoodStar.isKeyPressed(-8)) && -1 != choices[0]) undoLast();


		if (HollywoodStar.isActionPressed(Canvas.UP)) {
			// Jumps to the start of the previous page, for example from row 7 to 0 with 7 lines a
			// page; on the first page the result is negative and is clamped to 0.
			cursorRow = Math.max(0, pageLines * (cursorRow / pageLines - 1));
			if (cursorRow + pageLines < entries.size()) {setLabelAt(1, nextLeftLabelId);return;}
		} else if (HollywoodStar.isActionPressed(Canvas.DOWN) || HollywoodStar.isActionPressed(Canvas.FIRE) || ((HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY1)) && -1 != choices[1])) {
			int newStart;

			// Advances one page only if lines remain. Reaching the last page switches the label to
			// lastLeftLabelId. When nothing moves, selecting with choices[1] of 0 closes the screen,
			// except for DOWN.
			if ((newStart = cursorRow + pageLines < entries.size() ? cursorRow + pageLines : cursorRow) + pageLines >= entries.size()) setLabelAt(1, lastLeftLabelId);
			if (newStart != cursorRow) { cursorRow = newStart; return; }
			if (!HollywoodStar.isActionPressed(Canvas.DOWN) && 0 == choices[1]) undoLast();
		}
	}

	public final void paintTextScreen(Graphics g) {
		g.setColor(7578054);
		g.fillRect(0, 0, 128, 128);
		if (title != null) {
			g.setColor(6908847);
			g.fillRect(0, 1, 128, 23);
			drawCaption(g, title);
		}

		if (null == entries) return;

		int lineHeight = HollywoodStar.getFontHeight(3);
		int end = Math.min(entries.size(), cursorRow + pageLines);
		int linesPerPage = 91 / lineHeight;
		// Rounds the line count up to whole pages so the thumb scale stays fixed: 20 lines at 7 a
		// page gives 21.
		int pagedTotal = ((entries.size() - 1) / linesPerPage + 1) * linesPerPage;

		// scroll bar when the text does not fit
		if (entries.size() * lineHeight > 91) drawBorder(g, 119, 26, 117, 12 + cursorRow * 91 / pagedTotal + 14, 26 + (cursorRow + linesPerPage) * 91 / pagedTotal, true, false, false);

		// Text starts at y 26, just under the 23-pixel title band that starts at y 1.
		for (int line = cursorRow; line < end; ++line) HollywoodStar.drawText(g, (String)entries.elementAt(line), 3, 2, 12 + (line - cursorRow) * lineHeight + 14, Graphics.TOP | Graphics.LEFT, 0);
	}

	/**
	 * Like paintTextScreen's background but with a 9-pixel title band and no body text.
	 */
	public final void paintMessage(Graphics g, String title) {
		g.setColor(7578054);
		g.fillRect(0, 0, 128, 128);
		if (null == title) return;

		g.setColor(6908847);
		g.fillRect(0, 1, 128, 9);
		drawCaption(g, title);
	}

	public final void fillBar(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(12986647);
		graphics.fillRect(x, y, width, height);
	}

	/**
	 * Model elements are {part, follow-up, right label, left label}; a model longer than two
	 * elements must hold all four. The returned {desc, lines} pair is the data later passed to
	 * handleAction, paintPopup and onAfterAction, and the labels pushed here are popped in
	 * onAfterAction.
	 */
	public final Object buildPage(Object[] model) {
		int part = ((Integer)model[0]).intValue();
		if(model.length>1) pageFollowUp = ((Integer)model[1]).intValue();
		else pageFollowUp = 0;
		int[] desc = createItem(part);
		Vector lines = HollywoodStar.wrapText(itemNames[part], 2, 128);
		if( model.length > 2) pushLabels(((Integer)model[2]).intValue(),((Integer)model[3]).intValue());
		else pushLabels(-1,-1);
		if (10 == part) refreshSpecialSlots();
		return new Object[] { desc, lines };
	}

	/**
	 * handleNavigation returns -1 when no option was chosen this call; otherwise value is the text
	 * id of the chosen option. Cases that do not return fall out of the switch to undoLast, which
	 * closes the popup.
	 */
	public final void handleAction(int delta, Object data) {
		int[] desc = (int[])((Object[])data)[0];
		int index = handleNavigation(delta, desc);
		// This back check runs before the index test, so a choice made in the same call is still
		// handled afterwards.
		if (choices[0] == 6 && ( HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY2) || HollywoodStar.isKeyPressed(-8))) undoLast();
		if(-1 == index) return;
		short value = getItemData(desc)[index];
		switch(desc[2]) {
			case 2: {
				// Option text 28 sets playerType 1, any other option sets 0.
				if (28 == value) playerType = 1;
				else playerType = 0;
				restartSlot();
				break;
			}
			case  3: { //pause
				// Text 4 saves first; then follow-up 1 exits, follow-up 2 reloads the saved game
				// when text 5 was chosen and in both cases switches to mode 17, and other
				// follow-ups only close the popup.
				if (4 == value) saveGame();
				switch (pageFollowUp) {
					case 1: {
						exitGame();
						undoLast();
						return;
					}
					case 2: {
						if (5 == value) {
							resetEntry();
							initResources();
							loadSavedGame();
						}
						changeMode(17,null);
						undoLast();
						return;
					}
					default: {
						undoLast();
						return;
					}
				}
			}
			case 4: {
				// The game exits directly when busy, when nothing is unsaved, or when currentMode is
				// 17. Otherwise the popup closes and a confirmation page opens.
				if(4 == value){ if (busy || !unsaved || 17 == currentMode) exitGame(); else {undoLast();pushCommand(4,new Object[] {new Integer(3),new Integer(1)});return;}} break;
			}
			// Text 4 swaps this popup for part 3 with follow-up 2, the reload path of the pause
			// case.
			case 5: {if(4 == value){undoLast();pushCommand(4,new Object[] {new Integer(3),new Integer(2)});return;}break;}
			case 6: {if (4 == value) toggleSound(); break;}
			case 7: {if (4 == value) requestPrompt();break;}
			case 8: {handleCommand(index);return;}
			// Any option but text 20 is passed on to onSlotChanged and keeps the popup open; text
			// 20 falls out to undoLast.
			case 10: {if(20 != value) {onSlotChanged(index);return;}}
		}
		undoLast();
	}

	/**
	 * Title lines are drawn first and the option block is placed below them.
	 */
	public final void paintPopup(Graphics graphics, Object o) {
		int[] desc = (int[])((Object[])o)[0];
		Vector lines = (Vector)((Object[])o)[1];
		int extraHeight = lines.size() <= 1 ? 0 : HollywoodStar.getFontHeight(2) * (lines.size() - 1);
		graphics.setColor(7578054);
		graphics.fillRect(0, 0, 128, 128);
		graphics.setColor(6908847);
		graphics.fillRect(0, 2, 128, 9 + extraHeight);
		int lineHeight = HollywoodStar.getFontHeight(2);
		for(int i = 0 ; i<lines.size();i++)  HollywoodStar.drawText(graphics, (String)(lines.elementAt(i)), 2, 64, 2 + lineHeight * i, Graphics.HCENTER, 16770925);

		short[] options = getItemData(desc);
		// Centres the options on y: three options start 12 above it, four start 18 above it.
		int top = -(options.length / 2) * 12 + (0 == options.length % 2 ? 6 : 0);
		// One title line gives 12*3/2 + 1 = 19, below 66, so options centre on y 70; five lines
		// give 67 and the block instead starts at 27 plus the extra title height.
		int y = top + (12 * (2 * lines.size() + 1) / 2 + 1 < 66 ? 70 : 27 + extraHeight);

		// highlight behind the selected option
		fillBar(graphics, 0, y + desc[1] * 12 - 5, 128, 10);
		for (int i = 0; i < options.length; i++) HollywoodStar.drawText(graphics, HollywoodStar.getText(options[i]), 2, 64, y + 12 * i, Graphics.VCENTER | Graphics.HCENTER, i == desc[1] ? 16777215 : 0);

		if (choices[0] == -1 && choices[1] == -1) HollywoodStar.drawText(graphics, HollywoodStar.getText(31), 2, 64, 125, Graphics.BOTTOM | Graphics.HCENTER, 16777215);
	}

	/**
	 * Pops the labels pushed by buildPage; a popup whose desc[2] is 8 also clears the confirm
	 * state.
	 */
	public final void onAfterAction(Object o) {
		popLabels();
		int[] desc = (int[])((Object[])o)[0];
		if ( 8 == desc[2]) closeDialog();
	}

	/**
	 * Each row in the stream is: int, text id int, three ints, two bytes, text id int, int, short,
	 * two bytes, boolean, byte. The text ids are turned into strings at once, and the boolean is
	 * stored as 0 or 1 in column 10.
	 */
	public final void readRecords(DataInputStream dis) throws IOException {
		short count = dis.readShort();
		requirementGrid = new int[count][12];
		choiceNames = new String[count];
		cardDescriptions = new String[count];
		for (int row = 0; row < count; row++) {
			requirementGrid[row][0] = dis.readInt();
			choiceNames[row] = HollywoodStar.getText(dis.readInt());
			requirementGrid[row][1] = dis.readInt();
			requirementGrid[row][2] = dis.readInt();
			requirementGrid[row][3] = dis.readInt();
			for (int col = 4; col <= 5; col++) {
				requirementGrid[row][col] = dis.readByte();
			}
			cardDescriptions[row] = HollywoodStar.getText(dis.readInt());
			requirementGrid[row][6] = dis.readInt();
			requirementGrid[row][7] = dis.readShort();
			requirementGrid[row][8] = dis.readByte();
			requirementGrid[row][9] = dis.readByte();
			requirementGrid[row][10] = dis.readBoolean() ? 1 : 0;
			requirementGrid[row][11] = dis.readByte();
		}
	}

	/**
	 * Sets up a new game: every row starts at zero except row 0, which is seen and holds 100 in
	 * column 2.
	 */
	public final void prepareProgress() {
		progressGrid = new int[requirementGrid.length][5];
		int firstRow = 0;
		markSeen(firstRow);
		progressGrid[firstRow][2] = 100;
	}

	/**
	 * Each row takes six bytes (byte, byte, int), in the order writeStats writes them;
	 * progressGrid must already be sized by prepareProgress.
	 */
	public final void readStats(DataInputStream dis) throws IOException {
		for (int i = 0; i < progressGrid.length; i++) {
			progressGrid[i][0] = 0;
			progressGrid[i][2] = dis.readByte();
			int flag = dis.readByte();
			// low nibble: seen state, high nibble: bit flags
			progressGrid[i][1] = flag & 0x0F;
			progressGrid[i][4] = flag >> 4;
			progressGrid[i][3] = dis.readInt();
		}
	}

	public final void writeStats(DataOutputStream dos) throws IOException {
		for (int i = 0; i < progressGrid.length; i++) {
			dos.writeByte(progressGrid[i][2]);
			// Packs the seen state into the low nibble and the flags into the high nibble; column
			// 0 is not saved.
			dos.writeByte(progressGrid[i][1] | progressGrid[i][4] << 4);
			dos.writeInt(progressGrid[i][3]);
		}
	}

	/**
	 * Tests the seen state in column 1, the same test buildVisibleList uses.
	 */
	public final boolean hasFlag(int row) {
		if (0 != progressGrid[row][1]) return true;
		return false;
	}

	public final void markSeen(int row) {progressGrid[row][1] = 1;}
	public final void setNextAction(int action, int minute) {lastMinute = minute;pushCommand(2, null);}

	/**
	 * Maps a record row to its position in the visible list, or -1 when that row is not listed.
	 */
	public final int indexOfId(int id) {
		for (int i = 0; i < indices.size(); i++) {
			if (id == ((Integer)indices.elementAt(i)).intValue()) return i;
		}
		return -1;
	}

	/**
	 * Adds delta and clamps to 0..100: 95 + 10 gives 100, 3 - 5 gives 0.
	 */
	public final int clampedStat(int row, int column, int delta) {return Math.max(0, Math.min(progressGrid[row][column] + delta, 100));}
	public final void setStatValue(int row, int delta) {progressGrid[row][2] = clampedStat(row, 2, delta);}

	public final void paintRow(Graphics g, int row, int column, int labelId, int labelFont, int labelX, int labelY, int labelAnchor, int labelColor,
			int valueId, int valueFont, int valueX, int valueY, int valueAnchor, int valueColor) {
		HollywoodStar.drawText(g, HollywoodStar.getText(labelId), labelFont, labelX, labelY, labelAnchor, labelColor);
		// The value text is formatted with the cell value and 100 as its two arguments.
		HollywoodStar.drawText(g,
				HollywoodStar.formatText(HollywoodStar.getText(valueId), new Object[] {new Integer(progressGrid[row][column]), new Integer(100)}), valueFont,
				valueX, valueY, valueAnchor, valueColor);
	}

	public final void drawDetail(int delta) {
		if (inMenu) updateWithoutList(detailLayout, delta);
	}

	/**
	 * Outside the detail view the record list is drawn; inside it, the selected record's name,
	 * category and value sit above its wrapped description.
	 */
	public final void paintDetailList(Graphics g) {
		if (!inMenu) {
			paintList(layoutParams, g);
			return;
		}
		fillFramedRect(g, 15594232, 7955611, 0, 10, 127, 109);
		int i = ((Integer)indices.elementAt(layoutParams[13])).intValue();
		HollywoodStar.drawText(g, choiceNames[i], 3, 2, 15, Graphics.VCENTER | Graphics.LEFT, 16765440);
		HollywoodStar.drawText(g, HollywoodStar.getText(83 + requirementGrid[i][3]), 3, 124, 15, Graphics.VCENTER | Graphics.RIGHT, 15462893);
		paintRow(g, i, 2, 93, 3, 2, 25, Graphics.VCENTER | Graphics.LEFT, 16777215, 94, 3, 124, 25, Graphics.VCENTER | Graphics.RIGHT, 16777215);
		paintList(detailLayout, g);
	}

	public final boolean hasBit(int row, int mask) {
		if (0 != (progressGrid[row][4] & mask)) return true;
		return false;
	}

	/**
	 * Draws a highlighted record name in list mode, or one plain description line in detail mode.
	 */
	public final void paintEntry(Graphics g, int x, int y, int width, int height, int index, boolean highlighted) {
		if (!inMenu) {
			if (highlighted) {
				g.setColor(7109779);
				g.fillRect(x, y, width, height);
			}
			HollywoodStar.drawText(g, choiceNames[((Integer)indices.elementAt(index)).intValue()], 3, x, y + height / 2, Graphics.VCENTER | Graphics.LEFT, 16438955);
			return;
		}
		HollywoodStar.drawText(g, detailLines.elementAt(index).toString(), 3, x, y, Graphics.TOP | Graphics.LEFT, 4142400);
	}

	/**
	 * Wraps the chosen record's description to 120 pixels and sets up a detail layout whose
	 * element 0 is the line count and element 9 the line height.
	 */
	public final void showDetail(int index) {
		inMenu = true;
		detailLines = HollywoodStar.wrapText(cardDescriptions[((Integer)indices.elementAt(index)).intValue()], 3, 120);
		detailLayout = new int[18];
		detailLayout[0] = detailLines.size();
		detailLayout[1] = 2;
		detailLayout[2] = 31;
		detailLayout[3] = 120;
		detailLayout[4] = 87;
		detailLayout[5] = 123;
		detailLayout[6] = 32;
		detailLayout[7] = 3;
		detailLayout[8] = 85;
		detailLayout[9] = HollywoodStar.getFontHeight(3);
		detailLayout[10] = 7109779;
		detailLayout[11] = 13031401;
		detailLayout[12] = 1;
		finishLayout(detailLayout);
	}

	/**
	 * Appends, in row order, each record with a nonzero seen state, then builds a menu of that
	 * many 13-pixel rows.
	 */
	public final void buildVisibleList() {
		for (int i = 0; i < progressGrid.length; i++) {
			if (0 != progressGrid[i][1]) indices.addElement(new Integer(i));
		}
		buildHeaderMenu(indices.size(), 13, 0);
	}

	public final void clearFlags() {
		for (int i = 0; i < progressGrid.length; i++) progressGrid[i][4] = 0;
	}

	public final void initLists() {items = new Vector();queuedItems = new Vector();}

	public final void readPending(DataInputStream dis) throws IOException {
		// Reads items then queuedItems, the same order writePending writes them.
		items.setSize(dis.readShort());
		for (int i = 0; i < items.size(); i++) items.setElementAt(HollywoodStar.readIntArray(dis), i);
		queuedItems.setSize(dis.readShort());
		for (int i = 0; i < queuedItems.size(); i++) queuedItems.setElementAt(HollywoodStar.readIntArray(dis), i);
	}

	public final void writePending(DataOutputStream dos) throws IOException {
		dos.writeShort(items.size());
		for (int i = 0; i < items.size(); i++) HollywoodStar.writeIntArray(dos, (int[])items.elementAt(i));
		dos.writeShort(queuedItems.size());
		for (int i = 0; i < queuedItems.size(); i++) HollywoodStar.writeIntArray(dos, (int[])queuedItems.elementAt(i));
	}

	/**
	 * The new entry is due now or an hour after the latest queued entry, whichever is later; with
	 * an empty queue, the first entry of items is used instead. Example: now 1000 and last queued
	 * 3000 gives 6600.
	 */
	public final void addPending(int nameRow, int textId, int action, int event) {
		int time = HollywoodStar.toSeconds(HollywoodStar.getTime());
		int[] item = null;
		if (!queuedItems.isEmpty()) item = (int[])queuedItems.lastElement();
		else if (!items.isEmpty()) item = (int[])items.firstElement();
		// queued entries are at least an hour apart
		if (null != item) time = Math.max(time, item[1] + 3600);
		queuedItems.addElement(new int[] { 0, time, nameRow, textId, action, event });
	}

	public final void flushPending() {
		// Compares against the last frame's time, not a fresh getTime reading.
		int now = HollywoodStar.toSeconds(HollywoodStar.lastFrameTime);
		int[] item;
		// queuedItems is kept in time order by addPending, so the first future entry ends the scan.
		// Due entries go to the front of items, which keeps items newest first.
		while (!queuedItems.isEmpty() && (item = (int[])queuedItems.firstElement())[1] <= now) {
			items.insertElementAt(item, 0);
			queuedItems.removeElementAt(0);
		}
	}

	/**
	 * While a message is open, the confirm key with choices[1] of 12 enables the task whose event
	 * id is in column 5 of the selected entry, leaves the detail view and commits the change.
	 */
	public final void confirmDetail(int delta) {
		if (inMenu) {
			updateWithoutList(detailLayout, delta);
			if (HollywoodStar.isKeyPressed(FullCanvas.KEY_SOFTKEY1) && 12 == choices[1]) {
				TimedTask task = findEntry(((int[])items.elementAt(layoutParams[13]))[5]);
				task.enabled = true;
				closeMenu();
				HollywoodStar.commitChanges();
			}
		}
	}

	public final void paintItemDetail(Graphics g) {
		if (!inMenu) {
			paintList(layoutParams, g);
			return;
		}
		fillFramedRect(g, 15594232, 4754774, 0, 10, 127, 109);
		int[] entry = (int[])items.elementAt(layoutParams[13]);
		HollywoodStar.drawText(g, choiceNames[entry[2]], 3, 2, 16, Graphics.VCENTER | Graphics.LEFT, 16765540);
		paintList(detailLayout, g);
	}

	public final int countItems(int state) {
		int total = 0;
		for (int i = 0; i < items.size(); i++) {
			if (state == ((int[])items.elementAt(i))[0]) total++;
		}
		return total;
	}

	/**
	 * Scanning from the end finds the oldest matching entry when items is newest first.
	 */
	public final int lastIndexOfItem(int state) {
		for (int i = items.size() - 1; i >= 0; i--) {
			if (state == ((int[])items.elementAt(i))[0]) return i;
		}
		return -1;
	}

	public final int itemTime(int index) {return ((int[])items.elementAt(index))[1];}

	/**
	 * Entries whose timer is still active are kept however old they are; i advances only when
	 * nothing was removed.
	 */
	public final void pruneItems(int maxAge) {
		int now = HollywoodStar.toSeconds(HollywoodStar.getTime());
		int i = 0;
		while (i < items.size()) {
			int[] entry = (int[])items.elementAt(i);
			if (!isTimerActive(entry) && now - entry[1] > maxAge) items.removeElementAt(i);
			else i++;
		}
	}

	/**
	 * Only hours and minutes are shown.
	 */
	public final String formatTime(int[] item) {
		long time = HollywoodStar.fromSeconds(item[1]);
		return HollywoodStar.formatClock(HollywoodStar.getHour(time), HollywoodStar.getMinute(time), -1, -1);
	}

	/**
	 * Removes every entry whose event id in column 5 matches.
	 */
	public final void removeItemsOf(int event) {
		for (int i = 0; i < items.size();) {
			if (((int[])items.elementAt(i))[5] == event) items.removeElementAt(i);
			else i++;
		}
	}

	/** Draw Items */
	public final void paintSlot(Graphics g, int x, int y, int width, int height, int index, boolean highlighted) {
		// Each row shows the time at top left, the name at top right and the action text at bottom
		// left, with a separator line along its bottom edge.
		if (!inMenu) {
			if (highlighted) {
				g.setColor(7109779);
				g.fillRect(x, y, width, height);
			}
			g.setColor(13031401);
			g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
			int[] item = (int[])items.elementAt(index);
			// unread entries are drawn in green
			int color = item[0] == 0 ? 65280 : 16438955;
			HollywoodStar.drawText(g, formatTime(item), 3, x, y, Graphics.TOP | Graphics.LEFT, color);
			String caption = choiceNames[item[2]];
			String subTitle = HollywoodStar.getText(item[4]);
			HollywoodStar.drawText(g, caption, 3, x + width - 1, y, Graphics.TOP | Graphics.RIGHT, color);
			HollywoodStar.drawText(g, subTitle, 3, x, y + height - 1, Graphics.BOTTOM | Graphics.LEFT, color);
			return;
		}
		HollywoodStar.drawText(g, detailLines.elementAt(index).toString(), 3, x, y, Graphics.TOP | Graphics.LEFT, 4142400);
	}

	/**
	 * Opening marks the entry read; opening an unread entry with text 136 also sets flagsDirty.
	 * Without a matching task a new TimedTask is used only to fill the text's format columns, and
	 * a disabled task gets the label pair 6, 12 that confirmDetail checks for.
	 */
	public final void openItem(int index) {
		inMenu = true;
		int[] item = (int[])items.elementAt(index);
		if (136 == item[3] && 0 == item[0]) flagsDirty = true;
		item[0] = 1;
		TimedTask task = findEntry(item[5]);
		if (null == task) task = new TimedTask();
		else if (!task.enabled) setLabelPairIndexed(6, 12);

		detailLines = HollywoodStar.wrapText(HollywoodStar.formatText(HollywoodStar.getText(item[3]), task.getColumns()), 3, 118);
		detailLayout = buildDetailMenu(detailLines);
	}

	/**
	 * Same layout as showDetail but starting at y 23 with 118-pixel lines, returned instead of
	 * stored.
	 */
	public final int[] buildDetailMenu(Vector detailLines) {
		int[] layout = new int[18];
		layout[0] = detailLines.size();
		layout[1] = 2;
		layout[2] = 23;
		layout[3] = 118;
		layout[4] = 96;
		layout[5] = 121;
		layout[6] = 22;
		layout[7] = 3;
		layout[8] = 93;
		layout[9] = HollywoodStar.getFontHeight(3);
		layout[10] = 7109779;
		layout[11] = 13031401;
		layout[12] = 1;
		finishLayout(layout);
		return layout;
	}

	// drops entries older than a week
	public final void refreshItems() {pruneItems(604800);buildHeaderMenu(items.size(), 10 + HollywoodStar.getFontHeight(3), 0);}

	public final void paintStats(Graphics g) {
		for (int i = 0; i < statLabels.length; i += 2) {
			// Rows are 14 pixels apart, at y 13, 27 and 41 for the three pairs.
			int rowY = 12 + 14 * (i >> 1) + 1;
			HollywoodStar.drawText(g, HollywoodStar.getText(statLabels[i + 1]), 3, 4, rowY, Graphics.TOP | Graphics.LEFT, 0);
			HollywoodStar.drawText(g, Integer.toString(stats[statLabels[i]]), 3, 125, rowY, Graphics.TOP | Graphics.RIGHT, 0);
			// The bar sits 9 pixels under the label, so a value of 50 fills 60 of its 120 pixels.
			fillSplitRect(g, 4, rowY + 7 + 2, 120, 4, 120 * stats[statLabels[i]] / 100, 16765440, 5596781);
		}
	}

	/**
	 * Like drawDetail, only the detail list scrolls, and only while it is open.
	 */
	public final void refreshDetail(int delta) {
		if (inMenu) updateWithoutList(detailLayout, delta);
	}
}
