/*
 * Holds a response text together with a throwable; the constructor sets both fields, and the
 * getters and setters read or replace each one on its own.
 */
package com.company.product.socket.sending.dto;

public class ErrorRuntimeObject {
    private String responseText;

    private Throwable t;

    public String getResponseText() {
        return responseText;

    }

    public Throwable getT() {
        return t;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    public void setT(Throwable t) {
        this.t = t;
    }

    public ErrorRuntimeObject(String responseText, Throwable t) {
        this.responseText = responseText;
        this.t = t;
    }
}
