/*
 * Represents one cell folder on disk and everything done to it: per-channel state is restored from
 * .ser files, detection and measurement run per channel, and a FishNucleusResult holds the
 * cell-level results, which can also be mirrored into a SQL database. Most processing and editing
 * methods follow the same bracket: set the runtime status to PROCESSING and fire a start event
 * through FishConfig, do the channel work, strip the rejected_objects line from the data file,
 * refresh or create the results, save them, then set PROCESSED and fire the matching end event.
 * Whole-cell runs start one thread per channel and wait on a CountDownLatch before any step that
 * needs every channel finished. The canceled flag is read before each channel thread starts and is
 * cleared once a canceled run ends. Database state is cached in two fields that are refreshed by
 * explicit queries rather than kept live.
 */
package fish;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.io.Opener;
import ij.io.RoiEncoder;
import ij.measure.Calibration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Collator;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import tools.MiscFactory;

import u759.image3d.ColorImage3D;
import u759.image3d.IntImage3D;
import u759.utils.TabUtil;

/**
 * Cells compare and test equal by the integer value of their name, so every name must parse as an
 * int, or Integer.parseInt throws NumberFormatException; "7" and "007" compare as 0.
 */
public class Nucleus implements Comparable<Nucleus>{

	/**
	 * Cached answer to whether a nucleus row with this cell's full name exists; UNKNOWN is
	 * returned when user preferences say no database is connected, and also when the lookup query
	 * fails.
	 */
	public static enum DatabaseExistenceStatus{
		UNKNOWN,
		EXISTS,
		NOT_EXISTS
	}

    @SuppressWarnings("static-access")
	private String fileSep = System.getProperty("file.separator");
    
    private  static final Collator COMPARATOR = Collator.getInstance();

    private  String name;
    private  String field;
    /**
     * Field and name joined by "/", e.g. field "f1" and name "12" give "f1/12"; this string is the
     * value matched in the name column of the nucleus table.
     */
    private  String fullName;
    private  String absolutePath;
    /**
     * Stored as 0 or 1 in the manual_cut column, and only when the nucleus row is first inserted.
     */
    private  boolean manualCut;
    private Roi roi;
    /**
     * Keyed by channel name; loadChannel puts an entry for every configured name, so lookups
     * through getChannelName(i) find a Channel even for channels never processed.
     */
    private Hashtable<String,Channel> channels = new Hashtable();
    /**
     * Null means the cell has no results yet; isProcessed tests only this field, not
     * runtimeStatus.
     */
    private FishNucleusResult fishNucleusResult = null;
    /**
     * First non-rejected object of the nucleus channel and that channel's segmented image, both
     * kept in step by isNucleusObjectAndSegmentedImageHasChanged.
     */
    private FishObject nucleusFishObject = null;
    private IntImage3D segNucleusImage = null;
    private FishConfig fishConfig;
    private Nucleus.Status runtimeStatus;
    private DatabaseExistenceStatus cachedDatabaseExistenceStatus;
    /**
     * Set to -9 by the constructor, the same value getNucleusStatusFromDatabase returns when no
     * database is connected.
     */
    private int cachedDatabaseUserStatus;
    private ResourceBundle Messages = ResourceBundle.getBundle("i18n/Fish3D_Bundle");
    private Logger logger;
    /**
     * Set when a channel is restored from disk or detected, including from worker threads in
     * detectAndMeasure; reset clears it.
     */
    private boolean oneChannelDetected = false;
    /**
     * Checked before each channel thread is started; detectAndMeasure and measure clear it after a
     * canceled run.
     */
    private boolean canceled;

    public Nucleus(String name, String folderAbsolutePath,boolean manualCut,Roi NucleusRoi,FishConfig fishConfig,String fieldName) {
        // All loading is done by the other constructor first; a null ROI leaves the field null.
        this(name,folderAbsolutePath,manualCut,fishConfig,fieldName);
        if (NucleusRoi!=null) this.roi=NucleusRoi;
    }
  
