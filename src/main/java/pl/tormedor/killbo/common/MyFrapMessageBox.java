/*
 * Carries a title and a message through an Intent under the plain keys "title" and "message".
 */
package pl.tormedor.killbo.common;

import android.content.Intent;

public class MyFrapMessageBox {
    public String title;
    public String message;

    public MyFrapMessageBox(String title, String message){
        this.title = title;
        this.message = message;
    }

    public void toIntent(Intent i){
        i.putExtra("title", this.title );
        i.putExtra("message", this.message );
    }

    public static MyFrapMessageBox fromIntent(Intent i){
        MyFrapMessageBox mb = new MyFrapMessageBox("", "");
        // Missing extras come back as null, replacing the empty strings set by the constructor.
        mb.title = i.getStringExtra("title");
        mb.message = i.getStringExtra("message");
        return mb;
    }
}
