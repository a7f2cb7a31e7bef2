package fish;

import u759.image3d.ColorImage3D;

/**
 * Extended version of FishConf including additional information
 * 
 * includes information about channel and nucleus support (when channel name is
 * "Nuclues")
 * 
 */
public class FishConfPlus extends FishConf {
	public static enum ChannelType {
		NUCLEUS, GENE, TC
	}

	/**
	 * The LUT defaults to the Red channel name until it is set or loaded.
	 */
	private String lut = ColorImage3D.ChannelColor.Red.toString();
	private String comment = "";
	private boolean virtual;
	private boolean skipMedian3D;
  private boolean skipTopHat3D;
	/**
	 * -1 means no threshold has been computed or set yet.
	 */
	private int seuil = -1;
	private ChannelType type;
	private UserPreferences userPreferences; // the userpref associated to the
												// configuration
	private boolean nucleusChannel;
	
	private boolean measureFeret; // if true calculate the MaxFeret diameter 

	private OtherChannelConstraint otherChannelConstraint;

	/**
	 * set configuration corresponding to entry nb stored in user prefrerences
	 * 
	 * @param n
	 */
	public FishConfPlus(int n, UserPreferences userPrefs, boolean useHardCodedDefaults) {
		// This keeps a reference to the caller's preferences, not a copy, so later changes there
		// are seen through it.
		userPreferences = userPrefs;// to be improved as we currently work with
									// the reference to the parent user
									// preferences.

		type = ChannelType.GENE; // default channel value set to gene value and
									// not nucleus
		otherChannelConstraint = null;

		// When false, values come from stored channel n; when true, n is ignored and the
		// hard-coded defaults are used.
		if (!useHardCodedDefaults) {
			name = userPrefs.getName(n);
			lut = userPrefs.getLut(n);
			SNR1 = userPrefs.getSnr1(n);
			SNR2 = userPrefs.getSnr2(n);
			nbobjmax = userPrefs.getNbObjMax(n);
			volmin = userPrefs.getVolMin(n);
			volmax = userPrefs.getVolMax(n);
			vol2 = userPrefs.getVol2(n);
			dist = userPrefs.getDist(n);
			fill_holes = userPrefs.isFillHoles(n);
			skipMedian3D = userPrefs.isSkipMedian3D(n);
			skipTopHat3D = userPrefs.isSkipTopHat3D(n);
			coloc = null;
			morphomath = userPrefs.isMorphoMath(n);
			measureFeret = userPrefs.isMeasureFeret(n);

			otherChannelConstraint = userPrefs.getOtherChannelConstraint(n);

		} else {
			// hard coded default user preferences when requested
			name = ((FileUserPreferences) userPrefs).getDefaultUserPreferences().getName();
			lut = ((FileUserPreferences) userPrefs).getDefaultUserPreferences().getLut();
			SNR1 = ((FileUserPreferences) userPrefs).getDefaultUserPreferences().getSnr1();
			SNR2 = ((FileUserPreferences) userPrefs).getDefaultUserPreferences().getSnr2();
			nbobjmax = ((FileUserPreferences) userPrefs).getDefaultUserPreferences().getNbObjMax();
			volmin = ((FileUserPreferences) userPrefs).getDefaultUserPreferences().getVolMin();
			volmax = ((FileUserPreferences) userPrefs).getDefaultUserPreferences().getVolMax();
			vol2 = ((FileUserPreferences) userPrefs).getDefaultUserPreferences().getVol2();
			dist = ((FileUserPreferences) userPrefs).getDefaultUserPreferences().getDist();
			fill_holes = ((FileUserPreferences) userPrefs).getDefaultUserPreferences().isFillHoles();
			skipMedian3D = ((FileUserPreferences) userPrefs).getDefaultUserPreferences().isSkipMedian3D();
			skipTopHat3D = ((FileUserPreferences) userPrefs).getDefaultUserPreferences().isSkipTopHat3D();
			coloc = null;
			morphomath = ((FileUserPreferences) userPrefs).getDefaultUserPreferences().isMorphoMath();
			measureFeret = ((FileUserPreferences) userPrefs).getDefaultUserPreferences().isMeasureFeret();
			otherChannelConstraint = ((FileUserPreferences) userPrefs).getDefaultUserPreferences().getOtherChannelConstraint();

		}
	}

