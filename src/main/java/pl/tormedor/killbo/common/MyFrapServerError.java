/*
 * Plain holder for an error's message, app and tag, exactly as passed to the constructor.
 */
package pl.tormedor.killbo.common;

public class MyFrapServerError {
    public String error_message;
    public String error_app;
    public String error_tag;

    public MyFrapServerError(String error_message, String error_app, String error_tag){
        this.error_message = error_message;
        this.error_app = error_app;
        this.error_tag = error_tag;
    }
}
