/*
 * Sends an app-start statistics command on an AsyncTask worker thread, unless the default shared
 * preferences hold true for "send_app_start_stat".
 */
package ru.pelraro.mailapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import ru.pelraro.mailbox.cmd.server.SendAppStartStatCommand;
import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "SendAppStartTask", level = Log.Level.D)
public class SendAppStartTask extends AsyncTask<Void, Void, Void> {

    private final static Log LOG = Log.forClass(SendAppStartTask.class);

    private final Context context;

    public SendAppStartTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as false, so the command runs on every start until something else
        // writes true under that key; this class only reads the flag and never sets it.
        if (!preferences.getBoolean("send_app_start_stat", false)) {
            SendAppStartStatCommand sendAppStartStatCommand = new SendAppStartStatCommand(context, null);
            sendAppStartStatCommand.execute();
        }
        return null;
    }
}
