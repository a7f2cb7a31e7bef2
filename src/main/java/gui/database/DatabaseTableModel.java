package gui.database;

import fish.DatabaseActionEvent;
import fish.DatabaseActionListener;
import fish.DatabaseConfig;
import fish.FishNucleusResult;
import fish.Nucleus;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * This class returns JTable model built from a SQL query into a database
 * connection
 */
public class DatabaseTableModel extends AbstractTableModel {
	private Connection connection;

	public static enum QueryType {DISTANCES, OBJECTS, CELL}; 
	
	private String serverName = "";

	private String databaseName = "";
	
	private QueryType queryType  ;

	private String sql;

	private ArrayList<ArrayList<Object>> data = new ArrayList<ArrayList<Object>>();

	private String[] columnNames;

	private String OBJECTS_COLUMN_NAMES[] = {"Field", "Cell", "Name", "X", "Y", "Z", 
			"Volume", "Area", "Compacity", "Rejected", "Local ray", "Int. intensity",
			"Feret" };

	private String DISTANCES_COLUMN_NAMES[] = {"Field", "Cell", "Object/Object",
			"Dist. center", "Dist. Border", "% Coloc.", "angle", "Dist. Center1 to Border2",
			"Dist. Center2 to Border1" };

	private String CELL_COLUMN_NAMES[] = {"Field", "Cell", "Absolute path",
			"status", "creation date", "update date", "comment", "warned" };
	
	/**
	 * Listeners get QUERY_START and QUERY_END around each submitQuery; they are notified from a
	 * copy, so a listener may unregister itself while being notified.
	 */
	private  List<DatabaseActionListener> databaseActionListeners;

	private int nbRows = 0;
	
