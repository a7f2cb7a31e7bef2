/*
 * Holds the command line settings as args4j option fields, which a parser fills and the getters
 * only read. Options not given keep Java defaults: false, 0 or null.
 */
package fish;

import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.Option;

/**
 * Command line options. Every default is the value of a plain graphical run, so an instance that
 * was never parsed can be used as is.
 */
public class CommandLineOptions
{
	@Option(name = "-h", aliases = { "--help" }, help = true, usage = "print this help and exit")
	private boolean help;

	@Option(name = "-v", aliases = { "--version" }, usage = "print the program version and exit")
	private boolean version;

	@Option(name = "--nogui", usage = "run without graphical user interface")
	private boolean nogui;

	@Option(name = "--stdout", usage = "keep stdout and stderr on the console instead of the log file")
	private boolean logToStdout;

	/**
	 * Null when -l is absent.
	 */
	@Option(name = "-l", aliases = { "--logfile" }, metaVar = "FILE", usage = "log file to use instead of nemo.log next to the program")
	private String logfile;

	@Option(name = "-c", aliases = { "--cut" }, usage = "cut cells automatically after loading")
	private boolean cut;

	/**
	 * Stays 0 when -s is absent.
	 */
	@Option(name = "-s", aliases = { "--startCutFrom" }, metaVar = "N", usage = "number of the first cell cut automatically")
	private int startCutFrom;

	@Option(name = "-p", aliases = { "--processAll" }, usage = "detect and measure all cells")
	private boolean processAll;

	@Option(name = "-r", aliases = { "--readPathFromConfFile" }, usage = "take the field path from the configuration file")
	private boolean readPathFromConfFile;

	/**
	 * The single positional argument; null when no field is named.
	 */
	@Argument(metaVar = "FIELD", usage = "field directory or configuration file to open")
	private String fileToOpen;

	public boolean isHelp()
	{
		return help;
	}

	public boolean isVersion()
	{
		return version;
	}

	public boolean isNogui()
	{
		return nogui;
	}

	public boolean isLogToStdout()
	{
		return logToStdout;
	}

	public String getLogfile()
	{
		return logfile;
	}

	public boolean isCut()
	{
		return cut;
	}

	public int getStartCutFrom()
	{
		return startCutFrom;
	}

	public boolean isProcessAll()
	{
		return processAll;
	}

	public boolean isReadPathFromConfFile()
	{
		return readPathFromConfFile;
	}

	public String getFileToOpen()
	{
		return fileToOpen;
	}
}
