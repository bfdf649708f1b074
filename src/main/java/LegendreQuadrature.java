/**
 * Gauss-Legendre quadrature nodes and weights, with conversions between
 * Legendre and algebraic moment representations.
 */
public class LegendreQuadrature {
    /**
     * Static, so every instance shares this order; each constructor call replaces it, along with
     * the static arrays x, wt and p, for all existing instances.
     */
    static int nx;
    /**
     * Quadrature nodes on [-1, 1], in ascending order and symmetric about zero; filled by the
     * constructor and read by setPL.
     */
    static double x[];
    /**
     * Weights matching x. In each table they add up to 1 rather than the interval length 2: for nx
     * = 4, 2 * (0.173927423 + 0.326072577) = 1. A weighted sum over the nodes therefore gives the
     * mean of a function over [-1, 1].
     */
    static double wt[];
    /**
     * Filled by setPL: p[k][i] holds P_k evaluated at node x[i]. It stays null until setPL runs.
     */
    static double p[][];
    
    int nmom;
    double[] moments;
    double[] coefs;
    int[] mask;
    
    boolean print = false;
    
    public static void main(String[] args) throws Exception {
        double[] v = { 1.0,   0.15404304289526893,   -2.471969076677476,   -0.5380455934512525,   3.2715922606664343,   1.0471446348251279 };
    }
    /**
     * LegendreQuadrature( int in_nx )
     *      Sets the quadrature nodes x and weights wt for the given order (at most 16).
     * @param in_nx
     * @throws Exception 
     */
    LegendreQuadrature( int in_nx ) throws Exception {
        
        // The static fields are assigned and the arrays allocated before the order is checked. An
        // order above 16 therefore throws only after nx, x and wt have been replaced by
        // zero-filled arrays of that size. An order of 0 matches no branch and throws nothing,
        // leaving empty arrays. A negative order fails at the allocation.
        nx = in_nx;
        x = new double[nx];
        wt = new double[nx];
        
        // For orders 1 to 16 exactly one of these branches matches, and it copies its fixed table
        // element by element into x and wt.
        if ( nx == 1 ) {
            double tmpw[] =  { 1.0 } ;
            double tmpx[] =  { 0.0 } ;
            for (int i = 0; i < nx; i++) {
                x[i] = tmpx[i];
                wt[i] = tmpw[i];
            }
        }
        if ( nx == 2 ) {
            double tmpw[] =  { 0.5,    0.5 } ;
            double tmpx[] =  { -0.577350269,   0.577350269 } ;
            for (int i = 0; i < nx; i++) {
                x[i] = tmpx[i];
                wt[i] = tmpw[i];
            }
        }
        if ( nx == 3 ) {
            double tmpw[] =  { 0.277777778,   0.444444444,   0.277777778 } ;
            double tmpx[] =  { -0.774596669,  0.0,   0.774596669 } ;
            for (int i = 0; i < nx; i++) {
                x[i] = tmpx[i];
                wt[i] = tmpw[i];
            }
        }
        if ( nx == 4 ) {
            double tmpw[] =   { 0.173927423,  0.326072577,    0.326072577,   0.173927423 } ;
            double tmpx[] =   { -0.861136312, -0.339981044,   0.339981044,   0.861136312 } ;
            for (int i = 0; i < nx; i++) {
                x[i] = tmpx[i];
                wt[i] = tmpw[i];
            }
        }
        if ( nx == 5 ) {
            double tmpw[] =   { 0.118463443,   0.239314335,    0.284444444,   0.239314335,   0.118463443 } ;
            double tmpx[] =   { -0.906179846, -0.53846931,   0.0,    0.53846931,   0.906179846 } ;
            for (int i = 0; i < nx; i++) {
                x[i] = tmpx[i];
                wt[i] = tmpw[i];
            }
        }
        if ( nx == 6 ) {
            double tmpw[] =  { 0.085662246,  0.180380787,   0.233956967,   0.233956967,   0.180380787,   0.085662246 } ;
            double tmpx[] =  { -0.932469514, -0.661209386,  -0.238619186,   0.238619186,   0.661209386,   0.932469514 } ;
            for (int i = 0; i < nx; i++) {
                x[i] = tmpx[i];
                wt[i] = tmpw[i];
            }
        }
        if ( nx == 7 ) {
            double tmpw[] =  { 0.064742483,   0.139852696,   0.190915025,   0.208979592,   0.190915025,   0.139852696,   0.064742483 } ;
            double tmpx[] =  { -0.949107912, -0.741531186,  -0.405845151,   0.0,   0.405845151,   0.741531186,   0.949107912 } ;
            for (int i = 0; i < nx; i++) {
                x[i] = tmpx[i];
                wt[i] = tmpw[i];
            }
        }
        if ( nx == 8 ) {
            double tmpw[] =  { 0.050614268,   0.111190517,   0.156853323,   0.181341892,   0.181341892,   0.156853323,   0.111190517,   0.050614268 };
            double tmpx[] =  { -0.960289856, -0.796666477,  -0.52553241,   -0.183434642,  0.183434642,   0.52553241,   0.796666477,   0.960289856 } ;
            for (int i = 0; i < nx; i++) {
                x[i] = tmpx[i];
                wt[i] = tmpw[i];
            }
        }
        if ( nx == 9 ) {
            double tmpw[] =  { 0.040637194,   0.09032408,   0.130305348,   0.156173539,  0.165119678,    0.156173539,  0.130305348,  0.09032408,   0.040637194  } ;
            double tmpx[] =  { -0.96816024, -0.836031107,  -0.613371433,   -0.324253423,   0.0,   0.324253423,  0.613371433,   0.836031107,   0.96816024  } ;
            for (int i = 0; i < nx; i++) {
                x[i] = tmpx[i];
                wt[i] = tmpw[i];
            }
        }
        if ( nx == 10 ) {
           double tmpw[] =  {  0.033335672,   0.074725675,   0.109543181,   0.13463336,   0.147762112,  0.147762112,    0.13463336,   0.109543181,   0.074725675,   0.033335672  } ;
           double tmpx[] =  {  -0.973906529, -0.865063367, -0.679409568,  -0.433395394,  -0.148874339,     0.148874339,   0.433395394,   0.679409568,   0.865063367,   0.973906529  } ;
            for (int i = 0; i < nx; i++) {
                x[i] = tmpx[i];
                wt[i] = tmpw[i];
            }
        }
        if ( nx == 11 ) {
           double tmpw[] =  {  0.027834284,   0.062790185,   0.093145105,   0.116596882,    0.131402272,   0.136462543,   0.131402272,   0.116596882,   0.093145105,   0.062790185,   0.027834284  } ;
           double tmpx[] =  {  -0.978228658, -0.8870626, -0.730152006,    -0.519096129,   -0.269543156,   0.0,   0.269543156,    0.519096129,   0.730152006,   0.8870626,  0.978228658  } ;
            for (int i = 0; i < nx; i++) {
                x[i] = tmpx[i];
                wt[i] = tmpw[i];
            }
        }
        if ( nx == 12 ) {
           double tmpw[] =  { 0.023587668,   0.053469663,   0.080039164,   0.101583713,   0.116746268,   0.124573523,   0.124573523,  0.116746268,   0.101583713,   0.080039164,    0.053469663,   0.023587668  } ;
           double tmpx[] =  { -0.981560634, -0.904117256, -0.769902674, -0.587317954,   -0.367831499,  -0.125233409,   0.125233409,    0.367831499,  0.587317954,    0.769902674,  0.904117256,   0.981560634  } ;
            for (int i = 0; i < nx; i++) {
                x[i] = tmpx[i];
                wt[i] = tmpw[i];
            }
        }
        if ( nx == 13 ) {
           double tmpw[] =  { 0.020242002,   0.04606075,   0.069436755,   0.08907299,   0.103908024,   0.11314159,   0.116275777,   0.11314159,  0.103908024,   0.08907299,   0.069436755,   0.04606075,   0.020242002 } ;
           double tmpx[] =  { -0.984183055, -0.917598399, -0.801578091,    -0.642349339, -0.448492751,   -0.230458316,   0.0,  0.230458316,    0.448492751,   0.642349339,  0.801578091,    0.917598399,  0.984183055  } ;
            for (int i = 0; i < nx; i++) {
                x[i] = tmpx[i];
                wt[i] = tmpw[i];
            }
        }
        if ( nx == 14 ) {
           double tmpw[] =  {  0.01755973,   0.040079044,   0.060759285,   0.078601584,   0.092769199,   0.102599232,    0.107631927,  0.107631927,    0.102599232,   0.092769199,   0.078601584,  0.060759285,  0.040079044,  0.01755973 } ;
           double tmpx[] =  { -0.986283809, -0.928434884, -0.827201315, -0.687292905,   -0.515248636,  -0.319112369,   -0.108054949,     0.108054949,  0.319112369,    0.515248636,    0.687292905, 0.827201315,   0.928434884,  0.986283809  } ;
            for (int i = 0; i < nx; i++) {
                x[i] = tmpx[i];
                wt[i] = tmpw[i];
            }
        }
        if ( nx == 15 ) {
           double tmpw[] =  { 0.015376621,    0.035183024,   0.05357961,    0.069785339,   0.083134603,   0.0930805,  0.099215743,   0.101289121,   0.099215743,  0.0930805,   0.083134603,    0.069785339,  0.05357961,   0.035183024,  0.015376621 } ;
           double tmpx[] =  { -0.987992518,  -0.937273392, -0.848206583, -0.724417731,  -0.570972173,  -0.394151347,   -0.201194094,   0.0,    0.201194094,   0.394151347,   0.570972173,   0.724417731, 0.848206583,   0.937273392,   0.987992518  } ;
            for (int i = 0; i < nx; i++) {
                x[i] = tmpx[i];
                wt[i] = tmpw[i];
            }
        }
        if ( nx == 16 ) {
            double tmpw[] = {   0.01357623,  0.031126762,   0.047579256,   0.062314486,    0.074797994,   0.08457826,   0.091301708,   0.094725305,  0.094725305,  0.091301708,  0.08457826,  0.074797994,  0.062314486,  0.047579256,  0.031126762,  0.01357623 } ;
            double tmpx[] = {  -0.989400935, -0.944575023, -0.865631202,  -0.755404408, -0.617876244,   -0.458016778,   -0.281603551,  -0.09501251,  0.09501251,   0.281603551,    0.458016778,  0.617876244,  0.755404408,   0.865631202, 0.944575023,   0.989400935 } ;
            for (int i = 0; i < nx; i++) {
                x[i] = tmpx[i];
                wt[i] = tmpw[i];
            }
        }
        // Orders up to 16 were handled by one of the branches above; only larger values reach this
        // throw.
        if (nx > 16 ) 
            throw new Exception(" Error: Cannot handle Legendre order " + nx + "\n\n     The limit is 16\n\n") ;
    }
    
