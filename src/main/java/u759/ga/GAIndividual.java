/*
 * Abstract genetic-algorithm individual whose genome is a sizex by sizey grid of doubles kept to a
 * decimal precision. Subclasses supply initialisation, copying, scoring, cell mutation, crossover
 * and closeness, while this class mutates random cells, rounds values and runs a local search that
 * lowers fitnessScore along a finite-difference gradient. setGenome, addGradientToGivenGenome and
 * mutate set fitness to NaN after changing the genome.
 */
package u759.ga;

public abstract class GAIndividual
{
   protected double[][] genome;
   protected int sizex,sizey;
   protected double fitness;
   protected double prec;//precision
   
   
   /**
    * The genome is all zeros when setPrecision runs here, so only prec changes before initAtRandom
    * fills the grid.
    */
   public GAIndividual(int sizex,int sizey)
   {
	   this.sizex=sizex;
	   this.sizey=sizey;
	   genome=new double[sizex][sizey];
	   
	   setPrecision(2);
	   initAtRandom();
   }
   
   public GAIndividual(GAIndividual individual)
   {
	   sizex=individual.sizex;
	   sizey=individual.sizey;
	   genome=new double[sizex][sizey];
	   prec=individual.prec;
	   copyOf(individual);
   }
   
   public GAIndividual(double[][] gen)
   {
	   // Set while the genome is still empty, so the given values are kept as they are.
	   setPrecision(2);
	   setGenome(gen);
   }

   public abstract void initAtRandom();//Abstract methods
   public abstract GAIndividual copyOf(GAIndividual individual);
   public abstract double fitnessScore();
	   
   /**
    * Cells are drawn uniformly, with posx in [0,sizex) and posy in [0,sizey), so the same cell can
    * be mutated more than once.
    */
   public GAIndividual mutate(int nbmutation)
   {
		for(;nbmutation>0;nbmutation--)
		{
			int posx=(int)(Math.random()*sizex);
			int posy=(int)(Math.random()*sizey);
			
			mutate(posx,posy);
	  		resetFitness();
		}
		return this;
   }
   
   public void resetFitness()
		{
			fitness=Double.NaN;
		}
   
   public abstract void mutate(int posx, int posy);
   public abstract GAIndividual haveSexWith(GAIndividual mate);
   public abstract boolean areClose(GAIndividual other);
   public abstract String print();
   

   public double random(double maxvalue)
   {
	   double result=Math.random()*maxvalue;
	   return numberFormat(result);
   }
   
   public double numberFormat(double value)
   {
	   // Rounds to the nearest multiple of 1/prec: with prec 100, 3.14159 gives
	   // round(314.159)=314, then 3.14.
	   return Math.round(value*prec)/prec;
   }
   
   
   /**
    * prec becomes 10 to the power precision, so 2 gives 100 and 0 gives 1, and the genome is
    * rounded again only when prec actually changes.
    */
   public void setPrecision(int precision)
   {
	   double tmpprec=1;
	   for(int i=1;i<=precision;i++)
		   tmpprec*=10;
	   
	   if(tmpprec!=prec)
	   {
		   prec=tmpprec;
		   for(int i=0;i<sizex;i++)
		   {
			   for(int j=0;j<sizey;j++)
			   {
				   genome[i][j]=Math.round(genome[i][j]*prec)/prec;
			   }
		   }
	   }
   }
   
   public int getPrecision()
   {
		   double tmp=prec;
		   int precision=0;
		   while(tmp>1)
		   {
			   tmp/=10;
			   precision++;
		   }
		   return precision;
   }
   
   public double getPrec()
   {
	   return prec;
   }
   
   public double[][] getGenome()
   {
	   return genome;
   }
   
   public int getSizex()
   {
	   return sizex;
   }
   
   public int getSizey()
   {
	   return sizey;
   }
   
   public void setGenome(double[][] gen)
   {
	   sizex=gen.length;
	   sizey=gen[0].length;
	   genome=new double[sizex][sizey];
	   
	   for(int i=0;i<sizex;i++)
	   {
		   for(int j=0;j<sizey;j++)
		   {
			   genome[i][j]=gen[i][j];
		   }
	   }
	   resetFitness();
   }
   
