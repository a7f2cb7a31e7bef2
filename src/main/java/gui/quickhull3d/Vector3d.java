package gui.quickhull3d;

/**
 * A plain 3D vector with public coordinates, the base of {@link Point3d}.
 */
public class Vector3d {
   /**
    * The coordinates are public and mutable; callers share the object, not a copy.
    */
   public double x;
   public double y;
   public double z;

   /**
    * Creates a zero vector.
    */
   public Vector3d() {
   }

   /**
    * Copies the coordinates of v into this vector.
    */
   public void set(Vector3d v) {
      set(v.x, v.y, v.z);
   }

   /**
    * Sets the coordinates of this vector.
    */
   public void set(double x, double y, double z) {
      // No check is made: NaN and infinite values are stored as given.
      this.x = x;
      this.y = y;
      this.z = z;
   }
}
