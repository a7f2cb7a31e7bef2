// Stand-in for the visual designer's Leading alignment (the real library is not available): a
// component's position along one axis, as an offset from the container's leading edge, a size
// (-1: the component's preferred size) and the gap wanted after it.
package org.dyno.visual.swing.layouts;

public class Leading
{
	final int offset;
	final int size;
	final int trailingGap;

	/** Offset with the preferred size; the two gaps are the wanted space around the component. */
	public Leading(int offset, int leadingGap, int trailingGap)
	{
		this(offset, -1, leadingGap, trailingGap);
	}

	/** Offset with a fixed size. */
	public Leading(int offset, int size, int leadingGap, int trailingGap)
	{
		this.offset = offset;
		this.size = size;
		this.trailingGap = trailingGap;
	}

	int size(int preferred)
	{
		return size < 0 ? preferred : size;
	}
}
