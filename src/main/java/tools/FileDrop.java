/*
 * Attaches one drop handler to a component and to each of its descendants, and watches containers
 * so that children added later get it too. A drag is accepted as a copy only when the data offers
 * Java's file list flavor or the text/uri-list flavor. On a drop, the files are read from
 * whichever flavor is offered and passed to the listener, which is called only when at least one
 * file was read.
 */
package tools;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes a component and all its descendants (also those added later) accept files dropped from
 * the desktop, and hands them to a listener. It replaces the drop targets the descendants had.
 */
public class FileDrop {
    /**
     * Receives the dropped files.
     */
    public interface Listener {
        /**
         * Called only with a non-empty array.
         */
        void filesDropped(File[] files);
    }

    /** File lists as some X11 desktops send them: one URI a line. */
    private static DataFlavor uriListFlavor;

    static {
        try {
            // If the flavor cannot be built, the field stays null and isUriList matches nothing,
            // which leaves only the Java file list.
            uriListFlavor = new DataFlavor("text/uri-list;class=java.lang.String");
        } catch (ClassNotFoundException e) {
            uriListFlavor = null;
        }
    }

    private final Listener listener;

    private final DropTargetAdapter dropHandler = new DropTargetAdapter() {
        @Override
        public void dragEnter(DropTargetDragEvent e) {
            check(e);
        }

        @Override
        public void dragOver(DropTargetDragEvent e) {
            check(e);
        }

        @Override
        public void drop(DropTargetDropEvent e) {
            // Same test as check(), so readFiles is only reached for data in one of the two
            // supported flavors.
            if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor) && !isUriList(e.getCurrentDataFlavors())) {
                e.rejectDrop();
                return;
            }
            e.acceptDrop(DnDConstants.ACTION_COPY);
            List<File> files = readFiles(e.getTransferable());
            // Success is reported only when files were read; a URI list without file: entries
            // counts as a failed drop, and the listener is not called.
            e.dropComplete(!files.isEmpty());
            if (!files.isEmpty()) {
                listener.filesDropped(files.toArray(new File[0]));
            }
        }
    };

    /**
     * One instance is shared by all watched containers, which lets register remove it before
     * adding it.
     */
    private final ContainerAdapter childWatcher = new ContainerAdapter() {
        @Override
        public void componentAdded(ContainerEvent e) {
            register(e.getChild());
        }
    };

    public FileDrop(Component component, Listener listener) {
        this.listener = listener;
        register(component);
    }

    private void register(Component component) {
        // Constructing the DropTarget binds it to the component in place of its previous one, so
        // the object needs no field.
        new DropTarget(component, DnDConstants.ACTION_COPY, dropHandler, true);
        if (component instanceof Container) {
            Container container = (Container) component;
            // Removing before adding keeps a single listener per container when register reaches
            // the same container again, for example a child removed and added back.
            container.removeContainerListener(childWatcher);
            container.addContainerListener(childWatcher);
            // Covers the tree as it is now; later additions arrive through childWatcher.
            for (Component child : container.getComponents()) {
                register(child);
            }
        }
    }

    private static void check(DropTargetDragEvent e) {
        if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || isUriList(e.getCurrentDataFlavors())) {
            e.acceptDrag(DnDConstants.ACTION_COPY);
        } else {
            e.rejectDrag();
        }
    }

    private static boolean isUriList(DataFlavor[] flavors) {
        for (DataFlavor flavor : flavors) {
            if (flavor.equals(uriListFlavor)) {
                return true;
            }
        }
        return false;
    }

    private static List<File> readFiles(Transferable transferable) {
        List<File> files = new ArrayList<File>();
        try {
            // The Java file list is preferred when both flavors are offered.
            if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                for (Object file : (List<?>) transferable.getTransferData(DataFlavor.javaFileListFlavor)) {
                    files.add((File) file);
                }
            } else {
                String uris = (String) transferable.getTransferData(uriListFlavor);
                // Lines may end in CRLF or LF, and only file: URIs are kept, so comment lines
                // starting with # and other schemes are dropped.
                for (String line : uris.split("\r?\n")) {
                    line = line.trim();
                    if (line.startsWith("file:")) {
                        // A malformed URI throws and ends the loop; the files read before it are
                        // still returned.
                        files.add(new File(new URI(line)));
                    }
                }
            }
        } catch (Exception e) {
            // Any read or parse failure is printed and the partial list is returned, which drop
            // treats as a failure only when it is empty.
            e.printStackTrace();
        }
        return files;
    }
}
