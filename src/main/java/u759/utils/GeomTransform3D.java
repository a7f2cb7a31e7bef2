package u759.utils;

/**
 * Rigid 3D transform p' = R p + t, stored as a 3x4 matrix. Built from a translation and three
 * rotation angles in degrees: R = Rz * Ry * Rx (rotation about X applied first). The rotation
 * centre is the origin; images apply it about their own centre.
 */
public class GeomTransform3D
{
	/** Row-major 3x4 matrix: rows (m0 m1 m2 | m3), (m4 m5 m6 | m7), (m8 m9 m10 | m11). */
	private final double[] m = new double[12];

	public GeomTransform3D()
	{
		reset();
	}

	/** From slots 0-5 of t: translation X, Y, Z, then rotations about X, Y, Z; slot 6 is ignored. */
	public GeomTransform3D(TabUtil t)
	{
		setTransform(t.getValue(0), t.getValue(1), t.getValue(2), t.getValue(3), t.getValue(4), t.getValue(5));
	}

	public GeomTransform3D(double tx, double ty, double tz, double rx, double ry, double rz)
	{
		setTransform(tx, ty, tz, rx, ry, rz);
	}

	public void reset()
	{
		java.util.Arrays.fill(m, 0);
		m[0] = m[5] = m[10] = 1;
	}

	public void setTranslation(double tx, double ty, double tz)
	{
		m[3] = tx;
		m[7] = ty;
		m[11] = tz;
	}

	public void setTransform(double tx, double ty, double tz, double rx, double ry, double rz)
	{
		double a = Math.toRadians(rx), b = Math.toRadians(ry), c = Math.toRadians(rz);
		double ca = Math.cos(a), sa = Math.sin(a), cb = Math.cos(b), sb = Math.sin(b), cc = Math.cos(c), sc = Math.sin(c);
		// This is the product Rz * Ry * Rx written out. The third row (m8..m10) has no rz term
		// because Rz leaves z unchanged.
		m[0] = cc * cb;
		m[1] = cc * sb * sa - sc * ca;
		m[2] = cc * sb * ca + sc * sa;
		m[4] = sc * cb;
		m[5] = sc * sb * sa + cc * ca;
		m[6] = sc * sb * ca - cc * sa;
		m[8] = -sb;
		m[9] = cb * sa;
		m[10] = cb * ca;
		setTranslation(tx, ty, tz);
	}

	public boolean isIdentity()
	{
		for (int i = 0; i < 12; i++)
		{
			double id = (i == 0 || i == 5 || i == 10) ? 1 : 0;
			// The tolerance lets rounding errors, such as those from composing a transform with
			// its inverse, still count as identity.
			if (Math.abs(m[i] - id) > 1e-9) return false;
		}
		return true;
	}

	/** Returns the inverse as a new transform: R^T, -R^T t. */
	public GeomTransform3D invert()
	{
		GeomTransform3D r = new GeomTransform3D();
		for (int i = 0; i < 3; i++)
		{
			// Transposing inverts the rotation only because it is orthonormal. That holds for
			// matrices built by setTransform or reset and for their products.
			for (int j = 0; j < 3; j++) r.m[4 * i + j] = m[4 * j + i];
		}
		for (int i = 0; i < 3; i++)
		{
			// -R^T t, computed from the rows of r that have already been transposed.
			r.m[4 * i + 3] = -(r.m[4 * i] * m[3] + r.m[4 * i + 1] * m[7] + r.m[4 * i + 2] * m[11]);
		}
		return r;
	}

	/** this := this o t (t is applied first); returns this. */
	public GeomTransform3D addTransform(GeomTransform3D t)
	{
		// A temporary array is needed because m is still being read while the product is built,
		// and t may be this object.
		double[] r = new double[12];
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < 4; j++)
			{
				// Only the translation column gets this object's own term, since the implied
				// fourth row is (0 0 0 1): t' = R1 t2 + t1.
				double s = (j == 3) ? m[4 * i + 3] : 0;
				for (int k = 0; k < 3; k++) s += m[4 * i + k] * t.m[4 * k + j];
				r[4 * i + j] = s;
			}
		}
		System.arraycopy(r, 0, m, 0, 12);
		return this;
	}

	public GeomTransform3D addTransform(TabUtil t)
	{
		return addTransform(new GeomTransform3D(t));
	}

	/** Writes the image of point (x,y,z) into out[0..2]. */
	public void apply(double x, double y, double z, double[] out)
	{
		out[0] = m[0] * x + m[1] * y + m[2] * z + m[3];
		out[1] = m[4] * x + m[5] * y + m[6] * z + m[7];
		out[2] = m[8] * x + m[9] * y + m[10] * z + m[11];
	}
}
