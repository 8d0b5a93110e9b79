/*
 * Edits the user's local preferences stored in the "user_local_preferences" SharedPreferences
 * file: favourite and ignored tags, favourite categories, blocked users and blocked posts.
 * onCreate wires up the views and listeners, then fillMe loads the stored comma-joined strings
 * into in-memory lists and widgets. Edits change only those lists and the tag editors, and nothing
 * reaches storage until saveAndClose commits them; Cancel finishes without saving. Each
 * update*Widget method rebuilds its view from the matching list, so a list must be changed before
 * its widget is refreshed.
 */
package pl.tormedor.killbo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dpizarro.autolabel.library.AutoLabelUI;
import com.dpizarro.autolabel.library.AutoLabelUISettings;
import com.dpizarro.autolabel.library.Label;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.tormedor.killbo.R;
import pl.tormedor.killbo.common.AlertDialogHelper;
import pl.tormedor.killbo.common.BlockedPostsHelper;
import pl.tormedor.killbo.common.BlockedUsersHelper;
import pl.tormedor.killbo.common.CategoryHelper;
import pl.tormedor.killbo.edittag.EditTag;

public class MyPreferencesActivity extends AppCompatActivity {

    /**
     * Tag editor loaded from and saved to the "tagsfavourite" key; the one below uses
     * "tagsnotinteresting".
     */
    private EditTag taglistUlubione;
    private EditTag taglistPomijaj;

    private Button btnSave;
    private Button btnCancel;

    private Button btnClearBlockedPosts;

    private AutoLabelUI mAutoLabel;
    /**
     * Holds category codes rather than display names; labels show names mapped through
     * CategoryHelper. removeCategory replaces this list with a new object, so no other reference
     * to it should be kept.
     */
    private ArrayList<String> categorycodes = new ArrayList<>();

    private AutoLabelUI mAutoLabelViewBlockedUsers;
    /**
     * Plain user names shown as labels; saveAndClose rebuilds the full stored records from these
     * names through BlockedUsersHelper.
     */
    private List<String> blockedusersnames = new ArrayList<>();

    /**
     * Post IDs parsed from storage; this screen can only clear the list as a whole, never edit
     * single entries.
     */
    private List<String> blockedposts = new ArrayList<>();


    private TextView txtBlockedPostsInfo;

    private TextView txtAddCategory;

