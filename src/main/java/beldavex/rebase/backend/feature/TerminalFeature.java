/*
 * Declares creation of a terminal connector sized in columns and rows, typed as Object and allowed
 * to throw any Exception.
 */
package beldavex.rebase.backend.feature;

import java.util.function.Consumer;

import beldavex.rebase.backend.BackendFeature;

public interface TerminalFeature extends BackendFeature {
    Object createTtyConnector(int columns, int rows, Consumer<String> onError) throws Exception;
}
