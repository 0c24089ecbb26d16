package com.alnerio.slaterlib.utils;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {
	/**
	 * The result from the call.
	 */
	IabResult result;

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
    public IabException(IabResult r) {
        this(r, null);
    }
    /**
     * All other constructors end here, and cause may be null.
     */
    public IabException(IabResult r, Exception cause) {
        // The result's message becomes the exception message, so both report the same text.
        super(r.getMessage(), cause);
        result = r;
    }
    public IabResult getResult() { return result; }
}
