package fish;

import gui.quickhull3d.Point3d;
import gui.quickhull3d.QuickHull3D;

import ij.ImagePlus;
import ij.gui.Roi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.vecmath.Point3f;

import u759.image3d.IntImage3D;
import u759.utils.Object3D;
import u759.utils.Pixel3D;
import u759.utils.Vector3D;

/**
 * This class extend Object3D to add specific method to channel object like Iceland, dot, cue...
 * It define also a rank of the object.
 */
public class FishObject extends Object3D implements Comparable<FishObject>, Serializable {

    private static final long serialVersionUID = 1L;

    public enum Status {
        OK,
        SMALL,
        BIG,
        DOUBLE,
        TOUCH_BORDER
    };

    /**
     * debug boolean to display debuging informations
     */
    private boolean debug = false;
    /**
     * Rank of the object (Ordered according volume in each channel)
     */
    private int rank;
    /**
     * Object channel
     */
    private Channel channel = null;
    /**
     * Status of object during pairing processing
     */
    private Status status;
    /**
     * Distance from the nucleus center to the nucleus border in the direction of this object
     */
    private double localRay = 0.0d;

    private boolean rejected = false;
    /**
     * True if object is created manually using ROI by user
     */
    private boolean manual = false;

    /**
     * Constructor
     *
     * @param objectCenterType : center type of the object
     */
    public FishObject(FishConfig.ObjectCenterType objectCenterType) {
        super(objectCenterType);
        this.status = Status.OK;
    }

