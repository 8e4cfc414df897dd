// Stand-in for the maker's leigh.mecha library, which cannot be had here.
package leigh.mecha.fabric;

public enum HandlerStatus {
    BREAK
}
