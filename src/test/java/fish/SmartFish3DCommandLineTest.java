package fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Job M1: --help prints the usage and --version the version line, through the program's own
 * option parsing in SmartFish3D.main, run as a separate JVM since main calls System.exit.
 */
public class SmartFish3DCommandLineTest
{
	private String run(String option) throws Exception
	{
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder builder = new ProcessBuilder(java, "-Djava.util.prefs.userRoot=" + new File("target/prefs").getAbsolutePath(),
				"-cp", System.getProperty("java.class.path"), "fish.SmartFish3D", option);
		builder.redirectErrorStream(true);
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	@Test
	public void helpAndVersion() throws Exception
	{
		String help = run("--help");
		assertTrue(help, help.contains("--version") && help.contains("--nogui") && help.contains("--processAll"));
		assertTrue(run("--version").contains("Nemo version 152"));
	}
}
