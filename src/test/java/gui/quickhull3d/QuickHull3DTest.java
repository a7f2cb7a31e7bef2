package gui.quickhull3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Shape3D;

import org.junit.Test;

import com.sun.j3d.loaders.objectfile.ObjectFile;

/**
 * The hull FishObject.getAliasWavefrontData builds from an object's contour: Wavefront OBJ text of
 * the convex hull, read back by the 3D loader; degenerate point sets give no hull.
 */
public class QuickHull3DTest
{
	private static String hull(Point3d... points)
	{
		QuickHull3D hull = new QuickHull3D();
		hull.build(points);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush, so everything is in out before it is read.
		hull.print(new PrintStream(out, true));
		return out.toString();
	}

	@Test
	public void hullOfCubeWithInnerPoints() throws Exception
	{
		String obj = hull(new Point3d(0, 0, 0), new Point3d(2, 0, 0), new Point3d(0, 2, 0), new Point3d(2, 2, 0), new Point3d(1, 1, 1),
				new Point3d(0, 0, 2), new Point3d(2, 0, 2), new Point3d(0, 2, 2), new Point3d(2, 2, 2), new Point3d(1, 0.5, 1.5));
		Set<String> vertices = new HashSet<String>();
		Set<Integer> used = new HashSet<Integer>();
		int faces = 0;
		for (String line : obj.split("\n"))
		{
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("v"))
			{
				// Coordinates are rounded so that floating-point noise in the printed vertices
				// does not matter. For example, 1.9999999 becomes 2.
				vertices.add(Math.round(Double.parseDouble(f[1])) + "," + Math.round(Double.parseDouble(f[2])) + "," + Math.round(Double.parseDouble(f[3])));
			}
			else if (f[0].equals("f"))
			{
				faces++;
				for (int i = 1; i < f.length; i++)
				{
					// Face indexes are 1-based, so 8 vertices give 1 to 8.
					used.add(Integer.parseInt(f[i]));
				}
			}
		}
		// only the 8 corners are hull vertices, every face refers to them by 1-based index
		assertEquals(obj, 8, vertices.size());
		assertTrue(obj, vertices.contains("2,2,2") && vertices.contains("0,0,0") && !vertices.contains("1,1,1"));
		assertEquals(obj, 8, used.size());
		assertTrue(obj, used.contains(1) && used.contains(8));
		// A cube gives 6 faces as quads or 12 as triangles.
		assertTrue(obj, faces >= 6);
		// the text loads as a 3D shape, as Nucleus3DView reads it
		BranchGroup group = new ObjectFile(128).load(new StringReader(obj)).getSceneGroup();
		assertTrue(group.numChildren() > 0 && group.getChild(0) instanceof Shape3D);

		// flat or too few points: no hull, nothing printed
		assertEquals("", hull(new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(0, 1, 0), new Point3d(1, 1, 0), new Point3d(2, 3, 0)));
		// Three points are always coplanar; a hull needs at least four points that are not.
		assertEquals("", hull(new Point3d(0, 0, 0), new Point3d(1, 0, 0), new Point3d(0, 1, 1)));
	}
}
