/*
 * Aligns a set of 3D volumes to one another and averages them. For each volume it finds a 7-value
 * transform (three translations, three rotations, a score) by alternating a rotation search,
 * scored by correlation inside an ellipsoid, with a translation taken from the cross-correlation
 * peak. The volumes, their transform tables, the prealignment shifts and two average slots (-1 and
 * -2) are shared state that the alignment methods read and rewrite in place. Slot 6 of each table
 * is also an inclusion flag: average() uses only volumes whose score is above zero, so the drivers
 * switch volumes in and out by writing 1 or -1 there. The three drivers (alignment to volume 0,
 * reference-free alignment to a growing average, and a pairwise pyramid of averages) each end with
 * refinement against leave-one-out averages, and setMessages must be called before any method that
 * logs.
 */
package u759.tomo;

import ij.IJ;
import ij.ImagePlus;

import java.io.FileWriter;
import java.io.IOException;

import u759.image3d.FHTImage3D;
import u759.image3d.RealImage3D;
import u759.utils.GeomTransform3D;
import u759.utils.Message;
import u759.utils.Pixel3D;
import u759.utils.TabUtil;

/** 
 * This class proposes methods to make reference alignment, reference free alignment, 
 * transform, average, compute correlation, or cross-correlation between images
 */
public class Average3D
{

	/**
	 * Static, so one flag serves all instances; when true the pyramid and PSPC code logs each step
	 * and opens ImageJ windows on intermediate averages.
	 */
	private static boolean debug=false;
	/**
	 * Opened by the constructor and stays null if opening failed, in which case write() prints to
	 * standard output; finish() closes it.
	 */
	private FileWriter outputfile;
	private boolean show=false;
	private boolean showmem=false;
	/**
	 * Per-image semi-axes of the ellipsoid inside which correlations and gravity centers are
	 * computed; they default to half of each image dimension, e.g. 32, 32, 32 for a 64³ volume.
	 */
	private int[] rmaxx;
	private int[] rmaxy;
	private int[] rmaxz;
	/**
	 * Holds the caller's image objects themselves, and center() moves them in place with
	 * autoApplyTransform.
	 */
	private RealImage3D[] images;
	/**
	 * One 7-value table per image: translations X, Y, Z in slots 0-2, rotations in 3-5 and score
	 * in 6. A positive score also marks the image as part of the average.
	 */
	private TabUtil[] transfos;
	/**
	 * Prealignment shift per image, written by center() in slots 0-2; getGeo puts it back in as
	 * the translation of the transform it builds.
	 */
	private TabUtil[] transfaligndep;
	/**
	 * Per-image transform cache: when an entry is set, getGeo returns it instead of building one
	 * from transfos.
	 */
	private GeomTransform3D[] geos;
	/**
	 * Average slots, reached as position -1 and -2 in getImage, setImage and average(int);
	 * moyenne1 is also the reference whenever an alignment method is given reference -1.
	 */
	private RealImage3D moyenne1;
	private RealImage3D moyenne2;
	private int nb_ima;
	/**
	 * Static, so setting it through one instance changes it for all; the three drivers overwrite
	 * it with their increment.
	 */
	private static float incmin=0.1f;
	/**
	 * Limits for the cross-correlation peak search, i.e. the largest shift one translation step
	 * can add on each axis; each defaults to half of image 0's size on that axis.
	 */
	private int tmaxX,tmaxY,tmaxZ;
	private Message msg;

	/**
	 * Needs a non-empty images array, since the translation limits are read from image 0. A
	 * transforms array of the right length is adopted as it is, so the caller sees every later
	 * change to its tables; otherwise a new array is built, taking non-null given entries and a
	 * fresh TabUtil(7) elsewhere.
	 */
	public Average3D(RealImage3D[] images,TabUtil[] transforms,String filename)
	{
		try
		{
			// A failure to open the file is only printed; outputfile stays null and logging falls
			// back to standard output.
			outputfile = new FileWriter(filename);
		} 
		catch(IOException ioe){ System.out.println(ioe.toString());}
		nb_ima=images.length;
		this.images = new RealImage3D[nb_ima];
		geos = new GeomTransform3D[nb_ima];
		moyenne1=null;
		moyenne2=null;
		if ( transforms==null || transforms.length != nb_ima)
		{
			transfos = new TabUtil[nb_ima];
			for(int i=0; i<nb_ima; i++)
			{
				if (transforms != null && transforms[i] != null)
				{
					transfos[i] = transforms[i];
				}
				else
				{
					transfos[i] = new TabUtil(7);
				}
			}
		}
		else
		{
			transfos=transforms;
		}
		
		show=false;
		rmaxx = new int[nb_ima];
		rmaxy = new int[nb_ima];
		rmaxz = new int[nb_ima];
		transfaligndep = new TabUtil[nb_ima];
		for(int i=0; i<nb_ima; i++)
		{
			this.images[i] = images[i];
			transfaligndep[i] = new TabUtil(7);
			rmaxx[i] = images[i].getSizex() / 2;
			rmaxy[i] = images[i].getSizey() / 2;
			rmaxz[i] = images[i].getSizez() / 2;
		}
		tmaxX = images[0].getSizex() / 2;
		tmaxY = images[0].getSizey() / 2;
		tmaxZ = images[0].getSizez() / 2;
	}

	public void setMessages(Message m) {msg=m;}

	/**
	 * Positions -1 and -2 return the two averages, which are null until an average is stored
	 * there; any other out-of-range position gives null.
	 */
	public RealImage3D getImage(int pos)
	{
		if (pos>=0 && pos<nb_ima)
		{
			return images[pos];
		}
		else
		if (pos==-1) return moyenne1;
		else
		if (pos==-2) return moyenne2;
		else return null;
	}

	/**
	 * A negative position yields a new TabUtil(7) on each call, so writes to it are not kept; this
	 * is the table used for the running average when it serves as reference -1.
	 */
	public TabUtil getTransform(int pos)
	{
		if (pos<0) return new TabUtil(7);
		else
		if (pos>=0 && pos<nb_ima)
		{
			return transfos[pos];
		}
		else return null;
	}
	
	
	/**
	 * When no cached entry exists, builds the transform from the stored table and then replaces
	 * its translation with the prealignment shift from transfaligndep rather than the one in slots
	 * 0-2.
	 */
	public GeomTransform3D getGeo(int pos)
	{
		if (pos<0) return new GeomTransform3D();
		else
		if (pos>=0 && pos<nb_ima)
		{
			if ( geos[pos] == null )
			{
				GeomTransform3D tmp = new GeomTransform3D(getTransform(pos));
				tmp.setTranslation(transfaligndep[pos].getValue(0), transfaligndep[pos].getValue(1), transfaligndep[pos].getValue(2));
				return tmp;
			}
			else
			{
				return geos[pos];
			}
		}
		else return null;
	}

	/**
	 * Works like getGeo(int), but first adds trf's slots 0-5 onto the table returned by
	 * getTransform(pos) before building the transform; slot 6 is left as it is.
	 */
	public GeomTransform3D getGeo(int pos, TabUtil trf) {
                if (pos<0) return new GeomTransform3D();
                else
                if (pos>=0 && pos<nb_ima)
                {
                        if ( geos[pos] == null )
                        {
				TabUtil temp = getTransform(pos);
				for (int i=0 ; i<6 ; i++){
					temp.addValue(i,trf.getValue(i));
				}
                        	GeomTransform3D tmp = new GeomTransform3D(temp);
                        	tmp.setTranslation(transfaligndep[pos].getValue(0), transfaligndep[pos].getValue(1), transfaligndep[pos].getValue(2));
                        	return tmp;
                        }
                        else
                        {
                                return geos[pos];
                        }
                }
                else return null;
        }
	
	
	/**
	 * Copies the values into the existing table instead of replacing it, so tables already handed
	 * out by getTransform stay current; out-of-range positions are ignored.
	 */
	public void setTransform(int pos,TabUtil transf)
	{
		if (pos>=0 && pos<nb_ima)
		{
			transfos[pos].putValues(transf);
		}
	}

	/**
	 * Positions -1 and -2 set the average slots; a later average() call rebuilds moyenne1 over
	 * whatever is stored there.
	 */
	public RealImage3D setImage(int pos,RealImage3D img)
	{
		if (pos>=0 && pos<nb_ima)
		{
			images[pos]=img;
			return img;
		}
		else
		if (pos==-1)
		{
			moyenne1=img;
			return img;
		}
		else
		if (pos==-2)
		{
			moyenne2=img;
			return img;
		}
		else return null;
	}

