/*
 * Provides a Swing window for browsing a results database of nucleus, channel, object and distance
 * rows. The user fills criteria on four tabs and picks an output type, and search turns those
 * choices into one SQL SELECT, which it hands to DatabaseController on a new thread when the
 * configuration reports the database online. The three get…SqlWhere methods read the same shared
 * form fields. They differ only in how each group of criteria is tied to the chosen output table,
 * and every text field goes through getSqlTextCriterionExpression. Results appear in a JTable
 * bound to the shared DatabaseTableModel, while the model's query start and end events drive the
 * status bar and the Search button. Opening or closing a database swaps the whole centre pane
 * through getDatabasePane, which rebuilds both the table and the form.
 */
package gui.database;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import fish.DatabaseActionEvent;
import fish.DatabaseActionListener;
import fish.DatabaseConfig;
import fish.FishNucleusResult;

import gui.MainPanelView;
import gui.database.DatabaseTableModel.QueryType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.DefaultEditorKit;

import tools.JStatusPanel;
import tools.MiscFactory;

/**
 * Acts as the ActionListener for the Search button and the three output radio buttons. It is also
 * the DatabaseActionListener that receives query events from the table model.
 */
public class DatabaseView extends JFrame implements ActionListener, DatabaseActionListener
	{
	/**
	 * These are prefixes a user may type at the start of any text criterion: [NOT] negates the
	 * criterion and [EMPTY] matches null or empty columns, as handled in
	 * getSqlTextCriterionExpression.
	 */
	private static final String NOT_STRING="[NOT]";
	private static final String EMPTY_STRING="[EMPTY]";
	
	//Database controller
	private DatabaseController databaseController;
	/**
	 * Shared with the controller; it supplies the connection, the last query type and the result
	 * rows that jTable displays.
	 */
	private DatabaseTableModel databaseTableModel;
	
	//GUI Swing Components
	private JButton jButtonSearch;
	private JPanel jPanQuery;
	/**
	 * Null until a connected pane is first built; each later connected build replaces it and first
	 * detaches the previous table from the model.
	 */
	private JTable jTable;
	private ButtonGroup outputTypeButtonGroup;
	/**
	 * The form fields from here on are created by getDatabaseQueryPanel and read by all three
	 * where builders. Each combo holds "All" at index 0, which adds no condition.
	 */
	private JTextField cellName;
	private JTextField channelName;
	private JComboBox cmbNbObjectStatus;
	private JComboBox cmbVolObjectStatus;
	private JComboBox cmbSnrStatus;
	private JComboBox cmbObjectEditionStatus;
	private JTextField comments;
	private JComboBox warning;
	private JComboBox cmbStatus;
	
	//Actions
	protected Action copyAction,pasteAction,deleteAction,openDatabase,closeDatabase,printAction;
	
	//Other components
	private JToolBar jToolBar;
	/**
	 * The current centre component: a split pane when connected, otherwise a "No database" panel.
	 * The open and close actions remove it and put a freshly built one in its place.
	 */
	private JComponent databasePane;
	private DatabaseConfig databaseConfig;
	private JTextField objectName;
	private JComboBox cmbObjectRejection;
	private JComboBox cmbDistanceType;
	private JLabel labCellExplain;
	private JLabel labChannelExplain;
	private JLabel labObjectExplain;
	private JLabel labDistanceExplain;
	private JRadioButton cellsRadioButton;
	private JRadioButton objectsRadioButton;
	private JRadioButton distancesRadioButton;
	private ExitAction exitAction;
	/**
	 * Status bar of the connected pane; it is assigned only in the connected branch of
	 * getDatabasePane.
	 */
	private JStatusPanel statusPanel;

	/**
	 * Builds the actions, menus and toolbar, registers with the model, and then adds the centre
	 * pane. The actions must exist before getDatabasePane runs, because that method toggles
	 * deleteAction.
	 */
	public DatabaseView(DatabaseTableModel databaseModel,final DatabaseController databaseController)
		{
		//Fenetre
		super("nemo database Browser ("+databaseModel.getDatabaseName()+" on "+databaseModel.getServerName()+")");
		setIconImage(new ImageIcon(MainPanelView.class.getResource("images/nemo32.png")).getImage());
		
		setLayout(new BorderLayout());
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);		
		
		//Actions
		copyAction=new CopyAction();
		// Swing's text paste action inserts the clipboard into whichever text component has focus,
		// such as the criterion fields; it does not paste into the table.
		pasteAction=new DefaultEditorKit.PasteAction();
		deleteAction=new DeleteAction();
		openDatabase=new OpenDatabaseAction();
		closeDatabase=new CloseDatabaseAction();
		printAction=new PrintAction();
		exitAction=new ExitAction();
		
		//Database controller/model
		this.databaseController=databaseController;
		databaseTableModel=databaseModel;
		// Lets DatabaseActionReceived update the status bar and the Search button when the model
		// reports that a query started or ended.
		databaseTableModel.addDatabaseActionListener(this);
		
		//Configuration base de données
		databaseConfig=databaseModel.getDatabaseConfig();

		//Barre de menu
		JMenuBar barreMenu=new JMenuBar();
		
		JMenu databaseMenu=new JMenu("Data");
		JMenu editMenu=new JMenu("Edit");
		
		//Menu Database
		databaseMenu.add(openDatabase);		
		databaseMenu.add(closeDatabase);
		databaseMenu.addSeparator();
		databaseMenu.add(printAction);
		databaseMenu.add(exitAction);
		
		//Menu Edit
		editMenu.add(copyAction);
		// The paste action is wrapped in its own menu item so that a label and icon can be set on
		// the item without changing the shared action.
		JMenuItem jMenuPaste=new JMenuItem(pasteAction);
		jMenuPaste.setText("Paste");
		jMenuPaste.setIcon(MiscFactory.createImageIcon("images/paste.png"));
		editMenu.add(jMenuPaste);
		editMenu.add(deleteAction);
		
		barreMenu.add(databaseMenu);
		barreMenu.add(editMenu);
		
		//On ajoute la barre de menu à la fenetre principale
		this.getRootPane().setJMenuBar(barreMenu);
		
		//Barre d'icone
		jToolBar=new JToolBar();

		// The toolbar children end up as 0 open, 1 close, 2 print, 3 separator, 4 copy, 5 paste
		// and 6 delete. The getComponent indices used just below depend on this order, so
		// inserting a button shifts them.
		JButton b=jToolBar.add(openDatabase);
		b.setToolTipText((String)openDatabase.getValue(Action.NAME));
		b=jToolBar.add(closeDatabase);
		b.setToolTipText((String)closeDatabase.getValue(Action.NAME));
		
		b=jToolBar.add(printAction);
		b.setToolTipText((String)printAction.getValue(Action.NAME));
		jToolBar.add(new JToolBar.Separator());
		
		b=jToolBar.add(copyAction);
		b.setToolTipText((String)copyAction.getValue(Action.NAME));
		b=jToolBar.add(pasteAction);
		b.setToolTipText((String)pasteAction.getValue(Action.NAME));
		b=jToolBar.add(deleteAction);
		b.setToolTipText((String)deleteAction.getValue(Action.NAME));
		
		((JButton)jToolBar.getComponent(0)).setText(null);
		((JButton)jToolBar.getComponent(1)).setText(null);
		((JButton)jToolBar.getComponent(4)).setText(null);
		((JButton)jToolBar.getComponent(5)).setText(null);
		((JButton)jToolBar.getComponent(5)).setIcon(MiscFactory.createImageIcon("images/paste.png"));
		((JButton)jToolBar.getComponent(6)).setText(null);
		
		// Nothing is selected yet, so Delete starts disabled; the table's selection listener
		// enables it later.
		deleteAction.setEnabled(false);
		this.add(jToolBar,BorderLayout.NORTH);
	
		//Component
		databasePane=getDatabasePane();
				
		//Zone de données
		this.add(databasePane,BorderLayout.CENTER);
					
		// Sizes the frame to the preferred sizes of the menu, the toolbar and the centre pane.
		pack();
		}

	/**
	 *		création du panel d'affichage et de recherche de données 
	 *		dans la base
	 * */
	private JComponent getDatabasePane()
		{
		// Builds a fresh centre pane from the model's current connection. With a connection it is
		// a vertical split, with the query form above a results table and status bar; without one
		// it is a placeholder panel. Each connected call creates new form components and
		// overwrites the form fields.
		JComponent res;
		// The table of a replaced pane stops listening to the shared model, and its selection no
		// longer offers Delete.
		if (jTable!=null)
			{
			databaseTableModel.removeTableModelListener(jTable);
			deleteAction.setEnabled(false);
			}
		// A null connection, as left by close or by a failed open, selects the placeholder branch.
		if (databaseTableModel.getConnection()!=null)
			{			
			//Tableau des reponses
			jTable=new JTable(databaseTableModel);
			
		    // Sorting makes view row indices differ from model rows, which is why DeleteAction
		    // converts each index before reading a value.
		    jTable.setAutoCreateRowSorter(true);
			
			ListSelectionModel listSelectionModel=jTable.getSelectionModel();
			listSelectionModel.addListSelectionListener
				(
				new ListSelectionListener()
					{
					public void valueChanged(ListSelectionEvent arg0)
						{
						// Delete is offered only for cell results, because DeleteAction removes
						// cells by the name found in column 1. With object or distance output, or
						// with an empty selection, Delete stays disabled.
						if (jTable.getSelectedRowCount()>0 && (databaseTableModel.getQueryType()==DatabaseTableModel.QueryType.CELL))
							{
							deleteAction.setEnabled(true);
							}
						else
							{
							deleteAction.setEnabled(false);
							}
						}
					}
			);
			
			
			//On le met dans un JScrollPane
			JPanel tablePanel=new JPanel(new BorderLayout());
			statusPanel=new JStatusPanel();
			// The status text shows the database and server names taken from the model when the
			// pane is built.
			statusPanel.setStatus("Connected to "+databaseTableModel.getDatabaseName()+" (on "+databaseTableModel.getServerName()+")");
			tablePanel.add(new JScrollPane(jTable),BorderLayout.CENTER);
			tablePanel.add(statusPanel,BorderLayout.SOUTH);
			
			// getDatabaseQueryPanel creates the radio buttons and the explain labels, so it must
			// run before manageExplainLabel below.
			JSplitPane jSplitPane=new JSplitPane(JSplitPane.VERTICAL_SPLIT, getDatabaseQueryPanel(),tablePanel);
			
			// Fills the four tab headers with the Cells wording for the newly built form.
			manageExplainLabel(cellsRadioButton);
			
			// The one-touch arrows let the user collapse either the query form or the table with a
			// single click.
			jSplitPane.setOneTouchExpandable(true);
			jSplitPane.setDividerLocation(-1);
			res=jSplitPane;
			}
		else
			{
			// This placeholder has no form and no table, and jTable keeps whatever value it had
			// before.
			JPanel emptyPanel=new JPanel(new BorderLayout());
			emptyPanel.setPreferredSize(new Dimension(400,500));
			JLabel lab=new JLabel("<html><b>No database</b></html>");
			lab.setHorizontalAlignment(JLabel.CENTER);
			JStatusPanel jStatusPanel=new JStatusPanel();
			jStatusPanel.setStatus("Not connected");
			emptyPanel.add(lab,BorderLayout.CENTER);
			emptyPanel.add(jStatusPanel,BorderLayout.SOUTH);
			res=emptyPanel;
			}
		return res;
		}

	/**
	 *   panel de choix du type de reponse attendu
	 * */
	public JPanel getOutputTypePanel()
		{
		// Builds the vertical Cells/Objects/Distances radio group. The action commands set here
		// are the strings search compares in order to pick the query type.
		JPanel outputTypePanel=new JPanel();
		outputTypePanel.setLayout(new BoxLayout(outputTypePanel, BoxLayout.PAGE_AXIS));
		
		cellsRadioButton=new JRadioButton("Cells");
		cellsRadioButton.setActionCommand("Cells");
		
		objectsRadioButton=new JRadioButton("Objects");
		objectsRadioButton.setActionCommand("Objects");
		
		distancesRadioButton=new JRadioButton("Distances");
		distancesRadioButton.setActionCommand("Distances");
		
		outputTypeButtonGroup=new ButtonGroup();
		outputTypeButtonGroup.add(cellsRadioButton);
	    outputTypeButtonGroup.add(objectsRadioButton);
	    outputTypeButtonGroup.add(distancesRadioButton);
	    
	    cellsRadioButton.addActionListener(this);
	    objectsRadioButton.addActionListener(this);
	    distancesRadioButton.addActionListener(this);
	    
	    
	    // Preselects the button that matches the model's last query type, so a rebuilt form keeps
	    // the same output kind; any other type falls back to Cells.
	    if (databaseTableModel.getQueryType()==DatabaseTableModel.QueryType.OBJECTS)
	    	{
	    	objectsRadioButton.setSelected(true);
	    	}
	    else if (databaseTableModel.getQueryType()==DatabaseTableModel.QueryType.DISTANCES)
	    	{
	    	distancesRadioButton.setSelected(true);
	    	}
	    else
	    	{
		    cellsRadioButton.setSelected(true);
	    	}
	    
	    outputTypePanel.add(cellsRadioButton);
	    outputTypePanel.add(objectsRadioButton);
	    outputTypePanel.add(distancesRadioButton);
	    
	    // A titled border labels the group, and an inner 5-pixel empty border pads the buttons
	    // away from the title line.
	    outputTypePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Output"),BorderFactory.createEmptyBorder(5,5,5,5)));
	    
	    return outputTypePanel;
		}
	
	
	/**
	 *   panel de création de la requete à partir des critères de menus
	 * */
	public JPanel getDatabaseQueryPanel()
		{
		// Builds four criteria tabs plus the output and Search column to their right. Every tab's
		// fields feed every query, whichever tab happens to be visible.
		JTabbedPane jTabbedPane=new JTabbedPane();
		
		/*
		 * Cell panel
		 * */
	
		// organisation
		
		FormLayout cellLayout=new FormLayout("3dlu, left:pref, 3dlu, pref:grow","p, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p");
		
		// Each tab uses a four-column grid: a 3dlu margin, left-aligned labels in column 2, a gap,
		// and a growing field in column 4. Row 1 spans all columns for the explain label and row 2
		// holds a separator. Criteria sit on the even rows from 4 onward, with 3dlu spacer rows
		// between them.
		PanelBuilder cellBuilder=new PanelBuilder(cellLayout);
		cellBuilder.setDefaultDialogBorder();
		 // alias to shorten access to CellConstraints
	    CellConstraints cc=new CellConstraints();
		
	    // Starts empty; manageExplainLabel fills it to match the chosen output type.
	    labCellExplain=new JLabel("");
	    
	    cellBuilder.add(labCellExplain, cc.xyw(1, 1, 4, CellConstraints.CENTER, CellConstraints.TOP));
	    cellBuilder.addSeparator("", cc.xyw(1,2,4));
		
		
		cellName=new JTextField(10);
		// In these text fields '%' and '_' reach SQL LIKE unchanged, while quotes and backslashes
		// are escaped by escapeSqlLiteral.
		cellName.setToolTipText("You can use wildcards characters :  '%' replace many characters and '_' replace one characters");
		cellBuilder.addLabel("Cell", cc.xy(2, 4));
		cellBuilder.add(cellName, cc.xy(4, 4));
		
		comments=new JTextField(10);
		comments.setToolTipText("You can use wildcards characters :  '%' replace many characters and '_' replace one characters");
		cellBuilder.addLabel("Comments", cc.xy(2, 6));
		cellBuilder.add(comments, cc.xy(4, 6));
		
		
		
	
		// The where builders compare these item labels literally, so renaming an item changes
		// which condition, if any, is produced.
		warning=new JComboBox();
		warning.addItem("All");
		warning.addItem("Warned cells");
		warning.addItem("Not warned cells");
		cellBuilder.addLabel("Warning", cc.xy(2,8));
		cellBuilder.add(warning, cc.xy(4, 8));
		

		// Apart from "All", the items are status labels, which FishNucleusResult.userStatusName2Id
		// turns back into ids when the query is built.
		cmbStatus=new JComboBox();
		cmbStatus.addItem("All");
		cmbStatus.addItem(FishNucleusResult.STATUS_GLOBAL_NOT_PROCESSED_LABEL);
		cmbStatus.addItem(FishNucleusResult.STATUS_GLOBAL_OK_LABEL);
		cmbStatus.addItem(FishNucleusResult.STATUS_GLOBAL_UNRELIABLE_LABEL);
		cmbStatus.addItem(FishNucleusResult.STATUS_GLOBAL_REJECTED_LABEL);
		cellBuilder.addLabel("Status", cc.xy(2,10));
		cellBuilder.add(cmbStatus, cc.xy(4, 10));
		
		
		
		JPanel cellCriteriaPanel=cellBuilder.getPanel();
		
		/*
		 * Channel panel
		 * */
	
		// organisation
		
		FormLayout channelLayout=new FormLayout("3dlu, left:pref, 3dlu, pref:grow","p, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p");
		
		PanelBuilder channelBuilder=new PanelBuilder(channelLayout);
		channelBuilder.setDefaultDialogBorder();
		 // alias to shorten access to CellConstraints
	    CellConstraints channelCc=new CellConstraints();
		
	    labChannelExplain=new JLabel("");
	    
	    channelBuilder.add(labChannelExplain, channelCc.xyw(1, 1, 4, CellConstraints.CENTER, CellConstraints.TOP));
	    channelBuilder.addSeparator("", channelCc.xyw(1,2,4));
		
		channelName=new JTextField(10);
		channelName.setToolTipText("You can use wildcards characters :  '%' replace many characters and '_' replace one characters");
		channelBuilder.addLabel("Channel", channelCc.xy(2, 4));
		channelBuilder.add(channelName, channelCc.xy(4, 4));
		
		
		// Item i+1 holds the name of status id i, and the where builders map the chosen name back
		// to its id with statusNbObjName2Id. The volume, SNR and edition combos below follow the
		// same pattern.
		cmbNbObjectStatus=new JComboBox();
		cmbNbObjectStatus.addItem("All");
		for (int i=0;i<FishNucleusResult.status_nb_obj.length;i++)
			{
			cmbNbObjectStatus.addItem(FishNucleusResult.statusNbObjId2Name(i));	
			}
		channelBuilder.addLabel("Object number status", channelCc.xy(2,6));
		channelBuilder.add(cmbNbObjectStatus, channelCc.xy(4, 6));
		
		cmbVolObjectStatus=new JComboBox();
		cmbVolObjectStatus.addItem("All");
		for (int i=0;i<FishNucleusResult.status_vol_obj.length;i++)
			{
			cmbVolObjectStatus.addItem(FishNucleusResult.statusVolObjId2Name(i));	
			}
		
		channelBuilder.addLabel("Object volume status", channelCc.xy(2,8));
		channelBuilder.add(cmbVolObjectStatus, channelCc.xy(4, 8));
		
		
		cmbSnrStatus=new JComboBox();
		cmbSnrStatus.addItem("All");
		for (int i=0;i<FishNucleusResult.status_snr.length;i++)
			{
			cmbSnrStatus.addItem(FishNucleusResult.statusSnrId2Name(i));	
			}
		channelBuilder.addLabel("SNR status", channelCc.xy(2,10));
		channelBuilder.add(cmbSnrStatus, channelCc.xy(4, 10));
		
		cmbObjectEditionStatus=new JComboBox();
		cmbObjectEditionStatus.addItem("All");
		for (int i=0;i<FishNucleusResult.status_object_edition.length;i++)
			{
			cmbObjectEditionStatus.addItem(FishNucleusResult.statusObjectEditionId2Name(i));	
			}
		channelBuilder.addLabel("Object edition status", channelCc.xy(2,12));
		channelBuilder.add(cmbObjectEditionStatus, channelCc.xy(4, 12));
		
		
		
		JPanel channelCriteriaPanel=channelBuilder.getPanel();
		
		/*
		 * Object panel
		 * */
	
		// organisation
		
		FormLayout objectLayout=new FormLayout("3dlu, left:pref, 3dlu, pref:grow","p, p, 3dlu, p, 3dlu, p");
		
		PanelBuilder objectBuilder=new PanelBuilder(objectLayout);
		objectBuilder.setDefaultDialogBorder();
		 // alias to shorten access to CellConstraints
	    CellConstraints objectCc=new CellConstraints();
		
	    labObjectExplain=new JLabel("");	    
	    objectBuilder.add(labObjectExplain, objectCc.xyw(1, 1, 4, CellConstraints.CENTER, CellConstraints.TOP));
	    objectBuilder.addSeparator("", objectCc.xyw(1,2,4));
		
		objectName=new JTextField(10);
		objectName.setToolTipText("You can use wildcards characters :  '%' replace many characters and '_' replace one characters");
		objectBuilder.addLabel("Object name", objectCc.xy(2, 4));
		objectBuilder.add(objectName, objectCc.xy(4, 4));
		
		
		// The where builders test for "Rejected" exactly; any other item except "All" yields
		// rejected=0.
		cmbObjectRejection=new JComboBox();
		cmbObjectRejection.addItem("All");
		cmbObjectRejection.addItem("Rejected");
		cmbObjectRejection.addItem("Not Rejected");
		objectBuilder.addLabel("Rejected",objectCc.xy(2,6));
		objectBuilder.add(cmbObjectRejection, objectCc.xy(4, 6));
		
		JPanel objectCriteriaPanel=objectBuilder.getPanel();
		
		
		/*
		 * Distance panel
		 * */
	
		// organisation
		
		FormLayout distanceLayout=new FormLayout("3dlu, left:pref, 3dlu, pref:grow","p, p, 3dlu, p,");
		
		PanelBuilder distanceBuilder=new PanelBuilder(distanceLayout);
		distanceBuilder.setDefaultDialogBorder();
		 // alias to shorten access to CellConstraints
	    CellConstraints distanceCc=new CellConstraints();
		
	    labDistanceExplain=new JLabel("");	    
	    distanceBuilder.add(labDistanceExplain, distanceCc.xyw(1, 1, 4, CellConstraints.CENTER, CellConstraints.TOP));
	    distanceBuilder.addSeparator("", distanceCc.xyw(1,2,4));
	    
	    // Distance types follow the same pattern of "All" followed by one name per id as the
	    // channel status combos, and are read back with distanceTypeName2Id.
	    cmbDistanceType=new JComboBox();
	    cmbDistanceType.addItem("All");
		for (int i=0;i<FishNucleusResult.distance_type.length;i++)
			{
			cmbDistanceType.addItem(FishNucleusResult.distanceTypeId2Name(i));	
			}
		distanceBuilder.addLabel("Distance type", distanceCc.xy(2, 4));
		distanceBuilder.add(cmbDistanceType, distanceCc.xy(4, 4));
		
		JPanel distanceCriteriaPanel=distanceBuilder.getPanel();
	    
		
		/**
		 *Assemblages des panels
		 * */
	    
		jTabbedPane.addTab("Cells",null,cellCriteriaPanel);
		jTabbedPane.addTab("Channels",null,channelCriteriaPanel);
		jTabbedPane.addTab("Objects",null,objectCriteriaPanel);
		jTabbedPane.addTab("Distance",null,distanceCriteriaPanel);
	    
    
		//Boutons de recherche et choix du type de donnees
		JPanel buttonsAndOutputPanel=new JPanel();
		buttonsAndOutputPanel.setLayout(new BorderLayout());
		// The Search button and the radio buttons all report to this frame's actionPerformed.
		jButtonSearch=new JButton("Search");
		jButtonSearch.addActionListener(this);
		
	    // getOutputTypePanel creates and preselects the radio buttons that search and
	    // manageExplainLabel read later.
	    buttonsAndOutputPanel.add(getOutputTypePanel(),BorderLayout.CENTER);
	    buttonsAndOutputPanel.add(jButtonSearch,BorderLayout.SOUTH);
		
		jPanQuery=new JPanel();
		jPanQuery.setLayout(new BorderLayout());
		jPanQuery.add(jTabbedPane,BorderLayout.CENTER);
		jPanQuery.add(buttonsAndOutputPanel,BorderLayout.EAST);
		
		return jPanQuery;
		}
	
	
	
	/**
	 * Builds the full SELECT for the chosen output type. Each branch fixes the selected columns,
	 * the joins and the ordering, then appends " where " plus the matching builder's result only
	 * when that result is non-empty. The query runs on a new thread when the database is online;
	 * otherwise an error dialog is shown.
	 */
	public void search()
		{
		String sql="";

		String sqlWhere="";
		
		QueryType queryType;
		
		//Calcul du type de reponse et de cellSqlWhere
		if	(outputTypeButtonGroup.getSelection().getActionCommand().equals("Objects") )
			{
			queryType=QueryType.OBJECTS;
			}
		else if	(outputTypeButtonGroup.getSelection().getActionCommand().equals("Distances") )
			{
			queryType=QueryType.DISTANCES;
			}
		else 
			{
			// Cells is the fallback for any action command other than Objects or Distances.
			queryType=QueryType.CELL;
			}
		

		
		//Select depend de la reponse attendue
		if (queryType==QueryType.CELL)
			{
			// These are the columns for cell output; column 1 is the nucleus name that
			// DeleteAction reads.
			String selectFromClause="SELECT field,name,absolute_path,status,creation_date,update_date,comment,warning from nucleus ";
			sqlWhere="";
			
			//requete CELL
			sqlWhere=getCellSqlWhere();
			// With no criteria the builder returns "", and the query lists every nucleus. For
			// example, setting only Cell = A% puts "where nucleus.name LIKE 'A%'" before "order by
			// nucleus.name asc".
			if (!sqlWhere.equals(""))
				{
				sqlWhere=" where "+sqlWhere;
				}
			
			//Requete complete
			sql=selectFromClause+" "+sqlWhere+" order by nucleus.name asc";
			}
		else if (queryType==QueryType.OBJECTS)
			{
			// Object output joins each object to its channel and nucleus, so getObjectSqlWhere can
			// test channel and nucleus columns directly on each row.
			String selectFromClause="SELECT nucleus.field,nucleus.name,object.name,x,y,z,volume,area,compacite,rejected,localray,intIntensity,feret "+
									"FROM object "+
									"join channel on (object.id_channel=channel.id) "+
									"join nucleus on (channel.id_nucleus=nucleus.id)"+sqlWhere;
			
			//requete OBJECT
			sqlWhere=getObjectSqlWhere();
			if (!sqlWhere.equals(""))
				{
				sqlWhere=" where "+sqlWhere;
				}
			
						
			//Requete complete
			sql=selectFromClause+" "+sqlWhere+" order by nucleus.name asc,channel.name asc";
			
			}
		else 
			{
			// Distance output joins each distance to both of its objects and both of their
			// channels, under the aliases tblobject1/2 and tblchannel1/2 that getDistanceSqlWhere
			// refers to. The concat column shows each pair as name1/name2.
			String selectFromClause="SELECT nucleus.field,nucleus.name,concat(tblobject1.name,'/',tblobject2.name) as objobj,distance_center,distance_border,percent_coloc,angle,distance_center1toborder2,distance_center2toborder1 "+ 
								"from distance "+
								"join object as tblobject1 on (distance.id_object1=tblobject1.id) "+
								"join object as tblobject2 on (distance.id_object2=tblobject2.id) "+
								"join channel as tblchannel1 on (tblobject1.id_channel=tblchannel1.id) "+
								"join channel as tblchannel2 on (tblobject2.id_channel=tblchannel2.id) "+
								"join nucleus on (distance.id_nucleus=nucleus.id) "+sqlWhere;
			
			//requete DISTANCE
			sqlWhere=getDistanceSqlWhere();
			if (!sqlWhere.equals(""))
				{
				sqlWhere=" where "+sqlWhere;
				}
			
						
			//Requete complete
			sql=selectFromClause+" "+sqlWhere+" order by nucleus.name asc,distance.type asc,tblchannel1.name asc";
			
			}
		
		
		// The result rows are about to be replaced, so Delete must not act on the old selection.
		deleteAction.setEnabled(false);
		
		System.out.println(sql);
		if	(databaseTableModel.getDatabaseConfig().isOnline())
			{
			// utilisation d'un thread pour l'execution de la requete sql
			final String finalSql=sql;
			final QueryType finalQueryType=queryType;
			// Running submitQuery off the event thread keeps the window responsive. The Search
			// button comes back only when the model reports QUERY_END to DatabaseActionReceived.
			Thread sqlQuery=new Thread(
					new Runnable()
						{
						public void run()
							{
							databaseController.submitQuery(finalQueryType,finalSql);
							}
						},
					"Sql query "
					);
			sqlQuery.start();
			}
		else
			{
			// With a null parent the dialog is not tied to this frame and appears centred on the
			// screen.
			JOptionPane.showMessageDialog(null,"Database connexion problem","Database is not alive",JOptionPane.ERROR_MESSAGE);
			}
		}
	
	
	/**
	 * 
	 * retourne une expression sql utilisable dans le where sur la chaine fienld
	 * */
	private String getSqlTextCriterionExpression(String sqlStringField,String criterionStringValue)
		{
		// Turns one text field into a condition on sqlStringField. [NOT][EMPTY] gives (field IS
		// NOT NULL and field<>''), and [EMPTY] alone gives (field IS NULL or field=''). [NOT]x
		// gives field NOT LIKE 'x', and a plain x gives field LIKE 'x'. For example,
		// ("nucleus.name", "[NOT]A%") yields nucleus.name NOT LIKE 'A%'.
		String res;
		String cleanCriterionStringValue=criterionStringValue;
		
		// Only a leading [NOT] is recognised, and [EMPTY] must follow it directly; "[EMPTY][NOT]"
		// is therefore read as [EMPTY] alone.
		if (cleanCriterionStringValue.startsWith(NOT_STRING))
			{
			//Traitement NOT
			cleanCriterionStringValue=cleanCriterionStringValue.substring(NOT_STRING.length());
			
			//Traitement supplémentaire si EMPTY
			if (cleanCriterionStringValue.startsWith(EMPTY_STRING))
				{
				res="("+sqlStringField+" IS NOT NULL "+"and "+sqlStringField+"<>'')";
				}
			else
				{
				// Wildcards stay active here; only quotes and backslashes are escaped.
				res=sqlStringField+" NOT LIKE '"+escapeSqlLiteral(cleanCriterionStringValue)+"'";
				}
			}
		else 
			{
			//Traitement sans NOT
			
			//Traitement supplémentaire si EMPTY
			if (cleanCriterionStringValue.startsWith(EMPTY_STRING))
				{
				cleanCriterionStringValue=cleanCriterionStringValue.substring(EMPTY_STRING.length());
				// The parentheses keep the "or" inside this criterion when callers join it to
				// others with " and ". Without them, "a and b IS NULL or b=''" would match every
				// row with an empty b, whatever a is.
				res="("+sqlStringField+" IS NULL "+"or "+sqlStringField+"='')";
				}
			else
				{
				res=sqlStringField+" LIKE '"+escapeSqlLiteral(cleanCriterionStringValue)+"'";
				}
			}
		
		return res;
		}
	
	/**
	 * double les antislashs et les quotes pour l'insertion dans une chaine sql
	 * */
	private String escapeSqlLiteral(String value)
		{
		// Doubles each backslash and each single quote so the value stays inside one SQL string
		// literal. For example, it's becomes it''s, and a\b becomes a\\b.
		return value.replace("\\","\\\\").replace("'","''");
		}
	
	/**
	 * Builds the where clause for cell output. Nucleus fields test the nucleus row directly, while
	 * channel, object and distance criteria each become an exists subquery tied to nucleus.id. A
	 * cell therefore matches when at least one related row meets all the criteria of that group.
	 * The groups are joined with " and ", and the result is "" when nothing is set.
	 */
	private String getCellSqlWhere()
		{
		int intValue;
		int intStatusValue;
		String sqlWhere="";
		String channelSqlWhere="";
		
		//Critere sur le nucleus
		if (!cellName.getText().equals(""))
			{
			// Every append first checks whether the clause is non-empty, so " and " only ever
			// appears between two conditions.
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			sqlWhere=sqlWhere+getSqlTextCriterionExpression("nucleus.name",cellName.getText());
			}
		
		// Only the two items other than "All" add a condition; "All" adds none.
		if (((String)warning.getSelectedItem()).equals("Warned cells"))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			sqlWhere=sqlWhere+"nucleus.warning = "+1;			
			}
		else if (((String)warning.getSelectedItem()).equals("Not warned cells"))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			sqlWhere=sqlWhere+"nucleus.warning = "+0;			
			}
			

		//Critère StatusGlobal
		if (!((String)cmbStatus.getSelectedItem()).equals("All"))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			intStatusValue=FishNucleusResult.userStatusName2Id( (String)cmbStatus.getSelectedItem() ) ;
			sqlWhere=sqlWhere+"nucleus.status="+intStatusValue;			
			}
		
		//criter sur le commentaire
		if (!comments.getText().equals(""))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			sqlWhere=sqlWhere+ getSqlTextCriterionExpression("nucleus.comment",comments.getText());
			}
		
		
		//criter sur channel
		if (!channelName.getText().equals(""))
			{
			// Channel criteria are collected separately so they can all go inside one subquery,
			// where they must hold on the same channel row.
			if (!channelSqlWhere.equals(""))
				{
				channelSqlWhere=channelSqlWhere+" and ";
				}
			channelSqlWhere=channelSqlWhere+getSqlTextCriterionExpression("channel.name",channelName.getText());
			}
		
		//Critere StatusNbObj
		if (!((String)cmbNbObjectStatus.getSelectedItem()).equals("All"))
			{
			if (!channelSqlWhere.equals(""))
				{
				channelSqlWhere=channelSqlWhere+" and ";
				}
			intValue=FishNucleusResult.statusNbObjName2Id( (String)cmbNbObjectStatus.getSelectedItem() ) ;
			channelSqlWhere=channelSqlWhere+"channel.status_nb_obj="+intValue;			
			}	
		
		//Critère StatusVolObj
		if (!((String)cmbVolObjectStatus.getSelectedItem()).equals("All"))
			{
			if (!channelSqlWhere.equals(""))
				{
				channelSqlWhere=channelSqlWhere+" and ";
				}
			intValue=FishNucleusResult.statusVolObjName2Id( (String)cmbVolObjectStatus.getSelectedItem() ) ;
			channelSqlWhere=channelSqlWhere+"channel.status_vol="+intValue;			
			}	
		
		//Critère StatusSnr
			if (!((String)cmbSnrStatus.getSelectedItem()).equals("All"))
				{
					if (!channelSqlWhere.equals(""))
					{
					channelSqlWhere=channelSqlWhere+" and ";
					}
				intValue=FishNucleusResult.statusSnrName2Id( (String)cmbSnrStatus.getSelectedItem() ) ;
				channelSqlWhere=channelSqlWhere+"channel.status_snr="+intValue;			
			}	
		
		//Critère StatusEdition
		if (!((String)cmbObjectEditionStatus.getSelectedItem()).equals("All"))
			{
			if (!channelSqlWhere.equals(""))
				{
				channelSqlWhere=channelSqlWhere+" and ";
				}
			intValue=FishNucleusResult.statusObjectEditionName2Id( (String)cmbObjectEditionStatus.getSelectedItem() ) ;
			channelSqlWhere=channelSqlWhere+"channel.status_edition="+intValue;			
			}	
		
		if (!channelSqlWhere.equals(""))
			{
			// For example, Channel = DAPI plus an SNR choice gives exists (select channel.id from
			// channel where id_nucleus=nucleus.id and channel.name LIKE 'DAPI' and
			// channel.status_snr=id), where id is the id of the chosen name.
			channelSqlWhere="exists (select channel.id from channel where id_nucleus=nucleus.id and "+channelSqlWhere+")";
			}	
		
		if (!channelSqlWhere.equals(""))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			sqlWhere=sqlWhere+channelSqlWhere;
			}	
			
		
		//criter sur object
		String ObjectSqlWhere="";
		//Critère ObjectName
		if (!objectName.getText().equals(""))
			{
			if (!ObjectSqlWhere.equals(""))
				{
				ObjectSqlWhere=ObjectSqlWhere+" and ";
				}
			ObjectSqlWhere=ObjectSqlWhere+getSqlTextCriterionExpression("object.name",objectName.getText());
			}
		//Critère ObjectRejection
	
		if (!((String)cmbObjectRejection.getSelectedItem()).equals("All"))
			{
			if (!ObjectSqlWhere.equals(""))
				{
				ObjectSqlWhere=ObjectSqlWhere+" and ";
				}
			if (cmbObjectRejection.getSelectedItem().equals("Rejected"))
				{
				ObjectSqlWhere=ObjectSqlWhere+"object.rejected=1";
				}
			else
				{
				ObjectSqlWhere=ObjectSqlWhere+"object.rejected=0";
				}
			}
		
		if (!ObjectSqlWhere.equals(""))
			{
			// Object criteria reach the nucleus through the object's channel, because objects link
			// to a channel through id_channel.
			ObjectSqlWhere="exists (select object.id from object join channel on (object.id_channel=channel.id) where channel.id_nucleus=nucleus.id and "+ObjectSqlWhere+")";
			}
		
		if (!ObjectSqlWhere.equals(""))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			sqlWhere=sqlWhere+ObjectSqlWhere;
			}
		
		
		//criter sur DISTANCE
		String DistanceSqlWhere="";
		//Critère DistanceType
		if (!((String)cmbDistanceType.getSelectedItem()).equals("All"))
			{
			if (!DistanceSqlWhere.equals(""))
				{
				DistanceSqlWhere=DistanceSqlWhere+" and ";
				}
			intValue=FishNucleusResult.distanceTypeName2Id( (String)cmbDistanceType.getSelectedItem() ) ;
			DistanceSqlWhere=DistanceSqlWhere+"distance.type="+intValue;	
			}
		
		if (!DistanceSqlWhere.equals(""))
			{
			// Distance rows carry id_nucleus themselves, so this subquery needs no join.
			DistanceSqlWhere="exists (select distance.id from distance where distance.id_nucleus=nucleus.id and "+DistanceSqlWhere+")";
			}
		
		if (!DistanceSqlWhere.equals(""))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			sqlWhere=sqlWhere+DistanceSqlWhere;
			}
		
		return sqlWhere;
		}

	/**
	 * Builds the where clause for object output from the same fields as getCellSqlWhere. The outer
	 * query already joins object, channel and nucleus, so nucleus, channel and object criteria
	 * filter each result row directly. Only the distance type needs a subquery.
	 */
	private String getObjectSqlWhere()
		{
		int intValue;
		int intStatusValue;
		String sqlWhere="";
		String channelSqlWhere="";
		
		//Critere sur le nucleus
		if (!cellName.getText().equals(""))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			sqlWhere=sqlWhere+getSqlTextCriterionExpression("nucleus.name",cellName.getText());
			}
		
		if (((String)warning.getSelectedItem()).equals("Warned cells"))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			sqlWhere=sqlWhere+"nucleus.warning = "+1;			
			}
		else if (((String)warning.getSelectedItem()).equals("Not warned cells"))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			sqlWhere=sqlWhere+"nucleus.warning = "+0;			
			}
			

		//Critère StatusGlobal
		if (!((String)cmbStatus.getSelectedItem()).equals("All"))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			intStatusValue=FishNucleusResult.userStatusName2Id( (String)cmbStatus.getSelectedItem() ) ;
			sqlWhere=sqlWhere+"nucleus.status="+intStatusValue;			
			}
		
		//criter sur le commentaire
		if (!comments.getText().equals(""))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			sqlWhere=sqlWhere+ getSqlTextCriterionExpression("nucleus.comment",comments.getText());
			}
		
		
		//criter sur channel
		if (!channelName.getText().equals(""))
			{
			if (!channelSqlWhere.equals(""))
				{
				channelSqlWhere=channelSqlWhere+" and ";
				}
			channelSqlWhere=channelSqlWhere+getSqlTextCriterionExpression("channel.name",channelName.getText());
			}
		
		//Critere StatusNbObj
		if (!((String)cmbNbObjectStatus.getSelectedItem()).equals("All"))
			{
			if (!channelSqlWhere.equals(""))
				{
				channelSqlWhere=channelSqlWhere+" and ";
				}
			intValue=FishNucleusResult.statusNbObjName2Id( (String)cmbNbObjectStatus.getSelectedItem() ) ;
			channelSqlWhere=channelSqlWhere+"channel.status_nb_obj="+intValue;			
			}	
		
		//Critère StatusVolObj
		if (!((String)cmbVolObjectStatus.getSelectedItem()).equals("All"))
			{
			if (!channelSqlWhere.equals(""))
				{
				channelSqlWhere=channelSqlWhere+" and ";
				}
			intValue=FishNucleusResult.statusVolObjName2Id( (String)cmbVolObjectStatus.getSelectedItem() ) ;
			channelSqlWhere=channelSqlWhere+"channel.status_vol="+intValue;			
			}	
		
		//Critère StatusSnr
			if (!((String)cmbSnrStatus.getSelectedItem()).equals("All"))
				{
					if (!channelSqlWhere.equals(""))
					{
					channelSqlWhere=channelSqlWhere+" and ";
					}
				intValue=FishNucleusResult.statusSnrName2Id( (String)cmbSnrStatus.getSelectedItem() ) ;
				channelSqlWhere=channelSqlWhere+"channel.status_snr="+intValue;			
			}	
		
		//Critère StatusEdition
		if (!((String)cmbObjectEditionStatus.getSelectedItem()).equals("All"))
			{
			if (!channelSqlWhere.equals(""))
				{
				channelSqlWhere=channelSqlWhere+" and ";
				}
			intValue=FishNucleusResult.statusObjectEditionName2Id( (String)cmbObjectEditionStatus.getSelectedItem() ) ;
			channelSqlWhere=channelSqlWhere+"channel.status_edition="+intValue;			
			}	
		
		
		// There is no exists wrapper here: the channel conditions filter the joined channel of
		// each object row.
		if (!channelSqlWhere.equals(""))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			sqlWhere=sqlWhere+channelSqlWhere;
			}	
			
		
		//criter sur object
		String ObjectSqlWhere="";
		//Critère ObjectName
		if (!objectName.getText().equals(""))
			{
			if (!ObjectSqlWhere.equals(""))
				{
				ObjectSqlWhere=ObjectSqlWhere+" and ";
				}
			ObjectSqlWhere=ObjectSqlWhere+getSqlTextCriterionExpression("object.name",objectName.getText());
			}
		//Critère ObjectRejection
	
		if (!((String)cmbObjectRejection.getSelectedItem()).equals("All"))
			{
			if (!ObjectSqlWhere.equals(""))
				{
				ObjectSqlWhere=ObjectSqlWhere+" and ";
				}
			if (cmbObjectRejection.getSelectedItem().equals("Rejected"))
				{
				ObjectSqlWhere=ObjectSqlWhere+"object.rejected=1";
				}
			else
				{
				ObjectSqlWhere=ObjectSqlWhere+"object.rejected=0";
				}
			}
		
		if (!ObjectSqlWhere.equals(""))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			sqlWhere=sqlWhere+ObjectSqlWhere;
			}
		
		
		//criter sur DISTANCE
		String DistanceSqlWhere="";
		//Critère DistanceType
		if (!((String)cmbDistanceType.getSelectedItem()).equals("All"))
			{
			if (!DistanceSqlWhere.equals(""))
				{
				DistanceSqlWhere=DistanceSqlWhere+" and ";
				}
			intValue=FishNucleusResult.distanceTypeName2Id( (String)cmbDistanceType.getSelectedItem() ) ;
			DistanceSqlWhere=DistanceSqlWhere+"distance.type="+intValue;			
			}
		
		if (!DistanceSqlWhere.equals(""))
			{
			// An object qualifies when it is either end of at least one distance of the chosen
			// type.
			DistanceSqlWhere="exists (select distance.id from distance where (distance.id_object1=object.id or distance.id_object2=object.id) and "+DistanceSqlWhere+")";
			}
		
		if (!DistanceSqlWhere.equals(""))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			sqlWhere=sqlWhere+DistanceSqlWhere;
			}
		
		
		return sqlWhere;
		}
	
	/**
	 * Builds the where clause for distance output. Each distance links two objects and two
	 * channels, so every channel and object criterion is tested on both aliases with "or". Each
	 * pair is parenthesised so that the " and " between criteria applies to the whole pair. The
	 * distance type filters distance.type directly.
	 */
	private String getDistanceSqlWhere()
		{
		int intValue;
		int intStatusValue;
		String sqlWhere="";
		String channelSqlWhere="";
		
		//Critere sur le nucleus
		if (!cellName.getText().equals(""))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			sqlWhere=sqlWhere+getSqlTextCriterionExpression("nucleus.name",cellName.getText());
			}
		
		if (((String)warning.getSelectedItem()).equals("Warned cells"))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			sqlWhere=sqlWhere+"nucleus.warning = "+1;			
			}
		else if (((String)warning.getSelectedItem()).equals("Not warned cells"))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			sqlWhere=sqlWhere+"nucleus.warning = "+0;			
			}
			

		//Critère StatusGlobal
		if (!((String)cmbStatus.getSelectedItem()).equals("All"))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			intStatusValue=FishNucleusResult.userStatusName2Id( (String)cmbStatus.getSelectedItem() ) ;
			sqlWhere=sqlWhere+"nucleus.status="+intStatusValue;			
			}
		
		//criter sur le commentaire
		if (!comments.getText().equals(""))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			sqlWhere=sqlWhere+ getSqlTextCriterionExpression("nucleus.comment",comments.getText());
			}
		
		
		//criter sur channel
		if (!channelName.getText().equals(""))
			{
			if (!channelSqlWhere.equals(""))
				{
				channelSqlWhere=channelSqlWhere+" and ";
				}
			// For example, Channel = DAPI gives (tblchannel1.name LIKE 'DAPI' or tblchannel2.name
			// LIKE 'DAPI'), which matches distances with DAPI on either side.
			channelSqlWhere=channelSqlWhere+"("+getSqlTextCriterionExpression("tblchannel1.name",channelName.getText());
			channelSqlWhere=channelSqlWhere+" or ";
			channelSqlWhere=channelSqlWhere+getSqlTextCriterionExpression("tblchannel2.name",channelName.getText())+")";
			}
		
		//Critere StatusNbObj
		if (!((String)cmbNbObjectStatus.getSelectedItem()).equals("All"))
			{
			if (!channelSqlWhere.equals(""))
				{
				channelSqlWhere=channelSqlWhere+" and ";
				}
			intValue=FishNucleusResult.statusNbObjName2Id( (String)cmbNbObjectStatus.getSelectedItem() ) ;
			// Each status criterion is checked on the two sides separately, so one side may meet
			// one criterion while the other side meets another.
			channelSqlWhere=channelSqlWhere+"(tblchannel1.status_nb_obj="+intValue;
			channelSqlWhere=channelSqlWhere+" or tblchannel2.status_nb_obj="+intValue+")";			
			}	
		
		//Critère StatusVolObj
		if (!((String)cmbVolObjectStatus.getSelectedItem()).equals("All"))
			{
			if (!channelSqlWhere.equals(""))
				{
				channelSqlWhere=channelSqlWhere+" and ";
				}
			intValue=FishNucleusResult.statusVolObjName2Id( (String)cmbVolObjectStatus.getSelectedItem() ) ;
			channelSqlWhere=channelSqlWhere+"(tblchannel1.status_vol="+intValue;
			channelSqlWhere=channelSqlWhere+" or tblchannel2.status_vol="+intValue+")";				
			}	
		
		//Critère StatusSnr
			if (!((String)cmbSnrStatus.getSelectedItem()).equals("All"))
				{
					if (!channelSqlWhere.equals(""))
					{
					channelSqlWhere=channelSqlWhere+" and ";
					}
				intValue=FishNucleusResult.statusSnrName2Id( (String)cmbSnrStatus.getSelectedItem() ) ;
				channelSqlWhere=channelSqlWhere+"(tblchannel1.status_snr="+intValue;		
				channelSqlWhere=channelSqlWhere+" or tblchannel2.status_snr="+intValue+")";	
			}	
		
		//Critère StatusEdition
		if (!((String)cmbObjectEditionStatus.getSelectedItem()).equals("All"))
			{
			if (!channelSqlWhere.equals(""))
				{
				channelSqlWhere=channelSqlWhere+" and ";
				}
			intValue=FishNucleusResult.statusObjectEditionName2Id( (String)cmbObjectEditionStatus.getSelectedItem() ) ;
			channelSqlWhere=channelSqlWhere+"(tblchannel1.status_edition="+intValue;			
			channelSqlWhere=channelSqlWhere+" or tblchannel2.status_edition="+intValue+")";		
			}	

		if (!channelSqlWhere.equals(""))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			sqlWhere=sqlWhere+channelSqlWhere;
			}	
			
		
		//criter sur object
		String ObjectSqlWhere="";
		//Critère ObjectName
		if (!objectName.getText().equals(""))
			{
			if (!ObjectSqlWhere.equals(""))
				{
				ObjectSqlWhere=ObjectSqlWhere+" and ";
				}
			
			ObjectSqlWhere=ObjectSqlWhere+"("+getSqlTextCriterionExpression("tblobject1.name",objectName.getText());
			ObjectSqlWhere=ObjectSqlWhere+" or ";
			ObjectSqlWhere=ObjectSqlWhere+getSqlTextCriterionExpression("tblobject2.name",objectName.getText())+")";	
			}
		
		//Critère ObjectRejection
	
		if (!((String)cmbObjectRejection.getSelectedItem()).equals("All"))
			{
			if (!ObjectSqlWhere.equals(""))
				{
				ObjectSqlWhere=ObjectSqlWhere+" and ";
				}
			if (cmbObjectRejection.getSelectedItem().equals("Rejected"))
				{
				// "Rejected" matches when at least one of the two objects is rejected, and "Not
				// Rejected" matches when at least one of them is not.
				ObjectSqlWhere=ObjectSqlWhere+"(tblobject1.rejected=1 or tblobject2.rejected=1)";
				}
			else
				{
				ObjectSqlWhere=ObjectSqlWhere+"(tblobject1.rejected=0 or tblobject2.rejected=0)";
				}
			}
		
		if (!ObjectSqlWhere.equals(""))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			sqlWhere=sqlWhere+ObjectSqlWhere;
			}
		
		
		//criter sur DISTANCE
		String DistanceSqlWhere="";
		//Critère DistanceType
		if (!((String)cmbDistanceType.getSelectedItem()).equals("All"))
			{
			if (!DistanceSqlWhere.equals(""))
				{
				DistanceSqlWhere=DistanceSqlWhere+" and ";
				}
			intValue=FishNucleusResult.distanceTypeName2Id( (String)cmbDistanceType.getSelectedItem() ) ;
			DistanceSqlWhere=DistanceSqlWhere+"distance.type="+intValue;			
			}

		
		if (!DistanceSqlWhere.equals(""))
			{
			if (!sqlWhere.equals(""))
				{
				sqlWhere=sqlWhere+" and ";
				}
			sqlWhere=sqlWhere+DistanceSqlWhere;
			}

		
		return sqlWhere;
		}
	
	
	
	/**
	 * Dispatches on the event source. Search runs a query, while a radio button only rewrites the
	 * tab headers, because search reads the selected output type itself.
	 */
	public void actionPerformed(ActionEvent e)
		{
		if (e.getSource()==jButtonSearch)
			{
			search();
			}
		else if((e.getSource()==cellsRadioButton)||(e.getSource()==objectsRadioButton)||(e.getSource()==distancesRadioButton))
			{
			manageExplainLabel(e.getSource());
			}
		
		}

	/**
	 * Rewrites each criteria tab's header to say how that tab restricts the chosen output. A
	 * source that is none of the three radio buttons leaves the headers unchanged.
	 */
	private void manageExplainLabel(Object source)
		{
		if (source==cellsRadioButton)
			{
			labCellExplain.setText("<html><i>Display cells where ...</i></html>");
			labChannelExplain.setText("<html><i>Display cells having at least one channel where ...</i></html>");
			labObjectExplain.setText("<html><i>Display cells having at least one object where ...</i></html>");
			labDistanceExplain.setText("<html><i>Display cells having at least one distance where ...</i></html>");
			}
		else if (source==objectsRadioButton)
			{
			labCellExplain.setText("<html><i>Display objects from cell where ...</i></html>");
			labChannelExplain.setText("<html><i>Display objects from channel where ...</i></html>");
			labObjectExplain.setText("<html><i>Display objects where ...</i></html>");
			labDistanceExplain.setText("<html><i>Display objects having at least one distance where ...</i></html>");			
			}
		else if (source==distancesRadioButton)
			{
			labCellExplain.setText("<html><i>Display distances from cell where ...</i></html>");
			labChannelExplain.setText("<html><i>Display distances from channel where ...</i></html>");
			labObjectExplain.setText("<html><i>Display distances from objects where ...</i></html>");
			labDistanceExplain.setText("<html><i>Display distances where ...</i></html>");
			}
		}
	
	
	
	/**
	 * Copies the selected table rows to the system clipboard through the table's own
	 * TransferHandler. It does nothing when there is no table or no selection.
	 */
	class CopyAction extends AbstractAction
		{
		CopyAction()
			{
			super("Copy",MiscFactory.createImageIcon("images/copy.png"));
			}
		
		public void actionPerformed(ActionEvent e)
			{
			if (jTable!=null && jTable.getSelectedRowCount()>0)
				{
				TransferHandler th=jTable.getTransferHandler();
				if (th!=null)
					{
					Clipboard cb=Toolkit.getDefaultToolkit().getSystemClipboard();
					th.exportToClipboard(jTable,cb,TransferHandler.COPY);	
					}
				}
			}
		}
	
	/**
	 * Deletes the selected cells after a confirmation dialog, then reruns the query so the table
	 * reflects the deletion.
	 */
	public class DeleteAction extends AbstractAction
	{

		DeleteAction()
			{
			super("Delete",MiscFactory.createImageIcon("images/delete16.gif"));
			}
		
		public void actionPerformed(ActionEvent e)
			{
			//ConfirmDialog 
			boolean ok=JOptionPane.showConfirmDialog(null,"Do you really want to delete these data from database ?\n (this action ONLY remove data from database, source images and results files are not deleted)","Confirmation",JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION;
			
			// Cancelling, or having no selection, leaves the database unchanged and skips the
			// requery.
			if (ok && jTable.getSelectedRowCount()>0)
				{
				int[] selection=jTable.getSelectedRows();
				for (int i=0;i<selection.length;i++)
					{
					// convertRowIndexToModel maps each sorted view row back to its model row.
					// Column 1 holds nucleus.name in cell output, the only output type for which
					// the selection listener enables this action.
					databaseController.deleteCell((String)databaseTableModel.getValueAt(jTable.convertRowIndexToModel(selection[i]), 1));	
					}
				
				//On rfequerie la base de données
				search();
				

				}
			}
	}
	
	/**
	 * Asks for new connection settings, prefilled from databaseConfig, stores them and reconnects.
	 * It then rebuilds the centre pane for the new state.
	 */
	class OpenDatabaseAction extends AbstractAction
		{
		OpenDatabaseAction()
			{
			super("Open database",MiscFactory.createImageIcon("images/open.png"));
			}
		
		public void actionPerformed(ActionEvent e)
			{
			//Popup d'ouverture de cnx
			DatabaseConfigDialog databaseConfigDialog=new DatabaseConfigDialog(null,databaseConfig.getConnectionString(),databaseConfig.getUser(),databaseConfig.getPassword(),databaseConfig.getDatabaseSqlSource());
			databaseConfigDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			databaseConfigDialog.pack();
			databaseConfigDialog.setLocationRelativeTo(null);
			// isOkPressed is read right after setVisible returns, so this relies on the dialog
			// blocking until it is closed.
			databaseConfigDialog.setVisible(true);
			
			if (databaseConfigDialog.isOkPressed())
				{
				databaseConfig.setConnectionString(databaseConfigDialog.getDatabaseConnectionString(),false);
				databaseConfig.setUser(databaseConfigDialog.getDatabaseUser(),false);
				databaseConfig.setPassword(databaseConfigDialog.getDatabasePassword(),false);
				try
					{
					databaseTableModel.setConnection(databaseConfig.getConnection(),databaseConfig.getServerName(),databaseConfig.getDatabaseName());
					}
				catch (SQLException sqlException)
					{
					// After a failed connection the model is given null, so the rebuilt pane shows
					// the "No database" placeholder instead of a table.
					databaseTableModel.setConnection(null,databaseConfig.getServerName(),databaseConfig.getDatabaseName());
					}
				
				// The old pane is removed before the new one is added so that the BorderLayout
				// centre holds a single component; pack then resizes the frame to the new content.
				remove(databasePane);
				databasePane=getDatabasePane();
				add(databasePane,BorderLayout.CENTER);
				setTitle("Fish3D Database Browser ("+databaseTableModel.getDatabaseName()+" on "+databaseTableModel.getServerName()+")");
				pack();
				}
			}
		}
	
	class CloseDatabaseAction extends AbstractAction
		{
		CloseDatabaseAction()
			{
			super("Close database",MiscFactory.createImageIcon("images/close.png"));
			}
		
		public void actionPerformed(ActionEvent e)
			{
			// Dropping the connection makes getDatabasePane take its placeholder branch; the empty
			// names leave no stale server shown.
			databaseTableModel.setConnection(null,"","");
			remove(databasePane);
			databasePane=getDatabasePane();
			add(databasePane,BorderLayout.CENTER);
			setTitle("Fish3D Database Browser ("+ "No database open" +")");
			pack();
			}
		}
	
	class PrintAction extends AbstractAction
		{
		PrintAction()
			{
			super("Print",MiscFactory.createImageIcon("images/print16.png"));
			}
		
		
		public void actionPerformed(ActionEvent e)
			{
			// The header carries the print date and time in the frame's locale. JTable.print fills
			// {0} in the footer with the page number, and FIT_WIDTH scales the table to the page
			// width.
			String curDate=DateFormat.getDateInstance(DateFormat.SHORT,getLocale()).format(new Date());
			String curTime=DateFormat.getTimeInstance(DateFormat.SHORT,getLocale()).format(new Date());
			MessageFormat headerFormat=new MessageFormat("FISH3D data    (printed the "+curDate+" at "+curTime+")");
			MessageFormat footerFormat=new MessageFormat("- {0} -");
			try
				{
				// Without a database no table has been made, and there is nothing to print.
				if (jTable!=null)
					{
					jTable.print(JTable.PrintMode.FIT_WIDTH,headerFormat,footerFormat);
					}
				}
			catch (PrinterException e1)
				{
				e1.printStackTrace();
				// A printing failure is reported both to the console and in a dialog over this
				// frame.
				JOptionPane.showMessageDialog(DatabaseView.this,"Printing failed: "+e1.getMessage(),"Print",JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	
	class ExitAction extends AbstractAction
	{
		ExitAction()
			{
			super("Exit");
			}
		
		
		public void actionPerformed(ActionEvent e)
			{
			// Disposes only this window, as the DISPOSE_ON_CLOSE set in the constructor does.
			dispose();
			}
		}
	
	
	
	
	
	/**
	 * Reflects the model's query state in the UI. QUERY_START disables Search and shows a busy
	 * status, and QUERY_END re-enables Search and shows the model's row count. Other event types
	 * are ignored.
	 */
	public void DatabaseActionReceived(DatabaseActionEvent databaseActionEvent)
		{
		if (databaseActionEvent.getType().equals(DatabaseActionEvent.Type.QUERY_START))
			{
			statusPanel.setMessage("Querying database ...");	
			// Stops the Search button from starting another query until QUERY_END arrives.
			jButtonSearch.setEnabled(false);
			statusPanel.setMinimumSize(new Dimension(1,1));
			statusPanel.setBusyStatus(true);
			}
		else if (databaseActionEvent.getType().equals(DatabaseActionEvent.Type.QUERY_END))
			{
			statusPanel.setBusyStatus(false);
			jButtonSearch.setEnabled(true);
			statusPanel.setMinimumSize(new Dimension(1,1));
			// For example, a result of 12 rows shows "12 row(s) returned".
			statusPanel.setMessage(databaseTableModel.getNbRows()+" row(s) returned");
			}
		}

	}
