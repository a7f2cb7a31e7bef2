/*
 * Builds the window's Swing action map from the ActionType enum and, when an application is
 * present, ten entries that reopen recent fields. Each enum action forwards to perform, which
 * reads the field's selected node at click time, narrows it to a Nucleus, Channel or FishObject,
 * and calls the matching UIController method; most actions do nothing when the node has the wrong
 * type. The put/get overrides turn enum keys into their names, so callers may use either form. The
 * setters change enabled state, label, tool tip or icon on the event dispatch thread.
 */
package gui;

import fish.Channel;
import fish.FishObject;
import fish.Nucleus;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

import tools.MiscFactory;

/**
 * Action map of a field window: one action per {@link ActionType}, each calling its UIController
 * method on the selected node, plus the actions "recent0".."recent9" that reopen recent fields.
 * An ActionType key is always stored and looked up as its name, so enum and String keys meet.
 */
@SuppressWarnings("serial")
public class SmartFish3DActionMap extends ActionMap
{
	/**
	 * Every action of the window, with its initial label, icon and enabled state.
	 */
	public enum ActionType
	{
		NEW_FIELD("New field...", null, true),
		OPEN_FIELD("Open field...", "open.png", true),
		CLOSE_FIELD("Close field", "close.png", true),
		SHOW_FIELD_OUTLINE("Show field outline", null, false),
		PREFERENCES("Preferences...", "preferences.gif", true),
		SHOW_DATABASE_BROWSER("Database browser", null, true),
		FIELD_CONFIGURATION("Configuration", "field-configuration.png", false),
		CUT("Cut", "CUT.png", true),
		COPY("Copy", "COPY.png", true),
		PASTE("Paste", "PASTE.png", true),
		ADD_CELL_FROM_FIELD("Add cells", "add.png", false),
		PROCESS("Process", "run.png", false),
		PROCESS_ALL_CELLS("Process all cells", null, false),
		SAVE_TO_DATABASE("Save to database", null, false),
		ZCUT_CELL("Cut cell slices", "cut.png", false),
		DELETE_CELL("Delete cell", "delete16.gif", false),
		SHOW_CELL("Show cell", null, false),
		SHOW_IN_WINDOW("Show in window", null, false),
		OPEN_IN_EXPLORER("Open folder", "open.png", false),
		SHOW_3D_REBUILD_VIEW("3D view", null, false),
		SHOW_3D_PROJ_VIEW("3D projection", null, false),
		SET_CHANNEL_THRESHOLD("Set threshold", "yin-yang.png", false),
		ADD_MANUAL_SPOT("Add manual spot", "point-tool.png", false),
		ADD_3D_MANUAL_SPOT("Add manual 3D object", "polygon-roi.png", false),
		SET_2D_ROI("Set 2D mask", "rectangle-roi.png", false),
		SET_3D_ROI("Set per slice mask", "free-roi.png", false),
		REMOVE_CHANNEL_ROI("Remove mask", "remove.png", false),
		RESET("Reset", null, false),
		ACCEPT_OBJECT("Accept object", null, false),
		REJECT_OBJECT("Reject object", null, false),
		EXPORT("Export object", null, false),
		ABOUT("About", null, true),
		SHOW_CHANGELOG("Change log", null, true);

		/**
		 * Initial text of the action; the icon field holds a file name under "images/" or null for
		 * no icon, and enabled is the action's starting state.
		 */
		private final String label;
		private final String icon;
		private final boolean enabled;

		ActionType(String label, String icon, boolean enabled)
		{
			this.label = label;
			this.icon = icon;
			this.enabled = enabled;
		}
	}

	/** Number of recent field actions, keyed "recent0".."recent9". */
	private static final int RECENT_COUNT = 10;

	/**
	 * Receives every action; when its application is null, no recent entries are created.
	 */
	private final UIController uiController;

