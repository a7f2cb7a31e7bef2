package gui;

import fish.Channel;

import ij.ImagePlus;
import ij.gui.Roi;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Modal dialog drawing a ROI on an image stack with the ImageJ ROI tools. In 2D one ROI is
 * edited; in 3D each slice keeps its own ROI while scrolling. When a mask mode is given, the user
 * also chooses between inclusion and exclusion. Closing the window counts as Cancel.
 */
public class RoiEditor extends JDialog implements ActionListener, ImageStackPanel.PanelRebuiltListener
{
	private static final long serialVersionUID = 1L;

	public enum Choice {OK, CANCEL};

	private Choice choice = Choice.CANCEL;

	private RoiStackPanel roiStackPanel;

	/** One ROI per slice (index z-1) in 3D mode, null in 2D mode. */
	private Roi[] roi3D;

	private Roi roi2D;

	private int currentSlice = 1;

	private Channel.ChannelRoiMode channelRoiMode;

	private JRadioButton inclusionButton, exclusionButton;

	/**
	 * 2D editor.
	 * 
	 * @param imp image to draw on
	 * @param existing2D ROI shown at start, or null
	 * @param flag unused
	 * @param unused only tells this constructor from the 3D one
	 * @param mode mask mode to choose, or null for no choice
	 */
	public RoiEditor(ImagePlus imp, Roi existing2D, boolean flag, String unused, Channel.ChannelRoiMode mode)
	{
		build(imp, mode, null);
		if (existing2D != null)
		{
			// A clone, so edits in the dialog leave the caller's ROI unchanged.
			roiStackPanel.getImagePlus().setRoi((Roi) existing2D.clone());
		}
	}

	/**
	 * 3D editor, one ROI per slice.
	 * 
	 * @param imp image to draw on
	 * @param existing3D ROIs shown at start (index z-1, null entries allowed), or null
	 * @param flag unused
	 * @param mode mask mode to choose, or null for no choice
	 */
	public RoiEditor(ImagePlus imp, Roi[] existing3D, boolean flag, Channel.ChannelRoiMode mode)
	{
		// One slot per slice: a longer existing array is cut and a shorter one leaves nulls.
		Roi[] rois = new Roi[imp.getStackSize()];
		for (int i = 0; existing3D != null && i < Math.min(rois.length, existing3D.length); i++)
		{
			rois[i] = (existing3D[i] == null) ? null : (Roi) existing3D[i].clone();
		}
		build(imp, mode, rois);
		// Shows the stored ROI of the slice displayed at start.
		roiStackPanel.restoreSliceRoi();
	}