	/**
	 * Does nothing when the file was never opened. After closing, a write() call gets an
	 * IOException from the writer and prints to standard output instead.
	 */
	public void finish()
	{
		if (outputfile==null) return;
		try {
			outputfile.close();
		} catch (IOException ioe) { System.out.println("probleme de fermeture du fichier : "+ioe.getMessage()); }
	}

	public void setIJVisible() { setIJVisible(true); }
	public void setIJVisible(boolean state) { show=state; }

	/**
	 * No bounds check is made, so image must be a valid index.
	 */
	public void setCorrelationZone(int image, int RayonMaxOnX, int RayonMaxOnY, int RayonMaxOnZ)
	{
		rmaxx[image]=RayonMaxOnX;
		rmaxy[image]=RayonMaxOnY;
		rmaxz[image]=RayonMaxOnZ;
	}

	/**
	 * Caps the shift that the cross-correlation peak search may return in transform3D and
	 * pspcTransform, for all images.
	 */
	public void setTranslationMax(int X,int Y, int Z)
	{
		tmaxX=X;
		tmaxY=Y;
		tmaxZ=Z;
	}

        /**
         * Position -1, the running average, reuses image 0's radius; any other out-of-range
         * position gives 0.
         */
        public int getRmaxX(int image)
        {
		if (image==-1) return rmaxx[0];
                if (image>=0 && image<nb_ima) return rmaxx[image];
                else return 0;
        }

        public int getRmaxY(int image)
        {
		if (image==-1) return rmaxy[0];
                if (image>=0 && image<nb_ima) return rmaxy[image];
                else return 0;
        }

        public int getRmaxZ(int image)
        {
		if (image==-1) return rmaxz[0];
                if (image>=0 && image<nb_ima) return rmaxz[image];
                else return 0;
        }

	/**
	 * sets the same correlation zone for all the images
	 * 
	 * @param RayonMaxOnX the maximum radius on X
	 * @param RayonMaxOnY the maximum radius on Y
	 * @param RayonMaxOnZ the maximum radius on Z
	 */
	public void setCorrelationZoneAll(int RayonMaxOnX, int RayonMaxOnY, int RayonMaxOnZ)
	{
		for(int i=0; i<nb_ima; i++)
		{
			setCorrelationZone(i,RayonMaxOnX,RayonMaxOnY,RayonMaxOnZ);
		} 
	}

	public void setMinimumIncrement(float min)
	{ incmin=min; }

	/**
	 * Every message goes to the output file and is flushed right away. It is also echoed to the
	 * ImageJ log when show is set. If the file could not be made or the write fails, the text goes
	 * to standard output instead.
	 */
	public void write(String text) {
		if ( show ) IJ.write(text);
		if ( outputfile==null ) { System.out.println(text); return; }
		try {
	        		outputfile.write(text+"\n");
				outputfile.flush();
		} catch (IOException ioe) { System.out.println(text);}
		
	}

	/**
	 * Calls the garbage collector; when showmem is set it also uses {@link #write} 
	 * to show the used memory before and after 
	 */
	public void freeMemory() {
		// Figures are logged in units of 1024 bytes; msg must be set when showmem is on.
		long freeMem, totMem;
		freeMem=Runtime.getRuntime().freeMemory();
		totMem=Runtime.getRuntime().totalMemory();
		if (showmem) write(msg.get("$MEMBEF") + ((totMem-freeMem)/1024) + " Ko");
		System.gc();

		freeMem=Runtime.getRuntime().freeMemory();
		totMem=Runtime.getRuntime().totalMemory();
		if (showmem) write(msg.get("$MEMAFT") + ((totMem-freeMem)/1024) + " Ko");
	}

	/**
	 * Formats slots 0-2 as translation, 3-5 as rotation and 6 as score, and needs setMessages to
	 * have been called.
	 */
	public String Transform2String(TabUtil transfo) {
               	return msg.get("$TRANSL") + " (" + transfo.getValue(0) + ", " 
               					 + transfo.getValue(1) + ", " 
               					 + transfo.getValue(2) + "), "+msg.get("$ROT")+" (" 
               					 + transfo.getValue(3) + ", " 
               					 + transfo.getValue(4) + ", " 
               					 + transfo.getValue(5) + "), "
               					 + msg.get("$SCORE")+" : " 
               					 + transfo.getValue(6) + "\n"; 
	}

	public void showTransform(int pos)
	{
               	write(msg.get("$TRANSF")+" "+msg.get("$POUR")+" "+pos+" : "+Transform2String(getTransform(pos)));
	}

        public void showPreali(int pos)
        {
                write(msg.get("$PREALI")+" "+msg.get("$POUR")+" "+pos+" : ("+transfaligndep[pos].getValue(0)+", "+transfaligndep[pos].getValue(1)+", "+transfaligndep[pos].getValue(2)+") ");
        }

        /**
         * Returns a Pixel3D containing the rounded coordinates of the gravity center 
         * <br>
 	 * of the given image <br>
          * 
         * @param img  the {@link RealImage3D} to process
         * @return  a {@link Pixel3D} describing the rounded coordinates of the gravity center of the image 
         */
        public static Pixel3D gravityCenter(RealImage3D img)
        {
                // Computes the mean of voxel coordinates weighted by voxel values. For an all-zero
                // image each quotient is 0/0 = NaN, which Math.round turns into 0, so the result
                // is (0,0,0).
                double sumx=0,sumy=0,sumz=0,sump=0;

                for(int k=0; k< img.getSizez(); k++)
                {
			for(int j=0; j< img.getSizey(); j++)
			{
				for(int i=0; i< img.getSizex(); i++)
				{
                                	float val;
					val = img.getPixel(i,j,k);
                                	sumx += i*val;
                                	sumy += j*val;
                                	sumz += k*val;
                                	sump += val;
				}
			}
                }

                sumx /= sump;
                sumy /= sump;
        	sumz /= sump;

                // The value slot of the returned pixel is 0; callers use only its coordinates.
                return new Pixel3D((int) Math.round(sumx), (int) Math.round(sumy), (int) Math.round(sumz),0);
        }


	/**
         * Returns a Pixel3D containing the rounded coordinates of the gravity center 
         * <br>
 	 * of the given image, restricted to an ellipsoid around the image center <br>
          * 
         * @param img  the {@link RealImage3D} to process
         * @param rayonmaxx the maximum radius on X
         * @param rayonmaxy the maximum radius on Y
         * @param rayonmaxz the maximum radius on Z
         * @return  a {@link Pixel3D} describing the rounded coordinates of the gravity center of the image 
         */
        public static Pixel3D gravityCenter(RealImage3D img, float rayonmaxx, float rayonmaxy, float rayonmaxz)
        {
        	// Only voxels inside the ellipsoid centered on the image center, with the given
        	// semi-axes, are weighted.
        	float centerx = img.getCenterX();
		float centery = img.getCenterY();
		float centerz = img.getCenterZ();

        	int sizex = img.getSizex();
		int sizey = img.getSizey();
		int sizez = img.getSizez();
                float dx, dy, dz;
                int i, j, k;
                double sumx=0,sumy=0,sumz=0,sump=0,d;
                
		for(k=0; k< sizez; k++)
		{
			dz = k - centerz;
			for(j=0; j< sizey; j++)
			{
				dy = j - centery;
				for(i=0; i< sizex; i++)
				{
					dx = i - centerx;
					// Normalized ellipsoid distance. A voxel at offset (6,0,4) with radii
					// (10,10,5) gives 0.36+0+0.64 = 1.0, so it lies on the border and the <= test
					// includes it.
					d=dx*dx/(rayonmaxx*rayonmaxx) +
					  dy*dy/(rayonmaxy*rayonmaxy) +
					  dz*dz/(rayonmaxz*rayonmaxz);
					d=Math.sqrt(d);
					if ( d <=1 )
                                	{
                                		float val ;
						val = img.getPixel(i,j,k);
                                		sumx += i*val;
                                		sumy += j*val;
                                		sumz += k*val;
                                		sump += val;
                                	}
				}
			}
		}	
                sumx /= sump;
                sumy /= sump;
                sumz /= sump;

                return new Pixel3D((int) Math.round(sumx), (int) Math.round(sumy), (int) Math.round(sumz),0);
        }


