/*
 * Builds a preview image of a field and keeps the cell annotations on it current. The constructor
 * merges the channel stacks once into a cached RGB base. Each call to update copies that base,
 * draws every cell's ROI in yellow with its name centred in white, and puts the result into the
 * ImagePlus that save and getImage read. Call update again whenever the nucleus list or its ROIs
 * change.
 */
package fish;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.plugin.ZProjector;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * Field preview: colour merge of the Z max projections of the channel stacks, with each cell's
 * ROI outlined and numbered.
 */
public class AnnotatedImage
{
	private FishConfig fishConfig;
	private ColorProcessor base;
	private ImagePlus imagePlus;

	public AnnotatedImage(ImageStack[] stacks, FishConfig fishConfig)
	{
		this.fishConfig = fishConfig;
		base = merge(stacks);
		// The ImagePlus gets a copy, so drawing never marks the base, and each update starting
		// from the base drops the outlines drawn before.
		imagePlus = new ImagePlus("preview", base.duplicate());
		update();
	}

	/**
	 * Redraws the cell outlines and names of the current nucleus list on the cached projection.
	 */
	public void update()
	{
		ColorProcessor cp = (ColorProcessor) base.duplicate();
		// The font grows with the image width and never drops below 12: a width of 1200 gives 20
		// points, while a width of 600 gives 12.
		cp.setFont(new Font("SansSerif", Font.BOLD, Math.max(12, cp.getWidth() / 60)));
		cp.setAntialiasedText(true);
		for (Nucleus nucleus : fishConfig.getNucleusList())
		{
			Roi roi = nucleus.getRoi();
			if (roi == null)
			{
				continue;
			}
			cp.setColor(Color.YELLOW);
			roi.drawPixels(cp);
			Rectangle r = roi.getBounds();
			String name = nucleus.getName();
			cp.setColor(Color.WHITE);
			// The x offset centres the text on the ROI bounds: with r.x=100, width 80 and a text
			// width of 20, drawing starts at 130. Adding half the ascent to the middle row centres
			// the glyphs vertically.
			cp.drawString(name, r.x + (r.width - cp.getStringWidth(name)) / 2, r.y + r.height / 2 + cp.getFontMetrics().getAscent() / 2);
		}
		imagePlus.setProcessor(cp);
	}

	public void save(String path)
	{
		new FileSaver(imagePlus).saveAsTiff(path);
	}

	public Image getImage()
	{
		return imagePlus.getImage();
	}

	/**
	 * Max projection of each channel, scaled to 0..255 and tinted with the channel LUT colour.
	 */
	private ColorProcessor merge(ImageStack[] stacks)
	{
		ColorProcessor rgb = null;
		int[] sum = null;
		for (int c = 0; c < stacks.length; c++)
		{
			if (stacks[c] == null)
			{
				continue;
			}
			ImageProcessor projection = ZProjector.run(new ImagePlus("", stacks[c]), "max").getProcessor();
			projection.resetMinAndMax();
			// Because of resetMinAndMax, the scaling maps each projection's own min..max onto
			// 0..255.
			byte[] pixels = (byte[]) projection.convertToByte(true).getPixels();
			if (rgb == null)
			{
				// The first non-null stack sets the output size; the pixel loop never reads or
				// writes past that stack's pixel count.
				rgb = new ColorProcessor(projection.getWidth(), projection.getHeight());
				sum = new int[pixels.length * 3];
			}
			Color color = channelColor(c);
			for (int i = 0; i < pixels.length && i < rgb.getPixelCount(); i++)
			{
				int v = pixels[i] & 0xff;
				// The byte is scaled by each colour component: v=200 with red 255 adds 200, and
				// with red 128 adds 100. Overlapping channels add up per component and are clamped
				// to 255 below.
				sum[3 * i] += v * color.getRed() / 255;
				sum[3 * i + 1] += v * color.getGreen() / 255;
				sum[3 * i + 2] += v * color.getBlue() / 255;
			}
		}
		if (rgb == null)
		{
			// With no stacks, or only null ones, the preview is a 1x1 black image.
			return new ColorProcessor(1, 1);
		}
		int[] out = (int[]) rgb.getPixels();
		for (int i = 0; i < out.length; i++)
		{
			out[i] = (Math.min(255, sum[3 * i]) << 16) | (Math.min(255, sum[3 * i + 1]) << 8) | Math.min(255, sum[3 * i + 2]);
		}
		return rgb;
	}

	private Color channelColor(int c)
	{
		FishConfPlus conf = c < fishConfig.length() ? fishConfig.getChannelConf(c) : null;
		Color color = conf == null || conf.getLut() == null ? Color.BLACK : Tools.String2Color(conf.getLut());
		// A missing channel configuration or LUT, or a LUT resolving to black, is drawn white so
		// the channel stays visible.
		return Color.BLACK.equals(color) ? Color.WHITE : color;
	}
}
