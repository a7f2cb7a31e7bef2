/*
 * Holds the program's user preferences in two layers and announces changes to the global ones.
 * Global values such as resolutions, object center type, channel count, database fields and the
 * native-filter flag each have a setter that stores the value and fires a property change event
 * only when it differs, so listeners registered by property name can react; the path, SQL source
 * and recent-file values change without events. Per-channel settings live in a table keyed by
 * channel index: setters create an entry on first use, and getters read that entry or fall back to
 * one shared set of defaults when none exists. Subclasses supply the four write methods that
 * persist each group.
 */
package fish;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;

public abstract class UserPreferences {
	/**
	 * Dispatches every change event fired by the setters; it is created in the constructor with
	 * this object as the event source.
	 */
	private PropertyChangeSupport propertyChangeSupport;

	/**
	 * Recently opened paths, sized by FishConfig.RECENT_MAX_NUMBER; slots start null and are
	 * filled through setRecent.
	 */
	private String[] recents;
	
	private String lastDirPath;

	private String sqlSource;

	private boolean connectedToDatabase = false;

	private boolean jniFiltersActivated = false;

	private String dbConnectionString = "";

	private String dbUserName = "";

	private String dbPassword = "";

	/**
	 * Starts at 0 until setNbChannels is called.
	 */
	private int nbChannels;

	/**
	 * The xy and z resolutions start null until their setters are called.
	 */
	private Double xyResolution;

	private Double zResolution;

	private FishConfig.ObjectCenterType objectCenterType;

	private DefaultUserPreferences defaultUserPreferences;

	/**
	 * Per-channel settings keyed by channel index. The constructor does not create this table, so
	 * a subclass must assign it before any per-channel getter or setter runs, or those calls throw
	 * NullPointerException.
	 */
	protected Hashtable<Integer, FishConfPlus> channelConf;

	/**
	 * Persistence hooks for subclasses, one per settings group; each may fail with
	 * RecorderException.
	 */
	public abstract void writeChannelsSettings() throws RecorderException;

	public abstract void writeDatabaseSettings() throws RecorderException;

	public abstract void writePathSettings() throws RecorderException;

	public abstract void writeJniSettings() throws RecorderException;

	public UserPreferences() {
		propertyChangeSupport = new PropertyChangeSupport(this);
		defaultUserPreferences = new DefaultUserPreferences();
		
		// Every slot starts null; getLastRecentPath needs each slot it walks to be filled, with an
		// empty string marking unused ones.
		recents = new String[FishConfig.RECENT_MAX_NUMBER];
	}

	// **********************GETTER AND SETTER*****************************

	/**
	 * @return the xyResolution
	 */
	public Double getXYResolution() {
		return xyResolution;
	}

	/**
	 * @param newXYResolution
	 *            the xyResolution to set
	 */
	public void setXYResolution(Double newXYResolution) {
		if (xyResolution != newXYResolution) {
			Double oldXYResolution = xyResolution;
			xyResolution = newXYResolution;
			// Listeners must register under the name newXYResolution to receive this event.
			propertyChangeSupport.firePropertyChange("newXYResolution",
					oldXYResolution, newXYResolution);
		}
	}

	/**
	 * @return the zResolution
	 */
	public Double getZResolution() {
		return zResolution;
	}

	/**
	 * @param newZResolution
	 *            the zResolution to set
	 */
	public void setZResolution(Double newZResolution) {
		if (zResolution != newZResolution) {
			Double oldZResolution = zResolution;
			zResolution = newZResolution;
			// Listeners must register under the name newZResolution to receive this event.
			propertyChangeSupport.firePropertyChange("newZResolution",
					oldZResolution, newZResolution);
		}
	}

	/**
	 * @return the objectCenterType
	 */
	public FishConfig.ObjectCenterType getObjectCenterType() {
		return objectCenterType;
	}