	/**
	 * compute the correlation as used to register cryoTEM images
	 *
	 * @param first the first image
	 * @param second the second image
	 * @return the correlation
	*/

	public static float correlation(RealImage3D first, RealImage3D second)
	{
		// Pearson correlation over the whole volume, in [-1,1]; sizes are read from first, so
		// second must be at least as large on each axis.
		double sum=0,sum2nd=0,p1,p2,avg1rst=0,avg2nd=0;
		double sum1rst=0;
		double val,sigma1rst,sigma2nd;
		int sizex = first.getSizex();
                int sizey = first.getSizey();
                int sizez = first.getSizez();
		int nb = sizex*sizey*sizez;

                for(int k=0; k< sizez; k++)
                {
			for(int j=0; j< sizey; j++)
			{
				for(int i=0; i< sizex; i++)
				{
					avg1rst=avg1rst+ first.getPixel(i,j,k);
					avg2nd=avg2nd+ second.getPixel(i,j,k);
				}
			}
		}

		avg1rst/=nb;
		avg2nd/=nb;
		sigma1rst = 0;
		sigma2nd = 0;

		for(int k=0; k< sizez; k++)
		{
			for(int j=0; j< sizey; j++)
			{
				for(int i=0; i< sizex; i++)
				{
					val = first.getPixel(i,j,k)-avg1rst;
					sigma1rst += val*val ;
					val = second.getPixel(i,j,k)-avg2nd;
					sigma2nd += val*val ;
				}
			}
		}

		// Dividing by sigma scales p1 and p2 by constants that the final sum /
		// sqrt(sum1rst*sum2nd) cancels, so the value equals the plain correlation of the centered
		// data. A constant image has sigma 0 and yields NaN.
		sigma1rst = Math.sqrt(sigma1rst/nb);
		sigma2nd = Math.sqrt(sigma2nd/nb);
		for(int k=0; k<sizez; k++)
		{
			for(int j=0; j<sizey; j++)
			{
				for(int i=0; i<sizex; i++)
				{
					p1=(first.getPixel(i,j,k)-avg1rst)/sigma1rst;
					p2=(second.getPixel(i,j,k)-avg2nd)/sigma2nd;
                                        sum2nd=sum2nd+p2*p2;
					sum1rst=sum1rst+p1*p1;
					sum = sum+p2*p1;
				}
			}
		}

		return (float) (sum / Math.sqrt(sum1rst*sum2nd));
	}

	/**
	 * compute the correlation as used to register cryoTEM images,
	 * restricted to an ellipsoid around the image center
	 *<br>
	 * one other solution is to use {@link #symetry}<br> 
	 *
	 * @param first the first image
	 * @param second the second image
	 * @param rayonmaxx the maximum radius on X
	 * @param rayonmaxy the maximum radius on Y
	 * @param rayonmaxz the maximum radius on Z
	 * @return the correlation
	*/

	public static float correlation(RealImage3D first, RealImage3D second, int rayonmaxx, int rayonmaxy, int rayonmaxz)
	{
		// Gives the same measure limited to the ellipsoid. Both passes test the same voxels, so
		// the means and sums cover exactly the nb voxels inside it.
		double sum=0,sum2nd=0,p1,p2,avg1rst=0,avg2nd=0;
		double sum1rst=0;
		double d;
		int sizex = first.getSizex();
                int sizey = first.getSizey();
                int sizez = first.getSizez();
		int nb=0;
		float dx, dy, dz;
		float centerx = first.getCenterX();
		float centery = first.getCenterY();
		float centerz = first.getCenterZ();

                for(int k=0; k< sizez; k++)
                {
			dz = k - centerz;
			for(int j=0; j< sizey; j++)
			{
				dy = j - centery;
				for(int i=0; i< sizex; i++)
				{
					dx = i - centerx;
					d=(dx*dx/(rayonmaxx*rayonmaxx)) +
					  (dy*dy/(rayonmaxy*rayonmaxy)) +
					  (dz*dz/(rayonmaxz*rayonmaxz));
					d=Math.sqrt(d);
					if (d<=1)
                                        {
                                                avg1rst=avg1rst + first.getPixel(i,j,k);
                                                avg2nd=avg2nd   + second.getPixel(i,j,k);
                                                nb++;
                                        }
                                }
                        }
                }

		// If the ellipsoid holds no voxel, nb is 0 and the result is NaN.
		avg1rst /= nb;
		avg2nd  /= nb;

                for(int k=0; k<sizez; k++)
                {
			dz = k - centerz;
			for(int j=0; j<sizey; j++)
			{
				dy = j-centery;
                        	for(int i=0; i<sizex; i++)
                        	{
					dx = i-centerx;
					d=(dx*dx/(rayonmaxx*rayonmaxx)) +
					  (dy*dy/(rayonmaxy*rayonmaxy)) +
					  (dz*dz/(rayonmaxz*rayonmaxz));
					d=Math.sqrt(d);
					if ( d <=1 )
                                	{
						p1=first.getPixel(i,j,k)-avg1rst;
						p2=second.getPixel(i,j,k)-avg2nd;
						sum2nd=sum2nd+p2*p2;
						sum1rst=sum1rst+p1*p1;
						sum = sum+p2*p1;
                                	}
                        	}
                        }
                }

		return (float) (sum / Math.sqrt(sum1rst*sum2nd));
	}

	/**
	 * compute the cross correlation as used to register cryoTEM images
	 *
	 * @param first the first image
	 * @param second the second image
	 * @return the cross correlation
	*/
        public static Pixel3D crosscorrelation(RealImage3D first, RealImage3D second) {
                // Delegates the cross-correlation peak search to FHTImage3D; transform3D and
                // pspcTransform add the returned coordinates to the second image's translation.
                return FHTImage3D.getMaxCorrelation(first,second);
        }

	/**
	 * compute the cross correlation as used to register cryoTEM images,
	 * searching the maximum within the given radii
	 *
	 * @param first the first image
	 * @param second the second image
	 * @param rmaxX the radius for the mask on X
	 * @param rmaxY the radius for the mask on Y
	 * @param rmaxZ the radius for the mask on Z
	 * @return the cross correlation
	*/
        public static Pixel3D crosscorrelation(RealImage3D first, RealImage3D second, int rmaxX, int rmaxY, int rmaxZ) {
                // Works the same way with the peak search limited by the given radii; the
                // alignment methods pass tmaxX, tmaxY and tmaxZ here.
                return FHTImage3D.getMaxCorrelation(first,second,rmaxX, rmaxY, rmaxZ);
        }

	/**
	 * Return the brightest {@link Pixel3D} (with relative coordinates)
	 * <br>
	 * within the given limited radius (ellipse) for the search
	 * 
	 * @param img the {@link RealImage3D} to treat
	 * @param rmaxX the radius for the mask on X
	 * @param rmaxY the radius for the mask on Y
	 * @param rmaxZ the radius for the mask on Z
	 * @return the brightest pixel
	*/
        public static Pixel3D getMaxPixel(RealImage3D img, int rmaxX, int rmaxY, int rmaxZ) {
                int dx,dy,dz;
                // The search starts from the value at the image center, stored with its absolute
                // coordinates. Those are returned if no voxel inside the ellipsoid is brighter,
                // while any brighter voxel is stored with wrapped, relative coordinates.
                Pixel3D max = new Pixel3D((int) img.getCenterX() ,(int) img.getCenterY(), (int) img.getCenterZ(), img.getPixel((int) img.getCenterX(), (int) img.getCenterY(), (int) img.getCenterZ()));
                for(int k=0; k< img.getSizez(); k++)
                {
			// works as the FHT is symetric to (0,0,0) as center
			dz = (k>=img.getSizez()-(int) img.getCenterZ()?k-img.getSizez():k);
                	for(int j=0; j< img.getSizey(); j++)
                	{
				dy = (j>=img.getSizey()-(int) img.getCenterY()?j-img.getSizey():j);
                        	for(int i=0; i< img.getSizex(); i++)
                        	{
                        		dx = (i>=img.getSizex()-(int) img.getCenterX()?i-img.getSizex():i);
					        // Casting to double before dividing keeps integer division out of the
					        // ellipsoid test.
					        double d=(double) dx*dx/(rmaxX*rmaxX) + (double) dy*dy/(rmaxY*rmaxY) + (double) dz*dz/(rmaxZ*rmaxZ);
                        		d=Math.sqrt(d);
                        		if ( d <=1 ){
						double val = img.getPixel(i,j,k);
                                                // The strict comparison keeps the first brightest
                                                // voxel in scan order when values tie.
                                                if ( val > max.getValue() ) {
							max.setPixel(dx,dy,dz,val);
						}
                        		}
				}
			}
		}
		return max;
        }


