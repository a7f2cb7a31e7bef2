/*
 * Runs the command-line batch once on a synthetic field, then tests the rules its results depend
 * on. runBatch saves and clears the user preferences, builds the field, sets the nucleus channel
 * limits, writes the .conf and calls SmartFish3D.main to cut and process the cells.
 * restorePreferences puts the saved preferences back after all tests. Most tests reread the
 * processed field through load, which builds a new FishConfig from the .conf on each call, so
 * changes one test makes in memory are not seen by another. The round-trip and unreadable-file
 * tests use folders of their own.
 */
package fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job M2, batch analysis of a field: SmartFish3D.main with --nogui FIELD.conf --cut --processAll
 * on a synthetic field (one nucleus channel, one spot channel), then the rules it rests on: the
 * .conf round trip, the channel limits deciding a cell's status, an other-channel constraint, the
 * cell logs of a field loaded again.
 */
public class BatchAnalysisTest
{
	/**
	 * Created once for the class and deleted after the last test, so all tests share the processed
	 * field.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File field;

	/** the user preferences, which saveConfFile overwrites and which give new channels their settings */
	private static byte[] preferences;

	/** The batch job, run once as a user runs it; the rule tests reuse the processed field. */
	@BeforeClass
	public static void runBatch() throws Exception
	{
		// Exported before clearing so that restorePreferences can put them back; clearing keeps
		// the user's stored values out of the new field's channels.
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		Preferences.userNodeForPackage(FileUserPreferences.class).exportNode(saved);
		preferences = saved.toByteArray();
		Preferences.userNodeForPackage(FileUserPreferences.class).clear();
		field = folder.newFolder("field");
		FishConfig fishConfig = SyntheticField.create(field, 1, SyntheticField.createApplication());
		// nucleus channel limits as a user sets them: one object of 10 to 500 cubic microns
		fishConfig.getChannelConf(0).setNbObjMax(1);
		fishConfig.getChannelConf(0).setVolMin(10);
		fishConfig.getChannelConf(0).setVolMax(500);
		fishConfig.getChannelConf(0).setVol2(500);
		// Written before main, which reads the field from this .conf path.
		fishConfig.saveConfFile();
		SmartFish3D.main(new String[] { "--nogui", conf(field), "--cut", "--processAll", "--stdout" });
	}

	@AfterClass
	public static void restorePreferences() throws Exception
	{
		// Cleared first because importPreferences adds to the node, so keys written during the
		// tests would otherwise remain.
		Preferences.userNodeForPackage(FileUserPreferences.class).clear();
		Preferences.importPreferences(new ByteArrayInputStream(preferences));
	}

	private static String conf(File directory)
	{
		return new File(directory, FishConfig.CONFIGURATION_FILE_NAME).getPath();
	}

	private static FishConfig load(File directory)
	{
		// Each call builds a new FishConfig from disk; the configuration must load, asserted true,
		// before its cells are read.
		FishConfig fishConfig = new FishConfig(conf(directory), SyntheticField.createApplication());
		assertTrue(fishConfig.loadConfigurationFile());
		fishConfig.loadNucleus();
		return fishConfig;
	}

	@Test
	public void batchCutsAndProcessesEveryCell()
	{
		// Expects three cells, each with a text file named after it in the field and results.ser
		// in its own folder, plus one nucleus object and two spots.
		List<Nucleus> cells = load(field).getNucleusList();
		assertEquals(3, cells.size());
		for (Nucleus cell : cells)
		{
			assertTrue(new File(field, cell.getName() + ".txt").exists() && new File(cell.getAbsolutePath(), "results.ser").exists());
			List<FishObject> nucleus = cell.getChannels().get(FishConf.NUCLEUS).getObjects();
			List<FishObject> spots = cell.getChannels().get("gene1").getObjects();
			assertEquals(1, nucleus.size());
			assertEquals(2, spots.size());
			// each planted spot is found at its offset from the nucleus centre
			FishObject n = nucleus.get(0);
			// For each planted offset, best is the smallest 3D distance, taken with nested hypot,
			// between a found spot's offset from the nucleus centre and the planted offset; it
			// must be under 1.5.
			for (int[] offset : SyntheticField.SPOTS[0])
			{
				double best = Double.MAX_VALUE;
				for (FishObject spot : spots)
				{
					best = Math.min(best, Math.hypot(Math.hypot(spot.getCenterX() - n.getCenterX() - offset[0], spot.getCenterY() - n.getCenterY() - offset[1]),
							spot.getCenterZ() - n.getCenterZ() - offset[2]));
				}
				assertTrue(cell.getName() + ": spot off by " + best, best < 1.5);
			}
			// the two spots are 24, 16, 4 voxels apart: 3.12 microns at 0.1 x 0.1 x 0.3
			FishDistance distance = cell.getFishNucleusResult().getHomoDistances(1).getDistanceSet().first();
			// Channel 1 is gene1, and first() takes the first pair of its set: 2.4 * 2.4 + 1.6 *
			// 1.6 + 1.2 * 1.2 = 9.76, whose root is about 3.124, checked within 0.1.
			assertEquals(Math.sqrt(2.4 * 2.4 + 1.6 * 1.6 + 1.2 * 1.2), distance.getDistanceCenter(), 0.1);
			assertEquals(FishNucleusResult.STATUS_NB_OBJ_OK, cell.getFishNucleusResult().getStatusNbObj(1));
		}
	}

