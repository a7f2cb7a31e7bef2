package gui.wizard;

import static gui.SwingDriver.answer;
import static gui.SwingDriver.button;
import static gui.SwingDriver.click;
import static gui.SwingDriver.edt;
import static gui.SwingDriver.find;
import static gui.SwingDriver.get;
import static gui.SwingDriver.all;
import static gui.SwingDriver.waitFor;
import static gui.SwingDriver.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fish.FishConfig;
import fish.SmartFish3DApplication;
import fish.SyntheticField;
import gui.FishConfigFrameController;
import gui.UIController;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ShortProcessor;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Job M4, NEW_FIELD: the new-field wizard (name and folder, channels and colours, channel images
 * from open image windows) makes the field folder with its stacks and configuration and opens it;
 * and the checks of its pages that keep the user on a page.
 */
public class WizardNewFieldTest
{
	@Test
	public void newField() throws Exception
	{
		SmartFish3DApplication application = SyntheticField.createApplication();
		File dir = Files.createTempDirectory("newfield").toFile();
		// the microscope stacks; making them also leaves two channels (Nucleus, gene1) in the
		// preferences, as a field made before would
		File microscope = new File(dir, "microscope");
		SyntheticField.create(microscope, 1, application);
		ImagePlus[] images = new ImagePlus[2];
		for (int i = 0; i < 2; i++)
		{
			images[i] = new ImagePlus(new File(microscope, "channel-" + i + ".tif").getPath());
			// The wizard's image page lists open windows by title, and these titles are selected
			// there.
			images[i].setTitle("newField-" + i);
			images[i].show();
		}
		UIController controller = new FishConfigFrameController(new FishConfig("", application), application);
		// invokeLater because the wizard may block its caller until it closes.
		SwingUtilities.invokeLater(controller::newFishConfig);
		Window wizard = window("New Field ...");

		// 1: name and folder (the folder as the directory chooser sets it)
		type(wizard, dir.getPath(), "fieldB");
		next(wizard);
		// 2: channel 1 shown in green
		JTable table = find(wizard, JTable.class, t -> true);
		// Row 1, column 2 of the channel table. The saved configuration is checked below for the
		// "Green" LUT on channel 1.
		edt(() -> table.getModel().setValueAt("Green", 1, 2));
		next(wizard);
		// 3: one open window per channel
		List<JComboBox> combos = get(() -> all(wizard, JComboBox.class, c -> true));
		for (int i = 0; i < 2; i++)
		{
			JComboBox combo = combos.get(i);
			String title = images[i].getTitle();
			edt(() -> combo.setSelectedItem(title));
		}
		AbstractButton finish = button(wizard, "Finish");
		waitFor("Finish enabled", 5, finish::isEnabled);
		// click, not edt: Finish opens a modal message box that would block a waiting call.
		click(finish);
		answer("do not close opened image windows", "OK");

		File field = new File(dir, "fieldB");
		File conf = new File(field, FishConfig.CONFIGURATION_FILE_NAME);
		// The field counts as opened once the application lists a configuration with this file
		// path.
		waitFor("field opened", 30, () -> application.getFishConfigs().stream()
				.anyMatch(f -> conf.getPath().equals(f.getConfigurationFilePath())));
		for (int i = 0; i < 2; i++)
		{
			// Each copied stack has as many slices as its source window.
			assertEquals(images[i].getStack().getSize(), new ImagePlus(new File(field, "channel-" + i + ".tif").getPath()).getStackSize());
			images[i].close();
		}
		FishConfig saved = new FishConfig(conf.getPath(), application);
		assertTrue(saved.loadConfigurationFile());
		assertEquals(2, saved.getNbChannel());
		assertEquals("Nucleus", saved.getChannelName(0));
		assertEquals("Green", saved.getChannelConf(1).getLut());
		edt(() -> controller.getView().getMainFrame().dispose());
	}

