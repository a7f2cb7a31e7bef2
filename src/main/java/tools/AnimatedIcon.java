package tools;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icon wrapping an (animated GIF) ImageIcon. Each new frame repaints the components the icon was
 * painted in; for a cell renderer (tree, table, list) that is the component using the renderer. A
 * null image gives an empty icon of size 0.
 */
public class AnimatedIcon implements Icon {
    private final ImageIcon icon;

    /** Components painted with the icon since the last frame; weak so closed views can be collected. */
    private final Set<Component> targets = Collections.newSetFromMap(new WeakHashMap<Component, Boolean>());

    public AnimatedIcon(ImageIcon icon) {
        this.icon = icon;
        if (icon != null) {
            // With an observer set, ImageIcon reports frames here instead of to the painted
            // component, so repaints go only to the recorded targets.
            icon.setImageObserver(new ImageObserver() {
                public boolean imageUpdate(Image img, int flags, int x, int y, int width, int height) {
                    // Painting the icon again puts its component back, so components that no
                    // longer show the icon drop out.
                    Component[] shown;
                    // imageUpdate runs on an image loading thread and paintIcon on the event
                    // thread. The set is copied under the lock, and the repaints run outside it.
                    synchronized (targets) {
                        shown = targets.toArray(new Component[0]);
                        targets.clear();
                    }
                    for (Component c : shown) {
                        if (c.isShowing()) {
                            c.repaint();
                        }
                    }
                    // Returning false ends the updates. Animated GIF frames come as FRAMEBITS
                    // without ALLBITS, so the animation keeps running.
                    return (flags & (ALLBITS | ABORT)) == 0;
                }
            });
        }
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (icon == null) {
            return;
        }
        Component target = c;
        // A renderer sits in a CellRendererPane, where repainting it shows nothing, so the climb
        // reaches the tree, table or list. The loop also handles nested renderers.
        while (target != null && target.getParent() instanceof CellRendererPane) {
            target = target.getParent().getParent();
        }
        if (target != null) {
            synchronized (targets) {
                targets.add(target);
            }
        }
        icon.paintIcon(c, g, x, y);
    }

    @Override
    public int getIconWidth() {
        return icon == null ? 0 : icon.getIconWidth();
    }

    @Override
    public int getIconHeight() {
        return icon == null ? 0 : icon.getIconHeight();
    }
}
