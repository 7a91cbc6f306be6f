/*
 * Three public static strings, null until assigned; BridgeUtilTest sets b_2 to check the stored
 * token.
 */
package net.garrimex.a;

public class e {
    public static String a;
    public static String c;
    public static String b_2;
}
