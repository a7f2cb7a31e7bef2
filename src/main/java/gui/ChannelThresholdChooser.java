/*
 * Shows a modal dialog for choosing how a channel is thresholded: automatic, or manual with a
 * value from a spinner, next to a zoomable preview of the image stack. Changing the spinner
 * reapplies the threshold to every slice of the preview. The constructor builds the widgets and
 * ends with initialize, which sets the radio buttons and the spinner from the given type and
 * value. actionPerformed handles the radio buttons, which enable or disable the spinner, and OK
 * and Cancel, which store choice, dispose the dialog and free the preview's memory. Callers read
 * getExitOption, getThresholdType and getThresholdValue after setVisible returns.
 */
package gui;

import fish.FishImage3D.SeuilType;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import tools.MiscFactory;

public class ChannelThresholdChooser extends JDialog implements ActionListener, ImageStackPanel.PanelRebuiltListener {

	private static final long serialVersionUID = 1L;

	public enum Choice {OK, CANCEL};
    
    private Choice choice;

    /**
     * The labels use the lower-cased enum names, but the action commands set in the constructor
     * use toString unchanged, and actionPerformed compares against that.
     */
    private JRadioButton automaticButton
        = new JRadioButton(SeuilType.AUTOMATIC.toString().toLowerCase() + " threshold");

    private JRadioButton manualButton
        = new JRadioButton(SeuilType.MANUAL.toString().toLowerCase() + " threshold");

    private ButtonGroup seuilTypeGroup = new ButtonGroup();
    
    private JSpinner jSpinner;

    private CustomImageStackPanel customImageStackPanel;

    private JButton okButton, cancelButton;

    private final static String OK = "ok";
    
    private final static String CANCEL = "cancel";
    
    private ImagePlus imagePlus;
    
