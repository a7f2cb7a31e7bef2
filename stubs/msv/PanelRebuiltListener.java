// Stand-in for the multi-stack viewer's rebuild listener (not available): told when the viewer grid is laid out again.
package msv;

import java.util.EventListener;

import model.PanelRebuiltEvent;

public interface PanelRebuiltListener extends EventListener
{
	void panelRebuilt(PanelRebuiltEvent event);
}
