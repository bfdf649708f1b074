/** A fixed source; Oktoc keeps a field of this type but uses none yet. */
public interface Source {
}
