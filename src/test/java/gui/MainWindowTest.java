/*
 * Drives the main window of a synthetic field from end to end. A class setup builds and cuts the
 * field, loads its cells into one FishConfig and opens its window through
 * FishConfigFrameController, and every test reuses that shared controller, tree and configuration.
 * Tests select tree nodes and fire actions from the window's action map on the event thread, while
 * a DialogDriver thread answers the modal dialogs each action raises and rethrows its failure on
 * finish(). State carries over between tests, so name order matters: m08 leaves all cells
 * processed for the later tests. Frames of the field windows it opens are gathered so the class
 * teardown disposes of them.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static gui.DialogDriver.waitFor;

import fish.Channel;
import fish.FileUserPreferences;
import fish.FishConfig;
import fish.FishNucleusResult;
import fish.FishObject;
import fish.Nucleus;
import fish.SmartFish3D;
import fish.SmartFish3DApplication;
import fish.SyntheticField;
import fish.UserPreferences;

import gui.SmartFish3DActionMap.ActionType;

import ij.WindowManager;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import view.MSVImagePlus;

/**
 * Jobs M5, M8, M9, M10, M18 and M19 in the main window: open / close a field, process cells and
 * channels (and cancel), show a cell, show it in ImageJ, preferences, about / change log / copy;
 * each through the window's UIController and action map with its dialogs answered as a user
 * would. The methods run in name order: m08 processes the cells that m09 and m10 show.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainWindowTest
{
	/**
	 * As a class rule, one temporary folder serves the whole class and is deleted after the last
	 * test.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Path of the field's configuration file; the open tests reuse it to open the same field
	 * again.
	 */
	private static File conf;
	/**
	 * The field the main window under test shows, with its cells loaded; every test reads and
	 * changes it.
	 */
	private static FishConfig fishConfig;
	private static UIController controller;
	/**
	 * The controller's tree view, cast so tests can select nodes and read their children.
	 */
	private static NucleusTree tree;
	/**
	 * Each field window frame opened here, including the main one, so closeWindows can dispose of
	 * all of them.
	 */
	private static final List<JFrame> frames = new ArrayList<JFrame>();

	@BeforeClass
	public static void cutField() throws Exception
	{
		File field = folder.newFolder("field");
		// Synthetic field written into the folder; its first channel gets a smaller Min vol before
		// the file is saved again, so the cut below reads that value.
		FishConfig created = SyntheticField.create(field, 1, SyntheticField.createApplication());
		created.getChannelConf(1).setVolMin(0.01);
		created.saveConfFile();
		conf = new File(field, FishConfig.CONFIGURATION_FILE_NAME);
		// Runs the command line without a GUI to cut the field into cells before any window loads
		// it; newWindow later expects three cells in the tree.
		SmartFish3D.main(new String[] { "--nogui", conf.getPath(), "--cut", "--stdout" });
		SmartFish3DApplication application = SyntheticField.createApplication();
		// A fresh application and FishConfig read the cut field; loadNucleus needs the
		// configuration loaded first, and the config is registered with the application before its
		// window is built.
		fishConfig = new FishConfig(conf.getPath(), application);
		assertTrue(fishConfig.loadConfigurationFile());
		fishConfig.loadNucleus();
		application.addFishConfig(fishConfig);
		controller = new FishConfigFrameController(fishConfig, application);
		frames.add(controller.getView().getMainFrame());
		// The cast holds only while the controller's tree view is a NucleusTree.
		tree = (NucleusTree) controller.getNucleusTreeView();
	}

	@AfterClass
	public static void closeWindows()
	{
		for (JFrame frame : frames)
			frame.dispose();
	}

	private static void idle() throws Exception
	{
		// Returns once no cell is PROCESSING and the running-process count is zero, or fails after
		// DialogDriver's 60 s limit.
		DialogDriver.idle(fishConfig);
	}

	private static Nucleus cell(String name)
	{
		// Linear search by name; returns null for an unknown name, which fails later at the
		// caller.
		for (Nucleus n : fishConfig.getNucleusList())
			if (n.getName().equals(name))
				return n;
		return null;
	}

	/** Selects a node of the tree (as a click does) and waits for the views to follow. */
	private static void select(Object node) throws Exception
	{
		// invokeAndWait makes the selection on the event thread as a click would; the 300 ms sleep
		// lets listeners refresh the views and the actions' names and enabled states.
		SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(path(tree, node)));
		Thread.sleep(300);
	}

	private static TreePath path(NucleusTree tree, Object node)
	{
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		// Depth-first over every node, matching the user object by identity rather than equals;
		// the first match wins, and a node absent from the tree fails the test.
		for (Object n : Collections.list(root.depthFirstEnumeration()))
			if (((DefaultMutableTreeNode) n).getUserObject() == node)
				return new TreePath(((DefaultMutableTreeNode) n).getPath());
		throw new AssertionError("no node " + node);
	}

	/** Objects shown under a channel of a cell in the tree. */
	private static int shownObjects(Nucleus nucleus, String channel) throws Exception
	{
		// The channel is looked up by name in the cell's map; the child count of its tree node is
		// the number of objects shown.
		TreePath p = path(tree, nucleus.getChannels().get(channel));
		return ((DefaultMutableTreeNode) p.getLastPathComponent()).getChildCount();
	}

	/** Runs an action of a window as its menu item or button does (on the event thread, not waiting). */
	private static void perform(Action action)
	{
		// Fails at once if the current selection leaves the action disabled.
		assertTrue(action.isEnabled());
		// invokeLater rather than invokeAndWait, so a modal dialog the action opens does not block
		// the test thread; the tree is the event source.
		SwingUtilities.invokeLater(() -> action.actionPerformed(new ActionEvent(tree, ActionEvent.ACTION_PERFORMED, null)));
	}

	private static Action action(ActionType type)
	{
		return controller.getSmartFish3DActionMap().get(type);
	}

	private static List<MainPanelView> fieldWindows()
	{
		List<MainPanelView> views = new ArrayList<MainPanelView>();
		// Only displayable frames count, so a disposed window drops out, and only those whose
		// content pane is a field window.
		for (Frame f : Frame.getFrames())
			if (f.isDisplayable() && f instanceof JFrame && ((JFrame) f).getContentPane() instanceof MainPanelView)
				views.add((MainPanelView) ((JFrame) f).getContentPane());
		return views;
	}

	/** Waits for one more field window holding the three cells of the field. */
	private static MainPanelView newWindow(List<MainPanelView> before) throws Exception
	{
		// Waits for exactly one window more than before; removing the earlier views leaves the new
		// one, and get(0) takes it.
		waitFor(() -> fieldWindows().size() == before.size() + 1);
		List<MainPanelView> now = fieldWindows();
		now.removeAll(before);
		MainPanelView view = now.get(0);
		// Registered so the class teardown disposes of this window too.
		frames.add((JFrame) SwingUtilities.getWindowAncestor(view));
		NucleusTree t = DialogDriver.find(view, NucleusTree.class);
		// The new window is only usable once its own tree shows the three cells of the field.
		waitFor(() -> t.getModel().getChildCount(t.getModel().getRoot()) == 3);
		return view;
	}

	/** M5: the command-line file, OPEN_FIELD, a recent file and a dropped file each open a window of the field; CLOSE_FIELD closes one. */
	@Test
	public void m05OpenAndClose() throws Throwable
	{
		List<MainPanelView> before = fieldWindows();
		// With a file argument and no --nogui, the command line opens a window of that field.
		SmartFish3D.main(new String[] { "--stdout", conf.getPath() });
		MainPanelView byCommandLine = newWindow(before);

		before = fieldWindows();
		// The driver starts before the action fires so it is already polling when the file chooser
		// dialog shows; it picks the configuration file and approves it.
		DialogDriver d = DialogDriver.start(new DialogDriver().then(e -> DialogDriver.find(e, JFileChooser.class) != null, e -> {
			JFileChooser chooser = DialogDriver.find(e, JFileChooser.class);
			chooser.setSelectedFile(conf);
			chooser.approveSelection();
		}));
		perform(byCommandLine.getActionMap().get(ActionType.OPEN_FIELD.toString()));
		// Blocks until the chooser was answered and rethrows any failure of the answering thread.
		d.finish();
		MainPanelView byMenu = newWindow(before);

		// the opened field heads the recent files of the next window
		before = fieldWindows();
		// The first recent-file action of the newest window, named after the file's path.
		Action recent = byMenu.getActionMap().get("recent0");
		assertEquals(conf.getPath(), recent.getValue(Action.NAME));
		perform(recent);
		MainPanelView byRecent = newWindow(before);

		// a file dropped on the cell tree of a window
		before = fieldWindows();
		DropTarget target = DialogDriver.find(byRecent, NucleusTree.class).getDropTarget();
		// Offers only the Java file-list flavour, holding the configuration file as the one
		// dropped file.
		Transferable files = new Transferable()
		{
			public DataFlavor[] getTransferDataFlavors()
			{
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor flavor)
			{
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			public Object getTransferData(DataFlavor flavor)
			{
				return Collections.singletonList(conf);
			}
		};
		// The drop is delivered straight to the tree's DropTarget on the event thread; the event's
		// overrides hand over the file list, accepting and completing do nothing, and a rejected
		// drop fails the test.
		SwingUtilities.invokeAndWait(() -> target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY)
		{
			@Override
			public Transferable getTransferable()
			{
				return files;
			}

			@Override
			public DataFlavor[] getCurrentDataFlavors()
			{
				return files.getTransferDataFlavors();
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor)
			{
				return files.isDataFlavorSupported(flavor);
			}

			@Override
			public void acceptDrop(int action)
			{
			}

			@Override
			public void rejectDrop()
			{
				throw new AssertionError("drop rejected");
			}

			@Override
			public void dropComplete(boolean success)
			{
			}
		}));
		MainPanelView byDrop = newWindow(before);

		// close the last one: it asks, then its window goes
		d = DialogDriver.start(new DialogDriver().then(e -> DialogDriver.find(e, JOptionPane.class) != null, e -> DialogDriver.click(e, "Close")));
		// The driver clicks the button whose text starts with Close in the confirmation dialog.
		perform(byDrop.getActionMap().get(ActionType.CLOSE_FIELD.toString()));
		d.finish();
		// The frame is gone once it is no longer displayable; the list then matches the one taken
		// before the drop, so only that window closed.
		waitFor(() -> !SwingUtilities.getWindowAncestor(byDrop).isDisplayable());
		assertEquals(before, fieldWindows());
	}

	/** The processing log of a cell, as its log tab shows it. */
	private static String log(Nucleus nucleus) throws Exception
	{
		// Reads the cell's log file, named after the cell inside its folder, with the platform's
		// default charset.
		return new String(Files.readAllBytes(new File(nucleus.getAbsolutePath(), nucleus.getName() + ".log").toPath()));
	}

	/** Cancels the running cell 0 from the node selected when it started, while its worker waits at its next log line. */
	private static void cancelRunning() throws Throwable
	{
		// Polls every 5 ms until the PROCESS action is renamed for cancelling cell 0, meaning its
		// processing has started.
		while (!"Cancel cell 0 processing".equals(action(ActionType.PROCESS).getValue(Action.NAME)))
			Thread.sleep(5);
		synchronized (fishConfig)
		{
			// Two confirmations are answered with OK in turn, both while this thread holds the
			// fishConfig monitor.
			DialogDriver d = DialogDriver.start(new DialogDriver().ok().ok());
			perform(action(ActionType.PROCESS));
			d.finish();
		}
		// Waits for the run to end only after the monitor is released.
		idle();
	}

	/**
	 * M8: process all cells and cancel the running one from one of its channels, process a channel
	 * and cancel it, process the cell, process one channel, process all again, then all measured only.
	 */
	@Test
	public void m08Process() throws Throwable
	{
		Nucleus first = cell("0");
		Channel gene1 = first.getChannels().get("gene1");
		select(gene1);
		// All cells are started with a channel selected: the process-type dialog is confirmed,
		// then one more option dialog.
		DialogDriver d = DialogDriver.start(new DialogDriver().then(ProcessTypeDialog.class, e -> DialogDriver.click(e, "OK")).ok());
		perform(action(ActionType.PROCESS_ALL_CELLS));
		d.finish();
		cancelRunning();
		// Cells 1 and 2 stay unprocessed, so the cancel stopped the whole run and not only cell 0.
		assertFalse(cell("1").isProcessed());
		assertFalse(cell("2").isProcessed());

		// a channel, cancelled while it runs
		d = DialogDriver.start(new DialogDriver().then(ProcessTypeDialog.class, e -> DialogDriver.click(e, "OK")));
		perform(action(ActionType.PROCESS));
		d.finish();
		cancelRunning();

		// a cell
		select(first);
		d = DialogDriver.start(new DialogDriver().then(ProcessTypeDialog.class, e -> DialogDriver.click(e, "OK")));
		perform(action(ActionType.PROCESS));
		d.finish();
		idle();
		assertTrue(first.isProcessed());
		String log = log(first);
		// Only the log after the last Processing nucleus line is checked, so earlier cancellations
		// do not count; the line must be in the log, or substring fails.
		assertFalse("cancelled again", log.substring(log.lastIndexOf("Processing nucleus")).contains("canceled by user"));
		// The tree refreshes asynchronously, hence the wait; after processing, gene1 shows two
		// objects and the Nucleus channel one.
		waitFor(() -> shownObjects(first, "gene1") == 2);
		assertEquals(1, shownObjects(first, "Nucleus"));

		// one channel, measured only
		select(gene1);
		assertEquals("Process channel gene1", action(ActionType.PROCESS).getValue(Action.NAME));
		d = DialogDriver.start(new DialogDriver().then(ProcessTypeDialog.class, e -> {
			// The button is matched by the start of its text; Measure only is chosen before OK
			// confirms.
			DialogDriver.click(e, "Measure only");
			DialogDriver.click(e, "OK");
		}));
		perform(action(ActionType.PROCESS));
		d.finish();
		idle();
		assertEquals(FishNucleusResult.ProcessType.MEASURE_ONLY, first.getFishNucleusResult().getProcessType());
		// Measuring only keeps the two objects detected before.
		assertEquals(2, shownObjects(first, "gene1"));

		// all cells, after the cancel above
		d = DialogDriver.start(new DialogDriver().then(ProcessTypeDialog.class, e -> DialogDriver.click(e, "OK")).ok());
		perform(action(ActionType.PROCESS_ALL_CELLS));
		d.finish();
		// Gives the run time to start; idle called earlier could see no cell processing yet and
		// return at once.
		Thread.sleep(500);
		idle();
		for (Nucleus n : fishConfig.getNucleusList())
			assertTrue(n.getName(), n.isProcessed());
		waitFor(() -> shownObjects(cell("2"), "gene1") == 2);

		// all cells, measured only: not detected again
		select(cell("2"));
		d = DialogDriver.start(new DialogDriver().then(ProcessTypeDialog.class, e -> {
			DialogDriver.click(e, "Measure only");
			DialogDriver.click(e, "OK");
		}).ok());
		perform(action(ActionType.PROCESS_ALL_CELLS));
		d.finish();
		Thread.sleep(500);
		idle();
		// The log of cell 2 proves the run measured it without detecting again.
		assertTrue(log(cell("2")).contains("Measure only for cell 2"));
	}

	/** M9: selecting a cell fills its properties, log and distances; SHOW_CELL shows its images. */
	@Test
	public void m09ShowCell() throws Throwable
	{
		Nucleus nucleus = cell("1");
		select(nucleus);
		CellPropertiesView properties = (CellPropertiesView) controller.getCellPropertiesView();
		// The first combo box in the properties view is the status.
		JComboBox<?> status = DialogDriver.find(properties, JComboBox.class);
		assertTrue(status.isEnabled());
		// After m08 the cell has been processed but not validated.
		assertEquals(FishNucleusResult.STATUS_GLOBAL_NOT_VALIDATED, properties.getStatus());
		String log = new String(java.nio.file.Files.readAllBytes(new File(nucleus.getAbsolutePath(), "1.log").toPath()));
		// The log tab is read on the test thread and compared until it shows the whole log file.
		waitFor(() -> DialogDriver.find(controller.getCellListLogView(), JTextArea.class).getText().equals(log));
		assertTrue(((DistanceTable) controller.getDistanceTableView()).getRowCount() > 0);

		// the status and comment the user sets are what a save hands to the cell
		SwingUtilities.invokeAndWait(() -> {
			status.setSelectedItem(FishNucleusResult.STATUS_GLOBAL_REJECTED_LABEL);
			DialogDriver.find(properties, JTextField.class).setText("two spots");
		});
		assertEquals(FishNucleusResult.STATUS_GLOBAL_REJECTED, properties.getStatus());
		assertEquals("two spots", properties.getComment());

		perform(action(ActionType.SHOW_CELL));
		waitFor(() -> nucleus.equals(fishConfig.getDisplayedNucleus()));
		SegmentedImagesView images = (SegmentedImagesView) controller.getSegmentedImagesView();
		for (Channel channel : nucleus.getChannels().values())
		{
			// Row 0 of the panel holds segmented images and row 1 raw ones, one column per channel
			// index; both must have as many slices as the channel's raw image.
			MSVImagePlus segmented = (MSVImagePlus) images.getMsvPanel().getImagePlus(0, channel.getIndex());
			MSVImagePlus raw = (MSVImagePlus) images.getMsvPanel().getImagePlus(1, channel.getIndex());
			assertEquals(channel.getRawImage().getSize(), raw.getStackSize());
			assertEquals(raw.getStackSize(), segmented.getStackSize());
		}
	}

	/** M10: SHOW_IN_WINDOW opens a channel's source and segmented stacks, and a cell's composite, in ImageJ. */
	@Test
	public void m10ShowInWindow() throws Throwable
	{
		Nucleus nucleus = cell("1");
		select(nucleus.getChannels().get("gene1"));
		perform(action(ActionType.SHOW_IN_WINDOW));
		// ImageJ windows are found by title; a channel opens its segmented stack and its
		// processing source.
		waitFor(() -> WindowManager.getImage("1 (gene1)-segmented") != null && WindowManager.getImage("Processing source image") != null);
		select(nucleus);
		perform(action(ActionType.SHOW_IN_WINDOW));
		waitFor(() -> WindowManager.getImage("1 (all channels)") != null && WindowManager.getImage("1-segmented") != null);
		// Showing a cell also writes its RGB composite into the cell folder.
		assertTrue(new File(nucleus.getAbsolutePath(), "1-RGB.tif").exists());
		// Closes the windows opened here so they are not there for later tests.
		for (String title : new String[] { "1 (gene1)-segmented", "Processing source image", "1 (all channels)", "1-segmented" })
			if (WindowManager.getImage(title) != null)
				WindowManager.getImage(title).close();
	}

	/** M18: preferences from PREFERENCES and from the options panel's database dialog are stored and read back. */
	@Test
	public void m18Preferences() throws Throwable
	{
		UserPreferences preferences = controller.getApplication().getUserPreferences();
		// Current database settings, restored and written back in the finally block whatever the
		// test does.
		String[] saved = { preferences.getDbConnectionString(), preferences.getDbUserName(), preferences.getDbPassword() };
		boolean connected = preferences.connectedToDatabase();
		try
		{
			DialogDriver d = DialogDriver.start(new DialogDriver().then(e -> DialogDriver.find(e, UserPreferencesPanel.class) != null, e -> {
				// Text fields are taken in depth-first order as connection string, user and
				// password, so this depends on the panel's layout.
				List<JTextField> fields = DialogDriver.findAll(e, JTextField.class, new ArrayList<JTextField>());
				fields.get(0).setText("jdbc:mysql://127.0.0.1/prefs_test");
				fields.get(1).setText("someone");
				fields.get(2).setText("secret");
				DialogDriver.find(e, JOptionPane.class).setValue(JOptionPane.OK_OPTION);
			}));
			perform(action(ActionType.PREFERENCES));
			d.finish();
			// A new FileUserPreferences reads the values back from storage rather than from
			// memory.
			UserPreferences stored = new FileUserPreferences();
			assertEquals("jdbc:mysql://127.0.0.1/prefs_test", stored.getDbConnectionString());
			assertEquals("someone", stored.getDbUserName());
			assertEquals("secret", stored.getDbPassword());

			// An options panel built without a window; clicking Parameters on the event thread
			// opens the database dialog the driver answers.
			jPanOptions options = new jPanOptions(fishConfig);
			d = DialogDriver.start(new DialogDriver().then(gui.database.DatabaseConfigDialog.class, e -> {
				List<JTextField> fields = DialogDriver.findAll(e, JTextField.class, new ArrayList<JTextField>());
				// The dialog starts from the stored connection string; only the user name is
				// changed.
				assertEquals("jdbc:mysql://127.0.0.1/prefs_test", fields.get(0).getText());
				fields.get(1).setText("other");
				DialogDriver.click(e, "OK");
			}));
			SwingUtilities.invokeLater(() -> DialogDriver.click(options, "Parameters"));
			d.finish();
			waitFor(() -> "other".equals(new FileUserPreferences().getDbUserName()));
			// The password set earlier is kept when only the user name changes.
			assertEquals("secret", new FileUserPreferences().getDbPassword());
		}
		finally
		{
			preferences.setDbConnectionString(saved[0]);
			preferences.setDbUserName(saved[1]);
			preferences.setDbPassword(saved[2]);
			preferences.setConnectedToDatabase(connected);
			preferences.writeDatabaseSettings();
		}
	}

	/** M19: ABOUT shows the versions, SHOW_CHANGELOG the change log, Edition > Copy copies the focused table. */
	@Test
	public void m19AboutChangeLogAndCopy() throws Throwable
	{
		// Filled on the event thread by the dialog actions and read after finish().
		String[] text = new String[2];
		// The About dialog is told apart by its editor pane and the change log by its text area;
		// each driver finishes before the next action runs.
		DialogDriver d = DialogDriver.start(new DialogDriver().then(e -> DialogDriver.find(e, JEditorPane.class) != null, e -> {
			text[0] = DialogDriver.find(e, JEditorPane.class).getText();
			DialogDriver.find(e, JOptionPane.class).setValue(JOptionPane.OK_OPTION);
		}));
		perform(action(ActionType.ABOUT));
		d.finish();
		d = DialogDriver.start(new DialogDriver().then(e -> DialogDriver.find(e, JTextArea.class) != null, e -> {
			text[1] = DialogDriver.find(e, JTextArea.class).getText();
			DialogDriver.find(e, JOptionPane.class).setValue(JOptionPane.OK_OPTION);
		}));
		perform(action(ActionType.SHOW_CHANGELOG));
		d.finish();
		assertTrue(text[0], text[0].contains(controller.getApplication().getVersion()));
		assertTrue(text[0], text[0].contains(controller.getApplication().getImageJVersion()));
		assertTrue(text[1], text[1].contains("change log"));

		// copy the distances of a cell from the Edition menu
		select(cell("1"));
		DistanceTable table = (DistanceTable) controller.getDistanceTableView();
		// Clipboard emptied first so stale content cannot pass the check.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);
		SwingUtilities.invokeAndWait(() -> {
			table.selectAll();
			// A focus-gained event makes the table the copy target without moving real focus.
			table.dispatchEvent(new FocusEvent(table, FocusEvent.FOCUS_GAINED));
			// The second menu of the bar must be Edition; every item in it labelled COPY is
			// clicked.
			JMenu edition = controller.getView().getMainFrame().getJMenuBar().getMenu(1);
			assertEquals("Edition", edition.getText());
			for (int i = 0; i < edition.getItemCount(); i++)
			{
				JMenuItem item = edition.getItem(i);
				if (item != null && "COPY".equals(item.getText()))
					item.doClick();
			}
		});
		String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertTrue(copied, copied.contains("Nucleus-1/gene1-1"));
	}

	/** The actions follow the selected node: field, cell, channel, object. */
	@Test
	public void m99ActionsFollowSelection() throws Throwable
	{
		// The field node leaves per-cell actions disabled and field-wide ones enabled.
		select(fishConfig);
		assertFalse(action(ActionType.PROCESS).isEnabled());
		assertFalse(action(ActionType.SHOW_CELL).isEnabled());
		assertTrue(action(ActionType.PROCESS_ALL_CELLS).isEnabled());
		assertTrue(action(ActionType.FIELD_CONFIGURATION).isEnabled());

		Nucleus nucleus = cell("0");
		select(nucleus);
		assertTrue(action(ActionType.SHOW_CELL).isEnabled());
		assertEquals("Process cell 0", action(ActionType.PROCESS).getValue(Action.NAME));
		assertEquals("Delete cell 0", action(ActionType.DELETE_CELL).getValue(Action.NAME));
		assertTrue(action(ActionType.RESET).isEnabled());
		assertFalse(action(ActionType.SET_CHANNEL_THRESHOLD).isEnabled());
		assertFalse(action(ActionType.ACCEPT_OBJECT).isEnabled());

		Channel channel = nucleus.getChannels().get("gene1");
		select(channel);
		assertFalse(action(ActionType.SHOW_CELL).isEnabled());
		assertTrue(action(ActionType.SET_CHANNEL_THRESHOLD).isEnabled());
		assertEquals("Reset channel gene1", action(ActionType.RESET).getValue(Action.NAME));

		FishObject object = channel.getObjects().get(0);
		select(object);
		assertFalse(action(ActionType.SET_CHANNEL_THRESHOLD).isEnabled());
		assertTrue(action(ActionType.EXPORT).isEnabled());
		// Reject and accept are enabled in opposite ways, following whether the object is already
		// rejected.
		assertEquals(!object.isRejected(), action(ActionType.REJECT_OBJECT).isEnabled());
		assertEquals(object.isRejected(), action(ActionType.ACCEPT_OBJECT).isEnabled());
		// Selecting an object also records its parent cell and channel in the field.
		assertEquals(nucleus, fishConfig.getSelectedNodeParentNucleus());
		assertEquals(channel, fishConfig.getSelectedNodeParentChannel());
	}
}
