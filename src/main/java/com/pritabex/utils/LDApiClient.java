/*
 * Builds and sends requests to the app's backend server through one shared AsyncHttpClient. Each
 * public method fills one of the path templates below with String.format, puts URL_BASE in front
 * of it, and starts a GET or POST. The method returns at once, and the server's reply arrives
 * later on the handler the caller passed in. All calls except login first compute a request key
 * with getKeyHash from the acting user's id, the same id that goes into the uid field. The shared
 * client keeps state between calls, notably the longer timeout that the upload methods set on it.
 */
package com.pritabex.utils;

import android.annotation.SuppressLint;
import android.net.Uri;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Turns off the lint warning for String.format calls made without an explicit Locale. Only the
 * templates containing %f pass Locale.US, because only there does the decimal separator matter.
 */
@SuppressLint("DefaultLocale")
public class LDApiClient {

    /**
     * Read once, when the class loads, from the system property pritabex.server, with a built-in
     * host as the fallback; changing the property later has no effect. Every template below starts
     * with '/', so it can be appended directly.
     */
    public static final String URL_BASE = System.getProperty("pritabex.server", "http://203.0.113.46");
    /**
     * Format string for a user's picture: String.format(URL_PROFILE_PICTURE_FORMAT, "42") yields
     * the picture host followed by /profile/42.png. The host comes from the pritabex.pictures
     * property, which is separate from URL_BASE.
     */
    public static final String URL_PROFILE_PICTURE_FORMAT = System.getProperty("pritabex.pictures", "http://203.0.113.10") + "/profile/%s.png";

    /**
     * Login and phone registration send their data in a POST body, so these paths carry no format
     * placeholders.
     */
    private static final String URL_LOGIN = "/login/";
    /**
     * The placeholder order must match the argument order in registerWithFB: token, uid, lat, lng,
     * push_id, key, phone, lang. Each %f prints six decimals, so a lat of 51.5 is sent as
     * 51.500000.
     */
    private static final String URL_REGISTER_WITHTOKEN = "/create/?json=true&token=%s&uid=%s&lat=%f&lng=%f&push_id=%s&key=%s&phone=%s&lang=%s";
    private static final String URL_REGISTER_WITHPHONE = "/create/?json=true";

    //friend url
    private static final String URL_FRIEND_NEARBY = "/friends/nearby/?uid=%s&key=%s";
    /**
     * Used by both getFindFriendByUserId and findFriends, which build the identical URL from it.
     */
    private static final String URL_FRIEND_SEARCHNEARBY = "/friends/find/?uid=%s&lat=%f&lng=%f&key=%s";
    private static final String URL_FRIEND_SEARCHFB = "/friends/fb/?uid=%s&key=%s";
    private static final String URL_FRIEND_GET = "/friends/list/?uid=%s&key=%s";
    private static final String URL_FRIEND_GETPENDING = "/friends/requests/?uid=%s&key=%s";
    /**
     * relate is an int filled by %d. addNewFriend and confirmFriendRequest pass the caller's value
     * through unchanged.
     */
    private static final String URL_FRIEND_ADDNEW = "/friends/add/?uid=%s&friend=%s&relate=%d&key=%s";
    private static final String URL_FRIEND_CONFIRM_REQUEST = "/friends/confirm/?uid=%s&friend=%s&relate=%d&key=%s";
    private static final String URL_FRIEND_SEARCHBYKEYWORD = "/friends/find/?uid=%s&key=%s&q=%s";
    private static final String URL_FEED_GET = "/feed/?uid=%s&start=%d&key=%s";
    /**
     * The first %s fills a path segment that selects whose feed is loaded; it is not a query
     * parameter.
     */
    private static final String URL_FEED_GETALL = "/feed/%s/?uid=%s&start=%d&key=%s";
    private static final String URL_FEED_GETDETAIL = "/content/item/?uid=%s&cid=%d&key=%s";
    private static final String URL_FEED_ADD = "/content/add_photo/?uid=%s&key=%s";
    private static final String URL_FEED_LIKE = "/content/like/?uid=%s&cid=%d&key=%s";
    private static final String URL_FEED_UNLIKE = "/content/unlike/?uid=%s&cid=%d&key=%s";
    private static final String URL_FEED_DELETE = "/content/delete/?uid=%s&cid=%d&key=%s";
    private static final String URL_ADDVIDEOTEXT = "/content/add_video/?uid=%s&key=%s";
    private static final String URL_ADDPUSHID = "/content/push/?uid=%s&push_id=%s&key=%s&json=true";
    /**
     * The order here is uid, key, then content id, so callers must pass the key before the id. The
     * feed templates put cid before key instead.
     */
    private static final String URL_ADDCOMMENT = "/comments/add/?uid=%s&key=%s&content_id=%d";
    private static final String URL_READCOMMENT = "/comments/get/?uid=%s&key=%s&cid=%d";
    private static final String URL_DELETECOMMENT = "/comments/delete/?uid=%s&key=%s&comment_id=%d";
    private static final String URL_PROFILE_PICTURE = "/content/profile/?uid=%s&key=%s&json=true";
    private static final String URL_FEED_ADDGROUPMSG = "/content/message/?uid=%s&group_id=%s&mess=%s&key=%s";
    private static final String URL_SHOEBOX_ADDFEED = "/shoebox/add/?uid=%s&key=%s&cid=%d";
    /**
     * feed_id comes first here, so the caller passes the content id ahead of the user id and key.
     */
    private static final String URL_SHOEBOX_DELETEFEED = "/shoebox/delete/?feed_id=%d&uid=%s&key=%s";