    /**
     * pTitle must not be null, and imagePlus must have a processor, because its type picks the
     * spinner range.
     */
    public ChannelThresholdChooser(String pTitle, SeuilType seuilType, int seuilValue, ImagePlus imagePlus ) {

    	this.imagePlus = imagePlus;
    	
    	setIconImage(MiscFactory.createImageIcon("images/yin-yang.png").getImage());
        
        if (pTitle.equals("")) {
        	this.setTitle("Set channel threshold ..");
        } else {
            this.setTitle(pTitle);
        }
       
        // Threshold spinner set depending of the number of intensity levels;
        if (imagePlus.getProcessor() instanceof ByteProcessor) {
        	// An 8-bit image has 256 levels, so the spinner runs from 0 to 255 in steps of 1.
        	jSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 255, 1));
        } else { // 16 et 32 bits
        	// 16-bit and 32-bit images share the range 0 to 65535. For float data, values above
        	// that cannot be entered.
        	jSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 65535, 1));
        }

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        //Add windowListener to prevent using 'X' button
        this.addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent we) {
                JOptionPane.showMessageDialog(null, "Please use Ok or Cancel button");
            }});
        
        // Application modality makes setVisible(true) block the caller until OK or Cancel disposes
        // the dialog.
        this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        this.setLocationRelativeTo(null);
        
        //Create a panel listing radio buttons to choose seuil type
        JPanel radioPanel = new JPanel(new GridLayout(0, 2));
        
        automaticButton.setActionCommand(SeuilType.AUTOMATIC.toString());       
        automaticButton.addActionListener(this);
        manualButton.setActionCommand(SeuilType.MANUAL.toString());
        manualButton.addActionListener(this);

        //Group the radio buttons.
        seuilTypeGroup.add(automaticButton);
        seuilTypeGroup.add(manualButton);

        radioPanel.add(automaticButton);
        radioPanel.add(new JLabel(""));
        radioPanel.add(manualButton);
       
        radioPanel.add(jSpinner);

        jSpinner.addChangeListener(
        new ChangeListener() {			
        	public void stateChanged(ChangeEvent arg0) {
        		// The current slice is read before thresholdStack runs, because thresholdStack
        		// moves through every slice and uses this value to return to it.
        		thresholdStack(getThresholdValue(), customImageStackPanel.getImagePlus().getSlice());
        	}
		});
        
        Border border = BorderFactory.createTitledBorder("Choose a channel threshold method");
        radioPanel.setBorder(border);
        add(radioPanel, BorderLayout.NORTH);
        
        customImageStackPanel = new CustomImageStackPanel(imagePlus);
        customImageStackPanel.addPanelRebuiltListener(this);
        add(customImageStackPanel, BorderLayout.CENTER);
        
        //Create the OK and Cancel buttons
        okButton = new JButton("OK");
        cancelButton = new JButton("Cancel");
        okButton.setActionCommand(OK);
        cancelButton.setActionCommand(CANCEL);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
       
        //Create a panel that uses BoxLayout. 
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane,
                                           BoxLayout.LINE_AXIS));
        buttonPane.setBorder(BorderFactory.createEmptyBorder(10,10,5,5));
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(Box.createRigidArea(new Dimension(20, 0)));
        buttonPane.add(cancelButton);
        buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPane.add(okButton);
        
        add(buttonPane, BorderLayout.SOUTH);
        // This must come after the preview is created. setValue fires the spinner listener, which
        // uses customImageStackPanel, when the value differs from the initial 0. For example,
        // seuilValue 10 triggers a preview pass, while 0 does not.
        initialize(seuilType, seuilValue);
    }

    public static void main(String[] args) {
        ChannelThresholdChooser dialog= new ChannelThresholdChooser("", SeuilType.AUTOMATIC, 10,new ImagePlus("E:\\sfimages\\Nucleus-16.tif"));  

       
        dialog.pack();
        dialog.setVisible (true);
        
        System.out.println(dialog.getExitOption());
        System.out.println("type== " +dialog.getThresholdType());
        System.out.println("value== " +dialog.getThresholdValue());
        
        System.out.println("Fini!");
    }
        
	public void actionPerformed(ActionEvent e) {      
        String cmd = e.getActionCommand();
        if (cmd.equals(OK)) {
        	choice = Choice.OK;
            dispose();
            // The preview's memory is freed only once the dialog closes through OK or Cancel.
            customImageStackPanel.freeMemory();
        } else if (cmd.equals(CANCEL)) {
            choice = Choice.CANCEL;
            dispose();
            customImageStackPanel.freeMemory();
        } else if (cmd.equals(SeuilType.AUTOMATIC.toString())) {
        	// Disabling the spinner keeps its value, so getThresholdValue still returns it in
        	// automatic mode.
        	jSpinner.setEnabled(false);
        }else if (cmd.equals(SeuilType.MANUAL.toString())) {
        	jSpinner.setEnabled(true);
        }
    }
	
	class CustomImageStackPanel extends ImageStackPanel {

		private int currentSlice = 0;

		/**
		 * @param imp
		 */
		public CustomImageStackPanel(ImagePlus imp) {
			// The preview's toolbar offers only zooming.
			super(imp,ImageStackPanel.TOOLBAR_ZOOM_ONLY);			
		}

		@Override
		public synchronized void adjustmentValueChanged(AdjustmentEvent e) {
			super.adjustmentValueChanged(e);
		}
	}

	/**
	 * ImageJ slices are numbered from 1, so the loop covers 1 to the stack size. Each setSlice
	 * changes the preview's current slice, which leaves the last slice current when the loop ends.
	 */
	private void thresholdStack(int thresholdValue, int currentSlice) {
        for(int i=1; i<=imagePlus.getStackSize(); i++){
        	customImageStackPanel.getImagePlus().setSlice(i);
        	ImageProcessor ip = customImageStackPanel.getImagePlus().getProcessor();
            // With RED_LUT, pixels from thresholdValue to the image type's maximum are shown in red.
            ip.setThreshold(thresholdValue, ip.maxValue(), ImageProcessor.RED_LUT);
        }
        // Shows the slice that was current before the loop, then repaints the canvas so the new
        // red overlay appears.
        customImageStackPanel.stackWindow.showSlice(currentSlice);
        customImageStackPanel.getCustomImageCanvas().repaint();
	}
	
	private void initialize(SeuilType parSeuilType, int parSeuilValue) {
		// A null type is handled like automatic: the spinner gets the value but stays disabled.
		if (null == parSeuilType) {
			this.automaticButton.setSelected(true);
			this.manualButton.setSelected(false);
			jSpinner.setValue(new Integer(parSeuilValue));
			this.jSpinner.setEnabled(false);
		} else if (parSeuilType == SeuilType.MANUAL) {
			this.automaticButton.setSelected(false);
			this.manualButton.setSelected(true);
			jSpinner.setValue(new Integer(parSeuilValue));
			this.jSpinner.setEnabled(true);
		} else {// automatic 
			automaticButton.setSelected(true);
			manualButton.setSelected(false);
			jSpinner.setValue(new Integer(parSeuilValue));
			jSpinner.setEnabled(false);
		}
	}
    
    public void panelRebuilt(EventObject event) {
        // Resizes the dialog to fit the preview after the stack panel rebuilds itself.
        pack();
    }

    public Choice getExitOption() {
        return choice;
    }    

    /**
     * Renvoie le seuil du canal
     * 
     * @return le seuil du canal
     */
    public int getThresholdValue() {
    	// The value is read from the model whatever the threshold type. A null value gives
    	// IllegalStateException instead of a NullPointerException from the cast.
    	if (jSpinner.getModel().getValue() != null) {
    		return ((Number)jSpinner.getModel().getValue()).intValue();
    	} else {
    		throw new IllegalStateException();
    	}
    }
    
    /**
     * Renvoie le type de seuillage du canal
     * 
     * @return type de seuillage du canal
     */
    public SeuilType getThresholdType() {
    	// Any state in which automatic is not selected is reported as manual.
    	if (automaticButton.isSelected()) {
    		return SeuilType.AUTOMATIC;
    	} else {
    		return SeuilType.MANUAL;
    	}
    }    
}
