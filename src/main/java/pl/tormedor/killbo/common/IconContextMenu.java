package pl.tormedor.killbo.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * A dialog listing a menu resource's items with their icons; a tap reports that item.
 */
public class IconContextMenu {

    public interface IconContextItemSelectedListener {
        void onIconContextItemSelected(MenuItem item, Object info);
    }

    private final Context context;
    private final IconContextMenuAdapter adapter;
    private String title;
    private IconContextItemSelectedListener listener;

    public IconContextMenu(Context context, int menuId) {
        this.context = context;
        MenuBuilder menu = new MenuBuilder(context);
        new MenuInflater(context).inflate(menuId, menu);
        this.adapter = new IconContextMenuAdapter(context, menu);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOnIconContextItemSelectedListener(IconContextItemSelectedListener listener) {
        this.listener = listener;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onIconContextItemSelected(adapter.getItem(which), null);
                }
            }
        });
        builder.show();
    }
}
