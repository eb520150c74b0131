/*
 * Holds per-character offsets and widths for a bitmap font sheet, and draws text by copying glyph
 * regions out of a coloured copy of that sheet. loadFonts reads each font's metrics from one
 * shared stream and pairs them with a sheet image. That image goes into slot 0 with white as its
 * reference colour. getImageFor fills slots 1 to 4 with tinted copies when they are needed.
 * Characters are looked up by their low byte, so every lookup needs charCount to be greater than
 * that byte value.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class Font {

  public short[] charWidths;
  public short[] charOffsets;
  public int height;
  public Image[] images = new Image[5];
  public int[] colors = new int[5];
  public static Font[] instances;

  /**
   * Picks the cached image whose tint has the smallest summed difference in red, green and blue.
   * When even that difference exceeds 128 and a slot is free, it tints a new copy. Asking for
   * 0xff0000 against white gives 0 + 255 + 255 = 510, so a new slot is used; asking for 0xf0f0f0
   * gives 45, so white is reused.
   */
  public final Image getImageFor(int color) {
    int index = 0;
    int minDiff = Integer.MAX_VALUE;
    int i = 0;
    // Stops at the first empty slot, which leaves i pointing at the slot a new tint would take.
    for (; i < 5 && images[i] != null; i++) {

      int tint = colors[i];
      int diff = Math.abs(((color >> 16) & 0xff) - ((tint >> 16) & 0xff))
          + Math.abs(((color >> 8) & 0xff) - ((tint >> 8) & 0xff))
          + Math.abs((color & 0xff) - (tint & 0xff));
      if (diff < minDiff) {
        minDiff = diff;
        index = i;
      }
      
    }
    // no cached tint is close enough: create one in a free slot
    if (minDiff > 128 && i < 5) {
      colors[i] = color;
      // If tinting throws, index keeps pointing at the closest cached image.
      try {
        images[i] = createTinted(color);
        index = i;
      } catch (Throwable t) {
      }
    }
    return images[index];
  }

  public Font(DataInputStream dis) throws IOException {
    readMetrics(dis);
  }

  /**
   * Starts from the untinted sheet in slot 0. Every pixel with non-zero alpha becomes the opaque
   * colour and fully transparent pixels stay as they are, so partly transparent edges turn solid.
   */
  public final Image createTinted(int color) {
    color |= 0xff000000;
    Image src = images[0];
    int w = src.getWidth();
    int h = src.getHeight();
    int[] pixels = new int[w * h];
    src.getRGB(pixels, 0, w, 0, 0, w, h);
    for (int i = w * h - 1; i >= 0; i--) {
      if ((pixels[i] & 0xff000000) != 0) {
        pixels[i] = color;
      }
    }
    return Image.createRGBImage(pixels, w, h, true);
  }

  public final int getGlyphHeight() {
    return height;
  }

  public static Font getDefault() {
    return instances[0];
  }

  /**
   * Each character record is 13 bytes. Only the first short, kept as the offset, and the third
   * short, kept as the width, are stored. One trailing short ends the block.
   */
  public final void readMetrics(DataInputStream dis) throws IOException {
    int charCount = dis.readShort();
    charWidths = new short[charCount];
    charOffsets = new short[charCount];
    for (int i = 0; i < charCount; i++) {
      charOffsets[i] = dis.readShort();
      dis.readShort();
      charWidths[i] = dis.readShort();
      dis.readShort();
      dis.readShort();
      dis.readShort();
      dis.readByte();
    }
    dis.readShort();
  }

  public final int getCharWidth(char ch) {
    return charWidths[ch & 0xff];
  }

  public final int sumWidths(char[] str, int offset, int len) {
    int width = 0;
    for (int i = offset; i < offset + len; i++) {
      width += charWidths[str[i] & 0xff];
    }
    return width;
  }

  public final int measure(String str) {
    return measureRange(str, 0, str.length());
  }

  public final int measureRange(String str, int offset, int len) {
    return sumWidths(str.toCharArray(), offset, len);
  }

  /**
   * Clip coordinates are relative to the text's own origin. Rows 0 to height are intersected with
   * clipY to clipY + clipH, and each glyph's span with clipX to clipX + clipW. A glyph at cursor
   * 10 with width 6 and clipX 12 draws 4 columns taken from glyphX + 2. The drawing position x
   * advances only by the width actually drawn.
   */
  public final void drawText(Surface g, char[] str, int offset, int len, int clipX, int clipY, int clipW, int clipH, int x, int y) {
    int top = 0;
    int bottom = top + height;
    int winTop = clipY;
    int winBottom = winTop + clipH;
    int drawTop = Math.max(top, winTop);
    int drawBottom = Math.min(bottom, winBottom);
    int visibleHeight = drawBottom - drawTop;
    if (visibleHeight <= 0) {
      return;
    }
    Image img = getImageFor(g.getColor());
    int cursor = 0;
    for (int i = 0; i < len; i++) {
      int c = str[offset + i] & 0xff;
      int glyphX = charOffsets[c];
      int glyphW = charWidths[c];
      int visLeft = Math.max(cursor, clipX);
      int visRight = Math.min(cursor + glyphW, clipX + clipW);
      int visW = visRight - visLeft;
      if (visW > 0) {
        int drawX = x + (visLeft - cursor);
        g.drawImageRegion(img, glyphX + drawX - x, drawTop, visW, visibleHeight, x, y, false, false, null);
        x += visW;
      }
      cursor += charWidths[c];
    }

  }

  public static void loadFonts(InputStream in, int count) throws IOException {
    DataInputStream dis = new DataInputStream(in);
    instances = new Font[count];
    for (int i = 0; i < count; i++) {
      Font font = instances[i] = new Font(dis);
      // Sheet i is the resource /Font<i>.png and is paired with the i-th metrics block in stream
      // order.
      InputStream png = MainCanvas.instance.getClass().getResourceAsStream(new StringBuffer().append("/Font").append(i).append(".png").toString());
      font.images[0] = Image.createImage(png);
      png.close();
      font.colors[0] = 0xffffff;
      font.height = font.images[0].getHeight();
    }
    in.close();
  }

}
