/*
 * Stand-in for the ads SDK's AdRequest: a plain request with nothing in it. No ad service here.
 */
package com.google.android.gms.ads;

/**
 * Empty, unlike the ads SDK's AdRequest, which is built through AdRequest.Builder.
 */
public class AdRequest {
}