    /**
     *  void invertLegendre( double[] legM )
     *  Builds the Legendre polynomial coefficient matrix, inverts it by row reduction
     *  and prints the algebraic moments obtained from the Legendre moments legM.
     */
    void invertLegendre( double[] legM ) {
        // The left half holds power-series coefficients of P_0..P_{n-1}, one polynomial per row.
        // The right half receives the identity and then the inverse. legM needs at least two
        // entries, because row 1 is written directly.
        double A[][] = new double[legM.length][ 2*legM.length ];
        
        
        A[0][0] = 1.0d;
        A[1][1] = 1.0d;
        
        // Three-term recurrence, with entry [k][j] being the coefficient of x^j in P_k. For k = 2
        // it gives A[2][0] = -(1)(1)/2 = -0.5 and A[2][2] = (3)(1)/2 = 1.5, so P_2 = 1.5x^2 - 0.5.
        for (int k = 2; k < legM.length; k++ ) {
            double ld = k; // convert from int to double
            for ( int j = 0; j < legM.length; j++ ) {
                A[k][j] =  -( ld - 1.0d) * A[k-2][j];
                if ( j > 0 )
                    A[k][j] += ( 2*ld - 1.0d) * A[k-1][j-1];
                A[k][j] /= ld;
            }

        } 
        
        // augment A with I
        for (int i=0; i<legM.length; i++) {
            for (int j=0; j<legM.length; j++) {
                if (i == j ) 
                    A[i][j+legM.length] = 1.0;
                else
                    A[i][j+legM.length] = 0.0;
            }
        }
        
        printArray( " Original A", A );
        
        // row reduce
        for(int i=0;i<legM.length;i++){
            for(int j=0;j<legM.length;j++){
                if (i != j ) { 
                    double ratio = -A[i][j] / A[j][j];
                    for(int k=0;k<2*legM.length;k++){
                        A[i][k] += ratio * A[j][k];
                    }
                }
            }
            
            // The diagonal entry is the divisor, so it is skipped here and set to 1 only after the
            // whole row has been scaled. Dividing it first would turn every later division into a
            // division by 1.
            for ( int jj = 0; jj < 2*legM.length; jj++ ) {
                if ( i != jj ) 
                    A[i][jj] /= A[i][i];
            }
            A[i][i] = 1.0d;
            printArray( "\n A after row " + i, A );
        }
         
            // compute sum for each row
        for(int i=0;i<legM.length;i++) {
            double algMom = 0.0;
            for(int j=0;j<legM.length;j++) {
                algMom += A[i][legM.length+j] * legM[j];
            }
            System.out.println( " Alg moment " + i + " is " + algMom );
        }
        
    }

double dot(double v1[], double v2[])
    {
    // On a length mismatch it prints a message and returns 0.0, which a caller cannot tell apart
    // from a genuine zero product.
    if (v1.length != v2.length) {
        System.out.println(" Cannot perform dot product-- Different vector lengths.");
        return 0.0;
    }
    else {
        double ptprod = 0;
        for (int i=0; i<v1.length; i++) {
            ptprod += v1[i] * v2[i];
        }
        return ptprod;
    }
    }

