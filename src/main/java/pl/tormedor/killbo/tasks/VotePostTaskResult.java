/*
 * Carries a vote outcome from VotePostTask to broadcast receivers. toIntent writes the non-null
 * fields as intent extras, and fromIntent rebuilds an instance from them, defaulting result to
 * false. showErrorMessage turns a failed outcome into an information dialog and does nothing when
 * the vote succeeded.
 */
package pl.tormedor.killbo.tasks;

import android.content.Context;
import android.content.Intent;

import pl.tormedor.killbo.R;
import pl.tormedor.killbo.common.AlertDialogHelper;

public class VotePostTaskResult {
    /**
     * A boxed Boolean, so toIntent can skip it when unset; both fromIntent and VotePostTask set it
     * before use.
     */
    public Boolean result;
    public String code;
    public String message;

    public void toIntent(Intent intent) {
        if (code != null) { intent.putExtra("code", code); }
        if (message != null) { intent.putExtra("message", message); }
        if (result != null) { intent.putExtra("result", result.booleanValue()); }
    }

    public static VotePostTaskResult fromIntent(Intent intent) {
        VotePostTaskResult votePostTaskResult = new VotePostTaskResult();
        // A missing "result" extra is read as failure.
        votePostTaskResult.result = false;
        if (intent.hasExtra("code")) {
            votePostTaskResult.code = intent.getStringExtra("code");
        }
        if (intent.hasExtra("message")) {
            votePostTaskResult.message = intent.getStringExtra("message");
        }
        if (intent.hasExtra("result")) {
            votePostTaskResult.result = intent.getBooleanExtra("result", false);
        }
        return votePostTaskResult;
    }

    public void showErrorMessage(Context ctx) {
        if (!result) {
            // The "alreadyrated" code gets its own title and text; other failures show the server
            // message when it is non-empty. For example, a null code with message "" falls through
            // to the generic cannot_rate text.
            if (code != null && code.equals("alreadyrated")) {
                AlertDialogHelper.showInformationMessage(ctx, ctx.getString(R.string.already_rated), ctx.getString(R.string.already_rated_message));
            } else {
                if (message != null && !message.isEmpty()) {
                    AlertDialogHelper.showInformationMessage(ctx, ctx.getString(R.string.cannot_rate), message);
                } else {
                    AlertDialogHelper.showInformationMessage(ctx, ctx.getString(R.string.cannot_rate), ctx.getString(R.string.cannot_rate_message));
                }
            }
        }
    }
}
