/*
 * Runs a fixed-rate game loop on a canvas and provides the static services the rest of the game
 * shares: key tracking, 16.16 fixed-point math and trigonometry, text layout, and
 * reference-counted loading and drawing of sprite sets. A thread started by startThread runs run,
 * which each frame calls onFrame, forces a synchronous repaint through requestRepaint and paint,
 * calls onUpdate, sleeps to a 20 ms pace, then moves the frame's key presses into keysPrevious.
 * Platform key events fill the eight-slot arrays keysHeld and keysPressed between frames, so frame
 * logic sees a press through wasKeyPressed on the frame after it arrived. Resource data needs a
 * set order: loadResources fills the frame tables and image list, addRef and loadAll bring images
 * into memory, and getImage or getSpriteSet reload anything freed under memory pressure. The
 * constructor stores itself in instance, through which the static helpers reach the canvas.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * The empty non-final methods onFrame, onUpdate, onKey, shouldDraw, drawMenu and onProgress are
 * where an overriding class adds behaviour; here they do nothing.
 */
public class MainCanvas extends GameCanvas implements Runnable, CommandListener
{

  /**
   * run compares paused with prevPaused on each pass so that it acts once per pause or resume
   * transition.
   */
  public static boolean   prevPaused;
  public static boolean   paused;
  /**
   * Once set, run leaves its loop at the next check and the MIDlet is destroyed.
   */
  public static boolean   stopped;

  /**
   * paintMenu places the soft-key bar this many pixels tall at the bottom of the 240 by 320
   * screen, raised by menuBottomGap and inset by menuPadding on both sides.
   */
  public static int       menuHeight;
  public static int       menuPadding   = 0;
  public static int       menuBottomGap = 0;

  public static Surface    screen;
  public static MIDlet     midlet;
  public static MainCanvas instance;
  public static Display    display;

  /**
   * Clock reading at the start of the current frame; run derives both frameDelta and the pacing
   * delay from it.
   */
  public static long      frameTime;

  /**
   * Counts unpaused frames; resetState sets it back to 0.
   */
  public static int       frameCount;

  /**
   * Index 0 pairs with key code -7 and index 1 with -6 in keyPressed; while a label is null that
   * code takes the ordinary key path instead.
   */
  public static String[]  softKeyLabels   = new String[2];
  public static int[]     softKeyIds      = new int[2];
  /**
   * Held flags follow press and release; the pressed flags survive until the end of the frame, so
   * paintMenu still shows a tap shorter than a frame as active.
   */
  public static boolean   leftHeld;
  public static boolean   rightHeld;
  public static boolean   leftPressed;
  public static boolean   rightPressed;

  /**
   * Shared scratch rectangles as [left, top, right, bottom]; frameWidth, frameHeight, drawSprite
   * and buildCompositeImage all overwrite them, so read a result before calling any of these
   * again.
   */
  public static int[]     frameBounds = new int[5];
  public static int[]     tmpBounds   = new int[5];

  public static Random    random         = new Random();

  // Quarter-wave sine table in 16.16 fixed point; a full turn is 411776
  public static final int[] sineTable =
         {
           0, 3215, 6423, 9616, 12785, 15923, 19024, 22078, 25079, 28020,
           30893, 33692, 36409, 39039, 41575, 44011, 46340, 48558, 50660,
           52639, 54491, 56212, 57797, 59243, 60547, 61705, 62714, 63571,
           64276, 64826, 65220, 65457, 65536
         };

  /**
   * 32 intervals, each spanning 102944 / 32, about 3217 units, of a quarter turn.
   */
  public static final int   sineSteps     = sineTable.length - 1;

  /**
   * Parallel to directionKeyAngles: the key at each index maps to the angle at the same index.
   */
  public static final int[] directionKeyCodes =
        { KEY_NUM2, KEY_NUM4, KEY_NUM6, KEY_NUM8 };

  /**
   * Each entry is a whole number of eighth turns of 51472 units; for example 257360 is five
   * eighths and 360304 seven eighths.
   */
  public static final int[] octantAngles =
        { 257360, 308832, 360304, 205888, 0, 154416, 102944, 51472 };

  /**
   * NUM2 maps to seven eighths, NUM4 to five eighths, NUM6 to one eighth and NUM8 to three eighths
   * of a turn.
   */
  public static final int[] directionKeyAngles   =
        { octantAngles[2], octantAngles[0], octantAngles[7], octantAngles[5] };

  public static final int[] directionActions =
        { UP, LEFT, RIGHT, DOWN };

  /**
   * The same four angles keyed by game action, so the action fallback in getDirectionAngle agrees
   * with the number keys.
   */
  public static final int[] directionActionAngles   =
        { octantAngles[2], octantAngles[0], octantAngles[7], octantAngles[5] };

  /**
   * Written by setAngle with the angle from fixedAtan2.
   */
  public static int         angleResult;

  /**
   * polarX and polarY hold the last result of setTrigValues.
   */
  public static int         polarX;

  public static int         polarY;

  /**
   * Each key array has eight slots of key codes with 0 marking an empty slot; addKey and
   * arrayContains depend on that, so key code 0 is never stored.
   */
  public static int[]       keysHeld;
  public static int[]       keysPressed;
  public static int[]       keysPrevious;

  /**
   * Bit mask from GameCanvas.getKeyStates, where action A sets bit 1 << A; refreshed once per
   * frame by updateKeyStates.
   */
  public static int         gameKeyStates;

  /**
   * Name list cached by the first openResource call; later calls reuse it whatever list name they
   * pass.
   */
  public static String[]    resourceNames;

  public static boolean     soundOn = true;

  public static String[]        imageNames;
  /**
   * imageSizes comes from /Images.bin; imageOrder lists image indexes sorted by that size, largest
   * first, and is the order loadAll loads in.
   */
  public static int[]           imageSizes;
  public static int[]           imageOrder;
  /**
   * Per-image reference counts: loadAll loads entries above 0 and frees those at 0.
   */
  public static byte[]          refCounts;

  public static Image[]         images;
  public static BmpDecoder[]    spriteSets;

  /**
   * Prebuilt images for each image group, indexed by group set number minus 56, one image per
   * frame.
   */
  public static Image[][]       imageGroups;

  /**
   * Frame numbers below spriteCount[set] are plain frames; higher numbers index compositeDefs
   * after this count is subtracted.
   */
  public static short[]         spriteCount;
  /**
   * Each frame record is seven shorts: anchor x and y, width, height, flag bits 1 and 2 for x and
   * y mirroring, and source x and y in the image. Composite records share the first four and keep
   * their part range in the last two.
   */
  public static short[][]       spriteDefs;
  public static short[][]       groupDefs;
  public static short[][]       compositeDefs;
  /**
   * Flattened triples of x offset, y offset and frame number for all composite frames of a set.
   */
  public static short[][]       compositeParts;

  public static int[][]         palettes;
  /**
   * Index into palettes for the next PixelSurface draw; -1 means no palette is passed.
   */
  public static int             paletteIndex = -1;

  /**
   * While true, loadAll returns at once; addRef clears it when an image gains its first reference.
   */
  public static boolean         resourcesLoaded  = false;

  /**
   * getImage and getSpriteSet stamp lastUsed with useClock, which only advances in
   * freeOldestResource, so stamps tell eviction rounds apart rather than single calls.
   */
  public static int[]           lastUsed;
  public static int             useClock;

  /**
   * Filled by readClips, unlike the static clips table filled by loadHumanClips.
   */
  public short[][][]            clipsInstance;

  /**
   * Indexed [set][frame] with 15 sets of 19 frames, each a matrix of shorts.
   */
  public static short[][][][]   clips;

  /**
   * Milliseconds since the previous frame, 0 for the first frame and never above 200.
   */
  public static long            frameDelta = 0L;

  /**
   * 0 means no previous frame, which makes the next frameDelta 0.
   */
  public static long            lastFrameTime = 0L;

  /**
   * paint draws only while this is set, so only repaints asked for by requestRepaint produce
   * output.
   */
  public static boolean         repaintPending;

