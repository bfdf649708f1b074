import java.util.StringTokenizer;
import java.util.Vector;

/** Provide objects and information about the geometry of the heterogeneous region
*/
public class Oktoc {
  /** When in development mode, you can set debug to true to get more printing.
*/
  public static boolean debug = false;

  Vector<Array> arrays=new Vector<Array>();

  int matToke=0;
  /** Stream for writing results to file */
  public static LimitedPrintStream outfile;
  /** Stream for screen output */
  public static LimitedPrintStream screen = new LimitedPrintStream(System.out);


  /**
   * nst and the six bounds are set only by readStart. xsm/xsp, ysm/ysp and zsm/zsp are the minimum
   * and maximum in each direction.
   */
  int nst=-1;
  double xsm;
  double xsp;
  double ysm;
  double ysp;
  double zsm;
  double zsp;
  double tfx;
  double tfy;
  double tfz;


  MGLibrary mglib;


  /** Vector of materials in this geometry. */
  public Vector<Material> materials=new Vector<Material>();


  /** Expand repeat notation in textO.  A token 'NrX', 'N*X' or 'N$X' is replaced with
*   N copies of X, 'NpX' with N copies of X alternating in sign, 'Nz' with N zeroes,
*   and 'NqM' with N more copies of the M tokens before it.  Expansion is repeated
*   until nothing is left to expand.
*/
  String fidoExpand (String textO) {
    // Expansion always restarts from the top on the new string, so every 'r' is expanded before
    // any '*', '$', 'p', 'z' or 'q'. Thus "2r3z" first becomes "3z 3z " and then six zeroes, and a
    // 'q' repeats tokens that are already expanded.
    String text=textO;
    char code='r';
    int  ichar=text.indexOf(code);

    while(ichar != -1) {
      int len=0;
      if(debug) screen.println("\n has "+code+" <"+text+">");
      int start=text.lastIndexOf(' ',ichar)+1;
      if(debug) screen.println(" Earlier part of string is <"+text.substring(start,ichar)+">");

      try {
        // Only a token whose text before the code letter parses as an integer is expanded. Words
        // such as "array", or a token starting with the letter, fail to parse and the search moves
        // to the next occurrence.
        int irep=Integer.parseInt(text.substring(start,ichar));
        if(debug) screen.println("  Found one!  irep is "+irep);
        int end=text.indexOf(' ',ichar);
        if(end == -1) end=text.length();
        String ls=text.substring(ichar+1,end);
        if(debug) screen.println(" Later part of string is <"+ls+">");
        StringBuffer sb=new StringBuffer();

        // Get up to the first blank
        sb.append(text.substring(0,start));
        if(debug) screen.println(" sb starts as <"+sb.toString()+">");
        for(int j=0; j< irep; ++j) {
          sb.append(ls+" ");
          if(debug) screen.println(" After addition "+(j+1)+" it is <"+sb.toString()+">");
        }
        // The blank that ended the token is skipped, since every copy appended above already ends
        // with a blank.
        if(text.length() > end+1) sb.append(text.substring(end+1));
        if(debug) screen.println(" Final is <"+sb.toString()+">");
        return fidoExpand(sb.toString());
      } catch (Exception e) {
        ichar=text.indexOf('r',ichar+1);
      }

    }
    code='*';
    ichar=text.indexOf(code);

    while(ichar != -1) {
      int len=0;
      if(debug) screen.println("\n has "+code+" <"+text+">");
      int start=text.lastIndexOf(' ',ichar)+1;
      if(debug) screen.println(" Earlier part of string is <"+text.substring(start,ichar)+">");

      try {
        int irep=Integer.parseInt(text.substring(start,ichar));
        if(debug) screen.println("  Found one!  irep is "+irep);
        int end=text.indexOf(' ',ichar);
        if(end == -1) end=text.length();
        String ls=text.substring(ichar+1,end);
        if(debug) screen.println(" Later part of string is <"+ls+">");
        StringBuffer sb=new StringBuffer();

        // Get up to the first blank
        sb.append(text.substring(0,start));
        if(debug) screen.println(" sb starts as <"+sb.toString()+">");
        for(int j=0; j< irep; ++j) {
          sb.append(ls+" ");
          if(debug) screen.println(" After addition "+(j+1)+" it is <"+sb.toString()+">");
        }
        if(text.length() > end+1) sb.append(text.substring(end+1));
        if(debug) screen.println(" Final is <"+sb.toString()+">");
        return fidoExpand(sb.toString());
      } catch (Exception e) {
        ichar=text.indexOf(code,ichar+1);
      }

    }





    code='$';
    ichar=text.indexOf(code);

    while(ichar != -1) {
      int len=0;
      if(debug) screen.println("\n has "+code+" <"+text+">");
      int start=text.lastIndexOf(' ',ichar)+1;
      if(debug) screen.println(" Earlier part of string is <"+text.substring(start,ichar)+">");

      try {
        int irep=Integer.parseInt(text.substring(start,ichar));
        if(debug) screen.println("  Found one!  irep is "+irep);
        int end=text.indexOf(' ',ichar);
        if(end == -1) end=text.length();
        String ls=text.substring(ichar+1,end);
        if(debug) screen.println(" Later part of string is <"+ls+">");
        StringBuffer sb=new StringBuffer();

        // Get up to the first blank
        sb.append(text.substring(0,start));
        if(debug) screen.println(" sb starts as <"+sb.toString()+">");
        for(int j=0; j< irep; ++j) {
          sb.append(ls+" ");
          if(debug) screen.println(" After addition "+(j+1)+" it is <"+sb.toString()+">");
        }
        if(text.length() > end+1) sb.append(text.substring(end+1));
        if(debug) screen.println(" Final is <"+sb.toString()+">");
        return fidoExpand(sb.toString());
      } catch (Exception e) {
        ichar=text.indexOf(code,ichar+1);
      }

    }




    code='p';
    ichar=text.indexOf(code);

    while(ichar != -1) {
      int len=0;
      if(debug) screen.println("\n has "+code+" <"+text+">");
      int start=text.lastIndexOf(' ',ichar)+1;
      if(debug) screen.println(" Earlier part of string is <"+text.substring(start,ichar)+">");

      try {
        int irep=Integer.parseInt(text.substring(start,ichar));
        if(debug) screen.println("  Found one!  irep is "+irep);
        int end=text.indexOf(' ',ichar);
        if(end == -1) end=text.length();
        String ls=text.substring(ichar+1,end);
        if(debug) screen.println(" Later part of string is <"+ls+">");
        StringBuffer sb=new StringBuffer();

        // Get up to the first blank
        sb.append(text.substring(0,start));
        if(debug) screen.println(" sb starts as <"+sb.toString()+">");
        // Copies alternate starting positive. "4p2" gives "2 -2 2 -2 ", and "3p-1" gives "-1 1 -1
        // " because a leading minus is removed instead of doubled.
        boolean negative=false;
        for(int j=0; j< irep; ++j) {
          if(negative) {
            if(ls.startsWith("-")) sb.append(ls.substring(1)+" ");
            else sb.append("-"+ls+" ");
          } else {
            sb.append(ls+" ");
          }
          negative=!negative;
          if(debug) screen.println(" After addition "+(j+1)+" it is <"+sb.toString()+">");
        }
        if(end < text.length()) sb.append(text.substring(end+1));
        if(debug) screen.println(" Final is <"+sb.toString()+">");
        return fidoExpand(sb.toString());
      } catch (Exception e) {
        ichar=text.indexOf(code,ichar+1);
      }

    }



    // Put zeroes for 'Nz' tokens
    code='z';
    ichar=text.indexOf(code);

    while(ichar != -1) {
      int len=0;
      if(debug) screen.println("\n has "+code+" <"+text+">");
      int start=text.lastIndexOf(' ',ichar)+1;
      if(debug) screen.println(" Earlier part of string is <"+text.substring(start,ichar)+">");

      String ls;
      try {
        int irep=Integer.parseInt(text.substring(start,ichar));
        if(debug) screen.println("  Found one!  irep is "+irep);
        int end=text.indexOf(' ',ichar);
        if(end == -1) end=text.length();
        ls=text.substring(ichar+1,end);
        if(debug) screen.println(" Later part of string is <"+ls+">");
        // Only a bare 'Nz' is expanded. With anything after the 'z', the token is left as it is.
        if(ls.length()==0) {
          StringBuffer sb=new StringBuffer();

          // Get up to the first blank
          sb.append(text.substring(0,start));
          if(debug) screen.println(" sb starts as <"+sb.toString()+">");
          for(int j=0; j< irep; ++j) {
            sb.append("0 ");
            if(debug) screen.println(" After addition "+(j+1)+" it is <"+sb.toString()+">");
          }
          if(text.length() > end+1) sb.append(text.substring(end+1));
          if(debug) screen.println(" Final is <"+sb.toString()+">");
          if(debug) screen.println(" Returning expansion of <"+sb.toString()+">");
          return fidoExpand(sb.toString());
        }
      } catch (Exception e) {
      }
      // This search also runs after a successful parse that had trailing text, so it must stay
      // outside the try.
      ichar=text.indexOf(code,ichar+1);
    }




    // Repeat the preceding tokens
    code='q';
    ichar=text.indexOf(code);

    while(ichar != -1) {
      if(debug) screen.println(" The q is at character "+ichar);
      int len=0;
      if(debug) screen.println("\n has "+code+" <"+text+">");
      int start=text.lastIndexOf(' ',ichar)+1;
      if(debug) screen.println(" The previous blank plus one was at character "+start);
      if(debug) screen.println(" Earlier part of string is <"+text.substring(start,ichar)+">");

      try {
        int irep=Integer.parseInt(text.substring(start,ichar));
        if(debug) screen.println("  Found one!  irep is "+irep);
        int end=text.indexOf(' ',ichar);
        if(end == -1) end=text.length();
        String ls=text.substring(ichar+1,end);
        if(debug) screen.println(" Later part of string is <"+ls+">");

        // Figure out how many tokens back
        int nbi=Integer.parseInt(ls);
        if(debug) screen.println(" The number of tokens back is "+nbi);
        int icount=0;
        int e=start-1;
        int next=0;
        while(icount < nbi) {
          if(debug) screen.println(" Start looking back for tokens at blank character "+e);
          next=text.lastIndexOf(' ',e-1);
          if(debug) screen.println(" The previous blank was at character "+next);
          // Adjacent blanks, as in "a  b", give an empty token, which is not counted toward nbi.
          if(next == e-1) {
            if(debug) screen.println("  Doesn't count. it was the character before.");
            e=next;
            continue;
          }
          icount++;
          if(debug) screen.println(" Found one: <"+text.substring(next+1,e)+">");
          e=next;
        }
        // nbs runs from just after the blank that opens the nbi-th token back to the blank before
        // this token. For "1 2 3 2q2", nbs is "2 3" and the result is "1 2 3 2 3 2 3 ".
        String nbs=text.substring(next+1,start-1);
        if(debug) screen.println(" Got it. The total String to be replaced is <"+nbs+">");
        StringBuffer sb=new StringBuffer();

        // Get up to the first blank
        sb.append(text.substring(0,start));
        if(debug) screen.println(" sb starts as <"+sb.toString()+">");
        for(int j=0; j< irep; ++j) {
          sb.append(nbs+" ");
          if(debug) screen.println(" After addition "+(j+1)+" it is <"+sb.toString()+">");
        }
        if(text.length() > end+1) sb.append(text.substring(end+1));
        if(debug) screen.println(" Final is <"+sb.toString()+">");
        return fidoExpand(sb.toString());
      } catch (Exception e) {
        ichar=text.indexOf(code,ichar+1);
      }

    }


    if(debug) screen.println(" Returning original <"+text+">");
    return text;

  }





