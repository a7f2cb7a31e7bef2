/*
 * A wizard page that lets the user open image files or image sequences in ImageJ, then pick, for
 * each channel, the title of one open image window. The per-channel combo boxes do not hold items
 * of their own: their shared model kind reads the open-window list from WindowManager each time it
 * is queried, and both buttons refresh every combo after opening images. The page depends on an
 * earlier page having put "fishConfig" and "fieldName" into the shared map. validateContents
 * writes the chosen images back into that map as "channel0", "channel1" and so on, and allowFinish
 * reads those entries to check that each one is a stack and that all have the same dimensions.
 */
package gui.wizard;

import fish.FishConfig;
import fish.SmartFish3D;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.plugin.FolderOpener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.border.TitledBorder;

import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

import tools.MiscFactory;
import tools.SpringUtilities;

public class FieldChannelImageImport extends WizardPage implements ActionListener {

	private JFileChooser fc;
	
	/**
	 * Shared wizard settings map; read for the field and config entries, and written with the
	 * per-channel images.
	 */
	private Map map;
	/**
	 * Taken once from the FishConfig at construction; it sizes comboBoxList, and every loop in
	 * this page runs over it.
	 */
	private int nbChannel;
	
	/**
	 * Entry i holds the window chosen for channel i; its selected title becomes map key
	 * "channel"+i.
	 */
	private JComboBox[] comboBoxList;
	private JFileChooser fc2;
	private JButton openImageButton;
	private JButton importSequenceButton;
	
