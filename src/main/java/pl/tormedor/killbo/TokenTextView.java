/*
 * AppCompat text view whose code and XML-inflation constructors pass straight through to the
 * parent. Only selection handling differs, so any compound drawables set in layout or code are
 * gone after the first setSelected call, whether it selects or deselects.
 */
package pl.tormedor.killbo;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TokenTextView extends AppCompatTextView {
    public TokenTextView(Context context) {
        super(context);
    }

    public TokenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // Clear compound drawables whenever the selection state changes
        setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }
}
