/*
 * Wraps an MMAPI Player for a MIDI resource and tracks whether it was started. The constructor
 * does all setup, so start and stop act only when a player was built.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements ObjectHandle {

  private Player player;
  private static String MID_EXTENSION = ".mid";
  private boolean playing;

  public MidiPlayer(String path, boolean loop) {
    // Any other path, or a missing resource, leaves player null.
    if (path.endsWith(MID_EXTENSION)) {
      InputStream is;
      if ((is = getClass().getResourceAsStream(path)) == null) {
        return;
      }

      try {
        player = Manager.createPlayer(is, "audio/midi");
        if (loop) {
          // A loop count of -1 repeats without end; 1 plays once.
          player.setLoopCount(-1);
        } else {
          player.setLoopCount(1);
        }

        // The player must be realized before getControl can return its VolumeControl; volume is
        // set to 50 before prefetch.
        player.realize();
        ((VolumeControl) player.getControl("VolumeControl")).setLevel(50);
        player.prefetch();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (MediaException e) {
        e.printStackTrace();
      }
      // With no player made, nothing else will close the resource stream.
      if (player == null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Calls player.stop only after a start, but always clears playing.
   */
  public final void stop() {
    if (player != null && playing) {
      try {
        player.stop();
      } catch (MediaException e) {
        e.printStackTrace();
      }
    }
    playing = false;
  }

  public final void start() {
    if (player != null) {
      try {
        player.start();
      } catch (MediaException e) {
        e.printStackTrace();
      }
      playing = true;
    }
  }
}
