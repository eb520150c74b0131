/*
 * Models one game object: an ObjectDef template plus position, heading, animation, hit points and
 * an interaction with another Actor. Each tick, update() snapshots the position and then runs the
 * feature steps enabled in activeFlags: bit 2 interaction logic, 1 obstacle sliding, 3 path and
 * wander movement, 6 entrance prompt, 7 swing physics, 0 animation frames and 9 a 0..1000 progress
 * value. draw() runs the matching painters for each render pass. Interactions go through
 * tickLogic, which picks a target with shouldTarget, then tickTarget, which runs a per-kind step
 * and its follow-up; state counts up from 1, and 1000 means finished.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Actor {
    /**
     * Definition this actor was built from. init copies hit points, flags, allowed feature bits
     * and items from it, and command 12 can replace it.
     */
    public ObjectDef template;
    /**
     * Identifier passed to queued events and matched by follow and hiddenActor; it stays -1 until
     * init.
     */
    public int spawnIndex = -1;
    /**
     * Current hit points. init sets them to template.triggerMode, and changeHitPoints caps them
     * there; reaching 0 through damage calls die.
     */
    public short hitPoints;
    /**
     * State bits tested with hasFlags. Each animation state adds its ObjectDef.stateFlagBits while
     * active. 16 stops draw entirely, 8 is the highlight set by setHidden, 64 suppresses the
     * shadow and 256 blocks steering. 4 stops tickLogic and command 7. On a target, 0x20 starts an
     * interaction without FIRE, and bits 8..15 hold the round number read by tickCheck.
     */
    public int flags;
    public byte tag;
    /**
     * Base animation state. 1 is the idle state most steps return to, and setAnimState keeps this
     * state's flag bits in flags.
     */
    public int animState = 1;
    /**
     * State seen at the end of the previous update. refreshFrames reloads the clip when the
     * current state differs, and command 12 zeroes it to force a reload.
     */
    public int lastAnimState = 0;
    /**
     * Temporary state that overrides animState while non-zero; animTimer clears it when it runs
     * out.
     */
    public int pendingAnimState = 0;
    /**
     * Milliseconds left for pendingAnimState; update calls setPendingAnim(0) when it reaches 0.
     */
    public int animTimer = 0;
    /**
     * Handle of the playing sound, -1 for none; releaseSound stops it and resets it.
     */
    public byte soundId = -1;
    /**
     * While true, setAnimState and setPendingAnim both ignore requests; command 15 sets it.
     */
    public boolean locked = false;
    /**
     * Blink period in milliseconds, 0 for none. draw skips the actor while periodTimer /
     * periodLength is even: with 250 it is hidden for 0..249, shown for 250..499, and so on.
     */
    public int periodLength = 0;
    public int periodTimer = 0;
    /**
     * Milliseconds since init. isSkippedWaypoint keeps exit points out of the wander choice while
     * this is below 120000.
     */
    public int elapsed = 0;
    /**
     * Per-actor copy of template.items, so writing to it leaves the shared definition alone.
     */
    public int[] extraData = null;
    /**
     * Feature bits tested by hasFlag. update and draw run a step only when its bit is set, and
     * setFlag can only switch on bits present in template.loadedMask.
     */
    public int activeFlags;
    // slot of this actor in the current stage's tables; the engine writes it when a stage starts
    public int index;
    // set by the engine when this actor's gate entry is picked
    public boolean marked;

    // shared scratch vectors
    public static int[] tmpPosA = new int[3];
    /**
     * These static arrays are shared by every actor and rewritten by many methods, so a value in
     * one lasts only until the next call that uses it. tmpBox has room for the bounds that
     * computeFrameBounds and getClipBounds fill in.
     */
    public static int[] tmpPosB = new int[3];
    public static int[] tmpScreen = new int[3];
    public static int[] tmpVecA = new int[3];
    public static int[] tmpVecB = new int[3];
    public static int[] tmpVecC = new int[3];
    public static int[] tmpVecD = new int[3];
    public static int[] tmpBox = new int[5];

    /**
     * Facing angle in the 16.16 units described at refreshFrames. It is usually set through aimAt,
     * which wraps it; tickAttack also adds half a turn directly.
     */
    public int heading;
    /**
     * Heading at the end of the last update. MIN_VALUE makes the first refreshFrames compute
     * frameIndex.
     */
    public int lastHeading = Integer.MIN_VALUE;
    public int[] position = new int[3];
    /**
     * Position at the start of the current update. avoidObstacles sweeps from here to position, so
     * code that teleports also copies the new point here to avoid a sweep across the jump.
     */
    public int[] prevPosition = new int[3];

    // the current animation: one clip of sprite ids per direction, the direction in use, and a
    // cursor that runs 0..frameCount-1
    public short[][] frames;
    /**
     * Index of the per-direction clip in frames, chosen from heading in refreshFrames.
     */
    public byte frameIndex;
    /**
     * Animation cursor and its length, taken from the matching trigger row; drawBody maps the
     * cursor proportionally onto the clip's sprites.
     */
    public int frameCounter;
    public int frameCount;
    /**
     * Clip source used instead of the engine's clip sets when non-null; init sets it to
     * GameEngine.worldFrames for actors with feature bit 8.
     */
    public short[][][] frameTable;

    /**
     * Unit vectors along +x, -x, +y and -y in 16.16 fixed point, tried in this order when
     * avoidObstacles slides along a blocker.
     */
    public final static int[][] DIRECTIONS =
            {{65536, 0, 0}, {-65536, 0, 0}, {0, 65536, 0}, {0, -65536, 0}};

    /**
     * Actor this one interacts with. enterCarried also points target.target back at this actor,
     * and endInteraction clears it.
     */
    public Actor target;
    /**
     * Interaction step: 0 idle, small numbers for the steps of a state machine, 1000 finished. For
     * kinds that show a bar it is the bar value, and physicsMove uses it as the requested swing
     * amplitude instead.
     */
    public int state;
    /**
     * Multi-use value: the 0..1000 progress for advanceProgress and tickFlee, a millisecond
     * countdown in tickAttack, tickCharge and the wander wait, and the current swing amplitude in
     * physicsMove.
     */
    public long progress;
    /**
     * Rate or counter whose meaning depends on the step. It can be progress units per second,
     * remaining use time, the chosen menu index in tickChoice, or the swing phase in physicsMove.
     */
    public int speed;
    /**
     * Five ints so computeFrameBounds can fill it. It holds the position saved while standing at a
     * use or charge spot, the cached clip bounds in drawSwing, or the swing end point from
     * physicsMove.
     */
    public int[] lastPos = new int[5];
    /**
     * Shop entries fetched in tickChoice step 1 and dropped once a choice is made.
     */
    public int[] choices = null;
    /**
     * Milliseconds, shared by all actors, before a kind 40 target can be picked again.
     * endInteraction sets it to 2000 after a finished interaction of kinds 36 to 39 or 47, and to
     * 0 after an aborted one.
     */
    public static int cooldown = 0;

    /**
     * Current path, one row per point: x, y, z, the animation state to take on arrival (-1 marks
     * an exit point in wander lists), the cumulative distance from the first point, and a facing
     * value in column 5.
     */
    public int[][] waypoints;
    /**
     * Distance travelled along waypoints, kept in 0..pathLength by advancePath; physicsMove reuses
     * it as the signed swing offset.
     */
    public int pathPos;
    public int pathLength;
    /**
     * Signed path distance per second. advancePath moves by pathSpeed * advance / 1000, and 0
     * stops it.
     */
    public int pathSpeed;
    /**
     * 0 none, 1 walk the current path once and stop, 2 wander between the points of
     * savedWaypoints.
     */
    public int moveMode = 0;
    /**
     * Wander point list, taken from waypoints the first time mode 2 runs. startPathTo then
     * replaces waypoints with a two-point leg toward one of these points.
     */
    public int[][] savedWaypoints;
    /**
     * Index into savedWaypoints of the point being walked to or stood on, -1 before the first
     * pick.
     */
    public int waypointIndex;
    /**
     * Route number from template.limit or the engine's default for this kind. drawBody draws from
     * wanderTable by it for feature bit 5 actors, and shouldTarget asks the engine whether it is
     * blocked.
     */
    public int routeId;
    /**
     * Advance summed while tickTrain waits for the target's animation 16.
     */
    public int stepCounter = 0;
    /**
     * Offsets from position, read by readHitBox and indexed with the HB_ constants; shouldTarget
     * grows the box by the seeker's offsetX.
     */
    public int[] hitBox;

    final static int
            HB_LEFT = 0,
            HB_TOP = 1,
            HB_RIGHT = 2,
            HB_BOTTOM = 3;


    /**
     * A pending state wins over the base state, so a timed animation can play without losing the
     * state to return to.
     */
    public final int currentAnimState() {
        return pendingAnimState != 0 ? pendingAnimState : animState;
    }


    /**
     * Each state owns flag bits, so the old state's bits are removed before the new one's are
     * added. Requests made while locked, or for the current state, change nothing.
     */
    public final void setAnimState(int a) {
        if (locked || a == animState)
            return;

        if (animState != 0)
            flags &= ~ObjectDef.stateFlagBits[animState];

        animState = a;

        if (animState != 0)
            flags |= ObjectDef.stateFlagBits[animState];
    }


    /**
     * Links both actors and faces the start of the target's path. target.update(0) then runs the
     * target's enabled steps at once, with no time passing.
     */
    public final void enterCarried() {
        state = 1;
        target.target = this;
        setAnimState(21);
        aimAt(target.nodeAngle(0));
        target.update(0);
    }


    /**
     * Milliseconds to the next 9:00 on the game clock, or two hours when the clock is stopped. At
     * 7:30 the delta is ((9 - 7) * 60 - 30) * 60000 = 5,400,000. At 22:15 it is -47,700,000, so a
     * day is added to give 38,700,000.
     */
    public static long msUntilNineOClock() {
        if (!GameEngine.instance.isClockRunning())
            return 7200000L;

        long delta = ((9 - GameEngine.currentHour) * 60 - GameEngine.currentMinute) * 60 * 1000;
        if (delta < 0L)
            delta += 86400000L;

        return delta;
    }


    // reset the anim cursor
    public final void resetAnim() {
        // The forced reload rewinds frameCounter to 0 and loads the clip of the current state.
        refreshFrames(0, false);
    }


    /**
     * Switching bit 1 on also activates engine group 4 and copies position into prevPosition. This
     * matters because sliding runs right after tickLogic in the same update, and without it a
     * step's jump back to a saved spot would be swept.
     */
    public final void setFlag(int f, boolean v) {
        if (v) {
            // only flags that the template allows can be switched on
            activeFlags |= template.loadedMask & 1 << f;
            if (f == 1) {
                GameEngine.instance.activateGroup((byte) 4);
                MainCanvas.copyPoint(prevPosition, position);
                return;
            }
        } else {
            // Clearing ignores loadedMask, so any bit can be switched off.
            activeFlags &= ~(1 << f);
        }
    }


    /**
     * Tests bit action of MainCanvas.gameKeyStates; tickCarry and drawMoving combine it with
     * wasActionPressed.
     */
    public final boolean isActionHeld(int action) {
        return 0 != (1 << action & MainCanvas.gameKeyStates);
    }


    /**
     * Gain comes from the target's stats column 1, or column 2 when a deck is active and the
     * current card's flags have bit 0. pickGainAlt is the same test with bit 1.
     */
    public final int pickGain() {
        int gain = target.template.stats[1];
        if (GameEngine.instance.deckActive
                && 0 != (GameEngine.instance.cardFlags(GameEngine.instance.deck[GameEngine.instance.currentCard()]) & 1))
            gain = target.template.stats[2];
        return gain;
    }


    // runs the interaction with the current target: start phase, follow-up phase, end.
    public final void tickTarget(int advance) {
        // oldState separates a fresh start (0 to positive, which calls onStateChange) from an
        // abort (positive back to 0, which calls endInteraction).
        int oldState = state;
        // Once an interaction is finished at 1000, the step functions are skipped and only the
        // follow-up and cleanup run.
        if (1000 != state) {
            tickActivity(advance);
            // Steps can overshoot, for example tickTimer adding elapsed milliseconds, so state is
            // clamped to 0..1000 before any comparison.
            state = Math.max(0, Math.min(1000, state));
            if (state > 0 && oldState == 0)
                onStateChange();
            // A step or onStateChange may have ended the link, and the follow-up below reads
            // target.
            if (target == null)
                return;
        }

        // Follow-up per target kind. Several of these are empty, and kinds 36 to 38 do their
        // placement along the path here rather than in tickActivity.
        switch (target.template.kind) {
            case 4:
            case 81:
                postPrepare(advance);
                break;
            case 5:
                postAttack(advance);
                break;
            case 6:
                postCharge(advance);
                break;
            case 7:
                postWait(advance);
                break;
            case 8:
            case 41:
                postRide(advance);
                break;
            case 9:
                postSwap(advance);
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 53:
                postUse(advance);
                break;
            case 17:
                postTrain(advance);
                break;
            case 18:
                postQuiz(advance);
                break;
            case 23:
            case 24:
            case 25:
            case 50:
                postMinigame(advance);
                break;
            case 36:
                tickSpawn(advance);
                break;
            case 37:
                tickBlock(advance);
                break;
            case 38:
                tickFlee(advance);
                break;
            case 39:
                postCarry(advance);
                break;
            case 55:
                tickCheck(advance);
                break;
            case 90:
                postChoice(advance);
                break;
            default:
                break;
        }

        // A completed use may be a visit of the running stage.
        if (state == 1000)
            GameEngine.instance.useStageActor(target);
        // Cleanup runs on completion, or when a started interaction falls back to 0. Afterwards
        // target is null, so the next tickLogic searches again.
        if (state == 1000 || state == 0 && oldState > 0)
            endInteraction();
    }


    public final void postChoice(int advance) {
    }


    public final void postPrepare(int advance) {
    }


    public final void postWait(int advance) {
    }


    public final void postQuiz(int advance) {
    }


    public final void postMinigame(int advance) {
        // Minigame selection input goes to the engine on every tick until the interaction ends.
        GameEngine.instance.updateSelection(advance);
    }


    public final void postCarry(int advance) {
        // tickCarry sets 1000 on arrival. dismiss then puts the actor at the end of the carrier's
        // path, and endInteraction clears the link afterwards.
        if (state == 1000)
            dismiss(true);
    }


    public final void die(int delay) {
        // Sets flags 4 and 2; bit 4 stops tickLogic and command 7 for this actor. Events are
        // queued at half the delay and at the full delay, and the engine is told at once.
        hitPoints = 0;
        flags |= 4;
        flags |= 2;
        releaseSound();
        setAnimState(23);
        GameEngine.instance.queueEvent(delay / 2, spawnIndex, 2, 100, 0);
        GameEngine.instance.queueEvent(delay, -1, 0, spawnIndex, 0);
        GameEngine.instance.onActorDied(this);
    }


    public final void tickExit() {
        state = 0;
        target.projectAlongPath(target.pathLength, position);
        GameEngine.instance.queueEvent(0, -1, 82, 0, 0);
    }


    public final boolean changeHitPoints(int amount, boolean quiet) {
        // Healing is capped at template.triggerMode: 30 + 40 with a cap of 50 gives 50. Damage
        // applies only while alive and without flag 1, stops at 0, and reaching 0 calls die(2000).
        // Returns whether the value changed, so a heal at full health returns false.
        short old = hitPoints;
        if (amount >= 0) {
            hitPoints = (short) Math.min(hitPoints + amount, template.triggerMode);
        } else if (hitPoints > 0 && !hasFlags(1)) {
            hitPoints = (short) Math.max(0, hitPoints + amount);
            if (hitPoints == 0)
                die(2000);
        }
        return old != hitPoints;
    }


    public final boolean isActive() {
        return state != 0;
    }


    public final void drawBody(Surface surface, byte pass) {
        // The body is drawn in the template's layer pass. In pass 2, actors with a
        // template.parentId sprite and without flag 64 draw that sprite as a shadow instead.
        boolean shadow = pass == 2 && template.parentId != -1 && !hasFlags(64);
        if (pass != template.layer && !shadow)
            return;

        fillPosition(tmpScreen, 1);
        // Feature bit 5 actors that have a route draw the route's sprite from wanderTable instead
        // of their own frames.
        if (hasFlag(5) && -1 != routeId) {
            GameEngine.instance.queueDrawRequest(surface, GameEngine.instance.wanderTable[routeId][2],
                    tmpScreen[0], tmpScreen[1], tmpScreen[1]);
            return;
        }

        if (frames != null && frames.length != 0) {
            short[] clip = frames[frameIndex];
            // The cursor is scaled onto the clip. With 4 sprites and frameCount 12, cursor 7 picks
            // 7 * 4 / 12 = 2, so each sprite lasts frameCount / length steps.
            short sprite = clip[frameCounter * clip.length / frameCount];
            if (!shadow) {
                GameEngine.instance.queueDrawRequest(surface, sprite, tmpScreen[0], tmpScreen[1], tmpScreen[1]);
                return;
            }
            // The shadow is centred between the left and right edges of the current frame
            // (tmpBox[0] and tmpBox[2]) at the actor's screen y.
            MainCanvas.computeFrameBounds(sprite, tmpScreen[0], tmpScreen[1], tmpBox);
            MainCanvas.drawSprite(surface, template.parentId, (tmpBox[0] + tmpBox[2]) / 2, tmpScreen[1]);
        }
    }


    public final void drawRide(Surface surface) {
    }


    public final void drawSwap(Surface surface) {
    }


    public final void drawUse(Surface surface) {
    }


    public final void tickWalk(int advance) {
        // Player-steered walking. template.delay is the speed per second, so delay 200 over 50 ms
        // moves 10 units toward the input angle; no input, or flag 256, leaves the actor idle.
        if (template.delay == 0) return;

        int code = GameEngine.instance.getDirectionAngle();
        if (Integer.MIN_VALUE != code && !hasFlags(256)) {
            aimAt(code);
            // The step offset is read back from MainCanvas.polarX and polarY after this call.
            MainCanvas.setTrigValues(code, template.delay * advance / 1000);

            placeAt(
                    position[0] + MainCanvas.polarX,
                    position[1] + MainCanvas.polarY, position[2]);
            setAnimState(2);
        } else
            setAnimState(1);
    }


    public final void drawTrain(Surface surface) {
    }


    public final void drawHud(Surface surface) {
        drawLabel(surface, 1, 0, true, false);
    }


    public final void getCenter(int[] vt) {
        // Takes the middle of the path, raised in z by template.range[0]; computeOffset and
        // drawTether use this point as the swing pivot.
        projectAlongPath(pathLength / 2, vt);
        vt[2] += template.range[0];
    }


    public final void drawSwing(Surface surface, byte pass) {
        // Two sprites of clip set template.extra[2] slide apart in opposite directions along
        // (extra[0], extra[1]), scaled by progress / 1000. At progress 1000 nothing is drawn.
        if (pass != 1)
            return;
        if (1000L == progress)
            return;

        int[] swing = template.extra;
        short[][] clips = GameEngine.instance.getClipSet(swing[2]);
        int dx = 0;
        int dy = 0;
        fillPosition(tmpScreen, 1);
        if (0L != progress) {
            // Offsets grow linearly: extra[0] = 40 at progress 500 gives 20, which is then
            // projected to a screen x and y.
            tmpVecA[0] = swing[0] * (int) progress / 1000;
            tmpVecA[1] = swing[1] * (int) progress / 1000;
            tmpVecA[2] = 0;
            dx = GameEngine.mixSumArray(tmpVecA);
            dy = GameEngine.computeStat(tmpVecA);
            // lastPos[0] of 0 marks the bounds as not yet cached. The union of both sprites at
            // rest becomes the clip area for the rest of the slide.
            if (lastPos[0] == 0) {
                MainCanvas.computeFrameBounds(clips[0][0], tmpScreen[0], tmpScreen[1], lastPos);
                MainCanvas.computeFrameBounds(clips[0][1], tmpScreen[0], tmpScreen[1], tmpBox);
                MainCanvas.unionBounds(lastPos, tmpBox);
            }
            // The current clip is saved in tmpBox and restored after drawing, so the sprites show
            // only inside the cached area.
            MainCanvas.getClipBounds(surface, tmpBox);
            MainCanvas.intersectClip(surface, lastPos);
        }
        MainCanvas.drawSprite(surface, clips[0][0], tmpScreen[0] + dx, tmpScreen[1] + dy);
        MainCanvas.drawSprite(surface, clips[0][1], tmpScreen[0] - dx, tmpScreen[1] - dy);
        if (0L != progress)
            MainCanvas.clipToBounds(surface, tmpBox);
    }


    public final void init(ObjectDef def, int myGid) {
        // Fills this actor from a definition. hitPoints, flags, elapsed and activeFlags are all
        // overwritten, so an instance can be initialised again with another definition.
        template = def;
        spawnIndex = myGid;
        // items is copied, so later changes to extraData stay with this actor.
        if (def.items != null) {
            extraData = new int[def.items.length];
            System.arraycopy(def.items, 0, extraData, 0, def.items.length);
        }

        hitPoints = this.template.triggerMode;
        flags = this.template.flags;
        elapsed = 0;
        activeFlags = this.template.loadedMask;

        // Feature bit 8 takes frames from the world table, bit 0 loads the initial clip, and bit 5
        // starts wandering.
        if (hasFlag(8))
            frameTable = GameEngine.worldFrames;

        if (hasFlag(0))
            resetAnim();

        if (hasFlag(5))
            setMoveMode(2);
    }


    public final void drawInfo(Surface surface) {
        // The info panel is shown only when the target has feature bit 4. It shows the target's
        // title and, when either value is non-zero, a time row and an amount row.
        if (!target.hasFlag(4))
            return;

        GameEngine.instance.beginOverlay(surface);
        // stats[5] is in milliseconds and shown as minutes; kind 6 targets show the time left
        // until nine o'clock instead.
        int minutes = target.template.stats[5] / 60000;
        if (6 == target.template.kind)
            minutes = (int) (msUntilNineOClock() / 1000L / 60L);
        int amount = target.template.stats[4];
        MainCanvas.fillRectOutlined(surface, 16777215, 4042280, 0, 16, 168, 23);
        int width = MainCanvas.stringWidth(3, GameEngine.stringAt(target.template.stats[0]));
        // A long title is split over two lines only when the second row is free.
        if (minutes == 0 && amount == 0 && width > 168) {
            Vector lines = MainCanvas.wrapText(GameEngine.stringAt(target.template.stats[0]), 3, 168);
            MainCanvas.drawText(surface, (String) lines.elementAt(0), 3, 83, 22, Graphics.VCENTER | Graphics.HCENTER, 16777215);
            MainCanvas.drawText(surface, (String) lines.elementAt(1), 3, 83, 32, Graphics.VCENTER | Graphics.HCENTER, 16777215);
        } else {
            MainCanvas.drawText(surface, GameEngine.stringAt(target.template.stats[0]), 3, 83, 22, Graphics.VCENTER | Graphics.HCENTER, 16777215);
        }

        if (amount != 0 || minutes != 0) {
            // Hours and minutes get two digits each: 125 minutes reads 02:05.
            MainCanvas.drawText(surface, "" + minutes / 60 / 10 + minutes / 60 % 10 + ":"
                    + minutes % 60 / 10 + minutes % 60 % 10, 3, 23, 32, Graphics.VCENTER | Graphics.LEFT, 0);
            // The amount gets leading zeros to three digits: 7 reads 007.
            MainCanvas.drawText(surface, "" + amount / 100 + amount % 100 / 10 + amount % 10, 3,
                    128, 32, Graphics.VCENTER | Graphics.LEFT, 0);
            MainCanvas.drawSprite(surface, 5386, 10, 28);
            MainCanvas.drawSprite(surface, 5391, 118, 28);
        }
        GameEngine.instance.endOverlay(surface);
    }


    public final void setPosition(int[] a) {
        placeAt(a[0], a[1], a[2]);
    }


    // angle of the path segment that contains the given path distance
    public final int nodeAngle(int distance) {
        for (int i = 1; i < waypoints.length; i++) {
            // Column 4 is the distance at point i, so the first point at or past the given
            // distance ends the segment. A distance past the end, or a path with fewer than two
            // points, returns MIN_VALUE.
            if (distance <= waypoints[i][4]) {
                MainCanvas.subPoint(tmpVecB, waypoints[i], waypoints[i - 1]);
                return MainCanvas.angleOf(tmpVecB);
            }
        }
        return Integer.MIN_VALUE;
    }


    public final void faceAlongPath() {
        if (null != waypoints)
            aimAt(nodeAngle(pathPos));
    }


    public final void placeAt(int x, int y, int z) {
        position[0] = x;
        position[1] = y;
        position[2] = z;
    }


    public final int pickTurn() {
        // Picks turn key 2 or 3 from whether speed leads progress and whether the path runs toward
        // larger x. With speed > progress on a path running toward larger x, both tests are true,
        // the XOR is false, and 3 is returned.
        return ((speed > progress) ^ (waypoints[0][0] < waypoints[1][0])) ? 2 : 3;
    }


    public final int pickTurnAlt() {
        // Always the key that pickTurn does not return.
        return 3 == pickTurn() ? 2 : 3;
    }


    public final void tickRide(int advance) {
        // Steps: 1 starts the event from rule row 0 and the stats, and failure aborts to 0. 2
        // waits for arrival at the target's waypoint 1. 3 waits for the engine to go idle and
        // finishes.
        switch (state) {
            case 1:
                if (!GameEngine.instance.startEvent(target.template.rules[0][0], target.template.rules[0][1],
                        target.template.stats[1], target.template.stats[3], target.template.stats[4],
                        target.template.stats[5], target.template.stats[6])) {
                    state = 0;
                    break;
                }
                // Kind 41 skips the walk: both actors take state 15 at once and track 7 is queued.
                if (41 == target.template.kind) {
                    setAnimState(15);
                    target.setAnimState(15);

                    SoundPlayer.releasePlayer();
                    SoundPlayer.pendingTrack = 7;
                    state = 3;
                    break;
                }
                // Walk mode 1 to the target's waypoint 1; tickMove does the moving.
                setMoveModeTo(1, target.waypoints[1][0], target.waypoints[1][1]);
                ++state;
                break;

            case 2:
                if (isAtEnd()) {
                    setAnimState(15);

                    SoundPlayer.releasePlayer();
                    SoundPlayer.pendingTrack = 4;

                    ++state;
                }
                break;

            case 3:
                if (!GameEngine.instance.isIdle()) break;

                setAnimState(1);

                if (41 == target.template.kind) {
                    target.setAnimState(1);

                    SoundPlayer.releasePlayer();
                }

                state = 1000;
                break;

            default:
                break;
        }
    }


    public final void tickSwap(int advance) {
        // Steps: 1 starts the event and jumps to the target's waypoint 1, facing the target's
        // heading. 2 waits for idle and jumps to the target's last waypoint. Obstacle sliding (bit
        // 1) is off for every actor between the two jumps.
        switch (state) {
            case 1:
                if (GameEngine.instance.startEvent(target.template.rules[0][0], target.template.rules[0][1],
                        target.template.stats[1], target.template.stats[3], target.template.stats[4],
                        target.template.stats[5], target.template.stats[6])) {
                    MainCanvas.pendingEvent = 2;
                    setFlagAll(1, false);
                    setPosition(target.waypoints[1]);
                    aimAt(target.heading);
                    setAnimState(25);
                    ++state;
                    break;
                } else {
                    state = 0;
                    break;
                }

            case 2:
                if (GameEngine.instance.isIdle()) {
                    MainCanvas.pendingEvent = 2;
                    setPosition(target.waypoints[target.waypoints.length - 1]);
                    setAnimState(1);
                    setFlagAll(1, true);
                    state = 1000;
                    break;
                }
                break;

            default:
                break;
        }
    }


    public final void tickUse(int advance) {
        // Tool use on targets of kinds 10 to 16 and 53. Step 1 picks the animation from the tool
        // in hand, asks the engine for the duration and moves onto the target's waypoint 2. Step 2
        // counts that duration down and restores everything.
        switch (state) {
            case 1: {
                if (!GameEngine.usingPrimaryTool && !GameEngine.usingSecondaryTool && !GameEngine.usingSpecialTool) {
                    state = 0;
                    return;
                }
                int baseKind = 0;
                int baseAnim = 0;
                // The primary tool is checked first, so it wins when several tool flags are set.
                if (GameEngine.usingPrimaryTool) {
                    baseKind = 10;
                    baseAnim = 27;
                } else if (GameEngine.usingSecondaryTool) {
                    baseKind = 14;
                    baseAnim = 32;
                } else if (GameEngine.usingSpecialTool) {
                    baseKind = 53;
                    baseAnim = 36;
                }
                speed = GameEngine.instance.useDuration(target);
                // A duration of -1 aborts before anything else is changed.
                if (-1 == speed) {
                    state = 0;
                    return;
                }
                // Obstacle sliding stays off while standing on the target spot, and lastPos keeps
                // the spot to return to.
                setFlag(1, false);
                MainCanvas.copyPoint(lastPos, position);
                MainCanvas.copyPoint(position, target.waypoints[2]);
                aimAt(target.heading);
                // The animation is the tool's base plus the kind offset plus 1: the primary tool
                // on kind 12 gives 27 + 2 + 1 = 30. Kind 11 sets it through a queued event instead
                // of directly.
                if (11 == target.template.kind) {
                    GameEngine.instance.queueEvent(0, spawnIndex, 7, baseAnim + (target.template.kind - baseKind) + 1, 0);
                } else {
                    setAnimState(baseAnim + (target.template.kind - baseKind) + 1);
                }
                target.setAnimState(baseAnim);
                target.refreshFrames(0, true);
                GameEngine.instance.refreshScene();
                MainCanvas.pendingEvent = 2;
                if (11 == target.template.kind) {
                    GameEngine.instance.queueEvent(0, -1, 113, 0, 0);
                } else if (13 == target.template.kind) {
                    GameEngine.instance.createUnit(86, false, 0, target.waypoints[3],
                            (int) GameEngine.scaleByDay(speed));
                }
                state++;
                return;
            }
            case 2:
                // With the secondary or special tool, the companion, once its path is done, takes
                // the state and facing stored in columns 3 and 5 of the target's waypoint 1.
                if ((GameEngine.usingSecondaryTool || GameEngine.usingSpecialTool) && GameEngine.companion.isAtEnd()) {
                    GameEngine.companion.setAnimState(target.waypoints[1][3]);
                    GameEngine.companion.aimAt(target.waypoints[1][5]);
                }
                // speed is the remaining duration, reduced by advance scaled by
                // GameEngine.tickInterval.
                speed -= (int) (advance * GameEngine.tickInterval);
                if (speed <= 0) {
                    setAnimState(1);
                    target.setAnimState(1);
                    GameEngine.companion.setAnimState(1);
                    if (11 == target.template.kind) {
                        GameEngine.instance.queueEvent(0, -1, 114, 0, 0);
                    }
                    GameEngine.instance.finishUse(target);
                    // The actor returns to the saved spot before bit 1 goes back on. setFlag then
                    // copies this point into prevPosition, so no sweep runs across the jump.
                    MainCanvas.copyPoint(position, lastPos);
                    setFlag(1, true);
                    target.refreshFrames(0, true);
                    GameEngine.instance.refreshScene();
                    MainCanvas.pendingEvent = 2;
                    state = 1000;
                    return;
                }
                break;
            default:
                break;
        }
    }


    public final void tickTrain(int advance) {

        // Training steps: 1 warns when resources are short and starts target animation 16. 2 waits
        // out that animation, then opens action 0 with the enough-resources checks. 3 waits for
        // the dialog to close and starts the event.
        switch (state) {
            case 1:
                stepCounter = 0;

                if (!GameEngine.instance.hasEnough(target.template.rules[0][0], target.template.stats[4]))
                    GameEngine.instance.dispatchAction(1, new Object[]{new Integer(25), new Integer(0)});
                target.setAnimState(16);
                state++;
                break;

            case 2:
                stepCounter += advance;
                // getAnimDuration gives the third trigger column, compared here with the advance
                // summed since step 1.
                if (stepCounter > target.getAnimDuration(16)) {
                    int checked = 1;
                    if (!GameEngine.instance.hasEnough(target.template.rules[0][0], target.template.stats[4]))
                        checked = 0;
                    GameEngine.instance.dispatchAction(0, new Object[]{new Integer(0),
                            new Integer(0), new Integer(0), new Integer(0),
                            new Integer(checked),
                            new Integer(checked),
                            new Integer(checked),
                            new Integer(checked),
                            new Integer(1)});

                    state++;
                }
                break;

            case 3:

                if (GameEngine.instance.hasOpenDialog()) break;

                // A positive gain uses rule row 0, otherwise row 1. The bonus amount stats[4] is
                // passed only when the engine reports a bonus.
                int rule = (pickGain() > 0) ? 0 : 1;

                GameEngine.instance.startEvent(
                        target.template.rules[rule][0],
                        target.template.rules[rule][1],
                        pickGain(),
                        target.template.stats[3],
                        GameEngine.instance.hasBonus() ? target.template.stats[4] : 0,
                        target.template.stats[5],
                        target.template.stats[6]);

                state = 1000;
                target.setAnimState(1);
                return;

            default:
                break;
        }
    }


    public final void tickTimer(int advance) {
        // Starts on a DOWN press, then keeps adding advance each tick (advance * 1000 / 1000
        // equals advance); tickTarget clamps the sum at 1000.
        if (state > 0 || wasActionPressed(Canvas.DOWN))
            state += advance * 1000 / 1000;
    }


    public final byte getType() {
        // -1 while there is no target.
        return null != target ? target.template.kind : -1;
    }


    public static void drawBubble(Surface surface, String text, int x, int y, boolean highlight) {
        // Width is the text width plus 10, height the font height plus 2. An outer rounded
        // rectangle with a tail sprite under it is covered by an inner one inset by 1 pixel and
        // coloured by highlight.
        int w = MainCanvas.stringWidth(3, text) + 10;
        int height = MainCanvas.fontHeight(3) + 2;
        int halfW = w / 2;
        int halfH = height / 2;
        surface.setColor(16777215);
        surface.fillRoundRect(x - halfW, y - halfH - 1, w, height + 1, 15, 15);
        MainCanvas.drawSprite(surface, 3076, x, y + halfH);
        surface.setColor(highlight ? 12992768 : 14919490);
        surface.fillRoundRect(x - halfW + 1, y - halfH + 1, w - 2, height - 2, 15, 15);
        MainCanvas.drawText(surface, text, 3, x, y, Graphics.VCENTER | Graphics.HCENTER, highlight ? 16774205 : 16775340);
    }


    public final void returnHome() {
        // Queues event 86 and puts the actor at the end of the target's path.
        GameEngine.instance.queueEvent(0, -1, 86, 0, 0);
        target.projectAlongPath(target.pathLength, position);
    }


    public final boolean hasTool() {
        return GameEngine.usingPrimaryTool || GameEngine.usingSecondaryTool || GameEngine.usingSpecialTool;
    }


    public final boolean wasActionPressed(int action) {
        return MainCanvas.wasGameActionPressed(action);
    }


    public final void setMoveMode(int mode) {
        // Passing mode 1 here builds a path to (0, 0).
        setMoveModeTo(mode, 0, 0);
    }


    public final void setMoveModeTo(int mode, int x, int y) {
        // Mode 1 builds a fresh path to (x, y), and mode 2 resets the wander state. Any other
        // value is only stored, and tickMove treats it as no movement.
        moveMode = mode;
        switch (moveMode) {
            case 1:
                startPathTo(x, y);
                break;
            case 2:
                setMoveModeDefault();
                break;
            default:
                break;
        }
    }


    public Actor() {
    }


    public Actor(ObjectDef type, int spawnIndex) {
        init(type, spawnIndex);
    }


    public final boolean isAtEnd() {
        // Direction-aware: moving backwards ends at 0, forwards at pathLength. With pathSpeed 0
        // this is false.
        return pathSpeed < 0 && pathPos == 0 || pathSpeed > 0 && pathPos == pathLength;
    }


    // returns the chebyshev distance.
    public final int chebyshevDistance(Actor a) {
        return
                Math.max(Math.abs(a.position[0] - position[0]),
                        Math.abs(a.position[1] - position[1]));
    }


    // angles are 16.16 fixed point radians: 205888 is half a turn, 411776 a full one.
    public final void refreshFrames(int advance, boolean flush) {
        // A new state, or flush, reloads the clip and rewinds the cursor; otherwise the cursor
        // advances by the state's play mode.
        if (currentAnimState() != lastAnimState || flush) {
            // Trigger rows are [state, clip index, frameCount], and the first row for the state
            // wins. With no matching row, the old clip and cursor stay.
            for (int i = 0; i < template.triggers.length; i++) {
                int[] trigger = template.triggers[i];

                if (trigger[0] == currentAnimState()) {
                    int index = trigger[1];

                    frames =
                            frameTable == null
                                    ? GameEngine.instance.getClipSet(index)
                                    : frameTable[index];

                    frameCounter = 0;
                    frameCount = trigger[2];
                    break;
                }
            }
        } else {
            // Mode 0 loops (frameCount 600, cursor 580 and advance 50 give 30), mode 1 holds the
            // cursor, and mode 2 stops on the last step.
            switch (ObjectDef.statePlayModes[currentAnimState()]) {
                case 0:
                    frameCounter += advance;
                    frameCounter %= frameCount;
                    break;
                case 1:
                    frameCounter %= frameCount;
                    break;
                case 2:
                    frameCounter = Math.min(frameCounter + advance, frameCount - 1);
                    break;
                default:
                    break;
            }
        }

        if (frames == null || frames.length == 0)
            return;

        // The direction is recomputed only when heading or state changed since the last update.
        if (heading == lastHeading
                && currentAnimState() == lastAnimState)
            return;

        // Heading is shifted by 51472, an eighth of a turn. Continuous sprites floor the angle
        // into frames.length sectors; the others round to the nearest sector and wrap. With 4
        // clips and heading 0, continuous gives 0 and the rounded form gives (205888 + 205888) /
        // 411776 = 1.
        int angle = heading + 51472;
        int numFrames = frames.length;
        boolean continuous = (template.param & 8) != 0;
        frameIndex =
                (byte) (continuous
                        ? angle * numFrames / 411776
                        : (angle * numFrames + 205888) / 411776 % numFrames);
    }


    // check if there is something in our way and slide along it.
    public final boolean avoidObstacles(int units) {
        boolean halt = false;

        // A positive result means the move since prevPosition hit something. tmpVecA becomes the
        // last free point, and tmpVecD the blocked remainder of the move.
        if (0 < checkSweep(prevPosition, position, tmpVecA)) {
            MainCanvas.subVector3(tmpVecD, position, tmpVecA);
            halt = true;

            // Each axis with a positive share of the remainder is tried as a slide from the free
            // point. The first slide that gets anywhere is kept and the remaining axes are
            // skipped.
            for (int i = 0; i < DIRECTIONS.length; i++) {
                int proj = MainCanvas.fixedDot(DIRECTIONS[i], tmpVecD);
                if (proj > 0) {
                    MainCanvas.scalePoint(tmpVecB, DIRECTIONS[i], proj);
                    tmpVecC[0] = tmpVecA[0] + tmpVecB[0];
                    tmpVecC[1] = tmpVecA[1] + tmpVecB[1];


                    int remaining = checkSweep(tmpVecA, tmpVecC, tmpVecB);
                    // remaining < proj means part of the slide was free, and 0 means all of it
                    // was, so the walk animation may go on.
                    if (remaining < proj) {
                        if (0 == remaining)
                            halt = false;
                        MainCanvas.copyPoint(tmpVecA, tmpVecB);
                        break;
                    }
                }
            }

            // The actor ends at the free or slid point, and a slide that was cut short still
            // switches to idle. Returns false whenever the first sweep was blocked.
            setPosition(tmpVecA);
            if (halt) setAnimState(1);
            return false;
        }

        return true;
    }


    public final void postRide(int advance) {
    }


    public final void postSwap(int advance) {
    }


    public final void postUse(int advance) {
    }


    public final void postTrain(int advance) {
    }


    public final void tickBlock(int advance) {

        // Kind 37 follow-up, with state driven by tickTimer. The first time state is below 400,
        // pending state 19 starts; while it plays, state is pinned to 400 and the actor is held at
        // the path start. Afterwards the actor moves along the target's path by state / 1000, and
        // event 86 is queued at 1000.
        if (state > 0) {
            setAnimState(18);

            if (state < 400)
                setPendingAnim(19);

            if (state >= 1000) {
                GameEngine.instance.queueEvent(0, -1, 86, 1, 0);
            }

            int evalPos = state;
            if (pendingAnimState == 19) {
                evalPos = 0;
                state = 400;
            }

            target.projectAlongPath(
                    evalPos * target.pathLength / 1000, position);
        }
    }


    public final void advanceProgress(int advance) {
        // Moves progress by speed per second and stops at 0 or 1000: speed 800 over 50 ms adds 40.
        if (speed == 0 || advance == 0) return;

        progress += speed * advance / 1000;

        if (progress <= 0 || progress >= 1000) {
            progress = Math.min(1000, Math.max(0, progress));
            speed = 0;
        }

    }


    public final void tickChoice(int advance) {
        // Menu-driven use. It fetches shop entries and opens action 18, waits for
        // engine.pickedChoice, then starts the event from that rule row. The actor swaps places
        // with the target's last waypoint, plays track and target animation 10 + choice, swaps
        // back when idle, waits one tick and finishes.
        int last = target.waypoints.length - 1;
        GameEngine engine = GameEngine.instance;
        int[][] rules = target.template.rules;
        switch (state) {
            case 1:
                choices = engine.getShop(0);
                state++;
                engine.dispatchAction(18, new Object[]{this});
                return;
            case 2: {
                int selected = engine.pickedChoice;
                if (-1 != selected) {
                    // speed holds the chosen index for the remaining steps, and it indexes the
                    // target's rules directly.
                    speed = selected;
                    choices = null;
                    state++;
                    engine.dispatchCallById(18);
                    return;
                }
                break;
            }
            case 3:
                if (!engine.startEvent(rules[speed][0], rules[speed][1], target.template.stats[1],
                        target.template.stats[3], target.template.stats[4], target.template.stats[5],
                        target.template.stats[6])) {
                    state = 0;
                    return;
                }
                setFlag(1, false);
                // The position and the target's last waypoint are exchanged through tmpPosA, so
                // the waypoint keeps the spot to return to in step 5.
                MainCanvas.copyPoint(tmpPosA, position);
                MainCanvas.copyPoint(position, target.waypoints[last]);
                MainCanvas.copyPoint(target.waypoints[last], tmpPosA);
                lookAt(target.waypoints[0]);
                setAnimState(5);
                engine.refreshScene();
                MainCanvas.pendingEvent = 2;
                state++;
                return;
            case 4:
                SoundPlayer.pendingTrack = 10 + speed;
                target.setPendingAnim(10 + speed);
                state++;
                return;
            case 5:
                if (engine.isIdle()) {
                    MainCanvas.copyPoint(tmpPosA, position);
                    MainCanvas.copyPoint(position, target.waypoints[last]);
                    MainCanvas.copyPoint(target.waypoints[last], tmpPosA);
                    setAnimState(1);
                    engine.refreshScene();
                    MainCanvas.pendingEvent = 2;
                    state++;
                    return;
                }
                break;
            case 6:
                state++;
                return;
            case 7:
                SoundPlayer.releasePlayer();
                setFlag(1, true);
                state = 1000;
                return;
            default:
                break;
        }
    }


    public final void tickWait(int advance) {
        // Steps: start the event from rule row 0 (failure aborts), take state 14, wait for the
        // engine to go idle, then return to state 1 and finish.
        switch (state) {
            case 1:
                if (!GameEngine.instance.startEvent(target.template.rules[0][0], target.template.rules[0][1],
                        target.template.stats[1], target.template.stats[3], target.template.stats[4],
                        target.template.stats[5], target.template.stats[6])) {
                    state = 0;
                    break;
                }
                setAnimState(14);
                state++;
                break;
            case 2:
                if (GameEngine.instance.isIdle()) {
                    state++;
                    break;
                }
                break;
            case 3:
                setAnimState(1);
                state = 1000;
                break;
            default:
                break;
        }

    }


    public final void tickQuiz(int advance) {
        // Works like tickTrain without the animation wait: warn on short resources, open action 0
        // with the checks, then start the event with pickGainAlt once the dialog closes.
        switch (state) {
            case 1:
                if (!GameEngine.instance.hasEnough(target.template.rules[0][0], target.template.stats[4]))
                    GameEngine.instance.dispatchAction(1, new Object[]{new Integer(25), new Integer(0)});
                state++;
                return;
            case 2: {
                int checked = 1;
                if (!GameEngine.instance.hasEnough(target.template.rules[0][0], target.template.stats[4]))
                    checked = 0;
                GameEngine.instance.dispatchAction(0,
                        new Object[]{new Integer(0), new Integer(0), new Integer(checked), new Integer(checked),
                                new Integer(0), new Integer(0), new Integer(0), new Integer(0), new Integer(1)});
                state++;
                return;
            }
            case 3:
                if (!GameEngine.instance.hasOpenDialog()) {
                    int rule = pickGainAlt() > 0 ? 0 : 1;
                    GameEngine.instance.startEvent(target.template.rules[rule][0], target.template.rules[rule][1],
                            pickGainAlt(), target.template.stats[3],
                            GameEngine.instance.hasBonus() ? target.template.stats[4] : 0,
                            target.template.stats[5], target.template.stats[6]);
                    state = 1000;
                    return;
                }
                break;
            default:
                break;
        }
    }


    public final void runMinigame(int advance) {
        // The engine returns how far the minigame moved the interaction; tickTarget clamps the sum
        // to 0..1000.
        state += GameEngine.instance.updateChoice(advance, target);
    }


    public final void tickCarry(int advance) {
        // Carries the player on a swinging target. Each tick, 65536 is set as the target's
        // requested amplitude for physicsMove. The pickTurn key sets it to pathLength instead, and
        // the other key to half the current swing. Arrival, as isArrived reports it, finishes the
        // interaction.
        if (state > 0) {
            target.state = 65536;
            if (target.isArrived()) {
                state = 1000;
                return;
            }
            if (isActionHeld(GameEngine.keyForTurn[target.pickTurn()]) || wasActionPressed(GameEngine.keyForTurn[target.pickTurn()]))
                target.state = target.pathLength;
            if (isActionHeld(GameEngine.keyForTurn[target.pickTurnAlt()]) || wasActionPressed(GameEngine.keyForTurn[target.pickTurnAlt()]))
                target.state = (int) target.progress / 2;
            int code = GameEngine.instance.getDirectionAngle();
            // Steering within a quarter turn (102944) of the heading shows the last animation
            // step, otherwise the first.
            if (Integer.MIN_VALUE != code)
                frameCounter = Math.abs(MainCanvas.angleDiff(code, heading)) < 102944 ? frameCount - 1 : 0;
        }
    }


    public final void startRoam() {
        // Starts kind 38: state 20, facing the path, no obstacle sliding. speed is set to 18 or
        // -18 at random, and progress to 500 plus that speed.
        setAnimState(20);
        aimAt(target.nodeAngle(0));
        setFlag(1, false);

        state = 1;
        progress = 500 + (speed = MainCanvas.nextRandomBounded(100) > 49 ? 18 : -18);
    }


    public final void tickPrepare(int advance) {
        // Steps: 1 starts the event from rule row 0 and faces the target, both taking state 7 (the
        // target as a timed pending state). 2 finishes once the engine is idle.
        switch (state) {
            case 1:
                if (GameEngine.instance.startEvent(target.template.rules[0][0], target.template.rules[0][1],
                        target.template.stats[1], target.template.stats[3], target.template.stats[4],
                        target.template.stats[5], target.template.stats[6])) {
                    lookAt(target.position);
                    setAnimState(7);
                    target.setPendingAnim(7);
                    ++state;
                } else {
                    state = 0;
                }

                break;

            case 2:
                if (GameEngine.instance.isIdle()) {
                    setAnimState(1);
                    state = 1000;
                }
                break;

            default:
                break;
        }
    }


    // starts an interaction on fire or when the target triggers itself, then runs its step.
    public final void tickActivity(int advance) {
        // Starting needs state 0 and either a FIRE press or the target's flag 0x20.
        if (state == 0 && (MainCanvas.wasGameActionPressed(Canvas.FIRE) || (target.flags & 0x20) != 0)) {
            setAnimState(1);
            switch (target.template.kind) {
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 53:
                    // Tool kinds start only while a tool is in use.
                    if (hasTool()) {
                        GameEngine.instance.resetInput();
                        state = 1;
                        progress = 0L;
                    }
                    break;
                // Minigame kinds are not started here; runMinigame raises state from the engine's
                // result.
                case 23:
                case 24:
                case 25:
                case 50:
                    break;
                case 36:
                case 37:
                    // Kinds 36 and 37 get a zero-time step first, then state is forced to 1.
                    if (37 == target.template.kind) {
                        tickTimer(0);
                    } else {
                        tickRegen(0);
                    }
                    state = 1;
                    progress = 0L;
                    break;
                // Kind 44 switches the engine's switch on and finishes in the same tick.
                case 44:
                    GameEngine.instance.activateSwitch(true);
                    state = 1000;
                    break;
                default:
                    GameEngine.instance.resetInput();
                    state = 1;
                    progress = 0L;
                    break;
            }
        }

        // The step runs on every tick, in state 0 too, so each step function checks state itself.
        switch (target.template.kind) {
            case 4:
            case 81:
                tickPrepare(advance);
                return;
            case 5:
                tickAttack(advance);
                return;
            case 6:
                tickCharge(advance);
                return;
            case 7:
                tickWait(advance);
                return;
            case 8:
            case 41:
                tickRide(advance);
                return;
            case 9:
                tickSwap(advance);
                return;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 53:
                tickUse(advance);
                return;
            case 17:
                tickTrain(advance);
                return;
            case 18:
                tickQuiz(advance);
                return;
            case 23:
            case 24:
            case 25:
            case 50:
                runMinigame(advance);
                return;
            case 36:
                tickRegen(advance);
                return;
            case 37:
                tickTimer(advance);
                return;
            case 38:
                tickSpeed(advance);
                return;
            case 39:
                tickCarry(advance);
                return;
            case 40:
                tickIdleWait();
                return;
            case 47:
                tickRoute(advance);
                return;
            case 54:
                tickAction(advance);
                return;
            case 90:
                tickChoice(advance);
                return;
            default:
                return;
        }
    }


    public final void resumeWander() {
        // Back to wander mode at template.delay; tickMove picks the next point when the current
        // wait runs out.
        pathSpeed = template.delay;
        moveMode = 2;
    }


    public final void tickFlee(int advance) {

        if (state > 0) {
            int p = 14;
            if (progress >= 500) {
                p = -p;
            }

            int sign = speed > 0 ? 1 : -1;
            speed -= 600 / p;
            if (Math.abs(speed) > 600) {
                speed = sign * 600;
            }

            progress += advance * speed / 1000;

            if (progress < 0 || progress > 1000) {
                state = 0;
            }

            target.projectAlongPath(
                    state * target.pathLength / 1000, position);

            if (state == 0 || 1000 == state) {
                GameEngine.instance.queueEvent(0, -1, 82, state == 0 ? 0 : 1, 0);
            }
        }
    }


    public final void update(int advance) {
        // Snapshots the position first, so the sweep in avoidObstacles sees only this tick's
        // moves.
        MainCanvas.copyPoint(prevPosition, position);
        if (animTimer > 0) {
            animTimer = Math.max(0, animTimer - advance);
            if (animTimer == 0)
                setPendingAnim(0);
        }
        elapsed += advance;
        if (periodLength != 0)
            periodTimer += advance;
        if (hasFlag(2))
            tickLogic(advance);
        // Sliding runs right after logic, so it covers the moves tickWalk and the interaction
        // steps made this tick; tickMove and physicsMove move the actor later.
        if (hasFlag(1))
            avoidObstacles(advance);
        if (hasFlag(3))
            tickMove(advance);
        if (hasFlag(6))
            tickEnterPrompt(advance);
        if (hasFlag(7))
            physicsMove(advance);
        // Frames are refreshed after all movement, so a heading or state change from this tick
        // shows at once.
        if (hasFlag(0))
            refreshFrames(advance, false);
        if (hasFlag(9))
            advanceProgress(advance);
        // These must be written last, because refreshFrames compares against them on the next
        // tick.
        lastAnimState = currentAnimState();
        lastHeading = heading;
    }


    public final void drawChoice(Surface surface) {
    }


    public final void drawPrepare(Surface surface) {
    }


    public final void drawWait(Surface surface) {
    }


    public final void warpTo(int[] p) {
        // Also moves prevPosition, so a following sweep does not cross the jump.
        setPosition(p);
        MainCanvas.copyPoint(prevPosition, position);
    }


    public final void drawQuiz(Surface surface) {
    }


    public final void drawMinigame(Surface surface) {
        GameEngine.instance.paint(surface);
    }


    public final void drawMoving(Surface surface) {
        // While carried, shows the label for the key that raises the swing, in variant 2 while
        // that key is held; before starting, it shows label 4.
        if (state > 0)
            drawLabel(surface, target.pickTurn(), 0, !isActionHeld(GameEngine.keyForTurn[target.pickTurn()]), false);
        else
            drawLabel(surface, 4, 0, true, false);
    }


    public final void releaseSound() {
        if (-1 != soundId) {
            GameEngine.instance.stopSound(soundId, false, 0, this);
            soundId = -1;
        }
    }


    // start at the path center and walk towards the swing point.
    public final void computeOffset(int[] o) {
        // A is the pivot, the path middle raised by range[0], and B is the path point pathPos away
        // from the middle. o ends at distance range[0] from A toward B, so with pathPos 0 it hangs
        // toward the middle point.
        getCenter(tmpPosA);
        projectAlongPath(pathLength / 2 + pathPos, tmpPosB);
        MainCanvas.subVector3(o, tmpPosB, tmpPosA);
        MainCanvas.lerpVector(o, tmpPosA, tmpPosB, 0, MainCanvas.vectorLength3(o), template.range[0] * 3 / 3);
    }


    public static void drawPrompt(Surface surface, Actor actor, int font, String label,
                                  boolean showMovable, boolean showEffect, int height) {
        // A label sprite with text is drawn 33 pixels above the actor's screen point, after
        // subtracting height. With showMovable, the text colour follows the engine blink, and
        // showEffect adds a sprite that moves up 1 pixel with it.
        int sx = GameEngine.mixSumArray(actor.position);
        int sy = GameEngine.computeStat(actor.position) - height;
        boolean blink = showMovable ? GameEngine.instance.blinkOn() : false;
        int ly = sy - 33;

        MainCanvas.drawSprite(surface, 5412, sx, ly);
        MainCanvas.drawText(surface, label, font, sx, ly, Graphics.VCENTER | Graphics.HCENTER, blink ? 16776960 : 16777215);

        if (showEffect)
            MainCanvas.drawSprite(surface, 5381, sx, sy - (blink ? 1 : 0));
    }


    public final void drawLabel(Surface surface, int type, int state,
                                boolean showMovable, boolean showEffect) {
        // The label goes 20 pixels right of this actor, and the effect at the target's screen
        // point. Variant 1 blinks, 0 is a steady movable label, and 2 is a fixed one. A non-zero
        // state adds a 39 pixel bar whose fill rectangle is 39 - 39 * state / 1000 high: 30 at
        // state 250.
        fillPosition(tmpVecB, 1);

        final int LABEL_OFFSET_X = 20;

        int x = tmpVecB[0] + LABEL_OFFSET_X;
        int y = tmpVecB[1];

        target.fillPosition(tmpVecB, 1);

        int lx = tmpVecB[0];
        int ly = tmpVecB[1];

        boolean blink = showMovable ? GameEngine.instance.blinkOn() : false;
        if (blink) ly -= 10;

        GameEngine.instance.drawSprite(surface, x, y, type, blink ? 1 : showMovable ? 0 : 2);

        if (showEffect)
            MainCanvas.drawSprite(surface, 5381, lx, ly);

        if (state == 0) return;

        y -= 15;
        int barLen = 39;
        MainCanvas.drawSprite(surface, 8195, x - 6, y);

        surface.setColor(4368943);
        surface.fillRect(x - 4, y - barLen - 1, 8, barLen - barLen * state / 1000);
    }


    public final boolean shouldTarget(Actor other) {
        // Decides whether other can become the target. Nothing is picked while other has flag 4,
        // while the engine is busy or while input is off. Most kinds use a Chebyshev range below 2
        // * own offsetX + other offsetX, so offsets 10 and 20 allow distances up to 39.
        if (!other.hasFlags(4)
                && GameEngine.instance.isIdle()
                && GameEngine.instance.isInputEnabled()) {

            switch (other.template.kind) {
                case 4:
                case 90:
                    break;

                case 5:
                case 7:
                case 8:
                case 9:
                case 17:
                case 18:
                case 23:
                case 24:
                case 25:
                case 41:
                case 50:
                case 54:
                case 81: {
                    if (GameEngine.instance.isRouteBlocked(other.routeId))
                        return false;

                    boolean inRange = chebyshevDistance(other) < template.offsetX * 2 + other.template.offsetX;

                    // With a hidden actor set, the answer is false whenever "other is the hidden
                    // actor" equals "in range". The hidden actor cannot be picked while near, and
                    // other actors are refused while out of range. The mark clears once the hidden
                    // actor is out of range or another candidate is in range.
                    if (-1 != GameEngine.instance.hiddenActor) {
                        if (other.spawnIndex == GameEngine.instance.hiddenActor == inRange)
                            return false;

                        GameEngine.instance.hiddenActor = -1;
                    }

                    return inRange;
                }

                // These kinds use the target's own shape test, padded by this actor's offsetX.
                case 6:
                case 44:
                case 47:
                case 55:
                    return other.isTouching(position[0], position[1], template.offsetX);

                case 10:
                case 11:
                case 12:
                case 13:
                    if (GameEngine.usingPrimaryTool && !GameEngine.instance.canUseOn(other))
                        return false;

                    return chebyshevDistance(other) < template.offsetX * 2 + other.template.offsetX;

                case 14:
                case 15:
                    if (GameEngine.usingSecondaryTool && !GameEngine.instance.canUseOn(other))
                        return false;

                    return chebyshevDistance(other) < template.offsetX * 2 + other.template.offsetX;

                case 16:
                    if (GameEngine.usingSecondaryTool && !GameEngine.instance.canUseOn(other))
                        return false;
                    break;

                case 36:
                case 37:
                case 38:
                case 39:
                    return GameEngine.instance.eventActive
                            && chebyshevDistance(other) < template.offsetX * 2 + other.template.offsetX;

                case 40:
                    return cooldown == 0
                            && chebyshevDistance(other) < template.offsetX * 2 + other.template.offsetX;

                case 53:
                    return GameEngine.usingSpecialTool;

                default:
                    return false;
            }

            // Kinds 4, 90 and 16 need the actor inside the other's hit box, grown on every side by
            // this actor's offsetX.
            if (other.hitBox == null)
                return false;

            return
                    position[0] >= other.position[0] + other.hitBox[HB_LEFT] - template.offsetX
                            && position[0] <= other.position[0] + other.hitBox[HB_RIGHT] + template.offsetX
                            && position[1] >= other.position[1] + other.hitBox[HB_TOP] - template.offsetX
                            && position[1] <= other.position[1] + other.hitBox[HB_BOTTOM] + template.offsetX;
        }

        return false;
    }


    public final void tickAttack(int advance) {
        // Steps: 1 starts the event. 2 hides the actor with flag 16, sets target state 6 and
        // creates unit 86 at the target. 3, once idle, unhides, faces away from the target and
        // sets a 1500 ms wait. 4 re-enables sliding when the wait ends and finishes.
        switch (state) {
            case 1:
                if (!GameEngine.instance.startEvent(target.template.rules[0][0], target.template.rules[0][1],
                        target.template.stats[1], target.template.stats[3], target.template.stats[4],
                        target.template.stats[5], target.template.stats[6])) {
                    state = 0;
                    break;
                }
                setFlag(1, false);
                state++;
                break;
            case 2:
                flags |= 16;
                target.setAnimState(6);
                MainCanvas.pendingEvent = 2;
                GameEngine.instance.createUnit(86, false, 0, target.position, target.template.stats[6]);
                state++;
                break;
            case 3:
                if (GameEngine.instance.isIdle()) {
                    MainCanvas.pendingEvent = 2;
                    flags &= -17;
                    target.setAnimState(1);
                    lookAt(target.position);
                    // 205888 is half a turn, so the actor turns its back to the target.
                    heading += 205888;
                    progress = 1500;
                    state++;
                    break;
                } else
                    break;
            case 4:
                progress -= advance;
                if (progress <= 0L) {
                    setFlag(1, true);
                    state = 1000;
                    break;
                }
                break;
            default:
                break;
        }
    }


    public final void tickCharge(int advance) {
        // After a 500 ms delay the actor moves onto the target (prevPosition too, so there is no
        // sweep) and hides with flag 16. The event starts with the time until nine o'clock in the
        // duration slot, and GameEngine.sleeping stays set until the engine is idle; then the
        // actor returns to lastPos.
        switch (state) {
            case 1:
                progress = 500;
                ++state;
                break;

            case 2:
                if ((progress -= advance) <= 0) {
                    MainCanvas.copyPoint(lastPos, position);
                    MainCanvas.copyPoint(position, target.position);
                    MainCanvas.copyPoint(prevPosition, target.position);

                    flags |= 16;
                    target.setAnimState(9);
                    target.refreshFrames(0, true);
                    GameEngine.instance.refreshScene();
                    MainCanvas.pendingEvent = 2;
                    speed = (int) msUntilNineOClock();

                    GameEngine.instance.startEvent(target.template.rules[0][0], target.template.rules[0][1],
                            target.template.stats[1], target.template.stats[3], target.template.stats[4], speed,
                            target.template.stats[6]);

                    GameEngine.sleeping = true;
                    ++state;
                }
                break;

            case 3:
                if (GameEngine.instance.isIdle()) {
                    MainCanvas.copyPoint(position, lastPos);
                    MainCanvas.copyPoint(prevPosition, lastPos);

                    target.setAnimState(1);
                    target.refreshFrames(0, true);
                    flags &= -17;
                    GameEngine.instance.refreshScene();
                    MainCanvas.pendingEvent = 2;

                    GameEngine.sleeping = false;
                    state = 1000;
                }
                break;

            default:
                break;
        }
    }


    public final void tickRegen(int advance) {
        // Kind 36: state falls 200 per second (10 over 50 ms). Each UP press adds 100 and moves
        // the animation on by one sprite's worth of steps. The floor of 1 keeps an unattended
        // interaction from reading as aborted; tickSpawn finishes it above 600.
        state -= advance * 200 / 1000;

        if (wasActionPressed(Canvas.UP)) {
            state += 100;
            frameCounter += frameCount / frames[frameIndex].length;
        }

        if (state < 1)
            state = 1;
    }


    public final void endInteraction() {
        // Per-kind cleanup, then a full reset of the interaction fields, which makes tickLogic
        // look for a new target on the next tick.
        switch (target.template.kind) {
            case 23:
            case 24:
            case 25:
            case 50:
                finishMinigame();
                break;
            case 36:
            case 37:
            case 38:
            case 39:
                GameEngine.instance.eventActive = false;
                // fall through
            case 47:
                // state 0 here means the interaction was aborted, which gives no cooldown.
                if (state == 0) {
                    cooldown = 0;
                } else {
                    cooldown = 2000;
                }
                setFlag(1, true);
                break;
            default:
                break;
        }
        state = 0;
        progress = 0L;
        target = null;
    }


    public final void finishMinigame() {
        // A target in state 8 keeps its facing, and any other faces along its own path; the target
        // then resumes wandering.
        GameEngine.instance.endMinigame();
        GameEngine.instance.resetPlan();
        switch (target.currentAnimState()) {
            case 8:
                break;
            default:
                target.faceAlongPath();
                break;
        }
        target.resumeWander();
    }


    public final void dismiss(boolean safe) {
        // Puts the actor at the end of the carrier's path and clears the carrier's link back, then
        // queues event 84 with 1 for dismiss(true) and 0 otherwise.
        target.projectAlongPath(target.pathLength, position);

        target.target = null;
        setAnimState(1);
        GameEngine.instance.queueEvent(0, -1, 84, safe ? 1 : 0, 0);
    }


    public final void setPendingAnim(int a) {
        // Any non-zero request restarts the timer at the state's duration, at least 1 so update
        // clears it on the next tick. A request of 0 clears the pending state and its bits.
        if (locked) return;

        if (a != 0)
            animTimer = Math.max(1, getAnimDuration(a));

        if (a != pendingAnimState) {
            if (pendingAnimState != 0)
                flags &= ~ObjectDef.stateFlagBits[pendingAnimState];

            pendingAnimState = a;

            if (pendingAnimState != 0)
                flags |= ObjectDef.stateFlagBits[pendingAnimState];
        }
    }


    public final void onStart() {
    }


    public final int getAnimDuration(int a) {
        // Returns the third trigger column of the first row for the state, or 0 when there is
        // none.
        for (int i = 0; i < template.triggers.length; i++) {
            if (a == template.triggers[i][0])
                return template.triggers[i][2];
        }
        return 0;
    }


    public final int frameForAngle(int gid) {
        // Same sector choice as refreshFrames, but for clip set gid and without changing
        // frameIndex; returns 0 for an empty set.
        short[][] clips = MainCanvas.getClips((short) 0, gid);
        if (null == clips || clips.length == 0)
            return 0;

        int angle = heading + 51472;
        int numFrames = clips.length;
        boolean continuous = (template.param & 8) != 0;
        return
                continuous
                        ? angle * numFrames / 411776
                        : (angle * numFrames + 205888) / 411776 % numFrames;
    }


    public final void drawInteraction(Surface surface, byte pass) {
        // Interaction UI, drawn in pass 4 only and hidden once finished. The info panel and the
        // prompt are shown only before the interaction starts.
        if (pass != 4)
            return;
        if (target == null)
            return;
        if (1000 == state)
            return;

        if (state == 0)
            drawInfo(surface);

        // Self-triggering targets (0x20) and tool kinds get no prompt; minigame kinds get a higher
        // prompt without the arrow.
        boolean showPrompt = (target.flags & 0x20) == 0;
        boolean showArrow = true;
        int lift = 20;
        switch (target.template.kind) {
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 53:
                showPrompt = false;
                break;
            case 23:
            case 24:
            case 25:
            case 50:
                showPrompt = true;
                showArrow = false;
                lift = 43;
                break;
            default:
                break;
        }

        if (showPrompt && state == 0)
            drawPrompt(surface, target, 3, GameEngine.stringAt(0), true, showArrow, lift);

        switch (target.template.kind) {
            case 4:
            case 81:
                drawPrepare(surface);
                return;
            case 5:
                drawAttack(surface);
                return;
            case 6:
                drawCharge(surface);
                return;
            case 7:
                drawWait(surface);
                return;
            case 8:
            case 41:
                drawRide(surface);
                return;
            case 9:
                drawSwap(surface);
                return;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 53:
                drawUse(surface);
                return;
            case 17:
                drawTrain(surface);
                return;
            case 18:
                drawQuiz(surface);
                return;
            case 23:
            case 24:
            case 25:
            case 50:
                drawMinigame(surface);
                return;
            case 36:
                drawProgress(surface);
                return;
            case 37:
                drawHud(surface);
                return;
            case 38:
                drawSpeedGauge(surface);
                return;
            case 39:
                drawMoving(surface);
                return;
            case 90:
                drawChoice(surface);
                return;
            default:
                return;
        }
    }


    public final void drawFollow(Surface surface, byte pass) {
    }


    public final void drawNameplate(Surface surface, byte pass) {
        // Name bubble drawn in pass 3, raised by a bounce while highlighted.
        if (3 != pass)
            return;

        int sx = GameEngine.mixSumArray(position);
        int sy = GameEngine.computeStat(position);

        boolean highlight = hasFlags(8);
        // Triangle wave with a 500 ms period between 0 and 5: frameTime 1125 gives 125 * 10 / 500
        // = 2, and |2 - 5| = 3.
        int bob = (int) Math.abs(MainCanvas.frameTime % 500L * 10L / 500L - 5L);
        // template.tier indexes personNames; the same tier chooses the scene in tickEnterPrompt.
        drawBubble(surface, GameEngine.personNames[template.tier], sx, sy - 20 - (highlight ? bob : 0), highlight);
    }


    // find the position on the path at the given path distance.
    public final void projectAlongPath(int projectedProgress, int[] p) {
        for (int i = 1; i < waypoints.length; i++) {
            // Distances are cumulative, so with points at 0, 100 and 250, distance 175 lies
            // halfway between the second and third points. Past the end, p is left unchanged.
            if (projectedProgress <= waypoints[i][4]) {
                MainCanvas.lerpVector(p, waypoints[i - 1], waypoints[i],
                        waypoints[i - 1][4], waypoints[i][4], projectedProgress);
                return;
            }
        }
    }


    public final void drawAttack(Surface surface) {
    }


    public final void drawCharge(Surface surface) {
    }


    public final void drawProgress(Surface s) {
        // state counts to 600 for kind 36 and is scaled to the 0..1000 bar: 300 fills half.
        drawLabel(s, 0, state * 1000 / 600, true, false);
    }


    public final boolean command(int cmd, int value, int extra) {
        // Script commands. Every case returns true, unknown ones included.
        switch (cmd) {
            case 2:
                periodLength = value;
                periodTimer = 0;
                return true;
            case 4:
                // value is a percentage of template.triggerMode: 25 with a cap of 80 changes hit
                // points by 20, and negative values deal damage.
                changeHitPoints(value * template.triggerMode / 100, extra != 0);
                return true;
            case 5:
                flags |= value;
                return true;
            case 6:
                flags &= ~value;
                return true;
            case 7:
                // Ignored once flag 4 is set. A non-zero extra selects a timed pending state
                // instead of the base state, and the clip is reloaded at once.
                if ((flags & 4) == 0) {
                    if (extra == 0) {
                        setAnimState(value);
                    } else {
                        setPendingAnim(value);
                    }
                    if (hasFlag(0)) {
                        refreshFrames(0, true);
                    }
                }
                return true;
            case 8:
                // value and extra become x and y the same way readPath turns its two shorts into a
                // point.
                setMoveModeTo(1, GameEngine.computeOffset(value, extra), GameEngine.computeScore(value, extra));
                return true;
            case 9:
                aimAt(value);
                return true;
            case 12: {
                ObjectDef def = GameEngine.instance.getPanel(value);
                if (def != null) {
                    template = def;
                    // Zeroing lastAnimState makes the next refreshFrames reload the clip from the
                    // new template's triggers.
                    lastAnimState = 0;
                }
                return true;
            }
            case 13:
                // Places the actor at z 0.
                placeAt(GameEngine.computeOffset(value, extra), GameEngine.computeScore(value, extra), 0);
                return true;
            case 14:
                tag = (byte) value;
                return true;
            case 15:
                locked = value != 0;
                return true;
            case 16:
                // Drops the path, so tickMove in mode 1 stops moving without reaching the end.
                waypoints = null;
                setAnimState(1);
                return true;
            default:
                // With feature bit 9, other commands go to commandSwing.
                if (hasFlag(9) && commandSwing(cmd, value, extra)) {
                    return true;
                }
                return true;
        }
    }


    public final void dismissQuiet() {
        dismiss(false);
    }


    public final boolean isTouching(int x, int y, int pad) {
        // Shape test chosen by template.mode. Mode 0 is a circle of radius offsetX + pad around
        // position. Mode 1 is the overlap of a box with half sizes offsetX and offsetY and a
        // square with half size pad. Overlap is strict, so shapes that only share an edge do not
        // touch, and an offsetX of 0 or less never touches.
        if (template.offsetX <= 0) return false;

        switch (template.mode) {
            case 0:
                return MainCanvas.approxHypot(x - position[0], y - position[1]) < template.offsetX + pad;

            case 1: {
                int left = Math.max(position[0] - template.offsetX, x - pad);
                int right = Math.min(position[0] + template.offsetX, x + pad);

                int top = Math.max(position[1] - template.offsetY, y - pad);
                int bottom = Math.min(position[1] + template.offsetY, y + pad);

                return (left < right) && (top < bottom);
            }

            default:
                return false;
        }
    }


    // swings towards the target amplitude in state and moves the carried target along.
    public final void physicsMove(int units) {
        // State 0 means no amplitude was requested, so 0x10000 is used.
        if (state == 0) state = 0x10000;

        int down = 81920;

        // The amplitude eases toward the requested value by 87162 per second. The phase gains
        // faster while the amplitude is growing (factor 81920) than otherwise (54613), both
        // fixed-point factors applied to the amplitude.
        if (progress < state) {
            progress = Math.min(state, progress + 87162 * units / 1000);
        } else {
            if (progress > state)
                progress = Math.max(state, progress - 87162 * units / 1000);

            down = 54613;
        }

        if (0L != progress) {
            // speed is the phase, kept within one cycle of 2 * progress. pathPos is cos(half a
            // turn * phase / amplitude) * amplitude / 2, so it swings between -progress / 2 and
            // progress / 2 once per cycle.
            speed += MainCanvas.fixedMul((int) progress, down) * units / 1000;
            speed = (int) (speed % (progress * 2L));

            pathPos = MainCanvas.fixedMul(
                    MainCanvas.fixedCos(MainCanvas.fixedMul(205888, MainCanvas.fixedDivide(speed, (int) progress))),
                    (int) progress / 2);
        }

        // The swing end point goes to lastPos, where drawTether draws it and any carried target is
        // placed.
        computeOffset(lastPos);
        if (null != target)
            target.setPosition(lastPos);
    }


    public final void startPath(int[][] vt) {
        // Row 0 is the current spot, and each given point follows at the current height, with
        // column 3 set to 1 in every row. After the lengths are computed, the last row's column 5
        // holds the final segment's angle, which tickMove faces on arrival, and the actor faces
        // the first segment.
        waypoints = new int[vt.length + 1][6];

        waypoints[0][0] = position[0];
        waypoints[0][1] = position[1];
        waypoints[0][2] = position[2];
        waypoints[0][3] = 1;

        for (int i = 0; i < vt.length; i++) {
            waypoints[i + 1][0] = vt[i][0];
            waypoints[i + 1][1] = vt[i][1];
            waypoints[i + 1][2] = position[2];
            waypoints[i + 1][3] = 1;
        }

        computePathLengths();

        pathSpeed = template.delay;

        waypoints[vt.length][5] = nodeAngle(pathLength);
        aimAt(nodeAngle(0));
    }


    public final void startPathTo(int x, int y) {
        startPath(new int[][]{{x, y}});
    }


    // Walks to where the actor whose spawnIndex is id stands now; no such actor, no move.
    public final void follow(int id) {
        Vector v = GameEngine.actors;
        for (int i = 0; i < v.size(); i++) {
            Actor other = (Actor) v.elementAt(i);
            if (other.spawnIndex == id) {
                setMoveModeTo(1, other.position[0], other.position[1]);
                return;
            }
        }
    }


    public final void setMoveModeDefault() {
        // progress 0 makes tickMove pick a point on its next run, and waypointIndex -1 excludes
        // none. A positive template.limit is the route; otherwise the engine picks one by kind.
        savedWaypoints = null;
        progress = 0;
        waypointIndex = -1;

        if (template.limit > 0) {
            routeId = template.limit;
            return;
        }
        routeId = GameEngine.instance.defaultRoute(template.kind);
    }


    public final void drawTether(Surface surface, byte pass) {
        // Draws a line from the swing pivot to the end point in lastPos, both shifted by (-5, -90)
        // on screen, in colour template.range[1], with sprite range[2] at the end. Both
        // coordinates being 0 means physicsMove has not run yet.
        if (pass != 1)
            return;

        if (lastPos[0] == 0 && lastPos[1] == 0)
            return;

        getCenter(tmpScreen);
        int x = -5, y = -90;
        tmpVecB[0] = GameEngine.mixSumArray(tmpScreen) + x;
        tmpVecB[1] = GameEngine.computeStat(tmpScreen) + y;
        tmpVecC[0] = GameEngine.mixSumArray(lastPos) + x;
        tmpVecC[1] = GameEngine.computeStat(lastPos) + y;

        surface.setColor(template.range[1]);
        surface.drawLine(tmpVecB[0], tmpVecB[1], tmpVecC[0], tmpVecC[1]);
        GameEngine.instance.queueDrawRequest(surface, template.range[2], tmpVecC[0], tmpVecC[1], tmpVecC[1]);
    }


    public final boolean commandSwing(int cmd, int value, int extra) {
        // Command 1 sets speed to 800 for value 0 and to -800 otherwise; other commands are not
        // handled here.
        switch (cmd) {
            case 1:
                speed = value == 0 ? 800 : -800;
                return true;
            default:
                return false;
        }
    }


    public final boolean hasFlag(int f) {
        // Tests activeFlags, the feature bits; hasFlags tests flags instead.
        return 0 != (activeFlags & (1 << f));
    }


    public final void readHitBox(DataInputStream s) throws IOException {
        // Four ints in the order left, top, right, bottom, each an offset from position.
        hitBox = new int[4];
        hitBox[HB_LEFT] = s.readInt();
        hitBox[HB_TOP] = s.readInt();
        hitBox[HB_RIGHT] = s.readInt();
        hitBox[HB_BOTTOM] = s.readInt();
    }


    public final void tickLogic(int advance) {
        // Skipped entirely while flag 4 is set. An idle actor searches GameEngine.actors in order
        // and takes the first one shouldTarget accepts, so the choice can change every tick until
        // an interaction starts.
        if (hasFlags(4))
            return;

        if (state == 0) {
            target = null;
            Vector v = GameEngine.actors;
            for (int i = 0; i < v.size(); i++) {
                Actor other = (Actor) v.elementAt(i);
                if (shouldTarget(other)) {
                    target = other;
                    break;
                }
            }
        }

        if (target != null)
            tickTarget(advance);

        // An interaction that ended this tick has set state 0, so walking resumes in the same
        // tick.
        if (state == 0)
            tickWalk(advance);

        // cooldown is static, so every actor running this step counts it down by its own advance.
        cooldown = Math.max(0, cooldown - advance);
    }


    public final boolean advancePath(int advance) {
        // pathSpeed 120 over 50 ms moves 6 units. The result is clamped to the path and projected
        // into position, and true is returned on arrival.
        if (pathSpeed == 0)
            return false;

        pathPos = Math.max(0, Math.min(pathLength, pathPos + pathSpeed * advance / 1000));
        projectAlongPath(pathPos, position);
        return isAtEnd();
    }


    public final void tickMove(int advance) {
        // Mode 1 walks the path. On arrival the actor stands idle facing column 5 of the last row,
        // then drops the path and clears the mode.
        switch (moveMode) {
            case 1:
                if (waypoints != null) {
                    setAnimState(2);
                    if (advancePath(advance)) {
                        setAnimState(1);
                        aimAt(waypoints[waypoints.length - 1][5]);
                        waypoints = null;
                        moveMode = 0;
                        return;
                    }
                    // Longer paths re-aim at each segment; a two-point path keeps the heading set
                    // by startPath.
                    if (waypoints.length > 2) {
                        faceAlongPath();
                        return;
                    }
                }
                break;
            case 2:
                // The point list is taken from waypoints once; later legs replace waypoints but
                // not savedWaypoints.
                if (savedWaypoints == null)
                    savedWaypoints = waypoints;

                if (savedWaypoints != null) {
                    // Negative progress means a leg is being walked. On arrival, an exit point
                    // (column 3 of -1) queues an event. Any other point gives its state and its
                    // facing (column 5 times 51472, an eighth of a turn, unless -1). A wait of
                    // 4000 ms plus a random part bounded by 4000 follows.
                    if (progress < 0L) {
                        if (pathSpeed != 0)
                            setAnimState(2);

                        if (advancePath(advance)) {
                            if (-1 == savedWaypoints[waypointIndex][3]) {
                                GameEngine.instance.queueEvent(0, -1, 0, spawnIndex, 0);
                            } else {
                                if (-1 != savedWaypoints[waypointIndex][5])
                                    aimAt(savedWaypoints[waypointIndex][5] * 51472);
                                setAnimState(savedWaypoints[waypointIndex][3]);
                            }
                            progress = 4000 + MainCanvas.nextRandomBounded(4000);
                        }
                    } else if (progress - advance < 0L) {
                        // With no point to go to the actor stays, and tries after its next wait.
                        int next = savedWaypoints.length;
                        while (--next >= 0 && isSkippedWaypoint(next));
                        // A point that is not skipped exists, so the random draw below ends.
                        if (next >= 0) {
                            do {
                                next = MainCanvas.nextRandomBounded(savedWaypoints.length);
                            } while (isSkippedWaypoint(next));
                            waypointIndex = next;
                            startPathTo(savedWaypoints[next][0], savedWaypoints[next][1]);
                        }
                    }
                    // The wait counts down here; while walking, progress keeps falling below 0.
                    progress -= advance;
                    return;
                }
                break;
            default:
                break;
        }
    }


    // a wanderer goes to no point it stands on, and to no exit point in its first two minutes
    public final boolean isSkippedWaypoint(int index) {
        return waypointIndex == index || -1 == savedWaypoints[index][3] && elapsed < 120000;
    }

    // a building's entrance: while the player is near, its nameplate is highlighted, and FIRE
    // enters the building's scene (tiers 5 and 7 and up check their timeline events first)
    public final void tickEnterPrompt(int advance) {
        // The player is the first actor of kind 35, and the range test matches shouldTarget's.
        Actor player = GameEngine.instance.findActorByKind(35);
        if (chebyshevDistance(player) < template.offsetX * 2 + player.template.offsetX) {
            setHidden(true);
            if (GameEngine.instance.hasOpenDialog()) return;

            if (MainCanvas.wasGameActionPressed(Canvas.FIRE)) {
                if (template.tier == 5) {
                    long ms = GameEngine.instance.timeUntilNext((byte) 5);
                    // A timeline event of this tier less than two hours away blocks entry and
                    // reports the wait through action 19.
                    if (ms < 7200000L) {
                        GameEngine.instance.dispatchAction(19, new Object[]{new Long(ms)});
                        return;
                    }

                    boolean noActiveEvent = false;
                    // Tier 5 is refused with message 8 when the pending event id finds no event,
                    // or finds an inactive one while hasPendingEvent is true.
                    TimelineEvent t = GameEngine.instance.findEntity(GameEngine.instance.pendingEventId);
                    if (null == t)
                        noActiveEvent = true;
                    else if (!t.active && GameEngine.instance.hasPendingEvent())
                        noActiveEvent = true;

                    if (noActiveEvent) {
                        GameEngine.instance.dispatchAction(1, new Object[]{
                                new Integer(8),
                                new Integer(0)});
                        return;
                    }
                } else if (template.tier >= 7) {
                    long ms = GameEngine.instance.timeUntilNext((byte) 7);
                    if (ms < 7200000L) {
                        GameEngine.instance.dispatchAction(19, new Object[]{new Long(ms)});
                        return;
                    }

                    if (GameEngine.instance.shootingDayId == 0) {
                        GameEngine.instance.dispatchAction(1, new Object[]{
                                new Integer(16),
                                new Integer(0)});
                        return;
                    }
                }

                // The scene is the tier; for tier 7 on a shooting day it is offset from the
                // event's stat row. A row [x, 1, 2, 3] gives numBorrowed 1, phase 1 and howLong 2,
                // so 7 + 1 * 4 + 2 = 13. With phase 0 the third column of 3 adds one more, giving
                // 14.
                GameEngine.pendingScene = template.tier;

                if (7 == template.tier
                        && 0 != GameEngine.instance.shootingDayId) {
                    TimelineEvent t = GameEngine.instance.findEntity(GameEngine.instance.shootingDayId);
                    int numBorrowed
                            = GameEngine.instance.readStatRow(t.objectIndex)[2] - 1;
                    int phase = GameEngine.instance.readStatRow(t.objectIndex)[1];
                    int howLong = GameEngine.instance.readStatRow(t.objectIndex)[3] - 1;

                    if (howLong + 1 == 3 && 0 == phase)
                        howLong++;

                    GameEngine.pendingScene += numBorrowed * 4 + howLong;
                }

                GameEngine.instance.startScene();
            }

        } else
            setHidden(false);
    }


    public final void postAttack(int advance) {
    }


    public final void postCharge(int advance) {
    }


    public final void tickSpawn(int advance) {
        // Kind 36 follow-up, with state driven by tickRegen. The actor moves along the target's
        // path by state / 1000; above 600 it finishes with pending state 19 and event 86.
        if (state > 0) {
            setAnimState(18);

            if (state > 600) {
                state = 1000;
                setPendingAnim(19);
                GameEngine.instance.queueEvent(0, -1, 86, 1, 0);
            }

            target.projectAlongPath(
                    state * target.pathLength / 1000, position);
        }
    }


    public static void setFlagAll(int f, boolean set) {
        // Switching bit 1 on through setFlag also activates group 4 and resets prevPosition for
        // each actor.
        Vector v = GameEngine.actors;
        for (int i = 0; i < v.size(); i++)
            ((Actor) v.elementAt(i)).setFlag(f, set);
    }


    public final void onStateChange() {
        // Runs once per interaction, on the tick state first becomes positive. Kinds 36 to 39
        // clear the engine's eventActive. Kinds 36 to 39 and 47 turn off obstacle sliding until
        // endInteraction turns it back on.
        switch (target.template.kind) {
            // For minigame kinds this setup runs through finishRide, which detaches the target.
            case 23:
            case 24:
            case 25:
            case 50:
                finishRide();
                break;

            case 36:
            case 37:
                GameEngine.instance.eventActive = false;

                onStart();
                setFlag(1, false);
                break;

            case 38:
                GameEngine.instance.eventActive = false;

                startRoam();
                setFlag(1, false);
                break;

            case 39:
                GameEngine.instance.eventActive = false;

                enterCarried();
                setFlag(1, false);
                break;

            case 47:
                setFlag(1, false);
                break;

            default:
                break;
        }
    }


    public final void computePathLengths() {
        // Column 4 gets the running total, and pathPos returns to 0. Segment lengths 50 and 60
        // give 50 and 110, with pathLength 110; row 0 keeps its own column 4.
        pathLength = 0;
        pathPos = 0;

        for (int i = 1; i < waypoints.length; i++) {
            MainCanvas.subPoint(tmpVecC, waypoints[i], waypoints[i - 1]);
            int size = MainCanvas.vectorLength(tmpVecC);

            pathLength += size;
            waypoints[i][4] = pathLength;
        }
    }


    public final void finishRide() {
        // Stops the target; unless it is in state 8, it goes idle and faces the actor. The actor
        // faces back, then the engine detaches the target and starts its entity.
        setAnimState(1);
        target.clearMoveState();

        switch (target.currentAnimState()) {
            case 8:
                break;
            default:
                target.setAnimState(1);
                target.lookAt(position);
                break;
        }

        lookAt(target.position);

        GameEngine.instance.detach(target);
        GameEngine.instance.startEntity();
    }


    public final boolean isArrived() {
        // The swing counts as arrived when its amplitude equals pathLength, the offset is past a
        // third of the path and the phase is beyond the amplitude.
        return
                progress == pathLength
                        && pathPos > pathLength / 3
                        && speed > progress;
    }


    public final void drawSpeedGauge(Surface s) {
        // Kind 38 gauge. Arrow type 2, 33 pixels left, blinks while progress is above 500, and
        // arrow type 3 on the right while it is below. A marker moves over a 38 pixel bar, and
        // progress 500 puts it at x - 19 + 19, the middle.
        if (state != 0) {
            fillPosition(tmpVecB, 1);

            int x = tmpVecB[0];
            int y = tmpVecB[1] - 50;

            boolean flip = GameEngine.instance.blinkOn();

            GameEngine.instance.drawSprite(s, x - 33, y, 0x02
                    , flip && progress > 500 ? 1 : 0);
            GameEngine.instance.drawSprite(s, x + 32, y, 0x03
                    , flip && progress < 500 ? 1 : 0);

            int barLen = 38;
            x -= 19;

            MainCanvas.drawSprite(s, 0x2000, x, y);
            MainCanvas.drawSprite(s, 0x2001, (int) (x + barLen * progress / 1000), y);
        }
    }


    public final void fillPosition(int[] out, int mode) {
        // Mode 0 copies the world point, and mode 1 gives the screen point from mixSumArray and
        // computeStat. Mode 2 is that screen point 34 pixels higher. Modes 1 and 2 leave out[2]
        // untouched.
        switch (mode) {
            case 0:
                out[0] = position[0];
                out[1] = position[1];
                out[2] = position[2];
                return;
            case 1:
                out[0] = GameEngine.mixSumArray(position);
                out[1] = GameEngine.computeStat(position);
                return;
            case 2:
                out[0] = GameEngine.mixSumArray(position);
                out[1] = GameEngine.computeStat(position) - 34;
                return;
            default:
                return;
        }
    }


    public final void lookAt(int[] p) {
        lookAtPoint(p[0], p[1]);
    }


    public final void lookAtPoint(int x, int y) {
        // MainCanvas.setAngle leaves its answer in angleResult, which aimAt then wraps.
        MainCanvas.setAngle(x - position[0], y - position[1]);
        aimAt(MainCanvas.angleResult);
    }


    public final void aimAt(int angle) {
        heading = MainCanvas.wrapAngleTurn(angle);
    }


    // walks from one point to the other and returns the remaining distance
    // at the first blocked step, or 0 if nothing is in the way.
    public final int checkSweep(int[] from, int[] to, int[] hitPoint) {
        // Only x and y are compared.
        if (from[0] == to[0] && from[1] == to[1]) {
            return 0;
        }

        // Samples are at most min(tileWidth, tileHeight) apart, rounded up: hyp 100 with step 32
        // gives 4 samples.
        int hyp = MainCanvas.approxHypot(from[0] - to[0], from[1] - to[1]);
        int step = Math.min(GameEngine.tileWidth, GameEngine.tileHeight);
        int numSteps = (hyp + step - 1) / step;

        MainCanvas.copyPoint(hitPoint, from);

        for (int i = 1; i <= numSteps; i++) {
            MainCanvas.lerpVector(tmpScreen, from, to, 0, numSteps, i);

            // A hit at sample 3 of 4 returns 100 - 2 * 100 / 4 = 50, measured from the last free
            // sample that hitPoint holds. A hit at the first sample leaves hitPoint at from.
            if (null != GameEngine.instance.findCollision(tmpScreen[0], tmpScreen[1], template.offsetX,
                    true, true, this, -1, 2)) {
                return hyp - (i - 1) * hyp / numSteps;
            }
            MainCanvas.copyPoint(hitPoint, tmpScreen);
        }

        return 0;
    }


    public final void setHidden(boolean hidden) {
        // Acts only when flag 8 actually changes: setting it takes state 17 and clearing it takes
        // state 1, so repeated calls do not restart the animation.
        if (hidden) {
            if (!hasFlags(8)) {
                setAnimState(17);
                flags |= 8;
                return;
            }
        } else if (hasFlags(8)) {
            setAnimState(1);
            flags &= ~8;
        }
    }


    public final boolean hasFlags(int mask) {
        // -1 always matches; otherwise the result is true when any bit of mask is set.
        if (-1 == mask)
            return true;

        return (flags & mask) != 0;
    }


    public final void draw(Surface surface, byte pass) {
        // Flag 16 hides the actor in every pass, as does the off half of a blink period. Each
        // enabled feature then draws its part, and each painter checks the pass itself.
        if ((flags & 0x10) != 0)
            return;
        if (periodLength != 0 && periodTimer / periodLength % 2 == 0)
            return;

        if (hasFlag(0))
            drawBody(surface, pass);
        if (hasFlag(2))
            drawInteraction(surface, pass);
        if (hasFlag(7))
            drawTether(surface, pass);
        if (hasFlag(3))
            drawFollow(surface, pass);
        if (hasFlag(6))
            drawNameplate(surface, pass);
        if (hasFlag(9))
            drawSwing(surface, pass);
    }


    public final int pickGainAlt() {
        int gain = target.template.stats[1];
        if (GameEngine.instance.deckActive
                && 0 != (GameEngine.instance.cardFlags(GameEngine.instance.deck[GameEngine.instance.currentCard()]) & 2))
            gain = target.template.stats[2];
        return gain;
    }


    public final void clearMoveState() {
        // Stops path and wander movement but keeps the waypoints.
        pathSpeed = 0;
        moveMode = 0;
    }


    public final void tickAction(int advance) {
        // Opens action 6, then finishes once no dialog is open.
        switch (state) {
            case 1:
                GameEngine.instance.dispatchAction(6, null);
                ++state;
                break;

            case 2:
                if (!GameEngine.instance.hasOpenDialog()) {
                    state = 1000;
                }
                break;

            default:
                break;
        }
    }


    public final void tickSpeed(int advance) {
        // Kind 38 moves state toward 1000 at a rate scaled by the fixed-point quotient of 2000 and
        // the target's path length, dropping 16 fractional bits. LEFT and RIGHT push speed by 600,
        // which tickFlee then caps.
        if (state <= 0)
            return;

        // progress from 0 to 1000 over the length of the path
        advance
                = advance
                * (MainCanvas.fixedDivide(0x07d0 << 16, target.pathLength) / 1000);

        state += advance >> 16;

        if (wasActionPressed(Canvas.LEFT))
            speed -= 600;

        if (wasActionPressed(Canvas.RIGHT))
            speed += 600;
    }


    public final void tickIdleWait() {
        // Opens action 3, then finishes once no dialog is open.
        switch (state) {
            case 1:
                GameEngine.instance.dispatchAction(3, new Object[0]);
                ++state;
                break;

            case 2:
                if (!GameEngine.instance.hasOpenDialog()) {
                    state = 1000;
                }
                break;

            default:
                break;
        }

    }


    public final void tickRoute(int advance) {
        // Steps: 1 checks for the building in rule row 0, showing message 2 when it is present and
        // message 9 with an abort when it is not. 2 starts the event, queues event 26 with 0 and
        // jumps to the target's waypoint 0. 3, once idle, queues event 26 with 1 and jumps to
        // waypoint 1.
        switch (state) {
            case 1:
                if (GameEngine.instance.hasBuilding(target.template.rules[0][0])) {
                    GameEngine.instance.dispatchAction(1, new Object[]{new Integer(2), new Integer(0)});
                    ++state;
                } else {
                    GameEngine.instance.dispatchAction(1, new Object[]{new Integer(9), new Integer(0)});
                    state = 0;
                }
                break;

            case 2:
                if (!GameEngine.instance.startEvent(target.template.rules[0][0], target.template.rules[0][1],
                        target.template.stats[1], target.template.stats[3], target.template.stats[4],
                        target.template.stats[5], target.template.stats[6])) {
                    state = 0;
                    break;
                }
                GameEngine.instance.queueEvent(0, -1, 26, 0, 0);
                setAnimState(26);
                setPosition(target.waypoints[0]);
                aimAt(target.heading);
                GameEngine.instance.refreshScene();
                MainCanvas.pendingEvent = 2;
                state++;
                break;

            case 3:
                if (GameEngine.instance.isIdle()) {
                    GameEngine.instance.queueEvent(0, -1, 26, 1, 0);
                    setAnimState(1);
                    setPosition(target.waypoints[1]);
                    GameEngine.instance.refreshScene();
                    MainCanvas.pendingEvent = 2;
                    state = 1000;
                    break;
                }
                break;

            default:
                break;
        }
    }


    public final void tickCheck(int advance) {
        // Bits 8 to 15 of the target's flags give a round number: 0x0300 gives 3, which matches
        // round 2. A match aborts and queues an event for the target; otherwise state is set to 2
        // and event 46 is queued.
        switch (state) {
            case 1: {
                int gid = (0xff00 & target.flags) >> 8;

                if (GameEngine.instance.getRound() == gid - 1) {
                    state = 0;
                    GameEngine.instance.queueEvent(0, -1, 0, target.spawnIndex, 0);
                } else {
                    state = 2;
                    GameEngine.instance.queueEvent(0, -1, 46, 0, 0);
                }
                break;
            }
            default:
                break;
        }
    }


    public final void readPath(DataInputStream s) throws IOException {
        // The count byte leaves out row 0, the current position, and a byte of -1 or less reads
        // nothing. Each row is a state byte, two shorts turned into x and y, and an int for column
        // 5; z of the read rows stays 0.
        int num = s.readByte() + 1;
        if (num <= 0) return;

        waypoints = new int[num][6];
        waypoints[0][3] = 1;
        waypoints[0][0] = position[0];
        waypoints[0][1] = position[1];
        waypoints[0][2] = position[2];

        for (int i = 1; i < waypoints.length; i++) {
            waypoints[i][3] = s.readByte();

            short a = s.readShort();
            short b = s.readShort();

            waypoints[i][0] = GameEngine.computeOffset(a, b);
            waypoints[i][1] = GameEngine.computeScore(a, b);
            waypoints[i][5] = s.readInt();
        }

        computePathLengths();
    }
}
