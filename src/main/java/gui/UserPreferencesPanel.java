/*
 * Builds a Swing form for database preferences and shows it inside a confirm dialog.
 * setPreferences copies a UserPreferences object into the fields. showDialog then displays the
 * panel modally and reports whether OK was chosen. The getters read straight from the components,
 * so they return whatever the user typed. Two buttons act on the current contents without saving
 * anything: one shows the SQL text stored by setPreferences in a scrollable message dialog, and
 * the other tries a connection with the typed connection string, user name and password.
 */
package gui;

import fish.DatabaseConfig;
import fish.SmartFish3DApplication;
import fish.UserPreferences;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import tools.MiscFactory;

public class UserPreferencesPanel extends JPanel {
	
	
	// All the components
	private JLabel databaseLinkLabel;
	private JCheckBox connectedToDatabaseCheckBox;
	private JLabel jniFiltersActivatedLabel;
	private JCheckBox jniFiltersActivatedCheckBox;
	private JLabel dbConnexionStringLabel;
	private JTextField dbConnexionString;
	private JLabel dbUserNameLabel;
	private JTextField dbUserName;
	private JLabel dbPasswordLabel;
	private JTextField dbPassword;
	private JLabel databaseSqlSourceLabel;	
	private JButton databaseSqlSourceButton;
	private JButton databaseTestButton;
	/**
	 * Kept only for the SQL viewer; setPreferences sets it and nothing in this panel edits it.
	 */
	private String sqlSource;
	private JLabel databaseTestLabel;
	private SmartFish3DApplication application;
	
	
	
	/**
	 * Components must exist before layoutComponents adds them, hence the order; the fields start
	 * blank until setPreferences is called.
	 */
	public UserPreferencesPanel() {
		super(new GridBagLayout());
		createComponents();
		layoutComponents();
		
	}
	
	
	
