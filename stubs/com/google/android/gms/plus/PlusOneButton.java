// Stand-in for the sign-in service's +1 button: a plain button that shows "+1" and does nothing.
package com.google.android.gms.plus;

import android.content.Context;
import android.widget.Button;

public class PlusOneButton extends Button {
    public PlusOneButton(Context context) {
        super(context);
        setText("+1");
    }

    public void setSize(int size) {
    }

    public void setAnnotation(int annotation) {
    }

    /**
     * Does nothing here; the real button sets its URL and request code.
     */
    public void initialize(String url, int activityRequestCode) {
    }
}
