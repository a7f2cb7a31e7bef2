package gui.modalProgressDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Creates progress monitors shown as a modal dialog when the task takes longer than a delay.
 */
public class ProgressUtil
{
	/**
	 * Returns a monitor for a task run on the calling (worker) thread. After {@link
	 * ProgressMonitor#start(String)}, once milliSecondsToWait have passed without current reaching
	 * total, a modal dialog owned by owner's window (owner may be null) shows the status and
	 * progress; it closes when current reaches total.
	 */
	public static ProgressMonitor createModalProgressMonitor(Component owner, int total, boolean indeterminate, int milliSecondsToWait)
	{
		ProgressMonitor monitor = new ProgressMonitor(total, indeterminate, milliSecondsToWait);
		monitor.addChangeListener(new DialogDriver(owner, monitor));
		return monitor;
	}

	/**
	 * Drives the dialog from the monitor's changes; all its state is touched on the event thread only.
	 */
	private static class DialogDriver implements ChangeListener, Runnable
	{
		private final Component owner;
		private final ProgressMonitor monitor;
		private Timer timer;
		private JDialog dialog;
		private JLabel label;
		private JProgressBar bar;
		private boolean finished = false;

		DialogDriver(Component owner, ProgressMonitor monitor)
		{
			this.owner = owner;
			this.monitor = monitor;
		}

		public void stateChanged(ChangeEvent e)
		{
			// Every change queues run(), which reads the monitor afresh, so queued runs only
			// repeat the latest state.
			SwingUtilities.invokeLater(this);
		}

		/**
		 * Brings the dialog up to date with the monitor.
		 */
		public void run()
		{
			// After completion, later changes and a late timer are ignored, so the dialog never
			// reopens.
			if (finished)
			{
				return;
			}
			// Completion is checked before the timer is created. A task that ends before its first
			// run, or one whose total is 0 or less, never starts a timer.
			if (monitor.getCurrent() >= monitor.getTotal())
			{
				finished = true;
				if (timer != null)
				{
					timer.stop();
				}
				if (dialog != null)
				{
					dialog.dispose();
				}
				return;
			}
			// The delay counts from when the event thread handles the first change after start,
			// not from start itself.
			if (timer == null && monitor.isStarted())
			{
				timer = new Timer(monitor.getMilliSecondsToWait(), new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						showDialog();
					}
				});
				// The timer is one-shot: the dialog is shown at most once.
				timer.setRepeats(false);
				timer.start();
			}
			if (dialog != null)
			{
				label.setText(monitor.getStatus());
				bar.setValue(monitor.getCurrent());
			}
		}

		private void showDialog()
		{
			// The timer's event may already be queued when completion arrives.
			if (finished)
			{
				return;
			}
			// A null owner gives a dialog with no owner window.
			Window window = owner instanceof Window ? (Window) owner : (owner == null ? null : SwingUtilities.getWindowAncestor(owner));
			dialog = new JDialog(window, "Progress", Dialog.ModalityType.APPLICATION_MODAL);
			// The user cannot close the dialog; only completion disposes it.
			dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			label = new JLabel(monitor.getStatus());
			bar = new JProgressBar(0, monitor.getTotal());
			bar.setIndeterminate(monitor.isIndeterminate());
			bar.setValue(monitor.getCurrent());
			JPanel panel = new JPanel(new BorderLayout(0, 10));
			panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
			panel.add(label, BorderLayout.NORTH);
			panel.add(bar, BorderLayout.CENTER);
			dialog.setContentPane(panel);
			dialog.pack();
			// The dialog is at least 350 px wide so short status texts still give a usable bar.
			dialog.setSize(Math.max(dialog.getWidth(), 350), dialog.getHeight());
			dialog.setLocationRelativeTo(window);
			// Blocks here, still handling events, until run() disposes the dialog.
			dialog.setVisible(true);
		}
	}
}
