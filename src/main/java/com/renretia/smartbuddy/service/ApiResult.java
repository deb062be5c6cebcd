/*
 * Holds one API outcome as a mutable bean: a typed value, a message and an integer code, all unset
 * until the setters run, so an unset code reads 0.
 */
package com.renretia.smartbuddy.service;

/**
 * Generic wrapper for API response data
 */
public class ApiResult<Type> {
    private Type value;
    private String message;
    private int code;

    public Type getValue() {
        return value;
    }

    public void setValue(Type value) {
        this.value = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
