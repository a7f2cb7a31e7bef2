import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.OvalRoi;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;

import java.awt.Choice;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Job P3: the channel splitter run as ImageJ runs it from the Plugins menu, on one open stack
 * whose slices interleave three channels, with an oval ROI.
 */
public class FISH3DecoupTest
{
	/**
	 * The oval ROI, 30x20 at (10,8), lies inside this 64x48 field.
	 */
	private static final int W = 64, H = 48, Z = 4;

	@After
	public void closeImages()
	{
		int[] ids = WindowManager.getIDList();
		for (int i = 0; ids != null && i < ids.length; i++)
		{
			ImagePlus imp = WindowManager.getImage(ids[i]);
			// Clearing changes lets close() run without a save prompt.
			imp.changes = false;
			imp.close();
		}
	}

	/** Channel c, slice z (1-based) holds 100 * (c + 1) + z everywhere. */
	private static ImagePlus interleavedStack()
	{
		ImageStack stack = new ImageStack(W, H);
		// Slices are ordered z-major: channel c of plane z is slice 3(z - 1) + c + 1.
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
		ImagePlus imp = new ImagePlus("field", stack);
		// The oval's bounding box gives the size of each written slice, 30x20.
		imp.setRoi(new OvalRoi(10, 8, 30, 20));
		imp.show();
		return imp;
	}

	/** Runs the plug-in as a macro's run("FISH 3D Decoup") does: the dialog takes its remembered values. */
	private static void runPlugin(ImagePlus imp) throws Exception
	{
		// The "Run$_" thread name makes ImageJ treat this as a macro thread, so the options set
		// here answer its dialog.
		Thread thread = new Thread(() -> {
			// Only the number of colours is given; the other fields take their remembered values.
			Macro.setOptions("number=3");
			WindowManager.setTempCurrentImage(imp);
			IJ.runPlugIn("FISH3Decoup_", "");
		}, "Run$_FISH3DecoupTest");
		thread.start();
		// The 30 s limit keeps a dialog left open from hanging the test; the assertions then fail.
		thread.join(30000);
	}

	private static void remember(File cells, int lastCell, int dapiShiftX)
	{
		Prefs.set("fish3d_common_colornumber.int", 3);
		Prefs.set("fish3d_common_dircell.string", cells.getPath());
		// The dialog proposes the remembered cell number plus one: 6 here leads to folder 7, 0
		// leads to folder 1.
		Prefs.set("fish3d_common_numcell.int", lastCell);
		Prefs.set("fish3d_decoup_canaldapi.int", 0);
		// dapiShiftX moves the ROI applied to the DAPI channel (channel 0) along x.
		Prefs.set("fish3d_decoup_dapitx.int", dapiShiftX);
		Prefs.set("fish3d_decoup_dapity.int", 0);
		Prefs.set("fish3d_decoup_dapitz.int", 0);
		// Four entries are written, and three colours use only C, R and G.
		String[] dirs = { "C", "R", "G", "B" };
		String[] luts = { "Blue", "Red", "Green", "Blue" };
		for (int i = 0; i < 4; i++)
		{
			Prefs.set("fish3d_decoup_channel" + i + ".string", dirs[i]);
			Prefs.set("fish3d_decoup_lut" + i + ".string", luts[i]);
		}
	}

	@Test
	public void splitsTheStackIntoOneMaskedSeriesPerChannel() throws Exception
	{
		File cells = Files.createTempDirectory("decoup").toFile();
		ImagePlus imp = interleavedStack();
		remember(cells, 6, 0);
		runPlugin(imp);

		String[] dirs = { "C", "R", "G" };
		for (int c = 0; c < 3; c++)
		{
			File channel = new File(cells, "7/" + dirs[c]);
			// Each channel gets one file per z plane.
			assertEquals(dirs[c], Z, channel.list().length);
			ImagePlus slice = IJ.openImage(new File(channel, "ima02.tif").getPath());
			ImageProcessor ip = slice.getProcessor();
			assertEquals(30, ip.getWidth());
			assertEquals(20, ip.getHeight());
			// (15,10) lies inside the cropped oval. The value 100(c + 1) + 2, for example 202 for
			// channel 1, shows the slices were de-interleaved.
			assertEquals("channel " + c + " slice 2", 100 * (c + 1) + 2, ip.get(15, 10));
			// The box corner lies outside the oval and must be cleared.
			assertEquals("outside the oval", 0, ip.get(0, 0));
		}
	}

