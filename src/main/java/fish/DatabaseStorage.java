package fish;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import tools.MiscFactory;

/**
 * Schema bookkeeping in the results database: the properties table and its schema_version row.
 * Each call opens and closes its own connection and throws no checked exception.
 */
public class DatabaseStorage
{
	private static final String SCHEMA_VERSION = "schema_version";

	/** Version of a database made before the properties table existed. */
	private static final String BASE_SCHEMA_VERSION = "150";

	private DatabaseConfig databaseConfig;

	public DatabaseStorage(DatabaseConfig databaseConfig)
	{
		this.databaseConfig = databaseConfig;
	}

	/**
	 * Whether table properties exists. True when the database cannot be reached, so that nothing
	 * is created there.
	 */
	public boolean isVersionTableExists()
	{
		try (Connection connection = databaseConfig.getConnection();
				ResultSet tables = connection.getMetaData().getTables(connection.getCatalog(), null, "properties", new String[] { "TABLE" }))
		{
			return tables.next();
		}
		catch (SQLException e)
		{
			System.err.println("Cannot read database tables: " + e.getMessage());
			return true;
		}
	}

	public boolean createPropertiesTable()
	{
		// IF NOT EXISTS makes repeated calls harmless. name is the primary key, so there is one
		// row per name.
		return execute("CREATE TABLE IF NOT EXISTS properties (name VARCHAR(64) NOT NULL, value VARCHAR(255) NOT NULL, PRIMARY KEY (name)) ENGINE=InnoDB");
	}

	public boolean setSchemaVersion(String version)
	{
		try (Connection connection = databaseConfig.getConnection();
				PreparedStatement statement = connection.prepareStatement("INSERT INTO properties (name, value) VALUES (?, ?) ON DUPLICATE KEY UPDATE value = VALUES(value)"))
		{
			statement.setString(1, SCHEMA_VERSION);
			statement.setString(2, version);
			statement.executeUpdate();
			return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The stored schema version; "150" when the row is absent. When the database cannot be read,
	 * the program version, so that an unreachable database offers no upgrade.
	 */
	public String getSchemaVersion()
	{
		try (Connection connection = databaseConfig.getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT value FROM properties WHERE name = ?"))
		{
			statement.setString(1, SCHEMA_VERSION);
			try (ResultSet resultSet = statement.executeQuery())
			{
				// A missing row means a database that predates the properties table.
				return resultSet.next() ? resultSet.getString(1).trim() : BASE_SCHEMA_VERSION;
			}
		}
		catch (SQLException e)
		{
			System.err.println("Cannot read database schema version: " + e.getMessage());
			// The program version from the bundled properties.
			return MiscFactory.getFish3DProperties().getProperty("version");
		}
	}

	/**
	 * Runs one SQL statement; true when it raised no error.
	 */
	public boolean execute(String sql)
	{
		try (Connection connection = databaseConfig.getConnection(); Statement statement = connection.createStatement())
		{
			// Failures are printed and reported as false, never thrown.
			statement.execute(sql);
			return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
