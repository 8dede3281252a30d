import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Paged text: "/n" breaks a line and long lines wrap by character at the panel's width. A page is
 * the panel's height.
 */
public class TextPanel {
    private int width;
    private int height;
    private Font font;
    private String text;
    private Vector lines;

    public TextPanel() {
        this.font = Font.getDefaultFont();
        this.text = "";
        this.lines = new Vector();
    }

    public void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
        this.wrap();
    }

    public void setFont(final Font font) {
        this.font = font;
        this.wrap();
    }

    public void setText(final String text) {
        this.text = text;
        this.wrap();
    }

    private void wrap() {
        this.lines.removeAllElements();
        int start = 0;
        while (start <= this.text.length()) {
            int end = this.text.indexOf("/n", start);
            if (end < 0) {
                end = this.text.length();
            }
            final String paragraph = this.text.substring(start, end);
            int lineStart = 0;
            for (int i = 1; i <= paragraph.length(); ++i) {
                if (i > lineStart + 1 && this.font.substringWidth(paragraph, lineStart, i - lineStart) > this.width) {
                    this.lines.addElement(paragraph.substring(lineStart, i - 1));
                    lineStart = i - 1;
                }
            }
            this.lines.addElement(paragraph.substring(lineStart));
            start = end + 2;
        }
    }

    private int linesPerPage() {
        return Math.max(1, this.height / this.font.getHeight());
    }

    public int pageCount() {
        return Math.max(1, (this.lines.size() + this.linesPerPage() - 1) / this.linesPerPage());
    }

    /**
     * Draws page selected at x, y, clipped to the panel, and gives the caller its clip back. While
     * a page move is under way the text stands focusStep / focusSteps of a page beyond it: toward
     * the next page in focusMode 0, toward the previous one in focusMode 2. A text of one page
     * stands still, whatever page the caller's scroll state names.
     */
    public void draw(final Graphics g, final int x, final int y, final int color, final int background, final int selected, final int focusIndex, final int focusStep, final int focusSteps, final int focusMode, final boolean flag1, final boolean flag2) {
        final int pageHeight = this.linesPerPage() * this.font.getHeight();
        int top = 0;
        if (this.pageCount() > 1) {
            top = selected * pageHeight;
            if (focusSteps > 0) {
                top += (focusMode == 2 ? -1 : 1) * focusStep * pageHeight / focusSteps;
            }
        }
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        g.clipRect(x, y, this.width, pageHeight);
        g.setFont(this.font);
        g.setColor(color);
        for (int i = 0; i < this.lines.size(); ++i) {
            g.drawString((String)this.lines.elementAt(i), x, y + i * this.font.getHeight() - top, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
