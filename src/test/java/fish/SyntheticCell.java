package fish;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.process.ColorProcessor;
import ij.process.ShortProcessor;

import java.io.File;

/**
 * Test helper: a cut and processed cell "0" of a SyntheticField field, as the processing leaves it
 * on disk for the views: one segmented stack per channel (NAME.tif, objects labelled 254) and the
 * merged raw colour stack (0-RGB.tif, each channel in its LUT colour). The nucleus is an
 * ellipsoid; gene1 (LUT Red) holds one spot at SPOT1, gene2 (LUT Green) one at SPOT2.
 */
public class SyntheticCell
{
	/**
	 * The ellipsoid below is centred in this grid: (48 - 1) / 2 = 23.5, (40 - 1) / 2 = 19.5, (10 -
	 * 1) / 2 = 4.5.
	 */
	public static final int WIDTH = 48, HEIGHT = 40, DEPTH = 10;
	public static final int[] SPOT1 = { 14, 20, 5 }, SPOT2 = { 34, 20, 5 };

	public static Nucleus create(File fieldDirectory)
	{
		// Two spot channels give three channels: Nucleus, gene1, gene2.
		FishConfig fishConfig = SyntheticField.create(fieldDirectory, 2, SyntheticField.createApplication());
		File cell = new File(fieldDirectory, "cell/0");
		cell.mkdirs();
		ImageStack[] segmented = { new ImageStack(WIDTH, HEIGHT), new ImageStack(WIDTH, HEIGHT), new ImageStack(WIDTH, HEIGHT) };
		ImageStack rgb = new ImageStack(WIDTH, HEIGHT);
		for (int z = 0; z < DEPTH; z++)
		{
			ShortProcessor[] s = { new ShortProcessor(WIDTH, HEIGHT), new ShortProcessor(WIDTH, HEIGHT), new ShortProcessor(WIDTH, HEIGHT) };
			ColorProcessor c = new ColorProcessor(WIDTH, HEIGHT);
			for (int y = 0; y < HEIGHT; y++)
			{
				for (int x = 0; x < WIDTH; x++)
				{
					// Radii of 21, 17 and 4 voxels leave a margin of 2.5 voxels in x and y and 0.5
					// in z.
					double dx = (x - 23.5) / 21, dy = (y - 19.5) / 17, dz = (z - 4.5) / 4;
					boolean nucleus = dx * dx + dy * dy + dz * dz <= 1;
					boolean spot1 = near(x, y, z, SPOT1), spot2 = near(x, y, z, SPOT2);
					s[0].set(x, y, nucleus ? 254 : 0);
					s[1].set(x, y, spot1 ? 254 : 0);
					s[2].set(x, y, spot2 ? 254 : 0);
					// Packed RGB: spot1 is full red, spot2 full green and the nucleus dim blue,
					// matching the LUTs Red, Green and Blue. Overlapping voxels combine their
					// colours.
					c.set(x, y, (spot1 ? 0xff0000 : 0) | (spot2 ? 0xff00 : 0) | (nucleus ? 0x80 : 0));
				}
			}
			for (int i = 0; i < 3; i++)
			{
				segmented[i].addSlice("", s[i]);
			}
			rgb.addSlice("", c);
		}
		for (int i = 0; i < 3; i++)
		{
			// File names come from the configuration's channel names, e.g. gene1.tif.
			new FileSaver(new ImagePlus("", segmented[i])).saveAsTiffStack(new File(cell, fishConfig.getChannelName(i) + ".tif").getPath());
		}
		ImagePlus merged = new ImagePlus("0", rgb);
		merged.setCalibration(fishConfig.getCalibration());
		new FileSaver(merged).saveAsTiffStack(new File(cell, "0-RGB.tif").getPath());
		return new Nucleus("0", cell.getPath(), false, fishConfig, fishConfig.getName());
	}

	private static boolean near(int x, int y, int z, int[] p)
	{
		// A 5 x 5 x 3 box, so each spot is 75 voxels.
		return Math.abs(x - p[0]) <= 2 && Math.abs(y - p[1]) <= 2 && Math.abs(z - p[2]) <= 1;
	}
}
