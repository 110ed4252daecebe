/*
 * Narrows a MarkerInfo's doubles to floats, so values lose precision and any magnitude past the
 * float range becomes infinity.
 */
package com.prilevik.tobservice.model;

/**
 * MarkerInfo in floats.
 */
public class MarkerInfoF {

    public float x;
    public float y;
    public float z;

    public MarkerInfoF(MarkerInfo info) {
        x = (float) info.x;
        y = (float) info.y;
        z = (float) info.z;
    }

    public static MarkerInfoF[] convert(MarkerInfo[] infos) {
        // The result keeps each input's index and length. A null array fails on length, and a null
        // element fails in the constructor.
        MarkerInfoF[] converted = new MarkerInfoF[infos.length];
        for (int i = 0; i < infos.length; i++) {
            converted[i] = new MarkerInfoF(infos[i]);
        }
        return converted;
    }
}