	/**
	 * @param newObjectCenterType
	 *            the objectCenterType to set
	 */
	public void setObjectCenterType(String newObjectCenterType) {
		// The current value is compared with the new string by its text.
		boolean setValue = false;
		// A null argument throws NullPointerException on either branch, since the text comparison
		// or the CENTROID check dereferences it.
		if (objectCenterType == null)
			setValue = true;
		else if (!objectCenterType.toString().equals(newObjectCenterType))
			setValue = true;
		else
			setValue = false;
		if (setValue) {
			FishConfig.ObjectCenterType oldObjectCenterType = objectCenterType;
			// Any text other than the CENTROID constant's name selects MASS_CENTER. For example,
			// with MASS_CENTER current and input "xyz", the text differs, MASS_CENTER is stored
			// again, and PropertyChangeSupport sends no event because the old and new values are
			// equal.
			if (newObjectCenterType
					.equals(FishConfig.ObjectCenterType.CENTROID.toString()))
				objectCenterType = FishConfig.ObjectCenterType.CENTROID;
			else
				objectCenterType = FishConfig.ObjectCenterType.MASS_CENTER;
			// Both values of the event are enum constants.
			propertyChangeSupport.firePropertyChange("newObjectCenterType",
					oldObjectCenterType, objectCenterType);
		}
	}

	/**
	 * @return the nbChannels
	 */
	public int getNbChannels() {
		return nbChannels;
	}

	/**
	 * @param newNbChannels
	 *            the nbChannels to set
	 */
	public void setNbChannels(int newNbChannels) {
		if (nbChannels != newNbChannels) {
			int oldNbChannels = nbChannels;
			nbChannels = newNbChannels;
			// The counts are boxed to Integer and sent under the name newNbChannels.
			propertyChangeSupport.firePropertyChange("newNbChannels",
					oldNbChannels, newNbChannels);
		}
	}

	public boolean connectedToDatabase() {
		return connectedToDatabase;
	}

	public void setConnectedToDatabase(boolean connectedToDatabase) {
		if (this.connectedToDatabase != connectedToDatabase) {
			this.connectedToDatabase = connectedToDatabase;
			// The field has just changed, so the negation of the new value is the old one.
			propertyChangeSupport.firePropertyChange("connectedToDatabase",
					!connectedToDatabase, connectedToDatabase);
		}
	}

	public boolean isJniFiltersActivated() {
		return jniFiltersActivated;
	}

	public void setJniFiltersActivated(boolean activated) {
		if (jniFiltersActivated != activated) {
			jniFiltersActivated = activated;
			// jniFiltersActivated already holds the new value here, so its negation is the old
			// value.
			propertyChangeSupport.firePropertyChange("jniFiltersActivated",
					!jniFiltersActivated, jniFiltersActivated);
		}
	}

	/**
	 * @return the dbConnectionString
	 */
	public String getDbConnectionString() {
		return dbConnectionString;
	}

	/**
	 * @param newDbConnectionString
	 *            the dbConnectionString to set
	 */
	public void setDbConnectionString(String newDbConnectionString) {
		// The current value is dereferenced, so it must stay non-null; it starts as an empty
		// string, and storing null would make the next call throw NullPointerException. The user
		// name and password setters follow the same rule.
		if (!dbConnectionString.equals(newDbConnectionString)) {
			String oldDbConnectionString = dbConnectionString;
			dbConnectionString = newDbConnectionString;
			propertyChangeSupport.firePropertyChange("newDbConnectionString",
					oldDbConnectionString, newDbConnectionString);
		}
	}

	/**
	 * @return the dbUserName
	 */
	public String getDbUserName() {
		return dbUserName;
	}

	/**
	 * @param newDbUserName
	 *            the dbUserName to set
	 */
	public void setDbUserName(String newDbUserName) {
		if (!dbUserName.equals(newDbUserName)) {
			String oldDbUserName = dbUserName;
			dbUserName = newDbUserName;
			propertyChangeSupport.firePropertyChange("newDbUserName",
					oldDbUserName, newDbUserName);
		}
	}

	/**
	 * @return the dbPassword
	 */
	public String getDbPassword() {
		return dbPassword;
	}

	/**
	 * @param newDbPassword
	 *            the dbPassword to set
	 */
	public void setDbPassword(String newDbPassword) {
		if (!dbPassword.equals(newDbPassword)) {
			String oldDbPassword = dbPassword;
			dbPassword = newDbPassword;
			propertyChangeSupport.firePropertyChange("newDbPassword",
					oldDbPassword, newDbPassword);
		}
	}

	/**
	 * Adds property change listener on a given property
	 * 
	 * @param property
	 *            property to bind the observer to
	 * @param listener
	 *            the listener to add
	 */
	public void addPropertyChangeListener(String property,
			PropertyChangeListener listener) {
		// Only events whose name matches property reach the listener; most setters use names
		// prefixed with new, while connectedToDatabase and jniFiltersActivated use their plain
		// names.
		propertyChangeSupport.addPropertyChangeListener(property, listener);
	}

