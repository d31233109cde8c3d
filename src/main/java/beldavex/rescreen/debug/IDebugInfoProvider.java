package beldavex.rescreen.debug;

import java.util.List;

/**
 * Lets a class supply debug lines for each overlay column; both default to empty.
 */
public interface IDebugInfoProvider {
    
    default List<String> getLeftLines() {
        return List.of();
    }
    
    default List<String> getRightLines() {
        return List.of();
    }
}
