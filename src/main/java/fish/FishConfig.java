/*
 * Holds the settings of one imaging field: per-channel detection parameters, XY and Z pixel sizes
 * and the object center rule. It reads and writes those settings in a key = value text file and
 * manages the field's cells, which are stored as numbered subdirectories of its "cell" folder.
 * Cells are loaded from disk, cut from a user ROI, or found by thresholding and watershedding an
 * average projection of the nucleus channel; both cutting paths save every slice of every channel
 * per cell, register a Nucleus, fire an ADD event and refresh the annotated preview. Selection,
 * cell and progress changes reach the GUI through three listener lists. Logging goes through
 * commonLogger, so createFieldLogger (run by loadConfigurationFile) must precede any logInfo or
 * logError call.
 */
package fish;

import gui.UIController;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.io.RoiDecoder;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.plugin.ZProjector;
import ij.plugin.filter.EDM;
import ij.plugin.filter.ParticleAnalyzer;
import ij.process.ByteProcessor;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.awt.Font;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import tools.MiscFactory;

import u759.image3d.ColorImage3D;

public class FishConfig {
	private String name;
	private int nbChannel;
	public FishConfPlus[] fishChannels;
	private double XYResolution, ZResolution;
	/**
	 * Chooses how an object's center is computed. getFromString maps only the exact text
	 * "CENTROID" to CENTROID and every other string, lower-case "centroid" included, to
	 * MASS_CENTER.
	 */
	public static enum ObjectCenterType {
		CENTROID, MASS_CENTER;
		public static ObjectCenterType  getFromString(String value) {
			if (value.equals(CENTROID.toString())) {
				return CENTROID;
			}
			return MASS_CENTER;
		}
	}
	/**
	 * Fixed filter radii, exposed only through getters; nothing in this class changes them.
	 */
	private int medianRadius = 2;
	private int topHatRadius = 5;
	private ObjectCenterType objectCenterType;
	private boolean  SaveSegmentedImage;

	/**
	 * Cells of the field, kept sorted by Nucleus's natural order. Each add or removal replaces
	 * this list with a new one instead of changing it in place.
	 */
	private List<Nucleus> nucleusList;
	private String baseDirectory;
	private String configurationFilePath;
	private DatabaseConfig databaseConfig = null;
	private Logger commonLogger;
	
	private UserPreferences userPreferences;
	private static boolean DEFAULT_SAVE_SEGMENTED_IMAGE=true;
	public static String FILESEP = System.getProperty("file.separator");
	public static String CONFIGURATION_FILE_NAME = "mfish3d.conf";
	private static String RESULT_FILE_NAME = "results";
	public static String RESULT_SER_FILE_NAME = RESULT_FILE_NAME + ".ser";
	/**
	 * Loaded once when the class initializes; only its "version" property is read here, for the
	 * header text.
	 */
	private static Properties fish3DProperties = MiscFactory.getFish3DProperties();
	public static final String NUCLEUS = "Nucleus";
	public static final String DATAFILE_NAME = "data.txt";
	public static final String FIELD_PREVIEW_FILE_NAME = "manual_cut.tif";
	public static final String FIELD_PARTICLE_COUNTER_FILE_NAME = "automatic_cut.tif";
	
	public static final int RECENT_MAX_NUMBER = 10;
	public static final String APPLICATION_NAME = "nemo";
	public static final String SELECT_ITEM = "Select item";
	public static final String CELL_RGB_COLOR_IMAGE_SUFFIX = "-RGB.tif";
	
	public static final ObjectCenterType OBJECT_DEFAULT_CENTER_TYPE = ObjectCenterType.CENTROID;
	
	/** Gui info **/
	private Object selectedNode;
	/**
	 * The cell shown in the GUI; deselectItem clears it when that cell is removed.
	 */
	private Nucleus displayedNucleus;
	private List<SelectionListener> selectionListeners = new ArrayList<SelectionListener>();
	private List<NucleusListener> nucleusListeners = new ArrayList<NucleusListener>();
	private List<FishConfigListener> fishConfigListeners = new ArrayList<FishConfigListener>();
	/**
	 * Parents of selectedNode, set together with it by setSelectedNode and sent with every
	 * selection event.
	 */
	private Nucleus selectedNodeParentNucleus;
	private Channel selectedNodeParentChannel;
	public String fish3dHeaderText;
	private AnnotatedImage myAnnotation;
	
	/** Number format **/
	private NumberFormat integerFormat;
	private NumberFormat doubleFormat;
	private SmartFish3DApplication application;
	/**
	 * True only while processAllNucleus or processSelectedNucleus is looping over cells.
	 */
	private boolean processingAll;
	/**
	 * Shared stop flag. A cell that ends canceled sets it, and both processing loops and
	 * removeSelectedNucleus then stop before their next cell; none of those loops resets it.
	 */
	private boolean cancelled;
	/**
	 * Count kept by addOneRunningProcess and removeOneRunningProcess; the decrement stops at zero.
	 */
	private int nbProcess;
	private UIController uiController;
	/**
	 * Cells chosen by the user for processSelectedNucleus and removeSelectedNucleus;
	 * setSelectedNucleus stores the caller's list by reference.
	 */
	private ArrayList<Nucleus> nucleusSelection;
	
	/**
	 * The path is resolved in three ways: a path that does not exist yet is taken as the
	 * configuration file itself, an existing directory gets mfish3d.conf appended, and an existing
	 * file is used as is. The base directory is the file's parent or the directory, and the name
	 * is its last component. For example, an existing directory /data/field1 gives
	 * /data/field1/mfish3d.conf and the name field1. An empty path leaves all three empty, so
	 * isEmpty returns true. Channel count, channel settings and resolutions start from user
	 * preferences.
	 */
	public FishConfig(String path,SmartFish3DApplication application){
		if(!path.equals("")){
			if(!new File(path).exists()){
				this.configurationFilePath=path;
				this.baseDirectory=new File(path).getParent();
			}
			else{
				if(new File(path).isDirectory()){
					this.configurationFilePath=path+FILESEP+CONFIGURATION_FILE_NAME;
					this.baseDirectory=path;
				}
				else{
					this.configurationFilePath=path;
					this.baseDirectory=new File(path).getParent();
				}
			}
			this.name=new File(baseDirectory).getName();
		}
		else{
			this.configurationFilePath="";
			this.name="";
			this.baseDirectory="";
		}
		this.integerFormat = NumberFormat.getIntegerInstance();
		this.doubleFormat = NumberFormat.getNumberInstance();
		// The header text is built once per configuration and stamped with its creation time in
		// day/month/year form.
		DateFormat df = new SimpleDateFormat( "d/M/yyyy HH:mm:ss" );
		Date now = new Date();
		this.fish3dHeaderText = "Starting Fish 3D  (version " +  fish3DProperties.getProperty("version") + ") - " + df.format( now);
		this.userPreferences = application.getUserPreferences();
		this.application = application;
		this.databaseConfig = new DatabaseConfig(this.userPreferences);
		this.nucleusList = new ArrayList<Nucleus>();
		this.nbChannel=this.userPreferences.getNbChannels();
		// One channel configuration per channel from the preferences; parseFile later replaces
		// this array with the count given in the file.
		this.fishChannels = new FishConfPlus[this.nbChannel];
		for(int i=0;i<this.nbChannel;i++){
			this.fishChannels[i]= new FishConfPlus(i,this.userPreferences, false);
		}
		this.XYResolution=userPreferences.getXYResolution();
		this.ZResolution=userPreferences.getZResolution();
		this.objectCenterType=userPreferences.getObjectCenterType();
		this.SaveSegmentedImage = DEFAULT_SAVE_SEGMENTED_IMAGE;
		nbProcess = 0;
		nucleusSelection = new ArrayList<Nucleus>();
	}
	
	/**
	 * Empty means there is no field directory: baseDirectory is null or has no characters.
	 */
	public boolean isEmpty(){
		if(this.baseDirectory==null){
			return true;
		}
		if(this.baseDirectory.equals("")){
			return true;
		}
		return false;
	}
	
