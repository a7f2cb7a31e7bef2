package tools;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Status line showing a connection status on the left, a message in the middle and a busy icon on
 * the right. Its setters may be called from any thread.
 */
public class JStatusPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private final JLabel statusLabel = new JLabel();
    private final JLabel messageLabel = new JLabel();
    /**
     * The busy icon is fetched once, here, and stays hidden until setBusyStatus(true).
     */
    private final JLabel busyLabel = new JLabel(MiscFactory.getBusyIcon());

    public JStatusPanel() {
        // There is a 10 px gap between the three labels.
        super(new BorderLayout(10, 0));
        setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        busyLabel.setVisible(false);
        add(statusLabel, BorderLayout.WEST);
        add(messageLabel, BorderLayout.CENTER);
        add(busyLabel, BorderLayout.EAST);
    }

    public void setStatus(final String status) {
        onEdt(new Runnable() {
            public void run() {
                statusLabel.setText(status);
            }
        });
    }

    public void setMessage(final String message) {
        onEdt(new Runnable() {
            public void run() {
                messageLabel.setText(message);
            }
        });
    }

    /**
     * Shows or hides the busy icon.
     */
    public void setBusyStatus(final boolean busy) {
        onEdt(new Runnable() {
            public void run() {
                busyLabel.setVisible(busy);
            }
        });
    }

    /**
     * On the event thread the change is immediate, so a following getText sees it. From other
     * threads it is queued, and the order of the calls is kept.
     */
    private static void onEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
}
