/*
 * Builds a Swing panel for editing per-channel detection parameters and the two image resolutions
 * held in a FishConfig, and writes each edit straight back into that shared config object.
 * Selecting a channel in the list fills the right-hand fields from that channel's configuration.
 * After that, value events from the fields and item events from the checkboxes call the matching
 * setters on the channel recorded in listSelectedIndex. The three volume fields are checked
 * against each other before storing, and rejected input is reverted to the stored value. A Save
 * action writes the configuration file, and a Run action confirms, saves, then starts the progress
 * glass pane.
 */
package gui;

import fish.FishConfig;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import tools.InfiniteProgressPanel;
import tools.MiscFactory;

public class GUI_ChannelsParams extends JPanel implements ActionListener, ListSelectionListener, PropertyChangeListener, ItemListener
{
	private static boolean DEBUG=false ;
	/**
	 * Raised from NumberFormat's default of three fraction digits so stored values are shown
	 * unrounded; with the default, 0.12345 would display as 0.123.
	 */
	private static int MAXIMUM_FRACTION_DIGIT=15;

	private JLabel jLabName=null ;
	private JFormattedTextField jTxtLowSNR=null ;
	private JFormattedTextField jTxtHighSNR=null ;
	private JFormattedTextField jTxtNbMaxObject=null ;
	private JFormattedTextField jTxtVolMin=null ;
	private JFormattedTextField jTxtVolMax=null ;
	private JFormattedTextField jTxtVolMin2Obj=null ;
	private JFormattedTextField jTxtDistMin2Obj=null ;
	private JCheckBox jChkFillHoles=null ;
	private JCheckBox jChkSkipMedian3D=null ;
	private JCheckBox jChkSkipTopHat3D = null ;
	private JButton jButAddVirtual=null ;
	private JButton jButRemoveVirtual=null ;

	private JFormattedTextField jTxtXYresolution=null ;
	private JFormattedTextField jTxtZresolution=null ;


	private JButton jSave=null ; 
	private JButton jRun=null ; 

	private GUIFish guiFish=null;

	private JPanel jPanGeneList=null ;
	/**
	 * Holds channel names in config index order, so a list index is also a channel index;
	 * updateGUI replaces it with a new list each time it runs.
	 */
	private JList jGeneList=null ;
  /** Formatter for all floatting number */
  private NumberFormat  doubleFormat=null;
  /** Formatter for all integer number */
  private NumberFormat  integerFormat=null;	

	private FishConfig fishConfig ;
	/**
	 * Index of the channel whose values the fields show; every property and item event writes into
	 * this channel. It changes only at the end of valueChanged, after the fields have been
	 * refilled.
	 */
	private int listSelectedIndex ;
	  /** Glass pane used to display infinite progression */
	private InfiniteProgressPanel myInfiniteProgressPanel ;

	private ResourceBundle Messages ; 
	private String fileSep=System.getProperty("file.separator") ;


	/**
	 * Each get method builds its component on first call and returns the same instance afterwards,
	 * so the event handlers can match event sources against the getter result by identity.
	 */
	private JPanel getjPanGeneList()
	{
		if (jPanGeneList==null)
		{
			jPanGeneList=new JPanel() ;
			jPanGeneList.setBorder(BorderFactory.createEmptyBorder(5,5,5,5)) ;
		}
		return jPanGeneList ;
	}

	private JLabel getjLabName()
	{
		if (jLabName==null)
		{
			jLabName=new JLabel() ;
		}
		return jLabName ;
	}

	/**
	 * The formatter must already exist when this runs; the constructor builds both formats before
	 * calling any getter.
	 */
	private JFormattedTextField getjTxtLowSNR()
	{
		if (jTxtLowSNR==null)
		{
			jTxtLowSNR=new JFormattedTextField(doubleFormat); 
		}
		return jTxtLowSNR ;
	}

	private JFormattedTextField getjTxtHighSNR()
	{
		if (jTxtHighSNR==null)
		{
			jTxtHighSNR=new JFormattedTextField(doubleFormat); 
		}
		return jTxtHighSNR ;
	}

	
	private JFormattedTextField getjTxtNbMaxObject()
	{
		if (jTxtNbMaxObject==null)
		{
			// Uses the integer formatter, unlike the other numeric fields, so this field holds
			// whole numbers.
			jTxtNbMaxObject=new JFormattedTextField(integerFormat); 
		}
		return jTxtNbMaxObject ;
	}

