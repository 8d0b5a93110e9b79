/*
 * Keeps an ordered list of unique, trimmed tag strings and mirrors it as one clickable TextView
 * per tag inside tagsView, which sits above a single-line input. The list and the views change
 * together only in addTag and in each tag's click listener, so the two stay in step. setTagList
 * rebuilds both from scratch, and getTagList hands out a copy.
 */
package pl.tormedor.killbo.edittag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags shown one per row above a field; a tag typed in the field is added when the keyboard's
 * action is pressed, and a tap on a tag removes it. Blank tags are never kept.
 */
public class EditTag extends LinearLayout {

    private final LinearLayout tagsView;
    private final EditText input;
    private final List<String> tags = new ArrayList<>();

    public EditTag(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        tagsView = new LinearLayout(context);
        tagsView.setOrientation(VERTICAL);
        addView(tagsView);

        input = new EditText(context);
        input.setSingleLine(true);
        input.setHint("#tag");
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Fires for any editor action, not only Done. Returning true keeps the keyboard up for the
        // next tag. The field is cleared even when the text was blank or a duplicate.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                addTag(input.getText().toString());
                input.setText("");
                return true;
            }
        });
        addView(input);
    }

    /**
     * tagList must not be null; its blank and repeated entries are dropped by addTag.
     */
    public void setTagList(List<String> tagList) {
        tags.clear();
        tagsView.removeAllViews();
        for (String tag : tagList) {
            addTag(tag);
        }
    }

    public List<String> getTagList() {
        return new ArrayList<>(tags);
    }

    private void addTag(String text) {
        // Example: "  cat " is stored as "cat" and shown as "#cat  ✕", and a later "cat" is
        // ignored.
        final String tag = text.trim();
        if (tag.isEmpty() || tags.contains(tag)) {
            return;
        }
        tags.add(tag);
        final TextView tagView = new TextView(getContext());
        tagView.setText("#" + tag + "  ✕");
        tagView.setPadding(8, 4, 8, 4);
        tagView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tags.remove(tag);
                tagsView.removeView(tagView);
            }
        });
        tagsView.addView(tagView);
    }
}