	@Test
	public void pairsAtEqualDistancesAreAllKept()
	{
		Nucleus cell = load(field).getNucleus(2);
		Channel spots = cell.getChannels().get("gene1");
		FishObject a = spots.getObjects().get(0), b = spots.getObjects().get(1);
		// a listed twice: the pairs 1-2 and 2-3 lie at the same distance
		spots.setResults(new Vector<FishObject>(Arrays.asList(a, b, a)), spots.getSegmentedFishImage3D());
		cell.createFishNucleusResults(FishNucleusResult.ProcessType.DETECT_AND_MEASURE);
		// Three objects give three pairs: a-b and b-a at the same distance, and a-a; a set that
		// merged equal distances would hold two.
		assertEquals(3, cell.getFishNucleusResult().getHomoDistances(1).getDistanceSet().size());
	}

	@Test
	public void unreadableSavedFilesLeaveTheCellLoadable() throws Exception
	{
		// Both files hold a few text bytes in place of serialized data; loading must not throw,
		// and it leaves the channel without objects and the cell without a result.
		File directory = folder.newFolder("unreadable");
		SyntheticField.create(directory, 1, SyntheticField.createApplication());
		File cell = new File(directory, "cell/0");
		cell.mkdirs();
		for (String name : new String[] { "gene1.ser", FishConfig.RESULT_SER_FILE_NAME })
			Files.write(new File(cell, name).toPath(), "truncated".getBytes());
		Nucleus nucleus = load(directory).getNucleus(0);
		assertTrue(nucleus.getChannels().get("gene1").getObjects().isEmpty());
		assertNull(nucleus.getFishNucleusResult());
	}

