package u759.image3d;

import ij.ImageStack;
import ij.plugin.Filters3D;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import org.apache.log4j.Logger;

import u759.utils.Object3D;
import u759.utils.TabUtil;

/**
 * A 3D image of integer voxels (0..65535). It is an ImageJ stack whose slices (one short[] per
 * z, 16-bit) are the voxel storage itself. Coordinates are 0-based in x, y and z, so voxel
 * (x,y,z) lives in stack slice z+1. Reads outside the image return 0, writes outside are ignored.
 * The logger may be null.
 */
public class IntImage3D extends ImageStack
{
	protected int sizex, sizey, sizez;
	protected Logger logger;

	/**
	 * Zero-filled image.
	 */
	public IntImage3D(int sx, int sy, int sz, Logger log)
	{
		super(sx, sy);
		sizex = sx;
		sizey = sy;
		sizez = sz;
		logger = log;
		for (int z = 0; z < sz; z++)
		{
			// short[] slices make the stack 16-bit.
			addSlice("", new short[sx * sy]);
		}
	}

	/**
	 * Copy of an ImageJ stack: 8- and 16-bit values are kept, float values are rounded and RGB
	 * slices are converted to grey; everything is clamped to 0..65535.
	 */
	public IntImage3D(ImageStack stack, Logger log)
	{
		// stack.getSize() is the slice count, one voxel plane per slice.
		this(stack.getWidth(), stack.getHeight(), stack.getSize(), log);
		for (int z = 0; z < sizez; z++)
		{
			ImageProcessor ip = stack.getProcessor(z + 1);
			if (ip instanceof ColorProcessor)
			{
				// Converts colour to 8-bit grey so that each voxel holds one intensity.
				ip = ip.convertToByte(false);
			}
			short[] dst = slice(z);
			for (int i = 0; i < dst.length; i++)
			{
				// getf reads 8-, 16- and 32-bit values alike. Rounding then clamping maps -3.6 to
				// 0 and 70000.2 to 65535.
				dst[i] = clamp(Math.round(ip.getf(i)));
			}
		}
	}

	/**
	 * Deep copy.
	 */
	public IntImage3D(IntImage3D src)
	{
		this(src.sizex, src.sizey, src.sizez, src.logger);
		for (int z = 0; z < sizez; z++)
		{
			// Slices are copied, so the copy shares no arrays with src.
			System.arraycopy(src.slice(z), 0, slice(z), 0, sizex * sizey);
		}
	}

	private static short clamp(int v)
	{
		// Values above 32767 become negative shorts, and readers mask with 0xffff to get them
		// back; 65535 is stored as -1.
		return (short) Math.max(0, Math.min(65535, v));
	}

	private short[] slice(int z)
	{
		// Stack slices are numbered from 1, voxels from 0.
		return (short[]) getPixels(z + 1);
	}

	private boolean inside(int x, int y, int z)
	{
		return x >= 0 && y >= 0 && z >= 0 && x < sizex && y < sizey && z < sizez;
	}

	public int getSizex()
	{
		return sizex;
	}

	public int getSizey()
	{
		return sizey;
	}

	public int getSizez()
	{
		return sizez;
	}

	/**
	 * Voxel value at 0-based (x,y,z), 0 outside the image.
	 */
	public int getPixel(int x, int y, int z)
	{
		if (!inside(x, y, z))
		{
			return 0;
		}
		return slice(z)[x + y * sizex] & 0xffff;
	}

	/**
	 * Writes a voxel (clamped to 0..65535); ignored outside the image.
	 */
	public void putPixel(int x, int y, int z, int v)
	{
		if (inside(x, y, z))
		{
			slice(z)[x + y * sizex] = clamp(v);
		}
	}

	/**
	 * Same as putPixel.
	 */
	public void setPix(int x, int y, int z, int v)
	{
		putPixel(x, y, z, v);
	}

