package com.eltavo.tintinapp.utility;

/**
 * Which terms CopyRightActivity shows, sent as the int extra "CopyrightConstant".
 */
public class CopyrightConstant {

    private static final String TAG = CopyrightConstant.class.getSimpleName();

    public static final int NONE = 0;
    public static final int ECHEALTH = 1;
    public static final int EPAY = 2;
    public static final int MEMBER_REG = 3;
}
