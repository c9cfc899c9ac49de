package elverix.nothilfe.localization;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * helper class for localization
 *
 */
public class ResourceHelper {


    /**
     * Re-applies the current locale to the resources of the given context.
     * @param c primary {@link Context} to be used
     */
    public void sample(Context c){
        // Applies the configuration twice, both times with the locale it already held.
        Resources res = c.getResources();

        // Change locale settings in the app.
        Configuration conf = res.getConfiguration();
        Locale newLocale = conf.locale;
        res.updateConfiguration(conf, null);
        conf.locale = newLocale;
        res.updateConfiguration(conf, null);
    }


    /**
     * The new Resources object is not kept. The lasting effect is that the configuration returned
     * by getResources gets locale "pl".
     */
    public void sample2(Context c){
        final Resources res = c.getResources();
        final Configuration conf = res.getConfiguration();
        conf.locale = new Locale("pl");
        final DisplayMetrics dm = new DisplayMetrics();
        new Resources(c.getAssets(),dm,conf);
    }

    public static  String getStringByLocal(Activity mContext,int id,String locale)
    {
        Resources resources = mContext.getResources();
        Configuration configuration = resources.getConfiguration();
        // Copies the configuration so the activity keeps its locale. locale is a language code
        // such as "de".
        Configuration config = new Configuration(configuration);
        config.setLocale(new Locale(locale));
        Context localizedContext = mContext.createConfigurationContext(config);
        return localizedContext.getResources().getString(id);
    }


}
