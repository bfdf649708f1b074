import java.util.Vector;

/*  ConnectedPointFunction.java

    This class implements the Function interface.  It contains an array (a Vector) of ConnectedPoint objects, and it implements a value method that interpolates between those points.
*/
public class ConnectedPointFunction implements Function{
	public int number;
	public Vector <ConnectedPoint>  point=new Vector<ConnectedPoint>();
	public int interp;
	/**
	 * Starts below any real x, so the first point always passes the ordering check.
	 */
	double xprev=-1.e35;
	public static final int HISTOGRAM=1;
	public static final int LINEAR_LINEAR=2;
	public static final int LINEAR_LOG=3;
	public static final int LOG_LINEAR=4;
	public static final int LOG_LOG=5;
	public static final int GAMOW=6;
 public static String INTERPOLATIONSTYLE[]={
  "(not defined)",
  "Histogram",
  "Linear-Linear",
  "Linear-Log",
  "Log-Linear",
  "Log-Log",
  "Gamow",
  };
  
	int hash[];
	double hashMin=1.e35,hashMax=-1.e35;
	
	
	//----------------------------------------------------------------
	// CONSTRUCTOR: only the number is defined
	// -----------------------------------------------------------------
	public ConnectedPointFunction(int number){this.interp=LINEAR_LINEAR;this.number=number;}
	
	//----------------------------------------------------------------
	// CONSTRUCTOR: x and y vectors are defined
	// -----------------------------------------------------------------

	public ConnectedPointFunction(double x[],double y[],int interp)throws Exception
	{
		this(0,x,y,interp);
	}

	public ConnectedPointFunction(int number,double x[],double y[],int interp)throws Exception{
		this.number=number;
		if(x.length!=y.length)throw new Exception(" Error in creation of ConnectedPointFunction: x and y vectors not the same length: "+x.length+" and "+y.length);
		this.interp=interp;
		for(int idx=0;idx<x.length;idx++)
		{
			add(x[idx],y[idx]);
		}
	}
	
	//  add(double x,double y) just puts the x and y numbers
	//                         into a new ConnectedPoint object, passes that on
	//                         to add(ConnectedPoint).
	
	public void add(double x,double y)throws Exception
	{
		add(new ConnectedPoint(x,y));
	}

	//----------- Access to the x and y values of individual points
	public double xvalue(int index){return point.get(index).x;}
	public void set(int i,double value){
		point.get(i).y=value;
	}
	public double yvalue(int i){return point.get(i).y;}
	
	
	//  add(ConnectedPoint) adds on another point to the series
	public void add(ConnectedPoint point)throws Exception{
		this.point.add(point);
		// The logs of x feed the hash range, so x must be positive for hashMin and hashMax to be
		// finite.
		double f=Math.log(point.x);
		if(f<hashMin)hashMin=f;
		if(f>hashMax)hashMax=f;
		// The check runs after the append, so when it throws the offending point is already in the
		// list. Equal successive x values are accepted.
		if(this.point.size()>1)
			{if(point.x<xprev)throw new Exception(" ERROR: Successive x values must be increasing: "+xprev+" was followed by "+point.x);}
		xprev=point.x;
	}
	
	//  size()  returns size
	public int size(){return point.size();}
	//----------- Value   -- return the y value at x 
	public double value(double x){
		ConnectedPoint p1;
		// If x is before the first x value, the extrapolated value is always constant at the first saved y value
		ConnectedPoint p=point.get(0);
		if(x<=p.x)return p.y;
		// If x is after the last x value, the extrapolated value is always constant at the last saved y value
		p=point.get(point.size()-1);
		if(x>=p.x)return p.y;
		int firstpoint=0;
		if(hash!=null){
			// The bin is found by log-x position. With hashMin=0, hashMax=ln 100, 10 bins and
			// x=10, the index is 5. Because x is strictly inside the range here, the index stays
			// below hash.length.
			int index=(int)((Math.log(x)-hashMin)/(hashMax-hashMin)*hash.length);
			firstpoint=hash[index];
		}
		for(int idx=firstpoint;idx<this.point.size();idx++)
		{
			p=this.point.get(idx);
			if(p.x>x)
			{
				p1=this.point.get(idx-1);
				switch(interp){
					case HISTOGRAM:        // the value is that at the right end of the bin that contains x
						return p.y;
					case LINEAR_LINEAR:    // y=a+b x
						{double greatX=p.x;
						double greatY=p.y;
						double smallX=p1.x;
						double smallY=p1.y;
						double fraction=(x-smallX)/(greatX-smallX);
						return smallY+fraction*(greatY-smallY);}
					case LINEAR_LOG:       // ln y = a+b x
						{double greatX=p.x;
						double greatY=p.y;
						double smallX=p1.x;
						double smallY=p1.y;
						double fraction=(x-smallX)/(greatX-smallX);
						// Here ln y is linear in x, so both y values must be positive. For y going
						// from 1 to 100, the midpoint gives 10.
						return Math.exp(Math.log(smallY)+fraction*Math.log(greatY/smallY));}
					case LOG_LINEAR:       // y = a+b lnx
						{double greatX=p.x;
						double greatY=p.y;
						double smallX=p1.x;
						double smallY=p1.y;
						// The fraction is measured in ln x. Between x=1 and x=100, x=10 gives 0.5.
						double fraction=Math.log(x/smallX)/Math.log(greatX/smallX);
						return smallY+fraction*(greatY-smallY);}
					case LOG_LOG:          // ln y=a+b ln x
						{double greatX=p.x;
						double greatY=p.y;
						double smallX=p1.x;
						double smallY=p1.y;
						double fraction=Math.log(x/smallX)/Math.log(greatX/smallX);
						return Math.exp(Math.log(smallY)+fraction*Math.log(greatY/smallY));}
					// Any other style, including GAMOW, prints the style name and ends the
					// program.
					default:
						System.out.println("  Do not understand interpolation scheme "+INTERPOLATIONSTYLE[interp]);
						System.exit(0);
				}
			}
		}
		return 0.;  // should never get here
	}

