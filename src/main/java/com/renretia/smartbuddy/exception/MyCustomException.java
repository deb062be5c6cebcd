package com.renretia.smartbuddy.exception;

/**
 * Checked exception carrying only a message, which is passed straight to Exception.
 */
public class MyCustomException extends Exception {

    public MyCustomException(String message){
        super(message);
    }
}
