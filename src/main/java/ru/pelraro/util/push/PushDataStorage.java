/*
 * Keeps a login-to-string map that is serialized as a whole into a private app file. Each public
 * method loads the entire map and reads or changes one entry; writes then save the whole map back.
 * Being static synchronized, the methods share one class lock, so these read-modify-write cycles
 * do not interleave within the process.
 */
package ru.pelraro.util.push;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "PushDataStorage")
public class PushDataStorage {

    private static final Log LOG = Log.forClass(PushDataStorage.class);

    public static final String PUSH_DATA_FILE = "not_sent_push_data";

    public static final synchronized void add(Context context, String login, String data) {
        HashMap<String, String> loadedData = load(context);
        // load returns null when the file is absent or unreadable, so the first add starts a fresh
        // map that holds only this entry.
        if (loadedData == null) {
            loadedData = new HashMap<>();
        }
        loadedData.put(login, data);
        save(context, loadedData);
    }

    public static final synchronized String getMpopCookieForLogin(Context context, String login) {
        final HashMap<String, String> loadedData = load(context);
        if (loadedData != null) {
            return loadedData.get(login);
        }
        return null;
    }

    public static final synchronized void remove(Context context, String login) {
        final HashMap<String, String> loadedData = load(context);
        // With no readable file there is nothing to remove, and nothing is written.
        if (loadedData != null) {
            loadedData.remove(login);
            save(context, loadedData);
        }
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, String> load(Context context) {
        FileInputStream is = null;
        try {
            is = context.openFileInput(PUSH_DATA_FILE);
            final ObjectInputStream ois = new ObjectInputStream(is);

            HashMap<String, String> map = (HashMap<String, String>) ois.readObject();

            ois.close();
            return map;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private static void save(Context context, HashMap<String, String> map) {

        FileOutputStream fileOut = null;
        try {
            // MODE_PRIVATE replaces the previous file contents, so each save must write the
            // complete map.
            fileOut = context.openFileOutput(PUSH_DATA_FILE, Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);

            out.writeObject(map);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
