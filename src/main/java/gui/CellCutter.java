/*
 * Opens one channel image of a FishConfig field in an ImageStackPanel and lets the user add nuclei
 * to that config, either from the ROI drawn on the image (manual mode) or by automatic detection
 * driven by circularity, area and extension parameters. The constructor loads the image, then
 * initialize builds the cut panel (cell number, mode radio buttons, parameter fields, preview and
 * add button), a NucleusList and a close button. actionPerformed dispatches on the Actions command
 * strings. Each cut runs on a new thread behind a modal progress monitor, then refreshes the
 * preview with the config's annotation image and proposes the next cell number. Closing through
 * the button or the window frame flushes the image, frees the panel's memory and disposes the
 * frame.
 */
package gui;

import fish.FishConfig;
import fish.Nucleus;
import fish.SmartFish3D;
import fish.Tools;

import gui.modalProgressDialog.ProgressMonitor;
import gui.modalProgressDialog.ProgressUtil;

import ij.ImagePlus;
import ij.WindowManager;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

/**
 * The Class CellCutter to add a new nucleus to a {@link FishConfig} from the {@link ImagePlus} associated. 
 */
@SuppressWarnings("serial")
public class CellCutter extends JFrame implements ActionListener, ImageStackPanel.PanelRebuiltListener, MouseListener
{
	
	/**
	 * The Actions used to control this frame.
	 */
	public enum  Actions {CLOSE, CUT, MANUAL, AUTOMATIC}
	
	/** The image stack panel. */
	private ImageStackPanel imageStackPanel;
	
	/** The btn close. */
	private JButton btnClose;
	
	/** The fish config. */
	private FishConfig fishConfig;
	
	/** The newnum cell. */
	private int newnumCell;
	
	/** The my parent. */
	private JFrame myParent;
	
	/** The owner. */
	private Frame owner;

	/** The txt cell number. */
	private JFormattedTextField txtCellNumber;
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws Throwable {
		// Runs when the collector reclaims the frame: it drops the panel references, flushes the
		// image's pixel data and disposes the window before delegating to the superclass.
		System.out.println("finalize");
		imageStackPanel = null; 
		jPanCut = null;
		jPanAutoParameters = null;
		jPanPreview = null;
		imagePlus.flush();
		imagePlus = null;
		dispose();
		System.gc(); 
		super.finalize();   
	}
	
	/** The my preview. */
	private Picture myPreview = new Picture("");

	/** The j pan cut. */
	private JPanel jPanCut;
	
	/** The j rad automatic. */
	private JRadioButton jRadAutomatic;
	
	/** The j rad manual. */
	private JRadioButton jRadManual;
	
	/** The j pan auto parameters. */
	private JPanel jPanAutoParameters;
	
	/** The double format. */
	private NumberFormat doubleFormat;
	
	/** The integer format. */
	private NumberFormat integerFormat; 
    
	/** The j txt circ min. */
	private JFormattedTextField jTxtCircMin;

	/** The j txt min area. */
	private JFormattedTextField jTxtMinArea;

	/** The j txt extension. */
	private JFormattedTextField jTxtExtension;

	/** The j pan preview. */
	private JPanel jPanPreview;

	/** The j but cut. */
	private JButton jButCut;
	
	/** The minimum circularity for automatic cell cut. */
	public static double CIRC_MIN = 0.65;

	/** The minimum area for automatic cell cut. */
	public static int AREA_MIN = 400;

	/** The extension for automatic cell cut. */
	public static int EXTENSION = 5;
	
	/** The manual nucleus detection method. */
	static int MANUAL_CUT = 0;
	
	/** The automatic nucleus detection method. */
	static int AUTOMATIC_CUT = 1;
	
	/** The image plus. */
	private ImagePlus imagePlus;
	

