package com.apptimize;

/** Public API calls that are prepared through Apptimize.trackApiCall. */
enum ApiCall {
    GET_EXPERIMENTS
}
