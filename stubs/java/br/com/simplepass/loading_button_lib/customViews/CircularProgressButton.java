// Stand-in for CircularProgressButton of the loading-button-android library
// (br.com.simplepass.loading_button_lib 1.x), which is not served here. Instead of morphing into a
// spinning circle, the button is disabled while its animation runs.
package br.com.simplepass.loading_button_lib.customViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class CircularProgressButton extends AppCompatButton {

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the button as busy: it cannot be tapped again until stopAnimation.
     */
    public void startAnimation() {
        setEnabled(false);
    }

    public void stopAnimation() {
        setEnabled(true);
    }
}