  /**
   * A nonzero value is handed once to onPendingEvent by paint and then cleared.
   */
  public static int             pendingEvent = 0;

  /**
   * Entries are Object[4]: left label, right label, left id as Integer, right id as Integer.
   */
  public static Stack           softKeyStack = new Stack();

  public final void run()
  {
    try {
      // Any Throwable ends the loop, after which the MIDlet is destroyed just as after stopGame.
      while (!stopped) {
        // On each change of pause state input is cleared so no key stays recorded across the
        // pause; pausing mutes sound, and resuming restarts the clock from now so the first
        // frame's delta stays small.
        if (paused != prevPaused) {
          prevPaused = paused;
          resetInput();
          if (paused) {
            SoundPlayer.setMuted(paused);
            lastFrameTime = 0L;
          }
          else {
            lastFrameTime = currentTimeMillis();
            SoundPlayer.setMuted(paused);
          }
        }
        if (paused) {
          // While paused the loop only polls every 200 ms and keeps lastFrameTime at 0.
          Thread.sleep(200L);
          lastFrameTime = 0L;
        }
        else {
          frameTime = currentTimeMillis();
          // The cap keeps a stall from producing a huge step: frames at 1000 ms and 1450 ms give
          // 450, cut to 200.
          frameDelta = lastFrameTime == 0L ? 0L : frameTime - lastFrameTime;
          if (frameDelta > 200L) {
            frameDelta = 200L;
          }
          lastFrameTime = frameTime;

          frameCount++;
          // onFrame runs before the synchronous repaint and onUpdate after it, both with the same
          // capped delta.
          onFrame((int)frameDelta);
          requestRepaint();
          onUpdate((int)frameDelta);

          // Pace frames to roughly 20 ms each, the frame time that the per-frame steps assume.
          long delay = frameTime + 20 - currentTimeMillis();
          if (delay > 0) {
            Thread.sleep(delay);
          }

          // Cleared only after the frame has drawn and updated; updateKeyStates then moves this
          // frame's presses into keysPrevious and clears keysPressed.
          leftPressed  = false;
          rightPressed = false;
          updateKeyStates();
          SoundPlayer.resumePending();
        }
      }
    }
    catch (Throwable e) {
    }
    midlet.notifyDestroyed();
  }

  public final long currentTimeMillis()
  {
    return System.currentTimeMillis();
  }

  /**
   * Width of the frame's bounds placed at the origin; overwrites frameBounds.
   */
  public static short frameWidth(int id)
  {
    computeFrameBounds(id, 0, 0, frameBounds);
    return (short)(frameBounds[2] - frameBounds[0]);
  }

  public static short frameHeight(int id)
  {
    computeFrameBounds(id, 0, 0, frameBounds);
    return (short)(frameBounds[3] - frameBounds[1]);
  }

  /**
   * Decodes id as set number in the bits above the low byte and frame number in the low byte. For
   * example id 0x0305 is frame 5 of set 3; if set 3 has 4 plain frames, that is composite record
   * 1. Writes [left, top, right, bottom] for the frame drawn with its anchor at (x, y).
   */
  public static void computeFrameBounds(int id, int x, int y, int[] out)
  {
    // Sets above 55 are composed image groups
    boolean packed = (id >> 8) > 55;
    int setIdx     = (id >> 8) - (packed ? 56 : 0);
    int frameIdx   = id & 255;
    short[] defs   = null;
    int pos        = frameIdx * 7;

    if (packed) {
      defs = groupDefs[setIdx];
    }
    else {
      short count = spriteCount[setIdx];
      boolean low = frameIdx < count;
      defs = low ? spriteDefs[setIdx] : compositeDefs[setIdx];
      pos  = low ? pos : (frameIdx - count) * 7;
    }

    // With a mirror bit set the anchor offset is measured from the far edge. Example: x 100,
    // offset 10, width 32 gives left 90 and right 122; mirrored in x it gives left 100 - (32 - 10
    // - 1) = 79 and right 111.
    out[0] = (short)(x - ((defs[pos + 4] & 1) == 0 ? defs[pos] : defs[pos + 2] - defs[pos] - 1));
    out[1] = (short)(y - ((defs[pos + 4] & 2) == 0 ? defs[pos + 1] : defs[pos + 3] - defs[pos + 1] - 1));
    out[2] = (short)(out[0] + defs[pos + 2]);
    out[3] = (short)(out[1] + defs[pos + 3]);
  }

  /**
   * Must run before the frame thread starts, because updateKeyStates and the key handlers index
   * these arrays.
   */
  public final void initKeyArrays()
  {
    keysHeld     = new int[8];
    keysPressed  = new int[8];
    keysPrevious = new int[8];
    gameKeyStates = 0;
  }

  /**
   * Divides two 16.16 values: 1.0 / 2.0 is (65536 << 16) / 131072 = 32768, that is 0.5. A quotient
   * outside int range gives 0, and b of 0 throws ArithmeticException.
   */
  public static int fixedDivide(int a, int b)
  {
    long r = ((long)a << 16) / b;
    return r <= Integer.MAX_VALUE && r >= Integer.MIN_VALUE ? (int)r : 0;
  }

  /**
   * Angle of the point (v[0], v[1]) as given by fixedAtan2.
   */
  public static int angleOf(int[] v)
  {
    return fixedAtan2(v[0], v[1]);
  }

  /**
   * Converts an integer to 16.16, e.g. 3 becomes 196608; only values from -32768 to 32767 fit, and
   * any other gives 0.
   */
  public static int toFixed(int v)
  {
    long r = (long)v << 16;
    return r <= Integer.MAX_VALUE && r >= Integer.MIN_VALUE ? (int)r : 0;
  }

  public void onUpdate(int dt)
  {
  }

  public final void clearKeys(int[] keys)
  {
    int i = 0;
    do {
      keys[i] = 0;
    } while (++i < 8);
  }

  // Bit 0x10000 in the font id suppresses the outline
  public static final void drawText(Surface g, String text, int fontId,
                                    int x, int y, int anchor, int color)
  {
    // Because of that bit, the outline colour 0 passed on is never drawn.
    drawTextEx(g, text, fontId | 0x10000, x, y, anchor, color, 0);
  }