	/**
	 * Transforms both images by their current tables and projects them with project(3). The second
	 * projection is turned by each trial angle, given as the sixth transform parameter, and scored
	 * in a flat ellipse with Z semi-axis 1. Returns the angle with the highest score, or 0 if no
	 * trial beats -1, so NaN scores never win.
	 */
	public float rotate2D(int first,int second, float range, float minimumincrement)
	{
        	RealImage3D proj1 = getImage(first).applyTransform(new GeomTransform3D(getTransform(first))).project(3);
		RealImage3D proj2 = getImage(second).applyTransform(new GeomTransform3D(getTransform(second))).project(3);
        	float maxcorr=-1, varmaxcorr=0;
		// correlation zone reduced by the translations of both images
	
        	int rmaxtmpx = Math.round(Math.min(getRmaxX(first)-(getTransform(first).getValue(0) + getTransform(second).getValue(0)), 
						     getRmaxX(second)-(getTransform(first).getValue(0) + getTransform(second).getValue(0))
					  ));
        	int rmaxtmpy = Math.round(Math.min(getRmaxY(first)-(getTransform(first).getValue(1) + getTransform(second).getValue(1)),
                                                getRmaxY(second)-(getTransform(first).getValue(1) + getTransform(second).getValue(1))
                                          ));
		// Trial angles run from -range to +range by the step, e.g. 21 trials for range 10 and step
		// 1. Float accumulation can make the last trial fall short of +range.
		for(float i=-range; i<=range; i+=minimumincrement) {
			RealImage3D tmp = proj2.applyTransform(new GeomTransform3D(0,0,0,0,0,i));
			float corr = correlation(proj1,tmp,rmaxtmpx,rmaxtmpy,1);
			if ( maxcorr < corr ) {
				maxcorr=corr;
				varmaxcorr=i;
			}
		}
		return varmaxcorr;
	}


	/**
	 * Runs a two-stage rotation search for second against first. First a coarse in-plane search
	 * with ten times the increment is added to slot 5 of second's table. Then rotation3D searches
	 * over range/10 around that start with the fine increment. Slots 3-6 of the stored table are
	 * rewritten in place, and that same table is returned.
	 */
	public TabUtil rotate(int first,int second, float range, float minimumincrement) {

		// The zone radii depend only on slots 0-2, which this method does not change, so computing
		// them before the rotation search gives the same values.
		int rmaxtmpx = Math.round(Math.min(getRmaxX(first)-(getTransform(first).getValue(0) + getTransform(second).getValue(0)), 
						     getRmaxX(second)-(getTransform(first).getValue(0) + getTransform(second).getValue(0))
					  ));
        	int rmaxtmpy = Math.round(Math.min(getRmaxY(first)-(getTransform(first).getValue(1) + getTransform(second).getValue(1)),
                                                getRmaxY(second)-(getTransform(first).getValue(1) + getTransform(second).getValue(1))
                                          ));

        	int rmaxtmpz = Math.round(Math.min(getRmaxZ(first)-(getTransform(first).getValue(2) + getTransform(second).getValue(2)),
                                                getRmaxZ(second)-(getTransform(first).getValue(2) + getTransform(second).getValue(2))
                                          ));
		
		float varmaxcorr=rotate2D(first,second, range, minimumincrement*10);
		// rotation3D reads its start angles from second's table, so this addition has to come
		// first.
		getTransform(second).addValue(5, varmaxcorr);

		TabUtil rot = rotation3D(first, second, minimumincrement, range/10f, rmaxtmpx, rmaxtmpy, rmaxtmpz );
		getTransform(second).putValue(3, rot.getValue(0));
		getTransform(second).putValue(4, rot.getValue(1));
		getTransform(second).putValue(5, rot.getValue(2));
		getTransform(second).putValue(6, rot.getValue(3));

		return getTransform(second);
	}

	/**
	 * Aligns every image except image 0 to image 0 by rotation only; since rotate returns the
	 * stored table, setTransform copies it onto itself.
	 */
	public void rotateAll(float range, float minimumincrement) {
		for(int i=1; i<nb_ima; i++)
		{
			setTransform(i,rotate(0,i,range,minimumincrement));
			showTransform(i);
		}
	}

	/**
	 * compute the best angle between first and second
	 *<br>
	 * go thru minimisation instead of exhaustive search
	 *@param first the first image
	 *@param second the second image
	 *@param increment the minimum increment for the rotation following a minimisation technique
	 *@param variationmax the maximum angle returned
	 *@param rayonmaxx maximum radius on X
	 *@param rayonmaxy maximum radius on Y
	 *@param rayonmaxz maximum radius on Z
	 *@return a TabUtil with (x,y,z)rotations and score
	 */
	public TabUtil rotation3D(int first,int second, float increment, float variationmax, int rayonmaxx, int rayonmaxy, int rayonmaxz){

		// Pattern search on an integer grid with step size increment. Starting from second's
		// stored rotation, each pass scores the 27 points of a 3x3x3 cube with half-width inctmp
		// steps per axis and moves to the best; an axis whose coordinate did not move has its step
		// halved, down to 1. Example: variationmax 1 and increment 0.1 give round(10)/2 = 5 steps,
		// so the first trials reach ±0.5 around the start.
		TabUtil result = new TabUtil(4);
		// Scores are cached per angle triple so points shared by successive cubes are not
		// recomputed; a NaN answer from getCorr4Angle is taken as not yet computed.
		StockAngle stock = new StockAngle();
                GeomTransform3D[] transf= new GeomTransform3D[2];
                transf[0]=new GeomTransform3D(getTransform(first)); 
                transf[1]=new GeomTransform3D(getTransform(second));
		float maxcorr = coeff4anglemf(getImage(first),getImage(second),transf,rayonmaxx,rayonmaxy,rayonmaxz);
		result.putValue(0,getTransform(second).getValue(3));
                result.putValue(1,getTransform(second).getValue(4));
                result.putValue(2,getTransform(second).getValue(5));
		result.putValue(3,maxcorr);
		stock.addAngle(getTransform(second).getValue(3),getTransform(second).getValue(4),getTransform(second).getValue(5),maxcorr);
		// An exact score of 1 means a perfect match, so no search is run.
		if ( maxcorr==1) return result; // be happy with that result
		boolean fini=false;
		int inctmpx = Math.max(1, Math.round(variationmax/increment)/2);
		int inctmpy = inctmpx;
		int inctmpz = inctmpx;
		// Start angles are snapped to the grid, e.g. 0.34 with increment 0.1 becomes step 3, i.e.
		// 0.3.
		int rotx = Math.round(getTransform(second).getValue(3) / increment);
		int roty = Math.round(getTransform(second).getValue(4) / increment);
		int rotz = Math.round(getTransform(second).getValue(5) / increment);
		while ( !fini ) {
			int rotxtmp=rotx;
			int rotytmp=roty;
			int rotztmp=rotz;
			float rx,ry,rz,corr;
			for(int i=-inctmpx;i<= inctmpx;i+=inctmpx){
				for(int j=-inctmpy;j<= inctmpy;j+=inctmpy){
					for(int k=-inctmpz;k<= inctmpz;k+=inctmpz){
						rx=(rotx+i) * increment;
						ry=(roty+j) * increment;
						rz=(rotz+k) * increment;
						corr=stock.getCorr4Angle(rx,ry,rz);
						if( Float.isNaN(corr) ){
							// Only second's transform changes per trial: transf[0] keeps first's
							// stored transform, and second keeps its stored translation.
							transf[1].reset();
							transf[1].setTransform(getTransform(second).getValue(0),getTransform(second).getValue(1),getTransform(second).getValue(2),rx,ry,rz);
							corr = coeff4anglemf(getImage(first),getImage(second),transf,rayonmaxx,rayonmaxy,rayonmaxz);
							stock.addAngle(rx,ry,rz,corr);
						}
								
						// The strict comparison keeps the current point on ties, which lets the
						// step shrink.
						if ( corr > maxcorr) {
				                        maxcorr = corr;
                        				rotxtmp = rotx+i;
                        				rotytmp = roty+j;
							rotztmp = rotz+k;
						}
					}
				}
			}
			// Once every step is 1, the pass just run is the last one even if it moved the best
			// point; that move is still applied below.
			if ( inctmpx <=1 && inctmpy <= 1  && inctmpz <= 1) {
				fini = true;
			}else {
				// Halving only the axes where the best point stayed keeps large steps along axes
				// that are still moving.
				if ( rotx == rotxtmp ){
					inctmpx/=2;
					if ( inctmpx == 0 ) inctmpx=1;
				}
				if ( roty == rotytmp ){
					inctmpy/=2;
					if ( inctmpy == 0 ) inctmpy=1;
				}
				if ( rotz == rotztmp ){
					inctmpz/=2;
					if ( inctmpz == 0 ) inctmpz=1;
				}
			}
			rotx=rotxtmp;
			roty=rotytmp;
			rotz=rotztmp;
		}
		// Angles are returned as grid index times increment, in the same units as the stored
		// table.
		result.putValue(0,rotx*increment);
		result.putValue(1,roty*increment);
		result.putValue(2,rotz*increment);
		result.putValue(3,maxcorr);
		return result;
	}


