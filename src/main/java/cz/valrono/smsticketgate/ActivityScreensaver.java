/*
 * A full-screen black view that finishes on any tap, returning to the activity beneath it.
 */
package cz.valrono.smsticketgate;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

/**
 * Setric obrazovky po 60 s bez nacteni kodu. Dotyk vrati branu.
 */
public class ActivityScreensaver extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(this);
        view.setBackgroundColor(Color.BLACK);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(view);
    }
}
