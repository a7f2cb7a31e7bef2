/*
 * Shows a "Database" options section with three label-and-button rows: configuration status with a
 * parameters button, reachability with a test button, and a browser button enabled only when the
 * database was last found reachable. Reachability starts from the config's wasOnline result and is
 * changed only by the test button. Every click goes through actionPerformed, which handles the
 * clicked button and then replaces the whole section with a freshly built one, so the labels and
 * the browser button match the new state.
 */
package gui;

import fish.FishConfig;
import fish.SmartFish3D;

import gui.database.DatabaseConfigDialog;
import gui.database.DatabaseController;
import gui.database.DatabaseTableModel;

import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

import tools.SpringUtilities;

@SuppressWarnings("serial")
public class jPanOptions extends JPanel implements ActionListener {
	
	private FishConfig fishConfig;
	private JLabel databaseOptionSetupMsg, databaseOptionAliveMsg;
	private JButton buttonSetup, buttonAliveTest, buttonDatabaseBrowser;
	private JPanel databasePanel;
	/**
	 * Reachability as last known to this panel; it sets both the status label and whether the
	 * browser may open.
	 */
	private boolean isReachable;
	
	public jPanOptions(final FishConfig fishConfig){
		this.fishConfig=fishConfig;
		this.isReachable=fishConfig.getDatabaseConfig().wasOnline();
		setLayout(new BorderLayout());
		
		databasePanel=getDatabaseOptionPanel();
		add(databasePanel,BorderLayout.CENTER);

	}
	
	  /**
	   * Builds a new section on each call and reassigns all three button fields to the new
	   * buttons.
	   */
	  private JPanel getDatabaseOptionPanel () {
		String configMsg="";
		String AliveMsg="";
		JPanel databaseOptionsPanel = new JPanel (new SpringLayout());
		
//		 Component 1 & 2
		if (fishConfig.getDatabaseConfig().isSetup()){
			configMsg="Database is configured";
		}else{
			configMsg="Database is not configured";
		}
		databaseOptionSetupMsg = new JLabel (configMsg);
		buttonSetup = new JButton ("Parameters");
		buttonSetup.addActionListener (this);
		// Components are added as a label then a button for each row, because makeCompactGrid
		// below fills 3 rows of 2 columns row by row.
		databaseOptionsPanel.add (databaseOptionSetupMsg);
		databaseOptionsPanel.add (buttonSetup);
		
		
		if (isReachable){
			AliveMsg="Database is alive";
		}else{
			AliveMsg="Database is not alive";
		}
		databaseOptionAliveMsg = new JLabel (AliveMsg);
		buttonAliveTest = new JButton ("Test");
		buttonAliveTest.addActionListener (this);
		databaseOptionsPanel.add (databaseOptionAliveMsg);
		databaseOptionsPanel.add (buttonAliveTest);
		  
		//Component add
		databaseOptionsPanel.add(new JLabel("Database browser"));
		buttonDatabaseBrowser = new JButton("Open");
		if (isReachable){
			buttonDatabaseBrowser.setEnabled(true);
		}else{
			buttonDatabaseBrowser.setEnabled(false);
		}
		buttonDatabaseBrowser.addActionListener(this);
		 databaseOptionsPanel.add(buttonDatabaseBrowser);
		  
		// layout
		SpringUtilities.makeCompactGrid (databaseOptionsPanel, 3, 2, 6, 6, 6, 6); //rows, cols, initX, initY, xPad, yPad
		
		// border
		databaseOptionsPanel.setBorder (BorderFactory.createCompoundBorder (BorderFactory.createTitledBorder("Database"), BorderFactory.createEmptyBorder (5, 5, 5, 5)));
		
		return databaseOptionsPanel;
		
		}
		
		
	public static void main(String[] args) {
		JFrame jFrame=new JFrame("test");
		jFrame.setContentPane(new jPanOptions(new FishConfig("C:\\Documents and Settings\\sampleuser\\Bureau\\N381-01", new SmartFish3D())));
		jFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		jFrame.pack();
		jFrame.setVisible(true);
	}


	public void actionPerformed(ActionEvent e) {
		
		if (e.getSource()==buttonSetup){
			// The dialog is prefilled from the current database config, and values are written
			// back only when isOkPressed reports OK.
			DatabaseConfigDialog databaseConfigDialog= new DatabaseConfigDialog(null,
					fishConfig.getDatabaseConfig().getConnectionString(),
					fishConfig.getDatabaseConfig().getUser(),
					fishConfig.getDatabaseConfig().getPassword(),
					fishConfig.getDatabaseConfig().getDatabaseSqlSource());
			
			databaseConfigDialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			databaseConfigDialog.pack();
			databaseConfigDialog.setLocationRelativeTo(null);
			databaseConfigDialog.setVisible(true);
			
			if(databaseConfigDialog.isOkPressed()){
				
				fishConfig.getDatabaseConfig().setConnectionString(databaseConfigDialog.getDatabaseConnectionString(), true);
				fishConfig.getDatabaseConfig().setUser(databaseConfigDialog.getDatabaseUser(), true);
				fishConfig.getDatabaseConfig().setPassword(databaseConfigDialog.getDatabasePassword(), true);
				System.out.println("Database Configuration updated in prefs");
			}
			
		}
		if (e.getSource()==buttonAliveTest){
			try {
				// Any exception other than HeadlessException counts as not reachable; a
				// HeadlessException only prints its stack trace and leaves isReachable unchanged.
				if (fishConfig.getDatabaseConfig().isOnline()){
					JOptionPane.showMessageDialog(this,"Database is alive");
					isReachable=true;
				}else{
					JOptionPane.showMessageDialog(this,"Database is not alive");
					isReachable=false;
				}

			} catch (HeadlessException e1) {
				e1.printStackTrace();
			} catch (Exception e1) {
				JOptionPane.showMessageDialog(this,"Database is not alive");
				isReachable=false;
			}

		}
		
		
		if (e.getSource()==buttonDatabaseBrowser){
			// Checks the stored flag instead of testing again, so the browser opens only if
			// construction or the last test found the database reachable.
			if (isReachable){
				

				DatabaseController databaseController=null;
					databaseController=new DatabaseController(new DatabaseTableModel(fishConfig.getDatabaseConfig()));
				
				JFrame frameDatabase=databaseController.getView();
				frameDatabase.setVisible(true);
			}else{
				JOptionPane.showMessageDialog(this,"Database is not alive");
			}
		}
		
		// rebuild the option panel to reflect the new state
		remove(databasePanel);
		// Must come after the source checks above, because it replaces the button fields those
		// checks compare against; validate then lays out the new section.
		databasePanel=getDatabaseOptionPanel();
		add(databasePanel,BorderLayout.WEST);
		validate();
		
	}
	


}
