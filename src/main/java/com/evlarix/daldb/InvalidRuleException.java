package com.evlarix.daldb;

/**
 * Thrown by {@link ValidationRule#create(String)} for text that is not a validation rule.
 */
public class InvalidRuleException extends Exception {

	public InvalidRuleException(String message) {
		super(message);
	}
}
