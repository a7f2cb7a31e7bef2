package fish;

import java.io.Serializable;

/**
 * This class store information about the 3D distance for a pair of objects, one in each channel
 */
public class FishDistance implements Comparable<FishDistance>, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Index contain the index of objects in their own channel
     */
    private int indexObj1;
    private int indexChannelObj1;
    private String channel1Name;
    private int indexObj2;
    private int indexChannelObj2;
    private String channel2Name;
    /**
     * Distance between center of objects
     */
    private double distanceCenter = ZERO_VALUE_DOUBLE;
    /**
     * Minimal distance between objects (Distance between the two points of respective contours of the two
     * objects that are closest)
     */
    private double distanceBorder = ZERO_VALUE_DOUBLE;
    /**
     * Distances from the center of one object to the border of the other one
     */
    private double distanceCenter1ToBorder2 = ZERO_VALUE_DOUBLE;
    private double distanceCenter2ToBorder1 = ZERO_VALUE_DOUBLE;
    private double angle = ZERO_VALUE_DOUBLE;
    /**
     * Colocalisation percent (Percent of pixels by object of objects located at the same location in
     * respective channels)
     */
    private int colocPercent = -1;
    private String object1Name;
    private String object2Name;

    /**
     * Shared default for the distance fields, and the value getAngle returns in place of NaN. It
     * is a boxed Double, so it is unboxed wherever a double field is assigned from it.
     */
    public static Double ZERO_VALUE_DOUBLE = 0.0d;

    /**
     * Constructor: Compute all parameter
     *
     * @param indexObj1
     * @param indexChannelObj1
     * @param object1
     * @param indexObj2
     * @param indexChannelObj2
     * @param object2
     * @param distanceCenter
     * @param distanceBorder : un double donnant la valeur de la distance entre la cue 1 et la cue 2.
     * @param colocPercent
     */
    public FishDistance(int indexObj1, int indexChannelObj1, FishObject object1, int indexObj2, int indexChannelObj2, FishObject object2, double distanceCenter, double distanceBorder, int colocPercent, double angle) {
        super();
        this.indexObj1 = indexObj1;
        this.indexChannelObj1 = indexChannelObj1;
        this.object1Name = object1.getName();
        // The channel name is looked up through object1's nucleus config, using the index passed
        // in, and stored as a String. getName therefore does not follow later config changes.
        // object1 must already have a channel with a nucleus.
        this.channel1Name = object1.getChannel().getNucleus().getFishConfig().getChannelName(getIndexChannelObj1());
        this.indexObj2 = indexObj2;
        this.indexChannelObj2 = indexChannelObj2;
        this.object2Name = object2.getName();
        this.channel2Name = object2.getChannel().getNucleus().getFishConfig().getChannelName(getIndexChannelObj2());
        this.distanceCenter = distanceCenter;
        this.distanceBorder = distanceBorder;
        this.colocPercent = colocPercent;
        this.angle = angle;

    }

    /**
     * This constructor also sets both center-to-border distances. The other constructor leaves
     * them at ZERO_VALUE_DOUBLE.
     */
    public FishDistance(int indexObj1, int indexChannelObj1, FishObject object1,
                        int indexObj2, int indexChannelObj2, FishObject object2,
                        double distanceCenter, double distanceBorder, double distanceCenter1ToBorder2, double distanceCenter2ToBorder1, int colocPercent, double angle) {
        super();
        this.indexObj1 = indexObj1;
        this.indexChannelObj1 = indexChannelObj1;
        this.object1Name = object1.getName();
        this.channel1Name = object1.getChannel().getNucleus().getFishConfig().getChannelName(getIndexChannelObj1());
        this.indexObj2 = indexObj2;
        this.indexChannelObj2 = indexChannelObj2;
        this.object2Name = object2.getName();
        this.channel2Name = object2.getChannel().getNucleus().getFishConfig().getChannelName(getIndexChannelObj2());
        this.distanceCenter = distanceCenter;
        this.distanceBorder = distanceBorder;
        this.distanceCenter1ToBorder2 = distanceCenter1ToBorder2;
        this.distanceCenter2ToBorder1 = distanceCenter2ToBorder1;
        this.colocPercent = colocPercent;
        this.angle = angle;

    }

    /**
     * Compare this pair of objects with another pair and return
     * -1 if center distance of this pair is smaller than center distance of the object o passed in parameter
     * 1 if center distance of this pair is higher than center distance of the object o passed in parameter
     * Otherwise the object indices decide, so that within a distance set 0 means the same pair
     *
     * @param o
     * @return See above
     */
    public int compareTo(FishDistance o) {
        // Pairs are ordered by center distance, then indexObj1, then indexObj2; channel indices
        // are not compared. A TreeSet keeps only one of two pairs that tie on all three. A NaN
        // distance fails both tests, so the object indices alone decide its order.
        if (this.distanceCenter < o.distanceCenter) {
            return -1;
        } else if (this.distanceCenter > o.distanceCenter) {
            return 1;
        } else if (this.indexObj1 != o.indexObj1) {
            return Integer.compare(this.indexObj1, o.indexObj1);
        } else {
            return Integer.compare(this.indexObj2, o.indexObj2);
        }
    }

    /**
     * @return the distanceCenter
     */
    public double getDistanceCenter() {
        return distanceCenter;
    }

    /**
     * @return the distanceBorder
     */
    public double getDistanceBorder() {
        return distanceBorder;
    }

    /**
     * @return the distanceCenter1ToBorder2
     */
    public double getDistanceCenter1ToBorder2() {
        return distanceCenter1ToBorder2;
    }

    /**
     * @return the distanceCenter2ToBorder1
     */
    public double getDistanceCenter2ToBorder1() {
        return distanceCenter2ToBorder1;
    }

    /**
     * @return the colocPercent
     */
    public int getColocPercent() {
        return colocPercent;
    }

    /**
     * @return the angle
     */
    public double getAngle() {
        // A NaN angle is reported as 0. The stored field keeps the NaN.
        if (Double.isNaN(angle)) {
            return ZERO_VALUE_DOUBLE;
        }
        return angle;
    }

    /**
     * @return the indexObj1
     */
    public int getIndexObj1() {
        return indexObj1;
    }

    /**
     * @return the indexChannelObj1
     */
    public int getIndexChannelObj1() {
        return indexChannelObj1;
    }

    /**
     * @return the indexObj2
     */
    public int getIndexObj2() {
        return indexObj2;
    }

    /**
     * @return the indexChannelObj2
     */
    public int getIndexChannelObj2() {
        return indexChannelObj2;
    }

    /**
     * @return the object1Name
     */
    public String getObject1Name() {
        return object1Name;
    }

    /**
     * @return the object2Name
     */
    public String getObject2Name() {
        return object2Name;
    }

    public String getName() {
        // Indices are zero-based but shown one-based. Channel names X and Y with indices 0 and 2
        // give "X-1/Y-3".
        String index1 = String.valueOf((getIndexObj1() + 1));
        String index2 = String.valueOf((getIndexObj2() + 1));
        return channel1Name + "-" + index1 + "/" + channel2Name + "-" + index2;
    }
}