    private static final String URL_MESSAGE_SEND = "/messages/add/?uid=%s&recip=%s&mess=%s&key=%s";
    private static final String URL_MESSAGE_GETCOUNT = "/messages/get/?uid=%s&key=%s";
    private static final String URL_MESSAGE_GET = "/messages/get/?uid=%s&friend=%s&key=%s";
    private static final String URL_SHOEBOX_GETCOUNT = "/shoebox/count/?uid=%s&key=%s&json=true";
    private static final String URL_SHOEBOX_GETLIST = "/shoebox/get/?uid=%s&key=%s";

    private static final String URL_GROUP_GET = "/groups/get/?uid=%s&key=%s";
    private static final String URL_GROUP_GETDETAIL = "/groups/group/?uid=%s&gid=%s&key=%s";
    private static final String URL_GROUP_CREATE = "/groups/create/?uid=%s&name=%s&key=%s";
    private static final String URL_GROUP_DELETE = "/groups/delete/?uid=%s&gid=%s&key=%s";
    private static final String URL_GROUP_ADDUSER = "/groups/add_user/?uid=%s&gid=%s&friend=%s&key=%s";
    private static final String URL_GROUP_DELETEUSER = "/groups/remove_user/?uid=%s&gid=%s&friend=%s&key=%s";
    private static final String URL_FRIEND_REMOVE = "/friends/remove/?uid=%s&friend=%s&key=%s";
    private static final String URL_FRIEND_BLOCK = "/friends/block/?uid=%s&friend=%s&key=%s";
    private static final String URL_FRIEND_UNBLOCK = "/friends/remove_block/?uid=%s&friend=%s&key=%s";
    private static final String URL_GROUP_SEARCHFRIEND = "/groups/search/?uid=%s&name=%s&key=%s";
    private static final String URL_GET_NOTIFICATION = "/content/notifications/?uid=%s&key=%s";
    private static final String URL_GET_LIKERS = "/content/likers/?uid=%s&cid=%d&key=%s";
    private static final String URL_POST_LOCATION = "/content/location/?uid=%s&lat=%f&lng=%f&key=%s";
    private static final String URL_FAMILY_GET = "/friends/family/?uid=%s&start=%d&key=%s";

    /**
     * One client per LDApiClient instance. Every request and every timeout change goes through it,
     * so a timeout set by one upload stays in force for later calls on the same object.
     */
    private AsyncHttpClient httpClient = new AsyncHttpClient();


