package com.apptimize;

// Configuration of the server API that image downloads go through.
public interface ApiConfig {
}