	public FieldChannelImageImport(Map map) {
		
		// The title is built from "fieldName", so the map must already hold it when this page is
		// constructed.
		super("Import channels images for "+map.get("fieldName"));
		this.map=map;
		
		setLayout(new BorderLayout());
		
		// The map must already hold a FishConfig under "fishConfig"; the channel count comes from
		// it and does not change for the life of this page.
		nbChannel=((FishConfig)map.get("fishConfig")).getNbChannel();
		FishConfig fishConfig=(FishConfig)map.get("fishConfig");
		
		JPanel northPanel = new JPanel();
		northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.PAGE_AXIS));
		
		JLabel labtitle1 = new JLabel("<html><body>Use the following buttons to open per channel image stacks in new windows</body></html>", JLabel.CENTER);
		labtitle1.setAlignmentX(0);
		JLabel labtitle2 = new JLabel("<html><body>Then select window name for each channel popup menu</body></html>", JLabel.CENTER);
		labtitle2.setAlignmentX(0);

		JLabel labButton1 = new JLabel("<html><body>Use this button to open an image file</body></html>", JLabel.LEFT);
		fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		openImageButton = new JButton(MiscFactory.createImageIcon("images/open-one.png"));
		openImageButton.addActionListener(this);
		JPanel jPaneButton1 = new JPanel(new FlowLayout(FlowLayout.LEADING));
		jPaneButton1.add(Box.createRigidArea(new Dimension(15,0)));
		jPaneButton1.add(openImageButton);
		jPaneButton1.add(labButton1);
		jPaneButton1.setAlignmentX(0);
		
		JLabel labButton2 = new JLabel("<html><body>Use this button to import image sequences</body></html>", JLabel.LEFT);
		fc2 = new JFileChooser();
		fc2.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		importSequenceButton = new JButton(MiscFactory.createImageIcon("images/open-multi.png"));
		importSequenceButton.addActionListener(this);
		JPanel jPaneButton2 = new JPanel(new FlowLayout(FlowLayout.LEADING));
		jPaneButton2.add(Box.createRigidArea(new Dimension(15,0)));
		jPaneButton2.add(importSequenceButton);
		jPaneButton2.add(labButton2);
		jPaneButton2.setAlignmentX(0);
		
		northPanel.add(labtitle1);
		northPanel.add(Box.createRigidArea(new Dimension(0,30)));
		northPanel.add(jPaneButton1);
		northPanel.add(jPaneButton2);
		
		northPanel.add(labtitle2);
		
		JPanel channelListPanel = new JPanel(new SpringLayout());
		comboBoxList = new JComboBox[nbChannel];
		
		for(int i=0;i<nbChannel;i++) {
			// Each combo gets its own model instance, but all of them read the same WindowManager
			// list, so every combo offers the same titles.
			comboBoxList[i] = new JComboBox(new CustomComboBoxModel());
			channelListPanel.add(new JLabel(fishConfig.getChannelName(i)));
			channelListPanel.add(comboBoxList[i]);
		}
		// The grid has nbChannel rows of a name label and its combo, which matches the order the
		// loop added them in.
		SpringUtilities.makeCompactGrid(channelListPanel,
                nbChannel, 2,          //rows, cols
                2, 2,        //initX, initY
                2, 2);      //xPad, yPad
		channelListPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.PAGE_AXIS));
		infoPanel.add(new JLabel("<html><body><b>&nbsp;&nbsp;Field name :</b> "+map.get("fieldName")+"</body></html>"));
		infoPanel.add(new JLabel("<html><body><b>&nbsp;&nbsp;Field path :</b> "+map.get("fieldParentPath")+FishConfig.FILESEP+
				map.get("fieldName")+"</body></html>"));
		add(infoPanel,BorderLayout.SOUTH);
		
		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.add(channelListPanel, BorderLayout.NORTH);
		// A Swing component has only one parent, so adding infoPanel here moves it out of the
		// page's south slot and into southPanel.
		southPanel.add(infoPanel, BorderLayout.SOUTH);
		southPanel.setBorder(BorderFactory.createCompoundBorder(new TitledBorder("Select one window name per channel"),
		BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		
		add(northPanel, BorderLayout.NORTH);
		add(southPanel, BorderLayout.SOUTH);
		

	}
	
	/**
	 * Returns null when the page is valid, or a message to show otherwise; the channel images are
	 * stored only when every combo has a selection.
	 */
	protected String validateContents(Component component, Object o) {

		boolean ok=true;
		
		for(int i=0;i<nbChannel;i++) {
			// An index of -1 means no title is selected in that combo.
			if(comboBoxList[i].getSelectedIndex()==-1) ok=false;
		}
		
		if(ok) {
			// Save image stack in the map
			for(int i=0;i<nbChannel;i++) {
				// The image is looked up again by its window title at this moment, so the map
				// holds whatever image carries that title now.
				map.put("channel"+i, WindowManager.getImage(comboBoxList[i].getSelectedItem().toString()));
			}
			
			return null;
		} else return "Please select one item per channel";
		
	}
	
	/**
	 * Runs two passes over the stored images. The first rejects any single-plane image. The second
	 * compares each image's width, height and slice count with the first image. Example:
	 * 512x512x30 followed by 512x512x25 stops on the size message.
	 */
	public WizardPanelNavResult allowFinish(String stepName, Map settings, Wizard wizard) {
		int sizeX=0,sizeY=0,sizeZ=0;
		// Check if stacks are valid
		// 1. stack is opened as stack
		for(int i=0;i<nbChannel;i++) {
			ImagePlus imp = (ImagePlus)map.get("channel"+i);
			// A file info that reports one image means the window holds a single plane, not a
			// stack.
			if(imp.getFileInfo().nImages==1) {
				setProblem(imp.getTitle()+" is not a stack");
				return WizardPanelNavResult.REMAIN_ON_PAGE;
			}
		}
		
		// 2. stack are of same size
		for(int i=0;i<nbChannel;i++) {
			ImagePlus imp = (ImagePlus)map.get("channel"+i);
			// A width of 0 marks "no reference yet", so the first channel's dimensions become the
			// values the others must match.
			if(sizeX==0) {
				sizeX=imp.getWidth();
				sizeY=imp.getHeight();
				sizeZ=imp.getNSlices();
			} else {
				if((sizeX!=imp.getWidth())||(sizeY!=imp.getHeight())||(sizeZ!=imp.getNSlices())) {
					setProblem("All stacks must have the same size (width, height and slice number)");
					return WizardPanelNavResult.REMAIN_ON_PAGE;
				}
			}
		}
		
		return WizardPanelNavResult.PROCEED;
	}
	
	/**
	 * Any source other than the open button is treated as the sequence button. Either way, every
	 * combo is refreshed afterwards so that newly opened windows show up.
	 */
	public void actionPerformed(ActionEvent evt) {
		if(evt.getSource().equals(openImageButton)) {
			SmartFish3D.getImageJApplication();
			IJ.open();
		} else {
			FolderOpener folderOpener = new FolderOpener();
			// With an empty argument, FolderOpener asks the user for the folder to import.
			folderOpener.run("");
			// The current image after the import is taken to be the new sequence. It gets a unique
			// title because channels are later matched by title alone.
			ImagePlus imp = WindowManager.getCurrentImage();
			if(imp!=null)
				imp.setTitle(WindowManager.makeUniqueName(imp.getTitle()));
		}
		for(int i=0;i<nbChannel;i++) ((CustomComboBoxModel)comboBoxList[i].getModel()).fireContentsChanged();
	}
	
	/**
	 * Stores no elements of its own: its size and items come live from WindowManager. Only the
	 * selection is kept by the DefaultComboBoxModel base.
	 */
	class CustomComboBoxModel extends DefaultComboBoxModel {
		protected void fireContentsChanged() {
			// Tells listeners that the whole range, up to the current window count, may have
			// changed, so the popup lists the windows again.
			super.fireContentsChanged(this, 0, WindowManager.getWindowCount());
		}
		
		@Override
		public Object getElementAt(int index) {
			int[] imageList=WindowManager.getIDList();
			if(imageList.length>0) {
				// The combo index is used as a position in ImageJ's ID list, and that ID is
				// resolved to the image whose title is shown.
				ImagePlus imp= WindowManager.getImage(imageList[index]);
				return imp.getTitle();
			}
			return null;
		}
		
		@Override
		public int getSize() {
			return WindowManager.getWindowCount();	
		}
	}
}
