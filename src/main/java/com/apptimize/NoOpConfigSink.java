package com.apptimize;

// Config sink that ignores every configuration (used while the SDK is disabled).
final class NoOpConfigSink implements ConfigSink {
}
