/*
 * Keeps one shared countdown that opens ActivityScreensaver after 60 seconds unless restartTimer
 * or cancelTimer runs first. restartTimer drops any running countdown and starts a new one, so
 * calling it on each user action pushes the screensaver back by a full minute.
 */
package cz.valrono.smsticketgate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

public class ScreensaverTimer
{
    private static ScreensaverTimer instance;
    
    private CountDownTimer timer = null;
    
    
    private ScreensaverTimer()
    {
    }
    
    
    public static ScreensaverTimer getInstance()
    {
        if (instance == null)
            instance = new ScreensaverTimer();
        
        return instance;
    }
    
    
    private void startTimer(final Context context)
    {
        ((Activity)context).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // 60000 ms in total with a 1000 ms tick; only onFinish does any work.
                timer = new CountDownTimer(60 * 1000, 1000)
                {
                    @Override
                    public void onTick(long millisUntilFinished)
                    {
                        // not used
                    }
                    
                    @Override
                    public void onFinish()
                    {
                        Intent jumpTo = new Intent(context, ActivityScreensaver.class);
                        context.startActivity(jumpTo);
                    }
                }.start();
            }
        });
    }
    
    
    public void restartTimer(Context context)
    {
        cancelTimer();
        startTimer(context);
    }
    
    
    public void cancelTimer()
    {
        if (timer != null)
        {
            timer.cancel();
            // Cleared so a second cancel does nothing.
            timer = null;
        }
    }
}
