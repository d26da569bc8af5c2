// Stand-in for the loading button library, which no registry here serves: a button that shows
// that it is busy between startAnimation and revertAnimation, and takes no taps meanwhile.
package br.com.simplepass.loadingbutton.customViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import br.com.simplepass.loadingbutton.animatedDrawables.ProgressType;

public class CircularProgressButton extends AppCompatButton {

    /** Called once the button has changed state; the app passes {@code () -> null}. */
    public interface OnAnimationEnd {
        Object invoke();
    }

    private CharSequence mIdleText;
    private ProgressType mProgressType = ProgressType.INDETERMINATE;

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressType(ProgressType progressType) {
        mProgressType = progressType;
    }

    public void startAnimation(OnAnimationEnd onAnimationEnd) {
        if (isEnabled()) {
            mIdleText = getText();
            setEnabled(false);
            setText(mProgressType == ProgressType.INDETERMINATE ? "…" : "0%");
        }
        // The callback runs at once with no morph animation, unlike the library, which calls it
        // when the animation ends.
        onAnimationEnd.invoke();
    }

    public void revertAnimation(OnAnimationEnd onAnimationEnd) {
        if (!isEnabled()) {
            setText(mIdleText);
            setEnabled(true);
        }
        onAnimationEnd.invoke();
    }
}
