/**
 * Links a cell to one surface by signed number: a negative number sets sense to -1 and is negated
 * before the lookup, and the constructor throws when no surface matches. Connector starts as AND,
 * and both construction and print echo the surface to standard output.
 */
class SurfaceInCell {

    MCNP mcnp;
    MCNPSurface surf;   // surface
    int sense;          // 1 or -1
    int connector;     // AND or OR
    static int AND = 0;
    static int OR = 1;

    SurfaceInCell(MCNP mcnp, int surfnum) throws Exception {
        System.out.println(" Creating new SurfaceInCell for surfNumber " + surfnum);
        this.mcnp = mcnp;
        sense = 0;
        connector = AND;
        sense = 1;
        if (surfnum < 0) {
            sense = -1;
            surfnum = -surfnum;
        }

        // Find correct surface pointer
        surf = this.mcnp.findSurfaceByNumber(surfnum);
        if (surf == null) {
            throw new Exception(" Could not find surface " + surfnum);
        }

        System.out.println("\n New SurfaceInCell: \n   Sense: " + sense);
        surf.print(System.out);
    }

    void print() {
        System.out.println("********\n Surface in cell.\n\n  Surface:");
        surf.print(System.out);
        System.out.println("      Sense: " + sense);
    }
}
