/*
 * Applies a 3D top-hat filter to the whole stack of the current 8-bit or 16-bit image, with a
 * shared x/y radius and a z radius chosen in a dialog. It shows the result as a new image;
 * cancelling shows nothing.
 */
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import org.apache.log4j.Logger;

import u759.image3d.IntImage3D;

public class tophat3D_ implements PlugInFilter
{
  ImagePlus imp;
  int voisxy = 2;
  int voisz = 2;

  public void run(ImageProcessor ip)
  {
    if (Dialogue())
    {
      IntImage3D col = new IntImage3D(imp.getStack(), Logger.getLogger("topHat3D"));
      col =  col.tophatFilter(voisxy, voisxy, voisz);
      new ImagePlus("3D tophat", col.getStack()).show();
    }
  }

  private boolean Dialogue()
  {
    GenericDialog gd = new GenericDialog("3D tophat Filter");

    gd.addNumericField("Radius XY", this.voisxy, 0);
    gd.addNumericField("Radius Z", this.voisz, 0);

    gd.showDialog();

    // Values are cast to int, which drops any fraction, and they are read even when the dialog was
    // cancelled.
    this.voisxy = (int)gd.getNextNumber();
    this.voisz = (int)gd.getNextNumber();

    return !gd.wasCanceled();
  }

  public int setup(String arg, ImagePlus imp)
  {
    this.imp = imp;
    return DOES_8G+DOES_16;
  }
}
