/*
 * Wraps one MMAPI Player for the bundled resource named "a" plus the id, which is read fully into
 * memory at construction. Ids below 100 are played as MIDI and the others as WAV. prepare realizes
 * and prefetches the player. playLoop and playOnce set the volume from GameCanvas.soundVolume and
 * the loop count, then start the player.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    private Player player;
    private byte[] soundData;
    private int soundId;

    public SoundPlayer(int soundId) throws Exception {
        this.soundId = soundId;
        InputStream resource = "".getClass().getResourceAsStream("/a" + soundId);
        // Sizes the buffer from available(); readFully then fills it completely or throws.
        soundData = new byte[resource.available()];
        new DataInputStream(resource).readFully(soundData);
        resource.close();
        ByteArrayInputStream stream = new ByteArrayInputStream(soundData);
        if (this.soundId < 100) {
            player = Manager.createPlayer(stream, "audio/midi");
            return;
        }
        player = Manager.createPlayer(stream, "audio/x-wav");
    }

    public final boolean prepare() throws Exception {
        if (player == null) {
            return false;
        }
        player.realize();
        player.prefetch();
        return true;
    }

    public final void stop() throws Exception {
        if (player == null) {
            return;
        }
        player.stop();
    }

    /**
     * The volume is reapplied on every start so that changes to GameCanvas.soundVolume take effect. A
     * loop count of 10000 makes the track repeat effectively forever.
     */
    public final boolean playLoop() throws Exception {
        VolumeControl control;
        if ((control = (VolumeControl) player.getControl("VolumeControl")) != null) {
            control.setLevel(GameCanvas.soundVolume);
        }
        // MMAPI rejects setLoopCount while the player is started, so the player must be stopped
        // before either play method is called.
        player.setLoopCount(10000);
        player.start();
        return true;
    }

    public final boolean playOnce() throws Exception {
        VolumeControl control;
        if ((control = (VolumeControl) player.getControl("VolumeControl")) != null) {
            control.setLevel(GameCanvas.soundVolume);
        }
        player.setLoopCount(1);
        player.start();
        return true;
    }
}
