// Why an ad request failed.
package com.cyreno.mwx2;

/**
 * A response whose code is null counts as success in AdRequestHandler.
 */
public enum MWXErrorCode {
    NO_FILL,
    SERVER_ERROR,
    INTERNAL_ERROR
}
