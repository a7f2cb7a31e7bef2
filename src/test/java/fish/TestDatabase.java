package fish;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.prefs.Preferences;

import tools.FileUtility;

/**
 * Test helper: a uniquely named database on the MariaDB/MySQL server of the tests
 * (127.0.0.1:3306, root, empty password), empty or made from fish3d.sql, dropped by drop(); and
 * a synthetic field cut and processed once per test run by the batch mode.
 */
public class TestDatabase
{
	public static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
	public static final String USER = "root";

	private static File processedField;

	/**
	 * Base 36 keeps the name short. It is put into SQL unquoted, so it must stay a plain
	 * identifier.
	 */
	public final String name = "nemo_test_" + Long.toString(System.nanoTime(), 36);

	public TestDatabase(boolean fromScript) throws SQLException
	{
		// This connects to the server without a database, since the database does not exist yet.
		try (Connection c = DriverManager.getConnection(SERVER, USER, ""); Statement s = c.createStatement())
		{
			s.execute("CREATE DATABASE " + name);
		}
		if (fromScript)
		{
			// The script is cut at every semicolon, so the script must not hold a semicolon inside
			// a literal or a comment.
			for (String sql : FileUtility.readTextFromJar("/fish3d.sql").split(";"))
			{
				// "--.*" removes each comment to the end of its line; chunks left empty are
				// skipped.
				if (!sql.replaceAll("--.*", "").trim().isEmpty())
				{
					execute(sql);
				}
			}
		}
	}

	public String url()
	{
		return SERVER + name;
	}

	public void execute(String sql) throws SQLException
	{
		// Each call opens and closes its own connection to this database.
		try (Connection c = DriverManager.getConnection(url(), USER, ""); Statement s = c.createStatement())
		{
			s.execute(sql);
		}
	}

	/** The first column of the first row, as text; null without rows. */
	public String value(String sql) throws SQLException
	{
		try (Connection c = DriverManager.getConnection(url(), USER, ""); Statement s = c.createStatement(); ResultSet r = s.executeQuery(sql))
		{
			return r.next() ? r.getString(1) : null;
		}
	}

	public int count(String sql) throws SQLException
	{
		// Throws NumberFormatException when the query returns no row.
		return Integer.parseInt(value(sql));
	}

	public void drop() throws SQLException
	{
		try (Connection c = DriverManager.getConnection(SERVER, USER, ""); Statement s = c.createStatement())
		{
			s.execute("DROP DATABASE IF EXISTS " + name);
		}
	}

	/** Points the given (not persisted) preferences at this database. */
	public void use(UserPreferences preferences)
	{
		// Connection flag last, once the connection string, user and password are set.
		preferences.setDbConnectionString(url());
		preferences.setDbUserName(USER);
		preferences.setDbPassword("");
		preferences.setConnectedToDatabase(true);
	}

	/**
	 * A field of three cells with two spot channels, cut and processed by the batch mode once per
	 * test run; the user preferences are left as they were.
	 */
	public static synchronized File processedField() throws Exception
	{
		// Synchronized, so concurrent callers still cut and process only one field.
		if (processedField == null)
		{
			// The batch run reads the user preferences. They are saved and cleared so it starts
			// from defaults, and restored in finally even if the run fails.
			Preferences node = Preferences.userNodeForPackage(FileUserPreferences.class);
			ByteArrayOutputStream saved = new ByteArrayOutputStream();
			node.exportNode(saved);
			node.clear();
			final File field = Files.createTempDirectory("nemo-db-field").toFile();
			// The field outlives every test of the run, so it is only deleted when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(field)));
			try
			{
				FishConfig fishConfig = SyntheticField.create(field, 2, SyntheticField.createApplication());
				// Nucleus limits are set again, with volMin 10, and saved before the batch run
				// reads the file.
				fishConfig.getChannelConf(0).setNbObjMax(1);
				fishConfig.getChannelConf(0).setVolMin(10);
				fishConfig.getChannelConf(0).setVolMax(500);
				fishConfig.getChannelConf(0).setVol2(500);
				fishConfig.saveConfFile();
				SmartFish3D.main(new String[] { "--nogui", new File(field, FishConfig.CONFIGURATION_FILE_NAME).getPath(), "--cut", "--processAll", "--stdout" });
			}
			finally
			{
				node.clear();
				Preferences.importPreferences(new ByteArrayInputStream(saved.toByteArray()));
			}
			// Assigned only after a successful run, so a failure leaves null and the next call
			// tries again.
			processedField = field;
		}
		return processedField;
	}

	private static void delete(File file)
	{
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
		{
			delete(children[i]);
		}
		// Children are deleted first, since a folder must be empty before it can be deleted.
		file.delete();
	}

	/** The processed field loaded as the window loads it, with its preferences on this database. */
	public FishConfig load() throws Exception
	{
		SmartFish3DApplication application = SyntheticField.createApplication();
		use(application.getUserPreferences());
		FishConfig fishConfig = new FishConfig(new File(processedField(), FishConfig.CONFIGURATION_FILE_NAME).getPath(), application);
		if (!fishConfig.loadConfigurationFile())
		{
			throw new IllegalStateException("configuration not loaded");
		}
		// Cells are loaded only after the configuration has loaded.
		fishConfig.loadNucleus();
		return fishConfig;
	}
}
