package com.apptimize;

/** Owner of FramePayloadCallback; count is a switch it reads (0 unless flipped). */
class EventSource {
    static int count;
}
