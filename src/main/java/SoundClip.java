import javax.microedition.media.Player;

/**
 * A sound resource with its MMAPI player. The bytes are kept, so the player can be made again
 * after SoundManager has closed it.
 */
public class SoundClip {

    public Player player;
    public boolean looping;
    public int priority;
    private byte[] data;

    /** Reads the resource and makes its player. */
    public final void load(int resourceId) {
        data = RICApp.loadResource(resourceId);
        load(looping);
    }

    /** Makes the player again from the kept bytes; a MIDI file is told by its MThd mark. */
    public final void load(boolean looping) {
        this.looping = looping;
        // A failed load leaves no player behind, so callers check player for null.
        player = null;
        if (data == null) return;
        try {
            // Only the first byte is checked: 'M' means MIDI, anything else is WAV.
            player = new ClipPlayer(data, data[0] == 'M' ? "audio/midi" : "audio/x-wav");
            player.realize();
        } catch (Exception e) {
            // Any failure to make or realize the player leaves the clip silent, with no exception.
            player = null;
        }
    }
}