	/**
	 * Removes a listener from the listener list of this observed object
	 * 
	 * @param property
	 *            property to bind the observer to
	 * @param listener
	 *            the listener to remove
	 */
	public void removePropertyChangeListener(String property,
			PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(property, listener);
	}

	public void setSnr1(int j, double snr1) {
		// Creates the channel's entry on first use, so setting any one field makes every getter
		// for that channel read from the entry instead of the shared defaults. The autoboxed
		// lookup key equals the Integer stored here, so the entry is found again.
		if (!channelConf.containsKey(j))
			channelConf.put(new Integer(j), new FishConfPlus());
		channelConf.get(j).setSNR1(snr1);
	}

	public void setSnr2(int j, double snr2) {
		if (!channelConf.containsKey(j))
			channelConf.put(new Integer(j), new FishConfPlus());
		channelConf.get(j).setSNR2(snr2);
	}

	public void setNbObjMax(int j, int nbObjMax) {
		if (!channelConf.containsKey(j))
			channelConf.put(new Integer(j), new FishConfPlus());
		channelConf.get(j).setNbObjMax(nbObjMax);
	}

	public void setVolMin(int j, double volMin) {
		if (!channelConf.containsKey(j))
			channelConf.put(new Integer(j), new FishConfPlus());
		channelConf.get(j).setVolMin(volMin);
	}

	public void setVolMax(int j, double volMax) {
		if (!channelConf.containsKey(j))
			channelConf.put(new Integer(j), new FishConfPlus());
		channelConf.get(j).setVolMax(volMax);
	}

	public void setVol2(int j, double vol2) {
		if (!channelConf.containsKey(j))
			channelConf.put(new Integer(j), new FishConfPlus());
		channelConf.get(j).setVol2(vol2);
	}

	public void setDist(int j, double dist) {
		if (!channelConf.containsKey(j))
			channelConf.put(new Integer(j), new FishConfPlus());
		channelConf.get(j).setDist(dist);
	}

	public void setFillHoles(int j, boolean fillHoles) {
		if (!channelConf.containsKey(j))
			channelConf.put(new Integer(j), new FishConfPlus());
		channelConf.get(j).setFillHoles(fillHoles);
	}

	public void setLut(int j, String lut) {
		if (!channelConf.containsKey(j))
			channelConf.put(new Integer(j), new FishConfPlus());
		channelConf.get(j).setLut(lut);
	}

	public void setSkipMedian3D(int j, boolean skipMedian3D) {
		if (!channelConf.containsKey(j))
			channelConf.put(new Integer(j), new FishConfPlus());
		channelConf.get(j).setSkipMedian3D(skipMedian3D);
	}

	public void setSkipTopHat3D(int j, boolean skipTopHat3D) {
		if (!channelConf.containsKey(j))
			channelConf.put(new Integer(j), new FishConfPlus());
		channelConf.get(j).setSkipTopHat3D(skipTopHat3D);
	}

	public void setName(int j, String name) {
		if (!channelConf.containsKey(j))
			channelConf.put(new Integer(j), new FishConfPlus());
		channelConf.get(j).setName(name);
	}

	public void setMorphoMath(int j, boolean morphoMath) {
		if (!channelConf.containsKey(j))
			channelConf.put(new Integer(j), new FishConfPlus());
		channelConf.get(j).setMorphoMath(morphoMath);
	}

	public double getSnr1(int j) {
		// A channel with no entry reads the shared default, so all such channels get the same
		// value until one of their setters is called.
		if (channelConf.containsKey(j))
			return channelConf.get(j).getSNR1();
		else
			return defaultUserPreferences.getSnr1();
	}

	public double getSnr2(int j) {
		if (channelConf.containsKey(j))
			return channelConf.get(j).getSNR2();
		else
			return defaultUserPreferences.getSnr2();
	}

	public int getNbObjMax(int j) {
		if (channelConf.containsKey(j))
			return channelConf.get(j).getNbObjMax();
		else
			return defaultUserPreferences.getNbObjMax();
	}

	public double getVolMin(int j) {
		if (channelConf.containsKey(j))
			return channelConf.get(j).getVolMin();
		else
			return defaultUserPreferences.getVolMin();
	}

	public double getVolMax(int j) {
		if (channelConf.containsKey(j))
			return channelConf.get(j).getVolMax();
		else
			return defaultUserPreferences.getVolMax();
	}

	public double getVol2(int j) {
		if (channelConf.containsKey(j))
			return channelConf.get(j).getVol2();
		else
			return defaultUserPreferences.getVol2();
	}

