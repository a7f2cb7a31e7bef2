package fish;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import tools.FileUtility;

/**
 * JDBC connection settings of the results database. Backed either by the user preferences (read
 * live, so changes made in the preferences dialogs are seen) or by three explicit values.
 */
public class DatabaseConfig
{
	private UserPreferences userPreferences;
	private String connectionString;
	private String user;
	private String password;
	/**
	 * volatile, so a probe result written on one thread is seen by wasOnline on another.
	 */
	private volatile boolean online;

	public DatabaseConfig(UserPreferences userPreferences)
	{
		this.userPreferences = userPreferences;
		// Probes once at startup, so wasOnline has a value. This can block for up to the 5000 ms
		// connect timeout.
		if (isSetup())
		{
			isOnline();
		}
	}

	public DatabaseConfig(String connectionString, String user, String password)
	{
		this.connectionString = connectionString;
		this.user = user;
		this.password = password;
	}

	public boolean isSetup()
	{
		// A connection string of only whitespace counts as not configured.
		return !getConnectionString().trim().isEmpty();
	}

	/**
	 * Opens and closes a connection; the result is kept for {@link #wasOnline()}.
	 */
	public boolean isOnline()
	{
		boolean ok;
		try (Connection connection = getConnection())
		{
			ok = connection != null;
		}
		catch (Throwable e)
		{
			ok = false;
		}
		online = ok;
		return ok;
	}

	/**
	 * Result of the last probe, without any network access.
	 */
	public boolean wasOnline()
	{
		return online;
	}

	public boolean isSetupAndOnline()
	{
		// Short-circuits, so an unconfigured database is never contacted.
		return isSetup() && isOnline();
	}

	/**
	 * Returns a new connection, which the caller closes.
	 */
	public Connection getConnection() throws SQLException
	{
		if (!isSetup())
		{
			throw new SQLException("database not configured");
		}
		try
		{
			// Loading by name registers drivers that do not register themselves. Its absence is
			// ignored here.
			Class.forName("com.mysql.cj.jdbc.Driver");
		}
		catch (ClassNotFoundException e)
		{
			// JDBC 4 drivers register themselves
		}
		Properties properties = new Properties();
		properties.setProperty("user", getUser());
		properties.setProperty("password", getPassword());
		properties.setProperty("connectTimeout", "5000");
		properties.setProperty("scrollTolerantForwardOnly", "true");
		// Trimmed the same way as in isSetup.
		return DriverManager.getConnection(getConnectionString().trim(), properties);
	}

	/**
	 * Host part of jdbc:mysql://HOST[:PORT]/DB, or "" if it cannot be parsed.
	 */
	public String getServerName()
	{
		String s = getConnectionString();
		int start = s.indexOf("//");
		if (start < 0)
		{
			return "";
		}
		start += 2;
		int end = s.indexOf('/', start);
		return end < 0 ? s.substring(start) : s.substring(start, end);
	}

	/**
	 * Database part of jdbc:mysql://HOST[:PORT]/DB[?...], or "" if absent.
	 */
	public String getDatabaseName()
	{
		String s = getConnectionString();
		int start = s.indexOf("//");
		if (start < 0)
		{
			return "";
		}
		start = s.indexOf('/', start + 2);
		if (start < 0)
		{
			return "";
		}
		String name = s.substring(start + 1);
		for (char c : new char[] { '?', ';' })
		{
			int end = name.indexOf(c);
			if (end >= 0)
			{
				name = name.substring(0, end);
			}
		}
		return name;
	}

	public String getConnectionString()
	{
		// When preferences back this config, they always win and the explicit fields are ignored.
		return nonNull(userPreferences != null ? userPreferences.getDbConnectionString() : connectionString);
	}

	public void setConnectionString(String s, boolean persist)
	{
		if (userPreferences != null)
		{
			// Preferences get "" for null. The explicit field below keeps null, and the getter
			// maps it to "".
			userPreferences.setDbConnectionString(nonNull(s));
			persist(persist);
		}
		else
		{
			connectionString = s;
		}
	}

	public String getUser()
	{
		return nonNull(userPreferences != null ? userPreferences.getDbUserName() : user);
	}

	public void setUser(String s, boolean persist)
	{
		if (userPreferences != null)
		{
			userPreferences.setDbUserName(nonNull(s));
			persist(persist);
		}
		else
		{
			user = s;
		}
	}

	public String getPassword()
	{
		return nonNull(userPreferences != null ? userPreferences.getDbPassword() : password);
	}

	public void setPassword(String s, boolean persist)
	{
		if (userPreferences != null)
		{
			userPreferences.setDbPassword(nonNull(s));
			persist(persist);
		}
		else
		{
			password = s;
		}
	}

	/**
	 * SQL script that creates the database tables.
	 */
	public String getDatabaseSqlSource()
	{
		// Without preferences, the script bundled as /fish3d.sql in the jar.
		return nonNull(userPreferences != null ? userPreferences.getSqlSource() : FileUtility.readTextFromJar("/fish3d.sql"));
	}

	private void persist(boolean persist)
	{
		// When persist is false, only the in-memory preference value changes. A write failure is
		// printed, so setters never throw.
		if (persist)
		{
			try
			{
				userPreferences.writeDatabaseSettings();
			}
			catch (RecorderException e)
			{
				e.printStackTrace();
			}
		}
	}

	private static String nonNull(String s)
	{
		return s == null ? "" : s;
	}
}
