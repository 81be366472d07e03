package com.evlarix.kdsmart.kdxs;

/**
 * A request to the server with a missing or invalid parameter.
 */
public class InvalidRequestException extends Exception {
	public InvalidRequestException(String msg) {
		super(msg);
	}
}