	/**
	 * create the components
	 */
	private void createComponents() {
		
		jniFiltersActivatedLabel=new JLabel("Use JNI filters (quicker)");
		jniFiltersActivatedCheckBox=new JCheckBox("");
		
		databaseLinkLabel=new JLabel("Connected to database");
		connectedToDatabaseCheckBox=new JCheckBox("");	
		

		dbConnexionStringLabel=new JLabel("Connexion string");
		dbConnexionString=new JTextField(40);
		dbConnexionString.setToolTipText("example -> jdbc:mysql://myservername/mydatabasename");
		
		dbUserNameLabel=new JLabel("Database user name");
		dbUserName=new JTextField(10);	
		
		dbPasswordLabel=new JLabel("Database user password");
		dbPassword=new JTextField(10);	
		
		databaseSqlSourceLabel=new JLabel("Database SQL source");
		databaseSqlSourceButton=new JButton("Show SQL source");
		databaseSqlSourceButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				ShowSqlSourcePanel();
				
			}});
		
		databaseTestLabel=new JLabel("Database connexion");
		databaseTestButton=new JButton("Test");
		databaseTestButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				// Uses the text now in the fields rather than the saved preferences, so new
				// settings can be checked before OK is pressed.
				DatabaseConfig databaseConfig=new DatabaseConfig(getConnexionString(),getDbUserName(),getDbPassword());
				
				// Both outcomes are reported in a message dialog with a null parent, so it is
				// placed relative to a default frame rather than this panel.
				if (databaseConfig.isOnline()){
					JOptionPane.showMessageDialog(null, "Database is alive", "Database connection",
					JOptionPane.INFORMATION_MESSAGE);
				}else{
					JOptionPane.showMessageDialog(null, "Database is not alive", "Database connection",
					JOptionPane.ERROR_MESSAGE);
				}
				
			}});
		
	}
	
	/**
	 * Layout the panel
	 */
	private void layoutComponents () {
		Insets labelInsets=new Insets(0, 0, 5, 5);
		Insets fieldInsets=new Insets(0,0,5,0);
		
		// Each label goes in column 0 and its field in column 1 of the same row; labels keep their
		// natural size while fields fill their cell horizontally.
		add(dbConnexionStringLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, labelInsets, 0, 0));
		
		add(dbConnexionString, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, labelInsets, 0, 0));
		
		add(dbUserNameLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, labelInsets, 0, 0));
		
		add(dbUserName, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, labelInsets, 0, 0));
		
		
		add(dbPasswordLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, labelInsets, 0, 0));
		
		add(dbPassword, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, labelInsets, 0, 0));
		
		add(databaseLinkLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, labelInsets, 0, 0));
		
		add(connectedToDatabaseCheckBox, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, labelInsets, 0, 0));
		
		// Row 4 holds no component, and GridBagLayout gives an empty row no height, so the SQL and
		// test rows sit directly below the database checkbox row.
		add(databaseSqlSourceLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, labelInsets, 0, 0));
		
		add(databaseSqlSourceButton, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, labelInsets, 0, 0));
		
		add(databaseTestLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, labelInsets, 0, 0));
		
		add(databaseTestButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, labelInsets, 0, 0));
		
	}
	
	/**
	 * Load the application preferences to the GUI.
	 */
	public void setPreferences(UserPreferences preferences) {
		// Must run before showDialog for the dialog to show stored values; it also supplies the
		// text that ShowSqlSourcePanel later displays.
		connectedToDatabaseCheckBox.setSelected(preferences.connectedToDatabase());
		jniFiltersActivatedCheckBox.setSelected(preferences.isJniFiltersActivated());
		dbConnexionString.setText(preferences.getDbConnectionString());
		dbUserName.setText(preferences.getDbUserName());
		dbPassword.setText(preferences.getDbPassword());
		sqlSource=preferences.getSqlSource();
	}
	
	/**
	 * Shows the Dialog.
	 * @return false,  when cancel is pressed, and true, when OK was pressed.
	 */
	public boolean showDialog(JComponent parent) {
		String dialogTitle = "Preferences";
		// showConfirmDialog blocks until the dialog closes, and only the OK button yields
		// OK_OPTION, so both Cancel and closing the window return false.
		if( JOptionPane.showConfirmDialog(parent, this, dialogTitle, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE, MiscFactory.createImageIcon("images/preferences.gif")) == JOptionPane.OK_OPTION)
			return true;
		else
			return false;
	}
	
	
	/**
	 * These getters read live component state, so a caller reads the accepted values here after
	 * showDialog returns true.
	 */
	public boolean isSendDataToDb(){
		return connectedToDatabaseCheckBox.isSelected();
	}
	
	public boolean isjniFiltersActivated(){
		return jniFiltersActivatedCheckBox.isSelected();
	}
	
	public String getDbUserName(){
		return dbUserName.getText();
	}
	
	public String getConnexionString(){
		return dbConnexionString.getText();
	}
	
	public String getDbPassword(){
		return dbPassword.getText();
	}
	
	
	
	public static void main(String[] args) {
		// Opens the dialog without calling setPreferences, so every text field starts empty and
		// the checkbox unselected.
		UserPreferencesPanel userPreferencesPanel=new UserPreferencesPanel();
		
		userPreferencesPanel.showDialog(null);
	}
	
	public void ShowSqlSourcePanel(){
	    JPanel jPanel=new JPanel();
	    jPanel.setLayout(new BorderLayout());
	    
	    
	    // Word wrapping keeps long SQL lines inside the 500 by 400 viewport, so only the vertical
	    // scroll bar, which is always shown, is needed.
	    JTextArea textArea = new JTextArea(sqlSource);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		JScrollPane areaScrollPane = new JScrollPane(textArea);
		areaScrollPane.setVerticalScrollBarPolicy(
		JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		areaScrollPane.setPreferredSize(new Dimension(500, 400));
		// The title and a 5-pixel padding are wrapped outside the scroll pane's existing border,
		// so that border stays innermost.
		areaScrollPane.setBorder(
		BorderFactory.createCompoundBorder(
		BorderFactory.createCompoundBorder(
		BorderFactory.createTitledBorder("Use this SQL code to create the database tables (MYSQL)"),
		BorderFactory.createEmptyBorder(5,5,5,5)),
		areaScrollPane.getBorder()));
		jPanel.add(areaScrollPane, BorderLayout.CENTER);	
	    
		JOptionPane.showMessageDialog(null, jPanel, "Nemo database SQL source",JOptionPane.INFORMATION_MESSAGE);
	}
	
	
}
