package gui;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: drives the program's windows as a user would, from the test thread: finds shown
 * windows and their components, presses buttons and answers message boxes, all on the event
 * thread.
 */
public class SwingDriver
{
	public interface Action
	{
		void run() throws Exception;
	}

	/** Runs a on the event thread and waits for it. */
	public static void edt(Action a) throws Exception
	{
		get(() ->
		{
			a.run();
			return null;
		});
	}

	/** Computes c on the event thread. */
	public static <T> T get(Callable<T> c) throws Exception
	{
		// One-element arrays because the lambda may only capture effectively final locals; they
		// carry the value or the exception back from the event thread.
		Object[] result = new Object[1];
		Exception[] error = new Exception[1];
		// invokeAndWait throws if called on the event thread, so get and edt are only for the test
		// thread. Catching inside keeps the exception's own type instead of an
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				result[0] = c.call();
			}
			catch (Exception e)
			{
				error[0] = e;
			}
		});
		if (error[0] != null)
			throw error[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Waits up to seconds for condition (checked on the event thread). */
	public static void waitFor(String what, double seconds, Callable<Boolean> condition) throws Exception
	{
		// For example, 0.5 seconds gives 500 ms.
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end)
		{
			// A null result counts as not yet true.
			if (Boolean.TRUE.equals(get(condition)))
				return;
			Thread.sleep(50);
		}
		// fail throws, so a timed-out wait never returns normally.
		fail("timed out waiting for " + what);
	}

	/** The shown window whose title (frame or dialog) is title, waiting for it. */
	public static Window window(String title) throws Exception
	{
		Window[] found = new Window[1];
		waitFor("window " + title, 20, () ->
		{
			for (Window w : Window.getWindows())
			{
				// Only JDialog and JFrame titles are read; any other window gets null and never
				// matches.
				String t = w instanceof JDialog ? ((JDialog) w).getTitle() : w instanceof JFrame ? ((JFrame) w).getTitle() : null;
				if (w.isShowing() && title.equals(t))
				{
					found[0] = w;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** The shown message box whose text contains text, waiting for it. */
	public static Window message(String text) throws Exception
	{
		Window[] found = new Window[1];
		waitFor("message " + text, 30, () ->
		{
			for (Window w : Window.getWindows())
			{
				if (w.isShowing() && w instanceof JDialog)
				{
					for (JOptionPane pane : all(w, JOptionPane.class, p -> true))
					{
						if (String.valueOf(pane.getMessage()).contains(text))
						{
							found[0] = w;
							return true;
						}
					}
				}
			}
			return false;
		});
		return found[0];
	}

	/** Answers the message box that contains text with the button labelled answer. */
	public static void answer(String text, String answer) throws Exception
	{
		Window box = message(text);
		click(button(box, answer));
		// Waiting for the close keeps a later message() from finding this same box again.
		waitFor("message closed " + text, 10, () -> !box.isShowing());
	}

	public static <T extends Component> List<T> all(Component root, Class<T> type, Predicate<T> test)
	{
		List<T> list = new ArrayList<T>();
		collect(root, type, test, list);
		return list;
	}

	private static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> test, List<T> list)
	{
		// The root itself is tested as well as its descendants.
		if (type.isInstance(c) && test.test(type.cast(c)))
			list.add(type.cast(c));
		if (c instanceof Container)
		{
			for (Component child : ((Container) c).getComponents())
				collect(child, type, test, list);
		}
	}

	/** The first component of type in root that passes test (read on the event thread). */
	public static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) throws Exception
	{
		List<T> list = get(() -> all(root, type, test));
		if (list.isEmpty())
			fail("no " + type.getSimpleName() + " found");
		return list.get(0);
	}

	public static AbstractButton button(Component root, String text) throws Exception
	{
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** The component that follows the label text in the label's panel (a form row). */
	public static Component fieldOf(Component root, String label) throws Exception
	{
		JLabel l = find(root, JLabel.class, x -> label.equals(x.getText()));
		return get(() ->
		{
			Container parent = l.getParent();
			for (int i = 0; i < parent.getComponentCount(); i++)
			{
				// A form row's field is the next child after its label in the parent's order.
				if (parent.getComponent(i) == l)
					return parent.getComponent(i + 1);
			}
			return null;
		});
	}

	/** Presses a button without waiting for what it starts (it may open a modal box). */
	public static void click(AbstractButton button)
	{
		// invokeLater, not invokeAndWait: a modal box opened by the click would block the event
		// thread until it closes, and waiting here would hang the test.
		SwingUtilities.invokeLater(() -> button.doClick());
	}
}