	public SmartFish3DActionMap(UIController uiController)
	{
		this.uiController = uiController;
		// Each constant gets its own action, and the anonymous subclass captures type, so one
		// switch in perform serves all of them.
		for (final ActionType type : ActionType.values())
		{
			// Constants without an icon file get a null icon; the others are loaded from the
			// images folder.
			Icon icon = type.icon == null ? null : MiscFactory.createImageIcon("images/" + type.icon);
			// Goes through the overridden put, so the entry is stored under the constant's name.
			put(type, new ButtonAction(type.label, icon, type.enabled)
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					perform(type);
				}
			});
		}
		// Without an application there are no user preferences to read, so no "recentN" keys are
		// added at all.
		if (uiController.getApplication() != null)
		{
			for (int i = 0; i < RECENT_COUNT; i++)
			{
				// The path is captured per iteration, so each entry reopens the file it was built
				// with, even if the preferences change later.
				final String path = uiController.getApplication().getUserPreferences().getRecent(i);
				// A null or empty slot gets an empty label and starts disabled; for example, slot
				// 3 with no stored path gives a blank, disabled "recent3".
				put("recent" + i, new ButtonAction(path == null ? "" : path, null, path != null && !path.equals(""))
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						SmartFish3DActionMap.this.uiController.open(path);
					}
				});
			}
		}
	}

	/**
	 * Runs the UIController method of an action on the node selected in the field.
	 */
	private void perform(ActionType type)
	{
		// The node is read when the action fires, not when it was built, so actions follow the
		// current selection; the node may be null.
		Object node = uiController.getFishConfig().getSelectedNode();
		// Each narrowed variable is null unless the node has that type, so each case below tests
		// only the variable it needs.
		Nucleus nucleus = node instanceof Nucleus ? (Nucleus) node : null;
		Channel channel = node instanceof Channel ? (Channel) node : null;
		FishObject object = node instanceof FishObject ? (FishObject) node : null;
		switch (type)
		{
			case NEW_FIELD: uiController.newFishConfig(); break;
			case OPEN_FIELD: uiController.open(null); break;
			case CLOSE_FIELD: uiController.close(); break;
			case SHOW_FIELD_OUTLINE: uiController.showFieldOutline(); break;
			case PREFERENCES: uiController.editPreferences(); break;
			case SHOW_DATABASE_BROWSER: uiController.showDatabaseBrowser(); break;
			case FIELD_CONFIGURATION: uiController.showFieldConfiguration(); break;
			case ADD_CELL_FROM_FIELD: uiController.showCellCutterDialog(); break;
			case PROCESS_ALL_CELLS: uiController.processAllNucleus(); break;
			case SHOW_IN_WINDOW: if (node != null) uiController.showInWindow(node); break;
			case OPEN_IN_EXPLORER: if (node != null) uiController.openInExplorer(node); break;
			case ABOUT: uiController.about(); break;
			case SHOW_CHANGELOG: uiController.showChangeLog(); break;
			// The selection's parent nucleus is checked first; while it is processing, the same
			// action cancels it instead, so a channel selected inside a running cell cancels
			// rather than starts.
			case PROCESS:
				Nucleus cell = uiController.getFishConfig().getSelectedNodeParentNucleus();
				if (cell != null && cell.getRuntimeStatus() == Nucleus.Status.PROCESSING)
					uiController.cancelNucleusProcessing(cell);
				else if (nucleus != null)
					uiController.processNucleus(nucleus);
				else if (channel != null)
					uiController.processChannel(channel);
				break;
			case SAVE_TO_DATABASE: if (nucleus != null) uiController.save(nucleus); break;
			case ZCUT_CELL: if (nucleus != null) uiController.ZcutCell(nucleus); break;
			case DELETE_CELL: if (nucleus != null) uiController.deleteCell(nucleus); break;
			case SHOW_CELL: if (nucleus != null) uiController.showNucleus(nucleus); break;
			case SHOW_3D_REBUILD_VIEW: if (nucleus != null) uiController.showSegmented3DView(nucleus); break;
			case SHOW_3D_PROJ_VIEW: if (nucleus != null) uiController.show3dProjView(nucleus); break;
			case SET_CHANNEL_THRESHOLD: if (channel != null) uiController.setChannelThreshold(channel); break;
			case ADD_MANUAL_SPOT: if (channel != null) uiController.addManualSpot(channel); break;
			case ADD_3D_MANUAL_SPOT: if (channel != null) uiController.addManual3DObject(channel); break;
			// A selected channel takes precedence over a nucleus, and nothing happens when neither
			// is selected; the 3D mask, remove and reset cases follow the same order.
			case SET_2D_ROI:
				if (channel != null) uiController.setChannel2DRoi(channel);
				else if (nucleus != null) uiController.setCell2DRoi(nucleus);
				break;
			case SET_3D_ROI:
				if (channel != null) uiController.setChannel3DRoi(channel);
				else if (nucleus != null) uiController.setCell3DRoi(nucleus);
				break;
			case REMOVE_CHANNEL_ROI:
				if (channel != null) uiController.removeChannelRoi(channel);
				else if (nucleus != null) uiController.removeCellRoi(nucleus);
				break;
			case RESET:
				if (channel != null) uiController.resetChannel(channel);
				else if (nucleus != null) uiController.resetCell(nucleus);
				break;
			case ACCEPT_OBJECT: if (object != null) uiController.acceptObject(object); break;
			case REJECT_OBJECT: if (object != null) uiController.rejectObject(object); break;
			case EXPORT: if (object != null) uiController.export(object); break;
			default: break; // CUT, COPY and PASTE are replaced by MainPanelView
		}
	}

	/**
	 * Enum keys are stored as name(), because the enum does not override toString, so
	 * put(ActionType.CUT, a) and put("CUT", a) fill the same slot.
	 */
	@Override
	public void put(Object key, Action action)
	{
		super.put(key instanceof ActionType ? key.toString() : key, action);
	}

	/**
	 * Uses the same key conversion as put, so get("CUT") and get(ActionType.CUT) both find the
	 * action; other keys such as "recent0" pass through unchanged.
	 */
	@Override
	public Action get(Object key)
	{
		return super.get(key instanceof ActionType ? key.toString() : key);
	}

	/**
	 * Called off the event thread, the change runs later, so isEnabled read right afterwards may
	 * still show the old value.
	 */
	public void setActionEnabled(final ActionType type, final boolean enabled)
	{
		onEdt(new Runnable()
		{
			public void run()
			{
				get(type).setEnabled(enabled);
			}
		});
	}

	public void setToolTip(ActionType type, String text)
	{
		setValue(type, Action.SHORT_DESCRIPTION, text);
	}

	public void setLabel(ActionType type, String text)
	{
		setValue(type, Action.NAME, text);
	}

	public void setIcon(ActionType type, Icon icon)
	{
		setValue(type, Action.SMALL_ICON, icon);
	}

	/**
	 * Shared by the three setters; the key is a standard Action property, so buttons and menu
	 * items bound to the action pick up the new value.
	 */
	private void setValue(final ActionType type, final String key, final Object value)
	{
		onEdt(new Runnable()
		{
			public void run()
			{
				get(type).putValue(key, value);
			}
		});
	}

	/**
	 * The setters are called from worker threads too; buttons and menu items bound to the actions
	 * must only change on the event dispatch thread.
	 */
	private static void onEdt(Runnable runnable)
	{
		// On the event thread the change runs at once, before the setter returns.
		if (SwingUtilities.isEventDispatchThread())
			runnable.run();
		else
			SwingUtilities.invokeLater(runnable);
	}
}
