/*
 * Shows a modal dialog with one radio button per process type and records whether OK or Cancel
 * closed it. The caller makes it visible, which blocks until a button or the window close disposes
 * it, then reads getExitOption and getProcessType. Buttons follow the order of
 * ProcessType.values(), and getProcessType relies on that order to map the selected index back to
 * a type.
 */
package gui;

import fish.FishNucleusResult.ProcessType;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Modal dialog choosing how a cell, a channel or a manual object is processed. Closing the window
 * counts as Cancel. For a manual object, measuring only makes no sense and is disabled.
 */
public class ProcessTypeDialog extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;

	public enum Choice {OK, CANCEL};

	private Choice choice = Choice.CANCEL;

	private JRadioButton[] typeButtons;

	public ProcessTypeDialog(String title, String message, ProcessType initial, boolean manualObject)
	{
		setTitle(title);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// A missing initial type, or measure-only for a manual object where that button is
		// disabled, falls back to detect and measure, so an enabled button starts selected.
		if (initial == null || (manualObject && initial == ProcessType.MEASURE_ONLY))
		{
			initial = ProcessType.DETECT_AND_MEASURE;
		}

		ProcessType[] types = ProcessType.values();
		typeButtons = new JRadioButton[types.length];
		ButtonGroup group = new ButtonGroup();
		JPanel radioPanel = new JPanel(new GridLayout(0, 1));
		radioPanel.setBorder(BorderFactory.createTitledBorder("Process type"));
		for (int i = 0; i < types.length; i++)
		{
			// Label from the constant name; for example DETECT_AND_MEASURE becomes "Detect and
			// measure".
			String name = types[i].toString().toLowerCase().replace('_', ' ');
			typeButtons[i] = new JRadioButton(Character.toUpperCase(name.charAt(0)) + name.substring(1));
			typeButtons[i].setSelected(types[i] == initial);
			typeButtons[i].setEnabled(!(manualObject && types[i] == ProcessType.MEASURE_ONLY));
			group.add(typeButtons[i]);
			radioPanel.add(typeButtons[i]);
		}

		JLabel messageLabel = new JLabel(message);
		messageLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JButton okButton = new JButton("OK");
		// Action commands are the Choice names, so actionPerformed turns them back with valueOf.
		okButton.setActionCommand(Choice.OK.toString());
		okButton.addActionListener(this);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand(Choice.CANCEL.toString());
		cancelButton.addActionListener(this);
		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPane.add(cancelButton);
		buttonPane.add(okButton);
		// Pressing Enter triggers OK.
		getRootPane().setDefaultButton(okButton);

		add(messageLabel, BorderLayout.NORTH);
		add(radioPanel, BorderLayout.CENTER);
		add(buttonPane, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}

	public void actionPerformed(ActionEvent e)
	{
		choice = Choice.valueOf(e.getActionCommand());
		dispose();
	}

	/**
	 * OK or CANCEL; CANCEL until OK is pressed.
	 */
	public Choice getExitOption()
	{
		return choice;
	}

	/**
	 * The selected process type, never null.
	 */
	public ProcessType getProcessType()
	{
		for (int i = 0; i < typeButtons.length; i++)
		{
			if (typeButtons[i].isSelected())
			{
				return ProcessType.values()[i];
			}
		}
		// Fallback for when no button is selected.
		return ProcessType.DETECT_AND_MEASURE;
	}
}
