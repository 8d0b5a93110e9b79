/*
 * Pairs a numeric user id with a user name, both set only through the constructor.
 */
package pl.tormedor.killbo.common;

public class RegisterAccount {
	private long user_id;
	private String user_name;

	public RegisterAccount(long user_id, String userName) {
		this.user_id = user_id;
		this.user_name = userName;
	}

}
