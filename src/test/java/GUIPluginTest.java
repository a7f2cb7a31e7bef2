/*
 * Drives the GUI_ plug-in end to end on images built in temporary folders, and checks what the
 * GUIFish window it opens writes to disk. The first test saves a stack of three interleaved
 * channels, reopens it, and runs setup and then run. It then finds the visible window and cuts one
 * cell from an oval ROI with the Add button. The second test starts the plug-in on an unsaved
 * image from a macro-style thread, edits channel and cut fields through SwingDriver, and runs the
 * automatic cut. Both tests restore System.out and System.err and dispose the window and image in
 * finally, so none of these outlast the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fish.FishConfig;

import gui.GUIFish;
import gui.GUI_ChannelsParams;
import gui.SwingDriver;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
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

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Job P4: the older analysis window started by the GUI_ plug-in as ImageJ starts it, on a stack
 * opened from a folder that has no field configuration yet; a cell is cut with the Add button.
 */
public class GUIPluginTest
{
	/**
	 * Each channel is W by H pixels over Z slices, so the first stack holds Z * 3 = 12 slices.
	 */
	private static final int W = 96, H = 80, Z = 4;

	/**
	 * Depth-first search that returns the first JButton whose text equals the given text, or null;
	 * a JButton that does not match is also a Container, so its children are searched too.
	 */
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
		// Slices go z-major and channel-minor: z = 2, c = 1 becomes slice 5, filled with 202.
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
		// The stack is saved and reopened from disk so that the image comes from the folder where
		// the window writes its cut files and log.
		new FileSaver(new ImagePlus("stack", stack)).saveAsTiffStack(new File(folder, "stack.tif").getPath());
		ImagePlus imp = IJ.openImage(new File(folder, "stack.tif").getPath());
		imp.show();

		PrintStream out = System.out, err = System.err;
		GUIFish window = null;
		try
		{
			GUI_ plugin = new GUI_();
			// Same order in which ImageJ drives a filter plug-in: setup with the image, then run
			// on its processor.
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

			// The bounding box is 40 x 30 at (20, 10), so the cut is 40 wide. Cut point (20, 15)
			// is original point (40, 25), the oval centre, and cut corner (0, 0) lies outside the
			// oval.
			imp.setRoi(new OvalRoi(20, 10, 40, 30));
			JButton add = button(window.getContentPane(), "Add");
			// The click runs on the event thread, but the cut may finish later, so the loop below
			// polls every 100 ms for up to 300 rounds, about 30 seconds, before asserting.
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
				// Each channel gets a folder named after its configuration, with one file per
				// slice; ima2.tif is slice 2, so channel 1 expects 202.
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
			// Cleared so that close does not ask to save the modified image.
			imp.changes = false;
			imp.close();
		}
		String log = new String(Files.readAllBytes(new File(folder, "fish3d.log").toPath()));
		assertTrue(log, log.contains("Manual cut for cell"));
	}

	/**
	 * A new image that was never saved: the plug-in saves it first and opens the window beside it.
	 * There a cleared channel selection (ctrl-click) leaves the fields writing to the channel shown,
	 * and the automatic cut reads a minimum area shown with a grouping separator ("2,600").
	 */
	@Test
	public void savesANewImageFirstAndCutsTheNucleiAboveTheMinimumArea() throws Exception
	{
		// every slice holds two nuclei, of about 2450 and 2800 pixels
		File folder = Files.createTempDirectory("gui-plugin").toFile();
		ImageStack stack = new ImageStack(200, 160);
		for (int s = 0; s < 12; s++)
		{
			ShortProcessor ip = new ShortProcessor(200, 160);
			ip.setValue(1000);
			ip.fill(new OvalRoi(20, 20, 60, 52));
			ip.fill(new OvalRoi(110, 70, 64, 56));
			stack.addSlice("", ip);
		}
		ImagePlus imp = new ImagePlus("new", stack);
		imp.show();

		PrintStream out = System.out, err = System.err;
		GUIFish window = null;
		try
		{
			// ImageJ hands Macro.setOptions values only to a thread whose name starts with Run$_,
			// so a dialog opened by the plug-in on this thread reads the save= path as a macro
			// would; the temporary current image is set on this same thread.
			Thread thread = new Thread(() -> {
				Macro.setOptions("save=" + new File(folder, "new.tif").getPath());
				WindowManager.setTempCurrentImage(imp);
				IJ.runPlugIn("GUI_", "");
			}, "Run$_GUIPluginTest");
			thread.start();
			thread.join(60000);
			for (Frame frame : Frame.getFrames())
			{
				if (frame instanceof GUIFish && frame.isVisible())
				{
					window = (GUIFish) frame;
				}
			}
			assertTrue(new File(folder, "fish3d.log").exists());
			FishConfig fishConfig = window.getMyFishConfig();

			GUI_ChannelsParams params = SwingDriver.find(window, GUI_ChannelsParams.class, p -> true);
			JList<?> channels = SwingDriver.find(params, JList.class, l -> true);
			JFormattedTextField lowSNR = (JFormattedTextField) SwingDriver.fieldOf(params, "Low SNR");
			// Both steps run together in this order, so the value is set while no channel is
			// selected.
			SwingDriver.edt(() -> {
				channels.clearSelection();
				lowSNR.setValue(7.5);
			});
			assertEquals(7.5, fishConfig.getChannelConf(0).getSNR1(), 0);

			// window is reassigned above, so the lambda below needs this effectively final copy.
			GUIFish shown = window;
			// This Automatic is found by SwingDriver as any AbstractButton and selects the mode;
			// the one clicked below is matched by button(), which takes only a JButton.
			AbstractButton automatic = SwingDriver.button(window, "Automatic");
			JFormattedTextField areaMin = (JFormattedTextField) SwingDriver.fieldOf(window, "Area Min");
			SwingDriver.edt(() -> {
				automatic.doClick();
				// 2600 lies between the two nuclei of about 2450 and 2800 pixels, so only the
				// larger one should be cut, which gives one nucleus.
				areaMin.setValue(2600);
			});
			SwingDriver.click(button(window.getContentPane(), "Automatic"));
			SwingDriver.answer("automatic cell detection", "Yes");
			File index = new File(folder, "automatic_cut.tif");
			// Done when the index image exists and the window's glass pane is hidden again.
			SwingDriver.waitFor("the automatic cut", 60, () -> index.exists() && !shown.getGlassPane().isVisible());
			assertEquals(1, fishConfig.getNucleusList().size());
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
	}
}
