/*
 * Shows the field, its cells, their channels and each channel's objects as a four-level Swing
 * tree, and keeps it in step with the model and the controller. Tree selection changes go to the
 * controller through selectionToController. Nucleus events from the config schedule a rebuild on
 * the event dispatch thread, either of the whole field or of one cell. A rebuild replaces nodes,
 * so expanded and selected paths are captured first and mapped onto the new nodes by matching user
 * objects. The adjusting flag keeps those programmatic selection changes from being sent back to
 * the controller.
 */
package gui;

import fish.Channel;
import fish.FishConfig;
import fish.FishNucleusResult;
import fish.FishObject;
import fish.Nucleus;
import fish.NucleusEvent;
import fish.NucleusListener;
import fish.SelectionEvent;
import fish.SelectionListener;

import gui.SmartFish3DActionMap.ActionType;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import tools.MiscFactory;

/**
 * Tree of the field: FishConfig, then its cells (Nucleus), their channels and the detected
 * objects (FishObject). It is the source of the selection: a selected node goes to
 * UIController.setSelectedNode, which fires the SelectionEvent every view follows.
 */
@SuppressWarnings("serial")
public class NucleusTree extends JTree
{
	private final FishConfig fishConfig;
	private final UIController uiController;
	/**
	 * Holds the FishConfig; only its children are rebuilt and the node itself is never replaced,
	 * so paths starting at root stay valid across rebuilds.
	 */
	private final DefaultMutableTreeNode root;
	private final DefaultTreeModel model;
	/** True while the tree changes its own selection, which must not go back to the controller. */
	private boolean adjusting;

	public NucleusTree(FishConfig fishConfig, UIController uiController)
	{
		this.fishConfig = fishConfig;
		this.uiController = uiController;
		root = new DefaultMutableTreeNode(fishConfig);
		model = new DefaultTreeModel(root);
		setModel(model);
		setCellRenderer(new NucleusTreeCellRenderer());
		// Several nodes may be selected at once; selectedNuclei collects every selected cell among
		// them.
		getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		setShowsRootHandles(true);
		// Filled before the listeners are attached; rebuild still reports an empty cell selection
		// to the controller.
		rebuild(null);
		addListeners();
	}

