/*
 * Converts analytics records into JSON usage entries, queues them in UsageAnalyticsCacheManager,
 * and posts the queue to a remote service in batches. processRecord builds one entry for each
 * recognised action, stores it, then calls sendUsages(false). That call sends only when at least
 * ten entries are queued and thirty seconds have passed since the last successful send; dispatch
 * sends whenever the queue is non-empty. Before a post the queue is emptied and the batch is kept
 * as a temp string. The success callback clears that string and records the send time in
 * preferences, while the fail callback puts the batch back into the queue.
 */
package com.zalnovio.app.Analytics;

import android.content.Context;
import android.os.Build;

import com.zalnovio.app.Analytics.IAnalytics.AnalyticsAction;
import com.zalnovio.app.DeviceSettings;
import com.zalnovio.app.Location.ILocation;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.Injector;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;
import com.zalnovio.app.core.services.IServices;
import com.zalnovio.app.data.IAppData;
import com.zalnovio.app.data.initialization.AppEngine;
import com.zalnovio.app.pages.IController;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics provider that turns records into usage entries and batches them for upload. The
 * pending batch lives in UsageAnalyticsCacheManager, and the time of the last successful upload is
 * kept in preferences, not in fields.
 */
public class UsageAnalyticsManager implements  IAnalyticsProvider {

    /**
     * Service name handed to IServices.executeService for every batch upload.
     */
    private static final String Usage_Service_Name = "UMS_USAGE_PUT";
    private static final String Key_Usage_Header = "usageHeader";
    private static final String Key_Usage_Items = "usageItems";
    private static final String Key_App_Version = "appVersion";
    private static final String Key_APP_ID = "appId";
    private static final String Key_Device_Type = "deviceType";
    private static final String Key_Latitude = "latitude";
    private static final String Key_Longitude = "longitude";
    private static final String Key_TimeStamp = "timeStamp";
    private static final String Key_Device_Variant = "deviceVariant";
    private static final String Key_OS_Version = "osVersion";
    private static final String Key_Platform = "platform";
    private static final String Key_UuId = "uuId";
    /**
     * Preference key for the time of the last successful upload, in milliseconds. It is read by
     * sendUsages and written only in the success callback.
     */
    private static final String Key_Usage_Last_Sending_Time = "usageLastSendingTime";
    /**
     * Throttle window in milliseconds. With a last send at 1,000,000 ms, a threshold send may
     * happen from 1,030,000 ms onward.
     */
    private static final int Key_Minimum_send_interval_milliSeconds = 30000;
    /**
     * Queue size that a non-forced send needs. Nine queued entries wait, and the tenth entry makes
     * a send possible.
     */
    private static final int Key_Minimum_Number_Of_Cache_Usage_Items_before_Sending = 10;


    /**
     * The context argument is ignored and no state is set up.
     */
    @SuppressWarnings("UnusedParameters")
    private UsageAnalyticsManager(Context context){
    }

