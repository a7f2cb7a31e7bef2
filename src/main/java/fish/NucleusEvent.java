package fish;

import java.util.EventObject;

/**
 * An event used for the communication between a Channel and its Nucleus
 * A channel function can trigger one of these events when something
 * need the user attention.
 */
public class NucleusEvent extends EventObject {

    public enum Type {
        ADD,
        DELETE,
        START_PROCESSING,
        END_PROCESSING,
        START_DB_SAVING,
        END_DB_SAVING,
        START_OBJECTS_EDITION,
        END_OBJECTS_EDITION,
        CHANNEL_SEUIL_TYPE_CHANGED,
        CHANNEL_SEUIL_VALUE_CHANGED,
        CHANNEL_ROI_CHANGED,
        CHANNEL_RESET,
        CELL_LOG_EVENT
    };

    private Nucleus nucleus;
    /**
     * Channel index the event refers to, as given by the sender.
     */
    private int index;
    private Type type;

    public NucleusEvent(Object source, Nucleus nucleus, int index, Type type) {
        // EventObject rejects a null source with IllegalArgumentException. The nucleus is carried
        // separately from the source.
        super(source);
        this.nucleus = nucleus;
        this.index = index;
        this.type = type;
    }

    /**
     * @return the nucleus
     */
    public Nucleus getNucleus() {
        return nucleus;
    }

    /**
     * @return the channel index
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return the type
     */
    public Type getType() {
        return type;
    }
}
