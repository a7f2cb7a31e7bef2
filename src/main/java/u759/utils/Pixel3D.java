/*
 * Holds a mutable integer voxel position with a double value attached; Object3D stores its surface
 * voxels as these, with the source intensity as the value.
 */
package u759.utils;

import java.io.Serializable;

/**
 * A voxel position (integer x, y, z) carrying a value.
 */
public class Pixel3D implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int x, y, z;
	private double value;

	public Pixel3D(int x, int y, int z, double value)
	{
		setPixel(x, y, z, value);
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getZ()
	{
		return z;
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public void setZ(int z)
	{
		this.z = z;
	}

	public double getValue()
	{
		return value;
	}

	public void setPixel(int x, int y, int z, double value)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.value = value;
	}

	/**
	 * Euclidean distance in voxel units.
	 */
	public double dist(Pixel3D p)
	{
		// Only the coordinates count, so two pixels at the same place with different values are 0
		// apart; for example, (0,0,0) to (1,2,2) gives sqrt(1+4+4) = 3.
		double dx = x - p.x, dy = y - p.y, dz = z - p.z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
}
