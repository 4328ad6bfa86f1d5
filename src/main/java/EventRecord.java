/**
 * The message shown when an entry is unlocked: the text of string record {@code textId}.
 */
public class EventRecord extends ScreenEvent {

    public EventRecord(int id, int textId, int a, int b) {
        // The record bytes make the message's single line.
        super(id, RICApp.readRecordBytes(textId), null);
    }
}
