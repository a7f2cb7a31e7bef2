package fish;

import java.io.Serializable;
import java.util.TreeSet;

/**
 * a class that store informations about a pair of channels and the list of distance between their objects
 */
public class FishDistanceSet implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * index of the first channel
     */
    private int channel1Index;
    /**
     * index of the second channel
     */
    private int channel2Index;
    /**
     * Ordered distances list
     */
    private TreeSet<FishDistance> distances;

    /**
     * Constructor
     *
     * @param channel1Index Index of the first channel
     * @param channel2Index Index of the second channel
     */
    public FishDistanceSet(int channel1Index, int channel2Index) {
        super();
        this.channel1Index = channel1Index;
        this.channel2Index = channel2Index;
        // Ordered by FishDistance.compareTo, so first() is the smallest center distance. Adding a
        // pair that ties on distance and both object indices returns false and keeps the old one.
        this.distances = new TreeSet<FishDistance>();
    }

    /**
     * @return the channel1Index
     */
    public int getChannel1Index() {
        return channel1Index;
    }

    /**
     * @return the channel2Index
     */
    public int getChannel2Index() {
        return channel2Index;
    }

    /**
     * @return the distances
     */
    public TreeSet<FishDistance> getDistanceSet() {
        // Returns the live set, so caller changes alter this object.
        return distances;
    }

    public double getDistMin() {
        // Throws NoSuchElementException when no distance has been added.
        return distances.first().getDistanceCenter();
    }

}
