package com.apptimize;

// Tells the preview socket the attribute names when the experiment data changes.
final class Subscriber implements MetricsSink {
    private final PreviewClient persistence;

    Subscriber(PreviewClient persistence, AccessMarker marker) {
        this.persistence = persistence;
    }

    @Override
    public void onDataChanged() {
        if (persistence.isReady()) {
            persistence.sendKeys();
        }
    }
}
