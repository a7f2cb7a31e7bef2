/*
 * Saves two cells in a test database, the first with status OK and comment "first", the second
 * rejected with comment "second", then opens a browser on them and drives its buttons, text fields
 * and actions as a user would. Each query is started on the event thread and awaited through the
 * model's QUERY_END event before the test reads the table model. The view, model, table and
 * database are static and shared by all tests, which run in name order. The unreachable-database
 * test uses its own model, then cellsObjects… needs both cells, deleteRemoves… deletes one, and
 * failedOrEmpty… sees only the cell that remains.
 */
package gui.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fish.DatabaseActionEvent;
import fish.DatabaseConfig;
import fish.FishConfig;
import fish.FishNucleusResult;
import fish.TestDatabase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job M17, the database browser (DatabaseController with its DatabaseView and DatabaseTableModel)
 * on cells saved by the program: the cell, object and distance queries with their filters, a row
 * copied, a cell deleted from a sorted table, failed and empty queries, and a browser on an
 * unreachable database.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DatabaseBrowserTest
{
	private static TestDatabase database;
	private static DatabaseView view;
	private static DatabaseTableModel model;
	private static JTable table;

	@BeforeClass
	public static void saveCellsAndOpenBrowser() throws Exception
	{
		database = new TestDatabase(true);
		FishConfig fishConfig = database.load();
		// The nuclei are named after their field with "/0" and "/1", as the assertions below show;
		// the comments let queries tell the two cells apart.
		fishConfig.getNucleusList().get(0).save(FishNucleusResult.STATUS_GLOBAL_OK, "first");
		fishConfig.getNucleusList().get(1).save(FishNucleusResult.STATUS_GLOBAL_REJECTED, "second");
		model = new DatabaseTableModel(new DatabaseConfig(database.url(), TestDatabase.USER, ""));
		SwingUtilities.invokeAndWait(() -> view = (DatabaseView) new DatabaseController(model).getView());
		// The first table found in depth-first order is taken as the result table.
		table = all(view, JTable.class).get(0);
	}

	@AfterClass
	public static void dropDatabase() throws Exception
	{
		// The view is disposed on the event thread before the connection is closed and the
		// database dropped.
		SwingUtilities.invokeAndWait(() -> view.dispose());
		model.getConnection().close();
		database.drop();
	}

	/**
	 * Walks depth-first in component order and leaves out the container itself, so the order of
	 * the text fields found is the order search relies on.
	 */
	private static <T> List<T> all(Container container, Class<T> kind)
	{
		List<T> found = new ArrayList<T>();
		for (Component c : container.getComponents())
		{
			if (kind.isInstance(c))
			{
				found.add(kind.cast(c));
			}
			if (c instanceof Container)
			{
				found.addAll(all((Container) c, kind));
			}
		}
		return found;
	}

	private static AbstractButton button(String text)
	{
		for (AbstractButton b : all(view, AbstractButton.class))
		{
			if (text.equals(b.getText()))
			{
				return b;
			}
		}
		// Throwing here makes a missing button fail the test with its label as the message.
		throw new AssertionError(text);
	}

	/** Runs something on the event thread that starts a query, and waits for the query's end. */
	private static void query(Runnable start) throws Exception
	{
		CountDownLatch end = new CountDownLatch(1);
		// The listener is added before the query starts, so a query that ends quickly still
		// releases the latch.
		fish.DatabaseActionListener listener = e -> {
			if (e.getType().equals(DatabaseActionEvent.Type.QUERY_END))
				end.countDown();
		};
		model.addDatabaseActionListener(listener);
		SwingUtilities.invokeLater(start);
		assertTrue("query ended", end.await(20, TimeUnit.SECONDS));
		model.removeDatabaseActionListener(listener);
		// Flushes events queued on the event thread before this one, so table updates posted at
		// the query's end are applied before the test reads the model.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** Chooses the output, sets the filter fields (cell, comments, channel, object) and searches. */
	private static void search(String output, String... filters) throws Exception
	{
		query(() -> {
			button(output).doClick();
			// Filters match fields by position: search("Objects", "f/0", "", "", "gene1%") fills
			// the cell and object fields and clears the comment and channel fields; any field
			// without a filter is set to "".
			List<JTextField> fields = all(view, JTextField.class);
			for (int i = 0; i < fields.size(); i++)
			{
				fields.get(i).setText(i < filters.length ? filters[i] : "");
			}
			button("Search").doClick();
		});
	}

	private static List<String> column(int col)
	{
		List<String> values = new ArrayList<String>();
		for (int row = 0; row < model.getRowCount(); row++)
		{
			for (int c = 0; c < model.getColumnCount(); c++)
			{
				// Reading every cell makes any value that fails to convert throw here, not only
				// those in the checked column.
				model.getValueAt(row, c); // every value converts
			}
			values.add(String.valueOf(model.getValueAt(row, col)));
		}
		return values;
	}

	@Test
	public void cellsObjectsAndDistancesAreQueriedWithTheirFiltersAndCopied() throws Exception
	{
		String field = database.value("select field from nucleus limit 1");
		// The comment filter "sec%" matches only the second cell, so one row named field/1 with
		// status Rejected is expected.
		search("Cells", "", "sec%");
		assertEquals("[" + field + "/1]", column(1).toString());
		assertEquals("Rejected", model.getValueAt(0, 3));

		search("Objects", field + "/0", "", "", "gene1%");
		assertEquals(database.count("select count(*) from object join channel on object.id_channel=channel.id join nucleus on id_nucleus=nucleus.id"
				+ " where nucleus.name='" + field + "/0' and object.name like 'gene1%'"), model.getRowCount());
		assertTrue(column(2).toString(), model.getRowCount() > 0 && column(2).stream().allMatch(n -> n.startsWith("gene1-")));

		SwingUtilities.invokeAndWait(() -> {
			table.setRowSelectionInterval(0, 0);
			// Copies the selected row; the clipboard text starts with the row's columns separated
			// by tabs.
			view.copyAction.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "copy"));
		});
		String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertTrue(copied, copied.startsWith(field + "\t" + field + "/0\tgene1-"));

		query(() -> {
			button("Distances").doClick();
			all(view, JTextField.class).forEach(f -> f.setText(""));
			// Selecting index 1 in the last combo box is expected to give exactly the distance
			// rows stored with type 0.
			all(view, JComboBox.class).get(all(view, JComboBox.class).size() - 1).setSelectedIndex(1);
			button("Search").doClick();
		});
		int homologous = database.count("select count(*) from distance where type=0");
		assertTrue(homologous > 0);
		assertEquals(homologous, model.getRowCount());
		// Of those rows, the ones in column 1 named field/0 must equal the distances of the cell
		// commented "first".
		assertEquals(database.count("select count(*) from distance where type=0 and id_nucleus=(select id from nucleus where comment='first')"),
				column(1).stream().filter(n -> n.equals(field + "/0")).count());
	}

	@Test
	public void deleteRemovesTheCellSelectedInTheSortedTable() throws Exception
	{
		String field = database.value("select field from nucleus limit 1");
		search("Cells");
		assertEquals(2, model.getRowCount());
		SwingUtilities.invokeAndWait(() -> {
			table.getRowSorter().toggleSortOrder(1);
			// Two toggles sort column 1 descending, so view row 0 is field/1 while the model row
			// order is unchanged, and delete must map the selected view row to its model row.
			table.getRowSorter().toggleSortOrder(1); // descending: field/1 first
			table.setRowSelectionInterval(0, 0);
		});
		assertTrue(view.deleteAction.isEnabled());
		Thread answering = new Thread(() -> {
			Window seen = null;
			// Polls about every 100 ms for at most 200 scans, about 20 seconds, for a shown dialog
			// whose content pane starts with a JOptionPane.
			for (int i = 0; i < 200; i++)
			{
				for (Window w : Window.getWindows())
				{
					if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
							&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
					{
						// answered on the next scan: an answer set before the dialog's own shown
						// event is cleared by it
						if (w != seen)
						{
							seen = w;
							continue;
						}
						JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
						// Setting the value on the event thread closes the modal confirmation with
						// OK, which lets the delete action go on.
						SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
						return;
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
		// The delete action is posted with invokeLater, so the test thread waits on the query's
		// end and is not blocked by the modal confirmation.
		query(() -> view.deleteAction.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "delete")));
		answering.join();
		assertEquals("[" + field + "/0]", column(1).toString());
		assertEquals(field + "/0", database.value("select group_concat(name) from nucleus"));
		// Only one nucleus is left, so this query yields its id.
		int id = database.count("select id from nucleus");
		// After the delete, every channel and every distance must belong to the remaining cell,
		// and no object may refer to a channel that no longer exists.
		assertEquals(database.count("select count(*) from channel"), database.count("select count(*) from channel where id_nucleus=" + id));
		assertEquals(database.count("select count(*) from distance"), database.count("select count(*) from distance where id_nucleus=" + id));
		assertEquals(0, database.count("select count(*) from object where id_channel not in (select id from channel)"));
	}

	@Test
	public void failedOrEmptyQueriesLeaveNoRowsUnderTheNewColumns() throws Exception
	{
		search("Cells");
		assertTrue(model.getRowCount() > 0);
		// A query on a table that does not exist must clear the earlier rows and leave none.
		model.submitQuery(DatabaseTableModel.QueryType.OBJECTS, "select x from nowhere");
		assertEquals(0, model.getRowCount());
		search("Cells");
		// An empty query string gives no rows either.
		model.submitQuery(DatabaseTableModel.QueryType.DISTANCES, "");
		assertEquals(0, model.getRowCount());
	}

	@Test
	public void anUnreachableDatabaseQueriesAndPrintsNothing() throws Exception
	{
		// Nothing listens on port 1 on the local host, so the connection fails.
		DatabaseTableModel offline = new DatabaseTableModel(new DatabaseConfig("jdbc:mysql://127.0.0.1:1/none", TestDatabase.USER, ""));
		offline.submitQuery(DatabaseTableModel.QueryType.OBJECTS, "select name from nucleus");
		assertEquals(0, offline.getRowCount());
		SwingUtilities.invokeAndWait(() -> {
			DatabaseView unconnected = (DatabaseView) new DatabaseController(offline).getView();
			// Printing from a browser with no connection is run on the event thread, where the
			// test expects it to finish without an exception.
			unconnected.printAction.actionPerformed(new ActionEvent(unconnected, ActionEvent.ACTION_PERFORMED, "print"));
			unconnected.dispose();
		});
	}
}
