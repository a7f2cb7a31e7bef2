/*
 * Holds one nucleus's per-channel quality codes and its object-distance sets, and keeps a small
 * key=value text file in the nucleus folder in step with the user status and comment. The
 * constructor computes every channel's codes, then runs the distance work unless the process type
 * is DETECT_ONLY, then reads or creates the text file. Distances are computed with one thread per
 * channel, and a CountDownLatch blocks the caller until all threads finish. The object is saved
 * with Java serialization; load must reattach the transient nucleus and data file before any
 * method that logs or touches the file is called.
 */
package fish;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

/**
 * Serializable, but the nucleus and data file are transient, so they come back null after
 * deserialization until load sets them again.
 */
public class FishNucleusResult implements Serializable {
    
	private static final long serialVersionUID = 1L;
	private transient Nucleus nucleus ;
	private int statusNbObj[];     /* status du nombre d objet par canal, correspond au status segmentation : <,=,> */
	/**
	 * Each STATUS_NB_OBJ_* value is an index into status_nb_obj, e.g. STATUS_NB_OBJ_MORE=1 gives
	 * "more"; the other code groups below pair with their label arrays the same way.
	 */
	public static int STATUS_NB_OBJ_OK=0; 
	public static int STATUS_NB_OBJ_MORE=1; 
	public static int STATUS_NB_OBJ_LESS=2; 
	public static String status_nb_obj[]={"ok","more","less"};
	
	private int statusVolObj[];   /* status du volume des objets detectes, correspond au status segmentation  : norma,petit,gros */
	public static int STATUS_VOL_OBJ_OK=0; 
	public static int STATUS_VOL_OBJ_BIG=1; 
	public static int STATUS_VOL_OBJ_SMALL=2; 
	public static String status_vol_obj[]={"ok","big","small"};
	
	private int statusSnr[];
	public static int STATUS_SNR_OK=0; 
	public static int STATUS_SNR_LOW=1; 
	public static String status_snr[]={"ok","low"};
	
	private int statusObjectEdition[]; /* status obtenu en modifiant la photo, par edition sur les cellules, ajout, suppression etc */
	public static int STATUS_OBJECT_EDITION_NO_EDITION=0; 
	public static int STATUS_OBJECT_EDITION_REJECT=1; 
	public static int STATUS_OBJECT_EDITION_ADDITION=2; 
	public static int STATUS_OBJECT_EDITION_ADDITION_AND_REJECT=3; 
	public static String status_object_edition[]={"no edition","rejection","Manual addition","Manual addition and rejection"};
	/**
	 * These two values index distance_type and are used only through distanceTypeId2Name and
	 * distanceTypeName2Id.
	 */
	public static int STATUS_HOMO_DISTANCE=0; 
	public static int STATUS_HETERO_DISTANCE=1; 
	public static String distance_type[]={"Homologous","Heterogous"};
	/**
	 * True when any channel has a non-zero sum of its four status codes;
	 * updateChannelResultsStatus recomputes it.
	 */
	private boolean warning=false;
	/**
	 * One of the STATUS_GLOBAL_* values, kept in the data file under the key "status".
	 */
	private int userStatus;
	private String comment="";
    public static int STATUS_GLOBAL_NOT_PROCESSED=-2;
    public static int STATUS_GLOBAL_NOT_VALIDATED=-1;
    public static int STATUS_GLOBAL_OK=0;
    public static int STATUS_GLOBAL_UNRELIABLE=1;
    public static int STATUS_GLOBAL_REJECTED=2;
    public static String STATUS_GLOBAL_NOT_PROCESSED_LABEL="Not processed";
    public static String STATUS_GLOBAL_NOT_VALIDATED_LABEL="Not validated";
    public static String STATUS_GLOBAL_OK_LABEL="OK";
    public static String STATUS_GLOBAL_UNRELIABLE_LABEL="Unreliable";
    public static String STATUS_GLOBAL_REJECTED_LABEL="Rejected";
    /**
     * readFileData returns this sentinel for an absent key, so a stored value equal to this text
     * reads the same as no value.
     */
    private static String KEY_NOT_FOUND="not_found";
    /**
     * Taken from the nucleus channel count at construction and never changed; it sizes every
     * per-channel array.
     */
    private int nbChannel;
    /**
     * Copied from each channel by updateChannelResultsStatus; -1 counts as not computed in the SNR
     * test.
     */
    private int snr[];      /* snr */
    /**
     * After computeHeteroDistances, holds one set per channel pair (i,j) with i<j, in ascending
     * order of i, then j.
     */
    private ArrayList<FishDistanceSet> heteroDistances;
    /**
     * After computeAllChannelsHomoDistances, holds one (i,i) set per channel in channel order;
     * refreshOneChannelHomoDistances can later append out of order.
     */
    private ArrayList<FishDistanceSet> homoDistances;
    private transient File dataFile;
    private ProcessType processType ;
    public enum MeasurementStatus {NOT_MEASURED,MEASURED,OBSOLETE} ;
    /**
     * Per-channel state; a channel is MEASURED once its homologous distances have been computed.
     */
    private MeasurementStatus channelMeasurementStatus[];
    /**
     * MEASURED only when setCellMeasurementStatus finds every channel MEASURED; single-channel
     * reset or refresh turns MEASURED into OBSOLETE.
     */
    private MeasurementStatus CellMeasurementStatus;
    