    /**
     * Solves a x = bb by Gaussian elimination without row exchanges, working on copies so both
     * inputs stay unchanged. The size comes from the column count of a, and a and bb need at least
     * that many rows and entries. Example: a = [[2,1],[4,3]], bb = [3,7] gives mult = 2, row 1
     * becomes [0,1] with c = 1, then x1 = 1 and x0 = (3 - 1)/2 = 1.
     */
    static double[] febs(double a[][], double bb[]) {
        //Forward Elimination w Backward Substitution
        int length = a[0].length;
        double b[][] = new double[length][length];
        double c[] = new double[length];
        double x[] = new double[length];
        
        for (int i=0; i<c.length; i++) {
            c[i] = bb[i];
            for (int j = 0; j<c.length; j++) {
                b[i][j] = a[i][j];
            }
        }
        
        int n = c.length;
        if (n != b.length || n != b[0].length ) {
            System.out.print(" febs error: Arrays not properly sized.");
            System.exit(0);
        }
        // Each pivot b[k][k] must be nonzero when it is reached, because no rows are exchanged.
        // Rows with a zero multiplier are left as they are.
        for (int k = 0; k < n - 1; k++) {
            // Forward Elimination
            for (int i = k + 1; i < n; i++) {
                // for each row below k
                double mult = b[i][k] / b[k][k];  
                if (mult != 0.0) {
                    // Starting at column k is enough: the entries of row i to the left of k were
                    // already zeroed by earlier pivots.
                    for (int j = k; j < n; j++) {
                        //for each column, from k to end
                        b[i][j] -= mult*b[k][j];
                    }
                    c[i] -= mult * c[k];
                    
                }
            }
        }
        // The matrix is now upper triangular, so each unknown is solved from the last row upward
        // using the values already found below it.
        for (int k = n -1; k > -1; k--) {
            // Backward Substitution
            x[k] = c[k];
            for (int j = k+1; j < n; j++) {
                x[k] -= b[k][j] * x[j];
            }
            x[k] /= b[k][k];
        }
    
        return x;
    }
    
