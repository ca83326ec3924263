package com.cattura.integration.publisher.vos;

import lombok.Value;

/**
 * Stand-in for the host's result of a credentials check: ok or not, and the message.
 */
@Value
public class AuthenticationResult {

	boolean _ok;
	String _message;

	public static AuthenticationResult success() {
		return new AuthenticationResult(true, null);
	}

	public static AuthenticationResult fromException(Exception exception) {
		return new AuthenticationResult(false, exception.toString());
	}

}
