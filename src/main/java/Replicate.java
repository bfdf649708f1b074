/** Replication offsets */
class Replicate {
     // 3-dim info
     double dxmin=0.0;
     /**
      * Each axis has a min/max pair, and all of them default to zero.
      */
     double dxmax=0.0;
     double dymin=0.0;
     double dymax=0.0;
     double dzmin=0.0;
     double dzmax=0.0;
} // end class Replicate
