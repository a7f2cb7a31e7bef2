/*
 * A vector with no setters; Object3D.distPixelBorder divides it by getLength and returns 0 when
 * that length is zero.
 */
package u759.utils;

/**
 * A 3D vector of doubles.
 */
public class Vector3D
{
	private double x, y, z;

	public Vector3D(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX()
	{
		return x;
	}

	public double getY()
	{
		return y;
	}

	public double getZ()
	{
		return z;
	}

	public double getLength()
	{
		return Math.sqrt(x * x + y * y + z * z);
	}
}
