package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static gui.DialogDriver.waitFor;

import fish.Channel;
import fish.FishConf;
import fish.FishConfig;
import fish.FishImage3D;
import fish.FishObject;
import fish.Nucleus;
import fish.SmartFish3D;
import fish.SmartFish3DApplication;
import fish.SyntheticField;

import ij.ImagePlus;
import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.process.StackStatistics;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JScrollBar;
import javax.swing.JSpinner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import view.MSVImagePlus;

/**
 * Jobs M11-M14, editing a processed cell in the main window: accept / reject / manual spot /
 * manual 3D object / export of objects, channel threshold, channel and cell ROIs, reset, Z-cut
 * and delete, each through the window's UIController with its dialogs answered as a user would.
 */
public class CellEditingTest
{
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * One processed field serves all tests. Each test edits its own cell, except that cell "1" is
	 * shared by the M12 and M13 tests.
	 */
	private static FishConfig fishConfig;
	private static UIController controller;

	@BeforeClass
	public static void processField() throws Exception
	{
		File field = folder.newFolder("field");
		FishConfig created = SyntheticField.create(field, 1, SyntheticField.createApplication());
		// the planted spots are about 30 voxels (0.09 cubic microns): keep them
		created.getChannelConf(1).setVolMin(0.01);
		created.saveConfFile();
		// The field is processed once per class, before the window loads it.
		SmartFish3D.main(new String[] { "--nogui", new File(field, FishConfig.CONFIGURATION_FILE_NAME).getPath(), "--cut", "--processAll", "--stdout" });
		SmartFish3DApplication application = SyntheticField.createApplication();
		fishConfig = new FishConfig(new File(field, FishConfig.CONFIGURATION_FILE_NAME).getPath(), application);
		assertTrue(fishConfig.loadConfigurationFile());
		fishConfig.loadNucleus();
		controller = new FishConfigFrameController(fishConfig, application);
	}

	@AfterClass
	public static void close()
	{
		controller.getView().getMainFrame().dispose();
	}

	private static Nucleus cell(String name)
	{
		for (Nucleus n : fishConfig.getNucleusList())
			if (n.getName().equals(name))
				return n;
		return null;
	}

	private static void show(Nucleus nucleus) throws Exception
	{
		controller.showNucleus(nucleus);
		// The cell counts as shown once it is displayed and no processing is still running.
		waitFor(() -> nucleus.equals(fishConfig.getDisplayedNucleus()) && fishConfig.getNbRunningProcess() == 0);
	}

	private static void idle() throws Exception
	{
		DialogDriver.idle(fishConfig);
	}

	/** Answers a RoiEditor: ROIs by slice (1-based, null = none), the mask mode, then OK. */
	private static void drawRois(javax.swing.JDialog d, Roi[] bySlice, String mode)
	{
		ImageStackPanel panel = DialogDriver.find(d, ImageStackPanel.class);
		JScrollBar bar = DialogDriver.find(panel, JScrollBar.class);
		// Slot 0 is skipped, since slices are 1-based.
		for (int z = 1; z < bySlice.length; z++)
		{
			if (bySlice[z] != null)
			{
				// The scroll bar moves to the slice first, so the ROI is set on that slice.
				// Cloning gives each slice its own ROI when one ROI is repeated.
				bar.setValue(z);
				panel.getImagePlus().setRoi((Roi) bySlice[z].clone());
			}
		}
		if (mode != null)
			DialogDriver.click(d, mode);
		DialogDriver.click(d, "OK");
	}

	private static Roi[] onSlices(Roi roi, int... slices)
	{
		// 30 slots hold slices 1..29, more than the field's 20.
		Roi[] rois = new Roi[30];
		for (int z : slices)
			rois[z] = roi;
		return rois;
	}

	private static FishObject brightest(Channel channel)
	{
		// This picks the non-manual object with the smallest centre x, so the same spot is chosen
		// on every call; null when there is none.
		FishObject best = null;
		for (FishObject o : channel.getObjects())
			if (!o.isManual() && (best == null || o.getCenterX() < best.getCenterX()))
				best = o;
		return best;
	}

	/** Voxels of the given value in a stack. */
	private static int count(ImagePlus imagePlus, int value)
	{
		int voxels = 0;
		for (int s = 1; s <= imagePlus.getStackSize(); s++)
			voxels += imagePlus.getStack().getProcessor(s).getHistogram()[value];
		return voxels;
	}

