package gui;

import gui.SmartFish3DActionMap.ActionType;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Tool bar of the field window. Its buttons are bound to the actions of the controller's action
 * map, so their enabled state, label and icon follow what UIController sets on the actions.
 */
@SuppressWarnings("serial")
public class NucleusToolBarView extends JPanel
{
	/** Button groups, separated on the bar. */
	private static final ActionType[][] GROUPS = {
		{ ActionType.FIELD_CONFIGURATION, ActionType.ADD_CELL_FROM_FIELD, ActionType.PROCESS_ALL_CELLS },
		{ ActionType.SHOW_CELL, ActionType.PROCESS, ActionType.SAVE_TO_DATABASE, ActionType.DELETE_CELL },
		{ ActionType.SET_CHANNEL_THRESHOLD, ActionType.ADD_MANUAL_SPOT },
		{ ActionType.ACCEPT_OBJECT, ActionType.REJECT_OBJECT, ActionType.EXPORT }
	};

	public NucleusToolBarView(UIController uiController)
	{
		super(new BorderLayout());
		JToolBar toolBar = new JToolBar();
		// Not floatable, so the bar cannot be dragged out of the window.
		toolBar.setFloatable(false);
		SmartFish3DActionMap actions = uiController.getSmartFish3DActionMap();
		for (int g = 0; g < GROUPS.length; g++)
		{
			// Separators go between groups only, not before the first.
			if (g > 0)
				toolBar.addSeparator();
			for (ActionType type : GROUPS[g])
			{
				// The button is built from the action and stays bound to it.
				JButton button = toolBar.add(actions.get(type));
				// The label stays visible, beside the icon: the icons may be missing or mere placeholders.
				button.setHideActionText(false);
				button.setHorizontalTextPosition(SwingConstants.RIGHT);
				button.setVerticalTextPosition(SwingConstants.CENTER);
			}
		}
		add(toolBar, BorderLayout.CENTER);
	}
}