	private JFormattedTextField getjTxtVolMin()
	{
		if (jTxtVolMin==null)
		{
			jTxtVolMin=new JFormattedTextField(doubleFormat); 
		}
		return jTxtVolMin ;
	}

	private JFormattedTextField getjTxtVolMax()
	{
		if (jTxtVolMax==null)
		{
			jTxtVolMax=new JFormattedTextField(doubleFormat);			
		}
		return jTxtVolMax ;
	}

	private JFormattedTextField getjTxtVolMin2Obj()
	{
		if (jTxtVolMin2Obj==null)
		{
			jTxtVolMin2Obj=new JFormattedTextField(doubleFormat);			
		}
		return jTxtVolMin2Obj ;
	}


	private JFormattedTextField getjTxtDistMin2Obj()
	{
		if (jTxtDistMin2Obj==null)
		{
			jTxtDistMin2Obj=new JFormattedTextField(doubleFormat);			
		}
		return jTxtDistMin2Obj ;
	}


	private JCheckBox getjChkFillHoles()
	{
		if (jChkFillHoles==null)
		{
			jChkFillHoles=new JCheckBox() ;
		}
		return jChkFillHoles ;
	}
	
	
    public JCheckBox getjChkSkipMedian3D() {
    	if (jChkSkipMedian3D==null)
		{
			jChkSkipMedian3D=new JCheckBox() ;
		}
		return jChkSkipMedian3D ;
    }

    public JCheckBox getjChkSkipTopHat3D() {
    	if (jChkSkipTopHat3D==null)
		{
			jChkSkipTopHat3D=new JCheckBox() ;
		}
		return jChkSkipTopHat3D ;
    }
	
	private JButton getjButAddVirtual()
	{
		if (jButAddVirtual==null)
		{
			jButAddVirtual=new JButton();
			jButAddVirtual.setText("+");
			jButAddVirtual.setToolTipText("Add a virtual channel using real one combination"); 
			jButAddVirtual.addActionListener(this);
		}
		return jButAddVirtual ;
	}



	private JButton getjButRemoveVirtual()
	{
		if (jButRemoveVirtual==null)
		{
			jButRemoveVirtual=new JButton();
			jButRemoveVirtual.setText("-");
			jButRemoveVirtual.setToolTipText("Remove a virtual channel"); 
			jButRemoveVirtual.addActionListener(this);
		}
		return jButRemoveVirtual ;
	}

	private JFormattedTextField getjTxtXYresolution()
	{
		if (jTxtXYresolution==null)
		{
			jTxtXYresolution=new JFormattedTextField(doubleFormat); 
		}
		return jTxtXYresolution ;
	}

	private JFormattedTextField getjTxtZresolution()
	{
		if (jTxtZresolution==null)
		{
			jTxtZresolution=new JFormattedTextField(doubleFormat); 
		}
		return jTxtZresolution ;
	}
	
	
	private JButton getJSave()
	{
		if (jSave==null)
		{
			jSave=new JButton("Save") ;
			jSave.addActionListener(this);
		}
		return jSave ;
	}



	private JButton getJRun()
	{
		if (jRun==null)
		{
			jRun=new JButton("Run") ;
			jRun.addActionListener(this);
		}
		return jRun ;
	}

	
	/**
	 * Reads the fields directly rather than through the getters, so every field must already
	 * exist; the constructor calls this only after the layout has built them all.
	 */
	private void addListeners()
	{
		jTxtLowSNR.addPropertyChangeListener("value", this);	
		jTxtHighSNR.addPropertyChangeListener("value", this);	
		jTxtVolMin.addPropertyChangeListener("value", this);	
		jTxtVolMax.addPropertyChangeListener("value", this);	
		jTxtVolMin2Obj.addPropertyChangeListener("value", this);	
		jTxtDistMin2Obj.addPropertyChangeListener("value", this);	
		jTxtNbMaxObject.addPropertyChangeListener("value", this);	
		jChkFillHoles.addItemListener(this);
		jChkSkipMedian3D.addItemListener(this);
		jChkSkipTopHat3D.addItemListener(this);
		jTxtXYresolution.addPropertyChangeListener("value", this);	
		jTxtZresolution.addPropertyChangeListener("value", this);	
	}
	