	/**
	 * compute the correlation as used to register cryoTEM images,
	 * including each of the two image being transformed (3D rotation certainly)
	 * for data inside an ellipsoid (3D)
	 *
	 * @param first the first image
	 * @param second the second image
	 * @return the correlation
	*/

	public static float coeff4anglemf(RealImage3D first,RealImage3D second,GeomTransform3D[] transf, int rayonmaxx, int rayonmaxy, int rayonmaxz)
	{
		double avg1rst, avg2nd;
		double d;
        	int sizex = first.getSizex();
                int sizey = first.getSizey();
                int sizez = first.getSizez();
		float centerx = first.getCenterX();
		float centery = first.getCenterY();
		float centerz = first.getCenterZ();
		float dx,dy,dz;
		int i,j,k;
		double nb;

		// The inverses are put in a copy of transf, so the caller's array keeps its transforms.
		// Identity transforms are left as they are.
		transf=transf.clone();
		// The inverses are passed to getPixelTransformedI for each voxel of the output grid;
		// identity transforms need no inversion, so they are skipped.
		if (!transf[0].isIdentity()) transf[0]=transf[0].invert();
		if (!transf[1].isIdentity()) transf[1]=transf[1].invert();

		// The two passes here compute both means inside the ellipsoid and the first image's
		// squared deviations; corr4Anglemf runs the third pass for the second image and the cross
		// term. An empty ellipsoid leaves nb at 0 and gives NaN.
		double sum1rst=0;
                avg1rst=0;
                avg2nd=0;
                nb=0;	
		
		for(k=0; k<sizez; k++)
		{
			dz = k-centerz;
			for(j=0; j<sizey; j++)
			{
				dy = j-centery;
				for(i=0; i<sizex; i++)
				{
					dx = i-centerx; 
					d=(dx*dx/(rayonmaxx*rayonmaxx)) +
					  (dy*dy/(rayonmaxy*rayonmaxy)) +
					  (dz*dz/(rayonmaxz*rayonmaxz));
					d=Math.sqrt(d);
					if (d<=1)
					{
						avg1rst=avg1rst + first.getPixelTransformedI(i,j,k,transf[0]);
						avg2nd=avg2nd + second.getPixelTransformedI(i,j,k,transf[1]);
						nb++;
					}
				}
			}
		}

		avg1rst /= nb;
		avg2nd /= nb;

		for(k=0; k<sizez; k++)
		{
			dz = k-centerz;
			for(j=0; j<sizey; j++)
			{
				dy = j-centery;
				for(i=0; i<sizex; i++)
				{
					dx = i-centerx;
					d=(dx*dx/(rayonmaxx*rayonmaxx)) +
					  (dy*dy/(rayonmaxy*rayonmaxy)) +
					  (dz*dz/(rayonmaxz*rayonmaxz));
					d=Math.sqrt(d);
					if (d<=1)
					{
						double val = first.getPixelTransformedI(i,j,k,transf[0])-avg1rst;
						sum1rst += val*val;
					}
				}
			}
		}

		return corr4Anglemf(first,second,transf,avg1rst,avg2nd,sum1rst,rayonmaxx,rayonmaxy,rayonmaxz);
	}
        
        /**
         * Needs the already inverted transforms plus the first image's mean and squared deviation
         * from coeff4anglemf; it returns the Pearson correlation of the two transformed images
         * over the ellipsoid.
         */
        private static float corr4Anglemf(RealImage3D first,RealImage3D second, GeomTransform3D[] transf, double avg1rst, double avg2nd, double sum1rst, int rayonmaxx, int rayonmaxy, int rayonmaxz)
        {
                double sum=0,sum2nd=0,p2;
                double d;
        	float centerx = first.getCenterX();
		float centery = first.getCenterY();
		float centerz = first.getCenterZ();
        	float dx,dy,dz;
        	int sizex = first.getSizex();
		int sizey = first.getSizey();
		int sizez = first.getSizez();
        	int i,j,k;
                
		for(k=0; k<sizez; k++)
		{
			dz = k-centerz;
			for(j=0; j<sizey; j++)
			{
				dy = j-centery;
				for(i=0; i<sizex; i++)
				{
					dx = i-centerx;
					d=(dx*dx/(rayonmaxx*rayonmaxx)) +
					  (dy*dy/(rayonmaxy*rayonmaxy)) +
					  (dz*dz/(rayonmaxz*rayonmaxz));
					d=Math.sqrt(d);
					if ( d <=1 )
					{
						float value = second.getPixelTransformedI(i,j,k,transf[1]);
						p2=value-avg2nd;
						sum2nd=sum2nd+p2*p2;
						sum = sum+p2*(first.getPixelTransformedI(i,j,k,transf[0])-avg1rst);
					}
				}
			}
		}

		return (float) (sum / Math.sqrt(sum1rst*sum2nd));
	}


