/*
 * Wraps the Facebook SDK to load the signed-in user's profile fields and profile picture, and
 * keeps both in static state shared by every caller. setAccessToken must run before
 * fetchUserInformation. That method answers from the cached UserInformation when one exists, and
 * otherwise sends an asynchronous Graph request that fills the cache. getProfilePictureUrl builds
 * a picture URL from the cached user id. downloadProfilePicture hands that URL to
 * ProfilePictureTask, which saves the image to the external cache and stores the file URI back on
 * the cached UserInformation. Results reach callers through the two callback interfaces.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.privemex.sc.D129523;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public abstract class FacebookProfile {
    /**
     * Set only through setAccessToken, and checked as a login guard by fetchUserInformation and
     * getProfilePictureUrl.
     */
    private static AccessToken accessToken;
    /**
     * Cached profile, filled by the first successful Graph response and never cleared in this
     * class, so later fetches return it without a request.
     */
    private static UserInformation userInformation;

    public static void init(Context context){
        FacebookSdk.sdkInitialize(context);
    }

    public static void fetchUserInformation(UserInformationCallback callback) throws Exception{

        // A missing token fails by throwing on the caller's thread rather than through the
        // callback.
        if(getAccessToken() == null) {
            throw new Exception("Access Token is null. Firstly login to facebook.");
        }

        // On a cache hit the callback runs at once on the caller's thread and no request is made,
        // even if the token has changed since.
        if(getUserInformation() != null) {
            if(callback != null) {
                callback.onSuccess(userInformation);
            }
            return;
        }

        // The request is authorised with the SDK's current token, while the path uses the user id
        // of the stored token; onCompleted fires once executeAsync finishes.
        new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/" + accessToken.getUserId(),
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        // Stays null if the id field is missing, unlike the other string fields,
                        // which fall back to empty strings.
                        String facebookID = null;
                        try {
                            if(response != null) {
                                /** Response is not null **/
                                try {
                                    // Each field is read in its own try, so one missing key does
                                    // not discard the others.
                                    facebookID = response.getJSONObject().getString(D129523.lookup(17));
                                }catch (Exception e){
                                }

                                /** Get User Name **/
                                String name = null;
                                try {
                                    name = response.getJSONObject().getString(D129523.lookup(14));
                                }catch (Exception e){
                                    name = "";
                                }

                                /** Get user email **/
                                String email = null;
                                try{
                                    email = response.getJSONObject().getString(D129523.lookup(53));
                                }catch (Exception e){
                                    email = "";
                                }

                                /** Get User Birthday **/
                                String birthday = null;
                                try {
                                    birthday = response.getJSONObject().getString(D129523.lookup(54));
                                }catch (Exception e){
                                    birthday = "";
                                }

                                /** Get User Gender **/
                                boolean isFemale = false;
                                try {
                                    // True whenever the gender value differs from the looked-up
                                    // constant, so any other value counts as female, while a
                                    // missing gender field counts as not female.
                                    isFemale = !response.getJSONObject().getString(D129523.lookup(38)).equals(D129523.lookup(55));
                                }catch (Exception e){
                                    isFemale = false;
                                }

                                /** Create new UserInformation object **/
                                FacebookProfile.userInformation = new UserInformation(facebookID, name, birthday, email, isFemale);

                                // The cache is written before the callback runs, so onSuccess can
                                // also read it through getUserInformation.
                                if(callback != null){
                                    callback.onSuccess(userInformation);
                                }

                            }else {
                                // A null response is reported as a failure and nothing is cached.
                                if(callback != null) {
                                    callback.onFailure(new Exception("response is null"));
                                }
                            }
                        }catch (Exception e){
                            // This also catches exceptions thrown by onSuccess itself, so a
                            // failing success callback is then called back through onFailure.
                            if(callback != null){
                                callback.onFailure(e);
                            }
                        }
                    }
                }).executeAsync();
    }

    public static UserInformation getUserInformation() {
        return userInformation;
    }

    public static AccessToken getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(AccessToken accessToken) {
        FacebookProfile.accessToken = accessToken;
    }

    /**
     * This function generates a profile picture url of user. You can use this url to download the profile picture from server.
     * This function does not contact to Facebook server to generate the url.
     * <p/>
     * This function requires the <code>userInformation</code> variable to get the facebook user-ID. if you  <code>userInformation</code> variable is null function will throw a {@link NullPointerException}.
     *
     * @param width  the desire width in pixels. If width = 0 or minus. function will ignore this attribute.
     * @param height the desire height in pixels. If height = 0 or minus. function will ignore this attribute.
     * @return Return the string that contains the profile picture url.
     * @throws Exception If the access token or the user information is null.
     */
    public static String getProfilePictureUrl(int width, int height) throws Exception {
        // Both guards throw NullPointerException directly, so callers see the failure on their own
        // thread.
        if(getAccessToken() == null) {
            throw new NullPointerException("Access Token is null. Firstly login to facebook.");
        }

        if(getUserInformation() == null) {
            throw new NullPointerException("User information object is null. Firstly fetch user information from server. you can use getUserInformation(GetUserInformationCallback callback) function..");
        }

        // Sizes are appended only when both are positive: width 200 with height 0 yields the plain
        // large-type URL with no size at all.
        if(width > 0 && height > 0) {
            return "https://graph.facebook.com/" + userInformation.getId() + "/picture?type=large&width=" + width + "&height=" + height;
        }else {
            return "https://graph.facebook.com/" + userInformation.getId() + "/picture?type=large";
        }
    }


    public static void downloadProfilePicture(Context context, int width, int height, ProfilePictureCallback callback) throws Exception {
        // The URL is built on the caller's thread before the task starts, so a missing token or
        // profile throws here instead of reaching the callback.
        new ProfilePictureTask(context, callback).execute(getProfilePictureUrl(width,height));
    }

    /**
     * Downloads one picture URL on a background thread and hands the cached file path to
     * onPostExecute on the main thread.
     */
    static class ProfilePictureTask extends AsyncTask<String, Void, String> {
        /**
         * Needed to reach the external cache directory, and held for the task's lifetime.
         */
        private Context context;
        private ProfilePictureCallback callback;

        public ProfilePictureTask(Context context, ProfilePictureCallback callback){
            super();
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            return downloadPicture(params);
        }

        /**
         * Returns the saved file's path, an empty string when the file neither exists nor can be
         * created, or null when any step throws.
         */
        protected String downloadPicture(String... url) {
            String path = "";
            try {
                URL url1 = new URL(url[0]);
                HttpURLConnection connection = (HttpURLConnection) url1.openConnection();
                HttpURLConnection.setFollowRedirects(HttpURLConnection.getFollowRedirects());
                connection.setDoInput(true);
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, and the later compress call
                // then throws, so the result becomes null.
                Bitmap image = BitmapFactory.decodeStream(inputStream);
                // getExternalCacheDir can return null when external storage is unavailable; that
                // throws here and the result becomes null.
                File cacheDir = new File(context.getExternalCacheDir().toString());
                if (!cacheDir.exists()) {
                    cacheDir.mkdir();
                }
                // The file name is fixed, so each download overwrites the previous picture.
                File tempFile = new File(context.getExternalCacheDir() + "/facebookProfilePicture.fb");
                if (tempFile.exists() || tempFile.createNewFile()) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument 0 does not lower the image quality.
                    image.compress(Bitmap.CompressFormat.PNG, 0, bos);
                    FileOutputStream fos = new FileOutputStream(tempFile);
                    fos.write(bos.toByteArray());
                    fos.flush();
                    fos.close();
                    // Frees the bitmap's pixel memory once it has been written, since the bitmap
                    // is not used afterwards.
                    image.recycle();
                    path = tempFile.toString();
                }
            } catch (Exception e) {
                DebugLog.logExceptionTagged(DebugLog.tag, e);
                // null rather than an empty string is what tells deliverResult that the download
                // failed.
                path = null;
            }
            return path;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so both callbacks below run there too.
            deliverResult(result);
        }

        protected void deliverResult(String result) {
            super.onPostExecute(result);

            try {
                if(result == null) {
                    if(callback != null) callback.onFailure(new NullPointerException("Profile picture Cache url is null.."));
                }else {
                    Uri uri = Uri.parse("file://" + result);
                    // Stores the URI on the shared cached profile, so later getProfilePictureUri
                    // calls return it.
                    userInformation.setProfilePictureUri(uri);
                    if(callback != null) callback.onSuccess(uri);
                }
            } catch (Exception e ){
                DebugLog.logExceptionTagged(DebugLog.tag, e);
                if(callback != null) callback.onFailure(e);
            }
        }

    }

    /**
     * Result of fetchUserInformation: onSuccess may run synchronously on a cache hit, or later
     * from the request's completion.
     */
    public interface UserInformationCallback {
        void onSuccess(UserInformation userInformation);
        void onFailure(Exception e);
    }

    /**
     * Result of downloadProfilePicture, delivered from the task's onPostExecute.
     */
    public interface ProfilePictureCallback {
        void onSuccess(Uri uri);
        void onFailure(Exception e);
    }


    /**
     * Profile fields parsed from the Graph response. id may be null and the other strings are
     * empty when missing, while profilePictureUri is set later by the picture task.
     */
    public static class UserInformation {
        private String id;
        private String name;
        private String birthday;
        private String email;
        private Uri profilePictureUri;
        private boolean female;

        public UserInformation(String id, String name, String birthday, String email, boolean female) {
            this.id = id;
            this.name = name;
            this.birthday = birthday;
            this.email = email;
            this.female = female;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getBirthday() {
            return birthday;
        }

        public String getEmail() {
            return email;
        }

        public boolean isFemale() {
            return female;
        }

        public Uri getProfilePictureUri() {
            return profilePictureUri;
        }

        public void setProfilePictureUri(Uri profilePictureUri) {
            this.profilePictureUri = profilePictureUri;
        }

        @SuppressWarnings("deprecation")
        public int getAge() {
            // Expects month/day/year order: split[0] is the month, split[1] the day and split[2]
            // the year. It returns -1 for a null birthday, a value not in three parts, or
            // non-numeric parts. An empty birthday splits into one part, so it also gives -1.
            if (getBirthday() == null) return -1;
            String split[];
            try {
                split = getBirthday().split("/");
                if (split.length != 3) {
                    return -1;
                }
                Date now = new Date();
                // Date.getYear counts from 1900 and getMonth counts from 0, hence the +1900 and
                // the +1.
                int year = now.getYear() + 1900;
                int birthYear = Integer.parseInt(split[2]);
                int age = year - birthYear;
                int month = now.getMonth() + 1;
                int birthMonth = Integer.parseInt(split[0]);
                int birthDay = Integer.parseInt(split[1]);
                // One year is taken off until this year's birthday has passed: month 12 day 25
                // with a year difference of 30, checked in month 3, gives 29.
                if (month < birthMonth || (month == birthMonth && now.getDate() < birthDay)) {
                    age--;
                }
                return age;
            } catch (Exception e) {
                return -1;
            }
        }

        @Override
        public String toString() {

            // The gender is shown with one of two looked-up labels, chosen by isFemale.
            return "\nUser-ID: " + getId() + "\nname: " + getName() + "\nbirthday: " + getBirthday() + "\nemail: " + getEmail() + "\nGender: " + (isFemale() ? D129523.lookup(56) : D129523.lookup(55)) + "\nProfile Picture Cache Dir: " + getProfilePictureUri()

                    ;
        }
    }
}
