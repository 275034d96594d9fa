/*
 * Exposes the client identity as a value named "identity": getValue asks the ClientIdentity on
 * every call, and setValue always throws.
 */
package com.apptimize;

/** Read-only provider of the client identity. */
final class IdentityProvider extends ValueProvider<Object> {
    private final ClientIdentity clientIdentity;

    IdentityProvider(ClientIdentity clientIdentity) {
        this.clientIdentity = clientIdentity;
    }

    @Override
    public String getName() {
        return "identity";
    }

    @Override
    public Object getValue() {
        return clientIdentity.getIdentity();
    }

    @Override
    public void setValue(Object value) {
        throw new UnsupportedOperationException("identity is read-only");
    }
}