	/**
	 * Two open images, one per channel, while three colours are remembered: the user picks 2 in
	 * the dialog, which is rebuilt, types another cell number there and presses OK.
	 */
	@Test
	public void theDialogFollowsAChangedNumberOfColours() throws Exception
	{
		File cells = Files.createTempDirectory("decoup").toFile();
		ImagePlus[] images = new ImagePlus[2];
		for (int c = 0; c < 2; c++)
		{
			ImageStack stack = new ImageStack(W, H);
			for (int z = 1; z <= Z; z++)
			{
				stack.addSlice("", new ShortProcessor(W, H));
			}
			images[c] = new ImagePlus("channel-" + c, stack);
			images[c].show();
		}
		images[0].setRoi(new OvalRoi(10, 8, 30, 20));
		// Three colours are remembered while only two images are open.
		remember(cells, 0, 0);
		Thread thread = new Thread(() -> {
			WindowManager.setTempCurrentImage(images[0]);
			IJ.runPlugIn("FISH3Decoup_", "");
		}, "Run$_FISH3DecoupTest");
		thread.start();

		GenericDialog dialog = null;
		// Polls for up to 10 s until the plug-in's dialog shows.
		for (int i = 0; i < 100 && dialog == null; i++)
		{
			Thread.sleep(100);
			for (Window w : Window.getWindows())
			{
				if (w instanceof GenericDialog && w.isVisible())
				{
					dialog = (GenericDialog) w;
				}
			}
		}
		GenericDialog shown = dialog;
		// the rebuilt dialog may be shown again from within the event, so it is not waited for
		SwingUtilities.invokeLater(() -> {
			Choice colours = (Choice) shown.getChoices().get(0);
			colours.select("2");
			// Choice.select fires no ItemEvent, so the event is sent by hand to make the dialog
			// rebuild.
			shown.itemStateChanged(new ItemEvent(colours, ItemEvent.ITEM_STATE_CHANGED, "2", ItemEvent.SELECTED));
		});
		// The pause lets the rebuilt dialog appear before its fields are filled in.
		Thread.sleep(1000);
		SwingUtilities.invokeAndWait(() -> {
			// the first number field that is shown: the rebuilt dialog's cell number
			TextField cell = (TextField) shown.getNumericFields().stream().filter(f -> ((TextField) f).isShowing()).findFirst().get();
			cell.setText("5");
			// The first button is taken as OK; the event is sent straight to the dialog's
			// listener.
			shown.actionPerformed(new ActionEvent(shown.getButtons()[0], ActionEvent.ACTION_PERFORMED, "OK"));
		});
		thread.join(30000);

		assertEquals(Z, new File(cells, "5/C").list().length);
		assertEquals(Z, new File(cells, "5/R").list().length);
		// With two colours, no third-channel folder may be created.
		assertFalse(new File(cells, "5/G").exists());
	}

	@Test
	public void aRoiShiftedOutOfTheImageWritesNothing() throws Exception
	{
		File cells = Files.createTempDirectory("decoup").toFile();
		ImagePlus imp = interleavedStack();
		// A shift of W - 20 = 44 moves the oval's x span 10..40 to 54..84, past the 64-pixel
		// width.
		remember(cells, 0, W - 20);
		runPlugin(imp);

		assertFalse(new File(cells, "1").exists());
		// Not even an empty cell folder may be left behind.
		assertTrue(cells.list().length == 0);
	}
}