    /**
     * Same elimination as febs, but sized by bb.length and solving a modified copy of a. In column
     * substCol1 (or substCol2), row i receives substVec1[i] (or substVec2[i]) times 2i+1; row 2,
     * for instance, is scaled by 5. When both column indices are equal, substVec1 wins.
     */
    double[] febsWithSubstitution(double a[][], double bb[], int substCol1, double[] substVec1, int substCol2, double[] substVec2) {
        // Forward Elimination w Backward Substitution
        // columns substCol1 and substCol2 of a are replaced by substVec1 and substVec2, each entry scaled by (2i+1)
        int length = bb.length;
        double b[][] = new double[length][length];
        double c[] = new double[length];
        double x[] = new double[length];

        for (int i=0; i<c.length; i++) {
            c[i] = bb[i];
            for (int j = 0; j<c.length; j++) {
                if ( j == substCol1)
                    b[i][j] = (substVec1[i]) * (2*i + 1);
                else if ( j == substCol2)
                    b[i][j] = (substVec2[i]) * (2*i + 1);
                else
                    b[i][j] = a[i][j];
            }
        }

        int n = c.length;
        if (n != b.length || n != b[0].length ) {
            System.out.print(" febs error: Arrays not properly sized.");
            System.exit(0);
        }
        for (int k = 0; k < n - 1; k++) {
            // Forward Elimination
            for (int i = k + 1; i < n; i++) {
                // for each row below k
                boolean hitDiagonal = false;
                double mult = b[i][k] / b[k][k];
                if (mult != 0.0) {
                    for (int j = k; j < n; j++) {
                        //for each column, from k to end
                        b[i][j] -= mult*b[k][j];
                        // The flag is raised only when this subtraction leaves exactly 0.0 on the
                        // diagonal of row i, and only for rows whose multiplier was nonzero.
                        if ( (i == j ) && (b[i][j] == 0.0) ) {   // hit a zero entry on cur diagonal, fix it by swapping the two rows
                            hitDiagonal = true;
                        }
                    }
                    c[i] -= mult * c[k];
                }
                // Swaps rows i-1 and i, including their right-hand sides, only when both lie
                // strictly below pivot row k. Both rows already have a zero in column k at this
                // point, so the pivot row and the finished columns stay intact.
                if (hitDiagonal && i-1 > k) { // ugly, but swap everything; the pivot row k stays
                    double tmp = c[i-1];
                    c[i-1] = c[i];
                    c[i] = tmp;

                    for ( int j = 0; j < n; j++ ) {
                        double tmp2 = b[i-1][j];
                        b[i-1][j] = b[i][j];
                        b[i][j] = tmp2;
                    }
                }
            }
        }
        // Back substitution, identical to the one in febs, applied to the eliminated and possibly
        // row-swapped system.
        for (int k = n -1; k > -1; k--) {
            // Backward Substitution
            x[k] = c[k];
            for (int j = k+1; j < n; j++) {
                x[k] -= b[k][j] * x[j];
            }
            x[k] /= b[k][k];
        }

        return x;
    }
    
