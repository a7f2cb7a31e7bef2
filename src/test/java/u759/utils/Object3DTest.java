/*
 * Checks FishObject region growing and measures on boxes of known size. Each object is grown from
 * a seed with threshold 50, written into a label image and cleared from the source. The tests then
 * compare volume, centres, intensity, distances, angle, Feret diameter and area with hand-computed
 * values. Calibrated measures use pixel size 0.1 in x and y and 0.3 in z.
 */
package u759.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fish.Channel;
import fish.FishConfig.ObjectCenterType;
import fish.FishObject;

import ij.gui.Roi;

import org.junit.Test;

import u759.image3d.IntImage3D;

/** Region growing and the measures of objects of known geometry, as FishImage3D and Channel use them. */
public class Object3DTest
{
	private static final double XY = 0.1, Z = 0.3;

	private static void box(IntImage3D img, int x0, int y0, int z0, int x1, int y1, int z1, int v)
	{
		for (int z = z0; z <= z1; z++)
			for (int y = y0; y <= y1; y++)
				for (int x = x0; x <= x1; x++)
					img.putPixel(x, y, z, v);
	}

	/** A 3x3x3 cube of 100 around (5,5,3) with a 400 centre, a diagonal neighbour and a separate voxel. */
	private static IntImage3D cubeImage()
	{
		IntImage3D src = new IntImage3D(20, 20, 10, null);
		box(src, 4, 4, 2, 6, 6, 4, 100);
		src.putPixel(5, 5, 3, 400);
		src.putPixel(7, 7, 5, 100); // 26-connected to the cube
		src.putPixel(10, 10, 2, 100); // not connected
		return src;
	}

	private static FishObject grow(ObjectCenterType type, IntImage3D src, IntImage3D seg, int x, int y, int z, int value,
			Object roi)
	{
		FishObject o = new FishObject(type);
		// The seed is grown over voxels above 50, and value is written into seg. The ROI mode is
		// passed only when a ROI is given.
		o.segment(x, y, z, 50, value, src, seg, roi, roi == null ? null : Channel.ChannelRoiMode.INCLUSION_MODE);
		return o;
	}

	@Test
	public void regionGrowingVolumeAndCentre()
	{
		IntImage3D src = cubeImage();
		IntImage3D seg = new IntImage3D(20, 20, 10, null);
		FishObject o = grow(ObjectCenterType.CENTROID, src, seg, 5, 5, 3, 254, null);
		// 27 cube voxels plus the diagonal one at (7,7,5) make 28, so growth is 26-connected. The
		// voxel at (10,10,2) is not reached.
		assertEquals(28, o.getVolume());
		// Cube x-coordinates 4..6, nine voxels each, sum to 135; adding 7 gives 142 over 28
		// voxels.
		assertEquals(142 / 28.0, o.getCenterX(), 1e-4);
		assertEquals((27 * 3 + 5) / 28.0, o.getCenterZ(), 1e-4);
		assertEquals(2, o.getZmin());
		assertEquals(5, o.getZmax());
		// Intensity is 26 voxels of 100, plus the 400 centre, plus the 100 neighbour: 3100.
		assertEquals(3100, o.getIntIntensity(), 0);
		assertFalse(o.getTouchBorders());
		assertEquals(254, seg.getPixel(7, 7, 5));
		assertEquals(0, seg.getPixel(10, 10, 2));
		// Growing zeroes the voxels it takes in src, which is why each later grow below starts
		// from a fresh cubeImage().
		assertEquals(0, src.getPixel(5, 5, 3)); // grown voxels are taken out of the source
		assertEquals(100, src.getPixel(10, 10, 2));

		FishObject m = grow(ObjectCenterType.MASS_CENTER, cubeImage(), new IntImage3D(20, 20, 10, null), 5, 5, 3, 254, null);
		// Cube x-sum without the centre is 130, weighted 100. The centre adds 400*5 and the
		// neighbour 100*7, giving 15700/3100.
		assertEquals((130 * 100 + 400 * 5 + 700) / 3100.0, m.getCenterX(), 1e-4);

		// an inclusion ROI over x = 4..5 on every slice keeps 2x3x3 voxels
		Roi[] roi = new Roi[10];
		for (int z = 0; z < roi.length; z++)
			roi[z] = new Roi(4, 0, 2, 20);
		// Only x=4 and x=5 of the cube survive, 2*3*3 = 18; the diagonal voxel at x=7 lies outside
		// the ROI.
		assertEquals(18, grow(ObjectCenterType.CENTROID, cubeImage(), new IntImage3D(20, 20, 10, null), 5, 5, 3, 254, roi)
				.getVolume());
	}

