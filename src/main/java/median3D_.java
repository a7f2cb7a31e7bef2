/*
 * Runs a 3D median filter over the whole stack of the current 8-bit or 16-bit image, using one
 * radius for x and y and another for z. It shows the result as a new image and prints its 3D
 * signal-to-noise ratio; cancelling the dialog does nothing.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import org.apache.log4j.Logger;

import u759.image3d.IntImage3D;

public class median3D_ implements PlugInFilter
{
  ImagePlus imp;
  int voisxy = 2;
  int voisz = 2;

  public void run(ImageProcessor ip)
  {
    if (Dialogue())
    {
      IntImage3D col = new IntImage3D(imp.getStack(), Logger.getLogger("median3D"));
      col =  col.medianFilter(voisxy, voisxy, voisz);
      new ImagePlus("3D median", col.getStack()).show();
      IJ.write("SNR 3D : " + col.snr3D());
    }
  }

  private boolean Dialogue()
  {
    GenericDialog gd = new GenericDialog("3D Median Filter");

    gd.addNumericField("Radius XY", this.voisxy, 0);
    gd.addNumericField("Radius Z", this.voisz, 0);

    gd.showDialog();

    // Typed values are truncated to whole numbers, so 2.7 becomes 2, and they are read before the
    // cancel check.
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
