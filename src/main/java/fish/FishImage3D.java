package fish;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.io.Serializable;
import java.util.Vector;

import org.apache.log4j.Logger;

import u759.image3d.ColorImage3D;
import u759.image3d.IntImage3D;
import u759.utils.Pixel3D;
import u759.utils.TabUtil;

/**
 * An image3D subclass that handles 3D fish image
 *
 */
public class FishImage3D extends IntImage3D implements Serializable {
    
    public enum SeuilType {
        AUTOMATIC,
        MANUAL
    }
    
    // indice de la courbe de somme cumulee de l'histogramme pour seuillage
    // des gene
    static double GENE_INDEX_OF_SUM_PERCENT = 0.9998;
    
    // indice de la courbe de somme cumulee de l'histogramme pour seuillage
    // des sequences d'ADN
    static double TC_INDEX_OF_SUM_PERCENT = 0.9979;    
    int seuil;
    SeuilType seuilType;
    Vector objets;
    
    /** status of the segmentation : OK, 'Gros objet', 'Touch border',
     * 'Petit objet', 'Trop d'objets'
     */
    String Seg = "OK";
    boolean dapi = false;
    boolean tc = false;
    boolean debug = false;
    private FishConfig fishConfig;
    
    /**
     * constructor
     * @param sizex number of pixel in x dimension
     * @param sizey number of pixel in y dimension
     * @param sizez number of pixel in z dimension
     * @param logger logger instance
     * @param fishConfig configuration object for the FISH detection application
     */
    public FishImage3D(int sizex, int sizey, int sizez, Logger logger,
            FishConfig fishConfig) {
        super(sizex, sizey, sizez, logger);
        this.fishConfig = fishConfig;
    }
    
    /**
     * constructor
     * @param stack ImageJ stack
     * @param logger logger instance
     * @param fishConfig configuration object for the FISH detection application
     */
    public FishImage3D(ImageStack stack, Logger logger,
            FishConfig fishConfig) {
        super(stack, logger);
        this.fishConfig = fishConfig;
    }
    
    /**
     * constructor
     * @param img2copy image to clone
     * @param fishConfig configuration object for the FISH detection application
     */
    public FishImage3D(IntImage3D img2copy, FishConfig fishConfig) {
        super(img2copy);
        this.fishConfig = fishConfig;
    }
    
    /**
     * getter for {@link FishImage3D#Seg}
     * @return segmentation status
     */
    public String getSeg() {
        return Seg;
    }
    
    /**
     * setter for {@link FishImage3D#Seg}
     * @param S new segmentation status
     */
    public void setSeg(String S) {
        Seg = S;
    }

    /**
     * getter for {@link FishImage3D#dapi}
     * @return true if this image is a dapi image
     */
    public boolean isDAPI() {
        return dapi;
    }
    
    /**
     * getter for {@link FishImage3D#tc}
     * @return boolean
     */
    public boolean isTC() {
        return tc;
    }
    
    /** to set this image as a dapi image
     * 
     * @param b put the dapi parameter to this value
     */
    public void setDAPI(boolean b) {
        dapi = b;
    }
    
    /**
     * to set this image as a tc image
     * @param b put the tc parameter to this value
     */
    public void setTC(boolean b) {
        tc = b;
    }
    
    /**
     * to set this image as a dapi image
     * 
     */
    public void setDAPI() {
        setDAPI(true);
    }
    
    /**
     * to set this image as a tc image
     */
    public void setTC() {
        setTC(true);
    }
    
    /**
     * Returns the largest voxel value strictly below value, or 0 when none exists; segmentation
     * relies on that 0 to end its loop.
     */
    private int getMaxUnderValue(int value) {
        int max = 0;
        
        for (int k = 0; k < sizez; k++) {
            for (int j = 0; j < sizey; j++) {
                for (int i = 0; i < sizex; i++) {
                    if (((getPixel(i, j, k) < value)
                            && (getPixel(i, j, k) > max))) {
                        max = getPixel(i, j, k);
                    }
                }
            }
        }
        
        return max;
    }
    
    /**
     * Returns the smallest voxel value strictly above value. If none exists, the starting value
     * 1000000 is returned, so images with values at or above it give that sentinel.
     */
    private int getMinAboveValue(int value) {
        int min = 1000000;
        
        for (int k = 0; k < sizez; k++) {
            for (int j = 0; j < sizey; j++) {
                for (int i = 0; i < sizex; i++) {
                    if (((getPixel(i, j, k) > value)
                            && (getPixel(i, j, k) < min))) {
                        min = getPixel(i, j, k);
                    }
                }
            }
        }
        
        return min;
    }
    
