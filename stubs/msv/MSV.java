// Stand-in for the multi-stack viewer (not available): a grid of image stacks, one cell per
// (col, row) with a title, an ImageJ canvas and a slice scrollbar. The slice is shared by all cells;
// each cell zooms on its own. Listeners hear when the grid is laid out again.
package msv;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToolBar;

import model.PanelRebuiltEvent;
import view.MSVImagePlus;

public class MSV
{
	/** One grid cell; the canvas and its listeners live as long as the cell. */
	private class Cell
	{
		final MSVImagePlus imp;
		final String title;
		final JCheckBox checkBox = new JCheckBox();
		final JLabel target = new JLabel(" ");

		Cell(ImageStack stack, String title)
		{
			this.title = title;
			imp = new MSVImagePlus(title, stack);
			imp.setSlice(Math.min(slice, stack.getSize()));
			final ImageCanvas canvas = imp.getCanvas();
			// No preferred width, so the text under the mouse never widens the cell.
			target.setPreferredSize(new Dimension(0, target.getPreferredSize().height));
			canvas.addMouseWheelListener(e -> changeSlice(slice + e.getWheelRotation()));
			canvas.addMouseMotionListener(new MouseAdapter()
			{
				@Override
				public void mouseMoved(MouseEvent e)
				{
					int x = canvas.offScreenX(e.getX()), y = canvas.offScreenY(e.getY());
					target.setText("x=" + x + " y=" + y + " z=" + imp.getCurrentSlice() + " value="
							+ imp.getProcessor().getPixelValue(x, y));
				}
			});
		}
	}

	private final JPanel panel = new JPanel(new BorderLayout());
	private final JPanel grid = new JPanel(new GridBagLayout());
	private final JToolBar toolbar = new JToolBar();
	private final JLabel sliceLabel = new JLabel();
	private final Map<Point, Cell> cells = new LinkedHashMap<Point, Cell>();
	private final List<JScrollBar> scrollBars = new ArrayList<JScrollBar>();
	private final List<PanelRebuiltListener> listeners = new ArrayList<PanelRebuiltListener>();
	private boolean headVisible = true, footVisible = true, targetVisible = true, checkBoxVisible = true;
	private boolean updating;
	private int slice = 1;

	public MSV()
	{
		JButton in = new JButton("Zoom +"), out = new JButton("Zoom -");
		in.addActionListener(e -> zoomAll(true));
		out.addActionListener(e -> zoomAll(false));
		toolbar.setFloatable(false);
		toolbar.add(in);
		toolbar.add(out);
		toolbar.addSeparator();
		toolbar.add(sliceLabel);
		panel.add(toolbar, BorderLayout.NORTH);
		panel.add(grid, BorderLayout.CENTER);
		rebuild();
	}

	public JComponent getPanel()
	{
		return panel;
	}

	/** Puts the stack in cell (col, row), replacing what was there. */
	public void addImageStack(ImageStack stack, int col, int row, String title)
	{
		cells.put(new Point(col, row), new Cell(stack, title));
		rebuild();
	}

	/** The cell's MSVImagePlus, or null for an empty cell. */
	public ImagePlus getImagePlus(int col, int row)
	{
		Cell cell = cells.get(new Point(col, row));
		return cell == null ? null : cell.imp;
	}

	public void removeAll()
	{
		cells.clear();
		slice = 1;
		rebuild();
	}

	public void setHeadPanesVisible(boolean visible)
	{
		headVisible = visible;
		rebuild();
	}

	public void setFootPanesVisible(boolean visible)
	{
		footVisible = visible;
		rebuild();
	}

	/** Target panes show the position and value under the mouse. */
	public void setTargetPanesVisible(boolean visible)
	{
		targetVisible = visible;
		rebuild();
	}

	public void setCheckBoxVisible(boolean visible)
	{
		checkBoxVisible = visible;
		rebuild();
	}

	public void setToolbarVisible(boolean visible)
	{
		toolbar.setVisible(visible);
		rebuild();
	}

	public void addPanelRebuiltListener(PanelRebuiltListener listener)
	{
		listeners.add(listener);
	}

