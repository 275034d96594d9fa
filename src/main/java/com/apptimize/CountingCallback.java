package com.apptimize;

class CountingCallback extends FrameEventCallback
{
    final SdkParametersBuilder builder;
    final EventSource owner;

    CountingCallback(final EventSource owner, final SdkParametersBuilder builder) {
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
