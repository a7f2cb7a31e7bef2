package u759.tomo;

import java.util.HashMap;

/**
 * Cache of correlation scores per rotation triple (degrees), keyed on a 1e-3 degree grid.
 */
public class StockAngle
{
	private final HashMap<String, Float> corr = new HashMap<String, Float>();

	private static String key(float rx, float ry, float rz)
	{
		// Rounding to thousandths of a degree gives 10.0001 and 10.0004 the same key "10000,...",
		// so nearly equal float angles share one entry.
		return Math.round(rx * 1000.0) + "," + Math.round(ry * 1000.0) + "," + Math.round(rz * 1000.0);
	}

	public void addAngle(float rx, float ry, float rz, float c)
	{
		corr.put(key(rx, ry, rz), c);
	}

	/** Returns the stored score, or Float.NaN when this triple is unknown. */
	public float getCorr4Angle(float rx, float ry, float rz)
	{
		Float c = corr.get(key(rx, ry, rz));
		return c == null ? Float.NaN : c;
	}
}
