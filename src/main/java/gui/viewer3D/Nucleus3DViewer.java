/*
 * Opens ImageJ 3D viewer windows for one nucleus: one shows a surface mesh for each channel that
 * has a segmented image, and the other shows the raw stack as orthogonal slices. Both take the
 * image calibration and the per-channel LUT colors from the nucleus configuration, and they lock
 * each added content. The class also provides sphere-marker builders for object contours and
 * centers, a sleep helper that takes seconds, and a main that loads fixed image files for manual
 * checks.
 */
package gui.viewer3D;

import com.sun.j3d.utils.geometry.Sphere;

import fish.Channel;
import fish.FishObject;
import fish.Nucleus;
import fish.SmartFish3D;
import fish.Tools;

import ij.ImageJ;
import ij.ImagePlus;
import ij.measure.Calibration;
import ij.process.StackConverter;

import ij3d.Content;
import ij3d.Image3DUniverse;
import ij3d.ImageCanvas3D;

import java.awt.Color;
import java.util.Enumeration;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

import u759.utils.Pixel3D;

@SuppressWarnings("deprecation")
public class Nucleus3DViewer {

	/**
	 * Source of the channels, images, calibration and names for every view; set once in the
	 * constructor.
	 */
	private Nucleus nucleus;

	/**
	 * Transparency values passed to setTransparency for nucleus meshes and CT meshes; other
	 * channels keep the viewer default.
	 */
	public static final float 	NUCLEUS_TRANSPARENCY	= 0.8f,
			CT_TRANSPARENCY			= 0.7f;
	
	public Nucleus3DViewer(Nucleus nucleus){
		this.nucleus = nucleus;
	}

	/**
	 * Creates a new universe window on each call; channels whose segmented image is null are
	 * skipped.
	 */
	public void showSegmented3DReconstruction(){
		SmartFish3D.getImageJApplication();
		final 	Image3DUniverse univ = new Image3DUniverse();
		((ImageCanvas3D) univ.getCanvas()).getBG().setColor(new Color3f(Color.LIGHT_GRAY));
		univ.show();
		univ.getWindow().setTitle("Cell " + nucleus.getFishConfig().getName() + "/" + nucleus.getName());
		final Enumeration<String> enu = nucleus.getChannels().keys();
		while (enu.hasMoreElements()){
			final Channel channel =  nucleus.getChannels().get(enu.nextElement());
			final ImagePlus imp = channel.getSegmentedImagePlus();
			if (imp!=null){
				// The calibration sets the voxel size, so the mesh keeps the true proportions
				// between x, y and z.
				imp.setCalibration(nucleus.getFishConfig().getCalibration());
				final StackConverter stackConverter = new StackConverter(imp);
				// Converts the channel's stack in place to 8-bit gray before meshing.
				stackConverter.convertToGray8();
				final String lut = nucleus.getFishConfig().getChannelConf(channel.getIndex()).getLut();
				// Uses threshold 0 with all three color channels enabled, and the viewer's default
				// surface resampling factor for this image.
				final Content c = univ.addMesh(imp, new Color3f(Tools.String2Color(lut)), channel.getName(), 0, new boolean[] { true, true, true }, Content.getDefaultResamplingFactor(imp, Content.SURFACE));
				for (final FishObject object : channel.getObjects()){
				}
				// isNucleus is checked first, so a channel reporting both nucleus and CT gets 0.8.
				if (channel.isNucleus())
					c.setTransparency(NUCLEUS_TRANSPARENCY);
				else if (channel.isCT())
					c.setTransparency(CT_TRANSPARENCY);
				// Locks the mesh so it cannot be moved on its own.
				c.setLocked(true);
			}
		}
	}

	/**
	 * Shows the nucleus's raw stack, converted in place to RGB, as orthoslices; nothing is added
	 * when the nucleus has no image.
	 */
	public void showRaw3DReconstruction(){
		SmartFish3D.getImageJApplication();
		final 	Image3DUniverse univ = new Image3DUniverse();
		((ImageCanvas3D) univ.getCanvas()).getBG().setColor(new Color3f(Color.LIGHT_GRAY));
		univ.show();
		univ.getWindow().setTitle("Cell " + nucleus.getFishConfig().getName() +"/"+nucleus.getName() + "(raw images)");

		final ImagePlus imp = nucleus.getImagePlus();
		if (imp!=null){
			imp.setCalibration(nucleus.getFishConfig().getCalibration());
			final StackConverter stackConverter = new StackConverter(imp);
			stackConverter.convertToRGB();
			final Content c = univ.addOrthoslice(imp);
			c.setLocked(true);
		}
	}

