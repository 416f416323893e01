/*
 * Reports a login of this device to the server as a JSON POST that includes its push registration
 * id. notifyLogin first reads the id saved in preferences. If none is saved, it registers for push
 * (ADM on Kindle devices, GCM otherwise) through a listener: on success the listener saves the id
 * and then posts, and on failure it posts without one. sendUmsUserPost builds the body from device
 * and app values and hands it to the injected IServices under the "UMS_USER_POST" service name.
 * One shared instance comes from getInstance.
 */
package com.zalnovio.app.data.initialization;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.amazon.device.messaging.ADM;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.Utils;
import com.zalnovio.app.adm.AmazonADMMessageHandler;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.gcm.GCMListener;
import com.zalnovio.app.gcm.GCMRegistration;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class ReportUserLogin {

    /*********************
     * Private Constants *
     *********************/

    private static final String PARAM_DEVICE_ID_KEY         = "deviceId";
    /**
     * These keys name the fields of the JSON body built in sendUmsUserPost.
     */
    private static final String PARAM_PUSH_ID_KEY           = "pushId";
    private static final String PARAM_OS_VERSION_KEY        = "osVersion";
    private static final String PARAM_DEVICE_LOCALE_KEY     = "deviceLocale";
    private static final String PARAM_DEVICE_TYPE_ID_KEY    = "deviceTypeId";
    private static final String PARAM_APP_ID_KEY            = "appId";
    private static final String PARAM_APP_VERSION_KEY       = "appVersion";
    private static final String PARAM_PUSH_PROVIDER_ID_KEY  = "pushProviderId";

    /**
     * Values sent as pushProviderId: ADM when DeviceSettings.isKindle() is true, otherwise GCM.
     * This matches the provider that registerPushNotification picks.
     */
    private static final int PROVIDER_ID_GCM = 1;
    private static final int PROVIDER_ID_ADM = 2;

    /***********
     * members *
     ***********/

    private static String TAG = "ReportUserLogin";
    /**
     * Created on the first getInstance call. Later calls return this same object and ignore their
     * context, so the first caller's context is the one kept.
     */
    private static ReportUserLogin mInstance = null;
    private Context mContext;


    /******************
     * public methods *
     ******************/

    public static ReportUserLogin getInstance(Context context){
        if(mInstance == null){
            mInstance = new ReportUserLogin(context);
        }
        return mInstance;
    }

    /**
     * Should only be initiated via the static getInstance()
     */
    private ReportUserLogin(Context context){
        mContext = context;
    }

    /**
     * Reports the user to the server.
     * If a push registration id is already stored, a POST with it and other device info is sent right away.
     * Otherwise the device is first registered for push notifications with the appropriate
     * provider and only then the POST request is sent to the server.
     */
    public void notifyLogin(){
        // An empty id means no registration has been saved yet, since storeRegistrationId is
        // called only from registerSuccess.
        String registrationId = getRegistrationId();
        if(TextUtils.isEmpty(registrationId)){
            GCMListener listener = new GCMListener()
            {
                @Override
                public void registerSuccess(String registrationId)
                {
                    // Saving before posting lets the next notifyLogin skip registration and post
                    // directly.
                    storeRegistrationId(registrationId);
                    sendUmsUserPost(registrationId);
                }

                @Override
                public void registerFail()
                {
                    Utils.Log.w(TAG, "Push registration failed");
                    // The login is still reported; the null id becomes JSON null in the body.
                    sendUmsUserPost(null);
                }

                @Override
                public void unregisterSuccess()
                {
                    // Do nothing. non-relevant.
                }

                @Override
                public void unregisterFail()
                {
                    // Do nothing. non-relevant.
                }
            };

            // The POST is sent from the listener callbacks. On a Kindle that already has an ADM
            // id, this happens before registerPushNotification returns; otherwise it happens when
            // the provider answers.
            registerPushNotification(listener);
        } else {
            sendUmsUserPost(registrationId);
        }

    }

    private String getRegistrationId(){
        // Shares the "registration_id" key with storeRegistrationId.
        return PreferencesWrapper.getStringValue("registration_id");
    }

    private void storeRegistrationId(String registrationId){
        PreferencesWrapper.saveString("registration_id", registrationId, true);
    }

    private void registerPushNotification(GCMListener listener){
        if(DeviceSettings.isKindle()){
            ADM admRegistration = new ADM(mContext);
            String registrationId = admRegistration.getRegistrationId();
            // An existing ADM id goes straight to the listener, so it is saved and posted.
            // Otherwise the listener is handed to AmazonADMMessageHandler before startRegister, so
            // that it is in place when the result arrives.
            if(TextUtils.isEmpty(registrationId)){
                AmazonADMMessageHandler.setGCMListener(listener);
                admRegistration.startRegister();
            } else {
                listener.registerSuccess(registrationId);
            }
        } else {
            // The listener is passed to the GCMRegistration constructor; the created object is not
            // kept.
            new GCMRegistration(mContext, listener);
        }
    }

    private void sendUmsUserPost(String pushId) {
        JSONObject postDataJson = new JSONObject();
        try
        {
            postDataJson.put(PARAM_DEVICE_ID_KEY, Utils.getDeviceUDID());
            // Both null and "" become an explicit JSON null, so pushId is present with or without
            // an id.
            if (TextUtils.isEmpty(pushId)) postDataJson.put(PARAM_PUSH_ID_KEY, JSONObject.NULL);
            else postDataJson.put(PARAM_PUSH_ID_KEY, pushId);
            postDataJson.put(PARAM_OS_VERSION_KEY, Build.VERSION.INCREMENTAL);
            // Three-letter ISO 639-2 code, for example "eng" for an English locale.
            postDataJson.put(PARAM_DEVICE_LOCALE_KEY, Locale.getDefault().getISO3Language());
            postDataJson.put(PARAM_DEVICE_TYPE_ID_KEY, DeviceSettings.getDeviceType());
            postDataJson.put(PARAM_APP_ID_KEY, AppEngine.getInstance().getAppId());
            postDataJson.put(PARAM_APP_VERSION_KEY, AppEngine.getInstance().getAppVersion());
            postDataJson.put(PARAM_PUSH_PROVIDER_ID_KEY, DeviceSettings.isKindle() ? PROVIDER_ID_ADM : PROVIDER_ID_GCM);

        }
        catch (Exception e){}

        // An empty BasicHttpEntity is used if the UTF-8 StringEntity cannot be built. If a put
        // above threw, the JSON holds only the keys added before the failure.
        HttpEntity body = new BasicHttpEntity();
        try
        {
            body = new StringEntity(postDataJson.toString(), "UTF-8");
        }
        catch (UnsupportedEncodingException e){}

        HashMap<String, Object> postParams = new HashMap<String, Object>();
        // The JSON body reaches executeService under the "%entity" key, alongside the Content-Type
        // header set below.
        postParams.put("%entity", body);

        HashMap<String, String> headersParams = new HashMap<String, String>();
        headersParams.put("Content-Type", "application/json");

        try
        {
            // The outcome is only logged and nothing is saved, so a failed post is sent again only
            // by a later notifyLogin.
            Injector.getInstance().inject(IServices.class).executeService("UMS_USER_POST", null, new CallBack<JSONObject>()
            {
                @Override
                public void success(JSONObject result)
                {
                    Utils.Log.i(TAG, "Send Device Registration ID Success");
                }

                @Override
                public void fail(String errorMsg)
                {
                    Utils.Log.i(TAG, "Send Device Registration ID Fail");
                }
            }, postParams, 2, null, headersParams);
        }
        catch (Exception e){}
    }

}
