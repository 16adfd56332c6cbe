/*
 * Callbacks that end the device sign-in and the last-config request; the second passes the answer
 * on.
 */
package com.aldetra.interfaces;

public interface IUser {
	/**
	 * Called after the device sign-in stored a new cookie.
	 */
	public void onSingIn();

	/**
	 * Called with the answer of the last config request, or null when none came.
	 */
	public void onLastConfigReceived(String lastConfig);
}