  public void readMaterialCrossSections () throws Exception {

    if(debug) screen.ffln(" In readMaterialCrossSections\n   calling mixAllCrossSections");

    Material.mixAllCrossSections(mglib,materials);
  }

  /** Read the specification of a material.  The token at matToke should be an integer,
*    the number of a defined material, or 0 for no material.  A token starting with '['
*    asks for multiple perturbations, which are disabled.
*/
  Material[] getMaterialArray(String linO, Vector v) throws Exception {

    // matToke is an index into v. It is 0 unless changed.
    String toke=(String)v.get(matToke);
    if(debug) screen.println(" toke is "+toke);
    Material[] mats;

    if( toke.startsWith("[")) {
      throwException("ERROR: Multiple perturbations is disabled. This is in Oktoc.getMaterialArray.");
      mats=null;
    } else {
      mats=new Material[1];
      mats[0]=null;
      // Only the exact token "0" means no material. In that case the single entry of the returned
      // array stays null.
      if(toke.compareTo("0") != 0) {
        mats[0]=findMaterialByNumber(parseInt(linO,toke));
        if(mats[0]==null) {
          throwException(" ERROR: Could not find material mat"+toke);
        }
      }
    }
    return mats;

  }

  double[] identify(double[] m) throws Exception {
    return m;
  }