	/** Pixels shown in red over the slices of an image. */
	private static int red(ImagePlus imagePlus)
	{
		int pixels = 0;
		for (int s = 1; s <= imagePlus.getStackSize(); s++)
		{
			imagePlus.setSlice(s);
			// Only exact pure red counts.
			BufferedImage image = (BufferedImage) imagePlus.getProcessor().createImage();
			for (int y = 0; y < image.getHeight(); y++)
				for (int x = 0; x < image.getWidth(); x++)
					if ((image.getRGB(x, y) & 0xffffff) == 0xff0000)
						pixels++;
		}
		return pixels;
	}

	private static void threshold(Channel channel, int value) throws Throwable
	{
		DialogDriver d = DialogDriver.start(new DialogDriver().then(ChannelThresholdChooser.class, e -> {
			DialogDriver.click(e, "manual");
			DialogDriver.find(e, JSpinner.class).setValue(value);
			// the preview shows in red the voxels from the value up to the top of the 16-bit range
			ImagePlus preview = DialogDriver.find(e, ImageStackPanel.class).getImagePlus();
			// Whether red is shown must match whether any voxel reaches the value.
			boolean above = new StackStatistics(preview).max >= value, shown = red(preview) > 0;
			// OK is clicked before the assertion, so a failure still leaves the dialog closed.
			DialogDriver.click(e, "OK");
			assertEquals(above, shown);
		}));
		// The driver is started before the controller call, since that call opens the dialogs the
		// driver answers.
		controller.setChannelThreshold(channel);
		d.finish();
		assertEquals(FishImage3D.SeuilType.MANUAL, channel.getSeuilType());
		assertEquals(value, channel.getSeuil());
		// A new threshold only takes effect when the channel is processed.
		process(channel);
	}

	private static void process(Channel channel) throws Throwable
	{
		DialogDriver d = DialogDriver.start(new DialogDriver().then(ProcessTypeDialog.class, e -> DialogDriver.click(e, "OK")));
		controller.processChannel(channel);
		d.finish();
		idle();
	}

	private static MSVImagePlus shownRaw(Channel channel)
	{
		return (MSVImagePlus) ((SegmentedImagesView) controller.getSegmentedImagesView()).getMsvPanel().getImagePlus(1, channel.getIndex());
	}

