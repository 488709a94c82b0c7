/*
 * Wraps one MMAPI Player per instance. The constructor records a resource path, and load() picks a
 * MIME type from the file extension, then builds and prefetches the player with the shared volume
 * and loop count. play(), stop() and closePlayer() then drive that player. Static fields hold
 * settings shared by every instance. When a player is loaded for a single play, the instance
 * listens for end of media and closes and drops that player itself.
 */
package core;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Music player wrapper for MIDI and MP3 audio playback.
 * Handles loading, playing, stopping, and volume control.
 */
public class MusicPlayer implements PlayerListener {

    public byte mode = 1;
    /**
     * Shared level applied to each newly loaded player and updated by setVolume; VolumeControl
     * levels run from 0 to 100.
     */
    public static int volume = 60;
    public static boolean musicEnabled = true;
    /**
     * Set by every constructor, so it holds the path of the most recently created player.
     */
    public static String lastFileName = null;
    public static int loopCount = 0;

    public Player player;
    public InputStream stream;
    public String fileName;

    public MusicPlayer(String name) {
        System.out.println("name::" + name);
        this.fileName = name;
        lastFileName = this.fileName;
    }

    public void load(int loops) {
        loopCount = loops;
        int vol = volume;
        String mimeType = null;
        // Takes everything after the first dot, e.g. "/music/logo.mid" gives "mid"; an extension
        // that matches none of the branches leaves the MIME type null.
        String format = fileName.substring(fileName.indexOf(".") + 1, fileName.length());
        if (format.endsWith("mid")) {
            mimeType = "audio/midi";
        } else if (format.endsWith("wav")) {
            mimeType = "audio/x-wav";
            if (vol != 0) {
                vol += 20;
            }
            // wav files are not loaded
            return;
        } else if (format.endsWith("mp3")) {
            mimeType = "audio/mpeg";
        }
        InputStream in = GameView2.openResource(getClass(), fileName);
        try {
            if (in != null) {
                // Releases any player this instance already holds before replacing it, so
                // reloading does not leave the old one open.
                closePlayer();
                player = Manager.createPlayer(in, mimeType);
                player.realize();
                player.prefetch();
                // Loop count is set after prefetch but before start, because MMAPI refuses it on a
                // started player; -1 loops forever.
                player.setLoopCount(loops);
                // Only single-play players get the listener, so playerUpdate can close them when
                // they end; looping players stay open until closePlayer.
                if (loops == 1) {
                    player.addPlayerListener(this);
                }
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                control.setLevel(vol);
                in.close();
                in = null;
            } else {
                System.out.println("no find/music/" + fileName);
            }
        } catch (Exception e) {
            System.out.println(fileName + "error");
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    public void setVolume(int vol) {
        try {
            volume = vol;
            // getControl is only valid on a realized, non-closed player, so without one the new
            // level is just stored and takes effect at the next load.
            if (player != null
                && (player.getState() != Player.CLOSED && player.getState() != Player.UNREALIZED)) {
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                control.setLevel(volume);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (MediaException e) {
            e.printStackTrace();
            System.out.println("aaaaaaaaaaaaaaaaaaaa" + player);
        }
    }

    public void stop() {
        try {
            if (player != null) {
                // Stopping a player in any other state is skipped.
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public void closePlayer() {
        try {
            if (player != null) {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                player.close();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getMediaTime is in microseconds; e.g. 125,000,000 gives 125 s, so 2 minutes and 5 seconds. A
     * null or closed player reports 0.
     */
    public int getPositionMinutes() {
        return player != null && player.getState() != Player.CLOSED
            ? (int) ((player.getMediaTime() / 1000000L) / 60L) : 0;
    }

    public int getPositionSeconds() {
        return player != null && player.getState() != Player.CLOSED
            ? (int) ((player.getMediaTime() / 1000000L) % 60L) : 0;
    }

    /**
     * An unknown duration (-1) divides down to 0, so both duration getters then report 0.
     */
    public int getDurationMinutes() {
        return player != null && player.getState() != Player.CLOSED
            ? (int) ((player.getDuration() / 1000000L) / 60L) : 0;
    }

    public int getDurationSeconds() {
        return player != null && player.getState() != Player.CLOSED
            ? (int) ((player.getDuration() / 1000000L) % 60L) : 0;
    }

    @Override
    public void playerUpdate(Player player, String event, Object eventData) {
        // Matches the END_OF_MEDIA event string; the player passed in is closed even if it is no
        // longer this instance's current one.
        if ("endOfMedia".equals(event)) {
            player.close();
            // A closed player cannot start again, so play() is left with nothing to restart.
            if (this.player == player) {
                // Clearing the field makes play(), stop() and the getters see no player instead of
                // a closed one.
                this.player = null;
            }
        }
    }
}
