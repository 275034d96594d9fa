/*
 * Builds a String-to-URI converter that records every address it parses in the given collector.
 */
package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;

// Makes the converter that feeds a resource's image address into an ImageUriCollector.
final class ConverterFactory {
    private ConverterFactory() {
    }

    static Converter<?, ?> create(final ImageUriCollector collector) {
        return new Converter<String, URI>() {
            @Override
            public Class<String> getType() {
                return String.class;
            }

            @Override
            public URI accept(String value) {
                try {
                    // Only an address that parses reaches the collector; a malformed one becomes a
                    // ResourceParseException carrying the parser's message.
                    URI uri = new URI(value);
                    collector.add(uri);
                    return uri;
                } catch (URISyntaxException e) {
                    throw new ResourceParseException(e.getMessage());
                }
            }
        };
    }
}
