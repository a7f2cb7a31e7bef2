/*
 * Supplies fixed fallback values for field, channel, detection and database settings. Each getter
 * returns a constant and none holds state.
 */
package fish;

/**
 * Hard-coded settings used when the preference store holds no value.
 */
public class DefaultUserPreferences
{
	public double getXYResolution()
	{
		return 0.1;
	}

	public double getZResolution()
	{
		return 0.3;
	}

	public int getNbChannels()
	{
		return 3;
	}

	public String getObjectCenterType()
	{
		// Follows whatever default centre type FishConfig declares.
		return FishConfig.OBJECT_DEFAULT_CENTER_TYPE.toString();
	}

	public String getName()
	{
		return "Channel";
	}

	public String getLut()
	{
		return "Red";
	}

	public double getSnr1()
	{
		return 2;
	}

	public double getSnr2()
	{
		return 4;
	}

	public int getNbObjMax()
	{
		return 2;
	}

	public double getVolMin()
	{
		return 0.02;
	}

	public double getVolMax()
	{
		return 5;
	}

	public double getVol2()
	{
		return 0.5;
	}

	public double getDist()
	{
		return 0.5;
	}

	public boolean isFillHoles()
	{
		return true;
	}

	public boolean isSkipMedian3D()
	{
		return false;
	}

	public boolean isSkipTopHat3D()
	{
		return false;
	}

	public boolean isMorphoMath()
	{
		return false;
	}

	public boolean isMeasureFeret()
	{
		return false;
	}

	/**
	 * Null, so callers must accept having no constraint.
	 */
	public OtherChannelConstraint getOtherChannelConstraint()
	{
		return null;
	}

	public boolean isConnectedToDatabase()
	{
		return false;
	}

	/**
	 * Empty, the value DatabaseConfig.isSetup treats as not configured.
	 */
	public String getDbConnectionString()
	{
		return "";
	}

	public String getDbUserName()
	{
		return "";
	}

	public String getDbPassword()
	{
		return "";
	}

	public boolean isJniFiltersActivated()
	{
		return false;
	}
}
