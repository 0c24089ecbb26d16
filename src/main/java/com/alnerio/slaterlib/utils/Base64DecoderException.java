/*
 * A checked exception that carries an optional detail message, which it passes through to
 * Exception.
 */
package com.alnerio.slaterlib.utils;

public class Base64DecoderException extends Exception {
    public Base64DecoderException() {}

    public Base64DecoderException(String s) {
        super(s);
    }
}
