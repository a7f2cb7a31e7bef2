/*
 * Builds a Swing panel for one constraint row: a check box, a combo of constraint choices, an "of"
 * label, a channel combo and an "object" label on one line, with two radio buttons below that
 * choose between isobarycenters and mass centers. The constructor runs initComponents, which
 * places each widget through its lazy getter and then groups the two radio buttons so that only
 * one can be on. No public method exposes the widgets or their selections. main shows the panel on
 * its own in a frame on the event thread.
 */
package gui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.dyno.visual.swing.layouts.Constraints;
import org.dyno.visual.swing.layouts.GroupLayout;
import org.dyno.visual.swing.layouts.Leading;

public class ChannelConstraint extends JPanel {

	
	private static final long serialVersionUID = 1L;
	
	private JCheckBox jChkConstraint;
	
	private JComboBox jConstraint;
	
	private JComboBox jChannel;
	
	private JLabel jLabOf;
	
	private JLabel jLabObject;
	
	private JRadioButton jRadIsoBarycenters;
	
	private JRadioButton jRadMassCenters;
	
	private ButtonGroup buttonGroupObjectCenterType;
	
	private final static String  PREFERRED_LOOK_AND_FEEL = 
		       "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
	
	/**
	 * This is the default constructor
	 */
	public ChannelConstraint() {
		super();
		initComponents();
	}
	
	/**
	 * This method initializes this
	 * 
	 */
	private void initComponents() {
		// The titled border uses the leading title position, a bold 12-point Dialog font and dark
		// grey text.
		setBorder(BorderFactory.createTitledBorder(null, "Other channels Constraint", TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
		setLayout(new GroupLayout());
		// The first number of each Leading is the offset from that edge, so the top row runs left
		// to right: check box at x=12, constraint combo at 104, "of" at 312, channel combo at 330
		// and "object" at 449. The two radio buttons sit below at x=32, at y=64 and y=87.
		add(getJChkConstraint(), new Constraints(new Leading(12, 10, 10), new Leading(8, 8, 8)));
		add(getJLabOf(), new Constraints(new Leading(312, 10, 10), new Leading(12, 12, 12)));
		add(getJLabObject(), new Constraints(new Leading(449, 35, 10, 10), new Leading(12, 12, 12)));
		add(getJComboChannel(), new Constraints(new Leading(330, 109, 10, 10), new Leading(9, 10, 10)));
		add(getJConstraint(), new Constraints(new Leading(104, 198, 10, 10), new Leading(9, 10, 10)));
		add(getJRadIsoBaryCenters(), new Constraints(new Leading(32, 10, 10), new Leading(64, 10, 10)));
		add(getJRadMassCenters(), new Constraints(new Leading(32, 6, 6), new Leading(87, 7, 7)));
		// This runs after the adds, and the getters hand back the same instances that were just
		// placed, so the group holds the buttons that are on screen.
		initButtonObjectCenterType();
		// When the panel is a frame's content pane, as in main, pack and the frame's layout set
		// its size instead.
		setSize(515, 159);
	}

	/**
	 * This method initializes buttonGroupObjectCenterType
	 * 
	 */
	private void initButtonObjectCenterType() {	
		// A ButtonGroup keeps a selected button only if the group has no selection yet.
		// Isobarycenters is added first and is unselected, then mass centers arrives selected, so
		// mass centers becomes the group's selection.
		buttonGroupObjectCenterType = new ButtonGroup();
		buttonGroupObjectCenterType.add(getJRadIsoBaryCenters());
		buttonGroupObjectCenterType.add(getJRadMassCenters());
	}

	/**
	 * This method initializes jRadMassCenters
	 * 
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getJRadMassCenters() {
		// Each getter creates its widget on the first call and returns that same instance
		// afterwards, so calling it twice is harmless. Mass centers starts selected, which makes
		// it the default.
		if(jRadMassCenters == null) {
			jRadMassCenters = new JRadioButton();
			jRadMassCenters.setSelected(true);
			jRadMassCenters.setText("use mass centers");
		}
		return jRadMassCenters;
	}

	/**
	 * This method initializes jRadIsoBaryCenters
	 * 
	 * @return javax.swing.JRadioButton
	 */
	private JRadioButton getJRadIsoBaryCenters() {
		// Starts unselected, so it loses to mass centers when both join the group.
		if(jRadIsoBarycenters == null) {
			jRadIsoBarycenters = new JRadioButton();
			jRadIsoBarycenters.setText("use isobarycenters");
		}
		return jRadIsoBarycenters;
	}

	/**
	 * This method initializes jLabObject	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getJLabObject() {
		if(jLabObject == null) {
			jLabObject = new JLabel();
			jLabObject.setText("object");
		}
		return jLabObject;
	}

	/**
	 * This method initializes jLabOf	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getJLabOf() {
		if(jLabOf == null) {
			jLabOf = new JLabel();
			jLabOf.setText("of");
		}
		return jLabOf;
	}

	/**
	 * This method initializes jChannel	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getJComboChannel() {
		if(jChannel == null) {
			jChannel = new JComboBox();
			// The model is fixed at four entries here; only this class can replace it, because the
			// combo is private.
			jChannel.setModel(new DefaultComboBoxModel(new Object[] { "item0", "item1", "item2", "item3" }));
			jChannel.setDoubleBuffered(false);
			jChannel.setBorder(null);
		}
		return jChannel;
	}

	/**
	 * This method initializes jConstraint	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getJConstraint() {
		if(jConstraint == null) {
			jConstraint = new JComboBox();
			jConstraint.setModel(new DefaultComboBoxModel(new Object[] { "azeazeazeaze", "item1", "item2", "item3" }));
			jConstraint.setDoubleBuffered(false);
			jConstraint.setBorder(null);
		}
		return jConstraint;
	}

	/**
	 * This method initializes jChkConstraint	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getJChkConstraint() {
		if(jChkConstraint == null) {
			jChkConstraint = new JCheckBox();
			// The check box starts ticked.
			jChkConstraint.setSelected(true);
			jChkConstraint.setText("accepted if");
		}
		return jChkConstraint;
	}
	
	/**
     * Create the GUI and show it.  For thread safety,
     * this method should be invoked from the
     * event-dispatching thread.
     */
    private static void createAndShowGUI() {
        // Create and set up the window.
        JFrame frame = new JFrame("toto");
        // Closing the frame ends the whole JVM.
        frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
 
        // Add content to the window.
        ChannelConstraint channelConstraint=new ChannelConstraint();
        frame.setContentPane(channelConstraint);
 
        // Display the window.
        frame.pack();
        frame.setVisible(true);
    }
 
    /**
     * invokeLater queues createAndShowGUI on the event-dispatching thread, so the Swing components
     * are built on that thread and not on the main thread.
     */
    public static void main(String[] args) {
        //Schedule a job for the event-dispatching thread:
        //creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable() {
        public void run() {
                createAndShowGUI();
            }
        });
	}
}