	/**
	 * default constructor
	 */
	public FishConfPlus() {
	}

	
	/**
	 * return lut string associated to the FishConfPlus
	 * @return
	 */
	public String getLut() {
		return lut;
	}
	
	/**
	 * set lut string associated to the FishConfPlus
	 * @param lut
	 */
	public void setLut(String lut) {
		this.lut = lut;
	}

	/**
	 * get comment
	 * @return
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * set comment field
	 * @param comment
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * return true if virtual
	 * @return
	 */
	public boolean isVirtual() {
		return virtual;
	}

	/**
	 * set Virtual
	 * @param virtual
	 */
	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}

	/**
	 * return true if skipMedian3D
	 * @return
	 */
	public boolean isSkipMedian3D() {
		return skipMedian3D;
	}

	/**
	 * return true if skipTopHat3D
	 * @return
	 */
	public boolean isSkipTopHat3D() {
		return skipTopHat3D;
	}

	/**
	 * set skipMedian3D property
	 * @param skipMedian3D
	 */
	public void setSkipMedian3D(boolean skipMedian3D) {
		this.skipMedian3D = skipMedian3D;
	}

	/**
	 * Set skipTopHat3D property
	 * @param skipTopHat3D
	 */
	public void setSkipTopHat3D(boolean skipTopHat3D) {
		this.skipTopHat3D = skipTopHat3D;
	}
	
	
	/**
	 * Unlike FishConf.toString, this adds lut, fill holes and the skip flags.
	 */
	@Override
	/**
	 * return string fish configuration for fast logging
	 */
	public String toString() {
		return "conf : SNR(" + SNR1 + "-" + SNR2 + ") size(" + volmin + "-" + vol2 + "-"
				+ volmax + ") " + " nb:" + nbobjmax + " dist2:" + dist + " lut :" + lut + " fill holes :"
				+ fill_holes + " skipMedian3D :" + skipMedian3D + " skipTopHat3D :" + skipTopHat3D;
	}

	/**
	 * get computed threshold value associated to fish channel configuration
	 * @return
	 */
	public int getSeuil() {
		return seuil;
	}

	/**
	 * set seuil value associated to fish channel configuration
	 * @param seuil
	 */
	public void setSeuil(int seuil) {
		this.seuil = seuil;
	}

	/**
	 * Return true if the current FishConfPlus defines a channel that stands for
	 * Transcription
	 * 
	 * @return true if the current FishConfPlus defines a channel that stands for
	 *         Transcription
	 */
	public boolean isTC() {
		// Any name starting with "TC_" in any case counts as transcription; a null name throws.
		if (name.toUpperCase().startsWith("TC_"))
			return true;
		else
			return false;
	}

	/**
	 * Returns true if the current FishConfPlus is a nucleus staining
	 * 
	 * @return true if the current FishConfPlus is a nucleus staining
	 */
	public boolean isNucleus() {
		// This matches "Nucleus" ignoring case, and it reads name, not the type field.
		if (name.equalsIgnoreCase(FishConf.NUCLEUS)) {
			return true;
		} else {
			return false;
		}
	}


	public boolean isMeasureFeret() {
		return measureFeret;
	}


	public void setMeasureFeret(boolean value) {
		measureFeret = value;
	}

	public OtherChannelConstraint getOtherChannelConstraint() {
		return otherChannelConstraint;
	}

	public void setOtherChannelConstraint(OtherChannelConstraint otherChannelConstraint) {
		this.otherChannelConstraint = otherChannelConstraint;
	}

	public void setOtherChannelConstraint(String constraintTypeFriendlyName, String ConstraintChannel, boolean isActive) {
		// An inactive constraint, no constraint type or no chosen channel clears it to null.
		if (OtherChannelConstraint.ChannelConstraintType.NO_CONSTRAINT.getfriendlyName().equals(constraintTypeFriendlyName)
				|| FishConfig.SELECT_ITEM.equals(ConstraintChannel) || isActive == false) {
			this.setOtherChannelConstraint(null);
		} else {
			OtherChannelConstraint otherChannelConstraint = OtherChannelConstraint.createNewChannelConstraint(ConstraintChannel,
					OtherChannelConstraint.getConstraintTypeFromfriendlyName(constraintTypeFriendlyName));
			this.setOtherChannelConstraint(otherChannelConstraint);
		}

	}
}
