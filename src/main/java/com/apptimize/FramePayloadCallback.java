package com.apptimize;

class FramePayloadCallback extends FrameEventCallback
{
    final PayloadCollector builder;
    final EventSource owner;

    FramePayloadCallback(final EventSource owner, final PayloadCollector builder) {
        final int count = EventSource.count;
        this.owner = owner;
        this.builder = builder;
        if (ApptimizeLog.toggle) {
            EventSource.count = count + 1;
        }
    }

    @Override
    public boolean accept(final FrameEvent frameEvent) {
        final int count = EventSource.count;
        this.builder.add(frameEvent.getPayload());
        if (count != 0) {
            ApptimizeLog.toggle = !ApptimizeLog.toggle;
        }
        return true;
    }
}
