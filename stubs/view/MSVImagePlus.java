// Stand-in for the multi-stack viewer's image (not available): an ImagePlus shown in a grid cell by
// its own ImageCanvas, with a persistent 2D ROI or per-slice 3D ROIs drawn as an overlay on every
// slice, red when the ROI is an exclusion ROI and green otherwise.
package view;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.gui.Overlay;
import ij.gui.Roi;

import java.awt.Color;

public class MSVImagePlus extends ImagePlus
{
	public static final Color INCLUSION_COLOR = Color.GREEN, EXCLUSION_COLOR = Color.RED;

	private ImageCanvas canvas;
	private boolean exclusion;
	private Roi roi2D;
	private Roi[] roi3D;

	public MSVImagePlus(String title, ImageStack stack)
	{
		super(title, stack);
		canvas = new ImageCanvas(this);
	}

	/** The grid cell's canvas, so ImageJ redraws it as it would a window's canvas. */
	@Override
	public ImageCanvas getCanvas()
	{
		return canvas != null ? canvas : super.getCanvas();
	}

	public void setExclusionRoi(boolean exclusion)
	{
		this.exclusion = exclusion;
		updateOverlay();
	}

	public void setPersistentRoi2D(Roi roi)
	{
		roi2D = roi;
		updateOverlay();
	}

	/** One ROI per slice, index z-1; null entries leave that slice bare. */
	public void setPersistentRoi3D(Roi[] rois)
	{
		roi3D = rois;
		updateOverlay();
	}

	@Override
	public synchronized void setSlice(int n)
	{
		super.setSlice(n);
		updateOverlay();
	}

	@Override
	public synchronized void updateAndDraw()
	{
		super.updateAndDraw();
		if (canvas != null)
		{
			canvas.repaint();
		}
	}

	@Override
	public void repaintWindow()
	{
		super.repaintWindow();
		if (canvas != null)
		{
			canvas.repaint();
		}
	}

	/** Puts the persistent ROI of the current slice, if any, in the canvas overlay. */
	private void updateOverlay()
	{
		if (canvas == null)
		{
			return;
		}
		Roi roi = roi2D;
		int z = getCurrentSlice();
		if (roi3D != null)
		{
			roi = z >= 1 && z <= roi3D.length ? roi3D[z - 1] : null;
		}
		Overlay overlay = null;
		if (roi != null)
		{
			Roi copy = (Roi) roi.clone();
			copy.setPosition(0);
			copy.setStrokeColor(exclusion ? EXCLUSION_COLOR : INCLUSION_COLOR);
			overlay = new Overlay(copy);
		}
		canvas.setOverlay(overlay);
		canvas.repaint();
	}
}
