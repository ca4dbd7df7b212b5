/*
 * Caches one prefetched MMAPI Player per resource name, so repeat plays reuse it; play starts a
 * sound with a loop count and volume, pause stops all of them, and stop also closes and forgets
 * them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 声音播放: one Player per sound file of the jar, kept until stop().
 */
public final class SoundPlayer
{
    private Hashtable players = new Hashtable(); // 文件名 -> Player

    /**
     * 读取声音文件
     */
    public final Player getPlayer(String name) throws Exception
    {
        Player player = (Player) players.get(name);
        if (player == null)
        {
            // Names ending in .mid play as MIDI; any other name is taken as WAV.
            String type = name.endsWith(".mid") ? "audio/midi" : "audio/x-wav";
            player = Manager.createPlayer(getClass().getResourceAsStream("/" + name), type);
            // Prefetching on first use moves the loading cost ahead of the first start.
            player.prefetch();
            players.put(name, player);
        }
        return player;
    }

    /**
     * 播放: repeat is the number of plays, -1 for ever; nothing plays when sound is off.
     */
    public final void play(String name, boolean enabled, int volume, int repeat)
    {
        if (!enabled)
        {
            return;
        }
        try
        {
            Player player = getPlayer(name);
            // Stopping first lets setLoopCount run, as MMAPI refuses it while a player is started.
            player.stop();
            player.setLoopCount(repeat);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null)
            {
                // VolumeControl levels run from 0 to 100; a player without the control plays at
                // its own level.
                control.setLevel(volume);
            }
            player.start();
        }
        catch (Exception e)
        {
            // 声音出错不影响游戏
        }
    }

    /**
     * 暂停所有声音
     */
    public final void pause()
    {
        for (Enumeration e = players.elements(); e.hasMoreElements();)
        {
            // Each stop has its own try, so one failing player does not leave the rest playing.
            try
            {
                ((Player) e.nextElement()).stop();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * 停止并释放所有声音
     */
    public final void stop()
    {
        pause();
        for (Enumeration e = players.elements(); e.hasMoreElements();)
        {
            ((Player) e.nextElement()).close();
        }
        // Cleared so the next getPlayer builds a new player instead of returning a closed one.
        players.clear();
    }
}
