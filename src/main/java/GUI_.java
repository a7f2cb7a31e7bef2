import gui.GUIFish;

import ij.ImagePlus;
import ij.io.FileSaver;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class GUI_ implements PlugInFilter
{
  ImagePlus imp;

  public void run(ImageProcessor ip)
  {
      // The cells are cut beside the image, so an image that was never opened from a file is
      // saved first; cancelling the save opens nothing.
      if (this.imp.getOriginalFileInfo() == null && !new FileSaver(this.imp).saveAsTiff()) return;
      try
      {
          // Output is appended to fish3d.log in the directory the image was opened from; stdout
          // and stderr both go there for the rest of the session.
          String path = this.imp.getOriginalFileInfo().directory + "fish3d.log";
          FileOutputStream fos =
                  new FileOutputStream(path, true);
          PrintStream ps = new PrintStream(fos, true);
          System.setOut(ps);
          System.setErr(ps);
      }
      catch (FileNotFoundException ex)
      {
          // If the log cannot be opened, output stays on the console and the GUI still opens.
          ex.printStackTrace();
      }
    new GUIFish(imp);
  }

  public int setup(String arg, ImagePlus imp)
  {
    this.imp = imp;
    return DOES_8G+DOES_16;
  }
}
