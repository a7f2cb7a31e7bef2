/*
 * Starts the application: main loads the native library, parses the command-line options, builds
 * the application through createApplication, and then opens, loads, cuts and processes a
 * configuration file as the options ask. The constructor reads the bundled properties and sets the
 * log path. When a database is configured, it compares the program version with the database
 * schema version and may walk the user through an upgrade. The listener added in createApplication
 * opens a window for each added configuration, swaps out the empty placeholder once a real
 * configuration arrives, and exits when the last one is deleted. Static helpers locate the jar
 * directory, the native library and the macros folder, and keep one hidden ImageJ instance.
 */
package fish;

import gui.CellCutter;
import gui.FishConfigFrameController;
import gui.UserPreferencesPanel;

import ij.IJ;
import ij.ImageJ;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

import tools.JXErrorDialog;

public class SmartFish3D extends SmartFish3DApplication
{

	private UserPreferences userPreferences;
	/**
	 * The configuration without a file that is shown when nothing was opened; the listener in
	 * createApplication removes it once a real configuration is added.
	 */
	private FishConfig emptyFishConfig;
	/**
	 * Set by updateSchemaFrom150to151 and read right after by manageSchemaUpdate to choose the
	 * success or fatal-error dialog; it stays false when no upgrade step ran.
	 */
	private boolean errorOccurs;
	public static ImageJ imageJ;


	/**
	 * Built lazily in main, so the version path and the normal path reuse one instance.
	 */
	private static SmartFish3DApplication application;

	private static boolean jniLoaded;

	// schema version -> number of schema changes introduced by that version
	private HashMap<Integer, Integer> schemaVersionUpdate;

	public SmartFish3D()
	{
		// Kept for setLogToFile, which installs it as the default handler only when output goes to
		// a log file; it prints the stack trace and shows an error dialog.
		uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler()
		{

			@Override
			public void uncaughtException(Thread t, Throwable ex)
			{
				ex.printStackTrace();
				JXErrorDialog.showDialog(null, "Oups, an error occured ...", "The application encountered an unexpected error. It should be a good idea to restart the application", ex);
			}

		};
		// Must run before manageSchemaUpdate, which reads the program version from these
		// properties through getVersion.
		loadFish3dProperties();

		// Must be filled before manageSchemaUpdate runs, because isSchemaToBeUpdated sums over it;
		// a version with 0 changes never triggers an upgrade on its own.
		schemaVersionUpdate = new HashMap<Integer, Integer>();
		schemaVersionUpdate.put(150, 0);
		schemaVersionUpdate.put(151, 1);
		schemaVersionUpdate.put(152, 0);
		userPreferences = new FileUserPreferences();

		// The default log sits in the jar directory and ends in .log; setLogToFile can replace it
		// with a path from the command line.
		logPath = getApplicationPath() + FishConfig.FILESEP + FishConfig.APPLICATION_NAME + ".log";

		DatabaseConfig databaseConfig = new DatabaseConfig(userPreferences);
		// The schema check and any upgrade dialogs run inside the constructor, and only when
		// database settings exist, so even the version option can show them.
		if (databaseConfig.isSetup())
		{
			manageSchemaUpdate();
		}

	}

	/**
	 * Sums the change counts of every listed version strictly after nemoVersion1 and up to
	 * nemoVersion2. For schema 150 and program 152, keys 151 and 152 count, giving 1 and so true;
	 * for schema 151 and program 152 only 152 counts, giving 0 and so false.
	 */
	private boolean isSchemaToBeUpdated(int nemoVersion1, int nemoVersion2)
	{
		int total = 0;
		for (Map.Entry<Integer, Integer> entry : schemaVersionUpdate.entrySet())
		{
			if (entry.getKey() > nemoVersion1 && entry.getKey() <= nemoVersion2)
			{
				total = total + entry.getValue();
			}
		}
		if (total > 0)
		{
			return true;
		}
		return false;
	}

