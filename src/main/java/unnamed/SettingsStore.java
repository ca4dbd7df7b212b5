/*
 * Keeps settings as string pairs in memory, loaded once by the lazily made single instance and
 * written back only by flush; reads and puts touch only the in-memory table, so changes are lost
 * if flush never runs.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * 设置: the settings and the high-score table, kept in one RMS record between runs.
 */
public final class SettingsStore
{
    private static SettingsStore instance; // 单例
    private Hashtable values = new Hashtable(); // 设置值

    private SettingsStore()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            if (rs.getNumRecords() > 0)
            {
                // Record 1 holds a count followed by that many key/value pairs in writeUTF form,
                // the same layout flush writes.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                int count = in.readInt();
                for (int i = 0; i < count; i++)
                {
                    // A record that ends early throws here, and the catch keeps the pairs read so
                    // far.
                    values.put(in.readUTF(), in.readUTF());
                }
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            // 读不到就从空设置开始
        }
    }

    /**
     * Synchronized so two threads asking at once cannot each build an instance and read the store
     * twice.
     */
    public static final synchronized SettingsStore getInstance()
    {
        if (instance == null)
        {
            instance = new SettingsStore();
        }
        return instance;
    }

    /**
     * Integer.MIN_VALUE when the key is missing
     */
    public final int readInt(String key)
    {
        String value = readString(key);
        // A stored value that is not a decimal integer makes parseInt throw NumberFormatException.
        return value == null ? Integer.MIN_VALUE : Integer.parseInt(value);
    }

    /**
     * null when the key is missing
     */
    public final String readString(String key)
    {
        return (String) values.get(key);
    }

    /**
     * Stored as text, e.g. putInt(k, 3) keeps "3", which readInt parses back to 3.
     */
    public final void putInt(String key, int value)
    {
        putString(key, String.valueOf(value));
    }

    public final void putString(String key, String value)
    {
        values.put(key, value);
    }

    /**
     * 写入RMS
     */
    public final void flush()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.size());
            // Hashtable order is not fixed, but the reader only needs each key followed by its
            // value.
            for (Enumeration keys = values.keys(); keys.hasMoreElements();)
            {
                String key = (String) keys.nextElement();
                out.writeUTF(key);
                out.writeUTF((String) values.get(key));
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            // The first flush adds the record, which gets id 1 in a fresh store; later flushes
            // overwrite that record.
            if (rs.getNumRecords() > 0)
            {
                rs.setRecord(1, data, 0, data.length);
            }
            else
            {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            // 写不了时设置只留在内存里
        }
    }
}
