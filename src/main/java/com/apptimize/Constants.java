package com.apptimize;

final class Constants {
    // API key used when the properties name none; none is built in.
    static String defaultConfigKey;
}