	public enum ProcessType {DETECT_AND_MEASURE,DETECT_ONLY,MEASURE_ONLY};
    /**
     * processType must be set before computeCellResultsAndStatus runs, because isSkipMeasurements
     * reads it; the per-channel arrays must be allocated before the status loop writes into them.
     */
    public FishNucleusResult(Nucleus _cellule,ProcessType processType){
		nucleus= _cellule;
		nbChannel=nucleus.getChannels().size();
		snr= new int[nbChannel];
		statusNbObj=new int[nbChannel];
		statusVolObj=new int[nbChannel];
		statusSnr=new int[nbChannel];
		statusObjectEdition=new int[nbChannel];
		this.userStatus=STATUS_GLOBAL_NOT_VALIDATED;
		comment="";
		this.processType=processType;
		channelMeasurementStatus=new MeasurementStatus[nbChannel];
		heteroDistances= new ArrayList<FishDistanceSet>();
		homoDistances=new ArrayList<FishDistanceSet>();
		// Channels start NOT_MEASURED; computeCellResultsAndStatus below sets them to MEASURED
		// unless measurements are skipped.
		for (int i=0; i < nbChannel; i++) {
			updateChannelResultsStatus(i);
			channelMeasurementStatus[i]=MeasurementStatus.NOT_MEASURED;
		}
		// On DETECT_ONLY this leaves CellMeasurementStatus null until a reset or refresh sets it.
		computeCellResultsAndStatus();
		
		// is there a data file
		dataFile=new File(nucleus.getAbsolutePath()+FishConfig.FILESEP+FishConfig.DATAFILE_NAME);
		if (dataFile.exists()) {
			// A missing "status" key is written to the file with the default NOT_VALIDATED value;
			// a present value must be integer text such as "-1" for Integer.parseInt.
			if (!readFileData("status").equals(KEY_NOT_FOUND))
				userStatus=Integer.parseInt(readFileData("status"));
			else setUserStatus(userStatus);
			// A stored "comment=" line reads back as an empty string, not as the sentinel, so an
			// empty comment is kept as is.
			if (!readFileData("comment").equals(KEY_NOT_FOUND))
				comment=readFileData("comment");
			else setComment(comment);
		} else {
			// creation du data file
			// status user par defaut, comment vide
			BufferedWriter out;
			try {
				// The new file holds two lines, "status=-1" and "comment="; if writing fails the
				// object is still built, and later setters try the file again.
				out = new BufferedWriter(new FileWriter(dataFile));
				out.write("status="+String.valueOf(STATUS_GLOBAL_NOT_VALIDATED)+"\n");
				out.write("comment="+"\n");
				out.close();
			} catch (IOException e) {
				_cellule.getFishConfig().logError("unable to create status file ("+dataFile.getPath()+")."
						+ " Check file system permission please.");
				e.printStackTrace();
			}
			
			
		}
	}