	/** M11: reject, accept, a manual spot from a point, a manual 3D object, export. */
	@Test
	public void checkObjects() throws Throwable
	{
		Nucleus nucleus = cell("0");
		show(nucleus);
		Channel channel = nucleus.getChannels().get("gene1");
		FishObject spot = brightest(channel);

		DialogDriver d = DialogDriver.start(new DialogDriver().ok());
		controller.rejectObject(spot);
		d.finish();
		idle();
		assertTrue(spot.isRejected());
		// The object is reloaded from disk to check the rejection was saved. Ranks are 1-based.
		assertTrue(Channel.load("gene1", nucleus.getAbsolutePath(), nucleus).getObjects().get(spot.getRank() - 1).isRejected());
		d = DialogDriver.start(new DialogDriver().ok());
		controller.acceptObject(spot);
		d.finish();
		idle();
		assertFalse(spot.isRejected());

		// a manual spot: a point on the spot, grown into an object and measured
		int before = channel.getObjects().size();
		// Object centres count slices from 0 and the ROI editor from 1, hence z + 1.
		int x = (int) Math.round(spot.getCenterX()), y = (int) Math.round(spot.getCenterY()), z = (int) Math.round(spot.getCenterZ()) + 1;
		d = DialogDriver.start(new DialogDriver().then(RoiEditor.class, e -> drawRois(e, onSlices(new PointRoi(x, y), z), null))
				.then(ProcessTypeDialog.class, e -> DialogDriver.click(e, "OK")).ok());
		controller.addManualSpot(channel);
		d.finish();
		idle();
		assertEquals(before + 1, channel.getObjects().size());
		FishObject manual = channel.getObjects().get(before);
		assertTrue(manual.isManual());
		assertTrue(manual.getVolume() > 1);
		assertEquals(spot.getCenterX(), manual.getCenterX(), 1.0);
		// The object's own file labels its voxels with its value, so the count equals its volume.
		assertEquals(manual.getVolume(), count(new ImagePlus(new File(nucleus.getAbsolutePath(), manual.getName() + ".tif").getPath()), manual.getValue()));

		// a manual 3D object: a square on three slices around the other spot
		Roi square = new Roi(x + 8, y + 8, 5, 5);
		d = DialogDriver.start(new DialogDriver().then(RoiEditor.class, e -> drawRois(e, onSlices(square, z - 1, z, z + 1), null))
				.then(ProcessTypeDialog.class, e -> DialogDriver.click(e, "OK")));
		controller.addManual3DObject(channel);
		d.finish();
		idle();
		assertEquals(before + 2, channel.getObjects().size());
		FishObject drawn = channel.getObjects().get(before + 1);
		assertTrue(drawn.isManual());
		// A 5 x 5 square on 3 slices = 75 voxels.
		assertEquals(75, drawn.getVolume());
		assertTrue("measured on the raw image", drawn.getIntIntensity() > 0);
		assertNotNull(drawn.getRoi3D());

		// export: the object alone as a mask stack
		File exported = new File(folder.getRoot(), "gene1-1.tif");
		d = DialogDriver.start(new DialogDriver().then(e -> DialogDriver.find(e, JFileChooser.class) != null, e -> {
			JFileChooser chooser = DialogDriver.find(e, JFileChooser.class);
			chooser.setSelectedFile(exported);
			chooser.approveSelection();
		}));
		controller.export(spot);
		d.finish();
		// The export marks the object's voxels with 255.
		assertEquals(spot.getVolume(), count(new ImagePlus(exported.getPath()), 255));

		// removing a manual object (reject of a manual object deletes it); a new manual spot, grown
		// with mathematical morphology, then takes a rank and a file of its own
		d = DialogDriver.start(new DialogDriver().ok());
		controller.rejectObject(manual);
		d.finish();
		idle();
		// Rejecting a manual object removes it, leaving only the drawn object added.
		assertEquals(before + 1, channel.getObjects().size());
		// Morphology is switched on only for this spot and switched off right after.
		fishConfig.getChannelConf(1).setMorphoMath(true);
		d = DialogDriver.start(new DialogDriver().then(RoiEditor.class, e -> drawRois(e, onSlices(new PointRoi(x, y), z), null))
				.then(ProcessTypeDialog.class, e -> DialogDriver.click(e, "OK")).ok());
		controller.addManualSpot(channel);
		d.finish();
		idle();
		fishConfig.getChannelConf(1).setMorphoMath(false);
		FishObject again = channel.getObjects().get(before + 1);
		// Ranks are not reused: the new spot follows the drawn object even though the earlier
		// manual spot is gone.
		assertEquals(drawn.getRank() + 1, again.getRank());
		assertEquals(again.getVolume(), count(new ImagePlus(new File(nucleus.getAbsolutePath(), again.getName() + ".tif").getPath()), again.getValue()));
		// The drawn object's file still holds its 75 voxels after the new spot is added.
		assertEquals(75, count(new ImagePlus(new File(nucleus.getAbsolutePath(), drawn.getName() + ".tif").getPath()), drawn.getValue()));

		// a manual spot on a cell that is not shown is refused
		Channel other = cell("1").getChannels().get("gene1");
		int otherCount = other.getObjects().size();
		d = DialogDriver.start(new DialogDriver().ok());
		// Cell "1" is not shown; OK answers the refusal.
		controller.addManualSpot(other);
		d.finish();
		assertEquals(otherCount, other.getObjects().size());
	}

	/** M12: the chosen threshold re-segments the channel when it is processed. */
	@Test
	public void setChannelThreshold() throws Throwable
	{
		Nucleus nucleus = cell("1");
		show(nucleus);
		Channel channel = nucleus.getChannels().get("gene1");
		// seeds are maxima above the threshold: both spots below their peaks, none above them
		threshold(channel, 600);
		assertEquals(2, channel.getObjects().size());
		threshold(channel, 5000);
		assertEquals(0, channel.getObjects().size());
		// The threshold is saved with the channel.
		assertEquals(5000, Channel.load("gene1", nucleus.getAbsolutePath(), nucleus).getSeuil());
		// The threshold is set back to 600 because the M13 test also works on cell "1".
		threshold(channel, 600);
	}

