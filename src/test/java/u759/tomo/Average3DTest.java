package u759.tomo;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import u759.image3d.RealImage3D;
import u759.utils.GeomTransform3D;
import u759.utils.Message;
import u759.utils.TabUtil;

public class Average3DTest
{
	/**
	 * Copies of a volume moved by known shifts and a known rotation are brought back onto the same
	 * frame by center(true) and doReferenceAlignment, and averaged. A range of 10 degrees makes the
	 * refinement search a span of one increment.
	 */
	@Test(timeout = 30000)
	public void referenceAlignmentRecoversShiftAndRotation() throws Exception
	{
		float[][] applied = {{0, 0, 0, 0, 0, 0}, {3, -2, 1, 0, 0, 0}, {-2, 1, 0, 0, 0, -6}};
		RealImage3D base = Average3DExample.volume();
		RealImage3D[] imgs = new RealImage3D[applied.length];
		GeomTransform3D[] a = new GeomTransform3D[applied.length];
		for (int i = 0; i < imgs.length; i++)
		{
			float[] v = applied[i];
			a[i] = new GeomTransform3D(v[0], v[1], v[2], v[3], v[4], v[5]);
			imgs[i] = base.applyTransform(a[i]);
		}
		File log = File.createTempFile("average3d", ".log");
		Average3D av = new Average3D(imgs, null, log.getPath());
		av.setMessages(new Message("i18n/Fish3D_Bundle"));
		TabUtil[] pre = av.center(true);
		av.doReferenceAlignment(1, 10f, 0.1f);
		av.activateAverageAll();
		RealImage3D mean = av.average();
		av.finish();
		log.delete();

		// a blob centre of the volume (relative to the image centre) ends at the same place in every copy
		double[][] blobs = {{0, 0, 0}, {6, -2, -1}, {-3, 5, 2}};
		GeomTransform3D[] total = new GeomTransform3D[imgs.length];
		for (int i = 0; i < imgs.length; i++)
			total[i] = new GeomTransform3D(av.getTransform(i)).addTransform(new GeomTransform3D(pre[i])).addTransform(a[i]);
		double[] p0 = new double[3], pi = new double[3];
		for (double[] b : blobs)
		{
			total[0].apply(b[0], b[1], b[2], p0);
			for (int i = 1; i < imgs.length; i++)
			{
				total[i].apply(b[0], b[1], b[2], pi);
				for (int k = 0; k < 3; k++) assertEquals("copy " + i + " axis " + k, p0[k], pi[k], 1.0);
			}
		}
		// the rotation found for copy 2 undoes the applied -6 degrees about Z
		for (int k = 3; k < 6; k++)
			assertEquals(k == 5 ? 6 : 0, av.getTransform(2).getValue(k) - av.getTransform(0).getValue(k), 1.0);
		assertEquals(1, Average3D.correlation(mean, av.getImage(0)), 0.01);
	}
}
