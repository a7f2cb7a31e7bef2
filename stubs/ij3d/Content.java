// Stand-in for the 3D viewer's content (not available): one named object of the scene (a mesh or
// orthoslices) with a transparency, plus the viewer's default threshold and
// resampling factor computed from an image.
package ij3d;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.AutoThresholder;
import ij.process.ImageProcessor;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.TransparencyAttributes;

public class Content extends BranchGroup
{
	public static final int VOLUME = 0, SURFACE = 2;

	/** Largest number of voxels along an axis after the default resampling, by display type (1: orthoslices). */
	private static final int[] MAX_SIZE = { 256, 512, 128 };

	private final TransparencyAttributes transparency;
	private final BoundingBox box;

	Content(String name, TransparencyAttributes transparency, BoundingBox box)
	{
		setName(name);
		setCapability(BranchGroup.ALLOW_DETACH);
		this.transparency = transparency;
		this.box = box;
	}

	/** 0 is opaque, 1 invisible. */
	public void setTransparency(float value)
	{
		transparency.setTransparency(Math.max(0, Math.min(1, value)));
	}

	/** A locked content is not moved by the mouse; this viewer only turns the whole scene, so nothing is to do. */
	public void setLocked(boolean locked)
	{
	}

	/** Extent of the content in calibrated scene units. */
	BoundingBox getBox()
	{
		return box;
	}

	/** For surfaces, ImageJ's default automatic threshold of the whole stack's 8-bit histogram; 0 otherwise. */
	public static int getDefaultThreshold(ImagePlus imp, int type)
	{
		if (type != SURFACE)
		{
			return 0;
		}
		int[] histogram = new int[256];
		ImageStack stack = imp.getStack();
		for (int z = 1; z <= stack.getSize(); z++)
		{
			ImageProcessor ip = stack.getProcessor(z);
			int[] h = (ip.getBitDepth() == 8 ? ip : ip.convertToByte(true)).getHistogram();
			for (int i = 0; i < 256; i++)
			{
				histogram[i] += h[i];
			}
		}
		return new AutoThresholder().getThreshold(AutoThresholder.Method.Default, histogram);
	}

	/** Smallest factor that brings the largest image dimension within the type's size limit. */
	public static int getDefaultResamplingFactor(ImagePlus imp, int type)
	{
		int max = Math.max(imp.getWidth(), Math.max(imp.getHeight(), imp.getStackSize()));
		int limit = MAX_SIZE[type >= 0 && type < MAX_SIZE.length ? type : VOLUME];
		return Math.max(1, (max + limit - 1) / limit);
	}
}