	/** The current slice, 1-based. */
	public int getNslice()
	{
		return slice;
	}

	/** Number of slices of the deepest stack. */
	public int getSliceCount()
	{
		int n = 1;
		for (Cell cell : cells.values())
		{
			n = Math.max(n, cell.imp.getStackSize());
		}
		return n;
	}

	/** Shows slice z (clamped to the stacks) in every cell. */
	public void changeSlice(int z)
	{
		if (updating)
		{
			return;
		}
		updating = true;
		slice = Math.max(1, Math.min(z, getSliceCount()));
		for (Cell cell : cells.values())
		{
			cell.imp.setSlice(Math.min(slice, cell.imp.getStackSize()));
			cell.imp.updateAndDraw();
		}
		for (JScrollBar bar : scrollBars)
		{
			bar.setValue(slice);
		}
		sliceLabel.setText("Slice " + slice + "/" + getSliceCount());
		updating = false;
	}

	public void zoomIn(int col, int row, int n)
	{
		zoom(cells.get(new Point(col, row)), n, true);
		rebuild();
	}

	public void zoomOut(int col, int row, int n)
	{
		zoom(cells.get(new Point(col, row)), n, false);
		rebuild();
	}

	private void zoomAll(boolean in)
	{
		for (Cell cell : cells.values())
		{
			zoom(cell, 1, in);
		}
		rebuild();
	}

	/** Steps the magnification n ImageJ zoom levels, always showing the whole image. */
	private void zoom(Cell cell, int n, boolean in)
	{
		if (cell == null)
		{
			return;
		}
		ImageCanvas canvas = cell.imp.getCanvas();
		double mag = canvas.getMagnification();
		for (int i = 0; i < n; i++)
		{
			mag = in ? ImageCanvas.getHigherZoomLevel(mag) : ImageCanvas.getLowerZoomLevel(mag);
		}
		int w = cell.imp.getWidth(), h = cell.imp.getHeight();
		canvas.setSourceRect(new Rectangle(0, 0, w, h));
		canvas.setMagnification(mag);
		canvas.setDrawingSize((int) Math.round(w * mag), (int) Math.round(h * mag));
		canvas.repaint();
	}

	/** Lays the grid out again from the cells and tells the listeners. */
	private void rebuild()
	{
		grid.removeAll();
		scrollBars.clear();
		int sliceCount = getSliceCount();
		for (Map.Entry<Point, Cell> entry : cells.entrySet())
		{
			Cell cell = entry.getValue();
			JPanel pane = new JPanel(new BorderLayout());
			if (headVisible || checkBoxVisible)
			{
				JPanel head = new JPanel(new BorderLayout());
				if (checkBoxVisible)
				{
					head.add(cell.checkBox, BorderLayout.WEST);
				}
				if (headVisible)
				{
					head.add(new JLabel(cell.title, JLabel.CENTER), BorderLayout.CENTER);
				}
				pane.add(head, BorderLayout.NORTH);
			}
			JPanel centre = new JPanel(new GridBagLayout());
			centre.add(cell.imp.getCanvas());
			pane.add(centre, BorderLayout.CENTER);
			JPanel foot = new JPanel(new BorderLayout());
			if (footVisible)
			{
				JScrollBar bar = new JScrollBar(JScrollBar.HORIZONTAL, slice, 1, 1, sliceCount + 1);
				bar.addAdjustmentListener(e -> changeSlice(e.getValue()));
				scrollBars.add(bar);
				foot.add(bar, BorderLayout.NORTH);
			}
			if (targetVisible)
			{
				foot.add(cell.target, BorderLayout.SOUTH);
			}
			pane.add(foot, BorderLayout.SOUTH);
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = entry.getKey().x;
			c.gridy = entry.getKey().y;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.NORTH;
			grid.add(pane, c);
		}
		sliceLabel.setText("Slice " + slice + "/" + sliceCount);
		panel.revalidate();
		panel.repaint();
		PanelRebuiltEvent event = new PanelRebuiltEvent(this);
		for (PanelRebuiltListener listener : new ArrayList<PanelRebuiltListener>(listeners))
		{
			listener.panelRebuilt(event);
		}
	}
}
