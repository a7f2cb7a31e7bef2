package u759.image3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import u759.tomo.Average3D;
import u759.utils.GeomTransform3D;
import u759.utils.Pixel3D;

public class FHTImage3DTest
{
	private static void assertShift(int x, int y, int z, Pixel3D p)
	{
		assertEquals("x", x, p.getX());
		assertEquals("y", y, p.getY());
		assertEquals("z", z, p.getZ());
	}

	/**
	 * The peak is the shift to apply to the second image to lay it on the first; negative shifts
	 * are read from the high (wrapped) end of the correlation volume; a radius limits the search.
	 */
	@Test
	public void correlationPeakWithWrapAround()
	{
		RealImage3D a = new RealImage3D(30, 28, 12); // padded to 32 x 32 x 16
		a.putPixel(12, 14, 6, 100);
		a.putPixel(16, 11, 5, 60);
		a.putPixel(10, 17, 7, 30);
		// b is a shifted by (3, -2, 1); the peak (-3, 2, -1) lays b back on a.
		RealImage3D b = a.applyTransform(new GeomTransform3D(3, -2, 1, 0, 0, 0));
		assertShift(-3, 2, -1, Average3D.crosscorrelation(a, b));
		// Swapping the images reverses the shift.
		assertShift(3, -2, 1, Average3D.crosscorrelation(b, a));
		// A radius of 5 still contains the peak, since no component exceeds 3.
		assertShift(-3, 2, -1, Average3D.crosscorrelation(a.getPow2Img(), b.getPow2Img(), 5, 5, 5));
		// the true peak lies outside radius 1: the best shift inside it is returned
		Pixel3D p = Average3D.crosscorrelation(a, b, 1, 1, 1);
		// Squared length at most 1: (0, 0, 1) passes, while (1, 1, 0) gives 2 and fails.
		assertTrue(p.getX() * p.getX() + p.getY() * p.getY() + p.getZ() * p.getZ() <= 1);
	}
}
