import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the music tracks /music0.mid ... one at a time: 0 a cleared stage, 1 the menus, 2 play.
 * A player that fails leaves the game silent but running.
 */
public class SoundPlayer {
    private final int trackCount;
    private Player player;
    private int level;
    // {track, loops} of the last play call, {-1, 0} before the first
    public int[] lastPlayed;

    /**
     * format 1 is MIDI, the one format the tracks come in.
     */
    public SoundPlayer(final int format, final int trackCount) {
        this.trackCount = trackCount;
        this.level = 5;
        this.lastPlayed = new int[] { -1, 0 };
    }

    /**
     * Stops what plays and plays the track loops times, -1 for ever.
     */
    public void play(final int track, final int loops) {
        this.stop();
        this.lastPlayed[0] = track;
        this.lastPlayed[1] = loops;
        if (track < 0 || track >= this.trackCount) {
            return;
        }
        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(new StringBuffer().append("/music").append(track).append(".mid").toString()), "audio/midi");
            this.player.realize();
            this.player.prefetch();
            this.player.setLoopCount(loops);
            this.applyVolume();
            this.player.start();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("sound err:").append(ex).toString());
        }
    }

    public void stop() {
        this.pause();
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }

    public void pause() {
        if (this.player != null) {
            try {
                this.player.stop();
            }
            catch (Exception ex) {
                System.out.println(new StringBuffer().append("sound err:").append(ex).toString());
            }
        }
    }

    public void stopAt(final long time) {
        this.pause();
        if (this.player != null) {
            try {
                this.player.setMediaTime(time);
            }
            catch (Exception ex) {
                System.out.println(new StringBuffer().append("sound err:").append(ex).toString());
            }
        }
    }

    /**
     * level 0-5, applied as 0-100 to the player's VolumeControl.
     */
    public void setVolume(final int level) {
        this.level = level;
        this.applyVolume();
    }

    private void applyVolume() {
        if (this.player != null) {
            final VolumeControl control = (VolumeControl)this.player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(this.level * 20);
            }
        }
    }
}
