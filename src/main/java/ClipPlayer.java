import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The player of a {@link SoundClip}, keeping the MMAPI player states over the host's player. Some
 * hosts (MicroEmulator among them) close their player at the end of the media and report no
 * state, where MMAPI keeps it PREFETCHED and starts it again from the beginning; so the host
 * player is made anew when this one starts after an end, and END_OF_MEDIA is passed on as this
 * player's.
 */
final class ClipPlayer implements Player, PlayerListener {

    private final byte[] data;
    private final String type;
    private Player host;
    private int state = Player.UNREALIZED;
    private int loopCount = 1;
    private final Vector listeners = new Vector();

    ClipPlayer(byte[] data, String type) {
        this.data = data;
        this.type = type;
    }

    public void realize() throws MediaException {
        // As in MMAPI, a closed player cannot be realized again.
        if (state == Player.CLOSED) throw new IllegalStateException();
        // host is null before the first realize and after END_OF_MEDIA, which clears it.
        if (host == null) {
            try {
                host = Manager.createPlayer(new ByteArrayInputStream(data), type);
            } catch (java.io.IOException e) {
                throw new MediaException(e.getMessage());
            }
            host.addPlayerListener(this);
            host.realize();
            // A new host player takes the loop count set before it existed.
            if (loopCount != 1) host.setLoopCount(loopCount);
        }
        // Never lowers the state, since prefetch and start call this on players already further
        // on.
        if (state < Player.REALIZED) state = Player.REALIZED;
    }

    public void prefetch() throws MediaException {
        realize();
        host.prefetch();
        if (state < Player.PREFETCHED) state = Player.PREFETCHED;
    }

    public void start() throws MediaException {
        if (state == Player.STARTED) return;
        // Makes the host anew when the last one ended its media.
        prefetch();
        host.start();
        state = Player.STARTED;
    }

    public void stop() throws MediaException {
        if (state != Player.STARTED) return;
        // The state leaves STARTED before the host stops. An END_OF_MEDIA the host sends for this
        // stop then fails the STARTED check in playerUpdate.
        state = Player.PREFETCHED;
        host.stop();
    }

    public void deallocate() {
        if (state == Player.CLOSED) throw new IllegalStateException();
        if (state == Player.STARTED) {
            try {
                stop();
            } catch (MediaException e) {
            }
        }
        if (host != null) host.deallocate();
        // The host is kept, and only a PREFETCHED or STARTED state drops to REALIZED.
        if (state > Player.REALIZED) state = Player.REALIZED;
    }

    public void close() {
        if (host != null) host.close();
        host = null;
        state = Player.CLOSED;
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        if (player != host || event != PlayerListener.END_OF_MEDIA) return;
        // The host player has closed itself; the next start makes a new one. Some hosts report
        // a stop as an end too: only a clip still playing has ended.
        host = null;
        if (state != Player.STARTED) return;
        state = Player.PREFETCHED;
        // Listeners see this player as the source, not the host.
        for (int i = 0; i < listeners.size(); i++) ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, eventData);
    }

    public void addPlayerListener(PlayerListener l) {
        // A listener added twice is called once.
        if (!listeners.contains(l)) listeners.addElement(l);
    }

    public void removePlayerListener(PlayerListener l) {
        listeners.removeElement(l);
    }

    public int getState() {
        return state;
    }

    public void setLoopCount(int count) {
        loopCount = count;
        if (host != null) host.setLoopCount(count);
    }

    public long setMediaTime(long now) throws MediaException {
        // With no host player, the media time cannot be set and 0 is returned.
        return host != null ? host.setMediaTime(now) : 0;
    }

    public long getMediaTime() {
        return host != null ? host.getMediaTime() : Player.TIME_UNKNOWN;
    }

    public long getDuration() {
        return host != null ? host.getDuration() : Player.TIME_UNKNOWN;
    }

    public String getContentType() {
        return type;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public Control getControl(String controlType) {
        return null;
    }
}
