/*
 * Regression tests that run detection and measurement on four stored fields and compare the output
 * with CSV exports of earlier results. Each test loads the native library, fills the instance maps
 * from a positions file and a distances file, then calls processCell on the field folder.
 * processCell loads the field configuration and nuclei, detects objects, and asserts per-channel
 * object counts, per-object geometry and per-pair distances within fixed tolerances. The maps are
 * rebuilt by the load methods, so both loaders must run before processCell in each test.
 */
package test;

import au.com.bytecode.opencsv.CSVReader;

import fish.Channel;
import fish.CommandLineOptions;
import fish.FishConfig;
import fish.FishDistance;
import fish.FishDistanceSet;
import fish.FishNucleusResult;
import fish.FishObject;
import fish.Nucleus;
import fish.SmartFish3D;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Assert;
import org.junit.Test;
import org.kohsuke.args4j.CmdLineParser;

public class SmartFish3DTester {
	/**
	 * Keyed by cell name followed by object name, one entry per row of the positions file; a later
	 * row with the same key replaces the earlier one.
	 */
	HashMap<String, ResultObject> positions;
	/**
	 * Keyed by cell name followed by distance name, filled from the distances file.
	 */
	HashMap<String, DistanceObject> distances;
	/**
	 * Keyed by cell name followed by channel name, counting the rows of the positions file for
	 * that pair.
	 */
	HashMap<String, Integer> nbObjects;

	@Test
	public void processField1() {
		// JUnit does not fix the order of tests and each can run alone, so each test loads the
		// native library before processing.
		SmartFish3D.loadJNI();
		loadPositions("C:\\sf3d\\je\\1\\positions1.csv");
		loadDistances("C:\\sf3d\\je\\1\\distances1.csv");
		processCell("C:\\sf3d\\je\\1\\");
	}

	@Test
	public void processField2() {
		SmartFish3D.loadJNI();
		loadPositions("C:\\sf3d\\je\\2\\positions2.csv");
		loadDistances("C:\\sf3d\\je\\2\\distances2.csv");
		processCell("C:\\sf3d\\je\\2\\");
	}

	@Test
	public void processField3() {
		SmartFish3D.loadJNI();
		loadPositions("C:\\sf3d\\je\\3\\positions3.csv");
		loadDistances("C:\\sf3d\\je\\3\\distances3.csv");
		processCell("C:\\sf3d\\je\\3\\");
	}

	@Test
	public void processField4() {
		SmartFish3D.loadJNI();
		loadPositions("C:\\sf3d\\je\\4\\positions4.csv");
		loadDistances("C:\\sf3d\\je\\4\\distances4.csv");
		processCell("C:\\sf3d\\je\\4\\");
	}