    /**
     * Compare of two objects, one is greater if we consider that his volume is high
     */
    public int compareTo(FishObject o) {
        // Only volume is compared. Two different objects of equal volume compare as 0, so a sorted
        // set keyed this way keeps only one of them.
        if (this.getVolume() == o.getVolume()) {
            return 0;
        } else if (this.getVolume() < o.getVolume()) {
            return -1;
        } else {
            return 1;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only bx, by, bz and volume. Channel, rank and status are ignored.
        if (obj instanceof FishObject && this.bx == ((FishObject) obj).bx && this.by == ((FishObject) obj).by
                && this.bz == ((FishObject) obj).bz && this.getVolume() == ((FishObject) obj).getVolume()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Built from the same four values as equals, so equal objects hash alike.
        return new Float(this.bx).hashCode() + new Float(this.by).hashCode() + new Float(this.bz).hashCode() + new Float(this.getVolume()).hashCode();
    }

    /**
     * return object name as "channel-rank"
     */
    public String getName() {
        // Needs setChannel first; with no channel this throws NullPointerException. The rank is
        // used as stored, not shifted.
        return channel.getName() + "-" + rank;
    }

    /**
     * @return the rank
     */
    public int getRank() {
        return rank;
    }

    /**
     * @param rank the rank to set
     */
    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * @return the channel
     */
    public Channel getChannel() {
        return channel;
    }

    /**
     * @param channel the channel to set
     */
    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * Return contours of the object
     *
     * @return Object contours as a Vector
     */
    public Vector<Pixel3D> getContours() {
        return contours;
    }

    public Point3f[] getPoint3fArrayContours() {

        // The point count is cut down to a multiple of 3 and the trailing contour points are
        // dropped. For example, 10 contour points give 9 Point3f, and fewer than 3 give an empty
        // array.
        int taille = contours.size();
        if (taille >= 3) {
            // keep a multiple of 3 points
            while (taille % 3 != 0) {
                taille--;
            }
            Point3f[] points3f = new Point3f[taille];

            for (int i = 0; i < taille; i++) {
                Pixel3D pixel3d = contours.get(i);
                points3f[i] = new Point3f(pixel3d.getX(), pixel3d.getY(), pixel3d.getZ());
            }
            return points3f;
        } else {
            Point3f[] points3f = new Point3f[0];
            return points3f;
        }
    }

    /**
     * Build the convex hull of the contours and return it as Wavefront text
     */
    public String getAliasWavefrontData() {
        Vector<Pixel3D> contour1 = contours;
        Point3d[] point3D = new Point3d[contour1.size()];
        for (int index = 0; index < contour1.size(); index++) {
            point3D[index] = new Point3d(contour1.get(index).getX(), contour1.get(index).getY(),
                    contour1.get(index).getZ());
        }
        QuickHull3D hull = new QuickHull3D();

        // Call the creation of the ConvexHull
        hull.build(point3D);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);

        // Writes the hull into the byte buffer
        hull.print(ps);
        // The text is whatever hull.print wrote, decoded with the platform default charset.
        return baos.toString();
    }

    public String getPoint3DString() {
        String list = "";
        Enumeration<Pixel3D> contour2 = contours.elements();
        while (contour2.hasMoreElements()) {
            Pixel3D pixel3D = contour2.nextElement();
            // One Wavefront "v x y z" vertex line per contour pixel, in Vector order, with no
            // faces.
            list = list + "v " + pixel3D.getX() + " " + pixel3D.getY() + " " + pixel3D.getZ() + "\n";
        }
        return list;
    }

    /**
     * @return the status
     */
    public Status getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    public double getLocalRay() {
        return localRay;
    }

    /**
     * localRay is the border distance from the nucleus center along the direction from the nucleus
     * center to this object's center. It is scaled by the given XY and Z resolutions.
     */
    public void processLocalRay(FishObject nucleusFishObject, double resXY, double resZ, IntImage3D NucleusSegImage) {

        if (nucleusFishObject != null) {
            Vector3D vector3D = new Vector3D(this.getCenterX() - nucleusFishObject.getCenterX(), this.getCenterY() - nucleusFishObject.getCenterY(), this.getCenterZ() - nucleusFishObject.getCenterZ());
            this.localRay = nucleusFishObject.distPixelBorder(nucleusFishObject.getCenterX(), nucleusFishObject.getCenterY(),
                    nucleusFishObject.getCenterZ(), vector3D, resXY, resZ, NucleusSegImage);
        } else {
            // With no nucleus object, the ray falls back to 0. Logging still needs channel and
            // nucleus to be set.
            localRay = 0.0d;
            channel.getNucleus().logInfo("Cannot process local ray for  " + this.getName() + " because nucleus object is not found");
        }
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public boolean isRejected() {
        return rejected;
    }

    public void setRejected(boolean rejected) {
        this.rejected = rejected;
    }

    public void setRoi3D(Roi3D roi3D) {
        // The file name comes from getName, which includes the rank. Changing the rank after
        // saving points to a different file.
        String r3DFilePath = channel.getNucleus().getAbsolutePath() + FishConfig.FILESEP + this.getName() + "." + Channel.R3D_EXTENSION;
        if (roi3D != null) {
            roi3D.save(r3DFilePath);
            channel.getNucleus().logInfo("Saving " + r3DFilePath + "  file");
        } else {
            // A null ROI removes any saved file; the result of delete is ignored.
            File roi3DFile = new File(r3DFilePath);
            if (roi3DFile.exists()) {
                roi3DFile.delete();
            }
        }
    }

    public Roi[] getRoi3D() {
        Roi[] rois = null;
        String r3DFilePath = channel.getNucleus().getAbsolutePath() + FishConfig.FILESEP + this.getName() + "." + Channel.R3D_EXTENSION;
        File roi3DFile = new File(r3DFilePath);
        if (roi3DFile.exists()) {
            // Returns null when no ROI file exists for this object.
            rois = Roi3D.load(r3DFilePath).getRoiArray();
        }
        return rois;
    }

    public ImagePlus getImagePlus() {
        // The image is the channel-wide tif, not one per object. Returns null when it is absent.
        String fileName = channel.getNucleus().getAbsolutePath() + FishConfig.FILESEP + channel.getName() + ".tif";
        File imageFile = new File(fileName);
        if (imageFile.exists()) {
            return new ImagePlus(channel.getNucleus().getAbsolutePath() + FishConfig.FILESEP + channel.getName() + ".tif");
        } else {
            return null;
        }
    }
}
