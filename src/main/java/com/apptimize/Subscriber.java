package com.apptimize;

// Tells the preview socket the attribute names when the experiment data changes.
final class Subscriber implements MetricsSink {
    private final ExperimentPersistence persistence;

    Subscriber(ExperimentPersistence persistence, AccessMarker marker) {
        this.persistence = persistence;
    }

    @Override
    public void onDataChanged() {
        if (persistence.isReady()) {
            persistence.sendKeys();
        }
    }
}
