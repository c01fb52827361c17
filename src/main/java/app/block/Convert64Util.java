/*
 * Reports the stored format versions of the junk and user databases and starts their conversion in
 * the background. Each version getter reads a long preference and narrows it to int. It answers 1
 * instead whenever the application has not finished database initialization or the database's
 * data.mdb file is absent from its directory. The two start methods send an action intent with a
 * boolean fromUpgrade extra, through ServiceStarter, to the service that owns each database.
 */
package app.block;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obdalio.headuckblocker.ObdaLioApplication;
import com.obdalio.headuckblocker.dev.R;
import com.obdalio.headuckblocker.service.UpdateService;
import com.obdalio.headuckblocker.service.UserDbService;

import base.ServiceStarter;

import java.io.File;

public final class Convert64Util {
    public static final logging.Logger LOG = logging.LoggerFactory.getLogger("Convert64Util");

    /**
     * Example: with dbInitialized true, junkDbDir/data.mdb present and no stored preference, the
     * result is 0; with the file missing it is 1 whatever the preference holds.
     */
    public static int getJunkDbVersion(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        ObdaLioApplication app = (ObdaLioApplication)context.getApplicationContext();
        return !app.dbInitialized ? 1 : (new File(ObdaLioApplication.junkDbDir + File.separator + "data.mdb")).exists() ? (int)pref.getLong(context.getString(R.string.pref_app_db_junk_64), 0L) : 1;
    }

    public static int getUserDbVersion(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        ObdaLioApplication app = (ObdaLioApplication)context.getApplicationContext();
        return !app.dbInitialized ? 1 : (new File(ObdaLioApplication.userDbDir + File.separator + "data.mdb")).exists() ? (int)pref.getLong(context.getString(R.string.pref_app_db_user_64), 0L) : 1;
    }

    /**
     * Uses the application instance rather than a caller context, so it can be called from
     * anywhere once the application exists.
     */
    public static void startConvertJunk(boolean fromUpgrade) {
        Intent intent = new Intent(ObdaLioApplication.getInstance(), UpdateService.class);
        intent.setAction("com.obdalio.headuckblocker.ACTION_CONVERT_JUNK_64");
        intent.putExtra("fromUpgrade", fromUpgrade);
        ServiceStarter.startService(ObdaLioApplication.getInstance(), intent);
    }

    public static void startConvertUser(boolean fromUpgrade) {
        Intent intent = new Intent(ObdaLioApplication.getInstance(), UserDbService.class);
        intent.setAction("com.obdalio.headuckblocker.ACTION_CONVERT_USER_64");
        intent.putExtra("fromUpgrade", fromUpgrade);
        ServiceStarter.startService(ObdaLioApplication.getInstance(), intent);
    }
}
