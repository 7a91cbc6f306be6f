/*
 * Nested holders of public static strings and flags, unset until assigned; FaqExample fills every
 * one before it builds FAQ data.
 */
package net.garrimex.a;

public class c {
    public static class d {
        public static String a;
        public static String b;
        public static boolean h;
        public static boolean j;
    }

    public static class c_2 {
        public static String v;
        public static String s;
    }
}
