/*
 * Shows one text page under a title sprite. load builds the text and hands both to the shared
 * renderer: the score table in mode 0, otherwise the save store's HELP or ABOUT string. paint only
 * clears the screen and draws the renderer's frame. Key codes -1 and -2 scroll it, and the left
 * soft key returns to the Main Menu flow. getResult reports load progress as 0, 50 or 100.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 分数和说明Screen ("ScoreAbout"): mode 0 the high-score table, 1 help, 2 about.
 */
public final class MenuState extends GameScreen implements ResultSource
{
    /**
     * The table row just entered, marked in mode 0; -1 marks none.
     */
    public static int scoreIndex = -1;
    public static int lastSelection = -1;
    private final int mode; // 显示内容
    private int result = 0; // 读取进度
    private Sprite title; // 标题图片

    public MenuState(String name, int mode)
    {
        // The current time is appended so instances made at different milliseconds get distinct
        // ids, since BaseCanvas.find returns the first match.
        super(name + System.currentTimeMillis());
        this.mode = mode;
    }

    public final void load()
    {
        title = Sprite.load(MainCanvas.titlesImage, 1, 5);
        title.setFrame(1);
        result = 50;
        String text = "";
        if (mode == 0)
        {
            for (int i = 0; i < MainCanvas.scores.length; i++)
            {
                // Row i is numbered i + 1, and lines join with newlines. With scoreIndex 0, the
                // first line reads "> 1. " followed by the name and the score.
                text += (i > 0 ? "\n" : "") + (i == scoreIndex ? "> " : "") + (i + 1) + ". "
                        + MainCanvas.scores[i][0] + " " + MainCanvas.scores[i][1];
            }
        }
        else
        {
            SaveStore ss = canvas.midlet.saveStore;
            try
            {
                ss.open("");
                text = MainCanvas.replaceLineBreaks(ss.readString(mode == 1 ? "HELP" : "ABOUT"));
            }
            catch (IOException e)
            {
            }
            finally
            {
                // The store closes whether or not the read succeeded, and a failed read leaves the
                // text empty.
                ss.close();
            }
        }
        MainCanvas.getRenderer().setLabel(title, text);
        result = 100;
    }

    public final void unload()
    {
        title.release();
        title = null;
        MainCanvas.getRenderer().clear();
    }

    public final void paint(Graphics g)
    {
        g.setColor(MainCanvas.backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        MainCanvas.getRenderer().drawFrame(g, MainCanvas.colors[1]);
    }

    public final void handleKey(int keyCode, long time)
    {
        if (keyCode == -1)
        {
            MainCanvas.getRenderer().scroll(-1);
        }
        else if (keyCode == -2)
        {
            MainCanvas.getRenderer().scroll(1);
        }
    }

    /**
     * The left soft key goes back to the Main Menu.
     */
    public final void handleCommand(int softKey, String label)
    {
        if (softKey == -6 && MainCanvas.imagePath1.equals(label))
        {
            ((MainCanvas) canvas).runFlowItem(FlowItem.byName("Main Menu"), this);
        }
    }

    public final int getResult()
    {
        return result;
    }
}
