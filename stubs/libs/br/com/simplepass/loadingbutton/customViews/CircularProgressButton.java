// Stand-in for loading-button (not served here): only the members this app calls.
package br.com.simplepass.loadingbutton.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/** Shows "…" while loading and the done bitmap when finished; enabling is left to the caller. */
public class CircularProgressButton extends AppCompatButton
{
    private CharSequence idleText;

    public CircularProgressButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void startAnimation()
    {
        idleText = getText();
        setText("\u2026");
    }

    public void revertAnimation()
    {
        if (idleText != null) setText(idleText);
    }

    public void doneLoadingAnimation(int fillColor, Bitmap bitmap)
    {
        setText("");
        setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
    }

    public void dispose()
    {
    }
}
