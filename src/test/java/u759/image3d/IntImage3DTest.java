/*
 * Checks two IntImage3D voxel rules on small hand-filled images. A plateau of equal highs counts
 * as a local maximum at each of its voxels, and a voxel beside a higher one does not. projectionZ
 * flattens to a single slice, keeping one label within an inclusive z range, or every label when
 * the label is -1.
 */
package u759.image3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The voxel rules the segmentation and the spot splitting rest on. */
public class IntImage3DTest
{
	@Test
	public void localMaximumOnPlateau()
	{
		IntImage3D img = new IntImage3D(9, 9, 5, null);
		img.putPixel(3, 4, 2, 50);
		img.putPixel(4, 4, 2, 50);
		img.putPixel(5, 4, 2, 40);
		// Voxels 3 and 4 both hold 50 and both pass with radii 1,1,1, so a neighbour equal to the
		// centre does not disqualify it; voxel 5 (40) fails because of the 50 beside it.
		assertTrue(img.isLocalMaximum(3, 4, 2, 1, 1, 1));
		assertTrue(img.isLocalMaximum(4, 4, 2, 1, 1, 1));
		assertFalse(img.isLocalMaximum(5, 4, 2, 1, 1, 1));
		// The maxima image keeps the original value at each maximum and 0 at every other voxel.
		IntImage3D max = img.createLocalMaximaImage(1, 1, 1);
		assertEquals(50, max.getPixel(3, 4, 2));
		assertEquals(50, max.getPixel(4, 4, 2));
		assertEquals(0, max.getPixel(5, 4, 2));
	}

	@Test
	public void projectionWithLabel()
	{
		IntImage3D seg = new IntImage3D(6, 6, 5, null);
		seg.putPixel(1, 1, 1, 5);
		seg.putPixel(2, 2, 2, 7);
		seg.putPixel(3, 3, 4, 5); // outside the z range below
		// Range 0..3 keeps z=1 but drops z=4, and label 5 drops the 7 at z=2.
		IntImage3D label = seg.projectionZ(5, 0, 3);
		assertEquals(1, label.getSizez());
		assertEquals(5, label.getPixel(1, 1, 0));
		assertEquals(0, label.getPixel(2, 2, 0));
		assertEquals(0, label.getPixel(3, 3, 0));
		// With label -1 and range 0..4, both the 7 and the 5 at z=4 come through.
		IntImage3D all = seg.projectionZ(-1, 0, 4);
		assertEquals(7, all.getPixel(2, 2, 0));
		assertEquals(5, all.getPixel(3, 3, 0));
	}
}
