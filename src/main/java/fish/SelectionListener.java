package fish;

import java.util.EventListener;

/**
 *
 * A Listener notified when an object is selected.
 */
public interface SelectionListener extends EventListener {

    /**
     * This method is called when the selection changed.
     *
     */
    public void selectionChanged(SelectionEvent selectionEvent);

}