	/**
	 * Instantiates a new cell cutter.
	 *
	 * @param owner  the  frame owner of this frame
	 * @param fishConfig the  {@link FishConfig} concerned
	 * @param channelIndex the channel associated to {@link ImagePlus} opened and displayed in this frame
	 */
	public CellCutter(Frame owner, FishConfig fishConfig, int channelIndex) 
	{
		this.owner = owner;
		// Kept because inside the anonymous Runnables below "this" is the Runnable, and the
		// progress monitor needs this frame as its parent.
		myParent = this;
		this.fishConfig = fishConfig;
		imagePlus = new ImagePlus(fishConfig.getFieldChannelImagePath(channelIndex)); 
		// Clearing the current window and making this image ImageJ's temporary current image for
		// the thread lets ImageJ commands act on this image rather than on another open window.
		WindowManager.setWindow(null);
		WindowManager.setTempCurrentImage(imagePlus);
		imageStackPanel = new ImageStackPanel(imagePlus, ImageStackPanel.TOOLBAR_ALL);
		// Registered so that panelRebuilt repacks the frame whenever the image panel is rebuilt.
		imageStackPanel.addPanelRebuiltListener(this);

		setTitle("Add cell from field");
		
		// The default close is disabled so that a click on the window's close box also goes
		// through closeDialog, which releases the image as the Close button does.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
            	closeDialog();
            }
        });
		
		// Must run after the fields above are set, because initialize reads fishConfig and
		// imageStackPanel.
		initialize();
	}
	
	/**
	 * Close dialog.
	 */
	private void closeDialog()
	{
		 // Flushing releases the image's pixel data, and the panel frees its own memory before the
		 // frame is disposed; System.gc is only a hint to collect the released memory.
		 imagePlus.flush();
		 imagePlus = null;
		 imageStackPanel.freeMemory();
		 dispose();
		 System.gc();
	}
	
	/**
	 * Initialize.
	 */
	void initialize()
	{
		btnClose = new JButton("Close");
		btnClose.addActionListener(this);
		btnClose.setActionCommand(Actions.CLOSE.toString());
		
		integerFormat = NumberFormat.getIntegerInstance();
		doubleFormat = NumberFormat.getNumberInstance();
		txtCellNumber = new JFormattedTextField(integerFormat);
        txtCellNumber.setHorizontalAlignment(SwingConstants.LEFT);
		txtCellNumber.setPreferredSize(new Dimension(50, 19));
		
		// Proposes the next number from the last nucleus in the list, whose string form must be an
		// integer or Integer.parseInt throws NumberFormatException; for example, a last nucleus
		// "7" gives "8", and an empty list gives "1".
		if (fishConfig.getNucleusList().size()>0)
		{
			int value = Integer.parseInt(fishConfig.getNucleusList().get(fishConfig.getNucleusList().size()-1).toString());
			value ++;
			txtCellNumber.setText(String.valueOf(value));
		}
		else
			txtCellNumber.setText("1");

		// The two radio buttons are not in a ButtonGroup; setCutType keeps exactly one of them
		// selected each time either one fires its action.
		jRadAutomatic = new JRadioButton();
		jRadAutomatic.setText("Automatic");
		jRadAutomatic.setActionCommand(Actions.AUTOMATIC.toString());
		
		jRadManual = new JRadioButton();
		jRadManual.setText("Manual");
		jRadManual.setActionCommand(Actions.MANUAL.toString());
		
		JPanel commandPane = new JPanel(new BorderLayout());
		commandPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 5));
		// getJPanCut must run after txtCellNumber and both radio buttons exist, since it places
		// them in its grid.
		commandPane.add(getJPanCut(), BorderLayout.NORTH);
        commandPane.add(new NucleusList(fishConfig, imageStackPanel), BorderLayout.CENTER);
		commandPane.add(btnClose, BorderLayout.SOUTH);
	
		// Called after getJPanCut, because setCutType uses the parameter fields built in
		// getJPanAutoParameters; the frame starts in manual mode with those fields disabled.
		setCutType(false);
		
		add(imageStackPanel, BorderLayout.CENTER);
		add(commandPane, BorderLayout.EAST);
	
	}
	
	/**
	 * Gets the j pan cut.
	 *
	 * @return the j pan cut
	 */
	private JPanel getJPanCut() {
		// Built once and cached. In the grid, row 0 holds the label and the number field, row 1
		// the Automatic button, row 2 the parameter panel in column 1, and row 3 the Manual
		// button.
		if(jPanCut == null) {
			GridBagConstraints csButCut = new GridBagConstraints();
			csButCut.gridx = 2;
			csButCut.gridy = 4;
			csButCut.anchor = GridBagConstraints.EAST;
			
			GridBagConstraints csJPanAutoParameters = new GridBagConstraints();
			csJPanAutoParameters.gridx = 1;
			csJPanAutoParameters.fill = GridBagConstraints.NONE;
			csJPanAutoParameters.anchor = GridBagConstraints.WEST;
			csJPanAutoParameters.gridy = 2;
			
			GridBagConstraints csRadAuto = new GridBagConstraints();
			csRadAuto.gridx = 0;
			csRadAuto.gridy = 1;
			csRadAuto.anchor = GridBagConstraints.WEST;
			
			GridBagConstraints csLab = new GridBagConstraints();
			csLab.gridx = 0;
			csLab.gridy = 0;
			csLab.anchor = GridBagConstraints.WEST;
			
			GridBagConstraints csNumCell = new GridBagConstraints();
			csNumCell.gridx = 1;
			csNumCell.gridy = 0;
			csNumCell.fill = GridBagConstraints.NONE;
			csNumCell.anchor = GridBagConstraints.WEST;

			GridBagConstraints csRadManual = new GridBagConstraints();
			csRadManual.gridx = 0;
			csRadManual.anchor = GridBagConstraints.WEST;
			csRadManual.gridy = 3;
			
			JPanel jPanCut1 = new JPanel();
			jPanCut1.setLayout(new GridBagLayout());
			
			JLabel jLabCellNumber = new JLabel();
			jLabCellNumber.setText("Cell number");
			jPanCut1.add(jLabCellNumber, csLab);
			jPanCut1.add(txtCellNumber, csNumCell);
			jPanCut1.add(jRadAutomatic, csRadAuto);
			jPanCut1.add(jRadManual, csRadManual);
			jPanCut1.add(getJPanAutoParameters(), csJPanAutoParameters);
			
			JPanel jPanCut2 = new JPanel();
			jPanCut2.setLayout(new BorderLayout());
			jPanCut2.add(jPanCut1, BorderLayout.NORTH);
			jPanCut2.add(getJPanPreview(), BorderLayout.CENTER);
			jPanCut2.add(getJButCut(), BorderLayout.SOUTH);
			jPanCut2.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder("Cut"), BorderFactory
							.createEmptyBorder(5, 5, 5, 5)));
			// The content sits in NORTH of an outer BorderLayout panel so it keeps its preferred
			// height instead of stretching.
			jPanCut = new JPanel(new BorderLayout());
			jPanCut.add(jPanCut2, BorderLayout.NORTH);
			
		}
		return jPanCut;
	}
	
	/**
	 * Gets the j pan auto parameters.
	 *
	 * @return the j pan auto parameters
	 */
	private JPanel getJPanAutoParameters() {
		if(jPanAutoParameters == null) {

			jTxtCircMin = new JFormattedTextField(doubleFormat);
			jTxtMinArea = new JFormattedTextField(integerFormat);
			jTxtExtension = new JFormattedTextField(integerFormat);
			
			// Defaults come from the static fields and are written in the default locale, so
			// CIRC_MIN 0.65 reads "0.65" or "0,65" depending on the decimal separator.
			jTxtCircMin.setText(doubleFormat.format(CIRC_MIN));
			jTxtMinArea.setText(integerFormat.format(AREA_MIN));
			jTxtExtension.setText(integerFormat.format(EXTENSION));
			
			JLabel jLabCircMin = new JLabel();
			jLabCircMin.setText("Circ. min");
			JLabel jLabAreaMin = new JLabel();
			jLabAreaMin.setText("Area Min");
			JLabel jLabExtension = new JLabel();
			jLabExtension.setText("Extension");
			
			// Zero rows with two columns lets the grid add rows as needed: the three label/field
			// pairs give three rows.
			GridLayout gridLayout = new GridLayout();
			gridLayout.setColumns(2);
			gridLayout.setRows(0);
			
			jPanAutoParameters = new JPanel();
			jPanAutoParameters.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
			jPanAutoParameters.setLayout(gridLayout);
			jPanAutoParameters.add(jLabCircMin, null);
			jPanAutoParameters.add(jTxtCircMin, null);
			jPanAutoParameters.add(jLabAreaMin, null);
			jPanAutoParameters.add(jTxtMinArea, null);
			jPanAutoParameters.add(jLabExtension, null);
			jPanAutoParameters.add(jTxtExtension, null);
		}
		return jPanAutoParameters;
	}

	/**
	 * Gets the j pan preview.
	 *
	 * @return the j pan preview
	 */
	private JPanel getJPanPreview() {
		if(jPanPreview == null) {
			// The preview starts with the manual_cut.tif image from the config's base directory.
			myPreview.setImage(Tools.getImageFromFile(fishConfig.getBaseDirectory()+FishConfig.FILESEP+"manual_cut.tif"));
			// Removing the listener before adding it keeps a single registration even if this code
			// runs more than once; removing an absent listener does nothing.
			myPreview.removeMouseListener(this);
			myPreview.setBorder(BorderFactory.createEtchedBorder());
			myPreview.addMouseListener(this);
			
			jPanPreview = new JPanel(new BorderLayout());
			jPanPreview.setMinimumSize(new Dimension(200, 200));
			jPanPreview.setPreferredSize(new Dimension(200, 200));
			jPanPreview.add(myPreview, BorderLayout.CENTER);
		}
		return jPanPreview;
	}

	/**
	 * Gets the j but cut.
	 *
	 * @return the j but cut
	 */
	private JButton getJButCut() {
		if(jButCut == null) {
			// The icon is resolved relative to this class's package, so it is looked up as
			// gui/images/add.png on the classpath.
			jButCut = new JButton(new ImageIcon(getClass().getResource("images/add.png")));
			jButCut.setToolTipText("Cut and add a nucleus from field");
			jButCut.setText("Add");
			jButCut.setActionCommand(Actions.CUT.toString());
			jButCut.addActionListener(this);
		}
		return jButCut;
	}
	
	/**
	 * Set the cell 's cut type
	 * @param bAutomatic <code>true</code> if the cell is automatically cutted, <code>false</code> else
	 */
	public void setCutType(boolean bAutomatic)
	{
		// Both listeners are detached while the selection changes and reattached at the end, so
		// each button keeps exactly one registration however often this method is called.
		jRadAutomatic.removeActionListener(this);
		jRadManual.removeActionListener(this);
		// Automatic mode enables the three detection parameters and manual mode disables them; the
		// button text is the same in both modes.
		if (bAutomatic)
		{
			jRadManual.setSelected(false);
			jRadAutomatic.setSelected(true);
			
			jTxtCircMin.setEnabled(true);
			jTxtMinArea.setEnabled(true);
			jTxtExtension.setEnabled(true);
				
			getJButCut().setText("add cell");
		}
		else
		{
			jRadManual.setSelected(true);
			jRadAutomatic.setSelected(false);
			
			jTxtCircMin.setEnabled(false);
			jTxtMinArea.setEnabled(false);
			jTxtExtension.setEnabled(false);
			
			getJButCut().setText("add cell");
		
		}
		jRadManual.addActionListener(this);
		jRadAutomatic.addActionListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {

		
		// The command strings were set from Actions.toString in initialize, getJButCut and the
		// radio buttons, so the comparisons use the same form.
		String cmd = e.getActionCommand();
		
		if (cmd.equals(Actions.CLOSE.toString()))
		{
			 closeDialog();
		}
		else if(cmd.equals(Actions.AUTOMATIC.toString()))
		{
			setCutType(true);
		}
		else if(cmd.equals(Actions.MANUAL.toString()))
		{
			setCutType(false);
		}
		else if(cmd.equals(Actions.CUT.toString()))
		{
			 try
			 {
				// commitEdit parses the text with integerFormat into the field's value, so "12"
				// becomes 12; text such as "abc" throws ParseException, and the method returns
				// after the message without cutting anything.
				txtCellNumber.commitEdit();
			 }
			 catch (ParseException e1)
			 {
				 e1.printStackTrace();
				 JOptionPane.showMessageDialog(null , "Please, enter a valid cell number" , "Cell number" , JOptionPane.ERROR_MESSAGE);
				 return;
			 }
			// Both variables hold the same number. numCell is incremented below to propose the
			// next number, while numCellToAdd stays unchanged so the Runnable cuts the number that
			// was entered.
			int numCell = ((Number) txtCellNumber.getValue()).intValue();
			int numCellToAdd = ((Number) txtCellNumber.getValue()).intValue();
			if(jRadManual.isSelected())  
			{
				// A manual cut needs a ROI on the displayed image; without one, only the message
				// is shown.
				if( imageStackPanel.getImagePlus().getRoi() != null)
				{

					boolean ok = true;
					// When a nucleus with this number already exists, the user must confirm the
					// overwrite. If that nucleus is the one displayed, it is deselected first;
					// cancelling sets ok to false and nothing is cut.
					Nucleus nucleus = fishConfig.getNucleus(numCell);
					if (nucleus != null)
					{
						
						if (JOptionPane.showConfirmDialog(null , "The cell "+numCell+" already exists "+
								"\nDo you want to overwrite existing cell with current selected ROI ?",
								"Overwrite existing Cell "+numCell, JOptionPane.OK_CANCEL_OPTION) ==  JOptionPane.OK_OPTION)
						{
							ok = true;
							if ((fishConfig.getDisplayedNucleus()!=null)&&
									(fishConfig.getDisplayedNucleus().getName().equals(String.valueOf(numCell))))
								fishConfig.deselectItem(fishConfig.getDisplayedNucleus());
						}
						else 
							ok = false;
					}
					if (ok)
					{
						// The cut runs on its own thread so the event thread is not blocked while
						// the modal progress monitor is shown; the Add button is disabled for the
						// duration.
						Runnable cutCellRunnable = new Runnable() 
						{
							public void run() 
							{
								getJButCut().setEnabled(false);
								ProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(myParent,100,true,1000);
								monitor.start("Cutting cell from field ...");
								try 
								{
										 // The ROI is read from the image when the thread runs,
										 // not when the button was pressed.
										 fishConfig.addCell(imageStackPanel.getImagePlus().getRoi(), numCellToAdd);
										 monitor.setCurrent("Processing", monitor.getTotal());
								}
				
								finally 
								{
									// The finally block drives the monitor to its total even when
									// addCell throws; in that case the lines after it, including
									// re-enabling the button, do not run.
									if(monitor.getCurrent()!=monitor.getTotal())
										monitor.setCurrent(null,monitor.getTotal());
								}
								getJButCut().setEnabled(true);
								// The preview is replaced with the config's annotation image so
								// the new cell appears in it.
								myPreview.setImage(fishConfig.getMyAnnotation().getImage());
								JOptionPane.showMessageDialog(null , "Cell "+numCellToAdd+" added");
							}
						};
						new Thread(cutCellRunnable).start(); 
						
						 // This runs on the event thread right after the thread starts, without
						 // waiting for it: entering 5 shows 6 in the field while cell 5 may still
						 // be in progress.
						 numCell ++;
						 txtCellNumber.setText(Integer.toString(numCell));
					}
				}
				else
					JOptionPane.showMessageDialog(null , "Please, select a ROI using toolbar tools" , "Roi missing" , JOptionPane.OK_CANCEL_OPTION);
			}
			else // automatic
			{
				// Any ROI on the image is removed before automatic detection starts.
				imageStackPanel.getImagePlus().killRoi(); 
				// The parameters are parsed with the formats that write them, so "1,000" is read as
				// 1000; text that does not parse stops the cut with a message.
				final double circ_min;
				// The parameters are final so the Runnable below can read them.
				final int area_min;
				final int extension;
				try
				{
					circ_min = doubleFormat.parse(jTxtCircMin.getText()).doubleValue();
					area_min = integerFormat.parse(jTxtMinArea.getText()).intValue();
					extension = integerFormat.parse(jTxtExtension.getText()).intValue();
				}
				catch (ParseException e1)
				{
					e1.printStackTrace();
					JOptionPane.showMessageDialog(null , "Please, enter numbers for circ. min, area min and extension" , "Automatic cut parameters" , JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Automatic detection starts only after confirmation, because detected cells
				// replace existing cells that have the same numbers.
				if (JOptionPane.showConfirmDialog(null , "Do you really want to launch cell automatic detection ?"+
						"\nNB : new cells will overwrite existing cells having same number" , "Launch automatic detection" , JOptionPane.OK_CANCEL_OPTION) ==  JOptionPane.OK_OPTION)
				{
					// The list size is taken before the thread starts and compared with the size
					// afterwards to report the count; for example, 3 before and 8 after reports "5
					// cell(s) added".
					final int before = fishConfig.getNucleusList().size();
					
					Runnable automaticCutCellRunnable = new Runnable() 
					{
						public void run() 
						{
							getJButCut().setEnabled(false);
							ProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(myParent, 100,true,1000);
							monitor.start("Cell automatic cut");
							try 
							{
								// Numbering starts at the entered number, and the value returned
								// is stored in the shared field newnumCell, which is then shown in
								// the number field as the next proposal.
								newnumCell = fishConfig.addCellsAutomatically(numCellToAdd,circ_min, area_min, extension);
								monitor.setCurrent("Processing", monitor.getTotal());
							}
							finally 
							{
								if(monitor.getCurrent()!=monitor.getTotal())
									monitor.setCurrent(null,monitor.getTotal());
							}
							System.out.println("new number = "+newnumCell);
							getJButCut().setEnabled(true);
							int after = fishConfig.getNucleusList().size();
							myPreview.setImage(fishConfig.getMyAnnotation().getImage());
							txtCellNumber.setText(Integer.toString(newnumCell));
						
							JOptionPane.showMessageDialog(null , (after-before)+" cell(s) added");
						}
					};
					new Thread(automaticCutCellRunnable).start(); 
					
				}
			}		
		}
			
	}


	/* (non-Javadoc)
	 * @see gui.ImageStackPanel.PanelRebuiltListener#panelRebuilt(java.util.EventObject)
	 */
	public void panelRebuilt(EventObject event) 
	{
		// Repacking lets the frame fit the new preferred sizes after the image panel rebuilds
		// itself.
		pack();
	}

	/**
	 * The main method.
	 *
	 * @param args the arguments
	 */
	public static void main(String[] args )
	{
		System.out.println("debut");
		// Standalone launcher: it builds a config from a fixed sample directory with a new
		// SmartFish3D and opens channel 0 of it.
		CellCutter cellCutter = new CellCutter(null, new FishConfig("C:\\Documents and Settings\\jdoe\\Bureau\\sample",new SmartFish3D()),0);
		
		cellCutter.pack();
	
	    cellCutter.setVisible( true );

		cellCutter.dispose();
	    System.out.println("Fini!");
	}

	/* (non-Javadoc)
	 * @see javax.swing.JFrame#setTitle(java.lang.String)
	 */
	public void setTitle(String strTitle) {
		super.setTitle(strTitle);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent e) 
	{
		// Only clicks on the preview are handled; they open the picture with this frame passed to
		// showPicture.
		if (e.getSource() == myPreview)
		{
			if (myPreview!=null)
				myPreview.showPicture(this);
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent arg0) {
		
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent arg0) {
		
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent arg0) {
		
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent arg0) {
		
	}

}
