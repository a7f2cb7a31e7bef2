package gui;

import static gui.SwingDriver.answer;
import static gui.SwingDriver.button;
import static gui.SwingDriver.click;
import static gui.SwingDriver.edt;
import static gui.SwingDriver.fieldOf;
import static gui.SwingDriver.find;
import static gui.SwingDriver.get;
import static gui.SwingDriver.waitFor;
import static gui.SwingDriver.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fish.FileUserPreferences;
import fish.FishConfig;
import fish.SmartFish3DApplication;
import fish.SyntheticField;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Job M6, FIELD_CONFIGURATION: the parameters of one channel and of the field changed in the
 * configuration dialog are kept in the field the next processing reads and saved into its
 * configuration file and the user preferences; a volume that breaks Min vol &lt; 2 objects min vol &lt;= Max vol is refused.
 */
public class FieldAnalysisParametersDialogTest
{
	@Test
	public void fieldConfiguration() throws Exception
	{
		SmartFish3DApplication application = SyntheticField.createApplication();
		File dir = Files.createTempDirectory("configuration").toFile();
		SyntheticField.create(dir, 1, application);
		File conf = new File(dir, FishConfig.CONFIGURATION_FILE_NAME);
		FishConfig fishConfig = new FishConfig(conf.getPath(), application);
		assertTrue(fishConfig.loadConfigurationFile());
		// a known start, whatever an earlier field left in the preferences
		fishConfig.getChannelConf(1).setVolMin(0.02);
		fishConfig.getChannelConf(1).setSkipMedian3D(false);
		fishConfig.getChannelConf(1).setOtherChannelConstraint(null);
		fishConfig.setObjectCenterType(FishConfig.ObjectCenterType.CENTROID);
		fishConfig.saveConfFile();
		UIController controller = new FishConfigFrameController(fishConfig, application);
		// invokeLater does not wait, so the test thread is free to look the window up.
		SwingUtilities.invokeLater(controller::showFieldConfiguration);
		Window dialog = window("Field configuration");

		JList list = find(dialog, JList.class, l -> true);
		edt(() -> list.setSelectedIndex(1));
		// a ctrl-click on the selected channel clears the selection: the edits still reach that channel
		edt(list::clearSelection);
		JFormattedTextField volMin = (JFormattedTextField) fieldOf(dialog, "Min vol");
		edt(() -> volMin.setValue(0.05));
		// refused: Min vol must stay below 2 Objects min vol (0.5)
		SwingUtilities.invokeLater(() -> volMin.setValue(0.8));
		answer("Min Vol < 2 Objects min vol <= max Vol", "OK");
		// The refused 0.8 leaves the field at the accepted 0.05.
		assertEquals(0.05, ((Number) get(volMin::getValue)).doubleValue(), 1e-9);
		AbstractButton skipMedian = (AbstractButton) fieldOf(dialog, "Skip median3D");
		edt(skipMedian::doClick);
		AbstractButton constrained = button(dialog, "accepted if");
		edt(constrained::doClick);
		// The two combo boxes are told apart by their second item.
		JComboBox constraint = find(dialog, JComboBox.class, c -> "inside".equals(c.getItemAt(1)));
		JComboBox channel = find(dialog, JComboBox.class, c -> "Nucleus".equals(c.getItemAt(1)));
		edt(() -> constraint.setSelectedItem("inside"));
		edt(() -> channel.setSelectedItem("Nucleus"));
		JFormattedTextField xy = (JFormattedTextField) fieldOf(dialog, "XY resolution");
		edt(() -> xy.setValue(0.2));
		AbstractButton massCenters = button(dialog, "use mass centers");
		edt(massCenters::doClick);
		click(button(dialog, "OK"));
		// Saving over the existing configuration file asks first.
		answer("Do you want to overwrite it", "OK");

		// the next processing works on this field
		assertEquals(0.05, fishConfig.getChannelConf(1).getVolMin(), 1e-9);
		assertTrue(fishConfig.getChannelConf(1).isSkipMedian3D());
		// The file may be written after the dialog closes; wait until it holds the new XY
		// resolution before reading it back.
		waitFor("saved", 10, () -> new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8).contains("resolution on XY = 0.2"));
		FishConfig saved = new FishConfig(conf.getPath(), application);
		assertTrue(saved.loadConfigurationFile());
		assertEquals(0.05, saved.getChannelConf(1).getVolMin(), 1e-9);
		assertTrue(saved.getChannelConf(1).isSkipMedian3D());
		assertEquals("Nucleus:is_inside", saved.getChannelConf(1).getOtherChannelConstraint().getPrefValueString());
		assertEquals(0.2, saved.getXYResolution(), 1e-9);
		assertEquals(FishConfig.ObjectCenterType.MASS_CENTER, saved.getObjectCenterType());
		// the constraint taken off again is gone from the preferences the next start reads
		assertEquals("Nucleus:is_inside", new FileUserPreferences().getOtherChannelConstraint(1).getPrefValueString());
		fishConfig.getChannelConf(1).setOtherChannelConstraint(null);
		fishConfig.saveConfFile();
		assertNull(new FileUserPreferences().getOtherChannelConstraint(1));
		// Disposed here so the window does not outlive the test.
		edt(() -> controller.getView().getMainFrame().dispose());
	}
}
