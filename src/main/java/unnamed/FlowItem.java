package unnamed;

/**
 * One step of the game's flow: a screen name and its arguments, encoded as the arguments' bytes
 * joined by commas, so a single argument is its own bytes.
 */
public final class FlowItem
{
    public final String name; // Screen名
    private final byte[] args; // 参数
    private int readPos = 0; // 读取位置

    public FlowItem(int type, String name, byte[] args, Object unused)
    {
        this.name = name;
        // Null args are kept as an empty array, so new String(args) always has bytes to read.
        this.args = args == null ? new byte[0] : args;
    }

    /**
     * 按名字建立Flow
     */
    public static final FlowItem byName(String name)
    {
        return new FlowItem(2, name, null, null);
    }

    public static final byte[] encodeArgs(byte[][] parts)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++)
        {
            if (i > 0)
            {
                sb.append(',');
            }
            // Bytes are read in the platform default encoding; a comma inside a part reads back as
            // an extra argument.
            sb.append(new String(parts[i]));
        }
        return sb.toString().getBytes();
    }

    public static final byte[] encodeFlag(boolean flag)
    {
        return (flag ? "1" : "0").getBytes();
    }

    /**
     * 重新从头读取参数
     */
    public final void prepare()
    {
        readPos = 0;
    }

    /**
     * 读取下一个整数参数
     */
    public final int nextInt()
    {
        // For args "3,1": the first call reads 3 and moves readPos to 2, the second reads 1 and
        // moves it to 4. A third call throws.
        String s = new String(args);
        int end = s.indexOf(',', readPos);
        if (end < 0)
        {
            end = s.length();
        }
        int value = Integer.parseInt(s.substring(readPos, end));
        readPos = end + 1;
        return value;
    }

    /**
     * 第一个参数
     */
    public final int getNumber()
    {
        prepare();
        return nextInt();
    }

    /**
     * 第二个参数: 1 is a new game
     */
    public final boolean isNewGame()
    {
        // getNumber() restarts from the first argument, so this always reads the second, whatever
        // was read before.
        getNumber();
        return nextInt() == 1;
    }
}
