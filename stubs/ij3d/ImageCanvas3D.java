// Stand-in for the 3D viewer's canvas (not available): a Canvas3D that owns the scene background,
// so callers can set its colour through getBG().
package ij3d;

import java.awt.GraphicsConfiguration;

import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Canvas3D;
import javax.vecmath.Point3d;

public class ImageCanvas3D extends Canvas3D
{
	private static final long serialVersionUID = 1L;

	private final Background background = new Background();

	public ImageCanvas3D(GraphicsConfiguration config)
	{
		super(config);
		background.setCapability(Background.ALLOW_COLOR_WRITE);
		background.setApplicationBounds(new BoundingSphere(new Point3d(), Double.MAX_VALUE));
	}

	/** The background node of the universe shown in this canvas. */
	public Background getBG()
	{
		return background;
	}
}