    /**
     * Cette methode segmente l'image. Partant des voxels de valeur la plus
     * elevee, on detecte si ils sont des maxima locaux, auquel cas il donne le
     * germe de comme depart de l'objet segmente
     * @param voisx extension en x de la fenetre du maximum local
     * @param voisy extension en y de la fenetre du maximum local
     * @param voisz extension en z de la fenetre du maximum local
     * @param se seuil de segmentation (-1: calcul automatique)
     * @param dejasegmentee mettre ce parametre a true pour eviter le seuillage
     *      deja fait (utilise dans le cas d'une deuxieme segmentation
     * @param resultantRoi Roi to restrict the segmentation to a certain region
     *      of the image
     * @param channelRoiMode describes the mode of the roi, if it is an
     *      inclusion roi or exclusion roi
     * 
     * @return FishImage3D l'image segmentee avec les differents objets
     *      numerotes et listes dans le champs public Vector objets
     */
    public FishImage3D segmentation(int voisx, int voisy, int voisz, int se,
            boolean dejasegmentee, Object resultantRoi,
            Channel.ChannelRoiMode channelRoiMode) {
        FishImage3D seg;
        FishImage3D modif;
        int maxtemp;
        int lcseuil = 1;
        
        // seg starts as an empty image of the same size; it receives the labels and the object
        // list.
        seg = new FishImage3D(sizex, sizey, sizez, logger, fishConfig);
        // modif is a working copy, so segmentation never writes into this image.
        modif = new FishImage3D(this, fishConfig);
        seg.objets = new Vector();
        
        if (dejasegmentee == false) {
            if (se == -1) {
                seuil = computeSeuil();
            } else {
                seuil = se;
                seuilType = SeuilType.MANUAL;
            }
            
            logger.info("threshold type=" + seuilType
                    + ", threshold=" + seuil + " (dapi=" + dapi
                    + ", tc=" + tc + ")");
            
            seg.seuil = seuil;
            seg.seuilType = seuilType;
        } else {
            // With dejasegmentee set, every non-zero voxel is above the threshold and the input is
            // taken to be a label image.
            seuil = 1;
        }
        
        maxtemp = getMaximum();
        
        int newvalue = 254;
        
        // Objects are seeded from the brightest grey level downward; each pass handles every voxel
        // equal to maxtemp, then steps to the next lower value still present in modif. The maxtemp
        // > 0 test stops the loop when no lower value remains, since getMaxUnderValue returns 0
        // then.
        while ((maxtemp >= seuil) && (maxtemp > 0)) {
            logger.debug("maxtemp=" + maxtemp + " seuil=" + seuil);
            
            for (int k = 0; k < sizez; k++) {
                for (int j = 0; j < sizey; j++) {
                    for (int i = 0; i < sizex; i++) {
                        // A voxel already labelled in seg is skipped, so an object grown from a
                        // brighter seed is never reseeded from one of its own voxels.
                        if ((seg.getPixel(i, j, k) == 0)
                                && (modif.getPixel(i, j, k) == maxtemp)) {
                            if (isLocalMaximum(i, j, k, voisx, voisy, voisz)
                                    && satisfyROIconstraint(i, j, k,
                                            resultantRoi, channelRoiMode)) {
                                FishObject fo = new FishObject(
                                        fishConfig.getObjectCenterType());
                                lcseuil = seuil;
                                
                                if (dejasegmentee == true) {
                                    // On a second pass over an already segmented image, the local
                                    // threshold sits one below the seed value, so only voxels at
                                    // least as bright as the seed (the same label) are grown.
                                    lcseuil = maxtemp - 1;
                                } else {
                                    lcseuil = computeLocalSeuil(i, j, k);
                                }
                                
                                logger.debug("local seuil=" + lcseuil);
                                // Labels are handed out downward from 254, one per seed; the
                                // post-decrement means the first object gets 254, the next 253,
                                // and so on. Nothing here stops the counter from reaching 0 or
                                // below when there are many seeds.
                                fo.segment(i, j, k, lcseuil, newvalue--, modif,
                                        seg, resultantRoi, channelRoiMode);
                                
                                // Objects that touch the border are still kept in the list, only
                                // tagged TOUCH_BORDER, so later steps can report them.
                                if (fo.getTouchBorders() == false) {
                                    seg.objets.add(fo);
                                } else {
                                    logger.debug(fo.getValue()
                                            + " object touch image borders");
                                    fo.setStatus(FishObject.Status.TOUCH_BORDER);
                                    seg.objets.add(fo);
                                }
                            }
                        }
                    }
                }
            }
            
            // The next level is read from modif, not from this image, because fo.segment receives
            // modif and the seeds must come from the image as segment leaves it.
            maxtemp = modif.getMaxUnderValue(maxtemp);
        }
        
        return seg;
    }
    