    private TextView txtBlockedUsersInfo;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_preferences);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btnSave = (Button)findViewById(R.id.btnSave);
        btnCancel = (Button)findViewById(R.id.btnCancel);

        taglistUlubione = (EditTag)findViewById(R.id.taglistUlubione);
        taglistPomijaj = (EditTag)findViewById(R.id.taglistPomijaj);

        btnClearBlockedPosts = (Button)findViewById(R.id.btnClearBlockedPosts);

        // FAVOURITE CATEGORIES
        txtAddCategory = (TextView)findViewById(R.id.txtAddCategory);
        mAutoLabel = (AutoLabelUI) findViewById(R.id.label_view);
        setupAutoLabel(mAutoLabel);
        // Clicking a label does nothing; only the cross on a label triggers removal.
        mAutoLabel.setOnLabelClickListener(new AutoLabelUI.OnLabelClickListener() {
            @Override
            public void onClickLabel(View label) {
            }
        });
        // The label text is a display name, so it is mapped back to a code before removal, and
        // then the whole widget is rebuilt from the list.
        mAutoLabel.setOnRemoveLabelListener(new AutoLabelUI.OnRemoveLabelListener() {
            @Override
            public void onRemoveLabel(View label, int position) {
                String categoryname = ((Label)label).getText();
                String categorycode = CategoryHelper.categoryCodeByName(MyPreferencesActivity.this, categoryname);
                removeCategory(categorycode);

                updateCategoriesWidget();
            }
        });


        // BLOCKED POSTS
        txtBlockedPostsInfo = (TextView) findViewById(R.id.txtBlockedPostsInfo);

        // BLOCKED USERS
        mAutoLabelViewBlockedUsers = (AutoLabelUI) findViewById(R.id.label_view_blocked_users);
        txtBlockedUsersInfo = (TextView) findViewById(R.id.txtBlockedUsersInfo);

        setupAutoLabel(mAutoLabelViewBlockedUsers);
        // Removes every entry with that name from the list, then rebuilds the labels and the
        // empty-list notice.
        mAutoLabelViewBlockedUsers.setOnRemoveLabelListener(new AutoLabelUI.OnRemoveLabelListener() {
            @Override
            public void onRemoveLabel(View label, int position) {
                String userName = ((Label)label).getText();

                removeBlockedUserByName(userName);

                updateBlockedUsersWidget();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndClose();
            }
        });


        txtAddCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCategorySelector();
            }
        });

        // Confirming empties only the in-memory list; the empty value is written to storage by
        // saveAndClose, and Cancel on the screen leaves stored posts untouched.
        btnClearBlockedPosts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MyPreferencesActivity.this);
                builder.setTitle(R.string.clear_list_question);
                builder.setMessage(getString(R.string.clear_list_question_message))
                        .setCancelable(false)
                        .setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                blockedposts.clear();
                                updateBlockedPostsWidget();
                            }
                        })
                        .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });


        // Runs last, so every view and label setting already exists when the stored values are
        // loaded into them.
        fillMe();

    }

    /**
     * Shared by both label views: at most five labels each, clickable, with a removal cross.
     */
    private void setupAutoLabel(AutoLabelUI autoLabel)
    {
        AutoLabelUISettings autoLabelUISettings = new AutoLabelUISettings.Builder()
                .withMaxLabels(5)
                .withIconCross(R.drawable.cross)
                .withBackgroundResource(R.drawable.round_corner_background)
                .withLabelsClickables(true)
                .withShowCross(true)
                .withTextSize(R.dimen.label_title_size)
                .withLabelPadding(R.dimen.label_padding)
                .build();

        autoLabel.setSettings(autoLabelUISettings);
    }

    /**
     * Copies every entry except matches into a new list, so duplicates are all removed, and a code
     * that is absent leaves the contents unchanged.
     */
    private void removeCategory(String categorycode)
    {
        ArrayList<String> newlist = new ArrayList<String>();

        for (String x: categorycodes)
        {
            if (!x.equals(categorycode)) newlist.add(x);
        }

        categorycodes = newlist;
    }

    private void removeBlockedUserByName(String userName)
    {
        ArrayList<String> newlist = new ArrayList<>();

        for (String x: blockedusersnames)
        {
            if (!x.equals(userName)) newlist.add(x);
        }

        blockedusersnames = newlist;
    }

    /**
     * Linear scan that compares against codes despite the parameter name; it stops the selector
     * from adding a code that is already chosen.
     */
    private boolean isCategorySelected(String catname)
    {
        boolean res = false;
        for (String cn: categorycodes)
        { if (cn.equals(catname)) res = true; }
        return res;
    }


    /**
     * Lists every category by name and, when one is picked, maps the name back to a code and adds
     * it only if it is not already selected.
     */
    private void openCategorySelector()
    {


        AlertDialog.Builder builder = AlertDialogHelper.openCategorySelector(MyPreferencesActivity.this);

        final String[] choices = getResources().getStringArray(R.array.categories);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>( this, android.R.layout.select_dialog_singlechoice );
        for (int i=0; i<choices.length; i++) {
            // entries are "code|name"; show only the name
            String sel = choices[i].substring(choices[i].indexOf("|")+1);
            arrayAdapter.add( sel);
        }

        builder.setAdapter( arrayAdapter, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which )
            {
                String strName = arrayAdapter.getItem(which);

                String categorycode = CategoryHelper.categoryCodeByName(MyPreferencesActivity.this, strName);

                if (!isCategorySelected(categorycode))
                {
                    categorycodes.add(categorycode);

                    updateCategoriesWidget();
                }


            }
        });


        builder.show();

    }

    /**
     * Labels are re-added in list order, and each takes the current label count as its position,
     * so it lands at the end.
     */
    private void updateCategoriesWidget()
    {
        mAutoLabel.clear();

        for(String code: categorycodes)
        {
            int count = mAutoLabel.getLabelsCounter();
            mAutoLabel.addLabel(CategoryHelper.categoryNameByCode(MyPreferencesActivity.this, code), count);
        }
    }

    /**
     * An empty list shows the info text and hides the label view; otherwise the reverse.
     */
    private void updateBlockedUsersWidget()
    {
        mAutoLabelViewBlockedUsers.clear();

        if (blockedusersnames.size() == 0)
        {
            txtBlockedUsersInfo.setVisibility(View.VISIBLE);
            mAutoLabelViewBlockedUsers.setVisibility(View.GONE);
        }
        else
        {
            txtBlockedUsersInfo.setVisibility(View.GONE);
            mAutoLabelViewBlockedUsers.setVisibility(View.VISIBLE);
        }

        for(String userName: blockedusersnames)
        {
            int count = mAutoLabelViewBlockedUsers.getLabelsCounter();
            mAutoLabelViewBlockedUsers.addLabel(userName, count);
        }
    }

    /**
     * The text always states the current count, including zero, and the clear button appears only
     * when there is something to clear.
     */
    private void updateBlockedPostsWidget()
    {
        txtBlockedPostsInfo.setText(getString(R.string.you_currently_block_n_posts, Integer.toString(blockedposts.size())));

        if (blockedposts.size() == 0)
        {
            btnClearBlockedPosts.setVisibility(View.GONE);
        }
        else
        {
            btnClearBlockedPosts.setVisibility(View.VISIBLE);
        }

    }



    /**
     * All five keys default to an empty string when missing.
     */
    private void fillMe()
    {
        SharedPreferences prefs = getSharedPreferences("user_local_preferences", MODE_PRIVATE);
        String ulubione = prefs.getString("tagsfavourite", "");
        String pomijaj = prefs.getString("tagsnotinteresting", "");
        String customcategories = prefs.getString("categoriesfavourite", "");
        String blockedusers = prefs.getString("blockedusers", "");
        String blockedpostsstr = prefs.getString("blockedposts", "");

        // Splitting an empty string yields one empty element, so the length checks below always
        // pass.
        String[] arrUlubione = ulubione.split(",");
        String[] arrPomijaj = pomijaj.split(",");
        String[] arrCategories = customcategories.split(",");

        if (arrUlubione.length > 0)
        {
            taglistUlubione.setTagList(Arrays.asList(arrUlubione));
        }

        if (arrPomijaj.length > 0)
        {
            taglistPomijaj.setTagList(Arrays.asList(arrPomijaj));
        }


        if (arrCategories.length > 0)
        {
            // The trim and isEmpty test drops blank entries; for example, "a, ,b" yields the codes
            // a and b.
            for (int i=0; i<arrCategories.length; i++)
            if (!arrCategories[i].trim().isEmpty())
            {
                categorycodes.add(arrCategories[i].trim());
            }

            updateCategoriesWidget();
        }

        // When the stored value is empty, the list stays empty and the blocked-users widget keeps
        // its layout's initial visibility.
        if (blockedusers != null)
        {
            if (!blockedusers.isEmpty())
            {
                blockedusersnames = BlockedUsersHelper.ExtractUserNames(blockedusers);

                updateBlockedUsersWidget();
            }
        }


        if (blockedpostsstr != null)
        {
            if (!blockedpostsstr.isEmpty())
            {
                blockedposts = BlockedPostsHelper.ExtractIDs(blockedpostsstr);
            }
        }

        // Called unconditionally so that the count text is set even when nothing is blocked.
        updateBlockedPostsWidget();

    }

    /**
     * Writes each list back as a comma-joined string, matching the comma split in fillMe, then
     * commits and closes.
     */
    private void saveAndClose()
    {
        SharedPreferences prefs = getSharedPreferences("user_local_preferences", MODE_PRIVATE);
        SharedPreferences.Editor dataeditor = prefs.edit();

        List<String> ulubione = taglistUlubione.getTagList();
        List<String> pomijaj = taglistPomijaj.getTagList();

        dataeditor.putString("tagsfavourite", Joiner.on(",").join(ulubione));
        dataeditor.putString("tagsnotinteresting", Joiner.on(",").join(pomijaj));

        dataeditor.putString("categoriesfavourite", Joiner.on(",").join(categorycodes));

        if (blockedusersnames.size() == 0)
        {
            dataeditor.putString("blockedusers", "");
        }
        else
        {
            // Each name is converted back to its full stored record; a null or empty record is
            // skipped, so that user is left out of the saved list.
            List<String> tempList = new ArrayList<>();
            for(String un: blockedusersnames)
            {
                String fullrec = BlockedUsersHelper.ConvertNameToFullRecord(this, un);
                if ((fullrec == null) || (fullrec == "")) continue;

                tempList.add(fullrec);
            }

            dataeditor.putString("blockedusers", Joiner.on(",").join(tempList));
        }


        // blocked posts are only written back when the list was cleared
        if (blockedposts.size() == 0)
        {
            dataeditor.putString("blockedposts", "");
        }

        // commit writes synchronously, so the values are stored before the activity finishes.
        dataeditor.commit();
        finish();

    }


}
