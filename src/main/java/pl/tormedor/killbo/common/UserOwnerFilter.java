/*
 * Search filter on a post's owner, passed between components through the Intent extras
 * "search.email" and "search.user_name" and written into a JSONObject. fromIntent reads only the
 * extras that are present, so missing ones stay null. toAutoLabelString prefers a non-empty name
 * and otherwise returns the email, which may also be null.
 */
package pl.tormedor.killbo.common;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class UserOwnerFilter {

    public String email;
    public String user_name;
    /**
     * Starts at -1; nothing in this class changes it.
     */
    public int correspondingLabelIndex = -1;

    public static UserOwnerFilter fromIntent(Intent intent){
        UserOwnerFilter emailFilter = new UserOwnerFilter();
        if (intent.hasExtra("search.email")){
            emailFilter.email = intent.getStringExtra("search.email");
        }

        if (intent.hasExtra("search.user_name")){
            emailFilter.user_name = intent.getStringExtra("search.user_name");
        }
        return emailFilter;
    }

    public String toAutoLabelString(){
        if (user_name!=null && !user_name.isEmpty())
            return user_name;
        else
            return email;
    }

    public void toIntent(Intent intent) {
        intent.putExtra("search.email",this.email);
        intent.putExtra("search.user_name",this.user_name);
    }

    public void toJson(JSONObject obj, boolean includeUserNameParam) {
        try{
            obj.put("email",this.email);
            // user_name is written only when the flag is true, even if it is null.
            if (includeUserNameParam)
            obj.put("user_name",this.user_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
