package u759.tomo;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import u759.ga.GAIndividual;
import u759.ga.GeneticAlgorithm;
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
		// Copy 1 is only shifted, while copy 2 is shifted and turned by -6 degrees about Z.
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
		// The blob offsets are the volume's blobs less the centre 16. For example, (22, 14, 15)
		// gives (6, -2, -1).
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
				// The tolerance is one voxel on each axis.
				for (int k = 0; k < 3; k++) assertEquals("copy " + i + " axis " + k, p0[k], pi[k], 1.0);
			}
		}
		// the rotation found for copy 2 undoes the applied -6 degrees about Z
		for (int k = 3; k < 6; k++)
			assertEquals(k == 5 ? 6 : 0, av.getTransform(2).getValue(k) - av.getTransform(0).getValue(k), 1.0);
		assertEquals(1, Average3D.correlation(mean, av.getImage(0)), 0.01);
	}

	/**
	 * A search from Z-rotation 7 on a copy of a reference under a 5-degree Z rotation ends at
	 * (0, 0, 5): every candidate is scored against the same placed reference. A log file that
	 * cannot be made leaves the alignment running.
	 */
	@Test(timeout = 30000)
	public void rotationSearchAgainstARotatedReference()
	{
		// Seven values hold three shifts, three rotations and the score. Index 5 is the Z
		// rotation: 5 for the reference and a start of 7 for the copy.
		TabUtil[] tr = {new TabUtil(7), new TabUtil(7)};
		tr[0].putValue(5, 5);
		tr[1].putValue(5, 7);
		RealImage3D[] imgs = {Average3DExample.volume(), Average3DExample.volume()};
		// The folder does not exist, so the log file cannot be created.
		Average3D av = new Average3D(imgs, tr, new File("no-such-folder", "average3d.log").getPath());
		av.setMessages(new Message("i18n/Fish3D_Bundle"));
		// The result holds the X, Y and Z angles at indices 0 to 2. Z must end at the reference's
		// 5, not at the starting 7.
		TabUtil rot = av.rotation3D(0, 1, 1f, 4f, 12, 12, 12);
		for (int k = 0; k < 3; k++) assertEquals(k == 2 ? 5 : 0, rot.getValue(k), 0.01);
		// The pre-alignment and finish must also run with no log file.
		av.center(true);
		av.finish();
	}

	/** One value, its own score; a mutation adds 10, a crossover 100. */
	static class Individual extends GAIndividual
	{
		Individual(double v) { super(new double[][] {{v}}); }
		public void initAtRandom() {}
		/**
		 * The copy takes the other's genome, so a kept or mutated individual starts from its
		 * source's value.
		 */
		public GAIndividual copyOf(GAIndividual o) { setGenome(o.getGenome()); return this; }
		public double fitnessScore() { return genome[0][0]; }
		public void mutate(int x, int y) { genome[0][0] += 10; }
		public GAIndividual haveSexWith(GAIndividual mate) { genome[0][0] += 100; return this; }
		public boolean areClose(GAIndividual o) { return false; }
		public String print() { return ""; }
	}

	/**
	 * A generation keeps the best, then one mutant a mutation slot, then crossover children, also
	 * when keep and mutate fill the population; an individual built from a grid rounds to two
	 * decimals.
	 */
	@Test
	public void geneticAlgorithmGeneration()
	{
		// Lower scores rank first. Of 4 individuals, 0.25 keeps one (0), 0.5 gives two mutants of
		// it (10, 10) and the last slot a child (100). With 0.5 and 0.5, 0 and 1 are kept and
		// mutated to 10 and 11, leaving no room for a child.
		double[][] fractions = {{0.25, 0.5}, {0.5, 0.5}}, expected = {{0, 10, 10, 100}, {0, 1, 10, 11}};
		for (int c = 0; c < fractions.length; c++)
		{
			GeneticAlgorithm ga = new GeneticAlgorithm(4)
			{
				// The fixed order 3, 1, 2, 0 shows that ranking by score, not position, picks the
				// kept individuals.
				public void init(int n) { population = new GAIndividual[] {new Individual(3), new Individual(1), new Individual(2), new Individual(0)}; }
				public void print() {}
			};
			ga.init(4);
			ga.nextGeneration(fractions[c][0], fractions[c][1], 1, 0);
			for (int i = 0; i < 4; i++) assertEquals(expected[c][i], ga.getIndividual(i).fitnessScore(), 0);
		}
		assertEquals(1.23, new Individual(0).numberFormat(1.234), 1e-9);
	}
}
