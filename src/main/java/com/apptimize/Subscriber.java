package com.apptimize;

// Tells the preview socket the attribute names when the experiment data changes.
final class Subscriber implements MetricsSink {
    private final PreviewClient previewClient;

    Subscriber(PreviewClient previewClient, AccessMarker marker) {
        this.previewClient = previewClient;
    }

    @Override
    public void onDataChanged() {
        if (previewClient.isReady()) {
            previewClient.sendKeys();
        }
    }
}
