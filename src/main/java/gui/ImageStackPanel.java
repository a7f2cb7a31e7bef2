package gui;

import fish.FishConfig;
import fish.SmartFish3D;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.PlotWindow;
import ij.gui.Roi;
import ij.gui.StackWindow;
import ij.gui.Toolbar;
import ij.measure.Calibration;
import ij.plugin.Selection;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.EventListener;
import java.util.EventObject;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.EventListenerList;

import tools.MiscFactory;

/**
 * Image stack panel to display an image with its scroll bar, tool bar and
 * coordinates display. Keeps its zoom in step with the canvas of the image
 * window
 * 
 */
public class ImageStackPanel extends JPanel implements AdjustmentListener {
	// Hidden stack window used to initialise the image listeners
	protected StackWindow stackWindow;

	// Image and its canvas
	private CustomImagePlus customImagePlus;
	private CustomImageCanvas customImageCanvas;

	private JScrollBar scrollBar = null;
	// bottom panel to display values of coordinates and voxels
	private JLabel txtCoordinates;

	private int toolBarMode;

	/** List of adapters listening to this panel. */
	private EventListenerList panelRebuiltListener;

	/** Current z slice number */
	private int currentSlice = 0;

	/** Listener of the keys pressed anywhere in the application */
	private KeyEventDispatcher keyEventDispatcher;

	/**
	 * UI mode for the toolbar to have all the options in the display options of
	 * the window
	 */
	public static final int TOOLBAR_ALL = 1;
	/**
	 * UI mode for the toolbar to have only the zoom options, without the ROI
	 * selection geometries options and the selection management options
	 */
	public static final int TOOLBAR_ZOOM_ONLY = 2;

	/**
	 * Constructor
	 * 
	 * @param imp
	 *            ImagePlus ImagePlus which will be shown
	 * @param toolBarMode
	 *            Int Mode for the toolbar which determines the full creation of its
	 *            components
	 */
	public ImageStackPanel(ImagePlus imp, int toolBarMode) {
		this.toolBarMode = toolBarMode;
		// Only the full mode initialises the ImageJ application. The ROI tool buttons, which use
		// Toolbar.getInstance(), are added only outside TOOLBAR_ZOOM_ONLY.
		if (this.toolBarMode == TOOLBAR_ALL) {
			SmartFish3D.getImageJApplication();
		}
		panelRebuiltListener = new javax.swing.event.EventListenerList();
		// The custom plus is created here
		customImagePlus = new CustomImagePlus(imp);

		// The custom canvas is created here
		customImageCanvas= new CustomImageCanvas(customImagePlus, this);

		// the stack window is used here to initialise all the listeners
		stackWindow = new StackWindow(customImagePlus);
		// hack to have the imagePlus define itself
		if (!stackWindow.getImagePlus().isLocked()) {
			// The image is locked while the window is torn down.
			stackWindow.getImagePlus().lock();
		}
		// also initialise all the listeners of the window but does not show it
		stackWindow.setVisible(false);
		stackWindow.dispose();
		// The image is unlocked afterwards so later operations on it are not blocked.
		customImagePlus.unlock();

		// scroll bar
		scrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 1, 1, 1, customImagePlus.getNSlices() + 1);
		scrollBar.setMinimumSize(new Dimension(10, 10));
		scrollBar.addAdjustmentListener(this);

		// bottom panel to display values of coordinates and voxels
		txtCoordinates = new JLabel("x,y,z");

		// using a border layout
		setLayout(new BorderLayout());

		JPanel jCenterPanel = new JPanel();
		jCenterPanel.add(customImageCanvas);

		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.add(txtCoordinates, BorderLayout.WEST);
		southPanel.add(scrollBar, BorderLayout.SOUTH);

		add(getToolBar(), BorderLayout.NORTH);
		add(jCenterPanel, BorderLayout.CENTER);
		add(southPanel, BorderLayout.SOUTH);