	private DatabaseConfig databaseConfig;


	
	public DatabaseTableModel(DatabaseConfig databaseConfig) {
		super();
		this.databaseConfig = databaseConfig;
		// A failed connection is only printed; connection then stays null and a later query returns
		// no rows.
		try {
			connection = databaseConfig.getConnection();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		serverName = databaseConfig.getServerName();
		databaseName = databaseConfig.getDatabaseName();

		queryType =  QueryType.CELL;
		columnNames = CELL_COLUMN_NAMES;
		databaseActionListeners = new ArrayList<DatabaseActionListener>();
	}
	
	public void addDatabaseActionListener(DatabaseActionListener listener) {
		databaseActionListeners.add(listener);
	}

	public void removeDatabaseActionListener(DatabaseActionListener listener) {
		databaseActionListeners.remove(listener);
	}
	
	/**
	 * tell to all registered listeners that a database query starts
	 */
	public void fireDatabaseQueryStart() {
		DatabaseActionEvent databaseActionEvent = new DatabaseActionEvent(this, DatabaseActionEvent.Type.QUERY_START);
		for (DatabaseActionListener listener : databaseActionListeners
				.toArray(new DatabaseActionListener[databaseActionListeners.size()])) {
			listener.DatabaseActionReceived(databaseActionEvent);
		}
	}

	/**
	 * tell to all registered listeners that a database query ends
	 */
	public void fireDatabaseQueryEnd() {
		// The table rebuilds its columns for the new query type.
		fireTableStructureChanged();
		// send the notification regarding the true request termination
		DatabaseActionEvent databaseActionEvent = new DatabaseActionEvent(this, DatabaseActionEvent.Type.QUERY_END);
		for (DatabaseActionListener listener : databaseActionListeners
				.toArray(new DatabaseActionListener[databaseActionListeners.size()])) {
			listener.DatabaseActionReceived(databaseActionEvent);
		}
	}

	
	public QueryType getQueryType() {
		return queryType;
	}

	public void setConnection(Connection connection, String serverName, String databaseName) {
		this.connection = connection;
		this.serverName = serverName;
		this.databaseName = databaseName;
		
	}

	public String getServerName() {
		return serverName;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public Connection getConnection() {
		return connection;
	}

	private ArrayList<ArrayList<Object>> submitSQL(String sql) {
		// An empty or failed query, or one without a connection, gives null.
		if (!sql.equals("") && connection != null) {
			try (Statement statement = connection.createStatement();
					ResultSet resultSet = statement.executeQuery(sql)) {
				return transformInArray(resultSet);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * submitQuery submits a SQL query.
	 * 
	 * @param queryType
	 *          DISTANCES, OBJECTS or CELL
	 * @param sql
	 *          the SQL query
	 */
	public void submitQuery(final QueryType queryType,
			String sql) {
		fireDatabaseQueryStart(); 
		final ArrayList<ArrayList<Object>> rows = submitSQL(sql);
		// The query runs on the caller's thread, but the model changes and tells its table on the
		// Swing thread, so the table never sees a half-changed model.
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					DatabaseTableModel.this.queryType = queryType;
					if (queryType == QueryType.CELL) {
						columnNames = CELL_COLUMN_NAMES;
					} else if (queryType == QueryType.OBJECTS) {
						columnNames = OBJECTS_COLUMN_NAMES;
					} else {
						columnNames = DISTANCES_COLUMN_NAMES;
					}
					// Rows of an earlier query do not fit the new column names, so a query
					// without rows leaves none.
					data = rows != null ? rows : new ArrayList<ArrayList<Object>>();
					nbRows = data.size();
					fireDatabaseQueryEnd(); 
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getColumnCount() {
		if (columnNames != null) {
			return columnNames.length;
		} else {
			System.out.println("ColumnNames is null !");
			return 0;
		}
	}

	public int getRowCount() {
		return data.size();
	}

	public String getColumnName(int col) {
		// An index beyond the current names gives an empty header instead of an exception.
		if (col < columnNames.length) {
			return columnNames[col];
		} else {
			return "";
		}

	}

	public Object getValueAt(int row, int col) {
		ArrayList<Object> v = data.get(row);

		// Conversion depends on the column order of the query for each type; a query returning
		// columns in another order throws here or shows wrong values.
		if (queryType == QueryType.CELL)
		{
			// Composition de la ligne à retourner
			if (col == 0 || col == 1 || col == 2 || col == 6)
				return v.get(col).toString();
			else if (col == 3) {
				// The status column holds a numeric id which is turned into its display name.
				return FishNucleusResult.userStatusId2Name(Integer
						.parseInt(v.get(col).toString()));
			} else if (col == 4 || col == 5) {
				if (v.get(col) != null)
					return v.get(col).toString();
				else
					return "null";
			} else if (col == 7) {
				// The warned flag is true only for the Integer 1; any other value, including a
				// Long 1, gives false.
				if (v.get(col).equals(new Integer(1)))
					return true;
				else
					return false;
			}
			else {
				return "";
			}
		} else if (queryType == QueryType.OBJECTS) {
			// Composition de la ligne à retourner
			if (col == 0 || col == 1 || col == 2)
				return v.get(col).toString();
			else if (col == 3 || col == 4 || col == 5) {
				// A null coordinate throws here, since only the date columns and the distance
				// columns check for null.
				return Float.parseFloat(v.get(col).toString());
			} else if (col == 6 || col == 7 || col == 8 || col == 10 || col == 12)
				return Double.parseDouble(v.get(col).toString());
			else if (col == 9) {
				if (v.get(col).equals(new Integer(1)))
					return true;
				else
					return false;
			} else if (col == 11) {
				return Long.parseLong(v.get(col).toString());
			} else
				return "";
		} else if (queryType == QueryType.DISTANCES) {
			// Composition de la ligne à retourner
			if (col == 0 || col == 1 || col == 2)
				return v.get(col).toString();
			else if (col == 3 || col == 4 || col == 6 || col == 7 || col == 8) {
				if (v.get(col) != null)
					return Double.parseDouble(v.get(col).toString());
				else
					return null;
			} else if (col == 5)
				return Integer.parseInt(v.get(col).toString());
			else
				return "";
		} else {
			System.out.println("queryType not found");
			return v.get(col);
		}

	}

	public boolean isCellEditable(int row, int col) 
	{
		return false;
	}

	private ArrayList<ArrayList<Object>> transformInArray(ResultSet rs) {
		ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		int j = 0, col_count = 0;
		try {
			col_count = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				ArrayList<Object> row = new ArrayList<Object>();
				// j is reset after each row so every row reads columns 1 to col_count.
				for (; j < col_count; j++)
					row.add(rs.getObject(j + 1));
				rows.add(row);
				j = 0;
			}
		} catch (Exception e) {
			System.out.println("Error during ResultSet to array conversion : "
					+ e.toString());
		}
		return rows;
	}

	public void setQueryType(QueryType queryType) 
	{
		this.queryType = queryType ;
	}
	
	
	/**
	 * deleteCell removes the cell with the given name from the database of
	 * the current connection.
	 * 
	 * @param name
	 */
	public void deleteCell( String name){
		
		Nucleus.sqlRemoveCellFromDatabase(connection, name);
		
	}
	
	public int getNbRows() {
		return nbRows;
	}
	
	/**
	 * Not an override of getColumnClass, so the table still uses the default Object class for
	 * every column.
	 */
	public Class<?> getColumnClasstoto(int col) {
		System.out.println("col="+col);
		if(col==0 || col==1 || col==2)
			return String.class;
		return super.getColumnClass(col);
	}
	public DatabaseConfig getDatabaseConfig() {
		return databaseConfig;
	}
	
	
}
