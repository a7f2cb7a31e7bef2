package fish;

import java.util.EventListener;

/**
 * Receives the start and end of database queries.
 */
public interface DatabaseActionListener extends EventListener
{
	/**
	 * Called once for each query start and once for each query end.
	 */
	void DatabaseActionReceived(DatabaseActionEvent databaseActionEvent);
}
