/*
 * Prints text wrapped in an ANSI colour code, followed by a reset so that later output is
 * uncoloured.
 */
package anne.utils;

/**
 * Coloured console output.
 */
public final class CDEBUG {
    public static final String GREEN = "\u001B[32m";
    public static final String CYAN = "\u001B[36m";
    private static final String RESET = "\u001B[0m";

    private CDEBUG() {
    }

    public static void printf(String color, String text) {
        System.out.println(color + text + RESET);
    }
}
