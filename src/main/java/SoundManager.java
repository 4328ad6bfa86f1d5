import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays one sound clip at a time and keeps one prefetched clip ready.
 * <p>
 * <b>State fields:</b>
 * <ul>
 * <li>{@code current} - the clip currently playing; {@code null} when idle.</li>
 * <li>{@code cached} - a prefetched clip ready for immediate playback.</li>
 * <li>{@code playing} - {@code true} when {@code current} was started by
 *     {@link #resume(SoundClip)} and is restarted each time it ends.</li>
 * <li>{@code vibrateRemaining} - milliseconds of vibration still pending,
 *     counted down by {@link #tickVibration(int)}.</li>
 * </ul>
 */
public final class SoundManager implements PlayerListener {

    private SoundClip current;
    private SoundClip cached;
    private boolean playing;
    private int vibrateRemaining;

    /** Prefetches a sound so the next {@link #play} starts instantly. */
    public final void prefetch(SoundClip s) {
        // Prefetching is skipped while any clip is current, so only one player is kept loaded at a
        // time beside the playing one.
        if (current != null || s == null) return;
        // Only one clip can be cached; a different cached clip has its player closed before the
        // new one takes its place.
        if (cached != null && cached != s) {
            cached.player.close();
            cached.player = null;
            cached = null;
        }
        // The clip's own looping setting is passed through, so a reload keeps the same loop
        // behaviour.
        if (s.player == null) s.load(s.looping);
        if (s.player != null) {
            try {
                s.player.prefetch();
                cached = s;
            } catch (Exception e) {
                // On failure the player is closed and cleared so the next call reloads it from
                // scratch instead of reusing a half-prepared player.
                if (s.player != null) s.player.close();
                s.player = null;
            }
        }
    }

    /**
     * Triggers a vibration pulse of the given duration.
     * If the device refuses, the looping clip is restarted instead.
     * @param ms  duration in milliseconds
     * @return    true if vibration was activated
     */
    private boolean vibrate(int ms) {
        // The return value of vibrate is whether the device accepted the request; only then is the
        // countdown armed, so tickVibration never waits on a pulse that did not start.
        boolean ok = Display.getDisplay(RICApp.instance).vibrate(RICApp.minInt(ms, 500));
        // When the device refuses, the looping clip is restarted at once because no countdown will
        // restart it later.
        if (!ok && playing && current != null) {
            resume(current);
        } else if (ok) {
            vibrateRemaining = ms;
        }
        return ok;
    }

    public final SoundClip getCurrent() {
        // A looping clip is hidden from callers, so code that stops or replaces one-shot clips
        // through this getter never touches the looping one.
        return playing ? null : current;
    }

    /**
     * Starts playback of the given sound clip.
     * Does nothing while another clip is current.
     * @param s  sound to play
     */
    public final void play(SoundClip s) {
        // Only one clip plays at a time: a request made while another clip is current is dropped,
        // not queued.
        if (current != null || s == null) return;

        current = s;

        // The cache is always emptied here; when it held this same clip its prefetched player is
        // reused rather than closed.
        if (cached != null) {
            if (cached != s && cached.player != null) {
                cached.player.close();
                cached.player = null;
            }
            cached = null;
        }

        if (current.player == null) current.load(current.looping);

        if (current.player != null) {
            try {
                // Registering as listener lets playerUpdate see END_OF_MEDIA and recycle or
                // restart this player.
                current.player.addPlayerListener(this);
                current.player.start();
            } catch (Exception e) {
                if (current.player != null) {
                    current.player.close();
                    current.player = null;
                }
                current = null;
            }
        } else {
            current = null;
        }
    }

    /**
     * Stops the current sound, keeping it as the cached clip when its
     * player is still prefetched. Does nothing for a looping clip.
     */
    public final void stop() {
        // Looping clips are left alone here; they end only through resume with another clip or
        // through release.
        if (current == null || playing) return;
        try {
            current.player.stop();
            // A player still PREFETCHED after stop can restart without reloading, so the clip is
            // kept as the cached one.
            if (current.player.getState() == Player.PREFETCHED)
                cached = current;
        } catch (Exception e) {}
        current = null;
    }

    /**
     * Starts the given clip as the looping sound.
     * <p>
     * A different current clip is closed first.
     * The prefetched player is reused when possible.
     * @param s  sound to play
     * @return   true if playback started successfully
     */
    public final boolean resume(SoundClip s) {
        if (s == null) return false;
        if (current != null && s != current) {
            try {
                current.player.close();
                current.player = null;
                if (current.player.getState() == Player.PREFETCHED)
                    cached = current;
            } catch (Exception e) {}
            current = null;
        }
        // Unlike play, this replaces whatever was current, so the looping clip always wins over a
        // one-shot clip.
        current = s;
        if (cached != null) {
            if (s != cached) {
                cached.player.close();
                cached.player = null;
            }
            cached = null;
        }
        // Yields once before loading, giving other threads a turn while the old player winds down.
        Thread.yield();
        if (current.player == null) current.load(current.looping);
        if (current.player != null) {
            try {
                current.player.addPlayerListener(this);
                current.player.start();
                // The playing flag is set only after start succeeds, so a failed start leaves the
                // manager idle.
                playing = true;
                return true;
            } catch (Exception e) {
                if (current.player != null) {
                    current.player.close();
                    current.player = null;
                }
                current = null;
                playing = false;
            }
        } else {
            current = null;
        }
        return false;
    }

    /** Fully releases the looping clip's player and frees memory. */
    public final void release() {
        if (current != null && playing) {
            // Each call has its own try so a failure in stop or deallocate still lets the later
            // calls run.
            try { current.player.stop(); } catch (Throwable e) {}
            try { current.player.deallocate(); } catch (Throwable e) {}
            try { current.player.close(); } catch (Throwable e) {}
            current.player = null;
            current = null;
        }
        // Cleared even when nothing was playing, so release always leaves the manager out of
        // looping mode.
        playing = false;
    }

    // -----------------------------------------------------------------
    // Per-frame tick
    // -----------------------------------------------------------------

    /**
     * Counts down the pending vibration; when it runs out, the vibration
     * is stopped and the looping clip is restarted.
     * @param dt  delta time in milliseconds
     */
    public final void tickVibration(int dt) {
        if (vibrateRemaining > 0) {
            vibrateRemaining -= dt;
            // When the countdown reaches zero or goes negative from a large dt, vibration is
            // turned off with a zero-length pulse and the loop is resumed.
            if (vibrateRemaining <= 0) {
                vibrate(0);
                if (playing && current != null) resume(current);
            }
        }
    }

    /**
     * Called when a playing sound reaches its end-of-media marker.
     * Ignored while a vibration is pending. A looping clip is restarted,
     * or released and the level restarted when the game asks for it;
     * any other clip is stopped and kept prefetched for reuse.
     * @param player   the player that ended
     * @param event    event type (only reacts to END_OF_MEDIA)
     * @param eventData unused
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        // END_OF_MEDIA is compared by reference, which works because the player passes the
        // interface constant itself.
        if (event == PlayerListener.END_OF_MEDIA && vibrateRemaining == 0) {
            // Players other than the current one are just stopped and released.
            if (current == null || current.player != player) {
                // A player that is not the current one, such as one that ended after being
                // replaced, is stopped and deallocated; closed players are left untouched.
                if (player.getState() != Player.CLOSED) {
                    try { player.stop(); } catch (Exception e) {}
                    player.deallocate();
                }
                return;
            }
            if (playing) {
                // A pending restart is handled here, at the end of the looping clip, so the level
                // restarts on a loop boundary; the flag is cleared first so it fires only once.
                if (RICApp.getInstance().restartPending) {
                    System.out.println("here");
                    RICApp.getInstance().restartPending = false;
                    release();
                    RICApp.getInstance().restartLevel();
                } else {
                    try {
                        player.start();
                    } catch (Exception e) {
                        // If restarting the loop fails, the manager drops to idle instead of
                        // retrying.
                        current = null;
                        playing = false;
                    }
                }
                return;
            }
            try {
                player.stop();
                // A finished one-shot clip is prefetched again and cached so the next play of it
                // starts without loading.
                player.prefetch();
                cached = current;
            } catch (Exception e) {}
            current = null;
        }
    }
}
