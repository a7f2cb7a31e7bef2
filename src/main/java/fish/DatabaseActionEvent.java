package fish;

import java.util.EventObject;

/**
 * Tells listeners that a database query has started or ended.
 */
public class DatabaseActionEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	public enum Type
	{
		QUERY_START, QUERY_END
	}

	private final Type type;

	/**
	 * EventObject rejects a null source.
	 */
	public DatabaseActionEvent(Object source, Type type)
	{
		super(source);
		// The type is fixed for the life of the event.
		this.type = type;
	}

	public Type getType()
	{
		return type;
	}
}