	/**
	 * transform using a 3D minimization
	 *<br>
	 * using translations and rotations as given in the following class<br>
	 *<br>
	 * TabUtil Transformation 3D with 7 elements<br>
	 * translation X<br>
         * translation Y<br>
         * translation Z<br>
         * rotation 3D on X<br>
         * rotation 3D on Y<br>
         * rotation 3D on Z<br>
         * ccf (max==1 if known)<br>
	 *
	 * @param reference the number of the first image (the one to be kept in place)
	 * @param testee the second image to transform with respect to the first image
	 * @param range the maximum angle to consider
	 * @param increment the minimum increment to stop the search 
	 * @return the corresponding TabUtil filled with the 7 coefficients for translations, rotation and correlation factor
	*/
	public TabUtil transform3D(int reference,int testee,float range, float increment)
	{
		float ccf;
		// NaN differs from every value, so the loop below runs at least once.
		float txsave = Float.NaN, tysave = Float.NaN, tzsave = Float.NaN;

		// point out of loop in order to avoid usefull recalculations
		RealImage3D img1 = getImage(reference).applyTransform(new GeomTransform3D(getTransform(reference))).getPow2Img();
		GeomTransform3D trtmp;
                // Alternates rotation and translation until a pass leaves the translation
                // unchanged. rotate() rewrites slots 3-6, then the cross-correlation peak proposes
                // a shift that is kept only if it raises the score in slot 6. A rejected shift
                // leaves slots 0-2 equal to the saved values, which ends the loop.
                while ( txsave != getTransform(testee).getValue(0) ||
                        tysave != getTransform(testee).getValue(1) ||
                        tzsave != getTransform(testee).getValue(2) ) {
                        // calculate rotations
                        setTransform(testee, rotate(reference,testee,range,increment) );
                        // calculate translations
			txsave=getTransform(testee).getValue(0);
			tysave=getTransform(testee).getValue(1);
			tzsave=getTransform(testee).getValue(2);

			// The peak search is limited by tmaxX, tmaxY and tmaxZ, which bounds the shift added
			// in one pass.
			Pixel3D transl = crosscorrelation(img1, getImage(testee).applyTransform(new GeomTransform3D(getTransform(testee))).getPow2Img(), tmaxX, tmaxY, tmaxZ );

        		int rmaxtmpx = Math.round(Math.min(getRmaxX(reference)-(getTransform(reference).getValue(0) + getTransform(testee).getValue(0)), 
						     getRmaxX(testee)-(getTransform(reference).getValue(0) + getTransform(testee).getValue(0))
					  ));
                        int rmaxtmpy = Math.round(Math.min(getRmaxY(reference)-(getTransform(reference).getValue(1) + getTransform(testee).getValue(1)),
                                                getRmaxY(testee)-(getTransform(reference).getValue(1) + getTransform(testee).getValue(1))
                                          ));

                        int rmaxtmpz = Math.round(Math.min(getRmaxZ(reference)-(getTransform(reference).getValue(2) + getTransform(testee).getValue(2)),
                                                getRmaxZ(testee)-(getTransform(reference).getValue(2) + getTransform(testee).getValue(2))
                                          ));

                        trtmp = new GeomTransform3D(getTransform(testee).getValue(0)+transl.getX(),
                                        getTransform(testee).getValue(1)+transl.getY(), 
                                        getTransform(testee).getValue(2)+transl.getZ(),
                                        getTransform(testee).getValue(3),
                                        getTransform(testee).getValue(4),
                                        getTransform(testee).getValue(5) );
                        ccf = correlation(getImage(reference).applyTransform(new GeomTransform3D(getTransform(reference))),
                                                  getImage(testee).applyTransform(trtmp),
                                                  rmaxtmpx, rmaxtmpy, rmaxtmpz
                                         );
                        // The score just set by rotate() is the bar to beat, so a shift that
                        // lowers the correlation is discarded.
                        if ( ccf >  getTransform(testee).getValue(6) ) {
                                getTransform(testee).putValue(0,getTransform(testee).getValue(0)+transl.getX());
                                getTransform(testee).putValue(1,getTransform(testee).getValue(1)+transl.getY());
				getTransform(testee).putValue(2,getTransform(testee).getValue(2)+transl.getZ());
				getTransform(testee).putValue(6,ccf);
                        }
                }
		return getTransform(testee);
	}


	/**
	 * create a radially symetric image by averaging the given RealImage3D 
	 * over each distance to its center
	 * 
	 * @param img the {@link RealImage3D} to process
	 * @return a new radially symetric {@link RealImage3D}
	 * 
	*/
	public static RealImage3D symetry(RealImage3D img)
	{
		float dist;

		float centerx = img.getCenterX();
                float centery = img.getCenterY();
		float centerz = img.getCenterZ();

		int sizex = img.getSizex();
                int sizey = img.getSizey();
                int sizez = img.getSizez();

		float dx, dy, dz;
		int i, j, k, rmax;

		// Bins are indexed by the rounded distance to the center and sized by the largest
		// dimension; for 64³ with center 32 the farthest corner lies at sqrt(3*32²) ≈ 55.4, i.e.
		// bin 55.
		rmax=sizex;
		if (rmax<sizey) rmax=sizey;
		if (rmax<sizez) rmax=sizez;

		double[] valeur = new double[rmax];
		int[] nb = new int[rmax];

		for(k=0; k<sizez; k++)
		{
			dz = k-centerz;
			for(j=0; j<sizey; j++)
			{
				dy = j-centery;
				for(i=0; i<sizex; i++)
				{
					dx = i-centerx;
					dist = (dx*dx)+(dy*dy)+(dz*dz);
                                	int d=(int) Math.round(Math.sqrt(dist));
                                	valeur[d]+=img.getPixel(i,j,k);
                                	nb[d]++;
				}
			}
		}

		RealImage3D result = new RealImage3D(sizex,sizey,sizez);

		for(k=0; k<sizez; k++)
		{
			dz = k-centerz;
			for(j=0; j<sizey; j++)
			{
				dy = j-centery;
				for(i=0; i<sizex; i++)
				{
					dx = i-centerx;
                                	dist = (dx*dx)+(dy*dy)+(dz*dz);
                                	int d=(int) Math.round(Math.sqrt(dist));
                                	// Each voxel's bin was filled in the first pass, so nb[d] is
                                	// at least 1 here.
                                	result.putPixel(i,j,k,(float) valeur[d]/nb[d]);
				}
			}
		}

		return result;
	}

	/**
	 * Prealigns all images, keeps the shifts in transfaligndep and returns them; all images are
	 * first marked active. With xcorr, each image is shifted by its cross-correlation peak against
	 * the average of all images. Otherwise, each is shifted from its ellipsoidal gravity center to
	 * the mean of those centers. The images are moved in place by autoApplyTransform.
	 */
	public TabUtil[] center(boolean xcorr)
	{
		activateAverageAll();
		if (xcorr)
		{
			// The reference is computed once, before any image moves, so every image is matched
			// against the same unshifted average.
			RealImage3D ref = average().getPow2Img();
			for(int i=0;i<nb_ima;i++)
			{
				// ce n'est pas la 1ere image !!!
				Pixel3D tr = crosscorrelation(ref, getImage(i).getPow2Img(), rmaxx[i], rmaxy[i], rmaxz[i]);
				transfaligndep[i].putValue(0,tr.getX());
				transfaligndep[i].putValue(1,tr.getY());
				transfaligndep[i].putValue(2,tr.getZ());
				getImage(i).autoApplyTransform(new GeomTransform3D(transfaligndep[i]));
				write(msg.get("$PREALI")+"xcorr"+msg.get("$POUR")+msg.get("$IMG")+i+" : ("+tr.getX()+", "+tr.getY()+", "+tr.getZ()+") ");
			}
		}
		else
		{
			Pixel3D[] pixs = new Pixel3D[nb_ima];
			Pixel3D ref = new Pixel3D(0,0,0,0);
                	int i,tx,ty,tz;
                	for(i=0;i<nb_ima;i++)
                	{
                        	pixs[i]=gravityCenter(getImage(i),rmaxx[i],rmaxy[i],rmaxz[i]);
                        	// Pixel3D serves here as an integer accumulator for the sum of the
                        	// centers.
                        	ref.setPixel(ref.getX()+pixs[i].getX(),ref.getY()+pixs[i].getY(),ref.getZ()+pixs[i].getZ(),0);
                	}
                	// Integer division truncates: X centers 30, 31 and 33 sum to 94, giving 31 and
                	// shifts of 1, 0 and -2.
                	ref.setPixel(ref.getX()/nb_ima,ref.getY()/nb_ima,ref.getZ()/nb_ima,0);
                
                	for(i=0;i<nb_ima;i++)
                	{
                        	tx=ref.getX()-pixs[i].getX();
                        	ty=ref.getY()-pixs[i].getY();
                        	tz=ref.getZ()-pixs[i].getZ();
                        	transfaligndep[i].putValue(0,tx);
				transfaligndep[i].putValue(1,ty);
				transfaligndep[i].putValue(2,tz);
				getImage(i).autoApplyTransform(new GeomTransform3D(transfaligndep[i]));
				write(msg.get("$PREALI")+msg.get("$POUR")+msg.get("$IMG")+i+" : ("+tx+", "+ty+", "+tz+") ");
                	}
		}
		
		return transfaligndep;
		
	}

	/**
	 * Aligns each image from 1 on to image 0, then runs refinement with a tenth of the range. All
	 * images start inactive, so only images whose alignment score comes out positive count in
	 * later averages, and image 0 stays inactive until refinement.
	 */
	public TabUtil[] doReferenceAlignment(int nbrefcycle, float range, float minimumincrement)
	{
		incmin=minimumincrement;
		write("RA");
		desactivateAverageAll();
		for(int i=1;i<nb_ima;i++)
		{
			write(msg.get("$START")+msg.get("$PROC")+msg.get("$IMG")+i);
                       	transform3D(0,i,range,minimumincrement);
                       	showTransform(i);
			freeMemory();
        	}

		return refinment(nbrefcycle,range/10f, minimumincrement);	
	}

