package com.apptimize;

// Listener of the preview commands and of participations/events (Apptimize.listener).
interface SdkListener extends PreviewCommandHandler, ParticipationListener {
}