	/**
	 * A new stack sharing this image's slice arrays, so that flushing an ImagePlus built on it
	 * leaves this image intact.
	 */
	public ImageStack getStack()
	{
		ImageStack s = new ImageStack(sizex, sizey);
		for (int z = 0; z < sizez; z++)
		{
			// Writes through the returned stack change this image.
			s.addSlice(getSliceLabel(z + 1), slice(z));
		}
		return s;
	}

	public int getMaximum()
	{
		// 0 for an empty image.
		int max = 0;
		for (int z = 0; z < sizez; z++)
		{
			for (short v : slice(z))
			{
				max = Math.max(max, v & 0xffff);
			}
		}
		return max;
	}

	/**
	 * True when no voxel of the ellipsoid of radii (rx,ry,rz) around (x,y,z), clipped to the image,
	 * is brighter than (x,y,z): plateaus count as maxima.
	 */
	public boolean isLocalMaximum(int x, int y, int z, int rx, int ry, int rz)
	{
		int v = getPixel(x, y, z);
		for (int dz = -rz; dz <= rz; dz++)
		{
			for (int dy = -ry; dy <= ry; dy++)
			{
				for (int dx = -rx; dx <= rx; dx++)
				{
					// Neighbours outside the image are skipped. The centre never beats itself, so
					// equal neighbours still leave it a maximum.
					if (inside(x + dx, y + dy, z + dz) && inEllipsoid(dx, dy, dz, rx, ry, rz)
							&& getPixel(x + dx, y + dy, z + dz) > v)
					{
						return false;
					}
				}
			}
		}
		return true;
	}

	private static boolean inEllipsoid(int dx, int dy, int dz, int rx, int ry, int rz)
	{
		double d = 0;
		// A zero radius drops that axis from the test; the loops then take only offset 0 on it.
		d += (rx == 0) ? 0 : (double) dx * dx / (rx * rx);
		d += (ry == 0) ? 0 : (double) dy * dy / (ry * ry);
		d += (rz == 0) ? 0 : (double) dz * dz / (rz * rz);
		return d <= 1.0;
	}

	/**
	 * Image holding the voxel value where isLocalMaximum holds, 0 elsewhere.
	 */
	public IntImage3D createLocalMaximaImage(int rx, int ry, int rz)
	{
		IntImage3D res = new IntImage3D(sizex, sizey, sizez, logger);
		for (int z = 0; z < sizez; z++)
		{
			for (int y = 0; y < sizey; y++)
			{
				for (int x = 0; x < sizex; x++)
				{
					if (isLocalMaximum(x, y, z, rx, ry, rz))
					{
						res.putPixel(x, y, z, getPixel(x, y, z));
					}
				}
			}
		}
		return res;
	}

	/**
	 * Maximum-intensity projection over z in [zmin,zmax] (clipped to the image) into a
	 * sizex x sizey x 1 image. When val != -1 only voxels equal to val are projected.
	 */
	public IntImage3D projectionZ(int val, int zmin, int zmax)
	{
		IntImage3D res = new IntImage3D(sizex, sizey, 1, logger);
		short[] out = res.slice(0);
		// An empty or out-of-range z span gives an all-zero result.
		for (int z = Math.max(0, zmin); z <= Math.min(sizez - 1, zmax); z++)
		{
			short[] s = slice(z);
			for (int i = 0; i < s.length; i++)
			{
				int v = s[i] & 0xffff;
				// val -1 means every value is projected.
				if ((val == -1 || v == val) && v > (out[i] & 0xffff))
				{
					out[i] = (short) v;
				}
			}
		}
		return res;
	}

	private int[] histogram()
	{
		// Sized by the maximum, so the last index is the brightest value; an all-zero image gives
		// length 1.
		int[] h = new int[getMaximum() + 1];
		for (int z = 0; z < sizez; z++)
		{
			for (short v : slice(z))
			{
				h[v & 0xffff]++;
			}
		}
		return h;
	}