    //register function
    public void registerWithFB(String token, String pushid, String uid, String phone, double lat, double lng, AsyncHttpResponseHandler responseHandler) {
        String salt = "APP_KEY_PLACEHOLDER";
        // The key is hashed from the new account's uid, just as the later calls hash it from the
        // acting user's id.
        String key = getKeyHash(uid, salt);

        // Stays empty when phone is null, so the phone field is sent blank; passing null straight
        // to String.format would insert the text null.
        String PhoneNumber = "";
        try {
            if (phone != null) {
                // Only the phone is URL-encoded, so a leading '+' becomes %2B and the server
                // cannot read it as a space. token, uid and pushid go into the URL as they are.
                PhoneNumber = URLEncoder.encode(phone, "UTF-8");
            }

            // A language code such as en or de taken from the device locale; en is used when that
            // code is empty.
            String lang = Locale.getDefault().getLanguage();
            if (lang == null || lang.length() == 0)
                lang = "en";

            // Locale.US keeps a decimal point in lat and lng. Under a German locale, %f would
            // print 51,500000 instead.
            String directPath = String.format(Locale.US, URL_REGISTER_WITHTOKEN, token, uid, lat, lng, pushid, key, PhoneNumber, lang);
            String url = URL_BASE + directPath;

            httpClient.get(url, responseHandler);
        } catch (UnsupportedEncodingException e) {
            // On this path no request is sent and the handler is never called; the exception is
            // only printed.
            e.printStackTrace();
        }
    }

    public void registerWithPhone(String phone, String fname, String lname, String password, String gender, double lat, double lng, String pushid, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        // The account does not exist yet, so the literal id new is both sent as uid and hashed to
        // form the key.
        String UID = "new";
        String key = getKeyHash(UID, salt);

        // Unlike registerWithFB, every field goes in a POST form body that the client encodes
        // itself, so there is no URLEncoder step.
        RequestParams param = new RequestParams();
        param.put("uid", UID);
        param.put("phone", phone);
        param.put("fname", fname);
        param.put("lname", lname);
        param.put("password", password);
        param.put("gender", gender);
        param.put("lat", lat);
        param.put("lng", lng);
        param.put("push_id", pushid);
        param.put("key", key);
        String lang = Locale.getDefault().getLanguage();
        if (lang == null || lang.length() == 0)
            lang = "en";
        param.put("lang", lang);

        String url = URL_BASE + URL_REGISTER_WITHPHONE;
        httpClient.post(url, param, handler);
    }

    //login
    public void login(String phone, String pwd, AsyncHttpResponseHandler handler) {
        String url = URL_BASE + URL_LOGIN;

        // No key is computed for login; the phone and password, sent as form fields, are the only
        // credentials.
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("password", pwd);

        httpClient.post(url, params, handler);
    }

    //get Nearby Friend List by userid(global)
    public void getNearbyFriendListByUserId(String userid, AsyncHttpResponseHandler responseHandler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        String directPath = String.format(URL_FRIEND_NEARBY, userid, key);
        String url = URL_BASE + directPath;

        // Sent as a POST with no body; all the data is in the query string.
        httpClient.post(url, responseHandler);
    }

    public void getFriendListByUserId(String uid, AsyncHttpResponseHandler responseHandler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(uid, salt);
        String directPath = String.format(URL_FRIEND_GET, uid, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, responseHandler);
    }

    public void getMessageCountForFriends(String uid, AsyncHttpResponseHandler responseHandler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(uid, salt);
        String directPath = String.format(URL_MESSAGE_GETCOUNT, uid, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, responseHandler);
    }

    public void getFacebookFriendByUserId(String userid, AsyncHttpResponseHandler responseHandler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        String directPath = String.format(URL_FRIEND_SEARCHFB, userid, key, responseHandler);
        String url = URL_BASE + directPath;

        httpClient.get(url, responseHandler);
    }

    public void getFindFriendByUserId(String userid, double userLat, double userLng, AsyncHttpResponseHandler responseHandler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        String directPath = String.format(Locale.US, URL_FRIEND_SEARCHNEARBY, userid, userLat, userLng, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, responseHandler);
    }

    public void searchFriendByKeyword(String userid, String keyword, AsyncHttpResponseHandler responseHandler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        // Uri.encode percent-encodes the keyword, so a space becomes %20 and an '&' cannot split
        // the query. userid is inserted unencoded.
        String directPath = String.format(URL_FRIEND_SEARCHBYKEYWORD, userid, key, Uri.encode(keyword));
        String url = URL_BASE + directPath;

        httpClient.get(url, responseHandler);
    }

    public void getPendingFriendListByUserId(String uid, AsyncHttpResponseHandler responseHandler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(uid, salt);
        String directPath = String.format(URL_FRIEND_GETPENDING, uid, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, responseHandler);
    }