	private void manageSchemaUpdate()
	{
		DatabaseConfig databaseConfig = new DatabaseConfig(userPreferences);
		DatabaseStorage databaseStorage = new DatabaseStorage(databaseConfig);
		String databaseInfo = databaseConfig.getDatabaseName() + " on " + databaseConfig.getServerName();
		// A database without the version table is treated as schema 150, the oldest version listed
		// in schemaVersionUpdate.
		if (!databaseStorage.isVersionTableExists())
		{
			databaseStorage.createPropertiesTable();
			databaseStorage.setSchemaVersion("150");
		}
		// Both versions are compared as integers, so they must be plain digit strings such as 151;
		// any other text makes parseInt throw NumberFormatException.
		int nemoVersion = Integer.parseInt(getVersion());
		int schemaVersion = Integer.parseInt(databaseStorage.getSchemaVersion());
		// An older program only warns and continues; nothing in the database is changed.
		if (nemoVersion < schemaVersion)
		{
			JOptionPane.showMessageDialog(null, "Your Nemo program is older than your Nemo database schema version. "
					+ "You can continue using Nemo but it should be a goog idea to use the database schema corresponding version for Nemo program", "Nemo database schema version", JOptionPane.WARNING_MESSAGE);
		}
		if (nemoVersion > schemaVersion)
		{
			// A newer program with no listed schema changes in between, such as schema 151 and
			// program 152, continues without any dialog.
			if (isSchemaToBeUpdated(schemaVersion, nemoVersion))
			{
				int response = JOptionPane.showConfirmDialog(null, "This Nemo program version need to upgrade your database schema " + databaseInfo + "\n"
						+ "Do you want to upgrade this Nemo database now ?" + "\n"
						+ " If you click OK, you will be ask to confirm database schema upgrade" + "\n"
						+ " If you click Cancel, Nemo will show you the preferences windows to eventually let you change database connexion, and will quit." + "\n"
						+ "Click Cancel to exit Nemo and backup your database using any MySQL third party tool (recommended) before running the upgrade",
						"Nemo database schema upgrade", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				// Two confirmations come before any change. Cancel on this first dialog opens the
				// preferences and then ends the program; cancel on the second dialog just
				// continues with the old schema.
				if (response == JOptionPane.OK_OPTION)
				{
					response = JOptionPane.showConfirmDialog(null, "Do you really want to upgrade " + databaseInfo + "  Nemo database now ?", "Nemo database schema upgrade",
							JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.WARNING_MESSAGE);
					if (response == JOptionPane.OK_OPTION)
					{
						updateSchemaFrom150to151(databaseStorage);
						if (!errorOccurs)
						{
							JOptionPane.showMessageDialog(null, "Nemo database schema has been updated to version " + databaseStorage.getSchemaVersion(), "Nemo database schema update", JOptionPane.INFORMATION_MESSAGE);
						}
						else
						{
							JOptionPane.showMessageDialog(null, "Error occurs during Nemo database schema update to latest version. "
									+ "You cannot use Nemo with a database schema version different than Nemo program version. Check your Nemo and database versions.", "Nemo database schema update", JOptionPane.ERROR_MESSAGE);
							// Exit status 2 marks a failed upgrade, distinct from status 0 after a
							// user cancel.
							System.exit(2);
						}
					}
				}
				else
				{
					showPreferences();
					System.exit(0);
				}
			}
		}
	}

	/**
	 * Adds the intIntensity column and records version 151 only when the stored version is exactly
	 * 150; for any other version it returns true and leaves errorOccurs unchanged.
	 */
	private boolean updateSchemaFrom150to151(DatabaseStorage databaseStorage)
	{
		if (databaseStorage.getSchemaVersion().equals("150"))
		{
			if (databaseStorage.execute("ALTER TABLE  `object` ADD  `intIntensity` BIGINT NULL ;"))
			{
				// The version is written only after the ALTER succeeds, so a failed run leaves the
				// schema at 150 and the upgrade is offered again on the next start.
				databaseStorage.setSchemaVersion("151");
				System.out.println("database has been upgraded from version 1.5 to version 1.5.1");
				errorOccurs = false;
				return true;
			}
			else
			{
				System.err.println("Error while upgrading database from version 1.5 to version 1.5.1");
				errorOccurs = true;
				return false;
			}
		}
		return true;
	}

	/**
	 * Edits the database connection settings in a dialog and applies them only when the dialog
	 * returns true; a failure to write them is printed and the program goes on.
	 */
	void showPreferences()
	{
		UserPreferencesPanel preferencesPanel = new UserPreferencesPanel();
		preferencesPanel.setPreferences(userPreferences);
		if (preferencesPanel.showDialog(null))
		{
			userPreferences.setDbConnectionString(preferencesPanel.getConnexionString());
			userPreferences.setDbUserName(preferencesPanel.getDbUserName());
			userPreferences.setDbPassword(preferencesPanel.getDbPassword());
			userPreferences.setConnectedToDatabase(preferencesPanel.isSendDataToDb());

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

	/**
	 * @param args the command line arguments
	 */
	public static void main(String[] args)
	{

		// The native library is loaded before anything else, including the help and version
		// options.
		loadJNI();
		CommandLineOptions commandLineOptions = new CommandLineOptions();
		CmdLineParser parser = new CmdLineParser(commandLineOptions);
		try
		{
			parser.parseArgument(args);
			// Help and version both exit with status 0 before logging is redirected or any
			// configuration is set up.
			if (commandLineOptions.isHelp())
			{
				parser.printUsage(System.out);
				System.exit(0);
			}
			if (commandLineOptions.isVersion())
			{
				if (application == null)
				{
					// Creating the application runs the constructor, and with it the database
					// schema check, even just to print the version.
					application = SmartFish3D.createApplication();
				}
				System.out.println("Nemo version " + application.getVersion());
				System.exit(0);
			}

			// create application (ask the factory)
			if (application == null)
			{
				if (!commandLineOptions.isNogui())
				{
					// The look and feel is set before the first Swing component exists, and only
					// in GUI mode.
					initLookAndFeel();
				}
				application = SmartFish3D.createApplication();
			}

			application.setCommandLineOptions(commandLineOptions);

			// is this the default stdout or redirected logs ?
			application.setLogToFile(!commandLineOptions.isLogToStdout(), commandLineOptions.getLogfile());

			// create fishConfig
			if (commandLineOptions.getFileToOpen() == null)
			{
				// In GUI mode, adding this file-less configuration makes the listener store it as
				// the placeholder and open its window; without GUI it is never added.
				FishConfig fishConfig = new FishConfig("", application);
				if (!commandLineOptions.isNogui())
				{
					application.addFishConfig(fishConfig);
				}
			}
			else
			{
				if (new File(commandLineOptions.getFileToOpen()).exists())
				{
					final FishConfig fishConfig = new FishConfig(commandLineOptions.getFileToOpen(), application);
					// load configuration file :
					if (commandLineOptions.isNogui())
					{
						// Without GUI the file is loaded on this thread, and the nucleus data load
						// only when the configuration file reads without error.
						if (fishConfig.loadConfigurationFile())
						{
							fishConfig.loadNucleus();
						}
						else
						{
							System.err.println("Error in configuration file");
							JOptionPane.showMessageDialog(null, "Error in configuration file");
						}
					}
					else
					{
						// Adding the configuration first makes the listener open its window and
						// remove the empty placeholder before loading starts.
						application.addFishConfig(fishConfig);
						// In GUI mode loading runs on a separate thread, while the window shows;
						// the cutting and processing below wait until it has finished.
						Thread performer = new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								if (fishConfig.loadConfigurationFile())
								{
									fishConfig.loadNucleus();
								}
								else
								{
									System.err.println("Error in configuration file");
									JOptionPane.showMessageDialog(null, "Error in configuration file");
								}
							}
						}, "Cell loader");
						performer.start();
						try
						{
							performer.join();
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					// cell cutting :
					if (commandLineOptions.isCut())
					{
						// Start stays 0 unless a nonzero start was given; the cutting thresholds
						// come from CellCutter constants.
						int start = 0;
						if (commandLineOptions.getStartCutFrom() != 0)
						{
							start = commandLineOptions.getStartCutFrom();
						}
						fishConfig.addCellsAutomatically(start, CellCutter.CIRC_MIN, CellCutter.AREA_MIN, CellCutter.EXTENSION);
					}

					// process all nucleus :
					if (commandLineOptions.isProcessAll())
					{
						fishConfig.processAllNucleus(FishNucleusResult.ProcessType.DETECT_AND_MEASURE);
					}

					System.out.println("End of command line parsing");
				}
				else
				{
					System.out.println(commandLineOptions.getFileToOpen() + " not found");
					JOptionPane.showMessageDialog(null, commandLineOptions.getFileToOpen() + " not found");
				}
			}
		}
		catch (CmdLineException e)
		{
			// A parse error prints the message and an 80-column usage text, then main returns
			// without creating the application.
			System.out.println(e.getMessage());
			System.out.println("Usage:");
			parser.setUsageWidth(80);
			parser.printUsage(System.out);
		}

	}

	/**
	 * Returns the directory holding the jar or class folder this class was loaded from; the log,
	 * native library and macros paths are built from it.
	 */
	public static String getApplicationPath()
	{
		String path = null;
		File file = new File(URI.create(SmartFish3D.class.getProtectionDomain().getCodeSource().getLocation().toString()));
		File parent = file.getParentFile();
		path = parent.getAbsolutePath();
		if (path == null)
		{
			System.out.println("Unable to find jar path, exit application");
			System.exit(0);
			return null;
		}
		return path;
	}

	/**
	 * Picks the library name from the operating system and word size: a 64-bit or a 32-bit name on
	 * Linux and Windows, one name on macOS. It returns the full path only when that file exists,
	 * and an empty string for any other system or a missing file.
	 */
	public static String getJniPath()
	{
		String lib = "";
		if (IJ.isLinux())
		{
			if (IJ.is64Bit())
			{
				lib = getApplicationPath() + FishConfig.FILESEP + "lib" + FishConfig.FILESEP + "fish_jni3d64.so";
			}
			else
			{
				lib = getApplicationPath() + FishConfig.FILESEP + "lib" + FishConfig.FILESEP + "fish_jni3d.so";
			}
		}
		else if (IJ.isWindows())
		{
			if (IJ.is64Bit())
			{
				lib = getApplicationPath() + FishConfig.FILESEP + "lib" + FishConfig.FILESEP + "fish_jni3d64.dll";
			}
			else
			{
				lib = getApplicationPath() + FishConfig.FILESEP + "lib" + FishConfig.FILESEP + "fish_jni3d.dll";
			}
		}
		else if (IJ.isMacOSX())
		{
			lib = getApplicationPath() + FishConfig.FILESEP + "lib" + FishConfig.FILESEP + "fish_jni3d.jnilib";
		}

		System.out.println("looking for JNI path = " + lib);
		File libfile = new File(lib);
		if (libfile.exists())
		{
			return lib;
		}
		return "";
	}

	public static String getMacrosPath()
	{
		String path = "";

		path = getApplicationPath() + FishConfig.FILESEP + "macros";

		System.out.println("looking for macros path = " + path);
		File macrosDir = new File(path);
		if (macrosDir.exists())
		{
			return path;
		}
		// An empty string means no macros folder was found beside the jar.
		return "";
	}

	public static void loadJNI()
	{

		String path = getJniPath();
		if (!path.equals(""))
		{
			// System.load needs an absolute path, which getJniPath builds from the jar directory.
			System.load(path);
			System.out.println("JNI activated using " + path);
			jniLoaded = true;
		}
		else
		{
			System.out.println("JNI cannot be activated because native libraries are not found");
			jniLoaded = false;
		}
	}

	public static SmartFish3DApplication createApplication()
	{
		final SmartFish3D application = new SmartFish3D();
		application.addApplicationListener(new FishConfigListener()
		{

			@Override
			public void fishConfigChanged(FishConfigEvent ev)
			{
				switch (ev.getType())
				{
				case ADD_FISHCONFIG:
					FishConfig fishConfig = ev.getFishConfig();
					if (fishConfig.isEmpty())
					{
						application.setEmptyFishConfig(fishConfig);
						new FishConfigFrameController(fishConfig, application);
					}
					else
					{
						new FishConfigFrameController(fishConfig, application);
						// When the program started with a file, no placeholder was stored and null
						// is passed; ArrayList.remove(null) then finds nothing, and only a delete
						// event is sent.
						application.deleteFishConfig(application.getEmptyFishConfig());
					}
					break;

				case DELETE_FISHCONFIG:
					// Closing the last configuration ends the program; replacing the placeholder
					// does not, because the new configuration was added to the list before the
					// delete.
					if (application.getFishConfigs().isEmpty())
					{
						System.exit(0);
					}
				}
			}
		});
		return application;
	}

	private static void initLookAndFeel()
	{
		// These properties must be set before the L&F is initialized
		System.setProperty("sun.swing.enableImprovedDragGesture", "true");
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Smart Fish3D");
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		try
		{
			// Any failure leaves the default Swing look and feel in place.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (final Exception e)
		{
			// Ignore, nothing bad will happen
		}
	}

	public FishConfig getEmptyFishConfig()
	{
		return emptyFishConfig;
	}

	public void setEmptyFishConfig(FishConfig fishConfig)
	{
		this.emptyFishConfig = fishConfig;
	}

	@Override
	public UserPreferences getUserPreferences()
	{
		return userPreferences;
	}

	public static ImageJ getImageJApplication()
	{
		// The instance is created on the first call, hidden, and reused afterwards.
		if (imageJ == null)
		{
			imageJ = new ImageJ();
			imageJ.setVisible(false);
		}
		return imageJ;
	}

	public static boolean isJniLoaded()
	{
		return jniLoaded;
	}
}
