// Stand-in for the MoPub ad service's error codes: no ad service exists here.
package com.mopub.mobileads;

/**
 * Only NO_FILL exists in this stub, unlike MoPub's enum, which has many codes.
 */
public enum MoPubErrorCode {
    NO_FILL
}
