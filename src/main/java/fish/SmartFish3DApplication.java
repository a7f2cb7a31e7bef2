/*
 * Keeps the list of open configurations and notifies registered listeners when one is added or
 * deleted; it also handles log redirection, the bundled properties and heap memory reporting. Add
 * and delete replace the list with a fresh copy before changing it, so a view returned earlier by
 * getFishConfigs keeps showing the old contents. Listeners run synchronously, in registration
 * order, over a copy of the listener list, so a listener may add or remove listeners during an
 * event. A subclass supplies the preferences, the exception handler and the default log path, and
 * must call loadFish3dProperties before getVersion or getAboutMessage.
 */
package fish;

import ij.IJ;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import tools.FileUtility;

public abstract class SmartFish3DApplication
{
	private List<FishConfig> fishConfigs = new ArrayList<FishConfig>();
	private List<FishConfigListener> fishConfigListeners = new ArrayList<FishConfigListener>();
	/**
	 * Set by the subclass; setLogToFile installs it as the default handler only when logging to a
	 * file.
	 */
	protected Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
	protected String logPath;	// log output path


	private ResourceBundle applicationResourceBundle;
	public static final String PROPERTIES_FILE = "nemo.properties";
	public static final String CHANGELOG_FILE = "ChangeLog.txt";

	private boolean logToFile;
	private CommandLineOptions commandLineOptions;
	private static long maxMemory;
	/**
	 * Bytes per megabyte, 1048576, used to format memory sizes.
	 */
	public static int oneMo = 1024 * 1024;

	public void addApplicationListener(FishConfigListener listener)
	{
		fishConfigListeners.add(listener);
	}

	public void removeApplicationListener(FishConfigListener listener)
	{
		fishConfigListeners.remove(listener);
	}

	public List<FishConfig> getFishConfigs()
	{
		return Collections.unmodifiableList(fishConfigs);
	}

	public void addFishConfig(FishConfig fishConfig)
	{
		fishConfigs = new ArrayList<FishConfig>(fishConfigs);
		fishConfigs.add(fishConfig);
		fireApplicationFishConfigEvent(fishConfig, FishConfigEvent.Type.ADD_FISHCONFIG);
	}

	public void deleteFishConfig(FishConfig fishConfig)
	{
		fishConfigs = new ArrayList<FishConfig>(fishConfigs);
		fishConfigs.remove(fishConfig);
		fireApplicationFishConfigEvent(fishConfig, FishConfigEvent.Type.DELETE_FISHCONFIG);
	}

	private void fireApplicationFishConfigEvent(FishConfig fishConfig, FishConfigEvent.Type eventType)
	{
		// No event object is built when nobody listens.
		if (!fishConfigListeners.isEmpty())
		{
			FishConfigEvent fishConfigEvent = new FishConfigEvent(this, fishConfig, eventType);
			for (FishConfigListener listener : fishConfigListeners.toArray(new FishConfigListener[fishConfigListeners.size()]))
			{
				listener.fishConfigChanged(fishConfigEvent);
			}
		}
	}

	public abstract UserPreferences getUserPreferences();

	public Thread.UncaughtExceptionHandler getUncaughtExceptionHandler()
	{
		return uncaughtExceptionHandler;
	}

	/**
	 * When logging to a file, the default uncaught exception handler is installed first, and a
	 * nonempty path overrides logPath. The file is opened in append mode with autoflush, and
	 * stdout and stderr both go to it. The redirect message is printed before the switch, so it
	 * appears on the old stdout; if the file cannot be opened, both streams stay as they were.
	 */
	public void setLogToFile(boolean logTofile, String logFilePath)
	{
		logToFile = logTofile;
		if (logToFile)	// we logToFile sout and serr
		{
			Thread.setDefaultUncaughtExceptionHandler(getUncaughtExceptionHandler());
			if (logFilePath != null && !logFilePath.equals(""))
			{
				logPath = logFilePath;
			}
			try
			{
				FileOutputStream fos = new FileOutputStream(logPath, true);
				PrintStream printStream = new PrintStream(fos, true);
				System.out.println("redirecting stdout and stderr in " + logPath);
				System.setOut(printStream);
				System.setErr(printStream);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		else	// we let sout and serr as they are
		{
			System.out.println("No stdout and stderr redirection");
		}
	}

	public boolean isLogToFile()
	{
		return logToFile;
	}

	protected void loadFish3dProperties()
	{
		// The properties file is read from the classpath root.
		InputStream in = getClass().getClassLoader().getResourceAsStream(PROPERTIES_FILE);
		try
		{
			applicationResourceBundle = new PropertyResourceBundle(in);
			in.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	public String getVersion()
	{
		return applicationResourceBundle.getString("version");
	}


	public String getDatabaseSchemaVersion()
	{
		// Needs at least one open configuration, since get(0) on an empty list throws
		// IndexOutOfBoundsException.
		DatabaseStorage databaseStorage = new DatabaseStorage(getFishConfigs().get(0).getDatabaseConfig());
		return databaseStorage.getSchemaVersion();
	}

	public String getChangeLogContent()
	{
		return FileUtility.readTextFromJar("/" + CHANGELOG_FILE);
	}

	public String getImageJVersion()
	{
		return IJ.getVersion();
	}

	public String getAboutMessage()
	{
		return applicationResourceBundle.getString("about.message");
	}

	public void setCommandLineOptions(CommandLineOptions commandLineOptions)
	{
		this.commandLineOptions = commandLineOptions;
	}

	public CommandLineOptions getCommandLineOptions()
	{
		return commandLineOptions;
	}

	// JVM heap memory occupation ----------------
	public static String getMemoryOccupation()
	{
		long inUse = currentMemory();
		String inUseStr;
		// Below 10240000 bytes the value is shown in K, otherwise in MB, both rounded down:
		// 5000000 bytes gives 4882K and 50000000 gives 47MB.
		if (inUse < 10240000)
		{
			inUseStr = "" + (inUse / 1024 + "K");
		}
		else
		{
			inUseStr = "" + inUse / oneMo + "MB";
		}
		String maxStr = "";
		long max = getMaxMemory();
		// The maximum is appended only when positive; 2147483648 bytes gives " of 2048MB".
		if (max > 0L)
		{
			maxStr = " of " + max / oneMo + "MB";
		}
		return inUseStr + maxStr;
	}

	public static long currentMemory()
	{
		long freeMem = Runtime.getRuntime().freeMemory();
		long totMem = Runtime.getRuntime().totalMemory();
		// Used heap is the allocated total minus its free part, not counting heap the JVM has not
		// yet claimed up to its maximum.
		return totMem - freeMem;
	}

	public static long getMaxMemory()
	{
		return Runtime.getRuntime().maxMemory();
	}

	public int getMinMemory()
	{
		return 0;
	}

	private static void AssociateNemoFileExtension()
	{
	}

}
