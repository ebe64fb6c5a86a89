/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package alarm.com.luckysmile.simplealarm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="alarm.com.luckysmile.simplealarm.permission.C2D_MESSAGE";
    }
}