    /**
     * The matrix is sized by the static nx, not by largMom. Rows from largMom up to nx-1 stay
     * zero, apart from rows 0 and 1, which are always set. Inverting the result therefore needs
     * largMom equal to nx, and nx must be at least 2.
     */
    double[][] legendreToAlgebraicMatrix(int largMom ) {
        
        // row k holds the power-series coefficients of the Legendre polynomial P_k
        double LAC[][] = new double[nx][nx];
        
        LAC[0][0] = 1.0d;
        LAC[1][1] = 1.0d;
        
        // cnk1 and cnk2 are the recurrence factors (2k-1)/k and (k-1)/k. For k = 2 they are 1.5
        // and 0.5, giving LAC[2][0] = -0.5 and LAC[2][2] = 1.5.
        for (int k = 2; k < largMom; k++ ) {
            
            double ld = k; // convert from int to double
            double cnk1 = ( 2.0d*ld - 1.0d ) / ld;
            double cnk2 = ( ld - 1.0d ) / ld;
            
            // P_k = ( (2k-1) * x * P_{k-1} - (k-1) * P_{k-2} ) / k
            for ( int j = 0; j < (k+1); j++ ) {   // k+1 since columns start at 0


                // Column 0 has no x*P_{k-1} contribution, so it receives only the subtracted term,
                // applied to Java's zero-initialised entry.
                if ( j > 0 )
                    LAC[k][j] = cnk1 * LAC[k-1][j-1];
                LAC[k][j] -= cnk2 * LAC[k-2][j];
            }
        } 
        // After the transpose, entry [j][k] is the coefficient of x^j in P_k. Multiplying by a
        // vector of Legendre expansion coefficients therefore yields power-series coefficients.
        return transpose(LAC);
    }
    
