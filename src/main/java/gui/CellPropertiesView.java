/*
 * Edits the user status and comment of the cell that owns the selection. Selection events and
 * changes or deletions of the shown cell call load through the Swing event thread. load refills
 * the combo box and text field from the cell's FishNucleusResult, or clears and disables them when
 * there is none. Edits stay in the widgets until getStatus and getComment are read.
 */
package gui;

import fish.FishConfig;
import fish.FishNucleusResult;
import fish.Nucleus;
import fish.NucleusEvent;
import fish.NucleusListener;
import fish.SelectionEvent;
import fish.SelectionListener;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * User status and comment of the cell that owns the selection, as its results hold them;
 * UIController.save reads the edited values with getStatus and getComment.
 */
@SuppressWarnings("serial")
public class CellPropertiesView extends JPanel
{
	/**
	 * These labels are the only choices offered, in this order, and each must be a name that
	 * FishNucleusResult.userStatusName2Id accepts.
	 */
	private static final String[] STATUS_LABELS = {
		FishNucleusResult.STATUS_GLOBAL_OK_LABEL, FishNucleusResult.STATUS_GLOBAL_UNRELIABLE_LABEL,
		FishNucleusResult.STATUS_GLOBAL_REJECTED_LABEL, FishNucleusResult.STATUS_GLOBAL_NOT_VALIDATED_LABEL
	};

	private final JComboBox<String> statusCombo = new JComboBox<String>(STATUS_LABELS);
	private final JTextField commentField = new JTextField();
	private final TitledBorder border = BorderFactory.createTitledBorder("Cell properties");
	private Nucleus nucleus;

	public CellPropertiesView(final FishConfig fishConfig, UIController uiController)
	{
		super(new BorderLayout(5, 5));
		setBorder(border);
		JPanel labels = new JPanel(new GridLayout(2, 1, 5, 5));
		labels.add(new JLabel("Status"));
		labels.add(new JLabel("Comment"));
		JPanel fields = new JPanel(new GridLayout(2, 1, 5, 5));
		fields.add(statusCombo);
		fields.add(commentField);
		add(labels, BorderLayout.WEST);
		add(fields, BorderLayout.CENTER);
		// Starts with no cell, so the fields begin disabled under the generic title.
		load(null);

		fishConfig.addSelectionListener(new SelectionListener()
		{
			public void selectionChanged(final SelectionEvent ev)
			{
				later(ev.getParentNucleus());
			}
		});
		fishConfig.addNucleusListener(new NucleusListener()
		{
			public void nucleusChanged(NucleusEvent ev)
			{
				// Log events are skipped because they do not alter the results. Any other change
				// to the shown cell reloads it, and a deletion resets the panel.
				if (ev.getType() != NucleusEvent.Type.CELL_LOG_EVENT && ev.getNucleus() != null && ev.getNucleus().equals(nucleus))
					later(ev.getType() == NucleusEvent.Type.DELETE ? null : ev.getNucleus());
			}
		});
	}

	/** The comment typed for the cell, never null. */
	public String getComment()
	{
		String comment = commentField.getText();
		return comment == null ? "" : comment;
	}

	/** The user status id chosen for the cell (FishNucleusResult.STATUS_GLOBAL_*). */
	public int getStatus()
	{
		Object label = statusCombo.getSelectedItem();
		// With nothing selected, the status falls back to the not-validated id.
		return label == null ? FishNucleusResult.STATUS_GLOBAL_NOT_VALIDATED : FishNucleusResult.userStatusName2Id(label.toString());
	}

	private void later(final Nucleus shown)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				load(shown);
			}
		});
	}

	private FishNucleusResult result()
	{
		return nucleus == null ? null : nucleus.getFishNucleusResult();
	}

	/** Fills the fields from the results of a cell; they are disabled when it has none. */
	private void load(Nucleus shown)
	{
		// Switching cells overwrites the fields, so unsaved edits for the previous cell are lost.
		nucleus = shown;
		FishNucleusResult result = result();
		border.setTitle(shown == null ? "Cell properties" : "Cell " + shown.getName() + " properties");
		String status = result == null ? "" : FishNucleusResult.userStatusId2Name(result.getUserStatus());
		// A status outside the four labels, including the empty string used when there are no
		// results, is shown as not validated.
		statusCombo.setSelectedItem(Arrays.asList(STATUS_LABELS).contains(status) ? status
			: FishNucleusResult.STATUS_GLOBAL_NOT_VALIDATED_LABEL);
		commentField.setText(result == null || result.getComment() == null ? "" : result.getComment());
		// When disabled, the widgets still hold the not-validated label and an empty comment,
		// which the getters then return.
		statusCombo.setEnabled(result != null);
		commentField.setEnabled(result != null);
		// The repaint is needed because changing the border title does not redraw the panel by
		// itself.
		repaint();
	}
}