	/**
	 * Exact mirror of addListeners; the pair brackets the programmatic refill in valueChanged so
	 * that loading a channel's values does not echo them back into the config.
	 */
	private void removeListeners()
	{
		jTxtLowSNR.removePropertyChangeListener("value", this);	
		jTxtHighSNR.removePropertyChangeListener("value", this);	
		jTxtVolMin.removePropertyChangeListener("value", this);	
		jTxtVolMax.removePropertyChangeListener("value", this);	
		jTxtVolMin2Obj.removePropertyChangeListener("value", this);	
		jTxtDistMin2Obj.removePropertyChangeListener("value", this);	
		jTxtNbMaxObject.removePropertyChangeListener("value", this);	
		jChkFillHoles.removeItemListener(this);
		jChkSkipMedian3D.removeItemListener(this);
		jChkSkipTopHat3D.removeItemListener(this);
		jTxtXYresolution.removePropertyChangeListener("value", this);	
		jTxtZresolution.removePropertyChangeListener("value", this);	
	}	

	/**
	 * Formats and references are set first because the getters and updateGUI depend on them;
	 * listeners are attached before updateGUI, whose initial selection of row 0 then fills the
	 * fields through valueChanged.
	 */
	public GUI_ChannelsParams(FishConfig myFishConfig, InfiniteProgressPanel panel, GUIFish guiFish)
	{
		  // Both formats follow the default locale, so the decimal separator shown and accepted
		  // depends on it, e.g. 0,5 rather than 0.5 in a French locale.
		  doubleFormat=NumberFormat.getNumberInstance(); 
		  doubleFormat.setMaximumFractionDigits(MAXIMUM_FRACTION_DIGIT);
		  integerFormat=NumberFormat.getIntegerInstance(); 
	      Messages=ResourceBundle.getBundle("i18n/Fish3D_Bundle");		
		  fishConfig=myFishConfig ;
		  myInfiniteProgressPanel=panel ;
		  this.guiFish=guiFish ;

		  setLayout(new BorderLayout());
		  getjPanGeneList().setLayout(new BorderLayout());
		  JPanel buttonPane=new JPanel(new BorderLayout()) ;
		  getjPanGeneList().add(buttonPane, BorderLayout.PAGE_END) ;

		  JPanel jPanGeneParam=new JPanel() ;
		  // Zero rows with two columns lets the grid grow to as many rows as are added, pairing
		  // each label with the component added right after it.
		  jPanGeneParam.setLayout(new GridLayout(0,2)); 

		  jPanGeneParam.add(new JLabel("Name", JLabel.LEFT)) ;
		  jPanGeneParam.add(getjLabName()) ;
		  jPanGeneParam.add(new JLabel("Low SNR", JLabel.LEFT)) ;
		  jPanGeneParam.add(getjTxtLowSNR()) ;
		  jPanGeneParam.add(new JLabel("High SNR", JLabel.LEFT)) ;
		  jPanGeneParam.add(getjTxtHighSNR()) ;
		  jPanGeneParam.add(new JLabel("Nb Max Objects", JLabel.LEFT)) ;
		  jPanGeneParam.add(getjTxtNbMaxObject()) ;
		  jPanGeneParam.add(new JLabel("Min vol", JLabel.LEFT)) ;
		  jPanGeneParam.add(getjTxtVolMin()) ;
		  jPanGeneParam.add(new JLabel("2 Objects min vol", JLabel.LEFT)) ;
		  jPanGeneParam.add(getjTxtVolMin2Obj()) ;
		  jPanGeneParam.add(new JLabel("Max Vol", JLabel.LEFT)) ;
		  jPanGeneParam.add(getjTxtVolMax()) ;
		  jPanGeneParam.add(new JLabel("2 Objects min. dist.", JLabel.LEFT)) ;
		  jPanGeneParam.add(getjTxtDistMin2Obj()) ;
		  jPanGeneParam.add(new JLabel("Fill holes", JLabel.LEFT)) ;
		  jPanGeneParam.add(getjChkFillHoles()) ;
		  jPanGeneParam.add(new JLabel("Skip median3D", JLabel.LEFT)) ;
		  jPanGeneParam.add(getjChkSkipMedian3D()) ;
		  jPanGeneParam.add(new JLabel("Skip topHat3D", JLabel.LEFT)) ;
		  jPanGeneParam.add(getjChkSkipTopHat3D()) ;

		  jPanGeneParam.setBorder(BorderFactory.createTitledBorder("test")) ;
		  // Replaces the plain BorderLayout set earlier, adding 10-pixel gaps between the list,
		  // the parameter column and the bottom area.
		  setLayout(new BorderLayout(10,10)) ;
		  add(getjPanGeneList(), BorderLayout.CENTER);
		  add(jPanGeneParam, BorderLayout.LINE_END);


		  // panel General Param
		  JPanel jPanGeneralParam=new JPanel() ;
		  jPanGeneralParam.setLayout(new GridLayout(0,2)); 
		  jPanGeneralParam.add(new JLabel("XY resolution", JLabel.LEFT));
		  jPanGeneralParam.add(getjTxtXYresolution());
		  jPanGeneralParam.add(new JLabel("Z resolution", JLabel.LEFT));
		  jPanGeneralParam.add(getjTxtZresolution());

		  jPanGeneralParam.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("General parameters"),BorderFactory.createEmptyBorder(5,5,5,5))) ;
		  JPanel jPanGeneralButton=new JPanel() ;
		  jPanGeneralButton.setLayout(new BorderLayout(0,10)); 
		  jPanGeneralButton.add(getJSave(), BorderLayout.LINE_END) ;

		  JPanel bottomPane=new JPanel(new BorderLayout()) ;
		  bottomPane.add(jPanGeneralParam, BorderLayout.PAGE_START) ;
		  bottomPane.add(jPanGeneralButton, BorderLayout.PAGE_END) ;
		  add(bottomPane, BorderLayout.PAGE_END) ;

		  setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Channels"),BorderFactory.createEmptyBorder(5,5,5,5))) ;
		   
		  addListeners() ;
		  updateGUI(myFishConfig,0) ;
	}

	
	/**
	 * Rebuilds the list from the config, one entry per channel, and selects the given row; that
	 * selection fires valueChanged, which loads the channel into the fields. An index past the end
	 * selects nothing and leaves the fields unchanged. The parameter shadows the field of the same
	 * name, which valueChanged sets.
	 */
	private void updateGUI(FishConfig myFishConfig, int listSelectedIndex)
	{
		  DefaultListModel listModel=new DefaultListModel(); 
		  for (int i=0 ; i<myFishConfig.length() ; i++ )
		  {
			  listModel.addElement(myFishConfig.getChannelConf(i).getName()) ;
		  }

		  jGeneList=new JList(listModel);
		  jGeneList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
		  jGeneList.setVisibleRowCount(5);
		  JScrollPane listScrollPane=new JScrollPane(jGeneList) ;
		  
		  getjPanGeneList().add(listScrollPane, BorderLayout.CENTER) ;

		  // Attached before the selection is set, so the selection just below triggers
		  // valueChanged.
		  jGeneList.addListSelectionListener(this);
		  jGeneList.setSelectedIndex(listSelectedIndex);
		  
		  // update overall param
		  jTxtXYresolution.setText(doubleFormat.format(myFishConfig.getXYResolution())) ;
		  // Formatted with doubleFormat so the text uses the same locale and fraction digits that
		  // the field parses.
		  jTxtZresolution.setText(doubleFormat.format(myFishConfig.getZResolution())) ;
	}

	public void actionPerformed(ActionEvent e) 
	{
        // Buttons are matched by identity against the lazily built instances; each check is a
        // separate if, but any one event matches a single button.
        if (e.getSource()==getJSave()) 
        {
            if (DEBUG) System.out.println("save");
        	System.out.println("Save configuration file");
        	// Writes the shared config, which already holds every edit committed through the field
        	// listeners; a message from the application's resource bundle then confirms it.
        	fishConfig.saveConfFile() ; 
        	JOptionPane.showMessageDialog(null,MiscFactory.getRessourceBundle().getString("$CONFIG_FILE_SAVED"));
        }
		if (e.getSource()==getJRun())
		{
            // Cancelling or closing the dialog skips both the save and the start.
            if (JOptionPane.showConfirmDialog(null,"Do you want to process all nucleus ?","Confirmation", JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION)
            {
	        	System.out.println("Start all cells processing");
            	if (DEBUG) System.out.println("run FishConfProcess") ;
            	fishConfig.saveConfFile() ; 
	            // invokeLater queues the start on the event thread, so it runs after this handler
	            // has returned, that is after the save and the console message.
	            SwingUtilities.invokeLater(new Runnable() {
    				public void run() 
    			    {
    					myInfiniteProgressPanel.start() ;
    			    }
    			});
            }
		}
		if (e.getSource()==getjButAddVirtual())
		{
			JOptionPane.showMessageDialog(this, "Not implemented yet") ;
		}
		if (e.getSource()==getjButRemoveVirtual())
		{
			JOptionPane.showMessageDialog(this, "Not implemented yet") ;
		}
	}

	public void valueChanged(ListSelectionEvent e) 
	{ 
		// Listeners come off before the refill. Otherwise each setValue below would fire
		// propertyChange while listSelectedIndex still names the previous channel, copying the new
		// channel's values into the old one. The volume check could also fire partway through on a
		// mix of both channels' values.
		removeListeners() ;
		// Only the final event of a selection gesture is handled, and only while a channel is
		// selected: a cleared selection (ctrl-click) keeps the channel last shown. Listeners are
		// still re-attached either way, because removal above ran.
		if (!e.getValueIsAdjusting() && jGeneList.getSelectedIndex()>=0) 
		{
			getjLabName().setText(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getName()) ;
			// Values are wrapped as Double or Integer so the fields hold Number objects, which
			// propertyChange later casts to Number.
			getjTxtLowSNR().setValue(new Double(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getSNR1())) ;
			getjTxtHighSNR().setValue(new Double(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getSNR2())) ;
			getjTxtVolMin().setValue(new Double(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getVolMin())) ;
			getjTxtVolMax().setValue(new Double(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getVolMax())) ;
			getjTxtVolMin2Obj().setValue(new Double(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getVol2())) ;
			getjTxtDistMin2Obj().setValue(new Double(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getDist())) ;
			getjTxtNbMaxObject().setValue(new Integer(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getNbObjMax())) ;
			getjChkFillHoles().setSelected(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getFillHoles()) ;
			getjChkSkipMedian3D().setSelected(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).isSkipMedian3D()) ;
			getjChkSkipTopHat3D().setSelected(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).isSkipTopHat3D()) ;
			
			// For names starting with TC_ in any case, e.g. "tc_red", the skip-top-hat box is
			// disabled; its checked state is still loaded above, so the stored flag shows but
			// cannot be changed here.
			if(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getName().toString().toUpperCase().startsWith("TC_"))
			{
				getjChkSkipTopHat3D().setEnabled(false);
			}
			else
			{
				getjChkSkipTopHat3D().setEnabled(true);
			}
			// Recorded last, once the fields hold this channel's values, so later edits go to this
			// channel.
			listSelectedIndex=jGeneList.getSelectedIndex() ;
		} 
		addListeners() ;
	}

	public void propertyChange(PropertyChangeEvent e) 
	{
		// Maps the changed field to the matching setter: per-channel values go to the channel at
		// listSelectedIndex, and the two resolutions go to the config itself. Each branch re-reads
		// getValue and casts it to Number, so the field must hold a committed numeric value when
		// its event fires.
		Object source = e.getSource();

		if (source==getjTxtLowSNR())
		{
			fishConfig.getChannelConf(listSelectedIndex).setSNR1(((Number)getjTxtLowSNR().getValue()).doubleValue());
		}
		else if (source==getjTxtHighSNR())
		{
			fishConfig.getChannelConf(listSelectedIndex).setSNR2(((Number)getjTxtHighSNR().getValue()).doubleValue());
		}
		else if (source==getjTxtNbMaxObject())
		{
			fishConfig.getChannelConf(listSelectedIndex).setNbObjMax(((Number)getjTxtNbMaxObject().getValue()).intValue());
		}
		else if (source==getjTxtVolMin())
		{
			// The three volumes must satisfy min < two-object min <= max, read from the fields
			// rather than the config. Example: min 10, two-object 20 and max 100 passes; changing
			// min to 25 fails because 25 is not below 20, so a dialog appears and the field
			// reverts to the stored minimum.
			if (((Number)getjTxtVolMin().getValue()).doubleValue()<((Number)getjTxtVolMin2Obj().getValue()).doubleValue() 
					&&	((Number)getjTxtVolMin2Obj().getValue()).doubleValue()<=((Number)getjTxtVolMax().getValue()).doubleValue())
			{
				fishConfig.getChannelConf(listSelectedIndex).setVolMin(((Number)getjTxtVolMin().getValue()).doubleValue());
			}
			else
			{
				JOptionPane.showMessageDialog(null, "Min Vol < 2 Objects min vol <= max Vol") ;
				// The revert calls setValue while the listeners are attached, so it fires another
				// value event for this field, which runs the same check with the restored number.
				getjTxtVolMin().setValue(new Double(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getVolMin())) ;
			}
		}
		else if (source==getjTxtVolMax())
		{
			// Same rule as for the minimum; e.g. with min 10 and two-object 20, a max of 15 fails
			// because 20 is not <= 15.
			if (((Number)getjTxtVolMin().getValue()).doubleValue()<((Number)getjTxtVolMin2Obj().getValue()).doubleValue() 
					&&	((Number)getjTxtVolMin2Obj().getValue()).doubleValue()<=((Number)getjTxtVolMax().getValue()).doubleValue())
			{
				fishConfig.getChannelConf(listSelectedIndex).setVolMax(((Number)getjTxtVolMax().getValue()).doubleValue());
			}
			else
			{
				JOptionPane.showMessageDialog(null, "Min Vol < 2 Objects min vol <= max Vol") ;
				getjTxtVolMax().setValue(new Double(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getVolMax())) ;
			}
		}
		else if (source==getjTxtVolMin2Obj())
		{
			// Same rule for the middle value: equal to the max is allowed, equal to the min is
			// not, so min 10 with two-object 10 is rejected.
			if (((Number)getjTxtVolMin().getValue()).doubleValue()<((Number)getjTxtVolMin2Obj().getValue()).doubleValue() 
					&&	((Number)getjTxtVolMin2Obj().getValue()).doubleValue()<=((Number)getjTxtVolMax().getValue()).doubleValue())
			{
				fishConfig.getChannelConf(listSelectedIndex).setVol2(((Number)getjTxtVolMin2Obj().getValue()).doubleValue());
			}
			else
			{
				JOptionPane.showMessageDialog(null, "Min Vol < 2 Objects min vol <= max Vol") ;
				getjTxtVolMin2Obj().setValue(new Double(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getVol2())) ;
			}
		}
		else if (source==getjTxtDistMin2Obj())
		{
			fishConfig.getChannelConf(listSelectedIndex).setDist(((Number)getjTxtDistMin2Obj().getValue()).doubleValue());
		}
		else if (source==getjTxtNbMaxObject())
		{
			fishConfig.getChannelConf(listSelectedIndex).setNbObjMax(((Number)getjTxtNbMaxObject().getValue()).intValue());
		}
		else if (source==getjTxtXYresolution())
		{
			// Resolutions apply to the whole config rather than to a channel, so they do not
			// depend on listSelectedIndex.
			fishConfig.setXYResolution(((Number)getjTxtXYresolution().getValue()).doubleValue());
		}
		else if (source==getjTxtZresolution())
		{
			fishConfig.setZResolution(((Number)getjTxtZresolution().getValue()).doubleValue());
		}		
	}

	public void itemStateChanged(ItemEvent e) 
	{
		// Checkbox counterpart of propertyChange: it writes the box's current state to the channel
		// at listSelectedIndex. It fires on user clicks and also on setSelected calls made while
		// the listeners are attached.
		Object source = e.getItemSelectable();
		
		if (source==getjChkFillHoles())
		{
			fishConfig.getChannelConf(listSelectedIndex).setFillHoles(getjChkFillHoles().isSelected());
		}
		else if (source==getjChkSkipMedian3D())
		{
			fishConfig.getChannelConf(listSelectedIndex).setSkipMedian3D(getjChkSkipMedian3D().isSelected());
		}
		else if (source==getjChkSkipTopHat3D())
		{
			fishConfig.getChannelConf(listSelectedIndex).setSkipTopHat3D(getjChkSkipTopHat3D().isSelected());
		}
	}
}
