package fish;

import ij.ImagePlus;
import ij.io.Opener;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is a toolbox
 * 
 */
public class Tools {

	/**
	 * This methode copy the roi surface and a specified number of surounding
	 * pixels to a new processor
	 * 
	 * @param ipMask
	 *            The orignal mask
	 * @param maskRectangle
	 *            the rectanlge arround it
	 * @param ipSource
	 *            the source image
	 * @param extension
	 *            the number of pixels to extend the roi
	 * @return the realted processor
	 */
	public static ImageProcessor getMaskResult(ImageProcessor ipMask,
			Rectangle maskRectangle, ImageProcessor ipSource, int extension) {
		// The result is larger than the mask by extension pixels on every side, so a 200x200 mask
		// with extension 10 gives a 220x220 result of the source's type.
		ImageProcessor ipResult = ipSource.createProcessor(ipMask.getWidth()
				+ extension * 2, ipMask.getHeight() + extension * 2);
		ImageProcessor ipMask2 = new ByteProcessor(ipMask.getWidth()
				+ extension * 2, ipMask.getHeight() + extension * 2);
		// The mask is placed at offset (extension, extension) so the border is free for the
		// erosion passes to grow into.
		ipMask2.insert(ipMask, extension, extension);
		// Each pass changes the padded mask by one pixel, so extension passes reach up to
		// extension pixels past the original mask edge.
		for (int i = 0; i < extension; i++) {
			ipMask2.erode();
		}
		for (int x = 0; x < ipMask2.getWidth(); x++) {
			for (int y = 0; y < ipMask2.getHeight(); y++) {
				int sourceX = x + maskRectangle.x;
				int sourceY = y + maskRectangle.y;
				// Pixels that are zero in the grown mask are written as zero in the result; all
				// others take the source value.
				if (ipMask2.getPixel(x, y) == 0) {
					ipResult.putPixel(x, y, 0);
				} else {
					// Result (x, y) maps to source (maskRectangle.x + x - extension,
					// maskRectangle.y + y - extension), so result (10, 10) with extension 10 reads
					// the source at the rectangle's top-left corner.
					ipResult.putPixel(x, y, ipSource.getPixel(sourceX
							- extension, sourceY - extension));
				}
			}
		}
		return ipResult;
	}

	/**
	 * Converts a string to Java class color
	 * 
	 * @param myString
	 *            the string to get a color for
	 * @return the related color
	 */
	public static Color String2Color(String myString) {
		Color res = null;

		// Matching ignores case, so "Red" and "RED" both give red.
		if (myString.toLowerCase().equals("red")) {
			res = Color.RED;
		} else if (myString.toLowerCase().equals("green")) {
			res = Color.GREEN;
		} else if (myString.toLowerCase().equals("blue")) {
			res = Color.BLUE;
		} else if (myString.toLowerCase().equals("cyan")) {
			res = Color.CYAN;
		} else if (myString.toLowerCase().equals("magenta")) {
			res = Color.MAGENTA;
		} else if (myString.toLowerCase().equals("yellow")) {
			res = Color.YELLOW;
		} else if (myString.toLowerCase().equals("gray")) {
			res = Color.GRAY;
		} else {
			// Any other name, including an empty string, gives black rather than null.
			return Color.BLACK;
		}
		return res;
	}

	/**
	 * Loads an image from a file
	 * 
	 * @param path
	 *            the path to a image file
	 * @return the related java 'Image', or null if the file does not exist
	 */
	public static Image getImageFromFile(String path) {
		Image res = null;
		File myFile = new File(path);
		// A path that does not exist returns null instead of opening an image.
		if (myFile.exists()) {
			ImagePlus myImp = new ImagePlus(myFile.getPath());
			res = myImp.getImage();
		}
		return res;
	}

	/**
	 * Finds the first ROI file from a specified directory
	 * 
	 * @param path
	 *            the path to the directory
	 * @return the first ROI file name
	 */
	private String findFirstRoiFileFromDir(String path) {
		String result = "";
		File myDir = new File(path);
		File[] files = myDir.listFiles();
		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File file) {
				return Pattern.matches("(.*)\\.roi", file.getName());
			}
		};
		// Only names ending in ".roi" are kept, and which file counts as first depends on the
		// order listFiles returns.
		files = myDir.listFiles(fileFilter);
		if (files.length > 0) {
			Pattern p = Pattern.compile("(.*)\\.roi");
			Matcher m = p.matcher(files[0].getName());
			if (m.matches()) {
				// group() returns the whole match, so the result keeps its ".roi" extension; it
				// stays empty when no such file is found.
				result = m.group();
			}
		}
		return result;
	}

	/**
	 * A intensity threshold for byte processor
	 * 
	 * @param byteProcessor
	 *            the byte processor to apply the threshold
	 * @param min
	 *            the min intensity
	 * @param max
	 *            the max intensity
	 */
	public static void thresholdByteProcessor(ByteProcessor byteProcessor,
			int min, int max) {
		byte[] pixArray = (byte[]) byteProcessor.getPixels();
		// Pixels are binarised in place: values within [min, max], bounds included, become 255 and
		// the rest become 0.
		for (int i = 0; i < byteProcessor.getWidth() * byteProcessor.getHeight(); i++) {
			// The mask with 0xff reads each byte as 0 to 255 instead of a signed value.
			if ((pixArray[i] & 0xff) < min || (pixArray[i] & 0xff) > max) {
				pixArray[i] = (byte) 0;
			} else {
				pixArray[i] = (byte) 0xff;
			}
		}
	}

	public static void main(String[] args) {
		Opener op = new Opener();

		ImagePlus impMask = op
				.openImage("C:\\Documents and Settings\\user\\Bureau\\N222-TNF-01\\Mask.tif");
		ImageProcessor ipMask = impMask.getProcessor();

		ImagePlus impSource = op
				.openImage("C:\\Documents and Settings\\user\\Bureau\\N222-TNF-01\\test.tif");
		ImageProcessor ipSource = impSource.getProcessor();

		impMask.show();
		impSource.show();

		ImageProcessor ipRes = getMaskResult(ipMask, new Rectangle(633, 90,
				200, 200), ipSource, 10);
		ImagePlus impRes = new ImagePlus("res", ipRes);
		impRes.show();
	}
}
