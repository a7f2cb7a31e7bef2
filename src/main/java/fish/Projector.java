package fish;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

/**
 * Rotating brightest-point projection of an RGB stack about the Y axis, one frame every 10
 * degrees from 0 to 350, each colour channel projected on its own. The Z spacing comes from the
 * calibration. Needs no window.
 */
public class Projector
{
	private static final int ANGLE_STEP = 10;

	private ImagePlus imp;

	/**
	 * Must be called before getRGBprojection.
	 */
	public void setup(String arg, ImagePlus imp)
	{
		this.imp = imp;
	}

	public ImagePlus getRGBprojection()
	{
		ImageStack stack = imp.getStack();
		int width = stack.getWidth();
		int height = stack.getHeight();
		int depth = stack.getSize();
		int[][] slices = new int[depth][];
		for (int z = 0; z < depth; z++)
		{
			ImageProcessor ip = stack.getProcessor(z + 1);
			// Non-RGB slices are converted, so every slice is packed int RGB.
			slices[z] = (int[]) (ip instanceof ColorProcessor ? ip : ip.convertToRGB()).getPixels();
		}
		Calibration cal = imp.getCalibration();
		// For example pixelWidth 0.1 and pixelDepth 0.3 give 3: one slice spans three pixel
		// widths. Without calibration the ratio is 1.
		double zScale = cal.pixelWidth > 0 && cal.pixelDepth > 0 ? cal.pixelDepth / cal.pixelWidth : 1;

		// the frame is wide enough for the volume's diagonal in the XZ plane
		double cx = (width - 1) / 2.0;
		double cz = (depth - 1) / 2.0;
		// For example width 100, depth 20 and zScale 3: sqrt(10000 + 3600) = 116.6, rounded up to
		// 117.
		int diagonal = (int) Math.ceil(Math.sqrt(width * width + depth * zScale * depth * zScale));
		int outWidth = Math.max(diagonal, width);
		double half = (outWidth - 1) / 2.0;

		ImageStack result = new ImageStack(outWidth, height);
		// 36 frames: 0, 10, ... 350.
		for (int angle = 0; angle < 360; angle += ANGLE_STEP)
		{
			double cos = Math.cos(Math.toRadians(angle));
			double sin = Math.sin(Math.toRadians(angle));
			int[] out = new int[outWidth * height];
			for (int u = 0; u < outWidth; u++)
			{
				double xr = u - half;
				// walk along the viewing ray, one pixel at a time, and keep each channel's maximum
				for (int t = 0; t < outWidth; t++)
				{
					double zr = t - half;
					// Inverse rotation about the volume centre. z is divided by zScale to return
					// to slice indices.
					int x = (int) Math.round(xr * cos - zr * sin + cx);
					int z = (int) Math.round((xr * sin + zr * cos) / zScale + cz);
					// Ray points outside the volume are skipped; output pixels no ray reaches stay
					// 0.
					if (x < 0 || x >= width || z < 0 || z >= depth)
					{
						continue;
					}
					int[] slice = slices[z];
					// in steps by the input width and o by the output width, walking the same
					// column down every row.
					for (int y = 0, in = x, o = u; y < height; y++, in += width, o += outWidth)
					{
						out[o] = brightest(out[o], slice[in]);
					}
				}
			}
			result.addSlice(angle + " deg", new ColorProcessor(outWidth, height, out));
		}
		ImagePlus projection = new ImagePlus("Projections of " + imp.getShortTitle(), result);
		Calibration outCal = cal.copy();
		// Frames are views, not a Z series, so the frame spacing is set to the pixel width.
		outCal.pixelDepth = outCal.pixelWidth;
		projection.setCalibration(outCal);
		return projection;
	}

	private static int brightest(int a, int b)
	{
		// Each mask isolates one channel, so masked values compare without shifting. For example
		// 0x102030 and 0x201010 give 0xFF202030.
		int r = Math.max(a & 0xff0000, b & 0xff0000);
		int g = Math.max(a & 0xff00, b & 0xff00);
		int bl = Math.max(a & 0xff, b & 0xff);
		return 0xff000000 | r | g | bl;
	}
}
