package u759.utils;

import fish.Channel;
import fish.FishConfig;
import fish.FishImage3D;

import ij.gui.Roi;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;

import u759.image3d.IntImage3D;

/**
 * A labelled 3D object of a segmented image and its measures: volume, bounding box, centres,
 * integrated intensity, surface voxels (contours), Feret diameter, distances and angles.
 * Coordinates are in voxels with 0-based z; calibrated measures scale x and y by resXY and z by
 * resZ. No image is referenced, so the object serializes on its own.
 */
public class Object3D implements Serializable
{
	private static final long serialVersionUID = 1L;

	private FishConfig.ObjectCenterType centerType;
	private int value;
	private int volume;
	private int xmin, xmax, ymin, ymax, zmin, zmax;
	/** geometric barycentre */
	protected float bx, by, bz;
	/** intensity-weighted centre */
	private float mx, my, mz;
	private double intIntensity;
	/** number of voxel faces between the object and the outside */
	private int area;
	private boolean touchBorders;
	private double feret;
	/** object voxels having at least one 6-neighbour outside the object */
	protected Vector<Pixel3D> contours = new Vector<Pixel3D>();

	/**
	 * @param type CENTROID: getCenterX/Y/Z give the barycentre; MASS_CENTER: the intensity-weighted
	 *            centre
	 */
	public Object3D(FishConfig.ObjectCenterType type)
	{
		centerType = type;
	}

	/**
	 * Region growing with 26-connectivity from the seed (x,y,z). A voxel joins when src > threshold,
	 * seg == 0 and the ROI constraint holds; the seed itself only needs seg == 0, the ROI and to lie
	 * in the image. Joined voxels are labelled value in seg and set to 0 in src, and the measures
	 * of this object are computed from the src values they had. An invalid seed gives an empty
	 * object (volume 0).
	 */
	public void segment(int x, int y, int z, int threshold, int value, IntImage3D src, IntImage3D seg,
			Object roi, Channel.ChannelRoiMode mode)
	{
		this.value = value;
		int sx = src.getSizex(), sy = src.getSizey(), sz = src.getSizez();
		// Bit index p = x + sx * (y + sy * z). The same layout is decoded in label() and
		// computeMeasures().
		BitSet in = new BitSet(sx * sy * sz);
		// An explicit stack instead of recursion keeps large objects from overflowing the call
		// stack. It doubles when full.
		int[] stack = new int[64];
		int top = 0;
		// The seed is not compared with threshold, so a seed at or below it still joins the
		// object.
		if (x >= 0 && y >= 0 && z >= 0 && x < sx && y < sy && z < sz && seg.getPixel(x, y, z) == 0
				&& FishImage3D.satisfyROIconstraint(x, y, z, roi, mode))
		{
			// Voxels are marked when pushed, not when popped, so each voxel enters the stack at
			// most once.
			in.set(x + sx * (y + sy * z));
			stack[top++] = x + sx * (y + sy * z);
		}
		while (top > 0)
		{
			int p = stack[--top];
			int px = p % sx, py = (p / sx) % sy, pz = p / (sx * sy);
			// The 27 offsets include (0,0,0); the centre voxel is already marked, so in.get skips
			// it.
			for (int dz = -1; dz <= 1; dz++)
			{
				for (int dy = -1; dy <= 1; dy++)
				{
					for (int dx = -1; dx <= 1; dx++)
					{
						int nx = px + dx, ny = py + dy, nz = pz + dz;
						if (nx < 0 || ny < 0 || nz < 0 || nx >= sx || ny >= sy || nz >= sz)
						{
							continue;
						}
						int q = nx + sx * (ny + sy * nz);
						// Requiring seg == 0 keeps growth out of objects already labelled. src is
						// only zeroed after the loop, so every test sees the original intensities.
						if (!in.get(q) && src.getPixel(nx, ny, nz) > threshold && seg.getPixel(nx, ny, nz) == 0
								&& FishImage3D.satisfyROIconstraint(nx, ny, nz, roi, mode))
						{
							in.set(q);
							if (top == stack.length)
							{
								stack = Arrays.copyOf(stack, 2 * top);
							}
							stack[top++] = q;
						}
					}
				}
			}
		}
		// Measures must read src before the zeroing two lines below removes the intensities.
		computeMeasures(in, sx, sy, sz, src);
		label(in, sx, sy, value, seg);
		// Zeroing src stops a later seed from growing this object again.
		label(in, sx, sy, 0, src);
	}

