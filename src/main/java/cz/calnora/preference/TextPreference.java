/*
 * A text preference whose summary mirrors the stored text. The summary is set each time the row is
 * bound and again when the edit dialog closes.
 */
package cz.calnora.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;

public class TextPreference extends EditTextPreference {
    public TextPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view)
    {
        // This is set before super.onBindView so the row draws the current text.
        setSummary(getText());
        super.onBindView(view);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        setSummary(getText());
    }
}
