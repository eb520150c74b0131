/*
 * Decodes a palette-indexed bitmap from a little-endian stream into one byte per pixel plus an int
 * palette, and copies rectangles of it into an int pixel buffer. load builds a decoder and calls
 * readBitmap, which fills pixels, palette, rowStride, paletteSize and transparentIndex. drawPixels
 * reads those fields, so readBitmap must run first. Pixel bytes equal to transparentIndex are
 * skipped, and the target keeps its value there.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class BmpDecoder {

  public static final int transparentColor = PixelSurface.argb(255, 0, 255);
  public byte[] pixels;
  public int[] palette;
  public int rowStride;
  public int paletteSize;
  /**
   * Set to the last palette entry equal to transparentColor. If no entry matches it stays 0, and
   * drawPixels then skips index 0.
   */
  public int transparentIndex;

  /**
   * Low byte first: the bytes 0x34 then 0x12 give 0x1234.
   */
  public static int readShortLE(DataInputStream in) throws IOException {
    return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
  }

  /**
   * Copies |spanX| by |spanY| source pixels from (startX, startY) to (destX, destY), mapping each
   * byte through pal, or through the decoder's own palette when pal is null. A negative span walks
   * the source backwards while the destination still moves right and down. So spanX = -5 mirrors
   * five pixels of a row, and a negative spanY flips the rows.
   */
  public final void drawPixels(int[] target, int stride, int startX, int startY, int spanX, int spanY, int destX, int destY, int[] pal) {
    if (pal == null) {
      pal = palette;
    }
    int stepX = spanX > 0 ? 1 : -1;
    int stepY = spanY > 0 ? 1 : -1;
    int srcStep = stepY * rowStride;
    int srcPos = (startY * rowStride) + startX;
    int destPos = (destY * stride) + destX;
    int endY = startY + spanY;
    while (startY != endY) {
      int srcPix = srcPos;
      int destPix = destPos;
      int srcEnd = srcPos + spanX;
      // For spanX = 19 this gives two groups of eight and three leftover pixels. For a negative
      // spanX the shift gives a negative count, so mirrored rows skip the unrolled loop and run
      // entirely in the loop below.
      int groups = spanX >> 3;
      // unrolled: eight pixels per pass, the rest below
      for (; groups > 0; groups--) {
        if ((pixels[srcPix] & 0xff) != transparentIndex) {
          // pixels holds signed bytes; masked, an index of 128 or more addresses the palette.
          target[destPix] = pal[pixels[srcPix] & 0xff];
        }
        srcPix += stepX;
        destPix++;
        if ((pixels[srcPix] & 0xff) != transparentIndex) {
          target[destPix] = pal[pixels[srcPix] & 0xff];
        }
        srcPix += stepX;
        destPix++;
        if ((pixels[srcPix] & 0xff) != transparentIndex) {
          target[destPix] = pal[pixels[srcPix] & 0xff];
        }
        srcPix += stepX;
        destPix++;
        if ((pixels[srcPix] & 0xff) != transparentIndex) {
          target[destPix] = pal[pixels[srcPix] & 0xff];
        }
        srcPix += stepX;
        destPix++;
        if ((pixels[srcPix] & 0xff) != transparentIndex) {
          target[destPix] = pal[pixels[srcPix] & 0xff];
        }
        srcPix += stepX;
        destPix++;
        if ((pixels[srcPix] & 0xff) != transparentIndex) {
          target[destPix] = pal[pixels[srcPix] & 0xff];
        }
        srcPix += stepX;
        destPix++;
        if ((pixels[srcPix] & 0xff) != transparentIndex) {
          target[destPix] = pal[pixels[srcPix] & 0xff];
        }
        srcPix += stepX;
        destPix++;
        if ((pixels[srcPix] & 0xff) != transparentIndex) {
          target[destPix] = pal[pixels[srcPix] & 0xff];
        }
        srcPix += stepX;
        destPix++;
      }
      // Ends when srcPix equals srcEnd exactly. This holds because srcPix moves by stepX, which
      // has the sign of spanX.
      while (srcPix != srcEnd) {
        if ((pixels[srcPix] & 0xff) != transparentIndex) {
          target[destPix] = pal[pixels[srcPix] & 0xff];
        }
        srcPix += stepX;
        destPix++;
      }
      // srcStep is negative when spanY is, so the source moves up a row while the destination
      // moves down one.
      srcPos += srcStep;
      destPos += stride;
      startY += stepY;
    }
  }

  /**
   * Reads the 14-byte file header and 40 bytes of the info header. It keeps the file size, pixel
   * offset, header size, height, bit depth and used-colour count. The width is read and dropped,
   * because rowStride is derived from the data size instead.
   */
  public final void readBitmap(DataInputStream in) throws IOException {
    readShortLE(in);
    int fileSize = readIntLE(in);
    readShortLE(in);
    readShortLE(in);
    int pixelOffset = readIntLE(in);
    int headerSize = readIntLE(in);
    readIntLE(in);
    int height = readIntLE(in);
    readShortLE(in);
    int bitsPerPixel = readShortLE(in);
    readIntLE(in);
    readIntLE(in);
    readIntLE(in);
    readIntLE(in);
    int colorsUsed = readIntLE(in);
    readIntLE(in);
    // Skips whatever part of the info header lies beyond the 40 bytes already read: a 124-byte
    // header gives 14 + 124 - 54 = 84 bytes.
    in.skip(14 // BITMAP_FILE_HEADER_SIZE
        + headerSize - 54);

    // A colour count of zero means the full table for the bit depth: 8 bits gives 1 << 8 = 256
    // entries. Each entry is stored as blue, green, red and a discarded fourth byte.
    paletteSize = colorsUsed == 0 ? 1 << bitsPerPixel : colorsUsed;
    palette = new int[paletteSize];
    for (int i = 0; i < paletteSize; i++) {
      int blue = in.readUnsignedByte();
      int green = in.readUnsignedByte();
      int red = in.readUnsignedByte();
      in.readUnsignedByte();
      palette[i] = PixelSurface.argb(red, green, blue);
      if (palette[i] == transparentColor) {
        transparentIndex = i;
      }
    }

    int dataLen = fileSize - pixelOffset;
    pixels = new byte[dataLen + 8];
    // The row width comes from the data length and includes any row padding: 4096 data bytes over
    // a height of 64 give a stride of 64.
    rowStride = dataLen / height;
    // rows are stored bottom-up
    for (int i = (rowStride * height) - rowStride; i >= 0; i -= rowStride) {
      // The first row read lands at the last row's offset, so pixels ends up with the top row
      // first.
      in.readFully(pixels, i, rowStride);
    }
    // Consumes the remainder left by the integer division: 4100 bytes over 64 rows leave 4100 - 64
    // * 64 = 4 bytes.
    in.skip(dataLen - (rowStride * height));
  }

  public static BmpDecoder load(DataInputStream in) throws IOException {
    BmpDecoder bmp = new BmpDecoder();
    bmp.readBitmap(in);
    return bmp;
  }

  /**
   * Little-endian. The fourth byte lands in the sign bit, so a top byte of 0x80 or more gives a
   * negative int.
   */
  public static int readIntLE(DataInputStream in) throws IOException {
    return in.readUnsignedByte() | (in.readUnsignedByte() << 8) | (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 24);
  }
}
