/**
 * Backs a Surface with an int pixel array of width by height for software drawing. Every
 * Graphics-style primitive here does nothing, the clip always reports the full surface at the
 * origin, and only drawBuffer writes pixels, through the decoder.
 */
public final class PixelSurface
extends Surface {
    public int[] pixels;

    public final void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
    }

    public final int getTranslateY() {
        return 0;
    }

    public final void clipRect(int x, int y, int w, int h) {
    }

    public final int getClipHeight() {
        return height;
    }

    public final void fillRect(int x, int y, int w, int h) {
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
    }

    public final int getClipWidth() {
        return width;
    }

    public PixelSurface(int w, int h) {
        super(w, h);
        // retry the allocation after freeing cached resources until it succeeds
        while (true) {
            try {
                this.pixels = new int[width * height];
                return;
            }
            catch (Throwable e) {
                // An allocation failure arrives as an Error, hence the catch of Throwable; the
                // loop keeps retrying for as long as the allocation fails.
                MainCanvas.freeOldestResource();
            }
        }
    }

    public final void translate(int x, int y) {
    }

    public final int getClipY() {
        return 0;
    }

    public final void setColor(int color) {
    }

    public final int getColor() {
        return 0;
    }

    public final void drawString(String string, int x, int y, int anchor) {
    }

    public final int[] getPixels() {
        return this.pixels;
    }

    public final void drawBuffer(BmpDecoder decoder, int x, int y, int w, int h, int srcX, int srcY, boolean flipX, boolean flipY, int[] palette) {
        // srcX - srcX is 0, so the start is x, or x + w - 1 when flipped, and the width is negated
        // to step backwards; the same holds vertically.
        decoder.drawPixels(this.pixels, width, x + (flipX ? w - (srcX - srcX) - 1 : srcX - srcX), y + (flipY ? h - (srcY - srcY) - 1 : srcY - srcY), flipX ? -w : w, flipY ? -h : h, srcX, srcY, palette);
    }

    /**
     * Components must be 0..255 and alpha is always opaque; (255, 128, 0) gives 0xFFFF8000.
     */
    public static int argb(int r, int g, int b) {
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    public final void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
    }

    public final int getClipX() {
        return 0;
    }

    public final void setClip(int x, int y, int w, int h) {
    }

    /**
     * Clears the first w*h pixels without reallocating, so w*h must not exceed the size given to
     * the constructor.
     */
    public final void setSize(int w, int h) {
        this.width = w;
        this.height = h;
        int count = this.width * this.height;
        int index = 0;
        while (index < count) {
            this.pixels[index] = 0;
            ++index;
        }
    }

    public final void drawChars(char[] chars, int offset, int length, int x, int y, int anchor) {
    }

    public final void drawRect(int x, int y, int w, int h) {
    }
}
