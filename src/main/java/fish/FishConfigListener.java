/*
 * Callback interface receiving each FishConfigEvent through fishConfigChanged.
 */
package fish;

import java.util.EventListener;

public interface FishConfigListener extends EventListener {
	public void fishConfigChanged(FishConfigEvent evt);
}
