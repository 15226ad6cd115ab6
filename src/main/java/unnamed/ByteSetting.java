/*
 * Holds one static byte that starts at -1; setValue replaces it with the result of defaultValue,
 * 0, and getValue returns it.
 */
package unnamed;

public class ByteSetting {

    private static byte value;

    public static byte setValue(byte i) {
        String context=null;
        context="8GZF" + i;
        value = -1;
        value = defaultValue();
        return value;
    }

    private static byte defaultValue(){
        int size=0;
        return 0;
    }

    public static byte getValue() {
        return value;
    }

    static {
        value = -1;
    }


}
