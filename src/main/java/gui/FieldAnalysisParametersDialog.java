/*
 * Edits a FishConfig in place through a modal dialog: a channel list picks which channel's
 * settings the three tabs show, and a bottom panel holds the settings shared by all channels.
 * Selecting a channel fills the tabs from that channel's configuration while the field listeners
 * are detached. Once the listeners are back, each committed field value, checkbox toggle, combo
 * change or radio click is written straight into the channel at listSelectedIndex or into the
 * global config. The three volume fields are cross-checked, and an entry that breaks their
 * ordering is reverted. OK or Cancel records a Choice and disposes the dialog.
 */
package gui;

import fish.FishConfig;
import fish.OtherChannelConstraint;
import fish.SmartFish3D;
import fish.SmartFish3DApplication;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import tools.MiscFactory;
import tools.SpringUtilities;

/**
 * GUI to display configuration (and loaded configuration).
 */
public class FieldAnalysisParametersDialog extends JDialog implements ActionListener, ListSelectionListener,
        PropertyChangeListener, ItemListener {
   /**
    * Default text of the image-processing tab's description pane; addParameterMouseListener puts
    * it back whenever the pointer leaves one of that tab's parameters or labels.
    */
   private static final String MSG_IMAGE_PROCESSING = "Nemo apply three differents filters on images stack :\n" +
           "-Median 3D filter\n" +
           "-TopHat 3D filter\n" +
           "-Smooth objects filter\nYou can enable or disable these filters";

   /**
    * Hover help shared by the Min SNR label and its field; the field's committed value is written
    * to the channel's SNR1 in propertyChange.
    */
   private static final String MSG_IMAGE_LOWSNR = "Min SNR (Minimal Signal to Noise Ratio value)\n" +
           "If channel SNR if lower than this value, channel is tagged with a <<Low SNR>> " +
           "message . A Low SNR channel usually denotes a low quality image source. " +
           "Please note that this parameter only add a message and change channel label color in red, it is just a warning";

   private static final String MSG_IMAGE_SKIPOBJECTSMOOTHING = "Check this check box to skip objects smoothing";

   private static final String MSG_IMAGE_SKIPTOPHAT3D = "Check this check box to skip TopHat 3D filter";

   private static final String MSG_IMAGE_SKIPMEDIAN3D = "Check this check box to skip Median 3D filter";

   /**
    * Default text of the objects tab. Its note on equal '2 Objects min vol' and Max Vol matches
    * propertyChange, which accepts that equality because the upper bound there is checked with <=.
    */
   private static final String MSG_OBJECTS_PROCESSING = "After image processing, Nemo detect objetcs and " +
           "automatically accept or reject them depending on the following settings\n\n" +
           "\nNB: You can disable double object splitting by setting the same " +
           "value for '2 Objects min vol' and Max Vol";

   private static final String MSG_OBJECTS_NBMAXOBJECTS = "Expected object number\n\n" +
           "Nemo compare detected object number with this value and tag channel with <<more objects>> or <<less object>> message. " +
           "Please note that this parameter only tag the channel (add a message and change channel label color in red), " +
           "it is just a warning.";

   private static final String MSG_OBJECTS_MINVOL = "Object minimal volume to be accepted\n\n" +
           "If object volume is lower than Min vol, object is rejected (it is still displayed but is excluded from results files and database). " +
           "Object is also tagged with <<small object>> message." +
           "This parameter is used to tag small object resulting from image small artifacts. " +
           "User can explicitly accepts object using 'Accept object' command (in treeview object node contextual menu).";

   private static final String MSG_OBJECTS_MAXVOL = "Object maximum volume to be accepted\n\n" +
           "If object volume is greater than Max vol, object is rejected (it is still displayed but is excluded from results files and database). " +
           "Object is also tagged with <<big object>> message." +
           "This parameter is used to tag big object resulting from image big artifacts. " +
           "User can explicitly accepts object using 'Accept object' command (in treeview object node contextual menu).";

   /**
    * Hover text for the 2-object volume; the ordering it relies on is enforced in propertyChange
    * as VolMin < Vol2 <= VolMax.
    */
   private static final String MSG_OBJECTS_MINVOL2OBJ = "Object minimal volume for splitting\n\n" +
           "Minimal volume from which Nemo will try to split one object as two smallest (gene chromatid, overlapping chromosome)." +
           "If object volume is greater to '2 Objects min vol' and lower or equal to 'Max Vol'," +
           " Nemo will try to split it as 2 smaller objects. These two sub objects are then accepted only " +
           "if their local maxima distance is greater than '2 Objects min dist'.";

   /**
    * Shared hover text for the constraint checkbox and both constraint combos, all wired to the
    * objects tab's description pane.
    */
   private static final String MSG_OBJECTS_OTHERCHANNELCONSTRAINT = "Object colocalization constraint\n\n"
           + "Object will be automatically rejected if it do not verify the constraint"
           + "Select one colocalisation constraint (inside, border, outside,etc.) for one channel "
           + "and Nemo will reject each detected object not compliant with constraint."
           + "Example, if you setup the channel A having an 'INSIDE channel B' constraint, "
           + "each objects from channel A must be inside at least one object from channel B to be accepted.";

   private static final String MSG_OBJECTS_DISTMIN2OBJ = "Sub objects minimum distance\n\n" +
           "Local maxima minimal distance to accept sub objects coming from object split.";

   private static final String MSG_MEASUREMENTS = "After object processing, Nemo provide various measurements";

   /**
    * Hover text for the Feret checkbox, whose toggles set the channel's measure-Feret flag in
    * itemStateChanged.
    */
   private static final String MSG_MEASUREMENTS_FERET = "Process Feret distance (maximum diameter) \n\n" +
           "WARNING : Feret distance can be time consuming for big objects (nucleus).";
    /**
     * Choice in OK,CANCEL values
     */
    public enum Choice {
        OK, CANCEL;
    }

    /**
     * Exit result read by getExitOption; it stays null until OK or Cancel is pressed, because
     * actionPerformed is the only place that assigns it.
     */
    private Choice choice;
    private JButton okButton;
    private JButton cancelButton;
    /**
     * Action commands for the OK and Cancel buttons; actionPerformed compares the event command
     * against these to tell the buttons apart from the radio-button commands.
     */
    private static final String OK = "ok";
    private static final String CANCEL = "cancel";
    /**
     * Configuration being edited. Listeners write into it as soon as a value is committed, so the
     * caller's object already holds the edits when the dialog closes, whichever button closes it.
     */
    private FishConfig fishConfig;
    /**
     * Passed to doubleFormat so decimals are not cut to NumberFormat's default of three fraction
     * digits: 0.12345 shows as 0.12345 rather than 0.123.
     */
    private static int MAXIMUM_FRACTION_DIGIT = 15;
    private JLabel jLabName = null;
    private JFormattedTextField jTxtLowSNR = null;
    private JFormattedTextField jTxtHighSNR = null;
    private JFormattedTextField jTxtNbMaxObject = null;
    private JFormattedTextField jTxtVolMin = null;
    private JFormattedTextField jTxtVolMax = null;
    private JFormattedTextField jTxtVolMin2Obj = null;
    private JFormattedTextField jTxtDistMin2Obj = null;
    private JCheckBox jChkMorphomath = null;
    private JCheckBox jChkSkipMedian3D = null;
    private JCheckBox jChkSkipTopHat3D = null;
    private JCheckBox jChkMeasureFeret =null;

    private JButton jButAddVirtual = null;
    private JButton jButRemoveVirtual=null;

    private JFormattedTextField jTxtXYresolution=null;
    private JFormattedTextField jTxtZresolution=null;
    private JPanel jPanGeneList = null;
    private JList jGeneList = null;
    /**
     * Shared by every decimal field; it must exist before any field getter runs, because each
     * field is constructed around it.
     */
    private NumberFormat doubleFormat = null;
    /**
     * Used only by the expected-object-count field, so that field formats whole numbers.
     */
    private NumberFormat integerFormat = null;
    /**
     * Channel index that every per-channel edit goes to. valueChanged updates it only after the
     * fields are filled, so while filling it still points at the previously shown channel.
     */
    private int listSelectedIndex;
    /**
     * Built lazily; its tabs show the per-channel parameters of the channel selected in jGeneList.
     */
    private JTabbedPane jTabbedPaneChannelParam;
    private JPanel jPanGeneParam;
    private JComboBox jConstraint;
    private JComboBox jChannel;
    private JCheckBox jChkConstraint;
    private JLabel jLabObject;
    private JLabel jLabOf;
    private JRadioButton jRadIsoBarycenters;
    private JRadioButton jRadMassCenters;
    private ButtonGroup buttonGroupObjectCenterType;


    /**
     * Constructor with fish configuration.
     * @param myFishConfig
     */
    public FieldAnalysisParametersDialog(FishConfig myFishConfig) {

        // setup the dialog
        setMinimumSize(new Dimension(550, 300));
        setResizable(false);
        setIconImage(MiscFactory.createImageIcon("images/field-configuration.png").getImage());

        // give it a title
        setTitle("Field configuration");

        //Disable standard exit button
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // Because the default close operation does nothing, closing from the title bar only shows
        // this reminder, and choice can only be set by the two buttons.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                JOptionPane.showMessageDialog(null, "Please use Ok or Cancel button");
            }
        });

        // make the dialog modal
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        // center the dialog
        setLocationRelativeTo(null);

        // make the interface
        doubleFormat = NumberFormat.getNumberInstance();
        doubleFormat.setMaximumFractionDigits(MAXIMUM_FRACTION_DIGIT);
        integerFormat = NumberFormat.getIntegerInstance();
        // fishConfig must be assigned before the tabbed pane is built, since getJComboChannel and
        // getJComboConstraint read channel names and constraint names from it while the objects
        // tab is created.
        this.fishConfig = myFishConfig;
        setLayout(new BorderLayout());
        getjPanGeneList().setLayout(new BorderLayout());
        JPanel jPanListAndDetails = new JPanel(new BorderLayout());
        jPanListAndDetails.add(getjPanGeneList(), BorderLayout.WEST);
        // Building the tabs creates the SNR, volume, count and distance fields, the checkboxes and
        // both constraint combos, which addListeners later uses directly.
        jPanListAndDetails.add(getJTabbedPaneChannelParam(), BorderLayout.CENTER);
        jPanListAndDetails.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Channels")
                , BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        JPanel jPanListAndDetailsAndGlobal = new JPanel(new BorderLayout());
        jPanListAndDetailsAndGlobal.add(jPanListAndDetails, BorderLayout.CENTER);
        // Creates the XY and Z resolution fields and both center-type radio buttons; these must
        // also exist before addListeners runs.
        jPanListAndDetailsAndGlobal.add(getJPanGeneralParam(), BorderLayout.SOUTH);
        // Must run after every listened component exists: addListeners dereferences the fields
        // directly and would throw a NullPointerException on any that is still null.
        addListeners();
        // Fills the channel list and selects index 0, which through valueChanged loads channel 0
        // into the tabs; the resolution fields and center-type radios are filled in the same call.
        updateGUIfromModel(myFishConfig, 0);

        // make the buttons
        this.okButton = new JButton("OK");
        this.cancelButton = new JButton("Cancel");
        this.okButton.setActionCommand(OK);
        this.cancelButton.setActionCommand(CANCEL);
        this.okButton.addActionListener(this);
        this.cancelButton.addActionListener(this);
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
        buttonPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 5));
        // The glue takes the spare width, pushing Cancel and OK to the right edge with a 10 px gap
        // between them.
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(Box.createRigidArea(new Dimension(20, 0)));
        buttonPane.add(this.cancelButton);
        buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPane.add(this.okButton);
        add(jPanListAndDetailsAndGlobal, BorderLayout.CENTER);
        add(buttonPane, BorderLayout.SOUTH);

    }


    /**
     * Created once and cached; the tab order here is the order shown to the user: image
     * processing, object validation, measurements.
     */
    private JTabbedPane getJTabbedPaneChannelParam() {
        if (jTabbedPaneChannelParam == null) {

            jTabbedPaneChannelParam = new JTabbedPane();
            jTabbedPaneChannelParam.setBorder(BorderFactory.createEtchedBorder(BevelBorder.LOWERED, null, null));
            jTabbedPaneChannelParam.addTab("Image processing", getJPanImageProcessing());
            jTabbedPaneChannelParam.addTab("Objects validation", getJPanObjectsProcessing());
            jTabbedPaneChannelParam.addTab("Measurements", getJPanMeasurements());
        }
        return jTabbedPaneChannelParam;
    }



    /**
     * Not cached, unlike the component getters: each call builds a new panel around the same
     * cached resolution fields and radio buttons. The constructor calls it once.
     */
    private JPanel getJPanGeneralParam() {
        JPanel jPanGeneralParamXYZ = new JPanel();
        // Zero rows with two columns lets the grid grow to any row count while pairing each label
        // with its field.
        jPanGeneralParamXYZ.setLayout(new GridLayout(0, 2));
        jPanGeneralParamXYZ.add(new JLabel("XY resolution", JLabel.LEFT));
        jPanGeneralParamXYZ.add(getjTxtXYresolution());
        jPanGeneralParamXYZ.add(new JLabel("Z resolution", JLabel.LEFT));
        jPanGeneralParamXYZ.add(getjTxtZresolution());

        JPanel jPanGeneralParamObjectCenterType = new JPanel(new BorderLayout());

        jPanGeneralParamObjectCenterType.add(getJRadIsoBaryCenters(), BorderLayout.NORTH);
        jPanGeneralParamObjectCenterType.add(getJRadMassCenters(), BorderLayout.SOUTH);

        // Grouping makes the two center types mutually exclusive; the mass-center button arrives
        // already selected from its getter.
        initButtonObjectCenterType();

        // Left-aligned flow with a 50 px horizontal gap between the resolution block and the
        // center-type block.
        JPanel jPanGeneralParam = new JPanel(new FlowLayout(FlowLayout.LEFT, 50, 1));
        jPanGeneralParam.add(jPanGeneralParamXYZ);
        jPanGeneralParam.add(jPanGeneralParamObjectCenterType);
        jPanGeneralParam.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("General parameters")
                , BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        return jPanGeneralParam;

    }

    /**
     * Lays out four label/control rows on the left and a read-only description pane on the right;
     * each control and its label get the same hover help.
     */
    private JPanel getJPanImageProcessing() {
        JPanel jPanImageProcessing = new JPanel(new BorderLayout());


        JPanel jPanParam = new JPanel();
        jPanParam.setLayout(new SpringLayout());

        JLabel jLabMinSNR = new JLabel("Min SNR", JLabel.LEFT);
        jPanParam.add(jLabMinSNR);
        jPanParam.add(getjTxtLowSNR());

        JLabel jLabSkipMedian3D = new JLabel("Skip median3D", JLabel.LEFT);
        jPanParam.add(jLabSkipMedian3D);
        jPanParam.add(getjChkSkipMedian3D());

        JLabel jLabSkipTopHat3D = new JLabel("Skip topHat3D", JLabel.LEFT);
        jPanParam.add(jLabSkipTopHat3D);
        jPanParam.add(getjChkSkipTopHat3D());

        JLabel jLabSmooth3D = new JLabel("Smooth object", JLabel.LEFT);
        jPanParam.add(jLabSmooth3D);
        jPanParam.add(getjChkMorphomath());

        jPanParam.setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));

        // makeCompactGrid needs rows times columns to equal the components added: four
        // label/control pairs give 4 x 2 = 8, so adding a row means raising the 4.
        SpringUtilities.makeCompactGrid(jPanParam, 4, 2, 6, 6, 6, 6);

        // Each tab owns its own description pane: non-editable, pale yellow, with a 200 x 200
        // preferred size inside a scroll pane that adds a vertical bar only when the text is
        // longer.
        JEditorPane textPane = new JTextPane();
        textPane.setText(MSG_IMAGE_PROCESSING);
        textPane.setOpaque(true);
        textPane.setBackground(new Color(255, 255, 206));
        textPane.setEditable(false);
        textPane.setPreferredSize(new Dimension(200, 200));

        JScrollPane editorScrollPane = new JScrollPane(textPane);
        editorScrollPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        editorScrollPane.setBorder(null);

        JPanel jPanDescription = new JPanel();
        jPanDescription.setBorder(BorderFactory.createTitledBorder(null, "Description", TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
        jPanDescription.add(editorScrollPane);

        JPanel jPanEmptyBorder = new JPanel();
        jPanEmptyBorder.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        jPanEmptyBorder.add(jPanDescription);

        // Hooking both the field and its label means hovering either shows the same help, and
        // leaving either restores the tab's default text.
        addParameterMouseListener(getjTxtLowSNR(), MSG_IMAGE_LOWSNR, MSG_IMAGE_PROCESSING, textPane);
        addParameterMouseListener(jLabMinSNR, MSG_IMAGE_LOWSNR, MSG_IMAGE_PROCESSING, textPane);
        addParameterMouseListener(getjChkSkipMedian3D(), MSG_IMAGE_SKIPMEDIAN3D, MSG_IMAGE_PROCESSING, textPane);
        addParameterMouseListener(jLabSkipMedian3D, MSG_IMAGE_SKIPMEDIAN3D, MSG_IMAGE_PROCESSING, textPane);
        addParameterMouseListener(getjChkSkipTopHat3D(), MSG_IMAGE_SKIPTOPHAT3D, MSG_IMAGE_PROCESSING, textPane);
        addParameterMouseListener(jLabSkipTopHat3D, MSG_IMAGE_SKIPTOPHAT3D, MSG_IMAGE_PROCESSING, textPane);
        addParameterMouseListener(getjChkMorphomath(), MSG_IMAGE_SKIPOBJECTSMOOTHING, MSG_IMAGE_PROCESSING, textPane);
        addParameterMouseListener(jLabSmooth3D, MSG_IMAGE_SKIPOBJECTSMOOTHING, MSG_IMAGE_PROCESSING, textPane);

        jPanImageProcessing.add(jPanParam, BorderLayout.WEST);
        jPanImageProcessing.add(jPanEmptyBorder, BorderLayout.EAST);

        return jPanImageProcessing;
    }

    /**
     * Same layout as the image tab with five parameter rows, plus the other-channel constraint
     * panel along the bottom.
     */
    private JPanel getJPanObjectsProcessing() {
        JPanel jPanObjectsProcessing = new JPanel(new BorderLayout());


        JPanel jPanParam = new JPanel();
        jPanParam.setLayout(new SpringLayout());

        JLabel jLabNbObjects = new JLabel("Nb Objects", JLabel.LEFT);
        jPanParam.add(jLabNbObjects);
        jPanParam.add(getjTxtNbMaxObject());

        JLabel jLabMinvol = new JLabel("Min vol", JLabel.LEFT);
        jPanParam.add(jLabMinvol);
        jPanParam.add(getjTxtVolMin());

        JLabel jLab2ObjMinvol = new JLabel("2 Objects min vol", JLabel.LEFT);
        jPanParam.add(jLab2ObjMinvol);
        jPanParam.add(getjTxtVolMin2Obj());

        JLabel jLabMaxvol = new JLabel("Max Vol", JLabel.LEFT);
        jPanParam.add(jLabMaxvol);
        jPanParam.add(getjTxtVolMax());

        JLabel jLab2Objdistmin = new JLabel("2 Objects min. dist.", JLabel.LEFT);
        jPanParam.add(jLab2Objdistmin);
        jPanParam.add(getjTxtDistMin2Obj());

        jPanParam.setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));

        // Five label/field pairs, so the grid is 5 x 2 = 10 components.
        SpringUtilities.makeCompactGrid(jPanParam, 5, 2, 6, 6, 6, 6);

        JEditorPane textPane = new JTextPane();
        textPane.setText(MSG_OBJECTS_PROCESSING);
        textPane.setOpaque(true);
        textPane.setBackground(new Color(255, 255, 206));
        textPane.setEditable(false);
        textPane.setPreferredSize(new Dimension(200, 200));

        JScrollPane editorScrollPane = new JScrollPane(textPane);
        editorScrollPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        editorScrollPane.setBorder(null);

        JPanel jPanDescription = new JPanel();
        jPanDescription.setBorder(BorderFactory.createTitledBorder(null, "Description", TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
        jPanDescription.add(editorScrollPane);

        JPanel jPanEmptyBorder = new JPanel();
        jPanEmptyBorder.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        jPanEmptyBorder.add(jPanDescription);

        addParameterMouseListener(jLabNbObjects, MSG_OBJECTS_NBMAXOBJECTS, MSG_OBJECTS_PROCESSING, textPane);
        addParameterMouseListener(getjTxtNbMaxObject(), MSG_OBJECTS_NBMAXOBJECTS, MSG_OBJECTS_PROCESSING, textPane);
        addParameterMouseListener(jLabMinvol, MSG_OBJECTS_MINVOL, MSG_OBJECTS_PROCESSING, textPane);
        addParameterMouseListener(getjTxtVolMin(), MSG_OBJECTS_MINVOL, MSG_OBJECTS_PROCESSING, textPane);
        addParameterMouseListener(jLab2ObjMinvol, MSG_OBJECTS_MINVOL2OBJ, MSG_OBJECTS_PROCESSING, textPane);
        addParameterMouseListener(getjTxtVolMin2Obj(), MSG_OBJECTS_MINVOL2OBJ, MSG_OBJECTS_PROCESSING, textPane);
        addParameterMouseListener(jLabMaxvol, MSG_OBJECTS_MAXVOL, MSG_OBJECTS_PROCESSING, textPane);
        addParameterMouseListener(getjTxtVolMax(), MSG_OBJECTS_MAXVOL, MSG_OBJECTS_PROCESSING, textPane);
        addParameterMouseListener(jLab2Objdistmin, MSG_OBJECTS_DISTMIN2OBJ, MSG_OBJECTS_PROCESSING, textPane);
        addParameterMouseListener(getjTxtDistMin2Obj(), MSG_OBJECTS_DISTMIN2OBJ, MSG_OBJECTS_PROCESSING, textPane);
        // The constraint controls sit in the south panel but report to this tab's description
        // pane; calling the getters here creates them, and getjPanOtherChannelConstraint later
        // adds the same cached instances.
        addParameterMouseListener(getJChkConstraint(), MSG_OBJECTS_OTHERCHANNELCONSTRAINT, MSG_OBJECTS_PROCESSING, textPane);
        addParameterMouseListener(getJComboConstraint(), MSG_OBJECTS_OTHERCHANNELCONSTRAINT, MSG_OBJECTS_PROCESSING, textPane);
        addParameterMouseListener(getJComboChannel(), MSG_OBJECTS_OTHERCHANNELCONSTRAINT, MSG_OBJECTS_PROCESSING, textPane);


        jPanObjectsProcessing.add(jPanParam, BorderLayout.WEST);
        jPanObjectsProcessing.add(jPanEmptyBorder, BorderLayout.EAST);
        jPanObjectsProcessing.add(getjPanOtherChannelConstraint(), BorderLayout.SOUTH);

        return jPanObjectsProcessing;
    }


    /**
     * Measurements tab with a single Feret row and its description pane.
     */
    private JPanel getJPanMeasurements() {
        JPanel jPanMeasurements = new JPanel(new BorderLayout());


        JPanel jPanParam = new JPanel();
        jPanParam.setLayout(new SpringLayout());

        JLabel jLabFeret = new JLabel("Feret dist", JLabel.LEFT);
        jPanParam.add(jLabFeret);
        jPanParam.add(getjChkMeasureFeret());

        jPanParam.setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));

        // One label/checkbox pair, so the grid is 1 x 2.
        SpringUtilities.makeCompactGrid(jPanParam, 1, 2, 6, 6, 6, 6);

        JEditorPane textPane = new JTextPane();
        textPane.setText(MSG_MEASUREMENTS);
        textPane.setOpaque(true);
        textPane.setBackground(new Color(255, 255, 206));
        textPane.setEditable(false);
        textPane.setPreferredSize(new Dimension(200, 200));

        JScrollPane editorScrollPane = new JScrollPane(textPane);
        editorScrollPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        editorScrollPane.setBorder(null);

        JPanel jPanDescription = new JPanel();
        jPanDescription.setBorder(BorderFactory.createTitledBorder(null, "Description", TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
        jPanDescription.add(editorScrollPane);

        JPanel jPanEmptyBorder = new JPanel();
        jPanEmptyBorder.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        jPanEmptyBorder.add(jPanDescription);

        addParameterMouseListener(jLabFeret, MSG_MEASUREMENTS_FERET, MSG_MEASUREMENTS, textPane);
        addParameterMouseListener(getjChkMeasureFeret(), MSG_MEASUREMENTS_FERET, MSG_MEASUREMENTS, textPane);



        jPanMeasurements.add(jPanParam, BorderLayout.WEST);
        jPanMeasurements.add(jPanEmptyBorder, BorderLayout.EAST);

        return jPanMeasurements;
    }

    /**
     * Adds one anonymous listener per call: entering target shows mouseEnteredMsg in
     * messageDisplayer, and exiting shows mouseExitedMsg, which the tab builders pass as the tab's
     * default text.
     */
    private void addParameterMouseListener(Component target, final String mouseEnteredMsg, final String mouseExitedMsg
            , final JEditorPane messageDisplayer) {
        target.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                super.mouseEntered(e);
                messageDisplayer.setText(mouseEnteredMsg);

            }

            public void mouseExited(MouseEvent e) {
                super.mouseExited(e);
                messageDisplayer.setText(mouseExitedMsg);
            }
        });
    }



    /**
     * Builds a new JList from the channel names and adds it to the list panel; the constructor
     * calls it once. Names are added in channel order, so list index i is the same i that
     * getChannelConf and listSelectedIndex use.
     */
    private void updateGUIfromModel(FishConfig myFishConfig, int listSelectedIndex) {


        DefaultListModel listModel = new DefaultListModel();
        for (int i = 0; i < myFishConfig.length(); i++) {
            listModel.addElement(myFishConfig.getChannelConf(i).getName());
        }
        jGeneList = new JList(listModel);
        jGeneList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jGeneList.setVisibleRowCount(5);
        jGeneList.setMinimumSize(new Dimension(200, 200));
        getjPanGeneList().add(new JScrollPane(jGeneList), BorderLayout.CENTER);
        // The selection listener is attached before setSelectedIndex so that this selection fires
        // valueChanged and loads the channel; in the reverse order the per-channel fields would
        // stay unfilled.
        jGeneList.addListSelectionListener(this);
        jGeneList.setSelectedIndex(listSelectedIndex);


        // setText only changes the displayed text; the value property is set when the edit is
        // committed, so no propertyChange fires here and the model is not rewritten.
        jTxtXYresolution.setText(doubleFormat.format(myFishConfig.getXYResolution()));
        jTxtZresolution.setText(doubleFormat.format(myFishConfig.getZResolution()));

        // Only CENTROID selects the centroid button; for any other type the mass-center button,
        // selected since its creation, stays the group's selection. setSelected fires no action
        // event, so actionPerformed does not write the type back.
        if (myFishConfig.getObjectCenterType().equals(FishConfig.ObjectCenterType.CENTROID)) {
            getJRadIsoBaryCenters().setSelected(true);
        } else {
            getJRadIsoBaryCenters().setSelected(false);
        }

    }

    /**
     * Gene list
     *
     * @return Gene list
     */
    private JPanel getjPanGeneList() {
        // Lazily created so the constructor's setLayout call and updateGUIfromModel work on the
        // same panel; preferred size 100 x 100.
        if (jPanGeneList == null) {
            jPanGeneList = new JPanel();
            jPanGeneList.setPreferredSize(new Dimension(100, 100));
        }
        return jPanGeneList;
    }

    /**
     * Gene name
     *
     * @return Gene name
     */
    private JLabel getjLabName() {
        // Its text is set to the selected channel's name in valueChanged.
        if (jLabName == null) {
            jLabName = new JLabel();
        }
        return jLabName;
    }

    /**
     * Min SNR text field of the selected channel
     *
     * @return jTxtLowSNR
     */

    private JFormattedTextField getjTxtLowSNR() {

        if (jTxtLowSNR == null) {

            // Parses with doubleFormat; the 50 x 10 preferred and maximum sizes keep the field
            // narrow in the SpringLayout grid.
            jTxtLowSNR = new JFormattedTextField(doubleFormat);
            jTxtLowSNR.setPreferredSize(new Dimension(50, 10));
            jTxtLowSNR.setMaximumSize(new Dimension(50, 10));
        }

        return jTxtLowSNR;
    }

    /**
     * Filled from the channel's SNR2 on every selection in valueChanged.
     */
    private JFormattedTextField getjTxtHighSNR() {
        if (jTxtHighSNR == null) {
            jTxtHighSNR = new JFormattedTextField(doubleFormat);
        }
        return jTxtHighSNR;
    }

    private JFormattedTextField getjTxtNbMaxObject() {
        if (jTxtNbMaxObject == null) {
            // The only field using integerFormat; propertyChange reads its value with intValue for
            // setNbObjMax.
            jTxtNbMaxObject = new JFormattedTextField(integerFormat);

            jTxtNbMaxObject.setPreferredSize(new Dimension(50, 10));
            jTxtNbMaxObject.setMaximumSize(new Dimension(50, 10));
        }
        return jTxtNbMaxObject;
    }

    private JFormattedTextField getjTxtVolMin() {
        if (jTxtVolMin == null) {
            // Min volume field; its committed value is checked against the 2-object and max volume
            // fields before it reaches the model.
            jTxtVolMin = new JFormattedTextField(doubleFormat);

            jTxtVolMin.setPreferredSize(new Dimension(50, 10));
            jTxtVolMin.setMaximumSize(new Dimension(50, 10));
        }

        return jTxtVolMin;
    }

    private JFormattedTextField getjTxtVolMax() {
        if (jTxtVolMax == null) {
            jTxtVolMax = new JFormattedTextField(doubleFormat);

            jTxtVolMax.setPreferredSize(new Dimension(50, 10));
            jTxtVolMax.setMaximumSize(new Dimension(50, 10));
        }

        return jTxtVolMax;
    }

    private JFormattedTextField getjTxtVolMin2Obj() {
        if (jTxtVolMin2Obj == null) {
            jTxtVolMin2Obj = new JFormattedTextField(doubleFormat);

            jTxtVolMin2Obj.setPreferredSize(new Dimension(50, 10));
            jTxtVolMin2Obj.setMaximumSize(new Dimension(50, 10));
        }
        return jTxtVolMin2Obj;
    }

    private JFormattedTextField getjTxtDistMin2Obj() {
        if (jTxtDistMin2Obj == null) {
            jTxtDistMin2Obj = new JFormattedTextField(doubleFormat);

            jTxtDistMin2Obj.setPreferredSize(new Dimension(50, 10));
            jTxtDistMin2Obj.setMaximumSize(new Dimension(50, 10));
        }
        return jTxtDistMin2Obj;
    }

    /**
     * Other channel constraint param in object treatment param sub panel
     *
     * @return Other channel constraint panel
     */
    private JPanel getjPanOtherChannelConstraint() {
        // Builds a new panel on each call. In the horizontal Leading of each component the first
        // argument is its x offset, so from the left they sit at 12, 104, 312, 330 and 449:
        // checkbox, constraint combo, "of", channel combo, "object".
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createTitledBorder(null, "Other channels Constraint", TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new java.awt.Color(51, 51, 51)));
        panel.setLayout(new org.dyno.visual.swing.layouts.GroupLayout());
        panel.add(getJChkConstraint(), new org.dyno.visual.swing.layouts.Constraints(new org.dyno.visual.swing.layouts.Leading(12, 10, 10), new org.dyno.visual.swing.layouts.Leading(8, 8, 8)));
        panel.add(getJLabOf(), new org.dyno.visual.swing.layouts.Constraints(new org.dyno.visual.swing.layouts.Leading(312, 10, 10), new org.dyno.visual.swing.layouts.Leading(12, 12, 12)));
        panel.add(getJLabObject(), new org.dyno.visual.swing.layouts.Constraints(new org.dyno.visual.swing.layouts.Leading(449, 35, 10, 10), new org.dyno.visual.swing.layouts.Leading(12, 12, 12)));
        panel.add(getJComboChannel(), new org.dyno.visual.swing.layouts.Constraints(new org.dyno.visual.swing.layouts.Leading(330, 109, 10, 10), new org.dyno.visual.swing.layouts.Leading(9, 10, 10)));
        panel.add(getJComboConstraint(), new org.dyno.visual.swing.layouts.Constraints(new org.dyno.visual.swing.layouts.Leading(104, 198, 10, 10), new org.dyno.visual.swing.layouts.Leading(9, 10, 10)));
        // Fixed size for the absolutely positioned layout, wide enough for the "object" label
        // placed at x 449.
        panel.setSize(515,68);
        return panel;
    }

    /**
     * jLabObject dans jPnaOtherChannelConstraint
     *
     * @return jLabObject
     */
    private JLabel getJLabObject() {
        if (jLabObject == null) {
            jLabObject = new JLabel();
            jLabObject.setText("object");
        }
        return jLabObject;
    }

    /**
     * jLabOf dans jPnaOtherChannelConstraint
     *
     * @return jLabOf
     */
    private JLabel getJLabOf() {
        if (jLabOf == null) {
            jLabOf = new JLabel();
            jLabOf.setText("of");
        }
        return jLabOf;
    }

    /**
     * Channel combo dans jPnaOtherChannelConstraint
     *
     * @return Channel combo
     */
    private JComboBox getJComboChannel() {
        if (jChannel == null) {


            // The placeholder "Select item" is inserted at index 0, so channel names start at
            // combo index 1; valueChanged selects this placeholder for a channel with no
            // constraint. The combo is built once, so it lists the channels present when the
            // dialog is created.
            ArrayList<String> channelList = fishConfig.getChannelsNamesArrayList();
            channelList.add(0, "Select item");
            jChannel = new JComboBox(channelList.toArray());

            jChannel.setDoubleBuffered(false);
            jChannel.setBorder(null);
        }
        return jChannel;
    }

    /**
     * Constraint combo dans jPnaOtherChannelConstraint
     *
     * @return Constraint combo
     */
    private JComboBox getJComboConstraint() {
        if (jConstraint == null) {
            // Items are constraint friendly names; valueChanged selects by friendly name, and
            // itemStateChanged passes the selected name string to setOtherChannelConstraint.
            jConstraint = new JComboBox(fishConfig.getConstraintFriendlyNames());

            jConstraint.setDoubleBuffered(false);
            jConstraint.setBorder(null);
        }
        return jConstraint;
    }

    /**
     * Constraint checkbox dans jPnaOtherChannelConstraint
     *
     * @return Constraint checkbox
     */
    private JCheckBox getJChkConstraint() {
        if (jChkConstraint == null) {
            jChkConstraint = new JCheckBox();
            // The checkbox text starts the row's phrase, read left to right with the two combos
            // and the "of" and "object" labels.
            jChkConstraint.setText("accepted if");
        }
        return jChkConstraint;
    }

    /**
     * Labelled "Smooth object" in the image tab; toggles write the channel's morphoMath flag.
     */
    private JCheckBox getjChkMorphomath() {
        if (jChkMorphomath == null) {
            jChkMorphomath = new JCheckBox();
        }
        return jChkMorphomath;
    }

    /**
     * Filled from the channel's skip-median flag and written back to it in itemStateChanged.
     */
    public JCheckBox getjChkSkipMedian3D() {
        if (jChkSkipMedian3D == null) {
            jChkSkipMedian3D = new JCheckBox();
        }
        return jChkSkipMedian3D;
    }

    /**
     * For nucleus and TC channels valueChanged shows this checked and disabled, whatever the
     * channel's own flag holds.
     */
    public JCheckBox getjChkSkipTopHat3D() {
        if (jChkSkipTopHat3D == null) {
            jChkSkipTopHat3D = new JCheckBox();
        }
        return jChkSkipTopHat3D;
    }

    /**
     * Filled from the channel's Feret flag and written back to it in itemStateChanged.
     */
    public JCheckBox getjChkMeasureFeret() {
        if (jChkMeasureFeret == null) {
            jChkMeasureFeret = new JCheckBox();
        }
        return jChkMeasureFeret;
    }

    /**
     * Button to add virtual channels
     *
     * @return Button to add virtual channels
     */
    private JButton getjButAddVirtual() {
        // The action command defaults to the button text "+", which matches none of the commands
        // actionPerformed tests, so a click reaches actionPerformed and changes nothing there.
        if (jButAddVirtual == null) {
            jButAddVirtual = new JButton();
            jButAddVirtual.setText("+");
            jButAddVirtual.setToolTipText("Add a virtual channel using real one combination");
            jButAddVirtual.addActionListener(this);

        }

        return jButAddVirtual;
    }

    /**
     * Button to remove virtual channels
     *
     * @return Button to remove virtual channels
     */
    private JButton getjButRemoveVirtual() {
        // Same as the add button: the default command "-" matches no branch in actionPerformed.
        if (jButRemoveVirtual == null) {
            jButRemoveVirtual = new JButton();
            jButRemoveVirtual.setText("-");
            jButRemoveVirtual.setToolTipText("Remove a virtual channel");
            jButRemoveVirtual.addActionListener(this);

        }

        return jButRemoveVirtual;
    }

    /**
     * Global XY resolution; no size limits are set, so the two-column GridLayout sizes it.
     */
    private JFormattedTextField getjTxtXYresolution() {
        if(jTxtXYresolution==null) {
            jTxtXYresolution = new JFormattedTextField(doubleFormat);
        }
        return jTxtXYresolution;
    }

    /**
     * Global Z resolution; committed values go to FishConfig.setZResolution, not to a channel.
     */
    private JFormattedTextField getjTxtZresolution() {
        if(jTxtZresolution==null) {
            jTxtZresolution=new JFormattedTextField(doubleFormat);
        }
        return jTxtZresolution;
    }

    /**
     * A new group holding the two cached radio buttons; the general panel builder calls it after
     * both buttons are placed.
     */
    private void initButtonObjectCenterType() {
        buttonGroupObjectCenterType = new ButtonGroup();
        buttonGroupObjectCenterType.add(getJRadIsoBaryCenters());
        buttonGroupObjectCenterType.add(getJRadMassCenters());
    }

    private JRadioButton getJRadMassCenters() {
        if (jRadMassCenters == null) {
            jRadMassCenters = new JRadioButton();
            // Preselected so the group still has a selection when updateGUIfromModel finds a type
            // other than CENTROID.
            jRadMassCenters.setSelected(true);
            jRadMassCenters.setText("use mass centers");
            // actionPerformed matches this command to set MASS_CENTER on the config.
            jRadMassCenters.setActionCommand("massCenter");
        }
        return jRadMassCenters;
    }

    private JRadioButton getJRadIsoBaryCenters() {
        if (jRadIsoBarycenters == null) {
            jRadIsoBarycenters = new JRadioButton();

            jRadIsoBarycenters.setText("use centroids");
            // actionPerformed matches this command to set CENTROID on the config.
            jRadIsoBarycenters.setActionCommand("isoBaryCenter");
        }
        return jRadIsoBarycenters;
    }

    /**
     * Attaches this dialog to every editable control by direct field access. Text fields are
     * watched only on their "value" property, so an edit reaches the model only when committed,
     * not on each keystroke. Radio buttons use action listeners, which fire on user clicks and not
     * on setSelected.
     */
    private void addListeners() {
        jTxtLowSNR.addPropertyChangeListener("value", this);
        jTxtVolMin.addPropertyChangeListener("value", this);
        jTxtVolMax.addPropertyChangeListener("value", this);
        jTxtVolMin2Obj.addPropertyChangeListener("value", this);
        jTxtDistMin2Obj.addPropertyChangeListener("value", this);
        jTxtNbMaxObject.addPropertyChangeListener("value", this);
        jChkMorphomath.addItemListener(this);
        jChkSkipMedian3D.addItemListener(this);
        jChkSkipTopHat3D.addItemListener(this);
        jChkMeasureFeret.addItemListener(this);
        jTxtXYresolution.addPropertyChangeListener("value", this);
        jTxtZresolution.addPropertyChangeListener("value", this);
        jChkConstraint.addItemListener(this);
        jChannel.addItemListener(this);
        jConstraint.addItemListener(this);
        jRadIsoBarycenters.addActionListener(this);
        jRadMassCenters.addActionListener(this);
    }

    /**
     * Must stay the exact mirror of addListeners: a control added there but not here would write
     * into the previous channel while valueChanged fills the fields.
     */
    private void removeListeners() {
        jTxtLowSNR.removePropertyChangeListener("value", this);
        jTxtVolMin.removePropertyChangeListener("value", this);
        jTxtVolMax.removePropertyChangeListener("value", this);
        jTxtVolMin2Obj.removePropertyChangeListener("value", this);
        jTxtDistMin2Obj.removePropertyChangeListener("value", this);
        jTxtNbMaxObject.removePropertyChangeListener("value", this);
        jChkMorphomath.removeItemListener(this);
        jChkSkipMedian3D.removeItemListener(this);
        jChkSkipTopHat3D.removeItemListener(this);
        jChkMeasureFeret.removeItemListener(this);
        jTxtXYresolution.removePropertyChangeListener("value", this);
        jTxtZresolution.removePropertyChangeListener("value", this);
        jChkConstraint.removeItemListener(this);
        jChannel.removeItemListener(this);
        jConstraint.removeItemListener(this);
        jRadIsoBarycenters.removeActionListener(this);
        jRadMassCenters.removeActionListener(this);
    }

    /**
     * Listeners are detached first because filling the fields calls setValue, setSelected and
     * setSelectedItem, each of which would fire a change event that writes into the channel at the
     * still-old listSelectedIndex.
     */
    public void valueChanged(ListSelectionEvent e) {
        removeListeners();
        // Only the final event of a selection gesture refreshes the panel; intermediate adjusting
        // events just toggle listeners off and back on. A cleared selection (index -1) keeps the
        // panel and its edits on the channel shown last.
        if (!e.getValueIsAdjusting() && jGeneList.getSelectedIndex() >= 0) {


            getjLabName().setText(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getName());
            // setValue with boxed values sets each field's value property directly; with listeners
            // detached, nothing is written back.
            getjTxtLowSNR().setValue(new Double(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getSNR1()));
            getjTxtHighSNR().setValue(new Double(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getSNR2()));
            getjTxtVolMin().setValue(new Double(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getVolMin()));
            getjTxtVolMax().setValue(new Double(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getVolMax()));
            getjTxtVolMin2Obj().setValue(new Double(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getVol2()));
            getjTxtDistMin2Obj().setValue(new Double(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getDist()));
            getjTxtNbMaxObject().setValue(new Integer(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getNbObjMax()));
            getjChkMorphomath().setSelected(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getMorphoMath());
            getjChkSkipMedian3D().setSelected(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).isSkipMedian3D());
            // The checkbox shows checked when the channel's flag is set or the channel is a
            // nucleus or TC channel; since listeners are off, showing it checked does not change
            // skipTopHat3D in the model.
            if (fishConfig.getChannelConf(jGeneList.getSelectedIndex()).isSkipTopHat3D() || fishConfig.getChannelConf(jGeneList.getSelectedIndex()).isNucleus() || fishConfig.getChannelConf(jGeneList.getSelectedIndex()).isTC()) {
                getjChkSkipTopHat3D().setSelected(true);
            } else {
                getjChkSkipTopHat3D().setSelected(false);
            }
            // Disabled for TC and nucleus channels so the user cannot clear it; for other channels
            // it stays editable.
            if (fishConfig.getChannelConf(jGeneList.getSelectedIndex()).isTC() || fishConfig.getChannelConf(jGeneList.getSelectedIndex()).isNucleus()) {
                getjChkSkipTopHat3D().setEnabled(false);
            } else {
                getjChkSkipTopHat3D().setEnabled(true);
            }
            getjChkMeasureFeret().setSelected((fishConfig.getChannelConf(jGeneList.getSelectedIndex()).isMeasureFeret()));
            // A non-null constraint enables the combos and labels and selects the constraint's
            // friendly name and its channel's name.
            if (fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getOtherChannelConstraint() != null) {
                getJChkConstraint().setSelected(true);
                getJComboConstraint().setEnabled(true);
                getJComboChannel().setEnabled(true);
                getJLabOf().setEnabled(true);
                getJLabObject().setEnabled(true);
                getJComboConstraint().setSelectedItem(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).
                        getOtherChannelConstraint()
                        .getConstraintType().getfriendlyName());
                getJComboChannel().setSelectedItem(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getOtherChannelConstraint().getChannelName());
            } else {
                // Without a constraint the controls are disabled and reset to the NO_CONSTRAINT
                // name and the "Select item" placeholder; ticking the checkbox later writes a
                // constraint from these defaults.
                getJChkConstraint().setSelected(false);
                getJComboConstraint().setEnabled(false);
                getJComboChannel().setEnabled(false);
                getJLabOf().setEnabled(false);
                getJLabObject().setEnabled(false);
                getJComboConstraint().setSelectedItem(OtherChannelConstraint.ChannelConstraintType.NO_CONSTRAINT.getfriendlyName());
                getJComboChannel().setSelectedItem("Select item");
            }

            // Only now does the edit target move to the new channel, after every field shows that
            // channel's values.
            listSelectedIndex = jGeneList.getSelectedIndex();
        }
        // Re-attached whether or not the panel was refreshed, so adjusting events leave the
        // listeners in place.
        addListeners();
    }

    /**
     * Dispatches on the event source by identity. Each branch casts the value to Number because
     * NumberFormat parsing can return a Long or a Double: typing 12 in a decimal field gives Long
     * 12, and doubleValue turns it into 12.0.
     */
    public void propertyChange(PropertyChangeEvent e) {
        Object source = e.getSource();
        if (source == getjTxtLowSNR()) {
            fishConfig.getChannelConf(listSelectedIndex).setSNR1((((Number) getjTxtLowSNR().getValue()).doubleValue()));
        } else if (source == getjTxtHighSNR()) {
            fishConfig.getChannelConf(listSelectedIndex).setSNR2(((Number) getjTxtHighSNR().getValue()).doubleValue());
        } else if (source == getjTxtNbMaxObject()) {
            fishConfig.getChannelConf(listSelectedIndex).setNbObjMax((((Number) getjTxtNbMaxObject().getValue()).intValue()));
        } else if (source == getjTxtVolMin()) {
            // The same ordering check runs for all three volume fields on their current field
            // values: with min 10, 2-object 50 and max 100, entering min 50 fails because 50 < 50
            // is false, while entering 2-object 100 passes since 100 <= 100.
            if ((((Number) getjTxtVolMin().getValue()).doubleValue() < (((Number) getjTxtVolMin2Obj().getValue()).doubleValue())) && ((((Number) getjTxtVolMin2Obj().getValue()).doubleValue()) <= ((Number) getjTxtVolMax().getValue()).doubleValue())) {
                fishConfig.getChannelConf(listSelectedIndex).setVolMin(((Number) getjTxtVolMin().getValue()).doubleValue());
            } else {
                // On failure the field is reset to the model's stored value; that setValue fires
                // propertyChange again with listeners attached, so the check runs once more on the
                // restored value.
                JOptionPane.showMessageDialog(null, "Min Vol < 2 Objects min vol <= max Vol");
                getjTxtVolMin().setValue(new Double(fishConfig.getChannelConf(listSelectedIndex).getVolMin()));
            }
        } else if (source == getjTxtVolMax()) {
            // Example: with min 10, 2-object 50 and max 100, entering max 40 fails since 50 <= 40
            // is false, so the message appears and the field returns to 100.
            if ((((Number) getjTxtVolMin().getValue()).doubleValue() < (((Number) getjTxtVolMin2Obj().getValue()).doubleValue())) && ((((Number) getjTxtVolMin2Obj().getValue()).doubleValue()) <= ((Number) getjTxtVolMax().getValue()).doubleValue())) {
                fishConfig.getChannelConf(listSelectedIndex).setVolMax(((Number)getjTxtVolMax().getValue()).doubleValue());
            } else {
                JOptionPane.showMessageDialog(null, "Min Vol < 2 Objects min vol <= max Vol");
                getjTxtVolMax().setValue(new Double(fishConfig.getChannelConf(listSelectedIndex).getVolMax()));
            }
        } else if (source == getjTxtVolMin2Obj()) {
            // Accepted only if it lies strictly above min volume and at most max volume; otherwise
            // the 2-object field is reset to the channel's Vol2.
            if ((((Number) getjTxtVolMin().getValue()).doubleValue() < (((Number) getjTxtVolMin2Obj().getValue()).doubleValue())) && ((((Number) getjTxtVolMin2Obj().getValue()).doubleValue()) <= ((Number) getjTxtVolMax().getValue()).doubleValue())) {
                fishConfig.getChannelConf(listSelectedIndex).setVol2(((Number) getjTxtVolMin2Obj().getValue()).doubleValue());
            } else {
                JOptionPane.showMessageDialog(null, "Min Vol < 2 Objects min vol <= max Vol");
                getjTxtVolMin2Obj().setValue(new Double(fishConfig.getChannelConf(listSelectedIndex).getVol2()));
            }
        } else if (source == getjTxtDistMin2Obj()) {
            // No cross-check for the split distance; any committed number is stored.
            fishConfig.getChannelConf(listSelectedIndex).setDist(((Number) getjTxtDistMin2Obj().getValue()).doubleValue());
        } else if (source == getjTxtNbMaxObject()) {
            fishConfig.getChannelConf(listSelectedIndex).setNbObjMax(((Number) getjTxtNbMaxObject().getValue()).intValue());
        } else if (source == getjTxtXYresolution()) {
            // Resolutions are global to the configuration, not per channel, so they do not depend
            // on listSelectedIndex.
            fishConfig.setXYResolution(((Number)getjTxtXYresolution().getValue()).doubleValue());
        } else if (source == getjTxtZresolution()) {
            fishConfig.setZResolution(((Number)getjTxtZresolution().getValue()).doubleValue());
        }


    }

    /**
     * Checkboxes fire an item event on both selection and deselection, so each toggle writes the
     * checkbox's current state to the channel at listSelectedIndex.
     */
    public void itemStateChanged(ItemEvent e) {
        Object source = e.getItemSelectable();
        if (source == getjChkMorphomath()) {
            fishConfig.getChannelConf(listSelectedIndex).setMorphoMath(getjChkMorphomath().isSelected());
        } else if (source == getjChkSkipMedian3D()) {
            fishConfig.getChannelConf(listSelectedIndex).setSkipMedian3D(getjChkSkipMedian3D().isSelected());
        } else if (source == getjChkSkipTopHat3D()) {
            fishConfig.getChannelConf(listSelectedIndex).setSkipTopHat3D(getjChkSkipTopHat3D().isSelected());
        } else if (source == getjChkMeasureFeret()) {
            fishConfig.getChannelConf(listSelectedIndex).setMeasureFeret(getjChkMeasureFeret().isSelected());
        } else if (source == getJChkConstraint()) {
            // The combos and their two labels follow the checkbox, so they can only be changed by
            // the user while it is ticked.
            if (getJChkConstraint().isSelected()) {
                getJComboConstraint().setEnabled(true);
                getJComboChannel().setEnabled(true);
                getJLabOf().setEnabled(true);
                getJLabObject().setEnabled(true);

            } else {
                getJComboConstraint().setEnabled(false);
                getJComboChannel().setEnabled(false);
                getJLabOf().setEnabled(false);
                getJLabObject().setEnabled(false);
            }
            // The checkbox state is passed as the third argument, so unticking sends false along
            // with whatever the combos currently show.
            fishConfig.getChannelConf(listSelectedIndex).setOtherChannelConstraint((String) getJComboConstraint().getSelectedItem(), (String) getJComboChannel().getSelectedItem(), getJChkConstraint().isSelected());

        } else if (source == getJComboChannel() || source == getJComboConstraint()) {
            // A combo change fires a deselect and a select event, each running this setter with
            // the combo's current selection. The third argument is true because the user can only
            // change the combos while they are enabled, which happens only when the checkbox is
            // ticked.
            fishConfig.getChannelConf(listSelectedIndex).setOtherChannelConstraint((String) getJComboConstraint().getSelectedItem(), (String) getJComboChannel().getSelectedItem(), true);
        }
    }

    /**
     * Actions made on buttons (OK/CANCEL) and object center type radio buttons
     *
     * @param e the source event
     */
    @Override
    public void actionPerformed(java.awt.event.ActionEvent e) {
        // dispose ends the modal setVisible call, so the caller resumes and can read
        // getExitOption; Cancel only records the choice and does not undo edits already written
        // into fishConfig.
        String cmd= e.getActionCommand();
        if (cmd.equals(OK)) {
            this.choice = Choice.OK;
            dispose();
        } else if (cmd.equals(CANCEL)) {
            this.choice = Choice.CANCEL;
            dispose();
        } else if(cmd.equals(getJRadIsoBaryCenters().getActionCommand())) {
            fishConfig.setObjectCenterType(FishConfig.ObjectCenterType.CENTROID);
        } else if(cmd.equals(getJRadMassCenters().getActionCommand())) {
            fishConfig.setObjectCenterType(FishConfig.ObjectCenterType.MASS_CENTER);
        }
    }

    /**
     * Get exit option selected by user
     *
     * @return exit option selected by user
     */
    public Choice getExitOption() {
        // Returns OK or CANCEL after the dialog closes, or null if neither button has been
        // pressed.
        return this.choice;
    }

    /**
     * Private method that is used by the static main to create and display the
     * dialog for testing
     */
    private static void createAndShowGUI() {
        // Builds an application and a FishConfig from it, then packs and shows the dialog; since
        // the dialog is modal, setVisible returns only after OK or Cancel disposes it.
        SmartFish3DApplication application = SmartFish3D.createApplication();
        FishConfig fishConfig = new FishConfig("", application);
        FieldAnalysisParametersDialog fieldAnalysisParametersDialog = new FieldAnalysisParametersDialog(fishConfig);
        fieldAnalysisParametersDialog.pack();
        fieldAnalysisParametersDialog.setVisible(true);
    }

    public static void main(String[] args) {
        // Schedules the dialog's creation on the Swing event dispatch thread, where Swing
        // components are meant to be built and shown.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }
}
