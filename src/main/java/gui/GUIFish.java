package gui;

import fish.AnnotatedImage;
import fish.CommandLineOptions;
import fish.FileUserPreferences;
import fish.FishConfig;
import fish.Nucleus;
import fish.NucleusEvent;
import fish.NucleusListener;
import fish.SmartFish3D;
import fish.Tools;
import fish.UserPreferences;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.measure.ResultsTable;
import ij.plugin.FolderOpener;
import ij.plugin.ZProjector;
import ij.plugin.filter.EDM;
import ij.plugin.filter.ParticleAnalyzer;
import ij.process.ByteProcessor;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import model.PanelRebuiltEvent;

import msv.PanelRebuiltListener;

import tools.InfiniteProgressPanel;
import tools.MiscFactory;

import u759.image3d.ColorImage3D;

/**
 * The frame is its own listener for the buttons, combos, radio buttons, preview clicks, tab
 * changes and results-panel rebuilds; actionPerformed tells the sources apart by comparing the
 * event source with each component.
 */
@SuppressWarnings("serial")
public class GUIFish 
		extends JFrame
		implements ActionListener, MouseListener, ChangeListener, PanelRebuiltListener {

	/**
	 * When true, prepareCut and the cutting methods print their inputs and open intermediate
	 * images in ImageJ windows.
	 */
	private static boolean DEBUG= false;

	/**
	 * Both names are appended straight to the stack directory. The manual file holds the
	 * annotation of cut nuclei, and the automatic file holds the labelled mask that AutomaticCut
	 * saves when it finishes; the radio buttons load one or the other as the preview.
	 */
	static String MANUAL_INDEX_FILE_NAME= "manual_cut.tif";
	static String AUTOMATIC_INDEX_FILE_NAME= "automatic_cut.tif";

	/**
	 * Defaults shown in the automatic-cut fields at startup; AutomaticCut reads the field text,
	 * not these constants.
	 */
	static double CIRC_MIN= 0.65;
	static int AREA_MIN= 400 ;
	static int EXTENSION= 2;

	/**
	 * Passed to prepareCut; any value other than MANUAL_CUT runs the automatic cut.
	 */
	static int MANUAL_CUT= 0;
	static int AUTOMATIC_CUT= 1;
	
	/**
	 * Read from the classpath by loadFish3dProperties; its "version" entry goes into the window
	 * title.
	 */
	public static final String PROPERTIES_FILE= "nemo.properties";

	private JTabbedPane jTabbedPane= null;
	private JPanel jPanGeneral= null;
	private JPanel jPanAnalysis= null;
	public JPanel jPanResults= null;
	public JPanel jPanDatabase= null;

	private JPanel jPanDetail= null;
	private JPanel jPanTranslation= null;
	private JPanel jPanCut= null;
	private JPanel jPanPreview= null;
	private JPanel jPanNucleusList= null;

	private JLabel jLabColNumber= null;
	private JComboBox jCmbNbColor= null;

	private JLabel jLabTranslationChannel= null;
	private JComboBox jCmbTranslationChannel= null;

	private JLabel jLabDx= null;
	private JFormattedTextField jTxtDx= null;

	private JLabel jLabDy= null;
	private JFormattedTextField jTxtDy= null;

	private JLabel jLabDz= null;
	private JFormattedTextField jTxtDz= null;
	private JScrollPane jScrollPane= null;
	private JTable jChannelTable= null;
	private JLabel jLabCellNumber= null;
	private JFormattedTextField jTxtCellNumber= null;
	private JRadioButton jRadAutomatic= null;
	private JRadioButton jRadManual= null;
	private JPanel jPanAutoParameters= null;
	private JButton jButCut= null;
	private JButton jButRemoveNucleus= null;
	private JButton jButZcutNucleus= null;

	private JLabel jLabCircMin= null;
	private JFormattedTextField jTxtCircMin= null;
	private JLabel jLabAreaMin= null;
	private JFormattedTextField jTxtMinArea= null;
	private JFormattedTextField jTxtExtension= null;
	private JLabel jLabExtension= null;

	/**
	 * Default-locale formats for the numeric fields. The cutting methods later raise
	 * integerFormat's minimum digits to pad slice numbers in file names, and that setting stays
	 * for every later use of the format, including the fields.
	 */
	private NumberFormat doubleFormat= null;
	private NumberFormat integerFormat= null;
	private NumberFormat ENFormat= null;

	/**
	 * Progress overlay started before long work and stopped at the end of initialize, AutomaticCut
	 * and CutNucleus.
	 */
	private InfiniteProgressPanel glassPane;	

	private FishConfig myFishConfig;
	/**
	 * Taken from the opened image's file info and concatenated directly with file names, so it
	 * must end with a separator for the files to land inside the directory.
	 */
	private String stackDirectory= null;
	/**
	 * Built on the first cut or deletion, then only updated; it is always saved to the manual
	 * index file.
	 */
	private AnnotatedImage myAnnotation= null;
	private Picture myPreview= new Picture("");
	
	private NucleusList myNucleusList;
	private String fileSep= System.getProperty("file.separator");
	private Properties fish3dProperties;
	/**
	 * The image being cut; set by the constructor and again by setImagePlusVars.
	 */
	private ImagePlus fenetre;
	
	/**
	 * Root of the per-nucleus folders, set to the stack directory plus "cell" by setImagePlusVars.
	 */
	private String RepCell;
	private int colornumber;
	/**
	 * Next cell number to assign; prepareCut reads it from the field and writes back the number
	 * after the last cut.
	 */
	private int numCell;
	/**
	 * Index of the channel that CutNucleus shifts by dapiTx, dapiTy and dapiTz before cropping;
	 * the other channels are cropped unshifted.
	 */
	private int canalDAPI;
	private int dapiTx;
	private int dapiTy;
	private int dapiTz;
	
	private String[] colorList;

	/**
	 * IDs of the open ImageJ windows, gathered when the stack is split.
	 */
	private int[] wList;
	private boolean onestack;
	/**
	 * One entry per channel, filled by setImagePlusVars; the cutting methods index them by
	 * channel, so they must be filled for the current colour count first.
	 */
	private ImageStack stacks[];
	private ImagePlus plus[];
	private String titles[];
	
	/**
	 * Mirrors the radio buttons; change it only through setAutomaticCut, which also switches the
	 * fields and the button label.
	 */
	private boolean automaticCut;
	private Border empty_border= BorderFactory.createEmptyBorder(5, 5, 5, 5);
	/**
	 * These are the global Swing defaults, so the font changes made in the constructor affect
	 * components created afterwards anywhere in the application.
	 */
	private UIDefaults uiDefaults= UIManager.getDefaults();
		
	private UserPreferences userPreferences= new FileUserPreferences();
	
	/**
	 * Only the first two tabs are built here; initialize adds Results and Options at its end, so
	 * the tab order is Nucleus cut, Analysis, Results, Options. The frame listens on the tab
	 * model, which stateChanged casts back to DefaultSingleSelectionModel.
	 */
	private JTabbedPane getJTabbedPane() {
		if (jTabbedPane == null) {
			jTabbedPane = new JTabbedPane();
			jTabbedPane.setPreferredSize(new Dimension(100, 100));
			jTabbedPane.addTab("Nucleus cut", null, this.getJPanGeneral(), "Channels description and Nucleus cut");
			jTabbedPane.addTab("Analysis", null, this.getJPanAnalysis(), "Channels parameters");
			jTabbedPane.getModel().addChangeListener(this);
		}
		return jTabbedPane;
	}

	private JPanel getJPanGeneral() {
		if (jPanGeneral == null) {
			jPanGeneral= new JPanel();
			// The field is already assigned at this point, so the nested getter call returns the
			// same panel instead of building another one.
			jPanGeneral.setLayout(new BoxLayout(this.getJPanGeneral(), BoxLayout.Y_AXIS));
			jPanGeneral.add(getJPanDetail(), null);
			jPanGeneral.add(getJPanTranslation(), null);
			jPanGeneral.add(getJPanCut(), null);
		}
		return jPanGeneral;
	}

	/**
	 * Every call after the first empties the panel, so each caller gets a blank panel to fill.
	 * init_channel_data relies on this to replace the old parameters view when the channel count
	 * changes.
	 */
	public JPanel getJPanAnalysis() {
		if (jPanAnalysis == null) {
			jPanAnalysis = new JPanel();
			jPanAnalysis.setLayout(new BorderLayout());
		}
		else {
			jPanAnalysis.removeAll();
		}
		return jPanAnalysis;
	}

	
	/**
	 * The colour combo and its label sit on the first row with default constraints; the scroll
	 * pane spans two columns in the next row and takes all extra space. setJChannelTable swaps the
	 * table inside it.
	 */
	private JPanel getJPanDetail() {
		if (jPanDetail == null) {
			GridBagConstraints gridBagConstraintsCmb= new GridBagConstraints();
			gridBagConstraintsCmb.anchor = GridBagConstraints.WEST;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.weighty = 1.0;
			gridBagConstraints.gridx = 0;
			gridBagConstraints.anchor = GridBagConstraints.NORTH;
			gridBagConstraints.gridwidth = 2;
			
			jLabColNumber= new JLabel();
			jLabColNumber.setText("Color number");
			jLabColNumber.setPreferredSize(new Dimension(100,20));
			jPanDetail = new JPanel(new GridBagLayout());
			jPanDetail.setBorder(BorderFactory.createCompoundBorder(new TitledBorder("Channel details"),empty_border));
			jPanDetail.setPreferredSize(new Dimension(100,200));
			jPanDetail.add(jLabColNumber, null);
			jPanDetail.add(getJCmbNbColor(), gridBagConstraintsCmb);
			jPanDetail.add(getJScrollPane(), gridBagConstraints);
		}
		return jPanDetail;
	}

	private JPanel getJPanTranslation() {
		if (jPanTranslation == null) {
			jLabTranslationChannel= new JLabel();
			jLabTranslationChannel.setText("Channel");
			jLabDx= new JLabel();
			jLabDx.setText("dX:");
			jLabDy= new JLabel();
			jLabDy.setText("dY");
			jLabDz= new JLabel();
			jLabDz.setText("dZ");
			jPanTranslation = new JPanel();
			jPanTranslation.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder("Channel translation"), 
					BorderFactory.createEmptyBorder(5,5,5,5)));
			jPanTranslation.add(jLabTranslationChannel, null);
			jPanTranslation.add(getJCmbTranslationChannel(), null);
			jPanTranslation.add(jLabDx, null);
			jPanTranslation.add(getJTxtDx(), null);
			jPanTranslation.add(jLabDy, null);
			jPanTranslation.add(getJTxtDy(), null);
			jPanTranslation.add(jLabDz, null);
			jPanTranslation.add(getJTxtDz(), null);
		}
		return jPanTranslation;
	}

	/**
	 * The left grid holds the cell number in row 0, Automatic in row 1, the automatic parameters
	 * in row 2, column 1, and Manual in row 3; the preview and the nucleus list sit beside it on
	 * one line.
	 */
	private JPanel getJPanCut() {
		if (jPanCut == null) {

			GridBagConstraints csButCut= new GridBagConstraints();
			csButCut.gridx = 2;
			csButCut.gridy = 4;
			csButCut.anchor = GridBagConstraints.EAST;
			
			GridBagConstraints csJPanAutoParameters= new GridBagConstraints();
			csJPanAutoParameters.gridx = 1;
			csJPanAutoParameters.fill = GridBagConstraints.NONE;
			csJPanAutoParameters.anchor = GridBagConstraints.WEST;
			csJPanAutoParameters.gridy = 2;
			
			GridBagConstraints csRadAuto= new GridBagConstraints();
			csRadAuto.gridx = 0;
			csRadAuto.gridy = 1;
			csRadAuto.anchor = GridBagConstraints.WEST;
			
			GridBagConstraints csLab= new GridBagConstraints();
			csLab.gridx = 0;
			csLab.gridy = 0;
			csLab.anchor = GridBagConstraints.WEST;
			
			GridBagConstraints csNumCell= new GridBagConstraints();
			csNumCell.gridx = 1;
			csNumCell.gridy = 0;
			csNumCell.fill = GridBagConstraints.NONE;
			csNumCell.anchor = GridBagConstraints.WEST;

			GridBagConstraints csRadManual= new GridBagConstraints();
			csRadManual.gridx = 0;
			csRadManual.anchor = GridBagConstraints.WEST;
			csRadManual.gridy = 3;
			
			JPanel jPanCut1= new JPanel();
			jPanCut1.setLayout(new GridBagLayout());
			jLabCellNumber= new JLabel();
			jLabCellNumber.setText("Cell number");
			jPanCut1.add(jLabCellNumber, csLab);
			jPanCut1.add(getJTxtCellNumber(), csNumCell);
			jPanCut1.add(getJRadAutomatic(), csRadAuto);
			jPanCut1.add(getJRadManual(), csRadManual);
			jPanCut1.add(getJPanAutoParameters(), csJPanAutoParameters);

			jPanCut= new JPanel();
			jPanCut.setLayout(new BoxLayout(jPanCut, BoxLayout.LINE_AXIS)) ;
			jPanCut.add(jPanCut1);
			jPanCut.add(getJPanPreview());
			jPanCut.add(getJPanNucleusList());
			jPanCut.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder("Cut"), 
					BorderFactory.createEmptyBorder(5,5,5,5)));
		}
		return jPanCut;
	}

	/**
	 * Removing the frame as listener before adding it again leaves exactly one registration on the
	 * preview, whatever was registered before.
	 */
	private JPanel getJPanPreview() {
		if (jPanPreview == null) {
			myPreview.removeMouseListener(this);
			myPreview.setBorder(BorderFactory.createEtchedBorder());
			myPreview.addMouseListener(this);
			jPanPreview= new JPanel(new BorderLayout());
			jPanPreview.add(myPreview, BorderLayout.CENTER);
			jPanPreview.add(getJButCut(), BorderLayout.PAGE_END);
		}
		return jPanPreview;
	}
	
	/**
	 * Only the button row is placed here; initialize adds the NucleusList to the centre once the
	 * configuration has loaded, because the list is built from that configuration.
	 */
	private JPanel getJPanNucleusList() {
		if (jPanNucleusList == null) {
			JPanel jPanButtonPanel;
			getJButRemoveNucleus().setAlignmentX(Component.CENTER_ALIGNMENT);
			jPanNucleusList= new JPanel();
			jPanNucleusList.setLayout(new BorderLayout());
			jPanButtonPanel= new JPanel(new GridLayout(1, 2));
			jPanButtonPanel.add(getJButZcutNucleus());
			jPanNucleusList.add(jPanButtonPanel, BorderLayout.SOUTH);
		}
		return jPanNucleusList;
	}

	
	
	/**
	 * The frame listens to this combo. initialize detaches that listener while it refills the
	 * items so that adding and selecting them does not run init_channel_data.
	 */
	private JComboBox getJCmbNbColor() {
		if (jCmbNbColor == null) 
		{
			jCmbNbColor= new JComboBox();
			jCmbNbColor.addActionListener(this);
		}
		return jCmbNbColor;
	}

	private JComboBox getJCmbTranslationChannel() {
		if (jCmbTranslationChannel == null) 
		{
			jCmbTranslationChannel= new JComboBox();
		}
		return jCmbTranslationChannel;
	}

	/**
	 * prepareCut parses the raw text of the offset fields with Integer.valueOf, so the text must
	 * be a plain signed integer; a padded "05" still reads as 5.
	 */
	private JFormattedTextField getJTxtDx() {
		if (jTxtDx == null) {
			jTxtDx = new JFormattedTextField(integerFormat);
			jTxtDx.setHorizontalAlignment(JFormattedTextField.LEFT);
			jTxtDx.setPreferredSize(new Dimension(50, 20));
		}
		return jTxtDx;
	}

	private JFormattedTextField getJTxtDy() {
		if (jTxtDy == null) {
			jTxtDy = new JFormattedTextField(integerFormat);
			jTxtDy.setHorizontalAlignment(JFormattedTextField.LEFT);
			jTxtDy.setPreferredSize(new Dimension(50, 20));
		}
		return jTxtDy;
	}

	private JFormattedTextField getJTxtDz() {
		if (jTxtDz == null) {
			jTxtDz = new JFormattedTextField(integerFormat);
			jTxtDz.setHorizontalAlignment(JFormattedTextField.LEFT);
			jTxtDz.setPreferredSize(new Dimension(50, 20));
		}
		return jTxtDz;
	}
	
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setPreferredSize(new Dimension(453,200));
		}
		return jScrollPane;
	}

	private JTable getJChannelTable() {
		if (jChannelTable == null) 
		{
			jChannelTable = new JTable();
			jChannelTable.setPreferredSize(new Dimension(375,200));
		}
		return jChannelTable;
	}
	
	/**
	 * Writes the jScrollPane field directly, so getJPanDetail must already have built the scroll
	 * pane; initialize ensures this by installing the content pane before init_channel_data calls
	 * here.
	 */
	public void setJChannelTable(JTable table) {
		this.jChannelTable= table;
		jChannelTable.setPreferredSize(new Dimension(375,200));
		this.jScrollPane.setViewportView(getJChannelTable());
	}

	/**
	 * prepareCut commits the typed text and reads the committed value as a Number; initialize sets
	 * its text to 1, or to one more than the last loaded nucleus.
	 */
	private JFormattedTextField getJTxtCellNumber() {
		if (jTxtCellNumber == null) {
			jTxtCellNumber = new JFormattedTextField(integerFormat);
			jTxtCellNumber.setHorizontalAlignment(JFormattedTextField.LEFT);
			jTxtCellNumber.setPreferredSize(new Dimension(50, 19));
		}
		return jTxtCellNumber;
	}

	private JRadioButton getJRadAutomatic() {
		if (jRadAutomatic == null) {
			jRadAutomatic = new JRadioButton();
			jRadAutomatic.setText("Automatic");
		}
		return jRadAutomatic;
	}

	private JRadioButton getJRadManual() {
		if (jRadManual == null) {
			jRadManual = new JRadioButton();
			jRadManual.setText("Manual");
		}
		return jRadManual;
	}

	/**
	 * Zero rows with two columns lets GridLayout add rows as needed, so the three label and field
	 * pairs form three rows.
	 */
	private JPanel getJPanAutoParameters() {
		if (jPanAutoParameters == null) {
			jLabCircMin= new JLabel();
			jLabCircMin.setText("Circ. min");
			jLabAreaMin= new JLabel();
			jLabAreaMin.setText("Area Min");
			jLabExtension= new JLabel();
			jLabExtension.setText("Extension");
			
			GridLayout gridLayout = new GridLayout();
			gridLayout.setColumns(2);
			gridLayout.setRows(0);
			jPanAutoParameters = new JPanel();
			jPanAutoParameters.setComponentOrientation(java.awt.ComponentOrientation.LEFT_TO_RIGHT);
			jPanAutoParameters.setLayout(gridLayout);
			jPanAutoParameters.add(jLabCircMin, null);
			jPanAutoParameters.add(getJTxtCircMin(), null);
			jPanAutoParameters.add(jLabAreaMin, null);
			jPanAutoParameters.add(getJTxtMinArea(), null);
			jPanAutoParameters.add(jLabExtension, null);
			jPanAutoParameters.add(getJTxtExtension(), null);
			
		}
		return jPanAutoParameters;
	}

	/**
	 * The icon path is resolved against this class's package through getResource.
	 */
	private JButton getJButCut() {
		if (jButCut== null) {
			jButCut= new JButton(new ImageIcon(this.getClass().getResource("images/add.png")));
			jButCut.setToolTipText("Cut and add a nucleus from ImageJ stack");
			jButCut.setText("Add");
			jButCut.addActionListener(this);
		}
		return jButCut;
	}
	
	private JButton getJButRemoveNucleus() {
		if (jButRemoveNucleus== null) {
			jButRemoveNucleus= new JButton(new ImageIcon(this.getClass().getResource("images/remove.png")));
			jButRemoveNucleus.setToolTipText("Remove selected cell");
			jButRemoveNucleus.addActionListener(this);
			jButRemoveNucleus.setEnabled(false);
		}
		return jButRemoveNucleus;
	}

	/**
	 * Created disabled, like the remove button; its branch in actionPerformed has no body.
	 */
	private JButton getJButZcutNucleus() {
		if (jButZcutNucleus== null) {
			jButZcutNucleus= new JButton(new ImageIcon(this.getClass().getResource("images/cut.png")));
			jButZcutNucleus.setToolTipText("Exclude slices from selected cell");
			jButZcutNucleus.addActionListener(this);
			jButZcutNucleus.setEnabled(false);
		}
		return jButZcutNucleus;
	}

	private JFormattedTextField getJTxtCircMin() {
		if (jTxtCircMin == null) {
			jTxtCircMin= new JFormattedTextField(doubleFormat);
		}
		return jTxtCircMin;
	}

	private JFormattedTextField getJTxtMinArea() {
		if (jTxtMinArea == null) {
			jTxtMinArea= new JFormattedTextField(integerFormat);
		}
		return jTxtMinArea;
	}

	private JFormattedTextField getJTxtExtension() {
		if (jTxtExtension == null) {
			jTxtExtension= new JFormattedTextField(integerFormat);
		}
		return jTxtExtension;
	}
	
	/**
	 * init_channel_data compares a new count with this value to decide whether the configuration
	 * must be resized.
	 */
	private void setColornumber(int colornumber) {
		this.colornumber= colornumber;
	}

	private int getColornumber() {
		return colornumber;
	}

	public String getStackDirectory() {
		return stackDirectory;
	}

	public void setStackDirectory(String stackDirectory) {
		this.stackDirectory = stackDirectory;
	}
	
	/**
	 * FolderOpener asks for a folder and opens it as a stack, which becomes the current image. The
	 * constructor needs that image to be non-null and to carry original file info, since it reads
	 * the directory from it.
	 */
	public static void main(String[] args) {
		System.out.println("Lancement de fish3D via le main ");
		ImageJ ij= new ImageJ();
		FolderOpener fo= new FolderOpener();
		fo.run("");
		ImagePlus imp= WindowManager.getCurrentImage();
		new GUIFish(imp);

	}

	/**
	 * Order matters here: the formats must exist before initialize builds the fields, the
	 * properties before the title is set, and the stack directory before the loader thread reads
	 * it. The listener is attached last because initialize is what sets myFishConfig.
	 */
	public GUIFish(ImagePlus imp) {
		doubleFormat= NumberFormat.getNumberInstance();
		integerFormat= NumberFormat.getIntegerInstance();
		// Two minimum digits make the default extension 2 show as "02"; the format still reads
		// it as 2.
		integerFormat.setMinimumIntegerDigits(2);

		ENFormat= NumberFormat.getNumberInstance(Locale.US);
		ENFormat.setGroupingUsed(false);

		// Fonts are changed before any component is created so that every control built afterwards
		// picks them up.
		uiDefaults.put("Label.font", uiDefaults.get("TextArea.font"));
		uiDefaults.put("TitledBorder.font", uiDefaults.getFont("TitledBorder.font").deriveFont(Font.BOLD + Font.ITALIC));
		uiDefaults.put("RadioButton.font", uiDefaults.getFont("RadioButton.font").deriveFont(Font.ITALIC));
		uiDefaults.put("ComboBox.font", uiDefaults.getFont("ComboBox.font").deriveFont(Font.PLAIN));
		uiDefaults.put("List.font", uiDefaults.getFont("List.font").deriveFont(Font.PLAIN));

		loadFish3dProperties();
		
		setStackDirectory(imp.getOriginalFileInfo().directory);
		this.fenetre= imp;
		
		this.initialize();
		
		// Copies manual_cut.tif to a .bak file only when no backup exists yet, so the copy keeps
		// the first annotation found and later sessions never overwrite it. On an IOException the
		// trace is printed and startup continues.
		if (
				(new File(this.getStackDirectory() + MANUAL_INDEX_FILE_NAME)).exists() 
				&& !(new File(this.getStackDirectory() + MANUAL_INDEX_FILE_NAME + ".bak")).exists()) {
			FileChannel srcChannel;
			try {
				srcChannel = new FileInputStream(this.getStackDirectory() + MANUAL_INDEX_FILE_NAME).getChannel();
				FileChannel dstChannel = new FileOutputStream(
						this.getStackDirectory() + MANUAL_INDEX_FILE_NAME + ".bak").getChannel();
				dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
				srcChannel.close();
				dstChannel.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		// The configuration is loaded inside initialize, so the listener can only be attached
		// after it returns.
		this.addFishConfigNucleusListener(this.myFishConfig);

	}
	
	/**
	 * The frame is shown before loading so the overlay is visible. The loader runs on its own
	 * thread, but the join makes initialize wait for it, because every later step uses the loaded
	 * configuration.
	 */
	private void initialize() {
		this.setSize(400, 500);
		this.setMinimumSize(new Dimension(382, 500));

		this.setContentPane(this.getJTabbedPane());
		this.setTitle("Fish 3D " + "(version " + fish3dProperties.getProperty("version") + ")");
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setVisible(true);
		glassPane = new InfiniteProgressPanel();
		this.setGlassPane(glassPane);
		this.validate();
		glassPane.setText("Loading existing cells");
		glassPane.start();

		this.setAutomaticCut(false);

		// Each colour name is stored at its own tab index, so the indices must cover 0 to one less
		// than the number of colours; the combo later offers counts from 1 up to that number.
		colorList = new String[ColorImage3D.ChannelColor.values().length];
		for (ColorImage3D.ChannelColor channel : ColorImage3D.ChannelColor.values())
		{
			colorList[channel.getTabcolorIndex()]= channel.toString();
		}
		
		// Offsets saved by an earlier prepareCut come back here; each defaults to 0.
		dapiTx = (int) Prefs.get("fish3d_decoup_dapitx.int",0);
		dapiTy = (int) Prefs.get("fish3d_decoup_dapity.int",0);
		dapiTz = (int) Prefs.get("fish3d_decoup_dapitz.int",0);
		getJTxtDx().setText(Integer.toString(dapiTx));
		getJTxtDy().setText(Integer.toString(dapiTy));
		getJTxtDz().setText(Integer.toString(dapiTz));
		// Values are written with the locale formats, so 0.65 appears as "0.65" or "0,65"
		// depending on the decimal separator, and 400 appears as "400".
		getJTxtCircMin().setText(doubleFormat.format(CIRC_MIN));
		getJTxtMinArea().setText(integerFormat.format(AREA_MIN));
		getJTxtExtension().setText(integerFormat.format(EXTENSION));
		
		Thread performer = new Thread(new Runnable() {
			public void run() {
		        SmartFish3D application= new SmartFish3D();
		        application.setCommandLineOptions(new CommandLineOptions());
		        FishConfig fishConfig= new FishConfig(getStackDirectory(), application);
		        // When no configuration file loads, a field logger is created instead; the nuclei
		        // are loaded in either case.
		        if (!fishConfig.loadConfigurationFile()) fishConfig.createFieldLogger();
		        fishConfig.loadNucleus();
		        setMyFishConfig(fishConfig);
		        
			}
		}, "Cell loader");
		performer.start();
		try {
			performer.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The cell list needs the loaded configuration, so it joins its panel here.
		myNucleusList= new NucleusList(myFishConfig, null);
		jPanNucleusList.add(myNucleusList, BorderLayout.CENTER);
        
        // Setting the count from the configuration first means init_channel_data, called with the
        // same count, does not resize anything.
        setColornumber(getMyFishConfig().getNbChannel());
		getJCmbNbColor().removeActionListener(this);
		getJCmbNbColor().removeAllItems();
		for (int i= 1; i<=colorList.length; i++)
		{
			getJCmbNbColor().addItem(new Integer(i));
		}
		getJCmbNbColor().setSelectedItem(new Integer(getMyFishConfig().getNbChannel()));
		getJCmbNbColor().addActionListener(this);

		// The next number is the last listed nucleus's text plus one, so "12" gives 13. This takes
		// the last one in list order, not the largest number, and that text must parse as an
		// integer.
		if (myFishConfig.getNucleusList().size() > 0) {
			int value= Integer.parseInt(myFishConfig.getNucleusList().get(myFishConfig.getNucleusList().size()-1).toString());
			value ++;
			getJTxtCellNumber().setText(String.valueOf(value));			
		}
		else {
			getJTxtCellNumber().setText("1");
		}
		// Builds the channel table, the analysis panel and the translation-channel choices for the
		// loaded count.
		init_channel_data(getColornumber());

		// Manual mode is the default, so the manual annotation is the first preview.
		changePreview(Tools.getImageFromFile(this.getStackDirectory() + MANUAL_INDEX_FILE_NAME));
		
		UIController uiController= new UIController(myFishConfig, null);

		jPanResults= (JPanel)uiController.getResultPanelView();
		jTabbedPane.addTab("Results", null, jPanResults, "Results");
		
		JPanel jPanOptions1= new jPanOptions(this.myFishConfig);
		jTabbedPane.addTab("Options", null, jPanOptions1, "Options");
				
				
		// Closes the overlay started near the top of initialize once every tab is in place.
		glassPane.stop();
	}

	/**
	 * The resource must be on the classpath; only an IOException from loading is caught here.
	 */
	public void loadFish3dProperties() {
		this.fish3dProperties= new Properties();
		InputStream in= this.getClass().getClassLoader().getResourceAsStream(PROPERTIES_FILE);
		try {
			fish3dProperties.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();			
		}

	}


	public void showGUI() {
		this.setVisible(true);
	}

	public FishConfig getMyFishConfig() {
		return myFishConfig;
	}
	public void setMyFishConfig(FishConfig myFishConfig) {
		this.myFishConfig = myFishConfig;
	}

	/**
	 * The configuration is resized only when the count changes. The table, the analysis panel and
	 * the translation combo are rebuilt on every call. The combo offers 0 to n-1; when the stored
	 * channel index is not among them, the first item, 0, stays selected.
	 */
	private void init_channel_data(int intNbColor) {
		if (intNbColor != this.getColornumber()) {
			getMyFishConfig().resizeFishConfig(intNbColor);
			setColornumber(intNbColor);
		}
		
		GUI_ChannelsTable myGUI_ChannelsTable= new GUI_ChannelsTable(getMyFishConfig(), colorList, this); 
		this.setJChannelTable(myGUI_ChannelsTable.getJTable());
		GUI_ChannelsParams MyGUIChannelsParams= new GUI_ChannelsParams(getMyFishConfig(), glassPane, this);
		this.getJPanAnalysis().add(MyGUIChannelsParams, BorderLayout.CENTER);

		canalDAPI = (int) Prefs.get("fish3d_decoup_canaldapi.int",0);

		getJCmbTranslationChannel().removeAllItems();
		for (int i= 0; i<intNbColor; i++)
		{
			getJCmbTranslationChannel().addItem(new Integer(i));
		}
		getJCmbTranslationChannel().setSelectedItem(new Integer(canalDAPI));
	}

	/**
	 * Runs on the Performer thread. The stack is split with the colour count already held, which
	 * init_channel_data set, before the combo is read again below.
	 */
	private void prepareCut(int mode) {
		
		setImagePlusVars(fenetre) ;
		
		if (fenetre != null) {
						
			this.setColornumber(Integer.valueOf(this.getJCmbNbColor().getSelectedItem().toString()));
			try {
				// commitEdit turns the typed text into the field's value; when it fails the trace
				// is printed and the value from the last commit is read below.
				getJTxtCellNumber().commitEdit();
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			numCell= ((Number)getJTxtCellNumber().getValue()).intValue();
			canalDAPI= Integer.valueOf(this.getJCmbTranslationChannel().getSelectedItem().toString());
			dapiTx= Integer.valueOf(this.getJTxtDx().getText());
			dapiTy= Integer.valueOf(this.getJTxtDy().getText());
			dapiTz= Integer.valueOf(this.getJTxtDz().getText());
			
			if (DEBUG) {
				System.out.println("colornumber="+getColornumber());
				System.out.println("numcell="+numCell);
				System.out.println("canalDAPI="+canalDAPI);
				System.out.println("Tx="+dapiTx);
				System.out.println("Ty="+dapiTy);
				System.out.println("Tz="+dapiTz);
				for (int i= 0; i<getColornumber(); i++)
				{
					System.out.println("color["+i+"]="+getMyFishConfig().getChannelConf(i).getLut());
				}
			}
			
			// A manual cut adds one nucleus, so the number advances by one here; AutomaticCut
			// returns the number after its last accepted particle.
			if (mode == MANUAL_CUT)
			{
				this.CutNucleus(fenetre, numCell);
				numCell++;
			}
			else
			{
				this.numCell = this.AutomaticCut(fenetre, numCell);
			}
			
			// These keys are read back at startup, by initialize for the offsets and by
			// init_channel_data for the translation channel.
			Prefs.set("fish3d_common_colornumber.int",getColornumber());
			Prefs.set("fish3d_common_dircell.string",RepCell);
			Prefs.set("fish3d_common_numcell.int",numCell);	
			Prefs.set("fish3d_decoup_canaldapi.int",canalDAPI);	
			Prefs.set("fish3d_decoup_dapitx.int",dapiTx);	
			Prefs.set("fish3d_decoup_dapity.int",dapiTy);	
			Prefs.set("fish3d_decoup_dapitz.int",dapiTz);	
			for (int i= 0; i<getColornumber(); i++)
			{
				Prefs.set("fish3d_decoup_channel1" + i + ".string", getMyFishConfig().getChannelConf(i).getName());
				Prefs.set("fish3d_decoup_lut" + i + ".string", getMyFishConfig().getChannelConf(i).getLut());
			}
			// Showing the next number lets the following Add carry on the sequence.
			getJTxtCellNumber().setText(Integer.toString(numCell));
		} 
		else {
			JOptionPane.showMessageDialog(this,"At least on stack must be open");
		}		

	}
	
	public boolean isAutomaticCut() {
		return automaticCut;
	}

	/**
	 * Listeners are detached while the selection is set and reattached afterwards, which leaves
	 * one registration of the frame on each button. The fields are used directly, so the buttons
	 * must already exist. The two buttons share no ButtonGroup; only this method keeps them
	 * exclusive.
	 */
	public void setAutomaticCut(boolean automaticCut) {
		this.automaticCut = automaticCut;
		this.jRadAutomatic.removeActionListener(this);
		this.jRadManual.removeActionListener(this);
		if (automaticCut) {
			this.getJRadManual().setSelected(false);
			this.getJRadAutomatic().setSelected(true);
			this.getJTxtCircMin().setEnabled(true);
			this.getJTxtMinArea().setEnabled(true);
			this.getJTxtExtension().setEnabled(true);
			this.getJButCut().setText("Automatic");
		}
		else {
			this.getJRadManual().setSelected(true);
			this.getJRadAutomatic().setSelected(false);
			this.getJTxtCircMin().setEnabled(false);
			this.getJTxtMinArea().setEnabled(false);
			this.getJTxtExtension().setEnabled(false);
			this.getJButCut().setText("Add");
		}
		this.jRadManual.addActionListener(this);
		this.jRadAutomatic.addActionListener(this);
	}

	/**
	 * Rebuilds the per-channel stacks from the image. It needs colornumber above zero and a
	 * channel entry in the configuration for every index below it, since the titles come from the
	 * channel names.
	 */
	public void setImagePlusVars(ImagePlus imp)
	{
		if (imp != null) {
			this.fenetre= imp;
			RepCell= getStackDirectory() + "cell";
			wList= WindowManager.getIDList();
			onestack = (wList.length==1);
			
			ImageStack stack= imp.getStack();
			onestack = true;
			if (onestack) {
						if (DEBUG) 
							System.out.println("une seule stack");
						this.titles = new String[colornumber];
						
						this.stacks = new ImageStack[colornumber];
						this.plus = new ImagePlus[colornumber];
						for (int c = 0; c < colornumber; c++)
							stacks[c] = new ImageStack(stack.getWidth(),stack.getHeight());
						
						ImageProcessor tmp = stack.getProcessor(1).createProcessor(
								stack.getWidth(),stack.getHeight());
						// The source stack is read as channel-interleaved: slice i+c belongs to
						// channel c. With 3 colours and 30 slices, channel 0 gets slices 1, 4, 7 …
						// 28, ten in all; slices left over after the last whole group of
						// colornumber are left out.
						for (int i=1;i+colornumber-1<=stack.getSize();i+=colornumber) {									
							for (int c = 0; c < colornumber; c++) {
								tmp = stack.getProcessor(i+c);
								stacks[c].addSlice("",tmp);
							}
						}
						for (int c = 0; c < colornumber; c++) {
							titles[c] = new String("channel-" + this.getMyFishConfig().getChannelConf(c).getName());
							plus[c] = new ImagePlus(titles[c],stacks[c]);
							if (DEBUG) plus[c].show();
						}
					} else {
						stacks=new ImageStack[wList.length];
						plus = new ImagePlus[wList.length];
						titles = new String[wList.length];
						for (int i=0; i<wList.length; i++) {									
							
							plus[i]= WindowManager.getImage(wList[i]);
							stacks[i]=plus[i].getStack();
							titles[i]=plus[i].getShortTitle();
						}
						if (colornumber != wList.length) {
							IJ.write("wrong number of images");										
						}
					}
			
		} 

	}
	
	/**
	 * Each source is tested in its own if, so one event can match only the component that sent it.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == this.getJCmbNbColor()) {
			if (DEBUG) System.out.println("combo color");
			JComboBox cb = (JComboBox)e.getSource();
			this.init_channel_data(Integer.valueOf(cb.getSelectedItem().toString()));
		}
		
		if (e.getSource() == this.getJButCut()) {
			if (DEBUG) System.out.println("Cut button");
			if (!this.isAutomaticCut()) {
				// A manual cut needs a selection on the image. The cut itself runs on a separate
				// thread while the overlay shows, and invokeLater starts it only after the current
				// event has been handled.
				if (fenetre.getRoi() != null) {
					SwingUtilities.invokeLater(new Runnable() {
						
						public void run() {
							System.out.println("Manual cut for cell " + getJTxtCellNumber().getValue());
							glassPane.setText("Processing");
							glassPane.start();
							
							Thread performer = new Thread(new Runnable() {
								public void run() {
									prepareCut(MANUAL_CUT);
								}
							}, "Performer");
							performer.start();
						}
					});
				}
				else {
					JOptionPane.showMessageDialog(this, MiscFactory.getRessourceBundle().getString("$NO_NUCLEUS_SELECTED"));
					System.out.println("No ROI!");
				}
			} else {
				fenetre.setRoi((Roi)null);
				// The automatic cut starts only on an explicit yes; no, cancel or closing the
				// dialog does nothing.
				int res= JOptionPane.showConfirmDialog(this, MiscFactory.getRessourceBundle().getString("$CONFIRM_AUTOCUT"));
				if (res == JOptionPane.YES_OPTION) {
					SwingUtilities.invokeLater(new Runnable() {
						
						public void run() {
							System.out.println("Automatic cut started");
							glassPane.setText("Automatic cut");
							glassPane.start();
							
							Thread performer = new Thread(new Runnable() {
								public void run() {
									prepareCut(AUTOMATIC_CUT);
								}
							}, "Performer");
							performer.start();
						}
					});
				}
			}
		}
		if (e.getSource() == this.getJRadAutomatic()) {
			setAutomaticCut(true);
			changePreview(Tools.getImageFromFile(this.getStackDirectory() + AUTOMATIC_INDEX_FILE_NAME));
		}
		if (e.getSource() == this.getJRadManual()) {
			setAutomaticCut(false);
			changePreview(Tools.getImageFromFile(this.getStackDirectory() + MANUAL_INDEX_FILE_NAME));
		}
		// Only the configuration is changed here; the list entry and the annotation are updated by
		// the DELETE listener attached in the constructor.
		if (e.getSource() == this.getJButRemoveNucleus()) {
			if (
				JOptionPane.showConfirmDialog(
						null, 
						"Do you really want to remove nucleus (also removed from db if exists) ?",
						"Confirmation", 
						JOptionPane.OK_CANCEL_OPTION
					) == JOptionPane.OK_OPTION
				) {
				Nucleus nucleus= myNucleusList.getSelectedNucleus();
				getMyFishConfig().removeNucleus(nucleus);

			} 
		}
		if (e.getSource() == this.getJButZcutNucleus()) {
		}
	}

	/**
	 * A single-slice image means the original stack is not open, so no annotation is built. On the
	 * first call the stack is split so the annotation can be made from the channel stacks.
	 */
	public void updateAnnotation() {
		if (this.fenetre.getNSlices() > 1) {
			if (myAnnotation == null) {
				setImagePlusVars(fenetre);
				myAnnotation= new AnnotatedImage(stacks, this.getMyFishConfig());
			} else {
				myAnnotation.update();
			}
		
			myAnnotation.save(this.getStackDirectory() + MANUAL_INDEX_FILE_NAME);
			changePreview(myAnnotation.getImage());
		} else {
			JOptionPane.showMessageDialog(
					this, 
					"You did not open original stack so preview cannot be updated", 
					"Preview cannot be updated", 
					JOptionPane.WARNING_MESSAGE
			);
		}
		
	}

	/**
	 * Only DELETE events are handled. A failure while removing the list entry is printed, and the
	 * annotation is still refreshed.
	 */
	private void addFishConfigNucleusListener(FishConfig fishConfig) {
		fishConfig.addNucleusListener(new NucleusListener() {
			
			public void nucleusChanged(NucleusEvent nucleusEvent) {
				if (nucleusEvent.getType().equals(NucleusEvent.Type.DELETE)) {
					try {
						myNucleusList.removeItem(nucleusEvent.getNucleus());
					} catch (Exception e) {
						e.printStackTrace();
						
					}
					updateAnnotation();
				}
			}
		});
	}

	/**
	 * Needs the per-channel images from setImagePlusVars and a nucleus channel index below the
	 * colour count. It projects that channel and builds a binary mask, splits touching nuclei,
	 * measures particles, cuts every particle that passes the filters into its own folder, and
	 * returns the next free cell number.
	 */
	public int AutomaticCut(ImagePlus imp, int numCell) {
		boolean ok= true;
		int nucleusChannel= getMyFishConfig().getNucleusChannelIndex();
		// Averaging the nucleus channel over z gives one 2D image, which is then made 8-bit for
		// thresholding.
		ZProjector myZprojector = new ZProjector(plus[nucleusChannel]);
		myZprojector.setMethod(ZProjector.AVG_METHOD);
		myZprojector.doProjection();
		ImagePlus impProcess = myZprojector.getProjection();
		ImageConverter myConv = new ImageConverter(impProcess);
		myConv.convertToGray8();
		ImageProcessor ipProcess = impProcess.getProcessor();
		myZprojector = null ;
		if (DEBUG) impProcess.show();
		if (DEBUG) new ImagePlus("avant seuillage",ipProcess).show();
		// threshold turns the image into 0 and 255 around the automatic level, and invert makes
		// the bright nuclei black on white, as the watershed step below expects.
		ipProcess.threshold(ipProcess.getAutoThreshold());
		if (DEBUG) new ImagePlus("apres seuillage",ipProcess).show();
		ipProcess.invert();
		
		
		// These passes smooth the mask before splitting; each one moves the edges, so changing
		// their number or order changes which thin links and small specks survive.
		ipProcess.dilate();
		ipProcess.dilate();
		ipProcess.erode();
		ipProcess.erode();
		ipProcess.erode();
		ipProcess.erode();
		ipProcess.dilate();
		ipProcess.dilate();
		
		if (DEBUG) new ImagePlus("apres morphoMath",ipProcess).show();
		// The watershed splits touching nuclei into separate particles before they are analysed.
		// The mask holds black nuclei on white: EDM and the particle analyzer must take black as foreground
		boolean blackBackground = Prefs.blackBackground;
		// The global preference is changed only for the watershed and the analysis and is restored
		// right after, so the rest of ImageJ sees the user's setting.
		Prefs.blackBackground = false;
		EDM myFilter = new EDM();
		myFilter.setup("watershed", impProcess);
		myFilter.run(ipProcess);
		myFilter=null;
		if (DEBUG) new ImagePlus("apres watershed",ipProcess).show(); 

		ResultsTable resTable = new ResultsTable();
		
		int myMesurements = 8353;
		int myOptions = 712;
		// Only particles whose size falls between 100 and 999999 go into the table; each row then
		// gives the particle's start point, circularity and area, read by column below.
		ParticleAnalyzer myPA = new ParticleAnalyzer(myOptions, myMesurements, resTable, 100.0, 999999.0);
		ok = myPA.analyze(impProcess);
		Prefs.blackBackground = blackBackground;
		myPA=null;
		if (DEBUG) impProcess.show();
		if (DEBUG) impProcess.updateAndDraw();
		File dir = new File(RepCell);
		dir.mkdir();
		ImageProcessor ipMask;
		ImagePlus plus1;
		double circ_min= 0;
		int area_min= 0;
		int extension= 0;
		try {
			// If a text does not parse, its value stays 0, so every particle passes that test.
			// The integer fields show 1000 and more with a grouping separator ("1,000"), which
			// their format reads back.
			circ_min = doubleFormat.parse(getJTxtCircMin().getText()).doubleValue();
			area_min = integerFormat.parse(getJTxtMinArea().getText()).intValue();
			extension = integerFormat.parse(getJTxtExtension().getText()).intValue();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// A particle is kept when its circularity is at least circ_min and its area strictly
		// exceeds area_min; with the defaults 0.65 and 400, a particle of circularity 0.7 and area
		// 400 is skipped, and one of area 401 is cut.
		for (int i = 0; i < resTable.getCounter(); i++) {
			float x = (float) resTable.getValue("XStart", i);
			float y = (float) resTable.getValue("YStart", i);
			float c = resTable.getValue(ResultsTable.CIRCULARITY, i);
			float a = resTable.getValue(ResultsTable.AREA, i);
			
			if (c >= circ_min && (a > area_min)) {
				// Makes the wand and the commands below act on the processed image rather than the
				// window the user has in front.
				WindowManager.setTempCurrentImage(impProcess);	
				// The wand traces the particle from its start point, and the convex hull and
				// enlargement turn that outline into the nucleus selection.
				IJ.doWand((int) x, (int) y);
				IJ.run("Convex Hull");
				// The enlargement uses the field's raw text, while the mask cut below uses the
				// parsed extension value.
				IJ.run("Enlarge...", "enlarge="+this.getJTxtExtension().getText());
				PolygonRoi myROI = (PolygonRoi) impProcess.getRoi();
				// Filling the hull with grey and writing the cell number in black at the centre of
				// its bounds labels the nucleus on the processed image that is saved at the end.
				ipProcess.setValue(128);
				ipProcess.fillPolygon(myROI.getPolygon());
				ipProcess.setFont(new Font("Courier", Font.BOLD, 20));
				ipProcess.setJustification(ImageProcessor.CENTER_JUSTIFY);
				ipProcess.setValue(0);
				ipProcess.drawString(Integer.toString(numCell),myROI.getBounds().x+myROI.getBounds().width/2,myROI.getBounds().y+myROI.getBounds().height/2);
				// The mask covers the selection's bounding box, which is why the bounds are passed
				// with it to the cut.
				ipMask = impProcess.getMask();

				if (DEBUG) 
				{
					plus1= new ImagePlus("Mask",ipMask);
					plus1.show();
				}
				
				dir = new File(RepCell + fileSep + numCell);
				dir.mkdir();

				// Slice numbers are padded to the digit count of the slice total, so with 120
				// slices slice 7 is written as ima007.tif and the files sort in order.
				integerFormat.setMinimumIntegerDigits(
						Integer.toString(stacks[0].getSize()).length());
				for (int canal =0; canal < colornumber; canal++)
				{
					dir = new File(RepCell + fileSep + numCell + fileSep + this.getMyFishConfig().getChannelConf(canal).getName());
					dir.mkdir();
					for (int slice =1; slice <= stacks[canal].getSize(); slice++) {
						if (DEBUG) IJ.write("Découpe du noyau "+i+" pour le canal" + canal + " sur le slice"+slice);
						// The LUT is applied by running the channel's LUT setting as an ImageJ
						// command on the temporary current image before the slice is saved.
						ImageProcessor ipResult = Tools.getMaskResult(ipMask, myROI.getBounds(), stacks[canal].getProcessor(slice),extension);
						plus1= new ImagePlus("img", ipResult);
						WindowManager.setTempCurrentImage(plus1);
						IJ.run(this.getMyFishConfig().getChannelConf(canal).getLut());
						WindowManager.setTempCurrentImage(null);

						FileSaver fs= new FileSaver(plus1);
						fs.saveAsTiff(RepCell + fileSep + numCell 
								+ fileSep + this.getMyFishConfig().getChannelConf(canal).getName()+"/ima"
								+ integerFormat.format(slice) +".tif");
						
					}
				}
				// The nucleus is added, an ADD event goes out with its list index, and its
				// selection is saved; the annotation and preview are refreshed after every
				// accepted particle, so the preview grows as cells are cut.
				Nucleus myNucleus= new Nucleus(Integer.toString(numCell), RepCell + fileSep + numCell, true, myROI, this.getMyFishConfig(), new File(stackDirectory).getName());
				getMyFishConfig().addNucleus(myNucleus);
				getMyFishConfig().fireNucleusChanged(myNucleus, getMyFishConfig().getNucleusList().indexOf(myNucleus), NucleusEvent.Type.ADD);
				myNucleus.saveRoi();
				
				if (myAnnotation == null) {
					myAnnotation= new AnnotatedImage(stacks, this.getMyFishConfig());
				} else {
					myAnnotation.update();
				}
				
				myAnnotation.save(this.getStackDirectory() + MANUAL_INDEX_FILE_NAME);
				changePreview(myAnnotation.getImage());
				numCell++;
			        		
			}

			
		}
		

		// The labelled mask is saved once, after all particles; the overlay started by
		// actionPerformed is stopped here rather than in prepareCut.
		WindowManager.setTempCurrentImage(null);
		FileSaver myFileSaver= new FileSaver(impProcess);
		myFileSaver.saveAsTiff(this.getStackDirectory() + AUTOMATIC_INDEX_FILE_NAME);
		glassPane.stop();		
		return numCell;
	}
	
	/**
	 * Cuts the selected nucleus from every channel and slice into cell/<number>/<channel name>/.
	 * The bounds check uses the shifted rectangle and needs its far edge strictly inside the
	 * image: with a 512-pixel width, x 400, width 100 and dX 20, the edge at 520 refuses the cut.
	 */
	public void CutNucleus(ImagePlus imp, int numCell) {
		ImageProcessor ip= imp.getProcessor();
		boolean ok= true;
		
		ImageStack stack = imp.getStack();
		Rectangle roi = stack.getRoi();
		Rectangle roiDAPI = new Rectangle(roi);
		roiDAPI.x+= dapiTx;
		roiDAPI.y+= dapiTy;
		
		int xmin = roiDAPI.x;
		int ymin = roiDAPI.y;
		int xmax = roiDAPI.x + roiDAPI.width;
		int ymax = roiDAPI.y + roiDAPI.height;
		if (xmin < 0 || xmax >= ip.getWidth() || ymin < 0 || ymax >= ip.getHeight()) {
			IJ.write(MiscFactory.getRessourceBundle().getString("$ROIDAPIOUT"));
			ok = false;
		}
		File dir;
		if (ok) {
			dir = new File(RepCell);
			dir.mkdir();
			
			dir = new File(RepCell + fileSep + numCell);
			
			// mkdir returns false when the folder already exists or cannot be made; the user is
			// asked whether to go on and write into it. OK has index 0 and is the only answer that
			// continues; CANCEL is the default and closing the dialog also stops.
			if (!dir.mkdir()){
				Object[] options = {"OK",
				                    "CANCEL"};
				int myrep=JOptionPane.showOptionDialog(null,
				    (MiscFactory.getRessourceBundle().getString("$DIREXIST")) + " : " + dir + "\n"+
				    MiscFactory.getRessourceBundle().getString("$CONTINUE"),
				    "Warning",
				    JOptionPane.OK_CANCEL_OPTION,
				    JOptionPane.WARNING_MESSAGE,
				    null,
				    options,
				    options[1]);
				if (myrep==0) ok= true;
				else ok= false;
				
				
			}
			
			for (int i=0;i<colornumber;i++) {
				if (ok)
				{
					dir = new File(RepCell + fileSep + numCell + fileSep + this.getMyFishConfig().getChannelConf(i).getName());
					dir.mkdir();
				}
			}
		}
		if (ok) {

			// Marking every pixel inside the selection with 255 makes a full-frame mask, and
			// cropping it to the bounding rectangle lines it up pixel for pixel with each cropped
			// slice.
			Roi maskroi = imp.getRoi();
			ByteProcessor maskimage= new ByteProcessor(stack.getWidth(),stack.getHeight());
			
			for (int i=0;i<stack.getWidth();i++){
				for(int j=0;j<stack.getHeight();j++){
					if(maskroi.contains(i,j)){
						maskimage.putPixel(i,j,255);
					}
				}
			}
			maskimage.setRoi(roi); 
			maskimage = (ByteProcessor)maskimage.crop();
		
			if (DEBUG) {
				ImagePlus maskplus = new ImagePlus("mask", maskimage);
				if (DEBUG) {
					maskplus.show();
					IJ.run("Red");
				}				
			}
			
			// The blank processor stands in for translation-channel slices whose shifted index
			// falls outside the stack: with 30 slices and dZ 2, slice 29 would need 31 and gets
			// the blank one. The slice count of the first channel is used for all channels.
			int idapi = 0;
			ImageProcessor black = ip.createProcessor(ip.getWidth(),ip.getHeight());
			doubleFormat.setMinimumIntegerDigits(1);
			integerFormat.setMinimumIntegerDigits(
					Integer.toString(stacks[0].getSize()).length());
			
			for (int co=0; co < colornumber; co++) { 
				if (DEBUG) {
					IJ.selectWindow(titles[co]);
				}
					
				ImageProcessor ima;
				for (int i=1; i<=stacks[0].getSize(); i++) {
							// The translation channel is shifted in z as well as in x and y; every
							// other channel is cropped at the unshifted rectangle.
							if(co==canalDAPI){
								idapi= i + dapiTz;
								if(idapi>=1 && idapi <= stacks[0].getSize()) ima=stacks[co].getProcessor(i+dapiTz);
								else ima=black;
								ima.setRoi(roiDAPI);
							}
							else {
								ima= stacks[co].getProcessor(i);
								ima.setRoi(roi);
							}
							ImageProcessor tmp = ima.crop();
							
							// Pixels outside the selection become 0, so a non-rectangular
							// selection leaves only the nucleus on each saved slice.
							DecoupeMask(tmp,maskimage,0);
							
							ImagePlus plus1 = new ImagePlus("img", tmp);
							WindowManager.setTempCurrentImage(plus1);
							IJ.run(this.getMyFishConfig().getChannelConf(co).getLut());
							FileSaver fs= new FileSaver(plus1);
							fs.saveAsTiff(RepCell + fileSep + numCell 
									+ fileSep + this.getMyFishConfig().getChannelConf(co).getName()+"/ima"
									+ integerFormat.format(i) +".tif");
						
					}
				}
				// The clone keeps the nucleus's stored selection apart from later changes to the
				// selection on the window.
				Roi clonedRoi= (Roi) maskroi.clone();
				Nucleus myNucleus= new Nucleus(Integer.toString(numCell), RepCell + fileSep + numCell, true, clonedRoi, this.getMyFishConfig(), new File(stackDirectory).getName());
				getMyFishConfig().addNucleus(myNucleus);
				getMyFishConfig().fireNucleusChanged(myNucleus, getMyFishConfig().getNucleusList().indexOf(myNucleus), NucleusEvent.Type.ADD);
				myNucleus.saveRoi();
				
				if (myAnnotation == null) {
					myAnnotation= new AnnotatedImage(stacks, this.getMyFishConfig());
				} else {
					myAnnotation.update();
				}
				
				myAnnotation.save(this.getStackDirectory() + MANUAL_INDEX_FILE_NAME);
				changePreview(myAnnotation.getImage());
				
			
		}
		
		// Reached whether or not the cut went ahead, so the overlay always closes.
		glassPane.stop();

	
	}

	/**
	 * Sets every pixel of ip where the mask is 0 to val. Both images must be the same size, as the
	 * cropped slice and the cropped mask are.
	 */
	private void DecoupeMask(ImageProcessor ip, ImageProcessor maskimage, int val) {
		for (int i=0;i<ip.getWidth();i++){
			for(int j=0;j<ip.getHeight();j++){
				if(maskimage.getPixel(i,j)==0){
					ip.putPixel(i,j,val);
				}
			}
		}
	}
	
	public void changePreview(Image myImage) {
		myPreview.setImage(myImage);
	}
	/**
	 * A click on the preview calls showPicture with null.
	 */
	public void mouseClicked(MouseEvent e) {
		if (e.getSource()== myPreview) {
			if (DEBUG) System.out.println("click on preview");
			if (myPreview != null) {
				myPreview.showPicture(null);
			}
		}
	}

	public void mouseEntered(MouseEvent e) {
		
	}

	public void mouseExited(MouseEvent e) {
		
	}

	public void mousePressed(MouseEvent e) {
		
	}

	public void mouseReleased(MouseEvent e) {
		
	}

	/**
	 * The source is the tabbed pane's model, which getJTabbedPane registered, and it is cast on
	 * that basis.
	 */
	public void stateChanged(ChangeEvent e) {
		DefaultSingleSelectionModel dSM= (DefaultSingleSelectionModel)e.getSource();
		dSM.getSelectedIndex();
	}
	
	/**
	 * The covariant return type lets callers use the InfiniteProgressPanel methods without a cast.
	 */
	@Override
	public InfiniteProgressPanel getGlassPane(){
		return this.glassPane;
	}

	/**
	 * Called when the results panel has been rebuilt; packing resizes the frame to the new
	 * preferred sizes before it is laid out and repainted.
	 */
	public void panelRebuilt(PanelRebuiltEvent event) {
		System.out.println("panel rebuilt");
		jPanResults.validate();
		this.pack();
		doLayout();
		repaint();
		validate();
	}
}