    public void addNewFriend(String userid, String friendid, int relation, AsyncHttpResponseHandler responseHandler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);

        String directPath = String.format(URL_FRIEND_ADDNEW, userid, friendid, relation, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, responseHandler);
    }

    public void confirmFriendRequest(String userid, String friendid, int relation, AsyncHttpResponseHandler responseHandler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);

        String directPath = String.format(URL_FRIEND_CONFIRM_REQUEST, userid, friendid, relation, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, responseHandler);
    }

    public void findFriends(String userid, double userLat, double userLng, AsyncHttpResponseHandler responseHandler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        String directPath = String.format(Locale.US, URL_FRIEND_SEARCHNEARBY, userid, userLat, userLng, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, responseHandler);
    }

    // get message for user
    public void getMessagesForUser(String senderid, String receiptid, AsyncHttpResponseHandler responseHandler) {
        String salt = "APP_KEY_PLACEHOLDER";
        // The key comes from the sender, the user making the request; the other party appears only
        // in the friend field.
        String key = getKeyHash(senderid, salt);
        String directPath = String.format(URL_MESSAGE_GET, senderid, receiptid, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, responseHandler);
    }

    //send message to person(global)
    public void sendMessageToPerson(String senderid, String receiptid, String text, AsyncHttpResponseHandler responseHandler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(senderid, salt);

        try {
            // URLEncoder turns spaces into '+', whereas the Uri.encode used by the search methods
            // gives %20; for example, "hi there" is sent as hi+there. The encoding happens before
            // the format so that '&' or '=' in the text cannot break the query.
            String strMessage = URLEncoder.encode(text, "UTF-8");
            // The argument order follows the template: uid, recip, mess, key.
            String directPath = String.format(URL_MESSAGE_SEND, senderid, receiptid, strMessage, key);
            String url = URL_BASE + directPath;

            httpClient.get(url, responseHandler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    //get feed lists by id(global)
    public void getFeedByUserId(String userid, int startCount, AsyncHttpResponseHandler responseHandler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        // startCount fills the start field as a plain integer.
        String directPath = String.format(URL_FEED_GET, userid, startCount, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, responseHandler);
    }

    public void getFeedByFeedId(String userid, long contentid, AsyncHttpResponseHandler responseHandler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        String directPath = String.format(URL_FEED_GETDETAIL, userid, contentid, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, responseHandler);
    }

    public void getAllFeedByUserId(String feeduserid, String userid, int startCount, AsyncHttpResponseHandler responseHandler) {
        String salt = "APP_KEY_PLACEHOLDER";
        // The key is computed from userid, which fills uid, while feeduserid only picks the feed
        // in the path. Swapping the two would give a key that does not match the uid in the URL.
        String key = getKeyHash(userid, salt);
        String directPath = String.format(URL_FEED_GETALL, feeduserid, userid, startCount, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, responseHandler);
    }

    //add feed
    public void addFeed(String userid, byte[] pictureData, String text, int doFacebookUpload, AsyncHttpResponseHandler responseHandler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        String directPath = String.format(URL_FEED_ADD, userid, key);
        String url = URL_BASE + directPath;

        //add feed picture data base64
        String base64PictureData = Base64.encodeToString(pictureData, Base64.DEFAULT);

        RequestParams params = new RequestParams();
        params.put("cpic", base64PictureData);
        params.put("text", text);
        // The fb field is the integer flag passed in by the caller.
        params.put("fb", doFacebookUpload);

        // Sets 60 seconds on the shared client. Nothing in this class sets it back, so later
        // requests on this instance also use it.
        httpClient.setTimeout(60000);
        httpClient.post(url, params, responseHandler);
    }

    public void likeFeedById(String userId, long contentid, AsyncHttpResponseHandler responseHandler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userId, salt);
        String directPath = String.format(URL_FEED_LIKE, userId, contentid, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, responseHandler);
    }

    public void unlikeFeedById(String userId, long contentid, AsyncHttpResponseHandler responseHandler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userId, salt);
        String directPath = String.format(URL_FEED_UNLIKE, userId, contentid, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, responseHandler);
    }

    public void deleteFeedById(String userId, long contentid, AsyncHttpResponseHandler responseHandler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userId, salt);
        String directPath = String.format(URL_FEED_DELETE, userId, contentid, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, responseHandler);
    }

    public void addVideoWithText(String userid, File videoData, String text, AsyncHttpResponseHandler responseHandler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        String directPath = String.format(URL_ADDVIDEOTEXT, userid, key);
        String url = URL_BASE + directPath;

        RequestParams params = new RequestParams();

        try {
            // Putting a File makes the request multipart and sends the file's contents. It throws
            // FileNotFoundException here, before any request starts, if the file cannot be opened.
            params.put("cvid", videoData);
            params.put("text", text);

            httpClient.setTimeout(60000);
            httpClient.post(url, params, responseHandler);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Unlike the encoding failures elsewhere, this path reports to the handler, with
            // status 0 and no headers or body, so the caller's failure callback still runs.
            responseHandler.sendFailureMessage(0, null, null, e);
        }
    }

    public void addMessageToGroup(String userId, String groupid, String text, AsyncHttpResponseHandler handler) {
        try {
            // Encoding comes first, so if it fails, neither the key nor the request is made.
            String message = URLEncoder.encode(text, "UTF-8");

            String salt = "APP_KEY_PLACEHOLDER";
            String key = getKeyHash(userId, salt);
            String directPath = String.format(URL_FEED_ADDGROUPMSG, userId, groupid, message, key);
            String url = URL_BASE + directPath;

            // A POST with no form body; the message travels in the query string.
            httpClient.post(url, handler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void uploadProfilePhoto(String userId, byte[] pictureData, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userId, salt);

        // Sent as Base64 text in the cpic field, the same way addFeed sends it, with the same
        // 60-second timeout.
        String base64PictureData = Base64.encodeToString(pictureData, Base64.DEFAULT);

        String directPath = String.format(URL_PROFILE_PICTURE, userId, key);
        String url = URL_BASE + directPath;

        RequestParams params = new RequestParams();
        params.put("cpic", base64PictureData);

        httpClient.setTimeout(60000);
        httpClient.post(url, params, handler);
    }

    public void updatePushRegistrationId(String userId, String regid, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userId, salt);

        // regid goes into the URL without encoding.
        String directPath = String.format(URL_ADDPUSHID, userId, regid, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, handler);
    }

    public void addFeedToShoeBox(String userid, long cid, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        // key comes before cid to match the URL_SHOEBOX_ADDFEED order.
        String directPath = String.format(URL_SHOEBOX_ADDFEED, userid, key, cid);
        String url = URL_BASE + directPath;

        httpClient.get(url, handler);
    }

    public void deleteFeedFromShoeBox(String userid, long cid, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        // cid fills feed_id first, followed by userid and key.
        String directPath = String.format(URL_SHOEBOX_DELETEFEED, cid, userid, key, handler);
        String url = URL_BASE + directPath;

        httpClient.get(url, handler);
    }

    public void getShoeBoxFeeds(String userid, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        String directPath = String.format(URL_SHOEBOX_GETLIST, userid, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, handler);
    }

    public void refreshShoeBoxCount(String userid, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        String directPath = String.format(URL_SHOEBOX_GETCOUNT, userid, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, handler);
    }

    public void getCommentByContentId(String userid, long cid, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        String directPath = String.format(URL_READCOMMENT, userid, key, cid);
        String url = URL_BASE + directPath;

        httpClient.get(url, handler);
    }

    public void addCommentByContentId(String userid, long cid, String text, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        // Only the comment text goes in the POST body. User, key and content id stay in the query
        // string, so the text needs no manual encoding.
        String directPath = String.format(URL_ADDCOMMENT, userid, key, cid);
        String url = URL_BASE + directPath;

        RequestParams params = new RequestParams();
        params.put("text", text);

        httpClient.post(url, params, handler);
    }

    public void deleteCommentByCommentId(String userid, long coid, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        // coid is a comment id, not a content id, filling comment_id.
        String directPath = String.format(URL_DELETECOMMENT, userid, key, coid);
        String url = URL_BASE + directPath;

        httpClient.get(url, handler);
    }

    public void getGroupListByUserId(String userid, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        String directPath = String.format(URL_GROUP_GET, userid, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, handler);
    }

    public void getGroupDetailById(String userid, String groupid, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        String directPath = String.format(URL_GROUP_GETDETAIL, userid, groupid, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, handler);
    }

    public void createGroup(String userid, String groupName, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        // The group name is percent-encoded, so names with spaces or '&' arrive intact.
        String directPath = String.format(URL_GROUP_CREATE, userid, Uri.encode(groupName), key);
        String url = URL_BASE + directPath;

        httpClient.get(url, handler);
    }

    public void deleteGroup(String userid, String groupId, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        String directPath = String.format(URL_GROUP_DELETE, userid, groupId, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, handler);
    }

    public void addUserToGroup(String userid, String groupid, String friendid, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        // The key is tied to userid, the user making the change; friendid only names the member
        // being added.
        String directPath = String.format(URL_GROUP_ADDUSER, userid, groupid, friendid, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, handler);
    }

    public void deleteUserFromGroup(String userid, String groupid, String friendid, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        // The same argument order as addUserToGroup: acting user, group, member, then key.
        String directPath = String.format(URL_GROUP_DELETEUSER, userid, groupid, friendid, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, handler);
    }

    public void removeFriend(String userid, String friendid, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        String directPath = String.format(URL_FRIEND_REMOVE, userid, friendid, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, handler);
    }

    public void blockFriend(String userid, String friendid, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        String directPath = String.format(URL_FRIEND_BLOCK, userid, friendid, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, handler);
    }

    public void unblockFriend(String userid, String friendid, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        String directPath = String.format(URL_FRIEND_UNBLOCK, userid, friendid, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, handler);
    }

    public void searchFriendForGroup(String userid, String keyword, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        // The keyword is percent-encoded with Uri.encode, as in searchFriendByKeyword.
        String directPath = String.format(URL_GROUP_SEARCHFRIEND, userid, Uri.encode(keyword), key);
        String url = URL_BASE + directPath;

        httpClient.get(url, handler);
    }

    public void getNotification(String userid, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        String directPath = String.format(URL_GET_NOTIFICATION, userid, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, handler);
    }

    public void getLikers(String userid, long cid, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        String directPath = String.format(URL_GET_LIKERS, userid, cid, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, handler);
    }

    public void postLocation(String userid, double latitude, double longitude, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        // Locale.US keeps the coordinates in dot-decimal form, with six digits after the point.
        String directPath = String.format(Locale.US, URL_POST_LOCATION, userid, latitude, longitude, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, handler);
    }

    public void getFamilyMap(String userid, int startCount, AsyncHttpResponseHandler handler) {
        String salt = "APP_KEY_PLACEHOLDER";
        String key = getKeyHash(userid, salt);
        // startCount fills the start field, the same way as in getFeedByUserId.
        String directPath = String.format(URL_FAMILY_GET, userid, startCount, key);
        String url = URL_BASE + directPath;

        httpClient.get(url, handler);
    }

    // request key: lowercase hex MD5 of user id followed by the salt
    private String getKeyHash(String userid, String salt) {
        // Joined with no separator: id 12 and salt abc give the text 12abc. A null id becomes the
        // text null.
        String request = userid + salt;

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the bytes hashed for ids outside
            // ASCII depend on that charset.
            md.update(request.getBytes());

            // MD5 always yields 16 bytes, so the result is a 32-character hex string.
            byte byteData[] = md.digest();
            //convert the bytes to hex format
            StringBuffer sb = new StringBuffer();
            for (byte aByteData : byteData) {
                // Masking with 0xff stops sign extension: byte -1 would otherwise print as
                // ffffffff instead of ff.
                String hex = Integer.toHexString(0xff & aByteData);
                // Pads single digits: byte 10 gives a, which is stored as 0a, so every byte takes
                // exactly two characters.
                while (hex.length() < 2)
                    hex = "0" + hex;

                sb.append(hex);
            }

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

            return "";
        }
    }

    /**
     * Reads the stream to its end and returns every byte read; an empty stream yields an empty
     * array. The stream is not closed here, so the caller must close it, and any IOException from
     * read reaches the caller.
     */
    public byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int nRead;
        // At most 1024 bytes come in per read; a 2,500-byte stream might arrive as reads of 1024,
        // 1024 and 452 bytes before read returns -1.
        byte[] data = new byte[1024];

        while ((nRead = inputStream.read(data)) != -1) {
            // Only nRead bytes are copied, because the last read usually fills the buffer only in
            // part.
            byteBuffer.write(data, 0, nRead);
        }

        return byteBuffer.toByteArray();
    }

}
