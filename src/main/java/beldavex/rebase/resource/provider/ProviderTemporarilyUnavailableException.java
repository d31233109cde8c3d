/*
 * Unchecked exception for a provider that cannot serve requests for now, with an optional
 * underlying cause.
 */
package beldavex.rebase.resource.provider;

public class ProviderTemporarilyUnavailableException extends RuntimeException {
    public ProviderTemporarilyUnavailableException(String message) {
        super(message);
    }

    public ProviderTemporarilyUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
