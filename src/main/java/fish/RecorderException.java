package fish;

/**
 * Thrown when user settings cannot be written to their persistent store.
 */
public class RecorderException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Thrown by writeDatabaseSettings; DatabaseConfig prints it and carries on.
	 */
	public RecorderException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
