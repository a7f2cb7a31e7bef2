package gui.viewer3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fish.FishNucleusResult;
import fish.Nucleus;
import fish.SyntheticCell;
import gui.UIController;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Job M15, SHOW_3D_REBUILD_VIEW: UIController.showSegmented3DView shows a processed cell in 3D with
 * Nucleus3DViewer, its segmented channels as meshes in their LUT colours, and its merged raw stack
 * as orthoslices, each in its own window.
 */
public class Nucleus3DViewerTest
{
	/**
	 * Indexes into the r, g, b array of a pixel.
	 */
	private static final int RED = 0, GREEN = 1, BLUE = 2;

	@Test
	public void segmentedAndRawViews() throws Exception
	{
		Nucleus nucleus = SyntheticCell.create(Files.createTempDirectory("view3d").toFile());
		String title = "Cell " + nucleus.getFishConfig().getName() + "/0";
		List<Throwable> uncaught = new CopyOnWriteArrayList<>();
		// Exceptions thrown on other threads, the event thread included, are collected here and
		// checked at the end instead of only being printed.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));

		nucleus.createFishNucleusResults(FishNucleusResult.ProcessType.DETECT_AND_MEASURE);
		// opened and closed again three times, as a user does: each close must leave the program answering
		for (int i = 0; i < 3; i++)
		{
			new UIController(nucleus.getFishConfig(), nucleus.getFishConfig().getApplication()).showSegmented3DView(nucleus);
			Frame segmented = frame(title), raw = frame(title + "(raw images)");
			// Moves raw beside segmented so that neither screen capture includes the other window.
			raw.setLocation(segmented.getWidth() + 10, 0);
			// the spots of both channels in front of the light grey background, seen through the blue nucleus
			assertTrue("no red spot", waitFor(segmented, RED));
			assertTrue("no green spot", waitFor(segmented, GREEN));
			assertTrue("no nucleus", waitFor(segmented, BLUE));
			// the central XY plane of the raw stack, with the spots of both channels
			assertTrue("no red spot", waitFor(raw, RED));
			assertTrue("no green spot", waitFor(raw, GREEN));
			// Closed on the event thread. The empty task queued after the close must run within 10
			// s, or the program has stopped answering.
			SwingUtilities.invokeLater(() -> {
				segmented.dispose();
				raw.dispose();
			});
			FutureTask<Void> answer = new FutureTask<>(() -> null);
			SwingUtilities.invokeLater(answer);
			answer.get(10, TimeUnit.SECONDS);
		}
		// Gives exceptions from the closing time to reach the handler before the check.
		Thread.sleep(1000);
		assertEquals("uncaught exceptions", Collections.emptyList(), uncaught);
	}

	/** Waits up to 10 s for the window: UIController opens the views on a thread of its own. */
	private static Frame frame(String title) throws InterruptedException
	{
		for (int i = 0; i < 100; i++)
		{
			for (Frame frame : Frame.getFrames())
			{
				if (frame.isVisible() && title.equals(frame.getTitle()))
					return frame;
			}
			Thread.sleep(100);
		}
		// assertNotNull on null always fails, so the return is never reached.
		assertNotNull("no window " + title, null);
		return null;
	}

	/** Waits up to 10 s until the window shows a pixel that is mainly of colour k (RED, GREEN, BLUE). */
	private static boolean waitFor(Frame frame, int k) throws Exception
	{
		// Robot reads the real screen, so a display is needed.
		Robot robot = new Robot();
		for (int i = 0; i < 50; i++)
		{
			Thread.sleep(200);
			Rectangle r = new Rectangle(frame.getLocationOnScreen(), frame.getSize());
			BufferedImage image = robot.createScreenCapture(r);
			for (int y = 0; y < image.getHeight(); y++)
			{
				for (int x = 0; x < image.getWidth(); x++)
				{
					int c = image.getRGB(x, y);
					// Unpacks ARGB. For example, 0xFF2080C0 gives r 32, g 128, b 192.
					int[] v = { (c >> 16) & 255, (c >> 8) & 255, c & 255 };
					// Channel k must exceed 100 and beat the other two by more than 40. (150, 100,
					// 90) counts as red; (150, 120, 90) does not. The grey background, with equal
					// components, never counts.
					if (v[k] > 100 && v[k] > v[(k + 1) % 3] + 40 && v[k] > v[(k + 2) % 3] + 40)
						return true;
				}
			}
		}
		return false;
	}
}