	/**
	 * Histogram: index = grey value (0..max), value = number of voxels.
	 */
	public TabUtil getHistogramme()
	{
		int[] h = histogram();
		TabUtil t = new TabUtil(h.length);
		for (int i = 0; i < h.length; i++)
		{
			t.putValue(i, h[i]);
		}
		return t;
	}

	/**
	 * Values along x for fixed (y,z).
	 */
	public TabUtil getRow(int x, int y, int z)
	{
		TabUtil t = new TabUtil(sizex);
		for (int i = 0; i < sizex; i++)
		{
			t.putValue(i, getPixel(i, y, z));
		}
		return t;
	}

	/**
	 * Values along y for fixed (x,z).
	 */
	public TabUtil getColumn(int x, int y, int z)
	{
		TabUtil t = new TabUtil(sizey);
		for (int j = 0; j < sizey; j++)
		{
			t.putValue(j, getPixel(x, j, z));
		}
		return t;
	}

	/**
	 * Values along z for fixed (x,y).
	 */
	public TabUtil getProf(int x, int y, int z)
	{
		TabUtil t = new TabUtil(sizez);
		for (int k = 0; k < sizez; k++)
		{
			t.putValue(k, getPixel(x, y, k));
		}
		return t;
	}

	/**
	 * Signal-to-noise ratio, rounded: (max - meanB) / sdB, where the background B is the set of
	 * non-zero voxels at or below the median of the non-zero voxels (zeros are taken as masked
	 * out, e.g. outside a cut cell). sdB is floored at 1 grey level. Returns 0 for an image
	 * without non-zero voxels.
	 */
	public int snr3D()
	{
		int[] h = histogram();
		long n = 0;
		for (int v = 1; v < h.length; v++)
		{
			n += h[v];
		}
		if (n == 0)
		{
			return 0;
		}
		// Median: the smallest non-zero value whose cumulative count reaches half of n. The loop
		// stops at the maximum at the latest, where cum equals n. Example: counts 2, 1 and 3 at
		// values 1, 2 and 3 give n 6 and median 2.
		int median = 1;
		long cum = h[1];
		while (cum * 2 < n)
		{
			cum += h[++median];
		}
		double s = 0, s2 = 0;
		for (int v = 1; v <= median; v++)
		{
			s += (double) h[v] * v;
			s2 += (double) h[v] * v * v;
		}
		double mean = s / cum;
		// Floored at 0, since rounding can make the variance slightly negative. In the example the
		// background 1, 1, 2 has mean 1.33 and sd 0.47, floored to 1.
		double sd = Math.sqrt(Math.max(0, s2 / cum - mean * mean));
		// h.length - 1 is the image maximum; the example gives round(3 - 1.33) = 2.
		return (int) Math.round((h.length - 1 - mean) / Math.max(1.0, sd));
	}

	/**
	 * Number of voxels where this image equals val1 and other equals val2, scanned over the
	 * intersection of the bounding boxes of o1 and o2 (a null object does not restrict).
	 */
	public int intersectionPixels(IntImage3D other, int val1, int val2, Object3D o1, Object3D o2)
	{
		// Bounds are inclusive and start from the size both images share. An empty intersection
		// leaves min above max and counts 0.
		int[] b = {0, Math.min(sizex, other.sizex) - 1, 0, Math.min(sizey, other.sizey) - 1,
				0, Math.min(sizez, other.sizez) - 1};
		for (Object3D o : new Object3D[] {o1, o2})
		{
			if (o != null)
			{
				b[0] = Math.max(b[0], o.getXmin());
				b[1] = Math.min(b[1], o.getXmax());
				b[2] = Math.max(b[2], o.getYmin());
				b[3] = Math.min(b[3], o.getYmax());
				b[4] = Math.max(b[4], o.getZmin());
				b[5] = Math.min(b[5], o.getZmax());
			}
		}
		int n = 0;
		for (int z = b[4]; z <= b[5]; z++)
		{
			for (int y = b[2]; y <= b[3]; y++)
			{
				for (int x = b[0]; x <= b[1]; x++)
				{
					if (getPixel(x, y, z) == val1 && other.getPixel(x, y, z) == val2)
					{
						n++;
					}
				}
			}
		}
		return n;
	}

