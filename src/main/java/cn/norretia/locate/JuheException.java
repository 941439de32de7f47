/*
 * Checked exception carrying an optional integer status code beside the message. JHLocation raises
 * it with 3001 for an empty reply, 3002 for unparsable JSON, or the server's code. The many
 * overloads differ only in whether they take a message, a cause and a code.
 */
package cn.norretia.locate;

public class JuheException extends Exception {
	
	/**
	 * -1 means no code was supplied; only the constructors that take an int and setStatusCode
	 * change it.
	 */
	private int statusCode = -1;
	
	/**
     *
     * @param message
     */
    public JuheException(String message) {
    	super(message);
	}
    
    /**
     *
     * @param cause
     */
    public JuheException(Exception cause) {
    	super(cause);
	}

    /**
     *
     *
     * @param message
     * @param statusCode
     */
    public JuheException(String message, int statusCode) {
    	super(message);
        this.statusCode = statusCode;
	}
    
    /**
     *
     * @param message
     * @param cause
     */
    public JuheException(String message, Exception cause){
    	// Passing an Exception picks this overload over the Throwable one; both behave the same.
    	super(message, cause);
    }
    
    /**
     *
     * @param message
     * @param cause
     * @param statusCode
     */
    public JuheException(String message, Exception cause, int statusCode){
		super(message, cause);
		this.statusCode = statusCode;
	}
    
    
    /**
     *
     * @return statusCode
     */
	public int getStatusCode() {
		return statusCode;
	}

	public JuheException() {
        super();
    }

    /**
     *
     * @param message
     * @param cause
     */
    public JuheException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     *
     * @param cause
     */
    public JuheException(final Throwable cause) {
        super(cause);
    }

    public JuheException(int statusCode) {
        super();
        this.statusCode = statusCode;
    }


    /**
     * @param statusCode
     */
    public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
