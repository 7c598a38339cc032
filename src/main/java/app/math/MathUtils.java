package app.math;

public final class MathUtils {

    /** Linear interpolation using a normal float between (0, 1) */
    public static float lerp(float from, float to, float position) {
        // position 0 returns from and 1 returns to; lerp(10, 20, 0.25) = 12.5.
        return (1 - position) * from + position * to;
    }

}
