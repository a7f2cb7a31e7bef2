/*
 * Shows the log file of the cell that owns the current selection, read as a whole from its
 * directory as name.log. Selection events and nucleus events are both posted to the Swing event
 * thread. There the nucleus field is read and set and the text is replaced, so updates apply in
 * arrival order.
 */
package gui;

import fish.FishConfig;
import fish.Nucleus;
import fish.NucleusEvent;
import fish.NucleusListener;
import fish.SelectionEvent;
import fish.SelectionListener;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Processing log of the cell that owns the selection: the cell's log file, read again when the
 * cell logs something.
 */
@SuppressWarnings("serial")
public class CellListLogView extends JPanel
{
	private final JTextArea textArea = new JTextArea();
	private Nucleus nucleus;

	public CellListLogView(FishConfig fishConfig)
	{
		super(new BorderLayout());
		textArea.setEditable(false);
		textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
		add(new JScrollPane(textArea), BorderLayout.CENTER);

		fishConfig.addSelectionListener(new SelectionListener()
		{
			public void selectionChanged(SelectionEvent ev)
			{
				later(ev.getParentNucleus());
			}
		});
		fishConfig.addNucleusListener(new NucleusListener()
		{
			public void nucleusChanged(final NucleusEvent ev)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						// Events about other cells are ignored. A deletion clears the view and a
						// new log entry rereads the whole file.
						if (ev.getNucleus() == null || !ev.getNucleus().equals(nucleus))
							return;
						if (ev.getType() == NucleusEvent.Type.DELETE)
							show(null);
						else if (ev.getType() == NucleusEvent.Type.CELL_LOG_EVENT)
							show(nucleus);
					}
				});
			}
		});
	}

	private void later(final Nucleus shown)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// The file is reloaded only when the owning cell changes, so moving the selection
				// within one cell does not reread it.
				if (shown == null ? nucleus != null : !shown.equals(nucleus))
					show(shown);
			}
		});
	}

	/** Shows the whole log file of the cell. */
	private void show(Nucleus shown)
	{
		nucleus = shown;
		textArea.setText("");
		if (nucleus == null)
			return;
		File file = new File(nucleus.getAbsolutePath() + FishConfig.FILESEP + nucleus.getName() + ".log");
		// A cell that has logged nothing yet shows an empty area.
		if (!file.exists())
			return;
		try
		{
			// The bytes are decoded with the platform default charset.
			textArea.setText(new String(Files.readAllBytes(file.toPath())));
			// Placing the caret at the end scrolls to the newest lines.
			textArea.setCaretPosition(textArea.getDocument().getLength());
		}
		catch (IOException e)
		{
			textArea.setText("Cannot read " + file + ": " + e.getMessage() + "\n");
		}
	}
}
