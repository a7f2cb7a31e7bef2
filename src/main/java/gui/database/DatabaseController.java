/*
 * Builds a DatabaseView on the given model and passes the view's query and cell-deletion requests
 * on to that model, which runs them on its connection.
 */
package gui.database;

import javax.swing.JFrame;

public class DatabaseController {

	private DatabaseTableModel databaseTableModel;

	private JFrame databaseView;

	public DatabaseController(DatabaseTableModel databaseTableModel) {
		this.databaseTableModel = databaseTableModel;
		// The view gets this controller so its actions can call submitQuery and deleteCell.
		databaseView = new DatabaseView(databaseTableModel, this);
	}

	public JFrame getView() {
		return databaseView;
	}

	/**
	 * 
	 * @param queryType
	 *          DISTANCES, OBJECTS or CELL
	 * @param sql
	 *          the SQL query
	 */
	public void submitQuery(DatabaseTableModel.QueryType queryType,
			String sql) {
		databaseTableModel.setQueryType(queryType);
		databaseTableModel.submitQuery(queryType, sql);
	}

	
	public void deleteCell(String name) {
		databaseTableModel.deleteCell(name);
	}

}