    public Nucleus(String name, String folderAbsolutePath,boolean manualCut,FishConfig fishConfig,String fieldName) {
         // Name, field and path are set before createLogger because the logger is looked up by
         // absolutePath and its file is named after name; logInfo needs that logger, so nothing
         // may log before it.
         this.name = name;
         this.field = fieldName;
         this.fullName=field+"/"+name;
         this.absolutePath = folderAbsolutePath;
        this.manualCut = manualCut;
        this.fishConfig=fishConfig;
        runtimeStatus = Nucleus.Status.NOT_PROCESSED;
        createLogger();
        logInfo("loading cell "+this.getName());
        // In no-GUI mode the database is not queried and cachedDatabaseExistenceStatus stays null
        // until refreshCachedValuesFromDatabase or saveToDatabase sets it.
        if (!fishConfig.getApplication().getCommandLineOptions().isNogui()){
        	try {
				if (fishConfig.useDatabase()){				
					Connection connexion;
					try {
						connexion = fishConfig.getDatabaseConfig().getConnection();
					} catch (SQLException e) {
						logError(e.getMessage());
						connexion=null;
					}
					// The connection lives only for this one count query and is closed at once;
					// every database method here opens its own connection.
					if (connexion!=null) {
						setCachedDatabaseExistenceStatus(getNucleusExistenceStatusFromDatabase(connexion));
						try {
							connexion.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}else{
					logWarn("cannot reach database");
				}
        	} catch (Exception e) {
        		logError(e.getMessage());
        	}
        }
        setCachedDatabaseUserStatus(-9);
        String[] channelsList=this.fishConfig.getChannelsNamesList();
        
        // Channels are loaded before results because loadChannel sets PROCESSED whenever one .ser
        // file is found, and loadFishNucleusResults then settles the final status; e.g. two of
        // three channel .ser files and no result file end as NOT_PROCESSED.
        loadAllChannels(channelsList);
        loadFishNucleusResults();
                
    }
    
    /**
     * A saved result file wins; without one, results are rebuilt only if every configured channel
     * has a .ser file, and are then written back, so the next load takes the first branch.
     */
    private void loadFishNucleusResults() {
		if (new File( absolutePath+FishConfig.FILESEP+FishConfig.RESULT_SER_FILE_NAME).exists()){
			FishNucleusResult newFishNucleusResult=FishNucleusResult.load(absolutePath,this);
			fishNucleusResult=newFishNucleusResult;
			setRuntimeStatus(Status.PROCESSED);
		}else{
			if (isAllChannelSerFileFound()) {
				// Rebuilt results are typed DETECT_AND_MEASURE, and saveFishNucleusResults also
				// writes the text report to the base directory.
				createFishNucleusResults(FishNucleusResult.ProcessType.DETECT_AND_MEASURE);
				saveFishNucleusResults(absolutePath);
				setRuntimeStatus(Status.PROCESSED);
			}else{
				setRuntimeStatus(Status.NOT_PROCESSED);
			}
		}
	}

	public String toString(){
		 return name;
	 }

	public String getAbsolutePath() {
		return absolutePath;
	}

	public Roi getRoi() {
		return roi;
	}

	public void setRoi(Roi roi) {
		this.roi = roi;
	}

	public Hashtable<String, Channel> getChannels() {
		return channels;
	}
		
	public String getChannelName(int index) {
		return fishConfig.getChannelName(index);
	}
	/**
	 * this equals do not test the roi...
	 */
	public boolean equals(Object obj) {
		if (obj instanceof Nucleus){
			// Non-numeric names throw NumberFormatException here; objects of other types are
			// simply unequal.
			int thisNum=Integer.parseInt(this.name);
			int comparedNum=Integer.parseInt(((Nucleus)obj).name);
			if (thisNum==comparedNum) return true;
		}
		return false;
	}

	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public int compareTo(Nucleus o) {
		//TODO : refactoring : use Integer class to retreive nucleus number  
		if (Integer.parseInt(name)<Integer.parseInt(o.name)) return -1;
		else 
			if (Integer.parseInt(name)>Integer.parseInt(o.name)) return 1;
			else
				return 0;
	}

	public void saveRoi(){
        // The ROI goes to <name>.roi in the cell folder; a write failure is only printed, not
        // reported to the caller.
        RoiEncoder myRoiEncoder = new RoiEncoder(absolutePath+FishConfig.FILESEP+name+".roi");
        try {
			myRoiEncoder.write(roi);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void loadAllChannels(String[] channelsList) {
		
		// Position i in the configured list becomes the channel index passed to new empty
		// channels.
		for (int i=0;i<channelsList.length;i++){
			loadChannel(i, channelsList[i]);
		}
	}
          
	
	
	/**
	 * With a readable saved .ser file the channel is restored and the cell is marked PROCESSED;
	 * otherwise an empty Channel is created, so every configured name always has an entry in the
	 * map.
	 */
	public void loadChannel(int ChannelIndex, String channelName) {
		Channel channel=new File(absolutePath+FishConfig.FILESEP+channelName+".ser").exists()?Channel.load(channelName,absolutePath,this):null;
		if(channel!=null){
			channels.put(channelName, channel);
			// Loading the nucleus channel refreshes the cell's nucleus object and segmented image
			// from its saved objects; whether it changed does not matter at load time, so the
			// result is ignored.
			if (channel.isNucleus()){
				isNucleusObjectAndSegmentedImageHasChanged(channel);
			} 
			oneChannelDetected=true;
			runtimeStatus = Nucleus.Status.PROCESSED;
		} else {
			channel=new Channel(this,ChannelIndex,channelName);
			this.getChannels().put(channelName, channel);
		}
  }

	/**
	 * Acts only on the channel whose name equals FishConfig.NUCLEUS ignoring case, and returns
	 * false for any other. It picks the first non-rejected object in iteration order and reports
	 * whether that choice differs from the previous one: previous A, A now rejected and B next
	 * gives true; no accepted object left after A gives true; both null gives false.
	 */
	public boolean isNucleusObjectAndSegmentedImageHasChanged(Channel channel) {
		if (channel.getName().toUpperCase().equals(FishConfig.NUCLEUS.toUpperCase())){
			FishObject previousNucleusFishObject = getNucleusFishObject();
			// Clearing first means that when every object is rejected or the channel is empty,
			// both the object and the image end up null.
			setNucleusFishObject(null);
			setNucleusSegmentedImage(null);
			if (channel.getObjects().size()>=1){
				Iterator<FishObject> iterator=channel.getObjects().iterator();
				while (iterator.hasNext()){
					FishObject fo=iterator.next();
					if (!fo.isRejected()){
						setNucleusFishObject(fo);
						setNucleusSegmentedImage(channel.getSegmentedFishImage3D());
						break;
					}
				}
			}
			if (previousNucleusFishObject==null){
				if (this.getNucleusFishObject()==null) return(false);
				else return(true);
						
			}else{
				if (this.getNucleusFishObject()==null) return(true); 
				else return (!getNucleusFishObject().equals(previousNucleusFishObject));
			}
		}
		return false;
	}
	
	public void createFishNucleusResults(FishNucleusResult.ProcessType processType) {
			// Replaces any existing result object; the process type decides what it computes.
			this.fishNucleusResult=new FishNucleusResult(this,processType);
	}

	public FishConfig getFishConfig() {
		return fishConfig;
	}

	public FishNucleusResult getFishNucleusResult() {
		return fishNucleusResult;
	}

	public boolean isProcessed() {
		if (fishNucleusResult==null) return false;
		else return true;
	}
	

	public static enum Status{
		NOT_PROCESSED,
		PROCESSING,
		PROCESSED
	}

	public Status getRuntimeStatus() {
		return runtimeStatus;
	}

	public void setRuntimeStatus(Status runtimeStatus) {
		this.runtimeStatus = runtimeStatus;
	}

	public void removeFromDatabase() {
		Connection connexion=null;
		// Status and START/END_DB_SAVING events bracket the call even when no row is deleted, so
		// listeners always get a matching end event.
		runtimeStatus = Status.PROCESSING;
		fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.START_DB_SAVING);
		// Deletion is attempted only when the cache already says EXISTS; callers must refresh the
		// cache first for this to reflect the database.
		if (getCachedDatabaseExistenceStatus().equals(DatabaseExistenceStatus.EXISTS)) {
			try {
				if (fishConfig.useDatabase()) {
					try {
						connexion = fishConfig.getDatabaseConfig().getConnection();
					} catch (SQLException e1) {
						this.logError("Unable to connect database");
						connexion=null;
					}
					if (connexion!=null){
						sqlRemoveCellFromDatabase(connexion, this.fullName);
						try {
							connexion.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						logInfo("Nucleus "+this.fullName+" removed from database");									
						// Cache is updated only after the delete ran on a live connection; a
						// failed connection leaves it as EXISTS.
						this.setCachedDatabaseExistenceStatus(DatabaseExistenceStatus.NOT_EXISTS);
					}
				}
			} catch (Exception e) {
				this.logError(e.getMessage());
			} 		
		}
		runtimeStatus = Nucleus.Status.PROCESSED;
		fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.END_DB_SAVING);
	}
	
	/**
	 * Deletes children before parents: the cell's distance rows, then each channel's object rows
	 * and channel row, then the nucleus row. A name with no row gives id 0 from
	 * getNucleusIdFromName, so the deletes then target id 0.
	 */
	public static void sqlRemoveCellFromDatabase(Connection connexion,String cellName){
		String sql;
		int id_nucleus;
		int nb;
		Statement statement=null; 
		int id_channel=0;

		String[] col = new String[1];
		col[0]="id";
		try {
			id_nucleus=Nucleus.getNucleusIdFromName(connexion, cellName);
			statement = connexion.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			sql = "delete from distance where id_nucleus="+id_nucleus;
			nb = statement.executeUpdate(sql,col);
			sql = "select id from channel where id_nucleus="+id_nucleus;
			ResultSet resultat = statement.executeQuery(sql);
			// A second statement is needed because running another update on the first would close
			// the result set still being read (JDBC closes a statement's open result set on
			// re-execution).
			Statement statement2 = connexion.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			while (resultat.next()) {
				id_channel = resultat.getInt(1);
				sql = "delete from object where id_channel="+id_channel;
				nb = statement2.executeUpdate(sql,col);
				sql = "delete from channel where id="+id_channel;
				nb = statement2.executeUpdate(sql,col);
			}
			resultat.close();
			sql = "delete from nucleus where id="+id_nucleus;
			nb = statement2.executeUpdate(sql,col);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	
	public void save(int status,String comment) {
		String subComment;
		// Comments longer than 10 characters are cut for the log only: "abcdefghijk" (11
		// characters) logs as "abcdefghi ...", while a 10-character comment is logged whole; the
		// full comment is stored.
		if (comment.length()>10) subComment=comment.substring(0, 9)+" ...";
		else subComment=comment;
		logInfo("Saving cell number "+getName()+" status="+FishNucleusResult.userStatusId2Name(status)+", comment="+subComment);
		// Requires existing results; the result file is written to disk before the database copy
		// is attempted.
		getFishNucleusResult().setUserStatus(status);
		getFishNucleusResult().setComment(comment);
		getFishNucleusResult().save(getAbsolutePath());
		saveToDatabase();
	}

	/**
	 * Both cached values are read over one connection; any failure is logged and leaves the
	 * previous cached values in place.
	 */
	public void refreshCachedValuesFromDatabase() {
		try {
			if (fishConfig.useDatabase()) {
				Connection connexion;
				try {
					connexion = fishConfig.getDatabaseConfig().getConnection();
				} catch (SQLException e1) {
					this.logError("Unable to connect database");
					connexion=null;
				}
				
				if (connexion!=null){
					setCachedDatabaseExistenceStatus(getNucleusExistenceStatusFromDatabase(connexion));
					setCachedDatabaseUserStatus(getNucleusStatusFromDatabase(connexion));
					try {
						connexion.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			this.logError(e.getMessage());
		}
	}
	
	/**
	 * Writes the whole cell in one transaction: insert or update the nucleus row, delete its old
	 * distance, object and channel rows, then reinsert channels, objects, homologous and
	 * heterologous distances, and commit once at the end. An SQLException is printed and skips the
	 * commit; connection and statement are closed in the finally block. Does nothing unless the
	 * database is in use and results exist.
	 */
	private void saveToDatabase() {
			Connection connexion=null; // l'objet Connection permettant de se
			// connecter à la base de données
			int id_nucleus,id_channel = 0,id_object,id_distance;
			String sql;
			Statement statement = null;
			int nb = 0;
			try {
				if (fishConfig.useDatabase() && fishNucleusResult !=null) {
					logInfo("Saving nucleus "+this.fullName+" to database");
					SimpleDateFormat mysql=new SimpleDateFormat("yyyy/MM/dd");
					runtimeStatus = Status.PROCESSING;
					fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.START_DB_SAVING);
					try {
						connexion = fishConfig.getDatabaseConfig().getConnection();
					} catch (SQLException e1) {
						this.logError("Unable to connect database");
						connexion=null;
					}
					if (connexion!=null){
						try {
							// With auto-commit off, none of the deletes and inserts below become
							// visible until the commit at the end.
							connexion.setAutoCommit(false);
							statement = connexion.createStatement();
							
							String[] col = new String[1];
							col[0]="id";
							int manualCut=0;
							if (this.manualCut) manualCut=1; 
							int warning=0;
							if (this.fishNucleusResult.isWarning()) warning=1; 
							String comment=fishNucleusResult.getComment();
							// Comments over 255 characters are cut to their first 254, e.g. a
							// 300-character comment is stored as 254 characters.
							if (comment.length()>255) comment=fishNucleusResult.getComment().substring(0, 254);
							// Existence is re-queried on this connection instead of trusting the
							// cache, because it decides between insert and update.
							this.setCachedDatabaseExistenceStatus(getNucleusExistenceStatusFromDatabase(connexion));
							// UNKNOWN is treated like NOT_EXISTS, so an unanswered lookup leads to
							// an insert.
							if ((getCachedDatabaseExistenceStatus().equals(DatabaseExistenceStatus.NOT_EXISTS)) || (getCachedDatabaseExistenceStatus().equals(DatabaseExistenceStatus.UNKNOWN))) {
								sql="insert into nucleus (name,absolute_path,field,manual_cut,status,warning,creation_date,comment) values (?,?,?,?,?,?,?,?)";
								PreparedStatement preparedStatement = connexion.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
								preparedStatement.setString(1, this.fullName);
								preparedStatement.setString(2, this.absolutePath);
								preparedStatement.setString(3, this.field);
								preparedStatement.setInt(4, manualCut);
								preparedStatement.setInt(5, this.fishNucleusResult.getUserStatus());
								preparedStatement.setInt(6, warning);
								preparedStatement.setDate(7, new Date(new java.util.Date().getTime()));
								preparedStatement.setString(8, comment);
								nb = preparedStatement.executeUpdate();
								// The new nucleus id is taken from the generated keys and used as
								// the parent id of every child row below.
								id_nucleus=getLastKeyGenerated(preparedStatement);
								logInfo(this.fullName+" inserted (nucleus id="+id_nucleus+")");
								this.setCachedDatabaseExistenceStatus(DatabaseExistenceStatus.EXISTS);
							} else {
								// The update path changes only status, warning, update date and
								// comment; path, field and manual_cut keep their inserted values.
								id_nucleus=getNucleusIdFromName(connexion, this.fullName);
								sql="update nucleus set status=?, warning=?, update_date=? ,comment=? where (id=?)";
								PreparedStatement preparedStatement = connexion.prepareStatement(sql);
								preparedStatement.setInt(1, this.fishNucleusResult.getUserStatus());
								preparedStatement.setInt(2, warning);
								preparedStatement.setDate(3, new Date(new java.util.Date().getTime()));
								preparedStatement.setString(4, comment);
								preparedStatement.setInt(5,id_nucleus);
								nb = preparedStatement.executeUpdate();
								logInfo(this.fullName+" updated (nucleus id="+id_nucleus+")");									
								this.setCachedDatabaseExistenceStatus(DatabaseExistenceStatus.EXISTS);
							}
							this.setCachedDatabaseUserStatus(fishNucleusResult.getUserStatus());
							
							// real insertion
							
							statement = connexion.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
							sql = "delete from distance where id_nucleus="+id_nucleus;
							nb = statement.executeUpdate(sql,col);
							sql = "select id from channel where id_nucleus="+id_nucleus;
							ResultSet resultat = statement.executeQuery(sql);
							Statement statement2 = connexion.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
							while (resultat.next()) {
								id_channel = resultat.getInt(1);
								sql = "delete from object where id_channel="+id_channel;
								nb = statement2.executeUpdate(sql,col);
								sql = "delete from channel where id="+id_channel;
								nb = statement2.executeUpdate(sql,col);
							}
							resultat.close();

							// on stocke la liste des fishobject par nom, pour les distances
							Hashtable<String, Integer> objectNameToDbId=new Hashtable<String, Integer>();
							
							
							for (int i=0;i<this.getFishNucleusResult().getNbChannel();i++){
								// One row per configured channel with its index; nb_obj counts
								// every object the channel holds, rejected ones included, and
								// nb_obj_min is written as 0.
								sql = "insert into channel (index_val,name,id_nucleus,snr,snr_min,snr_max,status_snr,nb_obj,nb_obj_min,nb_obj_max,status_nb_obj,vol_min,vol_max,vol_2obj,status_vol,status_edition) values ("
										+i+","
										+"?,"
										+id_nucleus+","
										+this.getFishNucleusResult().getSnr(i)+","
										+this.getFishConfig().getChannelConf(i).getSNR1()+","
										+this.getFishConfig().getChannelConf(i).getSNR2()+","
										+this.getFishNucleusResult().getStatusSnr(i)+","
										+this.getChannels().get(this.getChannelName(i)).getObjects().size()+","
										+"0,"
										+this.getFishConfig().getChannelConf(i).getNbObjMax()+","
										+this.getFishNucleusResult().getStatusNbObj(i)+","
										+this.getFishConfig().getChannelConf(i).getVolMin()+","
										+this.getFishConfig().getChannelConf(i).getVolMax()+","
										+this.getFishConfig().getChannelConf(i).getVol2()+","
										+this.getFishNucleusResult().getStatusVolObj(i)+","
																				
										+ this.getFishNucleusResult().getStatusObjectEdition(i)
										+")";
								// Passing the id column name lets getLastKeyGenerated read the new
								// channel id from this statement.
								PreparedStatement channelStatement = connexion.prepareStatement(sql,col);
								channelStatement.setString(1, this.getChannelName(i));
								nb = channelStatement.executeUpdate();
								id_channel = getLastKeyGenerated(channelStatement);
								channelStatement.close();
								for (Iterator iterator = this.getChannels().get(this.getChannelName(i)).getObjects().iterator(); iterator.hasNext();) {
									FishObject fishObject = (FishObject) iterator.next();
									int rejected=0; //1 means true
									if (fishObject.isRejected()) rejected=1;
									// Volume is converted from voxels to physical units as volume
									// × xy² × z, e.g. 100 voxels at xy 0.1 and z 0.3 give 0.3;
									// area is scaled by xy × z.
									sql = "insert into object (id_channel,name,rank,x,y,z,volume,area,compacite,rejected,localray,feret,intIntensity) values ("
											+id_channel+","
											+"?,"
											+fishObject.getRank()+","
											+fishObject.getCenterX()+","
											+fishObject.getCenterY()+","
											+fishObject.getCenterZ()+","
											+fishObject.getVolume()*fishConfig.getXYResolution()*fishConfig.getXYResolution()*fishConfig.getZResolution()+","
											+fishObject.getArea()*fishConfig.getXYResolution()*fishConfig.getZResolution()+","
											+fishObject.getCompacite()+","
											+rejected+","
											+fishObject.getLocalRay()+","
											+fishObject.getFeret()+","
											+fishObject.getIntIntensity()																			
											+")";
									sql=sql.replaceAll("-?\\b(NaN|Infinity)\\b","0"); // not SQL numbers; 0 as for unmeasured values
									System.out.println(sql);
									PreparedStatement objectStatement = connexion.prepareStatement(sql,col);
									objectStatement.setString(1, fishObject.getName());
									nb = objectStatement.executeUpdate();
									id_object = getLastKeyGenerated(objectStatement);
									objectStatement.close();
									// Object names must be unique within the cell, or a later
									// object overwrites an earlier id and distances point at the
									// later one.
									objectNameToDbId.put(fishObject.getName(), id_object);
								}
								// Homologous distances of channel i are written right after that
								// channel's objects, so both ends are already in the map.
								TreeSet<FishDistance> fishDistances=this.fishNucleusResult.getHomoDistances(i).getDistanceSet();
								
								for (Iterator<FishDistance> iterator = fishDistances.iterator(); iterator.hasNext();) {
									FishDistance fishDistance = iterator.next();
									sql = "insert into distance (id_nucleus,id_object1,id_object2,distance_center,distance_border,distance_center1toborder2,distance_center2toborder1,angle,percent_coloc,type) values ("
										+id_nucleus+","
										+objectNameToDbId.get(fishDistance.getObject1Name())+","
										+objectNameToDbId.get(fishDistance.getObject2Name())+","
										+fishDistance.getDistanceCenter()+","
										+fishDistance.getDistanceBorder()+","
										+fishDistance.getDistanceCenter1ToBorder2()+","
										+fishDistance.getDistanceCenter2ToBorder1()+","
										+fishDistance.getAngle()+","
										+fishDistance.getColocPercent()+","
										+"0" //type=Homo
										+")";
									sql=sql.replaceAll("-?\\b(NaN|Infinity)\\b","null"); // not SQL numbers
									nb = statement.executeUpdate(sql,col);
									id_distance = getLastKeyGenerated(statement);
								}
							}
							
							// Heterologous sets are flattened in iteration order and written with
							// type 1, after every channel's objects exist.
							ArrayList<FishDistance> fishDistances=new ArrayList< FishDistance>();
							
							for (FishDistanceSet fishDistanceSet : this.fishNucleusResult.getHeteroDistances()) {
								fishDistances.addAll(fishDistanceSet.getDistanceSet());
							}
							for (Iterator<FishDistance> iterator = fishDistances.iterator(); iterator.hasNext();) {
								FishDistance fishDistance = iterator.next();
								sql = "insert into distance (id_nucleus,id_object1,id_object2,distance_center,distance_border,distance_center1toborder2,distance_center2toborder1,angle,percent_coloc,type) values ("
									+id_nucleus+","
									+objectNameToDbId.get(fishDistance.getObject1Name())+","
									+objectNameToDbId.get(fishDistance.getObject2Name())+","
									+fishDistance.getDistanceCenter()+","
									+fishDistance.getDistanceBorder()+","
									+fishDistance.getDistanceCenter1ToBorder2()+","
									+fishDistance.getDistanceCenter2ToBorder1()+","
									+fishDistance.getAngle()+","
									+fishDistance.getColocPercent()+","
									+"1" //type=Hetero
									+")";
								sql=sql.replaceAll("-?\\b(NaN|Infinity)\\b","null"); // not SQL numbers
								nb = statement.executeUpdate(sql,col);
								id_distance = getLastKeyGenerated(statement);
							}
							
							connexion.commit();
							
						} catch (SQLException e) {
							e.printStackTrace();
						} finally {
							if (statement != null) {
								try {
									statement.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							if (connexion!=null) {
								try {
									connexion.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
						}
					}
					// Reached after a commit and also after a caught SQLException, so the end
					// event fires in both cases.
					runtimeStatus = Nucleus.Status.PROCESSED;
					fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.END_DB_SAVING);
				}
			} catch (Exception e) {
				this.logError("Unable to save nucleus "+this.fullName+" to database : "+e);
				// a save stopped after its start event still ends, so the cell is not left in processing
				if (runtimeStatus == Status.PROCESSING) {
					runtimeStatus = Nucleus.Status.PROCESSED;
					fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.END_DB_SAVING);
				}
			}
	
		
	}
	
	/**
	 * Returns the first generated key, or 0 when none is returned or reading fails; callers cannot
	 * tell 0 from a failure.
	 */
	public int getLastKeyGenerated(Statement statement){
		ResultSet rsLastKey = null;
		int res=0;
		try{
			rsLastKey = statement.getGeneratedKeys();
			if (rsLastKey.next()) {
				res=rsLastKey.getInt(1);
			}else {
				throw new SQLException("Error : no key returned");
			}
		}catch(SQLException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Returns the id of the first row with this name, or 0 when none matches or the query fails.
	 */
	public static int getNucleusIdFromName(Connection connexion,String name){
		String sql;
		int res=0;
		try {
			sql = "select id from nucleus where name=?";
			PreparedStatement statement = connexion.prepareStatement(sql,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
			statement.setString(1, name);
			ResultSet resultat = statement.executeQuery();
			if (resultat.next()) {
				res=resultat.getInt(1);
			}else {
				throw new SQLException("Error : no nucleus found for name="+name);
			}
			resultat.close();
		}catch(SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public DatabaseExistenceStatus getNucleusExistenceStatusFromDatabase(Connection connexion){
		// No query is made when user preferences say the database is not connected.
		if (!fishConfig.getUserPreferences().connectedToDatabase()) return DatabaseExistenceStatus.UNKNOWN;
		PreparedStatement statement=null; 
		DatabaseExistenceStatus status = DatabaseExistenceStatus.UNKNOWN;
		try {
			String sql = "select count(*) from nucleus where name=?";
			statement = connexion.prepareStatement(sql);
			statement.setString(1, this.fullName);
			ResultSet resultat = statement.executeQuery();
			// a count query gives one row, read forward
			resultat.next();
			int count=resultat.getInt(1);
			// Exactly one row means EXISTS; zero rows, and also two or more duplicates, give
			// NOT_EXISTS.
			if (count==1){
				status = DatabaseExistenceStatus.EXISTS;
			}else{
				status = DatabaseExistenceStatus.NOT_EXISTS;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (statement != null) {
				try {
					// Closing the statement also closes its result set.
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return status;
	}
	
	/**
	 * Returns -9 when not connected, 0 when no row matches or the query fails, otherwise the
	 * stored status.
	 */
	public int getNucleusStatusFromDatabase(Connection connexion){
		if (!fishConfig.getUserPreferences().connectedToDatabase()) return -9;
		PreparedStatement statement=null; 
		int status = 0;
		try {
			String sql = "select status from nucleus where name=?";
			statement = connexion.prepareStatement(sql);
			statement.setString(1, this.fullName);
			ResultSet resultat = statement.executeQuery();
			if (resultat.next()) {
				status = resultat.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return status;
	}
	

	public String getDatabaseStatusMessage() {
		// Each call refreshes the caches first, so it costs a database round trip. Checks run in
		// order: no database, absent row, no local results, then cached and local status compared,
		// e.g. 2 and 2 give "Saved into database"; any exception's message is returned as the
		// text.
		refreshCachedValuesFromDatabase();
		try {
			if (!fishConfig.useDatabase()) return "Not connected"; 
			if (getCachedDatabaseExistenceStatus().equals(DatabaseExistenceStatus.NOT_EXISTS)) return "Not in database";
			if (getCachedDatabaseExistenceStatus().equals(DatabaseExistenceStatus.EXISTS)) {
				if (getFishNucleusResult()==null) return "Not processed";
				if (getCachedDatabaseUserStatus()==getFishNucleusResult().getUserStatus()) return "Saved into database";
				return "Exists in database but status are differents";		
			}else{
				return "Unknown";
			}
		} catch (Exception e) {
			return(e.getMessage());
		}
	}

	public DatabaseExistenceStatus getCachedDatabaseExistenceStatus() {
		return cachedDatabaseExistenceStatus;
	}

	public void setCachedDatabaseExistenceStatus(
			DatabaseExistenceStatus databaseStatus) {
		this.cachedDatabaseExistenceStatus = databaseStatus;
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return fullName;
	}

	public int getCachedDatabaseUserStatus() {
		return cachedDatabaseUserStatus;
	}

	public void setCachedDatabaseUserStatus(int databaseUserStatus) {
		this.cachedDatabaseUserStatus = databaseUserStatus;
	}

	public FishObject getNucleusFishObject() {
		return nucleusFishObject;
	}

	public void setNucleusFishObject(FishObject nucleusFishObject) {
		this.nucleusFishObject = nucleusFishObject;
		
	}

	public void setNucleusSegmentedImage(FishImage3D fishImage3D) {
		this.segNucleusImage=fishImage3D;
	}
	
	public IntImage3D getNucleusSegmentedImage() {
		return this.segNucleusImage;
	}
	
	
	public void computeAllChannelsLocalRay() {
        // The latch starts at the channel count and is counted down once per channel, by its
        // worker thread or directly when canceled, so await returns only when every started worker
        // has finished.
        final CountDownLatch latcher = new CountDownLatch(fishConfig.getNbChannel());
		for (int i=0;i<fishConfig.getNbChannel();i++){
			final Channel channel=this.getChannels().get(getChannelName(i));
			if (!isCanceled()){
		        Thread channelProcessThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						channel.processLocalRay();
						channel.logInfo("Local ray for channel "+channel.getName()+" processed");
						latcher.countDown();
					}
				}, "local ray for channel "+channel.getName());
		        channelProcessThread.start();
	        }else{
	        	latcher.countDown();
	        	synchronized (latcher) {
					logInfo("channel "+channel.getName()+" local ray canceled by user");
				}
	        }
		}
		try {
			// Log calls made here hold the latch's monitor, so they do not interleave with other
			// code logging under the same lock.
			synchronized (latcher) {
				logInfo("waiting all channels local ray are processed  (see channels log) ...");
			}
			latcher.await();
			logInfo("Continuing main process");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void saveAllChannels(final boolean saveSegmentedImage) {
		// Same latch pattern as computeAllChannelsLocalRay; the flag is passed to each
		// Channel.save and controls whether segmented images are written.
		final CountDownLatch latcher = new CountDownLatch(fishConfig.getNbChannel());
		for (int i=0;i<fishConfig.getNbChannel();i++){
			final Channel channel=this.getChannels().get(getChannelName(i));
			if (!isCanceled()){
		        Thread channelProcessThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						channel.save(getAbsolutePath(),saveSegmentedImage);
						channel.logInfo("channel "+channel.getName()+" saved");
						latcher.countDown();
					}
				}, "save for channel "+channel.getName());
		        channelProcessThread.start();
	        }else{
	        	latcher.countDown();
	        	synchronized (latcher) {
					logInfo("channel "+channel.getName()+" saving canceled by user");
				}
	        }
		}
		try {
			synchronized (latcher) {
				logInfo("waiting all channels are saved to disk  (see channels log) ...");
			}
			latcher.await();
			logInfo("Continuing main process");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the other all-channel steps, Feret diameters are computed one channel after another
	 * on the calling thread.
	 */
	public void computeAllChannelsFeret() {
       	logInfo("Processing Feret for nucleus "+name);
		for (int i=0;i<fishConfig.getNbChannel();i++){
			Channel channel=this.getChannels().get(fishConfig.getChannelName(i));
			channel.processFeret();
		}
	}

	public void writeAllChannelsSegmentedImage() {
		
		// Channel stacks are merged by colour; channels with no segmented image are left out.
		FishColorImage3D seg=new FishColorImage3D(logger,this.getFishConfig());
		for (int i=0;i<fishConfig.getNbChannel();i++){
			ImageStack rawChannel=(this.getChannels().get(getChannelName(i))).getSegmentedFishImage3D();
			// The configured LUT text must name a ChannelColor constant, since valueOf throws for
			// any other string.
			if (rawChannel!=null) seg.setColor(rawChannel, ColorImage3D.ChannelColor.valueOf(fishConfig.getChannelConf(i).getLut()));
		}
		
		// Only a non-empty merged stack is written, as <name>.tif in the cell folder.
		if ((seg!=null)&&(seg.getStack().getSize()>0)) {
			ImagePlus plus =new ImagePlus(this.getName(),seg.getStack());
			
			// Unit is "pixel" while the pixel sizes come from the configured XY and Z resolutions.
			Calibration cal=new Calibration();
			cal.setUnit("pixel");
			cal.pixelWidth=this.getFishConfig().getXYResolution();
			cal.pixelHeight=this.getFishConfig().getXYResolution();
			cal.pixelDepth=this.getFishConfig().getZResolution();
			plus.setCalibration(cal);
			FileSaver fs0=new FileSaver(plus);
			fs0.saveAsTiffStack(this.absolutePath+fileSep+this.getName()+".tif");
		}
	}
	
	public void writeAllChannelsRawImage() {
			// The RGB composite is written only when the file is absent, so later runs keep the
			// first one; reset deletes it, allowing a fresh write.
			if (!(new File(this.absolutePath+fileSep+this.getName()+FishConfig.CELL_RGB_COLOR_IMAGE_SUFFIX).exists())){
				FishColorImage3D raw=new FishColorImage3D(logger,this.getFishConfig());
				for (int i=0;i<fishConfig.getNbChannel();i++){
					ImageStack rawchannel = null;
					try {
						// A channel whose raw image cannot be read is left out of the composite
						// rather than stopping it.
						rawchannel = (this.getChannels().get(getChannelName(i))).getRawImage();
					} catch (Exception e) {
						//no image on this channel
					}
					if (rawchannel!=null)raw.setColor(rawchannel, ColorImage3D.ChannelColor.valueOf(fishConfig.getChannelConf(i).getLut()));
				}
				ImagePlus plus =new ImagePlus(this.getName(),raw.getStack());
				
				Calibration cal=new Calibration();
				cal.setUnit("pixel");
				cal.pixelWidth=this.getFishConfig().getXYResolution();
				cal.pixelHeight=this.getFishConfig().getXYResolution();
				cal.pixelDepth=this.getFishConfig().getZResolution();
				plus.setCalibration(cal);
				
				FileSaver fs0=new FileSaver(plus);
				fs0.saveAsTiffStack(this.absolutePath+fileSep+this.getName()+FishConfig.CELL_RGB_COLOR_IMAGE_SUFFIX);
			}
	}
	
	/**
	 * opens the merged RGB image of the cell, if it has been written
	 */
	public ImagePlus getImagePlus() {
		// Returns null when the composite has not been written yet, so callers must check.
		if ((new File(this.absolutePath+fileSep+this.getName()+FishConfig.CELL_RGB_COLOR_IMAGE_SUFFIX)).exists()){
			return new ImagePlus(this.absolutePath+fileSep+this.getName()+FishConfig.CELL_RGB_COLOR_IMAGE_SUFFIX);
		}else{ 
			return null;
		}
	}
	
    /**
     * writes the header, the per-cell results and the distance summary
     * @param out
     */
	public void saveToFile(BufferedWriter out) {
      try{
      // Header and results path are flushed before the body, so they reach the writer even if a
      // later step fails.
      out.write(fishConfig.getFish3dHeaderText());
      out.write("-------------------------------------------------\n");
      out.write(MiscFactory.getRessourceBundle().getString("$RESULTS")+" ");
      out.write(this.getAbsolutePath()+"\n");
      out.flush();
      }catch(IOException e){
        e.printStackTrace();
      }
      // The body returns the channel-pair matrix that printDistFinale prints as the summary.
      double[][] distmin=saveBodyToFile(out);
      printDistFinale(distmin,out);
      return;
  }
  
  private  double[][] saveBodyToFile(BufferedWriter out){
    int i,j,nbok=2;
    int nbobj=1;
	
	FishImage3D[] segimg= new FishImage3D[fishConfig.getNbChannel()];
	Vector[] v = new Vector[fishConfig.getNbChannel()];
	int[] snr=new int[fishConfig.getNbChannel()];
	
    for (i=0;i<fishConfig.getNbChannel();i++){
    	v[i]=new Vector();
    	v[i].addAll(this.getChannels().get(getChannelName(i)).getObjects());
    	segimg[i]=this.getChannels().get(getChannelName(i)).getSegmentedFishImage3D();
    	snr[i]=this.getChannels().get(getChannelName(i)).getSnr();
     }
  	FishConfPlus[] conf=fishConfig.getFishChannels();
  	String[] names=fishConfig.getChannelsNamesList();
  	int colornumber=fishConfig.getNbChannel();
  	double resXY=fishConfig.getXYResolution();
  	double resZ=fishConfig.getZResolution();
	int icolorNucl=fishConfig.getNucleusChannelIndex();
  	boolean showResult2D=true;
	// One SNR line per channel, with the grade from evalueSNR in brackets.
	for (i=0;i<fishConfig.getNbChannel();i++){
		try{
			out.write("SNR "+names[i]+" : "+snr[i]+"("+evalueSNR(snr[i], i)+")"+"\t");
			out.write("\n");
			out.flush();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	double[][] distmin=new double[colornumber][colornumber]; 
	for (i=0; i<fishConfig.getNbChannel();i++){
		for (j=0;j<fishConfig.getNbChannel();j++){
			distmin[i][j]=0;
		}
	}
	NumberFormat nf=NumberFormat.getInstance();
	nf.setMaximumFractionDigits(2);
	NumberFormat nf1=NumberFormat.getInstance();
	nf1.setMaximumFractionDigits(1);
	
	FishObject foi;
	double vol=0;
    try{
	    double distCmin=Double.MAX_VALUE,distBmin=Double.MAX_VALUE;
	    String minStringC="";
	    String minStringC2D="";
	    String minStringB="";
	    	
	    for (i=0;i<v.length;i++){
	    	// A warning is written for each channel whose object count, rejected objects included,
	    	// differs from its configured maximum.
	    	nbok=conf[i].getNbObjMax();
	    	if (v[i].size()!=nbok){
	    		out.write(Messages.getString("$WARNINGNBOBJ")+" : "	+ 
	    				v[i].size()+" ( "+ 
	    				names[i]+" - "+ 
	    				ColorImage3D.getChannelColor(i)+" )"+"\n");
		    }
		}
	    // One tab-separated row per object follows, grouped by channel with a blank line after
	    // each channel.
	    out.write("\nObj\tcol\tcenter\tvol\tarea\tlocalray\tferet\tInt. int\trem\n");
	    for (i=0;i<colornumber;i++){
	    	for (Iterator<FishObject> iterator = this.getChannels().get(getChannelName(i)).getObjects().iterator(); iterator.hasNext();) {
	    		 foi = iterator.next();
				// Same voxel-to-physical conversion as the database insert, so the report and
				// database agree.
				vol=foi.getVolume()*resXY*resXY*resZ;
				String name=foi.getName();
				out.write(name+"\t"+ColorImage3D.getChannelColor(i)+":"+foi.getValue()+"\t"
							+"("+nf1.format(foi.getCenterX())+" "
							+nf1.format(foi.getCenterY())+" "
							+nf1.format(foi.getCenterZ())+")\t"
							+nf.format(vol)+"\t"
							+nf.format(foi.getArea()*resXY*resZ)+"\t"
							+nf.format(foi.getLocalRay())+"\t"
							+nf.format(foi.getFeret())+"\t"
							+nf.format(foi.getIntIntensity())+"\t"
							+evalueSpotSize(vol,i)+"\n");
			}
	    	out.write("\n");
	    }
    	out.flush();
    	
    	TabUtil tab=new TabUtil(0);
    	int index=0;
    	out.write("Heterologous distances\n");
    	// Each heterologous set gets its own header naming its two channels, then one row per
    	// distance.
    	for (FishDistanceSet heteroDistancesSection : this.fishNucleusResult.getHeteroDistances()) {
    		out.write(getChannelName(heteroDistancesSection.getChannel1Index())
    				+"-"+
    				getChannelName(heteroDistancesSection.getChannel2Index())+"\t"+
    				"Dist_Center"+"\t"+
    				"Dist_Border"+"\t"+
    				"Colocalisation_percent"+"\t"+
    				"DistanceCenter1ToBorder2"+"\t"+
    				"DistanceCenter2ToBorder1"
    				+"\n");
    		for (Iterator<FishDistance> iterator = heteroDistancesSection.getDistanceSet().iterator(); iterator.hasNext();) {
				FishDistance fishDistance = iterator.next();
				out.write(fishDistance.getName());
				out.write("\t"+fishDistance.getDistanceCenter());
				out.write("\t"+fishDistance.getDistanceBorder());
				out.write("\t"+fishDistance.getColocPercent());
				out.write("\t"+fishDistance.getDistanceCenter1ToBorder2());
				out.write("\t"+fishDistance.getDistanceCenter2ToBorder1());
				out.write("\n");
			}
    		out.write("\n");
        	out.flush();
		}
    	
		out.write("\nHomologues distances and angles\n");
		for (i=0;i<colornumber;i++){
		    TreeSet<FishDistance> fishDistances=this.fishNucleusResult.getHomoDistances(i).getDistanceSet();
		    // Channels without homologous distances get no section at all.
		    if (fishDistances.size()>0){
		    	out.write(getChannelName(i)+"\t"+"Dist_Center\tDist_Borders\tAngle\tDistanceCenter1ToBorder2\tDistanceCenter2ToBorder1\n");
				FishDistance[] fishHomoDistances=fishDistances.toArray(new FishDistance[fishDistances.size()]);
				for (j=0;j<fishHomoDistances.length;j++){
					out.write(fishHomoDistances[j].getName());
					out.write("\t"+fishHomoDistances[j].getDistanceCenter());
					out.write("\t"+fishHomoDistances[j].getDistanceBorder());
					out.write("\t"+fishHomoDistances[j].getAngle());
					out.write("\t"+fishHomoDistances[j].getDistanceCenter1ToBorder2());
					out.write("\t"+fishHomoDistances[j].getDistanceCenter2ToBorder1());
					out.write("\n");
				}
		    	out.flush();
			
		    }
		}
    }
    catch (IOException e){}
	return(distmin);
	}

  	/**
  	 * Strictly greater than vol2 gives the localised "big" label; equal or smaller gives an empty
  	 * string.
  	 */
  	private String evalueSpotSize(double vol, int i) {
  		if (vol > fishConfig.getChannelConf(i).getVol2()) return(Messages.getString("$BIG"));
    	return "";
	}

	public void printDistFinale(double[][] d,BufferedWriter out){
	    int i,j;
	    NumberFormat nf=NumberFormat.getInstance();
	    nf.setMaximumFractionDigits(2);
	    String res="";
		String[] names=fishConfig.getChannelsNamesList();
	    try{
	    	out.write("\n"+Messages.getString("$SUMMARY")+"\n");
	    	for (i=0;i<fishConfig.getNbChannel();i++){
		    	// Only pairs with i below j are printed, e.g. three channels give the pairs 0-1,
		    	// 0-2 and 1-2.
		    	for (j=i+1;j<fishConfig.getNbChannel();j++){
		    		if (d[i][j]==-1) res="AMBIGUITE, verifier les segmentations";
		    		else res=nf.format(d[i][j]);
		    		out.write("dist "+names[i]+"-"+names[j]+" =  "+res+"\n");
		    	}
	    	}
	    	out.flush();
	    }
	    catch (IOException e) {
	    	return;
	    }
	}

	/**
	 * SNR2 of -1 means no thresholds are set; otherwise strictly above SNR2 is good, strictly
	 * above SNR1 is middling, and anything else poor. With SNR1 5 and SNR2 10: 12 gives "+", 10
	 * gives "=", 5 gives "-".
	 */
	private String evalueSNR(int val, int i) {
		FishConfPlus[] conf=fishConfig.getFishChannels();
		if (conf[i].getSNR2()==-1) return("V"); //no value -> status def
		if(val>conf[i].getSNR2())
			return("+"); //snr ok
		if(val>conf[i].getSNR1())
			return("="); //moyen 
		else 
			return("-"); //snr mauvais
	}

	public void Zcut(int start,int end) {
		int i,co,numFiles=0;
		File[] children;
		
		// The slice count comes from the files containing "ima" in the nucleus channel folder; if
		// that folder is missing the count stays 0 and nothing is deleted.
		File f=new File(absolutePath+FishConfig.FILESEP+FishConfig.NUCLEUS);
		if (f.exists() && f.isDirectory()){
			children= f.listFiles();
			for (i=0;i<children.length;i++){
				if (children[i].getName().contains("ima")) numFiles++;
			}
		
		}
		logInfo("zcutting "+name);

		// ce formateur s'assure que les nombres ont la meme taille pour le tri par nom
    	NumberFormat integerFormat=NumberFormat.getIntegerInstance();
    	integerFormat.setMinimumIntegerDigits( Integer.toString(numFiles).length());
		File imageFile;
		for(co=0;co < fishConfig.getNbChannel();co ++){
		    // Slices are numbered from 1, and those outside start..end are deleted in every
		    // channel folder; with 120 slices, start 10 and end 50, slices 1–9 and 51–120 go.
		    for(i=1;i <=numFiles; i ++){
				if((i < start)||(i > end)){
				     imageFile=new File(absolutePath+FishConfig.FILESEP+fishConfig.getChannelsNamesList()[co]+FishConfig.FILESEP+"ima"+integerFormat.format(i)+".tif");
				     if (imageFile.exists()){
				    	imageFile.delete();
				    	logInfo(imageFile.getAbsolutePath()+" deleted");
				     }
				 } 
			} // i
		}// co
		fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.END_PROCESSING);
	}
	
	/**
	 * Rewrites the data file without lines starting, after trimming, with "rejected_objects" or
	 * "rejected-objects"; the file is rewritten only when such a line exists, and the kept lines
	 * are written trimmed.
	 */
	public void removeRejectedObjectsLineFromDataFile(){
		File dataFile=new File(getAbsolutePath()+fileSep+FishConfig.DATAFILE_NAME);
		if (dataFile.exists()){
			String newContent="";
			String line;
			boolean lineFound=false;
			try {
				BufferedReader bufferedReader = new BufferedReader(new FileReader(dataFile));
				while ((line=bufferedReader.readLine())!=null){
					line=line.trim();
					if ((line.indexOf("rejected_objects")==0)||(line.indexOf("rejected-objects")==0)){
						lineFound=true;
					}else{
						newContent+=line+"\n";

					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (lineFound){
				logInfo("Remove rejected_objects line from data file");
				try {
					BufferedWriter out=new BufferedWriter(new FileWriter(dataFile));
					out.write(newContent);
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	
	/**
	 * Stops at the first missing .ser file; an empty channel list gives true.
	 */
	public boolean isAllChannelSerFileFound() {
		boolean allChannelsSerFileFound=true;
		String[] channelsList=fishConfig.getChannelsNamesList();
		
		for(int j=0;(allChannelsSerFileFound)&&(j<channelsList.length);j++){
			if(!new File(absolutePath+FishConfig.FILESEP+channelsList[j]+".ser").exists()){
				allChannelsSerFileFound=false;
				
			}		
		}
		return allChannelsSerFileFound;
		
	}
	
	
	public void saveFishNucleusResults(String path) {
    	if (fishNucleusResult!=null){
    		// Results are serialised in the cell folder, while the text report goes to the base
    		// directory as <name>.txt.
    		fishNucleusResult.save(getAbsolutePath());
    		// save in "text" format
    		logInfo("Saving results in text file : "+fishConfig.getBaseDirectory()+FishConfig.FILESEP+getName()+".txt");
    	    BufferedWriter res;
    	    try {
    	      res=new BufferedWriter(new FileWriter(fishConfig.getBaseDirectory()+FishConfig.FILESEP+getName()+".txt"));
    	      this.saveToFile(res);
    	      res.close();
    	    }catch(IOException e){
    	        e.printStackTrace();
    	    }
    	}
	}

	/**
	 * Marks the object accepted, recomputes every channel's local ray only when the nucleus object
	 * changed and measurements are not skipped, saves the channel without its segmented image,
	 * then refreshes and saves the results; results must already exist, since they are refreshed,
	 * not created.
	 */
	public void acceptObject(final FishObject fishObject) {
		setRuntimeStatus(Status.PROCESSING);
		fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.START_OBJECTS_EDITION);
		logInfo("");
		logInfo("Accepting object "+fishObject.getName());
		// Results' own flag decides when results exist; otherwise DETECT_AND_MEASURE means
		// measurements are not skipped.
		boolean skipMeasurements = fishObject.getChannel().getNucleus().isSkipMeasurements(FishNucleusResult.ProcessType.DETECT_AND_MEASURE);

		fishObject.setRejected(false);
		
		if (fishObject.getChannel().getName().toUpperCase().equals(FishConfig.NUCLEUS.toUpperCase())){
			if (isNucleusObjectAndSegmentedImageHasChanged(fishObject.getChannel())){
				logInfo("Nucleus fishobject has changed, reprocess local ray for all channels");
				if (!skipMeasurements) computeAllChannelsLocalRay();
							} 
			}
		fishObject.getChannel().save(getAbsolutePath(),false);
		removeRejectedObjectsLineFromDataFile();
		refreshFishNucleusResults();
		saveFishNucleusResults(getAbsolutePath());
		setRuntimeStatus(Status.PROCESSED);
		fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.END_OBJECTS_EDITION);
	}

	/**
	 * Same sequence as acceptObject with the flag set to rejected; rejecting the current nucleus
	 * object makes the next non-rejected one the nucleus.
	 */
	public void rejectObject(final FishObject fishObject) {
		setRuntimeStatus(Status.PROCESSING);
		fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.START_OBJECTS_EDITION);
		logInfo("");
		logInfo("Rejecting object "+fishObject.getName());
		boolean skipMeasurements = fishObject.getChannel().getNucleus().isSkipMeasurements(FishNucleusResult.ProcessType.DETECT_AND_MEASURE);
		fishObject.setRejected(true);
		if (fishObject.getChannel().getName().toUpperCase().equals(FishConfig.NUCLEUS.toUpperCase())){
			if (isNucleusObjectAndSegmentedImageHasChanged(fishObject.getChannel())){
				logInfo("Nucleus fishobject has changed, reprocess local ray for all channels");
				if (!skipMeasurements) computeAllChannelsLocalRay();
			} 
		}
		fishObject.getChannel().save(getAbsolutePath(),false);
		removeRejectedObjectsLineFromDataFile();
		refreshFishNucleusResults();
		saveFishNucleusResults(getAbsolutePath());
		setRuntimeStatus(Status.PROCESSED);
		fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.END_OBJECTS_EDITION);
	}
	
	public void refreshFishNucleusResults(){
		// Requires non-null results; callers create them first when missing.
		fishNucleusResult.computeCellResultsAndStatus();
	}
	
	/**
	 * Like the accept and reject edits, and the merged segmented TIFF is rewritten as well since
	 * an object was removed.
	 */
	public void RemoveManualSpot(final Channel channel, int rank){
		setRuntimeStatus(Status.PROCESSING);
		fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.START_OBJECTS_EDITION);
		boolean skipMeasurements = channel.getNucleus().isSkipMeasurements(FishNucleusResult.ProcessType.DETECT_AND_MEASURE);
		logInfo("");
		logInfo("removing manual spot for rank= "+rank);
		channel.removeManualSpot(rank);
		if (channel.getName().toUpperCase().equals(FishConfig.NUCLEUS.toUpperCase())){
			if (isNucleusObjectAndSegmentedImageHasChanged(channel)){
				logInfo("Nucleus fishobject has changed");
				if (!skipMeasurements) computeAllChannelsLocalRay();
			} 
		}
		channel.save(channel.getNucleus().getAbsolutePath(),false);
		removeRejectedObjectsLineFromDataFile();
		this.refreshFishNucleusResults();
		this.saveFishNucleusResults(channel.getNucleus().getAbsolutePath());
		this.writeAllChannelsSegmentedImage();
		setRuntimeStatus(Status.PROCESSED);
		fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.END_OBJECTS_EDITION);
	}
	
	/**
	 * Returns the count reported by the channel; all follow-up work, saving included, is skipped
	 * when it is 0, while the status bracket and events happen either way. Existing results are
	 * marked not validated and given the new process type before the spot is added.
	 */
	public int AddManualSpot(final Channel channel, int x,int y,int z,FishNucleusResult.ProcessType processType) {
		int objectFound=0;
		setRuntimeStatus(Status.PROCESSING);
		fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.START_PROCESSING);
		
		if (this.getFishNucleusResult()!=null){
			this.getFishNucleusResult().setUserStatus(FishNucleusResult.STATUS_GLOBAL_NOT_VALIDATED);
			this.getFishNucleusResult().setProcessType(processType);
		}
		logInfo("");
		logInfo("** Adding manual spot at x="+x+",y="+y+",z="+z);
		objectFound=channel.addManualSpot(x,y,z,this.isSkipMeasurements(processType));
		if (objectFound>0){
			if (channel.isNucleus()){
				if (isNucleusObjectAndSegmentedImageHasChanged(channel)){
					logInfo("Nucleus fishobject has changed");
					if (!isSkipMeasurements(processType)) this.computeAllChannelsLocalRay();
				}
			}
			channel.save(channel.getNucleus().getAbsolutePath(),true);
			removeRejectedObjectsLineFromDataFile();

			if (this.fishNucleusResult!=null) {
				// With measurements on, this channel's homologous and all heterologous distances
				// are recomputed; with them skipped, both are reset instead of left stale.
				if (!isSkipMeasurements(processType)){
					refreshOneChannelHomoDistances(channel);
					refreshAllHeteroDistances();
				}else{
					resetOneChannelHomoDistances(channel);
					resetAllHeteroDistances();
				}
			}else{
				// First results for this cell are created from the current channels and start as
				// not validated.
				this.createFishNucleusResults(processType);
				this.getFishNucleusResult().setUserStatus(FishNucleusResult.STATUS_GLOBAL_NOT_VALIDATED);
			}
			
			this.saveFishNucleusResults(channel.getNucleus().getAbsolutePath());
			this.writeAllChannelsSegmentedImage();
		}
		setRuntimeStatus(Status.PROCESSED);
		fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.END_PROCESSING);
		return objectFound;
	}

	/**
	 * Same flow as AddManualSpot, with the object built from the per-slice ROIs instead of a
	 * point.
	 */
	public int AddManual3DObject(final Channel channel, final Roi[] roi3D,FishNucleusResult.ProcessType processType) {
		int objectFound=0;
		setRuntimeStatus(Status.PROCESSING);
		fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.START_PROCESSING);
		if (this.getFishNucleusResult()!=null){
			this.getFishNucleusResult().setUserStatus(FishNucleusResult.STATUS_GLOBAL_NOT_VALIDATED);
			this.getFishNucleusResult().setProcessType(processType);
		}
		logInfo("");
		logInfo("** Adding manual 3D object");
		objectFound=channel.addManual3DObject(roi3D,this.isSkipMeasurements(processType));
		if (objectFound>0){
			if (channel.isNucleus()){
				if (isNucleusObjectAndSegmentedImageHasChanged(channel)){
					logInfo("Nucleus fishobject has changed");
					if (!isSkipMeasurements(processType)) this.computeAllChannelsLocalRay();
				}
			}
			channel.save(channel.getNucleus().getAbsolutePath(),true);
			removeRejectedObjectsLineFromDataFile();

			if (this.fishNucleusResult!=null) {
				if (!isSkipMeasurements(processType)){
					refreshOneChannelHomoDistances(channel);
					refreshAllHeteroDistances();
				}else{
					resetOneChannelHomoDistances(channel);
					resetAllHeteroDistances();
				}
			}else{
				this.createFishNucleusResults(processType);
				this.getFishNucleusResult().setUserStatus(FishNucleusResult.STATUS_GLOBAL_NOT_VALIDATED);
			}
			this.saveFishNucleusResults(channel.getNucleus().getAbsolutePath());
			this.writeAllChannelsSegmentedImage();
		}
		setRuntimeStatus(Status.PROCESSED);
		fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.END_PROCESSING);
		return objectFound;
	}

	/**
	 * MEASURE_ONLY reuses the existing detection; every other type detects again.
	 */
	public void processOnlyOneChannel(final Channel channel, FishNucleusResult.ProcessType processType) {
		if (processType.equals(FishNucleusResult.ProcessType.MEASURE_ONLY)){
			measureOnlyOneChannel(channel);
		}else{
			detectAndMeasureOnlyOneChannel(channel,processType);
		}
		
	}

	void resetOneChannelHomoDistances(Channel channel) {
		fishNucleusResult.resetOneChannelHomoDistances(channel);
		logInfo("Homodistances reset for "+channel.getName());
	}

	private void refreshOneChannelHomoDistances(Channel channel){
		fishNucleusResult.refreshOneChannelHomoDistances(channel);
		logInfo("Homodistances refreshed for "+channel.getName());
	}

	public void resetAllHeteroDistances(){
		fishNucleusResult.resetAllHeteroDistances();
		logInfo("All heterodistances are reset");
	}
	

	private void resetAllChannelsHomoDistances() {
		fishNucleusResult.resetAllChannelsHomoDistances();
		logInfo("All homodistances are reset");
	}
	
	private void refreshAllChannelsStatus() {
		fishNucleusResult.refreshAllChannelsStatus();
		
	}

	public void refreshAllHeteroDistances() {
		fishNucleusResult.refreshHeteroDistances();
		logInfo("All hetero distances are refreshed");
	}

	
	/**
	 * except processImages and measures skipped if skipMeasurements flag is at true
	 * @param channel
	 */
	public void detectAndMeasureOnlyOneChannel(final Channel channel,FishNucleusResult.ProcessType processType) {
		setRuntimeStatus(Status.PROCESSING);
		fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.START_PROCESSING);
		logInfo("");
		if (!isSkipMeasurements(processType)) logInfo("Detect and measure for channel "+channel.getName());
		else logInfo("Detect only for channel "+channel.getName());

		if (channel.getNucleus().getFishNucleusResult()!=null){
			channel.getNucleus().getFishNucleusResult().setUserStatus(FishNucleusResult.STATUS_GLOBAL_NOT_VALIDATED);
			channel.getNucleus().getFishNucleusResult().setProcessType(processType);
		}
		channel.processImages(true);
		// Set before measurement so the cell counts as detected even if a later step fails.
		oneChannelDetected=true;		
		if (!isSkipMeasurements(processType)) channel.processFeret();
		else logInfo("Feret distance is skipped for channel "+getName());
		
		if (channel.isNucleus()) {
			if(isNucleusObjectAndSegmentedImageHasChanged(channel)){
				logInfo("Nucleus fish object has changed, reprocess local ray for all channels");
				if (!isSkipMeasurements(processType)){
					this.computeAllChannelsLocalRay();
					this.saveAllChannels(false);
				} 
			}
		}else{
			if (!isSkipMeasurements(processType)) channel.processLocalRay(); 
			else logInfo("Local ray is skipped for channel "+getName());
		}

		logInfo("saving channel "+getName());
		// Saved with its segmented image, since detection produced a new one.
		channel.save(getAbsolutePath(),true);
		removeRejectedObjectsLineFromDataFile();
		
		if (this.fishNucleusResult!=null){
			if (!isSkipMeasurements(processType)) refreshOneChannelHomoDistances(channel);
			else resetOneChannelHomoDistances(channel);
		}else{
			this.createFishNucleusResults(processType);
			this.getFishNucleusResult().setUserStatus(FishNucleusResult.STATUS_GLOBAL_NOT_VALIDATED);
		}
		this.saveFishNucleusResults(channel.getNucleus().getAbsolutePath());
		// Raw composite is written only if absent; the segmented merge is rewritten every time.
		this.writeAllChannelsRawImage();
		this.writeAllChannelsSegmentedImage();
		setRuntimeStatus(Status.PROCESSED);
		fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.END_PROCESSING);
	}

	public void measureOnlyOneChannel(final Channel channel) {
		setRuntimeStatus(Status.PROCESSING);
		fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.START_PROCESSING);
		logInfo("");
		logInfo("Measure only for channel "+channel.getName());
		// Existing results are retyped MEASURE_ONLY but keep their user status.
		if (this.getFishNucleusResult()!=null){
			this.getFishNucleusResult().setProcessType(FishNucleusResult.ProcessType.MEASURE_ONLY);
		}
		// Measures the objects already detected; the channel is saved without its segmented image
		// because detection did not change it.
		channel.doObjectsMeasurements();

		logInfo("saving channel "+getName());
		channel.save(getAbsolutePath(),false);
		removeRejectedObjectsLineFromDataFile();
		
		if (this.fishNucleusResult!=null) refreshOneChannelHomoDistances(channel);
		else {
			this.createFishNucleusResults(FishNucleusResult.ProcessType.MEASURE_ONLY);
			this.getFishNucleusResult().setUserStatus(FishNucleusResult.STATUS_GLOBAL_NOT_VALIDATED);
		}
		this.saveFishNucleusResults(channel.getNucleus().getAbsolutePath());
		setRuntimeStatus(Status.PROCESSED);
		fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.END_PROCESSING);
	}

	
	public void reset() {
		//puts result to null
		//remove all data files
		logInfo("reseting Cell "+name);
		// Each channel clears its own state first; the cell's results and nucleus object follow.
		for (Map.Entry<String, Channel> entry : getChannels().entrySet()) {
			Channel channel = entry.getValue();
	        channel.reset();
		}

		fishNucleusResult=null;
		nucleusFishObject=null;
		segNucleusImage=null;
		oneChannelDetected=false;

//TODO remove .txt (in db too)
		File file=new File(getCell2DRoiFilePath());
		if (file.exists()){
			file.delete();
			logInfo("deleting "+file.getPath());
		}
		file=new File(getCell3DRoiFilePath());
		if (file.exists()){
			file.delete();
			logInfo("deleting "+file.getPath());
		}
		file=new File(getAbsolutePath()+FishConfig.FILESEP+getName()+".tif");
		if (file.exists()){
			file.delete();
			logInfo("deleting "+file.getPath());
		}
		file=new File(getAbsolutePath()+FishConfig.FILESEP+getName()+FishConfig.CELL_RGB_COLOR_IMAGE_SUFFIX);
		if (file.exists()){
			file.delete();
			logInfo("deleting "+file.getPath());
		}
		file=new File(getAbsolutePath()+FishConfig.FILESEP+FishConfig.RESULT_SER_FILE_NAME);
		if (file.exists()){
			file.delete();
			logInfo("deleting "+file.getPath());
		}
		file=new File(getCellRoiModeFilePath());
		if (file.exists()){
			file.delete();
			logInfo("deleting "+file.getPath());
		}
	}
	
	public void process(FishNucleusResult.ProcessType processType) {
		logInfo("");
		logInfo("");
		logInfo("**** Processing nucleus "+name+"****");		
		if (processType.equals(FishNucleusResult.ProcessType.MEASURE_ONLY)){
			measure();
		}else{
			detectAndMeasure(processType);
		}
        logInfo("Cell "+name+" processed");
	}

	/**
	 * Runs in phases: one detection thread per channel, a wait for all, then sequential
	 * constraints between channels, local rays, saving every channel with segmented images, and
	 * results. Constraints come after the wait because each channel may use the others'
	 * detections. A cancel stops new threads from starting, lets started ones finish, and then
	 * skips every later phase.
	 */
	public void detectAndMeasure(final FishNucleusResult.ProcessType processType) {
		setRuntimeStatus(Status.PROCESSING);
		fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.START_PROCESSING);
		logInfo("");
		if (!isSkipMeasurements(processType)) logInfo("Detect and measure for cell "+this.getName());
		else logInfo("Detect only for cell "+this.getName());
		if (this.getFishNucleusResult()!=null){
			this.getFishNucleusResult().setUserStatus(FishNucleusResult.STATUS_GLOBAL_NOT_VALIDATED);
			this.getFishNucleusResult().setProcessType(processType);
		}

		final CountDownLatch latcher = new CountDownLatch(fishConfig.getNbChannel());
		for (int i=0;i<fishConfig.getNbChannel();i++){
			final Channel channel=this.getChannels().get(getChannelName(i));
			if (!isCanceled()){
				Thread channelProcessThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						channel.processImages(false);
						if (!isSkipMeasurements(processType)) {
							channel.processFeret();
						}else{
							channel.logInfo("Individual channel measurements (feret) are skipped for channel "+getName());
						}
						if (channel.isNucleus()){
							// Only the nucleus channel's thread updates the cell's nucleus object
							// and image, so other threads never write those fields.
							isNucleusObjectAndSegmentedImageHasChanged(channel);
						} 
						oneChannelDetected=true;
						latcher.countDown();
						// Same monitor the main thread holds while logging its waiting message, so
						// these log calls are not concurrent with it.
						synchronized (latcher) {
							logInfo("channel "+channel.getName()+" images processed");
						}
					}
				}, "channel "+channel.getName()+" processing thread");
				channelProcessThread.start();
			}else{
				latcher.countDown();
				logInfo("channel "+channel.getName()+" canceled by user");
				
			}
		}
		try {
			synchronized (latcher) {
				logInfo("waiting all channels are processed  (see channels log) ...");
			}
			latcher.await();
			logInfo("Continuing main process");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!isCanceled()){
			removeRejectedObjectsLineFromDataFile();
			for (int c=0;c<fishConfig.getNbChannel();c++){
				Channel channelToProcessConstraint=this.getChannels().get(getChannelName(c));
				channelToProcessConstraint.processConstraintsFromOtherChannels();
			}
			if (!isSkipMeasurements(processType)){
				this.computeAllChannelsLocalRay();
			}else{
				logInfo("Individual channel measurements (localray) is skipped for channel "+getName());
			}
			// Saved after local rays so the written channels include them, and with segmented
			// images because detection replaced them.
			saveAllChannels(true);
			if (this.fishNucleusResult!=null){
				if (!isSkipMeasurements(processType)) this.refreshFishNucleusResults();
				else {
					this.resetAllChannelsHomoDistances();
					this.resetAllHeteroDistances();
					this.refreshAllChannelsStatus();
				}
			}else{
				this.createFishNucleusResults(processType);
				this.getFishNucleusResult().setUserStatus(FishNucleusResult.STATUS_GLOBAL_NOT_VALIDATED);
			}
			this.saveFishNucleusResults(getAbsolutePath());
			this.writeAllChannelsRawImage();
			this.writeAllChannelsSegmentedImage();
		}else{
			logInfo("** Nucleus processing is canceled by user **");
			// Clearing the flag here lets the next run start normally.
			setCanceled(false);
		}
		setRuntimeStatus(Status.PROCESSED);
		fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.END_PROCESSING);
	}
	public void measure( ) {
		setRuntimeStatus(Status.PROCESSING);
		fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.START_PROCESSING);
		logInfo("");
		logInfo("Measure only for cell "+this.getName());
		if (this.getFishNucleusResult()!=null){
			this.getFishNucleusResult().setProcessType(FishNucleusResult.ProcessType.MEASURE_ONLY);
		}

		final CountDownLatch latcher = new CountDownLatch(fishConfig.getNbChannel());
		for (int i=0;i<fishConfig.getNbChannel();i++){
			final Channel channel=this.getChannels().get(getChannelName(i));
			if (!isCanceled()){
				Thread th = new Thread(new Runnable() {
					
					@Override
					public void run() {
						// without results yet, the channel has not been measured
						if (getFishNucleusResult()==null || getFishNucleusResult().getChannelMeasurementStatus(channel)==FishNucleusResult.MeasurementStatus.NOT_MEASURED){
							channel.doObjectsMeasurements();
						}else{
							channel.logInfo("Individual channel measurements for "+channel.getName()+" is skipped because it is already measured");
						}
						if (channel.isNucleus()){
							isNucleusObjectAndSegmentedImageHasChanged(channel);
						} 
						latcher.countDown();
						synchronized (latcher) {
							logInfo("channel "+channel.getName()+" images measured");
						}
					}
				}, "channel "+channel.getName()+" processing thread");
				th.start();
			}else{
				latcher.countDown();
				synchronized (latcher) {
					logInfo("channel "+channel.getName()+" canceled by user");
				}
			}
		}
		try {
			synchronized (latcher) {
				logInfo("waiting all channels are processed (see channels log) ...");
			}
			latcher.await();
			logInfo("Continuing main process");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!isCanceled()){
			removeRejectedObjectsLineFromDataFile();
			if (this.fishNucleusResult!=null) this.refreshFishNucleusResults();
			else {
				this.createFishNucleusResults(FishNucleusResult.ProcessType.MEASURE_ONLY);
				this.getFishNucleusResult().setUserStatus(FishNucleusResult.STATUS_GLOBAL_NOT_VALIDATED);
			}

			// Results are saved before the channels here, the reverse of detectAndMeasure;
			// channels are saved without segmented images since detection was not redone.
			this.saveFishNucleusResults(getAbsolutePath());
			this.saveAllChannels(false);
		}else{
			logInfo("** Nucleus processing is canceled by user **");
			setCanceled(false);
		}
		setRuntimeStatus(Status.PROCESSED);
		fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.END_PROCESSING);
	}
	
	public boolean isOneChannelDetected(){
		return oneChannelDetected;
	}

	/**
	 * Results' stored flag wins over the argument; without results, only DETECT_ONLY skips
	 * measurements.
	 */
	public boolean isSkipMeasurements(FishNucleusResult.ProcessType processType) {
		if (this.getFishNucleusResult()!=null) {
			return(this.getFishNucleusResult().isSkipMeasurements());
		}else{
			if (processType.equals(FishNucleusResult.ProcessType.DETECT_ONLY)) return true;
			else return false;
		}
	}

    /**
     * Loggers are looked up by cell folder, so cells with the same name in other fields keep their
     * own, and a cell loaded again replaces its appenders. A console appender is added only when
     * logging to file is off.
     */
    public void createLogger(){
        this.logger=Logger.getLogger(absolutePath);
        this.logger.removeAllAppenders();
        try {
        	logger.addAppender (new FileAppender( new PatternLayout("%d{ISO8601} [%-5p] - %m%n"),absolutePath+FishConfig.FILESEP+this.getName()+".log"));
			if (!fishConfig.getApplication().isLogToFile()){			        
		        ConsoleAppender consoleAppender=new ConsoleAppender( new PatternLayout("%d{ISO8601} %-5p - %m%n"));
		        consoleAppender.setName(this.getName()+"-console");
		        consoleAppender.activateOptions();
	        	logger.addAppender (consoleAppender);
	        }
        } catch (IOException e) {
        	e.printStackTrace();
        }
    }
    
    public void logInfo(String message){
            logger.info(message);
            // Each log line also fires CELL_LOG_EVENT, so listeners can show the cell's log as it
            // grows.
            fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.CELL_LOG_EVENT);
    }

    public void logWarn(String message){
            logger.warn(message);
            fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.CELL_LOG_EVENT);
    }
    
    public void logError(String message){
            logger.error(message);
            fishConfig.fireNucleusChanged(this, fishConfig.getNucleusList().indexOf(this), NucleusEvent.Type.CELL_LOG_EVENT);
    }

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	private void removeFilteredImages() {
		for (Map.Entry<String, Channel> entry : getChannels().entrySet()) {
			Channel channel = entry.getValue();
			channel.removeFilteredImages();
		}
	}
	
	public String getCellRoiModeFilePath(){
		return getAbsolutePath()+FishConfig.FILESEP+getName()+".cellroitype";
	}

	/**
	 * The mode is kept only as the existence of a marker file: exclusion creates it if absent, any
	 * other mode deletes it.
	 */
	public void setRoiMode(Channel.ChannelRoiMode channelRoiMode) {
		File file=new File(getCellRoiModeFilePath());
		if (channelRoiMode.equals(Channel.ChannelRoiMode.EXCLUSION_MODE)){
			if (!file.exists()) {
				try {
					BufferedWriter out;
					out = new BufferedWriter(new FileWriter(file));
					out.write("this file exists only to tell fish3d to use cell roi in exclusion mode, when this file is not found, cell roi is used in inclusion mode\\n");
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				logInfo("creating "+file.getPath());
			}
		}else{
			if (file.exists()) {
				file.delete();
				logInfo("deleting "+file.getPath());
			}
		}
	}
	
	/**
	 * No marker file means inclusion mode, which is also the state after reset.
	 */
	public Channel.ChannelRoiMode getCellRoiMode() {
		File file=new File(getCellRoiModeFilePath());
		if (file.exists()){
			return Channel.ChannelRoiMode.EXCLUSION_MODE;
		}else{
			return Channel.ChannelRoiMode.INCLUSION_MODE;
		}
	}	
	
	public String getCell2DRoiFilePath(){
		return getAbsolutePath()+FishConfig.FILESEP+getName()+"."+Channel.R2D_EXTENSION;
	}

	public boolean cell2DRoiExists(){
		return (new File(getCell2DRoiFilePath())).exists();
	}

	/**
	 * Returns null when no 2D restriction file exists.
	 */
	public Roi getCell2DRoi() {
		String path=getCell2DRoiFilePath();
		if (new File(path).exists()){
			Opener o = new Opener();
			Roi roi=o.openRoi(path);
			return roi;
		}else return null;
		
	}

	/**
	 * A non-null ROI is written through RoiEncoder; null removes the zone by deleting its file.
	 */
	public void setCell2DRoi(Roi roiCopy) {
		String path=getCell2DRoiFilePath();
		if (roiCopy!=null){

			RoiEncoder myRoiEncoder = new RoiEncoder(path);
	        try {
				myRoiEncoder.write(roiCopy);
				logInfo("Setting cell 2D restriction zone ("+path+")");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			File file=new File(path);
			if (file.exists()) {
				file.delete();
				logInfo("Deleting cell 2D restriction zone "+path);
			}
		}

	}
	
	public String getCell3DRoiFilePath(){
		return getAbsolutePath()+FishConfig.FILESEP+getName()+"."+Channel.R3D_EXTENSION;
	}

	public boolean cell3DRoiExists(){
		return (new File(getCell3DRoiFilePath())).exists();
	}



	/**
	 * A non-null slice array is saved as one Roi3D file; null deletes the file instead.
	 */
	public void setCell3DRoi(Roi[] roiArray) {
		String path=getCell3DRoiFilePath();
		if (roiArray!=null){
			Roi3D roi3D=new Roi3D(roiArray);
			roi3D.save(path);
			logInfo("Setting cell 3D restriction zone ("+path+")");
		}else{
			File file=new File(path);
			if (file.exists()) {
				file.delete();
				logInfo("Deleting cell 3D restriction zone "+path);
			}
		}
	}
	
	/**
	 * Returns null when no 3D restriction file exists.
	 */
	public Roi[] getCell3DRoi(){
		Roi[] roiArray=null;
		String path=getCell3DRoiFilePath();
		if (new File(path).exists()){
			roiArray=Roi3D.load(path).getRoiArray();
		}
		return roiArray;
	}

	/**
	 * True when either restriction zone file exists, whatever the ROI mode.
	 */
	public boolean isAnyRoiTypeFiltered(){
		if (cell2DRoiExists()||cell3DRoiExists()) return true;
		else return false;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	/**
	 * Asks each channel in the map to drop its own logger; this cell's logger is left in place.
	 */
	public void removeChannelsLoggers() {
		
		for (Map.Entry<String, Channel> entry : getChannels().entrySet()) {
			entry.getValue().removeLogger();
		}
	}

	

}
