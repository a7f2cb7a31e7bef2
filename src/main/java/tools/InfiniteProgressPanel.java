package tools;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Glass pane that greys out the window, shows a turning spinner with a text, and swallows mouse and
 * key events while it runs. Its methods may be called from any thread.
 */
public class InfiniteProgressPanel extends JComponent {
    private static final long serialVersionUID = 1L;

    private static final int BARS = 12;

    /**
     * Written from any thread and read while painting.
     */
    private volatile String text = "";
    /**
     * Only changed by the timer, which runs on the event thread.
     */
    private int step = 0;
    private final Timer timer;

    /** Swallows the key events meant for this panel's window while it is shown. */
    private final KeyEventDispatcher keyBlocker = new KeyEventDispatcher() {
        public boolean dispatchKeyEvent(KeyEvent e) {
            // Returning true consumes the key. Only events for this panel's own window are
            // blocked, and only while it is visible; other windows keep the keyboard.
            return isVisible() && e.getComponent() != null
                    && SwingUtilities.getRoot(e.getComponent()) == SwingUtilities.getRoot(InfiniteProgressPanel.this);
        }
    };

    public InfiniteProgressPanel() {
        setOpaque(false);
        setVisible(false);
        setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Having mouse listeners makes the glass pane the target of every mouse event.
        MouseAdapter eater = new MouseAdapter() {
        };
        // The listeners do nothing, but having them makes the panel the target of mouse events, so
        // nothing below it receives clicks.
        addMouseListener(eater);
        addMouseMotionListener(eater);
        addMouseWheelListener(eater);
        // 80 ms per step with 12 bars gives one full turn in about 960 ms.
        timer = new Timer(80, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                step = (step + 1) % BARS;
                repaint();
            }
        });
    }

    /**
     * Sets the text shown under the spinner.
     */
    public void setText(String text) {
        // Null becomes "" because paintComponent calls isEmpty on the text.
        this.text = text == null ? "" : text;
        repaint();
    }

    /**
     * Shows the panel and starts the animation; returns at once.
     */
    public void start() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // The check keeps repeated start calls from adding the key dispatcher twice.
                if (!timer.isRunning()) {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyBlocker);
                    timer.start();
                }
                setVisible(true);
                repaint();
            }
        });
    }

    /**
     * Stops the animation and hides the panel.
     */
    public void stop() {
        // invokeLater keeps call order, so start then stop from one thread ends hidden.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                timer.stop();
                KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyBlocker);
                setVisible(false);
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        // A copy is used so the hints and composite set here do not reach later painting; it is
        // disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // White at alpha 160 of 255 greys the window out to about 63 %.
        g2.setColor(new Color(255, 255, 255, 160));
        g2.fillRect(0, 0, getWidth(), getHeight());

        int cx = getWidth() / 2;
        int cy = getHeight() / 2;
        // The radius is 1/12 of the smaller side, at least 10. For example, 600x400 gives 33, and
        // a stroke of 8.25.
        int radius = Math.max(10, Math.min(getWidth(), getHeight()) / 12);
        g2.setStroke(new BasicStroke(radius / 4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < BARS; i++) {
            // The bar at the current step is darkest; the ones behind it fade out.
            int age = (step - i + BARS) % BARS;
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f - age / (float) BARS));
            g2.setColor(Color.DARK_GRAY);
            double angle = 2 * Math.PI * i / BARS;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            // Each bar runs from half the radius out to the full radius.
            g2.drawLine((int) (cx + cos * radius / 2), (int) (cy + sin * radius / 2), (int) (cx + cos * radius), (int) (cy + sin * radius));
        }

        // A local copy of the volatile field, so the check and the drawing use the same string.
        String shown = text;
        if (!shown.isEmpty()) {
            g2.setComposite(AlphaComposite.SrcOver);
            g2.setFont(getFont());
            FontMetrics fm = g2.getFontMetrics();
            g2.setColor(Color.BLACK);
            // The text is centred, with its top 10 px below the spinner's outer edge.
            g2.drawString(shown, cx - fm.stringWidth(shown) / 2, cy + radius + 10 + fm.getAscent());
        }
        g2.dispose();
    }
}
