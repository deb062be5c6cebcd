package com.renretia.smartbuddy.exception;

/**
 * Checked exception with two codes: the one-argument constructor sets only errorCode, and the
 * message constructor sets only detailCode, leaving errorCode at -1.
 */
public class GeneralException extends java.lang.Exception {

    private int errorCode = -1;
    private int detailCode;

    public GeneralException(int customCode) {
        errorCode = customCode;
    }

    public GeneralException(int customCode, String errorString) {
        super(errorString);
        detailCode = customCode;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
