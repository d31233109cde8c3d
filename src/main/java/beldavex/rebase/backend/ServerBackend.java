/*
 * Defines a connectable backend that hands out a file system provider, an execution provider and
 * optional features registered by class.
 */
package beldavex.rebase.backend;

import java.util.Optional;

public interface ServerBackend {

    void connect();
    void disconnect();
    boolean isConnected();

    FileSystemProvider getFileSystem();

    ExecutionProvider getExecution();

    <T extends BackendFeature> Optional<T> getFeature(Class<T> featureClass);
    <T extends BackendFeature> void registerFeature(Class<T> featureClass, T feature);

}
