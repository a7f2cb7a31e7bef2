package fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job M3: the schema check SmartFish3D runs at start when the preferences name a database. The
 * questions are answered as a user would, from another thread.
 */
public class DatabaseSchemaCheckTest
{
	/**
	 * This is the node FileUserPreferences writes. It is saved before each test and restored
	 * after.
	 */
	private final Preferences node = Preferences.userNodeForPackage(FileUserPreferences.class);
	private byte[] saved;
	private TestDatabase database;

	@Before
	public void savePreferences() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		node.exportNode(out);
		saved = out.toByteArray();
	}

	@After
	public void restore() throws Exception
	{
		node.clear();
		Preferences.importPreferences(new ByteArrayInputStream(saved));
		if (database != null)
		{
			database.drop();
		}
	}

	private void setPreferences(String url) throws Exception
	{
		FileUserPreferences preferences = new FileUserPreferences();
		preferences.setDbConnectionString(url);
		preferences.setDbUserName(TestDatabase.USER);
		preferences.setDbPassword("");
		preferences.setConnectedToDatabase(true);
		preferences.writeDatabaseSettings();
	}

	/** Starts the program; answers its option dialogs in turn and returns their messages. */
	private List<String> start(Integer... answers) throws Exception
	{
		// Filled by the answering thread and read by the test after join.
		final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
		final List<Integer> queue = new ArrayList<Integer>(Arrays.asList(answers));
		Thread answering = new Thread(() -> {
			List<Window> seen = new ArrayList<Window>(), done = new ArrayList<Window>();
			while (!Thread.currentThread().isInterrupted())
			{
				for (Window w : Window.getWindows())
				{
					// answered from the scan after the one that saw it shown: an answer set before
					// the dialog's own shown event is cleared by it
					boolean shown = w instanceof JDialog && w.isShowing() && !done.contains(w) && seen.contains(w);
					if (w.isShowing() && !seen.contains(w))
						seen.add(w);
					JOptionPane pane = shown ? find((JDialog) w) : null;
					if (pane != null)
					{
						done.add(w);
						messages.add(String.valueOf(pane.getMessage()));
						// Dialogs beyond the given answers are cancelled.
						Object answer = queue.isEmpty() ? JOptionPane.CANCEL_OPTION : queue.remove(0);
						// The value is set on the event thread, which closes the dialog with that
						// answer.
						SwingUtilities.invokeLater(() -> pane.setValue(answer));
					}
				}
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		});
		answering.start();
		try
		{
			// The constructor returns only after the start checks, dialogs included, are done.
			assertNotNull(new SmartFish3D());
		}
		finally
		{
			// Interrupt and join, so no dialog is answered after start returns.
			answering.interrupt();
			answering.join();
		}
		return messages;
	}

	private static JOptionPane find(JDialog dialog)
	{
		// Only dialogs whose first component is a JOptionPane are answered. Others give null and
		// are skipped.
		return dialog.getContentPane().getComponentCount() > 0 && dialog.getContentPane().getComponent(0) instanceof JOptionPane
				? (JOptionPane) dialog.getContentPane().getComponent(0) : null;
	}

	@Test
	public void emptyDatabaseGetsTheVersionTableAndIsOfferedTheUpgrade() throws Exception
	{
		database = new TestDatabase(false);
		setPreferences(database.url());
		// OK to the upgrade question, Cancel to the confirmation: the program starts without upgrade
		List<String> messages = start(JOptionPane.OK_OPTION, JOptionPane.CANCEL_OPTION);
		assertEquals(messages.toString(), 2, messages.size());
		assertTrue(messages.get(0), messages.get(0).contains("need to upgrade your database schema " + database.name + " on 127.0.0.1:3306"));
		// The version table is created at 150 even though the upgrade was cancelled.
		assertEquals("150", database.value("select value from properties where name='schema_version'"));
		assertEquals("150", new DatabaseStorage(new DatabaseConfig(database.url(), TestDatabase.USER, "")).getSchemaVersion());

		// a server that cannot be reached does not stop the start, and asks nothing
		setPreferences("jdbc:mysql://127.0.0.1:1/" + database.name);
		assertEquals(0, start().size());
	}

	@Test
	public void schema150IsUpgradedTo151AndAScriptMadeDatabaseAsksNothing() throws Exception
	{
		database = new TestDatabase(true);
		// Dropping a column and setting version 150 gives the schema 150 the upgrade starts from.
		database.execute("ALTER TABLE object DROP COLUMN intIntensity");
		database.execute("UPDATE properties SET value='150'");
		setPreferences(database.url());
		// Three answers: the upgrade question, the confirmation and the final message.
		List<String> messages = start(JOptionPane.OK_OPTION, JOptionPane.OK_OPTION, JOptionPane.OK_OPTION);
		assertEquals(messages.toString(), 3, messages.size());
		assertEquals("Nemo database schema has been updated to version 151", messages.get(2));
		assertEquals("151", database.value("select value from properties where name='schema_version'"));
		// The query fails unless the upgrade added intIntensity back. The table has no rows, so
		// the count is 0.
		assertEquals(0, database.count("select count(intIntensity) from object"));
		// 151 needs nothing more for program version 152
		assertEquals(0, start().size());

		database.drop();
		database = new TestDatabase(true);
		setPreferences(database.url());
		// A database made from the script is expected to be at 152 already.
		assertEquals(0, start().size());
		assertEquals("152", database.value("select value from properties where name='schema_version'"));
	}
}
