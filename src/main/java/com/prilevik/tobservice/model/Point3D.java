/*
 * A point of three floats that Java serialization can write. The fixed serialVersionUID keeps
 * streams readable while the class stays compatible.
 */
package com.prilevik.tobservice.model;

import java.io.Serializable;

/**
 * A point of the large-space boundary.
 */
public class Point3D implements Serializable {

    private static final long serialVersionUID = 1L;

    public float x;
    public float y;
    public float z;

    public Point3D(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
