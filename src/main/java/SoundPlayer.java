/*
 * Plays one MIDI track at a time from byte blocks read out of the sound resource, keeping a single
 * shared Player. loadSounds must run before play. play releases the old player when the track
 * changes, and a failed start leaves the track in pendingTrack for resumePending to retry. Muting
 * releases the player and blocks play until unmuted.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {
    public static int currentTrack;
    public static byte[][] soundData = null;
    public static Player player = null;
    public static int pendingTrack = -1;
    public static boolean muted = false;

    /**
     * Each step is tried on its own, so a failure in one still lets the rest run; the pending
     * track is cleared as well.
     */
    public static void releasePlayer() {
        if (player != null) {
            try {
                player.stop();
            }
            catch (Exception ignored) {
            }
            try {
                player.deallocate();
            }
            catch (Exception ignored) {
            }
            try {
                player.close();
            }
            catch (Exception ignored) {
            }
            player = null;
        }
        SoundPlayer.pendingTrack = -1;
    }

    public static void setMuted(boolean value) {
        if (SoundPlayer.muted == value) return;
        SoundPlayer.muted = value;
        if (value) {
            SoundPlayer.releasePlayer();
        }
    }

    /**
     * Track 0 is never reported as playing.
     */
    public static boolean isPlaying(int track) {
        try {
            if (SoundPlayer.currentTrack != track) {
                return false;
            }
            if (player == null) {
                return false;
            }
            if (track == 0) {
                return false;
            }
            if (player.getState() != Player.STARTED) {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    public static void loadSounds() {
        if (soundData != null) return;
        try {
            DataInputStream stream = new DataInputStream(MainCanvas.instance.getClass().getResourceAsStream("/Sounds.bin"));
            // The stored count is one more than the number of blocks.
            int count = stream.readShort() - 1;
            soundData = new byte[count][];
            int index = 0;
            while (index < count) {
                SoundPlayer.soundData[index] = MainCanvas.readByteBlock(stream);
                ++index;
            }
            stream.close();
        }
        catch (Exception e) {
            return;
        }
    }

    public static void resumePending() {
        if (pendingTrack < 0) return;
        SoundPlayer.play(pendingTrack);
    }

    public static void play(int track) {
        if (muted || !MainCanvas.soundOn) {
            return;
        }
        // Only tracks 0..16 are accepted.
        if (track < 0 || track >= 17) {
            return;
        }
        pendingTrack = -1;
        try {
            if (player == null || currentTrack != track) {
                SoundPlayer.releasePlayer();
            }

            if (player == null) {
                player = Manager.createPlayer(new ByteArrayInputStream(soundData[track]), "audio/midi");
            } else if (isPlaying(currentTrack)) {
                return;
            }

            player.start();
            currentTrack = track;
            return;
        } catch (Throwable e) {
            // This is also where play lands if loadSounds has not filled soundData. releasePlayer
            // clears pendingTrack, so the assignment below must come after it.
            releasePlayer();
            // remember the track so it can be retried later
            pendingTrack = track;
        }
        return;
    }
}