	public double getDist(int j) {
		if (channelConf.containsKey(j))
			return channelConf.get(j).getDist();
		else
			return defaultUserPreferences.getDist();
	}

	public boolean isFillHoles(int j) {
		if (channelConf.containsKey(j))
			return channelConf.get(j).getFillHoles();
		else
			return defaultUserPreferences.isFillHoles();
	}

	public String getLut(int j) {
		if (channelConf.containsKey(j))
			return channelConf.get(j).getLut();
		else
			return defaultUserPreferences.getLut();
	}

	public boolean isSkipMedian3D(int j) {
		if (channelConf.containsKey(j))
			return channelConf.get(j).isSkipMedian3D();
		else
			return defaultUserPreferences.isSkipMedian3D();
	}

	public boolean isSkipTopHat3D(int j) {
		if (channelConf.containsKey(j))
			return channelConf.get(j).isSkipTopHat3D();
		else
			return defaultUserPreferences.isSkipTopHat3D();
	}

	public String getName(int j) {
		// Without an entry the default name gets the index appended, so channel 2 gets the default
		// name followed by 2, keeping channel names distinct.
		if (channelConf.containsKey(j))
			return channelConf.get(j).getName();
		else
			return defaultUserPreferences.getName() + j;
	}

	public boolean isMorphoMath(int j) {
		if (channelConf.containsKey(j))
			return channelConf.get(j).getMorphoMath();
		else
			return defaultUserPreferences.isMorphoMath();
	}

	public boolean isMeasureFeret(int j) {
		// Read like the other per-channel fields, falling back to the default when the channel has
		// no entry.
		if (channelConf.containsKey(j))
			return channelConf.get(j).isMeasureFeret();
		else
			return defaultUserPreferences.isMeasureFeret();
	}

	public void setMeasureFeret(int j, boolean value) {
		if (!channelConf.containsKey(j))
			channelConf.put(new Integer(j), new FishConfPlus());
		channelConf.get(j).setMeasureFeret(value);
	}

	public void setOtherChannelConstraint(int j,
			OtherChannelConstraint otherChannelConstraint) {
		if (!channelConf.containsKey(j))
			channelConf.put(new Integer(j), new FishConfPlus());
		channelConf.get(j).setOtherChannelConstraint(otherChannelConstraint);
	}

	public OtherChannelConstraint getOtherChannelConstraint(int j) {
		// Falls back to the default constraint when the channel has no entry.
		if (channelConf.containsKey(j))
			return channelConf.get(j).getOtherChannelConstraint();
		else
			return defaultUserPreferences.getOtherChannelConstraint();
	}

	/**
	 * @return the lastDirPath
	 */
	public String getLastDirPath() {
		return lastDirPath;
	}

	public String getRecent(int index) {
		// index must lie from 0 to RECENT_MAX_NUMBER minus 1, or ArrayIndexOutOfBoundsException is
		// thrown.
		return recents[index];
	}
	
	public String getLastRecentPath() {
		String lastRecent = "";
		int i;
		// Walks the slots in order and stops at the first empty string, keeping the entry just
		// before it. For example, with slots "a", "b", "" the loop ends at index 2 and returns
		// "b"; if the first slot is empty the result is the empty string. A null slot reached
		// before an empty one throws NullPointerException.
		for (i = 0; i < FishConfig.RECENT_MAX_NUMBER && !getRecent(i).equals(""); i++) {
			lastRecent = getRecent(i);
		}
		return lastRecent;
	}
	
	/**
	 * @param lastDirPath
	 *            the lastDirPath to set
	 */
	public void setLastDirPath(String lastDirPath) {
		// No event is fired, so listeners are not told of path changes.
		this.lastDirPath = lastDirPath;
	}

	/**
	 * @return the sqlSource
	 */
	public String getSqlSource() {
		return sqlSource;
	}

	/**
	 * @param sqlSource
	 *            the sqlSource to set
	 */
	public void setSqlSource(String sqlSource) {
		this.sqlSource = sqlSource;
	}
	
	public void setRecent(String lastOpenedField, int index) {
		// Overwrites one slot without shifting the others, so the caller decides the order of the
		// recent entries.
		recents[index] = lastOpenedField;
	}

	/**
	 * @return the recentList
	 */
	public String[] getRecentList() {
		// Returns the internal array, so writes to it change these preferences directly.
		return recents;
	}

}
