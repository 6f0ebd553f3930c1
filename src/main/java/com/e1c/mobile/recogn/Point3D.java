/*
 * Mutable holder for three double coordinates, with no behavior.
 */
package com.e1c.mobile.recogn;

public final class Point3D {
    public double coordinateX;
    public double coordinateY;
    public double coordinateZ;
}
