package fish;

/**
 * Fish confguration essential properties
 *
 */public class FishConf {
	/**
	 * minimal intensity on the 1st applied threshold for image segmentation
	 */
	double SNR1;
	/**
	 * second threshold value for image segmentation
	 */
	double SNR2;
	/**
	 * maximal number of objects tolerated after segmentation
	 */
	int nbobjmax;
	/**
	 * minimal expected volume for signals/objects
	 */
	double volmin;
	/**
	 * maximal expected volume for signals
	 */
	double volmax;
	/**
	 * defines expeted size of biggest signal 
	 */
	double vol2; // objet > vol2 est considere comme 2x
	/**
	 * median filter size for spot enhancement
	 */
	double dist;
	/**
	 *  true if fill hole step in signal detection needs to be filtered out
	 */
	boolean fill_holes;
	/**
	 * true if morphomath applied
	 */
	boolean morphomath;
	/**
	 * state the two signals have to colocalize 
	 */
	boolean[] coloc;
	/**
	 * channel fish configuraton name
	 */
	String name;
	
	/**
	 * constant string name for nucleus
	 */
	public static final String NUCLEUS = "Nucleus";


	/**
	 * This and the other accessors store and return values as given. No range or ordering, such as
	 * volmin below volmax, is checked.
	 */
	public int getNbObjMax() {
		return nbobjmax;
	}

	public void setNbObjMax(int n) {
		nbobjmax = n;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getVolMin() {
		return volmin;
	}
	

	public double getSNR1() {
		return SNR1;
	}

	public void setSNR1(double s) {
		SNR1 = s;
	}
	public void setSNR2(double s) {
		SNR2 = s;
	}

	public double getSNR2() {
		return SNR2;
	}
	public void setVolMin(double v) {
		volmin = v;
	}
	public void setVolMax(double v) {
		volmax = v;
	}
	public void setVol2(double v) {
		vol2 = v;
	}
	public void setDist(double v) {
		dist = v;
	}
	public void setFillHoles(boolean f) {
		fill_holes = f;
	}
	public void setMorphoMath(boolean m) {
		morphomath = m;
	}

	public double getVolMax() {
		return volmax;
	}
	public double getVol2() {
		return vol2;
	}

	public double getDist() {
		return dist;
	}
	public boolean getFillHoles() {
		return fill_holes;
	}
	public boolean getMorphoMath() {
		return morphomath;
	}
	/**
	 * Coloc may be null. FishConfPlus sets it to null in its loading constructor.
	 */
	public boolean[] getColoc() {
		return coloc;
	}
	public void setColoc(boolean[] co) {
		coloc = co;
	}

	@Override
	public String toString() {
		// Volumes print in the order min, vol2, max.
		return "conf : SNR(" + SNR1 + "-" + SNR2 + ") size("+volmin+"-"+vol2+"-"+volmax+") nb:"+nbobjmax+" dist2:"+dist;
	}
}
