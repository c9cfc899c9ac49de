package elverix.nothilfe.localization;

import elverix.nothilfe.configuration.EmergencyConfiguration;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * helper class for localization
 *
 */
public class LocalizationManager {

    /**
     * Filled lazily from the first context passed to any public method, then reused for all later
     * calls.
     */
    private static EmergencyConfiguration emergencyConfiguration;
    
    /**
     * cache map for string resources, keyed by language and resource id
     */
    private static Map<String, String> languageCache = new HashMap<>();

    /**
     * Apply the configured app language to the given context.
     *
     * @param baseContext The context whose resources should be changed
     * @return a wrapped Context to be used with attachBase.
     */
    public static Context setLocale(Context baseContext) {
		if (emergencyConfiguration == null) {
			emergencyConfiguration = EmergencyConfiguration.getInstance(baseContext);
		}

        return setNewLocale(baseContext, emergencyConfiguration.getLanguage() );
    }

    /**
     * Stores the language in the configuration before changing resources, so later getLanguage and
     * getResourceString calls return text in it.
     */
    public static Context setNewLocale(Context baseContext, String newLanguage) {
		if (emergencyConfiguration == null) {
			emergencyConfiguration = EmergencyConfiguration.getInstance(baseContext);
		}

		emergencyConfiguration.setLanguage(newLanguage);
        return updateResources(baseContext, newLanguage);
    }

    /**
     * Returns the configured app language.
     */
    public static String getLanguage(Context baseContext) {
		if (emergencyConfiguration == null) {
			emergencyConfiguration = EmergencyConfiguration.getInstance(baseContext);
		}

        return emergencyConfiguration.getLanguage();
    }

    private static Context updateResources(Context baseContext, String language) {
        Locale locale = new Locale(language);
        // Also changes the JVM default locale, which affects formatting outside of resources too.
        Locale.setDefault(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // android started to use LocaleList and its further locales
            return updateResourcesLocale(baseContext, locale);
        }

        return updateResourcesLocaleLegacy(baseContext, locale);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResourcesLocale(Context baseContext, Locale locale) {
        Configuration configuration = baseContext.getResources().getConfiguration();
        configuration.setLocale(locale);
        return baseContext.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context updateResourcesLocaleLegacy(Context baseContext, Locale locale) {
        Resources resources = baseContext.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        // setLayoutDirection exists only from API 17, so layouts follow right-to-left languages
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(locale);
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return baseContext;
    }


    /**
     * Main function to access string resources easily, it wraps getString
     * @param context context from activity to be used
     * @param resourceId String Resource Id
     * @return localized string
     */
    public synchronized static String getResourceString(Context context, int resourceId){
		if (emergencyConfiguration == null) {
			emergencyConfiguration = EmergencyConfiguration.getInstance(context);
		}

        String language = emergencyConfiguration.getLanguage();        	

        // The key joins the language with the id digits, e.g. "de" and 2131 give "de2131". Entries
        // are never removed, and a language change gives new keys.
        if (languageCache.containsKey(language+resourceId)) {
        	return languageCache.get(language+resourceId);
        } else {

        	String value = getDefaultString(context, resourceId);
        	languageCache.put(language+resourceId, value);
        	return value;

        }
    }

    /**
     * Get string from strings.xml in the configured app language.
     *
     * @param context to access resources
     * @param id of the resource string
     * @return string of id from xml
     */
    private static String getDefaultString(Context context, int id){
		if (emergencyConfiguration == null) {
			emergencyConfiguration = EmergencyConfiguration.getInstance(context);
		}

        Resources currentResources = context.getResources();
        // Works on a copy so the resources of the passed context keep their own locale.
        Configuration configuration = new Configuration(currentResources.getConfiguration());;
        Context contextLocalized;
        Resources resources;

        Locale locale = new Locale(emergencyConfiguration.getLanguage());

        if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.N) {
            configuration.setLocales(new LocaleList(locale));
            contextLocalized = context.createConfigurationContext(configuration);
            resources = contextLocalized.getResources();
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            configuration.setLocale(locale);
            contextLocalized = context.createConfigurationContext(configuration);
            resources = contextLocalized.getResources();
        }else{
            // Below API 17 no localized context is built, so the string comes in the context's
            // current locale.
            resources = context.getResources();
        }

        return resources.getString(id);
    }
}