	/**
	 * Channel i's thread builds the pairs (i,j) for every j>i, so the last channel's list is
	 * empty; merging the lists in channel order gives for three channels (0,1),(0,2),(1,2).
	 */
	private void computeHeteroDistances() {
		
	
		  
		// One count per channel thread; with zero channels await returns at once.
		CountDownLatch latcher = new CountDownLatch(nbChannel);

		heteroDistances = new ArrayList<FishDistanceSet>();
		// launch parallel thread by of heterodistances by channel
		final ArrayList<FishDistanceSet> fishDistanceSetArrayPerChannel[] = new ArrayList[nbChannel];

		for (int i = 0; i < nbChannel; i++) {
			final int loci=i;
			Thread th = new Thread(new Runnable() {
				  public void run(){
					  // Each thread writes only its own array slot, and latch.await gives the
					  // waiting thread visibility of those writes.
					  fishDistanceSetArrayPerChannel[loci]=new ArrayList<FishDistanceSet>();
					  for (int indiceCanal2 = loci + 1; indiceCanal2 < nbChannel; indiceCanal2++) {

						  FishDistanceSet fishDistanceSet = computeOneHeteroDistance(loci, indiceCanal2);
						  fishDistanceSetArrayPerChannel[loci].add(fishDistanceSet);
					  }
					  // The count drops before the log line, so the waiting thread may go on
					  // before this message is printed; synchronizing on the latch only keeps log
					  // calls apart.
					  latcher.countDown();
					  synchronized (latcher) {
					  logInfo("channel " + loci + " heterodistances processed");
					  }
				  }
				}, "computing heterodistances");
			th.start();
		}
		// wait all thread done
		try {
			synchronized (latcher) {
			logInfo("waiting all heterodistances are processed ...");
			}
			// If the wait is interrupted, the merge below runs anyway; slots that are still null
			// are skipped by the null check.
			latcher.await();
			logInfo("All heterodistances processed");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// ajout des resultats dans la liste des distances
		for (int z = 0; z < fishDistanceSetArrayPerChannel.length; z++) {
			if (fishDistanceSetArrayPerChannel[z]!=null){
			for (Iterator iterator=fishDistanceSetArrayPerChannel[z].iterator();iterator.hasNext();) {
				FishDistanceSet fishDistanceSet=(FishDistanceSet)iterator.next();
				this.heteroDistances.add(fishDistanceSet);
			}
			}
		}
}
	/**
	 * 
	 * @param i ChannelIndex
	 * @param j ChannelIndex
	 * @return distances between the accepted objects of both channels
	 */
	private FishDistanceSet computeOneHeteroDistance(int i, int j) {
		
		// ri and rj count every object, rejected ones included, so they stay the positions of the
		// objects in their channel's object list.
		FishDistanceSet fishDistanceSet=new FishDistanceSet(i, j);
		int ri=0;
		for (Iterator<FishObject> ei = nucleus.getChannels().get(nucleus.getChannelName(i)).getObjects().iterator(); ei.hasNext();) {
		FishObject foi = ei.next();
    	if ( !foi.isRejected()) {
    		int rj=0;
    		for (Iterator<FishObject> ej = nucleus.getChannels().get(nucleus.getChannelName(j)).getObjects().iterator(); ej.hasNext();) {
        	FishObject foj = ej.next();
        	if (!foj.isRejected()) { 
        		
        		logInfo("Distances for "+foi.getName()+"-"+foj.getName());
			
        		// Each distance is scaled by the XY and Z resolutions from the configuration.
        		double distCenter=foi.distCenter(foj,nucleus.getFishConfig().getXYResolution(),nucleus.getFishConfig().getZResolution());
        		
        		int nbPixel=0;
        		// Shared pixels are counted only when one object's box intersects the other's;
        		// otherwise the overlap stays 0.
        		if (foi.intersectionBox(foj)||foj.intersectionBox(foi) ) {
        			
        			nbPixel=nucleus.getChannels().get(nucleus.getChannelName(i)).getSegmentedFishImage3D().intersectionPixels(nucleus.getChannels().get(nucleus.getChannelName(j)).getSegmentedFishImage3D(), foi.getValue(), foj.getValue(), foi, foj);
        	
        		}
        		
        		int smallest_volume;
                if (foi.getVolume()>foj.getVolume()){
                	smallest_volume=foj.getVolume();
                }else{
                	smallest_volume=foi.getVolume();
                }
        		/* pourcentage de colocalisation : on divise par le plus petit des volumes
        		de l'objet i ou j, volume en nombre de pixels, et non en um3							 
        		*/
        		int colocPercent= (100*nbPixel)/smallest_volume; 
			
        		double distBorder=foi.distBorder(foj,nucleus.getFishConfig().getXYResolution(),nucleus.getFishConfig().getZResolution());
        		double distCenter1ToBorder2 = foi.distCenterToBorder((foj), nucleus.getFishConfig().getXYResolution(),nucleus.getFishConfig().getZResolution());
        		double distCenter2ToBorder1 = foj.distCenterToBorder((foi), nucleus.getFishConfig().getXYResolution(),nucleus.getFishConfig().getZResolution());
        		        		
        		double angle=FishDistance.ZERO_VALUE_DOUBLE;
        		FishObject dapiobj=nucleus.getNucleusFishObject();
        		// Without a nucleus object the angle keeps FishDistance.ZERO_VALUE_DOUBLE.
        		if (dapiobj!=null) {
        			angle=dapiobj.angle(foi,foj,nucleus.getFishConfig().getXYResolution(),nucleus.getFishConfig().getZResolution());
        		}
        		fishDistanceSet.getDistanceSet().add( new FishDistance(ri,i,foi,rj,j, foj,
        				distCenter,distBorder,distCenter1ToBorder2,distCenter2ToBorder1,colocPercent,angle));
        	}
    		// Counted outside the rejection test so the indexes keep matching list positions.
    		rj++;
    		}
    		}
    	ri++;
		}
		return fishDistanceSet;
	}



	
	/**
	 * Builds the pairs ri<rj of accepted objects within one channel; with fewer than two accepted
	 * objects it returns an empty (i,i) set. The overlap percentage is always 0 here.
	 */
	private FishDistanceSet computeOneChannelHomoDistances(int i) {
		FishDistanceSet fishDistanceSet=new FishDistanceSet(i, i);
        if (nucleus.getChannels().get(nucleus.getChannelName(i)).getAcceptedObjectNumber()>= 2 ) { // at least two objects to be detectes
		
				for (int ri = 0; ri < nucleus.getChannels().get(nucleus.getChannelName(i)).getObjects().size(); ri++) {
					FishObject foi = nucleus.getChannels().get(nucleus.getChannelName(i)).getObjects().get(ri);
					if (!foi.isRejected()) {
						for (int rj = ri + 1; rj < nucleus.getChannels().get(nucleus.getChannelName(i)).getObjects().size(); rj++) {
					
								FishObject foj = nucleus.getChannels().get(nucleus.getChannelName(i)).getObjects().get(rj);
								if (!foj.isRejected()){
									
								
								  double distCenter=foi.distCenter(foj,nucleus.getFishConfig().getXYResolution(),nucleus.getFishConfig().getZResolution());
								  
								  double distBorder=foi.distBorder(foj,nucleus.getFishConfig().getXYResolution(),nucleus.getFishConfig().getZResolution());
			        			  double distCenter1ToBorder2 = foi.distCenterToBorder((foj), nucleus.getFishConfig().getXYResolution(),nucleus.getFishConfig().getZResolution());
			        			  double distCenter2ToBorder1 = foj.distCenterToBorder((foi), nucleus.getFishConfig().getXYResolution(),nucleus.getFishConfig().getZResolution());
				        		
				        		  // A negative nucleus channel index means the configuration has
				        		  // no nucleus channel, and the angle is left at
				        		  // ZERO_VALUE_DOUBLE.
				        		  if (nucleus.getFishConfig().getNucleusChannelIndex()>=0) { // calculate angle dapi-cell-oj if there is exactly one dapi obj
				        			  if (nucleus.getChannels().get(nucleus.getChannelName(nucleus.getFishConfig().getNucleusChannelIndex())).getAcceptedObjectNumber()==1) {
						        		  FishObject dapiobj=nucleus.getNucleusFishObject();
										  fishDistanceSet.getDistanceSet().add( new FishDistance(ri,i,foi,rj,i, foj,
								   						   distCenter,distBorder,distCenter1ToBorder2,distCenter2ToBorder1,0,dapiobj.angle(foi,foj,nucleus.getFishConfig().getXYResolution(),nucleus.getFishConfig().getZResolution())));
								  
				        			  }else {
										   fishDistanceSet.getDistanceSet().add( new FishDistance(ri,i,foi,rj,i, foj,
				   								   distCenter,distBorder,distCenter1ToBorder2,distCenter2ToBorder1,0,FishDistance.ZERO_VALUE_DOUBLE));
								  }
								  }else{
									   fishDistanceSet.getDistanceSet().add( new FishDistance(ri,i,foi,rj,i, foj,
			   								   distCenter,distBorder,distCenter1ToBorder2,distCenter2ToBorder1,0,FishDistance.ZERO_VALUE_DOUBLE));
								  }
							}
					}
				}
			}
		}
		return fishDistanceSet;
	}
	/**
	 * launch parallel distances homologous calculation for all channels
	 */
	private void computeAllChannelsHomoDistances() {
		 // Slot j is filled by thread j, so after the wait homoDistances.get(i) is channel i's
		 // set.
		 final FishDistanceSet homoDistancesTab[]=new FishDistanceSet[nbChannel];
		 CountDownLatch latcher = new CountDownLatch(nbChannel);
		 for (int i=0;i<nbChannel;i++){
			 final int j=i;
				Thread th = new Thread(new Runnable() {
					  public void run(){
						
						  homoDistancesTab[j]=computeOneChannelHomoDistances(j);
						
						  latcher.countDown();
						  synchronized (latcher) {
						  logInfo("channel "+j+" homodistances processed");
						  }
					  }
				}, "computing all channel homodistances");
				
				th.start();
		 }
		  try {
			  synchronized (latcher) {
			  logInfo("waiting all channels homodistances are processed ...");
			  }
		// If interrupted, unfinished slots are still added as null entries.
		latcher.await();
		logInfo("All channels homodistances processed");
		 } catch (InterruptedException e) {
			e.printStackTrace();
			}
		  homoDistances=new ArrayList<FishDistanceSet>();
		  for (int i=0;i<nbChannel;i++){
			  homoDistances.add(homoDistancesTab[i]);
		  }
		
	}


	/**
	 * Recomputes the four status codes of channel i; warning tells whether any channel has a
	 * non-zero status.
	 */
	private void updateChannelResultsStatus(int i)
	{
		// SNR is LOW only when the value is at or below the threshold, the threshold is not -1 and
		// the value is not -1; e.g. threshold 5 and SNR 4 gives LOW, while SNR -1 gives OK.
		snr[i]=nucleus.getChannels().get(nucleus.getChannelName(i)).getSnr();
		if (snr[i]<=nucleus.getFishConfig().fishChannels[i].getSNR1()
				&& nucleus.getFishConfig().fishChannels[i].getSNR1()!=-1.0
				&& snr[i]!=-1 /* non calcule*/) {
			statusSnr[i]=STATUS_SNR_LOW;
		}else {
			statusSnr[i]=STATUS_SNR_OK;
		}		    
		// The segmentation texts "Gros objet" and "Petit objet" map to BIG and SMALL; null or any
		// other text maps to OK.
		if (nucleus.getChannels().get(nucleus.getChannelName(i)).getSegStatus()!=null) {
			 if (nucleus.getChannels().get(nucleus.getChannelName(i)).getSegStatus().equals("Gros objet")) { 
				 statusVolObj[i]=STATUS_VOL_OBJ_BIG;
			 }else if (nucleus.getChannels().get(nucleus.getChannelName(i)).getSegStatus().equals("Petit objet")) {
				 statusVolObj[i]=STATUS_VOL_OBJ_SMALL;
		    }else{
				statusVolObj[i]=STATUS_VOL_OBJ_OK;
		    }
		}else {
	    	statusVolObj[i]=STATUS_VOL_OBJ_OK;
	    	
	    }
		 
		// Rejections together with manual additions give code 3; either one alone gives its own
		// code.
		if (nucleus.getChannels().get(nucleus.getChannelName(i)).getRejectedObjectNumber()>0 && nucleus.getChannels().get(nucleus.getChannelName(i)).getManualObjectCount()>0) {
			statusObjectEdition[i]=STATUS_OBJECT_EDITION_ADDITION_AND_REJECT;
		 }else if (nucleus.getChannels().get(nucleus.getChannelName(i)).getRejectedObjectNumber()>0){
			 statusObjectEdition[i]=STATUS_OBJECT_EDITION_REJECT;
		 }else if (nucleus.getChannels().get(nucleus.getChannelName(i)).getManualObjectCount()>0 ) {
			 statusObjectEdition[i]=STATUS_OBJECT_EDITION_ADDITION;
		 }else{
		    	statusObjectEdition[i]=STATUS_OBJECT_EDITION_NO_EDITION;
		 }
		// The accepted count is compared with getNbObjMax: e.g. a maximum of 2 gives LESS for 1,
		// OK for 2 and MORE for 3.
		if (nucleus.getChannels().get(nucleus.getChannelName(i)).getAcceptedObjectNumber()<nucleus.getFishConfig().fishChannels[i].getNbObjMax()) 
			statusNbObj[i]=STATUS_NB_OBJ_LESS;
		else 
			if (nucleus.getChannels().get(nucleus.getChannelName(i)).getAcceptedObjectNumber()==nucleus.getFishConfig().fishChannels[i].getNbObjMax())
				statusNbObj[i]=STATUS_NB_OBJ_OK;
			else  statusNbObj[i]=STATUS_NB_OBJ_MORE;
		
		// Recomputed over all channels from their stored codes, not only channel i; this works
		// because every code is zero or positive.
		warning=false;
		for (int c=0;c<nbChannel;c++)
			if ((statusSnr[c]+statusNbObj[c]+statusVolObj[c]+statusObjectEdition[c])>0) 
				warning=true;
	}
	
	public int getStatusNbObj(int i){
		return statusNbObj[i];
	}
	public int getStatusVolObj(int i){
		return statusVolObj[i];
	}
	public int getStatusObjectEdition(int i){
		return statusObjectEdition[i];
	}
	public int getStatusSnr(int i){
		
		return statusSnr[i];
	}
	
	public  ArrayList<FishDistanceSet> getHeteroDistances(){
		return heteroDistances;
	}
	public  ArrayList<FishDistanceSet> getHomoDistances(){
		return homoDistances;
	}
	/**
	 * Linear search for the (ChannelIndex, ChannelIndex) set; when none exists it returns a new
	 * empty set that is not stored in the list.
	 */
	public  FishDistanceSet getHomoDistances(int ChannelIndex){
		FishDistanceSet result=new FishDistanceSet(ChannelIndex,ChannelIndex);
		for (Iterator<FishDistanceSet> iterator=homoDistances.iterator();iterator.hasNext();) {
			FishDistanceSet fishDistanceSet=iterator.next();
			if (fishDistanceSet.getChannel1Index()==ChannelIndex && fishDistanceSet.getChannel2Index()==ChannelIndex) {
				result=fishDistanceSet; 
				break;
			}
		}
		return result;
	}

	public int getUserStatus()
	{
		return this.userStatus;
	}

	/**
	 * The value is not checked against the STATUS_GLOBAL_* range before it is stored and written.
	 */
	public void setUserStatus(int status) {
		userStatus=status;
		writeFiledata("status",String.valueOf(status));
	}
	public int getSnr(int index)
	{
		return this.snr[index];
	}
	public int getNbChannel() {
		return nbChannel;
	}
	/**
	 * Rewrites the whole file, replacing every line that starts with key. Prefix matching means a
	 * key also matches longer keys beginning with it. A missing file is written with the key
	 * alone; a file that cannot be read is left as it is.
	 */
	private void writeFiledata(String key, String value) {

		// The whole file is rebuilt in memory, each line trimmed, and then written back over the
		// old one.
		String newContent="";
		boolean found=false;
		String ligne;
			try (BufferedReader bufferedReader= new BufferedReader(new FileReader(dataFile))) {
				while ((ligne = bufferedReader.readLine()) != null) { 
					ligne=ligne.trim();
					if (ligne.indexOf(key)==0) {
						ligne=key+"="+value;
						found=true;
					}
					newContent=newContent+ligne+"\n";
				}
				// A key not found on any line is appended at the end.
				if (!found) {
					// key non trouve dans le fichier donnees.txt
					newContent=newContent+key+"="+value+"\n";
				}
			} catch (FileNotFoundException e) {
				// dataFile n existe pas
				newContent=key+"="+value+"\n";
				e.printStackTrace();
			} catch (IOException e) {
				logError(dataFile.getPath()+" cannot be read, check file permission");
				// impossible a lire
				e.printStackTrace();
				// Returning here leaves the existing file unchanged.
				return;
			}
			
			BufferedWriter out;
			try {
				// write
				out = new BufferedWriter(new FileWriter(dataFile));
				out.write(newContent);
				out.close();
			} catch (IOException e) {
				logError(dataFile.getPath()+"cannot be written, check file permission");
				e.printStackTrace();
			}
	}
	/**
	 * Returns the text after the first '=' on the first line that starts with key, trimmed, or
	 * KEY_NOT_FOUND.
	 */
	private String readFileData(String key) {

		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(dataFile))) {
			String donnee;
			String ligne;
			while ((ligne = bufferedReader.readLine()) != null) { 
				ligne=ligne.trim();
				if (ligne.indexOf(key)==0) {
					// For "status=2" this gives "2"; a line with no '=' gives indexOf -1, so the
					// whole line is returned, e.g. "status" for a bare "status".
					donnee=ligne.substring(ligne.indexOf("=")+1, ligne.length());
					donnee=donnee.trim();
					return donnee;
				}
			}
				
			
		} catch (FileNotFoundException e) {
			// dataFile n existe pas
			e.printStackTrace();
		} catch (IOException e) {
			logError(dataFile.getPath()+" cannot be read");
			// impossible a lire
			e.printStackTrace();
		}
		return KEY_NOT_FOUND;
		
	}


	/**
	 * Exact, case-sensitive label match; an unknown label gives -9.
	 */
	public static int userStatusName2Id(String s) {
		if (s.equals(FishNucleusResult.STATUS_GLOBAL_NOT_PROCESSED_LABEL))
			return FishNucleusResult.STATUS_GLOBAL_NOT_PROCESSED;
		if (s.equals(FishNucleusResult.STATUS_GLOBAL_NOT_VALIDATED_LABEL))
			return FishNucleusResult.STATUS_GLOBAL_NOT_VALIDATED;
		if (s.equals(FishNucleusResult.STATUS_GLOBAL_OK_LABEL))
			return FishNucleusResult.STATUS_GLOBAL_OK;
		if (s.equals(FishNucleusResult.STATUS_GLOBAL_REJECTED_LABEL))
			return FishNucleusResult.STATUS_GLOBAL_REJECTED;
		if (s.equals(FishNucleusResult.STATUS_GLOBAL_UNRELIABLE_LABEL))
			return FishNucleusResult.STATUS_GLOBAL_UNRELIABLE;
		return -9;
	}
	/**
	 * Any id outside the five global values gives "Error".
	 */
	public static String userStatusId2Name(int id) {
	if  (id==FishNucleusResult.STATUS_GLOBAL_NOT_PROCESSED)
		return FishNucleusResult.STATUS_GLOBAL_NOT_PROCESSED_LABEL;
	if  (id==FishNucleusResult.STATUS_GLOBAL_NOT_VALIDATED)
		return FishNucleusResult.STATUS_GLOBAL_NOT_VALIDATED_LABEL;
	if  (id==FishNucleusResult.STATUS_GLOBAL_OK)
		return FishNucleusResult.STATUS_GLOBAL_OK_LABEL;
	if  (id==FishNucleusResult.STATUS_GLOBAL_REJECTED)
		return FishNucleusResult.STATUS_GLOBAL_REJECTED_LABEL;
	if  (id==FishNucleusResult.STATUS_GLOBAL_UNRELIABLE)
		return FishNucleusResult.STATUS_GLOBAL_UNRELIABLE_LABEL;
		return "Error";
	
	}

	/**
	 * Reflects the codes as of the last updateChannelResultsStatus call on any channel.
	 */
	public boolean isWarning() {
			
		return warning;
	}




	public String getComment() {
		return comment;
	}




	/**
	 * Stored in memory and written to the file under the key "comment".
	 */
	public void setComment(String comment) {
		this.comment=comment;
		writeFiledata("comment",comment);
	}
	/**
	 * id must be 0 to 2, or the array access throws.
	 */
	static public String statusNbObjId2Name(int id) {
		return status_nb_obj[id];
	}
	/**
	 * Returns the index of the matching label, or -999 when no label matches; the other Name2Id
	 * methods below work the same way over their own arrays.
	 */
	static public int statusNbObjName2Id(String name) {
		int res=-999;
		for (int i=0; i<status_nb_obj.length;i++){
			if (status_nb_obj[i].equals(name)) {
				res=i;
			}
		}
		return res;
	}




	/**
	 * id must be 0 to 2.
	 */
	static public String statusVolObjId2Name(int id) {
		return status_vol_obj[id];
	}
	static public int statusVolObjName2Id(String name) {
		int res=-999;
		for (int i=0; i<status_vol_obj.length;i++){
			if (status_vol_obj[i].equals(name)) {
				res=i;
			}
		}
		return res;
	}




	/**
	 * id must be 0 or 1.
	 */
	static public String statusSnrId2Name(int id) {
		return status_snr[id];
	}
	static public int statusSnrName2Id(String name) {
		int res=-999;
		for (int i=0; i<status_snr.length;i++){
			if (status_snr[i].equals(name)) {
				res=i;
			}
		}
		return res;
	}




	/**
	 * id must be 0 to 3.
	 */
	static public String statusObjectEditionId2Name(int id) {
		return status_object_edition[id];
	}

	static public int  statusObjectEditionName2Id(String name) {
		int res=-999;
		for (int i=0; i<status_object_edition.length;i++){
			if (status_object_edition[i].equals(name)) {
				res=i;
			}
		}
		return res;
	}


	/**
	 * id must be 0 or 1.
	 */
	public static String distanceTypeId2Name(int id) {
		return distance_type[id];
	}

	static public int distanceTypeName2Id(String name) {
		int res=-999;
		for (int i=0; i<distance_type.length;i++){
			if (distance_type[i].equals(name)) {
				res=i;
			}
		}
		return res;
	}

	



	/**
	 * Errors are printed, not thrown, and the save message is logged either way; the nucleus and
	 * data file are transient and are not written.
	 */
	public void save(String cellAbsolutePath) {
		//Open Serialize
		try{
		        FileOutputStream fos = new FileOutputStream(cellAbsolutePath+FishConfig.FILESEP+FishConfig.RESULT_SER_FILE_NAME);
		        ObjectOutputStream oos = new ObjectOutputStream(fos);
		        oos.writeObject(this);
		        oos.flush();
		        oos.close();
		        fos.close();
		   }
		catch (FileNotFoundException e){
		          e.printStackTrace();
		       }
		catch (IOException e){
		          e.printStackTrace();
		       }
		logInfo("Saving results "+this.getNucleus()+" in results.ser file : ");
	}




	public Nucleus getNucleus() {
		return nucleus;
	}
	/**
	 * Returns null when the file is missing or cannot be deserialized; otherwise it returns the
	 * stored result with its transient fields reattached.
	 */
	public static FishNucleusResult load(String cellAbsolutePath,Nucleus oneCell) {
		FishNucleusResult oneFishNucleusresult=null;
		File f = new File(cellAbsolutePath+FishConfig.FILESEP+FishConfig.RESULT_SER_FILE_NAME);
		
		if(f.exists()) { 
			oneCell.logInfo("loading existing results.ser file for cell "+oneCell);
			
			try (FileInputStream fis = new FileInputStream(cellAbsolutePath+FishConfig.FILESEP+FishConfig.RESULT_SER_FILE_NAME);
				  ObjectInputStream ois = new ObjectInputStream(fis)) {
				  // Allows only classes under the fish package tree and java.*, and rejects every
				  // other class.
				  ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("fish.**;java.**;!*"));
				  oneFishNucleusresult=(FishNucleusResult)ois.readObject();
			}catch (FileNotFoundException e){
			          e.printStackTrace();
			       }
			catch (IOException e){
			          e.printStackTrace();
			}
			catch (ClassNotFoundException e) {
				e.printStackTrace();
			}		 
			// A file that cannot be read gives no result, as a missing one does.
			if (oneFishNucleusresult==null) return null;
			// Must be set before anything that logs or reads the data file, since both go through
			// these fields.
			oneFishNucleusresult.nucleus= oneCell;
			oneFishNucleusresult.dataFile=new File(oneCell.getAbsolutePath()+FishConfig.FILESEP+FishConfig.DATAFILE_NAME);
			/* measurement status fields missing from the serialized file default to measured */
			if (oneFishNucleusresult.channelMeasurementStatus==null) {
				// Sized from the stored channel count, not from the current nucleus.
				oneFishNucleusresult.channelMeasurementStatus=new MeasurementStatus[oneFishNucleusresult.nbChannel];
				
			}
			for (int i=0; i < oneFishNucleusresult.nbChannel; i++) {
				if (oneFishNucleusresult.channelMeasurementStatus[i]==null)
				oneFishNucleusresult.channelMeasurementStatus[i]=MeasurementStatus.MEASURED;
			}
			if (oneFishNucleusresult.CellMeasurementStatus==null) {
				oneFishNucleusresult.CellMeasurementStatus=MeasurementStatus.MEASURED;
			}
			  }
		else {
			oneCell.logInfo(cellAbsolutePath+FishConfig.FILESEP+FishConfig.RESULT_SER_FILE_NAME+" not found");
		}
		return oneFishNucleusresult;
	}




	public ProcessType getProcessType() {
		return processType;
	}




	public void setProcessType(ProcessType processType) {
		this.processType = processType;
	}




	/**
	 * True only for DETECT_ONLY; MEASURE_ONLY and DETECT_AND_MEASURE both compute distances.
	 */
	public boolean isSkipMeasurements()	{
		
			if (this.processType.equals(ProcessType.DETECT_ONLY)) return true;
			else return false;
		
	}



	/**
	 * Empties only this channel's homologous set, matched on the first channel index, and leaves
	 * heterologous distances unchanged.
	 */
	public void resetOneChannelHomoDistances(Channel oneChannel) {
		
		this.updateChannelResultsStatus(oneChannel.getIndex());
		ArrayList<FishDistanceSet> newHomoDistances=new ArrayList<FishDistanceSet>();
		for (Iterator<FishDistanceSet> iterator = this.homoDistances.iterator(); iterator.hasNext();) {
			FishDistanceSet fishDistanceSet = iterator.next();
			if (fishDistanceSet.getChannel1Index()==oneChannel.getIndex()) {
				newHomoDistances.add(new FishDistanceSet(oneChannel.getIndex(),oneChannel.getIndex()));
			}
			else newHomoDistances.add(fishDistanceSet);
		}
		channelMeasurementStatus[oneChannel.getIndex()]=MeasurementStatus.NOT_MEASURED;
		if (this.CellMeasurementStatus==MeasurementStatus.MEASURED) this.CellMeasurementStatus=MeasurementStatus.OBSOLETE;
		this.homoDistances=newHomoDistances;
	}




	/**
	 * Recomputes this channel's homologous set in place, or appends it when absent, so list
	 * position may then differ from channel index; getHomoDistances(int) searches by index
	 * instead.
	 */
	public void refreshOneChannelHomoDistances(Channel oneChannel) {
		this.updateChannelResultsStatus(oneChannel.getIndex());
		boolean found=false;
		ArrayList<FishDistanceSet> newHomoDistances=new ArrayList<FishDistanceSet>();
		for (Iterator<FishDistanceSet> iterator = this.homoDistances.iterator(); iterator.hasNext();) {
			FishDistanceSet fishDistanceSet = iterator.next();
			if (fishDistanceSet.getChannel1Index()==oneChannel.getIndex()) {
				newHomoDistances.add(this.computeOneChannelHomoDistances(oneChannel.getIndex()));
				found=true;
			}else {
				newHomoDistances.add(fishDistanceSet);
			}
				
		}
		if (!found) {
			newHomoDistances.add(this.computeOneChannelHomoDistances(oneChannel.getIndex()));
		}
		channelMeasurementStatus[oneChannel.getIndex()]=MeasurementStatus.MEASURED;
		if (this.CellMeasurementStatus==MeasurementStatus.MEASURED) this.CellMeasurementStatus=MeasurementStatus.OBSOLETE;
		this.homoDistances=newHomoDistances;
		
		
	}




	/**
	 * Channel measurement states stay as they were; only the cell state becomes NOT_MEASURED.
	 */
	public void resetAllHeteroDistances() {
		CellMeasurementStatus=MeasurementStatus.NOT_MEASURED;
		this.heteroDistances=new ArrayList<FishDistanceSet>();
		
	}




	/**
	 * Heterologous distances are kept; every channel and the cell become NOT_MEASURED.
	 */
	public void resetAllChannelsHomoDistances() {
		CellMeasurementStatus=MeasurementStatus.NOT_MEASURED;
		for (int i=0;i<this.nbChannel;i++) {
			channelMeasurementStatus[i]=MeasurementStatus.NOT_MEASURED;
		}
		this.homoDistances=new ArrayList<FishDistanceSet>();
	}




	/**
	 * Afterwards the cell is MEASURED only if every channel is, otherwise NOT_MEASURED, so an
	 * OBSOLETE state is cleared either way.
	 */
	public void refreshHeteroDistances() {
		this.computeHeteroDistances();
		setCellMeasurementStatus();
	}




	/**
	 * Updates only the status codes and the warning flag; distances are untouched.
	 */
	public void refreshAllChannelsStatus() {
		for (int i = 0; i < nbChannel; i++) {
			updateChannelResultsStatus(i);

		}
	}




	public MeasurementStatus getCellMeasurementStatus() {
		
		return CellMeasurementStatus;
	}




	public MeasurementStatus getChannelMeasurementStatus(Channel oneChannel) {

		return channelMeasurementStatus[oneChannel.getIndex()]; 
	}



	/**
	 * Both distance passes block until their threads finish; channels are marked MEASURED before
	 * setCellMeasurementStatus runs, so the cell ends up MEASURED.
	 */
	public void computeCellResultsAndStatus() {
		for (int i = 0; i < nbChannel; i++)	{
			updateChannelResultsStatus(i);
			}
		if (!isSkipMeasurements()) {
			computeAllChannelsHomoDistances();
			for (int i = 0; i < nbChannel; i++)	channelMeasurementStatus[i]=MeasurementStatus.MEASURED;
			logInfo("Homologuous distance calculation done");
			computeHeteroDistances();
			//Verification si il n y a pas de chose marquee comme etant obsolete
			setCellMeasurementStatus();
			logInfo("Heteroguous distance calculation done");
		}else{
			logInfo("Homodistance and hetero distances are skipped");
		}
		
	}




	/**
	 * Stops at the first channel that is not MEASURED; with zero channels the cell becomes
	 * MEASURED.
	 */
	private void setCellMeasurementStatus(){
		boolean allChannelAreMeasured=true;
		for (int i=0;i<nbChannel&&allChannelAreMeasured;i++) {
			if (channelMeasurementStatus[i]!=MeasurementStatus.MEASURED) allChannelAreMeasured =false;
		}
		if (allChannelAreMeasured) {
			CellMeasurementStatus=MeasurementStatus.MEASURED;
		}else{
			CellMeasurementStatus=MeasurementStatus.NOT_MEASURED;
		}
	}








	
	/**
	 * Logging goes through the nucleus, which is null on a deserialized object until load
	 * reattaches it.
	 */
	private void logInfo(String info) {
		this.getNucleus().logInfo(info);
	}
	private void logError(String error) {
		this.getNucleus().logError(error);
	}

}
