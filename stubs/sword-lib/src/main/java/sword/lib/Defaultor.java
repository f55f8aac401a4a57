// Stand-in for sword.lib.Defaultor (an outside library not on Maven Central): only the member the project calls.
package sword.lib;

public class Defaultor {

    /**
     * Returns value, or defaultValue itself when value is null.
     */
    public static <T> T get(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