  boolean readStart(Vector<String> linesV) throws Exception {
    boolean t=false;

    boolean reading=false;
    for(int ii=0; ii<linesV.size(); ++ii) {
      // Lines are trimmed and lowercased, so keywords match in any case. A line starting with a
      // quote is ignored.
      String line=linesV.elementAt(ii).trim().toLowerCase();

      // Skip lines starting with a quote
      if(line.startsWith("'")) continue;

      if(!reading) {
        int loc=line.indexOf("read ");
        if(loc != -1) {
          String t1=readString(line,loc);
          if(t1.startsWith("start")) {
            reading=true;
            t=true;
          }
        }
      }

      if(reading) {
        // The end check comes before the keys, so keys on the 'end start' line itself are still
        // read.
        int loc=line.indexOf("end ");
        if(loc != -1) {
          String endstart=readString(line,loc);
          if(endstart.startsWith("start")) reading=false;
        }

        // Each key is found by substring search, so only its first occurrence on a line counts. A
        // later line with the same key overrides an earlier one.
        loc=line.indexOf("nst");
        if(loc != -1) {
          nst=readInt(line,loc);
          // nst keeps -1 if it is never given inside a start block.
          if(nst !=0 && nst != 6) throwException("ERROR! Under 'read start' I only know how to do NST=0 and NST=6.");
        }

        loc=line.indexOf("tfx");
        if(loc != -1) tfx=readDouble(line,loc);
        loc=line.indexOf("tfy");
        if(loc != -1) tfy=readDouble(line,loc);
        loc=line.indexOf("tfz");
        if(loc != -1) tfz=readDouble(line,loc);

        loc=line.indexOf("xsm");
        if(loc != -1) xsm=readDouble(line,loc);
        loc=line.indexOf("xsp");
        if(loc != -1) xsp=readDouble(line,loc);
        loc=line.indexOf("ysm");
        if(loc != -1) ysm=readDouble(line,loc);
        loc=line.indexOf("ysp");
        if(loc != -1) ysp=readDouble(line,loc);
        loc=line.indexOf("zsm");
        if(loc != -1) zsm=readDouble(line,loc);
        loc=line.indexOf("zsp");
        if(loc != -1) zsp=readDouble(line,loc);

      }

    }

    // The parameters are printed and checked for max >= min only when a 'read start' block was
    // seen. The return value tells the caller whether one was.
    if(t) {
      outfile.ffln("\n  Special start parameters:\n");
      outfile.ffln("    nst = @ii ",nst);
      outfile.ffln("    xsm = @f.fff  Minimum x ",xsm);
      outfile.ffln("    xsp = @f.fff  Maximum x ",xsp);
      outfile.ffln("    ysm = @f.fff  Minimum y ",ysm);
      outfile.ffln("    ysp = @f.fff  Maximum y ",ysp);
      outfile.ffln("    zsm = @f.fff  Minimum z ",zsm);
      outfile.ffln("    zsp = @f.fff  Maximum z ",zsp);
      if(xsp < xsm || ysp < ysm || zsp < zsm) {
        throwException("ERROR: 'read start' parameters have maximum less than minimum for some dimension(s)");
      }
    }
    return t;

  }


