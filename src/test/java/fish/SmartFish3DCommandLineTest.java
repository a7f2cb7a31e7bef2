package fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Job M1: --help prints the usage and --version the version line, through the program's own
 * option parsing in SmartFish3D.main, run as a separate JVM since main calls System.exit. And the
 * start itself: from a folder whose path has a space, and in a window with a field to process.
 */
public class SmartFish3DCommandLineTest
{
	/** The program with the given classes ahead of the test class path. */
	private Process start(String classes, String... options) throws Exception
	{
		// The child runs on the same Java runtime as the test.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The child's user preferences go to target/prefs. classes is put straight before the test
		// class path, so it must be empty or end with a path separator.
		ProcessBuilder builder = new ProcessBuilder(java, "-Djava.util.prefs.userRoot=" + new File("target/prefs").getAbsolutePath(),
				"-cp", classes + System.getProperty("java.class.path"), "fish.SmartFish3D");
		builder.command().addAll(Arrays.asList(options));
		// With stderr merged, one stream drains everything the child writes, and no unread pipe
		// can stall it.
		builder.redirectErrorStream(true);
		return builder.start();
	}

	private String run(String classes, String option) throws Exception
	{
		Process process = start(classes, option);
		// Read to the end before waiting, so the child never blocks on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// On a non-zero exit, the child's output becomes the failure message.
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	@Test
	public void helpAndVersion() throws Exception
	{
		String help = run("", "--help");
		assertTrue(help, help.contains("--version") && help.contains("--nogui") && help.contains("--processAll"));
		assertTrue(run("", "--version").contains("Nemo version 152"));
	}

	@Test
	public void logNextToAProgramInAFolderWithASpace() throws Exception
	{
		File program = new File(Files.createTempDirectory("nemo").toFile(), "my app");
		File classes = new File(program, "classes");
		new File(classes, "fish").mkdirs();
		// Only SmartFish3D.class comes from the spaced folder; the other classes still load from
		// the test class path.
		Files.copy(new File("target/classes/fish/SmartFish3D.class").toPath(), new File(classes, "fish/SmartFish3D.class").toPath());
		run(classes.getPath() + File.pathSeparator, "--nogui");
		// The log is expected in "my app", the parent of the classes folder.
		assertTrue(new File(program, "nemo.log").exists());
	}

	@Test(timeout = 600000)
	public void windowStartProcessesEveryCellOfTheField() throws Exception
	{
		File field = Files.createTempDirectory("nemo-window").toFile();
		SyntheticField.create(field, 1, SyntheticField.createApplication());
		String conf = new File(field, FishConfig.CONFIGURATION_FILE_NAME).getPath();
		// An in-process cut first, so the cell folders exist when the window start processes them.
		SmartFish3D.main(new String[] { "--nogui", conf, "--cut", "--stdout" });
		Process process = start("", conf, "--processAll", "--stdout");
		BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		// If the child ends first, readLine returns null and the test fails; the timeout bounds
		// the wait.
		while (!output.readLine().contains("End of command line parsing"))
			;
		// By this line, every cell is expected to have its result file on disk.
		process.destroy();
		File[] cells = new File(field, "cell").listFiles();
		// One cell per nucleus of SyntheticField.
		assertEquals(3, cells.length);
		for (File cell : cells)
			assertTrue(cell.getName(), new File(cell, FishConfig.RESULT_SER_FILE_NAME).exists());
	}
}
