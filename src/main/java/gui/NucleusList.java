package gui;

import fish.FishConfig;
import fish.Nucleus;
import fish.NucleusEvent;
import fish.NucleusListener;

import ij.ImagePlus;
import ij.gui.Roi;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * List of the cells of a field. Selecting a cell shows its cut ROI on the field image. The list
 * follows cells added and deleted while it is displayed.
 */
public class NucleusList extends JPanel implements NucleusListener, ListSelectionListener
{
	private static final long serialVersionUID = 1L;

	private FishConfig fishConfig;

	private ImageStackPanel imageStackPanel;

	private DefaultListModel<Nucleus> model = new DefaultListModel<Nucleus>();

	private JList<Nucleus> list = new JList<Nucleus>(model);

	/** True while the list is refilled, so that the image ROI is left alone. */
	private boolean rebuilding = false;

	public NucleusList(FishConfig fishConfig, ImageStackPanel imageStackPanel)
	{
		super(new BorderLayout());
		this.fishConfig = fishConfig;
		this.imageStackPanel = imageStackPanel;
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(this);
		setBorder(BorderFactory.createTitledBorder("Cells"));
		add(new JScrollPane(list), BorderLayout.CENTER);
		// Filled once here; addNotify refills it when shown.
		rebuild();
	}

	/** Listens to the field only while displayed. */
	@Override
	public void addNotify()
	{
		super.addNotify();
		// Registered only while displayed, so a hidden list holds no listener on the field.
		fishConfig.addNucleusListener(this);
		// Refills, because changes made while hidden were not heard.
		rebuild();
	}

	@Override
	public void removeNotify()
	{
		fishConfig.removeNucleusListener(this);
		super.removeNotify();
	}

	public void nucleusChanged(NucleusEvent nucleusEvent)
	{
		NucleusEvent.Type type = nucleusEvent.getType();
		// Only additions and deletions change the list's content; other events are ignored.
		if (type == NucleusEvent.Type.ADD || type == NucleusEvent.Type.DELETE)
		{
			// Events may come from any thread; the model is changed only on the event thread.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					rebuild();
				}
			});
		}
	}

	/** Refills the list from the field, keeping the selection when the cell still exists. */
	private void rebuild()
	{
		// Read before clear, which drops the selection.
		Nucleus selected = list.getSelectedValue();
		rebuilding = true;
		try
		{
			model.clear();
			for (Nucleus nucleus : fishConfig.getNucleusList())
			{
				model.addElement(nucleus);
			}
			if (selected != null)
			{
				// Does nothing when the cell is gone, so the selection is lost. The selection
				// event it fires is ignored through rebuilding.
				list.setSelectedValue(selected, true);
			}
		}
		finally
		{
			// Reset even when reading the cell list throws, or later selections would never reach
			// the image.
			rebuilding = false;
		}
	}

	public void valueChanged(ListSelectionEvent e)
	{
		Nucleus nucleus = list.getSelectedValue();
		// Adjusting events are skipped, so only the settled selection updates the image.
		if (rebuilding || e.getValueIsAdjusting() || nucleus == null)
		{
			return;
		}
		// GUIFish lists its cells without a field image panel
		ImagePlus imagePlus = imageStackPanel == null ? null : imageStackPanel.getImagePlus();
		if (imagePlus != null)
		{
			Roi roi = nucleus.getRoi();
			if (roi != null)
			{
				// A copy, so that editing the selection does not change the cell's ROI
				imagePlus.setRoi((Roi) roi.clone());
			}
			else
			{
				imagePlus.deleteRoi();
			}
			imageStackPanel.refreshPanel();
		}
	}

	/**
	 * The selected cell, or null.
	 */
	public Nucleus getSelectedNucleus()
	{
		return list.getSelectedValue();
	}

	/**
	 * Removes a cell from the list; may be called from any thread.
	 */
	public void removeItem(final Nucleus nucleus)
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// Runs again on the event thread, where the check above passes.
					removeItem(nucleus);
				}
			});
			return;
		}
		// Removes the first equal element; a cell not in the list is ignored.
		model.removeElement(nucleus);
	}
}
