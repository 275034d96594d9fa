package com.apptimize;

/** Public API calls that are prepared through Apptimize.prepare. */
enum ApiCall {
    GET_EXPERIMENTS
}
