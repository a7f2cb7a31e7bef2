package gui;

import fish.FishConfig;
import fish.Nucleus;
import fish.NucleusEvent;
import fish.NucleusListener;
import fish.SelectionEvent;
import fish.SelectionListener;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Processing log of the cell that owns the selection: the cell's log file, read again (only its
 * new part) when the cell logs something.
 */
@SuppressWarnings("serial")
public class CellListLogView extends JPanel
{
	private final JTextArea textArea = new JTextArea();
	/** Coalesces the log events of a busy cell into one read every half second. */
	private final Timer refreshTimer;
	private Nucleus nucleus;
	/** Bytes of the log file already shown. */
	private long shownLength;

	public CellListLogView(FishConfig fishConfig)
	{
		super(new BorderLayout());
		textArea.setEditable(false);
		textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
		add(new JScrollPane(textArea), BorderLayout.CENTER);
		refreshTimer = new Timer(500, new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				readNewLines();
			}
		});
		refreshTimer.setRepeats(false);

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
						if (ev.getNucleus() == null || !ev.getNucleus().equals(nucleus))
							return;
						if (ev.getType() == NucleusEvent.Type.DELETE)
							show(null);
						else if (ev.getType() == NucleusEvent.Type.CELL_LOG_EVENT && !refreshTimer.isRunning())
							refreshTimer.start();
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
				if (shown == null ? nucleus != null : !shown.equals(nucleus))
					show(shown);
			}
		});
	}

	private void show(Nucleus shown)
	{
		nucleus = shown;
		shownLength = 0;
		textArea.setText("");
		readNewLines();
	}

	/** Appends what was written to the log file since the last read (all of it if it shrank). */
	private void readNewLines()
	{
		if (nucleus == null)
			return;
		File file = new File(nucleus.getAbolutePath() + FishConfig.FILESEP + nucleus.getName() + ".log");
		if (!file.exists())
			return;
		try (RandomAccessFile in = new RandomAccessFile(file, "r"))
		{
			long length = in.length();
			if (length < shownLength)
			{
				shownLength = 0;
				textArea.setText("");
			}
			if (length == shownLength)
				return;
			byte[] bytes = new byte[(int) (length - shownLength)];
			in.seek(shownLength);
			in.readFully(bytes);
			shownLength = length;
			textArea.append(new String(bytes));
			textArea.setCaretPosition(textArea.getDocument().getLength());
		}
		catch (IOException e)
		{
			textArea.append("Cannot read " + file + ": " + e.getMessage() + "\n");
		}
	}
}