	public void print(LimitedPrintStream str){
		str.ffln("*****************************************************\n\n");
		for(int idx=0;idx<this.point.size();idx++){
			ConnectedPoint p=this.point.get(idx);
			str.ffln("  @iiii   @e.eeeeeeeee @e.eeeeeeeee ",idx,p.x,p.y);
		}
	}
	public void hashit(int n)throws Exception{
		hash=new int[n];
		ConnectedPoint first=this.point.get(0);
		hashMin=Math.log(first.x);
		System.out.println(" In hashit min = "+first.x+" "+hashMin);
		ConnectedPoint last=this.point.get(this.point.size()-1);
		hashMax=Math.log(last.x);
		System.out.println("           max = "+last.x+" "+hashMax);
		hash[0]=0;
		System.out.println(" hash 0 is "+hash[0]+" at "+this.point.get(hash[0]).x);
		double dx=(hashMax-hashMin)/n;
		int firstpoint=0;
		// hash[idx] is the last point whose x is at or below the bin's lower edge. The points must
		// be sorted, and firstpoint carries over between bins, so the whole scan makes one pass.
		for(int idx=1;idx<n && idx<=n;idx++){
			double nextX=Math.exp(hashMin+idx*dx);
			boolean foundit=false;
			while (foundit==false){
				if(this.point.get(firstpoint).x>nextX){
					foundit=true;
					hash[idx]=firstpoint-1;
					System.out.println(" hash "+idx+" is "+(firstpoint-1)+" "+this.point.get(hash[idx]).x);
				}else{
					firstpoint++;
				}
			}
		}
	}
	public void test(int n)throws Exception{
		System.out.println(" Starting test");
		for(int idx=0;idx<n;idx++){
			double x=Math.exp(hashMin+(hashMax-hashMin)*Math.random());
			value(x);
		}
		// Always throws once the n random lookups are done.
		throw new Exception(" End of CPF test");
	}
	public void collapse1(double tolerance){
		for(int idx=1;idx<this.point.size()-1;idx++){
			boolean keepChecking=true;
			while(keepChecking){
				ConnectedPoint p1=this.point.get(idx-1);
				ConnectedPoint p2=this.point.get(idx);
				ConnectedPoint p3=this.point.get(idx+1);
				double x1=p1.x;
				double x2=p2.x;
				double x3=p3.x;
				double y1=p1.y;
				double y2=p2.y;
				double y3=p3.y;
				double y2a=y1+(x2-x1)/(x3-x1)*(y3-y1);
				double error=Math.abs(1.-y2/y2a);
				if(error<tolerance){
					// After a removal the next point shifts into idx, so the same position is
					// tested again.
					this.point.remove(idx);
				}else{
					keepChecking=false;
				}
				if(idx>this.point.size()-2)keepChecking=false;
			}
		}
	}
	
	
	//  For each idx (starting at 0) look at points to
	//  the right and see how many of them could be removed.
	public void collapse(double tolerance){
		for(int a=0;a+2<=point.size()-1;a++){
			int b=a+2;
			while(testCollapse(a,b,tolerance)){
				b++;
				if(b>point.size()-1)break;
			}
			b--;
			if(b-a>1){
				// Each removal at a+1 shifts the following point down into a+1.
				for(int idx=a+1;idx<b;idx++)point.remove(a+1);
			}
		}
	}
	boolean testCollapse(int a,int b,double tolerance){
		ConnectedPoint p1=this.point.get(a);
		ConnectedPoint p2=this.point.get(b);
		double slope=(p2.y-p1.y)/(p2.x-p1.x);
		for(int idx=a+1;idx<b;idx++){
			ConnectedPoint p=this.point.get(idx);
			double estimatedY=p1.y+(p.x-p1.x)*slope;
			// The tolerance is relative to the straight-line estimate between points a and b.
			if(Math.abs(1.-p.y/estimatedY)>tolerance)return false;
		}
		return true;
	}
	public void newKoffi(String id,LimitedPrintStream str){
		str.ffln(id+" = ");  // (fake keyword for easier reading)
		int countOfPairsPerLine=0;
		for(int idx=0;idx<this.point.size();idx++){
			ConnectedPoint p=this.point.get(idx);
			str.ff(" @e.eeeeeeeee @e.eeeeeeeee ",p.x,p.y);
			countOfPairsPerLine++;
			// The counter resets at 1, so each line holds exactly one pair.
			if(countOfPairsPerLine==1){
				countOfPairsPerLine=0;
				str.ffln("");
			}
		}
	}
}
