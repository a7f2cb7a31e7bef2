/*
 * Builds the wizard page that sets how many channels a field has and their per-channel settings.
 * The page creates a fresh FishConfig and stores it in the shared map under "fishConfig", where
 * later pages read it. A count combo, holding 1 up to the number of ChannelColor values, resizes
 * that FishConfig and rebuilds the channel table from it. allowNext lets the wizard advance only
 * once the FishConfig reports a nucleus channel.
 */
package gui.wizard;

import fish.FishConfig;
import fish.SmartFish3DApplication;

import gui.GUI_ChannelsTable;

import ij.Prefs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

import u759.image3d.ColorImage3D;

public class FieldChannelsPanel extends WizardPage implements ActionListener  {
	
	// ======================================================
	// Constants
	// ======================================================
	private static final String CMB_COLOR = "cmb_color";
	
	// ======================================================
	// Variables
	// ======================================================

	private FishConfig fishConfig;	
	/**
	 * Mirrors the FishConfig's channel count; init_channel_data compares against it to decide
	 * whether to resize.
	 */
	private int colorNumber;
	
	/**
	 * Color names indexed by each ChannelColor's tab color index; they are passed to the channel
	 * table.
	 */
	private String[] colorList;
	
	// UI components
	private JTable channelTable;
	private JScrollPane scrollPane;
	
	/**
	 * Channel index read from an ImageJ preference, used to preselect the translation-channel
	 * combo.
	 */
	private int canalDAPI;
	private JComboBox jCmbTranslationChannel;
	
	public FieldChannelsPanel(Map map, SmartFish3DApplication application) {
		
		super();
		
		setMinimumSize(new Dimension(400,500));
		
		setLayout(new BorderLayout());
		
		/// (re)Create FishConfig object
		fishConfig = new FishConfig("",application);
		// Replaces any FishConfig stored by an earlier build of this page, so later pages see this
		// one.
		map.put("fishConfig",fishConfig);
		
		colorNumber = fishConfig.getNbChannel();
		
		colorList = new String[ColorImage3D.ChannelColor.values().length];
		// Each name is placed at its tab color index, not in enum declaration order.
		for(ColorImage3D.ChannelColor channel:ColorImage3D.ChannelColor.values())
			colorList[channel.getTabcolorIndex()]= channel.toString();
		
		JPanel jPanDetail = new JPanel(new GridBagLayout());
		GridBagConstraints gridBagConstraintsCmb = new GridBagConstraints();
		gridBagConstraintsCmb.anchor = GridBagConstraints.WEST;
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.gridwidth = 2;
		JLabel jLabColNumber = new JLabel();
		jLabColNumber.setText("Color number");
		jLabColNumber.setPreferredSize(new Dimension(100, 20));
		JComboBox jCmbNbColor = new JComboBox();
		jCmbNbColor.setActionCommand(CMB_COLOR);
		jCmbNbColor.removeActionListener(this);
		jCmbNbColor.removeAllItems();
		// Offers counts from 1 up to the number of available colors, so each channel can take a
		// distinct color.
		for(int i=1;i<=colorList.length;i++){
			jCmbNbColor.addItem(new Integer(i));}
		jCmbNbColor.setSelectedItem(new Integer(fishConfig.getNbChannel()));
		// The listener is attached only after the items are added and the initial selection is
		// set, so filling the combo does not trigger a table rebuild.
		jCmbNbColor.addActionListener(this);
		jCmbTranslationChannel = new JComboBox();
		// Prefs stores numbers as doubles, so the value is cast; the default is 0 when the key is
		// unset.
		canalDAPI = (int) Prefs.get("fish3d_decoup_canaldapi.int",0.0);
		jCmbTranslationChannel.removeAllItems();
		// Lists channel indices 0 through colorNumber-1, matching the count at construction time.
		for(int i=0;i<colorNumber;i++) {
			jCmbTranslationChannel.addItem(new Integer(i));
		}
		jCmbTranslationChannel.setSelectedItem(new Integer(canalDAPI));
		channelTable = new JTable();
		channelTable.setPreferredSize(new Dimension(375, 200));
    	Border empty_border = BorderFactory.createEmptyBorder(5, 5, 5, 5);
		jPanDetail.setBorder(BorderFactory.createCompoundBorder(new TitledBorder("Channels list"),	empty_border));
		jPanDetail.setPreferredSize(new Dimension(100, 200));
		jPanDetail.add(jLabColNumber, null);
		jPanDetail.add(jCmbNbColor, gridBagConstraintsCmb);
		scrollPane = new JScrollPane();
		scrollPane.setPreferredSize(new Dimension(453, 150));
		jPanDetail.add(scrollPane, gridBagConstraints);
		// Called with the current count, so no resize happens here; it only builds the first
		// table.
		init_channel_data(colorNumber);
		
		add(jPanDetail, BorderLayout.CENTER);
		
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.PAGE_AXIS));
		infoPanel.add(new JLabel("<html><body><b>Field name :</b> "+map.get("fieldName")+"</body></html>"));
		infoPanel.add(new JLabel("<html><body><b>Field path :</b> "+map.get("fieldParentPath")+FishConfig.FILESEP+
				map.get("fieldName")+"</body></html>"));
		
		add(infoPanel, BorderLayout.SOUTH);
		
	}
	
	/**
	 * Resizes the FishConfig only when the count changes, then always builds a new table from the
	 * FishConfig and puts it in the scroll pane. Example: switching from 2 to 3 calls
	 * resizeFishConfig(3) and sets colorNumber to 3.
	 */
	private void init_channel_data(int intNbColor){
		
		if( intNbColor != colorNumber){
			fishConfig.resizeFishConfig(intNbColor);
			colorNumber = intNbColor;
		}
		
		GUI_ChannelsTable myGUI_ChannelsTable= new GUI_ChannelsTable( fishConfig, colorList,null);
		channelTable = myGUI_ChannelsTable.getJTable();
		channelTable.setPreferredSize(new Dimension(375, 200));
		scrollPane.setViewportView(channelTable);
	}
	
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if(cmd.equals(CMB_COLOR)){
			JComboBox cb = (JComboBox)e.getSource();
			// The selected item is an Integer; it goes through its string form and back to an int.
			init_channel_data((Integer.valueOf((cb.getSelectedItem().toString())).intValue()));
		}
	}
	
	public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
		
		// check a line is clicked to be the nucleus channel
		if(!fishConfig.isNucleusChannelSetup()) {
			// The nucleus choice is made in the table and stored in the FishConfig, so this check
			// reads the FishConfig rather than the table.
			setProblem("Please check one line (Nucleus column) to be the nucleus channel");
			return WizardPanelNavResult.REMAIN_ON_PAGE;
		} else
			return WizardPanelNavResult.PROCEED;
	}


}
