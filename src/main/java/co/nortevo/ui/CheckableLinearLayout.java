/*
 * Keeps no checked state of its own: every Checkable call is forwarded to the contactCheckBox
 * child, which is looked up again on each call.
 */
package co.nortevo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;

import co.nortevo.R;

/**
 * The row of multiselectcontact_cell. A list in multiple-choice mode checks the row before it
 * calls its item click listener; the row passes the check on to its contactCheckBox.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The row must hold a CheckBox with this id, or every Checkable call fails.
     */
    private CheckBox checkBox() {
        return (CheckBox) findViewById(R.id.contactCheckBox);
    }

    @Override
    public void setChecked(boolean checked) {
        checkBox().setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return checkBox().isChecked();
    }

    @Override
    public void toggle() {
        checkBox().toggle();
    }
}
