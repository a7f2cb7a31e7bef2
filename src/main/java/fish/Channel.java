package fish;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.io.Opener;
import ij.io.RoiEncoder;
import ij.measure.Calibration;
import ij.process.ImageProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import tools.FileUtility;

import u759.image3d.IntImage3D;
import u759.utils.Object3D;
import u759.utils.StackFolderOpener;

import fish.FishImage3D.SeuilType;
import fish.OtherChannelConstraint.ChannelConstraintType;

public class Channel implements Comparable<Channel>, Serializable {
	private static final long serialVersionUID = 1L;
	public static enum ChannelRoiMode {INCLUSION_MODE,EXCLUSION_MODE};
	public static transient String R2D_EXTENSION = "r2d";
	public static transient String R3D_EXTENSION = "r3d";

	// Attributes
	private ArrayList<FishObject> objects = null;
	private transient FishImage3D segImg = null; // Binary image
	private int index;
	private String name = ""; // Channel name
	private int snr;
	private int seuil; // Seuil of the channel
	private transient Nucleus nucleus = null;
	private FishImage3D.SeuilType seuilType; // Type of the seuil : manual or
	// automatic
	private String segStatus; // Status of the segmented operation
	private ChannelRoiMode channelRoiMode = ChannelRoiMode.INCLUSION_MODE;
	
	private transient Logger logger;
	private transient boolean processing;
	
	
	 public Channel(Nucleus nucleus, int index, String name) {
			super();
			this.nucleus = nucleus;
			this.index = index;
			this.name = name;
			this.snr=0;
			// This reads nucleus and the name, so it must come after both fields are set.
			manageSeuil();
			this.objects = new ArrayList<FishObject>();
			createLogger();
		}

