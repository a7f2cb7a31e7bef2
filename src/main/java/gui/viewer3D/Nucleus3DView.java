/*
 * Builds a Swing panel holding a Java 3D scene of one nucleus. For each channel it turns the
 * objects' Wavefront mesh text into translucent colored surfaces. For every channel whose name is
 * not "Nucleus", it also marks each object's contour pixels and center with small spheres. The
 * constructor gathers the meshes into a main group, measures that group's box with getBounds and
 * computeBounds, and wraps it in a transform that centers the box on the origin and scales each
 * axis to unit length. The sphere group is attached only after measuring. createUniverse must run
 * before the scene is added, because it sets the univ field, lights the view and installs mouse
 * orbiting.
 */
package gui.viewer3D;

import com.sun.j3d.loaders.IncorrectFormatException;
import com.sun.j3d.loaders.ParsingErrorException;
import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.objectfile.ObjectFile;
import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.geometry.Stripifier;
import com.sun.j3d.utils.universe.PlatformGeometry;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import fish.Channel;
import fish.FishObject;
import fish.Nucleus;
import fish.Tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.JPanel;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import u759.utils.Pixel3D;

public class Nucleus3DView extends JPanel  {
	

	/**
	 * Set by createUniverse and read at the end of the constructor; it is null until then.
	 */
	private SimpleUniverse univ = null;

