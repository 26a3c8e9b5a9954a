/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.sybetro.MushroomWar;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.sybetro.MushroomWar.permission.C2D_MESSAGE";
    }
}
