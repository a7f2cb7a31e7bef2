/*
 * Wraps a JTable over a GUIDetailTableModel built from a FishConfig and copies cell edits back
 * into that config. Name and LUT edits update the edited channel, while ticking the nucleus column
 * makes that row the single nucleus and renames every other row. After each model change, a parent
 * window receives a new GUI_ChannelsParams panel, so the parameter view shows the new names.
 */
package gui;

import fish.FishConfig;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class GUI_ChannelsTable implements TableModelListener
{
	private static final boolean DEBUG=false ;
	/**
	 * Model column indices; the constructor assumes the model has at least these four columns.
	 */
	private static final int CHANNEL_COL_NUMBER=0 ;
	private static final int NAME_COL_NUMBER=1 ;
	private static final int LUT_COL_NUMBER=2 ;
	private static final int NUCLEUS_COL_NUMBER=3 ;
	private FishConfig myFishConfig ;
	private JTable myJTable ;
	private GUIDetailTableModel myTableModel ;
	private GUIFish parent ;


	public GUI_ChannelsTable(FishConfig myFishConfig, String [] myLuts, GUIFish parent)
	{
		myTableModel=new GUIDetailTableModel(myFishConfig) ;
		myJTable=new JTable(myTableModel)
		{
			public String getToolTipText(MouseEvent e)
			{
				return GUI_ChannelsTable.this.getToolTipText(e) ;
			}
		} ;
		this.myFishConfig=myFishConfig ;
		this.parent=parent ;
		// Sizes the first four columns; getColumn throws if the model has fewer.
		for (int i=0 ; i<4 ; i++)
		{
			myJTable.getColumnModel().getColumn(i).sizeWidthToFit();
		}

		JComboBox comboBox=new JComboBox(myLuts) ;
		// LUT cells are edited through a drop-down that offers only the given names.
		myJTable.getColumnModel().getColumn(LUT_COL_NUMBER).setCellEditor(new DefaultCellEditor(comboBox));
		myJTable.getModel().addTableModelListener(this);
	}

	/* Tooltip showing the channel comment */
	public String getToolTipText(MouseEvent e)
	{
		// rowAtPoint returns -1 outside any row, which the range check excludes, and a null tip
		// shows no tooltip. The column is compared by model index, so the comment appears on the
		// channel column even after columns are dragged around.
		String tip=null ;
		Point p = e.getPoint();
		int rowIndex=myJTable.rowAtPoint(p);
		int colIndex=myJTable.columnAtPoint(p) ;
		// convert view column index to model column index
		int realColumnIndex=myJTable.convertColumnIndexToModel(colIndex) ;
		//test if row exist
		if (realColumnIndex==CHANNEL_COL_NUMBER && rowIndex<=myFishConfig.length()-1 && rowIndex>=0)
		{
			tip=myFishConfig.getChannelConf(rowIndex).getComment() ;
		}
		
		return tip ;
	}

	public void tableChanged(TableModelEvent e)
	{
		int row=e.getFirstRow() ;
		int column=e.getColumn() ;

		// Detached while the setValueAt calls below run, since each would otherwise re-enter
		// tableChanged.
		myJTable.getModel().removeTableModelListener(this);
			
		if (column==NUCLEUS_COL_NUMBER)
		{
			// Whatever the new checkbox value, the edited row becomes Nucleus and every other row
			// is unticked and renamed gene-<index>. Example: with three channels and row 1 ticked,
			// the names become gene-0, Nucleus, gene-2, overwriting any custom names.
			for (int i=0 ; i<myFishConfig.length() ; i++)
			{
				if (i==row)
				{
						myFishConfig.getChannelConf(i).setName("Nucleus") ;
						myJTable.getModel().setValueAt(new Boolean(true), i, NUCLEUS_COL_NUMBER) ;
						myJTable.getModel().setValueAt("Nucleus", i, NAME_COL_NUMBER) ;
				}
				else
				{
					myFishConfig.getChannelConf(i).setName("gene-"+i) ;
					myJTable.getModel().setValueAt(new Boolean(false), i, NUCLEUS_COL_NUMBER) ;
					myJTable.getModel().setValueAt(new String("gene-"+i), i, NAME_COL_NUMBER) ;
				}
			}
		}
		else if (column==NAME_COL_NUMBER)
		{
			myFishConfig.getChannelConf(row).setName((String)(myJTable.getModel().getValueAt(row, column)));
		}
		else if (column==LUT_COL_NUMBER)
		{
			myFishConfig.getChannelConf(row).setLut((String)(myJTable.getModel().getValueAt(row, column)));
		}
	
		if (parent!=null)
		{
		// Runs only when a parent window exists; a new parameter panel built from the updated
		// config is added to the centre of its analysis panel after every change.
		GUI_ChannelsParams MyGUIChannelsParams=new GUI_ChannelsParams(myFishConfig, parent.getGlassPane(), parent) ; 
		parent.getJPanAnalysis().add(MyGUIChannelsParams,BorderLayout.CENTER) ;
		MyGUIChannelsParams.revalidate() ;
		}
		myJTable.getModel().addTableModelListener(this);
	}
	  
	  
	public JTable getJTable()
	{
		return myJTable ;
	}
}