	/** M13: channel and cell ROIs, inclusion and exclusion: stored, drawn, used, removed. */
	@Test
	public void channelAndCellRois() throws Throwable
	{
		Nucleus nucleus = cell("1");
		show(nucleus);
		Channel channel = nucleus.getChannels().get("gene1");
		FishObject spot = brightest(channel);
		// A 9 x 9 box centred on the spot.
		Roi around = new Roi((int) spot.getCenterX() - 4, (int) spot.getCenterY() - 4, 9, 9);

		// a channel 2D exclusion ROI around one spot
		DialogDriver d = DialogDriver.start(new DialogDriver().then(RoiEditor.class, e -> drawRois(e, onSlices(around, 1), "Exclusion")).ok());
		controller.setChannel2DRoi(channel);
		d.finish();
		assertTrue(channel.channel2DRoiExists());
		assertEquals(Channel.ChannelRoiMode.EXCLUSION_MODE, channel.getResultantRoiMode());
		MSVImagePlus drawn = shownRaw(channel);
		assertEquals(MSVImagePlus.EXCLUSION_COLOR, drawn.getCanvas().getOverlay().get(0).getStrokeColor());
		assertEquals(around.getBounds(), drawn.getCanvas().getOverlay().get(0).getBounds());
		process(channel);
		// One of the two spots is left outside the exclusion ROI.
		assertEquals(1, channel.getAcceptedObjectNumber());
		for (FishObject o : channel.getObjects())
			assertFalse(around.contains((int) o.getCenterX(), (int) o.getCenterY()));

		d = DialogDriver.start(new DialogDriver().ok());
		controller.removeChannelRoi(channel);
		d.finish();
		assertFalse(channel.channel2DRoiExists());
		// Once the ROI is removed, no overlay is left.
		assertNull(shownRaw(channel).getCanvas().getOverlay());

		// a cell 3D inclusion ROI: only the spot inside it is kept
		int z = (int) Math.round(spot.getCenterZ()) + 1;
		// A channel choice comes before the ROI editor.
		d = DialogDriver.start(new DialogDriver().then(ChannelSelectionDialog.class, e -> DialogDriver.click(e, "OK"))
				.then(RoiEditor.class, e -> drawRois(e, onSlices(around, z - 2, z - 1, z, z + 1, z + 2), "Inclusion")).ok());
		controller.setCell3DRoi(nucleus);
		d.finish();
		assertTrue(nucleus.cell3DRoiExists());
		assertEquals(Channel.ChannelRoiMode.INCLUSION_MODE, channel.getResultantRoiMode());
		process(channel);
		assertEquals(1, channel.getAcceptedObjectNumber());
		assertTrue(around.contains((int) channel.getAcceptedObjects().get(0).getCenterX(), (int) channel.getAcceptedObjects().get(0).getCenterY()));

		d = DialogDriver.start(new DialogDriver().ok());
		controller.removeCellRoi(nucleus);
		d.finish();
		assertFalse(nucleus.cell3DRoiExists());
	}

	/** M14: reset a channel and a cell, Z-cut a cell, delete a cell. */
	@Test
	public void resetZcutAndDelete() throws Throwable
	{
		Nucleus nucleus = cell("2");
		show(nucleus);
		Channel channel = nucleus.getChannels().get("gene1");
		DialogDriver d = DialogDriver.start(new DialogDriver().ok());
		controller.resetChannel(channel);
		d.finish();
		// The reset finishes off the calling thread, so the objects are polled.
		waitFor(() -> channel.getObjects().isEmpty());
		idle();
		assertFalse(new File(nucleus.getAbsolutePath(), "gene1.ser").exists());
		assertFalse(new File(nucleus.getAbsolutePath(), "gene1.tif").exists());

		d = DialogDriver.start(new DialogDriver().ok());
		controller.resetCell(nucleus);
		d.finish();
		waitFor(() -> nucleus.getFishNucleusResult() == null);
		idle();
		assertFalse(new File(nucleus.getAbsolutePath(), "results.ser").exists());
		assertFalse(new File(nucleus.getAbsolutePath(), "Nucleus.ser").exists());

		// Z-cut to slices 3..15
		d = DialogDriver.start(new DialogDriver().then(Zcutter.class, e -> {
			java.util.List<JScrollBar> bars = DialogDriver.findAll(e, JScrollBar.class, new ArrayList<JScrollBar>());
			// The first bar sets the first slice kept and the second bar the last; 3..15 inclusive
			// is 13 slices.
			bars.get(0).setValue(3);
			bars.get(1).setValue(15);
			DialogDriver.click(e, "OK");
		}).ok());
		controller.ZcutCell(nucleus);
		d.finish();
		for (String c : new String[] { FishConf.NUCLEUS, "gene1" })
			assertEquals(13, new File(nucleus.getAbsolutePath(), c).list().length);
		assertEquals(13, channel.getImagePlus().getStackSize());

		// delete
		File folderOfCell = new File(nucleus.getAbsolutePath());
		int cells = fishConfig.getNucleusList().size();
		d = DialogDriver.start(new DialogDriver().ok());
		controller.deleteCell(nucleus);
		d.finish();
		// The deletion finishes off the calling thread, so the list size is polled.
		waitFor(() -> fishConfig.getNucleusList().size() == cells - 1);
		assertFalse(folderOfCell.exists());
		// Deleting the shown cell leaves no cell displayed.
		assertNull(fishConfig.getDisplayedNucleus());
	}
}
