/*
 * Wraps an MIDP Graphics so that drawing calls can go either to the screen or, in PixelSurface, to
 * a pixel array. Shapes, clip and colour pass straight to the Graphics given by setGraphics, which
 * must be called before drawing and is dropped by releaseGraphics. Text is drawn by the Font, with
 * anchors and clipping resolved in drawChars.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Surface {
    public int clampedHeight;
    public int clampedWidth;
    public int width;
    public int clampedX;
    public int clampedY;
    public int height;
    public Graphics graphics;
    /**
     * Starts as Font.getDefault() and is replaced through setFont.
     */
    public Font font;

    public void drawRect(int x, int y, int w, int h) {
        this.graphics.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public int getClipWidth() {
        return this.graphics.getClipWidth();
    }

    public int getClipY() {
        return this.graphics.getClipY();
    }

    public void drawString(String text, int x, int y, int anchor) {
        this.drawChars(text.toCharArray(), 0, text.length(), x, y, anchor);
    }

    public final void drawImageRegion(Image image, int srcX, int srcY, int w, int h, int destX, int destY, boolean flipX, boolean flipY, int[] palette) {
        // The transform is MIRROR (2), ROT180 (3) or MIRROR_ROT180 (1), so both flips together
        // rotate 180 degrees.
        this.graphics.drawRegion(image, srcX, srcY, w, h, (flipX ? 2 : 0) ^ (flipY ? 1 : 0), destX, destY, Graphics.TOP | Graphics.LEFT);
    }

    public final void setGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public int getClipX() {
        return this.graphics.getClipX();
    }

    public void setClip(int x, int y, int w, int h) {
        this.graphics.setClip(x, y, w, h);
    }

    /**
     * Text is drawn by the font, not by Graphics, so anchors are resolved here; BASELINE is
     * treated as BOTTOM.
     */
    public void drawChars(char[] chars, int offset, int length, int x, int y, int anchor) {
        int sum = this.font.sumWidths(chars, offset, length);
        int lineHeight = this.font.getGlyphHeight();
        // RIGHT is checked before HCENTER, so RIGHT wins when both are set.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= sum;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= sum / 2;
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= lineHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight / 2;
        }
        // clip the text box against the current clip rectangle
        this.clampedX = Math.max(this.getClipX(), x);
        this.clampedY = Math.max(this.getClipY(), y);
        this.clampedWidth = Math.min(this.getClipX() + this.getClipWidth(), x + sum) - this.clampedX;
        this.clampedHeight = Math.min(this.getClipY() + this.getClipHeight(), y + lineHeight) - this.clampedY;
        // The offsets clampedX - x and clampedY - y tell the font how far into the text box the
        // visible part starts. For 40-wide text anchored HCENTER|BOTTOM at (100, 50) with glyph
        // height 10, the box is at (80, 40). A clip of x 0..90 then leaves width 10, with offsets
        // of 0. The clamped fields keep these values after the call.
        this.font.drawText(this, chars, offset, length, this.clampedX - x, this.clampedY - y, this.clampedWidth, this.clampedHeight, this.clampedX, this.clampedY);
    }

    public int getTranslateY() {
        return this.graphics.getTranslateY();
    }

    public void clipRect(int x, int y, int w, int h) {
        this.graphics.clipRect(x, y, w, h);
    }

    public int getClipHeight() {
        return this.graphics.getClipHeight();
    }

    public void fillRect(int x, int y, int w, int h) {
        this.graphics.fillRect(x, y, w, h);
    }

    /**
     * Only the size and font are set here; there is no Graphics until setGraphics is called.
     */
    public Surface(int w, int h) {
        this.width = w;
        this.height = h;
        this.font = Font.getDefault();
    }

    public void translate(int x, int y) {
        this.graphics.translate(x, y);
    }

    public void setColor(int color) {
        this.graphics.setColor(color);
    }

    public int getColor() {
        return this.graphics.getColor();
    }

    public final void setFont(Font font) {
        this.font = font;
    }

    public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        this.graphics.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    public final void releaseGraphics() {
        this.graphics = null;
    }

    public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        this.graphics.fillRoundRect(x, y, w, h, arcW, arcH);
    }
}