	/**
	 * Manual object: every voxel (x,y,z) with roi3D[z] != null and roi3D[z].contains(x,y) is
	 * labelled value in seg; measures use the intensities of src.
	 */
	public void segmentUsingRoi3D(Roi[] roi3D, int value, IntImage3D seg, IntImage3D src)
	{
		this.value = value;
		int sx = seg.getSizex(), sy = seg.getSizey(), sz = seg.getSizez();
		BitSet in = new BitSet(sx * sy * sz);
		// Slices beyond roi3D.length or the image depth are ignored.
		for (int z = 0; z < Math.min(sz, roi3D.length); z++)
		{
			if (roi3D[z] == null)
			{
				continue;
			}
			// Clipping to the image keeps every set bit index within the image.
			Rectangle r = roi3D[z].getBounds().intersection(new Rectangle(0, 0, sx, sy));
			for (int y = r.y; y < r.y + r.height; y++)
			{
				for (int x = r.x; x < r.x + r.width; x++)
				{
					if (roi3D[z].contains(x, y))
					{
						in.set(x + sx * (y + sy * z));
					}
				}
			}
		}
		computeMeasures(in, sx, sy, sz, src);
		label(in, sx, sy, value, seg);
	}

	private static void label(BitSet in, int sx, int sy, int v, IntImage3D img)
	{
		for (int p = in.nextSetBit(0); p >= 0; p = in.nextSetBit(p + 1))
		{
			img.putPixel(p % sx, (p / sx) % sy, p / (sx * sy), v);
		}
	}

	/**
	 * 1 when the 6-neighbour p + offset is outside the image (hasNeighbour false) or outside the
	 * object, else 0.
	 */
	private static int exposed(BitSet in, int p, boolean hasNeighbour, int offset)
	{
		// hasNeighbour is tested first, so a voxel on an image face never reads p + offset.
		// Without that, x = sx - 1 plus 1 would read the next row.
		return (hasNeighbour && in.get(p + offset)) ? 0 : 1;
	}

