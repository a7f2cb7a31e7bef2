package gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import fish.FishConfig;
import fish.Nucleus;

/**
 * Test helper: answers the modal dialogs of a job as a user would. Each expected dialog is a
 * predicate and an action, taken in order; the action runs on the event thread once the dialog
 * shows. Dialogs nobody expects (progress monitors) are left alone.
 */
class DialogDriver extends Thread
{
	private final List<Predicate<JDialog>> kinds = new ArrayList<Predicate<JDialog>>();
	private final List<Consumer<JDialog>> actions = new ArrayList<Consumer<JDialog>>();
	/**
	 * Keyed by identity: a dialog once answered stays here, so while it is still closing it is
	 * never taken for the next expected one.
	 */
	private final Map<Window, Boolean> done = new IdentityHashMap<Window, Boolean>();
	private volatile Throwable failure;

	DialogDriver()
	{
		setDaemon(true);
	}

	DialogDriver then(Class<?> kind, Consumer<JDialog> action)
	{
		return then(d -> kind.isInstance(d), action);
	}

	DialogDriver then(Predicate<JDialog> kind, Consumer<JDialog> action)
	{
		kinds.add(kind);
		actions.add(action);
		return this;
	}

	/** A JOptionPane dialog answered with OK (or Yes). */
	DialogDriver ok()
	{
		return then(d -> find(d, JOptionPane.class) != null, d -> find(d, JOptionPane.class).setValue(JOptionPane.OK_OPTION));
	}

	@Override
	public void run()
	{
		// The watch gives up after 60 s; finish then reports the expected dialogs that never
		// showed.
		long end = System.currentTimeMillis() + 60000;
		try
		{
			while (!kinds.isEmpty() && System.currentTimeMillis() < end)
			{
				for (Window w : Window.getWindows())
				{
					if (w instanceof JDialog && w.isShowing() && !done.containsKey(w) && kinds.get(0).test((JDialog) w))
					{
						done.put(w, true);
						// Lets the dialog finish showing before the action touches its components.
						Thread.sleep(300);
						// The expected entry is taken off before its action runs, so an action
						// that throws still ends the run with the failure recorded.
						Consumer<JDialog> action = actions.remove(0);
						kinds.remove(0);
						SwingUtilities.invokeAndWait(() -> action.accept((JDialog) w));
						// One dialog per pass: the next pass scans the windows again with the next
						// predicate.
						break;
					}
				}
				Thread.sleep(100);
			}
		}
		catch (Throwable e)
		{
			failure = e;
		}
	}

	/** Waits until every expected dialog was answered. */
	void finish() throws Throwable
	{
		// 70 s outlasts the 60 s the watch runs, so the thread has stopped before failure and
		// kinds are read.
		join(70000);
		if (failure != null)
			throw failure;
		if (!kinds.isEmpty())
			throw new AssertionError(kinds.size() + " expected dialog(s) never showed");
	}

	static DialogDriver start(DialogDriver driver)
	{
		driver.start();
		return driver;
	}

	/**
	 * Depth first in component order; the container itself is not tested. Null when nothing
	 * matches.
	 */
	static <T> T find(Container c, Class<T> kind)
	{
		for (Component child : c.getComponents())
		{
			if (kind.isInstance(child))
				return kind.cast(child);
			if (child instanceof Container)
			{
				T found = find((Container) child, kind);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Children of a match are searched too; the order is component order, which callers index
	 * into.
	 */
	static <T> List<T> findAll(Container c, Class<T> kind, List<T> into)
	{
		for (Component child : c.getComponents())
		{
			if (kind.isInstance(child))
				into.add(kind.cast(child));
			if (child instanceof Container)
				findAll((Container) child, kind, into);
		}
		return into;
	}

	/** Clicks the button (or radio button) whose text starts with the given text. */
	static void click(Container c, String text)
	{
		for (AbstractButton b : findAll(c, AbstractButton.class, new ArrayList<AbstractButton>()))
		{
			// Prefix match: the first button in component order whose text starts with the given
			// text wins.
			if (b.getText() != null && b.getText().startsWith(text))
			{
				b.doClick();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Waits, 60 s at most, until the condition holds, then lets the window settle. */
	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(100);
		}
		Thread.sleep(300);
	}

	/** Waits until no cell of the field is being processed. */
	static void idle(FishConfig fishConfig) throws Exception
	{
		waitFor(() -> {
			for (Nucleus n : fishConfig.getNucleusList())
				if (n.getRuntimeStatus() == Nucleus.Status.PROCESSING)
					return false;
			// Both must hold: no cell still processing and no process still counted as running.
			return fishConfig.getNbRunningProcess() == 0;
		});
	}
}
