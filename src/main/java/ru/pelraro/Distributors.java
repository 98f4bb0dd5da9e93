/*
 * Resolves the distribution channel the app is tagged with and caches it in static state for the
 * life of the process. getDistributor first builds an external-storage folder path from a string
 * resource. getStoredDistributor then checks default shared preferences, and after that a
 * distributor.txt file in that folder. When both are empty, it writes GOOGLE to preferences and to
 * the file and returns it. The resulting string is matched against the enum's values, and any
 * string without a match maps to NOT_VALID. The file helpers depend on distributorDir, which
 * getDistributor assigns before calling them.
 */
package ru.pelraro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.my.mail.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.I, tag = "Distributors")
public class Distributors {

    private static final Log LOG = Log.forClass(Distributors.class);

    /**
     * Ends in '/'. It is null until the first getDistributor call sets it.
     */
    private static String distributorDir;
    /**
     * Null until the first lookup. After that, preferences and the file are not read again while
     * the process lives.
     */
    private static ValidDistributor currentDistributor;

    /**
     * Each constant holds the exact string expected in preferences or the file. Matching is
     * case-sensitive, so "Samsung" and "samsung2" are different constants.
     */
    public enum ValidDistributor {
        NOT_VALID("notValid"),
        GOOGLE("google"),
        HOCKEYAPP("hockeyapp"),
        LENOVO("lenovo"),
        CAR4G("car4g"),
        KYIVSTAR("kyivstar"),
        INMOBI("Inmobi"),
        LG("LG"),
        HUAWEI("Huawei"),
        MEGAFON("Megafon"),
        FLY("Fly"),
        ALCATEL("Alcatel") ,
        ZTE("ZTE"),
        BEELINE("Beeline"),
        MTS("MTS"),
        SONY("Sony"),
        PHILIPS("Philips"),
        HTC("HTC"),
        TEXET("Texet"),
        POCKETBOOK("PocketBook"),
        LEXAND("Lexand"),
        WEXLER("Wexler"),
        ROLSEN("Rolsen"),
        INSTAR("Instar"),
        DNS("DNS"),
        PROLOGY("Prology"),
        HYUNDAI("Hyundai"),
        YANDEX("Yandex"),
        OPERA("Opera"),
        MICROSD("MICROSD"),
        CHINA_1("China_1"),
        CHINA_2("China_2"),
        CHINA_3("China_3"),
        CHINA_4("China_4"),
        CHINA_5("China_5"),
        CHINA_6("China_6"),
        CHINA_7("China_7"),
        CHINA_8("China_8"),
        CHINA_9("China_9"),
        CHINA_10("China_10"),
        LGAPPS("lgapps"),
        AMAZON("amazon"),
        GETJAR("getjar"),
        SLIDEME("slideme"),
        FDROID("fdroid"),
        APPOKE("appoke"),
        YAAM("yaam"),
        INSIDE("inside"),
        SOCIO("socio"),
        HANDANGO("handango"),
        MIKANDI("mikandi"),
        APPBRAIN("appbrain"),
        APPSZOOM("appszoom"),
        CNET("cnet"),
        APPTOIDE("apptoide"),
        APPSLIB("appslib"),
        A91MOBILES("91mobiles"),
        MOBANGO("mobango"),
        PANDAAPP("pandaapp"),
        BAIDU("baidu"),
        TENCENT("tencent"),
        MIUI("miui"),
        APPCHINA("appchina"),
        DCN("dcn"),
        GFAN("gfan"),
        TAOBAO("taobao"),
        BESTAPPS("bestapps"),
        A1MOBILE("1mobile"),
        ANDROIDPIT("androidpit"),
        SAMSUNG("Samsung"),
        SAMSUNG2("samsung2"),
        SAMSUNGAPPS("samsungapps");

        private String value;

