/*
 * Exposes the items of an Android Menu as list rows, so a dialog or list can show menu entries
 * with their icons. Positions map straight to menu.getItem, and each row carries its MenuItem as
 * the view tag.
 */
package pl.tormedor.killbo.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class IconContextMenuAdapter extends BaseAdapter {

    private Context context ;
    private Menu menu;


    public IconContextMenuAdapter(final Context context, final Menu menu) {
        super();
        this.context = context;
        this.menu = menu;
    }


    @Override
    public int getCount() {
        return this.menu.size();
    }


    @Override
    public MenuItem getItem(final int position) {
        return this.menu.getItem(position);
    }


    @Override
    public long getItemId(final int position) {
        return getItem(position).getItemId();
    }


    /**
     * Reuses convertView when given, casting it to TextView, and otherwise inflates the platform
     * select_dialog_item row. The icon goes on the left with 5 pixels of padding. The MenuItem is
     * stored as the tag so a click handler can read it back.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        MenuItem item = getItem(position);
        TextView view = (TextView) convertView;
        if (view == null) {

            LayoutInflater li = LayoutInflater.from (context);
            view = (TextView) li.inflate (android.R.layout.select_dialog_item, null);

        }
        Drawable icon = item.getIcon();
        view.setTag(item);
        view.setText(item.getTitle()) ;
        view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        view.setCompoundDrawablePadding(5);
        return view ;
    }

}
