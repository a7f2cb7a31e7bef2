package gui.quickhull3d;

import java.io.PrintStream;

/**
 * Convex hull of a 3D point set, computed by the com.github.quickhull3d library. Degenerate input
 * (fewer than four points, or all of them coplanar or colinear) gives an empty hull.
 */
public class QuickHull3D
{
	private com.github.quickhull3d.QuickHull3D hull;

	/**
	 * Builds the convex hull of the given points, replacing any previous hull.
	 */
	public void build(Point3d[] points)
	{
		// The points are copied into the library's point type; the caller's array is left
		// unchanged.
		com.github.quickhull3d.Point3d[] copy = new com.github.quickhull3d.Point3d[points.length];
		for (int i = 0; i < points.length; i++)
		{
			copy[i] = new com.github.quickhull3d.Point3d(points[i].x, points[i].y, points[i].z);
		}
		// Each build starts a new hull. On failure the previous hull is discarded too, so print
		// writes nothing.
		hull = new com.github.quickhull3d.QuickHull3D();
		try
		{
			hull.build(copy);
		}
		catch (IllegalArgumentException e)
		{
			hull = null;
		}
	}

	/**
	 * Prints the hull as Wavefront OBJ text: "v x y z" lines, then "f i j ..." lines with 1-based
	 * vertex indices. Prints nothing when no hull was built.
	 */
	public void print(PrintStream ps)
	{
		if (hull != null)
		{
			hull.print(ps);
		}
	}
}
