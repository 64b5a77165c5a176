package com.google.ads;

/** Stand-in for the legacy AdMob SDK's banner size; the mediation adapters only pass it on. */
public class AdSize {
}
