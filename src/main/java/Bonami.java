import java.util.jar.JarFile;

/**
 * Holds one nuclide's .bond table: for each group, sigs.length values on the sigs grid, stored
 * group after group in data.
 */
public class Bonami {
JarFile jar;
int ZA;
int groups;
double[] sigs;
double[] data;

   public static void main(String[] args) {
    try {
      Bonami b = new Bonami("92238", null );
      System.out.println(b.xs(12,0));
      System.out.println(b.xs(21,5));
      System.out.println(b.xs(44,5.e8));
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }
  }
  
   public Bonami(String thisNucid, JarFile jar) throws Exception {
   this.jar = jar;
    ZA = Integer.parseInt(thisNucid);
  
  Koffi p;
  if (this.jar == null) {
    p = new Koffi(thisNucid+".bond");
  } else {
    p = new Koffi(thisNucid+".bond", this.jar);
  }
  groups = p.readInt("groups");
  sigs = p.readDoubles("sigs");
  data = p.readDoubles("data");
  
  // do some checking in the bond file. It has to be 0, e**0, e**1, e**2,...
  boolean good = true;
  // The grid must be 0, then e^0, e^1, e^2 and so on, each point within a relative 1e-5. xs()
  // relies on this to find its point from the logarithm.
  if (sigs[0] == 0) {
    for (int i=1; i<sigs.length; i++) {
      if (Math.abs( (Math.exp(i-1.)/sigs[i]) - 1.) > .00001) {
        good = false;
        break;
      }
    }
    if (!good)  {
      throw new Exception("ERROR: Right now, the .bond files have to be 0, exp(i), i=0,1,...");
    }
  } else {
    throw new Exception("ERROR: The first sigma value has to be zero.");
  }
  
}

 public double xs(int group, double energy) throws Exception {
  if (group<1 || group>groups) {
    throw new Exception("ERROR: Bonami.xs called for group outside range 1 to "+groups);
  }
  int index = (group-1)*sigs.length;
  // Below 1 the value at sigma 0 is used; at or above the last grid point the group's last value
  // is used.
  if (energy<1)  return data[index];
  if (energy>=sigs[sigs.length-1])  return data[group*sigs.length-1];
  double log = Math.log(energy);
  // log is at least 0 here, so the cast takes its floor, and point i+1 of the group sits at e^i.
  // For example, energy 5 gives log 1.609 and i = 1, so the result lies between the points at e
  // and e^2 with weight 0.609, linear in log.
  int i = (int) log;
  index = index + i + 1;
  return data[index] + (log-i)*(data[index+1]-data[index]);
}
}