	/**
	 * Only image 0 starts active, so the first average is image 0 under its table. Each following
	 * image is aligned to the current average as reference -1, and the average is then rebuilt, so
	 * an image with a positive score joins it.
	 */
	public TabUtil[] doRFA(int nbrefcycle, float range, float minimumincrement)
	{
		incmin=minimumincrement;
		write("RFA");
		desactivateAverageAll();
		activateAverage(0);
		average();
		for(int i=1;i<nb_ima;i++)
		{
			write(msg.get("$START")+msg.get("$PROC")+msg.get("$IMG")+i);
			transform3D(-1,i,range,minimumincrement);
			showTransform(i);
			average();
			freeMemory();
		}
				
		return refinment(nbrefcycle,range/10f, minimumincrement);	
	}

	/**
	 * Builds a first average with the pairwise pyramid and stores it in moyenne1, then aligns
	 * every image to it, image 0 included, and refines. The average is not rebuilt between images
	 * in this loop.
	 */
	public TabUtil[] doPSPC(int nbrefcycle, float range, float minimumincrement)
	{
		incmin=minimumincrement;
		write("PSPC");
		desactivateAverageAll();
		moyenne1=doPSPCPyramide(range, minimumincrement);
		freeMemory();
		if (debug) new ImagePlus("pspc moyenne pyramide",moyenne1.getStack()).show();
		for(int i=0;i<nb_ima;i++)
		{
			write(msg.get("$START")+msg.get("$PROC")+msg.get("$IMG")+i);
			transform3D(-1,i,range,minimumincrement);
			showTransform(i);
			freeMemory();
		}
				
		return refinment(nbrefcycle,range/10f, minimumincrement);	
	}

	private RealImage3D doPSPCPyramide2(float range, float minimumincrement)
	{
		TabUtil working = new TabUtil(nb_ima);
		int i;
		for(i=0;i<nb_ima;i++)
		{
			working.putValue(i,i);
			geos[i]=new GeomTransform3D(transfos[i]);
		}
		working.melange();
		int inc,p2nbima;
		p2nbima=1;
		//calcul du 2^n.     
		for(p2nbima=1;p2nbima<=nb_ima;p2nbima*=2);
		//pour etre sur de ne pas avoir plus d'images que disponibles.
		p2nbima/=2;
		String tmps=msg.get("$PSPCPYR")+p2nbima+msg.get("$IMGS")+" (";
		for(i=0;i<p2nbima;i++) tmps=tmps+(int) working.getValue(i)+"/";
		write(tmps+")");
		for(inc=2; inc<=p2nbima ; inc*=2)
		{
			for(i=0;i<p2nbima;i+=inc)
			{
				for(int vide=0 ; vide<p2nbima;vide++)
				{
					transfos[(int) working.getValue(vide)].putValue(6,-1);
					if (debug) IJ.write("vide "+working.getValue(vide));
				}
				for(int j=0 ; j<inc/2 ;j++)
				{
					transfos[(int) working.getValue(i+j)].putValue(6,1);
					if (debug) IJ.write("utilise moy1 "+working.getValue(i+j));
				}
				average(-1);
				if (debug) new ImagePlus("moy1 inc="+inc+" i="+i,moyenne1.getStack()).show();
				for(int vide=0 ; vide<p2nbima;vide++) 
				{
					transfos[(int) working.getValue(vide)].putValue(6,-1);
					if (debug) IJ.write("vide "+working.getValue(vide));
				}
				for(int j=inc/2 ; j<inc ;j++)
				{
					transfos[(int) working.getValue(i+j)].putValue(6,1);
					if (debug) IJ.write("utilise moy2 "+working.getValue(i+j));
				}
				average(-2);
				if (debug) new ImagePlus("moy2 inc="+inc+" i="+i,moyenne2.getStack()).show();
				for(int vide=0 ; vide<p2nbima;vide++) 
				{
					transfos[(int) working.getValue(vide)].putValue(6,-1);
					if (debug) IJ.write("vide "+vide);
				}
				TabUtil tmp = transform3D(-1,-2,range,minimumincrement);
				for(int j=inc/2 ; j<inc ;j++)
				{
					geos[(int) working.getValue(i+j)].addTransform(tmp);
					if (debug) IJ.write("met a jour "+(i+j));
				}
			}	
		}
		for(i=0;i<p2nbima;i++) transfos[(int) working.getValue(i)].putValue(6,1);
		return average();
	}

	/**
	 * Builds a reference by pairwise merging. After working.melange(), the largest power of two
	 * not above the image count is used. At each level with group size inc, the average of each
	 * group's second half is aligned to the average of its first half by pspcTransform, and the
	 * result is combined into the second half's working transforms. Only local copies change, so
	 * transfos stays as it was, and images beyond the power of two are not used.
	 */
	private RealImage3D doPSPCPyramide(float range, float minimumincrement)
	{
		TabUtil working = new TabUtil(nb_ima);
		int i,inc,p2nbima;
		for(i=0;i<nb_ima;i++) working.putValue(i,i);
		working.melange();
		// Yields the largest power of two not above nb_ima: for 5 images the loop stops at 8 and
		// halving gives 4, and for 4 images it also gives 4.
		p2nbima=1;
		//calcul du 2^n.     
		for(p2nbima=1;p2nbima<=nb_ima;p2nbima*=2);
		//pour etre sur de ne pas avoir plus d'images que disponibles.
		p2nbima/=2;
		String tmps=msg.get("$PSPCPYR")+p2nbima+msg.get("$IMGS")+" (";
		for(i=0;i<p2nbima;i++) tmps=tmps+(int) working.getValue(i)+"/";
		write(tmps+")");
		GeomTransform3D[] trf = new GeomTransform3D[p2nbima];
		RealImage3D[] imgpyr = new RealImage3D[p2nbima];
		// Inclusion flags for the static average: 1 includes that pyramid image and -1 leaves it
		// out.
		int[] used = new int[p2nbima];
		RealImage3D moy1=null;
		RealImage3D moy2=null;
		for(i=0;i<p2nbima;i++)
                {
                        trf[i]=new GeomTransform3D(transfos[(int) working.getValue(i)]);
                        imgpyr[i]=images[(int) working.getValue(i)];
                }
		// Example with 4 images: at inc=2, image 1 is aligned to 0 and 3 to 2; at inc=4, the
		// average of 2 and 3 is aligned to the average of 0 and 1, and both 2 and 3 get that
		// transform on top of their own.
		for(inc=2; inc<=p2nbima ; inc*=2)
		{
			for(i=0;i<p2nbima;i+=inc)
			{
				for(int vide=0 ; vide<p2nbima;vide++) 
				{
					used[vide]=-1;
					if (debug) IJ.write("vide "+vide);
				}
				for(int j=0 ; j<inc/2 ;j++)
				{
					used[i+j]=1;
					if (debug) IJ.write("utilise moy1 "+(i+j));
				}
				moy1=average(imgpyr, trf, used, moy1);
				if (debug) new ImagePlus("moy1 inc="+inc+" i="+i,moy1.getStack()).show();
				for(int vide=0 ; vide<p2nbima;vide++) 
				{
					used[vide]=-1;
					if (debug) IJ.write("vide "+vide);
				}
				for(int j=inc/2 ; j<inc ;j++)
				{
					used[i+j]=1;
					if (debug) IJ.write("utilise moy2 "+(i+j));
				}
				moy2=average(imgpyr, trf, used, moy2);
				if (debug) new ImagePlus("moy2 inc="+inc+" i="+i,moy2.getStack()).show();
				for(int vide=0 ; vide<p2nbima;vide++) 
				{
					used[vide]=-1;
					if (debug) IJ.write("vide "+vide);
				}
				TabUtil tmp = pspcTransform(moy1, moy2, range, minimumincrement);
				for(int j=inc/2 ; j<inc ;j++)
				{
					// The group transform is combined with the image's accumulated one, so each
					// image carries every transform found for it at lower levels.
					trf[i+j]=new GeomTransform3D(tmp).addTransform(trf[i+j]);
					if (debug) IJ.write("met a jour "+(i+j));
				}
			}	
		}
		for(i=0;i<p2nbima;i++) used[i]=1;
		// Takes the final average over all pyramid images with their accumulated transforms.
		return average(imgpyr, trf, used, moy1);
	}


