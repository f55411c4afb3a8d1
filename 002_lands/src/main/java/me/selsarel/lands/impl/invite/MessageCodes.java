/*
 * Holds four named integer constants whose names repeat their values.
 */
package me.selsarel.lands.impl.invite;

public class MessageCodes {

    public static final int CODE_90 = 90;
    public static final int CODE_91 = 91;
    public static final int CODE_1001 = 1001;
    public static final int CODE_1002 = 1002;

}
