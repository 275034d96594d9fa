/*
 * Feeds each frame event's payload to the PayloadCollector during a walk over frame events.
 */
package com.apptimize;

class FramePayloadCallback extends FrameEventCallback
{
    final PayloadCollector collector;
    final EventSource owner;

    FramePayloadCallback(final EventSource owner, final PayloadCollector collector) {
        final int count = EventSource.count;
        this.owner = owner;
        this.collector = collector;
        if (ApptimizeLog.toggle) {
            EventSource.count = count + 1;
        }
    }

    /**
     * Returns true for every frame, so the walk never stops early.
     */
    @Override
    public boolean accept(final FrameEvent frameEvent) {
        final int count = EventSource.count;
        this.collector.add(frameEvent.getPayload());
        if (count != 0) {
            ApptimizeLog.toggle = !ApptimizeLog.toggle;
        }
        return true;
    }
}
