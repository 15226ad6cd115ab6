/*
 * Plays one MIDI resource at a time through a single static MMAPI Player. play fades out and
 * closes any current player and waits 50 ms. It then creates a player from the classpath resource,
 * attaches the shared listener, sets the loop count and starts it, and keeps its VolumeControl for
 * the next fade. pause and resume stop and restart the current player, and playerUpdate ignores
 * all events.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer
implements PlayerListener {
    private static Player player = null;
    private static VolumeControl volume;
    /**
     * Created once and reused, so the removePlayerListener call in fadeOutAndClose removes the
     * same object that play added.
     */
    private static PlayerListener listener;

    @Override
	public final void playerUpdate(Player p, String evt, Object data) {
    }

    public static void play(String resName, int loops) {
        if (player != null) {
            MidiPlayer.fadeOutAndClose();
        }
        try {
            Thread.sleep(50L);
            // The resource is found through String's class on the classpath. If creation fails,
            // the catch prints the resource name and the stack trace.
            player = Manager.createPlayer("".getClass().getResourceAsStream(resName), "audio/midi");
            if (listener == null) {
                listener = new MidiPlayer();
            }
            player.addPlayerListener(listener);
            System.out.println(loops);
            // MMAPI only accepts setLoopCount before the player is started, so this must stay
            // ahead of start().
            player.setLoopCount(loops);
            player.start();
            // May be null when the player offers no volume control; fadeOutAndClose then skips the
            // fade.
            volume = (VolumeControl)player.getControl("VolumeControl");
        }
        catch (Exception e) {
            System.out.println(new StringBuffer().append("sound id:").append(resName).toString());
            e.printStackTrace();
        }
    }

    public static void fadeOutAndClose() {
        try {
            if (player != null) {
                // Without a VolumeControl the player is closed at once.
                int level = volume != null ? volume.getLevel() : 0;
                // Lowers the level by 100 every 5 ms and clamps it at 0. Because MMAPI levels run
                // 0 to 100, this is one step: 80 goes to -20, then 0.
                while (level > 0) {
                    if ((level -= 100) < 0) {
                        level = 0;
                    }
                    volume.setLevel(level);
                    try {
                        Thread.sleep(5L);
                    }
                    catch (Exception e) {}
                }
                player.removePlayerListener(listener);
                player.close();
                // Clearing the field tells play, pause and resume that no player is current.
                player = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void pause() {
        if (player != null) {
            try {
                player.stop();
            }
            catch (Exception e) {}
        }
    }

    public static void resume() {
        if (player != null) {
            try {
                player.start();
            }
            catch (Exception e) {}
        }
    }

}
