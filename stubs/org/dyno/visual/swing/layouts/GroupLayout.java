// Stand-in for the visual designer's GroupLayout (the real library is not available): places each
// component at the offsets (inside the insets) and sizes its Constraints give; a component added
// without constraints sits at 0,0 with its preferred size. The preferred size is the bounding box
// of the components plus their trailing gaps.
package org.dyno.visual.swing.layouts;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

public class GroupLayout implements LayoutManager2
{
	private static final Constraints ORIGIN = new Constraints(new Leading(0, 0, 0), new Leading(0, 0, 0));

	private final Map<Component, Constraints> constraints = new HashMap<>();

	public void addLayoutComponent(Component component, Object constraint)
	{
		if (constraint instanceof Constraints)
		{
			constraints.put(component, (Constraints) constraint);
		}
	}

	public void addLayoutComponent(String name, Component component)
	{
	}

	public void removeLayoutComponent(Component component)
	{
		constraints.remove(component);
	}

	public void layoutContainer(Container parent)
	{
		Insets insets = parent.getInsets();
		for (Component c : parent.getComponents())
		{
			Constraints k = constraints.getOrDefault(c, ORIGIN);
			Dimension preferred = c.getPreferredSize();
			c.setBounds(insets.left + k.horizontal.offset, insets.top + k.vertical.offset,
					k.horizontal.size(preferred.width), k.vertical.size(preferred.height));
		}
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		int width = 0;
		int height = 0;
		for (Component c : parent.getComponents())
		{
			Constraints k = constraints.getOrDefault(c, ORIGIN);
			Dimension preferred = c.getPreferredSize();
			width = Math.max(width, k.horizontal.offset + k.horizontal.size(preferred.width) + k.horizontal.trailingGap);
			height = Math.max(height, k.vertical.offset + k.vertical.size(preferred.height) + k.vertical.trailingGap);
		}
		Insets insets = parent.getInsets();
		return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		return preferredLayoutSize(parent);
	}

	public Dimension maximumLayoutSize(Container parent)
	{
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container parent)
	{
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container parent)
	{
		return 0.5f;
	}

	public void invalidateLayout(Container parent)
	{
	}
}
