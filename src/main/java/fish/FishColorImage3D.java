package fish;

import ij.ImagePlus;
import ij.ImageStack;

import java.util.Vector;

import org.apache.log4j.Logger;

import u759.image3d.ColorImage3D;

/**
 * ColorImage3D class dedicated to to fish analysis 
 * Specilaized version of ColorImage3D to process fish data
 * have both fish3D channels and LUT channels refered by couleur hashtable
 */
public class FishColorImage3D extends ColorImage3D {
	private boolean debug = false;
	/**
	 * This is handed on to each FishImage3D built from an ImageStack in setColor.
	 */
	private FishConfig fishConfig;

	
	/**
	 * constructor receiving logger, no color channel
	 * @param log
	 */
	public FishColorImage3D(Logger log, FishConfig fishConfig) {
		super(log);
		this.fishConfig = fishConfig;

	}


	/**
	 * Constructor given nbclor
	 * empuyt set of color channels...
	 * @param nbcolor
	 * @param log
	 */
	public FishColorImage3D(int nbcolor, Logger log, FishConfig fishConfig) {
		super(nbcolor, log);
		this.fishConfig = fishConfig;
	}


	/*
	 * Constructor that takes as arguments x y z size, nbcolors 
	 * and loogger
	 */
	public FishColorImage3D(int sizex, int sizey, int sizez, int nbcolor, Logger log, FishConfig fishConfig) {
		super(sizex, sizey, sizez, nbcolor, log);
		this.fishConfig = fishConfig;
	}

	/**
	 * constructor that transform a ColorImage3D into FishColorImage3D
	 * objects for each channel are allocated via FishImage3D(img,fishConfig)
	 * @param img
	 */
	public FishColorImage3D(ColorImage3D img, FishConfig fishConfig) {
		super(img.getSizex(), img.getSizey(), img.getSizez(), img.getNbColor(), img
				.getLogger());
		for (ChannelColor channel : img.getColorChannels()) {
			// Each channel is wrapped as a FishImage3D before fishConfig is set. The wrappers get
			// the argument itself, so the order of these two steps does not matter.
			couleur.put(channel, new FishImage3D(img.getColor(channel), fishConfig));
		}
		this.fishConfig = fishConfig;
	}

	/**
	 * The fishConfig argument is ignored; the image keeps whatever config it already carries.
	 */
	public boolean addColor(FishImage3D img, FishConfig fishConfig) {
		return super.addColor(img);
	}

	public void setColor(FishImage3D img, ChannelColor col) {
		super.setColor(img, col);
	}

	@Override
	public void setColor(ImageStack img, ColorImage3D.ChannelColor col) {
		// A raw stack is always wrapped, so each stored channel is a FishImage3D, which the casts
		// in the getters rely on.
		super.setColor(new FishImage3D(img, logger, fishConfig), col);
	}

	/**
	 * get the colorImage of requested type and transform
	 * it into a FishImage3D when required
	 */
	public FishImage3D getFishColor(ChannelColor col) {
		return (FishImage3D) super.getColor(col);
	}

	/**
	 * get the vector of objects (vector of point?) for each FishImage3D colors
	 * 
	 * @return
	 */
	public Vector[] getFishObject() {
		// The array is indexed by each channel's table index, so slots for channels that are
		// absent stay null.
		Vector[] res = new Vector[nbdecouleur];
		for (ChannelColor channel : getColorChannels()) {
			res[channel.getTabcolorIndex()] = ((FishImage3D) getColor(channel)).getObjects();
		}
		return res;
	}

	/**
	 * Get the vector of SeuilType (threshold type taken from each FishImage3D
	 * channels)
	 * 
	 * @return
	 */
	public FishImage3D.SeuilType[] getSeuilType() {
		FishImage3D.SeuilType[] st = new FishImage3D.SeuilType[nbdecouleur];
		for (ChannelColor channel : getColorChannels()) {
			st[channel.getTabcolorIndex()] = ((FishImage3D) getColor(channel)).getSeuilType();
		}
		return st;
	}


	/**
	 * Get the vector of thresholds for each FishImage3D channel
	 * 
	 * @return
	 */
	public int[] getSeuil() {
		int[] s = new int[nbdecouleur];
		for (ChannelColor channel : getColorChannels()) {
			s[channel.getTabcolorIndex()] = ((FishImage3D) getColor(channel)).getSeuil();
		}
		return s;
	}


	/**
	 * seuils and conf are indexed by channel table index, so both need an entry for every present
	 * channel's index.
	 */
	public FishColorImage3D getSpots(double resXY, double resZ, int seuils[], FishConf[] conf) {
		FishColorImage3D rescolor = new FishColorImage3D(nbdecouleur, getLogger(),
				fishConfig);

		// search for spots channel by channel across color channels
		for (ChannelColor channel : getColorChannels()) {
			// Channels with no image are skipped and stay empty in the result.
			if (getColor(channel) != null) {
				logger.debug("getSpots " + channel.getTabcolorIndex());
				FishImage3D tmp = (FishImage3D) getColor(channel);
				tmp = tmp.getSpots(resXY, resZ, seuils[channel.getTabcolorIndex()],
						conf[channel.getTabcolorIndex()]);
				rescolor.setColor(tmp, channel);
			}

		}

		// The debug flag is always false here, so the window is never shown unless the flag is
		// changed.
		if (debug) {
			ImagePlus ifish = new ImagePlus("get spots", rescolor.getStack());
			ifish.show();
		}

		return rescolor;
	}


	public FishColorImage3D segObj(int seuils[], boolean[] morphos) {
		FishColorImage3D rescolor = new FishColorImage3D(nbdecouleur, getLogger(),
				fishConfig);

		for (ChannelColor channel : getColorChannels()) {
			// The two trailing nulls are passed straight to FishImage3D.segObj.
			if (getColor(channel) != null)
				rescolor.setColor(((FishImage3D) getColor(channel)).segObj(
						seuils[channel.getTabcolorIndex()], morphos[channel.getTabcolorIndex()], null, null), channel);
		}

		return rescolor;
	}
}
