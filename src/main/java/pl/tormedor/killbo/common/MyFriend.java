package pl.tormedor.killbo.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact shown on the map: a friend's device or a campaign.
 */
public class MyFriend {

    public enum FriendContactType { FRIEND, CAMPAIGN }

    public String user_email;
    public String phone_number;
    private final FriendContactType contactType;

    public MyFriend(String user_email, String phone_number, FriendContactType contactType) {
        this.user_email = user_email;
        this.phone_number = phone_number;
        this.contactType = contactType;
    }

    public FriendContactType getContactType() {
        return contactType;
    }

    public void toJson(JSONObject obj) {
        try {
            obj.put("user_email", user_email);
            obj.put("phone_number", phone_number);
            obj.put("contact_type", contactType.name());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
