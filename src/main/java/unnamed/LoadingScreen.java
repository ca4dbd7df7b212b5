/*
 * Draws the loading overlay: a background, a centred title, a blinking subtitle under it, and a
 * progress fill drawn with the title's second frame. MainCanvas points pendingScreen at the screen
 * being opened. Each paint reads that screen's getResult as a percentage. The reference is dropped
 * once the result reaches 100 or the screen's state goes above 3, and the fill is then drawn full.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 加载Screen
 */
public final class LoadingScreen extends GameScreen
{
    private Sprite background; // 背景图片
    private Sprite title; // 读取的标题图片
    private Sprite subtitle; // 字幕
    /**
     * Counts 4, 3, 2, 1, 0, 4 and so on, one step per paint. The subtitle advances a frame once
     * every five paints.
     */
    private int pulseCounter = 5; // Counter
    public ResultSource pendingScreen; // 将要显示的Screen

    LoadingScreen(MainCanvas mainCanvas)
    {
        super("Loading");
        //导入背景图片
        background = Sprite.load("005.jpg");
        background.setPosition(0, 0);
        //导入读取的标题图片
        title =
            Sprite.load(
                "038.png", 2, 1
            ); // 加载进度指示标题
        subtitle =
            Sprite.load(
                "039.png", 1, 2
            ); // 加载字幕
    }

    public final void load()
    {
    }

    /**
     * 绘制本Screen
     */
    public final void paint(Graphics g)
    {
        background.draw(g); // 绘制背景
        // 标题动画
        title.setFrame(0);
        title.setPosition(
            (getWidth() - title.width) / 2,
            (getHeight() - title.height) / 2
        );
        title.draw(g);
        // 字幕动画
        subtitle.setPosition(
            (getWidth() - subtitle.width) / 2,
            title.y + title.height + 5
        );
        // Decrements modulo 5 without going negative: from 0, (0+5-1)%5 is 4, so the frame
        // advances on each wrap. The start value 5 gives (5+4)%5 = 4, so the first paint also
        // advances.
        pulseCounter =
            (pulseCounter + 5 - 1) %
            5;
        if (pulseCounter >= 4)
        {
            subtitle.nextFrame(); // 前进帧
        }
        subtitle.draw(g); // 绘制当前帧
        int progress = 0;
        // 是否有该显示的Screen
        if (pendingScreen != null)
        {
            // The value read here is drawn even when the reference is cleared below, so that paint
            // still shows this progress. Later paints draw the full fill.
            progress = pendingScreen.getResult(); // 该Screen的进度
            if (progress >= 100) // 如果达到100
            {
                pendingScreen = null; // 清空
            }
            else if (pendingScreen instanceof GameScreen
                     && ((GameScreen)
                         pendingScreen).state > 3)
            {
                pendingScreen = null; // 置空
            }
            // 绘制进度指示标题
            drawProgress(g, progress); // 绘制加载条
            return;
        }
        drawProgress(g, 100); // 绘制加载条
    }

    /**
     * 绘制指定进度
     */
    private void drawProgress(Graphics g, int progress)
    {
        // The fill grows upward from the bottom. For a 40-pixel title at 25%, 40*75/100 = 30 rows
        // are hidden, so only the bottom 10 rows of frame 1 cover frame 0.
        int yOffset =
            (title.height * (100 - progress)) /
            100; // 纵向偏移
        title.setFrame(1);
        g.setClip(
            title.x, title.y + yOffset, title.width,
            title.height - yOffset
        );
        title.draw(g);
        // Restores a full-screen clip so later drawing this frame is not cut to the title area.
        g.setClip(0, 0, getWidth(), getHeight());
    }

    public final void update()
    {

    }
}
