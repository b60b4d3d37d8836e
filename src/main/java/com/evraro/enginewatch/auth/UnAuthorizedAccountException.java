package com.evraro.enginewatch.auth;

/**
 * Exception class for the case that the account is not authorized.
 */
public class UnAuthorizedAccountException extends Exception {

}