	/**
	 * Volume, bounding box, centres, intensity, border contact, surface and contours of the voxel
	 * set.
	 */
	private void computeMeasures(BitSet in, int sx, int sy, int sz, IntImage3D src)
	{
		volume = 0;
		// These are sentinels for the min/max scan. An empty set resets them to 0 below.
		xmin = ymin = zmin = Integer.MAX_VALUE;
		xmax = ymax = zmax = Integer.MIN_VALUE;
		double sumx = 0, sumy = 0, sumz = 0, wx = 0, wy = 0, wz = 0, sumv = 0;
		touchBorders = false;
		area = 0;
		contours = new Vector<Pixel3D>();
		feret = 0;
		for (int p = in.nextSetBit(0); p >= 0; p = in.nextSetBit(p + 1))
		{
			int x = p % sx, y = (p / sx) % sy, z = p / (sx * sy);
			int v = src.getPixel(x, y, z);
			volume++;
			xmin = Math.min(xmin, x);
			xmax = Math.max(xmax, x);
			ymin = Math.min(ymin, y);
			ymax = Math.max(ymax, y);
			zmin = Math.min(zmin, z);
			zmax = Math.max(zmax, z);
			sumx += x;
			sumy += y;
			sumz += z;
			// The double cast keeps v * x from overflowing int.
			wx += (double) v * x;
			wy += (double) v * y;
			wz += (double) v * z;
			sumv += v;
			touchBorders |= x == 0 || y == 0 || z == 0 || x == sx - 1 || y == sy - 1 || z == sz - 1;
			// Each face toward the outside counts separately. An isolated voxel has 6 exposed
			// faces, so area grows by 6.
			int faces = exposed(in, p, x > 0, -1) + exposed(in, p, x < sx - 1, 1) + exposed(in, p, y > 0, -sx)
					+ exposed(in, p, y < sy - 1, sx) + exposed(in, p, z > 0, -sx * sy)
					+ exposed(in, p, z < sz - 1, sx * sy);
			if (faces > 0)
			{
				area += faces;
				contours.add(new Pixel3D(x, y, z, v));
			}
		}
		// An empty set has all measures set to 0 and no division by a zero volume.
		if (volume == 0)
		{
			xmin = ymin = zmin = xmax = ymax = zmax = 0;
			bx = by = bz = mx = my = mz = 0;
			intIntensity = 0;
			return;
		}
		bx = (float) (sumx / volume);
		by = (float) (sumy / volume);
		bz = (float) (sumz / volume);
		intIntensity = sumv;
		// When the summed intensity is not positive, the weighted centre is undefined and falls
		// back to the barycentre.
		if (sumv > 0)
		{
			mx = (float) (wx / sumv);
			my = (float) (wy / sumv);
			mz = (float) (wz / sumv);
		}
		else
		{
			mx = bx;
			my = by;
			mz = bz;
		}
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * Changes the label value recorded for this object (the images are not touched).
	 */
	public void setValue(int v)
	{
		value = v;
	}

	/**
	 * @return number of voxels
	 */
	public int getVolume()
	{
		return volume;
	}

	private boolean massCenter()
	{
		return centerType == FishConfig.ObjectCenterType.MASS_CENTER;
	}

	public float getCenterX()
	{
		return massCenter() ? mx : bx;
	}

	public float getCenterY()
	{
		return massCenter() ? my : by;
	}

	public float getCenterZ()
	{
		return massCenter() ? mz : bz;
	}

	/**
	 * @return true when a voxel lies on a face of the image (x, y or z)
	 */
	public boolean getTouchBorders()
	{
		return touchBorders;
	}

	public int getXmin()
	{
		return xmin;
	}

	public int getXmax()
	{
		return xmax;
	}

	public int getYmin()
	{
		return ymin;
	}

	public int getYmax()
	{
		return ymax;
	}

	public int getZmin()
	{
		return zmin;
	}

	public int getZmax()
	{
		return zmax;
	}

	/**
	 * @return surface in voxel-face units: the number of faces between an object voxel and a voxel
	 *         outside the object (or the image)
	 */
	public double getArea()
	{
		return area;
	}

	/**
	 * @return compactness 36 pi V^2 / A^3 with V the volume and A getArea(); 1 for a perfect sphere,
	 *         smaller for any voxel surface (pi/6 for one voxel); 0 for an empty object
	 */
	public double getCompacite()
	{
		double a = getArea();
		// Example: one voxel, V = 1, A = 6, gives 36 pi / 216 = pi/6, about 0.524.
		return (a == 0) ? 0 : 36 * Math.PI * (double) volume * volume / (a * a * a);
	}

	/**
	 * @return the value set by computeFeret, 0 before
	 */
	public double getFeret()
	{
		return feret;
	}

	/**
	 * @return sum of the source intensities over the object
	 */
	public double getIntIntensity()
	{
		return intIntensity;
	}

	private static double dist(double x1, double y1, double z1, double x2, double y2, double z2,
			double resXY, double resZ)
	{
		double dx = (x1 - x2) * resXY, dy = (y1 - y2) * resXY, dz = (z1 - z2) * resZ;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	private static double dist(Pixel3D a, Pixel3D b, double resXY, double resZ)
	{
		return dist(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ(), resXY, resZ);
	}

	/**
	 * Feret diameter: the largest calibrated distance between two contour voxels.
	 */
	public void computeFeret(double resXY, double resZ)
	{
		// This compares every pair of contour voxels, so it grows quadratically. An object without
		// contours gets 0. An interior voxel lies midway between two object voxels, so it can
		// never end a longest pair.
		double max = 0;
		for (int i = 0; i < contours.size(); i++)
		{
			for (int j = i + 1; j < contours.size(); j++)
			{
				max = Math.max(max, dist(contours.get(i), contours.get(j), resXY, resZ));
			}
		}
		feret = max;
	}

	/**
	 * Calibrated distance between the centres.
	 */
	public double distCenter(Object3D o, double resXY, double resZ)
	{
		return dist(getCenterX(), getCenterY(), getCenterZ(), o.getCenterX(), o.getCenterY(), o.getCenterZ(),
				resXY, resZ);
	}

	/**
	 * Smallest calibrated distance between a contour voxel of this object and one of o.
	 */
	public double distBorder(Object3D o, double resXY, double resZ)
	{
		// Returns Double.MAX_VALUE when either object has no contour voxels.
		double min = Double.MAX_VALUE;
		for (Pixel3D p : contours)
		{
			for (Pixel3D q : o.contours)
			{
				min = Math.min(min, dist(p, q, resXY, resZ));
			}
		}
		return min;
	}

	/**
	 * Smallest calibrated distance from the centre of this object to a contour voxel of o.
	 */
	public double distCenterToBorder(Object3D o, double resXY, double resZ)
	{
		// Returns Double.MAX_VALUE when o has no contour voxels.
		double min = Double.MAX_VALUE;
		for (Pixel3D q : o.contours)
		{
			min = Math.min(min, dist(getCenterX(), getCenterY(), getCenterZ(), q.getX(), q.getY(), q.getZ(),
					resXY, resZ));
		}
		return min;
	}

	/**
	 * Angle in degrees, at the centre of this object, between the calibrated directions to the
	 * centres of a and b (NaN when a centre coincides with this one).
	 */
	public double angle(Object3D a, Object3D b, double resXY, double resZ)
	{
		double ux = (a.getCenterX() - getCenterX()) * resXY, uy = (a.getCenterY() - getCenterY()) * resXY;
		double uz = (a.getCenterZ() - getCenterZ()) * resZ;
		double vx = (b.getCenterX() - getCenterX()) * resXY, vy = (b.getCenterY() - getCenterY()) * resXY;
		double vz = (b.getCenterZ() - getCenterZ()) * resZ;
		// A zero vector makes this 0/0 = NaN. NaN passes through the clamp and acos, which gives
		// the documented NaN.
		double c = (ux * vx + uy * vy + uz * vz)
				/ Math.sqrt((ux * ux + uy * uy + uz * uz) * (vx * vx + vy * vy + vz * vz));
		// The clamp stops rounding from pushing c just past -1 or 1, where acos would return NaN.
		return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, c))));
	}

	/**
	 * @return true when the bounding boxes of this object and o overlap
	 */
	public boolean intersectionBox(Object3D o)
	{
		// Bounds are inclusive, so boxes sharing only a face overlap. An empty object has the box
		// (0,0,0) to (0,0,0).
		return xmin <= o.xmax && o.xmin <= xmax && ymin <= o.ymax && o.ymin <= ymax && zmin <= o.zmax
				&& o.zmin <= zmax;
	}

	/**
	 * Calibrated length of the ray from (x,y,z) along dir (in voxel coordinates) to the border of
	 * this object in seg: the ray is sampled every half voxel, samples before it first enters the
	 * object (label getValue()) are skipped, and it ends where it leaves the object or the image.
	 * The border is put halfway between the last sample inside and the first outside. Returns 0
	 * for a zero direction or when the ray never meets the object.
	 */
	public double distPixelBorder(double x, double y, double z, Vector3D dir, double resXY, double resZ,
			IntImage3D seg)
	{
		double len = dir.getLength();
		if (len == 0)
		{
			return 0;
		}
		// With a unit direction, t is the distance travelled in voxels.
		double ux = dir.getX() / len, uy = dir.getY() / len, uz = dir.getZ() / len;
		double step = 0.5;
		boolean entered = false;
		double lastIn = 0;
		// The steps are 0.5 voxel along a unit vector, so the ray always leaves the image and the
		// loop ends.
		for (double t = 0;; t += step)
		{
			int px = (int) Math.round(x + t * ux), py = (int) Math.round(y + t * uy);
			int pz = (int) Math.round(z + t * uz);
			if (px < 0 || py < 0 || pz < 0 || px >= seg.getSizex() || py >= seg.getSizey() || pz >= seg.getSizez())
			{
				break;
			}
			// Only voxels labelled with this object's recorded value count. After setValue, seg
			// must carry the new label.
			boolean inside = seg.getPixel(px, py, pz) == value;
			if (inside)
			{
				entered = true;
				lastIn = t;
			}
			else if (entered)
			{
				break;
			}
		}
		if (!entered)
		{
			return 0;
		}
		// Example: last inside sample at t = 3.0 puts the border at 3.25 voxels. With dir (1,0,0)
		// and resXY 0.2, the result is 0.65.
		double t = lastIn + step / 2;
		return dist(0, 0, 0, t * ux, t * uy, t * uz, resXY, resZ);
	}
}
