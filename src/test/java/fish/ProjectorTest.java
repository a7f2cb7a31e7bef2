package fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gui.UIController;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.measure.Calibration;
import ij.process.ColorProcessor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Job M15, SHOW_3D_PROJ_VIEW: UIController.show3dProjView turns the cell's merged colour stack into
 * a stack of brightest-point projections rotated about the Y axis (fish.Projector), saves it as
 * CELL-3D.tif and shows it.
 */
public class ProjectorTest
{
	@Test
	public void show3dProjView() throws Exception
	{
		File field = Files.createTempDirectory("projview").toFile();
		Nucleus nucleus = SyntheticCell.create(field);
		UIController controller = new UIController(nucleus.getFishConfig(), nucleus.getFishConfig().getApplication());
		controller.show3dProjView(nucleus);

		assertTrue(new File(field, "cell/0/0-3D.tif").exists());
		ImagePlus shown = WindowManager.getImage("0-3D.tif");
		assertNotNull(shown);
		// 36 frames, one every 10 degrees.
		assertEquals(36, shown.getStackSize());
		// seen from the front, the red spot of gene1 lies left of the green spot of gene2, on the blue nucleus
		ColorProcessor front = (ColorProcessor) shown.getStack().getProcessor(1);
		// The projection is wider than the cell and centred, so cell x is shifted by offset.
		int offset = (shown.getWidth() - SyntheticCell.WIDTH) / 2, y = SyntheticCell.SPOT1[1];
		// The brightest values per channel combine: the red spot over the nucleus blue 0x80 gives
		// 0xff0080.
		assertEquals(0xff0080, front.get(SyntheticCell.SPOT1[0] + offset, y) & 0xffffff);
		assertEquals(0x00ff80, front.get(SyntheticCell.SPOT2[0] + offset, y) & 0xffffff);
		assertEquals(0x000080, front.get(SyntheticCell.WIDTH / 2 + offset, y) & 0xffffff);
		shown.close();
	}

	/** One red and one green voxel, one behind the other on the central column seen from the front. */
	@Test
	public void projectionTurnsAboutYAndKeepsChannels()
	{
		ImageStack stack = new ImageStack(21, 9);
		for (int z = 0; z < 11; z++)
		{
			ColorProcessor ip = new ColorProcessor(21, 9);
			if (z == 7)
				ip.set(10, 4, 0xff0000);
			if (z == 3)
				ip.set(10, 4, 0x00ff00);
			stack.addSlice("", ip);
		}
		ImagePlus imp = new ImagePlus("cell", stack);
		Calibration cal = new Calibration();
		cal.pixelWidth = cal.pixelHeight = 0.1;
		cal.pixelDepth = 0.2; // a slice is 2 pixels deep: the voxels are 4 pixels before and behind the centre
		imp.setCalibration(cal);
		Projector projector = new Projector();
		projector.setup("", imp);
		ImagePlus projection = projector.getRGBprojection();

		// 36 frames, 10 degrees apart, wide enough for the XZ diagonal: ceil(sqrt(21^2 + 22^2)) = 31
		assertEquals(36, projection.getStackSize());
		assertEquals(31, projection.getWidth());
		assertEquals(9, projection.getHeight());
		ImageStack frames = projection.getStack();
		// 0 degrees: both on the ray through the centre column (15): their brightest values merge to yellow
		assertEquals(0xffff00, frames.getProcessor(1).get(15, 4) & 0xffffff);
		assertEquals(0, frames.getProcessor(1).get(15, 3) & 0xffffff);
		// 90 degrees: turned apart along x by their depth
		assertEquals(0xff0000, frames.getProcessor(10).get(19, 4) & 0xffffff);
		assertEquals(0x00ff00, frames.getProcessor(10).get(11, 4) & 0xffffff);
		assertEquals(0, frames.getProcessor(10).get(15, 4) & 0xffffff);
		// 180 degrees: on the centre column again
		assertEquals(0xffff00, frames.getProcessor(19).get(15, 4) & 0xffffff);
	}
}
