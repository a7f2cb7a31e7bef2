package fish;

/**
 * A Listener notified of nucleus events.
 */
public interface NucleusListener {
    /**
     * This method is called when nucleus state changed.
     */
    public void nucleusChanged(NucleusEvent nucleusEvent);
}
