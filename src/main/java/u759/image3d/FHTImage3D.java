package u759.image3d;

import u759.utils.Pixel3D;

/**
 * Cross-correlation of two volumes by a 3D radix-2 complex FFT (sizes padded to powers of two).
 * The peak is returned as the signed shift that moves the second image onto the first.
 */
public class FHTImage3D
{
	/** Peak of the cross-correlation over every shift. */
	public static Pixel3D getMaxCorrelation(RealImage3D a, RealImage3D b)
	{
		double inf = Double.POSITIVE_INFINITY;
		return getMaxCorrelation(a, b, inf, inf, inf);
	}

	/** Peak of the cross-correlation over the shifts inside the ellipsoid of radii rx, ry, rz. */
	public static Pixel3D getMaxCorrelation(RealImage3D a, RealImage3D b, int rx, int ry, int rz)
	{
		return getMaxCorrelation(a, b, (double) rx, (double) ry, (double) rz);
	}

	private static Pixel3D getMaxCorrelation(RealImage3D a, RealImage3D b, double rx, double ry, double rz)
	{
		// Each axis is padded to a power of two at least as large as both images, since fft1 only
		// handles power-of-two lengths.
		int nx = pow2(Math.max(a.getSizex(), b.getSizex()));
		int ny = pow2(Math.max(a.getSizey(), b.getSizey()));
		int nz = pow2(Math.max(a.getSizez(), b.getSizez()));
		int n = nx * ny * nz;
		double[] ar = fill(a, nx, ny, nz), ai = new double[n];
		double[] br = fill(b, nx, ny, nz), bi = new double[n];
		fft3(ar, ai, nx, ny, nz, -1);
		fft3(br, bi, nx, ny, nz, -1);
		// A * conj(B): its inverse is c(s) = sum_p a(p) b(p - s)
		for (int i = 0; i < n; i++)
		{
			double re = ar[i] * br[i] + ai[i] * bi[i];
			double im = ai[i] * br[i] - ar[i] * bi[i];
			ar[i] = re;
			ai[i] = im;
		}
		// The inverse is unscaled, hence the division by n below.
		fft3(ar, ai, nx, ny, nz, 1);
		// Shift (0,0,0) always passes the ellipsoid test, so a peak is always set.
		Pixel3D best = new Pixel3D(0, 0, 0, Double.NEGATIVE_INFINITY);
		for (int z = 0; z < nz; z++)
		{
			// The upper half of the indices wraps to negative shifts: with nz 8, z 4..7 become
			// -4..-1. With nz 1 the shift is always 0.
			int dz = z >= nz - nz / 2 ? z - nz : z;
			for (int y = 0; y < ny; y++)
			{
				int dy = y >= ny - ny / 2 ? y - ny : y;
				for (int x = 0; x < nx; x++)
				{
					int dx = x >= nx - nx / 2 ? x - nx : x;
					if (term(dx, rx) + term(dy, ry) + term(dz, rz) > 1) continue;
					double v = ar[x + nx * (y + ny * z)] / n;
					if (v > best.getValue()) best.setPixel(dx, dy, dz, v);
				}
			}
		}
		return best;
	}

	private static double term(int d, double r)
	{
		// A zero offset costs nothing. An infinite radius therefore allows every shift on that
		// axis, and a zero radius allows only 0.
		return d == 0 ? 0 : (double) d * d / (r * r);
	}

	private static int pow2(int n)
	{
		int p = 1;
		while (p < n) p *= 2;
		return p;
	}

	/** Mean-subtracted copy of img, zero-padded to nx*ny*nz. */
	private static double[] fill(RealImage3D img, int nx, int ny, int nz)
	{
		double[] r = new double[nx * ny * nz];
		double mean = 0;
		int sx = img.getSizex(), sy = img.getSizey(), sz = img.getSizez();
		for (int z = 0; z < sz; z++)
		{
			for (int y = 0; y < sy; y++)
			{
				for (int x = 0; x < sx; x++) mean += img.getPixel(x, y, z);
			}
		}
		// With the mean subtracted, the zero padding sits at the mean level of the data.
		mean /= (double) sx * sy * sz;
		for (int z = 0; z < sz; z++)
		{
			for (int y = 0; y < sy; y++)
			{
				for (int x = 0; x < sx; x++) r[x + nx * (y + ny * z)] = img.getPixel(x, y, z) - mean;
			}
		}
		return r;
	}

	/** Unscaled in-place 3D FFT; sign -1 forward, +1 inverse. */
	private static void fft3(double[] re, double[] im, int nx, int ny, int nz, int sign)
	{
		int[] len = {nx, ny, nz};
		int[] stride = {1, nx, nx * ny};
		for (int axis = 0; axis < 3; axis++)
		{
			int l = len[axis], st = stride[axis];
			// A line of length 1 is its own transform.
			if (l < 2) continue;
			double[] lr = new double[l], li = new double[l];
			for (int start = 0; start < re.length; start++)
			{
				// Only indices whose coordinate on this axis is 0 start a line. For y (st = nx)
				// those are the ones with y = 0, giving nx*nz lines of ny values.
				if ((start / st) % l != 0) continue;
				for (int k = 0; k < l; k++)
				{
					lr[k] = re[start + k * st];
					li[k] = im[start + k * st];
				}
				fft1(lr, li, sign);
				for (int k = 0; k < l; k++)
				{
					re[start + k * st] = lr[k];
					im[start + k * st] = li[k];
				}
			}
		}
	}

	/** Iterative radix-2 FFT of a power-of-two length line. */
	private static void fft1(double[] re, double[] im, int sign)
	{
		int n = re.length;
		// Bit-reversal reordering: j runs over the bit-reversed i, and each pair is swapped once,
		// when i < j.
		for (int i = 1, j = 0; i < n; i++)
		{
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1) j ^= bit;
			j ^= bit;
			if (i < j)
			{
				double t = re[i];
				re[i] = re[j];
				re[j] = t;
				t = im[i];
				im[i] = im[j];
				im[j] = t;
			}
		}
		for (int size = 2; size <= n; size *= 2)
		{
			// Butterfly stages of doubling size. (cr, ci) steps through the twiddle factors by
			// repeated multiplication with (wr, wi).
			double ang = sign * 2 * Math.PI / size;
			double wr = Math.cos(ang), wi = Math.sin(ang);
			for (int s = 0; s < n; s += size)
			{
				double cr = 1, ci = 0;
				for (int k = 0; k < size / 2; k++)
				{
					int p = s + k, q = p + size / 2;
					double tr = re[q] * cr - im[q] * ci, ti = re[q] * ci + im[q] * cr;
					re[q] = re[p] - tr;
					im[q] = im[p] - ti;
					re[p] += tr;
					im[p] += ti;
					double ncr = cr * wr - ci * wi;
					ci = cr * wi + ci * wr;
					cr = ncr;
				}
			}
		}
	}
}
