/*
 * Saves a processed cell from a database-backed field twice and checks the rows that result, then
 * checks that loading cells and asking a cell's database status leave no extra connection. The
 * database is built once for the class and dropped after both tests. The save test first counts
 * the cell's objects and distances and adds one hetero distance with NaN values. It then compares
 * those counts with the rows after an insert and after an update.
 */
package fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job M16, SAVE_TO_DATABASE: a processed cell saved with its status and comment as the window
 * saves it (Nucleus.save with the cell properties' values), then saved again, into a database made
 * from fish3d.sql; loading cells and asking their database status leave no connection open.
 */
public class NucleusDatabaseSaveTest
{
	/**
	 * Shared by both tests; each test gets its field from database.load().
	 */
	private static TestDatabase database;

	@BeforeClass
	public static void createDatabase() throws Exception
	{
		database = new TestDatabase(true);
	}

	@AfterClass
	public static void dropDatabase() throws Exception
	{
		database.drop();
	}

	@Test
	public void saveInsertsTheCellAndSavingAgainUpdatesIt() throws Exception
	{
		FishConfig fishConfig = database.load();
		Nucleus cell = fishConfig.getNucleusList().get(0);
		assertEquals(Nucleus.DatabaseExistenceStatus.NOT_EXISTS, cell.getCachedDatabaseExistenceStatus());
		FishNucleusResult result = cell.getFishNucleusResult();
		int objects = 0;
		int distances = 0;
		// Objects are summed over every channel and homologous distances over each channel's own
		// set; hetero sets are added further down.
		for (int c = 0; c < result.getNbChannel(); c++)
		{
			objects += cell.getChannels().get(cell.getChannelName(c)).getObjects().size();
			distances += result.getHomoDistances(c).getDistanceSet().size();
		}
		// a distance that could not be measured (NaN) is stored as NULL, not refused
		FishObject spot1 = cell.getChannels().get("gene1").getObjects().get(0);
		FishObject spot2 = cell.getChannels().get("gene2").getObjects().get(0);
		FishDistanceSet unmeasured = new FishDistanceSet(1, 2);
		// Centre distance 1.5 with NaN and infinite values, so it can be found later by
		// distance_center = 1.5 with NULL border columns.
		unmeasured.getDistanceSet().add(new FishDistance(0, 1, spot1, 0, 2, spot2, 1.5, Double.NaN, Double.NaN, Double.POSITIVE_INFINITY, -1, 0));
		result.getHeteroDistances().add(unmeasured);
		for (FishDistanceSet set : result.getHeteroDistances())
		{
			distances += set.getDistanceSet().size();
		}
		// Ensures the counts below compare more than empty data.
		assertTrue("processed cell with objects and homologous distances", objects > 3 && distances > 1);

		cell.save(FishNucleusResult.STATUS_GLOBAL_OK, "first save");
		// The id is looked up by full name and reused by every later query.
		String id = database.value("select id from nucleus where name='" + cell.getFullName() + "'");
		assertEquals(Nucleus.DatabaseExistenceStatus.EXISTS, cell.getCachedDatabaseExistenceStatus());
		// STATUS_GLOBAL_OK is stored as 0, and STATUS_GLOBAL_UNRELIABLE, saved next, as 1.
		assertEquals("0|first save|" + cell.getAbsolutePath(), database.value("select concat(status,'|',comment,'|',absolute_path) from nucleus where id=" + id));
		assertEquals(result.getNbChannel(), database.count("select count(*) from channel where id_nucleus=" + id));
		assertEquals(objects, database.count("select count(*) from object join channel on object.id_channel=channel.id where id_nucleus=" + id));
		assertEquals(distances, database.count("select count(*) from distance where id_nucleus=" + id + " and id_object1 is not null and id_object2 is not null"));
		assertEquals(1, database.count("select count(*) from distance where distance_center=1.5 and distance_border is null and distance_center2toborder1 is null"));
		// No update date after the first insert; the second save sets one.
		assertNull(database.value("select update_date from nucleus where id=" + id));

		cell.save(FishNucleusResult.STATUS_GLOBAL_UNRELIABLE, "second save");
		// Counts over all rows, not just this id: the second save must replace the cell's
		// channels, objects and distances rather than add a copy.
		assertEquals(1, database.count("select count(*) from nucleus"));
		assertEquals("1|second save", database.value("select concat(status,'|',comment) from nucleus where id=" + id));
		assertNotNull(database.value("select update_date from nucleus where id=" + id));
		assertEquals(result.getNbChannel(), database.count("select count(*) from channel"));
		assertEquals(objects, database.count("select count(*) from object"));
		assertEquals(distances, database.count("select count(*) from distance"));
	}

	@Test
	public void loadingAndStatusMessagesLeaveNoConnectionOpen() throws Exception
	{
		FishConfig fishConfig = database.load();
		// The status message is asked for after loading; the process list, filtered by this
		// database's name, must then hold one row.
		fishConfig.getNucleusList().get(0).getDatabaseStatusMessage();
		// only the connection that counts
		assertEquals(1, database.count("select count(*) from information_schema.processlist where db='" + database.name + "'"));
	}
}
