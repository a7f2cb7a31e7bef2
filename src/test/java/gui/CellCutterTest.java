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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fish.FishConfig;
import fish.NucleusEvent;
import fish.SmartFish3DApplication;
import fish.SyntheticField;

import ij.ImagePlus;
import ij.gui.OvalRoi;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Job M7, ADD_CELL_FROM_FIELD and SHOW_FIELD_OUTLINE: cells cut from the field by a ROI drawn by
 * hand and automatically, each a numbered cell folder listed in the cutter and in the tree; the
 * field image with the cut outlines. And the limits of the automatic cut: circularity and area.
 */
public class CellCutterTest
{
	@Test
	public void addCellsFromField() throws Exception
	{
		SmartFish3DApplication application = SyntheticField.createApplication();
		File dir = Files.createTempDirectory("cellcutter").toFile();
		FishConfig fishConfig = field(dir, application);
		UIController controller = new FishConfigFrameController(fishConfig, application);
		JTree tree = (JTree) controller.getNucleusTreeView();

		// invokeLater shows the dialogs without blocking the test thread, which then answers them.
		SwingUtilities.invokeLater(controller::showCellCutterDialog);
		// The channel choice comes before the cutter opens.
		Window select = window("Select channel to display ...");
		click(button(select, "OK"));
		Window cutter = window("Add cell from field");
		JList list = find(cutter, JList.class, l -> true);

		// by hand: a ROI around the first nucleus; a cell number that is no number is refused
		ImageStackPanel panel = find(cutter, ImageStackPanel.class, p -> true);
		// The oval's bounds, x 30..98 and y 34..94, enclose the first nucleus (centre 64, 64;
		// radii 30, 26).
		edt(() -> panel.getImagePlus().setRoi(new OvalRoi(30, 34, 68, 60)));
		JFormattedTextField number = (JFormattedTextField) fieldOf(cutter, "Cell number");
		// "one" does not parse as a number, so the cut is refused with a message.
		edt(() -> number.setText("one"));
		click(button(cutter, "add cell"));
		answer("enter a valid cell number", "OK");
		edt(() -> number.setText("1"));
		click(button(cutter, "add cell"));
		answer("Cell 1 added", "OK");
		File cell1 = new File(fishConfig.getCellBaseDirectory(), "1");
		// One image file per slice of the field: 20.
		assertEquals(SyntheticField.DEPTH, new File(cell1, "Nucleus").list().length);
		assertEquals(SyntheticField.DEPTH, new File(cell1, "gene1").list().length);
		// The list and the tree are updated after the message, so both are polled for up to 5
		// seconds.
		waitFor("cell 1 listed", 5, () -> list.getModel().getSize() == 1 && tree.getModel().getChildCount(tree.getModel().getRoot()) == 1);

		// automatic: the three nuclei, numbered on from 2, with an area written with a grouping separator
		AbstractButton automatic = button(cutter, "Automatic");
		edt(automatic::doClick);
		JFormattedTextField area = (JFormattedTextField) fieldOf(cutter, "Area Min");
		// The value is set rather than typed, so the field formats it with its locale's grouping
		// separator, and the cut must still read it as 1000.
		edt(() -> area.setValue(1000));
		click(button(cutter, "add cell"));
		answer("launch cell automatic detection", "OK");
		answer("3 cell(s) added", "OK");
		// Automatic cells are numbered on after the hand-cut cell 1.
		for (int n = 2; n <= 4; n++)
			assertTrue("cell " + n, new File(fishConfig.getCellBaseDirectory(), n + File.separator + "gene1").isDirectory());
		waitFor("cells listed", 5, () -> list.getModel().getSize() == 4 && tree.getModel().getChildCount(tree.getModel().getRoot()) == 4);
		AbstractButton close = button(cutter, "Close");
		edt(close::doClick);
		// get reads isShowing on the event thread.
		assertFalse(get(cutter::isShowing));

		// the field image with the four outlines (drawn in yellow)
		SwingUtilities.invokeLater(controller::showFieldOutline);
		Window outline = window("Field outline");
		// manual_cut.tif, written next to the field, holds the four outlines.
		assertTrue(yellow(new ImagePlus(new File(dir, "manual_cut.tif").getPath()).getBufferedImage()) > 400);
		Robot robot = new Robot();
		// The on-screen check needs a real display and polls until the window has painted.
		waitFor("outlines shown", 10, () -> yellow(robot.createScreenCapture(new Rectangle(outline.getLocationOnScreen(), outline.getSize()))) > 100);
		edt(outline::dispose);
		edt(() -> controller.getView().getMainFrame().dispose());
	}

	@Test
	public void automaticCutLimits() throws Exception
	{
		SmartFish3DApplication application = SyntheticField.createApplication();
		File dir = Files.createTempDirectory("automaticcut").toFile();
		FishConfig fishConfig = field(dir, application);
		// the nuclei are about 0.9 round: none is kept at 0.95
		assertEquals(1, fishConfig.addCellsAutomatically(1, 0.95, 400, 5));
		assertEquals(0, fishConfig.getNucleusList().size());
		// only the largest is bigger than 2200 pixels
		assertEquals(2, fishConfig.addCellsAutomatically(1, 0.65, 2200, 5));
		assertEquals(1, fishConfig.getNucleusList().size());
		// all three at the defaults; cell 1 is cut again
		assertEquals(4, fishConfig.addCellsAutomatically(1, CellCutter.CIRC_MIN, CellCutter.AREA_MIN, CellCutter.EXTENSION));
		assertEquals(3, fishConfig.getNucleusList().size());
		assertEquals(3, new File(fishConfig.getCellBaseDirectory()).list().length);
		// a cell numbered before the others, cut by hand or automatically, is announced at its place
		List<Integer> added = new ArrayList<Integer>();
		fishConfig.addNucleusListener(ev -> {
			if (ev.getType() == NucleusEvent.Type.ADD)
				added.add(ev.getIndex());
		});
		// Cell 0 is numbered before cells 1..3, so it takes list index 0.
		fishConfig.addCell(new OvalRoi(30, 34, 68, 60), 0);
		assertEquals(1, fishConfig.addCellsAutomatically(0, 0.65, 2200, 5));
		// Both additions report index 0: the automatic cut from 0 also lands at the front of the
		// list.
		assertEquals(Arrays.asList(0, 0), added);
	}

	private static FishConfig field(File dir, SmartFish3DApplication application)
	{
		SyntheticField.create(dir, 1, application);
		FishConfig fishConfig = new FishConfig(new File(dir, FishConfig.CONFIGURATION_FILE_NAME).getPath(), application);
		assertTrue(fishConfig.loadConfigurationFile());
		fishConfig.loadNucleus();
		return fishConfig;
	}

	private static int yellow(BufferedImage image)
	{
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++)
		{
			for (int x = 0; x < image.getWidth(); x++)
			{
				int c = image.getRGB(x, y);
				// Yellow means red and green above 180 and blue below 100.
				if (((c >> 16) & 255) > 180 && ((c >> 8) & 255) > 180 && (c & 255) < 100)
					n++;
			}
		}
		return n;
	}
}
