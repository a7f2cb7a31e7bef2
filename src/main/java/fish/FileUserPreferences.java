/*
 * Loads user settings from the per-user Java Preferences node of this package, falling back key by
 * key to the values of a DefaultUserPreferences instance, and writes them back through four write
 * methods grouped by topic. The constructor fills the inherited general, per-channel, database,
 * JNI and path settings, builds one FishConfPlus per channel index, and loads an SQL script
 * resource from the jar. Channel keys are "channel" plus index plus a field suffix, and the
 * constructor and writeChannelsSettings must use the same key strings for a value to survive a
 * restart. Only writeChannelsSettings calls sync and reports a store failure as RecorderException.
 */
package fish;

import java.util.Hashtable;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import tools.FileUtility;

/**
 * user preferences stored in Java user preferences
 * 
 * Contains iterations on preference subsets
 */
public class FileUserPreferences extends UserPreferences {

	//default (hard coded) user preferences
	private DefaultUserPreferences defaultUserPreferences = new DefaultUserPreferences();
	/**
	 * read preferences from persistent store and load default user preference settings from hard coded preferences
	 *
	 */
	public FileUserPreferences() {
		// read user preferences
		Preferences preferences = getPreferences();

		// read general s computation parameters
		setXYResolution(preferences.getDouble("XYResolution", defaultUserPreferences.getXYResolution()));
		setZResolution(preferences.getDouble("ZResolution", defaultUserPreferences.getZResolution()));
		// The channel count must be set before the channel loop below, because getNbChannels
		// bounds it; a stored count of zero builds an empty channel map.
		setNbChannels(preferences.getInt("NbChannels", defaultUserPreferences.getNbChannels()));
		// Stored as the toString of the center type in writeChannelsSettings and read back here as
		// a plain string.
		setObjectCenterType(preferences.get("ObjectCenterType", defaultUserPreferences.getObjectCenterType()));

		// reads channel settings
		channelConf = new Hashtable<Integer, FishConfPlus>(getNbChannels());
		// Each field of channel i lives under its own key, e.g. channel 2's first threshold is
		// "channel2_snr1"; a missing key takes the hard coded default, and a missing name becomes
		// the default name followed by the index, such as the default name plus "0" for channel 0.
		for (int i = 0; i < getNbChannels(); i++) {
			FishConfPlus fishConfPlus = new FishConfPlus();
			fishConfPlus.setName(preferences.get("channel" + i + "_name", defaultUserPreferences.getName() + i));
			fishConfPlus.setLut(preferences.get("channel" + i + "_lut", defaultUserPreferences.getLut()));
			fishConfPlus.setSNR1(preferences.getDouble("channel" + i + "_snr1", defaultUserPreferences.getSnr1()));
			fishConfPlus.setSNR2(preferences.getDouble("channel" + i + "_snr2", defaultUserPreferences.getSnr2()));
			fishConfPlus.setNbObjMax(preferences.getInt("channel" + i + "_nbobjmax", defaultUserPreferences.getNbObjMax()));
			fishConfPlus.setVolMin(preferences.getDouble("channel" + i + "_volmin", defaultUserPreferences.getVolMin()));
			fishConfPlus.setVolMax(preferences.getDouble("channel" + i + "_volmax", defaultUserPreferences.getVolMax()));
			fishConfPlus.setVol2(preferences.getDouble("channel" + i + "_vol2", defaultUserPreferences.getVol2()));
			fishConfPlus.setDist(preferences.getDouble("channel" + i + "_dist", defaultUserPreferences.getDist()));
			fishConfPlus.setFillHoles(preferences.getBoolean("channel" + i + "_fillholes", defaultUserPreferences.isFillHoles()));
			fishConfPlus.setSkipMedian3D(preferences.getBoolean("channel" + i + "_skipmedian3d", defaultUserPreferences
					.isSkipMedian3D()));
			fishConfPlus.setSkipTopHat3D(preferences.getBoolean("channel" + i + "_skiptophat3d", defaultUserPreferences
					.isSkipTopHat3D()));
			fishConfPlus.setMorphoMath(preferences.getBoolean("channel" + i + "_morphomath", defaultUserPreferences.isMorphoMath()));
			fishConfPlus.setMeasureFeret(preferences.getBoolean("channel" + i + "_measure_feret",
					defaultUserPreferences.isMeasureFeret()));
			if (preferences.get("channel" + i + "_other_channel_constraint", "") != "") {
				// The stored value holds both the constraint name and the other channel's name,
				// which the two OtherChannelConstraint helpers split apart.
				String constraintValue = preferences.get("channel" + i + "_other_channel_constraint", "");
				String constraintName = OtherChannelConstraint.getConstraintNameFromConfString(constraintValue);
				String channel = OtherChannelConstraint.getChannelNameFromConfString(constraintValue);

				OtherChannelConstraint otherChannelConstraint = OtherChannelConstraint.createNewChannelConstraint(channel,
						OtherChannelConstraint.getConstraintTypeFromName(constraintName));
				// When no constraint can be built from the stored value, the channel keeps no
				// constraint.
				if (otherChannelConstraint != null) {
					fishConfPlus.setOtherChannelConstraint(otherChannelConstraint);
				}
			}
			// Keys are the indexes 0 to getNbChannels() - 1; writeChannelsSettings looks up every
			// one of them, so the map must hold an entry for each index.
			channelConf.put(new Integer(i), fishConfPlus);

		}

		// reads database settings
		setConnectedToDatabase(preferences.getBoolean("ConnectedToDatabase", defaultUserPreferences.isConnectedToDatabase()));
		setDbConnectionString(preferences.get("DbConnectionString", defaultUserPreferences.getDbConnectionString()));
		setDbUserName(preferences.get("DbUserName", defaultUserPreferences.getDbUserName()));
		setDbPassword(preferences.get("DbPassword", defaultUserPreferences.getDbPassword()));

		// read jni settings
		if (SmartFish3D.isJniLoaded()) {
			// The stored flag is honoured only when the native library is loaded; otherwise it is
			// forced to false, and a later writeJniSettings would then store false.
			setJniFiltersActivated(preferences.getBoolean("JniFiltersActivated", defaultUserPreferences.isJniFiltersActivated()));
		} else {
			setJniFiltersActivated(false);
		}

		// ReadPath Settings
		setLastDirPath(preferences.get("lastdirpath", ""));

		// recent path
		for (int i = 0; i < FishConfig.RECENT_MAX_NUMBER; i++) {
			// Slots 0 to RECENT_MAX_NUMBER - 1 are read; a slot never written comes back as an
			// empty string.
			setRecent(preferences.get("recent" + i, ""), i);
		}

		// read SQL script to create database tables
		setSqlSource(readTextFromJar("/fish3d.sql"));

	}

