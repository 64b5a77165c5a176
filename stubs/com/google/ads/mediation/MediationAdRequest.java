package com.google.ads.mediation;

/** Stand-in for the legacy AdMob SDK's mediation request; the mediation adapters only pass it on. */
public class MediationAdRequest {
}
