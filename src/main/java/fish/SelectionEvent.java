/*
 * Carries a selection to SelectionListener.selectionChanged: the selected node, typed only as
 * Object, together with the Channel and Nucleus that contain it. The constructor sets each field
 * once, and afterwards they are only read.
 */
package fish;

import java.util.EventObject;

/**
 * An event sent when a selection happened.
 */
public class SelectionEvent extends EventObject {

    /**
     * Can hold a node of any kind, so a listener must check its type before casting.
     */
    private Object selectedNode;
    private Channel parentChannel;
    private Nucleus parentNucleus;

    public SelectionEvent(Object source, Object selectedNode, Channel parentChannel,
                          Nucleus parentNucleus) {
        super(source);
        this.selectedNode = selectedNode;
        this.parentChannel = parentChannel;
        this.parentNucleus = parentNucleus;
    }

    /**
     * @return the selectedNode
     */
    public Object getSelectedNode() {
        return selectedNode;
    }

    /**
     * @return the parentChannel
     */
    public Channel getParentChannel() {
        return parentChannel;
    }

    /**
     * @return the parentNucleus
     */
    public Nucleus getParentNucleus() {
        return parentNucleus;
    }
}
