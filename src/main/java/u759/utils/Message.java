package u759.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized texts looked up by key in a resource bundle. A missing bundle or key gives the key
 * itself.
 */
public class Message
{
	private ResourceBundle bundle;

	/** @param baseName bundle base name, e.g. "i18n/Fish3D_Bundle"; may not exist */
	public Message(String baseName)
	{
		try
		{
			bundle = ResourceBundle.getBundle(baseName);
		}
		catch (MissingResourceException e)
		{
			// With no bundle, every get() returns its key unchanged.
			bundle = null;
		}
	}

	public String get(String key)
	{
		// The containsKey check avoids the MissingResourceException that getString throws for an
		// absent key.
		if (bundle != null && bundle.containsKey(key)) return bundle.getString(key);
		return key;
	}
}
