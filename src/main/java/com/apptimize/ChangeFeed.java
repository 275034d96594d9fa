package com.apptimize;

// Stand-in for the cross-process change feed: each named call with the version (state checksum) after it
// would be replayed by a peer process on its thread through the bound methods. The calls come from those
// same methods here, so running them again in this process would apply every change twice; with no peer
// the feed only keeps the latest version.
final class ChangeFeed {
    private final BoundMethods bound;
    private final SdkThread thread;
    private volatile long version;

    ChangeFeed(BoundMethods bound, SdkThread thread) {
        this.bound = bound;
        this.thread = thread;
    }

    void push(long newVersion) {
        version = newVersion;
    }

    void publish(long newVersion) {
        version = newVersion;
    }

    void report(String name, long newVersion) {
        invoke(name, newVersion);
    }

    void invoke(String name, long newVersion, Object... args) {
        version = newVersion;
    }
}
