import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.plugin.filter.PlugInFilter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The ImageJ plug-ins median3D_ and tophat3D_ run as ImageJ runs a PlugInFilter: setup, then run,
 * with the dialog answered by macro options on a thread named as ImageJ names its command threads.
 */
public class Filters3DPluginsTest
{
	/** A 32x32x8 stack with a ramp along x and a bright 5x5x5 block around (16,16,4). */
	private static ImagePlus rampWithBlock(boolean eightBit)
	{
		ImageStack stack = new ImageStack(32, 32);
		for (int z = 0; z < 8; z++)
		{
			ImageProcessor ip = eightBit ? new ByteProcessor(32, 32) : new ShortProcessor(32, 32);
			for (int y = 0; y < 32; y++)
			{
				for (int x = 0; x < 32; x++)
				{
					boolean block = Math.abs(x - 16) <= 2 && Math.abs(y - 16) <= 2 && Math.abs(z - 4) <= 2;
					// 8-bit: ramp 20 + x, block +100, so 136 at x = 16. 16-bit: ramp 100 + 4x,
					// block +1000.
					ip.set(x, y, (eightBit ? 20 + x : 100 + 4 * x) + (block ? (eightBit ? 100 : 1000) : 0));
				}
			}
			stack.addSlice("", ip);
		}
		return new ImagePlus("stack", stack);
	}

	/**
	 * Runs the plug-in as ImageJ does and returns what it printed (IJ.write without ImageJ prints).
	 * ImageJ keys a dialog field by the first word of its label, so "radius=n" answers both radii.
	 */
	private static String run(PlugInFilter plugin, ImagePlus imp, String options)
	{
		Thread thread = Thread.currentThread();
		String name = thread.getName();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try
		{
			// ImageJ applies macro options to threads named "Run$_..."; the original name is
			// restored afterwards.
			thread.setName("Run$_test");
			Macro.setOptions(options);
			// Autoflush makes everything printed reach the buffer before it is read.
			System.setOut(new PrintStream(printed, true));
			plugin.setup("", imp);
			plugin.run(imp.getProcessor());
		}
		finally
		{
			System.setOut(out);
			// Clearing the options keeps them from answering dialogs in later tests.
			Macro.setOptions(null);
			thread.setName(name);
		}
		return printed.toString();
	}

	@Test
	public void median3D()
	{
		ImagePlus imp = rampWithBlock(true);
		// Slice 3, x = 8 holds 28. Its 3x3x3 neighbourhood has nine each of 27, 28 and 29, with
		// one 28 replaced by 255, so the median stays 28.
		imp.getStack().getProcessor(3).set(8, 8, 255); // a hot voxel
		String printed = run(new median3D_(), imp, "radius=1");
		ImagePlus res = WindowManager.getImage("3D median");
		assertNotNull(res);
		try
		{
			assertEquals(8, res.getStackSize());
			assertEquals(28, res.getStack().getProcessor(3).get(8, 8)); // the hot voxel is gone
			// The block's centre has a neighbourhood entirely inside the block, so it keeps 20 +
			// 16 + 100.
			assertEquals(20 + 16 + 100, res.getStack().getProcessor(5).get(16, 16)); // the block stays
			assertEquals(255, imp.getStack().getProcessor(3).get(8, 8)); // the source is untouched
			assertTrue(printed, printed.trim().matches("SNR 3D : \\d+"));
		}
		finally
		{
			res.close();
		}
	}

	@Test
	public void tophat3D()
	{
		ImagePlus imp = rampWithBlock(false);
		run(new tophat3D_(), imp, "radius=3");
		ImagePlus res = WindowManager.getImage("3D tophat");
		assertNotNull(res);
		try
		{
			ImageStack s = res.getStack();
			// Opening follows a linear ramp exactly, so away from the block the tophat gives 0.
			assertEquals(0, s.getProcessor(5).get(6, 6)); // the ramp is gone
			assertEquals(0, s.getProcessor(5).get(26, 26));
			// The 5-voxel block is narrower than the 7-voxel element, so opening removes it and
			// most of its 1000 excess stays in the tophat.
			assertTrue("" + s.getProcessor(5).get(16, 16), s.getProcessor(5).get(16, 16) > 900); // the block remains
		}
		finally
		{
			res.close();
		}
	}
}
