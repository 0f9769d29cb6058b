/*
 * Sends a registered flag for the given hoemToken; returns nothing.
 */
package com.weldenor.gdserver.service;

public interface RegistrationInfoService {

	void sendIsRegistered(String hoemToken, boolean isRegistered);

}
