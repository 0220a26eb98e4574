/*
 * Plays one of three MIDI tracks through a single MMAPI Player, built on the first play and reused
 * for later ones. selectTrack closes the player when the track changes, so the next play builds
 * one for the new file. setVolume stores the level and applies it to any live player, and play
 * reapplies it after realize. Media failures are swallowed, so sound problems never stop the game.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    // Track 0: menu music, 1: win, 2: lose
    private static final String[] trackFiles = new String[]{"/menu.mid", "/win.mid", "/lose.mid"};

    private Player player;
    private int track;
    private int volume;

    public final void selectTrack(int track) {
        // Closing sets player to null, which makes the next play load the new track's file.
        if (this.track != track) {
            close();
        }
        this.track = track;
    }

    /**
     * Volume 0 to 10.
     */
    public final void setVolume(int volume) {
        this.volume = volume;
        if (player == null) {
            return;
        }
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // Maps 0–10 onto VolumeControl's 0–100 scale: volume 7 gives level 70.
                control.setLevel(volume * 10);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays the selected track: -1 loops, 1 plays once. Without an audio
     * device play goes on silently.
     */
    public final void play(int loops) {
        try {
            if (player == null) {
                InputStream in = getClass().getResourceAsStream(trackFiles[track]);
                try {
                    player = Manager.createPlayer(in, "audio/midi");
                } finally {
                    // Closes the stream only when createPlayer failed; otherwise the stream is
                    // left open for the player.
                    if (player == null) {
                        in.close();
                    }
                }
                player.realize();
                setVolume(volume);
            }
            // Under MMAPI, a loop count of -1 repeats endlessly.
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
        }
    }

    public final void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public final void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
