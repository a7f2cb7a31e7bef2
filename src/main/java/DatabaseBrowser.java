/*
 * Opens the database browser window, but only when the stored database settings report the
 * database as set up and online. main starts ImageJ first so that the plugin can also run on its
 * own.
 */
import fish.DatabaseConfig;
import fish.FileUserPreferences;

import gui.database.DatabaseController;
import gui.database.DatabaseTableModel;

import ij.ImageJ;
import ij.plugin.PlugIn;

import java.sql.SQLException;

import javax.swing.JFrame;

public class DatabaseBrowser implements PlugIn {

	public void run(String arg) {
		DatabaseController databaseController = null;
		DatabaseConfig databaseConfig = new DatabaseConfig(new FileUserPreferences());
		if (databaseConfig.isSetupAndOnline()) {
			try {
				// If connecting or building the table model throws SQLException, the trace is
				// printed, the controller stays null and no window opens.
				databaseConfig.getConnection();
				databaseController = new DatabaseController(new DatabaseTableModel(databaseConfig));
			} catch (SQLException ex) {
				ex.printStackTrace();
			}

			if (databaseController != null) {
				JFrame frameDatabase = databaseController.getView();
				frameDatabase.setVisible(true);
			}
		}

	}

	public static void main(String[] args) {
		new ImageJ();
		DatabaseBrowser databaseBrowser = new DatabaseBrowser();
		databaseBrowser.run("");
	}

}
