// Stand-in for the multi-stack viewer's rebuild event (not available): tells listeners that the
// viewer grid was laid out again (image added or removed, zoom, panes shown or hidden).
package model;

import java.util.EventObject;

public class PanelRebuiltEvent extends EventObject
{
	private static final long serialVersionUID = 1L;

	public PanelRebuiltEvent(Object source)
	{
		super(source);
	}
}
