/**
 * All sources go into one static list shared by the whole program, filled by add().
 */
public class AdjointSource  {
  public static AdjointSource[] list = new AdjointSource[1000];
  static int length = 0;
  public Cell cell;
  public int group;
  public double weight, fisw, radius;
  
  
  /** This constructor just notes values.
   * Essentially no error checking is done here.
   */
  public AdjointSource(Cell cell, int group, double weight, double fisw, double radius) {
    this.cell = cell;
    this.group = group;
    this.weight = weight;
    this.fisw = fisw;
    this.radius = radius;
  }
  
  
  /** This method notes the AdjointSource in the static
    * list, extending it if necessary.
    */
  public void add() {
    // When the list is full its capacity doubles, for example from 1000 to 2000, and the old
    // entries are copied over.
    if (length==list.length) {
      AdjointSource[] temp = new AdjointSource[length*2];
      for (int i=0; i<length; i++)   temp[i] = list[i];
      list = temp;
      System.out.println("\n  Extended AdjointSource to "+length*2);
    }
    list[length] = this;
    length++;
  }
  
  /** This method prints all active adjoint sources.
   */
  public static void printAll() {
    System.out.println(" Printing all AdjointSources");
    AdjointSource as;
    for (int i=0; i<length; i++) {
      as = list[i];
      System.out.println(" Cell "+as.cell.number+", group "+as.group+",wt "+as.weight+", fisw "+as.fisw);
    }
  }
  
  
  /** This method clears all active adjoint sources
    * by setting length to 0. This means that add() will overwrite
    * existing adjoint sources rather than adding to an ever longer list.
   */
  public static void clear() {
    // Old references stay in the array, but later add() calls overwrite them and printAll() no
    // longer reaches them.
    length = 0;
  }
}
