/*
 * Checks GeomTransform3D conventions on single points. Angles are in degrees, the X rotation is
 * applied before the Z rotation, and the rotation comes before the translation. addTransform(t)
 * gives the composition that applies t first, and invert undoes a transform.
 * RealImage3D.applyTransform moves image content about the image centre.
 */
package u759.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import u759.image3d.RealImage3D;

public class GeomTransform3DTest
{
	private static double[] apply(GeomTransform3D t, double x, double y, double z)
	{
		double[] r = new double[3];
		t.apply(x, y, z, r);
		return r;
	}

	/** Angles in degrees, rotation about X first; addTransform is this o t; invert undoes. */
	@Test
	public void compositionAndInverse()
	{
		// 90 degrees about Z turns +x onto +y, counter-clockwise seen from +z.
		assertArrayEquals(new double[] {0, 1, 0}, apply(new GeomTransform3D(0, 0, 0, 0, 0, 90), 1, 0, 0), 1e-9);
		// X first sends (0,1,0) to (0,0,1), which the Z turn leaves alone; Z first would give
		// (-1,0,0) instead.
		assertArrayEquals(new double[] {0, 0, 1}, apply(new GeomTransform3D(0, 0, 0, 90, 0, 90), 0, 1, 0), 1e-9);
		// rotation first, then translation
		assertArrayEquals(new double[] {5, 2, 3}, apply(new GeomTransform3D(5, 0, 3, 0, 0, 90), 2, 0, 0), 1e-9);

		GeomTransform3D a = new GeomTransform3D(1, -2, 3, 10, -20, 30);
		GeomTransform3D b = new GeomTransform3D(-4, 5, 0.5, 7, 3, -12);
		double[] bp = apply(b, 1, 2, 3);
		double[] abp = apply(a, bp[0], bp[1], bp[2]);
		// a.addTransform(b) must equal b applied first and then a.
		assertArrayEquals(abp, apply(new GeomTransform3D(1, -2, 3, 10, -20, 30).addTransform(b), 1, 2, 3), 1e-9);
		// two rotations about Z add up
		GeomTransform3D z = new GeomTransform3D(0, 0, 0, 0, 0, 25).addTransform(new GeomTransform3D(0, 0, 0, 0, 0, 15));
		assertArrayEquals(apply(new GeomTransform3D(0, 0, 0, 0, 0, 40), 3, -1, 2), apply(z, 3, -1, 2), 1e-9);

		GeomTransform3D inv = a.invert();
		double[] ap = apply(a, 1, 2, 3);
		assertArrayEquals(new double[] {1, 2, 3}, apply(inv, ap[0], ap[1], ap[2]), 1e-9);
		// inv composed with a leaves every point in place, so isIdentity holds.
		assertTrue(inv.addTransform(a).isIdentity());
		assertTrue(new GeomTransform3D().isIdentity());
	}

	/** applyTransform moves the content by the transform, about the image centre. */
	@Test
	public void imageTransformAboutCentre()
	{
		RealImage3D img = new RealImage3D(16, 16, 8);
		img.putPixel(8 + 3, 8, 4, 10);
		// Centre of a 16x16x8 image is (8,8,4). Offset (3,0,0) rotates to (0,3,0), then z shifts
		// by 1, so the voxel lands at (8,11,5).
		RealImage3D moved = img.applyTransform(new GeomTransform3D(0, 0, 1, 0, 0, 90));
		assertEquals(10, moved.getPixel(8, 8 + 3, 5), 1e-4);
		// the inverse brings it back
		moved.autoApplyTransform(new GeomTransform3D(0, 0, 1, 0, 0, 90).invert());
		assertEquals(10, moved.getPixel(8 + 3, 8, 4), 1e-4);
	}
}