	private void loadPositions(String path) {
		positions = new HashMap<String, ResultObject>();
		nbObjects = new HashMap<String, Integer>();
		CSVReader reader = null;
		try {
			// Semicolon-separated, single-quote quoted, first line skipped as a header.
			reader = new CSVReader(new FileReader(path), ';', '\'', 1);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			// fail throws, so the read loop below is never reached with a null reader.
			Assert.fail(e1.toString());
		}

		String[] nextLine;

		try {
			while ((nextLine = reader.readNext()) != null) {
				// Columns: cell, channel, object name, centre x, y, z, volume, area, compacite,
				// Feret, radius.
				String cellName = nextLine[0];
				// The channel key is the cell name joined directly to the channel column, matching
				// the lookup key built in processCell from the nucleus full name and channel name.
				String channel = cellName + nextLine[1];
				String name = nextLine[2];
				float cx = Float.parseFloat(nextLine[3]);
				float cy = Float.parseFloat(nextLine[4]);
				float cz = Float.parseFloat(nextLine[5]);
				Double vol = Double.parseDouble(nextLine[6]);
				Double area = Double.parseDouble(nextLine[7]);
				Double compacite = Double.parseDouble(nextLine[8]);
				Double feret = Double.parseDouble(nextLine[9]);
				Double ray = Double.parseDouble(nextLine[10]);
				ResultObject resultObject = new ResultObject(cellName, channel,
						name, cx, cy, cz, vol, area, compacite, feret, ray);
				String key = cellName + name;
				positions.put(key, resultObject);
				// count objects per cell and channel
				int nb = 1;
				// The first row for a channel starts the count at 1; each later row adds one, so
				// three rows for cell "A" and channel "B" leave 3 under "AB".
				if (nbObjects.get(channel) != null)
					nb = nbObjects.get(channel) + 1;
				nbObjects.put(channel, nb);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Runs whether or not reading failed.
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void loadDistances(String path) {
		distances = new HashMap<String, DistanceObject>();
		CSVReader reader = null;
		try {
			reader = new CSVReader(new FileReader(path), ';', '\'', 1);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			Assert.fail(e1.toString());
		}

		String[] nextLine;

		try {
			while ((nextLine = reader.readNext()) != null) {
				// Columns: cell, distance name, distance to centre, distance to border,
				// colocalisation, angle.
				String cellName = nextLine[0];
				String distanceName = nextLine[1];
				Double dCenter = Double.parseDouble(nextLine[2]);
				Double dBorder = Double.parseDouble(nextLine[3]);
				int coloc = Integer.parseInt(nextLine[4]);
				// -1 marks an undefined angle
				Double angle = null;
				if (nextLine[5].equals("-1"))
					angle = Double.NaN;
				else
					angle = Double.parseDouble(nextLine[5]);
				// Also catches values such as "-1.0" that parse to -1 but are not the literal
				// "-1".
				if (angle.equals(-1.0))
					angle = Double.NaN;
				DistanceObject distanceObject = new DistanceObject(cellName,
						distanceName, dCenter, dBorder, coloc, angle);
				String key = cellName + distanceName;
				distances.put(key, distanceObject);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void processCell(String path) {
		SmartFish3D application = new SmartFish3D();
		CommandLineOptions o = new CommandLineOptions();
		// No arguments are parsed here.
		new CmdLineParser(o);
		application.setCommandLineOptions(o);
		FishConfig fishConfig = new FishConfig(path, application);
		// The configuration must be loaded before the nuclei, since the nucleus list and
		// resolutions come from it.
		fishConfig.loadConfigurationFile();
		fishConfig.loadNucleus();
		Double xyRes = fishConfig.getXYResolution();
		Double zRes = fishConfig.getZResolution();

		for (Nucleus nucleus : fishConfig.getNucleusList()) {

			System.out.println("Processing nucleus " + nucleus.getName());
			// Detection must run before the channel and distance results below are read.
			nucleus.detectAndMeasure(FishNucleusResult.ProcessType.DETECT_AND_MEASURE);
			for (int i = 0; i < nucleus.getFishConfig().getNbChannel(); i++) {
				Channel channel = nucleus.getChannels().get(
						nucleus.getFishConfig().getChannelName(i));
				// The count key is the nucleus full name plus channel name, so the cell column of
				// the positions file must equal the nucleus full name.
				Assert.assertTrue("Channel entry "+nucleus.getFullName()+channel.getName()+" not found in nbObject hash",nbObjects.get(nucleus.getFullName()+channel.getName()) != null);
				Assert.assertTrue("Nb object found different between processing and stored results for channel "+ channel.getName()+" from cell :  "+nucleus.getName()+" "+channel.getAcceptedObjectNumber()+" expected,"+nbObjects.get(nucleus.getFullName()+channel.getName())+"found",channel.getAcceptedObjectNumber() == nbObjects.get(nucleus.getFullName()+channel.getName()));
				for (FishObject fo : channel.getAcceptedObjects()) {
					ResultObject resultObject = positions.get(nucleus.getFullName()+fo.getName());
					Assert.assertTrue("locating object "+nucleus.getFullName()+fo.getName()+" in file results", resultObject != null);
					// Centres are compared in the units the object reports, without scaling, with
					// tolerance 0.1.
					Assert.assertEquals("X value different for "+nucleus.getFullName()+fo.getName(), resultObject.getX(),fo.getCenterX(), new Double(0.1));
					Assert.assertEquals("Y value different for "+nucleus.getFullName()+fo.getName(), resultObject.getY(),fo.getCenterY(), new Double(0.1));
					Assert.assertEquals("Z value different for "+nucleus.getFullName()+fo.getName(), resultObject.getZ(),fo.getCenterZ(), new Double(0.1));
					// Voxel volume is scaled by xyRes squared times zRes; for example 100 voxels
					// with xyRes 0.1 and zRes 0.2 gives 100 × 0.01 × 0.2 = 0.2.
					Assert.assertEquals("volume value different for "+nucleus.getFullName()+fo.getName(), resultObject.getVolume(),fo.getVolume()*xyRes*xyRes*zRes, new Double(0.1));
					// Area is scaled by xyRes times zRes; for example 50 with xyRes 0.1 and zRes
					// 0.2 gives 1.0.
					Assert.assertEquals("area value different for "+nucleus.getFullName()+fo.getName(), resultObject.getArea(),fo.getArea()*xyRes*zRes, new Double(0.1));
					Assert.assertEquals("compacite value different for "+nucleus.getFullName()+fo.getName(), resultObject.getCompacite(),fo.getCompacite(), new Double(0.1));
					// A zero in the file means the value was not stored, so the comparison is
					// skipped.
					if (resultObject.getFeret() != 0)
						Assert.assertEquals("feret value different for "+nucleus.getFullName()+fo.getName(), resultObject.getFeret(),fo.getFeret(), new Double(0.1));
					// The stored radius is compared with the object's local ray, again only when
					// non-zero.
					if (resultObject.getRadius() != 0)
						Assert.assertEquals("feret value different for "+nucleus.getFullName()+fo.getName(), resultObject.getRadius(),fo.getLocalRay(), new Double(0.1));
				}
			}
			FishNucleusResult fishNucleusResult = nucleus.getFishNucleusResult();
			Assert.assertTrue("FishNucleusResults object not found for "+nucleus.getFullName(),fishNucleusResult != null);
			ArrayList<FishDistance> fishDistances = new ArrayList<FishDistance>();
			// Hetero and homo distance sets are merged so every computed distance is looked up the
			// same way.
			for(FishDistanceSet fishDistanceSet: fishNucleusResult.getHeteroDistances()) {
				fishDistances.addAll(fishDistanceSet.getDistanceSet());
			}
			for(FishDistanceSet fishDistanceSet: fishNucleusResult.getHomoDistances()) {
				fishDistances.addAll(fishDistanceSet.getDistanceSet());
			}
			for(FishDistance fd : fishDistances) {
				// The key is the nucleus full name plus distance name, matching cell name plus
				// distance name from the distances file.
				DistanceObject distanceObject = distances.get(nucleus.getFullName()+fd.getName());
				Assert.assertTrue("locating distance "+fd.getName()+ " for cell "+nucleus.getFullName()+" in file results", distanceObject != null);
				// Distances use a tighter tolerance of 0.01.
				Assert.assertEquals("dcenter value different for "+nucleus.getFullName()+fd.getName(), fd.getDistanceCenter(), distanceObject.getDcenter(), new Double(0.01));
				Assert.assertEquals("dborter value different for "+nucleus.getFullName()+fd.getName(), fd.getDistanceBorder(), distanceObject.getDborder(), new Double(0.01));
				// Colocalisation is stored as an integer percent and accepted within one point.
				Assert.assertEquals("coloc value different for "+nucleus.getFullName()+fd.getName(), fd.getColocPercent(), distanceObject.getColoc(), 1.0);
				// An undefined angle was read as NaN, whether the file held "-1" or "-1.0".
				Assert.assertEquals("angle value different for "+nucleus.getFullName()+fd.getName(), fd.getAngle(), distanceObject.getAngle(), new Double(0.1));
			}
		}
		// Dropping the configuration and requesting collection lets the field's data be reclaimed
		// before the next test loads another field.
		fishConfig = null;
		System.gc();
	}

	/**
	 * One row of a distances file, with NaN for an undefined angle.
	 */
	private class DistanceObject {
		private String cellName;
		private String name;
		private int coloc;
		private Double dcenter;
		private Double dborder;
		private Double angle;

		public DistanceObject(String cellName, String name, Double dcenter,
				Double dborder, int coloc, Double angle) {
			this.cellName = cellName;
			this.name = name;
			this.coloc = coloc;
			this.dcenter = dcenter;
			this.dborder = dborder;
			this.angle = angle;
		}

		public String getCellName() {
			return cellName;
		}

		public String getName() {
			return name;
		}

		public int getColoc() {
			return coloc;
		}

		public Double getDcenter() {
			return dcenter;
		}

		public Double getDborder() {
			return dborder;
		}

		public Double getAngle() {
			return angle;
		}
	}

	/**
	 * One row of a positions file; channel holds the cell name already joined to the channel
	 * column.
	 */
	private class ResultObject {
		private String cellName;
		private String channel;
		private String name;
		private float x;
		private float y;
		private float z;
		private Double volume;
		private Double area;
		private Double compacite;
		private Double feret;
		private Double radius;

		public ResultObject(String cellName, String channel, String name,
				float x, float y, float z, Double volume, Double area,
				Double compacite, Double feret, Double radius) {
			this.cellName = cellName;
			this.channel = channel;
			this.name = name;
			this.x = x;
			this.y = y;
			this.z = z;
			this.volume = volume;
			this.area = area;
			this.compacite = compacite;
			this.feret = feret;
			this.radius = radius;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		public float getZ() {
			return z;
		}

		public Double getVolume() {
			return volume;
		}

		public Double getArea() {
			return area;
		}

		public Double getCompacite() {
			return compacite;
		}

		public Double getFeret() {
			return feret;
		}

		public Double getRadius() {
			return radius;
		}

		public String getName() {
			return name;
		}

		public String getCellName() {
			return cellName;
		}

		public String getChannel() {
			return channel;
		}
	}
}