	 private void manageSeuil(){
		  // get the seuil from the channel conf if setup in the configuration file
		  int confFileSeuil = nucleus.getFishConfig().getChannelConf(nucleus.getFishConfig().getChannelIndex(getName())).getSeuil();
		  // -1 in the configuration means no fixed threshold; any other value forces MANUAL mode.
		  if(confFileSeuil!=-1){
			  logWarn("Using fixed channel threshold value from configuration file (not the manual threshold user input value)  : threshold = "+confFileSeuil);
			  this.seuil=confFileSeuil; // use the defining seuil from the conf file
			  this.seuilType=FishImage3D.SeuilType.MANUAL;
		  }else{
			  this.seuil=-1;
			  this.seuilType = FishImage3D.SeuilType.AUTOMATIC;
		  }
	 }
	public void createLogger(){
		// Loggers are looked up by cell folder and channel name; a channel loaded again replaces
		// its appenders.
		logger = Logger.getLogger(nucleus.getAbsolutePath()+"-"+getName());
		logger.removeAllAppenders();
	
		try {				
				logger.addAppender(new FileAppender(new PatternLayout("%d{ISO8601} [%-5p] - %m%n"), nucleus.getAbsolutePath()+FishConfig.FILESEP+nucleus.getName()+"-"+getName()+".log"));	
			
			if(!nucleus.getFishConfig().getApplication().isLogToFile()){
			ConsoleAppender consoleAppender = new ConsoleAppender(
					new PatternLayout("%d{ISO8601} %-5p - %m%n"));
				consoleAppender.setName(getName()+"-console");
				consoleAppender.activateOptions();
				logger.addAppender(consoleAppender);
				
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	public void setResults(Vector<FishObject> resObjects,
			FishImage3D resSegImg) {
		// transfert the results using Vector api to arraylist api
		this.segImg = resSegImg;
		// A copy is made, so later changes to resObjects do not affect the channel.
		objects = new ArrayList<FishObject>(resObjects);
		// adds channel back pointer

		for (int i = 0; i < objects.size(); i++) {
			// Ranks are 1-based and follow the order of resObjects.
			objects.get(i).setRank(i + 1);
			objects.get(i).setChannel(this);
		}

		// update status
		if(segImg!=null) this.segStatus = segImg.getSeg();
		else this.segStatus="";

	}

	/**
	 * Statically load a channel object from name Load the ser file
	 *
	 * @param name :
	 *            The channel name
	 * @param cellPath :
	 *            The path of the cell
	 * @param nucleus :
	 *            The cell to which the channel belongs
	 * @return a channel object, or null when the ser file is missing or unreadable
	 */
	public static Channel load(String name, String cellPath,
			Nucleus nucleus) {
		Channel oneChannel = null;
		// If ser file exists try to load data
		if (new File(cellPath + FishConfig.FILESEP + name + ".ser").exists()) {
			// loading saved channel object
			try (FileInputStream fis = new FileInputStream(cellPath + FishConfig.FILESEP + name + ".ser");
					ObjectInputStream ois = new ObjectInputStream(fis)) {
				oneChannel = (Channel) ois.readObject();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			System.out.println(cellPath + FishConfig.FILESEP + name + ".ser"
					+ " not found");
		}

		// A missing or unreadable .ser file gives no channel.
		if (oneChannel == null) return null;
		oneChannel.setNucleus(nucleus);

		// A channel serialized without a seuilType reads back null; AUTOMATIC is the default from
		// then on.
		if (oneChannel.seuilType == null) {
			// To avoid null SeuilType
			oneChannel.setSeuilType(SeuilType.AUTOMATIC);
		}

		// try to load the segmented image
		if (new File(cellPath + FishConfig.FILESEP + name + ".tif").exists()) {
			// loading saved segmented image
			oneChannel.segImg = new FishImage3D(new ImagePlus(cellPath + FishConfig.FILESEP + name + ".tif").getStack(),oneChannel.getLogger(),nucleus.getFishConfig());
		} else {
			System.out.println(cellPath + FishConfig.FILESEP + name + ".tif"
					+ " not found");
		}

		// Check if some objetcs are rejected
		File dataFile = new File(cellPath + FishConfig.FILESEP + FishConfig.DATAFILE_NAME);
		if (dataFile.exists()) {
			String value = readFileData(dataFile.getAbsolutePath(),
					"rejected_objects");
			// Names are compared to the comma-separated list exactly, with no trimming, so "a, b"
			// will not match "b".
			if (! value.equals("")) {
				String[] valArray = value.split(",");

				for (int i = 0; i < valArray.length; i++) {
					Iterator<FishObject> iter = oneChannel.getObjects()
							.iterator();
					while (iter.hasNext()) {
						FishObject fo = iter.next();
						if (fo.getName().equals(valArray[i])) {
							fo.setRejected(true);
							// Only the first object with a matching name is marked rejected per
							// listed entry.
							break;
						}
					}
				}
			}
		}
		// An older .ser with no channelRoiMode field deserializes it as null.
		if(oneChannel.getChannelRoiMode()==null) oneChannel.setChannelRoiMode(ChannelRoiMode.INCLUSION_MODE);
		// The logger is transient and comes back null after deserialization, so it must be rebuilt
		// here, after setNucleus.
		oneChannel.createLogger();
		return oneChannel;
	}

	private static String readFileData(String path, String key) {
		File dataFile = new File(path);
		String donnee;
		String line;

		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(dataFile))) {

			while ((line = bufferedReader.readLine()) != null) {
				// trimming the line
				line = line.trim();
				// The key must start the trimmed line. A longer key sharing the same prefix would
				// also match, and the first matching line wins.
				if (line.indexOf(key) == 0) {
					donnee = line.substring(line.indexOf("=") + 1, line
							.length());
					donnee = donnee.trim();
					return donnee;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println(dataFile.getPath() + " cannot be read");
			e.printStackTrace();
		}
		// An empty string means the key is absent or the file could not be read.
		return "";
	}
	
	/** Delete manual 3D objects roi if they exist (for manual objects)
	 * 
	 */
	private void deleteManual3DObjectsRoiFiles(){
		File myDir = new File(getNucleus().getAbsolutePath());

		FileFilter fileFilter = new FileFilter() {

			public boolean accept(File file) {
				
				// Deletes any file starting with the channel name and a dash that ends in ".r3d",
				// including the ROIs of each manual object.
				if( (file.getName().startsWith(getName()+"-"))&&(file.getName().endsWith("."+R3D_EXTENSION))){
					return true;
				}
				return false;
			}

		};

		File[] files = myDir.listFiles(fileFilter);
		
		for(int i=0;i<files.length;i++){
			logInfo("deleting "+files[i].getName());
			files[i].delete();
		}		
	}
	
	
	/** Delete manual spots if they exist (from hand made segmentation)
	 * 
	 */
	private void deleteManualSpotFiles(){
		File file = new File(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+"-auto"+".tif");
		if(file.exists()){
			file.delete();
			logInfo("deleting "+file.getPath());
		}
		
		File myDir = new File(getNucleus().getAbsolutePath());

		FileFilter fileFilter = new FileFilter() {

			public boolean accept(File file) {
				// The channel name is used as a regex, so metacharacters in it change what
				// matches.
				return Pattern.matches(getName()+"-\\d+\\.tif", file.getName());
			}

		};

		File[] files = myDir.listFiles(fileFilter);
		
		for(int i=0;i<files.length;i++){
			logInfo("deleting "+files[i].getName());
			files[i].delete();
		}		
	}
	
	/**
	 * save in ser the channel and the segmented image see segImg.save method
	 *
	 * @param cellPath :
	 *            The cell path
	 */
	public void save(String cellPath, boolean saveSegmentedImage) {
		// we save results only if the channel has been processed
		if (this.segImg != null) {
			// saving image
			if (saveSegmentedImage) {
				logInfo("Saving cell "+ getNucleus() +"-"+ getName() + " segmented image");
				ImagePlus plus = new ImagePlus(name, this.segImg.getStack());
				FileSaver fs = new FileSaver(plus);
				fs.saveAsTiffStack(cellPath + FishConfig.FILESEP + name + ".tif");
			}

			// saving channel
			FileOutputStream f;

			try {
				f = new FileOutputStream(cellPath + FishConfig.FILESEP + name
						+ ".ser");
				ObjectOutputStream out = new ObjectOutputStream(f);
				out.writeObject(this);
				out.flush();
				out.close();
				f.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @return the objects
	 */
	public ArrayList<FishObject> getObjects() {
		if(objects==null) objects = new ArrayList<FishObject>();
		return objects;
	}

	/**
	 * @return the segImg
	 */

	public FishImage3D getSegmentedFishImage3D() {
		return segImg;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	public String toString() {
		return this.name;
	}

	public int compareTo(Channel o) {
		if (this.index < o.index)
			return -1;
		else if (this.index > o.index)
			return 1;
		else
			return 0;
	}

	/**
	 * Equality uses index while hashCode uses name. Two channels with the same index but different
	 * names are equal yet hash differently, so they can break in hash-based collections.
	 */
	public boolean equals(Object obj) {
		if ((obj instanceof Channel) && (this.index == ((Channel) obj).index)) {
			return true;
		}
		return false;
	}

	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}
	
	public int getSnr() {
		return snr;
	}

	/**
	 * @return the cell
	 */
	public Nucleus getNucleus() {
		return nucleus;
	}

	/**
	 * Set the cell
	 *
	 * @param nucleus
	 */
	public void setNucleus(Nucleus nucleus) {
		this.nucleus = nucleus;
	}
	/**
	 * @return true if the channel is a C.T channel name begin with "TC_"
	 */
	public boolean isCT() {
		if (this.name.toUpperCase().startsWith("TC_"))
			return true;
		return false;

	}

	/**
	 * @return true if the channel is DAPI nucleus name equals "nucleus"
	 * (ignoring case)
	 */
	public boolean isNucleus() {
		if (this.name.equalsIgnoreCase("nucleus")) return true;
		return false;
	}
	public boolean isSkipMedian3D() {
		FishConfPlus fishConfPlus = getNucleus().getFishConfig().getChannelConf(index);
		return fishConfPlus.isSkipMedian3D();
	}
	public boolean isSkipTopHat3D() {
		FishConfPlus fishConfPlus = getNucleus().getFishConfig().getChannelConf(index);
		return fishConfPlus.isSkipTopHat3D();
	}
	
	public boolean isMeasureFeret() {
		FishConfPlus fishConfPlus = getNucleus().getFishConfig().getChannelConf(index);
		return fishConfPlus.isMeasureFeret();
	}
	
	public boolean getMorphoMath() {
		FishConfPlus fishConfPlus = getNucleus().getFishConfig().getChannelConf(index);
		return fishConfPlus.getMorphoMath();
	}
	
	public double getXYResolution(){
		return getNucleus().getFishConfig().getXYResolution();
	}
	public double getZResolution(){
		return getNucleus().getFishConfig().getZResolution();
	}
	
	/**
	 * @return the seuil
	 */
	public int getSeuil() {
		return seuil;
	}

	/**
	 * @return the seuilType
	 */
	public SeuilType getSeuilType() {
		return seuilType;
	}

	public void setSeuilValue(int seuil) {
		this.seuil = seuil;
	}

	/**
	 * * @param seuilType the seuilType to set
	 */
	public void setSeuilType(SeuilType seuilType) {
		this.seuilType = seuilType;
	}

	/**
	 * Return the segStatus
	 *
	 * @return Segmentation status
	 */
	public String getSegStatus() {
		return this.segStatus;
	}

	/**
	 * Compute the local ray of all the objects of the channel
	 */
	public void processLocalRay() {
		// for DAPI channel no local ray measure
		if(!isNucleus()) {

			logInfo( "Processing local ray for channel " + name);
			Iterator<FishObject> ei = getObjects().iterator();
			while (ei.hasNext()) {
				FishObject foi = ei.next();
				// process local ray
				foi.processLocalRay(nucleus.getNucleusFishObject(),
						nucleus.getFishConfig().getXYResolution(),
						nucleus.getFishConfig().getZResolution(),
						nucleus.getNucleusSegmentedImage());
			}
		}
	}
	/**
	 * Compute the feret max of all the objects of the channel
	 */
	public void processFeret() {
		if (isMeasureFeret()) {
			logInfo( "Processing Feret for channel " + name);
			Iterator<FishObject> ei = getObjects().iterator();
			while (ei.hasNext()) {
				FishObject foi = ei.next();
				// process feret
				foi.computeFeret(nucleus.getFishConfig().getXYResolution(),
						nucleus.getFishConfig().getZResolution());
			}
		} else {
			logInfo( "Feret NOT MEASURED (user choice) for channel " + name);
		}
	}

	public ImageStack getRawImage() throws Exception{
		StackFolderOpener sfo = new StackFolderOpener();
		String path = nucleus.getAbsolutePath()+FishConfig.FILESEP+name+FishConfig.FILESEP;
		ImageStack images = sfo.open(path);
		if(images==null){
			logError("cannot load "+path);
			throw new Exception("cannot load "+path);
		}else return images;
	}
	
	public ImagePlus getSegmentedImagePlus(){
		String path = nucleus.getAbsolutePath()+FishConfig.FILESEP+name+".tif";
		if(new File(path).exists()) return new ImagePlus(path);
		else return null;
	}
	
	
	public ImagePlus getImagePlus(){
		ImageStack imageStack=null;
		try{
			imageStack = getRawImage();
		}catch(Exception e){
			// error if images cannot be loaded correctly
		}
		if(imageStack!=null) return new ImagePlus(getName(), imageStack);
		else return null;
	}
	
	public void setChannelRoiMode(ChannelRoiMode channelRoiMode) {
		this.channelRoiMode = channelRoiMode;
	}
	public ChannelRoiMode getChannelRoiMode() {
		return channelRoiMode;
	}
	
	/**
	 * A legacy ".roi" file takes precedence over ".r2d" for reading, writing and deletion alike.
	 */
	public String getChannel2DRoiFilePath(){
		// default channel roi recorded in channelname.roi
		if(new File(getNucleus().getAbsolutePath()+FishConfig.FILESEP+getName()+".roi").exists()){
			return getNucleus().getAbsolutePath()+FishConfig.FILESEP+getName()+".roi";
		}else{
			return getNucleus().getAbsolutePath()+FishConfig.FILESEP+getName()+"."+R2D_EXTENSION;
		}
	}
	
	
	public boolean channel2DRoiExists(){
		return (new File(getChannel2DRoiFilePath()).exists());
	}
	
	/** Saves 2D channel roi
	 * 
	 * @param roiCopy
	 */
	public void setChannel2DRoi(Roi roiCopy){
		String path = getChannel2DRoiFilePath();
		
		// A null ROI deletes the stored file, clearing the restriction.
		if(roiCopy!=null){
			RoiEncoder myRoiEncoder = new RoiEncoder(path);
			try {
				myRoiEncoder.write(roiCopy);
				getNucleus().logInfo("Setting channel 2D restriction zone ("+path+")");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			File file = new File(path);	
			if(file.exists()){
				file.delete();
				logInfo("Deleting channel 2D restriction zone "+path);
			}
		}
	}
	
	public Roi getChannel2DRoi(){
		
		String path = getChannel2DRoiFilePath();
		
		if(new File(path).exists()){
			Opener o = new Opener();
			Roi roi = o.openRoi(path);
			return roi;
		}else return null;
		
	}
	
	/** Return 2D roi Restricted rawImage
	 * @return
	 */
	public ImageStack get2DRoiRestrictedImage(Roi roi, ChannelRoiMode channelRoiMode){
		ImageStack roiRestrictedImage = null;
		try{
			roiRestrictedImage = getRawImage();
		}catch(Exception e){
			// error if images cannot be loaded correctly
		}
		if(roi!=null){
			// If getRawImage failed, roiRestrictedImage is null and this throws when a ROI is
			// given.
			for(int z = 1;z<=roiRestrictedImage.getSize();z++){
				ImageProcessor ip = roiRestrictedImage.getProcessor(z);
				for(int x = 0;x<ip.getWidth();x++){
					for(int y = 0;y<ip.getHeight();y++){
						if(channelRoiMode.equals(ChannelRoiMode.INCLUSION_MODE)){
							if(!roi.contains(x,y)){							
								ip.putPixel(x,y,0);							
							}	
						}else{// exclusion mode							
							if(roi.contains(x,y)){							
								ip.putPixel(x,y,0);							
							}
						}
					}
				}
				
			}
			return roiRestrictedImage;

		}else{
			logInfo("Channel ROI is null for cell "+nucleus.getName()+", channel "+getName());
			return roiRestrictedImage;
		}
		
	}
	
	public String getChannel3DRoiFilePath(){
		return getNucleus().getAbsolutePath()+FishConfig.FILESEP+getName()+"."+R3D_EXTENSION;
	}
	
	
	public boolean channel3DRoiExists(){
		return (new File(getChannel3DRoiFilePath()).exists());
	}
	
	/** Saves 3D channel roi
	 * 
	 * @param roiArray
	 */
	public void setChannel3DRoi(Roi[] roiArray){
		String path = getChannel3DRoiFilePath();
		
		// A null array deletes the stored 3D restriction.
		if(roiArray!=null){
			Roi3D roi3D = new Roi3D(roiArray);
			roi3D.save(path);
			getNucleus().logInfo("Setting channel 3D restriction zone ("+path+")");
		}else{
			File file = new File(path);	
			if(file.exists()){
				file.delete();
				logInfo("Deleting channel 3D restriction zone "+path);
			}
		}
	}
	
	public Roi[] getChannel3DRoi(){
		Roi[] roiArray = null;
		String path = getChannel3DRoiFilePath();
		
		if(new File(path).exists()){
			roiArray = Roi3D.load(path).getRoiArray();			
		}	
		return roiArray;		
	}
	
	/** Return 3D roi Restricted rawImage
	 * 
	 * @return
	 */
	public ImageStack get3DRoiRestrictedImage(Roi[] roiArray, ChannelRoiMode channelRoiMode){
		ImageStack roiRestrictedImage = null;
		try{
			roiRestrictedImage = getRawImage();
		}catch(Exception e){
			// error if images cannot be loaded correctly
			e.printStackTrace();
		}
		if(roiArray!=null){			
			// The ROI array is indexed z-1, so it needs at least one entry per slice.
			for(int z = 1;z<=roiRestrictedImage.getSize();z++){
				ImageProcessor ip = roiRestrictedImage.getProcessor(z);
				for(int x = 0;x<ip.getWidth();x++){
					for(int y = 0;y<ip.getHeight();y++){
						if(channelRoiMode.equals(ChannelRoiMode.INCLUSION_MODE)){
							// In inclusion mode, a slice with no ROI is cleared entirely. In
							// exclusion mode, such a slice is kept unchanged.
							if(roiArray[z-1]==null){
								ip.putPixel(x,y,0);
							}else{
								if(!roiArray[z-1].contains(x,y)){							
									ip.putPixel(x,y,0);							
								}
							}	
						}else{// exclusion mode							
							if( (roiArray[z-1]!=null) && (roiArray[z-1].contains(x,y))){							
								ip.putPixel(x,y,0);							
							}
						}
					}
				}
				
			}
			return roiRestrictedImage;

		}else{
			logInfo("Channel 3D ROI is null for cell "+nucleus.getName()+", channel "+getName());
			return roiRestrictedImage;
		}
		
	}
	

	/**
	 * Remove all *-M, *-MT, and *-T files contents in the cell directory
	 */
	public void removeFilteredImages() {

		boolean found = false;
		// delete the tif file
		String filteredPath = getNucleus().getAbsolutePath()+FishConfig.FILESEP+getName()+"-M.tif";
		File file = new File(filteredPath);
		if(file.exists()){
			file.delete();
			found=true;
		}
		filteredPath = getNucleus().getAbsolutePath()+FishConfig.FILESEP+getName()+"-MT.tif";
		file = new File(filteredPath);
		if(file.exists()){
			file.delete();
			found=true;
		}
		filteredPath = getNucleus().getAbsolutePath()+FishConfig.FILESEP+getName()+"-T.tif";
		file = new File(filteredPath);
		if(file.exists()){
			file.delete();
			found=true;
		}
		if (found)logInfo("Some "+getName()+" pre-filtered tif files (-M.tif,-MT.tif,-T.tif) has been deleted");
		
	}

	public String getPath(){
		return nucleus.getAbsolutePath()+FishConfig.FILESEP+getName();
	}
	
	private IntImage3D filterImage(IntImage3D rawImage3D){
		int voisFinal;
		/*
		 * Median filter
		 */
		if(!isNucleus()) voisFinal=getNucleus().getFishConfig().getMedianRadius();
		else voisFinal=getNucleus().getFishConfig().getMedianRadius()*2; // nucleus medianRadius = 2 times the spot medianRadius
		

		if(!isSkipMedian3D()){
			logInfo( "Median filter for " + getName());
			String path = nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+"-M.tif";
			// An existing "-M.tif" is reused instead of recomputing, whatever the current radius.
			if( new File(path).exists() ){
				logInfo(path + " exists, so median is loaded from file");
				ImagePlus imagePlus = new ImagePlus(path);				
				rawImage3D = new IntImage3D(imagePlus.getStack(), getLogger());
			}else{
				rawImage3D = rawImage3D.medianFilter( voisFinal, voisFinal, voisFinal);
				logInfo("saving " + path);
				ImagePlus imagePlus = new ImagePlus("median", rawImage3D.getStack());
				FileSaver fs0 = new FileSaver(imagePlus);
				fs0.saveAsTiffStack(path);
			}
		}else{
			logInfo( "median filter skipped for " + getName());
		}

		// Set the SNR value of the channel
		snr = rawImage3D.snr3D();
		
		/*
		 * topHat filter
		 */

			if (!isSkipTopHat3D() && !isNucleus() && !isCT()) {
				logInfo( "TopHat filter for " + getName());

				String path;
				// The cache name records which filters were applied ("-T" or "-MT"). A stale cache
				// file is reused even if the settings changed; removeFilteredImages clears these
				// files.
				if (isSkipMedian3D()) {
					path = nucleus.getAbsolutePath() + FishConfig.FILESEP + getName() + "-T.tif";
				} else {
					path = nucleus.getAbsolutePath() + FishConfig.FILESEP + getName() + "-MT.tif";
				}
				
				if (new File(path).exists()) {
					logInfo(path + " exists, so tophat is loaded from file");
					ImagePlus imagePlus = new ImagePlus(path);
					rawImage3D = new IntImage3D(imagePlus.getStack(), getLogger());
				} else {

					rawImage3D = rawImage3D
							.tophatFilter(5, 5, 5);

					logInfo("saving " + path);

					ImagePlus imagePlus = new ImagePlus("tophat", rawImage3D
							.getStack());
					FileSaver fs0 = new FileSaver(imagePlus);
					fs0.saveAsTiffStack(path);

				}
			} else {
				logInfo( "TopHat filter skipped for " + getName());
			}
			
			return rawImage3D;
	}
	
	private FishImage3D segmentImage(IntImage3D intImage3D){

		/*
		 * manage segmentation and spot detection
		 */
		
		FishImage3D segmentedImage;
		segmentedImage = new FishImage3D(intImage3D, getNucleus().getFishConfig());
		segmentedImage.setDAPI(isNucleus());
		segmentedImage.setTC(isCT());
		
		int seuil;
		if(getSeuilType().equals(SeuilType.AUTOMATIC))
			{
				logInfo( "Channel " + getName()
						+ " is segmented using automatic threshold");
				seuil = -1;
			}else // manual threshold
			{
				logInfo( "Channel " + getName()
						+ " is segmented using manual threshold : " + getSeuil());
				seuil = getSeuil();
		}
		
		// passing the resultant 2D or 3D ROI and its mode to the segmentation
		
		segmentedImage = segmentedImage.segObj(seuil,this.getMorphoMath(), getResultantRoi(),getResultantRoiMode());
		
		return segmentedImage;
		
		
	}
	
	private FishImage3D analyseSpots(FishImage3D fishImage3D){
		
		FishConfPlus fishConfPlus = getNucleus().getFishConfig().getChannelConf(index);
		// The seuil field is passed here. In automatic mode processImages must already have copied
		// the computed threshold into it.
		fishImage3D = fishImage3D.getSpots(getXYResolution(),getZResolution(),seuil,fishConfPlus);	

		// objects border or too much big/small objects checking
		for (Object fo : fishImage3D.getObjects()) {
			if ((((FishObject) fo).getStatus()==FishObject.Status.BIG)||(((FishObject) fo).getStatus()==FishObject.Status.SMALL)||(((FishObject) fo).getStatus()==FishObject.Status.TOUCH_BORDER)) {
				((FishObject) fo).setRejected(true);
			}
		}
		return fishImage3D;
	}
	
	public void processImages(boolean calledFromChannelProcessAction) {

		logInfo( "");
		logInfo( "** Processing channel " + getName() + "**");
		
		this.processing=true;
		/*
		 * 3D data processing and segmentation
		 */
		// deleting *-i.tif *-auto or similar files if they exist => Only for manual spot
		deleteManualSpotFiles();
		
		IntImage3D intImage3D = null;
		FishImage3D fishImage3D = null;
		/*
		 * load the TIF images as an array of 2D ImageProcessor Create a 3D
		 * image with no filtering
		 */
		intImage3D = getSourceImages();

		if (intImage3D != null) {
			/*
			 * Image filtering
			 */
			intImage3D=filterImage(intImage3D);
			fishImage3D = new FishImage3D(intImage3D, getNucleus().getFishConfig());
			/*
			 * Segmentation
			 */
			fishImage3D = segmentImage(fishImage3D);
			
			/*
			 * Seuil has automaticaly been set by the segmentation
			 */
			if (getSeuilType().equals(SeuilType.AUTOMATIC)) {
				seuil = fishImage3D.getSeuil();
			}
			
			/*
			 * Spot analysis
			 */
			fishImage3D = analyseSpots(fishImage3D);
			
			/*
			 * saving resulting objects and segmented image to channel
			 */
			setResults(fishImage3D.getObjects(), fishImage3D);
			
			/*
			 * applying the other channel constraint previously set in a FishConfPlus object
			 */
			if(calledFromChannelProcessAction) processConstraintsFromOtherChannels();

		}
		
		this.processing=false;
	}

	/**
	 * 
	 * This method look if there is others channel constraint for this channel and apply it (settings to the FishObject as rejected if constraint is not respected
	 * according to user choice)
	 * 
	 */
	public void processConstraintsFromOtherChannels() {
		FishConfPlus fishConfPlus = getNucleus().getFishConfig().getChannelConf(index);		
		if(fishConfPlus.getOtherChannelConstraint()!=null){
			Channel otherChannel = getNucleus().getChannels().get(fishConfPlus.getOtherChannelConstraint().getChannelName());
			OtherChannelConstraint.ChannelConstraintType channelConstraintType = fishConfPlus.getOtherChannelConstraint().getConstraintType();		
			
			// process objects from this channel if other objects channel has been previously processed
			if(otherChannel.isProcessed() &&  (! otherChannel.isProcessing()) && (otherChannel.getName()!=this.getName())){
									
				for(Object fo : getObjects()){
					if(! ((FishObject)fo).isRejected()){
						boolean objectColocalizeWithOneOtherChannelObject = false;
						boolean isInsideOneObject = false;
						for(Object fo2 : otherChannel.getObjects()){
							// bounding box intersection test in both directions
							if ((((FishObject)fo).intersectionBox((FishObject)fo2))||(((FishObject)fo2).intersectionBox((FishObject)fo))) {							
								// colocalisation detection
								int nbPixel = getSegmentedFishImage3D().intersectionPixels(otherChannel.getSegmentedFishImage3D(), ((Object3D)fo).getValue(), ((Object3D)fo2).getValue(),(Object3D)fo, (Object3D)fo2);								
								if(nbPixel>0){
									objectColocalizeWithOneOtherChannelObject=true;
									// Integer division truncates, so only a full overlap counts as
									// inside; 99.9% gives 99. The division throws if the volume is
									// 0.
									int colocPercent = 100*nbPixel/((Object3D)fo).getVolume();
									// Several other objects may overlap this one, but inside needs
									// 100% overlap with a single one.
									if(colocPercent==100) isInsideOneObject=true;
								}
							}						
						}
						
						if(channelConstraintType.equals(ChannelConstraintType.IS_INSIDE)){
							if(!isInsideOneObject) ((FishObject)fo).setRejected(true);	
						}else if(channelConstraintType.equals(ChannelConstraintType.IS_INSIDE_OR_BORDER)){
							if(!objectColocalizeWithOneOtherChannelObject) ((FishObject)fo).setRejected(true);
						}else if(channelConstraintType.equals(ChannelConstraintType.IS_BORDER)){
							if( (!objectColocalizeWithOneOtherChannelObject) || (isInsideOneObject)) ((FishObject)fo).setRejected(true);
						}else if(channelConstraintType.equals(ChannelConstraintType.IS_OUTSIDE_OR_BORDER)){
							if(isInsideOneObject) ((FishObject)fo).setRejected(true);
						}else if(channelConstraintType.equals(ChannelConstraintType.IS_OUTSIDE)){
							if(objectColocalizeWithOneOtherChannelObject) ((FishObject)fo).setRejected(true);
						}														
						
						if(((FishObject)fo).isRejected()){
							logInfo( "Object "+((FishObject)fo).getName()+" has been rejected because it is **not** compliant with "+otherChannel.getName()+" constraint");								
						}else{
							logInfo( "Object "+((FishObject)fo).getName()+" has been accepted because it is compliant with "+otherChannel.getName()+" constraint");						
						}
					}					
				}				
			}
		}
	}
	

	
	// true once the channel has a segmented image
	public boolean isProcessed(){
		if(segImg!=null) return true;
		else return false;
	}
	
	public void doObjectsMeasurements(){
		/*
		 * compute the feret max and local ray for each object
		 */
		processFeret();
		processLocalRay();		
	}
	
	public Object getResultantRoi(){
		Object res=null;
		
		// Precedence: channel 3D, then channel 2D, then cell 3D, then cell 2D. getResultantMessage
		// and getResultantRoiMode must keep the same order.
		if(channel3DRoiExists()){// has been manually set and overrides ROIs
			res = getChannel3DRoi();
		}else if(channel2DRoiExists()){// has been manually set and overrides ROIs
			res = getChannel2DRoi();
		}else if(getNucleus().cell3DRoiExists()){ // has been manually set and overrides ROIs
			res = getNucleus().getCell3DRoi();
		}else if(getNucleus().cell2DRoiExists()){
			res = getNucleus().getCell2DRoi();
		}
		return res;
	}
	
	public String getResultantMessage(){
		String res = "";
		if(channel3DRoiExists()){// has been manually set and overrides ROIs
			res = "Channel 3D restriction selection applied for cell "+nucleus.getName()+", channel "+this.getName();
		}else if(channel2DRoiExists()){// has been manually set and overrides ROIs
			res = "Channel 2D restriction selection applied for cell "+nucleus.getName()+", channel "+this.getName();
		}else if(getNucleus().cell3DRoiExists()){ // has been manually set and overrides ROIs
			res = "Cell 3D restriction selection applied for cell "+nucleus.getName()+", channel "+this.getName();;
		}else if(getNucleus().cell2DRoiExists()){
			res = "Cell 2D restriction selection applied for cell "+nucleus.getName()+", channel "+this.getName();;
		}
		return res;
	}
	
	public ChannelRoiMode getResultantRoiMode(){
		ChannelRoiMode res = ChannelRoiMode.INCLUSION_MODE;
		
		if(channel3DRoiExists()){// has been manually set and overrides ROIs
			res = getChannelRoiMode();
		}else if(channel2DRoiExists()){// has been manually set and overrides ROIs
			res = getChannelRoiMode();
		}else if(getNucleus().cell3DRoiExists()){ // has been manually set and overrides ROIs
			res = getNucleus().getCellRoiMode();
		}else if(getNucleus().cell2DRoiExists()){
			res = getNucleus().getCellRoiMode();
		}
		return res;
	}
	
	public IntImage3D getSourceImages(){
		IntImage3D intImage3D=null;		
		// apply potential 's roi for restricting the zone to process
		getResultantRoi();
		getResultantRoiMode();
		logInfo(getResultantMessage());
		
		try{
			intImage3D = new IntImage3D(getRawImage(), getLogger());
		}catch(Exception e){
			// error if images cannot be loaded correctly
		}
		return intImage3D;
	}
	// return number of new manual spots added
	public int addManualSpot(int x, int y, int z, boolean skipMeasurements){
		IntImage3D intImage3D = null;		
		FishImage3D fishImage3D = null;
		/*
		 * load the TIF images as an array of 2D ImageProcessor Create a 3D
		 * image with no filtering
		 */
		intImage3D = getSourceImages();
		
		/*
		 * Image filtering
		 */
		intImage3D=filterImage(intImage3D);
		// Create the seg object
		fishImage3D = new FishImage3D(intImage3D, getNucleus().getFishConfig());
		// DAPI TC manual seed spots ?
		fishImage3D.setDAPI(isNucleus());
		fishImage3D.setTC(isCT());
				
		FishImage3D manualSeg = new FishImage3D(fishImage3D.getSizex(),fishImage3D.getSizey(),fishImage3D.getSizez(), getLogger(), getNucleus().getFishConfig());
		manualSeg.objets = new Vector<Object3D>();
		
		manualSeg.setDAPI(isNucleus());
		manualSeg.setTC(isCT());
		
		
		int newValue;
				
		if(getObjects().size()==0){
			newValue=254;			
		}else{
			// Values count down from 254 as objects are added; with three objects whose last has
			// value 252, the next seed is 251. The list order decides this, not the lowest value
			// in use.
			newValue = getObjects().get(getObjects().size()-1).getValue()-1;
		}
		
		logInfo("New object will have value = "+newValue);
		
		manualSeg = fishImage3D.segmentationFromSeed(x,y,z, manualSeg,newValue);		
		
		/*
		 * math morphology
		 */
		
		if(getMorphoMath()){
			IntImage3D seg2 = new IntImage3D(manualSeg);
			
			int r=1;
			// The nucleus uses a structuring radius of 2, and spot channels use 1.
			if(isNucleus()) r=2;
			logInfo("Mathematical morphology");
			
			// closing then opening with the structuring element
			seg2.binarisation(1, 1000000);
			seg2 = seg2.fermeture3D(r, r, r, 1, false);
			seg2 = seg2.ouverture3D(r, r, r, 1, false);
	
			manualSeg = new FishImage3D(seg2, getNucleus().getFishConfig());
			manualSeg.setDAPI(isNucleus());
			manualSeg = manualSeg.segmentation(2, 2, 2, 1, true, null, null);

		}
		
		manualSeg = manualSeg.getSpots(nucleus.getFishConfig().getXYResolution(),nucleus.getFishConfig().getZResolution(),seuil,nucleus.getFishConfig().getChannelConf(index));
		
		
		if (manualSeg.getObjects().size()>0) {
			// Only index 0 is taken, so at most one object is added even when the seed grows
			// several; the returned count is still the full size of manualSeg's object list.
			for(int i=0;i<1;i++) { // get only the first spot even if multpile found
				Object fo = manualSeg.getObjects().get(i);
				// the label the object has in manualSeg, before it is rewritten from the rank
				int segValue = ((FishObject) fo).getValue();
				// one above the last rank, which stays free when an earlier object was removed
				int rank = getObjects().isEmpty() ? 1 : getObjects().get(getObjects().size() - 1).getRank() + 1;
				((FishObject) fo).setRank(rank);
				((FishObject) fo).setManual(true);
				((FishObject) fo).setChannel(this);
				((FishObject) fo).setValue(254-rank+1);
				if (!skipMeasurements) {
					if (!isNucleus()) {
						((FishObject) fo).processLocalRay(nucleus.getNucleusFishObject(),
								nucleus.getFishConfig().getXYResolution(), nucleus.getFishConfig().getZResolution(), nucleus.getNucleusSegmentedImage());
					}
					((FishObject) fo).computeFeret(nucleus.getFishConfig().getXYResolution(), nucleus.getFishConfig().getZResolution());
				}
				getObjects().add((FishObject)fo);

				FishImage3D oneObjectSeg = new FishImage3D(manualSeg.getWidth(),manualSeg.getHeight(),manualSeg.getSize(), getLogger(), getNucleus().getFishConfig());
				
				for (int lk = 0; lk < manualSeg.getSizez(); lk++) {
					for (int lj = 0; lj < manualSeg.getSizey(); lj++) {
						for (int li = 0; li < manualSeg.getSizex(); li++) {
							if (manualSeg.getPixel(li, lj, lk) == segValue) {
								oneObjectSeg.setPix(li, lj, lk, ((FishObject) fo).getValue());
							}
						}
					}
				}
				
				ImagePlus plus = new ImagePlus(getName()+"-"+rank, oneObjectSeg.getStack());
				Calibration cal = new Calibration();
				cal.setUnit("pixel");
				cal.pixelWidth = nucleus.getFishConfig().getXYResolution();
				cal.pixelHeight = nucleus.getFishConfig().getXYResolution();			
				cal.pixelDepth = nucleus.getFishConfig().getZResolution();
				plus.setCalibration(cal);

				FileSaver fs0 = new FileSaver(plus);
				fs0.saveAsTiffStack(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+"-"+rank+".tif");
				
				plus.flush();
				plus=null;
			}
			
			// do not create a dummy tif file to show the channel is corectly processed if -auto.tif is already created (independantly of the nb of manual objects)
			if (!(new File(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+"-auto"+".tif").exists())) {
				if (new File(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+".tif").exists()) {
					logInfo("renaming of "+nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+" to -auto.tif file");
					// there are auto spot only
					try {
						FileUtility.copyFile(
								new File(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+".tif"),
								new File(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+"-auto.tif") );} catch (IOException e) {
						e.printStackTrace();
					} 
				}else{
					// need to create an emtpy tif to show all channel has been processed
					//empty segmented image
					logInfo("creation of empty "+nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+"-auto.tif file to allow direct manual spot without automatic processing");
					// An all-zero "-auto.tif" lets the rebuild run when no automatic segmentation
					// exists.
					FishImage3D emptyStack = new FishImage3D(fishImage3D.getSizex(), fishImage3D.getSizey(), fishImage3D.getSizez(), getLogger(), getNucleus().getFishConfig());
					ImagePlus plus = new ImagePlus("", emptyStack.getStack());
					Calibration cal = new Calibration();
					cal.setUnit("pixel");
					cal.pixelWidth = nucleus.getFishConfig().getXYResolution();
					cal.pixelHeight = nucleus.getFishConfig().getXYResolution();			
					cal.pixelDepth = nucleus.getFishConfig().getZResolution();
					plus.setCalibration(cal);

					FileSaver fs0 = new FileSaver(plus);
					fs0.saveAsTiffStack(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+"-auto.tif");
					plus.flush();
					plus=null;
				}
			}
			
			segImg = getRebuiltSegmentedImage();
			
			logInfo(manualSeg.getObjects().size()+" objects found");
			
			return manualSeg.getObjects().size();
		}else{
			logInfo("No object found");
			return 0;
		}			
	}
	
	// return number of new manual spots added
	public int addManual3DObject(Roi[] roiArray, boolean skipMeasurements){
		IntImage3D intImage3D = null;		
		FishImage3D fishImage3D = null;
		try{
			intImage3D = new IntImage3D(getRawImage(), getLogger());
		}catch(Exception e){
			// error if images cannot be loaded correctly
		}
		
		// If the raw image failed to load, intImage3D is null and this line throws.
		fishImage3D = new FishImage3D(intImage3D, getNucleus().getFishConfig());
		
		FishImage3D manualSeg = new FishImage3D(intImage3D.getSizex(),intImage3D.getSizey(),intImage3D.getSizez(), getLogger(), getNucleus().getFishConfig());
		manualSeg.objets = new Vector<Object3D>();
		
		
		manualSeg.setDAPI(isNucleus());
		manualSeg.setTC(isCT());
		
		
		int newValue;
				
		if(getObjects().size()==0){
			newValue=254;			
		}else{
			newValue = getObjects().get(getObjects().size()-1).getValue()-1;
		}
		
		logInfo("New object will have value = "+newValue);
		
		manualSeg = fishImage3D.addManual3DObject(roiArray,manualSeg,newValue);			
			
		manualSeg = manualSeg.getSpots(nucleus.getFishConfig().getXYResolution(),nucleus.getFishConfig().getZResolution(),seuil,nucleus.getFishConfig().getChannelConf(index));		
		
		if (manualSeg.getObjects().size()>0) {
			// Unlike addManualSpot, every found object is added here. Each one takes the next rank
			// and saves its own file.
			for(int i=0;i<manualSeg.getObjects().size();i++) {
				Object fo = manualSeg.getObjects().get(i);
				// the label the object has in manualSeg, before it is rewritten from the rank
				int segValue = ((FishObject) fo).getValue();
				// one above the last rank, which stays free when an earlier object was removed
				int rank = getObjects().isEmpty() ? 1 : getObjects().get(getObjects().size() - 1).getRank() + 1;
				((FishObject) fo).setRank(rank);
				((FishObject) fo).setManual(true);
				((FishObject) fo).setChannel(this);
				((FishObject) fo).setValue(254-rank+1);
				// Every object found receives the same ROI array.
				Roi3D roi3D = new Roi3D(roiArray);
				((FishObject) fo).setRoi3D(roi3D);
				if (!skipMeasurements) {
					if (!isNucleus()) {
						((FishObject) fo).processLocalRay(nucleus.getNucleusFishObject(),
								nucleus.getFishConfig().getXYResolution(), nucleus.getFishConfig().getZResolution(), nucleus.getNucleusSegmentedImage());
					}
					((FishObject) fo).computeFeret(nucleus.getFishConfig().getXYResolution(), nucleus.getFishConfig().getZResolution());
				}
				getObjects().add((FishObject)fo);

				FishImage3D oneObjectSeg = new FishImage3D(manualSeg.getWidth(),manualSeg.getHeight(),manualSeg.getSize(), getLogger(), getNucleus().getFishConfig());
				
				for (int lk = 0; lk < manualSeg.getSizez(); lk++) {
					for (int lj = 0; lj < manualSeg.getSizey(); lj++) {
						for (int li = 0; li < manualSeg.getSizex(); li++) {
							if (manualSeg.getPixel(li, lj, lk) == segValue) {
								oneObjectSeg.setPix(li, lj, lk, ((FishObject) fo).getValue());
							}
						}
					}
				}
				
				ImagePlus plus = new ImagePlus(getName()+"-"+rank, oneObjectSeg.getStack());
				Calibration cal = new Calibration();
				cal.setUnit("pixel");
				cal.pixelWidth = nucleus.getFishConfig().getXYResolution();
				cal.pixelHeight = nucleus.getFishConfig().getXYResolution();			
				cal.pixelDepth = nucleus.getFishConfig().getZResolution();
				plus.setCalibration(cal);

				FileSaver fs0 = new FileSaver(plus);
				fs0.saveAsTiffStack(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+"-"+rank+".tif");
				
				plus.flush();
				plus=null;
			}
			
			// do not create a dummy tif file to show the channel is corectly processed if -auto.tif is already created (independantly of the nb of manual objects)
			if (!(new File(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+"-auto"+".tif").exists())) {
				if (new File(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+".tif").exists()) {
					logInfo("renaming of "+nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+" to -auto.tif file");
					// there are auto spot only
					try {
						FileUtility.copyFile(
								new File(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+".tif"),
								new File(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+"-auto.tif") );} catch (IOException e) {
						e.printStackTrace();
					} 
				}else{
					// need to create an emtpy tif to show all channel has been processed
					//empty segmented image
					logInfo("creation of empty "+nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+"-auto.tif file to allow direct manual spot without automatic processing");
					FishImage3D emptyStack = new FishImage3D(manualSeg.getSizex(), manualSeg.getSizey(), manualSeg.getSizez(), getLogger(), getNucleus().getFishConfig());
					ImagePlus plus = new ImagePlus("", emptyStack.getStack());
					Calibration cal = new Calibration();
					cal.setUnit("pixel");
					cal.pixelWidth = nucleus.getFishConfig().getXYResolution();
					cal.pixelHeight = nucleus.getFishConfig().getXYResolution();			
					cal.pixelDepth = nucleus.getFishConfig().getZResolution();
					plus.setCalibration(cal);

					FileSaver fs0 = new FileSaver(plus);
					fs0.saveAsTiffStack(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+"-auto.tif");
					plus.flush();
					plus=null;
				}
			}
			
			segImg = getRebuiltSegmentedImage();
			
			logInfo(manualSeg.getObjects().size()+" objects found");
			
			return manualSeg.getObjects().size();
		}else{
			logInfo("No object found");
			return 0;
		}			
	}

	
	public void removeManualSpot(int rank){
		FishObject toDelete = null;
		
		for (FishObject fo : getObjects()) {
			if(fo.getRank()==rank){
				toDelete = fo;
				break;
			}
		}
		
		// If no object has this rank, toDelete stays null and the file deletion below throws a
		// NullPointerException.
		getObjects().remove(toDelete);			
			
		new File(nucleus.getAbsolutePath()+FishConfig.FILESEP+toDelete.getName()+".tif").delete();
		
		// handling the Roi 3D
		
		String path = nucleus.getAbsolutePath()+FishConfig.FILESEP+toDelete.getName()+"."+R3D_EXTENSION;
		File roiFile = new File(path);
		if(roiFile.exists()){
			roiFile.delete();
		}
		
		// if the nb of manual objects is zero (leaving only automatic objects), rename the filename-auto.tif to filename.tif 
		if(getManualObjectCount()==0){
			//rename -auto.tif
			File file = new File(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+"-auto"+".tif");
			if(file.exists()){ //rename -auto.tif
				// The old file is deleted first because renameTo does not replace an existing
				// target on every platform.
				new File(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+".tif").delete();
				new File(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+"-auto.tif").renameTo(new File(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+".tif"));
				logInfo("renaming of "+file.getPath()+" to "+getName()+".tif file because nb manual objects = 0");
			}	
		}
		segImg = getRebuiltSegmentedImage();

	}
	
	// Rebuilds the global segmented image
	private FishImage3D getRebuiltSegmentedImage(){
		if (getManualObjectCount()>0){
			// One slot for the "-auto" image plus one per manual object. The loop below fills
			// slots 1..n in list order, so the count must match the number of objects flagged
			// manual.
			ImageStack[] sourceStacks = new ImageStack[getManualObjectCount()+1];
			
			int n=0;
			// get segmented initial object without manual segmentation
			// opening the segmented image
			ImagePlus imagePlus = new ImagePlus(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+"-auto"+".tif");
			sourceStacks[n]=imagePlus.getStack();
						
			// get segmented manual objects
			for (FishObject fo : getObjects()) {
			
				if (fo.isManual()) {
					n++;
					imagePlus = new ImagePlus(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+"-"+fo.getRank()+".tif");
					sourceStacks[n]=imagePlus.getStack();
				}
			}
			
			// get the max of each stack for all manual spot segmentation to rebuild the image

			FishImage3D result = new FishImage3D(sourceStacks[0].getWidth(),sourceStacks[0].getHeight(),sourceStacks[0].getSize(),getLogger(),getNucleus().getFishConfig());
			
			// for each z depth
			for(int k=0;k<result.getSizez();k++){
				// for each y line
				for(int j=0;j<result.getSizey();j++){
					for(int i=0;i<result.getSizex();i++){
						// Taking the maximum merges the labels: where a manual object overlaps an
						// automatic one, the higher label wins the voxel.
						int max=0;
						// look at all stacks to get the max grayscale value
						for(int s=0;s<sourceStacks.length;s++ ){	
							// ImageStack slices are 1-based, so slice k+1 is z index k.
							ImageProcessor ima = sourceStacks[s].getProcessor(k+1);
							if(ima.getPixel(i,j)>max){
								max=ima.getPixel(i,j);
							}
						}
						
						result.setPix(i,j,k,max);						
					}
				}
			}
			
			
			
			return result;
		}else if(new File(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+".tif").exists()){ // means only automatically detected objects
			// opening the segmented image
			ImagePlus imagePlus = new ImagePlus(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+".tif");
			FishImage3D fishImage3D = new FishImage3D(imagePlus.getStack(), getLogger(), getNucleus().getFishConfig());
			return fishImage3D;
		}else return null;
	}
	
	public int getAcceptedObjectNumber() {
		int nb=0;
		if(objects!=null){
			for (FishObject fo : objects) {			
				if (!fo.isRejected()) nb++;
			}
			return nb;
		}
		return nb;
	}

	public int getRejectedObjectNumber() {
		int nb=0;
		if(objects!=null){
			for (FishObject fo : objects) {			
				if (fo.isRejected()) nb++;
			}
			return nb;
		}
		return nb;
	}
	

	public int getManualObjectCount() {
		int nb=0;
		if(objects!=null){
			for (FishObject fo : objects) {			
				if (fo.isManual()) nb++;
			}
			return nb;
		}
		return nb;
	}
	
	public ArrayList<FishObject> getAcceptedObjects() {
		ArrayList<FishObject> acceptedObjects = new ArrayList<FishObject>();
		for (FishObject fo : getObjects()) {
			if (!fo.isRejected())
				acceptedObjects.add(fo);
		}
		return acceptedObjects;
	}
	
	
	public void reset(){
		
		logInfo("");
		logInfo("Resetting channel " + getName());
				
		removeFilteredImages();
		
		// delete Roi2D
		File file = new File(getChannel2DRoiFilePath());
		if(file.exists()){		
			file.delete();
			logInfo("deleting "+file.getPath());
		}
		
		// delete Roi3D
		file = new File(getChannel3DRoiFilePath());
		if(file.exists()){		
			file.delete();
			logInfo("deleting "+file.getPath());
		}
		
		// delete segmented image tiff
		file = new File(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+".tif");
		if(file.exists()){
			file.delete();
			logInfo("deleting "+file.getPath());
		}
		
		// manual spot files
		deleteManualSpotFiles();
		// manual 3D object roi
		deleteManual3DObjectsRoiFiles();
		
		// delete ser
		file = new File(nucleus.getAbsolutePath()+FishConfig.FILESEP+getName()+".ser");
		if(file.exists()){
			file.delete();
			logInfo("deleting "+file.getPath());
		}
		// Reset hetero/homo associated value if fishNucleusResult has been previously computed
		if(getNucleus().getFishNucleusResult()!=null) {
			
			// Distances and statistics depend on this channel's objects, so they are invalidated
			// and saved as not validated.
			getNucleus().resetOneChannelHomoDistances(this);
			getNucleus().resetAllHeteroDistances();
			
			//computed statistics, need to recompute
			getNucleus().getFishNucleusResult().setUserStatus(FishNucleusResult.STATUS_GLOBAL_NOT_VALIDATED);				
			// write again the fishNucleusResult
			getNucleus().saveFishNucleusResults(getNucleus().getAbsolutePath());
		}
		getNucleus().writeAllChannelsRawImage();
		getNucleus().writeAllChannelsSegmentedImage();
		// reset other values
		objects = new ArrayList<FishObject>();
		segImg = null;
		snr=0;
		
		// The threshold goes back to the configuration value or to automatic, as in the
		// constructor.
		manageSeuil();
		this.segStatus="";
		this.channelRoiMode = ChannelRoiMode.INCLUSION_MODE;
	}

	public void logInfo(String message) {
		if(logger!=null) logger.info(message);
		// This needs a nucleus even when logger is null. indexOf(this) on the nucleus list is -1
		// unless the list holds channels equal by index.
		getNucleus().getFishConfig().fireNucleusChanged(getNucleus(),getNucleus().getFishConfig().getNucleusList().indexOf(this), NucleusEvent.Type.CELL_LOG_EVENT);
	}
	public void logWarn(String message) {
		if(logger!=null) logger.warn(message);
		getNucleus().getFishConfig().fireNucleusChanged(getNucleus(),getNucleus().getFishConfig().getNucleusList().indexOf(this), NucleusEvent.Type.CELL_LOG_EVENT);
	}
	public void logError(String message) {
		if(logger!=null) logger.error(message);
		getNucleus().getFishConfig().fireNucleusChanged(getNucleus(),getNucleus().getFishConfig().getNucleusList().indexOf(this), NucleusEvent.Type.CELL_LOG_EVENT);
	}
	
	private Logger getLogger(){
		return logger;
	}

	public void removeLogger() {
		if(logger!=null){
			// Clearing the appenders closes the channel's log file, so its folder can be deleted.
			logger.removeAllAppenders();
			logger=null;
		}
		
	}

	public boolean isProcessing() {
		return processing;
	}
	
	
}
