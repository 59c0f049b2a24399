/*
 * Declares the app's own package-scoped permission name as a string constant.
 */
package io.dravitra.u470584465854a929095;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "io.dravitra.u470584465854a929095.permission.C2D_MESSAGE";
    }
}