	/**
	 * Writes the field configuration in the key = value format that parseFile reads, and copies
	 * the same values into user preferences. I/O errors are only printed, and the method always
	 * returns true; the file is closed in any case.
	 */
	public boolean saveConfFile(){
		boolean success = true;
		if(success) {
			BufferedWriter out = null;
			try{
				// The radius line of the file is written with this constant value 2.
				int vois=2;
				out = new BufferedWriter(new FileWriter(this.configurationFilePath));
				// The channel count comes from the array length, so every entry of fishChannels is
				// written.
				int colornumber=this.length();
				logInfo("Saving " + this.configurationFilePath + " field configuration file");
				out.write("begin\n");
				out.write("path = "+this.getBaseDirectory()+"\n");
				out.write("number of color = "+colornumber+"\n");
				for(int j=0;j<colornumber;j++){
					// A virtual channel gets a "virtual" marker and one coloc flag per channel,
					// separated by spaces, e.g. "coloc = true false true ". Its coloc array must
					// hold at least as many entries as there are channels.
					if(this.getChannelConf(j).isVirtual()){
						out.write("\ndirectory = virtual \n");
						out.write("coloc = ");
						boolean[] tmpco = this.getChannelConf(j).getColoc();
						for(int k=0;k<colornumber;k++){
							out.write(tmpco[k] + " ");
						}
						out.write("\n");
					} else{
						out.write("\ndirectory = basic\n");
					}
					out.write("name of color = "+this.getChannelConf(j).getName()+"\n");
					// parseFile reads these numbers back with Double.parseDouble, which accepts
					// only the dot decimal form, so the formatter used here must produce that
					// form.
					out.write("SNR1 = "+MiscFactory.USNumberFormat().format(this.getChannelConf(j).getSNR1())+"\n");
					out.write("SNR2 = "+MiscFactory.USNumberFormat().format(this.getChannelConf(j).getSNR2())+"\n");
					out.write("number objects max = "+this.getChannelConf(j).getNbObjMax()+"\n");
					out.write("volume object minimum = "+MiscFactory.USNumberFormat().format(this.getChannelConf(j).getVolMin())+"\n");
					out.write("volume object maximum = "+MiscFactory.USNumberFormat().format(this.getChannelConf(j).getVolMax())+"\n");
					out.write("volume object double = "+MiscFactory.USNumberFormat().format(this.getChannelConf(j).getVol2())+"\n");
					out.write("distance object minimum = "+MiscFactory.USNumberFormat().format(this.getChannelConf(j).getDist())+"\n");
					out.write("fill holes = "+this.getChannelConf(j).getFillHoles()+"\n");
					out.write("lut = "+this.getChannelConf(j).getLut()+"\n");
					out.write("seuil = "+this.getChannelConf(j).getSeuil()+"\n");
					out.write("skip median3D = "+this.getChannelConf(j).isSkipMedian3D()+"\n");
					out.write("skip topHat3D = "+this.getChannelConf(j).isSkipTopHat3D()+"\n");
					out.write("morphomath = "+this.getChannelConf(j).getMorphoMath()+"\n");
					out.write("measure_feret = "+this.getChannelConf(j).isMeasureFeret()+"\n");
					// The constraint line is written only when a constraint is set; without it,
					// parseFile leaves the freshly built channel's constraint as it is.
					if(this.getChannelConf(j).getOtherChannelConstraint() != null) {
						out.write("other_channel_constraint = "+this.getChannelConf(j).getOtherChannelConstraint().getPrefValueString() + "\n");
					}
					
					// The same values are mirrored into the user preferences at channel index j.
					// They are persisted only by writeChannelsSettings after the loop.
					userPreferences.setSnr1(j, this.getChannelConf(j).getSNR1());
					userPreferences.setSnr2(j, this.getChannelConf(j).getSNR2());
					userPreferences.setNbObjMax(j, this.getChannelConf(j).getNbObjMax());
					userPreferences.setVolMin(j, this.getChannelConf(j).getVolMin());
					userPreferences.setVolMax(j, this.getChannelConf(j).getVolMax());
					userPreferences.setVol2(j, this.getChannelConf(j).getVol2());
					userPreferences.setDist(j, this.getChannelConf(j).getDist());
					userPreferences.setFillHoles(j, this.getChannelConf(j).getFillHoles());
					userPreferences.setLut(j, this.getChannelConf(j).getLut());	
					userPreferences.setSkipMedian3D(j, this.getChannelConf(j).isSkipMedian3D());
					userPreferences.setSkipTopHat3D(j, this.getChannelConf(j).isSkipTopHat3D());
					userPreferences.setMorphoMath(j, this.getChannelConf(j).getMorphoMath());
					userPreferences.setName(j, this.getChannelConf(j).getName());
					userPreferences.setMeasureFeret(j, this.getChannelConf(j).isMeasureFeret());
					userPreferences.setOtherChannelConstraint(j, this.getChannelConf(j).getOtherChannelConstraint());
				}
				out.write("\n");
				out.write("radius = "+vois+"\n");
				out.write("resolution on XY = "+MiscFactory.USNumberFormat().format(this.getXYResolution())+"\n");
				out.write("resolution on Z = "+MiscFactory.USNumberFormat().format(this.getZResolution())+"\n");
				out.write("object center type = "+this.getObjectCenterType().toString()+"\n");
				out.write("save segmented image = "+this.isSaveSegmentedImage()+"\n");
				out.write("end\n\n");
				out.close();
				// Global settings go to the preferences after the file is written. A
				// RecorderException from persisting them is printed and does not change the
				// returned value.
				userPreferences.setNbChannels(this.getNbChannel());
				userPreferences.setXYResolution(this.getXYResolution());
				userPreferences.setZResolution(this.getZResolution());
				userPreferences.setObjectCenterType(this.getObjectCenterType().toString());
				try {
					userPreferences.writeChannelsSettings();  
				} catch (RecorderException e) {
					e.printStackTrace();
				}
				
			}
			catch(IOException e){
				e.printStackTrace();
			}
			finally {
				// closed also when a write fails, so the file handle is released
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * The object center type is first reset to the default preferences' value, so a file without
	 * that key does not keep an earlier setting; userPreferences must be a FileUserPreferences or
	 * the cast throws ClassCastException. parseFile then sets the values and reports whether the
	 * file was complete. The field logger is created whenever the file exists, whether parsing
	 * succeeded or not. A missing file returns false and creates no logger.
	 */
	public boolean loadConfigurationFile(){

		objectCenterType = ObjectCenterType.getFromString(((FileUserPreferences)userPreferences).getDefaultUserPreferences().getObjectCenterType());
		
		boolean fileOK=false;
		File file=new File(configurationFilePath);
		if (file.exists()) {
			fileOK=parseFile(file);
			this.createFieldLogger();
			
			return fileOK;
		}
		return false;
	}
	
	/**
	 * Builds one Nucleus per subdirectory of <base>/cell, reading <dir>/<dirname>.roi when that
	 * file exists, and wraps the work in START, per-cell UPDATE and STOP progress events. A
	 * database connection is opened only with a GUI and when useDatabase returns true; it fills
	 * each cell's cached existence and user status and is closed at the end. A database error
	 * shows a warning dialog, and loading continues without the database.
	 */
	public void loadNucleus() {
		
		fireFishConfigEvent(this,FishConfigEvent.Type.START_INFINITE_PROGRESS, "Loading cells ...");		
		File myDir;
		File[] files;
		
		/** create a file object corresponding to the cell directory of the field **/
		myDir=new File(this.baseDirectory+FILESEP+"cell");
		files=myDir.listFiles();
		
        FileFilter fileFilter = new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
         };
        
        // Only subdirectories count. listFiles returns null when the cell folder is missing, which
        // leads to the "No cell found" branch.
        files = myDir.listFiles(fileFilter);

		Roi theRoi=null;
		Nucleus myNucleus = null;

		Connection connexion = null;
		
		if (!application.getCommandLineOptions().isNogui()) {
			try {
				if (useDatabase()) {
					try {
						connexion=this.databaseConfig.getConnection();
					} catch (SQLException e) {
						e.printStackTrace();
					}       
				}
			}catch (Exception e2) {
				logError(e2.getMessage());
				fireFishConfigEvent(this, FishConfigEvent.Type.SHOW_WARNING_MESSAGE_DIALOG, e2.getMessage() + "\nCheck your configuration and the mysql database is running");	
			}
		}
		else {
			System.out.println("No GUI so no database connection for user validation");
		}
		
		if (files != null) {
			logInfo("Loading field nucleus");
			// The sort by modification time matters only for ties. Collections.sort is stable, so
			// directories whose names parse to the same number, such as "7" and "07", keep their
			// age order. Directory names must be numeric, or Long.valueOf throws
			// NumberFormatException. Arrays.asList is a view on the files array, so the second
			// sort reorders the array as well.
			Arrays.sort(files, new Comparator<File>(){
				public int compare(File f1, File f2)
			    {
			        return Long.valueOf(f1.lastModified()).compareTo(
			            f2.lastModified());
			    } });
			
			List<File> mySortedList = Arrays.asList(files);
			Collections.sort(mySortedList, new Comparator<File>() {
			
				@Override
				public int compare(File f1, File f2) {
					return Long.valueOf(f1.getName()).compareTo(
				            Long.valueOf(f2.getName()));
				}
				
			});
					
			for(File myFile : mySortedList) {
				//*** for each detected file ***//
				fireFishConfigEvent(this,FishConfigEvent.Type.UPDATE_INFINITE_PROGRESS_MESSAGE, "Loading cell " + myFile.getName());		
				//*** check if cellname.roi exist ***//

				if(new File(myFile.getPath()+FILESEP+myFile.getName()+".roi").exists()){
					//*** read roi file ***//
					RoiDecoder myRoiDecoder = new RoiDecoder(myFile.getPath()+FILESEP+myFile.getName()+".roi");

					try {
						theRoi = myRoiDecoder.getRoi();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}else{
					theRoi=null;
				}

				//*** create new cell ***//
				logInfo("loading cell " + myFile.getName());
				myNucleus = new Nucleus(myFile.getName(),myFile.getPath(),true,theRoi,this,(new File(this.getBaseDirectory())).getName());
				
				//*** load database status and result ****//
				if (connexion!=null){
					myNucleus.setCachedDatabaseExistenceStatus(myNucleus.getNucleusExistenceStatusFromDatabase(connexion));
					logInfo("Cell database status = " + FishNucleusResult.userStatusId2Name(myNucleus.getNucleusStatusFromDatabase(connexion)));
					myNucleus.setCachedDatabaseUserStatus(myNucleus.getNucleusStatusFromDatabase(connexion));
				}
				
				// addNucleus re-sorts after each insertion, so the final order is Nucleus order
				// whatever the directory order was.
				this.addNucleus(myNucleus);

			}
		}else{
			logInfo("No cell found");
		}
		
		// One ADD event covers the whole load; it carries the last loaded cell and the last list
		// index. Listeners get no event when no cell was found.
		if(myNucleus!=null){
			fireNucleusChanged( myNucleus , nucleusList.size()-1 , NucleusEvent.Type.ADD );
		}
		
		if (connexion!=null){
			try {
				connexion.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		
		// Waits one second before the STOP event. An interruption is printed, and the stop event
		// is still sent.
		try {
			Thread.currentThread().sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} 
		
		fireFishConfigEvent(this,FishConfigEvent.Type.STOP_INFINITE_PROGRESS, "");
	}

	public FishConfPlus getChannelConf(int i){
		return this.fishChannels[i];
	}
	
	public int length(){
		return this.fishChannels.length;
	}


	/**
	 * Writing past the end first grows the array to i+1, filling any gap from preferences. E.g.
	 * with 3 channels, setItem(5, c) creates entries 3 and 4 and stores c at 5.
	 */
	public void setItem(int i,FishConfPlus myItem){
		if(i>=this.fishChannels.length){
			resizeFishConfig(i+1);
		}
		this.fishChannels[i]=myItem;
	}

	/**
	 * Existing entries up to newSize are kept and the rest are built from preferences; shrinking
	 * drops the trailing channels. nbChannel is set even when the size is unchanged, which brings
	 * it back in line with the array length.
	 */
	public void resizeFishConfig(int newSize) {
		if (this.fishChannels.length != newSize) {
			FishConfPlus[] newChannels = new FishConfPlus[newSize];
			for(int i = 0;i<newSize;i++) {
				if (i < this.fishChannels.length) {
					newChannels[i] = this.fishChannels[i];
				}
				else {
					newChannels[i]= new FishConfPlus(i, userPreferences, false);
				}
			}
			this.fishChannels = newChannels;
		}
		this.nbChannel = newSize;
	}
	
	/**
	 * Matches the name "Nucleus" without regard to case. The last matching channel wins, and 0 is
	 * returned when none matches, so isNucleusChannelSetup is needed to tell channel 0 from no
	 * nucleus channel. E.g. names DAPI, nucleus, FITC give 1.
	 */
	public int getNucleusChannelIndex() {
		int res = 0;
		
		for(int i=0;i<this.fishChannels.length;i++){
			if (this.fishChannels[i].getName().toUpperCase().equals(NUCLEUS.toUpperCase())) {
				res = i;
			}
		}
		
		return res;
	}

	/**
	 * Same case-insensitive name test as getNucleusChannelIndex; true when any channel matches.
	 */
	public boolean isNucleusChannelSetup() {
		boolean res = false;
		
		for(int i=0;i<this.fishChannels.length;i++){
			if (this.fishChannels[i].getName().toUpperCase().equals(NUCLEUS.toUpperCase())) {
				res = true;
			}
		}
		
		return res;
	}
	
	public boolean isSaveSegmentedImage() {
		return SaveSegmentedImage;
	}

	public void setSaveSegmentedImage(boolean saveSegmentedImage) {
		SaveSegmentedImage = saveSegmentedImage;
	}

	public double getXYResolution() {
		return this.XYResolution;
	}

	public void setXYResolution(double resolution) {
		this.XYResolution = resolution;
	}

	public double getZResolution() {
		return this.ZResolution;
	}

	public void setZResolution(double resolution) {
		this.ZResolution = resolution;
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}
	
	public boolean isConfFileExists(){
		File maConf=new File(this.configurationFilePath);
		if(maConf.exists()){
			return true;
		}else{
			return false;
		}
	}
	
	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	/** 
	 * Recursively deletes a directory; when simulate is set, only checks that everything is writable.
	**/
	public static boolean deleteDir(File dir, boolean simulate) {
		// Children are handled depth first, and the walk stops at the first failure, leaving later
		// entries untouched. In simulate mode nothing is deleted, and the result is true only if
		// canWrite holds for every entry of the tree. A plain file goes straight to the final
		// step.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i=0; i<children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]), simulate); 
				if (!success) {
					return false;
				}
			}
		}
        
		if (simulate) {
			return dir.canWrite();
		}
		
		return dir.delete();
	}

	/**
	 * Read-only view of the current list. Because adds and removals replace the list, a view taken
	 * earlier keeps showing the old contents.
	 */
	public List<Nucleus> getNucleusList() {
		return Collections.unmodifiableList(this.nucleusList);
	}

	public int getNbChannel() {
		return this.nbChannel;
	}

	/************************/
	/* Private methods      */
	/************************/
	

	private boolean parseFile(File file){
		// Reads lines until the first one starting with "end". Keys are matched as prefixes of the
		// trimmed line, and each value is the trimmed text after the first "=". The result is true
		// only when the channel count and both resolutions have been read and exactly that many
		// "directory" lines were seen.
		BufferedReader bufferedReader=null;
		int count =0;
		boolean status=false;
		try {
			bufferedReader=new BufferedReader(new FileReader(file));
			String line;
			while((line=bufferedReader.readLine()) != null){
				line=line.trim();
				if(line.indexOf("begin")==0){
					// -1 marks a value as not read yet, for the completeness check at the "end"
					// line.
					this.nbChannel=-1;
					this.XYResolution=-1;
					this.ZResolution=-1;
					count=0;
				}

				if(line.indexOf("number of color")==0){
					String donnee = line.substring(line.indexOf("=")+1,line.length());
					donnee = donnee.trim();
					this.nbChannel=Integer.parseInt(donnee);
					// The count line must come before the channel blocks: it replaces the whole
					// channel array with fresh configurations, discarding any channel values
					// already parsed.
					this.fishChannels= new FishConfPlus[this.nbChannel];
					for(int i=0;i<this.nbChannel;i++){
						this.fishChannels[i]= new FishConfPlus(i,this.userPreferences, true);
					}
				}

				if(line.indexOf("path")==0){
					String donnee = line.substring(line.indexOf("=")+1,line.length());
					donnee = donnee.trim();
					// The path in the file replaces the base directory only when the command-line
					// option asks for it; otherwise the directory the file was opened from is
					// kept.
					if(application.getCommandLineOptions().isReadPathFromConfFile()){
						System.out.println("Field directory path is read from configuration file");
						this.baseDirectory=donnee;
						this.name=new File(this.baseDirectory).getName();
					}
					System.out.println("path="+this.baseDirectory);
				}

				// Each "directory" line opens the next channel block, so count is the 1-based
				// number of the channel that receives the following keys, stored at count-1. A
				// block beyond the declared count stops parsing with false; e.g. with "number of
				// color = 2", a third directory line fails the file.
				if(line.indexOf("directory")==0){
					if(count<this.nbChannel){
						count++;
					}else{
						status=false;
						break;
					}
				}

				// Any line starting with "end" closes the configuration; every other line is
				// tested against each key below.
				if(line.indexOf("end")!=0){
					if(line.indexOf("resolution on XY")==0){
						String donnee = line.substring(line.indexOf("=")+1,line.length());
						donnee = donnee.trim();
						this.XYResolution=Double.parseDouble(donnee);
					}

					if(line.indexOf("resolution on Z")==0){
						String donnee = line.substring(line.indexOf("=")+1,line.length());
						donnee = donnee.trim();
						this.ZResolution=Double.parseDouble(donnee);
					}
					
					if(line.indexOf("save segmented image")==0){
						String donnee = line.substring(line.indexOf("=")+1,line.length());
						donnee = donnee.trim();
						this.SaveSegmentedImage=Boolean.valueOf(donnee);
					}
					
					if(line.indexOf("object center type")==0){
						String donnee = line.substring(line.indexOf("=")+1,line.length());
						donnee = donnee.trim();
						this.objectCenterType=ObjectCenterType.getFromString(donnee);
					}

					// A name starting with TC_, in any case, turns top-hat off. A later "skip
					// topHat3D" line in the same block overrides this, and saveConfFile writes
					// that line after the name for every channel.
					if(line.indexOf("name of color")==0){
						String donnee = line.substring(line.indexOf("=")+1,line.length());
						donnee = donnee.trim();
						this.fishChannels[count-1].setName(donnee);
						if (donnee.toUpperCase().startsWith("TC_")) {
							this.fishChannels[count-1].setSkipTopHat3D(true);
						}
					}

					if(line.indexOf("SNR1")==0){
						String donnee = line.substring(line.indexOf("=")+1,line.length());
						donnee = donnee.trim();
						this.fishChannels[count-1].setSNR1(Double.parseDouble(donnee));
					}

					if(line.indexOf("SNR2")==0){
						String donnee = line.substring(line.indexOf("=")+1,line.length());
						donnee = donnee.trim();
						this.fishChannels[count-1].setSNR2(Double.parseDouble(donnee));
					}
					if(line.indexOf("number objects max")==0){
						String donnee = line.substring(line.indexOf("=")+1,line.length());
						donnee = donnee.trim();
						this.fishChannels[count-1].setNbObjMax(Integer.parseInt(donnee));
					}
					if(line.indexOf("volume object minimum")==0){
						String donnee = line.substring(line.indexOf("=")+1,line.length());
						donnee = donnee.trim();
						this.fishChannels[count-1].setVolMin(Double.parseDouble(donnee));
					}
					if(line.indexOf("volume object maximum")==0){
						String donnee = line.substring(line.indexOf("=")+1,line.length());
						donnee = donnee.trim();
						this.fishChannels[count-1].setVolMax(Double.parseDouble(donnee));
					}
					if(line.indexOf("volume object double")==0){
						String donnee = line.substring(line.indexOf("=")+1,line.length());
						donnee = donnee.trim();
						this.fishChannels[count-1].setVol2(Double.parseDouble(donnee));
					}
					if(line.indexOf("distance object minimum")==0){
						String donnee = line.substring(line.indexOf("=")+1,line.length());
						donnee = donnee.trim();
						this.fishChannels[count-1].setDist(Double.parseDouble(donnee));
					}
					if(line.indexOf("fill holes")==0){
						String donnee = line.substring(line.indexOf("=")+1,line.length());
						donnee = donnee.trim();
						this.fishChannels[count-1].setFillHoles(Boolean.valueOf(donnee));
					}
					if(line.indexOf("lut")==0){
						String donnee = line.substring(line.indexOf("=")+1,line.length());
						donnee = donnee.trim();
						this.fishChannels[count-1].setLut(donnee);
					}
					if(line.indexOf("seuil")==0){
						String donnee = line.substring(line.indexOf("=")+1,line.length());
						donnee = donnee.trim();
						this.fishChannels[count-1].setSeuil(Integer.parseInt(donnee));
					}
					if(line.indexOf("skip median3D")==0){
						String donnee = line.substring(line.indexOf("=")+1,line.length());
						donnee = donnee.trim();
						this.fishChannels[count-1].setSkipMedian3D(Boolean.valueOf(donnee));
					}
					if(line.indexOf("skip topHat3D")==0){
						String donnee = line.substring(line.indexOf("=")+1,line.length());
						donnee = donnee.trim();
						this.fishChannels[count-1].setSkipTopHat3D(Boolean.valueOf(donnee));
					}
					if(line.indexOf("morphomath")==0){
						String donnee = line.substring(line.indexOf("=")+1,line.length());
						donnee = donnee.trim();
						this.fishChannels[count-1].setMorphoMath(Boolean.valueOf(donnee));
					}

					if(line.indexOf("measure_feret")==0){
						String donnee = line.substring(line.indexOf("=")+1,line.length());
						donnee = donnee.trim();
						this.fishChannels[count-1].setMeasureFeret(Boolean.valueOf(donnee));
					}
					
					// The constraint string holds both the constraint name and the target channel
					// name. When createNewChannelConstraint returns null, the channel keeps its
					// current constraint.
					if (line.indexOf("other_channel_constraint")==0){
						String donnee = line.substring(line.indexOf("=")+1,line.length());
						donnee = donnee.trim();
						String constraintName = OtherChannelConstraint.getConstraintNameFromConfString(donnee);
						String channelName = OtherChannelConstraint.getChannelNameFromConfString(donnee);
						OtherChannelConstraint otherChannelConstraint = OtherChannelConstraint.createNewChannelConstraint(channelName, OtherChannelConstraint.getConstraintTypeFromName(constraintName));
						if (otherChannelConstraint!=null){
							this.fishChannels[count-1].setOtherChannelConstraint(otherChannelConstraint);
						}
					}
				}else{
					// Example: a count of 3, both resolutions and 3 directory lines give true; a
					// missing "resolution on Z" leaves -1 and gives false.
					if(this.nbChannel!=-1 && this.XYResolution!=-1 && this.ZResolution!=-1 && count==this.nbChannel){
						status=true;
					}
					else{
						status=false;
					}
					break;
				}
			}
			bufferedReader.close();
		} catch (FileNotFoundException e) {
			this.logError(file.getAbsolutePath() + " not found");
			e.printStackTrace();
		} catch (IOException e) {
			this.logError(file.getAbsolutePath() + " reading problems");
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * Sized by nbChannel, which equals the array length after the constructor, parseFile or
	 * resizeFishConfig.
	 */
	public String[] getChannelsNamesList () {
		String result[];
		result = new String[this.nbChannel];
		for (int i = 0 ; i<this.nbChannel; i++) {
			result[i] = this.fishChannels[i].getName();
		}
		
		return result;
		
	}

	public ArrayList<String> getChannelsNamesArrayList () {
		ArrayList<String> result = new ArrayList<String>(this.nbChannel);
		for (int i = 0 ; i<this.nbChannel; i++) {
			result.add(i, this.fishChannels[i].getName());
		}
		
		return result;
	}

	/**
	 * Constraint names in enum declaration order; getConstraintFriendlyNames uses the same order,
	 * so index i means the same constraint in both lists.
	 */
	public ArrayList<String> getConstraintNamesArrayList () {
		int nb = OtherChannelConstraint.ChannelConstraintType.values().length;
		ArrayList<String> result = new ArrayList<String>(nb);
		for (int i = 0 ; i<nb; i++) {
			result.add(i, OtherChannelConstraint.ChannelConstraintType.values()[i].toString());
		}
		return result;
	}
	
	public String[] getConstraintFriendlyNames () {
		int nb = OtherChannelConstraint.ChannelConstraintType.values().length;
		String result[];
		result = new String[nb];
		for (int i = 0 ; i<nb; i++) {
			result[i] = OtherChannelConstraint.ChannelConstraintType.values()[i].getfriendlyName();
		}
		return result;
	}

	public ArrayList<Object> getConstraintFriendlyNamesArrayList () {
		int nb = OtherChannelConstraint.ChannelConstraintType.values().length;
		ArrayList<Object> result = new ArrayList<Object>(nb);
		for (int i = 0 ; i<nb; i++) {
			result.add(i, OtherChannelConstraint.ChannelConstraintType.values()[i].getfriendlyName());
		}
		return result;
	}
	
	/**
	 * The XY resolution is used for both width and height and the Z resolution for depth; the unit
	 * is left at Calibration's default.
	 */
	public Calibration getCalibration() {
		Calibration calibration = new Calibration();
		calibration.pixelWidth = this.getXYResolution();
		calibration.pixelHeight = this.getXYResolution();
		calibration.pixelDepth = this.getZResolution();
		return calibration;
	}

	public String toString() {
		return baseDirectory;
	}

	public String getChannelName(int index) {
		return fishChannels[index].getName();
	}

	/**
	 * Exact, case-sensitive name match; the first match wins, and -1 means no channel has that
	 * name.
	 */
	public int getChannelIndex(String name) {
		for (int i=0;i<fishChannels.length;i++) {
			if (this.fishChannels[i].getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Each cell's own cancel flag is cleared before it runs; if the cell ends canceled, the shared
	 * flag stops the loop before the next cell. The shared flag is not cleared at the start, so
	 * after an earlier cancel no cell runs until setCanceled(false) is called. The loop walks the
	 * list object current at its start; adds or removals during the loop replace the field and
	 * leave this iteration undisturbed.
	 */
	public void processAllNucleus(FishNucleusResult.ProcessType processType) {
		processingAll = true;
		for (Nucleus nucleus : nucleusList) {
			if (isCancelled()) {
				break;
			}
			nucleus.setCanceled(false); // a former cancel of this cell must not stop this run
			nucleus.process(processType);
			if (nucleus.isCanceled()) {
				setCanceled(true);
			
			}
		}
		processingAll = false;
	}
	
	/**
	 * Same loop and cancel rules as processAllNucleus, over the user's selected cells.
	 */
	public void processSelectedNucleus(FishNucleusResult.ProcessType processType) {
		processingAll = true;
		for (Nucleus nucleus : getSelectedNucleus()) {
			if (isCancelled()) {
				break;
			}
			nucleus.setCanceled(false); // a former cancel of this cell must not stop this run
			nucleus.process(processType);
			if (nucleus.isCanceled()) {
				setCanceled(true);
			
			}
		}
		processingAll = false;
	}
	
	/*****************/
	/* GUI methods   */
	/*****************/ 

	public Object getSelectedNode() {
		return selectedNode;
	}

	/**
	 * Stores the node and both parents together, then notifies selection listeners once.
	 */
	public void setSelectedNode(Object selectedNode, Nucleus parentNucleus, Channel parentChannel) {
		this.selectedNode = selectedNode;
		this.selectedNodeParentNucleus = parentNucleus;
		this.selectedNodeParentChannel = parentChannel;
		fireSelectionChanged();
	}
	
	/**
	 * Keeps the caller's list itself, without copying it and without firing an event.
	 */
	public void setSelectedNucleus( ArrayList<Nucleus> nucleusSelection) {
		this.nucleusSelection = nucleusSelection;
	
	}
	public ArrayList<Nucleus> getSelectedNucleus( ) {
		return this.nucleusSelection;
	
	}
	
	/**
	 * Listeners are copied to an array first, so a listener may add or remove listeners while
	 * being notified.
	 */
	public void fireSelectionChanged() {
		SelectionEvent selectionEvent = new SelectionEvent(this, this.selectedNode, this.selectedNodeParentChannel, this.selectedNodeParentNucleus);
		for (SelectionListener listener : selectionListeners.toArray(new SelectionListener[selectionListeners.size()])) {
			listener.selectionChanged(selectionEvent);
		}
	}

	/**
	 * Copy-on-write: a new list receives the cell and is sorted by Nucleus's natural order, so any
	 * loop or unmodifiable view over the old list is left unchanged and cannot throw
	 * ConcurrentModificationException. Adding the same cell twice stores it twice.
	 */
	public void addNucleus(Nucleus oneNucleus) {
		this.nucleusList = new ArrayList<Nucleus>(nucleusList);
		this.nucleusList.add(oneNucleus);
		Collections.sort(this.nucleusList);
	}

	/**
	 * Compares cell names with the decimal form of numCell, so 7 finds "7" but not "07"; returns
	 * null when no cell has that name.
	 */
	public Nucleus getNucleus(int numCell) {
		for (Nucleus nucleus : getNucleusList()) {
			if (nucleus.getName().equals( String.valueOf( numCell ) ) ) {
				return nucleus;
			}
		}
		return null;
	}
	
	/**
	 * Removes each selected cell in turn and stops early once the shared cancel flag is set.
	 */
	public void removeSelectedNucleus() {
		for (Nucleus nucleus : getSelectedNucleus()) {
			if (isCancelled()) {
				break;
			}
			removeNucleus( nucleus );
			if (nucleus.isCanceled()) {
				setCanceled(true);
			
			}
		}
	}
	/**
	 * A cell not in the list is ignored. The directory is first walked in simulate mode, so an
	 * unwritable entry stops the removal before anything is deleted; the cell's log appenders are
	 * then released and the real delete runs. Only a complete delete removes the database record,
	 * drops the cell from the list, rebuilds the preview and fires DELETE with the cell's former
	 * index. On any failure the cell's logger is recreated, the error is logged there, and the
	 * cell stays in the list.
	 */
	public void removeNucleus(Nucleus oneNucleus) {
		int index = this.nucleusList.indexOf(oneNucleus);
		if (index!=-1) {
			deselectItem(oneNucleus);
			boolean deleted = true;
			oneNucleus.getLogger();
			if (deleteDir(new File(oneNucleus.getAbsolutePath()), true)) {
				oneNucleus.getLogger().removeAllAppenders();
				oneNucleus.removeChannelsLoggers();
				if (deleteDir(new File(oneNucleus.getAbsolutePath()), false)) {

					try {
						if (useDatabase()) {
							oneNucleus.removeFromDatabase();
						}
					}catch (Exception e) {
						logError(e.getMessage());
					}
					// Copied before the removal, for the same reason as in addNucleus.
					this.nucleusList = new ArrayList<Nucleus>(this.nucleusList);
					Nucleus removedNucleus = this.nucleusList.remove(index);
					oneNucleus.getFishConfig().RefreshPreviewImageFile();
					fireNucleusChanged( removedNucleus , index , NucleusEvent.Type.DELETE );
				} else {
					deleted = false;
				}
					
			} else {
				deleted = false;
			}
			if (!deleted) {
				oneNucleus.createLogger();
				oneNucleus.logError("Unable to delete files for nucleus " + oneNucleus.getName());
			}
		}
	}
	
	/**
	 * Helpers for setNucleusSeuil; the channel is looked up in the cell by the given name.
	 */
	private void setNucleusSeuilType(Nucleus oneNucleus, String channel, FishImage3D.SeuilType seuilType) {
		oneNucleus.getChannels().get(channel).setSeuilType(seuilType);
	}

	private void setNucleusSeuilValue(Nucleus oneNucleus, String channel, int seuilValue) {
		oneNucleus.getChannels().get(channel).setSeuilValue(seuilValue);
	}

	/**
	 * Clears the selection when it lies inside this cell, and clears the displayed cell when it is
	 * this one. Either case, or both, fires a single selection event.
	 */
	public void deselectItem(Nucleus oneNucleus) {
		boolean selectionChangedToFire = false;
		if (selectedNodeParentNucleus != null && selectedNodeParentNucleus.equals(oneNucleus)) {
			this.selectedNode = null;
			this.selectedNodeParentChannel = null;
			this.selectedNodeParentNucleus = null;
			selectionChangedToFire = true;
		}
		if (oneNucleus.equals(getDisplayedNucleus())) {
			setDisplayedNucleus(null);
			selectionChangedToFire = true;
		}
		if (selectionChangedToFire) {
			fireSelectionChanged();
		}
	}
	
    /**
     * Builds the event only when listeners exist, and notifies a snapshot copy so listeners may
     * change the list during dispatch.
     */
    public synchronized void fireNucleusChanged(Nucleus oneNucleus,int index,NucleusEvent.Type eventType){
       if ( !nucleusListeners.isEmpty() )
        {
            NucleusEvent nucleusEvent =new NucleusEvent(this,oneNucleus,index,eventType);
            for (  NucleusListener listener : nucleusListeners.toArray( new NucleusListener[nucleusListeners.size()] ) )
            {
                listener.nucleusChanged(nucleusEvent);
            }
        }
    }

	public void addSelectionListener(SelectionListener listener) {
		selectionListeners.add(listener);
	}
	
	public void removeSelectionListener(SelectionListener listener) {
		selectionListeners.remove(listener);
	}

	public void addNucleusListener(NucleusListener listener) {
		nucleusListeners.add(listener);
	}
	
	public void removeNucleusListener(NucleusListener listener) {
		nucleusListeners.remove(listener);
	}
	
	public void addFishConfigListener(FishConfigListener listener) {
		fishConfigListeners.add(listener);
	}
	
	public void removeFishConfigListener(FishConfigListener listener) {
		fishConfigListeners.remove(listener);
	}
	
    /**
     * The event's source is this configuration and its subject is the fishConfig argument; the
     * text carries the progress or dialog message.
     */
    public void fireFishConfigEvent(FishConfig fishConfig,FishConfigEvent.Type eventType, String text){
        if ( !fishConfigListeners.isEmpty() ) {
            FishConfigEvent fishConfigEvent =new FishConfigEvent(this,fishConfig,eventType);
            fishConfigEvent.setText(text);
            for (  FishConfigListener listener : fishConfigListeners.toArray( new FishConfigListener[fishConfigListeners.size()] ) )
            {
                listener.fishConfigChanged(fishConfigEvent);
            }
        }
    }
    
	public String getName() {
		return name;
	}
	
	public DatabaseConfig getDatabaseConfig() {
		return databaseConfig;
	}

	public Nucleus getSelectedNodeParentNucleus() {
		return selectedNodeParentNucleus;
	}

	public Channel getSelectedNodeParentChannel() {
		return selectedNodeParentChannel;
	}

	public Nucleus getDisplayedNucleus() {
		return displayedNucleus;
	}

	public void setDisplayedNucleus(Nucleus displayedNucleus) {
		this.displayedNucleus=displayedNucleus;
	}

	public FishConfPlus[] getFishChannels() {
		return this.fishChannels;
	}

	public String getFish3dHeaderText() {
		return fish3dHeaderText;
	}

	public int getMedianRadius() {
		return medianRadius;
	}

	public int getTopHatRadius() {
		return topHatRadius;
	}

	/**
	 * Sets the threshold type, then the value, on the named channel of the cell. One
	 * CHANNEL_SEUIL_TYPE_CHANGED event is fired with the cell's current index, which is -1 if the
	 * cell is not in the list.
	 */
	public void setNucleusSeuil(Nucleus oneNucleus,String channel, FishImage3D.SeuilType seuilType, int seuilValue ){
		setNucleusSeuilType( oneNucleus, channel, seuilType);
		setNucleusSeuilValue( oneNucleus, channel, seuilValue);
		fireNucleusChanged( oneNucleus , this.getNucleusList().indexOf(oneNucleus) , NucleusEvent.Type.CHANNEL_SEUIL_TYPE_CHANGED  );
	}

	public int getIndex(Nucleus nucleus) {
		return nucleusList.indexOf(nucleus);
	}
	
	/**************/
	/* Loggers    */
	/**************/
	public Logger getLogger() {
		return commonLogger;
	}
	
	/**
	 * The root level is set to INFO on each call. For a field, logs go to <base>/<name>.log under
	 * a logger named after the field. With no field, they go to nemo.log in the parent directory
	 * of the location SmartFish3D was loaded from. A console appender is added only when the
	 * application is not logging to a file.
	 */
	public void createFieldLogger() {
		Logger.getRootLogger().setLevel(Level.INFO);
		if(!isEmpty()) {
			commonLogger = Logger.getLogger(getName());
			// a field opened again replaces the appenders of its earlier opening
			commonLogger.removeAllAppenders();
			try {
			commonLogger.addAppender(new FileAppender(new PatternLayout("%d{ISO8601} %-5p - %m%n"), this.baseDirectory + FILESEP + this.getName()+".log"));
				if ( ! this.application.isLogToFile() ) {
					ConsoleAppender consoleAppender = new ConsoleAppender(new PatternLayout("%d{ISO8601} %-5p - %m%n"));
					consoleAppender.setName("console");
					consoleAppender.activateOptions();
					commonLogger.addAppender(consoleAppender);
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		} else {
			commonLogger = Logger.getLogger(APPLICATION_NAME);
			commonLogger.removeAllAppenders();
			try {
				File file = new File(URI.create(SmartFish3D.class.getProtectionDomain().getCodeSource().getLocation().toString()));
				File parent = file.getParentFile();
				String path = parent.getAbsolutePath()+FILESEP + APPLICATION_NAME + ".log";
				System.out.println("redirecting empty fishconfig  stdout and stderr in " + path);
				commonLogger.addAppender(new FileAppender(new PatternLayout("%d{ISO8601} %-5p - %m%n"), path));
				if ( ! this.application.isLogToFile() ) {
					ConsoleAppender consoleAppender = new ConsoleAppender(new PatternLayout("%d{ISO8601} %-5p - %m%n"));
					consoleAppender.setName("console");
					consoleAppender.activateOptions();
					commonLogger.addAppender(consoleAppender);
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
	}
	
	/**
	 * commonLogger must already exist, so createFieldLogger has to run before this.
	 */
	public void logInfo(String message) {
		commonLogger.info(message);
	}
	
	public void logError(String message) {
		commonLogger.error(message);
	}
	
////////////////////
/// Not implemented
////////////////////

	public boolean isModified() {
		return false;
	}

	public void setName(String fishConfigName) {
	}

	public void setModified(boolean b) {
	}

	public boolean isRunning() {
		return false;
	}

	/**
	 * Index nbChannel stands for the RGB composite. E.g. with 3 channels, 0 to 2 give
	 * channel-0.tif to channel-2.tif, and 3 gives <base>/<name>-RGB.tif.
	 */
	public String getFieldChannelImagePath(int i) {
		if (i == this.getNbChannel()) {
			return this.getBaseDirectory()+FILESEP+name+CELL_RGB_COLOR_IMAGE_SUFFIX;
		}
		return this.getBaseDirectory()+FILESEP+"channel-"+i+".tif";
	}
	
	public String getCellBaseDirectory() {
		return this.getBaseDirectory() + FILESEP + "cell";
	}

	public boolean isNucleusDirExists(int numCell) { 
        // Construction d'un objet File 
        File cellDir = new File(this.getCellBaseDirectory() + FILESEP + numCell); 
        // Test d'existence 
        if (cellDir.exists()) {
        	return true;
        } else {
        	return false;
        }
	}
	
	/**
	 * Cuts one cell out of the field from a user ROI under number numCell, replacing any cell with
	 * that number. Every slice of every channel is cropped to the ROI bounds, pixels outside the
	 * ROI are set to 0, and the slice is colored with the channel's LUT and saved as
	 * cell/<numCell>/<channel>/ima<n>.tif. The cell is then created with a copy of the ROI, added,
	 * announced with ADD and its ROI saved, and the preview is refreshed.
	 */
	public void addCell(Roi userRoi, int numCell) {
		ImageProcessor ip;
		ip = null;
		int minx, miny, maxx, maxy;
        int i, id, ic, x, y;        
        
        logInfo("Adding new manual cell number " + numCell);
        
		File fieldCellBaseDir = new File(this.getCellBaseDirectory());
		if (!fieldCellBaseDir.exists()) {
			fieldCellBaseDir.mkdir();
			logInfo("Creating " + fieldCellBaseDir);
		}

		// The old cell is removed first, so its directory and list entry are gone before the new
		// files are written.
		Nucleus nucleus = getNucleus(numCell);
		if (nucleus != null) {
			removeNucleus(nucleus);
			logInfo("Deleting existing " + nucleus.getAbsolutePath());
		}
		File cellDir = new File(this.getCellBaseDirectory() + FILESEP + numCell);
		if (!cellDir.exists()) {
			cellDir.mkdir();
			logInfo("Creating " + cellDir);
		}
		// A failed mkdir, for instance when the folder already exists, is only logged; saving into
		// the folder still proceeds.
		for (i = 0; i < this.getNbChannel(); i++) {
			File dir = new File(cellDir.getAbsolutePath() + FILESEP + this.getChannelConf(i).getName());
			if (dir.mkdir()) {
				logInfo("Creating " + dir);
			} else {
				logError("Cannot create "+ dir);
			}
		}
		
		ImagePlus imagePlus =null;
        ImageStack[] stacks = new ImageStack[this.getNbChannel()];
        // Every channel stack is loaded. imagePlus ends up holding the last channel, whose
        // processor gives the reference size for the bounds check and the blank slice.
        for (i = 0; i < this.getNbChannel(); i++) {
			imagePlus = new ImagePlus(this.getFieldChannelImagePath(i));
			stacks[i] = imagePlus.getStack();
        }
        
		ip = imagePlus.getProcessor();
        
	    int width = stacks[0].getWidth();
	    int height = stacks[0].getHeight();

	    // initialisation des image gray et mask
	    
	    int canalDAPI=9999;
	    int dapiTx=0;
	    int dapiTy=0;
	    int dapiTz=0;

	    // determination de la ROI
	    Rectangle roi=userRoi.getBounds();
	    // With the shifts at 0, roiDAPI is an unshifted copy of the ROI bounds.
	    Rectangle roiDAPI= (Rectangle)roi.clone();
	    roiDAPI.setLocation(roiDAPI.x+dapiTx, roiDAPI.y+dapiTy);
	    minx=roiDAPI.x;
	    miny=roiDAPI.y;
	    maxx=roiDAPI.x+roiDAPI.width;
	    maxy=roiDAPI.y+roiDAPI.height;

	    // Only a warning is printed; cropping goes ahead with the bounds as they are.
	    if (minx < 0 || maxx >= ip.getWidth() || miny < 0 || maxy >= ip.getHeight()) {
	      System.err.println("ROI is out of image because of channel translation");
	    }

	    // creation du mask pour decouper correctement les images
	    Roi maskroi=userRoi;
	    // The mask is built at full field size by testing each pixel against the ROI, then cropped
	    // to the ROI bounds so it lines up pixel for pixel with each cropped slice in DecoupeMask.
	    ByteProcessor maskimage = new ByteProcessor(width, height);
	    for (x = 0; x < width; x++) {
	      for (y = 0; y < height; y++) {
	    	if (maskroi.contains(x, y)) {
	    		maskimage.putPixel(x, y, 255);
	    	}
	      }
	    }

	    maskimage.setRoi(userRoi);
	    maskimage = (ByteProcessor) maskimage.crop();

	    int idapi=0;

	    ImageProcessor black = ip.createProcessor(ip.getWidth(), ip.getHeight());

	    // Slice numbers are zero-padded to the digit count of the stack size, so the files sort in
	    // slice order. E.g. 45 slices give ima01 to ima45, and 120 slices give ima001 to ima120.
	    integerFormat.setMinimumIntegerDigits((Integer.toString(stacks[0].getSize())).length());
	    for (ic = 0; ic < this.getNbChannel(); ic++) {
	      for (id = 1; id <= stacks[0].getSize(); id++) {
	        ImageProcessor ima;
	        if (ic == canalDAPI) {
	          idapi = id + dapiTz ;
	          if (idapi< 1 || idapi > stacks[0].getSize()) {
	            ima=black;
	          } else {
	            ima = stacks[ic].getProcessor (id + dapiTz);
	          }
	          ima.setRoi(roiDAPI);
	        } else {
	          ima = stacks[ic].getProcessor (id);
	          ima.setRoi(userRoi);
	        }
	        ImageProcessor tmp = ima.crop();
	        DecoupeMask(tmp, maskimage, 0);
	        ImagePlus plus = new ImagePlus("img", tmp);
	        // IJ.run applies the LUT command to the current image, so the cropped slice is made
	        // the temporary current image first.
	        WindowManager.setTempCurrentImage(plus);
	        IJ.run(this.getChannelConf(ic).getLut());

	        //  saving one image into a specified directory
	        FileSaver fs = new FileSaver(plus);
	        fs.saveAsTiff(this.getCellBaseDirectory() + FILESEP + numCell + FILESEP + this.getChannelConf(ic).getName() + FILESEP + "ima" + integerFormat.format(id) + ".tif");
	        plus.flush();
	        plus= null;
	      }

	    }
	    
	    // the nucleus keeps its own copy of the roi
	    Roi clonedRoi = (Roi)maskroi.clone();
		Nucleus myNucleus = new Nucleus(Integer.toString(numCell), this.getCellBaseDirectory() + FILESEP + numCell,true,clonedRoi,this,this.getName());	 
		this.addNucleus(myNucleus);
		fireNucleusChanged( myNucleus , nucleusList.indexOf(myNucleus) , NucleusEvent.Type.ADD );

		myNucleus.saveRoi();
		this.RefreshFieldImageFile(stacks);
        stacks= null;
        imagePlus.flush();
        imagePlus = null;
	}

	/**
	 * Sets to val every pixel whose mask value is 0. ip and the mask must be the same size, which
	 * addCell ensures by cropping both to the same bounds. E.g. a square crop of a round ROI loses
	 * its corners.
	 */
	private void DecoupeMask(ImageProcessor ip, ImageProcessor maskimage, int val) {
	    for (int i = 0; i < ip.getWidth(); i++) {
	      for (int j = 0; j < ip.getHeight(); j++) {
	        if (maskimage.getPixel (i, j) == 0) {
	          ip.putPixel(i, j, val);
	        }
	      }
	    }
	}
	
	/**
	 * Finds nuclei on an average Z projection of the nucleus channel and turns each accepted
	 * particle into a cell numbered from numCell upward, returning the next unused number. E.g.
	 * starting at 5 with three accepted particles creates cells 5, 6 and 7 and returns 8. All
	 * channel stacks are loaded for the cut-outs. The projection, with each accepted cell filled
	 * grey and labelled with its number, is saved as automatic_cut.tif.
	 */
	public int addCellsAutomatically(int numCell, double circ_min, int area_min, int extension) {
        logInfo("Adding cell automatically from number " + numCell);
		boolean DEBUG = false;
        ImagePlus plus[];
		int i;
		ImagePlus imagePlus =null;
        plus = new ImagePlus[this.getNbChannel()];
        ImageStack[] stacks = new ImageStack[this.getNbChannel()];
        for (i = 0; i < this.getNbChannel(); i++) {
			plus[i] = new ImagePlus(this.getFieldChannelImagePath(i));
			stacks[i] = plus[i].getImageStack();
        }
                
        boolean ok = true;
        
        // Find nucleus channel
        int nucleusChannel = this.getNucleusChannelIndex();
		int width = plus[nucleusChannel].getWidth();
		int height = plus[nucleusChannel].getHeight();
		ZProjector myZprojector =  new ZProjector(plus[nucleusChannel]);
		myZprojector.setMethod(ZProjector.AVG_METHOD);
		myZprojector.doProjection();
		// Averaging along Z and converting to 8-bit gives one grey image, which the auto threshold
		// below turns into a binary mask.
		ImagePlus impProcess = myZprojector.getProjection();
		ImageConverter myConv = new ImageConverter(impProcess);
		myConv.convertToGray8();
		ImageProcessor ipProcess = impProcess.getProcessor();
		myZprojector = null;
		
		if (DEBUG) {
			new ImagePlus ( "avant seuillage", ipProcess ).show();
		}
		ipProcess.threshold(ipProcess.getAutoThreshold());
		if (DEBUG) {
			new ImagePlus ( "apres seuillage", ipProcess ).show();
		}
		// Morphological filtering of the thresholded projection
		ipProcess.invert();
		ipProcess.dilate();
		ipProcess.dilate();	
		ipProcess.erode();
		ipProcess.erode();
		ipProcess.erode();
		ipProcess.erode();
		ipProcess.dilate();
		ipProcess.dilate();
		if (DEBUG) {
			new ImagePlus ( "apres morphoMath", ipProcess ).show();
		}
		// The watershed splits touching nuclei so that the particle analyzer sees them as separate
		// objects.
		// The mask holds black nuclei on white: EDM and the particle analyzer must take black as foreground
		boolean blackBackground = ij.Prefs.blackBackground;
		ij.Prefs.blackBackground = false;
		EDM myFilter = new EDM();
		myFilter.setup("watershed", impProcess);
		myFilter.run(ipProcess);
		
		if (DEBUG) {
			new ImagePlus ( "apres watershed", ipProcess ).show();
		}
		// detect objects using ImageJ Analyze particles
		ResultsTable resTable = new ResultsTable();		
		// area, centroid, perimeter and circularity
		int myMeasurements = 8353;
		// exclude edge particles, clear worksheet, record starts, show none
		int myOptions = 712;
		// Particles with an area below 100 or above 999999, in the image's area units, are
		// ignored. resTable gets one row per particle, including its start point, circularity and
		// area.
		ParticleAnalyzer myPA = new ParticleAnalyzer(myOptions, myMeasurements, resTable, 100, 999999);
		ok = myPA .analyze(impProcess);
		// The user's black-background preference is restored only after the particle analyzer,
		// which also reads it, has run.
		ij.Prefs.blackBackground = blackBackground;
		myPA  = null;
		if (DEBUG) {
			impProcess.show();
			impProcess.updateAndDraw();
		}
		File fieldCellBaseDir = new File(this.getCellBaseDirectory());
		if (!fieldCellBaseDir.exists()) {
			fieldCellBaseDir.mkdir();
			logInfo("Creating " + fieldCellBaseDir);
		}
		int slice = 1;
		// Rows failing either limit are skipped without using a cell number: circularity must be
		// at least circ_min, and area must be strictly above area_min.
		for (i = 0; i<resTable.getCounter();i++) {
			float x = (float) resTable.getValue("XStart", i);
			float y = (float) resTable.getValue("YStart", i);
			float circularity = (float) resTable.getValue(ResultsTable.CIRCULARITY, i);
			float area = (float) resTable.getValue(ResultsTable.AREA, i);
		    if (circularity >= circ_min && area > area_min) {
		    	// The wand starts at the particle's recorded start pixel, a point on its outline,
		    	// and so traces that particle on the projection. Convex Hull and Enlarge then act
		    	// on this selection because the projection is the temporary current image.
		    	WindowManager.setTempCurrentImage(impProcess);
		    	IJ.doWand((int) x, (int) y);
		    	
		    	//We apply Convex Hull, this is good to correct little errors of segmentation
		    	IJ.run("Convex Hull");
		    	//We apply the enlargement expecting for the user
		    	IJ.run("Enlarge...", "enlarge=" + extension);
		
		    	PolygonRoi myROI = (PolygonRoi)impProcess.getRoi();
		    	Roi myTrueROI = (Roi)impProcess.getRoi().clone();
		    	// Draw the cell number on the nucleus
		        ipProcess.setValue(128);
		        ipProcess.fillPolygon(myROI.getPolygon());
		        ipProcess.setFont(new Font("Courier", Font.BOLD, 20));
		        ipProcess.setJustification(ImageProcessor.CENTER_JUSTIFY);
		        ipProcess.setValue(0);
		        ipProcess.drawString(Integer.toString(numCell), myROI.getBounds().x + myROI.getBounds().width/2, myROI.getBounds().y + myROI.getBounds().height/2);
			
		    	// get mask for cutting out the nucleus
		        ImageProcessor ipMask = impProcess.getMask();
		    	if (DEBUG) {
		    		ImagePlus impDebug = new ImagePlus("Mask", ipMask); 
		    		impDebug.show();			
		    	}

				// Same replacement rule as in addCell: an existing cell with this number is
				// removed before its files are rewritten.
				Nucleus nucleus = getNucleus(numCell);
				if (nucleus != null) {
					removeNucleus(nucleus);
					logInfo("Deleting existing " + nucleus.getAbsolutePath());
				}
				File cellDir = new File(this.getCellBaseDirectory() + FILESEP + numCell);
				if (!cellDir.exists()) {
					cellDir.mkdir();
					logInfo("Creating " + cellDir);
				}
				
				// Same zero-padding rule as in addCell, based on the first channel's slice count.
				integerFormat.setMinimumIntegerDigits((Integer.toString(stacks[0].getSize())).length());
				//For each channel
				for (int canal = 0; canal< getNbChannel(); canal++) {
					//Create the channel directory
					File dir = new File(this.getCellBaseDirectory() + FILESEP + numCell +  FILESEP + this.getChannelConf(canal).getName());
					dir.mkdir();
					//For each slice
					for (slice = 1;slice<=stacks[canal].getSize(); slice++) {
						ImageProcessor ipResult = Tools.getMaskResult(ipMask, myROI.getBounds(), stacks[canal].getProcessor(slice), extension);
						
						//return this result to a plus object again
						ImagePlus plus1 = new ImagePlus("img", ipResult);
				        WindowManager.setTempCurrentImage(plus1);
				        //Apply the lut
				        IJ.run(this.getChannelConf(canal).getLut());
						// The temporary current image is cleared once the LUT is applied, so later
						// IJ commands do not act on this slice.
						WindowManager.setTempCurrentImage(null);
				        //  Save single image into a specified directory
				        FileSaver fs = new FileSaver(plus1);
				        fs.saveAsTiff(this.getCellBaseDirectory() + FILESEP + numCell +  FILESEP + this.getChannelConf(canal).getName() + "/ima" + integerFormat.format(slice) + ".tif" );
					}
				
				}
				 // create the nucleus
				Nucleus myNucleus = new Nucleus(Integer.toString(numCell), this.getCellBaseDirectory() + FILESEP + numCell,true,myROI,this,this.getName());	 
				this.addNucleus(myNucleus);
				this.fireNucleusChanged( myNucleus , this.nucleusList.indexOf(myNucleus) , NucleusEvent.Type.ADD );
				myNucleus.saveRoi();
				numCell++;
		    }			
		}
		// The count includes rejected particles, so it can exceed the number of cells made.
		logInfo(resTable.getCounter() + " cells found");
		WindowManager.setTempCurrentImage(null);
		this.RefreshFieldImageFile(stacks);
		FileSaver myFileSaver = new FileSaver(impProcess);
		myFileSaver.saveAsTiff( this.getBaseDirectory() + FILESEP + FIELD_PARTICLE_COUNTER_FILE_NAME);
		return numCell;
	}
	
	/**
	 * The stacks are used only to build the annotation the first time; later calls update the
	 * existing annotation and ignore them. In both cases the result is written to manual_cut.tif
	 * in the base directory.
	 */
	public void RefreshFieldImageFile(ImageStack[] stacks) {
		if (myAnnotation == null) {
			myAnnotation = new AnnotatedImage(stacks, this);
		} else {
			myAnnotation.update();
		}
		myAnnotation.save( this.getBaseDirectory() + FILESEP + FIELD_PREVIEW_FILE_NAME);
	}

	/**
	 * Works like RefreshFieldImageFile but reads the channel stacks from disk itself. They are
	 * loaded on every call, even when the annotation already exists.
	 */
	public void RefreshPreviewImageFile() {
		ImagePlus imagePlus = null;
        ImageStack[] stacks = new ImageStack[this.getNbChannel()];
        for (int i = 0; i < this.getNbChannel(); i++) {
			imagePlus = new ImagePlus(this.getFieldChannelImagePath(i));
			stacks[i] = imagePlus.getStack();
        }
		if (myAnnotation == null) {
			myAnnotation = new AnnotatedImage(stacks, this);
		} else {
			myAnnotation.update();
		}
		myAnnotation.save( this.getBaseDirectory() + FILESEP + FIELD_PREVIEW_FILE_NAME);
		imagePlus.flush();
		imagePlus = null;
		
	}
	
	/**
	 * Runs only when the RGB composite file does not exist yet, so the composite is not rebuilt
	 * after channel images change. Each readable channel is added in the ChannelColor constant
	 * whose name matches its LUT name exactly; a LUT name with no such constant throws
	 * IllegalArgumentException. The stack is saved with the field's resolutions and the unit
	 * "pixel".
	 */
	public void writeAllChannelsImage() {
		if (!new File(getFieldChannelImagePath(this.getNbChannel())).exists()) {	
			ImageStack rawChannel;
			ImagePlus plus;
			FileSaver fs0;
			logInfo("building all channels composite image ...");
			ColorImage3D colorImageBuilder = new ColorImage3D(this.getLogger());
			for(int i=0;i<this.getNbChannel();i++){
				rawChannel=this.getChannelImage(i);
				logInfo("channel " + i);
				if(rawChannel!=null)colorImageBuilder.setColor(rawChannel,ColorImage3D.ChannelColor.valueOf(this.getChannelConf(i).getLut()));
			}

			plus= new ImagePlus(this.getName(), colorImageBuilder.getStack());
			Calibration cal = new Calibration();
			cal.setUnit("pixel");
			cal.pixelWidth=this.getXYResolution();
			cal.pixelHeight=this.getXYResolution();
			cal.pixelDepth=this.getZResolution();
			plus.setCalibration(cal);
			fs0 = new FileSaver(plus);
			fs0.saveAsTiffStack(this.baseDirectory+FILESEP+this.getName()+CELL_RGB_COLOR_IMAGE_SUFFIX);
			plus.flush(); plus = null; fs0 = null;
		}
	}
	
	/**
	 * Returns null, after logging, when the image yields no stack; writeAllChannelsImage then
	 * skips that channel.
	 */
	public ImageStack getChannelImage(int index) {
		String path=this.baseDirectory+FILESEP+"channel-"+index+".tif";
		ImagePlus imagePlus = new ImagePlus(path);
		ImageStack images = imagePlus.getStack();
		if(images==null){
			logInfo("cannot load "+path);
			return null;
		}
		return images;
	}

	public AnnotatedImage getMyAnnotation() {
		return myAnnotation;
	}

	public void setMyAnnotation(AnnotatedImage myAnnotation) {
		this.myAnnotation = myAnnotation;
	}

	public String getConfigurationFilePath() {
		return configurationFilePath;
	}

	public void setConfigurationFilePath(String configurationFilePath) {
		this.configurationFilePath = configurationFilePath;
	}

	public UserPreferences getUserPreferences() {
		return userPreferences;
	}

	/**
	 * True only when the database is set up, the preferences say to connect, it was online before
	 * and isOnline now answers true. An exception from isOnline reaches the caller; loadNucleus
	 * and removeNucleus catch it.
	 */
	public boolean useDatabase() throws Exception {
		if (this.getDatabaseConfig().isSetup()) {
			if (this.getUserPreferences().connectedToDatabase()) {
				if (this.getDatabaseConfig().wasOnline()) {
					try {
						if (this.getDatabaseConfig().isOnline()) {
							return true;
						} else {
							return false;
						}
					} catch (Exception e) {
						throw e;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public SmartFish3DApplication getApplication() {
		return application;
	}
	
	public boolean isProcessingAll() {
		return processingAll;
	}

	/**
	 * Passing false is the only way to let processing run again after a cancel.
	 */
	public void setCanceled(boolean b) {
		cancelled = b;
		
	}

	public boolean isCancelled() {
		return cancelled;
	}
	
	public void addOneRunningProcess() {
		nbProcess++;
	}

	public void removeOneRunningProcess() {
		if (nbProcess > 0) {
			nbProcess--;
		}
	}

	public int getNbRunningProcess() {
		return nbProcess;
	}


	public void setUiController(UIController uiController) {
		this.uiController = uiController;
		
	}

	public UIController getUiController() {
		return uiController;
	}

	public ObjectCenterType getObjectCenterType() {
		return objectCenterType;
	}

	public void setObjectCenterType(ObjectCenterType objectCenterType) {
		this.objectCenterType = objectCenterType;
	}

}
