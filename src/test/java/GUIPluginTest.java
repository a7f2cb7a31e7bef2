import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fish.FishConfig;

import gui.GUIFish;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.OvalRoi;
import ij.io.FileSaver;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Job P4: the older analysis window started by the GUI_ plug-in as ImageJ starts it, on a stack
 * opened from a folder that has no field configuration yet; a cell is cut with the Add button.
 */
public class GUIPluginTest
{
	private static final int W = 96, H = 80, Z = 4;

	private static JButton button(Container root, String text)
	{
		for (Component c : root.getComponents())
		{
			if (c instanceof JButton && text.equals(((JButton) c).getText()))
			{
				return (JButton) c;
			}
			if (c instanceof Container)
			{
				JButton b = button((Container) c, text);
				if (b != null)
				{
					return b;
				}
			}
		}
		return null;
	}

	@Test
	public void opensTheWindowAndCutsACellFromTheRoi() throws Exception
	{
		// slices interleave 3 channels: channel c, slice z holds 100 * (c + 1) + z
		File folder = Files.createTempDirectory("gui-plugin").toFile();
		ImageStack stack = new ImageStack(W, H);
		for (int z = 1; z <= Z; z++)
		{
			for (int c = 0; c < 3; c++)
			{
				ShortProcessor ip = new ShortProcessor(W, H);
				ip.setValue(100 * (c + 1) + z);
				ip.fill();
				stack.addSlice("", ip);
			}
		}
		new FileSaver(new ImagePlus("stack", stack)).saveAsTiffStack(new File(folder, "stack.tif").getPath());
		ImagePlus imp = IJ.openImage(new File(folder, "stack.tif").getPath());
		imp.show();

		PrintStream out = System.out, err = System.err;
		GUIFish window = null;
		try
		{
			GUI_ plugin = new GUI_();
			plugin.setup("", imp);
			plugin.run(imp.getProcessor());
			for (Frame frame : Frame.getFrames())
			{
				if (frame instanceof GUIFish && frame.isVisible())
				{
					window = (GUIFish) frame;
				}
			}
			FishConfig fishConfig = window.getMyFishConfig();
			assertEquals(3, fishConfig.getNbChannel());

			imp.setRoi(new OvalRoi(20, 10, 40, 30));
			JButton add = button(window.getContentPane(), "Add");
			SwingUtilities.invokeAndWait(() -> add.doClick());
			File preview = new File(folder, "manual_cut.tif");
			for (int i = 0; i < 300 && !(fishConfig.getNucleusList().size() == 1 && preview.exists()); i++)
			{
				Thread.sleep(100);
			}
			assertEquals(1, fishConfig.getNucleusList().size());
			assertTrue(preview.exists());
			assertTrue(new File(folder, "cell/1/1.roi").exists());
			for (int c = 0; c < 3; c++)
			{
				File channel = new File(folder, "cell/1/" + fishConfig.getChannelConf(c).getName());
				assertEquals(Z, channel.list().length);
				ImageProcessor ip = IJ.openImage(new File(channel, "ima2.tif").getPath()).getProcessor();
				assertEquals(40, ip.getWidth());
				assertEquals("channel " + c + " slice 2", 100 * (c + 1) + 2, ip.get(20, 15));
				assertEquals("outside the oval", 0, ip.get(0, 0));
			}
		}
		finally
		{
			System.setOut(out);
			System.setErr(err);
			if (window != null)
			{
				window.dispose();
			}
			imp.changes = false;
			imp.close();
		}
		String log = new String(Files.readAllBytes(new File(folder, "fish3d.log").toPath()));
		assertTrue(log, log.contains("Manual cut for cell"));
	}
}