	/**
	 * The 30-second limit stops the test if main never returns.
	 */
	@Test(timeout = 30000)
	public void missingConfFileIsReported()
	{
		// the program also shows the message in a dialog: close it as a user would
		Thread closer = new Thread(() -> {
			// Polls every 100 ms and disposes the first showing JDialog, then ends; it also ends
			// when interrupted.
			while (true)
			{
				for (java.awt.Window window : java.awt.Window.getWindows())
				{
					if (window instanceof javax.swing.JDialog && window.isShowing())
					{
						window.dispose();
						return;
					}
				}
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		});
		// Daemon, so a closer that never finds a dialog does not keep the JVM running.
		closer.setDaemon(true);
		closer.start();
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// Standard output is captured with auto-flush and restored in finally even if main throws.
		System.setOut(new PrintStream(text, true));
		try
		{
			SmartFish3D.main(new String[] { "--nogui", new File(field, "missing/mfish3d.conf").getPath(), "--processAll", "--stdout" });
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(text.toString(), text.toString().contains("mfish3d.conf not found"));
	}

	@Test
	public void confFileRoundTrip() throws Exception
	{
		File directory = folder.newFolder("conf");
		FishConfig saved = new FishConfig(conf(directory), SyntheticField.createApplication());
		saved.createFieldLogger();
		// The three channels are made before any getChannelConf(c) below; each gets distinct
		// values, with the nucleus named NUCLEUS at index 0.
		saved.resizeFishConfig(3);
		for (int c = 0; c < 3; c++)
		{
			FishConfPlus channel = saved.getChannelConf(c);
			channel.setName(c == 0 ? FishConf.NUCLEUS : "gene" + c);
			channel.setLut(new String[] { "Blue", "Red", "Green" }[c]);
			channel.setSNR1(1.5 + c);
			channel.setSNR2(6.25 + c);
			channel.setNbObjMax(c + 1);
			channel.setVolMin(new double[] { 20, 0.05, 0.125 }[c]);
			channel.setVolMax(7.5 + c);
			channel.setVol2(0.75 + c);
			channel.setDist(0.4 + c);
			channel.setFillHoles(c == 1);
			channel.setSeuil(c == 2 ? 321 : -1);
			channel.setSkipMedian3D(c == 1);
			channel.setSkipTopHat3D(c == 2);
			channel.setMorphoMath(c == 1);
			channel.setMeasureFeret(c == 2);
		}
		saved.getChannelConf(2).setOtherChannelConstraint(new OtherChannelConstraint("gene1", OtherChannelConstraint.ChannelConstraintType.IS_OUTSIDE_OR_BORDER));
		saved.setXYResolution(0.065);
		saved.setZResolution(0.2);
		saved.setSaveSegmentedImage(false);
		saved.saveConfFile();

		FishConfig read = new FishConfig(conf(directory), SyntheticField.createApplication());
		assertTrue(read.loadConfigurationFile());
		assertEquals(3, read.getNbChannel());
		for (int c = 0; c < 3; c++)
		{
			// toString compares each channel's text form; the getters then compare fields one by
			// one, with doubles at a delta of 0, so any rounding in the file fails.
			assertEquals(saved.getChannelConf(c).toString(), read.getChannelConf(c).toString());
			assertEquals(saved.getChannelConf(c).getLut(), read.getChannelConf(c).getLut());
			assertEquals(saved.getChannelConf(c).getSeuil(), read.getChannelConf(c).getSeuil());
			assertEquals(saved.getChannelConf(c).getSNR1(), read.getChannelConf(c).getSNR1(), 0);
			assertEquals(saved.getChannelConf(c).getSNR2(), read.getChannelConf(c).getSNR2(), 0);
			assertEquals(saved.getChannelConf(c).getVolMax(), read.getChannelConf(c).getVolMax(), 0);
			assertEquals(saved.getChannelConf(c).getDist(), read.getChannelConf(c).getDist(), 0);
			assertEquals(saved.getChannelConf(c).getMorphoMath(), read.getChannelConf(c).getMorphoMath());
			assertEquals(saved.getChannelConf(c).isMeasureFeret(), read.getChannelConf(c).isMeasureFeret());
		}
		// The constraint is stored as the other channel's name and the type in lower case, joined
		// by a colon.
		assertEquals("gene1:is_outside_or_border", read.getChannelConf(2).getOtherChannelConstraint().getPrefValueString());
		assertEquals(0.065, read.getXYResolution(), 0);
		assertEquals(0.2, read.getZResolution(), 0);
		assertEquals(saved.getObjectCenterType(), read.getObjectCenterType());
		assertFalse(read.isSaveSegmentedImage());
		assertEquals(FishConf.NUCLEUS, read.getChannelName(read.getNucleusChannelIndex()));
	}

	@Test
	public void channelLimitsDecideCellStatus()
	{
		FishConfig fishConfig = load(field);
		Nucleus cell = fishConfig.getNucleus(0);
		Channel spots = cell.getChannels().get("gene1");
		// Index 1 is the gene1 channel; under the limits the batch ran with, all three statuses
		// are OK.
		FishConfPlus limits = fishConfig.getChannelConf(1);
		cell.createFishNucleusResults(FishNucleusResult.ProcessType.DETECT_AND_MEASURE);
		FishNucleusResult result = cell.getFishNucleusResult();
		assertEquals(FishNucleusResult.STATUS_SNR_OK, result.getStatusSnr(1));
		assertEquals(FishNucleusResult.STATUS_VOL_OBJ_OK, result.getStatusVolObj(1));
		assertEquals(FishNucleusResult.STATUS_NB_OBJ_OK, result.getStatusNbObj(1));

		// SNR at or under SNR1 is low; fewer or more accepted objects than the maximum
		limits.setSNR1(spots.getSnr());
		// SNR1 set to the measured SNR puts it exactly at the limit. With two spots, a maximum of
		// 3 gives LESS and a maximum of 1 gives MORE.
		limits.setNbObjMax(3);
		cell.createFishNucleusResults(FishNucleusResult.ProcessType.DETECT_AND_MEASURE);
		assertEquals(FishNucleusResult.STATUS_SNR_LOW, cell.getFishNucleusResult().getStatusSnr(1));
		assertEquals(FishNucleusResult.STATUS_NB_OBJ_LESS, cell.getFishNucleusResult().getStatusNbObj(1));
		limits.setNbObjMax(1);
		cell.createFishNucleusResults(FishNucleusResult.ProcessType.DETECT_AND_MEASURE);
		assertEquals(FishNucleusResult.STATUS_NB_OBJ_MORE, cell.getFishNucleusResult().getStatusNbObj(1));

		// spots of about 0.12 cubic microns: too big over volMax, too small under volMin; both rejected
		limits.setNbObjMax(2);
		limits.setVol2(0.03);
		limits.setVolMax(0.06);
		// processImages(false) reapplies the changed limits to the spots before the result is
		// rebuilt; with none accepted, 0 < 2 gives LESS.
		spots.processImages(false);
		cell.createFishNucleusResults(FishNucleusResult.ProcessType.DETECT_AND_MEASURE);
		assertEquals(FishNucleusResult.STATUS_VOL_OBJ_BIG, cell.getFishNucleusResult().getStatusVolObj(1));
		assertEquals(FishNucleusResult.STATUS_NB_OBJ_LESS, cell.getFishNucleusResult().getStatusNbObj(1));
		assertEquals(0, spots.getAcceptedObjectNumber());
		// A minimum of 0.5 is above the spots' 0.12, so the status turns SMALL and no spot is
		// accepted.
		limits.setVolMin(0.5);
		limits.setVol2(1);
		limits.setVolMax(5);
		spots.processImages(false);
		cell.createFishNucleusResults(FishNucleusResult.ProcessType.DETECT_AND_MEASURE);
		assertEquals(FishNucleusResult.STATUS_VOL_OBJ_SMALL, cell.getFishNucleusResult().getStatusVolObj(1));
		assertEquals(0, spots.getAcceptedObjectNumber());
	}

	@Test
	public void otherChannelConstraintRejectsSpots()
	{
		FishConfig fishConfig = load(field);
		Nucleus cell = fishConfig.getNucleus(1);
		Channel spots = cell.getChannels().get("gene1");
		// the spots lie inside the nucleus
		fishConfig.getChannelConf(1).setOtherChannelConstraint(new OtherChannelConstraint(FishConf.NUCLEUS, OtherChannelConstraint.ChannelConstraintType.IS_INSIDE));
		// The constraint is read from the shared configuration, so setting it and rerunning
		// changes which of the two spots are accepted: both when the rule is inside, none when it
		// is outside.
		spots.processConstraintsFromOtherChannels();
		assertEquals(2, spots.getAcceptedObjectNumber());
		fishConfig.getChannelConf(1).setOtherChannelConstraint(new OtherChannelConstraint(FishConf.NUCLEUS, OtherChannelConstraint.ChannelConstraintType.IS_OUTSIDE));
		spots.processConstraintsFromOtherChannels();
		assertEquals(0, spots.getAcceptedObjectNumber());
		// With no accepted spot the count is LESS, and the edition status records the rejection.
		cell.createFishNucleusResults(FishNucleusResult.ProcessType.DETECT_AND_MEASURE);
		assertEquals(FishNucleusResult.STATUS_NB_OBJ_LESS, cell.getFishNucleusResult().getStatusNbObj(1));
		assertEquals(FishNucleusResult.STATUS_OBJECT_EDITION_REJECT, cell.getFishNucleusResult().getStatusObjectEdition(1));
	}

	@Test
	public void reloadedCellLogsOnceIntoItsOwnFiles() throws Exception
	{
		// The first load's result is dropped; the second load of the same field must still write
		// each message once.
		load(field);
		Nucleus cell = load(field).getNucleus(1);
		cell.logInfo("cell reloaded");
		cell.getChannels().get("gene1").logInfo("channel reloaded");
		// split with limit -1 keeps empty trailing parts, so n occurrences give n + 1 parts, and 2
		// means exactly one.
		assertEquals(2, new String(Files.readAllBytes(new File(cell.getAbsolutePath(), "1.log").toPath())).split("cell reloaded", -1).length);
		assertEquals(2, new String(Files.readAllBytes(new File(cell.getAbsolutePath(), "1-gene1.log").toPath())).split("channel reloaded", -1).length);
	}
}