  int readArrays(Vector<String> linesV, int ii) throws Exception {
    StringBuffer arraybuf=new StringBuffer();

    Vector v=new Vector();

    if(debug) screen.ffln(" Reading arrays");
    // On entry ii is the line just before the first array line. On return it is the index of the
    // line that ended the read.
    ++ii;
    String line=fidoExpand(linesV.elementAt(ii).trim().toLowerCase());
    boolean reading=true;
    while(reading) {
      if(debug) screen.ffln(" New arrayline: <"+line+">");
      // A line starting with "com" is kept whole as one token, so its text is not split into words
      // that could be read as keywords.
      if(line.startsWith("com")) {
        v.add(line);
      } else {
        StringTokenizer stk=new StringTokenizer(line);
        while(stk.hasMoreTokens()) {
          String s=stk.nextToken();
          v.add(s);
        }
      }
      // Every line is lowercased and passed through fidoExpand before it is tokenized, so repeat
      // notation works inside array data.
      line=fidoExpand((linesV.elementAt(++ii)).trim().toLowerCase());

      // Stop at the 'end array' line
      if(line.startsWith("end") && line.indexOf("array") >-1) reading=false;
    }
    if(debug) screen.ffln(" last arrayline was <"+line+">");


    Array currentArray=null;
    StringBuffer sb=new StringBuffer();
    for(int j=0; j<v.size(); ++j) {
      String s=((String)v.elementAt(j)).toLowerCase();
      sb.append(s+" ");
    }
    String lin=sb.toString();

    for(int i=0; i< v.size(); ++i) {
      String toke=((String)v.elementAt(i)).toLowerCase();
      if(debug) screen.ffln(" Token "+i+" is <"+toke+">");

      // Label of array
      if(toke.startsWith("ara")) {
        // A keyword token must carry its value as "key=value". The value is read from the fifth
        // character on.
        if(toke.length()==3) throwException(" ERROR in readArray: 'ara' all by itself.  Need 'ara=###'");
        if(toke.length()==4) throwException(" ERROR in readArray: 'ara=' all by itself.  Need 'ara=###'");
        Array a=new Array(this);
        arrays.add(a);
        currentArray=a;

        a.number=parseInt(lin,toke.substring(4).trim());
        if(debug) screen.ffln(" array number "+a.number);
      }

      // Array x dimension
      if(toke.startsWith("nux")) {
        if(toke.length()==3) throwException(" ERROR in readArray: 'nux' all by itself.  Need 'nux=###'");
        if(toke.length()==4) throwException(" ERROR in readArray: 'nux=' all by itself.  Need 'nux=###'");
        if(debug) screen.println(" tok "+toke);
        currentArray.nux=parseInt(lin,toke.substring(4).trim());
        if(debug) screen.ffln(" nux is "+currentArray.nux);
      }

      // Array y dimension
      if(toke.startsWith("nuy")) {
        if(toke.length()==3) throwException(" ERROR in readArray: 'nuy' all by itself.  Need 'nuy=###'");
        if(toke.length()==4) throwException(" ERROR in readArray: 'nuy=' all by itself.  Need 'nuy=###'");
        currentArray.nuy=parseInt(lin,toke.substring(4).trim());
        if(debug) screen.ffln(" nuy is "+currentArray.nuy);
      }

      // Array z dimension
      if(toke.startsWith("nuz")) {
        if(toke.length()==3) throwException(" ERROR in readArray: 'nuz' all by itself.  Need 'nuz=###'");
        if(toke.length()==4) throwException(" ERROR in readArray: 'nuz=' all by itself.  Need 'nuz=###'");
        currentArray.nuz=parseInt(lin,toke.substring(4).trim());
        if(debug) screen.ffln(" nuz is "+currentArray.nuz);
      }

      // filling (end fill)
      if(toke.startsWith("end")) {
        if(debug) screen.ffln(" Got to 'end' that should be followed by 'fill'");
        ++i;
        // An "end" that is the last token finishes the read, and the index of the 'end array' line
        // is returned.
        if(i >= v.size() ) return ii;
        if(!((String)v.elementAt(i)).toLowerCase().startsWith("fill") )
          throwException(" ERROR in readArray: 'end' not followed by 'fill'");
        toke="";
        if(debug) screen.ffln("   had 'end fill' so now setting up to read next one");
      }
      if(toke.startsWith("fill")) {
        if(currentArray.nux <1 || currentArray.nuy <1 || currentArray.nuz <1)
          throwException(" ERROR in readArray: Got to a 'fill' with improper nux,nuy,nuz ("+currentArray.nux+","+currentArray.nuy+","+currentArray.nuz+")");
        // nux, nuy and nuz must all be set to at least 1 before 'fill', because the map is sized
        // from them here.
        currentArray.map=new String[currentArray.nux][currentArray.nuy][currentArray.nuz];
        String fillToke=null;

        toke=((String)v.elementAt(++i)).toLowerCase();
        if(debug) screen.ffln(" fill toke "+i+" is now <"+toke+">");
        boolean endis=false;
        // Cells fill with x varying fastest, then y, then z, each taking the next token in turn.
        for(int iz=0; iz< currentArray.nuz; ++iz) {
          for(int iy=0; iy< currentArray.nuy; ++iy) {
            for(int ix=0; ix< currentArray.nux; ++ix) {

              // Running out of tokens is an error only if another cell still needs a value.
              if(endis) throwException("ERROR: While in READ ARRAY, ran out of entries.");
              if(fillToke == null) {
                // A token "fX" fills this and every remaining cell with X, and no more tokens are
                // consumed.
                if(toke.startsWith("f")) {
                  fillToke=toke.substring(1).trim();
                }
                if(fillToke == null) {
                  currentArray.map[ix][iy][iz]=toke;
                  ++i;
                  if(i >= v.size()) {
                    endis=true;
                  } else {
                    toke=((String)v.elementAt(i)).toLowerCase();
                    if(i >= v.size() )
                      throwException("ERROR: While in READ ARRAY, ran out of entries.");
                    if(debug) screen.println(" I have read "+ix+" "+iy+" "+iz+" am now reading the next one");
                    if(debug) screen.println("   it is "+toke);
                    if(debug) screen.ffln(" toke "+i+" 2 is now <"+toke+">");
                    // Step back so that the outer loop's ++i lands on the "end" token and handles
                    // "end fill".
                    if(toke.startsWith("end")) --i;
                  }
                }
              }
              if(fillToke != null) currentArray.map[ix][iy][iz]=fillToke;
              if(debug) screen.ffln("  Array element "+ix+" "+iy+" "+iz+" = "+currentArray.map[ix][iy][iz]);
            }
          }
        }
        if(debug) screen.ffln("\n  NOW AT POINT TO make the array a unit filled with holes\n");
        if(debug) screen.ffln(" adding currentArray");
        if(debug) screen.ffln(" array count is now "+arrays.size());
      }
    }
    return ii;
  }


}
