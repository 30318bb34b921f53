/*
 * Plays one MIDI resource. The constructor only stores the path; play opens the stream and starts
 * a player, setVolume adjusts it, and stop closes and forgets it. Failures are caught and printed,
 * so none reaches the caller.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 背景音乐：从资源流创建播放器，文件缺失或播放失败时不播放
 */
public final class MusicPlayer
{
  String fileName;
  private Player player;

  public MusicPlayer(String fileName)
  {
    this.fileName = fileName;
  }

  public final void play(int loops, int volume)
  {
    try
    {
      InputStream in = getClass().getResourceAsStream(fileName);
      if (in == null) {
        return;
      }
      player = Manager.createPlayer(in, "audio/midi");
      if (player == null) {
        return;
      }
      // The player is realized and prefetched before the loop count and start; a loop count of -1
      // repeats without end.
      player.realize();
      player.prefetch();
      player.setLoopCount(loops);
      setVolume(volume);
      player.start();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  public final void setVolume(int volume)
  {
    try
    {
      if (player != null) {
        VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
        if (control != null) {
          control.setLevel(volume);
        }
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  public final void stop()
  {
    try
    {
      if (player != null) {
        player.stop();
        player.close();
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    // player is cleared even when stop or close throws, so later setVolume calls do nothing.
    player = null;
  }
}