        ValidDistributor(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * A linear scan using equals on each constant's value. Null or an unmatched string, such
         * as "Google" with a capital G, returns NOT_VALID rather than throwing.
         */
        public static ValidDistributor fromValue(String value) {
            for (ValidDistributor distributor : ValidDistributor.values()) {
                if (distributor.toString().equals(value)) {
                    return distributor;
                }
            }
            return NOT_VALID;
        }
    }

    public static ValidDistributor getDistributor(Context context) {
        if (currentDistributor == null) {
            // With an external directory of /sdcard and a folder name of "dist", this gives
            // "/sdcard/dist/".
            distributorDir = Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.distributor_folder_name) + "/";
            // A stored value that is not a known constant becomes NOT_VALID, and that result is
            // cached as well.
            currentDistributor = ValidDistributor.fromValue(getStoredDistributor(context));
        }
        return currentDistributor;
    }

    private static String getStoredDistributor(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Сначала ищем инфу о дистрибьюторе в shared preferences.
        String distributor = preferences.getString("first_app_distributor", "");

        // Если в shared preferences ничего нет, пробуем считать инфу о дистрибьюторе из файла на sd-карте,
        // если нет, то записываем дистрибьютор гугл плея в shared preferences.
        if (TextUtils.isEmpty(distributor)) {
            // The file is consulted only when the preference is empty. A value found there is not
            // copied into preferences, so the file is read again on each new process.
            distributor = getDistributorFromStorage();
        }

        // The GOOGLE fallback applies only when both sources are empty. The preference is written
        // first, then the file, and GOOGLE is returned even if either write fails.
        if (TextUtils.isEmpty(distributor)) {
            saveDistributorPreference(context);
            saveDefaultDistributorFile();
            distributor = Distributors.ValidDistributor.GOOGLE.toString();
        }

        return distributor;
    }

    private static String getDistributorFromStorage() {
        String externalStorageState = Environment.getExternalStorageState();
        // Reading works on read-only media too. Any other state, such as unmounted, yields "".
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
            return readDistributorFile(distributorDir);
        } else {
            return "";
        }
    }

    /**
     * Reads the first line of distributor.txt under distributorDir as UTF-8. Any IOException, such
     * as a missing file, leaves the result at "".
     */
    private static String readDistributorFile(String filePath) {
        DataInputStream in = null;
        BufferedReader br = null;
        FileInputStream fstream;
        String brString = "";

        try {
            fstream = new FileInputStream(new File(distributorDir, "distributor.txt"));
            in = new DataInputStream(fstream);
            br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            // On an empty file readLine returns null, which TextUtils.isEmpty in the caller treats
            // as empty.
            brString = br.readLine();
        } catch (IOException e) {
        } finally {
            // Both streams are closed independently, and close failures are ignored so the read
            // result is still returned.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignored) {
                }
            }
        }
        return brString;
    }

    private static void saveDefaultDistributorFile() {
        String externalStorageState = Environment.getExternalStorageState();
        // Writing requires fully mounted storage; in read-only or other states nothing is written.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            FileOutputStream out = null;
            try {
                String dir = getDistributorDirectory();
                // The helper returns null when the folder cannot be created, and then no file is
                // written.
                if (dir != null) {
                    File file = new File(dir, "distributor.txt");
                    out = new FileOutputStream(file);
                    // Written without a newline; readDistributorFile reads it back as its only
                    // line.
                    out.write(Distributors.ValidDistributor.GOOGLE.toString().getBytes("UTF-8"));
                }
            } catch (IOException e) {
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    private static String getDistributorDirectory() {
        File file = new File(distributorDir);
        // mkdirs returns false when the directory already exists, hence the second check. An
        // existing plain file at that path yields null.
        if (file.mkdirs() || (file.exists() && file.isDirectory())) {
            return file.getAbsolutePath();
        }
        return null;
    }

    private static void saveDistributorPreference(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // commit writes synchronously, so the value is on disk before the file fallback runs.
        editor.putString("first_app_distributor", ValidDistributor.GOOGLE.toString());
        editor.commit();
    }
}
