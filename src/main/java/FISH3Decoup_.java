/*
 * Cuts one cell out of a multichannel 3D acquisition and saves each channel as a numbered series
 * of TIFF slices. The channels come either from several open images, one per channel, or from a
 * single open stack whose slices interleave the channels; in that case run first splits them into
 * new windows. Settings are loaded from ImageJ preferences, edited in FishDialog, whose
 * constructor also fills dirs and luts, and then written back. Folders RepCell/numCell/dir are
 * then made, and every slice is cropped to the ROI's bounding box, blanked outside the ROI shape
 * and saved, with the DAPI channel cropped at a shifted position.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.plugin.filter.PlugInFilter;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.io.File;
import java.text.NumberFormat;
import java.util.ResourceBundle;

public class FISH3Decoup_ implements PlugInFilter
{
  /**
   * Image the filter was started on; its stack supplies the single-stack channels and its ROI
   * gives the cut-out region.
   */
  ImagePlus fenetre;
  ResourceBundle Messages;
  /**
   * Number of channels, from 2 to 4: the dialog's colour choice maps index 0, 1 and 2 to 2, 3 and
   * 4, and dirs and luts have only four entries.
   */
  int colornumber;

  String[] titles;
  ImagePlus[] plus;
  /**
   * Per-channel subfolder name and LUT command, indexed by channel and created with four entries
   * in the FishDialog constructor.
   */
  String[] dirs;
  String[] luts;

  String RepCell;
  /**
   * Cell number, which names the subfolder under RepCell and is drawn on the source image.
   */
  int numCell;

  /**
   * Index of the channel that is cropped at a shifted position; dapiTx and dapiTy move its crop
   * box in pixels, and dapiTz moves its slice index.
   */
  int canalDAPI;
  int dapiTx, dapiTy, dapiTz;

  ImageStack[] stacks;

  /**
   * True when only one image is open, in which case that stack holds all the channels interleaved.
   */
  boolean onestack;

  boolean debug = false;

  public void run(ImageProcessor ip)
  {
    String rep = "o";
    boolean ok = true;
    int[] wList = WindowManager.getIDList();

    ImageStack stack = fenetre.getStack();
    this.onestack = wList.length == 1;
    titles = new String[wList.length];
    this.stacks = new ImageStack[wList.length];
    this.plus = new ImagePlus[wList.length];
    // With several images open, each window is taken as one channel in window-list order; the
    // titles are shown in the dialog and are later used to select each window.
    if (!this.onestack)
    {
      for (int i = 0; i < wList.length; i++)
      {
        this.plus[i] = WindowManager.getImage(wList[i]);
        this.stacks[i] = this.plus[i].getStack();
        titles[i] = this.plus[i].getTitle();
      }
    }



    // Messages must be loaded before FishDialog is built, because the dialog's labels come from
    // this bundle.
    this.Messages = ResourceBundle.getBundle("i18n/Fish3D_Bundle");

    this.colornumber = (int) Prefs.get("fish3d_common_colornumber.int", 3);
    this.RepCell = Prefs.get("fish3d_common_dircell.string","Cell");
    this.numCell = (int) Prefs.get("fish3d_common_numcell.int", 99);
    // The stored value is the last cell saved, so the dialog proposes the next one: with the
    // default 99 it offers 100.
    this.numCell++;

    this.canalDAPI = (int) Prefs.get("fish3d_decoup_canaldapi.int", 0);
    this.dapiTx = (int) Prefs.get("fish3d_decoup_dapitx.int", 0);
    this.dapiTy = (int) Prefs.get("fish3d_decoup_dapity.int", 0);
    this.dapiTz = (int) Prefs.get("fish3d_decoup_dapitz.int", 0);

    // The constructor shows the dialog and fills dirs and luts from the preferences, so
    // getInfosFromDialog can only run after it.
    FishDialog dia = new FishDialog("fish3d");
    if (dia.wasCanceled()) return;
    getInfosFromDialog(dia);

    if (this.onestack)
    {
      if (this.debug)
      {
        System.out.println("une seule stack");
      }
      this.titles = new String[this.colornumber];
      this.stacks = new ImageStack[colornumber];
      this.plus = new ImagePlus[this.colornumber];
      for (int c = 0; c < this.colornumber; c++)
      {
        this.stacks[c] = new ImageStack(stack.getWidth(), stack.getHeight());
      }
      ImageProcessor tmp = stack.getProcessor(1).createProcessor(stack.getWidth(), stack.getHeight());
      // Interleaved layout: slice i+c belongs to channel c. With 3 colours and 30 slices, channel
      // 0 gets slices 1, 4, 7 ... 28, ten in all; with 31 slices the last one, which has no
      // other channels, is left out.
      for (int i = 1; i + this.colornumber - 1 <= stack.getSize(); i = i + this.colornumber)
      {
        for (int c = 0; c < this.colornumber; c++)
        {
          tmp = stack.getProcessor(i + c);
          this.stacks[c].addSlice("", tmp);
        }
      }

      for (int c = 0; c < this.colornumber; c++)
      {
        // These titles are kept because the saving loop selects each channel's window by title
        // before applying its LUT.
        this.titles[c] = "channel-" + this.dirs[c];
        this.plus[c] = new ImagePlus(this.titles[c], this.stacks[c]);
        this.plus[c].show();
      }
    }
    else
    {
      // Each open image has to be one channel, so the window count must match the chosen number of
      // colours.
      if (this.colornumber != wList.length)
      {
        IJ.write("wrong number of images");
        ok = false;
      }
    }

    // roi is the bounding box of the selection; the DAPI copy keeps the same size but is moved by
    // dapiTx and dapiTy.
    Rectangle roi = stack.getRoi();
    Rectangle roiDAPI = new Rectangle(roi);
    roiDAPI.x = roiDAPI.x + this.dapiTx;
    roiDAPI.y = roiDAPI.y + this.dapiTy;

    int xmin = roiDAPI.x;
    int ymin = roiDAPI.y;
    int xmax = roiDAPI.x + roiDAPI.width;
    int ymax = roiDAPI.y + roiDAPI.height;

    // The shifted box must lie inside the image. On a 512-pixel-wide image, a box at x 400 with
    // width 100 and dapiTx 20 ends at 520 and is refused.
    if (xmin < 0 || xmax >= (ip.getWidth()) ||
        ymin < 0 || ymax >= (ip.getHeight()))
    {
      IJ.write(this.Messages.getString("$ROIDAPIOUT"));
      ok = false;
    }

    // Settings are stored even when a check failed, so the values typed are offered again next
    // time. All four channel names and LUTs are written, whatever colornumber is.
    Prefs.set("fish3d_common_colornumber.int", this.colornumber);
    Prefs.set("fish3d_common_dircell.string", this.RepCell);
    Prefs.set("fish3d_common_numcell.int", this.numCell);

    Prefs.set("fish3d_decoup_canaldapi.int", this.canalDAPI);
    Prefs.set("fish3d_decoup_dapitx.int", this.dapiTx);
    Prefs.set("fish3d_decoup_dapity.int", this.dapiTy);
    Prefs.set("fish3d_decoup_dapitz.int", this.dapiTz);
    Prefs.set("fish3d_decoup_channel0.string", this.dirs[0]);
    Prefs.set("fish3d_decoup_channel1.string", this.dirs[1]);
    Prefs.set("fish3d_decoup_channel2.string", this.dirs[2]);
    Prefs.set("fish3d_decoup_channel3.string", this.dirs[3]);
    Prefs.set("fish3d_decoup_lut0.string", this.luts[0]);
    Prefs.set("fish3d_decoup_lut1.string", this.luts[1]);
    Prefs.set("fish3d_decoup_lut2.string", this.luts[2]);
    Prefs.set("fish3d_decoup_lut3.string", this.luts[3]);


    if (ok)
    {
      File dir = new File(this.RepCell);
      dir.mkdir();
      // If the cell folder cannot be made, it is taken to exist and the user is asked whether to
      // go on. The reply "n" stops; any other reply continues, and a freshly made folder keeps rep
      // at "o".
      dir = new File(this.RepCell + "/" + this.numCell);
      if (dir.mkdir()) IJ.write(this.Messages.getString("$CREATEDIR") + " " + dir);
      else
      {
        IJ.write(this.Messages.getString("$DIREXIST") + " : " + dir);
        rep = IJ.getString(this.Messages.getString("$CONTINUE"), "n");
      }

      if (rep.compareTo("n") == 0) ok = false;
      else ok = true;

      for (int i = 0; i < this.colornumber; i++)
      {
        if (ok)
        {
          dir = new File(this.RepCell + "/" + this.numCell + "/" + this.dirs[i]);
          if (dir.mkdir()) IJ.write(this.Messages.getString("$CREATEDIR") + " " + dir);
          else IJ.write(this.Messages.getString("$DIREXIST") + " : " + dir);
        }
      }
    }

    if (ok)
    {
      // The mask is built from the ROI's real shape over the whole frame, with 255 inside. It is
      // then cropped to the bounding box, so it has the same size as every cropped slice, the
      // shifted DAPI ones included.
      Roi maskroi = fenetre.getRoi();
      ByteProcessor maskimage = new ByteProcessor(stack.getWidth(), stack.getHeight());
      for (int i = 0; i < stack.getWidth(); i++)
        for (int j = 0; j < stack.getHeight(); j++)
        {
          if (maskroi.contains(i, j)) maskimage.putPixel(i, j, 255);
        }
      maskimage.setRoi(roi);
      maskimage = (ByteProcessor) maskimage.crop();

      if (this.debug){
      ImagePlus maskplus = new ImagePlus("mask", maskimage);
      maskplus.show();
      IJ.run("Red");
      }

      int idapi = 0;
      ImageProcessor ima;
      ImageProcessor tmp;
      ImageProcessor black = ip.createProcessor(ip.getWidth(),ip.getHeight());
      NumberFormat nf = NumberFormat.getInstance();
      // File numbers get at least two digits, giving ima01.tif to ima09.tif and then ima10.tif.
      nf.setMinimumIntegerDigits(2);
      ImagePlus plus;
      FileSaver fs;

      for (int co = 0; co < this.colornumber; co++)
      {
        // IJ.run applies the LUT command to the active window, which is why the channel's window
        // is selected first.
        IJ.selectWindow(this.titles[co]);
        IJ.run(this.luts[co]);
        // The slice count of channel 0 is used for every channel.
        for (int i = 1; i <= this.stacks[0].getSize(); i++)
        {
          if (co == this.canalDAPI)
          {
            // The DAPI slice is taken dapiTz slices away, and any slice whose shifted index falls
            // outside the stack is replaced by a blank image of the source size. With dapiTz 2 and
            // 30 slices, slices 29 and 30 come out blank.
            idapi = i + this.dapiTz;
            if (idapi >= 1 && idapi <= this.stacks[0].getSize())
            {
              ima = this.stacks[co].getProcessor(i + this.dapiTz);
            }
            else
            {
              ima = black;
            }
            ima.setRoi(roiDAPI);
          }
          else
          {
            ima = this.stacks[co].getProcessor(i);
            ima.setRoi(roi);
          }

          tmp = ima.crop();
          // Pixels outside the ROI shape are set to 0.
          DecoupeMask(tmp, maskimage, 0);
          plus = new ImagePlus("img", tmp);
          fs = new FileSaver(plus);
          fs.saveAsTiff(this.RepCell + "/" + this.numCell + "/" + this.dirs[co] + "/" + "ima" + nf.format(i) + ".tif");
        }
      }
      ip.setColor(Color.BLACK);
      ip.setFont(new Font("Arial", Font.BOLD, 24));
      // The cell number is written at the centre of the ROI on the source image, marking which
      // cell has been cut.
      ip.drawString("" + this.numCell, roi.x + roi.width / 2, roi.y + roi.height / 2);
    }
    IJ.write(this.Messages.getString("$DONE"));
  }

  /**
   * Accepts 8-bit grey and 16-bit images and requires a selection, so run can read the ROI.
   */
  public int setup(String arg, ImagePlus imp)
  {
    fenetre = imp;
    return DOES_8G+DOES_16+NO_CHANGES+ROI_REQUIRED;
  }

  /**
   * Sets to val each pixel of ip whose mask pixel is 0. ip and maskimage must be the same size, as
   * both are crops of the ROI bounding box.
   */
  private void DecoupeMask(ImageProcessor ip, ImageProcessor maskimage, int val)
  {
    for (int i = 0; i < ip.getWidth(); i++)
      for (int j = 0; j < ip.getHeight(); j++)
      {
        if (maskimage.getPixel(i, j) == 0) ip.putPixel(i, j, val);
      }
  }

  /**
   * Reads the dialog back in exactly the order dointerface added its fields: colour choice, cell
   * folder, cell number, a folder and a LUT per channel, then the DAPI channel and its three
   * shifts. Changing the order in one place but not the other mixes up the values.
   */
  private void getInfosFromDialog(FishDialog dia)
  {
    this.colornumber = dia.getNextChoiceIndex() + 2;
    this.RepCell = dia.getNextString();
    this.numCell = (int) dia.getNextNumber();

    for (int i = 0; i < this.colornumber; i++)
    {
      this.dirs[i] = dia.getNextString();
      this.luts[i] = dia.getNextChoice();
    }

    this.canalDAPI = (int) dia.getNextNumber();
    this.dapiTx = (int) dia.getNextNumber();
    this.dapiTy = (int) dia.getNextNumber();
    this.dapiTz = (int) dia.getNextNumber();
  }

  /**
   * Settings dialog that reads and writes the outer plugin's fields; it is shown as soon as it is
   * built.
   */
  class FishDialog
      extends GenericDialog
  {
    String[] colors;
    String[] palettes;

    int actualnumberofcolor;

    public FishDialog(String arg)
    {
      super(arg);
      dirs = new String[4];
      dirs[0] = Prefs.get("fish3d_decoup_channel0.string", "C");
      dirs[1] = Prefs.get("fish3d_decoup_channel1.string", "R");
      dirs[2] = Prefs.get("fish3d_decoup_channel2.string", "G");
      dirs[3] = Prefs.get("fish3d_decoup_channel3.string", "B");

      luts = new String[4];
      luts[0] = Prefs.get("fish3d_decoup_lut0.string", "Blue");
      luts[1] = Prefs.get("fish3d_decoup_lut1.string", "Red");
      luts[2] = Prefs.get("fish3d_decoup_lut2.string", "Green");
      luts[3] = Prefs.get("fish3d_decoup_lut3.string", "Blue");

      // Choice index i means i + 2 colours, and the palette names are also the ImageJ commands run
      // to apply each LUT.
      colors = new String[3];
      colors[0] = "2";
      colors[1] = "3";
      colors[2] = "4";
      palettes = new String[3];
      palettes[0] = "Red";
      palettes[1] = "Green";
      palettes[2] = "Blue";

      dointerface();
    }

    private void dointerface()
    {
      // Rebuilds the whole dialog from the current fields, so it can be called again after the
      // colour count changes.
      removeAll();

      this.actualnumberofcolor = colornumber;

      // colornumber must be between 2 and 4 here, or the index falls outside colors.
      addChoice(Messages.getString("$NBCOLOR"), colors, colors[this.actualnumberofcolor-2]);
      addStringField(Messages.getString("$DIRCELL"), RepCell);
      addNumericField(Messages.getString("$NBCELL"), numCell, 0);

      for (int i = 0; i < this.actualnumberofcolor; i++)
      {
        if (!onestack)
          addMessage(Messages.getString("$IMAGE") + ": "+(i < titles.length ? titles[i] : ""));
        else
          addMessage(Messages.getString("$CHANNEL") + ": " + i);
        addStringField(Messages.getString("$DIRCHANNEL"), dirs[i]);
        addChoice(Messages.getString("$LUTCHANNEL"), palettes, luts[i]);
      }

      addMessage(Messages.getString("$SHIFTDAPI") + ": ");
      addNumericField(Messages.getString("$DAPICHANNEL"), canalDAPI, 0);
      addNumericField(Messages.getString("$SHIFTXDAPI"), dapiTx,0);
      addNumericField(Messages.getString("$SHIFTYDAPI"), dapiTy,0);
      addNumericField(Messages.getString("$SHIFTZDAPI"), dapiTz,0);
      showDialog();
    }

    /**
     * When the colour-count choice changes, every field is read back using the old channel count,
     * since only those fields exist. The dialog is then rebuilt with the new count from the values
     * just stored.
     */
    public void itemStateChanged(ItemEvent e)
    {
      Choice src = (Choice) e.getSource();
      if (this.choice.indexOf(src) == 0)
      {

        colornumber = this.getNextChoiceIndex() + 2;
        RepCell = this.getNextString();
        numCell = (int) this.getNextNumber();
        for (int i = 0; i < actualnumberofcolor; i++)
        {
          dirs[i] = this.getNextString();
          luts[i] = this.getNextChoice();
        }

        canalDAPI = (int) this.getNextNumber();
        dapiTx = (int) this.getNextNumber();
        dapiTy = (int) this.getNextNumber();
        dapiTz = (int) this.getNextNumber();

        if (colornumber != this.actualnumberofcolor)
        {
          this.choice.removeAllElements();
          this.stringField.removeAllElements();
          this.numberField.removeAllElements();
          dointerface();
        }
      }
    }
  }
}
