/*
 * Takes an event code and hands it to the shared ActionDialogs instance, which runs the load and
 * shows a progress dialog and then a result dialog under the two ids given in onCreate.
 */
package cz.valrono.smsticketgate;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Formular pro nacteni akce podle kodu. Dialogy obsluhuje ActionDialogs.
 */
public class ActivityAction extends Activity {

    private static final int DIALOG_PROGRESS = 1;
    private static final int DIALOG_RESULT = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action);
        // The ids given here must match the switch in onCreateDialog, which builds each dialog
        // through ActionDialogs.
        ActionDialogs.getInstance().attach(this, DIALOG_PROGRESS, DIALOG_RESULT);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PROGRESS:
                return ActionDialogs.getInstance().createProgressDialog();
            case DIALOG_RESULT:
                return ActionDialogs.getInstance().createDialog();
        }
        return null;
    }

    public void onClickLoad(View view) {
        // The code is trimmed, so surrounding spaces do not change the lookup.
        String code = ((EditText) findViewById(R.id.editText_actionCode)).getText().toString().trim();
        ActionDialogs.getInstance().startLoad(code);
    }
}
