package com.eltavo.tintinapp.utility;

/**
 * Which screen asked for the e-pay password, sent as the int extra "BarcodeSrcConstant"; decides
 * where EpayPwdActivity goes after the password (-1 is its "not given").
 */
public class BarcodeSrcConstant {

    private static final String TAG = BarcodeSrcConstant.class.getSimpleName();

    public static final int NONE = 0;
    public static final int EPAY = 1;
    public static final int ECHEALTH_STORE = 2;
    public static final int ECHEALTH_PAY = 3;
    public static final int ECPAY_AUTH_PAY = 4;
    public static final int ECPAY_AUTH_STORE = 5;
}
