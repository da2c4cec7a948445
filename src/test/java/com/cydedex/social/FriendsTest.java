package com.cydedex.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.cydedex.AppHost;
import com.cydedex.R;
import com.cydedex.account.AccountSteps;
import com.cydedex.data.ContactInfo;
import com.cydedex.session.LoginManager;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.friends.FriendProfileActivity;
import com.cydedex.ui.friends.MomentDetailActivity;
import com.cydedex.ui.friends.SearchNewFriendActivity;
import com.cydedex.ui.friends.UserMomentsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.CloudServer;

/**
 * Me, contacts: another account found by its address and asked to be a friend; once it
 * accepts, it is in the contacts, and a comment on its moment reaches the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    private static final String FRIEND = "friend@example.com";

    @Test
    public void addsAFriendAndCommentsOnTheirMoment() throws Exception {
        Activity contacts = AccountSteps.openFromMe(R.id.item_contacts);
        String friendToken = SocialSteps.account(FRIEND, "friend123");

        // The add button of the contacts page, the search icon, the address.
        AccountSteps.pressAction(contacts, 7);
        Activity search = AppHost.runUntil(SearchNewFriendActivity.class, 5000);
        AppHost.run(500);
        Toolbar bar = SocialSteps.find(search.getWindow().getDecorView(), Toolbar.class);
        bar.getMenu().findItem(R.id.menu_item_add_friend).expandActionView();
        AppHost.run(300);
        SocialSteps.find(search.getWindow().getDecorView(), SearchView.class).setQuery("friend@", true);
        AppHost.run(2000);
        assertTrue(AppHost.visibleTexts(search).contains(FRIEND));
        // The list's row 0 is its header: the found account is row 1.
        ListView found = SocialSteps.find(search.getWindow().getDecorView(), ListView.class);
        AccountSteps.pressItem(found, 1);
        Activity add = AppHost.runUntil(StandardActivity.class, 5000);
        AppHost.run(1000);
        AccountSteps.click(add, R.id.addfriend_sumbit);
        AppHost.run(2000);

        // The cloud holds the request for the other account, which accepts it and posts a moment.
        JSONArray requests = AccountSteps.post("/user/friendrequest", "tokenid", friendToken).getJSONArray("friend_request_list");
        assertEquals(1, requests.length());
        assertEquals(LoginManager.getUserId(), requests.getJSONObject(0).getString("id"));
        AccountSteps.post("/user/friendaccept", "tokenid", friendToken, "request_id", LoginManager.getUserId(), "accept", "1");
        String moment = AccountSteps.post("/user/snspost", "tokenid", friendToken, "content", "Our new garden").getString("momentid");
        AccountSteps.post("/user/snscomment", "tokenid", friendToken, "moment_id", moment, "is_comment", "0");

        // Back on the contacts page, the friend is listed.
        search.onBackPressed();
        AppHost.run(2000);
        openFriend(contacts);

        // The friend's page, the album, the moment, a comment.
        Activity friend = AppHost.runUntil(FriendProfileActivity.class, 5000);
        AppHost.run(1000);
        AccountSteps.click(friend, R.id.albumrelative);
        Activity moments = AppHost.runUntil(UserMomentsActivity.class, 5000);
        AppHost.run(2000);
        assertTrue(AppHost.visibleTexts(moments).contains("Our new garden"));
        ListView list = moments.findViewById(R.id.moment_list);
        AccountSteps.pressItem(list, 0);
        Activity detail = AppHost.runUntil(MomentDetailActivity.class, 5000);
        AppHost.run(1500);
        ((EditText) detail.findViewById(R.id.et_foot_post_content)).setText("Lovely roses");
        AccountSteps.click(detail, R.id.btn_foot_post_send);
        AppHost.run(2000);

        assertTrue(AppHost.visibleTexts(detail).contains("Lovely roses"));
        JSONObject kept = AccountSteps.post("/user/snsgetmoment", "tokenid", friendToken, "moment_id", moment);
        JSONObject comment = kept.getJSONArray("comment").getJSONObject(0);
        assertEquals("Lovely roses", comment.getString("text"));
        assertEquals(LoginManager.getUserId(), comment.getString("userid"));

        // The friend's like shows its avatar, and a tap on it opens the friend's page.
        GridView liked = detail.findViewById(R.id.gv_liked_content);
        AccountSteps.press(liked.getChildAt(0).findViewById(R.id.user_photo));
        Activity liker = AppHost.runUntil(FriendProfileActivity.class, 5000);
        assertEquals(CloudServer.userId(FRIEND), ((ContactInfo) liker.getIntent().getSerializableExtra("extra_contact_info")).id);
    }

    /**
     * A request from another account: the new-friends row counts it and accepting it makes the
     * two friends; the friend's settings give an alias, stop sharing moments, then delete the
     * friend, as the cloud keeps.
     */
    @Test
    public void acceptsARequestThenNamesAndDeletesTheFriend() throws Exception {
        Activity contacts = AccountSteps.openFromMe(R.id.item_contacts);
        String friendToken = SocialSteps.account(FRIEND, "friend123");
        AccountSteps.post("/user/friendadd", "tokenid", friendToken, "friend_id", LoginManager.getUserId());
        // The user comes back to the contacts page.
        contacts.onBackPressed();
        AppHost.run(1000);
        AccountSteps.click(AppHost.current(), R.id.item_contacts);
        contacts = AppHost.runUntil(StandardActivity.class, 5000);
        AppHost.run(2000);
        assertEquals(View.VISIBLE, AccountSteps.find(contacts, R.id.newfriend_num).getVisibility());

        // The new-friends row, the request's add button.
        AccountSteps.press(((View) AccountSteps.find(contacts, R.id.newfriend_num).getParent()));
        AppHost.run(1500);
        Activity requests = AppHost.current();
        assertTrue(AppHost.visibleTexts(requests).contains(FRIEND));
        AccountSteps.click(requests, R.id.add_friend);
        AppHost.run(2000);
        assertEquals(CloudServer.userId(FRIEND), friends().getJSONArray("mod_contact_list").getJSONObject(0).getString("id"));
        requests.onBackPressed();
        AppHost.run(2000);

        // The friend's page, its settings, the alias.
        openFriend(contacts);
        Activity friend = AppHost.runUntil(FriendProfileActivity.class, 5000);
        AppHost.run(1000);
        AccountSteps.pressAction(friend, 5);
        Activity settings = AppHost.runUntil(StandardActivity.class, 5000);
        AppHost.run(1000);
        AccountSteps.click(settings, R.id.item_alias);
        AppHost.run(1000);
        AccountSteps.type(settings, R.id.friend_username, "Grandma");
        AccountSteps.click(settings, R.id.text_right);
        AppHost.run(2000);
        assertTrue(AppHost.visibleTexts(settings).contains("Grandma"));
        assertEquals("Grandma", friends().getJSONArray("mod_contact_list").getJSONObject(0).getString("note"));

        // Moments no longer shared with the friend: the cloud keeps it, and the settings opened again show it.
        AccountSteps.tap(((TextTextItemView) AccountSteps.find(settings, R.id.item_shareme_friend)).getLoadingSwitchView().findViewById(R.id.toggle_btn));
        AppHost.run(2000);
        assertEquals(0, friends().getJSONArray("mod_contact_list").getJSONObject(0).getInt("sharemoment"));
        settings.onBackPressed();
        AppHost.run(1000);
        AccountSteps.pressAction(friend, 5);
        settings = AppHost.runUntil(StandardActivity.class, 5000);
        AppHost.run(1000);
        assertEquals(1, ((TextTextItemView) AccountSteps.find(settings, R.id.item_shareme_friend)).getLoadingSwitchView().getSwitchState());

        // Delete, confirmed: back on the contacts page without the friend.
        AccountSteps.click(settings, R.id.deletefriend_sumbit);
        AppHost.run(300);
        AccountSteps.confirm();
        AppHost.run(3000);
        assertEquals(contacts, AppHost.current());
        assertFalse(AppHost.visibleTexts(contacts).contains(FRIEND));
        assertEquals(0, friends().getJSONArray("mod_contact_list").length());
        assertEquals(CloudServer.userId(FRIEND), friends().getJSONArray("del_contact_list").getString(0));
    }

    /** The user's friends as the cloud keeps them. */
    private static JSONObject friends() throws Exception {
        return AccountSteps.post("/sns/friend_list", "token", LoginManager.getToken());
    }

    /** Taps the friend's row on the contacts page; fails unless it is listed. */
    private static void openFriend(Activity contacts) throws Exception {
        ListView friends = SocialSteps.find(contacts.getWindow().getDecorView(), ListView.class);
        int row = -1;
        for (int i = 0; i < friends.getChildCount(); i++) {
            TextView name = friends.getChildAt(i).findViewById(R.id.tv_friend_name);
            if (name != null && FRIEND.equals(name.getText().toString())) {
                row = i;
            }
        }
        assertTrue("the friend is listed", row >= 0);
        AccountSteps.pressItem(friends, row + friends.getFirstVisiblePosition());
    }
}
