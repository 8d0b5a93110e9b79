/*
 * Robolectric tests for the helpers that keep app state on the device. These cover category
 * look-ups from resources, and blocked posts and users stored as comma-separated records in the
 * user_local_preferences file. They also cover the per-user cache of rated posts, the device UID
 * and the signed-in profile, local files with thumbnails, and the static friends map searched by
 * phone or e-mail. Most tests write through a helper and then read back through another helper, or
 * straight from preferences, to check the stored format.
 */
package pl.tormedor.killbo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import pl.tormedor.killbo.LocalConfiguration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Category look-ups, blocked lists, the rated-posts cache, the device UID, files and profiles. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the helpers write to, read directly here to check the stored
     * records.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE);

    @Test
    public void categoriesAreLookedUpBothWays() {
        // Look-ups match case exactly: the code food and the name Food match, but swapping their
        // case gives an empty string, not null.
        assertEquals("Food", CategoryHelper.categoryNameByCode(context, "food"));
        assertEquals("sport", CategoryHelper.categoryCodeByName(context, "Sport"));
        assertEquals("", CategoryHelper.categoryNameByCode(context, "Food"));
        assertEquals("", CategoryHelper.categoryCodeByName(context, "food"));
    }

    @Test
    public void blockedPostsKeepIdAndTimeOncePerPost() {
        UserPost post = new UserPost();
        post.id = "p7";
        BlockedPostsHelper.BlockPost(context, post);
        // Blocking the same post twice keeps a single record of the form id|digits.
        BlockedPostsHelper.BlockPost(context, post);
        String stored = prefs.getString("blockedposts", "");
        assertTrue(stored, stored.matches("p7\\|\\d+"));
        // ExtractIDs takes the part before | of each comma-separated record and skips blank
        // entries. So stored + ", ,p8" gives p7 and p8, and a lone space gives an empty list.
        assertEquals(Arrays.asList("p7", "p8"), BlockedPostsHelper.ExtractIDs(stored + ", ,p8"));
        assertEquals(Collections.emptyList(), BlockedPostsHelper.ExtractIDs(" "));
    }

    @Test
    public void blockedUsersKeepEmailAndNameRecords() {
        // A name that contains a comma is stored without it, since commas separate records.
        // Blocking the same e-mail again keeps the first record unchanged.
        BlockedUsersHelper.BlockUser(context, "ewa@example.com", "Ewa, Z");
        BlockedUsersHelper.BlockUser(context, "piotr@example.com", "Piotr");
        BlockedUsersHelper.BlockUser(context, "ewa@example.com", "Ewa again");
        String stored = prefs.getString("blockedusers", "");
        assertEquals("ewa@example.com|Ewa Z,piotr@example.com|Piotr", stored);
        assertEquals(Arrays.asList("Ewa Z", "Piotr"), BlockedUsersHelper.ExtractUserNames(stored));
        assertEquals(Arrays.asList("ewa@example.com", "piotr@example.com"), BlockedUsersHelper.ExtractUserEmails(stored));
        // The full email|name record is found by its name part, and a name that is not blocked
        // gives null.
        assertEquals("piotr@example.com|Piotr", BlockedUsersHelper.ConvertNameToFullRecord(context, "Piotr"));
        assertNull(BlockedUsersHelper.ConvertNameToFullRecord(context, "Anna"));
    }

    @Test
    public void ratedPostsCacheIsPerUserAndPost() {
        RatedDocsCache cache = new RatedDocsCache(context);
        // Adding the same pair twice is harmless, and a single removal then clears it.
        cache.addToCache("a@example.com", "p1");
        cache.addToCache("a@example.com", "p1");
        assertTrue(cache.isAlreadyVoted("a@example.com", "p1"));
        assertFalse(cache.isAlreadyVoted("b@example.com", "p1"));
        assertFalse(cache.isAlreadyVoted("a@example.com", "p2"));
        cache.removeFromCache("a@example.com", "p1");
        assertFalse(cache.isAlreadyVoted("a@example.com", "p1"));
    }

    @Test
    public void deviceUidPrefersTheSignedInUidThenAndroidIdWithItsSuffix() {
        // With no signed-in uid stored, the UID is the Android id with a fixed suffix appended,
        // while the WithoutControlSum variant gives the bare id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        assertEquals("abcAABBCCDD", LocalConfiguration.getUniqueDeviceUID(context.getContentResolver(), context));
        assertEquals("abc", LocalConfiguration.getUniqueDeviceUIDWithoutControlSum(context.getContentResolver(), context));

        RegisterResult login = new RegisterResult(RegisterAction.DO_LOGIN);
        login.Sessionkey = "s1";
        login.UserEmail = "a@example.com";
        login.UserName = "Anna";
        login.Uid = "uid-from-server";
        // The login result is stored through the context passed here, even though the profile was
        // made with null. From then on, getUniqueDeviceUID returns the server uid instead of the
        // Android id.
        new MyProfile(null).ProcessLoginOk(context, login);
        assertEquals("uid-from-server", LocalConfiguration.getUniqueDeviceUID(context.getContentResolver(), context));
        MyProfile stored = new MyProfile(context);
        assertEquals("s1", stored.getBackendSessionKey());
        assertEquals("Anna", stored.getDisplayName());
        // A login result without a head icon leaves it as an empty string.
        assertEquals("", stored.getHeadIcon());
        // Signing out ends the session but keeps the e-mail, which a fresh profile still shows. A
        // profile built without a context shows an empty e-mail.
        stored.signOut(context);
        assertFalse(new MyProfile(context).isSignedIn());
        assertEquals("a@example.com", new MyProfile(context).getDisplayEmail());
        assertEquals("", new MyProfile(null).getDisplayEmail());
    }

    @Test
    public void aMissingOrEmptyAndroidIdGivesNoUidAndOnlyAnActivityTellsTheUser() {
        // A null Android id gives a null UID, and with a plain application context no dialog
        // appears. An empty id read through an Activity also gives null, and then a dialog is
        // showing.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertNull(LocalConfiguration.getUniqueDeviceUID(context.getContentResolver(), context));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        android.app.Activity activity = Robolectric.setupActivity(android.app.Activity.class);
        assertNull(LocalConfiguration.getUniqueDeviceUID(activity.getContentResolver(), activity));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void localFilesAreSavedCopiedAndDeleted() throws Exception {
        assertTrue(FileHelper.saveFileLocally(context, "a.bin", new byte[]{1, 2, 3}));
        assertTrue(FileHelper.localFileExists(context, "a.bin"));
        // The name must match exactly; a prefix of an existing file name does not count.
        assertFalse(FileHelper.localFileExists(context, "a.bi"));
        assertTrue(FileHelper.copyFile(context, "a.bin", "b.bin"));
        // Copying a missing source returns false rather than throwing, and loading a missing file
        // below returns null.
        assertFalse(FileHelper.copyFile(context, "missing.bin", "c.bin"));
        try (FileInputStream in = FileHelper.loadFileLocally(context, "b.bin")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            assertArrayEquals(new byte[]{1, 2, 3}, out.toByteArray());
        }
        assertNull(FileHelper.loadFileLocally(context, "missing.bin"));

        // A 300 × 200 PNG is written to the cache directory and then copied in through the File
        // overload of copyFile.
        File picture = new File(context.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(FileHelper.copyFile(context, picture, "thumb.png"));
        Bitmap thumb = FileHelper.thumbFromLocalFile(context, "thumb.png");
        // The thumbnail must be 128 × 128 from a 300 × 200 source, so it does not keep the aspect
        // ratio. A file that is not an image gives null.
        assertEquals(128, thumb.getWidth());
        assertEquals(128, thumb.getHeight());
        assertNull(FileHelper.thumbFromLocalFile(context, "a.bin"));

        FileHelper.deleteLocalFile(context, "b.bin");
        assertFalse(FileHelper.localFileExists(context, "b.bin"));
    }

    @Test
    public void friendsAreFoundByPhoneSuffixOrEmailAndCampaignsListed() {
        // mAllFriendsMarkers is a static map shared across tests, so it is cleared before use and
        // again at the end.
        MapsActivityHelper.mAllFriendsMarkers.clear();
        MyFriend friend = new MyFriend("ewa@example.com", "600100200", MyFriend.FriendContactType.FRIEND);
        MyFriend campaign = new MyFriend("summer@example.com", null, MyFriend.FriendContactType.CAMPAIGN);
        MapsActivityHelper.mAllFriendsMarkers.put("ewa", friend);
        MapsActivityHelper.mAllFriendsMarkers.put("summer", campaign);

        // A number with a country prefix matches the stored nine digits, but a five-digit ending
        // alone does not. Only the CAMPAIGN entry counts as a campaign.
        assertSame(friend, MapsActivityHelper.findMyFriendByNumberOrEmail("+48600100200"));
        assertSame(friend, MapsActivityHelper.findMyFriendByNumberOrEmail("ewa@example.com"));
        assertNull(MapsActivityHelper.findMyFriendByNumberOrEmail("00200"));
        assertSame(campaign, MapsActivityHelper.findLastCampaign());
        assertEquals(Collections.singletonList("summer@example.com"), MapsActivityHelper.allCampaigns());
        MapsActivityHelper.mAllFriendsMarkers.clear();
        assertNull(MapsActivityHelper.findLastCampaign());
    }
}
