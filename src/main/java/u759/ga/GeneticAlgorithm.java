/*
 * Evolves a population of GAIndividual that a subclass allocates in init. Each generation sorts by
 * ascending fitnessScore and stops once the best and kept-average scores repeat. Otherwise it
 * refills the slots after the kept ones with mutated copies, then with crossover children of
 * randomly drawn kept parents. Individuals are reused in place through copyOf rather than
 * replaced.
 */
package u759.ga;

public abstract class GeneticAlgorithm
{
	protected GAIndividual[] population;
	protected double bestscore;
	protected double averagescore;
	protected int size;
	protected boolean show=true;
	protected boolean IJshow=true;

	public GeneticAlgorithm(int popsize)
	{
		size=popsize;
		bestscore=Double.NaN;
		averagescore=Double.NaN;
	}
	
	public abstract void init(int popsize);
	
	public GAIndividual getIndividual(int index)
	{
		return population[index];
	}
	
	public void setIndividual(int index, GAIndividual individual)
	{
		// Copies into the existing object instead of storing the given reference.
		population[index].copyOf(individual);
	}
	
	/**
	 * When keep*size is at least 1, no step after the last sort rewrites slot 0, so the returned
	 * individual holds the lowest score found.
	 */
	public GAIndividual run(int maxgeneration, double keep, double mutate,int nbmutation,int nbPowell,int firstgenPowell,int incrementPowell)
	{
		int i=1;
		boolean stop=false;
		while(i<=maxgeneration && !stop)
		{
	      if(show){
	      System.out.println("generation #"+i);
	      }
		  stop=nextGeneration(keep,mutate,nbmutation,0);
		  i++;
		}
		return population[0];
	}
	
	public boolean nextGeneration(double keep,double mutate, int nbmutation,int nbMinimization)
	{
		// With size 10, keep 0.2 and mutate 0.3, slots 0 to 1 are kept, slots 2 to 4 get mutants
		// of models 0, 1 and 0, and slots 5 to 9 get children.
		int numberofkept=(int)(keep*size);
		int numberofmutation=(int)(mutate*size);
		
		sort();
		
		if(show){
			System.out.print("best score :"+population[0].fitnessScore()+" : ");
	        System.out.print(population[0].print());}
		
		boolean stop=isStabilazed(numberofkept);
		if(stop)
			return stop;
		
		int model=0;
		for(int i=0;i<numberofmutation;i++)
		{
			// Mutated copies cycle through kept individuals as models; needs numberofkept at least
			// 1 and numberofkept+numberofmutation at most size.
			population[numberofkept+i].copyOf(population[model]);
			population[numberofkept+i].mutate(nbmutation);
			
			model++;
			if(model>=numberofkept)
				model=0;
		}
		
		nbMinimization=minimize(nbMinimization,numberofkept+numberofmutation,numberofkept);
		
		// Slots reserved by minimize are skipped, and parents are drawn with repetition from the
		// kept range, so man and woman can be the same individual.
		for(int i=numberofkept+numberofmutation+nbMinimization;i<size;i++)
		{
			int man=(int)(Math.random()*numberofkept);
			int woman=(int)(Math.random()*numberofkept);
			population[i].copyOf(population[man]);
			population[i].haveSexWith(population[woman]);
		}
		
		return false;
	}
	
	public int minimize(int nbminimization,int currentindex,int numberofkept)
	{
		if(nbminimization<=0)
			return 0;
		
		int[] index=new int[nbminimization];
		int i;
		index[0]=(int)(Math.random()*numberofkept);
		// pick distinct kept individuals that are not close to the ones already chosen
		for(i=1;i<nbminimization;i++)
		{
			boolean ok=true;
			do{
				ok=true;
				index[i]=(int)(Math.random()*numberofkept);
				
				for(int j=0;j<i;j++)
				{
					if(population[index[j]].areClose(population[index[i]]))
					{
						ok=false;
						break;
					}
				}
			}while(ok==false);
			
		}
		
		return nbminimization;
	}
	
	public boolean isStabilazed(int numberofkept)
	{
		// On the first call the old values are NaN, which equals nothing, so the first generation
		// never counts as stable.
		double oldbest=bestscore;
		double oldaverage=averagescore;
		
		bestscore=population[0].fitnessScore();
		averagescore=0;
		for(int i=0;i<numberofkept;i++)
		{
			averagescore+=population[i].fitnessScore();
		}
		averagescore/=numberofkept;
		
		if((oldbest==bestscore) && (oldaverage==averagescore))
		{
			return true;
		}

	      if(show){
	      	System.out.println("current best : "+bestscore+" and current average : "+averagescore);}
		return false;
	}
	
	public void exchangePosition(int origin,int destination)
	{
		GAIndividual tmp=population[origin];
		population[origin]=population[destination];
		population[destination]=tmp;
	}

	/**
	 * Shell sort into ascending fitnessScore with gaps size/2 halved down to 1 (4, 2, 1 for size
	 * 8). After a swap it steps back by the gap to keep moving the element, otherwise it resumes
	 * at pos_mem+1, and fitnessScore is called at every comparison.
	 */
	public void sort()
	{
	        int i;
	        for(int ecart=size/2;ecart>0;ecart=ecart/2){
	        	int pos_mem=0;
	        	i=0;
	        	while(i<size-ecart){
	        		if(population[i].fitnessScore()>population[i+ecart].fitnessScore())
	        		{
	        			exchangePosition(i,i+ecart);
	        			if(i-ecart>=0)
	        				i-=ecart;
	        			else
	        			{
	        				i=++pos_mem;
	        			}	
	        		}
	        		else
	        			i=++pos_mem;
	        	}
	        }
	}

	public abstract void print();
	

	public void setPrecision(int precision)
	{
		for(int i=0;i<size;i++)
			population[i].setPrecision(precision);
	}
}
