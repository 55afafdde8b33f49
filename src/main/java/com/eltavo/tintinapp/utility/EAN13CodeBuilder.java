package com.eltavo.tintinapp.utility;

/**
 * Completes the first 12 digits of an EAN-13 code with its check digit.
 */
public class EAN13CodeBuilder {

    private static final String TAG = EAN13CodeBuilder.class.getSimpleName();

    private final String codeStringValue;

    public EAN13CodeBuilder(String codeString) {
        this.codeStringValue = codeString;
    }

    /**
     * The 12 digits followed by the check digit: weights 1 and 3 from the left, the check digit
     * brings the sum to a multiple of 10.
     */
    public String getFullcode() {
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            int digit = Character.digit(codeStringValue.charAt(i), 10);
            sum += (i % 2 == 0) ? digit : digit * 3;
        }
        int checkDigit = (10 - (sum % 10)) % 10;
        return codeStringValue.substring(0, 12) + checkDigit;
    }
}