    double[][] algebraicToLegendreMatrix(int largMom ) {
        // The inverse maps power-series coefficients to Legendre coefficients, for example x^2 to
        // (1/3, 0, 2/3).
        double LCA[][] = invert( legendreToAlgebraicMatrix( largMom ) );           
        return LCA; 
    }

    double[] add( double v1[],  double v2[])
    {
        // The length is taken from v1, so v2 must have at least as many entries.
        int nterms = v1.length;
        double[] v3 = new double[nterms];
        for (int i=0; i<nterms; i++) {
            v3[i] = v1[i] + v2[i];
        }
        return v3;
    }

    /**
     * m may be rectangular: the output has one entry per row of m, and each row must have at least
     * x.length entries.
     */
    static double[] multiply(double[][] m, double[] x) {
        int nterms = x.length;
        int order = m.length;
        double[] b = new double[order];
        for (int i = 0; i < order; i++) {
            b[i] = 0.0d;
            for (int j = 0; j < nterms; j++) {
                b[i] = b[i] + m[i][j]*x[j];
            }
        }
            
        return b;
    }

    double sum(double[] vec) {
        // Sum the first nx entries
        double sum = 0;

        // Uses the static order nx, not vec.length, so vec needs at least nx entries and any extra
        // ones are ignored. Applied to wt from the tables it gives 1.
        for (int i = 0; i< nx; i++) {
            sum = sum + vec[i];
        }
        return sum;
    }
    