   /**
    * Forward difference with step 1: each cell is raised by 1 on a fresh copy of genomesave and
    * the change in fitness is recorded. The result is scaled to unit length, and a zero length
    * counts as 1, so a flat score yields all zeros.
    */
   public double[][] computeGradient()
   {
	   double[][] genomesave=genome;
	   double originalfitness=fitnessScore();
	   
	   
	   double norm=0;
	   double[][] gradient=new double[sizex][sizey];
	   
	   for(int i=0;i<sizex;i++)
	   {
		   for(int j=0;j<sizey;j++)
		   {
			   setGenome(genomesave);
			   genome[i][j]+=1;
			   gradient[i][j]=fitnessScore()-originalfitness;
			   
			   norm+=gradient[i][j]*gradient[i][j];
		   }
	   }
	   
	   norm=Math.sqrt(norm);
	   if(norm==0)
		   norm=1;
	   
	   for(int i=0;i<sizex;i++)
	   {
		   for(int j=0;j<sizey;j++)
		   {
			   gradient[i][j]/=norm;
		   }
	   }
	   setGenome(genomesave);
	   return gradient;
   }
   
   /**
    * Builds coeff1*gen + coeff2*gradient, rounded, in a new array and leaves gen untouched, so one
    * saved genome can be the base for several trial steps; for example 1.5 and 0.6 with coeffs 1
    * and -1 give 0.9.
    */
   public void addGradientToGivenGenome(double[][] gen,double[][] gradient,double coeff1,double coeff2)
   {
	   sizex=gen.length;
	   sizey=gen[0].length;
	   
	   genome=new double[sizex][sizey];
	   
	   for(int i=0;i<sizex;i++)
	   {
		   for(int j=0;j<sizey;j++)
		   {
			   genome[i][j]=numberFormat(gen[i][j]*coeff1+gradient[i][j]*coeff2);
		   }
	   }
	   resetFitness();
   }
   
   public void minimize(int maxiteration)
   {
	   System.out.println("minimazing");
	   double oldfitness=Double.MAX_VALUE;
	   double actualfitness=fitnessScore();
	   double newfitness;
	   double[][] genomesave=genome;
	   int ite=0;
	   
	   while(actualfitness<oldfitness && ite<maxiteration)
	   {
		   System.out.println("iteration #"+ite);
		   ite++;
		   oldfitness=actualfitness;
		   double[][] gradient=computeGradient();
		   System.out.println("gradient calcule");
		   String strgradient="";
		   for(int i=0;i<sizex;i++)
		   {
			   for(int j=0;j<sizey;j++)
			   {
				   if(j==0)
					   strgradient+="[ ";
				   else
					   strgradient+=", ";
				   strgradient+="\t"+gradient[i][j];
				   if(j==sizey-1)
					   strgradient+=" ]\n";
			   }
		   }
		   System.out.println(strgradient);
		   addGradientToGivenGenome(genomesave,gradient,1,1);
		   
		   double fitnessplus=fitnessScore();
		   addGradientToGivenGenome(genomesave,gradient,1,-1);
		   double fitnessmoins=fitnessScore();
		   // A tie picks sens -1, whose step the genome already holds from the second trial, and
		   // the plus step is rebuilt below only when sens is 1.
		   int sens=(fitnessplus<fitnessmoins)?1:-1;
		   newfitness=(sens==1)?fitnessplus:fitnessmoins;
		   System.out.println("oldfitness:"+oldfitness+", actual:"+actualfitness+", fit+:"+fitnessplus+", fit-:"+fitnessmoins+", new:"+newfitness);
		   System.out.println("sens="+sens);
		   
		   // A step that raises the score puts back the last accepted genome and ends the search.
		   if(newfitness>oldfitness){
			   genome=genomesave;
			   return;
		   }
		   if(sens==1)
			   addGradientToGivenGenome(genomesave,gradient,1,1);
		   
		   
		   // Each inner pass accepts the current genome and steps again from it by sens times the
		   // gradient until the score stops falling, then setGenome restores the last accepted
		   // genome. increment is an int, so halving 1 gives 0 and the outer loop runs once.
		   int increment=1;
		   while(increment>0)
		   {
			   while(newfitness<actualfitness){
				   genomesave=genome;
				   actualfitness=newfitness;
				   addGradientToGivenGenome(genomesave,gradient,increment,sens);
				   newfitness=fitnessScore();
				   System.out.println("moving along gradient with increment "+increment+": actualfitness:"+actualfitness+", newfitness:"+newfitness);
			   }
			   increment/=2;
			   newfitness=actualfitness;
			   actualfitness=Double.MAX_VALUE;
			   setGenome(genomesave);
		   }
		   actualfitness=newfitness;
	   }
	   
	   
	   
   }
}