	/**
	 * Builds the whole scene once. Channel order follows the key enumeration of the channel table,
	 * and each channel's color comes from its configured LUT string.
	 */
	public Nucleus3DView(Nucleus nucleus){

		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(700, 700));
		BranchGroup RootBranchGraph = new BranchGroup();
		// Region in which the black background is active: a sphere of radius 10 around the origin.
		BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0),10.0);
		// Set up the background
		Color3f bgColor = new Color3f( Color.BLACK );
		Background bgNode = new Background(bgColor);
		bgNode.setApplicationBounds(bounds);

		BranchGroup MainBranchGraph = new BranchGroup();

		BranchGroup PointsBranchGraph = new BranchGroup();

		Enumeration<String> enu = nucleus.getChannels().keys();
		while(enu.hasMoreElements()){
			// A fresh list per channel, so each mesh group holds only that channel's objects.
			final ArrayList<String> wavefrontDataArray = new ArrayList<String>();

			Channel channel =  nucleus.getChannels().get(enu.nextElement());
			for ( FishObject fishObject : channel.getObjects() ) {
				wavefrontDataArray.add(fishObject.getAliasWavefrontData());

				// Case-insensitive test: a channel named "NUCLEUS" or "nucleus" gets no spheres,
				// while every other channel gets contour and center markers for each object.
				if (!channel.getName().toUpperCase().equals("Nucleus".toUpperCase())){
					PointsBranchGraph.addChild(getObjectContour(fishObject,
							Tools.String2Color(nucleus.getFishConfig().getChannelConf(channel.getIndex()).getLut())));
					PointsBranchGraph.addChild(getObjectCenter(fishObject,
							Tools.String2Color(nucleus.getFishConfig().getChannelConf(channel.getIndex()).getLut())));
				}
			}
			// Meshes are added for the nucleus channel and for any channel where isCT reports
			// false, so a non-nucleus CT channel shows only its spheres.
			if (channel.getName().toUpperCase().equals("Nucleus".toUpperCase()) || !channel.isCT())
				MainBranchGraph.addChild(getChannelGroup(wavefrontDataArray, Tools.String2Color(nucleus.getFishConfig().getChannelConf(channel.getIndex()).getLut())));
		}


		// The background sits inside the measured group but is neither a Group nor a Shape3D, so
		// it leaves the bounds unchanged.
		MainBranchGraph.addChild(bgNode);

		// Measured before PointsBranchGraph is attached, so the spheres never widen the box used
		// for normalization.
		BoundingBox modelBounds = getBounds(MainBranchGraph);

		Point3d lower = new Point3d();
		modelBounds.getLower(lower);
		Point3d upper = new Point3d();
		modelBounds.getUpper(upper);

		Transform3D translation = new Transform3D();
		// Translates by minus the box center, since -lower - (upper-lower)/2 equals
		// -(lower+upper)/2; for example, x spanning 10 to 30 moves by -20.
		translation.setTranslation(new Vector3d(
				-lower.x - (upper.x-lower.x)/2.0,
				-lower.y - (upper.y-lower.y)/2.0,
				-lower.z - (upper.z-lower.z)/2.0));

		Transform3D modelTransform = new Transform3D();
		// Scales each axis by its inverse extent, so axes with different extents are stretched
		// unequally; an x extent of 20 gives a factor of 0.05.
		modelTransform.setScale(new Vector3d(
				1.0/(upper.x-lower.x),
				1.0/(upper.y-lower.y),
				1.0/(upper.z-lower.z)));
		// mul puts the translation on the right, so points are first centered and then scaled:
		// x=30 becomes (30-20)*0.05 = 0.5, and the box fills -0.5..0.5 on each axis.
		modelTransform.mul(translation);

		TransformGroup modelTransformGroup = new TransformGroup(modelTransform);

		modelTransformGroup.addChild(MainBranchGraph);
		// Attached after measuring, so the spheres get the same centering and scaling, and their
		// radii shrink with the model.
		MainBranchGraph.addChild(PointsBranchGraph);

		// Must come before univ.addBranchGraph, because this call creates univ.
		Canvas3D c = createUniverse();
		this.add(c, BorderLayout.CENTER);

		RootBranchGraph.addChild(modelTransformGroup);
		univ.addBranchGraph(RootBranchGraph);
		// Places the viewer on the +z axis at the nominal distance, so the unit-sized model around
		// the origin is in view.
		univ.getViewingPlatform().setNominalViewingTransform();
	}



	/**
	 * Creates the canvas and universe and stores the universe in univ. It attaches the lights and
	 * orbit control to the viewing platform rather than to the scene.
	 */
	private Canvas3D createUniverse() {
		// Get the preferred graphics configuration for the default screen
		final GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();

		// Create a Canvas3D using the preferred configuration
		final Canvas3D canvas3d = new Canvas3D( config );

		// Create simple universe with view branch
		univ = new SimpleUniverse( canvas3d );

		// This will move the ViewPlatform back a bit so the
		// objects in the scene can be viewed.
		ViewingPlatform viewingPlatform = univ.getViewingPlatform();
		// Lights held in platform geometry move with the viewer, so the lighting stays the same as
		// the model is orbited.
		PlatformGeometry pg = new PlatformGeometry();

		// Create a bounds for the lights and background
		Bounds bounds = new BoundingSphere( new Point3d( ), 500.0 );

		// Set up the ambient light
		Color3f ambientColor = new Color3f( Color.LIGHT_GRAY );

		AmbientLight ambientLightNode = new AmbientLight( ambientColor );
		ambientLightNode.setInfluencingBounds( bounds );
		pg.addChild(ambientLightNode);

		// Set up the directional lights
		Color3f light1Color = new Color3f( 1.0f, 1.0f, 0.9f );
		// Two directional lights point in opposite directions, so both sides of a surface receive
		// direct light.
		Vector3f light1Direction  = new Vector3f( 1.0f, 1.0f, 1.0f );
		Color3f light2Color = new Color3f( 1.0f, 1.0f, 1.0f );
		Vector3f light2Direction  = new Vector3f( -1.0f, -1.0f, -1.0f );

		DirectionalLight light1 = new DirectionalLight( light1Color, light1Direction );
		light1.setInfluencingBounds( bounds );
		pg.addChild(light1);

		DirectionalLight light2 = new DirectionalLight( light2Color, light2Direction );
		light2.setInfluencingBounds( bounds );
		pg.addChild(light2);

		viewingPlatform.setPlatformGeometry( pg );
		viewingPlatform.setNominalViewingTransform( );

		// Create the rotate behavior node
		OrbitBehavior orbit = new OrbitBehavior( canvas3d, OrbitBehavior.REVERSE_ALL );
		// The orbit behavior is active only while the view lies inside the 500-unit sphere, which
		// covers the unit-sized model.
		orbit.setSchedulingBounds(bounds);
		viewingPlatform.setViewPlatformBehavior( orbit );

		// Sets a minimum of 5 ms between frames, which caps rendering at about 200 frames per
		// second.
		univ.getViewer().getView().setMinimumFrameCycleTime( 5 );
		return canvas3d;
	}



	/**
	 * Parses each Wavefront OBJ string into its own subgraph with triangulated faces. Every shape
	 * in it gets a blended material that is 40% transparent, in the given diffuse color, with a
	 * separate Appearance per object.
	 */
	public BranchGroup getChannelGroup(final ArrayList<String> objectsData, Color color){ 

		final BranchGroup objRoot = new BranchGroup();
		for ( String objectData : objectsData ) {

			final StringReader stringReader = new StringReader(objectData);
			final ObjectFile f = new ObjectFile(ObjectFile.TRIANGULATE);
			Scene s = null;
			try {      
				// On a read, parse or format error, the error is printed and the process exits, so
				// the code below never runs with a null scene.
				s = f.load( stringReader );     
			} catch (FileNotFoundException e) {
				System.err.println(e);      
				System.exit(1);      
			} catch (ParsingErrorException e) {
				System.err.println(e);      
				System.exit(1);    
			} catch (IncorrectFormatException e) {
				System.err.println(e);
				System.exit(1);    
			}

			objRoot.addChild(s.getSceneGroup());

			final Appearance ap = new Appearance();
			final TransparencyAttributes t_attr = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.4f);
			ap.setTransparencyAttributes(t_attr);

			final Material material = new Material();
			material.setDiffuseColor(new Color3f(color));
			ap.setMaterial(material);
			// Every direct child of the loaded group is cast to Shape3D; any other node type there
			// raises ClassCastException.
			final Enumeration liste = s.getSceneGroup().getAllChildren();
			Shape3D shape3D = null;
			while (liste.hasMoreElements()){   
				shape3D = (Shape3D) liste.nextElement();   
				shape3D.setAppearance(ap);  
			}
		}
		return objRoot;
	}
	

	/**
	 * Builds one shape per object from its contour coordinates, with no Appearance set. The points
	 * are read as polygons, normals are generated from them, and the stripifier regroups the
	 * triangles before the final geometry is taken.
	 */
	public BranchGroup getChannelGroupFromContours(Channel channel, Color color){ 

		final BranchGroup objRoot = new BranchGroup();

		for ( FishObject fishObject : channel.getObjects() ) {
			// The contours are read as polygons, which the stripifier later turns into
			// strips.
			final GeometryInfo geometryInfo = new GeometryInfo(GeometryInfo.POLYGON_ARRAY); 

			geometryInfo.setCoordinates(fishObject.getPoint3fArrayContours());

			final NormalGenerator normalGenerator = new NormalGenerator(); 
			normalGenerator.generateNormals(geometryInfo);

			final Stripifier stripifier = new Stripifier(); 
			stripifier.stripify(geometryInfo);

			final GeometryArray result = geometryInfo.getGeometryArray();

			final Shape3D shape3D = new Shape3D();
			shape3D.setGeometry(result);

			objRoot.addChild(shape3D);
		}
		return objRoot;
	}

	/**
	 * Adds one sphere of radius 0.1 per contour pixel, each moved to that pixel's x, y, z through
	 * its own TransformGroup, with all spheres sharing one Appearance. An object with no contour
	 * pixels yields an empty group.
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
	 * Adds a single sphere of radius 0.2, twice the contour marker, at the object's center
	 * coordinates.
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
	 * Computes a bounding box for the given node.
	 */
	private BoundingBox getBounds( Node node ) {
		// Starts inverted, with lower at +infinity and upper at -infinity, so the min and max of
		// the first combine yield exactly that shape's box. If no Shape3D is found, the box stays
		// inverted.
		BoundingBox objectBounds = new BoundingBox(
				new Point3d( Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY ),
				new Point3d( Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY )
				);
		computeBounds( node, objectBounds );
		return objectBounds;
	}

	/**
	 * Helper method for getting the bounds of a branchgroup.
	 */
	private void computeBounds( Node node, BoundingBox bounds ) {
		// Walks the graph depth first, and only Shape3D leaves contribute. Their bounds are taken
		// in local coordinates, without applying any TransformGroup on the path.
		if ( node instanceof Group ) 
		{
			for ( final Enumeration enumeration = ((Group)node).getAllChildren();
					enumeration.hasMoreElements(); ) 
			{
				computeBounds( (Node) enumeration.nextElement(), bounds );
			}
		} 
		else if ( node instanceof Shape3D ) 
		{
			Bounds shapeBounds = ((Shape3D)node).getBounds();
			bounds.combine( shapeBounds );
		}
	}

	/**
	 * Returns this panel itself.
	 */
	public JPanel getDrawingPanel(){	
		return this;
	}
}
