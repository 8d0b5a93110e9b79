/*
 * Holds static state shared across the app for the map screen: friends keyed by string and the
 * user's profile. It searches those friends by phone number, email or contact type. Every lookup
 * scans the map's values in HashMap order, which is unspecified.
 */
package pl.tormedor.killbo.common;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MapsActivityHelper {

    public static Set<String> mClusterIndex   = new HashSet<>();
    public static HashMap<String,MyFriend> mAllFriendsMarkers = new HashMap<>();

    public static MyProfile myProfile = new MyProfile(null);

    @Nullable
    public static MyFriend findMyFriendByNumberOrEmail(String msisdn){
        for( MyFriend mf : mAllFriendsMarkers.values() ){
            if( mf.phone_number!=null && mf.phone_number.length()>=6 && msisdn.length()>=6 && (mf.phone_number.equals(msisdn) || msisdn.endsWith(mf.phone_number) || mf.phone_number.endsWith(msisdn) ) ){
                return mf;
            }else if(mf.user_email !=null && mf.user_email.equals(msisdn)){
                return mf;
            }
        }
        return null;
    }

    /**
     * Returns the campaign seen last during iteration, which is not tied to insertion order.
     */
    public static MyFriend findLastCampaign(){
        MyFriend result = null;
        for( MyFriend mf : mAllFriendsMarkers.values() ){
            if( mf.getContactType() == MyFriend.FriendContactType.CAMPAIGN ){
                result = mf;
            }
        }
        return result;
    }

    /**
     * Collects the email of every campaign entry.
     */
    public static List<String> allCampaigns(){
        List<String> result = new ArrayList<>();
        for( MyFriend mf : mAllFriendsMarkers.values() ){
            if( mf.getContactType()== MyFriend.FriendContactType.CAMPAIGN ) result.add( mf.user_email );
        }
        return result;
    }
    
}
