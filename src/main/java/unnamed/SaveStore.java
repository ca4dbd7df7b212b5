/*
 * Loads a UTF-8 text resource from the jar into a key/value table and answers lookups from it;
 * readString gives null until open has loaded the key, and close empties the table.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * 字串数据: the game's strings, kept in the jar as /strings/NAME.txt (the unnamed store is
 * main.txt), one KEY=value a line in UTF-8.
 */
public final class SaveStore
{
    private Hashtable values = new Hashtable(); // 当前打开的字串

    public SaveStore(int version)
    {
    }

    /**
     * 打开指定名字的字串数据
     */
    public final void open(String name) throws IOException
    {
        // An empty name selects main.txt, and a missing resource, returned as null, becomes an
        // IOException carrying the name.
        InputStream in = getClass().getResourceAsStream(
            "/strings/" + (name.length() == 0 ? "main" : name) + ".txt");
        if (in == null)
        {
            throw new IOException(name);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int n;
        try
        {
            while ((n = in.read(buffer)) > 0)
            {
                bytes.write(buffer, 0, n);
            }
        }
        finally
        {
            in.close();
        }
        String data = new String(bytes.toByteArray(), "UTF-8");
        int start = 0;
        while (start < data.length())
        {
            int end = data.indexOf('\n', start);
            if (end < 0)
            {
                end = data.length();
            }
            String line = data.substring(start, end);
            // The key ends at the first '=', so values may hold '='; lines without one or starting
            // with it are skipped, and trim drops a trailing carriage return.
            int eq = line.indexOf('=');
            if (eq > 0)
            {
                // Keys from earlier opens stay until close, and a repeated key keeps the later
                // value.
                values.put(line.substring(0, eq), line.substring(eq + 1).trim());
            }
            start = end + 1;
        }
    }

    /**
     * 读取字串, null when the key is missing
     */
    public final String readString(String key)
    {
        return (String) values.get(key);
    }

    public final void close()
    {
        values.clear();
    }
}
