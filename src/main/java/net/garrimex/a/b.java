/*
 * Three public static strings, null until assigned; FaqExample fills them before building FAQ
 * data.
 */
package net.garrimex.a;

public class b {
    public static String a;
    public static String d;
    public static String p;
}