    // Interface Method Implementation Start
    @Override
    public void processRecord(AnalyticsBuilderObject analyticsBuilderObject){
        Integer iAction;
        JSONObject usage;
        JSONObject usageMeta;
        try {
            // Only a true flag makes the entry get stored and sent. Actions that fall to the
            // default branch leave it false, so they are dropped silently.
            boolean isUsageEvent = false;
            iAction = analyticsBuilderObject.getAction();
            usage = new JSONObject();
            // System Tags
            usageMeta = new JSONObject();

            // The switch unboxes iAction, so a null action throws NullPointerException, which the
            // outer catch logs.
            switch (iAction) {
                case AnalyticsAction.Action_PageChanged:
                    isUsageEvent = true;
                    if (null != analyticsBuilderObject.getPageLabel()) {
                        usageMeta.put("label", analyticsBuilderObject.getPageLabel());
                    }
                    break;
                case AnalyticsAction.Action_OpenLink:
                    isUsageEvent = true;
                    if (null != analyticsBuilderObject.getUrl()) {
                        usageMeta.put("url", analyticsBuilderObject.getUrl());
                    }
                    break;
                case AnalyticsAction.Action_Push_Received:
                    isUsageEvent = true;
                    if (null != analyticsBuilderObject.getPushMessageId()) {
                        usageMeta.put("messageID", analyticsBuilderObject.getPushMessageId());
                    }
                    break;
                case AnalyticsAction.Action_SocialLogin:
                    isUsageEvent = true;
                    // Both values must be present or neither is written, so a status without a
                    // provider type leaves meta empty.
                    if (null != analyticsBuilderObject.getStatus() && null != analyticsBuilderObject.getSocialProviderType()) {
                        usageMeta.put("status", analyticsBuilderObject.getStatus());
                        usageMeta.put("socialProviderType", analyticsBuilderObject.getSocialProviderType());

                    }
                    break;
                case AnalyticsAction.Action_SocialShare:
                    isUsageEvent = true;
                    if (null != analyticsBuilderObject.getSocialProviderType()) {
                        usageMeta.put("shareType", analyticsBuilderObject.getSocialProviderType());
                        // objectId is written only when a share type is present as well.
                        if (null != analyticsBuilderObject.getSocialId()) {
                            usageMeta.put("objectId", analyticsBuilderObject.getSocialId());
                        }

                    }
                    break;
                case AnalyticsAction.Action_TabChanged:
                    isUsageEvent = true;
                    if (null != analyticsBuilderObject.getTabId()) {
                        usageMeta.put("viewId", analyticsBuilderObject.getTabId());
                    }

                    // A tab change that carries a loading time is not recorded as usage, even
                    // though its viewId was already put into meta.
                    if (null != analyticsBuilderObject.getLoadingTime()) {
                        isUsageEvent = false;
                    }
                    break;
                case AnalyticsAction.Action_AdClicked:
                    isUsageEvent = true;
                    if (null != analyticsBuilderObject.getUrl()) {
                        usageMeta.put("url", analyticsBuilderObject.getUrl());
                    }
                    break;
                // First load records an entry with an empty meta object.
                case AnalyticsAction.Action_FirstLoad:
                    isUsageEvent = true;
                    break;
                case AnalyticsAction.Action_LoyaltyCards:
                    isUsageEvent = true;
                    if (null != analyticsBuilderObject.getStatus()) {
                        usageMeta.put("status", analyticsBuilderObject.getStatus());
                    }
                    if (null != analyticsBuilderObject.getSlotType()) {
                        usageMeta.put("slotType", analyticsBuilderObject.getSlotType());
                    }
                    if (null != analyticsBuilderObject.getCardId()) {
                        usageMeta.put("cardId", analyticsBuilderObject.getCardId());
                    }
                    if (null != analyticsBuilderObject.getSlotIndex()) {
                        usageMeta.put("slotIndex", analyticsBuilderObject.getSlotIndex());
                    }
                    if (null != analyticsBuilderObject.getSlotsCount()) {
                        usageMeta.put("slotsCount", analyticsBuilderObject.getSlotsCount());
                    }
                    if (null != analyticsBuilderObject.getPunchTime()) {
                        usageMeta.put("punchTime", analyticsBuilderObject.getPunchTime());
                    }
                    break;
                case AnalyticsAction.Action_SocialActivity:
                    isUsageEvent = true;
                    if (null != analyticsBuilderObject.getSocialActivityType()) {
                        usageMeta.put("type", analyticsBuilderObject.getSocialActivityType());
                    }
                    if (null != analyticsBuilderObject.getStatus()) {
                        usageMeta.put("status", analyticsBuilderObject.getStatus());
                    }
                    if (null != analyticsBuilderObject.getSocialId()) {
                        usageMeta.put("objectId", analyticsBuilderObject.getSocialId());
                    }
                    break;
                case AnalyticsAction.Action_Contact:
                    isUsageEvent = true;
                    if (null != analyticsBuilderObject.getSchemeType()) {
                        usageMeta.put("type", analyticsBuilderObject.getSchemeType());
                    }
                    if (null != analyticsBuilderObject.getData()) {
                        usageMeta.put("data", analyticsBuilderObject.getData());
                    }
                    break;
                default:
                    break;
            }
            // Copies pageId and pageType from the record before the event check. For usage events
            // the same keys are rewritten below, possibly from the focused controller.
            addDefaultValuesToUsageData(usage, analyticsBuilderObject);
            if (isUsageEvent) {

                // Timestamp is in whole seconds, so 123,456,789 ms becomes 123456.
                Long currentUnixTimeSeconds = System.currentTimeMillis() / 1000L;
                usage.put("timestamp", currentUnixTimeSeconds);
                usage.put("eventType", iAction);
                usage.put("meta", usageMeta);

                // get the current page type and put it in the usage
                try {
                    // Falls back to the focused page controller when the record has no page info.
                    // A JSONException here is logged and the entry is still stored.
                    IController controller = Injector.getInstance().inject(IAppData.class).getCurrentPageControllerInFoucs();
                    String pageType = analyticsBuilderObject.getPageType();
                    // The record's value wins. The controller's type is used only when the
                    // record's is null and every link in the chain is non-null.
                    if (pageType == null && controller != null && controller.getIPageData() != null && controller.getIPageData().getType() != null) {
                        pageType = controller.getIPageData().getType();
                    }
                    // org.json's put with a null value removes the key, so an entry with no page
                    // type from either source has no pageType field.
                    usage.put("pageType", pageType);

                    String pageID = analyticsBuilderObject.getPageId();
                    if (pageID == null && controller != null && controller.getIPageData() != null && controller.getIPageData().getId() != null) {
                        pageID = controller.getIPageData().getId();
                    }
                    usage.put("pageId", pageID);

                } catch (JSONException e) {
                    Utils.Log.e("UsageAnalyticsManager", "UsageAnalyticsManager processRecord Error", e);
                }


                // The entry is queued before the send check, so it counts toward the ten-entry
                // threshold.
                UsageAnalyticsCacheManager.getInstance().addUsageToDB(usage);

                sendUsages(false);
            }
        } catch (Exception e) {
            // Any failure during building is logged and the record is lost, since nothing was
            // queued.
            Utils.Log.e("UsageAnalyticsManager", "UsageAnalyticsManager processRecord Error", e);
        }
    }

