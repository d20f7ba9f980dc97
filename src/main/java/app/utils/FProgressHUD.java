/*
 * Builds a dialog with no title that cannot be cancelled, holding a horizontal progress bar above
 * a text label. It is set up through chained setters and then shown. setStyle accepts the single
 * style value and changes nothing. Auto dismiss is on by default, and then setProgress closes the
 * dialog once the progress reaches the bar's maximum, so a caller that reports the last step needs
 * no dismiss call.
 */
package app.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small dialog with a determinate progress bar and a label, shown while a request runs.
 */
public class FProgressHUD {
    public enum Style { PIE_DETERMINATE }

    private final Dialog dialog;
    private final ProgressBar progressBar;
    private final TextView label;
    private boolean autoDismiss = true;

    private FProgressHUD(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside taps do not close it; only dismiss or auto dismiss do.
        dialog.setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(false);
        label = new TextView(context);
        layout.addView(progressBar);
        layout.addView(label);
        dialog.setContentView(layout);
    }

    public static FProgressHUD create(Context context) {
        return new FProgressHUD(context);
    }

    public FProgressHUD setStyle(Style style) {
        return this;
    }

    /** With auto dismiss, the dialog closes once the progress reaches its maximum. */
    public FProgressHUD setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    public FProgressHUD setLabel(String text) {
        label.setText(text);
        return this;
    }

    public FProgressHUD setMaxProgress(int max) {
        progressBar.setMax(max);
        return this;
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        // Compares with getMax, so setMaxProgress must come first; with the bar's default maximum
        // of 100, setProgress(100) closes the dialog.
        if (autoDismiss && progress >= progressBar.getMax()) dismiss();
    }

    public FProgressHUD show() {
        dialog.show();
        return this;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        // Guarded, so a second dismiss, for example after auto dismiss, does nothing.
        if (dialog.isShowing()) dialog.dismiss();
    }
}
