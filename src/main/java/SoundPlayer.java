/*
 * Plays sound resources through MMAPI players, one at a time. The constructor creates and realizes
 * players for indices 0 to 8, each read from /res/sound/<index>.mid; index 9 gets its own player,
 * created on demand and closed whenever it is stopped. play stops whatever currentIndex names,
 * then brings the chosen player to PREFETCHED, rewinds it, sets its loop count and volume, and
 * starts it. pause stops playback but keeps playingIndex; resume restarts a looping sound and
 * starts the run thread, which keeps retrying index 9 until its player reports STARTED.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Runnable
{

    /**
     * Indexed by mimeIndex, which createPlayer picks from the file suffix; the built path always
     * ends in .mid, so audio/midi is the type used.
     */
    public String mimeTypes[];
    public int mimeIndex;
    /**
     * currentIndex names the player that stopPlayback stops; playingIndex is what resume and run
     * act on, and stopPlayback(false) clears it to -1.
     */
    public int currentIndex;
    /**
     * Holds the loop flag of the last play request, which resume checks.
     */
    boolean looping;
    /**
     * VolumeControl level on the 0 to 100 scale, applied each time a player starts.
     */
    public int volume;
    public int playingIndex;
    public boolean isRunning;
    public static int defaultVolume;
    private Player players[];
    private Player tickBgmPlayer;

    public SoundPlayer()
    {
		this.mimeTypes = new String[]
        {
            "audio/x-wav", "audio/midi", "audio/x-tone-seq", "audio/mpeg"
        };
        this.currentIndex = -1;
        this.playingIndex = -1;
		this.looping = false;
		// default volume
		this.volume = 60;
        this.initPlayers();
    }

    @Override
    public final void run()
    {
        // This loop only runs for index 9. The thread exits once that player runs, and until then
        // it retries every 2 seconds. Any other index ends the loop at once.
        while (this.isRunning)
        {
            if (this.playingIndex == 9)
            {
                if (this.tickBgmPlayer.getState() == Player.STARTED)
                {
                    this.isRunning = false;
                    return;
                }
                // play closes and discards the index 9 player through stopPlayback and then
                // recreates it, so each retry rebuilds it from the resource.
                this.play(this.playingIndex, true);
                try
                {
                    Thread.sleep(2000L);
                }
                catch (Exception ex)
                {
                }
                continue;
            }
            this.isRunning = false;
            return;
        }
    }

    private void initPlayers()
    {
        try
        {
            // A player that fails to load stays null in its slot; play's steps on it then throw
            // inside their catch blocks and nothing sounds.
            this.players = new Player[9];
            for (int x = 0; x < 9; ++x)
            {
                this.players[x] = this.createPlayer(x);
            }
        }
        catch (Exception ex)
        {
        }
    }

    public final void play(final int index, final boolean looping)
    {
        // Every playback call does nothing while GameCanvas.soundLevel is 0.
        if (GameCanvas.soundLevel == 0)
        {
            return;
        }
        if (index < 0)
        {
            return;
        }
        // Stops the previous sound first so only one player runs; this also clears playingIndex,
        // which the next lines set again.
        this.stopPlayback(false);
        this.looping = looping;
        this.currentIndex = index;
        this.playingIndex = index;
        // Index 9 always asks for endless looping, whatever the looping argument says.
        if (index == 9)
        {
            if (this.tickBgmPlayer == null)
            {
                this.tickBgmPlayer = this.createPlayer(9);
            }
            try
            {
                // Prefetching here lets the loop-count step below find PREFETCHED.
                if (this.tickBgmPlayer.getState() == Player.REALIZED)
                {
                    this.tickBgmPlayer.prefetch();
                }
            }
            catch (Exception ex)
            {
            }
            try
            {
                // Media time is in microseconds, so this rewinds to the start and a reused player
                // replays from the beginning.
                this.tickBgmPlayer.setMediaTime(1L);
            }
            catch (Exception ex)
            {
            }
            try
            {
                if (this.tickBgmPlayer.getState() == Player.PREFETCHED)
                {
                    try
                    {
                        this.tickBgmPlayer.setLoopCount(-1);
                    }
                    catch (IllegalArgumentException ie)
                    {
                        this.tickBgmPlayer.setLoopCount(0);
                    }
                }
            }
            catch (Exception ex)
            {
            }
            try
            {
                ((VolumeControl) ((Controllable) this.tickBgmPlayer).getControl("VolumeControl")).setLevel(this.volume);
                this.tickBgmPlayer.start();
            }
            catch (Exception ex)
            {
            }
            return;
        }
        try
        {
            // For an index above 9, each step on players throws into its catch block, so nothing
            // plays.
            if (this.players[this.currentIndex].getState() == Player.UNREALIZED)
            {
                this.players[this.currentIndex].realize();
            }
        }
        catch (Exception ex)
        {
        }
        try
        {
            if (this.players[this.currentIndex].getState() == Player.REALIZED)
            {
                this.players[this.currentIndex].prefetch();
            }
            else if (this.players[this.currentIndex].getState() == Player.UNREALIZED)
            {
                this.players[this.currentIndex].realize();
                this.players[this.currentIndex].prefetch();
            }
            else if (this.players[this.currentIndex].getState() == Player.CLOSED)
            {
                // A closed player is left alone and nothing starts.
                return;
            }
        }
        catch (Exception ex)
        {
        }
        try
        {
            this.players[this.currentIndex].setMediaTime(1L);
        }
        catch (Exception ex)
        {
        }
        try
        {
            // stop() returns a started player to PREFETCHED, so a reused player reaches this
            // branch as well as a fresh one; -1 asks for endless looping and 1 for a single play.
            if (this.players[this.currentIndex].getState() == Player.PREFETCHED)
            {
                if (this.looping)
                {
                    try
                    {
                        this.players[this.currentIndex].setLoopCount(-1);
                    }
                    catch (IllegalArgumentException ie)
                    {
                        this.players[this.currentIndex].setLoopCount(0);
                    }
                }
                else
                {
                    this.players[this.currentIndex].setLoopCount(1);
                }
            }
        }
        catch (Exception ex)
        {
        }
        try
        {
            ((VolumeControl) ((Controllable) this.players[this.currentIndex]).getControl("VolumeControl")).setLevel(this.volume);
            this.players[this.currentIndex].start();
        }
        catch (Exception ex)
        {
        }
    }

    public final void stopPlayback(final boolean enablePlay)
    {
        if (GameCanvas.soundLevel == 0)
        {
            return;
        }
        try
        {
            if (this.currentIndex > -1)
            {
                // The index 9 player is closed and discarded, while the others are only stopped,
                // so they stay prefetched for reuse.
                if (this.currentIndex == 9)
                {
                    if (this.tickBgmPlayer != null)
                    {
                        this.tickBgmPlayer.close();
                        this.tickBgmPlayer = null;
                    }
                }
                else if (this.players[this.currentIndex] != null)
                {
                    this.players[this.currentIndex].stop();
                }
            }
            // pause passes true here to keep playingIndex for resume.
            if (!enablePlay)
            {
                this.playingIndex = -1;
            }
        }
        catch (Exception ex)
        {
        }
    }

    private Player createPlayer(final int index)
    {
        Player player = null;
        ByteArrayInputStream byteArrayInputStream = null;
        // Example: index 3 reads /res/sound/3.mid.
        final String s = "/res/sound/" + index + ".mid";
        if (s.endsWith("wav"))
        {
            this.mimeIndex = 0;
        }
        else if (s.endsWith("mid"))
        {
            this.mimeIndex = 1;
        }
        else if (s.endsWith("jts"))
        {
            this.mimeIndex = 2;
        }
        else if (s.endsWith("mp3"))
        {
            this.mimeIndex = 3;
        }
        try
        {
            byteArrayInputStream = new ByteArrayInputStream(ResourceReader.readResource(s, 1024));
            player = Manager.createPlayer(byteArrayInputStream, this.mimeTypes[this.mimeIndex]);
            // If reading or creating fails, null is returned; if only realize fails, the
            // unrealized player is returned.
            player.realize();
        }
        catch (Exception ex)
        {
        }
        return player;
    }

    public final void pause()
    {
        // Clearing isRunning ends a run loop that is still retrying.
        this.isRunning = false;
        this.stopPlayback(true);
    }

    public final void resume()
    {
        // Only a looping sound that pause left in playingIndex restarts; the thread started here
        // exits at once for any index except 9.
        if (this.looping && this.playingIndex > -1)
        {
            this.play(this.playingIndex, true);
            this.isRunning = true;
            new Thread(this).start();
        }
    }

    static
    {
        SoundPlayer.defaultVolume = 5;
    }
}
