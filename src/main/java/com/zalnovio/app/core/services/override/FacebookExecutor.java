/*
 * Fetches Facebook Graph data for three service names and reshapes it into one JSON envelope that
 * is handed to a callback. The constructor reads the page name, post id, page size and extraInfo
 * type from the GET parameters, and builds the Graph base URL from the service map setting.
 * executeService picks a path by service name. For the data service it starts two async requests,
 * page info and posts, which both write into the shared resultJson nested in finalJson; whichever
 * finishes second reports success through the synchronized flag pair. Comments and likes each make
 * one request and report directly, and getCacheKey builds a URL-shaped key from the same fields.
 */
package com.zalnovio.app.core.services.override;

import android.content.Context;
import android.net.Uri;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zalnovio.app.ParseUtils;
import com.zalnovio.app.R;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.PreferencesWrapper;
import com.zalnovio.app.core.services.CallBack;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookExecutor extends ServiceExecutor {

    /**
     * Pattern that Utils.DateTime.dateToLong uses to turn the created_time strings of both posts
     * and comments into long timestamps.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss+SSSS";
    private Context context;
    private String userId;
    /**
     * Envelope passed to the callback: "result" points to resultJson, and whichever request
     * succeeds adds maxAge and success.
     */
    private JSONObject finalJson;
    private String accessToken;
    /**
     * Page size, 25 when "take" is absent; sent as limit in the posts and comments URLs and part
     * of every cache key.
     */
    private int mTake;
    /**
     * Set before any request is started, because every async callback reports its success or
     * failure through this field.
     */
    private CallBack<JSONObject> resultCallback;
    private String facebookProfileName;
    /**
     * Payload under "result": page info adds id/category/likes/name/picture, posts add
     * paging/data, comments add paging/data/total_comments_count, and likes add total_likes_count.
     */
    private JSONObject resultJson;
    private String mServiceName;
    /**
     * This flag and headerFlag record which of the two data requests finished first; they are read
     * and written only inside the synchronized dataFinished and headerFinished.
     */
    private boolean dataFlag;
    private boolean headerFlag;
    /**
     * optString gives "" when "postId" is absent; it is the Graph object whose comments or likes
     * are read.
     */
    private String mPostId;
    /**
     * The "type" of the extraInfo JSON; it stays null when extraInfo is blank, so the posts
     * request reads the feed and the data cache key embeds the text null.
     */
    private String mPostSource;
    /** Base of the Graph API, ending with "/": the host of the service map setting + "/graph/". */
    private String graphUrl;

    public FacebookExecutor(Context _context, String serviceName, JSONObject getParams, Map<String, Object> postParams, String overrideUrl, Map<String, String> headers, Integer timeout) {
        super(_context, serviceName, getParams, postParams, overrideUrl, headers, timeout);

        // Read here as well so getCacheKey has values even if it runs before executeService, which
        // reads them again.
        accessToken = PreferencesWrapper.getStringValue("access_token", null);
        userId = PreferencesWrapper.getStringValue("facebook_user_id", null);

        //Get parameters for updating the view and for requesting webservice data

        facebookProfileName = getParams.optString("pageName");
        mPostId = getParams.optString("postId");
        mTake = getParams.optInt("take", 25);
        mServiceName = serviceName;
        context = _context;
        Uri serviceMap = Uri.parse(_context.getString(R.string.dev_servicemap_url));
        graphUrl = serviceMap.getScheme() + "://" + serviceMap.getEncodedAuthority() + "/graph/";

        finalJson = new JSONObject();
        resultJson = new JSONObject();

        try {

            String extraInfoString = getParams.optString("extraInfo");
            if (!Utils.Strings.isBlankString(extraInfoString)) {
                // Malformed extraInfo throws here, and the catch then also skips the step below
                // that links resultJson into finalJson.
                JSONObject extraObj = new JSONObject(getParams.optString("extraInfo"));
                mPostSource = extraObj.optString("type");
            }
            // resultJson is linked by reference, so later writes to it show up in finalJson
            // without being put again.
            finalJson.putOpt("result", resultJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        dataFlag = false;
        headerFlag = false;
    }

    @Override
    public void executeService(final CallBack<JSONObject> resultCb) {
        // Reading again picks up a token or user id stored after construction.
        accessToken = PreferencesWrapper.getStringValue("access_token", null);
        userId = PreferencesWrapper.getStringValue("facebook_user_id", null);
        // A service name matching none of the three branches starts no request, and the callback
        // is never called.
        if (mServiceName.equals("CMS_FACEBOOK_DATA_GET")) {
            //Make calls to Facebook to fill jsonObjects
            resultCallback = resultCb;
            // Both requests start back to back without waiting on each other; their completion
            // order is not fixed, so dataFinished and headerFinished join them.
            getUserInfo();
            getPostsData();
        } else if (mServiceName.equals("CMS_FACEBOOK_COMMENTS_GET")) {
            getComments(resultCb);
        } else if (mServiceName.equals("CMS_FACEBOOK_LIKES_GET")) {
            getLikes(resultCb);
        }
    }

    private void getPostsData() {

        // A non-blank override URL is used as it is, so the source type and the limit are ignored.
        String url = mOverrideUrl;

        if (Utils.Strings.isBlankString(mOverrideUrl)) {
            // Only the "posts" source uses the posts edge; for example, page "mypage" with take 25
            // gives graph base + "mypage/posts?access_token=…&limit=25".
            if ("posts".equals(mPostSource)) {
                url = graphUrl + facebookProfileName + "/posts?access_token=" + accessToken + "&limit=" + mTake;
            } else {
                //Any other source reads the feed
                url = graphUrl + facebookProfileName + "/feed?access_token=" + accessToken + "&limit=" + mTake;
            }
        }

        AQuery aq = new AQuery(context);

        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

            public void callback(String url, JSONObject json, AjaxStatus status) {

                if (json != null) {
                    try {

                        JSONArray data = new JSONArray();
                        JSONArray jsonArray = json.optJSONArray("data");

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject post = jsonArray.getJSONObject(i);

                            JSONObject resultPost = new JSONObject();
                            resultPost.putOpt("icon", ParseUtils.getStringValueNotNull(post, "icon"));
                            resultPost.putOpt("likeable", true);
                            resultPost.putOpt("commentable", true);
                            resultPost.putOpt("time", Utils.DateTime.dateToLong(DATE_FORMAT, ParseUtils.getStringValueNotNull(post, "created_time")));
                            resultPost.putOpt("videoUrl", ParseUtils.getStringValueNotNull(post, "source"));
                            resultPost.putOpt("link", ParseUtils.getStringValueNotNull(post, "link"));
                            resultPost.putOpt("name", ParseUtils.getStringValueNotNull(post, "name"));

                            // With a "count" the number is used as given; otherwise likesCount is
                            // the size of this page of like entries, and wasLiked and
                            // likesPlusSign are set only in that branch.
                            JSONObject likes = post.optJSONObject("likes");

                            if (likes != null) {
                                if (likes.has("count")) {
                                    resultPost.putOpt("likesCount", likes.optInt("count"));
                                } else {
                                    JSONArray likesArray = likes.optJSONArray("data");

                                    if (likesArray != null) {
                                        if (likesArray.length() > 0) {
                                            JSONObject firstLike = likesArray.getJSONObject(0);
                                            // Only the first like entry is compared with the
                                            // stored user id, so a like by the user further down
                                            // the list leaves wasLiked unset.
                                            if (ParseUtils.getStringValueNotNull(firstLike, "id").equals(userId)) {
                                                resultPost.putOpt("wasLiked", true);
                                            }
                                        }
                                        resultPost.putOpt("likesCount", likesArray.length());
                                    } else {
                                        resultPost.putOpt("likesCount", 0);
                                    }

                                    // A "next" link means more likes exist than were returned; for
                                    // example, 3 entries plus paging.next give likesCount 3 and
                                    // likesPlusSign true.
                                    JSONObject paging = likes.optJSONObject("paging"); //Handle likesPlusSign
                                    if (paging != null && paging.has("next")) {
                                        resultPost.putOpt("likesPlusSign", true);
                                    } else {
                                        resultPost.putOpt("likesPlusSign", false);
                                    }

                                }
                            }

                            JSONObject comments = post.optJSONObject("comments");

                            if (comments != null) {
                                // The count is the size of this page of comments, not a total, and
                                // commentsPlusSign marks that more pages exist.
                                resultPost.putOpt("commentCount", comments.optJSONArray("data").length());
                                JSONObject commentsPaging = comments.optJSONObject("paging");
                                if (commentsPaging != null && commentsPaging.has("next")) {
                                    resultPost.putOpt("commentsPlusSign", true);
                                } else {
                                    resultPost.putOpt("commentsPlusSign", false);
                                }
                            }

                            String type = ParseUtils.getStringValueNotNull(post, "type");
                            resultPost.putOpt("type", type);

                            // Only photo posts get a large image, built from object_id rather than
                            // the post id.
                            if (type.equals("photo")) {
                                String picture = graphUrl + post.optString("object_id") + "/picture?access_token=" + accessToken;
                                resultPost.putOpt("largeImage", picture);
                            } else {
                                // putOpt with a null value adds nothing, so largeImage is just
                                // absent for non-photo posts; the same holds for selected,
                                // shareInfo and error.
                                resultPost.putOpt("largeImage", null);
                            }

                            JSONObject socialInfo = new JSONObject();

                            // The story text is the fallback only when the post has no message and
                            // has a status_type.
                            String message = ParseUtils.getStringValueNotNull(post, "message", null);
                            if (message == null && post.has("status_type")) {
                                message = ParseUtils.getStringValueNotNull(post, "story");
                            }

                            socialInfo.putOpt("shortDesc", message);
                            socialInfo.putOpt("socialId", "Facebook:" + ParseUtils.getStringValueNotNull(post, "id"));
                            socialInfo.putOpt("imageUrl", ParseUtils.getStringValueNotNull(post, "picture"));
                            socialInfo.putOpt("url", ParseUtils.getStringValueNotNull(post, "link"));

                            resultPost.putOpt("socialInfo", socialInfo);
                            resultPost.putOpt("message", message);
                            resultPost.putOpt("image", ParseUtils.getStringValueNotNull(post, "picture"));
                            resultPost.putOpt("id", ParseUtils.getStringValueNotNull(post, "id"));
                            resultPost.putOpt("selected", null);
                            resultPost.putOpt("items", new JSONArray());
                            resultPost.putOpt("fromPicture", ParseUtils.getStringValueNotNull(post, "picture"));
                            resultPost.putOpt("shareInfo", null);

                            JSONObject fromOrigin = post.optJSONObject("from");

                            if (fromOrigin != null) {

                                resultPost.putOpt("fromName", ParseUtils.getStringValueNotNull(fromOrigin, "name"));

                                JSONObject from = new JSONObject();
                                from.putOpt("id", ParseUtils.getStringValueNotNull(fromOrigin, "id"));
                                from.putOpt("category", ParseUtils.getStringValueNotNull(fromOrigin, "category"));
                                from.putOpt("name", ParseUtils.getStringValueNotNull(fromOrigin, "name"));
                                resultPost.putOpt("from", from);
                            }


                            // Posts still without a message are dropped, so data can hold fewer
                            // entries than the requested limit.
                            if (message != null) {
                                data.put(resultPost);
                            }

                        }

                        // Paging is passed through so the caller can request the next page;
                        // dataFinished runs only after data is stored.
                        JSONObject pagingObject = json.optJSONObject("paging");
                        resultJson.putOpt("paging", pagingObject);
                        resultJson.putOpt("data", data);
                        dataFinished();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.Log.v(getClass().getName(), "JSON Error in execute service " + "CMS_FACEBOOK_DATA_GET ");
                        // A parse failure reports fail, and a success from the page info request
                        // will then not follow for this executor.
                        resultCallback.fail("Error when trying to retrieve feed data");
                    }
                } else {
                    Utils.Log.v(getClass().getName(), "Error when trying to retrieve feed data");
                    resultCallback.fail("Error when trying to retrieve feed data");
                }
            }
        });
    }

    private void getUserInfo() {
        // The page is addressed by the configured name, but the picture below uses the id that
        // Graph returns.
        String url = graphUrl + facebookProfileName + "?access_token=" + accessToken;

        AQuery aq = new AQuery(context);

        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (json != null) {
                    try {
                        finalJson.putOpt("error", null);
                        // maxAge is 15 * 60 = 900, the same value the comments and likes paths
                        // set.
                        finalJson.putOpt("maxAge", 15 * 60);
                        finalJson.putOpt("success", true);
                        String facebookPageId = ParseUtils.getStringValueNotNull(json, "id");
                        resultJson.putOpt("id", facebookPageId);
                        resultJson.putOpt("category", ParseUtils.getStringValueNotNull(json, "category"));
                        resultJson.putOpt("likes", json.optInt("likes", 0));
                        resultJson.putOpt("name", ParseUtils.getStringValueNotNull(json, "name"));

                        String picture = graphUrl + facebookPageId + "/picture?access_token=" + accessToken;
                        resultJson.putOpt("picture", picture);

                        // Called only after every page field is stored, because success may fire
                        // from here if the posts request already finished.
                        headerFinished();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.Log.v(getClass().getName(), "JSON Error in execute service " + "CMS_FACEBOOK_USER_GET ");
                    }
                } else {
                    Utils.Log.v(getClass().getName(), "Error when trying to retrieve user data");
                    // A failed page request reports fail even if the posts request succeeds;
                    // dataFinished then only sets its flag.
                    resultCallback.fail("Error when trying to retrieve user data");
                }
            }
        });
    }

    /**
     * Synchronized so the flag check and the flag write are one step: the first finisher only sets
     * its flag, the second sees it and calls success once. For example, page info first sets
     * headerFlag, then the posts callback finds it set and reports.
     */
    private synchronized void dataFinished() {
        if (headerFlag) {
            resultCallback.success(finalJson);
        } else {
            dataFlag = true;
        }
    }

    /**
     * Mirror of dataFinished for the page info request.
     */
    private synchronized void headerFinished() {
        if (dataFlag) {
            resultCallback.success(finalJson);
        } else {
            headerFlag = true;
        }
    }

    private void getComments(final CallBack<JSONObject> resultCb) {
        resultCallback = resultCb;

        String s;
        if (Utils.Strings.isBlankString(mOverrideUrl)) {
            // summary=true asks Graph for a total count, read below; for example, post "1_2" with
            // take 10 gives graph base + "1_2/comments?access_token=…&limit=10&summary=true".
            s = graphUrl + mPostId + "/comments?access_token=" + accessToken + "&limit=" + mTake + "&summary=true";
        } else {
            s = mOverrideUrl;
        }

        AQuery aq = new AQuery(context);
        aq.ajax(s, JSONObject.class, new AjaxCallback<JSONObject>() {

            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (json != null) {
                    try {
                        JSONArray data = new JSONArray();
                        JSONArray jsonArray = json.optJSONArray("data");

                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject comment = jsonArray.getJSONObject(i);
                            JSONObject resultcomment = new JSONObject();
                            // getJSONObject throws when a comment has no from object, and the
                            // catch below then ends the request by calling fail.
                            JSONObject from = comment.getJSONObject("from");
                            resultcomment.putOpt("fromName", ParseUtils.getStringValueNotNull(from, "name"));
                            // This local shadows the field: it is the commenter's id, used only to
                            // build their profile picture URL.
                            String userId = ParseUtils.getStringValueNotNull(from, "id");
                            String picture = graphUrl + userId + "/picture?access_token=" + accessToken;
                            resultcomment.putOpt("profilePicture", picture);
                            resultcomment.putOpt("message", ParseUtils.getStringValueNotNull(comment, "message"));
                            resultcomment.putOpt("objectId", ParseUtils.getStringValueNotNull(comment, "id"));
                            resultcomment.putOpt("time", Utils.DateTime.dateToLong(DATE_FORMAT, ParseUtils.getStringValueNotNull(comment, "created_time")));
                            data.put(resultcomment);

                        }

                        // Unlike the data path, comments report success directly, because no
                        // second request has to finish.
                        JSONObject pagingObject = json.optJSONObject("paging");
                        resultJson.putOpt("paging", pagingObject);
                        resultJson.putOpt("data", data);

                        JSONObject summaryObject = json.optJSONObject("summary");
                        // The total is stored only when Graph returns a summary; otherwise the
                        // caller has just this page's entries.
                        if (summaryObject != null) {
                            resultJson.putOpt("total_comments_count", summaryObject.optInt("total_count"));
                        }

                        finalJson.putOpt("error", null);
                        finalJson.putOpt("maxAge", 15 * 60);
                        finalJson.putOpt("success", true);

                        resultCallback.success(finalJson);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultCallback.fail("Error when trying to retrieve comments data");
                    }

                } else {
                    Utils.Log.v(getClass().getName(), "Error when trying to retrieve comments data");
                    resultCallback.fail("Error when trying to retrieve comments data");
                }
            }
        });

    }

    private void getLikes(final CallBack<JSONObject> resultCb) {
        resultCallback = resultCb;

        // No limit and no override URL are used, and only the summary is read, so the individual
        // like entries are ignored.
        String url = graphUrl + mPostId + "/likes?access_token=" + accessToken + "&summary=true";

        AQuery aq = new AQuery(context);

        aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

            public void callback(String url, JSONObject json, AjaxStatus status) {

                if (json != null) {
                    try {
                        JSONObject summaryObject = json.optJSONObject("summary");
                        if (summaryObject != null) {
                            resultJson.putOpt("total_likes_count", summaryObject.optInt("total_count"));
                        }

                        finalJson.putOpt("error", null);
                        finalJson.putOpt("maxAge", 15 * 60);
                        finalJson.putOpt("success", true);

                        // Here resultJson carries only total_likes_count, and only when a summary
                        // came back.
                        resultCallback.success(finalJson);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Utils.Log.v(getClass().getName(), "Error when trying to retrieve comments data");
                    resultCallback.fail("Error when trying to retrieve comments data");
                }
            }
        });
    }

    @Override
    public String getCacheKey() {
        // Unknown service names get an empty key.
        String url = "";
        if (mServiceName.equals("CMS_FACEBOOK_DATA_GET")) {
            // The source type is the path segment, so feed and posts data get different keys even
            // though the request uses "feed" for any source other than "posts".
            url = graphUrl + facebookProfileName + "/" + mPostSource + "?access_token=" + accessToken + "&limit=" + mTake;
        } else if (mServiceName.equals("CMS_FACEBOOK_COMMENTS_GET")) {
            // This key leaves out summary=true, which the comments request sends; the likes key
            // includes a limit that its request does not send.
            url = graphUrl + mPostId + "/comments?access_token=" + accessToken + "&limit=" + mTake;
        } else if (mServiceName.equals("CMS_FACEBOOK_LIKES_GET")) {
            url = graphUrl + mPostId + "/likes?access_token=" + accessToken + "&limit=" + mTake;
        }
        return url;
    }


}