    /**
     * Fills pageId and pageType only when the record supplies them. A JSONException is swallowed
     * and leaves the entry with whatever was put so far.
     */
    private void addDefaultValuesToUsageData(JSONObject usageHashMap, AnalyticsBuilderObject analyticsBuilderObject) {
        try {
            if (null != analyticsBuilderObject.getPageId()) {
                usageHashMap.put("pageId", analyticsBuilderObject.getPageId());
            }
            if (null != analyticsBuilderObject.getPageType()) {
                usageHashMap.put("pageType", analyticsBuilderObject.getPageType());
            }

        } catch (JSONException ignored) {

        }

    }

    private void sendUsages(boolean sendNow) {

        // Reads the whole queue. A null or empty array never triggers a send.
        JSONArray usagesJsonArray = UsageAnalyticsCacheManager.getInstance().getAllUsages();
        final long currentTime = System.currentTimeMillis();
        // Defaults to 0 when nothing has been sent yet, so the first threshold send is not delayed
        // by the interval.
        long lastSendingTime = PreferencesWrapper.getLongValue(Key_Usage_Last_Sending_Time, 0L);

        // With sendNow false, 10 entries and a last send at T, a call at T+29999 ms waits while a
        // call at T+30000 ms sends. With sendNow true, one entry is enough.
        if (((sendNow && null != usagesJsonArray && usagesJsonArray.length() > 0) ||
                (null != usagesJsonArray && usagesJsonArray.length() >= Key_Minimum_Number_Of_Cache_Usage_Items_before_Sending && currentTime >= (Key_Minimum_send_interval_milliSeconds + lastSendingTime)))) {


            final JSONObject postBodyParams = new JSONObject();
            try {
                postBodyParams.put(Key_Usage_Items, usagesJsonArray);

                // usages has reached it max or ordered to send the usage now
                // so update the temp usage array string to be able to retry sending it again in case of failure
                // (emptying the queue also forgets the temp string, so it is emptied first)
                UsageAnalyticsCacheManager.getInstance().removeAllUsages();
                UsageAnalyticsCacheManager.getInstance().setTempUsagesString(usagesJsonArray.toString());

                //create the app header information
                JSONObject usageHeader = new JSONObject();

                // The header describes the app and the device for the whole batch, not for each
                // entry.
                usageHeader.put(Key_APP_ID, AppEngine.getInstance().getAppId());
                usageHeader.put(Key_App_Version, AppEngine.getInstance().getAppVersion());
                usageHeader.put(Key_Device_Type, 2);

                // location
                try {
                    // Coordinates go in only when a location and both values exist. A missing
                    // location omits the keys, while an exception writes 0.0 for both.
                    if (Injector.getInstance().inject(ILocation.class).getCurrentLocation() != null) {
                        Double lon = Injector.getInstance().inject(ILocation.class).getCurrentLocation().getLongitude();
                        Double lat = Injector.getInstance().inject(ILocation.class).getCurrentLocation().getLatitude();
                        if (lon != null && lat != null) {
                            usageHeader.put(Key_Longitude, lon.doubleValue());
                            usageHeader.put(Key_Latitude, lat.doubleValue());
                        }
                    }
                } catch (Exception e) {
                    Utils.Log.e("UsageAnalyticsManager", "ERROR getting location ", e);
                    usageHeader.put(Key_Longitude, 0.0);
                    usageHeader.put(Key_Latitude, 0.0);
                }
                usageHeader.put(Key_Device_Variant, DeviceSettings.getDeviceVariant());
                // SDK_INT is the Android API level as an integer, not the release name.
                usageHeader.put(Key_OS_Version, Build.VERSION.SDK_INT);
                usageHeader.put(Key_Platform, 1);
                usageHeader.put(Key_UuId, Utils.getDeviceUDID());
                // Header timestamp uses the same captured time as the throttle, converted to
                // seconds.
                usageHeader.put(Key_TimeStamp, currentTime / 1000);

                postBodyParams.put(Key_Usage_Header, usageHeader);

            } catch (Exception ignored) {
            }

            // If building the body threw, the catch above swallowed it and a partial body is still
            // sent; the queue was emptied before the header was built. The empty BasicHttpEntity
            // stays only if UTF-8 encoding is unsupported.
            HttpEntity entity = new BasicHttpEntity();
            try {
                StringEntity stringEntity = new StringEntity(postBodyParams.toString(), "UTF-8");
                entity = stringEntity;
            } catch (UnsupportedEncodingException ignored) {

            }
            HashMap<String, Object> postParams = new HashMap<>();
            // The JSON body reaches the service layer through postParams under the "%entity" key.
            postParams.put("%entity", entity);

            HashMap<String, String> headersParams = new HashMap<>();
            headersParams.put("Content-Type", "application/json");

            try {
                // The callback runs after the request. Entries queued meanwhile stay in the main
                // queue and are unaffected by this batch's outcome.
                Injector.getInstance().inject(IServices.class).executeService(Usage_Service_Name, null, new CallBack<JSONObject>() {
                    @Override
                    public void success(JSONObject result) {
                        // Saves the time the batch was assembled, not the time of the response, so
                        // the thirty-second window counts from the start of the send.
                        PreferencesWrapper.saveLong(Key_Usage_Last_Sending_Time, currentTime, true);

                        // The temp copy of the sent batch is emptied after a successful send.
                        UsageAnalyticsCacheManager.getInstance().setTempUsagesString(new JSONArray().toString());

                    }

                    @Override
                    public void fail(String errorMsg) {
                        // The last-send time is left unchanged on failure, so the re-queued
                        // entries can go out again as soon as the threshold is met.
                        Utils.Log.e("UsageAnalyticsManager", "usage call fail :" + errorMsg);
                        // add the tmp current usages string back to the main usages array
                        UsageAnalyticsCacheManager.getInstance().addTempUsagesStringToMainUsagesArray();
                    }
                }, postParams, 2, null, headersParams);


            } catch (Exception e) {
                // log the exception
                Utils.Log.e("UsageAnalyticsManager", "usage call fail ", e);
            }
        }
    }

    /**
     * Accepts no configuration, and the parameters are ignored.
     */
    @Override
    public void setData(HashMap<String, Object> dataParams) {

    }

    @Override
    public void dispatch() {
        // Forces a send that skips the size threshold and the interval, yet still does nothing
        // when the queue is empty.
        sendUsages(true);
    }
}