		// Listens to the arrow keys pressed anywhere in the application, until the panel is released
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyEventDispatcher = new KeyEventDispatcher() {

			@Override
			public boolean dispatchKeyEvent(KeyEvent e) {
				// Only presses are handled, so each key press causes one refresh instead of one
				// per pressed, typed and released event.
				if (e.getID() == KeyEvent.KEY_PRESSED) {
					processKey(e);
				}

				// Returning false lets the key event continue to its normal target.
				return false;
			}
		});

	}

	/* Listens to the key board keys that are used for macro scripts */
	private void processKey(KeyEvent e) {
		int keyCode = e.getKeyCode();
		int flags = e.getModifiers();
		// shift is 1, control is 2, alt is 8 and meta is 4
		boolean control = ((flags & Event.CTRL_MASK) != 0);

		switch (keyCode) {
		case KeyEvent.VK_LEFT:
			refreshPanel();

			break;
		case KeyEvent.VK_RIGHT:
			refreshPanel();

			break;
		case KeyEvent.VK_UP:
			// With Control, the selection is dilated by one pixel through a macro file. Without
			// Control, or if the macro file is missing, only the panel is refreshed.
			if (control) {
				// we need to clone because the ROI selection will be changed
				// by the macro, so the previous one can be restored
				String macroPath = SmartFish3D.getMacrosPath() + FishConfig.FILESEP + "dilateOnePixel.txt";
				if (new File(macroPath).exists() && customImagePlus != null) {
					Roi roi;
					roi = customImagePlus.getRoi();
					if (roi == null) {
						// With no selection the method returns at once, so no refresh happens
						// either.
						return; // no cloning to do
					}
					// The clone is taken before the macro replaces the selection.
					roi = (Roi) roi.clone();
					IJ.runMacroFile(macroPath, "1");

					// Stores the pre-macro selection as ImageJ's previous ROI so it can be
					// restored after the dilation.
					Roi.previousRoi = roi;
				}
			}
			refreshPanel();
			break;
		case KeyEvent.VK_DOWN:
			// With Control, the selection is eroded by one pixel. The same cloning and restore
			// rules as the dilation apply.
			if (control) {
				// we need to clone because the ROI selection will be changed
				// by the macro, so the previous one can be restored
				String macroPath = SmartFish3D.getMacrosPath() + FishConfig.FILESEP + "erodeOnePixel.txt";
				if (new File(macroPath).exists() && customImagePlus != null) {
					Roi roi;
					roi = customImagePlus.getRoi();
					if (roi == null) {
						return; // no cloning to do
					}
					roi = (Roi) roi.clone();
					IJ.runMacroFile(macroPath, "1");

					// Stores the pre-macro selection as ImageJ's previous ROI so the erosion can
					// be undone.
					Roi.previousRoi = roi;
				}
			}
			refreshPanel();

			break;

		}

	}

	private void runMacro(String macroPath) {
		if (new File(macroPath).exists() && customImagePlus != null) {

			Roi roi;
			roi = customImagePlus.getRoi();

			roi = (Roi) roi.clone();

			// The clone is taken before this call so the selection as it was before the macro can
			// be restored.
			IJ.runMacroFile(macroPath, "1");

			Roi.previousRoi = roi;
		}
	}

	/**
	 * returns the image plus
	 * 
	 * @return CustomImagePlus The image plus
	 */
	public ImagePlus getImagePlus() {
		return customImagePlus;
	}

	/**
	 * Refreshes the canvas and repaints
	 */
	public void refreshPanel() {
		if (customImageCanvas != null) {
			customImageCanvas.setImageUpdated();
			customImageCanvas.repaint();
		}
	}

	/**
	 * Listens to the scroll bar when it is adjusted by the user
	 * 
	 * @see java.awt.event.AdjustmentListener#adjustmentValueChanged(java.awt.event.
	 *      AdjustmentEvent)
	 */
	public void adjustmentValueChanged(AdjustmentEvent e) {
		// Accepts only values that are valid slice numbers for setSlice, that is at most nSlices.
		if (e.getAdjustable().getValue() < (customImagePlus.getNSlices() + 1)) {
			currentSlice = e.getAdjustable().getValue();
			customImagePlus.setSlice(currentSlice);
			// After a slice change the label shows the location and value at (0,0) until the mouse
			// moves again.
			displayCoordinatesAndValue(customImagePlus.getLocationAsString(0, 0) + customImagePlus.getValueAsString(0, 0));
			customImageCanvas.setImageUpdated();
			customImageCanvas.repaint();
		}
	}

	/**
	 * Informs the listeners that this image panel has been rebuilt
	 */
	public void firePanelRebuilt() {
		PanelRebuiltListener[] listeners = panelRebuiltListener.getListeners(PanelRebuiltListener.class);
		for (PanelRebuiltListener panelRebuilt : listeners) {
			// A new event is created for each listener, each with this panel as its source.
			panelRebuilt.panelRebuilt(new EventObject(this));
		}
	}

	/**
	 * adds a PanelRebuiltListener listener
	 * 
	 * @param listener
	 *            PanelRebuiltListener
	 */
	public void addPanelRebuiltListener(PanelRebuiltListener listener) {
		panelRebuiltListener.add(PanelRebuiltListener.class, listener);
	}

	/**
	 * removes a PanelRebuiltListener listener
	 * 
	 * @param listener
	 *            PanelRebuiltListener
	 */
	public void removePanelRebuiltListener(PanelRebuiltListener listener) {
		panelRebuiltListener.remove(PanelRebuiltListener.class, listener);
	}

	/**
	 * Interface to listen to the rebuilding of the image panel
	 * 
	 */
	public interface PanelRebuiltListener extends EventListener {
		/**
		 * Informs the listening objects that the image panel has been rebuilt
		 */
		public void panelRebuilt(EventObject e);
	}

	/**
	 * Returns a toolBar with the appropriate components according to the ui mode
	 * selected at object construction time
	 * 
	 * @return JToolBar
	 */
	public JToolBar getToolBar() {
		JButton buttonZoomIn = new JButton(MiscFactory.createImageIcon("images/zoomin.png"));
		buttonZoomIn.setToolTipText("Zoom in");

		JButton buttonZoomOut = new JButton(MiscFactory.createImageIcon("images/zoomout.png"));
		buttonZoomOut.setToolTipText("Zoom out");

		JToggleButton rectangleRoi = new JToggleButton(MiscFactory.createImageIcon("images/rectangle-roi.png"));
		rectangleRoi.setToolTipText("Rectangle Roi");

		JToggleButton ovalRoi = new JToggleButton(MiscFactory.createImageIcon("images/oval-roi.png"));
		ovalRoi.setToolTipText("Oval Roi");

		JToggleButton polygonRoi = new JToggleButton(MiscFactory.createImageIcon("images/polygon-roi.png"));
		polygonRoi.setToolTipText("Polygon Roi");

		JToggleButton freeRoi = new JToggleButton(MiscFactory.createImageIcon("images/free-roi.png"));
		freeRoi.setToolTipText("Free hand Roi");

		JToggleButton whandRoi = new JToggleButton(MiscFactory.createImageIcon("images/whand-roi.png"));
		whandRoi.setToolTipText("Whand");

		JToggleButton pointRoi = new JToggleButton(MiscFactory.createImageIcon("images/point-tool.png"));
		pointRoi.setToolTipText("Point tool");

		JButton selectAllRoi = new JButton(MiscFactory.createImageIcon("images/select-all.png"));
		selectAllRoi.setToolTipText("Select All");

		JButton enlargeRoi = new JButton(MiscFactory.createImageIcon("images/enlarge-roi.png"));
		enlargeRoi.setToolTipText("Dilate-Erode");

		JButton inverseRoi = new JButton(MiscFactory.createImageIcon("images/invert-roi.png"));
		inverseRoi.setToolTipText("Inverse");

		// buttons are grouped for Roi selection geometry
		ButtonGroup bg = new ButtonGroup();
		// Grouping makes the geometry tools mutually exclusive, so only one toggle stays selected.
		bg.add(rectangleRoi);
		bg.add(ovalRoi);
		bg.add(polygonRoi);
		bg.add(freeRoi);
		bg.add(whandRoi);
		bg.add(pointRoi);

		buttonZoomIn.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				customImageCanvas.zoomIn(0, 0);
				// The canvas size changes with the zoom, so the panel is laid out again to fit it.
				validate();
				doLayout();
			}

		});

		buttonZoomOut.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				customImageCanvas.zoomOut(0, 0);
				validate();
				doLayout();
			}

		});

		rectangleRoi.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Toolbar tb = Toolbar.getInstance();
				tb.setTool(Toolbar.RECTANGLE);
			}
		});

		ovalRoi.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Toolbar tb = Toolbar.getInstance();
				tb.setTool(Toolbar.OVAL);
			}
		});

		polygonRoi.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Toolbar tb = Toolbar.getInstance();
				tb.setTool(Toolbar.POLYGON);
			}
		});

		freeRoi.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Toolbar tb = Toolbar.getInstance();
				tb.setTool(Toolbar.FREEROI);
			}
		});

		whandRoi.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Toolbar tb = Toolbar.getInstance();
				tb.setTool(Toolbar.WAND);
			}
		});

		pointRoi.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Toolbar tb = Toolbar.getInstance();
				tb.setTool(Toolbar.POINT);
			}
		});

		selectAllRoi.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Selects the whole image as one rectangle from (0,0) to its width and height.
				customImagePlus.setRoi(0, 0, customImagePlus.getWidth(), customImagePlus.getHeight());
				customImageCanvas.setImageUpdated();
				customImageCanvas.repaint();

			}
		});

		enlargeRoi.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Selection selection = new Selection();
				// Selection works on the current ImageJ image, and the canvas is then marked
				// updated so the new selection is drawn.
				selection.run("enlarge");
				customImageCanvas.setImageUpdated();
				customImageCanvas.repaint();
			}
		});

		inverseRoi.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Selection selection = new Selection();
				selection.run("inverse");
				customImageCanvas.setImageUpdated();
				customImageCanvas.repaint();
			}
		});

		JToolBar toolBar = new JToolBar();
		toolBar.add(buttonZoomIn);
		toolBar.add(buttonZoomOut);
		toolBar.addSeparator();

		// Every mode other than TOOLBAR_ZOOM_ONLY gets the ROI geometry and selection buttons.
		if (toolBarMode != TOOLBAR_ZOOM_ONLY) {
			toolBar.add(rectangleRoi);
			toolBar.add(ovalRoi);
			toolBar.add(polygonRoi);
			toolBar.add(freeRoi);
			toolBar.add(whandRoi);
			toolBar.add(pointRoi);
			toolBar.addSeparator();

			toolBar.add(selectAllRoi);
			toolBar.add(enlargeRoi);
			toolBar.add(inverseRoi);
		}

		return toolBar;
	}

	public static void main(String[] args) {
		System.out.println("debut");

		JFrame jFrame = new JFrame();
		ImageStackPanel imageStackPanel = new ImageStackPanel(new ImagePlus("C:\\Documents and Settings\\jdoe\\Bureau\\IL8.tif"),
				TOOLBAR_ALL);
		jFrame.add(imageStackPanel);

		jFrame.pack();
		jFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		jFrame.setVisible(true);

	}

	/**
	 * 
	 * 
	 * To enable management of the coordinates display
	 * 
	 */
	public class CustomImageCanvas extends ImageCanvas {
		private ImageStackPanel panelParent;
		private CustomImagePlus customImagePlus;
		private boolean done = false;

		/**
		 * Constructor
		 * 
		 * @param customImagePlus
		 *            CustomImagePlus The customImagePlus
		 * @param parent
		 *            ImageStackPanel The image panel parent
		 */
		public CustomImageCanvas(CustomImagePlus customImagePlus, ImageStackPanel parent) {
			super(customImagePlus);
			panelParent = parent;
			this.customImagePlus = customImagePlus;
		}

		/*
		 * Zooms in on this image and repaints
		 * 
		 * 
		 * @param offScreenX
		 * 
		 * @param offScreenY
		 * 
		 * @see ij.gui.ImageCanvas#zoomIn(int, int)
		 */
		@Override
		public void zoomIn(int offScreenX, int offScreenY) {
			// The window canvas is zoomed as well as this one so both keep the same magnification.
			// The first paint compares against that window canvas.
			imp.getWindow().getCanvas().zoomIn(offScreenX, offScreenY);
			super.zoomIn(offScreenX, offScreenY);

			repaint();
			// A zoom changes the canvas size, so listeners are told the panel was rebuilt.
			firePanelRebuilt();
		}

		/*
		 * Zooms out on this image and repaints
		 * 
		 * 
		 * @param offScreenX
		 * 
		 * @param offScreenY
		 * 
		 * @see ij.gui.ImageCanvas#zoomOut(int, int)
		 */
		@Override
		public void zoomOut(int offScreenX, int offScreenY) {

			// Mirrors zoomIn: the window canvas and this canvas are zoomed together so their
			// magnifications stay equal.
			imp.getWindow().getCanvas().zoomOut(offScreenX, offScreenY);

			super.zoomOut(offScreenX, offScreenY);
			repaint();
			firePanelRebuilt();
		}

		/*
		 * Always allows the requested size
		 * 
		 * @see ij.gui.ImageCanvas#canEnlarge(int, int)
		 */
		protected Dimension canEnlarge(int drawingWidth, int drawingHeight) {
			// The requested drawing size is always granted, so zooming in grows the canvas rather
			// than being limited by the space available.
			return new Dimension(drawingWidth, drawingHeight);

		}

		/*
		 * To make sure the display updates while dragging the mouse
		 * 
		 * 
		 * @see ij.gui.ImageCanvas#mouseDragged(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseDragged(MouseEvent e) {
			super.mouseDragged(e);
			repaint();
		}

		/*
		 * To make sure the display updates when the mouse is released
		 * 
		 * 
		 * @see ij.gui.ImageCanvas#mouseReleased(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseReleased(MouseEvent e) {
			super.mouseReleased(e);
			repaint();

		}

		/**
		 * Displays the coordinates and value of the voxel under the mouse
		 * 
		 * @see ij.gui.ImageCanvas#mouseMoved(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseMoved(MouseEvent e) {
			super.mouseMoved(e);
			int sx = e.getX();
			int sy = e.getY();
			int ox = offScreenX(sx);
			int oy = offScreenY(sy);
			// Only the upper bounds are checked. Positions past the right or bottom edge of the
			// image, possible when the canvas is larger than the image, leave the label unchanged.
			if ((ox < imageWidth) && (oy < imageHeight)) {
				// The location string comes from the image and the value string from this class,
				// so the label reads as the location followed by ", value=...".
				panelParent.displayCoordinatesAndValue(imp.getLocationAsString(ox, oy) + customImagePlus.getValueAsString(ox, oy));
			}

		}

		/**
		 * To make sure the display takes the magnification of the canvas of the
		 * image window on first paint
		 * 
		 * 
		 * @see java.awt.Canvas#paint(java.awt.Graphics)
		 */
		@Override
		public void paint(Graphics g) {
			super.paint(g);

			// The magnification is synced on the first paint only. After that, zoomIn and zoomOut
			// keep the two canvases in step themselves.
			if (!done) {
				// Brings this canvas to the same magnification as the canvas
				// of the image window

				while (this.getMagnification() != imp.getWindow().getCanvas().getMagnification()) {
					if (this.getMagnification() > imp.getWindow().getCanvas().getMagnification()) {
						super.zoomOut(0, 0);
					} else {
						super.zoomIn(0, 0);
					}

				}
				// Listeners are told after the sync because the canvas size may have changed, so
				// the surrounding layout can adapt.
				firePanelRebuilt();
				done = true;
			}

		}

		@Override
		protected Object clone() throws CloneNotSupportedException {

			return super.clone();
		}

	}

	/**
	 * 
	 * To enable management of the coordinates display
	 * 
	 */
	public class CustomImagePlus extends ImagePlus {

		/**
		 * Creates an CustomImagePlus from an ImagePlus
		 * 
		 * @param imp
		 *            ImagePlus whose image stack will be used
		 */
		public CustomImagePlus(ImagePlus imp) {
			// The new image has an empty title and is built on the same image stack as the given
			// image.
			super("", imp.getImageStack());

		}

		/*
		 * Gets the value of a voxel as string
		 * 
		 * 
		 * @see ij.ImagePlus#getValueAsString(int, int)
		 */
		public String getValueAsString(int x, int y) {
			// Plot windows show no voxel value.
			if (win != null && (win instanceof PlotWindow))
				return "";
			Calibration cal = getCalibration();
			int[] v = getPixel(x, y);
			int type = getType();
			StringBuffer sb = new StringBuffer();
			double cValue;
			switch (type) {
			case ImagePlus.COLOR_RGB:
				sb.append(", value=" + v[0] + "," + v[1] + "," + v[2]);

				break;
			case ImagePlus.COLOR_256:
			case ImagePlus.GRAY8:
				// For indexed colour, v[3] holds the palette index and v[0..2] its RGB. When the
				// calibration leaves the index unchanged, the index and RGB are shown. Otherwise
				// the index is treated as the raw value and calibrated below.
				if (type == COLOR_256) {
					cValue = cal.getCValue(v[3]);
					if (cValue == v[3]) {
						sb.append(", index=" + v[3] + ", value=" + v[0] + "," + v[1] + "," + v[2]);
						break;
					} else
						v[0] = v[3];
				}
				cValue = cal.getCValue(v[0]);
				// Uncalibrated values are shown as raw. Calibrated ones show the calibrated value
				// followed by the raw one in brackets, for example "12.50 (100)".
				if (cValue == v[0]) {
					sb.append(", value=" + v[0]);
				} else {
					sb.append(", value=");
					sb.append(IJ.d2s(cValue) + " (" + v[0] + ")");
				}
				break;
			case ImagePlus.GRAY16:
				cValue = cal.getCValue(v[0]);
				if (cValue == v[0]) {
					sb.append(", value=" + v[0]);
				} else {
					sb.append(", value=");
					sb.append(IJ.d2s(cValue) + " (" + v[0] + ")");
				}
				break;
			case ImagePlus.GRAY32:
				// For 32-bit images getPixel returns the float's bit pattern in v[0], so it is
				// converted back to a float before being shown.
				sb.append(", value=" + Float.intBitsToFloat(v[0]));
				break;
			}

			return sb.toString();
		}

	}

	/**
	 * Returns the image canvas
	 * 
	 * @return CustomImageCanvas The image canvas
	 */
	public CustomImageCanvas getCustomImageCanvas() {
		return customImageCanvas;
	}

	/**
	 * Releases the image and the hidden stack window of this panel
	 */
	public void freeMemory() {
		try {
			// Calls finalize directly so the image and hidden window are released now rather than
			// at garbage collection.
			finalize();
		} catch (Throwable e) {

			e.printStackTrace();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyEventDispatcher);
		customImagePlus.unlock();
		// Changes are cleared before flushing so the image is not treated as modified when it is
		// released.
		customImagePlus.changes = false;
		customImagePlus.flush();
		stackWindow.close();
		stackWindow.dispose();
		// These fields are set to null after release, so panel methods that use them cannot be
		// called afterwards.
		customImageCanvas = null;
		customImagePlus = null;
		panelRebuiltListener = null;

		super.finalize();
	}

	/**
	 * Displays the coordinates and voxel values in the label
	 * 
	 * @param text
	 *            String The text to display
	 */
	public void displayCoordinatesAndValue(String text) {
		txtCoordinates.setText(text);

	}

}
