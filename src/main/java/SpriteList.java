/**
 * Growable list of sprites; {@code items} holds them in order and {@code count} says how many
 * entries are in use.
 */
public class SpriteList {

    public Sprite[] items = new Sprite[8];
    public int count;

    public final void add(Sprite s) {
        insertAt(s, count);
    }

    public final void insertAt(Sprite s, int index) {
        if (count == items.length) {
            // Doubles the array when it is full: 8, 16, 32...
            Sprite[] grown = new Sprite[count * 2];
            System.arraycopy(items, 0, grown, 0, count);
            items = grown;
        }
        // Moves entries from index on up one place. index must lie in 0..count.
        System.arraycopy(items, index, items, index + 1, count - index);
        items[index] = s;
        count++;
    }

    /** Index of the first entry from {@code from} on that is {@code s}, or -1. */
    public final int indexOf(Sprite s, int from) {
        // Searching from a later index finds later copies of the same sprite.
        for (int i = from; i < count; i++) {
            if (items[i] == s) return i;
        }
        return -1;
    }

    public final boolean contains(Sprite s) {
        return indexOf(s, 0) >= 0;
    }

    /** Takes out the first entry that is {@code s}; false when it is not listed. */
    public final boolean remove(Sprite s) {
        int i = indexOf(s, 0);
        if (i < 0) return false;
        removeAt(i);
        return true;
    }

    public final void removeAt(int index) {
        // The freed last slot is set to null so the list holds no reference to the removed sprite.
        count--;
        System.arraycopy(items, index + 1, items, index, count - index);
        items[count] = null;
    }
}
