package com.yy.yyalbum.sns.bind.yyoauth.exceptions;

/**
 * Unchecked, so callers need not declare it; failures reach the listener through onYYException.
 */
public class YYException extends RuntimeException {
	
	/** <code>serialVersionUID</code>. */
	private static final long serialVersionUID = 475022994858770424L;
	
	/**
	 * 构造一个YYException.
	 */
	public YYException() {
        super();
    }
	
	 /**
     * Instantiates a new YYException.
     *
     * @param msg exception message
     */
    public YYException(String msg) {
        super(msg);
    }
    
    /**
     * Instantiates a new YYException.
     *
     * @param msg exception message
     * @param cause the exception cause
     */
    public YYException(String msg, Throwable cause) {
        super(msg, cause);
    }
    
    /**
     * Instantiates a new YYException.
     *
     * @param cause the exception cause
     */
    public YYException(Throwable cause) {
        super(cause);
    }
    

}
