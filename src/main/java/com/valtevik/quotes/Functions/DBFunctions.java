/*
 * Each public method turns its arguments into named form fields and hands them to post, which does
 * the whole exchange on the calling thread. post URL-encodes the pairs, opens a fresh
 * HttpURLConnection, writes the body and reads the reply as UTF-8 text. The network work blocks
 * where it is called, so on Android these methods have to run off the main thread, or the platform
 * throws NetworkOnMainThreadException. Failures come back as the string "error" rather than as an
 * exception.
 */
package com.valtevik.quotes.Functions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// The app's calls to the quotes server (shared/api.md): each one POSTs its parameters to
// Constants.SERVER_URL + the call's name and gives back the answer's body, or "error".
public class DBFunctions {

    /**
     * Numbers go out as decimal text: from=20 and count=10 become "from=20&count=10&devID=…".
     */
    public String getDailyQuotes(int from, int count, String devID) {
        return post("getDailyQuotes", "from", String.valueOf(from), "count", String.valueOf(count), "devID", devID);
    }

    public String getRandomQuote(int from, int count, int type, String devID) {
        return post("getRandomQuote", "from", String.valueOf(from), "count", String.valueOf(count),
                "type", String.valueOf(type), "devID", devID);
    }

    public String setLikeFav(String devID, String likeType, String type, String id) {
        return post("setLikeFav", "devID", devID, "likeType", likeType, "type", type, "id", id);
    }

    public String getPoemData(String poemID, String devID) {
        return post("getPoemData", "poemID", poemID, "devID", devID);
    }

    public String getCommentCount(String poemID) {
        return post("getCommentCount", "poemID", poemID);
    }

    public String getComments(String poemID, int from, int count) {
        return post("getComments", "poemID", poemID, "from", String.valueOf(from), "count", String.valueOf(count));
    }

    public String setComment(String devID, String poemID, String comment, String author) {
        // Constants.username, Constants.profileImageURL and the Firebase ID are read at call time,
        // so they must be set before the call; a null among them is sent empty by post.
        return post("setComment", "devID", devID, "poemID", poemID, "comment", comment, "author", author,
                "username", Constants.username, "image", Constants.profileImageURL,
                "firebaseID", AMLFunctions.getFirebaseID());
    }

    public String deleteComment(String id) {
        return post("deleteComment", "id", id);
    }

    public String getUserComments(String firebaseID) {
        return post("getUserComments", "firebaseID", firebaseID);
    }

    public String getAuthors(String devID) {
        return post("getAuthors", "devID", devID);
    }

    public String getPoemsByAuthor(String authorID, String devID) {
        return post("getPoemsByAuthor", "authorID", authorID, "devID", devID);
    }

    /**
     * The text is encoded by post, so a search for "café au lait" goes out as
     * text=caf%C3%A9+au+lait.
     */
    public String getSearchResults(String text, int type, String devID, int from, int count) {
        return post("getSearchResults", "text", text, "type", String.valueOf(type), "devID", devID,
                "from", String.valueOf(from), "count", String.valueOf(count));
    }

    public String getFavorites(int from, int count, int type, String devID, String firebaseID) {
        return post("getFavorites", "from", String.valueOf(from), "count", String.valueOf(count),
                "type", String.valueOf(type), "devID", devID, "firebaseID", firebaseID);
    }

    public String getTrending(int from, int count, int type, String devID, int period) {
        return post("getTrending", "from", String.valueOf(from), "count", String.valueOf(count),
                "type", String.valueOf(type), "devID", devID, "period", String.valueOf(period));
    }

    public String getNotificationState(String devID) {
        return post("getNotificationState", "devID", devID);
    }

    public String setNotificationState(String devID, String state) {
        return post("setNotificationState", "devID", devID, "state", state);
    }

    public String setNotifTime(String devID, String time) {
        return post("setNotifTime", "devID", devID, "time", time);
    }

    public String changeNotifLanguage(String devID, String firebaseID) {
        return post("changeNotifLanguage", "devID", devID, "firebaseID", firebaseID);
    }

    // params are name, value, name, value...; a null value is sent empty
    private String post(String call, String... params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            // Steps through the pairs two at a time. An odd count would make params[i + 1] throw,
            // and the catch below turns that into "error". Names are appended as they are; only
            // values pass through URLEncoder.
            for (int i = 0; i < params.length; i += 2) {
                if (body.length() > 0) body.append('&');
                // For example, post("getPoemData", "poemID", "12", "devID", null) builds
                // "poemID=12&devID=".
                body.append(params[i]).append('=')
                        .append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
            }
            byte[] data = body.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(Constants.SERVER_URL + call).openConnection();
            // Allows 10 s to connect and 20 s for each wait on the reply. When either runs out, a
            // SocketTimeoutException lands in the catch and the caller gets "error".
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            // Without setDoOutput the connection would refuse getOutputStream; writing the body is
            // what makes this request a POST with content.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();

            // Any status other than 200, even another 2xx, counts as a failure, and its body is
            // not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "error";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads to end of stream in 4 KB chunks and decodes only once at the end, so a
            // multi-byte UTF-8 character split across two chunks is still decoded whole.
            while ((n = in.read(buffer)) != -1) {
                result.write(buffer, 0, n);
            }
            in.close();
            return result.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        } finally {
            // Runs on both the success and the failure path; connection is still null when the
            // failure happened before openConnection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
