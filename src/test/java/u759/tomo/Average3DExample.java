package u759.tomo;

import u759.image3d.RealImage3D;
import u759.utils.GeomTransform3D;
import u759.utils.Message;
import u759.utils.TabUtil;

/**
 * Example of the alignment library: a synthetic volume, shifted and rotated copies, reference
 * alignment onto copy 0 and the average. Prints for each copy the transform applied and the
 * transform found (pre-alignment by center(true) plus the refined transform).
 */
public class Average3DExample
{
	/** Three Gaussian blobs of different sizes and weights in a 32-cube (no symmetry). */
	static RealImage3D volume()
	{
		RealImage3D img = new RealImage3D(32, 32, 32);
		// Each blob is {x, y, z, sigma, peak}, with value peak * exp(-d^2 / (2 sigma^2)) at
		// squared distance d^2 from its centre.
		float[][] blobs = {{16, 16, 16, 4, 100}, {22, 14, 15, 2.5f, 80}, {13, 21, 18, 2, 60}};
		for (int z = 0; z < 32; z++)
			for (int y = 0; y < 32; y++)
				for (int x = 0; x < 32; x++)
				{
					float v = 0;
					for (float[] b : blobs)
					{
						float d2 = (x - b[0]) * (x - b[0]) + (y - b[1]) * (y - b[1]) + (z - b[2]) * (z - b[2]);
						v += b[4] * (float) Math.exp(-d2 / (2 * b[3] * b[3]));
					}
					img.putPixel(x, y, z, v);
				}
		return img;
	}

	public static void main(String[] args)
	{
		// copy i = volume moved by (tx, ty, tz, rx, ry, rz); copy 0 is the reference
		float[][] applied = {{0, 0, 0, 0, 0, 0}, {3, -2, 1, 0, 0, 0}, {0, 0, 0, 0, 0, 8}, {-2, 1, 0, 0, 0, -6}};
		RealImage3D base = volume();
		RealImage3D[] imgs = new RealImage3D[applied.length];
		for (int i = 0; i < imgs.length; i++)
		{
			float[] a = applied[i];
			// The six values are the shifts in voxels, then the rotations in degrees about X, Y
			// and Z.
			imgs[i] = base.applyTransform(new GeomTransform3D(a[0], a[1], a[2], a[3], a[4], a[5]));
		}
		Average3D av = new Average3D(imgs, null, System.getProperty("java.io.tmpdir") + "/average3d.log");
		av.setMessages(new Message("i18n/Fish3D_Bundle"));
		// The pre-alignment of copy i is returned as its shift in values 0 to 2, as printed below.
		TabUtil[] pre = av.center(true);
		// The 20 is the angular range in degrees. The test uses 10, which makes the search one
		// increment wide.
		av.doReferenceAlignment(1, 20f, 0.1f);
		for (int i = 0; i < imgs.length; i++)
		{
			// Values 0 to 2 are the shift, 3 to 5 the rotations and 6 the score.
			TabUtil t = av.getTransform(i);
			System.out.printf("copy %d: applied t=(%g, %g, %g) r=(%g, %g, %g); found: pre-alignment (%g, %g, %g), then t=(%g, %g, %g) r=(%g, %g, %g) score %.3f%n",
				i, applied[i][0], applied[i][1], applied[i][2], applied[i][3], applied[i][4], applied[i][5],
				pre[i].getValue(0), pre[i].getValue(1), pre[i].getValue(2),
				t.getValue(0), t.getValue(1), t.getValue(2), t.getValue(3), t.getValue(4), t.getValue(5), t.getValue(6));
		}
		av.activateAverageAll();
		RealImage3D mean = av.average();
		// A value near 1 means the average lines up with copy 0.
		System.out.println("correlation of the average with copy 0 (pre-aligned): " + Average3D.correlation(mean, av.getImage(0)));
		av.finish();
	}
}
