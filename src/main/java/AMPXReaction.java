import java.io.IOException;

/** Reads one reaction's mt number and group cross sections from the current record.
 */
public class AMPXReaction extends MGReaction {
  /**
   * The record must already be open. mt is stored as a real and truncated to an int.
   */
  public AMPXReaction(int type, int groups, UnformattedFile uf) 
  throws IOException {
    this.type = type;
    this.mt = (int)uf.readReal();
    this.groups = groups;
    xs = uf.readReals(groups);
  }
}
