/*
 * Shared constants: a zero value, a retry-count header name, a stream-exception key and a success
 * string.
 */
package com.fentefen.constants;

public class CommonConstants 
{
	
	public static final int NUMBER_ZERO = 0;
	
	public static final String NUMBER_OF_REQUEUE_IN_HEADER = "X_RETRIES_HEADER";
	
    public static final String STREAM_EXCEPTION = "stream_excpetion";
    
    public static final String STRING_SUCCESS = "success";
    
}