	@Test
	public void distancesAndAngle()
	{
		IntImage3D src = new IntImage3D(30, 30, 12, null);
		box(src, 4, 4, 4, 6, 6, 6, 100); // a, centre (5,5,5)
		box(src, 14, 4, 4, 16, 6, 6, 100); // b, centre (15,5,5)
		box(src, 4, 11, 4, 6, 13, 6, 100); // c, centre (5,12,5)
		box(src, 8, 4, 8, 10, 6, 10, 100); // d, centre (9,5,9)
		IntImage3D seg = new IntImage3D(30, 30, 12, null);
		FishObject a = grow(ObjectCenterType.CENTROID, src, seg, 5, 5, 5, 254, null);
		FishObject b = grow(ObjectCenterType.CENTROID, src, seg, 15, 5, 5, 253, null);
		FishObject c = grow(ObjectCenterType.CENTROID, src, seg, 5, 12, 5, 252, null);
		FishObject d = grow(ObjectCenterType.CENTROID, src, seg, 9, 5, 9, 251, null);
		// Centres are 10 voxels apart in x, times 0.1 = 1.0.
		assertEquals(1.0, a.distCenter(b, XY, Z), 1e-6);
		// Facing borders at x=6 and x=14 are 8 voxels apart, so distBorder gives 0.8.
		assertEquals(0.8, a.distBorder(b, XY, Z), 1e-6);
		// From a's centre at x=5 to b's border at x=14 is 9 voxels, 0.9.
		assertEquals(0.9, a.distCenterToBorder(b, XY, Z), 1e-6);
		// Vectors from a to b (10,0,0) and from a to c (0,7,0) are perpendicular.
		assertEquals(90, a.angle(b, c, XY, Z), 1e-4);
		// calibrated: (1.0, 0, 0) and (0.4, 0, 1.2) micrometres
		assertEquals(Math.toDegrees(Math.acos(0.4 / Math.sqrt(0.16 + 1.44))), a.angle(b, d, XY, Z), 1e-4);
		// Bounding boxes of a (x 4..6) and b (x 14..16) do not overlap.
		assertFalse(a.intersectionBox(b));
		assertTrue(a.intersectionBox(a));
	}

	@Test
	public void feretAndAreaOfABox()
	{
		IntImage3D src = new IntImage3D(12, 12, 8, null);
		box(src, 2, 2, 2, 6, 4, 3, 100); // 5x3x2 voxels
		FishObject o = grow(ObjectCenterType.CENTROID, src, new IntImage3D(12, 12, 8, null), 4, 3, 2, 254, null);
		o.computeFeret(XY, Z);
		// Feret runs between extreme voxel centres, spanning 4, 2 and 1 voxels: 0.4, 0.2 and 0.3
		// calibrated.
		assertEquals(Math.sqrt(0.4 * 0.4 + 0.2 * 0.2 + 0.3 * 0.3), o.getFeret(), 1e-6);
		// Area counts exposed voxel faces without calibration: 2*(5*3 + 5*2 + 3*2) = 62.
		assertEquals(2 * (15 + 10 + 6), o.getArea(), 0);
	}
}
