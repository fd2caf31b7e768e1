import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A block of word-wrapped text drawn with a FontRenderer.
 */
public final class ScoreBoard {
    // widest laid-out line
    public int width;
    private FontRenderer font;
    private String[] lines = new String[0];

    // The screen it draws for; the text block needs nothing from it.
    public ScoreBoard(BaseCanvas owner) {
    }

    // Breaks at '\n' and wraps at spaces; a word wider than maxWidth gets a line of its own.
    public void setText(FontRenderer f, String text, int maxWidth) {
        font = f;
        width = 0;
        Vector v = new Vector();
        int n = text.length();
        int start = 0;
        while (start <= n) {
            int nl = text.indexOf('\n', start);
            if (nl < 0)
                nl = n;
            // the current line is text[lineStart, lineEnd)
            int lineStart = -1;
            int lineEnd = start;
            int i = start;
            while (i < nl) {
                int sp = text.indexOf(' ', i);
                if (sp < 0 || sp > nl)
                    sp = nl;
                if (sp > i) {
                    if (lineStart < 0) {
                        lineStart = i;
                    } else if (f.substringWidth(text, lineStart, sp - lineStart) > maxWidth) {
                        addLine(v, text.substring(lineStart, lineEnd));
                        lineStart = i;
                    }
                    lineEnd = sp;
                }
                i = sp + 1;
            }
            addLine(v, lineStart < 0 ? "" : text.substring(lineStart, lineEnd));
            start = nl + 1;
        }
        lines = new String[v.size()];
        v.copyInto(lines);
    }

    private void addLine(Vector v, String line) {
        v.addElement(line);
        width = Math.max(width, font.stringWidth(line));
    }

    // x is the left edge of the block; lines are centred within width when anchor has HCENTER.
    public void draw(Graphics g, int x, int y, int anchor) {
        int lineHeight = getLineHeight();
        for (int i = 0; i < lines.length; i++) {
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0)
                lx += (width - font.stringWidth(lines[i])) / 2;
            font.drawString(g, lines[i], lx, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    public int getLineHeight() {
        return font == null ? 0 : font.stringHeight("") + 2;
    }

    public int getLineCount() {
        return lines.length;
    }
}
