package gui.quickhull3d;

/**
 * A 3D point vector
 */
public class Point3d extends Vector3d {

   /**
    * Creates an uninitialized 3D point.
    */
   public Point3d() {
   }

   /**
    * Creates a 3D point from the contents of a 3x1 vector.
    * 
    * @param v
    *           vector containing point data
    */
   public Point3d (Vector3d v) {
      // Copies the coordinates of v into this point, so later changes to v do not affect it.
      set (v);
   }

   /**
    * Creates a 3D point with coordinates (x, y, z)
    */
   public Point3d (double x, double y, double z) {
      set (x, y, z);
   }

}
