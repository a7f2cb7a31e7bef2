package gui;

import fish.FishConfig;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * All the views of a field in one panel, laid out as in the main window: tool bar on top, cell
 * tree and properties beside the images, distances and log below. Used as the "Results" tab of
 * the plug-in window. The views are taken in only when the panel is first shown, so building it
 * takes nothing from the main window.
 */
@SuppressWarnings("serial")
public class ResultPanelView extends JPanel
{
	private final UIController uiController;

	public ResultPanelView(FishConfig fishConfig, UIController uiController)
	{
		super(new BorderLayout());
		this.uiController = uiController;
	}

	@Override
	public void addNotify()
	{
		// addNotify runs every time the panel joins a shown hierarchy; the views are built only
		// the first time.
		if (getComponentCount() == 0)
		{
			JPanel treeCell = new JPanel(new BorderLayout());
			// A component has one parent, so adding these views here moves them out of any
			// container holding them.
			treeCell.add(new JScrollPane(uiController.getNucleusTreeView()), BorderLayout.CENTER);
			treeCell.add(uiController.getCellPropertiesView(), BorderLayout.SOUTH);
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab("Distances", new JScrollPane(uiController.getDistanceTableView()));
			tabs.addTab("Processing log", uiController.getCellListLogView());
			tabs.setPreferredSize(new Dimension(100, 150));
			JSplitPane top = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeCell, uiController.getSegmentedImagesView());
			top.setResizeWeight(0.5);
			JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, tabs);
			// The top part takes 35% of extra height; the tree and images share extra width
			// equally.
			main.setResizeWeight(0.35);
			add(uiController.getNucleusToolBarView(), BorderLayout.NORTH);
			add(main, BorderLayout.CENTER);
		}
		// Called after the children are added, so they are made displayable too.
		super.addNotify();
	}
}
