package u759.utils;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.Opener;
import ij.util.StringSorter;

import java.io.File;

/**
 * Opens every image file of a folder (TIFF, PNG, JPEG, GIF, BMP, PGM, DICOM), in name order with
 * numbers compared by value, as one stack. Other files, and images whose size or bit depth differ
 * from the first image, are skipped.
 */
public class StackFolderOpener
{
	/**
	 * @return the stack, or null when the folder is missing or holds no image
	 */
	public ImageStack open(String dirPath)
	{
		File dir = new File(dirPath);
		String[] names = dir.list();
		// list() returns null for a non-directory or an I/O error, so both cases give null.
		if (!dir.isDirectory() || names == null)
		{
			return null;
		}
		ImageStack stack = null;
		Opener opener = new Opener();
		opener.setSilentMode(true);
		// Numeric sorting puts "ima2" before "ima10".
		for (String name : StringSorter.sortNumerically(names))
		{
			File f = new File(dir, name);
			// Hidden files, subfolders and files of other types are skipped before any attempt to
			// open them.
			if (name.startsWith(".") || !f.isFile() || !isImageType(opener.getFileType(f.getPath())))
			{
				continue;
			}
			ImagePlus imp = opener.openImage(f.getPath());
			if (imp == null)
			{
				continue;
			}
			ImageStack s = imp.getStack();
			if (stack == null)
			{
				// The first image that opens fixes the stack size, even if it is skipped later.
				stack = new ImageStack(s.getWidth(), s.getHeight());
			}
			// The first image is taken without a depth comparison. Later ones must match the depth
			// of the slices already added.
			if (s.getWidth() == stack.getWidth() && s.getHeight() == stack.getHeight()
					&& (stack.getSize() == 0 || s.getBitDepth() == stack.getBitDepth()))
			{
				for (int i = 1; i <= s.getSize(); i++)
				{
					// Multi-slice files add all their slices, each labelled with the file name.
					// ImageJ slice indices start at 1.
					stack.addSlice(name, s.getProcessor(i));
				}
			}
		}
		return (stack == null || stack.getSize() == 0) ? null : stack;
	}

	private static boolean isImageType(int type)
	{
		switch (type)
		{
			case Opener.TIFF:
			case Opener.TIFF_AND_DICOM:
			case Opener.PNG:
			case Opener.JPEG:
			case Opener.GIF:
			case Opener.BMP:
			case Opener.PGM:
			case Opener.DICOM:
				return true;
			default:
				return false;
		}
	}
}