	private void addListeners()
	{
		addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				// Selection changes made by rebuild or by the cleared-selection handler arrive
				// with adjusting true and are dropped.
				if (!adjusting)
					selectionToController();
			}
		});
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// Handled on both press and release because isPopupTrigger is true on press on
				// some platforms and on release on others.
				mouseAction(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				mouseAction(e);
			}
		});

		fishConfig.addNucleusListener(new NucleusListener()
		{
			public void nucleusChanged(NucleusEvent ev)
			{
				final Nucleus nucleus = ev.getNucleus();
				switch (ev.getType())
				{
					// Log events change nothing shown in the tree.
					case CELL_LOG_EVENT:
						return;
					// Adding or removing a cell changes the root's children, so the whole field is
					// rebuilt.
					case ADD:
					case DELETE:
						later(null);
						break;
					// These can change a cell's channels or objects, so only that cell's subtree
					// is rebuilt.
					case END_PROCESSING:
					case END_OBJECTS_EDITION:
					case END_DB_SAVING:
					case CHANNEL_RESET:
					case CHANNEL_ROI_CHANGED:
						later(nucleus);
						break;
					// Any other event only needs the labels redrawn, such as a cell's processing
					// status, posted to the event dispatch thread like the rebuilds.
					default:
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								repaint();
							}
						});
				}
			}
		});
		fishConfig.addSelectionListener(new SelectionListener()
		{
			public void selectionChanged(SelectionEvent ev)
			{
				// Only a cleared selection is acted on; non-null selections are ignored here.
				if (ev.getSelectedNode() == null)
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							// deselectItem cleared the selection (e.g. the cell was deleted)
							if (NucleusTree.this.fishConfig.getSelectedNode() == null && !isSelectionEmpty())
							{
								// adjusting keeps clearSelection from sending an empty selection
								// back to the controller.
								adjusting = true;
								clearSelection();
								adjusting = false;
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Defers the rebuild to the event dispatch thread, where the model and selection are changed;
	 * a null nucleus means the whole field.
	 */
	private void later(final Nucleus nucleus)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				rebuild(nucleus);
			}
		});
	}

	/**
	 * Sends the tree selection to the controller: all selected cells, then the lead node with its
	 * parent cell and channel.
	 */
	private void selectionToController()
	{
		// All selected cells are reported first, whichever node is the lead.
		uiController.setSelectedNucleus(selectedNuclei());
		TreePath path = getSelectionModel().getLeadSelectionPath();
		// The lead path may not be selected; then getSelectionPath, the first selected path, is
		// used, and with nothing selected node ends up null.
		if (path == null || !isPathSelected(path))
			path = getSelectionPath();
		Object node = path == null ? null : userObject(path.getLastPathComponent());
		// Each kind supplies its owning cell and channel; an object reaches its cell through its
		// channel, while the root or an empty selection passes null for both.
		if (node instanceof Nucleus)
			uiController.setSelectedNode(node, (Nucleus) node, null);
		else if (node instanceof Channel)
			uiController.setSelectedNode(node, ((Channel) node).getNucleus(), (Channel) node);
		else if (node instanceof FishObject)
			uiController.setSelectedNode(node, ((FishObject) node).getChannel().getNucleus(), ((FishObject) node).getChannel());
		else
			uiController.setSelectedNode(node, null, null);
	}

	private ArrayList<Nucleus> selectedNuclei()
	{
		// Only cell nodes count; a selected channel or object does not add its parent cell, and
		// with nothing selected the list is empty, never null.
		ArrayList<Nucleus> nuclei = new ArrayList<Nucleus>();
		TreePath[] paths = getSelectionPaths();
		if (paths != null)
			for (TreePath path : paths)
				if (userObject(path.getLastPathComponent()) instanceof Nucleus)
					nuclei.add((Nucleus) userObject(path.getLastPathComponent()));
		return nuclei;
	}

	/**
	 * The popup trigger selects the node under the mouse and opens the actions of its kind.
	 */
	private void mouseAction(MouseEvent e)
	{
		TreePath path = getPathForLocation(e.getX(), e.getY());
		// Clicks outside any row are ignored.
		if (path == null)
			return;
		Object node = userObject(path.getLastPathComponent());
		if (e.isPopupTrigger())
		{
			// Right-clicking inside a multi-selection keeps it; otherwise that node alone becomes
			// selected, which reaches the controller through the selection listener before the
			// menu shows.
			if (!isPathSelected(path))
				setSelectionPath(path);
			JPopupMenu popup = createPopup(node);
			if (popup != null)
				popup.show(this, e.getX(), e.getY());
		}
	}

	private JPopupMenu createPopup(Object node)
	{
		ActionType[] types;
		// A null entry stands for a separator; nodes of any other kind get no menu.
		if (node instanceof FishConfig)
			types = new ActionType[] { ActionType.PROCESS_ALL_CELLS, ActionType.ADD_CELL_FROM_FIELD, ActionType.FIELD_CONFIGURATION,
				ActionType.SHOW_FIELD_OUTLINE, null, ActionType.SHOW_IN_WINDOW, ActionType.OPEN_IN_EXPLORER };
		else if (node instanceof Nucleus)
			types = new ActionType[] { ActionType.SHOW_CELL, ActionType.PROCESS, ActionType.SAVE_TO_DATABASE, ActionType.RESET, null,
				ActionType.SET_2D_ROI, ActionType.SET_3D_ROI, ActionType.REMOVE_CHANNEL_ROI, null, ActionType.ZCUT_CELL,
				ActionType.DELETE_CELL, null, ActionType.SHOW_IN_WINDOW, ActionType.OPEN_IN_EXPLORER,
				ActionType.SHOW_3D_REBUILD_VIEW, ActionType.SHOW_3D_PROJ_VIEW };
		else if (node instanceof Channel)
			types = new ActionType[] { ActionType.PROCESS, ActionType.SET_CHANNEL_THRESHOLD, ActionType.ADD_MANUAL_SPOT,
				ActionType.ADD_3D_MANUAL_SPOT, null, ActionType.SET_2D_ROI, ActionType.SET_3D_ROI, ActionType.REMOVE_CHANNEL_ROI,
				ActionType.RESET, null, ActionType.SHOW_IN_WINDOW, ActionType.OPEN_IN_EXPLORER };
		else if (node instanceof FishObject)
			types = new ActionType[] { ActionType.ACCEPT_OBJECT, ActionType.REJECT_OBJECT, ActionType.EXPORT };
		else
			return null;
		JPopupMenu popup = new JPopupMenu();
		for (ActionType type : types)
		{
			// Items reuse the controller's action objects for each type; node itself is not passed
			// to them.
			if (type == null)
				popup.addSeparator();
			else
				popup.add(uiController.getSmartFish3DActionMap().get(type));
		}
		return popup;
	}

	/**
	 * Rebuilds the children of one cell, or of the whole field when nucleus is null, keeping the
	 * expanded and selected nodes. Runs on the event dispatch thread.
	 */
	private void rebuild(Nucleus nucleus)
	{
		// Set when a previously selected node has no counterpart after the rebuild; the controller
		// is then told of the new selection once adjusting is cleared.
		boolean lost = false;
		// Everything below changes the selection programmatically; finally clears the flag even on
		// the early return or an exception.
		adjusting = true;
		try
		{
			ArrayList<TreePath> expanded = new ArrayList<TreePath>();
			// Expanded paths and the selection are captured before nodes are replaced, since
			// afterwards the old paths point at detached nodes.
			Enumeration<TreePath> e = getExpandedDescendants(new TreePath(root));
			if (e != null)
				expanded.addAll(Collections.list(e));
			TreePath[] selected = getSelectionPaths();
			if (nucleus == null)
			{
				// Whole-field rebuild: one node per cell, in the config's list order.
				root.removeAllChildren();
				for (Nucleus n : fishConfig.getNucleusList())
					root.add(nucleusNode(n));
				model.reload();
			}
			else
			{
				DefaultMutableTreeNode node = find(root, nucleus);
				// A cell not found in the tree leaves it untouched; the return still passes
				// through finally.
				if (node == null)
					return;
				// The existing cell node is kept and only its children are swapped, so paths
				// through it stay valid; fresh is just a builder.
				DefaultMutableTreeNode fresh = nucleusNode(nucleus);
				// find matched by equals, so the event's instance replaces the stored one.
				node.setUserObject(nucleus);
				node.removeAllChildren();
				// add removes each child from fresh, so taking index 0 until fresh is empty moves
				// them all in order.
				while (fresh.getChildCount() > 0)
					node.add((DefaultMutableTreeNode) fresh.getChildAt(0));
				model.nodeStructureChanged(node);
			}
			// With no cells the root row is hidden.
			setRootVisible(!fishConfig.isEmpty());
			expandPath(new TreePath(root));
			// Old paths are mapped to the new nodes by user object; paths whose nodes disappeared
			// are skipped.
			for (TreePath path : expanded)
			{
				TreePath same = translate(path);
				if (same != null)
					expandPath(same);
			}
			ArrayList<TreePath> reselected = new ArrayList<TreePath>();
			if (selected != null)
			{
				for (TreePath path : selected)
				{
					TreePath same = translate(path);
					if (same != null)
						reselected.add(same);
					else
						lost = true;
				}
				// a selected node is gone (e.g. a removed manual object): fall back on its parent
				for (TreePath path = selected[0]; lost && reselected.isEmpty() && path != null; path = path.getParentPath())
					if (translate(path) != null)
						reselected.add(translate(path));
			}
			// Set while adjusting is true, so the listener does not call selectionToController;
			// only the cell list is passed on directly.
			setSelectionPaths(reselected.toArray(new TreePath[reselected.size()]));
			uiController.setSelectedNucleus(selectedNuclei());
		}
		finally
		{
			adjusting = false;
		}
		// The full selection with its lead node is sent only when a selected node vanished; for
		// example a removed object falls back on its channel, which is then reported.
		if (lost)
			selectionToController();
	}

	/**
	 * Builds a detached subtree for one cell, with its channels in their natural sort order, each
	 * holding its objects as leaves.
	 */
	private static DefaultMutableTreeNode nucleusNode(Nucleus nucleus)
	{
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(nucleus);
		ArrayList<Channel> channels = new ArrayList<Channel>(nucleus.getChannels().values());
		Collections.sort(channels);
		for (Channel channel : channels)
		{
			DefaultMutableTreeNode channelNode = new DefaultMutableTreeNode(channel);
			for (FishObject object : new ArrayList<FishObject>(channel.getObjects()))
				channelNode.add(new DefaultMutableTreeNode(object, false));
			node.add(channelNode);
		}
		return node;
	}

	/** The path of the current model holding the same user objects as path, or null. */
	private TreePath translate(TreePath path)
	{
		// Index 0 is the root, the same node before and after a rebuild, so matching starts at 1
		// and descends one level per component. For example, [config, cell A, channel 1] finds
		// cell A under root, then channel 1 under it; a missing level gives null.
		DefaultMutableTreeNode node = root;
		for (int i = 1; i < path.getPathCount() && node != null; i++)
			node = find(node, userObject(path.getPathComponent(i)));
		return node == null ? null : new TreePath(node.getPath());
	}

	private static DefaultMutableTreeNode find(DefaultMutableTreeNode parent, Object userObject)
	{
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
			// Children are matched by equals on user objects, and the first match wins.
			if (child.getUserObject().equals(userObject))
				return child;
		}
		return null;
	}

	private static Object userObject(Object treeNode)
	{
		// Also accepts values that are not DefaultMutableTreeNode and returns them unchanged.
		return treeNode instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) treeNode).getUserObject() : treeNode;
	}

	/**
	 * Renders each node by kind: field name, cell with its run and user status, channel with its
	 * object count, object with its manual and rejected flags (rejected objects in grey).
	 */
	public static class NucleusTreeCellRenderer extends DefaultTreeCellRenderer
	{
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean leaf, int row, boolean hasFocus)
		{
			Object node = userObject(value);
			// Fallback label for any other node kind.
			String text = String.valueOf(node);
			Icon icon = null;
			boolean grey = false;
			if (node instanceof FishConfig)
				text = ((FishConfig) node).getName();
			else if (node instanceof Nucleus)
			{
				Nucleus nucleus = (Nucleus) node;
				text = "Cell " + nucleus.getName();
				FishNucleusResult result = nucleus.getFishNucleusResult();
				// A running cell shows the busy icon, and this status takes precedence over any
				// stored result.
				if (nucleus.getRuntimeStatus() == Nucleus.Status.PROCESSING)
				{
					text += " (processing)";
					icon = MiscFactory.getBusyIcon();
				}
				else if (result != null)
					text += " (" + FishNucleusResult.userStatusId2Name(result.getUserStatus()) + ")";
				else
					text += " (not processed)";
			}
			else if (node instanceof Channel)
			{
				Channel channel = (Channel) node;
				text = channel.getName() + " (" + channel.getObjects().size() + " objects)";
			}
			else if (node instanceof FishObject)
			{
				FishObject object = (FishObject) node;
				text = object.getName() + (object.isManual() ? " [manual]" : "") + (object.isRejected() ? " [rejected]" : "");
				grey = object.isRejected();
			}
			// The base renderer gets the computed text instead of the node; icon and colour are
			// set afterwards because super sets its own.
			super.getTreeCellRendererComponent(tree, text, selected, expanded, leaf, row, hasFocus);
			if (icon != null)
				setIcon(icon);
			// Selected rows keep the selection foreground, so rejected objects stay readable.
			if (grey && !selected)
				setForeground(Color.GRAY);
			return this;
		}
	}
}
