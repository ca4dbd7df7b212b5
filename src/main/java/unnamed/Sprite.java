package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片精灵: an image cut into cols x rows frames of equal size, drawn one frame at a time.
 */
public final class Sprite
{
    private Image image; // 图片
    private int cols; // 列数
    private int frames; // 帧数
    public int x; // 横坐标
    public int y; // 纵坐标
    public int width; // 一帧的宽
    public int height; // 一帧的高
    public int frame; // 当前帧
    public boolean mirrored; // 是否水平翻转

    private Sprite(Image image, int cols, int rows)
    {
        this.image = image;
        this.cols = cols;
        this.frames = cols * rows;
        // Integer division, so leftover pixels are never drawn. Example: a 100x32 image with 3
        // columns and 1 row gives 33x32 frames.
        this.width = image.getWidth() / cols;
        this.height = image.getHeight() / rows;
    }

    /**
     * 读取单帧图片
     */
    public static final Sprite load(String name)
    {
        return load(name, 1, 1);
    }

    /**
     * Reads the image from the jar's root; a missing image throws, as the game cannot go on
     * without its art.
     */
    public static final Sprite load(String name, int cols, int rows)
    {
        try
        {
            return new Sprite(Image.createImage("/" + name), cols, rows);
        }
        catch (IOException e)
        {
            // Turned unchecked with the image name, so callers declare nothing.
            throw new RuntimeException(name);
        }
    }

    public final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public final void setFrame(int frame)
    {
        this.frame = frame;
    }

    /**
     * 前进一帧, wrapping to the first frame after the last.
     */
    public final void nextFrame()
    {
        // Example: with 6 frames, frame 5 goes to 0.
        frame = (frame + 1) % frames;
    }

    public final int frameCount()
    {
        return frames;
    }

    public final void setMirrored(boolean mirrored)
    {
        this.mirrored = mirrored;
    }

    /**
     * 绘制当前帧
     */
    public final void draw(Graphics g)
    {
        // Frame to cell: column frame % cols, row frame / cols. With 3 columns, frame 4 is column
        // 1, row 1, read from (width, height). Mirroring flips inside the frame; x and y stay its
        // top-left.
        g.drawRegion(image, (frame % cols) * width, (frame / cols) * height, width, height,
                     mirrored ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0, x, y,
                     Graphics.TOP | Graphics.LEFT);
    }

    public final void release()
    {
        // Drops this sprite's reference to the image.
        image = null;
    }

    public static final void releaseAll(Sprite[] sprites)
    {
        for (int i = 0; i < sprites.length; i++)
        {
            if (sprites[i] != null)
            {
                sprites[i].release();
                // Slots are nulled and null slots skipped, so a second call does nothing.
                sprites[i] = null;
            }
        }
    }

    /**
     * 设置绘制颜色
     */
    public static final void fillColor(Graphics g, int color)
    {
        g.setColor(color);
    }
}
