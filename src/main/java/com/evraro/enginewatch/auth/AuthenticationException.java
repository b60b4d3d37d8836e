/*
 * Checked exception that carries a ClientLogin failure reason. The no-argument constructor leaves
 * the reason null.
 */
package com.evraro.enginewatch.auth;

public class AuthenticationException extends Exception {

	private static final long serialVersionUID = -1113512671899892345L;

	private ClientLogin.Error error;

	public AuthenticationException(final ClientLogin.Error error) {
		this.error = error;
	}

	public AuthenticationException() {
	}

	public ClientLogin.Error getError() {
		return error;
	}

}
