package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

// Report of a signing certificate that the signature check did not recognise.
final class CertificateEvent extends HashMap<String, Object> {
    CertificateEvent(X509Certificate certificate) {
        put("subject", certificate.getSubjectX500Principal().getName());
        put("issuer", certificate.getIssuerX500Principal().getName());
        put("serialNumber", certificate.getSerialNumber().toString(16));
        put("notAfter", certificate.getNotAfter().getTime());
    }
}
