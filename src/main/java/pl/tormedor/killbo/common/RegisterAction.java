/*
 * Kinds of account request: login, registration, password reset and two provider-specific logins.
 */
package pl.tormedor.killbo.common;

public enum RegisterAction {DO_LOGIN,DO_REGISTER, PASSWORD_RESET, DO_FB_LOGIN,DO_GPLUS_LOGIN}
