/*
 * Shows the preference screen built from R.xml.preferences and holds the keys other screens use to
 * read those values. getParameter reads a key as Integer or Boolean through the matching getter,
 * and as a String cast to the requested type for any other type. Any failure inside the read, such
 * as a stored type that does not match, falls back to the default. onStop finishes the activity.
 */
package com.cyrivo.saec.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.cyrivo.saec.R;

public class SettingsActivity extends PreferenceActivity{

    public static final String GENERAL_DRIVER_KEY = "general_driver_preference";
    public static final String GENERAL_PASSWORD_KEY = "general_password_preference";
    public static final String UPLOAD_URL_KEY = "upload_url_preference";
    public static final String UPLOAD_ENABLE_KEY = "upload_data_preference";
    public static final String ECOWIDGET_CONV_KEY = "eco_widget_const_mpg";
    public static final String ECOWIDGET_EMISSION_KEY = "eco_widget_emission";

    /**
     * If a Long is requested, the String cast throws before defValue is reassigned, so the default
     * comes back. The final cast still throws when defValue itself is not of the requested type.
     */
    public static <T> T getParameter(SharedPreferences preferences, String key, Object defValue, Class<T> returnType){
        try {
            if (returnType.equals(Integer.class))
                defValue = preferences.getInt(key, (Integer) defValue);
            else if (returnType.equals(Boolean.class))
                defValue = preferences.getBoolean(key, (Boolean) defValue);

            else {
            // Default return String
                String returnStr = preferences.getString(key, String.valueOf(defValue));
                defValue = returnType.cast(returnStr);
            }
        }catch (Exception e){}

        return returnType.cast(defValue);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen ends it, so it is never resumed from the back stack.
        finish();
    }
}
