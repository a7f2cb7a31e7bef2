package gui;

import fish.SmartFish3DApplication;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Status bar of the field window: a gauge of the memory used by the program, in MB out of the
 * maximum heap.
 */
@SuppressWarnings("serial")
public class StatusBar extends JPanel
{
	private final JProgressBar memoryBar;
	private final int maxMb;

	public StatusBar(SmartFish3DApplication application)
	{
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
		// This is the maximum heap in MB, clamped to Integer.MAX_VALUE so the cast cannot wrap to
		// a negative bar maximum.
		maxMb = (int) Math.min(Integer.MAX_VALUE, SmartFish3DApplication.getMaxMemory() / SmartFish3DApplication.oneMo);
		memoryBar = new JProgressBar(0, maxMb);
		memoryBar.setStringPainted(true);
		// The width is fixed at 180 px; the height stays the look and feel's own.
		memoryBar.setPreferredSize(new Dimension(180, memoryBar.getPreferredSize().height));
		add(memoryBar, BorderLayout.EAST);
		setMemoryValue((int) (SmartFish3DApplication.currentMemory() / SmartFish3DApplication.oneMo));
	}

	/** Shows the used memory in MB. */
	public void setMemoryValue(final int value)
	{
		Runnable update = new Runnable()
		{
			public void run()
			{
				memoryBar.setValue(value);
				memoryBar.setString(value + " / " + maxMb + " MB");
			}
		};
		// setMemoryValue may be called from any thread; the bar only changes on the event thread.
		if (SwingUtilities.isEventDispatchThread())
			update.run();
		else
			SwingUtilities.invokeLater(update);
	}

	/** The tool tip also goes on the gauge, which covers the bar. */
	@Override
	public void setToolTipText(String text)
	{
		super.setToolTipText(text);
		// memoryBar is null while the superclass constructor runs, before the field is assigned.
		if (memoryBar != null)
			memoryBar.setToolTipText(text);
	}
}