	/**
	 * In place: voxels with lo <= v <= hi become 255, others 0.
	 */
	public void binarisation(int lo, int hi)
	{
		for (int z = 0; z < sizez; z++)
		{
			short[] s = slice(z);
			for (int i = 0; i < s.length; i++)
			{
				int v = s[i] & 0xffff;
				// The output is 255 whatever the range, and a range with lo > hi clears the image.
				s[i] = (short) ((v >= lo && v <= hi) ? 255 : 0);
			}
		}
	}

	/**
	 * In place: every voxel equal to from becomes to.
	 */
	public void replacePixelsValue(int from, int to)
	{
		// A from value outside 0..65535 matches nothing.
		short t = clamp(to);
		for (int z = 0; z < sizez; z++)
		{
			short[] s = slice(z);
			for (int i = 0; i < s.length; i++)
			{
				if ((s[i] & 0xffff) == from)
				{
					s[i] = t;
				}
			}
		}
	}

	/**
	 * New image filtered with an ImageJ 3D filter (MEDIAN, MIN, MAX) over an ellipsoid of radii
	 * (rx,ry,rz); voxels outside the image are not used.
	 */
	private IntImage3D filter3D(int type, int rx, int ry, int rz)
	{
		// getStack shares this image's arrays. The filtered stack is copied into a new IntImage3D,
		// with float values rounded.
		return new IntImage3D(Filters3D.filter(getStack(), type, rx, ry, rz), logger);
	}

	/**
	 * 3D median over an ellipsoid of radii (rx,ry,rz), as a new image.
	 */
	public IntImage3D medianFilter(int rx, int ry, int rz)
	{
		return filter3D(Filters3D.MEDIAN, rx, ry, rz);
	}

	/**
	 * 3D morphological opening as a new image: nb erosions (min filter) then nb dilations (max
	 * filter) with an ellipsoid of radii (rx,ry,rz). The flag is not used.
	 */
	public IntImage3D ouverture3D(int rx, int ry, int rz, int nb, boolean flag)
	{
		IntImage3D res = new IntImage3D(this);
		// With nb 0 the result is a plain copy. Each pass returns a new image.
		for (int i = 0; i < nb; i++)
		{
			res = res.filter3D(Filters3D.MIN, rx, ry, rz);
		}
		for (int i = 0; i < nb; i++)
		{
			res = res.filter3D(Filters3D.MAX, rx, ry, rz);
		}
		return res;
	}

	/**
	 * 3D morphological closing as a new image: nb dilations (max filter) then nb erosions (min
	 * filter) with an ellipsoid of radii (rx,ry,rz). The flag is not used.
	 */
	public IntImage3D fermeture3D(int rx, int ry, int rz, int nb, boolean flag)
	{
		IntImage3D res = new IntImage3D(this);
		for (int i = 0; i < nb; i++)
		{
			res = res.filter3D(Filters3D.MAX, rx, ry, rz);
		}
		for (int i = 0; i < nb; i++)
		{
			res = res.filter3D(Filters3D.MIN, rx, ry, rz);
		}
		return res;
	}

	/**
	 * White top-hat as a new image: image minus its opening with radii (rx,ry,rz).
	 */
	public IntImage3D tophatFilter(int rx, int ry, int rz)
	{
		// An opening with a single erosion and dilation.
		IntImage3D res = ouverture3D(rx, ry, rz, 1, false);
		for (int z = 0; z < sizez; z++)
		{
			short[] s = slice(z);
			short[] r = res.slice(z);
			for (int i = 0; i < s.length; i++)
			{
				// Negative differences are clamped to 0.
				r[i] = clamp((s[i] & 0xffff) - (r[i] & 0xffff));
			}
		}
		return res;
	}
}
