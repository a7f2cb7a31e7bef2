package u759.utils;

/**
 * Measures elapsed wall-clock time between start() and stop().
 */
public class Chrono
{
	private long t0, t1;
	private boolean running;

	public void start()
	{
		t0 = System.currentTimeMillis();
		running = true;
	}

	public void stop()
	{
		t1 = System.currentTimeMillis();
		running = false;
	}

	/**
	 * Elapsed milliseconds (up to now while still running).
	 */
	public long getDelay()
	{
		// While running, this counts up to the current time; before any start() t0 is 0, so the
		// result is the raw clock value.
		return (running ? System.currentTimeMillis() : t1) - t0;
	}

	/**
	 * Elapsed time as h:mm:ss.mmm.
	 */
	public String delayString()
	{
		long ms = getDelay();
		// Hours are not wrapped at 24. Example: 3723004 ms gives "1:02:03.004".
		return String.format("%d:%02d:%02d.%03d", ms / 3600000, (ms / 60000) % 60, (ms / 1000) % 60, ms % 1000);
	}
}
