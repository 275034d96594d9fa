package com.apptimize;

// Pairing of this device with the dashboard; the secret's first 12 chars end the app key it pairs.
final class PairingInfo {
    String pairingSecret;
}
