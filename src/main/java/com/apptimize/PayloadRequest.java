/*
 * Builds a participation event request whose fields carry a variant id and a serialised
 * Participation, set through chained calls on EventBuilder's fields map.
 */
package com.apptimize;

/** A single participation. */
final class PayloadRequest extends EventBuilder {
    private PayloadRequest() {
        super(3, "participation");
    }

    static PayloadRequest create() {
        return new PayloadRequest();
    }

    PayloadRequest variant(long variantId) {
        fields.put("variant", variantId);
        return this;
    }

    PayloadRequest payload(Participation item) {
        fields.put("participation", item.toJson());
        return this;
    }
}
