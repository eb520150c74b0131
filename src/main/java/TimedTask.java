/*
 * Models a timed game task that is saved to and loaded from a binary stream, drives shared
 * `GameScreen.instance` state as time passes, and supplies values for a formatted description. A
 * caller feeds the current time to `update`. Once the start time has passed, `activate` stores
 * `slotId` in the `GameScreen` field for its kind. Once the end time has passed, `complete` resets
 * that field to 0 and runs the kind's effects. `getDescription` fills the `nameId` text with the
 * 19 values built by `getColumn`.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TimedTask {
    // A task is live once it has started, is enabled, has a known kind and is not finished.
    public final boolean isActive() {
        return activated && enabled && isValidKind(kind) && !finished;
    }

    /**
     * Fields are read in the same order and widths that `writeTo` writes them, 33 bytes in total,
     * so any change must be made in both methods. `finished` is not part of the record.
     */
    public final void readFrom(DataInputStream r) throws IOException {
        slotId = r.readShort();
        enabled = r.readBoolean();
        activated = r.readBoolean();
        forced = r.readBoolean();
        kind = r.readByte();
        iconIndex = r.readByte();
        variant = r.readByte();
        startTime = r.readLong();
        duration = r.readLong();
        targetId = r.readShort();
        altTextId = r.readShort();
        nameId = r.readShort();
        labelId = r.readShort();
        priority = r.readByte();
    }

    public final void writeTo(DataOutputStream w) throws IOException {
        w.writeShort(slotId);
        w.writeBoolean(enabled);
        w.writeBoolean(activated);
        w.writeBoolean(forced);
        w.writeByte(kind);
        w.writeByte(iconIndex);
        w.writeByte(variant);
        w.writeLong(startTime);
        w.writeLong(duration);
        w.writeShort(targetId);
        w.writeShort(altTextId);
        w.writeShort(nameId);
        w.writeShort(labelId);
        w.writeByte(priority);
    }

    /**
     * The array index is the column number passed to `getColumn`. Index 13 has no case, so it is
     * always null.
     */
    public final Object[] getColumns() {
        Object[] cols = new Object[19];
        for (int i = 0; i < cols.length; ++i) {
            cols[i] = getColumn(i);
        }
        return cols;
    }

    /**
     * Columns 5, 6, 8, 17 and 18 return null when `targetId` is -1, but column 7 passes `targetId`
     * through even then. Text ids are offsets from a base: with record field 2 equal to 3, column
     * 6 reads text 145.
     */
    public final Object getColumn(int i) {
        GameScreen g = GameScreen.instance;
        switch (i) {
            case 0:
                return g.getStatusLabel();
            case 1:
                return HollywoodStar.getText(g.groupTitleIds[iconIndex]);
            case 2:
                return g.names[variant];
            case 3:
                // Passing -1 for hour and minute formats only the date. Column 4 passes -1 for day
                // and month to format only the time.
                return HollywoodStar.formatDateTime(HollywoodStar.dayOf(startTime), HollywoodStar.monthOf(startTime), -1, -1);
            case 4:
                return HollywoodStar.formatDateTime(-1, -1, HollywoodStar.hourOf(startTime), HollywoodStar.minuteOf(startTime));
            case 5:
                if (-1 == targetId) {
                    return null;
                } else {
                    return g.describeSlot(targetId);
                }
            case 10:
                if (-1 == labelId) {
                    return null;
                } else {
                    return HollywoodStar.getText(labelId);
                }
            case 6:
                if (-1 == targetId) {
                    return null;
                } else {
                    return HollywoodStar.getText(142 + g.getRecord(targetId)[2]);
                }
            case 7:
                return g.currentFor(targetId);
            case 8:
                if (-1 == targetId) {
                    return null;
                } else {
                    return Integer.toString(g.getRecord(targetId)[12]);
                }
            case 9:
                return HollywoodStar.getText(138 + kind);
            case 11:
                // Columns 11 and 12 use the end time, `startTime + duration`, formatted the same
                // way as columns 3 and 4.
                return HollywoodStar.formatDateTime(HollywoodStar.dayOf(startTime + duration), HollywoodStar.monthOf(startTime + duration), -1, -1);
            case 12:
                return HollywoodStar.formatDateTime(-1, -1, HollywoodStar.hourOf(startTime + duration), HollywoodStar.minuteOf(startTime + duration));
            case 14:
                // Columns 14 and 15 pick between two texts depending on whether field 1 of this
                // variant's card stats equals 1.
                if (g.cardStats[variant][1] == 1) {
                    return HollywoodStar.getText(104);
                } else {
                    return HollywoodStar.getText(105);
                }
            case 15:
                if (g.cardStats[variant][1] == 1) {
                    return HollywoodStar.getText(102);
                } else {
                    return HollywoodStar.getText(103);
                }
            case 16:
                if (g.playerType == 1) {
                    return HollywoodStar.getText(106);
                } else {
                    return HollywoodStar.getText(107);
                }
            case 17:
                if (-1 == targetId) {
                    return null;
                } else {
                    return HollywoodStar.getText(148 + g.getRecord(targetId)[1]);
                }
            case 18:
                if (-1 == targetId) {
                    return null;
                } else {
                    return g.names[altTextId];
                }
        }
        return null;
    }

    public final String getDescription() {
        // With no `nameId` there is no text to format. Otherwise all 19 columns are computed, even
        // those the text does not use.
        if (-1 == nameId) {
            return null;
        }
        return HollywoodStar.formatText(HollywoodStar.getText(nameId), getColumns());
    }

    // Returns true once the task has run past its end time and has been completed.
    public final boolean update(long currentTime) {
        // The comparisons are strict, so at exactly `startTime` nothing happens. If activation
        // fails because the kind is unknown, it is retried on every call and the task never
        // completes. With `startTime` 100 and `duration` 50: a call at 120 activates and returns
        // false, and a call at 151 completes and returns true. A first call at 151 does both in
        // one call. Nothing here sets `finished`, so each later call past the end runs `complete`
        // again.
        if (currentTime > startTime) {
            if (!activated) {
                activated = activate();
            }

            if (activated) {
                if (currentTime > startTime + duration) {
                    if (activated) {
                        complete();
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Kind 1 also notifies the screen through `onEvent`. Any other kind returns false, which
     * leaves `activated` false.
     */
    public final boolean activate() {
        switch (kind) {
            case 0x1:
                GameScreen.instance.mainSlot = slotId;
                GameScreen.instance.onEvent(this);
                return true;
            case 0x2:
                GameScreen.instance.activeId = slotId;
                return true;
            case 0x3:
                GameScreen.instance.backupSlot = slotId;
                return true;
        }
        return false;
    }

    /**
     * Kind 1 announces the entry only when enabled. Kind 2 removes the target slot unless it is
     * both forced and enabled, and plays the tone and switches state only when it is unforced and
     * enabled. Kind 3 always uses the target slot, and plays the tone and switches state only when
     * unforced.
     */
    public final void complete() {
        switch (kind) {
            case 0x1:
                GameScreen.instance.mainSlot = 0;
                if (enabled) {
                    GameScreen.instance.announceEntry(this, forced);
                }
                return;
            case 0x2:
                GameScreen.instance.activeId = 0;
                if (!forced || !enabled) {
                    GameScreen.instance.removeSlot(targetId);
                }
                if (!forced && enabled) {
                    GameScreen.instance.queueTone(0, 127, 115, -1);
                    HollywoodStar.switchState(2, -1, 0, Integer.MAX_VALUE);
                    HollywoodStar.refreshScreen();
                }
                GameScreen.instance.refreshTasks();
                return;
            case 0x3:
                GameScreen.instance.useSlot(targetId, forced);
                GameScreen.instance.backupSlot = 0;
                if (!forced) {
                    GameScreen.instance.queueTone(0, 128, 116, -1);
                    HollywoodStar.switchState(2, -1, 0, Integer.MAX_VALUE);
                    HollywoodStar.refreshScreen();
                }
                GameScreen.instance.refreshTasks();
                return;
        }
    }

    /**
     * Accepts exactly the kinds handled in `activate` and `complete`.
     */
    public static final boolean isValidKind(int kind) {
        return (kind == 0x2 || kind == 0x3 || kind == 0x1);
    }

    /**
     * -1 marks an absent id, which `getColumn` and `getDescription` check for. The default `kind`
     * of 0 is not a valid kind, so a new task is never active.
     */
    public short slotId = -1;
    public boolean enabled;
    public boolean activated;
    public boolean forced;
    /**
     * Read only by `isActive`. No method shown here sets it.
     */
    public boolean finished;
    public byte kind = 0;
    public byte iconIndex;
    public byte variant;
    public long startTime;
    public long duration;
    public short targetId = -1;
    public short altTextId = -1;
    public short nameId = -1;
    public short labelId = -1;
    public byte priority = -1;
}