    double[][] multiply(double[][] a, double[][] b) {
        // Square product of size b[0].length; a must have at least that many rows and columns.
        int n = b[0].length;
        double c[][] = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                c[i][j] = 0.0d;
                for (int k = 0; k < n; k++) {
                    c[i][j] = c[i][j] + a[i][k] * b[k][j];
                }
            }
        }
        return c;
    }
    
    /**
     * Gauss-Jordan elimination on the augmented matrix [a | I] without row exchanges, so every
     * pivot must be nonzero when it is reached. Example: [[2,0],[1,1]] gives row 0 = [1,0,0.5,0],
     * then row 1 = [0,1,-0.5,1], so the inverse is [[0.5,0],[-0.5,1]].
     */
    double[][] invert(double[][] a) {
        // Gauss-Jordan method for matrix inversion
        int n = a[0].length;
        double[][] b = new double[n][2*n];
        double[][] c = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                b[i][j] = a[i][j];
            }
            b[i][i+n] = 1.0d;
        }
        for (int i = 0; i < n; i++) {
            // normalize pivot row
            double norm = b[i][i];
            // Starting at column i is enough, because earlier pivots already zeroed the entries to
            // its left. After this loop b[i][i] is 1, so mult below equals b[j][i].
            for (int k = i; k < 2*n; k++) {
                b[i][k] = b[i][k] / norm;
            }
            
            // row reduce
            for (int j = 0; j < n; j++) {
                if (j != i) {
                    double mult = b[j][i] / b[i][i];
                    if (mult != 0.0) {
                        for (int k = i; k < 2*n; k++) {
                            b[j][k] = b[j][k] - mult * b[i][k];
                        }
                    }
                }
            }
        }
        
        // transfer augmented inverse to c
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                c[i][j] = b[i][j+n];
            }
        }
        return c;
    }

    double[] calcAlgMoments( double[] legMomCoefs, double LAC[][] )
    {
        //  number of terms for each algebraic moment
        int nAMal = LAC[0].length;
        // number of terms in each Legendre moment
        int nLMal = legMomCoefs.length;
        // moments
        double[] moment = new double[nAMal];
        
        // Reads LAC by column, pairing coefficient k with row k, then multiplies the sum by the
        // number of Legendre coefficients: with 3 coefficients, every moment is tripled. LAC needs
        // at least legMomCoefs.length rows.
        for (int i = 0; i < nAMal; i++) {
            moment[i] = 0.0d;
            for (int k = 0; k<nLMal; k++) {
                moment[i] += LAC[k][i]*legMomCoefs[k];
            }
            moment[i] *= nLMal;
        }
        return moment;
    }
    
    static void printVector(String header, double[] vector) {
        for (int i = 0; i < vector.length; i++) {
                // The header is concatenated into the format string, so any '%' in it is treated
                // as a format specifier.
                System.out.printf(header + " %1$3d   %2$12.5e\n", i, vector[i]);
        }
    } 
    static void printArray(String header, double[][] meshArray) {
        for (int i = 0; i < meshArray.length; i++) {
            // Every row is walked using the width of row 0, so the array is assumed to be
            // rectangular.
            for (int k = 0; k < meshArray[0].length; k++) {
                System.out.printf(header + " %1$3d %2$3d  %3$12.5e\n", i,k,meshArray[i][k]); 
            }
        }
    }
    
    double[] convertLegendreToAlgebraic(double[] moments) {
        // Maps Legendre expansion coefficients to power-series coefficients. The result has nx
        // entries, whatever the length of moments.
        return multiply( legendreToAlgebraicMatrix( moments.length ), moments );
           
    }
    
    double[] convertLegendreMomentsToAlgebraic(double[] moments) {
        // With Legendre moments m = L^T a, where L is legendreToAlgebraicMatrix and a holds the
        // algebraic moments, the algebraic moments are a = (L^-1)^T m. This path inverts, so
        // moments.length must equal nx.
        return multiply( transpose( algebraicToLegendreMatrix( moments.length ) ), moments );
           
    }
    
    double[] convertAlgebraicMomentsToLegendre(double[] moments) {
        // Computes m = L^T a. For a = (1, 0, 1/3), m_2 = 1.5*(1/3) - 0.5*1 = 0.
        return multiply( transpose( legendreToAlgebraicMatrix( moments.length ) ), moments );
           
    }
    
    double[] convertAlgebraicToLegendre(double[] moments) {
        // Power-series coefficients to Legendre coefficients through the inverse, so it needs
        // moments.length equal to nx.
        return multiply( algebraicToLegendreMatrix( moments.length ), moments );
           
    }
    
    /**
     * Needs n >= i, since the recursion stops only when n reaches i. Example: factorial(5, 2) =
     * 5*4*3 = 60. With i = 0, any n above 12 overflows int.
     */
    static int factorial( int n, int i )
    {
        // product n * (n-1) * ... * (i+1); 1 when n == i
        if (n == i) {
            return 1;
        }
        else {
            return (n*factorial(n-1, i));
        }
        
    }
    
    /**
     * The column count comes from row 0, so every row must have at least that many entries.
     */
    static double[][] transpose (double[][] A) {
        int n = A.length; // number of rows
        int m = A[0].length; // number of columns
        double B[][] = new double[m][n];
        
        for (int i=0; i< n; i++) {
            for (int j=0; j < m; j++) {
                B[j][i] = A[i][j];
            }
        }
        return B;
    }
    
    /**
     * Requires the constructor to have run and nx >= 2, because pl[1] is written. pl is reused for
     * each node, and every entry is overwritten before being copied into column i of p.
     */
    void setPL() {
        double pl[] = new double[nx];
        p = new double[nx][nx];
        
        for(int i = 0; i<nx; i++) {
            // n=0 and n=1
            pl[0] = 1.0d;
            pl[1] = x[i];
            for (int n = 2; n < nx; n++) {
                // Same recurrence as the coefficient tables, evaluated numerically. For nx = 3 at
                // node 0.774596669, P_2 = (3*0.6 - 1)/2 = 0.4.
                pl[n] = ( ( 2*n-1 )*x[i]*pl[n-1] - ( n-1 )*pl[n-2] ) / n;
            }
            for ( int k = 0; k < nx; k++ ) {
                p[k][i] = pl[k];
            }
        }
    }
    
    double p(int i, int j) {    
        // Returns P_i at node x[j]. The method shares its name with the static field p, which Java
        // allows.
        return p[i][j];
    }

    double pT(int i, int j) {    
        // Transposed access: returns P_j at node x[i].
        return p[j][i];
    }
    
}