	@Test
	public void wizardChecks() throws Exception
	{
		SmartFish3DApplication application = SyntheticField.createApplication();
		File dir = Files.createTempDirectory("wizardchecks").toFile();
		// The existing "taken" folder makes creating that field folder fail.
		new File(dir, "taken").mkdir();
		ImagePlus flat = show("checks-flat", 8, 8, 1);
		ImagePlus stack3 = show("checks-3", 8, 8, 3);
		ImagePlus stack4 = show("checks-4", 8, 8, 4);
		WizardNewField[] result = new WizardNewField[1];
		// The result is set only when show returns, after the wizard closes; the wait for result
		// below relies on this.
		SwingUtilities.invokeLater(() -> result[0] = WizardNewField.show(application));
		Window wizard = window("New Field ...");
		AbstractButton next = button(wizard, "Next >");

		// an empty name: the problem text blocks Next
		type(wizard, dir.getPath(), "");
		problem(wizard, "Please input name and paths");
		assertFalse(get(next::isEnabled));
		// a folder that exists already keeps the user on the first page
		type(wizard, dir.getPath(), "taken");
		next(wizard);
		problem(wizard, "Cannot create directory");
		type(wizard, dir.getPath(), "free");
		next(wizard);

		// two channels, none named Nucleus: Next stays on the channels page until one row is ticked
		JComboBox colours = find(wizard, JComboBox.class, c -> true);
		// Two channels in the table.
		edt(() -> colours.setSelectedItem(Integer.valueOf(2)));
		JTable table = find(wizard, JTable.class, t -> true);
		// The tick set before the rename does not satisfy the page. It still asks for a ticked
		// line, so the row is ticked again after it.
		edt(() -> table.getModel().setValueAt(Boolean.TRUE, 0, 3));
		edt(() -> table.getModel().setValueAt("dapi", 0, 1));
		next(wizard);
		problem(wizard, "Please check one line");
		edt(() -> table.getModel().setValueAt(Boolean.TRUE, 0, 3));
		next(wizard);

		// the images: one per channel, stacks, all of one size
		AbstractButton finish = button(wizard, "Finish");
		problem(wizard, "Please select one item per channel");
		assertFalse(get(finish::isEnabled));
		List<JComboBox> combos = get(() -> all(wizard, JComboBox.class, c -> true));
		// The Finish button is pressed through edt, since the problems appear in labels and not in
		// modal boxes.
		select(combos, finish, flat, stack3);
		problem(wizard, "checks-flat is not a stack");
		select(combos, finish, stack3, stack4);
		problem(wizard, "All stacks must have the same size");

		click(button(wizard, "Cancel"));
		waitFor("wizard closed", 10, () -> !wizard.isShowing() && result[0] != null);
		assertFalse(result[0].isOk());
		// Cancel leaves no field folder behind.
		assertFalse(new File(dir, "free").exists());
		flat.close();
		stack3.close();
		stack4.close();
	}

	/** Types the folder and the name of page 1 (the folder as the directory chooser sets it). */
	private static void type(Window wizard, String folder, String name) throws Exception
	{
		JTextField parent = find(wizard, JTextField.class, f -> "fieldParentPath".equals(f.getName()));
		JTextField field = find(wizard, JTextField.class, f -> "fieldName".equals(f.getName()));
		edt(() ->
		{
			parent.setText(folder);
			field.setText(name);
			// setText fires no key event, so a key release is dispatched for the page to check its
			// fields again.
			field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED));
		});
	}

	private static void next(Window wizard) throws Exception
	{
		AbstractButton next = button(wizard, "Next >");
		waitFor("Next enabled", 5, next::isEnabled);
		// Waits for the page change; unlike Finish, Next opens no modal box.
		edt(next::doClick);
	}

	private static void problem(Window wizard, String text) throws Exception
	{
		// Prefix match, since the label may go on after the given text.
		waitFor("problem " + text, 5, () -> !all(wizard, JLabel.class, l -> l.getText() != null && l.getText().startsWith(text)).isEmpty());
	}

	private static void select(List<JComboBox> combos, AbstractButton finish, ImagePlus... images) throws Exception
	{
		for (int i = 0; i < images.length; i++)
		{
			JComboBox combo = combos.get(i);
			String title = images[i].getTitle();
			edt(() -> combo.setSelectedItem(title));
		}
		waitFor("Finish enabled", 5, finish::isEnabled);
		edt(finish::doClick);
	}

	private static ImagePlus show(String title, int width, int height, int depth)
	{
		ImageStack stack = new ImageStack(width, height);
		// A depth of 1 gives a single-slice image, which the wizard rejects as not a stack.
		for (int z = 0; z < depth; z++)
			stack.addSlice(new ShortProcessor(width, height));
		ImagePlus imp = new ImagePlus(title, stack);
		imp.show();
		return imp;
	}
}
