package u759.image3d;

import ij.ImageStack;

import u759.utils.GeomTransform3D;
import u759.utils.TabUtil;

/**
 * Float volume stored as one array per z-slice. Transforms are rigid and act about the image
 * centre (size/2 on each axis); applyTransform(T) moves the content by T.
 */
public class RealImage3D
{
	private final int sizex, sizey, sizez;
	private float[][] data;

	/** Zero-filled volume. */
	public RealImage3D(int sx, int sy, int sz)
	{
		sizex = sx;
		sizey = sy;
		sizez = sz;
		data = new float[sz][sx * sy];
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

	public float getCenterX()
	{
		// Integer division happens before widening: size 5 gives 2.0, and size 4 also gives 2.0.
		return sizex / 2;
	}

	public float getCenterY()
	{
		return sizey / 2;
	}

	public float getCenterZ()
	{
		return sizez / 2;
	}

	public float getPixel(int x, int y, int z)
	{
		// There is no bounds check, so coordinates must lie inside the image.
		return data[z][x + y * sizex];
	}

	public void putPixel(int x, int y, int z, float v)
	{
		data[z][x + y * sizex] = v;
	}

	/**
	 * Value at t(x,y,z), t taken about the image centre, trilinearly interpolated; 0 outside.
	 * applyTransform(T) samples with T.invert().
	 */
	public float getPixelTransformedI(int x, int y, int z, GeomTransform3D t)
	{
		double[] q = new double[3];
		float cx = getCenterX(), cy = getCenterY(), cz = getCenterZ();
		t.apply(x - cx, y - cy, z - cz, q);
		return interpolate(q[0] + cx, q[1] + cy, q[2] + cz);
	}

	private float interpolate(double px, double py, double pz)
	{
		// Points beyond the last voxel centre read 0. Points exactly on the last plane are
		// allowed, and x1 is clamped there.
		if (px < 0 || py < 0 || pz < 0 || px > sizex - 1 || py > sizey - 1 || pz > sizez - 1) return 0;
		int x0 = (int) px, y0 = (int) py, z0 = (int) pz;
		int x1 = Math.min(x0 + 1, sizex - 1), y1 = Math.min(y0 + 1, sizey - 1), z1 = Math.min(z0 + 1, sizez - 1);
		// Example: px 2.25 reads voxels 2 and 3 with weights 0.75 and 0.25.
		double fx = px - x0, fy = py - y0, fz = pz - z0;
		double v0 = (1 - fy) * ((1 - fx) * getPixel(x0, y0, z0) + fx * getPixel(x1, y0, z0))
			+ fy * ((1 - fx) * getPixel(x0, y1, z0) + fx * getPixel(x1, y1, z0));
		double v1 = (1 - fy) * ((1 - fx) * getPixel(x0, y0, z1) + fx * getPixel(x1, y0, z1))
			+ fy * ((1 - fx) * getPixel(x0, y1, z1) + fx * getPixel(x1, y1, z1));
		return (float) ((1 - fz) * v0 + fz * v1);
	}

	/** New image whose content is this one moved by t (about the centre). */
	public RealImage3D applyTransform(GeomTransform3D t)
	{
		RealImage3D r = new RealImage3D(sizex, sizey, sizez);
		// Each output voxel pulls from the inverse position, so the result has no holes.
		r.add(this, t);
		return r;
	}

	public void autoApplyTransform(GeomTransform3D t)
	{
		// Only the data changes; the sizes stay as they were.
		data = applyTransform(t).data;
	}

	/** Copy zero-padded (at the high end of each axis) to power-of-two sizes. */
	public RealImage3D getPow2Img()
	{
		// Example: 100x60x7 becomes 128x64x8, with the content in the low corner and the rest 0.
		RealImage3D r = new RealImage3D(pow2(sizex), pow2(sizey), pow2(sizez));
		for (int z = 0; z < sizez; z++)
		{
			for (int y = 0; y < sizey; y++)
			{
				System.arraycopy(data[z], y * sizex, r.data[z], y * r.sizex, sizex);
			}
		}
		return r;
	}

	private static int pow2(int n)
	{
		int p = 1;
		while (p < n) p *= 2;
		return p;
	}

	/** Sum along axis 1 (X), 2 (Y) or 3 (Z); that axis gets size 1. */
	public RealImage3D project(int axis)
	{
		// An axis other than 1, 2 or 3 gives a same-size copy.
		RealImage3D r = new RealImage3D(axis == 1 ? 1 : sizex, axis == 2 ? 1 : sizey, axis == 3 ? 1 : sizez);
		for (int z = 0; z < sizez; z++)
		{
			for (int y = 0; y < sizey; y++)
			{
				for (int x = 0; x < sizex; x++)
				{
					int px = axis == 1 ? 0 : x, py = axis == 2 ? 0 : y, pz = axis == 3 ? 0 : z;
					r.data[pz][px + py * r.sizex] += getPixel(x, y, z);
				}
			}
		}
		return r;
	}

	/** Stack of 32-bit slices sharing this image's arrays. */
	public ImageStack getStack()
	{
		ImageStack s = new ImageStack(sizex, sizey);
		// Writes through the stack change this image.
		for (int z = 0; z < sizez; z++) s.addSlice("", data[z]);
		return s;
	}

	public void resetImage()
	{
		for (float[] slice : data) java.util.Arrays.fill(slice, 0);
	}

	/** this += img moved by new GeomTransform3D(transfo). */
	public void add(RealImage3D img, TabUtil transfo)
	{
		add(img, new GeomTransform3D(transfo));
	}

	/** this += img moved by t (same sizes expected). */
	public void add(RealImage3D img, GeomTransform3D t)
	{
		GeomTransform3D inv = t.invert();
		for (int z = 0; z < sizez; z++)
		{
			for (int y = 0; y < sizey; y++)
			{
				// img is sampled about its own centre, while the output is indexed by this image's
				// size.
				for (int x = 0; x < sizex; x++) data[z][x + y * sizex] += img.getPixelTransformedI(x, y, z, inv);
			}
		}
	}

	/** Divides every voxel by n (float division: n = 0 gives infinities or NaN). */
	public void divideBy(int n)
	{
		float f = n;
		for (float[] slice : data)
		{
			for (int i = 0; i < slice.length; i++) slice[i] /= f;
		}
	}
}