	/**
	 * return the hard coded default user preferences
	 * @return
	 */
	public DefaultUserPreferences getDefaultUserPreferences() {
		// Same instance for the life of this object, holding the fallback values used for every
		// key read in the constructor.
		return defaultUserPreferences;
	}

	
	/**
	 * Return user node for package to be written in Java preference store
	 * 
	 * @return
	 */
	private Preferences getPreferences() {
		// Every read and write in this class goes to this single node, so all keys share one
		// namespace.
		return Preferences.userNodeForPackage(FileUserPreferences.class);
	}

	/**
	 * channel settings are stored in java Preference for persistence
	 */
	@Override
	public void writeChannelsSettings() throws RecorderException {
		Preferences preferences = getPreferences();

		// writes general s computation parameters
		preferences.putDouble("XYResolution", getXYResolution());
		preferences.putDouble("ZResolution", getZResolution());
		preferences.putInt("NbChannels", getNbChannels());
		// Read back as a string by the constructor under the same key.
		preferences.put("ObjectCenterType", getObjectCenterType().toString());

		// writes channel settings
		for (int i = 0; i < getNbChannels(); i++) {
			// The int index is boxed to match the Integer keys put by the constructor; an index
			// with no entry gives null and the call throws NullPointerException.
			preferences.put("channel" + i + "_name", channelConf.get(i).getName());
			preferences.put("channel" + i + "_lut", channelConf.get(i).getLut());
			preferences.putDouble("channel" + i + "_snr1", channelConf.get(i).getSNR1());
			preferences.putDouble("channel" + i + "_snr2", channelConf.get(i).getSNR2());
			preferences.putInt("channel" + i + "_nbobjmax", channelConf.get(i).getNbObjMax());
			preferences.putDouble("channel" + i + "_volmin", channelConf.get(i).getVolMin());
			preferences.putDouble("channel" + i + "_volmax", channelConf.get(i).getVolMax());
			preferences.putDouble("channel" + i + "_vol2", channelConf.get(i).getVol2());
			preferences.putDouble("channel" + i + "_dist", channelConf.get(i).getDist());
			preferences.putBoolean("channel" + i + "_fillholes", channelConf.get(i).getFillHoles());
			preferences.putBoolean("channel" + i + "_skipmedian3d", channelConf.get(i).isSkipMedian3D());
			preferences.putBoolean("channel" + i + "_skiptophat3d", channelConf.get(i).isSkipTopHat3D());
			preferences.putBoolean("channel" + i + "_measure_feret", channelConf.get(i).isMeasureFeret());
			preferences.putBoolean("channel" + i + "_morphomath", channelConf.get(i).getMorphoMath());
			// A null constraint removes the stored one, so it is not read back on the next start.
			if (((channelConf.get(i).getOtherChannelConstraint() != null))) {
				preferences.put("channel" + i + "_other_channel_constraint", channelConf.get(i).getOtherChannelConstraint()
						.getPrefValueString());
			} else {
				preferences.remove("channel" + i + "_other_channel_constraint");
			}

		}

		try {
			// Flushes all puts above to the backing store; a store failure is rethrown as
			// RecorderException with the original cause.
			preferences.sync();
		} catch (BackingStoreException ex) {
			throw new RecorderException("Couldn't write preferences", ex);
		}
	}

	@Override
	public void writeDatabaseSettings() throws RecorderException {
		Preferences preferences = getPreferences();
		preferences.putBoolean("ConnectedToDatabase", connectedToDatabase());
		preferences.put("DbConnectionString", getDbConnectionString());
		preferences.put("DbUserName", getDbUserName());
		preferences.put("DbPassword", getDbPassword());
		
	}

	@Override
	public void writePathSettings() throws RecorderException {
		Preferences preferences = getPreferences();
		preferences.put("lastdirpath", getLastDirPath());
		for (int i = 0; i < FishConfig.RECENT_MAX_NUMBER; i++) {
			// Every slot is written, empty ones included, so each slot is read back exactly as
			// stored.
			preferences.put("recent" + i, getRecent(i));
		}
	}

	private String readTextFromJar(String resourceName) {
		return FileUtility.readTextFromJar(resourceName);
	}

	@Override
	public void writeJniSettings() throws RecorderException {
		Preferences preferences = getPreferences();
		preferences.putBoolean("JniFiltersActivated", isJniFiltersActivated());
	}
}