    /**
     * Check that a point respects the ROI constraint
     * @param x x-coordinate of the point to check
     * @param y y-coordinate of the point to check
     * @param z z-coordinate of the point to check
     * @param roi to check again
     * @param chanRoiMode describes the mode of the roi, if it is an inclusion
     *      roi or exclusion roi
     * @return true if the point satisfies the ROI constraint
     */
    public static boolean satisfyROIconstraint(int x, int y, int z, Object roi,
            Channel.ChannelRoiMode chanRoiMode) {
        // No ROI means every point passes. A Roi[] is checked slice by slice and a single Roi in
        // 2D only. Exclusion mode inverts the result.
        if (roi != null) {
            if (roi instanceof Roi[]) {
                if (chanRoiMode.equals(
                        Channel.ChannelRoiMode.INCLUSION_MODE)) {
                    if (inRoi3D((Roi[]) roi, x, y, z)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    if (inRoi3D((Roi[]) roi, x, y, z)) {
                        return false;
                    } else {
                        return true;
                    }
                }
            } else {
                if (chanRoiMode.equals(
                        Channel.ChannelRoiMode.INCLUSION_MODE)) {
                    if (inRoi((Roi) roi, x, y)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    if (inRoi((Roi) roi, x, y)) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        } else {
            return true;
        }
    }
    
    /**
     * check if a point (x,y) is contained in the ROI
     * @param roi roi to be checked
     * @param x x-coordinate of the point to check
     * @param y y-coordinate of the point to check
     * @return true if point (x,y) in roi
     */
    public static boolean inRoi(Roi roi, int x, int y) {
        if (roi != null) {
            if (roi.contains(x, y)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * check if a point (x,y,z) is contained in the ROI
     * @param roi3D an array of ImageJ Roi indexed by slice
     * @param x x-coordinate of the point to check
     * @param y y-coordinate of the point to check
     * @param z z-coordinate of the slice to check
     * @return true if point (x,y,z) in roi
     */
    public static boolean inRoi3D(Roi[] roi3D, int x, int y, int z) {
        
        // Slices without a Roi contain no points; z is used directly as the array index.
        if (z >= 0) {
            if (roi3D[z] != null) {
                if (roi3D[z].contains(x, y)) {
                    return true;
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
    
    /**
     * Cette methode segmente l'image. Partant d'un voxel qui est le maximum
     * local, la fonction renvoie l'objet segmente
     * @param i x-coordinate of seed point
     * @param j y-coordinate of seed point
     * @param k z-coordinate of seed point
     * @param seg image in which segmented object is written
     * @param newvalue value of the segmented object
     * @return l'image segmentee avec les differents objets numerotes et listes
     *        dans le champs public Vector objets
     */
    public FishImage3D segmentationFromSeed(int i, int j, int k,
            FishImage3D seg, int newvalue) {
        
        // The seed is moved to the brightest voxel within radius 3; if every voxel there is 0 or
        // below, nothing is segmented.
        Pixel3D pixel3D = findMaximum(i, j, k, 3);
        
        if (pixel3D != null) {
            pixel3D.getY();
            pixel3D.getZ();
            FishImage3D modif = new FishImage3D(this, fishConfig);
            int lcseuil = 1;
            FishObject fo = new FishObject(fishConfig.getObjectCenterType());
            lcseuil = seuil;
            int x = pixel3D.getX();
            int y1 = pixel3D.getY();
            int z1 = pixel3D.getZ();
            // The threshold is the average of the means over cubes of radius 5 and 2 around the
            // refined maximum.
            lcseuil = (int)(0.5 * localMean(x, y1, z1, 5) +
                    0.5*localMean(x, y1, z1, 2));
            fo.segment(x, y1, z1 - 1, lcseuil, newvalue, modif, seg, null, null);
            
            // Single-voxel results are dropped, and objects touching the border are kept only for
            // DAPI images.
            if (fo.getVolume() > 1) {
                if ((fo.getTouchBorders() == false) || isDAPI()) {
                    seg.objets.add(fo);
                } else {
                    logger.debug("Touch" + fo.getValue());
                }
            }
        }
        
        return seg;
    }
    
    /**
     * find local maximum
     * @param xc x-coordinate
     * @param yc y-coordinate
     * @param zc z-coordinate
     * @param radius radius
     * @return a Pixel3D instance
     */
    private Pixel3D findMaximum(int xc, int yc, int zc, int radius) {
        Pixel3D pixel3D = null;
        float max = 0;
        ImageProcessor tmp;
        int zd;
        int zf;
        
        // Slice indices run from 1 to sizez here, as ImageJ stack processors are 1-based, unlike
        // getPixel's z.
        if (zc - radius < 1) {
            zd = 1;
        } else {
            zd = zc - radius;
        }
        
        if (zc + radius > sizez) {
            zf = sizez;
        } else {
            zf = zc + radius;
        }
        
        for (int z = zd; z <= zf; z++) {
            tmp = getProcessor(z);
            
            // x and y are not clamped, so windows near the edge read positions outside the image;
            // whatever getPixelValue returns there counts in the result.
            for (int x = xc - radius; x <= xc + radius; x++) {
                for (int y = yc - radius; y <= yc + radius; y++) {
                    float pix = tmp.getPixelValue(x, y);
                    
                    if (pix > max) {
                        // The stored value is the previous maximum, not pix; only the coordinates
                        // of the Pixel3D are used by callers.
                        pixel3D = new Pixel3D(x, y, z, max);
                        max = pix;
                    }
                }
            }
        }
        
        return pixel3D;
    }
    
    /**
     * compute local mean
     * @param xc x-coordinate
     * @param yc y-coordinate
     * @param zc z-coordinate
     * @param radius radius
     * @return mean
     */
    private double localMean(int xc, int yc, int zc, int radius) {
        
        double sum = 0;
        int nb = 0;
        ImageProcessor tmp;
        int zd;
        int zf;
        
        if (zc - radius < 1) {
            zd = 1;
        } else {
            zd = zc - radius;
        }
        
        if (zc + radius > sizez) {
            zf = sizez;
        } else {
            zf = zc + radius;
        }
        
        for (int z = zd; z <= zf; z++) {
            tmp = getProcessor(z);
            
            for (int x = xc - radius; x <= xc + radius; x++) {
                for (int y = yc - radius; y <= yc + radius; y++) {
                    float pix = tmp.getPixelValue(x, y);
                    
                    sum += pix;
                    nb++;
                }
            }
        }
        
        // nb counts every window position, including those outside the image in x and y.
        return sum / nb;
    }
    
    /**
     * compute a general threshold
     * @return threshold
     */
    public int computeSeuil() {
        int pct;
        TabUtil histo;
        histo = getHistogramme();
        
        if (isDAPI()) {
            pct = histo.moyenneIntermediaire();
            seuilType = SeuilType.AUTOMATIC;
        } else if (isTC()) {
            pct = histo.indexOfSumPercent(TC_INDEX_OF_SUM_PERCENT);
            seuilType = SeuilType.AUTOMATIC;
            logger.debug("TC_INDEX_OF_SUM_PERCENT used : " +
                    TC_INDEX_OF_SUM_PERCENT);
        } else {
            pct = histo.indexOfSumPercent(GENE_INDEX_OF_SUM_PERCENT);
            seuilType = SeuilType.AUTOMATIC;
            logger.debug("GENE_INDEX_OF_SUM_PERCENT used : " +
                    GENE_INDEX_OF_SUM_PERCENT);
        }
        
        logger.debug("automatic threshold=" + pct + " (dapi=" + dapi + "tc="
                + tc);
        
        return pct;
    }
    
    /**
     * Cette methode calcule le seuil local, autour d'un pixel donne, a partir
     * des pixels de la ligne, de la colonne et de la profondeur du pixel.
     * @param x x-coordinate of point where local thresholid is calculated
     * @param y y-coordinate of point where local thresholid is calculated
     * @param z z-coordinate of point where local thresholid is calculated
     * @return le seuil local
     */
    public int computeLocalSeuil(int x, int y, int z) {
        // DAPI images use one histogram-based threshold for the whole image. Other images take the
        // mean plus one standard deviation of the voxels on the x line, y line and z line through
        // the point; tmp starts with 1000 entries and grows to hold them all.
        int count, count0;
        
        if (isDAPI()) {
            TabUtil histo;
            int pct;
            histo = getHistogramme();
            pct = histo.moyenneIntermediaire();
            
            return pct;
        } else {
            TabUtil row;
            TabUtil tmp = new TabUtil(1000);
            count0 = 0;
            row = getRow(x, y, z);
            count = row.getSize();
            
            for (int i = count0; i < count; i++) {
                tmp.putValue(i, row.getValue(i - count0));
            }
            
            count0 = count;
            row = getColumn(x, y, z);
            count += row.getSize();
            
            for (int i = count0; i < count; i++) {
                tmp.putValue(i, row.getValue(i - count0));
            }
            
            count0 = count;
            row = getProf(x, y, z);
            count += row.getSize();
            
            for (int i = count0; i < count; i++) {
                tmp.putValue(i, row.getValue(i - count0));
            }
            
            tmp.setSize(count);
            
            int res = (int) (tmp.getMean() + tmp.getSigma());
            
            return res;
        }
    }
    
    /**
     * get the objects in a Vector instance
     * @return objects
     */
    public Vector getObjects() {
        return objets;
    }
    
    /**
     * set a vector of objects
     * @param v vector of objects
     */
    public void setObjects(Vector v) {
        objets = v;
    }
    
    /**
     * Cette methode segmente l'image (image des DAPI) lorsque les objets sont
     * des spots. La methode peut exclure des objets
     * @param seuil seuil de segmentation (-1: calcul automatique)
     * @param morpho use a morphological filter if true
     * @param resultantRoi Roi to restrict the segmentation to a certain region
     *      of the image
     * @param channelRoiMode describes the mode of the roi, if it is an
     *      inclusion roi or exclusion roi
     * @return l'image segmentee avec les differents objets numerotes et listes
     *         dans le champs public Vector objets. TODO: add a
     *      parameter to specify the min size of a region of  image for
     *      morphological filter
     */
    public FishImage3D segObj(int seuil, boolean morpho, Object resultantRoi,
            Channel.ChannelRoiMode channelRoiMode) {
        FishImage3D col = new FishImage3D(this, fishConfig);
        col.setDAPI(isDAPI());
        col.setTC(isTC());
        
        int ns = 0;
        int oldobj = 0;
        boolean bigobjet = false;
        
        if (debug) {
            ImagePlus plus = new ImagePlus("seg 0", col.getStack());
            plus.show();
        }
        
        logger.debug("DAPI=" + isDAPI());
        logger.info("Segmentation step 1");
        
        // Premiere segmentation avec une fenetre 2,2,2
        FishImage3D seg = col.segmentation(2, 2, 2, seuil, false, resultantRoi,
                channelRoiMode);
        int locSeuil = seg.getSeuil();
        SeuilType locSeuilType = seg.getSeuilType();
        // On va faire 2 segmentations
        // -> faire une  closing, opening, puis une deuxieme segmentation
        IntImage3D seg2 = new IntImage3D(seg);
        
        int r = 1;
        
        // DAPI images use a larger structuring element (2 instead of 1) for the closing and
        // opening.
        if (isDAPI()) {
            r = 2;
        }
        
        if (debug) {
            ImagePlus plus = new ImagePlus("seg 1", seg2.getStack());
            plus.show();
        }
        
        // Appel aux methodes d'opening / closing
        if (morpho) {
            logger.info("Running mathematical morphology");
            // The labels are binarised before closing then opening, and objects are renumbered by
            // a second seeded segmentation with ROI checks turned off.
            seg2.binarisation(1, 1000000);
            
            if (debug) {
                ImagePlus plus = new ImagePlus("seg bin", seg2.getStack());
                plus.show();
            }
            
            seg2 = seg2.fermeture3D(r, r, r, 1, false);
            seg2 = seg2.ouverture3D(r, r, r, 1, false);
            
            if (debug) {
                ImagePlus plus = new ImagePlus("seg m", seg2.getStack());
                plus.show();
            }
            
            logger.info("Segmentation step 2");
            seg = new FishImage3D(seg2, fishConfig);
            seg.setDAPI(isDAPI());
            seg = seg.segmentation(2, 2, 2, 1, true, null, null);
            
            if (debug) {
                ImagePlus plus = new ImagePlus("seg 2", seg.getStack());
                plus.show();
            }
        } else {
            logger.info("Mathematical morphology is skipped");
        }
        
        // The flags and the first-pass threshold are copied onto the result, since either
        // segmentation pass leaves them unset.
        seg.setDAPI(isDAPI());
        seg.setTC(isTC());
        seg.setSeuil(locSeuil);
        seg.setSeuilType(locSeuilType);
        
        return seg;
    }
    
    /**
     * Cette methode verifie les objets segmentes et tente de separer les
     * objets doubles. La methode peut exclure des objets
     * @param resXY resXY
     * @param resZ resZ
     * @param seuil seuil
     * @param conf configuration bean
     * @return l'image segmentee avec les differents objets numerotes et listes
     *         dans le champs public Vector objets
     */
    public FishImage3D getSpots(double resXY, double resZ, int seuil,
            FishConf conf) {
        Vector v1;
        
        int ns = 0;
        int oldobj = 0;
        boolean bigobjet = false;
        int nbobjmax = conf.getNbObjMax();
        double volmin = conf.getVolMin();
        double volmax = conf.getVolMax();
        double volMin2Objects = conf.getVol2();
        double dist = conf.getDist();
        
        FishImage3D seg = new FishImage3D(this, fishConfig);
        // The result shares this image's object Vector until it is replaced by v1.
        seg.setObjects(getObjects());
        Vector v = seg.getObjects();
        
        int nbobj = v.size();
        logger.debug("nb obj presegmented = " + nbobj);
        Seg = "OK";
        v1 = new Vector(); //Contiendra les objets verifies
        
        for (int i = 0; i < nbobj; i++) {
            FishObject f = (FishObject) v.elementAt(i);
            // Voxel counts are turned into physical volume: e.g. 100 voxels at 0.2 in xy and 0.5
            // in z give 100*0.04*0.5 = 2.0.
            double vol = f.getVolume() * resXY * resXY * resZ;
            
            // The checks run in order: a border object is never size-tested, and only volumes in
            // (vol2, volmax) try a split.
            if (f.getTouchBorders()) {
                logger.info("object touch border");
                Seg = "Touch border";
                v1.add(f);
                f.setStatus(FishObject.Status.TOUCH_BORDER);
            } else if (vol <= volmin) {
                logger.info("too small object (" + vol + "<=" + volmin + ")");
                Seg = "Petit objet";
                v1.add(f);
                f.setStatus(FishObject.Status.SMALL);
            } else if (vol <= volMin2Objects) {
                //une seule cellule : vol > vol min && vol <=vol2
                f.setStatus(FishObject.Status.OK);
                v1.add(f);
            } else if (vol < volmax) {
                //s'il y a plusieurs cellules dans l'objet
                //cellules collees
                logger.info("object volume between volmin 2 objects and "
                        + "volmax (" + volMin2Objects + "< " + vol + "<" +
                        volmax + "), trying to split as 2 objects");
                FishObject f1 = new FishObject(
                        fishConfig.getObjectCenterType());
                FishObject f2 = new FishObject(
                        fishConfig.getObjectCenterType());
                
                // The split writes into a copy; the copy replaces seg only when both halves exceed
                // volmin, otherwise the unsplit object and its labels are kept.
                FishImage3D segForSplit = new FishImage3D(seg, fishConfig);
                
                if (separeSpot2D(
                        segForSplit, f.getValue(), seuil, f, f1, f2, dist,
                        f.getZmin(), f.getZmax())) {
                    double vol1 = f1.getVolume() * resXY * resXY * resZ;
                    double vol2 = f2.getVolume() * resXY * resXY * resZ;
                    
                    if ((vol1 > volmin) && (vol2 > volmin)) {
                        logger.info("previous object has been splited as 2 "
                                + "smaller objects");
                        f1.setStatus(FishObject.Status.DOUBLE);
                        f2.setStatus(FishObject.Status.DOUBLE);
                        v1.add(f1);
                        v1.add(f2);
                        seg = segForSplit;
                    } else {
                        f.setStatus(FishObject.Status.OK);
                        v1.add(f);
                    }
                } else {
                    f.setStatus(FishObject.Status.OK);
                    v1.add(f);
                }
            } else { //vol >= volmax
                logger.info("too big object (" + vol + ">=" + volmax + ")");

                // Seg keeps only the last status set in the loop, and the object-count check below
                // overrides all of them.
                Seg = "Gros objet";
                f.setStatus(FishObject.Status.BIG);
                v1.add(f);
            }
        }
        
        //A la fin de la verification on doit avoir v1
        //contenant les objets verifies
        seg.setObjects(v1);
        v = seg.getObjects();
        nbobj = v.size();
        
        if (debug) {
            System.out.println("nb obj seg = " + nbobj + " max = " + nbobjmax);
        }
        logger.debug("nb obj seg = " + nbobj + " max = " + nbobjmax);
        
        if (nbobj > nbobjmax) {
            Seg = "Trop d'objets";
        }
        
        seg.setSeg(Seg);
        
        return seg;
    }
    
    private boolean separeSpot2D(FishImage3D seg, int val, int seuil,
            FishObject f, FishObject f1, FishObject f2, double dist,
            int p1, int p2) {
        // ON EFFECTUE UNE PROJECTION SUR Z
        IntImage3D proj = projectionZ(-1, p1, p2);
        // The maximum-intensity projection over the object's z range is median-filtered before the
        // local maxima are found, so single-voxel noise does not give extra maxima.
        proj = proj.medianFilter(2, 2, 0);
        IntImage3D max = proj.createLocalMaximaImage(2, 2, 0);
        
        // The label projection limits the maxima to the footprint of the object being split.
        IntImage3D seg2D = seg.projectionZ(val, p1, p2);
        double cx1 = 0.0;
        double cy1 = 0.0;
        double cz1 = 0.0;
        double nb1 = 0.0;
        
        double cx2 = 0.0;
        double cy2 = 0.0;
        double cz2 = 0.0;
        double nb2 = 0.0;
        
        double d;
        double dist1 = 0.0;
        double dist2 = 0.0;
        int i;
        int j;
        int k;
        
        int nb = 0;
        
        // A two-voxel margin in x and y is left out, so maxima at the image edge are never used as
        // centres.
        for (j = 2; j < (getSizey() - 2); j++) {
            for (i = 2; i < (getSizex() - 2); i++) {
                if ((max.getPixel(i, j, 0) > 0) &&
                        (seg2D.getPixel(i, j, 0) > 0)) {
                    max.putPixel(i, j, 0, 255);
                    nb++;
                } else {
                    max.putPixel(i, j, 0, 0);
                }
            }
        }
        
        if (debug) {
            new ImagePlus("max loco", max.getStack()).show();
            new ImagePlus("seg", seg2D.getStack()).show();
            new ImagePlus("proj", proj.getStack()).show();
        }
        
        // At least two local maxima inside the object are needed to seed the two clusters;
        // otherwise no split is tried.
        if (nb < 2) {
            return false;
        }
        
        Pixel3D[] tablo = new Pixel3D[nb];
        
        nb = 0;
        
        for (j = 2; j < (getSizey() - 2); j++) {
            for (i = 2; i < (getSizex() - 2); i++) {
                if (max.getPixel(i, j, 0) > 0) {
                    tablo[nb] = new Pixel3D(i, j, 0, 0);
                    nb++;
                }
            }
        }
        
        //POUR CHAQUE PAIRE DE MAX LOCAUX
        // CHERCHER CEUX QUI SONT LES PLUS ELOIGNES
        int i1 = 0;
        int i2 = 0;
        double dmax = 0.0;
        
        // The two maxima farthest apart start the 2-means clustering.
        for (i = 0; i < nb; i++) {
            for (j = i + 1; j < nb; j++) {
                d = tablo[i].dist(tablo[j]);
                
                if (d > dmax) {
                    dmax = d;
                    i1 = i;
                    i2 = j;
                }
            }
        }
        
        cx1 = 0.0;
        cy1 = 0.0;
        cz1 = 0.0;
        cx2 = 0.0;
        cy2 = 0.0;
        cz2 = 0.0;
        logger.info("max locaux eloignes:");
        logger.info("centre1: " + tablo[i1].getX() + " " + tablo[i1].getY() +
                " " + tablo[i1].getZ());
        logger.info("centre2: " + tablo[i2].getX() + " " + tablo[i2].getY() +
                " " + tablo[i2].getZ());
        logger.info("distance : " + tablo[i1].dist(tablo[i2]));
        
        // K MEANS (2 MEANS)
        Pixel3D PP1 = new Pixel3D(tablo[i1].getX(), tablo[i1].getY(),
                tablo[i1].getZ(), 0);
        Pixel3D PP2 = new Pixel3D(tablo[i2].getX(), tablo[i2].getY(),
                tablo[i2].getZ(), 0);
        Pixel3D P1 = new Pixel3D((int) cx1, (int) cy1, (int) cz1, 0);
        Pixel3D P2 = new Pixel3D((int) cx2, (int) cy2, (int) cz2, 0);
        int nbite = 0;
        
        // The loop runs until both centres move by at most 2 voxels, or at most 10 times. P1 and
        // P2 start at the origin, so the first pass always runs unless both start maxima lie
        // within 2 voxels of it.
        while (((P1.dist(PP1) > 2.0) || (P2.dist(PP2) > 2.0)) && (nbite < 10)) {
            nbite++;
            cx1 = 0.0;
            cy1 = 0.0;
            cx2 = 0.0;
            cy2 = 0.0;
            nb1 = 0.0;
            nb2 = 0.0;
            P1.setX(PP1.getX());
            P1.setY(PP1.getY());
            P2.setX(PP2.getX());
            P2.setY(PP2.getY());
            
            for (i = 0; i < nb; i++) {
                double d1 = P1.dist(tablo[i]);
                double d2 = P2.dist(tablo[i]);
                
                if (d1 < d2) {
                    cx1 += tablo[i].getX();
                    cy1 += tablo[i].getY();
                    nb1++;
                } else {
                    cx2 += tablo[i].getX();
                    cy2 += tablo[i].getY();
                    nb2++;
                }
            }
            
            // If every maximum goes to one cluster, the other count is 0 and the division gives
            // NaN; the int cast then turns it into 0.
            cx1 = cx1 / nb1;
            cy1 = cy1 / nb1;
            cx2 = cx2 / nb2;
            cy2 = cy2 / nb2;
            PP1.setX((int) cx1);
            PP1.setY((int) cy1);
            PP2.setX((int) cx2);
            PP2.setY((int) cy2);
        }
        
        logger.info("max locaux centres:");
        logger.info("centre1: " + cx1 + " " + cy1 + " " + cz1);
        logger.info("centre2: " + cx2 + " " + cy2 + " " + cz2);
        logger.info("distance: " + PP1.dist(PP2));
        
        // Attention : sur Z, cx1 et cz1 ne sont plus des entiers,
        // les tester
        // a partir du pixel [(int) cx1,(int) cy1,(int) cz1]
        // on ajuste cz1 et cz2 avec les pixels de la frontiere inferieure et
        // de la frontiere superieure de l'objet
        k = f.getZmin();
        
        // For each 2D centre, the z extent of the object along that column is found by scanning up
        // from zmin to the first voxel with the label, then on to the first voxel without it. If
        // the column never meets the object, the stored zmin..zmax is used. The z centre is the
        // midpoint, e.g. voxels from 3 to 7 give k1=3, k2=8, cz=5.5.
        while ((seg.getPixel((int) cx1, (int) cy1, k) != val) &&
                (k < sizez)) {
            k++;
        }
        
        int k1;
        int k2;
        
        if (k >= sizez) {
            k1 = f.getZmin();
            k2 = f.getZmax();
        } else {
            k1 = k;
            
            while ((seg.getPixel((int) cx1, (int) cy1, k) == val) &&
                    (k < sizez)) {
                k++;
            }
            
            if (k >= sizez) {
                k2 = f.getZmax();
            } else {
                k2 = k;
            }
        }
        
        cz1 = (k1 + k2) / 2.0;
        k = f.getZmin();
        
        while ((seg.getPixel((int) cx2, (int) cy2, k) != val) &&
                (k < sizez)) {
            k++;
        }
        
        if (k >= sizez) {
            k1 = f.getZmin();
            k2 = f.getZmax();
        } else {
            k1 = k;
            
            while ((seg.getPixel((int) cx2, (int) cy2, k) == val) &&
                    (k < sizez)) {
                k++;
            }
            
            if (k >= sizez) {
                k2 = f.getZmax();
            } else {
                k2 = k;
            }
        }
        
        cz2 = (k1 + k2) / 2.0;
        PP1.setZ((int) cz1);
        PP2.setZ((int) cz2);
        logger.info("max locaux centres en Z:");
        logger.info("centre1: " + cx1 + " " + cy1 + " " + cz1);
        logger.info("centre2: " + cx2 + " " + cy2 + " " + cz2);
        logger.info("distance: " + PP1.dist(PP2));
        
        // Centres closer than dist are treated as one object, so the split is abandoned.
        if (PP1.dist(PP2) < dist) {
            return false;
        }
        
        IntImage3D seg1 = new IntImage3D(sizex, sizey, sizez, logger);
        IntImage3D seg2 = new IntImage3D(sizex, sizey, sizez, logger);
        
        // dernier voxel de chaque partie, utilise comme germe
        int f1x = 0;
        int f1y = 0;
        int f1z = 0;

        int f2x = 0;
        int f2y = 0;
        int f2z = 0;
        
        // Each labelled voxel goes to the nearer 3D centre, by squared distance; ties go to the
        // second part.
        for (k = 0; k < seg.getSizez(); k++) {
            for (j = 0; j < seg.getSizey(); j++) {
                for (i = 0; i < seg.getSizex(); i++) {
                    if (seg.getPixel(i, j, k) == val) {
                        dist1 = (i - cx1) * (i - cx1) +
                                (j - cy1) * (j - cy1) +
                                (k - cz1) * (k - cz1);
                        dist2 = (i - cx2) * (i - cx2) +
                                (j - cy2) * (j - cy2) +
                                (k - cz2) * (k - cz2);
                        
                        if (dist1 < dist2) {
                            seg1.putPixel(i, j, k, 255);
                            f1x = i;
                            f1y = j;
                            f1z = k;
                        } else {
                            seg2.putPixel(i, j, k, 255);
                            f2x = i;
                            f2y = j;
                            f2z = k;
                        }
                    }
                }
            }
        }
        
        // min is the lowest label still present in seg; the second half of a split object gets min
        // - 1 so its label differs from every existing one. For example, with labels 254 down to
        // 250, the new half gets 249.
        int min = seg.getMinAboveValue(0);
        logger.debug("min=" + min);
        
        IntImage3D tmp = new IntImage3D(sizex, sizey, sizez, logger);
        // Each half is regrown from the last voxel assigned to it in scan order, with 200 as the
        // threshold against the 255 mask, so only voxels connected to that seed are kept.
        f1.segment(f1x, f1y, f1z, 200, val, seg1, tmp, null, null);
        seg1 = new IntImage3D(tmp);
        
        tmp = new IntImage3D(sizex, sizey, sizez, logger);
        f2.segment(f2x, f2y, f2z, 200, min - 1, seg2, tmp, null, null);
        seg2 = new IntImage3D(tmp);
        
        // on remplace l'objet d'origine par les deux objets f1 et f2
        seg.replacePixelsValue(val, 0);
        
        for (k = 0; k < seg.getSizez(); k++) {
            for (j = 0; j < seg.getSizey(); j++) {
                for (i = 0; i < seg.getSizex(); i++) {
                    if (seg1.getPixel(i, j, k) == val) {
                        seg.putPixel(i, j, k, val);
                    }
                    
                    if (seg2.getPixel(i, j, k) == min - 1) {
                        seg.putPixel(i, j, k, min - 1);
                    }
                }
            }
        }
        
        if (debug) {
            new ImagePlus("seg1", seg1.getStack()).show();
            new ImagePlus("seg2", seg2.getStack()).show();
            new ImagePlus("seg", seg.getStack()).show();
        }
        
        // The split counts as successful only if the second cluster got at least one maximum in
        // the last k-means pass.
        if (nb2 > 0) {
            return true;
        }
        
        return false;
    }
    
    public void addSpot(FishImage3D[] src, int[] val, int nval) {
        int nb = val.length;
        int c = 0;
        boolean ok = true;

        for (int x = 0; x < sizex; x++) {
            for (int y = 0; y < sizey; y++) {
                for (int z = 0; z < sizez; z++) {
                    c = 0;
                    ok = true;
                    
                    // A voxel gets nval only if every source image has exactly its listed value
                    // there; an empty val array marks every voxel.
                    while ((c < nb) && ok) {
                        if (src[c].getPixel(x, y, z) != val[c]) {
                            ok = false;
                        } else {
                            c++;
                        }
                    }
                    
                    if (ok) {
                        putPixel(x, y, z, nval);
                    }
                }
            }
        }
    }
    
    public void addSpot(FishColorImage3D src, int[] val, int nval) {
        int nb = val.length;
        int c = 0;
        boolean ok = true;

        for (int x = 0; x < sizex; x++) {
            for (int y = 0; y < sizey; y++) {
                for (int z = 0; z < sizez; z++) {
                    c = 0;
                    ok = true;
                    
                    // A value of -1 matches anything, and missing channels are skipped, so they
                    // never block a voxel.
                    while ((c < nb) && ok) {
                        FishImage3D tmp = src.getFishColor(
                                ColorImage3D.getChannelColor(c));
                        if (tmp != null) {
                            if ((tmp.getPixel(x, y, z) != val[c]) &&
                                (val[c] != -1)) {
                                ok = false;
                            } else {
                                c++;
                            }
                        } else {
                            // missing channel: skip it
                            c++;
                        }
                    }
                    
                    if (ok) {
                        putPixel(x, y, z, nval);
                    }
                }
            }
        }
    }

    /**
     * Returns the seuilType.
     *
     * @return the seuilType.
     */
    public SeuilType getSeuilType() {
        return seuilType;
    }
    
    /**
     * Returns the seuil.
     *
     * @return the seuil.
     */
    public int getSeuil() {
        return seuil;
    }
    
    /**
     * Sets the seuil.
     *
     * @param seuil The seuil to set.
     */
    public void setSeuil(int seuil) {
        this.seuil = seuil;
    }
    
    /**
     * Sets the seuilType.
     *
     * @param seuilType The seuilType to set.
     */
    public void setSeuilType(SeuilType seuilType) {
        this.seuilType = seuilType;
    }
    
    public FishImage3D addManual3DObject(Roi[] roi3D, 
            FishImage3D seg,
            int newvalue) {
        FishObject fo = new FishObject(fishConfig.getObjectCenterType());
        FishImage3D modif = new FishImage3D(this, fishConfig);
        
        fo.segmentUsingRoi3D(roi3D, newvalue, seg, modif);
        
        // As with seeded segmentation, single-voxel objects are dropped and border objects are
        // kept only for DAPI.
        if (fo.getVolume() > 1) {
            if ((fo.getTouchBorders() == false) || isDAPI()) {
                seg.objets.add(fo);
            } else {
                logger.debug("Touch" + fo.getValue());
            }
        }
        
        return seg;
    }

}
