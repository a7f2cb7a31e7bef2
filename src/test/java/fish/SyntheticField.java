package fish;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.process.ShortProcessor;

import java.io.File;
import java.util.Random;

/**
 * Test helper: a small synthetic field on disk, as the program keeps one: channel-i.tif stacks and
 * the mfish3d.conf written by FishConfig.saveConfFile. Channel 0 ("Nucleus") holds bright
 * ellipsoid nuclei; every spot channel holds two Gaussian spots per nucleus at known places.
 */
public class SyntheticField
{
	public static final int WIDTH = 256;
	public static final int HEIGHT = 256;
	public static final int DEPTH = 20;
	/** nuclei: centre x, y, z and radii x, y, z in voxels */
	public static final int[][] NUCLEI = { { 64, 64, 10, 30, 26, 6 }, { 190, 72, 10, 28, 28, 6 }, { 120, 186, 10, 32, 26, 6 } };
	/** spots per spot channel: offsets from the nucleus centre in voxels */
	public static final int[][][] SPOTS = { { { -12, -8, -2 }, { 12, 8, 2 } }, { { -10, 10, 0 }, { 14, -10, -1 } } };

	/** An application as the batch mode builds it: user preferences and unparsed options. */
	public static SmartFish3DApplication createApplication()
	{
		SmartFish3D application = new SmartFish3D();
		application.setCommandLineOptions(new CommandLineOptions());
		return application;
	}

	/** Writes the channel stacks and the configuration file of a field with spotChannels spot channels. */
	public static FishConfig create(File directory, int spotChannels, SmartFish3DApplication application)
	{
		directory.mkdirs();
		// A fixed seed makes the noise, and so every processing result, the same on each run.
		Random random = new Random(7);
		// Inclusive bound: channel 0 is the nucleus and 1..spotChannels are the spot channels.
		for (int c = 0; c <= spotChannels; c++)
		{
			ImageStack stack = new ImageStack(WIDTH, HEIGHT);
			for (int z = 0; z < DEPTH; z++)
			{
				ShortProcessor processor = new ShortProcessor(WIDTH, HEIGHT);
				for (int y = 0; y < HEIGHT; y++)
				{
					for (int x = 0; x < WIDTH; x++)
					{
						// Background is 100 with a standard deviation of 10, clipped at 0. Inside
						// a nucleus, channel 0 reads about 1600; a spot channel reads about 250,
						// plus up to 2000 at a spot centre.
						processor.set(x, y, (int) Math.max(0, 100 + 10 * random.nextGaussian() + voxel(c, x, y, z)));
					}
				}
				stack.addSlice("", processor);
			}
			new FileSaver(new ImagePlus("channel-" + c, stack)).saveAsTiffStack(new File(directory, "channel-" + c + ".tif").getPath());
		}
		// The field logger is created before the configuration is changed and saved.
		FishConfig fishConfig = new FishConfig(new File(directory, FishConfig.CONFIGURATION_FILE_NAME).getPath(), application);
		fishConfig.createFieldLogger();
		// The resize must come first, since getChannelConf(c) is called for every channel below.
		fishConfig.resizeFishConfig(spotChannels + 1);
		// Only three LUTs, and SPOTS holds only two spot channels, so spotChannels can be at most
		// 2.
		String[] luts = { "Blue", "Red", "Green" };
		for (int c = 0; c <= spotChannels; c++)
		{
			fishConfig.getChannelConf(c).setName(c == 0 ? FishConf.NUCLEUS : "gene" + c);
			fishConfig.getChannelConf(c).setLut(luts[c]);
		}
		// one nucleus of some 50 cubic microns per cell
		fishConfig.getChannelConf(0).setNbObjMax(1);
		fishConfig.getChannelConf(0).setVolMin(5);
		fishConfig.getChannelConf(0).setVolMax(500);
		fishConfig.getChannelConf(0).setVol2(500);
		// A voxel is 0.1 x 0.1 x 0.3 = 0.003 cubic microns. The first nucleus, with 4/3 * pi * 30
		// * 26 * 6 ≈ 19600 voxels, comes to about 59 cubic microns, inside the 5..500 limits.
		fishConfig.setXYResolution(0.1);
		fishConfig.setZResolution(0.3);
		fishConfig.saveConfFile();
		return fishConfig;
	}

	/** Expected place of spot s of channel c (1-based spot channel) in nucleus n, in field voxels. */
	public static int[] spot(int n, int c, int s)
	{
		// c is 1-based, so SPOTS is indexed with c - 1.
		int[] o = SPOTS[c - 1][s];
		return new int[] { NUCLEI[n][0] + o[0], NUCLEI[n][1] + o[1], NUCLEI[n][2] + o[2] };
	}

	private static double voxel(int c, int x, int y, int z)
	{
		double value = 0;
		for (int n = 0; n < NUCLEI.length; n++)
		{
			int[] nu = NUCLEI[n];
			double dx = (x - nu[0]) / (double) nu[3], dy = (y - nu[1]) / (double) nu[4], dz = (z - nu[2]) / (double) nu[5];
			boolean inside = dx * dx + dy * dy + dz * dz <= 1;
			if (c == 0)
			{
				// The nucleus channel gets no spots.
				value += inside ? 1500 : 0;
				continue;
			}
			// In spot channels the cell is raised 150 above background, so the spots sit on the
			// nucleus.
			value += inside ? 150 : 0;
			for (int s = 0; s < SPOTS[c - 1].length; s++)
			{
				int[] p = spot(n, c, s);
				// The z distance is weighted by 4: sigma is 1.5 voxels in x and y but 0.75 in z.
				double d2 = (x - p[0]) * (x - p[0]) + (y - p[1]) * (y - p[1]) + 4 * (z - p[2]) * (z - p[2]);
				value += 2000 * Math.exp(-d2 / (2 * 1.5 * 1.5));
			}
		}
		return value;
	}
}
