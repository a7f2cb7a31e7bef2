package gui.modalProgressDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Progress of a task run on a worker thread: a status text and a current step out of a total.
 * The task is finished once current reaches total. Listeners are told of every change on the
 * calling thread; {@link ProgressUtil} uses this to drive a modal dialog.
 */
public class ProgressMonitor
{
	private final int total;
	private final boolean indeterminate;
	private final int milliSecondsToWait;
	/**
	 * These fields are written by the worker and read on the event thread by the dialog driver.
	 */
	private volatile int current = 0;
	private volatile String status = "";
	private volatile boolean started = false;
	/**
	 * Copy-on-write lets a listener be added while another thread is iterating in fireChange.
	 */
	private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

	public ProgressMonitor(int total, boolean indeterminate, int milliSecondsToWait)
	{
		this.total = total;
		this.indeterminate = indeterminate;
		this.milliSecondsToWait = milliSecondsToWait;
	}

	/**
	 * Starts the task with the given status text.
	 */
	public void start(String status)
	{
		this.status = status;
		// The status is written before the volatile flag, so a reader that sees started also sees
		// this text.
		started = true;
		fireChange();
	}

	/**
	 * Sets the current step; a null status keeps the previous text.
	 */
	public void setCurrent(String status, int current)
	{
		if (status != null)
		{
			this.status = status;
		}
		// Nothing bounds current; any value at or above total counts as finished.
		this.current = current;
		fireChange();
	}

	public int getCurrent()
	{
		return current;
	}

	public int getTotal()
	{
		return total;
	}

	public String getStatus()
	{
		return status;
	}

	public boolean isStarted()
	{
		return started;
	}

	public boolean isIndeterminate()
	{
		return indeterminate;
	}

	public int getMilliSecondsToWait()
	{
		return milliSecondsToWait;
	}

	public void addChangeListener(ChangeListener listener)
	{
		listeners.add(listener);
	}

	private void fireChange()
	{
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : listeners)
		{
			// Listeners run on the worker thread, so a slow listener holds up the task.
			listener.stateChanged(event);
		}
	}
}
