package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 字体: the font the text box and the lists are drawn with.
 */
public final class FontSet
{
    public Font font = Font.getDefaultFont(); // 当前字体

    public FontSet(SaveStore store)
    {
    }

    public final void setFont(Font font)
    {
        this.font = font;
    }

    /**
     * The font code stored as text (CW).
     */
    public final int parseCode(String code)
    {
        // Decimal text only; anything else throws NumberFormatException.
        return Integer.parseInt(code);
    }
}
