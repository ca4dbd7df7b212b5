package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 文字框: a text box under a title sprite or in a rectangle, wrapped to its width and scrolled
 * a line at a time, or a list under a title sprite with a cursor row. Screens set it while they
 * load, off the paint thread, so setting and drawing take turns.
 */
public final class ResourceLoader
{
    private MainCanvas canvas;
    private Sprite title; // 标题图片, null for a rectangle
    private int[] rect; // 文字区域 {x, y, w, h}
    private String[] lines; // 折行后的文字
    private String[] items; // 列表项, null when showing text
    private int firstLine; // 第一行可见文字
    public int cursor; // 列表光标

    public ResourceLoader(MainCanvas canvas)
    {
        this.canvas = canvas;
    }

    private Font font()
    {
        return MainCanvas.getFont().font;
    }

    /**
     * 标题下的文字框
     */
    public final synchronized void setLabel(Sprite title, String text)
    {
        // Scroll state goes back to the top first, so a line or cursor from the old content can't
        // point past the new one.
        clear();
        this.items = null;
        this.title = title;
        int top = 20;
        title.setPosition((canvas.getWidth() - title.width) / 2, top);
        int textTop = top + title.height + 4;
        // 10 px margins each side, ending 10 px above the bottom bar. On a 240 wide screen the box
        // is 220 wide, and text wraps at 212 because rows are drawn 4 px in from the left edge.
        rect = new int[] {10, textTop, canvas.getWidth() - 20,
                          canvas.getHeight() - MainCanvas.bottomBar.height - 10 - textTop};
        lines = wrap(text, rect[2] - 8);
    }

    /**
     * 区域里的文字
     */
    public final synchronized void setLabel(int[] rect, String text)
    {
        clear();
        this.items = null;
        this.title = null;
        this.rect = rect;
        lines = wrap(text, rect[2]);
    }

    /**
     * 标题下的列表
     */
    public final synchronized void show(Sprite title, String[] items)
    {
        // The list reuses the titled layout. Empty text wraps to one empty line, and drawing shows
        // the items while they are set.
        setLabel(title, "");
        this.items = items;
    }

    /**
     * 换成另一组列表项, cursor back at the first
     */
    public final synchronized void setLayout(String[] items)
    {
        this.items = items;
        clear();
    }

    /**
     * 上下移动: the list cursor, or the text a line at a time
     */
    public final synchronized void scroll(int delta)
    {
        if (items != null)
        {
            // The cursor is clamped to the items. An empty list still gives 0, because the upper
            // bound of -1 is raised by the max.
            cursor = Math.max(0, Math.min(items.length - 1, cursor + delta));
            int rows = visibleRows();
            // The window moves just enough to keep the cursor row visible.
            if (cursor < firstLine)
            {
                firstLine = cursor;
            }
            else if (cursor >= firstLine + rows)
            {
                firstLine = cursor - rows + 1;
            }
        }
        else if (lines != null)
        {
            // Text stops at the last full page. Text shorter than the box has a negative upper
            // bound, so it stays at 0.
            firstLine = Math.max(0, Math.min(lines.length - visibleRows(), firstLine + delta));
        }
    }

    /**
     * 回到第一行和第一项; the content stays until another is set.
     */
    public final synchronized void clear()
    {
        firstLine = 0;
        cursor = 0;
    }

    private int visibleRows()
    {
        // Never less than one row, so a box lower than the font still scrolls and draws. Example:
        // 53 px high with a 16 px font gives 3 rows.
        return Math.max(1, rect[3] / font().getHeight());
    }

    /**
     * 绘制文字框或列表
     */
    public final synchronized void drawFrame(Graphics g, int color)
    {
        // Nothing has been set yet.
        if (rect == null)
        {
            return;
        }
        if (title != null)
        {
            g.setColor(MainCanvas.backgroundColor);
            // Clears from the title's top to the box's bottom, so old title and text pixels don't
            // show through.
            g.fillRect(rect[0], title.y, rect[2], rect[1] + rect[3] - title.y);
            title.draw(g);
        }
        g.setFont(font());
        String[] rows = items != null ? items : lines;
        int h = font().getHeight();
        int end = Math.min(rows.length, firstLine + visibleRows());
        for (int i = firstLine; i < end; i++)
        {
            int y = rect[1] + (i - firstLine) * h;
            g.setColor(color);
            if (items != null && i == cursor)
            {
                // One pixel less than the row, so the outline stays inside it.
                g.drawRect(rect[0], y, rect[2] - 1, h - 1);
            }
            g.drawString(rows[i], rect[0] + 4, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 一行文字
     */
    public final void drawText(Graphics g, String text, int[] pos)
    {
        g.setFont(font());
        g.setColor(MainCanvas.colors[1]);
        g.drawString(text, pos[0], pos[1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * {宽, 高} of one character
     */
    public final int[] getCharSize()
    {
        // The width of '0' stands for every character.
        return new int[] {font().charWidth('0'), font().getHeight()};
    }

    /**
     * 折行: at the newlines, then between words so each line fits the width.
     */
    private String[] wrap(String text, int width)
    {
        Vector out = new Vector();
        Font f = font();
        int start = 0;
        // "<=" keeps a trailing newline as an empty last line. Empty text gives one empty line.
        while (start <= text.length())
        {
            int nl = text.indexOf('\n', start);
            String para = text.substring(start, nl < 0 ? text.length() : nl);
            String line = "";
            int i = 0;
            while (i < para.length())
            {
                int sp = para.indexOf(' ', i);
                String word = para.substring(i, sp < 0 ? para.length() : sp);
                String joined = line.length() == 0 ? word : line + " " + word;
                // A word wider than the width on an empty line is kept whole on a line of its own
                // rather than split.
                if (f.stringWidth(joined) <= width || line.length() == 0)
                {
                    line = joined;
                }
                else
                {
                    out.addElement(line);
                    line = word;
                }
                i = sp < 0 ? para.length() : sp + 1;
            }
            out.addElement(line);
            if (nl < 0)
            {
                break;
            }
            start = nl + 1;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }
}
