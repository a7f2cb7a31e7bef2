package gui;

import fish.Channel;
import fish.FishConfig;
import fish.Nucleus;
import fish.NucleusEvent;
import fish.NucleusListener;
import fish.SelectionEvent;
import fish.SelectionListener;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;

import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import msv.MSV;
import view.MSVImagePlus;

/**
 * Images of the displayed cell in a grid viewer, one row per channel (row = channel index).
 * A processed cell shows its segmented image in column 0 and its raw image in column 1; an
 * unprocessed cell shows its raw image in column 0. The raw image carries the channel mask.
 */
@SuppressWarnings("serial")
public class SegmentedImagesView extends JPanel
{
	private final FishConfig fishConfig;
	private final MSV msv = new MSV();
	/** Cell whose images are in the grid, or null. */
	private volatile Nucleus shown;
	/** Incremented by each show request, so a slow load cannot replace a newer one. */
	private volatile int request;

	public SegmentedImagesView(final FishConfig fishConfig)
	{
		super(new BorderLayout());
		this.fishConfig = fishConfig;
		msv.setCheckBoxVisible(false);
		add(new JScrollPane(msv.getPanel()), BorderLayout.CENTER);

		fishConfig.addNucleusListener(new NucleusListener()
		{
			public void nucleusChanged(NucleusEvent ev)
			{
				final Nucleus nucleus = ev.getNucleus();
				// Only events of the cell on screen matter.
				if (nucleus == null || !nucleus.equals(shown))
					return;
				switch (ev.getType())
				{
					case DELETE:
						showNothing();
						break;
					case END_PROCESSING:
					case END_OBJECTS_EDITION:
					case CHANNEL_RESET:
					case CHANNEL_ROI_CHANGED:
						// reload on a thread of its own: the firing thread holds the FishConfig lock
						new Thread(new Runnable()
						{
							public void run()
							{
								showNucleus(nucleus);
							}
						}, "Reloading images of " + nucleus).start();
						break;
					default:
						break;
				}
			}
		});
		fishConfig.addSelectionListener(new SelectionListener()
		{
			public void selectionChanged(SelectionEvent ev)
			{
				// Another view cleared the displayed cell.
				if (shown != null && fishConfig.getDisplayedNucleus() == null)
					showNothing();
			}
		});
	}

	/**
	 * Loads the images of a cell (on the calling thread, normally a worker) and puts them in the
	 * grid on the event dispatch thread; the cell becomes the displayed nucleus of the field.
	 */
	public void showNucleus(final Nucleus nucleus)
	{
		// The ticket is taken before loading, so a request started meanwhile wins even if this one
		// finishes last.
		final int ticket = nextRequest();
		final boolean processed = nucleus.isProcessed();
		final ArrayList<Channel> channels = new ArrayList<Channel>(nucleus.getChannels().values());
		Collections.sort(channels);
		final int n = channels.size();
		final ImageStack[] segmented = new ImageStack[n];
		final ImageStack[] raw = new ImageStack[n];
		final Object[] masks = new Object[n];
		final boolean[] exclusion = new boolean[n];
		for (int i = 0; i < n; i++)
		{
			Channel channel = channels.get(i);
			try
			{
				// A missing raw image leaves its row empty instead of stopping the other channels.
				raw[i] = channel.getRawImage();
			}
			catch (Exception e)
			{
				System.err.println("No raw image for channel " + channel.getName() + " of cell " + nucleus.getName());
			}
			if (processed)
			{
				ImagePlus imagePlus = channel.getSegmentedImagePlus();
				segmented[i] = imagePlus == null ? null : imagePlus.getStack();
			}
			// A 2D mask is a Roi and a 3D one a Roi[]; the two are told apart when drawing.
			masks[i] = channel.getResultantRoi();
			exclusion[i] = channel.getResultantRoiMode() == Channel.ChannelRoiMode.EXCLUSION_MODE;
		}
		onEdt(new Runnable()
		{
			public void run()
			{
				// A newer request has been made; this result is dropped.
				if (ticket != request)
					return;
				msv.removeAll();
				int col = processed ? 1 : 0;
				for (int i = 0; i < n; i++)
				{
					Channel channel = channels.get(i);
					if (segmented[i] != null)
						msv.addImageStack(segmented[i], 0, channel.getIndex(), channel.getName() + " segmented");
					if (raw[i] != null)
					{
						msv.addImageStack(raw[i], col, channel.getIndex(), channel.getName());
						MSVImagePlus imagePlus = (MSVImagePlus) msv.getImagePlus(col, channel.getIndex());
						imagePlus.setExclusionRoi(exclusion[i]);
						imagePlus.setPersistentRoi2D(masks[i] instanceof Roi ? (Roi) masks[i] : null);
						imagePlus.setPersistentRoi3D(masks[i] instanceof Roi[] ? (Roi[]) masks[i] : null);
						imagePlus.updateAndDraw();
					}
				}
				// The cell becomes displayed only once its images are in the grid.
				shown = nucleus;
				fishConfig.setDisplayedNucleus(nucleus);
				revalidate();
				repaint();
			}
		});
	}

	/** Empties the grid; no cell is displayed afterwards. */
	public void showNothing()
	{
		final int ticket = nextRequest();
		// Set at once, even off the event dispatch thread, so events stop reloading the old cell.
		shown = null;
		fishConfig.setDisplayedNucleus(null);
		Runnable clear = new Runnable()
		{
			public void run()
			{
				if (ticket != request)
					return;
				msv.removeAll();
				revalidate();
				repaint();
			}
		};
		// On the event dispatch thread the grid is empty when this returns.
		if (SwingUtilities.isEventDispatchThread())
			clear.run();
		else
			SwingUtilities.invokeLater(clear);
	}

	/** The grid viewer; UIController redraws channel masks through getImagePlus(col, row). */
	public MSV getMsvPanel()
	{
		return msv;
	}

	private synchronized int nextRequest()
	{
		// Synchronized because ++ on a volatile field is not atomic; two threads could get the
		// same ticket.
		return ++request;
	}

	/** Runs on the event dispatch thread and waits for it (a modal progress dialog keeps it pumping). */
	private static void onEdt(Runnable runnable)
	{
		// invokeAndWait cannot be called from the event dispatch thread, so the task runs directly
		// there.
		if (SwingUtilities.isEventDispatchThread())
		{
			runnable.run();
			return;
		}
		try
		{
			SwingUtilities.invokeAndWait(runnable);
		}
		catch (InterruptedException e)
		{
			// The interrupt is restored; the task may still run later.
			Thread.currentThread().interrupt();
		}
		catch (InvocationTargetException e)
		{
			// A failure inside the task is rethrown on the calling thread.
			throw new RuntimeException(e.getCause());
		}
	}
}
