package u759.image3d;

import ij.ImageStack;
import ij.process.ColorProcessor;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A multichannel 3D image: one IntImage3D per colour channel, and their RGB composite. The size
 * is taken from the constructor or else from the first channel set.
 */
public class ColorImage3D
{
	/**
	 * Channel colours. The names are ImageJ lookup-table commands; the indices run from 0 without
	 * gaps.
	 */
	public enum ChannelColor
	{
		/**
		 * Each index equals the constant's position, so values() runs in index order; addColor and
		 * getChannelColor rely on that.
		 */
		Red(0, 0xff0000), Green(1, 0x00ff00), Blue(2, 0x0000ff), Cyan(3, 0x00ffff), Magenta(4, 0xff00ff),
		Yellow(5, 0xffff00);

		private final int index;
		private final int rgb;

		ChannelColor(int index, int rgb)
		{
			this.index = index;
			this.rgb = rgb;
		}

		public int getTabcolorIndex()
		{
			return index;
		}

		/**
		 * @return the colour as 0xRRGGBB
		 */
		public int getRGB()
		{
			return rgb;
		}
	}

	protected Map<ChannelColor, IntImage3D> couleur = new EnumMap<ChannelColor, IntImage3D>(ChannelColor.class);
	protected int nbdecouleur;
	protected Logger logger;
	private int sizex, sizey, sizez;

	/**
	 * Empty image with a slot for every ChannelColor.
	 */
	public ColorImage3D(Logger log)
	{
		this(ChannelColor.values().length, log);
	}

	public ColorImage3D(int nbcolor, Logger log)
	{
		nbdecouleur = nbcolor;
		logger = log;
	}

	public ColorImage3D(int sx, int sy, int sz, int nbcolor, Logger log)
	{
		this(nbcolor, log);
		sizex = sx;
		sizey = sy;
		sizez = sz;
	}

	public int getSizex()
	{
		return sizex;
	}

	public int getSizey()
	{
		return sizey;
	}

	public int getSizez()
	{
		return sizez;
	}

	public int getNbColor()
	{
		return nbdecouleur;
	}

	public Logger getLogger()
	{
		return logger;
	}

	/**
	 * @return the channels present, in index order
	 */
	public Set<ChannelColor> getColorChannels()
	{
		// EnumSet.copyOf needs at least one element when given a plain collection, hence the empty
		// case. The result is a copy, so changing it leaves the channels alone.
		return couleur.isEmpty() ? EnumSet.noneOf(ChannelColor.class) : EnumSet.copyOf(couleur.keySet());
	}

	/**
	 * @return the channel image, or null when absent
	 */
	public IntImage3D getColor(ChannelColor c)
	{
		return (c == null) ? null : couleur.get(c);
	}

	/**
	 * Stores a copy of the stack (as an IntImage3D) as channel c.
	 */
	public void setColor(ImageStack img, ChannelColor c)
	{
		setColor(new IntImage3D(img, logger), c);
	}

	/**
	 * Stores the image itself as channel c.
	 */
	public void setColor(IntImage3D img, ChannelColor c)
	{
		// The size is adopted only from the first channel, and only when the constructor gave
		// none. A later channel of another size is still stored, with a warning only when a logger
		// is set.
		if (couleur.isEmpty() && sizex == 0 && sizey == 0 && sizez == 0)
		{
			sizex = img.getSizex();
			sizey = img.getSizey();
			sizez = img.getSizez();
		}
		else if (logger != null
				&& (img.getSizex() != sizex || img.getSizey() != sizey || img.getSizez() != sizez))
		{
			logger.warn("channel " + c + " size " + img.getSizex() + "x" + img.getSizey() + "x" + img.getSizez()
					+ " differs from " + sizex + "x" + sizey + "x" + sizez);
		}
		// Setting a channel that is already present replaces it.
		couleur.put(c, img);
	}

	/**
	 * Stores the image in the free channel of lowest index below getNbColor().
	 * @return false when no channel is free
	 */
	public boolean addColor(IntImage3D img)
	{
		for (ChannelColor c : ChannelColor.values())
		{
			// Only the first nbdecouleur colours are slots: with 3, this fills Red, Green and Blue
			// and then returns false.
			if (c.getTabcolorIndex() < nbdecouleur && !couleur.containsKey(c))
			{
				setColor(img, c);
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the ChannelColor of that index, or null
	 */
	public static ChannelColor getChannelColor(int index)
	{
		for (ChannelColor c : ChannelColor.values())
		{
			if (c.getTabcolorIndex() == index)
			{
				return c;
			}
		}
		return null;
	}

	/**
	 * RGB composite, one ColorProcessor per z: each channel is scaled from its [min,max] to 0..255
	 * (a constant channel gives 255 where non-zero), multiplied by its colour, and the channels are
	 * summed with clamping. Empty stack (size 0) when no channel is set.
	 */
	public ImageStack getStack()
	{
		ImageStack res = new ImageStack(sizex, sizey);
		if (couleur.isEmpty())
		{
			return res;
		}
		// Sums are kept as int before clamping, since overlapping channels can exceed 255.
		int[][] rgb = new int[sizez][sizex * sizey * 3];
		for (Map.Entry<ChannelColor, IntImage3D> e : couleur.entrySet())
		{
			IntImage3D img = e.getValue();
			int min = Integer.MAX_VALUE, max = 0;
			for (int z = 0; z < img.getSizez(); z++)
			{
				for (int y = 0; y < img.getSizey(); y++)
				{
					for (int x = 0; x < img.getSizex(); x++)
					{
						min = Math.min(min, img.getPixel(x, y, z));
						max = Math.max(max, img.getPixel(x, y, z));
					}
				}
			}
			int col = e.getKey().getRGB();
			// Splits the colour into its three components; Cyan gives {0, 255, 255}.
			int[] comp = {(col >> 16) & 0xff, (col >> 8) & 0xff, col & 0xff};
			for (int z = 0; z < sizez; z++)
			{
				for (int i = 0; i < sizex * sizey; i++)
				{
					// Pixels are read at the composite size, so voxels outside a smaller channel
					// read as 0.
					int v = img.getPixel(i % sizex, i / sizex, z);
					// Example: min 100, max 300 and v 200 give s 0.5, so Cyan adds (0, 128, 128).
					double s = (max > min) ? (v - min) / (double) (max - min) : (v > 0 ? 1 : 0);
					for (int k = 0; k < 3; k++)
					{
						rgb[z][3 * i + k] += (int) Math.round(s * comp[k]);
					}
				}
			}
		}
		for (int z = 0; z < sizez; z++)
		{
			int[] pix = new int[sizex * sizey];
			for (int i = 0; i < pix.length; i++)
			{
				// Red and Yellow both at full give red 510, which is clamped to 255.
				int r = Math.min(255, rgb[z][3 * i]), g = Math.min(255, rgb[z][3 * i + 1]);
				int b = Math.min(255, rgb[z][3 * i + 2]);
				pix[i] = (r << 16) | (g << 8) | b;
			}
			res.addSlice("", new ColorProcessor(sizex, sizey, pix));
		}
		return res;
	}
}