	/**
	 * Builds the same markers as Nucleus3DView.getObjectContour: spheres of radius 0.1 at each
	 * contour pixel, sharing one material.
	 */
	public BranchGroup getObjectContour(FishObject fishObject, Color color){ 

		final BranchGroup objRoot = new BranchGroup();

		final Appearance ap = new Appearance();

		final Material material = new Material();
		material.setDiffuseColor(new Color3f(color));
		ap.setMaterial(material);

		for ( Pixel3D pixel3D : fishObject.getContours() ) {

			final Sphere sphere = new Sphere(0.1f, ap);

			// tranformGroup for adding a translation to a Sphere.
			final TransformGroup tg = new TransformGroup();

			final Transform3D transform = new Transform3D();
			final Vector3f vector = new Vector3f(pixel3D.getX(), pixel3D.getY(), pixel3D.getZ());
			transform.setTranslation(vector);
			tg.setTransform(transform);
			tg.addChild(sphere);

			objRoot.addChild(tg);
		}
		return objRoot; 
	}

	/**
	 * Places one sphere of radius 0.2 at the object's center, as in Nucleus3DView.
	 */
	public BranchGroup getObjectCenter(FishObject fishObject, Color color){ 

		final BranchGroup objRoot = new BranchGroup();

		//colored appearance for the sphere
		final Appearance ap = new Appearance();
		final Material material = new Material();
		material.setDiffuseColor(new Color3f(color));
		ap.setMaterial(material);

		final Sphere sphere = new Sphere(0.2f, ap);

		// tranformGroup for adding a translation to a Sphere.
		final TransformGroup tg = new TransformGroup();

		final Transform3D transform = new Transform3D();
		final Vector3f vector = new Vector3f(fishObject.getCenterX(), fishObject.getCenterY(), fishObject.getCenterZ());
		transform.setTranslation(vector);
		tg.setTransform(transform);
		tg.addChild(sphere);

		objRoot.addChild(tg);
		return objRoot; 
	}

	/**
	 * Multiplies seconds by 1000 to get the milliseconds for Thread.sleep; an interruption is
	 * printed and the method returns early.
	 */
	private static void sleep(int sec) {
		try {Thread.sleep(sec * 1000);}
		catch (InterruptedException e) {System.out.println(e.getMessage());}
	}

	//JUST FOR TESTING
	public static void main(String[] args) {

		// Manual check: shows ImageJ and an empty light-gray universe, then loads three stacks
		// from fixed paths.
		final ImageJ imageJ = SmartFish3D.getImageJApplication();
		imageJ.show();

		final Image3DUniverse univ = new Image3DUniverse();
		((ImageCanvas3D) univ.getCanvas()).getBG().setColor(new Color3f(Color.LIGHT_GRAY));
		univ.show();
		final ImagePlus imp1 = new ImagePlus("C:\\Users\\sampleuser\\Desktop\\A5_C5_01_(SSC3-IL1B)\\cell\\1\\Nucleus.tif");
		imp1.show();

		final Calibration calibration1 = new Calibration();
		// A pixel depth of 3 against a width and height of 1 makes each slice three times as thick
		// as a pixel is wide.
		calibration1.pixelWidth 	= 1.0d;
		calibration1.pixelHeight	= 1.0d;
		calibration1.pixelDepth     = 3.0d;//zeff
		imp1.setCalibration(calibration1);

		StackConverter stackConverter = new StackConverter(imp1);
		stackConverter.convertToGray8();

		final ImagePlus imp2 = new ImagePlus("C:\\Users\\sampleuser\\Desktop\\A5_C5_01_(SSC3-IL1B)\\cell\\1\\SSC3.tif");

		final Calibration calibration2 = new Calibration();
		calibration2.pixelWidth 	= 1.0d;
		calibration2.pixelHeight	= 1.0d;
		calibration2.pixelDepth     = 3.0d;//zeff
		imp2.setCalibration(calibration2);

		stackConverter = new StackConverter(imp2);
		stackConverter.convertToGray8();
		imp2.show();

		// Prints the default threshold and resampling factor the viewer would choose for this
		// stack.
		System.out.println(Content.getDefaultThreshold(imp2, Content.SURFACE));
		System.out.println(Content.getDefaultResamplingFactor(imp2, Content.SURFACE));

		// Only the second stack is added as a mesh, in red, with threshold 0.
		univ.addMesh(imp2, new Color3f(Color.RED), "test", 0, new boolean[] {true,true,true},
				Content.getDefaultResamplingFactor(imp2, Content.SURFACE));

		final ImagePlus imp3 = new ImagePlus("C:\\Users\\sampleuser\\Desktop\\A5_C5_01_(SSC3-IL1B)\\cell\\1\\IL1B.tif");
		imp3.show();

		final Calibration calibration3 = new Calibration();
		calibration3.pixelWidth 	= 1.0d;
		calibration3.pixelHeight	= 1.0d;
		calibration3.pixelDepth     = 3.0d;//zeff
		imp3.setCalibration(calibration3);

		stackConverter = new StackConverter(imp3);
		stackConverter.convertToGray8();
	}
}
