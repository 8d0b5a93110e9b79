/*
 * Mutable result of an account request. Only ActionCode is fixed at construction. Success starts
 * false, UserId starts at 0 and Users starts as an empty list; the other fields start null until
 * filled in.
 */
package pl.tormedor.killbo.common;

import java.util.ArrayList;
import java.util.List;

public class RegisterResult {
	
	public String Message;
	public final RegisterAction ActionCode;
	public List<RegisterAccount> Users = new ArrayList<>();
	public boolean Success = false;
	public Long UserId = 0L;
	public String Sessionkey;
	public String Action;
	public String UserName;
	public String UserEmail;
	public String Password;
	public String Uid;
	public String FbHeadicon;

	public RegisterResult(RegisterAction action){
		this.ActionCode = action;
	}

}
