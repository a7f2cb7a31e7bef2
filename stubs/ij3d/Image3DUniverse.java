// Stand-in for the 3D viewer's universe (not available): a window with a Java 3D canvas, lights
// that follow the camera and mouse orbiting, showing surfaces (the boundary faces of the voxels above
// a threshold) and orthoslices (three textured planes through the centre) built from images.
package ij3d;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.image.TextureLoader;
import com.sun.j3d.utils.universe.PlatformGeometry;
import com.sun.j3d.utils.universe.SimpleUniverse;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.JFrame;
import javax.swing.WindowConstants;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class Image3DUniverse
{
	private final ImageCanvas3D canvas;
	private final SimpleUniverse universe;
	private final TransformGroup scene = new TransformGroup();
	private BoundingBox sceneBox;
	private JFrame window;

	public Image3DUniverse()
	{
		this(512, 512);
	}

	public Image3DUniverse(int width, int height)
	{
		canvas = new ImageCanvas3D(SimpleUniverse.getPreferredConfiguration());
		canvas.setPreferredSize(new Dimension(width, height));
		universe = new SimpleUniverse(canvas);
		BoundingSphere all = new BoundingSphere(new Point3d(), 1000);
		PlatformGeometry lights = new PlatformGeometry();
		AmbientLight ambient = new AmbientLight(new Color3f(0.4f, 0.4f, 0.4f));
		ambient.setInfluencingBounds(all);
		lights.addChild(ambient);
		DirectionalLight key = new DirectionalLight(new Color3f(0.8f, 0.8f, 0.8f), new Vector3f(-0.5f, -0.5f, -1));
		key.setInfluencingBounds(all);
		lights.addChild(key);
		universe.getViewingPlatform().setPlatformGeometry(lights);
		universe.getViewingPlatform().setNominalViewingTransform();
		OrbitBehavior orbit = new OrbitBehavior(canvas, OrbitBehavior.REVERSE_ALL);
		orbit.setSchedulingBounds(all);
		universe.getViewingPlatform().setViewPlatformBehavior(orbit);
		scene.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		scene.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
		scene.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
		BranchGroup root = new BranchGroup();
		root.addChild(canvas.getBG());
		root.addChild(scene);
		universe.addBranchGraph(root);
	}

	public ImageCanvas3D getCanvas()
	{
		return canvas;
	}

	/** The viewer window, null until show(). */
	public JFrame getWindow()
	{
		return window;
	}

	public void show()
	{
		if (window == null)
		{
			window = new JFrame("3D Viewer");
			window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			window.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosed(WindowEvent e)
				{
					universe.cleanup();
				}
			});
			window.add(canvas);
			window.pack();
		}
		window.setVisible(true);
	}

	/** Surface of the voxels of a grey image whose mean over resf^3 blocks is above threshold. */
	public Content addMesh(ImagePlus imp, Color3f color, String name, int threshold, boolean[] channels, int resf)
	{
		// The channels argument is never read in this stub; in the ImageJ 3D Viewer it selects
		// which colour channels of an RGB image are used.
		int f = Math.max(1, resf);
		ImageStack stack = imp.getStack();
		int w = imp.getWidth(), h = imp.getHeight(), d = stack.getSize();
		int nx = (w + f - 1) / f, ny = (h + f - 1) / f, nz = (d + f - 1) / f;
		float[] sum = new float[nx * ny * nz];
		for (int z = 0; z < d; z++)
		{
			ImageProcessor ip = stack.getProcessor(z + 1);
			for (int y = 0; y < h; y++)
			{
				for (int x = 0; x < w; x++)
				{
					sum[((z / f) * ny + y / f) * nx + x / f] += ip.getf(x, y);
				}
			}
		}
		boolean[] mask = new boolean[sum.length];
		for (int k = 0; k < nz; k++)
		{
			for (int j = 0; j < ny; j++)
			{
				for (int i = 0; i < nx; i++)
				{
					int n = Math.min(f, w - i * f) * Math.min(f, h - j * f) * Math.min(f, d - k * f);
					int index = (k * ny + j) * nx + i;
					mask[index] = sum[index] / n > threshold;
				}
			}
		}
		// Two passes: count the faces between a set voxel and an unset one (or the border), then fill.
		int[] size = { nx, ny, nz };
		float[] coords = null, normals = null;
		int faces = 0;
		// In this stub the surface is built from the square faces of the resampled voxels, so it
		// comes out blocky. The 3D Viewer instead triangulates the surface with marching cubes.
		for (int pass = 0; pass < 2; pass++)
		{
			int q = 0;
			for (int index = 0; index < mask.length; index++)
			{
				if (!mask[index])
				{
					continue;
				}
				int[] v = { index % nx, (index / nx) % ny, index / (nx * ny) };
				for (int axis = 0; axis < 3; axis++)
				{
					for (int sign = -1; sign <= 1; sign += 2)
					{
						int[] n = v.clone();
						n[axis] += sign;
						if (n[axis] >= 0 && n[axis] < size[axis] && mask[(n[2] * ny + n[1]) * nx + n[0]])
						{
							continue;
						}
						if (pass == 1)
						{
							addFace(coords, normals, q, v, axis, sign, f, imp.getCalibration());
						}
						q++;
					}
				}
			}
			if (pass == 0)
			{
				faces = q;
				coords = new float[faces * 12];
				normals = new float[faces * 12];
			}
		}
		TransparencyAttributes transparency = newTransparency();
		Content content = new Content(name, transparency, imageBox(imp));
		if (faces > 0)
		{
			QuadArray quads = new QuadArray(faces * 4, GeometryArray.COORDINATES | GeometryArray.NORMALS);
			quads.setCoordinates(0, coords);
			quads.setNormals(0, normals);
			Appearance appearance = new Appearance();
			Color3f ambient = new Color3f(color.x * 0.5f, color.y * 0.5f, color.z * 0.5f);
			appearance.setMaterial(new Material(ambient, new Color3f(), color, new Color3f(0.2f, 0.2f, 0.2f), 20));
			appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0, true));
			appearance.setTransparencyAttributes(transparency);
			content.addChild(new Shape3D(quads, appearance));
		}
		addContent(content);
		return content;
	}

	/** Three textured planes through the centre of the image, across x, y and z. */
	public Content addOrthoslice(ImagePlus imp)
	{
		ImageStack stack = imp.getStack();
		int w = imp.getWidth(), h = imp.getHeight(), d = stack.getSize();
		int[][] rgb = new int[d][];
		for (int z = 0; z < d; z++)
		{
			ImageProcessor ip = stack.getProcessor(z + 1);
			rgb[z] = (int[]) (ip instanceof ColorProcessor ? ip : ip.convertToRGB()).getPixels();
		}
		// In this stub the three slices stay fixed at the centre voxels; in the 3D Viewer the
		// shown slice along each axis can be moved.
		int xc = w / 2, yc = h / 2, zc = d / 2;
		BufferedImage xy = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		BufferedImage xz = new BufferedImage(w, d, BufferedImage.TYPE_INT_RGB);
		BufferedImage yz = new BufferedImage(d, h, BufferedImage.TYPE_INT_RGB);
		for (int z = 0; z < d; z++)
		{
			for (int y = 0; y < h; y++)
			{
				for (int x = 0; x < w; x++)
				{
					int c = rgb[z][y * w + x];
					if (z == zc)
					{
						xy.setRGB(x, y, c);
					}
					if (y == yc)
					{
						xz.setRGB(x, z, c);
					}
					if (x == xc)
					{
						yz.setRGB(z, y, c);
					}
				}
			}
		}
		Calibration cal = imp.getCalibration();
		TransparencyAttributes transparency = newTransparency();
		Content content = new Content(imp.getTitle(), transparency, imageBox(imp));
		// Each plane maps image (u, v) to voxel (x, y, z); the planes pass through the centre voxels.
		content.addChild(plane(xy, new double[][] { { 1, 0, 0 }, { 0, 1, 0 } }, new double[] { 0, 0, zc + 0.5 }, cal, transparency));
		content.addChild(plane(xz, new double[][] { { 1, 0, 0 }, { 0, 0, 1 } }, new double[] { 0, yc + 0.5, 0 }, cal, transparency));
		content.addChild(plane(yz, new double[][] { { 0, 0, 1 }, { 0, 1, 0 } }, new double[] { xc + 0.5, 0, 0 }, cal, transparency));
		addContent(content);
		return content;
	}

	/** Puts the content in the scene and scales the scene to fit the view. */
	private void addContent(Content content)
	{
		if (sceneBox == null)
		{
			sceneBox = new BoundingBox(content.getBox());
		}
		else
		{
			sceneBox.combine(content.getBox());
		}
		Point3d lower = new Point3d(), upper = new Point3d();
		sceneBox.getLower(lower);
		sceneBox.getUpper(upper);
		double scale = 1.6 / Math.max(lower.distance(upper), 1e-9);
		Transform3D fit = new Transform3D();
		fit.setScale(scale);
		fit.setTranslation(new Vector3d(-(lower.x + upper.x) / 2 * scale, -(lower.y + upper.y) / 2 * scale, -(lower.z + upper.z) / 2 * scale));
		scene.setTransform(fit);
		scene.addChild(content);
	}

	private static TransparencyAttributes newTransparency()
	{
		TransparencyAttributes transparency = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0);
		transparency.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		return transparency;
	}

	/** Scene point of a voxel position: calibrated, with y and z turned so the image reads upright. */
	private static float[] scenePoint(double x, double y, double z, Calibration cal)
	{
		return new float[] { (float) (x * cal.pixelWidth), (float) (-y * cal.pixelHeight), (float) (-z * cal.pixelDepth) };
	}

	private static BoundingBox imageBox(ImagePlus imp)
	{
		float[] far = scenePoint(imp.getWidth(), imp.getHeight(), imp.getStackSize(), imp.getCalibration());
		return new BoundingBox(new Point3d(0, far[1], far[2]), new Point3d(far[0], 0, 0));
	}

	/** Writes face q of voxel v (in resampled units of f voxels) on the given side, counter-clockwise seen from outside. */
	private static void addFace(float[] coords, float[] normals, int q, int[] v, int axis, int sign, int f, Calibration cal)
	{
		int b = (axis + 1) % 3, c = (axis + 2) % 3;
		int[][] corners = sign > 0 ? new int[][] { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } } : new int[][] { { 0, 0 }, { 0, 1 }, { 1, 1 }, { 1, 0 } };
		for (int i = 0; i < 4; i++)
		{
			double[] p = new double[3];
			p[axis] = v[axis] + (sign > 0 ? 1 : 0);
			p[b] = v[b] + corners[i][0];
			p[c] = v[c] + corners[i][1];
			System.arraycopy(scenePoint(p[0] * f, p[1] * f, p[2] * f, cal), 0, coords, q * 12 + i * 3, 3);
			double[] n = new double[3];
			n[axis] = sign;
			float[] normal = scenePoint(n[0], n[1], n[2], new Calibration());
			System.arraycopy(normal, 0, normals, q * 12 + i * 3, 3);
		}
	}

	/** A quad showing the image, whose (u, v) pixel corner lies at voxel origin + u * axes[0] + v * axes[1]. */
	private static Shape3D plane(BufferedImage image, double[][] axes, double[] origin, Calibration cal, TransparencyAttributes transparency)
	{
		int w = image.getWidth(), h = image.getHeight();
		QuadArray quad = new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2);
		int[][] corners = { { 0, 0 }, { w, 0 }, { w, h }, { 0, h } };
		for (int i = 0; i < 4; i++)
		{
			double[] p = origin.clone();
			for (int k = 0; k < 3; k++)
			{
				p[k] += corners[i][0] * axes[0][k] + corners[i][1] * axes[1][k];
			}
			quad.setCoordinate(i, scenePoint(p[0], p[1], p[2], cal));
			quad.setTextureCoordinate(0, i, new float[] { corners[i][0] / (float) w, 1 - corners[i][1] / (float) h });
		}
		Texture texture = new TextureLoader(image).getTexture();
		texture.setMagFilter(Texture.BASE_LEVEL_POINT);
		Appearance appearance = new Appearance();
		appearance.setTexture(texture);
		appearance.setTextureAttributes(new TextureAttributes());
		appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0));
		appearance.setTransparencyAttributes(transparency);
		return new Shape3D(quad, appearance);
	}
}
