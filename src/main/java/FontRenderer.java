/*
 * Draws strings from per-character AnimSet glyphs, shifting the start point by the measured string
 * width and the tallest glyph's height so Graphics anchors are honoured.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font: glyph i draws character 32 + i; characters without a glyph use '?'.
 * Each glyph advances by its width plus one pixel.
 */
public final class FontRenderer {
    private AnimSet[] glyphs;
    private int height;

    public static FontRenderer create(AnimSet[] glyphs) {
        FontRenderer f = new FontRenderer();
        f.glyphs = glyphs;
        // height is the tallest glyph; it is used for every vertical anchor and as stringHeight
        // for any string.
        for (int i = 0; i < glyphs.length; i++)
            f.height = Math.max(f.height, glyphs[i].height);
        return f;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        // A string measuring 20 pixels with HCENTER starts 10 pixels left of x.
        if ((anchor & Graphics.HCENTER) != 0)
            x -= stringWidth(s) / 2;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= stringWidth(s);
        // BASELINE is treated as BOTTOM
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
            y -= height;
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= height / 2;
        for (int i = 0; i < s.length(); i++) {
            AnimSet glyph = glyph(s.charAt(i));
            // Null only when there are 31 or fewer glyphs, so '?' itself has none; such characters
            // are skipped without advancing.
            if (glyph != null) {
                glyph.draw(g, x, y, 0);
                x += glyph.width + 1;
            }
        }
    }

    public int stringWidth(String s) {
        return substringWidth(s, 0, s.length());
    }

    public int stringHeight(String s) {
        return height;
    }

    public int substringWidth(String s, int start, int len) {
        int w = 0;
        // Every glyph counts its one-pixel gap, trailing one included: widths 4 and 5 give 11.
        for (int i = start; i < start + len; i++) {
            AnimSet glyph = glyph(s.charAt(i));
            if (glyph != null)
                w += glyph.width + 1;
        }
        return w;
    }

    private AnimSet glyph(char c) {
        int i = c - 32;
        if (i < 0 || i >= glyphs.length)
            i = '?' - 32;
        return i < glyphs.length ? glyphs[i] : null;
    }
}
