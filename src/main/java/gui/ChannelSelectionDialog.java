/*
 * Shows a modal dialog that lets the user pick one channel by name from a FishConfig, optionally
 * with an extra "All channels" entry at the end. The constructor builds a combo box and OK and
 * Cancel buttons. actionPerformed records the pressed button in choice and disposes the dialog.
 * Because the dialog is application modal, setVisible(true) blocks until then, and afterwards the
 * caller reads getExitOption and getSelectedChannelIndex, as main does.
 */
package gui;

import fish.FishConfig;
import fish.FishNucleusResult;
import fish.SmartFish3D;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

import tools.MiscFactory;

public class ChannelSelectionDialog extends JDialog implements ActionListener {

    public enum Choice {OK, CANCEL};
    
    /**
     * Stays null until OK or Cancel is pressed.
     */
    private Choice choice;

	private JComboBox channelList;

	private JButton okButton, cancelButton;

    private final static String OK = "ok";
    
    private final static String CANCEL = "cancel";
    
    private final static String ALL_CHANNEL = "All channels";
   

    /**
     * title must not be null, since equals is called on it. defaultChannelIndex must fit the
     * combo, counting the extra "All channels" entry when showAllChannelChoice is true.
     */
    public ChannelSelectionDialog(String title, FishConfig fishConfig, int defaultChannelIndex, boolean showAllChannelChoice) {

    	setIconImage(MiscFactory.createImageIcon("images/channel.png").getImage());

        if (title.equals("")== true) {
        	this.setTitle("Select channel ...");
        } else {
            this.setTitle(title);
        }

        final WindowAdapter windowAdapter = new WindowAdapter() {


            public void windowClosing(WindowEvent we) {
                JOptionPane.showMessageDialog(null, "Please use Ok or Cancel button");
            }};
        // The window's close button does nothing but show a message, so OK and Cancel are the only
        // ways the dialog sets choice.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        //Add windowListener to prevent using 'X' button
        this.addWindowListener(windowAdapter);

        if(showAllChannelChoice){
        	final List<String> list = Arrays.asList( fishConfig.getChannelsNamesList());
        	// Arrays.asList returns a fixed-size list that would throw
        	// UnsupportedOperationException on add, so the names are first copied into an
        	// ArrayList.
        	final List<String> newList = new ArrayList<String>(list);  
        	// The extra entry goes last, so its index equals the channel count. With three
        	// channels, indices 0 to 2 are channels and 3 is "All channels".
        	newList.add(new String(ALL_CHANNEL));  
        	channelList = new JComboBox(newList.toArray());
        } else {
        	channelList = new JComboBox(fishConfig.getChannelsNamesList());
        }
        // JComboBox throws IllegalArgumentException for an index below -1 or at least the item
        // count. An index of -1 leaves nothing selected.
        channelList.setSelectedIndex(defaultChannelIndex);
        this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        this.setLocationRelativeTo(null);
        
        JPanel listPanel = new JPanel(new GridLayout(0, 1));
        listPanel.add(channelList);
        Border border = BorderFactory.createTitledBorder("Please, choose a channel in list");
        listPanel.setBorder(border);
        add(listPanel, BorderLayout.CENTER);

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
        // The glue takes up the spare width and pushes Cancel and OK to the right edge, with a
        // 10-pixel gap between them.
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(Box.createRigidArea(new Dimension(20, 0)));
        buttonPane.add(cancelButton);
        buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPane.add(okButton);
        
        add(buttonPane, BorderLayout.SOUTH);
    }
    
  
    public static void main(String[] args){
    	
    	ChannelSelectionDialog dialog= new ChannelSelectionDialog("test", new FishConfig("",new SmartFish3D()), 1, false);  

       
        dialog.pack();
        dialog.setVisible (true);
        
        System.out.println(dialog.getExitOption());
        System.out.println("channel index == " +dialog.getSelectedChannelIndex());
        
        System.out.println("Fini!");
    }
        
        
	/**
	 * Any other action command is ignored and the dialog stays open.
	 */
	public void actionPerformed(ActionEvent e) {      
        String cmd = e.getActionCommand();
        if (cmd.equals(OK)) {
        	choice = Choice.OK;
            dispose();
        } else if (cmd.equals(CANCEL)) {
            choice = Choice.CANCEL;
            dispose();
        }
    }
	
	private void initialize(FishNucleusResult.ProcessType nucleusSegmentationType) {
	}
	       
    public Choice getExitOption() {
        return choice;
    } 
    
    /**
     * Renvoie l'index du canal choisi
     * 
     * @return index du canal choisi
     */
    public  int getSelectedChannelIndex() {
       // The combo still holds its selection after dispose, so this can be read once setVisible
       // returns. It returns -1 if nothing is selected, and the channel count when "All channels"
       // was chosen.
       return channelList.getSelectedIndex();
       
    }       
        
}
