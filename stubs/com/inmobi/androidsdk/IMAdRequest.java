/*
 * Stand-in for the InMobi ad SDK's ad request: it carries nothing and asks no server.
 */
package com.inmobi.androidsdk;

public class IMAdRequest {
}