  /**
   * Turns the anchor into a top-left position from the font's measured width and glyph height:
   * HCENTER with text 60 pixels wide at x 120 starts at 90. A font id whose low 16 bits are
   * outside 0 to 3 draws nothing.
   */
  public static final void drawTextEx(Surface g, String text, int fontId,
                                      int x, int y, int anchor, int color, int outlineColor)
  {
    Font font = getFont(fontId & ~0x10000);
    if (font == null) return;

    int w = font.measure(text);
    int h = font.getGlyphHeight();

    if ((anchor & Graphics.HCENTER) != 0) {
      x -= w / 2;
    }
    if ((anchor & Graphics.RIGHT) != 0) {
      x -= w;
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= h / 2;
    }
    if ((anchor & Graphics.BOTTOM) != 0) {
      y -= h;
    }

    g.setFont(font);

    // The outline is four copies offset by one pixel, drawn under the fill colour. The anchor is
    // TOP|LEFT because x and y are already adjusted.
    if ((fontId & 0x10000) == 0) {
      g.setColor(outlineColor);
      g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
      g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
      g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
      g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    g.setColor(color);
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public static void setTrigValues(int angle, int scale)
  {
    // Takes an angle and a 16.16 scale and stores the scaled products in the two result
    // fields.
    polarX = fixedMul(scale, fixedCos(angle));
    polarY = fixedMul(scale, fixedSin(angle));
  }

  /**
   * Bounds arrays are [left, top, right, bottom] with right and bottom exclusive, converted here
   * to width and height.
   */
  public static void clipToBounds(Surface g, int[] b)
  {
    g.setClip(b[0], b[1], b[2] - b[0], b[3] - b[1]);
  }

  public static void intersectClip(Surface g, int[] b)
  {
    g.clipRect(b[0], b[1], b[2] - b[0], b[3] - b[1]);
  }

  /**
   * out may be null to only test; when given it is written even without overlap and can then hold
   * an inverted rectangle. Rectangles that only touch at an edge do not overlap.
   */
  public static boolean intersectBounds(int[] a, int[] b, int[] out)
  {
    int minX = Math.max(a[0], b[0]);
    int minY = Math.max(a[1], b[1]);
    int maxX = Math.min(a[2], b[2]);
    int maxY = Math.min(a[3], b[3]);
    if (out != null) {
      out[0] = minX;
      out[1] = minY;
      out[2] = maxX;
      out[3] = maxY;
    }
    return minX < maxX && minY < maxY;
  }

  // A zero span on an axis counts as empty and is replaced
  public static void unionBounds(int[] out, int[] b)
  {
    // Each axis is checked on its own, so out can take b's x span while keeping and widening its y
    // span.
    if (out[0] == 0 && out[2] == 0) {
      out[0] = b[0];
      out[2] = b[2];
    }
    else {
      out[0] = Math.min(out[0], b[0]);
      out[2] = Math.max(out[2], b[2]);
    }
    if (out[1] == 0 && out[3] == 0) {
      out[1] = b[1];
      out[3] = b[3];
      return;
    }
    out[1] = Math.min(out[1], b[1]);
    out[3] = Math.max(out[3], b[3]);
  }

  /**
   * All readers and writers here use a big-endian short length prefix followed by the elements, as
   * DataInputStream and DataOutputStream write them; readByteBlock alone uses an int length.
   */
  public static short[] readShortArray(DataInputStream in) throws IOException
  {
    short[] arr = new short[in.readShort()];
    for (int i = 0; i < arr.length; i++) {
      arr[i] = in.readShort();
    }
    return arr;
  }

  public static short[][] readShortMatrix(DataInputStream in) throws IOException
  {
    short[][] mat = new short[in.readShort()][];
    for (int i = 0; i < mat.length; i++) {
      mat[i] = readShortArray(in);
    }
    return mat;
  }

  public static byte[] readByteArray(DataInputStream in) throws IOException
  {
    byte[] arr = new byte[in.readShort()];
    for (int i = 0; i < arr.length; i++) {
      arr[i] = in.readByte();
    }
    return arr;
  }

  public static void writeByteArray(DataOutputStream out, byte[] arr) throws IOException
  {
    out.writeShort(arr.length);
    for (int i = 0; i < arr.length; i++) {
      out.writeByte(arr[i]);
    }
  }

  /**
   * readFully throws EOFException if the stream ends before the int length is reached.
   */
  public static byte[] readByteBlock(DataInputStream in) throws IOException
  {
    byte[] arr = new byte[in.readInt()];
    in.readFully(arr);
    return arr;
  }

  public static byte[][] readByteMatrix(DataInputStream in) throws IOException
  {
    byte[][] mat = new byte[in.readShort()][];
    for (int i = 0; i < mat.length; i++) {
      mat[i] = readByteArray(in);
    }
    return mat;
  }

  public static void writeByteMatrix(DataOutputStream out, byte[][] mat) throws IOException
  {
    out.writeShort(mat.length);
    for (int i = 0; i < mat.length; i++) {
      writeByteArray(out, mat[i]);
    }
  }

  public static int[] readIntArray(DataInputStream in) throws IOException
  {
    int[] arr = new int[in.readShort()];
    for (int i = 0; i < arr.length; i++) {
      arr[i] = in.readInt();
    }
    return arr;
  }

  public static void writeIntArray(DataOutputStream out, int[] arr) throws IOException
  {
    out.writeShort(arr.length);
    for (int i = 0; i < arr.length; i++) {
      out.writeInt(arr[i]);
    }
  }

  public static int[][] readIntMatrix(DataInputStream in) throws IOException
  {
    int[][] mat = new int[in.readShort()][];
    for (int i = 0; i < mat.length; i++) {
      mat[i] = readIntArray(in);
    }
    return mat;
  }

  public static void writeIntMatrix(DataOutputStream out, int[][] mat) throws IOException
  {
    out.writeShort(mat.length);
    for (int i = 0; i < mat.length; i++) {
      writeIntArray(out, mat[i]);
    }
  }

  /**
   * Three levels of short-prefixed nesting, each level read with the next smaller reader.
   */
  public static int[][][] readIntClipMatrix(DataInputStream in) throws IOException
  {
    int[][][] mat = new int[in.readShort()][][];
    for (int i = 0; i < mat.length; i++) {
      mat[i] = readIntMatrix(in);
    }
    return mat;
  }

  public static void writeIntClipMatrix(DataOutputStream out, int[][][] mat) throws IOException
  {
    out.writeShort(mat.length);
    for (int i = 0; i < mat.length; i++) {
      writeIntMatrix(out, mat[i]);
    }
  }

  public static short[][][] readClipMatrix(DataInputStream in) throws IOException
  {
    short[][][] mat = new short[in.readShort()][][];
    for (int i = 0; i < mat.length; i++) {
      mat[i] = readShortMatrix(in);
    }
    return mat;
  }

  public final void readClips(DataInputStream in) throws IOException
  {
    clipsInstance = readClipMatrix(in);
  }

  public final short[][] getClipSet(int idx)
  {
    return clipsInstance[idx];
  }

  /**
   * Returns null for a set outside 0 to 14 or a frame number of 19 or more.
   */
  public static short[][] getClips(short id, int frame)
  {
    if (id >= 15 || id < 0) {
      return null;
    }
    if (19 <= frame) {
      return null;
    }
    return clips[id][frame];
  }

  /**
   * Writes the current clip as [left, top, right, bottom], the same layout clipToBounds reads.
   */
  public static void getClipBounds(Surface g, int[] out)
  {
    out[0] = g.getClipX();
    out[1] = g.getClipY();
    out[2] = g.getClipX() + g.getClipWidth();
    out[3] = g.getClipY() + g.getClipHeight();
  }

  public static void subVector3(int[] out, int[] a, int[] b)
  {
    out[0] = a[0] - b[0];
    out[1] = a[1] - b[1];
    out[2] = a[2] - b[2];
  }

  public static void subPoint(int[] out, int[] a, int[] b)
  {
    out[0] = a[0] - b[0];
    out[1] = a[1] - b[1];
  }

  public static void scalePoint(int[] out, int[] in, int s)
  {
    out[0] = fixedMul(in[0], s);
    out[1] = fixedMul(in[1], s);
  }

  public static void copyPoint(int[] out, int[] in)
  {
    out[0] = in[0];
    out[1] = in[1];
    out[2] = in[2];
  }

  /**
   * Interpolates each of the three components with lerp, mapping t0 to a and t1 to b.
   */
  public static void lerpVector(int[] out, int[] a, int[] b, int t0, int t1, int t)
  {
    int i = 0;
    do {
      out[i] = lerp(a[i], b[i], t0, t1, t);
    } while (++i < 3);
  }

  /**
   * Two-dimensional dot product; any third component is ignored.
   */
  public static int fixedDot(int[] a, int[] b)
  {
    return fixedMul(a[0], b[0]) + fixedMul(a[1], b[1]);
  }

  /**
   * Result lies in [0, 411776), one full turn.
   */
  public static int wrapAngleTurn(int a)
  {
    return floorMod(a, 411776);
  }

  /**
   * Result lies in (-205888, 205888]: 300000 becomes 300000 - 411776 = -111776.
   */
  public static int wrapAngle(int a)
  {
    int r = floorMod(a, 411776);
    if (r > 205888) {
      r -= 411776;
    }
    return r;
  }

  /**
   * Signed shortest turn from b to a: a 10000 and b 400000 give 21776, not -390000.
   */
  public static int angleDiff(int a, int b)
  {
    return wrapAngle(a - b);
  }

  /**
   * Stores the angle of (x, y) in angleResult.
   */
  public static void setAngle(int x, int y)
  {
    angleResult = fixedAtan2(x, y);
    approxHypot(x, y);
  }

  public static int vectorLength(int[] v)
  {
    return approxHypot(v[0], v[1]);
  }

  /**
   * Estimates the length as max + 5/16 of min, since the shifts take 11/16 of min from the sum.
   * Example: x 196608 (3.0), y 262144 (4.0) gives 458752 - 135168 = 323584, about 4.94 against the
   * true 5.0.
   */
  public static int approxHypot(int x, int y)
  {
    if (x < 0) x = -x;
    if (y < 0) y = -y;
    int min = x;
    if (y < x) min = y;
    int sum = x + y;
    return sum - ((min >> 1) + (min >> 2) - (min >> 4));
  }

  public static int signum(int v)
  {
    if (v > 0) return 1;
    return v < 0 ? -1 : 0;
  }

  // 16.16 fixed-point multiply with rounding
  public static int fixedMul(int a, int b)
  {
    // Adding 32768 rounds the product half up. Example: 1.5 times 2.0 is (98304 * 131072 + 32768)
    // >> 16 = 196608, that is 3.0; a result outside int range gives 0.
    long r = ((long)a * b + 32768L) >> 16;
    return r <= Integer.MAX_VALUE && r >= Integer.MIN_VALUE ? (int)r : 0;
  }

  /**
   * Returns the floor of a / b for positive b: wrapMod(-7, 4) is (-7 - 1) / 4 = -2, where plain
   * division gives -1.
   */
  public static int wrapMod(int a, int b)
  {
    return (a - floorMod(a, b)) / b;
  }

  public static int vectorLength3(int[] b)
  {
    return approxLength3(b[0], b[1], b[2]);
  }

  // Approximate length of a 3D vector
  public static int approxLength3(int x, int y, int z)
  {
    if (x < 0) x = -x;
    if (y < 0) y = -y;
    if (z < 0) z = -z;

    int min = x;
    int mid = y;
    int max = z;
    if (mid < min) {
      int t = mid;
      mid = min;
      min = t;
    }
    if (max < mid) {
      int t = max;
      max = mid;
      mid = t;
    }
    if (mid < min) {
      int t = mid;
      mid = min;
      min = t;
    }

    // After the swaps min <= mid <= max, so the estimate is max + 11/32 of middle + 1/4 of min.
    return max + 11 * (mid >> 5) + (min >> 2);
  }

  /**
   * Called by the platform on key press; because the constructor passes false to GameCanvas, key
   * events reach this method.
   */
  public final void keyPressed(int keyCode)
  {
    if (-10 == keyCode) {
      return;
    }

    // A soft-key code goes to fireKey only while that side has a label; it is added to keysHeld
    // here and reaches keysPressed through fireKey.
    if (softKeyLabels[0] != null && keyCode == -7) {
      leftHeld = true;
      leftPressed = true;
      fireKey(-7);
      addKey(keysHeld, keyCode);
    }
    else if (softKeyLabels[1] != null && keyCode == -6) {
      rightHeld = true;
      rightPressed = true;
      fireKey(-6);
      addKey(keysHeld, keyCode);
    }
    else {
      addKey(keysHeld, keyCode);
      addKey(keysPressed, keyCode);
      onKey(keyCode);
    }
  }

  public void onKey(int keyCode)
  {
  }

  /**
   * onKey sees the key right away, before it is recorded for the next frame's wasKeyPressed.
   */
  public static void fireKey(int keyCode)
  {
    instance.onKey(keyCode);
    addKey(keysPressed, keyCode);
    addKey(keysPressed, keyCode);
  }

  /**
   * Clears every keysHeld slot with this code but leaves keysPressed, so a tap released within one
   * frame is still reported by wasKeyPressed on the next frame.
   */
  public final void keyReleased(int keyCode)
  {
    if (keyCode == -7) {
      leftHeld = false;
    }
    if (keyCode == -6) {
      rightHeld = false;
    }

    int[] keys = keysHeld;
    if (keyCode != 0) {
      for (int i = 0; i < 8; i++) {
        if (keys[i] == keyCode) {
          keys[i] = 0;
        }
      }
    }

    onKeyReleased(keyCode);
  }

  public final void onKeyReleased(int keyCode)
  {
  }

  /**
   * True if the key was pressed during the frame that just ended, since updateKeyStates copies
   * keysPressed here at each frame's end.
   */
  public static boolean wasKeyPressed(int keyCode)
  {
    return arrayContains(keysPrevious, keyCode);
  }

  public static boolean isKeyHeld(int keyCode)
  {
    return arrayContains(keysHeld, keyCode);
  }

  public static boolean wasGameActionPressed(int action)
  {
    return isGameActionHeld(keysPrevious, action);
  }

  /**
   * FIRE matches key code -5 or NUM5; any other action is checked by mapping every stored key
   * through getGameAction. getGameAction throws IllegalArgumentException for an invalid key code,
   * which makes the result false.
   */
  public static boolean isGameActionHeld(int[] keys, int action)
  {
    try
    {
      if (action == FIRE) {
        return arrayContains(keys, -5) || arrayContains(keys, KEY_NUM5);
      }
      else if (action == FIRE && arrayContains(keys, KEY_NUM5)) {
        return true;
      }
      else {
        for (int i = 0; i < 8; i++) {
          if (keys[i] != 0 && instance.getGameAction(keys[i]) == action) {
            return true;
          }
        }
      }
      return false;
    }
    catch (IllegalArgumentException e)
    {
    }
    return false;
  }

  /**
   * Number keys in keysHeld are checked before the game-action bits, and within each the first of
   * up, left, right, down wins, so only the four listed angles are returned. Integer.MIN_VALUE,
   * the same no-angle value fixedAtan2 uses, means nothing is held.
   */
  public final int getDirectionAngle()
  {
    for (int i = 0; i < directionKeyCodes.length; i++) {
      if (isKeyHeld(directionKeyCodes[i])) {
        return wrapAngleTurn(directionKeyAngles[i]);
      }
    }

    for (int i = 0; i < directionActions.length; i++) {
      int bit = 1 << directionActions[i];
      boolean set = (bit & gameKeyStates) != 0;
      if (set) {
        return wrapAngleTurn(directionActionAngles[i]);
      }
    }

    return Integer.MIN_VALUE;
  }

  public static boolean arrayContains(int[] arr, int value)
  {
    // 0 marks empty slots, so it is never reported as present.
    if (value == 0) {
      return false;
    }
    for (int i = 0; i < 8; i++) {
      if (arr[i] == value) {
        return true;
      }
    }
    return false;
  }

  public static boolean addKey(int[] keys, int keyCode)
  {
    // Returns false for code 0, a code already stored, or when all eight slots are taken, so a
    // ninth key held at once is dropped.
    if (keyCode == 0 || arrayContains(keys, keyCode)) {
      return false;
    }
    for (int i = 0; i < 8; i++) {
      if (keys[i] == 0) {
        keys[i] = keyCode;
        return true;
      }
    }
    return false;
  }

  public static final void drawTextLines(Surface g, Vector lines, int fontId,
                                         int x, int y, int anchor, int color)
  {
    drawTextLinesEx(g, lines, fontId | 0x10000, x, y, anchor, color, 0);
  }

  /**
   * Applies the vertical anchor to the whole block, then lets drawTextEx apply it again per line.
   * Example: 3 lines of height 10 centred at y 100 gives y 90, and each line moves up 5, so lines
   * start at 85, 95 and 105, spanning 85 to 115 around 100.
   */
  public static final void drawTextLinesEx(Surface g, Vector lines, int fontId,
                                           int x, int y, int anchor, int color, int outlineColor)
  {
    Font font = getFont(fontId & ~0x10000);
    if (font == null) return;

    int total = font.getGlyphHeight() * lines.size();
    if ((anchor & Graphics.VCENTER) != 0) {
      y = y - total / 2 + font.getGlyphHeight() / 2;
    }
    if ((anchor & Graphics.BOTTOM) != 0) {
      y = y - total + font.getGlyphHeight();
    }

    for (int i = 0; i < lines.size(); i++) {
      drawTextEx(g, (String)lines.elementAt(i), fontId, x, y + i * font.getGlyphHeight(),
                 anchor, color, outlineColor);
    }
  }

  // Replaces %1, %2, ... with the given arguments
  public static final String formatString(String in, Object[] args)
  {
    String out = new String(in);
    if (args == null) {
      return out;
    }
    // Working from the last argument down replaces %10 before %1, so %1 cannot match the start of
    // %10. Only the first occurrence of each marker is replaced, and a null argument becomes
    // "null".
    for (int i = args.length - 1; i >= 0; i--) {
      String key = "%" + (i + 1);
      int idx = out.indexOf(key);
      if (idx >= 0) {
        String suffix = out.substring(idx + key.length());
        String value = args[i] == null ? "null" : args[i].toString();
        out = out.substring(0, idx) + value + suffix;
      }
    }
    return out;
  }

  /**
   * Breaks text into lines no wider than maxWidth, breaking at the last space of the line or,
   * without one, at the character that overflows; a newline always breaks. With character widths
   * of 1 and maxWidth 3, "ab cd" gives "ab" and "cd". Returns null for an unknown font.
   */
  public static final Vector wrapText(String text, int fontId, int maxWidth)
  {
    Font font = getFont(fontId);
    if (font == null) return null;

    Vector lines = new Vector();
    int start = 0;
    int lastSpace = 0;
    int lineWidth = 0;
    int len = text.length();

    int i = 0;
    while (i <= len) {
      // Position len is read as a newline so the final line is always flushed.
      char ch = '\n';
      if (i < len) {
        ch = text.charAt(i);
      }
      if (ch == ' ') {
        lastSpace = i;
      }

      boolean wrap = false;
      if (ch == '\n') {
        wrap = true;
      }
      else {
        lineWidth += font.getCharWidth(ch);
        if (lineWidth > maxWidth) wrap = true;
      }

      if (wrap) {
        // With no space since the line start, the break falls at the current character. i is moved
        // back to the break, and past it only when the character that triggered the wrap is a
        // newline or space; any leading space left on the next line is removed by trim.
        if (lastSpace == start || ch == '\n') {
          lastSpace = i;
        }
        if (lastSpace != start) {
          i = lastSpace;
        }
        if (ch == '\n' || ch == ' ') {
          i++;
        }

        lines.addElement(text.substring(start, lastSpace).trim());
        start = i;
        lastSpace = i;
        lineWidth = 0;
        continue;
      }
      i++;
    }
    return lines;
  }

  /**
   * Returns 0 for an unknown font id; fontHeight below does the same.
   */
  public static final int stringWidth(int fontId, String text)
  {
    Font font = getFont(fontId);
    if (font != null) {
      return font.measure(text);
    }
    return 0;
  }

  public static final int fontHeight(int fontId)
  {
    Font font = getFont(fontId);
    if (font != null) {
      return font.getGlyphHeight();
    }
    return 0;
  }

  /**
   * Only the low 16 bits select the font, so the no-outline bit 0x10000 is ignored here; only
   * indexes 0 to 3 exist.
   */
  public static final Font getFont(int fontId)
  {
    int idx = fontId & 0xffff;
    if (idx >= 0 && idx < 4) {
      return Font.instances[idx];
    }
    return null;
  }

  /**
   * Loads the set on first use; on any failure it frees the least recently used resource and tries
   * again, up to ten attempts.
   */
  public static BmpDecoder getSpriteSet(int idx)
  {
    int attempts = 0;
    while (true)
    {
      try
      {
        if (spriteSets[idx] == null) {
          System.gc();
          DataInputStream is = new DataInputStream(
                  instance.getClass().getResourceAsStream(imageNames[idx]));
          try
          {
            spriteSets[idx] = BmpDecoder.load(is);
          }
          finally
          {
            is.close();
          }
        }
      }
      catch (Throwable t)
      {
        freeOldestResource();
        attempts++;
        if (attempts < 10) continue;
      }
      // After the tenth failure the entry is returned as it stands, which can be null.
      lastUsed[idx] = useClock;
      return spriteSets[idx];
    }
  }

  /**
   * Same lazy load and retry as getSpriteSet, for images decoded by the platform.
   */
  public static Image getImage(int idx)
  {
    int attempts = 0;
    while (true)
    {
      try
      {
        if (images[idx] == null) {
          System.gc();
          images[idx] = Image.createImage(imageNames[idx]);
        }
      }
      catch (Throwable t)
      {
        freeOldestResource();
        attempts++;
        if (attempts < 10) continue;
      }
      lastUsed[idx] = useClock;
      return images[idx];
    }
  }

  // Frees the least recently used image; if none is loaded, drops cached font images
  public static void freeOldestResource()
  {
    // useClock advances first, so resources stamped after this call count as newer than all
    // stamped before it. Only indexes 0 to 54 are checked, and ties go to the lowest index. The
    // font fallback clears image slots 4 down to 1 of every font, keeps slot 0, and releases the
    // sound player.
    try
    {
      useClock++;
      int oldest = -1;
      for (int i = 0; i < 55; i++) {
        if ((images[i] != null || spriteSets[i] != null) &&
            (oldest < 0 || lastUsed[i] < lastUsed[oldest])) {
          oldest = i;
        }
      }

      if (oldest < 0) {
        int idx = 4;
        do {
          for (int fontIdx = 0; fontIdx < Font.instances.length; fontIdx++) {
            if (Font.instances[fontIdx].images[idx] != null) {
              Font.instances[fontIdx].images[idx] = null;
            }
          }
          idx--;
        } while (idx > 0);
        SoundPlayer.releasePlayer();
      } else {
        images[oldest] = null;
        spriteSets[oldest] = null;
      }
      System.gc();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Walks images largest first and loads each one with a reference, names ending in "bmp" through
   * BmpDecoder and others through Image.createImage, while freeing unreferenced ones. Progress
   * goes to onProgress, mapped from index 0 to the last onto min to max.
   */
  public static void loadAll(boolean progress, int min, int max)
  {
    if (resourcesLoaded) return;

    final int retryMax = 10;
    int retries = retryMax;
    for (int i = 0; i < refCounts.length; i++) {
      try {
        int idx = imageOrder[i];
        if (refCounts[idx] > 0) {
          if (!imageNames[idx].endsWith("bmp")) {
            if (images[idx] == null) {
              System.gc();
              images[idx] = Image.createImage(imageNames[idx]);
            }
          } else if (spriteSets[idx] == null) {
            System.gc();
            DataInputStream is = new DataInputStream(
                    instance.getClass().getResourceAsStream(imageNames[idx]));
            try {
              spriteSets[idx] = BmpDecoder.load(is);
            } finally {
              is.close();
            }
          }
        } else {
          images[idx] = null;
          spriteSets[idx] = null;
        }
        if (progress) {
          instance.onProgress(lerp(min, max, 0, refCounts.length - 1, i));
        }
      }
      catch (Throwable t) {
        // A failure frees the oldest resource and retries the same index. The retry budget of ten
        // is shared by the whole pass and refilled only when a failure finds it empty, in which
        // case that entry is skipped.
        freeOldestResource();
        if (retries > 0) {
          i--;
          retries--;
        } else {
          retries = retryMax;
        }
      }
    }
    resourcesLoaded = true;
  }

  /**
   * Does nothing at 0; on reaching 0 the loaded copy is dropped at once.
   */
  public static void releaseResource(int idx)
  {
    if (refCounts[idx] == 0) return;
    if (--refCounts[idx] == 0) {
      images[idx] = null;
      spriteSets[idx] = null;
      System.gc();
    }
  }

  /**
   * Only a first reference clears resourcesLoaded, so loadAll only loads again when a new image
   * becomes needed.
   */
  public static void addRef(int idx)
  {
    if (refCounts[idx]++ == 0) {
      resourcesLoaded = false;
    }
  }

  public final void pauseGame()
  {
    paused = true;
    resetInput();
  }

  /**
   * Clears paused, so run restarts its clock on the next pass, and sets GameEngine.gameState to 2.
   */
  public void resumeGame()
  {
    paused = false;
    GameEngine.gameState = 2;
  }

  public final void stopGame()
  {
    paused = false;
    stopped = true;
  }

  /**
   * Called by the platform when the canvas is hidden; a stopped game is left alone so it is not
   * held in the pause loop.
   */
  public final void hideNotify()
  {
    if (!stopped) {
      pauseGame();
    }
  }

  public final void showNotify()
  {
    resumeGame();
  }

  /**
   * Sets the static instance, midlet and display and makes this canvas current; passing false
   * keeps key events flowing to keyPressed.
   */
  public MainCanvas(MIDlet mid)
  {
    super(false);
    setFullScreenMode(true);

    instance = this;
    midlet = mid;

    display = Display.getDisplay(midlet);
    display.setCurrent(this);
  }

  /**
   * Call after initGame, since the loop's first frame already uses the key arrays.
   */
  public final void startThread()
  {
    new Thread(this).start();
  }

  public final void setSoftKey(int index, int id)
  {
    // A negative id leaves that soft key without a label, which also disables its soft-key
    // handling in keyPressed.
    String label = id >= 0 ? GameEngine.stringAt(id) : null;
    setSoftKeyLabel(index, label, id);
  }

  public final void setSoftKeyLabel(int index, String label, int id)
  {
    // Labels are compared by reference, not by content.
    if (softKeyLabels[index] == label && softKeyIds[index] == id) {
      return;
    }
    softKeyLabels[index] = label;
    softKeyIds[index] = id;
  }

  /**
   * Saves the current pair on softKeyStack before setting the new one, so popSoftKeys can restore
   * it.
   */
  public final void pushSoftKeys(int left, int right)
  {
    softKeyStack.push(new Object[] {
            softKeyLabels[0], softKeyLabels[1],
            new Integer(softKeyIds[0]), new Integer(softKeyIds[1])
    });
    setSoftKeys(left, right);
  }

  /**
   * Restores the last saved pair, or clears both keys to null and -1 when the stack is empty;
   * returns the popped entry or null.
   */
  public final Object[] popSoftKeys()
  {
    Object[] entry = softKeyStack.empty() ? null : (Object[])softKeyStack.pop();
    if (entry == null) {
      setSoftKeys(null, null, -1, -1);
    }
    else {
      setSoftKeys((String)entry[0], (String)entry[1],
              ((Integer)entry[2]).intValue(),
              ((Integer)entry[3]).intValue());
    }
    return entry;
  }

  public final void setSoftKeys(int left, int right)
  {
    String leftLabel  = left >= 0 ? GameEngine.stringAt(left) : null;
    String rightLabel = right >= 0 ? GameEngine.stringAt(right) : null;
    setSoftKeys(leftLabel, rightLabel, left, right);
  }

  public final void setSoftKeys(String left, String right, int leftId, int rightId)
  {
    setSoftKeyLabel(0, left, leftId);
    setSoftKeyLabel(1, right, rightId);
  }

  public void drawMenu(Surface g, int x, int y, int w, int h,
                       String left, String right, boolean showLeft, boolean showRight)
  {
  }

  /**
   * Draws only when requestRepaint asked for it; exceptions are dropped so a failed frame does not
   * reach the platform.
   */
  public final void paint(Graphics g)
  {
    try {
      if (!repaintPending) return;
      repaintPending = false;

      if (pendingEvent != 0) {
        onPendingEvent(pendingEvent);
        pendingEvent = 0;
      }

      if (g == null || screen == null) {
        return;
      }

      // screen wraps the platform Graphics only for the length of this paint.
      screen.setGraphics(g);
      paintMenu(screen);
      screen.releaseGraphics();
    }
    catch (Exception e) {
    }
  }

  /**
   * shouldDraw returns false in this class, so nothing is drawn until it is overridden.
   */
  public final void paintMenu(Surface g)
  {
    if (!shouldDraw(g)) {
      return;
    }

    g.setClip(0, 0, 240, 320);

    if (softKeyLabels[0] != null || softKeyLabels[1] != null) {
      String left = softKeyLabels[0];
      String right = softKeyLabels[1];
      boolean showLeft = leftHeld || leftPressed;
      boolean showRight = rightHeld || rightPressed;

      // The bar spans the screen width less the padding on both sides, sitting menuBottomGap above
      // the bottom edge.
      drawMenu(g, menuPadding, 320 - menuHeight - menuBottomGap,
               240 - 2 * menuPadding, menuHeight,
               left, right, showLeft, showRight);
    }
  }

  public boolean shouldDraw(Surface g)
  {
    return false;
  }

  public final void onPendingEvent(int id)
  {
  }

  public static void setSoundEnabled(boolean enabled)
  {
    // The player is released before the flag changes, and onSettingsChanged runs after.
    SoundPlayer.releasePlayer();
    soundOn = enabled;
    instance.onSettingsChanged();
  }

  public final void onSettingsChanged()
  {
  }

  public static void toggleSound()
  {
    setSoundEnabled(!soundOn);
  }

  /**
   * serviceRepaints blocks until paint has run, so drawing happens on the loop's thread schedule;
   * while paused nothing is flagged and any paint returns at once.
   */
  public final void requestRepaint()
  {
    if (paused) return;
    repaintPending = true;
    repaint();
    serviceRepaints();
  }

  public void onFrame(int dt)
  {
  }

  /**
   * Key arrays, the four fonts and the 240 by 320 drawing surface must exist before the loop
   * starts.
   */
  public void initGame() throws Exception
  {
    initKeyArrays();
    loadFonts();
    screen = new Surface(240, 320);
  }

  /**
   * Clearing lastFrameTime makes the next frameDelta 0.
   */
  public void resetState()
  {
    resetInput();
    lastFrameTime = 0L;
    frameTime = 0L;
    frameCount = 0;
  }

  public final void resetInput()
  {
    clearKeys(keysHeld);
    clearKeys(keysPressed);
    clearKeys(keysPrevious);
    leftHeld = false;
    rightHeld = false;
  }

  /**
   * Called once per frame at its end: this frame's presses become keysPrevious and keysPressed
   * starts empty for the next frame.
   */
  public final void updateKeyStates()
  {
    System.arraycopy(keysPressed, 0, keysPrevious, 0, 8);
    clearKeys(keysPressed);
    gameKeyStates = getKeyStates();
  }

  /**
   * stopGame lets run finish its current pass and then destroy the MIDlet; onExit releases sound
   * right away.
   */
  public static void quitGame()
  {
    instance.stopGame();
    instance.onExit();
  }

  public void onExit()
  {
    SoundPlayer.releasePlayer();
  }

  public void onProgress(int percent)
  {
  }

  public final void commandAction(Command c, Displayable d)
  {
  }

  public static int nextRandom()
  {
    return random.nextInt();
  }

  /**
   * Draws until r falls in a whole block of bound values, so the modulo has no bias. For bound 3,
   * r of 2147483646 or 2147483647 makes r - r % 3 + 2 overflow to negative and is drawn again.
   */
  public static int nextRandomBounded(int bound)
  {
    if (bound <= 0) return 0;
    int r;
    do {
      r = nextRandom() & Integer.MAX_VALUE;
    } while (r - (r % bound) + bound - 1 < 0);
    return r % bound;
  }

  /**
   * Maps t in [t0, t1] onto [a, b] with a long product to avoid overflow, truncating toward zero:
   * lerp(0, 100, 0, 200, 50) is 25. t outside the range extrapolates, and equal t0 and t1 give a.
   */
  public static int lerp(int a, int b, int t0, int t1, int t)
  {
    int r = a;
    int delta = b - a;
    int range = t1 - t0;
    if (delta != 0 && range != 0) {
      r += (int)((long)delta * (t - t0) / range);
    }
    return r;
  }

  /**
   * For positive b the result lies in [0, b): floorMod(-1, 411776) is 411775.
   */
  public static int floorMod(int a, int b)
  {
    int r = a % b;
    if (r < 0) r += b;
    return r;
  }

  /**
   * Folds the angle into the first quarter turn with a sign, then interpolates between table
   * entries. Example: 51472, an eighth turn, falls in interval 15 (48255 to 51472) and returns
   * sineTable[16], 46340, about 0.707.
   */
  public static int fixedSin(int a)
  {
    int angle = floorMod(a, 411776);
    int sign = 1;
    if (angle > 205888) {
      angle -= 205888;
      sign = -1;
    }
    if (angle > 102944) {
      angle = 205888 - angle;
    }

    int prev  = 0;
    int prevV = 0;
    for (int i = 0; i < sineSteps; i++) {
      int curr  = 102944 * (i + 1) / sineSteps;
      int curV  = sineTable[i + 1];
      if (angle >= prev && angle <= curr) {
        return lerp(prevV, curV, prev, curr, angle) * sign;
      }
      prev  = curr;
      prevV = curV;
    }
    return 0;
  }

  /**
   * Cosine is the sine a quarter turn later.
   */
  public static int fixedCos(int a)
  {
    return fixedSin(a + 102944);
  }

  /**
   * Returns the angle of the point (x, y) from the positive x axis toward positive y, within a
   * half turn either way, or Integer.MIN_VALUE at the origin. It scans the table for the step
   * where y sin t - x cos t changes sign and interpolates there. Example: x and y of 65536 cross
   * at step 15, giving 54689 + (51472 - 54689) = 51472, an eighth turn.
   */
  public static int fixedAtan2(int x, int y)
  {
    if (x == 0 && y == 0) {
      return Integer.MIN_VALUE;
    }

    int sign = -1;
    int offset = 102944;

    if (x < 0) {
      sign = -sign;
      x = -x;
    }
    if (y < 0) {
      sign = -sign;
      offset = -offset;
      y = -y;
    }

    int prev = fixedMul(y, sineTable[0]) - fixedMul(x, sineTable[sineSteps]);
    for (int i = 0; i < sineSteps; i++) {
      int curr = fixedMul(y, sineTable[1 + i]) - fixedMul(x, sineTable[sineSteps - 1 - i]);
      if (prev <= 0 && curr >= 0) {
        int aStart = offset + sign * 102944 * i / sineSteps;
        int aEnd   = offset + sign * 102944 * (i + 1) / sineSteps;
        return lerp(aStart, aEnd, prev, curr, 0);
      }
      prev = curr;
    }
    return Integer.MIN_VALUE;
  }

  /**
   * Plain frames are read as source x, source y, width, height, anchor x, anchor y and a flag
   * byte. Composites are read as width, height, anchor, part count, two skipped bytes and then
   * triples of x offset, y offset and a byte frame number.
   */
  public static void readSpriteDef(DataInputStream in, int idx) throws IOException
  {
    short defCount = in.readShort();
    int defLen = defCount * 7;
    short[] defs = new short[defLen];
    for (int i = 0; i < defLen; i += 7) {
      defs[i + 5] = in.readShort();
      defs[i + 6] = in.readShort();
      defs[i + 2] = in.readShort();
      defs[i + 3] = in.readShort();
      defs[i] = in.readShort();
      defs[i + 1] = in.readShort();
      defs[i + 4] = in.readByte();
    }
    spriteCount[idx] = defCount;
    spriteDefs[idx] = defs;

    short compCount = in.readShort();
    short partTotal = 0;
    int compLen = compCount * 7;
    int partsLen = 0;
    short[] compDefs = new short[compLen];
    short[][] partRows = new short[compCount][];

    for (int i = 0; i < compLen; i += 7) {
      compDefs[i + 2] = in.readShort();
      compDefs[i + 3] = in.readShort();
      compDefs[i] = in.readShort();
      compDefs[i + 1] = in.readShort();

      short partCount = in.readShort();
      int entryLen = partCount * 3;
      in.readByte();
      in.readByte();
      // Entries 5 and 6 hold the running part range, [start, end), into the flattened part array.
      // These totals are kept in a short.
      compDefs[i + 5] = partTotal;
      partTotal += partCount;
      partsLen += entryLen;
      compDefs[i + 6] = partTotal;

      partRows[i / 7] = new short[entryLen];
      for (int j = 0; j < entryLen; j += 3) {
        partRows[i / 7][j] = in.readShort();
        partRows[i / 7][j + 1] = in.readShort();
        partRows[i / 7][j + 2] = in.readByte();
      }
    }

    short[] parts = new short[partsLen];
    int offset = 0;
    for (int i = 0; i < compCount; i++) {
      if (partRows[i] != null) {
        System.arraycopy(partRows[i], 0, parts, offset, partRows[i].length);
        offset += partRows[i].length;
      }
    }

    compositeDefs[idx] = compDefs;
    compositeParts[idx] = parts;
  }

  /**
   * Reads 55 sprite set definitions from the given stream, then the image list from /Images.bin: a
   * short count and, for each image, a UTF name and an int size. Must run before any frame lookup,
   * drawing or loading.
   */
  public static void loadResources(InputStream is) throws IOException
  {
    System.gc();
    DataInputStream in = new DataInputStream(is);
    refCounts = new byte[55];
    lastUsed  = new int[55];
    images = new Image[55];
    spriteSets = new BmpDecoder[55];
    imageGroups = new Image[3][];
    spriteCount = new short[55];
    spriteDefs = new short[55][];
    groupDefs = new short[3][];
    compositeDefs = new short[55][];
    compositeParts = new short[55][];

    int idx = 0;
    do {
      readSpriteDef(in, idx);
    }
    while (++idx < 55);
    in.close();

    in = new DataInputStream(instance.getClass().getResourceAsStream("/Images.bin"));
    imageNames = new String[in.readShort()];
    imageSizes = new int[imageNames.length];
    imageOrder = new int[imageNames.length];
    for (int i = 0; i < imageNames.length; i++) {
      imageNames[i] = in.readUTF();
      imageSizes[i] = in.readInt();
      imageOrder[i] = i;
    }

    // Order images by size, largest first
    boolean swapped;
    do {
      swapped = false;
      for (int i = 0; i < imageSizes.length - 1; i++) {
        // The strict comparison leaves images of equal size in index order.
        if (imageSizes[imageOrder[i]] < imageSizes[imageOrder[i + 1]]) {
          int tmp = imageOrder[i];
          imageOrder[i] = imageOrder[i + 1];
          imageOrder[i + 1] = tmp;
          swapped = true;
        }
      }
    } while (swapped);
    in.close();
  }

  public final void loadFonts() throws IOException
  {
    // Four fonts, matching the 0 to 3 range getFont accepts.
    Font.loadFonts(getClass().getResourceAsStream("/fnt.all"), 4);
  }

  /**
   * The stream for resourceNames[idx]; returns null if reading the list fails. The int after each
   * name is skipped.
   */
  public static DataInputStream openResource(String listName, int idx)
  {
    if (resourceNames == null) {
      DataInputStream in = new DataInputStream(
              instance.getClass().getResourceAsStream(listName));
      if (in == null) {
        return null;
      }
      try {
        resourceNames = new String[in.readShort()];
        for (int i = 0; i < resourceNames.length; i++) {
          resourceNames[i] = in.readUTF();
          in.readInt();
        }
        in.close();
      }
      catch (Exception e) {
        return null;
      }
    }
    return new DataInputStream(instance.getClass().getResourceAsStream(resourceNames[idx]));
  }

  /**
   * Draws a frame with its anchor at (x, y), doing nothing when it lies outside the clip; all
   * failures are swallowed.
   */
  public static void drawSprite(Surface g, int spriteId, int x, int y)
  {
    try
    {
      int setId = spriteId >> 8;
      boolean isGroup = setId > 55;
      int realId = setId - (isGroup ? 56 : 0);
      int frameId = spriteId & 255;

      int cnt = 0;
      int pos = frameId * 7;
      boolean isPlainFrame = true;
      short[] src = null;

      if (!isGroup) {
        cnt = spriteCount[realId];
        src = spriteDefs[realId];
        isPlainFrame = frameId < cnt;
      }
      else {
        src = groupDefs[realId];
      }

      computeFrameBounds(spriteId, x, y, frameBounds);
      tmpBounds[0] = g.getClipX();
      tmpBounds[1] = g.getClipY();
      tmpBounds[2] = tmpBounds[0] + g.getClipWidth();
      tmpBounds[3] = tmpBounds[1] + g.getClipHeight();

      if (Math.max(frameBounds[0], tmpBounds[0]) >= Math.min(frameBounds[2], tmpBounds[2]) ||
          Math.max(frameBounds[1], tmpBounds[1]) >= Math.min(frameBounds[3], tmpBounds[3])) {
        return;
      }

      if (isPlainFrame) {
        // A PixelSurface gets the decoded sprite set and the active palette; any other surface
        // gets the platform image, or for a group the prebuilt image of that frame.
        if (!(g instanceof PixelSurface)) {
          Image img = isGroup ? imageGroups[realId][frameId] : getImage(realId);
          g.drawImageRegion(img, src[pos + 5], src[pos + 6],
                            frameBounds[2] - frameBounds[0],
                            frameBounds[3] - frameBounds[1],
                            frameBounds[0], frameBounds[1],
                            (src[pos + 4] & 1) != 0,
                            (src[pos + 4] & 2) != 0, null);
          return;
        }
        ((PixelSurface)g).drawBuffer(getSpriteSet(realId),
                                     src[pos + 5], src[pos + 6],
                                     frameBounds[2] - frameBounds[0],
                                     frameBounds[3] - frameBounds[1],
                                     frameBounds[0], frameBounds[1],
                                     (src[pos + 4] & 1) != 0,
                                     (src[pos + 4] & 2) != 0,
                                     paletteIndex == -1 ? null : palettes[paletteIndex]);
        return;
      }

      // Composite frame: draw each part at its offset
      int x0 = frameBounds[0];
      int y0 = frameBounds[1];
      // Composite parts are triples {dx, dy, frame} in compositeParts. Entries 5 and 6 of the
      // composite give the first and end part numbers. Each part is drawn from the same set at the
      // frame's top-left plus its offset.
      pos = frameId - cnt;
      int i = compositeDefs[realId][pos * 7 + 5];
      int partPos = i * 3;
      short[] parts = compositeParts[realId];

      // Parts are drawn by recursive calls, which overwrite frameBounds; x0 and y0 were copied
      // first for that reason.
      for (; i < compositeDefs[realId][pos * 7 + 6]; i++) {
        int dx = parts[partPos++];
        int dy = parts[partPos++];
        drawSprite(g, realId << 8 | parts[partPos++], x0 + dx, y0 + dy);
      }
    }
    catch (Throwable t)
    {
    }
  }

  /**
   * The fill is drawn first so the outline stays on top.
   */
  public static void fillRectOutlined(Surface g, int outlineColor, int fillColor,
                                      int x, int y, int w, int h)
  {
    g.setColor(fillColor);
    g.fillRect(x, y, w, h);
    g.setColor(outlineColor);
    g.drawRect(x, y, w, h);
  }

  /**
   * Builds one image from several sprites drawn at a shared origin and writes its frame record
   * into defs at dstPos. The bounds union starts at the origin, and each leftward or upward
   * extension adds to the anchor. Example: one sprite with bounds -10, -20, 22, 4 gives anchor 10,
   * 20 and size 32 by 24. Returns null when the union is empty in either axis.
   */
  public static Image buildCompositeImage(PixelSurface output, int[] spec, short[] defs, int dstPos)
  {
    defs[dstPos + 5] = 0;
    defs[dstPos + 6] = 0;
    defs[dstPos + 4] = 0;
    defs[dstPos] = 0;
    frameBounds[0] = 0;
    defs[dstPos + 1] = 0;
    frameBounds[1] = 0;
    frameBounds[2] = 0;
    frameBounds[3] = 0;

    // First half of spec holds sprite ids, second half their palette indexes
    int len = spec.length / 2;
    for (int i = 0; i < len; i++) {
      if (-1 != spec[i]) {
        computeFrameBounds(spec[i], 0, 0, tmpBounds);
        defs[dstPos] += Math.max(0, frameBounds[0] - tmpBounds[0]);
        defs[dstPos + 1] += Math.max(0, frameBounds[1] - tmpBounds[1]);
        frameBounds[0] = Math.min(frameBounds[0], tmpBounds[0]);
        frameBounds[1] = Math.min(frameBounds[1], tmpBounds[1]);
        frameBounds[2] = Math.max(frameBounds[2], tmpBounds[2]);
        frameBounds[3] = Math.max(frameBounds[3], tmpBounds[3]);
      }
    }

    defs[dstPos + 2] = (short)Math.max(0, frameBounds[2] - frameBounds[0]);
    defs[dstPos + 3] = (short)Math.max(0, frameBounds[3] - frameBounds[1]);
    if (defs[dstPos + 2] == 0 || defs[dstPos + 3] == 0) {
      return null;
    }

    output.setSize(defs[dstPos + 2], defs[dstPos + 3]);
    for (int i = 0; i < len; i++) {
      if (-1 != spec[i]) {
        // Each sprite is drawn with its own palette, reset to none right after.
        paletteIndex = spec[i + len];
        drawSprite(output, spec[i], defs[dstPos], defs[dstPos + 1]);
        paletteIndex = -1;
      }
    }

    System.gc();
    // The alpha flag keeps transparent pixels of the surface transparent in the image.
    return Image.createRGBImage(output.getPixels(), output.width, output.height, true);
  }

  /**
   * Group ids start at 56, stored at index groupId - 56; the returned base id with the frame
   * number in its low byte addresses each built image.
   */
  public static short buildImageGroup(PixelSurface output, int groupId,
                                      Vector specs, int min, int max)
  {
    short base = (short)(groupId << 8);
    Image[] images = new Image[specs.size()];
    short[] defs = new short[specs.size() * 7];

    System.gc();
    for (int i = 0; i < specs.size(); i++) {
      images[i] = buildCompositeImage(output, (int[])specs.elementAt(i), defs, i * 7);
      instance.onProgress(lerp(min, max, 0, specs.size() - 1, i));
    }

    imageGroups[groupId - 55 - 1] = images;
    groupDefs[groupId - 55 - 1] = defs;
    return base;
  }

  public static void loadPalettes()
  {
    System.gc();
    try {
      // Palette entries are converted to colours with PixelSurface.argb; the sentinel is the
      // colour built from zero red, green and blue.
      int sentinel = PixelSurface.argb(0, 0, 0);
      int[] tmp = new int[256];
      DataInputStream in = new DataInputStream(
              instance.getClass().getResourceAsStream("/Palettes.bin"));
      palettes = new int[in.readShort()][];

      for (int i = 0; i < palettes.length; i++) {
        int len = in.readInt();
        int count = 0;
        for (int j = 0; j < len / 3; j++) {
          tmp[j] = PixelSurface.argb(
                  in.readUnsignedByte(),
                  in.readUnsignedByte(),
                  in.readUnsignedByte()
          );
          // count skips an entry only when both it and the entry before it equal the sentinel; the
          // first count entries of tmp are then kept.
          if (j == 0 || tmp[j - 1] != sentinel || tmp[j] != sentinel) {
            count++;
          }
        }
        palettes[i] = new int[count];
        System.arraycopy(tmp, 0, palettes[i], 0, count);
      }
      in.close();
    }
    catch (Throwable t)
    {
    }
    System.gc();
  }

  public static void loadHumanClips()
  {
    try {
      DataInputStream in = new DataInputStream(
              instance.getClass().getResourceAsStream("/HumanClips.bin"));
      // A leading short and one int before each set are skipped; each set holds 19 short matrices.
      in.readShort();
      clips = new short[15][19][][];
      int i = 0;
      do {
        in.readInt();
        int j = 0;
        do {
          clips[i][j] = readShortMatrix(in);
        }
        while (++j < 19);
      }
      while (++i < 15);
      in.close();
    }
    catch (Throwable t)
    {
    }
    System.gc();
  }

  public static void releaseClips()
  {
    // Dropping the table makes getClips fail until loadHumanClips runs again.
    clips = null;
    System.gc();
  }
}