	private void build(ImagePlus imp, Channel.ChannelRoiMode mode, Roi[] rois)
	{
		this.channelRoiMode = mode;
		this.roi3D = rois;
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		// Closing goes through close(CANCEL), which keeps the ROIs before disposing.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				close(Choice.CANCEL);
			}
		});

		JPanel northPanel = new JPanel(new BorderLayout());
		if (rois != null)
		{
			northPanel.add(new JLabel("Draw one ROI per slice, then move to the next slice with the scroll bar"), BorderLayout.NORTH);
		}
		if (mode != null)
		{
			inclusionButton = new JRadioButton("Inclusion (keep inside)", mode == Channel.ChannelRoiMode.INCLUSION_MODE);
			exclusionButton = new JRadioButton("Exclusion (remove inside)", mode == Channel.ChannelRoiMode.EXCLUSION_MODE);
			ButtonGroup group = new ButtonGroup();
			group.add(inclusionButton);
			group.add(exclusionButton);
			JPanel modePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			modePanel.setBorder(BorderFactory.createTitledBorder("Mask mode"));
			modePanel.add(inclusionButton);
			modePanel.add(exclusionButton);
			northPanel.add(modePanel, BorderLayout.SOUTH);
		}
		add(northPanel, BorderLayout.NORTH);

		roiStackPanel = new RoiStackPanel(imp);
		roiStackPanel.addPanelRebuiltListener(this);
		add(roiStackPanel, BorderLayout.CENTER);

		JButton okButton = new JButton("OK");
		okButton.setActionCommand(Choice.OK.toString());
		okButton.addActionListener(this);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand(Choice.CANCEL.toString());
		cancelButton.addActionListener(this);
		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPane.add(cancelButton);
		buttonPane.add(okButton);
		add(buttonPane, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}

	public void actionPerformed(ActionEvent e)
	{
		close(Choice.valueOf(e.getActionCommand()));
	}

	/** Keeps the results, then closes the dialog and releases the image panel. */
	private void close(Choice exitChoice)
	{
		// After the first close the panel is gone, so later calls do nothing and the first choice
		// stands.
		if (roiStackPanel == null)
		{
			return;
		}
		choice = exitChoice;
		ImagePlus imagePlus = roiStackPanel.getImagePlus();
		// The slice on screen is stored before reading, or roi3D would miss the last edit.
		roiStackPanel.storeSliceRoi();
		// Read even in 3D mode; Cancel keeps the ROIs too, and the caller decides by
		// getExitOption.
		roi2D = imagePlus.getRoi();
		currentSlice = imagePlus.getCurrentSlice();
		if (channelRoiMode != null)
		{
			// The buttons exist only when a mode was given.
			channelRoiMode = exclusionButton.isSelected() ? Channel.ChannelRoiMode.EXCLUSION_MODE : Channel.ChannelRoiMode.INCLUSION_MODE;
		}
		dispose();
		roiStackPanel.freeMemory();
		roiStackPanel = null;
	}

	public void panelRebuilt(EventObject e)
	{
		// The rebuilt panel may need a different size.
		pack();
	}

	/**
	 * OK or CANCEL, never null; CANCEL until OK is pressed.
	 */
	public Choice getExitOption()
	{
		return choice;
	}

	/**
	 * The ROI drawn on the slice shown at close (a PointRoi for a seed), or null.
	 */
	public Roi getRoi2D()
	{
		return roi2D;
	}

	/**
	 * The per-slice ROIs, index z-1, null where a slice has none; null for a 2D editor.
	 */
	public Roi[] getRoi3D()
	{
		return roi3D;
	}

	/**
	 * The ImageJ slice number (1-based) shown at close: FishImage3D.segmentationFromSeed passes
	 * the seed z to findMaximum, which reads slices 1..sizez.
	 */
	public int getCurrentSlice()
	{
		return currentSlice;
	}

	/**
	 * The mask mode chosen, or null when no mode was given.
	 */
	public Channel.ChannelRoiMode getChannelRoiMode()
	{
		return channelRoiMode;
	}

	/**
	 * Image panel with the ROI tools that, in 3D mode, saves the ROI of the slice it leaves and
	 * shows the ROI of the slice it reaches.
	 */
	private class RoiStackPanel extends ImageStackPanel
	{
		private static final long serialVersionUID = 1L;

		RoiStackPanel(ImagePlus imp)
		{
			super(imp, ImageStackPanel.TOOLBAR_ALL);
		}

		@Override
		public void adjustmentValueChanged(AdjustmentEvent e)
		{
			// The ROI is saved for the slice being left, then the slice reached gets its own.
			storeSliceRoi();
			super.adjustmentValueChanged(e);
			restoreSliceRoi();
		}

		void storeSliceRoi()
		{
			if (roi3D != null)
			{
				// ImageJ slices are 1-based: slice 1 uses roi3D[0].
				roi3D[getImagePlus().getCurrentSlice() - 1] = getImagePlus().getRoi();
			}
		}

		void restoreSliceRoi()
		{
			if (roi3D != null)
			{
				Roi roi = roi3D[getImagePlus().getCurrentSlice() - 1];
				if (roi != null)
				{
					getImagePlus().setRoi(roi);
				}
				else
				{
					// Cleared so the ROI of the previous slice does not stay on a slice that has
					// none.
					getImagePlus().deleteRoi();
				}
				refreshPanel();
			}
		}
	}
}
