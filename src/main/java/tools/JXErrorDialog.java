/*
 * Shows a modal error message with a "Details" button that reveals or hides the stack trace of a
 * throwable. A call from any thread is re-posted to the Swing event thread, and a headless system
 * shows nothing. The trace is rendered to text once, placed in a hidden scroll pane below the
 * message, and the button toggles it and repacks the dialog.
 */
package tools;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Modal error message with a "Details" button that shows or hides the stack trace.
 */
public class JXErrorDialog {
    /**
     * Shows the dialog; may be called from any thread (off the event thread it is shown later and
     * this returns at once). Does nothing on a headless system.
     */
    public static void showDialog(final Component owner, final String title, final String message, final Throwable t) {
        // Returning here avoids creating Swing components where no display exists.
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        // Off the event thread the same call is queued and this call returns at once, so callers
        // never block on the modal dialog.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    showDialog(owner, title, message, t);
                }
            });
            return;
        }

        StringWriter trace = new StringWriter();
        // A null throwable leaves the trace text empty.
        if (t != null) {
            t.printStackTrace(new PrintWriter(trace));
        }
        JTextArea traceArea = new JTextArea(trace.toString());
        traceArea.setEditable(false);
        traceArea.setCaretPosition(0);
        final JScrollPane traceScroll = new JScrollPane(traceArea);
        traceScroll.setPreferredSize(new Dimension(600, 250));
        traceScroll.setVisible(false);

        final JButton details = new JButton("Details >>");
        // With no throwable there is nothing to reveal, so the button stays disabled.
        details.setEnabled(t != null);
        final JPanel panel = new JPanel(new BorderLayout(0, 8));
        JPanel top = new JPanel(new BorderLayout(10, 0));
        top.add(new JLabel(message), BorderLayout.CENTER);
        top.add(details, BorderLayout.EAST);
        panel.add(top, BorderLayout.NORTH);
        panel.add(traceScroll, BorderLayout.CENTER);
        details.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                traceScroll.setVisible(!traceScroll.isVisible());
                details.setText(traceScroll.isVisible() ? "<< Details" : "Details >>");
                // The panel's window is the option pane's dialog, and packing it grows or shrinks
                // the dialog by the scroll pane's 600x250 preferred size.
                Window window = SwingUtilities.getWindowAncestor(panel);
                if (window != null) {
                    window.pack();
                }
            }
        });
        JOptionPane.showMessageDialog(owner, panel, title, JOptionPane.ERROR_MESSAGE);
    }
}
