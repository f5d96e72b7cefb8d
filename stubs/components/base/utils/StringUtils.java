// Stand-in for the maker's shared library (components.*), which is not to be had here.
package components.base.utils;

public class StringUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
