/*
 * Wraps a single MIDI Player from the Mobile Media API. loadTrack builds and prefetches a player
 * for an index into GameData.midiPaths, start and stop drive playback, setVolume scales a level
 * through the player's VolumeControl, and close releases the player. start does nothing until
 * loadTrack has left a player in place.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
{
  /**
   * Index of the loaded track, or -1 when none; loadTrack compares against it to skip reloading.
   */
  public int trackIndex = -1;
  private Player player;
  private VolumeControl volumeControl;
  private InputStream stream;

  public final boolean loadTrack(int reserved, int trackIndex)
  {
    // Asking for the current track returns false without touching the player, so playback carries
    // on.
    if (trackIndex == this.trackIndex)
      return false;

    try
    {
      // A playing player is stopped and its resources freed before it is replaced, and the old
      // player is closed.
      if (player != null && player.getState() == Player.STARTED)
      {
        player.stop();
        player.deallocate();
      }
      close();
      // A negative index only unloads the current track.
      if (trackIndex < 0)
      {
        player = null;
        this.trackIndex = -1;
        return false;
      }
      stream = getClass().getResourceAsStream(GameData.midiPaths[trackIndex]);
      player = Manager.createPlayer(stream, "audio/midi");
      // Each check moves the player one state forward.
      if (player.getState() == Player.UNREALIZED)
        player.realize();
      if (player.getState() == Player.REALIZED)
        player.prefetch();
      volumeControl = (VolumeControl)player.getControl("VolumeControl");
      this.trackIndex = trackIndex;
      stream = null;
      System.gc();
      return true;
    }
    catch (Exception ignored)
    {
      // trackIndex is left unchanged on failure, so the same index can be tried again.
      return false;
    }
  }

  public final void start(int loops)
  {
    if (player == null || player.getState() == Player.STARTED) return;
    try
    {
      if (player.getState() == Player.UNREALIZED) player.realize();
      if (player.getState() == Player.REALIZED) player.prefetch();
      // A loops value of 0 keeps the player's current loop count; in this API -1 loops forever.
      if (loops != 0) player.setLoopCount(loops);
      player.start();
    }
    catch (Exception ignored) {}
  }

  public final void stop()
  {
    try
    {
      if (player == null) return;
      if (player.getState() == Player.STARTED) player.stop();
    }
    catch (Exception ignored) {}
  }

  public final void setVolume(int volume)
  {
    try
    {
      if (volumeControl != null)
        volumeControl.setLevel(volume * 9);
    }
    catch (Exception ignored) {}
  }

  public final void close()
  {
    if (player == null) return;
    // A prefetched player is deallocated to free its resources before close.
    if (player.getState() == Player.PREFETCHED) player.deallocate();
    if (player.getState() == Player.UNREALIZED) player.deallocate();
    player.close();
    player = null;
    stream = null;
    System.gc();
  }

}
