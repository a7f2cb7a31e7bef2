package u759.utils;

import java.util.Arrays;
import java.util.Random;

/**
 * A growable array of floats with a logical size: used as a histogram (index = grey value), as a
 * line profile and as a small vector of parameters. Statistics use the first getSize() values.
 */
public class TabUtil
{
	private float[] values;
	private int size;

	/**
	 * n zeros.
	 */
	public TabUtil(int n)
	{
		// The array holds at least one element, so the doubling in ensureCapacity always grows it.
		// A negative n gives size 0.
		values = new float[Math.max(n, 1)];
		size = Math.max(n, 0);
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Sets the logical size, growing the array (with zeros) when needed.
	 */
	public void setSize(int n)
	{
		ensureCapacity(n);
		size = Math.max(n, 0);
	}

	private void ensureCapacity(int n)
	{
		if (n > values.length)
		{
			// Doubling keeps a run of putValue calls with rising indices from copying the array
			// each time.
			values = Arrays.copyOf(values, Math.max(n, 2 * values.length));
		}
	}

	/**
	 * Value at i, 0 outside the array.
	 */
	public float getValue(int i)
	{
		// Indices between size and the array length return whatever values remain there after
		// setSize shrinks the size.
		return (i >= 0 && i < values.length) ? values[i] : 0f;
	}

	/**
	 * Writes v at i; the array and the logical size grow to include i.
	 */
	public void putValue(int i, float v)
	{
		// A negative i skips growth and then throws ArrayIndexOutOfBoundsException.
		ensureCapacity(i + 1);
		values[i] = v;
		size = Math.max(size, i + 1);
	}

	/**
	 * Adds v to the value at i.
	 */
	public void addValue(int i, float v)
	{
		putValue(i, getValue(i) + v);
	}

	/**
	 * Copies all values and the size of t into this object.
	 */
	public void putValues(TabUtil t)
	{
		// The copy keeps later writes to either object from reaching the other.
		values = Arrays.copyOf(t.values, t.values.length);
		size = t.size;
	}

	public double getMean()
	{
		if (size == 0)
		{
			return 0;
		}
		double s = 0;
		for (int i = 0; i < size; i++)
		{
			s += values[i];
		}
		return s / size;
	}

	/**
	 * Sample standard deviation (n-1) of the first size values, 0 when size < 2.
	 */
	public double getSigma()
	{
		if (size < 2)
		{
			return 0;
		}
		double m = getMean();
		double s = 0;
		for (int i = 0; i < size; i++)
		{
			s += (values[i] - m) * (values[i] - m);
		}
		return Math.sqrt(s / (size - 1));
	}

	/**
	 * Seen as a histogram: the smallest index whose cumulative sum reaches p times the total.
	 */
	public int indexOfSumPercent(double p)
	{
		double total = 0;
		for (int i = 0; i < size; i++)
		{
			total += values[i];
		}
		double cum = 0;
		for (int i = 0; i < size; i++)
		{
			cum += values[i];
			// Example: {1, 1, 2} with p = 0.5 gives a total of 4; the cumulative sum reaches 2 at
			// index 1. An all-zero histogram gives 0.
			if (cum >= p * total)
			{
				return i;
			}
		}
		return Math.max(size - 1, 0);
	}

	/**
	 * Seen as a histogram: automatic threshold by iterative intermeans (IsoData), T = (mean of the
	 * indices <= T + mean of the indices > T) / 2, starting from the histogram mean.
	 */
	public int moyenneIntermediaire()
	{
		double t = 0, total = 0;
		for (int i = 0; i < size; i++)
		{
			t += (double) i * values[i];
			total += values[i];
		}
		if (total == 0)
		{
			return 0;
		}
		t /= total;
		for (int it = 0; it < 1000; it++)
		{
			double s1 = 0, n1 = 0, s2 = 0, n2 = 0;
			for (int i = 0; i < size; i++)
			{
				// Indices are compared with the real-valued t, so T need not be a whole grey
				// level.
				if (i <= t)
				{
					s1 += (double) i * values[i];
					n1 += values[i];
				}
				else
				{
					s2 += (double) i * values[i];
					n2 += values[i];
				}
			}
			// An empty side uses t itself, so the new T stays finite.
			double m1 = (n1 > 0) ? s1 / n1 : t;
			double m2 = (n2 > 0) ? s2 / n2 : t;
			double nt = (m1 + m2) / 2;
			// Iteration stops when T moves less than half a grey level, or after 1000 rounds.
			if (Math.abs(nt - t) < 0.5)
			{
				t = nt;
				break;
			}
			t = nt;
		}
		return (int) Math.round(t);
	}

	/**
	 * Shuffles the first size values randomly.
	 */
	public void melange()
	{
		Random r = new Random();
		// A Fisher-Yates shuffle over the first size values. A new Random on each call makes the
		// order differ between runs.
		for (int i = size - 1; i > 0; i--)
		{
			int j = r.nextInt(i + 1);
			float tmp = values[i];
			values[i] = values[j];
			values[j] = tmp;
		}
	}
}