	/**
	 * Runs the same rotation and translation alternation as transform3D, but between two given
	 * volumes and starting from a fresh TabUtil(7). The result is a new table, and the stored
	 * tables are not touched. Zone radii are half of first's size minus the rounded absolute
	 * translation, e.g. 32 - round(3.6) = 28.
	 */
	public TabUtil pspcTransform(RealImage3D first, RealImage3D second, float range, float increment)
	{
		int rmaxtmpx,rmaxtmpy,rmaxtmpz;
		TabUtil tr;
		float ccf;
		float txsave = Float.NaN, tysave = Float.NaN, tzsave = Float.NaN;

		int szx = first.getSizex()/2;
                int szy = first.getSizey()/2;
                int szz = first.getSizez()/2;

		// point out of loop in order to avoid usefull recalculations
		RealImage3D img1 = first.getPow2Img();
		GeomTransform3D trtmp;
                tr = new TabUtil(7);
                while ( 
			 txsave != tr.getValue(0) ||
                         tysave != tr.getValue(1) ||
                         tzsave != tr.getValue(2) 
		) {
                        // calculate rotations
                        tr=pspcRotate(first, second, tr, range, increment );
                        // calculate translations
			txsave = tr.getValue(0);
			tysave = tr.getValue(1);
			tzsave = tr.getValue(2);

			Pixel3D transl = crosscorrelation(img1, second.applyTransform(new GeomTransform3D(tr)).getPow2Img(), tmaxX, tmaxY, tmaxZ );

        		rmaxtmpx = szx - Math.round(Math.abs(txsave));
			rmaxtmpy = szy - Math.round(Math.abs(tysave));
			rmaxtmpz = szz - Math.round(Math.abs(tzsave));

                        trtmp=new GeomTransform3D(tr.getValue(0)+transl.getX(),
                                        tr.getValue(1)+transl.getY(), 
                                        tr.getValue(2)+transl.getZ(),
                                        tr.getValue(3),
                                        tr.getValue(4),
                                        tr.getValue(5) );
                        ccf = correlation(first, second.applyTransform(trtmp), rmaxtmpx, rmaxtmpy, rmaxtmpz);
			if (debug) IJ.write("apres translation ccf="+ccf+", avant="+tr.getValue(6));
                        if ( ccf >  tr.getValue(6) ) {
                                tr.putValue(0,tr.getValue(0)+transl.getX());
                                tr.putValue(1,tr.getValue(1)+transl.getY());
				tr.putValue(2,tr.getValue(2)+transl.getZ());
				tr.putValue(6,ccf);
                        }
                }
		return tr;
	}
        
        /**
         * Searches only the in-plane angle, on projections with steps of ten times the increment,
         * and adds the best angle to slot 5 of a copy of transf. Slot 6 keeps its old score, so in
         * pspcTransform a shift must beat the score of the previous pass.
         */
        public TabUtil pspcRotate(RealImage3D first,RealImage3D second, TabUtil transf, float range, float increment) {
        	TabUtil result = new TabUtil(7);
		for(int i=0;i<7;i++) result.putValue(i,transf.getValue(i)); // obligatoire sinon transf est modifie
		RealImage3D proj1 = first.project(3);
		RealImage3D proj2 = second.applyTransform(new GeomTransform3D(transf)).project(3);
                float maxcorr=-1, varmaxcorr=0;
		int szx = first.getSizex();
                int szy = first.getSizey();
		float t1x=transf.getValue(0);
		float t1y=transf.getValue(1);

                int rmaxtmpx = szx/2 - Math.round(Math.abs(t1x));
                int rmaxtmpy = szy/2 - Math.round(Math.abs(t1y));

		for(float i=-range; i<=range; i+=increment*10) {
			RealImage3D tmp = proj2.applyTransform(new GeomTransform3D(0,0,0,0,0,i));
			float corr = correlation(proj1,tmp,rmaxtmpx,rmaxtmpy,1);
			if ( maxcorr < corr ) {
				maxcorr=corr;
				varmaxcorr=i;
			}
		}
		if (debug) IJ.write("rotatelight rz="+varmaxcorr);
                result.putValue(5,result.getValue(5)+varmaxcorr);
		if (debug) IJ.write("rotation "+" de ("+result.getValue(3)+", "+result.getValue(4)+", "+result.getValue(5)+") a "+result.getValue(6));
                return result;
        }


	/**
	 * Runs leave-one-out rounds, only when there are more than two images. For each image its
	 * score is set to -1 so the average excludes it, and the image is realigned against that
	 * average, rejoining it if its new score is positive. The range is raised to at least ten
	 * times the increment (e.g. 0.5 with increment 0.1 becomes 1.0), so the coarse in-plane search
	 * has at least three trial angles.
	 */
	public TabUtil[] refinment(int tours, float range, float minimumincrement) {

		if ( range < 10*minimumincrement) range=10*minimumincrement;
                write("------------------------------------");
		if ( nb_ima > 2){
			write(msg.get("$START")+msg.get("$REFIN"));
                	for(int j=1;j<=tours;j++)
                	{
                        	write("");
                        	write(msg.get("$REFIN")+msg.get("$NB")+j);
                        	for(int i=0;i<nb_ima;i++)
                        	{
                                	write("------------------------------");
                                	write(msg.get("$START")+msg.get("$PROC")+msg.get("$IMG")+i+
                                                        msg.get("$POUR")+j+msg.get("$TIME"));
                                	getTransform(i).putValue(6,-1);
					average();
                                	transform3D(-1,i,range,minimumincrement);
                                	showTransform(i);
                                	freeMemory();
                        	}
			}
                }
		return transfos;
	}


	
	/**
	 * Rebuilds moyenne1 in its own buffer from every image whose score is positive.
	 */
	public RealImage3D average()
	{
		moyenne1=average(images,transfos,moyenne1);
		return moyenne1;
	}


	/**
	 * Computes the average into the buffer at position img and stores it there; -1 and -2 address
	 * the two average slots.
	 */
	public RealImage3D average(int img)
	{
		return setImage(img,average(images,transfos,getImage(img)));
	}
	
	
	public RealImage3D average(RealImage3D result)
	{
		return average(images,transfos,result);
	}

	public static RealImage3D average(RealImage3D[] images, TabUtil[] transfos)
	{
		RealImage3D result = null;
		return average(images,transfos,result);
	}

	/**
	 * Clears and reuses any given buffer, adds each image whose slot 6 is above 0 through
	 * result.add with its table, and divides by their count. When no buffer is given, one is sized
	 * from the first active image; with no active image a null result stays null.
	 */
	public static RealImage3D average(RealImage3D[] images, TabUtil[] transfos, RealImage3D result)
	{
		if( result != null ) result.resetImage();
		int nb=0;
		for (int i=0; i < images.length; i++) 
		{
			 if (transfos[i].getValue(6) > 0)
			 {
				if (result==null) result = new RealImage3D(images[i].getSizex(),images[i].getSizey(),images[i].getSizez());
				result.add(images[i],transfos[i]);
				nb++;
			}
		}
		if (result != null ) 
		{
			result.divideBy(nb);
		}
		return result;
	}


        /**
         * Adds each image whose flag in using is 0 or more with its GeomTransform3D and divides by
         * their count; a new image is allocated on each call, so the passed result is not reused.
         */
        public static RealImage3D average(RealImage3D[] images, GeomTransform3D[] transfos, int[] using, RealImage3D result)
        {
		result=null;
                int nb=0;
                for (int i=0; i < images.length; i++) 
                {
                         if (using[i] >=0 )
                         {
                                if (result==null) result = new RealImage3D(images[i].getSizex(),images[i].getSizey(),images[i].getSizez());
                                result.add(images[i],transfos[i]);
                                nb++;
                        }
                }
                if (result != null ) result.divideBy(nb);
                return result;
        }

	/**
	 * Writing 1 includes an image in average() and -1 excludes it; either value replaces any
	 * alignment score held in slot 6.
	 */
	public void activateAverageAll()
	{
		for(int i=0;i<nb_ima;i++) getTransform(i).putValue(6,1);
	}

	/**
	 * Returns false only for indices past the last image; a negative index reaches getTransform's
	 * fresh table, so the flag is not kept.
	 */
	public boolean activateAverage(int img)
	{
		if (img>=nb_ima) return false;
		getTransform(img).putValue(6,1);
		return true;
	}


	public boolean desactivateAverage(int img)
        {
                if (img>=nb_ima) return false;
                getTransform(img).putValue(6,-1);
                return true;
        }


	public void desactivateAverageAll()
	{
		for(int i=0;i<nb_ima;i++) getTransform(i).putValue(6,-1);
	}

 
}
