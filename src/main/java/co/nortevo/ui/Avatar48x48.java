/*
 * A RoundedImageView whose measure pass ignores both specs and always reports 48 dp square.
 */
package co.nortevo.ui;

import android.content.Context;
import android.util.AttributeSet;

/** A round contact picture of 48 by 48 dp, whatever its layout asks. */
public class Avatar48x48 extends RoundedImageView {

    public Avatar48x48(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2.0 this is 96 by 96 pixels.
        int size = Math.round(48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(size, size);
    }
}
